package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

import javax.ejb.SessionBean;

public class GerenciadorFolhaSPBean extends BaseSPBean implements SessionBean {
  
  /**
   * Returns the fraction of the month the employee worked for the given partner, based on the
   * service periods in TFPTOM.
   */
  private BigDecimal calculaPercentualTomador(BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, BigDecimal codParc) throws Exception {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    NativeSql sql = null;
    ResultSet res = null;
    BigDecimal percent = BigDecimal.ONE;

    try {
      hnd = JapeSession.open();

      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();
      jdbc.openSession();

      Timestamp iniRef = TimeUtils.getMonthStart(referencia);
      Timestamp fimRef = TimeUtils.getMonthEnd(referencia);

      sql = new NativeSql(jdbc);
      sql.setReuseStatements(true);

      sql.appendSql("SELECT * FROM TFPTOM TOM WHERE TOM.CODEMP = :CODEMP AND TOM.CODFUNC = :CODFUNC ");
      // These four alternatives select every period that overlaps the month at all: it starts
      // inside, ends inside, or covers either edge of the month.
      sql.appendSql("AND ((TOM.DTINICIO >= :INIREF AND TOM.DTINICIO <= :FIMREF) OR (TOM.DTFIM >= :INIREF AND TOM.DTFIM <= :FIMREF) ");
      sql.appendSql("OR (:INIREF >= TOM.DTINICIO AND :INIREF <= TOM.DTFIM) OR (:FIMREF >= TOM.DTINICIO AND :FIMREF <= TOM.DTFIM))");

      sql.setNamedParameter("CODEMP", codEmp);
      sql.setNamedParameter("CODFUNC", codFunc);
      sql.setNamedParameter("CODPARC", codParc);
      sql.setNamedParameter("INIREF", iniRef);
      sql.setNamedParameter("FIMREF", fimRef);

      boolean temTomador = false;
      BigDecimal diasReferencia = BigDecimal.ZERO;

      res = sql.executeQuery();

      // This sums the days of every service period that overlaps the month, for all partners. The
      // total becomes the divisor further down.
      while (res.next()) {
        temTomador = true;

        Timestamp dtIni = res.getTimestamp("DTINICIO");
        Timestamp dtFim = res.getTimestamp("DTFIM");

        // A missing start is read as the first day of the month. A start before the month is moved
        // up to it, so only days inside the month are counted.
        if (dtIni != null) {
          if (dtIni.before(iniRef)) {
            dtIni = iniRef;
          }
        } else {
          dtIni = iniRef;
        }

        // A missing end is read as the last day of the month. An end after the month is moved back
        // to it.
        if (dtFim != null) {
          if (dtFim.after(fimRef)) {
            dtFim = fimRef;
          }
        } else {
          dtFim = fimRef;
        }

        // Adding one counts both the first and the last day of the period.
        diasReferencia = diasReferencia.add(BigDecimal.valueOf(TimeUtils.getDifference(dtIni, dtFim) + 1));
      }
      res.close();

      sql.resetSqlBuf();

      // With no period in the month the percentage stays at one, so the whole value goes to the
      // employee. It also stays at one when this partner has no matching row.
      if (temTomador) {
        sql.appendSql("SELECT ");
        sql.appendSql("	TOM.CODPARC, ");
        sql.appendSql("	PAR.NOMEPARC, ");
        sql.appendSql("	TOM.DTINICIO, ");
        sql.appendSql("	TOM.DTFIM ");
        sql.appendSql("FROM TFPTOM TOM ");
        sql.appendSql("INNER JOIN TGFPAR PAR ON PAR.CODPARC = TOM.CODPARC ");
        sql.appendSql("WHERE TOM.CODEMP = :CODEMP AND TOM.CODFUNC = :CODFUNC AND TOM.CODPARC = :CODPARC ");
        sql.appendSql("AND ((TOM.DTINICIO >= :INIREF AND TOM.DTINICIO <= :FIMREF) OR (TOM.DTFIM >= :INIREF AND TOM.DTFIM <= :FIMREF) ");
        sql.appendSql("OR (:INIREF >= TOM.DTINICIO AND :INIREF <= TOM.DTFIM) OR (:FIMREF >= TOM.DTINICIO AND :FIMREF <= TOM.DTFIM)) ");
      } else {
        sql.appendSql("SELECT PAR.CODPARC, PAR.NOMEPARC FROM TGFPAR PAR WHERE PAR.CODPARC = 0");
      }

      res = sql.executeQuery();

      while (res.next()) {
        if (temTomador) {
          Timestamp dtIni = res.getTimestamp("DTINICIO");
          Timestamp dtFim = res.getTimestamp("DTFIM");

          if (dtIni != null) {
            if (dtIni.before(iniRef)) {
              dtIni = iniRef;
            }
          } else {
            dtIni = iniRef;
          }

          if (dtFim != null) {
            if (dtFim.after(fimRef)) {
              dtFim = fimRef;
            }
          } else {
            dtFim = fimRef;
          }

          BigDecimal diasTomador = BigDecimal.valueOf(TimeUtils.getDifference(dtIni, dtFim) + 1);
          // The share is this partner's days over the days of every period in the month, kept to 2
          // decimals with HALF_EVEN. For example, 10 of 30 days gives 0.33. When the partner has
          // several rows, only the last row read decides the value.
          percent = diasTomador.divide(diasReferencia, 2, RoundingMode.HALF_EVEN);
        } else {
          percent = BigDecimal.ONE;
        }

      }
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } finally {
      JapeSession.close(hnd);
      jdbc.closeSession();
      if (sql != null) {
        NativeSql.releaseResources(sql);
        sql = null;
      }
      if (res != null) {
        res.close();
        res = null;
      }
    }

    return percent;
  }

