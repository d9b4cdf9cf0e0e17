/*
 * Loads the codes and descriptions returned by queEventosFormulas.sql into a map in one pass.
 */
package br.com.meldaria.pes.model.folha.reviewed.providers;

import br.com.meldaria.pes.model.folha.BibliotecaFolha;

import java.util.HashMap;
import java.util.Map;

public class EventosFormulasProvider extends CalculoProvider {

	
	@Override
	public void initNativeSql() throws Exception {
		if (sql != null) {
			closeNativeSql();
		}
		sql = BibliotecaFolha.buildSQL("sql/queEventosFormulas.sql");
		sql.setReuseStatements(true);
	}

	@Override
	void releaseResourcesLocal() {
	}

	@Override
	String getProviderName() {
		return null;
	}

	public Map<String, String> getEventosFormulasMap() throws Exception {
		Map<String, String> eventosMap = new HashMap<String, String>();
		
		try {
			initResultSet();
			
			while (next()) {
				String tipo = res.getString("TIPO");
				// Formula rows get an F_ prefix so they cannot overwrite events: formula 100 is
				// stored as F_100 and event 100 as 100. A repeated key keeps the last row read.
				String codEvento = ("FORMULA".equals(tipo) ? "F_" : "") + res.getString("CODEVENTO");
				String descricao = res.getString("DESCREVENTO");
				
				eventosMap.put(codEvento, descricao);
			}
		} finally {
			// Closes both the query and the result set, so initNativeSql must run again before
			// another call.
			closeNativeSql();
			closeResultSet();
		}
		return eventosMap;
	}
	
}
