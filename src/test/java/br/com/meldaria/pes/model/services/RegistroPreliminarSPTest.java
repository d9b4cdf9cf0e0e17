/*
 * Tests the preliminary-register service and its eSocial S-2190 event. The EsocialHostProgram
 * program runs for the whole class: it is started before the first test and stopped after the
 * last. The tests cover the registration-number setting read from TFPEMP.GERAMATRICULA, the
 * listing of a seeded S-2190 row through CentraleSocialSP, the asynchronous generation started by
 * gerarEvento and observed by polling TFPNOTIFIC, and the FPUTILIZACBO parameter. Tests that
 * change shared rows (TFPMON, global TSIPAR keys, TFPPARAMESOCIAL) delete or restore them in
 * finally blocks.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import br.com.meldaria.jape.dao.EsocialHostProgram;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RegistroPreliminarSPTest {

    /**
     * Runs once, before any test of the class, so the generation test runs while the host program
     * has already been started.
     */
    @BeforeAll
    static void programaDoHost() {
        EsocialHostProgram.start();
    }

    /**
     * Runs once after all tests; stop declares InterruptedException, which this method passes on
     * to JUnit.
     */
    @AfterAll
    static void semProgramaDoHost() throws InterruptedException {
        EsocialHostProgram.stop();
    }

    @Test
    void registrationNumbersAreGeneratedWhereTheCompanySaysSo() throws Throwable {
        // The two assertions below show that 'A' is read as automatic generation and 'N' is not.
        update("INSERT INTO TFPEMP (CODEMP, GERAMATRICULA) VALUES (9857, 'A')");
        update("INSERT INTO TFPEMP (CODEMP, GERAMATRICULA) VALUES (9858, 'N')");

        assertTrue(service("RegistroPreliminarSP.getConfigGeracaoMatricula", "{\"CODEMP\": 9857}").get("isGeracaoAutomatica").getAsBoolean());
        assertFalse(service("RegistroPreliminarSP.getConfigGeracaoMatricula", "{\"CODEMP\": 9858}").get("isGeracaoAutomatica").getAsBoolean());
    }

    /** The preliminary register's S-2190 event row (TFPS2190), as gerarEvento's generation leaves it, is listed with its worker. */
    @Test
    void preliminaryRegisterEventIsListedWithTheWorker() throws Throwable {
        update("INSERT INTO TFPRGPR (CODREGPRELIMINAR, CODEMP, CPF, NOMEFUNC, DTADM, MATRICULA) VALUES (9870, 9870, '98700000001', 'Rita Previa', DATE '2026-11-05', 987)");
        // The event row is seeded directly, with the company, reference month and key that the
        // listing filter below asks for.
        update("INSERT INTO TFPS2190 (CHAVE, CODEMP, DTREF, SEQUENCIA, TPAMB, STATUS, ACAO, INDRETIF, DHINC, CPFTRAB, DTADM, MATRICULA)"
                + " VALUES ('98700000001', 9870, DATE '2026-11-01', 1, 'P', 'P', 'I', '1', CURRENT_TIMESTAMP, '98700000001', DATE '2026-11-05', 987)");
        // MERGE with KEY inserts or overwrites the TFPMON row that registers table TFPS2190 as
        // event S-2190 without failing when the row exists; the finally block deletes it again.
        update("MERGE INTO TFPMON (NOMETAB, NOMEEVENTO, TIPO, AMBPRODUCAO, AMBTESTE) KEY (NOMETAB, NOMEEVENTO) VALUES ('TFPS2190', 'S-2190', 'C', 'L', 'L')");
        String desc = null;
        // Only the last S-2190 entry found is kept in desc, and entries of other event types are
        // skipped.
        try {
            for (JsonElement e : service("CentraleSocialSP.getEventosGerados", "{\"CODEMP\": 9870, \"DTREF\": \"01/11/2026\", \"TPAMB\": 1, \"EVT\": \"TODOS\"}")
                    .getAsJsonArray("eventosGerados")) {
                JsonObject evento = e.getAsJsonObject();
                if ("S-2190".equals(evento.get("evt").getAsString())) {
                    desc = evento.getAsJsonArray("data").get(0).getAsJsonObject().get("DESC").getAsString();
                }
            }
        } finally {
            update("DELETE FROM TFPMON WHERE NOMETAB = 'TFPS2190'");
        }
        // The DESC text joins labelled fields with " || " and writes the admission date as
        // day/month/year.
        assertEquals("Código da Empresa: 9870 || Data de Admissâo: 05/11/2026 || Matrícula do Funcionário: 987 || Nome do Funcionário: Rita Previa"
                + " || CPF do Funcionário: 98700000001", desc);
    }

    /**
     * gerarEvento answers at once and generates on a worker thread: the generation writes the worker's S-2190, the
     * thread waits for the host's eSocial program (its stand-in, on for this class) to close it, releases the event
     * for sending and, once the send is answered (the stand-in transmits nothing), tells the users named in
     * FPGERANOTFEVT.
     */
    @Test
    void preliminaryRegisterEventIsGeneratedReleasedAndItsSendAnswered() throws Throwable {
        // The reference is midnight on the first day of the current month, so the company
        // reference and the admission date fall in whatever month the test runs.
        Timestamp ref = Timestamp.valueOf(LocalDate.now().withDayOfMonth(1).atStartOfDay());
        update("INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL, NOMEFANTASIA, CGC) VALUES (9800, 'Previa Ltda', 'Previa', '98.000.000/0001-00')");
        update("INSERT INTO TFPEMP (CODEMP, USADOESOCIAL, REFERENCIA, GRUPOESOCIAL) VALUES (9800, 'S', :REF, 1)", "REF", ref);
        update("INSERT INTO TFPRGPR (CODREGPRELIMINAR, CODEMP, CPF, NOMEFUNC, DTADM, MATRICULA) VALUES (9800, 9800, '98000000001', 'Lia Previa', :REF, 980)", "REF", ref);
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC) VALUES (9800, 'PREVIA', 9800, 1)");
        // The global notification parameter naming user 9800 is added only when it is missing, and
        // the flag is kept so the finally block removes only what this test added.
        boolean semAviso = query("SELECT 1 FROM TSIPAR WHERE CHAVE = 'FPGERANOTFEVT' AND CODUSU = 0").isEmpty();
        if (semAviso) {
            update("INSERT INTO TSIPAR (CHAVE, TIPO, TEXTO, CODUSU) VALUES ('FPGERANOTFEVT', 'T', '9800', 0)");
        }
        update("MERGE INTO TFPMON (NOMETAB, NOMEEVENTO, TIPO, AMBPRODUCAO, AMBTESTE) KEY (NOMETAB, NOMEEVENTO) VALUES ('TFPS2190', 'S-2190', 'C', 'L', 'L')");
        List<Map<String, Object>> avisos = List.of();
        try {
            service("RegistroPreliminarSP.gerarEvento", "{\"CODEMP\": 9800, \"CHAVE\": \"98000000001\", \"EVENTO\": \"S-2190\"}");
            // Polls every 250 ms for up to 600 attempts, about 150 seconds, until the notification
            // about this key appears.
            for (int i = 0; i < 600 && avisos.isEmpty(); i++) {
                Thread.sleep(250);
                avisos = query("SELECT CONTEUDO FROM TFPNOTIFIC WHERE CONTEUDO LIKE 'Geração do evento S-2190 para a chave 98000000001:%'");
            }
        } finally {
            // The cleanup runs even when the service call or the polling throws, so the monitor
            // row and the global parameter do not stay behind for other tests.
            update("DELETE FROM TFPMON WHERE NOMETAB = 'TFPS2190'");
            update("DELETE FROM TFPPARAMESOCIAL WHERE CODEMP = 9800");
            if (semAviso) {
                update("DELETE FROM TSIPAR WHERE CHAVE = 'FPGERANOTFEVT' AND CODUSU = 0");
            }
        }
        // Casts to Number and reads an int, so the check does not depend on the numeric type the
        // driver returns.
        assertEquals(980, ((Number) query("SELECT MATRICULA FROM TFPS2190 WHERE CODEMP = 9800 AND CHAVE = '98000000001'").get(0).get("MATRICULA")).intValue());
        // A row in EVTFILA shows that the event was put in the queue for sending.
        assertEquals("S-2190", query("SELECT TIPOEVENTO FROM EVTFILA WHERE CODEMP = 9800 AND CHAVE = '98000000001'").get(0).get("TIPOEVENTO"));
        // Exactly one notification is expected, and its text must report a problem in sending the
        // event.
        assertEquals(1, avisos.size());
        assertTrue(avisos.get(0).get("CONTEUDO").toString().contains("Ocorreu um problema no envio do evento"), avisos.toString());
    }

    /** The role is read by CBO only when the global parameter FPUTILIZACBO is 0 (put back as it was after the test). */
    @Test
    void cboParameterAtZeroMeansTheRoleIsUsed() throws Throwable {
        // Keeps the previous global value, or its absence, so the finally block can restore it.
        List<Map<String, Object>> antes = query("SELECT INTEIRO FROM TSIPAR WHERE CHAVE = 'FPUTILIZACBO' AND CODUSU = 0");
        try {
            // MERGE creates the row when it is missing, so the parameter is 0 even on a database
            // that lacks it.
            update("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('FPUTILIZACBO', 0, 'I', 0)");
            assertTrue(service("RegistroPreliminarSP.buscarParametroCBO", "{}").get("isCargo").getAsBoolean());
            update("UPDATE TSIPAR SET INTEIRO = 1 WHERE CHAVE = 'FPUTILIZACBO' AND CODUSU = 0");
            assertFalse(service("RegistroPreliminarSP.buscarParametroCBO", "{}").get("isCargo").getAsBoolean());
        } finally {
            // An empty snapshot means the row did not exist before, so it is deleted rather than
            // updated.
            if (antes.isEmpty()) {
                update("DELETE FROM TSIPAR WHERE CHAVE = 'FPUTILIZACBO' AND CODUSU = 0");
            } else {
                update("UPDATE TSIPAR SET INTEIRO = :I WHERE CHAVE = 'FPUTILIZACBO' AND CODUSU = 0", "I", antes.get(0).get("INTEIRO"));
            }
        }
    }
}
