/*
 * Groups three boolean notification flags with an employee type and a requester code into one
 * mutable holder with no logic of its own, so whoever builds it must fill each field, either
 * through the five-argument constructor or through the setters.
 */
package br.com.meldaria.pes.model.folha.domain;

import br.com.meldaria.pes.model.tables.processos.EmployeeType;

import java.math.BigDecimal;

public class QuemNotifica {

	boolean notifyLeader;
	boolean ehMeuLiderado;

	boolean notifyDP;

	EmployeeType empType;
	BigDecimal reqCodUsu;

	/**
	 * Copies the five arguments as given, without checks, so empType and reqCodUsu may be null.
	 */
	public QuemNotifica(boolean notifyLeader, boolean ehMeuLiderado, boolean notifyDP, EmployeeType empType,
			BigDecimal reqCodUsu) {
		super();
		this.notifyLeader = notifyLeader;
		this.ehMeuLiderado = ehMeuLiderado;
		this.notifyDP = notifyDP;
		this.empType = empType;
		this.reqCodUsu = reqCodUsu;

	}

	/**
	 * Leaves the three flags false and both references null until the setters are called.
	 */
	public QuemNotifica() {

	}

	public boolean isNotifyLeader() {
		return notifyLeader;
	}

	public void setNotifyLeader(boolean notifyLeader) {
		this.notifyLeader = notifyLeader;
	}

	public boolean isEhMeuLiderado() {
		return ehMeuLiderado;
	}

	public void setEhMeuLiderado(boolean ehMeuLiderado) {
		this.ehMeuLiderado = ehMeuLiderado;
	}

	public boolean isNotifyDP() {
		return notifyDP;
	}

	public void setNotifyDP(boolean notifyDP) {
		this.notifyDP = notifyDP;
	}

	public EmployeeType getEmpType() {
		return empType;
	}

	public void setEmpType(EmployeeType empType) {
		this.empType = empType;
	}

	public BigDecimal getReqCodUsu() {
		return reqCodUsu;
	}

	public void setReqCodUsu(BigDecimal reqCodUsu) {
		this.reqCodUsu = reqCodUsu;
	}

}
