/*
 * Checks that TrctSP lists the TRCT form fields with their instructions; the second entry is field
 * 32, whose text comes joined into a single line.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class TrctSPTest {

    @Test
    void fieldInstructionsAreListedAsOneLineEach() throws Throwable {
        // Index 1 is the second entry of the list.
        JsonObject campo = service("TrctSP.getListaCamposTrct", "{}").getAsJsonArray("listaCampoTrct").get(1).getAsJsonObject();
        assertEquals("Campo 32", campo.get("nome").getAsString());
        assertEquals("Informar o CNPJ e o nome da entidade sindical laboral. Em caso de não haver entidade representativa da categoria do"
                + " trabalhador, informar: 37.115.367/0035-00 - Ministério do Trabalho e Emprego - MTE.", campo.get("descricao").getAsString());
    }
}
