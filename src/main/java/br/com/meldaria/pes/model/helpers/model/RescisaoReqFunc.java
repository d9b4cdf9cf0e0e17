/*
 * Names an employee within a company by company code and CODFUNCLIDERADO, with plain accessors and
 * no checks.
 */
package br.com.meldaria.pes.model.helpers.model;

import java.math.BigDecimal;

public class RescisaoReqFunc{
	private BigDecimal CODEMP;
	private BigDecimal CODFUNCLIDERADO;
	
	public BigDecimal getCODEMP() {
		return CODEMP;
	}
	public void setCODEMP(BigDecimal cODEMP) {
		CODEMP = cODEMP;
	}
	public BigDecimal getCODFUNCLIDERADO() {
		return CODFUNCLIDERADO;
	}
	public void setCODFUNCLIDERADO(BigDecimal cODFUNCLIDERADO) {
		CODFUNCLIDERADO = cODFUNCLIDERADO;
	}

}
