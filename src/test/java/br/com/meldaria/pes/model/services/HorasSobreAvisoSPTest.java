package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class HorasSobreAvisoSPTest {

    private static JsonArray sobreAvisos() throws Throwable {
        JsonObject answer = service("HorasSobreAvisoSP.getSobreAvisos", "{\"firstDay\": \"01/03/2032\", \"lastDay\": \"31/03/2032\"}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        return answer.getAsJsonArray("sobreAvisos");
    }

    @Test
    void onCallPeriodIsSavedListedAndDeleted() throws Throwable {
        JsonObject saved = service("HorasSobreAvisoSP.saveCadastroSobreAviso",
                "{\"isAdding\": true, \"sobreAviso\": {\"DTINICIO\": \"05/03/2032 18:00\", \"DTFIM\": \"06/03/2032 06:00\", \"OBSERVACAO\": \"Plantao\"}}");
        assertFalse(saved.get("error").getAsBoolean(), saved.toString());
        String cod = saved.get("CODSOBREAVISO").getAsString();

        JsonArray lista = sobreAvisos();
        assertEquals(1, lista.size());
        JsonObject sobreAviso = lista.get(0).getAsJsonObject();
        assertEquals("18:00", sobreAviso.get("HRINICIO").getAsString());
        assertEquals("06:00", sobreAviso.get("HRFIM").getAsString());

        service("HorasSobreAvisoSP.deleteCadastroSobreAviso", "{\"CODSOBREAVISO\": " + cod + "}");
        assertEquals(0, sobreAvisos().size());
    }
}
