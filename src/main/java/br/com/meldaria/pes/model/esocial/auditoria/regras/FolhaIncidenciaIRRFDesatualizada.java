/*
 * Reports the payroll events, not employees, that sql/FolhaIncidenciaIRRFDesatualizada.sql returns
 * for one company. auditar opens a JDBC session, binds only CODEMP and fetches the company name
 * once through getRazaoSocialEmpresa before running the query. It builds one Auditoria item per
 * event row, tagged with group E instead of the F used by the employee findings. Cleanup in the
 * finally block releases the result set, statement and session in that order.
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

public class FolhaIncidenciaIRRFDesatualizada extends AuditoriaEsocial {
	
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
			sql.loadSql(FolhaIncidenciaIRRFDesatualizada.class, "sql/FolhaIncidenciaIRRFDesatualizada.sql");
			sql.setNamedParameter("CODEMP", params.getCodEmp());
			
			// Looked up on the same open session before executeQuery, so the name is ready for the
			// first row and is identical in all of them.
			String razaoSocial = getRazaoSocialEmpresa(jdbc);
			
			res = sql.executeQuery();
			
			while (res.next()) {
				BigDecimal codEvento = res.getBigDecimal("CODEVENTO");
				String descricaoEvento = res.getString("DESCREVENTO");
				
				Auditoria itemAuditoria = new Auditoria();
				StringBuilder chave = new StringBuilder();
				// The key is company:event, e.g. company 2 and CODEVENTO 15 give 2:15. Two rows
				// with the same event code therefore produce items with equal keys.
				chave.append(params.getCodEmp()).append(":").append(codEvento);
				
				StringBuilder infoPesq = new StringBuilder();
				infoPesq.append("Empresa: ").append(params.getCodEmp()).append(" - ").append(razaoSocial).append(" || ");
				infoPesq.append("Evento: ").append(codEvento).append(" - ").append(descricaoEvento);
				
				itemAuditoria.setCodEmp(params.getCodEmp());
				itemAuditoria.setCodUsu(params.getCodUsu());
				itemAuditoria.setEvento(getEventoDefault());
				itemAuditoria.setChave(chave.toString());
				itemAuditoria.setCodAviso(getCodAviso());
				itemAuditoria.setInfoAviso(getInfoAviso());
				itemAuditoria.setInfoPesq(infoPesq.toString());
				itemAuditoria.setGrupo("E");
				
				itensAuditoria.add(itemAuditoria);
			}
		} finally {
			JdbcUtils.closeResultSet(res);
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}
		
		return itensAuditoria;
	}
}
