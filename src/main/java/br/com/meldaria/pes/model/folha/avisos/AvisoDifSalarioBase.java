/*
 * Scans a set of payrolls and, for each normal-type payroll whose base salary differs from an
 * earlier reference, attaches a warning that explains likely causes. run opens one database
 * session and builds four queries, then walks the payroll list filled by setPayrolls. For each
 * mismatch it gathers evidence from reference, occurrence, salary-history and admission queries
 * into an AvisoHTMLBuilder, and stores the result on the payroll. Whether run ends normally or by
 * exception, its finally block frees resources and calls callNext, which passes the same list to
 * the next processor in the chain or shuts down the executor.
 */
package br.com.meldaria.pes.model.folha.avisos;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.pes.model.folha.Payroll;
import br.com.meldaria.pes.model.folha.PayrollCalcParams;
import br.com.meldaria.pes.model.folha.PayrollItem;
import br.com.meldaria.pes.model.folha.interfaces.PayrollAnalyserObserver;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;

public class AvisoDifSalarioBase implements CallableWarningProcessor {

	/**
	 * Shared parser and formatter for dates in dd/MM/yyyy, the form payroll reference dates arrive
	 * in as strings.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	/**
	 * Formats values with two decimals for the warning text, using the default locale's separator.
	 */
	private static NumberFormat nfmt = new DecimalFormat("0.00");

	/**
	 * Filled only by setPayrolls, which appends, so payrolls from repeated calls accumulate.
	 */
	private ArrayList<Payroll> payrolls;
	/**
	 * Processor that receives the payroll list after this one finishes; null marks the end of the
	 * chain.
	 */
	private CallableWarningProcessor next = null;
	private ExecutorService executor;
	/**
	 * Set by callNext once the list has been handed on or the executor shut down.
	 */
	private boolean finished = false;
	private ArrayList<PayrollAnalyserObserver> observers = new ArrayList<PayrollAnalyserObserver>(1);

	/**
	 * The list starts empty, so run has nothing to scan until setPayrolls has been called.
	 */
	public AvisoDifSalarioBase(CallableWarningProcessor next, ExecutorService executor) {
		this.next = next;
		this.executor = executor;
		payrolls = new ArrayList<Payroll>(100);
	}

