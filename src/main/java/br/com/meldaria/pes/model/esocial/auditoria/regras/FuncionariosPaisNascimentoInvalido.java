/*
 * Runs a stored SQL check over the employees of the company in params and turns each returned row
 * into one Auditoria warning in group "F". auditar opens a JDBC session from the facade and loads
 * the query resource relative to this class. It binds CODEMP, then walks the result set, checking
 * for cancellation before reading each row. Which employees are flagged is decided entirely by the
 * SQL. This code only copies columns into the key and the search text, and attaches the warning
 * code and text inherited from AuditoriaEsocial.
 */
package br.com.meldaria.pes.model.esocial.auditoria.regras;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.esocial.auditoria.Auditoria;
import br.com.meldaria.pes.model.esocial.auditoria.AuditoriaEsocial;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

public class FuncionariosPaisNascimentoInvalido extends AuditoriaEsocial {

	/**
	 * With no matching rows the returned list is empty, not null; any exception propagates once
	 * the finally block has run.
	 */
	@Override
	protected Collection<Auditoria> auditar() throws Exception {
		Collection<Auditoria> itensAuditoria = new ArrayList<>();

		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			// The session is opened before NativeSql is built on this wrapper, so the query
			// executes inside it.
			jdbc.openSession();

			sql = new NativeSql(jdbc);
			sql.loadSql(FuncionariosPaisNascimentoInvalido.class, "sql/FuncionariosPaisNascimentoInvalido.sql");
			sql.setNamedParameter("CODEMP", params.getCodEmp());
			res = sql.executeQuery();

			while(res.next()) {
				// Checked once per row, before any column is read, so a cancellation request is
				// seen between rows.
				verificarCancelamento();
				String razaoSocial = res.getString("RAZAOSOCIAL");
				BigDecimal codFunc = res.getBigDecimal("CODFUNC");
				String nomeFunc = res.getString("NOMEFUNC");
				String cpf = res.getString("CPF");
				String evento = res.getString("EVENTO");
				String dtAdmissao = TimeUtils.formataDDMMYYYY(res.getTimestamp("DTADM"));

				StringBuilder chave = new StringBuilder();
				// Pairs the company with the employee, e.g. company 1 and employee 250 give
				// "1:250".
				chave.append(params.getCodEmp()).append(":").append(codFunc);

				StringBuilder infoPesq = new StringBuilder();
				infoPesq.append("Empresa: ").append(params.getCodEmp()).append(" - ").append(razaoSocial).append(" || ");
				infoPesq.append("Funcionário: ").append(codFunc).append(" - ").append(nomeFunc).append(" || ");
				infoPesq.append("CPF: ").append(cpf).append(" || ");
				infoPesq.append("Data de Admissão: ").append(dtAdmissao);

				Auditoria itemAuditoria = new Auditoria();
				itemAuditoria.setCodEmp(params.getCodEmp());
				itemAuditoria.setChave(chave.toString());
				itemAuditoria.setCodUsu(params.getCodUsu());
				itemAuditoria.setEvento(evento);
				itemAuditoria.setCodAviso(getCodAviso());
				itemAuditoria.setInfoAviso(getInfoAviso());
				itemAuditoria.setInfoPesq(infoPesq.toString());
				itemAuditoria.setGrupo("F");

				itensAuditoria.add(itemAuditoria);
			}
		} finally {
			// Closing follows the reverse of acquisition: result set, then statement resources,
			// then the session.
			JdbcUtils.closeResultSet(res);
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
			sql = null;
		}

		return itensAuditoria;
	}
}
