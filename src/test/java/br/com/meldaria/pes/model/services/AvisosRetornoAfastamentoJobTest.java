/*
 * Checks that the job on returns from leave pushes a notice to the leader of an employee whose
 * leave ends tomorrow. A local HTTP server on a free port receives the pushes through the
 * mobile.middleware.url property and queues their JSON bodies. The property is restored and the
 * server stopped in finally.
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

class AvisosRetornoAfastamentoJobTest {

    @Test
    void leaderIsNotifiedOfTomorrowsReturn() throws Throwable {
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC) VALUES (991401, 'LIDER', 9914, 1)");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC) VALUES (9914, 1, 'Lider')");
        // Carla reports to employee 1, who is linked to user 991401, and the push is expected for
        // that user.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CODEMPFUNCSUP, CODFUNCSUP) VALUES (9914, 2, 'Carla', 9914, 1)");
        // The history type is flagged as leave with AFASTAMENTO 'S', and the occurrence below uses
        // it.
        update("INSERT INTO TFPHIS (CODHISTOCOR, DESCRHISTOCOR, AFASTAMENTO) VALUES (9914, 'Licença médica', 'S')");
        LocalDate amanha = LocalDate.now().plusDays(1);
        // The leave began fifteen days before tomorrow, and its expected return is tomorrow at
        // midnight.
        update("INSERT INTO TFPOCO (CODEMP, CODFUNC, NUOCOR, CODHISTOCOR, DTINICOCOR, DTPREVRET) VALUES (9914, 2, 1, 9914, :INI, :RET)",
                "INI", Timestamp.valueOf(amanha.minusDays(15).atStartOfDay()), "RET", Timestamp.valueOf(amanha.atStartOfDay()));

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
        try {
            assertEquals("1", job("AvisosRetornoAfastamentoJob").get("status").getAsString());
            JsonObject push = null;
            // Pushes for other users are skipped. Each poll waits up to 60 seconds, and a timeout
            // fails the test.
            while (push == null || push.get("codUsu").getAsInt() != 991401) {
                push = pushes.poll(60, TimeUnit.SECONDS);
                assertTrue(push != null, "no push for the leader");
            }
            assertEquals("Retorno de afastamento", push.get("titulo").getAsString());
            assertTrue(push.get("conteudo").getAsString().startsWith("Carla retorna do afastamento em "), push.toString());
            // The push parameters carry the returning employee's code as text.
            assertEquals("2", push.getAsJsonObject("parametros").get("CODFUNC").getAsString());
        } finally {
            if (before == null) {
                System.clearProperty("mobile.middleware.url");
            } else {
                System.setProperty("mobile.middleware.url", before);
            }
            server.stop(0);
        }
    }
}
