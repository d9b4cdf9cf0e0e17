/* Stand-in for the host platform's background process states, as stored in TGFPRC.STATUS; the order matches
 * the numeric states of BackgroundProcess.ProcessStatus. */
package br.com.meldaria.modelcore.util;

public enum StatusProcess {

    EXECUCAO("E"),
    FINALIZADO("F"),
    ERRO("R"),
    CANCELADO("C"),
    ALERTA("A");

    private final String id;

    StatusProcess(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
