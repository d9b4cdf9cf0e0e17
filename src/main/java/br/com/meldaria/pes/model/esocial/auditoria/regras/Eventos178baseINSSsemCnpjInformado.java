/*
 * Produces audit findings for one company from the query in
 * sql/Eventos178baseINSSsemCnpjInformado.sql, filtered by the CODEMP parameter. auditar opens a
 * JDBC session, runs the query and looks up the company name once. It then turns every returned
 * row into an Auditoria item carrying the employee, the payroll type and the rule's default event,
 * notice code and notice text, all in group F. The result set, statement and session are released
 * in the finally block whether or not the query succeeds.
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

public class Eventos178baseINSSsemCnpjInformado extends AuditoriaEsocial {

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
			sql.loadSql(Eventos178baseINSSsemCnpjInformado.class, "sql/Eventos178baseINSSsemCnpjInformado.sql");
			sql.setNamedParameter("CODEMP", params.getCodEmp());

			res = sql.executeQuery();

			// Fetched once per run instead of once per row, so every finding repeats the same
			// company name. It is handed the wrapper that is already open and runs after
			// executeQuery.
			String razaoSocial = getRazaoSocialEmpresa(jdbc);

			while (res.next()) {
				verificarCancelamento();
				BigDecimal codFunc = res.getBigDecimal("CODFUNC");
				String nomeFunc = res.getString("NOMEFUNC");
				String tipFolha = res.getString("TIPFOLHA");
				String tipoFolha = res.getString("TIPOFOLHA");

				StringBuilder chave = new StringBuilder();
				// The key is company:employee:payroll-type code, e.g. company 1, employee 25 and
				// TIPFOLHA N give 1:25:N. TIPFOLHA goes into the key, while TIPOFOLHA is only
				// shown in the readable text.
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
			// Runs on success and on failure; any of res, sql or jdbc may still be null here if an
			// earlier step threw.
			JdbcUtils.closeResultSet(res);
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
			sql = null;
		}

		return itensAuditoria;
	}

}
