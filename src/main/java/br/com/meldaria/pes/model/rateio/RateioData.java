/*
 * One flattened entry holding codNat, codCenCus and codProj with the share summed for them, as
 * RateioSortData.flatten builds it.
 */
package br.com.meldaria.pes.model.rateio;

import java.math.BigDecimal;

class RateioData{
    public BigDecimal codNat;
    public BigDecimal codCenCus;
    public BigDecimal codProj;
    public double porcentagem;

    public RateioData(BigDecimal codNat, BigDecimal codCenCus, BigDecimal codProj, double porcentagem){
        this.codNat = codNat;
        this.codCenCus = codCenCus;
        this.codProj = codProj;
        this.porcentagem = porcentagem;
    }
}
