package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class ReducaoSalarialFMSPTest {

    @Test
    void savedReductionIsListedForTheCompany() throws Throwable {
        service("ReducaoSalarialFMSP.saveReducao", "{\"reducao\": {\"CODEMP\": 9878, \"DTINICIO\": \"01/05/2026\", \"DTFIM\": \"31/07/2026\","
                + " \"JUSTIFICATIVA\": \"crise\", \"VLRCPU\": 25, \"CODSIND\": 9878, \"AJUDACOMP\": true, \"SUSPCONTRATO\": false}}");

        JsonObject answer = service("ReducaoSalarialFMSP.getReducoes", "{\"CODEMP\": 9878, \"jsonInfo\": {}}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        JsonArray reducoes = answer.getAsJsonArray("reducoes");
        assertEquals(1, reducoes.size());
        JsonObject reducao = reducoes.get(0).getAsJsonObject();
        assertEquals("31/07/2026", reducao.get("DTFIM").getAsString());
        assertEquals(25, reducao.get("VLRCPU").getAsInt());
        assertEquals(true, reducao.get("AJUDACOMP").getAsBoolean());
        assertEquals("crise", reducao.get("JUSTIFICATIVA").getAsString());
    }
}
