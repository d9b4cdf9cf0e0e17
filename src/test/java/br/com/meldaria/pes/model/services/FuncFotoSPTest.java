/*
 * Checks that the photo loader answers one entry per requested key. Stored image bytes become a
 * PNG data URL, and an employee with no image gets an empty string.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.junit.jupiter.api.Test;

class FuncFotoSPTest {

    @Test
    void photosAreLoadedAsDataUrlsAndMissingOnesComeEmpty() throws Throwable {
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, IMAGEM) VALUES (9470, 1, 'Com foto', X'89504E470D0A1A0A')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC) VALUES (9470, 2, 'Sem foto')");

        // Both keys are sent in one request, and the reply must hold exactly two entries, one per
        // key.
        JsonArray fotos = service("FuncFotoSP.loadFotos", "{\"pks\": [{\"CODEMP\": 9470, \"CODFUNC\": 1}, {\"CODEMP\": 9470, \"CODFUNC\": 2}]}")
                .getAsJsonArray("fotos");
        assertEquals(2, fotos.size());
        for (JsonElement e : fotos) {
            String imagem = e.getAsJsonObject().get("IMAGEM").getAsString();
            // Employee 1's stored bytes must come back as the data URL holding their base64 text.
            // Employee 2 was inserted without IMAGEM and must get "", not null or a missing field.
            assertEquals("1".equals(e.getAsJsonObject().get("CODFUNC").getAsString()) ? "data:image/png;base64,iVBORw0KGgo=" : "", imagem);
        }
    }
}
