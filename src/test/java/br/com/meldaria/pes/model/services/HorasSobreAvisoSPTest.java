package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class HorasSobreAvisoSPTest {

    private static JsonArray sobreAvisos() throws Throwable {
        JsonObject answer = service("HorasSobreAvisoSP.getSobreAvisos", "{\"firstDay\": \"01/03/2032\", \"lastDay\": \"31/03/2032\"}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        return answer.getAsJsonArray("sobreAvisos");
    }

    @Test
    void onCallPeriodIsSavedListedAndDeleted() throws Throwable {
        JsonObject saved = service("HorasSobreAvisoSP.saveCadastroSobreAviso",
                "{\"isAdding\": true, \"sobreAviso\": {\"DTINICIO\": \"05/03/2032 18:00\", \"DTFIM\": \"06/03/2032 06:00\", \"OBSERVACAO\": \"Plantao\"}}");
        assertFalse(saved.get("error").getAsBoolean(), saved.toString());
        String cod = saved.get("CODSOBREAVISO").getAsString();

        JsonArray lista = sobreAvisos();
        assertEquals(1, lista.size());
        JsonObject sobreAviso = lista.get(0).getAsJsonObject();
        assertEquals("18:00", sobreAviso.get("HRINICIO").getAsString());
        assertEquals("06:00", sobreAviso.get("HRFIM").getAsString());

        service("HorasSobreAvisoSP.deleteCadastroSobreAviso", "{\"CODSOBREAVISO\": " + cod + "}");
        assertEquals(0, sobreAvisos().size());
    }

    @Test
    void onCallPeriodIsReadAndItsEmployeesListedAndRemoved() throws Throwable {
        JsonObject saved = service("HorasSobreAvisoSP.saveCadastroSobreAviso",
                "{\"isAdding\": true, \"sobreAviso\": {\"DTINICIO\": \"05/04/2032 18:00\", \"DTFIM\": \"06/04/2032 06:00\", \"OBSERVACAO\": \"Plantao 9957\"}}");
        String cod = saved.get("CODSOBREAVISO").getAsString();
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO) VALUES (9957, 1, 'Rita', 1)");
        update("INSERT INTO TFPSBAF (CODSOBREAVISO, CODEMP, CODFUNC) VALUES (:C, 9957, 1)", "C", Integer.valueOf(cod));

        JsonObject cadastro = service("HorasSobreAvisoSP.getCadastroSobreAviso", "{\"CODSOBREAVISO\": " + cod + "}").getAsJsonObject("sobreAviso");
        assertEquals("Plantao 9957", cadastro.get("OBSERVACAO").getAsString());
        assertEquals("18:00", cadastro.get("HRINICIO").getAsString());
        JsonArray funcs = service("HorasSobreAvisoSP.getFuncionariosSobreAviso", "{\"CODSOBREAVISO\": " + cod + ", \"jsonInfo\": {}}").getAsJsonArray("selectedFuncionarios");
        assertEquals("Rita", funcs.get(0).getAsJsonObject().get("NOMEFUNC").getAsString());

        service("HorasSobreAvisoSP.deleteFuncs", "{\"CODSOBREAVISO\": " + cod + ", \"funcionariosSelecionados\": [{\"CODEMP\": 9957, \"CODFUNC\": 1}]}");
        assertEquals(0, query("SELECT 1 FROM TFPSBAF WHERE CODEMP = 9957").size());
    }

    /** Periods that touch end to end may add up to one day (1440 minutes), counted from DTFIM - DTINICIO in days. */
    @Test
    void employeesJoinAnOnCallPeriodUpToOneDayEndToEnd() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9990, 'Empresa 9990')");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO) VALUES (9990, 'S')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM, SITUACAO) VALUES (9990, 1, 'Caio', DATE '2030-01-02', 1)");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM, SITUACAO) VALUES (9990, 2, 'Lia', DATE '2030-01-02', 1)");
        String noite = service("HorasSobreAvisoSP.saveCadastroSobreAviso",
                "{\"isAdding\": true, \"sobreAviso\": {\"DTINICIO\": \"10/05/2032 18:00\", \"DTFIM\": \"11/05/2032 06:00\", \"OBSERVACAO\": \"Noite 9990\"}}")
                .get("CODSOBREAVISO").getAsString();
        String dia = service("HorasSobreAvisoSP.saveCadastroSobreAviso",
                "{\"isAdding\": true, \"sobreAviso\": {\"DTINICIO\": \"11/05/2032 06:01\", \"DTFIM\": \"11/05/2032 20:00\", \"OBSERVACAO\": \"Dia 9990\"}}")
                .get("CODSOBREAVISO").getAsString();
        JsonObject antes = service("HorasSobreAvisoSP.addFuncs", "{\"CODSOBREAVISO\": " + noite + ", \"funcionariosSelecionados\": [{\"CODEMP\": 9990, \"CODFUNC\": 1}]}");
        assertEquals(0, antes.getAsJsonArray("erros").size(), antes.toString());

        // the night's 720 minutes and the day's 839 pass one day: Caio is left out
        JsonArray livres = service("HorasSobreAvisoSP.getFuncionarios", "{\"DTINICIO\": \"11/05/2032 06:01\", \"DTFIM\": \"11/05/2032 20:00\","
                + " \"DTINICIO2\": \"11/05/2032 06:00\", \"DTFIM2\": \"11/05/2032 20:01\", \"MINUTOS\": 839, \"SEREPETE\": \"N\","
                + " \"jsonInfo\": {\"filterSelectedOption\": \"CODEMP = 9990\"}}").getAsJsonArray("funcionarios");
        assertEquals(1, livres.size(), livres.toString());
        assertEquals("Lia", livres.get(0).getAsJsonObject().get("NOMEFUNC").getAsString());
        JsonObject depois = service("HorasSobreAvisoSP.addFuncs", "{\"CODSOBREAVISO\": " + dia
                + ", \"funcionariosSelecionados\": [{\"CODEMP\": 9990, \"CODFUNC\": 1}, {\"CODEMP\": 9990, \"CODFUNC\": 2}]}");
        assertEquals("[{\"CODEMP\":9990,\"CODFUNC\":1,\"DTINICIO\":\"11/05/2032\"}]", depois.getAsJsonArray("erros").toString());
        assertEquals(1, query("SELECT 1 FROM TFPSBAF WHERE CODSOBREAVISO = :C AND CODFUNC = 2", "C", Integer.valueOf(dia)).size());
    }
}
