/*
 * Exercises the time-sheet pending-issues service end to end. Each test seeds rows with update,
 * calls a service method by name with a JSON body, and checks the JSON answer and, through query,
 * the rows left behind. Tests use distinct company codes so their rows do not collide. Tests that
 * insert global history codes delete them in a finally block so later tests never see them. The
 * sick-note test must call in order: the keys created by the insert are read back and fed to the
 * change, list and remove calls.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.comoUsuario;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class PendenciasPontoSPTest {

    @Test
    void userKeepsTheColumnsChosenForTheTimeSheet() throws Throwable {
        // Saving and reading run in the same user context, so the read is expected to return
        // exactly the column list just saved for that user.
        comoUsuario("9871", () -> {
            assertTrue(service("PendenciasPontoSP.saveConfiguration", "{\"controlePontoColunas\": \"previsto,faltas,extra\"}").get("success").getAsBoolean());
            assertEquals("previsto,faltas,extra", service("PendenciasPontoSP.getConfiguration", "{}").get("controlePontoColunas").getAsString());
        });
    }

    @Test
    void closingDayAbsenceTypesAndHourBankAreRead() throws Throwable {
        // The company row carries closing day 25, which getDiaApuraPonto is expected to return
        // unchanged for that company code.
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, REFERENCIA, DIAAPURAPONTO) VALUES (9966, 'S', DATE '2026-05-01', 25)");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DTADM) VALUES (9966, 1, 'Ivo', 1, 10, DATE '2020-01-01')");
        // AFASTAMENTO 'S' marks this history as an absence type, which is what the ehAfastamento
        // filter must list.
        update("INSERT INTO TFPHIS (CODHISTOCOR, DESCRHISTOCOR, AFASTAMENTO, TIPREG) VALUES (9966, 'Licenca 9966', 'S', 'D')");

        assertEquals(25, service("PendenciasPontoSP.getDiaApuraPonto", "{\"CODEMP\": 9966}").get("diaApuraPonto").getAsInt());
        assertTrue(service("PendenciasPontoSP.getTiposAfastamento", "{\"ehAfastamento\": true}").toString().contains("Licenca 9966"));
        // No hour-bank setup is seeded for this employee, so ehBanco is expected false; the whole
        // answer is the assertion message, to show the payload on failure.
        JsonObject banco = service("PendenciasPontoSP.getInfoBancoHorasFuncionario", "{\"codEmp\": 9966, \"codFunc\": 1, \"dtRef\": \"01/05/2026\"}");
        assertFalse(banco.get("ehBanco").getAsBoolean(), banco.toString());
    }

    @Test
    void sickNoteIsInsertedChangedListedAndRemoved() throws Throwable {
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DTADM) VALUES (9969, 1, 'Ivo', 1, 10, DATE '2020-01-01')");
        update("INSERT INTO TFPHIS (CODHISTOCOR, DESCRHISTOCOR, AFASTAMENTO, TIPREG) VALUES (9969, 'Atestado 9969', 'S', 'D')");
        // Fields shared by the insert and the change call, so both address the same occurrence
        // type and start day; only end day, issuer, number and day count differ between the two
        // bodies.
        String atestado = "\"codTipoOco\": 9969, \"recorrente\": \"N\", \"dtIni\": \"04/05/2026\", \"horIni\": \"00:00\", \"horFim\": \"23:59\", \"ideoc\": 1";
        JsonObject inserido = service("PendenciasPontoSP.inserirNovoAtestado", "{\"codEmp\": 9969, \"codFunc\": 1, \"anexos\": [], \"informacoes\": {" + atestado
                + ", \"descrOco\": \"atestado medico\", \"dtFim\": \"05/05/2026\", \"emitente\": \"Dr. Joao\", \"nrOC\": \"12345\", \"diasAfastamento\": 2}}");
        assertFalse(inserido.get("error").getAsBoolean(), inserido.toString());
        // The occurrence and sick-note keys are created by the insert, so they are read back here;
        // the change and remove calls need both to hit the same records.
        String nuOcor = query("SELECT NUOCOR FROM TFPOCO WHERE CODEMP = 9969").get(0).get("NUOCOR").toString();
        String nuAtt = query("SELECT NUATT FROM TFPATT WHERE NUOCOR = :N", "N", Integer.valueOf(nuOcor)).get(0).get("NUATT").toString();

        // The change moves the end day one day later and the day count from 2 to 3, which the
        // listing below must then reflect.
        service("PendenciasPontoSP.alterarInformacoesOcorrenciaEAtestado", "{\"codEmp\": 9969, \"codFunc\": 1, \"anexos\": [], \"informacoes\": {" + atestado
                + ", \"nuOCOR\": " + nuOcor + ", \"nuATT\": " + nuAtt + ", \"descrOco\": \"atestado revisto\", \"dtFim\": \"06/05/2026\", \"emitente\": \"Dra. Ana\", \"nrOC\": \"54321\", \"diasAfastamento\": 3}}");
        // Listing by the start day must return the changed note as the first element of the array.
        JsonObject lido = service("PendenciasPontoSP.getAtestadosFuncionarioDia", "{\"codEmp\": 9969, \"codFunc\": 1, \"data\": \"04/05/2026\"}")
                .getAsJsonArray("atestados").get(0).getAsJsonObject();
        assertEquals("Dra. Ana", lido.get("emitente").getAsString(), lido.toString());
        assertEquals("06/05/2026", lido.get("dtFim").getAsString());
        assertEquals(3, lido.get("diasAfastamento").getAsInt());

        // Removal is given both keys; both tables are then checked empty for that occurrence, so
        // neither row may remain.
        service("PendenciasPontoSP.excluiAtestadoEOcorrencia", "{\"codEmp\": 9969, \"codFunc\": 1, \"anexos\": [], \"informacoes\": {\"nuOCOR\": " + nuOcor + ", \"nuATT\": " + nuAtt + "}}");
        assertEquals(0, query("SELECT 1 FROM TFPOCO WHERE CODEMP = 9969").size());
        assertEquals(0, query("SELECT 1 FROM TFPATT WHERE NUOCOR = :N", "N", Integer.valueOf(nuOcor)).size());
    }

    @Test
    void employeeWithAnOddPunchIsListedForItsClosingPeriod() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9883, 'Pendencias 9883')");
        // DIAAPURAPONTO 1 on the employee makes the period run from the reference day to the same
        // day of the next month, as the perIni and perFim asserts show.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DTADM, DIAAPURAPONTO) VALUES (9883, 1, 'Lia', 1, 10, DATE '2019-01-01', 1)");
        // A single punch inside the period gives a count of 1, an odd count, which must set
        // batidasImpares.
        update("INSERT INTO TFPAFDT (CODEMP, CODFUNC, DTMOV, HORA) VALUES (9883, 1, DATE '2019-11-03', 800)");
        JsonObject lista = service("PendenciasPontoSP.getFuncionarios", "{\"codEmp\": 9883, \"dtRef\": \"01/11/2019\", \"jsonInfo\": {}}");
        JsonObject lia = lista.getAsJsonArray("funcionarios").get(0).getAsJsonObject();
        assertEquals("Lia", lia.get("nomefunc").getAsString(), lista.toString());
        assertTrue(lia.get("batidasImpares").getAsBoolean(), lista.toString());
        assertEquals("01/11/2019", lia.get("perIni").getAsString());
        assertEquals("01/12/2019", lia.get("perFim").getAsString());
    }

    /** The period's last day counts: a single punch on 30/11 makes the November list show an odd punch. */
    @Test
    void punchOnThePeriodsLastDayIsListed() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9812, 'Pendencias 9812')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DTADM, DIAAPURAPONTO) VALUES (9812, 1, 'Rui', 1, 10, DATE '2019-01-01', 1)");
        // One punch on the last day: it must be counted (batidas 1), and since 1 is odd the flag
        // is expected true.
        update("INSERT INTO TFPAFDT (CODEMP, CODFUNC, DTMOV, HORA) VALUES (9812, 1, DATE '2019-11-30', 800)");
        JsonObject lista = service("PendenciasPontoSP.getFuncionarios", "{\"codEmp\": 9812, \"dtRef\": \"01/11/2019\", \"jsonInfo\": {}}");
        JsonObject rui = lista.getAsJsonArray("funcionarios").get(0).getAsJsonObject();
        assertEquals(1, rui.get("batidas").getAsInt(), lista.toString());
        assertTrue(rui.get("batidasImpares").getAsBoolean(), lista.toString());
    }

    /** A personnel-department user sees the active workers of the companies of the groups it decides for. */
    @Test
    void departmentUserGetsTheActiveWorkersOfItsCompanies() throws Throwable {
        // Workers 1 and 2 have SITUACAO 1 and worker 3 has SITUACAO 0; the expected list holds
        // only 1 and 2, so PERTENCEDP does not filter here but SITUACAO does.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, PERTENCEDP) VALUES (9807, 1, 'Dora', 1, 10, 'S'), (9807, 2, 'Eli', 1, 10, 'N'),"
                + " (9807, 3, 'Fred', 0, 10, 'N')");
        // The user is tied to worker 1, placed in group 9807, and TFPPGE gives that group company
        // 9807; this chain is what lets the user see the company's workers.
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC) VALUES (9807, 'DP9807', 9807, 1)");
        update("INSERT INTO TFPUSUGRU (CODUSU, CODGRU) VALUES (9807, 9807)");
        update("INSERT INTO TFPPGE (CODGRU, CODEMP) VALUES (9807, 9807)");
        comoUsuario("9807", () -> {
            String colaboradores = service("PendenciasPontoSP.getColaboradoresParaAnalise", "{\"codEmp\": 9807}").getAsJsonArray("colaboradores").toString();
            // The expected JSON is compared as a string, so both the order by worker code and the
            // key order inside each object matter.
            assertEquals("[{\"CODEMP\":9807,\"CODFUNC\":1},{\"CODEMP\":9807,\"CODFUNC\":2}]", colaboradores);
        });
    }

    /**
     * Punches added on the time sheet are stored as typed ones, each with an occurrence of the inclusion history, and the
     * day's time record is rebuilt. The inclusion and discard histories are global: they go when the test ends.
     */
    @Test
    void punchesAddedOnTheTimeSheetAreStoredAndShownInThePeriod() throws Throwable {
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DTADM) VALUES (9808, 1, 'Gil', 1, 10, DATE '2020-01-01')");
        // Two histories: TIPREG 'I' for inclusion and 'D' for discard, both with OCORRENCIAAFDT
        // 'S'; the save must file added punches under the inclusion one.
        update("INSERT INTO TFPHIS (CODHISTOCOR, DESCRHISTOCOR, TIPREG, OCORRENCIAAFDT) VALUES (9808, 'Inclusao 9808', 'I', 'S'), (9809, 'Desconsidera 9809', 'D', 'S')");
        // The finally removes the global histories even when the save throws, so they cannot leak
        // into other tests.
        try {
            // A day with a typed entry and exit and no org object, so both times are new punches
            // rather than moved ones.
            JsonObject answer = service("PendenciasPontoSP.salvaAlteracoesBatidasPonto", "{\"codEmp\": 9808, \"codFunc\": 1,"
                    + " \"batidas\": [{\"data\": \"10/11/2026\", \"entrada1\": \"8:00\", \"saida1\": \"12:00\"}]}");
            assertEquals(0, answer.getAsJsonArray("erros").size(), answer.toString());
        } finally {
            update("DELETE FROM TFPHIS WHERE CODHISTOCOR IN (9808, 9809)");
        }
        // Times are stored as HHMM integers, so 8:00 becomes 800 and 12:00 becomes 1200, each with
        // TIPREGISTRO 'I'.
        assertEquals("[{HORA=800, TIPREGISTRO=I}, {HORA=1200, TIPREGISTRO=I}]",
                query("SELECT HORA, TIPREGISTRO FROM TFPAFDT WHERE CODEMP = 9808 AND DTMOV = DATE '2026-11-10' ORDER BY HORA").toString());
        // One occurrence per added punch: two punches give two rows under the inclusion history.
        assertEquals(2, query("SELECT 1 FROM TFPOCO WHERE CODEMP = 9808 AND CODHISTOCOR = 9808").size());
        // The day's time record is rebuilt with the first entry and exit pair filled from the
        // typed punches.
        assertEquals("[{ENTRADA1=800, SAIDA1=1200}]", query("SELECT ENTRADA1, SAIDA1 FROM TFPRPO WHERE CODEMP = 9808").toString());

        // the employee's period then shows the day with the workload of its schedule history, and an odd punch on the next day
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9808, 'Ponto 9808')");
        // Sets the employee's closing day that the period lookup below depends on.
        update("UPDATE TFPFUN SET DIAAPURAPONTO = 31 WHERE CODEMP = 9808");
        update("INSERT INTO TFPCGH (CODCARGAHOR, DESCRCARGAHOR) VALUES (9808, 'Comercial 9808')");
        // The schedule has one shift from 800 to 1200 on DIASEM 3, and the history row below links
        // it to the employee from a start earlier than the period.
        update("INSERT INTO TFPHOR (CODCARGAHOR, DIASEM, TURNO, ENTRADA, SAIDA) VALUES (9808, 3, 1, 800, 1200)");
        update("INSERT INTO TFPFHO (CODEMP, CODFUNC, DHALTER, CODCARGAHOR) VALUES (9808, 1, DATE '2026-01-01', 9808)");
        // A clocked ('O') punch on the next day: with the two typed ones the period holds 3
        // punches, an odd count.
        update("INSERT INTO TFPAFDT (CODEMP, CODFUNC, DTMOV, HORA, TIPREGISTRO) VALUES (9808, 1, DATE '2026-11-11', 800, 'O')");
        JsonObject pendencia = service("PendenciasPontoSP.getFuncionarioInfo", "{\"codEmp\": 9808, \"codFunc\": 1, \"dtRef\": \"01/11/2026\"}").getAsJsonObject("pendencia");
        assertEquals(3, pendencia.get("batidas").getAsInt(), pendencia.toString());
        assertTrue(pendencia.get("batidasImpares").getAsBoolean());
        assertEquals("Comercial 9808", pendencia.getAsJsonObject("cargaHoraria").get("DESCRICAO").getAsString());
        // The edited day is expected back with its times formatted from HHMM to H:mm and
        // atestadoDia 0, since no sick note covers it.
        assertTrue(pendencia.getAsJsonArray("batidasList").toString().contains("{\"data\":\"10/11/2026\",\"atestadoDia\":0,\"entrada1\":\"8:00\",\"saida1\":\"12:00\""));
    }

    /** Moving a clocked punch to another time keeps it as discarded, under an occurrence of the discard history. */
    @Test
    void clockedPunchMovedOnTheTimeSheetIsDiscardedUnderTheDiscardHistory() throws Throwable {
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DTADM) VALUES (9813, 1, 'Tom', 1, 10, DATE '2020-01-01')");
        // A clocked punch at 800 that the save below moves to another time.
        update("INSERT INTO TFPAFDT (CODEMP, CODFUNC, DTMOV, HORA, TIPREGISTRO) VALUES (9813, 1, DATE '2026-11-10', 800, 'O')");
        update("INSERT INTO TFPHIS (CODHISTOCOR, DESCRHISTOCOR, TIPREG, OCORRENCIAAFDT) VALUES (9813, 'Inclusao 9813', 'I', 'S'), (9814, 'Desconsidera 9814', 'D', 'S')");
        try {
            JsonObject answer = service("PendenciasPontoSP.salvaAlteracoesBatidasPonto", "{\"codEmp\": 9813, \"codFunc\": 1,"
                    + " \"batidas\": [{\"data\": \"10/11/2026\", \"entrada1\": \"8:15\", \"org\": {\"entrada1\": \"8:00\"}}]}");
            assertEquals(0, answer.getAsJsonArray("erros").size(), answer.toString());
        } finally {
            update("DELETE FROM TFPHIS WHERE CODHISTOCOR IN (9813, 9814)");
        }
        // The clocked row keeps HORA 800 but must turn into TIPMARCACAO 'D', linked to an
        // occurrence of the discard history 9814.
        assertEquals("[{HORA=800, TIPMARCACAO=D, CODHISTOCOR=9814}]", query("SELECT AFD.HORA, AFD.TIPMARCACAO, OCO.CODHISTOCOR FROM TFPAFDT AFD"
                + " JOIN TFPOCO OCO ON OCO.NUOCOR = AFD.NUOCOR WHERE AFD.CODEMP = 9813 AND AFD.TIPREGISTRO = 'O'").toString());
        // The new 8:15 time is expected to be added as a typed punch, giving exactly one
        // occurrence of the inclusion history.
        assertEquals(1, query("SELECT 1 FROM TFPOCO WHERE CODEMP = 9813 AND CODHISTOCOR = 9813").size());
    }
}
