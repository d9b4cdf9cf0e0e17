/*
 * Carries one occurrence record for an employee, with its company and employee codes, occurrence
 * and recurrence numbers, two text flags and a start and end timestamp. Identity rests on NUOCOR
 * alone: equals and hashCode both ignore every other field, so two instances with the same NUOCOR
 * count as one element in a HashSet or one key in a HashMap. The class implements Serializable and
 * declares a fixed serialVersionUID so that serialized instances stay compatible while the field
 * layout is unchanged.
 */
package br.com.meldaria.pes.model.helpers.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;

public class OcorrenciaAux implements Serializable {

	private static final long serialVersionUID = 2764387936629527098L;

	private BigDecimal CODEMP;

	private BigDecimal CODEFUNC;

	private BigDecimal NUOCOR;

	private BigDecimal NUREINCID;

	private String RECORRENTE;

	private String AFASTAMENTO;

	private Timestamp DTINITOCOR;

	private Timestamp DTFIMOCOR;

	public BigDecimal getNUOCOR() {
		return NUOCOR;
	}

	public void setNUOCOR(BigDecimal nUOCOR) {
		NUOCOR = nUOCOR;
	}

	public BigDecimal getNUREINCID() {
		return NUREINCID;
	}

	public void setNUREINCID(BigDecimal nUREINCID) {
		NUREINCID = nUREINCID;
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

	public Timestamp getDTINITOCOR() {
		return DTINITOCOR;
	}

	public void setDTINITOCOR(Timestamp dTINITOCOR) {
		DTINITOCOR = dTINITOCOR;
	}

	public Timestamp getDTFIMOCOR() {
		return DTFIMOCOR;
	}

	public void setDTFIMOCOR(Timestamp dTFIMOCOR) {
		DTFIMOCOR = dTFIMOCOR;
	}

	@Override
	public int hashCode() {
		// NUOCOR is dereferenced directly, so it must be set before hashing. Since
		// BigDecimal.hashCode depends on scale, 5 and 5.0 give different hashes, in line with
		// equals.
		int result = NUOCOR.hashCode();
		// Multiplying by 31 adds no other field, so equal NUOCOR values still hash alike.
		result = 31 * result;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		OcorrenciaAux ocorrencia = (OcorrenciaAux) obj;
		// If either NUOCOR is null, the two are equal only when both are null.
		if (this.NUOCOR == null || ocorrencia.NUOCOR == null) {
			return this.NUOCOR == ocorrencia.NUOCOR;
		}
		// BigDecimal.equals also compares scale, so NUOCOR 5 and 5.0 make the objects unequal.
		if (!this.NUOCOR.equals(ocorrencia.NUOCOR))
			return false;

		return true;
	}

	@Override
	public String toString() {
		// CODEMP and CODEFUNC are left out of this text.
		return "OcorrenciaAux [NUOCOR=" + NUOCOR + ", NUREINCID=" + NUREINCID + ", RECORRENTE=" + RECORRENTE
				+ ", AFASTAMENTO=" + AFASTAMENTO + ", DTINITOCOR=" + DTINITOCOR + ", DTFIMOCOR=" + DTFIMOCOR + "]";
	}

	public BigDecimal getCODEMP() {
		return CODEMP;
	}

	public void setCODEMP(BigDecimal cODEMP) {
		CODEMP = cODEMP;
	}

	public BigDecimal getCODEFUNC() {
		return CODEFUNC;
	}

	public void setCODEFUNC(BigDecimal cODEFUNC) {
		CODEFUNC = cODEFUNC;
	}

}
