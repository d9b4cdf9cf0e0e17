package br.com.meldaria.pes.model.repository;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.helpers.RequestHelper;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class RequisicoesRepository extends Repository {
	/**
	 * Returns the requester of the request as JSON with NOMETSIUSU, NOMEUSU, CODUSU, CODFUNC and
	 * CODEMP. If neither lookup finds a row, an empty object is returned.
	 */
	private JsonObject getRequisitante(JdbcWrapper jdbc, BigDecimal reqId) throws Exception {

		NativeSql sql = null;
		ResultSet res = null;
		JsonObject req = new JsonObject();

		try {

			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT USU.CODUSU, USU.NOMEUSU AS NOMETSIUSU, USU.CODFUNC, USU.CODEMP, ");
			// When the user is linked to an employee, the employee name is shown instead of the
			// login name; the subquery must match on both CODFUNC and CODEMP, because CODFUNC
			// alone is repeated across companies.
			sql.appendSql("(CASE ");
			sql.appendSql(
					"  WHEN USU.CODFUNC IS NOT NULL THEN (SELECT FUN.NOMEFUNC FROM TFPFUN FUN WHERE FUN.CODFUNC=USU.CODFUNC AND FUN.CODEMP=USU.CODEMP) ");
			sql.appendSql("  ELSE USU.NOMEUSU END");
			sql.appendSql(") AS NOMEUSU ");
			sql.appendSql("FROM TSIUSU USU INNER JOIN TFPREQ REQ ");
			sql.appendSql("ON REQ.CODUSU=USU.CODUSU WHERE REQ.ID=:REQID");
			sql.setNamedParameter("REQID", reqId);
			res = sql.executeQuery();

			if (!res.next()) {

				// No user linked to the request: fall back to the request's employee
				sql.resetSqlBuf();
				sql.appendSql("SELECT FUN.CODEMP, FUN.CODFUNC, FUN.NOMEFUNC FROM TFPFUN FUN ");
				sql.appendSql("INNER JOIN TFPREQ REQ ON REQ.CODEMP = FUN.CODEMP AND REQ.CODFUNC = FUN.CODFUNC ");
				sql.appendSql("WHERE REQ.ID=:REQID ");

				// The first cursor is closed before res is reassigned; closeStatements in finally
				// only sees the last one.
				res.close();
				res = sql.executeQuery();

				if (res.next()) {
					req.addProperty("NOMETSIUSU", res.getString("NOMEFUNC"));
					req.addProperty("NOMEUSU", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
					// CODUSU 0 marks a requester found through the employee fallback rather than
					// through TSIUSU.
					req.addProperty("CODUSU", 0);
					req.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
					req.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
				}
			} else {
				req.addProperty("NOMETSIUSU", res.getString("NOMETSIUSU"));
				req.addProperty("NOMEUSU", AnalyticUtils.upperCaseFirsts(res.getString("NOMEUSU")));
				req.addProperty("CODUSU", res.getBigDecimal("CODUSU"));
				req.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
				req.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}
		return req;
	}

	/**
	 * Builds the request view: request row, the named employee's name when both keys are set,
	 * status, timeline, whether the current user can act, and the requester. Expects a TFPREQ row
	 * with this ID, because the first next() is not checked.
	 */
	public JsonObject getRequestViewInfo(JdbcWrapper jdbc, BigDecimal reqId, ProcessoManager.RequestType type) throws Exception {
		RequestHelper helper = new RequestHelper(jdbc);
		JsonObject data = new JsonObject();
		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(jdbc);

			sql.appendSql(
					"SELECT REQ.*, (SELECT COUNT(*) FROM TFPANX ANX WHERE ANX.REQID=REQ.ID) AS ANEXOS FROM TFPREQ REQ WHERE ID=:ID ");
			sql.setNamedParameter("ID", reqId);
			res = sql.executeQuery();

			// The row is read without checking next(), so every field below comes from the single
			// TFPREQ row matched by ID.
			res.next();

			data.addProperty("DTCRIACAO", res.getTimestamp("DTCRIACAO").toString());
			data.addProperty("DHALTER", res.getTimestamp("DHALTER").toString());
			data.addProperty("OBSERVACAO", res.getString("OBSERVACAO"));
			// ANEXOS counts TFPANX rows for this request; only presence is exposed, so 3
			// attachments and 1 attachment both give true.
			data.addProperty("hasAnexos", res.getInt("ANEXOS") != 0);

			BigDecimal codFunc = res.getBigDecimal("CODFUNC");
			BigDecimal codEmp = res.getBigDecimal("CODEMP");

			data.addProperty("CODFUNC", codFunc);
			data.addProperty("CODEMP", codEmp);

			// The first statement and cursor are released before sql and res are reassigned,
			// because the finally block only closes the last pair.
			NativeSql.releaseResources(sql);
			res.close();

			// The employee name lookup runs only when the request has both company and employee
			// codes; otherwise NOMEFUNC is left out of the result.
			if (codEmp != null && codFunc != null) {
				sql = new NativeSql(jdbc);
				sql.appendSql("SELECT NOMEFUNC FROM TFPFUN WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC");
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFunc);

				res = sql.executeQuery();
				res.next();
				data.addProperty("NOMEFUNC", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
				data.addProperty("CODEMP", codEmp);
				data.addProperty("CODFUNC", codFunc);
			}

			int status = helper.getRequestStatus(reqId);
			BigDecimal timelineId = helper.getTimelineId(reqId);
			// takeAction is computed for the logged-in user, not for the requester, so the same
			// request can yield different flags per viewer.
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();

			data.addProperty("TIMELINEID", timelineId);
			data.addProperty("STATUSID", status);
			data.addProperty("STATUS", getRequestViewStatus(jdbc, status, reqId, type, timelineId));
			data.addProperty("takeAction", helper.canTakeAction(reqId, codUsu));
			data.add("madeBy", getRequisitante(jdbc, reqId));
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}

		return data;
	}

	/**
	 * Lists employees with at least one benefit; filtering, paging or sorting come from jsonInfo
	 * through FolhaSqlProvider, which wraps this query as a subselect.
	 */
	public JsonObject loadFuncsBeneficioAsDP(JdbcWrapper jdbc, JsonObject jsonInfo) throws Exception {

		NativeSql sql = null;
		ResultSet res = null;

		FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo)
				.useAsSubSelect().setOracle(jdbc.isOracle()).build();

		try {

			StringBuilder query = new StringBuilder();
			// The outer SELECT lets QTDBEN, a computed column, be filtered in WHERE, which the
			// inner level cannot do by alias.
			query.append("SELECT * FROM ( ");
			query.append("    SELECT  FUN.CODEMP, FUN.CODFUNC, FUN.NOMEFUNC, FUN.SEXO, FUN.DTNASC, ");
			query.append("            FUN.DTADM, CAR.DESCRCARGO, DEPT.DESCRDEP, FUN.CODDEP, EMP.NOMEFANTASIA, ");
			query.append(
					"    (SELECT COUNT(*) FROM TFPFBE FBE WHERE FUN.CODEMP=FBE.CODEMP AND FUN.CODFUNC=FBE.CODFUNC) AS QTDBEN ");
			query.append("    FROM TFPFUN FUN ");
			query.append("    INNER JOIN TFPDEP DEPT ON FUN.CODDEP = DEPT.CODDEP ");
			query.append("    INNER JOIN TFPCAR CAR ON FUN.CODCARGO = CAR.CODCARGO ");
			query.append("    INNER JOIN TSIEMP EMP ON FUN.CODEMP = EMP.CODEMP ");
			query.append(") A1 WHERE QTDBEN >= 1 ");

			sqlProvider.setSqlStatement(query.toString());
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();

			JsonArray list = new JsonArray();

			while (res.next()) {
				JsonObject json = new JsonObject();

				json.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
				json.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
				json.addProperty("CODDEP", res.getBigDecimal("CODDEP"));
				json.addProperty("SEXO", res.getString("SEXO"));
				json.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
				json.addProperty("DESCRCARGO", res.getString("DESCRCARGO"));
				json.addProperty("NOMEFUNC", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
				json.addProperty("DESCRDEP", res.getString("DESCRDEP"));
				json.addProperty("DTADM", TimeUtils.formataDDMMYYYY(res.getTimestamp("DTADM")));
				json.addProperty("DTNASC", TimeUtils.formataDDMMYYYY(res.getTimestamp("DTNASC")));
				json.addProperty("QTDBEN", res.getInt("QTDBEN"));

				list.add(json);
			}

			// sqlProvider is passed along so the return object can carry its paging data with the
			// list.
			return FolhaReturnObject.createSuccessReturnObject("result", list, sqlProvider);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}
	}

	public JsonObject getBeneficiosFunc(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {

		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT FBE.*, BEN.DESCRICAO, EVE.DESCREVENTO FROM TFPFBE FBE ");
			sql.appendSql("INNER JOIN TFPBEN BEN ON BEN.CODBEN=FBE.CODBEN ");
			sql.appendSql("INNER JOIN TFPEVE EVE ON BEN.CODEVENTO=EVE.CODEVENTO ");
			sql.appendSql("WHERE FBE.CODEMP=:CODEMP AND FBE.CODFUNC=:CODFUNC ");
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("CODEMP", codEmp);

			res = sql.executeQuery();
			JsonArray list = new JsonArray();

			while (res.next()) {
				JsonObject json = new JsonObject();

				json.addProperty("CODBEN", res.getBigDecimal("CODBEN"));
				json.addProperty("DESCRICAO", AnalyticUtils.upperCaseFirsts(res.getString("DESCRICAO")));
				json.addProperty("DESCREVENTO", AnalyticUtils.upperCaseFirsts(res.getString("DESCREVENTO")));
				list.add(json);
			}

			return FolhaReturnObject.createSuccessReturnObject("beneficios", list);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}
	}

	/**
	 * Creates a benefit request with its dependants and transport lines. Returns null, with
	 * nothing written, when a matching open request already exists for the employee.
	 */
	public RequestHelper.RequestData iniciaBeneficio(JdbcWrapper jdbc, JsonObject requestBody, RequestHelper helper)
			throws Exception {
		JsonObject benData = requestBody.getAsJsonObject("BENEFICIO");

		BigDecimal codEmp = requestBody.getAsJsonObject("EMPRESA").get("CODEMP").getAsBigDecimal();
		BigDecimal codFunc = benData.getAsJsonObject("selFunc").get("CODFUNC").getAsBigDecimal();
		BigDecimal codTbe = benData.getAsJsonObject("selBeneficio").get("CODTBE").getAsBigDecimal();
		BigDecimal codBen = benData.getAsJsonObject("selBeneficio").get("CODBEN").getAsBigDecimal();

		RequestHelper.RequestCriteria requestCriteria = helper.getCriteriaBen(codTbe, codBen,
				ProcessoManager.RequestType.Beneficio);

		// The duplicate check runs before any ID is reserved or row inserted.
		if (helper.haveRequest(ProcessoManager.RequestType.Beneficio, codFunc, codEmp, requestCriteria)) {
			return null;
		}

		NativeSql sql = null;
		ResultSet res = null;
		BigDecimal reqBen = BigDecimal.ONE;

		try {

			reqBen = getNewId(jdbc, "TFPREQBEN");

			sql = new NativeSql(jdbc);

			sql.appendSql("INSERT INTO TFPREQBEN (CODTBE, CODBEN, CODEMP, CODFUNC, ID)");
			sql.appendSql(" VALUES ");
			sql.appendSql("(:CODTBE, :CODBEN, :CODEMP, :CODFUNC, :ID)");

			sql.setNamedParameter("CODTBE", codTbe);
			sql.setNamedParameter("CODBEN", codBen);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("ID", reqBen);

			if (!sql.executeUpdate()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00165",
						new Exception("Erro ao salvar requisição"));
			}

			// A missing or empty DEPENDENTES array skips dependant inserts; the request row above
			// is still kept.
			if (requestBody.has("DEPENDENTES") && requestBody.getAsJsonArray("DEPENDENTES").size() > 0) {
				NativeSql.releaseResources(sql);

				sql = new NativeSql(jdbc);
				// Statement reuse lets one prepared INSERT serve every loop pass; cleanParameters
				// clears the previous row's values first.
				sql.setReuseStatements(true);

				sql.appendSql("INSERT INTO TFPREQBENDPD (CPF, DTNASC, GRAUPARENT, NOME, REQBENID, SEQUENCIA, ID)");
				sql.appendSql(" VALUES ");
				sql.appendSql("(:CPF, :DTNASC, :GRAUPARENT, :NOME, :REQBENID, :SEQUENCIA, :ID)");

				JsonArray deps = requestBody.getAsJsonArray("DEPENDENTES");

				for (JsonElement jsonElement : deps) {

					JsonObject json = jsonElement.getAsJsonObject();
					sql.cleanParameters();

					// dtNasc must be a text date that TimeUtils.toDate accepts; it is stored as a
					// java.sql.Date, so any time part is dropped.
					Date dtNasc = new Date(TimeUtils.toDate(JsonUtils.getString(json, "dtNasc")));
					BigDecimal sequencia = JsonUtils.getBigDecimal(json, "sequencia");

					sql.setNamedParameter("CPF", JsonUtils.getString(json, "cpf"));
					sql.setNamedParameter("DTNASC", dtNasc);
					sql.setNamedParameter("GRAUPARENT", JsonUtils.getInt(json, "grauParent"));
					sql.setNamedParameter("NOME", JsonUtils.getString(json, "name"));
					sql.setNamedParameter("REQBENID", reqBen);
					sql.setNamedParameter("SEQUENCIA", sequencia);
					// Each dependant gets its own ID from getNewId, while REQBENID ties all of
					// them to the request row above.
					sql.setNamedParameter("ID", getNewId(jdbc, "TFPREQBENDPD"));

					if (!sql.executeUpdate()) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00166",
								new Exception("Erro ao inserir dependente " + JsonUtils.getString(json, "name")));
					}

				}
			}

			if (benData.has("linhasVinculo") && JsonUtils.getJsonArray(benData, "linhasVinculo").size() > 0) {

				// The reference date and the business-day flag are read once and applied to every
				// transport line.
				Timestamp referencia = JsonUtils.getTimestamp(benData, "dataRefVinculoVale");
				String consideraDiasUteis = JsonUtils.getString(benData, "consideraDiasUteis");

				NativeSql.releaseResources(sql);
				sql = new NativeSql(jdbc);
				sql.setReuseStatements(true);

				sql.appendSql(
						"INSERT INTO TFPREQBENVALE (ID, REQBENID, CODLINHA, VLRTARIFA, REFERENCIA, QTDDIAS, PASSESDIA, TIPOVALE)");
				sql.appendSql(" VALUES ");
				sql.appendSql("(:ID, :REQBENID, :CODLINHA, :VLRTARIFA, :REFERENCIA, :QTDDIAS, :PASSESDIA, :TIPOVALE)");

				JsonArray valesArray = JsonUtils.getJsonArray(benData, "linhasVinculo");

				for (JsonElement je : valesArray) {
					JsonObject json = je.getAsJsonObject();
					sql.cleanParameters();

					sql.setNamedParameter("ID", getNewId(jdbc, "TFPREQBENVALE"));
					sql.setNamedParameter("REQBENID", reqBen);
					sql.setNamedParameter("CODLINHA", JsonUtils.getBigDecimal(json, "CODLINHA"));
					sql.setNamedParameter("VLRTARIFA", JsonUtils.getBigDecimal(json, "VLRTARIFA"));
					sql.setNamedParameter("REFERENCIA", referencia);
					// QTDDIAS is stored only when consideraDiasUteis is exactly "S"; any other
					// value, null included, stores zero. Example: "S" with QTDDIAS 22 stores 22,
					// "N" stores 0.
					sql.setNamedParameter("QTDDIAS", "S".equals(consideraDiasUteis) ? JsonUtils.getBigDecimal(json, "QTDDIAS") : BigDecimal.ZERO);
					sql.setNamedParameter("PASSESDIA", JsonUtils.getBigDecimal(json, "PASSESDIA"));
					sql.setNamedParameter("TIPOVALE", JsonUtils.getString(json, "TIPO"));

					if (!sql.executeUpdate()) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00166",
								new Exception("Erro ao inserir dependente " + JsonUtils.getString(json, "name")));
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// res is never assigned in this method, so this closes only the last statement
			// created.
			DBUtils.closeConnections(res, sql);
		}

		return new RequestHelper.RequestData(codEmp, codFunc, reqBen, ProcessoManager.RequestType.Beneficio);
	}

	/**
	 * Returns null for an absent key or a JSON null instead of throwing.
	 */
	private Float getFloat(JsonObject json, String key) {
		if (json.get(key) != null && !json.get(key).isJsonNull())
			return json.get(key).getAsFloat();
		return null;
	}
}
