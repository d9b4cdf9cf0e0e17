/*
 * Covers two ProcessosSP checks on a tax process, both answering in JSON. One compares the total
 * of third-party percentages with the rate of the process's fiscal regime; the other gives the
 * next suspension code.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ProcessosSPTest {

    @Test
    void thirdPartyPercentagesAreCheckedAgainstTheFiscalRegimeRate() throws Throwable {
        // The regime's rate is 5.8, and TFPPRTC links it to process 9150.
        update("INSERT INTO TFPFIS (CODREGFIS, DESCRREGFIS, TAXAGRPS) VALUES (9150, 'Regime 9150', 5.8)");
        update("INSERT INTO TFPPSS (NUPROCESSO, ATIVO) VALUES (9150, 'S')");
        update("INSERT INTO TFPPRTC (NUPROCESSO, CODREGFIS) VALUES (9150, 9150)");
        update("INSERT INTO TFPTERC (NUPROCESSO, CODTERCEIRO, PERCENTUAL) VALUES (9150, 1, 2.5)");

        // A total equal to the rate, 5.8, passes and 6.1 fails, so a total that exactly reaches
        // the rate is accepted.
        assertTrue(service("ProcessosSP.validaTotalPercentualTerceiros", "{\"nuProcesso\": 9150, \"totalItemsTerceiros\": 5.8}").get("result").getAsBoolean());
        assertFalse(service("ProcessosSP.validaTotalPercentualTerceiros", "{\"nuProcesso\": 9150, \"totalItemsTerceiros\": 6.1}").get("result").getAsBoolean());
    }

    @Test
    void suspensionCodeIsTheNextOfTheProcess() throws Throwable {
        // With no suspension yet the code is 0. Once code 4 exists the next one is 5, one above
        // it, and it is returned as a string.
        assertEquals("0", service("ProcessosSP.getCodigoSuspensao", "{\"NUPROCESSO\": 9151}").get("CODSUSP").getAsString());
        update("INSERT INTO TFPSUSP (NUPROCESSO, CODSUSP) VALUES (9151, 4)");
        assertEquals("5", service("ProcessosSP.getCodigoSuspensao", "{\"NUPROCESSO\": 9151}").get("CODSUSP").getAsString());
    }
}
