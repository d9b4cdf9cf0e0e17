package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

class PortalRhMaisAdmissaoSPTest {

    private static final String CPF = "98630000001";

    /** An open portal session of the newcomer, stored as the portal stores it (the token's SHA-256). */
    private static String sessao() throws Exception {
        String token = "sessao9863";
        // BigInteger.toString(16) drops leading zeros, so the hash can have fewer than 64 hex
        // digits. The stored value only matches if the portal formats it the same way.
        String hash = new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8))).toString(16);
        update("INSERT INTO TFPLRHSES (TOKEN, CPF, DHCRIACAO, DHULTACESSO) VALUES (:T, :CPF, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)", "T", hash, "CPF", CPF);
        // The request carries the plain token; only its hash is stored in TFPLRHSES.
        return "{\"usuario\": \"" + CPF + "\", \"token\": \"" + token + "\"}";
    }

    @Test
    void newcomerSavesTheAdmissionFormAndReadsItBack() throws Throwable {
        update("INSERT INTO TFPREQADM (ID, CPF, NOMEFUNC, CODEMP, DEFICIENTEFISICO, INFOCOTA, CASADOBR, FILHOSBR) VALUES (986301, :CPF, 'Ivo', 9863, 'N', 'N', 'N', 'N')", "CPF", CPF);
        // Links request 986301 to admission record 986301 with origin type 'A'.
        update("INSERT INTO TFPREQ (ID, ORIGEMID, ORIGEMTIPO) VALUES (986301, 986301, 'A')");
        String sessao = sessao();

        JsonObject saved = service("PortalRhMaisAdmissaoSP.salvarAdmissao", "{\"sessao\": " + sessao + ", \"anexos\": [], \"ADMISSAO\": {\"codReqAdm\": 986301,"
                + " \"codEmp\": 9863, \"nome\": \"Ivo Souza\", \"cpf\": \"" + CPF + "\", \"celular\": \"(11)98888-7777\", \"deficientefisico\": \"false\", \"infocota\": \"false\"}}");
        assertFalse(saved.get("error").getAsBoolean(), saved.toString());

        JsonObject read = service("PortalRhMaisAdmissaoSP.buscarPreCadastro", "{\"sessao\": " + sessao + "}");
        assertFalse(read.get("error").getAsBoolean(), read.toString());
        JsonObject admissao = read.getAsJsonObject("ADMISSAO");
        assertEquals("Ivo Souza", admissao.get("nome").getAsString());
        // The phone is read back as digits only: "(11)98888-7777" becomes "11988887777".
        assertEquals("11988887777", admissao.get("celular").getAsString());
    }

    @Test
    void missingSessionGetsTheErrorAnswer() throws Throwable {
        JsonObject answer = service("PortalRhMaisAdmissaoSP.buscarPreCadastro", "{\"sessao\": null}");
        assertTrue(answer.get("error").getAsBoolean());
        assertEquals("Sessão inválida!", answer.get("exceptionMsg").getAsString());
    }
}
