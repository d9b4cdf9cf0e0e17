package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UtilizaCBOSPTest {

    /** The preference is the global parameter FPUTILIZACBO, which the schema ships as 1. */
    @Test
    void preferenceIsReadFromTheParameter() throws Throwable {
        // The value sits in the first row of the "inteiro" array. getAsString keeps the check
        // apart from the column's numeric type.
        assertEquals("1", service("UtilizaCBOSP.getPreferenciaUtilizaCBO", "{}").getAsJsonArray("inteiro").get(0).getAsJsonObject().get("INTEIRO").getAsString());
    }
}
