/*
 * Loads a static map from each IDENTIFICACAO in TFPEVE to a comma-separated list of its CODEVENTO
 * values, and answers lookups from that map. getInstance fills the map through initialize when it
 * is empty; the map is static, so every instance shares it.
 */
package br.com.meldaria.pes.model;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.concurrent.LazyReference;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class EventosPorGrupo {
  private static Map<Integer, String> eventos = new HashMap<Integer, String>();
  private static LazyReference<EventosPorGrupo> singleton = new LazyReference<EventosPorGrupo>(EventosPorGrupo.class);

  public static EventosPorGrupo getInstance() throws Exception {
    // The check is on the map, not the instance, so if the query returns no rows the load runs
    // again on every call.
    if (EventosPorGrupo.eventos.size() == 0) {
      singleton.get().initialize();
    }
    return singleton.get();
  }

  /**
   * Returns null for an id that has no events.
   */
  public String getListaEventos(int id) {
    return eventos.get(id);
  }

  // Agrupa os codigos de evento, separados por virgula, por identificacao.
  private void initialize() throws Exception {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;

    try {
      hnd = JapeSession.open();
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();

      ResultSet rset = null;
      NativeSql natSql = new NativeSql(jdbc);
      try {
        // The ORDER BY makes codes append in ascending order: rows (10,1), (10,2), (20,5) give 10
        // mapped to 1,2 and 20 mapped to 5.
        rset = natSql.executeQuery("SELECT IDENTIFICACAO, CODEVENTO FROM TFPEVE WHERE IDENTIFICACAO IS NOT NULL ORDER BY IDENTIFICACAO, CODEVENTO");
        while (rset.next()) {
          Integer identificacao = rset.getInt("IDENTIFICACAO");

          String strEventos = eventos.get(identificacao);
          if (strEventos == null) {
            eventos.put(identificacao, String.valueOf(rset.getInt("CODEVENTO")));
          } else {
            eventos.put(identificacao, strEventos + "," + String.valueOf(rset.getInt("CODEVENTO")));
          }
        }

      } finally {
        JdbcUtils.closeResultSet(rset);
      }
    } finally {
      JapeSession.close(hnd);
      JdbcWrapper.closeSession(jdbc);
    }
  }
}
