/*
 * Checks each payroll's events against the accounting setup and attaches warnings where it finds
 * gaps. For every payroll it gathers the distinct event codes. It then runs two queries limited to
 * those codes and to the employer's fiscal register and the employee's accounting group. The first
 * lists active net-pay events of type 1 or -1 that are flagged for accounting integration but have
 * no TFPCTB row. The second lists such events whose TFPCTB row has both credit and debit accounts
 * zero or null. Each non-empty result becomes a FolhaExceptionData with an HTML list, which is
 * added to the payroll, and the payroll status is set to 4. As one link of a processor chain, it
 * receives payrolls through setPayrolls and runs on the executor, and its finally block hands the
 * same list to the next link or shuts the executor down.
 */
package br.com.meldaria.pes.model.folha.avisos;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.pes.model.folha.Payroll;
import br.com.meldaria.pes.model.folha.PayrollCalcParams;
import br.com.meldaria.pes.model.folha.PayrollItem;
import br.com.meldaria.pes.model.folha.interfaces.PayrollAnalyserObserver;
import br.com.meldaria.pes.model.folha.utils.DBUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;

public class AvisoConfiguracaoContabil implements CallableWarningProcessor {

    /**
     * Accumulates the payrolls from every setPayrolls call; run walks this list, and callNext
     * passes this same list on to the next link.
     */
    private ArrayList<Payroll> payrolls;

    /**
     * Next processor in the chain; when it is null, callNext shuts the executor down instead of
     * submitting anything.
     */
    private CallableWarningProcessor next = null;

    private ExecutorService executor;

    /**
     * Set only at the end of callNext, so it turns true once run's finally block has handed off.
     */
    private boolean finished = false;

    /**
     * Observers receive the status text when run starts and the elapsed time for each payroll.
     */
    private ArrayList<PayrollAnalyserObserver> observers = new ArrayList<PayrollAnalyserObserver>(1);

    /**
     * The executor must be the one running this chain, because callNext submits the next link to
     * it or shuts it down.
     */
    public AvisoConfiguracaoContabil(CallableWarningProcessor next, ExecutorService executor) {
        this.next = next;
        this.executor = executor;
        payrolls = new ArrayList<Payroll>(100);
    }

