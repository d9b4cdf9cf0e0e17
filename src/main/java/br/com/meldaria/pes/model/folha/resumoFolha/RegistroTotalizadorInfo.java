/*
 * Holds an employee's company and employee codes, fixed at construction, plus two values that stay
 * null until their setters are called.
 */
package br.com.meldaria.pes.model.folha.resumoFolha;

import java.math.BigDecimal;

/** An employee of a summary totalizer: its codes, the service taker's proportional index and partner. */
public class RegistroTotalizadorInfo {

    /**
     * Both codes are final and stored as given, nulls included, so they identify the record for
     * its whole life.
     */
    private final BigDecimal codEmp;
    private final BigDecimal codFunc;
    /**
     * No default is assigned; readers must handle null when the index or partner was never set.
     */
    private BigDecimal indiceProporcionalTomador;
    private BigDecimal codParc;

    public RegistroTotalizadorInfo(BigDecimal codEmp, BigDecimal codFunc) {
        this.codEmp = codEmp;
        this.codFunc = codFunc;
    }

    public BigDecimal getCodEmp() {
        return codEmp;
    }

    public BigDecimal getCodFunc() {
        return codFunc;
    }

    public BigDecimal getIndiceProporcionalTomador() {
        return indiceProporcionalTomador;
    }

    public void setIndiceProporcionalTomador(BigDecimal indiceProporcionalTomador) {
        this.indiceProporcionalTomador = indiceProporcionalTomador;
    }

    public BigDecimal getCodParc() {
        return codParc;
    }

    public void setCodParc(BigDecimal codParc) {
        this.codParc = codParc;
    }
}
