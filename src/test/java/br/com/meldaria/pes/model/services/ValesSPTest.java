/*
 * Checks the voucher services against company 9864 through StartSupport.service, which writes each
 * request to a temporary file, runs the command line and returns the responseBody object. The test
 * first stores a line with a 4.50 tariff and reads it back with getTarifa. It then carries the May
 * 2026 record to the next reference and checks that June now exists and that a second carry is
 * refused. Last, it overwrites June's working days with atualizaDados. The steps share the TFPVAL
 * rows of company 9864, so they depend on running in this order.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ValesSPTest {

    private static final String VALE = "{\"CODEMP\": 9864, \"CODFUNC\": 1, \"CODLINHA\": 9864, \"PASSESDIA\": 2, \"QTDDIAS\": 22,"
            + " \"REFERENCIA\": \"2026-05-01T12:00:00.000Z\", \"VALOR\": 4.5, \"TIPO\": \"T\"}";

    @Test
    void voucherIsCarriedToTheNextMonthAndItsWorkingDaysUpdated() throws Throwable {
        update("INSERT INTO TFPLIN (CODLINHA, DESCRLINHA, VLRTARIFA, TIPO) VALUES (9864, 'Linha 9864', 4.5, 'T')");
        // getTarifa answers with the line's row under valorTarifa. The row inserted just above
        // gives VLRTARIFA 4.5, the same value as VALE's VALOR.
        assertEquals(4.5, service("ValesSP.getTarifa", "{\"CODLINHA\": 9864}").getAsJsonObject("valorTarifa").get("VLRTARIFA").getAsDouble());

        JsonObject carried = service("ValesSP.atualizaProximaReferencia", VALE);
        // erros is false on success, and the whole response becomes the failure message.
        assertFalse(carried.get("erros").getAsBoolean(), carried.toString());
        List<Map<String, Object>> rows = query("SELECT REFERENCIA, QTDDIAS FROM TFPVAL WHERE CODEMP = 9864");
        assertEquals(1, rows.size());
        // The 2026-05-01 reference must come back as 2026-06-01, one month later, and it must be
        // the only row for the company.
        assertTrue(rows.get(0).get("REFERENCIA").toString().startsWith("2026-06-01"), rows.toString());

        JsonObject again = service("ValesSP.atualizaProximaReferencia", VALE);
        // The same record again must fail, because June already has a row. The message is compared
        // word for word, so any change to the service's wording breaks this test.
        assertTrue(again.get("erros").getAsBoolean());
        assertEquals("Funcionário com lançamento já realizado na próxima referência ou com folha calculada!", again.get("mensagemErro").getAsString());

        // atualizaDados takes a FUNCIONARIOS list and a DATA block. Here DATA names June, 20
        // working days and option "1", and it turns off both atualizaTodos and sobreporLancamento.
        JsonObject updated = service("ValesSP.atualizaDados", "{\"FUNCIONARIOS\": [" + VALE.replace("2026-05-01", "2026-06-01").replace("}", ", \"MANTEMPROXIMAREF\": \"N\"}")
                + "], \"DATA\": {\"atualizaTodos\": false, \"sobreporLancamento\": false, \"opcaoAtualizacao\": \"1\", \"qtdDiasUteis\": 20,"
                + " \"referencia\": \"2026-06-01T12:00:00.000Z\"}}");
        assertFalse(updated.get("erros").getAsBoolean(), updated.toString());
        // QTDDIAS must go from VALE's 22 to the qtdDiasUteis 20 given in DATA. It is compared as
        // text through toString.
        assertEquals("20", query("SELECT QTDDIAS FROM TFPVAL WHERE CODEMP = 9864").get(0).get("QTDDIAS").toString());
    }
}
