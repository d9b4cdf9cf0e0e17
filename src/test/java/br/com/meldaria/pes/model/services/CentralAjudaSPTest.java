/*
 * Tests CentralAjudaSP in three areas. It searches, lists by menu, saves and reads back a payroll
 * parameter. It lists and details event change history. It registers recruiting webhooks against a
 * local HTTP server whose address is set through pes.gupy.url for the length of the call. Each
 * test seeds the rows it reads under codes of its own, 9240 or 9034.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class CentralAjudaSPTest {

    @Test
    void payrollParameterIsFoundByTextAndMenuAndSaved() throws Throwable {
        // MODULO 'F', TIPO 'I' and INTEIRO 5 make an integer parameter under tab 'Aba 9240'. The
        // menu calls below look for that tab name.
        update("INSERT INTO TSIPAR (CHAVE, DESCRICAO, ABA, MODULO, TIPO, INTEIRO, CODUSU) VALUES ('FPTESTE9240', 'Limite de teste 9240', 'Aba 9240', 'F', 'I', 5, 0)");

        // The search text "teste 9240" is part of the description 'Limite de teste 9240', and
        // exactly one parameter must match.
        JsonArray achados = service("CentralAjudaSP.getParametrosDaPesquisa", "{\"pesquisa\": \"teste 9240\"}").getAsJsonArray("parametros");
        assertEquals(1, achados.size(), achados.toString());
        assertEquals("FPTESTE9240", achados.get(0).getAsJsonObject().get("chave").getAsString());

        // The menu list may hold other tabs. The loop only needs 'Aba 9240' to appear among them.
        boolean menu = false;
        for (JsonElement e : service("CentralAjudaSP.getMenusParametros", "{}").getAsJsonArray("menus")) {
            menu |= "Aba 9240".equals(e.getAsJsonObject().get("name").getAsString());
        }
        assertTrue(menu);
        assertEquals(1, service("CentralAjudaSP.getParametrosPorMenu", "{\"menu\": \"Aba 9240\"}").getAsJsonArray("parametros").size());

        // The integer is sent as the string "7" with tipo "I" and read back as the number 7. aba
        // was not sent in the save and stays 'Aba 9240'.
        JsonObject salvo = service("CentralAjudaSP.saveInfoParameter", "{\"infoParametro\": {\"chave\": \"FPTESTE9240\", \"tipo\": \"I\", \"inteiro\": \"7\"}}");
        assertFalse(salvo.get("error").getAsBoolean(), salvo.toString());
        JsonObject info = service("CentralAjudaSP.getInfoFromParameter", "{\"parametro\": \"FPTESTE9240\"}").getAsJsonObject("info");
        assertEquals(7, info.get("inteiro").getAsInt());
        assertEquals("Aba 9240", info.get("aba").getAsString());
    }

    @Test
    void eventHistoryIsListedWithTheEventsName() throws Throwable {
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO) VALUES (9240, 'Adicional 9240', 1)");
        // The history row has TIPEVENTO '2' while the event has 1. The listing is filtered by
        // CODEVENTO and shows the event's description from TFPEVE.
        update("INSERT INTO TFPEVEHIST (CODHIST, CODEVENTO, TIPEVENTO, DTALTER, CODUSU) VALUES (9240, 9240, '2', TIMESTAMP '2026-02-01 10:00:00', '0')");

        JsonArray eventos = service("CentralAjudaSP.loadEventos", "{\"jsonInfo\": {}, \"filter\": {\"CODEVENTO\": 9240}}").getAsJsonArray("eventos");
        assertEquals(1, eventos.size(), eventos.toString());
        assertEquals("Adicional 9240", eventos.get(0).getAsJsonObject().get("DESCRICAO").getAsString());
        // The timestamp comes back as text in day/month/year hour:minute:second form.
        assertEquals("01/02/2026 10:00:00", eventos.get(0).getAsJsonObject().get("DTALTER").getAsString());
    }

    @Test
    void eventHistoryShowsTheOldAndCurrentValuesOfEachChangedField() throws Throwable {
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, ATIVO) VALUES (9034, 'Salario novo', 1, 'S')");
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (9034, 'Editor 9034')");
        // The history row holds the earlier values, 'Salario' and ATIVO 'N', against 'Salario
        // novo' and 'S' on the event. Its CODUSU '9034' points at the user inserted above.
        update("INSERT INTO TFPEVEHIST (CODHIST, CODEVENTO, DTALTER, CODUSU, DESCREVENTO, ATIVO) VALUES (9034, 9034, DATE '2026-01-01', '9034', 'Salario', 'N')");
        JsonObject info = service("CentralAjudaSP.getEvento", "{\"codEvento\": 9034, \"codHist\": 9034}").getAsJsonObject("info");
        assertEquals("Editor 9034", info.getAsJsonObject("user").get("NOMEUSU").getAsString(), info.toString());
        JsonObject ativo = null;
        for (JsonElement e : info.getAsJsonArray("audits")) {
            if ("ATIVO".equals(e.getAsJsonObject().get("field").getAsString())) {
                ativo = e.getAsJsonObject();
            }
        }
        // Flags are shown as words: the old 'N' becomes "Não" and the current 'S' becomes "Sim".
        // If no ATIVO entry was found, ativo is still null and this line fails with a
        // NullPointerException.
        assertEquals("Não", ativo.get("original").getAsString(), info.toString());
        assertEquals("Sim", ativo.get("atual").getAsString());
        assertEquals(2, info.getAsJsonArray("audits").size());
    }

    @Test
    void recruitingWebhooksAreRegisteredForTheGivenAddress() throws Throwable {
        // Bodies are added on the server's handler thread and read here, so a concurrent list is
        // used.
        List<JsonObject> bodies = new CopyOnWriteArrayList<>();
        // The server answers every registration with 201 and an id of 1.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/api/v1/webhooks", exchange -> {
            bodies.add(JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
            byte[] answer = "{\"id\": 1}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(201, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        // Kept so the finally block can restore or clear pes.gupy.url and stop the server even
        // when the call fails.
        String before = System.getProperty("pes.gupy.url");
        System.setProperty("pes.gupy.url", "http://localhost:" + server.getAddress().getPort());
        try {
            assertFalse(service("CentralAjudaSP.updateGupyToken", "{\"url\": \"http://erp9034.localhost\"}").get("error").getAsBoolean());
        } finally {
            if (before == null) {
                System.clearProperty("pes.gupy.url");
            } else {
                System.setProperty("pes.gupy.url", before);
            }
            server.stop(0);
        }
        // updateGupyToken sends two registrations. The first carries the given address with
        // /mgepes/gupy appended as postbackUrl.
        assertEquals(2, bodies.size());
        assertEquals("http://erp9034.localhost/mgepes/gupy", bodies.get(0).get("postbackUrl").getAsString());
    }
}
