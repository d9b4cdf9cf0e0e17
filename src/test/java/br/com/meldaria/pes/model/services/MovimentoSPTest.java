package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class MovimentoSPTest {

    private static JsonObject asUser(String method, String json) throws Throwable {
        String before = System.getProperty("pes.user.id");
        System.setProperty("pes.user.id", "9547");
        try {
            return service("MovimentoSP." + method, json);
        } finally {
            if (before == null) {
                System.clearProperty("pes.user.id");
            } else {
                System.setProperty("pes.user.id", before);
            }
        }
    }

    @Test
    void movementIsPostedAndListedForTheEmployee() throws Throwable {
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (9547, 'MOV9547')");
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, CGC) VALUES (9547, 'movimento ltda', '95470000000100')");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, REFERENCIA) VALUES (9547, 'S', DATE '2024-05-01')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO) VALUES (9547, 1, 'davi', 1)");
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, BASEINFREND) VALUES (954701, 'Hora extra 9547', 1, 'N')");
        assertEquals("01/05/2024", asUser("getReferenciaAbertaEmpresa", "{\"CODEMP\": 9547}").get("referencia").getAsString());

        JsonObject posted = asUser("lancarMovimentosFuncionarios", "{\"codEmp\": 9547, \"referencia\": \"01/05/2024\", \"codFunc\": [{\"CODFUNC\": 1}],"
                + " \"movimentos\": [{\"tipmov\": \"M\", \"codigo\": 954701, \"selectedOpt\": 0, \"tipevento\": 1, \"valor\": 250, \"parcelas\": 1, \"eventoEqParam\": false}]}");
        assertFalse(posted.get("error").getAsBoolean(), posted.toString());
        assertEquals(0, posted.getAsJsonArray("listaErros").size());

        JsonArray movimentos = asUser("getMovimentosFuncionario", "{\"codEmp\": 9547, \"codFunc\": 1, \"dataRef\": \"01/05/2024\", \"tipFolha\": \"N\"}")
                .getAsJsonArray("movimentos");
        assertEquals(1, movimentos.size());
        JsonObject mov = movimentos.get(0).getAsJsonObject();
        assertEquals("Hora extra 9547", mov.get("descricao").getAsString());
        assertEquals("250.00", mov.get("valor").getAsString());
        assertEquals("MOV9547", mov.get("nomeusu").getAsString());

        asUser("adiaParcela", "{\"CODFUNC\": 1, \"CODEMP\": 9547, \"CODEVENTO\": 954701, \"SEQUENCIA\": 0,"
                + " \"REFERENCIASELECIONADA\": \"01/05/2024\", \"PROXIMAREFERENCIA\": \"01/06/2024\"}");
        assertEquals(1, query("SELECT 1 FROM TFPMOV WHERE CODEMP = 9547 AND REFERENCIA = DATE '2024-06-01' AND SEQUENCIA = 0").size());
        JsonObject deleted = asUser("deleteEvt", "{\"evt\": {\"codEvento\": 954701, \"sequencia\": 0}, \"funcs\": [{\"CODFUNC\": 1}],"
                + " \"dataRef\": \"01/06/2024\", \"codEmp\": 9547}");
        assertEquals(1, deleted.getAsJsonArray("evtsDeleted").size(), deleted.toString());
        assertEquals(0, query("SELECT 1 FROM TFPMOV WHERE CODEMP = 9547").size());
    }

    @Test
    void twoEventsUnderTheParameterRuleGetTheErrorAnswer() throws Throwable {
        JsonObject answer = asUser("lancarMovimentosFuncionarios", "{\"codEmp\": 9547, \"referencia\": \"01/05/2024\", \"codFunc\": [{\"CODFUNC\": 1}],"
                + " \"movimentos\": [{\"tipmov\": \"M\", \"codigo\": 954701, \"eventoEqParam\": true}, {\"tipmov\": \"M\", \"codigo\": 954701, \"eventoEqParam\": true}]}");
        assertTrue(answer.get("error").getAsBoolean());
        assertTrue(answer.get("errorMsg").getAsString().contains("Não é possível lançar um movimento com mais de um evento"));
    }
}
