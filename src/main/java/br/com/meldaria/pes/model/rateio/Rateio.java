/*
 * Holds one allocation line: company and employee codes, codCencus and codProj, a percentage, a
 * change timestamp, a user, a criterion and codNat. It can be built empty, copied field by field
 * from another instance, or read from a JSON object. The protected helpers turn a date string into
 * a Timestamp and choose a user code.
 */
package br.com.meldaria.pes.model.rateio;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class Rateio {

	private BigDecimal codEmp;
	private BigDecimal codFunc;
	private BigDecimal codCencus;
	private BigDecimal codProj;
	private Timestamp dhAlter;
	private BigDecimal percentagem;
	private BigDecimal codUsu;
	private BigDecimal codCriterio;
	private BigDecimal codNat;


	/**
	 * Construtores
	 */

	public Rateio() {

	}
	/**
	 * Copies references only, so the new instance shares the same BigDecimal and Timestamp
	 * objects, and a later change to the shared Timestamp shows in both.
	 */
	public Rateio(Rateio origin) {
		this.codEmp = origin.codEmp;
		this.codFunc = origin.codFunc;
		this.codCencus = origin.codCencus;
		this.codProj = origin.codProj;
		this.dhAlter = origin.dhAlter;
		this.percentagem = origin.percentagem;
		this.codUsu = origin.codUsu;
		this.codCriterio = origin.codCriterio;
		this.codNat = origin.codNat;
	}
	/**
	 * Fills only percentagem, codCencus, codProj and dhAlter, from keys PERCENTUAL, CODCR, CODPROJ
	 * and REFERENCIA; every other field stays null.
	 */
	public Rateio(JsonObject auxiliar) {

		this.percentagem = JsonUtils.getBigDecimal(auxiliar, "PERCENTUAL");
		this.codCencus = JsonUtils.getBigDecimal(auxiliar, "CODCR");
		this.codProj = JsonUtils.getBigDecimal(auxiliar, "CODPROJ");

		this.dhAlter = this.GetData(JsonUtils.getString(auxiliar, "REFERENCIA"));
	}

	/**
	 * Returns null instead of throwing when the text cannot be converted, after printing the stack
	 * trace.
	 */
	protected Timestamp GetData(String data) {
		Timestamp dataAux = null;
		try {
			dataAux = TimeUtils.toTimestamp(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataAux;
	}

	/**
	 * A CODUSU value in the JSON wins; without one, the ID of the user in the current
	 * authentication context is returned.
	 */
	protected BigDecimal GetCodusu(JsonObject rateio) {

		BigDecimal cod = JsonUtils.getBigDecimal(rateio, "CODUSU");

		if (cod != null) {
			return cod;
		}

		return AuthenticationInfo.getCurrent().getUserID();
	}

	/*****************************
	 * Getters & Setters
	 */

	public BigDecimal getCodEmp() {
		return this.codEmp;
	}

	public BigDecimal getCodFunc() {
		return this.codFunc;
	}

	public BigDecimal getPercentagem() {
		return this.percentagem;
	}

	public BigDecimal getCodCencus() {
		return this.codCencus;
	}

	public BigDecimal getCodProj() {
		return  this.codProj;
	}

	public Timestamp getDhAlter() {
		return this.dhAlter;
	}

	public BigDecimal getCodUsu() {
		return codUsu;
	}

	public BigDecimal getCodCriterio() {
		return codCriterio;
	}


	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}

	public void setCodFunc(BigDecimal codFunc) {
		this.codFunc = codFunc;
	}

	public void setPercentagem(BigDecimal percentagem) {
		this.percentagem = percentagem;
	}

	public void setCodCencus(BigDecimal codCencus) {
		this.codCencus = codCencus;
	}

	public void setCodProj(BigDecimal codProj) {
		this.codProj = codProj;
	}

	public void setDhAlter(Timestamp dhAlter) {
		this.dhAlter = dhAlter;
	}

	public void setCodUsu(BigDecimal codUsu) {
		this.codUsu = codUsu;
	}

	public void setCodCriterio(BigDecimal codCriterio) {
		this.codCriterio = codCriterio;
	}

	public BigDecimal getCodNat() {
		return codNat;
	}

	public void setCodNat(BigDecimal codNat) {
		this.codNat = codNat;
	}


}
