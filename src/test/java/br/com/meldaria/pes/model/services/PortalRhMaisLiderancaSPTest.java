package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

class PortalRhMaisLiderancaSPTest {

    @Test
    void leaderSeesTodaysPunchesOfTheTeamMember() throws Throwable {
        String cpf = "98760000001";
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CPF, SITUACAO) VALUES (9876, 1, 'Líder', :CPF, 1)", "CPF", cpf);
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO) VALUES (9876, 2, 'Liderado', 1)");
        update("INSERT INTO TFPAFDT (CODEMP, CODFUNC, DTMOV, HORA, GEOLOC) VALUES (9876, 2, CURRENT_DATE, 805, '-23.5,-46.6')");
        String token = "sessao9876";
        String hash = new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8))).toString(16);
        update("INSERT INTO TFPLRHSES (TOKEN, CPF, DHCRIACAO, DHULTACESSO) VALUES (:T, :CPF, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)", "T", hash, "CPF", cpf);

        JsonObject answer = service("PortalRhMaisLiderancaSP.getPontosFuncHoje", "{\"sessao\": {\"usuario\": \"" + cpf + "\", \"token\": \"" + token + "\"},"
                + " \"codEmp\": 9876, \"codFunc\": 1, \"codEmpLiderado\": 9876, \"codFuncLiderado\": 2}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        JsonArray pontos = answer.getAsJsonArray("pontos");
        assertEquals(1, pontos.size());
        assertEquals("8:05", pontos.get(0).getAsJsonObject().get("hora").getAsString());
        assertEquals("-23.5,-46.6", pontos.get(0).getAsJsonObject().get("geoloc").getAsString());
    }

    @Test
    void missingSessionGetsTheErrorAnswer() throws Throwable {
        JsonObject answer = service("PortalRhMaisLiderancaSP.getPontosFuncHoje", "{\"sessao\": null, \"codEmp\": 9876, \"codFunc\": 1}");
        assertTrue(answer.get("error").getAsBoolean());
        assertTrue(answer.toString().contains("Sessão inválida!"), answer.toString());
    }
}
