/*
 * Oracle variant chosen by MediasEspeciaisFactory; it passes its wrapper and SQL provider to
 * MediasEspeciaisProviderImpl and adds no behaviour of its own.
 */
package br.com.meldaria.pes.model.folha.medias.especiais;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;

class MediasEspeciaisOrclProvider extends MediasEspeciaisProviderImpl {

    public MediasEspeciaisOrclProvider(JdbcWrapper jdbcWrapper, FolhaSqlProvider sqlProvider) {
        super(jdbcWrapper, sqlProvider);
    }

}
