/*
 * Checks that the DP can cancel an approved request and undo its change, on company 9760, which is
 * built once before the tests run. Requests are either created and approved through the service or
 * written straight into TFPREQ, then cancelled while running as user 9760. The tests read TFPREQ,
 * TFPFUN, TFPOCO and TFPACD back to see the status go from 2 to -2 and the old values return. Each
 * test uses its own employee, so the shared company data does not collide.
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

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The DP cancels approved job/salary and registration-data requests through RequisicoesSP, on company 9760. */
class RequisicoesSPCancelamentoTest {

    @BeforeAll
    static void empresa() throws Exception {
        update("INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL, NOMEFANTASIA) VALUES (9760, 'Cancela Ltda', 'Cancela')");
        update("INSERT INTO TFPEMP (CODEMP, REFERENCIA) VALUES (9760, DATE '2026-11-01')");
        // Named parameters fill each employee row; only employee 1 has PERTENCEDP 'S', and every
        // employee starts with SALBASE 1500.
        String func = "INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, PERTENCEDP, SALBASE, EMAIL) VALUES (9760, :F, :N, 1, :DP, 1500, :EMAIL)";
        update(func, "F", 1, "N", "Zeca DP", "DP", "S", "EMAIL", "zeca@cancela.com");
        update(func, "F", 2, "N", "Alice Salario", "DP", "N", "EMAIL", "alice@cancela.com");
        update(func, "F", 3, "N", "Beto Salario", "DP", "N", "EMAIL", "beto@cancela.com");
        update(func, "F", 4, "N", "Cris Email", "DP", "N", "EMAIL", "cris.nova@cancela.com");
        // User 9760 is tied to employee 1, so the blocks run under comoUsuario("9760") use the
        // user linked to that DP employee.
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC) VALUES (9760, 'ZECADP9760', 9760, 1)");
    }

    /** A salary change request for the employee, approved by the DP; its id. */
    private static String salarioAprovado(int codFunc) throws Throwable {
        // Creates a salary change from 1500 to 2000 with occurrence code 1 and approves it at
        // once; the helper fails the calling test unless the approved request comes back with
        // status 2.
        JsonObject created = service("RequisicoesSP.createNewRequest", "{\"TYPE\": \"S\", \"OBS\": \"Merito\", \"CARGOSALARIO\": {\"codEmp\": 9760, "
                + "\"codFunc\": " + codFunc + ", \"salarioArredondado\": 2000, \"salarioAntigo\": 1500, \"codHistOcorSal\": 1, \"descrHistOcorSal\": \"Merito\"}}");
        assertFalse(created.get("error").getAsBoolean(), created.toString());
        String reqId = created.get("reqId").getAsString();
        JsonObject action = service("RequisicoesSP.takeAction", "{\"APROVED\": true, \"REQID\": " + reqId + ", \"DADOS\": {}}");
        assertEquals(2, action.getAsJsonObject("request").get("status").getAsInt(), action.toString());
        return reqId;
    }

    private static int situacaoReq(Object reqId) throws Exception {
        // The id may arrive as a String or as a Number, so it goes through toString before
        // Integer.valueOf; a missing row makes get(0) throw.
        return ((Number) query("SELECT STATUS FROM TFPREQ WHERE ID = :ID", "ID", Integer.valueOf(reqId.toString())).get(0).get("STATUS")).intValue();
    }

    @Test
    void cancelledSalaryChangeRestoresTheSalaryAndDeletesItsOccurrence() throws Throwable {
        comoUsuario("9760", () -> {
            String reqId = salarioAprovado(2);
            // Status "2" in the payload matches the approved request; after the cancel, the stored
            // status is -2.
            JsonObject answer = service("RequisicoesSP.cancelarRequisicaoCargoSalario", "{\"status\": \"2\", \"requisicao\": {\"reqId\": " + reqId + "}}");
            assertFalse(answer.has("error"), answer.toString());
            assertEquals(-2, situacaoReq(reqId));
        });
        // These reads run outside the user block: the salary is back at 1500, and occurrence 1 of
        // employee 2 is gone.
        assertEquals(1500, ((Number) query("SELECT SALBASE FROM TFPFUN WHERE CODEMP = 9760 AND CODFUNC = 2").get(0).get("SALBASE")).intValue());
        assertTrue(query("SELECT 1 FROM TFPOCO WHERE CODEMP = 9760 AND CODFUNC = 2 AND CODHISTOCOR = 1").isEmpty());
    }

    @Test
    void salaryChangeIsNotCancelledUnlessItWasApproved() throws Throwable {
        comoUsuario("9760", () -> {
            String reqId = salarioAprovado(3);
            // The stored request is approved (2), but the payload says "1"; the service answers
            // with the permission message and the stored status stays at 2.
            JsonObject answer = service("RequisicoesSP.cancelarRequisicaoCargoSalario", "{\"status\": \"1\", \"requisicao\": {\"reqId\": " + reqId + "}}");
            assertTrue(answer.get("error").getAsBoolean());
            assertEquals("Seu usuário não tem permissão para cancelar esta requisição.", answer.get("exceptionMsg").getAsString());
            assertEquals(2, situacaoReq(reqId));
        });
    }

    @Test
    void cancelledRegistrationChangeRestoresTheOldValue() throws Throwable {
        // A registration change of employee 4's email from the old address to the new one, already
        // applied in TFPFUN at setup and marked 'A'.
        update("INSERT INTO TFPACD (ID, CODEMP, CODFUNC, CAMPO, VALOR, VALORANTIGO, STATUS) "
                + "VALUES (9760, 9760, 4, 'EMAIL', 'cris.nova@cancela.com', 'cris@cancela.com', 'A')");
        // Takes the next free id, so if the highest id is 41 the request gets 42; ORIGEMTIPO 'C'
        // with ORIGEMID 9760 points it at the TFPACD row above.
        update("INSERT INTO TFPREQ (ID, STATUS, ORIGEMID, ORIGEMTIPO, CODEMP, CODFUNC) SELECT NVL(MAX(ID), 0) + 1, 2, 9760, 'C', 9760, 4 FROM TFPREQ");
        Object reqId = query("SELECT ID FROM TFPREQ WHERE ORIGEMTIPO = 'C' AND ORIGEMID = 9760").get(0).get("ID");
        comoUsuario("9760", () -> {
            JsonObject answer = service("RequisicoesSP.cancelarRequisicaoDadosCadastrais", "{\"status\": \"2\", \"requisicao\": {\"reqId\": " + reqId + "}}");
            assertFalse(answer.has("error"), answer.toString());
        });
        assertEquals("cris@cancela.com", query("SELECT EMAIL FROM TFPFUN WHERE CODEMP = 9760 AND CODFUNC = 4").get(0).get("EMAIL"));
        // The change row goes from 'A' to 'C', and the request note closes with the DP's name in
        // brackets.
        assertEquals("C", query("SELECT STATUS FROM TFPACD WHERE ID = 9760").get(0).get("STATUS"));
        Map<String, Object> req = query("SELECT STATUS, OBSERVACAO FROM TFPREQ WHERE ID = :ID", "ID", reqId).get(0);
        assertEquals(-2, situacaoReq(reqId));
        assertTrue(req.get("OBSERVACAO").toString().endsWith("(Departamento Pessoal)."), req.toString());
    }
}
