/*
 * Lists five tax and payroll form kinds, each paired with a fixed one-character code.
 */
package br.com.meldaria.pes.model.helpers.model;

public enum TipoGuia {

	/**
	 * Codes follow declaration order, so getValue matches the ordinal as text; for example SEFIP
	 * gives "2".
	 */
	GPS("0"), DARF("1"), SEFIP("2"), GRRF("3"), DIRF("4");

	private String value;

	public String getValue() {
		return value;
	}

	private TipoGuia(String value) {
		this.value = value;
	}
}
