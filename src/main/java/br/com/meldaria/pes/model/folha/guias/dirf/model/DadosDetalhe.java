/*
 * Holds one record of 31 values as public, upper-case fields. Each field has a getter and setter
 * that only read or assign it, so callers may use either route. Numbers are BigDecimal, dates
 * Timestamp and the rest String. toString lists them all.
 */
package br.com.meldaria.pes.model.folha.guias.dirf.model;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class DadosDetalhe {
	/**
	 * Numeric values are BigDecimal; compare them with compareTo, because equals also compares
	 * scale, so 1.0 and 1.00 are not equal.
	 */
	public BigDecimal CODIGO_FUNCIONARIO;
	public BigDecimal EMPRESA_FUNCIONARIO;
	/**
	 * Strings are kept exactly as set: no trimming, length check or allowed values are enforced
	 * here.
	 */
	public String PIS;
	public String SEXO;
	/**
	 * Timestamp is mutable and carries time of day and nanoseconds; equals compares those parts
	 * too, not just the date.
	 */
	public Timestamp DATA_NASCIMENTO;
	public BigDecimal NIVEL_ESCOLARIDADE;
	public BigDecimal CBO;
	/**
	 * Held as BigDecimal, so amounts keep their exact decimal digits, unlike a double, where 0.1
	 * is not exact.
	 */
	public BigDecimal SALARIO_BASE;
	public BigDecimal HORAS_SEMANAIS;
	public Timestamp DATA_ADMISSAO;
	public Timestamp DATA_DEMISSAO;
	public String NOME_FUNCIONARIO;
	public BigDecimal CARTEIRA_TRABALHO;
	public String SERIE_CPS;
	public BigDecimal UF_CPS;
	public BigDecimal RACA_FUNCIONARIO;
	public String DEFICIENTE_FISICO;
	public String TIPO_DE_ADMISSAO;
	public BigDecimal COD_DE_DESLIGAMENTO;
	public String PARTICIPA_DO_PAT;
	public BigDecimal ANO_CHEGADA_PAIS;
	/**
	 * Same name and type as CPF in DadosFuncionario and DadosDependente, so values can be copied
	 * between them directly.
	 */
	public String CPF;
	public String TIPO_SALARIO;
	public BigDecimal VINCULO;
	public BigDecimal CIDNASC;
	public BigDecimal CODPAIS;
	public String TIPO_TABELA;
	public Timestamp DATA_LAUDO;
	/**
	 * This and ORIGEM also exist in DadosFuncionario with the same types, as do
	 * CODIGO_FUNCIONARIO, EMPRESA_FUNCIONARIO and CPF.
	 */
	public BigDecimal CODRECEITA;
	public String ORIGEM;
	public String PENSIONISTAS;
	
	/**
	 * Getters return the field without copying or defaulting, so an unset field comes back as
	 * null.
	 */
	public BigDecimal getCODIGO_FUNCIONARIO() {
		return CODIGO_FUNCIONARIO;
	}
	/**
	 * Setters accept null and perform no validation.
	 */
	public void setCODIGO_FUNCIONARIO(BigDecimal cODIGO_FUNCIONARIO) {
		CODIGO_FUNCIONARIO = cODIGO_FUNCIONARIO;
	}
	public BigDecimal getEMPRESA_FUNCIONARIO() {
		return EMPRESA_FUNCIONARIO;
	}
	public void setEMPRESA_FUNCIONARIO(BigDecimal eMPRESA_FUNCIONARIO) {
		EMPRESA_FUNCIONARIO = eMPRESA_FUNCIONARIO;
	}
	public String getPIS() {
		return PIS;
	}
	public void setPIS(String pIS) {
		PIS = pIS;
	}
	public String getSEXO() {
		return SEXO;
	}
	public void setSEXO(String sEXO) {
		SEXO = sEXO;
	}
	/**
	 * Returns the same Timestamp object held by this record; changing it changes the record.
	 */
	public Timestamp getDATA_NASCIMENTO() {
		return DATA_NASCIMENTO;
	}
	public void setDATA_NASCIMENTO(Timestamp dATA_NASCIMENTO) {
		DATA_NASCIMENTO = dATA_NASCIMENTO;
	}
	public BigDecimal getNIVEL_ESCOLARIDADE() {
		return NIVEL_ESCOLARIDADE;
	}
	public void setNIVEL_ESCOLARIDADE(BigDecimal nIVEL_ESCOLARIDADE) {
		NIVEL_ESCOLARIDADE = nIVEL_ESCOLARIDADE;
	}
	public BigDecimal getCBO() {
		return CBO;
	}
	public void setCBO(BigDecimal cBO) {
		CBO = cBO;
	}
	public BigDecimal getSALARIO_BASE() {
		return SALARIO_BASE;
	}
	public void setSALARIO_BASE(BigDecimal sALARIO_BASE) {
		SALARIO_BASE = sALARIO_BASE;
	}
	public BigDecimal getHORAS_SEMANAIS() {
		return HORAS_SEMANAIS;
	}
	public void setHORAS_SEMANAIS(BigDecimal hORAS_SEMANAIS) {
		HORAS_SEMANAIS = hORAS_SEMANAIS;
	}
	public Timestamp getDATA_ADMISSAO() {
		return DATA_ADMISSAO;
	}
	public void setDATA_ADMISSAO(Timestamp dATA_ADMISSAO) {
		DATA_ADMISSAO = dATA_ADMISSAO;
	}
	/**
	 * Like every field, this stays null until set.
	 */
	public Timestamp getDATA_DEMISSAO() {
		return DATA_DEMISSAO;
	}
	public void setDATA_DEMISSAO(Timestamp dATA_DEMISSAO) {
		DATA_DEMISSAO = dATA_DEMISSAO;
	}
	public String getNOME_FUNCIONARIO() {
		return NOME_FUNCIONARIO;
	}
	public void setNOME_FUNCIONARIO(String nOME_FUNCIONARIO) {
		NOME_FUNCIONARIO = nOME_FUNCIONARIO;
	}
	public BigDecimal getCARTEIRA_TRABALHO() {
		return CARTEIRA_TRABALHO;
	}
	public void setCARTEIRA_TRABALHO(BigDecimal cARTEIRA_TRABALHO) {
		CARTEIRA_TRABALHO = cARTEIRA_TRABALHO;
	}
	public String getSERIE_CPS() {
		return SERIE_CPS;
	}
	public void setSERIE_CPS(String sERIE_CPS) {
		SERIE_CPS = sERIE_CPS;
	}
	public BigDecimal getUF_CPS() {
		return UF_CPS;
	}
	public void setUF_CPS(BigDecimal uF_CPS) {
		UF_CPS = uF_CPS;
	}
	public BigDecimal getRACA_FUNCIONARIO() {
		return RACA_FUNCIONARIO;
	}
	public void setRACA_FUNCIONARIO(BigDecimal rACA_FUNCIONARIO) {
		RACA_FUNCIONARIO = rACA_FUNCIONARIO;
	}
	public String getDEFICIENTE_FISICO() {
		return DEFICIENTE_FISICO;
	}
	public void setDEFICIENTE_FISICO(String dEFICIENTE_FISICO) {
		DEFICIENTE_FISICO = dEFICIENTE_FISICO;
	}
	public String getTIPO_DE_ADMISSAO() {
		return TIPO_DE_ADMISSAO;
	}
	public void setTIPO_DE_ADMISSAO(String tIPO_DE_ADMISSAO) {
		TIPO_DE_ADMISSAO = tIPO_DE_ADMISSAO;
	}
	public BigDecimal getCOD_DE_DESLIGAMENTO() {
		return COD_DE_DESLIGAMENTO;
	}
	public void setCOD_DE_DESLIGAMENTO(BigDecimal cOD_DE_DESLIGAMENTO) {
		COD_DE_DESLIGAMENTO = cOD_DE_DESLIGAMENTO;
	}
	public String getPARTICIPA_DO_PAT() {
		return PARTICIPA_DO_PAT;
	}
	public void setPARTICIPA_DO_PAT(String pARTICIPA_DO_PAT) {
		PARTICIPA_DO_PAT = pARTICIPA_DO_PAT;
	}
	public BigDecimal getANO_CHEGADA_PAIS() {
		return ANO_CHEGADA_PAIS;
	}
	public void setANO_CHEGADA_PAIS(BigDecimal aNO_CHEGADA_PAIS) {
		ANO_CHEGADA_PAIS = aNO_CHEGADA_PAIS;
	}
	public String getCPF() {
		return CPF;
	}
	public void setCPF(String cPF) {
		CPF = cPF;
	}
	public String getTIPO_SALARIO() {
		return TIPO_SALARIO;
	}
	public void setTIPO_SALARIO(String tIPO_SALARIO) {
		TIPO_SALARIO = tIPO_SALARIO;
	}
	public BigDecimal getVINCULO() {
		return VINCULO;
	}
	public void setVINCULO(BigDecimal vINCULO) {
		VINCULO = vINCULO;
	}
	public BigDecimal getCIDNASC() {
		return CIDNASC;
	}
	public void setCIDNASC(BigDecimal cIDNASC) {
		CIDNASC = cIDNASC;
	}
	public BigDecimal getCODPAIS() {
		return CODPAIS;
	}
	public void setCODPAIS(BigDecimal cODPAIS) {
		CODPAIS = cODPAIS;
	}
	public String getTIPO_TABELA() {
		return TIPO_TABELA;
	}
	public void setTIPO_TABELA(String tIPO_TABELA) {
		TIPO_TABELA = tIPO_TABELA;
	}
	public Timestamp getDATA_LAUDO() {
		return DATA_LAUDO;
	}
	public void setDATA_LAUDO(Timestamp dATA_LAUDO) {
		DATA_LAUDO = dATA_LAUDO;
	}
	public BigDecimal getCODRECEITA() {
		return CODRECEITA;
	}
	public void setCODRECEITA(BigDecimal cODRECEITA) {
		CODRECEITA = cODRECEITA;
	}
	public String getORIGEM() {
		return ORIGEM;
	}
	public void setORIGEM(String oRIGEM) {
		ORIGEM = oRIGEM;
	}
	public String getPENSIONISTAS() {
		return PENSIONISTAS;
	}
	/**
	 * The setters and getters do nothing beyond assignment, so a new field needs its own pair and
	 * an entry in toString below.
	 */
	public void setPENSIONISTAS(String pENSIONISTAS) {
		PENSIONISTAS = pENSIONISTAS;
	}
	
	/**
	 * Lists all 31 fields in declaration order as NAME=value, printing null for unset ones.
	 */
	@Override
	public String toString() {
		return "DadosDetalhe [CODIGO_FUNCIONARIO=" + CODIGO_FUNCIONARIO + ", EMPRESA_FUNCIONARIO="
				+ EMPRESA_FUNCIONARIO + ", PIS=" + PIS + ", SEXO=" + SEXO + ", DATA_NASCIMENTO=" + DATA_NASCIMENTO
				+ ", NIVEL_ESCOLARIDADE=" + NIVEL_ESCOLARIDADE + ", CBO=" + CBO + ", SALARIO_BASE=" + SALARIO_BASE
				+ ", HORAS_SEMANAIS=" + HORAS_SEMANAIS + ", DATA_ADMISSAO=" + DATA_ADMISSAO + ", DATA_DEMISSAO="
				+ DATA_DEMISSAO + ", NOME_FUNCIONARIO=" + NOME_FUNCIONARIO + ", CARTEIRA_TRABALHO=" + CARTEIRA_TRABALHO
				+ ", SERIE_CPS=" + SERIE_CPS + ", UF_CPS=" + UF_CPS + ", RACA_FUNCIONARIO=" + RACA_FUNCIONARIO
				+ ", DEFICIENTE_FISICO=" + DEFICIENTE_FISICO + ", TIPO_DE_ADMISSAO=" + TIPO_DE_ADMISSAO
				+ ", COD_DE_DESLIGAMENTO=" + COD_DE_DESLIGAMENTO + ", PARTICIPA_DO_PAT=" + PARTICIPA_DO_PAT
				+ ", ANO_CHEGADA_PAIS=" + ANO_CHEGADA_PAIS + ", CPF=" + CPF + ", TIPO_SALARIO=" + TIPO_SALARIO
				+ ", VINCULO=" + VINCULO + ", CIDNASC=" + CIDNASC + ", CODPAIS=" + CODPAIS + ", TIPO_TABELA="
				+ TIPO_TABELA + ", DATA_LAUDO=" + DATA_LAUDO + ", CODRECEITA=" + CODRECEITA + ", ORIGEM=" + ORIGEM
				+ ", PENSIONISTAS=" + PENSIONISTAS + "]";
	}

	
}
