/*
 * Exercises the punch-clock services of GerenciadorPontoSP against seeded database rows. It covers
 * saving, searching and deleting a configuration, listing employees and building their mirror into
 * TFPPES, the AFDT fiscal file, the company and department lists, the server-url check and mirror
 * cleanup. One @BeforeAll seeds company 9600, its payroll row, employee 1 and three punches that
 * three of the tests read. The mirror test for company 9619 seeds its own schedule and punches.
 * Every call goes through StartSupport's service, update and query helpers, and the tests check
 * either the JSON answers or the rows written.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GerenciadorPontoSPTest {

    @BeforeAll
    static void dados() throws Exception {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, CODEMPMATRIZ, CGC, RAZAOSOCIAL) VALUES (9600, 'EMP9600', 9600, '12345678000190', 'EMPRESA 9600')");
        // an active company has its current payroll reference (company lists of other services format it)
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, REFERENCIA) VALUES (9600, 'S', DATE '2031-03-01')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, CODDEP, PIS) VALUES (9600, 1, 'ANA', 1, 10, 9600, '12345678901')");
        // Each pair is a day of March 2031 and an hour as hhmm: two punches on the 3rd (800 and
        // 1200) and one on the 4th (805), which gives the mirror two days.
        int[][] batidas = { { 3, 800 }, { 3, 1200 }, { 4, 805 } };
        for (int[] b : batidas) {
            // The date is built by appending the day digit to "2031-03-0", so only days 1 to 9
            // fit; the 1200 punch is marked S and the others E.
            update("INSERT INTO TFPAFDT (CODEMP, CODFUNC, DTMOV, HORA, TIPREGISTRO, TIPMARCACAO, SEQTIPMARCACAO) VALUES (9600, 1, :D, :H, 'O', :T, 1)",
                    "D", java.sql.Date.valueOf("2031-03-0" + b[0]), "H", b[1], "T", b[1] == 1200 ? "S" : "E");
        }
    }

    @Test
    void configurationIsSavedFoundAndDeleted() throws Throwable {
        // Saves parameter T9600 with two key/value pairs written in uppercase; the search below
        // reads them back as one JSON object under "json".
        service("GerenciadorPontoSP.saveInfoParameter", "{\"infoParametro\": {\"chave\": \"T9600\", \"descricao\": \"Teste 9600\"},"
                + " \"jsonList\": [{\"chave\": \"url\", \"valor\": \"HTTP://LOCALHOST\"}, {\"chave\": \"ativo\", \"valor\": \"TRUE\"}]}");
        // Searching "9600" must hit the parameter saved above, and get(0) takes it as the first
        // result.
        JsonObject json = service("GerenciadorPontoSP.getParametrosDaPesquisaConf", "{\"pesquisa\": \"9600\"}")
                .getAsJsonArray("parametros").get(0).getAsJsonObject().getAsJsonObject("json");
        // The url comes back lowercased and the "TRUE" text reads as a JSON boolean.
        assertEquals("http://localhost", json.get("url").getAsString());
        assertTrue(json.get("ativo").getAsBoolean());
        service("GerenciadorPontoSP.deleteConfiguracao", "{\"infoParametro\": {\"chave\": \"T9600\"}}");
        // After deleting by key alone, the same search finds nothing.
        assertEquals(0, service("GerenciadorPontoSP.getParametrosDaPesquisaConf", "{\"pesquisa\": \"9600\"}").getAsJsonArray("parametros").size());
    }

    @Test
    void employeesWithPunchesAndTheirMirror() throws Throwable {
        // the mirror walks every company's punches of the period: a month no other test uses keeps them apart
        JsonArray funcs = service("GerenciadorPontoSP.getFuncionarios", "{\"DATINI\": \"2031-03-01\", \"DATFIM\": \"2031-03-31\","
                + " \"empresas\": [{\"CODEMP\": 9600}], \"departamentos\": [{\"CODDEP\": 9600}]}").getAsJsonArray("FUNCIONARIOS");
        // Only employee 1 of company 9600 sits in department 9600, and the period covers all three
        // seeded punches.
        assertEquals(1, funcs.size());
        service("GerenciadorPontoSP.gerarEspelho", "{\"pk\": {\"codEmp\": 9600}, \"funcionarios\": [{\"CODEMP\": 9600, \"CODFUNC\": 1}],"
                + " \"DATINI\": \"2031-03-01\", \"DATFIM\": \"2031-03-31\"}");
        List<Map<String, Object>> dias = query("SELECT ENTRADA1, SAIDA1 FROM TFPPES WHERE CODEMP = 9600 ORDER BY DTMOV");
        // The three punches fall on two days, so two TFPPES rows; ordered by DTMOV the first is
        // the 3rd, whose 800 and 1200 punches fill ENTRADA1 and SAIDA1.
        assertEquals(2, dias.size());
        assertEquals(800, ((Number) dias.get(0).get("ENTRADA1")).intValue());
        assertEquals(1200, ((Number) dias.get(0).get("SAIDA1")).intValue());
    }

    @Test
    void fiscalPunchFileHasHeaderAndOneLinePerPunch() throws Throwable {
        // Asks for the AFDT report of March 2031; the answer carries the whole file as one string
        // under "relatorio".
        String arquivo = service("GerenciadorPontoSP.gerarRelatorioFiscal",
                "{\"codEmp\": 9600, \"relatorio\": \"AFDT\", \"dataInicial\": \"2031-03-01\", \"dataFinal\": \"2031-03-31\"}")
                .get("relatorio").getAsString();
        String[] linhas = arquivo.split("\n");
        // The header holds the CGC digits of the company seeded in dados() after its leading
        // digits.
        assertTrue(linhas[0].startsWith("000000000121234567800019"));
        // The first punch line carries 03032031 (the 3rd as ddMMyyyy), then 0800 and the start of
        // employee 1's PIS.
        assertTrue(linhas[1].startsWith("000000001203032031080001234567890"));
        // Five lines in all: the header, one line for each of the three seeded punches, and one
        // more line.
        assertEquals(5, linhas.length);
    }

    @Test
    void companiesDepartmentsServerUrlAndMirrorCleanup() throws Throwable {
        // Gives department 9600, the CODDEP of the employee seeded in dados(), its description.
        update("INSERT INTO TFPDEP (CODDEP, DESCRDEP) VALUES (9600, 'DEP 9600')");
        // The company list shows the CGC as INSCRICAO; the exact JSON text is matched, so field
        // order and value types both matter.
        assertTrue(service("GerenciadorPontoSP.getEmpresas", "{}").getAsJsonArray("EMPRESAS").toString()
                .contains("{\"CODEMP\":9600,\"NOMEFANTASIA\":\"EMP9600\",\"INSCRICAO\":\"12345678000190\"}"));
        JsonArray deps = service("GerenciadorPontoSP.getDepartamentos", "{\"empresas\": [{\"CODEMP\": 9600}]}").getAsJsonArray("DEPARTAMENTOS");
        assertEquals("DEP 9600", deps.get(0).getAsJsonObject().get("DESCRICAO").getAsString());
        // the point server's url is one setting for all: with it every punch report reads the closed days too
        update("MERGE INTO TFPPONCONFIG (CHAVE, DESCRICAO, JSON) KEY (CHAVE) VALUES ('SERVIDORW', 'Servidor', '{\"url\": \"http://localhost\"}')");
        try {
            // The answer reports the stored SERVIDORW url as configured, although the request's
            // own url value is "x".
            assertTrue(service("GerenciadorPontoSP.verificaURLEstaConfigurada", "{\"infoParametro\": {}, \"jsonList\": [{\"chave\": \"url\", \"valor\": \"x\"}]}")
                    .get("urlEstaConfigurada").getAsBoolean());
        } finally {
            // Deleted in finally so the shared setting never outlives this check, even when the
            // assertion fails.
            update("DELETE FROM TFPPONCONFIG WHERE CHAVE = 'SERVIDORW'");
        }
        // A mirror row for an employee and a date that no other seed uses; after cleanTFPPES the
        // check counts the whole table, not just this row.
        update("INSERT INTO TFPPES (CODEMP, CODFUNC, DTMOV) VALUES (9600, 2, DATE '2026-11-10')");
        service("GerenciadorPontoSP.cleanTFPPES", "{}");
        assertEquals(0, query("SELECT 1 FROM TFPPES").size());
    }

    /** Each employee's punches of a day form their own mirror line, also with a schedule, a punch after midnight and no occurrence. */
    @Test
    void mirrorKeepsEachEmployeesDayApart() throws Throwable {
        update("INSERT INTO TFPCGH (CODCARGAHOR, DESCRCARGAHOR) VALUES (9619, 'Comercial 9619')");
        // Days 2 and 3 of the week each get one turn from 800 to 1200 for schedule 9619.
        update("INSERT INTO TFPHOR (CODCARGAHOR, DIASEM, TURNO, ENTRADA, SAIDA) VALUES (9619, 2, 1, 800, 1200), (9619, 3, 1, 800, 1200)");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, CODCARGAHOR) VALUES (9619, 1, 'BIA', 1, 9619), (9619, 2, 'CAU', 1, 9619)");
        // a Tuesday no other test uses: the mirror walks every company's punches of the period
        update("INSERT INTO TFPAFDT (CODEMP, CODFUNC, DTMOV, HORA, TIPREGISTRO, TIPMARCACAO) VALUES (9619, 1, DATE '2035-03-06', 45, 'O', 'E'),"
                + " (9619, 1, DATE '2035-03-06', 800, 'O', 'S'), (9619, 2, DATE '2035-03-06', 900, 'O', 'E')");
        // Both employees of 9619 go in one request; the mirror must write a separate row for each
        // of them on the 6th.
        JsonObject answer = service("GerenciadorPontoSP.gerarEspelho", "{\"pk\": {\"codEmp\": 9619}, \"funcionarios\": [{\"CODEMP\": 9619, \"CODFUNC\": 1},"
                + " {\"CODEMP\": 9619, \"CODFUNC\": 2}], \"DATINI\": \"2035-03-01\", \"DATFIM\": \"2035-03-31\"}");
        // Employee 1's two punches (00:45, stored as 45, and 08:00) become two HORARIO lines with
        // one empty MOTIVO line each, while employee 2's single punch gives one line of each. The
        // third argument shows the service answer when the check fails.
        assertEquals("[{CODFUNC=1, CH=2, HORARIO=00:45\n08:00\n, MOTIVO=\n\n}, {CODFUNC=2, CH=2, HORARIO=09:00\n, MOTIVO=\n}]",
                query("SELECT CODFUNC, CH, HORARIO, MOTIVO FROM TFPPES WHERE CODEMP = 9619 ORDER BY CODFUNC").toString(), String.valueOf(answer));
    }
}
