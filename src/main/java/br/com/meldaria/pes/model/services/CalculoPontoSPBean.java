/*
 * Exposes session-bean services that take a JSON body naming companies or employees plus a
 * reference date, resolve each company's period from that date, and run recalculation, movement
 * update, movement deletion or the first two together through the helper classes. Every helper
 * error object is gathered into one "erros" array, returned inside a success object, so a run with
 * failures still answers normally. Two smaller services list a company's employees and create a
 * domain from the body. Each method sets its response in finally and rethrows any exception after
 * printing it.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.pes.model.folha.domain.DomainCreator;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.ponto.CalculoPontoHelper;
import br.com.meldaria.pes.model.helpers.ponto.MovimentoPontoHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionBean;

public class CalculoPontoSPBean extends BaseSPBean implements SessionBean {
	private static final long serialVersionUID = 1L;

	/**
	 * Closes the period: for each company it recalculates first, updates movements only when the
	 * recalculation returned no errors, and merges both error lists into the response.
	 */
	public void fecharPonto(ServiceContext ctx) throws Exception {

		// Stays an empty object if anything throws, and finally still sends it as the response
		// before the exception propagates.
		JsonObject result = new JsonObject();

		try {

			JsonArray funcionarios = null;
			JsonArray empresas = null;
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			// At least one of the two arrays must be present; the reference date is checked next,
			// so a body missing all three fails on this error first.
			if ((!requestBody.has("empresas")) && (!requestBody.has("funcionarios"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00496",
						new Exception("Lista de Empresas/Funcionários não preenchida."));
			}
			if (!requestBody.has("referencia")) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00497",
						new Exception("Referência não preenchida."));
			}
			if (requestBody.has("funcionarios")) {
				funcionarios = JsonUtils.getJsonArray(requestBody, "funcionarios");
			}
			if (requestBody.has("empresas")) {
				empresas = JsonUtils.getJsonArray(requestBody, "empresas");
			}

			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "referencia");
			// Keyed by company code, so repeated codes collapse into one entry and the last lookup
			// wins; BigDecimal equality counts scale, so 1 and 1.0 stay separate keys.
			Map<BigDecimal, Map<String, Timestamp>> periodos = new HashMap<BigDecimal, Map<String, Timestamp>>();

			if (empresas != null) {
				Iterator<JsonElement> empresasIterator = empresas.iterator();

				while (empresasIterator.hasNext()) {
					JsonObject obj = (JsonObject) empresasIterator.next();
					BigDecimal codEmp = JsonUtils.getBigDecimal(obj, "CODEMP");
					// The period is derived from the reference date for this company; the returned
					// map is read below for its DATINI and DATFIM entries.
					Map<String, Timestamp> periodo = FolhaUtils.getPeriodoApuraPonto(codEmp, null, referencia, true);
					periodos.put(codEmp, periodo);
				}
			} else if (funcionarios != null) {
				Iterator<JsonElement> funcionariosIterator = funcionarios.iterator();

				BigDecimal codEmp = null;

				// Stops at the first employee with a non-null CODEMP, so the period comes from
				// that employee's company and the whole request list is processed under it; an
				// empty array with no empresas leaves periodos empty and returns an empty erros
				// array.
				while ((codEmp == null) && (funcionariosIterator.hasNext())) {
					JsonObject obj = (JsonObject) funcionariosIterator.next();
					codEmp = JsonUtils.getBigDecimal(obj, "CODEMP");
					Map<String, Timestamp> periodo = FolhaUtils.getPeriodoApuraPonto(codEmp, null, referencia, true);
					periodos.put(codEmp, periodo);
				}

			}

			JsonArray erros = new JsonArray();

			// HashMap iteration does not follow input order; a request-supplied employee list is
			// used for the first entry yielded, and each later entry loads its own company's list.
			for (Map.Entry<BigDecimal, Map<String, Timestamp>> periodo : periodos.entrySet()) {
				if (funcionarios == null) {
					funcionarios = FolhaUtils.getFuncsPontoPorEmpresa(periodo.getKey());
				}
				
				Map<String, Timestamp> per = periodo.getValue();
				Timestamp dtInicio = per.get("DATINI");
				Timestamp dtFim = per.get("DATFIM");
				
				// Reached when the lookup for the company gives no list; this error is
				// appended, like the helper errors below.
				if (funcionarios == null) {
					JsonObject erro = new JsonObject();
					erro.addProperty("msg", "Lista de funcionários vazia.");
					erro.addProperty("codEmp", periodo.getKey());
					erro.addProperty("codFunc", "");
					erro.addProperty("dtInicio", "");
					erro.addProperty("dtFim", "");
					erros.add(erro);
				} else {
					// Recalculation runs before the movement update; a non-empty error list here
					// skips the update for this company, leaving errorsList2 empty.
					List<JsonObject> errorsList = CalculoPontoHelper.recalcularPonto(funcionarios, dtInicio, dtFim);
					List<JsonObject> errorsList2 = new ArrayList<JsonObject>();
					
					if (errorsList.isEmpty()) {
						errorsList2 = MovimentoPontoHelper.atualizarMovimento(dtInicio, dtFim, funcionarios);							
					}
							
					if (!errorsList2.isEmpty()) {
						errorsList.addAll(errorsList2);
					}
					
					if (!errorsList.isEmpty()) {
						// Errors are appended, so every failing company's errors reach the
						// response.
						
						for (JsonObject erro : errorsList) {
							erros.add(erro);
						}
					}
				}
				
				// Clearing here sends the next company through the lookup at the top of the loop
				// instead of reusing this list.
				funcionarios = null;
			}

			// Helper errors do not turn the reply into a failure: a run whose helpers report
			// errors still returns a success object, with those objects under erros.
			result = FolhaReturnObject.createSuccessReturnObject("erros", erros);
		} catch (Exception e) {

			e.printStackTrace();
			// The exception propagates after finally has set the still-empty result.
			throw e;

		} finally {
			
			ctx.setJsonResponse(result);
		}
	}
	
	/**
	 * Same validation and period resolution as fecharPonto, but only the movement update runs for
	 * each company, and its errors are collected.
	 */
	public void atualizarMovimento(ServiceContext ctx) throws Exception {

		JsonObject result = new JsonObject();

		try {

			JsonArray funcionarios = null;
			JsonArray empresas = null;
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			if ((!requestBody.has("empresas")) && (!requestBody.has("funcionarios"))) {
				// Each service has its own pair of error codes, so a logged code shows which
				// operation rejected the request.
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00498",
						new Exception("Lista de Empresas/Funcionários não preenchida."));
			}
			if (!requestBody.has("referencia")) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00499",
						new Exception("Referência não preenchida."));
			}
			if (requestBody.has("funcionarios")) {
				funcionarios = JsonUtils.getJsonArray(requestBody, "funcionarios");
			}
			if (requestBody.has("empresas")) {
				empresas = JsonUtils.getJsonArray(requestBody, "empresas");
			}

			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "referencia");
			Map<BigDecimal, Map<String, Timestamp>> periodos = new HashMap<BigDecimal, Map<String, Timestamp>>();

			if (empresas != null) {
				Iterator<JsonElement> empresasIterator = empresas.iterator();

				while (empresasIterator.hasNext()) {
					JsonObject obj = (JsonObject) empresasIterator.next();
					BigDecimal codEmp = JsonUtils.getBigDecimal(obj, "CODEMP");
					Map<String, Timestamp> periodo = FolhaUtils.getPeriodoApuraPonto(codEmp, null, referencia, true);
					periodos.put(codEmp, periodo);
				}
			} else if (funcionarios != null) {
				Iterator<JsonElement> funcionariosIterator = funcionarios.iterator();

				BigDecimal codEmp = null;

				while ((codEmp == null) && (funcionariosIterator.hasNext())) {
					JsonObject obj = (JsonObject) funcionariosIterator.next();
					codEmp = JsonUtils.getBigDecimal(obj, "CODEMP");
					Map<String, Timestamp> periodo = FolhaUtils.getPeriodoApuraPonto(codEmp, null, referencia, true);
					periodos.put(codEmp, periodo);
				}

			}

			JsonArray erros = new JsonArray();

			for (Map.Entry<BigDecimal, Map<String, Timestamp>> periodo : periodos.entrySet()) {
				if (funcionarios == null) {
					funcionarios = FolhaUtils.getFuncsPontoPorEmpresa(periodo.getKey());
				}
				
				Map<String, Timestamp> per = periodo.getValue();
				Timestamp dtInicio = per.get("DATINI");
				Timestamp dtFim = per.get("DATFIM");

				// As in fecharPonto, the employee list is reset after each company, so later
				// companies load their own list.
				List<JsonObject> errorsList = MovimentoPontoHelper.atualizarMovimento(dtInicio, dtFim, funcionarios);
				
				if (!errorsList.isEmpty()) {
					for (JsonObject erro : errorsList) {
						erros.add(erro);
					}
				}
				
				funcionarios = null;
			}

			result = FolhaReturnObject.createSuccessReturnObject("erros", erros);
		} catch (Exception e) {

			e.printStackTrace();
			throw e;

		} finally {
			
			ctx.setJsonResponse(result);
		}
	}
	
	/**
	 * Runs only the recalculation step for each company, with the same validation and period
	 * lookup as the other services.
	 */
	public void recalcularPonto(ServiceContext ctx) throws Exception {

		JsonObject result = new JsonObject();

		try {

			JsonArray funcionarios = null;
			JsonArray empresas = null;
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			if ((!requestBody.has("empresas")) && (!requestBody.has("funcionarios"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00500",
						new Exception("Lista de Empresas/Funcionários não preenchida."));
			}
			if (!requestBody.has("referencia")) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00501",
						new Exception("Referência não preenchida."));
			}
			if (requestBody.has("funcionarios")) {
				funcionarios = JsonUtils.getJsonArray(requestBody, "funcionarios");
			}
			if (requestBody.has("empresas")) {
				empresas = JsonUtils.getJsonArray(requestBody, "empresas");
			}

			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "referencia");
			Map<BigDecimal, Map<String, Timestamp>> periodos = new HashMap<BigDecimal, Map<String, Timestamp>>();

			if (empresas != null) {
				Iterator<JsonElement> empresasIterator = empresas.iterator();

				while (empresasIterator.hasNext()) {
					JsonObject obj = (JsonObject) empresasIterator.next();
					BigDecimal codEmp = JsonUtils.getBigDecimal(obj, "CODEMP");
					Map<String, Timestamp> periodo = FolhaUtils.getPeriodoApuraPonto(codEmp, null, referencia, true);
					periodos.put(codEmp, periodo);
				}
			} else if (funcionarios != null) {
				Iterator<JsonElement> funcionariosIterator = funcionarios.iterator();

				BigDecimal codEmp = null;

				while ((codEmp == null) && (funcionariosIterator.hasNext())) {
					JsonObject obj = (JsonObject) funcionariosIterator.next();
					codEmp = JsonUtils.getBigDecimal(obj, "CODEMP");
					Map<String, Timestamp> periodo = FolhaUtils.getPeriodoApuraPonto(codEmp, null, referencia, true);
					periodos.put(codEmp, periodo);
				}

			}

			JsonArray erros = new JsonArray();

			for (Map.Entry<BigDecimal, Map<String, Timestamp>> periodo : periodos.entrySet()) {
				if (funcionarios == null) {
					funcionarios = FolhaUtils.getFuncsPontoPorEmpresa(periodo.getKey());
				}
				
				Map<String, Timestamp> per = periodo.getValue();
				Timestamp dtInicio = per.get("DATINI");
				Timestamp dtFim = per.get("DATFIM");

				// Unlike fecharPonto, a null list from the company lookup is passed straight to
				// the helper rather than reported as an empty-list error.
				List<JsonObject> errorsList = CalculoPontoHelper.recalcularPonto(funcionarios, dtInicio, dtFim);
				
				if (!errorsList.isEmpty()) {
					for (JsonObject erro : errorsList) {
						erros.add(erro);
					}
				}
				
				funcionarios = null;
			}

			result = FolhaReturnObject.createSuccessReturnObject("erros", erros);
		} catch (Exception e) {

			e.printStackTrace();
			throw e;

		} finally {
			
			ctx.setJsonResponse(result);
		}
	}
	
	/**
	 * Deletes movements for each company over its resolved period, collecting the helper's errors
	 * in the same way as the other batch services.
	 */
	public void excluirMovimento(ServiceContext ctx) throws Exception {

		JsonObject result = new JsonObject();

		try {

			JsonArray funcionarios = null;
			JsonArray empresas = null;
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			if ((!requestBody.has("empresas")) && (!requestBody.has("funcionarios"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00502",
						new Exception("Lista de Empresas/Funcionários não preenchida."));
			}
			if (!requestBody.has("referencia")) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00503",
						new Exception("Referência não preenchida."));
			}
			if (requestBody.has("funcionarios")) {
				funcionarios = JsonUtils.getJsonArray(requestBody, "funcionarios");
			}
			if (requestBody.has("empresas")) {
				empresas = JsonUtils.getJsonArray(requestBody, "empresas");
			}

			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "referencia");
			Map<BigDecimal, Map<String, Timestamp>> periodos = new HashMap<BigDecimal, Map<String, Timestamp>>();

			if (empresas != null) {
				Iterator<JsonElement> empresasIterator = empresas.iterator();

				while (empresasIterator.hasNext()) {
					JsonObject obj = (JsonObject) empresasIterator.next();
					BigDecimal codEmp = JsonUtils.getBigDecimal(obj, "CODEMP");
					Map<String, Timestamp> periodo = FolhaUtils.getPeriodoApuraPonto(codEmp, null, referencia, true);
					periodos.put(codEmp, periodo);
				}
			} else if (funcionarios != null) {
				Iterator<JsonElement> funcionariosIterator = funcionarios.iterator();

				BigDecimal codEmp = null;

				while ((codEmp == null) && (funcionariosIterator.hasNext())) {
					JsonObject obj = (JsonObject) funcionariosIterator.next();
					codEmp = JsonUtils.getBigDecimal(obj, "CODEMP");
					Map<String, Timestamp> periodo = FolhaUtils.getPeriodoApuraPonto(codEmp, null, referencia, true);
					periodos.put(codEmp, periodo);
				}

			}

			JsonArray erros = new JsonArray();

			for (Map.Entry<BigDecimal, Map<String, Timestamp>> periodo : periodos.entrySet()) {
				// The list is reset after each company, so later companies load their own
				// list.
				if ((funcionarios == null) || (funcionarios.size() == 0)) {
					// An empty array also triggers the lookup here, so funcionarios: [] sent with
					// empresas loads each listed company's own employees.
					funcionarios = FolhaUtils.getFuncsPontoPorEmpresa(periodo.getKey());
				}
				
				Map<String, Timestamp> per = periodo.getValue();
				Timestamp dtInicio = per.get("DATINI");
				Timestamp dtFim = per.get("DATFIM");

				List<JsonObject> errorsList = MovimentoPontoHelper.excluirMovimento(dtInicio, dtFim, funcionarios);
				
				if (!errorsList.isEmpty()) {
					for (JsonObject erro : errorsList) {
						erros.add(erro);
					}
				}
				
				funcionarios = null;
			}

			result = FolhaReturnObject.createSuccessReturnObject("erros", erros);
		} catch (Exception e) {

			e.printStackTrace();
			throw e;

		} finally {
			
			ctx.setJsonResponse(result);
		}
	}
	
	/**
	 * Returns the employee list for the codEmp in the body, from the same lookup the batch
	 * services use when no list is sent.
	 */
	public void getFuncionarios(ServiceContext ctx) throws Exception {

		JsonObject result = new JsonObject();

		try {

			JsonObject requestBody = ctx.getJsonRequestBody();

			if (!requestBody.has("codEmp")) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00505",
						new Exception("Código de Empresa ausente."));
			}
			// A present key may still hold no value; this second check rejects that case with its
			// own code before the conversion to BigDecimal.
			if (JsonUtils.getString(requestBody, "codEmp") == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR,
						"PES_E00504", new Exception("Código de Empresa não pode ser nulo."));
			}

			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");

			JsonArray funcionarios = FolhaUtils.getFuncsPontoPorEmpresa(codEmp);

			result = FolhaReturnObject.createSuccessReturnObject("funcionarios", funcionarios);
		} catch (Exception e) {

			e.printStackTrace();
			throw e;

		} finally {
			
			ctx.setJsonResponse(result);
		}
	}
	
	/**
	 * Hands the whole request body to DomainCreator and replies with a bare success object; no
	 * fields are checked here.
	 */
	public void createDomain(ServiceContext ctx) throws Exception {

		JsonObject result = new JsonObject();

		try {

			JsonObject requestBody = ctx.getJsonRequestBody();

			DomainCreator.createDomain(requestBody);

			result = FolhaReturnObject.createSuccessReturnObject();
		} catch (Exception e) {

			e.printStackTrace();
			throw e;

		} finally {
			
			ctx.setJsonResponse(result);
		}
	}
}
