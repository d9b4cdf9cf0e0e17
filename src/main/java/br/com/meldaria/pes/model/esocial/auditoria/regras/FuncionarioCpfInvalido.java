/*
 * Lists the employees of one company returned by sql/FuncionarioCpfInvalido.sql as audit findings.
 * The SQL text is read with NativeSql.loadSQLFromResource and appended to a new NativeSql. CODEMP
 * is then bound and the query runs on a session opened for this call. Each row becomes an
 * Auditoria item in group F, keyed by company and employee, whose readable text shows the company
 * name, employee, CPF and admission date. The finally block closes the result set, releases the
 * statement and closes the session, even on failure.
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

public class FuncionarioCpfInvalido extends AuditoriaEsocial {

	@Override
	protected Collection<Auditoria> auditar() throws Exception {

		Collection<Auditoria> itensAuditoria = new ArrayList<Auditoria>();

		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			sql = new NativeSql(jdbc);
			// The resource text is loaded by the static loadSQLFromResource and then added with
			// appendSql, instead of through the instance loadSql used elsewhere.
			sql.appendSql(NativeSql.loadSQLFromResource(FuncionarioCpfInvalido.class, "sql/FuncionarioCpfInvalido.sql"));
			sql.setNamedParameter("CODEMP", params.getCodEmp());

			res = sql.executeQuery();

			while (res.next()) {
				verificarCancelamento();

				String razaoSocial = res.getString("RAZAOSOCIAL");
				BigDecimal codFunc = res.getBigDecimal("CODFUNC");
				String nomeFunc = res.getString("NOMEFUNC");
				String cpf = res.getString("CPF");
				String dtAdmissao = TimeUtils.formataDDMMYYYY(res.getTimestamp("DTADM"));

				StringBuilder chave = new StringBuilder();
				// Example: company 1 and employee 25 give 1:25. The CPF is not part of the key, so
				// the key is unchanged by whatever CPF value the row carries.
				chave.append(params.getCodEmp()).append(":").append(codFunc);

				StringBuilder infoPesq = new StringBuilder();
				// Fields are joined with " || ". A null company name or CPF appears as the text
				// null, as StringBuilder does.
				infoPesq.append("Empresa: ").append(params.getCodEmp()).append(" - ").append(razaoSocial).append(" || ");
				infoPesq.append("Funcionário: ").append(codFunc).append(" - ").append(nomeFunc).append(" || ");
				infoPesq.append("CPF: ").append(cpf).append(" || ");
				infoPesq.append("Data de Admissão: ").append(dtAdmissao);

				Auditoria itemAuditoria = new Auditoria();
				itemAuditoria.setCodEmp(params.getCodEmp());
				itemAuditoria.setChave(chave.toString());
				itemAuditoria.setCodUsu(params.getCodUsu());
				itemAuditoria.setEvento(getEventoDefault());
				itemAuditoria.setCodAviso(getCodAviso());
				itemAuditoria.setInfoAviso(getInfoAviso());
				itemAuditoria.setInfoPesq(infoPesq.toString());
				itemAuditoria.setGrupo("F");

				itensAuditoria.add(itemAuditoria);
			}
		} finally {
			JdbcUtils.closeResultSet(res);
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
			sql = null;
		}

		return itensAuditoria;
	}
}
