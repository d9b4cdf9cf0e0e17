/*
 * Checks that the rules job copies a calculation rule that exists only in the calculation rule
 * table into the older rule table, keeping its code and description.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.job;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AtualizaRegrasJobTest {

    @Test
    void calculationRuleMissingFromTheOldTableIsCopied() throws Throwable {
        update("INSERT INTO TFPREGCALC (CODREGCALC, DESCRICAO) VALUES (9913, 'Regra do sindicato 9913')");

        assertEquals("1", job("AtualizaRegrasJob").get("status").getAsString());

        // The rule code reappears as CODPREF. Exactly one row must exist, so both a missing copy
        // and a duplicate copy fail.
        List<Map<String, Object>> rows = query("SELECT DESCRICAO FROM TFPPRE WHERE CODPREF = 9913");
        assertEquals(1, rows.size());
        assertEquals("Regra do sindicato 9913", rows.get(0).get("DESCRICAO"));
    }
}
