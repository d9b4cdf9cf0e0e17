/*
 * Mutable carrier for one employee's temporary schedule change, with company and employee codes, a
 * start and end Timestamp, and TIPTROCA, SEQUENCIA, CODCARGAHOR, OBSERVACAO and CODUSU values.
 * Each field has a plain getter and setter, with no validation or defaults.
 */
package br.com.meldaria.pes.model.helpers.model;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class AlteracaoTempCargaHorariaReq {

	private BigDecimal CODEMP;

	private BigDecimal CODFUNC;

	/**
	 * Holds java.sql.Timestamp values directly, unlike AlteracaoCargaHorariaReqData, which keeps
	 * dd/MM/yyyy text. Any conversion between the two happens outside this class.
	 */
	private Timestamp DTINI;

	private Timestamp DTFIM;

	private BigDecimal TIPTROCA;

	private BigDecimal SEQUENCIA;

	private BigDecimal CODCARGAHOR;

	private String OBSERVACAO;
	
	private BigDecimal CODUSU;

	public BigDecimal getCODEMP() {
		return this.CODEMP;
	}

	public void setCODEMP(BigDecimal cODEMP) {
		this.CODEMP = cODEMP;
	}

	public BigDecimal getCODFUNC() {
		return this.CODFUNC;
	}

	public void setCODFUNC(BigDecimal cODFUNC) {
		this.CODFUNC = cODFUNC;
	}

	/**
	 * Returns the stored reference itself, so a caller that mutates the Timestamp also changes
	 * this object's value; the same holds for getDTFIM.
	 */
	public Timestamp getDTINI() {
		return this.DTINI;
	}

	public void setDTINI(Timestamp dTINI) {
		this.DTINI = dTINI;
	}

	public Timestamp getDTFIM() {
		return this.DTFIM;
	}

	public void setDTFIM(Timestamp dTFIM) {
		this.DTFIM = dTFIM;
	}

	public BigDecimal getTIPTROCA() {
		return this.TIPTROCA;
	}

	public void setTIPTROCA(BigDecimal tIPTROCA) {
		this.TIPTROCA = tIPTROCA;
	}

	public BigDecimal getSEQUENCIA() {
		return this.SEQUENCIA;
	}

	public void setSEQUENCIA(BigDecimal sEQUENCIA) {
		this.SEQUENCIA = sEQUENCIA;
	}

	public BigDecimal getCODCARGAHOR() {
		return this.CODCARGAHOR;
	}

	public void setCODCARGAHOR(BigDecimal cODCARGAHOR) {
		this.CODCARGAHOR = cODCARGAHOR;
	}

	public String getOBSERVACAO() {
		return this.OBSERVACAO;
	}

	public void setOBSERVACAO(String oBSERVACAO) {
		this.OBSERVACAO = oBSERVACAO;
	}

	public BigDecimal getCODUSU() {
		return CODUSU;
	}

	public void setCODUSU(BigDecimal cODUSU) {
		CODUSU = cODUSU;
	}

}
