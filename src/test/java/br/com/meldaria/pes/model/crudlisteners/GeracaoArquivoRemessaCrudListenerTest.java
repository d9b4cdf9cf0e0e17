/*
 * Saves one financial title as ViewFinanceiroEDI through the start's save action, then checks the
 * answer's status, its empty rows and the stored TGFFIN row; the finally block deletes that row so
 * NUFIN 9451 is free again on the next run.
 */
package br.com.meldaria.pes.model.crudlisteners;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.run;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class GeracaoArquivoRemessaCrudListenerTest {

    @Test
    void savedTitleIsReloadedThroughTheRemittanceListener() throws Throwable {
        try {
            JsonObject answer = run("save", "ViewFinanceiroEDI", "{\"NUFIN\": 9451, \"CODEMP\": 1, \"CODCTABCOINT\": 9451, \"RECDESP\": -1, \"VLRDESDOB\": 100}");
            assertEquals("1", answer.get("status").getAsString());
            // no bank account is chosen in the session, so the listener's remittance list is empty
            assertTrue(answer.getAsJsonArray("rows").isEmpty(), answer.toString());
            // The title must be stored with no remittance number.
            assertEquals(1, query("SELECT 1 FROM TGFFIN WHERE NUFIN = 9451 AND NUMREMESSA IS NULL").size());
        } finally {
            update("DELETE FROM TGFFIN WHERE NUFIN = 9451");
        }
    }
}
