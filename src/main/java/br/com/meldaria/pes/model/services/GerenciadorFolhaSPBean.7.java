package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.domain.FGTSPK;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.guias.ProcessadorGuiaGPS;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.SessionBean;

public class GerenciadorFolhaSPBean extends BaseSPBean implements SessionBean {

	/**
	 * Maps a request's "tipFolha" value to the TIPFOLHA bound in getReferenciasPassadas. Nothing
	 * in this class fills it, so an unknown or absent key binds null and that query then matches
	 * no rows.
	 */
	private static HashMap<String, String> mapTipoFolhas = new HashMap<String, String>();

	/**
	 * Reads the complementary FGTS rows and splits them four ways by two flags: TIPOFGTS "N"
	 * versus any other value, and DECIMOTERCEIRO "S" versus any other value. Each of the eight
	 * keys is always present in the result and defaults to zero.
	 */
	private JsonObject getValoresSEFIPGRRF(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc,
			Timestamp datRef, String tipFolha, BigDecimal diasRef, BigDecimal diasTomador, BigDecimal percRateio, BigDecimal percFGTS) throws Exception { 

		JsonObject result = new JsonObject();
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			BigDecimal valorFGTSCPLSEFIP = BigDecimal.ZERO;
			BigDecimal baseFGTSCPLSEFIP = BigDecimal.ZERO;
			BigDecimal valorFGTS13CPLSEFIP = BigDecimal.ZERO;
			BigDecimal baseFGTS13CPLSEFIP = BigDecimal.ZERO;

			BigDecimal valorFGTSCPLGRRF = BigDecimal.ZERO;
			BigDecimal baseFGTSCPLGRRF = BigDecimal.ZERO;
			BigDecimal valorFGTS13CPLGRRF = BigDecimal.ZERO;
			BigDecimal baseFGTS13CPLGRRF = BigDecimal.ZERO;

			sql = ProcessadorGuiaGPS.getNativeSql(jdbc, "queFGTSCPL");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", datRef);
			sql.setNamedParameter("TIPFOLHA", tipFolha);
			sql.setNamedParameter("DIASREF", diasRef);
			sql.setNamedParameter("DIASTOMADOR", diasTomador);
			sql.setNamedParameter("PERCRATEIO", percRateio);

			rs = sql.executeQuery();

			// Each row overwrites its bucket rather than adding to it. If the query returns two
			// rows for the same bucket, only the last one counts.
			while (rs.next()) {
				boolean booDecimoTerceiro = "S".equals(rs.getString("DECIMOTERCEIRO"));
				boolean booSEFIP650 = "N".equals(rs.getString("TIPOFGTS"));
				BigDecimal base = rs.getBigDecimal("BASEFGTS");

				if (booSEFIP650) {
					if (!booDecimoTerceiro) {
						baseFGTSCPLSEFIP = (base != null ? base : BigDecimal.ZERO);
						// The value is the base times the percent over 100, truncated to 2 places.
						// For example, a base of 1234.56 at 8 gives 98.7648, which becomes 98.76.
						valorFGTSCPLSEFIP = FolhaUtils.trunc2(baseFGTSCPLSEFIP.multiply(percFGTS).divide(BigDecimal.valueOf(100)),2);
					} else {
						baseFGTS13CPLSEFIP = (base != null ? base : BigDecimal.ZERO);
						valorFGTS13CPLSEFIP = FolhaUtils.trunc2(baseFGTS13CPLSEFIP.multiply(percFGTS).divide(BigDecimal.valueOf(100)),2);
					}
				} else {
					if (!booDecimoTerceiro) {
						baseFGTSCPLGRRF = (base != null ? base : BigDecimal.ZERO);
						valorFGTSCPLGRRF = FolhaUtils.trunc2(baseFGTSCPLGRRF.multiply(percFGTS).divide(BigDecimal.valueOf(100)),2);
					} else {
						baseFGTS13CPLGRRF = (base != null ? base : BigDecimal.ZERO);
						valorFGTS13CPLGRRF = FolhaUtils.trunc2(baseFGTS13CPLGRRF.multiply(percFGTS).divide(BigDecimal.valueOf(100)),2);
					}
				}
			}

			result.addProperty("valorFGTSCPLSEFIP", valorFGTSCPLSEFIP);
			result.addProperty("baseFGTSCPLSEFIP", baseFGTSCPLSEFIP);

			result.addProperty("valorFGTS13CPLSEFIP", valorFGTS13CPLSEFIP);
			result.addProperty("baseFGTS13CPLSEFIP", baseFGTS13CPLSEFIP);

			result.addProperty("valorFGTSCPLGRRF", valorFGTSCPLGRRF);
			result.addProperty("baseFGTSCPLGRRF", baseFGTSCPLGRRF);

			result.addProperty("valorFGTS13CPLGRRF", valorFGTS13CPLGRRF);
			result.addProperty("baseFGTS13CPLGRRF", baseFGTS13CPLGRRF);

		} catch (Exception e) {
			throw e;
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return result;
	}

