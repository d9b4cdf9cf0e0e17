/*
 * Carries one financial event and reports its amount as a percentage of a net salary.
 */
package br.com.meldaria.pes.model.rateio;

import java.math.BigDecimal;

public class EventoFinanceiro {
	public BigDecimal codCenCus;
	public BigDecimal codNat;
	public BigDecimal value;
	public int tipEvento;
	private double percentual;

	/**
	 * Needs value set first; a value of 250 over a salLiq of 1000 stores 0.25, and getValue then
	 * returns 25.0.
	 */
	public void setValue(double salLiq) {
		this.percentual = (this.value.doubleValue() / salLiq);
	}

	public BigDecimal getValue() {
		return BigDecimal.valueOf(this.percentual * 100.0D);
	}
}
