package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class EventosSPTest {

    @Test
    void payrollEventIsListedEditedAndDeleted() throws Throwable {
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, UNIDADE, VLREVENTO) VALUES (9440, 'Salario base 9440', 1, 'V', 0)");
        assertTrue(service("EventosSP.getEventos", "{\"jsonInfo\": {}}").getAsJsonArray("eventos").toString().contains("Salario base 9440"));

        JsonObject saved = service("EventosSP.gravaEventoEditado", "{\"CODEVENTO\": 9440, \"listaEvento\": {\"DESCREVENTO\": \"Salario mensal 9440\", \"GRUPOEVENTO\": 2}}");
        assertFalse(saved.get("error").getAsBoolean(), saved.toString());
        JsonObject evento = service("EventosSP.getCadastroEvento", "{\"codEvento\": \"9440\"}").getAsJsonObject("evento");
        assertEquals("Salario mensal 9440", evento.get("DESCREVENTO").getAsString());
        assertEquals(2, evento.get("GRUPOEVENTO").getAsInt());

        service("EventosSP.deletaEvento", "{\"CODEVENTO\": 9440}");
        assertEquals(0, query("SELECT 1 FROM TFPEVE WHERE CODEVENTO = 9440").size());
    }

    @Test
    void deletionWithoutCodeGetsTheErrorAnswer() throws Throwable {
        JsonObject answer = service("EventosSP.deletaEvento", "{}");
        assertTrue(answer.get("error").getAsBoolean());
        assertEquals("CODEVENTO indefinido", answer.get("errorMsg").getAsString());
    }
}
