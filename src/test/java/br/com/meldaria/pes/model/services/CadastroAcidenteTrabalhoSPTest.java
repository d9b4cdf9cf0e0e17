/*
 * Stores one responsible-doctor record keyed by CPF and checks that the issuer-CPF lookup returns
 * its name, council number and council id. An unknown CPF gives a JSON null infosMedico instead of
 * an error.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class CadastroAcidenteTrabalhoSPTest {

    @Test
    void issuerCpfGivesTheResponsibleDoctor() throws Throwable {
        update("INSERT INTO TFPRRA (CPFRESP, NMRESP, IDEOC, NROC, UFOC) VALUES ('99010200011', 'Dra. Helena', 1, '55123', 'SP')");

        JsonObject answer = service("CadastroAcidenteTrabalhoSP.getMedicoResponsavel", "{\"cpfEmitente\": \"99010200011\"}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        JsonObject medico = answer.getAsJsonObject("infosMedico");
        assertEquals("Dra. Helena", medico.get("NMRESP").getAsString());
        assertEquals("55123", medico.get("NROC").getAsString());
        assertEquals(1, medico.get("IDEOC").getAsInt());

        // CPF 99010200099 matches no row, so the answer still carries infosMedico, but as a JSON
        // null.
        assertTrue(service("CadastroAcidenteTrabalhoSP.getMedicoResponsavel", "{\"cpfEmitente\": \"99010200099\"}").get("infosMedico").isJsonNull());
    }
}
