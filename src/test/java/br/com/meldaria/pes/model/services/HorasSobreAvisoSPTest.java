/*
 * Tests the on-call period service end to end: each test sends JSON to a HorasSobreAvisoSP method
 * through service, checks the JSON answer, and sets up or checks rows directly with update and
 * query. Periods are saved first, and the returned CODSOBREAVISO then keys every later read,
 * employee link and delete. The tests share one database, so each works in its own month and its
 * own company or observation code. This keeps one test's periods and employees out of another's
 * lists and counts.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HorasSobreAvisoSPTest {

    /**
     * Lists the periods of March 2032 and fails the calling test with the full answer as its
     * message when the answer's error flag is true. Only the first test saves periods in that
     * month, so it can count them exactly.
     */
    private static JsonArray sobreAvisos() throws Throwable {
        JsonObject answer = service("HorasSobreAvisoSP.getSobreAvisos", "{\"firstDay\": \"01/03/2032\", \"lastDay\": \"31/03/2032\"}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        return answer.getAsJsonArray("sobreAvisos");
    }

    @Test
    void onCallPeriodIsSavedListedAndDeleted() throws Throwable {
        // isAdding true makes a new record, and the answer carries the generated CODSOBREAVISO.
        // The period runs from 18:00 to 06:00 of the next day, so it crosses midnight.
        JsonObject saved = service("HorasSobreAvisoSP.saveCadastroSobreAviso",
                "{\"isAdding\": true, \"sobreAviso\": {\"DTINICIO\": \"05/03/2032 18:00\", \"DTFIM\": \"06/03/2032 06:00\", \"OBSERVACAO\": \"Plantao\"}}");
        assertFalse(saved.get("error").getAsBoolean(), saved.toString());
        // Kept as a string and spliced unquoted into later requests, so it reaches the service as
        // a JSON number.
        String cod = saved.get("CODSOBREAVISO").getAsString();

        JsonArray lista = sobreAvisos();
        // Expects exactly one record, which holds only while no other test saves a period in March
        // 2032.
        assertEquals(1, lista.size());
        JsonObject sobreAviso = lista.get(0).getAsJsonObject();
        // The list gives the time of day of DTINICIO and DTFIM as separate HRINICIO and HRFIM
        // fields, which must match the times that were saved.
        assertEquals("18:00", sobreAviso.get("HRINICIO").getAsString());
        assertEquals("06:00", sobreAviso.get("HRFIM").getAsString());

        // The delete answer is not checked; the empty list on the next line is the proof.
        service("HorasSobreAvisoSP.deleteCadastroSobreAviso", "{\"CODSOBREAVISO\": " + cod + "}");
        assertEquals(0, sobreAvisos().size());
    }

    @Test
    void onCallPeriodIsReadAndItsEmployeesListedAndRemoved() throws Throwable {
        JsonObject saved = service("HorasSobreAvisoSP.saveCadastroSobreAviso",
                "{\"isAdding\": true, \"sobreAviso\": {\"DTINICIO\": \"05/04/2032 18:00\", \"DTFIM\": \"06/04/2032 06:00\", \"OBSERVACAO\": \"Plantao 9957\"}}");
        String cod = saved.get("CODSOBREAVISO").getAsString();
        // The employee and the link are written straight to TFPFUN and TFPSBAF rather than through
        // addFuncs, so reading and removal are tested without the add checks.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO) VALUES (9957, 1, 'Rita', 1)");
        // The name and value pair after the SQL binds the :C parameter to the period's code.
        update("INSERT INTO TFPSBAF (CODSOBREAVISO, CODEMP, CODFUNC) VALUES (:C, 9957, 1)", "C", Integer.valueOf(cod));

        JsonObject cadastro = service("HorasSobreAvisoSP.getCadastroSobreAviso", "{\"CODSOBREAVISO\": " + cod + "}").getAsJsonObject("sobreAviso");
        assertEquals("Plantao 9957", cadastro.get("OBSERVACAO").getAsString());
        assertEquals("18:00", cadastro.get("HRINICIO").getAsString());
        JsonArray funcs = service("HorasSobreAvisoSP.getFuncionariosSobreAviso", "{\"CODSOBREAVISO\": " + cod + ", \"jsonInfo\": {}}").getAsJsonArray("selectedFuncionarios");
        assertEquals("Rita", funcs.get(0).getAsJsonObject().get("NOMEFUNC").getAsString());

        // Removes only the link row, which is why the check queries TFPSBAF for company 9957; the
        // TFPFUN row stays.
        service("HorasSobreAvisoSP.deleteFuncs", "{\"CODSOBREAVISO\": " + cod + ", \"funcionariosSelecionados\": [{\"CODEMP\": 9957, \"CODFUNC\": 1}]}");
        assertEquals(0, query("SELECT 1 FROM TFPSBAF WHERE CODEMP = 9957").size());
    }

    /** Periods that touch end to end may add up to one day (1440 minutes), counted from DTFIM - DTINICIO in days. */
    @Test
    void employeesJoinAnOnCallPeriodUpToOneDayEndToEnd() throws Throwable {
        // The company, its active TFPEMP row and admission dates before the periods are set up so
        // that both employees can be listed and linked in May 2032.
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9990, 'Empresa 9990')");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO) VALUES (9990, 'S')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM, SITUACAO) VALUES (9990, 1, 'Caio', DATE '2030-01-02', 1)");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM, SITUACAO) VALUES (9990, 2, 'Lia', DATE '2030-01-02', 1)");
        // Night period from 18:00 to 06:00 is 720 minutes; the day period from 06:01 to 20:00 is
        // 13 h 59 = 839 minutes, and together they make 1559, more than 1440.
        String noite = service("HorasSobreAvisoSP.saveCadastroSobreAviso",
                "{\"isAdding\": true, \"sobreAviso\": {\"DTINICIO\": \"10/05/2032 18:00\", \"DTFIM\": \"11/05/2032 06:00\", \"OBSERVACAO\": \"Noite 9990\"}}")
                .get("CODSOBREAVISO").getAsString();
        String dia = service("HorasSobreAvisoSP.saveCadastroSobreAviso",
                "{\"isAdding\": true, \"sobreAviso\": {\"DTINICIO\": \"11/05/2032 06:01\", \"DTFIM\": \"11/05/2032 20:00\", \"OBSERVACAO\": \"Dia 9990\"}}")
                .get("CODSOBREAVISO").getAsString();
        // Caio joins the night period, and an empty erros array shows the add was accepted.
        JsonObject antes = service("HorasSobreAvisoSP.addFuncs", "{\"CODSOBREAVISO\": " + noite + ", \"funcionariosSelecionados\": [{\"CODEMP\": 9990, \"CODFUNC\": 1}]}");
        assertEquals(0, antes.getAsJsonArray("erros").size(), antes.toString());

        // the night's 720 minutes and the day's 839 pass one day: Caio is left out
        JsonArray livres = service("HorasSobreAvisoSP.getFuncionarios", "{\"DTINICIO\": \"11/05/2032 06:01\", \"DTFIM\": \"11/05/2032 20:00\","
                + " \"DTINICIO2\": \"11/05/2032 06:00\", \"DTFIM2\": \"11/05/2032 20:01\", \"MINUTOS\": 839, \"SEREPETE\": \"N\","
                + " \"jsonInfo\": {\"filterSelectedOption\": \"CODEMP = 9990\"}}").getAsJsonArray("funcionarios");
        // The request widens the window by one minute on each side (06:00 to 20:01), so it reaches
        // the night's end at 06:00, and MINUTOS carries the new period's 839. Caio's 720 then
        // counts, and only Lia is still free.
        assertEquals(1, livres.size(), livres.toString());
        assertEquals("Lia", livres.get(0).getAsJsonObject().get("NOMEFUNC").getAsString());
        // Both employees are sent at once: Caio is refused and Lia is saved, so one refusal does
        // not block the rest of the list.
        JsonObject depois = service("HorasSobreAvisoSP.addFuncs", "{\"CODSOBREAVISO\": " + dia
                + ", \"funcionariosSelecionados\": [{\"CODEMP\": 9990, \"CODFUNC\": 1}, {\"CODEMP\": 9990, \"CODFUNC\": 2}]}");
        // A refusal is reported as company, employee and the period's start date without its time.
        assertEquals("[{\"CODEMP\":9990,\"CODFUNC\":1,\"DTINICIO\":\"11/05/2032\"}]", depois.getAsJsonArray("erros").toString());
        assertEquals(1, query("SELECT 1 FROM TFPSBAF WHERE CODSOBREAVISO = :C AND CODFUNC = 2", "C", Integer.valueOf(dia)).size());
    }

    /** A monthly repetition from the 31st keeps its day where the month has it, and its eight hours. */
    @Test
    void monthlyOnCallFromThe31stKeepsItsDayAndLength() throws Throwable {
        // Monthly repetition every one month, ending after three occurrences (TERMINO A with
        // QTDAPOS 3); DATAFIM and the weekday flags are sent but the count decides here. Trace:
        // 31/01 22:00, then February 2033 has no 31st, so 28/02 22:00 to 01/03 06:00, then back to
        // 31/03; each one lasts 8 hours.
        JsonObject saved = service("HorasSobreAvisoSP.saveCadastroSobreAviso", "{\"isAdding\": true, \"sobreAviso\": {\"DTINICIO\": \"31/01/2033 22:00\","
                + " \"DTFIM\": \"01/02/2033 06:00\", \"OBSERVACAO\": \"Mensal 9992\", \"OPCOESREPETE\": {\"REPETICAO\": \"M\", \"QUANTIDADE\": 1,"
                + " \"TERMINO\": \"A\", \"QTDAPOS\": 3, \"DATAFIM\": \"31/12/2033\", \"DIASSEMANA\": \"N,N,N,N,N,N,N\"}}}");
        assertFalse(saved.get("error").getAsBoolean(), saved.toString());
        // TO_CHAR gives day, month and time text, and the ORDER BY makes the rows' toString order
        // match the expected string.
        List<Map<String, Object>> rows = query("SELECT TO_CHAR(DTINICIO, 'DD/MM HH24:MI') AS INI, TO_CHAR(DTFIM, 'DD/MM HH24:MI') AS FIM"
                + " FROM TFPSBA WHERE OBSERVACAO = 'Mensal 9992' ORDER BY DTINICIO");
        assertEquals("[{INI=31/01 22:00, FIM=01/02 06:00}, {INI=28/02 22:00, FIM=01/03 06:00}, {INI=31/03 22:00, FIM=01/04 06:00}]", rows.toString());
    }

    /**
     * Saves a one-off period with observation 9991 and returns its code; the answer's error flag
     * is not checked.
     */
    private static String salva(String inicio, String fim) throws Throwable {
        return service("HorasSobreAvisoSP.saveCadastroSobreAviso", "{\"isAdding\": true, \"sobreAviso\": {\"DTINICIO\": \"" + inicio
                + "\", \"DTFIM\": \"" + fim + "\", \"OBSERVACAO\": \"9991\"}}").get("CODSOBREAVISO").getAsString();
    }

    /** A day-long record may neither cover an employee's whole shift nor overlap two records the employee already has. */
    @Test
    void onCallCoveringTheShiftOrTwoOfTheEmployeesRecordsIsRefused() throws Throwable {
        // Ana gets workload 9991, whose TFPHOR row with DIASEM 3 is her 08:00 to 17:00 shift
        // (ENTRADA 800, SAIDA 1700). Leo has no workload, so only his records can refuse him.
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9991, 'Empresa 9991')");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO) VALUES (9991, 'S')");
        update("INSERT INTO TFPHOR (CODCARGAHOR, DIASEM, TURNO, ENTRADA, SAIDA) VALUES (9991, 3, 1, 800, 1700)");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM, SITUACAO, CODCARGAHOR) VALUES (9991, 1, 'Ana', DATE '2030-01-02', 1, 9991)");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM, SITUACAO) VALUES (9991, 2, 'Leo', DATE '2030-01-02', 1)");
        // Gives Leo two two-hour records on the same day, 08:00 to 10:00 and 12:00 to 14:00,
        // through addFuncs; those answers are not checked.
        for (String cod : new String[] {salva("08/06/2032 08:00", "08/06/2032 10:00"), salva("08/06/2032 12:00", "08/06/2032 14:00")}) {
            service("HorasSobreAvisoSP.addFuncs", "{\"CODSOBREAVISO\": " + cod + ", \"funcionariosSelecionados\": [{\"CODEMP\": 9991, \"CODFUNC\": 2}]}");
        }
        // Tuesday 06:00 to 20:00 covers Ana's 08:00 to 17:00 shift and both of Leo's records
        JsonObject answer = service("HorasSobreAvisoSP.addFuncs", "{\"CODSOBREAVISO\": " + salva("08/06/2032 06:00", "08/06/2032 20:00")
                + ", \"funcionariosSelecionados\": [{\"CODEMP\": 9991, \"CODFUNC\": 1}, {\"CODEMP\": 9991, \"CODFUNC\": 2}]}");
        // Both are refused on the same date, Ana for the shift and Leo for the two records, in the
        // order they were sent.
        assertEquals("[{\"CODEMP\":9991,\"CODFUNC\":1,\"DTINICIO\":\"08/06/2032\"},{\"CODEMP\":9991,\"CODFUNC\":2,\"DTINICIO\":\"08/06/2032\"}]",
                answer.getAsJsonArray("erros").toString());
    }

    /** An employee with two on-call records inside the requested period is left out of the list, which still lists the others. */
    @Test
    void employeeWithTwoRecordsInThePeriodIsLeftOutOfTheList() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9993, 'Empresa 9993')");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO) VALUES (9993, 'S')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM, SITUACAO) VALUES (9993, 1, 'Nei', DATE '2030-01-02', 1)");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM, SITUACAO) VALUES (9993, 2, 'Ivo', DATE '2030-01-02', 1)");
        // Nei's two records are linked directly in TFPSBAF; they total 240 minutes, and 240 plus
        // 840 = 1080 stays under 1440. He is left out for having two records, not for the day's
        // minutes.
        for (String cod : new String[] {salva("06/07/2032 08:00", "06/07/2032 10:00"), salva("06/07/2032 12:00", "06/07/2032 14:00")}) {
            update("INSERT INTO TFPSBAF (CODSOBREAVISO, CODEMP, CODFUNC) VALUES (:C, 9993, 1)", "C", Integer.valueOf(cod));
        }
        // 06:00 to 20:00 is 840 minutes, and DTINICIO2/DTFIM2 widen the window by one minute on
        // each side, as in the May test.
        JsonObject answer = service("HorasSobreAvisoSP.getFuncionarios", "{\"DTINICIO\": \"06/07/2032 06:00\", \"DTFIM\": \"06/07/2032 20:00\","
                + " \"DTINICIO2\": \"06/07/2032 05:59\", \"DTFIM2\": \"06/07/2032 20:01\", \"MINUTOS\": 840, \"SEREPETE\": \"N\","
                + " \"jsonInfo\": {\"filterSelectedOption\": \"CODEMP = 9993\"}}");
        JsonArray livres = answer.getAsJsonArray("funcionarios");
        // The null check turns a missing array into a failed count that shows the whole answer
        // instead of a NullPointerException.
        assertEquals(1, livres == null ? 0 : livres.size(), answer.toString());
        assertEquals("Ivo", livres.get(0).getAsJsonObject().get("NOMEFUNC").getAsString());
    }
}
