/*
 * Plain mutable holder for one payroll event's accounting data: payroll type, event code,
 * description and type, sequence, cost center, value, formula id, an averages flag and an
 * identification string. It has no logic, and each getter returns its field as last set, null
 * until set.
 */
package br.com.meldaria.pes.model.contabil;

import java.math.BigDecimal;

public class EventoContabilFolha {

  /**
   * Payroll type is kept as text, whereas the event type below is numeric.
   */
  private String tipFol;
  private BigDecimal codEvento;
  private String descrEvento;
  private BigDecimal tipEvento;
  private BigDecimal sequencia;
  private BigDecimal codCenCus;
  /**
   * The event value is stored as given, with no rounding or scale applied.
   */
  private BigDecimal vlrEvento;
  /**
   * Null until setFormulaId is called; nothing here checks or loads the formula.
   */
  private BigDecimal formulaId;
  /**
   * Stored as a String flag exactly as set; no parsing or validation happens in this class.
   */
  private String incSobreMedias;
  private String identificacao;

  public String getTipFol() {
    return tipFol;
  }

  public void setTipFol(String tipFol) {
    this.tipFol = tipFol;
  }

  public BigDecimal getCodEvento() {
    return codEvento;
  }

  public void setCodEvento(BigDecimal codEvento) {
    this.codEvento = codEvento;
  }

  public String getDescrEvento() {
    return descrEvento;
  }

  public void setDescrEvento(String descrEvento) {
    this.descrEvento = descrEvento;
  }

  public BigDecimal getTipEvento() {
    return tipEvento;
  }

  public void setTipEvento(BigDecimal tipEvento) {
    this.tipEvento = tipEvento;
  }

  public BigDecimal getSequencia() {
    return sequencia;
  }

  public void setSequencia(BigDecimal sequencia) {
    this.sequencia = sequencia;
  }

  public BigDecimal getCodCenCus() {
    return codCenCus;
  }

  public void setCodCenCus(BigDecimal codCenCus) {
    this.codCenCus = codCenCus;
  }

  public BigDecimal getVlrEvento() {
    return vlrEvento;
  }

  public void setVlrEvento(BigDecimal vlrEvento) {
    this.vlrEvento = vlrEvento;
  }
  
  public BigDecimal getFormulaId() {
    return formulaId;
  }

  public void setFormulaId(BigDecimal formulaId) {
    this.formulaId = formulaId;
  }
  
  public String getIncSobreMedias() {
    return incSobreMedias;
  }

  public void setIncSobreMedias(String incSobreMedias) {
    this.incSobreMedias = incSobreMedias;
  }
  
  public String getIdentificacao() {
    return identificacao;
  }

  public void setIdentificacao(String identificacao) {
    this.identificacao = identificacao;
  }

}
