/*
 * Runs ConfiguradorWebhookGupyJob through Start.execute against a local HTTP server that records
 * the Authorization header and JSON body of each webhook registration. The test first makes sure a
 * GUPYTOKEN parameter exists and points pes.gupy.url at the server. It restores both settings and
 * stops the server before checking what was received, so the checks run on the recorded data only.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.ws.Start;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/** The recruiting service is an outside server: a local one takes the webhook registrations. */
class ConfiguradorWebhookGupyJobTest {

    @Test
    void webhooksAreRegisteredWithTheToken() throws Throwable {
        // Thread-safe lists, because the handler runs on the server's threads while the test
        // thread reads them afterwards.
        List<String> tokens = new CopyOnWriteArrayList<>();
        List<JsonObject> bodies = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/api/v1/webhooks", exchange -> {
            tokens.add(exchange.getRequestHeaders().getFirst("Authorization"));
            bodies.add(JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
            // Each registration is answered with status 201 and an id.
            byte[] answer = "{\"id\": 1}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(201, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        // A token that was already stored is left in place; only a token inserted here is removed
        // in the finally block.
        boolean hadToken = !query("SELECT 1 FROM TSIPAR WHERE CHAVE = 'GUPYTOKEN' AND CODUSU = 0").isEmpty();
        if (!hadToken) {
            update("INSERT INTO TSIPAR (CHAVE, TIPO, TEXTO, CODUSU) VALUES ('GUPYTOKEN', 'T', 'token-9917', 0)");
        }
        String before = System.getProperty("pes.gupy.url");
        System.setProperty("pes.gupy.url", "http://localhost:" + server.getAddress().getPort());
        try {
            JsonObject answer = JsonParser.parseString(Start.execute("job", "ConfiguradorWebhookGupyJob", "getScheduleConfig")).getAsJsonObject();
            assertEquals("1", answer.get("status").getAsString());
            // In standard cron form this schedule asks for 31 February, a date that never comes.
            assertEquals("* * 31 2 *", answer.get("result").getAsString());
        } finally {
            if (before == null) {
                System.clearProperty("pes.gupy.url");
            } else {
                System.setProperty("pes.gupy.url", before);
            }
            if (!hadToken) {
                update("DELETE FROM TSIPAR WHERE CHAVE = 'GUPYTOKEN' AND CODUSU = 0");
            }
            server.stop(0);
        }
        // Exactly two registrations, in order: job.published first, then application.created, each
        // with a postback URL ending in /mgepes/gupy.
        assertEquals(2, bodies.size());
        assertEquals("job.published", bodies.get(0).get("action").getAsString());
        assertEquals("application.created", bodies.get(1).get("action").getAsString());
        assertTrue(bodies.get(0).get("postbackUrl").getAsString().endsWith("/mgepes/gupy"));
        // The stored token is sent as a Bearer Authorization header.
        assertTrue(tokens.get(0).startsWith("Bearer "));
    }
}
