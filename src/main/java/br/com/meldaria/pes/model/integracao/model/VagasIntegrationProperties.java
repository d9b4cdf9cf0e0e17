package br.com.meldaria.pes.model.integracao.model;

/**
 * One key/value property of a recruiting partner's configuration (e.g. "token", "sessionid"),
 * stored as a JSON array of {"chave": ..., "valor": ...}.
 */
public class VagasIntegrationProperties {
    /**
     * The field names must stay chave and valor, because they are the keys of the stored JSON
     * array.
     */
    private String chave;
    private String valor;

    public String getChave() {
        return chave;
    }

    public void setChave(String chave) {
        this.chave = chave;
    }

    public String getValor() {
        return valor;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }
}
