package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class GerenciadorDPSPTest {

    @Test
    void commentIsAddedToATimelineItemAndListed() throws Throwable {
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU) SELECT 0, 'SUP' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM TSIUSU WHERE CODUSU = 0)");

        JsonObject added = service("GerenciadorDPSP.addComment", "{\"ID\": 9480, \"TEXTO\": \"Conferir as ferias de marco\"}");
        assertFalse(added.get("error").getAsBoolean(), added.toString());

        JsonArray comments = service("GerenciadorDPSP.getComments", "{\"ID\": 9480}").getAsJsonArray("comments");
        assertEquals(1, comments.size());
        assertEquals("Conferir as ferias de marco", comments.get(0).getAsJsonObject().get("TEXTO").getAsString());
        assertEquals(0, comments.get(0).getAsJsonObject().get("CODUSU").getAsInt());
    }

    @Test
    void registrationNumberCheckWithoutNumberGetsTheErrorAnswer() throws Throwable {
        JsonObject answer = service("GerenciadorDPSP.isMatriculaAvailable", "{\"CODEMP\": 9481}");
        assertTrue(answer.get("error").getAsBoolean());
        assertEquals("Matrícula não informada!", answer.get("errorMsg").getAsString());
    }
}
