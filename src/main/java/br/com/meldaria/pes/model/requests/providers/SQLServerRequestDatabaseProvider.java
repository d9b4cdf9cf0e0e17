/*
 * SQL Server-named provider that adds no behavior and passes the JdbcWrapper to the shared query
 * code.
 */
package br.com.meldaria.pes.model.requests.providers;

import br.com.meldaria.jape.dao.JdbcWrapper;

public class SQLServerRequestDatabaseProvider extends RequestDatabaseproviderImpl implements RequestDatabaseProvider {

	public SQLServerRequestDatabaseProvider(final JdbcWrapper jdbc) {
		super(jdbc);
	}

}
