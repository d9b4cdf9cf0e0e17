package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.repository.FuncionariosRepository;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Session bean exposing employee payroll queries as service methods; each public method writes its
 * JSON reply through ServiceContext instead of returning it.
 */
public class FuncionariosSPBean extends BaseSPBean implements SessionBean {

	protected SessionContext context;

	public void getHistoricoReducoes(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		JsonArray reducoes = new JsonArray();
		JsonObject result = new JsonObject();
		ResultSet res = null;
		NativeSql sql = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TFPFCPU WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			res = sql.executeQuery();
			while (res.next()) {
				JsonObject reducao = new JsonObject();
				// getDate is only used as a null test; the value sent is formatted from
				// getTimestamp so the time part is kept. Null dates become empty strings instead
				// of JSON null.
				reducao.addProperty("DTINICIO", res.getDate("DTINICIO") == null ? "" : formatDate(res.getTimestamp("DTINICIO")));
				reducao.addProperty("DTFIM", res.getDate("DTFIM") == null ? "" : formatDate(res.getTimestamp("DTFIM")));
				reducao.addProperty("SEQCPU", res.getBigDecimal("SEQCPU"));
				reducao.addProperty("SALBASE", res.getBigDecimal("SALBASE"));
				reducao.addProperty("SALBASERED", res.getBigDecimal("SALBASERED"));
				reducao.addProperty("HORASSEM", res.getBigDecimal("HORASSEM"));
				reducao.addProperty("HORASSEMRED", res.getBigDecimal("HORASSEMRED"));
				reducao.addProperty("PERREDCPU", res.getBigDecimal("PERREDCPU"));
				reducao.addProperty("AJUDACOMP", res.getString("AJUDACOMP"));
				reducao.addProperty("SUSPCONTRATO", res.getString("SUSPCONTRATO"));
				reducao.addProperty("DTFINALIZACAO", res.getDate("DTFINALIZACAO") == null ? "" : formatDate(res.getTimestamp("DTFINALIZACAO")));
				reducao.addProperty("OBSERVACAOMP", res.getString("OBSERVACAOMP"));
				reducao.addProperty("NUFCPU", res.getBigDecimal("NUFCPU"));
				reducao.addProperty("STATUS", res.getString("STATUS"));
				reducoes.add(reducao);
			}
			result = FolhaReturnObject.createSuccessReturnObject("historico", reducoes);

		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#No foi possvel# carregar o histrico de redues.", e);
			// context is only set by the container; when it is null the failure is reported in the
			// reply without marking the transaction for rollback.
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			// The response is set before resources are released, so the client gets a reply even
			// if a later close throws.
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
			if (sql != null) {
				// The statement is released before its ResultSet is closed; this order is kept in
				// every method of this class.
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
		}
	}

	public void getAttachments(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal CODFUNC = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			BigDecimal CODEMP = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			// A missing SEQUENCIA becomes zero, not null, so the sequence filter in
			// getAnexosFuncionario is always applied from this caller and only rows with SEQUENCIA
			// 0 are returned by default.
			BigDecimal SEQUENCIA = JsonUtils.getBigDecimalOrZero(requestBody, "SEQUENCIA");

			// Employee attachments come first in the combined list, then admission-request
			// attachments; getAnexosFuncionario and getAnexosReqAdmissao catch their own
			// exceptions and return what they collected, so a failing query here yields a shorter
			// or empty list rather than an error reply.
			JsonArray anexosFunc = getAnexosFuncionario(jdbc, CODFUNC, CODEMP, SEQUENCIA);
			JsonArray anexosReq = getAnexosReqAdmissao(jdbc, CODFUNC, CODEMP);

			anexosFunc.addAll(anexosReq);

			result = FolhaReturnObject.createSuccessReturnObject("anexos", anexosFunc);

		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os anexos.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}

