/*
 * Checks OcorrenciasSP, the service behind employee occurrences such as leaves, absences and sick
 * notes. Each test seeds rows with SQL, calls the service through the service helper and reads the
 * tables back. Every test uses its own company code, so rows from one test fall outside another's
 * filters. The calls cover launching, listing, changing and deleting occurrences, recurrence
 * flags, occurrence types, attachments and sick notes, the S-2230 check, vacation periods moved or
 * opened by a leave, and the maternity-leave checks for intermittent workers.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Map;

import org.junit.jupiter.api.Test;

class OcorrenciasSPTest {

    @Test
    void recurrenceIsMarkedOnTheRequestAndOnItsOccurrence() throws Throwable {
        Timestamp inicio = Timestamp.valueOf("2033-05-10 00:00:00");
        // The request and the occurrence share employee, history code and start date, and both
        // start non-recurring.
        update("INSERT INTO TFPREQAFAS (ID, CODEMP, CODFUNC, CODHISTOCOR, DTINICOCOR, RECORRENTE, EHAFASTAMENTO) VALUES (9200, 9200, 1, 9200, :INI, 'N', 'S')", "INI", inicio);
        update("INSERT INTO TFPOCO (CODEMP, CODFUNC, NUOCOR, CODHISTOCOR, DTINICOCOR, RECORRENTE) VALUES (9200, 1, 92001, 9200, :INI, 'N')", "INI", inicio);

        JsonObject answer = service("OcorrenciasSP.updateRecorrencia", "{\"RECORRENTE\": true, \"NUREINCID\": 92000, \"ID\": 9200, \"CODEMP\": 9200,"
                + " \"CODFUNC\": 1, \"CODHISTOCOR\": 9200, \"DTINICOCOR\": \"10/05/2033\"}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());

        // Both rows become 'S', and the occurrence also takes NUREINCID 92000 from the payload.
        assertEquals("S", query("SELECT RECORRENTE FROM TFPREQAFAS WHERE ID = 9200").get(0).get("RECORRENTE"));
        Map<String, Object> ocorrencia = query("SELECT RECORRENTE, NUREINCID FROM TFPOCO WHERE CODEMP = 9200 AND NUOCOR = 92001").get(0);
        assertEquals("S", ocorrencia.get("RECORRENTE"));
        assertEquals(0, new BigDecimal(92000).compareTo((BigDecimal) ocorrencia.get("NUREINCID")));
    }

    @Test
    void absenceIsLaunchedListedAndChanged() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9964, 'Ocorrencias 9964')");
        // The company's REFERENCIA month, May 2026, contains the launched dates.
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, REFERENCIA) VALUES (9964, 'S', DATE '2026-05-01')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DTADM) VALUES (9964, 1, 'Vera', 1, 10, DATE '2020-01-01')");
        update("INSERT INTO TFPHIS (CODHISTOCOR, DESCRHISTOCOR, AFASTAMENTO, TIPREG) VALUES (9964, 'Atestado 9964', 'S', 'D')");

        // The payload sends AFASTAMENTO 'N' although the history row stores 'S'; dates are
        // dd/MM/yyyy, with the hours in separate fields.
        JsonObject lancado = service("OcorrenciasSP.lancaOcorrencias", "{\"oco\": {\"CODHISTOCOR\": 9964, \"AFASTAMENTO\": \"N\"}, \"dtIni\": \"04/05/2026\","
                + " \"horInicio\": \"00:00\", \"dtFim\": \"05/05/2026\", \"horFim\": \"23:59\", \"descriAfas\": \"gripe\", \"recorrent\": false,"
                + " \"funcs\": [{\"CODEMP\": 9964, \"CODFUNC\": 1}]}").getAsJsonObject("returnObj");
        assertEquals(0, lancado.getAsJsonArray("erros").size(), lancado.toString());
        // NUOCOR is generated by the launch, so it is read from the answer for the later update.
        String nuOcor = lancado.getAsJsonArray("ocorrenciasGeradas").get(0).getAsJsonObject().get("NUOCOR").getAsString();

        // Both parameters are merged on CHAVE and CODUSU 0 before the listing is requested.
        update("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('FPCODHISREA', 0, 'T', '9964')");
        update("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('FPREAJANTECIPA', 0, 'I', 9965)");
        JsonObject lista = service("OcorrenciasSP.getFuncOco", "{\"CODEMP\": 9964, \"CODFUNC\": 1, \"jsonInfo\": {}}");
        assertFalse(lista.get("error").getAsBoolean(), lista.toString());
        JsonObject oco = lista.getAsJsonArray("ocorrencias").get(0).getAsJsonObject();
        // The listing shows only the date of the end, dd/MM/yyyy, without the 23:59 it was
        // launched with.
        assertEquals("05/05/2026", oco.get("DTFINALOCOR").getAsString());
        assertEquals("Atestado 9964", oco.get("DESCRHISTOCOR").getAsString());
        assertTrue(service("OcorrenciasSP.getAfastamento", "{\"codHis\": 9964}").toString().contains("\"TIPREG\":\"D\""));
        assertTrue(service("OcorrenciasSP.getAfastamentos", "{}").getAsJsonArray("tipos").toString().contains("Atestado 9964"));

        // The update takes dates as yyyy-MM-dd HH:mm:ss; the end moves from May 5 to May 6 at
        // 23:59 and the description changes.
        JsonObject alterado = service("OcorrenciasSP.updateOcorrencia", "{\"CODEMP\": 9964, \"CODFUNC\": 1, \"atualizaDataFim\": false, \"DIASPREVRET\": 0,"
                + " \"OCORRENCIA\": {\"NUOCOR\": " + nuOcor + ", \"CODHISTOCOR\": 9964, \"DTINICOCOR\": \"2026-05-04 00:00:00\", \"DTFINALOCOR\": \"2026-05-06 23:59:00\","
                + " \"DESCROCOR\": \"gripe forte\"}}");
        assertFalse(alterado.get("error").getAsBoolean(), alterado.toString());
        Map<String, Object> row = query("SELECT DESCROCOR, DTFINALOCOR FROM TFPOCO WHERE CODEMP = 9964 AND NUOCOR = :N", "N", Integer.valueOf(nuOcor)).get(0);
        assertEquals("gripe forte", row.get("DESCROCOR"));
        // startsWith allows for the time part that the stored value's text carries.
        assertTrue(row.get("DTFINALOCOR").toString().startsWith("2026-05-06"), row.toString());
    }

    /** The first employee's occurrence is not created; the file is stored once, under the second employee's occurrence. */
    @Test
    void attachmentsOfAFailedOccurrenceAreNotGivenToTheNextOne() throws Throwable {
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DTADM) VALUES (9967, 1, 'Rita', 1, 10, DATE '2020-01-01')");
        update("INSERT INTO TFPHIS (CODHISTOCOR, DESCRHISTOCOR, AFASTAMENTO, TIPREG) VALUES (9967, 'Atestado 9967', 'S', 'D')");

        // The first func has no CODFUNC, so its occurrence fails with one error; the single file
        // is sent once for both funcs.
        JsonObject lancado = service("OcorrenciasSP.lancaOcorrencias", "{\"oco\": {\"CODHISTOCOR\": 9967, \"AFASTAMENTO\": \"N\"}, \"dtIni\": \"04/05/2026\","
                + " \"horInicio\": \"00:00\", \"dtFim\": \"05/05/2026\", \"horFim\": \"23:59\", \"descriAfas\": \"gripe\", \"recorrent\": false,"
                + " \"files\": [{\"name\": \"atestado9967.pdf\", \"type\": \"application/pdf\", \"data\": \"JVBERg==\"}],"
                + " \"funcs\": [{\"CODEMP\": 9967}, {\"CODEMP\": 9967, \"CODFUNC\": 1}]}").getAsJsonObject("returnObj");
        assertEquals(1, lancado.getAsJsonArray("erros").size(), lancado.toString());
        String nuOcor = lancado.getAsJsonArray("ocorrenciasGeradas").get(0).getAsJsonObject().get("NUOCOR").getAsString();
        // Exactly one attachment row lies under the second employee's occurrence, so the failed
        // first occurrence's file is not stored a second time.
        assertEquals(1, query("SELECT FILENAME FROM TFPANXOCO WHERE NUOCOR = :N", "N", Integer.valueOf(nuOcor)).size());
    }

    /** Ending a pregnancy leave moves its pending vacation to the next day; the leave keeps the end date given. */
    @Test
    void leaveEndIsStoredAsGivenWhenItsVacationIsMoved() throws Throwable {
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DTADM) VALUES (9215, 1, 'Gala', 1, 10, DATE '2020-01-01')");
        update("INSERT INTO TFPHIS (CODHISTOCOR, DESCRHISTOCOR, AFASTAMENTO, TIPREG) VALUES (9215, 'Licenca 9215', 'S', 'D')");
        // The leave runs from January 5 to May 4; the vacation period below points to it through
        // NUOCORLICGEST.
        update("INSERT INTO TFPOCO (CODEMP, CODFUNC, NUOCOR, CODHISTOCOR, DTINICOCOR, DTFINALOCOR) VALUES (9215, 1, 92151, 9215, DATE '2026-01-05', DATE '2026-05-04')");
        update("INSERT INTO TFPFER (CODEMP, CODFUNC, DTINIAQUI, DTFINAQUI, SEQUENCIA, NUMDIASFER, NUOCORLICGEST) VALUES (9215, 1, DATE '2025-01-01', DATE '2025-12-31', 2, 10, 92151)");

        // With atualizaDataFim true, the leave end moves from May 4 to May 10.
        JsonObject alterado = service("OcorrenciasSP.updateOcorrencia", "{\"CODEMP\": 9215, \"CODFUNC\": 1, \"atualizaDataFim\": true, \"DIASPREVRET\": 0,"
                + " \"OCORRENCIA\": {\"NUOCOR\": 92151, \"CODHISTOCOR\": 9215, \"DTINICOCOR\": \"2026-01-05 00:00:00\", \"DTFINALOCOR\": \"2026-05-10 00:00:00\"}}");
        assertFalse(alterado.get("error").getAsBoolean(), alterado.toString());
        // substring(0, 10) keeps the yyyy-MM-dd part of the value's text; the vacation exit is May
        // 11, one day after the new leave end.
        assertEquals("2026-05-10", query("SELECT DTFINALOCOR FROM TFPOCO WHERE CODEMP = 9215 AND NUOCOR = 92151").get(0).get("DTFINALOCOR").toString().substring(0, 10));
        assertEquals("2026-05-11", query("SELECT DTSAIDA FROM TFPFER WHERE CODEMP = 9215").get(0).get("DTSAIDA").toString().substring(0, 10));
    }

    @Test
    void occurrenceTypeIsEditedAndRemoved() throws Throwable {
        update("INSERT INTO TFPHIS (CODHISTOCOR, DESCRHISTOCOR, AFASTAMENTO, TIPREG) VALUES (9968, 'Falta 9968', 'N', 'D')");
        // FALTA true in the payload is stored as 'S'.
        JsonObject salvo = service("OcorrenciasSP.salvaOcorrencia", "{\"CODHISTOCOR\": 9968, \"ocorrencia\": {\"DESCRHISTOCOR\": \"Falta justificada 9968\", \"FALTA\": true, \"TIPREG\": \"D\"}}");
        assertFalse(salvo.get("error").getAsBoolean(), salvo.toString());
        Map<String, Object> his = query("SELECT DESCRHISTOCOR, FALTA FROM TFPHIS WHERE CODHISTOCOR = 9968").get(0);
        assertEquals("Falta justificada 9968", his.get("DESCRHISTOCOR"));
        assertEquals("S", his.get("FALTA"));

        // Removing the type deletes its TFPHIS row.
        assertFalse(service("OcorrenciasSP.excluirOcorrencia", "{\"CODHISTOCOR\": 9968}").get("error").getAsBoolean());
        assertEquals(0, query("SELECT 1 FROM TFPHIS WHERE CODHISTOCOR = 9968").size());
    }

    @Test
    void leaveEventWithoutAdmissionEventGetsTheErrorAnswer() throws Throwable {
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DTADM) VALUES (9970, 1, 'Rosa', 1, 10, DATE '2020-01-01')");
        // No admission event is seeded for this employee, so the S-2230 generation must stop with
        // the message below.
        JsonObject answer = service("OcorrenciasSP.enviar2230", "{\"CODEMP\": 9970, \"funcionarios\": [{\"CODEMP\": 9970, \"CODFUNC\": 1}],"
                + " \"gerarAnteriores\": false, \"gerarESocial\": false, \"ignoreAnteriores\": true}");
        assertEquals("Não é possível gerar o S-2230 sem antes ter gerado um S-2200 ou S-2300 para o funcionário.",
                answer.getAsJsonArray("erros").get(0).getAsJsonObject().get("MENSAGEM").getAsString(), answer.toString());
    }

    @Test
    void occurrenceIsDeletedByItsNumberWithItsSickNote() throws Throwable {
        // SITUACAO starts at 2 so the return to 1 after the delete can be seen.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DTADM) VALUES (9882, 1, 'Iris', 2, 10, DATE '2020-01-01')");
        update("INSERT INTO TFPHIS (CODHISTOCOR, DESCRHISTOCOR, AFASTAMENTO) VALUES (9882, 'Licenca 9882', 'A')");
        // Of the two occurrences, only 98821, the one with the sick note, is deleted.
        update("INSERT INTO TFPOCO (CODEMP, CODFUNC, NUOCOR, CODHISTOCOR, DTINICOCOR, DTFINALOCOR) VALUES (9882, 1, 98821, 9882, DATE '2033-03-01', DATE '2033-03-10'),"
                + " (9882, 1, 98822, 9882, DATE '2033-04-01', DATE '2033-04-10')");
        update("INSERT INTO TFPATT (NUATT, NUOCOR, EMITENTE) VALUES (98821, 98821, 'Dra Iris')");

        JsonObject answer = service("OcorrenciasSP.deleteOco", "{\"NUOCOR\": 98821, \"CODEMP\": 9882, \"CODFUNC\": 1, \"DATA\": \"01/03/2033\","
                + " \"DATAFIM\": \"10/03/2033\", \"CODHISTOCOR\": 9882, \"ATUALIZAFERIAS\": false}");
        // The answer may lack an error field, so that field is read only when it is present.
        assertFalse(answer.has("error") && answer.get("error").getAsBoolean(), answer.toString());
        assertEquals(1, query("SELECT NUOCOR FROM TFPOCO WHERE CODEMP = 9882").size());
        assertEquals(0, query("SELECT 1 FROM TFPATT WHERE NUOCOR = 98821").size());
        // After the leave is removed the employee is back at SITUACAO 1.
        assertEquals(1, ((Number) query("SELECT SITUACAO FROM TFPFUN WHERE CODEMP = 9882").get(0).get("SITUACAO")).intValue());
    }

    /**
     * An employee's earlier sick leave of the same history within 60 days, a vacation covering a day, the sick
     * note and attachments of an occurrence (read and removed), the leave reasons of a table and the company's
     * employees answer from stored rows.
     */
    @Test
    void occurrenceDetailsAreReadAndRemovedFromStoredRows() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, CGC) VALUES (9802, 'oco9802', '98020000000100')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DTADM) VALUES (9802, 1, 'Noa', 1, 10, DATE '2020-01-01')");
        // History 9802 has AFASTAMENTO 'A' and 9803 has 'F', matching the leave and vacation
        // occurrences below.
        update("INSERT INTO TFPHIS (CODHISTOCOR, DESCRHISTOCOR, AFASTAMENTO) VALUES (9802, 'Doenca 9802', 'A'), (9803, 'Ferias 9803', 'F')");
        update("INSERT INTO TFPOCO (CODEMP, CODFUNC, NUOCOR, CODHISTOCOR, DTINICOCOR, DTFINALOCOR, DESCROCOR, RECORRENTE)"
                + " VALUES (9802, 1, 98021, 9802, DATE '2026-01-05', DATE '2026-01-10', 'gripe', 'N'), (9802, 1, 98022, 9803, DATE '2026-03-01', DATE '2026-03-30', NULL, 'N')");
        update("INSERT INTO TFPATT (NUATT, NUOCOR, CODCID, CODEMP, CODFUNC) VALUES (98021, 98021, 'J11', 9802, 1)");
        update("INSERT INTO TFPANXOCO (NUOCOR, ANEXO, FILETYPE, FILENAME) VALUES (98021, X'4F69', 'text/plain', 'atestado.txt')");
        update("INSERT INTO TFPAFA (CODAFAST, DESCRAFAST, TIPTAB) VALUES ('980', 'Motivo 9802', 'Q')");
        try {
            // February 1 is 22 days after January 10, the end of occurrence 98021, so it lies
            // within 60 days.
            JsonObject anterior = service("OcorrenciasSP.getOcoMesmoCID60Dias", "{\"CODEMP\": 9802, \"CODFUNC\": 1, \"CODHISTOCOR\": 9802, \"DTINICOCOR\": \"01/02/2026\"}")
                    .getAsJsonArray("reincidencias").get(0).getAsJsonObject();
            assertEquals(98021, anterior.get("NUOCOR").getAsInt());
            // DIAS_AFAST counts both ends: January 5 through January 10 is 6 days.
            assertEquals(6, anterior.get("DIAS_AFAST").getAsInt());
            // March 10 falls inside vacation occurrence 98022, which runs from March 1 to March
            // 30.
            assertEquals("98022", service("OcorrenciasSP.isFuncionarioEmPeriodoDeFerias", "{\"CODEMP\": 9802, \"CODFUNC\": 1, \"DTINICIOPERIODO\": \"10/03/2026\"}")
                    .getAsJsonObject("result").get("NUOCOR").getAsString());
            // The attachment comes back as a data URL that joins its FILETYPE with the Base64 text
            // of the stored bytes.
            assertEquals("data:text/plain;base64,T2k=", service("OcorrenciasSP.pegaAnexos", "{\"nuocor\": 98021}").getAsJsonArray("anexos")
                    .get(0).getAsJsonObject().get("data").getAsString());
            service("OcorrenciasSP.excluirAtestado", "{\"NUOCOR\": 98021, \"NUATT\": 98021}");
            service("OcorrenciasSP.apagaAnexos", "{\"anexos\": [{\"nuocor\": 98021, \"name\": \"atestado.txt\"}]}");
            // UNION ALL keeps duplicate 1s, so a size of 0 means neither the sick note nor the
            // attachment is left.
            assertEquals(0, query("SELECT 1 FROM TFPATT WHERE NUOCOR = 98021 UNION ALL SELECT 1 FROM TFPANXOCO WHERE NUOCOR = 98021").size());
            // The occurrence itself remains after its sick note and attachment are removed.
            assertEquals(1, query("SELECT 1 FROM TFPOCO WHERE NUOCOR = 98021").size());
            // Only rows with TIPTAB 'Q' are requested, and the reason's description comes back as
            // value.
            assertEquals("Motivo 9802", service("OcorrenciasSP.getMotivoAfast", "{\"tipo\": \"Q\", \"jsonInfo\": {}}").getAsJsonArray("motivos")
                    .get(0).getAsJsonObject().get("value").getAsString());
            // The name is expected with a capital first letter, while TSIEMP stores 'oco9802'.
            assertEquals("Oco9802", service("OcorrenciasSP.getFuncionarios", "{\"codEmp\": 9802, \"jsonInfo\": {}}").getAsJsonArray("funcionarios")
                    .get(0).getAsJsonObject().get("NOMEFANTASIA").getAsString());
        } finally {
            // Only the TFPAFA row is removed in finally; the other rows seeded here stay.
            update("DELETE FROM TFPAFA WHERE CODAFAST = '980'");
        }
    }

    /** The leave popup shows while a history uses one of the eSocial reasons it lists and FPFPOPUPMAE is on; closing it turns it off. */
    @Test
    void leavePopupIsShownUntilClosed() throws Throwable {
        // For the popup to show, CODMOTAFAST '08' must be among the reasons the service looks for,
        // and FPFPOPUPMAE must be 'S'.
        update("INSERT INTO TFPHIS (CODHISTOCOR, DESCRHISTOCOR, AFASTAMENTO, CODMOTAFAST) VALUES (9804, 'Afastamento 9804', 'A', '08')");
        update("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('FPFPOPUPMAE', 0, 'L', 'S')");
        try {
            assertTrue(service("OcorrenciasSP.VerificaCodAfastamentoEsocial", "{}").get("temMotivoEsocial").getAsBoolean());
            // Closing sets FPFPOPUPMAE to 'N', and the same check then answers false even though
            // the history row is unchanged.
            service("OcorrenciasSP.atualizaFechamentoPopupAfastamentoEsocial", "{}");
            assertEquals("N", query("SELECT LOGICO FROM TSIPAR WHERE CHAVE = 'FPFPOPUPMAE'").get(0).get("LOGICO"));
            assertFalse(service("OcorrenciasSP.VerificaCodAfastamentoEsocial", "{}").get("temMotivoEsocial").getAsBoolean());
        } finally {
            // The parameter is deleted even after a failure, so other tests start without it.
            update("DELETE FROM TSIPAR WHERE CHAVE = 'FPFPOPUPMAE'");
        }
    }

    /**
     * An intermittent worker (category 111) with no call-up after a maternity leave starts is pending, both for a leave
     * being launched (reason 17) and for the leaves already stored; a request without workers gets the code's answer.
     */
    @Test
    void intermittentWorkerOnMaternityLeaveIsPending() throws Throwable {
        // Category 111 and an active contract, with no call-up rows seeded after the leave starts.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DTADM, CODCATEGESOCIAL) VALUES (9806, 1, 'Iara', 1, 10, DATE '2020-01-01', 111)");
        update("INSERT INTO TFPHIS (CODHISTOCOR, DESCRHISTOCOR, AFASTAMENTO, CODMOTAFAST) VALUES (9806, 'Licenca maternidade 9806', 'A', 17)");
        update("INSERT INTO TFPOCO (CODEMP, CODFUNC, NUOCOR, CODHISTOCOR, DTINICOCOR, DTFINALOCOR, RECORRENTE) VALUES (9806, 1, 98061, 9806, DATE '2026-03-01', DATE '2026-06-28', 'N')");
        // The codes are sent as strings in selectedUsers.
        String iara = "\"selectedUsers\": [{\"CODEMP\": \"9806\", \"CODFUNC\": \"1\"}]";
        // Check made while a leave is launched: reason 17 in the payload and a start date of March
        // 1.
        assertEquals("Iara", service("OcorrenciasSP.validaLicencaMaternidadeFunIntermitente", "{" + iara + ", \"ocorrencia\": {\"CODMOTAFAST\": \"17\"},"
                + " \"dialogConfirm\": {\"dtIni\": \"01/03/2026\"}}").getAsJsonArray("pendencias").get(0).getAsJsonObject().get("NOMEFUNC").getAsString());
        // Check made from the calculation: given only the workers, it is expected to find the
        // stored leave 98061.
        assertEquals("Iara", service("OcorrenciasSP.validaLicencaMaternidadeFunIntermitenteFromCalculo", "{" + iara + "}").getAsJsonArray("pendencias")
                .get(0).getAsJsonObject().get("NOMEFUNC").getAsString());
        // Without selectedUsers, the answer has error true and the fixed message.
        JsonObject semFuncionarios = service("OcorrenciasSP.validaLicencaMaternidadeFunIntermitente", "{}");
        assertTrue(semFuncionarios.get("error").getAsBoolean());
        assertEquals("Funcionário(a)s inválidos!", semFuncionarios.get("exceptionMsg").getAsString());
    }

    /** An accident leave closed while a settled period ends before it and another after its start gets the new period after its end. */
    @Test
    void closedAccidentLeaveStartsANewPeriodAfterItsEnd() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9221, 'Ocorrencias 9221')");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, REFERENCIA) VALUES (9221, 'S', DATE '2026-03-01')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DTADM) VALUES (9221, 1, 'Rui', 1, 10, DATE '2023-01-01')");
        update("INSERT INTO TFPHIS (CODHISTOCOR, DESCRHISTOCOR, AFASTAMENTO, TIPREG, CODMOTAFAST) VALUES (9221, 'Acidente 9221', 'S', 'D', '01')");
        // Two settled periods: 2024, which ends before the leave, and June 2025 to May 2026, which
        // is still running on March 1.
        update("INSERT INTO TFPFER (CODEMP, CODFUNC, DTINIAQUI, DTFINAQUI, SEQUENCIA, NUMDIASFER, ATUALFERGOZ) VALUES (9221, 1, DATE '2024-01-01', DATE '2024-12-31', 1, 0, 'S'),"
                + " (9221, 1, DATE '2025-06-01', DATE '2026-05-31', 1, 0, 'S')");
        // The leave runs from March 1 to March 31, 2026, with AFASTAMENTO 'S' and the history's
        // reason '01'.
        JsonObject lancado = service("OcorrenciasSP.lancaOcorrencias", "{\"oco\": {\"CODHISTOCOR\": 9221, \"AFASTAMENTO\": \"S\"}, \"dtIni\": \"01/03/2026\","
                + " \"horInicio\": \"00:00\", \"dtFim\": \"31/03/2026\", \"horFim\": \"23:59\", \"descriAfas\": \"queda\", \"recorrent\": false,"
                + " \"funcs\": [{\"CODEMP\": 9221, \"CODFUNC\": 1}]}");
        // The new period must start on April 1, the day after the leave ends; TRUNC drops any time
        // part, and the launch answer serves as the failure message.
        assertEquals(1, query("SELECT 1 FROM TFPFER WHERE CODEMP = 9221 AND TRUNC(DTINIAQUI) = DATE '2026-04-01'").size(), lancado.toString());
    }
}
