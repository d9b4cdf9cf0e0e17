/*
 * Tests the service that rewrites QTDDIAS and VALOR of a TFPVAL row and, with it, the VLRTARIFA of
 * the row's TFPLIN line. A line and one TFPVAL row are seeded, one call changes both, and the rows
 * are read back. A second test sends a date in another format and expects the error answer.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

class NumerodeDiasUteisValesSPTest {

    @Test
    void workingDaysAndTariffAreUpdated() throws Throwable {
        update("INSERT INTO TFPLIN (CODLINHA, DESCRLINHA, VLRTARIFA, TIPO) VALUES (9541, 'Linha 9541', 4.5, 'T')");
        update("INSERT INTO TFPVAL (CODEMP, CODFUNC, REFERENCIA, CODLINHA, TIPO, PASSESDIA, QTDDIAS, VALOR)"
                + " VALUES (9541, 1, DATE '2024-05-01', 9541, 'T', 2, 22, 4.5)");

        // Dates travel as yyyy-MM-dd HH:mm:ss text. CODEMP, CODLINHA and REFERENCIA pick the row
        // whose QTDDIAS (22 to 20) and VALOR (4.5 to 5.25) change.
        service("NumerodeDiasUteisValesSP.updateDiasUteisVales", "{\"QTDDIAS\": 20, \"VALOR\": 5.25, \"DTALTER\": \"2024-05-10 00:00:00\","
                + " \"CODEMP\": 9541, \"CODLINHA\": 9541, \"REFERENCIA\": \"2024-05-01 00:00:00\"}");

        Map<String, Object> val = query("SELECT QTDDIAS, VALOR FROM TFPVAL WHERE CODEMP = 9541").get(0);
        assertEquals(20, ((Number) val.get("QTDDIAS")).intValue());
        // Uses compareTo rather than equals, because BigDecimal equals also compares scale, and
        // the column may return 5.25 with more decimal places.
        assertEquals(0, new BigDecimal("5.25").compareTo((BigDecimal) val.get("VALOR")));
        Map<String, Object> lin = query("SELECT VLRTARIFA FROM TFPLIN WHERE CODLINHA = 9541").get(0);
        // The same 5.25 also replaces the line's VLRTARIFA, which was 4.5.
        assertEquals(0, new BigDecimal("5.25").compareTo((BigDecimal) lin.get("VLRTARIFA")));
    }

    @Test
    void badDateIsReportedAsAnError() throws Throwable {
        // Only DTALTER differs in form from the passing call: dd/MM/yyyy instead of yyyy-MM-dd
        // HH:mm:ss.
        JsonObject answer = service("NumerodeDiasUteisValesSP.updateDiasUteisVales", "{\"QTDDIAS\": 20, \"VALOR\": 5.25, \"DTALTER\": \"10/05/2024\","
                + " \"CODEMP\": 9369, \"CODLINHA\": 9369, \"REFERENCIA\": \"2024-05-01 00:00:00\"}");
        assertTrue(answer.get("error").getAsBoolean(), answer.toString());
    }
}
