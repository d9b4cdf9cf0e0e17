/*
 * Contract for reading a process's GRPS rate by its process number.
 */
package br.com.meldaria.pes.model.processos;

import java.math.BigDecimal;

public interface ProcessosProvider {

    BigDecimal obterTaxaGRPSPeloNuprocesso(BigDecimal nuprocesso);

}
