/*
 * Serves payroll screens that read and edit an employee's yearly accumulations in TFPACU, where
 * each row holds twelve monthly values and twelve monthly indices for one event, company,
 * employee, year and sequence. Each public method taking a ServiceContext is an endpoint: it reads
 * the JSON request body, opens a JapeSession and a JDBC session, runs native SQL, and writes a
 * FolhaReturnObject success or exception object as the response in finally. Read endpoints either
 * sum rows per event or per month, or list employees and STATUS 1 payrolls from TFPBAS. The
 * spreadsheet import decodes a base64 upload into a temporary file for ImportaPlanilhasHelper.
 * Save and delete first call adicionaAuditoria, which compares the stored TFPACU values with the
 * new ones and writes per-field rows to AUDITTFPACU, so auditing must run before the change
 * reaches TFPACU.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.helpers.ImportaPlanilhasHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ibm.icu.util.Calendar;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionBean;

import org.apache.commons.codec.binary.Base64;

/**
 * Endpoints that fail call setRollbackOnly only when the inherited context field is non-null. The
 * two running-total fields below are the only instance state the methods share.
 */
public class AcumuladosAnoSPBean extends BaseSPBean implements SessionBean {
	
	/**
	 * Running sum of every month's value over the rows of the event currently being grouped in
	 * getEventosAcumulados. It is changed only by somaValorMesNoAcumulado and by the resets in
	 * that method. Because it lives on the instance, it is zeroed at the start of each call.
	 */
	BigDecimal totalAcumuladoValor = BigDecimal.ZERO;
	/**
	 * Index counterpart of totalAcumuladoValor. It is added to by somaIndMesNoAcumulado and reset
	 * at the same points.
	 */
	BigDecimal totalAcumuladoIndice = BigDecimal.ZERO;
	
