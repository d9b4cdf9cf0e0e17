/*
 * Runs the daily jobs (jobType 2) through RodaJobsTemporariamenteSP. For an employee whose eSocial
 * dates lie before admission, it checks that DTESOCIAL2205 is moved to the admission date and
 * DTESOCIAL2206 is cleared.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class RodaJobsTemporariamenteSPTest {

    @Test
    void dailyJobsBringESocialDatesUpToTheAdmission() throws Throwable {
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, DTADM, DTESOCIAL2205, DTESOCIAL2206) VALUES (9948, 1, 'Nina', 1,"
                + " DATE '2020-01-01', DATE '2019-06-01', DATE '2019-06-01')");

        // The answer is expected to be an empty object.
        assertEquals(0, service("RodaJobsTemporariamenteSP.rodaJobsTemp", "{\"jobType\": 2}").size());

        Map<String, Object> func = query("SELECT DTESOCIAL2205, DTESOCIAL2206 FROM TFPFUN WHERE CODEMP = 9948 AND CODFUNC = 1").get(0);
        // startsWith makes the check hold whatever time part the date value prints with.
        assertTrue(String.valueOf(func.get("DTESOCIAL2205")).startsWith("2020-01-01"), func.toString());
        assertNull(func.get("DTESOCIAL2206"));
    }
}
