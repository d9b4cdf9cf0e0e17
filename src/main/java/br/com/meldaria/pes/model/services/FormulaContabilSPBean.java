/*
 * Serves the accounting-formula records stored in table TFPCTBFOR as JSON through a
 * ServiceContext: one method lists every formula's id and description, one loads every column of
 * one formula, and one updates, deletes or inserts a formula. All three follow the same lifecycle:
 * open a JapeSession, take the JDBC wrapper from the DWF facade, open its session through
 * JdbcWrapperFolha, run native SQL, then set the response and release everything in a finally
 * block. Errors are not rethrown but turned into an error response, and the inherited context is
 * marked rollback-only. Formula columns come in pairs, the plain name and a copy with an _2
 * suffix, which are read and written side by side.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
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

/**
 * The context used for rollback is not declared here, so it comes from BaseSPBean; each method
 * checks it for null before use.
 */
public class FormulaContabilSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	/**
	 * Returns one JSON entry per row with only FORMID and DESCR; there is no WHERE or ORDER BY, so
	 * the order of the list is whatever the database returns.
	 */
	public void getFormulasContabeis(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		// Starts as an empty object so the finally block never sends a null response, even before
		// either branch assigns it.
		JsonObject formulas = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// The session opened here is closed by jdbc.closeSession in the finally block, which
			// runs only when jdbc was obtained.
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonArray result = new JsonArray();

			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT ");
			sql.appendSql("F.FORMID, ");
			sql.appendSql("F.DESCR ");
			sql.appendSql("FROM TFPCTBFOR F ");
			
			res = sql.executeQuery();
			
			while (res.next()) {
				JsonObject resultJson = new JsonObject();

				// FORMID is sent as a string here, while saveCadastroFormula returns it as a
				// number.
				resultJson.addProperty("FORMID", res.getString("FORMID"));
				resultJson.addProperty("DESCR", res.getString("DESCR"));
				
				result.add(resultJson);
			}
			
			// An empty table still yields success, with an empty array under the key formulas.
			formulas = FolhaReturnObject.createSuccessReturnObject("formulas", result);
			
			
		} catch (Exception e) {
			// Any failure from session opening through row reading ends here, so the caller sees
			// an error object instead of an exception.
			formulas = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar fórmulas contábeis.", e);

			if (context != null) {
				context.setRollbackOnly();
			}
		}finally {
			// The response is set before cleanup, so the client gets it even if closing a resource
			// throws afterwards.
			ctx.setJsonResponse(formulas);
			if (jdbc != null) {
				jdbc.closeSession();
			}

			JapeSession.close(hnd);

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
		}
	}
	
	/**
	 * Looks up one formula by the formId string in the request body and returns all its
	 * configuration columns under the key formula.
	 */
	public void getConfiguracaoFormula(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject formula = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();

			String formId = JsonUtils.getString(requestBody, "formId");

			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT ");
			sql.appendSql("F.* ");
			sql.appendSql("FROM TFPCTBFOR F ");
			sql.appendSql("WHERE F.FORMID = :FORMID");
			// The id is bound as a named parameter, not concatenated into the SQL text.
			sql.setNamedParameter("FORMID", formId);

			res = sql.executeQuery();

			// Built outside the loop, so no matching row still gives success with an empty object,
			// and if several rows matched, addProperty would overwrite the same keys and the last
			// row would win.
			JsonObject resultJson = new JsonObject();

			while (res.next()) {
				resultJson.addProperty("FORMID", res.getString("FORMID"));
				resultJson.addProperty("DESCR", res.getString("DESCR"));
				resultJson.addProperty("INCORPORACAO", res.getString("INCORPORACAO"));
				resultJson.addProperty("TERCOFERIAS", res.getString("TERCOFERIAS"));
				// The multiplier is read as BigDecimal so it stays a JSON number; every other
				// column is sent as a string.
				resultJson.addProperty("MULTIPLICADOR", res.getBigDecimal("MULTIPLICADOR"));
				resultJson.addProperty("PERFGTS", res.getString("PERFGTS"));
				resultJson.addProperty("PERINSS", res.getString("PERINSS"));
				resultJson.addProperty("PERINSS13", res.getString("PERINSS13"));
				resultJson.addProperty("PERGRPS", res.getString("PERGRPS"));
				resultJson.addProperty("PERSEGU", res.getString("PERSEGU"));
				resultJson.addProperty("PERFAP", res.getString("PERFAP"));
				resultJson.addProperty("PERRAT", res.getString("PERRAT"));
				resultJson.addProperty("USACONDICAO", res.getString("USACONDICAO"));
				resultJson.addProperty("LICGEST", res.getString("LICGEST"));
				resultJson.addProperty("LICGEST13", res.getString("LICGEST13"));
				resultJson.addProperty("AFASTPARTEMP", res.getString("AFASTPARTEMP"));
				resultJson.addProperty("PERPIS", res.getString("PERPIS"));
				
				// The _2 columns repeat the first set except DESCR and USACONDICAO, which have no
				// second copy.
				resultJson.addProperty("INCORPORACAO_2", res.getString("INCORPORACAO_2"));
				resultJson.addProperty("TERCOFERIAS_2", res.getString("TERCOFERIAS_2"));
				resultJson.addProperty("MULTIPLICADOR_2", res.getBigDecimal("MULTIPLICADOR_2"));
				resultJson.addProperty("PERFGTS_2", res.getString("PERFGTS_2"));
				resultJson.addProperty("PERINSS_2", res.getString("PERINSS_2"));
				resultJson.addProperty("PERINSS13_2", res.getString("PERINSS13_2"));
				resultJson.addProperty("PERGRPS_2", res.getString("PERGRPS_2"));
				resultJson.addProperty("PERSEGU_2", res.getString("PERSEGU_2"));
				resultJson.addProperty("PERFAP_2", res.getString("PERFAP_2"));
				resultJson.addProperty("PERRAT_2", res.getString("PERRAT_2"));
				resultJson.addProperty("LICGEST_2", res.getString("LICGEST_2"));
				resultJson.addProperty("LICGEST13_2", res.getString("LICGEST13_2"));
				resultJson.addProperty("AFASTPARTEMP_2", res.getString("AFASTPARTEMP_2"));
				resultJson.addProperty("PERPIS_2", res.getString("PERPIS_2"));
				
			}
			
			formula = FolhaReturnObject.createSuccessReturnObject("formula", resultJson);

		} catch (Exception e) {
			formula = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar configurações da fórmula", e);

			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(formula);
			if (jdbc != null) {
				jdbc.closeSession();
			}

			JapeSession.close(hnd);

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
		}
	}
	
	/**
	 * The operacao field picks the statement: "edicao" updates, "delecao" deletes, and any other
	 * value, null included, inserts a new formula with a generated id.
	 */
	public void saveCadastroFormula(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject resultJson = new JsonObject();
		NativeSql sql = null;
		ResultSet res = null;

		String operacao = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			// If formula is not a JSON object the cast throws, which the catch turns into an error
			// response.
			JsonObject formula = (JsonObject) JsonUtils.getJsonElement(requestBody, "formula");

			operacao = JsonUtils.getString(requestBody, "operacao");
			
			// Used as the key for update and delete; the insert branch replaces it with a
			// generated id.
			BigDecimal FORMID = JsonUtils.getBigDecimal(formula, "FORMID");
			
			// The logged-in user and the time in DHALTER are stored with the row on update and
			// insert, not taken from the request.
			BigDecimal CODUSU = AuthenticationInfo.getCurrent().getUserID();
			String DESCR = JsonUtils.getString(formula, "DESCR");
			String INCORPORACAO = JsonUtils.getString(formula, "INCORPORACAO");
			String TERCOFERIAS = JsonUtils.getString(formula, "TERCOFERIAS");
			BigDecimal MULTIPLICADOR = JsonUtils.getBigDecimal(formula, "MULTIPLICADOR");
			// A missing multiplier is stored as zero; the same rule is applied to MULTIPLICADOR_2
			// further down, while every other field is passed on as read, possibly null.
			if(MULTIPLICADOR == null) {
				MULTIPLICADOR = BigDecimal.ZERO;
			}
			String PERFGTS = JsonUtils.getString(formula, "PERFGTS");
			String PERINSS = JsonUtils.getString(formula, "PERINSS");
			String PERINSS13 = JsonUtils.getString(formula, "PERINSS13");
			String PERGRPS = JsonUtils.getString(formula, "PERGRPS");
			String PERSEGU = JsonUtils.getString(formula, "PERSEGU");
			String PERFAP = JsonUtils.getString(formula, "PERFAP");
			String PERRAT = JsonUtils.getString(formula, "PERRAT");
			String USACONDICAO = JsonUtils.getString(formula, "USACONDICAO");
			String LICGEST = JsonUtils.getString(formula, "LICGEST");
			String LICGEST13 = JsonUtils.getString(formula, "LICGEST13");
			String AFASTPARTEMP = JsonUtils.getString(formula, "AFASTPARTEMP");
			Timestamp DHALTER = TimeUtils.getNow();
			String PERPIS = JsonUtils.getString(formula, "PERPIS");
			
			String INCORPORACAO_2 = JsonUtils.getString(formula, "INCORPORACAO_2");
			String TERCOFERIAS_2 = JsonUtils.getString(formula, "TERCOFERIAS_2");
			BigDecimal MULTIPLICADOR_2 = JsonUtils.getBigDecimal(formula, "MULTIPLICADOR_2");
			String PERFGTS_2 = JsonUtils.getString(formula, "PERFGTS_2");
			String PERINSS_2 = JsonUtils.getString(formula, "PERINSS_2");
			String PERINSS13_2 = JsonUtils.getString(formula, "PERINSS13_2");
			String PERGRPS_2 = JsonUtils.getString(formula, "PERGRPS_2");
			String PERSEGU_2 = JsonUtils.getString(formula, "PERSEGU_2");
			String PERFAP_2 = JsonUtils.getString(formula, "PERFAP_2");
			String PERRAT_2 = JsonUtils.getString(formula, "PERRAT_2");
			String LICGEST_2 = JsonUtils.getString(formula, "LICGEST_2");
			String LICGEST13_2 = JsonUtils.getString(formula, "LICGEST13_2");
			String AFASTPARTEMP_2 = JsonUtils.getString(formula, "AFASTPARTEMP_2");
			String PERPIS_2 = JsonUtils.getString(formula, "PERPIS_2");
			
			if(MULTIPLICADOR_2 == null) {
				MULTIPLICADOR_2 = BigDecimal.ZERO;
			}
			
			sql = new NativeSql(jdbc);
			
			// Calling equals on the literal keeps a null operacao from throwing and sends it to
			// the insert branch.
			if("edicao".equals(operacao)) {
				sql.appendSql("UPDATE TFPCTBFOR SET ");
				sql.appendSql("DESCR = :DESCR, ");
				sql.appendSql("INCORPORACAO = :INCORPORACAO, ");
				sql.appendSql("TERCOFERIAS = :TERCOFERIAS, ");
				sql.appendSql("MULTIPLICADOR = :MULTIPLICADOR, ");
				sql.appendSql("PERFGTS = :PERFGTS, ");
				sql.appendSql("PERINSS = :PERINSS, ");
				sql.appendSql("PERINSS13 = :PERINSS13, ");
				sql.appendSql("PERGRPS = :PERGRPS, ");
				sql.appendSql("PERSEGU = :PERSEGU, ");
				sql.appendSql("PERFAP = :PERFAP, ");
				sql.appendSql("PERRAT = :PERRAT, ");
				sql.appendSql("LICGEST = :LICGEST, ");
				sql.appendSql("LICGEST13 = :LICGEST13, ");
				sql.appendSql("AFASTPARTEMP = :AFASTPARTEMP, ");
				sql.appendSql("PERPIS = :PERPIS, ");

				sql.appendSql("INCORPORACAO_2 = :INCORPORACAO_2, ");
				sql.appendSql("TERCOFERIAS_2 = :TERCOFERIAS_2, ");
				sql.appendSql("MULTIPLICADOR_2 = :MULTIPLICADOR_2, ");
				sql.appendSql("PERFGTS_2 = :PERFGTS_2, ");
				sql.appendSql("PERINSS_2 = :PERINSS_2, ");
				sql.appendSql("PERINSS13_2 = :PERINSS13_2, ");
				sql.appendSql("PERGRPS_2 = :PERGRPS_2, ");
				sql.appendSql("PERSEGU_2 = :PERSEGU_2, ");
				sql.appendSql("PERFAP_2 = :PERFAP_2, ");
				sql.appendSql("PERRAT_2 = :PERRAT_2, ");
				sql.appendSql("LICGEST_2 = :LICGEST_2, ");
				sql.appendSql("LICGEST13_2 = :LICGEST13_2, ");
				sql.appendSql("AFASTPARTEMP_2 = :AFASTPARTEMP_2, ");
				sql.appendSql("PERPIS_2 = :PERPIS_2, ");
				
				sql.appendSql("CODUSU = :CODUSU, ");
				sql.appendSql("DHALTER = :DHALTER, ");
				sql.appendSql("USACONDICAO = :USACONDICAO ");
				// If no row has this FORMID, the update touches zero rows and the method still
				// reports success, since the count from executeUpdate is not checked.
				sql.appendSql("WHERE FORMID = :FORMID");
				
				sql.setNamedParameter("FORMID", FORMID);
				
				
				sql.setNamedParameter("DESCR", DESCR);
				sql.setNamedParameter("INCORPORACAO", INCORPORACAO);
				sql.setNamedParameter("TERCOFERIAS", TERCOFERIAS);
				sql.setNamedParameter("MULTIPLICADOR", MULTIPLICADOR);
				sql.setNamedParameter("PERFGTS", PERFGTS);
				sql.setNamedParameter("PERINSS", PERINSS);
				sql.setNamedParameter("PERINSS13", PERINSS13);
				sql.setNamedParameter("PERGRPS", PERGRPS);
				sql.setNamedParameter("PERSEGU", PERSEGU);
				sql.setNamedParameter("PERFAP", PERFAP);
				sql.setNamedParameter("PERRAT", PERRAT);
				sql.setNamedParameter("LICGEST", LICGEST);
				sql.setNamedParameter("LICGEST13", LICGEST13);
				sql.setNamedParameter("AFASTPARTEMP", AFASTPARTEMP);
				sql.setNamedParameter("PERPIS", PERPIS);
				
				sql.setNamedParameter("INCORPORACAO_2", INCORPORACAO_2);
				sql.setNamedParameter("TERCOFERIAS_2", TERCOFERIAS_2);
				sql.setNamedParameter("MULTIPLICADOR_2", MULTIPLICADOR_2);
				sql.setNamedParameter("PERFGTS_2", PERFGTS_2);
				sql.setNamedParameter("PERINSS_2", PERINSS_2);
				sql.setNamedParameter("PERINSS13_2", PERINSS13_2);
				sql.setNamedParameter("PERGRPS_2", PERGRPS_2);
				sql.setNamedParameter("PERSEGU_2", PERSEGU_2);
				sql.setNamedParameter("PERFAP_2", PERFAP_2);
				sql.setNamedParameter("PERRAT_2", PERRAT_2);
				sql.setNamedParameter("LICGEST_2", LICGEST_2);
				sql.setNamedParameter("LICGEST13_2", LICGEST13_2);
				sql.setNamedParameter("AFASTPARTEMP_2", AFASTPARTEMP_2);
				sql.setNamedParameter("PERPIS_2", PERPIS_2);
				
				sql.setNamedParameter("CODUSU", CODUSU);
				sql.setNamedParameter("DHALTER", DHALTER);
				sql.setNamedParameter("USACONDICAO", USACONDICAO);
				
			} else if("delecao".equals(operacao)) {
				// Only FORMID is needed here; the other values read from the request are ignored
				// apart from DESCR, which is echoed in the response.
				sql.appendSql("DELETE FROM TFPCTBFOR WHERE FORMID = :FORMID");
				sql.setNamedParameter("FORMID", FORMID);
				
			}else {
				// The new id is the current maximum plus one, so with a highest FORMID of 7 the
				// new row gets 8.
				sql.appendSql("SELECT MAX(FORMID) AS FORMID FROM TFPCTBFOR");

				res = sql.executeQuery();
				
				if(res.next()) {
						FORMID = res.getBigDecimal("FORMID");	
				}
				// MAX over an empty table yields null, so the first formula gets id 1.
				if(FORMID == null) {
					FORMID = BigDecimal.ONE;
				}else {
					FORMID = FORMID.add(BigDecimal.ONE);
				}
				// Clears the SELECT text so the INSERT does not get appended to it; the SELECT's
				// result set stays open until the finally block.
				sql.resetSqlBuf();

				// The column list and the VALUES placeholders must stay in the same order and
				// count, 33 each.
				sql.appendSql("INSERT INTO TFPCTBFOR (FORMID, DESCR, INCORPORACAO, TERCOFERIAS, MULTIPLICADOR, PERFGTS, PERINSS, PERINSS13, PERGRPS, PERSEGU, PERFAP, PERRAT, LICGEST, LICGEST13, AFASTPARTEMP, PERPIS, CODUSU, DHALTER, USACONDICAO, "
						+ "INCORPORACAO_2, TERCOFERIAS_2, MULTIPLICADOR_2, PERFGTS_2, PERINSS_2, PERINSS13_2, PERGRPS_2, PERSEGU_2, PERFAP_2, PERRAT_2, LICGEST_2, LICGEST13_2, AFASTPARTEMP_2, PERPIS_2) ");
				sql.appendSql("VALUES (:FORMID, :DESCR, :INCORPORACAO, :TERCOFERIAS, :MULTIPLICADOR, :PERFGTS, :PERINSS, :PERINSS13, :PERGRPS, :PERSEGU, :PERFAP, :PERRAT, :LICGEST, :LICGEST13, :AFASTPARTEMP, :PERPIS, :CODUSU, :DHALTER, :USACONDICAO, "
						+ ":INCORPORACAO_2, :TERCOFERIAS_2, :MULTIPLICADOR_2, :PERFGTS_2, :PERINSS_2, :PERINSS13_2, :PERGRPS_2, :PERSEGU_2, :PERFAP_2, :PERRAT_2, :LICGEST_2, :LICGEST13_2, :AFASTPARTEMP_2, :PERPIS_2)");
				
				sql.setNamedParameter("FORMID", FORMID);
				sql.setNamedParameter("DESCR", DESCR);
				
				sql.setNamedParameter("INCORPORACAO", INCORPORACAO);
				sql.setNamedParameter("TERCOFERIAS", TERCOFERIAS);
				sql.setNamedParameter("MULTIPLICADOR", MULTIPLICADOR);
				sql.setNamedParameter("PERFGTS", PERFGTS);
				sql.setNamedParameter("PERINSS", PERINSS);
				sql.setNamedParameter("PERINSS13", PERINSS13);
				sql.setNamedParameter("PERGRPS", PERGRPS);
				sql.setNamedParameter("PERSEGU", PERSEGU);
				sql.setNamedParameter("PERFAP", PERFAP);
				sql.setNamedParameter("PERRAT", PERRAT);
				sql.setNamedParameter("LICGEST", LICGEST);
				sql.setNamedParameter("LICGEST13", LICGEST13);
				sql.setNamedParameter("AFASTPARTEMP", AFASTPARTEMP);
				sql.setNamedParameter("PERPIS", PERPIS);
				
				sql.setNamedParameter("INCORPORACAO_2", INCORPORACAO_2);
				sql.setNamedParameter("TERCOFERIAS_2", TERCOFERIAS_2);
				sql.setNamedParameter("MULTIPLICADOR_2", MULTIPLICADOR_2);
				sql.setNamedParameter("PERFGTS_2", PERFGTS_2);
				sql.setNamedParameter("PERINSS_2", PERINSS_2);
				sql.setNamedParameter("PERINSS13_2", PERINSS13_2);
				sql.setNamedParameter("PERGRPS_2", PERGRPS_2);
				sql.setNamedParameter("PERSEGU_2", PERSEGU_2);
				sql.setNamedParameter("PERFAP_2", PERFAP_2);
				sql.setNamedParameter("PERRAT_2", PERRAT_2);
				sql.setNamedParameter("LICGEST_2", LICGEST_2);
				sql.setNamedParameter("LICGEST13_2", LICGEST13_2);
				sql.setNamedParameter("AFASTPARTEMP_2", AFASTPARTEMP_2);
				sql.setNamedParameter("PERPIS_2", PERPIS_2);
				
				sql.setNamedParameter("CODUSU", CODUSU);
				sql.setNamedParameter("DHALTER", DHALTER);
				sql.setNamedParameter("USACONDICAO", USACONDICAO);
				
				
				
			}
			
			// A single executeUpdate runs whichever UPDATE, DELETE or INSERT the branch above
			// built.
			sql.executeUpdate();
			
			// On success the response is a plain object with FORMID, the new id after an insert,
			// and DESCR, not wrapped by FolhaReturnObject like the read methods' responses.
			resultJson.addProperty("FORMID", FORMID);
			resultJson.addProperty("DESCR", DESCR);
		} catch (Exception e) {
			// Only operacao "adicao" gets the register message; every other value, delete and the
			// insert fallback included, gets the alter message.
			if("adicao".equals(operacao)) {
				resultJson = FolhaReturnObject.createExceptionReturnObject("#Erro# ao cadastrar fórmula contábil.", e);
			} else {
				resultJson = FolhaReturnObject.createExceptionReturnObject("#Erro# ao alterar fórmula contábil.", e);
			}
			if (context != null){
				context.setRollbackOnly();
			}
		}finally {
			// As in the read methods, the response is set first, so it is sent before any cleanup
			// step can throw.
			ctx.setJsonResponse(resultJson);
			JapeSession.close(hnd);
			// Like the read methods, this one also closes the JDBC session. jdbc is still null
			// here if JapeSession.open failed.
			jdbc.closeSession();
			
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
			// Only the insert branch runs a query, so res is non-null only after it.
			if (res != null) {
				res.close();
				res = null;
			}
		}
	}	
}
