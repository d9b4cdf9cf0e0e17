package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GerenciadorPessoaSPTest {

    @BeforeAll
    static void raiseHistory() throws Exception {
        update("INSERT INTO TFPHIS (CODHISTOCOR, DESCRHISTOCOR, REAJSALSIND) VALUES (9420, 'Aumento por merito', 'N')");
        update("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('FPCODHISREA', 0, 'T', '9420')");
    }

    @Test
    void leaderSeesHisDirectReportWithRequestsAndLastRaise() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9420, 'Pessoas Ltda')");
        update("INSERT INTO TFPCAR (CODCARGO, DESCRCARGO) VALUES (9420, 'Analista')");
        for (int f = 1; f <= 2; f++) {
            update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM, CODCARGO, SITUACAO) VALUES (9420, :F, :N, DATE '2021-01-04', 9420, 1)",
                    "F", f, "N", f == 1 ? "LIA LIDER" : "TOM LIDERADO");
            update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC) VALUES (:U, :N, 9420, :F)", "U", 942000 + f, "N", "USU" + f, "F", f);
        }
        update("INSERT INTO TCSRUS (CODUSU, CODUSUREL, VINCULO, TIPO) VALUES (942001, 942002, 'S', 'G')");
        update("INSERT INTO TFPOCO (CODEMP, CODFUNC, NUOCOR, CODHISTOCOR, DTINICOCOR) VALUES (9420, 2, 1, 9420, DATE '2024-05-01')");
        update("INSERT INTO TFPREQ (ID, STATUS, CODEMP, CODFUNC) VALUES (9420, 0, 9420, 2)");

        JsonObject answer = service("GerenciadorPessoaSP.carregaLideradosImediatosPorUsuario",
                "{\"CODUSU\": 942001, \"filtroAdicionalLideradoImediato\": \"\", \"jsonInfo\": {}}");
        JsonArray liderados = answer.getAsJsonArray("LIDERADOS");
        assertEquals(1, liderados.size(), answer.toString());
        JsonObject tom = liderados.get(0).getAsJsonObject();
        assertEquals("Tom Liderado", tom.get("NOMELIDERADO").getAsString());
        assertEquals("LIA LIDER", tom.get("NOMELIDER").getAsString());
        assertEquals("1", tom.get("QTDREQ").getAsString());
        assertEquals("01/05/2024", tom.get("DT_ULTIMO_AUMENTO").getAsString());
    }

    @Test
    void unknownEmployeeGetsTheErrorAnswer() throws Throwable {
        JsonObject answer = service("GerenciadorPessoaSP.getFuncionario", "{\"codEmp\": 9421, \"codFunc\": 99}");
        assertTrue(answer.get("error").getAsBoolean());
        assertTrue(answer.get("errorMsg").getAsString().endsWith("Nenhum funcionário encontrado"), answer.toString());
    }
}
