package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class CentralBeneficioMaisSPTest {

    @Test
    void employeeSavedInTheFormIsIncludedInTheBenefit() throws Throwable {
        Svc8Data.empresa(8300);
        Svc8Data.funcionario(8300, "Davi Beneficio", "83000000001", "davi@exemplo.com");

        service("CentralBeneficioMaisSP.incluirManual",
                "<serviceRequest><params codcbe=\"8300\" codemp=\"8300\" codfunc=\"1\" codevento=\"8300\" vlrben=\"150.5\"/></serviceRequest>");
        JsonObject repetido = service("CentralBeneficioMaisSP.incluirManual",
                "<serviceRequest><params codcbe=\"8300\" codemp=\"8300\" codfunc=\"1\" codevento=\"8300\" vlrben=\"150.5\"/></serviceRequest>");
        assertEquals("N", repetido.get("incluido").getAsString());

        JsonObject answer = service("CentralBeneficioMaisSP.getBeneficiarios", "{\"CODCBE\": 8300, \"REFERENCIA\": \"01/12/2026\", \"jsonInfo\": {}}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        JsonArray beneficiarios = answer.getAsJsonArray("beneficiarios");
        assertEquals(1, beneficiarios.size());
        JsonObject ben = beneficiarios.get(0).getAsJsonObject();
        assertEquals("Davi Beneficio", ben.get("NOMEFUNC").getAsString());
        assertEquals("Analista 8300", ben.get("DESCRCARGO").getAsString());
        assertEquals(150.5, ben.get("VLRBEN").getAsDouble());
    }

    @Test
    void processingWithoutRecordsGetsTheErrorAnswer() throws Throwable {
        // processar refuses an empty list before anything else; the host shows the exception's message
        Throwable e = assertThrows(IllegalArgumentException.class, () -> service("CentralBeneficioMaisSP.processar", "{\"registros\": []}"));
        assertEquals("Deve ser passada benefícios para serem calculados", e.getMessage());
    }
}
