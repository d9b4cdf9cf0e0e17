/*
 * Picks the provider from the connection: Oracle connections get the Oracle subclass, and all
 * others get the SQL Server one.
 */
package br.com.meldaria.pes.model.processos;

import br.com.meldaria.jape.dao.JdbcWrapper;

public final class ProcessosProviderFactory {

    public static ProcessosProvider obterInstancia(JdbcWrapper jdbc) {
        return jdbc.isOracle()
                ? new ProcessoOracleProvider(jdbc)
                : new ProcessoSQLServerProvider(jdbc);
    }

}
