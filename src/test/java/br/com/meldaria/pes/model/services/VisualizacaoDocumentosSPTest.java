package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class VisualizacaoDocumentosSPTest {

    @Test
    void employeeMailIsSuggestedForTheDocument() throws Throwable {
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, EMAIL) VALUES (9869, 1, 'Vera', 'vera@exemplo.com')");
        assertEquals("vera@exemplo.com", service("VisualizacaoDocumentosSP.getSuggestedEmails", "{\"codEmp\": \"9869\", \"codFunc\": \"1\"}")
                .get("email").getAsString());
    }

    @Test
    void unknownEmployeeGetsTheErrorAnswer() throws Throwable {
        JsonObject answer = service("VisualizacaoDocumentosSP.getSuggestedEmails", "{\"codEmp\": \"9869\", \"codFunc\": \"99\"}");
        assertTrue(answer.get("error").getAsBoolean());
        assertTrue(answer.get("errorMsg").getAsString().startsWith("#Não foi possível# recuperar o email do funcionário"));
    }

    @Test
    void mailWithoutSmtpAccountGetsTheErrorAnswer() throws Throwable {
        JsonObject answer = service("VisualizacaoDocumentosSP.sendEmail", "{\"email\": {\"suggestedEmail\": \"vera@exemplo.com\", \"subject\": \"Holerite\"}}");
        assertEquals("SMTP", answer.get("errorType").getAsString(), answer.toString());
        assertTrue(answer.get("error").getAsString().startsWith("Conta *SMTP* #não encontrada#"));
    }
}
