/*
 * Integration tests of the AcumuladosAnoSP service, which keeps an employee's accumulated event
 * values per month of a year. They cover saving, monthly listing, editing, deleting with audit,
 * XLSX import, listing closed payrolls and paging employees. The tests share one database and
 * event 991501, which evento() creates once. Each test uses its own employee (1 to 4 of company
 * 9915, or company 9029) so rows do not collide. Month lists start at January, so index 2 is
 * March, the month the spreadsheet fills through VLRMARCO.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

class AcumuladosAnoSPTest {

    /**
     * Lists the months of event 991501 in 2026 for one employee of company 9915.
     */
    private static JsonObject meses(int codFunc) throws Throwable {
        return service("AcumuladosAnoSP.getValorEventoEmMeses",
                "{\"CODEMP\": 9915, \"CODFUNC\": " + codFunc + ", \"ANO\": 2026, \"CODEVENTO\": 991501, \"jsonInfo\": {}}");
    }

    private static void evento() throws Exception {
        // Creates the event only when it is absent, so the tests can run in any order.
        if (query("SELECT 1 FROM TFPEVE WHERE CODEVENTO = 991501").isEmpty()) {
            update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO) VALUES (991501, 'Salário acumulado', 1)");
        }
    }

    @Test
    void savedYearValuesAreListedAuditedAndDeleted() throws Throwable {
        evento();
        // A new record with sequence 1 holding January 3000 and February 3100, so the year's total
        // is 6100.
        JsonObject saved = service("AcumuladosAnoSP.salvaEventoAcumulado", "{\"CODEMP\": \"9915\", \"CODFUNC\": \"1\", \"CODEVENTO\": \"991501\", "
                + "\"ANO\": 2026, \"SEQUENCIA\": 1, \"isNovoEventoAcumulado\": true, \"EVENTOEMMESES\": ["
                + "{\"mes\": \"Janeiro\", \"totalValor\": 3000, \"totalIndice\": 30}, {\"mes\": \"Fevereiro\", \"totalValor\": 3100, \"totalIndice\": 30}]}");
        // The answer may lack "error" altogether; only a true flag fails the test.
        assertFalse(saved.has("error") && saved.get("error").getAsBoolean(), saved.toString());

        JsonArray eventos = service("AcumuladosAnoSP.getEventosAcumulados", "{\"CODEMP\": 9915, \"CODFUNC\": 1, \"ANO\": 2026}")
                .getAsJsonArray("eventosAcumulados");
        assertEquals(1, eventos.size());
        assertEquals(6100, eventos.get(0).getAsJsonObject().get("totalValor").getAsInt());

        JsonArray meses = meses(1).getAsJsonArray("meses");
        assertEquals("Fevereiro", meses.get(1).getAsJsonObject().get("mes").getAsString());
        assertEquals(3100, meses.get(1).getAsJsonObject().get("totalValor").getAsInt());
        // March was not saved and is listed as 0.
        assertEquals(0, meses.get(2).getAsJsonObject().get("totalValor").getAsInt());

        // The stored sequence is read back and used for the edit, instead of assuming the 1 that
        // was sent.
        Object seq = query("SELECT SEQUENCIA FROM TFPACU WHERE CODEMP = 9915 AND CODFUNC = 1").get(0).get("SEQUENCIA");
        String salva = "{\"CODEMP\": \"9915\", \"CODFUNC\": \"1\", \"CODEVENTO\": \"991501\", \"ANO\": 2026, \"SEQUENCIA\": " + seq + ", \"isNovoEventoAcumulado\": false, \"EVENTOEMMESES\": ["
                + "{\"mes\": \"Janeiro\", \"totalValor\": 3000, \"totalIndice\": 30}, {\"mes\": \"Fevereiro\", \"totalValor\": null, \"totalIndice\": 30}]}";
        // Edits the same record with February set to null; the test checks only that no error
        // comes back.
        JsonObject edited = service("AcumuladosAnoSP.salvaEventoAcumulado", salva);
        assertFalse(edited.has("error") && edited.get("error").getAsBoolean(), edited.toString());

        // After the delete no TFPACU row is left, and the audit table keeps January's former value
        // 3000 under status 'D'.
        service("AcumuladosAnoSP.deletaEventoAcumulado", "{\"CODEMP\": \"9915\", \"CODFUNC\": \"1\", \"CODEVENTO\": \"991501\", \"ANO\": 2026}");
        assertTrue(query("SELECT 1 FROM TFPACU WHERE CODEMP = 9915 AND CODFUNC = 1").isEmpty());
        assertEquals(3000, ((Number) query("SELECT VLRANT FROM AUDITTFPACU WHERE CODEMP = 9915 AND CODFUNC = 1 AND STATUS = 'D' "
                + "AND CAMPO = 'Valor Janeiro'").get(0).get("VLRANT")).intValue());
    }

    @Test
    void spreadsheetRowsAreImported() throws Throwable {
        evento();
        // Employee 2, sequence 1, year 2026, with 1234.5 in March.
        String planilha = planilha(new double[] { 9915, 2, 991501, 1, 2026, 1234.5 }, null);

        JsonObject answer = service("AcumuladosAnoSP.importarPlanilha", "{\"TABELA\": \"TFPACU\", \"PLANILHA\": \"" + planilha + "\"}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());

        // Index 2 is March, filled from the VLRMARCO column.
        assertEquals(1234.5, meses(2).getAsJsonArray("meses").get(2).getAsJsonObject().get("totalValor").getAsDouble());
    }

    /** A note typed to the right of the last header column is left out of the import. */
    @Test
    void noteBesideTheLastColumnIsNotImported() throws Throwable {
        evento();
        // Column 6 has no header, so the note "conferido" lies outside the header's columns.
        String planilha = planilha(new double[] { 9915, 4, 991501, 1, 2026, 77.25 }, "conferido");

        JsonObject answer = service("AcumuladosAnoSP.importarPlanilha", "{\"TABELA\": \"TFPACU\", \"PLANILHA\": \"" + planilha + "\"}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        assertEquals(77.25, meses(4).getAsJsonArray("meses").get(2).getAsJsonObject().get("totalValor").getAsDouble());
    }

    @Test
    void closedPayrollsOfTheYearAreListed() throws Throwable {
        // Only the March row has STATUS 1; the April row with STATUS 0 must be left out of the
        // list.
        update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, STATUS, SALLIQ) VALUES (9915, 3, DATE '2026-03-01', 'N', 1, 2500)");
        update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, STATUS, SALLIQ) VALUES (9915, 3, DATE '2026-04-01', 'N', 0, 2600)");

        JsonArray folhas = service("AcumuladosAnoSP.getCalculosFechadosNoAno", "{\"CODEMP\": 9915, \"CODFUNC\": 3, \"ANO\": 2026}")
                .getAsJsonArray("folhas");
        assertEquals(1, folhas.size());
        assertEquals("Março", folhas.get(0).getAsJsonObject().get("mes").getAsString());
        // Payroll type 'N' must be described as Mensal.
        assertEquals("Mensal", folhas.get(0).getAsJsonObject().get("tipFolhaDescr").getAsString());
    }

    @Test
    void fileThatIsNotASpreadsheetGetsTheErrorAnswer() throws Throwable {
        // A data URL with a text/plain body, which the service must answer with its import error.
        String planilha = "data:text/plain;base64," + Base64.getEncoder().encodeToString("não é planilha".getBytes("UTF-8"));
        JsonObject answer = service("AcumuladosAnoSP.importarPlanilha", "{\"TABELA\": \"TFPACU\", \"PLANILHA\": \"" + planilha + "\"}");
        assertTrue(answer.get("error").getAsBoolean());
        assertTrue(answer.get("errorMsg").getAsString().startsWith("Falha ao importar planilha."), answer.toString());
    }

    @Test
    void employeesOfTheYearArePagedAndMonthsAreDetailed() throws Throwable {
        evento();
        // Two active employees of company 9029, hired in 2025; only the first gets a saved value
        // below.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM, SITUACAO) VALUES (9029, 1, 'Com acumulado', DATE '2025-01-02', 1), "
                + "(9029, 2, 'Sem acumulado', DATE '2025-01-02', 1)");
        service("AcumuladosAnoSP.salvaEventoAcumulado", "{\"CODEMP\": \"9029\", \"CODFUNC\": \"1\", \"CODEVENTO\": \"991501\", \"ANO\": 2026, \"SEQUENCIA\": 1,"
                + " \"isNovoEventoAcumulado\": true, \"EVENTOEMMESES\": [{\"mes\": \"Janeiro\", \"totalValor\": 3000, \"totalIndice\": 30}]}");

        JsonObject pagina = service("AcumuladosAnoSP.getFuncionarios", "{\"ANO\": \"2026\", \"CODEMP\": 9029, \"CODEVENTO\": 991501,"
                + " \"jsonInfo\": {\"paginatorIndex\": 1, \"paginatorSize\": 20}}");
        assertEquals(2, pagina.get("totalSize").getAsInt(), pagina.toString());
        // Both employees are counted, and the stored name "Com acumulado" must come back as "Com
        // Acumulado".
        assertEquals("Com Acumulado", pagina.getAsJsonArray("funcionarios").get(0).getAsJsonObject().get("NOMEFUNC").getAsString());
        // Without ANO and CODEVENTO, the paging still counts both employees.
        assertEquals(2, service("AcumuladosAnoSP.getFuncionarios", "{\"CODEMP\": 9029, \"jsonInfo\": {\"paginatorIndex\": 1, \"paginatorSize\": 20}}")
                .get("totalSize").getAsInt());
        // An empty ANO must give exactly this error message.
        assertEquals("Ano não informado.", service("AcumuladosAnoSP.getFuncionarios", "{\"ANO\": \"\", \"jsonInfo\": {}}").get("errorMsg").getAsString());

        JsonArray meses = service("AcumuladosAnoSP.getValorEventoEmMesesDetalhado", "{\"CODEMP\": 9029, \"CODFUNC\": 1, \"ANO\": \"2026\", \"CODEVENTO\": 991501,"
                + " \"jsonInfo\": {}}").getAsJsonArray("meses");
        // The detailed list has all 12 months; January holds the saved value 3000 and index 30.
        assertEquals(12, meses.size());
        assertEquals(3000, meses.get(0).getAsJsonObject().get("totalValor").getAsInt());
        assertEquals(30, meses.get(0).getAsJsonObject().get("totalIndice").getAsInt());
    }

    /** A spreadsheet with a header row and one data row, and a note beside the last column when one is given. */
    private static String planilha(double[] values, String nota) throws Exception {
        // Column names of the header row; values must hold at least one number per name, in the
        // same order.
        String[] campos = { "CODEMP", "CODFUNC", "CODEVENTO", "SEQUENCIA", "ANO", "VLRMARCO" };
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Sheet sheet = wb.createSheet();
            Row header = sheet.createRow(0);
            Row row = sheet.createRow(1);
            for (int i = 0; i < campos.length; i++) {
                header.createCell(i).setCellValue(campos[i]);
                row.createCell(i).setCellValue(values[i]);
            }
            // The note goes in the first column after the header's last one.
            if (nota != null) {
                row.createCell(campos.length).setCellValue(nota);
            }
            // Written before try-with-resources closes the workbook.
            wb.write(xlsx);
        }
        // Returned as a data URL with the XLSX media type and Base64 content, the form
        // importarPlanilha receives in PLANILHA.
        return "data:application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;base64,"
                + Base64.getEncoder().encodeToString(xlsx.toByteArray());
    }
}
