/*
 * Copies one payroll, a header plus its event lines, into the TFPBAS and TFPFOL tables inside an
 * autonomous transaction. copyPayroll first checks whether a TFPBAS row exists for the payroll's
 * key (company, employee, reference, payroll type). If one exists, it updates the header and each
 * event row; otherwise it inserts them. The base salary written to the header is read from the
 * employee and history tables through getSalbase. The class also keeps a list of status observers,
 * which its notify methods call in turn, and a shared pool of five named threads that can be
 * stopped with shutdownThreadPool.
 */
package br.com.meldaria.pes.model.folha;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.module.thread.ThreadPoolFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.interfaces.StatusObserver;
import br.com.meldaria.pes.model.folha.interfaces.StatusSubject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import com.google.gson.JsonObject;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class PayrollPersister implements StatusSubject {
    /**
     * One formatter is shared by every caller, with day, month and four-digit year separated by
     * slashes. SimpleDateFormat is not thread-safe, so it is reached through the synchronized
     * formatDate and parseDate.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Static, so one fixed pool of five threads serves all instances; it is built through the
     * ThreadPoolFactory Creator callback and names its threads with
     * PayrollCalculatorThreadFactory.
     */
    private static final ExecutorService executor = ThreadPoolFactory.createExecutor(new ThreadPoolFactory.Creator<ExecutorService>() {
        public ExecutorService create()
        {
            return Executors.newFixedThreadPool(5, new PayrollCalculatorThreadFactory());
        }
    });
    /**
     * A plain ArrayList with no locking, so attach, detach and the notify loops are meant for one
     * thread; changing the list during a notify loop makes its iterator throw
     * ConcurrentModificationException.
     */
    private ArrayList<StatusObserver> observers = new ArrayList<StatusObserver>();

    /**
     * Opens a JapeSession handle and runs the copy through execWithAutonomousTX. Any exception is
     * printed, rethrown to the caller, and the handle is closed in the finally block either way.
     */
    public void copyPayroll(Payroll folha) throws Exception {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            JapeSession.execWithAutonomousTX(new JapeSession.NewTXBody() {

                public Object run() throws Exception {

                    JdbcWrapper jdbc = null;
                    JsonObject response = new JsonObject();

                    try {
                        // Both NativeSql objects below are built on this single JDBC session, so
                        // the existence check, the salary lookup and the writes all share one
                        // connection.
                        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                        jdbc = dwfEntityFacade.getJdbcWrapper();
                        jdbc.openSession();
                        NativeSql sqlBas = new NativeSql(jdbc);
                        NativeSql sqlFol = new NativeSql(jdbc);

                        // The choice between the update and insert paths rests entirely on this
                        // lookup by CODEMP, CODFUNC, REFERENCIA and TIPFOLHA.
                        boolean overwrite = existsPayroll(folha, jdbc);

                        if (overwrite) {
                            try {
                                //region Update TFPBAS

                                sqlBas.appendSql(" UPDATE TFPBAS SET  ");
                                sqlBas.appendSql(" DTPAGAMENTO  = :DTPAGAMENTO, ");
                                sqlBas.appendSql(" DIASTRAB 	= :DIASTRAB, ");
                                sqlBas.appendSql(" SALBASE 		= :SALBASE, ");
                                sqlBas.appendSql(" SALBRUTO 	= :SALBRUTO, ");
                                sqlBas.appendSql(" SALLIQ 		= :SALLIQ, ");
                                sqlBas.appendSql(" STATUS 		= :STATUS, ");
                                sqlBas.appendSql(" RECALCULA 	= :RECALCULA,  ");
                                sqlBas.appendSql(" CODUSU 		= :CODUSU, ");
                                sqlBas.appendSql(" DIGITADO		= :DIGITADO, ");
                                sqlBas.appendSql(" INDMV		= :INDMV, ");
                                sqlBas.appendSql(" PARAMETROS	= :PARAMETROS ");
                                sqlBas.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND TIPFOLHA = :TIPFOLHA ");

                                sqlBas.setNamedParameter("CODEMP", folha.getCodEmp());
                                sqlBas.setNamedParameter("CODFUNC", folha.getCodFunc());
                                sqlBas.setNamedParameter("REFERENCIA", folha.getDatRef());
                                sqlBas.setNamedParameter("TIPFOLHA", folha.getTipFolha());
                                sqlBas.setNamedParameter("DTPAGAMENTO", folha.getDatPagto());
                                sqlBas.setNamedParameter("DIASTRAB", folha.getDiasTrab());
                                // SALBASE is taken from getSalbase, which reads it from the
                                // employee data and falls back to folha.getSalBase() only when no
                                // employee row matches.
                                sqlBas.setNamedParameter("SALBASE", getSalbase(jdbc, folha));
                                sqlBas.setNamedParameter("SALLIQ", folha.getSalLiq());
                                sqlBas.setNamedParameter("SALBRUTO", folha.getSalBruto());
                                sqlBas.setNamedParameter("STATUS", folha.getStatus());
                                sqlBas.setNamedParameter("RECALCULA", folha.getRecalcula());
                                sqlBas.setNamedParameter("CODUSU", folha.getCodUsu());
                                sqlBas.setNamedParameter("DIGITADO", folha.getDigitado());
                                sqlBas.setNamedParameter("INDMV", folha.getIndMv());
                                // PARAMETROS holds the string form of the params object, or null
                                // when there is none.
                                sqlBas.setNamedParameter("PARAMETROS", folha.getParams() != null ? folha.getParams().toString() : null);
                                sqlBas.executeUpdate();
                                //endregion

                                //region Update TFPFOL

                                sqlFol.appendSql(" UPDATE TFPFOL SET ");
                                sqlFol.appendSql(" CODEVENTO 		= :CODEVENTO, ");
                                sqlFol.appendSql(" INDICE 			= :INDICE, ");
                                sqlFol.appendSql(" SEQUENCIA		= :SEQUENCIA, ");
                                sqlFol.appendSql(" TIPEVENTO 		= :TIPEVENTO, ");
                                sqlFol.appendSql(" UNIDADE 			= :UNIDADE, ");
                                sqlFol.appendSql(" VLREVENTO 		= :VLREVENTO, ");
                                sqlFol.appendSql(" VLRORIGINAL 		= :VLRORIGINAL, ");
                                sqlFol.appendSql(" INDORIGINAL 		= :INDORIGINAL, ");
                                sqlFol.appendSql(" DIGITADO 		= :DIGITADO, ");
                                sqlFol.appendSql(" CODUSU 			= :CODUSU, ");
                                sqlFol.appendSql(" USADOESOCIAL 	= :USADOESOCIAL, ");
                                sqlFol.appendSql(" REFERENCIAORIG 	= :REFERENCIAORIG, ");
                                sqlFol.appendSql(" TIPFOLHAORIG 	= :TIPFOLHAORIG, ");
                                sqlFol.appendSql(" PROTEGIDO 		= :PROTEGIDO, ");
                                sqlFol.appendSql(" OBS			 	= :OBS ");
                                // Each event row is matched by the header key plus CODEVENTO,
                                // SEQUENCIA and TIPEVENTO. Those three also appear in SET, where
                                // they are rewritten with the same values. An event with no
                                // matching row changes zero rows, and this path never inserts it.
                                sqlFol.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND TIPFOLHA = :TIPFOLHA AND CODEVENTO = :CODEVENTO AND SEQUENCIA = :SEQUENCIA AND TIPEVENTO = :TIPEVENTO ");

                                // The one statement text is rebound and executed once per event,
                                // so a payroll with ten events issues ten updates; an empty event
                                // list updates the header only.
                                for (PayrollItem evt : folha.getEventos()) {
                                    sqlFol.setNamedParameter("CODEVENTO", evt.getCodEve());
                                    // The event type and sequence are converted to BigDecimal
                                    // before binding, on both paths.
                                    sqlFol.setNamedParameter("TIPEVENTO", new BigDecimal(evt.getTipoEve()));

                                    sqlFol.setNamedParameter("CODEMP", folha.getCodEmp());
                                    sqlFol.setNamedParameter("CODFUNC", folha.getCodFunc());
                                    sqlFol.setNamedParameter("REFERENCIA", folha.getDatRef());
                                    sqlFol.setNamedParameter("TIPFOLHA", folha.getTipFolha());
                                    sqlFol.setNamedParameter("SEQUENCIA", new BigDecimal(evt.getSeqEve()));
                                    sqlFol.setNamedParameter("VLREVENTO", evt.getValEve());
                                    sqlFol.setNamedParameter("UNIDADE", evt.getUnidEve());
                                    sqlFol.setNamedParameter("INDICE", evt.getIndEve());
                                    // A missing original value or index is stored as zero rather
                                    // than null, on both paths.
                                    sqlFol.setNamedParameter("VLRORIGINAL", evt.getVlrOrigEve() == null ? BigDecimal.ZERO : evt.getVlrOrigEve());
                                    sqlFol.setNamedParameter("INDORIGINAL", evt.getIndOrigEve() == null ? BigDecimal.ZERO : evt.getIndOrigEve());
                                    sqlFol.setNamedParameter("DHALTER", evt.getDhalterEve());
                                    sqlFol.setNamedParameter("DIGITADO", evt.getDigitadoEve());
                                    sqlFol.setNamedParameter("CODUSU", evt.getCodUsuEve());
                                    sqlFol.setNamedParameter("PROTEGIDO", evt.getProtegido());
                                    sqlFol.setNamedParameter("USADOESOCIAL", evt.getUsadoESocial());
                                    sqlFol.setNamedParameter("REFERENCIAORIG", evt.getDtRefOrig());
                                    sqlFol.setNamedParameter("TIPFOLHAORIG", evt.getTipFolOrig());
                                    sqlFol.setNamedParameter("OBS", evt.getObs());
                                    sqlFol.executeUpdate();
                                    // Parameters are cleared after each execution, so a value
                                    // bound for one event cannot carry over to the next.
                                    sqlFol.cleanParameters();
                                }
                                //endregion
                            } catch (Exception e) {
                                // Failures on the update path are kept in the response and
                                // rethrown, so they reach the caller. The insert path has no
                                // catch, so its failures reach the caller too.
                                response = FolhaReturnObject.createExceptionReturnObject("#No foi possvel# copiar folha para tabela oficial.", e);
                                throw e;
                            } finally {
                                // Both statements are closed whether the update succeeds or fails,
                                // before the outer finally closes the JDBC session.
                                DBUtils.closeConnections(sqlBas);
                                DBUtils.closeConnections(sqlFol);
                            }
                        } else {
                            try {

                                // INSERT FEITO CASO CONTRARIO
                                sqlBas.appendSql(" INSERT INTO TFPBAS ( ");
                                // The column list and VALUES list line up one to one; a new column
                                // must be added to both and bound below.
                                sqlBas.appendSql(" CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, DTPAGAMENTO, DIASTRAB, SALBASE, SALBRUTO, SALLIQ, STATUS, RECALCULA, CODUSU, DIGITADO, INDMV, PARAMETROS ) ");
                                sqlBas.appendSql(" VALUES (:CODEMP, :CODFUNC, :REFERENCIA, :TIPFOLHA, :DTPAGAMENTO, :DIASTRAB, :SALBASE, :SALBRUTO, :SALLIQ, :STATUS, :RECALCULA, :CODUSU, :DIGITADO, :INDMV, :PARAMETROS) ");

                                sqlFol.appendSql(" INSERT INTO TFPFOL ( ");
                                sqlFol.appendSql(" CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, CODEVENTO, INDICE, SEQUENCIA, TIPEVENTO, UNIDADE, VLREVENTO, VLRORIGINAL, INDORIGINAL, DIGITADO, CODUSU, USADOESOCIAL, REFERENCIAORIG, TIPFOLHAORIG, PROTEGIDO, OBS ) ");
                                sqlFol.appendSql(" VALUES (:CODEMP, :CODFUNC, :REFERENCIA, :TIPFOLHA, :CODEVENTO, :INDICE, :SEQUENCIA, :TIPEVENTO, :UNIDADE, :VLREVENTO, :VLRORIGINAL, :INDORIGINAL, :DIGITADO, :CODUSU, :USADOESOCIAL, :REFERENCIAORIG, :TIPFOLHAORIG, :PROTEGIDO, :OBS ) ");
                                // Only the event statement runs repeatedly, once per event, so
                                // only it is set to reuse its statement.
                                sqlFol.setReuseStatements(true);

                                sqlBas.setNamedParameter("CODEMP", folha.getCodEmp());
                                sqlBas.setNamedParameter("CODFUNC", folha.getCodFunc());
                                // On this path REFERENCIA comes from getDatRefTimestamp and
                                // DTPAGAMENTO goes through TimeUtils.toTimestamp. The update path
                                // binds getDatRef and getDatPagto directly, and the event inserts
                                // below also use getDatRef.
                                sqlBas.setNamedParameter("REFERENCIA", folha.getDatRefTimestamp());
                                sqlBas.setNamedParameter("TIPFOLHA", folha.getTipFolha());
                                sqlBas.setNamedParameter("DTPAGAMENTO", TimeUtils.toTimestamp(folha.getDatPagto()));
                                sqlBas.setNamedParameter("DIASTRAB", folha.getDiasTrab());
                                sqlBas.setNamedParameter("SALBASE", getSalbase(jdbc, folha));
                                sqlBas.setNamedParameter("SALLIQ", folha.getSalLiq());
                                sqlBas.setNamedParameter("SALBRUTO", folha.getSalBruto());
                                sqlBas.setNamedParameter("STATUS", folha.getStatus());
                                sqlBas.setNamedParameter("RECALCULA", folha.getRecalcula());
                                sqlBas.setNamedParameter("CODUSU", folha.getCodUsu());
                                sqlBas.setNamedParameter("DIGITADO", folha.getDigitado());
                                sqlBas.setNamedParameter("INDMV", folha.getIndMv());
                                sqlBas.setNamedParameter("PARAMETROS", folha.getParams() != null ? folha.getParams().toString() : null);
                                sqlBas.executeUpdate();

                                // One insert per event, each written under the same header key;
                                // with no events, only the TFPBAS row is inserted.
                                for (PayrollItem evt : folha.getEventos()) {
                                    sqlFol.setNamedParameter("CODEVENTO", evt.getCodEve());
                                    sqlFol.setNamedParameter("CODEMP", folha.getCodEmp());
                                    sqlFol.setNamedParameter("CODFUNC", folha.getCodFunc());
                                    sqlFol.setNamedParameter("REFERENCIA", folha.getDatRef());
                                    sqlFol.setNamedParameter("TIPFOLHA", folha.getTipFolha());
                                    sqlFol.setNamedParameter("SEQUENCIA", new BigDecimal(evt.getSeqEve()));
                                    sqlFol.setNamedParameter("VLREVENTO", evt.getValEve());
                                    sqlFol.setNamedParameter("UNIDADE", evt.getUnidEve());
                                    sqlFol.setNamedParameter("TIPEVENTO", new BigDecimal(evt.getTipoEve()));
                                    sqlFol.setNamedParameter("INDICE", evt.getIndEve());
                                    sqlFol.setNamedParameter("VLRORIGINAL", evt.getVlrOrigEve() == null ? BigDecimal.ZERO : evt.getVlrOrigEve());
                                    sqlFol.setNamedParameter("INDORIGINAL", evt.getIndOrigEve() == null ? BigDecimal.ZERO : evt.getIndOrigEve());
                                    sqlFol.setNamedParameter("DHALTER", evt.getDhalterEve());
                                    sqlFol.setNamedParameter("DIGITADO", evt.getDigitadoEve());
                                    sqlFol.setNamedParameter("CODUSU", evt.getCodUsuEve());
                                    sqlFol.setNamedParameter("PROTEGIDO", evt.getProtegido());
                                    sqlFol.setNamedParameter("USADOESOCIAL", evt.getUsadoESocial());
                                    sqlFol.setNamedParameter("REFERENCIAORIG", evt.getDtRefOrig());
                                    sqlFol.setNamedParameter("TIPFOLHAORIG", evt.getTipFolOrig());
                                    sqlFol.setNamedParameter("OBS", evt.getObs());
                                    sqlFol.executeUpdate();
                                    sqlFol.cleanParameters();
                                }
                            } finally {
                                DBUtils.closeConnections(sqlBas);
                                DBUtils.closeConnections(sqlFol);
                            }
                        }

                        // The flag is set on the local response object, which is not returned; the
                        // body returns null, and failures reach the caller as exceptions.
                        response.addProperty("SUCCESS", true);
                    } finally {
                        // The JDBC session is closed last, after the statement-level finally
                        // blocks have closed both statements.
                        DBUtils.closeConnections(jdbc);
                    }
                    return null;
                }

                // Returns false when no row matches the key. When a row matches, it compares the
                // stored CODEMP with folha.getCodEmp() using equals. For BigDecimal, equals also
                // compares scale, so a stored 1 and a payroll value of 1.00 compare unequal and
                // lead to the insert path.
                private boolean existsPayroll(Payroll folha, JdbcWrapper jdbc) throws Exception {

                    String query = "SELECT CODEMP FROM TFPBAS WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND TIPFOLHA = :TIPFOLHA";

                    NativeSql sql = null;
                    ResultSet rs = null;
                    try {
                        sql = new NativeSql(jdbc);
                        sql.appendSql(query);

                        sql.setNamedParameter("CODEMP", folha.getCodEmp());
                        sql.setNamedParameter("CODFUNC", folha.getCodFunc());
                        sql.setNamedParameter("REFERENCIA", folha.getDatRef());
                        sql.setNamedParameter("TIPFOLHA", folha.getTipFolha());

                        rs = sql.executeQuery();
                        if (!rs.next()) {
                            return false;
                        } else {
                            BigDecimal codEmp = rs.getBigDecimal("CODEMP");
                            return codEmp.equals(folha.getCodEmp());
                        }
                    } catch (Exception e) {
                        // The error is printed and rethrown unchanged, so copyPayroll's own
                        // handler prints it again before passing it on; the result set and
                        // statement are closed in finally.
                        e.printStackTrace();
                        throw e;
                    } finally {
                        DBUtils.closeConnections(rs, sql);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            DBUtils.closeConnections(hnd);
        }
    }

    /**
     * Synchronized on the class so that two threads never use the shared formatter at the same
     * time; parseDate uses the same lock.
     */
    private static synchronized final String formatDate(Date date) {
        return sdf.format(date);
    }

    private static synchronized final Date parseDate(String date) throws ParseException {
        return sdf.parse(date);
    }

    /**
     * Duplicates are not checked, so an observer attached twice receives every notification twice;
     * detach removes one occurrence per call.
     */
    public void attach(StatusObserver observer) {
        this.observers.add(observer);
    }

    public void detach(StatusObserver observer) {
        this.observers.remove(observer);
    }

    /**
     * Each notify method walks the observers in attach order and calls one callback on each; an
     * exception thrown by an observer stops the loop, and later observers are not called.
     */
    public void notifyObserversTime(long ms) {
        Iterator<StatusObserver> ite = this.observers.iterator();
        while (ite.hasNext()) ite.next().updateTime(ms);
        ite = null;
    }

    public void notifyObserversTextStatus(String newStatus) {
        Iterator<StatusObserver> ite = this.observers.iterator();
        while (ite.hasNext()) ite.next().updateTextStatus(newStatus);
        ite = null;
    }

    public void notifyObserversQtd(int qtd) {
        Iterator<StatusObserver> ite = this.observers.iterator();
        while (ite.hasNext()) ite.next().updateQtd(qtd);
        ite = null;
    }

    public void notifyObserversStage(int stage) {
        Iterator<StatusObserver> ite = this.observers.iterator();
        while (ite.hasNext()) ite.next().updateStage(stage);
        ite = null;
    }

    /**
     * Calls resetCounter on every attached observer, in the same order as the notify methods.
     */
    public void resetObserversCount() {
        Iterator<StatusObserver> ite = this.observers.iterator();
        while (ite.hasNext()) ite.next().resetCounter();
        ite = null;
    }

    /**
     * Reads the employee row joined to its history row for the payroll's reference. The nested
     * nullvalue calls pick the history salary, then the employee salary, then 0.0. For example,
     * with a history salary of 2500 and an employee salary of 2400 the result is 2500; with no
     * history row it is 2400. Rows whose situation is '8' are excluded. If no row remains,
     * folha.getSalBase() is returned.
     */
    private BigDecimal getSalbase(JdbcWrapper jdbc, Payroll folha) throws Exception {
        ResultSet res = null;
        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT CAST(nullvalue(NULL, nullvalue(HFU.SALBASE, nullvalue(FUN.SALBASE,0.0))) AS FLOAT) * 1.0 AS SALBASE\n");
            sql.appendSql("FROM TFPFUN FUN LEFT JOIN TFPHFU HFU\n");
            // The history row is joined on the exact reference, and because it is a LEFT JOIN,
            // employees without a history row at that reference still match, with the history
            // columns null.
            sql.appendSql("ON FUN.CODEMP = HFU.CODEMP AND FUN.CODFUNC = HFU.CODFUNC AND HFU.REFERENCIA = :REFERENCIA\n");
            sql.appendSql("WHERE FUN.CODEMP = :CODEMP AND FUN.CODFUNC = :CODFUNC AND nullvalue(HFU.SITUACAO, FUN.SITUACAO) <> '8'");
            // The nullvalue macros must be translated for the connection's dialect after the SQL
            // text is complete and before it is executed.
            MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
            sql.setNamedParameter("CODFUNC", folha.getCodFunc());
            sql.setNamedParameter("CODEMP", folha.getCodEmp());
            sql.setNamedParameter("REFERENCIA", folha.getDatRefTimestamp());

            res = sql.executeQuery();

            // Only the first row is read; the WHERE clause fixes company and employee, so more
            // rows could come only from several history rows at the same reference.
            if (res.next()) return res.getBigDecimal("SALBASE");
            else return folha.getSalBase();
        } catch (Exception e) {
            throw e;
        } finally{
            // The result set is closed before the statement's resources are released, whether the
            // query succeeded or threw.
            if (res != null) {
                res.close();
                ResultSet res1 = null;
            }

            NativeSql.releaseResources(sql);
        }
    }

    /**
     * shutdownNow interrupts running tasks and discards queued ones. Because the executor is
     * static, this stops the pool for every instance.
     */
    public static void shutdownThreadPool() {
        if (executor != null) executor.shutdownNow();
    }

    /**
     * Gives pool threads the names PayrollPersisterThread-0, PayrollPersisterThread-1, and so on.
     * The counter belongs to the single factory instance the pool creates, so the numbers are
     * unique within that pool.
     */
    private static class PayrollCalculatorThreadFactory implements ThreadFactory {

        private final AtomicInteger threadNum = new AtomicInteger(0);

        public Thread newThread(Runnable r) {
            return new Thread(r, "PayrollPersisterThread-" + threadNum.getAndIncrement());
        }
    }
}
