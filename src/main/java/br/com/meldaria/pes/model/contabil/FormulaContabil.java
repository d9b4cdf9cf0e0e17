/*
 * Computes an accounting amount for a payroll entry from a formula row fetched by its code.
 * loadFormula reads the S/N switches and the multiplier for a default and an alternative variant.
 * The setters supply the base amounts and the percentages, and calculate picks one variant and
 * returns the base times the summed percentage. The calls must run in order: construct,
 * loadFormula, the setters, then calculate, which loads nothing itself. checkCondition chooses the
 * variant from the USACONDICAO switch and the eSocial category, and releaseResources empties most
 * fields, after which calculate cannot run.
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
import java.util.ArrayList;
import java.util.List;

/**
 * Fields are mutated without synchronization, so sharing one instance across threads needs
 * external locking.
 */
public class FormulaContabil {
  /**
   * Key for the query in loadFormula; set only in the constructor and cleared by releaseResources.
   */
  private BigDecimal formId;

  // Valores informados pelos setters antes do cálculo
  private BigDecimal totbas;          // TOTAL
  /**
   * Added to the base only when the incorporation switch is S, while the LICGEST, LICGEST13 and
   * AFASTPARTEMP amounts below are subtracted when their switch is S.
   */
  private BigDecimal incorpora;       // INCORPORACAO
  private BigDecimal medias;          // MEDIAS
  private BigDecimal valorLicGest;    // LICGEST
  private BigDecimal valorLicGest13;  // LICGEST13
  private BigDecimal valorAfastPartEmp; // AFASTPARTEMP

  // Atributos da formula
  private String incorporacao;
  /**
   * Each switch applies its term only when it holds exactly S; any other value, including null,
   * leaves the term out, since every test is "S".equals(...).
   */
  private String tercoFerias; 
  /**
   * Null or BigDecimal.ZERO skips the multiplication and leaves the base unchanged.
   */
  private BigDecimal multiplicador; // Valor que deve ser multiplicado
  private String fgts; 
  private String inss;
  private String inss13;
  private String grps; 
  private String segu; 
  /**
   * Has effect only together with segu: when both are S, FAP times SEGU is added instead of SEGU
   * alone.
   */
  private String fap;
  private String rat;
  private String licGest;
  private String licGest13;
  private String afastPartEmp;
  private String pis;

  // Atributos da formula alternativa
  private String incorporacao_2;
  private String tercoFerias_2; 
  private BigDecimal multiplicador_2; // Valor que deve ser multiplicado
  private String fgts_2; 
  private String inss_2;
  private String inss13_2;
  private String grps_2; 
  private String segu_2; 
  private String fap_2;
  private String rat_2;
  private String licGest_2;
  private String licGest13_2;
  private String afastPartEmp_2;
  private String pis_2;

  
  // Percentuais informados pelos setters antes do cálculo
  private BigDecimal valorFgts;
  private BigDecimal valorInss;
  private BigDecimal valorInss13;
  private BigDecimal valorGrps;
  private BigDecimal valorSegu;
  private BigDecimal valorFap;
  private BigDecimal valorRat;
  private BigDecimal valorPis;

  /**
   * True only when USACONDICAO is S; it stays false without loadFormula, so the default formula is
   * then always used.
   */
  private boolean temCondicao;
          
  /**
   * Compared with validCategs only when temCondicao is true; null is never in that list, so an
   * unset category selects the default formula.
   */
  private BigDecimal codCategEsocial;
  private List<BigDecimal> validCategs;
  

  /**
   * Input amounts start at zero so the base sum works without any setter call, while the
   * percentages stay null and are skipped; the formula row is not read here.
   */
  public FormulaContabil(BigDecimal formId) {
    this.formId = formId;
    this.totbas = BigDecimal.ZERO;
    this.incorpora = BigDecimal.ZERO;
    this.medias = BigDecimal.ZERO;
    this.valorLicGest = BigDecimal.ZERO;
    this.valorLicGest13 = BigDecimal.ZERO;
    this.valorAfastPartEmp = BigDecimal.ZERO;

    initCategs();
  }

  /**
   * Example: with USACONDICAO S and category 103 the alternative formula runs; with category 101
   * or no category set, the default formula runs.
   */
  public BigDecimal calculate() {
    if (checkCondition()) {
      return defaultCalculation();
    }
    return alternativeCalculation();
  }

