package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.job;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AvisosJobTest {

    /** The job's code waits 60 s after each run. */
    @Test
    void withThePortalProductOldNoticesAndThoseOfInactiveEmployeesAreDropped() throws Throwable {
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO) VALUES (9295, 1, 'ATIVO', 1), (9295, 2, 'DEMITIDO', 0)");
        Timestamp hoje = Timestamp.valueOf(LocalDate.now().atStartOfDay());
        Timestamp antigo = Timestamp.valueOf(LocalDate.now().minusDays(40).atStartOfDay());
        update("INSERT INTO TFPGESAVI (CODEMP, CODFUNC, DTCRIACAO, MOTIVO, TIPO) VALUES (9295, 1, :H, 'recente', 'P'), (9295, 1, :A, 'antigo', 'P'),"
                + " (9295, 2, :H, 'demitido', 'P')", "H", hoje, "A", antigo);
        update("INSERT INTO TCSPSC (CODPROD, SITPROD) VALUES (30806, 'A')");
        try {
            assertEquals("1", job("AvisosJob").get("status").getAsString());
        } finally {
            update("DELETE FROM TCSPSC WHERE CODPROD = 30806");
        }
        List<Map<String, Object>> avisos = query("SELECT MOTIVO FROM TFPGESAVI WHERE CODEMP = 9295");
        assertEquals(1, avisos.size(), avisos.toString());
        assertEquals("recente", avisos.get(0).get("MOTIVO"));
    }
}
