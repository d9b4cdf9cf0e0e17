/*
 * Runs analyses whose SQL is stored in the database. getResultSet looks up the TFPANA row for an
 * analysis code, reads the query text from its SQLCONSULTA blob, binds named parameters taken from
 * the request JSON and returns a scrollable result. The getHashMapFromResultSet helpers then
 * consume such a result, grouping VALOR numbers by label. upperCaseFirsts turns raw uppercase
 * labels into display text.
 */
package br.com.meldaria.pes.model.analytics;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AnalyticUtils {
	
	/**
	 * Any failure while querying is printed and turned into a null return instead of an exception.
	 */
	public static ResultSet getAnalise(JdbcWrapper jdbc, BigDecimal id) {
		try {
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TFPANA WHERE CODANA = :CODANA");
			sql.setNamedParameter("CODANA", id);
			ResultSet res = sql.executeQuery();

			return res;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
	
	public static ResultSet getResultSet(BigDecimal id, JsonObject obj, JdbcWrapper jdbc) throws Exception {

		try {

			// The next() call is needed before SQLCONSULTA can be read, because the cursor starts
			// before the first row.
			ResultSet res = getAnalise(jdbc, id);
			if (!res.next()) {
				// Não é possível fazer a análise sem o valor de análise cadastrado.
				return null;
			}
			NativeSql analiseSql = new NativeSql(jdbc);
			analiseSql.setScrollableResult(true);
			
			Blob ablob = res.getBlob("SQLCONSULTA");
			// A row without query text is logged through SKError with code PES_E01398 and then
			// thrown as an IllegalStateException.
			if (ablob == null) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E01398", new IllegalStateException("A análise não está corretamente cadastrada no banco de dados, as informações da consulta estão faltando."));
			}
			// JDBC blob positions start at 1, so this reads the whole blob; the bytes are decoded
			// with the platform default charset.
			analiseSql.appendSql(new String(ablob.getBytes((long)1, (int)ablob.length() )));
			
			// PARAMS must be an array of objects, each with CHAVE as the parameter name and VALOR;
			// every value is bound as a String.
			List<JsonObject> params = JsonUtils.getJsonObjectList(obj.getAsJsonArray("PARAMS"));
			
			for(JsonObject object : params) {
				analiseSql.setNamedParameter(JsonUtils.getString(object, "CHAVE"), JsonUtils.getString(object, "VALOR"));
			}
			
			return analiseSql.executeQuery();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Reads every remaining row and keeps row order inside each list. CHAVE is normalized with
	 * upperCaseFirsts, so keys that differ only in case or asterisks, such as "FGTS*" and "FGTS",
	 * end up in one entry.
	 */
	public static HashMap<String, ArrayList<BigDecimal>> getHashMapFromResultSet(ResultSet dadosRes) throws Exception {
		HashMap<String, ArrayList<BigDecimal>> preMap = new HashMap<String, ArrayList<BigDecimal>>();
		String chave = "";
		BigDecimal valor = BigDecimal.ZERO;
		ArrayList<BigDecimal> array = new ArrayList<BigDecimal>();
		
		while (dadosRes.next()) {
			
			chave = AnalyticUtils.upperCaseFirsts(dadosRes.getString("CHAVE"));
			valor = dadosRes.getBigDecimal("VALOR");
			array = preMap.get(chave);
			if(array != null) {
				array.add(valor);
			} else {
				ArrayList<BigDecimal> newArray = new ArrayList<BigDecimal>();
				newArray.add(valor);
				preMap.put(chave, newArray);
			}
			
		}
		
		return preMap;
	}
	
	/**
	 * Keeps only rows whose CHAVE equals chavePai exactly and groups their VALOR by CHAVE2 as
	 * read, without normalization; the cursor is consumed either way.
	 */
	public static HashMap<String, ArrayList<BigDecimal>> getHashMapFromResultSet(ResultSet dadosRes, String chavePai) throws Exception {
		HashMap<String, ArrayList<BigDecimal>> preMap = new HashMap<String, ArrayList<BigDecimal>>();
		String chave = "";
		BigDecimal valor = BigDecimal.ZERO;
		ArrayList<BigDecimal> array = new ArrayList<BigDecimal>();
		
		while (dadosRes.next()) {
		
			if(dadosRes.getString("CHAVE").equals(chavePai)) {
				chave = dadosRes.getString("CHAVE2");
				valor = dadosRes.getBigDecimal("VALOR");
				array = preMap.get(chave);
				if(array != null) {
					array.add(valor);
				} else {
					ArrayList<BigDecimal> newArray = new ArrayList<BigDecimal>();
					newArray.add(valor);
					preMap.put(chave, newArray);
				}
			}
		}
		return preMap;
	}
	
	/**
	 * Example: "SALDO FGTS DE FERIAS*" gives "Saldo FGTS de Ferias". Asterisks are removed, tokens
	 * under three characters go lowercase, listed tokens stay uppercase and all other tokens are
	 * capitalized.
	 */
	public static String upperCaseFirsts(String input) {
		if(input == null) {
			return null;
		}
		
		HashMap<Integer, String> mapUppercaseWords = new HashMap<Integer, String>();
		mapUppercaseWords.put(1, "FGTS");
		mapUppercaseWords.put(2, "INSS");
		mapUppercaseWords.put(3, "IRRF");
		mapUppercaseWords.put(4, "DSR");
		mapUppercaseWords.put(5, "NOT");
		mapUppercaseWords.put(6, "LTDA");
		mapUppercaseWords.put(7, "GRRF");
		mapUppercaseWords.put(8, "SP");
		mapUppercaseWords.put(9, "DF");
		mapUppercaseWords.put(10, "IRF");
		mapUppercaseWords.put(11, "ISS");
		mapUppercaseWords.put(12, "SEST");
		mapUppercaseWords.put(13, "SENAT");
		
		String[] tokens = input.split(" ");
		String result = "";
		boolean firstGone = false;
		
		for(int i = 0; i < tokens.length; i++) {
			String token = tokens[i].replace("*", "");
			
			if(token.length() >= 3) {
				// The lookup is case-sensitive, so a token is kept as an acronym only if it is
				// already written in uppercase.
				if(mapUppercaseWords.values().contains(token)) {
					result += (firstGone ? " " : "") + token.toUpperCase();
				}
				else {
					result += (firstGone ? " " : "") + token.toUpperCase().charAt(0) + token.substring(1).toLowerCase();
				}
			}
			else {
				result += (firstGone ? " " : "") + token.toLowerCase();
			}
			
			firstGone = true;
		}
		
		return result;
	}

	
}
