/*
 * Loads one union's calculation rules from sql/quePrefSind.sql for a company and reference month,
 * and exposes the columns as typed values and flags. initNativeSql binds all four parameters from
 * the constructor values. setCodSind rebinds only the union once the statement exists. Most
 * boolean getters are true only when the column holds one specific letter, so null or any other
 * value gives false. The two suspension getters instead default to "S" when the column is null.
 * getKey joins company, reference and union.
 */
package br.com.meldaria.pes.model.folha.reviewed.providers;

import br.com.meldaria.pes.model.folha.BibliotecaFolha;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class RegraCalculoProvider extends InMemoryCalculoProvider {

  private String payrollKey;
  BigDecimal codEmp;
  Timestamp referencia;
  BigDecimal codSind;

  public RegraCalculoProvider(String payrollKey, BigDecimal codEmp, Timestamp referencia, BigDecimal codSind) {
    this.codEmp = codEmp;
    this.referencia = referencia;
    this.codSind = codSind;
    this.payrollKey = payrollKey;
  }

  @Override
  public void initNativeSql() throws Exception {
    if (sql != null) {
      closeNativeSql();
    }
    sql = BibliotecaFolha.buildSQL("sql/quePrefSind.sql");
    sql.setReuseStatements(true);
    sql.setNamedParameter("CODEMP", codEmp);
    sql.setNamedParameter("REFERENCIA", referencia);
    // The query gets both the reference and the last moment of its month from
    // TimeUtils.getMonthEnd, so it can bound the rule's validity to that month.
    sql.setNamedParameter("FIMREFERENCIA", TimeUtils.getMonthEnd(referencia));
    sql.setNamedParameter("CODSIND", codSind);
  }

  @Override
  protected Object getKey() {
    // For example, codEmp 1 and codSind 3 give "1;", then the referencia text, then ";3".
    return "" + codEmp + ";" + referencia + ";" + codSind;
  }

  @Override
  public String getProviderName() {
    return "quePrefSindicato";
  }

  @Override
  void releaseResourcesLocal() {
    codEmp = null;
    referencia = null;
    codSind = null;
  }

  @Override
  public String getPayrollKey() {
    return payrollKey;
  }

  public void setCodSind(BigDecimal codSind) {
    // Storing the value keeps getKey and isCodSind in step with the bound parameter. The binding
    // is skipped before initNativeSql, which binds the stored value itself.
    this.codSind = codSind;
    if (sql != null) {
      sql.setNamedParameter("CODSIND", codSind);
    }
  }

  public BigDecimal getCodSind(){
    return this.codSind;
  }

  public BigDecimal semanasPorMes() throws Exception {
    return getBigDecimal("SEMANASPORMES");
  }

  public int codRegCalc() throws Exception {
    // The column is CODPREF, even though the getter is named codRegCalc.
    return getInt("CODPREF");
  }

  public String tipMes() throws Exception {
    return getString("TIPMES");
  }

  public String divisorSalarioHomolognet() throws Exception {
    return getString("DIVHOMOLOGNET");
  }

  public String suspencaoAvosFerias() throws Exception {
    // A null SUSPCONTFER reads as "S"; any stored value, including "N", is returned unchanged.
    return getString("SUSPCONTFER") == null ? "S" : getString("SUSPCONTFER");
  }

  public String suspencaoAvosDecimoTerceiro() throws Exception {
    // The same defaulting as for holidays applies to SUSPCONTDEC.
    return getString("SUSPCONTDEC") == null ? "S" : getString("SUSPCONTDEC");
  }

  public String feriasPorPeriodoAquisitivo() throws Exception {
    return getString("CALCFERPERAQUI");
  }

  public String fevereiro30() throws Exception {
    return getString("FEVEREIRO30");
  }

  public String residuoAdmissao() throws Exception {
    return getString("CALCRESIDUOADM");
  }

  public String decimoTerceiroProjetaDezembro() throws Exception {
    return getString("DECTERCPROJETADEZ");
  }

  public String aplicaPercentualComplementarMensalista() throws Exception {
    return getString("CALCCOMPPERCMEN");
  }

  public String aplicaPercentualComplementarNaoMensalista() throws Exception {
    return getString("CALCCOMPPERC");
  }

  public boolean isCodSind(BigDecimal codSind) {
    // compareTo ignores scale, so 2 and 2.0 match.
    return this.codSind.compareTo(codSind) == 0;
  }

  public boolean ehMesComercial() throws Exception {
    // Only "C" in TIPMES counts, while tipMes returns the raw value.
    return "C".equals(getString("TIPMES"));
  }

  public boolean ehFevereiro30() throws Exception {
    return "S".equals(getString("FEVEREIRO30"));
  }

  public boolean projetaDecimoTerceiroDezembro() throws Exception {
    return "S".equals(getString("DECTERCPROJETADEZ"));
  }

  public boolean opcaoFaltaSeteDias() throws Exception {
    // This flag tests for "F" rather than "S".
    return "F".equals(getString("AVOPCPORFALTAR"));
  }

  public boolean mantemPeriodoAquisitivo() throws Exception {
    return "S".equals(getString("MANTEMPERAQUIS"));
  }

  public boolean usaPeriodoCheioComplementar() throws Exception {
    return "S".equals(getString("PERCHEIOCOMP"));
  }

  public boolean consideraFaltasDescontoDSR() throws Exception {
    return "S".equals(getString("FALTADESCDSR"));
  }

  public boolean apuraReflexoDataDemissao() throws Exception {
    // The demission-date option is marked by "D" in MESPROPAVISO.
    return "D".equals(getString("MESPROPAVISO"));
  }

  public boolean consideraReflexoFeriasPerAquisitivo() throws Exception {
    return "S".equals(getString("APIPORPERIODOAQUI"));
  }

  public boolean calculaResiduoAdmissao() throws Exception {
    return "S".equals(getString("CALCRESIDUOADM"));
  }

  public boolean calculaResiduoAfastamento() throws Exception {
    return "S".equals(getString("CALCRESIDUO"));
  }

  public boolean calculaResiduoRescisao() throws Exception {
    return "S".equals(getString("CALCRESIDUORESC"));
  }

  public boolean calculaResiduoFerias() throws Exception {
    return "S".equals(getString("CALCRESIDUOFER"));
  }

  public boolean getFerProPerAqui() {
    // Unlike the other flags, this one is converted by StringUtils.toBoolean and not by comparing
    // with a letter.
    return StringUtils.toBoolean(getString("FERPROPERAQUI"));
  }

}
