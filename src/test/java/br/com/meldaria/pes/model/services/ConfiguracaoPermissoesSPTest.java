package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class ConfiguracaoPermissoesSPTest {

    private static JsonObject grupo(String nome) throws Throwable {
        for (JsonElement e : service("ConfiguracaoPermissoesSP.getGrupos", "{}").getAsJsonArray("GRUPOS")) {
            if (nome.equals(e.getAsJsonObject().get("NOMEGRU").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    void groupIsCreatedGetsAScreenPermissionAndIsDeleted() throws Throwable {
        update("INSERT INTO TFPTELASPERM (CODPERM, TELA, TELA_ID, FUNCAO, DESCRICAO) VALUES (9220, 'html5.TelaFolha9220', 9220, 'EXCLUIR', 'Excluir registros')");

        JsonObject novo = service("ConfiguracaoPermissoesSP.addNewGrupo", "{\"NOME\": \"Grupo 9220\"}");
        assertFalse(novo.get("error").getAsBoolean(), novo.toString());
        String codGru = novo.getAsJsonObject("GRUPO").get("CODGRU").getAsString();
        assertEquals(codGru, grupo("Grupo 9220").get("CODGRU").getAsString());

        JsonArray telas = service("ConfiguracaoPermissoesSP.getPermissionList", "{\"TELA\": \"br.TelaFolha9220\", \"ID\": 9220}")
                .getAsJsonArray("PERMISSIONS");
        assertEquals(1, telas.size(), telas.toString());
        assertEquals("EXCLUIR", telas.get(0).getAsJsonObject().get("FUNCAO").getAsString());

        JsonObject salvo = service("ConfiguracaoPermissoesSP.saveGroupSettings", "{\"CODGRU\": " + codGru + ", \"ORG_PROP\": [],"
                + " \"SEL_PROP\": [{\"CODPERM\": 9220, \"TELA_ID\": 9220, \"FUNCAO\": \"EXCLUIR\", \"value\": true}]}");
        assertFalse(salvo.get("ERR").getAsBoolean(), salvo.toString());
        JsonArray perms = service("ConfiguracaoPermissoesSP.getPermissionsInGroup", "{\"CODGRU\": " + codGru + ", \"TELA\": 9220}")
                .getAsJsonArray("PERMS");
        assertEquals(1, perms.size(), perms.toString());
        assertEquals("9220", perms.get(0).getAsJsonObject().get("CODPERM").getAsString());

        assertFalse(service("ConfiguracaoPermissoesSP.deleteGrupo", "{\"CODGRU\": " + codGru + "}").get("ERR").getAsBoolean());
        assertNull(grupo("Grupo 9220"));
        assertEquals(0, service("ConfiguracaoPermissoesSP.getPermissionsInGroup", "{\"CODGRU\": " + codGru + ", \"TELA\": 9220}")
                .getAsJsonArray("PERMS").size());
    }

    @Test
    void onlyUsersNotAlreadyInTheGroupAreAdded() throws Throwable {
        JsonArray novos = service("ConfiguracaoPermissoesSP.validaUsus", "{\"selFuncsArray\": [{\"CODUSU\": 9221}, {\"CODUSU\": 9222}],"
                + " \"usuAntigos\": [{\"CODUSU\": 9221}]}").getAsJsonArray("ADDFUNCS");
        assertEquals(1, novos.size(), novos.toString());
        assertEquals("9222", novos.get(0).getAsJsonObject().get("CODUSU").getAsString());
    }
}
