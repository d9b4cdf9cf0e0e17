/*
 * Checks that the priority job raises the priority of a pending request whose deadline has passed
 * and leaves one with a distant deadline alone. It inserts two requests directly into the table,
 * runs the job through the shared support helpers and reads the stored priorities back.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.job;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

class AtualizaPrioridadesJobTest {

    /**
     * Takes the first row without checking the size, so an unknown id throws instead of giving a
     * default. The value is cast to Number so any numeric type the query returns converts to int.
     */
    private static int prioridade(int id) throws Exception {
        return ((Number) query("SELECT PRIORIDADE FROM TFPREQ WHERE ID = :ID", "ID", id).get(0).get("PRIORIDADE")).intValue();
    }

    @Test
    void pendingRequestsGainPriorityAsTheirDeadlineComes() throws Throwable {
        String insert = "INSERT INTO TFPREQ (ID, STATUS, PRIORIDADE, DTLIMITE) VALUES (:ID, 0, 5, :D)";
        // Both rows start with status 0 and priority 5, so any later change comes from the job.
        // One deadline is two days past and the other thirty days ahead.
        update(insert, "ID", 991201, "D", Timestamp.valueOf(LocalDate.now().minusDays(2).atStartOfDay()));
        update(insert, "ID", 991202, "D", Timestamp.valueOf(LocalDate.now().plusDays(30).atStartOfDay()));

        assertEquals("1", job("AtualizaPrioridadesJob").get("status").getAsString());

        // The overdue request moves from 5 to 8, and the one thirty days away keeps 5.
        assertEquals(8, prioridade(991201));
        assertEquals(5, prioridade(991202));
    }
}
