package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class RequisicoesPontoSPTest {

    @Test
    void requestedAdjustmentIsPendingForTheDayAndOpensARequest() throws Throwable {
        JsonObject answer = service("RequisicoesPontoSP.requisitarAjusteDePonto", "{\"codEmp\": 9877, \"codFunc\": 1, \"codUsu\": 0, \"data\": \"04/05/2026\","
                + " \"ajustes\": [{\"horario\": \"08:00\", \"ajuste\": \"ENTRADA1\", \"observacao\": \"esqueci\", \"tipo\": \"I\", \"motivo\": 1}]}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());

        JsonArray ajustes = service("RequisicoesPontoSP.getAjustesDoDia", "{\"codEmp\": 9877, \"codFunc\": 1, \"data\": \"04/05/2026\"}").getAsJsonArray("ajustes");
        assertEquals(1, ajustes.size());
        JsonObject ajuste = ajustes.get(0).getAsJsonObject();
        assertEquals("ENTRADA1", ajuste.get("ajuste").getAsString());
        assertEquals("P", ajuste.get("status").getAsString());
        assertEquals("2026-05-04 08:00:00.0", ajuste.get("horario").getAsString());

        assertEquals("P", query("SELECT ORIGEMTIPO FROM TFPREQ WHERE CODEMP = 9877 AND ORIGEMID = :ID", "ID", ajuste.get("nuAjuste").getAsBigDecimal())
                .get(0).get("ORIGEMTIPO"));
    }
}
