package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class EventosPkgSPTest {

    @Test
    void onlyStandardEventsAreOfferedForThePackageAndFlaggedPending() throws Throwable {
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, MELDARIA) VALUES (9550, 'Padrao 9550', 1, 'S')");
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, MELDARIA) VALUES (9551, 'Proprio 9551', 1, 'N')");

        JsonObject padrao = null;
        for (JsonElement e : service("EventosPkgSP.getAllEventos", "{\"jsonInfo\": {}}").getAsJsonArray("eventos")) {
            int cod = e.getAsJsonObject().get("CODEVENTO").getAsInt();
            assertFalse(cod == 9551);
            if (cod == 9550) {
                padrao = e.getAsJsonObject();
            }
        }
        assertTrue(padrao.get("PENDENTEENVIO").getAsBoolean());
    }
}
