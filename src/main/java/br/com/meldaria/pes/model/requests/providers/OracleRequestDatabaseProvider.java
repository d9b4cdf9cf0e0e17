/*
 * Oracle-named provider that adds no behavior and passes the JdbcWrapper to the shared query code.
 */
package br.com.meldaria.pes.model.requests.providers;

import br.com.meldaria.jape.dao.JdbcWrapper;

public class OracleRequestDatabaseProvider extends RequestDatabaseproviderImpl implements RequestDatabaseProvider {

	public OracleRequestDatabaseProvider(final JdbcWrapper jdbc) {
		super(jdbc);
	}
}
