/*
 * Checks the personnel department manager services against rows written once in @BeforeAll: a
 * company with two employees, a user tied to the first employee and, through a decision group, to
 * the company, a leave request of the second employee with its occurrence, and an audited test
 * payroll. The first test runs as that user through comoUsuario, and the other tests call the
 * services with no user switch. Tests share the database and do not depend on each other's order.
 * Each one that writes rows uses its own keys (9480, 9483) or guards its insert, so the fixture
 * stays as it is.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.comoUsuario;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GerenciadorDPSPTest {

    /** Company 9602: Ana (DP, user 9602, decision group 9602) and Bruno, a leave request of Bruno, a test payroll of Ana. */
    @BeforeAll
    static void dados() throws Exception {
        // Every fixture key is 9602, which keeps these rows apart from the other numbered rows in
        // the shared database.
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9602, 'EMP9602')");
        // an active company has its current payroll reference (company lists of other services format it)
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, REFERENCIA) VALUES (9602, 'S', DATE '2026-10-01')");
        update("INSERT INTO TFPDEP (CODDEP, DESCRDEP) VALUES (9602, 'DEP 9602')");
        // PERTENCEDP 'S' puts employee 1 in the personnel department, and user 9602 is bound to
        // this employee below. This binding is why getUserInfo answers CODFUNC 1.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, CODDEP, PERTENCEDP) VALUES (9602, 1, 'ANA', 1, 10, 9602, 'S')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, CODDEP) VALUES (9602, 2, 'BRUNO', 1, 10, 9602)");
        // The user, its group 9602 and the group's company 9602 form the chain by which the user's
        // services reach the company's employees and requests.
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC) VALUES (9602, 'DP9602', 9602, 1)");
        update("INSERT INTO TFPUSUGRU (CODUSU, CODGRU) VALUES (9602, 9602)");
        update("INSERT INTO TFPPGE (CODGRU, CODEMP) VALUES (9602, 9602)");
        // CODMOTAFAST 3 on this history code is what verificaDados2230 later returns for the
        // occurrence that uses it.
        update("INSERT INTO TFPHIS (CODHISTOCOR, DESCRHISTOCOR, CODMOTAFAST) VALUES (9602, 'AFASTAMENTO 9602', 3)");
        update("INSERT INTO TFPOCO (CODEMP, CODFUNC, NUOCOR, CODHISTOCOR, DTINICOCOR) VALUES (9602, 2, 9602, 9602, DATE '2026-10-01')");
        // The request header in TFPREQ points here through ORIGEMID 9602 with ORIGEMTIPO 'F', the
        // type that getFuncReqHist reports.
        update("INSERT INTO TFPREQAFAS (ID, CODEMP, CODFUNC, CODHISTOCOR, DTINICOCOR) VALUES (9602, 9602, 2, 9602, DATE '2026-10-01')");
        // The header's ID, CODEMP, CODFUNC and ORIGEMTIPO are the fields joined into the timeline
        // PKS that the first test checks.
        update("INSERT INTO TFPREQ (ID, STATUS, ORIGEMID, ORIGEMTIPO, CODEMP, CODFUNC, DTCRIACAO, DHALTER) VALUES (9602, 0, 9602, 'F', 9602, 2, CURRENT_DATE, CURRENT_DATE)");
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, UNIDADE, CODFORM, VLREVENTO, SEQCALCULO, FOLHA, ATIVO) VALUES (9602, 'SALARIO 9602', 1, 'V', 0, 0, 1, 'S', 'S')");
        // Test payroll totals of employee 1. SALLIQ 2800 is the value getAuditorias returns.
        update("INSERT INTO TFPBASTESTE (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, DIASTRAB, SALBASE, SALBRUTO, SALLIQ, STATUS, DTPAGAMENTO)"
                + " VALUES (9602, 1, DATE '2026-11-01', 'N', 30, 3000, 3000, 2800, 1, DATE '2026-12-05')");
        // The single event line of that test payroll, listed by getAuditorias under EVENTOS with
        // CODIGO 9602.
        update("INSERT INTO TFPFOLTESTE (REFERENCIA, CODEMP, CODFUNC, TIPFOLHA, CODEVENTO, SEQUENCIA, VLREVENTO, INDICE, UNIDADE, TIPEVENTO, DIGITADO)"
                + " VALUES (DATE '2026-11-01', 9602, 1, 'N', 9602, 1, 3000, 30, 'V', 1, 'N')");
        // One audit entry on that event line, changing the value from 10 to 20. getEvtAuditorias
        // finds it by this ID.
        update("INSERT INTO AUDITTFPFOL (ID, REFERENCIA, CODEMP, CODFUNC, TIPFOLHA, CODEVENTO, SEQUENCIA, VLRANT, VLRNOVO, CAMPO)"
                + " VALUES (9602, DATE '2026-11-01', 9602, 1, 'N', 9602, 1, 10, 20, 'VALOR')");
    }

    @Test
    void dpUserSeesItsLeaveRequestInTimelineListsAndHistory() throws Throwable {
        // Inside this block the services resolve employee, group and companies from user 9602.
        comoUsuario("9602", () -> {
            assertEquals(1, service("GerenciadorDPSP.getUserInfo", "{}").getAsJsonObject("user").get("CODFUNC").getAsInt());
            JsonArray timeline = service("GerenciadorDPSP.getTimeline", "{\"jsonInfo\": {}}").getAsJsonArray("timeline");
            // PKS writes each key as NAME:value followed by '|', including the last key, so the
            // trailing bar is part of the expected text.
            assertEquals("ID:9602|CODEMP:9602|CODFUNC:2|ORIGEMTIPO:F|", timeline.get(0).getAsJsonObject().get("PKS").getAsString());
            // the timeline row made for the request is a request item, whatever the request's type
            assertEquals("R", query("SELECT TIPO FROM TFPDPT WHERE PKS = 'ID:9602|CODEMP:9602|CODFUNC:2|ORIGEMTIPO:F|'").get(0).get("TIPO"));
            JsonArray reqs = service("GerenciadorDPSP.getAllReqs", "{\"jsonInfo\": {}}").getAsJsonArray("requisicoes");
            // Matching on the serialized array accepts the request at any position, and the array
            // itself serves as the failure message.
            assertTrue(reqs.toString().contains("\"ID\":9602"), reqs.toString());
            // Employee 2 has only this one request in the fixture, so the first history entry is
            // the leave request.
            JsonArray hist = service("GerenciadorDPSP.getFuncReqHist", "{\"codEmp\": 9602, \"codFunc\": 2, \"jsonInfo\": {}}").getAsJsonArray("requisicoes");
            assertEquals("F", hist.get(0).getAsJsonObject().get("tipo").getAsString());
            // Looked up by request ID, the answer carries the occurrence tied to the request,
            // NUOCOR 9602.
            JsonObject oco = service("GerenciadorDPSP.verificaDados2230", "{\"REQID\": 9602}").getAsJsonObject("ocorrencia");
            assertEquals(9602, oco.get("NUOCOR").getAsInt());
            assertEquals("3", oco.get("CODMOTAFAST").getAsString());
            JsonArray funcs = service("GerenciadorDPSP.getFuncionarios", "{\"jsonInfo\": {}}").getAsJsonArray("funcionarios");
            // Both employees of company 9602 are visible to the user through group 9602.
            assertEquals(2, funcs.size());
        });
    }

    @Test
    void attachmentsOfARequestAndOfAnOccurrenceComeAsBase64() throws Throwable {
        // Both attachment rows hold the same bytes. The request attachment is keyed by REQID and
        // the occurrence attachment by NUOCOR.
        update("INSERT INTO TFPANX (ID, REQID, ANEXO, FILETYPE, FILENAME) VALUES (9602, 9602, X'48656C6C6F', 'text/plain', 'a.txt')");
        update("INSERT INTO TFPANXOCO (NUOCOR, ANEXO, FILETYPE, FILENAME) VALUES (9602, X'48656C6C6F', 'text/plain', 'b.txt')");
        assertEquals("a.txt", service("GerenciadorDPSP.getAttachments", "{\"REQID\": 9602}").getAsJsonArray("anexos").get(0).getAsJsonObject().get("name").getAsString());
        // getAttachment builds a data URL of the form data:<FILETYPE>;base64,<Base64 of ANEXO>.
        assertEquals("data:text/plain;base64,SGVsbG8=", service("GerenciadorDPSP.getAttachment", "{\"ID\": 9602}").get("data").getAsString());
        assertEquals("b.txt", service("GerenciadorDPSP.getHistoricAttachment", "{\"ID\": 9602}").getAsJsonObject("data").get("name").getAsString());
        // No attachment row has ID 9699, so the answer carries error true in place of data.
        assertTrue(service("GerenciadorDPSP.getAttachment", "{\"ID\": 9699}").get("error").getAsBoolean());
    }

    @Test
    void auditedTestPayrollAndItsEventChanges() throws Throwable {
        // Key of the test payroll as the services take it: the reference as dd/MM/yyyy, then
        // company, employee and payroll type.
        String folha = "{\"REFERENCIA\": \"01/11/2026\", \"CODEMP\": 9602, \"CODFUNC\": 1, \"TIPFOLHA\": \"N\"}";
        assertTrue(service("GerenciadorDPSP.hasFolhaAuditoria", folha).get("hasFolha").getAsBoolean());
        JsonObject auditoria = service("GerenciadorDPSP.getAuditorias", folha).getAsJsonObject("auditoria");
        assertEquals(2800, auditoria.get("SALLIQ").getAsInt());
        assertEquals(9602, auditoria.getAsJsonArray("EVENTOS").get(0).getAsJsonObject().get("CODIGO").getAsInt());
        // ID takes a list of audit row IDs, here the single row written in the fixture.
        JsonObject mudanca = service("GerenciadorDPSP.getEvtAuditorias", "{\"ID\": [9602], \"TIPO\": \"E\"}").getAsJsonArray("audits").get(0).getAsJsonObject();
        assertEquals("20", mudanca.get("VLRNOVO").getAsString());
    }

    @Test
    void homeScreensNewsAndEmployeeCodeCheck() throws Throwable {
        // Only non-emptiness is checked, because the screen list is not built by this fixture.
        assertTrue(service("GerenciadorDPSP.getMostAccessScreens", "{}").getAsJsonArray("telas").size() > 0);
        assertFalse(service("GerenciadorDPSP.getNews", "{}").get("error").getAsBoolean());
        // Employee code 1 is taken in company 9602, so it is not available. Code 9 has no row and
        // is available.
        assertFalse(service("GerenciadorDPSP.isCodFuncAvailable", "{\"CODEMP\": 9602, \"CODFUNC\": 1}").get("isAvailable").getAsBoolean());
        assertTrue(service("GerenciadorDPSP.isCodFuncAvailable", "{\"CODEMP\": 9602, \"CODFUNC\": 9}").get("isAvailable").getAsBoolean());
    }

    @Test
    void commentIsAddedToATimelineItemAndListed() throws Throwable {
        // addComment called without a user switch is stored under user 0 (asserted below), so a
        // TSIUSU row for 0 must exist. The NOT EXISTS guard lets either comment test run first
        // without a key clash.
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU) SELECT 0, 'SUP' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM TSIUSU WHERE CODUSU = 0)");

        // Timeline item 9480 is used by no other row, so the comment count below starts from zero.
        JsonObject added = service("GerenciadorDPSP.addComment", "{\"ID\": 9480, \"TEXTO\": \"Conferir as ferias de marco\"}");
        assertFalse(added.get("error").getAsBoolean(), added.toString());

        JsonArray comments = service("GerenciadorDPSP.getComments", "{\"ID\": 9480}").getAsJsonArray("comments");
        assertEquals(1, comments.size());
        assertEquals("Conferir as ferias de marco", comments.get(0).getAsJsonObject().get("TEXTO").getAsString());
        assertEquals(0, comments.get(0).getAsJsonObject().get("CODUSU").getAsInt());
    }

    @Test
    void commentMentioningNoKnownUserIsStillAdded() throws Throwable {
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU) SELECT 0, 'SUP' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM TSIUSU WHERE CODUSU = 0)");

        // The mention names a user who does not exist. The answer still reports no error and the
        // comment is stored.
        JsonObject added = service("GerenciadorDPSP.addComment", "{\"ID\": 9483, \"TEXTO\": \"Avisar @ninguem9483 das ferias\"}");
        assertFalse(added.get("error").getAsBoolean(), added.toString());
        assertEquals(1, service("GerenciadorDPSP.getComments", "{\"ID\": 9483}").getAsJsonArray("comments").size());
    }

    @Test
    void registrationNumberCheckWithoutNumberGetsTheErrorAnswer() throws Throwable {
        // CODEMP with no registration number yields the error answer with this fixed message.
        JsonObject answer = service("GerenciadorDPSP.isMatriculaAvailable", "{\"CODEMP\": 9481}");
        assertTrue(answer.get("error").getAsBoolean());
        assertEquals("Matrícula não informada!", answer.get("errorMsg").getAsString());
    }
}
