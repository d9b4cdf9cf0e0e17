/*
 * Covers AnalyticSP calls against TFPANA analysis rows and employee tables. Rating and pinning
 * write SCORE and SEQUENCIA, getFuncionarios is limited to an explicit employee list, and
 * getAnalises runs analyses by ID over chosen employees or a whole company. Analyses 17 and 52 are
 * written with MERGE so that repeated runs update the row rather than insert it twice; other
 * fixtures use plain inserts under codes specific to each test.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;

import java.util.Map;

import org.junit.jupiter.api.Test;

class AnalyticSPTest {

    @Test
    void analysisIsRatedAndPinned() throws Throwable {
        update("INSERT INTO TFPANA (CODANA, NOMEANALISE, SCORE, SEQUENCIA) VALUES (9310, 'Analise 9310', 1, 0)");

        // Rating and pinning must each answer with error false. The row then moves from score 1 to
        // 4 and from sequence 0 to 2.
        assertFalse(service("AnalyticSP.rateAnalise", "{\"id\": 9310, \"rate\": 4}").get("error").getAsBoolean());
        assertFalse(service("AnalyticSP.pinAnalise", "{\"id\": 9310, \"sequencia\": 2}").get("error").getAsBoolean());

        Map<String, Object> analise = query("SELECT SCORE, SEQUENCIA FROM TFPANA WHERE CODANA = 9310").get(0);
        assertEquals(4, ((Number) analise.get("SCORE")).intValue());
        assertEquals(2, ((Number) analise.get("SEQUENCIA")).intValue());
    }

    @Test
    void chosenEmployeesAreListedByName() throws Throwable {
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM, SITUACAO) VALUES (9310, 1, 'Davi Analise', DATE '2025-01-02', 1)");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM, SITUACAO) VALUES (9310, 2, 'Eva Fora', DATE '2025-01-02', 1)");

        // Employee 2 is in the same company but not in funcList, so a single result shows the list
        // limits the answer, not the company.
        JsonArray funcs = service("AnalyticSP.getFuncionarios", "{\"funcList\": [{\"CODEMP\": 9310, \"CODFUNC\": 1}], \"parameters\": {}, \"jsonInfo\": {}}")
                .getAsJsonArray("funcionarios");
        assertEquals(1, funcs.size(), funcs.toString());
        assertEquals("Davi Analise", funcs.get(0).getAsJsonObject().get("NOMEFUNC").getAsString());
    }

    @Test
    void ageBandAnalysisCountsTheChosenEmployees() throws Throwable {
        update("MERGE INTO TFPANA (CODANA, NOMEANALISE, SCORE, SEQUENCIA) KEY (CODANA) VALUES (17, 'Faixa etaria', 3, 1)");
        // A birth date 35 years and 10 days before today gives an age of 35 on any run day, which
        // falls in the 31-40 band.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SEXO, DTNASC, SITUACAO) VALUES (9043, 1, 'Ana Idade', 'F', :N, 1)",
                "N", java.sql.Timestamp.valueOf(java.time.LocalDate.now().minusYears(35).minusDays(10).atStartOfDay()));
        JsonArray analises = service("AnalyticSP.getAnalises", "{\"ID\": [17], \"CODEMPCODFUNC\": [[9043, [{\"CODFUNC\": 1}]]]}").getAsJsonArray("analises");
        assertEquals(1, analises.size(), analises.toString());
        String grafico = analises.get(0).getAsJsonObject().getAsJsonObject("chartData").getAsJsonArray("data").toString();
        // The check matches an exact JSON fragment, so both the label text and the nesting of
        // values must stay as written.
        assertTrue(grafico.contains("{\"label\":\"31-40\",\"values\":[{\"value\":1}]"), grafico);
    }

    @Test
    void headCountWithNoDepartmentChosenCountsTheWholeCompany() throws Throwable {
        update("MERGE INTO TFPANA (CODANA, NOMEANALISE, SCORE, SEQUENCIA) KEY (CODANA) VALUES (52, 'Colaboradores', 1, 1)");
        // Two employees share the reference and payroll type. With CODDEP null, no department
        // filter applies and the text must read "2 pessoas".
        update("INSERT INTO TFPBASTESTE (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA) VALUES (9263, 1, DATE '2026-10-01', 'N'), (9263, 2, DATE '2026-10-01', 'N')");
        JsonArray analises = service("AnalyticSP.getAnalises", "{\"ID\": [52], \"CODEMP\": 9263, \"REFERENCIA\": \"01/10/2026\", \"TIPFOLHA\": \"N\", \"CODDEP\": null}")
                .getAsJsonArray("analises");
        assertEquals(1, analises.size(), analises.toString());
        assertTrue(analises.toString().contains("2 pessoas"), analises.toString());
    }
}
