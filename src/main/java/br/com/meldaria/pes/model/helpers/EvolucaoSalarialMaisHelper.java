/*
 * Builds chart data for one employee's net pay over one year from the TFPBAS payroll base records.
 * Two builders return unexecuted NativeSql for a company, employee and year range. One returns a
 * row per reference and payroll type, and the other sums net pay per payroll type into eight
 * columns. The matching generators read the executed ResultSet and produce Gson structures: a
 * donut list of positive totals, or a stacked chart with one entry per month and one value per
 * payroll type. A third generator builds a stacked chart per event group, keeping positive and
 * negative amounts apart, and takes its labels from TFPGRUEVE.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;

public class EvolucaoSalarialMaisHelper {

	/**
	 * Connection wrapper that every NativeSql built here is bound to, including the event group
	 * lookup.
	 */
	private JdbcWrapper jdbc;
	private EntityFacade entityFacade;

	/**
	 * Keeps both collaborators. Every query this helper builds or runs uses jdbc.
	 */
	public EvolucaoSalarialMaisHelper(EntityFacade entityFacade, JdbcWrapper jdbc) {
		this.entityFacade = entityFacade;
		this.jdbc = jdbc;
	}

	/**
	 * Builds, but does not execute, the per-row query. Rows are ordered by REFERENCIA then
	 * TIPFOLHA, and geraItensStackedChart depends on that order to group consecutive rows into
	 * months. The caller executes it and passes the ResultSet on.
	 */
	public NativeSql getSqlEvolucaoSalarialStackedChart(String codEmp, String codFunc, String ano) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		String bloqueiaPortalRh = "N";
		// Both bounds are made by joining a fixed prefix to the year string. Before binding, they
		// are parsed by TimeUtils.toTimestamp and normalised by FolhaDateUtils.resetFullTime.
		String dtIni = "01/01/" + ano;
		String dtFim = "01/12/" + ano;
		
		// If the parameter lookup or the Boolean cast fails, the error is printed and the value
		// stays "N". The query then runs without the portal block filter instead of failing.
		try {
			bloqueiaPortalRh = ((Boolean)FolhaUtils.getParameterByKey("FPBLOQPORTALRH")).booleanValue() ? "S" : "N";
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		sql.appendSql(" SELECT ");
		sql.appendSql("     REFERENCIA, ");
		sql.appendSql("     CODEMP, ");
		sql.appendSql("     CODFUNC, ");
		sql.appendSql("     TIPFOLHA, ");
		sql.appendSql("     SALLIQ ");
		sql.appendSql(" FROM ");
		sql.appendSql("     TFPBAS ");
		sql.appendSql(" WHERE ");
		sql.appendSql("     CODEMP = :CODEMP ");
		sql.appendSql("     AND CODFUNC = :CODFUNC ");
		sql.appendSql("     AND (REFERENCIA >= :DTINI AND REFERENCIA <= :DTFIM) ");
		
		// When FPBLOQPORTALRH is true, rows whose BLOQUEIAPORTALRH is not 'N' are left out.
		if(bloqueiaPortalRh != null && !bloqueiaPortalRh.equals("") && bloqueiaPortalRh.equals("S") ) {
			sql.appendSql(" AND BLOQUEIAPORTALRH = 'N' ");
		}
		
		sql.appendSql("     ORDER BY REFERENCIA, TIPFOLHA ");
		sql.setNamedParameter("CODEMP", codEmp);
		sql.setNamedParameter("CODFUNC", codFunc);
		sql.setNamedParameter("REFERENCIA", ano);
		sql.setNamedParameter("DTINI", FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(dtIni)));
		sql.setNamedParameter("DTFIM", FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(dtFim)));
		return sql;
	}

	/**
	 * Same filters as the stacked query, but aggregated without GROUP BY, so SQL always returns
	 * exactly one row. If no record matches, every SUM is NULL, JDBC getFloat reads these as 0,
	 * and geraItensDonutChart returns an empty array.
	 */
	public NativeSql getSqlEvolucaoSalarialDonutChart(String codEmp, String codFunc, String ano) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		String bloqueiaPortalRh="N";
		String dtIni = "01/01/" + ano;
		String dtFim = "01/12/" + ano;
		
		try {
			bloqueiaPortalRh = ((Boolean)FolhaUtils.getParameterByKey("FPBLOQPORTALRH")).booleanValue() ? "S" : "N";
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		sql.appendSql(" SELECT ");
		// Each TIPFOLHA code is summed into its own column. The letter codes are the same ones
		// geraItensStackedChart maps to positions 0 to 7.
		sql.appendSql("     SUM(CASE WHEN TIPFOLHA = 'A' THEN SALLIQ ELSE 0 END) AS TOTAL_ADIANTAMENTO, ");
		sql.appendSql("     SUM(CASE WHEN TIPFOLHA = 'N' THEN SALLIQ ELSE 0 END) AS TOTAL_NORMAL, ");
		sql.appendSql("     SUM(CASE WHEN TIPFOLHA = 'D' THEN SALLIQ ELSE 0 END) AS TOTAL_13, ");
		sql.appendSql("     SUM(CASE WHEN TIPFOLHA = 'F' THEN SALLIQ ELSE 0 END) AS TOTAL_FERIAS, ");
		sql.appendSql("     SUM(CASE WHEN TIPFOLHA = 'O' THEN SALLIQ ELSE 0 END) AS TOTAL_COMPLEMENTAR, ");
		sql.appendSql("     SUM(CASE WHEN TIPFOLHA = 'R' THEN SALLIQ ELSE 0 END) AS TOTAL_RESCISAO, ");
		sql.appendSql("     SUM(CASE WHEN TIPFOLHA = 'S' THEN SALLIQ ELSE 0 END) AS TOTAL_SEMANAL, ");
		sql.appendSql("     SUM(CASE WHEN TIPFOLHA = 'U' THEN SALLIQ ELSE 0 END) AS TOTAL_PLR ");
		sql.appendSql(" FROM ");
		sql.appendSql("     TFPBAS ");
		sql.appendSql(" WHERE ");
		sql.appendSql("     CODEMP = :CODEMP ");
		sql.appendSql("     AND CODFUNC = :CODFUNC ");
		sql.appendSql("     AND (REFERENCIA >= :DTINI AND REFERENCIA <= :DTFIM) ");
		
		if(bloqueiaPortalRh != null && !bloqueiaPortalRh.equals("") && bloqueiaPortalRh.equals("S") ) {
			sql.appendSql(" AND BLOQUEIAPORTALRH = 'N' ");
		}
		
		sql.setNamedParameter("CODEMP", codEmp);
		sql.setNamedParameter("CODFUNC", codFunc);
		sql.setNamedParameter("REFERENCIA", ano);
		sql.setNamedParameter("DTINI", FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(dtIni)));
		sql.setNamedParameter("DTFIM", FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(dtFim)));
		return sql;
	}

	/**
	 * Reads only the first row of the aggregated result. Each total greater than zero becomes one
	 * object with a fixed label, quantity 0, unity "Reais" and a one-element values array. Totals
	 * that are zero or negative are left out. Values are read with getFloat, so decimal sums are
	 * narrowed to float. This method does not close the ResultSet.
	 */
	@SuppressWarnings("deprecation")
	public JsonArray geraItensDonutChart(ResultSet res) throws Exception {
		JsonArray resultado = new JsonArray();
		if (res.next()) {
			if (res.getFloat("TOTAL_ADIANTAMENTO") > 0) {
				JsonObject object = new JsonObject();
				object.addProperty("label", "Total de Adiantamento");
				object.addProperty("quantity", 0);
				object.addProperty("unity", "Reais");
				JsonArray arrayTotal = new JsonArray();
				JsonObject objetoArrayTotal = new JsonObject();
				objetoArrayTotal.addProperty("value", res.getFloat("TOTAL_ADIANTAMENTO"));
				arrayTotal.add(objetoArrayTotal);
				object.add("values", arrayTotal);
				resultado.add(object);
			}
			if (res.getFloat("TOTAL_NORMAL") > 0) {
				JsonObject object = new JsonObject();
				object.addProperty("label", "Total de Folha Normal");
				object.addProperty("quantity", 0);
				object.addProperty("unity", "Reais");
				JsonArray arrayTotal = new JsonArray();
				JsonObject objetoArrayTotal = new JsonObject();
				objetoArrayTotal.addProperty("value", res.getFloat("TOTAL_NORMAL"));
				arrayTotal.add(objetoArrayTotal);
				object.add("values", arrayTotal);
				resultado.add(object);
			}
			if (res.getFloat("TOTAL_13") > 0) {
				JsonObject object = new JsonObject();
				object.addProperty("label", "Total de 13º");
				object.addProperty("quantity", 0);
				object.addProperty("unity", "Reais");
				JsonArray arrayTotal = new JsonArray();
				JsonObject objetoArrayTotal = new JsonObject();
				objetoArrayTotal.addProperty("value", res.getFloat("TOTAL_13"));
				arrayTotal.add(objetoArrayTotal);
				object.add("values", arrayTotal);
				resultado.add(object);
			}
			if (res.getFloat("TOTAL_FERIAS") > 0) {
				JsonObject object = new JsonObject();
				object.addProperty("label", "Total de Férias");
				object.addProperty("quantity", 0);
				object.addProperty("unity", "Reais");
				JsonArray arrayTotal = new JsonArray();
				JsonObject objetoArrayTotal = new JsonObject();
				objetoArrayTotal.addProperty("value", res.getFloat("TOTAL_FERIAS"));
				arrayTotal.add(objetoArrayTotal);
				object.add("values", arrayTotal);
				resultado.add(object);
			}
			if (res.getFloat("TOTAL_COMPLEMENTAR") > 0) {
				JsonObject object = new JsonObject();
				object.addProperty("label", "Total de Folha Complementar");
				object.addProperty("quantity", 0);
				object.addProperty("unity", "Reais");
				JsonArray arrayTotal = new JsonArray();
				JsonObject objetoArrayTotal = new JsonObject();
				objetoArrayTotal.addProperty("value", res.getFloat("TOTAL_COMPLEMENTAR"));
				arrayTotal.add(objetoArrayTotal);
				object.add("values", arrayTotal);
				resultado.add(object);
			}
			if (res.getFloat("TOTAL_RESCISAO") > 0) {
				JsonObject object = new JsonObject();
				object.addProperty("label", "Total de Rescisão");
				object.addProperty("quantity", 0);
				object.addProperty("unity", "Reais");
				JsonArray arrayTotal = new JsonArray();
				JsonObject objetoArrayTotal = new JsonObject();
				objetoArrayTotal.addProperty("value", res.getFloat("TOTAL_RESCISAO"));
				arrayTotal.add(objetoArrayTotal);
				object.add("values", arrayTotal);
				resultado.add(object);
			}
			if (res.getFloat("TOTAL_SEMANAL") > 0) {
				JsonObject object = new JsonObject();
				object.addProperty("label", "Total de Folha Semanal");
				object.addProperty("quantity", 0);
				object.addProperty("unity", "Reais");
				JsonArray arrayTotal = new JsonArray();
				JsonObject objetoArrayTotal = new JsonObject();
				objetoArrayTotal.addProperty("value", res.getFloat("TOTAL_SEMANAL"));
				arrayTotal.add(objetoArrayTotal);
				object.add("values", arrayTotal);
				resultado.add(object);
			}
			if (res.getFloat("TOTAL_PLR") > 0) {
				JsonObject object = new JsonObject();
				object.addProperty("label", "Total de PLR");
				object.addProperty("quantity", 0);
				object.addProperty("unity", "Reais");
				JsonArray arrayTotal = new JsonArray();
				JsonObject objetoArrayTotal = new JsonObject();
				objetoArrayTotal.addProperty("value", res.getFloat("TOTAL_PLR"));
				arrayTotal.add(objetoArrayTotal);
				object.add("values", arrayTotal);
				resultado.add(object);
			}
		}
		return resultado;
	}

	/**
	 * Buffers one month at a time in mesArray, indexed by payroll type. When a row's REFERENCIA
	 * differs from the previous row's, the buffered month is flushed as an entry with eight
	 * labelled values and a month label, and a fresh buffer starts. The final month is flushed
	 * after the loop. The series, axis and unit arrays are appended after the data.
	 */
	@SuppressWarnings("deprecation")
	public JsonObject geraItensStackedChart(ResultSet res) throws Exception {
		String referencia = null;
		Timestamp referenciaAux = null;
		JsonObject returnJson = new JsonObject();
		JsonArray dados = new JsonArray();
		// One slot per payroll type. A slot stays null when that month has no row of that type and
		// is written out as a JSON null value.
		BigDecimal[] mesArray = new BigDecimal[8];
		HashMap<Integer, String> tiposFolha = new HashMap<Integer, String>();
		tiposFolha.put(0, "Adiantamento");
		tiposFolha.put(1, "Mensal");
		tiposFolha.put(2, "Décimo Terceiro");
		tiposFolha.put(3, "Férias");
		tiposFolha.put(4, "Complementar");
		tiposFolha.put(5, "Rescisão");
		tiposFolha.put(6, "Semanal");
		tiposFolha.put(7, "PLR");

		// With an empty ResultSet, "data" becomes an empty array, but "series", "axis" and
		// "unidades" are still added.
		if (res.next()) {
			referencia = res.getString("REFERENCIA");
			referenciaAux = res.getTimestamp("REFERENCIA");
			JsonObject item = new JsonObject();
			JsonArray itemObjs = new JsonArray();
			JsonObject auxJson = new JsonObject();

			do {
				BigDecimal value = res.getBigDecimal("SALLIQ");
				String tipoFolha = res.getString("TIPFOLHA");

				// REFERENCIA is compared as a string, and only against the previous row. If the
				// input were not sorted, the same month would appear as several separate entries.
				if (!res.getString("REFERENCIA").equals(referencia)) {
					itemObjs = new JsonArray();
					for (int i = 0; i < mesArray.length; i++) {
						item = new JsonObject();
						if (mesArray[i] != null) {
							item.addProperty("value", mesArray[i]);
						} else {
							// Gson stores a null element as JsonNull, so the key is still present
							// in the output.
							item.add("value", null);
						}
						item.addProperty("label", tiposFolha.get(i));
						itemObjs.add(item);
					}
					// Labels the month being closed with referenciaAux, which is saved from
					// earlier rows. This must happen before referenciaAux is replaced with the
					// current row's reference just below.
					auxJson.addProperty("label", retornaMes(referenciaAux));
					auxJson.add("values", itemObjs);
					auxJson.addProperty("quantity", 0);
					auxJson.addProperty("unity", "Reais");
					referencia = res.getString("REFERENCIA");
					referenciaAux = res.getTimestamp("REFERENCIA");
					dados.add(auxJson);
					auxJson = new JsonObject();
					mesArray = new BigDecimal[8];
				}

				// A second row of the same type in the same month overwrites the earlier value
				// rather than adding to it, and unknown codes are ignored. Example: January rows
				// A=500 and N=2000 give values [500, 2000, null, null, null, null, null, null].
				if (tipoFolha.equals("A")) {
					mesArray[0] = value;
				} else if (tipoFolha.equals("N")) {
					mesArray[1] = value;
				} else if (tipoFolha.equals("D")) {
					mesArray[2] = value;
				} else if (tipoFolha.equals("F")) {
					mesArray[3] = value;
				} else if (tipoFolha.equals("O")) {
					mesArray[4] = value;
				} else if (tipoFolha.equals("R")) {
					mesArray[5] = value;
				} else if (tipoFolha.equals("S")) {
					mesArray[6] = value;
				} else if (tipoFolha.equals("U")) {
					mesArray[7] = value;
				}

			} while (res.next());

			// Flushes the last month, because inside the loop a month is only flushed when the
			// next reference begins.
			itemObjs = new JsonArray();
			for (int i = 0; i < mesArray.length; i++) {
				item = new JsonObject();
				if (mesArray[i] != null) {
					item.addProperty("value", mesArray[i]);
				} else {
					item.add("value", null);
				}
				item.addProperty("label", tiposFolha.get(i));
				itemObjs.add(item);
			}
			auxJson.addProperty("label", retornaMes(referenciaAux));
			auxJson.add("values", itemObjs);
			auxJson.addProperty("quantity", 0);;
			auxJson.addProperty("unity", "Reais");
			dados.add(auxJson);
		}

		returnJson.add("data", dados);

		// The helper closes the ResultSet itself, so the caller must not read from it afterwards.
		res.close();
		res = null;

		JsonObject aux = null;

		// One series entry is created per payroll type name held in tiposFolha.
		String[] seriesString = Arrays.copyOf(tiposFolha.values().toArray(), tiposFolha.size(), String[].class);
		JsonArray seriesArray = new JsonArray();
		for (int i = 0; i < seriesString.length; i++) {
			aux = new JsonObject();
			aux.addProperty("label", seriesString[i]);
			seriesArray.add(aux);
		}

		returnJson.add("series", seriesArray);

		// The axis labels and unit names are fixed text, the same for every call.
		JsonArray eixosArray = new JsonArray();
		aux = new JsonObject();
		aux.addProperty("label", "Mês");
		eixosArray.add(aux);
		aux = new JsonObject();
		aux.addProperty("label", "Valores");
		eixosArray.add(aux);
		returnJson.add("axis", eixosArray);

		JsonArray unidadesArray = new JsonArray();
		aux = new JsonObject();
		aux.addProperty("unidade", "real");
		unidadesArray.add(aux);
		aux = new JsonObject();
		aux.addProperty("unidade", "reais");
		unidadesArray.add(aux);
		returnJson.add("unidades", unidadesArray);

		return returnJson;
	}

	/**
	 * Loads every TFPGRUEVE row into a map from ID to DESCRICAO, and a repeated ID keeps the last
	 * description read. Query errors are rethrown. The ResultSet is closed and the NativeSql
	 * released in finally even on failure, and an error while closing is only printed.
	 */
	private HashMap<Integer, String> getGruposEventos() throws Exception {
		String query = "SELECT * FROM TFPGRUEVE";
		NativeSql sql = null;
		ResultSet rs = null;
		HashMap<Integer, String> grupos = new HashMap<Integer, String>();
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			rs = sql.executeQuery();
			while (rs.next()) {
				int id = rs.getInt("ID");
				String descricao = rs.getString("DESCRICAO");
				grupos.put(id, descricao);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				rs = null;
				e2.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return grupos;
	}

	/**
	 * Each row's amount is VLREVENTO multiplied by TIPEVENTO and is added to a slot chosen by
	 * GRUPOEVENTO and sign. The array is twice the number of groups: the first half holds
	 * non-negative sums and the second half negative sums. GRUPOEVENTO must lie between 0 and n-1
	 * for n groups, or the array access throws. Labels are looked up by slot position, so group
	 * IDs should run from 0 to n-1. Example with n=3: group 1 rows of +300 and -50 in one month
	 * fill slot 1 with 300 and slot 4 with -50. Months are split the same way as in the payroll
	 * stacked chart.
	 */
	@SuppressWarnings("deprecation")
	public JsonObject geraItensEventoStackedChart(ResultSet res) throws Exception {
		String referencia = null;
		Timestamp referenciaAux = null;
		JsonObject returnJson = new JsonObject();
		JsonArray dados = new JsonArray();
		HashMap<Integer, String> gruposEventos = getGruposEventos();
		int sizeGrupoEventos = gruposEventos.size();
		int sizeGrupoArray = sizeGrupoEventos * 2;
		BigDecimal[] grupoArray = new BigDecimal[sizeGrupoArray];

		if (res.next()) {
			referencia = res.getString("REFERENCIA");
			referenciaAux = res.getTimestamp("REFERENCIA");
			JsonObject item = new JsonObject();
			JsonArray itemObjs = new JsonArray();
			JsonObject auxJson = new JsonObject();

			do {
				// Both columns must be non-null, because getBigDecimal returns null for SQL NULL
				// and the multiply call would then fail.
				BigDecimal vlrEvento = res.getBigDecimal("VLREVENTO").multiply(res.getBigDecimal("TIPEVENTO"));

				if (!res.getString("REFERENCIA").equals(referencia)) {
					itemObjs = new JsonArray();
					for (int i = 0; i < sizeGrupoArray; i++) {
						item = new JsonObject();
						if (grupoArray[i] != null) {
							item.addProperty("value", grupoArray[i]);
						} else {
							item.add("value", null);
						}
						// Maps a slot in the second half back to its group ID for the label. With
						// n=3, slot 4 gets the description of group 1.
						int index = i;
						if(index >= sizeGrupoEventos){
							index = index - sizeGrupoEventos;
						}
						item.addProperty("label", gruposEventos.get(index));
						itemObjs.add(item);
					}
					auxJson.addProperty("label", retornaMes(referenciaAux));
					auxJson.add("values", itemObjs);
					auxJson.addProperty("quantity", 0);
					auxJson.addProperty("unity", "Reais");
					referencia = res.getString("REFERENCIA");
					referenciaAux = res.getTimestamp("REFERENCIA");
					dados.add(auxJson);					
					auxJson = new JsonObject();
					grupoArray = new BigDecimal[sizeGrupoArray];
				}
				
				// valores negativos ficam na segunda metade do array
				int index = res.getInt("GRUPOEVENTO");
				// A signum of 0 is not negative, so zero amounts go to the first half.
				if(vlrEvento.signum() == -1){
					index = index + sizeGrupoEventos;
				}
				// The first amount for a slot is stored as it is, and later amounts in the same
				// month and slot are added to it.
				if (grupoArray[index] == null) {
					grupoArray[index] = vlrEvento;
				} else {
					grupoArray[index] = grupoArray[index].add(vlrEvento);
				}
			} while (res.next());

			// Flushes the last month, which the loop never reaches because no later reference
			// follows it.
			itemObjs = new JsonArray();
			for (int i = 0; i < sizeGrupoArray; i++) {
				item = new JsonObject();
				if (grupoArray[i] != null) {
					item.addProperty("value", grupoArray[i]);
				} else {
					item.add("value", null);
				}
				int index = i;
				if(index >= sizeGrupoEventos){
					index = index - sizeGrupoEventos;
				}
				item.addProperty("label", gruposEventos.get(index));
				itemObjs.add(item);
			}
			auxJson.addProperty("label", retornaMes(referenciaAux));
			auxJson.add("values", itemObjs);
			auxJson.addProperty("quantity", 0);
			auxJson.addProperty("unity", "Reais");
			dados.add(auxJson);
		}

		returnJson.add("data", dados);

		// The ResultSet is closed here, as in the payroll stacked chart, so it belongs to this
		// method after the call.
		res.close();
		res = null;

		JsonObject aux = null;

		String[] seriesString = Arrays.copyOf(gruposEventos.values().toArray(), gruposEventos.size(), String[].class);
		JsonArray seriesArray = new JsonArray();
		// Loops 2n times and wraps the index, so each group description appears once for the
		// positive half and once for the negative half. This keeps the series count equal to the
		// number of values per month.
		for (int i = 0; i < seriesString.length * 2; i++) {
			aux = new JsonObject();
			int index = i;
			if(index >= sizeGrupoEventos){
				index = index - sizeGrupoEventos;
			}
			aux.addProperty("label", seriesString[index]);
			seriesArray.add(aux);
		}

		returnJson.add("series", seriesArray);

		JsonArray eixosArray = new JsonArray();
		aux = new JsonObject();
		aux.addProperty("label", "Mês");
		eixosArray.add(aux);
		aux = new JsonObject();
		aux.addProperty("label", "Valores");
		eixosArray.add(aux);
		returnJson.add("axis", eixosArray);

		JsonArray unidadesArray = new JsonArray();
		aux = new JsonObject();
		aux.addProperty("unidade", "real");
		unidadesArray.add(aux);
		aux = new JsonObject();
		aux.addProperty("unidade", "reais");
		unidadesArray.add(aux);
		returnJson.add("unidades", unidadesArray);

		return returnJson;
	}

	/**
	 * Formats the timestamp's month as two digits with a new SimpleDateFormat, which uses the
	 * default time zone, and maps it to a Portuguese three-letter abbreviation. For example, a
	 * March timestamp formats as "03" and returns "Mar". The formatter is created per call, so no
	 * formatter state is shared between calls.
	 */
	@SuppressWarnings("deprecation")
	private String retornaMes(Timestamp referencia) {
		String mes = new SimpleDateFormat("MM").format(referencia);
		if (mes.equals("01")) {
			return "Jan";
		}
		if (mes.equals("02")) {
			return "Fev";
		}
		if (mes.equals("03")) {
			return "Mar";
		}
		if (mes.equals("04")) {
			return "Abr";
		}
		if (mes.equals("05")) {
			return "Mai";
		}
		if (mes.equals("06")) {
			return "Jun";
		}
		if (mes.equals("07")) {
			return "Jul";
		}
		if (mes.equals("08")) {
			return "Ago";
		}
		if (mes.equals("09")) {
			return "Set";
		}
		if (mes.equals("10")) {
			return "Out";
		}
		if (mes.equals("11")) {
			return "Nov";
		}
		if (mes.equals("12")) {
			return "Dez";
		}
		return "";
	}
}
