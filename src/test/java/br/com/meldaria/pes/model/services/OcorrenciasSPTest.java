package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Map;

import org.junit.jupiter.api.Test;

class OcorrenciasSPTest {

    @Test
    void recurrenceIsMarkedOnTheRequestAndOnItsOccurrence() throws Throwable {
        Timestamp inicio = Timestamp.valueOf("2033-05-10 00:00:00");
        update("INSERT INTO TFPREQAFAS (ID, CODEMP, CODFUNC, CODHISTOCOR, DTINICOCOR, RECORRENTE, EHAFASTAMENTO) VALUES (9200, 9200, 1, 9200, :INI, 'N', 'S')", "INI", inicio);
        update("INSERT INTO TFPOCO (CODEMP, CODFUNC, NUOCOR, CODHISTOCOR, DTINICOCOR, RECORRENTE) VALUES (9200, 1, 92001, 9200, :INI, 'N')", "INI", inicio);

        JsonObject answer = service("OcorrenciasSP.updateRecorrencia", "{\"RECORRENTE\": true, \"NUREINCID\": 92000, \"ID\": 9200, \"CODEMP\": 9200,"
                + " \"CODFUNC\": 1, \"CODHISTOCOR\": 9200, \"DTINICOCOR\": \"10/05/2033\"}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());

        assertEquals("S", query("SELECT RECORRENTE FROM TFPREQAFAS WHERE ID = 9200").get(0).get("RECORRENTE"));
        Map<String, Object> ocorrencia = query("SELECT RECORRENTE, NUREINCID FROM TFPOCO WHERE CODEMP = 9200 AND NUOCOR = 92001").get(0);
        assertEquals("S", ocorrencia.get("RECORRENTE"));
        assertEquals(0, new BigDecimal(92000).compareTo((BigDecimal) ocorrencia.get("NUREINCID")));
    }
}
