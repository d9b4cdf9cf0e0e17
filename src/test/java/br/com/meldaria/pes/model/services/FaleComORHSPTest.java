package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class FaleComORHSPTest {

    private static String status() throws Exception {
        return (String) query("SELECT STATUS FROM TFPFRH WHERE ID = 9401").get(0).get("STATUS");
    }

    @Test
    void messageIsListedReadAnsweredAndDeleted() throws Throwable {
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (9401, 'Rita')");
        update("INSERT INTO TFPFRH (ID, CODUSU, MENSAGEM, STATUS, DTMSG) VALUES (9401, 9401, 'Quando sai o holerite?', 'P', DATE '2026-11-03')");

        JsonArray pendentes = service("FaleComORHSP.getMensagensRH", "{\"filtro\": {\"pendente\": true, \"emAndamento\": false, \"concluido\": false}}")
                .getAsJsonObject("mensagensResult").getAsJsonArray("mensagens");
        assertTrue(pendentes.toString().contains("\"nomeUsu\":\"Rita\""), pendentes.toString());

        service("FaleComORHSP.lerMensagem", "{\"mensagem\": {\"id\": 9401, \"status\": \"P\"}}");
        assertEquals("A", status());

        service("FaleComORHSP.salvarRespostaRH", "{\"mensagem\": {\"id\": 9401, \"resposta\": \"Dia 5\"}}");
        assertEquals("C", status());
        assertEquals("Dia 5", query("SELECT RESPOSTA FROM TFPFRH WHERE ID = 9401").get(0).get("RESPOSTA"));

        service("FaleComORHSP.deletaMensagem", "{\"deletar\": {\"id\": 9401}}");
        assertEquals(0, query("SELECT 1 FROM TFPFRH WHERE ID = 9401").size());
    }

    @Test
    void emptyAnswerGetsTheErrorAnswer() throws Throwable {
        JsonObject answer = service("FaleComORHSP.salvarRespostaRH", "{\"mensagem\": null}");
        assertTrue(answer.get("error").getAsBoolean());
        assertTrue(answer.get("errorMsg").getAsString().startsWith("#Não foi possível# salvar a resposta"), answer.toString());
    }
}
