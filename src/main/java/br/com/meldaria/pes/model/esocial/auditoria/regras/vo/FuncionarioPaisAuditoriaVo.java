/*
 * Holds one employee row read from an audit query and turns it into an Auditoria with key, search
 * text and evento. It also fills aviso templates with the country code and a label for whether the
 * person is a worker or an employee. Instances come only from build(ResultSet), because the
 * constructor is private. Aviso text is produced separately by one of the two buildInfoAviso
 * methods, since buildAuditoria sets neither codAviso nor infoAviso.
 */
package br.com.meldaria.pes.model.esocial.auditoria.regras.vo;

import br.com.meldaria.pes.model.esocial.auditoria.Auditoria;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class FuncionarioPaisAuditoriaVo {

	/**
	 * Labels chosen by getTipoFuncionario; FUNCIONARIO applies to every evento other than S-2300.
	 */
	private static final String FUNCIONARIO = "FUNCIONÁRIO";
	private static final String TRABALHADOR = "TRABALHADOR";

	private String razaoSocial;
	private BigDecimal codEmp;
	private BigDecimal codFunc;
	private String nomeFunc;
	private String cpf;
	private String evento;
	private int codPais;
	private String dtAdmissao;

	private FuncionarioPaisAuditoriaVo() {
		// Do nothing
	}

	public String getRazaoSocial() {
		return razaoSocial;
	}
	public void setRazaoSocial(String razaoSocial) {
		this.razaoSocial = razaoSocial;
	}
	public BigDecimal getCodFunc() {
		return codFunc;
	}
	public void setCodFunc(BigDecimal codFunc) {
		this.codFunc = codFunc;
	}
	public String getNomeFunc() {
		return nomeFunc;
	}
	public void setNomeFunc(String nomeFunc) {
		this.nomeFunc = nomeFunc;
	}
	public String getCpf() {
		return cpf;
	}
	public void setCpf(String cpf) {
		this.cpf = cpf;
	}
	public String getEvento() {
		return evento;
	}
	public void setEvento(String evento) {
		this.evento = evento;
	}
	public int getCodPais() {
		return codPais;
	}
	public void setCodPais(int codPais) {
		this.codPais = codPais;
	}
	public String getDtAdmissao() {
		return dtAdmissao;
	}
	public void setDtAdmissao(String dtAdmissao) {
		this.dtAdmissao = dtAdmissao;
	}
	public BigDecimal getCodEmp() {
		return codEmp;
	}
	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}

	/**
	 * Fields are joined with " || "; a null field prints as "null".
	 */
	public String getInfoPesq() {
		StringBuilder infoPesq = new StringBuilder();

		infoPesq.append("Empresa: ").append(codEmp).append(" - ").append(razaoSocial).append(" || ");
		infoPesq.append("Funcionário: ").append(codFunc).append(" - ").append(nomeFunc).append(" || ");
		infoPesq.append("CPF: ").append(cpf).append(" || ");
		infoPesq.append("Data de Admissão: ").append(dtAdmissao);
		return infoPesq.toString();
	}

	public String getChave() {
		StringBuilder chave = new StringBuilder();
		chave.append(codEmp).append(":").append(codFunc);
		return chave.toString();
	}

	/**
	 * Template receives the country code first and the type label second, e.g. "%d %s" with
	 * codPais 105 and evento S-2300 gives "105 TRABALHADOR"; the specifiers must accept an int and
	 * then a String.
	 */
	public String buildInfoAvisoPaisFuncionario(String infoAviso) {
		return String.format(infoAviso, codPais, getTipoFuncionario());
	}

	/**
	 * Same as the method above with the arguments swapped: the type label comes first, then the
	 * country code.
	 */
	public String buildInfoAvisoFuncionarioPais(String infoAviso) {
		return String.format(infoAviso, getTipoFuncionario(), codPais);
	}

	/**
	 * Match ignores case, so "s-2300" also yields TRABALHADOR, and a null evento yields
	 * FUNCIONARIO.
	 */
	private String getTipoFuncionario() {
		return "S-2300".equalsIgnoreCase(evento) ? TRABALHADOR : FUNCIONARIO;
	}

	public Auditoria buildAuditoria()
	{
		Auditoria itemAuditoria = new Auditoria();
		itemAuditoria.setCodEmp(codEmp);
		itemAuditoria.setChave(getChave());
		itemAuditoria.setEvento(evento);
		itemAuditoria.setInfoPesq(getInfoPesq());
		itemAuditoria.setGrupo("F");
		return itemAuditoria;
	}

	/**
	 * Reads the current row, so the caller must already have moved the cursor with next(). getInt
	 * returns 0 for a SQL NULL CODPAIS, so a missing country reads the same as code 0.
	 */
	public static FuncionarioPaisAuditoriaVo build(ResultSet res) throws SQLException
	{
		FuncionarioPaisAuditoriaVo vo = new FuncionarioPaisAuditoriaVo();
		vo.razaoSocial = res.getString("RAZAOSOCIAL");
		vo.codEmp = res.getBigDecimal("CODEMP");
		vo.codFunc = res.getBigDecimal("CODFUNC");
		vo.nomeFunc = res.getString("NOMEFUNC");
		vo.cpf = res.getString("CPF");
		vo.evento = res.getString("EVENTO");
		vo.codPais = res.getInt("CODPAIS");
		vo.dtAdmissao = TimeUtils.formataDDMMYYYY(res.getTimestamp("DTADM"));
		return vo;
	}
}
