/*
 * Exercises the schedule-distribution service: each test inserts its company, schedules (TFPCGH,
 * TFPHOR) and employee with SQL, then calls DistribuicaoHorariosSP methods by name and checks the
 * JSON answers or the TFPFHO rows written. One test assigns a single dated schedule, one
 * distributes two schedules over a date range and then ends and trims that distribution, and two
 * check the error answers of bad requests.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class DistribuicaoHorariosSPTest {

    /**
     * Company and employee fragment, spliced into bodies that add their own fields.
     */
    private static final String FUNC = "\"CODEMP\": 9430, \"CODFUNC\": 1";

    /**
     * Lists the employee's schedule changes from 01/11/2026 to 30/11/2026; the one date the first
     * test saves falls in that month.
     */
    private static JsonArray horarios() throws Throwable {
        return service("DistribuicaoHorariosSP.getHorariosFuncSelecionado", "{" + FUNC
                + ", \"DATAINICIAL\": \"01/11/2026\", \"DATAFINAL\": \"30/11/2026\", \"jsonInfo\": {}}").getAsJsonArray("horarios");
    }

    @Test
    void workScheduleIsAssignedListedAndRemoved() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9430, 'Horarios Ltda')");
        update("INSERT INTO TFPCGH (CODCARGAHOR, DESCRCARGAHOR) VALUES (9430, 'Comercial 44h')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM, SITUACAO) VALUES (9430, 1, 'Ana', DATE '2020-01-01', 1)");

        // The second entry has no DHALTER: it alone is rejected with "Data não informada." while
        // the first is still saved, as the single listed row shows.
        JsonObject saved = service("DistribuicaoHorariosSP.insUpdHorarios", "{\"HORARIOS\": [{" + FUNC
                + ", \"DHALTER\": \"10/11/2026\", \"CODCARGAHOR\": 9430}, {" + FUNC + ", \"CODCARGAHOR\": 9430}]}");
        JsonArray erros = saved.getAsJsonArray("erros");
        assertEquals(1, erros.size());
        assertEquals("Data não informada.", erros.get(0).getAsJsonObject().get("MSG").getAsString());

        JsonArray horarios = horarios();
        assertEquals(1, horarios.size());
        assertEquals("10/11/2026", horarios.get(0).getAsJsonObject().get("DHALTER").getAsString());
        assertEquals("Comercial 44h", horarios.get(0).getAsJsonObject().get("DESCRCARGAHOR").getAsString());

        // Removal is keyed by company, employee and date, matching the row saved above.
        service("DistribuicaoHorariosSP.delDistribuicao", "{" + FUNC + ", \"DHALTER\": \"10/11/2026\"}");
        assertEquals(0, horarios().size());
    }

    @Test
    void removalWithoutDateGetsTheErrorAnswer() throws Throwable {
        // Without DHALTER the call fails as a whole, with error true and the text in exceptionMsg,
        // unlike the per-entry erros of insUpdHorarios.
        JsonObject answer = service("DistribuicaoHorariosSP.delDistribuicao", "{\"CODEMP\": 9431, \"CODFUNC\": 1}");
        assertTrue(answer.get("error").getAsBoolean());
        assertEquals("Data não informada.", answer.get("exceptionMsg").getAsString());
    }

    @Test
    void rotatingSchedulesAreDistributedListedEndedAndRemoved() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9617, 'EMP9617')");
        update("INSERT INTO TFPDEP (CODDEP, DESCRDEP) VALUES (9617, 'DEP 9617')");
        update("INSERT INTO TFPCAR (CODCARGO, DESCRCARGO) VALUES (9617, 'CARGO 9617')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, CODDEP, CODCARGO, DISPENSAPONTO, CODSIND, DTADM)"
                + " VALUES (9617, 1, 'ANA', 1, 10, 9617, 9617, 'N', 1, DATE '2020-01-02')");
        update("INSERT INTO TFPCGH (CODCARGAHOR, DESCRCARGAHOR) VALUES (9617, 'COMERCIAL 9617')");
        update("INSERT INTO TFPCGH (CODCARGAHOR, DESCRCARGAHOR) VALUES (9618, 'PLANTAO 9618')");
        update("INSERT INTO TFPHOR (CODCARGAHOR, DIASEM, TURNO, ENTRADA, SAIDA) VALUES (9617, 2, 1, 800, 1200)");
        // This active automatic entry naming schedules 9617 and 9618 is what getFuncionarios later
        // reports as TEMLANCAUT.
        update("INSERT INTO TFPPONLAUT (CODEMP, CODFUNC, SEQUENCIA, CARGAS, DTINI, ATIVO) VALUES (9617, 1, 1, '9617,9618', DATE '2026-11-02', 'S')");
        // The body is left open after SIMULACAO, so the same request runs once with true and once
        // with false.
        String pedido = "{\"HORARIOS\": [{\"CODCARGAHOR\": 9617}, {\"CODCARGAHOR\": 9618}], \"FUNCS\": [{\"CODEMP\": 9617, \"CODFUNC\": 1}],"
                + " \"DATINI\": \"02/11/2026\", \"DATFIM\": \"05/11/2026\", \"SIMULACAO\": ";
        // The range 02/11 to 05/11 gives 4 entries; the first carries 9617, whose TFPHOR row from
        // 800 to 1200 prints as "(8:00, 12:00)", and the second carries 9618.
        JsonArray simulados = service("DistribuicaoHorariosSP.insUpdHorariosDistribuidos", pedido + "true}").getAsJsonArray("HORARIOS");
        assertEquals(4, simulados.size());
        assertEquals("(8:00, 12:00)", simulados.get(0).getAsJsonObject().getAsJsonObject("horario").get("HORARIOS").getAsString());
        assertEquals("PLANTAO 9618", simulados.get(1).getAsJsonObject().getAsJsonObject("horario").get("DESCRCARGAHOR").getAsString());
        // The run with SIMULACAO false leaves one TFPFHO row per day, 4 in all, the last dated
        // 05/11/2026.
        service("DistribuicaoHorariosSP.insUpdHorariosDistribuidos", pedido + "false}");
        String fho = "SELECT CODCARGAHOR FROM TFPFHO WHERE CODEMP = 9617 ORDER BY DHALTER";
        assertEquals(4, query(fho).size());
        assertEquals("05/11/2026", service("DistribuicaoHorariosSP.getDataUltimoLancamento", "{\"funcionario\": {\"CODEMP\": 9617, \"CODFUNC\": 1}}")
                .getAsJsonObject("dataMaxima").get("data").getAsString());
        JsonObject func = service("DistribuicaoHorariosSP.getFuncionarios", "{\"jsonInfo\": {}, \"CODEMP\": 9617}").getAsJsonArray("funcionarios").get(0).getAsJsonObject();
        assertTrue(func.get("TEMLANCAUT").getAsBoolean());
        JsonArray cargas = service("DistribuicaoHorariosSP.getCargasHorarias", "{\"jsonInfo\": {}, \"DHALTER\": \"02/11/2026\"}").getAsJsonArray("cargas");
        // Matching the exact JSON text checks the hours format and that ESCALONAR, left out of the
        // insert, comes back null.
        assertTrue(cargas.toString().contains("{\"CODCARGAHOR\":9617,\"DESCRCARGAHOR\":\"COMERCIAL 9617\",\"ESCALONAR\":null,\"HORARIOS\":\"(8:00, 12:00)\"}"), cargas.toString());
        // getCargasHorariasDH answers the schedules not named in CARGAS, so 9618 is listed and
        // 9617 is not.
        JsonArray outras = service("DistribuicaoHorariosSP.getCargasHorariasDH", "{\"jsonInfo\": {}, \"CARGAS\": [{\"CODCARGAHOR\": 9617}]}").getAsJsonArray("cargas");
        assertTrue(outras.toString().contains("PLANTAO 9618") && !outras.toString().contains("COMERCIAL 9617"), outras.toString());

        // Ending the automatic entry on 03/11 removes the rows after it, 04/11 and 05/11, leaving
        // 2, and sets the entry's ATIVO to 'N'.
        service("DistribuicaoHorariosSP.finalizarLancamentoAutomatico", "{\"funcionario\": {\"CODEMP\": 9617, \"CODFUNC\": 1},"
                + " \"dataTermino\": \"03/11/2026\", \"dataMaxima\": \"05/11/2026\"}");
        assertEquals(2, query(fho).size());
        assertEquals("N", query("SELECT ATIVO FROM TFPPONLAUT WHERE CODEMP = 9617").get(0).get("ATIVO"));
        // A one-day period, 02/11, removes just that row, leaving the one of 03/11.
        service("DistribuicaoHorariosSP.delDistribuicaoPeriodo", "{\"CODEMP\": 9617, \"CODFUNC\": 1, \"DATAINICIAL\": \"02/11/2026\", \"DATAFINAL\": \"02/11/2026\"}");
        assertEquals(1, query(fho).size());
    }

    /** A save that fails answers with the error, not with an empty list of errors as if it had saved. */
    @Test
    void failedSaveAnswersWithTheError() throws Throwable {
        // An empty body must come back with error true.
        assertTrue(service("DistribuicaoHorariosSP.insUpdHorarios", "{}").get("error").getAsBoolean());
        // With FUNCS absent, the answer carries the empty-employee-list message in exceptionMsg.
        JsonObject answer = service("DistribuicaoHorariosSP.insUpdHorariosDistribuidos", "{\"HORARIOS\": [], \"DATINI\": \"01/11/2026\", \"DATFIM\": \"30/11/2026\"}");
        assertEquals("Lista de funcionários não pode ser vazia!", answer.get("exceptionMsg").getAsString(), answer.toString());
    }
}
