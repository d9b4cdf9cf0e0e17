/*
 * Runs the eSocial pending-event notice job once and checks the notification it writes. The
 * FPGERANOTFEVT parameter holds user code 9873 as text, and the user and one pending S-2205 row
 * for company 9873 are seeded. After the job, exactly one TFPNOTIFIC row exists for that user.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.job;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PendenciasEsocialAvisoJobTest {

    @Test
    void usersNamedInTheParameterAreToldOfPendingEvents() throws Throwable {
        // The parameter row itself has CODUSU 0; the user to notify is named in its TEXTO value.
        update("INSERT INTO TSIPAR (CHAVE, TIPO, TEXTO, CODUSU) VALUES ('FPGERANOTFEVT', 'T', '9873', 0)");
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC) VALUES (9873, 'ESOCIAL', 9873, 1)");
        update("INSERT INTO TFPSPEN (ID, CODEMP, CHAVE, EVENTO, REFERENCIA, STATUS) VALUES (987301, 9873, '9873|1', 'S-2205', DATE '2026-05-01', 'P')");

        job("PendenciasEsocialAvisoJob");

        List<Map<String, Object>> avisos = query("SELECT TITLE, CONTEUDO FROM TFPNOTIFIC WHERE CODUSU = 9873");
        assertEquals(1, avisos.size());
        assertEquals("Notificação eSocial", avisos.get(0).get("TITLE"));
        String conteudo = String.valueOf(avisos.get(0).get("CONTEUDO"));
        // Only the text's start and the presence of an S-2205 entry are checked, not the full
        // layout of the content.
        assertTrue(conteudo.startsWith("Eventos pendentes: 3"), conteudo);
        assertTrue(conteudo.contains("S-2205: "), conteudo);
    }
}
