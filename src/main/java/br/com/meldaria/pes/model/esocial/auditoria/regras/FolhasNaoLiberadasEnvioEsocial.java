/*
 * Builds audit findings from sql/FolhasNaoLiberadasEnvioEsocial.sql for one company and reference
 * date, one per returned employee and payroll type. auditar opens a JDBC session, adjusts the
 * loaded SQL for Oracle or for any other database, and binds CODEMP and REFERENCIA. It converts
 * each row into an Auditoria item in group F with the rule's default event, notice code and notice
 * text. The company name is read from each row. The result set, statement and session are closed
 * in the finally block on every exit path.
 */
package br.com.meldaria.pes.model.esocial.auditoria.regras;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.esocial.auditoria.Auditoria;
import br.com.meldaria.pes.model.esocial.auditoria.AuditoriaEsocial;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

public class FolhasNaoLiberadasEnvioEsocial extends AuditoriaEsocial {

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
			sql.loadSql(FolhasNaoLiberadasEnvioEsocial.class, "sql/FolhasNaoLiberadasEnvioEsocial.sql");

			// removeSQLComment gets $oracle$ only when isOracle() is true, and every other
			// database gets $sqlserver$. This happens after loadSql and before the parameters are
			// bound and executeQuery runs.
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
				String tipFolha = res.getString("TIPFOLHA");
				String tipoFolha = res.getString("TIPOFOLHA");

				StringBuilder chave = new StringBuilder();
				// Example key: company 1, employee 7 and TIPFOLHA code X give 1:7:X. A second row
				// that differs only in TIPOFOLHA would yield the same key.
				chave.append(params.getCodEmp()).append(":").append(codFunc).append(":").append(tipFolha);

				StringBuilder infoPesq = new StringBuilder();
				infoPesq.append("Empresa: ").append(params.getCodEmp()).append(" - ").append(razaoSocial).append(" || ");
				infoPesq.append("Funcionário: ").append(codFunc).append(" - ").append(nomeFunc).append(" || ");
				infoPesq.append("Tipo Folha: ").append(tipoFolha);

				Auditoria itemAuditoria = new Auditoria();
				itemAuditoria.setCodEmp(params.getCodEmp());
				itemAuditoria.setCodUsu(params.getCodUsu());
				itemAuditoria.setEvento(getEventoDefault());
				itemAuditoria.setChave(chave.toString());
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