    @Override
    public void run() {

        notifyObserversTextStatus("Analise de Configuracao Contabil");

        Iterator<Payroll> ite = payrolls.iterator();
        FolhaExceptionData result = null;
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        ContextoFolha ctx = new ContextoFolha();
        ArrayList<BigDecimal> allEventosFolhas = null;
        ArrayList<PayrollItem> eventos = null;
        Iterator<PayrollItem> iterator = null;
        NativeSql sql = null;
        NativeSql sqlConta = null;
        ResultSet res = null;

        Payroll payroll = null;
        BigDecimal codEmp = null;
        BigDecimal codFunc = null;
        Timestamp dataRef = null;

        // Parses the payroll's reference date string as day/month/year. A string that doesn't
        // match throws ParseException, which the outer catch takes, so the remaining payrolls are
        // not analysed.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        
        try {
            // The session, JDBC connection and folha context are opened once and shared by every
            // payroll in the loop; the finally block closes them.
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            ctx.makeCurrent();

            while (ite.hasNext()) {

                payroll = ite.next();

                // A fresh list for each payroll, so event codes from one employee never reach
                // another employee's query.
                allEventosFolhas = new ArrayList<BigDecimal>();

                eventos = payroll.getEventos();
                iterator = eventos.iterator();
                codEmp = payroll.getCodEmp();
                codFunc = payroll.getCodFunc();
                dataRef = new Timestamp(sdf.parse(payroll.getDatRef()).getTime());

                trace("Starting analysis of " + codEmp + " : " + codFunc);

                long init = System.currentTimeMillis();

                // Deduplicates codes with a linear contains check and keeps first-seen order;
                // events with codes 10, 20, 10 give the list [10, 20].
                while (iterator.hasNext()) {
                    PayrollItem evento = iterator.next();
                    if (!allEventosFolhas.contains(evento.getCodEve())) {
                        allEventosFolhas.add(evento.getCodEve());
                    }
                }

                // A payroll with no events gets no queries, since an empty IN list would not be
                // valid SQL; its time is still reported.
                if (allEventosFolhas.size() != 0) {
                    Iterator<BigDecimal> eventosIterator = allEventosFolhas.iterator();

                    sql = new NativeSql(jdbc);
                    sqlConta = new NativeSql(jdbc);

                    sql.appendSql("SELECT ");
                    sql.appendSql("EVE.CODEVENTO, ");
                    sql.appendSql("EVE.DESCREVENTO ");
                    sql.appendSql("FROM TFPEVE EVE ");
                    // First query: active, net-pay, type 1 or -1 events flagged INTEGRACTB='S'.
                    // The IN list of this payroll's codes and a NOT IN on TFPCTB are appended
                    // below.
                    sql.appendSql("WHERE EVE.INTEGRACTB='S' AND EVE.TIPEVENTO IN(1, -1) AND EVE.BASELIQUIDO='S' AND EVE.ATIVO='S' AND EVE.CODEVENTO IN (");
                    sqlConta.appendSql("SELECT ");
                    sqlConta.appendSql("EVE.CODEVENTO, ");
                    sqlConta.appendSql("EVE.DESCREVENTO ");
                    sqlConta.appendSql("FROM TFPEVE EVE ");
                    // Second query: the inner join keeps only events whose TFPCTB row, for the
                    // employer's fiscal register and the employee's accounting group, has both
                    // credit and debit accounts zero or null. INTEGRACTB is not filtered here.
                    sqlConta.appendSql("INNER JOIN TFPCTB CTB ON CTB.CODEVENTO = EVE.CODEVENTO AND CTB.CODREGFIS = (SELECT CODREGFIS FROM TFPEMP WHERE CODEMP = :CODEMP) AND CTB.CODGRUPOCTBZ = (SELECT CODGRUPOCTBZ FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC) AND (CTB.CONTACREDITO = 0 OR CTB.CONTACREDITO IS NULL) AND (CTB.CONTADEBITO = 0 OR CTB.CONTADEBITO IS NULL) ");
                    sqlConta.appendSql("WHERE EVE.TIPEVENTO IN (1,-1) AND EVE.BASELIQUIDO = 'S' AND EVE.ATIVO = 'S' AND EVE.CODEVENTO IN (");

                    // Writes the same codes into both IN lists, with a comma only when another
                    // code follows, so [10, 20] becomes 10,20. The codes go in as literal text,
                    // not as bound parameters.
                    while (eventosIterator.hasNext()) {
                        String codEve = eventosIterator.next().toString();
                        sql.appendSql(codEve);
                        sqlConta.appendSql(codEve);

                        if (eventosIterator.hasNext()) {
                            sql.appendSql(",");
                            sqlConta.appendSql(",");
                        }
                    }

                    // Excludes any event that has a TFPCTB row for this fiscal register and
                    // accounting group, so only events with no accounting row at all remain.
                    // Grouping by code and description gives one line per event.
                    sql.appendSql(") AND EVE.CODEVENTO NOT IN (SELECT CTB.CODEVENTO FROM TFPCTB CTB WHERE CTB.CODREGFIS = (SELECT CODREGFIS FROM TFPEMP WHERE CODEMP = :CODEMP) AND CTB.CODGRUPOCTBZ = (SELECT CODGRUPOCTBZ FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC)) ");

                    sql.appendSql("GROUP BY EVE.CODEVENTO, EVE.DESCREVENTO");

                    sqlConta.appendSql(")");

                    // CODEMP appears several times in each statement, and one named binding covers
                    // every occurrence.
                    sql.setNamedParameter("CODEMP", codEmp);
                    sql.setNamedParameter("CODFUNC", codFunc);

                    sqlConta.setNamedParameter("CODEMP", codEmp);
                    sqlConta.setNamedParameter("CODFUNC", codFunc);

                    res = sql.executeQuery();

                    AvisoHTMLBuilder htmlBuilder = new AvisoHTMLBuilder();
                    boolean first = true;
                    boolean temErroConf = false;

                    // The first row writes the heading, opens the list and sets temErroConf; later
                    // rows only add items. An empty result therefore leaves the builder unused and
                    // creates no warning.
                    while (res.next()) {

                        if (first) {
                            htmlBuilder.addText("Foram encontrados #eventos sem configuração contábil# nesta referência para o registro fiscal e grupo contábil desse funcionário:");
                            htmlBuilder.createList();
                            first = false;
                            temErroConf = true;
                        }

                        StringBuilder strBuilder = new StringBuilder();
                        // Each item reads code - description wrapped in the asterisk markers
                        // passed to AvisoHTMLBuilder, for example *10 - description*.
                        strBuilder.append("*").append(res.getBigDecimal("CODEVENTO")).append(" - ").append(res.getString("DESCREVENTO")).append("*.");
                        htmlBuilder.addListItem(strBuilder.toString());
                    }

                    if (temErroConf) {
                        htmlBuilder.closeList();

                        result = new FolhaExceptionData();
                        result.setCodEmp(codEmp);
                        result.setCodFunc(codFunc);
                        // Error code 1 with type 3 marks the missing-configuration case. The
                        // problem text is looked up in aviso_gen under the same key, and the
                        // payroll status becomes 4.
                        result.setErrorCode(1);
                        result.setErrorType(3);
                        result.setProblem(FolhaErrosAvisos.aviso_gen.get(1));
                        result.setReferencia(dataRef);
                        result.setTipFolha(payroll.getTipFolha());
                        result.setCodana(null);
                        result.setSTrace(htmlBuilder.toString());
                        result.setParams(payroll.getParams());

                        payroll.addErro(result);
                        payroll.setStatus(new  BigDecimal(4));
                    }

                    // The first result set is closed before res is reused for the second query.
                    res.close();
                    res = sqlConta.executeQuery();

                    // A fresh builder and fresh flags, so the second warning's HTML carries no
                    // items from the first.
                    htmlBuilder = new AvisoHTMLBuilder();
                    StringBuilder strBuilder = new StringBuilder();
                    first = true;
                    temErroConf = false;

                    while (res.next()) {
                        if (first) {
                            htmlBuilder.addText("Foram encontrados eventos configurados para integração contábil #que não possuem contas de crédito e débito# nesta referência para o registro fiscal e grupo contábil desse funcionário:");
                            htmlBuilder.createList();
                            first = false;
                            temErroConf = true;
                        }

                        strBuilder = new StringBuilder();
                        strBuilder.append("*").append(res.getBigDecimal("CODEVENTO")).append(" - ").append(res.getString("DESCREVENTO")).append("*.");
                        htmlBuilder.addListItem(strBuilder.toString());
                    }

                    if (temErroConf) {
                        htmlBuilder.closeList();

                        result = new FolhaExceptionData();
                        result.setCodEmp(codEmp);
                        result.setCodFunc(codFunc);
                        // Error code 2 marks events whose accounting rows lack both accounts; one
                        // payroll can get both the code 1 and the code 2 warning in the same run.
                        result.setErrorCode(2);
                        result.setErrorType(3);
                        result.setProblem(FolhaErrosAvisos.aviso_gen.get(2));
                        result.setReferencia(dataRef);
                        result.setTipFolha(payroll.getTipFolha());
                        result.setCodana(null);
                        result.setSTrace(htmlBuilder.toString());
                        result.setParams(payroll.getParams());

                        payroll.addErro(result);
                        payroll.setStatus(new  BigDecimal(4));
                    }

                    // The per-payroll statements are released here, and the variables are nulled
                    // so the finally block does not release them a second time.
                    res.close();
                    res = null;
                    NativeSql.releaseResources(sql);
                    sql = null;
                    NativeSql.releaseResources(sqlConta);
                    sqlConta = null;
                }

                // Elapsed milliseconds for this payroll, measured from just before the event scan.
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

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (sqlConta != null) {
                NativeSql.releaseResources(sqlConta);
                sqlConta = null;
            }

            try {
                if (res != null) {
                    res.close();
                    res = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs in finally, so the chain moves on whether or not the analysis succeeded.
            callNext();
        }
    }

    private void trace(String input) {
        System.out.println("[AvisoConfiguracaoContabil][" + Thread.currentThread().getName() + "]" + input);
    }

    @Override
    public void setNext(CallableWarningProcessor next) {
        this.next = next;
    }

    @Override
    public void callNext() {
        // The next link receives this list through setPayrolls, which appends it to its own list,
        // and is then submitted. The last link shuts the executor down so that it accepts no more
        // tasks.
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
        // Appends instead of replacing, so payrolls from repeated calls are all analysed.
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
     * Parameters are ignored by this check; run uses only payroll data and the database.
     */
    @Override
    public void setParams(PayrollCalcParams params) {

    }

    @Override
    public CallableWarningProcessor getNext() {
        return next;
    }
}
