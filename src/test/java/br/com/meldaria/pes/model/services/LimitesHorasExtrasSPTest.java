package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class LimitesHorasExtrasSPTest {

    private static JsonObject tabela(int nuLimite) throws Throwable {
        JsonObject answer = service("LimitesHorasExtrasSP.getAll", "{}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        for (JsonElement e : answer.getAsJsonArray("Tabelas")) {
            if (e.getAsJsonObject().get("NULIMITEHR").getAsInt() == nuLimite) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    void newLimitTableGetsItsDefaultCompositionAndIsDeleted() throws Throwable {
        JsonObject saved = service("LimitesHorasExtrasSP.insUpdLimiteHorasExtras",
                "{\"NULIMITEHR\": 9101, \"DESCRLIMITEHR\": \"Limite semanal\", \"TIPOLIMITE\": 2, \"USAHORADIARIA\": \"S\", \"EHINCLUSAO\": true}");
        assertFalse(saved.get("error").getAsBoolean(), saved.toString());
        assertEquals("Limite semanal", tabela(9101).get("DESCRLIMITEHR").getAsString());

        JsonArray composicoes = service("LimitesHorasExtrasSP.getAllComposicao", "{\"NULIMITEHR\": 9101}").getAsJsonArray("Composicoes");
        assertEquals(1, composicoes.size());
        assertEquals("HORA EXTRA", composicoes.get(0).getAsJsonObject().get("DESCRCOMPHR").getAsString());

        assertFalse(service("LimitesHorasExtrasSP.delLimiteHorasExtras", "{\"NULIMITEHR\": 9101}").get("error").getAsBoolean());
        assertNull(tabela(9101));
    }

    @Test
    void limitTableWithoutDescriptionGetsTheErrorAnswer() throws Throwable {
        JsonObject answer = service("LimitesHorasExtrasSP.insUpdLimiteHorasExtras", "{\"NULIMITEHR\": 9102, \"TIPOLIMITE\": 2}");
        assertTrue(answer.get("error").getAsBoolean());
        assertEquals("DESCRLIMITEHR não informado.", answer.get("exceptionMsg").getAsString());
        assertNull(tabela(9102));
    }
}
