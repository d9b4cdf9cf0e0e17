/*
 * Checked exception whose message names the JSON field that failed to parse, after a fixed prefix.
 */
package br.com.meldaria.pes.model.folha.exceptions;

public class FalhaAoParsearJsonException extends  Exception {
    private static final long serialVersionUID = 1L;


    public FalhaAoParsearJsonException(String campo) {
        super("Falha ao realizar parsing de json. Campo: " + campo);
    }
}
