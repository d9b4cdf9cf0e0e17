/*
 * Tests linking an employee's Telegram chat. A portal session registers the phone on the
 * employee's login record. registraTelegramId then finds the employee by that phone, given in
 * international form, and stores the chat id on the employee. An unknown phone gets an error
 * answer.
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

class TelegramSPTest {

    @Test
    void phoneGivenInThePortalLinksTheTelegramChat() throws Throwable {
        String cpf = "98650000001";
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CPF, SITUACAO, VINCULO) VALUES (9865, 1, 'Lia', :CPF, 1, 10)", "CPF", cpf);
        update("INSERT INTO TFPLRH (CPF) VALUES (:CPF)", "CPF", cpf);
        String token = "sessao9865";
        // The session row keeps the SHA-256 of the token as BigInteger hex text, while the request
        // sends the plain token.
        String hash = new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8))).toString(16);
        update("INSERT INTO TFPLRHSES (TOKEN, CPF, DHCRIACAO, DHULTACESSO) VALUES (:T, :CPF, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)", "T", hash, "CPF", cpf);

        // The session's user is the CPF, which ties the request to the login record and the
        // employee.
        service("TelegramSP.registraFuncionario", "{\"sessao\": {\"usuario\": \"" + cpf + "\", \"token\": \"" + token + "\"},"
                + " \"codEmp\": 9865, \"codFunc\": 1, \"phone\": \"11 98650 0001\"}");
        assertEquals("11 98650 0001", query("SELECT CELULAR FROM TFPLRH WHERE CPF = :CPF", "CPF", cpf).get(0).get("CELULAR"));

        // The phone arrives as +55 followed by digits only, unlike the stored '11 98650 0001', and
        // the employee is still expected to be found.
        JsonObject answer = service("TelegramSP.registraTelegramId", "{\"id\": 98651, \"phone\": \"+5511986500001\", \"name\": \"Lia\"}");
        assertFalse(answer.get("isError").getAsBoolean(), answer.toString());
        assertEquals("98651", query("SELECT TELEGRAMID FROM TFPFUN WHERE CODEMP = 9865").get(0).get("TELEGRAMID").toString());
    }

    @Test
    void unknownPhoneGetsTheErrorAnswer() throws Throwable {
        JsonObject answer = service("TelegramSP.registraTelegramId", "{\"id\": 98652, \"phone\": \"+5511986509999\", \"name\": \"Ninguém\"}");
        assertTrue(answer.get("isError").getAsBoolean());
        assertEquals("Nenhum funcionário encontrado com este número de celular", answer.get("message").getAsString());
    }
}
