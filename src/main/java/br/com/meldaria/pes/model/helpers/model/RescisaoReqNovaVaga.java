/*
 * Describes one vacancy to be opened: free text for its description and summary, a count of
 * places, a salary range, and numeric codes for schooling level, period, department, role, link
 * and workload, plus a vacancy type as text. Each setter stores its value as given, and no method
 * relates one field to another, so SALMIN and SALMAX are not compared here. Without equals or
 * hashCode, instances compare by identity.
 */
package br.com.meldaria.pes.model.helpers.model;

import java.math.BigDecimal;

public class RescisaoReqNovaVaga{
	
	private String DESCRVAGA;
	private BigDecimal NUVAGAS;
	private String RESUMO;
	/**
	 * SALMIN and SALMAX are BigDecimal, so amounts keep their exact decimal scale.
	 */
	private BigDecimal SALMIN;
	private BigDecimal SALMAX;
	private BigDecimal NIVESC;
	private BigDecimal PERMESES;
	private BigDecimal CODDEP;
	private BigDecimal CODCARGO;
	/**
	 * TIPVAGA is the only text-valued code; the other codes are numeric.
	 */
	private String TIPVAGA;
	private BigDecimal VINCULO;
	private BigDecimal CODCARGAHOR;
	public String getDESCRVAGA() {
		return DESCRVAGA;
	}
	public void setDESCRVAGA(String dESCRVAGA) {
		DESCRVAGA = dESCRVAGA;
	}
	public BigDecimal getNUVAGAS() {
		return NUVAGAS;
	}
	public void setNUVAGAS(BigDecimal nUVAGAS) {
		NUVAGAS = nUVAGAS;
	}
	public String getRESUMO() {
		return RESUMO;
	}
	public void setRESUMO(String rESUMO) {
		RESUMO = rESUMO;
	}
	public BigDecimal getSALMIN() {
		return SALMIN;
	}
	public void setSALMIN(BigDecimal sALMIN) {
		SALMIN = sALMIN;
	}
	public BigDecimal getSALMAX() {
		return SALMAX;
	}
	public void setSALMAX(BigDecimal sALMAX) {
		SALMAX = sALMAX;
	}
	public BigDecimal getNIVESC() {
		return NIVESC;
	}
	public void setNIVESC(BigDecimal nIVESC) {
		NIVESC = nIVESC;
	}
	public BigDecimal getPERMESES() {
		return PERMESES;
	}
	public void setPERMESES(BigDecimal pERMESES) {
		PERMESES = pERMESES;
	}
	public BigDecimal getCODDEP() {
		return CODDEP;
	}
	public void setCODDEP(BigDecimal cODDEP) {
		CODDEP = cODDEP;
	}
	public BigDecimal getCODCARGO() {
		return CODCARGO;
	}
	public void setCODCARGO(BigDecimal cODCARGO) {
		CODCARGO = cODCARGO;
	}
	public String getTIPVAGA() {
		return TIPVAGA;
	}
	public void setTIPVAGA(String tIPVAGA) {
		TIPVAGA = tIPVAGA;
	}
	public BigDecimal getVINCULO() {
		return VINCULO;
	}
	public void setVINCULO(BigDecimal vINCULO) {
		VINCULO = vINCULO;
	}
	public BigDecimal getCODCARGAHOR() {
		return CODCARGAHOR;
	}
	public void setCODCARGAHOR(BigDecimal cODCARGAHOR) {
		CODCARGAHOR = cODCARGAHOR;
	}
}
