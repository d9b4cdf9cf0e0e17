/*
 * Tests that the news service lists only the published items of the JSON file it downloads. A JDK
 * HttpServer on a free local port serves a fixed file with one published and one unpublished item.
 * The pes.novidades.url system property is pointed at that server before any test runs. After all
 * tests the earlier property value is restored and the server is stopped.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The news file lives on an outside server: a local server plays it. */
class NovidadesPessoalSPTest {

    private static HttpServer files;
    private static String before;

    @BeforeAll
    static void startFiles() throws Exception {
        // Port 0 lets the operating system pick a free port; the real port is read back from
        // getAddress when the URL is built.
        files = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        files.createContext("/novidades.json", exchange -> {
            byte[] body = ("{\"maxId\": 2, \"itens\": ["
                    + "{\"id\": 1, \"titulo\": \"Férias em lote\", \"published\": true, \"date\": \"02/05/2024 10:00.00\"},"
                    + "{\"id\": 2, \"titulo\": \"Rascunho\", \"published\": false, \"date\": \"03/05/2024 10:00.00\"}]}")
                    .getBytes(StandardCharsets.UTF_8);
            // The exact byte length is sent as the content length, so the body must be encoded
            // before the headers are written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        files.start();
        // The prior value is kept so that stopFiles can put it back, or clear the property if it
        // was unset, leaving later tests in the same JVM unaffected.
        before = System.getProperty("pes.novidades.url");
        System.setProperty("pes.novidades.url", "http://localhost:" + files.getAddress().getPort() + "/novidades.json");
    }

    @AfterAll
    static void stopFiles() {
        if (before == null) {
            System.clearProperty("pes.novidades.url");
        } else {
            System.setProperty("pes.novidades.url", before);
        }
        files.stop(0);
    }

    @Test
    void onlyPublishedNewsAreListed() throws Throwable {
        JsonObject answer = service("NovidadesPessoalSP.getNovidades", "{}");
        // The answer itself is the failure message, so a download or parse error shows its
        // details.
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        JsonArray novidades = answer.getAsJsonArray("novidades");
        // Of the two items in the file, only id 1 has published true.
        assertEquals(1, novidades.size());
        assertEquals("Férias em lote", novidades.get(0).getAsJsonObject().get("titulo").getAsString());
    }
}
