/*
 * Builds a JSON summary of an employee's job and salary history. Occurrence codes come from two
 * TSIPAR parameters. TFPOCO rows are fetched for every TFPFUN record sharing the given employee's
 * CPF, and each row is joined in memory with its TFPHIS description. getHistCargoSalario drives
 * the flow: it calls getValueFromParameter twice, then getDescHistorico with the same code list,
 * then getInforCargoSalarioAt for the current job and base salary. Each method opens its own
 * NativeSql and ResultSet, releases both in finally, and prints and rethrows any exception.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class CargoSalarioHelper {
	
	/**
	 * Returns {"historico": {date: {data, list}}, "atual": {SALBASE, DESCRCARGO}}, where each list
	 * entry carries the occurrence code, its TFPHIS info, description, number and whether it is a
	 * job change.
	 */
	public static JsonObject getHistCargoSalario(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		
		try {			
			// getValueFromParameter throws when a parameter row is absent, so the null checks
			// below only cover a row that exists with an empty value.
			String codList = (String) getValueFromParameter(jdbc, "FPCODHISREA", "TEXTO");
			BigDecimal codCarg = (BigDecimal) getValueFromParameter(jdbc, "FPHISTLOTACAO", "INTEIRO");
			
			if (codList == null && codCarg == null)
				throw SKError.registry(TSLevel.ERROR, "PES_E00664", new Exception("Os parâmetros FPCODHISREA ou FPHISTLOTACAO devem estar preenchidos"));
			
			if (codList == null) // algum parâmetro pode estar nulo
				codList = "";
			// Example: FPCODHISREA "5,7" and FPHISTLOTACAO 12 give "5,7,12"; with FPCODHISREA
			// empty the list is just "12".
			if (codCarg != null)
				codList += (codList.equals("") ? "" : ",") + codCarg; // critério de inclusão das mudanças de cargo
			
			sql = new NativeSql(jdbc);
			// Both branches run the same query and differ only in how the company and employee
			// codes are concatenated into one key.
			if (jdbc.isOracle()) { // Função oracle
				sql.appendSql("  SELECT *");
				sql.appendSql("    FROM TFPOCO");
				sql.appendSql("   WHERE     CODHISTOCOR IN (" + codList + ") ");
				// The "CODEMP:CODFUNC" key is matched against all TFPFUN rows with the same CPF,
				// so occurrences from the person's other company registrations are included too.
				sql.appendSql("         AND CODEMP || ':' || CODFUNC IN");
				sql.appendSql("                (SELECT FUN.CODEMP || ':' || CODFUNC");
				sql.appendSql("                   FROM TFPFUN FUN");
				sql.appendSql("                  WHERE CPF = (SELECT FND.CPF");
				sql.appendSql("                                 FROM TFPFUN FND");
				sql.appendSql("                                WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC))");
				// Newest first; Gson's JsonObject keeps insertion order, so the date groups built
				// below also come out newest first.
				sql.appendSql("ORDER BY DTINICOCOR DESC");
			} else { // Função MSSQL
				sql.appendSql("  SELECT *");
				sql.appendSql("    FROM TFPOCO");
				sql.appendSql("   WHERE     CODHISTOCOR IN (" + codList + ") ");
				sql.appendSql("         AND CAST(CODEMP AS VARCHAR(20)) ++ ':' ++ CAST(CODFUNC AS VARCHAR(20)) IN");
				sql.appendSql("                (SELECT CAST(FUN.CODEMP AS VARCHAR(20)) ++ ':' ++ CAST(CODFUNC AS VARCHAR(20))");
				sql.appendSql("                   FROM TFPFUN FUN");
				sql.appendSql("                  WHERE CPF = (SELECT FND.CPF");
				sql.appendSql("                                 FROM TFPFUN FND");
				sql.appendSql("                                WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC))");
				sql.appendSql("ORDER BY DTINICOCOR DESC");
			}
			
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			
			// Loaded once before the loop so each occurrence row can look up its description by
			// code.
			JsonObject ocorrencias = getDescHistorico(jdbc, codList);
			JsonObject historico = new JsonObject();
			
			res = sql.executeQuery();
			
			while (res.next()) {
				// Rows with the same start date share one group, keyed by the formatted date
				// string.
				String data = TimeUtils.formataDDMMYYYY(res.getDate("DTINICOCOR"));
				if (!historico.has(data)) {
					JsonObject info = new JsonObject();
					info.addProperty("data", data);
					info.add("list", new JsonArray());
					historico.add(data, info);
				}
				
				JsonObject json = new JsonObject();
				BigDecimal codOco = res.getBigDecimal("CODHISTOCOR");
				json.addProperty("CODHISTOCOR", codOco);
				// If a code has no TFPHIS row, getAsJsonObject returns null and "oco" is stored as
				// JSON null.
				json.add("oco", ocorrencias.getAsJsonObject(codOco.toString())); // faz a junção de duas querys utilizando o JSON
				json.addProperty("DESCROCOR", res.getString("DESCROCOR").trim());
				json.addProperty("NUOCOR", res.getBigDecimal("NUOCOR"));
				// True only when the occurrence code equals the FPHISTLOTACAO value; always false
				// when that parameter is empty.
				json.addProperty("ehCargo", codCarg == null ? false : codCarg.equals(codOco));
				historico.getAsJsonObject(data).getAsJsonArray("list").add(json);
			}
						
			JsonObject result = new JsonObject();
			result.add("historico", historico);
			result.add("atual", getInforCargoSalarioAt(jdbc, codEmp, codFunc));
			
			return result;
			
		} catch (Exception e) { 
			e.printStackTrace();
			throw e;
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
	}
	
	/**
	 * Reads one TSIPAR parameter and returns its TEXTO as a String or its INTEIRO as a BigDecimal,
	 * as selected by field.
	 */
	public static Object getValueFromParameter(JdbcWrapper jdbc, String parameter, String field) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		
		try {
			sql = new NativeSql(jdbc);
			// The key is matched with LIKE, so wildcard characters in it match patterns; only the
			// first returned row is read.
			sql.appendSql("SELECT * FROM TSIPAR WHERE CHAVE LIKE :CHAVE");
			sql.setNamedParameter("CHAVE", parameter);
			res = sql.executeQuery();
			if (!res.next())
				throw SKError.registry(TSLevel.ERROR, "PES_E00665", new Exception("O parâmetro '" + parameter + "' não foi configurado"));
			
			// Any field name other than TEXTO or INTEIRO yields null rather than an error.
			if (field.equals("TEXTO"))
				return res.getString("TEXTO");
			else if (field.equals("INTEIRO"))
				return res.getBigDecimal("INTEIRO");
			else
				return null;
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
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
	}
	
	/** este método retorna o cargo e o salário de um funcionário */
	public static JsonObject getInforCargoSalarioAt(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		
		try {			
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT FUN.SALBASE, CAR.DESCRCARGO FROM TFPFUN FUN ");
			// The inner join means an employee whose CODCARGO has no TFPCAR row also raises the
			// not-found error below.
			sql.appendSql("INNER JOIN TFPCAR CAR ON CAR.CODCARGO=FUN.CODCARGO ");
			sql.appendSql("WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			
			res = sql.executeQuery();
			if (!res.next()) throw SKError.registry(TSLevel.ERROR, "PES_E00666", new Exception("Nenhum funcionário encontrado"));
			
			JsonObject json = new JsonObject();
			json.addProperty("SALBASE", res.getBigDecimal("SALBASE"));
			json.addProperty("DESCRCARGO", res.getString("DESCRCARGO"));
			
			return json;
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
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
	}
	
	/**
	 * Maps each TFPHIS code in codList, as a string, to its capitalised description and a
	 * salary-adjustment flag.
	 */
	public static JsonObject getDescHistorico(JdbcWrapper jdbc, String codList) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TFPHIS WHERE CODHISTOCOR IN (" + codList + ")");
			res = sql.executeQuery();
			
			JsonObject result = new JsonObject();
			while (res.next()) {
				JsonObject json = new JsonObject();
				String codHistOcor = res.getString("CODHISTOCOR");
				// True only for exactly "S"; null or any other value gives false.
				boolean reajust = "S".equals(res.getString("REAJSALSIND"));
				json.addProperty("DESCRHISTOCOR", AnalyticUtils.upperCaseFirsts(res.getString("DESCRHISTOCOR")));
				json.addProperty("REAJSALSIND", reajust);
				
				// Keyed by the code string so getHistCargoSalario can find entries with
				// BigDecimal.toString.
				result.add(codHistOcor, json);
			}
			
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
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
	}
}
