/*
 * Oracle variant of the process provider, inheriting the GRPS rate query unchanged.
 */
package br.com.meldaria.pes.model.processos;

import br.com.meldaria.jape.dao.JdbcWrapper;

public class ProcessoOracleProvider extends ProcessoProviderImpl {

    public ProcessoOracleProvider(JdbcWrapper jdbc) {
        super(jdbc);
    }
}
