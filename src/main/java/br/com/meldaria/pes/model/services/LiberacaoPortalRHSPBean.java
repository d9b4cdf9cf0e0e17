/*
 * Serves HR portal release requests over a JSON ServiceContext. Two loads return companies, then
 * their employees, for a reference date; two updates set the BLOQUEIAPORTALRH flag to 'N' or 'S'
 * for chosen employee and company pairs. Each of the four service methods opens a JapeSession,
 * works through a JdbcWrapper and writes a JSON reply in finally. On failure it replaces that
 * reply with an exception object and, when a session context is set, marks the transaction
 * rollback-only. The loads fill dialect-specific placeholders in SQL resources; the updates build
 * their WHERE clause by hand and choose TFPBAS or TFPBASTESTE from the FPTABELASTESTE parameter.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import javax.ejb.SessionBean;

public class LiberacaoPortalRHSPBean extends BaseSPBean implements SessionBean {

	public LiberacaoPortalRHSPBean() {
		super();
	}

	/**
	 * Reads TIPOFOLHA from the request and replies with a success object holding the company array
	 * under EMPRESAS; the session is opened through JdbcWrapperFolha, unlike the update methods,
	 * which take their connection from DBUtils.
	 */
	public void carregaEmpresasParaLiberacao(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject empresas = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			String tipoFolha = JsonUtils.getString(requestBody, "TIPOFOLHA");
			empresas = FolhaReturnObject.createSuccessReturnObject("EMPRESAS", getEmpresasParaLiberacao(jdbc, tipoFolha));
		} catch (Exception e) {
			empresas = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar empresas", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			// The reply is set before anything is closed, so the caller already holds the success
			// or exception object if a close call then throws.
			ctx.setJsonResponse(empresas);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Maps each row of the company query to a JSON object of strings; a query with no rows yields
	 * an empty array, and a failed query propagates to the caller, so null is never returned.
	 */
	private JsonArray getEmpresasParaLiberacao(JdbcWrapper jdbc, String tipoFolha) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		JsonArray result = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queEmpresasParaLiberacao.sql"));
			// CODUSU binds the current user's ID, so the companies listed depend on who is
			// authenticated.
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			sql.setNamedParameter("TIPOFOLHA", tipoFolha);
			// TRUNCATEDATE is a comment placeholder in the SQL resource, swapped for a
			// dialect-specific expression; on the non-Oracle branch a payment on day 15 gives
			// DATEADD(DAY, -15 + 1, ...), 14 days back, landing on day 1 of that month.
			if (jdbc.isOracle()) {
				sql.replaceSQLComment("TRUNCATEDATE", " truncMonth(BAS.DTPAGAMENTO) ");
			} else {
				sql.replaceSQLComment("TRUNCATEDATE", " CONVERT(DATE, DATEADD(DAY, (DATEPART(DAY, DTPAGAMENTO) * -1) + 1, DTPAGAMENTO), 103) ");
			}
			res = sql.executeQuery();
			result = new JsonArray();
			while (res.next()) {
				JsonObject resultJson = new JsonObject();
				resultJson.addProperty("CODEMP", res.getString("CODEMP"));
				resultJson.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
				resultJson.addProperty("INSCRICAO", res.getString("INSCRICAO"));
				String dataRef = TimeUtils.formataDDMMYYYY(res.getDate("REFERENCIA"));
				resultJson.addProperty("REFERENCIA", dataRef);
				result.add(resultJson);
			}
		} finally {
			// Cleanup runs whether the query succeeds or throws; an exception raised here replaces
			// any exception from the try block.
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
		}
		return result;
	}

	/**
	 * Expects EMPRESAS (objects with a numeric CODEMP), REFERENCIA and TIPFOLHA, and replies with
	 * the employee array under FUNCIONARIOS; the payroll key here is TIPFOLHA, while the other
	 * three service methods read TIPOFOLHA.
	 */
	public void carregaFuncionariosParaLiberacao(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject funcionarios = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray empresas = JsonUtils.getJsonArray(requestBody, "EMPRESAS");
			// REFERENCIA must match yyyy-MM-dd HH:mm:ss; a date without its time part makes parse
			// throw ParseException, which ends in the exception reply.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Timestamp referencia = new Timestamp(format.parse(JsonUtils.getString(requestBody, "REFERENCIA")).getTime());
			// The company codes are joined first because they go into the CODEMPS placeholder as
			// SQL text rather than as a bound value.
			String codEmps = getCodempsAsString(empresas);
			String tipFolha = JsonUtils.getString(requestBody, "TIPFOLHA");
			funcionarios = FolhaReturnObject.createSuccessReturnObject("FUNCIONARIOS", getFuncionariosParaLiberacao(jdbc, codEmps, referencia, tipFolha));
		} catch (Exception e) {
			funcionarios = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar os funcion\u00e1rios", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(funcionarios);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Runs the employee query for the given companies, reference and payroll type; CODEMP and
	 * CODFUNC come back as JSON numbers here, while the company list sends CODEMP as a string.
	 */
	private JsonArray getFuncionariosParaLiberacao(JdbcWrapper jdbc, String codEmps, Timestamp referencia, String tipFolha) throws Exception {
		NativeSql sql = null;
		JsonArray result = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			result = new JsonArray();
			sql.appendSql(NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queFuncsParaLiberacao.sql"));
			sql.setNamedParameter("REFERENCIA", referencia);
			// A named parameter holds one value, so the comma list, for example 1,20, is placed
			// into the statement text instead.
			sql.replaceSQLComment("CODEMPS", codEmps);
			sql.setNamedParameter("TIPFOLHA", tipFolha);
			// Same TRUNCATEDATE substitution as the company query, so both queries truncate
			// payment dates the same way.
			if (jdbc.isOracle()) {
				sql.replaceSQLComment("TRUNCATEDATE", " truncMonth(BAS.DTPAGAMENTO) ");
			} else {
				sql.replaceSQLComment("TRUNCATEDATE", " CONVERT(DATE, DATEADD(DAY, (DATEPART(DAY, DTPAGAMENTO) * -1) + 1, DTPAGAMENTO), 103) ");
			}
			res = sql.executeQuery();
			while (res.next()) {
				JsonObject resultJson = new JsonObject();
				resultJson.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
				resultJson.addProperty("NOMEFANTASIA", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFANTASIA")));
				resultJson.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
				resultJson.addProperty("NOME", res.getString("NOME"));
				// IMAGEM becomes a data URI string, or an empty string when the column is null, so
				// the field is always present.
				resultJson.addProperty("IMAGEM", getImage(res.getBlob("IMAGEM")));
				result.add(resultJson);
			}
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
		}
		return result;
	}

	/**
	 * Joins each CODEMP as a plain decimal separated by commas with no spaces: codes 1 and 20 give
	 * 1,20, and an empty array gives an empty string. toPlainString avoids exponent notation, so
	 * 1E+1 is written as 10. An element without CODEMP or with a non-numeric one throws, ending in
	 * the exception reply.
	 */
	private String getCodempsAsString(JsonArray empresas) {
		String codEmps = "";
		for (int i = 0; i < empresas.size(); i++) {
			// numeric parse keeps request text out of the SQL
			codEmps += empresas.get(i).getAsJsonObject().get("CODEMP").getAsBigDecimal().toPlainString();
			if (i != empresas.size() - 1) {
				codEmps += ",";
			}
		}
		return codEmps;
	}

	/**
	 * Turns stored image bytes into a string prefixed with data:image/png;base64, or returns an
	 * empty string when the blob is null.
	 */
	private static String getImage(Blob image) throws SQLException {
		String result = "";
		byte[] imagem = getBlobAsByte(image);
		if (imagem != null) {
			result = "data:image/png;base64," + Base64Impl.encode(imagem);
		} else {
			result = "";
		}
		return result;
	}

	private static byte[] getBlobAsByte(Blob blob) throws SQLException {
		byte[] result = null;
		if (blob != null) {
			// JDBC blob positions start at 1, so this reads the whole content from the first byte;
			// getBytes takes an int length, hence the cast.
			result = blob.getBytes(1L, (int) blob.length());
		}
		return result;
	}

	/**
	 * Sets BLOQUEIAPORTALRH to 'N' for every CODFUNC and CODEMP pair in FUNCIONARIOS at the given
	 * REFERENCIA and TIPOFOLHA, then replies with a success object carrying SUCESS set to true.
	 */
	public void liberarDadosPortalRH(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject response = new JsonObject();
		NativeSql sqlUpdate = null;
		try {
			hnd = JapeSession.open();
			// The connection comes from DBUtils.openConnection rather than from the DWF facade
			// used by the load methods.
			jdbc = DBUtils.openConnection();
			sqlUpdate = new NativeSql(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
			JsonArray funcionarios = JsonUtils.getJsonArray(requestBody, "FUNCIONARIOS");
			String tipoFolha = JsonUtils.getString(requestBody, "TIPOFOLHA");
			// When the FPTABELASTESTE parameter is TRUE the update targets TFPBASTESTE, otherwise
			// TFPBAS; both branches build the same clause.
			boolean teste = (Boolean) FolhaUtils.getParameterByKey("FPTABELASTESTE") == Boolean.TRUE;
			if (teste) {
				sqlUpdate.appendSql("UPDATE TFPBASTESTE SET BLOQUEIAPORTALRH = 'N' WHERE (");
				// Each pair becomes a parenthesised condition joined by OR, so two entries give ((
				// CODFUNC = 5 AND CODEMP = 1 ) OR ( CODFUNC = 7 AND CODEMP = 2 )); an empty list
				// leaves the parentheses empty, the database rejects the statement, and the
				// exception reply is sent.
				for (int i = 0; i < funcionarios.size(); i++) {
					sqlUpdate.appendSql("( ");
					sqlUpdate.appendSql("CODFUNC = ");
					sqlUpdate.appendSql(funcionarios.get(i).getAsJsonObject().get("CODFUNC").getAsBigDecimal().toPlainString());
					sqlUpdate.appendSql(" AND ");
					sqlUpdate.appendSql("CODEMP = ");
					sqlUpdate.appendSql(funcionarios.get(i).getAsJsonObject().get("CODEMP").getAsBigDecimal().toPlainString());
					sqlUpdate.appendSql(" )");
					if (i != funcionarios.size() - 1) {
						sqlUpdate.appendSql(" OR ");
					}
				}
				// REFERENCIA and TIPFOLHA are bound rather than written into the text; the value
				// for TIPFOLHA comes from the request key TIPOFOLHA.
				sqlUpdate.appendSql(") AND REFERENCIA = :REFERENCIA AND TIPFOLHA = :TIPFOLHA");
				sqlUpdate.setNamedParameter("TIPFOLHA", tipoFolha);
				sqlUpdate.setNamedParameter("REFERENCIA", referencia);
			} else {
				sqlUpdate.appendSql("UPDATE TFPBAS SET BLOQUEIAPORTALRH = 'N' WHERE (");
				for (int i = 0; i < funcionarios.size(); i++) {
					sqlUpdate.appendSql("( ");
					sqlUpdate.appendSql("CODFUNC = ");
					sqlUpdate.appendSql(funcionarios.get(i).getAsJsonObject().get("CODFUNC").getAsBigDecimal().toPlainString());
					sqlUpdate.appendSql(" AND ");
					sqlUpdate.appendSql("CODEMP = ");
					sqlUpdate.appendSql(funcionarios.get(i).getAsJsonObject().get("CODEMP").getAsBigDecimal().toPlainString());
					sqlUpdate.appendSql(" )");
					if (i != funcionarios.size() - 1) {
						sqlUpdate.appendSql(" OR ");
					}
				}
				sqlUpdate.appendSql(") AND REFERENCIA = :REFERENCIA AND TIPFOLHA = :TIPFOLHA");
				sqlUpdate.setNamedParameter("TIPFOLHA", tipoFolha);
				sqlUpdate.setNamedParameter("REFERENCIA", referencia);
			}
			// One UPDATE covers all pairs, so within this call they are changed together or not at
			// all.
			sqlUpdate.executeUpdate();
			response = FolhaReturnObject.createSuccessReturnObject();
			response.addProperty("SUCESS", true);
		} catch (Exception e) {
			response = FolhaReturnObject.createExceptionReturnObject("#Falha# ao liberar dados para PortalRH", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(response);
			// The connection from DBUtils.openConnection is closed below, as in the load
			// methods.
			JapeSession.close(hnd);
			if (sqlUpdate != null) {
				NativeSql.releaseResources(sqlUpdate);
				sqlUpdate = null;
			}
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}

	/**
	 * Mirrors liberarDadosPortalRH but sets BLOQUEIAPORTALRH to 'S'; here executeUpdate runs
	 * inside each branch, and the failure message differs.
	 */
	public void bloquearDadosPortalRH(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject response = new JsonObject();
		NativeSql sqlUpdate = null;
		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			sqlUpdate = new NativeSql(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
			JsonArray funcionarios = JsonUtils.getJsonArray(requestBody, "FUNCIONARIOS");
			String tipoFolha = JsonUtils.getString(requestBody, "TIPOFOLHA");
			boolean teste = (Boolean) FolhaUtils.getParameterByKey("FPTABELASTESTE") == Boolean.TRUE;
			if (teste) {
				sqlUpdate.appendSql("UPDATE TFPBASTESTE SET BLOQUEIAPORTALRH = 'S' WHERE (");
				for (int i = 0; i < funcionarios.size(); i++) {
					sqlUpdate.appendSql("( ");
					sqlUpdate.appendSql("CODFUNC = ");
					sqlUpdate.appendSql(funcionarios.get(i).getAsJsonObject().get("CODFUNC").getAsBigDecimal().toPlainString());
					sqlUpdate.appendSql(" AND ");
					sqlUpdate.appendSql("CODEMP = ");
					sqlUpdate.appendSql(funcionarios.get(i).getAsJsonObject().get("CODEMP").getAsBigDecimal().toPlainString());
					sqlUpdate.appendSql(" )");
					if (i != funcionarios.size() - 1) {
						sqlUpdate.appendSql(" OR ");
					}
				}
				sqlUpdate.appendSql(") AND REFERENCIA = :REFERENCIA AND TIPFOLHA = :TIPFOLHA");
				sqlUpdate.setNamedParameter("TIPFOLHA", tipoFolha);
				sqlUpdate.setNamedParameter("REFERENCIA", referencia);
				sqlUpdate.executeUpdate();
			} else {
				sqlUpdate.appendSql("UPDATE TFPBAS SET BLOQUEIAPORTALRH = 'S' WHERE (");
				for (int i = 0; i < funcionarios.size(); i++) {
					sqlUpdate.appendSql("( ");
					sqlUpdate.appendSql("CODFUNC = ");
					sqlUpdate.appendSql(funcionarios.get(i).getAsJsonObject().get("CODFUNC").getAsBigDecimal().toPlainString());
					sqlUpdate.appendSql(" AND ");
					sqlUpdate.appendSql("CODEMP = ");
					sqlUpdate.appendSql(funcionarios.get(i).getAsJsonObject().get("CODEMP").getAsBigDecimal().toPlainString());
					sqlUpdate.appendSql(" )");
					if (i != funcionarios.size() - 1) {
						sqlUpdate.appendSql(" OR ");
					}
				}
				sqlUpdate.appendSql(") AND REFERENCIA = :REFERENCIA AND TIPFOLHA = :TIPFOLHA");
				sqlUpdate.setNamedParameter("TIPFOLHA", tipoFolha);
				sqlUpdate.setNamedParameter("REFERENCIA", referencia);
				sqlUpdate.executeUpdate();
			}
			// Reached only after one of the two branches has run its update without throwing.
			response = FolhaReturnObject.createSuccessReturnObject();
			response.addProperty("SUCESS", true);
		} catch (Exception e) {
			response = FolhaReturnObject.createExceptionReturnObject("#Falha# ao bloquear dados liberados para eSocial", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(response);
			JapeSession.close(hnd);
			if (sqlUpdate != null) {
				NativeSql.releaseResources(sqlUpdate);
				sqlUpdate = null;
			}
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}
}
