/*
 * Loads, for one employee and reference date, the vacation record returned by sql/queFerias.sql,
 * and works out whether that vacation, and any paid leave that follows it, starts in the reference
 * month. All the work happens in the constructor, which opens a session, runs the query, fills the
 * fields, and releases the query and session. The getters only read stored values, and close does
 * nothing. At most one row with a non-null DTSAIDA is used, and feriasNaRef and licRemNaRef stay N
 * unless a date test sets S.
 */
package br.com.meldaria.pes.model.folha;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.sql.NativeSql;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class QueFerias
{

  private BigDecimal codEmp = BigDecimal.ZERO;
  private BigDecimal codFunc = BigDecimal.ZERO;
  private Timestamp datRef;
  private Timestamp dtSaida = null;

  private Timestamp dtIniAqui = null;

  private Timestamp dtFinAqui = null;

  private int numDiasFer = 0;
  private int numDiasLicRem = 0;
  private int numDiasFerCol = 0;
  private int qtdParcelas = 0;
  private int abonoPec = 0;
  private String abonoInicio;
  private String feriasNaRef = "N";
  private String licRemNaRef = "N";

  public void close()
  {
  }
  public QueFerias(BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef, boolean recalc)
      throws Exception
  {
    // On a new instance these fields still hold their initial values. So with a nonzero codEmp or
    // codFunc the test fails at once, and the else branch loads the data.
    if (this.codEmp.compareTo(codEmp) == 0
        && this.codFunc.compareTo(codFunc) == 0
        && this.datRef.compareTo(datRef) == 0)
    {

    }
    else
    {
      // Every loaded field is reset first. If no row has a DTSAIDA, the getters return null dates,
      // zero counts and N for abonoInicio.
      this.codEmp = codEmp;
      this.codFunc = codFunc;
      this.datRef = datRef;
      this.dtSaida = null;
      this.numDiasFer = 0;
      this.numDiasLicRem = 0;
      this.numDiasFerCol = 0;
      this.qtdParcelas = 0;
      this.abonoPec = 0;
      this.abonoInicio = "N";
      this.dtIniAqui = null;
      this.dtFinAqui = null;

      JapeSession.SessionHandle hnd = null;
      NativeSql sql = null;

      try
      {

        hnd = JapeSession.open();
        sql = BibliotecaFolha.buildSQL("sql/queFerias.sql");

        sql.setNamedParameter("CODEMP", codEmp);
        sql.setNamedParameter("CODFUNC", codFunc);
        // REFERENCIA is not datRef itself but the BibliotecaFolha.getMonthEnd of the date that
        // TimeUtils.dataAdd(datRef, 1, 2) returns.
        sql.setNamedParameter("REFERENCIA", BibliotecaFolha.getMonthEnd(TimeUtils.dataAdd(datRef, 1, 2)));
        ResultSet rset = null;

        try
        {
          rset = sql.executeQuery();

          // em recalculo, descarta a primeira linha do resultado
          if (recalc)
          {

            rset.next();
          }

          // Rows without DTSAIDA are skipped. An empty result, or one that recalc has already used
          // up, leaves the reset values in place.
          while (rset.next())
          {

            if (rset.getTimestamp("DTSAIDA") == null)
            {
              continue;
            }
            else
            {
              this.dtSaida = rset.getTimestamp("DTSAIDA");
              this.numDiasFer = rset.getInt("NUMDIASFER");
              this.numDiasLicRem = rset.getInt("NUMDIASLICREM");
              this.numDiasFerCol = rset.getInt("NUMDIASFERCOL");
              this.qtdParcelas = rset.getInt("QTDPARCELAS");
              this.abonoPec = rset.getInt("ABONOPEC");
              this.abonoInicio = rset.getString("ABONOINICIO");
              this.dtIniAqui = rset.getTimestamp("DTINIAQUI");
              this.dtFinAqui = rset.getTimestamp("DTFINAQUI");
            }

            if (this.dtSaida != null)
            {
              Timestamp datSaida = this.dtSaida;
              // The last vacation day is the departure plus numDiasFer minus one. For example,
              // departure on day 20 of a 31-day month with 15 days ends on day 3 of the next
              // month.
              Timestamp datFim = TimeUtils.dataAddDay(datSaida, this.numDiasFer - 1);
              Timestamp datFim01 = TimeUtils.clearTime(TimeUtils.getMonthStart(datFim));
              Timestamp datRef01 = TimeUtils.clearTime(TimeUtils.getMonthStart(datRef));
              Timestamp datRefUltDia = TimeUtils.clearTime(TimeUtils.getMonthEnd(datRef));
              Timestamp datSaida01 = TimeUtils.getMonthStart(datSaida);
              Timestamp datRefAnt = BibliotecaFolha.somaData(datRef, 0, -1, 0);

              // feriasNaRef is set only when the vacation starts or ends in datRef's month. It
              // becomes N if the departure lies in datRefAnt's month, S if it lies within datRef's
              // month, and otherwise keeps its value.
              if ((datSaida01.compareTo(datRef01) == 0) || (datFim01.compareTo(datRef01) == 0))
              {
                if (datSaida.compareTo(TimeUtils.getMonthStart(datRefAnt)) >= 0
                    && datSaida.compareTo(TimeUtils.getMonthEnd(datRefAnt)) <= 0)
                {

                  this.feriasNaRef = "N";
                }
                else if (datSaida.compareTo(datRef01) >= 0 && datSaida.compareTo(datRefUltDia) <= 0)
                {

                  this.feriasNaRef = "S";
                }
              }

              if (this.numDiasLicRem > 0)
              {

                // The paid leave follows the vacation directly. For example, departure on day 1
                // with 10 vacation days and 5 leave days gives datInicio on day 11 and datFim on
                // day 15.
                Timestamp datInicio = TimeUtils.clearTime(TimeUtils.dataAddDay(datSaida, this.numDiasFer));
                Timestamp datInicio01 = TimeUtils.clearTime(TimeUtils.getMonthStart(datInicio));
                datFim = TimeUtils.clearTime(TimeUtils.dataAddDay(datSaida, this.numDiasFer + this.numDiasLicRem - 1));
                datFim01 = TimeUtils.clearTime(TimeUtils.getMonthStart(datFim));

                if (datInicio01.compareTo(datRef01) == 0 || datFim01.compareTo(datRef01) == 0)
                {

                  // The leave end is tested against datRefAnt's month, giving N, and the leave
                  // start against datRef's month, giving S. Either result ends the loop.
                  if (datFim.compareTo(TimeUtils.clearTime(TimeUtils.getMonthStart(datRefAnt))) >= 0
                      && datFim.compareTo(TimeUtils.clearTime(TimeUtils.getMonthEnd(datRefAnt))) <= 0)
                  {
                    this.licRemNaRef = "N";
                    break;
                  }
                  else if (datInicio.compareTo(datRef01) >= 0
                      && datInicio.compareTo(datRefUltDia) <= 0)
                  {
                    this.licRemNaRef = "S";
                    break;
                  }
                }
              }
            }
            // Reached after the first row with a DTSAIDA whatever the tests decided, so later rows
            // are never read.
            break;
          }
        }
        finally
        {
          JdbcUtils.closeResultSet(rset);
        }
      }
      finally
      {
        // Unlike QueDiaDSRnaSemana, which keeps one query across calls, this class builds and
        // releases its query within each construction.
        NativeSql.releaseResources(sql);
        JapeSession.close(hnd);
      }
    }
  }

  public Timestamp getDtSaida()
  {

    return this.dtSaida;
  }

  public int getNumDiasFer()
  {

    return this.numDiasFer;
  }

  public int getNumDiasLicRem()
  {

    return this.numDiasLicRem;
  }

  public int getNumDiasFerCol()
  {

    return this.numDiasFerCol;
  }

  public int getQtdParcelas()
  {

    return this.qtdParcelas;
  }

  public int getAbonoPec()
  {

    return this.abonoPec;
  }

  public String getAbonoInicio()
  {

    return this.abonoInicio;
  }

  /**
   * True only for an exact S. N, null or any other text gives false.
   */
  public boolean isAbonoInicio()
  {

    return "S".equals(this.abonoInicio);
  }

  public String getFeriasNaRef()
  {

    return this.feriasNaRef;
  }

  public String getLicRemNaRef()
  {

    return this.licRemNaRef;
  }

  public Timestamp getDtIniAqui()
  {

    return this.dtIniAqui;
  }

  public Timestamp getDtFinAqui()
  {

    return this.dtFinAqui;
  }
}
