/*
 * Flags temporary workers whose registration the bundled SQL reports as invalid, producing one
 * audit item per row for the company held in the inherited params. auditar opens a JDBC session,
 * runs the query with CODEMP, and calls verificarCancelamento before handling each row. Each
 * Auditoria is filled from params, the row, and the inherited default evento, aviso code and aviso
 * text. Resources are released in finally whether or not the loop completes.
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

public class TrabalhadorTemporarioInscricaoInvalida extends AuditoriaEsocial {

	@Override
	protected Collection<Auditoria> auditar() throws Exception {
		Collection<Auditoria> itensAuditoria = new ArrayList<>();
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);
			// Query is read from a resource beside this class, and CODEMP is the only parameter
			// bound to it.
			sql.loadSql(TrabalhadorTemporarioInscricaoInvalida.class,
					"sql/TrabalhadorTemporarioInscricaoInvalida.sql");
			sql.setNamedParameter("CODEMP", params.getCodEmp());
			res = sql.executeQuery();

			while (res.next()) {
				// Called before reading each row, so whatever it checks is re-evaluated for every
				// item, not once per run.
				verificarCancelamento();
				String razaoSocial = res.getString("RAZAOSOCIAL");
				BigDecimal codFunc = res.getBigDecimal("CODFUNC");
				String nomeFunc = res.getString("NOMEFUNC");
				String cpf = res.getString("CPF");
				// Admission timestamp is turned into day-month-year text by TimeUtils before it is
				// placed in the search text.
				String dtAdmissao = TimeUtils.formataDDMMYYYY(res.getTimestamp("DTADM"));

				// Key is company:employee, e.g. "3:17", in the same format that
				// FuncionarioPaisAuditoriaVo.getChave builds.
				StringBuilder chave = new StringBuilder();
				chave.append(params.getCodEmp()).append(":").append(codFunc);

				StringBuilder infoPesq = new StringBuilder();
				infoPesq.append("Empresa: ").append(params.getCodEmp()).append(" - ").append(razaoSocial).append(" || ");
				infoPesq.append("Funcion\u00e1rio: ").append(codFunc).append(" - ").append(nomeFunc).append(" || ");
				infoPesq.append("CPF: ").append(cpf).append(" || ");
				infoPesq.append("Data de Admiss\u00e3o: ").append(dtAdmissao);

				// Besides the row data, the item records the user from params and the inherited
				// evento, aviso code and aviso text.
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
		} finally {
			JdbcUtils.closeResultSet(res);
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
			sql = null;
		}

		return itensAuditoria;
	}

}
