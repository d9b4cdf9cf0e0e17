/*
 * Checks that the job warning of planned vacations puts one timeline item on record for an
 * employee whose planned vacation starts in seven days, keyed by company and employee and titled
 * with the employee's name.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.job;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AvisoFeriasProgramadasLideradoJobTest {

    @Test
    void vacationStartingInAWeekIsPutOnTheTimeline() throws Throwable {
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO) VALUES (9044, 1, 'Rui Ferias', 1)");
        // The planned date is exactly seven days from today at midnight.
        update("INSERT INTO TFPFER (CODEMP, CODFUNC, SEQUENCIA, DTINIAQUI, DTPREVISTA) VALUES (9044, 1, 1, DATE '2025-01-02', :P)",
                "P", Timestamp.valueOf(LocalDate.now().plusDays(7).atStartOfDay()));

        assertEquals("1", job("AvisoFeriasProgramadasLideradoJob").get("status").getAsString());
        // The key is matched exactly and has no trailing bar, unlike the timeline keys in the
        // other tests, so its exact form matters.
        List<Map<String, Object>> avisos = query("SELECT TITULO, DESCRICAO FROM TFPDPT WHERE PKS = 'CODEMP:9044|CODFUNC:1'");
        assertEquals(1, avisos.size(), avisos.toString());
        assertEquals("*Aviso* Férias de Rui Ferias chegando!", avisos.get(0).get("TITULO"));
    }
}
