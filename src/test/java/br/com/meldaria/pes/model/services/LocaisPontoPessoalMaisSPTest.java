/*
 * Tests the allowed clock-in places: a place tied to department 9130 is included, listed by
 * company and by department, given a new radius and deleted. locais calls getLocaisPermitidos with
 * a filter in JSON, either codEmp, codDep or an empty object for all places, and fails on an error
 * answer.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class LocaisPontoPessoalMaisSPTest {

    private static JsonArray locais(String filtro) throws Throwable {
        JsonObject answer = service("LocaisPontoPessoalMaisSP.getLocaisPermitidos", filtro);
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        return answer.getAsJsonArray("locais");
    }

    @Test
    void placeIsIncludedListedChangedAndDeleted() throws Throwable {
        // With the department row present, the listing returns DESCRDEP "Portaria" together with
        // the place.
        update("INSERT INTO TFPDEP (CODDEP, DESCRDEP) VALUES (9130, 'Portaria')");
        service("LocaisPontoPessoalMaisSP.incluiNovoLocal",
                "{\"informacoes\": {\"DESCRICAO\": \"Entrada norte\", \"GEOLOC\": \"-23.55,-46.63\", \"CODEMP\": 9130, \"CODDEP\": 9130, \"RAIO\": 150}}");

        JsonArray daEmpresa = locais("{\"codEmp\": 9130}");
        assertEquals(1, daEmpresa.size());
        JsonObject local = daEmpresa.get(0).getAsJsonObject();
        assertEquals("Portaria", local.get("DESCRDEP").getAsString());
        assertEquals(150, local.get("RAIO").getAsInt());

        // The listed object, with its ID, is sent back whole with RAIO changed from 150 to 300.
        local.addProperty("RAIO", 300);
        service("LocaisPontoPessoalMaisSP.alterarInformacoesLocal", "{\"informacoes\": " + local + "}");
        assertEquals(300, locais("{\"codDep\": 9130}").get(0).getAsJsonObject().get("RAIO").getAsInt());
        assertFalse(locais("{}").isEmpty());

        // The place is deleted by the ID the listing returned.
        service("LocaisPontoPessoalMaisSP.excluiLocal", "{\"informacoes\": {\"ID\": " + local.get("ID").getAsString() + "}}");
        assertEquals(0, locais("{\"codEmp\": 9130}").size());
    }
}
