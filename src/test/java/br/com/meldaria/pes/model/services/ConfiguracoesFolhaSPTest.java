package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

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

    @Test
    void themeAndSeenNewsAreSavedForTheUser() throws Throwable {
        assertTrue(service("ConfiguracoesFolhaSP.setTheme", "{\"theme\": \"tema9010\"}").get("success").getAsBoolean());
        assertEquals("tema9010", service("ConfiguracoesFolhaSP.getTheme", "{}").get("theme").getAsString());
        assertEquals("tema9010", service("ConfiguracoesFolhaSP.getAllConfigurations", "{}")
                .getAsJsonObject("FolhaColorConfig").get("theme").getAsString());
        service("ConfiguracoesFolhaSP.setNovidadesVisualizadas", "{\"novidades\": {\"nov9010\": true}}");
        assertTrue(service("ConfiguracoesFolhaSP.getNovidadesVisualizadas", "{}").get("nov9010").getAsBoolean());
    }

    @Test
    void analyticRatingOfTwoOrLessIsADislike() throws Throwable {
        service("ConfiguracoesFolhaSP.setAnalyticConfiguration", "{\"default\": true, \"analytics\": [{\"id\": 9010, \"sequencia\": 1, \"score\": 5}]}");
        service("ConfiguracoesFolhaSP.setAnalyticConfiguration", "{\"save\": true, \"id\": 9010, \"sequencia\": 1, \"rate\": 2}");
        JsonObject analise = service("ConfiguracoesFolhaSP.getAnalyticConfiguration", "{}").getAsJsonArray("analytics").get(0).getAsJsonObject();
        assertEquals(2, analise.get("score").getAsInt());
        assertTrue(analise.get("deslike").getAsBoolean());
    }

    @Test
    void optionalAdmissionFieldsAreCreatedSavedAndCheckedForAbsence() throws Throwable {
        String campos = service("ConfiguracoesFolhaSP.getCamposOpcionais", "{}").getAsJsonObject("fields").get("CONFIG").getAsString();
        assertTrue(campos.contains("ANOCHEGPAIS"), campos);
        JsonObject erro = service("ConfiguracoesFolhaSP.setCamposAdicionais", "{}");
        assertTrue(erro.get("error").getAsBoolean());
        assertEquals("Campos não foram informados.", erro.get("exceptionMsg").getAsString());
        service("ConfiguracoesFolhaSP.setCamposAdicionais", "{\"fields\": [{\"name\": \"CAMPO9010\", \"selected\": \"S\"}]}");
        assertTrue(service("ConfiguracoesFolhaSP.getCamposOpcionais", "{}").getAsJsonObject("fields").get("CONFIG").getAsString().contains("CAMPO9010"));
        service("ConfiguracoesFolhaSP.setCamposAdicionais", "{\"fields\": " + campos + "}");
    }

    @Test
    void maintenanceActionsRun() throws Throwable {
        assertTrue(service("ConfiguracoesFolhaSP.atualizaScripts", "{}").get("success").getAsBoolean());
        assertTrue(service("ConfiguracoesFolhaSP.createDummyTFPPRE", "{}").get("success").getAsBoolean());
        service("ConfiguracoesFolhaSP.resetarCaches", "{}");
    }
}
