/*
 * Drives MensagensPortalRhSP through sending, listing and deleting portal messages. It also checks
 * the TFPDPT timeline rows kept beside each message, whose PKS holds 'CODMENSAGEM:', the message
 * code and a closing '|'. The mensagens helper lists company 9544's messages and fails the test on
 * an error answer.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class MensagensPortalRhSPTest {

    private static JsonArray mensagens() throws Throwable {
        JsonObject answer = service("MensagensPortalRhSP.getMensagens", "{\"codEmp\": 9544}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        return answer.getAsJsonArray("mensagens");
    }

    @Test
    void messagesAreSentListedAndDeleted() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, CGC) VALUES (9544, 'mensagens ltda', '95440000000100')");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO) VALUES (9544, 'S')");
        assertTrue(service("MensagensPortalRhSP.carregatEmpresas", "{}").getAsJsonArray("EMPRESAS").toString().contains("mensagens ltda"));

        // A message for a single company and employee; the code returned in novaMensagem is reused
        // for the timeline lookup and for the delete.
        JsonObject nova = service("MensagensPortalRhSP.salvar", "{\"codEmp\": 9544, \"codFunc\": 1, \"titulo\": \"Reunião\","
                + " \"mensagem\": \"<b>Amanhã</b> às 9h\", \"moreEmps\": false}").getAsJsonObject("novaMensagem");
        String cod = nova.get("codMensagem").getAsString();
        // A second message is sent with moreEmps and a company list, so the listing then returns
        // two messages.
        service("MensagensPortalRhSP.salvar", "{\"titulo\": \"Geral\", \"mensagem\": \"Para todos\", \"moreEmps\": true, \"empresas\": [9544]}");

        JsonArray lista = mensagens();
        assertEquals(2, lista.size());
        // The '|' before '%' matches this code's timeline row only, not a row whose code merely
        // starts with these digits.
        assertEquals(1, query("SELECT 1 FROM TFPDPT WHERE PKS LIKE :P", "P", "CODMENSAGEM:" + cod + "|%").size());

        service("MensagensPortalRhSP.deletar", "{\"codMensagem\": " + cod + "}");
        lista = mensagens();
        assertEquals(1, lista.size());
        for (JsonElement m : lista) {
            assertEquals("Geral", m.getAsJsonObject().get("titulo").getAsString());
        }
        assertEquals(0, query("SELECT 1 FROM TFPDPT WHERE PKS LIKE :P", "P", "CODMENSAGEM:" + cod + "|%").size());
    }

    @Test
    void deletingAMessageKeepsTheTimelineOfMessagesWhoseCodeItPrefixes() throws Throwable {
        update("INSERT INTO TFPMRH (CODMENSAGEM, CODEMP, TITULO) VALUES (954701, 9547, 'Curta')");
        update("INSERT INTO TFPDPT (ID, TIPO, PKS, TITULO) VALUES (954701, 'N', 'CODMENSAGEM:954701|', 'Curta')");
        // 9547012 begins with 954701, so a pattern without the closing '|' would also match this
        // row; the delete must leave it in place.
        update("INSERT INTO TFPDPT (ID, TIPO, PKS, TITULO) VALUES (954702, 'N', 'CODMENSAGEM:9547012|', 'Longa')");

        service("MensagensPortalRhSP.deletar", "{\"codMensagem\": 954701}");
        assertEquals("[{TITULO=Longa}]", query("SELECT TITULO FROM TFPDPT WHERE ID IN (954701, 954702)").toString());
        // The surviving row is removed by hand because the service is expected to keep it.
        update("DELETE FROM TFPDPT WHERE ID = 954702");
    }

    @Test
    void endDateBeforeStartGetsTheErrorAnswer() throws Throwable {
        // Dates are dd/MM/yyyy, so the end, 01/11, falls a month before the start, 01/12; on this
        // answer the error field holds message text rather than a boolean.
        JsonObject answer = service("MensagensPortalRhSP.getMensagens", "{\"dhAlterDe\": \"01/12/2024\", \"dhAlterAte\": \"01/11/2024\"}");
        assertEquals("A data final não pode ser anterior a data inicial.", answer.get("error").getAsString());
    }
}
