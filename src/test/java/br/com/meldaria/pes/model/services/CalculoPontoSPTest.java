/*
 * Tests of the time-clock closing service, each run through the StartSupport helpers. Each test
 * seeds rows with update under company codes of its own, calls a CalculoPontoSP endpoint with
 * service, and then checks the JSON reply or the rows left behind with query. Failures are caught
 * by wrapping run in assertThrows and comparing the thrown message. The tests cover input checks,
 * the employee listing, movement update and delete, the day-by-day recalculation of a month, and
 * the writing of a domain class file.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.run;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class CalculoPontoSPTest {

    @Test
    void closingWithoutEmployeesOrReferenceGetsTheCodesErrors() {
        assertEquals("Lista de Empresas/Funcionários não preenchida.",
                assertThrows(Exception.class, () -> run("service", "CalculoPontoSP.fecharPonto", "{}")).getMessage());
        assertEquals("Referência não preenchida.", assertThrows(Exception.class,
                () -> run("service", "CalculoPontoSP.fecharPonto", "{\"funcionarios\": [{\"CODEMP\": 9320, \"CODFUNC\": 1}]}")).getMessage());
    }

    @Test
    void pointControlledEmployeesOfTheCompanyAreListed() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9042, 'Ponto')");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO) VALUES (9042, 'S')");
        update("INSERT INTO TFPSIN (CODSIND, NOMESIND) VALUES (9042, 'Sindicato 9042')");
        update("INSERT INTO TFPDEP (CODDEP, DESCRDEP) VALUES (9042, 'Dep ponto')");
        update("INSERT INTO TFPCAR (CODCARGO, DESCRCARGO) VALUES (9042, 'Cargo ponto')");
        // Of the two employees, only the one with DISPENSAPONTO 'N' is expected back from the
        // listing. The union, department and role rows seeded above are the codes both employees
        // point at.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, CODSIND, CODDEP, CODCARGO, DISPENSAPONTO) VALUES "
                + "(9042, 1, 'Com ponto', 1, 9042, 9042, 9042, 'N'), (9042, 2, 'Sem ponto', 1, 9042, 9042, 9042, 'S')");
        JsonArray funcs = service("CalculoPontoSP.getFuncionarios", "{\"codEmp\": 9042}").getAsJsonArray("funcionarios");
        assertEquals(1, funcs.size(), funcs.toString());
        assertEquals("Com ponto", funcs.get(0).getAsJsonObject().get("NOMEFUNC").getAsString());
        // With no codEmp the call fails with its own message rather than returning an empty list.
        assertEquals("Código de Empresa ausente.", assertThrows(Exception.class, () -> run("service", "CalculoPontoSP.getFuncionarios", "{}")).getMessage());
    }

    @Test
    void updatingMovementReportsAnEmployeeWithoutUnionForTheWholePeriod() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9321, 'Movimento')");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO) VALUES (9321, 'S')");
        // No CODSIND is set on this employee, which is the gap the expected error reports.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO) VALUES (9321, 1, 'Sem sindicato', 1)");
        JsonArray erros = service("CalculoPontoSP.atualizarMovimento",
                "{\"funcionarios\": [{\"CODEMP\": 9321, \"CODFUNC\": 1}], \"referencia\": \"01/03/2026\"}").getAsJsonArray("erros");
        assertEquals(1, erros.size(), erros.toString());
        JsonObject erro = erros.get(0).getAsJsonObject();
        assertEquals("Sindicato não preenchido no cadastro do funcionário.", erro.get("msg").getAsString());
        // The error covers the whole reference month. It starts on the reference day, 01/03/2026,
        // and ends on the first day of the next month, 01/04/2026.
        assertEquals("01/03/2026", erro.get("dtInicio").getAsString());
        assertEquals("01/04/2026", erro.get("dtFim").getAsString());
    }

    @Test
    void deletingMovementRemovesThePointRowsOfTheMonthButNotOthers() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9324, 'Exclusao')");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO) VALUES (9324, 'S')");
        update("INSERT INTO TFPREGCALC (CODREGCALC, DESCRICAO, CODEVENCRED) VALUES (9324, 'Regra 9324', 9324)");
        // The employee reaches rule 9324 through its union's CODPREF, and that rule carries
        // CODEVENCRED 9324.
        update("INSERT INTO TFPSIN (CODSIND, NOMESIND, CODPREF) VALUES (9324, 'Sindicato 9324', 9324)");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, CODSIND) VALUES (9324, 1, 'Com movimento', 1, 9324)");
        // the point's rows (sequences 997 and 998) go; a typed row, one tied to an absence and one of another month stay
        update("INSERT INTO TFPMOV (REFERENCIA, CODEMP, CODFUNC, TIPMOV, CODEVENTO, SEQUENCIA, NUFALTA) VALUES "
                + "(DATE '2026-04-01', 9324, 1, 'M', 9324, 997, NULL), (DATE '2026-04-01', 9324, 1, 'M', 9325, 998, NULL),"
                + " (DATE '2026-04-01', 9324, 1, 'M', 9324, 1, NULL), (DATE '2026-04-01', 9324, 1, 'M', 9326, 997, 5), (DATE '2026-05-01', 9324, 1, 'M', 9324, 997, NULL)");
        // The request gives the March reference, yet the rows it is expected to clear are the ones
        // stored under 2026-04-01. The row under 2026-05-01 shows that the following month is left
        // alone.
        JsonArray erros = service("CalculoPontoSP.excluirMovimento",
                "{\"funcionarios\": [{\"CODEMP\": 9324, \"CODFUNC\": 1}], \"referencia\": \"01/03/2026\"}").getAsJsonArray("erros");
        assertEquals(0, erros.size(), erros.toString());
        // The whole result is compared as one string. Any extra surviving row, or a change in
        // ordering or column order, makes it fail.
        assertEquals("[{REFERENCIA=2026-04-01 00:00:00.0, SEQUENCIA=1}, {REFERENCIA=2026-04-01 00:00:00.0, SEQUENCIA=997}, {REFERENCIA=2026-05-01 00:00:00.0, SEQUENCIA=997}]",
                query("SELECT REFERENCIA, SEQUENCIA FROM TFPMOV WHERE CODEMP = 9324 ORDER BY REFERENCIA, SEQUENCIA").toString());
    }

    @Test
    void deletingMovementOfTwoCompaniesRemovesEachCompanysOwnRows() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9334, 'Exclusao A'), (9335, 'Exclusao B')");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO) VALUES (9334, 'S'), (9335, 'S')");
        update("INSERT INTO TFPREGCALC (CODREGCALC, DESCRICAO, CODEVENCRED) VALUES (9334, 'Regra 9334', 9334)");
        update("INSERT INTO TFPSIN (CODSIND, NOMESIND, CODPREF) VALUES (9334, 'Sindicato 9334', 9334)");
        update("INSERT INTO TFPDEP (CODDEP, DESCRDEP) VALUES (9334, 'Dep 9334')");
        update("INSERT INTO TFPCAR (CODCARGO, DESCRCARGO) VALUES (9334, 'Cargo 9334')");
        // Employee 2 belongs to company 9335 but uses the union, department and role of 9334. Only
        // company 9334 gets rule and union rows of its own.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, CODSIND, CODDEP, CODCARGO, DISPENSAPONTO) VALUES "
                + "(9334, 1, 'Ponto A', 1, 9334, 9334, 9334, 'N'), (9335, 2, 'Ponto B', 1, 9334, 9334, 9334, 'N')");
        update("INSERT INTO TFPMOV (REFERENCIA, CODEMP, CODFUNC, TIPMOV, CODEVENTO, SEQUENCIA) VALUES "
                + "(DATE '2026-04-01', 9334, 1, 'M', 9334, 997), (DATE '2026-04-01', 9335, 2, 'M', 9334, 997)");
        // The request names companies instead of employees. The assertion below expects the point
        // rows of both companies to go.
        JsonArray erros = service("CalculoPontoSP.excluirMovimento",
                "{\"empresas\": [{\"CODEMP\": 9334}, {\"CODEMP\": 9335}], \"referencia\": \"01/03/2026\"}").getAsJsonArray("erros");
        assertEquals(0, erros.size(), erros.toString());
        assertEquals("[]", query("SELECT CODEMP FROM TFPMOV WHERE CODEMP IN (9334, 9335)").toString());
    }

    @Test
    void recalculatingClosesEachDayOfTheMonthWithoutPunchesAsAbsenceOnWorkdays() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9327, 'Recalculo')");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO) VALUES (9327, 'S')");
        update("INSERT INTO TFPCGH (CODCARGAHOR, DESCRCARGAHOR, ESCALONAR, TIPCARGAHOR, ATIVO) VALUES (9327, 'Comercial 9327', 'N', 'C', 'S')");
        // Monday (2) to Friday (6) from 08:00 to 16:00, eight hours; the weekend is weekly rest
        for (int dia = 1; dia <= 7; dia++) {
            boolean util = dia >= 2 && dia <= 6;
            // ENTRADA and SAIDA hold times as HHMM integers, and the duration uses the same form,
            // so 800 is eight hours. Rest days get null times and zero duration. The named
            // parameters follow the SQL as name/value pairs.
            update("INSERT INTO TFPHOR (CODCARGAHOR, DIASEM, TURNO, ENTRADA, SAIDA, DESCANSOSEM, DURJORNADAESOCIAL) VALUES (9327, :D, 1, :E, :S, :DS, :DUR)",
                    "D", dia, "E", util ? 800 : null, "S", util ? 1600 : null, "DS", util ? "N" : "S", "DUR", util ? 800 : 0);
        }
        // Admission and the workload history both start on 2026-01-02, before March, so the
        // schedule applies to every day of the month.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, DTADM, DISPENSAPONTO, CODCARGAHOR) VALUES (9327, 1, 'Sem batidas', 1, DATE '2026-01-02', 'N', 9327)");
        update("INSERT INTO TFPFHO (CODEMP, CODFUNC, DHALTER, CODCARGAHOR) VALUES (9327, 1, DATE '2026-01-02', 9327)");
        JsonArray erros = service("CalculoPontoSP.recalcularPonto",
                "{\"funcionarios\": [{\"CODEMP\": 9327, \"CODFUNC\": 1}], \"referencia\": \"01/03/2026\"}").getAsJsonArray("erros");
        assertEquals(0, erros.size(), erros.toString());
        // Only days marked FECHADO 'S' are counted. A day left open would lower DIAS below 31.
        java.util.Map<String, Object> mes = query("SELECT COUNT(*) AS DIAS, SUM(FALTA) AS FALTA, SUM(CASE WHEN DESCANSOSEM = 'S' THEN 1 ELSE 0 END) AS DESCANSOS"
                + " FROM TFPPONFECHAMENTO WHERE CODEMP = 9327 AND FECHADO = 'S'").get(0);
        assertEquals(31, ((Number) mes.get("DIAS")).intValue(), mes.toString());
        // March 2026 starts on a Sunday. That gives five Sundays (1, 8, 15, 22, 29) and four
        // Saturdays (7, 14, 21, 28), nine rest days in all, which leaves 22 workdays.
        assertEquals(9, ((Number) mes.get("DESCANSOS")).intValue(), mes.toString());
        // Each of the 22 workdays without punches counts its full eight hours, 480 minutes, as
        // absence: 22 × 480 = 10560.
        assertEquals(22 * 480, ((Number) mes.get("FALTA")).intValue(), mes.toString());
    }

    @Test
    void recalculatingAppliesALeaveThatSpansTheWholeMonthToItsDaysOnly() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9328, 'Afastado')");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO) VALUES (9328, 'S')");
        update("INSERT INTO TFPCGH (CODCARGAHOR, DESCRCARGAHOR, ESCALONAR, TIPCARGAHOR, ATIVO) VALUES (9328, 'Comercial 9328', 'N', 'C', 'S')");
        for (int dia = 1; dia <= 7; dia++) {
            boolean util = dia >= 2 && dia <= 6;
            update("INSERT INTO TFPHOR (CODCARGAHOR, DIASEM, TURNO, ENTRADA, SAIDA, DESCANSOSEM, DURJORNADAESOCIAL) VALUES (9328, :D, 1, :E, :S, :DS, :DUR)",
                    "D", dia, "E", util ? 800 : null, "S", util ? 1600 : null, "DS", util ? "N" : "S", "DUR", util ? 800 : 0);
        }
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, DTADM, DISPENSAPONTO, CODCARGAHOR) VALUES (9328, 1, 'Afastado', 1, DATE '2026-01-02', 'N', 9328)");
        update("INSERT INTO TFPFHO (CODEMP, CODFUNC, DHALTER, CODCARGAHOR) VALUES (9328, 1, DATE '2026-01-02', 9328)");
        // This history row is flagged AFASTAMENTO 'A' with FALTA 'N', so the occurrence below
        // counts as leave and not as absence.
        update("INSERT INTO TFPHIS (CODHISTOCOR, DESCRHISTOCOR, AFASTAMENTO, FALTA, ABSENTEISMO, OCORRENCIAAFDT) VALUES (9328, 'Auxílio-doença', 'A', 'N', 'N', 'N')");
        // The leave runs from mid-February to 10 April, so it covers March entirely. The check is
        // that only March's days are closed and only its workdays are charged.
        update("INSERT INTO TFPOCO (CODEMP, CODFUNC, NUOCOR, CODHISTOCOR, DTINICOCOR, DTFINALOCOR) VALUES (9328, 1, 1, 9328, DATE '2026-02-16', DATE '2026-04-10')");
        JsonArray erros = service("CalculoPontoSP.recalcularPonto",
                "{\"funcionarios\": [{\"CODEMP\": 9328, \"CODFUNC\": 1}], \"referencia\": \"01/03/2026\"}").getAsJsonArray("erros");
        assertEquals(0, erros.size(), erros.toString());
        java.util.Map<String, Object> mes = query("SELECT COUNT(*) AS DIAS, SUM(AFASTAMENTO) AS AFASTAMENTO"
                + " FROM TFPPONFECHAMENTO WHERE CODEMP = 9328 AND FECHADO = 'S'").get(0);
        assertEquals(31, ((Number) mes.get("DIAS")).intValue(), mes.toString());
        // Rest days add nothing. The leave total equals the 22 workdays at 480 minutes each, the
        // same figure the absence test gets.
        assertEquals(22 * 480, ((Number) mes.get("AFASTAMENTO")).intValue(), mes.toString());
    }

    @Test
    void recalculatingWithAnEmptyEmployeeListRecalculatesNoOne() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9336, 'Lista vazia')");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO) VALUES (9336, 'S')");
        // This employee belongs to the listed company, so the test shows that an empty
        // funcionarios list is not filled in from the company.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, DTADM, DISPENSAPONTO) VALUES (9336, 1, 'Fora da lista', 1, DATE '2026-01-02', 'N')");
        assertEquals("Lista de funcionários não pode ser vazia.", assertThrows(Exception.class, () -> run("service", "CalculoPontoSP.recalcularPonto",
                "{\"empresas\": [{\"CODEMP\": 9336}], \"funcionarios\": [], \"referencia\": \"01/03/2026\"}")).getMessage());
        // The call fails before writing, so no closing row exists for company 9336.
        assertEquals(0, query("SELECT 1 FROM TFPPONFECHAMENTO WHERE CODEMP = 9336").size());
    }

    @Test
    void domainClassOfATableIsWrittenFromItsColumnsAndKey() throws Throwable {
        // Without classe the call fails at once, before any table is read.
        assertEquals("Parametro 'classe' obrigatorio", assertThrows(Exception.class, () -> run("service", "CalculoPontoSP.createDomain", "{}")).getMessage());
        // A fresh temporary folder lets the test find the generated file by listing the folder and
        // remove it afterwards.
        java.nio.file.Path pasta = java.nio.file.Files.createTempDirectory("dominio");
        try {
            // The package is sent in upper case and the table in lower case. The checks below
            // expect the package lowered and the table name raised in the query.
            service("CalculoPontoSP.createDomain", "{\"classe\": \"Cbo.java\", \"pacote\": \"BR.COM.TESTE\", \"tabela\": \"tfpcbo\", \"owner\": \"public\","
                    + " \"dir\": \"" + pasta + "/\", \"fullPath\": true}");
            java.util.List<java.nio.file.Path> escritos;
            try (java.util.stream.Stream<java.nio.file.Path> arquivos = java.nio.file.Files.list(pasta)) {
                escritos = arquivos.collect(java.util.stream.Collectors.toList());
            }
            assertEquals(1, escritos.size(), escritos.toString());
            // the code builds the file's path with Windows separators
            assertEquals("br\\com\\teste\\Cbo.java", escritos.get(0).getFileName().toString());
            String classe = new String(java.nio.file.Files.readAllBytes(escritos.get(0)), java.nio.charset.StandardCharsets.UTF_8);
            // Each column becomes a private field typed by its kind: CODCBO as BigDecimal,
            // DESCRCBO as String. The key column is used as the named parameter of the lookup
            // query.
            for (String trecho : new String[] {"package br.com.teste;", "public class Cbo {", "private BigDecimal CODCBO;", "private String DESCRCBO;",
                    "SELECT * FROM TFPCBO WHERE CODCBO=:CODCBO"}) {
                assertTrue(classe.contains(trecho), trecho + " in " + classe);
            }
        } finally {
            // Files.delete fails on a non-empty directory, so every listed file is removed before
            // the folder itself.
            try (java.util.stream.Stream<java.nio.file.Path> arquivos = java.nio.file.Files.list(pasta)) {
                for (java.nio.file.Path arquivo : arquivos.collect(java.util.stream.Collectors.toList())) {
                    java.nio.file.Files.delete(arquivo);
                }
            }
            java.nio.file.Files.delete(pasta);
        }
    }
}
