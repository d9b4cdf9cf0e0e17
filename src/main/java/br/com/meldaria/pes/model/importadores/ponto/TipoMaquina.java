/*
 * Time-clock equipment types, each with the upper-case name matched against the equipment
 * description.
 */
package br.com.meldaria.pes.model.importadores.ponto;

public enum TipoMaquina {
    CONTROL_ID("CONTROLID"),
    HENRY("HENRY"),
    NO_TYPE("NOTYPE");

    private final String nome;

    TipoMaquina(final String nome) {
        this.nome = nome;
    }

    public String nome() {
        return nome;
    }
}
