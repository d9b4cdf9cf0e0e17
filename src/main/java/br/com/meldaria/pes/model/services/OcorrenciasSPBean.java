/*
 * Serves the payroll occurrence screens. Each public method that takes a ServiceContext reads the
 * JSON request body, opens a JapeSession and a JdbcWrapper session, and hands off to private
 * helpers. These helpers run native SQL over TFPOCO occurrences, TFPHIS history types, TFPFUN
 * employees, TFPFER vacation periods, TFPATT certificates and TFPANXOCO attachments, and the entry
 * point writes a FolhaReturnObject JSON in its finally block. On failure most entry points build
 * an exception response and mark the inherited container context rollback-only instead of
 * rethrowing. Launching occurrences runs per employee: number from MAX(NUOCOR)+1, create the
 * RegistroOcorrencia entity, change the situation, adjust vacation periods, and write certificates
 * once that session closes. The only instance state is newCodHistOcor, which salvaOcorrencia
 * clears, salvaTFPHIS fills on insert and salvaOcorrencia reads back.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.domain.Ferias;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.CargoSalarioHelper;
import br.com.meldaria.pes.model.helpers.EsocialHelper;
import br.com.meldaria.pes.model.helpers.FileUtils;
import br.com.meldaria.pes.model.helpers.OcorrenciaHelper;
import br.com.meldaria.pes.model.helpers.QuitacaoFeriasHelper;
import br.com.meldaria.pes.model.helpers.model.FuncGestIntermitente;
import br.com.meldaria.pes.model.helpers.model.PeriodoAquisitivo;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ibm.icu.util.Calendar;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionBean;

/**
 * Extends BaseSPBean, which supplies the context field used below for setRollbackOnly; that field
 * is not declared in this class. Public methods receiving a ServiceContext are the service entry
 * points, while the public helpers without one are called from inside this class.
 */
