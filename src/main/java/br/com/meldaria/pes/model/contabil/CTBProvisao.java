/*
 * Holds one provision entry as a credit side and a debit side, each made of a value, an account
 * and a history code, all kept as BigDecimal and changeable through setters.
 */
package br.com.meldaria.pes.model.contabil;

import java.math.BigDecimal;

public class CTBProvisao {
  
  private BigDecimal credito;
  private BigDecimal contaCredito;
  private BigDecimal histCredito;
  
  private BigDecimal debito;
  private BigDecimal contaDebito;
  private BigDecimal histDebito;
  
  /**
   * The argument order is both values, then both accounts, then both histories, unlike the field
   * order; swapping credit and debit arguments compiles silently because all six are BigDecimal.
   */
  public CTBProvisao(BigDecimal credito, BigDecimal debito,
                     BigDecimal contaCredito, BigDecimal contaDebito,
                     BigDecimal histCredito, BigDecimal histDebito) {
    this.credito = credito;
    this.debito = debito;
    this.contaCredito = contaCredito;
    this.contaDebito = contaDebito;
    this.histCredito = histCredito;
    this.histDebito = histDebito;
  }

  public BigDecimal getCredito() {
    return credito;
  }

  public BigDecimal getContaCredito() {
    return contaCredito;
  }

  public BigDecimal getHistCredito() {
    return histCredito;
  }

  public BigDecimal getDebito() {
    return debito;
  }

  public BigDecimal getContaDebito() {
    return contaDebito;
  }

  public BigDecimal getHistDebito() {
    return histDebito;
  }
  
  public void setCredito(BigDecimal credito) {
    this.credito = credito;
  }

  public void setContaCredito(BigDecimal contaCredito) {
    this.contaCredito = contaCredito;
  }

  public void setHistCredito(BigDecimal histCredito) {
    this.histCredito = histCredito;
  }

  public void setDebito(BigDecimal debito) {
    this.debito = debito;
  }

  public void setContaDebito(BigDecimal contaDebito) {
    this.contaDebito = contaDebito;
  }

  public void setHistDebito(BigDecimal histDebito) {
    this.histDebito = histDebito;
  }
  
}
