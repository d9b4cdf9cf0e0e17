/* Stand-in for the host platform's search component helper: the listener type a search can be given. */
package br.com.meldaria.modelcore.helper.pesquisa;

public class PesquisaHelper {

    /** Marker of classes that take part in a search; implementations are named in the search options. */
    public interface PesquisaListener {
    }
}
