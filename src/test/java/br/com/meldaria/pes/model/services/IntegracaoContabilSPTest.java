package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class IntegracaoContabilSPTest {

    @Test
    void accountingConfigurationIsSavedAndRead() throws Throwable {
        update("INSERT INTO TFPFIS (CODREGFIS, DESCRICAO) VALUES (954901, 'Regime 9549')");
        update("INSERT INTO TFPGCB (CODGRUPOCTBZ, DESCRGRUPOCTBZ) VALUES (954901, 'Grupo 9549')");
        String pla = "INSERT INTO TCBPLA (CODCTACTB, CTACTB, DESCRCTA, ATIVA, ANALITICA) VALUES (:C, :N, :D, 'S', 'S')";
        update(pla, "C", 954901, "N", "2.1.01", "D", "Salários a pagar");
        update(pla, "C", 954902, "N", "3.1.01", "D", "Despesa com salários");
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO) VALUES (954901, 'Salário 9549', 1)");

        assertTrue(service("IntegracaoContabilSP.getRegistrosFiscais", "{}").getAsJsonArray("listaRegistros").toString().contains("Regime 9549"));
        assertTrue(service("IntegracaoContabilSP.getGruposDeContabilizacao", "{}").getAsJsonArray("listaGrupos").toString().contains("Grupo 9549"));
        assertTrue(service("IntegracaoContabilSP.carregaContas", "{}").getAsJsonArray("contas").toString().contains("Despesa com salários"));
        assertEquals("2.1.01", service("IntegracaoContabilSP.buscaConta", "{\"ID\": 954901}").getAsJsonObject("conta").get("CTACTB").getAsString());

        JsonObject saved = service("IntegracaoContabilSP.saveCadastroConf", "{\"operacao\": \"insert\", \"configuracao\": {\"CODREGFIS\": 954901,"
                + " \"CODGRUPOCTBZ\": 954901, \"TIPCONTABIL\": \"F\", \"CODEVENTO\": 954901, \"CONTACREDITO\": 954901, \"CONTADEBITO\": 954902}}");
        assertEquals("SUCCESS", saved.get("result").getAsString(), saved.toString());
        assertEquals("Salário 9549", saved.get("DESCREVENTO").getAsString());
        String seq = saved.get("SEQUENCIA").getAsString();
        assertEquals(1, query("SELECT 1 FROM TFPCTA WHERE CODCTACTB = 954901").size());
        assertEquals(Integer.parseInt(seq) + 1, service("IntegracaoContabilSP.getNovaSequencia", "{\"CODREGFIS\": 954901}").get("sequencia").getAsInt());

        JsonArray confs = service("IntegracaoContabilSP.getConfiguracoesContabeis", "{\"CODREGFIS\": \"954901\", \"CODGRUPOCTBZ\": \"954901\", \"jsonInfo\": {}}")
                .getAsJsonArray("configuracoesContabeis");
        assertEquals(1, confs.size());
        JsonObject cadastro = service("IntegracaoContabilSP.getCadastroConfiguracaoContabil", "{\"CODREGFIS\": \"954901\", \"CODGRUPOCTBZ\": \"954901\","
                + " \"CODEVENTO\": \"954901\", \"SEQUENCIA\": \"" + seq + "\", \"TIPCONTABIL\": \"F\"}").getAsJsonArray("cadastroConfiguracaoContabil").get(0).getAsJsonObject();
        assertEquals("Despesa com salários", cadastro.get("DESCRCTADEBITO").getAsString());
    }

    @Test
    void sequenceWithoutFiscalRegistryGetsTheErrorAnswer() throws Throwable {
        JsonObject answer = service("IntegracaoContabilSP.getNovaSequencia", "{}");
        assertTrue(answer.get("error").getAsBoolean());
        assertTrue(answer.get("errorMsg").getAsString().startsWith("#Falha# ao gerar sequ"));
    }
}
