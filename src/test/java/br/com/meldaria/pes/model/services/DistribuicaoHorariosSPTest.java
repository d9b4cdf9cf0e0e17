package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class DistribuicaoHorariosSPTest {

    private static final String FUNC = "\"CODEMP\": 9430, \"CODFUNC\": 1";

    private static JsonArray horarios() throws Throwable {
        return service("DistribuicaoHorariosSP.getHorariosFuncSelecionado", "{" + FUNC
                + ", \"DATAINICIAL\": \"01/11/2026\", \"DATAFINAL\": \"30/11/2026\", \"jsonInfo\": {}}").getAsJsonArray("horarios");
    }

    @Test
    void workScheduleIsAssignedListedAndRemoved() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9430, 'Horarios Ltda')");
        update("INSERT INTO TFPCGH (CODCARGAHOR, DESCRCARGAHOR) VALUES (9430, 'Comercial 44h')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM, SITUACAO) VALUES (9430, 1, 'Ana', DATE '2020-01-01', 1)");

        JsonObject saved = service("DistribuicaoHorariosSP.insUpdHorarios", "{\"HORARIOS\": [{" + FUNC
                + ", \"DHALTER\": \"10/11/2026\", \"CODCARGAHOR\": 9430}, {" + FUNC + ", \"CODCARGAHOR\": 9430}]}");
        JsonArray erros = saved.getAsJsonArray("erros");
        assertEquals(1, erros.size());
        assertEquals("Data não informada.", erros.get(0).getAsJsonObject().get("MSG").getAsString());

        JsonArray horarios = horarios();
        assertEquals(1, horarios.size());
        assertEquals("10/11/2026", horarios.get(0).getAsJsonObject().get("DHALTER").getAsString());
        assertEquals("Comercial 44h", horarios.get(0).getAsJsonObject().get("DESCRCARGAHOR").getAsString());

        service("DistribuicaoHorariosSP.delDistribuicao", "{" + FUNC + ", \"DHALTER\": \"10/11/2026\"}");
        assertEquals(0, horarios().size());
    }

    @Test
    void removalWithoutDateGetsTheErrorAnswer() throws Throwable {
        JsonObject answer = service("DistribuicaoHorariosSP.delDistribuicao", "{\"CODEMP\": 9431, \"CODFUNC\": 1}");
        assertTrue(answer.get("error").getAsBoolean());
        assertEquals("Data não informada.", answer.get("exceptionMsg").getAsString());
    }
}
