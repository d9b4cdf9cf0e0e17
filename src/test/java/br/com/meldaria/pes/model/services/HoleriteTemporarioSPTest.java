/*
 * Checks the payslip service HoleriteTemporarioSP as the employee's own user. It covers the list
 * of payslip references, the events of one payslip split into earnings, deductions and bases, and
 * the error answer when the payroll type is missing. A @BeforeAll seeds user 9543 tied to employee
 * 1 of company 9543, a cargo with a CBO, three events and one May 2024 payroll, which both tests
 * read. asUser wraps each call in comoUsuario for that user.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.comoUsuario;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HoleriteTemporarioSPTest {

    @BeforeAll
    static void payslip() throws Exception {
        // User 9543 points at employee 1 of company 9543 through CODEMP and CODFUNC.
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC) VALUES (9543, 'HOL9543', 9543, 1)");
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, CGC) VALUES (9543, 'holerite ltda', '12345678000199')");
        update("INSERT INTO TFPCBO (CODCBO, DESCRCBO) VALUES (954301, 'Analista de sistemas')");
        update("INSERT INTO TFPCAR (CODCARGO, DESCRCARGO, CODCBO) VALUES (954301, 'Analista', 954301)");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, MATRICULA, DTADM, SITUACAO, CODCARGO) VALUES (9543, 1, 'ana lima', 'M1', DATE '2020-01-01', 1, 954301)");
        // One template for the three events: TIPEVENTO 1, -1 and 0, which the test below finds
        // under proventos, descontos and bases.
        String eve = "INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, IMPHOLLERIT, BASELIQUIDO, ACUMULADOR, PROTEGIDO, TIPEVENTO) VALUES (:C, :D, 'S', :B, :A, 'N', :T)";
        update(eve, "C", 954301, "D", "Salário", "B", "S", "A", "N", "T", 1);
        update(eve, "C", 954302, "D", "INSS", "B", "S", "A", "N", "T", -1);
        update(eve, "C", 954303, "D", "Base INSS", "B", "N", "A", "S", "T", 0);
        // The May 2024 payroll header supplies the payment date that is read back as DTPGTO.
        update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, DTPAGAMENTO) VALUES (9543, 1, DATE '2024-05-01', 'N', DATE '2024-06-05')");
        // The payroll lines hold the salary of 3000, the INSS of 270 and an INSS base of 3000.
        String fol = "INSERT INTO TFPFOL (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, SEQUENCIA, CODEVENTO, VLREVENTO, TIPEVENTO) VALUES (9543, 1, DATE '2024-05-01', 'N', 1, :C, :V, :T)";
        update(fol, "C", 954301, "V", 3000, "T", 1);
        update(fol, "C", 954302, "V", 270, "T", -1);
        update(fol, "C", 954303, "V", 3000, "T", 0);
    }

    private static JsonObject asUser(String method, String json) throws Throwable {
        // A one-element array lets the lambda hand the answer out, since a lambda cannot assign a
        // local variable.
        JsonObject[] answer = new JsonObject[1];
        comoUsuario("9543", () -> answer[0] = service("HoleriteTemporarioSP." + method, json));
        return answer[0];
    }

    @Test
    void employeeSeesReferencesAndPayslipEvents() throws Throwable {
        JsonObject refs = asUser("getReferenciasHolerite", "{}");
        assertEquals("ana lima", refs.get("nome").getAsString());
        // The reference comes back as text that begins with the ISO date.
        assertTrue(refs.getAsJsonArray("referencias").get(0).getAsJsonObject().get("referencia").getAsString().startsWith("2024-05-01"));

        // The reference goes as dd/MM/yyyy, together with a payroll type.
        JsonObject answer = asUser("getEventosHolerite", "{\"referenciaCompleta\": \"01/05/2024\", \"tipFolha\": \"T\"}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        JsonObject geral = answer.getAsJsonObject("holerites").getAsJsonObject("holeriteGeral");
        assertEquals("954301", geral.getAsJsonArray("proventos").get(0).getAsJsonObject().get("evento").getAsString());
        // The INSS line of 270 is the first deduction.
        assertEquals(270, geral.getAsJsonArray("descontos").get(0).getAsJsonObject().get("valor").getAsInt());
        assertEquals("Base INSS", geral.getAsJsonArray("bases").get(0).getAsJsonObject().get("descricao").getAsString());
        assertEquals("Analista de sistemas", answer.getAsJsonObject("info").get("CBO").getAsString());
        // The TFPBAS payment date 2024-06-05 shows as 05/06/2024.
        assertEquals("05/06/2024", answer.getAsJsonObject("info").get("DTPGTO").getAsString());
    }

    @Test
    void eventsWithoutPayrollTypeGetTheErrorAnswer() throws Throwable {
        // The same request without tipFolha still returns an answer object, with error true and a
        // message, rather than a thrown exception.
        JsonObject answer = asUser("getEventosHolerite", "{\"referenciaCompleta\": \"01/05/2024\"}");
        assertTrue(answer.get("error").getAsBoolean());
        assertTrue(answer.get("errorMsg").getAsString().startsWith("#Não foi possível# carregar os eventos do holerite"));
    }
}
