/*
 * Exercises CargaHorariaSP through the service harness. One test seeds schedule 9260 and then
 * adds, step by step, the records that change what getTemLancamento reports. Each of its three
 * checks depends on the rows the earlier steps inserted, so they must stay in this order. The
 * other test checks workday length, with times in HHMM form.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class CargaHorariaSPTest {

    @Test
    void scheduleInUseIsReportedBySourceOfItsEntries() throws Throwable {
        // A single entry row for schedule 9260, so the registered-schedule lookup finds exactly
        // one. The code is sent as a string there and as a number in the calls below.
        update("INSERT INTO TFPHOR (CODCARGAHOR, DIASEM, TURNO, ENTRADA, SAIDA) VALUES (9260, 2, 1, 800, 1700)");
        assertEquals(1, service("CargaHorariaSP.getCargasHorariasCadastradas", "{\"cargaHoraria\": \"9260\"}").getAsJsonArray("cargasHorarias").size());

        // With only TFPHOR rows the schedule has no dependent records, so the answer has error
        // false and an empty message.
        JsonObject livre = service("CargaHorariaSP.getTemLancamento", "{\"cargaHoraria\": 9260}").getAsJsonObject("lancamento");
        assertFalse(livre.get("error").getAsBoolean());
        assertEquals("", livre.get("message").getAsString());

        // A pending ('P') eSocial row for the schedule turns the answer into a warning message
        // while error stays false.
        update("INSERT INTO TFPS1050 (CHAVE, CODCARGAHOR, DTREF, SEQUENCIA, TPAMB, STATUS) VALUES ('9260', 9260, DATE '2026-01-01', 1, '2', 'P')");
        JsonObject pendente = service("CargaHorariaSP.getTemLancamento", "{\"cargaHoraria\": 9260}").getAsJsonObject("lancamento");
        assertFalse(pendente.get("error").getAsBoolean());
        assertTrue(pendente.get("message").getAsString().startsWith("Há eventos pendentes de envio na Central do eSocial"));

        // Once an employee history row in TFPFHO uses the schedule, the answer becomes an error
        // even though the pending TFPS1050 row is still present.
        update("INSERT INTO TFPFHO (CODEMP, CODFUNC, DHALTER, CODCARGAHOR) VALUES (9260, 1, DATE '2026-01-05', 9260)");
        JsonObject usada = service("CargaHorariaSP.getTemLancamento", "{\"cargaHoraria\": 9260}").getAsJsonObject("lancamento");
        assertTrue(usada.get("error").getAsBoolean());
        assertTrue(usada.get("message").getAsString().endsWith("na Carga Horária Histórica."), usada.toString());
    }

    @Test
    void workdayLengthIsTheTimeBetweenEntryAndExitEvenOvernight() throws Throwable {
        // HHMM arithmetic: 08:00 to 17:30 is 9h30, returned as 930. From 22:00 to 06:00 the exit
        // is earlier than the entry, so the count runs past midnight: 2h to midnight plus 6h gives
        // 8h00, returned as 800.
        assertEquals(930, service("CargaHorariaSP.getDuracaoJornada", "{\"ENTRADA\": 800, \"SAIDA\": 1730}").getAsJsonObject("DURACAO").get("DURJORNADAESOCIAL").getAsInt());
        assertEquals(800, service("CargaHorariaSP.getDuracaoJornada", "{\"ENTRADA\": 2200, \"SAIDA\": 600}").getAsJsonObject("DURACAO").get("DURJORNADAESOCIAL").getAsInt());
    }
}