	@Override
	public void run() {

		notifyObserversTextStatus("Analise de Diferença de Salário Base");

		Iterator<Payroll> ite = payrolls.iterator();
		FolhaExceptionData result = null;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sqlRefs = null;
		NativeSql sqlOco = null;
		NativeSql sqlHFU = null;
		NativeSql sqlAdm = null;
		ResultSet rs = null;
		Payroll payroll = null;

		BigDecimal codEmp = null;
		BigDecimal codFunc = null;
		// Referencia 01
		BigDecimal prim_salbase = null;
		BigDecimal prim_dias = null;
		Date ref1 = null;
		// Referencia 02
		BigDecimal sec_salbase = null;
		BigDecimal sec_dias = null;
		Date ref2 = null;
		ContextoFolha ctx = new ContextoFolha();

		try {
			// The session, JDBC wrapper and context opened here are closed in the finally block,
			// even if a query fails.
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			ctx.makeCurrent();
			// Each query object is built once here and reused for every payroll by resetting its
			// named parameters.
			sqlRefs = BibliotecaFolha.buildSQL("sql/queAvisoDifSalarioRefs.sql");
			sqlOco = BibliotecaFolha.buildSQL("sql/queAvisoDifSalarioOco.sql");
			sqlHFU = BibliotecaFolha.buildSQL("sql/queAvisoDifSalarioHFU.sql");
			sqlAdm = new NativeSql(jdbc);
			sqlAdm.appendSql("SELECT DTADM FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");

			while (ite.hasNext()) {

				long init = System.currentTimeMillis();

				payroll = ite.next();

				// Only payrolls of type "N" are analysed; any other type is skipped.
				if (!("N").contains(payroll.getTipFolha())) {
					continue;
				}

				trace("Starting analysis of " + payroll.getCodEmp() + " : " + payroll.getCodFunc());

				codEmp = payroll.getCodEmp();
				codFunc = payroll.getCodFunc();

				// Only payrolls not marked clean are compared; clean ones skip to the timing
				// notification.
				if (!payroll.isClean()) {

					sqlRefs.setNamedParameter("CODEMP", codEmp);
					sqlRefs.setNamedParameter("CODFUNC", codFunc);
					// parseDate returns 0 when the reference string can't be parsed, so the query
					// would then run with the epoch as its reference.
					sqlRefs.setNamedParameter("REFERENCIA", new Timestamp(parseDate(payroll.getDatRef())));
					sqlRefs.setNamedParameter("TIPFOLHA", payroll.getTipFolha());

					// Only the first row is used, as the reference to compare against; the
					// DIGITADO flag of this row is read before rs is reused for other queries.
					rs = sqlRefs.executeQuery();
					prim_salbase = payroll.getSalBase();
					prim_dias = payroll.getDiasTrab();
					ref1 = new Date(parseDate(payroll.getDatRef()));

					trace(codEmp + ":" + codFunc + " " + ref1 + " | " + prim_dias + " | " + prim_salbase);

					if (rs.next()) {
						sec_salbase = rs.getBigDecimal("SALBASE");
						sec_dias = rs.getBigDecimal("DIASTRAB");
						ref2 = rs.getDate("REFERENCIA");

						trace(codEmp + ":" + codFunc + " " + ref2 + " | " + sec_dias + " | " + sec_salbase);

						// compareTo ignores scale, so 1000.0 and 1000.00 count as equal and raise
						// no warning.
						if (prim_salbase.compareTo(sec_salbase) != 0) {
							AvisoHTMLBuilder htmlBuilder = new AvisoHTMLBuilder();
							StringBuilder itemBuffer = new StringBuilder();
							/* Verificando Evento digitado */
							PayrollItem salbaseevt = getSalBase(payroll.getEventos());
							if (salbaseevt != null && salbaseevt.getDigitadoEve().equals("S")) {
								htmlBuilder
										.addText("O evento *Salário Base* desta referência foi editado manualmente.");
							} else if (rs.getString("DIGITADO").equals("S")) {
								htmlBuilder.addText(
										"O evento *Salário Base* da referência passada foi editado manualmente.");
							} else {

								// Days worked differ: list the occurrences of both months under
								// one header.
								if (prim_dias.compareTo(sec_dias) != 0) {
									htmlBuilder.addText("Constatou-se que o número de *dias trabalhados* é diferente"
											+ " em relação à referência passada.");
									htmlBuilder.addText("Motivos Encontrados:");
									// flag counts rows across both occurrence loops, so the header
									// and list are created on the first row of either month, and
									// the list is closed only if a row was found.
									int flag = 0;
									// substring(3) drops the day, turning dd/MM/yyyy into the
									// MM/yyyy form the occurrence query takes.
									String refe = formatDate(ref1).substring(3);
									sqlOco.cleanParameters();
									sqlOco.setNamedParameter("CODEMP", codEmp);
									sqlOco.setNamedParameter("CODFUNC", codFunc);
									sqlOco.setNamedParameter("REFERENCIA", refe);
									rs.close();
									rs = sqlOco.executeQuery();
									flag = 0;
									while (rs.next()) {
										if (flag++ == 0) {
											htmlBuilder.addText(
													"As seguintes *ocorrências* que afetam o número de dias trabalhados foram encontradas:");
											htmlBuilder.createList();
											itemBuffer = new StringBuilder();
											itemBuffer.append("REFERENCIA");
											itemBuffer.append(" | ");
											itemBuffer.append("INICIO    ");
											itemBuffer.append(" | ");
											itemBuffer.append("FIM       ");
											itemBuffer.append(" | ");
											itemBuffer.append("OCORRÊNCIA");
											htmlBuilder.addListItem(itemBuffer.toString());
										}

										itemBuffer = new StringBuilder();
										itemBuffer.append(rs.getString("REFERENCIA"));
										itemBuffer.append("    | ");
										itemBuffer.append(formatDate(rs.getDate("DTINI")));
										itemBuffer.append(" | ");
										if (rs.getDate("DTFIM") != null) {
											itemBuffer.append(formatDate(rs.getDate("DTFIM")));
										} else {
											itemBuffer.append("S/ DT FIM ");
										}
										itemBuffer.append(" | *");
										itemBuffer.append(rs.getBigDecimal("CODHISTOCOR"));
										itemBuffer.append(" : ");
										itemBuffer.append(rs.getString("DESCRHISTOCOR"));
										itemBuffer.append("*");

										htmlBuilder.addListItem(itemBuffer.toString());
									}

									// Reuses the CODEMP and CODFUNC already bound and only swaps
									// the month to the earlier reference.
									refe = formatDate(ref2).substring(3);
									sqlOco.setNamedParameter("REFERENCIA", refe);
									rs.close();
									rs = sqlOco.executeQuery();
									while (rs.next()) {
										if (flag++ == 0) {
											htmlBuilder.addText(
													"As seguintes *ocorrências* que afetam o número de dias trabalhados foram encontradas:");
											htmlBuilder.createList();
											itemBuffer = new StringBuilder();
											itemBuffer.append("REFERENCIA");
											itemBuffer.append(" | ");
											itemBuffer.append("INICIO    ");
											itemBuffer.append(" | ");
											itemBuffer.append("FIM       ");
											itemBuffer.append(" | ");
											itemBuffer.append("OCORRÊNCIA");
											htmlBuilder.addListItem(itemBuffer.toString());
										}

										itemBuffer = new StringBuilder();
										itemBuffer.append(rs.getString("REFERENCIA"));
										itemBuffer.append(" | ");
										itemBuffer.append(formatDate(rs.getDate("DTINI")));
										itemBuffer.append(" | ");
										if (rs.getDate("DTFIM") != null) {
											itemBuffer.append(formatDate(rs.getDate("DTFIM")));
										} else {
											itemBuffer.append("SEM DATA FINAL");
										}
										itemBuffer.append(" | *");
										itemBuffer.append(rs.getBigDecimal("CODHISTOCOR"));
										itemBuffer.append(" : ");
										itemBuffer.append(rs.getString("DESCRHISTOCOR"));
										itemBuffer.append("*");

										htmlBuilder.addListItem(itemBuffer.toString());
									}

									if (flag > 0) {
										htmlBuilder.closeList();
									}
								}

								// The salary history query yields the current salary in its first
								// row and the previous one in the second; fewer than two rows
								// means no change is reported.
								sqlHFU.cleanParameters();
								sqlHFU.setNamedParameter("CODEMP", codEmp);
								sqlHFU.setNamedParameter("CODFUNC", codFunc);
								sqlHFU.setNamedParameter("REFERENCIA", new Timestamp(parseDate(payroll.getDatRef())));
								rs.close();
								rs = sqlHFU.executeQuery();

								if (rs.next()) {
									BigDecimal rsSalBaseAtual = rs.getBigDecimal("SALBASE");
									if (rs.next()) {
										BigDecimal rsSalBaseAnt = rs.getBigDecimal("SALBASE");
										if (rsSalBaseAtual.compareTo(rsSalBaseAnt) != 0) {
											double difSal = 0;
											double difPercentTotal = 0;

											// With a previous salary of zero, the difference is
											// the whole current salary and the percentage is
											// reported as 0.
											if (rsSalBaseAnt.compareTo(BigDecimal.ZERO) != 0) {
												// The ratio is rounded to two decimals first, so the
												// percentage moves in whole points: 1100 over 1000
												// gives 1.10, which becomes 10; 1055 over 1000 is
												// exactly halfway, so HALF_DOWN gives 1.05 and thus
												// 5.
												difSal = rsSalBaseAtual.subtract(rsSalBaseAnt).doubleValue();

												difPercentTotal = rsSalBaseAtual.divide(rsSalBaseAnt, 2, BigDecimal.ROUND_HALF_DOWN)
														.doubleValue() * 100 - 100;
											} else {
												difSal = rsSalBaseAtual.doubleValue();
												difPercentTotal = 0;
											}

											htmlBuilder.createList();
											itemBuffer = new StringBuilder();
											itemBuffer.append(
													"Houve *aumento do salário base* para o funcionário de ");
											itemBuffer.append(formatNumber(rsSalBaseAnt.doubleValue()));
											itemBuffer.append(" para *");
											itemBuffer.append(formatNumber(rsSalBaseAtual.doubleValue()));
											itemBuffer.append("*. *");
											itemBuffer.append(formatNumber(difSal));
											itemBuffer.append(" (");
											itemBuffer.append(formatNumber(difPercentTotal));
											itemBuffer.append("%)*");

											htmlBuilder.addListItem(itemBuffer.toString());
											htmlBuilder.closeList();
										}
									}
								}

								// Looks up the admission date to see whether a hire in the
								// previous reference month shortened the days worked there.
								sqlAdm.cleanParameters();
								sqlAdm.setNamedParameter("CODEMP", codEmp);
								sqlAdm.setNamedParameter("CODFUNC", codFunc);
								rs.close();
								rs = sqlAdm.executeQuery();

								if (rs.next()) {
									Timestamp dtadm = rs.getTimestamp("DTADM");
									// one month before the reference
									Timestamp aux = new Timestamp(TimeUtils.add(parseDate(payroll.getDatRef()), -1,
											2));

									// The item is added only if admission fell in the same month
									// and year as aux and on a day after the 1st, since a hire on
									// the 1st leaves the month full.
									if (TimeUtils.getMonth(dtadm) == TimeUtils.getMonth(aux)
											&& TimeUtils.getYear(dtadm) == TimeUtils.getYear(aux)
											&& TimeUtils.getDay(dtadm) > 1) {
										htmlBuilder.createList();
										itemBuffer = new StringBuilder();
										itemBuffer.append("A *admissão* data da referência passada, no dia ");
										itemBuffer.append(TimeUtils.getDay(dtadm));
										itemBuffer.append(" resultando em menos dias trabalhados naquela referência");
										htmlBuilder.addListItem(itemBuffer.toString());
										htmlBuilder.closeList();
									}
								}
							}

							// The warning is recorded for every base-salary mismatch, whichever
							// explanation branch ran.
							result = new FolhaExceptionData();

							result.setCodEmp(codEmp);
							result.setCodFunc(codFunc);
							result.setErrorCode(0);
							result.setErrorType(2);

							double diffe = 0;
							String percent;
							String vlrToPrint = null;

							// The sign comes from the direction of the change, and the percentage
							// is taken against the earlier salary. Example: current 900 and
							// previous 1000 give a ratio of 0.90, so 100 - 90 = 10, printed as
							// -100.00 (10.00%).
							if (prim_salbase.compareTo(sec_salbase) > 0) {
								diffe = prim_salbase.subtract(sec_salbase).doubleValue();
								if (sec_salbase.compareTo(BigDecimal.ZERO) != 0) {
									percent = "(" + formatNumber(
											prim_salbase.divide(sec_salbase, 2, BigDecimal.ROUND_HALF_DOWN).doubleValue() * 100 - 100) + "%)";
								} else {
									percent = "";
								}
								vlrToPrint = "+" + formatNumber(diffe);
							} else if (prim_salbase.compareTo(sec_salbase) < 0) {
								diffe = sec_salbase.subtract(prim_salbase).doubleValue();
								if (sec_salbase.compareTo(BigDecimal.ZERO) != 0) {
									percent = "(" + formatNumber(
											100 - prim_salbase.divide(sec_salbase, 2, BigDecimal.ROUND_HALF_DOWN).doubleValue() * 100) + "%)";
								} else {
									percent = "";
								}
								vlrToPrint = "-" + formatNumber(diffe);
							} else {
								diffe = 0D;
								vlrToPrint = formatNumber(diffe);
								percent = formatNumber(0D);
							}

							// The problem text is the first entry of aviso_ind followed by the
							// signed difference and percentage in a highlight span.
							result.setProblem(FolhaErrosAvisos.aviso_ind.get(0) + " <span class=\"highlight\">"
									+ vlrToPrint + " " + percent + "</span>");
							result.setReferencia(new Timestamp(parseDate(payroll.getDatRef())));
							result.setTipFolha(payroll.getTipFolha());
							result.setCodana(new BigDecimal(12));
							result.setSTrace(htmlBuilder.toString());
							result.setParams(payroll.getParams());
							payroll.addErro(result);
							// Marks the payroll with status 4 once the warning has been attached.
							payroll.setStatus(new BigDecimal(4));
						}

					}
				}

				// Reports elapsed time for every payroll, including clean ones, but not for the
				// types skipped at the top of the loop.
				notifyObserversTime(System.currentTimeMillis() - init);
			}

		} catch (Exception e) {
			// A failure ends the loop for all remaining payrolls; only the ids being processed are
			// printed.
			System.out.println(codEmp + ":" + codFunc + " " + e.getMessage());
			e.printStackTrace();
		} finally {

			// Cleanup runs in this order whether the loop finished or failed, and each query is
			// released only if it was built before the failure.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			jdbc = null;
			try {

				if (rs != null) {
					rs.close();
				}
				rs = null;
			} catch (Exception e) {
				e.printStackTrace();
			}

			prim_salbase = null;
			sec_salbase = null;
			prim_dias = null;
			sec_dias = null;
			codEmp = null;
			codFunc = null;
			ref1 = null;
			ref2 = null;

			if (sqlRefs != null) {
				NativeSql.releaseResources(sqlRefs);
			}
			sqlRefs = null;
			if (sqlOco != null) {
				NativeSql.releaseResources(sqlOco);
			}
			sqlOco = null;
			if (sqlHFU != null) {
				NativeSql.releaseResources(sqlHFU);
			}
			sqlHFU = null;
			if (sqlAdm != null) {
				NativeSql.releaseResources(sqlAdm);
			}
			sqlAdm = null;
			try {
				ctx.destroyContext();
			} catch (Exception e) {
				e.printStackTrace();
			}
			ctx = null;
			// The chain always moves on, even after an exception, so later processors still get
			// the list.
			callNext();
		}
	}

