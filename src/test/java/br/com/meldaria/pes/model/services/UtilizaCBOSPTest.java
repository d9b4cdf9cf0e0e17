package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class UtilizaCBOSPTest {

    /** The preference is the global parameter FPUTILIZACBO, put back as it was after the test. */
    @Test
    void preferenceIsReadFromTheParameter() throws Throwable {
        List<Map<String, Object>> antes = query("SELECT INTEIRO FROM TSIPAR WHERE CHAVE = 'FPUTILIZACBO' AND CODUSU = 0");
        update("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('FPUTILIZACBO', 0, 'I', 1)");
        try {
            assertEquals("1", service("UtilizaCBOSP.getPreferenciaUtilizaCBO", "{}").getAsJsonArray("inteiro").get(0).getAsJsonObject().get("INTEIRO").getAsString());
        } finally {
            if (antes.isEmpty()) {
                update("DELETE FROM TSIPAR WHERE CHAVE = 'FPUTILIZACBO' AND CODUSU = 0");
            } else {
                update("UPDATE TSIPAR SET INTEIRO = :I WHERE CHAVE = 'FPUTILIZACBO' AND CODUSU = 0", "I", antes.get(0).get("INTEIRO"));
            }
        }
    }
}
