/*
 * Plain data holder for one row of the transfer query in RequestDatabaseproviderImpl: the
 * destination company and department plus the employee's code, matricula and name, each set from
 * one column and read back unchanged.
 */
package br.com.meldaria.pes.model.requests.model;

import java.math.BigDecimal;

public class UserRequestTransfer {

	/**
	 * Filled with ResultSet.getInt, so a NULL destination company arrives here as 0, not null.
	 */
	private int codemp;
	private BigDecimal coddep;
	private String codfunc;
	private String matricula;
	private String nomefunc;

	public int getCodemp() {
		return codemp;
	}

	public void setCodemp(int codemp) {
		this.codemp = codemp;
	}

	public BigDecimal getCoddep() {
		return coddep;
	}

	public void setCoddep(BigDecimal coddep) {
		this.coddep = coddep;
	}

	public String getCodfunc() {
		return codfunc;
	}

	public void setCodfunc(String codfunc) {
		this.codfunc = codfunc;
	}

	public String getMatricula() {
		return matricula;
	}

	public void setMatricula(String matricula) {
		this.matricula = matricula;
	}

	public String getNomefunc() {
		return nomefunc;
	}

	public void setNomefunc(String nomefunc) {
		this.nomefunc = nomefunc;
	}

}
