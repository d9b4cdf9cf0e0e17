/*
 * Carries a change request that keeps its dates as text and converts them on read. DTINI and DTFIM
 * are stored as strings and parsed with the instance's dd/MM/yyyy format each time their getters
 * run. The other fields are plain accessors, and FUNCS nests one employee entry.
 */
package br.com.meldaria.pes.model.helpers.model;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AlteracaoCargaHorariaReqData {
	
	private BigDecimal CODEMP;
	
	private String DTINI;
	
	private BigDecimal TIPTROCA;
	
	private BigDecimal CODCARGAHOR;
	
	private String OBSERVACAO;
	
	private String DTFIM;
	
	private AlteracaoCargaHorariaFuncReqData FUNCS;
	
	/**
	 * Each request object gets its own formatter, shared by both date getters. SimpleDateFormat
	 * keeps mutable state while parsing, so one instance should not parse on several threads at
	 * once.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");

	public BigDecimal getCODEMP() {
		return CODEMP;
	}

	public void setCODEMP(BigDecimal cODEMP) {
		CODEMP = cODEMP;
	}

	/**
	 * Null or empty text yields null rather than an exception. Any other text is parsed, and
	 * malformed text throws ParseException. The default formatter is lenient, so out-of-range day
	 * or month numbers roll over instead of failing.
	 */
	public Date getDTINI() throws ParseException {
		if(DTINI==null || "".equals(this.DTINI)) {
			return  null;
		}else {
			return format.parse(DTINI);
		}
	}

	public void setDTINI(String dTINI) {
		DTINI = dTINI;
	}

	public BigDecimal getTIPTROCA() {
		return TIPTROCA;
	}

	public void setTIPTROCA(BigDecimal tIPTROCA) {
		TIPTROCA = tIPTROCA;
	}

	public String getOBSERVACAO() {
		return OBSERVACAO;
	}

	public void setOBSERVACAO(String oBSERVACAO) {
		OBSERVACAO = oBSERVACAO;
	}

	/**
	 * Follows the same null, empty and parse rules as getDTINI, so callers must handle a null end
	 * date.
	 */
	public Date getDTFIM() throws ParseException {
		if(DTFIM==null || "".equals(this.DTFIM)) {
			return  null;
		}else {
			return format.parse(DTFIM);
		}
	}

	public void setDTFIM(String dTFIM) {
		DTFIM = dTFIM;
	}

	public AlteracaoCargaHorariaFuncReqData getFUNCS() {
		return FUNCS;
	}

	public void setFUNCS(AlteracaoCargaHorariaFuncReqData fUNCS) {
		FUNCS = fUNCS;
	}

	public BigDecimal getCODCARGAHOR() {
		return CODCARGAHOR;
	}

	public void setCODCARGAHOR(BigDecimal cODCARGAHOR) {
		CODCARGAHOR = cODCARGAHOR;
	}
	
	
}
