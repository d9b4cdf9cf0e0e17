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

/**
 * Tests the absences service for a single employee per company: posting an absence day, listing it
 * with its hours, deleting it, posting a restitution, refusing a range that crosses months, and
 * reading the absence and restitution events from parameters. Each company gets its own employee
 * and workload code (9121, 9122, 9123), so that the `FaltasSP` calls see only this test's rows.
 */
class FaltasSPTest {

    /**
     * This is a JSON fragment rather than a whole object: it is placed inside the braces of each
     * request to name employee 1 of company 9121.
     */
    private static final String FUNC = "\"codEmp\": 9121, \"codFunc\": 1";

    /**
     * Lists the absences of the `FUNC` employee, taken from `registros`.
     */
    private static JsonArray faltas() throws Throwable {
        return service("FaltasSP.getFaltasFunc", "{" + FUNC + "}").getAsJsonArray("registros");
    }

    @Test
    void absenceIsPostedListedAndDeleted() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, CODEMPMATRIZ) VALUES (:E, :N, :E)", "E", 9121, "N", "Faltas Ltda");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, USADOESOCIAL, DIAAPURAPONTO) VALUES (:E, 'S', 'S', 1)", "E", 9121);
        // Employee 1 follows workload 9121. Its schedule row for the weekday gives the length of
        // the absent day.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM, CODCARGAHOR) VALUES (9121, 1, 'Ana', DATE '2020-01-01', 9121)");
        // 5 March 2024 is a Tuesday (DIASEM 3): an 8-hour day.
        update("INSERT INTO TFPHOR (CODCARGAHOR, DIASEM, TURNO, DURJORNADAESOCIAL) VALUES (9121, 3, 1, 800)");
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, UNIDADE, VLREVENTO) VALUES (9121, 'Faltas', '2', 'D', 0)");

        // tipReg -1 posts an absence for a single day. `podeLancarFaltas` being true means it was
        // accepted.
        JsonObject posted = service("FaltasSP.lancarFaltas", "{" + FUNC + ", \"faltas\": {\"referencia\": \"01/03/2024\", \"tipReg\": -1,"
                + " \"dtInicio\": \"05/03/2024\", \"dtFim\": \"05/03/2024\", \"codEvento\": 9121, \"perdeDSR\": \"S\", \"suspDisciplinar\": \"N\"}}");
        assertTrue(posted.get("podeLancarFaltas").getAsBoolean(), posted.toString());

        JsonArray faltas = faltas();
        assertEquals(1, faltas.size());
        JsonObject falta = faltas.get(0).getAsJsonObject();
        assertEquals("05/03/2024", falta.get("DTFALTA").getAsString());
        // The 8.0 hours come from DURJORNADAESOCIAL 800 on the DIASEM 3 row.
        assertEquals(8.0, falta.get("HORAS").getAsDouble());
        // EXISTEFOLHA is false because no payroll was built for that month.
        assertFalse(falta.get("EXISTEFOLHA").getAsBoolean());

        // The day to delete is given as "yyyy-MM-dd HH:mm:ss", not the dd/MM/yyyy format used to
        // post it.
        service("FaltasSP.deleteFaltaFuncioario", "{" + FUNC + ", \"dataFalta\": \"2024-03-05 00:00:00\"}");
        assertEquals(0, faltas().size());
    }

    /** A restitution posted as a range keeps the event's hours on its movement (1 March 2024, the reference, is an 8-hour Friday). */
    @Test
    void restitutionOverARangeKeepsTheEventHours() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, CODEMPMATRIZ) VALUES (:E, :N, :E)", "E", 9123, "N", "Faltas Tres Ltda");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, USADOESOCIAL, DIAAPURAPONTO) VALUES (:E, 'S', 'S', 1)", "E", 9123);
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM, CODCARGAHOR) VALUES (9123, 1, 'Davi', DATE '2020-01-01', 9123)");
        // The Tuesday row (DIASEM 3) covers the absence date and the Friday row (DIASEM 6) covers
        // the reference date.
        update("INSERT INTO TFPHOR (CODCARGAHOR, DIASEM, TURNO, DURJORNADAESOCIAL) VALUES (9123, 3, 1, 800)");
        update("INSERT INTO TFPHOR (CODCARGAHOR, DIASEM, TURNO, DURJORNADAESOCIAL) VALUES (9123, 6, 1, 800)");
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, UNIDADE, VLREVENTO) VALUES (9123, 'Faltas 9123', '2', 'D', 0)");
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, UNIDADE, VLREVENTO) VALUES (9124, 'Restituicao 9124', '1', 'D', 0)");
        // A shared fragment that leaves the object open, so that each call appends its own tipReg
        // and codEvento and closes it.
        String falta = ", \"faltas\": {\"referencia\": \"01/03/2024\", \"dtInicio\": \"05/03/2024\", \"dtFim\": \"05/03/2024\", \"perdeDSR\": \"N\", \"suspDisciplinar\": \"N\", ";

        // The absence is posted first, then the same day is posted again with tipReg 1 as a
        // restitution under event 9124.
        service("FaltasSP.lancarFaltas", "{\"codEmp\": 9123, \"codFunc\": 1" + falta + "\"tipReg\": -1, \"codEvento\": 9123}}");
        JsonObject restituida = service("FaltasSP.lancarFaltas", "{\"codEmp\": 9123, \"codFunc\": 1" + falta + "\"tipReg\": 1, \"codEvento\": 9124}}");
        assertTrue(restituida.get("podeLancarFaltas").getAsBoolean(), restituida.toString());
        // The restitution's movement keeps INDICEHORA 8.0, the hours of the event.
        assertEquals(8.0, ((Number) query("SELECT INDICEHORA FROM TFPMOV WHERE CODEMP = 9123 AND CODEVENTO = 9124").get(0).get("INDICEHORA")).doubleValue());
    }

    @Test
    void absenceAcrossTwoMonthsGetsTheErrorAnswer() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, CODEMPMATRIZ) VALUES (:E, :N, :E)", "E", 9122, "N", "Faltas Dois Ltda");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, USADOESOCIAL, DIAAPURAPONTO) VALUES (:E, 'S', 'S', 1)", "E", 9122);
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM) VALUES (9122, 1, 'Caio', DATE '2020-01-01')");
        // The range from 30/01/2024 to 02/02/2024 spans two months, so an error answer is expected
        // instead of a posting.
        JsonObject answer = service("FaltasSP.lancarFaltas", "{\"codEmp\": 9122, \"codFunc\": 1, \"faltas\": {\"referencia\": \"01/01/2024\","
                + " \"tipReg\": -1, \"dtInicio\": \"30/01/2024\", \"dtFim\": \"02/02/2024\", \"codEvento\": 1}}");
        assertTrue(answer.get("error").getAsBoolean());
        // `startsWith` is used because the message goes on after this prefix.
        assertTrue(answer.get("errorMsg").getAsString().startsWith("#Não foi possível# lançar as faltas"), answer.toString());
    }

    @Test
    void absenceAndRestitutionEventsComeFromTheirParameters() throws Throwable {
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, UNIDADE, VLREVENTO) VALUES (9626, 'FALTA 9626', -1, 'H', 0)");
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, UNIDADE, VLREVENTO) VALUES (9627, 'DEVOLUCAO 9627', 1, 'H', 0)");
        // The absence event is kept as text under FPEVEFALTAD, while the restitution event below
        // is an integer under FPEVEFALTAC. Both must be read.
        update("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('FPEVEFALTAD', 0, 'T', '9626')");
        update("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('FPEVEFALTAC', 0, 'I', 9627)");
        // tipReg -1 returns the absence event and tipReg 1 the restitution event, each as a
        // numeric `data` with its description as `value`.
        assertTrue(service("FaltasSP.getEventosFalta", "{\"tipReg\": -1}").toString().contains("{\"data\":9626,\"value\":\"FALTA 9626\"}"));
        assertTrue(service("FaltasSP.getEventosFalta", "{\"tipReg\": 1}").toString().contains("{\"data\":9627,\"value\":\"DEVOLUCAO 9627\"}"));
    }
}
