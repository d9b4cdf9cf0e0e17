/*
 * SQL Server variant of the process provider, identical to the shared base.
 */
package br.com.meldaria.pes.model.processos;

import br.com.meldaria.jape.dao.JdbcWrapper;

public class ProcessoSQLServerProvider extends ProcessoProviderImpl {
    public ProcessoSQLServerProvider(JdbcWrapper jdbc) {
        super(jdbc);
    }
}
