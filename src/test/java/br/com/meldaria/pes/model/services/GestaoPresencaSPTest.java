package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonArray;

import org.junit.jupiter.api.Test;

class GestaoPresencaSPTest {

    @Test
    void monthsWithClockPunchesComeNewestFirst() throws Throwable {
        for (String dia : new String[] { "2026-10-05", "2026-11-05", "2026-11-06" }) {
            update("INSERT INTO TFPRPO (CODEMP, CODFUNC, DTMOV, ENTRADA1) VALUES (9510, 1, :D, 800)", "D", java.sql.Date.valueOf(dia));
        }
        JsonArray meses = service("GestaoPresencaSP.getMesesComPontosPorFuncionario", "{\"codEmp\": 9510, \"codFunc\": 1, \"qtdMeses\": 3}")
                .getAsJsonArray("meses");
        assertEquals(2, meses.size());
        assertEquals("11/2026", meses.get(0).getAsJsonObject().get("value").getAsString());
        assertEquals("01/10/2026", meses.get(1).getAsJsonObject().get("data").getAsString());
    }
}
