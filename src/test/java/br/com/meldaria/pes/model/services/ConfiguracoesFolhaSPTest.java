package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonArray;

import org.junit.jupiter.api.Test;

class ConfiguracoesFolhaSPTest {

    @Test
    void screenFilterIsSavedForTheUserAndReadBack() throws Throwable {
        service("ConfiguracoesFolhaSP.setFiltro", "{\"tela\": \"tela9330\", \"filtro\": \"filtroA\", \"filterOptions\": [{\"campo\": \"CODEMP\", \"valor\": \"9330\"}]}");
        JsonArray opcoes = service("ConfiguracoesFolhaSP.getFiltro", "{\"tela\": \"tela9330\", \"filtro\": \"filtroA\"}").getAsJsonArray("filterOptions");
        assertEquals(1, opcoes.size(), opcoes.toString());
        assertEquals("9330", opcoes.get(0).getAsJsonObject().get("valor").getAsString());
        assertEquals(0, service("ConfiguracoesFolhaSP.getFiltro", "{\"tela\": \"tela9330\", \"filtro\": \"filtroB\"}").getAsJsonArray("filterOptions").size());
    }

    @Test
    void parameterValueIsReadByKey() throws Throwable {
        update("INSERT INTO TSIPAR (CHAVE, TIPO, INTEIRO, CODUSU) VALUES ('FPTESTE9330', 'I', 12, 0)");
        assertEquals(12, service("ConfiguracoesFolhaSP.getParameterByKey", "{\"key\": \"FPTESTE9330\"}")
                .getAsJsonObject("resultado").get("value").getAsInt());
    }
}
