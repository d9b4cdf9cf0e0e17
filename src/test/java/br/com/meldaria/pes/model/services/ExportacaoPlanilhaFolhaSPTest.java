/*
 * Sends column descriptions, two data rows and one total to `exportXlsxFromJson`, then decodes
 * `file64` as an xlsx workbook and checks where the cells landed. The header is in row 0 and the
 * data starts in row 1. With two data rows the total lands in row 6, column 3, and the first
 * column has a positive width.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.util.Base64;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

class ExportacaoPlanilhaFolhaSPTest {

    @Test
    void rowsAndTotalsBecomeASpreadsheet() throws Throwable {
        JsonObject answer = service("ExportacaoPlanilhaFolhaSP.exportXlsxFromJson", "{\"fileName\": \"folha9624\","
                + " \"rowsDescription\": {\"0\": {\"index\": 0, \"descr\": \"Nome\", \"field\": \"NOME\", \"type\": \"S\"},"
                + " \"1\": {\"index\": 1, \"descr\": \"Salario\", \"field\": \"SAL\", \"type\": \"N\"}},"
                + " \"rows\": [{\"NOME\": \"Ana\", \"SAL\": 3000.5}, {\"NOME\": \"Bruno\", \"SAL\": 2000}],"
                + " \"totals\": {\"0\": {\"descr\": \"Total\", \"type\": \"N\", \"value\": 5000.5}}}");
        // The MIME decoder accepts base64 split into lines, so the check does not depend on how
        // the service wraps `file64`.
        byte[] xlsx = Base64.getMimeDecoder().decode(answer.get("file64").getAsString());
        try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            Sheet sheet = book.getSheetAt(0);
            assertEquals("Salario", sheet.getRow(0).getCell(1).getStringCellValue());
            assertEquals("Ana", sheet.getRow(1).getCell(0).getStringCellValue());
            // Bruno's salary was sent as the integer 2000 and is read back as a numeric cell in
            // row 2, column 1.
            assertEquals(2000, sheet.getRow(2).getCell(1).getNumericCellValue());
            assertEquals(5000.5, sheet.getRow(6).getCell(3).getNumericCellValue());
            assertTrue(sheet.getColumnWidth(0) > 0);
        }
    }
}
