/*
 * Tests for undoing employee transfers from company 9740 to company 9741 through the RequisicoesSP
 * services. A one-time setup inserts both companies, one job role and one department. Each test
 * then inserts its own origin row, and usually a destination row that points back to it through
 * CODEMPORIG and CODFUNCORIG. Each test uses its own employee codes, so rows from different tests
 * do not meet. The tests cover the listing of transferred employees, a successful undo, an undo
 * refused because the destination has payroll, and the undo of a transfer recorded only as a
 * destination CNPJ.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Undoing transfers through RequisicoesSP: from company 9740 to company 9741. */
class RequisicoesSPTransferenciaTest {

    /**
     * Origin template: a dismissed employee of 9740 (situation 8) with dismissal date and FGTS
     * leave fields set, which the undo is expected to clear; :F is the employee code and :N the
     * name.
     */
    private static final String ORIGEM = "INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, DTDEM, AFASTFGTS, CAUSAAFAST, CODCARGO, CODDEP, DTADM) "
            + "VALUES (9740, :F, :N, 8, DATE '2026-11-30', 'N2', '5', 9740, 9740, DATE '2020-01-01')";
    /**
     * Destination template: the same person at 9741, active, admitted and transferred the day
     * after the origin's dismissal; :O must be the origin's CODFUNC so the undo can find the row
     * to reactivate.
     */
    private static final String DESTINO = "INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, CODCARGO, CODDEP, DTADM, "
            + "DTTRANSFERENCIA, CODEMPORIG, CODFUNCORIG, PRIMEMPREGO) VALUES (9741, :F, :N, 1, 9740, 9740, DATE '2026-12-01', DATE '2026-12-01', 9740, :O, 'T')";

    /**
     * Runs once for the whole class, so the company, role and department rows are inserted a
     * single time and shared by every test.
     */
    @BeforeAll
    static void empresas() throws Exception {
        update("INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL, NOMEFANTASIA) VALUES (9740, 'Origem Ltda', 'Origem')");
        update("INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL, NOMEFANTASIA) VALUES (9741, 'Destino Ltda', 'Destino')");
        update("INSERT INTO TFPCAR (CODCARGO, DESCRCARGO) VALUES (9740, 'MOTORISTA')");
        update("INSERT INTO TFPDEP (CODDEP, DESCRDEP) VALUES (9740, 'LOGISTICA')");
    }

    /**
     * Reads only the three fields the undo changes; get(0) fails the test if the employee row is
     * missing.
     */
    private static Map<String, Object> funcionario(int codEmp, int codFunc) throws Exception {
        return query("SELECT SITUACAO, DTDEM, AFASTFGTS FROM TFPFUN WHERE CODEMP = :E AND CODFUNC = :F", "E", codEmp, "F", codFunc).get(0);
    }

    @Test
    void transferredEmployeesOfTheDestination() throws Throwable {
        update(ORIGEM, "F", 1, "N", "Rui Listado");
        update(DESTINO, "F", 11, "N", "Rui Listado", "O", 1);
        // The employee is searched by CODFUNC in FUNCS, because rows that other tests leave in
        // company 9741 can be listed as well.
        JsonArray funcs = service("RequisicoesSP.desfazerTransLoadFuncionarios", "{\"CODEMP\": 9741, \"jsonInfo\": {}}").getAsJsonArray("FUNCS");
        JsonObject rui = RequisicoesSPConsultasTest.item(funcs, "CODFUNC", "11");
        // The department comes from CODDEP 9740 resolved to its description, and the company from
        // the destination's trade name rather than its legal name.
        assertEquals("LOGISTICA", rui.get("DEPARTAMENTO").getAsString(), funcs.toString());
        assertEquals("Destino", rui.get("NOMEEMPRESA").getAsString());
    }

    @Test
    void undoneTransferReactivatesTheOriginAndDeletesTheDestination() throws Throwable {
        update(ORIGEM, "F", 2, "N", "Sara Volta");
        update(DESTINO, "F", 12, "N", "Sara Volta", "O", 2);
        // A history row in situation 8 for the origin; the undo is expected to set it back to 1 as
        // well.
        update("INSERT INTO TFPHFU (CODEMP, CODFUNC, REFERENCIA, SITUACAO) VALUES (9740, 2, DATE '2026-11-01', 8)");
        JsonObject answer = service("RequisicoesSP.desfazerTransferencia", "{\"CODEMP\": 9741, \"CODFUNC\": 12}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        assertEquals(0, answer.getAsJsonArray("REQS").size());
        Map<String, Object> origem = funcionario(9740, 2);
        assertEquals(1, ((Number) origem.get("SITUACAO")).intValue(), origem.toString());
        assertNull(origem.get("DTDEM"));
        assertNull(origem.get("AFASTFGTS"));
        assertEquals(1, ((Number) query("SELECT SITUACAO FROM TFPHFU WHERE CODEMP = 9740 AND CODFUNC = 2").get(0).get("SITUACAO")).intValue());
        // The destination employee row is deleted, not merely deactivated.
        assertTrue(query("SELECT 1 FROM TFPFUN WHERE CODEMP = 9741 AND CODFUNC = 12").isEmpty());
    }

    @Test
    void transferIsNotUndoneWhenTheDestinationHasPayroll() throws Throwable {
        update(ORIGEM, "F", 3, "N", "Tito Folha");
        update(DESTINO, "F", 13, "N", "Tito Folha", "O", 3);
        // A single payroll base row at the destination is enough to block the undo.
        update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA) VALUES (9741, 13, DATE '2026-12-01', 'N')");
        JsonObject answer = service("RequisicoesSP.desfazerTransferencia", "{\"CODEMP\": 9741, \"CODFUNC\": 13}");
        assertTrue(answer.get("error").getAsBoolean());
        assertTrue(answer.get("exceptionMsg").getAsString().contains("possui folhas calculas na empresa de destino"), answer.toString());
        // The refused undo leaves the destination employee in place.
        assertEquals(1, query("SELECT 1 FROM TFPFUN WHERE CODEMP = 9741 AND CODFUNC = 13").size());
    }

    @Test
    void transferMadeOutsideTheSystemIsUndoneOnTheEmployee() throws Throwable {
        update(ORIGEM, "F", 4, "N", "Ugo Externo");
        // Only the destination CNPJ marks this transfer; no destination employee row exists.
        update("UPDATE TFPFUN SET CNPJDESTTRANSF = '11222333000181' WHERE CODEMP = 9740 AND CODFUNC = 4");
        service("RequisicoesSP.desfazerTransferenciaDeForaDoSistema", "{\"CODEMP\": 9740, \"CODFUNC\": 4}");
        Map<String, Object> func = funcionario(9740, 4);
        assertEquals(1, ((Number) func.get("SITUACAO")).intValue(), func.toString());
        assertNull(func.get("DTDEM"));
        // The undo also clears the CNPJ on the same employee row.
        assertTrue(query("SELECT 1 FROM TFPFUN WHERE CODEMP = 9740 AND CODFUNC = 4 AND CNPJDESTTRANSF IS NULL").size() == 1);
    }
}
