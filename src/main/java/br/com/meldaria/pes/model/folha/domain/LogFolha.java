/*
 * Maps rows of the LOGFOLHA table to objects and back, and converts them to and from JSON. The
 * static finders build instances from query results. The instance methods insert, update or delete
 * the row that this object's key fields identify. Each database method opens a NativeSql on the
 * given JdbcWrapper and closes it, along with any ResultSet, through DBUtils.closeConnections in a
 * finally block. saveOrUpdate ties these together: validatePK rejects a null key part, existsByPK
 * probes for the row, then insert or updateByPK runs.
 */
package br.com.meldaria.pes.model.folha.domain;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LogFolha {

  /**
   * TIPFOLHA, SEQUENCIA, TIPERRO, REFERENCIA, CODERRO, CODEMP and CODFUNC form the seven-column
   * key that existsByPK, updateByPK and deleteByPK match on; findByPK matches on all of them
   * except SEQUENCIA.
   */
  private String TIPFOLHA;
  private String PROBLEMA;
  private String TABELATESTE;
  private BigDecimal CODANA;
  private BigDecimal CODUSUDISMISS;
  private String STRACE;
  private BigDecimal SEQUENCIA;
  private BigDecimal TIPERRO;
  private Timestamp REFERENCIA;
  private String DISMISS;
  private BigDecimal CODERRO;
  private BigDecimal CODEMP;
  private BigDecimal CODFUNC;
  private Timestamp DTHR;
  private String PARAMS;

  /**
   * Leaves every field null, ready to be filled by FromJson or the setters.
   */
  public LogFolha() {
  }

  /**
   * Sets only the six values findByPK matches on; SEQUENCIA and all other fields stay null, so
   * validatePK and saveOrUpdate throw until setSEQUENCIA is called.
   */
  public LogFolha(String TIPFOLHA, BigDecimal TIPERRO, Timestamp REFERENCIA, BigDecimal CODERRO,
      BigDecimal CODEMP, BigDecimal CODFUNC) {
    this.TIPFOLHA = TIPFOLHA;
    PROBLEMA = null;
    TABELATESTE = null;
    CODANA = null;
    CODUSUDISMISS = null;
    STRACE = null;
    SEQUENCIA = null;
    this.TIPERRO = TIPERRO;
    this.REFERENCIA = REFERENCIA;
    DISMISS = null;
    this.CODERRO = CODERRO;
    this.CODEMP = CODEMP;
    this.CODFUNC = CODFUNC;
    DTHR = null;
    PARAMS = null;
  }

  public LogFolha(String TIPFOLHA, String PROBLEMA, String TABELATESTE, BigDecimal CODANA,
      BigDecimal CODUSUDISMISS, String STRACE, BigDecimal SEQUENCIA, BigDecimal TIPERRO,
      Timestamp REFERENCIA, String DISMISS, BigDecimal CODERRO, BigDecimal CODEMP, BigDecimal CODFUNC,
      Timestamp DTHR, String PARAMS) {
    this.TIPFOLHA = TIPFOLHA;
    this.PROBLEMA = PROBLEMA;
    this.TABELATESTE = TABELATESTE;
    this.CODANA = CODANA;
    this.CODUSUDISMISS = CODUSUDISMISS;
    this.STRACE = STRACE;
    this.SEQUENCIA = SEQUENCIA;
    this.TIPERRO = TIPERRO;
    this.REFERENCIA = REFERENCIA;
    this.DISMISS = DISMISS;
    this.CODERRO = CODERRO;
    this.CODEMP = CODEMP;
    this.CODFUNC = CODFUNC;
    this.DTHR = DTHR;
    this.PARAMS = PARAMS;
  }

  /**
   * Matches six key columns but not SEQUENCIA, so several rows may qualify; only the first row the
   * query returns is read, and null comes back when none matches. The key arguments themselves,
   * not the row's columns, fill those fields of the result.
   */
  public static LogFolha findByPK(JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC, String TIPFOLHA,
      Timestamp REFERENCIA, BigDecimal CODERRO, BigDecimal TIPERRO) throws Exception {
    LogFolha obj = null;
    NativeSql sql = null;
    ResultSet rs = null;
    try {
      sql = new NativeSql(jdbc);
      sql.appendSql(
          "SELECT * FROM LOGFOLHA WHERE TIPFOLHA=:TIPFOLHA AND TIPERRO=:TIPERRO AND REFERENCIA=:REFERENCIA AND CODERRO=:CODERRO AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC");
      sql.setNamedParameter("TIPFOLHA", TIPFOLHA);
      sql.setNamedParameter("TIPERRO", TIPERRO);
      sql.setNamedParameter("REFERENCIA", REFERENCIA);
      sql.setNamedParameter("CODERRO", CODERRO);
      sql.setNamedParameter("CODEMP", CODEMP);
      sql.setNamedParameter("CODFUNC", CODFUNC);
      rs = sql.executeQuery();
      if (rs.next()) {
        String PROBLEMA = rs.getString("PROBLEMA");
        String TABELATESTE = rs.getString("TABELATESTE");
        BigDecimal CODANA = rs.getBigDecimal("CODANA");
        BigDecimal CODUSUDISMISS = rs.getBigDecimal("CODUSUDISMISS");
        String STRACE = rs.getString("STRACE");
        String DISMISS = rs.getString("DISMISS");
        Timestamp DTHR = rs.getTimestamp("DTHR");
        String PARAMS = rs.getString("PARAMS");
        BigDecimal SEQUENCIA = rs.getBigDecimal("SEQUENCIA");
        obj = new LogFolha(TIPFOLHA, PROBLEMA, TABELATESTE, CODANA, CODUSUDISMISS, STRACE, SEQUENCIA,
            TIPERRO, REFERENCIA, DISMISS, CODERRO, CODEMP, CODFUNC, DTHR, PARAMS);
      }
    } catch (Exception e) {
      // Rethrows unchanged; the catch sits only alongside the finally block that releases the
      // result set and statement.
      throw e;
    } finally {
      DBUtils.closeConnections(rs, sql);
    }
    return obj;
  }

  /**
   * Uses only its arguments, never this object's fields, and reports whether at least one row
   * matches all seven key columns.
   */
  public boolean existsByPK(JdbcWrapper jdbc, String TIPFOLHA, BigDecimal SEQUENCIA, BigDecimal TIPERRO,
      Timestamp REFERENCIA, BigDecimal CODERRO, BigDecimal CODEMP, BigDecimal CODFUNC) throws Exception {
    NativeSql sql = null;
    ResultSet rs = null;
    try {
      sql = new NativeSql(jdbc);
      sql.appendSql(
          "SELECT TIPFOLHA FROM LOGFOLHA WHERE TIPFOLHA=:TIPFOLHA AND SEQUENCIA=:SEQUENCIA AND TIPERRO=:TIPERRO AND REFERENCIA=:REFERENCIA AND CODERRO=:CODERRO AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC");
      sql.setNamedParameter("TIPFOLHA", TIPFOLHA);
      sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
      sql.setNamedParameter("TIPERRO", TIPERRO);
      sql.setNamedParameter("REFERENCIA", REFERENCIA);
      sql.setNamedParameter("CODERRO", CODERRO);
      sql.setNamedParameter("CODEMP", CODEMP);
      sql.setNamedParameter("CODFUNC", CODFUNC);
      rs = sql.executeQuery();
      // The finally block still closes the result set after this value is computed.
      return rs.next();
    } catch (Exception e) {
      throw e;
    } finally {
      DBUtils.closeConnections(rs, sql);
    }
  }

  /**
   * The where text is appended verbatim after WHERE, so it must be a complete condition whose
   * :name placeholders match the keys of params. params must not be null, because its size is
   * read. No match yields an empty list, not null.
   */
  public static List<LogFolha> findByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params)
      throws Exception {
    NativeSql sql = null;
    ResultSet rs = null;
    List<LogFolha> list = null;
    try {
      sql = new NativeSql(jdbc);
      sql.appendSql("SELECT * FROM LOGFOLHA WHERE " + where);
      // The size check only skips the binding loop; an empty map still runs the query, which then
      // needs a where text with no placeholders.
      if (params.size() > 0) {
        for (String param : params.keySet()) {
          sql.setNamedParameter(param, params.get(param));
        }
      }
      list = new ArrayList<LogFolha>();
      rs = sql.executeQuery();
      // Every column is read from the row here, unlike findByPK, because the caller's condition
      // need not fix any of them.
      while (rs.next()) {
        String TIPFOLHA = rs.getString("TIPFOLHA");
        String PROBLEMA = rs.getString("PROBLEMA");
        String TABELATESTE = rs.getString("TABELATESTE");
        BigDecimal CODANA = rs.getBigDecimal("CODANA");
        BigDecimal CODUSUDISMISS = rs.getBigDecimal("CODUSUDISMISS");
        String STRACE = rs.getString("STRACE");
        BigDecimal SEQUENCIA = rs.getBigDecimal("SEQUENCIA");
        BigDecimal TIPERRO = rs.getBigDecimal("TIPERRO");
        Timestamp REFERENCIA = rs.getTimestamp("REFERENCIA");
        String DISMISS = rs.getString("DISMISS");
        BigDecimal CODERRO = rs.getBigDecimal("CODERRO");
        BigDecimal CODEMP = rs.getBigDecimal("CODEMP");
        BigDecimal CODFUNC = rs.getBigDecimal("CODFUNC");
        Timestamp DTHR = rs.getTimestamp("DTHR");
        String PARAMS = rs.getString("PARAMS");
        LogFolha obj = new LogFolha(TIPFOLHA, PROBLEMA, TABELATESTE, CODANA, CODUSUDISMISS, STRACE,
            SEQUENCIA, TIPERRO, REFERENCIA, DISMISS, CODERRO, CODEMP, CODFUNC, DTHR, PARAMS);
        list.add(obj);
      }
    } catch (Exception e) {
      throw e;
    } finally {
      DBUtils.closeConnections(rs, sql);
    }
    return list;
  }

  public void saveOrUpdate(JdbcWrapper jdbc) throws Exception {
    // Runs first so that a null key part fails before any query is sent.
    validatePK();
    // The lookup matches on all seven key columns, SEQUENCIA included, so a row that differs from
    // this object only in SEQUENCIA does not count as existing and leads to insert rather than
    // updateByPK.
    if (!existsByPK(jdbc, TIPFOLHA, SEQUENCIA, TIPERRO, REFERENCIA, CODERRO, CODEMP, CODFUNC)) {
      insert(jdbc);
    } else {
      updateByPK(jdbc);
    }
  }

  /**
   * All seven key fields must be non-null; otherwise the message lists each key value, with null
   * shown for the missing ones. The result of SKError.registry under code PES_E01550 is then cast
   * to IllegalArgumentException and thrown.
   */
  public void validatePK() throws Exception {
    if (TIPFOLHA == null || SEQUENCIA == null || TIPERRO == null || REFERENCIA == null || CODERRO == null
        || CODEMP == null || CODFUNC == null) {
      throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01550",
          new IllegalArgumentException(
              "Erro ao realizar operação. Motivo: Elemento da PK não pode ser nulo. [TIPFOLHA: "
                  + TIPFOLHA + " | " + "SEQUENCIA" + ": " + SEQUENCIA + " | " + "TIPERRO" + ": "
                  + TIPERRO + " | " + "REFERENCIA" + ": " + REFERENCIA + " | " + "CODERRO" + ": "
                  + CODERRO + " | " + "CODEMP" + ": " + CODEMP + " | " + "CODFUNC" + ": " + CODFUNC + "]"));
    }
  }

  /**
   * Writes all fifteen columns, null ones included, and does not call validatePK, so a null key
   * part reaches the database as is.
   */
  public void insert(JdbcWrapper jdbc) throws Exception {
    NativeSql sql = null;
    try {
      sql = new NativeSql(jdbc);
      sql.appendSql("INSERT INTO LOGFOLHA(TIPFOLHA, PROBLEMA, TABELATESTE, CODANA, ");
      sql.appendSql("CODUSUDISMISS, STRACE, SEQUENCIA, TIPERRO, REFERENCIA, ");
      sql.appendSql("DISMISS, CODERRO, CODEMP, CODFUNC, DTHR, ");
      sql.appendSql("PARAMS) VALUES(:TIPFOLHA, :PROBLEMA, :TABELATESTE, :CODANA, ");
      sql.appendSql(":CODUSUDISMISS, :STRACE, :SEQUENCIA, :TIPERRO, :REFERENCIA, ");
      sql.appendSql(":DISMISS, :CODERRO, :CODEMP, :CODFUNC, :DTHR, ");
      sql.appendSql(":PARAMS)");
      sql.setNamedParameter("TIPFOLHA", TIPFOLHA);
      sql.setNamedParameter("PROBLEMA", PROBLEMA);
      sql.setNamedParameter("TABELATESTE", TABELATESTE);
      sql.setNamedParameter("CODANA", CODANA);
      sql.setNamedParameter("CODUSUDISMISS", CODUSUDISMISS);
      sql.setNamedParameter("STRACE", STRACE);
      sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
      sql.setNamedParameter("TIPERRO", TIPERRO);
      sql.setNamedParameter("REFERENCIA", REFERENCIA);
      sql.setNamedParameter("DISMISS", DISMISS);
      sql.setNamedParameter("CODERRO", CODERRO);
      sql.setNamedParameter("CODEMP", CODEMP);
      sql.setNamedParameter("CODFUNC", CODFUNC);
      sql.setNamedParameter("DTHR", DTHR);
      sql.setNamedParameter("PARAMS", PARAMS);
      // Any database error from the statement propagates to the caller after the finally block
      // closes it.
      sql.executeUpdate();
    } catch (Exception e) {
      throw e;
    } finally {
      DBUtils.closeConnections(sql);
    }
  }

  /**
   * The same named parameters appear in both SET and WHERE, so the key columns are rewritten with
   * the very values they are matched on; this method cannot move a row to a new key. The update
   * count is not checked, so when no row matches, nothing changes and no error is raised.
   */
  public void updateByPK(JdbcWrapper jdbc) throws Exception {
    NativeSql sql = null;
    try {
      sql = new NativeSql(jdbc);
      sql.appendSql(
          "UPDATE LOGFOLHA SET TIPFOLHA=:TIPFOLHA, PROBLEMA=:PROBLEMA, TABELATESTE=:TABELATESTE, CODANA=:CODANA, ");
      sql.appendSql(
          "CODUSUDISMISS=:CODUSUDISMISS, STRACE=:STRACE, SEQUENCIA=:SEQUENCIA, TIPERRO=:TIPERRO, REFERENCIA=:REFERENCIA, ");
      sql.appendSql("DISMISS=:DISMISS, CODERRO=:CODERRO, CODEMP=:CODEMP, CODFUNC=:CODFUNC, DTHR=:DTHR, ");
      sql.appendSql(
          "PARAMS=:PARAMS WHERE TIPFOLHA=:TIPFOLHA AND SEQUENCIA=:SEQUENCIA AND TIPERRO=:TIPERRO AND REFERENCIA=:REFERENCIA AND CODERRO=:CODERRO AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC");
      sql.setNamedParameter("TIPFOLHA", TIPFOLHA);
      sql.setNamedParameter("PROBLEMA", PROBLEMA);
      sql.setNamedParameter("TABELATESTE", TABELATESTE);
      sql.setNamedParameter("CODANA", CODANA);
      sql.setNamedParameter("CODUSUDISMISS", CODUSUDISMISS);
      sql.setNamedParameter("STRACE", STRACE);
      sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
      sql.setNamedParameter("TIPERRO", TIPERRO);
      sql.setNamedParameter("REFERENCIA", REFERENCIA);
      sql.setNamedParameter("DISMISS", DISMISS);
      sql.setNamedParameter("CODERRO", CODERRO);
      sql.setNamedParameter("CODEMP", CODEMP);
      sql.setNamedParameter("CODFUNC", CODFUNC);
      sql.setNamedParameter("DTHR", DTHR);
      sql.setNamedParameter("PARAMS", PARAMS);
      sql.executeUpdate();
    } catch (Exception e) {
      throw e;
    } finally {
      DBUtils.closeConnections(sql);
    }
  }

  /**
   * Deletes by this object's current seven key fields; validatePK is not called, and no error
   * arises when no row matches.
   */
  public void deleteByPK(JdbcWrapper jdbc) throws Exception {
    NativeSql sql = null;
    try {
      sql = new NativeSql(jdbc);
      sql.appendSql(
          "DELETE FROM LOGFOLHA WHERE TIPFOLHA=:TIPFOLHA AND SEQUENCIA=:SEQUENCIA AND TIPERRO=:TIPERRO AND REFERENCIA=:REFERENCIA AND CODERRO=:CODERRO AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC");
      sql.setNamedParameter("TIPFOLHA", TIPFOLHA);
      sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
      sql.setNamedParameter("TIPERRO", TIPERRO);
      sql.setNamedParameter("REFERENCIA", REFERENCIA);
      sql.setNamedParameter("CODERRO", CODERRO);
      sql.setNamedParameter("CODEMP", CODEMP);
      sql.setNamedParameter("CODFUNC", CODFUNC);
      sql.executeUpdate();
    } catch (Exception e) {
      throw e;
    } finally {
      DBUtils.closeConnections(sql);
    }
  }

  /**
   * Follows the same where and params rules as findByCriteria; every row the condition matches is
   * deleted.
   */
  public static void deleteByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params)
      throws Exception {
    NativeSql sql = null;
    try {
      sql = new NativeSql(jdbc);
      sql.appendSql("DELETE FROM LOGFOLHA WHERE " + where);
      if (params.size() > 0) {
        for (String param : params.keySet()) {
          sql.setNamedParameter(param, params.get(param));
        }
      }
      sql.executeUpdate();
    } catch (Exception e) {
      throw e;
    } finally {
      DBUtils.closeConnections(sql);
    }
  }

  public JsonObject toJson() throws Exception {
    // Both timestamps are written with this day/month/year pattern, so their time of day is lost.
    // REFERENCIA, DTHR and any other null field become JSON null through addProperty.
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    JsonObject json = new JsonObject();
    json.addProperty("TIPFOLHA", TIPFOLHA);
    json.addProperty("PROBLEMA", PROBLEMA);
    json.addProperty("TABELATESTE", TABELATESTE);
    json.addProperty("CODANA", CODANA);
    json.addProperty("CODUSUDISMISS", CODUSUDISMISS);
    json.addProperty("STRACE", STRACE);
    json.addProperty("SEQUENCIA", SEQUENCIA);
    json.addProperty("TIPERRO", TIPERRO);
    json.addProperty("REFERENCIA", (REFERENCIA != null ? sdf.format(REFERENCIA) : null));
    json.addProperty("DISMISS", DISMISS);
    json.addProperty("CODERRO", CODERRO);
    json.addProperty("CODEMP", CODEMP);
    json.addProperty("CODFUNC", CODFUNC);
    json.addProperty("DTHR", (DTHR != null ? sdf.format(DTHR) : null));
    json.addProperty("PARAMS", PARAMS);
    return json;
  }

  /**
   * Uses only the given list, not this object; items keep their list order and each is converted
   * by its own toJson.
   */
  public JsonArray toArray(List<LogFolha> list) throws Exception {
    JsonArray array = new JsonArray();
    for (LogFolha item : list) {
      array.add(item.toJson());
    }
    return array;
  }

  /**
   * Reassigns every field from the JSON object, so it replaces the whole state of this instance,
   * key included.
   */
  public void FromJson(JsonObject json) throws Exception {
    TIPFOLHA = JsonUtils.getString(json, "TIPFOLHA");
    PROBLEMA = JsonUtils.getString(json, "PROBLEMA");
    TABELATESTE = JsonUtils.getString(json, "TABELATESTE");
    CODANA = JsonUtils.getBigDecimal(json, "CODANA");
    CODUSUDISMISS = JsonUtils.getBigDecimal(json, "CODUSUDISMISS");
    STRACE = JsonUtils.getString(json, "STRACE");
    SEQUENCIA = JsonUtils.getBigDecimal(json, "SEQUENCIA");
    TIPERRO = JsonUtils.getBigDecimal(json, "TIPERRO");
    REFERENCIA = JsonUtils.getTimestamp(json, "REFERENCIA");
    DISMISS = JsonUtils.getString(json, "DISMISS");
    CODERRO = JsonUtils.getBigDecimal(json, "CODERRO");
    CODEMP = JsonUtils.getBigDecimal(json, "CODEMP");
    CODFUNC = JsonUtils.getBigDecimal(json, "CODFUNC");
    DTHR = JsonUtils.getTimestamp(json, "DTHR");
    PARAMS = JsonUtils.getString(json, "PARAMS");
  }

  public String getTIPFOLHA() {
    return TIPFOLHA;
  }

  public String getPROBLEMA() {
    return PROBLEMA;
  }

  public String getTABELATESTE() {
    return TABELATESTE;
  }

  public BigDecimal getCODANA() {
    return CODANA;
  }

  public BigDecimal getCODUSUDISMISS() {
    return CODUSUDISMISS;
  }

  public String getSTRACE() {
    return STRACE;
  }

  public BigDecimal getSEQUENCIA() {
    return SEQUENCIA;
  }

  public BigDecimal getTIPERRO() {
    return TIPERRO;
  }

  public Timestamp getREFERENCIA() {
    return REFERENCIA;
  }

  public String getDISMISS() {
    return DISMISS;
  }

  public BigDecimal getCODERRO() {
    return CODERRO;
  }

  public BigDecimal getCODEMP() {
    return CODEMP;
  }

  public BigDecimal getCODFUNC() {
    return CODFUNC;
  }

  public Timestamp getDTHR() {
    return DTHR;
  }

  public String getPARAMS() {
    return PARAMS;
  }

  public void setTIPFOLHA(String TIPFOLHA) {
    this.TIPFOLHA = TIPFOLHA;
  }

  public void setPROBLEMA(String PROBLEMA) {
    this.PROBLEMA = PROBLEMA;
  }

  public void setTABELATESTE(String TABELATESTE) {
    this.TABELATESTE = TABELATESTE;
  }

  public void setCODANA(BigDecimal CODANA) {
    this.CODANA = CODANA;
  }

  public void setCODUSUDISMISS(BigDecimal CODUSUDISMISS) {
    this.CODUSUDISMISS = CODUSUDISMISS;
  }

  public void setSTRACE(String STRACE) {
    this.STRACE = STRACE;
  }

  /**
   * Must be called after the six-argument constructor, which leaves SEQUENCIA null, before
   * saveOrUpdate, updateByPK or deleteByPK can address a row.
   */
  public void setSEQUENCIA(BigDecimal SEQUENCIA) {
    this.SEQUENCIA = SEQUENCIA;
  }

  public void setTIPERRO(BigDecimal TIPERRO) {
    this.TIPERRO = TIPERRO;
  }

  public void setREFERENCIA(Timestamp REFERENCIA) {
    this.REFERENCIA = REFERENCIA;
  }

  public void setDISMISS(String DISMISS) {
    this.DISMISS = DISMISS;
  }

  public void setCODERRO(BigDecimal CODERRO) {
    this.CODERRO = CODERRO;
  }

  public void setCODEMP(BigDecimal CODEMP) {
    this.CODEMP = CODEMP;
  }

  public void setCODFUNC(BigDecimal CODFUNC) {
    this.CODFUNC = CODFUNC;
  }

  public void setDTHR(Timestamp DTHR) {
    this.DTHR = DTHR;
  }

  public void setPARAMS(String PARAMS) {
    this.PARAMS = PARAMS;
  }

}
