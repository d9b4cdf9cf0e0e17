/*
 * Chooses the database-specific implementation from the given JdbcWrapper: the Oracle provider
 * when isOracle() is true and the SQL Server provider otherwise. Each getter builds a new instance
 * on every call and passes the wrapper and the SQL provider in unchanged.
 */
package br.com.meldaria.pes.model.folha.medias.especiais;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;

public class MediasEspeciaisFactory {

    private MediasEspeciaisFactory() {
        // Construtor Privado da Classe Factory
    }

    /**
     * Because this return compiles, both provider classes implement GrupoDeMediasProvider as well
     * as MediasEspeciaisProvider.
     */
    public static GrupoDeMediasProvider getGrupoDeMediasEspeciaisInstance(final JdbcWrapper jdbcWrapper, FolhaSqlProvider sqlProvider) {
        return jdbcWrapper.isOracle()
                ? new MediasEspeciaisOrclProvider(jdbcWrapper, sqlProvider)
                : new MediasEspeciaisSqlSrvProvider(jdbcWrapper, sqlProvider);
    }

    public static MediasEspeciaisProvider getMediasEspeciaisInstance(final JdbcWrapper jdbcWrapper, FolhaSqlProvider sqlProvider) {
        return jdbcWrapper.isOracle()
                ? new MediasEspeciaisOrclProvider(jdbcWrapper, sqlProvider)
                : new MediasEspeciaisSqlSrvProvider(jdbcWrapper, sqlProvider);
    }
}
