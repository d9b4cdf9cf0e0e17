/*
 * Deletes a list of payrolls one by one through deletePayroll, printing progress and elapsed time
 * to standard output. Afterwards it clears the LOGFOLHA rows for the first payroll's company,
 * reference date and payroll type once no TFPFOL row with those keys remains. The recover
 * overloads only fill absent arguments with null, and an absent sequence with -1, before
 * delegating to the six-argument recover.
 */
package br.com.meldaria.pes.model.folha;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.interfaces.StatusSubject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

public class PayrollPersister implements StatusSubject {

  /**
   * The pattern keeps at least two integer digits and exactly two decimals, so 12.5 prints as
   * 12.50 and 5 as 05.00.
   */
  private static final DecimalFormat df = new DecimalFormat("00.00");
  private static final boolean trace = true;

  // ---------------------------------------------------------------------------
  // Overload of the recover method
  // ---------------------------------------------------------------------------

  public ArrayList<Payroll> recover(BigDecimal codEmp, BigDecimal codFunc, Timestamp date, String tipoFolha,
      int seqFolha) throws Exception {
    return recover(codEmp, codFunc, date, tipoFolha, null, seqFolha);
  }

  public ArrayList<Payroll> recover(BigDecimal codemp, Timestamp dtref, String tipFol, String order, int seqFolha)
      throws Exception {

    return recover(codemp, null, dtref, tipFol, order, seqFolha);
  }

  /**
   * Overloads without a sequence argument pass -1 for it.
   */
  public ArrayList<Payroll> recover(BigDecimal codemp, Timestamp dtref, String tipFol, String order) throws Exception {

    return recover(codemp, null, dtref, tipFol, order, -1);
  }

  public ArrayList<Payroll> recover(BigDecimal codemp, BigDecimal codfunc, Timestamp dtref, String tipFol)
      throws Exception {

    return recover(codemp, codfunc, dtref, tipFol, null, -1);
  }

  public ArrayList<Payroll> recover(BigDecimal codemp, Timestamp dtref, String tipFol) throws Exception {

    return recover(codemp, null, dtref, tipFol, null, -1);
  }

  public ArrayList<Payroll> recover(BigDecimal codemp, String tipFol) throws Exception {

    return recover(codemp, null, null, tipFol, null, -1);
  }

  public ArrayList<Payroll> recover(BigDecimal codemp, Timestamp dtref) throws Exception {

    return recover(codemp, null, dtref, null, null, -1);
  }

  public ArrayList<Payroll> recover(BigDecimal codemp) throws Exception {

    return recover(codemp, null, null, null, null, -1);
  }

  public ArrayList<Payroll> recover() throws Exception {

    return recover(null, null, null, null, null, -1);
  }

  // --------------------------------------------------------------------------
  // Logging rotine
  // --------------------------------------------------------------------------

  private void trace(String trace) {
    System.out.println("[PayrollPersister] " + trace);
  }

  /**
   * Prints with the same prefix as trace and is used only for the elapsed-time line.
   */
  private void benchmark(String trace) {
    System.out.println("[PayrollPersister] " + trace);
  }

  // ------------------------------------------------------
  // deleteAllPayrolls rotine
  // ------------------------------------------------------

  public void deleteAllPayrolls(ArrayList<Payroll> folhas) throws Exception {

    trace("Iniciando exclusão de " + folhas.size() + " folhas");

    long init_time = System.currentTimeMillis();

    int count = 0;

    NativeSql sql = null;

    Payroll folhaAux = null;

    // For an empty list this stays null, so only the start, 100% and timing lines print and the
    // LOGFOLHA cleanup is skipped.
    if (folhas.size() > 0) {
      folhaAux = folhas.get(0);
    }

    Iterator<Payroll> ite = folhas.iterator();

    while (ite.hasNext()) {
      // The percentage is computed before each deletion, so with 4 payrolls the lines read 00.00%,
      // 25.00%, 50.00% and 75.00%, and the fixed 100% line after the loop closes the series.
      trace(df.format(count * 100.0 / (float) folhas.size()) + "% (" + count + "/" + folhas.size()
          + ") de folhas excluídas");
      Payroll folha = ite.next();
      deletePayroll(folha);
      count++;
    }

    trace("100% de folhas excluídas");

    benchmark(folhas.size() + " folhas excluídas em: " + (System.currentTimeMillis() - init_time) + "ms");

    // Cleanup runs only when the first payroll's status is null or differs from BigDecimal.ONE;
    // BigDecimal.equals also compares scale, so a status of 1.00 does not match and cleanup still
    // runs.
    if (folhaAux != null && (folhaAux.getStatus() == null || !folhaAux.getStatus().equals(BigDecimal.ONE))) {

      JapeSession.SessionHandle hnd = null;
      JdbcWrapper jdbc = null;
      ResultSet rs = null;

      try {

        hnd = JapeSession.open();
        jdbc = DBUtils.openConnection();
        sql = new NativeSql(jdbc);

        // Counts the payrolls still stored under the same reference, company and type after the
        // deletions above.
        sql.appendSql(
            "SELECT COUNT(1) AS TOTAL FROM TFPFOL WHERE REFERENCIA = :REFERENCIA AND CODEMP = :CODEMP AND TIPFOLHA = :TIPFOLHA ");

        sql.setNamedParameter("CODEMP", folhaAux.getCodEmp());
        sql.setNamedParameter("REFERENCIA", folhaAux.getDatRef());
        sql.setNamedParameter("TIPFOLHA", folhaAux.getTipFolha());

        rs = sql.executeQuery();

        if (rs.next()) {
          int total = rs.getInt("TOTAL");

          // LOGFOLHA rows are removed only when no payroll with these keys is left, so after a
          // partial deletion the log rows stay.
          if (total == 0) {
            // Uses the same connection as the count query, so both statements run under the
            // session opened above.
            NativeSql sqlDeleteLogFolha = new NativeSql(jdbc);
            sqlDeleteLogFolha.appendSql(
                "DELETE FROM LOGFOLHA WHERE REFERENCIA = :REFERENCIA AND CODEMP = :CODEMP AND TIPFOLHA = :TIPFOLHA");
            sqlDeleteLogFolha.setNamedParameter("REFERENCIA", folhaAux.getDatRef());
            sqlDeleteLogFolha.setNamedParameter("CODEMP", folhaAux.getCodEmp());
            sqlDeleteLogFolha.setNamedParameter("TIPFOLHA", folhaAux.getTipFolha());
            sqlDeleteLogFolha.executeUpdate();

            trace("Registros da LOGFOLHA também foram apagados. (deleteAllPayrolls:method)");
          }
        }
      } catch (Exception ex) {
        // failures while cleaning LOGFOLHA are ignored
      } finally {
        // Runs whether the query succeeded or threw, releasing the result set, statement,
        // connection and session together.
        DBUtils.closeConnections(rs, sql, jdbc, hnd);
      }
    }
  }

}