	/**
	 * Returns the VLRMULTA column of the first row only. It returns zero when there is no row or
	 * when the column is null.
	 */
	private BigDecimal getValorMultaFGTS(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef,
			String tipFolha, BigDecimal diasRef, BigDecimal diasTomador, BigDecimal percRateio) throws Exception {

		BigDecimal result = BigDecimal.ZERO;

		NativeSql sql = null;
		ResultSet rs = null;
		try {

			sql = ProcessadorGuiaGPS.getNativeSql(jdbc, "queMultaFGTS");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", datRef);
			sql.setNamedParameter("TIPFOLHA", tipFolha);
			sql.setNamedParameter("DIASREF", diasRef);
			sql.setNamedParameter("DIASTOMADOR", diasTomador);
			sql.setNamedParameter("PERCRATEIO", percRateio);
			// This query text holds macros that must be rewritten for the connection's dialect
			// before it runs. getValoresSEFIPGRRF runs its own query without this step.
			MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
			rs = sql.executeQuery();

			if (rs.next()) {
				BigDecimal multa = rs.getBigDecimal("VLRMULTA");
				if (multa != null) {
					result = multa;
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return result;

	}

	/**
	 * Reads the fiscal-region code from the company when booRegFisEmpresa is true, or from the
	 * department otherwise. It returns null when no row matches.
	 */
	private BigDecimal getCodRegFis(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codDep, boolean booRegFisEmpresa)
			throws Exception {

		BigDecimal result = null;
		NativeSql sql = null;
		ResultSet rs = null;

		try {

			sql = new NativeSql(jdbc);

			String query = "SELECT CODREGFIS FROM TFPEMP WHERE CODEMP=:CODIGO";
			sql.setNamedParameter("CODIGO", codEmp);

			// Rebinding CODIGO replaces the company code set just above, so only the department
			// code is bound on this path.
			if (!booRegFisEmpresa) {
				query = "SELECT CODREGFIS FROM TFPDEP WHERE CODDEP=:CODIGO";
				sql.setNamedParameter("CODIGO", codDep);
			}

			sql.appendSql(query);

			rs = sql.executeQuery();

			if (rs.next()) {
				result = rs.getBigDecimal("CODREGFIS");
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return result;
	}

	/**
	 * Builds the FGTS, GRRF and TOTAL arrays for display. Each array ends with a "Total:" row
	 * whose only filled value is value3. The TOTAL array holds FGTS plus GRRF, and it leaves out
	 * the "Z" and "M" amounts.
	 */
	private JsonObject getValoresFGTS(Map<Object, Object> tabVlrFGTS, Map<Object, Object> tabVlrGRRF) throws Exception {

		JsonObject result = new JsonObject();
		BigDecimal total = BigDecimal.ZERO;

		BigDecimal totalFGTS = BigDecimal.ZERO;
		BigDecimal totalGRRF = BigDecimal.ZERO;

		JsonArray campos = new JsonArray();
		JsonObject obj;

		FGTSPK pk;
		BigDecimal percentual;

		for (Map.Entry<Object, Object> entry : tabVlrFGTS.entrySet()) {

			obj = (JsonObject) entry.getValue();
			pk = (FGTSPK) entry.getKey();

			percentual = pk.getPercentual();
			String tipFol = pk.getTipFol();
			BigDecimal base = JsonUtils.getBigDecimal(obj, "BASE");
			// The FGTS amount is recomputed from the accumulated base and the key's percent,
			// truncated to 2 places. The summed VALOR stored in the map is not used here. An entry
			// whose result is zero or less is left out.
			BigDecimal valor = FolhaUtils.trunc2(base.multiply(percentual).divide(BigDecimal.valueOf(100)),2);

			if (BigDecimal.ZERO.compareTo(valor) < 0) {

				String texto = "";

				if ("D".equals(tipFol)) {
					texto = "Remuneração c/13º Sal:";
				} else if ("R".equals(tipFol)) {
					texto = "Remun. s/13º "+"Rescisão:";
				} else {
					texto = "Remuneração s/13º Sal:";
				}

				// valor cannot be null at this point, because it was computed just above.
				totalFGTS = totalFGTS.add(valor != null ? valor : BigDecimal.ZERO);
				campos.add(getJson(texto, base, percentual, valor));
			}
		}

		campos.add(getJson("Total:", null, null, totalFGTS));
		total = total.add(totalFGTS);
		
		BigDecimal totalPosterior = BigDecimal.ZERO;
		BigDecimal totalMulta = BigDecimal.ZERO;

		result.add("FGTS", campos);

		campos = null;
		campos = new JsonArray();

		for (Map.Entry<Object, Object> entry : tabVlrGRRF.entrySet()) {

			obj = (JsonObject) entry.getValue();
			pk = (FGTSPK) entry.getKey();

			percentual = pk.getPercentual();
			String tipFol = pk.getTipFol();		
			BigDecimal valor = JsonUtils.getBigDecimal(obj, "VALOR");
			BigDecimal base = JsonUtils.getBigDecimal(obj, "BASE");

			// Unlike the FGTS loop, this loop uses the summed VALOR as stored. An entry is kept if
			// its magnitude is non-zero.
			if (BigDecimal.ZERO.compareTo(valor.abs()) < 0) {
				
				// "Z" and "M" amounts are added to their own totals and never appear in the GRRF
				// rows or totals. An "X" entry falls through to the "Remuneração s/13º Sal:"
				// label.
				if ("Z".equals(tipFol)){
					totalPosterior = totalPosterior.add(valor);
				} else if ("M".equals(tipFol)){						 
			  totalMulta = totalMulta.add(valor);
				} else {
					
				String texto = "";

				if ("D".equals(tipFol)) {
					texto = "Remuneração c/13º Sal:";
				} else if ("R".equals(tipFol)) {
					texto = "Remun. s/13º "+"Rescisão:";
				} else {
					texto = "Remuneração s/13º Sal:";
				}

				totalGRRF = totalGRRF.add(valor);
				campos.add(getJson(texto, base, percentual, valor));
				}

			}

		}


		campos.add(getJson("Total:", null, null, totalGRRF));

		result.add("GRRF", campos);
		total = total.add(totalGRRF);

		campos = null;
		campos = new JsonArray();
		campos.add(getJson("Total:", null, null, total));
		result.add("TOTAL", campos);

		return result;

	}
	
	/**
	 * Builds one display row. Passing null for a value leaves that field as a JSON null.
	 */
	private JsonObject getJson(String data, BigDecimal value1, BigDecimal value2, BigDecimal value3) {
		
		JsonObject json = new JsonObject();
		json.addProperty("data", data);
		json.addProperty("value1", value1);
		json.addProperty("value2", value2);
		json.addProperty("value3", value3);
		return json;
		
	}

	/**
	 * Sorts each tabFGTS entry by TIPOFGTS into tipFol/percent buckets. "N" entries go to
	 * tabVlrFGTS. "G", "A", "Z" and "M" entries go to tabVlrGRRF. Any other TIPOFGTS is ignored.
	 */
	private void geraTabelasValores(JdbcWrapper jdbc, Map<Object, Object> tabFGTS, Map<Object, Object> tabVlrFGTS,
			Map<Object, Object> tabVlrGRRF) throws Exception {

		JsonObject obj;
		BigDecimal percentual;
		BigDecimal valor;
		BigDecimal base;

		for (Map.Entry<Object, Object> entry : tabFGTS.entrySet()) {

			obj = (JsonObject) entry.getValue();
			percentual = JsonUtils.getBigDecimal(obj, "PERCENTUAL");

			if ("N".equals(JsonUtils.getString(obj, "TIPOFGTS"))) // NORMAL

			{

				valor = JsonUtils.getBigDecimal(obj, "VALOR");
				if ((valor != null) && (valor.compareTo(BigDecimal.ZERO) != 0)) {

					base = JsonUtils.getBigDecimal(obj, "BASE");
					// Amounts are stored as absolute values, so negative adjustments add to the
					// total instead of reducing it.
					gravaTabela(tabVlrFGTS, "N", percentual, base, valor.abs());

					valor = null;
				}

				valor = JsonUtils.getBigDecimal(obj, "VALORRESC");
				if ((valor != null) && (valor.compareTo(BigDecimal.ZERO) != 0)) {

					base = JsonUtils.getBigDecimal(obj, "BASE");
					// The rescission amount reuses the plain BASE. A month with both VALOR and
					// VALORRESC therefore adds the same base to both the "N" bucket and the "R"
					// bucket.
					gravaTabela(tabVlrFGTS, "R", percentual, base, valor.abs());

					valor = null;
				}

				valor = JsonUtils.getBigDecimal(obj, "VALOR13");
				if ((valor != null) && (valor.compareTo(BigDecimal.ZERO) != 0)) {

					base = JsonUtils.getBigDecimal(obj, "BASE13");
					gravaTabela(tabVlrFGTS, "D", percentual, base, valor.abs());

					valor = null;
				}

			} else if ("G".equals(JsonUtils.getString(obj, "TIPOFGTS"))) // GRRF
			{

				valor = JsonUtils.getBigDecimal(obj, "VALOR");
				if ((valor != null) && (valor.compareTo(BigDecimal.ZERO) != 0)) {

					base = JsonUtils.getBigDecimal(obj, "BASE");
					gravaTabela(tabVlrGRRF, "N", percentual, base, valor.abs());

					valor = null;
				}

				valor = JsonUtils.getBigDecimal(obj, "VALOR13");
				if ((valor != null) && (valor.compareTo(BigDecimal.ZERO) != 0)) {

					base = JsonUtils.getBigDecimal(obj, "BASE13");
					gravaTabela(tabVlrGRRF, "D", percentual, base, valor.abs());

					valor = null;
				}

			} else if ("A".equals(JsonUtils.getString(obj, "TIPOFGTS")))
			{
				valor = JsonUtils.getBigDecimal(obj, "VALOR");
				base = JsonUtils.getBigDecimal(obj, "BASE");

				if ((valor != null) && (valor.compareTo(BigDecimal.ZERO) != 0)) {
					gravaTabela(tabVlrGRRF, "X", percentual, base, valor.abs());

					valor = null;
				}
			} else if ("Z".equals(JsonUtils.getString(obj, "TIPOFGTS"))) // Posterior
			{
				valor = JsonUtils.getBigDecimal(obj, "VALOR");
				base = JsonUtils.getBigDecimal(obj, "BASE");

				if ((valor != null) && (valor.compareTo(BigDecimal.ZERO) != 0)) {
					gravaTabela(tabVlrGRRF, "Z", percentual, base, valor.abs());

					valor = null;
				}
			} else if ("M".equals(JsonUtils.getString(obj, "TIPOFGTS"))) // Multa
			{
				valor = JsonUtils.getBigDecimal(obj, "VALOR");
				base = JsonUtils.getBigDecimal(obj, "BASE");

				if ((valor != null) && (valor.compareTo(BigDecimal.ZERO) != 0)) {
					gravaTabela(tabVlrGRRF, "M", percentual, base, valor.abs());

					valor = null;
				}
			}
		}
	}

	/**
	 * Adds the value and the base into the entry keyed by tipFol and percent, creating the entry
	 * if it is absent. Lookup depends on FGTSPK treating equal tipFol and percent as the same key.
	 */
	private void gravaTabela(Map<Object, Object> tabela, String tipFol, BigDecimal percentual, BigDecimal base,
			BigDecimal valor) throws Exception {

		FGTSPK pk = new FGTSPK(tipFol, percentual);
		JsonObject obj = (JsonObject) tabela.get(pk);
		BigDecimal val1 = BigDecimal.ZERO;
		BigDecimal val2 = BigDecimal.ZERO;

		if (obj == null) {
			obj = new JsonObject();
		} else {
			val1 = JsonUtils.getBigDecimal(obj, "VALOR");
			if (val1 == null) {
				val1 = BigDecimal.ZERO;
			}

			val2 = JsonUtils.getBigDecimal(obj, "BASE");
			if (val2 == null) {
				val1 = BigDecimal.ZERO;
			}
		}

		val1 = val1.add(valor);
		// A null base here causes a NullPointerException.
		val2 = val2.add(base);

		obj.addProperty("VALOR", val1);
		obj.addProperty("BASE", val2);

		tabela.put(pk, obj);
	}

	/**
	 * Lists the distinct earlier references, newer than none and older than dataRef, from both
	 * TFPBAS and TFPBASTESTE, newest first, formatted as MM/yyyy. Any failure is turned into an
	 * error response and, when an EJB context exists, marks the transaction for rollback.
	 */
	public void getReferenciasPassadas(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject referencias = new JsonObject();
		NativeSql sql = null;
		ResultSet res = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonArray result = new JsonArray();

			JsonObject requestBody = ctx.getJsonRequestBody();
			sql = new NativeSql(jdbc);

			sql.appendSql(" SELECT DISTINCT(REFERENCIA) FROM ( ");
			sql.appendSql(
					" SELECT DISTINCT(REFERENCIA) FROM TFPBAS WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP AND TIPFOLHA = :TIPFOLHA AND REFERENCIA < :DATAREF ");
			sql.appendSql(" UNION ");
			sql.appendSql(
					" SELECT DISTINCT(REFERENCIA) FROM TFPBASTESTE WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP AND TIPFOLHA = :TIPFOLHA AND REFERENCIA < :DATAREF ");
			sql.appendSql(") T1 ORDER BY REFERENCIA DESC");
			sql.setNamedParameter("CODFUNC", JsonUtils.getBigDecimal(requestBody, "codFunc"));
			sql.setNamedParameter("DATAREF", JsonUtils.getTimestamp(requestBody, "dataRef"));
			sql.setNamedParameter("CODEMP", JsonUtils.getBigDecimal(requestBody, "codEmp"));
			sql.setNamedParameter("TIPFOLHA", mapTipoFolhas.get(JsonUtils.getString(requestBody, "tipFolha")));

			res = sql.executeQuery();

			while (res.next()) {
				JsonObject resultJson = new JsonObject();
				// Label and value are the same month text. Two references in the same month would
				// produce duplicate entries.
				resultJson.addProperty("data", new SimpleDateFormat("MM/yyyy").format(res.getTimestamp("REFERENCIA")));
				resultJson.addProperty("value", new SimpleDateFormat("MM/yyyy").format(res.getTimestamp("REFERENCIA")));
				result.add(resultJson);
			}

			referencias = FolhaReturnObject.createSuccessReturnObject("referencias", result);

		} catch (Exception e) {
			referencias = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar as referências passadas.", e);

			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			// The response is set in finally, so the caller always gets either the list or the
			// error object.
			ctx.setJsonResponse(referencias);

			JapeSession.close(hnd);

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