	private JsonArray getAnexosFuncionario(JdbcWrapper jdbc, BigDecimal CODFUNC, BigDecimal CODEMP, BigDecimal SEQUENCIA) throws Exception {

		JsonArray anexos = new JsonArray();
		NativeSql sql = new NativeSql(jdbc);
		ResultSet res = null;

		try {

			sql.appendSql("SELECT ID, FILETYPE, FILENAME, SEQUENCIA FROM TFPFUNANX WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP");
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("CODEMP", CODEMP);

			// With a null sequence all attachments of the employee are returned; with a value only
			// those of that sequence.
			if (SEQUENCIA != null) {
				sql.appendSql(" AND SEQUENCIA = :SEQUENCIA");
				sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
			}

			res = sql.executeQuery();

			while (res.next()) {
				JsonObject json = new JsonObject();
				json.addProperty("ID", res.getInt("ID"));
				json.addProperty("type", res.getString("FILETYPE"));
				json.addProperty("name", res.getString("FILENAME"));
				json.addProperty("sequencia", res.getString("SEQUENCIA"));
				anexos.add(json);
			}

		} catch (Exception e) {
			e.printStackTrace();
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

		return anexos;
	}

	private JsonArray getAnexosReqAdmissao(JdbcWrapper jdbc, BigDecimal CODFUNC, BigDecimal CODEMP) throws Exception {

		JsonArray anexos = new JsonArray();
		NativeSql sql = new NativeSql(jdbc);
		ResultSet res = null;
		StringBuilder query = new StringBuilder();
		try {

			// @formatter:off

			query.append("SELECT ");
			query.append("    ANX.ID ");
			query.append("    ,ANX.FILETYPE ");
			query.append("    ,ANX.FILENAME ");
			query.append("    ,REQ.ORIGEMTIPO ");
			query.append("    FROM TFPREQ REQ ");
			// Only requests whose origin type is 'A' and whose origin row is an admission request
			// are joined; the employee is matched by CPF plus admission date, not by CODFUNC on
			// the request.
			query.append("INNER JOIN TFPREQADM ADM ON REQ.ORIGEMID = ADM.ID AND REQ.ORIGEMTIPO = 'A' ");
			query.append("INNER JOIN TFPFUN FUN ON FUN.CPF = ADM.CPF AND FUN.CODEMP = :CODEMP AND FUN.DTADM = ADM.DTADM ");
			query.append("INNER JOIN TFPANX ANX ON REQID = REQ.ID ");
			query.append("WHERE FUN.CODFUNC = :CODFUNC AND REQ.CODEMP = :CODEMP ");
			// Only requests with STATUS 2 contribute attachments.
			query.append("AND REQ.STATUS = 2 AND REQ.ORIGEMTIPO in ('A') ");

			// @formatter:on

			sql.appendSql(query.toString());
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("CODEMP", CODEMP);

			res = sql.executeQuery();

			while (res.next()) {
				JsonObject json = new JsonObject();
				json.addProperty("ID", res.getInt("ID"));
				json.addProperty("type", res.getString("FILETYPE"));
				json.addProperty("name", res.getString("FILENAME"));
				json.addProperty("isRequisicao", true);
				// Admission attachments carry sequence 0 and the isRequisicao flag, so a client
				// can tell them apart from attachments stored directly for the employee.
				json.addProperty("sequencia", 0);
				anexos.add(json);
			}

		} catch (Exception e) {
			e.printStackTrace();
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

		return anexos;
	}

	private JsonArray getAnexosReqDependentes(JdbcWrapper jdbc, BigDecimal CODFUNC, BigDecimal CODEMP, String CPF) throws Exception {

		JsonArray anexos = new JsonArray();
		NativeSql sql = new NativeSql(jdbc);
		ResultSet res = null;
		StringBuilder query = new StringBuilder();

		try {

			// @formatter:off

			query.append("SELECT ");
			query.append(" \tANX.ID ");
			query.append("\t,ANX.FILETYPE ");
			query.append("\t,ANX.FILENAME ");
			query.append("\t,REQ.ORIGEMTIPO ");
			query.append("\t,DPD.SEQUENCIA ");
			query.append(" FROM TFPREQ REQ ");
			query.append(" INNER JOIN TFPREQDPD REQDPD ON REQ.ORIGEMID = REQDPD.ID ");
			query.append(" INNER JOIN TFPDPD DPD ON DPD.CODEMP = REQDPD.CODEMP AND REQDPD.CODFUNC = DPD.CODFUNC AND DPD.CPF = REQDPD.CPF ");
			query.append(" INNER JOIN TFPANX ANX ON ANX.REQID = REQ.ID ");
			query.append(" WHERE REQ.CODEMP = :CODEMP ");
			query.append(" AND REQ.CODFUNC = :CODFUNC ");
			query.append(" AND REQ.STATUS = 2 ");
			query.append(" AND REQ.ORIGEMTIPO = 'D' ");
			// Restricts to the dependent whose CPF is given; the SEQUENCIA returned is the
			// dependent's, read from TFPDPD.
			query.append(" AND DPD.CPF =:CPFDEP ");

			// @formatter:on

			sql.appendSql(query.toString());
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CPFDEP", CPF);

			res = sql.executeQuery();

			while (res.next()) {
				JsonObject json = new JsonObject();
				json.addProperty("ID", res.getInt("ID"));
				json.addProperty("type", res.getString("FILETYPE"));
				json.addProperty("name", res.getString("FILENAME"));
				json.addProperty("isRequisicao", true);
				json.addProperty("sequencia", res.getBigDecimal("SEQUENCIA"));
				anexos.add(json);
			}

		} catch (Exception e) {
			e.printStackTrace();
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

		return anexos;
	}

	public void updateRequest(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		FuncionariosRepository respository = new FuncionariosRepository();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal CODEMP = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal CODFUNC = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			// FILES is read as an array; if the key is absent the repository receives null.
			JsonArray anexos = requestBody.getAsJsonArray("FILES");

			respository.persistirAnexos(jdbc, anexos, CODEMP, CODFUNC);

		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao atualizar requisicao.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			// On success the response is an empty object, since json is only replaced on failure.
			ctx.setJsonResponse(json);
			// jdbc is assigned only after JapeSession.open and getJdbcWrapper succeed; if either
			// throws, jdbc is still null here and this call throws from the finally block,
			// replacing the original exception.
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	private JsonArray getAnexosDependentes(JdbcWrapper jdbc, BigDecimal CODFUNC, BigDecimal CODEMP, BigDecimal sequencia) throws Exception {

		JsonArray anexos = new JsonArray();
		NativeSql sql = new NativeSql(jdbc);

		sql.appendSql("SELECT ID, FILETYPE, FILENAME, SEQUENCIA FROM TFPFUNANX WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP");
		if (sequencia != null) {
			sql.appendSql(" AND SEQUENCIA = :SEQUENCIA");
			sql.setNamedParameter("SEQUENCIA", sequencia);
		}
		sql.setNamedParameter("CODFUNC", CODFUNC);
		sql.setNamedParameter("CODEMP", CODEMP);

		// Unlike the other queries, nothing here is wrapped in try/finally, so an exception while
		// reading rows leaves sql and res unreleased and propagates to the caller.
		ResultSet res = sql.executeQuery();

		while (res.next()) {
			JsonObject json = new JsonObject();
			json.addProperty("ID", res.getInt("ID"));
			json.addProperty("type", res.getString("FILETYPE"));
			json.addProperty("name", res.getString("FILENAME"));
			json.addProperty("sequencia", res.getString("SEQUENCIA"));
			anexos.add(json);
		}

		if (sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}
		if (res != null) {
			res.close();
			res = null;
		}
		return anexos;
	}

	public void getEventos(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject resultJson = null;
		NativeSql sql = null;
		NativeSql sqlEmp = null;
		ResultSet res = null;
		ResultSet resEmp = null;
		JsonObject eventos = new JsonObject();

		try {

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonArray result = new JsonArray();

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			// Request keys in this method are camelCase (codEmp, codFunc, sequencia), unlike the
			// upper-case keys the other methods read.
			BigDecimal sequencia = JsonUtils.getBigDecimal(requestBody, "sequencia");

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODEVENTO, DESCREVENTO, VLREVENTO, TIPEVENTO");
			sql.appendSql(" FROM TFPEVE");
			// Lists active, non-accumulator events with a nonzero type that are not yet linked in
			// TFPINC to this employee and sequence, ordered by event code.
			sql.appendSql(" WHERE ATIVO = 'S' AND ACUMULADOR = 'N' AND TIPEVENTO <> 0 AND CODEVENTO NOT IN (SELECT CODEVENTO FROM TFPINC WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA) ORDER BY CODEVENTO");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("SEQUENCIA", sequencia);

			res = sql.executeQuery();
			while (res.next()) {
				resultJson = new JsonObject();
				resultJson.addProperty("CODEVENTO", res.getString("CODEVENTO"));
				resultJson.addProperty("DESCREVENTO", res.getString("DESCREVENTO"));
				resultJson.addProperty("VLREVENTO", res.getString("VLREVENTO"));
				resultJson.addProperty("TIPEVENTO", res.getString("TIPEVENTO"));
				result.add(resultJson);
			}

			sqlEmp = new NativeSql(jdbc);
			sqlEmp.appendSql("SELECT NOMEFANTASIA FROM TSIEMP WHERE CODEMP = :CODEMP");
			sqlEmp.setNamedParameter("CODEMP", codEmp);

			JsonObject resultEmp = new JsonObject();
			resEmp = sqlEmp.executeQuery();
			resultJson = null;
			// The company name is optional; if no TSIEMP row matches, "empresa" is sent as an
			// empty object.
			if (resEmp.next()) {
				resultEmp.addProperty("NOMEFANTASIA", resEmp.getString("NOMEFANTASIA"));
			}

			eventos = FolhaReturnObject.createSuccessReturnObject();
			eventos.add("eventos", result);
			eventos.add("empresa", resultEmp);

		} catch (Exception e) {
			// This failure reply omits the exception, so the cause is not passed to the client.
			eventos = FolhaReturnObject.createExceptionReturnObject("Falha ao carregar a lista de eventos");
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(eventos);
			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				try {
					res.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				res = null;
			}
			if (sqlEmp != null) {
				NativeSql.releaseResources(sqlEmp);
				sqlEmp = null;
			}
			if (resEmp != null) {
				try {
					resEmp.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				resEmp = null;
			}

		}
	}

}
