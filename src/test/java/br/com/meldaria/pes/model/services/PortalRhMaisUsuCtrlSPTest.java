package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class PortalRhMaisUsuCtrlSPTest {

    /**
     * A registered employee without a portal login gets one; having no mail address, its new password comes back in
     * the answer instead of being mailed through the SMTP account of FPCODSMTP (set for the test and removed after).
     */
    @Test
    void registeredEmployeeWithoutLoginGetsOne() throws Throwable {
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, CPF) VALUES (9787, 1, 'Lia', 1, '97870000001')");
        update("INSERT INTO TSISRH (CPF, CODEMP, CODFUNC, ATIVO) VALUES ('97870000001', 9787, 1, 'S')");
        update("INSERT INTO TSISMTP (CODSMTP, SERVIDOR, TIPO, PORTA, USUARIO, SENHA, REMETENTE) VALUES (9787, 'localhost', 'N', 25, 'rh', 'c2VncmVkbw==', 'rh@localhost')");
        // MERGE keyed on CHAVE and CODUSU overwrites a row left by an earlier run instead of
        // failing on a duplicate.
        update("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('FPCODSMTP', 0, 'I', 9787)");
        JsonObject answer;
        try {
            answer = service("PortalRhMaisUsuCtrlSP.updateUsers", "{}");
        } finally {
            // The delete sits in finally so the parameter is dropped even when the service throws,
            // leaving later tests without an SMTP account.
            update("DELETE FROM TSIPAR WHERE CHAVE = 'FPCODSMTP'");
        }
        JsonArray semEmail = answer.getAsJsonArray("errors");
        assertEquals(1, semEmail.size(), answer.toString());
        assertEquals("97870000001", semEmail.get(0).getAsJsonObject().get("cpf").getAsString());
        // Only the length is checked: the generated password is expected to have 8 characters.
        assertEquals(8, semEmail.get(0).getAsJsonObject().get("senha").getAsString().length());
        assertEquals(1, query("SELECT 1 FROM TFPLRH WHERE CPF = '97870000001'").size());
    }
}