	/**
	 * Returns the first event whose code is 1, or null if none is found. BigDecimal.equals
	 * compares scale as well, so a code held as 1.0 would not match.
	 */
	private PayrollItem getSalBase(Collection<PayrollItem> evts) {
		Iterator<PayrollItem> ite = evts.iterator();
		PayrollItem aux = null;

		while (ite.hasNext()) {
			aux = ite.next();
			if (aux.getCodEve().equals(BigDecimal.ONE)) {
				return aux;
			}
		}

		return null;
	}

	/**
	 * Returns epoch milliseconds, or 0 after printing the error when the input isn't in
	 * dd/MM/yyyy.
	 */
	private long parseDate(String input) {
		try {
			return sdf.parse(input).getTime();
		} catch (ParseException pe) {
			System.out.println("Failed to parse " + input + "\n" + pe.getMessage());
		}
		return 0;
	}

	private String formatDate(Date input) {
		return sdf.format(input);
	}

	private String formatNumber(double input) {
		return nfmt.format(input);
	}

	private void trace(String input) {
		System.out.println("[AvisoDifSalario][" + Thread.currentThread().getName() + "]" + input);
	}

	@Override
	public void setNext(CallableWarningProcessor next) {
		this.next = next;
	}

	/**
	 * Hands this processor's payroll list to the next one and submits it to the same executor; at
	 * the end of the chain the executor is shut down instead. finished becomes true in both cases.
	 */
	@Override
	public void callNext() {
		if (next != null) {
			next.setPayrolls(payrolls);
			executor.submit(next);
		} else
			executor.shutdown();
		finished = true;
	}

