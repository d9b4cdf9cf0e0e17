/*
 * Checks that the bond job changes the bond of an employee whose second trial term has ended and
 * leaves alone an employee whose term is still ahead.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.job;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

class AtualizaVinculoJobTest {

    /**
     * Reads the bond of one employee of company 9910, taking the first row without a check and
     * converting through Number.
     */
    private static int vinculo(int codFunc) throws Exception {
        return ((Number) query("SELECT VINCULO FROM TFPFUN WHERE CODEMP = 9910 AND CODFUNC = :F", "F", codFunc).get(0).get("VINCULO")).intValue();
    }

    @Test
    void trialContractPastItsSecondTermBecomesIndefinite() throws Throwable {
        String insert = "INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DTVENCEXP2) VALUES (9910, :F, 'Func', 1, 60, :D)";
        // Both employees start with bond 60. The first one's second term ended three days ago, and
        // the second one's ends thirty days from now.
        update(insert, "F", 1, "D", Timestamp.valueOf(LocalDate.now().minusDays(3).atStartOfDay()));
        update(insert, "F", 2, "D", Timestamp.valueOf(LocalDate.now().plusDays(30).atStartOfDay()));

        assertEquals("1", job("AtualizaVinculoJob").get("status").getAsString());

        // The ended trial moves from 60 to 10, while the employee still in trial keeps 60.
        assertEquals(10, vinculo(1));
        assertEquals(60, vinculo(2));
    }
}
