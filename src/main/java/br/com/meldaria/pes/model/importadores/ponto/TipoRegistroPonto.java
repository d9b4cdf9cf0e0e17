/*
 * Punch record types, each with a numeric code; only the clock punch, code 3, is defined.
 */
package br.com.meldaria.pes.model.importadores.ponto;

public enum TipoRegistroPonto {
    BATIDA_DE_PONTO(3);

    private final int code;

    TipoRegistroPonto(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
