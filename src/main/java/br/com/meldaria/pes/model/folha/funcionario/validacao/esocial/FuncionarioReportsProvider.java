/*
 * Contract for the general report and for one narrowed to a codEmp and codFunc pair.
 */
package br.com.meldaria.pes.model.folha.funcionario.validacao.esocial;

import java.math.BigDecimal;

public interface FuncionarioReportsProvider {
    String relatorioGeralDePendencias();

    String relatorioIndividualDePendencias(final BigDecimal codEmp, final BigDecimal codFunc);
}
