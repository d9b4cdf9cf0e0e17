/*
 * Payroll calculation step that runs as a Callable on a shared pool of ten threads and fills the
 * formula interpreter and the payroll context for one employer, employee and reference month.
 * Ordinary-sheet rows already stored for the employee are reloaded as payroll items and added into
 * the context bases, while complementary-flagged rows are deleted in their own transaction. For
 * suspension or reduced hours, a nested calculator runs a complementary calculation on a
 * one-payroll list and its events are turned into a keyed map. The methods share instance state:
 * the employer and employee codes, the reference, the JDBC wrapper, the context, the interpreter,
 * the parameters and the error list.
 */
package br.com.meldaria.pes.model.folha.reviewed;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.module.thread.ThreadPoolFactory;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.pes.model.folha.FormulaInterpreterFolha;
import br.com.meldaria.pes.model.folha.Payroll;
import br.com.meldaria.pes.model.folha.PayrollCalcParams;
import br.com.meldaria.pes.model.folha.PayrollItem;
import br.com.meldaria.pes.model.folha.PayrollResult;
import br.com.meldaria.pes.model.folha.avisos.FolhaExceptionData;
import br.com.meldaria.pes.model.folha.avisos.FolhaExceptionFactory;
import br.com.meldaria.pes.model.folha.domain.EventoFolhaComplementar;
import br.com.meldaria.pes.model.folha.interfaces.StatusSubject;
import br.com.meldaria.pes.model.folha.reviewed.providers.RegraCalculoProvider;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.CalculoHelper;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class CallableCalculatorReviewed implements Callable<PayrollResult>, StatusSubject {
	/**
	 * Static, so every instance shares these ten threads; the nested complementary calculation is
	 * submitted to this same pool and then awaited with get().
	 */
	private static final ExecutorService executor = ThreadPoolFactory
			.createExecutor(new ThreadPoolFactory.Creator<ExecutorService>() {
				@Override
				public java.util.concurrent.ExecutorService create() {
					return Executors.newFixedThreadPool(10, tFactory);
				}
			});

	/**
	 * Passed to computeTime when the licence query fails, so the elapsed time is still recorded on
	 * that error path.
	 */
	private long start_time;
	private boolean geraLog;

	private BigDecimal codEmp;
	private BigDecimal codFunc;
	/**
	 * Starts at zero and is passed to achaSalarioBaseComReducao as the days-worked figure.
	 */
	private BigDecimal diasTrab = BigDecimal.ZERO;
	private BigDecimal codUsu;
	private String nomeUsu;

	/**
	 * Each call of preencheDiaLicencaRemunerada binds only CODFUNC on this query before running
	 * it.
	 */
	private NativeSql queLicRemProxRef = null;

	private Timestamp datIniMovCalc;
	private Timestamp datFimMovCalc;
	private Timestamp referencia;

	private ContextoFolha ctx;

	private RegraCalculoProvider regraCalculo;
	/**
	 * Failures that should not stop the run are appended here instead of thrown, e.g. error 51
	 * from the paid-licence query.
	 */
	private ArrayList<FolhaExceptionData> erros;
	private JdbcWrapper jdbc = null;

	private FormulaInterpreterFolha formulaInterpreter;
	private FolhaExceptionFactory folExcepFac;

	private PayrollCalcParams params;

	/**
	 * An instance field, so each calculator has its own parser; SimpleDateFormat is not
	 * thread-safe and these instances run on pool threads.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

	/**
	 * Reads the employee's stored rows for the reference from the ordinary sheet (TIPFOLHA 'O')
	 * whose events are not complementary. Each row becomes a PayrollItem added to folha, and its
	 * code-to-sequence pair goes into sequenciaEventos, where a later row with the same event code
	 * overwrites an earlier one.
	 */
	private void acumularEventosPassadosNasBases(Payroll folha, HashMap<BigDecimal, BigDecimal> sequenciaEventos)
			throws Exception {
		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT FOL.CODEVENTO, FOL.VLREVENTO, EVE.BASELIQUIDO, EVE.INCSOBREMEDIAS, EVE.TIPEVENTO, ");
			sql.appendSql("EVE.CODFORM, EVE.REFLEXIVOS, EVE.IDENTIFICACAO, EVE.DESCREVENTO, FOL.INDICE, FOL.SEQUENCIA, EVE.ACUMULADOR, ");
			sql.appendSql("FOL.VLRORIGINAL, FOL.INDORIGINAL, EVE.UNIDADE, FOL.DIGITADO, EVE.USADOESOCIAL, EVE.INTEGRACTB, FOL.REFERENCIAORIG, FOL.CODEVENTOORIG ");
			sql.appendSql("FROM TFPFOL FOL ");
			sql.appendSql("INNER JOIN TFPEVE EVE ON EVE.CODEVENTO = FOL.CODEVENTO ");
			sql.appendSql("WHERE FOL.CODEMP = :CODEMP AND FOL.CODFUNC = :CODFUNC AND FOL.REFERENCIA = :REFERENCIA AND FOL.TIPFOLHA = 'O' AND EVE.COMPLEMENTAR = 'N'");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", referencia);

			res = sql.executeQuery();

			while (res.next()) {
				int codEvento = res.getInt("CODEVENTO");
				BigDecimal valor = res.getBigDecimal("VLREVENTO");
				String baseLiquido = res.getString("BASELIQUIDO");
				String incSobreMedias = res.getString("INCSOBREMEDIAS");
				int tipEvento = res.getInt("TIPEVENTO");
				int sequencia = res.getInt("SEQUENCIA");

				PayrollItem itm = new PayrollItem();

				itm.setCodEve(BigDecimal.valueOf(codEvento));
				itm.setCodForm(res.getBigDecimal("CODFORM"));
				itm.setReflexivos(res.getString("REFLEXIVOS"));
				itm.setIdentificacao(res.getString("IDENTIFICACAO"));
				itm.setDescEve(res.getString("DESCREVENTO"));
				itm.setAcumulador(res.getString("ACUMULADOR"));
				// A null index is stored as zero so the item never carries a null index.
				itm.setIndEve(res.getBigDecimal("INDICE") != null ? res.getBigDecimal("INDICE") : BigDecimal.ZERO);
				itm.setSeqEve(sequencia);
				itm.setTipoEve(tipEvento);
				// Only the item gets the HALF_EVEN two-place value (10.005 becomes 10.00, 10.015
				// becomes 10.02); the bases below receive the unrounded valor.
				itm.setValEve(valor.setScale(2, RoundingMode.HALF_EVEN));
				itm.setVlrOriEve(res.getBigDecimal("VLRORIGINAL"));
				itm.setIndOrigEve(res.getBigDecimal("INDORIGINAL"));
				itm.setDtRefOrig(res.getTimestamp("REFERENCIAORIG"));
				itm.setCodOrigEve(res.getBigDecimal("CODEVENTOORIG"));
				itm.setUnidEve(res.getString("UNIDADE"));
				itm.setBaseLiqEve(baseLiquido);
				itm.setDigitadoEve(res.getString("DIGITADO"));
				itm.setUsadoESocial(res.getString("USADOESOCIAL"));
				itm.setDhalterEve(TimeUtils.getNow());
				itm.setIncSobreMedias(incSobreMedias);
				itm.setIntegraCtb(res.getString("INTEGRACTB"));

				// The value is multiplied by tipEvento before it reaches the bases, e.g. 150.00
				// with tipEvento 1 adds 150.00; a tipEvento of 0 skips the bases, but the item is
				// still added. The flag is true for any BASELIQUIDO other than exactly "N", null
				// included.
				if (tipEvento != 0) {
					ctx.acumulaNasBasesDoEvento(codEvento, valor.multiply(BigDecimal.valueOf(tipEvento)),
							!"N".equals(baseLiquido), incSobreMedias);
				}

				folha.addEvento(itm);
				sequenciaEventos.put(BigDecimal.valueOf(codEvento), BigDecimal.valueOf(sequencia));
			}
		} catch (Exception e) {
			// The error is printed and rethrown unchanged, so the caller still sees the original
			// exception after the finally block frees the query and result set.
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
	 * Deletes the employee's ordinary-sheet rows for the reference whose event is flagged
	 * COMPLEMENTAR = 'S'. It uses its own session, transaction and JdbcWrapper, not the instance
	 * jdbc, and any failure is printed and rethrown.
	 */
	private void removerEventosExistentesRegraComplementar() throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;

		try {
			hnd = JapeSession.open();
			// Runs the delete inside a transaction; an exception thrown from doWithTx propagates
			// out of execWithTX to the catch below.
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					JdbcWrapper jdbc = null;
					NativeSql sql = null;

					try {

						// This wrapper is opened here and closed in the inner finally whether the
						// delete succeeds or fails.
						jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
						jdbc.openSession();

						sql = new NativeSql(jdbc);
						sql.appendSql("DELETE FROM TFPFOL WHERE TFPFOL.TIPFOLHA = 'O' AND TFPFOL.CODEMP = :CODEMP "
								+ "AND TFPFOL.CODFUNC = :CODFUNC AND TFPFOL.REFERENCIA = :REFERENCIA AND "
								+ "(SELECT EVE.COMPLEMENTAR FROM TFPEVE EVE WHERE EVE.CODEVENTO = TFPFOL.CODEVENTO) = 'S'");

						sql.setNamedParameter("CODEMP", codEmp);
						sql.setNamedParameter("CODFUNC", codFunc);
						sql.setNamedParameter("REFERENCIA", referencia);

						sql.executeUpdate();
					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					} finally {
						if (sql != null) {
							NativeSql.releaseResources(sql);
							sql = null;
						}
						// Closes the transaction's own wrapper; the outer locals with the same
						// names are separate variables.
						JdbcWrapper.closeSession(jdbc);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);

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
	 * Builds a fixed base-salary item with event, origin and formula code 1 and sequence 1, unit
	 * "D". It carries diasSuspensao as both current and original index, the proportional salary as
	 * its value, and the full salary as the original value, dated at referenciaComplementar.
	 */
	private PayrollItem buildEventoSalarioBaseSuspensao(Timestamp referenciaComplementar, BigDecimal diasSuspensao,
			BigDecimal salBase, BigDecimal salBaseProporcionalizado) {
		PayrollItem payrollItem = new PayrollItem();

		payrollItem.setCodEve(BigDecimal.valueOf(1L));
		payrollItem.setCodOrigEve(BigDecimal.valueOf(1L));
		payrollItem.setCodForm(BigDecimal.valueOf(1L));

		payrollItem.setTipoEve(1);
		payrollItem.setDescEve("SALARIO BASE");
		payrollItem.setSeqEve(1);
		payrollItem.setSeqOrigEve(0);
		payrollItem.setIndEve(diasSuspensao);
		payrollItem.setValEve(salBaseProporcionalizado);
		payrollItem.setUnidEve("D");
		payrollItem.setVlrOriEve(salBase);
		payrollItem.setIndOrigEve(diasSuspensao);
		payrollItem.setDtRefOrig(referenciaComplementar);
		payrollItem.setTipFolOrig("N");
		payrollItem.setDigitadoEve("N");
		payrollItem.setBaseLiqEve("S");
		payrollItem.setAcumulador("N");
		payrollItem.setProtegido("N");
		payrollItem.setUsadoESocial("S");
		payrollItem.setIncSobreMedias("N");
		payrollItem.setIntegraCtb("S");
		payrollItem.setIdentificacao("0");

		return payrollItem;
	}

	/*
	 * Com o intuito de calcular a folha para suspensão ou reducao de jornada,
	 * mas a critério da regra de suspensão ele calcula regra complementar, para
	 * saber se a remuneração superou o limite salarial da suspensão/reducao
	 * salarial.
	 */
	private HashMap<String, EventoFolhaComplementar> calculaFolhaMensalFuncSuspOuReducao(JsonObject params,
			BigDecimal codEmp, BigDecimal codFunc, String tipoArrd, int fatorArrd,
			Payroll auxpayroll, BigDecimal percCnv, BigDecimal salBaseSemRedSalarial) throws Exception {

		// The nested calculator takes a list, so auxpayroll is wrapped in a one-element list;
		// after the run, its events are read back from auxpayroll itself.
		ArrayList<Payroll> auxarray = new ArrayList<Payroll>(1);

		auxarray.add(auxpayroll);

		HashMap<String, EventoFolhaComplementar> evtsOldAux = new HashMap<String, EventoFolhaComplementar>(30);
		HashMap<String, EventoFolhaComplementar> evtsOld = new HashMap<String, EventoFolhaComplementar>(30);

		// Defaults to event codes "1" and "9010". A non-empty FPEVTSUSREDCOMP replaces them, split
		// on commas with surrounding spaces, so "1, 9010 ,25" gives 1, 9010 and 25. A non-numeric
		// entry makes new BigDecimal throw NumberFormatException.
		List<String> evtsSuspRedComplementar = new ArrayList<String>(Arrays.asList("1", "9010"));

		String paramEvtsSuspRedComplementar = MGECoreParameter.getParameterAsString("FPEVTSUSREDCOMP");

		if (paramEvtsSuspRedComplementar != null && !paramEvtsSuspRedComplementar.isEmpty()) {
			evtsSuspRedComplementar = Arrays.asList(paramEvtsSuspRedComplementar.split("\\s*,\\s*"));
		}

		// Each listed event is seeded as a zero-value, zero-index old event under the key
		// "code:0", using the event type looked up for that code.
		for (String codEvento : evtsSuspRedComplementar) {
			codEvento = codEvento.trim();
			JsonObject evtData = CalculoHelper.buscaDadosEvento(new BigDecimal(codEvento));
			evtsOldAux.put(codEvento + ":0", new EventoFolhaComplementar(new BigDecimal(codEvento),
					BigDecimal.valueOf(0), BigDecimal.valueOf(0), JsonUtils.getInt(evtData, "TIPEVENTO"), 0));
		}

		// Starts from the caller's JSON and then forces a complementary recalculation with the
		// salary before reduction injected, plus the union code from regraCalculo and this
		// calculator's user and logging settings.
		PayrollCalcParams pparams = PayrollCalcParams.fromJson(params);

		pparams.setCalculoComplementar(true);
		pparams.setRecalc(true);
		pparams.setInjectedSalbas(salBaseSemRedSalarial);

		pparams.setCodUsu(codUsu);
		pparams.setNomeUsu(nomeUsu);
		pparams.setGeraLog(geraLog);
		pparams.setPercCnv(percCnv);
		pparams.setTipoArrd(tipoArrd);
		pparams.setFatorArrd(fatorArrd);
		pparams.setCodEmp(codEmp);
		pparams.setCodFunc(codFunc);
		pparams.setInjectedCodSind(regraCalculo.getCodSind());
		pparams.setFuncTemSuspOuReducao(true);

		String tipoResc = FolhaUtils.getStringOrEmpty(JsonUtils.getString(params, "tipoResc"));

		// Rescission parameters are loaded only when tipoResc is not empty.
		if (!("".equals(tipoResc))) {
			BibliotecaFolha.carregarParametrosRescisao(pparams, tipoResc);
		}

		System.out.println("[CALC. COMPLEMENTAR] Callable iniciado");
		CallableCalculatorReviewed cc = new CallableCalculatorReviewed(auxarray, pparams, 0);

		cc.setListaEventosAntigos(evtsOldAux);

		// get() blocks until the nested calculation ends and rethrows its failure as an
		// ExecutionException; the returned PayrollResult is not used.
		Future<PayrollResult> fut = executor.submit(cc);

		fut.get();

		for (PayrollItem evt : auxpayroll.getEventos()) {
			JsonObject evtData = CalculoHelper.buscaDadosEvento(evt.getCodEve());
			EventoFolhaComplementar evento = new EventoFolhaComplementar(evt.getCodEve(), evt.getValEve(),
					evt.getIndEve(), evt.getTipoEve(), evt.getSeqEve());
			evento.setCodEventoComplementar(JsonUtils.getBigDecimal(evtData, "CODEVECOMPLEMENTO"));
			evento.setDescrEventoComplementar(JsonUtils.getString(evtData, "DESCREVECOMP"));
			evento.setIndenizacaoApi("S".equals(JsonUtils.getString(evtData, "INDENIZACAOAPI")));

			// Keys use the sequence modulo 100, so sequence 1203 for event 5 gives "5:3"; two
			// events with the same code and remainder keep only the later one.
			int remainder = evt.getSeqEve() % 100;

			evtsOld.put(evt.getCodEve() + ":" + remainder, evento);
		}

		return evtsOld;
	}

	/**
	 * Returns true only when the query or its binding failed; error 51 is recorded and the time
	 * computed instead of throwing. DIALICREMADI is set from the first row's DIAS and left
	 * untouched when no row comes back.
	 */
	private boolean preencheDiaLicencaRemunerada() throws Exception {
		ResultSet rs = null;

		try {
			queLicRemProxRef.setNamedParameter("CODFUNC", codFunc);

			rs = queLicRemProxRef.executeQuery();

			if (rs.next()) {
				formulaInterpreter.setVariable("DIALICREMADI", rs.getInt("DIAS"));
			}
		} catch (Exception e) {
			erros.add(folExcepFac.genErroInd(51, " Empresa: " + codEmp + " Funcionario: " + codFunc, e));
			computeTime(start_time);

			return true;
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
		}
		return false;
	}

	/**
	 * The library is consulted only for monthly or rescission calculations; every other type gets
	 * zero in all three DSR-related variables.
	 */
	private void preencheVariaveisDSR() throws Exception {
		if (ehCalculoMensal() || ehCalculoRescisao()) {
			formulaInterpreter.setVariable("DSRPERDIDO", BibliotecaFolha.fDiasDescontoDSR(codEmp, codFunc, referencia,
					regraCalculo.consideraFaltasDescontoDSR(), true));
			formulaInterpreter.setVariable("DSRRESTITUIDO",
					BibliotecaFolha.restituiDSR(codEmp, codFunc, referencia, regraCalculo.consideraFaltasDescontoDSR()));
			formulaInterpreter.setVariable("HRSUMULA444", BibliotecaFolha.horasSumula444(codEmp, codFunc, referencia));
		} else {
			formulaInterpreter.setVariable("DSRPERDIDO", 0);
			formulaInterpreter.setVariable("DSRRESTITUIDO", 0);
			formulaInterpreter.setVariable("HRSUMULA444", 0);
		}
	}

	/**
	 * For other calculation types CODMOTDESLIGESOCIAL is not set at all, so it keeps any earlier
	 * value in the interpreter.
	 */
	private void inicializaCodMotDesligEsocial() {
		if (ehCalculoRescisao() || ehCalculoRescisaoComplementar()) {
			formulaInterpreter.setVariable("CODMOTDESLIGESOCIAL", params.getCodMotDeslEsocial());
		}
	}

	/**
	 * Only rescissions get these variables. dataDemis must be in dd/MM/yyyy form, otherwise
	 * sdf.parse throws ParseException. The two day counts differ only by the "S" or "N" flag
	 * passed to the same library call.
	 */
	private void preencheVariaveisSuspensaoContrato() throws Exception {
		if (ehCalculoRescisao()) {
			Timestamp dataDemissao = new Timestamp(sdf.parse(params.getDataDemis()).getTime());
			int diasSusp = BibliotecaFolha.diasSuspensaoReducao(codEmp, codFunc, "S", dataDemissao);
			formulaInterpreter.setVariable("DIASSUSP", diasSusp);
			int diasRed = BibliotecaFolha.diasSuspensaoReducao(codEmp, codFunc, "N", dataDemissao);
			formulaInterpreter.setVariable("DIASRED", diasRed);
			BigDecimal mediaSalRed = BibliotecaFolha.mediaSalRed(codEmp, codFunc);
			formulaInterpreter.setVariable("MEDIASALRED", mediaSalRed);
		}
	}

	/**
	 * Unlike the other fillers, this runs with no calculation-type check and uses the movement
	 * period bounds datIniMovCalc and datFimMovCalc.
	 */
	private void preencheVariaveisMPCovid() throws Exception {
		Integer diasSalReduzido = 0;
		diasSalReduzido = BibliotecaFolha.diasSalReduzido(codEmp, codFunc, referencia);
		formulaInterpreter.setVariable("DIASSALREDUZIDO", diasSalReduzido);

		String opcaoCalculoSalario = params.getOpcaoCalculoSalario();

		BigDecimal salBaseRed = BibliotecaFolha.achaSalarioBaseComReducao(codEmp, codFunc, referencia, diasTrab,
				opcaoCalculoSalario);
		formulaInterpreter.setVariable("SALBASERED", salBaseRed);

		int diasAjudaComp = calculaDiasAjudaCompensatoria(codEmp, codFunc, referencia, datIniMovCalc, datFimMovCalc);

		formulaInterpreter.setVariable("DIASSALAJUDACOMP", diasAjudaComp);	
	}

	/**
	 * Rescissions get RESCISAODEFINITIVA "S" and the stability variables, each set only when its
	 * key exists in the returned JSON, so missing keys leave earlier values in place; all other
	 * types get "N".
	 */
	private void preencheDadosInstabilidadeRescisao() throws Exception {
		if (ehCalculoRescisao()) {

			formulaInterpreter.setVariable("RESCISAODEFINITIVA", "S");
			Timestamp dataDemissao = new Timestamp(sdf.parse(params.getDataDemis()).getTime());

			// The history code used to look up stability comes from a named system parameter read
			// on every call.
			int codHistoricoEstabilidade = MGECoreParameter
					.getParameterAsInt("br.com.meldaria.folha.codigo.historico.para.estabilidade");

			JsonObject dadosEstabilidade = getDadosEstabilidade(codEmp, codFunc, dataDemissao,
					codHistoricoEstabilidade);

			if (dadosEstabilidade.has("fimEstabilidade"))
				formulaInterpreter.setVariable("DATAESTABILIDADE",
						JsonUtils.getTimestamp(dadosEstabilidade, "fimEstabilidade"));

			if (dadosEstabilidade.has("diasEstabilidade"))
				formulaInterpreter.setVariable("DIASFRACAOESTAB",
						JsonUtils.getInt(dadosEstabilidade, "diasEstabilidade"));

			if (dadosEstabilidade.has("mesesEstabilidade"))
				formulaInterpreter.setVariable("MESESESTABILIDADE",
						JsonUtils.getInt(dadosEstabilidade, "mesesEstabilidade"));

			if (dadosEstabilidade.has("mesesDirEstabilidade"))
				formulaInterpreter.setVariable("MESDIRESTABILIDADE",
						JsonUtils.getInt(dadosEstabilidade, "mesesDirEstabilidade"));
		} else {
			formulaInterpreter.setVariable("RESCISAODEFINITIVA", "N");
		}

	}
}
