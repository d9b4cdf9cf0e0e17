/*
 * Carries one employee occurrence: movement type, start and end timestamps, government code,
 * occurrence number, leave type, and the company and employee codes, with plain getters and
 * setters.
 */
package br.com.meldaria.pes.model.folha.guias.sefip.model;

import java.sql.Timestamp;

public class OcorrenciaData {
	public String TIPOMOV;
	public Timestamp DTINICOCOR;
	public Timestamp DTFINALOCOR;
	public String CODGOVERNO;
	public Integer NUOCOR;
	public String TIPOAFASTAMENTO;
	public String SOMENTE650;
	/**
	 * CODEMP and CODFUNC are the key column names OcorrenciasProvider passes to its superclass,
	 * and they are also the two parts of its getKey text.
	 */
	public Integer CODEMP;
	public Integer CODFUNC;

	public String getTipMov() {
		return this.TIPOMOV;
	}

	public Timestamp getDtIniOcor() {
		return this.DTINICOCOR;
	}

	public Timestamp getDtFinalOcor() {
		return this.DTFINALOCOR;
	}

	/**
	 * Trims in place, so after the first call the field itself holds the trimmed code and direct
	 * reads of CODGOVERNO see it too. A null code is returned untouched.
	 */
	public String getCodGoverno() {
		if (this.CODGOVERNO != null)
			this.CODGOVERNO = this.CODGOVERNO.trim();
		return this.CODGOVERNO;
	}

	public Integer getNuOcor() {
		return this.NUOCOR;
	}

	public String getTipoAfastamento() {
		return this.TIPOAFASTAMENTO;
	}

	public String getSomente650() {
		return this.SOMENTE650;
	}

	public void setTipMov(String tipMov) {
		this.TIPOMOV = tipMov;
	}

	public void setDtIniOcor(Timestamp dtIniOcor) {
		this.DTINICOCOR = dtIniOcor;
	}

	public void setDtFinalOcor(Timestamp dtFinalOcor) {
		this.DTFINALOCOR = dtFinalOcor;
	}

	public void setCodGoverno(String codGoverno) {
		this.CODGOVERNO = codGoverno;
	}

	public void setNuOcor(Integer nuOcor) {
		this.NUOCOR = nuOcor;
	}

	public void setTipoAfastamento(String tipoAfastamento) {
		this.TIPOAFASTAMENTO = tipoAfastamento;
	}

	public void setSomente650(String somente650) {
		this.SOMENTE650 = somente650;
	}

	public Integer getCodEmp() {
		return this.CODEMP;
	}

	public void setCodEmp(Integer codEmp) {
		this.CODEMP = codEmp;
	}

	public Integer getCodFunc() {
		return this.CODFUNC;
	}

	public void setCodFunc(Integer codFunc) {
		this.CODFUNC = codFunc;
	}
}
