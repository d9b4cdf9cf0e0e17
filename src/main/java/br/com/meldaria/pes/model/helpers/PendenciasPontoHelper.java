/*
 * Converts the ascertainment periods returned by FolhaUtils.getListaPeriodosApuraPonto into a JSON
 * array, one object per non-empty period.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.pes.model.folha.utils.FolhaUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

public class PendenciasPontoHelper {

	public static JsonArray getListaPeriodoApuraPonto(BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, Boolean ateHoje) throws Exception {
		// Created on each call, so no formatter is shared between threads.
		SimpleDateFormat sdf   = new SimpleDateFormat("dd/MM/yyyy");
		SimpleDateFormat day   = new SimpleDateFormat("dd");
		JsonArray result = new JsonArray();
		List<Map<String, Timestamp>> listaPeriodos = FolhaUtils.getListaPeriodosApuraPonto( codEmp, codFunc, referencia, ateHoje);
		for (Map<String, Timestamp> periodo : listaPeriodos) {
            // Empty maps are skipped, so the result may hold fewer entries than listaPeriodos.
            if (periodo.size() > 0) {
                JsonObject periodoJson = new JsonObject();
                // The same ehPontoAuto value is repeated in every period object.
                periodoJson.addProperty("ehPontoAuto", FolhaUtils.ehPontoAuto());
                // DIA is the two-digit day of the month of DATINI, while DATINI and DATFIM are
                // full dd/MM/yyyy dates.
                periodoJson.addProperty("DIA", day.format(periodo.get("DATINI")));
                periodoJson.addProperty("DATINI", sdf.format(periodo.get("DATINI")));
                periodoJson.addProperty("DATFIM", sdf.format(periodo.get("DATFIM")));
                result.add(periodoJson);
            }
        }
		
		return result;
		
	}
	
	
	
}
