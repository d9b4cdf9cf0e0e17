/*
 * Tests the time-clock request service through StartSupport: each action is called with a JSON
 * body, and results are checked in the answer or by reading TFPAPO and TFPREQ. The first two tests
 * share company 9877 but use different employees, so neither one's adjustment rows show up in the
 * other's queries. The third seeds company 9947 with a day's punches and a history code.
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

import org.junit.jupiter.api.Test;

class RequisicoesPontoSPTest {

    /**
     * A new adjustment, one without a nuAjuste, is stored with status P. Its horario comes back as
     * a timestamp text that joins the request date with the 08:00 time.
     */
    @Test
    void requestedAdjustmentIsPendingForTheDayAndOpensARequest() throws Throwable {
        JsonObject answer = service("RequisicoesPontoSP.requisitarAjusteDePonto", "{\"codEmp\": 9877, \"codFunc\": 1, \"codUsu\": 0, \"data\": \"04/05/2026\","
                + " \"ajustes\": [{\"horario\": \"08:00\", \"ajuste\": \"ENTRADA1\", \"observacao\": \"esqueci\", \"tipo\": \"I\", \"motivo\": 1}]}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());

        JsonArray ajustes = service("RequisicoesPontoSP.getAjustesDoDia", "{\"codEmp\": 9877, \"codFunc\": 1, \"data\": \"04/05/2026\"}").getAsJsonArray("ajustes");
        assertEquals(1, ajustes.size());
        JsonObject ajuste = ajustes.get(0).getAsJsonObject();
        assertEquals("ENTRADA1", ajuste.get("ajuste").getAsString());
        assertEquals("P", ajuste.get("status").getAsString());
        assertEquals("2026-05-04 08:00:00.0", ajuste.get("horario").getAsString());

        // A TFPREQ row whose ORIGEMID is the adjustment's nuAjuste and whose ORIGEMTIPO is P ties
        // the adjustment to a request.
        assertEquals("P", query("SELECT ORIGEMTIPO FROM TFPREQ WHERE CODEMP = 9877 AND ORIGEMID = :ID", "ID", ajuste.get("nuAjuste").getAsBigDecimal())
                .get(0).get("ORIGEMTIPO"));
    }

    /**
     * The second call sends the stored nuAjuste with editado true, so it edits the existing
     * adjustment rather than adding one. Because the time 8h30 is not in HH:mm form, the answer
     * has error true and DHAJUSTADA keeps 08:00.
     */
    @Test
    void editedAdjustmentWhoseTimeCannotBeReadIsReportedAsAFailure() throws Throwable {
        service("RequisicoesPontoSP.requisitarAjusteDePonto", "{\"codEmp\": 9877, \"codFunc\": 2, \"codUsu\": 0, \"data\": \"05/05/2026\","
                + " \"ajustes\": [{\"horario\": \"08:00\", \"ajuste\": \"ENTRADA1\", \"observacao\": \"esqueci\", \"tipo\": \"I\", \"motivo\": 1}]}");
        Object nuAjuste = query("SELECT NUAJUSTE FROM TFPAPO WHERE CODEMP = 9877 AND CODFUNC = 2").get(0).get("NUAJUSTE");
        JsonObject answer = service("RequisicoesPontoSP.requisitarAjusteDePonto", "{\"codEmp\": 9877, \"codFunc\": 2, \"codUsu\": 0, \"data\": \"05/05/2026\","
                + " \"ajustes\": [{\"nuAjuste\": " + nuAjuste + ", \"editado\": true, \"horario\": \"8h30\", \"ajuste\": \"ENTRADA1\"}]}");
        assertTrue(answer.get("error").getAsBoolean(), answer.toString());
        assertEquals("2026-05-05 08:00:00.0", query("SELECT DHAJUSTADA FROM TFPAPO WHERE CODEMP = 9877 AND CODFUNC = 2").get(0).get("DHAJUSTADA").toString());
    }

    @Test
    void punchesOfTheDayAndAdjustmentReasonsAreOffered() throws Throwable {
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, PORTALAPONTO) VALUES (9947, 'S', 'S')");
        // Punches are stored as hhmm integers: 800 is shown as 8:00 and 1730 as 17:30, with no
        // leading zero on the hour.
        update("INSERT INTO TFPRPO (CODEMP, CODFUNC, DTMOV, ENTRADA1, SAIDA1, ENTRADA2, SAIDA2) VALUES (9947, 1, DATE '2026-05-04', 800, 1200, 1300, 1730)");
        update("INSERT INTO TFPHIS (CODHISTOCOR, DESCRHISTOCOR, TIPREG, OCORRENCIAAFDT) VALUES (9947, 'Esquecimento 9947', 'I', 'S')");

        JsonObject extrato = service("RequisicoesPontoSP.getBatidasDoDia", "{\"codEmp\": 9947, \"codFunc\": 1, \"data\": \"04/05/2026\"}")
                .getAsJsonObject("pontosBatidos").getAsJsonObject("extrato");
        assertEquals("8:00", extrato.get("entrada1").getAsString());
        assertEquals("17:30", extrato.get("saida2").getAsString());
        // ENTRADA3 was never set, so it comes back as JSON null rather than as an empty string.
        assertTrue(extrato.get("entrada3").isJsonNull());
        // The reason list is matched on its serialized text, so the key order data, value, tipo
        // and the numeric data value both have to match.
        assertTrue(service("RequisicoesPontoSP.getDescricoesOcorrencias", "{}").getAsJsonObject("ocorrencias").getAsJsonArray("ocorrencias").toString()
                .contains("{\"data\":9947,\"value\":\"Esquecimento 9947\",\"tipo\":\"I\"}"));
    }
}
