/*
 * Exercises the dismissal requests of RequisicoesSP and the vacancies tied to them, using the
 * StartSupport helpers to seed rows, act as a user, call the service with JSON and read tables
 * back. A one-time setup creates company 9750, one dismissal type, four employees with codes 1 to
 * 4 and the DP user 9750 linked to employee 1. The rescisao helper files a dismissal for one
 * employee and returns its ID, cancela cancels it, and each test uses a different employee so the
 * tests do not meet. The vacancy test also runs a local HTTP stub and points a system property at
 * it for the call's duration.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.comoUsuario;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Dismissal requests and vacancies of RequisicoesSP, on company 9750 with its DP user 9750. */
class RequisicoesSPRescisaoTest {

    /**
     * Runs once; employees 3 and 4 start with SITUACAO 4, so the cancel test can see employee 3 go
     * back to 1.
     */
    @BeforeAll
    static void empresa() throws Exception {
        update("INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL, NOMEFANTASIA) VALUES (9750, 'Rescisao Ltda', 'Rescisao')");
        update("INSERT INTO TFPEMP (CODEMP, REFERENCIA) VALUES (9750, DATE '2026-11-01')");
        update("INSERT INTO TFPTPR (CODTPR, DESCRTIPRESC) VALUES (9750, 'PEDIDO DE DEMISSAO')");
        // Employee codes 1 to 4 only need to be unique within company 9750.
        String func = "INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, PERTENCEDP, CODCARGO, CODDEP, VINCULO, DTADM) "
                + "VALUES (9750, :F, :N, :S, :DP, 9750, 9750, 10, DATE '2020-01-01')";
        update(func, "F", 1, "N", "Vera DP", "S", 1, "DP", "S");
        update(func, "F", 2, "N", "Wagner Vaga", "S", 1, "DP", "N");
        update(func, "F", 3, "N", "Xena Aviso", "S", 4, "DP", "N");
        update(func, "F", 4, "N", "Yuri Calculado", "S", 4, "DP", "N");
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC) VALUES (9750, 'VERADP9750', 9750, 1)");
    }

    /**
     * Files a dismissal as user 9750 for the given employee with dismissal type 9750 and a 30-day
     * notice, fails on a create error, and returns the request ID.
     */
    private static String rescisao(int codFunc) throws Throwable {
        // A one-element array lets the lambda hand the ID out, since a local variable captured by
        // a lambda cannot be reassigned.
        String[] reqId = new String[1];
        comoUsuario("9750", () -> {
            JsonObject answer = service("RequisicoesSP.createNewRequest", "{\"TYPE\": \"R\", \"OBS\": \"Pedido\", \"DTLIMIT\": \"15/12/2026\", "
                    + "\"RESCISAO\": {\"codEmp\": 9750, \"codFunc\": " + codFunc + ", \"iniciativa\": \"E\", \"tipoRescisao\": 9750, "
                    + "\"dtLimite\": \"15/12/2026\", \"tipoAviso\": 1, \"indCumpriAv\": 0, \"diasAviso\": \"30\", \"dataIniAv\": \"15/11/2026\"}}");
            assertFalse(answer.get("error").getAsBoolean(), answer.toString());
            reqId[0] = answer.get("reqId").getAsString();
        });
        return reqId[0];
    }

    /**
     * Runs without comoUsuario; the requisicao block identifies the employee, and its DTCRIACAO is
     * a fixed text value.
     */
    private static JsonObject cancela(String reqId, int codFunc) throws Throwable {
        return service("RequisicoesSP.cancelarRequisicaoRescisao", "{\"REQID\": " + reqId + ", \"requisicao\": "
                + "{\"CODEMP\": 9750, \"CODFUNC\": " + codFunc + ", \"DTCRIACAO\": \"2026-12-12 10:00:00\"}}");
    }

    @Test
    void dismissalRequestGetsAReplacementVacancy() throws Throwable {
        String reqId = rescisao(2);
        // Attaches a vacancy to the dismissal; the answer is not checked, only the stored row
        // below.
        service("RequisicoesSP.criarNovaVagaRequisicaoRescisao", "{\"IDREQ\": " + reqId + ", \"VAGA\": {\"DESCRVAGA\": \"Reposicao\", \"NUVAGAS\": 1, "
                + "\"RESUMO\": \"Substituir Wagner\", \"SALMIN\": 2500, \"SALMAX\": 3500, \"NIVESC\": 7, \"PERMESES\": 3, \"TIPVAGA\": \"E\"}}");
        // The dismissal's own row is found through the request's ORIGEMID with origin type R.
        Map<String, Object> resc = query("SELECT RES.DESCRVAGA, RES.TEMVAGA, RES.FAIXASALARIALFINAL FROM TFPREQRESC RES "
                + "INNER JOIN TFPREQ REQ ON REQ.ORIGEMID = RES.ID AND REQ.ORIGEMTIPO = 'R' WHERE REQ.ID = :ID", "ID", Integer.valueOf(reqId)).get(0);
        assertEquals("Reposicao", resc.get("DESCRVAGA"));
        assertEquals(1, ((Number) resc.get("TEMVAGA")).intValue());
        // TEMVAGA 1 marks the vacancy as present, and FAIXASALARIALFINAL holds SALMAX, 3500.
        assertEquals(3500, ((Number) resc.get("FAIXASALARIALFINAL")).intValue());
    }

    @Test
    void cancelledDismissalRemovesTheNoticeAndReactivatesTheEmployee() throws Throwable {
        String reqId = rescisao(3);
        // A notice row is added after filing so the cancellation has one to delete.
        update("INSERT INTO TFPAVI (CODEMP, CODFUNC, SEQUENCIA, DTAVISO) VALUES (9750, 3, 1, DATE '2026-11-15')");
        JsonObject answer = cancela(reqId, 3);
        // A successful cancel is expected to have no error key at all, not error false.
        assertFalse(answer.has("error"), answer.toString());
        // Cancelling is expected to set the request's STATUS to -2.
        assertEquals(-2, ((Number) query("SELECT STATUS FROM TFPREQ WHERE ID = :ID", "ID", Integer.valueOf(reqId)).get(0).get("STATUS")).intValue());
        assertTrue(query("SELECT 1 FROM TFPAVI WHERE CODEMP = 9750 AND CODFUNC = 3").isEmpty());
        // The employee goes back from SITUACAO 4 to 1.
        assertEquals(1, ((Number) query("SELECT SITUACAO FROM TFPFUN WHERE CODEMP = 9750 AND CODFUNC = 3").get(0).get("SITUACAO")).intValue());
    }

    @Test
    void dismissalWithACalculatedRescissionIsNotCancelled() throws Throwable {
        String reqId = rescisao(4);
        // A payroll base row with TIPFOLHA R for employee 4 is what blocks the cancellation.
        update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA) VALUES (9750, 4, DATE '2026-12-01', 'R')");
        JsonObject answer = cancela(reqId, 4);
        assertTrue(answer.get("error").getAsBoolean());
        // Only the start of the message is pinned.
        assertTrue(answer.get("exceptionMsg").getAsString().startsWith("Não é possível cancelar requisição quando existe cálculo de rescisão."), answer.toString());
        // The refused cancel leaves the status at 0, the value a new request has here.
        assertEquals(0, ((Number) query("SELECT STATUS FROM TFPREQ WHERE ID = :ID", "ID", Integer.valueOf(reqId)).get(0).get("STATUS")).intValue());
    }

    @Test
    void replacementVacancyIsSavedAndPublishedToTheRecruitingService() throws Throwable {
        // Bodies are collected on the server's own threads and read on the test thread, hence a
        // thread-safe list.
        List<JsonObject> jobs = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/api/v1/jobs", exchange -> {
            // Reads the whole request body before answering, then replies 201 with a JSON id and
            // closes the exchange.
            jobs.add(JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
            byte[] answer = "{\"id\": 9750}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(201, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        // The earlier value is kept so the finally block can restore it, or clear the property if
        // it was unset.
        String before = System.getProperty("pes.gupy.url");
        System.setProperty("pes.gupy.url", "http://localhost:" + server.getAddress().getPort());
        try {
            comoUsuario("9750", () -> {
                // The vacancy is requested for employee 2 of company 9750, given as
                // CODFUNCLIDERADO.
                JsonObject answer = service("RequisicoesSP.criaNovaVagaTRSANU", "{\"VAGA\": {\"DESCRVAGA\": \"Vaga 9750\", \"NUVAGAS\": 2, "
                        + "\"RESUMO\": \"Reposicao\", \"SALMIN\": 2000, \"SALMAX\": 3000, \"NIVESC\": 7, \"TIPVAGA\": \"T\"}, "
                        + "\"FUNC\": {\"CODEMP\": 9750, \"CODFUNCLIDERADO\": 2}}");
                assertFalse(answer.has("error"), answer.toString());
            });
        } finally {
            if (before == null) {
                System.clearProperty("pes.gupy.url");
            } else {
                System.setProperty("pes.gupy.url", before);
            }
            // Stopping with delay 0 closes the stub at once, even if the assertion above failed.
            server.stop(0);
        }
        // The requisition row is found by its description; department and position come from
        // employee 2, and the requester is user 9750.
        Map<String, Object> req = query("SELECT CODDEP, CODCARGO, CODUSUREQUISITANTE, QTDVAGAS FROM TRSREQ WHERE DESCRREQUISICAO = 'Vaga 9750'").get(0);
        assertEquals(9750, ((Number) req.get("CODDEP")).intValue(), req.toString());
        assertEquals(9750, ((Number) req.get("CODUSUREQUISITANTE")).intValue());
        // The vacancy row keeps the two openings requested.
        assertEquals(1, query("SELECT 1 FROM TRSANU WHERE DESCRVAGA = 'Vaga 9750' AND NUVAGAS = 2").size());
        // TIPVAGA T is expected to reach the stub as the type vacancy_type_temporary.
        assertEquals("vacancy_type_temporary", jobs.get(0).get("type").getAsString(), jobs.toString());
    }
}
