/*
 * Recalculates time-clock results for a list of employees over a period whose start is inclusive
 * and end exclusive. recalcularPonto first undoes each employee's movements, delays, absences and
 * closings, one employee at a time. It then gathers the days to redo into a map from employee key
 * to a set of dates, taken from adjustment records and from days with no closing.
 * realizarCalculosPendentes runs the daily calculation for those days on five pool threads. Only
 * if that reports no errors does calcularOcorrencias apply occurrences to the daily closings.
 * Failures come back as JsonObject entries in a list, not as exceptions.
 */
package br.com.meldaria.pes.model.helpers.ponto;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.domain.AvisoPrevio;
import br.com.meldaria.pes.model.folha.domain.FuncionarioPK;
import br.com.meldaria.pes.model.folha.domain.ponto.Atraso;
import br.com.meldaria.pes.model.folha.domain.ponto.CargaHoraria;
import br.com.meldaria.pes.model.folha.domain.ponto.Falta;
import br.com.meldaria.pes.model.folha.domain.ponto.FechamentoPonto;
import br.com.meldaria.pes.model.folha.domain.ponto.Movimento;
import br.com.meldaria.pes.model.folha.domain.ponto.Ocorrencia;
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaTimeUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.ponto.utils.CargaHorariaUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class CalculoPontoHelper {

	/**
	 * Formats dates as day/month/year for error entries and log lines in every method;
	 * getAjustesPorFuncionario keeps its own local instance for parsing.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

	//==========================================================================\\
	//================== MÉTODOS ÚTEIS PARA RECALCULAR O PONTO =================\\
	//==========================================================================\\

	public static List<JsonObject> realizarCalculosPendentes(final Map<FuncionarioPK, Set<Timestamp>> mapFuncDias) throws Exception {
		// Runs CalcPontoDiaHelper.executeDailyCalculusByFunc once per employee-day in the map and
		// collects what goes wrong. Submission happens on the calling thread. The finally block
		// waits for the pool to drain before the list is returned, so callers see every task's
		// outcome.
		JapeSession.SessionHandle hnd = null;
		ExecutorService threadPool = null;
		List<JsonObject> erros = new ArrayList<JsonObject>();
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			// At most five day calculations run at once, and each task takes its own JdbcWrapper
			// from the shared facade, so no connection is shared between threads.
			threadPool = Executors.newFixedThreadPool(5);
			// Percorrendo as chaves do Map
			Set<FuncionarioPK> keys = mapFuncDias.keySet();
			for(FuncionarioPK key : keys) {
				final BigDecimal codEmp = key.getCodEmp();
				final BigDecimal codFunc = key.getCodFunc();
				// A key mapped to a null set throws NullPointerException in the loop below. The
				// exception is rethrown, but only after the tasks already submitted have finished
				// in the finally block.
				final Set<Timestamp> datas = mapFuncDias.get(key);
				// Para cada dia do funcionário, executar o cálculo em uma thread do pool
				for(final Timestamp data : datas) {
					// The task captures codEmp, codFunc and data as finals, and no exception
					// escapes it. Every failure becomes an entry in erros, so one bad day does not
					// stop the other days.
					threadPool.execute(new Runnable() {
						@Override
						public void run() {
							JdbcWrapper jdbc = null;
							try {
								jdbc = dwfFacade.getJdbcWrapper();
								JdbcWrapperFolha.openSession(jdbc);
								// A non-null return from the daily calculation is already an error
								// object, and it is added unchanged.
								JsonObject erro = CalcPontoDiaHelper.executeDailyCalculusByFunc(jdbc, codEmp, codFunc, data);
								if(erro != null) {
									// Several pool threads append to the same ArrayList, so every
									// add locks on the list itself.
									synchronized (erros) {
										erros.add(erro);
									}
								}
							} catch (Exception e) {
								System.err.println("[Ponto W] Erro ao executar cálculo de pendências. [CODEMP: "+ codEmp + " | CODFUNC: " + codFunc + " | DATA: " + (data!=null ? sdf.format(data) : "" ) +" ]");
								e.printStackTrace();
								// The entry carries msg, codEmp, codFunc and the day as
								// dd/MM/yyyy, or null when the day is null.
								JsonObject erro = new JsonObject();
								erro.addProperty("msg", "Erro ao executar cálculo de pendências.");
								erro.addProperty("codEmp", codEmp);
								erro.addProperty("codFunc", codFunc);
								erro.addProperty("data", data!=null ? sdf.format(data) : null);
								synchronized (erros) {
									erros.add(erro);
								}
							} finally {
								// Closing here, in finally, releases the task's wrapper whether or
								// not the calculation threw.
								JdbcWrapper.closeSession(jdbc);
								jdbc = null;
							}
						}
					});
				}
			}
		} catch (Exception e) {
			// The rethrow still passes through the finally block, which shuts the pool down, waits
			// for it and closes the session.
			throw e;
		} finally {
			if(threadPool!=null) {
				threadPool.shutdown();
				// Waits until every queued daily calculation has finished before the error list
				// is returned.
				while(!threadPool.awaitTermination(1, TimeUnit.MINUTES)) {
				}
				threadPool=null;
			}
			// The session is closed only after the pool has drained, so it stays open for the
			// whole lifetime of every task.
			JapeSession.close(hnd);
		}
		// An empty list means every submitted day finished without reporting an error.
		return erros;
	}
	
	/**
	 * Returns, per employee, the distinct days that have TFPAPO rows with STATUS 'A' and
	 * DHAJUSTADA in [dtInicio, dtFim), optionally limited to the listed employees. Employees
	 * without such rows are absent from the map.
	 */
	public static Map<FuncionarioPK, Set<Timestamp>> getAjustesPorFuncionario(final Timestamp dtInicio, final Timestamp dtFim, final JsonArray funcionarios) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		Map<FuncionarioPK, Set<Timestamp>> map = new HashMap<FuncionarioPK, Set<Timestamp>>();
		// The database function returns the date as text. This pattern parses it back, and a row
		// whose text does not match is logged and skipped by the inner catch.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			// On databases other than Oracle, the function name is qualified with the connection's
			// user name as the schema; on Oracle it is used unqualified.
			String query = "SELECT DISTINCT "+(!jdbc.isOracle() ? jdbc.getUserName()+"." : "") +"SNK_TOCHARDATE(DHAJUSTADA) AS DHAJUSTADA, CODEMP, CODFUNC FROM TFPAPO" + 
					" WHERE DHAJUSTADA >= :INICIO AND DHAJUSTADA < :FIM";
			// With a null or empty array, filtroFuncs stays empty and no employee filter is added,
			// so adjustments of all employees are returned. With two entries the filter reads
			// (CODEMP=1 AND CODFUNC=10) OR (CODEMP=1 AND CODFUNC=11), wrapped in one pair of
			// parentheses.
			if(funcionarios!=null) {
				String filtroFuncs = "";
				for(Iterator<JsonElement> funcIterator = funcionarios.iterator(); funcIterator.hasNext();) {
					JsonObject obj = (JsonObject) funcIterator.next();
					filtroFuncs += (filtroFuncs.isEmpty() ? "" : " OR ") + "(CODEMP="+JsonUtils.getBigDecimal(obj, "CODEMP")+" AND CODFUNC="+JsonUtils.getBigDecimal(obj, "CODFUNC")+")";
				}
				if(!filtroFuncs.isEmpty()) {
					query += " AND (" + filtroFuncs + ")";
				}
			}
			query +=" AND STATUS = 'A' GROUP BY DHAJUSTADA, CODEMP, CODFUNC";
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			// INICIO is compared with >= and FIM with <, so a row dated exactly on dtFim is
			// excluded.
			sql.setNamedParameter("INICIO", dtInicio);
			sql.setNamedParameter("FIM", dtFim);
			rs = sql.executeQuery();
			while(rs.next()) {
				BigDecimal codEmp = rs.getBigDecimal("CODEMP");
				BigDecimal codFunc = rs.getBigDecimal("CODFUNC");
				// Rows with a null CODEMP or CODFUNC cannot form a FuncionarioPK and are skipped.
				if(codEmp==null ||codFunc==null) {
					continue;
				}
				String dhAjustada = rs.getString("DHAJUSTADA");
				try {
					Timestamp date = new Timestamp(sdf.parse(dhAjustada).getTime());
					// The parsed date goes through resetFullTime, as the days from getFuncsPonto
					// do. That way both sources put equal Timestamp values into the same set, and
					// a day found by both appears only once.
					date = FolhaDateUtils.resetFullTime(date);
					FuncionarioPK pk = new FuncionarioPK(codEmp,codFunc);
					Set<Timestamp> set = null;
					// The set for an employee is created on the first row and reused afterwards.
					// Putting it back on every row is harmless.
					if(map.containsKey(pk)) {
						set = map.get(pk);
					} else {
						set = new HashSet<Timestamp>();
					}
					set.add(date);
					map.put(pk, set);
				} catch (Exception e) {
					System.err.println("[Ponto W] Erro ao buscar datas de Ajustes de Ponto para o funcionário [CODEMP: "+ codEmp + " | CODFUNC: " + codFunc + " | DHAJUSTADA: " + dhAjustada + " ].");
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				// Closing the ResultSet is guarded on its own, so a failure there does not stop
				// the statement and session from being released.
				if(rs!=null) {
					rs.close();
					rs=null;
				}
			} catch (Exception e2) {
				rs=null;
				e2.printStackTrace();
			}
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if(jdbc!=null) {
				// The wrapper and the JapeSession are both closed inside the same branch, after
				// the statement has been released.
				JdbcWrapper.closeSession(jdbc);
				JapeSession.close(hnd);
			}
		}
		return map;
	}

	/**
	 * Adds to mapFuncDias every day without a closing record between an employee's effective start
	 * and end. Only employees who are not exempt from the time clock and are listed in
	 * funcionarios are included. Existing sets in the map are extended in place. A null or empty
	 * list throws.
	 */
	public static Map<FuncionarioPK, Set<Timestamp>> getFuncsPonto(Map<FuncionarioPK, Set<Timestamp>> mapFuncDias,Timestamp inicio, Timestamp fim, JsonArray funcionarios) throws Exception {
		// Selects employees with DISPENSAPONTO 'N' whose DTDEM is null or on or after inicio and
		// whose DTADM is on or before fim, which are those whose employment overlaps the period.
		String query = "SELECT CODEMP, CODFUNC, DTADM, DTDEM FROM TFPFUN WHERE DISPENSAPONTO='N' AND (DTDEM IS NULL OR DTDEM>=:DATINI) AND (DTADM<=:DATFIM)";
		// The first employee opens a double parenthesis and the closing one comes after the loop,
		// so the OR terms stay inside the AND chain. One entry yields AND ((CODEMP=1 AND
		// CODFUNC=10)), and each further entry adds OR (CODEMP=.. AND CODFUNC=..) before the final
		// parenthesis.
		if(funcionarios!=null && funcionarios.size()>0) {
			Iterator<JsonElement> funcIterator = funcionarios.iterator(); // to get funcionario
			if(funcIterator.hasNext()) {
				JsonObject obj = (JsonObject) funcIterator.next();
				query +=" AND ((CODEMP="+JsonUtils.getBigDecimal(obj, "CODEMP")+" AND CODFUNC="+JsonUtils.getBigDecimal(obj, "CODFUNC")+")";
				while (funcIterator.hasNext()) { // si tiene mas elementos utilizamos OR (CODEMP,CODFUNC), etc. 
					obj = (JsonObject) funcIterator.next();
					query +=" OR (CODEMP="+JsonUtils.getBigDecimal(obj, "CODEMP")+" AND CODFUNC="+JsonUtils.getBigDecimal(obj, "CODFUNC")+")";
				}
				query +=")";
			}
			JapeSession.SessionHandle hnd = null;
			NativeSql sql = null;
			ResultSet rs = null;
			JdbcWrapper jdbc = null;
			try {
				// This method opens its own session and wrapper, independent of any session held
				// by the caller.
				hnd = JapeSession.open();
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfFacade.getJdbcWrapper();
				sql = new NativeSql(jdbc);
				sql.appendSql(query);
				sql.setNamedParameter("DATINI", inicio);
				sql.setNamedParameter("DATFIM", fim);
				rs = sql.executeQuery();
				while(rs.next()) {
					BigDecimal codEmp = rs.getBigDecimal("CODEMP");
					BigDecimal codFunc = rs.getBigDecimal("CODFUNC");
					FuncionarioPK key = new FuncionarioPK(codEmp,codFunc);
					Set<Timestamp> set = null;
					// Days are added to the set already in the map, so dates from
					// getAjustesPorFuncionario are kept and merged with the unclosed days found
					// here.
					if(mapFuncDias.containsKey(key)) {
						set = mapFuncDias.get(key);
					} else {
						set = new HashSet<Timestamp>();
					}
					Timestamp dtAdm = rs.getTimestamp("DTADM");
					Timestamp dtDem = rs.getTimestamp("DTDEM");
					Timestamp dtAtual = null;
					Timestamp dtFim = null;
					// The walk starts at the later of DTADM and inicio and stops at the earlier of
					// DTDEM and fim. For example, with inicio 01/03, fim 01/04, DTADM 10/03 and
					// DTDEM null, the days 10/03 through 31/03 are checked.
					if(dtAdm.before(inicio)) {
						dtAtual = inicio;
					} else {
						dtAtual = dtAdm;
					}
					if(dtDem==null) {
						dtFim = fim;
					} else {
						if(dtDem.before(fim)) {
							dtFim = dtDem;
						} else {
							dtFim = fim;
						}
					}
					// When the active AvisoPrevio has INICIATIVA 'E', TIPAVISO 1 and TIPREDUCAO
					// 'A', the end is capped at seven days before DTFIMAVISO. With DTFIMAVISO
					// 20/03 the cap is 13/03, so the last day checked is 12/03.
					AvisoPrevio aviso = AvisoPrevio.getAtivo(jdbc, codEmp, codFunc);
					if(aviso!=null && "E".equals(aviso.getINICIATIVA()) && BigDecimal.ONE.compareTo(aviso.getTIPAVISO())==0 && "A".equals(aviso.getTIPREDUCAO())) {
						Timestamp dtLimiteAviso = TimeUtils.dataAddDay(aviso.getDTFIMAVISO(), -7);
						if(dtFim.after(dtLimiteAviso)) {
							dtFim = dtLimiteAviso;
						}
					}
					dtAtual = FolhaDateUtils.resetFullTime(dtAtual);
					dtFim = FolhaDateUtils.resetFullTime(dtFim);
					boolean inserir = false;
					// The end is exclusive. When the end comes from DTDEM, the DTDEM day itself is
					// not added; when it comes from fim, the last day added is the day before fim.
					while(dtAtual.before(dtFim)) {
						// Each day costs one existsPK query, and a day that already has a closing
						// record is left out.
						if(!FechamentoPonto.existsPK(jdbc, codEmp, codFunc, dtAtual)) {
							set.add(dtAtual);
							inserir = true;
						}
						dtAtual = TimeUtils.dataAddDay(dtAtual, 1);
					}
					// The set is put only when at least one day was added. An employee with every
					// day closed and no earlier entry therefore stays out of the map, while an
					// existing entry is already there through the shared set.
					if(inserir) {
						mapFuncDias.put(key, set);
					}
				}
			} catch (Exception e) {
				throw e;
			} finally {
				try {
					if(rs!=null) {
						rs.close();
						rs=null;
					}
				} catch (Exception e2) {
					rs=null;
					e2.printStackTrace();
				}
				if(sql != null) {
					NativeSql.releaseResources(sql);
					sql = null;
				}
				if(jdbc!=null) {
					JdbcWrapper.closeSession(jdbc);
					JapeSession.close(hnd);
				}
			}
			// Returns the same map instance that was passed in, now extended.
			return mapFuncDias;
		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00814", new Exception("Lista de funcionários não pode ser vazia."));
		}
	}

	/**
	 * Works like getFuncsPonto, but covers every employee with DISPENSAPONTO 'N' whose employment
	 * overlaps the period. It applies no AvisoPrevio cap and does not throw on an employee list,
	 * since it takes none.
	 */
	public static Map<FuncionarioPK, Set<Timestamp>> getTodosFuncsPonto(Map<FuncionarioPK, Set<Timestamp>> mapFuncDias,
			Timestamp inicio, Timestamp fim) throws Exception {
		String query = "SELECT CODEMP, CODFUNC, DTADM, DTDEM FROM TFPFUN WHERE DISPENSAPONTO = 'N' AND (DTDEM IS NULL OR DTDEM >= :DTINICIO) AND (DTADM <=:DTFIM)";
		JapeSession.SessionHandle hnd = null;
		NativeSql sql = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("DTINICIO", inicio);
			sql.setNamedParameter("DTFIM", fim);
			rs = sql.executeQuery();
			while(rs.next()) {
				BigDecimal codEmp = rs.getBigDecimal("CODEMP");
				BigDecimal codFunc = rs.getBigDecimal("CODFUNC");
				FuncionarioPK key = new FuncionarioPK(codEmp,codFunc);
				Set<Timestamp> set = null;
				if(mapFuncDias.containsKey(key)) {
					set = mapFuncDias.get(key);
				} else {
					set = new HashSet<Timestamp>();
				}
				Timestamp dtAdm = rs.getTimestamp("DTADM");
				Timestamp dtDem = rs.getTimestamp("DTDEM");
				Timestamp dtAtual = null;
				Timestamp dtFim = null;
				if(dtAdm.before(inicio)) {
					dtAtual = inicio;
				} else {
					dtAtual = dtAdm;
				}
				if(dtDem==null) {
					dtFim = fim;
				} else {
					if(dtDem.before(fim)) {
						dtFim = dtDem;
					} else {
						dtFim = fim;
					}
				}
				dtAtual = FolhaDateUtils.resetFullTime(dtAtual);
				dtFim = FolhaDateUtils.resetFullTime(dtFim);
				boolean inserir = false;
				while(dtAtual.before(dtFim)) {
					if(!FechamentoPonto.existsPK(jdbc, codEmp, codFunc, dtAtual)) {
						set.add(dtAtual);
						inserir = true;
					}
					dtAtual = TimeUtils.dataAddDay(dtAtual, 1);
				}
				if(inserir) {
					mapFuncDias.put(key, set);
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if(rs!=null) {
					rs.close();
					rs=null;
				}
			} catch (Exception e2) {
				rs=null;
				e2.printStackTrace();
			}
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if(jdbc!=null) {
				JdbcWrapper.closeSession(jdbc);
				JapeSession.close(hnd);
			}
		}
		return mapFuncDias;
	}

	/**
	 * With no map, every employee who has a matching occurrence in the period is processed.
	 */
	public static List<JsonObject> calcularOcorrencias(final Timestamp dtInicio, final Timestamp dtFim) throws Exception {
		return calcularOcorrencias(dtInicio, dtFim, null);
	}
	
	/**
	 * Loads the occurrences of the period grouped by employee and gives each employee one pool
	 * task. The task walks each accepted occurrence day by day and builds up one FechamentoPonto
	 * per day in a local map. At the end it saves those closings with FECHADO 'S'. Only the keys
	 * of mapFuncs filter employees; the day sets are not consulted, so an occurrence day outside
	 * an employee's set is still processed.
	 */
	public static List<JsonObject> calcularOcorrencias(final Timestamp dtInicio, final Timestamp dtFim, Map<FuncionarioPK, Set<Timestamp>> mapFuncs) throws Exception {
		JapeSession.SessionHandle hnd = null;
		ExecutorService threadPool = null;
		List<JsonObject> erros = new ArrayList<JsonObject>();
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			Map<FuncionarioPK,List<Ocorrencia>> ocorrenciasMap = getOcorrencias(dwfFacade, dtInicio, dtFim);
			Set<FuncionarioPK> funcionariosSet = ocorrenciasMap.keySet();
			// Schedules are shared across tasks and keyed by schedule code. Lookup and load happen
			// in one synchronized block, so two threads never both load the same code and each
			// schedule is read at most once per call.
			final Map<BigDecimal,CargaHoraria> cargaHorMap = Collections.synchronizedMap(new HashMap<BigDecimal,CargaHoraria>());
			threadPool = Executors.newFixedThreadPool(5);
			for(FuncionarioPK key : funcionariosSet) {
				if(mapFuncs!=null && !mapFuncs.containsKey(key)) continue;
				// All occurrences of one employee go to a single task and run in order, so the
				// task's local closing map is never touched by another thread.
				final List<Ocorrencia> ocorrenciasList = ocorrenciasMap.get(key);
				threadPool.execute(new Runnable() {
					public void run() {
						JdbcWrapper jdbc = null;
						// Map timestamp de TFPFCH para evitar buscar mais de uma vez o mesmo funcionário na mesma data
						Map<Timestamp,FechamentoPonto> fechamentos = new HashMap<Timestamp, FechamentoPonto>();
						try {
							jdbc = dwfFacade.getJdbcWrapper();
							JdbcWrapperFolha.openSession(jdbc);
							for(Ocorrencia ocorrencia : ocorrenciasList) {
								String afastamento = ocorrencia.getAFASTAMENTO();
								String absenteismo = ocorrencia.getABSENTEISMO();
								// 'K' maps to LICENCA in getTipoAfastamento but is not accepted by
								// verificaAfastamento, so a 'K' occurrence is processed only when
								// ABSENTEISMO is 'S'. An occurrence accepted through ABSENTEISMO
								// whose code has no TipoAfastamento fails in
								// calcularFechamentoComOcorrencias and becomes an error entry for
								// that day.
								if(verificaAfastamento(afastamento) || "S".equals(absenteismo)) {
									Timestamp dtInicOcor = ocorrencia.getDTINICOCOR();
									// The occurrence is clipped to the requested period. Its start
									// is raised to dtInicio, and a missing end, or one on or after
									// dtFim, is set to the day before dtFim. The Ocorrencia object
									// itself is changed as well.
									if(dtInicOcor.before(dtInicio)) {
										ocorrencia.setDTINICOCOR(dtInicio);
										dtInicOcor = dtInicio;
									}
									Timestamp dtFinalOcor = ocorrencia.getDTFINALOCOR();
									Timestamp ultimoDia = TimeUtils.dataAddDay(dtFim, -1);
									if(dtFinalOcor==null) {
										ocorrencia.setDTFINALOCOR(ultimoDia);
										dtFinalOcor = ultimoDia;
									} else {
										if(!dtFinalOcor.before(dtFim)) {
											ocorrencia.setDTFINALOCOR(ultimoDia);
											dtFinalOcor = ultimoDia;
										}
									}
									GregorianCalendar dtIniCal = new GregorianCalendar();
									GregorianCalendar dtFimCal = new GregorianCalendar();
									GregorianCalendar inicioCalc = new GregorianCalendar();
									// dtIniCal walks from the clipped start toward the clipped
									// end. After the first day it is advanced and reset to
									// midnight, so only the first day can begin at a time other
									// than 00:00.
									dtIniCal.setTimeInMillis(dtInicOcor.getTime());
									dtFimCal.setTimeInMillis(dtFinalOcor.getTime());
									// Somente é 00h00m00s quando é campo data, devido a conversão de Timestamp para milissegundos. Convertendo novamente para DATA (setando -> 00:00:00.0)
									Timestamp diaFimZero = FolhaDateUtils.setToTime(dtFinalOcor,BigDecimal.ZERO);
									// Percorrendo cada dia da ocorrência
									while(dtIniCal.compareTo(dtFimCal)<=0) {
										JsonObject erro = null;
										try {
											Timestamp dtMov = new Timestamp(dtIniCal.getTimeInMillis());
											dtMov = FolhaDateUtils.setToTime(dtMov,BigDecimal.ZERO); // Zerar horas e minutos do dtMov.
											// When no schedule code is found for the day, code 1
											// is used.
											BigDecimal codCargaHor = CargaHorariaUtils.getCodCargaHor(jdbc, ocorrencia.getCODEMP(), ocorrencia.getCODFUNC(), dtMov);
											if(codCargaHor==null) {
												codCargaHor = BigDecimal.ONE;
											}
											// The weekday number picks the schedule day and is
											// also stored as SEQCARGAHORARIA on new closings and
											// on loaded closings where it is missing.
											BigDecimal diaSemana = FolhaDateUtils.getDayOfWeekInBigDecimal(dtMov);
											CargaHoraria cargaHoraria = null;
											synchronized (cargaHorMap) {
												cargaHoraria = cargaHorMap.get(codCargaHor);
												if(cargaHoraria==null) {
													cargaHoraria = CargaHorariaUtils.getCargHor(jdbc, codCargaHor);
													cargaHorMap.put(codCargaHor, cargaHoraria);
												}
											}
											// A null value for that weekday makes
											// getCargaHorariaDia throw, and the day is reported
											// through the catch below.
											CargaHorariaDia cargaDia = getCargaHorariaDia(cargaHoraria,diaSemana.intValue());
											boolean ehFeriado = FolhaUtils.isFeriado(ocorrencia.getCODEMP(), dtMov);
											// A schedule day of zero minutes counts as rest, and
											// nothing is added for it.
											boolean ehDescanso = cargaDia.getDuracao()==0;
											// Em feriados e dias de descanso a ocorrência não é calculada
											if(!ehFeriado && !ehDescanso) {
												FechamentoPonto fechamento = null;
												// The first time a date is seen, its closing is
												// loaded from the database or created. Later
												// occurrences on the same date reuse the in-memory
												// object, so their minutes add up on one record. A
												// date stored as null after a failure is also found
												// here, so later occurrences on that date receive
												// null and fail as well.
												if(!fechamentos.containsKey(dtMov)) {
													fechamento = FechamentoPonto.findByPK(jdbc, ocorrencia.getCODEMP(), ocorrencia.getCODFUNC(), dtMov);
													if(fechamento!=null) {
														if(fechamento.getCODCARGAHOR()==null) {
															fechamento.setCODCARGAHOR(codCargaHor);
														}
														if(fechamento.getSEQCARGAHORARIA()==null) {
															fechamento.setSEQCARGAHORARIA(diaSemana);
														}
														fechamento.substituirCamposNull();
													} else {
														fechamento = new FechamentoPonto(ocorrencia.getCODEMP(), ocorrencia.getCODFUNC(), dtMov);
														fechamento.setCODCARGAHOR(codCargaHor);
														fechamento.setSEQCARGAHORARIA(diaSemana);
													}
												} else {
													fechamento = fechamentos.get(dtMov);
												}
												// inicioCalc is the same object as dtIniCal, not a
												// copy, until one of the branches below builds a new
												// calendar.
												inicioCalc = dtIniCal;
												// Se for 00:00 então deve ser atribuído a hora de entrada da carga horária daquele dia
												if(inicioCalc.get(GregorianCalendar.HOUR_OF_DAY)==0 && inicioCalc.get(GregorianCalendar.MINUTE)==0 && cargaDia.getDuracao()>0) {
													BigDecimal entrada = cargaDia.getEntrada();
													int horas = FolhaTimeUtils.getHoursFromBigDecimal(entrada);
													int minutos = FolhaTimeUtils.getMinutesFromBigDecimal(entrada);
													inicioCalc = new GregorianCalendar(inicioCalc.get(GregorianCalendar.YEAR), inicioCalc.get(GregorianCalendar.MONTH), inicioCalc.get(GregorianCalendar.DAY_OF_MONTH),horas,minutos);
												}
												inicioCalc = (GregorianCalendar) FolhaDateUtils.resetSecsAndMillis(inicioCalc);
												GregorianCalendar fimCalc = null;
												// Nos dias anteriores ao último parte-se de 00:00 para usar a saída da carga horária. No último dia vale o fim da ocorrência
												if(dtMov.getTime()!=diaFimZero.getTime()) { // Verifica se é o último dia de ocorrência para definir a saída correta.
													fimCalc = new GregorianCalendar(inicioCalc.get(GregorianCalendar.YEAR), inicioCalc.get(GregorianCalendar.MONTH), inicioCalc.get(GregorianCalendar.DAY_OF_MONTH));
												}else {
													fimCalc = dtFimCal;
												}
												// Se for 00:00 então deve ser atribuído a hora de saída da carga horária daquele dia
												if(fimCalc.get(GregorianCalendar.HOUR_OF_DAY)==0 && fimCalc.get(GregorianCalendar.MINUTE)==0 && cargaDia.getDuracao()>0) {
													BigDecimal saida = cargaDia.getSaida();
													int horasSaida = FolhaTimeUtils.getHoursFromBigDecimal(saida);
													int minutosSaida = FolhaTimeUtils.getMinutesFromBigDecimal(saida);
													fimCalc = new GregorianCalendar(fimCalc.get(GregorianCalendar.YEAR), fimCalc.get(GregorianCalendar.MONTH), fimCalc.get(GregorianCalendar.DAY_OF_MONTH),horasSaida,minutosSaida);
												}
												fimCalc = (GregorianCalendar) FolhaDateUtils.resetSecsAndMillis(fimCalc);
												// A null result means the calculation failed for
												// this day; a non-null one is the same closing with
												// the occurrence added.
												fechamento = calcularFechamentoComOcorrencias(fechamento, ocorrencia,cargaDia,inicioCalc,fimCalc);
												if(fechamento!=null) {
													fechamentos.put(dtMov,fechamento);
												} else {
													// A failed day is kept out of the save below.
													fechamentos.put(dtMov,null);
													// The throw is caught just below, so the failure is
													// reported for this day and the loop continues with
													// the next one.
													throw new IllegalStateException("Erro ao calcular fechamento com ocorrências.");
												}
											}
										} catch (Exception e) {
											System.err.println("Erro ao calcular ocorrências. [CODEMP: "+ ocorrencia.getCODEMP() + " | CODFUNC: " + ocorrencia.getCODFUNC() + " | DATA: " + dtIniCal.getTime().toString() + " ].");
											// The entry carries the exception message, the
											// employee, the occurrence number and a date taken
											// from inicioCalc.
											erro = new JsonObject();
											erro.addProperty("msg", e.getMessage());
											erro.addProperty("codEmp", ocorrencia.getCODEMP());
											erro.addProperty("codFunc", ocorrencia.getCODFUNC());
											erro.addProperty("nuOcor", ocorrencia.getNUOCOR());
											erro.addProperty("data",inicioCalc!=null ? sdf.format(inicioCalc.getTime()) : null);
											synchronized (erros) {
												erros.add(erro);
											}
											e.printStackTrace();
										}
										// Advancing the day and then resetting it to midnight
										// keeps the comparison with dtFimCal on whole days after
										// the first.
										dtIniCal.add(GregorianCalendar.DATE, 1);
										dtIniCal = FolhaDateUtils.resetFullTime(dtIniCal);
									}
								}
							}
							// Every day touched by an occurrence, except a failed one, is saved
							// marked as closed. A failure on one day is logged and the remaining
							// days are still saved.
							if(fechamentos.size()>0) {
								Set<Timestamp> keys = fechamentos.keySet();
								for(Timestamp key : keys) {
									try {
										FechamentoPonto fechamento = fechamentos.get(key);
										if(fechamento!=null) {
											fechamento.setFECHADO("S");
											fechamento.saveOrUpdate(jdbc);	
										} else {
											System.err.println("[Ponto W] Erro ao buscar fechamento para o DTMOV: "+(key!=null ? sdf.format(key) : ""));
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						} catch (Exception e) {
							// Failures outside the per-day loop, such as getting the connection,
							// are only logged and add no entry to erros.
							System.err.println("[Ponto W] Erro ao executar cálculo com ocorrências.");
							e.printStackTrace();
						} finally {
							JdbcWrapper.closeSession(jdbc);
						}
					}
				});
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// shutdown lets queued tasks keep running. The error list is returned and the session
			// is closed only after every task has finished.
			if(threadPool!=null) {
				threadPool.shutdown();
				while(!threadPool.awaitTermination(1, TimeUnit.MINUTES)) {
				}
				threadPool=null;
			}
			JapeSession.close(hnd);
		}
		return erros;
	}

	/**
	 * Adds one occurrence's minutes for one day to a closing and returns the same object, or null
	 * if anything throws. The occurrence number is kept in OCORRENCIAS under "values", so running
	 * the same occurrence again for that day changes nothing.
	 */
	private static FechamentoPonto calcularFechamentoComOcorrencias(FechamentoPonto fechamento, Ocorrencia ocorrencia,
			CargaHorariaDia cargaHoraria, GregorianCalendar inicio, GregorianCalendar fim) {
		try {
			BigDecimal nuOcor = ocorrencia.getNUOCOR();
			// A null occurrence number could not be matched against the recorded values, so it is
			// rejected, and the catch below turns this into a null result.
			if(nuOcor==null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00815", new IllegalArgumentException("NUOCOR não pode ser nulo no cálculo de ocorrências do ponto."));
			}
			// Validar se ocorrência já foi calculada para aquele dia
			JsonObject ocorrenciasJson = fechamento.getOCORRENCIAS();
			if(ocorrenciasJson==null) {
				ocorrenciasJson = new JsonObject();
			}
			JsonArray ocorrenciasValues = JsonUtils.getJsonArray(ocorrenciasJson, "values");
			if(ocorrenciasValues==null) {
				ocorrenciasValues = new JsonArray();
			}
			for(Iterator iterator = ocorrenciasValues.iterator(); iterator.hasNext();) {
				JsonElement element = (JsonElement) iterator.next();
				JsonObject obj = element.getAsJsonObject();
				BigDecimal nuOcorAnterior = JsonUtils.getBigDecimal(obj, "nuOcor");
				if(nuOcor.equals(nuOcorAnterior)) {
					// Se a ocorrência já foi calculada anteriormente somente retorna o fechamento ignorando essa iteração
					return fechamento;
				}
			}
			// Ocorrência ainda não calculada: registra no fechamento e calcula
			JsonObject ocoValue = new JsonObject();
			ocoValue.addProperty("nuOcor",nuOcor);
			ocorrenciasValues.add(ocoValue);
			ocorrenciasJson.add("values", ocorrenciasValues);
			fechamento.setOCORRENCIAS(ocorrenciasJson);
			BigDecimal duracao = BigDecimal.valueOf(cargaHoraria.getDuracao());
			String afastamento = ocorrencia.getAFASTAMENTO();
			String absenteismo = ocorrencia.getABSENTEISMO();
			BigDecimal anterior = null;
			BigDecimal total = fechamento.getTOTAL();
			if(total==null) total = BigDecimal.ZERO;
			BigDecimal trabalhado = fechamento.getTRABALHADO();
			if(trabalhado==null) trabalhado = BigDecimal.ZERO;
			BigDecimal atraso = fechamento.getATRASO();
			BigDecimal falta = fechamento.getFALTA();
			// Atraso tem prioridade sobre Falta. Se existe falta e não existe atraso então força substituição
			if(atraso==null || (BigDecimal.ZERO.compareTo(atraso)==0 && falta!=null && BigDecimal.ZERO.compareTo(falta)<0)) {
				atraso = falta;
				fechamento.setFALTA(BigDecimal.ZERO);
			}
			if(atraso==null) atraso = BigDecimal.ZERO;
			long minutosOcorrencia = FolhaDateUtils.getDifferenceBetweenDatesInMinutes(inicio, fim);
			// Limita os minutos da ocorrência para que trabalhado + ocorrência não ultrapasse a duração da carga horária
			long difOcoTotal = duracao.longValue()-(trabalhado.longValue()+minutosOcorrencia);
			if(difOcoTotal<0) {
				minutosOcorrencia = (trabalhado.longValue()<duracao.longValue() ? (duracao.longValue()-trabalhado.longValue()) : 0L);
			}
			// Acumula os minutos da ocorrência no campo correspondente ao tipo de afastamento
			TipoAfastamento tipo = getTipoAfastamento(afastamento);
			switch (tipo) {
			case FERIAS:
				// Vacation records the full schedule duration rather than the capped occurrence
				// minutes.
				fechamento.setFERIAS(duracao);
				fechamento.setTOTAL(duracao);
				break;
			case FALTA:
				anterior = fechamento.getFALTA();
				if(anterior==null) anterior = BigDecimal.ZERO;
				anterior = anterior.add(BigDecimal.valueOf(minutosOcorrencia));
				// FALTA is capped at PREVISTO. A null PREVISTO makes compareTo throw, and the
				// method then returns null.
				if(anterior.compareTo(fechamento.getPREVISTO())>0) {
					anterior = fechamento.getPREVISTO();
				}
				fechamento.setFALTA(anterior);
				// For FALTA and ATRASO with ABSENTEISMO 'S', the same minutes are also added to
				// the ABSENTEISMO field.
				if("S".equals(absenteismo)) {
					BigDecimal absentAnterior = fechamento.getABSENTEISMO();
					if(absentAnterior==null) {
						absentAnterior = BigDecimal.ZERO;
					}
					absentAnterior = absentAnterior.add(BigDecimal.valueOf(minutosOcorrencia));
					fechamento.setABSENTEISMO(absentAnterior);
				}
				break;
			case AFASTAMENTO:
				anterior = fechamento.getAFASTAMENTO();
				if(anterior==null) anterior = BigDecimal.ZERO;
				anterior = anterior.add(BigDecimal.valueOf(minutosOcorrencia));
				fechamento.setAFASTAMENTO(anterior);
				break;
			case BONIFICADO:
				anterior = fechamento.getBONIFICADO();
				if(anterior==null) anterior = BigDecimal.ZERO;
				anterior = anterior.add(BigDecimal.valueOf(minutosOcorrencia));
				fechamento.setBONIFICADO(anterior);
				break;
			case ATESTADO:
				anterior = fechamento.getATESTADO();
				if(anterior==null) anterior = BigDecimal.ZERO;
				anterior = anterior.add(BigDecimal.valueOf(minutosOcorrencia));
				fechamento.setATESTADO(anterior);
				break;
			case COMPENSACAO:
				anterior = fechamento.getCOMPENSACAO();
				if(anterior==null) anterior = BigDecimal.ZERO;
				anterior = anterior.add(BigDecimal.valueOf(minutosOcorrencia));
				fechamento.setCOMPENSACAO(anterior);
				break;
			case LICENCA:
				anterior = fechamento.getLICENCA();
				if(anterior==null) anterior = BigDecimal.ZERO;
				anterior = anterior.add(BigDecimal.valueOf(minutosOcorrencia));
				fechamento.setLICENCA(anterior);
				break;
			case ATRASO:
				anterior = atraso;
				anterior = anterior.add(BigDecimal.valueOf(minutosOcorrencia));
				fechamento.setATRASO(anterior);
				if("S".equals(absenteismo)) {
					BigDecimal absentAnterior = fechamento.getABSENTEISMO();
					if(absentAnterior==null) {
						absentAnterior = BigDecimal.ZERO;
					}
					absentAnterior = absentAnterior.add(BigDecimal.valueOf(minutosOcorrencia));
					fechamento.setABSENTEISMO(absentAnterior);
				}
				break;
			default:
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00816", new IllegalArgumentException("Tipo de Afastamento não permitido."));
			}
			// Se houver atraso naquele dia e o afastamento subtrai atraso, os minutos da ocorrência são abatidos do atraso
			if(!BigDecimal.ZERO.equals(atraso) && subtraiAtaso(tipo)) {
				// With ATRASO 60 and 180 occurrence minutes, ATRASO ends at 0 and 120 is added to
				// TOTAL. With ATRASO 200, it ends at 20 and TOTAL is not changed.
				atraso = atraso.subtract(BigDecimal.valueOf(minutosOcorrencia));
				/*
				 * Se o atraso ficar negativo, o excedente é somado ao total e o atraso é zerado.
				 */
				if(atraso.compareTo(BigDecimal.ZERO) < 0) {
					BigDecimal complemento = atraso.multiply(BigDecimal.valueOf(-1));
					total = total.add(complemento);
					atraso = BigDecimal.ZERO;
				}
				fechamento.setATRASO(atraso);
			} else {
				// FERIAS and ATRASO, or any type when there is no atraso, add the full capped
				// minutes to TOTAL.
				total = total.add(BigDecimal.valueOf(minutosOcorrencia));
			}
			fechamento.setTOTAL(total);
		} catch (Exception e) {
			System.err.println("[Ponto W] Erro ao calcular fechamento com ocorrências.");
			e.printStackTrace();
			// Any failure yields null. The caller then stores null for the date, so changes
			// already made to this object, such as the recorded occurrence number, are not saved.
			fechamento = null;
		}
		return fechamento;
	}
	
	/**
	 * Recalculation runs in three stages. First, each employee's results in the period are undone,
	 * one employee at a time. Next, the daily calculation runs for days with adjustments or
	 * without closings. Finally, occurrences are applied. An employee whose payroll for the
	 * reference month is already calculated is reported and skipped. A null list does nothing and
	 * returns an empty list; an empty list fails before any day is calculated.
	 */
	public static List<JsonObject> recalcularPonto(JsonArray funcionarios, Timestamp dtInicio, Timestamp dtFim) throws Exception {
		JapeSession.SessionHandle hnd=null;
		List<JsonObject> erros = new ArrayList<JsonObject>();
		try {
			if(funcionarios!=null) {
				hnd=JapeSession.open();
				final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				for(Iterator<JsonElement> funcionariosIterator = funcionarios.iterator(); funcionariosIterator.hasNext();) {
					JsonObject json = (JsonObject) funcionariosIterator.next();
					final BigDecimal codEmp = JsonUtils.getBigDecimal(json, "CODEMP");
					final BigDecimal codFunc = JsonUtils.getBigDecimal(json, "CODFUNC");
					final Timestamp inicio = dtInicio;
					final Timestamp fim = dtFim;
					// datRef is the first day of the month holding the last day of the period.
					// With dtInicio 01/03 and dtFim 01/04, the day before dtFim is 31/03, so
					// datRef is 01/03.
					final Timestamp datRef = FolhaDateUtils.primeiroDiaMes(TimeUtils.dataAddDay(dtFim, -1));
					final JsonObject dadosFunc = FolhaUtils.getDadosFunc(codEmp, codFunc);
					String nomeFunc = JsonUtils.getString(dadosFunc, "NOMEFUNC");
					// Se o funcionário possuir a folha fechada. Não se deve atualizar o ponto retroativamente...
					if(FolhaUtils.isFolhaCalculada(codEmp, codFunc, datRef, ((Boolean)FolhaUtils.getParameterByKey("FPTABELASTESTE")).booleanValue(), "'N','R'", true)) {
						JsonObject erro = new JsonObject();
						erro.addProperty("msg", "Funcionário possui folha fechada na referência: "+sdf.format(datRef)+" e não será atualizado.");
						erro.addProperty("codEmp", codEmp);
						erro.addProperty("codFunc", codFunc);
						erro.addProperty("nomeFunc", nomeFunc);
						erro.addProperty("dtInicio", dtInicio!=null ? sdf.format(dtInicio) : null);
						erro.addProperty("dtFim", dtFim!=null ? sdf.format(dtFim) : null);
						synchronized (erros) {
							erros.add(erro);
						}
						continue;
					}
					// Each employee's undo runs on a new thread with its own wrapper and is joined
					// before the next employee starts, so undoes never overlap.
					Thread td = new Thread(new Runnable() {
						@Override
						public void run() {
							JdbcWrapper jdbc = null;
							JsonObject erro = null;
							try {
								jdbc = dwfFacade.getJdbcWrapper();
								JdbcWrapperFolha.openSession(jdbc);
								// Excluindo os movimentos da referência para os eventos de folha e de banco de horas
								BigDecimal codSind = JsonUtils.getBigDecimal(dadosFunc, "CODSIND");
								// The calculation rule for the employee's CODSIND at datRef
								// supplies CODEVENCRED, which both movement deletions receive.
								JsonObject rc = MovimentoPontoHelper.getRegraCalc(jdbc, codSind, datRef);
								BigDecimal codEvenCred = JsonUtils.getBigDecimal(rc, "CODEVENCRED");
								Movimento.excluirMOV(jdbc, codEmp, codFunc, datRef, MovimentoPontoHelper.SEQ_EVENTO_FOLHA, "N", codEvenCred);
								Movimento.excluirMOV(jdbc, codEmp, codFunc, datRef, MovimentoPontoHelper.SEQ_EVENTO_BANCO_HORAS, "N", codEvenCred);
								// Excluir atrasos entre inicio e fim
								Atraso.excluirATR(jdbc, codEmp, codFunc, inicio, fim, "P");
								// Excluir faltas entre inicio e fim
								Falta.excluirFAL(jdbc, codEmp, codFunc, inicio, fim, "P");
								// Excluir fechamentos de ponto entre inicio e fim
								FechamentoPonto.excluirPF(jdbc, codEmp, codFunc, inicio, fim);
							} catch (Exception e) {
								// The entry is added right away with only msg. It is the same
								// object that is completed after the finally block, so the guarded
								// add there finds it already present and only the employee fields
								// are filled in.
								erro = new JsonObject();
								erro.addProperty("msg", "Erro ao desfazer movimento/cálculo do Ponto");
								System.err.println("[Ponto W] Erro ao desfazer movimento/cálculo do Ponto. [CODEMP: "+ codEmp + " | CODFUNC: " + codFunc + " | REFERENCIA: "+ (inicio!=null ? sdf.format(FolhaDateUtils.primeiroDiaMes(inicio)) : "")+" ]");
								e.printStackTrace();
								if(!erros.contains(erro)) {
									erros.add(erro);
								}
							} finally {
								JdbcWrapper.closeSession(jdbc);
								jdbc=null;
							}
							if(erro!=null) {
								erro.addProperty("codEmp", codEmp);
								erro.addProperty("codFunc", codFunc);
								erro.addProperty("nomeFunc", nomeFunc);
								erro.addProperty("dtInicio", inicio!=null ? sdf.format(inicio) : null);
								erro.addProperty("dtFim", fim!=null ? sdf.format(fim) : null);
								synchronized (erros) {
									if(!erros.contains(erro)) {
										erros.add(erro);
									}
								}
							}
						}
					});
					td.start();
					// join makes the calling thread wait, so any failure is already in erros
					// before the next employee is read.
					td.join();
					td=null;
				}
				// Days with adjustments come first and unclosed days are merged into the same
				// sets. An empty funcionarios array throws from getFuncsPonto.
				Map<FuncionarioPK, Set<Timestamp>> mapFuncDias = getAjustesPorFuncionario(dtInicio, dtFim, funcionarios);
				mapFuncDias = getFuncsPonto(mapFuncDias,dtInicio, dtFim, funcionarios);
				if(mapFuncDias!=null) {
					List<JsonObject> errorsList = realizarCalculosPendentes(mapFuncDias);
					List<JsonObject> errorsList2 = new ArrayList<JsonObject>();
					// A single error from the daily stage skips the occurrence stage for every
					// employee, not only the one that failed.
					if(errorsList.isEmpty()) {
						errorsList2 = calcularOcorrencias(dtInicio,dtFim,mapFuncDias);
					}
					if(!errorsList2.isEmpty()) {
						errorsList.addAll(errorsList2);
					}
					// Errors from the calculation stages are appended after the entries for
					// employees whose payroll was already calculated.
					for(JsonObject err : errorsList) {
						erros.add(err);
					}
				}
			}
		} catch(Exception e) {
			throw e;
		} finally {
			JapeSession.close(hnd);
		}
		return erros;
	}
	
	//==========================================================================\\
	//======================== MÉTODOS PRIVADOS ================================\\
	//==========================================================================\\

	//=====================================
	// Calcular fechamento com ocorrências
	//=====================================
	private enum TipoAfastamento {
		/**
		 * Selects which FechamentoPonto field receives an occurrence's minutes; getTipoAfastamento
		 * maps the AFASTAMENTO code to one of these values.
		 */
		FERIAS,
		FALTA,
		AFASTAMENTO,
		BONIFICADO,
		ATESTADO,
		COMPENSACAO,
		LICENCA,
		ATRASO
	}

	/**
	 * For these six types, occurrence minutes are first taken off an existing atraso, and only the
	 * excess goes to TOTAL. FERIAS and ATRASO return false and add all their minutes to TOTAL.
	 */
	private static boolean subtraiAtaso(TipoAfastamento tipo){
		switch (tipo) {
		case FALTA:
		case AFASTAMENTO:
		case BONIFICADO:
		case ATESTADO:
		case COMPENSACAO:
		case LICENCA:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Each accepted single-character code maps to one type; for example "K" gives LICENCA and "X"
	 * gives ATRASO. Null or any other code returns null, which makes the switch in
	 * calcularFechamentoComOcorrencias throw.
	 */
	private static TipoAfastamento getTipoAfastamento(String afastamento){
		if("F".equals(afastamento)) {
			// Férias
			return TipoAfastamento.FERIAS; 
		} else if("L".equals(afastamento)) {
			// Falta
			return TipoAfastamento.FALTA; 
		} else if("A".equals(afastamento) || "D".equals(afastamento) || "M".equals(afastamento) || "Y".equals(afastamento)) {
			// Afastamento
			return TipoAfastamento.AFASTAMENTO;
		} else if("B".equals(afastamento)) {
			// Bonificado
			return TipoAfastamento.BONIFICADO;
		} else if("T".equals(afastamento) || "I".equals(afastamento)) {
			// Atestado
			return TipoAfastamento.ATESTADO;
		} else if("C".equals(afastamento) || "Q".equals(afastamento)) {
			// Compensação
			return TipoAfastamento.COMPENSACAO;
		} else if("S".equals(afastamento) || "P".equals(afastamento) || "G".equals(afastamento) || "Z".equals(afastamento) || "O".equals(afastamento) || "R".equals(afastamento) || "J".equals(afastamento) || "U".equals(afastamento) || "E".equals(afastamento) || "V".equals(afastamento)
				|| "W".equals(afastamento) || "1".equals(afastamento) || "2".equals(afastamento) || "3".equals(afastamento) || "5".equals(afastamento) || "K".equals(afastamento)) {
			// Licença
			return TipoAfastamento.LICENCA;
		} else if("X".equals(afastamento)) {
			// Atraso
			return TipoAfastamento.ATRASO;
		}
		return null;
	}

	/**
	 * Returns true only for the codes listed; null and every other value return false. This list
	 * decides which occurrences are processed without ABSENTEISMO 'S'.
	 */
	private static boolean verificaAfastamento(String afastamento){
		if("A".equals(afastamento) || "B".equals(afastamento) || "C".equals(afastamento) || "D".equals(afastamento) || "E".equals(afastamento) || "F".equals(afastamento) || "G".equals(afastamento)
				|| "I".equals(afastamento) || "J".equals(afastamento) || "L".equals(afastamento) || "M".equals(afastamento) || "O".equals(afastamento) || "P".equals(afastamento) || "Q".equals(afastamento)
				|| "R".equals(afastamento) || "S".equals(afastamento) || "T".equals(afastamento) || "U".equals(afastamento) || "V".equals(afastamento) || "W".equals(afastamento) || "X".equals(afastamento)
				|| "Y".equals(afastamento) || "Z".equals(afastamento) || "1".equals(afastamento) || "2".equals(afastamento) || "3".equals(afastamento) || "5".equals(afastamento)) {
			return true;
		}
		return false;
	}

	// =====================================================================================
	// Trazendo ocorrencias que não afetam AFDT para serem utilizadas no cálculo por dia
	// =====================================================================================
	private static Map<FuncionarioPK, List<Ocorrencia>> getOcorrencias(EntityFacade dwfFacade, Timestamp dtInicio, Timestamp dtFim) throws Exception {
		JdbcWrapper jdbc = null;
		// An occurrence is taken if it starts inside the period, has no end and starts before the
		// period ends, ends inside the period, or spans the whole period. With period 01/03 to
		// 01/04, an occurrence from 15/02 to 10/03 matches by its end. Rows with OCORRENCIAAFDT
		// 'S' are always excluded.
		String query = "SELECT OCO.CODEMP,OCO.CODFUNC,OCO.NUOCOR,OCO.DTINICOCOR,OCO.DTFINALOCOR,HIS.FALTA,HIS.ABSENTEISMO,HIS.AFASTAMENTO " + 
				"FROM TFPOCO OCO INNER JOIN TFPHIS HIS ON OCO.CODHISTOCOR = HIS.CODHISTOCOR " +
				"WHERE (HIS.FALTA = 'S' OR HIS.ABSENTEISMO = 'S' OR HIS.AFASTAMENTO <> 'N' ) AND HIS.OCORRENCIAAFDT <> 'S' " + 
				"AND ((OCO.DTINICOCOR >=:DTINICIO AND OCO.DTINICOCOR < :DTFIM) OR (OCO.DTFINALOCOR IS NULL AND OCO.DTINICOCOR < :DTFIM) OR (OCO.DTFINALOCOR >=:DTINICIO AND OCO.DTFINALOCOR < :DTFIM) OR (OCO.DTINICOCOR < :DTINICIO AND OCO.DTFINALOCOR >= :DTFIM)) " + 
				"ORDER BY OCO.CODEMP, OCO.CODFUNC";
		NativeSql sql = null;
		ResultSet rs = null;
		Map<FuncionarioPK,List<Ocorrencia>> map = null;
		try {
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("DTINICIO", dtInicio);
			sql.setNamedParameter("DTFIM", dtFim);
			rs = sql.executeQuery();
			map = new HashMap<FuncionarioPK, List<Ocorrencia>>();
			while(rs.next()) {
				BigDecimal codEmp = rs.getBigDecimal("CODEMP");
				BigDecimal codFunc = rs.getBigDecimal("CODFUNC");
				BigDecimal nuOcor = rs.getBigDecimal("NUOCOR");
				String falta = rs.getString("FALTA");
				String absenteismo = rs.getString("ABSENTEISMO");
				String afastamento = rs.getString("AFASTAMENTO");
				Timestamp dtInicOcor = rs.getTimestamp("DTINICOCOR");
				Timestamp dtFinalOcor = rs.getTimestamp("DTFINALOCOR");
				Ocorrencia ocorrencia = new Ocorrencia(codEmp, codFunc, nuOcor, falta, absenteismo, afastamento, dtInicOcor, dtFinalOcor);
				FuncionarioPK pk = new FuncionarioPK(codEmp,codFunc);
				List<Ocorrencia> list = null;
				if(map.containsKey(pk)) {
					list = map.get(pk);
				} else {
					list = new ArrayList<Ocorrencia>();
				}
				list.add(ocorrencia);
				map.put(pk, list);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if(rs!=null) {
					rs.close();
					rs=null;
				}
			} catch (Exception e2) {
				rs=null;
				e2.printStackTrace();
			}
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(jdbc);
		}
		return map;
	}
	
	/**
	 * Builds the schedule for one weekday: entry and exit come straight from the schedule, and the
	 * duration comes from the day's value. A weekday outside 1 to 7, or a null value, throws.
	 */
	private static CargaHorariaDia getCargaHorariaDia(CargaHoraria cargaHoraria, int diaSemana) throws Exception{
		BigDecimal value = null;
		CargaHorariaDia carga = new CargaHorariaDia();
		// Dias da semana na numeração do Calendar (1 = domingo ... 7 = sábado)
		switch (diaSemana) {
		case 1:
			value = cargaHoraria.getDomingo();
			carga.setEntrada(cargaHoraria.getDomingoEntrada());
			carga.setSaida(cargaHoraria.getDomingoSaida());
			break;
		case 2:
			value = cargaHoraria.getSegunda();
			carga.setEntrada(cargaHoraria.getSegundaEntrada());
			carga.setSaida(cargaHoraria.getSegundaSaida());
			break;
		case 3:
			value = cargaHoraria.getTerca();
			carga.setEntrada(cargaHoraria.getTercaEntrada());
			carga.setSaida(cargaHoraria.getTercaSaida());
			break;
		case 4:
			value = cargaHoraria.getQuarta();
			carga.setEntrada(cargaHoraria.getQuartaEntrada());
			carga.setSaida(cargaHoraria.getQuartaSaida());
			break;
		case 5:
			value = cargaHoraria.getQuinta();
			carga.setEntrada(cargaHoraria.getQuintaEntrada());
			carga.setSaida(cargaHoraria.getQuintaSaida());
			break;
		case 6:
			value = cargaHoraria.getSexta();
			carga.setEntrada(cargaHoraria.getSextaEntrada());
			carga.setSaida(cargaHoraria.getSextaSaida());
			break;
		case 7:
			value = cargaHoraria.getSabado();
			carga.setEntrada(cargaHoraria.getSabadoEntrada());
			carga.setSaida(cargaHoraria.getSabadoSaida());
			break;
		default:
			break;
		}	
		if(value!=null) {
			// The stored value is divided by 100 before getMinutos turns it into the minute count.
			// Division by 100 always terminates, so divide without a scale cannot throw here.
			value = value.divide(BigDecimal.valueOf(100));
			carga.setDuracao(FolhaTimeUtils.getMinutos(value));
		} else {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00817", new IllegalStateException("Carga horária configurada incorretamente, por favor verifique."));
		}
		return carga;
	}
	
	//=================================================================
	// Inner Classes
	//=================================================================
	private static class CargaHorariaDia {
		/**
		 * Minutes scheduled for the day, where zero marks a rest day for calcularOcorrencias;
		 * entrada and saida are read by FolhaTimeUtils as hours and minutes.
		 */
		private int duracao;
		private BigDecimal entrada;
		private BigDecimal saida;
		public CargaHorariaDia() {
			super();
		}
		public int getDuracao() {
			return duracao;
		}
		public void setDuracao(int duracao) {
			this.duracao = duracao;
		}
		public BigDecimal getEntrada() {
			return entrada;
		}
		public void setEntrada(BigDecimal entrada) {
			this.entrada = entrada;
		}
		public BigDecimal getSaida() {
			return saida;
		}
		public void setSaida(BigDecimal saida) {
			this.saida = saida;
		}
	}
}
