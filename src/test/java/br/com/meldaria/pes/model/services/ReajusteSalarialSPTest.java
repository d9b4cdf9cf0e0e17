package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class ReajusteSalarialSPTest {

    @Test
    void activeEmployeesAreListedForTheRaise() throws Throwable {
        update("INSERT INTO TFPEMP (CODEMP, REFERENCIA) VALUES (9872, DATE '2026-05-01')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, SALBASE, DTADM) VALUES (9872, 1, 'Zeca', 1, 10, 2000, DATE '2020-01-01')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, SALBASE, DTADM) VALUES (9872, 2, 'Demitido', 0, 10, 1500, DATE '2020-01-01')");

        JsonObject answer = service("ReajusteSalarialSP.getFuncionarios", "{\"codEmp\": 9872, \"dataRef\": \"01/05/2026\", \"jsonInfo\": {}}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        JsonArray funcs = answer.getAsJsonArray("returnFiltro");
        assertEquals(1, funcs.size());
        assertEquals("Zeca", funcs.get(0).getAsJsonObject().get("NOMEFUNC").getAsString());
        assertEquals("2000", funcs.get(0).getAsJsonObject().get("SALARIO").getAsString());
    }

    @Test
    void missingReferenceGetsTheErrorAnswer() throws Throwable {
        JsonObject answer = service("ReajusteSalarialSP.getFuncionarios", "{\"codEmp\": 9872, \"jsonInfo\": {}}");
        assertTrue(answer.get("error").getAsBoolean());
        assertTrue(answer.get("errorMsg").getAsString().startsWith("#Não foi possível# carregar a lista de funcionários."));
    }
}
