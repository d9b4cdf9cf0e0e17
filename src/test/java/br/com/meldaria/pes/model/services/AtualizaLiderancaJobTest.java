/*
 * Checks that AtualizaLiderancaJob turns a supervisor link in TFPFUN into a user relation in
 * TCSRUS. Employee 2 of company 9101 names employee 1 as superior through CODEMPFUNCSUP and
 * CODFUNCSUP, and each employee has a user tied to it by CODEMP and CODFUNC. After the job reports
 * status "1", exactly one row must link leader user 910101 to led user 910102 with TIPO "G",
 * VINCULO "S" and ORIGEM "J".
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.job;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AtualizaLiderancaJobTest {

    @Test
    void employeeWithLeaderGetsTheLeaderLink() throws Throwable {
        BigDecimal emp = BigDecimal.valueOf(9101);
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC) VALUES (:U, 'LIDER', :E, 1)", "U", 910101, "E", emp);
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC) VALUES (:U, 'LIDERADO', :E, 2)", "U", 910102, "E", emp);
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC) VALUES (:E, 1, 'LIDER')", "E", emp);
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CODEMPFUNCSUP, CODFUNCSUP) VALUES (:E, 2, 'LIDERADO', :E, 1)", "E", emp);

        assertEquals("1", job("AtualizaLiderancaJob").get("status").getAsString());

        // The relation runs from the leader's user to the led employee's user. Swapping the two
        // codes here would find no row.
        List<Map<String, Object>> rows = query("SELECT TIPO, VINCULO, ORIGEM FROM TCSRUS WHERE CODUSU = 910101 AND CODUSUREL = 910102");
        assertEquals(1, rows.size());
        assertEquals("G", rows.get(0).get("TIPO"));
        assertEquals("S", rows.get(0).get("VINCULO"));
        assertEquals("J", rows.get(0).get("ORIGEM"));
    }
}
