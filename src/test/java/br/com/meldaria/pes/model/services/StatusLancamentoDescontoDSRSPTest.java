/*
 * Checks that a company's DSR late-discount status is read from the calculation rule its TFPEMP
 * row names in CODPREF, here rule 9853 with ATUALATRASODSR 'S'.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StatusLancamentoDescontoDSRSPTest {

    @Test
    void statusComesFromTheCompanysCalculationRule() throws Throwable {
        update("INSERT INTO TFPREGCALC (CODREGCALC, ATUALATRASODSR) VALUES (9853, 'S')");
        update("INSERT INTO TFPEMP (CODEMP, CODPREF) VALUES (9853, 9853)");

        // The answer nests the value under an object of the same name.
        assertEquals("S", service("StatusLancamentoDescontoDSRSP.getStatusDSR", "{\"CODEMP\": 9853}")
                .getAsJsonObject("ATUALATRASODSR").get("ATUALATRASODSR").getAsString());
    }
}
