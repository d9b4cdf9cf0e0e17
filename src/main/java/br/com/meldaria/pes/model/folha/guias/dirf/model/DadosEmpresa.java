/*
 * Holds two values, a BigDecimal CODEMP and a String NOMEFANTASIA, as public fields with plain
 * getters and setters; toString shows both, printing null when unset.
 */
package br.com.meldaria.pes.model.folha.guias.dirf.model;

import java.math.BigDecimal;

public class DadosEmpresa {
	public BigDecimal CODEMP;
	public String NOMEFANTASIA;
	
	public BigDecimal getCODEMP() {
		return CODEMP;
	}
	public void setCODEMP(BigDecimal cODEMP) {
		CODEMP = cODEMP;
	}
	public String getNOMEFANTASIA() {
		return NOMEFANTASIA;
	}
	public void setNOMEFANTASIA(String nOMEFANTASIA) {
		NOMEFANTASIA = nOMEFANTASIA;
	}
	
	@Override
	public String toString() {
		return "DadosEmpresa [CODEMP=" + CODEMP + ", NOMEFANTASIA=" + NOMEFANTASIA + "]";
	}
	
}
