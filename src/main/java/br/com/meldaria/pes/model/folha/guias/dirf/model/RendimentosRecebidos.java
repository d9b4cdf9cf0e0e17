/*
 * Holds one row of received-income data for an employee: company and employee codes, name, CPF,
 * several RRA values and flags, and an IR exemption flag. The fields are public and also have
 * plain getters and setters, so a value set either way lands in the same field.
 * RendimentosRecebidosProvider fills these objects.
 */
package br.com.meldaria.pes.model.folha.guias.dirf.model;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class RendimentosRecebidos {
	/**
	 * Together with CODIGO_FUNCIONARIO this forms the provider key through intValue, so both must
	 * be non-null and any fractional part is dropped; for example 12 and 345 give "12:345".
	 */
	public BigDecimal EMPRESA_FUNCIONARIO;
	public BigDecimal CODIGO_FUNCIONARIO;
	public String NOME_FUNCIONARIO;
	public String CPF;
	public String POSSUIRRA;
	public BigDecimal QUEMPAGARRA;
	public String NROPROCESSORRA;
	public Timestamp DTLAUDORRA;
	public String ISENTOIR;
	/**
	 * Lists every field in declaration order and prints null for unset ones.
	 */
	@Override
	public String toString() {
		return "RendimentosRecebidos [EMPRESA_FUNCIONARIO=" + EMPRESA_FUNCIONARIO + ", CODIGO_FUNCIONARIO="
				+ CODIGO_FUNCIONARIO + ", NOME_FUNCIONARIO=" + NOME_FUNCIONARIO + ", CPF=" + CPF + ", POSSUIRRA="
				+ POSSUIRRA + ", QUEMPAGARRA=" + QUEMPAGARRA + ", NROPROCESSORRA=" + NROPROCESSORRA + ", DTLAUDORRA="
				+ DTLAUDORRA + ", ISENTOIR=" + ISENTOIR + "]";
	}
	public BigDecimal getEMPRESA_FUNCIONARIO() {
		return EMPRESA_FUNCIONARIO;
	}
	public void setEMPRESA_FUNCIONARIO(BigDecimal eMPRESA_FUNCIONARIO) {
		EMPRESA_FUNCIONARIO = eMPRESA_FUNCIONARIO;
	}
	public BigDecimal getCODIGO_FUNCIONARIO() {
		return CODIGO_FUNCIONARIO;
	}
	public void setCODIGO_FUNCIONARIO(BigDecimal cODIGO_FUNCIONARIO) {
		CODIGO_FUNCIONARIO = cODIGO_FUNCIONARIO;
	}
	public String getNOME_FUNCIONARIO() {
		return NOME_FUNCIONARIO;
	}
	public void setNOME_FUNCIONARIO(String nOME_FUNCIONARIO) {
		NOME_FUNCIONARIO = nOME_FUNCIONARIO;
	}
	public String getCPF() {
		return CPF;
	}
	public void setCPF(String cPF) {
		CPF = cPF;
	}
	public String getPOSSUIRRA() {
		return POSSUIRRA;
	}
	public void setPOSSUIRRA(String pOSSUIRRA) {
		POSSUIRRA = pOSSUIRRA;
	}
	public BigDecimal getQUEMPAGARRA() {
		return QUEMPAGARRA;
	}
	public void setQUEMPAGARRA(BigDecimal qUEMPAGARRA) {
		QUEMPAGARRA = qUEMPAGARRA;
	}
	public String getNROPROCESSORRA() {
		return NROPROCESSORRA;
	}
	public void setNROPROCESSORRA(String nROPROCESSORRA) {
		NROPROCESSORRA = nROPROCESSORRA;
	}
	public Timestamp getDTLAUDORRA() {
		return DTLAUDORRA;
	}
	public void setDTLAUDORRA(Timestamp dTLAUDORRA) {
		DTLAUDORRA = dTLAUDORRA;
	}
	public String getISENTOIR() {
		return ISENTOIR;
	}
	public void setISENTOIR(String iSENTOIR) {
		ISENTOIR = iSENTOIR;
	}
}
