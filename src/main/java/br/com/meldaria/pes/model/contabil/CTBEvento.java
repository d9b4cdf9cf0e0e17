/*
 * Plain holder for one payroll event to be posted: its value, credit and debit accounts, their
 * history codes, and the event's type and index.
 */
package br.com.meldaria.pes.model.contabil;

import java.math.BigDecimal;

public class CTBEvento {
    public BigDecimal value;
    public BigDecimal indice;
    public BigDecimal codEve;
    public BigDecimal tipEvento;
    public BigDecimal credito;
    public BigDecimal histCredito;
    public BigDecimal debito;
    public BigDecimal histDebito;

    public CTBEvento(BigDecimal codEve, BigDecimal tipEvento, BigDecimal credito,BigDecimal debito, BigDecimal value, BigDecimal indice, BigDecimal histCredito, BigDecimal histDebito) {
        this.value = value;
        this.indice = indice;
        this.codEve = codEve;
        this.tipEvento = tipEvento;
        this.credito = credito;
        this.debito = debito;
        // Missing history codes become zero, so CTBFuncionario binds 0 rather than null for
        // CODHISTCTB.
        if(histCredito==null) histCredito = BigDecimal.ZERO;
        if(histDebito==null) histDebito = BigDecimal.ZERO;
        setHist(histCredito, histDebito);
    }

    /**
     * Stores the given values as they are; unlike the constructor, it does not replace null with
     * zero.
     */
    public void setHist(BigDecimal histCredito, BigDecimal histDebito) {
        this.histCredito = histCredito;
        this.histDebito = histDebito;
    }


}
