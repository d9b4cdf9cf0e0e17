/*
 * Serves a payroll band-table screen over JSON. Each public handler takes a ServiceContext, opens
 * a JapeSession and a JDBC session, and runs native SQL against TFPFAI, whose rows the SQL
 * identifies by CODTAB, REFERENCIA, TIPOTAB and LIMFAIXA. It then sets a FolhaReturnObject result
 * with ctx.setJsonResponse from its finally block. Read handlers list tables, their references, a
 * reference's band rows, the highest code and later references; write handlers insert, update,
 * delete, rename, copy forward and replicate rows. Several write paths first check TFPBAS
 * references, which the code's messages call calculated payrolls, and refuse or report those
 * references in MM/yyyy form. Handlers keep no state between calls apart from the inherited
 * context, and most of them mark it rollback-only when they catch an error.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionBean;

/**
 * Every public handler has the same shape: resources start as null, the work runs inside try, and
 * a finally sets the JSON response and releases the resources. A catch that ends in return
 * swallows the exception, so the caller sees only the exception object placed in the response.
 * Handlers that rethrow still set whatever result held at that moment.
 */
public class TabelaDeFaixaSPBean extends BaseSPBean implements SessionBean{

	private static final long serialVersionUID = -1554823682479084431L;

	/**
	 * Answers whether any TFPFAI row exists at REFERENCIA for the band type named in TIPFAIXA,
	 * returned as tabelaFaixa.temValor. Each known type maps to a fixed CODTAB; INSS also requires
	 * REFINSS = 'S'. Any other value, including a missing one, appends no code filter, so the
	 * answer becomes whether any table at all has rows at that reference.
	 */
	public void existeTabelasDeFaixasREFSimNaReferencia(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;

		JsonObject result = new JsonObject();
		JsonObject item = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();

			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
			String tipoFaixa = JsonUtils.getString(requestBody, "TIPOFAIXA");

			sql = new NativeSql(jdbc);
			// The clause ends in a space so the AND fragments below can be appended directly after
			// it.
			sql.appendSql("SELECT DISTINCT (CODTAB) AS CODTAB FROM TFPFAI WHERE REFERENCIA = :REFERENCIA ");
			sql.setNamedParameter("REFERENCIA", referencia);

			if ("INSS".equals(tipoFaixa)) {
				sql.appendSql("AND REFINSS = 'S' AND CODTAB = 1 ");
			} else {
				if ("IRRF".equals(tipoFaixa))  {
					sql.appendSql("AND CODTAB = 2 ");
				} else {
					if ("SALFAM".equals(tipoFaixa)) {
						sql.appendSql("AND CODTAB = 3 ");
					} else {
						if ("SALMIN".equals(tipoFaixa)) {
							sql.appendSql("AND CODTAB = 5 ");
						} else {
							if ("IRRF PLR".equals(tipoFaixa)) {
								sql.appendSql("AND CODTAB = 12 ");
							}
						}
					}
				}
			}

			res = sql.executeQuery();

			// Only existence matters, so the cursor is advanced once and the value read is
			// ignored.
			item.addProperty("temValor", res.next());

			result = FolhaReturnObject.createSuccessReturnObject("tabelaFaixa", item);

		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Algo incomum aconteceu# ao verificar se existe tabela de faixa com marcação REFISS = 'S' ", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			// Returning here swallows the exception; the finally block still sets the exception
			// object built above as the response.
			return;
		} finally {
			// The response is set before the session is closed and the statement released, so it
			// is already in place if one of those cleanup calls throws.
			ctx.setJsonResponse(result);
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

	/**
	 * Lists each distinct table across all references, joining TFPTTB to get the description of
	 * its type. GROUP BY over the four selected columns collapses the per-band, per-reference rows
	 * into one entry per combination. A table whose description differs between references
	 * therefore appears once per description.
	 */
	public void getListaDasTabelasDeFaixas(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;

		JsonObject resultJson = null;
		JsonObject tabelas = new JsonObject();
		JsonArray result = new JsonArray();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT FAI.CODTAB, FAI.TIPOTAB, FAI.DESCRTAB, TTB.DESCRTAB AS DESCRTIPOTAB\r\n");
			sql.appendSql("FROM TFPFAI FAI\r\n");
			sql.appendSql("INNER JOIN TFPTTB TTB ON FAI.TIPOTAB = TTB.TIPOTAB\r\n");
			sql.appendSql("GROUP BY FAI.CODTAB, FAI.TIPOTAB, FAI.DESCRTAB, TTB.DESCRTAB\r\n");
			sql.appendSql("ORDER BY FAI.CODTAB, FAI.TIPOTAB, FAI.DESCRTAB, TTB.DESCRTAB");

			res = sql.executeQuery();

			while (res.next()) {
				resultJson = new JsonObject();
				// Every column is read as a string, so CODTAB reaches the JSON as text here, while
				// getReferenciasFuturas sends it as a number.
				resultJson.addProperty("CODTAB", res.getString("CODTAB"));
				resultJson.addProperty("TIPOTAB", res.getString("TIPOTAB"));
				resultJson.addProperty("DESCRTAB", res.getString("DESCRTAB"));
				resultJson.addProperty("DESCRTIPOTAB", res.getString("DESCRTIPOTAB"));

				result.add(resultJson);
			}

			tabelas = FolhaReturnObject.createSuccessReturnObject("tabelas", result);

		} catch (Exception e) {
			tabelas = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar as tabelas de faixas", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(tabelas);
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

	/**
	 * Returns the distinct references of table codigoTabela, newest first, each as { REFERENCIA }
	 * in the driver's string form. The code is bound as a string, and an unknown code gives an
	 * empty array, not an error.
	 */
	public void getReferenciasTabela(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;

		JsonObject resultJson = null;
		JsonObject referencias = new JsonObject();
		JsonArray result = new JsonArray();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			String codigoTabela = JsonUtils.getString(requestBody, "codigoTabela");

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT DISTINCT(REFERENCIA)\r\n");
			sql.appendSql("FROM TFPFAI\r\n");
			sql.appendSql("WHERE CODTAB = :CODTAB\r\n");
			sql.appendSql("ORDER BY REFERENCIA DESC");

			sql.setNamedParameter("CODTAB", codigoTabela);

			res = sql.executeQuery();

			while (res.next()) {
				resultJson = new JsonObject();
				resultJson.addProperty("REFERENCIA", res.getString("REFERENCIA"));

				result.add(resultJson);
			}

			referencias = FolhaReturnObject.createSuccessReturnObject("referencias", result);

		} catch (Exception e) {
			referencias = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar as referências da tabela", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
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

	/**
	 * Returns all band rows of one table at one reference, with LIMFAIXA and VALOR1 to VALOR11 as
	 * numbers, plus one top-level REFINSS flag. The query has no ORDER BY, so rows come in
	 * whatever order the database returns.
	 */
	public void getValoresTabelaPelaReferencia(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;

		JsonObject resultJson = null;
		JsonObject valores = new JsonObject();
		JsonArray result = new JsonArray();
		String REFINSS = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			String codigoTabela = JsonUtils.getString(requestBody, "codigoTabela");
			String referencia = JsonUtils.getString(requestBody, "referencia");

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT LIMFAIXA, VALOR1, VALOR2, VALOR3, VALOR4, VALOR5, VALOR6,\r\n");
			sql.appendSql("VALOR7, VALOR8, VALOR9, VALOR10, VALOR11, REFINSS\r\n");
			sql.appendSql("FROM TFPFAI\r\n");
			sql.appendSql("WHERE CODTAB = :CODTAB AND REFERENCIA = :REFERENCIA");

			sql.setNamedParameter("CODTAB", codigoTabela);
			sql.setNamedParameter("REFERENCIA", referencia);

			res = sql.executeQuery();

			while (res.next()) {
				resultJson = new JsonObject();
				resultJson.addProperty("LIMFAIXA", res.getBigDecimal("LIMFAIXA"));
				resultJson.addProperty("VALOR1", res.getBigDecimal("VALOR1"));
				resultJson.addProperty("VALOR2", res.getBigDecimal("VALOR2"));
				resultJson.addProperty("VALOR3", res.getBigDecimal("VALOR3"));
				resultJson.addProperty("VALOR4", res.getBigDecimal("VALOR4"));
				resultJson.addProperty("VALOR5", res.getBigDecimal("VALOR5"));
				resultJson.addProperty("VALOR6", res.getBigDecimal("VALOR6"));
				resultJson.addProperty("VALOR7", res.getBigDecimal("VALOR7"));
				resultJson.addProperty("VALOR8", res.getBigDecimal("VALOR8"));
				resultJson.addProperty("VALOR9", res.getBigDecimal("VALOR9"));
				resultJson.addProperty("VALOR10", res.getBigDecimal("VALOR10"));
				resultJson.addProperty("VALOR11", res.getBigDecimal("VALOR11"));

				// REFINSS is stored on every row but reported once. The first non-null value read
				// wins, and later rows are not compared with it. With no rows it stays null and is
				// added as a JSON null.
				if (REFINSS == null)
					REFINSS = res.getString("REFINSS");

				result.add(resultJson);
			}

			valores = FolhaReturnObject.createSuccessReturnObject("valores", result);
			// Added to the wrapper built by createSuccessReturnObject, beside the valores key, not
			// inside each row.
			valores.addProperty("REFINSS", REFINSS);

		} catch (Exception e) {
			valores = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar os valores da tabela para essa referência", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(valores);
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

	/**
	 * Returns the largest CODTAB in TFPFAI as maiorCodigo.CODTAB.
	 */
	public void getMaiorCodigo(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;

		JsonObject resultJson = null;
		JsonObject maiorCodigo = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT MAX(CODTAB) AS CODT\r\n");
			sql.appendSql("FROM TFPFAI");

			res = sql.executeQuery();

			// MAX without GROUP BY always yields one row, so this loop runs once. On an empty
			// table that row holds NULL, and Gson stores CODTAB as JSON null.
			while (res.next()) {
				resultJson = new JsonObject();
				resultJson.addProperty("CODTAB", res.getBigDecimal("CODT"));
			}

			maiorCodigo = FolhaReturnObject.createSuccessReturnObject("maiorCodigo", resultJson);

		} catch (Exception e) {
			maiorCodigo = FolhaReturnObject.createExceptionReturnObject("#Falha# ao buscar o maior valor de código das tabelas", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(maiorCodigo);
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

	/**
	 * Takes tabelaSelecionada with CODTAB and a REFERENCIA in dd/MM/yyyy form and returns the
	 * references of that code strictly later than it, newest first. It returns one entry per
	 * distinct combination of reference, description and type.
	 */
	public void getReferenciasFuturas(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;

		JsonObject resultJson = null;
		JsonObject tabelas = new JsonObject();
		JsonArray result = new JsonArray();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject tabela = JsonUtils.getJsonObject(requestBody, "tabelaSelecionada");
			BigDecimal CODTAB = JsonUtils.getBigDecimal(tabela, "CODTAB");
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
			// SimpleDateFormat is lenient by default, so an out-of-range day such as 32 rolls into
			// the next month instead of failing. Text that does not parse at all throws
			// ParseException, which lands in the catch.
			Date parsedDate = dateFormat.parse(JsonUtils.getString(tabela, "REFERENCIA"));
			Timestamp REFERENCIA_TIMESTAMP = new Timestamp(parsedDate.getTime());

			sql = new NativeSql(jdbc);
			sql.setNamedParameter("CODTAB", CODTAB);
			sql.setNamedParameter("REFERENCIA", REFERENCIA_TIMESTAMP);

			sql.appendSql("SELECT CODTAB, DESCRTAB, REFERENCIA, TIPOTAB FROM TFPFAI ");
			sql.appendSql("WHERE CODTAB = :CODTAB AND REFERENCIA > :REFERENCIA ");
			sql.appendSql("GROUP BY REFERENCIA, CODTAB, DESCRTAB, TIPOTAB ");
			sql.appendSql("ORDER BY REFERENCIA DESC");

			res = sql.executeQuery();

			while (res.next()) {
				resultJson = new JsonObject();
				resultJson.addProperty("CODTAB", res.getBigDecimal("CODTAB"));
				resultJson.addProperty("DESCRTAB", res.getString("DESCRTAB"));
				// REFERENCIA goes back in the driver's string form. If an entry is fed back to
				// atualizarReferenciasFuturas, Timestamp.valueOf there accepts only the
				// yyyy-[m]m-[d]d hh:mm:ss[.f...] layout.
				resultJson.addProperty("REFERENCIA", res.getString("REFERENCIA"));
				resultJson.addProperty("TIPOTAB", res.getString("TIPOTAB"));

				result.add(resultJson);
			}

			tabelas = FolhaReturnObject.createSuccessReturnObject("referencias", result);

		} catch (Exception e) {
			tabelas = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar as referências das tabelas de faixas", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(tabelas);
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

	/**
	 * Rewrites the band rows of several references of one table with a single set of values. For
	 * each entry of referenciasFuturas it deletes every row at that code and reference, then
	 * inserts each row of updatedValores, stamping all of them with the REFINSS taken from
	 * tabelaINSS. A reference that has a TIPFOLHA = 'N' entry in TFPBAS is skipped and reported in
	 * a warning, and the rest of the request still runs.
	 */
	public void atualizarReferenciasFuturas(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		JsonObject resultJson = new JsonObject();
		JsonArray referenciasFuturas = null;
		JsonArray updatedValores = null;
		String REFINSS = null;

		// Used only as a set of references: every value put in is true, and only containsKey is
		// consulted.
		Map<Timestamp, Boolean> resultTFPBAS = new HashMap<Timestamp, Boolean>();
		NativeSql sqlTFPBAS = null;
		ResultSet resTFPBAS = null;

		NativeSql sqlExcluirReferenciaFutura = null;
		NativeSql sqlInserirReferencia = null;

		List<String> referenciasInvalidas = new ArrayList<String>();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			referenciasFuturas = (JsonArray) JsonUtils.getJsonElement(requestBody, "referenciasFuturas");
			updatedValores = (JsonArray) JsonUtils.getJsonElement(requestBody, "updatedValores");
			REFINSS = JsonUtils.getString(requestBody, "tabelaINSS");

			sqlTFPBAS = new NativeSql(jdbc);
			sqlTFPBAS.appendSql("SELECT DISTINCT(REFERENCIA) FROM TFPBAS WHERE TIPFOLHA = 'N' ORDER BY REFERENCIA DESC");

			resTFPBAS = sqlTFPBAS.executeQuery();

			while (resTFPBAS.next()) {
				// Lookups rely on Timestamp.equals, so a reference counts as blocked only if it
				// equals the TFPBAS value to the nanosecond, time of day included.
				resultTFPBAS.put(resTFPBAS.getTimestamp("REFERENCIA"), true);
			}

			// Both statements are built once and rebound on every pass. Deleting and then
			// inserting replaces a reference's whole band set, so bands left out of updatedValores
			// disappear from that reference.
			sqlExcluirReferenciaFutura = new NativeSql(jdbc);
			sqlExcluirReferenciaFutura.appendSql("DELETE FROM TFPFAI ");
			sqlExcluirReferenciaFutura.appendSql("WHERE CODTAB = :CODTAB AND REFERENCIA = :REFERENCIA");

			sqlInserirReferencia = new NativeSql(jdbc);
			sqlInserirReferencia.appendSql("INSERT INTO TFPFAI (CODTAB, REFERENCIA, LIMFAIXA, DESCRTAB, VALOR1, VALOR2, VALOR3, ");
			sqlInserirReferencia.appendSql("VALOR4, VALOR5, VALOR6, TIPOTAB, DTALTER, VALOR7, VALOR8, VALOR9, VALOR10, VALOR11, REFINSS) ");
			sqlInserirReferencia.appendSql("VALUES (:CODTAB, :REFERENCIA, :LIMFAIXA, :DESCRTAB, :VALOR1, :VALOR2, :VALOR3, ");
			sqlInserirReferencia.appendSql(":VALOR4, :VALOR5, :VALOR6, :TIPOTAB, :DTALTER, :VALOR7, :VALOR8, :VALOR9, :VALOR10, :VALOR11, :REFINSS)");

			Iterator<JsonElement> iterator = referenciasFuturas.iterator();

			while (iterator.hasNext()) {
				JsonObject referenciaFutura = iterator.next().getAsJsonObject();
				BigDecimal CODTAB = JsonUtils.getBigDecimal(referenciaFutura, "CODTAB");
				String DESCRTAB = JsonUtils.getString(referenciaFutura, "DESCRTAB");
				// Timestamp.valueOf throws IllegalArgumentException for text that is not in JDBC
				// timestamp layout. That ends the loop in the catch, which marks the transaction
				// rollback-only when context is set, including any references already rewritten in
				// this call.
				Timestamp REFERENCIA_TIMESTAMP = Timestamp.valueOf(JsonUtils.getString(referenciaFutura, "REFERENCIA"));
				String TIPOTAB = JsonUtils.getString(referenciaFutura, "TIPOTAB");
				// Taken once per reference, so the rows of different references in one call can
				// carry slightly different DTALTER values.
				Timestamp DTALTER = TimeUtils.getNow();
				Boolean possuiReferenciaTFPBAS = false;

				if (resultTFPBAS.containsKey(REFERENCIA_TIMESTAMP)) {
					SimpleDateFormat dateFormatAlert = new SimpleDateFormat("MM/yyyy");
					referenciasInvalidas.add(dateFormatAlert.format(REFERENCIA_TIMESTAMP));
					possuiReferenciaTFPBAS = true;
				}

				if (!possuiReferenciaTFPBAS) {
					sqlExcluirReferenciaFutura.setNamedParameter("CODTAB", CODTAB);
					sqlExcluirReferenciaFutura.setNamedParameter("DESCRTAB", DESCRTAB);
					sqlExcluirReferenciaFutura.setNamedParameter("REFERENCIA", REFERENCIA_TIMESTAMP);
					sqlExcluirReferenciaFutura.setNamedParameter("TIPOTAB", TIPOTAB);
					sqlExcluirReferenciaFutura.setNamedParameter("DTALTER", DTALTER);

					sqlExcluirReferenciaFutura.executeUpdate();

					// A fresh iterator for each reference replays the same updatedValores rows
					// into every reference that is not blocked.
					Iterator<JsonElement> iteratorValores = updatedValores.iterator();

					while (iteratorValores.hasNext()) {
						JsonObject valoresFaixa = iteratorValores.next().getAsJsonObject();
						BigDecimal LIMFAIXA = JsonUtils.getBigDecimal(valoresFaixa, "LIMFAIXA");
						BigDecimal VALOR1 = JsonUtils.getBigDecimal(valoresFaixa, "VALOR1");
						BigDecimal VALOR2 = JsonUtils.getBigDecimal(valoresFaixa, "VALOR2");
						BigDecimal VALOR3 = JsonUtils.getBigDecimal(valoresFaixa, "VALOR3");
						BigDecimal VALOR4 = JsonUtils.getBigDecimal(valoresFaixa, "VALOR4");
						BigDecimal VALOR5 = JsonUtils.getBigDecimal(valoresFaixa, "VALOR5");
						BigDecimal VALOR6 = JsonUtils.getBigDecimal(valoresFaixa, "VALOR6");
						BigDecimal VALOR7 = JsonUtils.getBigDecimal(valoresFaixa, "VALOR7");
						BigDecimal VALOR8 = JsonUtils.getBigDecimal(valoresFaixa, "VALOR8");
						BigDecimal VALOR9 = JsonUtils.getBigDecimal(valoresFaixa, "VALOR9");
						BigDecimal VALOR10 = JsonUtils.getBigDecimal(valoresFaixa, "VALOR10");
						BigDecimal VALOR11 = JsonUtils.getBigDecimal(valoresFaixa, "VALOR11");
						BigDecimal OLDLIMFAIXA = JsonUtils.getBigDecimal(valoresFaixa, "OLDLIMFAIXA");

						sqlInserirReferencia.setNamedParameter("LIMFAIXA", LIMFAIXA);
						sqlInserirReferencia.setNamedParameter("OLDLIMFAIXA", OLDLIMFAIXA);
						sqlInserirReferencia.setNamedParameter("VALOR1", VALOR1);
						sqlInserirReferencia.setNamedParameter("VALOR2", VALOR2);
						sqlInserirReferencia.setNamedParameter("VALOR3", VALOR3);
						sqlInserirReferencia.setNamedParameter("VALOR4", VALOR4);
						sqlInserirReferencia.setNamedParameter("VALOR5", VALOR5);
						sqlInserirReferencia.setNamedParameter("VALOR6", VALOR6);
						sqlInserirReferencia.setNamedParameter("VALOR7", VALOR7);
						sqlInserirReferencia.setNamedParameter("VALOR8", VALOR8);
						sqlInserirReferencia.setNamedParameter("VALOR9", VALOR9);
						sqlInserirReferencia.setNamedParameter("VALOR10", VALOR10);
						sqlInserirReferencia.setNamedParameter("VALOR11", VALOR11);
						sqlInserirReferencia.setNamedParameter("CODTAB", CODTAB);
						sqlInserirReferencia.setNamedParameter("DESCRTAB", DESCRTAB);
						sqlInserirReferencia.setNamedParameter("REFERENCIA", REFERENCIA_TIMESTAMP);
						sqlInserirReferencia.setNamedParameter("TIPOTAB", TIPOTAB);
						sqlInserirReferencia.setNamedParameter("DTALTER", DTALTER);
						sqlInserirReferencia.setNamedParameter("REFINSS", REFINSS);

						sqlInserirReferencia.executeUpdate();
					}
				}

			}

			// Blocked references are joined with ", ", so two blocked entries A and B give
			// "...referência(s)# A, B por haver...". The result is still a success object, so
			// rewrites already done for other references are kept.
			if (referenciasInvalidas.size() > 0) {
				StringBuilder responseMessage = new StringBuilder();
				responseMessage.append("Não foi possível #atualizar# as tabelas de faixa da(s) #referência(s)# ");
				for (int i = 0; i < referenciasInvalidas.size(); i++) {
					responseMessage.append(referenciasInvalidas.get(i));
					if (i < referenciasInvalidas.size() - 1) {
						responseMessage.append(", ");
					}
				}
				responseMessage.append(" por haver folhas #mensais calculadas#. Exclui-las antes da atualização das tabelas.");

				JsonObject responseAlerta = new JsonObject();
				responseAlerta.addProperty("mensagem", responseMessage.toString());

				resultJson = FolhaReturnObject.createSuccessReturnObject("alerta", responseAlerta);
			} else {
				// With nothing blocked, the payload is the empty resultJson created at the start,
				// placed under valorId.
				resultJson = FolhaReturnObject.createSuccessReturnObject("valorId", resultJson);
			}

		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("#Erro# ao alterar valores da tabela.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(resultJson);
			JapeSession.close(hnd);
			jdbc.closeSession();

			if (sqlTFPBAS != null) {
				NativeSql.releaseResources(sqlTFPBAS);
				sqlTFPBAS = null;
			}
			if (resTFPBAS != null) {
				resTFPBAS.close();
				resTFPBAS = null;
			}

			if (sqlExcluirReferenciaFutura != null) {
				NativeSql.releaseResources(sqlExcluirReferenciaFutura);
				sqlExcluirReferenciaFutura = null;
			}

			if (sqlInserirReferencia != null) {
				NativeSql.releaseResources(sqlInserirReferencia);
				sqlInserirReferencia = null;
			}

		}
	}

	/**
	 * Applies one operation, chosen by operacao, to every row of valores for the table in
	 * tabelaSelecionada: adicao inserts, edicao updates and remocao deletes. All rows share the
	 * table's CODTAB, REFERENCIA, TIPOTAB and description, and the REFINSS taken from tabelaINSS.
	 */
	public void saveOrDropTabela(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		JsonObject resultJson = new JsonObject();
		NativeSql sql = null;
		ResultSet res = null;

		String operacao = null;
		String REFINSS = null;
		JsonArray valores = null;

		List<Timestamp> resultTFPBAS = new ArrayList<Timestamp>();
		NativeSql sqlTFPBAS = null;
		ResultSet resTFPBAS = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject tabela = JsonUtils.getJsonObject(requestBody, "tabelaSelecionada");
			valores = (JsonArray) JsonUtils.getJsonElement(requestBody, "valores");
			operacao = JsonUtils.getString(requestBody, "operacao");

			REFINSS = JsonUtils.getString(requestBody, "tabelaINSS");
			
			BigDecimal CODTAB = JsonUtils.getBigDecimal(tabela, "CODTAB");
			String DESCRTAB = JsonUtils.getString(tabela, "DESCRTAB");
			String DESCRTIPOTAB = JsonUtils.getString(tabela, "DESCRTIPOTAB");
			String REFERENCIA = JsonUtils.getString(tabela, "REFERENCIA");
			String TIPOTAB = JsonUtils.getString(tabela, "TIPOTAB");
			Timestamp DTALTER = TimeUtils.getNow();

			// Only edits are checked against TFPBAS. For additions and removals the list stays
			// empty, so the loop below does nothing.
			if ("edicao".equals(operacao)) {
				sqlTFPBAS = new NativeSql(jdbc);
				sqlTFPBAS.appendSql("SELECT DISTINCT(REFERENCIA) FROM TFPBAS WHERE TIPFOLHA = 'N' ORDER BY REFERENCIA DESC");

				resTFPBAS = sqlTFPBAS.executeQuery();

				while (resTFPBAS.next()) {
					resultTFPBAS.add(resTFPBAS.getTimestamp("REFERENCIA"));
				}
			}

			for (int i = 0; i < resultTFPBAS.size(); i++) {
				Timestamp referenciaElementoTFPBAS = resultTFPBAS.get(i);

				// REFERENCIA is converted on each pass. When it equals a TIPFOLHA = 'N' reference,
				// the whole request is refused with PES_E01642 before any row is written.
				if (referenciaElementoTFPBAS.compareTo(TimeUtils.toTimestamp(REFERENCIA)) == 0) {
					StringBuilder messageException = new StringBuilder();
					SimpleDateFormat dateFormat = new SimpleDateFormat("MM/yyyy");
					String dateformated = dateFormat.format(TimeUtils.toTimestamp(REFERENCIA));

					messageException.append("Não serão atualizados os dados da referência ");
					messageException.append(dateformated);
					messageException.append(" por haver folhas #mensais calculadas#. Exclui-las antes da atualização das tabelas.");

					// The thrown exception reaches the catch, which picks the edit message because
					// operacao is edicao on this path.
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01642", new Exception(messageException.toString()));
				}
			}

			sql = new NativeSql(jdbc);

			Iterator<JsonElement> iterator = valores.iterator();
			while (iterator.hasNext()) {
				JsonObject valoresFaixa = iterator.next().getAsJsonObject();
				BigDecimal LIMFAIXA = JsonUtils.getBigDecimal(valoresFaixa, "LIMFAIXA");
				BigDecimal VALOR1 = JsonUtils.getBigDecimal(valoresFaixa, "VALOR1");
				BigDecimal VALOR2 = JsonUtils.getBigDecimal(valoresFaixa, "VALOR2");
				BigDecimal VALOR3 = JsonUtils.getBigDecimal(valoresFaixa, "VALOR3");
				BigDecimal VALOR4 = JsonUtils.getBigDecimal(valoresFaixa, "VALOR4");
				BigDecimal VALOR5 = JsonUtils.getBigDecimal(valoresFaixa, "VALOR5");
				BigDecimal VALOR6 = JsonUtils.getBigDecimal(valoresFaixa, "VALOR6");
				BigDecimal VALOR7 = JsonUtils.getBigDecimal(valoresFaixa, "VALOR7");
				BigDecimal VALOR8 = JsonUtils.getBigDecimal(valoresFaixa, "VALOR8");
				BigDecimal VALOR9 = JsonUtils.getBigDecimal(valoresFaixa, "VALOR9");
				BigDecimal VALOR10 = JsonUtils.getBigDecimal(valoresFaixa, "VALOR10");
				BigDecimal VALOR11 = JsonUtils.getBigDecimal(valoresFaixa, "VALOR11");
				BigDecimal OLDLIMFAIXA = JsonUtils.getBigDecimal(valoresFaixa, "OLDLIMFAIXA");

				sql.setNamedParameter("LIMFAIXA", LIMFAIXA);
				sql.setNamedParameter("OLDLIMFAIXA", OLDLIMFAIXA);
				sql.setNamedParameter("VALOR1", VALOR1);
				sql.setNamedParameter("VALOR2", VALOR2);
				sql.setNamedParameter("VALOR3", VALOR3);
				sql.setNamedParameter("VALOR4", VALOR4);
				sql.setNamedParameter("VALOR5", VALOR5);
				sql.setNamedParameter("VALOR6", VALOR6);
				sql.setNamedParameter("VALOR7", VALOR7);
				sql.setNamedParameter("VALOR8", VALOR8);
				sql.setNamedParameter("VALOR9", VALOR9);
				sql.setNamedParameter("VALOR10", VALOR10);
				sql.setNamedParameter("VALOR11", VALOR11);
				sql.setNamedParameter("CODTAB", CODTAB);
				sql.setNamedParameter("DESCRTAB", DESCRTAB);
				sql.setNamedParameter("DESCRTIPOTAB", DESCRTIPOTAB);
				sql.setNamedParameter("REFERENCIA", REFERENCIA);
				sql.setNamedParameter("TIPOTAB", TIPOTAB);
				sql.setNamedParameter("DTALTER", DTALTER);
				sql.setNamedParameter("REFINSS", REFINSS);

				// One NativeSql serves every row. Its SQL text is cleared and rebuilt for each row
				// because rows in the same request can need different statements.
				sql.resetSqlBuf();

				// has only tests whether the key is present, so a VALORESNOVOS key with any value
				// turns that row into an insert even under edicao. This is how an edit can add new
				// bands.
				if ("adicao".equals(operacao) || valoresFaixa.has("VALORESNOVOS")) {
					sql.appendSql("INSERT INTO TFPFAI (CODTAB, REFERENCIA, LIMFAIXA, DESCRTAB, VALOR1, VALOR2, VALOR3,\r\n");
					sql.appendSql("VALOR4, VALOR5, VALOR6, TIPOTAB, DTALTER, VALOR7, VALOR8, VALOR9, VALOR10, VALOR11, REFINSS)\r\n");
					sql.appendSql("VALUES (:CODTAB, :REFERENCIA, :LIMFAIXA, :DESCRTAB, :VALOR1, :VALOR2, :VALOR3,\r\n");
					sql.appendSql(":VALOR4, :VALOR5, :VALOR6, :TIPOTAB, :DTALTER, :VALOR7, :VALOR8, :VALOR9, :VALOR10, :VALOR11, :REFINSS)");
				} else {
					if ("edicao".equals(operacao)) {
						sql.appendSql("UPDATE TFPFAI\r\n");
						sql.appendSql("SET LIMFAIXA = :LIMFAIXA, VALOR1 = :VALOR1, VALOR2 = :VALOR2, VALOR3 = :VALOR3, VALOR4 = :VALOR4,\r\n");
						sql.appendSql("VALOR5 = :VALOR5, VALOR6 = :VALOR6, VALOR7 = :VALOR7, VALOR8 = :VALOR8,\r\n");
						sql.appendSql("VALOR9 = :VALOR9, VALOR10 = :VALOR10, VALOR11 = :VALOR11, REFINSS = :REFINSS\r\n");
						// Matching on OLDLIMFAIXA while setting LIMFAIXA lets an edit move a
						// band's limit. For example, a row sent with OLDLIMFAIXA 1000 and LIMFAIXA
						// 1200 updates the row stored at 1000.
						sql.appendSql("WHERE CODTAB = :CODTAB AND REFERENCIA = :REFERENCIA AND TIPOTAB = :TIPOTAB AND LIMFAIXA = :OLDLIMFAIXA");
					} else if ("remocao".equals(operacao)) {
						sql.appendSql("DELETE FROM TFPFAI\r\n");
						// Removal matches a band by its current LIMFAIXA, so deletes do not use
						// OLDLIMFAIXA.
						sql.appendSql("WHERE CODTAB = :CODTAB AND REFERENCIA = :REFERENCIA AND TIPOTAB = :TIPOTAB AND LIMFAIXA = :LIMFAIXA");
					}
				}

				sql.executeUpdate();
			}

			// The response echoes the request's valores array unchanged.
			resultJson = FolhaReturnObject.createSuccessReturnObject("valorId", valores);

		} catch (Exception e) {
			// Any operacao other than adicao or edicao, remocao included, gets the delete message.
			if ("adicao".equals(operacao)) {
				resultJson = FolhaReturnObject.createExceptionReturnObject("#Erro# ao salvar nova tabela de faixa.", e);
			} else if ("edicao".equals(operacao)) {
				resultJson = FolhaReturnObject.createExceptionReturnObject("#Erro# ao alterar valores da tabela.", e);
			} else {
				resultJson = FolhaReturnObject.createExceptionReturnObject("#Erro# ao deletar valores da tabela.", e);
			}
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(resultJson);
			JapeSession.close(hnd);
			jdbc.closeSession();

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
			
			if (sqlTFPBAS != null) {
				NativeSql.releaseResources(sqlTFPBAS);
				sqlTFPBAS = null;
			}
			if (resTFPBAS != null) {
				resTFPBAS.close();
				resTFPBAS = null;
			}
		}
	}

	/**
	 * Sets DESCRTAB on every row of CODTAB, across all references and bands, so the new name
	 * applies to every reference of the table.
	 */
	public void renomearTabela(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		JsonObject resultJson = new JsonObject();
		NativeSql sql = null;
		ResultSet res = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject tabela = JsonUtils.getJsonObject(requestBody, "tabelaSelecionada");
			BigDecimal CODTAB = JsonUtils.getBigDecimal(tabela, "CODTAB");
			String DESCRTAB = JsonUtils.getString(tabela, "DESCRTAB");

			sql = new NativeSql(jdbc);

			sql.setNamedParameter("CODTAB", CODTAB);
			sql.setNamedParameter("DESCRTAB", DESCRTAB);

			sql.resetSqlBuf();

			sql.appendSql("UPDATE TFPFAI ");
			sql.appendSql("SET DESCRTAB = :DESCRTAB ");
			sql.appendSql("WHERE CODTAB = :CODTAB");

			// The boolean from executeUpdate chooses between the success and error texts. Both are
			// wrapped as a success object, so callers have to read resultado to tell them apart.
			boolean response = sql.executeUpdate();

			JsonObject retorno = new JsonObject();
			retorno.addProperty("resultado", response ? "sucesso" : "erro");
			retorno.addProperty("message", response ? "Sucesso! A tabela " + CODTAB + " foi renomeada." : "Erro ao renomear tabela " + CODTAB + "!");
			resultJson = FolhaReturnObject.createSuccessReturnObject("retorno", retorno);

		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("#Erro# ao alterar valores da tabela.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(resultJson);
			JapeSession.close(hnd);
			jdbc.closeSession();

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
	 * Deletes every row of the CODTAB given at the top level of the body, across all references.
	 * Unlike most handlers, its catch prints the stack trace and leaves the rollback flag
	 * untouched.
	 */
	public void excluiTabela(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		NativeSql sql = null;

		try {

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codTab = null;

			// The presence check runs before the conversion, so a missing CODTAB is reported with
			// the registered PES_E01595 error and no null is bound.
			if (!requestBody.has("CODTAB"))
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01595", new Exception("Código de tabela não informado."));

			codTab = JsonUtils.getBigDecimal(requestBody, "CODTAB");

			sql = new NativeSql(jdbc);
			sql.appendSql("DELETE FROM TFPFAI WHERE CODTAB=:CODTAB");
			sql.setNamedParameter("CODTAB", codTab);

			boolean response = sql.executeUpdate();

			JsonObject retorno = new JsonObject();
			retorno.addProperty("resultado", response ? "sucesso" : "erro");
			retorno.addProperty("message", response ? "Sucesso! A tabela " + codTab + " foi excluída." : "Erro ao excluir tabela " + codTab + "!");
			result = FolhaReturnObject.createSuccessReturnObject("retorno", retorno);

		} catch (Exception e) {
			e.printStackTrace();
			result = FolhaReturnObject.createExceptionReturnObject("Erro ao excluir tabela!", e);
			return;
		} finally {
			// Cleanup runs in reverse order of acquisition, and the response is set last.
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Copies the band rows of codTab at refBase into deReferencia, or into every step from
	 * deReferencia through ateReferencia, using the statement loaded from
	 * sql/queDuplicaValoresTabFaixa.sql. A target is skipped if the code already has rows there or
	 * if TFPBAS has any entry there. Skipped targets are listed in the returned message.
	 */
	public void duplicaValores(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		NativeSql sqlCheck = null;
		NativeSql sqlInsert = null;
		ResultSet res = null;

		JsonObject response = new JsonObject();
		Timestamp refAddMonth = null;
		StringBuilder referenciasComValoresBuilder = new StringBuilder();
		StringBuilder referenciasComCalculoBuilder = new StringBuilder();
		boolean temTabFaixa = false;
		boolean temCalculo = false;

		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			// The parameters sit under answer in the request body, not at its top level.
			JsonObject requestBody = ctx.getJsonRequestBody().get("answer").getAsJsonObject();

			BigDecimal codTab = JsonUtils.getBigDecimal(requestBody, "codTab");
			Timestamp refBase = JsonUtils.getTimestamp(requestBody, "refBase");

			Timestamp deReferenciaTimestamp = JsonUtils.getTimestamp(requestBody, "deReferencia");
			Timestamp ateReferenciaTimestamp = JsonUtils.getTimestamp(requestBody, "ateReferencia");

			int count = 0;

			sqlCheck = new NativeSql(jdbc);
			sqlCheck.appendSql("SELECT DISTINCT (REFERENCIA) FROM TFPFAI WHERE CODTAB = :CODTAB ORDER BY REFERENCIA DESC");
			sqlCheck.setNamedParameter("CODTAB", codTab);
			res = sqlCheck.executeQuery();

			// Used as a set of the references codTab already has; every value put in is true.
			HashMap<Timestamp, Boolean> referenciasCodTab = new HashMap<>();

			while (res.next()) {
				referenciasCodTab.put(res.getTimestamp("REFERENCIA"), true);
			}
			// The first query's results are all read into memory before its statement is released,
			// so the loop below issues no further reads on it.
			NativeSql.releaseResources(sqlCheck);
			sqlCheck.resetSqlBuf();

			// Unlike the TFPBAS checks in atualizarReferenciasFuturas and saveOrDropTabela, this
			// set covers every TIPFOLHA.
			HashMap<Timestamp, Boolean> referenciasCalculo = getReferenciasCalculo(jdbc);

			if (ateReferenciaTimestamp != null) {
				// Each target is deReferencia offset by count through TimeUtils.dataAdd, not the
				// previous target offset again. Every step is taken from the same base, and count
				// 0 yields deReferencia itself, so the start is included.
				refAddMonth = TimeUtils.dataAdd(deReferenciaTimestamp, count, 2);
				// The end is included. If ateReferencia is before deReferencia, nothing is
				// processed and the response is a plain success.
				while (refAddMonth.before(ateReferenciaTimestamp) || refAddMonth.equals(ateReferenciaTimestamp)) {

					// Both lookups use Timestamp.equals, so a target must match a stored reference
					// exactly, time of day included.
					temTabFaixa = referenciasCodTab.get(refAddMonth) != null;
					temCalculo = referenciasCalculo.get(refAddMonth) != null;

					// The copy runs only when neither check hits, and a new NativeSql is built for
					// each insert.
					if (!temTabFaixa && !temCalculo) {

						sqlInsert = new NativeSql(jdbc);
						sqlInsert.appendSql(NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queDuplicaValoresTabFaixa.sql"));
						sqlInsert.setNamedParameter("CODTAB", codTab);
						sqlInsert.setNamedParameter("REFERENCIA", refAddMonth);
						sqlInsert.setNamedParameter("REFERENCIABASE", refBase);

						sqlInsert.executeUpdate();
					} else {

						SimpleDateFormat dateFormat = new SimpleDateFormat("MM/yyyy");
						String dateformated = dateFormat.format(refAddMonth);

						// A target that has both a payroll and existing rows is reported only in
						// the payroll list.
						if (temCalculo) {
							if (referenciasComCalculoBuilder.length() > 0) {
								referenciasComCalculoBuilder.append(", ");
							}
							referenciasComCalculoBuilder.append(dateformated);
						} else if (temTabFaixa) {
							if (referenciasComValoresBuilder.length() > 0) {
								referenciasComValoresBuilder.append(", ");
							}
							referenciasComValoresBuilder.append(dateformated);
						}
					}
					++count;

					refAddMonth = TimeUtils.dataAdd(deReferenciaTimestamp, count, 2);
				}
			} else {

				// Single-target path: the same checks without the loop. With one target, no
				// separating comma is needed.
				temTabFaixa = referenciasCodTab.get(deReferenciaTimestamp) != null;
				temCalculo = referenciasCalculo.get(deReferenciaTimestamp) != null;

				if (!temCalculo && !temTabFaixa) {

					sqlInsert = new NativeSql(jdbc);
					sqlInsert.appendSql(NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queDuplicaValoresTabFaixa.sql"));
					sqlInsert.setNamedParameter("CODTAB", codTab);
					sqlInsert.setNamedParameter("REFERENCIA", deReferenciaTimestamp);
					sqlInsert.setNamedParameter("REFERENCIABASE", refBase);
					sqlInsert.executeUpdate();
				} else {

					SimpleDateFormat dateFormat = new SimpleDateFormat("MM/yyyy");
					String dateformated = dateFormat.format(deReferenciaTimestamp);

					if (temCalculo) {
						referenciasComCalculoBuilder.append(dateformated);
					} else if (temTabFaixa) {
						referenciasComValoresBuilder.append(dateformated);
					}

				}

			}

			// The builders double as flags: a non-empty builder means at least one target was
			// skipped for that reason.
			temTabFaixa = referenciasComValoresBuilder.length() > 0;
			temCalculo = referenciasComCalculoBuilder.length() > 0;

			if (!temCalculo && !temTabFaixa) {
				response = FolhaReturnObject.createSuccessReturnObject();
			} else {
				StringBuilder messageReferencias = new StringBuilder();
				messageReferencias.append("Não foi possível #replicar# os valores para a(s) #referência(s)# ");
				String bodyMessageCalculo = " , pois #já existem# folhas calculadas";
				String bodyMessageTabFaixa = " , pois #já existem# valores(s) cadastrados";

				if (temCalculo && !temTabFaixa) {
					messageReferencias.append(referenciasComCalculoBuilder);
					messageReferencias.append(bodyMessageCalculo);
				} else if (!temCalculo && temTabFaixa) {
					messageReferencias.append(referenciasComValoresBuilder);
					messageReferencias.append(bodyMessageTabFaixa);
				} else {
					messageReferencias.append(referenciasComCalculoBuilder);
					messageReferencias.append(bodyMessageCalculo);

					messageReferencias.append(" e para(s) #referência(s)# ");
					messageReferencias.append(referenciasComValoresBuilder);
					messageReferencias.append(bodyMessageTabFaixa);
				}

				// Skips are returned as a success carrying errorReferencia, so copies already made
				// for other targets stay in place.
				response = FolhaReturnObject.createSuccessReturnObject("errorReferencia", messageReferencias.toString());
			}
		} catch (Exception e) {
			response = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# duplicar os valores.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(response);
			DBUtils.closeConnections(sqlInsert);
			DBUtils.closeConnections(res, sqlCheck, jdbc, hnd);
		}
	}

	/**
	 * Reports under result.existeTabelaDeFaixaNaReferecia whether any table, whatever its code,
	 * has a row at REFERENCIA.
	 */
	public void existeTabelaDeFaixaNaReferecia(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		NativeSql sql = null;
		ResultSet rs = null;

		try {

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			sql = new NativeSql(jdbc);
			// There is no code filter, and the selected constant only signals that a row exists.
			// The cursor is advanced once below.
			sql.appendSql("SELECT 1 FROM TFPFAI WHERE REFERENCIA=:REFERENCIA");

			JsonObject requestBody = ctx.getJsonRequestBody();
			Timestamp REFERENCIA = JsonUtils.getTimestamp(requestBody, "REFERENCIA");

			sql.setNamedParameter("REFERENCIA", REFERENCIA);

			rs = sql.executeQuery();
			result.addProperty("existeTabelaDeFaixaNaReferecia", rs.next());

			result = FolhaReturnObject.createSuccessReturnObject("result", result);

		} catch (Exception e) {
			// The error is printed and rethrown. The finally still sets whatever result holds as
			// the response, which on this path is the plain object, not a success wrapper.
			e.printStackTrace();
			throw e;
		} finally {

			// A failure while closing the cursor is printed and absorbed, so releasing the
			// statement, closing the sessions and setting the response still happen.
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (final Exception e2) {
				rs = null;
				e2.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Finds the latest TFPFAI reference at or before REFERENCIA for any table. The descending
	 * order puts that maximum first, so only the first row is read. When no reference qualifies,
	 * ultimaReferencia is left out of the result rather than set to null.
	 */
	public void getUltimaReferenciaComTabelas(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		NativeSql sql = null;
		ResultSet rs = null;

		try {

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT REFERENCIA FROM TFPFAI WHERE REFERENCIA<=:REFERENCIA ORDER BY REFERENCIA DESC");

			JsonObject requestBody = ctx.getJsonRequestBody();
			Timestamp REFERENCIA = JsonUtils.getTimestamp(requestBody, "REFERENCIA");

			sql.setNamedParameter("REFERENCIA", REFERENCIA);

			rs = sql.executeQuery();
			// Timestamp.toString yields yyyy-mm-dd hh:mm:ss.fffffffff, the layout that
			// Timestamp.valueOf reads back.
			if (rs.next())
				result.addProperty("ultimaReferencia", rs.getTimestamp("REFERENCIA").toString());

			result = FolhaReturnObject.createSuccessReturnObject("result", result);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {

			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (final Exception e2) {
				rs = null;
				e2.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Runs copiaUltimasTabelas on a session opened here and reports its boolean as result.sucesso.
	 * On failure the exception object is assigned to result before the rethrow, so the finally
	 * sets it as the response.
	 */
	public void copiaUltimasTabelasParaAReferencia(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		Boolean sucesso = null;

		try {

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();

			sucesso = copiaUltimasTabelas(jdbc, requestBody);
			result.addProperty("sucesso", sucesso);

			result = FolhaReturnObject.createSuccessReturnObject("result", result);

		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# copiar as tabelas.", e);
			e.printStackTrace();
			throw e;
		} finally {

			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}

	/**
	 * For each CODTAB and TIPOTAB pair, copies all band rows of the pair's latest reference before
	 * params.REFERENCIA into that reference, with DTALTER set to the current time. It returns true
	 * if at least one row was inserted and false when no pair has an earlier reference. Opening
	 * and closing the session is left to the caller.
	 */
	public static boolean copiaUltimasTabelas(JdbcWrapper jdbc, JsonObject params) throws Exception {
		// The correlated subquery gives each pair its own latest earlier reference, so different
		// pairs can be copied from different references, and a pair with nothing earlier gets a
		// NULL REFERENCIA. DISTINCT collapses the one row per band and reference that FAI1 yields
		// into one row per pair.
		String query = " SELECT DISTINCT " + " \tCODTAB,  " + " \tTIPOTAB, " + " \t(SELECT MAX(REFERENCIA)  "
				+ " \t\tFROM TFPFAI FAI2  " + " \t\tWHERE FAI1.CODTAB = FAI2.CODTAB  "
				+ " \t\tAND FAI1.TIPOTAB = FAI2.TIPOTAB  " + " \t\tAND REFERENCIA < :REFERENCIA) AS REFERENCIA "
				+ " FROM TFPFAI FAI1 " + " ORDER BY CODTAB, TIPOTAB, REFERENCIA DESC ";

		NativeSql sqlInsert = null, sql = null;

		ResultSet rs = null, rs2 = null;

		NativeSql sql2 = null;

		Boolean sucesso = false;

		try {

			sql = new NativeSql(jdbc);
			// Both queries are marked for statement reuse because sql2 runs once for each pair
			// returned by sql.
			sql.setReuseStatements(true);
			sql.appendSql(query);

			sql2 = new NativeSql(jdbc);
			sql2.setReuseStatements(true);
			sql2.appendSql(" SELECT * ");
			sql2.appendSql(" FROM TFPFAI t ");
			sql2.appendSql(" WHERE CODTAB = :CODTAB ");
			sql2.appendSql(" AND TIPOTAB = :TIPOTAB ");
			sql2.appendSql(" AND REFERENCIA = :REFERENCIA ");
			sqlInsert = new NativeSql(jdbc);

			sqlInsert.appendSql(" INSERT INTO TFPFAI ");
			sqlInsert.appendSql("     (CODTAB, REFERENCIA, LIMFAIXA, TIPOTAB,  ");
			sqlInsert.appendSql("     DESCRTAB, DTALTER, VALOR1, VALOR2,  ");
			sqlInsert.appendSql("     VALOR3, VALOR4, VALOR5, VALOR6,  ");
			sqlInsert.appendSql("     VALOR7, VALOR8, VALOR9, VALOR10,  ");
			sqlInsert.appendSql("     VALOR11, REFINSS) ");
			sqlInsert.appendSql(" VALUES ");
			sqlInsert.appendSql("     (:CODTAB, :REFERENCIA, :LIMFAIXA, :TIPOTAB,  ");
			sqlInsert.appendSql("     :DESCRTAB, :DTALTER, :VALOR1, :VALOR2,  ");
			sqlInsert.appendSql("     :VALOR3, :VALOR4, :VALOR5, :VALOR6,  ");
			sqlInsert.appendSql("     :VALOR7, :VALOR8, :VALOR9, :VALOR10,  ");
			sqlInsert.appendSql("     :VALOR11, :REFINSS) ");

			Timestamp REFERENCIAATUAL = JsonUtils.getTimestamp(params, "REFERENCIA");

			// The target reference is bound in the form returned by TimeUtils.formataDDMMYYYY,
			// both here and as the REFERENCIA of each inserted row.
			sql.setNamedParameter("REFERENCIA", TimeUtils.formataDDMMYYYY(REFERENCIAATUAL));

			rs = sql.executeQuery();

			BigDecimal CODTAB = null;
			String TIPOTAB = null;
			Timestamp REFERENCIA = null;

			while (rs.next()) {

				CODTAB = rs.getBigDecimal("CODTAB");
				TIPOTAB = rs.getString("TIPOTAB");
				REFERENCIA = rs.getTimestamp("REFERENCIA");

				sql2.setNamedParameter("CODTAB", CODTAB);
				sql2.setNamedParameter("TIPOTAB", TIPOTAB);
				// A NULL REFERENCIA makes REFERENCIA = :REFERENCIA unknown in SQL, so pairs
				// without an earlier reference fetch no rows and insert nothing.
				sql2.setNamedParameter("REFERENCIA", REFERENCIA);

				rs2 = sql2.executeQuery();

				while (rs2.next()) {

					// Every column comes from the source row except REFERENCIA and DTALTER, so
					// descriptions, limits, values and REFINSS are carried over unchanged.
					sqlInsert.setNamedParameter("CODTAB", rs2.getBigDecimal("CODTAB"));
					sqlInsert.setNamedParameter("REFERENCIA", TimeUtils.formataDDMMYYYY(REFERENCIAATUAL));
					sqlInsert.setNamedParameter("LIMFAIXA", rs2.getBigDecimal("LIMFAIXA"));
					sqlInsert.setNamedParameter("TIPOTAB", rs2.getString("TIPOTAB"));
					sqlInsert.setNamedParameter("DESCRTAB", rs2.getString("DESCRTAB"));
					sqlInsert.setNamedParameter("DTALTER", TimeUtils.getNow());
					sqlInsert.setNamedParameter("VALOR1", rs2.getBigDecimal("VALOR1"));
					sqlInsert.setNamedParameter("VALOR2", rs2.getBigDecimal("VALOR2"));
					sqlInsert.setNamedParameter("VALOR3", rs2.getBigDecimal("VALOR3"));
					sqlInsert.setNamedParameter("VALOR4", rs2.getBigDecimal("VALOR4"));
					sqlInsert.setNamedParameter("VALOR5", rs2.getBigDecimal("VALOR5"));
					sqlInsert.setNamedParameter("VALOR6", rs2.getBigDecimal("VALOR6"));
					sqlInsert.setNamedParameter("VALOR7", rs2.getBigDecimal("VALOR7"));
					sqlInsert.setNamedParameter("VALOR8", rs2.getBigDecimal("VALOR8"));
					sqlInsert.setNamedParameter("VALOR9", rs2.getBigDecimal("VALOR9"));
					sqlInsert.setNamedParameter("VALOR10", rs2.getBigDecimal("VALOR10"));
					sqlInsert.setNamedParameter("VALOR11", rs2.getBigDecimal("VALOR11"));
					sqlInsert.setNamedParameter("REFINSS", rs2.getString("REFINSS"));

					sqlInsert.executeUpdate();
					// Set after each insert, so it ends true only if at least one row was copied.
					sucesso = true;

				}
			}
		} catch (Exception e) {
			throw e;
		} finally {

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (sql2 != null) {
				NativeSql.releaseResources(sql2);
				sql2 = null;
			}

			if (sqlInsert != null) {
				NativeSql.releaseResources(sqlInsert);
				sqlInsert = null;
			}

			if (rs != null) {
				rs.close();
				rs = null;
			}

			if (rs2 != null) {
				rs2.close();
				rs2 = null;
			}
		}

		return sucesso;
	}

	/**
	 * Returns every distinct TFPBAS reference, whatever its TIPFOLHA, as a set-like map whose
	 * values are all true. duplicaValores uses it to skip targets that already have a payroll.
	 */
	private HashMap<Timestamp, Boolean> getReferenciasCalculo(JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		HashMap<Timestamp, Boolean> result = new HashMap<>();

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT DISTINCT(REFERENCIA) FROM TFPBAS ORDER BY REFERENCIA DESC");
			sql.setNamedParameter("PARAMETRO", "VALOR");
			rs = sql.executeQuery();

			while (rs.next()) {
				result.put(rs.getTimestamp("REFERENCIA"), true);
			}

		} catch (Exception e) {
			throw e;
		} finally {
			// DBUtils closes the cursor and the statement even when the query fails, and the
			// exception is rethrown unchanged.
			DBUtils.closeConnections(rs, sql);
		}

		return result;
	}
}
