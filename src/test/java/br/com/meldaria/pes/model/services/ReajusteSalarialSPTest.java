/*
 * Exercises the salary-raise service end to end through StartSupport: each test seeds rows with
 * update, calls a ReajusteSalarialSP action with a JSON body through service, and checks either
 * the JSON answer or the tables re-read with query. Apart from the error-answer test, which reuses
 * 9872 without seeding, each test works under its own company code, so one test's rows don't match
 * another's filters. The TSIPAR parameters FPCODHISREA and FPREAJANTECIPA are keyed only by CHAVE
 * and CODUSU 0, so they are shared by every test. For that reason they are upserted, inserted only
 * when absent, or saved and restored by conferenciaComAntecipacao.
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

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ReajusteSalarialSPTest {

    /**
     * Two employees of one company differ only in SITUACAO, 1 against 0, and the answer must list
     * just the one with SITUACAO 1. Its SALBASE of 2000 comes back under the SALARIO key.
     */
    @Test
    void activeEmployeesAreListedForTheRaise() throws Throwable {
        // Sets the company's payroll reference to the same month as the dataRef sent in the call
        // below.
        update("INSERT INTO TFPEMP (CODEMP, REFERENCIA) VALUES (9872, DATE '2026-05-01')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, SALBASE, DTADM) VALUES (9872, 1, 'Zeca', 1, 10, 2000, DATE '2020-01-01')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, SALBASE, DTADM) VALUES (9872, 2, 'Demitido', 0, 10, 1500, DATE '2020-01-01')");

        // Dates travel as dd/MM/yyyy text, and jsonInfo is sent as an empty object.
        JsonObject answer = service("ReajusteSalarialSP.getFuncionarios", "{\"codEmp\": 9872, \"dataRef\": \"01/05/2026\", \"jsonInfo\": {}}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        JsonArray funcs = answer.getAsJsonArray("returnFiltro");
        // A size of 1 shows that the SITUACAO 0 row was filtered out.
        assertEquals(1, funcs.size());
        assertEquals("Zeca", funcs.get(0).getAsJsonObject().get("NOMEFUNC").getAsString());
        // The salary is compared as text, so a value rendered with decimals, such as 2000.00,
        // would fail here.
        assertEquals("2000", funcs.get(0).getAsJsonObject().get("SALARIO").getAsString());
    }

    /**
     * Without dataRef the call still returns a JSON answer, with error true and an errorMsg. Only
     * the prefix of the message is checked, because more text may follow it, and the #...# markers
     * are part of the expected text.
     */
    @Test
    void missingReferenceGetsTheErrorAnswer() throws Throwable {
        JsonObject answer = service("ReajusteSalarialSP.getFuncionarios", "{\"codEmp\": 9872, \"jsonInfo\": {}}");
        assertTrue(answer.get("error").getAsBoolean());
        assertTrue(answer.get("errorMsg").getAsString().startsWith("#Não foi possível# carregar a lista de funcionários."));
    }

    /**
     * Walks the whole flow for one company in a fixed order. It reads the reference month, fills
     * the combos, validates the union convention, fetches the convention record and its processes,
     * and checks that no payrolls exist. It then launches a raise and cancels it, expecting the
     * salary and the occurrence to be back as before. The cancel call only has something to undo
     * because the launch ran first.
     */
    @Test
    void raiseIsCheckedLaunchedAndCancelled() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9961, 'Reajuste 9961')");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, REFERENCIA) VALUES (9961, 'S', DATE '2026-05-01')");
        // This calculation rule has rounding type C and factor 1, and the getConfArrdRegra check
        // below expects to read its TIPOARRD.
        update("INSERT INTO TFPREGCALC (CODREGCALC, DESCRICAO, TIPOARRD, FATORARRD) VALUES (9961, 'Regra 9961', 'C', 1)");
        // The union's CODPREF is 9961, the same code as the calculation rule seeded just above.
        update("INSERT INTO TFPSIN (CODSIND, NOMESIND, CODPREF) VALUES (9961, 'Sind 9961', 9961)");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, SALBASE, DTADM, CODSIND) VALUES (9961, 1, 'Zeca', 1, 10, 2000, DATE '2020-01-01', 9961)");
        // History 9961 is flagged REAJSALSIND 'S' and 9962 'N'. The combo check below expects the
        // first under ocorrenciasSind and the second under ocorrencias.
        update("INSERT INTO TFPHIS (CODHISTOCOR, DESCRHISTOCOR, REAJSALSIND) VALUES (9961, 'reajuste sindical 9961', 'S')");
        update("INSERT INTO TFPHIS (CODHISTOCOR, DESCRHISTOCOR, REAJSALSIND) VALUES (9962, 'merito 9962', 'N')");
        // Convention for union 9961, sequence 1 and process '9961', with a 5 percent raise
        // (PERCCNV). Its base date, adjustment date and salary reference date all fall in the
        // company's reference month.
        update("INSERT INTO TFPCNV (CODSIND, SEQUENCIA, PROCESSO, DTDATABASE, DTASSINATURA, DTREAJUSTE, PERCCNV, DTREFSALBASE, REAJSINDICAL, ANO)"
                + " VALUES (9961, 1, '9961', DATE '2026-05-01', DATE '2026-04-20', DATE '2026-05-01', 5, DATE '2026-05-01', 'S', 2026)");
        // Occurrence of history 9961 carrying the convention's sequence, process and union. It
        // belongs to employee code 2, who has no TFPFUN row.
        update("INSERT INTO TFPOCO (CODEMP, CODFUNC, NUOCOR, CODHISTOCOR, DTINICOCOR, SEQUENCIACNV, PROCESSOCNV, CODSIND) VALUES (9961, 2, 99610, 9961, DATE '2026-05-01', 1, '9961', 9961)");

        // The company's REFERENCIA comes back as MM/yyyy text under retorno[0].referencia.
        assertEquals("05/2026", service("ReajusteSalarialSP.getReferenciaParaReajuste", "{\"codEmp\": 9961}").getAsJsonArray("retorno").get(0).getAsJsonObject().get("referencia").getAsString());
        // MERGE ... KEY upserts the row keyed by CHAVE and CODUSU, so FPCODHISREA holds
        // '9961,9962' whatever an earlier test left in it.
        update("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('FPCODHISREA', 0, 'T', '9961,9962')");
        JsonObject hist = service("ReajusteSalarialSP.getHistOcorrenciasReajusteSalarialComboBox", "{}").getAsJsonObject("returnObj");
        // The union history's description is returned title-cased and prefixed with its code:
        // 'reajuste sindical 9961' becomes '9961 - Reajuste Sindical 9961'.
        assertEquals("9961 - Reajuste Sindical 9961", hist.getAsJsonArray("ocorrenciasSind").get(0).getAsJsonObject().get("value").getAsString());
        assertEquals("9962", hist.getAsJsonArray("ocorrencias").get(0).getAsJsonObject().get("data").getAsString());
        assertEquals("C", service("ReajusteSalarialSP.getConfArrdRegra", "{\"codSind\": 9961}").getAsJsonObject("conf").get("TIPOARRD").getAsString());
        // The sequence and process are sent as strings, and the referencia is a full dd/MM/yyyy
        // date.
        JsonObject sindicato = service("ReajusteSalarialSP.validaReajusteSindical", "{\"codEmp\": 9961, \"codSindReajuste\": \"9961\", \"referencia\": \"01/05/2026\","
                + " \"sequencia\": \"1\", \"processo\": \"9961\"}").getAsJsonObject("sindicato");
        // dtRefSalBase is the convention's DTREFSALBASE, formatted back to dd/MM/yyyy.
        assertEquals("01/05/2026", sindicato.get("dtRefSalBase").getAsString(), sindicato.toString());
        JsonObject cnv = service("ReajusteSalarialSP.buscaRegistroCnv", "{\"codSind\": 9961, \"codEmp\": 9961, \"dataRef\": \"01/05/2026\"}").getAsJsonArray("registros").get(0).getAsJsonObject();
        assertEquals(5, cnv.get("PERCCNV").getAsInt());
        JsonArray processos = service("ReajusteSalarialSP.getProcessosReajusteComboBox", "{\"dtReajuste\": \"01/05/2026\", \"codEmp\": 9961, \"codSind\": 9961}").getAsJsonArray("processos");
        // A process combo entry's data is PROCESSO:SEQUENCIA, so process '9961' with sequence 1
        // gives '9961:1'.
        assertEquals("9961:1", processos.get(0).getAsJsonObject().get("data").getAsString());
        // No payroll rows are seeded for employee 1, so possuiFolhas must be false. This action
        // takes upper-case keys (CODFUNCS, CODEMP, DTALTER), unlike the other calls.
        assertFalse(service("ReajusteSalarialSP.getExisteFolhasFuncionario", "{\"CODFUNCS\": [1], \"CODEMP\": 9961, \"DTALTER\": \"01/05/2026\"}")
                .getAsJsonObject("result").get("possuiFolhas").getAsBoolean());

        // Launches a non-union raise (reajusteSindical N) under history 9962 for one employee,
        // from ultimoSalBase 2000 to valorTotal 2200, with no readjustment and an empty sindicato.
        JsonObject lancado = service("ReajusteSalarialSP.lancaReajusteSalarial", "{\"codEmp\": 9961, \"referencia\": \"01/06/2026\", \"refReajuste\": \"01/06/2026\","
                + " \"funcSelecionados\": [{\"CODFUNC\": 1, \"ultimoSalBase\": 2000, \"valorTotal\": 2200}], \"info\": {\"salBaseFunc\": 2000, \"reajusteSindical\": \"N\","
                + " \"readequa\": false, \"codHistOcorrencia\": 9962, \"descricaoOcorrencia\": \"Merito\"}, \"sindicato\": {}}");
        // An empty erros array is how the launch reports success.
        assertEquals(0, lancado.getAsJsonArray("erros").size(), lancado.toString());
        assertEquals("2200", query("SELECT SALBASE FROM TFPFUN WHERE CODEMP = 9961").get(0).get("SALBASE").toString());
        // The occurrence text is descricaoOcorrencia followed by the old and new salaries in
        // Brazilian number format, with a dot for thousands and a comma for decimals, plus the
        // Mensal label. Only the prefix is checked.
        assertTrue(query("SELECT DESCROCOR FROM TFPOCO WHERE CODEMP = 9961 AND CODHISTOCOR = 9962").get(0).get("DESCROCOR").toString()
                .startsWith("Merito (Anterior: 2.000,00/Mensal Novo: 2.200,00)"));

        // Cancels with the same referencia and refReajuste as the launch. The answer itself is
        // ignored, and the effect is checked in the tables instead.
        service("ReajusteSalarialSP.cancelarReajusteSalarial", "{\"codEmp\": 9961, \"referencia\": \"01/06/2026\", \"refReajuste\": \"01/06/2026\","
                + " \"funcSelecionados\": [{\"CODFUNC\": 1}], \"reajusteSindical\": \"N\"}");
        // The salary is back to 2000 and the history 9962 occurrence is gone, so cancelling fully
        // reverses the launch.
        assertEquals("2000", query("SELECT SALBASE FROM TFPFUN WHERE CODEMP = 9961").get(0).get("SALBASE").toString());
        assertEquals(0, query("SELECT 1 FROM TFPOCO WHERE CODEMP = 9961 AND CODHISTOCOR = 9962").size());
    }

    /** A 10% increase (not a union one) is computed for conference; an employee already raised in the reference gets the code's refusal. */
    @Test
    void percentageIncreaseIsComputedForConference() throws Throwable {
        // Neither employee gets a SALBASE column. The salaries the calculation uses, 3000 and
        // 2000, come only from the request's funcSelecionados.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DTADM) VALUES (9886, 1, 'Caio', 1, 10, DATE '2020-01-01'), (9886, 2, 'Davi', 1, 10, DATE '2020-01-01')");
        // Employee 2 already has an occurrence of history 9886, the same code the request uses,
        // dated in the reference month. This is what draws the refusal.
        update("INSERT INTO TFPOCO (CODEMP, CODFUNC, NUOCOR, CODHISTOCOR, DTINICOCOR) VALUES (9886, 2, 98861, 9886, DATE '2026-11-01')");
        // A 10 percent non-union raise with rounding type N and factor 0, so no rounding changes
        // the computed values.
        JsonObject answer = service("ReajusteSalarialSP.buscaValoresParaConferencia", "{\"codEmp\": 9886, \"referencia\": \"01/11/2026\", \"sindicato\": {},"
                + " \"info\": {\"reajusteSindical\": \"N\", \"percentualReajuste\": 10, \"salarioMinimoClasse\": 1000, \"codHistOcorrencia\": 9886,"
                + " \"tipoArredondamento\": \"N\", \"fatorArredondamento\": 0, \"temCnvPosterior\": 0, \"readequa\": false, \"descrHistOcorrencia\": \"Reajuste\"},"
                + " \"funcSelecionados\": [{\"CODFUNC\": 1, \"NOMEFUNC\": \"Caio\", \"SALBASE\": 3000, \"DTADM\": \"01/01/2020\", \"TEMREAJUSTEPOSTERIOR\": 0},"
                + " {\"CODFUNC\": 2, \"NOMEFUNC\": \"Davi\", \"SALBASE\": 2000, \"DTADM\": \"01/01/2020\", \"TEMREAJUSTEPOSTERIOR\": 0}]}");
        JsonObject caio = answer.getAsJsonArray("funcionariosNovo").get(0).getAsJsonObject();
        // 3000 plus 10 percent gives 300 raised, for a total of 3300. compareTo is used rather
        // than equals so that a different BigDecimal scale, such as 3300.00, still passes.
        assertEquals(0, new java.math.BigDecimal("3300").compareTo(caio.get("valorTotal").getAsBigDecimal()), answer.toString());
        assertEquals(0, new java.math.BigDecimal("300").compareTo(caio.get("valorReajustado").getAsBigDecimal()));
        // The refused employee comes back under erros, identified by CODFUNC and carrying an ERRO
        // text.
        JsonObject erro = answer.getAsJsonArray("erros").get(0).getAsJsonObject();
        assertEquals(2, erro.get("CODFUNC").getAsInt(), answer.toString());
        assertTrue(erro.get("ERRO").getAsString().startsWith("Já foi realizado reajuste nesta referencia"), erro.toString());
    }

    /**
     * Union increase of 10% on the salary at the base date (3000) with an anticipation inside the convention
     * (3000 -> 3100 in July): the anticipated 100 is discounted and the total is 3300.
     */
    @Test
    void unionIncreaseDiscountsTheAnticipation() throws Throwable {
        // The current salary is 3100, already including the anticipated rise.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, SALBASE, DTADM) VALUES (9887, 1, 'Eva', 1, 10, 3100, DATE '2020-01-01')");
        // Salary history: 3000 in the base month and the month after, then 3100 from the third
        // month on.
        update("INSERT INTO TFPHFU (CODEMP, CODFUNC, REFERENCIA, SALBASE) VALUES (9887, 1, DATE '2026-05-01', 3000), (9887, 1, DATE '2026-06-01', 3000),"
                + " (9887, 1, DATE '2026-07-01', 3100)");
        // The occurrence uses history 9888, which the helper call below sets as FPREAJANTECIPA. It
        // is dated in the month the salary went to 3100, which marks that 100 as an anticipation.
        update("INSERT INTO TFPOCO (CODEMP, CODFUNC, NUOCOR, CODHISTOCOR, DTINICOCOR) VALUES (9887, 1, 98871, 9888, DATE '2026-07-01')");
        // Inserts FPCODHISREA only when no row exists, so a list an earlier test left in place is
        // kept as it is.
        update("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) SELECT 'FPCODHISREA', 0, 'T', '9887,9888' FROM DUAL"
                + " WHERE NOT EXISTS (SELECT 1 FROM TSIPAR WHERE CHAVE = 'FPCODHISREA' AND CODUSU = 0)");
        // 10 percent of the salary at dtRefSalBase is 3000 × 0.10 = 300, giving a total of 3300.
        // Measured from the current 3100, that is 200, because the 100 already anticipated is
        // discounted.
        JsonObject answer = conferenciaComAntecipacao(9888, "{\"codEmp\": 9887, \"referencia\": \"01/09/2026\","
                + " \"sindicato\": {\"dtReajuste\": \"01/09/2026\", \"dataBase\": \"01/05/2026\", \"dtRefSalBase\": \"01/05/2026\"},"
                + " \"info\": {\"reajusteSindical\": \"S\", \"codSindReajuste\": \"9887\", \"percentualReajuste\": 10, \"salarioMinimoClasse\": 1000,"
                + " \"codHistOcorrencia\": 9887, \"tipoArredondamento\": \"N\", \"fatorArredondamento\": 0, \"temCnvPosterior\": 0, \"readequa\": false,"
                + " \"ehRetroativo\": false, \"sequencia\": 1, \"processo\": \"9887\", \"descrHistOcorrencia\": \"Reajuste sindical\"},"
                + " \"funcSelecionados\": [{\"CODFUNC\": 1, \"NOMEFUNC\": \"Eva\", \"SALBASE\": 3100, \"DTADM\": \"01/01/2020\", \"TEMREAJUSTEPOSTERIOR\": 0}]}");
        assertEquals(0, answer.getAsJsonArray("erros").size(), answer.toString());
        JsonObject eva = answer.getAsJsonArray("funcionariosNovo").get(0).getAsJsonObject();
        assertEquals(0, new java.math.BigDecimal("3300").compareTo(eva.get("valorTotal").getAsBigDecimal()), answer.toString());
        // ultimoSalBase reports the current salary (3100), while salConsiderado reports the
        // base-date salary (3000) that the percentage was applied to.
        assertEquals(0, new java.math.BigDecimal("3100").compareTo(eva.get("ultimoSalBase").getAsBigDecimal()));
        assertEquals(0, new java.math.BigDecimal("3000").compareTo(eva.get("salConsiderado").getAsBigDecimal()));
    }

    /** A union increase without a percentage takes the convention's band table: 2000 falls in the 5% band up to 3000. */
    @Test
    void unionIncreaseWithoutPercentageUsesTheConventionsBandTable() throws Throwable {
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, SALBASE, DTADM) VALUES (9893, 1, 'Lia', 1, 10, 2000, DATE '2020-01-01')");
        update("INSERT INTO TFPHFU (CODEMP, CODFUNC, REFERENCIA, SALBASE) VALUES (9893, 1, DATE '2026-05-01', 2000)");
        // This convention has no PERCCNV but points to band table 9893 through CODTABFAIXA, and
        // the request below sends no percentualReajuste either.
        update("INSERT INTO TFPCNV (CODSIND, SEQUENCIA, PROCESSO, DTDATABASE, DTREAJUSTE, DTREFSALBASE, REAJSINDICAL, ANO, CODTABFAIXA)"
                + " VALUES (9893, 1, '9893', DATE '2026-05-01', DATE '2026-09-01', DATE '2026-05-01', 'S', 2026, 9893)");
        // Type R bands: up to 1500 at 10 percent, up to 3000 at 5 percent. A salary of 2000 is
        // above 1500 and at most 3000, so 5 percent applies: 2000 + 100 = 2100.
        update("INSERT INTO TFPFAI (CODTAB, TIPOTAB, REFERENCIA, LIMFAIXA, VALOR1) VALUES (9893, 'R', DATE '2026-05-01', 1500, 10), (9893, 'R', DATE '2026-05-01', 3000, 5)");
        update("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) SELECT 'FPCODHISREA', 0, 'T', '9893' FROM DUAL"
                + " WHERE NOT EXISTS (SELECT 1 FROM TSIPAR WHERE CHAVE = 'FPCODHISREA' AND CODUSU = 0)");
        // FPREAJANTECIPA is set to 9890, which has no occurrence seeded for this employee, so no
        // anticipation is discounted.
        JsonObject answer = conferenciaComAntecipacao(9890, "{\"codEmp\": 9893, \"referencia\": \"01/09/2026\","
                + " \"sindicato\": {\"dtReajuste\": \"01/09/2026\", \"dataBase\": \"01/05/2026\", \"dtRefSalBase\": \"01/05/2026\"},"
                + " \"info\": {\"reajusteSindical\": \"S\", \"codSindReajuste\": \"9893\", \"salarioMinimoClasse\": 1000, \"codHistOcorrencia\": 9893,"
                + " \"tipoArredondamento\": \"N\", \"fatorArredondamento\": 0, \"temCnvPosterior\": 0, \"readequa\": false, \"ehRetroativo\": false,"
                + " \"sequencia\": 1, \"processo\": \"9893\", \"descrHistOcorrencia\": \"Reajuste sindical\"},"
                + " \"funcSelecionados\": [{\"CODFUNC\": 1, \"NOMEFUNC\": \"Lia\", \"SALBASE\": 2000, \"DTADM\": \"01/01/2020\", \"TEMREAJUSTEPOSTERIOR\": 0}]}");
        assertEquals(0, answer.getAsJsonArray("erros").size(), answer.toString());
        JsonObject lia = answer.getAsJsonArray("funcionariosNovo").get(0).getAsJsonObject();
        assertEquals(0, new java.math.BigDecimal("2100").compareTo(lia.get("valorTotal").getAsBigDecimal()), answer.toString());
        // percentualReajustado reports the percentage taken from the band, not a value from the
        // request.
        assertEquals(0, new java.math.BigDecimal("5").compareTo(lia.get("percentualReajustado").getAsBigDecimal()), answer.toString());
    }

    /** An employee with no previous salary anywhere cannot have the raise cancelled: the answer is the error, not success. */
    @Test
    void cancellationThatCannotRestoreTheSalaryGetsTheErrorAnswer() throws Throwable {
        // Only the employee row exists, with no salary history and no occurrence from which to
        // recover a previous salary.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, SALBASE, DTADM) VALUES (9891, 1, 'Ivo', 1, 10, 2200, DATE '2020-01-01')");
        JsonObject answer = service("ReajusteSalarialSP.cancelarReajusteSalarial", "{\"codEmp\": 9891, \"referencia\": \"01/06/2026\", \"refReajuste\": \"01/06/2026\","
                + " \"funcSelecionados\": [{\"CODFUNC\": 1}], \"reajusteSindical\": \"N\"}");
        // The cancellation answers with error true and leaves SALBASE at 2200 rather than clearing
        // it.
        assertTrue(answer.get("error").getAsBoolean(), answer.toString());
        assertEquals("2200", query("SELECT SALBASE FROM TFPFUN WHERE CODEMP = 9891").get(0).get("SALBASE").toString());
    }

    /** Calls buscaValoresParaConferencia with FPREAJANTECIPA set to the given history, and puts the parameter back after. */
    private static JsonObject conferenciaComAntecipacao(int codHistAntecipa, String body) throws Throwable {
        // Saves the current INTEIRO of the parameter. An empty list means no row existed.
        List<Map<String, Object>> antes = query("SELECT INTEIRO FROM TSIPAR WHERE CHAVE = 'FPREAJANTECIPA' AND CODUSU = 0");
        update("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('FPREAJANTECIPA', 0, 'I', :I)", "I", codHistAntecipa);
        // The finally block restores the parameter even when the service call throws, so later
        // tests see the earlier value.
        try {
            return service("ReajusteSalarialSP.buscaValoresParaConferencia", body);
        } finally {
            // If no row existed before, the one just created is deleted rather than left with the
            // test's value.
            if (antes.isEmpty()) {
                update("DELETE FROM TSIPAR WHERE CHAVE = 'FPREAJANTECIPA' AND CODUSU = 0");
            } else {
                update("UPDATE TSIPAR SET INTEIRO = :I WHERE CHAVE = 'FPREAJANTECIPA' AND CODUSU = 0", "I", antes.get(0).get("INTEIRO"));
            }
        }
    }
}
