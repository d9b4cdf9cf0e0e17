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

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/** The uploaded sheet is read from planilha.xlsx in the temporary folder, where the upload leaves it. */
class ImportadorFolhaSPTest {

    @Test
    void sheetRowsAreImportedIntoThePayrollTable() throws Throwable {
        update("INSERT INTO TDDTAB (NOMETAB, DESCRTAB) VALUES ('TFPLIN', 'Linhas de ônibus')");
        String cam = "INSERT INTO TDDCAM (NOMETAB, NOMECAMPO, DESCRCAMPO, TIPCAMPO, CALCULADO) VALUES ('TFPLIN', :N, :D, :T, 'N')";
        update(cam, "N", "CODLINHA", "D", "Código", "T", "I");
        update(cam, "N", "DESCRLINHA", "D", "Descrição", "T", "S");
        update(cam, "N", "VLRTARIFA", "D", "Tarifa", "T", "F");

        JsonArray tabelas = service("ImportadorFolhaSP.getTabelasFolha", "{\"jsonInfo\": {}}").getAsJsonArray("tabelas");
        assertTrue(tabelas.toString().contains("\"nomeTab\":\"TFPLIN\""), tabelas.toString());
        JsonArray campos = service("ImportadorFolhaSP.getCamposTabela", "{\"nomeTab\": \"TFPLIN\"}").getAsJsonArray("campos");
        for (JsonElement campo : campos) {
            String nome = campo.getAsJsonObject().get("nomeCampo").getAsString();
            assertEquals("CODLINHA".equals(nome), campo.getAsJsonObject().get("notNull").getAsBoolean(), nome);
        }

        try (XSSFWorkbook wb = new XSSFWorkbook();
             OutputStream out = new FileOutputStream(new File(System.getProperty("java.io.tmpdir"), "planilha.xlsx"))) {
            XSSFRow header = wb.createSheet().createRow(0);
            header.createCell(0).setCellValue("codlinha");
            header.createCell(1).setCellValue("DescrLinha");
            header.createCell(2).setCellValue("VLRTARIFA");
            Object[][] rows = {{954701, "Linha Norte", 4.5}, {954702, "Linha Sul", 5.0}};
            for (int r = 0; r < rows.length; r++) {
                XSSFRow row = wb.getSheetAt(0).createRow(r + 1);
                row.createCell(0).setCellValue(((Integer) rows[r][0]).doubleValue());
                row.createCell(1).setCellValue((String) rows[r][1]);
                row.createCell(2).setCellValue((Double) rows[r][2]);
            }
            wb.write(out);
        }
        JsonArray labels = service("ImportadorFolhaSP.getLabelsPlanilha", "{\"tabela\": \"TFPLIN\"}").getAsJsonArray("labels");
        assertEquals("DESCRLINHA", labels.get(1).getAsJsonObject().getAsJsonObject("campoRelacionado").get("nomeCampo").getAsString());

        JsonObject request = new JsonObject();
        request.addProperty("tabela", "TFPLIN");
        request.add("ordemCampos", labels);
        request.addProperty("pularPrimeiraLinha", true);
        request.addProperty("tipoConsultaCep", 0);
        JsonObject answer = service("ImportadorFolhaSP.importarPlanilha", request.toString());
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        assertEquals(0, answer.getAsJsonArray("errosImportacao").size());
        assertEquals("Linha Sul", query("SELECT DESCRLINHA FROM TFPLIN WHERE CODLINHA = 954702").get(0).get("DESCRLINHA"));
    }
}