  /**
   * Adds up event values for the given payroll types, employees and month, with optional
   * department and partner filters.
   */
  private BigDecimal getMultaFGTS(final BigDecimal codEmp, final Timestamp referencia, final List<String> tiposFolha, final String codFuncs, final BigDecimal codDepto, final BigDecimal codParc) throws Exception {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    NativeSql sql = null;
    ResultSet res = null;
    BigDecimal multaFGTS = BigDecimal.ZERO;

    // An empty list returns before any session is opened. An empty IN list would make the SQL
    // invalid.
    if (codFuncs == null || codFuncs.isEmpty()) {
      return BigDecimal.ZERO;
    }

    try {
      hnd = JapeSession.open();

      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();
      jdbc.openSession();

      StringBuilder builder = new StringBuilder();
      Iterator<String> ite = tiposFolha.iterator();
      boolean first = true;
      while (ite.hasNext()) {
        String tipoFolha = ite.next();
        if (!first) {
          builder.append(",");
        }
        builder.append("'");
        // quotes are doubled so the value stays inside the SQL literal
        builder.append(tipoFolha == null ? null : tipoFolha.replace("'", "''"));
        builder.append("'");
        first = false;
      }

      sql = new NativeSql(jdbc);

      sql.appendSql("SELECT SUM(FOL.VLREVENTO) AS VALOR FROM TFPFOL FOL WHERE ");
      sql.appendSql("FOL.CODEMP = :CODEMP AND FOL.TIPFOLHA IN (");
      sql.appendSql(builder.toString());
      sql.appendSql(") ");
      sql.appendSql(buildCodFuncsCondition(normalizaCodFuncs(codFuncs), "FOL"));
      sql.appendSql(" AND FOL.REFERENCIA = :REFERENCIA ");
      // Only events whose identification is 124 are added up.
      sql.appendSql("AND (SELECT IDENTIFICACAO FROM TFPEVE WHERE CODEVENTO = FOL.CODEVENTO) = 124 ");

      // The department comes from the history row for the reference month and falls back to the
      // employee's own department.
      if (codDepto != null) {
        sql.appendSql(" AND (SELECT nullvalue(HFU.CODDEP, FUN.CODDEP) FROM TFPFUN FUN INNER JOIN TFPHFU HFU ");
        sql.appendSql(" ON HFU.CODEMP = FUN.CODEMP AND HFU.CODFUNC = FUN.CODFUNC AND HFU.REFERENCIA = :REFERENCIA");
        sql.appendSql(" WHERE FUN.CODEMP = FOL.CODEMP AND FUN.CODFUNC = FOL.CODFUNC) = :CODDEP ");
      }

      if (codParc != null) {
        // A partner code of zero turns the filter around: it keeps employees without a period for
        // partner zero in the month.
        if (BigDecimal.ZERO.compareTo(codParc) == 0) {
          sql.appendSql(" AND FOL.CODFUNC NOT IN (");
        } else {
          sql.appendSql(" AND FOL.CODFUNC IN (");
        }
        sql.appendSql("SELECT TOM.CODFUNC FROM TFPTOM TOM WHERE TOM.CODEMP = :CODEMP AND TOM.CODPARC = :CODPARC ");
        sql.appendSql("AND ((TOM.DTINICIO >= :INIREF AND TOM.DTINICIO <= :FIMREF) OR (TOM.DTFIM >= :INIREF AND TOM.DTFIM <= :FIMREF) ");
        sql.appendSql("OR (:INIREF >= TOM.DTINICIO AND :INIREF <= TOM.DTFIM) OR (:FIMREF >= TOM.DTINICIO AND :FIMREF <= TOM.DTFIM)))");
      }

      sql.setNamedParameter("CODEMP", codEmp);
      sql.setNamedParameter("CODDEP", codDepto);
      sql.setNamedParameter("CODPARC", codParc);
      sql.setNamedParameter("REFERENCIA", referencia);
      sql.setNamedParameter("INIREF", TimeUtils.getMonthStart(referencia));
      sql.setNamedParameter("FIMREF", TimeUtils.getMonthEnd(referencia));
      res = sql.executeQuery();

      // SUM gives a null row when nothing matches, so the result can be null instead of zero.
      if (res.next()) {
        multaFGTS = res.getBigDecimal("VALOR");
      }

    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } finally {
      JapeSession.close(hnd);
      jdbc.closeSession();
      if (sql != null) {
        NativeSql.releaseResources(sql);
        sql = null;
      }
      if (res != null) {
        res.close();
        res = null;
      }
    }

    return multaFGTS;
  }

