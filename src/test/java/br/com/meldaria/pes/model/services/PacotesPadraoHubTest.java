/*
 * Tests publishing and updating standard formulas and events through the integration hub, with a
 * JDK HttpServer on a local port playing the hub. The handler routes by method and path. Every
 * POST is recorded in COMMITS and answered 201, and token checks accept only token-9633. The
 * commit list reports a commit dated 2999, and the file paths return empty lists, except the
 * events file, which returns whatever eventosRemotos holds. The pes.hub.url property points at the
 * server during the tests and is restored after them.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The standard formulas and events kept in the repository behind the integration hub: a local hub
 * answers token checks, the last commits, the published files and takes the commits.
 */
class PacotesPadraoHubTest {

    private static HttpServer hub;
    private static String hubAntes;
    /**
     * Bodies of every POST the hub receives, in arrival order. It is static because the handler
     * thread and the tests share it, and tests clear it before they publish.
     */
    private static final List<String> COMMITS = new ArrayList<>();
    /**
     * JSON array text served inside allEventos.json. A test swaps it to feed remote events and
     * must put [] back afterwards.
     */
    private static String eventosRemotos = "[]";

    /**
     * Writes a UTF-8 JSON answer. The headers, carrying the byte length, must be sent before the
     * body, and closing the exchange ends the response.
     */
    private static void responde(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    @BeforeAll
    static void sobeHub() throws IOException {
        hub = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hub.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // POST is checked first, so every commit is captured, whatever its path.
            if ("POST".equals(ex.getRequestMethod())) {
                COMMITS.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                responde(ex, 201, "{\"id\": \"c9633\"}");
            } else if (path.endsWith("/personal_access_tokens")) {
                // The token arrives in the PRIVATE-TOKEN header. The answer is a one-element list
                // whose active flag carries the result of the check.
                boolean valido = "token-9633".equals(ex.getRequestHeaders().getFirst("PRIVATE-TOKEN"));
                responde(ex, 200, "[{\"active\": " + valido + ", \"scopes\": [\"api\"]}]");
            } else if (path.endsWith("/commits")) {
                // A single commit dated 2999-12-01 by author global; the update checks in the
                // tests answer true against it.
                responde(ex, 200, "[{\"author_name\": \"global\", \"created_at\": \"2999-12-01T10:00:00.000-03:00\"}]");
            } else if (path.endsWith("/tree")) {
                responde(ex, 200, "[]");
            } else if (path.contains("allFormulas.json")) {
                responde(ex, 200, "{\"formulas\": []}");
            } else if (path.contains("allEventos.json")) {
                responde(ex, 200, "{\"eventos\": " + eventosRemotos + "}");
            } else if (path.contains("allBasesCalculos.json")) {
                responde(ex, 200, "{\"basesCalculo\": []}");
            } else {
                // Any other path gets 404 with a JSON message.
                responde(ex, 404, "{\"message\": \"404 Not Found\"}");
            }
        });
        hub.start();
        hubAntes = System.getProperty("pes.hub.url");
        // The base URL has no path, and the handler matches by suffix or substring, so the
        // service's own path layout does not need to be mirrored here.
        System.setProperty("pes.hub.url", "http://127.0.0.1:" + hub.getAddress().getPort());
    }

    @AfterAll
    static void desceHub() {
        hub.stop(0);
        if (hubAntes == null) {
            System.clearProperty("pes.hub.url");
        } else {
            System.setProperty("pes.hub.url", hubAntes);
        }
    }

    @Test
    void standardFormulasArePublishedAndUpdated() throws Throwable {
        update("INSERT INTO TFPNEWFORM (PSEUDOCODFORM, DESCRFORM) VALUES (9633, 'FORMULA PADRAO 9633')");
        assertTrue(service("FormulaSP.validarToken", "{\"token\": \"token-9633\"}").getAsJsonObject("result").get("isValid").getAsBoolean());
        assertFalse(service("FormulaSP.validarToken", "{\"token\": \"outro\"}").getAsJsonObject("result").get("isValid").getAsBoolean());
        assertTrue(service("FormulaSP.atualizacaoDisponivel", "{}").getAsJsonObject("result").get("hasAtualizacao").getAsBoolean());
        // Cleared just before publishing, so that index 0 is the publish commit and not one left
        // by another test.
        COMMITS.clear();
        assertEquals("Fórmulas publicadas com sucesso!", service("FormulaSP.publicarFormulasPadrao",
                "{\"token\": \"token-9633\", \"justificativa\": \"teste\", \"pksFormulas\": [{\"PSEUDOCODFORM\": 9633}]}").get("result").getAsString());
        // The commit body names the file after the formula's PSEUDOCODFORM, 9633.json, and carries
        // its description.
        assertTrue(COMMITS.get(0).contains("\"file_path\":\"9633.json\""), COMMITS.toString());
        assertTrue(COMMITS.get(0).contains("FORMULA PADRAO 9633"), COMMITS.toString());
        assertFalse(service("FormulaSP.atualizarFormulasPadrao", "{}").get("error").getAsBoolean());
    }

    @Test
    void standardEventsArePublishedAndUpdated() throws Throwable {
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, UNIDADE, VLREVENTO) VALUES (9633, 'EVENTO PADRAO 9633', 1, 'V', 0)");
        assertTrue(service("EventosPkgSP.validarToken", "{\"token\": \"token-9633\"}").getAsJsonObject("result").get("isValid").getAsBoolean());
        assertTrue(service("EventosSP.verificarAtualizacaoDisponivel", "{}").getAsJsonObject("result").get("hasAtualizacao").getAsBoolean());
        COMMITS.clear();
        assertEquals("Eventos publicados com sucesso!", service("EventosPkgSP.publicarEventosPadrao",
                "{\"token\": \"token-9633\", \"justificativa\": \"teste\", \"pksEventos\": [{\"CODEVENTO\": 9633}]}").get("result").getAsString());
        // Event files are also named by code, so this commit shows 9633.json as well.
        assertTrue(COMMITS.get(0).contains("\"file_path\":\"9633.json\""), COMMITS.toString());
        assertTrue(COMMITS.get(0).contains("EVENTO PADRAO 9633"), COMMITS.toString());
        assertEquals(0, service("EventosSP.atualizarEventosPadrao", "{}").getAsJsonObject("result").getAsJsonArray("erros").size());
    }

    @Test
    void newStandardEventKeepsItsCorrelatedComplementEvent() throws Throwable {
        // The remote event 9641 points through codeverracpl at event code 9633. After the update,
        // the stored 9641 row must keep that value.
        eventosRemotos = "[{\"codevento\": 9641, \"descrevento\": \"EVENTO PADRAO 9641\", \"tipevento\": 1, \"meldaria\": \"S\", \"codeverracpl\": 9633}]";
        try {
            assertEquals(0, service("EventosSP.atualizarEventosPadrao", "{}").getAsJsonObject("result").getAsJsonArray("erros").size());
        } finally {
            // Reset in finally, so that a failed assertion cannot leave the hub serving this event
            // to other tests.
            eventosRemotos = "[]";
        }
        // The query result prints as a list of column maps, so exactly one row with CODEVERRACPL
        // 9633 is expected.
        assertEquals("[{CODEVERRACPL=9633}]", query("SELECT CODEVERRACPL FROM TFPEVE WHERE CODEVENTO = 9641").toString());
    }
}
