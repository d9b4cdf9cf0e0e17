/*
 * Exercises the LiberacaoParaESocialSP calls that release a month's payroll for eSocial, list what
 * can be released and block it again. The TSIPAR parameter
 * mgepes.liberacao.folha.transacao.por.lote picks the path. 'S' selects the batch release, whose
 * answer carries an error flag and RESUMOLIB; 'N' selects the one-by-one release, whose answer
 * carries SUCESS. Each test deletes and reinserts that parameter before calling, and the
 * one-by-one tests put 'S' back in finally. Rows use test-specific company codes so the checks on
 * TFPBAS and TFPTFOL can filter on them.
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
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LiberacaoParaESocialSPTest {

    @Test
    void releaseByBatchGivesEachServiceTakerItsShareOfTheMonth() throws Throwable {
        // The reference month is June 2033; the request gives the same date as 01/06/2033, day
        // first.
        Timestamp ref = Timestamp.valueOf("2033-06-01 00:00:00");
        // The parameter row is deleted before the insert so the insert cannot clash with a row
        // left by another test.
        update("DELETE FROM TSIPAR WHERE CHAVE = 'mgepes.liberacao.folha.transacao.por.lote'");
        update("INSERT INTO TSIPAR (CHAVE, TIPO, LOGICO, CODUSU) VALUES ('mgepes.liberacao.folha.transacao.por.lote', 'L', 'S', 0)");
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9211, 'Empresa tomador')");
        // Two employees get identical payrolls: one 3000 event line with INDICE 30 and unit 'D',
        // not yet released (LIBESOCIAL 'N').
        for (int codFunc = 1; codFunc <= 2; codFunc++) {
            // '9211000000' || :F appends the employee code, giving each of the two rows a distinct
            // eleven-digit CPF.
            update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CPF) VALUES (9211, :F, 'Tomado', '9211000000' || :F)", "F", codFunc);
            update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, LIBESOCIAL) VALUES (9211, :F, :REF, 'N', 'N')", "F", codFunc, "REF", ref);
            update("INSERT INTO TFPFOL (REFERENCIA, CODEMP, CODFUNC, TIPFOLHA, CODEVENTO, SEQUENCIA, TIPEVENTO, VLREVENTO, INDICE, UNIDADE)"
                    + " VALUES (:REF, 9211, :F, 'N', 1, 1, '1', 3000, 30, 'D')", "F", codFunc, "REF", ref);
        }
        // the first half of June; and a link begun in June of the year before, still open
        update("INSERT INTO TFPTOM (CODEMP, CODFUNC, CODPARC, DTINICIO, DTFIM) VALUES (9211, 1, 7, DATE '2033-06-01', DATE '2033-06-15')");
        // Begun on 2032-06-10 with no DTFIM, so this link spans the whole of June 2033.
        update("INSERT INTO TFPTOM (CODEMP, CODFUNC, CODPARC, DTINICIO) VALUES (9211, 2, 8, DATE '2032-06-10')");

        JsonObject answer = service("LiberacaoParaESocialSP.liberarDadosESocial",
                "{\"REFERENCIA\": \"01/06/2033\", \"TIPOFOLHA\": \"N\", \"FUNCIONARIOS\": [{\"CODEMP\": 9211, \"CODFUNC\": 1}, {\"CODEMP\": 9211, \"CODFUNC\": 2}]}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());

        // One TFPTFOL row is expected per employee. For employee 1, 15 of June's 30 days gives
        // INDTOMADOR 15 / 30 = 0.5 and QTDDIASAV 15; employee 2's open link gives a full share of
        // 1.
        List<Map<String, Object>> linhas = query("SELECT CODFUNC, INDTOMADOR, QTDDIASAV FROM TFPTFOL WHERE CODEMP = 9211 ORDER BY CODFUNC");
        assertEquals(2, linhas.size());
        // compareTo is used instead of equals because BigDecimal.equals also compares scale, so
        // 0.5 and 0.50 would not be equal.
        assertEquals(0, new BigDecimal("0.5").compareTo((BigDecimal) linhas.get(0).get("INDTOMADOR")), linhas.toString());
        assertEquals(0, new BigDecimal("15").compareTo((BigDecimal) linhas.get(0).get("QTDDIASAV")), linhas.toString());
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) linhas.get(1).get("INDTOMADOR")), linhas.toString());
    }

    @Test
    void releaseByBatchMarksThePayrollAndCopiesItsLinesForTheServiceTaker() throws Throwable {
        Timestamp ref = Timestamp.valueOf("2033-06-01 00:00:00");
        update("DELETE FROM TSIPAR WHERE CHAVE = 'mgepes.liberacao.folha.transacao.por.lote'");
        update("INSERT INTO TSIPAR (CHAVE, TIPO, LOGICO, CODUSU) VALUES ('mgepes.liberacao.folha.transacao.por.lote', 'L', 'S', 0)");
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9210, 'Empresa eSocial')");
        // No TFPTOM row is inserted for this employee, so the copied line is expected with CODPARC
        // 0 and the full 3500 value.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CPF) VALUES (9210, 1, 'Bruno', '92100000011')");
        update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, LIBESOCIAL) VALUES (9210, 1, :REF, 'N', 'N')", "REF", ref);
        update("INSERT INTO TFPFOL (REFERENCIA, CODEMP, CODFUNC, TIPFOLHA, CODEVENTO, SEQUENCIA, TIPEVENTO, VLREVENTO, INDICE, UNIDADE)"
                + " VALUES (:REF, 9210, 1, 'N', 1, 1, '1', 3500, 30, 'D')", "REF", ref);

        JsonObject answer = service("LiberacaoParaESocialSP.liberarDadosESocial",
                "{\"REFERENCIA\": \"01/06/2033\", \"TIPOFOLHA\": \"N\", \"FUNCIONARIOS\": [{\"CODEMP\": 9210, \"CODFUNC\": 1}]}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        // QTDFOLLIB counts the released payrolls: one employee, one payroll.
        assertEquals(1, answer.getAsJsonObject("RESUMOLIB").get("QTDFOLLIB").getAsInt(), answer.toString());

        // The release flips LIBESOCIAL on the TFPBAS row from 'N' to 'S'.
        assertEquals("S", query("SELECT LIBESOCIAL FROM TFPBAS WHERE CODEMP = 9210 AND CODFUNC = 1").get(0).get("LIBESOCIAL"));
        List<Map<String, Object>> linhas = query("SELECT CODPARC, VLREVENTO, INDTOMADOR FROM TFPTFOL WHERE CODEMP = 9210 AND CODFUNC = 1");
        assertEquals(1, linhas.size());
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) linhas.get(0).get("CODPARC")));
        assertEquals(0, new BigDecimal("3500").compareTo((BigDecimal) linhas.get(0).get("VLREVENTO")));
    }

    @Test
    void releaseOneByOneGivesEachServiceTakerItsShareOfTheMonth() throws Throwable {
        Timestamp ref = Timestamp.valueOf("2033-06-01 00:00:00");
        update("DELETE FROM TSIPAR WHERE CHAVE = 'mgepes.liberacao.folha.transacao.por.lote'");
        // 'N' selects the one-by-one release; finally restores 'S' even if an assertion fails.
        update("INSERT INTO TSIPAR (CHAVE, TIPO, LOGICO, CODUSU) VALUES ('mgepes.liberacao.folha.transacao.por.lote', 'L', 'N', 0)");
        try {
            update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9212, 'Empresa tomador')");
            for (int codFunc = 1; codFunc <= 2; codFunc++) {
                update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CPF) VALUES (9212, :F, 'Tomado', '9212000000' || :F)", "F", codFunc);
                update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, LIBESOCIAL) VALUES (9212, :F, :REF, 'N', 'N')", "F", codFunc, "REF", ref);
                update("INSERT INTO TFPFOL (REFERENCIA, CODEMP, CODFUNC, TIPFOLHA, CODEVENTO, SEQUENCIA, TIPEVENTO, VLREVENTO, INDICE, UNIDADE)"
                        + " VALUES (:REF, 9212, :F, 'N', 1, 1, '1', 3000, 30, 'D')", "F", codFunc, "REF", ref);
            }
            // the first half of June; and a link begun in June of the year before, still open
            update("INSERT INTO TFPTOM (CODEMP, CODFUNC, CODPARC, DTINICIO, DTFIM) VALUES (9212, 1, 7, DATE '2033-06-01', DATE '2033-06-15')");
            update("INSERT INTO TFPTOM (CODEMP, CODFUNC, CODPARC, DTINICIO) VALUES (9212, 2, 8, DATE '2032-06-10')");

            JsonObject answer = service("LiberacaoParaESocialSP.liberarDadosESocial",
                    "{\"REFERENCIA\": \"01/06/2033\", \"TIPOFOLHA\": \"N\", \"FUNCIONARIOS\": [{\"CODEMP\": 9212, \"CODFUNC\": 1}, {\"CODEMP\": 9212, \"CODFUNC\": 2}]}");
            // This path answers with SUCESS rather than the error flag that the batch path
            // returns.
            assertTrue(answer.get("SUCESS").getAsBoolean(), answer.toString());

            // The expectations match the batch test: the share per service taker comes out the
            // same in both release modes.
            List<Map<String, Object>> linhas = query("SELECT CODFUNC, INDTOMADOR, QTDDIASAV FROM TFPTFOL WHERE CODEMP = 9212 ORDER BY CODFUNC");
            assertEquals(2, linhas.size());
            assertEquals(0, new BigDecimal("0.5").compareTo((BigDecimal) linhas.get(0).get("INDTOMADOR")), linhas.toString());
            assertEquals(0, new BigDecimal("15").compareTo((BigDecimal) linhas.get(0).get("QTDDIASAV")), linhas.toString());
            assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) linhas.get(1).get("INDTOMADOR")), linhas.toString());
        } finally {
            update("UPDATE TSIPAR SET LOGICO = 'S' WHERE CHAVE = 'mgepes.liberacao.folha.transacao.por.lote'");
        }
    }

    /** Employee 2 has no payroll in the month: employee 1 is still released. */
    @Test
    void releaseOneByOneSkipsAnEmployeeWithoutPayroll() throws Throwable {
        update("DELETE FROM TSIPAR WHERE CHAVE = 'mgepes.liberacao.folha.transacao.por.lote'");
        update("INSERT INTO TSIPAR (CHAVE, TIPO, LOGICO, CODUSU) VALUES ('mgepes.liberacao.folha.transacao.por.lote', 'L', 'N', 0)");
        try {
            // Employee 1 gets a TFPBAS row but no TFPFOL lines, and employee 2 gets neither;
            // having employee 2 in the same request must not stop employee 1's release.
            update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9214, 'Empresa sem folha')");
            update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CPF) VALUES (9214, 1, 'Com folha', '92140000001')");
            update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CPF) VALUES (9214, 2, 'Sem folha', '92140000002')");
            update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, LIBESOCIAL) VALUES (9214, 1, DATE '2033-06-01', 'N', 'N')");

            JsonObject answer = service("LiberacaoParaESocialSP.liberarDadosESocial",
                    "{\"REFERENCIA\": \"01/06/2033\", \"TIPOFOLHA\": \"N\", \"FUNCIONARIOS\": [{\"CODEMP\": 9214, \"CODFUNC\": 1}, {\"CODEMP\": 9214, \"CODFUNC\": 2}]}");
            // Only the presence of SUCESS is checked, not its value, since one of the two
            // employees has nothing to release.
            assertTrue(answer.has("SUCESS"), answer.toString());
            assertEquals("S", query("SELECT LIBESOCIAL FROM TFPBAS WHERE CODEMP = 9214 AND CODFUNC = 1").get(0).get("LIBESOCIAL"));
        } finally {
            update("UPDATE TSIPAR SET LOGICO = 'S' WHERE CHAVE = 'mgepes.liberacao.folha.transacao.por.lote'");
        }
    }

    @Test
    void payrollsAreListedForReleaseAndBlockedAgain() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, CGC) VALUES (9952, 'Libera 9952', '99520000000100')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC) VALUES (9952, 1, 'Caio')");
        // The payroll is already released (LIBESOCIAL 'S'), so the block call has something to
        // undo.
        update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, LIBESOCIAL) VALUES (9952, 1, DATE '2033-07-01', 'N', 'S')");

        JsonObject empresas = service("LiberacaoParaESocialSP.carregaEmpresasParaLiberacao", "{\"TIPOFOLHA\": \"N\"}");
        // The containment check depends on exact field order and formats: CODEMP as a string,
        // INSCRICAO taken from CGC, and REFERENCIA as dd/MM/yyyy.
        assertTrue(empresas.getAsJsonArray("EMPRESAS").toString().contains("{\"CODEMP\":\"9952\",\"NOMEFANTASIA\":\"Libera 9952\",\"INSCRICAO\":\"99520000000100\",\"REFERENCIA\":\"01/07/2033\"}"),
                empresas.toString());
        // The listing request uses the key TIPFOLHA, while the block and release requests use
        // TIPOFOLHA; here the value is 'T'.
        JsonObject func = service("LiberacaoParaESocialSP.carregaFuncionariosParaLiberacao", "{\"EMPRESAS\": [{\"CODEMP\": 9952}], \"REFERENCIA\": \"01/07/2033\", \"TIPFOLHA\": \"T\"}")
                .getAsJsonArray("FUNCIONARIOS").get(0).getAsJsonObject();
        assertEquals("Caio", func.get("NOME").getAsString(), func.toString());

        JsonObject bloqueio = service("LiberacaoParaESocialSP.bloquearDadosESocial", "{\"REFERENCIA\": \"01/07/2033\", \"TIPOFOLHA\": \"T\", \"FUNCIONARIOS\": [{\"CODEMP\": 9952, \"CODFUNC\": 1}]}");
        assertTrue(bloqueio.get("SUCESS").getAsBoolean(), bloqueio.toString());
        // Blocking sets LIBESOCIAL back to 'N'.
        assertEquals("N", query("SELECT LIBESOCIAL FROM TFPBAS WHERE CODEMP = 9952").get(0).get("LIBESOCIAL"));
    }
}
