/*
 * Mutable record of one employee occurrence. It holds company and employee codes, the occurrence
 * and reincidence numbers, the start, end and expected-return dates with an expected-return day
 * count, a description and two string flags. It has plain accessors and a diagnostic toString.
 * equals and hashCode are not overridden, so two instances with identical fields are still
 * distinct in collections.
 */
package br.com.meldaria.pes.model.helpers.model;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class Ocorrencia {
    private BigDecimal CODEMP;
    private BigDecimal CODFUNC;
    /**
     * NUOCOR and NUREINCID are stored independently, and nothing here checks that they belong
     * together or to the codes above.
     */
    private BigDecimal NUOCOR;
    private BigDecimal NUREINCID;
    /**
     * DIASPREVRET and DTPREVRET are separate fields with separate setters, so neither is derived
     * from the other, and callers must keep them consistent themselves.
     */
    private BigDecimal DIASPREVRET;
    /**
     * Nothing checks that DTINICOCOR precedes DTFINALOCOR, and either may be null.
     */
    private Timestamp DTINICOCOR;
    private Timestamp DTFINALOCOR;
    private Timestamp DTPREVRET;
    private String DESCROCOR;
    /**
     * RECORRENTE and AFASTAMENTO are unchecked strings; this class neither defines nor restricts
     * their values.
     */
    private String RECORRENTE;
    private String AFASTAMENTO;
    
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

    public BigDecimal getNUOCOR() {
        return this.NUOCOR;
    }

    public void setNUOCOR(BigDecimal nUOCOR) {
        this.NUOCOR = nUOCOR;
    }

    public BigDecimal getNUREINCID() {
        return this.NUREINCID;
    }

    public void setNUREINCID(BigDecimal nUREINCID) {
        this.NUREINCID = nUREINCID;
    }

    public String getDESCROCOR() {
        return this.DESCROCOR;
    }

    public void setDESCROCOR(String dESCROCOR) {
        this.DESCROCOR = dESCROCOR;
    }

    /**
     * Returns the stored Timestamp reference, so mutating it changes this occurrence as well; the
     * other date getters behave the same way.
     */
    public Timestamp getDTINICOCOR() {
        return this.DTINICOCOR;
    }

    public void setDTINICOCOR(Timestamp dTINICOCOR) {
        this.DTINICOCOR = dTINICOCOR;
    }

    public Timestamp getDTFINALOCOR() {
        return this.DTFINALOCOR;
    }

    public void setDTFINALOCOR(Timestamp dTFINALOCOR) {
        this.DTFINALOCOR = dTFINALOCOR;
    }

	public BigDecimal getDIASPREVRET() {
		return DIASPREVRET;
	}

	public void setDIASPREVRET(BigDecimal dIASPREVRET) {
		DIASPREVRET = dIASPREVRET;
	}

	public Timestamp getDTPREVRET() {
		return DTPREVRET;
	}

	public void setDTPREVRET(Timestamp dTPREVRET) {
		DTPREVRET = dTPREVRET;
	}

	public String getRECORRENTE() {
		return RECORRENTE;
	}

	public void setRECORRENTE(String rECORRENTE) {
		RECORRENTE = rECORRENTE;
	}

	public String getAFASTAMENTO() {
		return AFASTAMENTO;
	}

	public void setAFASTAMENTO(String aFASTAMENTO) {
		AFASTAMENTO = aFASTAMENTO;
	}

	/**
	 * Prints every field in declaration order; unset fields appear as null and timestamps in
	 * Timestamp.toString form.
	 */
	@Override
	public String toString() {
		return "Ocorrencia [CODEMP=" + CODEMP + ", CODFUNC=" + CODFUNC + ", NUOCOR=" + NUOCOR + ", NUREINCID="
				+ NUREINCID + ", DIASPREVRET=" + DIASPREVRET + ", DTINICOCOR=" + DTINICOCOR + ", DTFINALOCOR="
				+ DTFINALOCOR + ", DTPREVRET=" + DTPREVRET + ", DESCROCOR=" + DESCROCOR + ", RECORRENTE=" + RECORRENTE
				+ ", AFASTAMENTO=" + AFASTAMENTO + "]";
	}
}
