/*
 * Reads an employee's weekly work and rest pattern for a reference date and exposes it through the
 * getters. The constructor builds the query from sql/queDiaDoDSR.sql once. Each abrir call binds
 * company, employee and date, reads the first row, and overwrites dia, diasTrabalho, diasFolga and
 * the holiday flag. Calls must go construct, then abrir any number of times, then destroy, because
 * destroy sets the query that abrir uses to null.
 */
package br.com.meldaria.pes.model.folha;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.sql.NativeSql;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class QueDiaDSRnaSemana
{

  private int diasTrabalho;
  private int diasFolga;
  private boolean booConsideraFeriado;
  private int dia;
  private NativeSql sql = null;

  public QueDiaDSRnaSemana() throws Exception
  {
    try
    {
      this.sql = BibliotecaFolha.buildSQL("sql/queDiaDoDSR.sql");
    }
    catch (Exception e)
    {
      System.out.println("Falha ao inicializar QueDiaDSRnaSemana");
      throw e;
    }
    // The same NativeSql runs on every abrir call, so its statement is kept for reuse rather than
    // rebuilt.
    sql.setReuseStatements(true);
  }

  public int getDiasTrabalho()
  {
    return diasTrabalho;
  }

  public int getDiasFolga()
  {
    return diasFolga;
  }

  public boolean isConsideraFeriado()
  {
    return booConsideraFeriado;
  }

  public int getDia()
  {
    return dia;
  }

  public void abrir(BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef) throws Exception
  {
    // These defaults are reset on every call so that nothing carries over from the previous
    // employee. They remain when there is no row or ESCALONAR is not S.
    dia = 1;
    diasTrabalho = 5;
    diasFolga = 2;
    booConsideraFeriado = true;

    JapeSession.SessionHandle hnd = null;

    try
    {

      hnd = JapeSession.open();
      sql.setNamedParameter("CODEMP", codEmp);
      sql.setNamedParameter("CODFUNC", codFunc);
      sql.setNamedParameter("DATREFERENCIA", datRef);
      
      ResultSet rset = null;

      try
      {
        rset = this.sql.executeQuery();

        if (rset.next())
        {

          if ("S".equals(rset.getString("ESCALONAR")))
          {
            int intDiasEscala = rset.getInt("DIASTRAB") + rset.getInt("DIASFOLGA");

            // Only a seven-day cycle is used. For example, 6 work days plus 2 rest days gives 8,
            // so dia and both counts become 0 while the holiday flag stays true.
            if (intDiasEscala != 7)
            {

              dia = 0;
              diasTrabalho = 0;
              diasFolga = 0;
            }
            else
            {

              Timestamp datInicioEscala;

              if (rset.getTimestamp("DTINIESCALA") != null)
              {

                datInicioEscala = rset.getTimestamp("DTINIESCALA");
              }
              else
              {

                datInicioEscala = rset.getTimestamp("DHALTER");
              }

              // dia is the TimeUtils.dayOfWeek value of the day before the schedule start, which
              // is DTINIESCALA or, when that is null, DHALTER.
              dia = TimeUtils.dayOfWeek(TimeUtils.dataAddDay(datInicioEscala, -1));
              diasTrabalho = rset.getInt("DIASTRAB");
              diasFolga = rset.getInt("DIASFOLGA");
              booConsideraFeriado = "S".equals(rset.getString("CONSIDERAFERIADOS"));
            }
          }
        }
      }
      finally
      {
        JdbcUtils.closeResultSet(rset);
      }
    }
    finally
    {
      // Closed even when the query or the row reading throws.
      JapeSession.close(hnd);
    }
  }
  public void destroy()
  {
    if (this.sql != null)
    {
      NativeSql.releaseResources(sql);
      this.sql = null;
    }
  }
}
