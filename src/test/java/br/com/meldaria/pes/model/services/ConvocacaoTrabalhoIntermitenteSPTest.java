package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class ConvocacaoTrabalhoIntermitenteSPTest {

    private static final String PERIODO = "\"DTINICIO\": \"2026-03-02 00:00:00\", \"DTFIM\": \"2026-03-06 00:00:00\"";

    @Test
    void convocationIsCreatedGetsAnIntermittentWorkerAndIsDeleted() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9288, 'Empresa Intermitente')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM, CODCATEGESOCIAL, SITUACAO) VALUES (9288, 1, 'Rui Intermitente', DATE '2025-01-02', 111, 1)");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM, CODCATEGESOCIAL, SITUACAO) VALUES (9288, 2, 'Lia Mensalista', DATE '2025-01-02', 101, 1)");

        String cod = service("ConvocacaoTrabalhoIntermitenteSP.gerarCodigoConvocacao", "{}").get("CODIGO").getAsString();
        JsonObject salva = service("ConvocacaoTrabalhoIntermitenteSP.salvarNovaConvocacao",
                "{\"CODCONV\": " + cod + ", \"DESCRCONV\": \"Feira de março\", \"CODEMP\": 9288, \"NUMEND\": \"10\", \"CEP\": \"01000000\"}");
        assertFalse(salva.get("error").getAsBoolean(), salva.toString());

        JsonArray convocacoes = service("ConvocacaoTrabalhoIntermitenteSP.getConvocacoes", "{\"codEmp\": \"9288\", \"jsonInfo\": {}}")
                .getAsJsonArray("returnFiltro");
        assertEquals(1, convocacoes.size(), convocacoes.toString());
        assertEquals("Feira de março", convocacoes.get(0).getAsJsonObject().get("DESCRCONV").getAsString());

        JsonArray livres = service("ConvocacaoTrabalhoIntermitenteSP.getFuncionarios", "{\"CODEMP\": 9288, " + PERIODO + ", \"jsonInfo\": {}}")
                .getAsJsonArray("funcionarios");
        assertEquals(1, livres.size(), livres.toString());
        assertEquals("Rui Intermitente", livres.get(0).getAsJsonObject().get("NOMEFUNC").getAsString());

        JsonObject convocados = service("ConvocacaoTrabalhoIntermitenteSP.salvarFuncionariosConvocados", "{\"CODCONV\": " + cod
                + ", \"CODEMP\": 9288, " + PERIODO + ", \"DTPREVPGTO\": \"2026-03-10 00:00:00\", \"COMPARECEU\": \"N\","
                + " \"CONSIDERARDIASTRABALHADOS\": \"S\", \"TIPLOCALTRAB\": \"1\", \"FUNCIONARIOS\": [{\"CODFUNC\": 1}]}");
        assertEquals(0, convocados.getAsJsonArray("erros").size(), convocados.toString());
        assertEquals(0, service("ConvocacaoTrabalhoIntermitenteSP.getFuncionarios", "{\"CODEMP\": 9288, " + PERIODO + ", \"jsonInfo\": {}}")
                .getAsJsonArray("funcionarios").size());

        JsonArray naConvocacao = service("ConvocacaoTrabalhoIntermitenteSP.getFuncionariosConvocacao",
                "{\"CODEMP\": 9288, \"CODCONV\": " + cod + ", \"jsonInfo\": {}}").getAsJsonArray("returnFiltro");
        assertEquals(1, naConvocacao.size(), naConvocacao.toString());

        service("ConvocacaoTrabalhoIntermitenteSP.deleteFuncConvocadoTrabalhoIntermitente", "{\"CODCONV\": " + cod + ", \"CODEMP\": 9288, \"CODFUNC\": 1}");
        service("ConvocacaoTrabalhoIntermitenteSP.excluirConvocacao", "{\"CODCONV\": " + cod + "}");
        assertEquals(0, service("ConvocacaoTrabalhoIntermitenteSP.getConvocacoes", "{\"codEmp\": \"9288\", \"jsonInfo\": {}}")
                .getAsJsonArray("returnFiltro").size());
    }
}
