/*
 * Lists the employees of one company that sql/FolhaCalculadaSemEnvio2200.sql returns for a
 * reference date, as audit findings. auditar opens a JDBC session, adapts the loaded SQL to the
 * database dialect and binds CODEMP and REFERENCIA. It turns each row into an Auditoria item whose
 * text shows the company name, employee, CPF and admission date. The company name comes from each
 * row rather than from a separate lookup. Resources are released in the finally block on both
 * success and failure.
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

public class FolhaCalculadaSemEnvio2200 extends AuditoriaEsocial {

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
			sql.loadSql(FolhaCalculadaSemEnvio2200.class, "sql/FolhaCalculadaSemEnvio2200.sql");
			// isOracle() picks the marker handed to removeSQLComment, right after loadSql and
			// before any parameter is bound. Every database that is not Oracle takes the
			// $sqlserver$ branch.
			if (jdbc.isOracle()) {
				sql.removeSQLComment("$oracle$");
			} else {
				sql.removeSQLComment("$sqlserver$");
			}
			sql.setNamedParameter("CODEMP", params.getCodEmp());
			sql.setNamedParameter("REFERENCIA", params.getDtRef());

			res = sql.executeQuery();

			while (res.next()) {
				verificarCancelamento();
				String razaoSocial = res.getString("RAZAOSOCIAL");
				BigDecimal codFunc = res.getBigDecimal("CODFUNC");
				String nomeFunc = res.getString("NOMEFUNC");
				String cpf = res.getString("CPF");
				String dtAdmissao = TimeUtils.formataDDMMYYYY(res.getTimestamp("DTADM"));

				StringBuilder chave = new StringBuilder();
				// The key is company:employee with no payroll type, e.g. company 1 and employee 25
				// give 1:25. Two rows for the same employee therefore produce items with the same
				// key.
				chave.append(params.getCodEmp()).append(":").append(codFunc);

				StringBuilder infoPesq = new StringBuilder();
				infoPesq.append("Empresa: ").append(params.getCodEmp()).append(" - ").append(razaoSocial).append(" || ");
				infoPesq.append("Funcionário: ").append(codFunc).append(" - ").append(nomeFunc).append(" || ");
				infoPesq.append("CPF: ").append(cpf).append(" || ");
				infoPesq.append("Data de Admissão: ").append(dtAdmissao);

				Auditoria itemAuditoria = new Auditoria();
				itemAuditoria.setCodEmp(params.getCodEmp());
				itemAuditoria.setCodUsu(params.getCodUsu());
				itemAuditoria.setChave(chave.toString());
				itemAuditoria.setEvento(getEventoDefault());
				itemAuditoria.setCodAviso(getCodAviso());
				itemAuditoria.setInfoAviso(getInfoAviso());
				itemAuditoria.setInfoPesq(infoPesq.toString());
				itemAuditoria.setGrupo("F");

				itensAuditoria.add(itemAuditoria);
			}
		} catch (Exception e) {
			// The exception is rethrown unchanged, so callers see the original error after the
			// finally cleanup has run.
			throw e;
		} finally {
			JdbcUtils.closeResultSet(res);
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
			sql = null;
		}

		return itensAuditoria;
	}

}
