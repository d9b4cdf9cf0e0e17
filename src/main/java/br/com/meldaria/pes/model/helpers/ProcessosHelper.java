/*
 * Checks a process's third-party item total against the GRPS rate fetched from the injected
 * ProcessosProvider.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.pes.model.processos.ProcessosProvider;

import java.math.BigDecimal;
import java.sql.SQLException;

public class ProcessosHelper {
    // Dependencys
    private final ProcessosProvider processosProvider;

    public ProcessosHelper(final ProcessosProvider processosProvider) {
        this.processosProvider = processosProvider;
    }

    /**
     * Returns false only when both values are positive and the third-party total exceeds the rate,
     * e.g. rate 10 and total 12 give a difference of -2. Any exception, including a failed lookup,
     * is printed, and the check then passes with true.
     */
    public boolean validaPercentualTerceiros(BigDecimal numeroProcesso, BigDecimal totalItemsTerceiros) throws SQLException {
        try {
            BigDecimal taxaGRPS = this.processosProvider.obterTaxaGRPSPeloNuprocesso(numeroProcesso);

            if (totalItemsTerceiros.compareTo(BigDecimal.ZERO) == 1 && taxaGRPS.compareTo(BigDecimal.ZERO) == 1) {
                BigDecimal diferencaAplicacao = taxaGRPS.subtract(totalItemsTerceiros);
                if (BigDecimal.ZERO.compareTo(diferencaAplicacao) == 1) {
                    return false;
                }
            }
        } catch (Exception e) {
            System.out.println(String.format("Erro ao obter registro: %s", e.getMessage()));
            e.printStackTrace();
        }
        return true;
    }
}
