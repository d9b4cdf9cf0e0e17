/*
 * Serves JSON service calls that read and maintain occupational health certificate rows (TFPASO)
 * and the exam rows attached to them (TFPEXA) for a company's employees. Each public method
 * receives a ServiceContext, opens a JapeSession and a JDBC wrapper, reads its inputs from the
 * JSON request body and runs native SQL. In its finally block it writes either a success object or
 * an exception object as the JSON response. Read calls delegate to private helpers that build the
 * query through a FolhaSqlProvider configured from the request's jsonInfo, then map each row to a
 * JSON object. On an exception the inherited container context, when present, is marked
 * rollback-only, so the surrounding transaction is not committed.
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
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.SessionBean;

/**
 * Session bean whose public void methods are the service entry points, each taking a
 * ServiceContext. The private overloads and helpers return a JsonObject instead of writing the
 * response. The `context` field checked before setRollbackOnly comes from BaseSPBean and may be
 * null, which is why every catch tests it first.
 */
public class AtestadoSaudeOcupacionalSPBean extends BaseSPBean implements SessionBean {

	/**
	 * Lists the employees of one company for selection, with optional department, union and
	 * employee filters. The whole request body is passed on because the filter codes sit at its
	 * top level, while jsonInfo only configures the SQL provider.
	 */
	public void getFuncionarios(final ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject response = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			// The helper rethrows every exception, so a query failure reaches the catch below and
			// is turned into an error object carrying the exception's own message.
			response = this.getFuncionarios(jsonInfo, requestBody, jdbc);
		} catch (Exception e) {
			response = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			// Set in finally so the caller receives a response on both paths: the employee list on
			// success, or the object built in the catch.
			ctx.setJsonResponse(response);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns every ASO of one employee. CODEMP and CODFUNC are read from the top level of the
	 * request body, not from jsonInfo.
	 */
	public void getASOSFuncionarioSelecionado(final ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");

			// The helper takes codFunc before codEmp, the reverse of the order in which they are
			// read just above.
			json = this.getASOSFuncionario(jdbc, jsonInfo, codFunc, codEmp);

		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar os ASOs do funcionário", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(json);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Loads the exam rows of one ASO for display. NUASO is read as a string and passed through
	 * unchanged as the value of the NUASO filter.
	 */
	public void carregaExamesDoAso(final ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

			String nuaso = JsonUtils.getString(requestBody, "NUASO");

			// getExamesAso rethrows its exceptions, so a failed query ends here with the generic
			// message and a rollback mark.
			json = this.getExamesAso(jdbc, jsonInfo, nuaso);
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar os exames do ASO selecionado", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(json);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Deletes a single exam identified by NUASO plus SEQEXAME, the same pair of keys that
	 * salvaAlteracoesEXA uses to locate a row.
	 */
	public void excluiExame(final ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		NativeSql sql = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			BigDecimal nuAso = JsonUtils.getBigDecimal(ctx.getJsonRequestBody(), "NUASO");
			BigDecimal seqExame = JsonUtils.getBigDecimal(ctx.getJsonRequestBody(), "SEQEXAME");

			sql = new NativeSql(jdbc);
			sql.appendSql("DELETE FROM TFPEXA WHERE NUASO = " + nuAso + " AND SEQEXAME = " + seqExame);

			// The boolean from executeUpdate selects the response. A false result yields an error
			// object but does not mark the transaction rollback-only; only an exception does.
			if (sql.executeUpdate()) {
				json = FolhaReturnObject.createSuccessReturnObject();
			} else {
				json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao excluir exame.");
			}
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao excluir exame.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			// Released in finally so the statement is closed whether the delete returned true,
			// returned false or threw.
			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}
			ctx.setJsonResponse(json);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Deletes one ASO together with every exam attached to it. Both deletes run on the same JDBC
	 * session inside one service call.
	 */
	public void excluiASO(final ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		NativeSql sqlExa = null;
		NativeSql sqlAso = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			BigDecimal nuAso = JsonUtils.getBigDecimal(ctx.getJsonRequestBody(), "NUASO");

			// Exams are removed first, so no TFPEXA row is left referring to a NUASO that no
			// longer exists in TFPASO.
			sqlExa = new NativeSql(jdbc);
			sqlExa.appendSql("DELETE FROM TFPEXA WHERE NUASO = " + nuAso);

			// The boolean result is ignored. An ASO without exams is still deleted, and only the
			// TFPASO delete below decides the response.
			sqlExa.executeUpdate();

			// Released and nulled at once so the finally block skips it; if the second delete
			// throws, only sqlAso is still open there.
			sqlExa.releaseResources(sqlExa);
			sqlExa = null;

			sqlAso = new NativeSql(jdbc);
			sqlAso.appendSql("DELETE FROM TFPASO WHERE NUASO = " + nuAso);

			if (sqlAso.executeUpdate()) {
				json = FolhaReturnObject.createSuccessReturnObject();
			} else {
				json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao excluir exame.");
			}

			sqlAso.releaseResources(sqlAso);
			sqlAso = null;

		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao excluir exame.", e);
			// Marking rollback here also makes the surrounding transaction discard the exam
			// deletes that already ran, so an ASO and its exams are removed together or not at
			// all.
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			if (sqlExa != null) {
				sqlExa.releaseResources(sqlExa);
				sqlExa = null;
			}
			if (sqlAso != null) {
				sqlAso.releaseResources(sqlAso);
				sqlAso = null;
			}
			ctx.setJsonResponse(json);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Overwrites every editable column of one existing ASO with the values in the request's ASO
	 * object. The row is matched by CODEMP and CODFUNC from the top level of the body and by NUASO
	 * from inside the ASO object.
	 */
	public void salvaAlteracoesASO(final ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		NativeSql sqlAso = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();

			JsonObject objASO = ctx.getJsonRequestBody().getAsJsonObject("ASO");

			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");

			// Each key is read with getAsJsonPrimitive(...).getAsString(). A key that is absent
			// makes getAsJsonPrimitive return null, and a JSON null cannot be cast to a primitive,
			// so either case throws and is reported as a failed update in the catch.
			String codCNES = objASO.getAsJsonPrimitive("CODCNES").getAsString();
			String cpfMed = objASO.getAsJsonPrimitive("CPFMED").getAsString();
			String cpdMedMon = objASO.getAsJsonPrimitive("CPFMEDMON").getAsString();
			String crmMedicoASO = objASO.getAsJsonPrimitive("CRMMEDICOASO").getAsString();
			String crmMedicoASOMon = objASO.getAsJsonPrimitive("CRMMEDICOASOMON").getAsString();
			// Dates are converted through JsonUtils.getTimestamp rather than read as primitives,
			// and the result is bound directly to the DTASO and DTVENCASO placeholders.
			Timestamp dtASO = JsonUtils.getTimestamp(objASO, "DTASO");
			Timestamp dtVencASO = JsonUtils.getTimestamp(objASO, "DTVENCASO");
			String emailunidadAtend = objASO.getAsJsonPrimitive("EMAILUNIDATEND").getAsString();
			String formaContato = objASO.getAsJsonPrimitive("FRMCTTUNIDATEND").getAsString();
			String indRecusa = objASO.getAsJsonPrimitive("INDRECUSA").getAsString();
			String medicoASO = objASO.getAsJsonPrimitive("MEDICOASO").getAsString();
			String medicoASOMon = objASO.getAsJsonPrimitive("MEDICOASOMON").getAsString();
			String nisMed = objASO.getAsJsonPrimitive("NISMED").getAsString();
			BigDecimal nuASO = objASO.getAsJsonPrimitive("NUASO").getAsBigDecimal();
			String resultadoASO = objASO.getAsJsonPrimitive("RESULTADOASO").getAsString();
			// An empty RESULTADOASO is stored as NULL instead of an empty string, and TIPASO gets
			// the same treatment below. Every other text column keeps whatever string arrives,
			// empty strings included.
			if (resultadoASO.isEmpty()) {
				resultadoASO = null;
			}
			String telMedASO = objASO.getAsJsonPrimitive("TELMEDICOASO").getAsString();
			String telMedASOMon = objASO.getAsJsonPrimitive("TELMEDICOASOMON").getAsString();
			String tpASO = objASO.getAsJsonPrimitive("TIPASO").getAsString();
			if (tpASO.isEmpty()) {
				tpASO = null;
			}
			String ufCRMMedASO = objASO.getAsJsonPrimitive("UFCRMMEDASO").getAsString();
			String ufCRMMedASOMon = objASO.getAsJsonPrimitive("UFCRMMEDASOMON").getAsString();

			sqlAso = new NativeSql(jdbc);
			// Each :NAME placeholder in this text must have a setNamedParameter call with the same
			// name below. Adding a column means changing both the SET list and the bindings.
			sqlAso.appendSql(" UPDATE TFPASO SET ");
			sqlAso.appendSql(" CODCNES = :CODCNES, CPFMED = :CPFMED, CPFMEDMON = :CPFMEDMON, CRMMEDICOASO = :CRMMEDICOASO, ");
			sqlAso.appendSql(" CRMMEDICOASOMON = :CRMMEDICOASOMON, DTASO = :DTASO, DTVENCASO = :DTVENCASO, EMAILUNIDATEND = :EMAILUNIDATEND, ");
			sqlAso.appendSql(" FRMCTTUNIDATEND = :FRMCTTUNIDATEND, INDRECUSA = :INDRECUSA, MEDICOASO = :MEDICOASO,");
			sqlAso.appendSql(" MEDICOASOMON = :MEDICOASOMON, NISMED = :NISMED, RESULTADOASO = :RESULTADOASO, TELMEDICOASO = :TELMEDICOASO, ");
			sqlAso.appendSql(" TELMEDICOASOMON = :TELMEDICOASOMON, TIPASO = :TIPASO, UFCRMMEDASO = :UFCRMMEDASO, UFCRMMEDASOMON = :UFCRMMEDASOMON ");
			sqlAso.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND NUASO = :NUASO");

			sqlAso.setNamedParameter("CODCNES", codCNES);
			sqlAso.setNamedParameter("CPFMED", cpfMed);
			sqlAso.setNamedParameter("CPFMEDMON", cpdMedMon);
			sqlAso.setNamedParameter("CRMMEDICOASO", crmMedicoASO);
			sqlAso.setNamedParameter("CRMMEDICOASOMON", crmMedicoASOMon);
			// DTASO is bound here and matches the :DTASO placeholder, so the ASO date is
			// changed by this method.
			sqlAso.setNamedParameter("DTASO", dtASO);
			sqlAso.setNamedParameter("DTVENCASO", dtVencASO);
			sqlAso.setNamedParameter("EMAILUNIDATEND", emailunidadAtend);
			sqlAso.setNamedParameter("FRMCTTUNIDATEND", formaContato);
			sqlAso.setNamedParameter("INDRECUSA", indRecusa);
			sqlAso.setNamedParameter("MEDICOASO", medicoASO);
			sqlAso.setNamedParameter("MEDICOASOMON", medicoASOMon);
			sqlAso.setNamedParameter("NISMED", nisMed);
			sqlAso.setNamedParameter("RESULTADOASO", resultadoASO);
			sqlAso.setNamedParameter("TELMEDICOASO", telMedASO);
			sqlAso.setNamedParameter("TELMEDICOASOMON", telMedASOMon);
			sqlAso.setNamedParameter("TIPASO", tpASO);
			sqlAso.setNamedParameter("UFCRMMEDASO", ufCRMMedASO);
			sqlAso.setNamedParameter("UFCRMMEDASOMON", ufCRMMedASOMon);

			// The WHERE clause also requires CODEMP and CODFUNC, so a NUASO sent together with
			// another employee's codes matches no row and nothing is changed.
			sqlAso.setNamedParameter("CODEMP", codEmp);
			sqlAso.setNamedParameter("CODFUNC", codFunc);
			sqlAso.setNamedParameter("NUASO", nuASO);

			// As in the delete methods, a false result gives an error response without marking
			// rollback.
			if (sqlAso.executeUpdate()) {
				json = FolhaReturnObject.createSuccessReturnObject();
			} else {
				json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao alterar ASO.");
			}

			// Released and nulled on the success path so the finally block does not release the
			// same statement a second time.
			sqlAso.releaseResources(sqlAso);
			sqlAso = null;

		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao alterar ASO.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			if (sqlAso != null) {
				sqlAso.releaseResources(sqlAso);
				sqlAso = null;
			}
			ctx.setJsonResponse(json);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Overwrites one exam row, located only by NUASO and SEQEXAME taken from inside the EXA
	 * object. No employee codes take part in the match.
	 */
	public void salvaAlteracoesEXA(final ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		NativeSql sqlEXA = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject objEXA = ctx.getJsonRequestBody().getAsJsonObject("EXA");

			// Both keys are read with getAsBigDecimal on a primitive, so an absent key or a
			// non-numeric value throws before any SQL is built.
			BigDecimal nuASO = objEXA.getAsJsonPrimitive("NUASO").getAsBigDecimal();
			BigDecimal seqExame = objEXA.getAsJsonPrimitive("SEQEXAME").getAsBigDecimal();

			String cnpjBase36 = objEXA.getAsJsonPrimitive("CNPJBASE36").getAsString();
			String cnpjLab = objEXA.getAsJsonPrimitive("CNPJLAB").getAsString();
			String codExame = objEXA.getAsJsonPrimitive("CODEXAME").getAsString();
			String codExaEsocial = objEXA.getAsJsonPrimitive("CODEXAMEESOCIAL").getAsString();
			String crm = objEXA.getAsJsonPrimitive("CRM").getAsString();
			String descrExame = objEXA.getAsJsonPrimitive("DESCREXAME").getAsString();
			// DIASVENC goes through JsonUtils.getString and is bound as a string, while
			// salvaNovoASO binds the same column from a BigDecimal.
			String diasVenc = JsonUtils.getString(objEXA, "DIASVENC");
			Timestamp dtExame = JsonUtils.getTimestamp(objEXA, "DTEXAME");
			Timestamp dtVencimento = JsonUtils.getTimestamp(objEXA, "DTVENCIMENTO");
			String indResult = objEXA.getAsJsonPrimitive("INDRESULT").getAsString();
			// An empty INDRESULT or ORDEXAME becomes a NULL column. The remaining strings are
			// written exactly as received, empty strings included.
			if (indResult.isEmpty()) {
				indResult = null;
			}
			String nomeMed = objEXA.getAsJsonPrimitive("NMMED").getAsString();
			String ordemExame = objEXA.getAsJsonPrimitive("ORDEXAME").getAsString();
			if (ordemExame.isEmpty()) {
				ordemExame = null;
			}
			String toxicologico = objEXA.getAsJsonPrimitive("TOXICOLOGICO").getAsString();
			String ufCrm = objEXA.getAsJsonPrimitive("UFCRM").getAsString();

			sqlEXA = new NativeSql(jdbc);
			sqlEXA.appendSql(" UPDATE TFPEXA SET ");
			sqlEXA.appendSql(" CNPJBASE36 = :CNPJBASE36, CNPJLAB = :CNPJLAB, CODEXAME = :CODEXAME, CODEXAMEESOCIAL = :CODEXAMEESOCIAL, ");
			sqlEXA.appendSql(" CRM = :CRM, DESCREXAME = :DESCREXAME, DIASVENC = :DIASVENC, ");
			sqlEXA.appendSql(" DTEXAME = :DTEXAME, DTVENCIMENTO = :DTVENCIMENTO, INDRESULT = :INDRESULT,");
			sqlEXA.appendSql(" NMMED = :NMMED, ORDEXAME = :ORDEXAME, TOXICOLOGICO = :TOXICOLOGICO, ");
			sqlEXA.appendSql(" UFCRM = :UFCRM ");
			// Only NUASO and SEQEXAME narrow the update; every other column listed above is
			// overwritten with the request's values.
			sqlEXA.appendSql(" WHERE NUASO = :NUASO AND SEQEXAME = :SEQEXAME ");

			sqlEXA.setNamedParameter("CNPJBASE36", cnpjBase36);
			sqlEXA.setNamedParameter("CNPJLAB", cnpjLab);
			sqlEXA.setNamedParameter("CODEXAME", codExame);
			sqlEXA.setNamedParameter("CODEXAMEESOCIAL", codExaEsocial);
			sqlEXA.setNamedParameter("CRM", crm);
			sqlEXA.setNamedParameter("DESCREXAME", descrExame);
			sqlEXA.setNamedParameter("DIASVENC", diasVenc);
			sqlEXA.setNamedParameter("DTEXAME", dtExame);
			sqlEXA.setNamedParameter("DTVENCIMENTO", dtVencimento);
			sqlEXA.setNamedParameter("INDRESULT", indResult);
			sqlEXA.setNamedParameter("NMMED", nomeMed);
			sqlEXA.setNamedParameter("ORDEXAME", ordemExame);
			sqlEXA.setNamedParameter("TOXICOLOGICO", toxicologico);
			sqlEXA.setNamedParameter("UFCRM", ufCrm);

			sqlEXA.setNamedParameter("NUASO", nuASO);
			sqlEXA.setNamedParameter("SEQEXAME", seqExame);

			// A false result from executeUpdate produces the failure object without a rollback
			// mark.
			if (sqlEXA.executeUpdate()) {
				json = FolhaReturnObject.createSuccessReturnObject();
			} else {
				json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao alterar Exame.");
			}

			sqlEXA.releaseResources(sqlEXA);
			sqlEXA = null;
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao alterar Exame.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			if (sqlEXA != null) {
				sqlEXA.releaseResources(sqlEXA);
				sqlEXA = null;
			}
			ctx.setJsonResponse(json);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Appends one exam to an existing ASO. NUASO comes from the top level of the request body,
	 * while every exam field comes from the EXA object.
	 */
	public void salvarNovoExame(final ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		NativeSql sqlEXA = null;
		NativeSql sqlSeqExame = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject objEXA = ctx.getJsonRequestBody().getAsJsonObject("EXA");

			BigDecimal nuASO = JsonUtils.getBigDecimal(ctx.getJsonRequestBody(), "NUASO");
			Timestamp dtExame = JsonUtils.getTimestamp(objEXA, "DTEXAME");
			String descrExame = objEXA.getAsJsonPrimitive("DESCREXAME").getAsString();
			Timestamp dtVencimentoExa = JsonUtils.getTimestamp(objEXA, "DTVENCIMENTO");
			String crmExa = objEXA.getAsJsonPrimitive("CRM").getAsString();
			String ufCrmExa = objEXA.getAsJsonPrimitive("UFCRM").getAsString();
			String cnpjLabExa = objEXA.getAsJsonPrimitive("CNPJLAB").getAsString();
			String toxicologicoExa = objEXA.getAsJsonPrimitive("TOXICOLOGICO").getAsString();
			String cnpjBase36Exa = objEXA.getAsJsonPrimitive("CNPJBASE36").getAsString();
			String codExameExa = objEXA.getAsJsonPrimitive("CODEXAME").getAsString();
			String codExameEsocialExa = objEXA.getAsJsonPrimitive("CODEXAMEESOCIAL").getAsString();
			// Unlike salvaAlteracoesEXA, an empty ORDEXAME or INDRESULT is not turned into null
			// here, so it is bound as an empty string.
			String ordExa = objEXA.getAsJsonPrimitive("ORDEXAME").getAsString();
			String indResultExa = objEXA.getAsJsonPrimitive("INDRESULT").getAsString();
			String nmMedExa = objEXA.getAsJsonPrimitive("NMMED").getAsString();
			String diasVencExa = JsonUtils.getString(objEXA, "DIASVENC");

			// The where clause and its parameter map are handed to getNewId so that the new
			// SEQEXAME is chosen with the NUASO filter applied, within this ASO's exams.
			String where = "NUASO=:NUASO";
			Map<String, Object> wParams = new HashMap<String, Object>();
			wParams.put("NUASO", nuASO);

			BigDecimal seqExame = FolhaUtils.getNewId(jdbc, "TFPEXA", "SEQEXAME", where, wParams);

			sqlSeqExame.releaseResources(sqlSeqExame);
			sqlSeqExame = null;

			sqlEXA = new NativeSql(jdbc);
			// This INSERT has no CODUSU column, unlike the exam insert in salvaNovoASO, so rows
			// added one at a time carry no user stamp from this code.
			sqlEXA.appendSql("INSERT INTO TFPEXA\n");
			sqlEXA.appendSql("(NUASO, SEQEXAME, CNPJBASE36, CNPJLAB, CODEXAME, CODEXAMEESOCIAL,\n");
			sqlEXA.appendSql("CRM, DESCREXAME, DIASVENC,\n");
			sqlEXA.appendSql("DTEXAME, DTVENCIMENTO, INDRESULT,\n");
			sqlEXA.appendSql("NMMED, ORDEXAME, TOXICOLOGICO, UFCRM)\n");
			sqlEXA.appendSql("VALUES(:NUASO, :SEQEXAME, :CNPJBASE36, :CNPJLAB, :CODEXAME, :CODEXAMEESOCIAL,\n");
			sqlEXA.appendSql(":CRM, :DESCREXAME, :DIASVENC,\n");
			sqlEXA.appendSql(":DTEXAME, :DTVENCIMENTO, :INDRESULT,\n");
			sqlEXA.appendSql(":NMMED, :ORDEXAME, :TOXICOLOGICO, :UFCRM)\n");

			// NUASO and the computed SEQEXAME form the key that excluiExame and salvaAlteracoesEXA
			// later use to reach this row.
			sqlEXA.setNamedParameter("NUASO", nuASO);
			sqlEXA.setNamedParameter("SEQEXAME", seqExame);
			sqlEXA.setNamedParameter("CNPJBASE36", cnpjBase36Exa);
			sqlEXA.setNamedParameter("CNPJLAB", cnpjLabExa);
			sqlEXA.setNamedParameter("CODEXAME", codExameExa);
			sqlEXA.setNamedParameter("CODEXAMEESOCIAL", codExameEsocialExa);
			sqlEXA.setNamedParameter("CRM", crmExa);
			sqlEXA.setNamedParameter("DESCREXAME", descrExame);
			sqlEXA.setNamedParameter("DIASVENC", diasVencExa);
			sqlEXA.setNamedParameter("DTEXAME", dtExame);
			sqlEXA.setNamedParameter("DTVENCIMENTO", dtVencimentoExa);
			sqlEXA.setNamedParameter("INDRESULT", indResultExa);
			sqlEXA.setNamedParameter("NMMED", nmMedExa);
			sqlEXA.setNamedParameter("ORDEXAME", ordExa);
			sqlEXA.setNamedParameter("TOXICOLOGICO", toxicologicoExa);
			sqlEXA.setNamedParameter("UFCRM", ufCrmExa);

			if (sqlEXA.executeUpdate()) {
				json = FolhaReturnObject.createSuccessReturnObject();
			} else {
				json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao inserir novo Exame.");
			}

			sqlEXA.releaseResources(sqlEXA);
			sqlEXA = null;

		} catch (Exception e) {
			// Any failure from id generation through the insert ends here and marks rollback, so
			// the exam insert is not committed.
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao inserir Exame.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			if (sqlEXA != null) {
				sqlEXA.releaseResources(sqlEXA);
				sqlEXA = null;
			}
			if (sqlSeqExame != null) {
				sqlSeqExame.releaseResources(sqlSeqExame);
				sqlSeqExame = null;
			}
			ctx.setJsonResponse(json);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Creates one ASO per entry in the funcionarios array, all with the same ASO field values.
	 * Each new ASO receives its own copy of every exam in the EXA array, so two employees and
	 * three exams produce two TFPASO rows and six TFPEXA rows.
	 */
	public void salvaNovoASO(final ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		NativeSql sqlAso = null;
		NativeSql sqlNUASO = null;
		NativeSql sqlEXA = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray funcs = JsonUtils.getJsonArray(requestBody, "funcionarios");
			JsonArray exames = JsonUtils.getJsonArray(requestBody, "EXA");
			JsonObject objASO = JsonUtils.getJsonObject(requestBody, "ASO");

			// The current user's id is written to CODUSU on every inserted ASO and exam. When no
			// id is available, zero is written instead of NULL.
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
			if (codUsu == null) {
				codUsu = BigDecimal.ZERO;
			}

			Iterator<JsonElement> itFunc = funcs.iterator();
			// Both INSERT statements are built once, before the loop, with
			// setReuseStatements(true). Inside the loop only the parameters are rebound and
			// executed, so the SQL text is not rebuilt for each employee or exam.
			sqlAso = new NativeSql(jdbc);
			sqlAso.setReuseStatements(true);
			sqlAso.appendSql("INSERT INTO TFPASO\n");
			sqlAso.appendSql("(NUASO, CODEMP, CODFUNC, TPEXAME, CODCNES, CPFMED, CPFMEDMON, CRMMEDICOASO, CRMMEDICOASOMON, DTASO, DTVENCASO,\n");
			sqlAso.appendSql("EMAILUNIDATEND, FRMCTTUNIDATEND, INDRECUSA, MEDICOASO, MEDICOASOMON,\n");
			sqlAso.appendSql("NISMED, RESULTADOASO, TELMEDICOASO, TELMEDICOASOMON, TIPASO,\n");
			sqlAso.appendSql("UFCRMMEDASO, UFCRMMEDASOMON, CODUSU)\n");
			sqlAso.appendSql("VALUES (:NUASO, :CODEMP, :CODFUNC, :TPEXAME, :CODCNES, :CPFMED, :CPFMEDMON, :CRMMEDICOASO, :CRMMEDICOASOMON, :DTASO, :DTVENCASO,\n");
			sqlAso.appendSql(":EMAILUNIDATEND, :FRMCTTUNIDATEND, :INDRECUSA, :MEDICOASO, :MEDICOASOMON,\n");
			sqlAso.appendSql(":NISMED, :RESULTADOASO, :TELMEDICOASO, :TELMEDICOASOMON, :TIPASO,\n");
			sqlAso.appendSql(":UFCRMMEDASO, :UFCRMMEDASOMON, :CODUSU)");

			// CODUSU is bound once here and is not rebound inside the loop, so every execution of
			// this statement carries the same user id.
			sqlAso.setNamedParameter("CODUSU", codUsu);

			sqlEXA = new NativeSql(jdbc);
			sqlEXA.setReuseStatements(true);
			sqlEXA.appendSql("INSERT INTO TFPEXA\n");
			sqlEXA.appendSql("(NUASO, SEQEXAME, CNPJBASE36, CNPJLAB, CODEXAME, CODEXAMEESOCIAL,\n");
			sqlEXA.appendSql("CRM, DESCREXAME, DIASVENC,\n");
			sqlEXA.appendSql("DTEXAME, DTVENCIMENTO, INDRESULT,\n");
			sqlEXA.appendSql("NMMED, ORDEXAME, TOXICOLOGICO, UFCRM, CODUSU)\n");
			sqlEXA.appendSql("VALUES(:NUASO, :SEQEXAME, :CNPJBASE36, :CNPJLAB, :CODEXAME, :CODEXAMEESOCIAL,\n");
			sqlEXA.appendSql(":CRM, :DESCREXAME, :DIASVENC,\n");
			sqlEXA.appendSql(":DTEXAME, :DTVENCIMENTO, :INDRESULT,\n");
			sqlEXA.appendSql(":NMMED, :ORDEXAME, :TOXICOLOGICO, :UFCRM, :CODUSU)\n");

			sqlEXA.setNamedParameter("CODUSU", codUsu);

			while (itFunc.hasNext()) {
				// Each array element is cast to JsonObject, so an entry that is not an object
				// throws and aborts the whole batch through the catch.
				JsonObject auxFunc = (JsonObject) itFunc.next();
				// Each employee gets a fresh NUASO from getNewId on TFPASO. That same value is
				// bound as NUASO on every exam row inserted for this employee below.
				BigDecimal nuASO = FolhaUtils.getNewId(jdbc, "TFPASO", "NUASO");

				// TIPASO and RESULTADOASO are read again on every pass but come from the shared
				// ASO object, so each employee gets the same values. Empty strings become NULL, as
				// in salvaAlteracoesASO.
				String tpASO = JsonUtils.getString(objASO, "TIPASO");
				if (tpASO.isEmpty()) {
					tpASO = null;
				}
				String resultadoASO = JsonUtils.getString(objASO, "RESULTADOASO");
				if (resultadoASO.isEmpty()) {
					resultadoASO = null;
				}
				sqlAso.setNamedParameter("NUASO", nuASO);
				sqlAso.setNamedParameter("CODEMP", JsonUtils.getBigDecimal(auxFunc, "CODEMP"));
				sqlAso.setNamedParameter("CODFUNC", JsonUtils.getBigDecimal(auxFunc, "CODFUNC"));
				// TPEXAME is written only when an ASO is created; salvaAlteracoesASO does not list
				// it among the columns it updates.
				sqlAso.setNamedParameter("TPEXAME", JsonUtils.getString(objASO, "TPEXAME"));
				sqlAso.setNamedParameter("CODCNES", JsonUtils.getString(objASO, "CODCNES"));
				sqlAso.setNamedParameter("CPFMED", JsonUtils.getString(objASO, "CPFMED"));
				sqlAso.setNamedParameter("CPFMEDMON", JsonUtils.getString(objASO, "CPFMEDMON"));
				sqlAso.setNamedParameter("CRMMEDICOASO", JsonUtils.getString(objASO, "CRMMEDICOASO"));
				sqlAso.setNamedParameter("CRMMEDICOASOMON", JsonUtils.getString(objASO, "CRMMEDICOASOMON"));
				sqlAso.setNamedParameter("DTASO", JsonUtils.getTimestamp(objASO, "DTASO"));
				sqlAso.setNamedParameter("DTVENCASO", JsonUtils.getTimestamp(objASO, "DTVENCASO"));
				sqlAso.setNamedParameter("EMAILUNIDATEND", JsonUtils.getString(objASO, "EMAILUNIDATEND"));
				sqlAso.setNamedParameter("FRMCTTUNIDATEND", JsonUtils.getString(objASO, "FRMCTTUNIDATEND"));
				sqlAso.setNamedParameter("INDRECUSA", JsonUtils.getString(objASO, "INDRECUSA"));
				sqlAso.setNamedParameter("MEDICOASO", JsonUtils.getString(objASO, "MEDICOASO"));
				sqlAso.setNamedParameter("MEDICOASOMON", JsonUtils.getString(objASO, "MEDICOASOMON"));
				sqlAso.setNamedParameter("NISMED", JsonUtils.getString(objASO, "NISMED"));
				sqlAso.setNamedParameter("RESULTADOASO", resultadoASO);
				sqlAso.setNamedParameter("TELMEDICOASO", JsonUtils.getString(objASO, "TELMEDICOASO"));
				sqlAso.setNamedParameter("TELMEDICOASOMON", JsonUtils.getString(objASO, "TELMEDICOASOMON"));
				sqlAso.setNamedParameter("TIPASO", tpASO);
				sqlAso.setNamedParameter("UFCRMMEDASO", JsonUtils.getString(objASO, "UFCRMMEDASO"));
				sqlAso.setNamedParameter("UFCRMMEDASOMON", JsonUtils.getString(objASO, "UFCRMMEDASOMON"));

				// The boolean result is not checked. Only an exception stops the loop, and any
				// exception makes the whole call fail.
				sqlAso.executeUpdate();

				// SEQEXAME starts at 1 for each new ASO and goes up by one per exam in array
				// order. With three exams, every employee's ASO gets SEQEXAME 1, 2 and 3. An empty
				// array skips the exam inserts entirely.
				if (exames.size() > 0) {
					Iterator<JsonElement> itExame = exames.iterator();
					BigDecimal seqExame = BigDecimal.ONE;
					while (itExame.hasNext()) {
						JsonObject auxExa = (JsonObject) itExame.next();
						sqlEXA.setNamedParameter("NUASO", nuASO);
						sqlEXA.setNamedParameter("SEQEXAME", seqExame);
						sqlEXA.setNamedParameter("CNPJBASE36", JsonUtils.getString(auxExa, "CNPJBASE36"));
						sqlEXA.setNamedParameter("CNPJLAB", JsonUtils.getString(auxExa, "CNPJLAB"));
						sqlEXA.setNamedParameter("CODEXAME", JsonUtils.getString(auxExa, "CODEXAME"));
						sqlEXA.setNamedParameter("CODEXAMEESOCIAL", JsonUtils.getString(auxExa, "CODEXAMEESOCIAL"));
						sqlEXA.setNamedParameter("CRM", JsonUtils.getString(auxExa, "CRM"));
						sqlEXA.setNamedParameter("DESCREXAME", JsonUtils.getString(auxExa, "DESCREXAME"));
						// DIASVENC is bound as a BigDecimal here, whereas the single-exam methods
						// bind it as a string.
						sqlEXA.setNamedParameter("DIASVENC", JsonUtils.getBigDecimal(auxExa, "DIASVENC"));
						sqlEXA.setNamedParameter("DTEXAME", JsonUtils.getTimestamp(auxExa, "DTEXAME"));
						sqlEXA.setNamedParameter("DTVENCIMENTO", JsonUtils.getTimestamp(auxExa, "DTVENCIMENTO"));
						sqlEXA.setNamedParameter("INDRESULT", JsonUtils.getString(auxExa, "INDRESULT"));
						sqlEXA.setNamedParameter("NMMED", JsonUtils.getString(auxExa, "NMMED"));
						sqlEXA.setNamedParameter("ORDEXAME", JsonUtils.getString(auxExa, "ORDEXAME"));
						sqlEXA.setNamedParameter("TOXICOLOGICO", JsonUtils.getString(auxExa, "TOXICOLOGICO"));
						sqlEXA.setNamedParameter("UFCRM", JsonUtils.getString(auxExa, "UFCRM"));
						sqlEXA.executeUpdate();
						seqExame = seqExame.add(BigDecimal.ONE);
					}
				}
			}
			// Success is reported only after every employee and exam has been inserted. An
			// exception partway through marks rollback, so the surrounding transaction also
			// discards the rows inserted for earlier employees.
			json = FolhaReturnObject.createSuccessReturnObject();
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao inserir novo ASO.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			if (sqlAso != null) {
				sqlAso.releaseResources(sqlAso);
				sqlAso = null;
			}
			if (sqlEXA != null) {
				sqlEXA.releaseResources(sqlEXA);
				sqlEXA = null;
			}
			ctx.setJsonResponse(json);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds the exam list for one ASO. The FolhaSqlProvider is configured from jsonInfo as a
	 * sub-select and told whether the connection is Oracle. The NUASO parameter and the statement
	 * text are set on it before getNativeSql produces the executable query.
	 */
	private JsonObject getExamesAso(JdbcWrapper jdbc, JsonObject jsonInfo, String nuaso) throws Exception {

		StringBuilder stringBuilder = new StringBuilder();

		ResultSet res = null;
		NativeSql sql = null;
		FolhaSqlProvider sqlProvider = null;
		JsonArray examesList = new JsonArray();

		try {

			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().setOracle(jdbc.isOracle()).build();

			stringBuilder.append(" SELECT ");
			stringBuilder.append("     SEQEXAME ");
			stringBuilder.append("     ,NUASO ");
			stringBuilder.append("     ,DTEXAME ");
			stringBuilder.append("     ,DESCREXAME ");
			stringBuilder.append("     ,DTVENCIMENTO ");
			stringBuilder.append("     ,CRM ");
			stringBuilder.append("     ,UFCRM  ");
			stringBuilder.append("     ,CNPJLAB ");
			stringBuilder.append("     ,TOXICOLOGICO ");
			stringBuilder.append("     ,CNPJBASE36 ");
			stringBuilder.append("     ,SERIALSEQ");
			stringBuilder.append("     ,CODEXAME ");
			stringBuilder.append("     ,CODEXAMEESOCIAL");
			// A correlated sub-select fetches the exam's description from TFPPDI, matching
			// CODPROCDIAG to CODEXAMEESOCIAL. When no row matches, the column is NULL and the JSON
			// receives an empty string.
			stringBuilder.append("     ,(SELECT DESCRPROCDIAG FROM TFPPDI WHERE CODPROCDIAG = CODEXAMEESOCIAL) AS DESCREXAMEESOCIAL ");
			stringBuilder.append("     ,ORDEXAME  ");
			stringBuilder.append("     ,INDRESULT ");
			stringBuilder.append("     ,NMMED  ");
			stringBuilder.append("     ,DIASVENC ");
			stringBuilder.append(" FROM");
			stringBuilder.append("     TFPEXA");
			stringBuilder.append(" WHERE");
			stringBuilder.append("     NUASO = :NUASO ");

			sqlProvider.setNamedParameter("NUASO", nuaso);
			sqlProvider.setSqlStatement(stringBuilder.toString());

			sql = sqlProvider.getNativeSql(jdbc);

			res = sql.executeQuery();

			// Each column follows one rule: a non-null, non-empty value is copied and anything
			// else becomes an empty string. This way every key is present in each exam object the
			// client receives.
			while (res.next()) {
				JsonObject json = new JsonObject();

				json.addProperty("NUASO", res.getString("NUASO"));

				if ((res.getString("SEQEXAME") != null) && !res.getString("SEQEXAME").isEmpty()) {
					json.addProperty("SEQEXAME", res.getString("SEQEXAME"));
				} else {
					json.addProperty("SEQEXAME", "");
				}

				if ((res.getString("DTEXAME") != null) && !res.getString("DTEXAME").isEmpty()) {
					// The value is tested through getString, then read again with getTimestamp and
					// formatted as dd/MM/yyyy, that is, a two-digit day and month and a four-digit
					// year.
					json.addProperty("DTEXAME", new SimpleDateFormat("dd/MM/yyyy").format(res.getTimestamp("DTEXAME")));
				} else {
					json.addProperty("DTEXAME", "");
				}

				if ((res.getString("DESCREXAME") != null) && !res.getString("DESCREXAME").isEmpty()) {
					json.addProperty("DESCREXAME", res.getString("DESCREXAME"));
				} else {
					json.addProperty("DESCREXAME", "");
				}

				if ((res.getString("DTVENCIMENTO") != null) && !res.getString("DTVENCIMENTO").isEmpty()) {
					json.addProperty("DTVENCIMENTO", new SimpleDateFormat("dd/MM/yyyy").format(res.getTimestamp("DTVENCIMENTO")));
				} else {
					json.addProperty("DTVENCIMENTO", "");
				}

				if ((res.getString("CRM") != null) && !res.getString("CRM").isEmpty()) {
					json.addProperty("CRM", res.getString("CRM"));
				} else {
					json.addProperty("CRM", "");
				}

				if ((res.getString("UFCRM") != null) && !res.getString("UFCRM").isEmpty()) {
					json.addProperty("UFCRM", res.getString("UFCRM"));
				} else {
					json.addProperty("UFCRM", "");
				}

				if ((res.getString("CNPJLAB") != null) && !res.getString("CNPJLAB").isEmpty()) {
					json.addProperty("CNPJLAB", res.getString("CNPJLAB"));
				} else {
					json.addProperty("CNPJLAB", "");
				}

				if ((res.getString("TOXICOLOGICO") != null) && !res.getString("TOXICOLOGICO").isEmpty()) {
					json.addProperty("TOXICOLOGICO", res.getString("TOXICOLOGICO"));
				} else {
					json.addProperty("TOXICOLOGICO", "");
				}

				if ((res.getString("CNPJBASE36") != null) && !res.getString("CNPJBASE36").isEmpty()) {
					json.addProperty("CNPJBASE36", res.getString("CNPJBASE36"));
				} else {
					json.addProperty("CNPJBASE36", "");
				}

				if ((res.getString("SERIALSEQ") != null) && !res.getString("SERIALSEQ").isEmpty()) {
					json.addProperty("SERIALSEQ", res.getString("SERIALSEQ"));
				} else {
					json.addProperty("SERIALSEQ", "");
				}

				if ((res.getString("CODEXAME") != null) && !res.getString("CODEXAME").isEmpty()) {
					json.addProperty("CODEXAME", res.getString("CODEXAME"));
				} else {
					json.addProperty("CODEXAME", "");
				}

				if ((res.getString("CODEXAMEESOCIAL") != null) && !res.getString("CODEXAMEESOCIAL").isEmpty()) {
					json.addProperty("CODEXAMEESOCIAL", res.getString("CODEXAMEESOCIAL"));
				} else {
					json.addProperty("CODEXAMEESOCIAL", "");
				}

				if ((res.getString("DESCREXAMEESOCIAL") != null) && !res.getString("DESCREXAMEESOCIAL").isEmpty()) {
					json.addProperty("DESCREXAMEESOCIAL", res.getString("DESCREXAMEESOCIAL"));
				} else {
					json.addProperty("DESCREXAMEESOCIAL", "");
				}

				if ((res.getString("ORDEXAME") != null) && !res.getString("ORDEXAME").isEmpty()) {
					json.addProperty("ORDEXAME", res.getString("ORDEXAME"));
					String ordemExame = res.getString("ORDEXAME");
					// ORDEXAME code 1 gets the label Inicial and code 2 gets Sequencial. Any other
					// non-empty code is copied but gets no DESCREORDEMEXAME key at all, while an
					// empty code gets an empty label.
					if (ordemExame.equals("1")) {
						json.addProperty("DESCREORDEMEXAME", "Inicial");
					} else if (ordemExame.equals("2")) {
						json.addProperty("DESCREORDEMEXAME", "Sequencial");
					}
				} else {
					json.addProperty("ORDEXAME", "");
					json.addProperty("DESCREORDEMEXAME", "");
				}

				if ((res.getString("INDRESULT") != null) && !res.getString("INDRESULT").isEmpty()) {
					json.addProperty("INDRESULT", res.getString("INDRESULT"));
					String indResult = res.getString("INDRESULT");
					// INDRESULT codes 1 to 4 map to labels. For example, "3" yields DESCRINDRESULT
					// "Estável", while "5" keeps INDRESULT but gets no DESCRINDRESULT key.
					if (indResult.equals("1")) {
						json.addProperty("DESCRINDRESULT", "Normal");
					} else if (indResult.equals("2")) {
						json.addProperty("DESCRINDRESULT", "Alterado");
					} else if (indResult.equals("3")) {
						json.addProperty("DESCRINDRESULT", "Estável");
					} else if (indResult.equals("4")) {
						json.addProperty("DESCRINDRESULT", "Agravamento");
					}
				} else {
					json.addProperty("INDRESULT", "");
					json.addProperty("DESCRINDRESULT", "");
				}

				if ((res.getString("NMMED") != null) && !res.getString("NMMED").isEmpty()) {
					json.addProperty("NMMED", res.getString("NMMED"));
				} else {
					json.addProperty("NMMED", "");
				}

				if ((res.getString("DIASVENC") != null) && !res.getString("DIASVENC").isEmpty()) {
					// A present DIASVENC is added as a JSON number through getBigDecimal, while an
					// absent one is an empty string, so the client must accept either type for
					// this key.
					json.addProperty("DIASVENC", res.getBigDecimal("DIASVENC"));
				} else {
					json.addProperty("DIASVENC", "");
				}

				examesList.add(json);
			}

			// The provider is passed along with the list, so the success object is built from the
			// same provider that ran the query.
			JsonObject result = FolhaReturnObject.createSuccessReturnObject("exames", examesList, sqlProvider);
			return result;
		} catch (Exception e) {
			// Rethrown unchanged; carregaExamesDoAso turns it into the error response and marks
			// rollback.
			throw e;
		} finally {

			// Cleanup runs on both paths. The statement is released before the result set is
			// closed, and a failure while closing is only printed, so it never replaces the return
			// value or the original exception.
			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}

			if (res != null) {
				try {
					res.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				res = null;
			}

		}
	}

	/**
	 * Returns every TFPPDI row as a lookup list. Each entry has value "code-description" and data
	 * equal to the code; for example, code "10" with description "Exam" gives value "10-Exam" and
	 * data "10".
	 */
	public void getExameEsocial(final ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject examesEsocial = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonArray result = new JsonArray();
			sql = new NativeSql(jdbc);
			// Unlike the other queries, this one has no filter and no jsonInfo provider, so the
			// full table is returned in the response.
			sql.appendSql("SELECT CODPROCDIAG, DESCRPROCDIAG FROM TFPPDI ");
			res = sql.executeQuery();

			String descricao = "";
			String codigo = "";

			while (res.next()) {
				JsonObject resultJson = new JsonObject();
				descricao = res.getString("DESCRPROCDIAG");
				codigo = res.getString("CODPROCDIAG");
				resultJson.addProperty("value", codigo + "-" + descricao);
				resultJson.addProperty("data", codigo);

				result.add(resultJson);
			}

			examesEsocial = FolhaReturnObject.createSuccessReturnObject("examesEsocial", result);

		} catch (Exception e) {
			examesEsocial = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os exames do esocial", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			// The result set is closed before the statement is released. A SQLException from close
			// is printed and swallowed, so the response set just below is still sent.
			if (res != null) {
				try {
					res.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				res = null;
			}
			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}
			ctx.setJsonResponse(examesEsocial);
			if (jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
		}
	}

	/**
	 * Entry point for the list of responsible professionals. It only sets up the sessions and
	 * delegates to the private overload with the request's jsonInfo.
	 */
	public void getResponsavelASO(final ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

			json = this.getResponsavelASO(jsonInfo, jdbc);

		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar os profissionais responsáveis por ambiente de trabalho", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(json);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}

	}

	/**
	 * Reads TFPRRA rows where IDEOC = 1 and maps each one to the keys nome, UF, cpf, crm and nis.
	 * CPFRESP and NISRESP are read with getBigDecimal, so they reach the client as JSON numbers.
	 */
	private JsonObject getResponsavelASO(JsonObject jsonInfo, JdbcWrapper jdbc) {

		NativeSql sql = null;
		ResultSet res = null;
		JsonArray list = new JsonArray();
		FolhaSqlProvider sqlProvider = null;
		JsonObject result = new JsonObject();
		StringBuilder stringBuilder = new StringBuilder();

		try {

			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().setOracle(jdbc.isOracle()).build();

			// The statement has no named parameters, so the provider is given only the SQL text
			// before getNativeSql.
			stringBuilder.append("SELECT CPFRESP, NMRESP, NISRESP, UFOC, NROC FROM TFPRRA t  WHERE IDEOC = 1 ");
			sqlProvider.setSqlStatement(stringBuilder.toString());
			sql = sqlProvider.getNativeSql(jdbc);

			res = sql.executeQuery();
			while (res.next()) {
				JsonObject json = new JsonObject();
				json.addProperty("nome", res.getString("NMRESP"));
				json.addProperty("UF", res.getString("UFOC"));
				json.addProperty("cpf", res.getBigDecimal("CPFRESP"));
				json.addProperty("crm", res.getString("NROC"));
				json.addProperty("nis", res.getBigDecimal("NISRESP"));
				list.add(json);
			}
			result = FolhaReturnObject.createSuccessReturnObject("responsaveisASO", list, sqlProvider);
		} catch (Exception e) {
			// Errors are printed and turned into an error object instead of being rethrown, so the
			// caller always gets a JsonObject back and never marks rollback for a query failure.
			e.printStackTrace();
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar os tipos de afastamento.", e);
		} finally {
			if (res != null) {
				try {
					res.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				res = null;
			}

			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}
		}
		return result;

	}

	/**
	 * Lists all ASOs of one employee, matched by CODEMP and CODFUNC. Coded columns are expanded
	 * into display labels, and empty columns become empty strings.
	 */
	private JsonObject getASOSFuncionario(JdbcWrapper jdbc, JsonObject jsonInfo, BigDecimal codFunc, BigDecimal codEmp) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject result = new JsonObject();
		FolhaSqlProvider sqlProvider = null;

		try {
			JsonArray listaASOS = new JsonArray();

			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().setOracle(jdbc.isOracle()).build();
			StringBuilder query = new StringBuilder();

			query.append(" SELECT ");
			query.append("   ASO.NUASO ");
			query.append("  ,ASO.DTASO ");
			query.append("  ,ASO.DTVENCASO ");
			query.append("  ,ASO.TIPASO ");
			query.append("  ,ASO.RESULTADOASO ");
			query.append("  ,ASO.MEDICOASO ");
			query.append("  ,ASO.TELMEDICOASO ");
			query.append("  ,ASO.CRMMEDICOASO ");
			query.append("  ,ASO.UFCRMMEDASO ");
			query.append("  ,ASO.CODUSU ");
			query.append("  ,ASO.DHALTER ");
			query.append("  ,ASO.CODCNES ");
			query.append("  ,ASO.FRMCTTUNIDATEND ");
			query.append("  ,ASO.EMAILUNIDATEND ");
			query.append("  ,ASO.TPEXAME ");
			query.append("  ,ASO.CPFMED ");
			query.append("  ,ASO.NISMED ");

			query.append("  ,ASO.INDRECUSA ");
			query.append("  ,ASO.MEDICOASOMON ");
			query.append("  ,ASO.TELMEDICOASOMON ");
			query.append("  ,ASO.CRMMEDICOASOMON ");
			query.append("  ,ASO.UFCRMMEDASOMON ");
			query.append("  ,ASO.CPFMEDMON ");

			// TEM_EXAME is the MAX of NUASO over this ASO's exams. It is non-null exactly when at
			// least one exam row exists, and only that nullness is used below.
			query.append("  ,(SELECT MAX(NUASO) FROM TFPEXA EXA WHERE (EXA.NUASO = ASO.NUASO)) AS TEM_EXAME ");

			query.append(" FROM ");
			query.append("     TFPASO ASO");
			query.append(" WHERE ");
			query.append("     ASO.CODEMP = :CODEMP AND ASO.CODFUNC = :CODFUNC");

			sqlProvider.setSqlStatement(query.toString());
			sqlProvider.setNamedParameter("CODFUNC", codFunc);
			sqlProvider.setNamedParameter("CODEMP", codEmp);
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();
			while (res.next()) {
				JsonObject json = new JsonObject();

				json.addProperty("NUASO", res.getString("NUASO"));

				// The flag tells the client whether the ASO has exams, for example before a delete
				// or before the exams are loaded.
				if (res.getString("TEM_EXAME") != null) {
					json.addProperty("TEM_EXAME", true);
				} else {
					json.addProperty("TEM_EXAME", false);
				}

				if ((res.getString("DTASO") != null) && !res.getString("DTASO").isEmpty()) {
					json.addProperty("DTASO", new SimpleDateFormat("dd/MM/yyyy").format(res.getTimestamp("DTASO")));
				} else {
					json.addProperty("DTASO", "");
				}

				if ((res.getString("DTVENCASO") != null) && !res.getString("DTVENCASO").isEmpty()) {
					json.addProperty("DTVENCASO", new SimpleDateFormat("dd/MM/yyyy").format(res.getTimestamp("DTVENCASO")));
				} else {
					json.addProperty("DTVENCASO", "");
				}

				if ((res.getString("TIPASO") != null) && !res.getString("TIPASO").isEmpty()) {
					String tipAso = res.getString("TIPASO");
					// TIPASO codes 0, 1, 2, 3, 4 and 9 receive a DESCRTIPASO label. Any other code
					// keeps TIPASO but gets no label key, and an empty TIPASO gets neither key
					// filled.
					if (tipAso.equals("0")) {
						json.addProperty("DESCRTIPASO", "Admissional");
					} else if (tipAso.equals("1")) {
						json.addProperty("DESCRTIPASO", "Periódico (PCMSO)");
					} else if (tipAso.equals("2")) {
						json.addProperty("DESCRTIPASO", "Retorno ao trabalho");
					} else if (tipAso.equals("3")) {
						json.addProperty("DESCRTIPASO", "Mudança de função");
					} else if (tipAso.equals("4")) {
						json.addProperty("DESCRTIPASO", "Monitoração Pontual");
					} else if (tipAso.equals("9")) {
						json.addProperty("DESCRTIPASO", "Demissional");
					}
					json.addProperty("TIPASO", tipAso);
				} else {
					json.addProperty("TIPASO", "");
				}

				// RESULTADOASO codes 0 to 3 receive a LABELRESULTASO. The value itself is read
				// again with getBigDecimal, so it is a JSON number when set and an empty string
				// when not.
				if ((res.getString("RESULTADOASO") != null) && !res.getString("RESULTADOASO").isEmpty()) {
					String resultadoAso = res.getString("RESULTADOASO");
					if (resultadoAso.equals("0")) {
						json.addProperty("LABELRESULTASO", "Sem resultado");
					} else if (resultadoAso.equals("1")) {
						json.addProperty("LABELRESULTASO", "Apto");
					} else if (resultadoAso.equals("2")) {
						json.addProperty("LABELRESULTASO", "Apto com restrições");
					} else if (resultadoAso.equals("3")) {
						json.addProperty("LABELRESULTASO", "Inapto");
					}
					json.addProperty("RESULTADOASO", res.getBigDecimal("RESULTADOASO"));
				} else {
					json.addProperty("RESULTADOASO", "");
				}

				if ((res.getString("MEDICOASO") != null) && !res.getString("MEDICOASO").isEmpty()) {
					json.addProperty("MEDICOASO", res.getString("MEDICOASO"));
				} else {
					json.addProperty("MEDICOASO", "");
				}

				if ((res.getString("TELMEDICOASO") != null) && !res.getString("TELMEDICOASO").isEmpty()) {
					json.addProperty("TELMEDICOASO", res.getString("TELMEDICOASO"));
				} else {
					json.addProperty("TELMEDICOASO", "");
				}

				if ((res.getString("CRMMEDICOASO") != null) && !res.getString("CRMMEDICOASO").isEmpty()) {
					json.addProperty("CRMMEDICOASO", res.getString("CRMMEDICOASO"));
				} else {
					json.addProperty("CRMMEDICOASO", "");
				}

				if ((res.getString("UFCRMMEDASO") != null) && !res.getString("UFCRMMEDASO").isEmpty()) {
					json.addProperty("UFCRMMEDASO", res.getString("UFCRMMEDASO"));
				} else {
					json.addProperty("UFCRMMEDASO", "");
				}

				if ((res.getString("CODCNES") != null) && !res.getString("CODCNES").isEmpty()) {
					json.addProperty("CODCNES", res.getString("CODCNES"));
				} else {
					json.addProperty("CODCNES", "");
				}

				if ((res.getString("FRMCTTUNIDATEND") != null) && !res.getString("FRMCTTUNIDATEND").isEmpty()) {
					json.addProperty("FRMCTTUNIDATEND", res.getString("FRMCTTUNIDATEND"));
				} else {
					json.addProperty("FRMCTTUNIDATEND", "");
				}

				if ((res.getString("EMAILUNIDATEND") != null) && !res.getString("EMAILUNIDATEND").isEmpty()) {
					json.addProperty("EMAILUNIDATEND", res.getString("EMAILUNIDATEND"));
				} else {
					json.addProperty("EMAILUNIDATEND", "");
				}

				// TPEXAME codes 0 and 1 get a TIPOEXAME description; the raw code is always copied
				// when it is non-empty.
				if ((res.getString("TPEXAME") != null) && !res.getString("TPEXAME").isEmpty()) {
					String tipoExame = res.getString("TPEXAME");
					if (tipoExame.equals("0")) {
						json.addProperty("TIPOEXAME", "Exame médico ocupacional");
					} else if (tipoExame.equals("1")) {
						json.addProperty("TIPOEXAME", "Exame toxicológico do motorista profissional");
					}
					json.addProperty("TPEXAME", tipoExame);
				} else {
					json.addProperty("TPEXAME", "");
				}

				if ((res.getString("CPFMED") != null) && !res.getString("CPFMED").isEmpty()) {
					json.addProperty("CPFMED", res.getString("CPFMED"));
				} else {
					json.addProperty("CPFMED", "");
				}

				if ((res.getString("NISMED") != null) && !res.getString("NISMED").isEmpty()) {
					json.addProperty("NISMED", res.getString("NISMED"));
				} else {
					json.addProperty("NISMED", "");
				}

				if ((res.getString("INDRECUSA") != null) && !res.getString("INDRECUSA").isEmpty()) {
					json.addProperty("INDRECUSA", res.getString("INDRECUSA"));
				} else {
					json.addProperty("INDRECUSA", "");
				}

				if ((res.getString("MEDICOASOMON") != null) && !res.getString("MEDICOASOMON").isEmpty()) {
					json.addProperty("MEDICOASOMON", res.getString("MEDICOASOMON"));
				} else {
					json.addProperty("MEDICOASOMON", "");
				}

				if ((res.getString("TELMEDICOASOMON") != null) && !res.getString("TELMEDICOASOMON").isEmpty()) {
					json.addProperty("TELMEDICOASOMON", res.getString("TELMEDICOASOMON"));
				} else {
					json.addProperty("TELMEDICOASOMON", "");
				}

				if ((res.getString("CRMMEDICOASOMON") != null) && !res.getString("CRMMEDICOASOMON").isEmpty()) {
					json.addProperty("CRMMEDICOASOMON", res.getString("CRMMEDICOASOMON"));
				} else {
					json.addProperty("CRMMEDICOASOMON", "");
				}

				if ((res.getString("UFCRMMEDASOMON") != null) && !res.getString("UFCRMMEDASOMON").isEmpty()) {
					json.addProperty("UFCRMMEDASOMON", res.getString("UFCRMMEDASOMON"));
				} else {
					json.addProperty("UFCRMMEDASOMON", "");
				}

				if ((res.getString("CPFMEDMON") != null) && !res.getString("CPFMEDMON").isEmpty()) {
					json.addProperty("CPFMEDMON", res.getString("CPFMEDMON"));
				} else {
					json.addProperty("CPFMEDMON", "");
				}

				listaASOS.add(json);
			}
			result = FolhaReturnObject.createSuccessReturnObject("ASOS", listaASOS, sqlProvider);
		} catch (Exception e) {
			e.printStackTrace();
			// Failures are printed and replaced by a generic error object rather than rethrown.
			// The outer catch in getASOSFuncionarioSelecionado therefore does not run for query
			// errors, and no rollback is marked.
			result = FolhaReturnObject.createExceptionReturnObject("Erro ao trazer ocorrências");
		} finally {
			// The result set and the statement are closed here on both paths, before the result is
			// returned.
			if (res != null) {
				try {
					res.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				res = null;
			}
			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}
		}

		return result;
	}

	/**
	 * Builds the employee list for the company in codEmp, leaving out rows with SITUACAO 8.
	 * Optional department, union and employee filters narrow the list, and each row carries a flag
	 * telling whether the employee already has an ASO.
	 */
	private JsonObject getFuncionarios(final JsonObject jsonInfo, final JsonObject requestBody, final JdbcWrapper jdbc) throws Exception {

		StringBuilder stringBuilder = new StringBuilder();

		ResultSet res = null;
		NativeSql sql = null;
		FolhaSqlProvider sqlProvider = null;
		JsonArray funcList = new JsonArray();

		try {
			// Only codEmp is always bound. Each of the other three adds its AND clause and
			// parameter only when present, so a missing filter widens the list instead of matching
			// NULL.
			BigDecimal codDep = JsonUtils.getBigDecimal(requestBody, "codDep");
			BigDecimal codSind = JsonUtils.getBigDecimal(requestBody, "codSind");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");

			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().setOracle(jdbc.isOracle()).build();

			// início - montagem da query
			stringBuilder.append(" SELECT ");
			stringBuilder.append("     FUN.CODEMP ");
			// TEM_ASO counts the employee's TFPASO rows, matched on both CODEMP and CODFUNC,
			// because employee codes are only unique within a company.
			stringBuilder.append("     ,(SELECT COUNT(NUASO) FROM TFPASO ASO WHERE (ASO.CODEMP = FUN.CODEMP AND ASO.CODFUNC = FUN.CODFUNC)) AS TEM_ASO ");
			stringBuilder.append("     ,(SELECT NOMEFANTASIA FROM TSIEMP WHERE CODEMP = FUN.CODEMP) AS NOMEFANTASIA ");
			stringBuilder.append("     ,FUN.CODFUNC ");
			stringBuilder.append("     ,FUN.NOMEFUNC ");
			stringBuilder.append("     ,FUN.SEXO ");
			stringBuilder.append("     ,FUN.CODDEP ");
			stringBuilder.append("     ,FUN.CODSIND ");
			stringBuilder.append("     ,(SELECT DESCRDEP FROM TFPDEP WHERE CODDEP = FUN.CODDEP) AS DEPARTAMENTO ");
			stringBuilder.append("     ,(SELECT DESCRCARGO FROM TFPCAR WHERE CODCARGO = FUN.CODCARGO) AS CARGO ");
			stringBuilder.append("     ,(SELECT NOMESIND FROM TFPSIN WHERE CODSIND = FUN.CODSIND) AS SINDICATO ");
			stringBuilder.append(" FROM TFPFUN FUN WHERE FUN.CODEMP = :CODEMP AND FUN.SITUACAO <> 8 ");

			// The clause text and its named parameter are added together, so the statement never
			// contains a placeholder without a bound value.
			if (codDep != null) {
				stringBuilder.append(" AND FUN.CODDEP = :CODDEP");
				sqlProvider.setNamedParameter("CODDEP", codDep);
			}

			if (codSind != null) {
				stringBuilder.append(" AND FUN.CODSIND = :CODSIND");
				sqlProvider.setNamedParameter("CODSIND", codSind);
			}

			if (codFunc != null) {
				stringBuilder.append(" AND FUN.CODFUNC =:CODFUNC ");
				sqlProvider.setNamedParameter("CODFUNC", codFunc);
			}

			sqlProvider.setNamedParameter("CODEMP", codEmp);

			sqlProvider.setSqlStatement(stringBuilder.toString());

			sql = sqlProvider.getNativeSql(jdbc);

			res = sql.executeQuery();

			while (res.next()) {
				JsonObject json = new JsonObject();
				//-- dados pessoais
				json.addProperty("CODEMP", res.getString("CODEMP"));
				json.addProperty("SEXO", res.getString("SEXO"));
				// Name-like columns are passed through AnalyticUtils.upperCaseFirsts before being
				// sent, while the code columns are copied as read.
				json.addProperty("NOMEFANTASIA", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFANTASIA")));
				json.addProperty("CODFUNC", res.getString("CODFUNC"));
				json.addProperty("NOMEFUNC", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
				json.addProperty("CARGO", AnalyticUtils.upperCaseFirsts(res.getString("CARGO")));
				json.addProperty("DEPARTAMENTO", AnalyticUtils.upperCaseFirsts(res.getString("DEPARTAMENTO")));
				json.addProperty("CODDEP", res.getString("CODDEP"));
				json.addProperty("SINDICATO", AnalyticUtils.upperCaseFirsts(res.getString("SINDICATO")));
				json.addProperty("CODSIND", res.getString("CODSIND"));
				// BigDecimal.compareTo returns -1, 0 or 1, so equality with 1 means the count is
				// above zero. A count of 2 gives true, and a count of 0 gives false.
				if (res.getBigDecimal("TEM_ASO").compareTo(BigDecimal.ZERO) == 1) {
					json.addProperty("TEM_ASO", true);
				} else {
					json.addProperty("TEM_ASO", false);
				}

				funcList.add(json);
			}
			JsonObject result = FolhaReturnObject.createSuccessReturnObject("funcionarios", funcList, sqlProvider);
			return result;
		} catch (Exception e) {
			// Rethrown so the getFuncionarios entry point builds the error response from the
			// message and marks rollback.
			throw e;

		} finally {
			// The statement is released and the result set closed on every path; a failure in
			// close is only printed.
			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}

			if (res != null) {
				try {
					res.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				res = null;
			}

		}

	}

}
