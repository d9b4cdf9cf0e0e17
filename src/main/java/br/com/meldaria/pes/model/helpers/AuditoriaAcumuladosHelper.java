/*
 * Lists audit rows of accumulated payroll values as JSON for a screen. getAuditorias builds a SQL
 * query over AUDITTFPACU limited to companies reachable through the current user's groups. It adds
 * a condition for each filter value present, runs the query through a FolhaSqlProvider and turns
 * each row into a JSON object. GetImage and getBlobAsByte turn the employee image column into a
 * base64 data URI.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class AuditoriaAcumuladosHelper {

	public static JsonObject getAuditorias(JdbcWrapper jdbc, FolhaSqlProvider sqlP, NativeSql sql, ResultSet rs, JsonObject info, JsonObject filter) throws Exception{
		JsonObject result = new JsonObject();
		StringBuilder sb = new StringBuilder();

		BigDecimal codUser = AuthenticationInfo.getCurrent().getUserID();
		BigDecimal codEmp = null;
		BigDecimal codFunc = null;
		BigDecimal codUsu = null;
		Timestamp dtIni = null;
		Timestamp dtFim = null;
		String tipoRegistro = "ALL";

		sb.append("SELECT DHALTER, ");
		sb.append("  REFERENCIA,");
		sb.append("  TSIUSU.NOMEUSU,");
		sb.append("  AUDITTFPACU.CODEMP,");
		sb.append("	 AUDITTFPACU.CODFUNC,");
		sb.append("  (SELECT NOMEFUNC FROM TFPFUN WHERE CODFUNC=AUDITTFPACU.CODFUNC AND CODEMP=AUDITTFPACU.CODEMP) AS NOMEFUNC,");
		sb.append("  (SELECT IMAGEM FROM TFPFUN WHERE CODFUNC=AUDITTFPACU.CODFUNC AND CODEMP=AUDITTFPACU.CODEMP) AS IMAGEM,");
		sb.append("  (SELECT DESCREVENTO FROM TFPEVE WHERE CODEVENTO=AUDITTFPACU.CODEVENTO ) AS EVENTO,");
		sb.append("	 (SELECT TIPEVENTO FROM TFPEVE WHERE CODEVENTO=AUDITTFPACU.CODEVENTO) AS TIPEVENTO,");
		sb.append("  (SELECT NOMEFANTASIA FROM TSIEMP WHERE CODEMP=AUDITTFPACU.CODEMP) AS NOMEEMP,");
		sb.append("  CAMPO,");
		sb.append("  VLRANT,");
		sb.append("  VLRNOVO,");
		sb.append("  STATUS, ");
		sb.append("  SEQUENCIA ");
		sb.append(" FROM AUDITTFPACU JOIN TSIUSU ON TSIUSU.CODUSU = AUDITTFPACU.CODUSU ");
		// The company restriction is always present, so CODUSER is the only parameter every query
		// uses; the others matter only when their condition is appended below.
		sb.append(" WHERE AUDITTFPACU.CODEMP IN (SELECT DISTINCT CODEMP FROM TFPPGE WHERE CODGRU IN (SELECT CODGRU FROM TFPUSUGRU WHERE CODUSU=:CODUSER)) ");

		if (filter.has("codEmp")) {
			codEmp = JsonUtils.getBigDecimal(filter, "codEmp");
			// A filter key whose value reads as null adds no condition, so an empty value means no
			// restriction on that column.
			if (codEmp != null)
				sb.append(" AND AUDITTFPACU.CODEMP=:CODEMP\r\n");
		}

		if (filter.has("codFunc")) {
			codFunc = JsonUtils.getBigDecimal(filter, "codFunc");
			if (codFunc != null)
				sb.append(" AND AUDITTFPACU.CODFUNC=:CODFUNC\r\n");
		}

		if (filter.has("codUsu")) {
			codUsu = JsonUtils.getBigDecimal(filter, "codUsu");
			if (codUsu != null)
				sb.append(" AND AUDITTFPACU.CODUSU=:CODUSU\r\n");
		}

		if (filter.has("tipoRegistro")) {
			tipoRegistro = JsonUtils.getString(filter, "tipoRegistro");
			// A missing or empty tipoRegistro counts as ALL, which adds no STATUS condition.
			if (tipoRegistro == null || "".equals(tipoRegistro))
				tipoRegistro = "ALL";

			if (!"ALL".equals(tipoRegistro))
				sb.append("AND AUDITTFPACU.STATUS=:TIPOREGISTRO\r\n");
		}

		if (filter.has("DHAlterDe")) {
			dtIni = JsonUtils.getTimestamp(filter, "DHAlterDe");
			if (dtIni != null)
				sb.append(" AND AUDITTFPACU.DHALTER>=:DTINI\r\n");
		}

		if (filter.has("DHAlterAte")) {
			dtFim = JsonUtils.getTimestamp(filter, "DHAlterAte");
			if (dtFim != null)
				sb.append(" AND AUDITTFPACU.DHALTER<:DTFIM");			
		}

		String datRef = JsonUtils.getString(filter, "dataRef");
		if (datRef != null && !"".equals(datRef)) {
			sb.append(" AND REFERENCIA = :DATAREF");
		}

		// The sqlP, sql and rs arguments are replaced here and below, so the values the caller
		// passes in are not used.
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
		sqlP.setNamedParameter("DTINI", TimeUtils.clearTime(dtIni));
		// The end bound is midnight of the day after DHAlterAte, and the condition is strict, so
		// the whole end day is included. For example, DHAlterAte 10/03 14:00 gives DTFIM 11/03
		// 00:00, which keeps rows up to 10/03 23:59:59.
		sqlP.setNamedParameter("DTFIM", TimeUtils.clearTime(TimeUtils.dataAddDay(dtFim, 1)));
		sqlP.setNamedParameter("DATAREF", datRef);

		sql = sqlP.getNativeSql(jdbc);
		rs = sql.executeQuery();

		JsonArray array = new JsonArray();
		while(rs.next()) {

			JsonObject json = new JsonObject();
			// The formatters are built for each row inside the loop. REFERENCIA is sent twice: as
			// month/year under REFERENCIA and as a full date under REF.
			SimpleDateFormat format = new SimpleDateFormat("MM/yyyy");
			SimpleDateFormat format2 = new SimpleDateFormat("dd/MM/yyyy");
			SimpleDateFormat dhAlter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

			// DHALTER is formatted down to the second, and a null timestamp becomes an empty
			// string.
			json.addProperty("DHALTER", rs.getTimestamp("DHALTER") != null ? dhAlter.format(rs.getTimestamp("DHALTER")) : "");
			json.addProperty("REFERENCIA", rs.getDate("REFERENCIA") != null ?  format.format(rs.getDate("REFERENCIA")).toString(): "");
			json.addProperty("REF", rs.getDate("REFERENCIA") != null ?  format2.format(rs.getDate("REFERENCIA")).toString(): "");
			json.addProperty("CODEMP", rs.getString("CODEMP"));
			json.addProperty("CODFUNC", rs.getString("CODFUNC"));
			json.addProperty("USU", rs.getString("NOMEUSU"));
			json.addProperty("NOMEFUNC", rs.getString("NOMEFUNC"));
			// Null image, event and event type columns become empty strings, while the plain
			// getString columns can come back as JSON nulls.
			json.addProperty("IMAGEM",rs.getBlob("IMAGEM") != null ? GetImage(rs.getBlob("IMAGEM")) :"");
			json.addProperty("EVENTO",  rs.getString("EVENTO")!=null?AnalyticUtils.upperCaseFirsts(rs.getString("EVENTO")):"");
			json.addProperty("TIPEVENTO",  rs.getString("TIPEVENTO") != null? AnalyticUtils.upperCaseFirsts(rs.getString("TIPEVENTO")) : "");
			json.addProperty("NOMEEMP",  rs.getString("NOMEEMP"));
			json.addProperty("CAMPO",  rs.getString("CAMPO"));
			json.addProperty("VLRANT",  rs.getString("VLRANT"));
			json.addProperty("VLRNOVO",  rs.getString("VLRNOVO"));
			json.addProperty("STATUS",  rs.getString("STATUS"));
			json.addProperty("SEQUENCIA",  rs.getString("SEQUENCIA"));

			array.add(json);
		}
		NativeSql.releaseResources(sql);

		result.add("resultado", array);
		// totalSize comes from the provider's row count, not from the size of the resultado array.
		result.addProperty("totalSize", sqlP.getSqlRowCount());

		return result;
	}

	/**
	 * Builds a data URI labelled PNG whatever format the stored bytes are in.
	 */
	private static String GetImage(Blob image) throws SQLException {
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
		if (blob != null) {
			// JDBC Blob positions start at 1, so this reads the whole content from its first byte
			// into one array.
			return blob.getBytes(1, (int) blob.length());
		}
		return null;
	}
}
