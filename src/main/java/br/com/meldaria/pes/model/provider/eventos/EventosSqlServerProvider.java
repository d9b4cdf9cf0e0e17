/*
 * SQL Server variant of EventosProvider. Like the Oracle one, it only forwards the JdbcWrapper.
 */
package br.com.meldaria.pes.model.provider.eventos;

import br.com.meldaria.jape.dao.JdbcWrapper;

public class EventosSqlServerProvider extends EventosProvider{

    public EventosSqlServerProvider(JdbcWrapper wrapper) {
        super(wrapper);
    }
}
