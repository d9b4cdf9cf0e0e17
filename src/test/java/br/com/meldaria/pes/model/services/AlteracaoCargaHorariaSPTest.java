/*
 * Drives the schedule-change service with JSON requests and checks both its answers and the rows
 * it leaves. One flow saves a change for chosen employees, reads it back through the list and
 * detail calls, and deletes it; the detail and delete calls are keyed by the returned sequence.
 * Other tests cover a day swap between two employees, a single-employee change with its employee
 * lookup, and refused requests. turnos seeds a company with two employees on different schedules,
 * and turno reads back which schedule an employee holds on a given day.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class AlteracaoCargaHorariaSPTest {

    /**
     * This list request for company 9250, type 3 is reused to see one change before the delete and
     * none after it.
     */
    private static final String LISTA = "{\"CODEMP\": 9250, \"TIPTROCA\": 3, \"jsonInfo\": {}}";

    @Test
    void employeeScheduleChangeIsSavedListedAndDeleted() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9250, 'Empresa Jornada')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM, SITUACAO) VALUES (9250, 1, 'Rita Turno', DATE '2025-01-02', 1)");
        update("INSERT INTO TFPCGH (CODCARGAHOR, DESCRCARGAHOR) VALUES (9250, 'Turno 9250')");

        JsonObject salvo = service("AlteracaoCargaHorariaSP.insUpdAlteracaoCargaHorariaFuncsEscolhidos", "{\"CODEMP\": 9250, \"TIPTROCA\": 3,"
                + " \"CODCARGAHOR\": 9250, \"DTINI\": \"01/03/2026\", \"DTFIM\": \"31/03/2026\", \"OBSERVACAO\": \"Troca de turno\", \"FUNCS\": [{\"CODFUNC\": 1}]}");
        assertFalse(salvo.get("error").getAsBoolean(), salvo.toString());
        // The save answer carries the sequence of the new change. Together with company, type and
        // start date it forms the key for the detail and delete calls.
        String seq = salvo.get("sequencia").getAsString();

        JsonArray trocas = service("AlteracaoCargaHorariaSP.getAllAlteracaoCargaHoraria", LISTA).getAsJsonArray("alteracaoCargaHoraria");
        assertEquals(1, trocas.size(), trocas.toString());
        JsonObject troca = trocas.get(0).getAsJsonObject();
        assertEquals("Turno 9250", troca.get("DESCRCARGAHOR").getAsString());
        assertEquals("Rita Turno", troca.get("NOMEFUNC").getAsString());
        assertEquals("31/03/2026", troca.get("DTFIM").getAsString());

        // The same key is sent to detail and to delete, so the delete removes exactly the change
        // just read back.
        String chave = "{\"CODEMP\": 9250, \"TIPTROCA\": 3, \"SEQUENCIA\": " + seq + ", \"DTINI\": \"01/03/2026\", \"jsonInfo\": {}}";
        JsonArray detalhe = service("AlteracaoCargaHorariaSP.getDetailAlteracaoCargaHoraria", chave).getAsJsonArray("alteracaoCargaHorariaDetail");
        assertEquals("Troca de turno", detalhe.get(0).getAsJsonObject().get("OBSERVACAO").getAsString());

        assertFalse(service("AlteracaoCargaHorariaSP.delCargaHoraria", chave).get("error").getAsBoolean());
        assertEquals(0, service("AlteracaoCargaHorariaSP.getAllAlteracaoCargaHoraria", LISTA).getAsJsonArray("alteracaoCargaHoraria").size());
    }

    @Test
    void deletingWithoutACompanyGetsTheErrorAnswer() throws Throwable {
        // With CODEMP absent, the answer must set the error flag and give this exact message
        // naming the missing field.
        JsonObject answer = service("AlteracaoCargaHorariaSP.delCargaHoraria", "{\"TIPTROCA\": 3, \"DTINI\": \"01/03/2026\"}");
        assertEquals(true, answer.get("error").getAsBoolean());
        assertEquals("#Não foi possível# Excluir o registro.<br><br> Motivo: CODEMP não informado.", answer.get("errorMsg").getAsString());
    }

    /**
     * Schedule codes are emp*10 and emp*10+1. For 9030 that is 90300 ("Turno A") for employee 1
     * and 90301 ("Turno B") for employee 2, both from the same day.
     */
    private static void turnos(int emp) throws Exception {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (:E, 'Jornada')", "E", emp);
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM, SITUACAO, VINCULO) VALUES (:E, 1, 'Ana Turno', DATE '2025-01-02', 1, 10), "
                + "(:E, 2, 'Bia Turno', DATE '2025-01-02', 1, 10)", "E", emp);
        // The bound value here is emp*10, so :E stands for a schedule code in this statement, not
        // the company.
        update("INSERT INTO TFPCGH (CODCARGAHOR, DESCRCARGAHOR) VALUES (:E, 'Turno A'), (:E + 1, 'Turno B')", "E", emp * 10);
        update("INSERT INTO TFPFHO (CODEMP, CODFUNC, DHALTER, CODCARGAHOR) VALUES (:E, 1, DATE '2025-01-02', :C), (:E, 2, DATE '2025-01-02', :C + 1)",
                "E", emp, "C", emp * 10);
    }

    /**
     * DHALTER is matched at midnight of the given day. If there is no row for that day, get(0) on
     * the empty result throws IndexOutOfBoundsException.
     */
    private static Object turno(int emp, int func, String dia) throws Exception {
        return ((Number) query("SELECT CODCARGAHOR FROM TFPFHO WHERE CODEMP = :E AND CODFUNC = :F AND DHALTER = :D", "E", emp, "F", func,
                "D", java.sql.Timestamp.valueOf(dia + " 00:00:00")).get(0).get("CODCARGAHOR")).intValue();
    }

    @Test
    void twoEmployeesSwapTheirSchedulesForADay() throws Throwable {
        turnos(9030);
        // Each entry carries the employee's own schedule. The assertions expect the start day to
        // hold the other employee's schedule (1 gets 90301, 2 gets 90300) and the end day to hold
        // each one's own schedule again.
        service("AlteracaoCargaHorariaSP.insertORUpdateTipo2TFPHFO", "{\"CODEMP\": 9030, \"TIPTROCA\": 2, \"DTINI\": \"02/03/2026\", \"DTFIM\": \"03/03/2026\","
                + " \"FUNCS\": [{\"CODFUNC\": 1, \"CODCARGAHOR\": 90300}, {\"CODFUNC\": 2, \"CODCARGAHOR\": 90301}]}");
        assertEquals(90301, turno(9030, 1, "2026-03-02"));
        assertEquals(90300, turno(9030, 2, "2026-03-02"));
        assertEquals(90300, turno(9030, 1, "2026-03-03"));
        assertEquals(90301, turno(9030, 2, "2026-03-03"));
        // A request with TIPTROCA 1 is refused with this exceptionMsg, even when FUNCS is empty.
        assertEquals("Tipo esperado era 2 (Alteração de Dias entre funcionários)", service("AlteracaoCargaHorariaSP.insertORUpdateTipo2TFPHFO",
                "{\"CODEMP\": 9030, \"TIPTROCA\": 1, \"DTINI\": \"02/03/2026\", \"FUNCS\": []}").get("exceptionMsg").getAsString());
    }

    @Test
    void oneEmployeeChangeIsSavedListedAndDeleted() throws Throwable {
        turnos(9031);
        // Employee 1 moves to 90311, which is "Turno B" for company 9031.
        JsonObject salvo = service("AlteracaoCargaHorariaSP.insUpdAlteracaoCargaHorariaFuncEscolhido", "{\"CODEMP\": 9031, \"TIPTROCA\": 1, \"DTINI\": \"10/03/2026\","
                + " \"DTFIM\": \"12/03/2026\", \"OBSERVACAO\": \"Troca 9031\", \"FUNCS\": [{\"CODFUNC\": 1, \"CODCARGAHOR\": 90311}]}");
        assertFalse(salvo.get("error").getAsBoolean(), salvo.toString());
        assertEquals("Troca 9031", query("SELECT OBSERVACAO FROM TFPPONTCF WHERE CODEMP = 9031 AND CODFUNC = 1").get(0).get("OBSERVACAO"));
        // The dates list gives CODEMP as a string, so the match looks for the quoted value.
        assertTrue(service("AlteracaoCargaHorariaSP.getDatasExistentes", "{\"jsonInfo\": {}}").getAsJsonArray("datas").toString().contains("\"CODEMP\":\"9031\""));

        // With FUNCS naming employee 2, the answer must hold exactly one employee, showing "Turno
        // B", the schedule turnos gave employee 2.
        JsonArray livres = service("AlteracaoCargaHorariaSP.getFuncionarios", "{\"CODEMP\": 9031, \"DTINI\": \"10/03/2026\", \"FUNCS\": [{\"CODFUNC\": 2}], \"jsonInfo\": {}}")
                .getAsJsonArray("funcionarios");
        assertEquals(1, livres.size(), livres.toString());
        assertEquals("Turno B", livres.get(0).getAsJsonObject().get("DESCRCARGAHOR").getAsString());

        // Deleting by company, employee and start date must leave no TFPPONTCF row for the
        // company.
        service("AlteracaoCargaHorariaSP.delAlteracaoCargaHorariaFuncSelecionado", "{\"CODEMP\": 9031, \"CODFUNC\": 1, \"DTINI\": \"10/03/2026\"}");
        assertTrue(query("SELECT 1 FROM TFPPONTCF WHERE CODEMP = 9031").isEmpty());
        // A save without OBSERVACAO is refused with this exceptionMsg.
        assertEquals("Observação não informada.", service("AlteracaoCargaHorariaSP.insUpdAlteracaoCargaHorariaFuncEscolhido", "{\"CODEMP\": 9031, \"TIPTROCA\": 1,"
                + " \"DTINI\": \"10/03/2026\", \"FUNCS\": [{\"CODFUNC\": 1}]}").get("exceptionMsg").getAsString());
    }

    @Test
    void swapWithOneEmployeeIsRefusedAndWritesNothing() throws Throwable {
        turnos(9252);
        // A swap with only one employee must return the error flag. TFPFHO must still hold just
        // the two rows turnos wrote, proving nothing was written.
        JsonObject answer = service("AlteracaoCargaHorariaSP.insertORUpdateTipo2TFPHFO", "{\"CODEMP\": 9252, \"TIPTROCA\": 2, \"DTINI\": \"02/03/2026\","
                + " \"FUNCS\": [{\"CODFUNC\": 1, \"CODCARGAHOR\": 92521}]}");
        assertTrue(answer.get("error").getAsBoolean(), answer.toString());
        assertEquals(2, query("SELECT 1 FROM TFPFHO WHERE CODEMP = 9252").size());
    }
}
