/*
 * Carries one employee's values for a calculation as a mutable bean with no logic of its own, so
 * each getter returns exactly what its setter last stored.
 */
package br.com.meldaria.pes.model.folha.domain;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Classe com os atributos e métodos relacionadas ao domínio do comportamento de Funcionário
 */
public class FuncionarioCalculo {
	
	/**
	 * No field has a default and no setter checks its argument, so any field stays null until a
	 * caller sets it.
	 */
	private BigDecimal codEmp;
	private BigDecimal codFunc;
	private BigDecimal codSind;
	private BigDecimal salBase;
	private BigDecimal salBaseRed;
	private BigDecimal salBaseCPU;
	/**
	 * dtInicioRed and dtFimRed are stored independently, and nothing here checks that one comes
	 * before the other.
	 */
	private Timestamp dtInicioRed;
	private Timestamp dtFimRed;
	private BigDecimal perRedCPU;
	private String suspContrato;
	private Timestamp dtADM;
	private BigDecimal codCidTrab;
	/**
	 * codCidTrab and codCidTrabEmp are held separately, and nothing here relates or compares them.
	 */
	private BigDecimal codCidTrabEmp;
	private Timestamp dtNasc;
	/**
	 * This is an Integer rather than an int, so an unset count reads as null, not zero; unboxing a
	 * null into an int throws NullPointerException.
	 */
	private Integer diasFerias;
	private BigDecimal codDep;
	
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
	public BigDecimal getSalBase() {
		return salBase;
	}
	public void setSalBase(BigDecimal salBase) {
		this.salBase = salBase;
	}
	public BigDecimal getSalBaseRed() {
		return salBaseRed;
	}
	public void setSalBaseRed(BigDecimal salBaseRed) {
		this.salBaseRed = salBaseRed;
	}
	public BigDecimal getSalBaseCPU() {
		return salBaseCPU;
	}
	public void setSalBaseCPU(BigDecimal salBaseCPU) {
		this.salBaseCPU = salBaseCPU;
	}
	public Timestamp getDtInicioRed() {
		return dtInicioRed;
	}
	public void setDtInicioRed(Timestamp dtInicioRed) {
		this.dtInicioRed = dtInicioRed;
	}
	public Timestamp getDtFimRed() {
		return dtFimRed;
	}
	public void setDtFimRed(Timestamp dtFimRed) {
		this.dtFimRed = dtFimRed;
	}
	public BigDecimal getPerRedCPU() {
		return perRedCPU;
	}
	public void setPerRedCPU(BigDecimal perRedCPU) {
		this.perRedCPU = perRedCPU;
	}
	public String getSuspContrato() {
		return suspContrato;
	}
	public void setSuspContrato(String suspContrato) {
		this.suspContrato = suspContrato;
	}
	public Timestamp getDtADM() {
		return dtADM;
	}
	public void setDtADM(Timestamp dtADM) {
		this.dtADM = dtADM;
	}
	public BigDecimal getCodCidTrab() {
		return codCidTrab;
	}
	public void setCodCidTrab(BigDecimal codCidTrab) {
		this.codCidTrab = codCidTrab;
	}
	public Timestamp getDtNasc() {
		return dtNasc;
	}
	public void setDtNasc(Timestamp dtNasc) {
		this.dtNasc = dtNasc;
	}
	public Integer getDiasFerias() {
		return diasFerias;
	}
	public void setDiasFerias(Integer diasFerias) {
		this.diasFerias = diasFerias;
	}
	public BigDecimal getCodDep() {
		return codDep;
	}
	public void setCodDep(BigDecimal codDep) {
		this.codDep = codDep;
	}
	/**
	 * The accessors for codCidTrabEmp sit last, apart from the field order, but they work like the
	 * others.
	 */
	public BigDecimal getCodCidTrabEmp() {
		return codCidTrabEmp;
	}
	public void setCodCidTrabEmp(BigDecimal codCidTrabEmp) {
		this.codCidTrabEmp = codCidTrabEmp;
	}
}
