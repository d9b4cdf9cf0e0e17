/*
 * Posts one employee's payroll events and provisions as accounting entries in TCBLAN, then marks
 * the employee's payroll row in TFPBAS. The constructor records the current user and looks up the
 * employee's partner. The caller then adds events and provisions, sets the batch numbers and
 * starting entry numbers, and runs call(), which as a Callable can run on another thread. call()
 * opens its own session and splits each event across the employee's rateios when any exist. It
 * writes credit and debit legs for provisions on the department's cost center and throws on the
 * first failed insert.
 */
package br.com.meldaria.pes.model.contabil;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.rateio.Rateio;
import br.com.meldaria.pes.model.rateio.RateioPayroll;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class CTBFuncionario implements Callable<CTBIntegraResult> {
    private static final boolean trace = true;
    public BigDecimal codFunc;
    public BigDecimal codEmp;
    public BigDecimal codParc;
    /**
     * Running sums kept by addEvento and addProvisao; call() does not read them.
     */
    public BigDecimal totalEventos;
    public BigDecimal totalProvisoes;
    public Timestamp dtMov;
    public String tipFolha;
    /**
     * First NUMLANC for event entries; each event gets strInterval plus its position in eventos.
     */
    public int strInterval;
    /**
     * First NUMLANC for provision entries, counted the same way over provisoes.
     */
    public int strIntervalProv;
    public String ref;
    public BigDecimal codUsu;
    public List<CTBEvento> eventos;
    public List<CTBProvisao> provisoes;
    /**
     * Batch numbers for events and for provisions. The constructor leaves them null, so they must
     * be set before call().
     */
    public BigDecimal nuLote;
    public BigDecimal nuLoteProvisao;


    /**
     * Loaded again in call(), which replaces the empty list set by the constructor.
     */
    private List<Rateio> rateios;



    public CTBFuncionario(BigDecimal codFunc, BigDecimal codEmp, String ref, String tipFolha,Timestamp dtMov) throws Exception {
        this.ref = ref;
        this.codEmp = codEmp;
        this.codFunc = codFunc;
        this.tipFolha = tipFolha;
        // Captured at construction, so entries written by call() on another thread still carry the
        // user who built the job.
        this.codUsu = AuthenticationInfo.getCurrent().getUserID();
        this.dtMov = dtMov;
        rateios = new ArrayList<>();



        eventos = new ArrayList<>();
        provisoes = new ArrayList<>();

        totalEventos = BigDecimal.ZERO;
        totalProvisoes = BigDecimal.ZERO;

        // Runs a query in its own session and throws PES_E00034 when the employee has no matching
        // TFPFUN row, so such an employee cannot be queued.
        this.codParc = this.getCodParc();
    }


    public void addEvento(BigDecimal codEve, BigDecimal tipEvento, BigDecimal credito, BigDecimal debito, BigDecimal value, BigDecimal indice, BigDecimal histCredito, BigDecimal histDebito) {
        eventos.add(new CTBEvento(codEve, tipEvento, credito, debito, value, indice, histCredito, histDebito));
        // A null value throws here. For example, events of 100.00 and 50.25 leave totalEventos at
        // 150.25.
        totalEventos = totalEventos.add(value);
    }

    public void addProvisao(BigDecimal credito, BigDecimal debito, BigDecimal contaCredito, BigDecimal contaDebito, BigDecimal histCredito, BigDecimal histDebito) {
        provisoes.add(new CTBProvisao(credito, debito, contaCredito, contaDebito, histCredito, histDebito));
        // Only the credit amount is summed; the debit is kept in the provision but not totalled.
        totalProvisoes = totalProvisoes.add(credito);
    }

    @Override
    public CTBIntegraResult call() throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            // ref is parsed to a date to select the rateios in force. COMPLHIST below also needs
            // ref to have at least three characters.
            Timestamp dtRef = new Timestamp(TimeUtils.toDate(this.ref));
            rateios = RateioPayroll.searchRateiosEmployee(jdbc, this.codEmp, this.codFunc, dtRef);
            NativeSql sql = null;
            try {
                int aux = 0;
                sql = new NativeSql(jdbc);
                // One statement is reused for every insert. Parameters that never change are bound
                // once, and each loop rebinds only the rest, so a parameter a branch skips keeps
                // its last value.
                sql.setReuseStatements(true);
                sql.appendSql("INSERT INTO TCBLAN (CODEMP, REFERENCIA, NUMLOTE, NUMLANC, TIPLANC, CODCTACTB, CODCONPAR, CODCENCUS,");
                sql.appendSql("\t\t\t\t\tDTMOV, VLRLANC, CODHISTCTB, NUMDOC, VENCIMENTO, LIBERADO, CODUSU, COMPLHIST, CODPROJ)");
                sql.appendSql("VALUES");
                sql.appendSql("(:CODEMP, :REFERENCIA, :NUMLOTE, :NUMLANC, :TIPLANC, :CODCTACTB, :CODCONPAR, :CODCENCUS, ");
                sql.appendSql(":DTMOV, :VLRLANC, :CODHISTCTB, :NUMDOC, :VENCIMENTO, :LIBERADO, :CODUSU, :COMPLHIST, :CODPROJ)");
                // The due date is the end of the current month, taken from today rather than from
                // ref.
                Timestamp vencimento = TimeUtils.getMonthEnd(new Timestamp(TimeUtils.getToday()));
                // Department cost center, used for events when no rateio exists.
                BigDecimal codCenCus = this.getCodCenCus();
                // Stays null unless a rateio sets it.
                BigDecimal codProj = null;

                sql.setNamedParameter("CODEMP",this.codEmp);
                sql.setNamedParameter("REFERENCIA",this.ref);
                sql.setNamedParameter("DTMOV",this.dtMov);
                sql.setNamedParameter("VENCIMENTO",vencimento);
                sql.setNamedParameter("LIBERADO","S");
                sql.setNamedParameter("CODUSU",this.codUsu);
                sql.setNamedParameter("COMPLHIST","Referência: "+ this.ref.substring(3));



                for(CTBEvento evt : eventos) {
                    boolean success = true;
                    BigDecimal value = evt.value;


                    sql.setNamedParameter("NUMLOTE",this.nuLote);
                    // aux counts events, not rows, so all rateio rows of one event share this
                    // NUMLANC.
                    sql.setNamedParameter("NUMLANC",this.strInterval+aux);
                    sql.setNamedParameter("TIPLANC","R");
                    sql.setNamedParameter("CODCTACTB",evt.credito);
                    sql.setNamedParameter("CODHISTCTB",evt.histCredito);
                    sql.setNamedParameter("CODCONPAR",evt.debito);

                    // With rateios, each event is split into one row per rateio; otherwise a
                    // single row carries the whole value.
                    if(rateios.size()>0) {
                        for(Rateio rat : rateios) {
                            // After a failed insert, the remaining rateios are skipped and the
                            // check below throws.
                            if(!success) continue;
                            codProj = rat.getCodProj();
                            codCenCus = rat.getCodCencus();
                            // share of the event value for this cost center / project
                            BigDecimal valueRateio = value.multiply(rat.getPercentagem().divide(BigDecimal.valueOf(100)));
                            // Each share is rounded on its own. For example, 100.25 at 50% gives
                            // 50.125, which HALF_EVEN rounds to 50.12, so the rows can differ from
                            // the event value by cents.
                            sql.setNamedParameter("VLRLANC",valueRateio.setScale(2, RoundingMode.HALF_EVEN));
                            sql.setNamedParameter("CODCENCUS",codCenCus);
                            sql.setNamedParameter("NUMDOC",BigDecimal.ZERO); // Ver sobre a numeração do documento
                            sql.setNamedParameter("CODPROJ",codProj);
                            success= sql.executeUpdate();
                        }
                    }else {
                        sql.setNamedParameter("VLRLANC",value.setScale(2, RoundingMode.HALF_EVEN));
                        sql.setNamedParameter("CODCENCUS",codCenCus);
                        sql.setNamedParameter("NUMDOC",BigDecimal.ZERO); // Ver sobre a numeração do documento
                        sql.setNamedParameter("CODPROJ",codProj);
                        success = sql.executeUpdate();
                    }
                    trace("[Evento] "+this.nuLote+" -- "+this.codFunc+" -- "+evt.codEve+" -- "+(this.strInterval+aux));
                    aux++;
                    // The trace above runs before this check, so a failing event is still logged.
                    if(!success) throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00033", new Exception("Erro ao criar lote de evento"));
                }
                aux = 0;
                // Rateios may have overwritten codCenCus and codProj, so provisions are reloaded
                // onto the department's cost center with no project.
                codCenCus = this.getCodCenCus();
                codProj = null;
                for(CTBProvisao prov : provisoes) {
                    boolean success = true;
                    BigDecimal contaCredito = prov.getContaCredito();
                    BigDecimal contaDebito = prov.getContaDebito();

                    sql.setNamedParameter("NUMLOTE",this.nuLoteProvisao);
                    sql.setNamedParameter("NUMLANC",this.strIntervalProv+aux);

                    // A leg is written only when its account is set and non-zero and the credit
                    // amount is positive. When neither leg applies, nothing is inserted but aux
                    // still advances, leaving a gap in NUMLANC.
                    if(!(contaCredito==null||contaCredito.equals(BigDecimal.ZERO)) && prov.getCredito().compareTo(BigDecimal.ZERO)>0) {

                        sql.setNamedParameter("TIPLANC","R");
                        sql.setNamedParameter("CODCTACTB",prov.getContaCredito());
                        sql.setNamedParameter("CODHISTCTB",prov.getHistCredito());
                        sql.setNamedParameter("CODCONPAR",prov.getContaDebito());

                        sql.setNamedParameter("VLRLANC",prov.getCredito().setScale(2, RoundingMode.HALF_EVEN));
                        sql.setNamedParameter("CODCENCUS",codCenCus);
                        sql.setNamedParameter("NUMDOC",BigDecimal.ZERO); // Ver sobre a numeração do documento
                        sql.setNamedParameter("CODPROJ",codProj);
                        success = sql.executeUpdate();
                    }
                    // The debit leg also binds getCredito() as its amount.
                    if(!(contaDebito==null||contaDebito.equals(BigDecimal.ZERO)) && prov.getCredito().compareTo(BigDecimal.ZERO)>0) {
                        sql.setNamedParameter("TIPLANC","D");
                        sql.setNamedParameter("CODCTACTB",prov.getContaDebito());
                        sql.setNamedParameter("CODHISTCTB",prov.getHistDebito());
                        sql.setNamedParameter("CODCONPAR",prov.getContaCredito());

                        sql.setNamedParameter("VLRLANC",prov.getCredito().setScale(2, RoundingMode.HALF_EVEN));
                        sql.setNamedParameter("CODCENCUS",codCenCus);
                        sql.setNamedParameter("NUMDOC",BigDecimal.ZERO); // Ver sobre a numeração do documento
                        sql.setNamedParameter("CODPROJ",codProj);
                        // If the credit leg failed, short-circuiting skips the debit insert and
                        // the check below throws.
                        success = success && sql.executeUpdate();
                    }
                    trace("[Provisão] "+this.nuLoteProvisao+" -- "+this.codFunc+" -- "+(this.strInterval+aux));
                    aux++;
                    if(!success) throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00033", new Exception("Erro ao criar lote de provisão"));
                }


                sql.resetSqlBuf();
                // Reached only after every insert succeeded. Only CODFUNC and TIPFOLHA are bound
                // here; the statement relies on CODEMP and REFERENCIA staying bound from the
                // inserts.
                sql.appendSql("UPDATE TFPBAS SET STATUS = 6 WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND TIPFOLHA = :TIPFOLHA AND REFERENCIA = :REFERENCIA");
                sql.setNamedParameter("CODFUNC",this.codFunc);
                sql.setNamedParameter("TIPFOLHA",this.tipFolha);
                sql.executeUpdate();
            } catch(Exception ex) {
                ex.printStackTrace();
                // Logged here and again by the outer catch before it reaches the caller; the
                // finally block releases the statement either way.
                throw ex;
            }
            finally {
                if(sql!=null) {
                    NativeSql.releaseResources(sql);
                    sql = null;
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            // The session opened in call() is closed whether the work succeeded or threw.
            JapeSession.close(hnd);
        }
        // Reached only when nothing threw, and the result's success flag is left at true.
        return new CTBIntegraResult();
    }

    /**
     * Reads CODPARC for this employee in a separate session. Only the first row is used, and a
     * null column value is returned as null.
     */
    private BigDecimal getCodParc() throws Exception {
        JapeSession.SessionHandle hnd = null;
        BigDecimal codParc = BigDecimal.ZERO;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql("SELECT CODPARC FROM TFPFUN WHERE CODFUNC=:CODFUNC AND CODEMP = :CODEMP");
            sql.setNamedParameter("CODFUNC", this.codFunc);
            sql.setNamedParameter("CODEMP", this.codEmp);
            ResultSet res = sql.executeQuery();
            // isBeforeFirst is false on an empty result, which here means the employee has no row.
            if(!res.isBeforeFirst()) {
                throw (Exception)SKError.registry(TSLevel.ERROR, "PES_E00034", new Exception("Funcionario sem parceiro"));
            } else {
                res.next();
                codParc = res.getBigDecimal("CODPARC");
                res.close();
                res = null;
                NativeSql.releaseResources(sql);
                sql = null;
            }
        } catch(Exception e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            JapeSession.close(hnd);
        }
        return codParc;
    }



    /**
     * Looks up the cost center of the employee's department through TFPDEP. When no row matches,
     * it returns zero instead of an error.
     */
    private BigDecimal getCodCenCus() throws Exception {
        JapeSession.SessionHandle hnd = null;
        BigDecimal codCenCus = BigDecimal.ZERO;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql("SELECT CODCENCUS FROM TFPDEP WHERE CODDEP=(SELECT CODDEP FROM TFPFUN WHERE CODFUNC=:CODFUNC AND CODEMP = :CODEMP)");
            sql.setNamedParameter("CODFUNC", this.codFunc);
            sql.setNamedParameter("CODEMP", this.codEmp);
            ResultSet res = sql.executeQuery();
            if(!res.isBeforeFirst()) {
                // The finally block still closes the session on this early return.
                return BigDecimal.ZERO;
            } else {
                res.next();
                codCenCus = res.getBigDecimal("CODCENCUS");
                res.close();
                res = null;
                NativeSql.releaseResources(sql);
                sql = null;
            }
        } catch(Exception e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            JapeSession.close(hnd);
        }
        return codCenCus;
    }

    /**
     * Always prints to standard output with a class prefix.
     */
    private void trace(String trace) {
        System.out.println("[CTBFuncionario] "+trace);
    }


}
