package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class FolhaBeneficiosMaisSPTest {

    private static JsonObject salvar(boolean isCreate, String beneficio) throws Throwable {
        return service("FolhaBeneficiosMaisSP.saveBeneficio", "{\"isCreate\": " + isCreate + ", \"beneficio\": " + beneficio + "}");
    }

    @Test
    void benefitIsCreatedEditedAndDeleted() throws Throwable {
        update("INSERT INTO TFPTBE (CODTBE, DESCRICAO, TIPO) VALUES (9530, 'Transporte', 2)");
        String campos = "\"CODBEN\": 9530, \"CODTBE\": 9530, \"CODEMP\": 9530, \"CODEVENTO\": 9531, \"CODEVENTOEMP\": 9532";

        assertEquals(2, salvar(true, "{" + campos + ", \"DESCRICAO\": \"Vale transporte\"}").get("TIPOBENEFICIO").getAsInt());
        salvar(false, "{" + campos + ", \"DESCRICAO\": \"Vale transporte urbano\"}");
        JsonObject beneficio = service("FolhaBeneficiosMaisSP.getInfoBeneficios", "{\"CODBEN\": 9530}").getAsJsonObject("returnFiltro");
        assertEquals("Vale transporte urbano", beneficio.get("DESCRICAO").getAsString());

        service("FolhaBeneficiosMaisSP.deletaBeneficio", "{\"CODBEN\": 9530}");
        assertEquals(0, query("SELECT 1 FROM TFPBEN WHERE CODBEN = 9530").size());
    }

    @Test
    void sameEventForEmployeeAndCompanyGetsTheErrorAnswer() throws Throwable {
        JsonObject answer = salvar(true, "{\"CODBEN\": 9533, \"DESCRICAO\": \"Repetido\", \"CODEVENTO\": 9534, \"CODEVENTOEMP\": 9534}");
        assertTrue(answer.get("error").getAsBoolean(), answer.toString());
        assertEquals(0, query("SELECT 1 FROM TFPBEN WHERE CODBEN = 9533").size());
    }
}