public class OcorrenciasSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 7418261512626448778L;
	/**
	 * Compared against the CODMOTAFAST read from TFPHIS; when the motive equals either constant,
	 * updateOcorrencia and lancaOcorrencias run atualizarDataLimiteGozoFerias, the optional new
	 * TFPFER acquisition period and updatePeriodoQuitadoAnterior for that employee.
	 */
	private static final String motivoAfastamentoAcidenteTrabalho = "01";
	private static final String motivoAfastamentoAcidenteNaoRelacionadoTrabalho = "03";
	/**
	 * Scratch value shared between salvaOcorrencia and salvaTFPHIS: cleared before each save, set
	 * to the generated CODHISTOCOR only on the insert path, then read back to return that code to
	 * the client. As an instance field it keeps its value between calls until cleared again.
	 */
	private BigDecimal newCodHistOcor = null;

	/**
	 * Obtém uma lista de funcionários de acordo com os filtros.
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	public void getFuncionarios(ServiceContext ctx) throws Exception {
		// Uses jdbc.openSession directly instead of JdbcWrapperFolha.openSession like most other
		// entry points.
		EntityFacade dwfFacade;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject response = new JsonObject();
		try {
			hnd = JapeSession.open();
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			// The private overload filters by codDep, codSind, codFunc and codEmp from the outer
			// body, hands jsonInfo to the FolhaSqlProvider, and already returns a complete success
			// object, so its result is used as the response unchanged.
			response = getFuncionarios(jsonInfo, requestBody, jdbc);
		} catch (Exception e) {
			// Unlike most entry points, the failure text here is the exception's own message
			// rather than a fixed '#Falha#' string.
			response = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null)
				context.setRollbackOnly();
		} finally {
			// The response is written before the sessions are closed, so the client gets either
			// the employee list or the failure object however the try block ended.
			ctx.setJsonResponse(response);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Valida a licença-maternidade dos funcionários intermitentes selecionados.
	 */
	public void validaLicencaMaternidadeFunIntermitente(ServiceContext ctx) {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			Gson gson = new Gson();
			// Gson maps the entire request body onto FuncGestIntermitente; keys that match no
			// field are ignored and absent ones stay null, which is what the selectedUsers check
			// below relies on.
			FuncGestIntermitente funcGestIntermitente = gson.fromJson(ctx.getJsonRequestBody(),
					FuncGestIntermitente.class);

			OcorrenciaHelper helper = new OcorrenciaHelper(jdbc);

			// A body without selectedUsers raises the registered PES_E01322 error; the catch below
			// turns it into the generic failure response and marks the transaction rollback-only,
			// so the helper is never called.
			if (funcGestIntermitente.getSelectedUsers() == null) {
				throw (RuntimeException) SKError.registry(TSLevel.ERROR, "PES_E01322",
						new RuntimeException("Funcionário(a)s inválidos!"));
			} else {
				// The helper's result is serialized with the same Gson instance and returned under
				// the key pendencias.
				json = FolhaReturnObject.createSuccessReturnObject("pendencias", gson
						.toJsonTree(helper.validaLicencaMaternidadeFunIntermitente(funcGestIntermitente)));
			}
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar os tipos de afastamento.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(json);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Valida a licença-maternidade dos funcionários intermitentes a partir do
	 * cálculo.
	 */
	public void validaLicencaMaternidadeFunIntermitenteFromCalculo(ServiceContext ctx) {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			Gson gson = new Gson();
			FuncGestIntermitente funcGestIntermitente = gson.fromJson(ctx.getJsonRequestBody(),
					FuncGestIntermitente.class);

			OcorrenciaHelper helper = new OcorrenciaHelper(jdbc);

			// Same flow as validaLicencaMaternidadeFunIntermitente, but a missing selectedUsers
			// registers PES_E01323 and the check goes to the helper's FromCalculo variant.
			if (funcGestIntermitente.getSelectedUsers() == null) {
				throw (RuntimeException) SKError.registry(TSLevel.ERROR, "PES_E01323",
						new RuntimeException("Funcionário(a)s inválidos!"));
			} else {
				json = FolhaReturnObject.createSuccessReturnObject("pendencias", gson
						.toJsonTree(helper.validaLicencaMaternidadeFunIntermitenteFromCalculo(funcGestIntermitente)));
			}
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar os tipos de afastamento.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(json);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Obtém a lista de tipos de afastamentos que serão utilizados para lançar
	 * uma ocorrência.
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	public void getAfastamentos(ServiceContext ctx) throws Exception {
		EntityFacade dwfFacade;
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		try {
			hnd = JapeSession.open();
			dwfFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			// The array from getTiposAfastamento holds one object per TFPHIS row and is returned
			// under the key tipos.
			json = FolhaReturnObject.createSuccessReturnObject("tipos", getTiposAfastamento(jdbc));
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar os tipos de afastamento.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(json);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Método responsável por realizar o lançamento das ocorrências.
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	public void lancaOcorrencias(ServiceContext ctx) throws Exception {
		JsonObject json = new JsonObject();
		try {
			// The private overload opens and closes its own JapeSession and wrapper, so this entry
			// point holds no session itself; any exception it rethrows becomes the failure object
			// and a rollback mark.
			JsonObject returnObj = lancaOcorrencias(ctx.getJsonRequestBody());

			// On success the client receives the erros, ocorrenciasGeradas and ferias members
			// nested under returnObj; problems with single employees arrive in erros while the
			// call as a whole still reports success.
			json = FolhaReturnObject.createSuccessReturnObject("returnObj", returnObj);
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar os tipos de afastamento.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(json);
		}
	}

	/**
	 * Obtém um afastamento baseado na chave primária do histórico.
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	public void getAfastamento(ServiceContext ctx) throws Exception {
		EntityFacade dwfFacade;
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		try {
			hnd = JapeSession.open();
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			// The key here is the lower-case codHis, not CODHISTOCOR as in the other entry points.
			BigDecimal codHis = JsonUtils.getBigDecimal(ctx.getJsonRequestBody(), "codHis");

			// getAfastamento throws the registered PES_E01325 error when no TFPHIS row has this
			// code, which ends in the catch below with a rollback mark.
			json = FolhaReturnObject.createSuccessReturnObject("histInfo", getAfastamento(jdbc, codHis));
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar afastamento.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(json);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Remove uma ocorrência.
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	public void deleteOco(ServiceContext ctx) throws Exception {
		EntityFacade dwfFacade;
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		NativeSql sql = null;
		try {
			hnd = JapeSession.open();
			dwfFacade = EntityFacadeFactory.getDWFFacade();

			// The wrapper comes from DBUtils.openConnection while a JapeSession is also held; sql,
			// jdbc and hnd are closed together by DBUtils.closeConnections in the finally block.
			jdbc = DBUtils.openConnection();

			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal nuOcor = JsonUtils.getBigDecimal(requestBody, "NUOCOR");

			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			String dtIniOcor = JsonUtils.getString(requestBody, "DATA");
			String dtFinalOcor = JsonUtils.getString(requestBody, "DATAFIM");
			// referencia is the month start of DATA, so the closed-payroll check covers whole
			// months: a start on day 17 makes the lower bound day 1 of that month, while dtFim is
			// DATAFIM as sent.
			Timestamp referencia = TimeUtils.getMonthStart(TimeUtils.buildTimestamp(dtIniOcor));
			Timestamp dtFim = TimeUtils.buildTimestamp(dtFinalOcor);
			BigDecimal codHistOcor = JsonUtils.getBigDecimal(requestBody, "CODHISTOCOR");
			Boolean atualizaFerias = JsonUtils.getBoolean(requestBody, "ATUALIZAFERIAS");

			// Runs first, in its own session. True means the history code is a configured salary
			// adjustment, a closed N or R payroll exists in the range, or the history is
			// AFASTAMENTO F with motive 15; then nothing is touched and only an exception object
			// is returned.
			if (validaEditarExcluirOcoFolha(referencia, dtFim, codEmp, codFunc, codHistOcor)) {
				json = FolhaReturnObject
						.createExceptionReturnObject("Ocorrências de férias ou presentes em folhas fechadas não podem ser apagadas!");
			} else if (atualizaFunc(jdbc, codEmp, codFunc)) {
				// When requested, the TFPFER rows linked to this occurrence through NUOCORLICGEST
				// are re-sequenced; ordering by SEQUENCIA processes sequence 1 before 2 and 3.
				if (atualizaFerias) {
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("NUOCORLICGEST", nuOcor);
					List<Ferias> feriasList = Ferias.findByCriteria(jdbc,
							" NUOCORLICGEST = :NUOCORLICGEST ORDER BY SEQUENCIA ", params);

					for (Ferias ferias : feriasList) {
						// Sequence 1 gets its requested day count back, and its vacation
						// occurrence end is recomputed as DTSAIDA plus QTDDIASSOLFERIAS days: a
						// departure on day 1 with 20 requested days ends on day 21.
						if (ferias.getSEQUENCIA().compareTo(BigDecimal.valueOf(1)) == 0) {
							ferias.setNUMDIASFER(ferias.getQTDDIASSOLFERIAS());
							ferias.updateByPK(jdbc);
							Timestamp dtFimFerias = new Timestamp(ferias.getDTSAIDA().getTime());
							Calendar cal = Calendar.getInstance();
							cal.setTime(dtFimFerias);
							cal.add(Calendar.DAY_OF_WEEK, ferias.getQTDDIASSOLFERIAS().intValue());
							dtFimFerias.setTime(cal.getTime().getTime());
							OcorrenciaHelper.atualizaOcorrenciaFerias(jdbc, ferias.getNUOCOR().toString(), null,
									dtFimFerias);

						}

						// The sequence 2 test comes before the sequence 3 renumbering, so a row
						// renumbered from 3 to 2 in this same iteration is not deleted by it.
						if (ferias.getSEQUENCIA().compareTo(BigDecimal.valueOf(2)) == 0) {
							ferias.deleteByPK(jdbc);
						}

						// Filling the gap left by the deleted sequence 2 keeps the remaining rows
						// numbered 1 and 2.
						if (ferias.getSEQUENCIA().compareTo(BigDecimal.valueOf(3)) == 0) {
							ferias.setSEQUENCIA(BigDecimal.valueOf(2));
							ferias.updateByPK(jdbc);
						}
					}
				}
				// Rows keyed by this NUOCOR in TFPANXOCO, TFPPONANX and TFPATT are deleted before
				// the RegistroOcorrencia entity, so no dependent row is left pointing at the
				// removed occurrence number.
				sql = new NativeSql(jdbc);
				sql.appendSql("DELETE FROM TFPANXOCO WHERE NUOCOR=" + nuOcor);
				sql.executeUpdate();
				// Each statement is released before the variable is reused; the last one, on
				// TFPATT, is released by closeConnections in the finally block.
				NativeSql.releaseResources(sql);
				sql = new NativeSql(jdbc);
				sql.appendSql("DELETE FROM TFPPONANX WHERE NUOCOR=" + nuOcor);
				sql.executeUpdate();
				NativeSql.releaseResources(sql);
				sql = new NativeSql(jdbc);
				sql.appendSql("DELETE FROM TFPATT WHERE NUOCOR=" + nuOcor);
				sql.executeUpdate();
				// On this successful path json remains the empty object created at the top, so the
				// client receives no success wrapper.
				dwfFacade.removeEntity("RegistroOcorrencia", new Object[] { nuOcor });
			} else {
				// Reached when atualizaFunc returns false; no occurrence or vacation data changed,
				// because those steps sit in the other branch.
				json = FolhaReturnObject
						.createExceptionReturnObject("#Falha# ao restaurar o status do funcionário. </br> Nenhum dado foi alterado.");
			}
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao deletar ocorrência.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(json);
			DBUtils.closeConnections(sql, jdbc, hnd);
		}
	}

	/**
	 * Clears the employee's CAUSAAFAST, AFASTFGTS, AFASTRAIS, DTAFASTAMENTO and AFASTAMENTO, sets
	 * SITUACAO to 1 and stamps DTALTER and CODUSU; it returns the boolean that
	 * NativeSql.executeUpdate reports for this single UPDATE.
	 */
	private boolean atualizaFunc(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		NativeSql sql = null;
		boolean result = false;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TFPFUN\r\n");
			sql.appendSql("SET\r\n");
			sql.appendSql("SITUACAO=:SITUACAO,\r\n");
			sql.appendSql("CAUSAAFAST=NULL,\r\n");
			sql.appendSql("AFASTFGTS=NULL,\r\n");
			sql.appendSql("AFASTRAIS=NULL,\r\n");
			sql.appendSql("DTAFASTAMENTO=NULL,\r\n");
			sql.appendSql("AFASTAMENTO=NULL,\r\n");
			sql.appendSql("DTALTER=:DTALTER,\r\n");
			sql.appendSql("CODUSU=:CODUSU\r\n");
			sql.appendSql("WHERE CODEMP=:CODEMP\r\n");
			sql.appendSql("AND CODFUNC=:CODFUNC");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("SITUACAO", BigDecimal.ONE);
			sql.setNamedParameter("DTALTER", TimeUtils.getNow());
			// CODUSU falls back to zero when the current authenticated user cannot be read; that
			// exception is only printed, so the reset still runs.
			BigDecimal codUsu = BigDecimal.ZERO;
			try {
				codUsu = AuthenticationInfo.getCurrent().getUserID();
			} catch (Exception e) {
				e.printStackTrace();
			}
			sql.setNamedParameter("CODUSU", codUsu);
			result = sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return result;
	}

	/**
	 * @param codEmp
	 * @param codFunc
	 * @return true se o período de afastamento já foi apontado em folha fechada
	 *         ou se é um afastamento por férias. Nestes casos a ocorrência não
	 *         pode ser editada ou excluída.
	 * @throws Exception
	 */
	private boolean validaEditarExcluirOcoFolha(Timestamp referencia, Timestamp dtFim, BigDecimal codEmp,
			BigDecimal codFunc, BigDecimal codHistOcor) throws Exception {

		// Opens its own JapeSession and wrapper, independent of the caller's, and the finally
		// block closes both even on the early return paths.
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			// Both parameters are read as comma-separated lists of history codes: with FPCODHISREA
			// set to 10,12, a codHistOcor of 12 is locked. Each item goes through new BigDecimal,
			// so an entry with spaces or letters throws NumberFormatException.
			String codHisRea = (String) CargoSalarioHelper.getValueFromParameter(jdbc, "FPCODHISREA", "TEXTO");
			String reajAntecipa = (String) CargoSalarioHelper.getValueFromParameter(jdbc, "FPREAJANTECIPA", "TEXTO");

			// Não pode editar/excluir se for ocorrência de reajuste
			boolean canEditOrDelete = true;

			if (codHisRea != null) {
				for (String codHis : codHisRea.split(",")) {
					if (new BigDecimal(codHis).compareTo(codHistOcor) == 0) {
						canEditOrDelete = false;
						break;
					}
				}
			}
			if (reajAntecipa != null) {
				for (String codHis : reajAntecipa.split(",")) {
					if (new BigDecimal(codHis).compareTo(codHistOcor) == 0) {
						canEditOrDelete = false;
						break;
					}
				}
			}

			// A configured adjustment code returns true at once, skipping the database lookup
			// below.
			if (!canEditOrDelete) { // É reajuste de salário
				return true;
			} else {
				sql = new NativeSql(jdbc);

				// One query returns the history's AFASTAMENTO and CODMOTAFAST plus the count of
				// this employee's TFPBAS rows of type N or R with STATUS 1 and REFERENCIA between
				// referencia and dtFim. With a null dtFim that comparison never holds, so the
				// count is zero.
				sql.appendSql("SELECT AFASTAMENTO, CODMOTAFAST,\r\n");
				sql.appendSql(
						"(SELECT COUNT(*) FROM TFPBAS WHERE TIPFOLHA IN('N','R') AND REFERENCIA>=:DTINI AND REFERENCIA<=:DTFIM AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND STATUS = 1) AS QUANTIDADE\r\n");
				sql.appendSql("FROM TFPHIS\r\n");
				sql.appendSql("WHERE CODHISTOCOR=:CODHISTOCOR");

				sql.setNamedParameter("DTINI", referencia);
				sql.setNamedParameter("DTFIM", dtFim);
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFunc);
				sql.setNamedParameter("CODHISTOCOR", codHistOcor);
				res = sql.executeQuery();

				// When CODHISTOCOR matches no TFPHIS row, the result is empty and the method falls
				// through to return false.
				if (res.next()) {
					String tipAfas = res.getString("AFASTAMENTO");
					String codMotAfastamento = res.getString("CODMOTAFAST");
					int folFechada = res.getInt("QUANTIDADE");

					// Any matching TFPBAS row, or AFASTAMENTO F together with motive 15, makes the
					// occurrence immutable; deleteOco then refuses deletion and getFuncOco sets
					// EHIMUTAVEL.
					if ((folFechada > 0) || ("F".equals(tipAfas) && "15".equals(codMotAfastamento))) {
						// O afastamento já foi calculado e/ou baixado, portanto não
						// pode ser editado.
						return true;
					} else {
						return false;
					}
				}

				res.close();

			}

		} catch (Exception e) {
			throw e;
		} finally {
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

			jdbc.closeSession();
			JapeSession.close(hnd);
		}
		return false;
	}

	/**
	 * Obtém lista de motivos de afastamento e pagina de acordo com um
	 * 'jsonInfo'.
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	public void getMotivoAfast(ServiceContext ctx) throws Exception {
		EntityFacade dwfFacade;
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		try {
			hnd = JapeSession.open();
			dwfFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			// tipo selects the TFPAFA table type (TIPTAB) whose motives are listed.
			String tipo = JsonUtils.getString(requestBody, "tipo");

			// The private overload returns a success or failure object of its own and catches
			// query errors itself, so those failures never reach this catch or the rollback mark.
			json = getMotivoAfast(jsonInfo, jdbc, tipo);
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar os tipos de afastamento.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(json);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Obtém as ocorrências de um funcionário.
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	public void getFuncOco(ServiceContext ctx) throws Exception {
		EntityFacade dwfFacade;
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		try {
			hnd = JapeSession.open();
			dwfFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfFacade.getJdbcWrapper();
			// Opens the wrapper directly, as getFuncionarios does.
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");

			// Every returned occurrence also triggers validaEditarExcluirOcoFolha, getAtestado and
			// getAnexos, so the cost of the call grows with the number of rows returned.
			json = getFuncOco(jdbc, jsonInfo, codFunc, codEmp);
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar os tipos de afastamento.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(json);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Método utilizado para deletar um atestado do funcionário.
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	public void excluirAtestado(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		JsonObject json = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal NUOCOR = JsonUtils.getBigDecimal(requestBody, "NUOCOR");
			BigDecimal NUATT = JsonUtils.getBigDecimal(requestBody, "NUATT");
			sql = new NativeSql(jdbc);
			// A certificate is identified by the NUOCOR and NUATT pair, so only that one TFPATT
			// row is removed and other certificates of the occurrence stay.
			sql.appendSql("DELETE FROM TFPATT WHERE NUOCOR = :NUOCOR AND NUATT = :NUATT");
			sql.setNamedParameter("NUOCOR", NUOCOR);
			sql.setNamedParameter("NUATT", NUATT);
			sql.executeUpdate();
			json = FolhaReturnObject.createSuccessReturnObject();
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao excluir o atestado do funcionário.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(json);
			jdbc.closeSession();
			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Salva um histórico de ocorrência de acordo com os dados da requisição.
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	public void salvaOcorrencia(ServiceContext ctx) throws Exception {
		EntityFacade dwfFacade;
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		try {
			hnd = JapeSession.open();
			dwfFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			// A missing CODHISTOCOR makes salvaTFPHIS insert a new history type; a present one
			// updates that row.
			BigDecimal codHist = JsonUtils.getBigDecimal(requestBody, "CODHISTOCOR");
			JsonObject hist = requestBody.getAsJsonObject("ocorrencia");
			// Cleared before the save so that a code generated by an earlier call on this bean is
			// not returned for an update.
			newCodHistOcor = null;
			boolean updated = salvaTFPHIS(jdbc, codHist, hist);
			if (updated) {
				json = FolhaReturnObject.createSuccessReturnObject();
				// The generated code is added only on the insert path, giving the client the new
				// key; updates return a plain success object.
				if (codHist == null && newCodHistOcor != null) {
					json.addProperty("CODHISTOCOR", newCodHistOcor);
				}
			} else {
				// A false result from salvaTFPHIS becomes the registered PES_E01324 error, handled
				// by the catch below like any other failure.
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01324", new Exception());
			}
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar os tipos de afastamento.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(json);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Atualiza uma ocorrência de um funcionário.
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	public void updateRecorrencia(ServiceContext ctx) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		JsonObject json = new JsonObject();
		try {
			// Runs on a DBUtils connection without a JapeSession; both statements use the same
			// wrapper, and DBUtils.closeConnections releases the last statement and the wrapper.
			jdbc = DBUtils.openConnection();
			JsonObject requestBody = ctx.getJsonRequestBody();
			// The client sends RECORRENTE as a boolean; the tables store it as S or N.
			String ehRecorrente = (JsonUtils.getBoolean(requestBody, "RECORRENTE")) ? "S" : "N";
			BigDecimal nuReincid = JsonUtils.getBigDecimal(requestBody, "NUREINCID");
			BigDecimal id = JsonUtils.getBigDecimal(requestBody, "ID");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			BigDecimal codHistOcor = JsonUtils.getBigDecimal(requestBody, "CODHISTOCOR");
			String dtIniOcor = JsonUtils.getString(requestBody, "DTINICOCOR");

			// The statement text is loaded from the resource
			// updateRecorrenciaRequisicaoAfastamento.sql located through BibliotecaFolha and is
			// bound by the named parameters that follow.
			sql = new NativeSql(jdbc, BibliotecaFolha.class, "sql/updateRecorrenciaRequisicaoAfastamento.sql");

			sql.setNamedParameter("ID", id);
			sql.setNamedParameter("RECORRENTE", ehRecorrente);
			sql.setNamedParameter("NUREINCID", nuReincid);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("CODHISTOCOR", codHistOcor);
			sql.executeUpdate();

			// Checks for a TFPOCO row with the same employee, history code and start;
			// NativeSql.getBigDecimal yields null when nothing matches, and getValueOrZero turns
			// that into zero.
			BigDecimal existeOco = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("1", "TFPOCO",
					"CODEMP = ? AND CODFUNC = ? AND CODHISTOCOR = ? AND DTINICOCOR = ?",
					new Object[] { codEmp, codFunc, codHistOcor, TimeUtils.buildTimestamp(dtIniOcor) }));

			// The occurrence update runs only when such a row exists, so without one only the
			// first statement takes effect.
			if (!existeOco.equals(BigDecimal.ZERO)) {

				sql = new NativeSql(jdbc, BibliotecaFolha.class, "sql/updateRecorrenciaOcorrenciaAfastamento.sql");

				sql.setNamedParameter("RECORRENTE", ehRecorrente);
				sql.setNamedParameter("NUREINCID", nuReincid);
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFunc);
				sql.setNamedParameter("CODHISTOCOR", codHistOcor);
				sql.setNamedParameter("DTINICOCOR", TimeUtils.buildTimestamp(dtIniOcor));

				sql.executeUpdate();
			}

			json = FolhaReturnObject.createSuccessReturnObject();
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao atualizar a recorrencia.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			DBUtils.closeConnections(sql, jdbc);
			ctx.setJsonResponse(json);
		}
	}

	/**
	 * Deletes the employee's TFPFER periods flagged ATUALFERGOZ S whose acquisition start is
	 * strictly after the occurrence end: with an end on day 10, a period starting on day 11 is
	 * removed and one starting on day 10 stays. It uses its own DBUtils connection and JapeSession
	 * rather than the caller's wrapper.
	 */
	public void deletaPeriodosQuitadosPosteriores(Timestamp dataFimOcorrencia, BigDecimal codEmp, BigDecimal codFunc)
			throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			sql = new NativeSql(jdbc);
			sql.appendSql("DELETE FROM TFPFER ");
			sql.appendSql("WHERE ");
			sql.appendSql("CODEMP = :CODEMP ");
			sql.appendSql("AND CODFUNC = :CODFUNC ");
			sql.appendSql("AND ATUALFERGOZ='S' ");
			sql.appendSql("AND DTINIAQUI > :DTFINOCO ");
			sql.setNamedParameter("DTFINOCO", dataFimOcorrencia);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Atualiza uma ocorrência de um funcionário.
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	public void updateOcorrencia(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		JsonObject json = new JsonObject();
		JsonObject jsonFerias = new JsonObject();
		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			QuitacaoFeriasHelper quitacaoHelper = new QuitacaoFeriasHelper(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			JsonObject ocorrencia = JsonUtils.getJsonObject(requestBody, "OCORRENCIA");
			Boolean atualizaDataFim = JsonUtils.getBoolean(requestBody, "atualizaDataFim");
			BigDecimal nuOcor = JsonUtils.getBigDecimal(ocorrencia, "NUOCOR");
			BigDecimal codHistOcor = JsonUtils.getBigDecimal(ocorrencia, "CODHISTOCOR");
			// DIASPREVRET is read from the request body itself, while the dates come from the
			// nested OCORRENCIA object.
			int diasPrev = JsonUtils.getInt(requestBody, "DIASPREVRET");
			Timestamp dtFinalOcor = JsonUtils.getTimestamp(ocorrencia, "DTFINALOCOR");
			Timestamp dtPrevRet = JsonUtils.getTimestamp(ocorrencia, "DTPREVRET");
			Timestamp dtInicOcor = JsonUtils.getTimestamp(ocorrencia, "DTINICOCOR");

			// Only an occurrence with an end date triggers the period cleanup, the situation
			// restore and the motive-specific vacation logic below.
			boolean temDtFim = (dtFinalOcor != null);

			JsonArray anexos = JsonUtils.getJsonArray(requestBody, "anexos");
			boolean salvaAnexo = JsonUtils.getBoolean(requestBody, "salvarAnexo");

			if (temDtFim) {
				// Order: settled periods after the new end are deleted first, then the employee
				// situation is restored and the absence data cleared, and only then do the
				// motive-specific steps run.
				deletaPeriodosQuitadosPosteriores(dtFinalOcor, codEmp, codFunc);
				OcorrenciaHelper helper = new OcorrenciaHelper(jdbc);
				helper.retonaSituacaoFunc(codEmp, codFunc);
				helper.limpaDadosAfastamento(codEmp, codFunc);
				// The motive comes from the TFPHIS row of the occurrence's history code, not from
				// the request.
				String codMotAfast = (String) OcorrenciaHelper.getFieldByPK(codHistOcor, "CODMOTAFAST");
				// Motive 37 with a known start runs verificarSuspensaoContrato over the
				// occurrence's start and end.
				if ("37".equals(codMotAfast)) {
					if (dtInicOcor != null) {
						OcorrenciaHelper.verificarSuspensaoContrato(codEmp, codFunc, dtInicOcor, dtFinalOcor);
					}
				}

				// For the two motives named by the constants, the vacation enjoyment limit is
				// moved first, then a settled period after the absence start is looked up to
				// decide whether a new acquisition period is needed.
				if (motivoAfastamentoAcidenteTrabalho.equals(codMotAfast)
						|| motivoAfastamentoAcidenteNaoRelacionadoTrabalho.equals(codMotAfast)) {
					QuitacaoFeriasHelper helperQuitacaoFerias = new QuitacaoFeriasHelper(jdbc);
					helperQuitacaoFerias.atualizarDataLimiteGozoFerias(codEmp, codFunc, dtInicOcor, dtFinalOcor);

					Timestamp dtFimPerAquiQuitado = primeiroPeriodoQuitadoAposAfast(jdbc, codFunc, codEmp, dtInicOcor);

					// Verifica se existe um periodo quitado apos a data
					// inicial do afastamento
					if (dtFimPerAquiQuitado != null) {
						// A new period is generated only when temFeriasVencidasAntes finds no
						// unsettled period with days whose acquisition ends before the settled
						// period's end.
						if (!temFeriasVencidasAntes(jdbc, codFunc, codEmp, dtFimPerAquiQuitado)) {
							// The new acquisition period starts the day after the occurrence end
							// and ends one year later minus a day: an end on day 10 gives day 11
							// through day 10 of the following year.
							Timestamp dtIniAquiQuitado = TimeUtils.dataAddDay(dtFinalOcor, 1);

							PeriodoAquisitivo periodo = new PeriodoAquisitivo();
							periodo.setCODEMP(codEmp);
							periodo.setCODFUNC(codFunc);
							periodo.setDTINIAQUI(dtIniAquiQuitado);
							periodo.setDTFINAQUI(
									TimeUtils.dataAddDay(TimeUtils.dataAddYear(dtIniAquiQuitado, 1), -1));
							quitacaoHelper.geraNovoPeriodoTFPFER(periodo);
						}
					}

					// Moves DTFINAQUI of the latest settled zero-day period originated by this
					// occurrence (NUOCORORIGQUITACAO) to the occurrence end.
					updatePeriodoQuitadoAnterior(jdbc, codEmp, codFunc, dtFinalOcor, nuOcor);
				}

			}

			// atualizaDataFim needs dtFinalOcor to be present, since its time is copied right
			// below.
			if (atualizaDataFim) {
				// dtFerias is a copy of dtFinalOcor, so the one-day shift below leaves the
				// DTFINALOCOR value written to TFPOCO later in this method unchanged.
				Timestamp dtFerias = new Timestamp(dtFinalOcor.getTime());
				Calendar cal = Calendar.getInstance();
				cal.setTime(dtFerias);
				cal.add(Calendar.DAY_OF_WEEK, 1);
				dtFerias.setTime(cal.getTime().getTime());

				// The day after the end is handed to atualizaDataFeriasByNuoCorLicGest for the
				// vacation linked to this occurrence by NUOCORLICGEST, and the resulting Ferias
				// row is used below.
				Ferias ferias = OcorrenciaHelper.atualizaDataFeriasByNuoCorLicGest(nuOcor, dtFerias);

				// A new vacation occurrence spans DTSAIDA to DTSAIDA plus NUMDIASFER days: a
				// departure on day 1 with 30 days ends on day 31 counted from the same start.
				Timestamp dtInicial = new Timestamp(ferias.getDTSAIDA().getTime());
				Timestamp dtFinal = new Timestamp(ferias.getDTSAIDA().getTime());
				Calendar cal2 = Calendar.getInstance();

				cal2.setTime(dtFinal);
				cal2.add(Calendar.DAY_OF_WEEK, ferias.getNUMDIASFER().intValue());
				dtFinal.setTime(cal2.getTime().getTime());

				OcorrenciaHelper.novaOcorrenciaDeFerias(codEmp, codFunc, dtInicial, dtFinal);

				jsonFerias.addProperty("dtInicial", dtInicial.toString());
				jsonFerias.addProperty("dtFinal", dtFinal.toString());
			}

			// An optional atestadoAlterado object inserts or updates the occurrence's TFPATT
			// certificate.
			JsonObject atestado = JsonUtils.getJsonObject(requestBody, "atestadoAlterado");

			if (atestado != null) {
				updateAtestado(nuOcor, atestado, jdbc);
			}

			// Attachments named in anexos are deleted first and the same array is then written
			// again, so a resent file name replaces the stored row instead of adding a second one.
			if (salvaAnexo) {

				deletaAnexos(jdbc, nuOcor, anexos);

				OcorrenciaHelper.gravaAnexoBanco(anexos, nuOcor, jdbc);
			}

			// The main TFPOCO update is keyed by CODEMP, CODFUNC and NUOCOR and rewrites every
			// listed column, so each field is written with whatever the request holds for it.
			sql = new NativeSql(jdbc);
			sql.appendSql(
					"UPDATE TFPOCO SET DTINICOCOR = :DTINICOCOR, DTFINALOCOR = :DTFINALOCOR, DESCROCOR = :DESCROCOR");
			sql.appendSql(
					", RECORRENTE = :RECORRENTE, NUREINCID = :NUREINCID, DTPREVRET = :DTPREVRET, DIASPREVRET = :DIASPREVRET, DTALTER = :DTALTER, CODUSU = :CODUSU");
			sql.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND NUOCOR = :NUOCOR");

			// DTINICOCOR is bound as the raw request string, while DTFINALOCOR and DTPREVRET are
			// bound as Timestamps.
			sql.setNamedParameter("DTINICOCOR", JsonUtils.getString(ocorrencia, "DTINICOCOR"));
			sql.setNamedParameter("DTFINALOCOR", dtFinalOcor);
			sql.setNamedParameter("DESCROCOR", JsonUtils.getString(ocorrencia, "DESCROCOR"));
			sql.setNamedParameter("RECORRENTE",
					(JsonUtils.getBoolean(ocorrencia, "RECORRENTE")) ? "S" : "N");
			sql.setNamedParameter("NUREINCID", JsonUtils.getBigDecimal(ocorrencia, "NUREINCID"));
			sql.setNamedParameter("DTPREVRET", dtPrevRet);
			sql.setNamedParameter("DIASPREVRET", diasPrev);
			sql.setNamedParameter("DTALTER", TimeUtils.getNow());
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("NUOCOR", nuOcor);
			sql.setNamedParameter("CODUSU", FolhaUtils.getCodUsuLogado());
			sql.executeUpdate();

			if (!atualizaDataFim) {
				json = FolhaReturnObject.createSuccessReturnObject();
			}

			if (atualizaDataFim) {
				json = FolhaReturnObject.createSuccessReturnObject("ferias", jsonFerias);
			}
			json = FolhaReturnObject.createSuccessReturnObject();
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao atualizar ocorrência.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(json);
			jdbc.closeSession();
			JapeSession.close(hnd);
			NativeSql.releaseResources(sql);
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Only tells whether at least one TFPATT row exists for the occurrence; updateAtestado uses it
	 * to choose between UPDATE and INSERT.
	 */
	private boolean existeAtestadoNuocor(BigDecimal nuOcor, JdbcWrapper jdbc) throws Exception {
		boolean existeAtestado = false;
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT 1 FROM TFPATT WHERE NUOCOR = :NUOCOR");
			sql.setNamedParameter("NUOCOR", nuOcor);
			res = sql.executeQuery();
			existeAtestado = res.next();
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
		return existeAtestado;
	}

	/**
	 * Writes the occurrence's certificate: the state code sent as UFOC is translated to the TSIUFS
	 * UF text, then either an UPDATE of every TFPATT row of nuOcor or an INSERT with a new NUATT
	 * is built on the same NativeSql and bound field by field.
	 */
	private void updateAtestado(BigDecimal nuOcor, JsonObject atestado, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		try {
			boolean ehUpdate = existeAtestadoNuocor(nuOcor, jdbc);

			BigDecimal nuAtt = BigDecimal.ZERO;
			String codUf = JsonUtils.getString(atestado, "UFOC");
			String uFOC = null;
			sql = new NativeSql(jdbc);
			// Statement reuse lets one NativeSql run the lookup, the MAX query and the write in
			// turn; resetSqlBuf and cleanParameters clear the previous text and bindings before
			// the next statement.
			sql.setReuseStatements(true);
			sql.appendSql("SELECT UF FROM TSIUFS WHERE CODUF = :CODUF");
			sql.setNamedParameter("CODUF", codUf);
			res = sql.executeQuery();

			if (res.next()) {
				uFOC = res.getString("UF");
			}

			res.close();
			sql.resetSqlBuf();
			sql.cleanParameters();

			if (ehUpdate) {
				sql.appendSql("UPDATE TFPATT SET IDEOC = :IDEOC, CODCID = :CODCID, DIASAFASTAMENTO = :DIASAFASTAMENTO, EMITENTE = :EMITENTE");
				sql.appendSql(", NROC = :NROC, UFOC = :UFOC, ESPECIALIDADE = :ESPECIALIDADE");
				sql.appendSql(" WHERE NUOCOR = :NUOCOR");
			} else {

				// The new NUATT is the table-wide MAX(NUATT) plus one, read through the same
				// wrapper; an empty table yields 1.
				sql.appendSql("SELECT MAX(NUATT) AS NUATT FROM TFPATT");
				res = sql.executeQuery();
				if (res.next()) {
					nuAtt = res.getBigDecimal("NUATT");
					if (nuAtt == null) {
						nuAtt = BigDecimal.ZERO;
					}
				}
				nuAtt = nuAtt.add(BigDecimal.ONE);
				res.close();
				sql.resetSqlBuf();
				sql.appendSql("INSERT INTO TFPATT (NUOCOR, NUATT, IDEOC, CODCID, DIASAFASTAMENTO, EMITENTE, NROC, UFOC, ESPECIALIDADE)");
				sql.appendSql(
						" VALUES (:NUOCOR, :NUATT, :IDEOC, :CODCID, :DIASAFASTAMENTO, :EMITENTE, :NROC, :UFOC, :ESPECIALIDADE)");
				sql.setNamedParameter("NUOCOR", nuOcor);
				sql.setNamedParameter("NUATT", nuAtt);

			}

			// Each optional field is bound to null when absent or JSON null, so an update also
			// clears the fields the client did not send.
			if (atestado.has("IDEOC") && !atestado.get("IDEOC").isJsonNull()) {
				sql.setNamedParameter("IDEOC", JsonUtils.getBigDecimal(atestado, "IDEOC"));
			} else {
				sql.setNamedParameter("IDEOC", null);
			}
			if (atestado.has("CODCID") && !atestado.get("CODCID").isJsonNull()) {
				sql.setNamedParameter("CODCID", JsonUtils.getString(atestado, "CODCID"));
			} else {
				sql.setNamedParameter("CODCID", null);
			}
			if (atestado.has("DIASAFASTAMENTO") && !atestado.get("DIASAFASTAMENTO").isJsonNull()) {
				sql.setNamedParameter("DIASAFASTAMENTO", JsonUtils.getBigDecimal(atestado, "DIASAFASTAMENTO"));
			} else {
				sql.setNamedParameter("DIASAFASTAMENTO", null);
			}
			if (atestado.has("EMITENTE") && !atestado.get("EMITENTE").isJsonNull()) {
				sql.setNamedParameter("EMITENTE", JsonUtils.getString(atestado, "EMITENTE"));
			} else {
				sql.setNamedParameter("EMITENTE", null);
			}
			if (atestado.has("NROC") && !atestado.get("NROC").isJsonNull()) {
				sql.setNamedParameter("NROC", JsonUtils.getString(atestado, "NROC"));
			} else {
				sql.setNamedParameter("NROC", null);
			}
			// An unknown state code leaves uFOC null, which stores UFOC as null rather than
			// failing.
			if (uFOC != null) {
				sql.setNamedParameter("UFOC", uFOC);
			} else {
				sql.setNamedParameter("UFOC", null);
			}
			if (atestado.has("ESPECIALIDADE") && !atestado.get("ESPECIALIDADE").isJsonNull()) {
				sql.setNamedParameter("ESPECIALIDADE", JsonUtils.getString(atestado, "ESPECIALIDADE"));
			} else {
				sql.setNamedParameter("ESPECIALIDADE", null);
			}
			// NUOCOR is bound for both statements: as the WHERE key of the UPDATE and as the
			// inserted value, where it repeats the binding made above.
			sql.setNamedParameter("NUOCOR", nuOcor);
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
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
	 * Builds the employee list: the FolhaSqlProvider wraps the statement according to jsonInfo,
	 * CODEMP is always bound, and department, union and employee filters are appended only when
	 * sent.
	 */
	private JsonObject getFuncionarios(JsonObject jsonInfo, JsonObject requestBody, JdbcWrapper jdbc) throws Exception {
		StringBuilder stringBuilder = new StringBuilder();
		ResultSet res = null;
		NativeSql sql = null;
		FolhaSqlProvider sqlProvider = null;
		JsonArray funcList = new JsonArray();
		try {
			BigDecimal codDep = JsonUtils.getBigDecimal(requestBody, "codDep");
			BigDecimal codSind = JsonUtils.getBigDecimal(requestBody, "codSind");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");

			// The provider is built as a sub-select with the wrapper's Oracle flag; the statement
			// and its parameters are handed to it, and it produces the NativeSql that is executed.
			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect()
					.setOracle(jdbc.isOracle()).build();

			stringBuilder.append("SELECT FUN.CODEMP, ");
			stringBuilder.append("(SELECT NOMEFANTASIA FROM TSIEMP WHERE CODEMP = FUN.CODEMP) AS NOMEFANTASIA, ");
			stringBuilder.append("FUN.CODFUNC, FUN.NOMEFUNC, FUN.IMAGEM, FUN.SEXO, FUN.CODDEP, FUN.CODSIND, ");
			stringBuilder.append("(SELECT DESCRDEP FROM TFPDEP WHERE CODDEP = FUN.CODDEP) AS DEPARTAMENTO, ");
			stringBuilder.append("(SELECT DESCRCARGO FROM TFPCAR WHERE CODCARGO = FUN.CODCARGO) AS CARGO, ");
			stringBuilder.append("(SELECT NOMESIND FROM TFPSIN WHERE CODSIND = FUN.CODSIND) AS SINDICATO ");
			stringBuilder.append("FROM TFPFUN FUN WHERE FUN.CODEMP = :CODEMP ");
			// Each optional filter adds its SQL condition and its parameter together, so a
			// condition never appears without its value.
			if (codDep != null) {
				stringBuilder.append(" AND FUN.CODDEP = :CODDEP");
				sqlProvider.setNamedParameter("CODDEP", codDep);
			}

			if (codSind != null) {
				stringBuilder.append(" AND FUN.CODSIND = :CODSIND");
				sqlProvider.setNamedParameter("CODSIND", codSind);
			}

			if (codFunc != null) {
				stringBuilder.append(" AND FUN.CODFUNC =:CODFUNC ");
				sqlProvider.setNamedParameter("CODFUNC", codFunc);
			}

			sqlProvider.setNamedParameter("CODEMP", codEmp);
			sqlProvider.setSqlStatement(stringBuilder.toString());
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();
			// Names of company, employee, role, department and union pass through upperCaseFirsts;
			// codes stay raw strings and the IMAGEM blob goes through FileUtils.GetImage.
			while (res.next()) {
				JsonObject json = new JsonObject();
				json.addProperty("CODEMP", res.getString("CODEMP"));
				json.addProperty("SEXO", res.getString("SEXO"));
				json.addProperty("NOMEFANTASIA", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFANTASIA")));
				json.addProperty("CODFUNC", res.getString("CODFUNC"));
				json.addProperty("NOMEFUNC", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
				json.addProperty("CARGO", AnalyticUtils.upperCaseFirsts(res.getString("CARGO")));
				json.addProperty("DEPARTAMENTO", AnalyticUtils.upperCaseFirsts(res.getString("DEPARTAMENTO")));
				json.addProperty("CODDEP", res.getString("CODDEP"));
				json.addProperty("SINDICATO", AnalyticUtils.upperCaseFirsts(res.getString("SINDICATO")));
				json.addProperty("CODSIND", res.getString("CODSIND"));
				json.addProperty("IMAGEM", FileUtils.GetImage(res.getBlob("IMAGEM")));
				funcList.add(json);
			}
			// The provider is passed along with the list to the success object.
			JsonObject result = FolhaReturnObject.createSuccessReturnObject("funcionarios", funcList, sqlProvider);
			return result;
		} catch (Exception e) {
			throw e;
		} finally {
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
	 * Lists every TFPHIS history type with the TFPMTA description of its motive and the TFPAFA
	 * description of its cause code with TIPTAB C; no filter is applied.
	 */
	private JsonArray getTiposAfastamento(JdbcWrapper jdbc) throws Exception {
		JsonArray result = new JsonArray();
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql(
				"SELECT CODHISTOCOR, DESCRHISTOCOR, AFASTAMENTO, CODMOTAFAST, CODAFACAUSA, ANEXOOBRIGATORIO, ");
		sql.appendSql("(SELECT DESCRMOTAFAST FROM TFPMTA MTA WHERE MTA.CODMOTAFAST=HIS.CODMOTAFAST) AS DESCESOCIAL, ");
		sql.appendSql(
				"(SELECT DESCRAFAST FROM TFPAFA AFA WHERE TIPTAB = 'C' AND AFA.CODAFAST=HIS.CODAFACAUSA) AS DESCAFASMOT ");
		sql.appendSql("FROM TFPHIS HIS");
		ResultSet res = sql.executeQuery();
		while (res.next()) {
			JsonObject json = new JsonObject();
			String DESCESOCIAL = AnalyticUtils.upperCaseFirsts(res.getString("DESCESOCIAL"));
			json.addProperty("CODHISTOCOR", res.getBigDecimal("CODHISTOCOR"));
			json.addProperty("DESCRHISTOCOR", AnalyticUtils.upperCaseFirsts(res.getString("DESCRHISTOCOR")));
			json.addProperty("AFASTAMENTO", res.getString("AFASTAMENTO"));
			json.addProperty("CODMOTAFAST", res.getString("CODMOTAFAST"));
			json.addProperty("CODAFACAUSA", res.getBigDecimal("CODAFACAUSA"));
			json.addProperty("ANEXOOBRIGATORIO", res.getString("ANEXOOBRIGATORIO"));
			// An empty or missing motive description is replaced by the text '<sem motivo>', so
			// every entry carries a label.
			json.addProperty("DESCESOCIAL", (DESCESOCIAL != null && !DESCESOCIAL.isEmpty()) ? DESCESOCIAL : "<sem motivo>");
			json.addProperty("DESCAFASMOT", AnalyticUtils.upperCaseFirsts(res.getString("DESCAFASMOT")));
			result.add(json);
		}
		NativeSql.releaseResources(sql);
		res.close();
		return result;
	}

	/**
	 * Reports whether any TFPHIS row uses one of the listed motive codes while the TSIPAR key
	 * FPFPOPUPMAE is logically S; atualizaFechamentoPopupAfastamentoEsocial switches that key off.
	 */
	public void VerificaCodAfastamentoEsocial(ServiceContext ctx) throws Exception {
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
			// The correlated count on TSIPAR makes the whole condition false while the parameter
			// is not S, so the outer count is zero whatever TFPHIS holds.
			sql.appendSql("SELECT COUNT (1) FROM TFPHIS WHERE CODMOTAFAST in ('08','14','23','30','33') "
					+ "AND (SELECT COUNT(1) FROM TSIPAR WHERE CHAVE = 'FPFPOPUPMAE' AND LOGICO = 'S') > 0");

			rs = sql.executeQuery();
			// temMotivoEsocial is false only when the count is zero; any positive count gives
			// true.
			if (rs.next() && rs.getInt(1) == 0) {
				result.addProperty("temMotivoEsocial", false);
			} else {
				result.addProperty("temMotivoEsocial", true);
			}

		} catch (Exception e) {
			// Errors are printed and answered with false rather than a failure object, and no
			// rollback mark is set.
			e.printStackTrace();
			result.addProperty("temMotivoEsocial", false);
		} finally {
			ctx.setJsonResponse(result);
			// Closing a null rs throws, which this catch absorbs, so the finally block completes
			// even when the query never ran.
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
	 * Sets the FPFPOPUPMAE parameter to N so later VerificaCodAfastamentoEsocial calls return
	 * false; failures are only printed, and this method sets no JSON response.
	 */
	public void atualizaFechamentoPopupAfastamentoEsocial(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TSIPAR SET LOGICO = 'N' WHERE CHAVE = 'FPFPOPUPMAE'");
			sql.executeUpdate();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns DTFINAQUI of the earliest settled TFPFER period (ATUALFERGOZ S, no departure) of
	 * the employee ending after iniAfast, or null when none qualifies.
	 */
	private Timestamp primeiroPeriodoQuitadoAposAfast(JdbcWrapper jdbc, BigDecimal codfunc, BigDecimal codEmp,
			Timestamp iniAfast) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;

		try {

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT FER.DTFINAQUI ");
			sql.appendSql("FROM TFPFER FER ");
			sql.appendSql("WHERE ");
			sql.appendSql("FER.DTSAIDA IS NULL  ");
			sql.appendSql("AND nullValue(FER.ATUALFERGOZ, 'N') = 'S'  ");
			// NUMDIASFER = 0 filters the outer row but not the MIN subquery, so when the earliest
			// qualifying period has days recorded, no row matches and null is returned.
			sql.appendSql("AND FER.NUMDIASFER = 0  ");
			sql.appendSql("AND FER.CODEMP = :CODEMP  ");
			sql.appendSql("AND FER.CODFUNC = :CODFUNC  ");
			sql.appendSql("AND FER.DTFINAQUI = (SELECT MIN(F2.DTFINAQUI)   ");
			sql.appendSql("FROM TFPFER F2  ");
			sql.appendSql("WHERE ");
			sql.appendSql("F2.CODEMP = FER.CODEMP ");
			sql.appendSql("AND F2.CODFUNC = FER.CODFUNC ");
			sql.appendSql("AND F2.DTSAIDA IS NULL ");
			sql.appendSql("AND nullValue(F2.ATUALFERGOZ, 'N') = 'S' ");
			sql.appendSql("AND F2.DTFINAQUI > :INICIO_AFASTAMENTO )");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codfunc);
			sql.setNamedParameter("INICIO_AFASTAMENTO", iniAfast);

			res = sql.executeQuery();

			if (res.next())
				return res.getTimestamp("DTFINAQUI");

			return null;

		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
			if (res != null) {
				try {
					res.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				res = null;
			}
		}
	}

	/**
	 * True when the employee has any TFPFER period with no departure, ATUALFERGOZ N or null, days
	 * greater than zero and acquisition end strictly before dtFimAqui; callers then skip creating
	 * a new acquisition period.
	 */
	private boolean temFeriasVencidasAntes(JdbcWrapper jdbc, BigDecimal codfunc, BigDecimal codEmp, Timestamp dtFimAqui)
			throws Exception {
		NativeSql sql = null;
		ResultSet res = null;

		try {

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT 1 ");
			sql.appendSql("FROM TFPFER FER ");
			sql.appendSql("WHERE ");
			sql.appendSql("FER.DTSAIDA IS NULL  ");
			sql.appendSql("AND nullValue(FER.ATUALFERGOZ, 'N') = 'N'  ");
			sql.appendSql(" AND FER.NUMDIASFER > 0  ");
			sql.appendSql("AND FER.CODEMP = :CODEMP  ");
			sql.appendSql("AND FER.CODFUNC = :CODFUNC  ");
			sql.appendSql(" AND FER.DTFINAQUI < :DTFINAQUI   ");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codfunc);
			sql.setNamedParameter("DTFINAQUI", dtFimAqui);

			res = sql.executeQuery();

			return res.next();
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
			if (res != null) {
				try {
					res.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				res = null;
			}
		}
	}
	
	/**
	 * Sets DTFINAQUI to dtFimOco on the employee's settled zero-day periods with no departure
	 * whose DTFINAQUI equals the latest among those originated by numOco. A row of the employee
	 * with that same DTFINAQUI matches too, whichever occurrence originated it, and no match
	 * updates nothing.
	 */
	public static void updatePeriodoQuitadoAnterior(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc,
			Timestamp dtFimOco, BigDecimal numOco) throws Exception {
		ResultSet res = null;
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TFPFER ");
			sql.appendSql("SET DTFINAQUI = :DTFIMAFAST ");
			sql.appendSql("WHERE ");
			sql.appendSql("DTSAIDA IS NULL ");
			sql.appendSql("AND nullValue(ATUALFERGOZ, 'N') = 'S' ");
			sql.appendSql("AND NUMDIASFER = 0 ");
			sql.appendSql("AND CODEMP = :CODEMP ");
			sql.appendSql("AND CODFUNC = :CODFUNC ");
			sql.appendSql("AND DTFINAQUI = (SELECT MAX(F2.DTFINAQUI)  ");
			sql.appendSql("FROM TFPFER F2 ");
			sql.appendSql("WHERE ");
			sql.appendSql("F2.CODEMP = TFPFER.CODEMP ");
			sql.appendSql("AND F2.CODFUNC = TFPFER.CODFUNC ");
			sql.appendSql("AND F2.DTSAIDA IS NULL ");
			sql.appendSql("AND F2.NUMDIASFER = 0 ");
			sql.appendSql("AND F2.NUOCORORIGQUITACAO = :NUOCORORIGQUITACAO ");
			sql.appendSql("AND nullValue(F2.ATUALFERGOZ, 'N') = 'S') ");
			sql.setNamedParameter("NUOCORORIGQUITACAO", numOco);
			sql.setNamedParameter("DTFIMAFAST", dtFimOco);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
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
	 * Creates one RegistroOcorrencia per employee in funcs from a single value object, collecting
	 * failures per employee in erros instead of aborting, and applies situation, suspension and
	 * vacation side effects for each created occurrence. Certificates are written afterwards by
	 * saveAtestado in a separate session.
	 */
	private JsonObject lancaOcorrencias(JsonObject requestBody) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonArray ocorrenciasGeradas = new JsonArray();
		JsonArray erros = new JsonArray();
		BigDecimal nuocor = null;
		HashMap<String, BigDecimal> nuOcorGerados = new HashMap<String, BigDecimal>();
		// sdf re-parses dtIni and dtFim, which carry a trailing space and hour;
		// DateFormat.parse(String) stops after the dd/MM/yyyy part, so the time is dropped and
		// each parsed value is midnight of that day.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		JsonObject jsonFerias = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			QuitacaoFeriasHelper quitacaoHelper = new QuitacaoFeriasHelper(jdbc);
			JsonObject oco = requestBody.getAsJsonObject("oco");
			JsonArray files = JsonUtils.getJsonArray(requestBody, "files");
			BigDecimal codHist = JsonUtils.getBigDecimal(oco, "CODHISTOCOR");
			String situacao = JsonUtils.getString(oco, "AFASTAMENTO");
			// dtIni joins the date and the hour with a space and is turned into a Timestamp by
			// TimeUtils.buildTimestamp wherever it is stored.
			String dtIni = (JsonUtils.getString(requestBody, "dtIni") + " "
					+ JsonUtils.getString(requestBody, "horInicio"));
			String dtFim = null;
			Timestamp dtPrev = null;
			String desc = JsonUtils.getString(requestBody, "descriAfas");
			String recorrent = (JsonUtils.getBoolean(requestBody, "recorrent")) ? "S" : "N";
			BigDecimal diasPrevistos = JsonUtils.getBigDecimal(requestBody, "diasPrevistos");
			JsonArray funcs = requestBody.getAsJsonArray("funcs");
			BigDecimal nureincid = JsonUtils.getBigDecimal(requestBody, "nureincid");
			String nuoCorFerias = JsonUtils.getString(requestBody, "NUOCORFERIAS");
			BigDecimal nuoCorLicenGestanteAnterior = JsonUtils.getBigDecimal(requestBody,
					"nuoCorLicenGestanteAnterior");

			// A non-empty dtFim takes precedence; dtPrev is read only when no end date is sent, so
			// an occurrence gets either an end or an expected return.
			if (requestBody.has("dtFim") && !JsonUtils.getString(requestBody, "dtFim").equals("")) {
				dtFim = JsonUtils.getString(requestBody, "dtFim") + " "
						+ JsonUtils.getString(requestBody, "horFim");
			} else if (requestBody.has("dtPrev") && !JsonUtils.getString(requestBody, "dtPrev").equals("")) {
				dtPrev = new Timestamp(TimeUtils.toDate(JsonUtils.getString(requestBody, "dtPrev")));
			}
			// One value object serves every employee: the shared fields are set here once, and
			// only CODFUNC, CODEMP, NUOCOR and CODUSU are overwritten inside the loop.
			DynamicVO ocoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("RegistroOcorrencia");

			ocoVO.setProperty("CODHISTOCOR", codHist);
			ocoVO.setProperty("DTINICOCOR", TimeUtils.buildTimestamp(dtIni));
			ocoVO.setProperty("DTFINALOCOR", TimeUtils.buildTimestamp(dtFim));
			ocoVO.setProperty("DESCROCOR", desc);
			ocoVO.setProperty("RECORRENTE", recorrent);
			ocoVO.setProperty("DTPREVRET", dtPrev);
			// DIASPREVRET is set whenever dtPrev is sent, whether or not dtFim took precedence
			// above.
			if (requestBody.has("dtPrev") && !JsonUtils.getString(requestBody, "dtPrev").equals("")) {
				ocoVO.setProperty("DIASPREVRET", diasPrevistos);
			}

			if ("S".equals(recorrent)) {
				ocoVO.setProperty("NUREINCID", nureincid);
			}

			// null means the history's AFASTAMENTO letter does not change the employee situation.
			BigDecimal newSit = getNewSituacao(situacao);

			boolean temDtFim = false;

			// temDtFim is true for any non-empty end string; an occurrence created with an end
			// never changes TFPFUN through updateResult.
			if (!"".equals(dtFim) && dtFim != null && !dtFim.isEmpty()) {
				temDtFim = true;
			}

			// The motive code is read once, since every employee receives the same history code.
			String codMotAfast = (String) OcorrenciaHelper.getFieldByPK(codHist, "CODMOTAFAST");

			for (JsonElement je : funcs) {
				// The number is taken again for every employee, after the previous employee's
				// entity was created in this same session, so successive employees get consecutive
				// numbers: with MAX 120 the first gets 121 and the next 122.
				nuocor = getMaxNuOco(jdbc); // seta nuocor para cada func
				JsonObject func = je.getAsJsonObject();
				BigDecimal codFunc = JsonUtils.getBigDecimal(func, "CODFUNC");
				BigDecimal codEmp = JsonUtils.getBigDecimal(func, "CODEMP");
				JsonObject erro = new JsonObject();

				// Employees with situation 0 or 8 are reported as transferred or dismissed and
				// skipped before anything is written for them.
				if (verificaDemitidoTransferido(codEmp, codFunc)) {
					erro.addProperty("CODEMP", codEmp);
					erro.addProperty("CODFUNC", codFunc);
					erro.addProperty("ERRO", "Funcionário transferido ou demitido.");
					erros.add(erro);
					continue;
				}
				ocoVO.setProperty("CODFUNC", codFunc);
				ocoVO.setProperty("CODEMP", codEmp);
				ocoVO.setProperty("NUOCOR", nuocor);
				ocoVO.setProperty("CODUSU", FolhaUtils.getCodUsuLogado());
				boolean ocorrenciaCriada = false;
				try {
					// If creation or the situation update fails, the message goes to erros and the
					// loop moves on to the next employee; the finally block runs before that
					// continue.
					dwfFacade.createEntity("RegistroOcorrencia", (EntityVO) ocoVO);
					ocorrenciaCriada = true;
					if (newSit != null) {
						if (!temDtFim) {
							updateResult(jdbc, newSit, codFunc, codEmp, codHist, TimeUtils.buildTimestamp(dtIni));
						}
					}
					// The key joins company and employee with a hyphen, for example 1-25;
					// saveAtestado rebuilds it the same way to find the new NUOCOR.
					nuOcorGerados.put(codEmp + "-" + codFunc, nuocor);
				} catch (Exception e) {
					erro.addProperty("CODEMP", codEmp);
					erro.addProperty("CODFUNC", codFunc);
					erro.addProperty("ERRO", e.getMessage());
					erros.add(erro);
					continue;
				} finally {
					// Attachments are written only under an occurrence that was created, so a
					// failed creation leaves none under the number the next employee receives.
					if (files != null && files.size() > 0 && ocorrenciaCriada) {
						JsonArray erroAnx = OcorrenciaHelper.gravaAnexoBanco(files, nuocor, jdbc);

						// When any attachment fails, the error text concatenates FILENAME and the
						// erro field of every entry in files, not only the failing ones, and is
						// reported as one error for this employee.
						if (erroAnx.size() > 0) {
							String listaErros = "";
							for (JsonElement jsonElement : files) {
								if (jsonElement != null && jsonElement.isJsonNull()) {
									continue;
								}
								JsonObject json = jsonElement.getAsJsonObject();
								listaErros = listaErros + JsonUtils.getString(json, "FILENAME") + " ";
								listaErros = listaErros + JsonUtils.getString(json, "erro");
							}

							erro.addProperty("CODEMP", codEmp);
							erro.addProperty("CODFUNC", codFunc);
							erro.addProperty("ERRO", listaErros);
							erros.add(erro);
						}
					}
				}

				// The generated entry is added even when attachments failed; dtFinal is an empty
				// string when no end date was sent.
				JsonObject ocorrenciaGerada = new JsonObject();
				ocorrenciaGerada.addProperty("CODEMP", codEmp);
				ocorrenciaGerada.addProperty("CODFUNC", codFunc);
				ocorrenciaGerada.addProperty("NUOCOR", nuocor);
				ocorrenciaGerada.addProperty("dtInicial", TimeUtils.buildTimestamp(dtIni).toString());
				ocorrenciaGerada.addProperty("dtFinal", dtFim != null ? TimeUtils.buildTimestamp(dtFim).toString() : "");
				ocorrenciasGeradas.add(ocorrenciaGerada);

				try {
					// Motive 37 with both dates runs verificarSuspensaoContrato; a failure there
					// is reported and skips the remaining vacation steps for this employee, while
					// the created occurrence stays.
					if ("37".equals(codMotAfast)) {
						if ((dtIni != null && dtIni != "") && (dtFim != null && dtFim != "")) {
							OcorrenciaHelper.verificarSuspensaoContrato(codEmp, codFunc,
									new Timestamp(sdf.parse(dtIni).getTime()), new Timestamp(sdf.parse(dtFim).getTime()));
						}
					}
				} catch (Exception e) {
					erro.addProperty("CODEMP", codEmp);
					erro.addProperty("CODFUNC", codFunc);
					erro.addProperty("ERRO", e.getMessage());
					erros.add(erro);
					continue;
				}

				// All remaining vacation adjustments of this block need an end date.
				if (dtFim != null) {
					if (motivoAfastamentoAcidenteTrabalho.equals(codMotAfast)
							|| motivoAfastamentoAcidenteNaoRelacionadoTrabalho.equals(codMotAfast)) {
						QuitacaoFeriasHelper helper = new QuitacaoFeriasHelper(jdbc);
						helper.atualizarDataLimiteGozoFerias(codEmp, codFunc, TimeUtils.buildTimestamp(dtIni),
								TimeUtils.buildTimestamp(dtFim));

						Timestamp dtFimPerAquiQuitado = primeiroPeriodoQuitadoAposAfast(jdbc, codFunc, codEmp,
								TimeUtils.buildTimestamp(dtIni));

						// Verifica se existe um periodo quitado apos a data
						// inicial do afastamento
						if (dtFimPerAquiQuitado != null) {
							if (!temFeriasVencidasAntes(jdbc, codFunc, codEmp, dtFimPerAquiQuitado)) {
								Timestamp dtIniAquiQuitado = TimeUtils
										.dataAddDay(TimeUtils.buildTimestamp(dtFim), 1);

								PeriodoAquisitivo periodo = new PeriodoAquisitivo();
								periodo.setCODEMP(codEmp);
								periodo.setCODFUNC(codFunc);
								periodo.setDTINIAQUI(dtIniAquiQuitado);
								// Here the acquisition period ends exactly one year after its
								// start, whereas updateOcorrencia subtracts a day: a start on day
								// 11 ends on day 11 of the following year.
								periodo.setDTFINAQUI(TimeUtils.dataAddYear(dtIniAquiQuitado, 1));
								quitacaoHelper.geraNovoPeriodoTFPFER(periodo);
							}
						}

						// The end date is parsed through sdf, so DTFINAQUI is set to midnight of
						// the end day.
						updatePeriodoQuitadoAnterior(jdbc, codEmp, codFunc, new Timestamp(sdf.parse(dtFim).getTime()),
								nuocor);
					}

					// When OcorrenciaHelper.perdeFerias returns true, a Ferias for this employee
					// with start and DTFINAQUI on the occurrence start is passed to quitaFerias
					// together with the occurrence range.
					Boolean perdeFerias = OcorrenciaHelper.perdeFerias(jdbc, codHist,
							new Timestamp(sdf.parse(dtIni).getTime()), new Timestamp(sdf.parse(dtFim).getTime()),
							nuocor);
					if (perdeFerias) {
						Ferias ferias = new Ferias(codEmp, codFunc, new Timestamp(sdf.parse(dtIni).getTime()),
								null);
						ferias.setDTFINAQUI(new Timestamp(sdf.parse(dtIni).getTime()));
						OcorrenciaHelper.quitaFerias(jdbc, ferias, new Timestamp(sdf.parse(dtIni).getTime()),
								new Timestamp(sdf.parse(dtFim).getTime()));
					}

				}

				// Given a vacation occurrence number, that occurrence is made to end the day
				// before the new one starts and the vacation is re-linked to the new NUOCOR: a
				// start on day 15 ends the vacation on day 14.
				if (nuoCorFerias != null) {
					Timestamp dtIniMenos1 = new Timestamp(sdf.parse(dtIni).getTime());
					Calendar cal = Calendar.getInstance();
					cal.setTime(dtIniMenos1);
					cal.add(Calendar.DAY_OF_WEEK, -1);
					dtIniMenos1.setTime(cal.getTime().getTime());

					OcorrenciaHelper.atualizaOcorrenciaFerias(jdbc, nuoCorFerias, null, dtIniMenos1);
					OcorrenciaHelper.atualizaFerias(jdbc, nuoCorFerias, nuocor, dtIniMenos1);

				}

				// This branch needs an end date: parsing a null dtFim throws, and the outer catch
				// stops the remaining employees. The linked vacation restarts the day after dtFim,
				// and a new vacation occurrence covers its NUMDIASFER days.
				if (nuoCorLicenGestanteAnterior != null) {
					Timestamp dtFerias = new Timestamp(sdf.parse(dtFim).getTime());
					Calendar cal = Calendar.getInstance();
					cal.setTime(dtFerias);
					cal.add(Calendar.DAY_OF_WEEK, 1);
					dtFerias.setTime(cal.getTime().getTime());

					Ferias ferias = OcorrenciaHelper.atualizaDataFeriasByNuoCorLicGest(nuoCorLicenGestanteAnterior,
							dtFerias);
					Timestamp dtInicial = new Timestamp(ferias.getDTSAIDA().getTime());
					Timestamp dtFinal = new Timestamp(ferias.getDTSAIDA().getTime());
					Calendar cal2 = Calendar.getInstance();
					cal2.setTime(dtFinal);
					cal2.add(Calendar.DAY_OF_WEEK, ferias.getNUMDIASFER().intValue());
					dtFinal.setTime(cal2.getTime().getTime());

					BigDecimal newNuoCor = OcorrenciaHelper.novaOcorrenciaDeFerias(codEmp, codFunc, dtInicial,
							dtFinal);

					// The Ferias row is re-pointed to the vacation occurrence just created.
					ferias.setNUOCOR(newNuoCor);
					ferias.updateByPK(jdbc);

					// jsonFerias is shared across the loop, so the response carries the dates of
					// the last employee that passed through this branch.
					jsonFerias.addProperty("dtInicial", dtInicial.toString());
					jsonFerias.addProperty("dtFinal", dtFinal.toString());
				}

				// For motive 35 with situation G and no previous leave link, an extension ending
				// the day before this start moves the last vacation to begin the day after dtFim,
				// updating DTSAIDA, DTPREVISTA and its occurrence range; an end date is required
				// here as well.
				if ("35".equals(codMotAfast) && "G".equals(situacao) && nuoCorLicenGestanteAnterior == null) {
					Timestamp dtProrrogacao = new Timestamp(sdf.parse(dtIni).getTime());
					Calendar calPro = Calendar.getInstance();
					calPro.setTime(dtProrrogacao);
					calPro.add(Calendar.DAY_OF_WEEK, -1);
					dtProrrogacao.setTime(calPro.getTime().getTime());

					Boolean existeProrrogacaoEmAndamento = OcorrenciaHelper
							.buscaOcorrenciaDeProrrogacaoLicGest(jdbc, codFunc, codEmp, dtProrrogacao);

					if (existeProrrogacaoEmAndamento) {
						String nuoCorUltimaOcorFerias = OcorrenciaHelper.buscaUltimaOcorrenciaFerias(jdbc,
								codFunc, codEmp);

						Ferias ferias = Ferias.findByNuocor(jdbc, nuoCorUltimaOcorFerias);
						Timestamp dtInicioFerias = new Timestamp(sdf.parse(dtFim).getTime());
						Calendar cal = Calendar.getInstance();
						cal.setTime(dtInicioFerias);
						cal.add(Calendar.DAY_OF_WEEK, 1);
						dtInicioFerias.setTime(cal.getTime().getTime());
						Timestamp dtFimFerias = new Timestamp(dtInicioFerias.getTime());

						Calendar cal2 = Calendar.getInstance();
						cal2.setTime(dtFimFerias);
						cal2.add(Calendar.DAY_OF_WEEK, ferias.getNUMDIASFER().intValue());
						dtFimFerias.setTime(cal2.getTime().getTime());

						ferias.setDTSAIDA(dtInicioFerias);
						ferias.setDTPREVISTA(dtInicioFerias);
						ferias.updateByPK(jdbc);

						OcorrenciaHelper.atualizaOcorrenciaFerias(jdbc, nuoCorUltimaOcorFerias, dtInicioFerias,
								dtFimFerias);
					}
				}
			}

		} catch (Exception e) {
			// An exception outside the per-employee catches is rethrown after the session closes;
			// the entry point then marks the transaction rollback-only.
			e.printStackTrace();
			throw e;
		} finally {
			jdbc.closeSession();
			JapeSession.close(hnd);
		}

		// Certificates are saved only after this session is closed, in saveAtestado's own session,
		// and only for employees whose occurrence was created.
		if (requestBody.has("funcsComAtestado")) {
			JsonArray funcsComAtestado = JsonUtils.getJsonArray(requestBody, "funcsComAtestado");
			if (funcsComAtestado.size() > 0) {
				saveAtestado(funcsComAtestado, nuOcorGerados);
			}
		}

		JsonObject returnObj = new JsonObject();
		returnObj.add("erros", erros);
		returnObj.add("ocorrenciasGeradas", ocorrenciasGeradas);
		returnObj.add("ferias", jsonFerias);

		return returnObj;
	}

	/**
	 * Returns true when the TFPFUN situation is 0 or 8; an employee with no TFPFUN row returns
	 * false. It opens and closes a wrapper session itself, without a JapeSession.
	 */
	private boolean verificaDemitidoTransferido(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		boolean demitidoOuAfastado = false;
		JdbcWrapper jdbc = null;

		try {

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT SITUACAO FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			res = sql.executeQuery();

			if (res.next()) {
				String situacao = res.getString("SITUACAO");

				demitidoOuAfastado = "0".equals(situacao) || "8".equals(situacao);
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
			JdbcWrapper.closeSession(jdbc);
		}
		return demitidoOuAfastado;
	}

	/**
	 * Inserts one TFPATT certificate per entry whose CODEMP-CODFUNC key is in the map; NUATT
	 * starts at the table MAX plus one and grows by one per insert, so with MAX 7 two certificates
	 * get 8 and 9, and skipped entries use no number.
	 */
	private void saveAtestado(JsonArray funcsComAtestado, HashMap<String, BigDecimal> nuOcorGerados) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		ResultSet resUf = null;
		NativeSql sqlUF = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);

			sql.appendSql("SELECT MAX(NUATT) AS NUATT FROM TFPATT");
			res = sql.executeQuery();
			BigDecimal nuAtt = BigDecimal.ZERO;
			if (res.next()) {
				nuAtt = res.getBigDecimal("NUATT");
				if (nuAtt == null) {
					nuAtt = BigDecimal.ZERO;
				}
			}

			nuAtt = nuAtt.add(BigDecimal.ONE);

			res.close();
			sql.resetSqlBuf();

			sql.appendSql("INSERT INTO TFPATT (NUOCOR, NUATT, IDEOC, CODCID, DIASAFASTAMENTO, EMITENTE, NROC, UFOC, ESPECIALIDADE)");
			sql.appendSql(
					" VALUES (:NUOCOR, :NUATT, :IDEOC, :CODCID, :DIASAFASTAMENTO, :EMITENTE, :NROC, :UFOC, :ESPECIALIDADE)");

			// A second reusable statement looks up the UF text for each certificate's state code,
			// with its parameters cleared before each run.
			sqlUF = new NativeSql(jdbc);
			sqlUF.setReuseStatements(true);
			sqlUF.appendSql("SELECT UF FROM TSIUFS WHERE CODUF = :CODUF");

			for (JsonElement funcComAtestado : funcsComAtestado) {
				JsonObject func = funcComAtestado.getAsJsonObject();
				JsonObject atestado = JsonUtils.getJsonObject(func, "ATESTADO");
				BigDecimal nuOcor = nuOcorGerados
						.get(JsonUtils.getBigDecimal(func, "CODEMP") + "-" + JsonUtils.getBigDecimal(func, "CODFUNC"));
				// Entries for employees whose occurrence failed or was skipped have no number in
				// the map and are ignored.
				if (nuOcor == null) {
					continue;
				}

				// The insert's parameters are not cleared between iterations, but every one is
				// rebound each time, so nothing carries over from the previous certificate.
				sql.setNamedParameter("NUOCOR", nuOcor);
				sql.setNamedParameter("NUATT", nuAtt);

				if (atestado.has("IDEOC") && !atestado.get("IDEOC").isJsonNull()) {
					sql.setNamedParameter("IDEOC", JsonUtils.getBigDecimal(atestado, "IDEOC"));
				} else {
					sql.setNamedParameter("IDEOC", null);
				}
				if (atestado.has("CODCID") && !atestado.get("CODCID").isJsonNull()) {
					sql.setNamedParameter("CODCID", JsonUtils.getString(atestado, "CODCID"));
				} else {
					sql.setNamedParameter("CODCID", null);
				}
				if (atestado.has("DIASAFASTAMENTO") && !atestado.get("DIASAFASTAMENTO").isJsonNull()) {
					sql.setNamedParameter("DIASAFASTAMENTO",
							JsonUtils.getBigDecimal(atestado, "DIASAFASTAMENTO"));
				} else {
					sql.setNamedParameter("DIASAFASTAMENTO", null);
				}
				if (atestado.has("EMITENTE") && !atestado.get("EMITENTE").isJsonNull()) {
					sql.setNamedParameter("EMITENTE", JsonUtils.getString(atestado, "EMITENTE"));
				} else {
					sql.setNamedParameter("EMITENTE", null);
				}
				if (atestado.has("NROC") && !atestado.get("NROC").isJsonNull()) {
					sql.setNamedParameter("NROC", JsonUtils.getString(atestado, "NROC"));
				} else {
					sql.setNamedParameter("NROC", null);
				}
				if (atestado.has("UFOC") && !atestado.get("UFOC").isJsonNull()) {

					sqlUF.cleanParameters();
					// The state code is read as an int before the lookup; an empty or unknown
					// result stores UFOC as null.
					int uFOC = JsonUtils.getInt(atestado, "UFOC");
					sqlUF.setNamedParameter("CODUF", uFOC);
					String UF = null;

					resUf = sqlUF.executeQuery();

					if (resUf.next()) {
						UF = resUf.getString("UF");
					}

					if (UF != null && !UF.isEmpty()) {
						sql.setNamedParameter("UFOC", UF);
					} else {
						sql.setNamedParameter("UFOC", null);
					}

					resUf.close();

				} else {
					sql.setNamedParameter("UFOC", null);
				}
				if (atestado.has("ESPECIALIDADE") && !atestado.get("ESPECIALIDADE").isJsonNull()) {
					sql.setNamedParameter("ESPECIALIDADE", JsonUtils.getString(atestado, "ESPECIALIDADE"));
				} else {
					sql.setNamedParameter("ESPECIALIDADE", null);
				}

				sql.executeUpdate();
				nuAtt = nuAtt.add(BigDecimal.ONE);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (res != null) {
				try {
					res.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				res = null;
			}
			if (resUf != null) {
				try {
					resUf.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				resUf = null;
			}
			if (sqlUF != null) {
				NativeSql.releaseResources(sqlUF);
				sqlUF = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	/**
	 * The next occurrence number is MAX(NUOCOR) plus one, or 1 when TFPOCO is empty and the
	 * maximum is null.
	 */
	private BigDecimal getMaxNuOco(JdbcWrapper jdbc) throws Exception {
		BigDecimal result = null;
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT MAX(NUOCOR) AS MAX FROM TFPOCO");
		ResultSet res = sql.executeQuery();
		if (res.next()) {
			BigDecimal max = res.getBigDecimal("MAX");
			if (max != null) {
				result = max.add(BigDecimal.ONE);
			}
		}
		if (result == null) {
			result = BigDecimal.ONE;
		}
		res.close();
		NativeSql.releaseResources(sql);
		return result;
	}

	private BigDecimal getNewSituacao(String situacao) {
		// String.contains accepts any substring of ADGMSYW, including the empty string or a run
		// such as DG; those match no branch below and end as null, as do letters outside the list,
		// and a null letter makes contains throw. The mapping is S to 2, A to 3, M to 4, G and W
		// to 5, D to 6, Y to 9.
		if (!"ADGMSYW".contains(situacao)) {
			return null;
		} else if ("S".equals(situacao)) {
			return new BigDecimal(2);
		} else if ("A".equals(situacao)) {
			return new BigDecimal(3);
		} else if ("M".equals(situacao)) {
			return new BigDecimal(4);
		} else if ("G".equals(situacao)) {
			return new BigDecimal(5);
		} else if ("W".equals(situacao)) {
			return new BigDecimal(5);
		} else if ("D".equals(situacao)) {
			return new BigDecimal(6);
		} else if ("Y".equals(situacao)) {
			return new BigDecimal(9);
		}
		return null;
	}

	/**
	 * Marks the employee as absent: SITUACAO becomes newSit, DTAFASTAMENTO the start, and
	 * CAUSAAFAST, AFASTFGTS and AFASTRAIS are copied from the TFPHIS row; MAX only reduces each
	 * subquery to one value for the single code.
	 */
	public void updateResult(JdbcWrapper jdbc, BigDecimal newSit, BigDecimal codFunc, BigDecimal codEmp,
			BigDecimal codHist, Timestamp dtIni) throws Exception {
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(" UPDATE TFPFUN SET SITUACAO=:SITUACAO, ");
			sql.appendSql(
					" CAUSAAFAST = (SELECT MAX(CODAFACAUSA) FROM TFPHIS HIS WHERE CODHISTOCOR = :CODHIS), ");
			sql.appendSql(" AFASTFGTS = (SELECT MAX(CODAFAST) FROM TFPHIS HIS WHERE CODHISTOCOR = :CODHIS), ");
			sql.appendSql(" DTAFASTAMENTO = :DTINI, ");
			sql.appendSql(
					" AFASTRAIS = (SELECT MAX(CODAFARAIS) FROM TFPHIS HIS WHERE CODHISTOCOR = :CODHIS) ");
			sql.appendSql(" WHERE CODFUNC=:CODFUNC AND CODEMP=:CODEMP ");
			sql.setNamedParameter("CODHIS", codHist);
			sql.setNamedParameter("DTINI", dtIni);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("SITUACAO", newSit);
			// A false result from executeUpdate raises the registered PES_E00150 error, which
			// lancaOcorrencias reports as that employee's error.
			if (!sql.executeUpdate()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00150",
						new Exception("Erro ao atualizar status do funcionario"));
			}
			System.out.println("Funcionário (func: " + codFunc + ", emp: " + codEmp + ") afastado");
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
			sql = null;
		}
	}

	/**
	 * Lists the TFPAFA motives of the requested TIPTAB, ordered by CODAFAST descending through the
	 * provider, as objects with data, value and tipTab.
	 */
	private JsonObject getMotivoAfast(JsonObject jsonInfo, JdbcWrapper jdbc, String tipo) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		JsonArray list = new JsonArray();
		FolhaSqlProvider sqlProvider = null;
		JsonObject result = new JsonObject();
		StringBuilder stringBuilder = new StringBuilder();
		try {
			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect()
					.setOracle(jdbc.isOracle()).build();

			stringBuilder.append("SELECT CODAFAST, DESCRAFAST, TIPTAB FROM TFPAFA ");
			stringBuilder.append(" WHERE TIPTAB = :TIPO");

			sqlProvider.setNamedParameter("TIPO", tipo);
			sqlProvider.setOrderCondition("CODAFAST DESC");
			sqlProvider.setSqlStatement(stringBuilder.toString());
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();
			while (res.next()) {
				JsonObject json = new JsonObject();
				json.addProperty("data", res.getString("CODAFAST"));
				json.addProperty("value", res.getString("DESCRAFAST"));
				json.addProperty("tipTab", res.getString("TIPTAB"));
				list.add(json);
			}
			result = FolhaReturnObject.createSuccessReturnObject("motivos", list, sqlProvider);
		} catch (Exception e) {
			// Errors become a failure object returned to the caller rather than an exception.
			e.printStackTrace();
			result = FolhaReturnObject
					.createExceptionReturnObject("#Falha# ao carregar os tipos de afastamento.", e);
			return result;
		} finally {
			if (res != null) {
				try {
					res.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				res = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return result;
	}

	/**
	 * Copies every TFPHIS column of the history code into JSON, plus the TFPAFA descriptions of
	 * its CODAFAST, CODAFARAIS and CODAFACAUSA codes, matched with TIPTAB F, R and C respectively.
	 */
	private JsonObject getAfastamento(JdbcWrapper jdbc, BigDecimal codHis) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject his = new JsonObject();
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT HIS.*, ");
			sql.appendSql(
					"(SELECT AFA.DESCRAFAST FROM TFPAFA AFA WHERE AFA.CODAFAST=HIS.CODAFAST AND AFA.TIPTAB = 'F') AS DESCRAFAST, ");
			sql.appendSql(
					"(SELECT AFA.DESCRAFAST FROM TFPAFA AFA WHERE AFA.CODAFAST=HIS.CODAFARAIS AND AFA.TIPTAB = 'R') AS DESCRAFASTRAIS, ");
			sql.appendSql(
					"(SELECT AFA.DESCRAFAST FROM TFPAFA AFA WHERE AFA.CODAFAST=HIS.CODAFACAUSA AND AFA.TIPTAB = 'C') AS DESCRAFASCAUSA ");
			sql.appendSql("FROM TFPHIS HIS WHERE HIS.CODHISTOCOR=:CODHISTOCOR");
			sql.setNamedParameter("CODHISTOCOR", codHis);
			res = sql.executeQuery();
			if (res.next()) {
				// Both lists are matched with indexOf on the pipe-separated string, so a column
				// counts as listed when its name occurs anywhere inside it; a column named AVISO
				// would be treated as a boolean because it is part of ABATEAVISOPREVIO.
				String exclude = "COR|APELIDO|DTALTER|RNUM";
				String booleans = "FALTA|BAIXAPROVISAO|ABSENTEISMO|OCORRENCIAAFDT|DIREITOADN|QUITAFERLICREM|REAJSALSIND|ANEXOOBRIGATORIO|APARECEPORTAL|REDUZDIASTRAB|INDENIZAESTAB|ABATEAVISOPREVIO";
				ResultSetMetaData meta = res.getMetaData();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					String column = meta.getColumnName(i);
					String type = meta.getColumnTypeName(i);
					if (booleans.indexOf(column) != -1) {
						String val = res.getString(column);
						// Flags become true only for S; N, any other value and null become false.
						his.addProperty(column, (val != null) ? val.equals("S") : false);
					} else if (exclude.indexOf(column) == -1) {
						// Type names containing NUMBER or INT are sent as numbers, everything else
						// as strings.
						if (type.indexOf("NUMBER") != -1 || type.indexOf("INT") != -1) {
							his.addProperty(column, res.getBigDecimal(column));
						} else {
							his.addProperty(column, res.getString(column));
						}
					}
				}
			} else {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01325",
						new Exception("Não foi possivel encontrar esta ocorrencia: " + codHis));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (res != null) {
				try {
					res.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				res = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return his;
	}

	/**
	 * Lists an employee's occurrences from VGF_TFPOCO_TFPOCORJS joined to TFPHIS through the
	 * provider, and adds to each row its EHIMUTAVEL flag, certificate, attachments and the
	 * isLicencaGestanteFerias result as popUpProrrogacao.
	 */
	private JsonObject getFuncOco(JdbcWrapper jdbc, JsonObject jsonInfo, BigDecimal codFunc, BigDecimal codEmp)
			throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject result = new JsonObject();
		FolhaSqlProvider sqlProvider = null;
		try {
			JsonArray list = new JsonArray();
			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect()
					.setOracle(jdbc.isOracle()).build();

			StringBuilder query = new StringBuilder();
			query.append("SELECT OCO.*, HIS.DESCRHISTOCOR, HIS.AFASTAMENTO, HIS.CODMOTAFAST, ");
			// NOMEUSU shows the linked employee's name when the TSIUSU user has a CODFUNC,
			// otherwise the user name.
			query.append("\t(SELECT (CASE ");
			query.append(
					"\t\tWHEN USU.CODFUNC IS NOT NULL THEN (SELECT FUN.NOMEFUNC FROM TFPFUN FUN WHERE FUN.CODFUNC=USU.CODFUNC AND FUN.CODEMP=USU.CODEMP) ");
			query.append("\t\tELSE USU.NOMEUSU END");
			query.append("\t) AS NOMEUSU FROM TSIUSU USU WHERE USU.CODUSU=OCO.CODUSU");
			query.append(") AS NOMEUSU, ");
			query.append(
					"(SELECT FUN.SITUACAO FROM TFPFUN FUN WHERE FUN.CODEMP = OCO.CODEMP AND FUN.CODFUNC = OCO.CODFUNC) AS SITUACAO ");
			query.append("FROM VGF_TFPOCO_TFPOCORJS OCO INNER JOIN TFPHIS HIS ");
			query.append("ON OCO.CODHISTOCOR=HIS.CODHISTOCOR ");
			query.append("WHERE CODFUNC=:CODFUNC AND CODEMP=:CODEMP");
			sqlProvider.setSqlStatement(query.toString());
			sqlProvider.setNamedParameter("CODFUNC", codFunc);
			sqlProvider.setNamedParameter("CODEMP", codEmp);
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();

			while (res.next()) {
				JsonObject json = new JsonObject();
				String exclude = "DTALTER|RNUM|IMAGEM";
				String booleans = "RECORRENTE|DIGITADO|INDEFEITORETRO|REAJUSTECCT|ENVESOCIAL";
				ResultSetMetaData meta = res.getMetaData();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					// Column and type names are upper-cased so the lists and type checks below
					// work whatever case the driver reports.
					String column = meta.getColumnName(i).toUpperCase();
					String type = meta.getColumnTypeName(i).toUpperCase();

					if (booleans.indexOf(column) != -1) {
						String val = res.getString(column);
						json.addProperty(column, (val != null) ? val.equals("S") : false);
					} else if (exclude.indexOf(column) == -1) {
						// Only an exact NUMBER type becomes a JSON number, unlike getAfastamento,
						// which also accepts INT; dates are sent formatted by formataDDMMYYYY and
						// other strings trimmed.
						if (type.equals("NUMBER")) {
							json.addProperty(column, res.getBigDecimal(column));
						} else if (type.equals("DATE") || type.equals("DATETIME") || type.equals("TIMESTAMP")) {
							Date dt = res.getDate(column);
							String val = null;

							if (dt != null) {
								val = TimeUtils.formataDDMMYYYY(dt);
							}

							json.addProperty(column, val);
						} else {
							json.addProperty(column,
									(res.getString(column) != null) ? res.getString(column).trim() : null);
						}
					}
				}

				// The dates are read back from the formatted strings just written, then the start
				// is reduced to its month start for the same closed-payroll check used by
				// deleteOco.
				Timestamp dtIniOcor = JsonUtils.getTimestamp(json, "DTINICOCOR");
				Timestamp dtFimOcor = JsonUtils.getTimestamp(json, "DTFINALOCOR");
				Timestamp referencia = TimeUtils.getMonthStart(dtIniOcor);
				BigDecimal codHistOcor = JsonUtils.getBigDecimal(json, "CODHISTOCOR");

				// validaEditarExcluirOcoFolha runs once per row, each time in its own session, and
				// its answer is sent as EHIMUTAVEL.
				if (validaEditarExcluirOcoFolha(referencia, dtFimOcor, codEmp, codFunc, codHistOcor)) {
					json.addProperty("EHIMUTAVEL", true);
				} else {
					json.addProperty("EHIMUTAVEL", false);
				}

				BigDecimal nuOcor = JsonUtils.getBigDecimal(json, "NUOCOR");

				// The first certificate and all attachments of the occurrence are attached to each
				// row; EXISTE_ATESTADO tells whether a certificate was found.
				JsonObject atestado = getAtestado(jdbc, nuOcor);
				JsonArray anexos = getAnexos(jdbc, nuOcor);
				if (atestado != null) {
					json.addProperty("EXISTE_ATESTADO", true);
					json.add("atestado", atestado);
				} else {
					json.addProperty("EXISTE_ATESTADO", false);
				}
				// CODMOTAFAST is read as an int from the result set for the helper call.
				json.addProperty("popUpProrrogacao", OcorrenciaHelper.isLicencaGestanteFerias(jdbc, codEmp, codFunc,
						nuOcor, res.getInt("CODMOTAFAST")));
				// Overrides whatever the column loop wrote for SITUACAO with its plain string
				// value.
				json.addProperty("SITUACAO", res.getString("SITUACAO"));

				json.add("anexos", anexos);
				list.add(json);
			}
			result = FolhaReturnObject.createSuccessReturnObject("ocorrencias", list, sqlProvider);
		} catch (Exception e) {
			// Errors produce a failure object returned normally, so the getFuncOco entry point
			// never sets the rollback mark for them.
			e.printStackTrace();
			result = FolhaReturnObject.createExceptionReturnObject("Erro ao trazer ocorrências", e);
			return result;
		} finally {
			if (res != null) {
				try {
					res.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				res = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return result;
	}

	/**
	 * Returns the first TFPATT row of the occurrence, or null when there is none; UFOC is turned
	 * back from the stored UF text into the TSIUFS code, the reverse of updateAtestado and
	 * saveAtestado.
	 */
	private JsonObject getAtestado(JdbcWrapper jdbc, BigDecimal codOcor) throws Exception {
		JsonObject atestado = null;
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT NUATT, IDEOC, CODCID, DIASAFASTAMENTO, EMITENTE, NROC, ESPECIALIDADE");
			sql.appendSql(", (SELECT CODUF FROM TSIUFS WHERE UF = ATT.UFOC) AS UFOC");
			sql.appendSql(" FROM TFPATT ATT WHERE NUOCOR = :NUOCOR");
			sql.setNamedParameter("NUOCOR", codOcor);
			res = sql.executeQuery();
			if (res.next()) {
				atestado = new JsonObject();
				atestado.addProperty("NUATT", res.getBigDecimal("NUATT"));
				atestado.addProperty("IDEOC", res.getBigDecimal("IDEOC"));
				atestado.addProperty("CODCID", res.getString("CODCID"));
				atestado.addProperty("DIASAFASTAMENTO", res.getBigDecimal("DIASAFASTAMENTO"));
				atestado.addProperty("EMITENTE", res.getString("EMITENTE"));
				atestado.addProperty("NROC", res.getString("NROC"));
				atestado.addProperty("UFOC", res.getString("UFOC"));
				atestado.addProperty("ESPECIALIDADE", res.getString("ESPECIALIDADE"));
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (res != null) {
				try {
					res.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				res = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return atestado;
	}

	/**
	 * Inserts a new TFPHIS row when codHist is null, otherwise updates that row; both statements
	 * bind the same named fields, and each boolean flag is stored as S or N.
	 */
	private boolean salvaTFPHIS(JdbcWrapper jdbc, BigDecimal codHist, JsonObject hist) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		boolean updated = false;
		try {
			if (codHist == null) {
				sql.appendSql(
						"INSERT INTO TFPHIS (DESCRHISTOCOR, AFASTAMENTO, FALTA, DTALTER, CODAFARAIS, CODAFACAUSA, BAIXAPROVISAO, ABSENTEISMO, TIPREG, ");
				sql.appendSql(
						"OCORRENCIAAFDT, DIREITOADN, QUITAFERLICREM, REAJSALSIND, ANEXOOBRIGATORIO, REDUZDIASTRAB, ABATEAVISOPREVIO, CODMOTAFAST, INDENIZAESTAB, QTDMESESESTAB, ");
				sql.appendSql("APARECEPORTAL, CODHISTOCOR, TIPTAB, CODAFAST) VALUES ");
				sql.appendSql(
						"(:DESCRHISTOCOR, :AFASTAMENTO, :FALTA, :DTALTER, :CODAFARAIS, :CODAFACAUSA, :BAIXAPROVISAO, :ABSENTEISMO, :TIPREG, ");
				sql.appendSql(
						":OCORRENCIAAFDT, :DIREITOADN, :QUITAFERLICREM, :REAJSALSIND, :ANEXOOBRIGATORIO, :REDUZDIASTRAB, :ABATEAVISOPREVIO, :CODMOTAFAST, :INDENIZAESTAB, :QTDMESESESTAB, ");
				// New rows are always created with TIPTAB F; updates leave TIPTAB as stored.
				sql.appendSql(":APARECEPORTAL, :CODHISTOCOR, 'F', :CODAFAST)");
				// The new code is MAX(CODHISTOCOR) plus one and is kept in newCodHistOcor before
				// the insert runs, for salvaOcorrencia to return.
				newCodHistOcor = getLastCodHis(jdbc);
				sql.setNamedParameter("CODHISTOCOR", newCodHistOcor);
			} else {
				sql.appendSql(
						"UPDATE TFPHIS SET DESCRHISTOCOR=:DESCRHISTOCOR, AFASTAMENTO=:AFASTAMENTO, FALTA=:FALTA, DTALTER=:DTALTER, ");
				sql.appendSql(
						"CODAFARAIS=:CODAFARAIS, CODAFACAUSA=:CODAFACAUSA, BAIXAPROVISAO=:BAIXAPROVISAO, ABSENTEISMO=:ABSENTEISMO, TIPREG=:TIPREG, ");
				sql.appendSql(
						"OCORRENCIAAFDT=:OCORRENCIAAFDT, DIREITOADN=:DIREITOADN, QUITAFERLICREM=:QUITAFERLICREM, REAJSALSIND=:REAJSALSIND, ANEXOOBRIGATORIO = :ANEXOOBRIGATORIO, REDUZDIASTRAB=:REDUZDIASTRAB, ");
				sql.appendSql(
						"ABATEAVISOPREVIO=:ABATEAVISOPREVIO, CODMOTAFAST=:CODMOTAFAST, INDENIZAESTAB=:INDENIZAESTAB, QTDMESESESTAB=:QTDMESESESTAB, ");
				sql.appendSql("APARECEPORTAL=:APARECEPORTAL, CODAFAST=:CODAFAST WHERE CODHISTOCOR=:CODHISTOCOR");
				sql.setNamedParameter("CODHISTOCOR", codHist);
			}
			sql.setNamedParameter("DESCRHISTOCOR", JsonUtils.getString(hist, "DESCRHISTOCOR"));
			sql.setNamedParameter("AFASTAMENTO", JsonUtils.getString(hist, "AFASTAMENTO"));
			sql.setNamedParameter("FALTA", (JsonUtils.getBoolean(hist, "FALTA")) ? "S" : "N");
			sql.setNamedParameter("DTALTER", TimeUtils.getNow());
			sql.setNamedParameter("CODAFARAIS", JsonUtils.getBigDecimal(hist, "CODAFARAIS"));
			sql.setNamedParameter("CODAFACAUSA", JsonUtils.getBigDecimal(hist, "CODAFACAUSA"));
			sql.setNamedParameter("BAIXAPROVISAO", (JsonUtils.getBoolean(hist, "BAIXAPROVISAO")) ? "S" : "N");
			sql.setNamedParameter("ABSENTEISMO", (JsonUtils.getBoolean(hist, "ABSENTEISMO")) ? "S" : "N");
			sql.setNamedParameter("TIPREG", JsonUtils.getString(hist, "TIPREG"));
			sql.setNamedParameter("OCORRENCIAAFDT", (JsonUtils.getBoolean(hist, "OCORRENCIAAFDT")) ? "S" : "N");
			sql.setNamedParameter("DIREITOADN", (JsonUtils.getBoolean(hist, "DIREITOADN")) ? "S" : "N");
			sql.setNamedParameter("QUITAFERLICREM", (JsonUtils.getBoolean(hist, "QUITAFERLICREM")) ? "S" : "N");
			sql.setNamedParameter("REAJSALSIND", (JsonUtils.getBoolean(hist, "REAJSALSIND")) ? "S" : "N");
			sql.setNamedParameter("ANEXOOBRIGATORIO", (JsonUtils.getBoolean(hist, "ANEXOOBRIGATORIO")) ? "S" : "N");
			sql.setNamedParameter("REDUZDIASTRAB", (JsonUtils.getBoolean(hist, "REDUZDIASTRAB")) ? "S" : "N");
			sql.setNamedParameter("ABATEAVISOPREVIO", (JsonUtils.getBoolean(hist, "ABATEAVISOPREVIO")) ? "S" : "N");
			sql.setNamedParameter("CODMOTAFAST", JsonUtils.getString(hist, "CODMOTAFAST"));
			sql.setNamedParameter("INDENIZAESTAB", (JsonUtils.getBoolean(hist, "INDENIZAESTAB")) ? "S" : "N");
			sql.setNamedParameter("QTDMESESESTAB", JsonUtils.getBigDecimal(hist, "QTDMESESESTAB"));
			sql.setNamedParameter("APARECEPORTAL", (JsonUtils.getBoolean(hist, "APARECEPORTAL")) ? "S" : "N");
			sql.setNamedParameter("CODAFAST", JsonUtils.getBigDecimal(hist, "CODAFAST"));
			updated = sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return updated;
	}

	/**
	 * Returns MAX(CODHISTOCOR) plus one, or 1 when TFPHIS is empty.
	 */
	private BigDecimal getLastCodHis(JdbcWrapper jdbc) {
		NativeSql sql = null;
		ResultSet res = null;
		BigDecimal result = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT MAX(CODHISTOCOR) AS MAX FROM TFPHIS");
			res = sql.executeQuery();
			res.next();
			result = res.getBigDecimal("MAX");

			if (result == null) {
				result = BigDecimal.ZERO;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (res != null) {
				try {
					res.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				res = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return result.add(BigDecimal.ONE);
	}

	/**
	 * Deletes a TFPHIS history type by CODHISTOCOR; failures are answered with the exception's own
	 * message and a rollback mark.
	 */
	public void excluirOcorrencia(ServiceContext ctx) throws Exception {
		EntityFacade dwfFacade;
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject response = new JsonObject();
		NativeSql sql = null;
		try {
			hnd = JapeSession.open();
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codHistOcor = requestBody.get("CODHISTOCOR").getAsBigDecimal();

			if (codHistOcor == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01326",
						new Exception("Não é possível remover a ocorrência, código inválido!"));
			}

			sql = new NativeSql(jdbc);

			sql.appendSql("DELETE FROM TFPHIS WHERE CODHISTOCOR = :CODHISTOCOR");

			sql.setNamedParameter("CODHISTOCOR", codHistOcor);

			sql.executeUpdate();

			response = FolhaReturnObject.createSuccessReturnObject();

		} catch (Exception e) {
			response = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			ctx.setJsonResponse(response);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Obtém a quantidade de dias de todas de ocorrências que estão dentro da
	 * via legal de 60 dias, ou seja, onsiderando os últimos 60 dias a partir
	 * da solicitacao. Quanto tiver recorrências de ocorrência o valor de dias
	 * continuos será somado.
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	public void getOcoMesmoCID60Dias(ServiceContext ctx) throws Exception {
		JdbcWrapper jdbc = null;
		JsonArray result = new JsonArray();
		JsonObject response = new JsonObject();
		NativeSql sql = null;
		ResultSet res = null;
		try {
			jdbc = DBUtils.openConnection();
			GregorianCalendar gregoriancalendar = new GregorianCalendar();
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			BigDecimal codHistOcor = JsonUtils.getBigDecimal(requestBody, "CODHISTOCOR");
			BigDecimal nuOcor = JsonUtils.getBigDecimal(requestBody, "NUOCOR");
			String dataInicioOcoStr = requestBody.get("DTINICOCOR").getAsString();

			Date dataInicioOco = new Date(sdf.parse(dataInicioOcoStr).getTime());

			gregoriancalendar.setTime(dataInicioOco);
			// The search window runs from 60 days before the start to the day before it: a start
			// on day 70 of a year gives day 10 through day 69.
			gregoriancalendar.add(Calendar.DAY_OF_MONTH, -60);

			Date dataInicioPeriodo = new Date(gregoriancalendar.getTime().getTime());

			gregoriancalendar.setTime(dataInicioOco);
			gregoriancalendar.add(Calendar.DAY_OF_MONTH, -1);

			Date dataFimPeriodo = new Date(gregoriancalendar.getTime().getTime());

			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			sql.appendSql(" SELECT ");
			sql.appendSql("   OCO.CODHISTOCOR, ");
			sql.appendSql("   OCO.DTINICOCOR, ");
			sql.appendSql("   OCO.DTFINALOCOR, ");
			sql.appendSql("   TRIM(OCO.DESCROCOR) AS DESCROCOR, ");
			sql.appendSql("   TRIM(HIS.DESCRHISTOCOR) AS DESCRHISTOCOR, ");
			sql.appendSql("   OCO.NUOCOR, ");
			// DIAS_AFAST passes the end plus one day to DIFFDAYS, while the recurrence subquery
			// below adds one to the DIFFDAYS result instead.
			sql.appendSql("   DIFFDAYS([OCO.DTFINALOCOR + 1], [OCO.DTINICOCOR]) AS DIAS_AFAST, ");
			sql.appendSql("   ( ");
			sql.appendSql("   \t\tSELECT ");
			sql.appendSql("   \t\t\tSUM(DIFFDAYS([OCO_REC.DTFINALOCOR], [OCO_REC.DTINICOCOR]) + 1) AS DIAS_AFAST ");
			sql.appendSql("   \t\tFROM ");
			sql.appendSql("   \t\t\tTFPOCO OCO_REC ");
			// DIAS_RECORRENTES sums the employee's occurrences that are flagged recurrent or
			// referenced by another occurrence's NUREINCID, limited to starts within 60 days
			// before the database's current date rather than before the requested start.
			sql.appendSql(
					"   \t\tWHERE ((OCO_REC.RECORRENTE = 'S') OR EXISTS (SELECT 1 FROM TFPOCO OCO_REC_SUB WHERE OCO_REC_SUB.NUREINCID = OCO_REC.NUOCOR)) ");
			sql.appendSql("   \t\t\tAND OCO_REC.CODFUNC = OCO.CODFUNC ");
			sql.appendSql("   \t\t\tAND OCO_REC.CODEMP = OCO.CODEMP ");
			sql.appendSql("   \t\t\tAND OCO_REC.DTINICOCOR BETWEEN DBDATE() - 60 AND DBDATE()) AS DIAS_RECORRENTES ");
			sql.appendSql(" FROM ");
			sql.appendSql("   TFPOCO OCO, ");
			sql.appendSql("   TFPHIS HIS ");
			sql.appendSql(" WHERE OCO.CODFUNC = :CODFUNC ");
			sql.appendSql(" AND OCO.CODEMP = :CODEMP ");

			// Excluding the occurrence being edited keeps it from being counted against itself.
			if (nuOcor != null) {
				sql.appendSql(" AND OCO.NUOCOR <> :NUOCOR ");
				sql.setNamedParameter("NUOCOR", nuOcor);
			}

			if (codHistOcor != null) {
				sql.appendSql(" AND OCO.CODHISTOCOR = :CODHISTOCOR ");
				sql.setNamedParameter("CODHISTOCOR", codHistOcor);
			}

			// An occurrence qualifies when its start or its end falls inside the window; one that
			// starts before the window and ends after it matches neither test.
			sql.appendSql(" AND ((OCO.DTINICOCOR BETWEEN :DATAINICIO AND :DATAFIM) OR (OCO.DTFINALOCOR BETWEEN :DATAINICIO AND :DATAFIM)) ");
			sql.appendSql(" AND OCO.CODHISTOCOR = HIS.CODHISTOCOR ");
			// Only history types with AFASTAMENTO A, D, T or 7 are considered, and occurrences
			// already referenced by another one through NUREINCID are left out.
			sql.appendSql(" AND HIS.AFASTAMENTO IN ('A', 'D', 'T', '7') ");
			sql.appendSql(" AND NOT EXISTS(SELECT 1 FROM TFPOCO WHERE NUREINCID = OCO.NUOCOR) ");
			sql.appendSql(" ORDER BY OCO.DTINICOCOR ");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DATAINICIO", dataInicioPeriodo);
			sql.setNamedParameter("DATAFIM", dataFimPeriodo);

			res = sql.executeQuery();

			while (res.next()) {
				JsonObject resultJson = new JsonObject();
				BigDecimal COD = res.getBigDecimal("CODHISTOCOR");
				String DESC = res.getString("DESCROCOR");
				Date INICIO = res.getDate("DTINICOCOR");
				Date FIM = res.getDate("DTFINALOCOR");
				String DESCOCO = res.getString("DESCRHISTOCOR");
				BigDecimal NUOCOR = res.getBigDecimal("NUOCOR");
				BigDecimal DIAS_AFAST = res.getBigDecimal("DIAS_AFAST");
				BigDecimal DIAS_RECORRENTES = res.getBigDecimal("DIAS_RECORRENTES");

				resultJson.addProperty("COD", COD);
				resultJson.addProperty("DESC", DESC);
				resultJson.addProperty("INICIO", INICIO.toString());
				resultJson.addProperty("DESCOCO", DESCOCO);
				resultJson.addProperty("NUOCOR", NUOCOR);
				resultJson.addProperty("DIAS_AFAST", DIAS_AFAST);
				resultJson.addProperty("DIAS_RECORRENTES", DIAS_RECORRENTES);

				// An open occurrence is sent with an empty FIM string.
				if (FIM != null) {
					resultJson.addProperty("FIM", FIM.toString());
				} else {
					resultJson.addProperty("FIM", "");
				}

				result.add(resultJson);
			}

			response = FolhaReturnObject.createSuccessReturnObject("reincidencias", result);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Errors are rethrown, so in that case the response written here is the empty object
			// created at the top.
			ctx.setJsonResponse(response);
			DBUtils.closeConnections(res, sql, jdbc);
		}
	}

	/**
	 * Delegates to EsocialHelper.geracaoS2230 and returns its error list; an exception is only
	 * printed, leaving resultObj null as the response.
	 */
	public void enviar2230(ServiceContext ctx) throws Exception {
		JsonArray erros = null;
		JsonObject resultObj = null;

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			JsonArray funcionarios = JsonUtils.getJsonArray(requestBody, "funcionarios");
			boolean gerarAnteriores = JsonUtils.getBoolean(requestBody, "gerarAnteriores");
			boolean gerarESocial = JsonUtils.getBoolean(requestBody, "gerarESocial");
			boolean ignoreAnteriores = JsonUtils.getBoolean(requestBody, "ignoreAnteriores");

			erros = EsocialHelper.geracaoS2230(codEmp, funcionarios, gerarAnteriores, ignoreAnteriores, gerarESocial);

			resultObj = FolhaReturnObject.createSuccessReturnObject();
			resultObj.add("erros", erros);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ctx.setJsonResponse(resultObj);
		}
	}

	/**
	 * Verifica se o funcionário está em período de férias em um determinado
	 * período de tempo.
	 */
	public void isFuncionarioEmPeriodoDeFerias(ServiceContext ctx) throws Exception {
		EntityFacade dwfFacade;
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		NativeSql sql = null;
		ResultSet res = null;
		try {
			hnd = JapeSession.open();
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			BigDecimal codFunc = JsonUtils.getBigDecimal(ctx.getJsonRequestBody(), "CODFUNC");
			BigDecimal codEmp = JsonUtils.getBigDecimal(ctx.getJsonRequestBody(), "CODEMP");
			String dtInicioPeriodo = JsonUtils.getString(ctx.getJsonRequestBody(), "DTINICIOPERIODO");
			JsonObject responseBody = new JsonObject();

			// Looks for an occurrence of an AFASTAMENTO F history type whose range contains the
			// given date; an occurrence with no end never matches, because the comparison with
			// null is not true.
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql("  TFPOCO.NUOCOR ");
			sql.appendSql(" FROM TFPOCO ");
			sql.appendSql(" INNER JOIN TFPHIS ON TFPHIS.CODHISTOCOR = TFPOCO.CODHISTOCOR ");
			sql.appendSql(" WHERE TFPOCO.CODFUNC = :CODFUNC ");
			sql.appendSql(" AND TFPOCO.CODEMP = :CODEMP ");
			sql.appendSql(" AND TFPOCO.DTINICOCOR <= :DTINICOCOR ");
			sql.appendSql(" AND TFPOCO.DTFINALOCOR >= :DTINICOCOR ");
			sql.appendSql(" AND TFPHIS.AFASTAMENTO = 'F' ");

			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("CODEMP", codEmp);
			// The date is bound as the raw string sent by the client.
			sql.setNamedParameter("DTINICOCOR", dtInicioPeriodo);

			res = sql.executeQuery();

			// Only the first match is returned; with none, result is an empty object.
			if (res.next()) {
				responseBody.addProperty("NUOCOR", res.getString("NUOCOR"));
			}

			res.close();

			json = FolhaReturnObject.createSuccessReturnObject("result", responseBody);
		} catch (Exception e) {
			json = FolhaReturnObject
					.createExceptionReturnObject("#Falha# ao verificar se o funcionario está em periodo de féria"
							+ "s.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			ctx.setJsonResponse(json);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns one object per TFPANXOCO row of the occurrence with name, type and base64 data; a
	 * blob that cannot be read is logged and its entry is still added, without data.
	 */
	private JsonArray getAnexos(JdbcWrapper jdbc, BigDecimal nuocor) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		JsonArray result = new JsonArray();
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TFPANXOCO WHERE NUOCOR = :NUOCOR");
			sql.setNamedParameter("NUOCOR", nuocor);
			sql.executeQuery();
			rs = sql.executeQuery();
			while (rs.next()) {
				JsonObject json = new JsonObject();
				json.addProperty("nuocor", rs.getString("NUOCOR"));
				json.addProperty("name", rs.getString("FILENAME"));
				json.addProperty("type", rs.getString("FILETYPE"));
				try {
					byte[] imgByte = FileUtils.getBlobAsByte(rs.getBlob("ANEXO"));
					json.addProperty("data", FileUtils.GetBase64(imgByte, rs.getString("FILETYPE")));
				} catch (Exception e) {
					System.err.println("Erro ao buscar os anexos da ocorrência: " + nuocor);
					e.printStackTrace();
				}
				result.add(json);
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

	public void pegaAnexos(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			JsonObject requestBody = ctx.getJsonRequestBody();
			// The key is lower-case nuocor here, matching the attachment objects returned by
			// getAnexos.
			BigDecimal nuocor = JsonUtils.getBigDecimal(requestBody, "nuocor");
			JsonArray anexos = getAnexos(jdbc, nuocor);
			result = FolhaReturnObject.createSuccessReturnObject("anexos", anexos);
		} catch (Exception e) {
			e.printStackTrace();
			// Errors are rethrown after the empty result is written in the finally block.
			throw e;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Deletes attachments by occurrence and file name; each element may carry its own nuocor,
	 * falling back to the nuOcor argument, and a null array deletes nothing.
	 */
	public static void deletaAnexos(JdbcWrapper jdbc, BigDecimal nuOcor, JsonArray anexos) throws Exception {
		NativeSql sql = null;
		try {
			if (anexos != null) {
				sql = new NativeSql(jdbc);
				sql.appendSql("DELETE FROM TFPANXOCO WHERE NUOCOR = :NUOCOR AND FILENAME = :FILENAME");
				sql.setReuseStatements(true);
				for (JsonElement jsonElement : anexos) {
					// Elements that are JSON null are skipped.
					if (jsonElement != null && jsonElement.isJsonNull()) {
						continue;
					}
					JsonObject json = jsonElement.getAsJsonObject();
					String fileName = JsonUtils.getString(json, "name");
					BigDecimal nuocor = JsonUtils.getBigDecimal(json, "nuocor");
					if (nuocor == null)
						nuocor = nuOcor;
					sql.setNamedParameter("NUOCOR", nuocor);
					sql.setNamedParameter("FILENAME", fileName);
					sql.executeUpdate();
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	public void apagaAnexos(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray anexos = JsonUtils.getJsonArray(requestBody, "anexos");
			// nuOcor is null here, so each element must carry its own nuocor to match a row; the
			// client always receives an empty object.
			deletaAnexos(jdbc, null, anexos);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}
}
