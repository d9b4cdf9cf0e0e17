/*
 * Tests the admission portal service as a newcomer uses it. A pre-registration row and its request
 * are seeded, a portal session is opened by storing the token's hash, and the service is called
 * with that session in the body. The tests cover saving the form and reading it back, saving
 * dependants without touching those of another admission with the same taxpayer number, and the
 * answer when no session is sent.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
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

    /**
     * Taxpayer number for the first test; the dependants test uses its own so the two tests' rows
     * stay apart.
     */
    private static final String CPF = "98630000001";

    /** An open portal session of the newcomer, stored as the portal stores it (the token's SHA-256). */
    private static String sessao(String cpf, String token) throws Exception {
        // Signum 1 keeps the digest positive, and toString(16) writes hex without leading zeros,
        // so the session only matches if the service derives its stored value the same way.
        String hash = new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8))).toString(16);
        update("INSERT INTO TFPLRHSES (TOKEN, CPF, DHCRIACAO, DHULTACESSO) VALUES (:T, :CPF, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)", "T", hash, "CPF", cpf);
        // Returns the session as JSON text to splice into request bodies; it carries the raw
        // token, while the table holds only the hash.
        return "{\"usuario\": \"" + cpf + "\", \"token\": \"" + token + "\"}";
    }

    @Test
    void newcomerSavesTheAdmissionFormAndReadsItBack() throws Throwable {
        update("INSERT INTO TFPREQADM (ID, CPF, NOMEFUNC, CODEMP, DEFICIENTEFISICO, INFOCOTA, CASADOBR, FILHOSBR) VALUES (986301, :CPF, 'Ivo', 9863, 'N', 'N', 'N', 'N')", "CPF", CPF);
        update("INSERT INTO TFPREQ (ID, ORIGEMID, ORIGEMTIPO) VALUES (986301, 986301, 'A')");
        String sessao = sessao(CPF, "sessao9863");

        JsonObject saved = service("PortalRhMaisAdmissaoSP.salvarAdmissao", "{\"sessao\": " + sessao + ", \"anexos\": [], \"ADMISSAO\": {\"codReqAdm\": 986301,"
                + " \"codEmp\": 9863, \"nome\": \"Ivo Souza\", \"cpf\": \"" + CPF + "\", \"celular\": \"(11)98888-7777\", \"deficientefisico\": \"false\", \"infocota\": \"false\"}}");
        assertFalse(saved.get("error").getAsBoolean(), saved.toString());

        JsonObject read = service("PortalRhMaisAdmissaoSP.buscarPreCadastro", "{\"sessao\": " + sessao + "}");
        assertFalse(read.get("error").getAsBoolean(), read.toString());
        JsonObject admissao = read.getAsJsonObject("ADMISSAO");
        assertEquals("Ivo Souza", admissao.get("nome").getAsString());
        // The phone is sent masked and read back as digits only: "(11)98888-7777" becomes
        // "11988887777".
        assertEquals("11988887777", admissao.get("celular").getAsString());
    }

    /** The newcomer has an earlier admission request: saving the dependants of this one keeps the earlier one's. */
    @Test
    void savingTheDependantsKeepsThoseOfAnotherAdmissionWithTheSameCpf() throws Throwable {
        String cpf = "98630000002";
        update("INSERT INTO TFPREQADM (ID, CPF, NOMEFUNC, CODEMP, DEFICIENTEFISICO, INFOCOTA, CASADOBR, FILHOSBR) VALUES (986300, :CPF, 'Ana', 9863, 'N', 'N', 'N', 'N')", "CPF", cpf);
        update("INSERT INTO TFPREQ (ID, ORIGEMID, ORIGEMTIPO) VALUES (986300, 986300, 'A')");
        // A dependant of another admission ID with the same responsible taxpayer number; the save
        // of admission 986300 must not remove it.
        update("INSERT INTO TFPREQADMDPD (IDREQADM, SEQUENCIA, CPFFUNCRESPONSAVEL, NOME) VALUES (986299, 1, :CPF, 'Leo')", "CPF", cpf);

        JsonObject saved = service("PortalRhMaisAdmissaoSP.salvarAdmissao", "{\"sessao\": " + sessao(cpf, "sessao9863b") + ", \"anexos\": [], \"ADMISSAO\": {\"codReqAdm\": 986300,"
                + " \"codEmp\": 9863, \"nome\": \"Ana\", \"cpf\": \"" + cpf + "\", \"deficientefisico\": \"false\", \"infocota\": \"false\", \"dependentes\": [{\"nome\": \"Bia\", \"sexo\": \"F\"}]}}");
        assertFalse(saved.get("error").getAsBoolean(), saved.toString());
        // Exactly one dependant for the saved admission and still one for the other, so the save
        // replaced only its own rows.
        assertEquals(1, query("SELECT NOME FROM TFPREQADMDPD WHERE IDREQADM = 986300").size());
        assertEquals(1, query("SELECT NOME FROM TFPREQADMDPD WHERE IDREQADM = 986299").size());
    }

    @Test
    void missingSessionGetsTheErrorAnswer() throws Throwable {
        // A null session must yield an error answer with the invalid-session message rather than
        // an exception.
        JsonObject answer = service("PortalRhMaisAdmissaoSP.buscarPreCadastro", "{\"sessao\": null}");
        assertTrue(answer.get("error").getAsBoolean());
        assertEquals("Sessão inválida!", answer.get("exceptionMsg").getAsString());
    }
}
