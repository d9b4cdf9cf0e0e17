package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RegistroPreliminarSPTest {

    @Test
    void registrationNumbersAreGeneratedWhereTheCompanySaysSo() throws Throwable {
        update("INSERT INTO TFPEMP (CODEMP, GERAMATRICULA) VALUES (9857, 'A')");
        update("INSERT INTO TFPEMP (CODEMP, GERAMATRICULA) VALUES (9858, 'N')");

        assertTrue(service("RegistroPreliminarSP.getConfigGeracaoMatricula", "{\"CODEMP\": 9857}").get("isGeracaoAutomatica").getAsBoolean());
        assertFalse(service("RegistroPreliminarSP.getConfigGeracaoMatricula", "{\"CODEMP\": 9858}").get("isGeracaoAutomatica").getAsBoolean());
    }
}