  /**
   * Reads only the first row for formId and copies each column into its field; if there is no row,
   * it throws the PES_E01293 error built by SKError.registry. Any failure is printed and rethrown,
   * and the finally block closes the session handle, statement, result set and JDBC session
   * whether or not the read succeeded.
   */
  public void loadFormula() throws Exception {
    NativeSql sql = null;
    ResultSet res = null;
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    try {
      hnd = JapeSession.open();
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();
      JdbcWrapperFolha.openSession(jdbc);
      sql = new NativeSql(jdbc);
      sql.appendSql("SELECT * FROM TFPCTBFOR WHERE FORMID = :FORMID");
      sql.setNamedParameter("FORMID", this.formId);
      res = sql.executeQuery();
      // An empty result leaves every formula field untouched and aborts through the throw below.
      if (!res.next()) {
        throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01293",
            new Exception("Não foi possível encontrar a fórmula contábil de código " + formId));
      } else {
        this.incorporacao = res.getString("INCORPORACAO");
        this.tercoFerias = res.getString("TERCOFERIAS");
        this.multiplicador = res.getBigDecimal("MULTIPLICADOR");
        this.fgts = res.getString("PERFGTS");
        this.inss = res.getString("PERINSS");
        this.inss13 = res.getString("PERINSS13");
        this.grps = res.getString("PERGRPS");
        this.segu = res.getString("PERSEGU");
        this.fap = res.getString("PERFAP");
        this.rat = res.getString("PERRAT");
        this.licGest = res.getString("LICGEST");
        this.licGest13 = res.getString("LICGEST13");
        this.afastPartEmp = res.getString("AFASTPARTEMP");
        this.pis = res.getString("PERPIS");
        // Only exactly S enables the condition; null or N leaves temCondicao false.
        this.temCondicao = "S".equals(res.getString("USACONDICAO")); 
        this.incorporacao_2 = res.getString("INCORPORACAO_2");
        this.tercoFerias_2 = res.getString("TERCOFERIAS_2");
        this.multiplicador_2 = res.getBigDecimal("MULTIPLICADOR_2");
        this.fgts_2 = res.getString("PERFGTS_2");
        this.inss_2 = res.getString("PERINSS_2");
        this.inss13_2 = res.getString("PERINSS13_2");
        this.grps_2 = res.getString("PERGRPS_2");
        this.segu_2 = res.getString("PERSEGU_2");
        this.fap_2 = res.getString("PERFAP_2");
        this.pis_2 = res.getString("PERPIS_2");
        this.rat_2 = res.getString("PERRAT_2");
        this.licGest_2 = res.getString("LICGEST_2");
        this.licGest13_2 = res.getString("LICGEST13_2");
        this.afastPartEmp_2 = res.getString("AFASTPARTEMP_2");
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } finally {
      JapeSession.close(hnd);
      // The null checks cover failures that happen before the statement or the query was created.
      if (sql != null) {
        NativeSql.releaseResources(sql);
        sql = null;
      }
      if (res != null) {
        res.close();
        res = null;
      }
      if (jdbc != null) {
        JdbcWrapper.closeSession(jdbc);
      }
    }
  }

  /**
   * Nulls the inputs, switches and percentages, including totbas, so a later calculate throws
   * NullPointerException at totbas.add; validCategs, temCondicao and codCategEsocial are kept.
   */
  public void releaseResources() {
    this.formId = null;
    this.totbas = null;
    this.incorpora = null;
    this.valorLicGest = null;
    this.valorLicGest13 = null;
    this.valorAfastPartEmp = null;
    this.medias = null;
    this.incorporacao = null;
    this.tercoFerias = null;
    this.multiplicador = null;
    this.fgts = null;
    this.inss = null;
    this.inss13 = null;
    this.grps = null;
    this.segu = null;
    this.fap = null;
    this.rat = null;
    this.licGest = null;
    this.licGest13 = null;
    this.afastPartEmp = null;
    this.valorFgts = null;
    this.valorInss = null;
    this.valorInss13 = null;
    this.valorGrps = null;
    this.valorSegu = null;
    this.valorFap = null;
    this.valorRat = null;
    this.valorPis = null;
    this.incorporacao_2 = null;
    this.tercoFerias_2 = null;
    this.multiplicador_2 = null;
    this.fgts_2 = null;
    this.inss_2 = null;
    this.inss13_2 = null;
    this.grps_2 = null;
    this.segu_2 = null;
    this.fap_2 = null;
    this.rat_2 = null;
    this.licGest_2 = null;
    this.licGest13_2 = null;
    this.afastPartEmp_2 = null;
  }

  public BigDecimal getTotbas() {
    return this.totbas;
  }

  public BigDecimal getIncorpora() {
    return this.incorpora;
  }

  public BigDecimal getMedias() {
    return this.medias;
  }

  public BigDecimal getValorLicGest() {
    return this.valorLicGest;
  }

  public BigDecimal getValorLicGest13() {
    return this.valorLicGest13;
  }

  public BigDecimal getValorAfastPartEmp() {
    return this.valorAfastPartEmp;
  }

