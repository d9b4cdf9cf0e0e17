/*
 * Mutable bean of three values, codEmp, RegimeRetIRRFCx and diaApuraPonto, each with a getter and
 * setter that store and return it without checks, and all null until set.
 */
package br.com.meldaria.pes.model.folha.domain;

import java.math.BigDecimal;

public class EmpresaCalculo {

	private BigDecimal codEmp;
	private String RegimeRetIRRFCx;
	private Integer diaApuraPonto;
	
	
	public BigDecimal getCodEmp() {
		return codEmp;
	}
	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}
	public String getRegimeRetIRRFCx() {
		return RegimeRetIRRFCx;
	}
	public void setRegimeRetIRRFCx(String regimeRetIRRFCx) {
		RegimeRetIRRFCx = regimeRetIRRFCx;
	}
	public Integer getDiaApuraPonto() {
		return diaApuraPonto;
	}
	public void setDiaApuraPonto(Integer diaApuraPonto) {
		this.diaApuraPonto = diaApuraPonto;
	}

	
	
}
