package br.com.meldaria.pes.model.helpers.ponto;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.helpers.LambdaHelper;

import com.google.gson.JsonObject;

import java.sql.ResultSet;

/**
 * Sends time-keeping commands (PontoCalcDia, PontoFechamento, ...) to the time-keeping cloud
 * function ("PontoAWS", see LambdaHelper), telling it the address of this server, which is kept in
 * the system parameter PONTOAWSSKW.
 */
public class PontoAWSHelper {

	public static final String SERVER_PARAMETER = "PONTOAWSSKW";

	/** Sends the command without waiting for its result. */
	public static JsonObject sendCommand(JdbcWrapper jdbc, String command, JsonObject data, JsonObject extra) throws Exception {
		return sendCommand(jdbc, command, data, extra, false);
	}

	/**
	 * Sends {command, data, extra, skw, wait} and returns the function's answer; with wait the
	 * function answers with the command's result (in "Payload"), otherwise once it has queued it.
	 */
	public static JsonObject sendCommand(JdbcWrapper jdbc, String command, JsonObject data, JsonObject extra, boolean wait) throws Exception {
		JsonObject body = new JsonObject();
		body.addProperty("command", command);
		// Null data or extra are sent as empty objects, so the function always receives both keys.
		body.add("data", data == null ? new JsonObject() : data);
		body.add("extra", extra == null ? new JsonObject() : extra);
		// The server address is read again on every call. With no PONTOAWSSKW row, skw is sent as
		// JSON null.
		body.addProperty("skw", getServerConfiguration(jdbc));
		body.addProperty("wait", wait);
		return LambdaHelper.callLambda(LambdaHelper.getUrl("PontoAWS"), null, body);
	}

	/** Stores the address of this server (TSIPAR PONTOAWSSKW, text). */
	public static void setServerConfiguration(JdbcWrapper jdbc, String skw) throws Exception {
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TSIPAR SET TEXTO = :TEXTO, TIPO = 'T' WHERE CHAVE = :CHAVE");
			sql.setNamedParameter("TEXTO", skw);
			sql.setNamedParameter("CHAVE", SERVER_PARAMETER);
			// Update first and insert only when no row matched, so the key never gets a second
			// row. The boolean is taken as "a row was updated".
			boolean updated = sql.executeUpdate();
			if (!updated) {
				// Release the update before reusing sql, because finally releases only the
				// statement sql last held.
				NativeSql.releaseResources(sql);
				sql = new NativeSql(jdbc);
				// A newly created parameter row is written with CODUSU 0.
				sql.appendSql("INSERT INTO TSIPAR (CHAVE, TIPO, TEXTO, CODUSU) VALUES (:CHAVE, 'T', :TEXTO, 0)");
				sql.setNamedParameter("TEXTO", skw);
				sql.setNamedParameter("CHAVE", SERVER_PARAMETER);
				sql.executeUpdate();
			}
		} finally {
			NativeSql.releaseResources(sql);
		}
	}

	private static String getServerConfiguration(JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT TEXTO FROM TSIPAR WHERE CHAVE = :CHAVE");
			sql.setNamedParameter("CHAVE", SERVER_PARAMETER);
			rs = sql.executeQuery();
			// Only the first row is read; a missing parameter gives null.
			return rs.next() ? rs.getString("TEXTO") : null;
		} finally {
			if (rs != null) {
				rs.close();
			}
			NativeSql.releaseResources(sql);
		}
	}
}
