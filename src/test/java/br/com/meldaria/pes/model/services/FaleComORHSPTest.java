/*
 * Checks the HR message service by seeding rows with update SQL, calling service methods with JSON
 * text, and reading back both the answers and the TFPFRH table. One test walks a single message
 * through statuses P, A and C and then deletion, each step relying on the row the step before left
 * behind. Another opens a pending and an answered message. Three more send an unknown id, an empty
 * deletion request or a null message and expect the error answer.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class FaleComORHSPTest {

    /**
     * Reads message 9401's STATUS. get(0) throws once the row is deleted, so this is only called
     * before the deletion step.
     */
    private static String status() throws Exception {
        return (String) query("SELECT STATUS FROM TFPFRH WHERE ID = 9401").get(0).get("STATUS");
    }

    @Test
    void messageIsListedReadAnsweredAndDeleted() throws Throwable {
        // The user row comes first so the listing can turn the message's CODUSU 9401 into the
        // nomeUsu value the assertion looks for.
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (9401, 'Rita')");
        update("INSERT INTO TFPFRH (ID, CODUSU, MENSAGEM, STATUS, DTMSG) VALUES (9401, 9401, 'Quando sai o holerite?', 'P', DATE '2026-11-03')");

        // Only the pending box is ticked and the new row is stored with status P, so it must be
        // among the returned messages.
        JsonArray pendentes = service("FaleComORHSP.getMensagensRH", "{\"filtro\": {\"pendente\": true, \"emAndamento\": false, \"concluido\": false}}")
                .getAsJsonObject("mensagensResult").getAsJsonArray("mensagens");
        // Other pending rows may be listed as well, so the check searches the serialized array
        // instead of relying on a position or a count.
        assertTrue(pendentes.toString().contains("\"nomeUsu\":\"Rita\""), pendentes.toString());

        // Opening a pending message marks it as read: status P becomes A.
        service("FaleComORHSP.lerMensagem", "{\"mensagem\": {\"id\": 9401, \"status\": \"P\"}}");
        assertEquals("A", status());

        // Saving the answer closes the message, turning A into C, and stores the text in RESPOSTA.
        service("FaleComORHSP.salvarRespostaRH", "{\"mensagem\": {\"id\": 9401, \"resposta\": \"Dia 5\"}}");
        assertEquals("C", status());
        assertEquals("Dia 5", query("SELECT RESPOSTA FROM TFPFRH WHERE ID = 9401").get(0).get("RESPOSTA"));

        service("FaleComORHSP.deletaMensagem", "{\"deletar\": {\"id\": 9401}}");
        assertEquals(0, query("SELECT 1 FROM TFPFRH WHERE ID = 9401").size());
    }

    /** A pending message opens with its text, and an answered one names its sender and, apart, its responder. */
    @Test
    void openedMessagesShowTheirTextSenderAndResponder() throws Throwable {
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (9402, 'Caio')");
        // Sender and responder are different users. nomeUsu and nomeUsuResp can only both match if
        // each is looked up from its own code, CODUSU 9402 and CODUSURESP 9403.
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (9403, 'Rh Lia')");
        update("INSERT INTO TFPFRH (ID, CODUSU, MENSAGEM, STATUS, DTMSG) VALUES (9402, 9402, 'Posso trocar o banco?', 'P', DATE '2026-11-04')");
        update("INSERT INTO TFPFRH (ID, CODUSU, MENSAGEM, RESPOSTA, CODUSURESP, STATUS, DTMSG, DTRESPOSTA)"
                + " VALUES (9403, 9402, 'E o vale?', 'Sim', 9403, 'C', DATE '2026-11-04', DATE '2026-11-05')");

        JsonObject pendente = service("FaleComORHSP.lerMensagem", "{\"mensagem\": {\"id\": 9402, \"status\": \"P\"}}").getAsJsonObject("mensagem");
        assertEquals("Posso trocar o banco?", pendente.get("mensagem").getAsString(), pendente.toString());
        JsonObject respondida = service("FaleComORHSP.lerMensagem", "{\"mensagem\": {\"id\": 9403, \"status\": \"C\"}}").getAsJsonObject("mensagem");
        assertEquals("Caio", respondida.get("nomeUsu").getAsString(), respondida.toString());
        assertEquals("Rh Lia", respondida.get("nomeUsuResp").getAsString());
    }

    /** A message deleted before it is answered saves no answer, and the answer says so. */
    @Test
    void answerToAMessageNoLongerStoredGetsTheErrorAnswer() throws Throwable {
        // Id 9409 is never inserted, so there is no row to answer. The call still returns
        // normally, with error true and the message prefix asserted below.
        JsonObject answer = service("FaleComORHSP.salvarRespostaRH", "{\"mensagem\": {\"id\": 9409, \"resposta\": \"Dia 5\"}}");
        assertTrue(answer.get("error").getAsBoolean(), answer.toString());
        assertTrue(answer.get("errorMsg").getAsString().startsWith("#Não foi possível# salvar a resposta"), answer.toString());
    }

    @Test
    void deleteWithoutAMessageIdGetsTheErrorAnswer() throws Throwable {
        // The deletion object carries no id at all.
        JsonObject answer = service("FaleComORHSP.deletaMensagem", "{\"deletar\": {}}");
        assertTrue(answer.get("error").getAsBoolean(), answer.toString());
        assertTrue(answer.get("errorMsg").getAsString().startsWith("#Não foi possível# deletar a mensagem"), answer.toString());
    }

    @Test
    void emptyAnswerGetsTheErrorAnswer() throws Throwable {
        // A null mensagem gets the same error answer as an unknown message id.
        JsonObject answer = service("FaleComORHSP.salvarRespostaRH", "{\"mensagem\": null}");
        assertTrue(answer.get("error").getAsBoolean());
        assertTrue(answer.get("errorMsg").getAsString().startsWith("#Não foi possível# salvar a resposta"), answer.toString());
    }
}
