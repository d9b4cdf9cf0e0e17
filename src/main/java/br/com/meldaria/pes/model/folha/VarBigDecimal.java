package br.com.meldaria.pes.model.folha;

import java.math.BigDecimal;

/**
 * Mutable holder for a BigDecimal; it starts at zero, not null.
 */
public class VarBigDecimal {
	private BigDecimal valor = BigDecimal.ZERO;

	/**
	 * @return Returns the value.
	 */
	public BigDecimal getValue() {
		return valor;
	}
	/**
	 * @param valor The value to set.
	 */
	public void setValue( BigDecimal valor ) {
		this.valor = valor;
	}
}
