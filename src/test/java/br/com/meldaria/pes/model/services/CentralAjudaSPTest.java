package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class CentralAjudaSPTest {

    @Test
    void payrollParameterIsFoundByTextAndMenuAndSaved() throws Throwable {
        update("INSERT INTO TSIPAR (CHAVE, DESCRICAO, ABA, MODULO, TIPO, INTEIRO, CODUSU) VALUES ('FPTESTE9240', 'Limite de teste 9240', 'Aba 9240', 'F', 'I', 5, 0)");

        JsonArray achados = service("CentralAjudaSP.getParametrosDaPesquisa", "{\"pesquisa\": \"teste 9240\"}").getAsJsonArray("parametros");
        assertEquals(1, achados.size(), achados.toString());
        assertEquals("FPTESTE9240", achados.get(0).getAsJsonObject().get("chave").getAsString());

        boolean menu = false;
        for (JsonElement e : service("CentralAjudaSP.getMenusParametros", "{}").getAsJsonArray("menus")) {
            menu |= "Aba 9240".equals(e.getAsJsonObject().get("name").getAsString());
        }
        assertTrue(menu);
        assertEquals(1, service("CentralAjudaSP.getParametrosPorMenu", "{\"menu\": \"Aba 9240\"}").getAsJsonArray("parametros").size());

        JsonObject salvo = service("CentralAjudaSP.saveInfoParameter", "{\"infoParametro\": {\"chave\": \"FPTESTE9240\", \"tipo\": \"I\", \"inteiro\": \"7\"}}");
        assertFalse(salvo.get("error").getAsBoolean(), salvo.toString());
        JsonObject info = service("CentralAjudaSP.getInfoFromParameter", "{\"parametro\": \"FPTESTE9240\"}").getAsJsonObject("info");
        assertEquals(7, info.get("inteiro").getAsInt());
        assertEquals("Aba 9240", info.get("aba").getAsString());
    }

    @Test
    void eventHistoryIsListedWithTheEventsName() throws Throwable {
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO) VALUES (9240, 'Adicional 9240', 1)");
        update("INSERT INTO TFPEVEHIST (CODHIST, CODEVENTO, TIPEVENTO, DTALTER, CODUSU) VALUES (9240, 9240, '2', TIMESTAMP '2026-02-01 10:00:00', '0')");

        JsonArray eventos = service("CentralAjudaSP.loadEventos", "{\"jsonInfo\": {}, \"filter\": {\"CODEVENTO\": 9240}}").getAsJsonArray("eventos");
        assertEquals(1, eventos.size(), eventos.toString());
        assertEquals("Adicional 9240", eventos.get(0).getAsJsonObject().get("DESCRICAO").getAsString());
        assertEquals("01/02/2026 10:00:00", eventos.get(0).getAsJsonObject().get("DTALTER").getAsString());
    }
}
