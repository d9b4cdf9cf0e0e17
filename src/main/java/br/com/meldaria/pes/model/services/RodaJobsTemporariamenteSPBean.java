/*
 * Runs a batch of database jobs chosen by the jobType field of the JSON request. rodaJobsTemp
 * opens a JapeSession and a JDBC session from the DWF facade, and the jobs in the chosen branch
 * share that connection. Each job has its own try block, so a failure is logged through printErr
 * and the next job still runs. Only a failure outside those blocks replaces the response with an
 * exception object and requests rollback. The finally block closes both sessions and always writes
 * the response.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.helpers.AtualizaTerminoContratoHelper;
import br.com.meldaria.pes.model.helpers.AvisosHelper;
import br.com.meldaria.pes.model.helpers.FormulasHelper;
import br.com.meldaria.pes.model.helpers.FuncionarioHelper;
import br.com.meldaria.pes.model.helpers.LiderHelper;
import br.com.meldaria.pes.model.helpers.QuitacaoFeriasHelper;
import br.com.meldaria.pes.model.helpers.RegrasHelper;
import br.com.meldaria.pes.model.helpers.RequestHelper;
import br.com.meldaria.pes.model.ponto.utils.PontoUtils;
import br.com.meldaria.pes.model.provider.AtualizaTerminoContratoProviderImpl;
import br.com.meldaria.pes.model.provider.model.DadosContratoFuncionario;
import br.com.meldaria.pes.model.requests.AjustePonto;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.util.List;

import javax.ejb.SessionBean;

public class RodaJobsTemporariamenteSPBean extends BaseSPBean implements SessionBean {
	private static final long serialVersionUID = 1L;
	/**
	 * Tag printed as the first bracketed field of every progress and error line, e.g.
	 * [JobsFolha][Avisos] Iniciado.
	 */
	private static final String module = "JobsFolha";
	
	public void rodaJobsTemp(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject requestBody = ctx.getJsonRequestBody();
		System.out.println(requestBody);
		
		// A value of 1 runs only the two formula jobs; any other value runs the contract,
		// vacation, rule, leadership, request, notice and employee jobs instead.
		int jobType = JsonUtils.getInt(requestBody, "jobType");
		// Stays an empty object when the jobs finish, even if some of them failed; only the outer
		// catch replaces it.
		JsonObject retJsonObj = new JsonObject();
		
		// Holds the job in progress so that printErr names the step that threw.
		String jobName = "";
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// The session has to be open before either branch runs, because every job except
			// compilaFormulasJob receives this jdbc.
			jdbc.openSession();
			if (jobType == 1) {
				//Copia das formulas
				try {
					jobName = "Cópia de Formulas";
					printInit(jobName);
					
					FormulasHelper forHelper = new FormulasHelper();
					forHelper.compilaFormulasJob();
					
					printEnd(jobName);
				} catch (Exception e) {
					printErr(jobName, e);
				}
				
				try {
					jobName = "Desvinculo de Formulas Zero";
					printInit(jobName);
					
					FormulasHelper forHelper = new FormulasHelper();
					forHelper.desvincularFormulasZero(jdbc);
					
					printEnd(jobName);
				} catch (Exception e) {
					printErr(jobName, e);
				}
			} else {
				try { //Atualiza termino dos contratos
					jobName = "Término Contrato";
					printInit(jobName);
					
					AtualizaTerminoContratoHelper helperTerminoContrato = new AtualizaTerminoContratoHelper(new AtualizaTerminoContratoProviderImpl(jdbc));
					// The contracts returned here feed the next call, so the end-date update only
					// runs after this step has succeeded in the same block.
					List<DadosContratoFuncionario> dadosContrato = helperTerminoContrato.atualizaPeriodoExperiencaContrato();
					helperTerminoContrato.atualizaDataTerminoContrato(dadosContrato);
					
					printEnd(jobName);
				} catch (Exception e) {
					printErr(jobName, e);
				}
				
				try { //Atualiza quitacao ferias
					jobName = "Quitação de Férias";
					printInit(jobName);
					
					QuitacaoFeriasHelper helper = new QuitacaoFeriasHelper(jdbc, dwfFacade);
					helper.quitarFerias();
					
					printEnd(jobName);
				} catch (Exception e) {
					printErr(jobName, e);
				}
				
				try { //atualiza regras
					jobName = "Atualiza Regras";
					printInit(jobName);
					
					RegrasHelper rh = new RegrasHelper();
					rh.getRegras(jdbc);
					rh.verificarCorrespondenciaTabelas(jdbc);
					
					printEnd(jobName);
				} catch(Exception e) {
					printErr(jobName, e);
				}
				
				try { //Atualiza liderança
					jobName = "Atualiza Liderança";
					printInit(jobName);
					
					LiderHelper.AtualizaLideranca(jdbc);
					
					printEnd(jobName);
				} catch (Exception e) {
					printErr(jobName, e);
				}
				
				try { //Ajusta Requisicoes
					jobName = "Ajusta Requisições";
					printInit(jobName);
					
					AjustePonto.ajustaRequisicoes(jdbc);
					
					printEnd(jobName);
				} catch (Exception e) {
					printErr(jobName, e);
				}
				
				try { // Deleta requisicoes repetidas
					jobName = "Deleta Ajustes Repetidos";
					printInit(jobName);
					
					PontoUtils.deletaRequisicoesPontoRepetidas(jdbc);
					
					printEnd(jobName);
				} catch(Exception e) {
					printErr(jobName, e);
				}
				
				try { //Atualiza requisiçoes
					jobName = "Atualiza Requisições";
					printInit(jobName);
					
					RequestHelper reqHelper = new RequestHelper(jdbc);
					reqHelper.atualizaReq();
					
					printEnd(jobName);
					
					// Shares a try block with the request update: if atualizaReq throws, this step
					// is skipped and the error is logged as Atualiza Requisições; if
					// atualizaRegistrosTFPDPT throws, the error is logged as Registros DPT.
					jobName = "Registros DPT";
					printInit(jobName);
					reqHelper.atualizaRegistrosTFPDPT();
					
					printEnd(jobName);
				} catch(Exception e) {
					printErr(jobName, e);
				}
				
				try { //atualiza Avisos
					jobName = "Avisos";
					printInit(jobName);
					
					AvisosHelper reqHelper = new AvisosHelper();
					reqHelper.atualizaAvisos(jdbc);
					
					printEnd(jobName);
				} catch(Exception e) {
					printErr(jobName, e);
				}
				
				try { //atualiza Funcionários
					jobName = "Atualiza funcionários";
					printInit(jobName);
					
					FuncionarioHelper funcHelper = new FuncionarioHelper();
					funcHelper.atualizaDtEsocial(jdbc);
					
					printEnd(jobName);
				} catch(Exception e) {
					printErr(jobName, e);
				}
				
			}
		} catch (Exception e) {
			// Reached only when code outside the per-job blocks throws, such as JapeSession.open
			// or openSession; the object returned here becomes the response.
			retJsonObj = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			// context is an inherited field and may be unset, so it is checked for null before the
			// transaction is marked for rollback.
			if (context != null) {
				context.setRollbackOnly();
			}
			// This return does not skip finally, which still closes the sessions and sends this
			// exception object.
			return;
		} finally {
			// Closes the sessions in reverse order of opening, the JDBC session before the
			// JapeSession handle. The null checks cover a failure that happens before either one
			// was assigned.
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}

			if (hnd != null) {
				JapeSession.close(hnd);
			}
			ctx.setJsonResponse(retJsonObj);
			jdbc = null;
			hnd = null;
		}
	}
	
	private void printInit(String jobName) {
		System.out.println(String.format("[%s][%s] Iniciado", module, jobName));
	}
	
	private void printEnd(String jobName) {
		System.out.println(String.format("[%s][%s] Finalizado", module, jobName));
	}
	
	/**
	 * Writes to standard error along with the stack trace, while progress lines go to standard
	 * output.
	 */
	private void printErr(String jobName, Exception e) {
		System.err.println(String.format("[%s][%s] Erro", module, jobName));
		e.printStackTrace();
	}
}
