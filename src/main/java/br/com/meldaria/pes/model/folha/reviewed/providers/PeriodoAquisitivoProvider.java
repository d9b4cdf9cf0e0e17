/*
 * Reads an employee's vacation acquisition period rows from TFPFER, ordered by SEQUENCIA, and
 * exposes their columns as typed values taken from the current result row res. The constructor's
 * ehRecalculo flag and the diasFerias and diasAbono values choose which period the query matches,
 * so both setters must run before initNativeSql. initNativeSql does not bind the stored codEmp,
 * codFunc or iniFerias, and the setters bind them only once sql exists. So after building the
 * query, the setters must be called again before it runs.
 */
package br.com.meldaria.pes.model.folha.reviewed.providers;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.ContextoFolha;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class PeriodoAquisitivoProvider extends CalculoProvider {

  BigDecimal codEmp;
  BigDecimal codFunc;
  Timestamp iniFerias;
  int diasFerias;
  int diasAbono;
  boolean ehRecalculo;

  /**
   * The mode is fixed here and decides both the query shape and whether setIniFerias does
   * anything.
   */
  public PeriodoAquisitivoProvider(boolean ehRecalculo) {
    this.ehRecalculo = ehRecalculo;
  }

  @Override
  public void initNativeSql() throws Exception {
    // Rebuilding closes the previous statement first, so calling this again after changing
    // diasFerias or diasAbono replaces the query and drops the earlier bindings.
    if (sql != null) {
      closeNativeSql();
    }

    sql = new NativeSql(ContextoFolha.get().getJdbc());
    sql.appendSql("SELECT DTINIAQUI, DTFINAQUI, DTPREVISTA, FALTPER,\n");
    sql.appendSql("ABONOPEC, NUMDIASFER, ABONOINICIO, ADIANTA13SAL,\n");
    sql.appendSql("NUOCOR, REFERENCIA, SEQUENCIA, DTSAIDA, DTLIMGOZFER \n");
    sql.appendSql("FROM TFPFER\n");
    sql.appendSql("WHERE CODEMP=:CODEMP\n");
    sql.appendSql("AND CODFUNC=:CODFUNC\n");
    // The first calculation takes the earliest acquisition period with ATUALFERGOZ 'N', counted by
    // DTFINAQUI, whose rows have no DTSAIDA yet.
    if (!ehRecalculo) {
      sql.appendSql("AND DTFINAQUI = (SELECT MIN(DTFINAQUI) FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND ATUALFERGOZ = 'N'");
      sql.appendSql("\nAND DTSAIDA IS NULL ) AND DTSAIDA IS NULL");
    } else {
      // A recalculation covering a full 30 days (for example 20 vacation plus 10 bonus days) takes
      // the latest period already marked 'S' with DTSAIDA set. Any other sum, such as 15 plus 0,
      // matches rows whose DTSAIDA equals the bound vacation start.
      if (diasFerias + diasAbono == 30) {
        sql.appendSql("AND DTFINAQUI = (SELECT MAX(DTFINAQUI) FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND ATUALFERGOZ = 'S'");
        sql.appendSql("\nAND DTSAIDA IS NOT NULL ) AND DTSAIDA IS NOT NULL");
      } else {
        sql.appendSql("\nAND DTSAIDA = :DTSAIDA ");
      }
    }
    sql.appendSql("\nORDER BY SEQUENCIA");
    sql.setReuseStatements(true);
  }

  @Override
  void releaseResourcesLocal() {
    // Only the keys are cleared; ehRecalculo, diasFerias and diasAbono keep their values for the
    // next build.
    codEmp = null;
    codFunc = null;
    iniFerias = null;
  }

  @Override
  String getProviderName() {
    return null;
  }

  public void setCodEmp(BigDecimal codEmp) {
    this.codEmp = codEmp;
    if (sql != null) {
      sql.setNamedParameter("CODEMP", this.codEmp);
    }
  }

  public void setCodFunc(BigDecimal codFunc) {
    this.codFunc = codFunc;
    if (sql != null) {
      sql.setNamedParameter("CODFUNC", this.codFunc);
    }
  }

  public void setIniFerias(Timestamp iniFerias) {
    // Outside recalculation the call is ignored, because that query has no DTSAIDA parameter.
    if (ehRecalculo) {
      this.iniFerias = iniFerias;
      if (sql != null) {
        sql.setNamedParameter("DTSAIDA", this.iniFerias);
      }
    }
  }

  public void setDiasFerias(int diasFerias) {
    this.diasFerias = diasFerias;
  }

  public void setDiasAbono(int diasAbono) {
    this.diasAbono = diasAbono;
  }

  public Timestamp dtIniAqui() throws Exception {
    return res.getTimestamp("DTINIAQUI");
  }

  public Timestamp dtFinAqui() throws Exception {
    return res.getTimestamp("DTFINAQUI");
  }

  public Timestamp dtPrevista() throws Exception {
    return res.getTimestamp("DTPREVISTA");
  }

  public Timestamp dtSaida() throws Exception {
    return res.getTimestamp("DTSAIDA");
  }

  public Timestamp dtLimGozFer() throws Exception {
    return res.getTimestamp("DTLIMGOZFER");
  }

  public int sequencia() throws Exception {
    return res.getInt("SEQUENCIA");
  }

  public BigDecimal faltasPeriodo() throws Exception {
    return res.getBigDecimal("FALTPER");
  }

  public BigDecimal diasFerias() throws Exception {
    return res.getBigDecimal("NUMDIASFER");
  }

  public BigDecimal diasAbono() throws Exception {
    return res.getBigDecimal("ABONOPEC");
  }

  public boolean temOcorrencia() throws Exception {
    // An occurrence counts only when NUOCOR is neither null nor empty.
    return res.getString("NUOCOR") != null && !res.getString("NUOCOR").isEmpty();
  }

  public String abonoIni() throws Exception {
    return res.getString("ABONOINICIO");
  }

  public String adianta13Sal() throws Exception {
    return res.getString("ADIANTA13SAL");
  }

}
