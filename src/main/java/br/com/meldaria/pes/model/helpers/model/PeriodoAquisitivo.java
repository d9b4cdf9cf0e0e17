/*
 * Holds one acquisition period for an employee in a company: its start and end, a planned date, a
 * day count, a sequence number and two occurrence numbers. No equals or hashCode is declared, so
 * instances compare by identity.
 */
package br.com.meldaria.pes.model.helpers.model;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class PeriodoAquisitivo {

	/**
	 * These fields have no access modifier, so other classes in this package can read and write
	 * them directly, bypassing the accessors.
	 */
	BigDecimal CODFUNC;
	BigDecimal CODEMP;
	Timestamp DTFINAQUI;
	Timestamp DTINIAQUI;
	Timestamp DTPREVISTA;
	BigDecimal NUMDIASFER;
	BigDecimal SEQUENCIA;
	
	/**
	 * NUOCORORIGQUITACAO and NUOCOR are both occurrence numbers, kept as separate fields here.
	 */
	BigDecimal NUOCORORIGQUITACAO;
	BigDecimal NUOCOR;

	public BigDecimal getCODFUNC() {
		return CODFUNC;
	}

	public void setCODFUNC(BigDecimal cODFUNC) {
		CODFUNC = cODFUNC;
	}

	public BigDecimal getCODEMP() {
		return CODEMP;
	}

	public void setCODEMP(BigDecimal cODEMP) {
		CODEMP = cODEMP;
	}

	public Timestamp getDTFINAQUI() {
		return DTFINAQUI;
	}

	public void setDTFINAQUI(Timestamp dTFINAQUI) {
		DTFINAQUI = dTFINAQUI;
	}

	public Timestamp getDTINIAQUI() {
		return DTINIAQUI;
	}

	public void setDTINIAQUI(Timestamp dTINIAQUI) {
		DTINIAQUI = dTINIAQUI;
	}

	public Timestamp getDTPREVISTA() {
		return DTPREVISTA;
	}

	public void setDTPREVISTA(Timestamp dTPREVISTA) {
		DTPREVISTA = dTPREVISTA;
	}

	public BigDecimal getNUMDIASFER() {
		return NUMDIASFER;
	}

	public void setNUMDIASFER(BigDecimal nUMDIASFER) {
		NUMDIASFER = nUMDIASFER;
	}

	public BigDecimal getSEQUENCIA() {
		return SEQUENCIA;
	}

	public void setSEQUENCIA(BigDecimal sEQUENCIA) {
		SEQUENCIA = sEQUENCIA;
	}

	public BigDecimal getNUOCORORIGQUITACAO() {
		return NUOCORORIGQUITACAO;
	}

	public void setNUOCORORIGQUITACAO(BigDecimal nUOCORORIGQUITACAO) {
		NUOCORORIGQUITACAO = nUOCORORIGQUITACAO;
	}

	public BigDecimal getNUOCOR() {
		return NUOCOR;
	}

	public void setNUOCOR(BigDecimal nUOCOR) {
		NUOCOR = nUOCOR;
	}

	@Override
	public String toString() {
		// NUMDIASFER, SEQUENCIA, NUOCORORIGQUITACAO and NUOCOR are left out of this text.
		return "PeriodoAquisitivo [CODFUNC=" + CODFUNC + ", CODEMP=" + CODEMP + ", DTFINAQUI=" + DTFINAQUI
				+ ", DTINIAQUI=" + DTINIAQUI + ", DTPREVISTA=" + DTPREVISTA + "]";
	}

}
