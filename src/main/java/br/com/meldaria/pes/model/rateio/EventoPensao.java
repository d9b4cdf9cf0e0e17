/*
 * Plain holder for one pension event read from TFPFOL by EventoPensaoHelper: event code, amount,
 * CODPARCPENS and sequence, each with a public field and an accessor pair.
 */
package br.com.meldaria.pes.model.rateio;

import java.math.BigDecimal;

public class EventoPensao {
	public BigDecimal codEvento;
	/**
	 * Held as a float; the helper narrows the BigDecimal VLREVENTO into it, so large or
	 * fine-grained amounts are rounded.
	 */
	public float valor;
	public BigDecimal codParcPens;
	public BigDecimal sequencia;

	public BigDecimal getCodEvento() {
		return this.codEvento;
	}

	public void setCodEvento(BigDecimal codEvento) {
		this.codEvento = codEvento;
	}

	public float getValor() {
		return this.valor;
	}

	public void setValor(float valor) {
		this.valor = valor;
	}

	public BigDecimal getCodParcPens() {
		return this.codParcPens;
	}

	public void setCodParcPens(BigDecimal codParcPens) {
		this.codParcPens = codParcPens;
	}

	public BigDecimal getSequencia() {
		return this.sequencia;
	}

	public void setSequencia(BigDecimal sequencia) {
		this.sequencia = sequencia;
	}
}