  /**
   * Returns a comma list of the codes of the given employees that belong to codEmp and pass the
   * filters in requestBody. Returns an empty string when none do.
   */
  private String filtraFuncsResumo(final JsonArray funcs, final JsonObject requestBody, final String codEmp, final Timestamp referencia) throws Exception {
    if (funcs == null) {
      return "";
    }
    if (funcs.size() == 0) {
      return "";
    }

    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    NativeSql sql = null;
    ResultSet res = null;
    StringBuilder resultBuilder = new StringBuilder();

    try {
      hnd = JapeSession.open();

      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();
      jdbc.openSession();

      BigDecimal codCargo = JsonUtils.getBigDecimal(requestBody, "CODCARGO");
      String codSit = JsonUtils.getString(requestBody, "SITUACAO");
      // An empty situation is treated as no filter, so no condition is added for it.
      if (codSit != null && codSit.isEmpty()) {
        codSit = null;
      }
      BigDecimal codSind = JsonUtils.getBigDecimal(requestBody, "CODSIND");
      Timestamp dataRef = JsonUtils.getTimestamp(requestBody, "DATAREFFILTRO");
      BigDecimal codCategEsocial = JsonUtils.getBigDecimal(requestBody, "CODCATEGESOCIAL");
      BigDecimal codParc = JsonUtils.getBigDecimal(requestBody, "CODPARC");

      StringBuilder codFuncsBuilder = new StringBuilder();

      if (funcs != null) {
        Iterator<JsonElement> ite = funcs.iterator();
        while (ite.hasNext()) {
          JsonObject func = ite.next().getAsJsonObject();
          JsonObject funcionario = JsonUtils.getJsonObject(func, "funcionario");
          String codEmpFunc = JsonUtils.getString(funcionario, "codEmp");
          String codFunc = JsonUtils.getString(funcionario, "codFunc");
          // Entries from another company, or without a code, are skipped.
          if (codEmp.equals(codEmpFunc) && codFunc != null) {
            if (codFuncsBuilder.length() != 0) {
              codFuncsBuilder.append(",");
            }
            // A code that is not numeric throws NumberFormatException here and the whole call
            // fails.
            codFuncsBuilder.append(new BigDecimal(codFunc.trim()).toPlainString());
          }
        }
      }

      // With no employees left, no query runs, because an empty code list would give invalid SQL.
      if (codFuncsBuilder.length() == 0) {
        return resultBuilder.toString();
      }

      sql = new NativeSql(jdbc);

      sql.appendSql("SELECT ");
      sql.appendSql("FUN.CODEMP, FUN.CODFUNC ");
      sql.appendSql("FROM TFPFUN FUN ");
      sql.appendSql("LEFT JOIN TFPHFU HFU ON HFU.CODEMP = FUN.CODEMP AND HFU.CODFUNC = FUN.CODFUNC AND HFU.REFERENCIA = :REFERENCIA ");
      sql.appendSql("WHERE FUN.CODEMP = :CODEMP ");

      if (funcs != null) {
        sql.appendSql(buildCodFuncsCondition(codFuncsBuilder.toString(), "FUN"));
      }
      if (codCargo != null) {
        // Passing -1 makes this condition always true, so -1 works as "any" for cargo, situation,
        // union and eSocial category.
        sql.appendSql(" AND (nullvalue(HFU.CODCARGO, FUN.CODCARGO) = :CODCARGO OR :CODCARGO = -1) ");
      }
      if (codSit != null) {
        sql.appendSql(" AND (nullvalue(HFU.SITUACAO, FUN.SITUACAO) = :SITUACAO OR :SITUACAO = -1) ");
      }
      if (codSind != null) {
        sql.appendSql(" AND (nullvalue(HFU.CODSIND, FUN.CODSIND) = :CODSIND OR :CODSIND = -1) ");
      }
      // The date field only switches this filter on. The admission range is the month of
      // referencia, not the month of dataRef.
      if (dataRef != null) {
        sql.appendSql(" AND FUN.DTADM >= :INIREF AND FUN.DTADM <= :FIMREF ");
      }
      if (codCategEsocial != null) {
        sql.appendSql(" AND (nullvalue(HFU.CODCATEGESOCIAL, FUN.CODCATEGESOCIAL) = :CODCATEGESOCIAL OR :CODCATEGESOCIAL = -1) ");
      }
      if (codParc != null) {
        // Zero keeps employees with no service period in the month. Any other code keeps those
        // with at least one. The partner code itself is not used in this subquery.
        if (BigDecimal.ZERO.compareTo(codParc) == 0) {
          sql.appendSql(" AND FUN.CODFUNC NOT IN (");
        } else {
          sql.appendSql(" AND FUN.CODFUNC IN (");
        }
        sql.appendSql("SELECT TOM.CODFUNC FROM TFPTOM TOM WHERE TOM.CODEMP = :CODEMP ");
        sql.appendSql("AND ((TOM.DTINICIO >= :INIREF AND TOM.DTINICIO <= :FIMREF) OR (TOM.DTFIM >= :INIREF AND TOM.DTFIM <= :FIMREF) ");
        sql.appendSql("OR (:INIREF >= TOM.DTINICIO AND :INIREF <= TOM.DTFIM) OR (:FIMREF >= TOM.DTINICIO AND :FIMREF <= TOM.DTFIM)))");
      }

      sql.setNamedParameter("CODEMP", codEmp);
      sql.setNamedParameter("REFERENCIA", referencia);
      sql.setNamedParameter("CODCARGO", codCargo);
      sql.setNamedParameter("SITUACAO", codSit);
      sql.setNamedParameter("CODSIND", codSind);
      sql.setNamedParameter("INIREF", TimeUtils.getMonthStart(referencia));
      sql.setNamedParameter("FIMREF", TimeUtils.getMonthEnd(referencia));
      sql.setNamedParameter("CODCATEGESOCIAL", codCategEsocial);
      sql.setNamedParameter("CODPARC", codParc);

      res = sql.executeQuery();

      boolean first = true;
      while (res.next()) {
        if (!first) {
          resultBuilder.append(",");
        }
        resultBuilder.append(res.getString("CODFUNC"));
        first = false;
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } finally {
      JapeSession.close(hnd);
      jdbc.closeSession();
      if (sql != null) {
        NativeSql.releaseResources(sql);
        sql = null;
      }
      if (res != null) {
        res.close();
        res = null;
      }
    }

    return resultBuilder.toString();
  }

  /**
   * Splits on commas, drops blank items and rewrites each code as a plain number. For example, "
   * 07, 8,,9" becomes "7,8,9". Any non-numeric item throws NumberFormatException.
   */
  private static String normalizaCodFuncs(final String codFuncs) {
    StringBuilder builder = new StringBuilder();
    for (String codFunc : codFuncs.split(",")) {
      String valor = codFunc.trim();
      if (valor.isEmpty()) {
        continue;
      }
      if (builder.length() != 0) {
        builder.append(",");
      }
      // toPlainString avoids exponent notation, so the code can be placed directly in SQL.
      builder.append(new BigDecimal(valor).toPlainString());
    }
    return builder.toString();
  }

}
