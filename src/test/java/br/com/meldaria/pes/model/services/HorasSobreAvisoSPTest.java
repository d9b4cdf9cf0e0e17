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
}
