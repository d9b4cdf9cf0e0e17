/*
 * Runs the automatic schedule-launch job once and checks that it continues an active rotation of
 * workloads in TFPFHO up to the FPDIASLANCAUT days ahead. Setup gives an employee a rotation
 * 9780,9781 starting yesterday, with yesterday's TFPFHO row already on 9780. With the parameter at
 * 2, the job must fill today, tomorrow and the day after, alternating the workloads.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.job;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LancamentoAutomaticoHorariosJobTest {

    /** The job's own code waits 60 s after each run: this test takes that long. */
    @Test
    void activeAutomaticLaunchIsContinuedUpToTheConfiguredDaysAhead() throws Throwable {
        // Dates are relative to the day of the run, so the expected rows move with the clock.
        LocalDate hoje = LocalDate.now();
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, DTADM) VALUES (9780, 1, 'Escalado', 1, DATE '2020-01-01')");
        update("INSERT INTO TFPCGH (CODCARGAHOR, DESCRCARGAHOR) VALUES (9780, 'Diurno 9780')");
        update("INSERT INTO TFPCGH (CODCARGAHOR, DESCRCARGAHOR) VALUES (9781, 'Noturno 9781')");
        update("INSERT INTO TFPFHO (CODEMP, CODFUNC, DHALTER, CODCARGAHOR) VALUES (9780, 1, :DIA, 9780)",
                "DIA", Timestamp.valueOf(hoje.minusDays(1).atStartOfDay()));
        update("INSERT INTO TFPPONLAUT (CODEMP, CODFUNC, SEQUENCIA, CARGAS, DTINI, ATIVO) VALUES (9780, 1, 1, '9780,9781', :DIA, 'S')",
                "DIA", Timestamp.valueOf(hoje.minusDays(1).atStartOfDay()));
        // Two days ahead of today.
        update("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('FPDIASLANCAUT', 0, 'I', 2)");
        try {
            job("LancamentoAutomaticoHorariosJob");
        } finally {
            // The rotation is deactivated and the parameter set to 0 even if the job fails, so
            // later runs do not extend this employee's schedule.
            update("UPDATE TFPPONLAUT SET ATIVO = 'N' WHERE CODEMP = 9780");
            update("UPDATE TSIPAR SET INTEIRO = 0 WHERE CHAVE = 'FPDIASLANCAUT'");
        }

        List<Map<String, Object>> dias = query("SELECT DHALTER, CODCARGAHOR FROM TFPFHO WHERE CODEMP = 9780 AND CODFUNC = 1 ORDER BY DHALTER");
        List<Integer> cargas = new ArrayList<>();
        for (Map<String, Object> dia : dias) {
            cargas.add(((Number) dia.get("CODCARGAHOR")).intValue());
        }
        // Yesterday 9780, today 9781, tomorrow 9780, the day after 9781: the rotation alternates
        // from its start.
        assertEquals(List.of(9780, 9781, 9780, 9781), cargas);
        // The fourth row is the day after tomorrow at midnight, which shows the job stops at today
        // plus 2.
        assertEquals(Timestamp.valueOf(hoje.plusDays(2).atStartOfDay()), dias.get(3).get("DHALTER"));
    }
}
