/*
 * A domain object that can be saved and that also carries a numeric STATUS value.
 */
package br.com.meldaria.pes.model.folha.interfaces;

import java.math.BigDecimal;

public interface BaseFolha extends BaseDomain {

    BigDecimal getSTATUS();

    void setSTATUS(BigDecimal STATUS);

}
