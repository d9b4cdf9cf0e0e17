/*
 * Turns the rows of sql/FolhaDivergenciaDataPagamento.sql, run for one company and reference date,
 * into audit findings per employee and payroll type. auditar opens a JDBC session, binds CODEMP
 * and REFERENCIA, and reads the company name, employee and both payroll-type columns from each
 * row. From these it builds an Auditoria item with the rule's default event, notice code and
 * notice text in group F. The result set, statement and session are released in the finally block
 * even when the query throws.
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

public class FolhaDivergenciaDataPagamento extends AuditoriaEsocial {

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
			sql.loadSql(FolhaDivergenciaDataPagamento.class, "sql/FolhaDivergenciaDataPagamento.sql");
			sql.setNamedParameter("CODEMP", params.getCodEmp());
			sql.setNamedParameter("REFERENCIA", params.getDtRef());

			res = sql.executeQuery();
			
			while (res.next()) {
				verificarCancelamento();
				// A null column value is appended by StringBuilder as the text null, so a missing
				// company name shows up that way in the notice.
				String razaoSocial = res.getString("RAZAOSOCIAL");
				BigDecimal codFunc = res.getBigDecimal("CODFUNC");
				String nomeFunc = res.getString("NOMEFUNC");
				String tipFolha = res.getString("TIPFOLHA");
				String tipoFolha = res.getString("TIPOFOLHA");

				StringBuilder chave = new StringBuilder();
				// The key joins company, employee and the TIPFOLHA code with colons, e.g. 3, 40
				// and code M give 3:40:M. The TIPOFOLHA column only feeds the readable text below.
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
