/*
 * Serves JSON requests that list, read, edit and delete the event records in TFPEVE and manage the
 * TFPEBA links between events. It also fills combo boxes and company and formula lists, answers
 * two notice checks, and imports a standard event package plus TFPEBA rows from JSON downloaded
 * over URLs. Most public endpoints follow one shape: open a JapeSession, take a JdbcWrapper from
 * the DWF facade, do the work through private query helpers, and send one JSON object with
 * ctx.setJsonResponse from finally before closing both sessions. In most of them a failure is
 * caught and turned into a FolhaReturnObject error, the bean context is marked rollback-only and
 * the method returns, so callers get an error payload rather than an exception. Saving an edited
 * or new event and adding a base link are followed by FormulasHelper.refreshFormulas, and the
 * package import runs createEvents before importarEBA, collecting per-item error objects for most
 * failures rather than stopping.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.FolhaEncrypter;
import br.com.meldaria.pes.model.folha.domain.Evento;
import br.com.meldaria.pes.model.folha.exceptions.FolhaChecksumDoesntMatchException;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.helpers.CadastroEventosHelper;
import br.com.meldaria.pes.model.helpers.EventosHelper;
import br.com.meldaria.pes.model.helpers.FormulasHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.provider.eventos.model.FaixaComboBoxItems;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider.FolhaSqlProviderBuilder;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.ejb.SessionBean;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

public class EventosSPBean extends BaseSPBean implements SessionBean {

	private static final String LICENCA_EXCLUSIVA_MELDARIA = "30779";
	private static final long serialVersionUID = -7476547469328554742L;

	/**
	 * Answers with the event list built by getResultEventos. The result starts null, but either
	 * the try assigns the success object or the catch assigns the error object, so finally always
	 * has one of the two to send.
	 */
	public void getEventos(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = null;

		try {
			// The JapeSession opened here is closed in finally with JapeSession.close(hnd) on
			// every path, including the early return from the catch block.
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// The session is opened through JdbcWrapperFolha rather than jdbc.openSession, and the
			// matching JdbcWrapper.closeSession in finally must stay paired with it.
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			// getAsJsonObject gives null when jsonInfo is absent and throws ClassCastException
			// when it holds another JSON type; the second case ends in the error response below.
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

			result = getResultEventos(jdbc, jsonInfo);
		} catch (Exception e) {
			// The return inside catch swallows the exception. The finally block still runs: it
			// sends this error object, then closes the JDBC session and the JapeSession, in that
			// order.
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar a lista de eventos!", e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(result);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds one object with the three arrays opcCorrelato, opcNatureza and opcEvt from getOpcoes
	 * types 1, 2 and 3, all run on the single JDBC session opened here. If any of the three
	 * queries throws, none of the lists is returned and the client gets only the error object.
	 */
	public void getOpcoesComboBox(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			result.add("opcCorrelato", getOpcoes(1, jdbc));
			result.add("opcNatureza", getOpcoes(2, jdbc));
			result.add("opcEvt", getOpcoes(3, jdbc));

			// The raw object is wrapped under the key opt only after all three queries succeed,
			// and result is reassigned, so the unwrapped object never reaches the client.
			result = FolhaReturnObject.createSuccessReturnObject("opt", result);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#No foi possvel# trazer as opes das combobox correlato, natureza e evt!", e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(result);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Runs one of three fixed queries chosen by tipo and turns each row into an object with data
	 * and value. Any other tipo registers PES_E00802 and throws before a query runs. Example: tipo
	 * 2 gives one entry per analytic nature with data taken from CODNAT and value from DESCRNAT.
	 */
	private JsonArray getOpcoes(int tipo, JdbcWrapper jdbc) throws Exception {
		JsonArray result = new JsonArray();
		JsonObject reg = null;
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			reg = new JsonObject();
			sql = new NativeSql(jdbc);

			if (tipo == 1) { // CORRELATO
				// Aliases are written quoted in upper case but read back below with lower-case
				// labels; JDBC getter lookups by column label ignore case, so both spellings
				// match.
				sql.appendSql("  SELECT DESCREVENTO AS \"VALUE\", CODEVENTO AS \"DATA\"");
				sql.appendSql("    FROM TFPEVE");
				sql.appendSql("   WHERE ACUMULADOR <> 'S' AND ATIVO = 'S'");
				// ORDER BY 1 sorts by the first select column, which here is the description.
				sql.appendSql("ORDER BY 1");
			} else if (tipo == 2) { // NATUREZA
				sql.appendSql("SELECT CODNAT AS \"DATA\", DESCRNAT AS \"VALUE\"");
				sql.appendSql("  FROM TGFNAT");
				// Natures are limited to ANALITICA = 'S' and come in whatever order the database
				// yields, since no ORDER BY is given.
				sql.appendSql(" WHERE ANALITICA = 'S'");
			} else if (tipo == 3) { // EVENTO
				sql.appendSql("  SELECT DESCREVENTO AS \"VALUE\", CODEVENTO AS \"DATA\"");
				// Unlike tipo 1, this list has no filter, so inactive events and accumulators are
				// included.
				sql.appendSql("    FROM TFPEVE");
			} else {
				throw (Exception) SKError.registry(TSLevel.ERROR,
						"PES_E00802", new Exception("Valor para busca inválido: " + tipo));
			}
			rs = sql.executeQuery();
			while (rs.next()) {
				reg = new JsonObject();
				reg.addProperty("data", rs.getString("data"));
				reg.addProperty("value", rs.getString("value"));
				result.add(reg);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// The NativeSql is released before the ResultSet is closed, and both references are
			// nulled; this runs on the normal path and on the rethrow path alike.
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}
		}
		return result;
	}

	/**
	 * Hands the FolhaSqlProvider only the base statement SELECT * FROM TFPEVE. The provider, built
	 * from jsonInfo, marked as a sub-select and told whether the database is Oracle, produces the
	 * NativeSql that is actually run, and afterwards supplies the row count and the pks result
	 * attached to the response.
	 */
	private JsonObject getResultEventos(JdbcWrapper jdbc, JsonObject jsonInfo) throws Exception {

		FolhaSqlProvider sqlProvider = new FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect()
				.setOracle(jdbc.isOracle()).build();

		JsonObject result = new JsonObject();

		StringBuilder query = new StringBuilder();
		query.append("SELECT * FROM TFPEVE");

		sqlProvider.setSqlStatement(query.toString());

		NativeSql sql = sqlProvider.getNativeSql(jdbc);

		ResultSet res = sql.executeQuery();
		JsonArray list = new JsonArray();
		// Only eight columns of each event are copied. Codes and types go out as JSON numbers and
		// flags and texts as strings; a SQL NULL becomes a JSON null.
		while (res.next()) {
			JsonObject json = new JsonObject();
			json.addProperty("CODEVENTO", res.getBigDecimal("CODEVENTO"));
			json.addProperty("DESCREVENTO", res.getString("DESCREVENTO"));
			json.addProperty("TIPEVENTO", res.getBigDecimal("TIPEVENTO"));
			json.addProperty("UNIDADE", res.getString("UNIDADE"));
			json.addProperty("USADOESOCIAL", res.getString("USADOESOCIAL"));
			json.addProperty("MELDARIA", res.getString("MELDARIA"));
			json.addProperty("GRUPOEVENTO", res.getBigDecimal("GRUPOEVENTO"));
			json.addProperty("CODNATRUBRICA", res.getString("CODNATRUBRICA"));
			list.add(json);
		}

		NativeSql.releaseResources(sql);
		res.close();

		// pksResult is added only when the provider returns one. totalSize comes from the
		// provider's row count, and casasDecimais is read from
		// EventosHelper.getCasasDecimaisIndice on every call.
		JsonObject pksResult = sqlProvider.getResultFromPks();
		result = FolhaReturnObject.createSuccessReturnObject("eventos", list);
		result.addProperty("totalSize", sqlProvider.getSqlRowCount());
		result.addProperty("casasDecimais", EventosHelper.getCasasDecimaisIndice());
		if (pksResult != null)
			result.add("pksResult", pksResult);

		return result;
	}

	/**
	 * Reads codEvento as text and answers with the edit record built by getResultCadastroEvento
	 * under the key evento. An unknown code surfaces as the generic edit error, because the
	 * PES_E00437 exception thrown by the helper is caught here like any other.
	 */
	public void getCadastroEvento(ServiceContext ctx) throws Exception {

		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			String codEvento = JsonUtils.getString(requestBody, "codEvento");

			JsonObject evento = getResultCadastroEvento(jdbc, codEvento);
			result = FolhaReturnObject.createSuccessReturnObject("evento", evento);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# editar o evento selecionado!", e);
			if(context != null)
				context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(result);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Looks up one event by CODEVENTO, bound as a named parameter, and copies its columns one by
	 * one into a JSON object keyed by column name. No matching row registers PES_E00437 and throws
	 * before any column is read.
	 */
	private JsonObject getResultCadastroEvento(JdbcWrapper jdbc, String codEvento) throws Exception {
	    NativeSql sql = new NativeSql(jdbc);

	    sql.appendSql("SELECT * FROM  TFPEVE " + "WHERE CODEVENTO = :CODEVENTO");
	    sql.setNamedParameter("CODEVENTO", codEvento);

	    ResultSet res = sql.executeQuery();

	    // Only the first matching row is read; any further rows are ignored.
	    if (!res.next()) {
	      throw (Exception)SKError.registry(TSLevel.ERROR, 
	          "PES_E00437", 
	          new Exception("Não foi possível recuperar informações do evento"));
	    }

	    JsonObject resultJson = new JsonObject();
	    // The keys match the field names that gravaEventoEditado accepts inside listaEvento when
	    // the record is saved.
	    resultJson.addProperty("CODEVENTO", res.getBigDecimal("CODEVENTO"));
	    // DESCREVENTO is trimmed before sending, so a NULL description makes trim throw and the
	    // whole lookup fails with the caller's generic error.
	    resultJson.addProperty("DESCREVENTO", res.getString("DESCREVENTO").trim());
	    resultJson.addProperty("TIPEVENTO", res.getBigDecimal("TIPEVENTO"));
	    resultJson.addProperty("GRUPOEVENTO", res.getBigDecimal("GRUPOEVENTO"));
	    resultJson.addProperty("UNIDADE", res.getString("UNIDADE"));
	    resultJson.addProperty("CODFORM", res.getBigDecimal("CODFORM"));
	    resultJson.addProperty("CODNAT", res.getBigDecimal("CODNAT"));
	    resultJson.addProperty("INDICE", res.getBigDecimal("INDICE"));
	    resultJson.addProperty("SEQCALCULO", res.getBigDecimal("SEQCALCULO"));
	    resultJson.addProperty("VLREVENTO", res.getBigDecimal("VLREVENTO"));
	    resultJson.addProperty("IDENTIFICACAO", res.getBigDecimal("IDENTIFICACAO"));
	    resultJson.addProperty("TIPOINSS", res.getBigDecimal("TIPOINSS"));
	    resultJson.addProperty("TIPOIRRF", res.getBigDecimal("TIPOIRRF"));
	    resultJson.addProperty("FOLHA", res.getString("FOLHA"));
	    resultJson.addProperty("FERIAS", res.getString("FERIAS"));
	    resultJson.addProperty("DECTERC", res.getString("DECTERC"));
	    resultJson.addProperty("COMPLEMENTORESC", res.getString("COMPLEMENTORESC"));
	    resultJson.addProperty("PLR", res.getString("PLR"));
	    resultJson.addProperty("SEMANAL", res.getString("SEMANAL"));
	    resultJson.addProperty("ADIANTAMENTO", res.getString("ADIANTAMENTO"));
	    resultJson.addProperty("RESILICAO", res.getString("RESILICAO"));
	    resultJson.addProperty("RESCISAO", res.getString("RESCISAO"));
	    resultJson.addProperty("PENSAO", res.getString("PENSAO"));
	    resultJson.addProperty("COMPLEMENTAR", res.getString("COMPLEMENTAR"));
	    resultJson.addProperty("INTERMITENTE", res.getString("INTERMITENTE"));
	    resultJson.addProperty("FGTS", res.getString("FGTS"));
	    resultJson.addProperty("FGTSDECTERCEIRO", res.getString("FGTSDECTERCEIRO"));
	    resultJson.addProperty("ISS", res.getString("ISS"));
	    resultJson.addProperty("CONTRIBSIND", res.getString("CONTRIBSIND"));
	    resultJson.addProperty("FGTSRESCISAO", res.getString("FGTSRESCISAO"));

	    resultJson.addProperty("PENSAOSALLIQUIDO", res.getString("PENSAOSALLIQUIDO"));
	    resultJson.addProperty("PENSAOSALBRUTO", res.getString("PENSAOSALBRUTO"));

	    resultJson.addProperty("GRRFMESANTERIOR", res.getString("GRRFMESANTERIOR"));
	    resultJson.addProperty("GRRFMES", res.getString("GRRFMES"));
	    resultJson.addProperty("GRRFINDENIZACAO", res.getString("GRRFINDENIZACAO"));
	    resultJson.addProperty("DOCUMENTACAO", res.getString("DOCUMENTACAO"));

	    // CODNATRUBRICA is read as text but sent as a number when it holds digits: " 1000 " trims
	    // to "1000" and is sent as 1000. A blank or NULL value skips conversion and sends the raw
	    // column value, and any value BigDecimal cannot parse, such as "10A", registers
	    // PES_E00803, replacing the original exception, and aborts the whole lookup.
	    try {
	      String CODNATRUBRICA = res.getString("CODNATRUBRICA");
	      if (CODNATRUBRICA == null) {
	        CODNATRUBRICA = "";
	      }

	      CODNATRUBRICA = CODNATRUBRICA.trim();

	      if (CODNATRUBRICA.length() != 0)
	        resultJson.addProperty("CODNATRUBRICA", new BigDecimal(CODNATRUBRICA));
	      else
	        resultJson.addProperty("CODNATRUBRICA", res.getString("CODNATRUBRICA"));
	    } catch (Exception e) {
	      throw (Exception)SKError.registry(TSLevel.ERROR, 
	          "PES_E00803", 
	          new Exception("Código de Natureza da Rúbrica deve conter @apenas números@!"));
	    }

	    // The four incidence codes CODINCCP, CODINCIRRF, CODINCFGTS and CODINCSIND share one rule:
	    // NULL stays null, a value that is one character long after trimming is sent as null, and
	    // anything else is sent untrimmed. For example "9 " becomes null, while "11" and " 11"
	    // both go out unchanged.
	    if (res.getString("CODINCCP") == null)
	      resultJson.addProperty("CODINCCP", res.getString("CODINCCP"));
	    else {
	      resultJson.addProperty("CODINCCP", res.getString("CODINCCP").trim().length() == 1 ? null : res.getString("CODINCCP"));
	    }

	    if (res.getString("CODINCIRRF") == null)
	      resultJson.addProperty("CODINCIRRF", res.getString("CODINCIRRF"));
	    else {
	      resultJson.addProperty("CODINCIRRF", res.getString("CODINCIRRF").trim().length() == 1 ? null : res.getString("CODINCIRRF"));
	    }

	    if (res.getString("CODINCFGTS") == null)
	      resultJson.addProperty("CODINCFGTS", res.getString("CODINCFGTS"));
	    else {
	      resultJson.addProperty("CODINCFGTS", res.getString("CODINCFGTS").trim().length() == 1 ? null : res.getString("CODINCFGTS"));
	    }

	    if (res.getString("CODINCSIND") == null)
	      resultJson.addProperty("CODINCSIND", res.getString("CODINCSIND"));
	    else {
	      resultJson.addProperty("CODINCSIND", res.getString("CODINCSIND").trim().length() == 1 ? null : res.getString("CODINCSIND"));
	    }

	    resultJson.addProperty("BASEINFREND", res.getString("BASEINFREND"));
	    resultJson.addProperty("BASELIQUIDO", res.getString("BASELIQUIDO"));
	    resultJson.addProperty("BASESEFIP", res.getBigDecimal("BASESEFIP"));
	    resultJson.addProperty("USADOESOCIAL", res.getString("USADOESOCIAL"));
	    resultJson.addProperty("INTEGRACTB", res.getString("INTEGRACTB"));
	    resultJson.addProperty("CODEVEFLFER", res.getString("CODEVEFLFER"));
	    resultJson.addProperty("INCSOBREMEDIAS", res.getString("INCSOBREMEDIAS"));
	    resultJson.addProperty("INSSSEFIP", res.getString("INSSSEFIP"));
	    resultJson.addProperty("FGTSSEFIP", res.getString("FGTSSEFIP"));
	    resultJson.addProperty("REFLEXIVOS", res.getString("REFLEXIVOS"));

	    resultJson.addProperty("MELDARIA", res.getString("MELDARIA"));
	    resultJson.addProperty("ACUMULADOR", res.getString("ACUMULADOR"));
	    resultJson.addProperty("CODCENCUS", res.getBigDecimal("CODCENCUS"));
	    resultJson.addProperty("DSCSALVAR", res.getString("DSCSALVAR"));

	    resultJson.addProperty("CODNAT", res.getBigDecimal("CODNAT"));

	    resultJson.addProperty("INDICEADMEDIAS", res.getBigDecimal("INDICEADMEDIAS"));
	    resultJson.addProperty("CODEVECORRELATO", res.getBigDecimal("CODEVECORRELATO"));
	    resultJson.addProperty("CODEVECOMPLEMENTO", res.getBigDecimal("CODEVECOMPLEMENTO"));
	    resultJson.addProperty("TEMCOMPLEMENTO", res.getString("TEMCOMPLEMENTO"));
	    resultJson.addProperty("CODEVERESILICAO", res.getBigDecimal("CODEVERESILICAO"));
	    resultJson.addProperty("ATIVO", res.getString("ATIVO"));
	    resultJson.addProperty("IMPHOLLERIT", res.getString("IMPHOLLERIT"));

	    resultJson.addProperty("IGPMCOMISSAO", res.getBigDecimal("IGPMCOMISSAO"));
	    resultJson.addProperty("INPCCOMISSAO", res.getBigDecimal("INPCCOMISSAO"));

	    resultJson.addProperty("GRUPOMEDIAS", res.getString("GRUPOMEDIAS"));

	    resultJson.addProperty("PROVIFERIAS", res.getString("PROVIFERIAS"));
	    resultJson.addProperty("PROVIDECTERSAL", res.getString("PROVIDECTERSAL"));
	    resultJson.addProperty("INDENIZACAOAPI", res.getString("INDENIZACAOAPI"));

	    return resultJson;
	}

	/**
	 * Takes codEventoSelecionado and lists, through getBaseCalculo, every TFPEBA link in which
	 * that event is the component, returning the accumulator side of each link with its event
	 * details under baseCalculo. These are the same pairs that gravaBaseDeCalculo creates and
	 * deletaEventoBase removes for the same two request keys.
	 */
	public void getEventoBaseDeCalculo(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject baseCalculo = new JsonObject();
		// res is declared outside the try so finally can close it whichever way the try ends; it
		// stays null if the query never ran, which closeResultSet ignores.
		ResultSet res = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonArray result = new JsonArray();

			JsonObject requestBody = ctx.getJsonRequestBody();
			// The code is read here as text and bound as such, while gravaBaseDeCalculo and
			// deletaEventoBase read the same key as a number.
			String CODEVENTO = JsonUtils.getString(requestBody, "codEventoSelecionado");

			res = getBaseCalculo(jdbc, CODEVENTO);

			while (res.next()) {
				JsonObject resultJson = new JsonObject();
				resultJson.addProperty("codEventoAcum", res.getString("CODEVENTOACUM"));
				resultJson.addProperty("descricaoEventoAcum", res.getString("DESCREVENTO"));
				resultJson.addProperty("codFormulaAcum", res.getString("CODFORM"));
				// INDICE is the only value sent as a number; codes, sequence, value, type and unit
				// go out as strings read with getString.
				resultJson.addProperty("indiceAcum", res.getBigDecimal("INDICE"));
				resultJson.addProperty("sequenciaAcum", res.getString("SEQCALCULO"));
				resultJson.addProperty("valorEventoAcum", res.getString("VLREVENTO"));
				resultJson.addProperty("tipoEventoAcum", res.getString("TIPEVENTO"));
				resultJson.addProperty("unidadeEventoAcum", res.getString("UNIDADE"));

				result.add(resultJson);
			}

			baseCalculo = FolhaReturnObject.createSuccessReturnObject("baseCalculo", result);
		} catch (Exception e) {
			baseCalculo = FolhaReturnObject.createExceptionReturnObject("#No foi possvel# carregar as bases de clculo.", e);
			if(context != null)
				context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(baseCalculo);
			// Closing happens after the response is set, and closeResultSet also closes the
			// statement that getBaseCalculo left open.
			closeResultSet(res);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Fetches the owning Statement before closing the ResultSet, because JDBC getters on a closed
	 * result set throw, and then closes the statement as well. A null argument is ignored and an
	 * SQLException is only printed, so cleanup in finally does not throw from here.
	 */
	private void closeResultSet(ResultSet res) {
		if (res == null)
			return;
		try {
			Statement st = res.getStatement();
			res.close();
			if (st != null)
				st.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Joins TFPEBA to TFPEVE on the accumulator code, keeps the links whose component is CODEVENTO
	 * and orders them by accumulator code. The NativeSql is not released here: the caller owns the
	 * returned ResultSet and closes it, with its statement, through closeResultSet.
	 */
	private ResultSet getBaseCalculo(JdbcWrapper jdbc, String CODEVENTO) throws Exception {
		NativeSql sql = new NativeSql(jdbc);

		sql.appendSql("SELECT ");
		sql.appendSql(" EBA.CODEVENTOACUM");
		sql.appendSql(" ,EVE.DESCREVENTO");
		sql.appendSql(" ,EVE.CODFORM");
		sql.appendSql(" ,EVE.INDICE");
		sql.appendSql(" ,EVE.SEQCALCULO");
		sql.appendSql(" ,EVE.VLREVENTO");
		sql.appendSql(" ,EVE.TIPEVENTO");
		sql.appendSql(" ,EVE.UNIDADE");

		sql.appendSql(" FROM");
		sql.appendSql(" TFPEBA EBA");
		sql.appendSql(" INNER JOIN TFPEVE EVE");
		sql.appendSql(" ON EBA.CODEVENTOACUM = EVE.CODEVENTO");

		sql.appendSql(" WHERE EBA.CODEVENTOCOMP = :CODEVENTOCOMP");

		sql.appendSql(" ORDER BY EBA.CODEVENTOACUM");

		sql.setNamedParameter("CODEVENTOCOMP", CODEVENTO);

		return sql.executeQuery();
	}

	/**
	 * Mirror of getEventoBaseDeCalculo: for codEvento taken as the accumulator it lists the
	 * component events linked to it, using getResultEventosCompoe, under eventosCompoe with the
	 * short keys cod, desc, codForm, indice, sequencia, valor and unidade. TIPEVENTO is selected
	 * by the query but not copied into the response.
	 */
	public void getEventosCompoe(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject eventosCompoe = new JsonObject();
		ResultSet res = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonArray result = new JsonArray();

			JsonObject requestBody = ctx.getJsonRequestBody();
			String codEvento = JsonUtils.getString(requestBody, "codEvento");

			res = getResultEventosCompoe(jdbc, codEvento);

			while (res.next()) {
				JsonObject resultJson = new JsonObject();
				resultJson.addProperty("cod", res.getString("CODEVENTOCOMP"));
				resultJson.addProperty("desc", res.getString("DESCREVENTO"));
				resultJson.addProperty("codForm", res.getString("CODFORM"));
				resultJson.addProperty("indice", res.getBigDecimal("INDICE"));
				resultJson.addProperty("sequencia", res.getString("SEQCALCULO"));
				resultJson.addProperty("valor", res.getString("VLREVENTO"));
				resultJson.addProperty("unidade", res.getString("UNIDADE"));

				result.add(resultJson);
			}

			eventosCompoe = FolhaReturnObject.createSuccessReturnObject("eventosCompoe", result);
		} catch (Exception e) {
			eventosCompoe = FolhaReturnObject.createExceptionReturnObject("#No foi possvel# carregar os eventos.", e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(eventosCompoe);
			closeResultSet(res);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Joins on the component side, EBA.CODEVENTOCOMP = EVE.CODEVENTO, so the description and
	 * values returned belong to the component event; the caller closes the returned ResultSet.
	 */
	private ResultSet getResultEventosCompoe(JdbcWrapper jdbc, String codEvento) throws Exception {
		NativeSql sql = new NativeSql(jdbc);

		sql.appendSql("SELECT ");
		sql.appendSql(" EBA.CODEVENTOCOMP");
		sql.appendSql(" ,EVE.DESCREVENTO");
		sql.appendSql(" ,EVE.CODFORM");
		sql.appendSql(" ,EVE.INDICE");
		sql.appendSql(" ,EVE.SEQCALCULO");
		sql.appendSql(" ,EVE.VLREVENTO");
		sql.appendSql(" ,EVE.TIPEVENTO");
		sql.appendSql(" ,EVE.UNIDADE");

		sql.appendSql(" FROM");
		sql.appendSql(" TFPEBA EBA");
		sql.appendSql(" INNER JOIN TFPEVE EVE");
		sql.appendSql(" ON EBA.CODEVENTOCOMP = EVE.CODEVENTO");

		sql.appendSql(" WHERE EBA.CODEVENTOACUM = :CODEVENTO");

		sql.appendSql(" ORDER BY EBA.CODEVENTOCOMP");

		sql.setNamedParameter("CODEVENTO", codEvento);

		return sql.executeQuery();
	}

	/**
	 * Creates one BaseCalculo entity that stores codEventoBase as CODEVENTOACUM and
	 * codEventoSelecionado as CODEVENTOCOMP, then refreshes the formulas. Unlike most endpoints,
	 * the success answer is a plain object whose Result is SUCCESS, not a FolhaReturnObject.
	 */
	public void gravaBaseDeCalculo(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject resultJson = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEventoSelecionado = JsonUtils.getBigDecimal(requestBody, "codEventoSelecionado");
			BigDecimal codEventoBase = JsonUtils.getBigDecimal(requestBody, "codEventoBase");

			// When either code is missing nothing is written, the answer is a plain Result
			// message, and rollback is not marked.
			if (codEventoSelecionado == null || codEventoBase == null) {
				resultJson = new JsonObject();
				resultJson.addProperty("Result", "codEventoSelecionado ou codEventoBase nulos ");
			} else {

				// The value object comes from the facade's default instance for BaseCalculo and is
				// cast to DynamicVO so the two link columns can be set by name.
				DynamicVO registroEbaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("BaseCalculo");
				registroEbaVO.setProperty("CODEVENTOACUM", codEventoBase);
				registroEbaVO.setProperty("CODEVENTOCOMP", codEventoSelecionado);

				dwfEntityFacade.createEntity("BaseCalculo", (EntityVO) registroEbaVO);

				// The refresh runs only after createEntity succeeds; if the insert throws, the
				// catch marks rollback and the formulas are left as they were.
				FormulasHelper.refreshFormulas();

				resultJson = new JsonObject();
				resultJson.addProperty("Result", "SUCCESS");
			}

		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("#No foi possvel# gravar a base de calculos.", e);
			if(context != null)
				context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(resultJson);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Deletes the TFPEBA row for exactly the pair that gravaBaseDeCalculo would create, matching
	 * both codes. A pair that does not exist deletes nothing and still answers SUCCESS, because
	 * the affected-row count is not checked.
	 */
	public void deletaEventoBase(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		NativeSql sql = null;
		JdbcWrapper jdbc = null;
		JsonObject resultJson = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEventoSelecionado = JsonUtils.getBigDecimal(requestBody, "codEventoSelecionado");
			BigDecimal codEventoBase = JsonUtils.getBigDecimal(requestBody, "codEventoBase");

			resultJson = new JsonObject();

			if (codEventoSelecionado == null || codEventoBase == null) {
				resultJson.addProperty("Result", "codEventoSelecionado ou codEventoBase nulos ");
			} else {

				sql = new NativeSql(jdbc);

				sql.appendSql("DELETE FROM TFPEBA " + "WHERE CODEVENTOCOMP =:CODEVENTOCOMP " + "AND CODEVENTOACUM =:CODEVENTOACUM ");

				// Parameters are bound by name, so binding CODEVENTOACUM before CODEVENTOCOMP, the
				// reverse of their order in the text, has no effect.
				sql.setNamedParameter("CODEVENTOACUM", codEventoBase);
				sql.setNamedParameter("CODEVENTOCOMP", codEventoSelecionado);

				sql.executeUpdate();

				resultJson.addProperty("Result", "SUCCESS");
			}

		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("#No foi possvel# excluir base de clculo.", e);
			if(context != null)
				context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(resultJson);
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Loads the event by the top-level CODEVENTO, copies the fields sent in listaEvento onto its
	 * value object, stamps user and time, writes it back through the entity and refreshes the
	 * formulas. For most fields the rule is: key absent leaves the stored value, JSON null clears
	 * it, anything else is converted to BigDecimal or String to match the column. The exceptions
	 * to that rule are marked below.
	 */
	public void gravaEventoEditado(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject resultJson = new JsonObject();

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject campos = requestBody.getAsJsonObject("listaEvento");

			// This CODEVENTO only locates the record; a CODEVENTO inside listaEvento is copied
			// onto the value object like any other field.
			BigDecimal CODEVENTO = JsonUtils.getBigDecimal(requestBody, "CODEVENTO");

			// The entity and the value object are fetched separately by the same key; the edits
			// below touch only the value object until it is handed to the entity.
			PersistentLocalEntity eventoEntity = dwfFacade.findEntityByPrimaryKey("EventosPessoal", CODEVENTO);

			DynamicVO eventoVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EventosPessoal", CODEVENTO);

			// getAsJsonPrimitive throws when a field arrives as an object or array, and
			// getAsBigDecimal throws for non-numeric text; either aborts the save with the generic
			// failure message and rollback.
			if (campos.get("CODEVENTO") != null)
				if (!campos.get("CODEVENTO").isJsonNull()) {
					eventoVo.setProperty("CODEVENTO", campos.getAsJsonPrimitive("CODEVENTO").getAsBigDecimal());
				} else {
					eventoVo.setProperty("CODEVENTO", null);
				}

			if (campos.get("DESCREVENTO") != null)
				if (!campos.get("DESCREVENTO").isJsonNull()) {
					eventoVo.setProperty("DESCREVENTO", campos.getAsJsonPrimitive("DESCREVENTO").getAsString());
				} else {
					eventoVo.setProperty("DESCREVENTO", null);
				}

			if (campos.get("TIPEVENTO") != null)
				if (!campos.get("TIPEVENTO").isJsonNull()) {
					eventoVo.setProperty("TIPEVENTO", campos.getAsJsonPrimitive("TIPEVENTO").getAsBigDecimal());
				} else {
					eventoVo.setProperty("TIPEVENTO", null);
				}

			if (campos.get("UNIDADE") != null)
				if (!campos.get("UNIDADE").isJsonNull()) {
					eventoVo.setProperty("UNIDADE", campos.getAsJsonPrimitive("UNIDADE").getAsString());
				} else {
					eventoVo.setProperty("UNIDADE", null);
				}

			if (campos.get("CODFORM") != null)
				if (!campos.get("CODFORM").isJsonNull()) {
					eventoVo.setProperty("CODFORM", campos.getAsJsonPrimitive("CODFORM").getAsBigDecimal());
				} else {
					eventoVo.setProperty("CODFORM", null);
				}

			if (campos.get("CODNAT") != null)
				if (!campos.get("CODNAT").isJsonNull()) {
					eventoVo.setProperty("CODNAT", campos.getAsJsonPrimitive("CODNAT").getAsBigDecimal());
				} else {
					eventoVo.setProperty("CODNAT", null);
				}

			if (campos.get("INDICE") != null)
				if (!campos.get("INDICE").isJsonNull()) {
					eventoVo.setProperty("INDICE", campos.getAsJsonPrimitive("INDICE").getAsBigDecimal());
				} else {
					eventoVo.setProperty("INDICE", null);
				}

			if (campos.get("SEQCALCULO") != null)
				if (!campos.get("SEQCALCULO").isJsonNull()) {
					eventoVo.setProperty("SEQCALCULO", campos.getAsJsonPrimitive("SEQCALCULO").getAsBigDecimal());
				} else {
					eventoVo.setProperty("SEQCALCULO", null);
				}

			if (campos.get("VLREVENTO") != null)
				if (!campos.get("VLREVENTO").isJsonNull()) {
					eventoVo.setProperty("VLREVENTO", campos.getAsJsonPrimitive("VLREVENTO").getAsBigDecimal());
				} else {
					eventoVo.setProperty("VLREVENTO", null);
				}

			if (campos.get("IDENTIFICACAO") != null)
				if (!campos.get("IDENTIFICACAO").isJsonNull()) {
					eventoVo.setProperty("IDENTIFICACAO", campos.getAsJsonPrimitive("IDENTIFICACAO").getAsBigDecimal());
				} else {
					eventoVo.setProperty("IDENTIFICACAO", null);
				}

			if (campos.get("TIPOINSS") != null)
				if (!campos.get("TIPOINSS").isJsonNull()) {
					eventoVo.setProperty("TIPOINSS", campos.getAsJsonPrimitive("TIPOINSS").getAsBigDecimal());
				} else {
					eventoVo.setProperty("TIPOINSS", null);
				}

			if (campos.get("TIPOIRRF") != null)
				if (!campos.get("TIPOIRRF").isJsonNull()) {
					eventoVo.setProperty("TIPOIRRF", campos.getAsJsonPrimitive("TIPOIRRF").getAsBigDecimal());
				} else {
					eventoVo.setProperty("TIPOIRRF", null);
				}

			if (campos.get("FOLHA") != null)
				if (!campos.get("FOLHA").isJsonNull()) {
					eventoVo.setProperty("FOLHA", campos.getAsJsonPrimitive("FOLHA").getAsString());
				} else {
					eventoVo.setProperty("FOLHA", null);
				}

			// INTERMITENTE is handled after FOLHA, so sending INTERMITENTE = "S" forces FOLHA to
			// "S" even when the same request sent FOLHA = "N". Moving this block above the FOLHA
			// block would let the sent FOLHA value win instead.
			if (campos.get("INTERMITENTE") != null) {
				if (!campos.get("INTERMITENTE").isJsonNull()) {
					String intermitente = campos.getAsJsonPrimitive("INTERMITENTE").getAsString();

					eventoVo.setProperty("INTERMITENTE", intermitente);

					if ("S".equals(intermitente)) {
						eventoVo.setProperty("FOLHA", "S");
					}
				} else {
					eventoVo.setProperty("INTERMITENTE", null);
				}
			}

			if (campos.get("FERIAS") != null)
				if (!campos.get("FERIAS").isJsonNull()) {
					eventoVo.setProperty("FERIAS", campos.getAsJsonPrimitive("FERIAS").getAsString());
				} else {
					eventoVo.setProperty("FERIAS", null);
				}

			if (campos.get("DECTERC") != null)
				if (!campos.get("DECTERC").isJsonNull()) {
					eventoVo.setProperty("DECTERC", campos.getAsJsonPrimitive("DECTERC").getAsString());
				} else {
					eventoVo.setProperty("DECTERC", null);
				}

			if (campos.get("COMPLEMENTORESC") != null)
				if (!campos.get("COMPLEMENTORESC").isJsonNull()) {
					eventoVo.setProperty("COMPLEMENTORESC", campos.getAsJsonPrimitive("COMPLEMENTORESC").getAsString());
				} else {
					eventoVo.setProperty("COMPLEMENTORESC", null);
				}

			if (campos.get("PLR") != null)
				if (!campos.get("PLR").isJsonNull()) {
					eventoVo.setProperty("PLR", campos.getAsJsonPrimitive("PLR").getAsString());
				} else {
					eventoVo.setProperty("PLR", null);
				}

			if (campos.get("SEMANAL") != null)
				if (!campos.get("SEMANAL").isJsonNull()) {
					eventoVo.setProperty("SEMANAL", campos.getAsJsonPrimitive("SEMANAL").getAsString());
				} else {
					eventoVo.setProperty("SEMANAL", null);
				}

			if (campos.get("ADIANTAMENTO") != null)
				if (!campos.get("ADIANTAMENTO").isJsonNull()) {
					eventoVo.setProperty("ADIANTAMENTO", campos.getAsJsonPrimitive("ADIANTAMENTO").getAsString());
				} else {
					eventoVo.setProperty("ADIANTAMENTO", null);
				}

			if (campos.get("RESILICAO") != null)
				if (!campos.get("RESILICAO").isJsonNull()) {
					eventoVo.setProperty("RESILICAO", campos.getAsJsonPrimitive("RESILICAO").getAsString());
				} else {
					eventoVo.setProperty("RESILICAO", null);
				}

			if (campos.get("RESCISAO") != null)
				if (!campos.get("RESCISAO").isJsonNull()) {
					eventoVo.setProperty("RESCISAO", campos.getAsJsonPrimitive("RESCISAO").getAsString());
				} else {
					eventoVo.setProperty("RESCISAO", null);
				}

			if (campos.get("PENSAO") != null)
				if (!campos.get("PENSAO").isJsonNull()) {
					eventoVo.setProperty("PENSAO", campos.getAsJsonPrimitive("PENSAO").getAsString());
				} else {
					eventoVo.setProperty("PENSAO", null);
				}

			if (campos.get("COMPLEMENTAR") != null)
				if (!campos.get("COMPLEMENTAR").isJsonNull()) {
					eventoVo.setProperty("COMPLEMENTAR", campos.getAsJsonPrimitive("COMPLEMENTAR").getAsString());
				} else {
					eventoVo.setProperty("COMPLEMENTAR", null);
				}

			if (campos.get("FGTS") != null)
				if (!campos.get("FGTS").isJsonNull()) {
					eventoVo.setProperty("FGTS", campos.getAsJsonPrimitive("FGTS").getAsString());
				} else {
					eventoVo.setProperty("FGTS", null);
				}

			if (campos.get("FGTSDECTERCEIRO") != null)
				if (!campos.get("FGTSDECTERCEIRO").isJsonNull()) {
					eventoVo.setProperty("FGTSDECTERCEIRO", campos.getAsJsonPrimitive("FGTSDECTERCEIRO").getAsString());
				} else {
					eventoVo.setProperty("FGTSDECTERCEIRO", null);
				}

			if (campos.get("ISS") != null)
				if (!campos.get("ISS").isJsonNull()) {
					eventoVo.setProperty("ISS", campos.getAsJsonPrimitive("ISS").getAsString());
				} else {
					eventoVo.setProperty("ISS", null);
				}

			if (campos.get("CONTRIBSIND") != null)
				if (!campos.get("CONTRIBSIND").isJsonNull()) {
					eventoVo.setProperty("CONTRIBSIND", campos.getAsJsonPrimitive("CONTRIBSIND").getAsString());
				} else {
					eventoVo.setProperty("CONTRIBSIND", null);
				}

			if (campos.get("FGTSRESCISAO") != null)
				if (!campos.get("FGTSRESCISAO").isJsonNull()) {
					eventoVo.setProperty("FGTSRESCISAO", campos.getAsJsonPrimitive("FGTSRESCISAO").getAsString());
				} else {
					eventoVo.setProperty("FGTSRESCISAO", null);
				}

			if (campos.get("PENSAOSALLIQUIDO") != null)
				if (!campos.get("PENSAOSALLIQUIDO").isJsonNull()) {
					eventoVo.setProperty("PENSAOSALLIQUIDO", campos.getAsJsonPrimitive("PENSAOSALLIQUIDO").getAsString());
				} else {
					eventoVo.setProperty("PENSAOSALLIQUIDO", null);
				}

			if (campos.get("PENSAOSALBRUTO") != null)
				if (!campos.get("PENSAOSALBRUTO").isJsonNull()) {
					eventoVo.setProperty("PENSAOSALBRUTO", campos.getAsJsonPrimitive("PENSAOSALBRUTO").getAsString());
				} else {
					eventoVo.setProperty("PENSAOSALBRUTO", null);
				}

			if (campos.get("GRRFMESANTERIOR") != null)
				if (!campos.get("GRRFMESANTERIOR").isJsonNull()) {
					eventoVo.setProperty("GRRFMESANTERIOR", campos.getAsJsonPrimitive("GRRFMESANTERIOR").getAsString());
				} else {
					eventoVo.setProperty("GRRFMESANTERIOR", null);
				}

			if (campos.get("GRRFMES") != null)
				if (!campos.get("GRRFMES").isJsonNull()) {
					eventoVo.setProperty("GRRFMES", campos.getAsJsonPrimitive("GRRFMES").getAsString());
				} else {
					eventoVo.setProperty("GRRFMES", null);
				}

			if (campos.get("GRRFINDENIZACAO") != null)
				if (!campos.get("GRRFINDENIZACAO").isJsonNull()) {
					eventoVo.setProperty("GRRFINDENIZACAO", campos.getAsJsonPrimitive("GRRFINDENIZACAO").getAsString());
				} else {
					eventoVo.setProperty("GRRFINDENIZACAO", null);
				}

			if (campos.get("CODNATRUBRICA") != null)
				if (!campos.get("CODNATRUBRICA").isJsonNull()) {
					eventoVo.setProperty("CODNATRUBRICA", campos.getAsJsonPrimitive("CODNATRUBRICA").getAsString());
				} else {
					eventoVo.setProperty("CODNATRUBRICA", null);
				}

			if (campos.get("CODINCCP") != null)
				if (!campos.get("CODINCCP").isJsonNull()) {
					eventoVo.setProperty("CODINCCP", campos.getAsJsonPrimitive("CODINCCP").getAsString());
				} else {
					eventoVo.setProperty("CODINCCP", null);
				}

			if (campos.get("CODINCIRRF") != null)
				if (!campos.get("CODINCIRRF").isJsonNull()) {
					eventoVo.setProperty("CODINCIRRF", campos.getAsJsonPrimitive("CODINCIRRF").getAsString());
				} else {
					eventoVo.setProperty("CODINCIRRF", null);
				}

			if (campos.get("CODINCFGTS") != null)
				if (!campos.get("CODINCFGTS").isJsonNull()) {
					eventoVo.setProperty("CODINCFGTS", campos.getAsJsonPrimitive("CODINCFGTS").getAsString());
				} else {
					eventoVo.setProperty("CODINCFGTS", null);
				}

			if (campos.get("CODINCSIND") != null)
				if (!campos.get("CODINCSIND").isJsonNull()) {
					eventoVo.setProperty("CODINCSIND", campos.getAsJsonPrimitive("CODINCSIND").getAsString());
				} else {
					eventoVo.setProperty("CODINCSIND", null);
				}

			if (campos.get("BASEINFREND") != null)
				if (!campos.get("BASEINFREND").isJsonNull()) {
					eventoVo.setProperty("BASEINFREND", campos.getAsJsonPrimitive("BASEINFREND").getAsString());
				} else {
					eventoVo.setProperty("BASEINFREND", null);
				}

			if (campos.get("BASELIQUIDO") != null)
				if (!campos.get("BASELIQUIDO").isJsonNull()) {
					eventoVo.setProperty("BASELIQUIDO", campos.getAsJsonPrimitive("BASELIQUIDO").getAsString());
				} else {
					eventoVo.setProperty("BASELIQUIDO", null);
				}

			if (campos.get("BASESEFIP") != null)
				if (!campos.get("BASESEFIP").isJsonNull()) {
					eventoVo.setProperty("BASESEFIP", campos.getAsJsonPrimitive("BASESEFIP").getAsBigDecimal());
				} else {
					eventoVo.setProperty("BASESEFIP", null);
				}

			if (campos.get("ATIVO") != null)
				if (!campos.get("ATIVO").isJsonNull()) {
					eventoVo.setProperty("ATIVO", campos.getAsJsonPrimitive("ATIVO").getAsString());
				} else {
					eventoVo.setProperty("ATIVO", null);
				}

			if (campos.get("IMPHOLLERIT") != null)
				if (!campos.get("IMPHOLLERIT").isJsonNull()) {
					eventoVo.setProperty("IMPHOLLERIT", campos.getAsJsonPrimitive("IMPHOLLERIT").getAsString());
				} else {
					eventoVo.setProperty("IMPHOLLERIT", null);
				}

			if (campos.get("USADOESOCIAL") != null)
				if (!campos.get("USADOESOCIAL").isJsonNull()) {
					eventoVo.setProperty("USADOESOCIAL", campos.getAsJsonPrimitive("USADOESOCIAL").getAsString());
				} else {
					eventoVo.setProperty("USADOESOCIAL", null);
				}

			if (campos.get("INTEGRACTB") != null)
				if (!campos.get("INTEGRACTB").isJsonNull()) {
					eventoVo.setProperty("INTEGRACTB", campos.getAsJsonPrimitive("INTEGRACTB").getAsString());
				} else {
					eventoVo.setProperty("INTEGRACTB", null);
				}

			if (campos.get("CODEVEFLFER") != null)
				if (!campos.get("CODEVEFLFER").isJsonNull()) {
					eventoVo.setProperty("CODEVEFLFER", campos.getAsJsonPrimitive("CODEVEFLFER").getAsString());
				} else {
					eventoVo.setProperty("CODEVEFLFER", null);
				}

			if (campos.get("TEMCOMPLEMENTO") != null)
				if (!campos.get("TEMCOMPLEMENTO").isJsonNull()) {
					eventoVo.setProperty("TEMCOMPLEMENTO", campos.getAsJsonPrimitive("TEMCOMPLEMENTO").getAsString());
				} else {
					eventoVo.setProperty("TEMCOMPLEMENTO", null);
				}

			if (campos.get("INCSOBREMEDIAS") != null)
				if (!campos.get("INCSOBREMEDIAS").isJsonNull()) {
					eventoVo.setProperty("INCSOBREMEDIAS", campos.getAsJsonPrimitive("INCSOBREMEDIAS").getAsString());
				} else {
					eventoVo.setProperty("INCSOBREMEDIAS", null);
				}

			if (campos.get("INSSSEFIP") != null)
				if (!campos.get("INSSSEFIP").isJsonNull()) {
					eventoVo.setProperty("INSSSEFIP", campos.getAsJsonPrimitive("INSSSEFIP").getAsString());
				} else {
					eventoVo.setProperty("INSSSEFIP", null);
				}

			if (campos.get("FGTSSEFIP") != null)
				if (!campos.get("FGTSSEFIP").isJsonNull()) {
					eventoVo.setProperty("FGTSSEFIP", campos.getAsJsonPrimitive("FGTSSEFIP").getAsString());
				} else {
					eventoVo.setProperty("FGTSSEFIP", null);
				}

			if (campos.get("REFLEXIVOS") != null)
				if (!campos.get("REFLEXIVOS").isJsonNull()) {
					eventoVo.setProperty("REFLEXIVOS", campos.getAsJsonPrimitive("REFLEXIVOS").getAsString());
				} else {
					eventoVo.setProperty("REFLEXIVOS", null);
				}

			if (campos.get("MELDARIA") != null)
				if (!campos.get("MELDARIA").isJsonNull()) {
					eventoVo.setProperty("MELDARIA", campos.getAsJsonPrimitive("MELDARIA").getAsString());
				} else {
					eventoVo.setProperty("MELDARIA", null);
				}

			if (campos.get("CODCENCUS") != null)
				if (!campos.get("CODCENCUS").isJsonNull()) {
					eventoVo.setProperty("CODCENCUS", campos.getAsJsonPrimitive("CODCENCUS").getAsBigDecimal());
				} else {
					eventoVo.setProperty("CODCENCUS", null);
				}

			if (campos.get("DSCSALVAR") != null)
				if (!campos.get("DSCSALVAR").isJsonNull()) {
					eventoVo.setProperty("DSCSALVAR", campos.getAsJsonPrimitive("DSCSALVAR").getAsString());
				} else {
					eventoVo.setProperty("DSCSALVAR", null);
				}

			if (campos.get("INDICEADMEDIAS") != null)
				if (!campos.get("INDICEADMEDIAS").isJsonNull()) {
					eventoVo.setProperty("INDICEADMEDIAS", campos.getAsJsonPrimitive("INDICEADMEDIAS").getAsBigDecimal());
				} else {
					eventoVo.setProperty("INDICEADMEDIAS", null);
				}

			if (campos.get("CODEVECORRELATO") != null)
				if (!campos.get("CODEVECORRELATO").isJsonNull()) {
					eventoVo.setProperty("CODEVECORRELATO", campos.getAsJsonPrimitive("CODEVECORRELATO").getAsBigDecimal());
				} else {
					eventoVo.setProperty("CODEVECORRELATO", null);
				}

			if (campos.get("CODEVECOMPLEMENTO") != null)
				if (!campos.get("CODEVECOMPLEMENTO").isJsonNull()) {
					eventoVo.setProperty("CODEVECOMPLEMENTO", campos.getAsJsonPrimitive("CODEVECOMPLEMENTO").getAsBigDecimal());
				} else {
					eventoVo.setProperty("CODEVECOMPLEMENTO", null);
				}

			if (campos.get("CODEVERESILICAO") != null)
				if (!campos.get("CODEVERESILICAO").isJsonNull()) {
					eventoVo.setProperty("CODEVERESILICAO", campos.getAsJsonPrimitive("CODEVERESILICAO").getAsBigDecimal());
				} else {
					eventoVo.setProperty("CODEVERESILICAO", null);
				}

			if (campos.get("GRUPOEVENTO") != null)
				if (!campos.get("GRUPOEVENTO").isJsonNull()) {
					eventoVo.setProperty("GRUPOEVENTO", campos.getAsJsonPrimitive("GRUPOEVENTO").getAsBigDecimal());
				} else {
					eventoVo.setProperty("GRUPOEVENTO", null);
				}

			// ACUMULADOR differs from the other fields: a JSON null stores "N" instead of clearing
			// the column.
			if (campos.get("ACUMULADOR") != null)
				if (!campos.get("ACUMULADOR").isJsonNull()) {
					eventoVo.setProperty("ACUMULADOR", campos.getAsJsonPrimitive("ACUMULADOR").getAsString());
				} else {
					eventoVo.setProperty("ACUMULADOR", "N");
				}

			// DOCUMENTACAO is read once through JsonUtils and stored as a char array; that value
			// is used only when the member is present and not JSON null.
			String DOCUMENTACAO = JsonUtils.getString(campos, "DOCUMENTACAO");

			if (campos.get("DOCUMENTACAO") != null) {
				if (!campos.get("DOCUMENTACAO").isJsonNull()) {
					eventoVo.setProperty("DOCUMENTACAO", DOCUMENTACAO.toCharArray());
				} else {
					eventoVo.setProperty("DOCUMENTACAO", null);
				}
			}

			// IGPMCOMISSAO, INPCCOMISSAO and GRUPOMEDIAS have no null branch: a JSON null leaves
			// the stored value unchanged, so these three cannot be cleared through this endpoint.
			if (campos.get("IGPMCOMISSAO") != null)
				if (!campos.get("IGPMCOMISSAO").isJsonNull()) {
					eventoVo.setProperty("IGPMCOMISSAO", campos.getAsJsonPrimitive("IGPMCOMISSAO").getAsBigDecimal());
				}

			if (campos.get("INPCCOMISSAO") != null)
				if (!campos.get("INPCCOMISSAO").isJsonNull()) {
					eventoVo.setProperty("INPCCOMISSAO", campos.getAsJsonPrimitive("INPCCOMISSAO").getAsBigDecimal());
				}

			if (campos.get("GRUPOMEDIAS") != null)
				if (!campos.get("GRUPOMEDIAS").isJsonNull()) {
					eventoVo.setProperty("GRUPOMEDIAS", campos.getAsJsonPrimitive("GRUPOMEDIAS").getAsString());
				}

			if (campos.get("PROVIFERIAS") != null)
				if (!campos.get("PROVIFERIAS").isJsonNull()) {
					eventoVo.setProperty("PROVIFERIAS", campos.getAsJsonPrimitive("PROVIFERIAS").getAsString());
				} else {
					eventoVo.setProperty("PROVIFERIAS", null);
				}

			if (campos.get("PROVIDECTERSAL") != null)
				if (!campos.get("PROVIDECTERSAL").isJsonNull()) {
					eventoVo.setProperty("PROVIDECTERSAL", campos.getAsJsonPrimitive("PROVIDECTERSAL").getAsString());
				} else {
					eventoVo.setProperty("PROVIDECTERSAL", null);
				}
			if (campos.get("INDENIZACAOAPI") != null)
				if (!campos.get("INDENIZACAOAPI").isJsonNull()) {
					eventoVo.setProperty("INDENIZACAOAPI", campos.getAsJsonPrimitive("INDENIZACAOAPI").getAsString());
				} else {
					eventoVo.setProperty("INDENIZACAOAPI", null);
				}
			// CODUSU and DTALTER are overwritten on every save from the authenticated user and the
			// current time, whatever the request sent.
			eventoVo.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			eventoVo.setProperty("DTALTER", TimeUtils.getNow());

			// Changes reach the entity only at this point; a conversion error in any field above
			// throws before this line runs, so no partial set of edits is handed over.
			eventoEntity.setValueObject((EntityVO) eventoVo);

			FormulasHelper.refreshFormulas();

			resultJson = FolhaReturnObject.createSuccessReturnObject("sucesso", "sucesso");
		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("#Falha# ao salvar alteraes", e);
			if(context != null)
				context.setRollbackOnly();
			return;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(resultJson);
		}
	}

	/**
	 * Returns the events that can be chosen as reflexives of the selected event, each with a
	 * SELECAO flag that is 'S' when its code is already in the selected event's REFLEXIVOS list
	 * and 'N' otherwise.
	 */
	public void getEventosReflexivos(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject eventosReflexivos = new JsonObject();
		ResultSet res = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonArray result = new JsonArray();

			JsonObject requestBody = ctx.getJsonRequestBody();
			String CODEVENTO = JsonUtils.getString(requestBody, "codEventoReflexivoSelecionado");

			// The returned ResultSet comes from the second statement built on the helper's
			// NativeSql; closeResultSet in finally closes it together with its statement.
			res = getListaEventoReflexivos(jdbc, CODEVENTO);

			while (res.next()) {
				JsonObject resultJson = new JsonObject();
				resultJson.addProperty("CODEVENTO", res.getString("CODEVENTO"));
				resultJson.addProperty("DESCREVENTO", res.getString("DESCREVENTO"));
				resultJson.addProperty("TIPEVENTO", res.getBigDecimal("TIPEVENTO"));
				resultJson.addProperty("UNIDADE", res.getString("UNIDADE"));
				resultJson.addProperty("SELECAO", res.getString("SELECAO"));

				result.add(resultJson);

			}

			eventosReflexivos = FolhaReturnObject.createSuccessReturnObject("eventosReflexivos", result);
		} catch (Exception e) {
			eventosReflexivos = FolhaReturnObject.createExceptionReturnObject("#No foi possvel# carregar os eventos reflexivos.", e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(eventosReflexivos);
			closeResultSet(res);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Runs two statements on one NativeSql. The first reads the selected event's REFLEXIVOS text;
	 * resetSqlBuf then clears the text, and the second statement, built on the same object, lists
	 * the candidates with the SELECAO flag.
	 */
	private ResultSet getListaEventoReflexivos(JdbcWrapper jdbc, String CODEVENTO) throws Exception {
		NativeSql sql = new NativeSql(jdbc);

		// First statement: fetch only the REFLEXIVOS text of the selected event.
		sql.appendSql("SELECT REFLEXIVOS FROM TFPEVE WHERE CODEVENTO = :CODEVENTO");
		sql.setNamedParameter("CODEVENTO", CODEVENTO);

		String reflexivos = "";

		ResultSet tempSet = sql.executeQuery();
		if (tempSet.next()) {
			// No row for the code leaves reflexivos as an empty string and a NULL column sets it
			// to null; both end with an empty code list below.
			reflexivos = tempSet.getString("REFLEXIVOS");
		}
		tempSet.close();

		// The buffer is cleared only after tempSet is closed, so the second statement starts from
		// empty text.
		sql.resetSqlBuf();

		sql.appendSql("SELECT ");

		List<BigDecimal> codigosReflexivos = new ArrayList<BigDecimal>();
		if (reflexivos != null) {
			// REFLEXIVOS is a comma-separated list of event codes; empty entries between commas
			// are skipped and every other entry must parse as a number, or NumberFormatException
			// aborts the request. Example: "12, 30," gives the list [12, 30].
			for (String codigo : reflexivos.split(",")) {
				if (codigo.trim().length() > 0) {
					codigosReflexivos.add(new BigDecimal(codigo.trim()));
				}
			}
		}

		// With no codes the IN list would be empty, which SQL rejects, so a constant 'N' is
		// selected instead. With [12, 30] the text becomes CASE WHEN CODEVENTO IN (:REFLEXIVO0,
		// :REFLEXIVO1) THEN 'S' ELSE 'N' END, and each placeholder is then bound to its code.
		if (codigosReflexivos.isEmpty()) {
			sql.appendSql(" 'N' AS SELECAO");
		} else {
			StringBuilder placeholders = new StringBuilder();
			for (int i = 0; i < codigosReflexivos.size(); i++) {
				if (i != 0)
					placeholders.append(", ");
				placeholders.append(":REFLEXIVO").append(i);
			}
			sql.appendSql(" (CASE WHEN CODEVENTO IN (" + placeholders.toString() + ") THEN 'S' ELSE 'N' END) AS SELECAO");
			for (int i = 0; i < codigosReflexivos.size(); i++) {
				sql.setNamedParameter("REFLEXIVO" + i, codigosReflexivos.get(i));
			}
		}
		sql.appendSql(" ,CODEVENTO");

		sql.appendSql(" ,DESCREVENTO");
		sql.appendSql(" ,TIPEVENTO");
		sql.appendSql(" ,UNIDADE");
		sql.appendSql(" FROM");
		sql.appendSql(" TFPEVE");
		// Only events with INCSOBREMEDIAS I, S or C are offered, and the selected event itself is
		// excluded so it is never listed as its own reflexive.
		sql.appendSql(" WHERE INCSOBREMEDIAS IN ('I', 'S', 'C')");
		sql.appendSql(" AND CODEVENTO <> :CODEVENTO");
		sql.appendSql(" ORDER BY DESCREVENTO");
		sql.setNamedParameter("CODEVENTO", CODEVENTO);
		return sql.executeQuery();
	}

	/**
	 * Removes the event by CODEVENTO through removeByCriteria. A database SQLException is
	 * registered again as PES_E00266 and any other failure as PES_E00267, both keeping the
	 * original as cause, and the outer catch turns either into an error response with rollback.
	 */
	public void deletaEvento(ServiceContext ctx) throws Exception {

		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		JsonObject resultJson = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal CODEVENTO = JsonUtils.getBigDecimal(requestBody, "CODEVENTO");

			if (CODEVENTO != null) {

				try {
					// The criteria binds CODEVENTO to the ? placeholder, so the value is passed as
					// a parameter and not written into the criteria text.
					dwfEntityFacade.removeByCriteria(new FinderWrapper("EventosPessoal", "this.CODEVENTO = ? ", new Object[] { CODEVENTO }));
				} catch (SQLException e) {
					e.printStackTrace();
					throw (Exception) SKError.registry(TSLevel.ERROR,
							"PES_E00266", new Exception("Falha de Banco de Dados ao Remover evento da tabela", e));
				} catch (Exception ex) {
					ex.printStackTrace();
					throw (Exception) SKError.registry(TSLevel.ERROR,
							"PES_E00267", new Exception("Falha ao deletar evento.", ex));
				}

				resultJson = FolhaReturnObject.createSuccessReturnObject("success", "Evento excludo com sucesso!");
			} else {
				// A missing CODEVENTO answers with an error object without touching the database
				// and without marking rollback.
				resultJson = FolhaReturnObject.createExceptionReturnObject("CODEVENTO indefinido");
			}
		} catch (SQLIntegrityConstraintViolationException e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("#No foi possvel# excluir o evento pois ele j est sendo usado.", e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("#No foi possvel# excluir o evento.", e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(resultJson);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void getConfiguracoesContabeis(ServiceContext ctx) throws Exception {

	}

	/**
	 * Passes the params object from the request to
	 * CadastroEventosHelper.criarEditarOuDuplicarEvento and then refreshes the formulas. Only a
	 * JapeSession is opened here, so any JDBC session the save needs is the helper's concern.
	 */
	public void gravaEventoEditadoOuAdicionado(ServiceContext ctx) throws Exception {

		SessionHandle hnd = null;
		JsonObject result = null;

		try {
			hnd = JapeSession.open();

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject params = requestBody.getAsJsonObject("params");
			CadastroEventosHelper.criarEditarOuDuplicarEvento(params);

			// The refresh runs only when the helper returns without throwing.
			FormulasHelper.refreshFormulas();

			result = FolhaReturnObject.createSuccessReturnObject("Result", "SUCCESS");
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#No foi possvel# salvar o evento.", e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Lists companies that are active in TFPEMP and have employees with SITUACAO '1' and VINCULO
	 * other than 99, one row per company with its employee count, run through a FolhaSqlProvider
	 * built from jsonInfo in the same way as the event list.
	 */
	public void getEmpresas(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		JsonObject resultJson = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonArray result = new JsonArray();
			JsonObject requestBody = ctx.getJsonRequestBody();
			// Caso codEmp venha do ctx = null, lista todas as empresas que possuem funcionários.
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			// jsonInfo configures the provider here exactly as in getResultEventos: as a
			// sub-select and with the database dialect.
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			FolhaSqlProvider sqlProvider = new FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect()
					.setOracle(jdbc.isOracle()).build();
			StringBuilder query = new StringBuilder();
			query.append("SELECT TSI.CODEMP, TSI.NOMEFANTASIA, TSI.CGC, COUNT(FUN.CODFUNC) AS QTDFUNC ");
			query.append("FROM TSIEMP TSI ");
			query.append("INNER JOIN TFPEMP TFP ON TSI.CODEMP = TFP.CODEMP ");
			query.append("INNER JOIN TFPFUN FUN ON TFP.CODEMP = FUN.CODEMP ");

			query.append("WHERE TFP.ATIVO = 'S' AND FUN.SITUACAO = '1' AND FUN.VINCULO <> 99 ");
			if (codEmp != null) {
				// When codEmp is sent, that company is excluded by concatenating the text of the
				// BigDecimal: codEmp 5 adds AND TSI.CODEMP<>5.
				query.append("AND TSI.CODEMP<>" + codEmp + " ");
			}
			// Grouping by the three company columns makes COUNT(FUN.CODFUNC) the number of
			// matching employees per company; a company with three such employees gets QTDFUNC 3.
			query.append("GROUP BY TSI.CODEMP, TSI.NOMEFANTASIA, TSI.CGC ");
			query.append("ORDER BY TSI.CODEMP ");

			sqlProvider.setSqlStatement(query.toString());

			NativeSql sql = sqlProvider.getNativeSql(jdbc);

			ResultSet res = sql.executeQuery();
			while (res.next()) {
				JsonObject json = new JsonObject();
				json.addProperty("CODEMP", res.getString("CODEMP"));
				// Names are recapitalised with AnalyticUtils.upperCaseFirsts and the CGC is
				// formatted with StringUtils.formataCgcCpf and sent as INSCRICAO; QTDFUNC goes out
				// as a string.
				json.addProperty("NOMEFANTASIA", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFANTASIA")));
				json.addProperty("QTDFUNC", res.getString("QTDFUNC"));
				json.addProperty("INSCRICAO", StringUtils.formataCgcCpf(res.getString("CGC")));
				result.add(json);
			}

			// Resources are released only after every row is read; the provider is then passed to
			// createSuccessReturnObject together with the list.
			NativeSql.releaseResources(sql);
			res.close();

			resultJson = FolhaReturnObject.createSuccessReturnObject("empresas", result, sqlProvider);
		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("#No foi possvel# carregar a lista de empresas!", e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(resultJson);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the detail rows for codEvento as an array under evento, including the formula
	 * description. getResultDetalhes uses a LEFT JOIN to TFPFOR, so an event without a formula
	 * still appears, with DESCRFORM null.
	 */
	public void getDetalhes(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject evento = new JsonObject();
		ResultSet res = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonArray result = new JsonArray();

			JsonObject requestBody = ctx.getJsonRequestBody();
			String codEvento = JsonUtils.getString(requestBody, "codEvento");

			res = getResultDetalhes(jdbc, codEvento);

			while (res.next()) {
				JsonObject resultJson = new JsonObject();
				resultJson.addProperty("CODEVENTO", res.getBigDecimal("CODEVENTO"));
				resultJson.addProperty("DESCREVENTO", res.getString("DESCREVENTO"));
				resultJson.addProperty("TIPEVENTO", res.getBigDecimal("TIPEVENTO"));
				resultJson.addProperty("BASELIQUIDO", res.getString("BASELIQUIDO"));
				resultJson.addProperty("UNIDADE", res.getString("UNIDADE"));
				resultJson.addProperty("USADOESOCIAL", res.getString("USADOESOCIAL"));
				resultJson.addProperty("INTEGRACTB", res.getString("INTEGRACTB"));
				resultJson.addProperty("CODEVEFLFER", res.getString("CODEVEFLFER"));
				resultJson.addProperty("TEMCOMPLEMENTO", res.getString("TEMCOMPLEMENTO"));
				resultJson.addProperty("MELDARIA", res.getString("MELDARIA"));
				resultJson.addProperty("INDICE", res.getBigDecimal("INDICE"));
				resultJson.addProperty("VLREVENTO", res.getBigDecimal("VLREVENTO"));
				resultJson.addProperty("SEQCALCULO", res.getBigDecimal("SEQCALCULO"));
				resultJson.addProperty("CODFORM", res.getBigDecimal("CODFORM"));
				resultJson.addProperty("DESCRFORM", res.getString("DESCRFORM"));
				resultJson.addProperty("PROVIFERIAS", res.getString("PROVIFERIAS"));
				resultJson.addProperty("PROVIDECTERSAL", res.getString("PROVIDECTERSAL"));
				resultJson.addProperty("INDENIZACAOAPI", res.getString("INDENIZACAOAPI"));

				result.add(resultJson);

			}

			evento = FolhaReturnObject.createSuccessReturnObject("evento", result);
		} catch (Exception e) {
			evento = FolhaReturnObject.createExceptionReturnObject("#No foi possvel# carregar os detalhes.", e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(evento);
			closeResultSet(res);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	private ResultSet getResultDetalhes(JdbcWrapper jdbc, String codEvento) throws Exception {
		NativeSql sql = new NativeSql(jdbc);

		// SELECT * over the join yields CODFORM from both tables; JDBC returns the first column
		// with a duplicated name, and TFPEVE comes first, so CODFORM read by name is the event's
		// own value.
		sql.appendSql("SELECT * FROM TFPEVE EVE LEFT JOIN TFPFOR TFP ON EVE.CODFORM = TFP.CODFORM " + "WHERE CODEVENTO = :CODEVENTO");
		sql.setNamedParameter("CODEVENTO", codEvento);

		return sql.executeQuery();
	}

	/**
	 * Answers temRubrica true when at least one event has CODNATRUBRICA in the fixed list, and
	 * false when none does or when anything fails. Errors are only printed and never mark
	 * rollback.
	 */
	public void verificaCodRubricaEsocialPopup(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		JsonObject result = new JsonObject();
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// This check opens the JDBC session with jdbc.openSession directly instead of
			// JdbcWrapperFolha.openSession.
			jdbc.openSession();

			sql = new NativeSql(jdbc);
			sql.appendSql(
					"SELECT COUNT (1) FROM TFPEVE WHERE CODNATRUBRICA in ('1801','2920','9209','9210','9220')");

			rs = sql.executeQuery();
			// COUNT always yields one row, so in practice the flag is true exactly when the count
			// is above zero; the else branch would also answer true if no row came back.
			if (rs.next() && rs.getInt(1) == 0) {
				result.addProperty("temRubrica", false);
			} else {
				result.addProperty("temRubrica", true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure answers false, so a broken check reads the same as no matching event.
			result.addProperty("temRubrica", false);
			return;
		} finally {
			ctx.setJsonResponse(result);
			// rs is null when the query never ran; the NullPointerException from close is caught
			// here so the remaining cleanup still runs.
			try {
				rs.close();
				rs = null;
			} catch (Exception e2) {
				rs = null;
			}
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Counts events whose CODINCIRRF is in the fixed list, but the subquery forces the count to 0
	 * unless TSIPAR holds FPFPOPUPIRR with LOGICO 'S'. So temINCIRRF is true only while that
	 * parameter is on and a matching event exists; once atualizaFechamentoPopupIRRF turns the
	 * parameter off, this check answers false.
	 */
	public void verificaIRRFEsocialPopup(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		JsonObject result = new JsonObject();
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT COUNT(1) FROM TFPEVE WHERE CODINCIRRF in "
					+ "('00','01','15','35','44','55','78','81','82','83','91','92','93','94','95') "
					+ "AND (SELECT COUNT(1) FROM TSIPAR WHERE CHAVE = 'FPFPOPUPIRR' AND LOGICO = 'S') > 0");

			rs = sql.executeQuery();
			if (rs.next() && rs.getInt(1) == 0) {
				result.addProperty("temINCIRRF", false);
			} else {
				result.addProperty("temINCIRRF", true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result.addProperty("temINCIRRF", false);
			return;
		} finally {
			ctx.setJsonResponse(result);
			try {
				rs.close();
				rs = null;
			} catch (Exception e2) {
				rs = null;
			}
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Sets FPFPOPUPIRR to 'N' in TSIPAR, after which verificaIRRFEsocialPopup answers false. It
	 * sets no response, and a failure is only printed, so the caller cannot tell success from
	 * failure.
	 */
	public void atualizaFechamentoPopupIRRF(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		NativeSql sql = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TSIPAR SET LOGICO = 'N' WHERE CHAVE = 'FPFPOPUPIRR'");

			sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	@SuppressWarnings("unused")
	private List<HashMap<String, Object>> getEvtList(BigDecimal codEmp) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		NativeSql sql = null;
		ResultSet res = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TFPEVE WHERE CODEMP=:CODEMP");
			sql.setReuseStatements(true);
			sql.setNamedParameter("CODEMP", codEmp);
			res = sql.executeQuery();

			ResultSetMetaData meta = res.getMetaData();
			List<HashMap<String, Object>> eventos = new ArrayList<HashMap<String, Object>>();
			while (res.next()) {
				HashMap<String, Object> evt = new HashMap<String, Object>();
				int codevento = 0;
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					String clName = meta.getColumnName(i);
					if (clName.equals("CODEVENTO")) {
						codevento = res.getInt("CODEVENTO");
					}
					String clType = meta.getColumnTypeName(i);
					if ("NUMBER".equals(clType)) {
						evt.put(clName, res.getBigDecimal(clName));
					}
					if ("VARCHAR2".equals(clType)) {
						evt.put(clName, res.getString(clName));
					}
					if ("CHAR".equals(clType)) {
						evt.put(clName, res.getString(clName));
					}
					if ("DATE".equals(clType)) {
						evt.put(clName, res.getDate(clName));
					}
					if ("TIMESTAMP".equals(clType)) {
						evt.put(clName, res.getTimestamp(clName));
					}
					if ("BLOB".equals(clType)) {
						evt.put(clName, res.getBlob(clName));
					}
					if ("CLOB".equals(clType)) {
						evt.put(clName, res.getClob(clName));
					}
				}
				evt.put("CODEMP", codEmp);
				eventos.add(evt);
			}

			if (eventos.isEmpty()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, 
						"PES_E00356", 
						new Exception("Erro ao recuperar eventos"));
			}

			return eventos;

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
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Proposes a code for a new event, one more than the highest CODEVENTO in TFPEVE, returned
	 * under newcod; with codes 1, 2 and 40 present the proposal is 41. The code is only read here,
	 * not written.
	 */
	public void geraCodEventoAdicao(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject resultJson = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject newCod = new JsonObject();
			newCod.addProperty("CODEVENTO", getNextCodEve(jdbc));

			resultJson = FolhaReturnObject.createSuccessReturnObject("newcod", newCod);
		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("#No foi possvel# gerar o cdigo do evento a ser adicionado.", e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(resultJson);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * MAX ignores gaps, so freed codes are not proposed again. On an empty table MAX is NULL, NULL
	 * + 1 stays NULL and getBigDecimal returns null, which the caller sends as a JSON null.
	 */
	private BigDecimal getNextCodEve(JdbcWrapper jdbc) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT MAX (CODEVENTO)+1 AS CODEVENTO FROM TFPEVE");
		ResultSet rs = sql.executeQuery();
		// An aggregate without GROUP BY always returns one row, which is why the result of next()
		// is not checked.
		rs.next();

		BigDecimal cod = rs.getBigDecimal("CODEVENTO");

		rs.close();

		NativeSql.releaseResources(sql);

		return cod;
	}

	private JsonObject getEmpresaInfo(JdbcWrapper jdbc, BigDecimal codEmp) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT TSI.CODEMP, TSI.NOMEFANTASIA, TSI.CGC, COUNT(FUN.CODFUNC) AS QTDFUNC ");
		sql.appendSql("FROM TSIEMP TSI ");
		sql.appendSql("INNER JOIN TFPEMP TFP ON TSI.CODEMP = TFP.CODEMP ");
		sql.appendSql("INNER JOIN TFPFUN FUN ON TFP.CODEMP = FUN.CODEMP ");
		sql.appendSql("WHERE TFP.ATIVO = 'S' AND FUN.SITUACAO = '1' AND FUN.VINCULO <> 99 ");
		sql.appendSql("GROUP BY TSI.CODEMP, TSI.NOMEFANTASIA, TSI.CGC ");
		sql.appendSql("ORDER BY TSI.CODEMP ");

		ResultSet res = sql.executeQuery();
		if (!res.next()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, 
					"PES_E00358", 
					new Exception("Não foi possivel encontrar a empresa deste evento"));
		}

		JsonObject json = new JsonObject();
		json.addProperty("CODEMP", res.getString("CODEMP"));
		json.addProperty("NOMEFANTASIA", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFANTASIA")));
		json.addProperty("QTDFUNC", res.getString("QTDFUNC"));
		json.addProperty("INSCRICAO", StringUtils.formataCgcCpf(res.getString("CGC")));
		return json;
	}

	/**
	 * DISTINCT applies to the code and description pair, so one PSEUDOCODFORM with two
	 * descriptions comes back twice, and auxList keeps only the first row seen per code. Example:
	 * rows (7, A) then (7, B) give one item with value "7 - A" and data 7. Rows are ordered by
	 * code only, so which description wins for a repeated code is not fixed.
	 */
	public void getPseudoCodFormsAndDescriptions(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject resultJson = null;

		NativeSql sql = null;
		ResultSet rs = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT DISTINCT PSEUDOCODFORM, DESCRFORM FROM TFPNEWFORM ORDER BY PSEUDOCODFORM ASC");
			rs = sql.executeQuery();

			JsonArray codForms = new JsonArray();
			JsonObject aux;
			long cod;
			List<Long> auxList = new ArrayList<Long>();

			while (rs.next()) {
				aux = new JsonObject();
				// A NULL PSEUDOCODFORM reads as 0 through getLong, so it is listed under code 0.
				cod = rs.getLong("PSEUDOCODFORM");
				if (auxList.contains(cod)) {
					continue;
				}
				auxList.add(cod);
				aux.addProperty("value", cod + " - " + rs.getString("DESCRFORM"));
				aux.addProperty("data", cod);
				codForms.add(aux);
			}

			resultJson = FolhaReturnObject.createSuccessReturnObject("codForms", codForms);
		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("#No foi possvel# recuperar a listagem de frmulas disponveis.", e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(resultJson);

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Serialises the helper's list of FaixaComboBoxItems with Gson and returns it under
	 * listaDeFaixas; the anonymous TypeToken subclass carries the generic element type, so each
	 * item is written as a JSON object.
	 */
	public void getCodtabAndDescriptions(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject resultJson = null;

		NativeSql sql = null;
		ResultSet rs = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			EventosHelper helper = new EventosHelper(jdbc);
			
			JsonElement jsonTree = new Gson().toJsonTree(helper.obterListaDeTabelaDeFaixa(), new TypeToken< ArrayList<FaixaComboBoxItems> >() {}.getType());
			
			resultJson = FolhaReturnObject.createSuccessReturnObject("listaDeFaixas", jsonTree);
		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("#No foi possvel# recuperar a listagem de frmulas disponveis.", e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(resultJson);

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Runs the full package import through getDownloadablePkgs on one JDBC session and answers
	 * with a success object holding the collected error array. Only an exception that escapes the
	 * import becomes an error response with rollback.
	 */
	public void getAllPackages(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = null;
		JsonArray errors = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			errors = getDownloadablePkgs(jdbc);

			result = FolhaReturnObject.createSuccessReturnObject();
			// The erros array is added even when empty; an empty array means no item reported a
			// problem.
			result.add("erros", errors);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#No foi possvel# carregar os pacotes.", e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} finally {
			JapeSession.close(hnd);
			jdbc.closeSession();
			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Imports in two fixed steps, events from the package JSON through createEvents and then
	 * TFPEBA rows through importarEBA, so links are written after the event step has run. Problems
	 * reported by both steps are merged into one array, while any exception stops the import and
	 * propagates to the caller.
	 */
	public JsonArray getDownloadablePkgs(JdbcWrapper jdbc) throws Exception {
		JsonArray evts = null;
		JsonArray create_err = new JsonArray();
		JsonArray errors = new JsonArray();

		try {
			// Importação dos Eventos
			evts = getJsonFromS3();
			create_err = createEvents(jdbc, evts);

			// create_err is reused for both steps, but its entries are copied into errors after
			// each step, so reassigning it for the second step keeps the first step's problems.
			if(create_err.size() > 0)
				errors.addAll(create_err);
			
			// Importação TFPEBA
			create_err = importarEBA(jdbc);
			
			if(create_err.size() > 0)
				errors.addAll(create_err);

			return errors;
		} catch(Exception e) {
			throw e;
		}
	}
	
	/**
	 * Imports only the TFPEBA entries of the repository index, through importFromRepo with the
	 * table filter, and returns one error object per row that failed to insert.
	 */
	public JsonArray importarEBA(JdbcWrapper jdbc) throws Exception {
		JsonArray result = new JsonArray();
		
		try {
			// the events repository listing; the setting pes.eventos.repo.url points it at this machine
			result = importFromRepo(getInfoFromS3(System.getProperty("pes.eventos.repo.url", "http://localhost:8098/") + "folha-eventos/repo_info.json"), "TFPEBA", jdbc);
			
			return result;
		} catch(Exception e) {
			throw e;
		}
	}
	
	/**
	 * Walks the index entries in order and imports each through importData, collecting their error
	 * objects. A null table imports every entry; otherwise entries for other tables are skipped,
	 * and each entry must then carry TABLE as a string or getAsString throws.
	 */
	private JsonArray importFromRepo(JsonArray repoInfo, String table, JdbcWrapper jdbc) throws Exception {
		JsonArray result = new JsonArray();
		int i=0;
		
		for(i=0; i<repoInfo.size(); i++) {
			
			// Se table não for nulo e a tabela da importação não for igual a table definida, ignora
			if(table != null && !repoInfo.get(i).getAsJsonObject().get("TABLE").getAsString().equals(table)) {
				continue;
			} 
			
			JsonArray errors = importData(repoInfo.get(i).getAsJsonObject(), jdbc);
			if(errors.size() > 0) {
				result.addAll(errors);
			}
		}
		
		return result;
	}
	
	/**
	 * Imports the rows of one index entry. For each downloaded row the source fields are renamed
	 * to table columns, verifyTableData checks for a row with the same key values, and insertData
	 * runs only when none exists. Rows already present are skipped without an error, and an insert
	 * failure adds an error object while the next row continues.
	 */
	private JsonArray importData(JsonObject importInstructions, JdbcWrapper jdbc) throws Exception {
		String table = importInstructions.get("TABLE").getAsString(); // Define o nome da tabela 
		// The key names are compared exactly in verifyTableData, so a space after a comma, as in
		// "A, B", yields " B", which never matches a column.
		String[] tableKeyConfig = importInstructions.get("TABLE_PKS").getAsString().split(",");  // Define quais campos abaixo são chaves primárias na tabela
		JsonObject columnConfigurations = importInstructions.get("COLUMN_CONFIG").getAsJsonObject(); // Define quais colunas na info online correspondem à colunas na tabela da aplicação
		
		// The row file is read with getInfoFromS3 too, so it must also keep its rows under an
		// eventos member.
		JsonArray bruteData = getInfoFromS3(importInstructions.get("INFO_LINK").getAsString()); // Importa do S3
		JsonObject actualData = null;
		JsonArray result = new JsonArray();
		
		Map<String, String> mapConfig = new HashMap<String, String>();
		Map<String, Object> mapData = new HashMap<String, Object>();
		
		int i=0;
		// Configurando os mapas.
		for(Entry<String, JsonElement> e : columnConfigurations.entrySet()) {
			// mapConfig is COLUMN_CONFIG reversed: {"CODEVENTOACUM": "acum"} becomes acum ->
			// CODEVENTOACUM, so downloaded fields can be looked up by their source names.
			mapConfig.put(columnConfigurations.get(e.getKey()).getAsString(), e.getKey()); // Coloca no mapConfig, a key esperada como valor e a key oficial como chave
		}
		
		for(i=0; i<bruteData.size(); i++) {
			actualData = bruteData.get(i).getAsJsonObject();
			
			for(Entry<String, JsonElement> e : actualData.entrySet()) {
				// Each value is stored as its string form; insertData and verifyTableData later
				// parse every value as BigDecimal, so only numeric columns can be imported this
				// way.
				mapData.put(mapConfig.get(e.getKey()), actualData.get(e.getKey()).getAsString()); // Pega o nome do campo na tabela, e coloca como chave. Coloca o valor como valor.
			}
			
			// An empty map means the downloaded row had no fields; this throws PES_E01563 instead
			// of recording an error, so the remaining rows and index entries are not processed.
			if (mapData.isEmpty()) {
			  throw (Exception)SKError.registry(TSLevel.ERROR, 
			      "PES_E01563", 
			      new Exception("Não foi recebido nenhum dado do servidor!"));
			}
			
			// verifyTableData answers true only when no row with the same key values exists, so
			// running the import again adds no duplicate rows.
			if(verifyTableData(table, jdbc, mapData, tableKeyConfig)) {
				try {
					insertData(table, jdbc, mapData);
				} catch(Exception e) {
					// The insert failure is recorded with the exception message, and the loop goes
					// on to the next row.
					JsonObject error = new JsonObject();
					error = new JsonObject();
					error.addProperty("motivo", "Erro na importação");
					error.addProperty("msg", e.getMessage());
					error.addProperty("tratativa", "Senão for possível identificar e resolver o problema, entre em contato com o suporte ao cliente.");
					result.add(error);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Builds an INSERT from the map keys and binds every value as a BigDecimal parsed from its
	 * string. Both loops walk the same unmodified map, so column names and placeholders come out
	 * in the same order; the table and column names are written into the text as received from the
	 * configuration.
	 */
	private void insertData(String table, JdbcWrapper jdbc, Map<String, Object> mapData) throws Exception {
		StringBuilder sbSelect = new StringBuilder();
		NativeSql sql = new NativeSql(jdbc);
		int i = 0;
		
		try {
			
			sbSelect.append("INSERT INTO ");
			sbSelect.append(table);
			sbSelect.append(" (");
			
			// Example: with the map {CODEVENTOACUM=10, CODEVENTOCOMP=20} the text becomes INSERT
			// INTO TFPEBA (CODEVENTOACUM, CODEVENTOCOMP ) VALUES ( :CODEVENTOACUM, :CODEVENTOCOMP
			// ), in map order, and 10 and 20 are bound to the placeholders.
			for(Entry<String, Object> e : mapData.entrySet()) {
				if(i != 0)
					sbSelect.append(", ");
				sbSelect.append(e.getKey());
				i++;
			}
			i = 0;
			sbSelect.append(" ) VALUES ( ");

			for(Entry<String, Object> e : mapData.entrySet()) {
				if(i != 0)
					sbSelect.append(", ");
				sbSelect.append(":" + e.getKey());
				i++;
			}
			sbSelect.append(" )");
			
			sql.appendSql(sbSelect.toString());
			
			for(Entry<String, Object> e : mapData.entrySet()) {
				// A value that is not a number makes new BigDecimal throw NumberFormatException,
				// which importData records as an insert error for that row.
				sql.setNamedParameter(e.getKey(), new BigDecimal((String) mapData.get(e.getKey())));
			}
			
			sql.executeUpdate();
		} catch(Exception e) {
			throw e;
		} finally {
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * Answers true when no row of the table matches every key column listed in tableKeyConfig,
	 * which tells importData to insert. The WHERE clause uses only map keys that appear in
	 * tableKeyConfig, joined with AND and bound as BigDecimal.
	 */
	private boolean verifyTableData(String table, JdbcWrapper jdbc, Map<String, Object> mapData, String[] tableKeyConfig) throws Exception {
		StringBuilder sbSelect = new StringBuilder();
		boolean result = false;
		
		NativeSql sql = new NativeSql(jdbc);
		ResultSet rs = null;
		int i=0, pkAux=0;
		
		try {
			sbSelect.append("SELECT COUNT(1) FROM ");
			sbSelect.append(table);
			sbSelect.append(" WHERE ");
			
			// Example: keys CODEVENTOACUM and CODEVENTOCOMP with values 10 and 20 give SELECT
			// COUNT(1) FROM TFPEBA WHERE CODEVENTOACUM = :CODEVENTOACUM AND CODEVENTOCOMP =
			// :CODEVENTOCOMP, in map order; a count of 1 then returns false and the row is not
			// inserted.
			for(Entry<String, Object> e : mapData.entrySet()) {
				for(pkAux=0; pkAux<tableKeyConfig.length; pkAux++) {
					if(e.getKey().equals(tableKeyConfig[pkAux])) {
						if(i != 0)
							sbSelect.append(" AND ");
						sbSelect.append(e.getKey());
						sbSelect.append(" = ");
						sbSelect.append(":" + e.getKey());
						sql.setNamedParameter(e.getKey(), new BigDecimal((String) mapData.get(e.getKey())));
						i++;
					}
				}
			}
			
			sql.appendSql(sbSelect.toString());
			
			rs = sql.executeQuery();
			// COUNT always returns one row; the no-row branch is treated like a count of zero.
			if(rs.next()) {
				if(rs.getInt(1) > 0) {
					result = false;
				} else {
					result = true;
				}
			} else {
				result = true;
			}
		} catch(Exception e) {
			throw e;
		} finally {
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if(rs != null) {
				rs.close();
				rs = null;
			}
		}
		
		return result;
	}
	
	/**
	 * Downloads the body at the given URL, decodes it as UTF-8 JSON and returns the array under
	 * its eventos member. Both the repository index and each INFO_LINK file must have that shape;
	 * a body without that member makes get return null and the chained call throw.
	 */
	private JsonArray getInfoFromS3(String s3) throws Exception {
		boolean ok = false;
		URL url = null;
		InputStream is = null;
		JsonArray info = null;

		try {
			// The loop body runs once: opening the stream ends the loop, and a malformed URL or an
			// I/O error is printed with the URL and rethrown, so the caller receives the original
			// exception.
			while (ok == false) {
				try {
					url = new URL(s3);
					is = url.openStream();

					ok = true;
				} catch (MalformedURLException e) {
					System.out.println("MalformedURLException " + s3);
					throw e;
				} catch (IOException e) {
					System.out.println("IOException " + s3);
					ok = true;
					throw e;
				}
			}

			// IOUtils reads the whole stream into memory before parsing; the stream is then closed
			// in finally on both paths.
			byte[] cloudData = IOUtils.toByteArray(is);

			info = new JsonParser().parse(new String(cloudData, "UTF-8")).getAsJsonObject().get("eventos").getAsJsonArray();
			
			return info;
			
		} finally {
			if (is != null) {
				is.close();
				is = null;
			}
		}
	}

	private byte[] getArqFromS3(String link) throws Exception {
		boolean ok = false;
		URL url = null;
		InputStream is = null;

		try {
			while (ok == false) {
				try {
					url = new URL(link);
					is = url.openStream();

					ok = true;
				} catch (MalformedURLException e) {
					System.out.println("MalformedURLException " + link);
					throw e;
				} catch (IOException e) {
					System.out.println("IOException " + link);
					ok = true;
					throw e;
				}
			}

			byte[] cloudData = IOUtils.toByteArray(is);
			return cloudData;
		} finally {
			if (is != null) {
				is.close();
				is = null;
			}
		}
	}
	
	/**
	 * Returns the eventos array of the package JSON read from the URL built below. Unlike
	 * getInfoFromS3 it uses getAsJsonArray, which returns null when the member is absent instead
	 * of throwing here.
	 */
	private JsonArray getJsonFromS3() throws Exception {

		boolean ok = false;
		URL url = null;
		InputStream is = null;
		JsonArray pkg = null;
		// the standard packages bucket; the setting pes.pacotes.url points it at this machine
		String s3 = System.getProperty("pes.pacotes.url", "http://localhost:8098/") + "pacotes/eventos/modelo.json";

		try {
			while (ok == false) {
				try {

					url = new URL(s3);
					is = url.openStream();

					ok = true;
				} catch (MalformedURLException e) {
					System.out.println("MalformedURLException " + s3);
					throw e;
				} catch (IOException e) {
					System.out.println("IOException " + s3);
					ok = true;
					throw e;
				}
			}

			byte[] cloudData = IOUtils.toByteArray(is);

			// The body is decoded as UTF-8 before parsing, and the stream is closed in finally
			// whether parsing succeeds or not.
			pkg = new JsonParser().parse(new String(cloudData, "UTF-8")).getAsJsonObject().getAsJsonArray("eventos");
		} finally {
			if (is != null) {
				is.close();
				is = null;
			}
		}

		return pkg;
	}

	@SuppressWarnings("unused")
	private void validateChecksums(JsonObject json) throws Exception {

		if (json == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, 
					"PES_E00804", new Exception("Erro ao validar evento"));
		}

		String checksum = JsonUtils.getString(json, "checksum");
		if (checksum == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, 
					"PES_E00264", new Exception("Arquivo corrompido"));
		}

		json.remove("checksum");
		String validate = json.toString() + "<VALIDATION_SALT>";
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		byte[] digest = (new BigInteger(1, md.digest(validate.getBytes("UTF-8"))).toString(16)).getBytes("UTF-8");
		byte[] fileChecksum = checksum.getBytes("UTF-8");

		if (!compareChecksums(digest, fileChecksum)) {

		}
		throw (FolhaChecksumDoesntMatchException) SKError.registry(TSLevel.ERROR, 
				"PES_E00805", new FolhaChecksumDoesntMatchException("O arquivo de indexação foi corrompido ou modificado externamente"));
	}

	private boolean compareChecksums(byte[] a, byte[] b) {
		if (a.length != b.length) {
			return false;
		}

		for (int i = 0; i < a.length; i++) {
			if ((a[i] & b[i]) == 0) {
				return false;
			}
		}

		return true;

	}

	/**
	 * Turns each package entry into an Evento and applies it to TFPEVE through EventosHelper,
	 * returning one error object per event that could not be applied while the other events go on.
	 * Every field except CODEVENTO arrives as Base64 text of an encrypted value and is decoded
	 * with Base64 and then FolhaEncrypter.decrypt; an absent or empty field becomes null.
	 */
	private JsonArray createEvents(JdbcWrapper jdbc, JsonArray evts) throws Exception {
		JsonArray erros = null;
		NativeSql insert = null;

		try {
			erros = new JsonArray();

			for (JsonElement jsonE : evts) {
				JsonObject json = jsonE.getAsJsonObject();

				// These locals hold each field's raw text as received, before any decoding.
				String base64Descrevento = JsonUtils.getString(json, "DESCREVENTO");
				String base64Unidade = JsonUtils.getString(json, "UNIDADE");
				String base64Codform = JsonUtils.getString(json, "CODFORM");
				String base64Indice = JsonUtils.getString(json, "INDICE");
				String base64Vlrevento = JsonUtils.getString(json, "VLREVENTO");
				String base64Imphollerit = JsonUtils.getString(json, "IMPHOLLERIT");
				String base64Incsobremedias = JsonUtils.getString(json, "INCSOBREMEDIAS");
				String base64Baseinfrend = JsonUtils.getString(json, "BASEINFREND");
				String base64Basemargconsig = JsonUtils.getString(json, "BASEMARGCONSIG");
				String base64Protegido = JsonUtils.getString(json, "PROTEGIDO");
				String base64Baserais = JsonUtils.getString(json, "BASERAIS");
				String base64Regcalculo = JsonUtils.getString(json, "REGCALCULO");
				String base64Acumulador = JsonUtils.getString(json, "ACUMULADOR");
				String base64Baseliquido = JsonUtils.getString(json, "BASELIQUIDO");
				String base64Ferias = JsonUtils.getString(json, "FERIAS");
				String base64Folha = JsonUtils.getString(json, "FOLHA");
				String base64Semanal = JsonUtils.getString(json, "SEMANAL");
				String base64Decterc = JsonUtils.getString(json, "DECTERC");
				String base64Rescisao = JsonUtils.getString(json, "RESCISAO");
				String base64Adiantamento = JsonUtils.getString(json, "ADIANTAMENTO");
				String base64Dtalter = JsonUtils.getString(json, "DTALTER");
				String base64Provisaofin = JsonUtils.getString(json, "PROVISAOFIN");
				String base64Pensao = JsonUtils.getString(json, "PENSAO");
				String base64Incorpora = JsonUtils.getString(json, "INCORPORA");
				String base64Fgtsdecterceiro = JsonUtils.getString(json, "FGTSDECTERCEIRO");
				String base64Baseauxiliar = JsonUtils.getString(json, "BASEAUXILIAR");
				String base64Pis = JsonUtils.getString(json, "PIS");
				String base64Iss = JsonUtils.getString(json, "ISS");
				String base64Infcomplrais1 = JsonUtils.getString(json, "INFCOMPLRAIS1");
				String base64Infcomplrais2 = JsonUtils.getString(json, "INFCOMPLRAIS2");
				String base64Grrfmes = JsonUtils.getString(json, "GRRFMES");
				String base64Grrfmesanterior = JsonUtils.getString(json, "GRRFMESANTERIOR");
				String base64Grrfindenizacao = JsonUtils.getString(json, "GRRFINDENIZACAO");
				String base64Basesefip = JsonUtils.getString(json, "BASESEFIP");
				String base64Fgtssefip = JsonUtils.getString(json, "FGTSSEFIP");
				String base64Insssefip = JsonUtils.getString(json, "INSSSEFIP");
				String base64Codoutrasmte = JsonUtils.getString(json, "CODOUTRASMTE");
				String base64Contribsind = JsonUtils.getString(json, "CONTRIBSIND");
				String base64Complementar = JsonUtils.getString(json, "COMPLEMENTAR");
				String base64Plr = JsonUtils.getString(json, "PLR");
				String base64Integractb = JsonUtils.getString(json, "INTEGRACTB");
				String base64CODEVEFLFER = JsonUtils.getString(json, "CODEVEFLFER");
				String base64Tipoinss = JsonUtils.getString(json, "TIPOINSS");
				String base64Fgtsrescisao = JsonUtils.getString(json, "FGTSRESCISAO");
				String base64Codcrirateio = JsonUtils.getString(json, "CODCRIRATEIO");
				String base64Grupomedias = JsonUtils.getString(json, "GRUPOMEDIAS");
				String base64Resilicao = JsonUtils.getString(json, "RESILICAO");
				String base64Complementoresc = JsonUtils.getString(json, "COMPLEMENTORESC");
				String base64Tipevento = JsonUtils.getString(json, "TIPEVENTO");
				String base64Reflexivos = JsonUtils.getString(json, "REFLEXIVOS");
				String base64Tipoirrf = JsonUtils.getString(json, "TIPOIRRF");
				String base64Fgts = JsonUtils.getString(json, "FGTS");
				String base64Pensaosalliquido = JsonUtils.getString(json, "PENSAOSALLIQUIDO");
				String base64Pensaosalbruto = JsonUtils.getString(json, "PENSAOSALBRUTO");
				String base64Pensaosalminimo = JsonUtils.getString(json, "PENSAOSALMINIMO");
				String base64Pseudocodevento = JsonUtils.getString(json, "PSEUDOCODEVENTO");
				String base64Ativow = JsonUtils.getString(json, "ATIVOW");
				String base64Codmoeda = JsonUtils.getString(json, "CODMOEDA");
				String base64Usacodmoeda = JsonUtils.getString(json, "USACODMOEDA");
				String base64Indenizacaoapi = JsonUtils.getString(json, "INDENIZACAOAPI");
				String base64Intermitente = JsonUtils.getString(json, "INTERMITENTE");
				String base64SeqCalculo = JsonUtils.getString(json, "SEQCALCULO");
				String base64ProviFerias = JsonUtils.getString(json, "PROVIFERIAS");
				String base64ProviDecTerSal = JsonUtils.getString(json, "PROVIDECTERSAL");

				// CODEVENTO is the only plain field, read directly as a number; it keys every
				// lookup below and appears in each error message.
				BigDecimal cODEVENTO = JsonUtils.getBigDecimal(json, "CODEVENTO");

				// Entries without a numeric CODEVENTO are skipped here, before any decoding, and
				// no error is recorded for them.
				if (cODEVENTO == null) {
					continue;
				}

				// Text fields follow one pattern: present, non-empty text is Base64-decoded and
				// the bytes passed to FolhaEncrypter.decrypt, and anything else gives null. These
				// decryptions are outside the per-event try, so if decrypt throws for one of them
				// the exception leaves createEvents and ends the whole package import.
				String dESCREVENTO = ((!"".equals(base64Descrevento)) && (base64Descrevento != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Descrevento.getBytes())) : null;
				String uNIDADE = ((!"".equals(base64Unidade)) && (base64Unidade != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Unidade.getBytes())) : null;
				// Numeric fields are parsed after decryption, and a failure is replaced quietly:
				// with null for CODFORM, INDICE, VLREVENTO and the other codes, and with zero for
				// PROVISAOFIN, INFCOMPLRAIS1, INFCOMPLRAIS2, BASESEFIP, TIPOINSS and TIPOIRRF. For
				// the zero fields an absent value still gives null, because the ternary decides
				// first; only a failed decode or parse gives zero.
				BigDecimal cODFORM = null;
				try {
					cODFORM = ((!"".equals(base64Codform)) && (base64Codform != null)) ? new BigDecimal(FolhaEncrypter.decrypt(Base64.decodeBase64(base64Codform.getBytes()))) : null;
				} catch (Exception e) {
					cODFORM = null;
				}
				BigDecimal iNDICE = null;
				try {
					iNDICE = ((!"".equals(base64Indice)) && (base64Indice != null)) ? new BigDecimal(FolhaEncrypter.decrypt(Base64.decodeBase64(base64Indice.getBytes()))) : null;
				} catch (Exception e) {
					iNDICE = null;
				}
				BigDecimal vLREVENTO = null;
				try {
					vLREVENTO = ((!"".equals(base64Vlrevento)) && (base64Vlrevento != null)) ? new BigDecimal(FolhaEncrypter.decrypt(Base64.decodeBase64(base64Vlrevento.getBytes()))) : null;
				} catch (Exception e) {
					vLREVENTO = null;
				}
				String iMPHOLLERIT = ((!"".equals(base64Imphollerit)) && (base64Imphollerit != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Imphollerit.getBytes())) : null;
				String iNCSOBREMEDIAS = ((!"".equals(base64Incsobremedias)) && (base64Incsobremedias != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Incsobremedias.getBytes())) : null;
				String bASEINFREND = ((!"".equals(base64Baseinfrend)) && (base64Baseinfrend != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Baseinfrend.getBytes())) : null;
				String bASEMARGCONSIG = ((!"".equals(base64Basemargconsig)) && (base64Basemargconsig != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Basemargconsig.getBytes())) : null;
				String pROTEGIDO = ((!"".equals(base64Protegido)) && (base64Protegido != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Protegido.getBytes())) : null;
				String bASERAIS = ((!"".equals(base64Baserais)) && (base64Baserais != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Baserais.getBytes())) : null;
				String rEGCALCULO = ((!"".equals(base64Regcalculo)) && (base64Regcalculo != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Regcalculo.getBytes())) : null;
				String aCUMULADOR = ((!"".equals(base64Acumulador)) && (base64Acumulador != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Acumulador.getBytes())) : null;
				String bASELIQUIDO = ((!"".equals(base64Baseliquido)) && (base64Baseliquido != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Baseliquido.getBytes())) : null;
				String fERIAS = ((!"".equals(base64Ferias)) && (base64Ferias != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Ferias.getBytes())) : null;
				String fOLHA = ((!"".equals(base64Folha)) && (base64Folha != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Folha.getBytes())) : null;
				String sEMANAL = ((!"".equals(base64Semanal)) && (base64Semanal != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Semanal.getBytes())) : null;
				String dECTERC = ((!"".equals(base64Decterc)) && (base64Decterc != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Decterc.getBytes())) : null;
				String rESCISAO = ((!"".equals(base64Rescisao)) && (base64Rescisao != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Rescisao.getBytes())) : null;
				String aDIANTAMENTO = ((!"".equals(base64Adiantamento)) && (base64Adiantamento != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Adiantamento.getBytes())) : null;
				String dTALTERStr = ((!"".equals(base64Dtalter)) && (base64Dtalter != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Dtalter.getBytes())) : null;
				// DTALTER must match the layout dd/MM/yyyy HH:mm; text in any other layout falls
				// back to the current time, while an absent value stays null.
				Timestamp dTALTER = null;
				try {
					dTALTER = (dTALTERStr != null) ? new Timestamp(new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(dTALTERStr).getTime()) : null;
				} catch (Exception e) {
					dTALTER = TimeUtils.getNow();
				}
				// CODUSU is zero for every imported event, whatever the package holds.
				BigDecimal cODUSU = BigDecimal.ZERO;
				BigDecimal pROVISAOFIN = BigDecimal.ZERO;
				try {
					pROVISAOFIN = ((!"".equals(base64Provisaofin)) && (base64Provisaofin != null)) ? new BigDecimal(FolhaEncrypter.decrypt(Base64.decodeBase64(base64Provisaofin.getBytes()))) : null;
				} catch (Exception e) {
					pROVISAOFIN = BigDecimal.ZERO;
				}
				String pENSAO = ((!"".equals(base64Pensao)) && (base64Pensao != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Pensao.getBytes())) : null;
				String iNCORPORA = ((!"".equals(base64Incorpora)) && (base64Incorpora != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Incorpora.getBytes())) : null;
				String rESILICAO = ((!"".equals(base64Resilicao)) && (base64Resilicao != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Resilicao.getBytes())) : null;
				String cOMPLEMENTORESC = ((!"".equals(base64Complementoresc)) && (base64Complementoresc != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Complementoresc.getBytes())) : null;
				BigDecimal tIPEVENTO = null;
				// TIPEVENTO is the one field whose failure is reported: decrypt runs before the
				// presence test, so an absent value throws too, and either case records an
				// invalid-type error while the event goes on with a null type.
				try {
					String tipEventoStr = FolhaEncrypter.decrypt(Base64.decodeBase64(base64Tipevento.getBytes()));
					tIPEVENTO = ((!"".equals(base64Tipevento)) && (base64Tipevento != null)) ? new BigDecimal(tipEventoStr) : null;
				} catch (Exception e) {
					tIPEVENTO = null;
					JsonObject error = new JsonObject();
					error.addProperty("motivo", "Tipo de Evento inválido");
					error.addProperty("msg", "O Evento com código ["+ cODEVENTO +"] está com o Tipo de Evento cadastrado incorretamente.");
					error.addProperty("tratativa", "Entre em contato com o suporte.");
					erros.add(error);
					System.err.println("TIPEVENTO inválido com CODEVENTO ["+ cODEVENTO +"]");
				}
				String rEFLEXIVOS = ((!"".equals(base64Reflexivos)) && (base64Reflexivos != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Reflexivos.getBytes())) : null;
				// The MELDARIA column of every imported event is set to "S", and cHECKSUM below
				// stays null for each of them.
				String meldaRia = "S";
				String fGTSDECTERCEIRO = ((!"".equals(base64Fgtsdecterceiro)) && (base64Fgtsdecterceiro != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Fgtsdecterceiro.getBytes())) : null;
				String bASEAUXILIAR = ((!"".equals(base64Baseauxiliar)) && (base64Baseauxiliar != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Baseauxiliar.getBytes())) : null;
				String pIS = ((!"".equals(base64Pis)) && (base64Pis != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Pis.getBytes())) : null;
				String iSS = ((!"".equals(base64Iss)) && (base64Iss != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Iss.getBytes())) : null;
				BigDecimal iNFCOMPLRAIS1 = BigDecimal.ZERO;
				try {
					iNFCOMPLRAIS1 = ((!"".equals(base64Infcomplrais1)) && (base64Infcomplrais1 != null)) ? new BigDecimal(FolhaEncrypter.decrypt(Base64.decodeBase64(base64Infcomplrais1.getBytes()))) : null;
				} catch (Exception e) {
					iNFCOMPLRAIS1 = BigDecimal.ZERO;
				}
				BigDecimal iNFCOMPLRAIS2 = BigDecimal.ZERO;
				try {
					iNFCOMPLRAIS2 = ((!"".equals(base64Infcomplrais2)) && (base64Infcomplrais2 != null)) ? new BigDecimal(FolhaEncrypter.decrypt(Base64.decodeBase64(base64Infcomplrais2.getBytes()))) : null;
				} catch (Exception e) {
					iNFCOMPLRAIS2 = BigDecimal.ZERO;
				}
				String gRRFMES = ((!"".equals(base64Grrfmes)) && (base64Grrfmes != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Grrfmes.getBytes())) : null;
				String gRRFMESANTERIOR = ((!"".equals(base64Grrfmesanterior)) && (base64Grrfmesanterior != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Grrfmesanterior.getBytes())) : null;
				String gRRFINDENIZACAO = ((!"".equals(base64Grrfindenizacao)) && (base64Grrfindenizacao != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Grrfindenizacao.getBytes())) : null;
				BigDecimal bASESEFIP = BigDecimal.ZERO;
				try {
					bASESEFIP = ((!"".equals(base64Basesefip)) && (base64Basesefip != null)) ? new BigDecimal(FolhaEncrypter.decrypt(Base64.decodeBase64(base64Basesefip.getBytes()))) : null;
				} catch (Exception e) {
					bASESEFIP = BigDecimal.ZERO;
				}
				String fGTSSEFIP = ((!"".equals(base64Fgtssefip)) && (base64Fgtssefip != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Fgtssefip.getBytes())) : null;
				String iNSSSEFIP = ((!"".equals(base64Insssefip)) && (base64Insssefip != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Insssefip.getBytes())) : null;
				BigDecimal cODOUTRASMTE = null;
				try {
					cODOUTRASMTE = ((!"".equals(base64Codoutrasmte)) && (base64Codoutrasmte != null)) ? new BigDecimal(FolhaEncrypter.decrypt(Base64.decodeBase64(base64Codoutrasmte.getBytes()))) : null;
				} catch (Exception e) {
					cODOUTRASMTE = null;
				}
				String cONTRIBSIND = ((!"".equals(base64Contribsind)) && (base64Contribsind != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Contribsind.getBytes())) : null;
				String cOMPLEMENTAR = ((!"".equals(base64Complementar)) && (base64Complementar != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Complementar.getBytes())) : null;
				String pLR = ((!"".equals(base64Plr)) && (base64Plr != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Plr.getBytes())) : null;
				String iNTEGRACTB = ((!"".equals(base64Integractb)) && (base64Integractb != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Integractb.getBytes())) : null;
				String pROVIFERIAS = ((!"".equals(base64ProviFerias)) && (base64ProviFerias != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64ProviFerias.getBytes())) : null;
				String pROVIDECTERSAL = ((!"".equals(base64ProviDecTerSal)) && (base64ProviDecTerSal != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64ProviDecTerSal.getBytes())) : null;
				String cODEVEFLFER = ((!"".equals(base64CODEVEFLFER)) && (base64CODEVEFLFER != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64CODEVEFLFER.getBytes())) : null;
				BigDecimal tIPOINSS = BigDecimal.ZERO;
				try {
					tIPOINSS = ((!"".equals(base64Tipoinss)) && (base64Tipoinss != null)) ? new BigDecimal(FolhaEncrypter.decrypt(Base64.decodeBase64(base64Tipoinss.getBytes()))) : null;
				} catch (Exception e) {
					tIPOINSS = BigDecimal.ZERO;
				}
				BigDecimal tIPOIRRF = BigDecimal.ZERO;
				try {
					tIPOIRRF = ((!"".equals(base64Tipoirrf)) && (base64Tipoirrf != null)) ? new BigDecimal(FolhaEncrypter.decrypt(Base64.decodeBase64(base64Tipoirrf.getBytes()))) : null;
				} catch (Exception e) {
					tIPOIRRF = BigDecimal.ZERO;
				}
				String fGTSRESCISAO = ((!"".equals(base64Fgtsrescisao)) && (base64Fgtsrescisao != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Fgtsrescisao.getBytes())) : null;
				BigDecimal cODCRIRATEIO = null;
				try {
					cODCRIRATEIO = ((!"".equals(base64Codcrirateio)) && (base64Codcrirateio != null)) ? new BigDecimal(FolhaEncrypter.decrypt(Base64.decodeBase64(base64Codcrirateio.getBytes()))) : null;
				} catch (Exception e) {
					cODCRIRATEIO = null;
				}
				String gRUPOMEDIAS = ((!"".equals(base64Grupomedias)) && (base64Grupomedias != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Grupomedias.getBytes())) : null;
				String fGTS = ((!"".equals(base64Fgts)) && (base64Fgts != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Fgts.getBytes())) : null;
				String pENSAOSALLIQUIDO = ((!"".equals(base64Pensaosalliquido)) && (base64Pensaosalliquido != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Pensaosalliquido.getBytes())) : null;
				String pENSAOSALBRUTO = ((!"".equals(base64Pensaosalbruto)) && (base64Pensaosalbruto != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Pensaosalbruto.getBytes())) : null;
				String pENSAOSALMINIMO = ((!"".equals(base64Pensaosalminimo)) && (base64Pensaosalminimo != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Pensaosalminimo.getBytes())) : null;
				BigDecimal pSEUDOCODEVENTO = null;
				try {
					pSEUDOCODEVENTO = ((!"".equals(base64Pseudocodevento)) && (base64Pseudocodevento != null)) ? new BigDecimal(FolhaEncrypter.decrypt(Base64.decodeBase64(base64Pseudocodevento.getBytes()))) : null;
				} catch (Exception e) {
					pSEUDOCODEVENTO = null;
				}
				String aTIVOW = ((!"".equals(base64Ativow)) && (base64Ativow != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Ativow.getBytes())) : null;
				BigDecimal cODMOEDA = null;
				try {
					cODMOEDA = ((!"".equals(base64Codmoeda)) && (base64Codmoeda != null)) ? new BigDecimal(FolhaEncrypter.decrypt(Base64.decodeBase64(base64Codmoeda.getBytes()))) : null;
				} catch (Exception e) {
					cODMOEDA = null;
				}
				String uSACODMOEDA = ((!"".equals(base64Usacodmoeda)) && (base64Usacodmoeda != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Usacodmoeda.getBytes())) : null;
				String iNDENIZACAOAPI = ((!"".equals(base64Indenizacaoapi)) && (base64Indenizacaoapi != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Indenizacaoapi.getBytes())) : null;
				String iNTERMITENTE = ((!"".equals(base64Intermitente)) && (base64Intermitente != null)) ? FolhaEncrypter.decrypt(Base64.decodeBase64(base64Intermitente.getBytes())) : null;
				String cHECKSUM = null;
				BigDecimal sEQCALCULO = null;
				try {
					sEQCALCULO = ((!"".equals(base64SeqCalculo)) && (base64SeqCalculo != null)) ? new BigDecimal(FolhaEncrypter.decrypt(Base64.decodeBase64(base64SeqCalculo.getBytes()))) : null;
				} catch (Exception e) {
					sEQCALCULO = null;
				}

				// The constructor takes all fields by position in this exact order, so adding or
				// removing a field means changing the argument list to match the constructor.
				Evento evento = new Evento(cODEVENTO, dESCREVENTO, uNIDADE, cODFORM, iNDICE, vLREVENTO, iMPHOLLERIT, iNCSOBREMEDIAS, bASEINFREND, bASEMARGCONSIG, pROTEGIDO, bASERAIS,
						rEGCALCULO, aCUMULADOR, bASELIQUIDO, fERIAS, fOLHA, sEMANAL, dECTERC, rESCISAO, aDIANTAMENTO, dTALTER, cODUSU, pROVISAOFIN, pENSAO, iNCORPORA, rESILICAO,
						cOMPLEMENTORESC, tIPEVENTO, rEFLEXIVOS, meldaRia, tIPOINSS, tIPOIRRF, fGTS, fGTSDECTERCEIRO, bASEAUXILIAR, pIS, iSS, iNFCOMPLRAIS1, iNFCOMPLRAIS2, gRRFMES,
						gRRFMESANTERIOR, gRRFINDENIZACAO, bASESEFIP, fGTSSEFIP, iNSSSEFIP, cODOUTRASMTE, cONTRIBSIND, cOMPLEMENTAR, pLR, iNTEGRACTB, cODEVEFLFER, fGTSRESCISAO,
						cODCRIRATEIO, gRUPOMEDIAS, pENSAOSALLIQUIDO, pENSAOSALBRUTO, pENSAOSALMINIMO, pSEUDOCODEVENTO, aTIVOW, cODMOEDA, uSACODMOEDA, iNDENIZACAOAPI, iNTERMITENTE,
						sEQCALCULO, cHECKSUM, pROVIFERIAS, pROVIDECTERSAL);

				JsonObject error = null;

				// When existeEventoCripto finds the code, updateEventoCripto runs first and the
				// answer of existeEventoMeldaria selects one of the three actions below; any other
				// answer does nothing more. Otherwise inserirEventoCripto runs before the TFPEVE
				// check, so that record is written even when the event is then rejected as a
				// duplicate.
				try {

					if (EventosHelper.existeEventoCripto(cODEVENTO, jdbc)) {
						EventosHelper.updateEventoCripto(evento, jdbc);
						String ehMeldaria = EventosHelper.existeEventoMeldaria(cODEVENTO, jdbc);
						if("S".equals(ehMeldaria)) { // Se o evento existe em TFPEVE e deve ser atualizado
							evento.atualizarEventoMeldaria(jdbc);
						} else if("N".equals(ehMeldaria)) { // Se o evento existe em TFPEVE mas não pode ser atualizado
							error = new JsonObject();
							error.addProperty("motivo", "Evento duplicado");
							error.addProperty("msg", "O Evento com código ["+ cODEVENTO +"] já existe e não pode ser substituído pelo Evento oficial Meldaria.");
							error.addProperty("tratativa", "Duplique o evento personalizado e exclua o evento com código ["+ cODEVENTO +"]. Depois, atualize novamente os pacotes.");
							erros.add(error);
						} else if("C".equals(ehMeldaria)) { // Se o evento não existe em TFPEVE
							EventosHelper.criarNovoEvento(evento, jdbc);
						}
					} else {
						EventosHelper.inserirEventoCripto(evento, jdbc);
						if (!EventosHelper.existeEvento(cODEVENTO, jdbc)) {
							EventosHelper.criarNovoEvento(evento, jdbc);
						} else {
							// Evento existe, mas não há um evento personalizado
							error = new JsonObject();
							error.addProperty("motivo", "Evento duplicado");
							error.addProperty("msg", "O Evento com código ["+ cODEVENTO +"] j existe e no pde ser substitudo pelo Evento oficial Meldaria.");
							error.addProperty("tratativa", "Duplique o evento personalizado e exclua o evento com cdigo ["+ cODEVENTO +"]. Depois, atualize novamente os pacotes.");
							erros.add(error);
						}
					}
				} catch (Exception e) {
					// Any exception from the helpers becomes an error naming the event code and
					// the loop moves to the next event; work already done for this event is not
					// undone here.
					error = new JsonObject();
					error.addProperty("motivo", "Ocorreu um erro! [Cód. Evento: " + cODEVENTO + "]");
					error.addProperty("msg", e.getMessage());
					error.addProperty("tratativa", "Caso a mensagem de erro não seja suficiente, entre em contato com o suporte.");
					erros.add(error);
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {

			if (insert != null) {

				try {
					NativeSql.releaseResources(insert);
					insert = null;
				} catch (Exception e2) {
					e2.printStackTrace();
					insert = null;
				} finally {
					insert = null;
				}

			}

		}

		return erros;

	}	

	/**
	 * Returns the event groups from EventosHelper under grupos. Unlike the other endpoints a
	 * failure builds the error object and then rethrows, so finally still sends the error payload
	 * while the exception also propagates, and rollback is not marked.
	 */
	public void getGruposEventos(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonArray grupos = EventosHelper.getGruposEvento(jdbc);

			result = FolhaReturnObject.createSuccessReturnObject();
			result.add("grupos", grupos);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Erro ao buscar grupos de eventos", e);
			throw e;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Asks a new EventosHelper, built without a JDBC wrapper, whether an update is available and
	 * answers hasAtualizacao inside result; only a JapeSession is opened here.
	 */
	public void verificarAtualizacaoDisponivel(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();

			EventosHelper helper = new EventosHelper();
			boolean hasAtualizacao = helper.hasAtualizacaoDisponivel();

			JsonObject resultJson = new JsonObject();
			resultJson.addProperty("hasAtualizacao", hasAtualizacao);

			result = FolhaReturnObject.createSuccessReturnObject("result", resultJson);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# verificar se existe atualização pendente.", e);
			e.printStackTrace();
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Runs EventosHelper.atualizarEventosPadrao and returns its error array as erros inside
	 * result. The JDBC session opened here is not passed to the helper; DBUtils.closeConnections
	 * closes it together with the JapeSession in finally.
	 */
	public void atualizarEventosPadrao(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		JsonArray errors = new JsonArray();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			EventosHelper helper = new EventosHelper();
			errors = helper.atualizarEventosPadrao();
			
			JsonObject resultJson = new JsonObject();
			resultJson.add("erros", errors);
			
			result = FolhaReturnObject.createSuccessReturnObject("result", resultJson);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# atualizar os eventos padrão.", e);
			e.printStackTrace();
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(result);
			DBUtils.closeConnections(jdbc, hnd);
		}
	}
}
