/*
 * Lists vacation audit rows as JSON for a screen, together with a fixed field layout.
 * getAuditorias builds a query over AUDITTFPFER restricted to companies reachable through the
 * current user's groups. It appends a condition for each filter value present, runs the query
 * through a FolhaSqlProvider and converts each row into JSON. getFieldsConfig and newField add a
 * static list of field descriptors that does not depend on the query.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class AuditoriaFeriasHelper {

	/**
	 * Follows the same flow as the accumulated-values audit, but the date bounds are normalised
	 * before binding and there is no reference-date filter.
	 */
	public static JsonObject getAuditorias(JdbcWrapper jdbc, FolhaSqlProvider sqlP, NativeSql sql, ResultSet rs, JsonObject info, JsonObject filter) throws Exception {
		JsonObject result = new JsonObject();
		StringBuilder sb = new StringBuilder();

		BigDecimal codUser = AuthenticationInfo.getCurrent().getUserID();
		BigDecimal codEmp = null;
		BigDecimal codFunc = null;
		BigDecimal codUsu = null;
		Timestamp dtIni = null;
		Timestamp dtFim = null;
		String tipoRegistro = "ALL";

		sb.append("SELECT\r\n");
		sb.append("	FER.CODEMP,\r\n");
		sb.append("	EMP.NOMEFANTASIA,\r\n");
		sb.append("	FER.CODFUNC,\r\n");
		sb.append("	FUN.NOMEFUNC,\r\n");
		sb.append("	FER.DTINIAQUI,\r\n");
		sb.append("	FER.SEQUENCIA,\r\n");
		sb.append("	FER.OLD_DATA,\r\n");
		sb.append("	FER.NEW_DATA,\r\n");
		sb.append("	FER.CODUSU,\r\n");
		sb.append("	USU.NOMEUSU,\r\n");
		sb.append("	FER.DHALTER,\r\n");
		sb.append("	FER.OPERACAO AS TIPO\r\n");
		sb.append("FROM AUDITTFPFER FER\r\n");
		// The LEFT JOINs keep audit rows that have no matching company, employee or user; the
		// corresponding name columns then come back null.
		sb.append("LEFT JOIN TSIEMP EMP ON FER.CODEMP=EMP.CODEMP\r\n");
		sb.append("LEFT JOIN TFPFUN FUN ON FER.CODEMP=FUN.CODEMP AND FER.CODFUNC=FUN.CODFUNC\r\n");
		sb.append("LEFT JOIN TSIUSU USU ON FER.CODUSU=USU.CODUSU\r\n");
		sb.append("WHERE FER.CODEMP IN (SELECT DISTINCT CODEMP FROM TFPPGE WHERE CODGRU IN (SELECT CODGRU FROM TFPUSUGRU WHERE CODUSU=:CODUSER))\r\n");

		if (filter.has("codEmp")) {
			codEmp = JsonUtils.getBigDecimal(filter, "codEmp");
			if (codEmp != null) {
				sb.append("AND FER.CODEMP=:CODEMP\r\n");
			}
		}

		if (filter.has("codFunc")) {
			codFunc = JsonUtils.getBigDecimal(filter, "codFunc");
			if (codFunc != null) {
				sb.append("AND FER.CODFUNC=:CODFUNC\r\n");
			}
		}

		if (filter.has("codUsu")) {
			codUsu = JsonUtils.getBigDecimal(filter, "codUsu");
			if (codUsu != null) {
				sb.append("AND FER.CODUSU=:CODUSU\r\n");
			}
		}

		if (filter.has("tipoRegistro")) {
			tipoRegistro = JsonUtils.getString(filter, "tipoRegistro");
			if (tipoRegistro == null || "".equals(tipoRegistro))
				tipoRegistro = "ALL";

			// Here the record type filters the OPERACAO column, which the query also returns as
			// TIPO.
			if (!"ALL".equals(tipoRegistro))
				sb.append("AND FER.OPERACAO=:TIPOREGISTRO\r\n");
		}

		if (filter.has("DHAlterDe")) {
			dtIni = JsonUtils.getTimestamp(filter, "DHAlterDe");
			if (dtIni != null) {
				sb.append("AND FER.DHALTER>=:DTINI\r\n");
				// The time is cleared only when a date was given, so an absent bound is still
				// bound as null.
				dtIni = TimeUtils.clearTime(dtIni);
			}
		}

		if (filter.has("DHAlterAte")) {
			dtFim = JsonUtils.getTimestamp(filter, "DHAlterAte");
			if (dtFim != null) {
                sb.append("AND FER.DHALTER<:DTFIM");                
                // Midnight of the next day combined with a strict bound includes the whole chosen
                // day: 05/07 09:30 becomes 06/07 00:00.
                dtFim = TimeUtils.clearTime(TimeUtils.dataAddDay(dtFim, 1));
			}
		}

		sqlP = new FolhaSqlProvider.FolhaSqlProviderBuilder()
				.setJsonInfo(info)
				.setOracle(jdbc.isOracle())
				.useAsSubSelect()
				.build();

		sqlP.setSqlStatement(sb.toString());
		sqlP.setNamedParameter("CODUSER", codUser);
		sqlP.setNamedParameter("CODEMP", codEmp);
		sqlP.setNamedParameter("CODFUNC", codFunc);
		sqlP.setNamedParameter("CODUSU", codUsu);
		sqlP.setNamedParameter("TIPOREGISTRO", tipoRegistro);
		sqlP.setNamedParameter("DTINI", dtIni);
		sqlP.setNamedParameter("DTFIM", dtFim);

		sql = sqlP.getNativeSql(jdbc);
		rs = sql.executeQuery();

		JsonArray arr = new JsonArray();
		while (rs.next()) {
			// JsonUtils builds each row object from the result set's columns, so the SELECT list
			// decides which properties are sent.
			JsonObject json = JsonUtils.buildJsonObjectFromResultSet(rs);
			arr.add(json);
		}
		NativeSql.releaseResources(sql);

		result.add("resultado", arr);
		result.add("fields", getFieldsConfig());
		result.addProperty("totalSize", sqlP.getSqlRowCount());

		return result;
	}

	/**
	 * These descriptors are fixed and are returned with every response, whatever filters were
	 * applied.
	 */
	private static JsonArray getFieldsConfig() {
		JsonArray result = new JsonArray();

		result.add(newField("DTINIAQUI"  , "Início Aquisitivo", "FD"));
		result.add(newField("NOMEUSU"    , "Usuário"));
		result.add(newField("DHALTER"    , "Data/Hora"));
		result.add(newField("DTFINAQUI"  , "Fim Aquisitivo", "PD"));
		result.add(newField("SEQUENCIA"  , "Sequência", "FP"));
		result.add(newField("DTPREVISTA" , "Dt. Prevista", "LD"));
		result.add(newField("DTSAIDA"    , "St. Saída", "LD"));
		result.add(newField("FALTPER"    , "Faltas", "L"));
		result.add(newField("ABONOPEC"   , "Abono", "FL"));
		result.add(newField("NUMDIASFER" , "Qtd. Dias", "FL"));
		result.add(newField("ADIANTA13SAL" , "Adianta 13º", "L"));
		result.add(newField("ATUALFERGOZ" , "Gozada", "P"));
		result.add(newField("ABONOINICIO" , "Abono Início", "P"));
		result.add(newField("QTDPARCELAS" , "Parcelas", "P"));

		return result;
	}

	private static JsonObject newField(String field, String description) {
		return newField(field, description, "B");
	}

	/**
	 * local takes the first of B, P and L found in params, or F if none is present. So FD gives F,
	 * PD and FP give P, and LD and FL give L; the two-argument form always passes B. params itself
	 * is also sent unchanged.
	 */
	private static JsonObject newField(String field, String description, String params) {
		JsonObject json = new JsonObject();

		json.addProperty("field", field);
		json.addProperty("description", description);
		json.addProperty("local",
				params.contains("B") ? "B" :
					params.contains("P") ? "P" :
						params.contains("L") ? "L" : "F");
		json.addProperty("params", params);

		return json;
	}
}
