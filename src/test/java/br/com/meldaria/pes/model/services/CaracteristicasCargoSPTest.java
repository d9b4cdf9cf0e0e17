/*
 * Checks through the service harness that CaracteristicasCargoSP's database-type query answers
 * without error and reports an Oracle database.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class CaracteristicasCargoSPTest {

    @Test
    void databaseIsReportedAsOracle() throws Throwable {
        JsonObject answer = service("CaracteristicasCargoSP.getSQLOrOracle", "{}");
        // The whole answer is passed as the failure message, so an error reply shows its content.
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        assertTrue(answer.get("isOracle").getAsBoolean());
    }
}
