/*
 * Serves the JSON requests behind a time-clock pendências screen. It lists employees with pending
 * punches and shows one employee's pending days, saves the screen configuration and saves punch
 * adjustments. It reads, inserts, updates and deletes occurrences (TFPOCO) with their atestados
 * (TFPATT) and attachments (TFPPONANX), and reads occurrence types, the company's clock-closing
 * day, banco de horas data and a filtered employee list. Most public methods open a JapeSession,
 * take the DWF facade's JdbcWrapper, read the body from ServiceContext, delegate to private
 * helpers or domain classes, and set the JSON response inside finally. Punch changes flow from
 * salvaAlteracoesBatidasPonto through a per-day conflict query into salvaItem; a new atestado's
 * number reaches insertAnexos through the nuattGlobal field.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.configuration.FolhaConfigUtils;
import br.com.meldaria.pes.model.folha.domain.ponto.AjusteBatidaPendente;
import br.com.meldaria.pes.model.folha.domain.ponto.BatidaAFDT;
import br.com.meldaria.pes.model.folha.domain.ponto.PendenciaPonto;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.ExtratoPontoHelper;
import br.com.meldaria.pes.model.helpers.PendenciasPontoHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.SessionBean;

/**
 * EJB session bean whose public methods take a ServiceContext and answer through it rather than by
 * return value. The two instance fields below are shared by every call made on the same bean
 * instance.
 */
