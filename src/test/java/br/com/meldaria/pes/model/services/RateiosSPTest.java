package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class RateiosSPTest {

    private static JsonArray rateios() throws Throwable {
        return service("RateiosSP.loadRateiosFuncionario", "{\"CODEMP\": \"9866\", \"CODFUNC\": \"1\"}").getAsJsonArray("RATEIOS");
    }

    @Test
    void employeeCostSplitIsSavedListedAndDeleted() throws Throwable {
        update("INSERT INTO TSICUS (CODCENCUS, DESCRCENCUS) VALUES (9866, 'CR 9866')");
        update("INSERT INTO TCSPRJ (CODPROJ, IDENTIFICACAO) VALUES (9866, 'Projeto 9866')");
        String funcs = "\"FUNCS\": [{\"CODEMP\": 9866, \"CODFUNC\": 1}]";

        JsonObject saved = service("RateiosSP.atualizaRateiosFuncionarios", "{" + funcs + ", \"RATEIOORG\": [],"
                + " \"RATEIOSSELECTS\": [{\"PERCENTUAL\": 60, \"CODCR\": 9866, \"CODPROJ\": 9866, \"REFERENCIA\": \"01/05/2026\"}]}");
        assertFalse(saved.get("error").getAsBoolean(), saved.toString());

        JsonObject rateio = rateios().get(0).getAsJsonObject();
        assertEquals(60, rateio.get("PERCENTUAL").getAsInt());
        assertEquals("CR 9866", rateio.get("CENTRORESULTADO").getAsString());
        assertEquals("Projeto 9866", rateio.get("PROJETO").getAsString());
        assertEquals("01/05/2026", rateio.get("REFERENCIA").getAsString());

        service("RateiosSP.excluiRateiosFuncionarios", "{" + funcs + ", \"RATEIO\": {\"CODCR\": 9866, \"CODPROJ\": 9866}}");
        assertEquals(0, rateios().size());
    }
}
