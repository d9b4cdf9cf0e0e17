/*
 * Holds settings for one column: its name, a field type string, and flags for ignoring the column,
 * requiring a value and having a default.
 */
package br.com.meldaria.pes.model.folha.domain;

public class PlanilhaTabela {

  private String coluna;
  private String tipCampo;
  private boolean ignorar;
  private boolean valorObrigatorio;
  private boolean valorDefault;

  public PlanilhaTabela() {
  }

  /**
   * The two flags not passed here keep their default value of false.
   */
  public PlanilhaTabela(String coluna, String tipCampo, boolean ignorar) {
    this.coluna = coluna;
    this.tipCampo = tipCampo;
    this.ignorar = ignorar;
  }

  /**
   * Delegates to the three-argument constructor so that coluna, tipCampo and ignorar are set in
   * one place, then adds the two remaining flags.
   */
  public PlanilhaTabela(String coluna, String tipCampo, boolean ignorar, boolean valorObrigatorio,
      boolean valorDefault) {
    this(coluna, tipCampo, ignorar);
    this.valorObrigatorio = valorObrigatorio;
    this.valorDefault = valorDefault;
  }

  public String getColuna() {
    return coluna;
  }

  public void setColuna(String coluna) {
    this.coluna = coluna;
  }

  public String getTipCampo() {
    return tipCampo;
  }

  public void setTipCampo(String tipCampo) {
    this.tipCampo = tipCampo;
  }

  public boolean getIgnorar() {
    return ignorar;
  }

  public void setIgnorar(boolean ignorar) {
    this.ignorar = ignorar;
  }

  public boolean isValorObrigatorio() {
    return valorObrigatorio;
  }

  public void setValorObrigatorio(boolean valorObrigatorio) {
    this.valorObrigatorio = valorObrigatorio;
  }

  public boolean hasValorDefault() {
    return valorDefault;
  }

  public void setValorDefault(boolean valorDefault) {
    this.valorDefault = valorDefault;
  }

}
