package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

class TabelaDeFaixaSPTest {

    private static final String DUPLICA = "{\"answer\": {\"codTab\": 9160, \"refBase\": \"01/01/2033\", \"deReferencia\": \"01/02/2033\", \"ateReferencia\": \"01/03/2033\"}}";

    @Test
    void bandsAreCopiedToTheFollowingReferencesOnlyOnce() throws Throwable {
        Timestamp base = Timestamp.valueOf("2033-01-01 00:00:00");
        update("INSERT INTO TFPFAI (CODTAB, TIPOTAB, REFERENCIA, LIMFAIXA, DESCRTAB, VALOR1) VALUES (9160, 'I', :REF, 2000, 'INSS 9160', 7.5)", "REF", base);
        update("INSERT INTO TFPFAI (CODTAB, TIPOTAB, REFERENCIA, LIMFAIXA, DESCRTAB, VALOR1) VALUES (9160, 'I', :REF, 4000, 'INSS 9160', 9)", "REF", base);

        JsonObject copied = service("TabelaDeFaixaSP.duplicaValores", DUPLICA);
        assertFalse(copied.get("error").getAsBoolean(), copied.toString());
        assertFalse(copied.has("errorReferencia"), copied.toString());
        assertEquals(2, query("SELECT LIMFAIXA FROM TFPFAI WHERE CODTAB = 9160 AND REFERENCIA = :REF", "REF", Timestamp.valueOf("2033-03-01 00:00:00")).size());
        assertEquals(0, new BigDecimal("9").compareTo((BigDecimal) query("SELECT VALOR1 FROM TFPFAI WHERE CODTAB = 9160 AND REFERENCIA = :REF AND LIMFAIXA = 4000",
                "REF", Timestamp.valueOf("2033-02-01 00:00:00")).get(0).get("VALOR1")));

        JsonObject again = service("TabelaDeFaixaSP.duplicaValores", DUPLICA);
        assertTrue(again.get("errorReferencia").getAsString().contains("02/2033, 03/2033"), again.toString());
        assertEquals(6, query("SELECT LIMFAIXA FROM TFPFAI WHERE CODTAB = 9160").size());
    }
}
