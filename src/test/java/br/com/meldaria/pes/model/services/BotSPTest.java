/*
 * Exercises the BotSP services. They cover a table search built from a field list plus name/value
 * filters or a raw criterion, a query taken from the request-header payload system property, and a
 * chat question forwarded over HTTP. The chat test starts a local JDK HttpServer on a free port
 * and points pes.lambda.url at it. The server records each request body and replies with a fixed
 * answer. Both properties the tests set are cleared or restored in a finally block, so later tests
 * see the previous value.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class BotSPTest {

    @Test
    void entityIsSearchedWithTheGivenFieldsAndFilters() throws Throwable {
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO) VALUES (9040, 1, 'Bot Um', 1), (9040, 2, 'Bot Dois', 1)");
        // The params entries filter on CODEMP and CODFUNC, so only employee 2 of company 9040
        // should come back.
        JsonArray achados = service("BotSP.searchEntity", "{\"searchEntity\": {\"select_table\": \"TFPFUN\", \"select_alias\": \"F\","
                + " \"select_field\": [\"NOMEFUNC\", \"CODFUNC\"], \"params\": [{\"name\": \"CODEMP\", \"value\": 9040}, {\"name\": \"CODFUNC\", \"value\": 2}]}}")
                .getAsJsonArray("result");
        assertEquals(1, achados.size(), achados.toString());
        assertEquals("Bot Dois", achados.get(0).getAsJsonObject().get("NOMEFUNC").getAsString());
    }

    @Test
    void entityIsSearchedWithACriterionAloneOrNoFilters() throws Throwable {
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO) VALUES (9049, 1, 'Crit Um', 1), (9049, 2, 'Crit Dois', 1)");
        JsonArray achados = service("BotSP.searchEntity", "{\"searchEntity\": {\"select_table\": \"TFPFUN\", \"select_field\": [\"NOMEFUNC\"],"
                + " \"select_criteria\": \"CODEMP = 9049 AND CODFUNC = 2\"}}").getAsJsonArray("result");
        assertEquals("[{\"NOMEFUNC\":\"Crit Dois\"}]", String.valueOf(achados));
        // An empty params array with no criterion applies no filter, so the result must match the
        // full row count of TSIEMP; a null result becomes -1 and fails the comparison.
        achados = service("BotSP.searchEntity", "{\"searchEntity\": {\"select_table\": \"TSIEMP\", \"select_field\": [\"CODEMP\"], \"params\": []}}")
                .getAsJsonArray("result");
        assertEquals(query("SELECT CODEMP FROM TSIEMP").size(), achados == null ? -1 : achados.size());
    }

    @Test
    void queryInThePayloadHeaderIsRunWithItsParameters() throws Throwable {
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO) VALUES (9047, 1, 'Busca Um', 1), (9047, 2, 'Busca Dois', 1)");
        // The parameter values travel as strings, with a type each ("9047" as NUMBER, "2" as INT);
        // the CODFUNC assertion below expects the number 2 back.
        System.setProperty("pes.request.header.payload", "{\"query\": \"SELECT NOMEFUNC, CODFUNC FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC\","
                + " \"params\": [{\"name\": \"CODEMP\", \"value\": \"9047\", \"type\": \"NUMBER\"}, {\"name\": \"CODFUNC\", \"value\": \"2\", \"type\": \"INT\"}]}");
        JsonArray achados;
        try {
            achados = service("BotSP.pythonSearch", "{}").getAsJsonArray("result");
        } finally {
            System.clearProperty("pes.request.header.payload");
        }
        assertEquals(1, achados.size(), achados.toString());
        assertEquals("Busca Dois", achados.get(0).getAsJsonObject().get("NOMEFUNC").getAsString());
        assertEquals(2, achados.get(0).getAsJsonObject().get("CODFUNC").getAsInt());
    }

    @Test
    void chatQuestionGoesToTheChatFunctionAndItsAnswerComesBack() throws Throwable {
        // A CopyOnWriteArrayList is used because the handler runs on the server's thread while the
        // test thread reads the list.
        List<JsonObject> bodies = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back from getAddress before the
        // property is set.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/ChatMain", exchange -> {
            bodies.add(JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
            byte[] answer = "{\"answer\": \"Seu holerite sai dia 5\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        String before = System.getProperty("pes.lambda.url");
        System.setProperty("pes.lambda.url", "http://localhost:" + server.getAddress().getPort());
        try {
            JsonObject resposta = service("BotSP.callFolinha", "{\"text\": \"Quando sai o holerite?\"}");
            assertEquals("Seu holerite sai dia 5", resposta.get("answer").getAsString(), resposta.toString());
        } finally {
            if (before == null) {
                System.clearProperty("pes.lambda.url");
            } else {
                System.setProperty("pes.lambda.url", before);
            }
            server.stop(0);
        }
        // The question must reach the endpoint lowercased and without its question mark.
        assertEquals("quando sai o holerite", bodies.get(0).get("text").getAsString());
    }
}
