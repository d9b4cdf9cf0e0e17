/*
 * Concrete provider that only passes its JDBC wrapper and SQL provider to
 * MediasEspeciaisProviderImpl; all queries and updates come unchanged from that base class.
 */
package br.com.meldaria.pes.model.folha.medias.especiais;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;

class MediasEspeciaisSqlSrvProvider extends MediasEspeciaisProviderImpl {


    public MediasEspeciaisSqlSrvProvider(JdbcWrapper jdbcWrapper, FolhaSqlProvider sqlProvider) {
        super(jdbcWrapper, sqlProvider);
    }
}
