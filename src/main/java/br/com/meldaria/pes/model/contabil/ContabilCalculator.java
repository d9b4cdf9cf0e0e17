/*
 * Computes one employee's accounting amounts by loading that employee's fiscal-registration rates
 * and then evaluating FormulaContabil formulas with them. loadProvisionProperties must run first:
 * it runs four dependent queries through one NativeSql and one session. They fetch the
 * registration and accounting group, then the rates for the reference date, then the employee's
 * FGTS administration code, category and employment type, and finally the RAT rate. The caller
 * supplies base amounts such as totBas and medias through setters. After that, calculate can be
 * called once per formula id. releaseResources nulls the keys and loaded rates when the caller is
 * done.
 */
package br.com.meldaria.pes.model.contabil;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class ContabilCalculator {
  
  private BigDecimal codEmp;
  private BigDecimal codFunc;
  private Timestamp dataRef;
  private BigDecimal codRegFis;
  private BigDecimal codGruCtb;
  private BigDecimal totBas;
  private BigDecimal incorpora;
  private BigDecimal medias;
  private BigDecimal licGest;
  private BigDecimal licGest13;
  private BigDecimal afastPartEmp;
  private BigDecimal grps;
  private BigDecimal inss;
  private BigDecimal inss13;
  private BigDecimal segu;
  private BigDecimal fgts;
  private BigDecimal rat;
  private BigDecimal fap;
  private BigDecimal pis;
  private BigDecimal codCategEsocial;
  private BigDecimal fgtsMenor;
  private BigDecimal vinculo;
  
  public ContabilCalculator(BigDecimal codEmp, BigDecimal codFunc, Timestamp dataRef) {
    this.codEmp = codEmp;
    this.codFunc = codFunc;
    this.dataRef = dataRef;
  }
  
  /**
   * Keys and loaded rates are cleared; incorpora, medias, licGest, licGest13, afastPartEmp,
   * codCategEsocial and vinculo keep their values, and reuse needs the keys set again and a fresh
   * load.
   */
  public void releaseResources () {
    codEmp = null;
    codFunc = null;
    dataRef = null;
    totBas = null;
    codRegFis = null;
    codGruCtb = null;
    grps = null;
    inss = null;
    inss13 = null;
    segu = null;
    fgts = null;
    rat = null;
    fap = null;
    pis = null;
    fgtsMenor = null;
  }
  
  /**
   * Each query depends on the previous one, so the order cannot change: codRegFis from the first
   * feeds the second and fourth, and codAdmFgts from the third feeds the fourth.
   */
  public void loadProvisionProperties() throws Exception {
    NativeSql sql = null;
    ResultSet res = null;
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    
    try {
      hnd = JapeSession.open();
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();
      JdbcWrapperFolha.openSession(jdbc);
      
      // CODREGFIS e CODGRUPOCTBZ
      sql = new NativeSql(jdbc);
      sql.appendSql("SELECT ");
      sql.appendSql("EMP.CODREGFIS, ");
      sql.appendSql("FUN.CODGRUPOCTBZ ");
      sql.appendSql("FROM TFPFUN FUN ");
      sql.appendSql("INNER JOIN TFPEMP EMP ON EMP.CODEMP = FUN.CODEMP ");
      sql.appendSql("WHERE FUN.CODEMP = :CODEMP AND FUN.CODFUNC = :CODFUNC");
      sql.setNamedParameter("CODEMP", codEmp);
      sql.setNamedParameter("CODFUNC", codFunc);
      res = sql.executeQuery();
      // No row for the company and employee pair is registered as error PES_E01288 and thrown,
      // leaving the later fields unset.
      if (!res.next())
        throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01288",
          new Exception("Não foi possível carregar CODREGFIS e CODGRUCTB de provisão."));
      this.codRegFis = res.getBigDecimal("CODREGFIS");
      this.codGruCtb = res.getBigDecimal("CODGRUPOCTBZ");
      // Only the SQL text is reset; the named parameters stay bound, which the later queries rely
      // on.
      sql.resetSqlBuf();
      res.close();
      
      // PERCENTUAIS REGISTRO FISCAL
      sql.appendSql("SELECT ");
      // Each rate takes the TFPHFI history value for the reference date as the first argument and
      // the TFPFIS registration value as the fallback.
      sql.appendSql("nullValue(HFI.PERCINSS,FIS.PERCINSS) AS INSS, ");
      sql.appendSql("nullValue(HFI.PERCINSSPATRONAL, FIS.PERCINSSPATRONAL) AS INSS13, ");
      sql.appendSql("nullValue(HFI.TAXAGRPS, FIS.TAXAGRPS) AS GRPS, ");
      sql.appendSql("nullValue(HFI.TAXASEG, FIS.TAXASEG) AS SEGU, ");
      sql.appendSql("nullValue(HFI.PERPAGTOFGTS, FIS.PERPAGTOFGTS) AS FGTS, ");
      sql.appendSql("nullValue(HFI.FATORFAP, FIS.FATORFAP) AS FAP, ");
      sql.appendSql("nullValue(HFI.PERFGTSMENOR, FIS.PERFGTSMENOR) AS FGTS_MENOR, ");
      sql.appendSql("nullValue(HFI.PERCPISFOLHA, FIS.PERCPISFOLHA) AS PIS ");
      sql.appendSql("FROM TFPFIS FIS ");
      // The LEFT JOIN keeps the registration row even when no history row exists for the reference
      // date, so a missing history only leaves the history side null.
      sql.appendSql("LEFT JOIN TFPHFI HFI ON HFI.CODREGFIS = FIS.CODREGFIS AND HFI.REFERENCIA = :REFERENCIA ");
      sql.appendSql("WHERE FIS.CODREGFIS = :CODREGFIS");
      sql.setNamedParameter("CODREGFIS", this.codRegFis);
      sql.setNamedParameter("REFERENCIA", this.dataRef);
      res = sql.executeQuery();
      if (!res.next())
        throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01289",
          new Exception("Não foi possível carregar percentuais do registro fiscal."));
      
      this.grps = res.getBigDecimal("GRPS");
      this.inss = res.getBigDecimal("INSS");
      this.inss13 = res.getBigDecimal("INSS13");
      this.segu = res.getBigDecimal("SEGU");
      this.fgts = res.getBigDecimal("FGTS");
      this.fap = res.getBigDecimal("FAP");
      this.fgtsMenor = res.getBigDecimal("FGTS_MENOR");
      this.pis = res.getBigDecimal("PIS");
      sql.resetSqlBuf();
      res.close();
      
      // RAT
      sql.appendSql("SELECT CODADMFGTS, CODCATEGESOCIAL, VINCULO FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
      res = sql.executeQuery();
      String codAdmFgts = null;
      if (!res.next())
        throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01290",
          new Exception("Não foi possível recuperar a propriedade CODADMFGTS do funcionário."));
      codAdmFgts = res.getString("CODADMFGTS");
      this.codCategEsocial = res.getBigDecimal("CODCATEGESOCIAL");
      this.vinculo = res.getBigDecimal("VINCULO");
      sql.resetSqlBuf();
      res.close();
      
      sql.appendSql("SELECT ");
      // The employee's FGTS administration code selects the RAT column: '02' or '06' gives RAT15,
      // '03' or '07' gives RAT20, '04' or '08' gives RAT25, and any other code, null included,
      // gives 0.
      sql.appendSql("(CASE WHEN :CODADMFGTS IN ('02','06') THEN FIS.RAT15 ");
      sql.appendSql("WHEN :CODADMFGTS IN ('03','07') THEN FIS.RAT20 "); 
      sql.appendSql("WHEN :CODADMFGTS IN ('04','08') THEN FIS.RAT25 ELSE 0 END) AS RAT ");
      sql.appendSql("FROM TFPFIS FIS ");
      // CODREGFIS is still bound from the second query.
      sql.appendSql("WHERE FIS.CODREGFIS = :CODREGFIS");
      sql.setNamedParameter("CODADMFGTS", codAdmFgts);
      res = sql.executeQuery();
      if (!res.next())
        throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01291",
          new Exception("Não foi possível carregar percentual RAT do registro fiscal."));
      this.rat = res.getBigDecimal("RAT");
    } catch (Exception e) {
      e.printStackTrace();
      // The stack trace is printed and the same exception is rethrown, so fields already loaded
      // keep their values.
      throw e;
    } finally {
      // The sessions are closed before the statement and result set are released.
      JapeSession.close(hnd);
      jdbc.closeSession();
      
      if (sql != null) {
        sql.releaseResources(sql);
        sql = null;
      }
      if (res != null) {
        res.close();
        res = null;
      }
    }
  }
  
  /**
   * A formula id of zero skips all formula work and returns BigDecimal.ZERO. Otherwise a new
   * FormulaContabil is loaded, fed the base amounts and rates, and evaluated.
   */
  public BigDecimal calculate(BigDecimal formId) throws Exception {
    BigDecimal result = BigDecimal.ZERO;
    FormulaContabil formula = null;
    if (formId.compareTo(BigDecimal.ZERO) != 0) {
      try {
        formula = new FormulaContabil(formId);
        formula.loadFormula();
        
        formula.setTotbas(totBas);
        formula.setIncorpora(incorpora);
        formula.setMedias(medias);
        // Employment type 55 selects the FGTS_MENOR rate and any other type the normal FGTS rate;
        // vinculo is set only by loadProvisionProperties, so calling this before the load fails
        // here.
        formula.setValorFgts(this.vinculo.compareTo(BigDecimal.valueOf(55)) == 0 ? this.fgtsMenor : this.fgts);
        formula.setValorFap(this.fap);
        formula.setValorGrps(this.grps);
        formula.setValorInss(this.inss);
        formula.setValorInss13(this.inss13);
        formula.setValorRat(this.rat);
        formula.setValorSegu(this.segu);
        formula.setValorLicGest(this.licGest);
        formula.setValorLicGest13(this.licGest13);
        formula.setValorAfastPartEmp(this.afastPartEmp);
        formula.setCodCategEsocial(this.codCategEsocial);
        formula.setValorPis(this.pis);
        
        result = formula.calculate();
      } catch (Exception e) {
        throw e;
      } finally {
        // The formula is released on success and on failure alike, and each call builds its own
        // instance, so nothing carries over between calls.
        formula.releaseResources();
      }
    }
    return result;
  }

  public BigDecimal getCodEmp() {
    return codEmp;
  }

  public BigDecimal getCodFunc() {
    return codFunc;
  }

  public Timestamp getDataRef() {
    return dataRef;
  }

  public BigDecimal getCodRegFis() {
    return codRegFis;
  }

  public BigDecimal getCodGruCtb() {
    return codGruCtb;
  }

  public BigDecimal getTotBas() {
    return totBas;
  }

  public BigDecimal getIncorpora() {
    return incorpora;
  }

  public BigDecimal getMedias() {
    return medias;
  }

  public BigDecimal getLicGest() {
    return licGest;
  }

  public BigDecimal getLicGest13() {
    return licGest13;
  }

  public BigDecimal getAfastPartEmp() {
    return afastPartEmp;
  }

  public void setCodEmp(BigDecimal codEmp) {
    this.codEmp = codEmp;
  }

  public void setCodFunc(BigDecimal codFunc) {
    this.codFunc = codFunc;
  }

  public void setDataRef(Timestamp dataRef) {
    this.dataRef = dataRef;
  }

  public void setCodRegFis(BigDecimal codRegFis) {
    this.codRegFis = codRegFis;
  }

  public void setCodGruCtb(BigDecimal codGruCtb) {
    this.codGruCtb = codGruCtb;
  }

  public void setTotBas(BigDecimal totBas) {
    this.totBas = totBas;
  }

  public void setIncorpora(BigDecimal incorpora) {
    this.incorpora = incorpora;
  }

  public void setMedias(BigDecimal medias) {
    this.medias = medias;
  }

  public void setLicGest(BigDecimal licGest) {
    this.licGest = licGest;
  }

  public void setLicGest13(BigDecimal licGest13) {
    this.licGest13 = licGest13;
  }

  public void setAfastPartEmp(BigDecimal afastPartEmp) {
    this.afastPartEmp = afastPartEmp;
  }
  
}
