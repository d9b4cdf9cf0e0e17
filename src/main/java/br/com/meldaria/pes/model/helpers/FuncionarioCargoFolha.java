/*
 * Mutable holder for one employee's payroll codes, identified by company and employee codes. It
 * has only fields, accessors and a toString for logging.
 */
package br.com.meldaria.pes.model.helpers;

import java.math.BigDecimal;

class FuncionarioCargoFolha {

	/**
	 * Codes start at BigDecimal.ZERO, so a code never set reads as zero rather than null. The
	 * constructor can still store null for the two key codes.
	 */
	private BigDecimal codEmp = BigDecimal.ZERO;
	private BigDecimal codFunc = BigDecimal.ZERO;
	private BigDecimal codSind = BigDecimal.ZERO;
	private BigDecimal codCidTrab = BigDecimal.ZERO;
	private BigDecimal codDep = BigDecimal.ZERO;
	private BigDecimal codCargo = BigDecimal.ZERO;
	private String tipHoraNoturna;

	/**
	 * Only the two key codes are set here. The other codes stay zero and tipHoraNoturna stays null
	 * until their setters are called.
	 */
	public FuncionarioCargoFolha(BigDecimal codEmp, BigDecimal codFunc) {
		this.codEmp = codEmp;
		this.codFunc = codFunc;
	}

	public BigDecimal getCodEmp() {
		return codEmp;
	}

	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}

	public BigDecimal getCodFunc() {
		return codFunc;
	}

	public void setCodFunc(BigDecimal codFunc) {
		this.codFunc = codFunc;
	}

	public BigDecimal getCodSind() {
		return codSind;
	}

	public void setCodSind(BigDecimal codSind) {
		this.codSind = codSind;
	}

	public BigDecimal getCodCidTrab() {
		return codCidTrab;
	}

	public void setCodCidTrab(BigDecimal codCidTrab) {
		this.codCidTrab = codCidTrab;
	}

	public BigDecimal getCodDep() {
		return codDep;
	}

	public void setCodDep(BigDecimal codDep) {
		this.codDep = codDep;
	}

	public BigDecimal getCodCargo() {
		return codCargo;
	}

	public void setCodCargo(BigDecimal codCargo) {
		this.codCargo = codCargo;
	}

	public String getTipHoraNoturna() {
		return tipHoraNoturna;
	}

	public void setTipHoraNoturna(String tipHoraNoturna) {
		this.tipHoraNoturna = tipHoraNoturna;
	}

	@Override
	public String toString() {
		// Lists codFunc before codEmp, and a null tipHoraNoturna prints as "null".
		return String.format("codFunc = %s, codEmp = %s, codSind = %s, codCidTrab = %s, codDep = %s, codCargo = %s, "
				+ "tipHoraNoturna = %s", codFunc, codEmp, codSind, codCidTrab, codDep, codCargo, tipHoraNoturna);
	}
}
