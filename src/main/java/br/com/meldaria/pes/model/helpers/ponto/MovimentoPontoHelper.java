/*
 * Computes payroll movement rows from closed time-clock day totals for a batch of employees, and
 * removes them again. atualizarMovimento screens each employee on the calling thread, then queues
 * one task per remaining employee on a five-thread pool. Each task opens its own JDBC session,
 * loads the sindicato's calculation rule with getRegraCalc and reads the day rows through
 * getDadosTFPPONFECHAMENTO. It sums those rows into EventoFolha accumulators and writes Movimento,
 * Falta, Atraso and banco-de-horas rows through inserirMovimentoFolha and
 * inserirMovimentoBancoHoras. Tasks share the error list, guarded by synchronizing on it, and the
 * static date formatter. Both public entry points shut the pool down and wait for it before
 * closing the Jape session.
 */
package br.com.meldaria.pes.model.helpers.ponto;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.domain.ponto.Atraso;
import br.com.meldaria.pes.model.folha.domain.ponto.BancoHorasMovimento;
import br.com.meldaria.pes.model.folha.domain.ponto.BancoHorasSaldo;
import br.com.meldaria.pes.model.folha.domain.ponto.Falta;
import br.com.meldaria.pes.model.folha.domain.ponto.Movimento;
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaTimeUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.DateUtils;

public class MovimentoPontoHelper {
	/**
	 * SimpleDateFormat keeps mutable parse and format state, and this one static instance is used
	 * by every pool task. Both methods that format(Date) and parse(String) delegate to are
	 * synchronized here, so calls from several threads run one at a time.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy") {
		@Override
		public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
			return super.format(date, toAppendTo, pos);
		}

		@Override
		public synchronized Date parse(String text, ParsePosition pos) {
			return super.parse(text, pos);
		}
	};
	/**
	 * Values of the employee's TIPHORANOTURNA field that pick CODEVENNOTURPEC or CODEVENNOTURLAV
	 * as the night-hours event; any other value falls back to CODEVENNOTUR.
	 */
	private static final String HR_NOT_PEC = "P";
	private static final String HR_NOT_LAV = "L";

	/**
	 * Public sequence numbers stored in the Movimento and BancoHorasMovimento keys. The
	 * calculation here writes folha events at SEQ_EVENTO_FOLHA and bank-related events at
	 * SEQ_EVENTO_BANCO_HORAS. The deletes before recalculation and the removals in
	 * excluirMovimento are scoped by these same two values.
	 */
	public static final BigDecimal SEQ_SALDO_INICIAL = BigDecimal.valueOf(991);
	public static final BigDecimal SEQ_BAIXA_ACRESCIMO = BigDecimal.valueOf(992);
	public static final BigDecimal SEQ_COMP_ACRESCIMO = BigDecimal.valueOf(993);
	public static final BigDecimal SEQ_COMPENSA_HORAS = BigDecimal.valueOf(994);
	public static final BigDecimal SEQ_QUITA_BANCO_HORAS = BigDecimal.valueOf(995);
	public static final BigDecimal SEQ_EVENTO_BH_SINDADOS = BigDecimal.valueOf(996);
	public static final BigDecimal SEQ_EVENTO_FOLHA = BigDecimal.valueOf(997);
	public static final BigDecimal SEQ_EVENTO_BANCO_HORAS = BigDecimal.valueOf(998);
	public static final BigDecimal SEQ_BANCO_HORAS_NAO_AUTORIZADO = BigDecimal.valueOf(990);
	public static final BigDecimal SEQ_BANCO_MP927 = BigDecimal.valueOf(100);
	/**
	 * Passed as tipEvento when a Movimento is built, and as the credit or debit direction to
	 * BancoHorasMovimento.qtdHorasPeriodo.
	 */
	private static final BigDecimal EVENTO_PROVENTO = BigDecimal.ONE;
	private static final BigDecimal EVENTO_DESCONTO = BigDecimal.valueOf(-1);
	/**
	 * Compared with the TIPOLIMITE column of the band tables. TIPO_HORAS fills bands up to hour
	 * ceilings, and TIPO_DIA_SEMANA picks a band per weekday.
	 */
	private static final BigDecimal TIPO_HORAS = BigDecimal.ONE;
	private static final BigDecimal TIPO_DIA_SEMANA = BigDecimal.valueOf(2);


