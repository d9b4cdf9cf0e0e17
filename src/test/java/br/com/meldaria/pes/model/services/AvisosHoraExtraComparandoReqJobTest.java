/*
 * Checks that the overtime job pushes a mobile notice to the leader of an employee who worked
 * overtime yesterday without a request. A local HTTP server on a free port receives the pushes
 * through the mobile.middleware.url property and queues their JSON bodies. The property, the
 * enabling configuration row and the server are all restored or stopped in finally.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.job;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class AvisosHoraExtraComparandoReqJobTest {

    @Test
    void leaderIsWarnedOfYesterdaysOvertimeWithoutRequest() throws Throwable {
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC) VALUES (9046, 'LIDER 9046', 9046, 1)");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC) VALUES (9046, 1, 'Lider 9046')");
        // Employee 2 reports to employee 1, who is linked to user 9046, and the push is expected
        // for that user code.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CODEMPFUNCSUP, CODFUNCSUP) VALUES (9046, 2, 'Caio Extra', 9046, 1)");
        // Yesterday's marks 800 and 930, read as 08:00 to 09:30, span the 90 minutes the push text
        // must report.
        update("INSERT INTO TFPRPO (CODEMP, CODFUNC, DTMOV, ENTRADA1, SAIDA1) VALUES (9046, 2, :D, 800, 930)",
                "D", Timestamp.valueOf(LocalDate.now().minusDays(1).atStartOfDay()));

        LinkedBlockingQueue<JsonObject> pushes = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Each request body is parsed and queued. Answering 200 with no body lets the sender
        // finish its call.
        server.createContext("/push", exchange -> {
            pushes.add(JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // The previous value is kept so finally can either restore it or clear the property.
        String before = System.getProperty("mobile.middleware.url");
        System.setProperty("mobile.middleware.url", "http://localhost:" + server.getAddress().getPort() + "/push");
        // MERGE keyed by CHAVE inserts or replaces the row that enables overtime handling.
        update("MERGE INTO TFPPONCONFIG (CHAVE, JSON) KEY (CHAVE) VALUES ('PERMHORASEXTRAS', '{\"habilitar\": true}')");
        try {
            assertEquals("1", job("AvisosHoraExtraComparandoReqJob").get("status").getAsString());
            JsonObject push = null;
            // Pushes for other users may arrive first and are skipped. Each poll waits up to 60
            // seconds, and a timeout fails the test.
            while (push == null || push.get("codUsu").getAsInt() != 9046) {
                push = pushes.poll(60, TimeUnit.SECONDS);
                assertTrue(push != null, "no push for the leader");
            }
            assertEquals("Horas extras", push.get("titulo").getAsString());
            assertTrue(push.get("conteudo").getAsString().startsWith("Caio Extra fez 90 minutos de horas extras em "), push.toString());
        } finally {
            update("DELETE FROM TFPPONCONFIG WHERE CHAVE = 'PERMHORASEXTRAS'");
            if (before == null) {
                System.clearProperty("mobile.middleware.url");
            } else {
                System.setProperty("mobile.middleware.url", before);
            }
            server.stop(0);
        }
    }
}
