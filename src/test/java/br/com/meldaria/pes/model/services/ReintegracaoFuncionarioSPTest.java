/*
 * Drives ReintegracaoFuncionarioSP.updFuncionario against the database. One test seeds employee 1
 * of company 9854 with termination data and checks that the call empties that data. The other
 * sends no employee code and checks the error answer.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ReintegracaoFuncionarioSPTest {

    @Test
    void reinstatementClearsTheTerminationData() throws Throwable {
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CODTPR, DTQUITACAO, DIASAVISOPREVIO, REMUNERAMESANT)"
                + " VALUES (9854, 1, 'Ana', 3, DATE '2026-03-01', 30, 2500)");

        JsonObject answer = service("ReintegracaoFuncionarioSP.updFuncionario", "{\"CODEMP\": 9854, \"CODFUNC\": 1}");
        // A successful answer here carries error set to false rather than leaving the key out; the
        // answer text is passed as the failure message.
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());

        Map<String, Object> row = query("SELECT * FROM TFPFUN WHERE CODEMP = 9854 AND CODFUNC = 1").get(0);
        assertNull(row.get("CODTPR"));
        assertNull(row.get("DTQUITACAO"));
        assertNull(row.get("DIASAVISOPREVIO"));
        // signum of 0 accepts a zero of any scale, so both 0 and 0.00 pass, where assertEquals on
        // the BigDecimal itself would not.
        assertEquals(0, ((BigDecimal) row.get("REMUNERAMESANT")).signum());
    }

    @Test
    void missingEmployeeGetsTheErrorAnswer() throws Throwable {
        JsonObject answer = service("ReintegracaoFuncionarioSP.updFuncionario", "{\"CODEMP\": 9854}");
        assertTrue(answer.get("error").getAsBoolean());
        assertTrue(answer.get("errorMsg").getAsString().contains("Funcionário não informado."), answer.toString());
    }
}