  /**
   * Setting totbas or medias to null makes calculate throw, since both are added with no null
   * check; the other four inputs are checked for null only when their switch is S.
   */
  public void setTotbas(BigDecimal totbas) {
    this.totbas = totbas;
  }

  public void setIncorpora(BigDecimal incorpora) {
    this.incorpora = incorpora;
  }

  public void setMedias(BigDecimal medias) {
    this.medias = medias;
  }

  public void setValorLicGest(BigDecimal valorLicGest) {
    this.valorLicGest = valorLicGest;
  }

  public void setValorLicGest13(BigDecimal valorLicGest13) {
    this.valorLicGest13 = valorLicGest13;
  }

  public void setValorAfastPartEmp(BigDecimal valorAfastPartEmp) {
    this.valorAfastPartEmp = valorAfastPartEmp;
  }

  public BigDecimal getValorFgts() {
    return this.valorFgts;
  }

  public BigDecimal getValorInss() {
    return this.valorInss;
  }

  public BigDecimal getValorInss13() {
    return this.valorInss13;
  }

  public BigDecimal getValorGrps() {
    return this.valorGrps;
  }

  public BigDecimal getValorSegu() {
    return this.valorSegu;
  }

  public BigDecimal getValorFap() {
    return this.valorFap;
  }

  public BigDecimal getValorRat() {
    return this.valorRat;
  }

  public BigDecimal getValorPis() {
    return this.valorPis;
  }

  /**
   * Each percentage is given in percent units and used only when the matching switch loaded by
   * loadFormula is S.
   */
  public void setValorFgts(BigDecimal valorFgts) {
    this.valorFgts = valorFgts;
  }

  public void setValorInss(BigDecimal valorInss) {
    this.valorInss = valorInss;
  }

  public void setValorInss13(BigDecimal valorInss13) {
    this.valorInss13 = valorInss13;
  }

  public void setValorGrps(BigDecimal valorGrps) {
    this.valorGrps = valorGrps;
  }

  public void setValorSegu(BigDecimal valorSegu) {
    this.valorSegu = valorSegu;
  }

  public void setValorFap(BigDecimal valorFap) {
    this.valorFap = valorFap;
  }

  public void setValorRat(BigDecimal valorRat) {
    this.valorRat = valorRat;
  }

  public void setValorPis(BigDecimal valorPis) {
    this.valorPis = valorPis;
  }

  /**
   * Read only by checkCondition, and only when the loaded formula has USACONDICAO S.
   */
  public void setCodCategEsocial(BigDecimal codCategEsocial) {
    this.codCategEsocial = codCategEsocial;
  }

  /**
   * The base is totbas plus medias, adjusted by the switched amounts, raised by one third when
   * TERCOFERIAS is S, then scaled by the multiplier. The result is that base times the switched
   * percentages summed and divided by 100. Example: base 1000 with terço S gives 1333.3333333000;
   * with FGTS 8 and INSS 20 switched on, the sum 28 becomes 0.28, giving about 373.33.
   */
  private BigDecimal defaultCalculation() { // Formula padrão
    BigDecimal valorBase = this.totbas.add(this.medias);
    BigDecimal valorPercentual = BigDecimal.ZERO;

    //Calcula base
    if ("S".equals(this.incorporacao) && this.incorpora != null) {
      valorBase = valorBase.add(this.incorpora);
    }
    if ("S".equals(this.licGest) && this.valorLicGest != null) {
      valorBase = valorBase.subtract(this.valorLicGest);
    }
    if ("S".equals(this.licGest13) && this.valorLicGest13 != null) {
      valorBase = valorBase.subtract(this.valorLicGest13);
    }
    if ("S".equals(this.afastPartEmp) && this.valorAfastPartEmp != null) {
      valorBase = valorBase.subtract(this.valorAfastPartEmp);
    }
    // The one-third increase uses a fixed ten-decimal factor, so 300 becomes 399.99999999 rather
    // than exactly 400.
    if ("S".equals(this.tercoFerias)) {
      valorBase = valorBase.multiply(BigDecimal.valueOf(1.3333333333));
    }
    if (this.multiplicador != null && !this.multiplicador.equals(BigDecimal.ZERO)) {
      valorBase = valorBase.multiply(this.multiplicador);
    } 

    //Calcula soma dos percentuais
  	if ("S".equals(this.fgts) && this.valorFgts != null) {
      valorPercentual = valorPercentual.add(this.valorFgts);
    }
  	if ("S".equals(this.inss) && this.valorInss != null) {
      valorPercentual = valorPercentual.add(this.valorInss);
    }
  	if ("S".equals(this.inss13) && this.valorInss13 != null) {
      valorPercentual = valorPercentual.add(this.valorInss13);
    }
  	if ("S".equals(this.grps) && this.valorGrps != null) {
      valorPercentual = valorPercentual.add(this.valorGrps);
    }
    // Example: SEGU 2 with FAP 1.5 adds 3.0; with fap not S or valorFap null it adds 2.
    if ("S".equals(this.segu) && this.valorSegu != null) {
      if ("S".equals(this.fap) && this.valorFap != null) {
        valorPercentual = valorPercentual.add(this.valorFap.multiply(this.valorSegu));
      } else {
        valorPercentual = valorPercentual.add(this.valorSegu);
      }
    }
  	if ("S".equals(this.rat) && this.valorRat != null) {
      valorPercentual = valorPercentual.add(this.valorRat);
    }
    if ("S".equals(this.pis) && this.valorPis != null) {
      valorPercentual = valorPercentual.add(this.valorPis);
    }

    // When no percentage was added the sum stays at ZERO and is replaced by ONE, so the adjusted
    // base is returned as is; this is also what happens when loadFormula was never called.
    // Dividing by 100 always terminates, so divide without a MathContext does not throw here.
    if (valorPercentual.equals(BigDecimal.ZERO)) {
      valorPercentual = BigDecimal.ONE;
    } else {
      valorPercentual = valorPercentual.divide(BigDecimal.valueOf(100L));
    }

    return valorBase.multiply(valorPercentual);
  }

