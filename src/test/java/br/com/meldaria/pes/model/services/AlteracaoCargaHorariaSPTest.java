package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class AlteracaoCargaHorariaSPTest {

    private static final String LISTA = "{\"CODEMP\": 9250, \"TIPTROCA\": 3, \"jsonInfo\": {}}";

    @Test
    void employeeScheduleChangeIsSavedListedAndDeleted() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9250, 'Empresa Jornada')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM, SITUACAO) VALUES (9250, 1, 'Rita Turno', DATE '2025-01-02', 1)");
        update("INSERT INTO TFPCGH (CODCARGAHOR, DESCRCARGAHOR) VALUES (9250, 'Turno 9250')");

        JsonObject salvo = service("AlteracaoCargaHorariaSP.insUpdAlteracaoCargaHorariaFuncsEscolhidos", "{\"CODEMP\": 9250, \"TIPTROCA\": 3,"
                + " \"CODCARGAHOR\": 9250, \"DTINI\": \"01/03/2026\", \"DTFIM\": \"31/03/2026\", \"OBSERVACAO\": \"Troca de turno\", \"FUNCS\": [{\"CODFUNC\": 1}]}");
        assertFalse(salvo.get("error").getAsBoolean(), salvo.toString());
        String seq = salvo.get("sequencia").getAsString();

        JsonArray trocas = service("AlteracaoCargaHorariaSP.getAllAlteracaoCargaHoraria", LISTA).getAsJsonArray("alteracaoCargaHoraria");
        assertEquals(1, trocas.size(), trocas.toString());
        JsonObject troca = trocas.get(0).getAsJsonObject();
        assertEquals("Turno 9250", troca.get("DESCRCARGAHOR").getAsString());
        assertEquals("Rita Turno", troca.get("NOMEFUNC").getAsString());
        assertEquals("31/03/2026", troca.get("DTFIM").getAsString());

        String chave = "{\"CODEMP\": 9250, \"TIPTROCA\": 3, \"SEQUENCIA\": " + seq + ", \"DTINI\": \"01/03/2026\", \"jsonInfo\": {}}";
        JsonArray detalhe = service("AlteracaoCargaHorariaSP.getDetailAlteracaoCargaHoraria", chave).getAsJsonArray("alteracaoCargaHorariaDetail");
        assertEquals("Troca de turno", detalhe.get(0).getAsJsonObject().get("OBSERVACAO").getAsString());

        assertFalse(service("AlteracaoCargaHorariaSP.delCargaHoraria", chave).get("error").getAsBoolean());
        assertEquals(0, service("AlteracaoCargaHorariaSP.getAllAlteracaoCargaHoraria", LISTA).getAsJsonArray("alteracaoCargaHoraria").size());
    }

    @Test
    void deletingWithoutACompanyGetsTheErrorAnswer() throws Throwable {
        JsonObject answer = service("AlteracaoCargaHorariaSP.delCargaHoraria", "{\"TIPTROCA\": 3, \"DTINI\": \"01/03/2026\"}");
        assertEquals(true, answer.get("error").getAsBoolean());
        assertEquals("#Não foi possível# Excluir o registro.<br><br> Motivo: CODEMP não informado.", answer.get("errorMsg").getAsString());
    }
}
