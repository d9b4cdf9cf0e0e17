/*
 * Exercises the NPS survey services through the StartSupport helpers: rows are seeded with update,
 * a service is called by name with a JSON body, and the JSON answer is checked. The tests cover
 * whether the survey is offered, filtering of stored answers by company, export of answers to an
 * xlsx sheet, and the post of a signed-in user's score to the survey server, which a local
 * HttpServer plays. Each test keys its rows by its own code, such as 9855 or 9783.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.comoUsuario;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

class PesquisaNPSSPTest {

    @Test
    void surveyIsHiddenAfterTheUserDeclinesIt() throws Throwable {
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC) VALUES (9855, 1, 'Bia')");
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC) VALUES (9855, 'BIA', 9855, 1)");
        // No decline is recorded yet, so isValid starts true; the later asserts are measured
        // against this.
        assertTrue(service("PesquisaNPSSP.isShowPesquisa", "{\"CODUSU\": 9855}").get("isValid").getAsBoolean());

        // The decline is stored through the portal service, not PesquisaNPSSP. The two asserts
        // after it show that both services read the same record, so setting NAOMOSTRARNOVAMENTE
        // through either one hides the survey.
        service("PesquisaNPSPortalRHSP.insertPesquisa", "{\"CODUSU\": 9855, \"NAOMOSTRARNOVAMENTE\": true}");
        assertFalse(service("PesquisaNPSSP.isShowPesquisa", "{\"CODUSU\": 9855}").get("isValid").getAsBoolean());
        assertFalse(service("PesquisaNPSPortalRHSP.isShowPesquisa", "{\"CODUSU\": 9855}").get("isValid").getAsBoolean());
    }

    @Test
    void answersAreFilteredByCompany() throws Throwable {
        // Only this row names the company the filter asks for. The second row, with another
        // company and no MOTIVO, must be left out.
        update("INSERT INTO TFPNPS (EMPRESA, NOMEFUNC, DTRESPOSTA, NOTA, MOTIVO) VALUES ('Empresa 9855', 'Caio', DATE '2026-05-02', '9', 'Rápido')");
        update("INSERT INTO TFPNPS (EMPRESA, NOMEFUNC, DTRESPOSTA, NOTA) VALUES ('Outra 9856', 'Davi', DATE '2026-05-02', '3')");

        // The filter is sent in lower case while the row holds "Empresa 9855". The single expected
        // hit therefore shows that the company match ignores case.
        JsonObject answer = service("PesquisaNPSSP.getResultadosNPS", "{\"EMPRESA\": \"empresa 9855\", \"jsonInfo\": {}}");
        // The whole answer is the failure message, so a service error shows its full payload in
        // the report.
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        JsonArray pesquisas = answer.getAsJsonArray("pesquisas");
        assertEquals(1, pesquisas.size());
        assertEquals("Caio", pesquisas.get(0).getAsJsonObject().get("NOMEFUNC").getAsString());
    }

    @Test
    void answersAreExportedToASpreadsheet() throws Throwable {
        // The sheet is built from the PESQUISAS sent in the request, with no database rows
        // involved. The answer's prop holds the workbook as Base64.
        JsonObject answer = service("PesquisaNPSSP.exportResultadosXls", "{\"PESQUISAS\": [{\"EMPRESA\": \"Empresa 9946\", \"NOTA\": \"9\"}]}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        // Opening the decoded bytes with POI proves they form a readable xlsx. Row 0 holds the key
        // names as headers and row 1 holds the values, so EMPRESA, the first key, lands in column
        // 0 of both.
        try (XSSFWorkbook planilha = new XSSFWorkbook(new ByteArrayInputStream(Base64.getDecoder().decode(answer.get("prop").getAsString())))) {
            assertEquals("EMPRESA", planilha.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
            assertEquals("Empresa 9946", planilha.getSheetAt(0).getRow(1).getCell(0).getStringCellValue());
        }
    }

    /**
     * The signed-in user's score is posted to the survey server with its company and employee; the test stands in for the
     * server at the address the code takes when the setting pes.nps.url is not given (a local port).
     */
    @Test
    void scoreIsPostedToTheSurveyServer() throws Throwable {
        // The test is skipped when pes.nps.url is set, because the post would then go to that
        // address instead of the port below.
        assumeTrue(System.getProperty("pes.nps.url") == null, "the helper reads its address once, from the setting");
        update("INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL, NOMEFANTASIA) VALUES (9783, 'Pesquisa 9783 Ltda', 'Pesquisa')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, EMAIL) VALUES (9783, 1, 'Rita', 'rita@example.com')");
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC) VALUES (9783, 'RITA', 9783, 1)");
        LinkedBlockingQueue<JsonObject> notas = new LinkedBlockingQueue<>();
        // The port is fixed because the service, not the test, chooses the address. If the port is
        // busy, create throws and the test fails before any call.
        HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", 8097), 0);
        servidor.createContext("/mgepes/pesquisaNPS", exchange -> {
            // The handler runs on a server thread, so the parsed body is handed to the test thread
            // through the blocking queue.
            notas.add(JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
            // A length of -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        servidor.start();
        try {
            comoUsuario("9783", () -> {
                // The body names no user or company. The EMPRESA and EMAIL asserted below are
                // therefore looked up through user 9783, under whom comoUsuario runs the call, and
                // that user's employee row.
                service("PesquisaNPSSP.insertPesquisa", "{\"NOTA\": 9, \"MOTIVO\": \"Rápido\", \"PRODUTO\": \"Folha\"}");
                // poll waits up to 30 seconds for the post. On timeout it returns null and the
                // next line fails.
                JsonObject nota = notas.poll(30, TimeUnit.SECONDS);
                assertEquals("Pesquisa 9783 Ltda", nota.get("EMPRESA").getAsString());
                assertEquals("rita@example.com", nota.get("EMAIL").getAsString());
                assertEquals(9, nota.get("NOTA").getAsInt());
            });
        } finally {
            // stop(0) releases the fixed port at once, even after a failed assert, so a rerun can
            // bind it again.
            servidor.stop(0);
        }
    }
}