  /**
   * Mirrors defaultCalculation step for step but reads the _2 switches and multiplier; the inputs
   * and percentages are shared, so only which terms apply can differ.
   */
  private BigDecimal alternativeCalculation() { // Formula alternativa caso não seja atendida a condição
    BigDecimal valorBase = this.totbas.add(this.medias);
    BigDecimal valorPercentual = BigDecimal.ZERO;

    //Calcula base
    if ("S".equals(this.incorporacao_2) && this.incorpora != null) {
      valorBase = valorBase.add(this.incorpora);
    }
    if ("S".equals(this.licGest_2) && this.valorLicGest != null) {
      valorBase = valorBase.subtract(this.valorLicGest);
    }
    if ("S".equals(this.licGest13_2) && this.valorLicGest13 != null) {
      valorBase = valorBase.subtract(this.valorLicGest13);
    }
    if ("S".equals(this.afastPartEmp_2) && this.valorAfastPartEmp != null) {
      valorBase = valorBase.subtract(this.valorAfastPartEmp);
    }
    if ("S".equals(this.tercoFerias_2)) {
      valorBase = valorBase.multiply(BigDecimal.valueOf(1.3333333333));
    }
    if (this.multiplicador_2 != null && !this.multiplicador_2.equals(BigDecimal.ZERO)) {
      valorBase = valorBase.multiply(this.multiplicador_2);
    } 

    //Calcula soma dos percentuais
  	if ("S".equals(this.fgts_2) && this.valorFgts != null) {
      valorPercentual = valorPercentual.add(this.valorFgts);
    }
  	if ("S".equals(this.inss_2) && this.valorInss != null) {
      valorPercentual = valorPercentual.add(this.valorInss);
    }
  	if ("S".equals(this.inss13_2) && this.valorInss13 != null) {
      valorPercentual = valorPercentual.add(this.valorInss13);
    }
  	if ("S".equals(this.grps_2) && this.valorGrps != null) {
      valorPercentual = valorPercentual.add(this.valorGrps);
    }
    if ("S".equals(this.segu_2) && this.valorSegu != null) {
      if ("S".equals(this.fap_2) && this.valorFap != null) {
        valorPercentual = valorPercentual.add(this.valorFap.multiply(this.valorSegu));
      } else {
        valorPercentual = valorPercentual.add(this.valorSegu);
      }
    }
  	if ("S".equals(this.rat_2) && this.valorRat != null) {
      valorPercentual = valorPercentual.add(this.valorRat);
    }
    if ("S".equals(this.pis_2) && this.valorPis != null) {
      valorPercentual = valorPercentual.add(this.valorPis);
    }

    if (valorPercentual.equals(BigDecimal.ZERO)) {
      valorPercentual = BigDecimal.ONE;
    } else {
      valorPercentual = valorPercentual.divide(BigDecimal.valueOf(100L));
    }

    return valorBase.multiply(valorPercentual);
  }

  /**
   * Returns true, selecting the default formula, when no condition is set or the category is not
   * 103, 107 or 108; only a listed category with the condition on selects the alternative.
   */
  private boolean checkCondition() {
    if(this.temCondicao) {
      return !this.validCategs.contains(this.codCategEsocial);
    }
    return true;
  }

  /**
   * Filled once from the constructor; no method of this class changes the list afterwards.
   */
  private void initCategs() {
    validCategs = new ArrayList<>();
    validCategs.add(BigDecimal.valueOf(103L));
    validCategs.add(BigDecimal.valueOf(107L));
    validCategs.add(BigDecimal.valueOf(108L));
  }
}
