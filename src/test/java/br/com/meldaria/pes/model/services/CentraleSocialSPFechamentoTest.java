/*
 * Checks the company state that CentraleSocialSP.getEstadoEmp reports for one company, month and
 * environment, and checks that the audit refuses a request with no company. The first test moves
 * through three states in order: with no rows the state is normal, a row in TFPS1299 makes it
 * closed, and a later TFPS1298 row with the same key makes it normal again. Its assertions
 * therefore depend on the inserts running in that sequence.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class CentraleSocialSPFechamentoTest {

    /**
     * Company 9370, date 01/03/2026 and environment 2 match the rows the state test inserts, so
     * every estado() call reads the same key.
     */
    private static final String PEDIDO = "{\"CODEMP\": 9370, \"DTREF\": \"01/03/2026\", \"TPAMB\": \"2\"}";

    /**
     * Returns the value field of the estado object in the answer; if a key is missing, the test
     * fails with an exception rather than a failed assertion.
     */
    private static String estado() throws Throwable {
        return service("CentraleSocialSP.getEstadoEmp", PEDIDO).getAsJsonObject("estado").get("value").getAsString();
    }

    @Test
    void companyIsClosedOnceItsPeriodClosingIsSentAndOpenAgainAfterReopening() throws Throwable {
        assertEquals("normal", estado());

        update("INSERT INTO TFPS1299 (CHAVE, CODEMP, DTREF, SEQUENCIA, TPAMB, STATUS, INDAPURACAO, PERAPUR, NRORECIBO) "
                + "VALUES ('1', 9370, DATE '2026-03-01', 1, '2', 'F', 1, '2026-03', '1.1.9370')");
        assertEquals("fechado", estado());

        // This row has the same company, date and environment as the TFPS1299 row but a different
        // receipt number; after it the state reads normal again.
        update("INSERT INTO TFPS1298 (CHAVE, CODEMP, DTREF, SEQUENCIA, TPAMB, STATUS, INDAPURACAO, PERAPUR, NRORECIBO) "
                + "VALUES ('1', 9370, DATE '2026-03-01', 1, '2', 'F', 1, '2026-03', '1.2.9370')");
        assertEquals("normal", estado());
    }

    @Test
    void auditWithoutCompanyGetsTheErrorAnswer() throws Throwable {
        // An empty request carries no company, so the answer must have error set to true and a
        // message asking for one.
        JsonObject answer = service("CentraleSocialSP.executarAuditoria", "{}");
        assertTrue(answer.get("error").getAsBoolean());
        assertTrue(answer.get("errorMsg").getAsString().endsWith("Informe a empresa para a execução da auditoria"), answer.toString());
    }
}
