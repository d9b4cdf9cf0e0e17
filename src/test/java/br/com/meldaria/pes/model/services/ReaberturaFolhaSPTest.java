/*
 * Checks the payroll-reopening service on a company whose month is closed: a base row with status
 * 1, an event row and accumulated year values are seeded. The test lists the company and its
 * employee for that reference, then reopens the month. It then reads the tables directly: the base
 * status becomes 7, the company reference stays at the reopened month, and the accumulated value
 * for that month is cleared while the previous month keeps its value. Only reabreFolha changes
 * data; the two listing calls just read it.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class ReaberturaFolhaSPTest {

    @Test
    void closedPayrollIsListedAndReopened() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL, NOMEFANTASIA) VALUES (9867, 'Reabre Ltda', 'Reabre')");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, REFERENCIA) VALUES (9867, 'S', DATE '2026-06-01')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO) VALUES (9867, 1, 'Sol', 1)");
        update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, STATUS, SALLIQ) VALUES (9867, 1, DATE '2026-05-01', 'N', 1, 1000)");
        update("INSERT INTO TFPFOL (REFERENCIA, CODEMP, CODFUNC, TIPFOLHA, CODEVENTO, SEQUENCIA, VLREVENTO, TIPEVENTO) VALUES (DATE '2026-05-01', 9867, 1, 'N', 1, 1, 1000, 1)");
        // the closing put the month's value into the accumulated year
        update("INSERT INTO TFPACU (CODEMP, CODFUNC, CODEVENTO, TIPEVENTO, SEQUENCIA, ANO, VLRABRIL, VLRMAIO) VALUES (9867, 1, 1, 1, 1, 2026, 900, 1000)");

        // The flag becomes true if any listed row has code 9867, because other companies in the
        // shared database may be listed too.
        boolean listed = false;
        for (JsonElement e : service("ReaberturaFolhaSP.carregaEmpresasParaReabertura", "{}").getAsJsonArray("EMPRESAS")) {
            listed |= "9867".equals(e.getAsJsonObject().get("CODEMP").getAsString());
        }
        assertTrue(listed);
        JsonObject func = service("ReaberturaFolhaSP.carregaFuncionariosParaReabertura", "{\"EMPRESAS\": [{\"CODEMP\": 9867}], \"REFERENCIA\": \"01/05/2026\"}")
                .getAsJsonArray("FUNCIONARIOS").get(0).getAsJsonObject();
        assertEquals("Sol", func.get("NOME").getAsString());

        // reabreFolha takes its arguments wrapped in an answer object that carries both the
        // selected companies and the selected employees.
        JsonObject answer = service("ReaberturaFolhaSP.reabreFolha", "{\"answer\": {\"EMPRESASSELECIONADAS\": [{\"CODEMP\": 9867}],"
                + " \"FUNCSELECIONADOS\": [{\"CODEMP\": 9867, \"CODFUNC\": 1}], \"REFERENCIA\": \"01/05/2026\"}}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        // Status 7 is the value that reopening leaves on the base row seeded with status 1.
        assertEquals("7", query("SELECT STATUS FROM TFPBAS WHERE CODEMP = 9867").get(0).get("STATUS").toString());
        // startsWith accepts the value whether it comes back as a plain date or as a timestamp
        // with a time part.
        assertTrue(query("SELECT REFERENCIA FROM TFPEMP WHERE CODEMP = 9867").get(0).get("REFERENCIA").toString().startsWith("2026-05-01"));
        // VLRMAIO held the reopened month's 1000 and must now be null, while VLRABRIL keeps 900;
        // compareTo is used so that a scale difference such as 900.00 still counts as equal.
        java.util.Map<String, Object> acumulado = query("SELECT VLRABRIL, VLRMAIO FROM TFPACU WHERE CODEMP = 9867").get(0);
        assertEquals(null, acumulado.get("VLRMAIO"));
        assertEquals(0, new java.math.BigDecimal("900").compareTo((java.math.BigDecimal) acumulado.get("VLRABRIL")));
    }
}
