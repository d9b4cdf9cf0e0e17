package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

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

    @Test
    void partnerJobsAndApplicationsAreImported() throws Throwable {
        service("VagasSP.criarNovoParceiros", "{\"nome\": \"Parceiro 9959\", \"token\": \"t9959\", \"propriedades\": []}");
        String codigo = parceiros("Parceiro 9959").get(0).getAsJsonObject().get("codigo").getAsString();
        update("MERGE INTO TFPPRI (REQUESTTYPE, URGENCIA, MAXDIAS) KEY (REQUESTTYPE) VALUES ('A', 1, 5)");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, REFERENCIA) VALUES (9959, 'S', DATE '2026-11-01')");

        service("VagasSP.criarNovasVagas", "{\"partnerCode\": \"" + codigo + "\", \"jobs\": [{\"id\": 995901, \"name\": \"Analista 9959\", \"status\": \"published\","
                + " \"numVacancies\": 2, \"departmentId\": 1, \"departmentName\": \"TI\", \"createdAt\": \"2026-11-01T10:00:00.000-03:00\", \"updatedAt\": \"2026-11-02T10:00:00.000-03:00\"}]}");
        JsonObject vaga = service("VagasSP.obterVagas", "{\"nome\": \"Analista 9959\", \"jsonInfo\": {}}").getAsJsonArray("vagas").get(0).getAsJsonObject();
        assertEquals(995901, vaga.get("codigo").getAsInt());
        assertEquals(2, vaga.get("numeroDeVagas").getAsInt());
        assertEquals("TI", vaga.get("departamento").getAsString());

        service("VagasSP.criarNovaApplicacaoDeVaga", "{\"partnerCode\": \"" + codigo + "\", \"jobsApplications\": [{\"id\": 995901, \"name\": \"Ana\","
                + " \"lastName\": \"Souza\", \"email\": \"ana@example.com\", \"gender\": \"female\", \"identificationDocument\": \"99590000001\","
                + " \"birthdate\": \"1990-05-01\", \"mobileNumber\": \"+5511999990000\"}]}");
        List<Map<String, Object>> admissao = query("SELECT ID, NOMEFUNC, CELULAR FROM TFPREQADM WHERE CPF = '99590000001' AND CODVAGA = 995901");
        assertEquals("Ana Souza", admissao.get(0).get("NOMEFUNC"));
        assertEquals("5511999990000", admissao.get(0).get("CELULAR"));
        assertEquals(1, query("SELECT 1 FROM TFPREQ WHERE ORIGEMTIPO = 'A' AND ORIGEMID = :ID AND EINTEGRACAO = 'S'", "ID", admissao.get(0).get("ID")).size());
    }
}
