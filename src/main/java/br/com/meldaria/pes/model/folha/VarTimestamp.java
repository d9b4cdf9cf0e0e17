package br.com.meldaria.pes.model.folha;

import java.sql.Timestamp;

/**
 * Mutable Timestamp holder; it starts as null.
 */
public class VarTimestamp {
	private Timestamp valor = null;

	/**
	 * @return Returns the value.
	 */
	public Timestamp getValue() {
		return valor;
	}
	/**
	 * @param valor The value to set.
	 */
	public void setValue( Timestamp valor ) {
		this.valor = valor;
	}
}
