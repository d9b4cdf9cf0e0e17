/*
 * Runs the birthday job and captures the push it sends to a local HTTP server. The test seeds an
 * employee born exactly thirty years ago today, a user linked to that employee, and the message
 * template parameter. It then points the mobile.middleware.url system property at the server,
 * which parses each push body and queues it. The finally block restores the property, stops the
 * server and removes the template, so later tests see the earlier state.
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

class AniversariantesJobTest {

    @Test
    void employeeBornTodayGetsABirthdayPush() throws Throwable {
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTNASC, SITUACAO, VINCULO) VALUES (9035, 1, 'Lia Aniversario', :NASC, 1, 10)",
                "NASC", Timestamp.valueOf(LocalDate.now().minusYears(30).atStartOfDay()));
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC) VALUES (9035, 'LIA', 9035, 1)");
        update("MERGE INTO TSIPAR (CHAVE, TIPO, TEXTO, CODUSU) KEY (CHAVE) VALUES ('FPMSGNIVERFUNC', 'T', 'Parabéns, $nomeFunc!', 0)");

        LinkedBlockingQueue<JsonObject> pushes = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port; it is read back from getAddress to build the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/push", exchange -> {
            pushes.add(JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
            // A length of -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String before = System.getProperty("mobile.middleware.url");
        System.setProperty("mobile.middleware.url", "http://localhost:" + server.getAddress().getPort() + "/push");
        try {
            assertEquals("1", job("AniversariantesJob").get("status").getAsString());
            JsonObject push = null;
            // The job may also push to other people with a birthday today, so pushes are drained
            // until the one for user 9035 arrives. Each wait lasts at most 60 seconds, and a null
            // poll fails the test.
            while (push == null || push.get("codUsu").getAsInt() != 9035) {
                push = pushes.poll(60, TimeUnit.SECONDS);
                assertTrue(push != null, "no push for the birthday person");
            }
            assertEquals("Aniversário", push.get("titulo").getAsString());
            // The $nomeFunc placeholder in the parameter text must be replaced by the employee's
            // NOMEFUNC.
            assertEquals("Parabéns, Lia Aniversario!", push.get("conteudo").getAsString());
        } finally {
            if (before == null) {
                System.clearProperty("mobile.middleware.url");
            } else {
                System.setProperty("mobile.middleware.url", before);
            }
            server.stop(0);
            update("DELETE FROM TSIPAR WHERE CHAVE = 'FPMSGNIVERFUNC'");
        }
    }
}