	@Override
	public void setPayrolls(Collection<Payroll> payrolls) {
		this.payrolls.addAll(payrolls);
	}

	@Override
	public boolean isFinished() {
		return finished;
	}

	/**
	 * No parameters are used by this processor.
	 */
	@Override
	public void setParams(PayrollCalcParams params) {
	}

	@Override
	public void attach(PayrollAnalyserObserver observer) {
		observers.add(observer);
	}

	@Override
	public void detach(PayrollAnalyserObserver observer) {
		observers.remove(observer);
	}

	/**
	 * The notify methods pass a value to each attached observer in the order they were attached.
	 */
	@Override
	public void notifyObserversTime(long ms) {
		Iterator<PayrollAnalyserObserver> ite = observers.iterator();
		while (ite.hasNext())
			ite.next().updateTime(ms);

		ite = null;
	}

	@Override
	public void notifyObserversTextStatus(String newStatus) {
		Iterator<PayrollAnalyserObserver> ite = observers.iterator();
		while (ite.hasNext())
			ite.next().updateTextStatus(newStatus);

		ite = null;
	}

	@Override
	public void attach(Collection<PayrollAnalyserObserver> observers) {
		this.observers.addAll(observers);
	}

	@Override
	public void notifyObserversQtd(int qtd) {
		Iterator<PayrollAnalyserObserver> ite = observers.iterator();
		while (ite.hasNext())
			ite.next().updateQtd(qtd);

		ite = null;
	}

	@Override
	public void notifyObserversStage(int stage) {
		Iterator<PayrollAnalyserObserver> ite = observers.iterator();
		while (ite.hasNext())
			ite.next().updateStage(stage);

		ite = null;
	}

	@Override
	public CallableWarningProcessor getNext() {
		return next;
	}

}