public class PendenciasPontoSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries the NUATT that insertAtestado generates to the insertAnexos call in
	 * inserirNovoAtestado. That method resets it to null in its finally block, so it only holds a
	 * value between those two steps of one insert.
	 */
	private BigDecimal nuattGlobal = null;
	/**
	 * Day/month/year formatter used by getFuncionarioInfo to turn the period bounds into the
	 * string form PendenciaPonto.getPendencia takes.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	
	/**
	 * Retorna as pendências de ponto dos funcionários filtrados
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	public void getFuncionarios(ServiceContext ctx) throws Exception {
		// Declared outside the try so the finally block can close whatever was opened and still
		// send whichever result was built, whether the body succeeded or failed.
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		try {

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// Opens the wrapper's session through the folha helper; every query and
			// PendenciaPonto.filterAll below run on this jdbc.
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();

			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			BigDecimal codDep = JsonUtils.getBigDecimal(requestBody, "codDep");
			BigDecimal codSind = JsonUtils.getBigDecimal(requestBody, "codSind");
			Timestamp dtRef = JsonUtils.getTimestamp(requestBody, "dtRef");

			// The list of clock periods for the company, employee and reference date is computed
			// up front and handed unchanged to filterAll together with the WHERE fragment.
			JsonArray listaPeriodos = PendenciasPontoHelper.getListaPeriodoApuraPonto(codEmp, codFunc, dtRef, true);

			// Filtros adicionais de "Pendências x Ponto"
			String filtroAdicional = JsonUtils.getString(requestBody, "filtroAdicional");
			String filtroAdicionalErroFechamento = JsonUtils.getString(requestBody, "filtroAdicionalErroFechamento");

			// The fragment is built without the WHERE keyword, as a chain of conditions on the FUN
			// alias. Each condition is paired with a named parameter of the same name, so
			// placeholders and params stay in step.
			StringBuilder where = new StringBuilder();
			Map<String, Object> params = new HashMap<>();

			// Each present filter adds one condition. With codEmp=1 and codDep=5 only, the text
			// becomes " FUN.CODEMP=:CODEMP  AND  FUN.CODDEP=:CODDEP " with params {CODEMP=1,
			// CODDEP=5}. With no filters the empty string is passed on.
			if (codEmp != null) {
				where.append(" FUN.CODEMP=:CODEMP ");
				params.put("CODEMP", codEmp);
			}
			if (codFunc != null) {
				// AND is only inserted when some condition is already present, so the fragment
				// never starts with AND whichever subset of filters arrives.
				if (!"".equals(where.toString())) {
					where.append(" AND ");
				}
				where.append(" FUN.CODFUNC=:CODFUNC ");
				params.put("CODFUNC", codFunc);
			}

			if (codDep != null) {
				if (!"".equals(where.toString())) {
					where.append(" AND ");
				}
				where.append(" FUN.CODDEP=:CODDEP ");
				params.put("CODDEP", codDep);
			}

			if (codSind != null) {
				if (!"".equals(where.toString())) {
					where.append(" AND ");
				}
				where.append(" FUN.CODSIND=:CODSIND ");
				params.put("CODSIND", codSind);
			}

			// filterAll builds the full JSON answer; jsonInfo and the two additional filter
			// strings from the body are passed through as received.
			result = PendenciaPonto.filterAll(jdbc, jsonInfo, where.toString(), params, listaPeriodos, filtroAdicional,
					filtroAdicionalErroFechamento);
		} catch (Exception e) {
			// The failure is turned into an error object and not rethrown. The caller completes
			// normally and the client learns of the problem only from the response.
			result = FolhaReturnObject
					.createExceptionReturnObject("Ocorreu um problema para carregar os funcionários.", e);
			// Returning from catch still runs finally, which closes the sessions and sends the
			// error object just built.
			return;
		} finally {

			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);

			// The response is set after the sessions are closed, so it carries either the
			// filterAll result or the error object.
			ctx.setJsonResponse(result);

		}
	}

	/**
	 * Loads one employee's pendência for the clock period that contains dtRef. It also returns a
	 * second array holding only the day entries whose batidasImpares or semIntervalo flag is true.
	 * Errors become an error response and are not rethrown.
	 */
	public void getFuncionarioInfo(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		try {

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			Timestamp dtRef = JsonUtils.getTimestamp(requestBody, "dtRef");

			// The period map is read by its DATINI and DATFIM keys; both are formatted as
			// dd/MM/yyyy strings because getPendencia takes the bounds as text.
			Map<String, Timestamp> periodo = FolhaUtils.getPeriodoApuraPonto(codEmp, codFunc, dtRef, true);
			String dtIni = sdf.format(periodo.get("DATINI"));
			String dtFim = sdf.format(periodo.get("DATFIM"));

			JsonArray pendencias = new JsonArray();
			// The returned object must hold a batidasList array; the loop below reads it directly.
			JsonObject pendencia = PendenciaPonto.getPendencia(jdbc, codEmp, codFunc, dtIni, dtFim);
			JsonArray batidasList = pendencia.getAsJsonArray("batidasList");
			// Keeps a day when either flag is set. A day with both flags is added once, and a day
			// with neither stays only in the full pendencia object.
			for (JsonElement batidaJson : batidasList) {
				JsonObject json = batidaJson.getAsJsonObject();
				boolean batidasImpares = JsonUtils.getBoolean(json, "batidasImpares");
				boolean semIntervalo = JsonUtils.getBoolean(json, "semIntervalo");

				if (batidasImpares || semIntervalo) {
					pendencias.add(json);
				}
			}

			// The full pendencia goes out under "pendencia" and the filtered days under
			// "pendencias", so the client gets both views of the same data.
			result = FolhaReturnObject.createSuccessReturnObject("pendencia", pendencia);
			result.add("pendencias", pendencias);

		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(
					"Ocorreu um problema para trazer as informações do funcionário selecionado.", e);
			return;
		} finally {

			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);

			ctx.setJsonResponse(result);

		}
	}

	/**
	 * Retorna as configurações do usuário logado.
	 * 
	 * @param ctx Contexto da requisição.
	 */
	public void getConfiguration(ServiceContext ctx) throws Exception {
		// Passes the same value, 4, that saveConfiguration passes when saving; the two calls must
		// keep that argument in step.
		ctx.setJsonResponse(FolhaConfigUtils.getLoggedConfigurations(4));
	}

	/**
	 * Salva configuração custom do usuário.
	 * 
	 * @param ctx Contexto da requisição.
	 */
	public void saveConfiguration(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject error = new JsonObject();
		try {

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			// A success object is built first and its "success" member is then set from the save's
			// boolean result. Gson's addProperty replaces an existing member of that name, so a
			// false result still goes out inside a success-shaped object.
			error = FolhaReturnObject.createSuccessReturnObject();

			error.addProperty("success",
					FolhaConfigUtils.saveConfiguration(ctx.getJsonRequestBody(), 4));
		} catch (Exception e) {
			error = FolhaReturnObject
					.createExceptionReturnObject("#Não foi possível# salvar as configurações.", e);

			// context is inherited from BaseSPBean; when present, the container transaction is
			// marked for rollback so nothing written before the failure is kept.
			if (context != null) {
				context.setRollbackOnly();
			}

			return;
		} finally {
			// Here the response is set before the sessions are closed, unlike getFuncionarios;
			// either order sends the same object.
			ctx.setJsonResponse(error);

			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Salva os ajustes das batidas de ponto, retornando as batidas que conflitam com ocorrências existentes
	 * 
	 * @param ctx Contexto da requisição.
	 * 
	 * @throws Exception
	 */

	public void salvaAlteracoesBatidasPonto(ServiceContext ctx) throws Exception {

		// Saves edited punch days for one employee. Each day is first checked against existing
		// occurrences at the same instants; conflicting days are returned in "erros" and skipped,
		// and the others have all eight slots passed to salvaItem.
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		JsonObject result = new JsonObject();
		// These hold the current element across the loop; dataAjusteStringAnt keeps the previous
		// element's date string so repeats can be detected.
		JsonObject json = null;
		Timestamp dataAjuste = null;
		String dataAjusteString = null;
		String dataAjusteStringAnt = null;

		// Kept outside the try so finally can release the statement and any open result set.
		NativeSql sql = null;
		ResultSet res = null;

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

			JsonArray batidasAlteradas = requestBody.getAsJsonArray("batidas");

			JsonArray erros = new JsonArray();

			// One conflict query is built once and reused for every day. It finds the employee's
			// occurrences that start and end exactly at one of the eight adjusted instants. It
			// leaves out occurrence histories with OCORRENCIAAFDT = 'S' and TIPREG I, P or D, the
			// same histories getHistOcor gives salvaItem, so adjustment records do not count as
			// conflicts.
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TFPOCO WHERE CODHISTOCOR NOT IN(SELECT CODHISTOCOR FROM TFPHIS WHERE OCORRENCIAAFDT = 'S' AND TIPREG IN('I','P','D'))");
			sql.appendSql(" AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC");
			sql.appendSql(" AND (");
			sql.appendSql("		(DTINICOCOR=:ENTRADA1 AND DTFINALOCOR=:ENTRADA1) OR");
			sql.appendSql("		(DTINICOCOR=:SAIDA1 AND DTFINALOCOR=:SAIDA1) OR");
			sql.appendSql("		(DTINICOCOR=:ENTRADA2 AND DTFINALOCOR=:ENTRADA2) OR");
			sql.appendSql("		(DTINICOCOR=:SAIDA2 AND DTFINALOCOR=:SAIDA2) OR");
			sql.appendSql("		(DTINICOCOR=:ENTRADA3 AND DTFINALOCOR=:ENTRADA3) OR");
			sql.appendSql("		(DTINICOCOR=:SAIDA3 AND DTFINALOCOR=:SAIDA3) OR");
			sql.appendSql("		(DTINICOCOR=:ENTRADA4 AND DTFINALOCOR=:ENTRADA4) OR");
			sql.appendSql("		(DTINICOCOR=:SAIDA4 AND DTFINALOCOR=:SAIDA4)");
			sql.appendSql(")");
			// Statement reuse lets the same prepared query run once per day with only its time
			// parameters rebound.
			sql.setReuseStatements(true);
			
			// Company and employee do not change within a request, so they are bound once before
			// the loop.
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			
			for (JsonElement batidaJson : batidasAlteradas) {
				json = batidaJson.getAsJsonObject();
				
				// The date is read twice: as a Timestamp for salvaItem and as the raw string used
				// to build date-times and to compare with the previous element.
				dataAjuste = JsonUtils.getTimestamp(json, "data");
				dataAjusteString = JsonUtils.getString(json, "data");
				
				// Only consecutive duplicates are skipped. Dates A, A, B, A are processed as A, B,
				// A, so a repeated date separated by another one is checked and saved again.
				if(dataAjusteString.equals(dataAjusteStringAnt)) {
					continue;
				}
				
				// Updated after the duplicate check, so the comparison always uses the last
				// processed date.
				dataAjusteStringAnt = dataAjusteString;
				
				String entrada1 = JsonUtils.getString(json, "entrada1");
				String saida1 = JsonUtils.getString(json, "saida1");
				String entrada2 = JsonUtils.getString(json, "entrada2");
				String saida2 = JsonUtils.getString(json, "saida2");
				String entrada3 = JsonUtils.getString(json, "entrada3");
				String saida3 = JsonUtils.getString(json, "saida3");
				String entrada4 = JsonUtils.getString(json, "entrada4");
				String saida4 = JsonUtils.getString(json, "saida4");

				String entrada1Org = null;
				String saida1Org = null;
				String entrada2Org = null;
				String saida2Org = null;
				String entrada3Org = null;
				String saida3Org = null;
				String entrada4Org = null;
				String saida4Org = null;
				
				// toTimestamp returns null for an empty slot. Under SQL rules a comparison with
				// NULL is never true, so blank slots cannot match any occurrence.
				sql.setNamedParameter("ENTRADA1", toTimestamp(dataAjusteString, entrada1));
				sql.setNamedParameter("SAIDA1", toTimestamp(dataAjusteString, saida1));
				sql.setNamedParameter("ENTRADA2", toTimestamp(dataAjusteString, entrada2));
				sql.setNamedParameter("SAIDA2", toTimestamp(dataAjusteString, saida2));
				sql.setNamedParameter("ENTRADA3", toTimestamp(dataAjusteString, entrada3));
				sql.setNamedParameter("SAIDA3", toTimestamp(dataAjusteString, saida3));
				sql.setNamedParameter("ENTRADA4", toTimestamp(dataAjusteString, entrada4));
				sql.setNamedParameter("SAIDA4", toTimestamp(dataAjusteString, saida4));

				// Only whether any row exists matters. The result set is closed and nulled at once
				// so the reused statement can run again and finally will not close it twice.
				res = sql.executeQuery();
				boolean isError = res.next();
				
				res.close();
				res = null;
				
				// The original times are optional. Without an "org" object every original stays
				// null, so salvaItem has no earlier punch to look up and records no removal text.
				if(json.has("org")) {
					JsonObject org = JsonUtils.getJsonObject(json, "org");
					
					if(org != null) {
						entrada1Org = JsonUtils.getString(org, "entrada1");
						saida1Org = JsonUtils.getString(org, "saida1");
						entrada2Org = JsonUtils.getString(org, "entrada2");
						saida2Org = JsonUtils.getString(org, "saida2");
						entrada3Org = JsonUtils.getString(org, "entrada3");
						saida3Org = JsonUtils.getString(org, "saida3");
						entrada4Org = JsonUtils.getString(org, "entrada4");
						saida4Org = JsonUtils.getString(org, "saida4");
					}
				}
				
				// A conflicting day is reported back whole and none of its slots are saved; the
				// loop goes on with the next day.
				if(isError) {
					erros.add(batidaJson);
					continue;
				}
				
				
				// 1 - ENTRADA
				salvaItem(jdbc, dataAjusteString, dataAjuste, entrada1, codEmp, codFunc, "entrada1", entrada1Org, JsonUtils.getBoolean(json, "entrada1PreMark"));
				// 1 - SAIDA
				salvaItem(jdbc, dataAjusteString, dataAjuste, saida1, codEmp, codFunc, "saida1", saida1Org, JsonUtils.getBoolean(json, "saida1PreMark"));
				// 2 - ENTRADA
				salvaItem(jdbc, dataAjusteString, dataAjuste, entrada2, codEmp, codFunc, "entrada2", entrada2Org, JsonUtils.getBoolean(json, "entrada2PreMark"));
				// 2 - SAIDA
				salvaItem(jdbc, dataAjusteString, dataAjuste, saida2, codEmp, codFunc, "saida2", saida2Org, JsonUtils.getBoolean(json, "saida2PreMark"));
				// 3 - ENTRADA
				salvaItem(jdbc, dataAjusteString, dataAjuste, entrada3, codEmp, codFunc, "entrada3", entrada3Org, JsonUtils.getBoolean(json, "entrada3PreMark"));
				// 3 - SAIDA
				salvaItem(jdbc, dataAjusteString, dataAjuste, saida3, codEmp, codFunc, "saida3", saida3Org, JsonUtils.getBoolean(json, "saida3PreMark"));
				// 4 - ENTRADA
				salvaItem(jdbc, dataAjusteString, dataAjuste, entrada4, codEmp, codFunc, "entrada4", entrada4Org, JsonUtils.getBoolean(json, "entrada4PreMark"));
				// 4 - SAIDA
				salvaItem(jdbc, dataAjusteString, dataAjuste, saida4, codEmp, codFunc, "saida4", saida4Org, JsonUtils.getBoolean(json, "saida4PreMark"));
			}

			// "erros" holds the request elements that were skipped; an empty array means every
			// non-duplicate day went through salvaItem.
			result = FolhaReturnObject.createSuccessReturnObject("erros", erros);
		} catch (Exception e) {
			// Unlike the read endpoints, the exception is rethrown after the error object is
			// built. The caller sees the failure, and finally still sends this object.
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao alterar batida de ponto.", e);

			if (context != null) {
				context.setRollbackOnly();
			}

			throw e;
		} finally {
			// The statement is released before the result set is closed. The result set is
			// normally already null because each iteration closes it.
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (res != null) {
				res.close();
				res = null;
			}
			ctx.setJsonResponse(result);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}
	
	/**
	 * Retorna lista dos tipos de afastamento
	 * @param ctx
	 */
	public void getTiposAfastamento(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		try {

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			// Chooses between occurrence types with AFASTAMENTO other than 'N' and those equal to
			// 'N'.
			boolean ehAfastamento = JsonUtils.getBoolean(requestBody, "ehAfastamento");
			
			// The private overload catches its own query errors and returns an error object, so
			// this catch mainly sees failures in session setup or body parsing.
			json = getTiposAfastamento(jdbc, jsonInfo, ehAfastamento);
			
		}  catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar os tipos de afastamento.", e);

			if (context != null) {
				context.setRollbackOnly();
			}

			return;
		} finally {
			ctx.setJsonResponse(json);
			// Closes through the instance method, while the other endpoints above use the static
			// JdbcWrapper.closeSession.
			jdbc.closeSession();
			
			JapeSession.close(hnd);

			
			
		}
	}
	
	
	/**
	 * Retorna os atestados do funcionario no dia selecionado
	 * @param ctx
	 */
	public void getAtestadosFuncionarioDia(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		try {

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			
			// The helper builds both success and error answers itself; the returned object is sent
			// as it is.
			json = getAtestadosFuncionarioPorDia(jdbc, requestBody);
			
		}  catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar os atestados do dia do funcionario.", e);

			if (context != null) {
				context.setRollbackOnly();
			}

			return;
		} finally {
			ctx.setJsonResponse(json);
			jdbc.closeSession();
			
			JapeSession.close(hnd);
		}
	}
	
	
	/**
	 * Altera informações da ocorrencia e do atestado
	 * @param ctx
	 * @throws Exception
	 */
	public void alterarInformacoesOcorrenciaEAtestado(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject informacoes = JsonUtils.getJsonObject(requestBody, "informacoes");
			JsonArray anexos = JsonUtils.getJsonArray(requestBody, "anexos");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			// The occurrence and atestado numbers come from the nested informacoes object, not
			// from the top level; they identify which attachments the new files attach to.
			BigDecimal nuOCOR = JsonUtils.getBigDecimal(informacoes, "nuOCOR");
			BigDecimal nuATT = JsonUtils.getBigDecimal(informacoes, "nuATT");
			
			// Occurrence first, then atestado, then attachments. Each helper throws when its
			// update reports failure, so later steps are skipped and the rollback mark covers the
			// earlier ones.
			updateOcorrencia(jdbc, codEmp, codFunc, informacoes);
			updateAtestado(jdbc, informacoes);
			
			// Attachments are only added on update. updateAnexos inserts the listed files and
			// leaves existing attachment rows untouched.
			if(anexos != null && anexos.size() > 0) {
				updateAnexos(jdbc, anexos, nuOCOR, nuATT);
			}
			
			result = FolhaReturnObject.createSuccessReturnObject();
			
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao atualizar ocorrência/atestado.", e);

			if (context != null) {
				context.setRollbackOnly();
			}

			throw e;
		} finally {
			ctx.setJsonResponse(result);
			jdbc.closeSession();
			
			JapeSession.close(hnd);
		}
	}
	
	
	
	
	
	/**
	 * Insere um novo atestado
	 * @param ctx
	 * @throws Exception
	 */
	public void inserirNovoAtestado(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject informacoes = JsonUtils.getJsonObject(requestBody, "informacoes");
			JsonArray anexos = JsonUtils.getJsonArray(requestBody, "anexos");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			
			// The new occurrence number is the table maximum plus one. With a maximum of 41 the
			// new NUOCOR is 42; on an empty table getMaxNuOco returns 1, so the first occurrence
			// gets 2.
			BigDecimal nuOCOR = getMaxNuOco(jdbc);
			nuOCOR = nuOCOR.add(BigDecimal.ONE);
			
			//Inserindo nova ocorrencia de atestado
			insertOcorrencia(jdbc, codEmp, codFunc, informacoes, nuOCOR);
			
			//Inserindo novo atestado
			insertAtestado(jdbc, informacoes, nuOCOR);
			
			//Inserir anexo
			if(anexos.size() > 0) {
				// nuattGlobal was set by insertAtestado just before, which is why the atestado
				// must be inserted first. The size check above assumes the request carries the
				// anexos array; this method does not test it for null as
				// alterarInformacoesOcorrenciaEAtestado does.
				insertAnexos(jdbc, anexos, nuOCOR, nuattGlobal);
			}
			
			result = FolhaReturnObject.createSuccessReturnObject();
			
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao inserir novo atestado.", e);

			if (context != null) {
				context.setRollbackOnly();
			}

			throw e;
		} finally {
			// Cleared on success and failure alike, so a later call on the same bean instance
			// cannot reuse this request's atestado number.
			nuattGlobal = null;
			ctx.setJsonResponse(result);
			jdbc.closeSession();
			
			JapeSession.close(hnd);
		}
	}
	
	
	/**
	 * Inserts each listed file as a TFPPONANX row tied to the occurrence and atestado pair. Each
	 * element needs name, type and base64 data fields.
	 */
	private void insertAnexos(JdbcWrapper jdbc, JsonArray anexos, BigDecimal nuOCOR, BigDecimal nuATT) throws Exception {
		NativeSql sql = null;
		
		try {
			// Only the first ID is fetched; the others come from incrementing it locally. Three
			// files get ID, ID+1 and ID+2.
			BigDecimal idTFPPONANX = FolhaUtils.getNewId(jdbc, "TFPPONANX");
			sql = new NativeSql(jdbc);
			
			// One prepared insert is reused for every file; cleanParameters clears the previous
			// file's values before the next are bound.
			sql.setReuseStatements(true);
			sql.appendSql("INSERT INTO TFPPONANX (ID, NUOCOR, NUATT, ANEXO, FILETYPE, FILENAME)");
			sql.appendSql(" VALUES ");
			sql.appendSql("(:ID, :NUOCOR, :NUATT, :ANEXO, :FILETYPE, :FILENAME)");
			
			for (JsonElement jsonElement : anexos) {
				// A null element stops the whole method. Files before it stay inserted, files
				// after it are skipped, and sql is nulled so finally does not release it a second
				// time.
				if(jsonElement == null || jsonElement.isJsonNull()) {
					NativeSql.releaseResources(sql);
					sql = null;
					
					return;
				}
				
				JsonObject json = jsonElement.getAsJsonObject();
				sql.cleanParameters();
				
				String fileName = JsonUtils.getString(json, "name");
				String fileType = JsonUtils.getString(json, "type");
				String base64Data = JsonUtils.getString(json, "data");
				
				// Names longer than 80 characters are cut to their first 79. A 100-character name
				// is stored as 79 characters, while an 80-character name is kept whole.
				if(fileName.length() > 80) {
					fileName = fileName.substring(0, 79);
				}
				
				// The data field is base64 text from the client; the decoded bytes go into the
				// ANEXO column.
				byte[] data = Base64Impl.decode(base64Data);
				
				sql.setNamedParameter("ID", idTFPPONANX);
				sql.setNamedParameter("NUOCOR", nuOCOR);
				sql.setNamedParameter("NUATT", nuATT);
				sql.setNamedParameter("ANEXO", data);
				sql.setNamedParameter("FILETYPE", fileType);
				sql.setNamedParameter("FILENAME", fileName);
				
				// A false return from executeUpdate is registered through SKError with code
				// PES_E00414 and thrown, ending the loop for the remaining files.
				if(!sql.executeUpdate()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00414", new Exception("Erro ao inserir anexo para o atestado de NUOCOR = "+nuOCOR+" e NUATT = "+nuATT));
				}
				
				// Advances the ID only after a successful insert, so IDs are consecutive across
				// the files of one call.
				idTFPPONANX = idTFPPONANX.add(BigDecimal.ONE);
			}
			
		} catch (Exception e) {
			// The trace is printed and the exception rethrown so the calling endpoint can mark the
			// rollback.
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}


	/**
	 * Deleta ocorrencia, atestado e anexos do atestado
	 * @param ctx
	 * @throws Exception
	 */
	public void excluiAtestadoEOcorrencia(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject informacoes = JsonUtils.getJsonObject(requestBody, "informacoes");
			JsonArray anexos = JsonUtils.getJsonArray(requestBody, "anexos");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			BigDecimal nuOCOR = JsonUtils.getBigDecimal(informacoes, "nuOCOR");
			BigDecimal nuATT = JsonUtils.getBigDecimal(informacoes, "nuATT");
			
			// Only the size of the anexos array is checked; its contents are not used.
			// deletaAnexos removes every attachment of the pair.
			if(anexos != null && anexos.size() > 0){
				deletaAnexos(jdbc, nuOCOR, nuATT);
			}
			
			// Deletes run child-first: attachments, then the atestado, then the occurrence, the
			// reverse of the insert order.
			deletaAtestado(jdbc, informacoes);		
			deletaOcorrencia(jdbc, codEmp, codFunc, informacoes);
			
			result = FolhaReturnObject.createSuccessReturnObject();
			
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao excluir ocorrência/atestado/anexo.", e);

			if (context != null) {
				context.setRollbackOnly();
			}

			throw e;
		} finally {
			ctx.setJsonResponse(result);
			jdbc.closeSession();
			
			JapeSession.close(hnd);
		}
	}

	
	/**
	 * Retorna o dia de apuração do ponto para a empresa configurado no filtro
	 * @param ctx
	 */
	public void getDiaApuraPonto(ServiceContext ctx) throws Exception {
		JsonObject result = new JsonObject();
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		// Stays 0 when the company has no TFPEMP row, and 0 is what the client receives in that
		// case.
		int diaApuraPonto = 0;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// Opens the session through the wrapper itself rather than through JdbcWrapperFolha as
			// the other endpoints do.
			jdbc.openSession();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			// This endpoint reads the key "CODEMP" in upper case, unlike the "codEmp" key the
			// other endpoints use.
			BigDecimal CODEMP = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT DIAAPURAPONTO FROM TFPEMP WHERE CODEMP = :CODEMP");
			sql.setNamedParameter("CODEMP", CODEMP);
			res = sql.executeQuery();
			if(res.next()) {
				diaApuraPonto = res.getInt("DIAAPURAPONTO");
			}
			
			result = FolhaReturnObject.createSuccessReturnObject();
			result.addProperty("diaApuraPonto", diaApuraPonto);
			
		} catch (Exception e) {
			// The failure is printed and turned into an error response; it is not rethrown and no
			// rollback is marked.
			e.printStackTrace();
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar dia de apuração do ponto para a empresa selecionada no filtro.", e);
		} finally {
			ctx.setJsonResponse(result);
			// The JapeSession and jdbc session are closed before the statement and result set are
			// released, the reverse of the order used elsewhere in this class.
			JapeSession.close(hnd);
			jdbc.closeSession();
			
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
			if(res != null) {
				res.close();
				res = null;
			}
		}
	}
	
	
	/**
	 * Se o funcionario do filtro é de banco de horas, retorna o saldo total de horas e o extrato do mês selecionado
	 * @param ctx
	 */
	public void getInfoBancoHorasFuncionario(ServiceContext ctx) throws Exception{
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		
		// Defaults sent when the employee does not qualify: empty saldoTotal and mesSelecionado
		// objects and ehBanco false.
		JsonObject mesSelecionado = new JsonObject();
		JsonObject saldoTotal = new JsonObject();
		boolean ehBanco = false;
		JsonArray extratos = new JsonArray();
		
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			Timestamp dtRef = JsonUtils.getTimestamp(requestBody, "dtRef");
			
			// Year and month come from dtRef. The month becomes its full name so it can be
			// compared with the "referencia" field of each extrato item.
			int ano = TimeUtils.getYear(dtRef);
			int mes = TimeUtils.getMonth(dtRef);
			String anoS = String.valueOf(ano);
			String mesExtenso = FolhaDateUtils.getMesCompletoString(mes);
			
			ExtratoPontoHelper helper = new ExtratoPontoHelper(jdbc);
			String atuMovmen = helper.getAtualizaMovimentoMensal(codEmp, codFunc);
			
			// Only the values "A" and "B" mark the employee as banco de horas. Any other value, an
			// empty string or null leaves the defaults.
			if(!"".equals(atuMovmen)) {
				if("A".equals(atuMovmen) || "B".equals(atuMovmen)) {
					ehBanco = true;
					// Retornando o saldo total de horas
					saldoTotal = helper.getSaldoTotalHoras(codEmp, codFunc);
					// Retornando a lista de referencias com PONTO, ou seja, extratos que possuem algum evento ou marcação
					extratos = helper.getListaReferenciasComPonto(codEmp, codFunc, anoS, false);
					
					// Picks the extrato whose referencia equals the month name. When none matches,
					// the empty object passed in is returned.
					mesSelecionado = retornaObjMesSelecionadoExtrato(mesSelecionado, extratos, mesExtenso);
				}
			}
			
			// The extratos list itself is not returned; only the total balance, the flag and the
			// matched month go back.
			result = FolhaReturnObject.createSuccessReturnObject("saldoTotal", saldoTotal);
				result.addProperty("ehBanco", ehBanco);
				result.add("mesSelecionado", mesSelecionado);
				
		}  catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar informações do banco de horas do funcionário.", e);

			if (context != null) {
				context.setRollbackOnly();
			}

			return;
		} finally {
			ctx.setJsonResponse(result);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}
	
	
	/**
	 * Retorna os colaboradores cadastrados no sistema da empresa.
	 * Somente usuários do DP recebem a lista; os demais recebem uma lista vazia.
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	public void getColaboradoresParaAnalise(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();

			// Users for whom isDP is false get an empty list inside a success response, not an
			// error.
			boolean isDp = ProcessoManager.isDP(jdbc);

			if (isDp) {
				result = FolhaReturnObject.createSuccessReturnObject("colaboradores", getColaboradores(jdbc, requestBody));
			} else {
				result = FolhaReturnObject.createSuccessReturnObject("colaboradores", new JsonArray());
			}

		} catch (Exception e) {
			result = FolhaReturnObject
					.createExceptionReturnObject("Ocorreu um problema para carregar os funcionários.", e);
			e.printStackTrace();
			// The exception is rethrown after the error object is built; finally still sends that
			// object.
			throw e;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}	
	
	/**
	 * Lists active employees (CODEMP and CODFUNC only) of the companies in the logged user's
	 * decision groups. It narrows by any of codEmp, codFunc, codDep and codSind present in the
	 * body, ordered by company then employee.
	 */
	public static JsonArray getColaboradores(JdbcWrapper jdbc, JsonObject requestBody) throws Exception {
		String query = "";
		NativeSql sql = null;
		ResultSet rs = null;
		JsonArray result = new JsonArray();

		try {
			sql = new NativeSql(jdbc);

			JsonArray empresasGrupoDecisoresArray = ProcessoManager.getEmpresasGrupoDecisoresDoUsuarioLogado(jdbc);

			// The list starts with "0," so the IN clause is never empty. Companies 3 and 7 give
			// "0,3,7,", trimmed to "0,3,7"; with no companies it becomes "0".
			String empresasGrupoDecisores = "0,";

			for (JsonElement obj : empresasGrupoDecisoresArray) {
				JsonObject empresasGrupoDecisoresJson = obj.getAsJsonObject();

				// Each CODEMP is written into the SQL text as it is returned, not bound as a
				// parameter; each group entry must carry a CODEMP member.
				empresasGrupoDecisores += empresasGrupoDecisoresJson.get("CODEMP").getAsString() + ",";
			}

			empresasGrupoDecisores = empresasGrupoDecisores.substring(0, empresasGrupoDecisores.length() - 1);

			query = " SELECT * FROM TFPFUN "
					+ " WHERE SITUACAO = 1 " 
					+ " AND VINCULO <> 99 "
					+ " AND CODEMP IN (" + empresasGrupoDecisores + ")";

			// Each optional filter is appended here and bound again below. Both sets of checks
			// must stay in step, or a placeholder would be left unbound or a parameter would have
			// no placeholder.
			if (JsonUtils.getBigDecimal(requestBody, "codEmp") != null) {
				query += " AND CODEMP = :CODEMP ";
			}

			if (JsonUtils.getBigDecimal(requestBody, "codFunc") != null) {
				query += " AND CODFUNC = :CODFUNC ";
			}

			if (JsonUtils.getBigDecimal(requestBody, "codDep") != null) {
				query += " AND CODDEP = :CODDEP ";
			}

			if (JsonUtils.getBigDecimal(requestBody, "codSind") != null) {
				query += " AND CODSIND = :CODSIND ";
			}

			// Ordenação por empresa e funcionário.
			query += " ORDER BY CODEMP, CODFUNC ";

			sql.appendSql(query);

			if (JsonUtils.getBigDecimal(requestBody, "codEmp") != null) {
				sql.setNamedParameter("CODEMP", JsonUtils.getBigDecimal(requestBody, "codEmp"));
			}

			if (JsonUtils.getBigDecimal(requestBody, "codFunc") != null) {
				sql.setNamedParameter("CODFUNC", JsonUtils.getBigDecimal(requestBody, "codFunc"));
			}

			if (JsonUtils.getBigDecimal(requestBody, "codDep") != null) {
				sql.setNamedParameter("CODDEP", JsonUtils.getBigDecimal(requestBody, "codDep"));
			}

			if (JsonUtils.getBigDecimal(requestBody, "codSind") != null) {
				sql.setNamedParameter("CODSIND", JsonUtils.getBigDecimal(requestBody, "codSind"));
			}

			rs = sql.executeQuery();

			// SELECT * returns whole rows, but only the company and employee codes are copied into
			// each item.
			while (rs.next()) {
				JsonObject item = new JsonObject();

				item.addProperty("CODEMP", rs.getBigDecimal("CODEMP"));
				item.addProperty("CODFUNC", rs.getBigDecimal("CODFUNC"));

				result.add(item);
			}

		} catch (Exception e) {
			throw e;
		} finally {
			// A failure closing the result set is printed and swallowed so the statement release
			// below still runs.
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

		return result;
	}	
	
	
	/**
	 * Método que retorna o objeto do extrato correspondente ao mês selecionado
	 * @param mesSelecionado
	 * @param extratos
	 * @param mesExtenso
	 * @return
	 */
	private JsonObject retornaObjMesSelecionadoExtrato(JsonObject mesSelecionado, JsonArray extratos, String mesExtenso) {
		// Linear search in list order; the first item whose referencia equals mesExtenso wins.
		// Each item must have a referencia member.
		for (int i = 0; i < extratos.size(); i++) {
			JsonObject item = extratos.get(i).getAsJsonObject();
			String mesExtensoItem = item.get("referencia").getAsString();
			
			if(mesExtensoItem.equals(mesExtenso)) {
				mesSelecionado = item;
				break;
			}
		}
		return mesSelecionado;
	}
	
	
	/**
	 * Deleta todos os anexos da ocorrencia de atestado
	 * @param jdbc
	 * @param nuOCOR
	 * @param nuATT
	 * @throws Exception
	 */
	private void deletaAnexos(JdbcWrapper jdbc, BigDecimal nuOCOR, BigDecimal nuATT) throws Exception { 
		// Removes all attachment rows of one occurrence and atestado pair. A false result from
		// executeUpdate is registered as PES_E00414 and thrown.
		NativeSql sql = null;
		
		try {
			sql = new NativeSql(jdbc);
			
			sql.appendSql("DELETE FROM TFPPONANX WHERE NUOCOR=:NUOCOR AND NUATT=:NUATT");
			
			sql.setNamedParameter("NUOCOR", nuOCOR);
			sql.setNamedParameter("NUATT", nuATT);
			
			if(!sql.executeUpdate()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00414", new Exception("Erro ao EXCLUIR ANEXOS de NUOCOR = "+nuOCOR+" e NUATT = "+nuATT));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * Deleta a ocorrencia de atestado com base no NUOCOR
	 * @param jdbc
	 * @param codEmp
	 * @param codFunc
	 * @param informacoes
	 * @throws Exception
	 */
	private void deletaOcorrencia(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, JsonObject informacoes) throws Exception {
		// The delete key includes company and employee, so an occurrence number is only deleted
		// when it belongs to the employee in the request.
		NativeSql sql = null;
		
		try {
			BigDecimal nuOCOR = JsonUtils.getBigDecimal(informacoes, "nuOCOR");
			
			sql = new NativeSql(jdbc);
			
			// Runs after deletaAtestado in excluiAtestadoEOcorrencia, so the atestado rows
			// referring to this occurrence are already gone.
			sql.appendSql("DELETE FROM TFPOCO WHERE NUOCOR=:NUOCOR AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC");
			
			sql.setNamedParameter("NUOCOR", nuOCOR);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			
			
			if(!sql.executeUpdate()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00414", new Exception("Erro ao EXCLUIR ocorrência de atestado de NUOCOR = "+nuOCOR));
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	
	/**
	 * Deleta o atestado com base no NUOCOR e NUATT
	 * @param jdbc
	 * @param informacoes
	 */
	private void deletaAtestado(JdbcWrapper jdbc, JsonObject informacoes) throws Exception {
		// Deletes by the number pair taken from informacoes; the same pair keys the attachment
		// delete that runs before it.
		NativeSql sql = null;
		
		try {
			BigDecimal nuOCOR = JsonUtils.getBigDecimal(informacoes, "nuOCOR");
			BigDecimal nuATT = JsonUtils.getBigDecimal(informacoes, "nuATT");
			
			sql = new NativeSql(jdbc);
			
			sql.appendSql("DELETE FROM TFPATT WHERE NUOCOR=:NUOCOR AND NUATT=:NUATT");
			
			sql.setNamedParameter("NUOCOR", nuOCOR);
			sql.setNamedParameter("NUATT", nuATT);
			
			if(!sql.executeUpdate()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00414", new Exception("Erro ao EXCLUIR atestado de NUOCOR = "+nuOCOR+" e NUATT = "+nuATT));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	
	/**
	 * Insere um novo atestado para o NUOCOR informado, gerando o próximo NUATT
	 * @param jdbc
	 * @param informacoes
	 * @param nuOCOR
	 */
	private void insertAtestado(JdbcWrapper jdbc, JsonObject informacoes, BigDecimal nuOCOR) throws Exception {
		NativeSql sql = null;
		
		try {
			String emitente = JsonUtils.getString(informacoes, "emitente");
			BigDecimal ideoc = JsonUtils.getBigDecimal(informacoes, "ideoc");
			String nrOC = JsonUtils.getString(informacoes, "nrOC");
			String ufOC = JsonUtils.getString(informacoes, "ufOC");
			BigDecimal codCID = JsonUtils.getBigDecimal(informacoes, "codCID");
			BigDecimal diasAfastamento = JsonUtils.getBigDecimal(informacoes, "diasAfastamento");
			String especialidade = JsonUtils.getString(informacoes, "especialidade");
			
			// NUATT is the table-wide maximum plus one. An empty table gives 0 here, so the first
			// atestado gets 1, while the occurrence counter starts at 2.
			BigDecimal nuATT = getMaxNuAtt(jdbc);
			nuATT = nuATT.add(BigDecimal.ONE);
			
			// Publishes the new number to the bean field so inserirNovoAtestado can pass it to
			// insertAnexos; the null assignment is overwritten on the next line.
			nuattGlobal = null;
			nuattGlobal = nuATT;
			
			sql = new NativeSql(jdbc);
			sql.appendSql("INSERT INTO TFPATT (NUOCOR, NUATT, IDEOC, CODCID, DIASAFASTAMENTO, EMITENTE, NROC, UFOC, ESPECIALIDADE, CODUSU) ");
			sql.appendSql("VALUES(:NUOCOR, :NUATT, :IDEOC, :CODCID, :DIASAFASTAMENTO, :EMITENTE, :NROC, :UFOC, :ESPECIALIDADE, :CODUSU)");
			
			sql.setNamedParameter("NUOCOR", nuOCOR);
			sql.setNamedParameter("NUATT", nuATT);
			sql.setNamedParameter("IDEOC", ideoc);
			sql.setNamedParameter("CODCID", codCID);
			sql.setNamedParameter("DIASAFASTAMENTO", diasAfastamento);
			sql.setNamedParameter("EMITENTE", emitente);
			sql.setNamedParameter("NROC", nrOC);
			// The client sends the state as a numeric code, and "sigla" mode stores its two-letter
			// form. "1" is stored as "SP", and a code outside the table is stored as null.
			sql.setNamedParameter("UFOC", retornaCodOuSiglaUF(ufOC, "sigla"));
			sql.setNamedParameter("ESPECIALIDADE", especialidade);
			// The logged user is recorded as the row's author; updateAtestado overwrites it with
			// whoever edits last.
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			
			if(!sql.executeUpdate()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00414", new Exception("Erro ao inserir novo atestado de NUOCOR = "+nuOCOR+" e NUATT = "+nuATT));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	
	/**
	 * Insere uma nova ocorrencia para o atestado
	 * @param jdbc
	 * @param codEmp
	 * @param codFunc
	 * @param informacoes
	 * @param nuOCOR
	 * @throws Exception
	 */
	private void insertOcorrencia(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, JsonObject informacoes, BigDecimal nuOCOR) throws Exception {
		NativeSql sql = null;
		Timestamp dhAjustadaFim = null;
		
		try {
			// A local formatter is created per call, so this method does not share the bean's sdf
			// field.
			SimpleDateFormat sdf_old = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			
			String descrOco = JsonUtils.getString(informacoes, "descrOco");
			BigDecimal codTipoOco = JsonUtils.getBigDecimal(informacoes, "codTipoOco");
			String recorrente = JsonUtils.getString(informacoes, "recorrente");
			String dtIni = JsonUtils.getString(informacoes, "dtIni");
			String horIni = JsonUtils.getString(informacoes, "horIni");
			String dtFim = JsonUtils.getString(informacoes, "dtFim");
			String horFim = JsonUtils.getString(informacoes, "horFim");
			String dtPrev = JsonUtils.getString(informacoes, "dtPrev");
			
			// dtIni (dd/MM/yyyy) and horIni (HH:mm) are joined and given ":00.0". With horIni
			// 08:30 the text ends in "08:30:00.0", and parse reads it as 08:30:00 on that day,
			// leaving the trailing ".0" unread.
			StringBuffer dhAjustadaBuff = new StringBuffer(dtIni);
			dhAjustadaBuff.append(" ");
			dhAjustadaBuff.append(horIni);
			dhAjustadaBuff.append(":00.0");
			Timestamp dhAjustadaIni = new Timestamp(sdf_old.parse(dhAjustadaBuff.toString()).getTime());
			
			// The end instant is built only for a non-empty dtFim; otherwise DTFINALOCOR is
			// written as null.
			if(dtFim != null && !dtFim.isEmpty()) {
				StringBuffer dhAjustadaBuffFim = new StringBuffer(dtFim);
				dhAjustadaBuffFim.append(" ");
				dhAjustadaBuffFim.append(horFim);
				dhAjustadaBuffFim.append(":00.0");
				dhAjustadaFim = new Timestamp(sdf_old.parse(dhAjustadaBuffFim.toString()).getTime());
			}
			
			// -1 means no return-day count. It is computed from dtPrev when dtFim is null, or from
			// dtFim when dtPrev is null. With both present, with neither, or with dtPrev and an
			// empty dtFim string, it stays -1.
			int diasPrev = -1;
			if(dtPrev != null && dtFim == null) {
				diasPrev = TimeUtils.getDifference(TimeUtils.buildTimestamp(dtIni), TimeUtils.buildTimestamp(dtPrev));
			}
			
			if(dtPrev == null && dtFim != null) {
				diasPrev = TimeUtils.getDifference(TimeUtils.buildTimestamp(dtIni), TimeUtils.buildTimestamp(dtFim));
			}
			
			// Built from diasPrev whatever its value, but bound only when the check below passes;
			// otherwise DIASPREVRET is null.
			BigDecimal diasPrevRet = BigDecimal.ZERO;
			
			diasPrevRet = diasPrevRet.add(new BigDecimal(diasPrev));
			
			sql = new NativeSql(jdbc);
			sql.appendSql("INSERT INTO TFPOCO (NUOCOR, CODEMP, CODFUNC, DESCROCOR, CODHISTOCOR, RECORRENTE, DTINICOCOR, DTFINALOCOR, DTPREVRET, DIASPREVRET, CODUSU) ");
			sql.appendSql("VALUES(:NUOCOR, :CODEMP, :CODFUNC, :DESCROCOR, :CODHISTOCOR, :RECORRENTE, :DTINICOCOR, :DTFINALOCOR, :DTPREVRET, :DIASPREVRET, :CODUSU)");
			
			sql.setNamedParameter("NUOCOR", nuOCOR);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DESCROCOR", descrOco);
			sql.setNamedParameter("CODHISTOCOR", codTipoOco);
			// A missing recorrente flag is stored as "N" here, while updateOcorrencia writes the
			// value as received.
			sql.setNamedParameter("RECORRENTE", recorrente == null? "N" : recorrente);
			sql.setNamedParameter("DTINICOCOR", dhAjustadaIni);
			sql.setNamedParameter("DTFINALOCOR", dhAjustadaFim);
			// DTPREVRET is parsed from the dtPrev string through TimeUtils.buildTimestamp, the
			// same helper used for the day counts above.
			sql.setNamedParameter("DTPREVRET", TimeUtils.buildTimestamp(dtPrev));
			//Somente inserir valor se dias for maior ou igual 0
			if(diasPrev != -1 && diasPrev >= 0) {
				sql.setNamedParameter("DIASPREVRET", diasPrevRet);
			} else {
				sql.setNamedParameter("DIASPREVRET", null);
			}
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			
			if(!sql.executeUpdate()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00414", new Exception("Erro ao inserir nova ocorrência de NUOCOR = "+nuOCOR));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * Retorna o maior numero de NUOCOR com base em TFPOCO
	 * @param jdbc
	 * @return
	 */
	private BigDecimal getMaxNuOco(JdbcWrapper jdbc) throws Exception {
		// Returns the largest NUOCOR in the whole table, or 1 when the table is empty and MAX
		// yields null; the caller adds one to get the next number.
		BigDecimal result = null;
		ResultSet res = null;
		// Created before the try, so finally always has a statement to release.
		NativeSql sql = new NativeSql(jdbc);
		
		try {
			sql.appendSql("SELECT MAX(NUOCOR) AS MAX FROM TFPOCO");
			
			res = sql.executeQuery();
			if(res.next()) {
				result = res.getBigDecimal("MAX");
			}
			
			if(result == null) {
				result = BigDecimal.ONE;
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if(res != null) {
				res.close();
				res = null;
			}
		}
		return result;
	}
	
	/**
	 * Retorna o maior NUATT da tabela TFPATT
	 * @param jdbc
	 * @return
	 */
	private BigDecimal getMaxNuAtt(JdbcWrapper jdbc) throws Exception {
		// Returns the largest NUATT, or 0 when the table is empty and MAX yields null.
		BigDecimal nuAtt = BigDecimal.ZERO;
		NativeSql sql = null;
		ResultSet res = null;
		
		try {
			sql =  new NativeSql(jdbc);
			
			sql.appendSql("SELECT MAX(NUATT) AS MAX FROM TFPATT");
			
			res = sql.executeQuery();
			if(res.next()) {
				nuAtt = res.getBigDecimal("MAX");
				if(nuAtt == null) {
					nuAtt = BigDecimal.ZERO;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if(res != null) {
				res.close();
				res = null;
			}
		}
		return nuAtt;
	}
	
	/**
	 * Atualiza anexos do atestado, por enquanto não dá suporte para atualizar ou excluir anexo
	 * @param jdbc
	 * @param anexos
	 * @param nuOCOR
	 * @param nuATT
	 * @throws Exception
	 */
	private void updateAnexos(JdbcWrapper jdbc, JsonArray anexos, BigDecimal nuOCOR, BigDecimal nuATT) throws Exception {
		// Delegates entirely to insertAnexos, so the listed files are added under the given pair
		// and existing attachment rows are left as they are.
		NativeSql sql = null;
		
		try {
			insertAnexos(jdbc, anexos, nuOCOR, nuATT);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	
	/**
	 * Atualiza as informações de atestado de uma ocorrencia
	 * @param jdbc
	 * @param informacoes
	 * @throws Exception
	 */
	private void updateAtestado(JdbcWrapper jdbc, JsonObject informacoes) throws Exception {
		// Rewrites the atestado fields of one occurrence and atestado pair from informacoes. The
		// state code goes through the same "sigla" conversion as the insert, and the logged user
		// becomes CODUSU.
		NativeSql sql = null;
		
		try {
			BigDecimal nuOCOR = JsonUtils.getBigDecimal(informacoes, "nuOCOR");
			BigDecimal nuATT = JsonUtils.getBigDecimal(informacoes, "nuATT");
			String emitente = JsonUtils.getString(informacoes, "emitente");
			BigDecimal ideoc = JsonUtils.getBigDecimal(informacoes, "ideoc");
			String nrOC = JsonUtils.getString(informacoes, "nrOC");
			String ufOC = JsonUtils.getString(informacoes, "ufOC");
			BigDecimal codCID = JsonUtils.getBigDecimal(informacoes, "codCID");
			BigDecimal diasAfastamento = JsonUtils.getBigDecimal(informacoes, "diasAfastamento");
			String especialidade = JsonUtils.getString(informacoes, "especialidade");
			
			sql = new NativeSql(jdbc);
			// Every listed column is overwritten, so a field absent from informacoes is written as
			// null rather than kept.
			sql.appendSql("UPDATE TFPATT SET IDEOC=:IDEOC, CODCID=:CODCID, DIASAFASTAMENTO=:DIASAFASTAMENTO, EMITENTE=:EMITENTE, NROC=:NROC, UFOC=:UFOC, ESPECIALIDADE=:ESPECIALIDADE, CODUSU=:CODUSU ");
			sql.appendSql(" WHERE NUOCOR=:NUOCOR AND NUATT=:NUATT ");
			
			sql.setNamedParameter("IDEOC", ideoc);
			sql.setNamedParameter("CODCID", codCID);
			sql.setNamedParameter("DIASAFASTAMENTO", diasAfastamento);
			sql.setNamedParameter("EMITENTE", emitente);
			sql.setNamedParameter("NROC", nrOC);
			sql.setNamedParameter("UFOC", retornaCodOuSiglaUF(ufOC, "sigla"));
			sql.setNamedParameter("ESPECIALIDADE", especialidade);
			sql.setNamedParameter("NUOCOR", nuOCOR);
			sql.setNamedParameter("NUATT", nuATT);
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			
			if(!sql.executeUpdate()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00414", new Exception("Erro ao atualizar atestado de NUOCOR = "+nuOCOR+" e NUATT = "+nuATT));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * Realiza a atualização de informação de ocorrencia vinculada ao atestado
	 * @param jdbc
	 * @param codEmp
	 * @param codFunc
	 * @param informacoes
	 */
	private void updateOcorrencia(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, JsonObject informacoes) throws Exception  {
		// Rewrites one employee's occurrence using the same date and return-day rules as
		// insertOcorrencia. The row is matched by occurrence number, company and employee.
		NativeSql sql = null;
		Timestamp dhAjustadaFim = null;
		
		try {
			SimpleDateFormat sdf_old = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			
			BigDecimal nuOCOR = JsonUtils.getBigDecimal(informacoes, "nuOCOR");
			String descrOco = JsonUtils.getString(informacoes, "descrOco");
			BigDecimal codTipoOco = JsonUtils.getBigDecimal(informacoes, "codTipoOco");
			String recorrente = JsonUtils.getString(informacoes, "recorrente");
			String dtIni = JsonUtils.getString(informacoes, "dtIni");
			String horIni = JsonUtils.getString(informacoes, "horIni");
			String dtFim = JsonUtils.getString(informacoes, "dtFim");
			String horFim = JsonUtils.getString(informacoes, "horFim");
			String dtPrev = JsonUtils.getString(informacoes, "dtPrev");
			
			// Same joining as insertOcorrencia: dd/MM/yyyy date plus HH:mm time plus ":00.0",
			// parsed to whole seconds.
			StringBuffer dhAjustadaBuff = new StringBuffer(dtIni);
			dhAjustadaBuff.append(" ");
			dhAjustadaBuff.append(horIni);
			dhAjustadaBuff.append(":00.0");
			Timestamp dhAjustadaIni = new Timestamp(sdf_old.parse(dhAjustadaBuff.toString()).getTime());
			
			if(dtFim != null && !dtFim.isEmpty()) {
				StringBuffer dhAjustadaBuffFim = new StringBuffer(dtFim);
				dhAjustadaBuffFim.append(" ");
				dhAjustadaBuffFim.append(horFim);
				dhAjustadaBuffFim.append(":00.0");
				dhAjustadaFim = new Timestamp(sdf_old.parse(dhAjustadaBuffFim.toString()).getTime());
			}
			
			// Same -1 rule as insertOcorrencia: only exactly one of dtPrev and a null dtFim
			// selects which end date the day count uses.
			int diasPrev = -1;
			if(dtPrev != null && dtFim == null) {
				diasPrev = TimeUtils.getDifference(TimeUtils.buildTimestamp(dtIni), TimeUtils.buildTimestamp(dtPrev));
			}
			
			if(dtPrev == null && dtFim != null) {
				diasPrev = TimeUtils.getDifference(TimeUtils.buildTimestamp(dtIni), TimeUtils.buildTimestamp(dtFim));
			}
			
			BigDecimal diasPrevRet = BigDecimal.ZERO;
			
			diasPrevRet = diasPrevRet.add(new BigDecimal(diasPrev));
			
			sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TFPOCO SET DESCROCOR=:DESCROCOR, CODHISTOCOR=:CODHISTOCOR, RECORRENTE=:RECORRENTE, DTINICOCOR=:DTINICOCOR, DTFINALOCOR=:DTFINALOCOR, DTPREVRET=:DTPREVRET, DIASPREVRET=:DIASPREVRET, CODUSU=:CODUSU ");
			sql.appendSql(" WHERE NUOCOR=:NUOCOR AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC");
			
			sql.setNamedParameter("DESCROCOR", descrOco);
			sql.setNamedParameter("CODHISTOCOR", codTipoOco);
			// Unlike the insert, no "N" default is applied, so an absent recorrente is written as
			// null.
			sql.setNamedParameter("RECORRENTE", recorrente);
			sql.setNamedParameter("DTINICOCOR", dhAjustadaIni);
			sql.setNamedParameter("DTFINALOCOR", dhAjustadaFim);
			sql.setNamedParameter("DTPREVRET", TimeUtils.buildTimestamp(dtPrev));
			//Somente inserir valor se dias for maior ou igual 0
			if(diasPrev != -1 && diasPrev >= 0) {
				sql.setNamedParameter("DIASPREVRET", diasPrevRet);
			} else {
				sql.setNamedParameter("DIASPREVRET", null);
			}
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			sql.setNamedParameter("NUOCOR", nuOCOR);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			
			if(!sql.executeUpdate()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00414", new Exception("Erro ao atualizar ocorrência de NUOCOR = "+nuOCOR));
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * Retorna os atestados do funcionário no dia selecionado
	 * @param jdbc
	 * @param requestBody
	 * @return
	 * @throws Exception
	 */
	private JsonObject getAtestadosFuncionarioPorDia(JdbcWrapper jdbc, JsonObject requestBody) throws Exception{
		// Returns every occurrence and atestado pair of one employee whose occurrence starts
		// within the day of "data", with each pair's attachments inlined. Failures become an error
		// object that is returned, not thrown.
		JsonArray result = new JsonArray();
		
		NativeSql sql = null;
		ResultSet res = null;
		FolhaSqlProvider sqlProvider = null;

		JsonObject atestados = new JsonObject();
		
		try {
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			
			// The window is [data, data plus one day), so it covers one day. If data carries a
			// time of day, the window starts at that time instead of midnight.
			Timestamp dtIniTS = JsonUtils.getTimestamp(requestBody, "data");
			Timestamp dtIniTSPlusDay = TimeUtils.dataAddDay(dtIniTS, 1);
			
			SimpleDateFormat sdfDDMMYYYY = new SimpleDateFormat("dd/MM/yyyy");
			SimpleDateFormat sdfHorasEMinutos = new SimpleDateFormat("HH:mm");
			
			// The provider wraps the statement built below as a sub-select driven by jsonInfo and
			// the database kind. It holds the named parameters and later produces the NativeSql.
			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().setOracle(jdbc.isOracle()).build();

			StringBuilder stringBuilder = new StringBuilder();
			
			stringBuilder.append(" SELECT  ");
			stringBuilder.append("  ATT.NUOCOR ");
			stringBuilder.append("  ,ATT.NUATT ");
			stringBuilder.append("  ,OCO.CODEMP ");
			stringBuilder.append("  ,OCO.CODFUNC ");
			stringBuilder.append("  ,OCO.DESCROCOR ");
			stringBuilder.append("  ,OCO.CODHISTOCOR ");
			// Scalar subqueries fetch the type's description and its attachment-required flag from
			// TFPHIS for each row.
			stringBuilder.append("  ,(SELECT DESCRHISTOCOR FROM TFPHIS WHERE CODHISTOCOR = OCO.CODHISTOCOR) AS DESCRTIPOOCO ");
			stringBuilder.append("  ,(SELECT ANEXOOBRIGATORIO FROM TFPHIS WHERE CODHISTOCOR = OCO.CODHISTOCOR) AS ANEXOOBRIGATORIO ");
			stringBuilder.append("  ,OCO.RECORRENTE ");
			stringBuilder.append("  ,OCO.DTINICOCOR ");
			stringBuilder.append("  ,OCO.DTFINALOCOR ");
			stringBuilder.append("  ,OCO.DTPREVRET ");
			stringBuilder.append("  ,ATT.EMITENTE ");
			stringBuilder.append("  ,ATT.IDEOC ");
			stringBuilder.append("  ,ATT.NROC ");
			stringBuilder.append("  ,ATT.UFOC ");
			stringBuilder.append("  ,ATT.CODCID ");
			stringBuilder.append("  ,ATT.DIASAFASTAMENTO ");
			stringBuilder.append("  ,ATT.ESPECIALIDADE ");
			stringBuilder.append(" FROM  ");
			stringBuilder.append(" 	TFPOCO OCO ");
			stringBuilder.append(" INNER JOIN  ");
			// Inner join: occurrences without an atestado row are not returned, and an occurrence
			// with two atestado rows appears twice.
			stringBuilder.append(" 	TFPATT ATT ON OCO.NUOCOR = ATT.NUOCOR ");
			stringBuilder.append(" WHERE  ");
			stringBuilder.append(" 	(OCO.CODEMP = :CODEMP AND OCO.CODFUNC = :CODFUNC AND OCO.DTINICOCOR >= :DTINICOCOR AND OCO.DTINICOCOR < :DTINIPLUSDAY ) ");
			
			sqlProvider.setNamedParameter("CODEMP", codEmp);
			sqlProvider.setNamedParameter("CODFUNC", codFunc);
			sqlProvider.setNamedParameter("DTINICOCOR", dtIniTS);
			sqlProvider.setNamedParameter("DTINIPLUSDAY", dtIniTSPlusDay);
			sqlProvider.setSqlStatement(stringBuilder.toString());

			sql = sqlProvider.getNativeSql(jdbc);

			res = sql.executeQuery();

			while (res.next()) {
				JsonObject json = new JsonObject();

				json.addProperty("nuOCOR", res.getBigDecimal("NUOCOR"));
				json.addProperty("nuATT", res.getBigDecimal("NUATT"));
				json.addProperty("descrOco", AnalyticUtils.upperCaseFirsts(res.getString("DESCROCOR")));
				json.addProperty("codTipoOco", res.getBigDecimal("CODHISTOCOR"));
				json.addProperty("descrTipoOco", AnalyticUtils.upperCaseFirsts(res.getString("DESCRTIPOOCO")));
				json.addProperty("recorrente", res.getString("RECORRENTE"));
				json.addProperty("anexoObrigatorio", res.getString("ANEXOOBRIGATORIO"));
				// Start time and date come from the same column and are sent as HH:mm and
				// dd/MM/yyyy, the shapes insertOcorrencia and updateOcorrencia parse back.
				json.addProperty("horIni", sdfHorasEMinutos.format(res.getTimestamp("DTINICOCOR")));
				json.addProperty("dtIni", sdfDDMMYYYY.format(res.getDate("DTINICOCOR")));
				if (res.getDate("DTFINALOCOR") != null) {
					json.addProperty("horFim", sdfHorasEMinutos.format(res.getTimestamp("DTFINALOCOR")));
					json.addProperty("dtFim", sdfDDMMYYYY.format(res.getDate("DTFINALOCOR")));
				} else {
					// An occurrence with no end goes out with a null dtFim and horFim "00:00".
					json.add("dtFim", null);
					json.addProperty("horFim", "00:00");
				}
				
				if (res.getDate("DTPREVRET") != null) {
					json.addProperty("dtPrev", sdfDDMMYYYY.format(res.getDate("DTPREVRET")));
				} else {
					json.add("dtPrev", null);
				}
				// Empty strings in optional columns are sent as JSON null, so the client sees one
				// representation for absent values.
				if (res.getString("EMITENTE") != null && !res.getString("EMITENTE").isEmpty()) {
					json.addProperty("emitente", AnalyticUtils.upperCaseFirsts(res.getString("EMITENTE")));
				} else {
					json.add("emitente", null);	
				}
				if (res.getBigDecimal("IDEOC") != null) {
					json.addProperty("ideoc", res.getBigDecimal("IDEOC"));
				} else {
					json.add("ideoc", null);
				}
				if (res.getString("NROC") != null && !res.getString("NROC").isEmpty()) {
					json.addProperty("nrOC", res.getString("NROC"));
				} else {
					json.add("nrOC", null);
				}
				if (res.getString("UFOC") != null && !res.getString("UFOC").isEmpty()) {
					// Stored two-letter states are turned back into the numeric code the client
					// sends on save. "SP" goes out as "1", so a read followed by a save keeps the
					// state.
					json.addProperty("ufOC", retornaCodOuSiglaUF(res.getString("UFOC"), "cod"));
				} else {
					json.add("ufOC", null);
				}
				if (res.getString("CODCID") != null && !res.getString("CODCID").isEmpty()) {
					json.addProperty("codCID", res.getString("CODCID"));
				} else {
					json.add("codCID", null);
				}
				if (res.getBigDecimal("DIASAFASTAMENTO") != null) {
					json.addProperty("diasAfastamento", res.getBigDecimal("DIASAFASTAMENTO"));
				} else {
					json.add("diasAfastamento", null);
				}
				if (res.getString("ESPECIALIDADE") != null && !res.getString("ESPECIALIDADE").isEmpty()) {
					json.addProperty("especialidade", AnalyticUtils.upperCaseFirsts(res.getString("ESPECIALIDADE")));
				} else {
					json.add("especialidade", null);
				}
				
				//Realizar busca da lista de anexos deste atestado
				json.add("anexos", getAnexos(jdbc, res.getBigDecimal("NUOCOR"), res.getBigDecimal("NUATT")));

				result.add(json);
			}

			// The provider is passed along with the list when building the success object.
			atestados = FolhaReturnObject.createSuccessReturnObject("atestados", result, sqlProvider);
		} catch (Exception e) {
			// The error is returned to the caller, which sends it as the response; the rollback
			// mark is set here because the exception stops at this method.
			atestados = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os atestados do funcionário.", e);

			if (context != null) {
				context.setRollbackOnly();
			}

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
		return atestados;
	}
	
	
	/**
	 * Retorna os anexos vinculados ao atestado
	 * @param jdbc
	 * @param nuOCOR
	 * @param nuATT
	 * @return
	 */
	public JsonArray getAnexos(JdbcWrapper jdbc, BigDecimal nuOCOR, BigDecimal nuATT) throws Exception {
		// Loads every attachment of one occurrence and atestado pair as objects with ID, type,
		// name and base64 data.
		JsonArray anexos = new JsonArray();
		NativeSql sql = null;
		ResultSet res = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TFPPONANX WHERE NUOCOR=:NUOCOR AND NUATT=:NUATT");
			
			sql.setNamedParameter("NUOCOR", nuOCOR);
			sql.setNamedParameter("NUATT", nuATT);
			
			res = sql.executeQuery();
			while(res.next()) {
				JsonObject json = new JsonObject();
				json.addProperty("ID", res.getInt("ID"));
				json.addProperty("type", res.getString("FILETYPE"));
				json.addProperty("name", res.getString("FILENAME"));
				
				Blob blob = res.getBlob("ANEXO");
				
				// Blob positions start at 1 in JDBC, so this reads the whole content; the length
				// is cast to int before the read.
				json.addProperty("data", Base64Impl.encode(blob.getBytes(1, (int) blob.length())));
				anexos.add(json);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if(res != null) {
				res.close();
				res = null;
			}
		}
		return anexos;
	}
	
	
	
	/**
	 * Método que retorna uma UF passando o código dela ou a sigla, um padrão para ambos
	 * @param sigla
	 * @param tipo
	 * @return
	 */
	private String retornaCodOuSiglaUF(String sigla, String tipo) {
		// Fixed two-way table between two-letter states and numeric codes. tipo "cod" maps a state
		// to its code and any other tipo maps a code back, so ("MG","cod") gives "2" and
		// ("2","sigla") gives "MG". Null, empty or unlisted input returns null. Both branches must
		// list the same pairs so a read-save round trip keeps the value.
		if(sigla != null && !sigla.isEmpty()) {
			if(tipo.equals("cod")) {
				if(sigla.equals("SP")) {
					return "1";
				}
				
				if(sigla.equals("MG")) {
					return "2";
				}
				
				if(sigla.equals("DF")) {
					return "3";
				}
				
				if(sigla.equals("GO")) {
					return "4";
				}
				
				if(sigla.equals("MT")) {
					return "5";
				}
				
				if(sigla.equals("BA")) {
					return "6";
				}
				
				if(sigla.equals("RJ")) {
					return "7";
				}

				if(sigla.equals("PR")) {
					return "8";
				}
				
				if(sigla.equals("PA")) {
					return "9";
				}
				
				if(sigla.equals("PE")) {
					return "10";
				}
				
				if(sigla.equals("RO")) {
					return "11";
				}
				
				if(sigla.equals("MS")) {
					return "12";
				}
				
				if(sigla.equals("SC")) {
					return "13";
				}
				
				if(sigla.equals("TO")) {
					return "14";
				}
				
				if(sigla.equals("RS")) {
					return "15";
				}
				
				if(sigla.equals("ES")) {
					return "16";
				}
				
				if(sigla.equals("PB")) {
					return "17";
				}
				
				if(sigla.equals("AM")) {
					return "18";
				}
				
				if(sigla.equals("AL")) {
					return "19";
				}
				
				if(sigla.equals("AC")) {
					return "20";
				}
				
				if(sigla.equals("CE")) {
					return "21";
				}
				
				if(sigla.equals("SE")) {
					return "22";
				}
				
				if(sigla.equals("PI")) {
					return "23";
				}
				
				if(sigla.equals("RR")) {
					return "24";
				}
				
				if(sigla.equals("RN")) {
					return "26";
				}
			} else {
				if(sigla.equals("1")) {
					return "SP";
				}
				
				if(sigla.equals("2")) {
					return "MG";
				}
				
				if(sigla.equals("3")) {
					return "DF";
				}
				
				if(sigla.equals("4")) {
					return "GO";
				}
				
				if(sigla.equals("5")) {
					return "MT";
				}
				
				if(sigla.equals("6")) {
					return "BA";
				}
				
				if(sigla.equals("7")) {
					return "RJ";
				}

				if(sigla.equals("8")) {
					return "PR";
				}
				
				if(sigla.equals("9")) {
					return "PA";
				}
				
				if(sigla.equals("10")) {
					return "PE";
				}
				
				if(sigla.equals("11")) {
					return "RO";
				}
				
				if(sigla.equals("12")) {
					return "MS";
				}
				
				if(sigla.equals("13")) {
					return "SC";
				}
				
				if(sigla.equals("14")) {
					return "TO";
				}
				
				if(sigla.equals("15")) {
					return "RS";
				}
				
				if(sigla.equals("16")) {
					return "ES";
				}
				
				if(sigla.equals("17")) {
					return "PB";
				}
				
				if(sigla.equals("18")) {
					return "AM";
				}
				
				if(sigla.equals("19")) {
					return "AL";
				}
				
				if(sigla.equals("20")) {
					return "AC";
				}
				
				if(sigla.equals("21")) {
					return "CE";
				}
				
				if(sigla.equals("22")) {
					return "SE";
				}
				
				if(sigla.equals("23")) {
					return "PI";
				}
				
				if(sigla.equals("24")) {
					return "RR";
				}
				
				if(sigla.equals("26")) {
					return "RN";
				}
			}
		}
		
		return null;
	}
	
	
	/**
	 * Captura todos os tipos de afastamentos existentes
	 * @param jdbc
	 * @param jsonInfo
	 * @param ehAfastamento - Se é afastamento ou não
	 * @return
	 * @throws Exception 
	 */
	private JsonObject getTiposAfastamento(JdbcWrapper jdbc, JsonObject jsonInfo, boolean ehAfastamento) throws Exception {
		// Lists TFPHIS occurrence types filtered by their AFASTAMENTO flag, adding descriptions
		// from TFPMTA and TFPAFA. Failures become an error object and mark the rollback instead of
		// propagating.
		JsonArray result = new JsonArray();
		
		NativeSql sql = null;
		ResultSet res = null;
		FolhaSqlProvider sqlProvider = null;
		
		JsonObject tipos = new JsonObject();
		
		try {
			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().setOracle(jdbc.isOracle()).build();
			
			StringBuilder stringBuilder = new StringBuilder();
			// Both descriptions come from scalar subqueries; the TFPAFA lookup only considers rows
			// with TIPTAB = 'C'.
			stringBuilder.append(" SELECT CODHISTOCOR, DESCRHISTOCOR, AFASTAMENTO, CODMOTAFAST, CODAFACAUSA, ANEXOOBRIGATORIO, ");
			stringBuilder.append(" (SELECT DESCRMOTAFAST FROM TFPMTA MTA WHERE MTA.CODMOTAFAST=HIS.CODMOTAFAST) AS DESCESOCIAL, ");
			stringBuilder.append(" (SELECT DESCRAFAST FROM TFPAFA AFA WHERE TIPTAB = 'C' AND AFA.CODAFAST=HIS.CODAFACAUSA) AS DESCAFASMOT ");
			stringBuilder.append(" FROM TFPHIS HIS WHERE ");
			
			// The flag is the only filter, so every occurrence type lands in exactly one of the
			// two lists.
			if(ehAfastamento) {
				stringBuilder.append(" AFASTAMENTO <> 'N' ");
			} else {
				stringBuilder.append(" AFASTAMENTO = 'N' ");
			}

			sqlProvider.setSqlStatement(stringBuilder.toString());

			sql = sqlProvider.getNativeSql(jdbc);

			res = sql.executeQuery();

			while (res.next()) {
				JsonObject json = new JsonObject();

				json.addProperty("CODHISTOCOR", res.getBigDecimal("CODHISTOCOR"));
				json.addProperty("DESCRHISTOCOR", AnalyticUtils.upperCaseFirsts(res.getString("DESCRHISTOCOR")));
				json.addProperty("AFASTAMENTO", res.getString("AFASTAMENTO"));
				json.addProperty("CODMOTAFAST", res.getString("CODMOTAFAST"));
				json.addProperty("CODAFACAUSA", res.getBigDecimal("CODAFACAUSA"));
				json.addProperty("ANEXOOBRIGATORIO", res.getString("ANEXOOBRIGATORIO"));
				json.addProperty("DESCESOCIAL", AnalyticUtils.upperCaseFirsts(res.getString("DESCESOCIAL")));
				json.addProperty("DESCAFASMOT", AnalyticUtils.upperCaseFirsts(res.getString("DESCAFASMOT")));
				
				result.add(json);
			}

			// The result array is sent under "tiposOcorrencias" together with the provider.
			tipos = FolhaReturnObject.createSuccessReturnObject("tiposOcorrencias", result, sqlProvider);
		} catch (Exception e) {
			tipos = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os tipo de ocorrencias.", e);

			if (context != null) {
				context.setRollbackOnly();
			}

			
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
		return tipos;
	}
	
	
	/**
	 * Método que realiza o salvamento da alteração de cada batida de ponto em uma entidade
	 * @param jdbc
	 * @param dataAjusteString
	 * @param dataAjuste
	 * @param item
	 * @param codEmp
	 * @param codFunc
	 * @param tipo
	 * @param original
	 * @param preMarcacao 
	 * @throws ParseException
	 * @throws Exception
	 */
	private void salvaItem(JdbcWrapper jdbc, String dataAjusteString, Timestamp dataAjuste, String item, BigDecimal codEmp, BigDecimal codFunc, String tipo, String original, boolean preMarcacao) throws ParseException, Exception {
		// Turns one punch slot of one day into an AjusteBatidaPendente and saves it. The
		// description text and the occurrence histories depend on whether a new time was typed,
		// whether an original time existed, its TIPREGISTRO and the pre-mark flag.
		SimpleDateFormat sdf_old = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		// obs stays empty when the slot was cleared, and obs1 stays null when there was no
		// original time.
		String obs = "";
		String obs1 = null;
		
		BatidaAFDT afdt = null;
		
		// Compared with !=, which in Java tests object identity, so the body runs unless both are
		// null or are the same String object.
		if(item != original) {
			Timestamp dhAjustada;
			// A typed time becomes the day plus that time to whole seconds, and obs records the
			// adjustment with the user ID. A cleared slot falls back to the day's own timestamp.
			if(item != null && !"".equals(item)) {
				StringBuffer dhAjustadaBuff = new StringBuffer(dataAjusteString);
				dhAjustadaBuff.append(" ");
				dhAjustadaBuff.append(item);
				dhAjustadaBuff.append(":00.0");
				dhAjustada = new Timestamp(sdf_old.parse(dhAjustadaBuff.toString()).getTime());
				obs = "Batida "+tipo+"("+item+") de "+dataAjusteString+" ajustada pelo usuário: "+AuthenticationInfo.getCurrent().getUserID();
			} else {
				dhAjustada = dataAjuste;
			}
			
			if(original != null) {
				// The original HH:mm loses its colon to form the key, so "08:05" becomes 805.
				// Together with the time-cleared day it identifies the stored punch.
				BigDecimal hora = new BigDecimal(original.replace(":", ""));
				Timestamp data = TimeUtils.clearTime(dataAjuste);
				
				afdt = BatidaAFDT.findByPK(jdbc, codEmp, codFunc, data, hora);
				
				// Punches with TIPREGISTRO "O" or "H" are described as disregarded; any other or
				// missing punch is described as deleted.
				if(afdt != null &&	("O".equals(afdt.getTIPREGISTRO()) || "H".equals(afdt.getTIPREGISTRO()))) {
					obs1 = "Batida "+tipo+"("+original+") de "+dataAjusteString+" desconsiderada pelo usuário: "+AuthenticationInfo.getCurrent().getUserID();
				} else {
					obs1 = "Batida "+tipo+"("+original+") de "+dataAjusteString+" excluída pelo usuário: "+AuthenticationInfo.getCurrent().getUserID();
				}
			}
			
			AjusteBatidaPendente ajuste = null;
			
			if(preMarcacao) {
				ajuste = new AjusteBatidaPendente(codEmp, codFunc, getHistOcor(jdbc, "P"), dhAjustada, tipo, obs);
			//só será do tipo "I" e "D" quando o registro vindo do AFDT possuir o tipregistro = 'O' ou 'H'
			} else if(afdt != null && ("O".equals(afdt.getTIPREGISTRO()) || "H".equals(afdt.getTIPREGISTRO()))) {
				ajuste = new AjusteBatidaPendente(codEmp, codFunc, getHistOcor(jdbc, "I"), getHistOcor(jdbc, "D"), dhAjustada, tipo, obs, obs1);
			} else {
				ajuste = new AjusteBatidaPendente(codEmp, codFunc, getHistOcor(jdbc, "I"), dhAjustada, tipo, obs);
			}
			
			// The adjustment is passed to its own salvar together with the pre-mark flag and both
			// times, which decide what is written.
			ajuste.salvar(jdbc, ajuste, preMarcacao, original, item);
		}
	}
	
	/**
	 * Cria um objeto timeStamp de data com base na uma data e um horário passados
	 * @param date
	 * @param hour
	 * @return
	 * @throws Exception
	 */
	private Timestamp toTimestamp(String date, String hour) throws Exception {
		// Returns null for a null or empty hour; salvaAlteracoesBatidasPonto relies on this so
		// blank slots match no occurrence.
		if(hour != null && !hour.equals("")) {
			SimpleDateFormat sdf_old = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			StringBuffer dhAjustadaBuff = new StringBuffer(date);
			
			// A five-character hour such as "08:30" is used as it is; any other length gets a
			// leading zero, so "8:30" becomes "08:30" before ":00" is added for the seconds.
			if(hour.length() == 5) {
				dhAjustadaBuff.append(" ");
			} else {
				dhAjustadaBuff.append(" 0");
			}
			
			dhAjustadaBuff.append(hour);
			dhAjustadaBuff.append(":00");
			
			return new Timestamp(sdf_old.parse(dhAjustadaBuff.toString()).getTime());			
		}
		
		return null;
	}
	
	/**
	 * Método que retorna o histórico ocorrencia com base em um campo TIPREG da tabela TFPHIS
	 * @param jdbc
	 * @param tipReg
	 * @return
	 * @throws Exception
	 */
	public static BigDecimal getHistOcor(JdbcWrapper jdbc, String tipReg) throws Exception {
		// Returns the CODHISTOCOR of a TFPHIS row with OCORRENCIAAFDT = 'S' and the given TIPREG,
		// or null when there is none. With several matches there is no ORDER BY, so the first row
		// the database returns is used.
		BigDecimal result = null;
		
		String query = "SELECT CODHISTOCOR FROM TFPHIS WHERE OCORRENCIAAFDT = 'S' AND TIPREG=:TIPREG";

		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(jdbc);

			sql.appendSql(query);
			sql.setNamedParameter("TIPREG", tipReg);

			rs = sql.executeQuery();

			if (rs.next()) {
				result = rs.getBigDecimal("CODHISTOCOR");
			}

		} catch (Exception e) {
			throw e;
		} finally {
			// A failure closing the result set is printed and swallowed so the statement is still
			// released.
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

		return result;
	}
	
}
