package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Session bean exposing payroll employee services. Each public method reads its input from the
 * JSON request body and always answers through ctx.setJsonResponse, with either a success object
 * or an exception object.
 */
public class FuncionariosSPBean extends BaseSPBean implements SessionBean {
	protected SessionContext context;

	/**
	 * Returns the employee history row (TFPHFU) for one company, employee and exact reference
	 * date.
	 */
	public void getHistoricoFuncionarioCompleto(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		NativeSql sql = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// The payroll session is opened on the wrapper before any query runs on it.
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
			JsonObject historico = new JsonObject();

			sql = new NativeSql(jdbc);
			sql.appendSql(
					"SELECT REFERENCIA, TIPSAL, SALBASE, REMUNBASE, SALPROFESSOR, REMUMINIMA, SITSIND, CODSIND, CODDEP, CODCARGO, ");
			sql.appendSql(
					"CODFUNCAO, CODCARREIRA, CODCATEG, HORASSEM, CODADMFGTS, CODADMFGTSII, TRABOUTRAEMP, PARTPAT, CODCBO, NIVESC, ");
			sql.appendSql("ESTADOCIVIL, CODCIDTRAB, SITUACAO, VINCULO, CODGRUPOCTBZ ");
			sql.appendSql("FROM TFPHFU WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", referencia);

			rs = sql.executeQuery();
			// Only the first matching row is read. If no history exists for that reference date,
			// an empty "historico" object is still returned as success.
			if (rs.next()) {
				historico.addProperty("REFERENCIA", this.formatDate(rs.getDate("REFERENCIA")));
				historico.addProperty("TIPSAL", rs.getString("TIPSAL"));
				historico.addProperty("REMUNBASE", rs.getBigDecimal("REMUNBASE"));
				historico.addProperty("SALPROFESSOR", rs.getBigDecimal("SALPROFESSOR"));
				historico.addProperty("REMUMINIMA", rs.getBigDecimal("REMUMINIMA"));
				historico.addProperty("SITSIND", rs.getString("SITSIND"));
				historico.addProperty("CODSIND", rs.getBigDecimal("CODSIND"));
				historico.addProperty("CODDEP", rs.getBigDecimal("CODDEP"));
				historico.addProperty("CODCARGO", rs.getBigDecimal("CODCARGO"));
				historico.addProperty("CODFUNCAO", rs.getBigDecimal("CODFUNCAO"));
				historico.addProperty("CODCARREIRA", rs.getBigDecimal("CODCARREIRA"));
				historico.addProperty("CODCATEG", rs.getBigDecimal("CODCATEG"));
				historico.addProperty("HORASSEM", rs.getBigDecimal("HORASSEM"));
				historico.addProperty("CODADMFGTS", rs.getString("CODADMFGTS"));
				historico.addProperty("CODADMFGTSII", rs.getString("CODADMFGTSII"));
				historico.addProperty("TRABOUTRAEMP", rs.getString("TRABOUTRAEMP"));
				historico.addProperty("PARTPAT", rs.getString("PARTPAT"));
				historico.addProperty("CODCBO", rs.getBigDecimal("CODCBO"));
				historico.addProperty("NIVESC", rs.getBigDecimal("NIVESC"));
				historico.addProperty("ESTADOCIVIL", rs.getBigDecimal("ESTADOCIVIL"));
				historico.addProperty("CODCIDTRAB", rs.getBigDecimal("CODCIDTRAB"));
				historico.addProperty("SITUACAO", rs.getBigDecimal("SITUACAO"));
				historico.addProperty("VINCULO", rs.getBigDecimal("VINCULO"));
				historico.addProperty("CODGRUPOCTBZ", rs.getBigDecimal("CODGRUPOCTBZ"));
			}

			json = FolhaReturnObject.createSuccessReturnObject("historico", historico);
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("Falha ao recuperar histórico do funcionário", e);
			// context may be null. In that case no rollback is requested and work done before the
			// failure is not undone here.
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
			// The exception is not rethrown. The caller receives only the error JSON, which the
			// finally block sends, and the transaction is marked for rollback.
			return;
		} finally {
			// The response is set in finally, so both the success path and the error path reply
			// with json.
			ctx.setJsonResponse(json);
			// The session is closed before the statement and result set are released.
			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}
		}
	}

	/**
	 * Overwrites the civil registry data and dependency start and end fields of one dependent
	 * (TFPDPD), identified by company, employee and SEQUENCIA.
	 */
	public void updateInfoComplementarDependente(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		NativeSql sql = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			BigDecimal sequencia = JsonUtils.getBigDecimal(requestBody, "SEQUENCIA");
			String cartorio = JsonUtils.getString(requestBody, "CARTORIO");
			String nroReg = JsonUtils.getString(requestBody, "NROREG");
			BigDecimal nroFolha = JsonUtils.getBigDecimal(requestBody, "NROFOLHAREG");
			String nroLivro = JsonUtils.getString(requestBody, "NROLIVROREG");
			Timestamp dataIniDepend = JsonUtils.getTimestamp(requestBody, "DTINICDEPEND");
			BigDecimal motivoIniDepende = JsonUtils.getBigDecimal(requestBody, "MOTIVOINICIO");
			Timestamp dataFimDepend = JsonUtils.getTimestamp(requestBody, "DTFIMDEPEND");
			BigDecimal motivoFimDepende = JsonUtils.getBigDecimal(requestBody, "MOTIVOFIM");

			sql = new NativeSql(jdbc);
			sql.appendSql(
					"UPDATE TFPDPD SET CARTORIO = :CARTORIO, NROREG = :NROREG, NROFOLHAREG = :NROFOLHAREG, ");
			sql.appendSql(
					"NROLIVROREG = :NROLIVROREG, DTINICDEPEND = :DTINICDEPEND, MOTIVOINICIO = :MOTIVOINICIO, ");
			sql.appendSql("DTFIMDEPEND = :DTFIMDEPEND, MOTIVOFIM = :MOTIVOFIM ");
			sql.appendSql(
					"WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA ");
			sql.setNamedParameter("CARTORIO", cartorio);
			sql.setNamedParameter("NROREG", nroReg);
			sql.setNamedParameter("NROFOLHAREG", nroFolha);
			sql.setNamedParameter("NROLIVROREG", nroLivro);
			sql.setNamedParameter("DTINICDEPEND", dataIniDepend);
			sql.setNamedParameter("MOTIVOINICIO", motivoIniDepende);
			sql.setNamedParameter("DTFIMDEPEND", dataFimDepend);
			sql.setNamedParameter("MOTIVOFIM", motivoFimDepende);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("SEQUENCIA", sequencia);

			// If no row matches CODEMP, CODFUNC and SEQUENCIA, nothing changes and success is
			// still returned. Any field missing from the body is written as NULL, because every
			// column in the SET list is always assigned.
			sql.executeUpdate();
			json = FolhaReturnObject.createSuccessReturnObject();
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("Falha ao atualizar informações do dependente", e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(json);
			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}
		}
	}

	/**
	 * Lists the eSocial events sent for one employee in company CODEMP, using the SQL resource
	 * loaded below.
	 */
	public void getDadosEnviadosESocial(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		NativeSql sql = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			// The event tables key employees as "CODEMP:CODFUNC". For example, CODEMP 1 and
			// CODFUNC 25 give "1:25". A null input gives the text "null" in that position.
			String chave = codEmp + ":" + codFunc;
			// The environment filter is fixed to "P", so only events stored under that TPAMB value
			// are returned.
			String tipAmb = "P";
			JsonArray dadosESocial = new JsonArray();

			sql = new NativeSql(jdbc);
			sql.appendSql(NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queInfoEnviadaESocial.sql"));
			sql.setNamedParameter("TPAMB", tipAmb);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CHAVE", chave);
			// One entry is produced per event row. No rows yield an empty "eventos" array, which
			// is still a success.
			rs = sql.executeQuery();
			while (rs.next()) {
				JsonObject dado = new JsonObject();
				dado.addProperty("CHAVE", chave);
				dado.addProperty("EVENTO", rs.getString("EVENTO"));
				dado.addProperty("DESCRICAO", rs.getString("DESCRICAO"));
				dado.addProperty("DTREF", this.formatDate(rs.getDate("DTREF")));
				dado.addProperty("SEQUENCIA", rs.getBigDecimal("SEQUENCIA"));
				// Only "A" maps to the first label. Any other value, including null, maps to the
				// second label.
				dado.addProperty("ACAO", "A".equals(rs.getString("ACAO")) ? "Alterao" : "Incluso");
				dado.addProperty("INDRETIF", rs.getString("INDRETIF"));
				dado.addProperty("NRORECIBO", rs.getString("NRORECIBO"));
				// A null timestamp is sent as JSON null instead of a formatted string.
				dado.addProperty("DHINC", rs.getTimestamp("DHINC") != null
						? TimeUtils.formataDDMMYYYYHHMMSS(rs.getTimestamp("DHINC")) : null);
				dado.addProperty("DTALTERACAO", rs.getTimestamp("DTALTERACAO") != null
						? TimeUtils.formataDDMMYYYYHHMMSS(rs.getTimestamp("DTALTERACAO")) : null);
				dadosESocial.add(dado);
			}
			json = FolhaReturnObject.createSuccessReturnObject("eventos", dadosESocial);
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("Falha ao atualizar informações do dependente", e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(json);
			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}
		}
	}

	/**
	 * Finds dependents whose CPF appears more than once for the given employee and deletes them
	 * through deletaDependente. Rows whose SEQUENCIA is used in TFPDBE, TFPDFB, TFPHDP or TFPINC
	 * are never selected, so they are never deleted. Failures are rethrown to the caller, which
	 * owns the transaction and the jdbc wrapper.
	 */
	private void deletaDependentesDuplicados(JdbcWrapper jdbc, String codEmp, String codFunc,
			JsonArray depDuplicados) throws Exception {
		NativeSql sql = null;
		NativeSql sqlDelete = null;
		ResultSet res = null;
		JsonObject resultJson = null;
		JsonArray dependentesDuplicados = new JsonArray();
		try {

			sql = new NativeSql(jdbc);
			sqlDelete = new NativeSql(jdbc);

			sql.appendSql("SELECT * FROM TFPDPD DPD ");
			sql.appendSql("WHERE CPF IN ( ");
			sql.appendSql("SELECT CPF FROM TFPDPD  ");
			sql.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC ");
			sql.appendSql("GROUP BY CPF HAVING COUNT(*) > 1) ");
			// Each NOT IN filter drops a dependent that is still referenced by a related table, so
			// deletion cannot leave those rows pointing at a missing SEQUENCIA.
			sql.appendSql(
					"AND SEQUENCIA NOT IN (SELECT SEQUENCIA FROM TFPDBE WHERE CODEMP = DPD.CODEMP AND CODFUNC = DPD.CODFUNC AND SEQUENCIA = DPD.SEQUENCIA) ");
			sql.appendSql(
					"AND SEQUENCIA NOT IN (SELECT SEQUENCIA FROM TFPDFB WHERE CODEMP = DPD.CODEMP AND CODFUNC = DPD.CODFUNC AND SEQUENCIA = DPD.SEQUENCIA) ");
			sql.appendSql(
					"AND SEQUENCIA NOT IN (SELECT SEQUENCIA FROM TFPHDP WHERE CODEMP = DPD.CODEMP AND CODFUNC = DPD.CODFUNC AND SEQUENCIA = DPD.SEQUENCIA) ");
			sql.appendSql(
					"AND SEQUENCIA NOT IN (SELECT SEQUENCIA FROM TFPINC WHERE CODEMP = DPD.CODEMP AND CODFUNC = DPD.CODFUNC AND SEQUENCIA = DPD.SEQUENCIA) ");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			res = sql.executeQuery();

			while (res.next()) {
				resultJson = new JsonObject();

				resultJson.addProperty("CODEMP", res.getString("CODEMP"));
				resultJson.addProperty("CODFUNC", res.getString("CODFUNC"));
				resultJson.addProperty("CPF", res.getString("CPF"));
				resultJson.addProperty("SEQUENCIA", res.getString("SEQUENCIA"));
				dependentesDuplicados.add(resultJson);
			}

			// When the caller's count equals the number of rows found, the first returned row is
			// kept and the rest are deleted. Otherwise every returned row is deleted. With no
			// ORDER BY, the kept row is whichever the database returns first. Example: three
			// unreferenced rows share a CPF and depDuplicados has 3 entries, so indices 1 and 2
			// are deleted and index 0 stays.
			if (depDuplicados.size() == dependentesDuplicados.size()) {

				for (int i = 1; i < dependentesDuplicados.size(); i++) {
					JsonObject dependente = dependentesDuplicados.get(i).getAsJsonObject();
					this.deletaDependente(jdbc, dependente);
				}

			} else {
				// Every row returned here is deleted, including the first one.
				for (int i = 0; i < dependentesDuplicados.size(); i++) {
					JsonObject dependente = dependentesDuplicados.get(i).getAsJsonObject();
					this.deletaDependente(jdbc, dependente);
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {

			if (sql != null) {

				NativeSql.releaseResources(sql);

				sql = null;

			}

			if (sqlDelete != null) {

				NativeSql.releaseResources(sqlDelete);

				sqlDelete = null;

			}

			if (res != null) {

				res.close();
				res = null;

			}
		}
	}

	/**
	 * Returns the DATACHANGE values recorded for one eSocial event of one employee, matched by
	 * reference date and SEQUENCIA.
	 */
	public void getAlteracoesEventoESocial(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		NativeSql sql = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			String evento = JsonUtils.getString(requestBody, "EVENTO");
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "DTREF");
			BigDecimal sequencia = JsonUtils.getBigDecimal(requestBody, "SEQUENCIA");
			JsonArray alteracoes = new JsonArray();
			String chave = codEmp + ":" + codFunc;
			String tipAmb = "P";
			// The event table name is "TFP" plus the event code with hyphens removed. For example,
			// "S-2200" becomes "TFPS2200". The table name is concatenated into the SQL, so it must
			// pass the character check below.
			String tabela = "TFP" + evento;
			tabela = tabela.replace("-", "");
			// O nome da tabela vem da requisição; só aceita caracteres de identificador
			if (!tabela.matches("[A-Za-z0-9_]+")) {
				throw new IllegalArgumentException("Evento inválido: " + evento);
			}
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT DATACHANGE ");
			sql.appendSql("FROM " + tabela + " ");
			sql.appendSql("WHERE CODEMP = :CODEMP ");
			sql.appendSql("AND DTREF = :DTREF ");
			sql.appendSql("AND SEQUENCIA = :SEQUENCIA ");
			sql.appendSql("AND TPAMB = :TPAMB ");
			sql.appendSql("AND CHAVE = :CHAVE ");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("DTREF", referencia);
			sql.setNamedParameter("SEQUENCIA", sequencia);
			sql.setNamedParameter("TPAMB", tipAmb);
			sql.setNamedParameter("CHAVE", chave);

			rs = sql.executeQuery();
			// Each DATACHANGE is returned as text in query order. No matches yield an empty array.
			while (rs.next()) {
				JsonObject obj = new JsonObject();
				obj.addProperty("DATACHANGE", rs.getString("DATACHANGE"));
				alteracoes.add(obj);
			}

			json = FolhaReturnObject.createSuccessReturnObject("alteracoes", alteracoes);
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("Falha ao buscar alterações", e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(json);
			JapeSession.close(hnd);

			if (sql != null) {

				NativeSql.releaseResources(sql);

				sql = null;

			}

			if (rs != null) {

				rs.close();
				rs = null;

			}
		}
	}

}
