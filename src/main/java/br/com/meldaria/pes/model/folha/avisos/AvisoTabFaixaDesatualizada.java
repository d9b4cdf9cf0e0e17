/*
 * Flags payrolls whose employee's range tables (TFPFAI rows of the employee's table type) have a
 * latest reference earlier than the payroll's reference date, and attaches one warning to each
 * such payroll. It runs as one Runnable link of a processor chain. Payrolls are appended through
 * setPayrolls, and run walks them inside its own Jape session, JDBC session and payroll context.
 * callNext then passes the same list to the next link on the shared executor, or shuts the
 * executor down when this link is last. Observers receive a status text at the start and the
 * elapsed time of each payroll analysed.
 */
package br.com.meldaria.pes.model.folha.avisos;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.pes.model.folha.Payroll;
import br.com.meldaria.pes.model.folha.PayrollCalcParams;
import br.com.meldaria.pes.model.folha.interfaces.PayrollAnalyserObserver;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;

public class AvisoTabFaixaDesatualizada implements CallableWarningProcessor {
	/**
	 * Shared by every instance; it parses payroll reference dates and formats table dates, both in
	 * day/month/year form.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	/**
	 * Accumulates across setPayrolls calls; this same list object is handed to the next processor.
	 */
	private ArrayList<Payroll> payrolls;
	private CallableWarningProcessor next = null;
	private ExecutorService executor; 
	/**
	 * Becomes true once callNext has run, which run does in its finally block even after a
	 * failure.
	 */
	private boolean finished = false;

