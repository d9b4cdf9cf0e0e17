/*
 * Tests the payroll spreadsheet importer. First it checks the field metadata the service reads
 * from the data dictionary and the list of importable tables. Then it writes a small workbook with
 * Apache POI to planilha.xlsx in java.io.tmpdir, has the service map the sheet's header row to
 * TFPLIN fields, and imports the rows. The sheet file must exist before getLabelsPlanilha and
 * importarPlanilha are called.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/** The uploaded sheet is read from planilha.xlsx in the temporary folder, where the upload leaves it. */
class ImportadorFolhaSPTest {

    /** The host's data dictionary describes every table of the module: the fields of a table are listed with their types. */
    @Test
    void fieldsOfTheMovementTableAreListedFromTheDataDictionary() throws Throwable {
        // The field list must have exactly as many entries as INFORMATION_SCHEMA reports columns
        // for TFPMOV.
        JsonArray campos = service("ImportadorFolhaSP.getCamposTabela", "{\"nomeTab\": \"TFPMOV\"}").getAsJsonArray("campos");
        assertEquals(((Number) query("SELECT COUNT(*) N FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'TFPMOV'").get(0).get("N")).intValue(), campos.size());
        // Maps field name to type code; a repeated name would keep its last type.
        Map<String, String> tipos = new HashMap<>();
        for (JsonElement campo : campos) {
            tipos.put(campo.getAsJsonObject().get("nomeCampo").getAsString(), campo.getAsJsonObject().get("tipCampo").getAsString());
        }
        // The four type codes are joined with spaces so that a single assertion shows all of them
        // when one differs.
        assertEquals("F D S I", tipos.get("VLRMOV") + " " + tipos.get("DTALTER") + " " + tipos.get("OBS") + " " + tipos.get("PRAZO"));
    }

    @Test
    void sheetRowsAreImportedIntoThePayrollTable() throws Throwable {
        JsonArray tabelas = service("ImportadorFolhaSP.getTabelasFolha", "{\"jsonInfo\": {}}").getAsJsonArray("tabelas");
        assertTrue(tabelas.toString().contains("\"nomeTab\":\"TFPLIN\""), tabelas.toString());
        JsonArray campos = service("ImportadorFolhaSP.getCamposTabela", "{\"nomeTab\": \"TFPLIN\"}").getAsJsonArray("campos");
        for (JsonElement campo : campos) {
            String nome = campo.getAsJsonObject().get("nomeCampo").getAsString();
            // Expects notNull true for CODLINHA and false for every other TFPLIN field.
            assertEquals("CODLINHA".equals(nome), campo.getAsJsonObject().get("notNull").getAsBoolean(), nome);
        }

        // Try-with-resources closes the stream after the write, so the file is complete before the
        // services read it.
        try (XSSFWorkbook wb = new XSSFWorkbook();
             OutputStream out = new FileOutputStream(new File(System.getProperty("java.io.tmpdir"), "planilha.xlsx"))) {
            XSSFRow header = wb.createSheet().createRow(0);
            // The headers differ in case from the field names ("codlinha", "DescrLinha"), yet the
            // label check expects DESCRLINHA, so header matching does not depend on case.
            header.createCell(0).setCellValue("codlinha");
            header.createCell(1).setCellValue("DescrLinha");
            header.createCell(2).setCellValue("VLRTARIFA");
            Object[][] rows = {{954701, "Linha Norte", 4.5}, {954702, "Linha Sul", 5.0}};
            for (int r = 0; r < rows.length; r++) {
                XSSFRow row = wb.getSheetAt(0).createRow(r + 1);
                // The codes go in as doubles because POI stores numeric cells as double.
                row.createCell(0).setCellValue(((Integer) rows[r][0]).doubleValue());
                row.createCell(1).setCellValue((String) rows[r][1]);
                row.createCell(2).setCellValue((Double) rows[r][2]);
            }
            wb.write(out);
        }
        JsonArray labels = service("ImportadorFolhaSP.getLabelsPlanilha", "{\"tabela\": \"TFPLIN\"}").getAsJsonArray("labels");
        assertEquals("DESCRLINHA", labels.get(1).getAsJsonObject().getAsJsonObject("campoRelacionado").get("nomeCampo").getAsString());

        // The labels come back as ordemCampos unchanged, and pularPrimeiraLinha true keeps the
        // header row from being imported as data.
        JsonObject request = new JsonObject();
        request.addProperty("tabela", "TFPLIN");
        request.add("ordemCampos", labels);
        request.addProperty("pularPrimeiraLinha", true);
        request.addProperty("tipoConsultaCep", 0);
        JsonObject answer = service("ImportadorFolhaSP.importarPlanilha", request.toString());
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        assertEquals(0, answer.getAsJsonArray("errosImportacao").size());
        // One imported row is read back to check that the text column landed in DESCRLINHA.
        assertEquals("Linha Sul", query("SELECT DESCRLINHA FROM TFPLIN WHERE CODLINHA = 954702").get(0).get("DESCRLINHA"));
    }
}
