package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class EmpresaPessoalFolhaPagamentoSPTest {

    private static boolean exibe(int codEmp) throws Throwable {
        JsonObject answer = service("EmpresaPessoalFolhaPagamentoSP.verificaExibeDebitosSuspensos", "{\"codemp\": \"" + codEmp + "\"}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        return answer.getAsJsonObject("exibe").get("DEBSUSESOCIAL").getAsBoolean();
    }

    @Test
    void onlyAMainCompanyOfTaxClass4ShowsSuspendedDebts() throws Throwable {
        Svc10Data.empresa(9101, "Matriz 04");
        Svc10Data.insert("UPDATE TSIEMP SET CLASSTRIB = 4 WHERE CODEMP = 9101");
        Svc10Data.empresa(9102, "Matriz 02");
        Svc10Data.insert("UPDATE TSIEMP SET CLASSTRIB = 2 WHERE CODEMP = 9102");

        assertTrue(exibe(9101));
        assertFalse(exibe(9102));
    }
}
