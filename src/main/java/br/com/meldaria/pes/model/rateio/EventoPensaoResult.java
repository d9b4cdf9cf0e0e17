/*
 * Plain holder for a pension event code, its sequence and a NUFIN, with public fields, matching
 * accessors and no logic of its own.
 */
package br.com.meldaria.pes.model.rateio;

import java.math.BigDecimal;

public class EventoPensaoResult {
	public BigDecimal codEvento;
	public BigDecimal nufin;
	public BigDecimal sequencia;

	public void setCodEvento(BigDecimal codEvento) {
		this.codEvento = codEvento;
	}

	public void setNufin(BigDecimal nufin) {
		this.nufin = nufin;
	}

	public void setSequencia(BigDecimal sequencia) {
		this.sequencia = sequencia;
	}

	public BigDecimal getCodEvento() {
		return codEvento;
	}

	public BigDecimal getNufin() {
		return nufin;
	}

	public BigDecimal getSequencia() {
		return sequencia;
	}

}
