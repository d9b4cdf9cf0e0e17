/*
 * Carries one employee's registration, address, job, FGTS and company data as public fields, each
 * read back by a getter. Reference values are returned as stored, while the int and float getters
 * unbox their wrappers and the company, employee and tomador codes come back as BigDecimal.
 * toString joins the company and employee codes into the same company:employee text that
 * OcorrenciasProvider uses to select this employee's occurrences.
 */
package br.com.meldaria.pes.model.folha.guias.sefip.model;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class DadosFuncionario {
	public String TIPO_INSCRICAO;
	public String INSCRICAO;
	public Integer TIPINSCRICAO_TOMADOR;
	public String CGCCPF_TOMADOR;
	public String NUMERO_NO_PIS;
	public Timestamp DATA_ADMISSAO;
	public String CODCATEGORIA_FGTS;
	public String CODOCORRENCIA_FGTS;
	/**
	 * CODIGO_EMPRESA and CODIGO_FUNCIONARIO are spelled exactly as the key column names
	 * DadosFuncionarioProvider passes to its superclass, so renaming either field separates it
	 * from that key.
	 */
	public Integer CODIGO_EMPRESA;
	public Integer CODIGO_LOTACAO;
	public Integer CODIGO_FUNCIONARIO;
	public String NOME_FUNCIONARIO;
	public Timestamp DATA_DEMISSAO;
	public String NRO_CART_TRABALHO;
	public String SERIE_CART_TRABALHO;
	public Integer MATRICULA;
	public String COD_AFAS_FGTS;
	public Timestamp DATA_NASCIMENTO;
	public String TIPEND_FUNCIONARIO;
	public String ENDERECO_FUNCIONARIO;
	public String NUMERO_ENDERECO;
	public String CEP;
	public Integer CODIGO_BANCO;
	public String BAIRRO_FUNCIONARIO;
	public String CIDADE_FUNCIONARIO;
	public String ESTADO_FUNCIONARIO;
	public String NOME_FUNCAO;
	public Integer CODIGO_CBO;
	public Timestamp DATA_OPT_FGTS;
	public String CODADMFGTS;
	public Integer CODIGO_TOMADOR;
	public String TRAB_EMOUTRA_EMP;
	public String SITUACAO_FUNCIONARIO;
	public Float SALARIO_FUNCIONARIO;
	public String TIPO_SALARIO;
	public Integer HORAS_SEMANAIS;
	public String CGC_EMPRESA;
	public Timestamp DATA_AFASTAMENTO;
	public Integer VINCULO;
	public Integer CODREGFIS_EMP;
	public Integer FPAS;
	public Float FAP;
	public String ORIGEM;
	public Integer CODDEP;

	public String getTIPO_INSCRICAO() {
		return this.TIPO_INSCRICAO;
	}

	public String getINSCRICAO() {
		return this.INSCRICAO;
	}

	public Integer getTipoInscricaoTomador() {
		return this.TIPINSCRICAO_TOMADOR;
	}

	public String getCGCCPF_TOMADOR() {
		return this.CGCCPF_TOMADOR;
	}

	public String getNUMERO_NO_PIS() {
		return this.NUMERO_NO_PIS;
	}

	public Timestamp getDATA_ADMISSAO() {
		return this.DATA_ADMISSAO;
	}

	public String getCODCATEGORIA_FGTS() {
		return this.CODCATEGORIA_FGTS;
	}

	public String getCODOCORRENCIA_FGTS() {
		return this.CODOCORRENCIA_FGTS;
	}

	/**
	 * Goes through intValue, so a null CODIGO_EMPRESA throws NullPointerException.
	 * BigDecimal.valueOf on an int value has scale 0, so code 12 prints as 12 rather than 12.0.
	 * That keeps the text key equal to the one built from Integer codes.
	 */
	public BigDecimal getCodigoEmpresa() {
		return BigDecimal.valueOf(this.CODIGO_EMPRESA.intValue());
	}

	/**
	 * Auto-unboxing means a null CODIGO_LOTACAO throws NullPointerException rather than returning
	 * 0. Each int and float getter below behaves the same way on a null field.
	 */
	public int getCODIGO_LOTACAO() {
		return this.CODIGO_LOTACAO.intValue();
	}

	public BigDecimal getCodigoFuncionario() {
		return BigDecimal.valueOf(this.CODIGO_FUNCIONARIO.intValue());
	}

	public String getNOME_FUNCIONARIO() {
		return this.NOME_FUNCIONARIO;
	}

	public Timestamp getDATA_DEMISSAO() {
		return this.DATA_DEMISSAO;
	}

	public String getNRO_CART_TRABALHO() {
		return this.NRO_CART_TRABALHO;
	}

	public String getSERIE_CART_TRABALHO() {
		return this.SERIE_CART_TRABALHO;
	}

	public int getMATRICULA() {
		return this.MATRICULA.intValue();
	}

	public String getCOD_AFAS_FGTS() {
		return this.COD_AFAS_FGTS;
	}

	public Timestamp getDATA_NASCIMENTO() {
		return this.DATA_NASCIMENTO;
	}

	public String getTIPEND_FUNCIONARIO() {
		return this.TIPEND_FUNCIONARIO;
	}

	public String getENDERECO_FUNCIONARIO() {
		return this.ENDERECO_FUNCIONARIO;
	}

	public String getNUMERO_ENDERECO() {
		return this.NUMERO_ENDERECO;
	}

	public String getCEP() {
		return this.CEP;
	}

	public int getCODIGO_BANCO() {
		return this.CODIGO_BANCO.intValue();
	}

	public String getBAIRRO_FUNCIONARIO() {
		return this.BAIRRO_FUNCIONARIO;
	}

	public String getCIDADE_FUNCIONARIO() {
		return this.CIDADE_FUNCIONARIO;
	}

	public String getESTADO_FUNCIONARIO() {
		return this.ESTADO_FUNCIONARIO;
	}

	public String getNOME_FUNCAO() {
		return this.NOME_FUNCAO;
	}

	public int getCODIGO_CBO() {
		return this.CODIGO_CBO.intValue();
	}

	public Timestamp getDATA_OPT_FGTS() {
		return this.DATA_OPT_FGTS;
	}

	public String getCODADMFGTS() {
		return this.CODADMFGTS;
	}

	public BigDecimal getCodigoTomador() {
		return BigDecimal.valueOf(this.CODIGO_TOMADOR.intValue());
	}

	public String getTRAB_EMOUTRA_EMP() {
		return this.TRAB_EMOUTRA_EMP;
	}

	public String getSITUACAO_FUNCIONARIO() {
		return this.SITUACAO_FUNCIONARIO;
	}

	/**
	 * The salary is stored as a Float, so it carries single-precision binary rounding rather than
	 * exact decimal cents.
	 */
	public float getSALARIO_FUNCIONARIO() {
		return this.SALARIO_FUNCIONARIO.floatValue();
	}

	public String getTIPO_SALARIO() {
		return this.TIPO_SALARIO;
	}

	public int getHORAS_SEMANAIS() {
		return this.HORAS_SEMANAIS.intValue();
	}

	public String getCGC_EMPRESA() {
		return this.CGC_EMPRESA;
	}

	public Timestamp getDATA_AFASTAMENTO() {
		return this.DATA_AFASTAMENTO;
	}

	public int getVINCULO() {
		return this.VINCULO.intValue();
	}

	public int getCodRegFisEmp() {
		return this.CODREGFIS_EMP.intValue();
	}

	public int getFPAS() {
		return this.FPAS.intValue();
	}

	public float getFAP() {
		return this.FAP.floatValue();
	}

	public String getORIGEM() {
		return this.ORIGEM;
	}

	public int getCODDEP() {
		return this.CODDEP.intValue();
	}

	@Override
	public String toString() {
		// For company 12 and employee 345 this gives 12:345, matching the text
		// OcorrenciasProvider.setFuncionario builds for the same employee. Both codes must be
		// non-null.
		return getCodigoEmpresa() + ":" + getCodigoFuncionario();
	}
}
