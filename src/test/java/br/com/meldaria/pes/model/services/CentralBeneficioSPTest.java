package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class CentralBeneficioSPTest {

    private static JsonObject calculo(int codCbe) throws Throwable {
        for (JsonElement e : service("CentralBeneficioSP.getBenCalc", "{\"ehMult\": false, \"jsonInfo\": {}}").getAsJsonArray("beneficios")) {
            if (e.getAsJsonObject().get("CODCBE").getAsInt() == codCbe) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    void pendingBenefitCalculationIsListedAndDeleted() throws Throwable {
        update("INSERT INTO TFPBEN (CODBEN, DESCRICAO) VALUES (9360, 'Vale alimentacao 9360')");
        update("INSERT INTO TFPCBE (CODCBE, CODBEN, REFERENCIA, STATUS) VALUES (9360, 9360, DATE '2026-03-01', 'PE')");

        JsonObject calc = calculo(9360);
        assertEquals("Vale alimentacao 9360", calc.get("DESCRICAO").getAsString());
        assertEquals("03/2026", calc.get("REFERENCIA").getAsString());

        assertFalse(service("CentralBeneficioSP.excluirCalculoPendente", "{\"codcbe\": 9360}").get("error").getAsBoolean());
        assertTrue(query("SELECT CODCBE FROM TFPCBE WHERE CODCBE = 9360").isEmpty());
    }

    @Test
    void concludedCalculationIsNotDeleted() throws Throwable {
        update("INSERT INTO TFPCBE (CODCBE, REFERENCIA, STATUS) VALUES (9361, DATE '2026-03-01', 'CO')");
        JsonObject answer = service("CentralBeneficioSP.excluirCalculoPendente", "{\"codcbe\": 9361}");
        assertTrue(answer.get("error").getAsBoolean());
        assertTrue(answer.get("errorMsg").getAsString().endsWith("Não é possivel excluir um cálculo de benefício concluído"), answer.toString());
        assertEquals(1, query("SELECT CODCBE FROM TFPCBE WHERE CODCBE = 9361").size());
    }
}
