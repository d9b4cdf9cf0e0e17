package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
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
    void processingWorksOutBothSharesWithTheBenefitFormula() throws Throwable {
        Svc8Data.empresa(8310);
        Svc8Data.funcionario(8310, "Eva Calculo", "83100000001", "eva@exemplo.com");
        update("INSERT INTO TFPREGCALC (CODREGCALC, DESCRICAO, TIPMES) VALUES (8310, 'Regra 8310', 'C')");
        update("UPDATE TFPEMP SET CODPREF = 8310 WHERE CODEMP = 8310");
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO) VALUES (8310, 'Vale 8310', 2)");
        update("INSERT INTO TFPTBE (CODTBE, DESCRICAO, TIPO) VALUES (8310, 'Vale', 1)");
        update("INSERT INTO TFPBEN (CODBEN, DESCRICAO, CODTBE, CODEMP, CODEVENTO, FORMULA) VALUES (8310, 'Vale 8310', 8310, 8310, 8310, :F)",
                "F", "if (EHBEN == \"S\") { return 120.5 } else { return 30 }");
        update("INSERT INTO TFPCBE (CODCBE, CODBEN, REFERENCIA, STATUS) VALUES (8310, 8310, DATE '2026-12-01', 'P')");
        service("BeneficioSP.compilaFormulas", "{}");
        service("CentralBeneficioMaisSP.incluirManual",
                "<serviceRequest><params codcbe=\"8310\" codemp=\"8310\" codfunc=\"1\" codevento=\"8310\"/></serviceRequest>");

        service("CentralBeneficioMaisSP.processar", "{\"registros\": [{\"CODCBE\": 8310}]}");

        JsonObject ben = service("CentralBeneficioMaisSP.getBeneficiarios", "{\"CODCBE\": 8310, \"REFERENCIA\": \"01/12/2026\", \"jsonInfo\": {}}")
                .getAsJsonArray("beneficiarios").get(0).getAsJsonObject();
        assertEquals(120.5, ben.get("VLRBEN").getAsDouble());
        assertEquals(30.0, ben.get("VLREMP").getAsDouble());
    }

    @Test
    void processingWithoutRecordsGetsTheErrorAnswer() throws Throwable {
        // processar refuses an empty list before anything else; the host shows the exception's message
        Throwable e = assertThrows(IllegalArgumentException.class, () -> service("CentralBeneficioMaisSP.processar", "{\"registros\": []}"));
        assertEquals("Deve ser passada benefícios para serem calculados", e.getMessage());
    }
}
