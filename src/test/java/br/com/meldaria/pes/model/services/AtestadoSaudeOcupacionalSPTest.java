/*
 * Exercises the occupational health certificate service end to end. salvaNovoASO creates a
 * certificate for each listed employee with optional exams, list and load calls read it back with
 * derived labels, and edit and delete calls change or remove the certificate and its exams. Tests
 * key on the generated NUASO, taken from the list answer or straight from TFPASO, and then on
 * SEQEXAME from TFPEXA for exam-level calls, so each step depends on the one before. exame builds
 * the exam JSON shared by the create and edit calls, with SEQEXAME present only for edits.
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

import java.util.Map;

import org.junit.jupiter.api.Test;

class AtestadoSaudeOcupacionalSPTest {

    @Test
    void asoWithAnExamIsSavedListedAndDeleted() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9230, 'Empresa ASO')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM, SITUACAO) VALUES (9230, 1, 'Ana Exame', DATE '2025-01-02', 1)");
        // This TFPPDI row supplies the DESCREXAMEESOCIAL shown for an exam whose CODEXAMEESOCIAL
        // is 9230.
        update("INSERT INTO TFPPDI (CODPROCDIAG, DESCRPROCDIAG) VALUES (9230, 'Audiometria tonal')");

        JsonObject salvo = service("AtestadoSaudeOcupacionalSP.salvaNovoASO", "{\"funcionarios\": [{\"CODEMP\": 9230, \"CODFUNC\": 1}],"
                + " \"ASO\": {\"TIPASO\": \"1\", \"DTASO\": \"10/02/2026\", \"DTVENCASO\": \"10/02/2027\", \"RESULTADOASO\": \"1\", \"MEDICOASO\": \"Dra. Clara\"},"
                + " \"EXA\": [{\"DTEXAME\": \"09/02/2026\", \"DESCREXAME\": \"Audiometria\", \"CODEXAMEESOCIAL\": \"9230\", \"ORDEXAME\": \"1\", \"INDRESULT\": \"1\"}]}");
        assertFalse(salvo.get("error").getAsBoolean(), salvo.toString());

        JsonObject func = service("AtestadoSaudeOcupacionalSP.getFuncionarios", "{\"codEmp\": 9230, \"jsonInfo\": {}}")
                .getAsJsonArray("funcionarios").get(0).getAsJsonObject();
        assertEquals("Ana Exame", func.get("NOMEFUNC").getAsString());

        JsonArray asos = service("AtestadoSaudeOcupacionalSP.getASOSFuncionarioSelecionado", "{\"CODEMP\": 9230, \"CODFUNC\": 1, \"jsonInfo\": {}}")
                .getAsJsonArray("ASOS");
        assertEquals(1, asos.size(), asos.toString());
        JsonObject aso = asos.get(0).getAsJsonObject();
        // TIPASO "1" and RESULTADOASO "1" come back as these labels. TEM_EXAME is true because one
        // exam was saved with the certificate.
        assertEquals("Periódico (PCMSO)", aso.get("DESCRTIPASO").getAsString());
        assertEquals("Apto", aso.get("LABELRESULTASO").getAsString());
        assertTrue(aso.get("TEM_EXAME").getAsBoolean());
        String nuAso = aso.get("NUASO").getAsString();

        // NUASO goes in as a JSON string here, but as a number in the delete call below.
        JsonObject exame = service("AtestadoSaudeOcupacionalSP.carregaExamesDoAso", "{\"NUASO\": \"" + nuAso + "\", \"jsonInfo\": {}}")
                .getAsJsonArray("exames").get(0).getAsJsonObject();
        assertEquals("Audiometria tonal", exame.get("DESCREXAMEESOCIAL").getAsString());
        // INDRESULT "1" comes back labelled "Normal".
        assertEquals("Normal", exame.get("DESCRINDRESULT").getAsString());

        // Deleting the certificate must also remove its exams, so both TFPEXA and TFPASO are
        // checked empty.
        assertFalse(service("AtestadoSaudeOcupacionalSP.excluiASO", "{\"NUASO\": " + nuAso + "}").get("error").getAsBoolean());
        assertTrue(query("SELECT NUASO FROM TFPEXA WHERE NUASO = :N", "N", Integer.valueOf(nuAso)).isEmpty());
        assertTrue(query("SELECT NUASO FROM TFPASO WHERE CODEMP = 9230").isEmpty());
    }

    @Test
    void deletingAMissingAsoGetsTheErrorAnswer() throws Throwable {
        // NUASO 923099 is never created. The answer must carry the error flag and a message
        // beginning with this failure text.
        JsonObject answer = service("AtestadoSaudeOcupacionalSP.excluiASO", "{\"NUASO\": 923099}");
        assertTrue(answer.get("error").getAsBoolean());
        assertTrue(answer.get("errorMsg").getAsString().startsWith("#Falha# ao excluir exame."), answer.toString());
    }

    /**
     * With seq null the SEQEXAME field is left out, so the body suits the create call. With a seq
     * the same body points at an existing exam for the edit call.
     */
    private static String exame(String nuAso, String seq, String descricao, String resultado) {
        return "{\"NUASO\": " + nuAso + (seq == null ? "" : ", \"SEQEXAME\": " + seq) + ", \"DTEXAME\": \"11/02/2026\", \"DESCREXAME\": \"" + descricao + "\","
                + " \"DTVENCIMENTO\": \"11/02/2027\", \"CRM\": \"123\", \"UFCRM\": \"SP\", \"CNPJLAB\": \"\", \"TOXICOLOGICO\": \"N\", \"CNPJBASE36\": \"\","
                + " \"CODEXAME\": \"1\", \"CODEXAMEESOCIAL\": \"9032\", \"ORDEXAME\": \"1\", \"INDRESULT\": \"" + resultado + "\", \"NMMED\": \"Dr. Jo\", \"DIASVENC\": \"365\"}";
    }

    @Test
    void asoAndItsExamsAreEditedAndAnExamDeleted() throws Throwable {
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM, SITUACAO) VALUES (9032, 1, 'Ivo Exame', DATE '2025-01-02', 1)");
        update("INSERT INTO TFPPDI (CODPROCDIAG, DESCRPROCDIAG) VALUES (9032, 'Hemograma')");
        // This TFPRRA row is what getResponsavelASO must list at the end of the test.
        update("INSERT INTO TFPRRA (CPFRESP, NMRESP, NISRESP, IDEOC, NROC, UFOC) VALUES ('90320000001', 'Dra. Responsavel', '1', 1, '9032', 'SP')");
        service("AtestadoSaudeOcupacionalSP.salvaNovoASO", "{\"funcionarios\": [{\"CODEMP\": 9032, \"CODFUNC\": 1}],"
                + " \"ASO\": {\"TIPASO\": \"1\", \"DTASO\": \"10/02/2026\", \"DTVENCASO\": \"10/02/2027\", \"RESULTADOASO\": \"1\", \"MEDICOASO\": \"Dra. Clara\"}, \"EXA\": []}");
        // The NUASO is read from the table because the answer of salvaNovoASO is not used here.
        String nuAso = query("SELECT NUASO FROM TFPASO WHERE CODEMP = 9032").get(0).get("NUASO").toString();

        assertFalse(service("AtestadoSaudeOcupacionalSP.salvarNovoExame", "{\"NUASO\": " + nuAso + ", \"EXA\": " + exame(nuAso, null, "Hemograma", "1") + "}")
                .get("error").getAsBoolean());
        String seq = query("SELECT SEQEXAME FROM TFPEXA WHERE NUASO = :N", "N", Integer.valueOf(nuAso)).get(0).get("SEQEXAME").toString();
        // The edit changes the description and moves INDRESULT from 1 to 2, which reads back as a
        // number.
        service("AtestadoSaudeOcupacionalSP.salvaAlteracoesEXA", "{\"EXA\": " + exame(nuAso, seq, "Hemograma completo", "2") + "}");
        Map<String, Object> salvo = query("SELECT DESCREXAME, INDRESULT FROM TFPEXA WHERE NUASO = :N", "N", Integer.valueOf(nuAso)).get(0);
        assertEquals("Hemograma completo", salvo.get("DESCREXAME"));
        assertEquals(2, ((Number) salvo.get("INDRESULT")).intValue());

        // The edit call takes the full field set, with empty strings for unused fields. The doctor
        // name is the field checked afterwards.
        service("AtestadoSaudeOcupacionalSP.salvaAlteracoesASO", "{\"CODEMP\": 9032, \"CODFUNC\": 1, \"ASO\": {\"NUASO\": " + nuAso + ", \"CODCNES\": \"\","
                + " \"CPFMED\": \"\", \"CPFMEDMON\": \"\", \"CRMMEDICOASO\": \"77\", \"CRMMEDICOASOMON\": \"\", \"DTASO\": \"10/02/2026\", \"DTVENCASO\": \"10/08/2026\","
                + " \"EMAILUNIDATEND\": \"\", \"FRMCTTUNIDATEND\": \"\", \"INDRECUSA\": \"N\", \"MEDICOASO\": \"Dra. Beatriz\", \"MEDICOASOMON\": \"\", \"NISMED\": \"\","
                + " \"RESULTADOASO\": \"2\", \"TELMEDICOASO\": \"\", \"TELMEDICOASOMON\": \"\", \"TIPASO\": \"1\", \"UFCRMMEDASO\": \"SP\", \"UFCRMMEDASOMON\": \"\"}}");
        assertEquals("Dra. Beatriz", query("SELECT MEDICOASO FROM TFPASO WHERE CODEMP = 9032").get(0).get("MEDICOASO"));

        // The exam is deleted by NUASO and SEQEXAME together, leaving the certificate itself in
        // place.
        service("AtestadoSaudeOcupacionalSP.excluiExame", "{\"NUASO\": " + nuAso + ", \"SEQEXAME\": " + seq + "}");
        assertTrue(query("SELECT 1 FROM TFPEXA WHERE NUASO = :N", "N", Integer.valueOf(nuAso)).isEmpty());

        // Exam entries are expected as code and description joined by a hyphen, here
        // "9032-Hemograma".
        assertTrue(service("AtestadoSaudeOcupacionalSP.getExameEsocial", "{}").getAsJsonArray("examesEsocial").toString().contains("9032-Hemograma"));
        assertTrue(service("AtestadoSaudeOcupacionalSP.getResponsavelASO", "{\"jsonInfo\": {}}").getAsJsonArray("responsaveisASO").toString()
                .contains("Dra. Responsavel"));
    }

    @Test
    void editingAnAsoSavesItsNewDate() throws Throwable {
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM, SITUACAO) VALUES (9233, 1, 'Lia Data', DATE '2025-01-02', 1)");
        service("AtestadoSaudeOcupacionalSP.salvaNovoASO", "{\"funcionarios\": [{\"CODEMP\": 9233, \"CODFUNC\": 1}],"
                + " \"ASO\": {\"TIPASO\": \"1\", \"DTASO\": \"10/02/2026\", \"DTVENCASO\": \"10/02/2027\", \"RESULTADOASO\": \"1\", \"MEDICOASO\": \"Dra. Clara\"}, \"EXA\": []}");
        String nuAso = query("SELECT NUASO FROM TFPASO WHERE CODEMP = 9233").get(0).get("NUASO").toString();
        service("AtestadoSaudeOcupacionalSP.salvaAlteracoesASO", "{\"CODEMP\": 9233, \"CODFUNC\": 1, \"ASO\": {\"NUASO\": " + nuAso + ", \"CODCNES\": \"\","
                + " \"CPFMED\": \"\", \"CPFMEDMON\": \"\", \"CRMMEDICOASO\": \"\", \"CRMMEDICOASOMON\": \"\", \"DTASO\": \"12/02/2026\", \"DTVENCASO\": \"12/02/2027\","
                + " \"EMAILUNIDATEND\": \"\", \"FRMCTTUNIDATEND\": \"\", \"INDRECUSA\": \"N\", \"MEDICOASO\": \"Dra. Clara\", \"MEDICOASOMON\": \"\", \"NISMED\": \"\","
                + " \"RESULTADOASO\": \"1\", \"TELMEDICOASO\": \"\", \"TELMEDICOASOMON\": \"\", \"TIPASO\": \"1\", \"UFCRMMEDASO\": \"\", \"UFCRMMEDASOMON\": \"\"}}");
        // The new date must read back at midnight, showing the day/month/year text was stored as a
        // date with day first.
        assertEquals("2026-02-12 00:00:00.0", query("SELECT DTASO FROM TFPASO WHERE CODEMP = 9233").get(0).get("DTASO").toString());
    }
}
