package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class GeradorGuiasSPTest {

    private static JsonObject compensacao() throws Throwable {
        JsonArray compensacoes = service("GeradorGuiasSP.getCompensacoes", "{\"jsonInfo\": {}}").getAsJsonArray("compensacoes");
        for (JsonElement e : compensacoes) {
            if (e.getAsJsonObject().get("CODEMP").getAsInt() == 9540) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    void gpsCompensationIsSavedListedAndDeleted() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9540, 'Guias Ltda')");
        update("INSERT INTO TFPFIS (CODREGFIS, DESCRREGFIS, CGCOUCEI) VALUES (9540, 'Matriz', 'C')");
        update("INSERT INTO TFPEMP (CODEMP, CODREGFIS) VALUES (9540, 9540)");
        update("INSERT INTO TGFPAR (CODPARC, NOMEPARC, ATIVO) VALUES (9540, 'Prestador', 'S')");
        update("INSERT INTO TFPNCO (CODNATCOMP, DESCRNATCOMP) VALUES (9540, 'Pagamento indevido')");

        JsonObject saved = service("GeradorGuiasSP.insUpdCompensacoes", "{\"COMPENSACOES\": [{\"REFERENCIA\": \"01/11/2026\", \"CODEMP\": 9540,"
                + " \"CODPARC\": 9540, \"CODNATCOMP\": 9540, \"VLRORIGINAL\": 150.5, \"DTRECOLHIMENTO\": \"20/11/2026\"},"
                + " {\"CODEMP\": 9540, \"CODPARC\": 9540}]}");
        assertEquals("Referência não informada.", saved.getAsJsonArray("erros").get(0).getAsJsonObject().get("MSG").getAsString());

        JsonObject compensacao = compensacao();
        assertEquals(150.5, compensacao.get("VLRORIGINAL").getAsDouble());
        assertEquals("Prestador", compensacao.get("PARCEIRO").getAsString());
        assertEquals("Pagamento indevido", compensacao.get("NATUREZA").getAsString());
        assertEquals("CNPJ", compensacao.get("TIPINSCRICAO").getAsString());

        service("GeradorGuiasSP.delCompensacao", "{\"NUCOMPENSACAO\": " + compensacao.get("NUCOMPENSACAO").getAsString() + "}");
        assertNull(compensacao());
    }

    @Test
    void deletionWithoutCompensationGetsTheErrorAnswer() throws Throwable {
        JsonObject answer = service("GeradorGuiasSP.delCompensacao", "{}");
        assertTrue(answer.get("error").getAsBoolean());
        assertEquals("Compensação não informada.", answer.get("exceptionMsg").getAsString());
    }
}
