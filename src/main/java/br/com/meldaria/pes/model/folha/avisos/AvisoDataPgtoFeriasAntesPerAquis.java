/*
 * Warns when a vacation payroll is paid before the employee's acquisition period ends. For each
 * payroll that is not clean and has type "F", one reusable query reads the employee's TFPFER row.
 * In recalculation mode it takes the latest acquisition end date among rows marked
 * ATUALFERGOZ='S'; otherwise it takes the earliest among rows marked 'N', highest SEQUENCIA first.
 * If that end date is on or after the payment date in params and the run is not collective
 * vacation, a FolhaExceptionData with code 12 is added and the payroll status is set to 4.
 * setParams must be called before run, and the finally block passes the payrolls to the next link
 * or shuts the executor down.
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

public class AvisoDataPgtoFeriasAntesPerAquis implements CallableWarningProcessor {

    /**
     * One formatter shared by every instance; it both prints the acquisition end date and parses
     * the reference date.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    private ArrayList<Payroll> payrolls;
    private CallableWarningProcessor next = null;
    private ExecutorService executor;
    private boolean finished = false;
    /**
     * Set by setParams. Run reads isRecalc, getDatPagto and isFeriasCol from it, so it must be set
     * before the task is submitted.
     */
    private PayrollCalcParams params = null;
    private ArrayList<PayrollAnalyserObserver> observers = new ArrayList<PayrollAnalyserObserver>(1);

    public AvisoDataPgtoFeriasAntesPerAquis(CallableWarningProcessor next, ExecutorService executor) {
        this.next = next;
        this.executor = executor;
        payrolls = new ArrayList<Payroll>(100);
    }

    @Override
    public void run() {

        notifyObserversTextStatus("Análise de Cálculo de Férias anterior ao final do Período Aquisitivo");

        Iterator<Payroll> ite = payrolls.iterator();
        FolhaExceptionData result = null;
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        ContextoFolha ctx = new ContextoFolha();
        NativeSql quePerAquis = null;
        Payroll payroll = null;
        BigDecimal codEmp = null;
        BigDecimal codFunc = null;
        ResultSet quePerAquisResult = null;

        try {
            hnd = JapeSession.open();
            // The connection comes from the DWF facade and is opened as a folha session before the
            // context is made current; the query below is built on the context's JDBC.
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            ctx.makeCurrent();

            // Built once before the loop and reused for every payroll; only CODEMP and CODFUNC are
            // rebound each time.
            quePerAquis = new NativeSql(ctx.getJdbc());
            quePerAquis.appendSql("SELECT DTINIAQUI, DTFINAQUI, DTPREVISTA, FALTPER, ABONOPEC, NUMDIASFER, ABONOINICIO, ADIANTA13SAL, NUOCOR, REFERENCIA, SEQUENCIA FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC ");

            // Recalculation checks the latest period already marked as taken (ATUALFERGOZ='S'); a
            // normal run checks the earliest period not yet marked.
            if (params.isRecalc()) {
                quePerAquis.appendSql("    AND DTFINAQUI = (SELECT MAX(DTFINAQUI) FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND ATUALFERGOZ = 'S')");
            } else {
                quePerAquis.appendSql("    AND DTFINAQUI = (SELECT MIN(DTFINAQUI) FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND ATUALFERGOZ = 'N')");
            }

            // Sorting by SEQUENCIA descending makes the first row read the one with the highest
            // sequence among rows with that end date.
            quePerAquis.appendSql(" ORDER BY SEQUENCIA DESC");


            quePerAquis.setReuseStatements(true);

            while (ite.hasNext()) {

                long init = System.currentTimeMillis();

                payroll = ite.next();
                codEmp = payroll.getCodEmp();
                codFunc = payroll.getCodFunc();
                quePerAquis.setNamedParameter("CODEMP", codEmp);
                quePerAquis.setNamedParameter("CODFUNC", codFunc);

                // A clean or non-"F" payroll is skipped, and the loop goes on with the next payroll.
                if (!payroll.isClean()) {
                    if (payroll.getTipFolha().equals("F")) {
                        trace("Starting analysis of " + codEmp + " : " + codFunc);
                        quePerAquisResult = quePerAquis.executeQuery();

                        // Only the first row is read. With no row, the payroll gets no warning and
                        // the loop moves on without reporting its time.
                        if (quePerAquisResult.next()) {
                            Timestamp fimaquis = quePerAquisResult.getTimestamp("DTFINAQUI");

                            // The comparison is inclusive, so an end date equal to the payment
                            // date also produces the warning; collective vacation runs never get
                            // it.
                            if (
                                    fimaquis != null &&
                                            fimaquis.compareTo(params.getDatPagto()) >= 0 &&
                                            !params.isFeriasCol()
                            ) {
                                AvisoHTMLBuilder htmlBuilder = new AvisoHTMLBuilder();
                                StringBuilder stringBuilder = new StringBuilder();

                                // Shows the payment date as the payroll's own string and the
                                // acquisition end date formatted as day/month/year.
                                stringBuilder.append("*Data de pagamento* anterior ao final do período aquisitivo:<br>Data de Pagamento: ")
                                        .append(payroll.getDatPagto())
                                        .append("<br>Final do Período Aquisitivo: ").append(sdf.format(new Date(fimaquis.getTime())));

                                htmlBuilder.addText(stringBuilder.toString());

                                result = new FolhaExceptionData();
                                result.setCodEmp(codEmp);
                                result.setCodFunc(codFunc);
                                // Code 12 with type 2 matches the problem text looked up in
                                // aviso_ind under key 12.
                                result.setErrorCode(12);
                                result.setErrorType(2);
                                result.setProblem(FolhaErrosAvisos.aviso_ind.get(12));
                                // parseDate returns 0 for a malformed string, so the reference
                                // falls back to the epoch timestamp instead of throwing.
                                result.setReferencia(new Timestamp(parseDate(payroll.getDatRef())));
                                result.setTipFolha(payroll.getTipFolha());
                                result.setCodana(null);
                                result.setSTrace(htmlBuilder.toString());
                                result.setParams(payroll.getParams());
                                payroll.addErro(result);
                                payroll.setStatus(new  BigDecimal(4));
                            }
                        } else {
                            continue;
                        }

                        quePerAquisResult.close();
                    } else {
                        continue;
                    }
                } else {
                    continue;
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

            if (quePerAquis != null) {
                NativeSql.releaseResources(quePerAquis);
                quePerAquis = null;
            }

            if (quePerAquisResult != null) {
                try {
                    quePerAquisResult.close();
                    quePerAquisResult = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            ctx = null;
            codEmp = null;
            codFunc = null;

            // Runs in finally, so the next link is reached even when the analysis failed.
            callNext();
        }
    }

    /**
     * Converts a day/month/year string to epoch milliseconds; if it cannot be parsed, it prints
     * the error and returns 0.
     */
    private long parseDate(String input) {
        try {
            return sdf.parse(input).getTime();
        } catch (ParseException pe) {
            System.out.println("Failed to parse " + input + "\n" + pe.getMessage());
            return 0;
        }
    }

    private void trace(String input) {
        System.out.println("[AvisoDiaPagamentoFerias][" + Thread.currentThread().getName() + "]" + input);
    }

    @Override
    public void setNext(CallableWarningProcessor next) {
        this.next = next;
    }

    @Override
    public void callNext() {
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

    /**
     * Stores the parameters reference that run reads for mode, payment date and collective
     * vacation.
     */
    @Override
    public void setParams(PayrollCalcParams params) {
        this.params = params;
    }

    @Override
    public CallableWarningProcessor getNext() {
        return next;
    }
}
