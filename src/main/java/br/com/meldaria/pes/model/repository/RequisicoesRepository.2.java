package br.com.meldaria.pes.model.repository;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class RequisicoesRepository extends Repository {

	/**
	 * Copia os dados da TFPACU de um colaborador para o colaborador de mesmo nome
	 * na empresa de destino.
	 * 
	 * @param jdbc
	 * @param codEmpAtual
	 * @param codFunc
	 * @param ano
	 * @param reqID
	 * @param codEmpDest
	 * @throws Exception
	 */
	public void insertTFPACU(JdbcWrapper jdbc, BigDecimal codEmpAtual, BigDecimal codFunc, int ano, BigDecimal reqID,
			BigDecimal codEmpDest) throws Exception {
		NativeSql sql = null, sqlSelect = null;
		ResultSet rs = null, rsSelect = null;
		try {
			sqlSelect = new NativeSql(jdbc);
			sqlSelect.appendSql("SELECT * FROM TFPACU WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND ANO = :ANO ");
			sqlSelect.setNamedParameter("CODEMP", codEmpAtual);
			sqlSelect.setNamedParameter("CODFUNC", codFunc);
			sqlSelect.setNamedParameter("ANO", ano);

			rsSelect = sqlSelect.executeQuery();

			// One INSERT is issued per TFPACU row found for the source employee and year; if none
			// exist, nothing is written and the method returns normally.
			while (rsSelect.next()) {
				// A new NativeSql is created on every pass, so only the last one is released in
				// the finally block below.
				sql = new NativeSql(jdbc);
				sql.appendSql(
						"INSERT INTO TFPACU (CODEMP, CODFUNC, CODEVENTO, SEQUENCIA, ANO, TIPEVENTO, VLRJANEIRO, VLRFEVEREIRO, VLRMARCO, VLRABRIL, VLRMAIO, VLRJUNHO, VLRJULHO, VLRAGOSTO, VLRSETEMBRO, VLROUTUBRO, VLRNOVEMBRO, VLRDEZEMBRO, INDJANEIRO, INDFEVEREIRO, INDMARCO, INDABRIL, INDMAIO, INDJUNHO, INDJULHO, INDAGOSTO, INDSETEMBRO, INDOUTUBRO, INDNOVEMBRO, INDDEZEMBRO ) ");
				// The destination CODFUNC is resolved in SQL: the employee named on request :ID is
				// matched by NOMEFUNC inside company :CODEMPDEST, and MAX picks the highest code
				// when that name appears more than once there. If no one with that name exists in
				// the destination, the subquery yields NULL for CODFUNC.
				sql.appendSql(
						"VALUES (:CODEMPDEST, (SELECT MAX(CODFUNC) FROM TFPFUN WHERE NOMEFUNC = (SELECT NOMEFUNC FROM TFPFUN WHERE CODFUNC = (SELECT CODFUNC FROM TFPREQ WHERE ID = :ID)) AND CODEMP = :CODEMPDEST), :CODEVENTO, :SEQUENCIA, :ANO, :TIPEVENTO, :VLRJANEIRO, :VLRFEVEREIRO, :VLRMARCO, :VLRABRIL, :VLRMAIO, :VLRJUNHO, :VLRJULHO, :VLRAGOSTO, :VLRSETEMBRO, :VLROUTUBRO, :VLRNOVEMBRO, :VLRDEZEMBRO, :INDJANEIRO, :INDFEVEREIRO, :INDMARCO, :INDABRIL, :INDMAIO, :INDJUNHO, :INDJULHO, :INDAGOSTO, :INDSETEMBRO, :INDOUTUBRO, :INDNOVEMBRO, :INDDEZEMBRO)");
				sql.setNamedParameter("ID", reqID);
				sql.setNamedParameter("CODEMPDEST", codEmpDest);
				sql.setNamedParameter("SEQUENCIA", rsSelect.getBigDecimal("SEQUENCIA"));
				// ANO is bound from the method argument rather than the selected row; the two are
				// equal because the SELECT filters on the same year.
				sql.setNamedParameter("ANO", ano);
				sql.setNamedParameter("CODEVENTO", rsSelect.getBigDecimal("CODEVENTO"));
				sql.setNamedParameter("TIPEVENTO", rsSelect.getBigDecimal("TIPEVENTO"));
				sql.setNamedParameter("VLRJANEIRO", rsSelect.getBigDecimal("VLRJANEIRO"));
				sql.setNamedParameter("VLRFEVEREIRO", rsSelect.getBigDecimal("VLRFEVEREIRO"));
				sql.setNamedParameter("VLRMARCO", rsSelect.getBigDecimal("VLRMARCO"));
				sql.setNamedParameter("VLRABRIL", rsSelect.getBigDecimal("VLRABRIL"));
				sql.setNamedParameter("VLRMAIO", rsSelect.getBigDecimal("VLRMAIO"));
				sql.setNamedParameter("VLRJUNHO", rsSelect.getBigDecimal("VLRJUNHO"));
				sql.setNamedParameter("VLRJULHO", rsSelect.getBigDecimal("VLRJULHO"));
				sql.setNamedParameter("VLRAGOSTO", rsSelect.getBigDecimal("VLRAGOSTO"));
				sql.setNamedParameter("VLRSETEMBRO", rsSelect.getBigDecimal("VLRSETEMBRO"));
				sql.setNamedParameter("VLROUTUBRO", rsSelect.getBigDecimal("VLROUTUBRO"));
				sql.setNamedParameter("VLRNOVEMBRO", rsSelect.getBigDecimal("VLRNOVEMBRO"));
				sql.setNamedParameter("VLRDEZEMBRO", rsSelect.getBigDecimal("VLRDEZEMBRO"));
				sql.setNamedParameter("INDJANEIRO", rsSelect.getBigDecimal("INDJANEIRO"));
				sql.setNamedParameter("INDFEVEREIRO", rsSelect.getBigDecimal("INDFEVEREIRO"));
				sql.setNamedParameter("INDMARCO", rsSelect.getBigDecimal("INDMARCO"));
				sql.setNamedParameter("INDABRIL", rsSelect.getBigDecimal("INDABRIL"));
				sql.setNamedParameter("INDMAIO", rsSelect.getBigDecimal("INDMAIO"));
				sql.setNamedParameter("INDJUNHO", rsSelect.getBigDecimal("INDJUNHO"));
				sql.setNamedParameter("INDJULHO", rsSelect.getBigDecimal("INDJULHO"));
				sql.setNamedParameter("INDAGOSTO", rsSelect.getBigDecimal("INDAGOSTO"));
				sql.setNamedParameter("INDSETEMBRO", rsSelect.getBigDecimal("INDSETEMBRO"));
				sql.setNamedParameter("INDOUTUBRO", rsSelect.getBigDecimal("INDOUTUBRO"));
				sql.setNamedParameter("INDNOVEMBRO", rsSelect.getBigDecimal("INDNOVEMBRO"));
				sql.setNamedParameter("INDDEZEMBRO", rsSelect.getBigDecimal("INDDEZEMBRO"));
				sql.executeUpdate();
			}

		} catch (Exception e) {
			throw e;
		} finally {
			// Statements are released before the result sets are closed; rs is never assigned in
			// this method, so its branch never runs.
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (sqlSelect != null) {
				NativeSql.releaseResources(sqlSelect);
				sqlSelect = null;
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (rsSelect != null) {
				rsSelect.close();
				rsSelect = null;
			}
		}
	}

	/**
	 * Busca informações da tabela TFPTBE
	 * 
	 * @param jdbc
	 * @return JsonArray
	 * @throws Exception
	 */

	public JsonArray getInfoTFPTBE(JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;

		ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TFPTBE");
			res = sql.executeQuery();

			JsonArray tips = new JsonArray();
			while (res.next()) {
				JsonObject jo = new JsonObject();
				jo.addProperty("TIPO", res.getString("TIPO"));
				jo.addProperty("CODTBE", res.getBigDecimal("CODTBE"));
				jo.addProperty("DESCRICAO", res.getString("DESCRICAO"));
				// TIPOBEN repeats the TIPO column under a second key.
				jo.addProperty("TIPOBEN", res.getString("TIPO"));

				tips.add(jo);
			}
			return tips;

		} catch (Exception e) {
			throw e;
		} finally {
			this.closeStatements(sql, res);
		}
	}

	/**
	 * Busca categorias e descrições de categorias relacionado aos trabalhadores
	 * 
	 * @param jdbc
	 * @return JsonArray
	 * @throws Exception
	 */

	public JsonArray getCategsESocial(JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;

		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT CODCATEGESOCIAL, DESCRCATEGESOCIAL FROM TFPCTG");

			rs = sql.executeQuery();
			JsonArray array = new JsonArray();

			JsonObject aux = null;

			while (rs.next()) {
				aux = new JsonObject();

				// CODCATEGESOCIAL is read with getInt, so a null in the database becomes 0 in the
				// JSON.
				aux.addProperty("data", rs.getInt("CODCATEGESOCIAL"));
				aux.addProperty("value", rs.getString("DESCRCATEGESOCIAL"));

				array.add(aux);

			}
			return array;

		} catch (Exception e) {

			throw e;
		} finally {
			closeStatements(sql, rs);
		}
	}

	/**
	 * Busca o histórico de afastamentos dos últimos 60 dias do funcionário com o
	 * código repassado
	 * 
	 * @param jdbc
	 * @param codFunc
	 * @param codEmp
	 * @return
	 * @throws Exception
	 */
	public JsonArray getHistoricAttachment(JdbcWrapper jdbc, BigDecimal codFunc, BigDecimal codEmp) throws Exception {

		NativeSql sql = null;
		ResultSet res = null;

		try {
			StringBuilder sqlQuery = new StringBuilder();
			sqlQuery.append("SELECT ");
			sqlQuery.append("\tCONVERTPTBRDATE(OCO.DTINICOCOR) AS DT_INICIO, ");
			sqlQuery.append("\tCONVERTPTBRDATE(OCO.DTFINALOCOR) AS DT_FIM, ");
			// The +1 counts both the start and end dates: an absence from the 10th to the 12th
			// gives 2 + 1 = 3 days.
			sqlQuery.append("\t(DIFFDAYS([OCO.DTFINALOCOR], [OCO.DTINICOCOR]) +1) AS DIAS_AFASTADOS, ");
			sqlQuery.append("\tOCO.CODHISTOCOR AS COD_OCORRENCIA, ");
			sqlQuery.append("\tHIS.CODMOTAFAST AS COD_MOT_ESOCIAL, ");
			sqlQuery.append("\tANEXO.NUOCOR AS ATESTADO_ANEXADO, ");
			sqlQuery.append("\tOCO.RECORRENTE, ");
			sqlQuery.append("\tOCO.NUOCOR AS NUM_OCOR, ");
			sqlQuery.append("\tOCO.NUREINCID AS NUM_OCOR_RECOR ");
			sqlQuery.append("FROM TFPOCO OCO ");
			sqlQuery.append("INNER JOIN TFPHIS HIS ON (OCO.CODHISTOCOR = HIS.CODHISTOCOR) ");
			// LEFT JOIN keeps occurrences with no attachment; for those, ATESTADO_ANEXADO comes
			// back null, and an occurrence with several attachments appears once per attachment.
			sqlQuery.append("LEFT JOIN TFPANXOCO ANEXO ON (ANEXO.NUOCOR = OCO.NUOCOR) ");
			sqlQuery.append("WHERE ");
			// Only absence reasons 01 and 03 are listed, the same pair filtered in
			// providerFuncsFromAfast.
			sqlQuery.append("\tHIS.CODMOTAFAST IN (01, 03) ");
			// The window is measured from the start date only, so an absence that began more than
			// 60 days ago is excluded even if it is still running.
			sqlQuery.append("\tAND OCO.DTINICOCOR >= (DBDATE() - 60) ");
			sqlQuery.append("\tAND OCO.CODFUNC = :CODFUNC ");
			sqlQuery.append("\tAND OCO.CODEMP = :CODEMP ");
			sqlQuery.append("ORDER BY OCO.DTINICOCOR ");

			// The provider is built with the database type so the dialect functions in the query
			// (CONVERTPTBRDATE, DIFFDAYS, DBDATE) can be rendered for Oracle or the other engine.
			FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
					.setOracle(jdbc.isOracle())
					.build();
			sqlProvider.setSqlStatement(sqlQuery.toString());

			sqlProvider.setNamedParameter("CODFUNC", codFunc);
			sqlProvider.setNamedParameter("CODEMP", codEmp);

			JsonArray historic = new JsonArray();
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();

			while (res.next()) {
				JsonObject jsonHistoric = new JsonObject();
				jsonHistoric.addProperty("DT_INICIO", res.getString("DT_INICIO"));
				jsonHistoric.addProperty("DT_FIM", res.getString("DT_FIM"));
				jsonHistoric.addProperty("DIAS_AFASTADOS", res.getBigDecimal("DIAS_AFASTADOS"));
				jsonHistoric.addProperty("COD_OCORRENCIA", res.getBigDecimal("COD_OCORRENCIA"));
				jsonHistoric.addProperty("COD_MOT_ESOCIAL", res.getString("COD_MOT_ESOCIAL"));
				jsonHistoric.addProperty("ATESTADO_ANEXADO", res.getBigDecimal("ATESTADO_ANEXADO"));
				jsonHistoric.addProperty("RECORRENTE", res.getString("RECORRENTE"));
				jsonHistoric.addProperty("NUM_OCOR", res.getBigDecimal("NUM_OCOR"));
				jsonHistoric.addProperty("NUM_OCOR_RECOR", res.getBigDecimal("NUM_OCOR_RECOR"));

				historic.add(jsonHistoric);
			}

			return historic;

		} catch (Exception e) {
			throw e;
		} finally {
			closeStatements(sql, res);
		}
	}

	/**
	 * Monta a consulta que traz informações dos funcionários de uma requisição
	 * de transformação de funcionário em sócio.
	 * 
	 * @param jdbc
	 * @param reqId
	 * @param jsonInfo
	 * @return
	 */

	public FolhaSqlProvider providerFuncsFromTrans(JdbcWrapper jdbc, BigDecimal reqId, JsonObject jsonInfo) {
		StringBuilder sqlQuery = new StringBuilder();

		sqlQuery.append("SELECT TRN.CODEMP, TRN.CODFUNC, FUN.NOMEFUNC, FUN.CODDEP, CAR.DESCRCARGO, FUN.SEXO, ");
		sqlQuery.append("(SELECT DESCRDEP FROM TFPDEP WHERE CODDEP=FUN.CODDEP) AS ORGDEP ");
		sqlQuery.append("FROM TFPREQTRANS TRN ");
		sqlQuery.append("INNER JOIN TFPFUN FUN ON FUN.CODFUNC=TRN.CODFUNC AND FUN.CODEMP=TRN.CODEMP ");
		sqlQuery.append("INNER JOIN TFPCAR CAR ON FUN.CODCARGO = CAR.CODCARGO ");
		// The request's ORIGEMID points to the TFPREQTRANS row, so every employee attached to that
		// transformation request is returned, not just the one on TFPREQ.
		sqlQuery.append("WHERE ID=(SELECT ORIGEMID FROM TFPREQ WHERE ID=:ID) ");

		// The query is wrapped as a sub-select together with jsonInfo, which lets the provider
		// apply extra conditions around it; the caller runs it through getNativeSql.
		FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo)
				.useAsSubSelect().setOracle(jdbc.isOracle()).build();

		sqlProvider.setSqlStatement(sqlQuery.toString());
		sqlProvider.setNamedParameter("ID", reqId);

		return sqlProvider;
	}

	/**
	 * 
	 * @param jdbc
	 * @param reqId
	 * @param jsonInfo
	 * @param provider
	 * @return
	 */
	public JsonArray getFuncsFromTransReqData(JdbcWrapper jdbc, BigDecimal reqId, JsonObject jsonInfo,
			FolhaSqlProvider provider) throws Exception {

		NativeSql sql = null;
		ResultSet res = null;

		try {
			JsonArray funcs = new JsonArray();

			// A caller-supplied provider takes precedence, and reqId and jsonInfo are then
			// ignored; otherwise the default transformation query is built here.
			if (provider != null)
				sql = provider.getNativeSql(jdbc);
			else
				sql = providerFuncsFromTrans(jdbc, reqId, jsonInfo).getNativeSql(jdbc);

			res = sql.executeQuery();
			while (res.next()) {
				JsonObject json = new JsonObject();
				json.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
				json.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
				json.addProperty("CODDEP", res.getBigDecimal("CODDEP"));
				json.addProperty("SEXO", res.getString("SEXO"));
				// Names are passed through upperCaseFirsts before being returned.
				json.addProperty("NOMEFUNC", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
				json.addProperty("CARGO", res.getString("DESCRCARGO"));
				json.addProperty("ORGDEP", res.getString("ORGDEP"));

				funcs.add(json);

			}

			return funcs;

		} catch (Exception e) {
			throw e;
		} finally {
			closeStatements(sql, res);
		}
	}

	/**
	 * Monta a consulta que traz informações dos funcionários de uma requisição
	 * de afastamento, incluindo os afastamentos dos últimos 60 dias.
	 * 
	 * @param jdbc
	 * @param reqId
	 * @param jsonInfo
	 * @return
	 */
	public FolhaSqlProvider providerFuncsFromAfast(JdbcWrapper jdbc, BigDecimal reqId, JsonObject jsonInfo)
			throws Exception{

		StringBuilder sqlQuery = new StringBuilder();
		sqlQuery.append(
				"SELECT FAS.CODEMP, FAS.CODFUNC, FUN.NOMEFUNC, FUN.CODDEP, CAR.DESCRCARGO, FUN.SEXO, EMP.NOMEFANTASIA, DEP.DESCRDEP, ");
		sqlQuery.append("(SELECT ");
		sqlQuery.append("\tAGG_STRING( ");
		// The text labels are tied to the codes: 01 gets the work-related label, and every other
		// code allowed by the filter below (only 03) gets the other one.
		sqlQuery.append("\t(CASE WHEN X.CODMOTAFAST = 01 ");
		sqlQuery.append("\t\tTHEN 'Acidente/Doen\u00e7a de Trabalho' ");
		sqlQuery.append("\t\tELSE 'Acidente/Doen\u00e7a n\u00e3o relacionada ao Trabalho' ");
		sqlQuery.append("\tEND), ");
		// When an employee has both reasons in the window, AGG_STRING joins the two labels with "
		// e "; with none, the column is null.
		sqlQuery.append("\t' e ') ");
		// Oracle's aggregate requires WITHIN GROUP to fix the order; it sorts by reason code, so
		// the 01 label comes first.
		if (jdbc.isOracle())
			sqlQuery.append("\tWITHIN GROUP (ORDER BY X.CODMOTAFAST) ");
		sqlQuery.append("FROM ");
		sqlQuery.append("\t( ");
		sqlQuery.append("\tSELECT ");
		// DISTINCT leaves at most one row per reason per employee, so repeated absences with the
		// same reason produce the label only once.
		sqlQuery.append("\t\tDISTINCT HIS2.CODMOTAFAST, ");
		sqlQuery.append("\t\tOCO2.CODEMP, ");
		sqlQuery.append("\t\tOCO2.CODFUNC ");
		sqlQuery.append("\tFROM ");
		sqlQuery.append("\t\tTFPOCO OCO2 ");
		sqlQuery.append("\tINNER JOIN TFPHIS HIS2 ON ");
		sqlQuery.append("\t\tHIS2.CODHISTOCOR = OCO2.CODHISTOCOR ");
		sqlQuery.append("\tWHERE ");
		sqlQuery.append("\t\tHIS2.CODMOTAFAST IN (01, 03) ");
		// Unlike getHistoricAttachment, this window also excludes start dates later than today.
		sqlQuery.append("\t\tAND OCO2.DTINICOCOR BETWEEN DBDATE() - 60 AND DBDATE() ) X ");
		sqlQuery.append("WHERE X.CODEMP = FAS.CODEMP AND X.CODFUNC = FAS.CODFUNC) AS AFASTAMENTO_60_DIAS ");
		sqlQuery.append("FROM TFPREQAFAS FAS ");
		sqlQuery.append("INNER JOIN TFPFUN FUN ON FUN.CODFUNC = FAS.CODFUNC AND FUN.CODEMP = FAS.CODEMP ");
		sqlQuery.append("INNER JOIN TFPCAR CAR ON FUN.CODCARGO = CAR.CODCARGO ");
		sqlQuery.append("INNER JOIN TSIEMP EMP ON EMP.CODEMP = FAS.CODEMP ");
		// The join on ORIGEMID, CODEMP and CODFUNC limits the result to the employee that the
		// request itself names.
		sqlQuery.append(
				"INNER JOIN TFPREQ REQ ON REQ.ORIGEMID = FAS.ID AND REQ.CODEMP = FAS.CODEMP AND REQ.CODFUNC = FAS.CODFUNC ");
		sqlQuery.append("INNER JOIN TFPDEP DEP ON DEP.CODDEP = FUN.CODDEP ");
		sqlQuery.append("WHERE REQ.ID = :ID ");

		FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo)
				.useAsSubSelect().setOracle(jdbc.isOracle()).build();

		sqlProvider.setSqlStatement(sqlQuery.toString());
		sqlProvider.setNamedParameter("ID", reqId);

		return sqlProvider;
	}

	/**
	 * 
	 * @param jdbc
	 * @param reqId
	 * @param jsonInfo
	 * @param provider
	 * @return
	 */
	public JsonArray getFuncsFromAfasReqData(JdbcWrapper jdbc, BigDecimal reqId, JsonObject jsonInfo,
			FolhaSqlProvider provider) throws Exception{

		NativeSql sql = null;
		ResultSet res = null;

		try {
			JsonArray funcs = new JsonArray();

			// Same precedence as in getFuncsFromTransReqData: a given provider wins and the
			// default absence query is used only when it is null.
			if (provider != null)
				sql = provider.getNativeSql(jdbc);
			else
				sql = providerFuncsFromAfast(jdbc, reqId, jsonInfo).getNativeSql(jdbc);

			res = sql.executeQuery();
			while (res.next()) {
				JsonObject json = new JsonObject();
				json.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
				json.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
				json.addProperty("CODDEP", res.getBigDecimal("CODDEP"));
				json.addProperty("SEXO", res.getString("SEXO"));
				json.addProperty("NOMEFUNC", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
				json.addProperty("CARGO", res.getString("DESCRCARGO"));
				json.addProperty("DESCRDEP", res.getString("DESCRDEP"));
				json.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
				// The JSON key omits the underscores used in the SQL alias.
				json.addProperty("AFASTAMENTO60DIAS", res.getString("AFASTAMENTO_60_DIAS"));

				funcs.add(json);

			}

			return funcs;

		} catch (Exception e) {
			throw e;
		} finally {
			closeStatements(sql, res);
		}
	}

	/**
	 * Returns an empty object when the request ID is not found; otherwise codFunc holds the code
	 * as a string.
	 */
	public JsonObject getFuncReqFromID(JdbcWrapper jdbc, BigDecimal IDReq) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;

		JsonObject resultJson = new JsonObject();
		try {

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODFUNC FROM TFPREQ WHERE ID = :ID ");
			sql.setNamedParameter("ID", IDReq);

			res = sql.executeQuery();

			if (res.next())
				resultJson.addProperty("codFunc", res.getString("CODFUNC"));

			return resultJson;

		} catch (Exception e) {
			throw e;
		} finally {
			closeStatements(sql, res);
		}
	}

}
