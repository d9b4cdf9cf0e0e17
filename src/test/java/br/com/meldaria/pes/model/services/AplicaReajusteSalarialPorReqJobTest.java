/*
 * Checks that AplicaReajusteSalarialPorReqJob applies a salary request due this month. Base 3000
 * with a request for 3300 effective on the first of this month must leave SALBASE at 3300 and
 * SALBASEANTERIOR at 3000. The request must also be marked EFETIVADO 'S', with one S-2206 row
 * keyed '9918:1' in TFPSPEN. The TFPHFU row one month earlier holds the same 3000 base.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.job;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AplicaReajusteSalarialPorReqJobTest {

    @Test
    void raiseDueThisMonthIsApplied() throws Throwable {
        // Using the first day of the current month keeps the effective date inside the month the
        // job runs, whatever the run date.
        LocalDate mes = LocalDate.now().withDayOfMonth(1);
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SALBASE) VALUES (9918, 1, 'Ana', 3000)");
        update("INSERT INTO TFPHFU (CODEMP, CODFUNC, REFERENCIA, SALBASE) VALUES (9918, 1, :REF, 3000)",
                "REF", Timestamp.valueOf(mes.minusMonths(1).atStartOfDay()));
        update("INSERT INTO TFPREQACS (ID, CODEMP, CODFUNC, SALARIO, SALARIOANTIGO, DTEFETIVACAO) VALUES (991801, 9918, 1, 3300, 3000, :DT)",
                "DT", Timestamp.valueOf(mes.atStartOfDay()));

        assertEquals("1", job("AplicaReajusteSalarialPorReqJob").get("status").getAsString());

        Map<String, Object> fun = query("SELECT SALBASE, SALBASEANTERIOR FROM TFPFUN WHERE CODEMP = 9918 AND CODFUNC = 1").get(0);
        assertEquals(3300, ((Number) fun.get("SALBASE")).intValue());
        assertEquals(3000, ((Number) fun.get("SALBASEANTERIOR")).intValue());
        assertEquals("S", query("SELECT EFETIVADO FROM TFPREQACS WHERE ID = 991801").get(0).get("EFETIVADO"));
        assertEquals(1, query("SELECT 1 FROM TFPSPEN WHERE EVENTO = 'S-2206' AND CHAVE = '9918:1'").size());
    }
}
