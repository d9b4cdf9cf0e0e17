/*
 * Oracle variant of EventosProvider. It adds only a constructor, so it runs the inherited query
 * unchanged.
 */
package br.com.meldaria.pes.model.provider.eventos;

import br.com.meldaria.jape.dao.JdbcWrapper;

public class EventosOracleProvider extends EventosProvider {

    public EventosOracleProvider(JdbcWrapper wrapper) {
        super(wrapper);
    }
}