	/**
	 * Recalculates the movement of each employee object in funcionarios over dtInicio to dtFim;
	 * the day queries treat dtFim as an exclusive end. Each object holds CODEMP and CODFUNC, plus
	 * the optional definirPor, aplicarSaldoDo and valorDesconto. Returns the error entries
	 * gathered during screening and from the tasks.
	 */
	public static List<JsonObject> atualizarMovimento(final Timestamp dtInicio, final Timestamp dtFim, JsonArray funcionarios) throws Exception {
		JapeSession.SessionHandle hnd = null;
		ExecutorService threadPool = null;
		
		List<JsonObject> erros = new ArrayList<JsonObject>();
		try {
			// The Jape session belongs to the calling thread and stays open until all tasks
			// finish. Each task gets its own JdbcWrapper from dwfFacade instead of sharing one.
			hnd = JapeSession.open();
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			// At most five employees are recalculated at the same time; further tasks wait in the
			// pool's queue.
			threadPool = Executors.newFixedThreadPool(5);
			Iterator<JsonElement> funcionariosIterator = funcionarios.iterator();
			while (funcionariosIterator.hasNext()) {
				// Every array element must be a JSON object; anything else makes the cast fail and
				// ends the loop through the outer catch.
				JsonObject obj = (JsonObject) funcionariosIterator.next();
			    final BigDecimal codEmp = JsonUtils.getBigDecimal(obj, "CODEMP");
			    final BigDecimal codFunc = JsonUtils.getBigDecimal(obj, "CODFUNC");
			    // The reference month is the month of the day before dtFim, so an exclusive end
			    // lands in the right month. For example, dtInicio 01/03 and dtFim 01/04 give
			    // 31/03, and thus datRef 01/03.
			    final Timestamp datRef = FolhaDateUtils.primeiroDiaMes(TimeUtils.dataAddDay(dtFim, -1));
			    
				JsonObject dadosFunc = FolhaUtils.getDadosFunc(codEmp, codFunc);
			    String nomeFunc = JsonUtils.getString(dadosFunc, "NOMEFUNC");
			    final BigDecimal codSind = JsonUtils.getBigDecimal(dadosFunc, "CODSIND");
			    
			    String definirPor = JsonUtils.getString(obj, "definirPor");
			    String aplicarSaldoDo = JsonUtils.getString(obj, "aplicarSaldoDo");
			    BigDecimal valorDesconto = JsonUtils.getBigDecimal(obj, "valorDesconto");
				

				
				
			    // Runs on the calling thread before any task is queued. An employee whose payroll
			    // for datRef is already calculated gets an error entry and no database change at
			    // all.
			    if (FolhaUtils.isFolhaCalculada(codEmp, codFunc, datRef, 
						((Boolean) FolhaUtils.getParameterByKey("FPTABELASTESTE")).booleanValue(), "'N','R'", true)) {
					JsonObject erro = new JsonObject();
					erro.addProperty("msg", "Funcionário possui folha fechada na referência: "+ sdf.format(datRef) + " e não será atualizado.");
					erro.addProperty("codEmp", codEmp);
					erro.addProperty("codFunc", codFunc);
					erro.addProperty("nomeFunc", nomeFunc);
					erro.addProperty("referencia", (datRef != null ? sdf.format(datRef) : null));
					erro.addProperty("dtInicio", (dtInicio != null ? sdf.format(dtInicio) : null));
					erro.addProperty("dtFim", (dtFim != null ? sdf.format(dtFim) : null));
					// Tasks append to this same list concurrently, so even this single-threaded
					// add locks on it. contains relies on JsonObject.equals comparing members, so
					// an entry identical in every property is not added twice.
					synchronized(erros) {
						if (!erros.contains(erro)) {
							erros.add(erro);
						}
						erro = null;
					}
					continue;
			    }
			    
			    // The calculation rule is reached only through the sindicato, so without CODSIND
			    // no rule can be loaded and the employee is skipped.
			    if (codSind == null) {
					JsonObject erro = new JsonObject();
					erro.addProperty("msg", "Sindicato não preenchido no cadastro do funcionário.");
					erro.addProperty("codEmp", codEmp);
					erro.addProperty("codFunc", codFunc);
					erro.addProperty("nomeFunc", nomeFunc);
					erro.addProperty("referencia", (datRef != null ? sdf.format(datRef) : null));
					erro.addProperty("dtInicio", (dtInicio != null ? sdf.format(dtInicio) : null));
					erro.addProperty("dtFim", (dtFim != null ? sdf.format(dtFim) : null));
					synchronized(erros) {
						if (!erros.contains(erro)) {
							erros.add(erro);
						}
						erro = null;
					}
					continue;
			    }
			    
				// The task reads only final locals captured in this iteration. It therefore sees
				// its own employee even though the loop keeps queuing others while it runs.
				threadPool.execute(new Runnable() {
					public void run() {
						JdbcWrapper jdbc = null;
						JsonObject erro = null;
						
						// Filled by getDadosTFPPONFECHAMENTO with per-weekday totals and read
						// later by the TIPO_DIA_SEMANA band branch. It lives inside the task, so
						// concurrent employees do not share it.
						Map<BigDecimal, ExtraDiaSem> tabExtraDiaSem = new HashMap<BigDecimal, ExtraDiaSem>();
						
						try {
							jdbc = dwfFacade.getJdbcWrapper();
							// The session opened here is closed in the finally below, whether the
							// calculation succeeds or throws.
							JdbcWrapperFolha.openSession(jdbc);
							FolhaUtils.isFolhaCalculada(codEmp, codFunc, datRef);
							
							JsonObject regrasFuncionario = getRegraCalc(jdbc, codSind, datRef);
							// The error object is added to the list here but also left in erro.
							// The block after the finally then adds the employee fields to this
							// same listed entry, and its contains check finds it, so it is not
							// added twice.
							if (regrasFuncionario == null) {
								erro = new JsonObject();
								erro.addProperty("msg", "Erro ao carregar Regra de cálculo do funcionário.");
								synchronized (erros) {
									erros.add(erro);
								}
							} else {

								// utilizaFaixaHoraExtra is true only when ATUMOVMEN is F or B,
								// USAFAIXAHREXTRA is S and NULIMITEHR is positive. For example,
								// ATUMOVMEN B with USAFAIXAHREXTRA S and NULIMITEHR 0 leaves it
								// false.
								BigDecimal nuLimiteHR = BigDecimal.ZERO;
								if (JsonUtils.getBigDecimal(regrasFuncionario, "NULIMITEHR") != null) {
									nuLimiteHR = JsonUtils.getBigDecimal(regrasFuncionario, "NULIMITEHR");
								}
								Boolean utilizaFaixaHoraExtra = (((JsonUtils.getString(regrasFuncionario, "ATUMOVMEN").equals("F")) || (JsonUtils.getString(regrasFuncionario, "ATUMOVMEN").equals("B")))
										&& ((JsonUtils.getString(regrasFuncionario, "USAFAIXAHREXTRA").equals("S")))
										&& nuLimiteHR.compareTo(BigDecimal.ZERO) > 0);

								String atuMovimento = JsonUtils.getString(regrasFuncionario, "ATUMOVMEN");
								// With an empty ATUMOVMEN the whole movement calculation is
								// skipped, and only the paid-hours step further down may run.
								if (atuMovimento != null && !atuMovimento.equals("")) {
									// The window runs from the later of dtInicio and the admission
									// date to the earlier of dtFim and the dismissal date; without
									// a dismissal date dtFim is used. For example, admission 10/03
									// and dismissal 20/03 with a request for 01/03 to 01/04 give
									// 10/03 to 20/03.
									Timestamp datInicio = JsonUtils.getTimestamp(dadosFunc, "DTADM");
									Timestamp datFim = null;
									// Minute accumulators summed over all days. Each starts at
									// zero quantity with no event code, and codes are assigned
									// later only on the path that posts by rule.
									EventoFolha extra = new EventoFolha(), excedente = new EventoFolha(), domFer = new EventoFolha(), domFerNot = new EventoFolha(), feriado = new EventoFolha(), feriadoNot = new EventoFolha();
									EventoFolha extraNot = new EventoFolha(), excedenteNot = new EventoFolha(), atrasos = new EventoFolha(), faltas = new EventoFolha(), compensacoes = new EventoFolha(), noturna = new EventoFolha();
									EventoFolha credito = new EventoFolha(), debito = new EventoFolha();
									
									EventoFolha sobreAviso = new EventoFolha();
									// Sobreaviso is the only accumulator whose event code is set
									// before the day loop, so it is posted the same way on the
									// band path and on the rule path.
									sobreAviso.setCodEvento(JsonUtils.getBigDecimal(regrasFuncionario, "CODEVESOBREAVISO"));
									
									if (JsonUtils.getTimestamp(dadosFunc, "DTDEM") != null) {
										datFim = JsonUtils.getTimestamp(dadosFunc, "DTDEM");
									} else {
										datFim = dtFim;
									}
									
									if (dtFim.compareTo(datFim) < 0) {
										datFim = dtFim;
									}

									if (dtInicio.compareTo(datInicio) > 0) {
										datInicio = dtInicio;
									}

									// A null result means there are no closing rows for the
									// window, and then nothing below runs, not even the deletes.
									List<JsonObject> totalFuncionario = getDadosTFPPONFECHAMENTO(jdbc, codEmp, codFunc, datInicio, datFim, regrasFuncionario, tabExtraDiaSem);
									if (totalFuncionario != null) {
										BigDecimal nuFalta = null;
										// Earlier Falta and Atraso rows are removed for the
										// requested dates, not the clamped window. A rerun
										// therefore rebuilds them instead of duplicating them.
										String where = "CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTFALTA>=:DTINICIO AND DTFALTA<:DTFIM";
										Map<String, Object> params = new HashMap<>();
										params.put("CODEMP", codEmp);
										params.put("CODFUNC", codFunc);
										params.put("DTINICIO", dtInicio);
										params.put("DTFIM", dtFim);
										Falta.deleteByCriteria(jdbc, where, params);
										
										where = "CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTATRASO>=:DTINICIO AND DTATRASO<:DTFIM";
										Atraso.deleteByCriteria(jdbc, where, params);

										where = "CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA AND SEQUENCIA=:SEQUENCIA AND TIPMOV=:TIPMOV";
										params.clear();
										params.put("CODEMP", codEmp);
										params.put("CODFUNC", codFunc);
										params.put("REFERENCIA", datRef);
										params.put("TIPMOV", "M");
										params.put("SEQUENCIA", SEQ_EVENTO_FOLHA);
										Movimento.deleteByCriteria(jdbc, where, params);
										
										for (JsonObject dia : totalFuncionario) {
											if (dia != null) {
												// A day carrying msg, such as the incomplete-period
												// marker, becomes an error entry. The continue
												// inside the lock skips that day's sums and moves on
												// to the next day.
												if (JsonUtils.getString(dia, "msg") != null) {
													erro = new JsonObject();
													erro.addProperty("msg", dia.get("msg").getAsString());
													erro.addProperty("codEmp", codEmp);
													erro.addProperty("codFunc", codFunc);
													erro.addProperty("nomeFunc", nomeFunc);
													erro.addProperty("dtInicio", (dtInicio != null ? sdf.format(dtInicio) : null));
													erro.addProperty("dtFim", (dtFim != null ? sdf.format(dtFim) : null));
													synchronized (erros) {
														if (!erros.contains(erro)) {
															erros.add(erro);
														}
														erro = null;
														continue;
													}
												}
												sobreAviso.add(JsonUtils.getBigDecimal(dia, "SOBREAVISO"));
												extra.add(JsonUtils.getBigDecimal(dia, "EXTRA"));
												extraNot.add(JsonUtils.getBigDecimal(dia, "EXTRANOT"));
												excedente.add(JsonUtils.getBigDecimal(dia, "EXCEDENTE"));
												excedenteNot.add(JsonUtils.getBigDecimal(dia, "EXCEDENTENOT"));
												
												// With ATUMOVMEN F, the day totals split off into
												// the MOV keys are folded back into the same
												// accumulators, so they are posted together with the
												// rest.
												if (JsonUtils.getString(regrasFuncionario, "ATUMOVMEN").equals("F")) {
													extra.add(JsonUtils.getBigDecimal(dia, "EXTRAMOV"));
													extraNot.add(JsonUtils.getBigDecimal(dia, "EXTRANOTMOV"));
													excedente.add(JsonUtils.getBigDecimal(dia, "EXCEDENTEMOV"));
													excedenteNot.add(JsonUtils.getBigDecimal(dia, "EXCEDENTENOTMOV"));
												}
												
												domFer.add(JsonUtils.getBigDecimal(dia, "DOMFER"));
												domFerNot.add(JsonUtils.getBigDecimal(dia, "DOMFERNOT"));
												feriado.add(JsonUtils.getBigDecimal(dia, "FERIADO"));
												
												// Registra a falta quando a regra de cálculo tem ATUALFALTAFER ativo
												BigDecimal atualizaFalta = BigDecimal.ZERO;
												if (JsonUtils.getBigDecimal(regrasFuncionario, "ATUALFALTAFER") != null) {
													atualizaFalta = JsonUtils.getBigDecimal(regrasFuncionario, "ATUALFALTAFER");
												}
												BigDecimal hrFalta = BigDecimal.ZERO;
												if (JsonUtils.getBigDecimal(dia, "FALTA") != null) {
													hrFalta = JsonUtils.getBigDecimal(dia, "FALTA");
												}
												// The first such day of this employee fetches the
												// next NUFALTA, and every later falta in the same
												// run reuses that number. FALTA is read in minutes
												// and converted to hours for the Falta row.
												if(hrFalta.compareTo(BigDecimal.ZERO)>0 && atualizaFalta.equals(BigDecimal.ONE)) {
													if(nuFalta == null) {
														nuFalta = Falta.PegaProximoNuFalta(jdbc);
													}
													Falta falta = new Falta(codEmp, codFunc, JsonUtils.getTimestamp(dia, "DTMOV"), BigDecimal.valueOf(-1));
													falta.setNUFALTA(nuFalta);
													falta.setHORAS(BigDecimal.valueOf(FolhaTimeUtils.getHoursFromBigDecimal(JsonUtils.getBigDecimal(dia, "FALTA"))));
													falta.setORIGEM("P");
													falta.saveOrUpdate(jdbc);
												}
												
												// Registra o atraso quando a regra de cálculo tem ATUALATRASODSR ativo
												if(JsonUtils.getBigDecimal(dia, "ATRASO").compareTo(BigDecimal.ZERO) > 0 && JsonUtils.getBigDecimal(regrasFuncionario, "ATUALATRASODSR").equals(BigDecimal.ONE)) {
													Atraso atraso = new Atraso(codEmp, codFunc, JsonUtils.getTimestamp(dia, "DTMOV"));
													atraso.setMINUTOS(JsonUtils.getBigDecimal(dia, "ATRASO"));
													atraso.setORIGEM("P");
													atraso.saveOrUpdate(jdbc);
												}
												
												atrasos.add(JsonUtils.getBigDecimal(dia, "ATRASO"));
												faltas.add(JsonUtils.getBigDecimal(dia, "FALTA"));
												compensacoes.add(JsonUtils.getBigDecimal(dia, "COMPENSACAO"));
												noturna.add(JsonUtils.getBigDecimal(dia, "NOTURNA"));
												// Compensation runs inside the day loop on the
												// running totals, so delays also consume overtime
												// accumulated on earlier days. The categories are
												// offset in order: extra, night extra, excess, night
												// excess, then DSR/holiday. For example, 30 delay
												// minutes against 50 extra leave extra at 20 and
												// delays at 0. Against the same 50 extra, 80 delay
												// minutes leave extra at 0 and 30 delay minutes for
												// the next category.
												if (atrasos.getQuantidade().compareTo(BigDecimal.ZERO) > 0 && JsonUtils.getString(regrasFuncionario, "COMPENSACAO").equals("S")) {
													if (JsonUtils.getString(regrasFuncionario, "ATRASOEXTRA").equals("S")) {
														extra.setQuantidade(atrasos.compensar(extra.getQuantidade()));
													}
													if (JsonUtils.getString(regrasFuncionario, "ATRASOEXTRANOT").equals("S")) {
														extraNot.setQuantidade(atrasos.compensar(extraNot.getQuantidade()));
													}
													if (JsonUtils.getString(regrasFuncionario, "ATRASOEXCEDENTE").equals("S")) {
														excedente.setQuantidade(atrasos.compensar(excedente.getQuantidade()));
													}
													if (JsonUtils.getString(regrasFuncionario, "ATRASOEXCEDENTENOT").equals("S")) {
														excedenteNot.setQuantidade(atrasos.compensar(excedenteNot.getQuantidade()));
													}
													// DSR/holiday minutes are compensated only on days
													// whose DSR hours stayed in the accumulator, which a
													// DOMFERMOV of zero signals.
													if (JsonUtils.getString(regrasFuncionario, "ATRASODSRFER").equals("S") && JsonUtils.getBigDecimal(dia, "DOMFERMOV").equals(BigDecimal.ZERO)) {
														domFer.setQuantidade(atrasos.compensar(domFer.getQuantidade()));
													}
													if (JsonUtils.getString(regrasFuncionario, "ATRASODSRFERNOT").equals("S") && JsonUtils.getBigDecimal(dia, "DOMFERMOV").equals(BigDecimal.ZERO)) {
														domFerNot.setQuantidade(atrasos.compensar(domFerNot.getQuantidade()));
													}
												}
												// Hour compensations are offset the same way when
												// ABATECOMPEXTRA is S, using their own per-category
												// flags and the same order.
												if (compensacoes.getQuantidade().compareTo(BigDecimal.ZERO) > 0 && JsonUtils.getString(regrasFuncionario, "ABATECOMPEXTRA").equals("S")) {
													if (JsonUtils.getString(regrasFuncionario, "COMPEXTRA").equals("S")) {
														extra.setQuantidade(compensacoes.compensar(extra.getQuantidade()));
													}
													if (JsonUtils.getString(regrasFuncionario, "COMPEXTRANOT").equals("S")) {
														extraNot.setQuantidade(compensacoes.compensar(extraNot.getQuantidade()));
													}
													if (JsonUtils.getString(regrasFuncionario, "COMPEXCEDENTE").equals("S")) {
														excedente.setQuantidade(compensacoes.compensar(excedente.getQuantidade()));
													}
													if (JsonUtils.getString(regrasFuncionario, "COMPEXCEDENTENOT").equals("S")) {
														excedenteNot.setQuantidade(compensacoes.compensar(excedenteNot.getQuantidade()));
													}
													if (JsonUtils.getString(regrasFuncionario, "COMPDSRFER").equals("S") && JsonUtils.getBigDecimal(dia, "DOMFERMOV").equals(BigDecimal.ZERO)) {
														domFer.setQuantidade(compensacoes.compensar(domFer.getQuantidade()));
													}
													if (JsonUtils.getString(regrasFuncionario, "COMPDSRFERNOT").equals("S") && JsonUtils.getBigDecimal(dia, "DOMFERMOV").equals(BigDecimal.ZERO)) {
														domFerNot.setQuantidade(compensacoes.compensar(domFerNot.getQuantidade()));
													}
												}
											}
										}

										
										// usaFaixaExtra and nuFaixaBH decide between posting
										// through band tables and posting each accumulator under
										// the rule's own event codes.
										boolean usaFaixaExtra = false;
										BigDecimal nuFaixaBH = BigDecimal.ZERO;
										
										if (utilizaFaixaHoraExtra) {
											if (JsonUtils.getString(regrasFuncionario, "USAFAIXAHREXTRA")!=null) {
												usaFaixaExtra = JsonUtils.getString(regrasFuncionario, "USAFAIXAHREXTRA").equals("S");
											}
											
											// A missing NUFAIXAPAGTOBH records an error but does
											// not stop the task. The band path still runs, because
											// usaFaixaExtra is already true.
											if(JsonUtils.getBigDecimal(regrasFuncionario, "NUFAIXAPAGTOBH")!=null) {
												nuFaixaBH = JsonUtils.getBigDecimal(regrasFuncionario, "NUFAIXAPAGTOBH");
											}else {
												erro = new JsonObject();
												erro.addProperty("msg", "Tabela de Faixa do Banco de Horas não configurada para a regra: " + JsonUtils.getBigDecimal(regrasFuncionario, "CODREGCALC") + ".");
												erro.addProperty("codEmp", codEmp);
												erro.addProperty("codFunc", codFunc);
												erro.addProperty("nomeFunc", nomeFunc);
												erro.addProperty("dtInicio", (dtInicio != null ? sdf.format(dtInicio) : null));
												erro.addProperty("dtFim", (dtFim != null ? sdf.format(dtFim) : null));
												synchronized (erros) {
													if (!erros.contains(erro)) {
														erros.add(erro);
													}
													erro = null;
												}
											}
										}
										
										if (usaFaixaExtra || nuFaixaBH.compareTo(BigDecimal.ZERO) > 0) {
											List<JsonObject> tabela = null;
											
											// The composition table comes from NULIMITEHR when
											// USAFAIXAHREXTRA is S, and otherwise from
											// NUFAIXAPGTOBH. Without a table the loop below is
											// skipped, and every minute counted in minutosTotal
											// goes to the credit event.
											if(JsonUtils.getString(regrasFuncionario, "USAFAIXAHREXTRA").equals("S")) {
												if (JsonUtils.getBigDecimal(regrasFuncionario, "NULIMITEHR")==null) {
													erro = new JsonObject();
													erro.addProperty("msg", "Tabela de Faixa da Folha não configurada para a regra: " + JsonUtils.getBigDecimal(regrasFuncionario, "CODREGCALC") + ".");
													erro.addProperty("codEmp", codEmp);
													erro.addProperty("codFunc", codFunc);
													erro.addProperty("nomeFunc", nomeFunc);
													erro.addProperty("dtInicio", (dtInicio != null ? sdf.format(dtInicio) : null));
													erro.addProperty("dtFim", (dtFim != null ? sdf.format(dtFim) : null));
													synchronized (erros) {
														if (!erros.contains(erro)) {
															erros.add(erro);
														}
														erro = null;
													}
												}else {
													tabela = getTFPHCP(jdbc, JsonUtils.getBigDecimal(regrasFuncionario, "NULIMITEHR"));
												}
											}else {
												tabela = getTFPHCP(jdbc, JsonUtils.getBigDecimal(regrasFuncionario, "NUFAIXAPGTOBH"));
											}
											
											
											BigDecimal codEvento = BigDecimal.ZERO;
											EventoFolha evt = null;
											BigDecimal minutosTotal = BigDecimal.ZERO;
											BigDecimal minutosMovimento = BigDecimal.ZERO;
											
											// minutosTotal starts as all overtime and DSR/holiday
											// minutes and drops by each posted band quantity.
											// Whatever is left is posted under CODEVENCRED at the
											// end.
											minutosTotal = minutosTotal.add(extra.getQuantidade());
											minutosTotal = minutosTotal.add(extraNot.getQuantidade());
											minutosTotal = minutosTotal.add(excedente.getQuantidade());
											minutosTotal = minutosTotal.add(excedenteNot.getQuantidade());
											minutosTotal = minutosTotal.add(domFer.getQuantidade());
											minutosTotal = minutosTotal.add(domFerNot.getQuantidade());
											
											if (tabela != null) {
												for (JsonObject linha : tabela) {
													BigDecimal minutosComposicao = BigDecimal.ZERO;
													
													
													BigDecimal codTabela = JsonUtils.getBigDecimal(linha, "NULIMITEHR");
													BigDecimal codComp = JsonUtils.getBigDecimal(linha, "NUCOMPHR");
													
													// Each composition row chooses categories. Its
													// EXTRA, EXCEDENTE and DOMFER flags each pull in
													// both the day and the night accumulator of that
													// category.
													if (JsonUtils.getString(linha, "EXTRA").equals("S")) {
														minutosComposicao = minutosComposicao.add(extra.getQuantidade());
													}
													if (JsonUtils.getString(linha, "EXCEDENTE").equals("S")) {
														minutosComposicao = minutosComposicao.add(excedente.getQuantidade());
													}
													if (JsonUtils.getString(linha, "DOMFER").equals("S")) {
														minutosComposicao = minutosComposicao.add(domFer.getQuantidade());
													}

													if (JsonUtils.getString(linha, "EXTRA").equals("S")) {
														minutosComposicao = minutosComposicao.add(extraNot.getQuantidade());
													}
													if (JsonUtils.getString(linha, "EXCEDENTE").equals("S")) {
														minutosComposicao = minutosComposicao.add(excedenteNot.getQuantidade());
													}
													if (JsonUtils.getString(linha, "DOMFER").equals("S")) {
														minutosComposicao = minutosComposicao.add(domFerNot.getQuantidade());
													}
													if (minutosComposicao.compareTo(BigDecimal.ZERO) > 0) {

														List<JsonObject> tabHFX = getTFPHFX(jdbc, codTabela, codComp);
														
														// Hour bands are filled in table order, each taking
														// the smaller of its ceiling and what remains. With
														// 150 minutes and bands of 60 and 120, the first
														// posts 60, the second posts 90, and the loop then
														// breaks on zero. A band whose event is zero posts
														// and consumes nothing.
														if (JsonUtils.getBigDecimal(linha, "TIPOLIMITE").equals(TIPO_HORAS)) {															
															for (JsonObject lHFX : tabHFX) {
																if (minutosComposicao.equals(BigDecimal.ZERO)) {
																	break;
																}
																codEvento = JsonUtils.getBigDecimal(lHFX, "CODEVENTO");
																BigDecimal minutosFaixa = BigDecimal.valueOf(FolhaTimeUtils.getMinutesFromBigDecimal(JsonUtils.getBigDecimal(lHFX, "FAIXAHR")));
																
																if (minutosFaixa.compareTo(minutosComposicao) < 0) {
																	minutosMovimento = minutosFaixa;
																} else {
																	minutosMovimento = minutosComposicao;
																}
																
																if (!codEvento.equals(BigDecimal.ZERO)) {
																	evt = new EventoFolha();
																	evt.setCodEvento(codEvento);
																	evt.setQuantidade(minutosMovimento);
																	// inserirMovimentoFolha returns zero on success. Any
																	// other value means the event was not found, and the
																	// continue leaves those minutes for the next band
																	// and for the credit total.
																	if (!inserirMovimentoFolha(jdbc, codEmp, codFunc, datRef, evt, SEQ_EVENTO_FOLHA, EVENTO_PROVENTO).equals(BigDecimal.ZERO)) {
																		erro = new JsonObject();
																		erro.addProperty("msg", "Evento: " + evt.getCodEvento() + " não localizado.");
																		erro.addProperty("codEmp", codEmp);
																		erro.addProperty("codFunc", codFunc);
																		erro.addProperty("nomeFunc", nomeFunc);
																		erro.addProperty("dtInicio", (dtInicio != null ? sdf.format(dtInicio) : null));
																		erro.addProperty("dtFim", (dtFim != null ? sdf.format(dtFim) : null));
																		synchronized (erros) {
																			if (!erros.contains(erro)) {
																				erros.add(erro);
																			}
																			erro = null;
																		}
																		continue;
																	}
																	
																	minutosComposicao = minutosComposicao.subtract(minutosMovimento);
																	if (minutosComposicao.compareTo(BigDecimal.ZERO) < 0) {
																		minutosComposicao  = BigDecimal.ZERO;
																	}
																	
																	minutosTotal = minutosTotal.subtract(minutosMovimento);
																	if (minutosTotal.compareTo(BigDecimal.ZERO) < 0) {
																		minutosTotal  = BigDecimal.ZERO;
																	}
																}
															}
														} else if (JsonUtils.getBigDecimal(linha, "TIPOLIMITE").equals(TIPO_DIA_SEMANA)) {
															// When weekday totals exist, each day number from 1
															// to 7 that has an entry posts that entry's
															// minutosFol. The event comes from the band row
															// looked up with the entry's diaSem. Posted minutes
															// are taken off minutosTotal.
															if (!tabExtraDiaSem.isEmpty()) {
																for (int i = 1; i <= 7; i++) {
																	ExtraDiaSem eds = tabExtraDiaSem.get(BigDecimal.valueOf(i));
																	
																	if (eds != null) {
																		JsonObject lHFX = getLinhaTFPHFX(jdbc, codTabela, codComp, eds.getDiaSem());
																		if (!JsonUtils.isEmpty(lHFX)) {																			
																			codEvento = JsonUtils.getBigDecimal(lHFX, "CODEVENTO");
																			minutosMovimento = eds.getMinutosFol();
																		}
																	}

																	if (!codEvento.equals(BigDecimal.ZERO) && !minutosMovimento.equals(BigDecimal.ZERO)) {
																		evt = new EventoFolha();
																		evt.setCodEvento(codEvento);
																		evt.setQuantidade(minutosMovimento);
																		if (!inserirMovimentoFolha(jdbc, codEmp, codFunc, datRef, evt, SEQ_EVENTO_FOLHA, EVENTO_PROVENTO).equals(BigDecimal.ZERO)) {
																			erro = new JsonObject();
																			erro.addProperty("msg", "Evento: " + evt.getCodEvento() + " não localizado.");
																			erro.addProperty("codEmp", codEmp);
																			erro.addProperty("codFunc", codFunc);
																			erro.addProperty("nomeFunc", nomeFunc);
																			erro.addProperty("dtInicio", (dtInicio != null ? sdf.format(dtInicio) : null));
																			erro.addProperty("dtFim", (dtFim != null ? sdf.format(dtFim) : null));
																			synchronized (erros) {
																				if (!erros.contains(erro)) {
																					erros.add(erro);
																				}
																				erro = null;
																			}
																		} else {
																			minutosTotal = minutosTotal.subtract(minutosMovimento);
																			if (minutosTotal.compareTo(BigDecimal.ZERO) < 0) {
																				minutosTotal = BigDecimal.ZERO;
																			}
																		}
																	}
																}
															} else {
																// Without weekday totals, one event at most is
																// posted. DSR/holiday minutes, day and night, go to
																// band row 1; only when there are none does weekday
																// overtime go to band row 2. For example, 40 DSR
																// minutes and 90 extra minutes post 40 under row 1
																// and leave the 90 in minutosTotal.
																BigDecimal minutosDomFer = domFer.getQuantidade();
																minutosDomFer = minutosDomFer.add(domFerNot.getQuantidade());
																BigDecimal minutosSegundaSabado = extra.getQuantidade();
																minutosSegundaSabado = minutosSegundaSabado.add(excedente.getQuantidade());
																minutosSegundaSabado = minutosSegundaSabado.add(extraNot.getQuantidade());
																minutosSegundaSabado = minutosSegundaSabado.add(excedenteNot.getQuantidade());
																
																if (!minutosDomFer.equals(BigDecimal.ZERO)) {
																	JsonObject lHFX = getLinhaTFPHFX(jdbc, codTabela, codComp, BigDecimal.valueOf(1));										
																	codEvento = JsonUtils.getBigDecimal(lHFX, "CODEVENTO");
																	minutosMovimento = minutosDomFer;	
																} else if (!minutosSegundaSabado.equals(BigDecimal.ZERO)) {
																	JsonObject lHFX = getLinhaTFPHFX(jdbc, codTabela, codComp, BigDecimal.valueOf(2));										
																	codEvento = JsonUtils.getBigDecimal(lHFX, "CODEVENTO");
																	minutosMovimento = minutosSegundaSabado;	
																} else {
																	minutosMovimento = BigDecimal.ZERO;
																}
																
																if (!codEvento.equals(BigDecimal.ZERO) && !minutosMovimento.equals(BigDecimal.ZERO)) {
																	evt = new EventoFolha();
																	evt.setCodEvento(codEvento);
																	evt.setQuantidade(minutosMovimento);
																	if (!inserirMovimentoFolha(jdbc, codEmp, codFunc, datRef, evt, SEQ_EVENTO_FOLHA, EVENTO_PROVENTO).equals(BigDecimal.ZERO)) {
																		erro = new JsonObject();
																		erro.addProperty("msg", "Evento: " + evt.getCodEvento() + " não localizado.");
																		erro.addProperty("codEmp", codEmp);
																		erro.addProperty("codFunc", codFunc);
																		erro.addProperty("nomeFunc", nomeFunc);
																		erro.addProperty("dtInicio", (dtInicio != null ? sdf.format(dtInicio) : null));
																		erro.addProperty("dtFim", (dtFim != null ? sdf.format(dtFim) : null));
																		synchronized (erros) {
																			if (!erros.contains(erro)) {
																				erros.add(erro);
																			}
																			erro = null;
																		}
																		continue;
																	}
																	
																	minutosTotal = minutosTotal.subtract(minutosMovimento);
																	if (minutosTotal.compareTo(BigDecimal.ZERO) < 0) {
																		minutosTotal  = BigDecimal.ZERO;
																	}
																}
															}
														}
													}
												}
											}
											
											// Whatever the bands did not absorb is posted under
											// CODEVENCRED. Overtime minutes thus end up either in
											// a band event or in the credit event.
											if (!minutosTotal.equals(BigDecimal.ZERO)) {
												credito.setCodEvento(JsonUtils.getBigDecimal(regrasFuncionario, "CODEVENCRED"));
												if (!credito.getCodEvento().equals(BigDecimal.ZERO)) {
													evt = new EventoFolha();
													evt.setCodEvento(credito.getCodEvento());
													evt.setQuantidade(minutosTotal);
													if (!inserirMovimentoFolha(jdbc, codEmp, codFunc, datRef, evt, SEQ_EVENTO_FOLHA, EVENTO_PROVENTO).equals(BigDecimal.ZERO)) {
														erro = new JsonObject();
														erro.addProperty("msg", "Evento: " + evt.getCodEvento() + " não localizado.");
														erro.addProperty("codEmp", codEmp);
														erro.addProperty("codFunc", codFunc);
														erro.addProperty("nomeFunc", nomeFunc);
														erro.addProperty("dtInicio", (dtInicio != null ? sdf.format(dtInicio) : null));
														erro.addProperty("dtFim", (dtFim != null ? sdf.format(dtFim) : null));
														synchronized (erros) {
															if (!erros.contains(erro)) {
																erros.add(erro);
															}
															erro = null;
														}
													}
												}
											}
										} else {
											// Rule path: each accumulator gets its event code from
											// the calculation rule. Posting happens in the block
											// after the banco-de-horas step.
											extra.setCodEvento(JsonUtils.getBigDecimal(regrasFuncionario, "CODEVENPRI"));
											extraNot.setCodEvento(JsonUtils.getBigDecimal(regrasFuncionario, "CODEVENEXTNOT"));
											excedente.setCodEvento(JsonUtils.getBigDecimal(regrasFuncionario, "CODEVENPOSPRI"));
											excedenteNot.setCodEvento(JsonUtils.getBigDecimal(regrasFuncionario, "CODEVENEXCNOT"));
											domFer.setCodEvento(JsonUtils.getBigDecimal(regrasFuncionario, "CODEVENDOMIN"));
											domFerNot.setCodEvento(JsonUtils.getBigDecimal(regrasFuncionario, "CODEVENDFCNOT"));
											feriado.setCodEvento(JsonUtils.getBigDecimal(regrasFuncionario, "CODEVENFERIADO"));
											feriadoNot.setCodEvento(JsonUtils.getBigDecimal(regrasFuncionario, "CODEVENFERIADONOT"));
											atrasos.setCodEvento(JsonUtils.getBigDecimal(regrasFuncionario, "CODEVENATRASO"));
											faltas.setCodEvento(JsonUtils.getBigDecimal(regrasFuncionario, "CODEVENFALTAS"));
											
											if (JsonUtils.getString(dadosFunc, "TIPHORANOTURNA").equals(HR_NOT_PEC)) {
												noturna.setCodEvento(JsonUtils.getBigDecimal(regrasFuncionario, "CODEVENNOTURPEC"));
											}else if (JsonUtils.getString(dadosFunc, "TIPHORANOTURNA").equals(HR_NOT_LAV)) {
												noturna.setCodEvento(JsonUtils.getBigDecimal(regrasFuncionario, "CODEVENNOTURLAV"));
											} else {
												noturna.setCodEvento(JsonUtils.getBigDecimal(regrasFuncionario, "CODEVENNOTUR"));
											}
										}

										// The banco-de-horas settlement runs for every ATUMOVMEN
										// other than F.
										if (!atuMovimento.equals("F")) {
											// booUtilRefPagBH comes from the FPATUMESAPU logical
											// parameter. For a cyclic bank it moves the acerto
											// period one month back and keeps the grace window
											// ending at dtFim.
											boolean booUtilRefPagBH = (FolhaUtils.getParameterSpecificFieldByKey("FPATUMESAPU",
													FolhaUtils.ParameterField.LOGICO).equals(true));
											
											boolean booQuitaBanco = false;
											
											// METODOAPURABH equal to one marks a cyclic bank. A
											// non-cyclic bank must have DTINICIOAPURABH, otherwise
											// the task fails with PES_E01487 and the catch turns
											// that into this employee's error entry.
											boolean booBHCiclico = false;
											if (JsonUtils.getBigDecimal(regrasFuncionario, "METODOAPURABH") != null) {
												booBHCiclico = JsonUtils.getBigDecimal(regrasFuncionario, "METODOAPURABH").equals(BigDecimal.ONE);
											}
											if (!booBHCiclico) {
												Timestamp dtInicioApuraBH = JsonUtils.getTimestamp(regrasFuncionario, "DTINICIOAPURABH");
												if (dtInicioApuraBH == null) {
													throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01487", 
															new Exception("Data de início de apuração não configurada para a regra de cálculo: " + JsonUtils.getBigDecimal(regrasFuncionario, "CODREGCALC")));
												}
												
												// A non-cyclic bank is settled only when datRef is
												// exactly twelve months after the start of
												// apuration. A start of 01/01 with datRef 01/01 of
												// the next year gives 12, while 01/12 of the same
												// year gives 11.
												booQuitaBanco = TimeUtils.getDifferenceInMonths(dtInicioApuraBH, datRef) == 12;
											}
											JsonObject saldoAtual = BancoHorasSaldo.PegaSaldoBancoHoras(jdbc, codEmp, codFunc, datRef);
											// Reuses the filter of the earlier folha-movement
											// delete with the sequence switched. This clears the
											// previous banco-de-horas movement of datRef before it
											// is recalculated.
											params.put("SEQUENCIA", SEQ_EVENTO_BANCO_HORAS);
											Movimento.deleteByCriteria(jdbc, where, params);

											where = "CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA BETWEEN :DTINI AND :DTFIM AND SEQUENCIA<>:SEQUENCIA";
											params.clear();
											params.put("CODEMP", codEmp);
											params.put("CODFUNC", codFunc);
											params.put("DTINI", dtInicio);
											params.put("DTFIM", dtFim);
											params.put("SEQUENCIA", 999);

											where = "CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA AND AUTORIZADO=:AUTORIZADO";
											params.clear();
											params.put("CODEMP", codEmp);
											params.put("CODFUNC", codFunc);
											params.put("REFERENCIA", datRef);
											params.put("AUTORIZADO", "N");
											
											credito.setCodEvento(JsonUtils.getBigDecimal(regrasFuncionario, "CODEVENCRED"));
											debito.setCodEvento(JsonUtils.getBigDecimal(regrasFuncionario, "CODEVENDEB"));

											BigDecimal saldoBHS = BigDecimal.ZERO;
											if (JsonUtils.getBigDecimal(saldoAtual, "SALDO") != null) {
												saldoBHS = JsonUtils.getBigDecimal(saldoAtual, "SALDO");
											}

											BigDecimal creditosMes = BigDecimal.ZERO;
											BigDecimal debitosMes = BigDecimal.ZERO;
											BigDecimal saldoFinalCar = BigDecimal.ZERO;
											
											// Credits and debits of the requested period; null
											// results are read as zero below.
											BigDecimal credMes = BancoHorasMovimento.qtdHorasPeriodo(jdbc, codEmp, EVENTO_PROVENTO, codFunc, dtInicio, dtFim);
											BigDecimal debMes = BancoHorasMovimento.qtdHorasPeriodo(jdbc, codEmp, EVENTO_DESCONTO, codFunc, dtInicio, dtFim);
											
											JsonObject saldoFinalCarencia = BancoHorasSaldo.PegaSaldoBancoHoras(jdbc, codEmp, codFunc, datRef);
											BigDecimal sdoFinalCar = JsonUtils.getBigDecimal(saldoFinalCarencia, "SALDO");
											
											if (credMes != null) {
												creditosMes = credMes;
											}
											if (debMes != null) {
												debitosMes = debMes;
											}
											if (sdoFinalCar != null) {
												saldoFinalCar = sdoFinalCar;
											}

											// mesCarencia becomes minus one only for a cyclic bank
											// with FPATUMESAPU on. It moves both the acerto start
											// and the reference used to find the acerto period
											// back one month; for example, datInicio 10/03 becomes
											// 10/02.
											int mesCarencia = 0;
											
											if(booBHCiclico && booUtilRefPagBH) {
												saldoFinalCar.add(creditosMes);
												saldoFinalCar.subtract(debitosMes);
												
												mesCarencia--;
											}
											
											Timestamp dtInicioAcerto = new Timestamp(DateUtils.addMonths(datInicio, mesCarencia).getTime());
											
											Date dtReferenciaAcerto = DateUtils.addMonths(datRef, mesCarencia);
											Timestamp dtFimAcerto = null;											
											
											JsonObject dataAcerto = BancoHorasSaldo.PegaPeriodoAcerto(jdbc, codEmp, codFunc, new Timestamp(dtReferenciaAcerto.getTime()));
											
											JsonObject saldoAcerto = null;
											
											BigDecimal saldoAc = BigDecimal.ZERO;
											
											BigDecimal totCredSemMesAcerto = BigDecimal.ZERO;
											
											// Explicit DATAINICIO and DATAFIM from the acerto
											// period take precedence. Otherwise the start found by
											// PegaInicioAcerto replaces the default only if it
											// falls on a different day, and the end is then looked
											// up from that start.
											if (dataAcerto != null) {
												if (JsonUtils.getTimestamp(dataAcerto, "DATAINICIO") != null && JsonUtils.getTimestamp(dataAcerto, "DATAFIM") != null) {
													dtInicioAcerto = JsonUtils.getTimestamp(dataAcerto, "DATAINICIO");
													dtFimAcerto = JsonUtils.getTimestamp(dataAcerto, "DATAFIM");
												} else {
													Timestamp dtIniAc = BancoHorasSaldo.PegaInicioAcerto(jdbc, codEmp, codFunc, datRef);
													
													if( dtIniAc != null && !DateUtils.isSameDay(dtIniAc, dtInicioAcerto)) {
														dtInicioAcerto = dtIniAc;
														dtFimAcerto = BancoHorasSaldo.PegaFimAcerto(jdbc, codEmp, codFunc, dtInicioAcerto);
													}
												}												
											}
											
											// With a start of 01/03, adding one month gives 01/04,
											// so the default end is 31/03.
											if(dtFimAcerto == null) {
												// sem fim de acerto: um mês após o início, menos um dia
												dtFimAcerto = new Timestamp(DateUtils.addDays(DateUtils.addMonths(dtInicioAcerto, 1), -1).getTime());
												if(FolhaDateUtils.ultimoDiaMes(dtFimAcerto).compareTo(dtFimAcerto) == 0){
													dtFimAcerto = FolhaDateUtils.ultimoDiaMes(dtFimAcerto);
												}
											}

											Timestamp dtMesSeguinteCarancia;
											Timestamp dtFimCarencia;
											
											// Cyclic bank: nothing is paid in this branch. It
											// gathers the next month's balance and the credits
											// from the day after the acerto end up to the grace
											// end. The grace end is dtFim with FPATUMESAPU on, and
											// one month earlier otherwise.
											if (booBHCiclico) {
												booQuitaBanco = false;
												
												saldoAcerto = BancoHorasSaldo.PegaSaldoBancoHoras(jdbc, codEmp, codFunc, new Timestamp(DateUtils.addMonths(dtReferenciaAcerto, 1).getTime()));
												saldoAc = JsonUtils.getBigDecimal(saldoAcerto, "SALDO");
												dtMesSeguinteCarancia = new Timestamp(DateUtils.addDays(dtFimAcerto, 1).getTime());

												if (booUtilRefPagBH) {
													dtFimCarencia = dtFim;
												} else {
													dtFimCarencia = new Timestamp(DateUtils.addMonths(dtFim, -1).getTime());
												}
												
												if(FolhaDateUtils.ultimoDiaMes(dtFimAcerto).compareTo(dtFimAcerto) == 0){
													dtFimCarencia = FolhaDateUtils.ultimoDiaMes(dtFimCarencia);
												}
												
												totCredSemMesAcerto = BancoHorasMovimento.qtdHorasPeriodo(jdbc, codEmp, EVENTO_PROVENTO, codFunc, dtMesSeguinteCarancia, dtFimCarencia);
												
											} else {
												// Non-cyclic bank: in the settlement month the
												// balance to settle is the prior balance plus this
												// period's credits minus its debits; in other months
												// it is zero and nothing is paid. For example,
												// balance 120, credits 60 and debits 30 give 150.
												if (booQuitaBanco) {
													saldoAc = saldoAc.add(saldoFinalCar);
													saldoAc = saldoAc.add(creditosMes);
													saldoAc = saldoAc.subtract(debitosMes);
												} else {
													saldoAc = BigDecimal.ZERO;
												}

												BigDecimal hrPagar = BigDecimal.ZERO;
												// Hours are paid only without band overtime and with
												// a non-zero balance. On this non-cyclic path
												// booBHCiclico is false, so hrPagar is the negated
												// balance; for example, 150 becomes −150.
												if (!utilizaFaixaHoraExtra && !saldoAc.equals(BigDecimal.ZERO)) {
													if (booBHCiclico) {
														if (saldoFinalCar.compareTo(BigDecimal.ZERO) > 0) {
															if (totCredSemMesAcerto.compareTo(saldoFinalCar)<0) {
																hrPagar = hrPagar.add(totCredSemMesAcerto);
																hrPagar = hrPagar.subtract(saldoFinalCar);																
															}	
														} else {
															if (totCredSemMesAcerto.compareTo(saldoAc.abs())<0 || saldoAc.abs().compareTo(BigDecimal.ZERO)>0) {
																hrPagar = hrPagar.add(saldoAc.abs());
																hrPagar = hrPagar.subtract(totCredSemMesAcerto);
															}
														}
													} else {
														hrPagar = hrPagar.add(saldoAc.multiply(BigDecimal.valueOf(-1)));
													}
												}
												// A positive hrPagar writes a bank movement and,
												// when the rule has a debit event, a desconto folha
												// movement. A negative one writes a bank movement
												// for its absolute value and, without band overtime,
												// a provento movement when a credit event exists.
												if (hrPagar.compareTo(BigDecimal.ZERO) > 0) {
													EventoFolha evt = new EventoFolha();
													evt.setQuantidade(hrPagar);
													inserirMovimentoBancoHoras(jdbc, codEmp, codFunc, datRef, evt, SEQ_EVENTO_BANCO_HORAS);
													if (!debito.getCodEvento().equals(BigDecimal.ZERO)) {
														inserirMovimentoFolha(jdbc, codEmp, codFunc, datRef, evt, SEQ_EVENTO_BANCO_HORAS, EVENTO_DESCONTO);
													}
												} else if (hrPagar.compareTo(BigDecimal.ZERO) < 0) {
													EventoFolha evt = new EventoFolha();
													evt.setQuantidade(hrPagar.abs());
													inserirMovimentoBancoHoras(jdbc, codEmp, codFunc, datRef, evt, SEQ_EVENTO_BANCO_HORAS);
													
													if (utilizaFaixaHoraExtra) {
														if (!booBHCiclico) {
															dtFimAcerto = dtFim;														
														}
													} else {
														if (!credito.getCodEvento().equals(BigDecimal.ZERO)) {
															inserirMovimentoFolha(jdbc, codEmp, codFunc, datRef, evt, SEQ_EVENTO_BANCO_HORAS, EVENTO_PROVENTO);
														}
													}
												}
											}
										}
										
										// Each positive accumulator is posted. The returned value
										// is the quantity that could not be posted, because the
										// accumulator's event is zero or is missing in TFPEVE, and
										// those minutes are summed into totMin. Sobreaviso is
										// posted but its result is not summed.
										BigDecimal totMin = BigDecimal.ZERO;
										if (extra.getQuantidade().compareTo(BigDecimal.ZERO) > 0) {
											totMin = totMin.add(inserirMovimentoFolha(jdbc, codEmp, codFunc, datRef, extra, SEQ_EVENTO_FOLHA, EVENTO_PROVENTO));
										}
										if (extraNot.getQuantidade().compareTo(BigDecimal.ZERO) > 0) {
											totMin = totMin.add(inserirMovimentoFolha(jdbc, codEmp, codFunc, datRef, extraNot, SEQ_EVENTO_FOLHA, EVENTO_PROVENTO));
										}
										if (excedente.getQuantidade().compareTo(BigDecimal.ZERO) > 0) {
											totMin = totMin.add(inserirMovimentoFolha(jdbc, codEmp, codFunc, datRef, excedente, SEQ_EVENTO_FOLHA, EVENTO_PROVENTO));
										}
										if (excedenteNot.getQuantidade().compareTo(BigDecimal.ZERO) > 0) {
											totMin = totMin.add(inserirMovimentoFolha(jdbc, codEmp, codFunc, datRef, excedenteNot, SEQ_EVENTO_FOLHA, EVENTO_PROVENTO));
										}
										if (domFer.getQuantidade().compareTo(BigDecimal.ZERO) > 0) {
											totMin = totMin.add(inserirMovimentoFolha(jdbc, codEmp, codFunc, datRef, domFer, SEQ_EVENTO_FOLHA, EVENTO_PROVENTO));
										}
										if (domFerNot.getQuantidade().compareTo(BigDecimal.ZERO) > 0) {
											totMin = totMin.add(inserirMovimentoFolha(jdbc, codEmp, codFunc, datRef, domFerNot, SEQ_EVENTO_FOLHA, EVENTO_PROVENTO));
										}
										if (sobreAviso.getQuantidade().compareTo(BigDecimal.ZERO) > 0) {
											inserirMovimentoFolha(jdbc, codEmp, codFunc, datRef, sobreAviso, SEQ_EVENTO_FOLHA, EVENTO_PROVENTO);
										}
										
										// Unposted minutes are moved into the credit event. For
										// example, if extra holds 90 minutes under an event
										// missing from TFPEVE, totMin is 90 and credito posts
										// those 90 minutes under CODEVENCRED.
										if (totMin.compareTo(BigDecimal.ZERO) > 0) {
											if (!credito.getCodEvento().equals(BigDecimal.ZERO)) {
												credito.add(totMin);
												if (!inserirMovimentoFolha(jdbc, codEmp, codFunc, datRef, credito, SEQ_EVENTO_FOLHA, EVENTO_PROVENTO).equals(BigDecimal.ZERO)) {
													erro = new JsonObject();
													erro.addProperty("msg", "Evento: " + credito.getCodEvento() + " não localizado.");
													erro.addProperty("codEmp", codEmp);
													erro.addProperty("codFunc", codFunc);
													erro.addProperty("nomeFunc", nomeFunc);
													erro.addProperty("dtInicio", (dtInicio != null ? sdf.format(dtInicio) : null));
													erro.addProperty("dtFim", (dtFim != null ? sdf.format(dtFim) : null));
													synchronized (erros) {
														if (!erros.contains(erro)) {
															erros.add(erro);
														}
														erro = null;
													}
												}
											}
										}
										
										// Delays and absences are posted with EVENTO_PROVENTO as
										// the type, like the other events. A missing event here
										// produces an error entry instead of going to the credit
										// event.
										if (!atrasos.getQuantidade().equals(BigDecimal.ZERO)) {
											if (!atrasos.getCodEvento().equals(BigDecimal.ZERO)) {
												if (!inserirMovimentoFolha(jdbc, codEmp, codFunc, datRef, atrasos, SEQ_EVENTO_FOLHA, EVENTO_PROVENTO).equals(BigDecimal.ZERO)) {
													erro = new JsonObject();
													erro.addProperty("msg", "Evento: " + atrasos.getCodEvento() + " não localizado.");
													erro.addProperty("codEmp", codEmp);
													erro.addProperty("codFunc", codFunc);
													erro.addProperty("nomeFunc", nomeFunc);
													erro.addProperty("dtInicio", (dtInicio != null ? sdf.format(dtInicio) : null));
													erro.addProperty("dtFim", (dtFim != null ? sdf.format(dtFim) : null));
													synchronized (erros) {
														if (!erros.contains(erro)) {
															erros.add(erro);
														}
														erro = null;
													}
												}
											}
										}
										
										if (!faltas.getQuantidade().equals(BigDecimal.ZERO)) {
											if (!faltas.getCodEvento().equals(BigDecimal.ZERO)) {
												if (!inserirMovimentoFolha(jdbc, codEmp, codFunc, datRef, faltas, SEQ_EVENTO_FOLHA, EVENTO_PROVENTO).equals(BigDecimal.ZERO)) {
													erro = new JsonObject();
													erro.addProperty("msg", "Evento: " + faltas.getCodEvento() + " não localizado.");
													erro.addProperty("codEmp", codEmp);
													erro.addProperty("codFunc", codFunc);
													erro.addProperty("nomeFunc", nomeFunc);
													erro.addProperty("dtInicio", (dtInicio != null ? sdf.format(dtInicio) : null));
													erro.addProperty("dtFim", (dtFim != null ? sdf.format(dtFim) : null));
													synchronized (erros) {
														if (!erros.contains(erro)) {
															erros.add(erro);
														}
														erro = null;
													}
												}
											}
										}
									}
								}

								// The paid-hours step runs only when the request carried
								// definirPor, aplicarSaldoDo and valorDesconto. It comes after the
								// movement calculation, so it reads the balance as the steps above
								// left it.
								if(definirPor != null && aplicarSaldoDo != null && valorDesconto != null) {
									JsonObject saldoDoBanco = BancoHorasSaldo.PegaSaldoBancoHoras(jdbc, codEmp, codFunc, datRef);

									// The saldo row is updated in place, and a new credit movement
									// at SEQ_EVENTO_BANCO_HORAS is built. Both are saved only when
									// enviaHoraExtraPor returns true.
									BancoHorasSaldo bancoDeHorasSaldo = BancoHorasSaldo.findByPK(jdbc, codEmp, codFunc, datRef, "N");
									BancoHorasMovimento bancoHorasMovimento = new BancoHorasMovimento(codEmp, codFunc, datRef, SEQ_EVENTO_BANCO_HORAS);
									
									bancoHorasMovimento.setCREDDEBBCH(BigDecimal.ONE);
									
									BigDecimal valorSaldoBanco = JsonUtils.getBigDecimal(saldoDoBanco, "SALDO");
									
									// Nothing is paid unless both the bank balance and the
									// requested amount are positive.
									if(valorSaldoBanco != null && valorSaldoBanco.compareTo(BigDecimal.ZERO) > 0 && valorDesconto.compareTo(BigDecimal.ZERO) > 0) {
										boolean enviaHoraExtraPor = enviaHoraExtraPor(definirPor, aplicarSaldoDo, valorDesconto, bancoDeHorasSaldo, bancoHorasMovimento, valorSaldoBanco);
										
										if(enviaHoraExtraPor) {
										bancoDeHorasSaldo.saveOrUpdate(jdbc);
										bancoHorasMovimento.saveOrUpdate(jdbc);
											
											EventoFolha eventoFolha = new EventoFolha();
											eventoFolha.setCodEvento(JsonUtils.getBigDecimal(regrasFuncionario, "CODEVENCRED"));
											// The movement's minutes, which are the cumulative
											// PAGAMENTOMIN set by enviaHoraExtraPor, are converted
											// to hours and posted under CODEVENCRED.
											eventoFolha.setQuantidade(BigDecimal.valueOf(FolhaTimeUtils.getHoursFromBigDecimal(bancoHorasMovimento.getMINUTOS())));
											inserirMovimentoFolha(jdbc, codEmp, codFunc, datRef, eventoFolha, SEQ_EVENTO_BANCO_HORAS, EVENTO_PROVENTO);
										}
									}
									
								}
							}
						} catch (Exception e) {
							// Any failure in the task, including a missing apuration start or a
							// database error, becomes one error entry with the exception text. The
							// stack goes to standard error, and the other employees continue.
							erro = new JsonObject();
							erro.addProperty("msg", "Erro ao executar atualização do movimento. Motivo: " + e.toString());
							System.err.println("[Ponto W] Erro ao executar atualização do movimento. [CODEMP: "+ codEmp + " | CODFUNC: " + codFunc + " | REFERENCIA: " + (dtInicio != null ?  sdf.format(FolhaDateUtils.primeiroDiaMes(dtInicio)) : "") + "]");
							e.printStackTrace();
						} finally {
							// Runs even on failure, so the pool thread releases its wrapper
							// session before taking the next employee.
							JdbcWrapper.closeSession(jdbc);
							jdbc = null;
						}

						// Employee fields are attached here in the two cases that leave erro set
						// after the try: the missing rule and a caught exception.
						if (erro != null) {
							erro.addProperty("codEmp", codEmp);
							erro.addProperty("codFunc", codFunc);
							erro.addProperty("nomeFunc", nomeFunc);
							erro.addProperty("dtInicio", (dtInicio != null ? sdf.format(dtInicio) : null));
							erro.addProperty("dtFim", (dtFim != null ? sdf.format(dtFim) : null));

							synchronized (erros) {
								if (!erros.contains(erro)) {
									erros.add(erro);
								}
								erro = null;
							}
						}
					}

					// Computes the minutes to pay from the balance chosen by aplicaSaldoDo and
					// writes them into both objects. It returns false, changing nothing, when that
					// balance is not positive or when definirPor is neither P nor Q. The new
					// PAGAMENTOMIN adds to what was already paid, and the movement receives that
					// cumulative value.
					private boolean enviaHoraExtraPor(final String tipoDeDefinicao, final String tipoDeSaldo,
							final BigDecimal desconto, BancoHorasSaldo bancoDeHorasSaldo,
							BancoHorasMovimento bancoHorasMovimento, final BigDecimal saldoDoBanco) {
						BigDecimal totalDesconto = BigDecimal.ZERO;
						BigDecimal totalDeMinutos = aplicaSaldoDo(tipoDeSaldo, bancoDeHorasSaldo, saldoDoBanco);

						if(totalDeMinutos.compareTo(BigDecimal.ZERO) <= 0) return false;

						switch (DefinirPor.getType(tipoDeDefinicao)) {
							case QUANTIDADE:
								// valorDesconto is in hours here and is capped by the available
								// minutes. Two hours is 120 minutes, so 90 available minutes pay
								// 90 and 200 available minutes pay 120.
								BigDecimal descontoFolha = desconto.multiply(BigDecimal.valueOf(60));
								if(totalDeMinutos.compareTo(descontoFolha) < 0) {
									totalDesconto = bancoDeHorasSaldo.getPAGAMENTOMIN().add(totalDeMinutos);
								}else {
									totalDesconto = bancoDeHorasSaldo.getPAGAMENTOMIN().add(descontoFolha);
								}
								bancoDeHorasSaldo.setPAGAMENTOMIN(totalDesconto);
								bancoHorasMovimento.setMINUTOS(totalDesconto);
								return true;
							case PORCENTAGEM:
								// Percentage of the available minutes; dividing by 100 always
								// terminates, so the unscaled divide is exact. For example, 200
								// minutes at 25 gives 50. Above 100 percent, 150 gives 300, which
								// is capped at 200.
								BigDecimal descontoPercentualFolha = totalDeMinutos
										.multiply(desconto)
										.divide(BigDecimal.valueOf(100));
								if(totalDeMinutos.compareTo(descontoPercentualFolha) < 0) {
									totalDesconto = bancoDeHorasSaldo.getPAGAMENTOMIN().add(totalDeMinutos);
								}else {
									totalDesconto = bancoDeHorasSaldo.getPAGAMENTOMIN().add(descontoPercentualFolha);
								}
								bancoDeHorasSaldo.setPAGAMENTOMIN(totalDesconto);
								bancoHorasMovimento.setMINUTOS(totalDesconto);
								return true;
							default:
								return false;
						}
					}

					// Available minutes are the saldo row's opening balance plus credits plus
					// compensation increases, minus debits and payments, plus absences. For M or T
					// the bank balance is added first. For example, bank 100, opening 60, credits
					// 30, debits 20 and payments 10 give 160 with M and 60 otherwise.
					private BigDecimal aplicaSaldoDo(final String tipoDeSaldo, BancoHorasSaldo bancoDeHorasSaldo,
													 final BigDecimal saldoDoBanco) {
						BigDecimal totalDeHoras = BigDecimal.ZERO;

						// Both cases share one action and nothing follows inside the switch, so no
						// break is needed; NO_TYPE adds nothing.
						switch (AplicarSaldoDo.getType(tipoDeSaldo)) {
							case BANCO_HORAS_MENSAL:
							case BANCO_HORAS_TOTAL:
								totalDeHoras = totalDeHoras.add(saldoDoBanco);
						}

						totalDeHoras = totalDeHoras.add(bancoDeHorasSaldo.getSALDOINICMESMIN())
								.add(bancoDeHorasSaldo.getCREDITOSMIN())
								.add(bancoDeHorasSaldo.getCOMPACRESCIMOMIN())
								.subtract(bancoDeHorasSaldo.getDEBITOSMIN())
								.subtract(bancoDeHorasSaldo.getPAGAMENTOMIN())
								.add(bancoDeHorasSaldo.getFALTASMIN());

						return totalDeHoras;
					}


				});
			}
		} catch (Exception e) {
			// Rethrown unchanged to the caller, so the error list gathered so far is not returned.
			throw e;
		} finally {
			// The pool stops taking tasks, then the method waits until every queued employee is
			// done before closing the session.
			if (threadPool != null) {
				threadPool.shutdown();
				while (!threadPool.awaitTermination(1, TimeUnit.MINUTES)) {
				}
				threadPool = null;
			}

			// Closed only after the wait, because tasks run while the caller's session is open.
			JapeSession.close(hnd);
		}
		return erros;
	}
	
	/**
	 * Removes the movements written by atualizarMovimento, employee by employee, up to five at a
	 * time. It uses the same screening, shared error list and pool shutdown as atualizarMovimento,
	 * and returns the error entries.
	 */
	public static List<JsonObject> excluirMovimento(final Timestamp dtInicio, final Timestamp dtFim, JsonArray funcionarios) throws Exception {
		JapeSession.SessionHandle hnd = null;
		ExecutorService threadPool = null;
		
		List<JsonObject> erros = new ArrayList<JsonObject>();
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			threadPool = Executors.newFixedThreadPool(5);
			Iterator<JsonElement> funcionariosIterator = funcionarios.iterator();
			while (funcionariosIterator.hasNext()) {
				JsonObject obj = (JsonObject) funcionariosIterator.next();
			    final BigDecimal codEmp = JsonUtils.getBigDecimal(obj, "CODEMP");
			    final BigDecimal codFunc = JsonUtils.getBigDecimal(obj, "CODFUNC");
			    // The reference month is taken from dtFim itself: dtFim 01/04 gives 01/04 here,
			    // where atualizarMovimento derives 01/03.
			    final Timestamp datRef = FolhaDateUtils.primeiroDiaMes(dtFim);
			    
				JsonObject dadosFunc = FolhaUtils.getDadosFunc(codEmp, codFunc);
			    String nomeFunc = JsonUtils.getString(dadosFunc, "NOMEFUNC");
			    final BigDecimal codSind = JsonUtils.getBigDecimal(dadosFunc, "CODSIND");
			    
			    // Employees with a calculated payroll are skipped before any task is queued; there
			    // is no sindicato check in this method.
			    if (FolhaUtils.isFolhaCalculada(codEmp, codFunc, datRef, 
						((Boolean) FolhaUtils.getParameterByKey("FPTABELASTESTE")).booleanValue(), "'N','R'", true)) {
					JsonObject erro = new JsonObject();
					erro.addProperty("msg", "Funcionário possui folha fechada e não será atualizado.");
					erro.addProperty("codEmp", codEmp);
					erro.addProperty("codFunc", codFunc);
					erro.addProperty("nomeFunc", nomeFunc);
					erro.addProperty("referencia", (datRef != null ? sdf.format(datRef) : null));
					erro.addProperty("dtInicio", (dtInicio != null ? sdf.format(dtInicio) : null));
					erro.addProperty("dtFim", (dtFim != null ? sdf.format(dtFim) : null));
					synchronized(erros) {
						if (!erros.contains(erro)) {
							erros.add(erro);
						}
						erro = null;
					}
					continue;
			    }
			    
				// Each task works in its own session. The rule is read only for CODEVENCRED, which
				// excluirMOV receives with the folha sequence first and then the banco-de-horas
				// sequence. A failure of either call yields one entry without the exception text,
				// which goes only to standard error.
				threadPool.execute(new Runnable() {
					public void run() {
						JdbcWrapper jdbc = null;
						JsonObject erro = null;
						try {
							jdbc = dwfFacade.getJdbcWrapper();
							JdbcWrapperFolha.openSession(jdbc);
							JsonObject rc = getRegraCalc(jdbc, codSind, datRef);
							BigDecimal codEvenCred = JsonUtils.getBigDecimal(rc, "CODEVENCRED");
							Movimento.excluirMOV(jdbc, codEmp, codFunc, datRef, SEQ_EVENTO_FOLHA, "N", codEvenCred);
							Movimento.excluirMOV(jdbc, codEmp, codFunc, datRef, SEQ_EVENTO_BANCO_HORAS, "N", codEvenCred);
						} catch (Exception e) {
							erro = new JsonObject();
							erro.addProperty("msg", "Erro ao executar exclusão do movimento.");
							System.err.println("[Ponto W] Erro ao executar exclusão do movimento. [CODEMP: " + codEmp + " | CODFUNC: " + codFunc + " | REFERENCIA: " + (dtInicio != null ? sdf.format(FolhaDateUtils.primeiroDiaMes(dtInicio)) : "") + " ]");
							e.printStackTrace();
						} finally {
							JdbcWrapper.closeSession(jdbc);
							jdbc = null;
						}

						if (erro != null) {
							erro.addProperty("codEmp", codEmp);
							erro.addProperty("codFunc", codFunc);
							erro.addProperty("nomeFunc", nomeFunc);
							erro.addProperty("referencia", (datRef != null ? sdf.format(datRef) : null));
							erro.addProperty("dtInicio", (dtInicio != null ? sdf.format(dtInicio) : null));
							erro.addProperty("dtFim", (dtFim != null ? sdf.format(dtFim) : null));

							synchronized(erros) {
								if (!erros.contains(erro)) {
									erros.add(erro);
								}
								erro = null;
							}
						}
					}
				});
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (threadPool != null) {
				threadPool.shutdown();
				while (!threadPool.awaitTermination(1, TimeUnit.MINUTES)) {
				}
				threadPool = null;
			}

			JapeSession.close(hnd);
		}
		return erros;
	}
	
	/**
	 * Writes or replaces one type M Movimento for the event and returns zero when it did. It
	 * returns the event's quantity untouched when the event code is zero or has no TFPEVE row, and
	 * callers read that non-zero value as unposted minutes.
	 */
	private static BigDecimal inserirMovimentoFolha(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef, EventoFolha evento, 
			BigDecimal sequencia, BigDecimal tipEvento) throws Exception {
		BigDecimal result = BigDecimal.ZERO;
		String query = "SELECT UNIDADE FROM TFPEVE WHERE CODEVENTO=:CODEVENTO";
		
		NativeSql sql = null;
		ResultSet rs = null;
		String tipMovimento = "M";
		try {
			// An event code of zero means no event is configured, so the minutes go back to the
			// caller without touching the database.
			if (evento.getCodEvento().equals(BigDecimal.ZERO)) {
				return evento.getQuantidade();
			}

			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEVENTO", evento.getCodEvento());
			rs = sql.executeQuery();
			
			if (rs.next()) {
				BigDecimal qtd = BigDecimal.ZERO;
				qtd = qtd.add(evento.getQuantidade());
				// A row already stored under the same key contributes its INDICE to the quantity
				// before the row is rebuilt and saved.
				Movimento mov = Movimento.findByPK(jdbc, codEmp, codFunc, datRef, evento.getCodEvento(), sequencia, tipMovimento);
				if (mov != null) {
					qtd = qtd.add(mov.getINDICE());
				}
				// The stored value is FolhaTimeUtils.toHoras of the total divided by 100, rounded
				// half-even to two decimals. It is stored alongside the hours from
				// getHoursFromBigDecimal and the unit of the event's TFPEVE row.
				Movimento movimento = new Movimento(datRef, codEmp, codFunc, sequencia, evento.getCodEvento(), tipEvento,
						FolhaTimeUtils.toHoras(qtd).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_EVEN), rs.getString("UNIDADE"),
						BigDecimal.valueOf(FolhaTimeUtils.getHoursFromBigDecimal(qtd)));
				movimento.saveOrUpdate(jdbc);
				return result;
			} else {
				return evento.getQuantidade();
			}
		} catch (Exception e) {
			throw e;
		} finally {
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
	}
	
	/**
	 * Writes one bank movement with the absolute minutes. The sign of the quantity picks credit
	 * (1) or debit (−1), and a zero quantity writes nothing. The percentage and event code are
	 * copied only when they are non-zero.
	 */
	private static void inserirMovimentoBancoHoras(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef, EventoFolha evento, BigDecimal sequencia) throws Exception {
		if (!evento.getQuantidade().equals(BigDecimal.ZERO)) {
			BancoHorasMovimento bhm = new BancoHorasMovimento(codEmp, codFunc, datRef, sequencia);
			bhm.setMINUTOS(evento.getQuantidade().abs());
			if (evento.getQuantidade().compareTo(BigDecimal.ZERO) > 0) {
				bhm.setCREDDEBBCH(BigDecimal.ONE);
				
				if (!evento.getPercAcrescimo().equals(BigDecimal.ZERO)) {
					bhm.setPERCACRESCBH(evento.getPercAcrescimo());
				}
				
				if (!evento.getCodEvento().equals(BigDecimal.ZERO)) {
					bhm.setCODEVENTO(evento.getCodEvento());
				}
			} else {
				bhm.setCREDDEBBCH(BigDecimal.valueOf(-1));
				
				if (!evento.getPercAcrescimo().equals(BigDecimal.ZERO)) {
					bhm.setPERCACRESCBH(evento.getPercAcrescimo());
				}
				
				if (!evento.getCodEvento().equals(BigDecimal.ZERO)) {
					bhm.setCODEVENTO(evento.getCodEvento());
				}
			}
			bhm.saveOrUpdate(jdbc);
		}
	}
	
	/**
	 * Returns one JSON object per closing day with DTMOV from dtInicio up to, not including,
	 * dtFim, with derived keys added. It returns null when the window has no closing rows, or a
	 * single msg entry when dtFim lies after today. It also fills tabExtraDiaSem for band tables.
	 */
	private static List<JsonObject> getDadosTFPPONFECHAMENTO(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp dtInicio, Timestamp dtFim, JsonObject regraCalculo, Map<BigDecimal, ExtraDiaSem> tabExtraDiaSem) throws Exception {
		String query = "SELECT COUNT(1) AS DIAS FROM TFPPONFECHAMENTO WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTMOV>=:DTINICIO AND DTMOV<:DTFIM GROUP BY CODEMP, CODFUNC";
		NativeSql sql = null;
		ResultSet rs = null;
		List<JsonObject> result = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTINICIO", dtInicio);
			sql.setNamedParameter("DTFIM", dtFim);
			rs = sql.executeQuery();
			// The GROUP BY yields a row only when the employee has closing rows in the window, so
			// no row leaves the result null.
			if (rs.next()) {
				result = new ArrayList<JsonObject>();
				// Today is formatted and parsed back to drop the time of day. An exclusive end
				// after today, such as dtFim 01/04 checked on 15/03, means part of the window is
				// not closed yet.
				if (dtFim.compareTo(new Timestamp(sdf.parse(TimeUtils.formataDDMMYYYY(TimeUtils.getNow())).getTime())) > 0) {
					JsonObject r = new JsonObject();
					r.addProperty("msg", "Funcionário com dias incompletos no período.");
					result.add(r);
				} else {
					try {
						rs.close();
						NativeSql.releaseResources(sql);
						// The same statement is run twice with different bounds. The first run
						// covers the start of the week up to dtInicio to count earlier absences;
						// the second covers the window itself.
						query = "SELECT NORMAL, NOTURNA, EXTRA, EXTRANOT, EXCEDENTE,EXCEDENTENOT, "
								+ "ATRASO, FALTA, ATESTADO, LICENCA,COMPENSACAO, AFASTAMENTO, "
								+ "FERIAS, BONIFICADO, DOMFER,DOMFERNOT, FERIADO, PREVISTO, "
								+ "TRABALHADO, TOTAL,EHFERIADO, DESCANSOSEM, DTMOV, SOBREAVISO  "
								+ "FROM TFPPONFECHAMENTO WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTMOV>=:DTINICIO AND DTMOV<:DTFIM";
						sql = new NativeSql(jdbc);
						sql.appendSql(query);
						
						BigDecimal faltasSemana = BigDecimal.ZERO;
						BigDecimal nuLimiteHR = BigDecimal.ZERO;
						if (JsonUtils.getBigDecimal(regraCalculo, "NULIMITEHR") != null) {
							nuLimiteHR = JsonUtils.getBigDecimal(regraCalculo, "NULIMITEHR");
						}
						Boolean utilizaFaixaHoraExtra = (((JsonUtils.getString(regraCalculo, "ATUMOVMEN").equals("F")) || (JsonUtils.getString(regraCalculo, "ATUMOVMEN").equals("B")))
								&& ((JsonUtils.getString(regraCalculo, "USAFAIXAHREXTRA").equals("S"))) 
								&& nuLimiteHR.compareTo(BigDecimal.ZERO) > 0);
						
						// When the window starts mid-week, absences earlier in that week still
						// count toward losing the DSR. datAux walks back to INICIOSEMANA; a start
						// on weekday 4 with weeks starting on 1 moves back three days. The day
						// before dtInicio is passed as the exclusive upper bound.
						if (FolhaDateUtils.getDayOfWeek(dtInicio) != JsonUtils.getInt(regraCalculo, "INICIOSEMANA")) {
							Timestamp datAux = dtInicio;
							while(FolhaDateUtils.getDayOfWeek(datAux) != JsonUtils.getInt(regraCalculo, "INICIOSEMANA")) {
								datAux = TimeUtils.dataAddDay(datAux, -1);
							}
							
							sql.setNamedParameter("CODEMP", codEmp);
							sql.setNamedParameter("CODFUNC", codFunc);
							sql.setNamedParameter("DTINICIO", datAux);
							sql.setNamedParameter("DTFIM", TimeUtils.dataAddDay(dtInicio, -1));
							rs = sql.executeQuery();
							while (rs.next()) {
								// Only workdays, meaning neither holiday nor weekly rest, with
								// non-zero FALTA count, one per day regardless of the minutes.
								if (!rs.getString("EHFERIADO").equals("S") && !rs.getString("DESCANSOSEM").equals("S")) {
									if (!rs.getBigDecimal("FALTA").equals(BigDecimal.ZERO)) {
										faltasSemana = faltasSemana.add(BigDecimal.ONE);
									}
								}
							}
							rs.close();
						}
						
						sql.setNamedParameter("CODEMP", codEmp);
						sql.setNamedParameter("CODFUNC", codFunc);
						sql.setNamedParameter("DTINICIO", dtInicio);
						sql.setNamedParameter("DTFIM", dtFim);
						rs = sql.executeQuery();
						JsonObject r = null;
						
						while (rs.next()) {
							r = JsonUtils.buildJsonObjectFromResultSet(rs);
							// DTMOV is replaced by its dd/MM/yyyy text through the shared
							// formatter, one reason that formatter must tolerate concurrent tasks.
							r.addProperty("DTMOV", sdf.format(rs.getTimestamp("DTMOV")));
							
							BigDecimal sa = rs.getBigDecimal("SOBREAVISO");
							r.addProperty("SOBREAVISO", ((sa != null) ? sa : BigDecimal.ZERO));
							// On the first day of each week, the absences counted so far are
							// compared with DIASPERCADSR. With a limit of 2, two absent workdays
							// flag DESCONTODSR and reset the count. Below the limit the count is
							// kept and carries into the next week.
							if(FolhaDateUtils.getDayOfWeek(rs.getTimestamp("DTMOV")) == JsonUtils.getInt(regraCalculo, "INICIOSEMANA")) {
								BigDecimal diasPercaDsr = BigDecimal.ZERO;
								if(JsonUtils.getBigDecimal(regraCalculo, "DIASPERCADSR") != null) {
									diasPercaDsr = JsonUtils.getBigDecimal(regraCalculo, "DIASPERCADSR");
								}
								
								if (diasPercaDsr.compareTo(BigDecimal.ZERO) > 0 && faltasSemana.compareTo(diasPercaDsr) >= 0) {
									faltasSemana = BigDecimal.ZERO;
									r.addProperty("DESCONTODSR", Integer.valueOf(1));
								}
							}
							
							// Each absent workday also feeds the count. With ATUALFALTAFER equal
							// to one, the day carries its FALTA as an integer in DESCONTOFALTA.
							if (!rs.getString("EHFERIADO").equals("S") && !rs.getString("DESCANSOSEM").equals("S")) {
								if (!rs.getBigDecimal("FALTA").equals(BigDecimal.ZERO)) {
									faltasSemana = faltasSemana.add(BigDecimal.ONE);
									if (JsonUtils.getInt(regraCalculo, "ATUALFALTAFER") == 1) {
										r.addProperty("DESCONTOFALTA", Integer.valueOf(rs.getInt("FALTA")));
									}
								}
							}
							// DSR/holiday minutes move to the DOMFERMOV keys when ENVIADSRMOV is
							// S, or when ENVIADOMFERMOV is S and the day is a weekday-7 holiday.
							// DOMFERMOV exists only when this move happens, and the caller's DSR
							// compensations read it to skip such days.
							if ((rs.getBigDecimal("DOMFER").compareTo(BigDecimal.ZERO) > 0 || rs.getBigDecimal("DOMFERNOT").compareTo(BigDecimal.ZERO) > 0)
									&& (JsonUtils.getString(regraCalculo, "ENVIADSRMOV").equals("S") || (JsonUtils.getString(regraCalculo, "ENVIADOMFERMOV").equals("S") && FolhaDateUtils.getDayOfWeek(rs.getTimestamp("DTMOV")) == 7 && rs.getString("EHFERIADO").equals("S")))) {
								r.addProperty("DOMFERMOV", rs.getBigDecimal("DOMFER"));
								r.addProperty("DOMFERNOTMOV", rs.getBigDecimal("DOMFERNOT"));
								r.addProperty("DOMFER", BigDecimal.ZERO);
								r.addProperty("DOMFERNOT", BigDecimal.ZERO);
							}
							
							// Lança a hora extra para o movimento direto
							r.addProperty("EXTRAMOV", BigDecimal.ZERO);
							r.addProperty("EXTRANOTMOV", BigDecimal.ZERO);
							r.addProperty("EXCEDENTEMOV", BigDecimal.ZERO);
							r.addProperty("EXCEDENTENOTMOV", BigDecimal.ZERO);
							
							// Together with the MOV defaults above, every row has its four extra
							// keys set to zero. The extras read from the table reach the caller
							// only through the MOV keys, and only when the condition below holds.
							r.addProperty("EXTRA", BigDecimal.ZERO);
							r.addProperty("EXTRANOT", BigDecimal.ZERO);
							r.addProperty("EXCEDENTE", BigDecimal.ZERO);
							r.addProperty("EXCEDENTENOT", BigDecimal.ZERO);
							
							// The condition holds for any positive extra under ATUMOVMEN F. For
							// other modes it holds on weekday 6 with ENVIASABMOV S, provided no
							// DSR minutes were moved that day.
							if ((((rs.getBigDecimal("EXTRA").compareTo(BigDecimal.ZERO) > 0) || (rs.getBigDecimal("EXCEDENTE").compareTo(BigDecimal.ZERO) > 0)
									|| (rs.getBigDecimal("EXTRANOT").compareTo(BigDecimal.ZERO) > 0) || (rs.getBigDecimal("EXCEDENTENOT").compareTo(BigDecimal.ZERO) > 0))
									&& JsonUtils.getString(regraCalculo, "ATUMOVMEN").equals("F")) 
									|| (JsonUtils.getString(regraCalculo, "ENVIASABMOV").equals("S") && FolhaDateUtils.getDayOfWeek(rs.getTimestamp("DTMOV")) == 6 && !JsonUtils.getString(regraCalculo, "ATUMOVMEN").equals("F") 
									&& (JsonUtils.getBigDecimal(r, "DOMFERMOV") == null || JsonUtils.getBigDecimal(r, "DOMFERMOV").equals(BigDecimal.ZERO)))) {
								
								r.addProperty("EXTRAMOV", rs.getBigDecimal("EXTRA"));
								r.addProperty("EXTRANOTMOV", rs.getBigDecimal("EXTRANOT"));
								r.addProperty("EXCEDENTEMOV", rs.getBigDecimal("EXCEDENTE"));
								r.addProperty("EXCEDENTENOTMOV", rs.getBigDecimal("EXCEDENTENOT"));
								
								r.addProperty("EXTRA", BigDecimal.ZERO);
								r.addProperty("EXTRANOT", BigDecimal.ZERO);
								r.addProperty("EXCEDENTE", BigDecimal.ZERO);
								r.addProperty("EXCEDENTENOT", BigDecimal.ZERO);
							}
							
							
							// Daily bank cap: the four extras share HRLIMITEDIABH in the order
							// excess, extra, night excess, night extra, and anything over the
							// remaining cap moves to the MOV key. With a cap of 120, EXCEDENTE 90
							// leaves 30 of the cap. EXTRA 50 then keeps 30 and moves 20, and since
							// the cap is spent, later non-zero categories move entirely.
							if (!JsonUtils.getString(regraCalculo, "ATUMOVMEN").equals("F")) {
								BigDecimal hrLimiteDiaBH = BigDecimal.ZERO;
								if (JsonUtils.getBigDecimal(regraCalculo, "HRLIMITEDIABH") != null) {
									hrLimiteDiaBH = JsonUtils.getBigDecimal(regraCalculo, "HRLIMITEDIABH");
								}
								
								if (!hrLimiteDiaBH.equals(BigDecimal.ZERO)) {
									BigDecimal hrExtra = BigDecimal.ZERO;
									hrExtra = hrExtra.add(JsonUtils.getBigDecimal(r, "EXTRA"));
									hrExtra = hrExtra.add(JsonUtils.getBigDecimal(r, "EXTRANOT"));
									hrExtra = hrExtra.add(JsonUtils.getBigDecimal(r, "EXCEDENTE"));
									hrExtra = hrExtra.add(JsonUtils.getBigDecimal(r, "EXCEDENTENOT"));
									
									if (!hrExtra.equals(BigDecimal.ZERO)) {
										BigDecimal bhs = hrLimiteDiaBH;
										BigDecimal mov = BigDecimal.ZERO;
										
										if (!JsonUtils.getBigDecimal(r, "EXCEDENTE").equals(BigDecimal.ZERO)) {
											BigDecimal exc = JsonUtils.getBigDecimal(r, "EXCEDENTE");
											mov = JsonUtils.getBigDecimal(r, "EXCEDENTEMOV");
											if (exc.compareTo(bhs) >=0) {
												mov = mov.add(exc.subtract(bhs));
												r.addProperty("EXCEDENTEMOV", mov);
												r.addProperty("EXCEDENTE", bhs);
												bhs = BigDecimal.ZERO;
											} else {
												bhs = bhs.subtract(exc);
											}
										}
										
										if (!JsonUtils.getBigDecimal(r, "EXTRA").equals(BigDecimal.ZERO)) {
											BigDecimal ex = JsonUtils.getBigDecimal(r, "EXTRA");
											mov = JsonUtils.getBigDecimal(r, "EXTRAMOV");
											if (ex.compareTo(bhs) >=0) {
												mov = mov.add(ex.subtract(bhs));
												r.addProperty("EXTRAMOV", mov);
												r.addProperty("EXTRA", bhs);
												bhs = BigDecimal.ZERO;
											} else {
												bhs = bhs.subtract(ex);
											}
										}
										
										if (!JsonUtils.getBigDecimal(r, "EXCEDENTENOT").equals(BigDecimal.ZERO)) {
											BigDecimal ex = JsonUtils.getBigDecimal(r, "EXCEDENTENOT");
											mov = JsonUtils.getBigDecimal(r, "EXCEDENTENOTMOV");
											if (ex.compareTo(bhs) >=0) {
												mov = mov.add(ex.subtract(bhs));
												r.addProperty("EXCEDENTENOTMOV", mov);
												r.addProperty("EXCEDENTENOT", bhs);
												bhs = BigDecimal.ZERO;
											} else {
												bhs = bhs.subtract(ex);
											}
										}
										
										if (!JsonUtils.getBigDecimal(r, "EXTRANOT").equals(BigDecimal.ZERO)) {
											BigDecimal ex = JsonUtils.getBigDecimal(r, "EXTRANOT");
											mov = JsonUtils.getBigDecimal(r, "EXTRANOTMOV");
											if (ex.compareTo(bhs) >=0) {
												mov = mov.add(ex.subtract(bhs));
												r.addProperty("EXTRANOTMOV", mov);
												r.addProperty("EXTRANOT", bhs);
												bhs = BigDecimal.ZERO;
											} else {
												bhs = bhs.subtract(ex);
											}
										}
									}
								}
							}
							
							// For hour-type band tables, the day's totals are added to
							// tabExtraDiaSem under key 1 when the day had any DSR, night DSR or
							// holiday minutes. Otherwise they go under its weekday number. A
							// missing NULIMITEHR fails the task with PES_E01488.
							if (utilizaFaixaHoraExtra) {
								BigDecimal nuLimite = JsonUtils.getBigDecimal(regraCalculo, "NULIMITEHR");
								
								if (nuLimite == null) {
									throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01488", new Exception("Tabela de limite de horas extras não configurada."));
								}
								
								if (JsonUtils.getBigDecimal(getTFPHLM(jdbc, nuLimite), "TIPOLIMITE").equals(TIPO_HORAS)) {
									BigDecimal domingoFeriado = BigDecimal.ZERO;
									domingoFeriado = domingoFeriado.add(JsonUtils.getBigDecimal(r, "DOMFER"));
									domingoFeriado = domingoFeriado.add(JsonUtils.getBigDecimal(r, "DOMFERNOT"));
									domingoFeriado = domingoFeriado.add(JsonUtils.getBigDecimal(r, "FERIADO"));
									
									BigDecimal diaSem = BigDecimal.ZERO;
									if (domingoFeriado.compareTo(BigDecimal.ZERO) > 0) {
										diaSem = BigDecimal.ONE;
									} else {
										diaSem = BigDecimal.valueOf(FolhaDateUtils.getDayOfWeek(JsonUtils.getTimestamp(r, "DTMOV")));
									}
									
									ExtraDiaSem eds = null;
									if(tabExtraDiaSem.containsKey(diaSem)) {
										eds = tabExtraDiaSem.get(diaSem);
									}else {
										eds  = new ExtraDiaSem();
									} 
									
									eds.addMinutosFol(JsonUtils.getBigDecimal(r, "MOVFOLHA"));
									eds.addExtra(JsonUtils.getBigDecimal(r, "EXTRA"));
									eds.addExcedente(JsonUtils.getBigDecimal(r, "EXCEDENTE"));
									eds.addDomFer(JsonUtils.getBigDecimal(r, "DOMFER"));
									eds.addExtraNot(JsonUtils.getBigDecimal(r, "EXTRANOT"));
									eds.addExcedenteNot(JsonUtils.getBigDecimal(r, "EXCEDENTENOT"));
									eds.addDomFerNot(JsonUtils.getBigDecimal(r, "DOMFERNOT"));
									tabExtraDiaSem.put(diaSem, eds);
									
								}
							}
							
							if (r != null) {
								result.add(r);
							}
						}
					} catch (Exception e) {
						throw e;
					} finally {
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
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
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
	 * Looks up the employee to find its sindicato and delegates to the sindicato overload; returns
	 * null when the employee data is missing.
	 */
	public static JsonObject getRegraCalc(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef) throws Exception {
		JsonObject dadosFunc = FolhaUtils.getDadosFunc(codEmp, codFunc);
		if (dadosFunc != null) {
			return getRegraCalc(jdbc, JsonUtils.getBigDecimal(dadosFunc, "CODSIND"), datRef);
		}
		return null;
	}

	
	/**
	 * Returns, as JSON, the first TFPREGCALC row referenced by the sindicato's CODPREF, or null
	 * when there is none. Callers treat null as a missing rule.
	 */
	public static JsonObject getRegraCalc(JdbcWrapper jdbc, BigDecimal codSind, Timestamp datRef) throws Exception {
		String query = "SELECT * FROM TFPREGCALC WHERE CODREGCALC = (SELECT CODPREF FROM TFPSIN WHERE CODSIND = :CODSIND)";
		NativeSql sql = null;
		ResultSet rs = null;
		JsonObject result = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODSIND", codSind);
			rs = sql.executeQuery();
			if (rs.next()) {
				result = new JsonObject();
				result = JsonUtils.buildJsonObjectFromResultSet(rs);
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
	 * Returns the first band-limit header for the table as JSON, or null; callers read only its
	 * TIPOLIMITE.
	 */
	private static JsonObject getTFPHLM(JdbcWrapper jdbc, BigDecimal codTabela) throws Exception {
		String query = "SELECT * FROM TFPHLM WHERE NULIMITEHR =:NULIMITEHR";
		NativeSql sql = null;
		ResultSet rs = null;
		JsonObject result = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("NULIMITEHR", codTabela);
			rs = sql.executeQuery();
			if (rs.next()) {
				result = new JsonObject();
				result = JsonUtils.buildJsonObjectFromResultSet(rs);
			}
		} catch (Exception e) {
			throw e;
		} finally {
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
	 * Returns all band rows for a table and composition, in the order the database returns them,
	 * which is the order the bands are filled. Returns null, not an empty list, when there are
	 * none.
	 */
	private static List<JsonObject> getTFPHFX(JdbcWrapper jdbc, BigDecimal codTabela, BigDecimal codComp) throws Exception {
		String query = "SELECT * FROM TFPHFX WHERE NULIMITEHR =:NULIMITEHR AND NUCOMPHR=:NUCOMPHR";
		NativeSql sql = null;
		ResultSet rs = null;
		List<JsonObject> result = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("NULIMITEHR", codTabela);
			sql.setNamedParameter("NUCOMPHR", codComp);
			rs = sql.executeQuery();
			while (rs.next()) {
				JsonObject r = new JsonObject();
				r = JsonUtils.buildJsonObjectFromResultSet(rs);
				if (result == null) {
					result = new ArrayList<JsonObject>();
				}
				result.add(r);
			}
		} catch (Exception e) {
			throw e;
		} finally {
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
	 * Returns the last row read for the table, composition and band number, or null when no row is
	 * read.
	 */
	private static JsonObject getLinhaTFPHFX(JdbcWrapper jdbc, BigDecimal codTabela, BigDecimal codComp, BigDecimal diaSem) throws Exception {
		String query = "SELECT * FROM TFPHFX WHERE NULIMITEHR =:NULIMITEHR AND NUCOMPHR=:NUCOMPHR AND NUFAIXARHR=:NUFAIXAHR)";
		NativeSql sql = null;
		ResultSet rs = null;
		JsonObject result = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("NULIMTEHR", codTabela);
			sql.setNamedParameter("NUCOMPHR", codComp);
			sql.setNamedParameter("NUFAIXAHR", diaSem);
			rs = sql.executeQuery();
			while (rs.next()) {
				result = JsonUtils.buildJsonObjectFromResultSet(rs);
			}
		} catch (Exception e) {
			throw e;
		} finally {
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
	 * Returns the composition rows of a band table, or null when there are none; the caller checks
	 * for null before looping.
	 */
	private static List<JsonObject> getTFPHCP(JdbcWrapper jdbc, BigDecimal codTabela) throws Exception {
		String query = "SELECT * FROM TFPHCP WHERE NULIMITEHR =:NULIMITEHR";
		NativeSql sql = null;
		ResultSet rs = null;
		List<JsonObject> result = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("NULIMITEHR", codTabela);
			rs = sql.executeQuery();
			while (rs.next()) {
				JsonObject r = new JsonObject();
				r = JsonUtils.buildJsonObjectFromResultSet(rs);
				if (result == null) {
					result = new ArrayList<JsonObject>();
				}
				result.add(r);
			}
		} catch (Exception e) {
			throw e;
		} finally {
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
	 * Mutable pair of event code and minute total, used as an accumulator. The code is null until
	 * set, and callers compare it with zero to mean not configured.
	 */
	private static class EventoFolha {
		private BigDecimal codEvento;
		private BigDecimal quantidade;
		private BigDecimal percAcrescimo;
		
		public EventoFolha() {
			quantidade = BigDecimal.ZERO;
		}
		
		public BigDecimal getCodEvento() {
			return codEvento;
		}

		public void setCodEvento(BigDecimal codEvento) {
			this.codEvento = codEvento;
		}

		public BigDecimal getQuantidade() {
			return quantidade;
		}

		public void setQuantidade(BigDecimal qtd) {
			this.quantidade = qtd;
		}

		public BigDecimal getPercAcrescimo() {
			return percAcrescimo;
		}

		public void add(BigDecimal qtd) {
			quantidade = quantidade.add(qtd);
		}
		
		/**
		 * Offsets this balance against qtd and returns what is left of qtd. A balance of 30
		 * against 50 returns 20 and empties the balance; a balance of 80 against 50 returns 0 and
		 * keeps 30.
		 */
		public BigDecimal compensar(BigDecimal qtd) {
			if (quantidade.compareTo(qtd) < 0) {
				BigDecimal restante = qtd.subtract(quantidade);
				quantidade = BigDecimal.ZERO;
				return restante;
			} else {
				quantidade = quantidade.subtract(qtd);
				return BigDecimal.ZERO;
			}
		}
	}
	
	/**
	 * Per-weekday totals of folha minutes and of each overtime category, all starting at zero.
	 * getDadosTFPPONFECHAMENTO fills them, and the weekday band branch reads them.
	 */
	private static class ExtraDiaSem {
		private BigDecimal diaSem;
		private BigDecimal minutosFol;
		private BigDecimal extra;
		private BigDecimal excedente;
		private BigDecimal domFer;
		private BigDecimal extraNot;
		private BigDecimal excedenteNot;
		private BigDecimal domFerNot;
 
		public ExtraDiaSem() {
			diaSem = BigDecimal.ZERO;
			minutosFol = BigDecimal.ZERO;
			extra = BigDecimal.ZERO;
			excedente = BigDecimal.ZERO;
			domFer = BigDecimal.ZERO;
			extraNot = BigDecimal.ZERO;
			excedenteNot = BigDecimal.ZERO;
			domFerNot = BigDecimal.ZERO;
		}

		public BigDecimal getDiaSem() {
			return diaSem;
		}

		public BigDecimal getMinutosFol() {
			return minutosFol;
		}
			
		public void addMinutosFol(BigDecimal qtd) {
			minutosFol = minutosFol.add(qtd);
		}

		public void addExtra(BigDecimal qtd) {
			extra = extra.add(qtd);
		}

		public void addExcedente(BigDecimal qtd) {
			excedente = excedente.add(qtd);
		}
		
		public void addDomFer(BigDecimal qtd) {
			domFer = domFer.add(qtd);
		}
		
		public void addExtraNot(BigDecimal qtd) {
			extraNot = extraNot.add(qtd);
		}
		
		public void addExcedenteNot(BigDecimal qtd) {
			excedenteNot = excedenteNot.add(qtd);
		}
		
		public void addDomFerNot(BigDecimal qtd) {
			domFerNot = domFerNot.add(qtd);
		}
	}

	/**
	 * Maps the request's definirPor code case-insensitively: P is a percentage of the available
	 * minutes and Q is a number of hours. Any other code gives NO_TYPE, for which no payment is
	 * made. Callers must pass a non-null code.
	 */
	private enum DefinirPor {
		PORCENTAGEM("P"), QUANTIDADE("Q"), NO_TYPE("NONE");

		private String name;

		DefinirPor(final String name) {
			this.name = name;
		}

		public static DefinirPor getType(final String tipo) {


			if (tipo.equalsIgnoreCase(PORCENTAGEM.getName())) return PORCENTAGEM;
			if (tipo.equalsIgnoreCase(QUANTIDADE.getName())) return QUANTIDADE;

			return NO_TYPE;
		}


		private String getName() {
			return name;
		}
	}



	/**
	 * M and T, matched case-insensitively, both add the current bank balance in aplicaSaldoDo. Any
	 * other code gives NO_TYPE, which uses only the saldo row's components.
	 */
	private enum AplicarSaldoDo {
		BANCO_HORAS_MENSAL("M"), BANCO_HORAS_TOTAL("T"), NO_TYPE("NONE");

		private String name;

		AplicarSaldoDo(final String name) {
			this.name = name;
		}

		public static AplicarSaldoDo getType(final String tipo) {

			if (tipo.equalsIgnoreCase(BANCO_HORAS_MENSAL.getName())) return BANCO_HORAS_MENSAL;
			if (tipo.equalsIgnoreCase(BANCO_HORAS_TOTAL.getName())) return BANCO_HORAS_TOTAL;

			return NO_TYPE;
		}


		private String getName() {
			return name;
		}
	}
}