	/**
	 * Endpoint wrapper around the private overload of the same name. It passes the jsonInfo object
	 * and the whole request body, whose optional keys become filters there. Errors thrown by the
	 * overload, including the SKError raised for an empty ANO or a null CODEMP, end up in the
	 * response through their message.
	 */
	public void getFuncionarios(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject response = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			response = getFuncionarios(jsonInfo, requestBody, jdbc);
		} catch (Exception e) {
			// Unlike the other endpoints, the message comes from the exception itself rather than
			// a fixed text.
			response = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			// Set in finally, so the caller receives either the employee list or the error object
			// whichever path was taken.
			ctx.setJsonResponse(response);
			if (jdbc != null)
				JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Returns one JSON entry per distinct CODEVENTO the employee has in TFPACU for ANO. totalValor
	 * and totalIndice sum all twelve months over every row of that event, with grouping done in
	 * Java over rows ordered by event. Example: rows (event 10, January 100), (event 10, January
	 * 50), (event 20, March 30) give two entries: event 10 with totalValor 150 and event 20 with
	 * totalValor 30.
	 */
	public void getEventosAcumulados(ServiceContext ctx) throws Exception{
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject jsonObject = null;
		NativeSql sql = null;
		ResultSet res = null;
		BigDecimal mesValor = null;
		BigDecimal mesIndice = null;
		
		JsonObject result = new JsonObject();
		JsonArray jsonArray = new JsonArray();
	
		 try {
			 
		 JsonObject requestBody = ctx.getJsonRequestBody();
		 hnd = JapeSession.open();
		 EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
         jdbc = dwfEntityFacade.getJdbcWrapper();
         JdbcWrapperFolha.openSession(jdbc);
		 
		 BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
		 BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
		 // ANO is kept as a string and bound as-is to the ANO column.
		 String ano = JsonUtils.getString(requestBody, "ANO");
		 
		 sql = new NativeSql(jdbc);
		 sql.appendSql(" SELECT ");
		 sql.appendSql("  ACU.CODEVENTO ");
		 // Description and unit come from scalar subqueries on TFPEVE, so they are null when the
		 // event is missing there, and the row is still returned.
		 sql.appendSql(" , (SELECT EVE.DESCREVENTO FROM TFPEVE EVE WHERE EVE.CODEVENTO = ACU.CODEVENTO) AS DESCREVENTO ");
		 sql.appendSql(" , (SELECT EVE2.UNIDADE FROM TFPEVE EVE2 WHERE EVE2.CODEVENTO = ACU.CODEVENTO ) AS UNIDADE");
		 sql.appendSql(" , ACU.TIPEVENTO ");
		 sql.appendSql(" , ACU.VLRJANEIRO ");
		 sql.appendSql(" , ACU.VLRFEVEREIRO ");
		 sql.appendSql(" , ACU.VLRMARCO ");
		 sql.appendSql(" , ACU.VLRABRIL ");
		 sql.appendSql(" , ACU.VLRMAIO ");
		 sql.appendSql(" , ACU.VLRJUNHO ");
		 sql.appendSql(" , ACU.VLRJULHO ");
		 sql.appendSql(" , ACU.VLRAGOSTO ");
		 sql.appendSql(" , ACU.VLRSETEMBRO ");
		 sql.appendSql(" , ACU.VLROUTUBRO ");
		 sql.appendSql(" , ACU.VLRNOVEMBRO ");
		 sql.appendSql(" , ACU.VLRDEZEMBRO ");
		 sql.appendSql(" , ACU.INDJANEIRO ");
		 sql.appendSql(" , ACU.INDFEVEREIRO ");
		 sql.appendSql(" , ACU.INDMARCO ");
		 sql.appendSql(" , ACU.INDABRIL ");
		 sql.appendSql(" , ACU.INDMAIO ");
		 sql.appendSql(" , ACU.INDJUNHO ");
		 sql.appendSql(" , ACU.INDJULHO ");
		 sql.appendSql(" , ACU.INDAGOSTO ");
		 sql.appendSql(" , ACU.INDSETEMBRO ");
		 sql.appendSql(" , ACU.INDOUTUBRO ");
		 sql.appendSql(" , ACU.INDNOVEMBRO ");		 
		 sql.appendSql(" , ACU.INDDEZEMBRO ");
		 sql.appendSql(" FROM ");
		 sql.appendSql("     TFPACU ACU ");
		 sql.appendSql(" WHERE  ");
		 sql.appendSql("     ACU.CODEMP = :CODEMP ");
		 sql.appendSql("     AND ACU.CODFUNC = :CODFUNC ");
		 sql.appendSql("     AND ACU.ANO = :ANO ");
		 // The grouping loop depends on this order: rows of one event must be adjacent, or the
		 // same event would produce several entries.
		 sql.appendSql(" ORDER BY ACU.CODEVENTO ");
		 
		 sql.setNamedParameter("CODEMP", codEmp);
		 sql.setNamedParameter("CODFUNC", codFunc);
		 sql.setNamedParameter("ANO", ano);
		 
		 res = sql.executeQuery();
		 
		 String codEvento = null;
		 String codEventoAnterior = null;
		 
		 // Required because the totals are instance fields that would otherwise carry sums from a
		 // previous call into the first event.
		 totalAcumuladoValor = BigDecimal.ZERO;
		 totalAcumuladoIndice = BigDecimal.ZERO;
		 
		 while (res.next()) {
			 
			// Read as a string and compared with equals, so grouping is by the textual event code.
			codEvento = res.getString("CODEVENTO");
			
			//Se o CODEVENTO anterior e o atual for diferente, siginifica que o EVENTO mudou. Deveremos zerar os contadores de VALOR e indice.
			if(codEventoAnterior != null && !codEvento.equals(codEventoAnterior)) {
				totalAcumuladoValor = BigDecimal.ZERO;
				totalAcumuladoIndice = BigDecimal.ZERO;
				// Clearing the previous code makes the same-event test after the month sums fail,
				// so the current row starts a new JSON entry instead of updating the old one.
				codEventoAnterior = null;
			}
			
			// Each month block adds value and index only when the column is non-null, because
			// BigDecimal.add rejects null. A missing month therefore counts as zero, and the same
			// pattern repeats for all twelve months.
			mesValor = res.getBigDecimal("VLRJANEIRO");
			mesIndice = res.getBigDecimal("INDJANEIRO");
			if (mesValor != null) {
				somaValorMesNoAcumulado(mesValor);
			}
			if (mesIndice != null) {
				somaIndMesNoAcumulado(mesIndice);
			}
			
			mesValor = res.getBigDecimal("VLRFEVEREIRO");
			mesIndice = res.getBigDecimal("INDFEVEREIRO");
			if (mesValor != null) {
				somaValorMesNoAcumulado(mesValor);
			}
			if (mesIndice != null) {
				somaIndMesNoAcumulado(mesIndice);
			}
			
			mesValor = res.getBigDecimal("VLRMARCO");
			mesIndice = res.getBigDecimal("INDMARCO");
			if (mesValor != null) {
				somaValorMesNoAcumulado(mesValor);
			}
			if (mesIndice != null) {
				somaIndMesNoAcumulado(mesIndice);
			}
			
			mesValor = res.getBigDecimal("VLRABRIL");
			mesIndice = res.getBigDecimal("INDABRIL");
			if (mesValor != null) {
				somaValorMesNoAcumulado(mesValor);
			}
			if (mesIndice != null) {
				somaIndMesNoAcumulado(mesIndice);
			}
			
			mesValor = res.getBigDecimal("VLRMAIO");
			mesIndice = res.getBigDecimal("INDMAIO");
			if (mesValor != null) {
				somaValorMesNoAcumulado(mesValor);
			}
			if (mesIndice != null) {
				somaIndMesNoAcumulado(mesIndice);
			}
			
			mesValor = res.getBigDecimal("VLRJUNHO");
			mesIndice = res.getBigDecimal("INDJUNHO");
			if (mesValor != null) {
				somaValorMesNoAcumulado(mesValor);
			}
			if (mesIndice != null) {
				somaIndMesNoAcumulado(mesIndice);
			}
			
			mesValor = res.getBigDecimal("VLRJULHO");
			mesIndice = res.getBigDecimal("INDJULHO");
			if (mesValor != null) {
				somaValorMesNoAcumulado(mesValor);
			}
			if (mesIndice != null) {
				somaIndMesNoAcumulado(mesIndice);
			}
			
			mesValor = res.getBigDecimal("VLRAGOSTO");
			mesIndice = res.getBigDecimal("INDAGOSTO");
			if (mesValor != null) {
				somaValorMesNoAcumulado(mesValor);
			}
			if (mesIndice != null) {
				somaIndMesNoAcumulado(mesIndice);
			}
			
			mesValor = res.getBigDecimal("VLRSETEMBRO");
			mesIndice = res.getBigDecimal("INDSETEMBRO");
			if (mesValor != null) {
				somaValorMesNoAcumulado(mesValor);
			}
			if (mesIndice != null) {
				somaIndMesNoAcumulado(mesIndice);
			}
			
			mesValor = res.getBigDecimal("VLROUTUBRO");
			mesIndice = res.getBigDecimal("INDOUTUBRO");
			if (mesValor != null) {
				somaValorMesNoAcumulado(mesValor);
			}
			if (mesIndice != null) {
				somaIndMesNoAcumulado(mesIndice);
			}
			
			mesValor = res.getBigDecimal("VLRNOVEMBRO");
			mesIndice = res.getBigDecimal("INDNOVEMBRO");
			if (mesValor != null) {
				somaValorMesNoAcumulado(mesValor);
			}
			if (mesIndice != null) {
				somaIndMesNoAcumulado(mesIndice);
			}
			
			
			// After December the totals hold this row's twelve months plus every earlier row of
			// the same event.
			mesValor = res.getBigDecimal("VLRDEZEMBRO");
			mesIndice = res.getBigDecimal("INDDEZEMBRO");
			if (mesValor != null) {
				somaValorMesNoAcumulado(mesValor);
			}
			if (mesIndice != null) {
				somaIndMesNoAcumulado(mesIndice);
			}
				
			
			/*Atualiza o objeto ja existente*/
			if(codEventoAnterior != null && codEventoAnterior.equals(codEvento)) {
				
				// The entry is already inside jsonArray by reference, so replacing its totals here
				// updates the output without adding it again. Example: the second row of event 10
				// raises totalValor from 100 to 150 on the same object.
				jsonObject.addProperty("totalValor", totalAcumuladoValor);
				jsonObject.addProperty("totalIndice", totalAcumuladoIndice);
				
			}else {/*Cria um novo objeto Json*/
				
				// First row of an event: metadata (type, unit, description) is taken from this row
				// only; later rows of the same event change only the totals.
				jsonObject = new JsonObject();
			
			jsonObject.addProperty("codEvento", codEvento);
			jsonObject.addProperty("tipEvento", res.getString("TIPEVENTO"));
			jsonObject.addProperty("unidade", res.getString("UNIDADE"));
			// The description passes through AnalyticUtils.upperCaseFirsts before being sent.
			jsonObject.addProperty("descrEvento", AnalyticUtils.upperCaseFirsts(res.getString("DESCREVENTO")));
			jsonObject.addProperty("totalValor", totalAcumuladoValor);
			jsonObject.addProperty("totalIndice", totalAcumuladoIndice);
			
			
			// Added once per event; subsequent rows of that event mutate it through the update
			// branch above.
			jsonArray.add(jsonObject);
			
			}
			
			// Set after processing so the next row can tell whether it continues this event.
			codEventoAnterior = codEvento;
			
		 }
		 // With no matching rows the loop never runs and an empty eventosAcumulados array is
		 // returned as success.
		 result = FolhaReturnObject.createSuccessReturnObject("eventosAcumulados", jsonArray);
		 
		 }catch (Exception e) {
				// Any failure, including during the loop, replaces partial results with this fixed
				// error text.
				result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao buscar informações dos *Eventos Acumulados*", e);
				
				if (context != null) {
					context.setRollbackOnly();
				}
				
			}finally {
				// Cleanup runs on every path. The response is set before the statement and result
				// set are released.
				if (hnd != null)
					JapeSession.close(hnd);
				if (jdbc != null)
					JdbcWrapper.closeSession(jdbc);
				
				ctx.setJsonResponse(result);
				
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
	 * Returns twelve entries, January to December in that order, for one event of the employee in
	 * ANO. Each entry's totalValor and totalIndice sum that month over every TFPACU row (sequence)
	 * of the event. Example: two sequences with January values 100 and 40 give Janeiro totalValor
	 * 140. With no rows the array is empty rather than twelve zero entries.
	 */
	public void getValorEventoEmMeses(ServiceContext ctx) throws Exception {
		
		JsonArray jsonArray = new JsonArray();
		JsonObject result = new JsonObject();
		StringBuilder stringBuilder = new StringBuilder();
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject jsonObject = null; 
		NativeSql sql = null;
		ResultSet res = null;
		FolhaSqlProvider sqlProvider = null;
		
		BigDecimal mesValor = null;
		BigDecimal mesIndice = null;
		
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	        jdbc = dwfEntityFacade.getJdbcWrapper();
	        JdbcWrapperFolha.openSession(jdbc);
	        
	        BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
	        BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
	        BigDecimal codEvento =  JsonUtils.getBigDecimal(requestBody, "CODEVENTO");
	        String ano = JsonUtils.getString(requestBody, "ANO");
	        // The provider is configured from jsonInfo and the database flavor. It later receives
	        // the statement text, parameters and order and produces the runnable NativeSql, so
	        // setSqlStatement must be called before getNativeSql.
	        sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().setOracle(jdbc.isOracle()).build();
	        
	        stringBuilder.append(" SELECT ");
	        stringBuilder.append("  ACU.CODEVENTO ");
	        stringBuilder.append(" , ACU.TIPEVENTO ");
	        stringBuilder.append(" , (SELECT EVE.UNIDADE FROM TFPEVE EVE WHERE EVE.CODEVENTO = ACU.CODEVENTO ) AS UNIDADE");
	        stringBuilder.append(" , ACU.VLRJANEIRO ");
	        stringBuilder.append(" , ACU.VLRFEVEREIRO ");
	        stringBuilder.append(" , ACU.VLRMARCO ");
	        stringBuilder.append(" , ACU.VLRABRIL ");
	        stringBuilder.append(" , ACU.VLRMAIO ");
	        stringBuilder.append(" , ACU.VLRJUNHO ");
	        stringBuilder.append(" , ACU.VLRJULHO ");
	        stringBuilder.append(" , ACU.VLRAGOSTO ");
	        stringBuilder.append(" , ACU.VLRSETEMBRO ");
	        stringBuilder.append(" , ACU.VLROUTUBRO ");
	        stringBuilder.append(" , ACU.VLRNOVEMBRO ");
	        stringBuilder.append(" , ACU.VLRDEZEMBRO ");
	        stringBuilder.append(" , ACU.INDJANEIRO ");
	        stringBuilder.append(" , ACU.INDFEVEREIRO ");
	        stringBuilder.append(" , ACU.INDMARCO ");
	        stringBuilder.append(" , ACU.INDABRIL ");
	        stringBuilder.append(" , ACU.INDMAIO ");
	        stringBuilder.append(" , ACU.INDJUNHO ");
	        stringBuilder.append(" , ACU.INDJULHO ");
	        stringBuilder.append(" , ACU.INDAGOSTO ");
	        stringBuilder.append(" , ACU.INDSETEMBRO ");
	        stringBuilder.append(" , ACU.INDOUTUBRO ");
	        stringBuilder.append(" , ACU.INDNOVEMBRO ");		 
	        stringBuilder.append(" , ACU.INDDEZEMBRO ");
	        stringBuilder.append(" FROM ");
	        stringBuilder.append("     TFPACU ACU ");	
	        stringBuilder.append(" WHERE  ");
	        stringBuilder.append("     ACU.CODEMP = :CODEMP ");
	        stringBuilder.append("     AND ACU.CODFUNC = :CODFUNC ");
	        stringBuilder.append("     AND ACU.ANO = :ANO ");
	        // The CODEVENTO filter means every row belongs to one event, so rows differ only by
	        // sequence and the month sums run across sequences.
	        stringBuilder.append("     AND ACU.CODEVENTO = :CODEVENTO ");
	        
	        sqlProvider.setNamedParameter("CODEMP", codEmp);
			sqlProvider.setNamedParameter("CODFUNC", codFunc);
			sqlProvider.setNamedParameter("CODEVENTO", codEvento);
			sqlProvider.setNamedParameter("ANO", ano);
			// All rows share the filtered event, so this order does not change the sums.
			sqlProvider.setOrderCondition("CODEVENTO");
			sqlProvider.setSqlStatement(stringBuilder.toString());
			
			// Parameters and order given to the provider above are carried into this statement.
			sql = sqlProvider.getNativeSql(jdbc);
			
			res = sql.executeQuery();
			
			// Twenty-four local running totals, one per month and measure. Being local, each call
			// starts from zero with no shared state.
			BigDecimal totalValorJan = BigDecimal.ZERO;
			BigDecimal totalIndiceJan = BigDecimal.ZERO;
			BigDecimal totalValorFev = BigDecimal.ZERO;
			BigDecimal totalIndiceFev = BigDecimal.ZERO;
			BigDecimal totalValorMar = BigDecimal.ZERO;
			BigDecimal totalIndiceMar = BigDecimal.ZERO;
			BigDecimal totalValorAbr = BigDecimal.ZERO;
			BigDecimal totalIndiceAbr = BigDecimal.ZERO;
			BigDecimal totalValorMai = BigDecimal.ZERO;
			BigDecimal totalIndiceMai = BigDecimal.ZERO;
			BigDecimal totalValorJun = BigDecimal.ZERO;
			BigDecimal totalIndiceJun = BigDecimal.ZERO;
			BigDecimal totalValorJul = BigDecimal.ZERO;
			BigDecimal totalIndiceJul = BigDecimal.ZERO;
			BigDecimal totalValorAgo = BigDecimal.ZERO;
			BigDecimal totalIndiceAgo = BigDecimal.ZERO;
			BigDecimal totalValorSet = BigDecimal.ZERO;
			BigDecimal totalIndiceSet = BigDecimal.ZERO;
			BigDecimal totalValorOut = BigDecimal.ZERO;
			BigDecimal totalIndiceOut = BigDecimal.ZERO;
			BigDecimal totalValorNov = BigDecimal.ZERO;
			BigDecimal totalIndiceNov = BigDecimal.ZERO;
			BigDecimal totalValorDez = BigDecimal.ZERO;
			BigDecimal totalIndiceDez = BigDecimal.ZERO;
			// Starts true and is cleared at the end of the first row. While true, each month block
			// creates and appends a fresh object, so array position i holds month i+1. On later
			// rows each block fetches position i and overwrites it.
			Boolean jaCriouJsonObject = true;
			
			while (res.next()) {
				
				mesValor = res.getBigDecimal("VLRJANEIRO");
				mesIndice = res.getBigDecimal("INDJANEIRO");
				if (mesValor != null) {
				totalValorJan = totalValorJan.add(mesValor);
				}
				if (mesIndice != null) {
				totalIndiceJan	 = totalIndiceJan.add(mesIndice);
				}
				
				/*Atualiza o objeto ja existente*/
				if (jaCriouJsonObject) {
					jsonObject = new JsonObject();
				}else {
					// Fetching by fixed position relies on January having been appended first
					// during the first row. Reordering the month blocks would attach totals to the
					// wrong month name.
					jsonObject = jsonArray.get(0).getAsJsonObject();
				}
				jsonObject.addProperty("mes", "Janeiro");
				// addProperty replaces an existing member of the same name, so each row overwrites
				// the previous cumulative total with the larger one rather than adding a duplicate
				// key.
				jsonObject.addProperty("totalValor", totalValorJan);
				jsonObject.addProperty("totalIndice", totalIndiceJan);
				// Unit and type are rewritten on every row, so the values of the last row
				// processed remain in every entry.
				jsonObject.addProperty("unidade", res.getString("UNIDADE"));
				jsonObject.addProperty("tipEvento", res.getString("TIPEVENTO"));
				if (jaCriouJsonObject) {
				jsonArray.add(jsonObject);
				}
				
				// Same pattern as January, with array position 1. Each following month uses the
				// next position up to 11 for December.
				mesValor = res.getBigDecimal("VLRFEVEREIRO");
				mesIndice = res.getBigDecimal("INDFEVEREIRO");
				if (mesValor != null) {
				totalValorFev = totalValorFev.add(mesValor);
				}
				if (mesIndice != null) {
				totalIndiceFev = totalIndiceFev.add(mesIndice);
				}
				
				/*Atualiza o objeto ja existente*/
				if (jaCriouJsonObject) {
					jsonObject = new JsonObject();
				}else {
					jsonObject = jsonArray.get(1).getAsJsonObject();
				}
				jsonObject.addProperty("mes", "Fevereiro");
				jsonObject.addProperty("totalValor", totalValorFev);
				jsonObject.addProperty("totalIndice", totalIndiceFev);
				jsonObject.addProperty("unidade", res.getString("UNIDADE"));
				jsonObject.addProperty("tipEvento", res.getString("TIPEVENTO"));
				if (jaCriouJsonObject) {
				jsonArray.add(jsonObject);
				}
				
				
				mesValor = res.getBigDecimal("VLRMARCO");
				mesIndice = res.getBigDecimal("INDMARCO");
				if (mesValor != null) {
				totalValorMar = totalValorMar.add(mesValor);
				}
				if (mesIndice != null) {
				totalIndiceMar = totalIndiceMar.add(mesIndice);
				}
				
				/*Atualiza o objeto ja existente*/
				if (jaCriouJsonObject) {
					jsonObject = new JsonObject();
				}else {
					jsonObject = jsonArray.get(2).getAsJsonObject();
				}
				jsonObject.addProperty("mes", "Março");
				jsonObject.addProperty("totalValor", totalValorMar);
				jsonObject.addProperty("totalIndice", totalIndiceMar);
				jsonObject.addProperty("unidade", res.getString("UNIDADE"));
				jsonObject.addProperty("tipEvento", res.getString("TIPEVENTO"));
				if (jaCriouJsonObject) {
				jsonArray.add(jsonObject);
				}
				
				mesValor = res.getBigDecimal("VLRABRIL");
				mesIndice = res.getBigDecimal("INDABRIL");
				if (mesValor != null) {
				totalValorAbr = totalValorAbr.add(mesValor);
				}
				if (mesIndice != null) {
				totalIndiceAbr = totalIndiceAbr.add(mesIndice);
				}
				
				/*Atualiza o objeto ja existente*/
				if (jaCriouJsonObject) {
					jsonObject = new JsonObject();
				}else {
					jsonObject = jsonArray.get(3).getAsJsonObject();
				}
				jsonObject.addProperty("mes", "Abril");
				jsonObject.addProperty("totalValor", totalValorAbr);
				jsonObject.addProperty("totalIndice", totalIndiceAbr);
				jsonObject.addProperty("unidade", res.getString("UNIDADE"));
				jsonObject.addProperty("tipEvento", res.getString("TIPEVENTO"));
				if (jaCriouJsonObject) {
				jsonArray.add(jsonObject);
				}
				
				mesValor = res.getBigDecimal("VLRMAIO");
				mesIndice = res.getBigDecimal("INDMAIO");
				if (mesValor != null) {
				totalValorMai = totalValorMai.add(mesValor);
				}
				if (mesIndice != null) {
				totalIndiceMai = totalIndiceMai.add(mesIndice);
				}
				
				/*Atualiza o objeto ja existente*/
				if (jaCriouJsonObject) {
					jsonObject = new JsonObject();
				}else {
					jsonObject = jsonArray.get(4).getAsJsonObject();
				}
				jsonObject.addProperty("mes", "Maio");
				jsonObject.addProperty("totalValor", totalValorMai);
				jsonObject.addProperty("totalIndice", totalIndiceMai);
				jsonObject.addProperty("unidade", res.getString("UNIDADE"));
				jsonObject.addProperty("tipEvento", res.getString("TIPEVENTO"));
				if (jaCriouJsonObject) {
				jsonArray.add(jsonObject);
				}
				
				mesValor = res.getBigDecimal("VLRJUNHO");
				mesIndice = res.getBigDecimal("INDJUNHO");
				if (mesValor != null) {
				totalValorJun = totalValorJun.add(mesValor);
				}
				if (mesIndice != null) {
				totalIndiceJun = totalIndiceJun.add(mesIndice);
				}
				
				/*Atualiza o objeto ja existente*/
				if (jaCriouJsonObject) {
					jsonObject = new JsonObject();
				}else {
					jsonObject = jsonArray.get(5).getAsJsonObject();
				}
				jsonObject.addProperty("mes", "Junho");
				jsonObject.addProperty("totalValor", totalValorJun);
				jsonObject.addProperty("totalIndice", totalIndiceJun);
				jsonObject.addProperty("unidade", res.getString("UNIDADE"));
				jsonObject.addProperty("tipEvento", res.getString("TIPEVENTO"));
				if (jaCriouJsonObject) {
				jsonArray.add(jsonObject);
				}
				
				mesValor = res.getBigDecimal("VLRJULHO");
				mesIndice = res.getBigDecimal("INDJULHO");
				if (mesValor != null) {
				totalValorJul = totalValorJul.add(mesValor);
				}
				if (mesIndice != null) {
				totalIndiceJul = totalIndiceJul.add(mesIndice);
				}
				
				/*Atualiza o objeto ja existente*/
				if (jaCriouJsonObject) {
					jsonObject = new JsonObject();
				}else {
					jsonObject = jsonArray.get(6).getAsJsonObject();
				}
				jsonObject.addProperty("mes", "Julho");
				jsonObject.addProperty("totalValor", totalValorJul);
				jsonObject.addProperty("totalIndice", totalIndiceJul);
				jsonObject.addProperty("unidade", res.getString("UNIDADE"));
				jsonObject.addProperty("tipEvento", res.getString("TIPEVENTO"));
				if (jaCriouJsonObject) {
				jsonArray.add(jsonObject);
				}
				
				mesValor = res.getBigDecimal("VLRAGOSTO");
				mesIndice = res.getBigDecimal("INDAGOSTO");
				if (mesValor != null) {
				totalValorAgo = totalValorAgo.add(mesValor);
				}
				if (mesIndice != null) {
				totalIndiceAgo = totalIndiceAgo.add(mesIndice);
				}
				
				/*Atualiza o objeto ja existente*/
				if (jaCriouJsonObject) {
					jsonObject = new JsonObject();
				}else {
					jsonObject = jsonArray.get(7).getAsJsonObject();
				}
				jsonObject.addProperty("mes", "Agosto");
				jsonObject.addProperty("totalValor", totalValorAgo);
				jsonObject.addProperty("totalIndice", totalIndiceAgo);
				jsonObject.addProperty("unidade", res.getString("UNIDADE"));
				jsonObject.addProperty("tipEvento", res.getString("TIPEVENTO"));
				if (jaCriouJsonObject) {
				jsonArray.add(jsonObject);
				}
				
				mesValor = res.getBigDecimal("VLRSETEMBRO");
				mesIndice = res.getBigDecimal("INDSETEMBRO");
				if (mesValor != null) {
				totalValorSet = totalValorSet.add(mesValor);
				}
				if (mesIndice != null) {
				totalIndiceSet = totalIndiceSet.add(mesIndice);
				}
				
				/*Atualiza o objeto ja existente*/
				if (jaCriouJsonObject) {
					jsonObject = new JsonObject();
				}else {
					jsonObject = jsonArray.get(8).getAsJsonObject();
				}
				jsonObject.addProperty("mes", "Setembro");
				jsonObject.addProperty("totalValor", totalValorSet);
				jsonObject.addProperty("totalIndice", totalIndiceSet);
				jsonObject.addProperty("unidade", res.getString("UNIDADE"));
				jsonObject.addProperty("tipEvento", res.getString("TIPEVENTO"));
				if (jaCriouJsonObject) {
				jsonArray.add(jsonObject);
				}
				
				mesValor = res.getBigDecimal("VLROUTUBRO");
				mesIndice = res.getBigDecimal("INDOUTUBRO");
				if (mesValor != null) {
				totalValorOut = totalValorOut.add(mesValor);
				}
				if (mesIndice != null) {
				totalIndiceOut = totalIndiceOut.add(mesIndice);
				}
				
				/*Atualiza o objeto ja existente*/
				if (jaCriouJsonObject) {
					jsonObject = new JsonObject();
				}else {
					jsonObject = jsonArray.get(9).getAsJsonObject();
				}
				jsonObject.addProperty("mes", "Outubro");
				jsonObject.addProperty("totalValor", totalValorOut);
				jsonObject.addProperty("totalIndice", totalIndiceOut);
				jsonObject.addProperty("unidade", res.getString("UNIDADE"));
				jsonObject.addProperty("tipEvento", res.getString("TIPEVENTO"));
				if (jaCriouJsonObject) {
				jsonArray.add(jsonObject);
				}
				
				mesValor = res.getBigDecimal("VLRNOVEMBRO");
				mesIndice = res.getBigDecimal("INDNOVEMBRO");
				if (mesValor != null) {
				totalValorNov = totalValorNov.add(mesValor);
				}
				if (mesIndice != null) {
				totalIndiceNov = totalIndiceNov.add(mesIndice);
				}
				
				/*Atualiza o objeto ja existente*/
				if (jaCriouJsonObject) {
					jsonObject = new JsonObject();
				}else {
					jsonObject = jsonArray.get(10).getAsJsonObject();
				}
				jsonObject.addProperty("mes", "Novembro");
				jsonObject.addProperty("totalValor", totalValorNov);
				jsonObject.addProperty("totalIndice", totalIndiceNov);
				jsonObject.addProperty("unidade", res.getString("UNIDADE"));
				jsonObject.addProperty("tipEvento", res.getString("TIPEVENTO"));
				if (jaCriouJsonObject) {
				jsonArray.add(jsonObject);
				}
				
				mesValor = res.getBigDecimal("VLRDEZEMBRO");
				mesIndice = res.getBigDecimal("INDDEZEMBRO");
				if (mesValor != null) {
				totalValorDez = totalValorDez.add(mesValor);
				}
				if (mesIndice != null) {
				totalIndiceDez = totalIndiceDez.add(mesIndice);
				}
				
				/*Atualiza o objeto ja existente*/
				if (jaCriouJsonObject) {
					jsonObject = new JsonObject();
				}else {
					jsonObject = jsonArray.get(11).getAsJsonObject();
				}
				jsonObject.addProperty("mes", "Dezembro");
				jsonObject.addProperty("totalValor", totalValorDez);
				jsonObject.addProperty("totalIndice", totalIndiceDez);
				jsonObject.addProperty("unidade", res.getString("UNIDADE"));
				jsonObject.addProperty("tipEvento", res.getString("TIPEVENTO"));
				if (jaCriouJsonObject) {
				jsonArray.add(jsonObject);
				}
				
				// Cleared only after all twelve objects exist, so every later row takes the
				// fetch-and-overwrite path.
				jaCriouJsonObject = false;
	        }
			// The provider is passed with the result here, unlike in getEventosAcumulados.
			result = FolhaReturnObject.createSuccessReturnObject("meses", jsonArray, sqlProvider);
		}catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao buscar informações dos meses do *Evento Acumulado selecionado*", e);
			
			if (context != null) {
				context.setRollbackOnly();
			}
		}finally {
			if (hnd != null)
				JapeSession.close(hnd);
			if (jdbc != null)
				JdbcWrapper.closeSession(jdbc);
			
			ctx.setJsonResponse(result);
			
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
	 * Detailed variant of getValorEventoEmMeses. Nothing is summed: each TFPACU row of the event
	 * yields twelve entries with that row's raw month value and index, tagged with its SEQUENCIA.
	 * Example: two rows give 24 entries, the first twelve from the first row in January to
	 * December order. Null month columns are passed through rather than turned into zero.
	 */
	public void getValorEventoEmMesesDetalhado(ServiceContext ctx) throws Exception {
		JsonArray jsonArray = new JsonArray();
		JsonObject result = new JsonObject();
		StringBuilder stringBuilder = new StringBuilder();
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject jsonObject = null; 
		NativeSql sql = null;
		ResultSet res = null;
		FolhaSqlProvider sqlProvider = null;
		
		BigDecimal mesValor = null;
		BigDecimal mesIndice = null;
		
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	        jdbc = dwfEntityFacade.getJdbcWrapper();
	        JdbcWrapperFolha.openSession(jdbc);
	        
	        BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
	        BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
	        BigDecimal codEvento =  JsonUtils.getBigDecimal(requestBody, "CODEVENTO");
	        String ano = JsonUtils.getString(requestBody, "ANO");
	        sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().setOracle(jdbc.isOracle()).build();
	        
	        stringBuilder.append(" SELECT ");
	        // SEQUENCIA is selected only here, so the caller can tell which row each group of
	        // twelve entries came from.
	        stringBuilder.append("  ACU.SEQUENCIA ");
	        stringBuilder.append(" , ACU.CODEVENTO ");
	        stringBuilder.append(" , ACU.TIPEVENTO ");
	        stringBuilder.append(" , (SELECT EVE.UNIDADE FROM TFPEVE EVE WHERE EVE.CODEVENTO = ACU.CODEVENTO ) AS UNIDADE");
	        stringBuilder.append(" , ACU.VLRJANEIRO ");
	        stringBuilder.append(" , ACU.VLRFEVEREIRO ");
	        stringBuilder.append(" , ACU.VLRMARCO ");
	        stringBuilder.append(" , ACU.VLRABRIL ");
	        stringBuilder.append(" , ACU.VLRMAIO ");
	        stringBuilder.append(" , ACU.VLRJUNHO ");
	        stringBuilder.append(" , ACU.VLRJULHO ");
	        stringBuilder.append(" , ACU.VLRAGOSTO ");
	        stringBuilder.append(" , ACU.VLRSETEMBRO ");
	        stringBuilder.append(" , ACU.VLROUTUBRO ");
	        stringBuilder.append(" , ACU.VLRNOVEMBRO ");
	        stringBuilder.append(" , ACU.VLRDEZEMBRO ");
	        stringBuilder.append(" , ACU.INDJANEIRO ");
	        stringBuilder.append(" , ACU.INDFEVEREIRO ");
	        stringBuilder.append(" , ACU.INDMARCO ");
	        stringBuilder.append(" , ACU.INDABRIL ");
	        stringBuilder.append(" , ACU.INDMAIO ");
	        stringBuilder.append(" , ACU.INDJUNHO ");
	        stringBuilder.append(" , ACU.INDJULHO ");
	        stringBuilder.append(" , ACU.INDAGOSTO ");
	        stringBuilder.append(" , ACU.INDSETEMBRO ");
	        stringBuilder.append(" , ACU.INDOUTUBRO ");
	        stringBuilder.append(" , ACU.INDNOVEMBRO ");		 
	        stringBuilder.append(" , ACU.INDDEZEMBRO ");
	        stringBuilder.append(" FROM ");
	        stringBuilder.append("     TFPACU ACU ");	
	        stringBuilder.append(" WHERE  ");
	        stringBuilder.append("     ACU.CODEMP = :CODEMP ");
	        stringBuilder.append("     AND ACU.CODFUNC = :CODFUNC ");
	        stringBuilder.append("     AND ACU.ANO = :ANO ");
	        stringBuilder.append("     AND ACU.CODEVENTO = :CODEVENTO ");
	        
	        sqlProvider.setNamedParameter("CODEMP", codEmp);
			sqlProvider.setNamedParameter("CODFUNC", codFunc);
			sqlProvider.setNamedParameter("CODEVENTO", codEvento);
			sqlProvider.setNamedParameter("ANO", ano);
			sqlProvider.setOrderCondition("CODEVENTO");
			sqlProvider.setSqlStatement(stringBuilder.toString());
			
			sql = sqlProvider.getNativeSql(jdbc);
			
			res = sql.executeQuery();
	       
	        
			while (res.next()) {
	        // One block per month follows. Each creates a new object, so entries are never shared
	        // between rows.
	        jsonObject = new JsonObject();
				jsonObject.addProperty("mes", "Janeiro");
				jsonObject.addProperty("totalValor", res.getBigDecimal("VLRJANEIRO"));
				jsonObject.addProperty("totalIndice", res.getBigDecimal("INDJANEIRO"));
				jsonObject.addProperty("unidade", res.getString("UNIDADE"));
				jsonObject.addProperty("tipEvento", res.getString("TIPEVENTO"));
	        	// Sequence is sent as a string, unlike the Integer that salvaEventoAcumulado reads
	        	// back for updates.
	        	jsonObject.addProperty("sequencia", res.getString("SEQUENCIA"));
	        jsonArray.add(jsonObject);
	        
	        jsonObject = new JsonObject();
				jsonObject.addProperty("mes", "Fevereiro");
				jsonObject.addProperty("totalValor", res.getBigDecimal("VLRFEVEREIRO"));
				jsonObject.addProperty("totalIndice", res.getBigDecimal("INDFEVEREIRO"));
				jsonObject.addProperty("unidade", res.getString("UNIDADE"));
				jsonObject.addProperty("tipEvento", res.getString("TIPEVENTO"));
	        	jsonObject.addProperty("sequencia", res.getString("SEQUENCIA"));
	        jsonArray.add(jsonObject);
	        
	        jsonObject = new JsonObject();
				jsonObject.addProperty("mes", "Março");
				jsonObject.addProperty("totalValor", res.getBigDecimal("VLRMARCO"));
				jsonObject.addProperty("totalIndice", res.getBigDecimal("INDMARCO"));
				jsonObject.addProperty("unidade", res.getString("UNIDADE"));
				jsonObject.addProperty("tipEvento", res.getString("TIPEVENTO"));
	        	jsonObject.addProperty("sequencia", res.getString("SEQUENCIA"));
	        jsonArray.add(jsonObject);
	        
	        jsonObject = new JsonObject();
				jsonObject.addProperty("mes", "Abril");
				jsonObject.addProperty("totalValor", res.getBigDecimal("VLRABRIL"));
				jsonObject.addProperty("totalIndice", res.getBigDecimal("INDABRIL"));
				jsonObject.addProperty("unidade", res.getString("UNIDADE"));
				jsonObject.addProperty("tipEvento", res.getString("TIPEVENTO"));
	        	jsonObject.addProperty("sequencia", res.getString("SEQUENCIA"));
	        jsonArray.add(jsonObject);
	        
	        jsonObject = new JsonObject();
				jsonObject.addProperty("mes", "Maio");
				jsonObject.addProperty("totalValor", res.getBigDecimal("VLRMAIO"));
				jsonObject.addProperty("totalIndice", res.getBigDecimal("INDMAIO"));
				jsonObject.addProperty("unidade", res.getString("UNIDADE"));
				jsonObject.addProperty("tipEvento", res.getString("TIPEVENTO"));
	        	jsonObject.addProperty("sequencia", res.getString("SEQUENCIA"));
	        jsonArray.add(jsonObject);
	        
	        jsonObject = new JsonObject();
				jsonObject.addProperty("mes", "Junho");
				jsonObject.addProperty("totalValor", res.getBigDecimal("VLRJUNHO"));
				jsonObject.addProperty("totalIndice", res.getBigDecimal("INDJUNHO"));
				jsonObject.addProperty("unidade", res.getString("UNIDADE"));
				jsonObject.addProperty("tipEvento", res.getString("TIPEVENTO"));
	        	jsonObject.addProperty("sequencia", res.getString("SEQUENCIA"));
	        jsonArray.add(jsonObject);
	        
	        jsonObject = new JsonObject();
				jsonObject.addProperty("mes", "Julho");
				jsonObject.addProperty("totalValor", res.getBigDecimal("VLRJULHO"));
				jsonObject.addProperty("totalIndice", res.getBigDecimal("INDJULHO"));
				jsonObject.addProperty("unidade", res.getString("UNIDADE"));
				jsonObject.addProperty("tipEvento", res.getString("TIPEVENTO"));
	        	jsonObject.addProperty("sequencia", res.getString("SEQUENCIA"));
	        jsonArray.add(jsonObject);
	        
			jsonObject = new JsonObject();
				jsonObject.addProperty("mes", "Agosto");
				jsonObject.addProperty("totalValor", res.getBigDecimal("VLRAGOSTO"));
				jsonObject.addProperty("totalIndice", res.getBigDecimal("INDAGOSTO"));
				jsonObject.addProperty("unidade", res.getString("UNIDADE"));
				jsonObject.addProperty("tipEvento", res.getString("TIPEVENTO"));
	        	jsonObject.addProperty("sequencia", res.getString("SEQUENCIA"));
	        jsonArray.add(jsonObject);
	        
	        jsonObject = new JsonObject();
				jsonObject.addProperty("mes", "Setembro");
				jsonObject.addProperty("totalValor", res.getBigDecimal("VLRSETEMBRO"));
				jsonObject.addProperty("totalIndice", res.getBigDecimal("INDSETEMBRO"));
				jsonObject.addProperty("unidade", res.getString("UNIDADE"));
				jsonObject.addProperty("tipEvento", res.getString("TIPEVENTO"));
	        	jsonObject.addProperty("sequencia", res.getString("SEQUENCIA"));
	        jsonArray.add(jsonObject);
	        
	        jsonObject = new JsonObject();
				jsonObject.addProperty("mes", "Outubro");
				jsonObject.addProperty("totalValor", res.getBigDecimal("VLROUTUBRO"));
				jsonObject.addProperty("totalIndice", res.getBigDecimal("INDOUTUBRO"));
				jsonObject.addProperty("unidade", res.getString("UNIDADE"));
				jsonObject.addProperty("tipEvento", res.getString("TIPEVENTO"));
	        	jsonObject.addProperty("sequencia", res.getString("SEQUENCIA"));
	        jsonArray.add(jsonObject);
	        
	        jsonObject = new JsonObject();
				jsonObject.addProperty("mes", "Novembro");
				jsonObject.addProperty("totalValor", res.getBigDecimal("VLRNOVEMBRO"));
				jsonObject.addProperty("totalIndice", res.getBigDecimal("INDNOVEMBRO"));
				jsonObject.addProperty("unidade", res.getString("UNIDADE"));
				jsonObject.addProperty("tipEvento", res.getString("TIPEVENTO"));
	        	jsonObject.addProperty("sequencia", res.getString("SEQUENCIA"));
	        jsonArray.add(jsonObject);
	        
	        jsonObject = new JsonObject();
				jsonObject.addProperty("mes", "Dezembro");
				jsonObject.addProperty("totalValor", res.getBigDecimal("VLRDEZEMBRO"));
				jsonObject.addProperty("totalIndice", res.getBigDecimal("INDDEZEMBRO"));
				jsonObject.addProperty("unidade", res.getString("UNIDADE"));
				jsonObject.addProperty("tipEvento", res.getString("TIPEVENTO"));
	        	jsonObject.addProperty("sequencia", res.getString("SEQUENCIA"));
	        jsonArray.add(jsonObject);
        }
	               
	        // With no rows the array is empty and still reported as success.
	        result = FolhaReturnObject.createSuccessReturnObject("meses", jsonArray, sqlProvider);
		}catch(Exception e){
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao buscar informações dos meses do *Evento Acumulado selecionado*", e);
			
			if (context != null) {
				context.setRollbackOnly();
			}
		}finally {
			if (hnd != null)
				JapeSession.close(hnd);
			if (jdbc != null)
				JdbcWrapper.closeSession(jdbc);
			
			ctx.setJsonResponse(result);
			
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
	 * Lists the employee's TFPBAS payrolls with STATUS 1 whose REFERENCIA lies between the two
	 * bounds built from ANO. There is one JSON entry per row, in REFERENCIA then TIPFOLHA order,
	 * with formatted reference, month name, payroll type text and net salary. CODEMP and CODFUNC
	 * are read and bound as strings here, while other endpoints use BigDecimal.
	 */
	public void getCalculosFechadosNoAno(ServiceContext ctx) throws Exception{
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject meses = new JsonObject();
		 try {
		 JsonObject requestBody = ctx.getJsonRequestBody();
		 String codEmp = JsonUtils.getString(requestBody, "CODEMP");
		 String codFunc = JsonUtils.getString(requestBody, "CODFUNC");
		 String ano = JsonUtils.getString(requestBody, "ANO");
		 hnd = JapeSession.open();
		 EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql("     REFERENCIA ");
			sql.appendSql("     ,CODEMP ");
			sql.appendSql("     ,CODFUNC ");
			sql.appendSql("     ,TIPFOLHA ");
			sql.appendSql("     ,SALLIQ ");
			sql.appendSql(" FROM ");
			sql.appendSql("     TFPBAS ");
			sql.appendSql(" WHERE ");
			sql.appendSql("     CODEMP = :CODEMP ");
			sql.appendSql("     AND CODFUNC = :CODFUNC ");
			// Both comparisons are inclusive, so a reference exactly equal to either bound is
			// returned.
			sql.appendSql("     AND (REFERENCIA >= :REFINI AND REFERENCIA <= :REFFIM) ");
			sql.appendSql("     AND STATUS = 1 ");
			sql.appendSql("     ORDER BY REFERENCIA, TIPFOLHA ");
			
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			// Bounds are the strings "01/01/" and "01/12/" followed by ANO, parsed by
			// TimeUtils.buildTimestamp. The private getFuncionarios builds REFINI and REFFIM the
			// same way, so both filter payrolls over the same range.
			sql.setNamedParameter("REFINI", TimeUtils.buildTimestamp("01/01/" + ano));
			sql.setNamedParameter("REFFIM", TimeUtils.buildTimestamp("01/12/" + ano));
			res = sql.executeQuery();
			
			JsonArray result = new JsonArray();
			JsonObject resultJson;
			while(res.next()){
				resultJson = new JsonObject();
			
				resultJson.addProperty("codEmp", res.getString("CODEMP"));
				resultJson.addProperty("codFunc", res.getString("CODFUNC"));
				
				// The same timestamp is read three times: as day/month/year, as month/year, and
				// converted to a Portuguese month name by retornaMes.
				resultJson.addProperty("referencia", new SimpleDateFormat("dd/MM/yyyy").format(res.getTimestamp("REFERENCIA")));
				resultJson.addProperty("referenciaMesAno", new SimpleDateFormat("MM/yyyy").format(res.getTimestamp("REFERENCIA")));
				resultJson.addProperty("mes", retornaMes(res.getTimestamp("REFERENCIA")));
				resultJson.addProperty("tipFolha", res.getString("TIPFOLHA"));
				// Type codes without a mapping in retornaTipoFolha produce an empty description
				// while tipFolha keeps the raw code.
				resultJson.addProperty("tipFolhaDescr", retornaTipoFolha(res.getString("TIPFOLHA")));
				resultJson.addProperty("salLiq", res.getBigDecimal("SALLIQ"));
				
	            result.add(resultJson);
			}
			// With no payrolls the folhas array is empty and still a success.
			meses = FolhaReturnObject.createSuccessReturnObject("folhas", result);
		 }catch (Exception e) {
			 // Fixed error text replaces whatever entries were built before the failure.
			 meses = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as folhas do Ano selecionado deste funcionário", e);
		 		if (context != null) { 			
			 context.setRollbackOnly(); 		 
		 }
		 } finally {
			 // The JDBC session is closed before the JapeSession here. Both references are nulled
			 // after closing.
			 if (jdbc != null)
				 JdbcWrapper.closeSession(jdbc);
			 if (hnd != null)
				 JapeSession.close(hnd);
			 jdbc = null;
			 hnd = null;
			 ctx.setJsonResponse(meses);
		 }
	}
	
	/**
	 * Endpoint for spreadsheet import. It reads the target table name from TABELA and the upload
	 * from PLANILHA, a string whose base64 payload follows a "base64," marker. It returns a fixed
	 * success text or a fixed error text asking the user to check the spreadsheet layout. Only the
	 * table name and the decoded file reach the helper.
	 */
	public void importarPlanilha(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			String table = JsonUtils.getString(requestBody, "TABELA");
			String planilhaCripto = JsonUtils.getString(requestBody, "PLANILHA");
			
			// Exceptions from decoding, file writing or the helper propagate here and become the
			// error response with rollback.
			importarPlanilha(table, planilhaCripto);
			
			result = FolhaReturnObject.createSuccessReturnObject("Sucesso", "Planilha importada com Sucesso!!");
			
		}catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Falha ao importar planilha. Verifique se a mesma está de acordo com o padrão e tente novamente!!!", e);
			
			if (context != null) {
				context.setRollbackOnly();
			}
		}finally {
			JapeSession.close(hnd);
			if (jdbc != null)
				JdbcWrapper.closeSession(jdbc);
			
			ctx.setJsonResponse(result);
		}
	}
	
	/**
	 * Decodes the upload, writes it to a temporary .xlsx file, runs ImportaPlanilhasHelper on it,
	 * and removes the file afterwards.
	 */
	private void importarPlanilha(String tabela, String planilha) throws Exception {
		try {
			// 7 is the length of "base64,", so decoding starts right after the marker's comma.
			// Example: a marker starting at position 30 makes decoding start at 37.
			int indice = (planilha.indexOf("base64,") + 7);
			
			byte[] data = null;
			data = Base64.decodeBase64((planilha.substring(indice)).getBytes());
			
			// A uniquely named file in the default temporary directory; the .xlsx suffix is fixed
			// regardless of the upload's content.
			File planilhaFile = File.createTempFile("planilha", ".xlsx");
			try {
				FileOutputStream fos = null;
				fos = new FileOutputStream(planilhaFile);
				try {
					// The stream is closed in finally before the helper runs, so all bytes are on
					// disk when the file is read and the handle is released even if the write
					// fails.
					fos.write(data);
				} finally {
					fos.close();
				}
				
				ImportaPlanilhasHelper importador = new ImportaPlanilhasHelper();
				// The remaining arguments are fixed: true and two nulls.
				importador.importarPlanilha(tabela, planilhaFile, true, null, null);
			} finally {
				// Runs whether the import succeeds or throws, so no temporary file is left behind
				// by this method.
				planilhaFile.delete();
			}
			
		} catch (Exception e) {
			// Prints and rethrows so the endpoint still builds the error response.
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Formats the reference as a two-digit month in the default time zone and maps "01" to "12" to
	 * Portuguese month names. Example: a March reference yields "03" and returns "Março". The
	 * empty string is returned only for text outside those twelve values.
	 */
	private String retornaMes(Timestamp referencia){
		String mes = new SimpleDateFormat("MM").format(referencia);
		if(mes.equals("01")){
			return "Janeiro";
		}
		if(mes.equals("02")){
			return "Fevereiro";
		}
		if(mes.equals("03")){
			return "Março";
		}
		if(mes.equals("04")){
			return "Abril";
		}
		if(mes.equals("05")){
			return "Maio";
		}
		if(mes.equals("06")){
			return "Junho";
		}
		if(mes.equals("07")){
			return "Julho";
		}
		if(mes.equals("08")){
			return "Agosto";
		}
		if(mes.equals("09")){
			return "Setembro";
		}
		if(mes.equals("10")){
			return "Outubro";
		}
		if(mes.equals("11")){
			return "Novembro";
		}
		if(mes.equals("12")){
			return "Dezembro";
		}
		return "";
}
	
/**
 * Maps a one-letter TFPBAS payroll type to its Portuguese description, with an empty string for
 * any other code. tipo must be non-null, since equals is called on it. The codes "1" and "2",
 * which getFuncionarios matches together with "F", fall into the empty-string case.
 */
private String retornaTipoFolha(String tipo){
	if(tipo.equals("N")){
		return "Mensal";
	}
	if(tipo.equals("A")){
		return "Adiantamento";
	}
	if(tipo.equals("D")){
		return "13º Salário";
	}
	if(tipo.equals("F")){
		return "Férias";
	}
	if(tipo.equals("L")){
		return "Resilição";
	}
	if(tipo.equals("P")){
		return "Pensionista";
	}
	if(tipo.equals("R")){
		return "Rescisão";
	}
	if(tipo.equals("S")){
		return "Semanal";
	}
	if(tipo.equals("C")){
		return "Rescisão Complementar";
	}
	if(tipo.equals("U")){
		return "Participação nos Lucros";
	}
	if(tipo.equals("O")){
		return "Complementar";
	}
	return "";
}

/**
 * Builds a fresh twelve-label list on each call and returns the label at a zero-based index, so 0
 * is January and 11 is December. Any other index throws IndexOutOfBoundsException. The label is
 * stored as the CAMPO of an audit row, and callers pair index i with month number i+1.
 */
private String getListaMes(int index) {
	List<String> mes = new ArrayList<>();
	mes.add("Valor Janeiro");
	mes.add("Valor Fevereiro");
	mes.add("Valor Março");
	mes.add("Valor Abril");
	mes.add("Valor Maio");
	mes.add("Valor Junho");
	mes.add("Valor Julho");
	mes.add("Valor Agosto");
	mes.add("Valor Setembro");
	mes.add("Valor Outubro");
	mes.add("Valor Novembro");
	mes.add("Valor Dezembro");
	return mes.get(index);
}

/**
 * Index counterpart of getListaMes, with the same zero-based range and the same pairing with month
 * number i+1 in the audit calls.
 */
private String getListaIndice(int index) {
	List<String> indice = new ArrayList<>();
	indice.add("Indice Janeiro");
	indice.add("Indice Fevereiro");
	indice.add("Indice Março");
	indice.add("Indice Abril");
	indice.add("Indice Maio");
	indice.add("Indice Junho");
	indice.add("Indice Julho");
	indice.add("Indice Agosto");
	indice.add("Indice Setembro");
	indice.add("Indice Outubro");
	indice.add("Indice Novembro");
	indice.add("Indice Dezembro");
	return indice.get(index);
}

/*Soma os valores de cada mês no total acumulado*/
private void somaValorMesNoAcumulado(BigDecimal valor) {
	// BigDecimal is immutable, so the sum must be assigned back. The argument must be non-null;
	// every caller tests for null first.
	totalAcumuladoValor = totalAcumuladoValor.add(valor);
}

/*Soma os indices de cada mês no total acumulado*/
private void somaIndMesNoAcumulado(BigDecimal valor) {
	// Same reassignment rule as the value sum; callers skip null indices before calling.
	totalAcumuladoIndice = totalAcumuladoIndice.add(valor);
}

/*Compara o valor gravado com o novo, tratando o novo nulo como zero*/
private boolean difereDoNovo(BigDecimal gravado, BigDecimal novo) {
	// Uses compareTo rather than equals so values differing only in scale, such as 10.0 and 10.00,
	// count as equal. gravado must be non-null, which the COALESCE in adicionaAuditoria
	// guarantees. Example: stored 0 and new null compare equal, so no audit row is written.
	return gravado.compareTo(novo == null ? BigDecimal.ZERO : novo) != 0;
}

	/**
	 * Builds the employee query piece by piece. Each optional request key that is present (ANO,
	 * CODEVENTO, CODEMP, CODFUNC, TPFOLHA) appends a condition to the text and, where needed, a
	 * value to params. All values are bound only after the finished text is given to the provider.
	 * It returns the success object and lets every exception propagate to the endpoint wrapper.
	 */
	private JsonObject getFuncionarios(JsonObject jsonInfo, JsonObject requestBody, JdbcWrapper jdbc) throws Exception {
		StringBuilder stringBuilder = new StringBuilder();
		ResultSet res = null;
		NativeSql sql = null;
		FolhaSqlProvider sqlProvider = null;
		JsonArray funcList = new JsonArray();
		
		try {
			String evento = "";
			// The provider wraps the statement and receives jsonInfo, as in the month endpoints.
			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().setOracle(jdbc.isOracle()).build();
				
			stringBuilder.append("SELECT ");
			stringBuilder.append("EMP.CODEMP, ");
			stringBuilder.append("EMP.NOMEFANTASIA, ");
			stringBuilder.append("FUN.CODFUNC, ");
			stringBuilder.append("FUN.NOMEFUNC, ");
			stringBuilder.append("FUN.EMAIL, ");
			stringBuilder.append("FUN.IMAGEM, ");
			stringBuilder.append("FUN.SEXO, ");
			stringBuilder.append("FUN.SITUACAO, ");
			stringBuilder.append("DEP.CODDEP, ");
			stringBuilder.append("DEP.DESCRDEP AS DEPARTAMENTO, ");
			stringBuilder.append("CAR.DESCRCARGO AS CARGO, ");
			stringBuilder.append("SIND.CODSIND, ");
			stringBuilder.append("SIND.NOMESIND AS SINDICATO, ");
			// Any non-null result means at least one payroll with STATUS 1 (in the year's range when ANO is given);
			// the value itself is only tested for presence below.
			stringBuilder.append("(SELECT MAX(BASE.CODFUNC) ");
			stringBuilder.append("FROM TFPBAS BASE ");
			stringBuilder.append("WHERE BASE.CODEMP=EMP.CODEMP ");
			stringBuilder.append("AND BASE.CODFUNC=FUN.CODFUNC ");
			stringBuilder.append("AND BASE.STATUS=1 ");
			// The range condition is added only when ANO is present, matching REFINI and REFFIM,
			// which are put into params only in the same case further down.
			if (requestBody.has("ANO")) {
				stringBuilder.append("AND BASE.REFERENCIA BETWEEN :REFINI AND :REFFIM ");
			}
			stringBuilder.append(") AS TEM_FOLHA_FECHADA, ");
			// The EXISTS for POSSUI_REGISTRO_ACU is left open here so the optional CODEVENTO and
			// ANO conditions can be appended inside it. It is closed only after both, so these
			// appends must stay in this order.
			stringBuilder.append("(SELECT CASE WHEN EXISTS (SELECT 1 FROM TFPACU ACU ");
			stringBuilder.append("WHERE ACU.CODEMP = FUN.CODEMP AND ACU.CODFUNC = FUN.CODFUNC ");
			
			Map<String, Object> params = new HashMap<>();
			BigDecimal codEve = null;
			
			if(requestBody.has("CODEVENTO")) {
				codEve = JsonUtils.getBigDecimal(requestBody, "CODEVENTO");
			
				// A CODEVENTO key with a null value adds no filter, unlike CODEMP, which raises an
				// error in that case.
				if (codEve != null) {
					stringBuilder.append("AND ACU.CODEVENTO = :CODEVE ");
					params.put("CODEVE", codEve);
				}
			}
			
			String ano = null;
			
			
			if(requestBody.has("ANO")) {
				ano = JsonUtils.getString(requestBody, "ANO");
				
				// A present but empty ANO is an error. An absent ANO key simply leaves out every
				// year filter, including the admission-date check.
				if (ano == null || "".equals(ano)) {
					throw SKError.registry(TSLevel.ERROR, "PES_E01556",
							new Exception("Ano não informado."));
				}
				
				// Built the same way as the bounds in getCalculosFechadosNoAno, and also reused by
				// the admission filter below.
				Timestamp refIni = TimeUtils.buildTimestamp("01/01/" + ano );
				Timestamp refFim = TimeUtils.buildTimestamp("01/12/" + ano );
				params.put("ANO", ano);
				params.put("REFINI", refIni);
				params.put("REFFIM", refFim);
				
				// Still inside the open EXISTS, so it limits only the accumulation check, not the
				// employee list.
				stringBuilder.append("AND ACU.ANO = :ANO ");
			}
			
			// Closes the EXISTS started above; the column is 'S' when a matching TFPACU row exists
			// and 'N' otherwise.
			stringBuilder.append(") THEN 'S' ELSE 'N' END FROM DUAL) AS POSSUI_REGISTRO_ACU ");
			stringBuilder.append("FROM ");
			stringBuilder.append("TFPFUN FUN ");
			// Left joins keep employees with no company name, department, role or union, leaving
			// those columns null.
			stringBuilder.append("LEFT JOIN TFPEMP PEMP ON PEMP.CODEMP = FUN.CODEMP ");
			stringBuilder.append("LEFT JOIN TSIEMP EMP ON EMP.CODEMP = PEMP.CODEMP ");
			stringBuilder.append("LEFT JOIN TFPDEP DEP ON DEP.CODDEP = FUN.CODDEP ");
			stringBuilder.append("LEFT JOIN TFPCAR CAR ON CAR.CODCARGO = FUN.CODCARGO ");
			stringBuilder.append("LEFT JOIN TFPSIN SIND ON SIND.CODSIND = FUN.CODSIND ");
			// Always-true condition so every optional filter can be appended starting with AND.
			stringBuilder.append("WHERE 1 = 1 ");
			if (requestBody.has("ANO")) {
				// With ANO, only employees admitted on or before the upper bound of that year are
				// listed.
				stringBuilder.append("AND FUN.DTADM <= :REFFIM ");
			}
			BigDecimal codEmp= null;
			
			if(requestBody.has("CODEMP")) {
				codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
				if (codEmp == null) {
					// CODEMP sent as a key but with a null value is rejected with its own error
					// code instead of listing every company.
					throw SKError.registry(TSLevel.ERROR, "PES_E01557",
							new Exception("Empresa não informada."));
				}
				
				params.put("CODEMP", codEmp);
				stringBuilder.append("AND FUN.CODEMP=:CODEMP ");
				
			}

			
			BigDecimal codFunc = null;
			
			if(requestBody.has("CODFUNC")) {
				codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
				// A null CODFUNC is ignored and all employees of the other filters are listed.
				if(codFunc != null) {
					stringBuilder.append("AND FUN.CODFUNC=:CODFUNC ");
					params.put("CODFUNC", codFunc);
				}
			}
			
			String tipFol = null;
			
			if(requestBody.has("TPFOLHA")) {
				tipFol = JsonUtils.getString(requestBody, "TPFOLHA");
				// A null or empty TPFOLHA, or "ALL", means no payroll-type filter.
				if(tipFol != null && !"".equals(tipFol) && !"ALL".equals(tipFol)) {
					if("F".equals(tipFol)) {
						// Type "F" also matches the codes "1" and "2", written inline so no
						// parameter is bound.
						stringBuilder.append("AND EXISTS(SELECT 1 FROM TFPBAS BAS1 WHERE BAS1.CODEMP=FUN.CODEMP AND BAS1.CODFUNC=FUN.CODFUNC AND TIPFOLHA IN('F','1','2')) ");
					}else {
						// Any other type must match exactly and is bound as TIPFOLHA.
						stringBuilder.append("AND EXISTS(SELECT 1 FROM TFPBAS BAS1 WHERE BAS1.CODEMP=FUN.CODEMP AND BAS1.CODFUNC=FUN.CODFUNC AND TIPFOLHA=:TIPFOLHA) ");
						params.put("TIPFOLHA", tipFol);
					}
				}
			}
						
			sqlProvider.setSqlStatement(stringBuilder.toString());
			// Binding is by name, so the unordered HashMap iteration does not matter.
			for(String param : params.keySet()){
				sqlProvider.setNamedParameter(param, params.get(param));
			}
			sql = sqlProvider.getNativeSql(jdbc);			
			res = sql.executeQuery();
			while (res.next()) {
				JsonObject json = new JsonObject();
				json.addProperty("CODEMP", res.getString("CODEMP"));
				// True whenever the subquery returned any value, meaning at least one matching
				// payroll row exists.
				if (res.getString("TEM_FOLHA_FECHADA") != null && !res.getString("TEM_FOLHA_FECHADA").isEmpty()) {
					json.addProperty("TEM_FOLHA_FECHADA", true);
				}else {
					json.addProperty("TEM_FOLHA_FECHADA", false);
				} 
				json.addProperty("SEXO", res.getString("SEXO"));
				json.addProperty("EMAIL", res.getString("EMAIL"));
				// getInt yields 0 when SITUACAO is SQL NULL, so a missing situation is sent as 0.
				json.addProperty("SITUACAO", res.getInt("SITUACAO"));
				json.addProperty("NOMEFANTASIA", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFANTASIA")));
				json.addProperty("CODFUNC", res.getString("CODFUNC"));
				json.addProperty("NOMEFUNC", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
				json.addProperty("CARGO", AnalyticUtils.upperCaseFirsts(res.getString("CARGO")));
				json.addProperty("DEPARTAMENTO", AnalyticUtils.upperCaseFirsts(res.getString("DEPARTAMENTO")));
				json.addProperty("CODDEP", res.getString("CODDEP"));
				json.addProperty("SINDICATO", AnalyticUtils.upperCaseFirsts(res.getString("SINDICATO")));
				json.addProperty("CODSIND", res.getString("CODSIND"));
				funcList.add(json);
			}

			// The provider is passed with the result, as in the month endpoints.
			JsonObject result = FolhaReturnObject.createSuccessReturnObject("funcionarios", funcList, sqlProvider);
			return result;
			
		} catch (Exception e) {
			throw e;
		} finally {

			// Statement and result set are released even when the query fails; a failure closing
			// the result set is printed rather than thrown.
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

	}
	
	/**
	 * Deletes every TFPACU row of the employee's event in ANO, all sequences at once, after
	 * writing audit rows for the values being removed. On success the response is an empty JSON
	 * object.
	 */
	public void deletaEventoAcumulado(ServiceContext ctx) throws Exception{
		 JapeSession.SessionHandle hnd = null;
		 JdbcWrapper jdbc = null;
		 ResultSet res = null;
		 NativeSql sql = null;
		 JsonObject result = new JsonObject();
		 try {
			 hnd = JapeSession.open();
			 EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			 jdbc = dwfFacade.getJdbcWrapper();
			 jdbc.openSession();
			 
			 JsonObject requestBody = ctx.getJsonRequestBody();
			 
			 String CODEVENTO = JsonUtils.getString(requestBody, "CODEVENTO");
			 String CODFUNC = JsonUtils.getString(requestBody, "CODFUNC");
			 String CODEMP = JsonUtils.getString(requestBody, "CODEMP");
			 
			 // ANO is read as an Integer here and bound that way to both the audit query and the
			 // DELETE.
			 Integer ANO = JsonUtils.getInt(requestBody, "ANO");
			 
			 sql = new NativeSql(jdbc);
			 // No SEQUENCIA condition, so every sequence of the event in that year is removed.
			 sql.appendSql("DELETE FROM TFPACU WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND CODEVENTO = :CODEVENTO AND ANO = :ANO ");
			 sql.setNamedParameter("CODEVENTO", CODEVENTO);
			 sql.setNamedParameter("CODFUNC", CODFUNC);
			 sql.setNamedParameter("CODEMP", CODEMP);
			 sql.setNamedParameter("ANO", ANO);
			 // Must run before the DELETE because adicionaAuditoria reads the stored values to
			 // record as previous values. With sequencia null it covers every sequence, writing 24
			 // rows per sequence. Example: two sequences give 48 audit rows.
			 adicionaAuditoria(jdbc,CODEMP,CODFUNC,CODEVENTO,null,ANO, "D",null, null, null, null, null, null, null, null, null, null, null, null, 
					 	null, null, null, null, null, null, null, null, null, null, null, null);
			 sql.executeUpdate();
			
		 } catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(
							"#Erro# ao excluir o evento acumulado.", e);
		 } finally {
			JapeSession.close(hnd);
			if (jdbc != null)
				JdbcWrapper.closeSession(jdbc);
	
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
	
			if (res != null) {
				try {
					res.close();
				} catch (Exception err) {
					err.printStackTrace();
				}
				res = null;
			}
			ctx.setJsonResponse(result);
		}
	}
	
	/**
	 * Inserts a new TFPACU row or updates an existing sequence from EVENTOEMMESES, an array of
	 * month entries with mes, totalValor and totalIndice, the shape produced by
	 * getValorEventoEmMeses. isNovoEventoAcumulado chooses the insert branch; otherwise SEQUENCIA
	 * selects the row to update. Audit rows are written before the statement runs.
	 */
	public void salvaEventoAcumulado(ServiceContext ctx) throws Exception{
		 JapeSession.SessionHandle hnd = null;
		 JdbcWrapper jdbc = null;
		 ResultSet res = null;
		 NativeSql sql = null;
		 JsonObject result = new JsonObject();
		 try {
			 hnd = JapeSession.open();
			 EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			 jdbc = dwfFacade.getJdbcWrapper();
			 JdbcWrapperFolha.openSession(jdbc);
			 
			 JsonObject requestBody = ctx.getJsonRequestBody();
			 JsonArray EVENTOEMMESES = JsonUtils.getJsonArray(requestBody, "EVENTOEMMESES");
			 String CODFUNC = JsonUtils.getString(requestBody, "CODFUNC");
			 String CODEVENTO = JsonUtils.getString(requestBody, "CODEVENTO");
			 String CODEMP = JsonUtils.getString(requestBody, "CODEMP");
			 
			 Integer ANO = JsonUtils.getInt(requestBody, "ANO");
			 Integer SEQUENCIA = JsonUtils.getInt(requestBody, "SEQUENCIA");
			 Boolean isNovoEventoAcumulado = JsonUtils.getBoolean(requestBody, "isNovoEventoAcumulado");
			  
			 // Months missing from the request array stay zero and are saved as zero.
			 BigDecimal valorJan = BigDecimal.ZERO;
			 BigDecimal indiceJan = BigDecimal.ZERO;
			 BigDecimal valorFev = BigDecimal.ZERO;
			 BigDecimal indiceFev = BigDecimal.ZERO;
			 BigDecimal valorMar = BigDecimal.ZERO;
			 BigDecimal indiceMar = BigDecimal.ZERO;
			 BigDecimal valorAbr = BigDecimal.ZERO;
			 BigDecimal indiceAbr = BigDecimal.ZERO;
			 BigDecimal valorMai = BigDecimal.ZERO;
			 BigDecimal indiceMai = BigDecimal.ZERO;
			 BigDecimal valorJun = BigDecimal.ZERO;
			 BigDecimal indiceJun = BigDecimal.ZERO;
			 BigDecimal valorJul = BigDecimal.ZERO;
			 BigDecimal indiceJul = BigDecimal.ZERO;
			 BigDecimal valorAgo = BigDecimal.ZERO;
			 BigDecimal indiceAgo = BigDecimal.ZERO;
			 BigDecimal valorSet = BigDecimal.ZERO;
			 BigDecimal indiceSet = BigDecimal.ZERO;
			 BigDecimal valorOut = BigDecimal.ZERO;
			 BigDecimal indiceOut = BigDecimal.ZERO;
			 BigDecimal valorNov = BigDecimal.ZERO;
			 BigDecimal indiceNov = BigDecimal.ZERO;
			 BigDecimal valorDez = BigDecimal.ZERO;
			 BigDecimal indiceDez = BigDecimal.ZERO;
			 
			 // Entries are matched by exact Portuguese month name, including the accent in
			 // "Março". Unmatched names are ignored, and a repeated month keeps its last entry.
			 for (int i = 0; i < EVENTOEMMESES.size(); i++) {
				 JsonObject jsonObject = EVENTOEMMESES.get(i).getAsJsonObject();
				 if(JsonUtils.getString(jsonObject, "mes").equals("Janeiro")) {
					 valorJan = JsonUtils.getBigDecimal(jsonObject, "totalValor");
					 indiceJan = JsonUtils.getBigDecimal(jsonObject, "totalIndice");
				 }
				 if(JsonUtils.getString(jsonObject, "mes").equals("Fevereiro")) {
					 valorFev = JsonUtils.getBigDecimal(jsonObject, "totalValor");
					 indiceFev = JsonUtils.getBigDecimal(jsonObject, "totalIndice");
				 }
				 if(JsonUtils.getString(jsonObject, "mes").equals("Março")) {
					 valorMar = JsonUtils.getBigDecimal(jsonObject, "totalValor");
					 indiceMar = JsonUtils.getBigDecimal(jsonObject, "totalIndice");
				 }
				 if(JsonUtils.getString(jsonObject, "mes").equals("Abril")) {
					 valorAbr = JsonUtils.getBigDecimal(jsonObject, "totalValor");
					 indiceAbr = JsonUtils.getBigDecimal(jsonObject, "totalIndice");
				 }
				 if(JsonUtils.getString(jsonObject, "mes").equals("Maio")) {
					 valorMai = JsonUtils.getBigDecimal(jsonObject, "totalValor");
					 indiceMai = JsonUtils.getBigDecimal(jsonObject, "totalIndice");
				 }
				 if(JsonUtils.getString(jsonObject, "mes").equals("Junho")) {
					 valorJun = JsonUtils.getBigDecimal(jsonObject, "totalValor");
					 indiceJun = JsonUtils.getBigDecimal(jsonObject, "totalIndice");
				 }
				 if(JsonUtils.getString(jsonObject, "mes").equals("Julho")) {
					 valorJul = JsonUtils.getBigDecimal(jsonObject, "totalValor");
					 indiceJul = JsonUtils.getBigDecimal(jsonObject, "totalIndice");
				 }
				 if(JsonUtils.getString(jsonObject, "mes").equals("Agosto")) {
					 valorAgo = JsonUtils.getBigDecimal(jsonObject, "totalValor");
					 indiceAgo = JsonUtils.getBigDecimal(jsonObject, "totalIndice");
				 }
				 if(JsonUtils.getString(jsonObject, "mes").equals("Setembro")) {
					 valorSet = JsonUtils.getBigDecimal(jsonObject, "totalValor");
					 indiceSet = JsonUtils.getBigDecimal(jsonObject, "totalIndice");
				 }
				 if(JsonUtils.getString(jsonObject, "mes").equals("Outubro")) {
					 valorOut = JsonUtils.getBigDecimal(jsonObject, "totalValor");
					 indiceOut = JsonUtils.getBigDecimal(jsonObject, "totalIndice");
				 }
				 if(JsonUtils.getString(jsonObject, "mes").equals("Novembro")) {
					 valorNov = JsonUtils.getBigDecimal(jsonObject, "totalValor");
					 indiceNov = JsonUtils.getBigDecimal(jsonObject, "totalIndice");
				 }
				 if(JsonUtils.getString(jsonObject, "mes").equals("Dezembro")) {
					 valorDez = JsonUtils.getBigDecimal(jsonObject, "totalValor");
					 indiceDez = JsonUtils.getBigDecimal(jsonObject, "totalIndice");
				 }
				}
			 
			 
			 sql = new NativeSql(jdbc);
			 
			 if (isNovoEventoAcumulado) {
			 sql.appendSql("INSERT INTO TFPACU (CODEMP, CODFUNC, CODEVENTO, SEQUENCIA, ANO, TIPEVENTO, CODUSU, VLRJANEIRO, VLRFEVEREIRO, VLRMARCO, VLRABRIL, VLRMAIO, VLRJUNHO, VLRJULHO, VLRAGOSTO, VLRSETEMBRO, VLROUTUBRO, VLRNOVEMBRO, VLRDEZEMBRO, INDJANEIRO, INDFEVEREIRO, INDMARCO, INDABRIL, INDMAIO, INDJUNHO, INDJULHO, INDAGOSTO, INDSETEMBRO, INDOUTUBRO, INDNOVEMBRO, INDDEZEMBRO ) ");
			 sql.appendSql("VALUES (:CODEMP, :CODFUNC, :CODEVENTO, :SEQUENCIA, :ANO, :TIPEVENTO, :CODUSU, :VLRJANEIRO, :VLRFEVEREIRO, :VLRMARCO, :VLRABRIL, :VLRMAIO, :VLRJUNHO, :VLRJULHO, :VLRAGOSTO, :VLRSETEMBRO, :VLROUTUBRO, :VLRNOVEMBRO, :VLRDEZEMBRO, :INDJANEIRO, :INDFEVEREIRO, :INDMARCO, :INDABRIL, :INDMAIO, :INDJUNHO, :INDJULHO, :INDAGOSTO, :INDSETEMBRO, :INDOUTUBRO, :INDNOVEMBRO, :INDDEZEMBRO)");
			 // The new sequence is computed once, so the audit rows and the inserted row carry the
			 // same number.
			 Integer novaSequencia = buscaNovaSequencia(jdbc, CODFUNC, CODEMP, CODEVENTO, ANO);
			 sql.setNamedParameter("SEQUENCIA", novaSequencia);
			 // The event type comes from TFPEVE, defaulting to 1 when the event is not found.
			 sql.setNamedParameter("TIPEVENTO", buscaTipEvento(jdbc, CODEVENTO));
			 sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			 // Insert audit: 24 rows with no previous value and the new value of each month.
			 adicionaAuditoria(jdbc,CODEMP,CODFUNC,CODEVENTO,novaSequencia,ANO, "I",valorJan, valorFev, valorMar, valorAbr, valorMai, valorJun, valorJul, valorAgo, valorSet, valorOut, valorNov, valorDez, 
					indiceJan, indiceFev, indiceMar, indiceAbr, indiceMai, indiceJun, indiceJul, indiceAgo, indiceSet, indiceOut, indiceNov, indiceDez);
			 }else {
				 sql.appendSql("UPDATE TFPACU SET VLRJANEIRO = :VLRJANEIRO, VLRFEVEREIRO = :VLRFEVEREIRO, VLRMARCO = :VLRMARCO, VLRABRIL = :VLRABRIL, ");
				 sql.appendSql(" VLRMAIO = :VLRMAIO, VLRJUNHO = :VLRJUNHO, VLRJULHO = :VLRJULHO, VLRAGOSTO = :VLRAGOSTO, "); 
				 sql.appendSql(" VLRSETEMBRO = :VLRSETEMBRO, VLROUTUBRO = :VLROUTUBRO, VLRNOVEMBRO = :VLRNOVEMBRO, VLRDEZEMBRO = :VLRDEZEMBRO, ");
				 sql.appendSql(" INDJANEIRO = :INDJANEIRO, INDFEVEREIRO = :INDFEVEREIRO, INDMARCO = :INDMARCO, INDABRIL = :INDABRIL, "); 
				 sql.appendSql(" INDMAIO = :INDMAIO, INDJUNHO = :INDJUNHO, INDJULHO = :INDJULHO, INDAGOSTO = :INDAGOSTO, "); 
				 sql.appendSql(" INDSETEMBRO = :INDSETEMBRO, INDOUTUBRO = :INDOUTUBRO, INDNOVEMBRO = :INDNOVEMBRO, INDDEZEMBRO = :INDDEZEMBRO "); 
				 // The update targets exactly one sequence, the one sent by the client.
				 sql.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND CODEVENTO = :CODEVENTO AND ANO = :ANO AND SEQUENCIA = :SEQUENCIA ");
				 sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
				 // Runs before the UPDATE so the old values are still stored. Run afterwards,
				 // every comparison would find old equal to new and no change would be audited.
				 // Only differing fields get audit rows.
				 adicionaAuditoria(jdbc,CODEMP,CODFUNC,CODEVENTO,SEQUENCIA,ANO, "A",valorJan, valorFev, valorMar, valorAbr, valorMai, valorJun, valorJul, valorAgo, valorSet, valorOut, valorNov, valorDez, 
						indiceJan, indiceFev, indiceMar, indiceAbr, indiceMai, indiceJun, indiceJul, indiceAgo, indiceSet, indiceOut, indiceNov, indiceDez);
			 }
			 // Bound after the branch because both the INSERT and the UPDATE use these same
			 // parameter names.
			 sql.setNamedParameter("CODEVENTO", CODEVENTO);
			 sql.setNamedParameter("CODFUNC", CODFUNC);
			 sql.setNamedParameter("CODEMP", CODEMP);
			 sql.setNamedParameter("ANO", ANO);
			 sql.setNamedParameter("VLRJANEIRO", valorJan);
			 sql.setNamedParameter("INDJANEIRO", indiceJan);
			 sql.setNamedParameter("VLRFEVEREIRO", valorFev);
			 sql.setNamedParameter("INDFEVEREIRO", indiceFev);
			 sql.setNamedParameter("VLRMARCO", valorMar);
			 sql.setNamedParameter("INDMARCO", indiceMar);
			 sql.setNamedParameter("VLRABRIL", valorAbr);
			 sql.setNamedParameter("INDABRIL", indiceAbr);
			 sql.setNamedParameter("VLRMAIO", valorMai);
			 sql.setNamedParameter("INDMAIO", indiceMai);
			 sql.setNamedParameter("VLRJUNHO", valorJun);
			 sql.setNamedParameter("INDJUNHO", indiceJun);
			 sql.setNamedParameter("VLRJULHO", valorJul);
			 sql.setNamedParameter("INDJULHO",indiceJul);
			 sql.setNamedParameter("VLRAGOSTO", valorAgo);
			 sql.setNamedParameter("INDAGOSTO", indiceAgo);
			 sql.setNamedParameter("VLRSETEMBRO", valorSet);
			 sql.setNamedParameter("INDSETEMBRO", indiceSet);
			 sql.setNamedParameter("VLROUTUBRO", valorOut);
			 sql.setNamedParameter("INDOUTUBRO", indiceOut);
			 sql.setNamedParameter("VLRNOVEMBRO", valorNov);
			 sql.setNamedParameter("INDNOVEMBRO", indiceNov);
			 sql.setNamedParameter("VLRDEZEMBRO", valorDez);
			 sql.setNamedParameter("INDDEZEMBRO", indiceDez);
			 
			 // If this fails after auditing, the error response is returned; nothing here marks
			 // the context for rollback.
			 sql.executeUpdate();
			
		 } catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(
							"#Erro# ao salvar o evento acumulado.", e);
		 } finally {
			JapeSession.close(hnd);
			if (jdbc != null)
				JdbcWrapper.closeSession(jdbc);
	
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
	
			if (res != null) {
				try {
					res.close();
				} catch (Exception err) {
					err.printStackTrace();
				}
				res = null;
			}
			ctx.setJsonResponse(result);
		}
	}
	
	/**
	 * Returns one more than the largest SEQUENCIA stored for the event, employee, company and
	 * year. Example: stored 1 and 2 give 3. With no rows MAX is NULL, NULL + 1 stays NULL, and
	 * getInt turns it into 0, so the first sequence is 0. The aggregate always yields one row, so
	 * the loop runs once.
	 */
	public Integer buscaNovaSequencia(JdbcWrapper jdbc, String codFunc, String codEmp, String codEvento, Integer ano) throws Exception {
			NativeSql sql = null;
			ResultSet res = null;
			Integer sequencia = 0;
			try {
				sql = new NativeSql(jdbc);
				sql.appendSql("SELECT max(SEQUENCIA) + 1 AS SEQUENCIA FROM tfpacu WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP AND CODEVENTO = :CODEVENTO AND ANO = :ANO");
				sql.setNamedParameter("CODFUNC", codFunc);
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODEVENTO", codEvento);
				sql.setNamedParameter("ANO", ano);
				res = sql.executeQuery();
				while (res.next()) {
					sequencia = res.getInt("SEQUENCIA");
				}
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
			return sequencia;
		}
	
	/**
	 * Reads the event's TIPEVENTO from TFPEVE. If no row matches, the initial 1 is returned; with
	 * several rows the last one wins.
	 */
	public Integer buscaTipEvento(JdbcWrapper jdbc, String codEvento) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		Integer tipEvento = 1;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT TIPEVENTO FROM TFPEVE t WHERE CODEVENTO = :CODEVENTO ");
			sql.setNamedParameter("CODEVENTO", codEvento);
			res = sql.executeQuery();
			while (res.next()) {
				tipEvento = res.getInt("TIPEVENTO");
			}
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
		return tipEvento;
	}
	
	public void adicionaAuditoria(JdbcWrapper jdbc,String codEmp,String codFunc,String codEvento,Integer sequencia,Integer ano, String status, BigDecimal VLRJANEIRO, BigDecimal VLRFEVEREIRO, BigDecimal VLRMARCO, BigDecimal VLRABRIL, BigDecimal VLRMAIO, BigDecimal VLRJUNHO, BigDecimal VLRJULHO,BigDecimal VLRAGOSTO,BigDecimal VLRSETEMBRO,BigDecimal VLROUTUBRO,BigDecimal VLRNOVEMBRO,BigDecimal VLRDEZEMBRO, 
				BigDecimal INDJANEIRO, BigDecimal INDFEVEREIRO, BigDecimal INDMARCO, BigDecimal INDABRIL, BigDecimal INDMAIO, BigDecimal INDJUNHO, BigDecimal INDJULHO,BigDecimal INDAGOSTO,BigDecimal INDSETEMBRO,BigDecimal INDOUTUBRO,BigDecimal INDNOVEMBRO,BigDecimal INDDEZEMBRO) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql("  ACU.SEQUENCIA ");
			sql.appendSql(" , COALESCE(ACU.VLRJANEIRO, 0) AS VLRJANEIRO ");
			sql.appendSql(" , COALESCE(ACU.VLRFEVEREIRO, 0) AS VLRFEVEREIRO ");
			sql.appendSql(" , COALESCE(ACU.VLRMARCO, 0) AS VLRMARCO ");
			sql.appendSql(" , COALESCE(ACU.VLRABRIL, 0) AS VLRABRIL ");
			sql.appendSql(" , COALESCE(ACU.VLRMAIO, 0) AS VLRMAIO ");
			sql.appendSql(" , COALESCE(ACU.VLRJUNHO, 0) AS VLRJUNHO ");
			sql.appendSql(" , COALESCE(ACU.VLRJULHO, 0) AS VLRJULHO ");
			sql.appendSql(" , COALESCE(ACU.VLRAGOSTO, 0) AS VLRAGOSTO ");
			sql.appendSql(" , COALESCE(ACU.VLRSETEMBRO, 0) AS VLRSETEMBRO");
			sql.appendSql(" , COALESCE(ACU.VLROUTUBRO, 0) AS VLROUTUBRO");
			sql.appendSql(" , COALESCE(ACU.VLRNOVEMBRO, 0) AS VLRNOVEMBRO ");
			sql.appendSql(" , COALESCE(ACU.VLRDEZEMBRO, 0) AS VLRDEZEMBRO ");
			sql.appendSql(" , COALESCE(ACU.INDJANEIRO, 0) AS INDJANEIRO ");
			sql.appendSql(" , COALESCE(ACU.INDFEVEREIRO, 0) AS INDFEVEREIRO ");
			sql.appendSql(" , COALESCE(ACU.INDMARCO, 0) AS INDMARCO ");
			sql.appendSql(" , COALESCE(ACU.INDABRIL, 0) AS INDABRIL ");
			sql.appendSql(" , COALESCE(ACU.INDMAIO, 0) AS INDMAIO ");
			sql.appendSql(" , COALESCE(ACU.INDJUNHO, 0) AS INDJUNHO ");
			sql.appendSql(" , COALESCE(ACU.INDJULHO, 0) AS INDJULHO ");
			sql.appendSql(" , COALESCE(ACU.INDAGOSTO, 0) AS INDAGOSTO ");
			sql.appendSql(" , COALESCE(ACU.INDSETEMBRO, 0) AS INDSETEMBRO ");
			sql.appendSql(" , COALESCE(ACU.INDOUTUBRO, 0) AS INDOUTUBRO ");
			sql.appendSql(" , COALESCE(ACU.INDNOVEMBRO, 0) AS INDNOVEMBRO ");		 
			sql.appendSql(" , COALESCE(ACU.INDDEZEMBRO, 0) AS INDDEZEMBRO ");
			// COALESCE makes every stored month non-null, which difereDoNovo requires for its
			// first argument.
			sql.appendSql(" FROM TFPACU ACU WHERE ACU.CODEMP = :CODEMP AND ACU.CODFUNC = :CODFUNC AND ACU.ANO = :ANO AND ACU.CODEVENTO = :CODEVENTO ");
			// The sequence filter is applied only when given; delete passes null so every sequence
			// of the event in that year is audited.
			if (sequencia != null) {
				sql.appendSql(" AND ACU.SEQUENCIA = :SEQUENCIA ");
				sql.setNamedParameter("SEQUENCIA", sequencia);
			}
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("CODEVENTO", codEvento);
			sql.setNamedParameter("ANO", ano);
			res = sql.executeQuery();
			// For an insert the new sequence has no stored row yet, so res.next() is false. This
			// flag forces exactly one pass and is cleared at the end of it. For A and D the loop
			// runs once per stored row, and no row means no audit.
			Boolean ehInclusao = (status.equals("I"));
			while (res.next() || ehInclusao) {
				Integer seq = sequencia;
				if (!status.equals("I")) {
				seq = res.getInt("SEQUENCIA");
				}
				
				// Each month has this four-way pattern. Label index 0 pairs with month number 1
				// for the audit reference, and both increase by one for each following month.
				if (status.equals("A") && difereDoNovo(res.getBigDecimal("VLRJANEIRO"), VLRJANEIRO)) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("VLRJANEIRO"),VLRJANEIRO, getListaMes(0), status, 1);
				}
				if (status.equals("A") && difereDoNovo(res.getBigDecimal("INDJANEIRO"), INDJANEIRO)) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("INDJANEIRO"), INDJANEIRO, getListaIndice(0), status, 1);
				}
				// Deletes record both measures even when the stored value is 0, since COALESCE
				// turns missing values into 0.
				if (status.equals("D")) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("VLRJANEIRO"), null ,getListaMes(0), status, 1);
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("INDJANEIRO"), null ,getListaIndice(0), status, 1);
				}
				// Inserts record the new values as given, with a null previous value.
				if (status.equals("I")) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, null, VLRJANEIRO ,getListaMes(0), status, 1);
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, null, INDJANEIRO ,getListaIndice(0), status, 1);
				}
				
				if (status.equals("A") && difereDoNovo(res.getBigDecimal("VLRFEVEREIRO"), VLRFEVEREIRO)) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("VLRFEVEREIRO"),VLRFEVEREIRO, getListaMes(1), status, 2);
				}
				if (status.equals("A") && difereDoNovo(res.getBigDecimal("INDFEVEREIRO"), INDFEVEREIRO)) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("INDFEVEREIRO"), INDFEVEREIRO, getListaIndice(1), status, 2);
				}
				if (status.equals("D")) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("VLRFEVEREIRO"), null ,getListaMes(1), status, 2);
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("INDFEVEREIRO"), null ,getListaIndice(1), status, 2);
				}
				if (status.equals("I")) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, null, VLRFEVEREIRO ,getListaMes(1), status, 2);
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, null, INDFEVEREIRO ,getListaIndice(1), status, 2);
				}
				
				if (status.equals("A") && difereDoNovo(res.getBigDecimal("VLRMARCO"), VLRMARCO)) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("VLRMARCO"),VLRMARCO, getListaMes(2), status, 3);
				}
				if (status.equals("A") && difereDoNovo(res.getBigDecimal("INDMARCO"), INDMARCO)) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("INDMARCO"), INDMARCO, getListaIndice(2), status, 3);
				}
				if (status.equals("D")) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("VLRMARCO"), null ,getListaMes(2), status, 3);
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("INDMARCO"), null ,getListaIndice(2), status, 3);
				}
				if (status.equals("I")) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, null, VLRMARCO ,getListaMes(2), status, 3);
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, null, INDMARCO ,getListaIndice(2), status, 3);
				}
												
				if (status.equals("A") && difereDoNovo(res.getBigDecimal("VLRABRIL"), VLRABRIL)) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("VLRABRIL"),VLRABRIL, getListaMes(3), status, 4);
				}
				if (status.equals("A") && difereDoNovo(res.getBigDecimal("INDABRIL"), INDABRIL)) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("INDABRIL"), INDABRIL, getListaIndice(3), status, 4);
				}
				if (status.equals("D")) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("VLRABRIL"), null ,getListaMes(3), status, 4);
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("INDABRIL"), null ,getListaIndice(3), status, 4);
				}
				if (status.equals("I")) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, null, VLRABRIL ,getListaMes(3), status, 4);
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, null, INDABRIL ,getListaIndice(3), status, 4);
				}
				
				if (status.equals("A") && difereDoNovo(res.getBigDecimal("VLRMAIO"), VLRMAIO)) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("VLRMAIO"),VLRMAIO, getListaMes(4), status, 5);
				}
				if (status.equals("A") && difereDoNovo(res.getBigDecimal("INDMAIO"), INDMAIO)) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("INDMAIO"), INDMAIO, getListaIndice(4), status, 5);
				}
				if (status.equals("D")) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("VLRMAIO"), null ,getListaMes(4), status, 5);
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("INDMAIO"), null ,getListaIndice(4), status, 5);
				}
				if (status.equals("I")) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, null, VLRMAIO ,getListaMes(4), status, 5);
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, null, INDMAIO ,getListaIndice(4), status, 5);
				}
				
				if (status.equals("A") && difereDoNovo(res.getBigDecimal("VLRJUNHO"), VLRJUNHO)) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("VLRJUNHO"),VLRJUNHO, getListaMes(5), status, 6);
				}
				if (status.equals("A") && difereDoNovo(res.getBigDecimal("INDJUNHO"), INDJUNHO)) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("INDJUNHO"), INDJUNHO, getListaIndice(5), status, 6);
				}
				if (status.equals("D")) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("VLRJUNHO"), null ,getListaMes(5), status, 6);
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("INDJUNHO"), null ,getListaIndice(5), status, 6);
				}
				if (status.equals("I")) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, null, VLRJUNHO ,getListaMes(5), status, 6);
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, null, INDJUNHO ,getListaIndice(5), status, 6);
				}
				
				if (status.equals("A") && difereDoNovo(res.getBigDecimal("VLRJULHO"), VLRJULHO)) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("VLRJULHO"),VLRJULHO, getListaMes(6), status, 7);
				}
				if (status.equals("A") && difereDoNovo(res.getBigDecimal("INDJULHO"), INDJULHO)) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("INDJULHO"), INDJULHO, getListaIndice(6), status, 7);
				}
				if (status.equals("D")) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("VLRJULHO"), null ,getListaMes(6), status, 7);
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("INDJULHO"), null ,getListaIndice(6), status, 7);
				}
				if (status.equals("I")) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, null, VLRJULHO ,getListaMes(6), status, 7);
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, null, INDJULHO ,getListaIndice(6), status, 7);
				}
				
				if (status.equals("A") && difereDoNovo(res.getBigDecimal("VLRAGOSTO"), VLRAGOSTO)) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("VLRAGOSTO"),VLRAGOSTO, getListaMes(7), status, 8);
				}
				if (status.equals("A") && difereDoNovo(res.getBigDecimal("INDAGOSTO"), INDAGOSTO)) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("INDAGOSTO"), INDAGOSTO, getListaIndice(7), status, 8);
				}
				if (status.equals("D")) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("VLRAGOSTO"), null ,getListaMes(7), status, 8);
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("INDAGOSTO"), null ,getListaIndice(7), status, 8);
				}
				if (status.equals("I")) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, null, VLRAGOSTO ,getListaMes(7), status, 8);
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, null, INDAGOSTO ,getListaIndice(7), status, 8);
				}
				
				if (status.equals("A") && difereDoNovo(res.getBigDecimal("VLRSETEMBRO"), VLRSETEMBRO)) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("VLRSETEMBRO"),VLRSETEMBRO, getListaMes(8), status, 9);
				}
				if (status.equals("A") && difereDoNovo(res.getBigDecimal("INDSETEMBRO"), INDSETEMBRO)) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("INDSETEMBRO"), INDSETEMBRO, getListaIndice(8), status, 9);
				}
				if (status.equals("D")) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("VLRSETEMBRO"), null ,getListaMes(8), status, 9);
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("INDSETEMBRO"), null ,getListaIndice(8), status, 9);
				}
				if (status.equals("I")) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, null, VLRSETEMBRO ,getListaMes(8), status, 9);
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, null, INDSETEMBRO ,getListaIndice(8), status, 9);
				}
				
				if (status.equals("A") && difereDoNovo(res.getBigDecimal("VLROUTUBRO"), VLROUTUBRO)) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("VLROUTUBRO"),VLROUTUBRO, getListaMes(9), status, 10);
				}
				if (status.equals("A") && difereDoNovo(res.getBigDecimal("INDOUTUBRO"), INDOUTUBRO)) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("INDOUTUBRO"), INDOUTUBRO, getListaIndice(9), status, 10);
				}
				if (status.equals("D")) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("VLROUTUBRO"), null ,getListaMes(9), status, 10);
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("INDOUTUBRO"), null ,getListaIndice(9), status, 10);
				}
				if (status.equals("I")) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, null, VLROUTUBRO ,getListaMes(9), status, 10);
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, null, INDOUTUBRO ,getListaIndice(9), status, 10);
				}
				
				if (status.equals("A") && difereDoNovo(res.getBigDecimal("VLRNOVEMBRO"), VLRNOVEMBRO)) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("VLRNOVEMBRO"),VLRNOVEMBRO, getListaMes(10), status, 11);
				}
				if (status.equals("A") && difereDoNovo(res.getBigDecimal("INDNOVEMBRO"), INDNOVEMBRO)) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("INDNOVEMBRO"), INDNOVEMBRO, getListaIndice(10), status, 11);
				}
				if (status.equals("D")) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("VLRNOVEMBRO"), null ,getListaMes(10), status, 11);
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("INDNOVEMBRO"), null ,getListaIndice(10), status, 11);
				}
				if (status.equals("I")) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, null, VLRNOVEMBRO ,getListaMes(10), status, 11);
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, null, INDNOVEMBRO ,getListaIndice(10), status, 11);
				}
				
				if (status.equals("A") && difereDoNovo(res.getBigDecimal("VLRDEZEMBRO"), VLRDEZEMBRO)) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("VLRDEZEMBRO"),VLRDEZEMBRO, getListaMes(11), status, 12);
				}
				if (status.equals("A") && difereDoNovo(res.getBigDecimal("INDDEZEMBRO"), INDDEZEMBRO)) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("INDDEZEMBRO"), INDDEZEMBRO, getListaIndice(11), status, 12);
				}
				if (status.equals("D")) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("VLRDEZEMBRO"), null ,getListaMes(11), status, 12);
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, res.getBigDecimal("INDDEZEMBRO"), null ,getListaIndice(11), status, 12);
				}
				if (status.equals("I")) {
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, null, VLRDEZEMBRO ,getListaMes(11), status, 12);
					insertAUDITTFPACU(jdbc, codEmp, codFunc, codEvento, seq, ano, null, INDDEZEMBRO ,getListaIndice(11), status, 12);
				}
				// Cleared so an insert stops after its single pass; later iterations depend only
				// on res.next().
				ehInclusao = false;	
			}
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
	 * Writes one AUDITTFPACU row. REFERENCIA is the first day of the given month of ano, DHALTER
	 * the current time, CODUSU the logged-in user, and CAMPO the label of the changed field. Each
	 * call is a separate INSERT through the caller's JDBC session.
	 */
	public void insertAUDITTFPACU(JdbcWrapper jdbc, String codEmp, String codFunc, String codEvento, Integer sequencia, Integer ano, BigDecimal vlrAnt, BigDecimal vlrNovo, String campo, String status, Integer mes) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("INSERT INTO AUDITTFPACU ( REFERENCIA, CODEMP, CODFUNC, CODEVENTO, SEQUENCIA, ANO, DHALTER, VLRANT, VLRNOVO, CAMPO, STATUS, CODUSU ) ");
			sql.appendSql("VALUES ( :REFERENCIA, :CODEMP, :CODFUNC, :CODEVENTO, :SEQUENCIA, :ANO, :DHALTER, :VLRANT, :VLRNOVO, :CAMPO, :STATUS, :CODUSU)");
			// mes is 1-based here; buildReferencia converts it to the calendar's zero-based month.
			sql.setNamedParameter("REFERENCIA", buildReferencia(ano, mes));
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("CODEVENTO", codEvento);
			sql.setNamedParameter("SEQUENCIA", sequencia);
			sql.setNamedParameter("ANO", ano);
			sql.setNamedParameter("DHALTER", TimeUtils.getNow());
			sql.setNamedParameter("VLRANT", vlrAnt);
			sql.setNamedParameter("VLRNOVO", vlrNovo);
			sql.setNamedParameter("CAMPO", campo);
			sql.setNamedParameter("STATUS", status);
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			sql.executeUpdate();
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
	 * Builds the timestamp of the first day of month mes in year ano at 00:00:00 in the default
	 * time zone. The ICU Calendar month is zero-based, so mes - 1 is set: mes 1 sets field 0
	 * (January) and mes 12 sets field 11 (December).
	 */
	public Timestamp buildReferencia(Integer ano, Integer mes) {
		Calendar cal = Calendar.getInstance();
		cal.set(ano, mes-1, 1, 0, 0, 0);
		Timestamp timestamp = new Timestamp(cal.getTimeInMillis());
		return timestamp;
	}
}
