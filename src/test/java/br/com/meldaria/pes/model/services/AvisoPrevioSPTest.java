/*
 * Exercises the notice service's JSON queries for one employee: admission date with the rule's
 * flag, next sequence, report data of the active notice, the check for an existing calculation,
 * and the status given when a new notice is requested. The helper seeds a rule, a union pointing
 * to it, the employee, a termination type and two notices, one of them cancelled.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class AvisoPrevioSPTest {

    /**
     * Request body for employee 1 used by every call in the first test. It names company and
     * employee under two spellings each.
     */
    private static final String FUNC = "{\"empresa\": \"9907\", \"funcionario\": \"1\", \"codEmp\": \"9907\", \"codFunc\": \"1\"}";

    private static void funcionarioComAviso() throws Exception {
        // The rule's USAAVISOANOTRAB flag S is what getDtAdm must return next to the admission
        // date. The rule reaches the employee through the union's CODPREF.
        update("INSERT INTO TFPREGCALC (CODREGCALC, COMPLETAUMANO, USAAVISOANOTRAB) VALUES (9907, 1, 'S')");
        update("INSERT INTO TFPSIN (CODSIND, CODPREF) VALUES (9907, 9907)");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CODSIND, DTADM, SITUACAO) VALUES (9907, 1, 'Ana', 9907, DATE '2020-03-02', 1)");
        update("INSERT INTO TFPTPR (CODTPR, CODAFASTCAGED, CODMOTDESLIGESOCIAL) VALUES (9907, 31, '02')");
        // The active notice, at sequence 1, whose date and termination codes the report data must
        // return.
        update("INSERT INTO TFPAVI (CODEMP, CODFUNC, SEQUENCIA, INICIATIVA, CODTPR, TIPAVISO, DTAVISO) VALUES (9907, 1, 1, 1, 9907, 2, DATE '2026-11-03')");
        // A cancelled notice at sequence 2. getSequencia still answers 2, while the report data
        // comes from the notice at sequence 1.
        update("INSERT INTO TFPAVI (CODEMP, CODFUNC, SEQUENCIA, INICIATIVA, CODTPR, TIPAVISO, DTAVISO, DTCANCEL) VALUES (9907, 1, 2, 1, 9907, 1, DATE '2026-10-01', DATE '2026-10-05')");
    }

    @Test
    void noticeDataOfTheEmployee() throws Throwable {
        funcionarioComAviso();

        JsonObject dtAdm = service("AvisoPrevioSP.getDtAdm", FUNC).getAsJsonObject("dtadm");
        assertTrue(dtAdm.get("DTADM").getAsString().startsWith("2020-03-02"));
        assertEquals("S", dtAdm.get("USAAVISOANOTRAB").getAsString());
        assertEquals(2, service("AvisoPrevioSP.getSequencia", FUNC).getAsJsonObject("sequencia").get("SEQUENCIA").getAsInt());

        JsonObject info = service("AvisoPrevioSP.getInfosGeracaoRelatorio", FUNC).getAsJsonObject("info");
        assertEquals("03/11/2026", info.get("DTAVISO").getAsString());
        assertEquals(31, info.get("CODAFASTCAGED").getAsInt());
        assertEquals("02", info.get("CODMOTDESLIGESOCIAL").getAsString());

        // The answer is true while the employee has no payroll base row. Once a base of type R is
        // inserted, the same call answers false.
        assertTrue(service("AvisoPrevioSP.getConfereSeTemCalculo", FUNC).get("resultSeTemCalculo").getAsBoolean());
        update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA) VALUES (9907, 1, DATE '2026-11-01', 'R')");
        assertFalse(service("AvisoPrevioSP.getConfereSeTemCalculo", FUNC).get("resultSeTemCalculo").getAsBoolean());
    }

    @Test
    void employeeStatusForANewNotice() throws Throwable {
        // Situation 0 is reported as DEMITIDO. Once a notice exists the answer becomes
        // JA_POSSUI_AVISO, and an employee code that does not exist gives NAO_EXISTE.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO) VALUES (9907, 2, 'Bia', 0)");
        String bia = "{\"codEmp\": \"9907\", \"codFunc\": \"2\"}";
        assertEquals("DEMITIDO", service("AvisoPrevioSP.validaAvisoPrevio", bia).get("statusFuncionario").getAsString());
        update("INSERT INTO TFPAVI (CODEMP, CODFUNC, SEQUENCIA, DTAVISO) VALUES (9907, 2, 1, DATE '2026-11-03')");
        assertEquals("JA_POSSUI_AVISO", service("AvisoPrevioSP.validaAvisoPrevio", bia).get("statusFuncionario").getAsString());
        assertEquals("NAO_EXISTE", service("AvisoPrevioSP.validaAvisoPrevio", "{\"codEmp\": \"9907\", \"codFunc\": \"99\"}")
                .get("statusFuncionario").getAsString());
    }
}
