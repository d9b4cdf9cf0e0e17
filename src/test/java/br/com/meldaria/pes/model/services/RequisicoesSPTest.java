/*
 * Covers two RequisicoesSP paths: a salary request that is created, found, read and approved by a
 * DP user, and a refusal for a user with no employee link. Each test inserts its own company and
 * user codes, 9890 and 9891, and runs its service calls inside comoUsuario.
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

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RequisicoesSPTest {

    @Test
    void salaryRequestIsCreatedListedAndApprovedByDp() throws Throwable {
        // User 9890 is linked to employee 1 of company 9890, who belongs to the DP.
        update("INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL) VALUES (9890, 'Requisicoes Ltda')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, PERTENCEDP) VALUES (9890, 1, 'Ana DP', 1, 'S')");
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC) VALUES (9890, 'ANADP', 9890, 1)");
        // This prior occurrence uses history code 9, so the count on code 1 below only sees the
        // row approval adds.
        update("INSERT INTO TFPOCO (CODEMP, CODFUNC, NUOCOR, CODHISTOCOR, DESCROCOR) VALUES (9890, 1, 9890, 9, 'Admissao')");
        comoUsuario("9890", () -> {
            // The request raises employee 1 from 1500 to 2000 and files it under history code 1.
            JsonObject created = service("RequisicoesSP.createNewRequest", "{\"TYPE\": \"S\", \"OBS\": \"Merito\", \"CARGOSALARIO\": "
                    + "{\"codEmp\": 9890, \"codFunc\": 1, \"salarioArredondado\": 2000, \"salarioAntigo\": 1500, \"codHistOcorSal\": 1, \"descrHistOcorSal\": \"Merito\"}}");
            assertFalse(created.get("error").getAsBoolean(), created.toString());
            String reqId = created.get("reqId").getAsString();

            // hasRequest must report the open salary request for the same company and employee.
            assertTrue(service("RequisicoesSP.hasRequest", "{\"TYPE\": \"S\", \"CODEMP\": 9890, \"CODFUNC\": 1}").get("hasRequest").getAsBoolean());
            JsonObject info = service("RequisicoesSP.getRequestInfo", "{\"TYPE\": \"S\", \"REQID\": " + reqId + "}");
            // The requested salary comes back as text, 2000.
            assertEquals("2000", info.getAsJsonObject("data").get("SALARIO").getAsString(), info.toString());

            JsonObject action = service("RequisicoesSP.takeAction", "{\"APROVED\": true, \"REQID\": " + reqId + ", \"DADOS\": {}}");
            assertEquals(2, action.getAsJsonObject("request").get("status").getAsInt(), action.toString());
        });
        // After approval exactly one occurrence with history code 1 is expected.
        List<Map<String, Object>> ocorrencias = query("SELECT DESCROCOR FROM TFPOCO WHERE CODEMP = 9890 AND CODHISTOCOR = 1");
        assertEquals(1, ocorrencias.size(), ocorrencias.toString());
        // Only the start of the description is pinned; what follows the prefix is not checked.
        assertTrue(ocorrencias.get(0).get("DESCROCOR").toString().startsWith("Merito (Anterior: "), ocorrencias.toString());
    }

    @Test
    void userWithoutPermissionCannotStartRequest() throws Throwable {
        // User 9891 has no company or employee link.
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (9891, 'SEMPERM')");
        comoUsuario("9891", () -> {
            JsonObject answer = service("RequisicoesSP.canStartRequest", "{\"TYPE\": \"S\"}");
            assertTrue(answer.get("error").getAsBoolean());
            // The refusal text arrives in errorMsg and is compared whole.
            assertEquals("Você não tem acesso a essa requisição.", answer.get("errorMsg").getAsString());
        });
    }
}
