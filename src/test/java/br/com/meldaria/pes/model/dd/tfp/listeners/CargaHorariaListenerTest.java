/*
 * Saves a work-schedule row through the start's save action twice with the same key: TURNO 5 must
 * be refused with the listener's message and store nothing, and TURNO 1 must be stored.
 */
package br.com.meldaria.pes.model.dd.tfp.listeners;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CargaHorariaListenerTest {

    /**
     * Joins the message of every throwable in the cause chain, one per line, because the
     * listener's text may be on a wrapped cause rather than on the top exception; a null message
     * is appended as the text null.
     */
    private static String messages(Throwable e) {
        StringBuilder all = new StringBuilder();
        for (Throwable t = e; t != null; t = t.getCause()) {
            all.append(t.getMessage()).append('\n');
        }
        return all.toString();
    }

    @Test
    void turnoOutsideOneToFourIsRefusedAndAValidRowIsStored() throws Throwable {
        Throwable refused = assertThrows(Throwable.class,
                () -> run("save", "CargaHoraria", "{\"CODCARGAHOR\": 9201, \"DIASEM\": 2, \"TURNO\": 5, \"ENTRADA\": 800, \"SAIDA\": 1200}"));
        assertTrue(messages(refused).contains("Campo \"Turno\" pode conter somente valores 1, 2, 3 ou 4."), messages(refused));
        // The refusal must come before the insert, so no row for code 9201 may exist yet.
        assertTrue(query("SELECT 1 FROM TFPHOR WHERE CODCARGAHOR = 9201").isEmpty());

        assertEquals("1", run("save", "CargaHoraria", "{\"CODCARGAHOR\": 9201, \"DIASEM\": 2, \"TURNO\": 1, \"ENTRADA\": 800, \"SAIDA\": 1200}")
                .get("status").getAsString());
        assertEquals(1, query("SELECT ENTRADA FROM TFPHOR WHERE CODCARGAHOR = 9201 AND DIASEM = 2 AND TURNO = 1").size());
    }
}
