/*
 * Mutable holder for a codemp and codfunc pair, the same two values
 * relatorioIndividualDePendencias takes; both start null and nothing here checks them.
 */
package br.com.meldaria.pes.model.folha.funcionario.validacao.esocial.model;

import java.math.BigDecimal;

public class PendenciaRelatorioParamsReqBody {
    private BigDecimal codemp;
    private BigDecimal codfunc;

    public BigDecimal getCodemp() {
        return codemp;
    }

    public void setCodemp(BigDecimal codemp) {
        this.codemp = codemp;
    }

    public BigDecimal getCodfunc() {
        return codfunc;
    }

    public void setCodfunc(BigDecimal codfunc) {
        this.codfunc = codfunc;
    }

}
