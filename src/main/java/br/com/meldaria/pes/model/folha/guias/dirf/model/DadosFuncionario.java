/*
 * Holds seven values as public fields with getters and setters that only read or assign them. Five
 * of them, CODRECEITA, CPF, CODIGO_FUNCIONARIO, ORIGEM and EMPRESA_FUNCIONARIO, have the same
 * names and types as in DadosDetalhe.
 */
package br.com.meldaria.pes.model.folha.guias.dirf.model;

import java.math.BigDecimal;

public class DadosFuncionario {
	public BigDecimal CODRECEITA;
	public String CPF;
	/**
	 * BigDecimal, so compare with compareTo; equals treats 1 and 1.0 as different because their
	 * scales differ.
	 */
	public BigDecimal ORDEM;
	public BigDecimal CODIGO_FUNCIONARIO;
	public String ORIGEM;
	public BigDecimal EMPRESA_FUNCIONARIO;
	public BigDecimal CODEMPMATRIZ;

	public BigDecimal getCODRECEITA() {
		return CODRECEITA;
	}

	public void setCODRECEITA(BigDecimal cODRECEITA) {
		CODRECEITA = cODRECEITA;
	}

	public String getCPF() {
		return CPF;
	}

	/**
	 * No validation is done, so any string or null is stored as given.
	 */
	public void setCPF(String cPF) {
		CPF = cPF;
	}

	public BigDecimal getORDEM() {
		return ORDEM;
	}

	public void setORDEM(BigDecimal oRDEM) {
		ORDEM = oRDEM;
	}

	public BigDecimal getCODIGO_FUNCIONARIO() {
		return CODIGO_FUNCIONARIO;
	}

	public void setCODIGO_FUNCIONARIO(BigDecimal cODIGO_FUNCIONARIO) {
		CODIGO_FUNCIONARIO = cODIGO_FUNCIONARIO;
	}

	public String getORIGEM() {
		return ORIGEM;
	}

	public void setORIGEM(String oRIGEM) {
		ORIGEM = oRIGEM;
	}

	public BigDecimal getEMPRESA_FUNCIONARIO() {
		return EMPRESA_FUNCIONARIO;
	}

	public void setEMPRESA_FUNCIONARIO(BigDecimal eMPRESA_FUNCIONARIO) {
		EMPRESA_FUNCIONARIO = eMPRESA_FUNCIONARIO;
	}

	public BigDecimal getCODEMPMATRIZ() {
		return CODEMPMATRIZ;
	}

	public void setCODEMPMATRIZ(BigDecimal cODEMPMATRIZ) {
		CODEMPMATRIZ = cODEMPMATRIZ;
	}

	/**
	 * Lists the seven fields in declaration order, printing null for unset ones.
	 */
	@Override
	public String toString() {
		return "DadosFuncionario [CODRECEITA=" + CODRECEITA + ", CPF=" + CPF + ", ORDEM=" + ORDEM
				+ ", CODIGO_FUNCIONARIO=" + CODIGO_FUNCIONARIO + ", ORIGEM=" + ORIGEM + ", EMPRESA_FUNCIONARIO="
				+ EMPRESA_FUNCIONARIO + ", CODEMPMATRIZ=" + CODEMPMATRIZ + "]";
	}

}
