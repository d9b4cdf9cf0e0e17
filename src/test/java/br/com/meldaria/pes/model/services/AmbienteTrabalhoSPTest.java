/*
 * Checks that getCertificadoAprovacao, given an equipment code, answers with a numCertificado
 * array. The array must hold exactly one entry, carrying the CAEPI value stored for that code in
 * TFPEP.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class AmbienteTrabalhoSPTest {

    @Test
    void equipmentGivesItsApprovalCertificate() throws Throwable {
        update("INSERT INTO TFPEP (CODEP, DESCREP, CAEPI) VALUES (:C, 'Luva nitrílica', '38201')", "C", 990101);

        // The code goes in as a JSON number under codEquipamento, matching the code inserted just
        // above.
        JsonObject answer = service("AmbienteTrabalhoSP.getCertificadoAprovacao", "{\"codEquipamento\": 990101}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        assertEquals(1, answer.getAsJsonArray("numCertificado").size());
        assertEquals("38201", answer.getAsJsonArray("numCertificado").get(0).getAsJsonObject().get("CAEPI").getAsString());
    }
}
