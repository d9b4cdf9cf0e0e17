/*
 * Flags employees of the current company that the matricula query returns, producing one group "F"
 * Auditoria per row. Unlike the similar checks, the query takes a second parameter, a fixed cutoff
 * timestamp held in DTCORTE, besides the company code. auditar opens a session, loads the SQL
 * beside this class, binds both parameters and iterates, checking cancellation per row. Each row
 * becomes a "company:employee" key plus a labelled search string. The inherited warning code and
 * text are attached, and cleanup runs in finally.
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
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

public class FuncionariosSemMatricula extends AuditoriaEsocial {

	/**
	 * Built once when the class loads, so every run binds the same cutoff, whatever the current
	 * date.
	 */
	private static final Timestamp DTCORTE = TimeUtils.buildData(22, 5, 2022);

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
			sql.loadSql(FuncionariosSemMatricula.class, "sql/FuncionariosSemMatricula.sql");
			sql.setNamedParameter("CODEMP", params.getCodEmp());
			// Named parameters are set before executeQuery; the query cannot run without both
			// CODEMP and DTCORTE bound.
			sql.setNamedParameter("DTCORTE", DTCORTE);

			res = sql.executeQuery();

			while(res.next()) {
				// Called before each row's columns are read, so cancellation takes effect between
				// employees.
				verificarCancelamento();
				String razaoSocial = res.getString("RAZAOSOCIAL");
				BigDecimal codFunc = res.getBigDecimal("CODFUNC");
				String nomeFunc = res.getString("NOMEFUNC");
				String cpf = res.getString("CPF");
				String evento = res.getString("EVENTO");
				String dtAdmissao = TimeUtils.formataDDMMYYYY(res.getTimestamp("DTADM"));

				StringBuilder chave = new StringBuilder();
				// For example, company 1 and employee 250 give "1:250".
				chave.append(params.getCodEmp()).append(":").append(codFunc);

				StringBuilder infoPesq = new StringBuilder();
				// Builds "Empresa: ... || Funcionário: ... || CPF: ... || Data de Admissão: ...",
				// each field separated by " || ".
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
		} catch (Exception ex) {
			throw ex;
		} finally {
			// Resources close in reverse order of creation, even when the query or the loop
			// throws.
			JdbcUtils.closeResultSet(res);
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
			sql = null;
		}

		return itensAuditoria;
	}
}
