/*
 * Holds one record of eight values as public fields, each also reachable through a getter and
 * setter that only read or replace the field; toString lists every field, printing null for unset
 * ones.
 */
package br.com.meldaria.pes.model.folha.guias.dirf.model;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class DadosDependente {
	public String NOMEDEPEND;
	public Timestamp DTNASC;
	public BigDecimal PARENTESCO;
	public String CPF_DPD;
	public String CPF;
	public BigDecimal SEQUENCIA;
	public BigDecimal VALOR;
	public String CNPJ;

	/**
	 * BigDecimal values print with their own toString, and DTNASC prints in Timestamp's yyyy-mm-dd
	 * hh:mm:ss.fffffffff form.
	 */
	@Override
	public String toString() {
		return "DadosDependente [NOMEDEPEND=" + NOMEDEPEND + ", DTNASC=" + DTNASC + ", PARENTESCO=" + PARENTESCO
				+ ", CPF_DPD=" + CPF_DPD + ", CPF=" + CPF + ", SEQUENCIA=" + SEQUENCIA + ", VALOR=" + VALOR + ", CNPJ="
				+ CNPJ + "]";
	}

	public String getNOMEDEPEND() {
		return NOMEDEPEND;
	}

	public void setNOMEDEPEND(String nOMEDEPEND) {
		NOMEDEPEND = nOMEDEPEND;
	}

	/**
	 * Returns the stored Timestamp itself, so changing it through the result changes this object.
	 */
	public Timestamp getDTNASC() {
		return DTNASC;
	}

	public void setDTNASC(Timestamp dTNASC) {
		DTNASC = dTNASC;
	}

	public BigDecimal getPARENTESCO() {
		return PARENTESCO;
	}

	public void setPARENTESCO(BigDecimal pARENTESCO) {
		PARENTESCO = pARENTESCO;
	}

	public String getCPF_DPD() {
		return CPF_DPD;
	}

	public void setCPF_DPD(String cPF_DPD) {
		CPF_DPD = cPF_DPD;
	}

	public String getCPF() {
		return CPF;
	}

	public void setCPF(String cPF) {
		CPF = cPF;
	}

	public BigDecimal getSEQUENCIA() {
		return SEQUENCIA;
	}

	public void setSEQUENCIA(BigDecimal sEQUENCIA) {
		SEQUENCIA = sEQUENCIA;
	}

	public BigDecimal getVALOR() {
		return VALOR;
	}

	public void setVALOR(BigDecimal vALOR) {
		VALOR = vALOR;
	}

	public String getCNPJ() {
		return CNPJ;
	}

	public void setCNPJ(String cNPJ) {
		CNPJ = cNPJ;
	}

}
