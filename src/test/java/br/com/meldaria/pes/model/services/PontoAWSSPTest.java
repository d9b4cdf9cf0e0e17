/*
 * Checks that PontoAWSSP records this server's address with configureServer and then sends it with
 * each command to the cloud function, which a local HttpServer on a free port plays. Both
 * addresses come from system properties. The test swaps these in and restores them in finally, so
 * later tests see their former values.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/** The time-keeping cloud function is an outside service: a local server plays it. */
class PontoAWSSPTest {

    /**
     * Sets the property, or clears it when value is null because System.setProperty rejects a null
     * value. It returns the previous value, null if unset, so the same call can put it back.
     */
    private static String swap(String property, String value) {
        String before = System.getProperty(property);
        if (value == null) {
            System.clearProperty(property);
        } else {
            System.setProperty(property, value);
        }
        return before;
    }

    @Test
    void serverAddressIsStoredAndSentWithTheCommand() throws Throwable {
        // A CopyOnWriteArrayList is used because the handler adds on a server thread while the
        // test thread reads.
        List<JsonObject> received = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back below through getAddress.
        HttpServer aws = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        aws.createContext("/PontoAWS", exchange -> {
            received.add(JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
            byte[] body = "{\"queued\": true}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        aws.start();
        String host = swap("pes.request.host", "localhost:9920");
        String lambda = swap("pes.lambda.url", "http://localhost:" + aws.getAddress().getPort());
        try {
            // configureServer must run before sendCommandToAWS, because it is the call that stores
            // the address built from pes.request.host, and that address reappears as skw.
            assertFalse(service("PontoAWSSP.configureServer", "{}").get("error").getAsBoolean());
            JsonObject answer = service("PontoAWSSP.sendCommandToAWS", "{\"command\": \"PontoCalcDia\", \"data\": {\"CODEMP\": 9920}}");
            assertFalse(answer.get("error").getAsBoolean(), answer.toString());
            // queued comes only from the fake server's reply. The service therefore hands the
            // function's answer back, and the request had already arrived when received.get(0)
            // runs.
            assertEquals(true, answer.get("queued").getAsBoolean());
            JsonObject sent = received.get(0);
            assertEquals("PontoCalcDia", sent.get("command").getAsString());
            assertEquals("http://localhost:9920", sent.get("skw").getAsString());
            assertEquals(9920, sent.getAsJsonObject("data").get("CODEMP").getAsInt());
        } finally {
            swap("pes.request.host", host);
            swap("pes.lambda.url", lambda);
            aws.stop(0);
        }
    }
}
