package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.job;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AtualizaTerminoContratoJobTest {

    /**
     * Midnight of today plus the given number of days; negative values go back in time.
     */
    private static Timestamp dia(int dias) {
        return Timestamp.valueOf(LocalDate.now().plusDays(dias).atStartOfDay());
    }

    private static Map<String, Object> contrato(int codFunc) throws Exception {
        return query("SELECT VINCULO, DTTERMINO FROM TFPFUN WHERE CODEMP = 9911 AND CODFUNC = :F", "F", codFunc).get(0);
    }

    @Test
    void trialContractsGetTheirEndDateAndLeaveTrialWhenOver() throws Throwable {
        String insert = "INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DISPPEREXP, DTADM, DTVENCEXP1, DTVENCEXP2) "
                + "VALUES (9911, :F, 'Func', 1, :V, 'N', :ADM, :EXP1, :EXP2)";
        // Employee 1 is still within the first trial term (25 days ahead); expects DTTERMINO at
        // that term and VINCULO 60 kept.
        update(insert, "F", 1, "V", 60, "ADM", dia(-20), "EXP1", dia(25), "EXP2", dia(70));
        // Employee 2 has both terms behind it; expects VINCULO 20 and DTTERMINO at the second
        // term, ten days ago.
        update(insert, "F", 2, "V", 70, "ADM", dia(-100), "EXP1", dia(-55), "EXP2", dia(-10));

        assertEquals("1", job("AtualizaTerminoContratoJob").get("status").getAsString());

        Map<String, Object> emExperiencia = contrato(1);
        assertEquals(60, ((Number) emExperiencia.get("VINCULO")).intValue());
        // Only the date part is compared, so a time of day stored in DTTERMINO does not matter.
        assertEquals(dia(25).toLocalDateTime().toLocalDate(), ((Timestamp) emExperiencia.get("DTTERMINO")).toLocalDateTime().toLocalDate());

        Map<String, Object> encerrado = contrato(2);
        assertEquals(20, ((Number) encerrado.get("VINCULO")).intValue());
        assertEquals(dia(-10).toLocalDateTime().toLocalDate(), ((Timestamp) encerrado.get("DTTERMINO")).toLocalDateTime().toLocalDate());
    }
}
