package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class VagasSPTest {

    private static JsonArray parceiros(String nome) throws Throwable {
        return service("VagasSP.obterParceiros", "{\"nome\": \"" + nome + "\", \"jsonInfo\": {}}").getAsJsonArray("configuracoes");
    }

    @Test
    void partnerConfigurationIsCreatedChangedAndDeleted() throws Throwable {
        assertTrue(service("VagasSP.criarNovoParceiros", "{\"nome\": \"Parceiro 9874\", \"token\": \"t9874\","
                + " \"propriedades\": [{\"chave\": \"url\", \"valor\": \"http://localhost\"}]}").get("success").getAsBoolean());
        JsonObject parceiro = parceiros("Parceiro 9874").get(0).getAsJsonObject();
        assertEquals("t9874", parceiro.get("token").getAsString());
        int codigo = parceiro.get("codigo").getAsInt();

        service("VagasSP.alterarParceiros", "{\"codigo\": " + codigo + ", \"nome\": \"Parceiro 9874 Novo\", \"token\": \"n9874\", \"propriedades\": []}");
        assertEquals("n9874", parceiros("Parceiro 9874 Novo").get(0).getAsJsonObject().get("token").getAsString());

        service("VagasSP.excluirParceiros", "{\"codigo\": " + codigo + "}");
        assertEquals(0, parceiros("Parceiro 9874").size());
    }
}
