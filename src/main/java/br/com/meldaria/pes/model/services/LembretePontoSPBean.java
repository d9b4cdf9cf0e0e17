/*
 * Keeps one JSON configuration per employee as the CONFIG clob of a TFPCONF row with CONFID 5,
 * keyed by the CODUSU that TSIUSU gives for the employee's CODEMP and CODFUNC.
 * getLembretePontoConfiguration reads and parses that clob. If no row is found, or the parsed JSON
 * has no codFunc key, it builds a default, inserts it through createNewConfiguration and returns
 * the default. updateLembretePontoConfiguration overwrites CONFIG and takes the employee keys from
 * the JSON's own codEmp and codFunc.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.JsonUtils;

import java.io.BufferedReader;
import java.math.BigDecimal;
import java.sql.ResultSet;

public class LembretePontoSPBean {

	public JsonObject getLembretePontoConfiguration(BigDecimal codEmp, BigDecimal codFunc) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet res = null;
		NativeSql sql = null;
		// Empty so that the has("codFunc") check below falls through to the default when no row is
		// found.
		JsonObject result = new JsonObject();

		try {

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			sql = new NativeSql(jdbc);
			sql.appendSql(
					"SELECT CONFIG FROM TFPCONF WHERE CODUSU = (SELECT CODUSU FROM TSIUSU WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC) AND CONFID = :CONFID");
			
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("CONFID", 5);
			res = sql.executeQuery();
			// Only the first matching row is read.
			if (res.next()) {
				BufferedReader reader = new BufferedReader(res.getClob("CONFIG").getCharacterStream());

				StringBuilder builder = new StringBuilder();

				String entrada = "";

				// readLine drops line terminators, so lines are joined with no separator; this is
				// harmless for JSON, whose newlines only separate tokens.
				while ((entrada = reader.readLine()) != null) {

					builder.append(entrada);

				}
				JsonParser parser = new JsonParser();

				// Throws if the stored text is not a JSON object, and that exception propagates to
				// the caller.
				result = parser.parse(builder.toString()).getAsJsonObject();
			}
			// Covers two cases: no row was found, or the stored JSON lacks codFunc; either way a
			// new row is inserted.
			if(!result.has("codFunc")) {
				result = getDefault(codEmp, codFunc);
				// Runs on the same wrapper before the finally closes the session.
				createNewConfiguration(result, jdbc);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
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
		return result;
	}

	/**
	 * Default settings: both push flags false and the four hour slots empty strings.
	 */
	private JsonObject getDefault (BigDecimal codEmp, BigDecimal codFunc) {
		JsonObject configuration = new JsonObject();
		
		configuration.addProperty("codEmp", codEmp);
		configuration.addProperty("codFunc", codFunc);
		configuration.addProperty("enabledPush", false);
		configuration.addProperty("hour1", "");
		configuration.addProperty("hour2", "");
		configuration.addProperty("hour3", "");
		configuration.addProperty("hour4", "");
		configuration.addProperty("enabledCompletePush", false);
		
		return configuration;
	}
	
	/**
	 * Inserts with CONFID hard-coded to 5, matching the value the read and update use; CODUSU
	 * comes from the same TSIUSU subquery.
	 */
	private void createNewConfiguration(JsonObject configuration, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);

			sql.appendSql("INSERT INTO TFPCONF (CONFID, CONFIG, CODUSU)");
			sql.appendSql(" VALUES (5, :CONFIG, (SELECT CODUSU FROM TSIUSU WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC))");
			
			sql.setNamedParameter("CONFIG", configuration.toString());
			// Keys are read back from the JSON, so the configuration passed in must carry codEmp
			// and codFunc.
			sql.setNamedParameter("CODEMP", JsonUtils.getBigDecimal(configuration, "codEmp"));
			sql.setNamedParameter("CODFUNC", JsonUtils.getBigDecimal(configuration, "codFunc"));
			
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
	}
	
	/**
	 * Only updates an existing row; if none matches, executeUpdate changes nothing and no row is
	 * created.
	 */
	public void updateLembretePontoConfiguration(JsonObject configuration) throws Exception {

		NativeSql sql = null;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			sql = new NativeSql(jdbc);

			sql.appendSql(
					"UPDATE TFPCONF SET CONFIG = :CONFIG WHERE CODUSU = ( SELECT CODUSU FROM TSIUSU WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC )");
			sql.appendSql(" AND CONFID = :CONFID ");
			
			sql.setNamedParameter("CONFIG", configuration.toString());
			sql.setNamedParameter("CODEMP", JsonUtils.getBigDecimal(configuration, "codEmp"));
			sql.setNamedParameter("CODFUNC", JsonUtils.getBigDecimal(configuration, "codFunc"));
			sql.setNamedParameter("CONFID", 5);

			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

		}
	}
}
