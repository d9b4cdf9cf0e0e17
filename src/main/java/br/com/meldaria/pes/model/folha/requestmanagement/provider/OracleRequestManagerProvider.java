/*
 * Oracle provider that inherits all package and formula SQL unchanged and only passes on the
 * JdbcWrapper.
 */
package br.com.meldaria.pes.model.folha.requestmanagement.provider;

import br.com.meldaria.jape.dao.JdbcWrapper;

public class OracleRequestManagerProvider extends RequestManagementProviderImpl  implements RequestManagementProvider {
public OracleRequestManagerProvider(final JdbcWrapper jdbc) {
	super(jdbc);
}
}
