/*
 * Loads pension event rows from TFPFOL for one company, employee, reference date and payroll type.
 * obterDadosEventoPensao joins the requested event codes into an IN list. It then has
 * getEventoPensaoCompletoTFPFOL turn the matching rows into JSON objects and maps those into
 * EventoPensao beans. getValorTFPFOLEventoPensao reads a single event amount directly. Each query
 * releases its result set and statement through closeStatements.
 */
package br.com.meldaria.pes.model.rateio;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class EventoPensaoHelper {
	private static final String TABELA_EVENTO_PENSAO = "TFPFOL";


	/**
	 * Each element of codEventosArray must be a JSON object with CODEVENTO; other keys are
	 * ignored. The result holds one EventoPensao per TFPFOL row, in the order the query returns
	 * them.
	 */
	public List<EventoPensao> obterDadosEventoPensao(JdbcWrapper jdbc, JsonArray codEventosArray, BigDecimal codEmp,
			BigDecimal codFunc, String tipFolha, Timestamp dtRef) throws Exception {

		NativeSql sql = null;
		ResultSet rs = null;
		String codEventoString = "";
		List<EventoPensao> eventosPensaoReturn = new ArrayList<>();

		try {

			for (JsonElement jsonE : codEventosArray) {
				JsonObject evt = jsonE.getAsJsonObject();
				BigDecimal codEvt = JsonUtils.getBigDecimal(evt, "CODEVENTO");
				// A comma goes only between codes, so CODEVENTO 10 and 20 give "10,20", which is
				// placed inside the IN clause.
				if (!"".equals(codEventoString)) {
					codEventoString += ",";
				}
				codEventoString += codEvt.toString();
			}
			JsonArray eventosInfoCompleto = getEventoPensaoCompletoTFPFOL(jdbc, codEmp, codFunc, codEventoString, dtRef,
					tipFolha);

			// Each row object becomes one EventoPensao, and its values are copied by key.
			for (JsonElement eventoInfo : eventosInfoCompleto) {
				JsonObject dpdJson = eventoInfo.getAsJsonObject();
				EventoPensao dados = new EventoPensao();
				BigDecimal codEvento = JsonUtils.getBigDecimal(dpdJson, "CODEVENTO");
				BigDecimal codParcPens = JsonUtils.getBigDecimal(dpdJson, "CODPARCPENS");
				BigDecimal sequencia = JsonUtils.getBigDecimal(dpdJson, "SEQUENCIA");
				BigDecimal valor = JsonUtils.getBigDecimal(dpdJson, "VLREVENTO");
			
				
				dados.setSequencia(sequencia);
				dados.setCodEvento(codEvento);
				dados.setCodParcPens(codParcPens);
				dados.setValor(valor.floatValue());
				eventosPensaoReturn.add(dados);
			}
		} catch (Exception e) {
			// Query errors arrive already wrapped in RuntimeException and pass through unchanged.
			throw e;
		} finally {
			closeStatements(sql, rs);
		}

		return eventosPensaoReturn;
	}

	/**
	 * Query errors are rethrown as unchecked exceptions, so a failed query does not return an empty
	 * or partial array.
	 */
	private static JsonArray getEventoPensaoCompletoTFPFOL(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc,
			String codEventoString, Timestamp dtRef, String tipFolha) {

		JsonArray itens = new JsonArray();
		NativeSql sql = null;
		ResultSet rs = null;
		JsonObject json = null;
		// Only the event codes are joined into the SQL text; company, employee, reference and
		// payroll type are bound as named parameters.
		String query = "SELECT * FROM " + TABELA_EVENTO_PENSAO + " WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND "
				+ "REFERENCIA=:REFERENCIA AND TIPFOLHA=:TIPFOLHA  AND CODEVENTO IN (" + codEventoString + ") ";

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", dtRef);
			sql.setNamedParameter("TIPFOLHA", tipFolha);
			rs = sql.executeQuery();
			while (rs.next()) {
				// A fresh object per row keeps only the four columns the caller maps, and a NULL
				// column becomes a JSON null.
				json = new JsonObject();
				json.addProperty("CODEVENTO", rs.getBigDecimal("CODEVENTO"));
				json.addProperty("SEQUENCIA", rs.getBigDecimal("SEQUENCIA"));
				json.addProperty("VLREVENTO", rs.getBigDecimal("VLREVENTO"));
				json.addProperty("CODPARCPENS", rs.getBigDecimal("CODPARCPENS"));

				itens.add(json);
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			closeStatements(sql, rs);
		}

		return itens;
	}

	/**
	 * Closes the result set before releasing the statement. A failure while closing the result set
	 * is printed, and the statement is still released. Null arguments are skipped.
	 */
	private static void closeStatements(NativeSql sql, ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (sql != null) {
			NativeSql.releaseResources(sql);
		}
	}

	/**
	 * Returns the first matching row's value, or 0 when no row matches. A failed query is rethrown
	 * as an unchecked exception, as in getEventoPensaoCompletoTFPFOL.
	 * CODPARCPENS is bound as a parameter and filters the rows by beneficiary.
	 */
	public static float getValorTFPFOLEventoPensao(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc,
			BigDecimal codEvento, Timestamp referencia, BigDecimal codParcPens, String tipFolha) {

		float valorEvento = 0;
		NativeSql sql = null;
		ResultSet rs = null;
		String query = "SELECT * FROM " + TABELA_EVENTO_PENSAO
				+ " WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND "
				+ "REFERENCIA=:REFERENCIA AND TIPFOLHA=:TIPFOLHA AND "
				+ "CODEVENTO=:CODEVENTO AND CODPARCPENS=:CODPARCPENS";

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("CODEVENTO", codEvento);
			sql.setNamedParameter("REFERENCIA", referencia);
			sql.setNamedParameter("CODPARCPENS", codParcPens);
			sql.setNamedParameter("TIPFOLHA", tipFolha);

			rs = sql.executeQuery();
			if (rs.next()) {
				// getFloat turns a NULL VLREVENTO into 0.
				valorEvento = rs.getFloat("VLREVENTO");
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			closeStatements(sql, rs);
		}
		return valorEvento;
	}
}
