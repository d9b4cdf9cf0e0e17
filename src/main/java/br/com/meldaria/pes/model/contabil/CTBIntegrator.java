/*
 * Creates the two batch header rows for a payroll accounting run in TCBLOT, one for events and one
 * for provisions, then runs each employee's integration on a shared thread pool and counts how
 * many report success. The header inserts run on their own thread with their own JAPE and JDBC
 * session. The caller blocks until they finish, so no employee task starts before both rows exist.
 * Each CTBFuncionario then receives the two batch numbers and is submitted to the pool. Results
 * are read back in submission order.
 */
package br.com.meldaria.pes.model.contabil;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class CTBIntegrator {
  
  /**
   * Static, so one factory and one ten-thread pool are shared by every CTBIntegrator in the JVM;
   * at most ten employees are processed at once and the rest wait in the queue.
   */
  private static final ThreadFactory tFactory = new CTBThreadFactory();
  private static final ExecutorService executor =
          Executors.newFixedThreadPool(10, tFactory);
  
  private static final boolean trace = true;
  private List<CTBFuncionario> funcs;
  /**
   * Written as ULTLANC on both batch rows.
   */
  private int lastLaunch;
  
  public CTBIntegrator(List<CTBFuncionario> funcs, int lastLaunch) {
    this.funcs = funcs;
    this.lastLaunch = lastLaunch;
  }
  
  /**
   * Cria os lotes contabeis, distribui o calculo de cada funcionario
   * em threads separadas e contabiliza os resultados.
   */
  public void start(final BigDecimal nuLote, final BigDecimal nuLoteProvisao,
                    final BigDecimal codEmp, final String ref, final Timestamp dtMov) throws Exception {
    long start = System.currentTimeMillis();
    trace("Integration started");
    // Read on the calling thread and held in a final local so the anonymous Runnable below can use
    // it.
    final BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
    
    /*
     * Antes de iniciar as threads dos funcionarios, cria os lotes
     * (eventos e provisoes) na TCBLOT.
     */
    final Exception[] tcblotError = new Exception[1];
    Thread tcblot = new Thread(new Runnable() {
      @Override
      public void run() {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
          hnd = JapeSession.open();
          
          EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
          jdbc = dwfFacade.getJdbcWrapper();
          JdbcWrapperFolha.openSession(jdbc);

          NativeSql sql = new NativeSql(jdbc);
          // The same statement serves both inserts: CODEMP, REFERENCIA, DTMOV, SITUACAO and CODUSU
          // stay bound, and only NUMLOTE, TOTLOTE and ULTLANC are set again for the second row.
          sql.setReuseStatements(true);
          sql.appendSql("INSERT INTO TCBLOT(CODEMP,REFERENCIA,NUMLOTE,TOTLOTE,ULTLANC,DTMOV,SITUACAO,CODUSU) ");
          sql.appendSql("VALUES");
          sql.appendSql("(:CODEMP,:REFERENCIA,:NUMLOTE,:TOTLOTE,:ULTLANC,:DTMOV,:SITUACAO,:CODUSU)");
          sql.setNamedParameter("CODEMP", codEmp);
          sql.setNamedParameter("REFERENCIA", new Timestamp(TimeUtils.toDate(ref)));
          sql.setNamedParameter("DTMOV", dtMov);
          sql.setNamedParameter("SITUACAO", "A");
          sql.setNamedParameter("CODUSU", codUsu);
          
          // TOTLOTE is the sum of every employee's totalEventos rounded half-even to two places,
          // e.g. 10.005 becomes 10.00 and 10.015 becomes 10.02.
          BigDecimal totLanc = BigDecimal.ZERO;
          for (CTBFuncionario func : funcs)
            totLanc = totLanc.add(func.totalEventos);
          sql.setNamedParameter("NUMLOTE", nuLote);
          sql.setNamedParameter("TOTLOTE", totLanc.setScale(2, RoundingMode.HALF_EVEN));
          sql.setNamedParameter("ULTLANC", lastLaunch);
          // A false return is only printed further down; it neither throws nor stops the provision
          // insert.
          boolean sc = true;
          if (!sql.executeUpdate())
            sc = false;
          
          // Agora cria o lote de provisões
          totLanc = BigDecimal.ZERO;
          // Same summation and rounding as above, over totalProvisoes, for the provision batch
          // number.
          for (CTBFuncionario func : funcs)
            totLanc = totLanc.add(func.totalProvisoes);
          sql.setNamedParameter("NUMLOTE", nuLoteProvisao);
          sql.setNamedParameter("TOTLOTE", totLanc.setScale(2, RoundingMode.HALF_EVEN));
          sql.setNamedParameter("ULTLANC", lastLaunch);
          boolean scp = true;
          if (!sql.executeUpdate())
            scp = false;
          
          if (sql != null) {
            sql.releaseResources(sql);
            sql = null;
          }
          if (!sc)
            System.out.println("[CTBIntegrator] Erro ao criar lote");
          if (!scp)
            System.out.println("[CTBIntegrator] Erro ao criar lote de provisões");
        } catch (Exception e) {
          e.printStackTrace();
          // Stored for the caller; the finally block still closes the JDBC and JAPE sessions.
          tcblotError[0] = e;
        } finally {
          JdbcWrapper.closeSession(jdbc);
          JapeSession.close(hnd);
        }
      }
    });
    tcblot.start();
    // join blocks until both inserts are done, so the employee tasks below never run against
    // missing batch rows.
    tcblot.join();
    if (tcblotError[0] != null)
      throw tcblotError[0];
    
    List<Future<CTBIntegraResult>> futures = new ArrayList<Future<CTBIntegraResult>>();
    
    for (CTBFuncionario ctb : funcs) {
      // Each employee object is given the batch numbers before submission, because the task reads
      // them when it runs on a pool thread.
      ctb.nuLote = nuLote;
      ctb.nuLoteProvisao = nuLoteProvisao;
      Future<CTBIntegraResult> fut = executor.submit(ctb);
      futures.add(fut);
    }
    
    int success = 0;
    boolean hasError = false;
    // Futures are awaited in submission order, so get blocks on the first slow employee even when
    // later ones have already finished.
    for (Future<CTBIntegraResult> fut : futures) {
      if (hasError) {
        System.out.println("Skipped");
        fut.cancel(true);
        continue;
      }
      try {
        CTBIntegraResult result = fut.get();
        // A result with success false counts as a failure in the totals but does not stop the
        // loop.
        if (result.success) {
          success++;
          System.out.println("[CTBIntegrator] Integracao succes");
        } else 
          System.out.println("[CTBIntegrator] Integracao failed");
      } catch (Exception e) {
        // An exception from get, such as an ExecutionException wrapping the task's error, is
        // printed and rethrown, ending the method without waiting on the remaining futures.
        System.out.println(e.getMessage());
        hasError = true;
        throw e;
      }
    }
    trace("Integration done! " + (System.currentTimeMillis() - start) + "ms");
    // Failures are derived, not counted: with 10 employees and 7 successes this prints 3.
    trace("Total: Success(" + success + "), Faliur(" + (funcs.size() - success) + ")");
  }

  private static class CTBThreadFactory implements ThreadFactory {

    /**
     * One counter per factory; since the factory is a single static instance, thread names run
     * CTBThread-0, CTBThread-1 and onward without repeats.
     */
    private AtomicInteger threadNum = new AtomicInteger(0);

    @Override
    public Thread newThread(Runnable r) {
      return new Thread(r, "CTBThread-" + threadNum.getAndIncrement());
    }

  }
  
  /**
   * Prints every message with the class prefix; it does not consult the trace flag.
   */
  private void trace(String trace) {
    System.out.println("[CTBIntegrator] " + trace);
  }

}
