package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PendenciasPontoSPTest {

    @Test
    void userKeepsTheColumnsChosenForTheTimeSheet() throws Throwable {
        String before = System.getProperty("pes.user.id");
        System.setProperty("pes.user.id", "9871");
        try {
            assertTrue(service("PendenciasPontoSP.saveConfiguration", "{\"controlePontoColunas\": \"previsto,faltas,extra\"}").get("success").getAsBoolean());
            assertEquals("previsto,faltas,extra", service("PendenciasPontoSP.getConfiguration", "{}").get("controlePontoColunas").getAsString());
        } finally {
            if (before == null) {
                System.clearProperty("pes.user.id");
            } else {
                System.setProperty("pes.user.id", before);
            }
        }
    }
}
