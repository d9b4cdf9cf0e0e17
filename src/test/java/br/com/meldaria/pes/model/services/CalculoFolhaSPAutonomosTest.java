/*
 * Covers the self-employed (RPA) and intermittent-worker services of CalculoFolhaSP over data
 * seeded once for the class: payslip sequences, fee movements, calls and a supplementary
 * self-employed calculation. The tests share the @BeforeAll rows. The fee test deletes the fee it
 * adds, and the calculation test deletes its May movement right after the call, because other
 * tests expect no TFPMOV rows of the company. The calculation test also creates a formula, a rule
 * and a fiscal register that stay in place.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Self-employed and intermittent workers of company 7440 in 03/2031: Elias (1, bond 90) with two
 * payslips (RPA), the first validated, and fees of event 7441; Fabio (2, category 111) called in
 * 03/2031 (call 7440, calculated) and in 04/2031 (call 7441, not calculated).
 */
class CalculoFolhaSPAutonomosTest {

    /**
     * Shared JSON fragment with Elias's key for the March reference; callers wrap it in braces and
     * may append more fields.
     */
    private static final String ELIAS = "\"CODEMP\": 7440, \"CODFUNC\": 1, \"REFERENCIA\": \"01/03/2031\"";

    @BeforeAll
    static void dados() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL, NOMEFANTASIA) VALUES (7440, 'Empresa 7440 Ltda', 'Empresa 7440')");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO) VALUES (7440, 'N')");
        // Admission date, base salary 0 and 44 weekly hours are shared; only number, name, bond
        // and eSocial category differ between the two workers.
        String fun = "INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, CODCATEGESOCIAL, DTADM, SALBASE, HORASSEM, TIPSAL)"
                + " VALUES (7440, :FUNC, :NOME, 1, :VINC, :CATEG, DATE '2030-01-02', 0, 44, '1')";
        update(fun, "FUNC", 1, "NOME", "Elias", "VINC", 90, "CATEG", 701);
        update(fun, "FUNC", 2, "NOME", "Fabio", "VINC", 10, "CATEG", 111);
        // Elias gets two March payslips, sequence 1 validated and 2 not; Fabio gets one tied to
        // call 7440, which is why March's call counts as calculated.
        String bsu = "INSERT INTO TFPBSU (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, SEQFOLHA, SALBRUTO, VALIDADO, CODCONV)"
                + " VALUES (7440, :FUNC, DATE '2031-03-01', 'N', :SEQ, 1200, :VALIDADO, :CONV)";
        update(bsu, "FUNC", 1, "SEQ", 1, "VALIDADO", "S", "CONV", null);
        update(bsu, "FUNC", 1, "SEQ", 2, "VALIDADO", "N", "CONV", null);
        update(bsu, "FUNC", 2, "SEQ", 1, "VALIDADO", "N", "CONV", 7440);
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, UNIDADE, CODFORM, VLREVENTO, SEQCALCULO, FOLHA, BASELIQUIDO, IDENTIFICACAO,"
                + " INDICE, TIPOINSS, TIPOIRRF, ACUMULADOR, ATIVO) VALUES (7441, 'Honorario', 1, 'V', 0, 0, 1, 'S', 'S', 119, 0, 0, 0, 'N', 'S')");
        String conv = "INSERT INTO TFPCTI (CODCONV, DESCRCONV, CODEMP) VALUES (:CONV, :DESCR, 7440)";
        update(conv, "CONV", 7440, "DESCR", "Convocacao marco");
        update(conv, "CONV", 7441, "DESCR", "Convocacao abril");
        // Both calls have COMPARECEU 'S' and CALCULADO 'N', yet the assertions below expect
        // March's call calculated and April's not, so the flag alone does not decide.
        String fcti = "INSERT INTO TFPFCTI (CODCONV, CODEMP, CODFUNC, DTINICIO, DTFIM, COMPARECEU, CALCULADO) VALUES (:CONV, 7440, 2, :INI, :FIM, 'S', 'N')";
        update(fcti, "CONV", 7440, "INI", java.sql.Date.valueOf("2031-03-05"), "FIM", java.sql.Date.valueOf("2031-03-10"));
        update(fcti, "CONV", 7441, "INI", java.sql.Date.valueOf("2031-04-05"), "FIM", java.sql.Date.valueOf("2031-04-10"));
        // LOGICO 'S' for user 0 is what getStatusCalculoAutonomo reports as status S.
        update("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('FPCALAUTONOMOS', 0, 'L', 'S')");
    }

    @Test
    void selfEmployedPayslipsAreListed() throws Throwable {
        assertEquals("S", service("CalculoFolhaSP.getStatusCalculoAutonomo", "{}").get("status").getAsString());
        assertTrue(service("CalculoFolhaSP.isAutonomo", "{\"CODEMP\": 7440, \"CODFUNC\": 1}").get("funcionarioAutonomo").getAsBoolean());
        JsonArray sequencias = service("CalculoFolhaSP.getSequenciasRPA", "{" + ELIAS + "}").getAsJsonArray("sequencias");
        // Three options are expected: a leading "Novo" entry plus Elias's two March sequences.
        assertEquals(3, sequencias.size(), sequencias.toString());
        assertEquals("Novo", sequencias.get(0).getAsJsonObject().get("value").getAsString());
        assertTrue(service("CalculoFolhaSP.temTFPBSUTESTE", "{\"CODEMP\": 7440, \"CODFUNC\": 1, \"DTREF\": \"01/03/2031\", \"SEQFOLHA\": 2}").get("temRelRPA").getAsBoolean());
        // Only sequence 1 was seeded with VALIDADO 'S', so it alone is listed.
        JsonArray validadas = service("CalculoFolhaSP.getSequenciasValidadasAutonomo", "{" + ELIAS + "}").getAsJsonArray("sequencias");
        assertEquals(1, validadas.size());
        assertEquals(1, validadas.get(0).getAsJsonObject().get("sequencia").getAsInt());
    }

    @Test
    void feesAreSavedChangedListedAndDeleted() throws Throwable {
        // No SEQUENCIA is sent; the service assigns one.
        JsonObject salvo = service("CalculoFolhaSP.saveHonorarioAutonomo", "{" + ELIAS + ", \"CODEVENTO\": 7441, \"UNIDADE\": \"V\", \"TIPEVENTO\": 1,"
                + " \"VALOR\": 800, \"OBS\": \"Servico\"}");
        // the first fee of the event gets sequence 0, as its code computes
        assertEquals(0, salvo.getAsJsonObject("honorario").get("SEQUENCIA").getAsInt(), salvo.toString());
        // Key of the fee just saved: Elias's fields, the event and the assigned sequence 0; the
        // update and the delete both address the fee by it.
        String chave = ELIAS + ", \"CODEVENTO\": 7441, \"SEQUENCIA\": 0";
        service("CalculoFolhaSP.updateHonorarioAutonomo", "{" + chave + ", \"UNIDADE\": \"V\", \"TIPEVENTO\": 1, \"VALOR\": 900, \"OBS\": \"Servico 2\"}");
        JsonObject honorario = service("CalculoFolhaSP.getHonorariosAutonomo", "{" + ELIAS + "}").getAsJsonArray("honorarios").get(0).getAsJsonObject();
        assertEquals(900, honorario.get("VALOR").getAsInt());
        assertEquals("Servico 2", honorario.get("OBS").getAsString());
        assertFalse(service("CalculoFolhaSP.deleteHonorario", "{" + chave + "}").get("error").getAsBoolean());
        // With its only fee deleted, company 7440 keeps no TFPMOV row for the other tests.
        assertEquals(0, query("SELECT 1 FROM TFPMOV WHERE CODEMP = 7440").size());
    }

    @Test
    void intermittentCallsAreListed() throws Throwable {
        // Fabio's key carries DATREF rather than the REFERENCIA used in ELIAS, as these services
        // read it.
        String fabio = "\"CODEMP\": 7440, \"CODFUNC\": 2, \"DATREF\": \"01/03/2031\"";
        assertTrue(service("CalculoFolhaSP.isIntermitente", "{" + fabio + "}").get("funcionarioIntermitente").getAsBoolean());
        JsonArray convocacoes = service("CalculoFolhaSP.getConvocacoes", "{" + fabio + "}").getAsJsonArray("convocacoes");
        // Only the March call, 7440, falls in this reference; April's call is left out.
        assertEquals(1, convocacoes.size());
        // Each call comes as an array of cells; cell 1 holds the description in its value field.
        assertEquals("Convocacao marco", convocacoes.get(0).getAsJsonArray().get(1).getAsJsonObject().get("value").getAsString());
        JsonArray sequencias = service("CalculoFolhaSP.getSequenciaIntermitente", "{" + fabio + ", \"CODCONV\": 7440}").getAsJsonArray("sequencias");
        // Fabio's only March payslip has sequence 1, returned as the string "1" under data.
        assertEquals("1", sequencias.get(0).getAsJsonObject().get("data").getAsString());
        // March's call has its payslip; April's has none
        assertTrue(service("CalculoFolhaSP.isAllConvocacoesCalculadas", "{" + fabio + "}").get("convocacoesCalculadas").getAsBoolean());
        assertFalse(service("CalculoFolhaSP.isAllConvocacoesCalculadas", "{\"CODEMP\": 7440, \"CODFUNC\": 2, \"DATREF\": \"01/04/2031\"}")
                .get("convocacoesCalculadas").getAsBoolean());
    }

    @Test
    void selfEmployedPayrollIsCalculatedAndStored() throws Throwable {
        // a calculation needs a formula, a calculation rule and a fiscal record of the company
        service("FormulaSP.salvarFormula", "{\"formula\": {\"PSEUDOCODFORM\": 7440, \"DESCRFORM\": \"Formula 7440\", \"FORMULA\": \"SALBAS\"}}");
        // Reloads the saved formulas at once, before the calculation needs them.
        service("CalculoFolhaSP.validadeNewForm", "{}");
        service("RegrasCalculoSP.saveCadastroRegra", "{\"operacao\": \"adicao\", \"regra\": {\"CODREGCALC\": 7440, \"DESCRICAO\": \"Regra 7440\", \"TIPMES\": \"C\"}}");
        update("INSERT INTO TFPFIS (CODREGFIS, DESCRREGFIS) VALUES (7440, 'Registro 7440')");
        // Links company 7440 to the fiscal register just inserted and sets its CODPREF to 7440.
        update("UPDATE TFPEMP SET CODPREF = 7440, CODREGFIS = 7440 WHERE CODEMP = 7440");
        // a fee of 800 in May; the self-employed calculation takes the supplementary movements (type S)
        update("INSERT INTO TFPMOV (REFERENCIA, CODEMP, CODFUNC, TIPMOV, CODEVENTO, SEQUENCIA, TIPEVENTO, UNIDADE, VLRMOV)"
                + " VALUES (DATE '2031-05-01', 7440, 1, 'S', 7441, 0, 1, 'V', 800)");
        // tipoFol T with suplementar true and indaut aut asks for the supplementary self-employed
        // calculation of Elias alone in the May reference.
        JsonObject answer = service("CalculoFolhaSP.calcular", "{\"TELA_NAME\": \"br.com.meldaria.pes.CalculoFolha\","
                + " \"params\": {\"codEmp\": 7440, \"dataRef\": \"01/05/2031\", \"dataPgto\": \"05/06/2031\", \"tipoFol\": \"T\", \"indaut\": \"aut\", \"suplementar\": true},"
                + " \"funcs\": [{\"CODEMP\": 7440, \"CODFUNC\": 1}]}");
        // the other cases expect no movement of the company
        update("DELETE FROM TFPMOV WHERE CODEMP = 7440 AND REFERENCIA = DATE '2031-05-01'");
        // The error check comes after the cleanup, so even a failed calculation leaves no May
        // movement behind.
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());

        // The calculation must have created one May payslip header for Elias with an RPA number
        // set.
        List<Map<String, Object>> bsu = query("SELECT NUMRPA FROM TFPBSU WHERE CODEMP = 7440 AND CODFUNC = 1 AND REFERENCIA = DATE '2031-05-01'");
        assertEquals(1, bsu.size(), answer.toString());
        assertNotNull(bsu.get(0).get("NUMRPA"));
        // The fee must appear with TIPEVENTO 1 and value 800; compareTo ignores BigDecimal scale,
        // so 800 and 800.00 both pass.
        List<Map<String, Object>> fsu = query("SELECT VLREVENTO, TIPEVENTO FROM TFPFSU WHERE CODEMP = 7440 AND CODFUNC = 1"
                + " AND REFERENCIA = DATE '2031-05-01' AND CODEVENTO = 7441");
        assertEquals(1, fsu.size());
        assertEquals(1, ((Number) fsu.get(0).get("TIPEVENTO")).intValue());
        assertEquals(0, new BigDecimal("800").compareTo((BigDecimal) fsu.get(0).get("VLREVENTO")));
    }
}