	private ArrayList<PayrollAnalyserObserver> observers = new ArrayList<PayrollAnalyserObserver>(1);
	public AvisoTabFaixaDesatualizada(CallableWarningProcessor next, ExecutorService executor) {
		this.next = next;
		this.executor = executor;
		this.payrolls = new ArrayList<Payroll>(100);
	}
	@Override
	public void run() {
		notifyObserversTextStatus("Analise de Tabelas de Faixa Desatualizadas");
		Iterator<Payroll> ite = payrolls.iterator();
		FolhaExceptionData result = null;
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ContextoFolha ctx = new ContextoFolha();
		Payroll payroll = null;
		BigDecimal codEmp = null;
		BigDecimal codFunc = null;
		Timestamp dataRef = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			// The payroll context is made current on this thread before any query runs and is
			// destroyed in finally.
			ctx.makeCurrent();
			
			while(ite.hasNext()) {
				long init = System.currentTimeMillis();
				payroll = ite.next();
				codEmp = payroll.getCodEmp();
				codFunc = payroll.getCodFunc();
				// An unparseable date becomes time zero through parseDate, so any table dated
				// after the epoch then compares as current and nothing is flagged.
				dataRef = new Timestamp(parseDate(payroll.getDatRef()));
				// Clean payrolls are skipped before the elapsed-time notification, so observers
				// hear only about payrolls actually analysed.
				if (payroll.isClean()) {
					continue;
				}
				trace("Starting analysis of "  + codEmp + " : " + codFunc);
				boolean hasError = false;
				NativeSql sql = new NativeSql(jdbc);
				// Looks up the employee's table type in TFPFUN by company and employee, then
				// groups that type's range tables and keeps each table's latest REFERENCIA as
				// MAXDATE.
				sql.appendSql("SELECT FAI.CODTAB, FAI.TIPOTAB, FAI.DESCRTAB, MAX(FAI.REFERENCIA) AS MAXDATE");
				sql.appendSql(" FROM TFPFAI FAI WHERE FAI.TIPOTAB = (SELECT FUN.TIPTAB FROM TFPFUN FUN");
				sql.appendSql(" WHERE FUN.CODEMP = :CODEMP AND FUN.CODFUNC = :CODFUNC)");
				sql.appendSql(" GROUP BY FAI.CODTAB, FAI.TIPOTAB, FAI.DESCRTAB ORDER BY FAI.CODTAB, FAI.TIPOTAB, MAXDATE");
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFunc);
				ResultSet resultSet = sql.executeQuery();
				AvisoHTMLBuilder htmlBuilder = new AvisoHTMLBuilder();
				while (resultSet.next()) {
					Timestamp maxDate = resultSet.getTimestamp("MAXDATE");
					// The comparison is strict: a table whose latest reference falls a month
					// before the payroll date is listed, but one whose latest reference equals the
					// payroll date is not.
					if (maxDate.before(dataRef)) {
						// The heading text and the list are opened only for the first outdated
						// table of this payroll.
						if (!hasError) {
							htmlBuilder.addText("As seguintes *Tabelas de Faixa* estão #desatualizadas#. Para a realização do cálculo, foram utilizados os valores mais ~recentes~ encontrados.");
							htmlBuilder.createList();
						}
						hasError = true;
						StringBuilder strBuilder = new StringBuilder();
						strBuilder.append(resultSet.getString("CODTAB"));
						strBuilder.append(" - ");
						strBuilder.append(resultSet.getString("DESCRTAB"));
						strBuilder.append(" (~");
						strBuilder.append(sdf.format(resultSet.getDate("MAXDATE")));
						strBuilder.append("~).");
						htmlBuilder.addListItem(strBuilder.toString());
					}
				}
				if (sql != null) {
					NativeSql.releaseResources(sql);
					sql = null;
				}
				if(resultSet != null) {
					resultSet.close();
					resultSet = null;
				}
				
				// One warning per payroll carries the HTML list of every outdated table as its
				// trace. Its text is generic warning id 0, so FolhaErrosAvisos must already be
				// loaded, because aviso_gen is only created by recarrega.
				if(hasError) {
					htmlBuilder.closeList();
					result = new FolhaExceptionData();
					
					result.setCodEmp(codEmp);
					result.setCodFunc(codFunc);
					result.setErrorCode(0);
					result.setErrorType(3);
					result.setProblem(FolhaErrosAvisos.aviso_gen.get(0));
					result.setReferencia(new Timestamp(parseDate(payroll.getDatRef())));
					result.setTipFolha(payroll.getTipFolha());
					result.setCodana(null);
					result.setSTrace(htmlBuilder.toString());
					result.setParams(payroll.getParams());
					payroll.addErro(result);
					payroll.setStatus(new BigDecimal(4));
				}
				notifyObserversTime(System.currentTimeMillis() - init);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			jdbc = null;
			try {
				ctx.destroyContext();
			} catch (Exception e) {
				e.printStackTrace();
			}
			ctx = null;
			// Runs from finally so the chain advances, or the executor is shut down, whether or
			// not the loop failed.
			callNext();
		}
	}
	
	/**
	 * Returns epoch milliseconds for a dd/MM/yyyy string; when parsing fails it prints the error
	 * and returns 0.
	 */
	private long parseDate(String input) {
		try {
			Date d = sdf.parse(input);
			return d.getTime();
		} catch (ParseException pe) {
			System.out.println("Failed to parse " + input + "\n" + pe.getMessage());
		}
		return 0;
	}
	
	private void trace(String input) {
		System.out.println("[AvisoTabFaixaDesatualizada][" + Thread.currentThread().getName() + "]" + input);
	}

	@Override
	public void setNext(CallableWarningProcessor next) {
		this.next = next;
	}

	@Override
	public void callNext() {
		// The next link receives this list through setPayrolls, which appends it to that link's
		// own list, and is then submitted to the same executor. Without a next link the executor
		// is shut down, and no task can be submitted to it afterwards.
		if (next != null) {
			next.setPayrolls(payrolls);
			executor.submit(next);
		} else {
			executor.shutdown();
		}
		finished = true;
	}
	
	@Override
	public boolean isFinished() {
		return finished;
	}

	@Override
	public void setPayrolls(Collection<Payroll> payrolls) {
		// Appends rather than replaces, so passing the same payrolls twice makes them be analysed
		// twice.
		this.payrolls.addAll(payrolls);
	}
	@Override
	public void attach(PayrollAnalyserObserver observer) {
		observers.add(observer);
	}
	@Override
	public void detach(PayrollAnalyserObserver observer) {
		observers.remove(observer);
	}
	@Override
	public void notifyObserversTime(long ms) {
		Iterator<PayrollAnalyserObserver> ite = observers.iterator();
		while (ite.hasNext()) {
			ite.next().updateTime(ms);
		}
		ite = null;
	}
	@Override
	public void notifyObserversTextStatus(String newStatus) {
		Iterator<PayrollAnalyserObserver> ite = observers.iterator();
		while (ite.hasNext()) {
			ite.next().updateTextStatus(newStatus);
		}
		ite = null;
	}
	@Override
	public void attach(Collection<PayrollAnalyserObserver> observers) {
		this.observers.addAll(observers);
	}
	@Override
	public void notifyObserversQtd(int qtd) {
		Iterator<PayrollAnalyserObserver> ite = observers.iterator();
		while (ite.hasNext()) {
			ite.next().updateQtd(qtd);
		}
		ite = null;
	}
	@Override
	public void notifyObserversStage(int stage) {
		Iterator<PayrollAnalyserObserver> ite = observers.iterator();
		while (ite.hasNext()) {
			ite.next().updateStage(stage);
		}
		ite = null;		
	}
	@Override
	public void setParams(PayrollCalcParams params) {

	}

	@Override
	public CallableWarningProcessor getNext() {
		return next;
	}

}
