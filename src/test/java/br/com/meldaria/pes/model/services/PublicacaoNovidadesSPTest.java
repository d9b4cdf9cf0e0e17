/*
 * Tests publishing portal news. One local HttpServer plays both the news file and the function
 * that writes it. The shared field arquivo keeps whatever was last written, so each later read
 * returns it. The service's two addresses come from system properties, which are pointed at the
 * server and restored afterwards. A single news item is taken from adding through publishing to
 * deleting.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class PublicacaoNovidadesSPTest {

    /** The news file as the storage keeps it: read with GET, replaced by the package function. */
    private static String arquivo = "null";

    /**
     * Answers 200 with the text as UTF-8, declaring its byte length up front.
     */
    private static void responde(HttpExchange exchange, String answer) throws java.io.IOException {
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static void restaura(String name, String before) {
        // Clears the property when it had no earlier value, because System.setProperty rejects
        // null.
        if (before == null) {
            System.clearProperty(name);
        } else {
            System.setProperty(name, before);
        }
    }

    private static JsonArray novidades() throws Throwable {
        JsonObject answer = service("PublicacaoNovidadesSP.getNovidades", "{}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        return answer.getAsJsonArray("novidades");
    }

    @Test
    void newsIsAddedPublishedAndDeleted() throws Throwable {
        // Bound to the loopback address on port 0, so the system picks a free port; base below
        // reaches it as localhost.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/novidades.json", exchange -> responde(exchange, arquivo));
        server.createContext("/updateFormulaPkg", exchange -> {
            JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            // The pkg element is kept as JSON text, so the next GET of novidades.json returns
            // exactly what the service wrote.
            arquivo = request.get("pkg").toString();
            responde(exchange, "{\"error\": false}");
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();
        String beforeFile = System.getProperty("pes.novidades.url");
        String beforeLambda = System.getProperty("pes.lambda.url");
        System.setProperty("pes.novidades.url", base + "/novidades.json");
        // pes.lambda.url is the server root, and the service's write arrives at the
        // /updateFormulaPkg context under it.
        System.setProperty("pes.lambda.url", base);
        try {
            // arquivo starts as the JSON text null, an empty store, so the first item gets id 1.
            JsonObject added = service("PublicacaoNovidadesSP.persistNovidade", "{\"novidade\": {\"titulo\": \"Férias no portal\", \"published\": false}}");
            assertEquals(1, added.getAsJsonObject("novidade").get("id").getAsInt(), added.toString());

            // Publishing by id rewrites the file; reading it back shows the title kept and
            // published set to true.
            service("PublicacaoNovidadesSP.changePublished", "{\"novidades\": [{\"id\": 1}], \"published\": true}");
            JsonObject item = novidades().get(0).getAsJsonObject();
            assertEquals("Férias no portal", item.get("titulo").getAsString());
            assertTrue(item.get("published").getAsBoolean());

            service("PublicacaoNovidadesSP.deleteNovidades", "{\"novidades\": [{\"id\": 1}]}");
            // After deletion the list read back from the file is empty.
            assertEquals(0, novidades().size());
        } finally {
            restaura("pes.novidades.url", beforeFile);
            restaura("pes.lambda.url", beforeLambda);
            server.stop(0);
        }
    }
}
