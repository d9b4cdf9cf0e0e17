/*
 * Checks verificaExibeDebitosSuspensos on two companies that are each their own main company
 * (CODEMPMATRIZ equals CODEMP), both active and using eSocial, and differ only in CLASSTRIB. Only
 * the company with class 4 gets DEBSUSESOCIAL true.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class EmpresaPessoalFolhaPagamentoSPTest {

    /**
     * Fails the test on an error answer, then answers exibe.DEBSUSESOCIAL; the company goes as a
     * string under lowercase "codemp".
     */
    private static boolean exibe(int codEmp) throws Throwable {
        JsonObject answer = service("EmpresaPessoalFolhaPagamentoSP.verificaExibeDebitosSuspensos", "{\"codemp\": \"" + codEmp + "\"}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        return answer.getAsJsonObject("exibe").get("DEBSUSESOCIAL").getAsBoolean();
    }

    @Test
    void onlyAMainCompanyOfTaxClass4ShowsSuspendedDebts() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, CODEMPMATRIZ) VALUES (:E, :N, :E)", "E", 9101, "N", "Matriz 04");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, USADOESOCIAL, DIAAPURAPONTO) VALUES (:E, 'S', 'S', 1)", "E", 9101);
        // CLASSTRIB is set by a separate update after the insert, 4 here and 2 for the second
        // company.
        update("UPDATE TSIEMP SET CLASSTRIB = 4 WHERE CODEMP = 9101");
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, CODEMPMATRIZ) VALUES (:E, :N, :E)", "E", 9102, "N", "Matriz 02");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, USADOESOCIAL, DIAAPURAPONTO) VALUES (:E, 'S', 'S', 1)", "E", 9102);
        update("UPDATE TSIEMP SET CLASSTRIB = 2 WHERE CODEMP = 9102");

        assertTrue(exibe(9101));
        assertFalse(exibe(9102));
    }
}
