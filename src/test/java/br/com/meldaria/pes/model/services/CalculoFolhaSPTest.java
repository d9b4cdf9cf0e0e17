/*
 * The company 7100 data described below is built once in @BeforeAll: events, formulas, the
 * calculation rule, registry, department, company and employees 1 and 2. Most tests run
 * CalculoFolhaSP.calcular and check the JSON answer or the tables it fills. Other tests call
 * AvisoDifSalarioBase, PayrollCalculator and PayrollCalcParams directly. Tests that need more
 * employees add their own codes (3, 4, 5, 9) or their own months, so the shared rows of employees
 * 1 and 2 stay as set up.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.pes.model.folha.Payroll;
import br.com.meldaria.pes.model.folha.PayrollCalcParams;
import br.com.meldaria.pes.model.folha.PayrollCalculator;
import br.com.meldaria.pes.model.folha.avisos.AvisoDifSalarioBase;
import br.com.meldaria.pes.model.folha.avisos.FolhaErrosAvisos;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A normal payroll of company 7100 (employees 1 and 2, salaries 3000 and 4500): event 7101 is the
 * salary (formula 7101, SALBAS / 30 * DIASTRA), 7102 a bonus of 10 % of 7101 (formula 7102) and
 * 7103 a fixed discount of 50. The calculation stores the events, a later call reads them back.
 */
class CalculoFolhaSPTest {

    /**
     * Each call fills only the code, description, type, formula, fixed value and calculation
     * sequence; the remaining columns are fixed.
     */
    private static final String EVENTO = "INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, UNIDADE, CODFORM, VLREVENTO, SEQCALCULO,"
            + " FOLHA, BASELIQUIDO, IDENTIFICACAO, INDICE, TIPOINSS, TIPOIRRF, ACUMULADOR, ATIVO)"
            + " VALUES (:COD, :DESCR, :TIPO, 'V', :FORM, :VLR, :SEQ, 'S', 'S', 0, 0, 0, 0, 'N', 'S')";

    @BeforeAll
    static void dados() throws Throwable {
        update(EVENTO, "COD", 7101, "DESCR", "Salario", "TIPO", 1, "FORM", 7101, "VLR", 0, "SEQ", 1);
        update(EVENTO, "COD", 7102, "DESCR", "Gratificacao", "TIPO", 1, "FORM", 7102, "VLR", 0, "SEQ", 2);
        // TIPO -1 with formula 0 and value 50 makes event 7103 a discount of a fixed 50.
        update(EVENTO, "COD", 7103, "DESCR", "Desconto fixo", "TIPO", -1, "FORM", 0, "VLR", 50, "SEQ", 3);
        service("FormulaSP.salvarFormula", "{\"formula\": {\"PSEUDOCODFORM\": 7101, \"DESCRFORM\": \"Salario 7101\", \"FORMULA\": \"SALBAS / 30 * DIASTRA\"}}");
        // &E7101 takes event 7101's calculated value. Event 7102 has sequence 2, so it is
        // calculated after the salary it reads.
        service("FormulaSP.salvarFormula", "{\"formula\": {\"PSEUDOCODFORM\": 7102, \"DESCRFORM\": \"Gratificacao 7102\", \"FORMULA\": \"&E7101 * 0.10\"}}");
        // the save reloads the formulas in the background; this reloads them at once
        service("CalculoFolhaSP.validadeNewForm", "{}");
        JsonObject regra = service("RegrasCalculoSP.saveCadastroRegra",
                "{\"operacao\": \"adicao\", \"regra\": {\"CODREGCALC\": 7100, \"DESCRICAO\": \"Regra 7100\", \"TIPMES\": \"C\", \"FEVEREIRO30\": \"S\"}}");
        // The saved rule's code comes back in the answer, which shows the rule was stored under
        // 7100.
        assertEquals(7100, regra.get("CODREGCALC").getAsInt(), regra.toString());
        update("INSERT INTO TFPFIS (CODREGFIS, DESCRREGFIS) VALUES (7100, 'Registro 7100')");
        update("INSERT INTO TFPDEP (CODDEP, DESCRDEP, CODREGFIS) VALUES (7100, 'Departamento 7100', 7100)");
        update("INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL, NOMEFANTASIA) VALUES (7100, 'Empresa 7100 Ltda', 'Empresa 7100')");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, CODPREF, CODREGFIS) VALUES (7100, 'N', 7100, 7100)");
        String fun = "INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DTADM, SALBASE, HORASSEM, TIPSAL, CODDEP)"
                + " VALUES (7100, :FUNC, :NOME, 1, 10, DATE '2030-01-02', :SAL, 44, '1', 7100)";
        update(fun, "FUNC", 1, "NOME", "Ana", "SAL", 3000);
        update(fun, "FUNC", 2, "NOME", "Bruno", "SAL", 4500);
    }

    /**
     * Maps each event code to its value; if a code repeated, the last line would win.
     */
    private static Map<Integer, BigDecimal> eventos(JsonObject folha) {
        Map<Integer, BigDecimal> valores = new HashMap<>();
        for (JsonElement e : folha.getAsJsonArray("EVENTOS")) {
            valores.put(e.getAsJsonObject().get("CODIGO").getAsInt(), e.getAsJsonObject().get("VALOR").getAsBigDecimal());
        }
        return valores;
    }

    /**
     * Fails at once when the answer has no EVENTOS, so the event checks never hit a missing array.
     */
    private static JsonObject resumo(int codFunc) throws Throwable {
        JsonObject answer = service("CalculoFolhaSP.getResumoFolhaFuncionario",
                "{\"codEmp\": 7100, \"codFunc\": " + codFunc + ", \"dataRef\": \"01/03/2031\", \"tipoFol\": \"N\"}");
        assertTrue(answer.has("EVENTOS"), answer.toString());
        return answer;
    }

    @Test
    void normalPayrollIsCalculatedStoredAndReadBack() throws Throwable {
        JsonObject answer = service("CalculoFolhaSP.calcular", "{\"TELA_NAME\": \"br.com.meldaria.pes.CalculoFolha\","
                + " \"params\": {\"codEmp\": 7100, \"dataRef\": \"01/03/2031\", \"dataPgto\": \"05/04/2031\", \"tipoFol\": \"N\", \"indaut\": \"aut\", \"diasTrab\": 30},"
                + " \"funcs\": [{\"CODEMP\": 7100, \"CODFUNC\": 1}, {\"CODEMP\": 7100, \"CODFUNC\": 2}]}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());

        // Two employees times three events give six TFPFOL rows.
        assertEquals(6, query("SELECT * FROM TFPFOL WHERE CODEMP = 7100 AND CODEVENTO BETWEEN 7101 AND 7103").size());

        JsonObject ana = resumo(1);
        // compareTo makes 3000 and 3000.00 equal, whatever scale the service returns.
        assertEquals(0, new BigDecimal("3000").compareTo(eventos(ana).get(7101)));
        // Traced: 3000 * 0.10 = 300 for Ana's bonus.
        assertEquals(0, new BigDecimal("300").compareTo(eventos(ana).get(7102)));
        assertEquals(0, new BigDecimal("50").compareTo(eventos(ana).get(7103)));

        JsonObject bruno = resumo(2);
        assertEquals(0, new BigDecimal("4500").compareTo(eventos(bruno).get(7101)));
        // Traced: 4500 * 0.10 = 450 for Bruno's bonus.
        assertEquals(0, new BigDecimal("450").compareTo(eventos(bruno).get(7102)));
        assertEquals(0, new BigDecimal("50").compareTo(eventos(bruno).get(7103)));
    }

    @Test
    void collectiveVacationOfEmployeeWithTwentyYearlyDaysIsCalculated() throws Throwable {
        // Carla has 20 yearly vacation days, whose twelfth (20 / 12) is not an exact decimal
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DTADM, SALBASE, HORASSEM, TIPSAL, CODDEP, DIASFERIAS)"
                + " VALUES (7100, 3, 'Carla', 1, 10, DATE '2030-01-02', 3000, 44, '1', 7100, 20)");
        // A closed acquisition period with 20 days, the ones the collective vacation draws from.
        update("INSERT INTO TFPFER (CODEMP, CODFUNC, DTINIAQUI, SEQUENCIA, DTFINAQUI, NUMDIASFER, ABONOINICIO, ADIANTA13SAL, ATUALFERGOZ)"
                + " VALUES (7100, 3, DATE '2030-01-02', 1, DATE '2031-01-01', 20, 'N', 'N', 'N')");
        // A vacation payroll (type F) for 10 days, 10 to 19 May 2031, given only for Carla through
        // the collective vacation list.
        JsonObject answer = service("CalculoFolhaSP.calcular", "{\"TELA_NAME\": \"br.com.meldaria.pes.CalculoFolha\","
                + " \"params\": {\"codEmp\": 7100, \"dataRef\": \"01/05/2031\", \"tipoFol\": \"F\", \"indaut\": \"aut\", \"feriasCol\": true,"
                + " \"perPrevIni\": \"10/05/2031\", \"perPrevFim\": \"19/05/2031\", \"diasFerias\": 10, \"diasAbono\": 0},"
                + " \"funcionariosFeriasColetivas\": {\"funcionariosFeriasColetivas\": [{\"CODEMP\": 7100, \"CODFUNC\": 3}]}}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        assertEquals(10, answer.getAsJsonObject("folha").get("DIASFERIAS").getAsInt(), answer.toString());
        // the 10 days taken close the period and the other 10 stay open in a new one
        assertEquals(2, query("SELECT * FROM TFPFER WHERE CODEMP = 7100 AND CODFUNC = 3").size());
    }

    /** A holiday payroll ahead of a normal one is skipped alone: the normal one still gets the base salary warning (2000 to 2500). */
    @Test
    void salaryDifferenceIsAnalysedAfterAPayrollOfAnotherType() throws Throwable {
        // Employee 9's stored February base salary is 2000; the March payrolls below say 2500.
        update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, SALBASE, DIASTRAB, STATUS) VALUES (7100, 9, DATE '2031-02-01', 'N', 2000, 30, 1)");
        // Reloads the warnings configuration before the analysis uses it.
        FolhaErrosAvisos.recarrega();
        Payroll ferias = new Payroll();
        Payroll normal = new Payroll();
        // Both payrolls are employee 9's for March with salary 2500; they differ only in the type
        // set below.
        for (Payroll folha : List.of(ferias, normal)) {
            folha.setCodEmp(BigDecimal.valueOf(7100));
            folha.setCodFunc(BigDecimal.valueOf(9));
            folha.setDatRef("01/03/2031");
            folha.setSalBase(BigDecimal.valueOf(2500));
            folha.setDiasTrab(BigDecimal.valueOf(30));
        }
        ferias.setTipFolha("F");
        normal.setTipFolha("N");

        // run() is called on this thread, and the results are read from the payrolls afterwards.
        AvisoDifSalarioBase analise = new AvisoDifSalarioBase(null, Executors.newSingleThreadExecutor());
        analise.setPayrolls(List.of(ferias, normal));
        analise.run();
        assertEquals(1, normal.getErros().size());
        // Exactly one warning, code 12; the assertion shows its problem text on failure.
        assertEquals(12, normal.getErros().get(0).getCodana().intValue(), normal.getErros().get(0).getProblem());
    }

    /** Dora is dismissed with an acquisition period still open; event 7104 (formula 7101) is paid in terminations only. */
    @Test
    void terminationWithAnOpenVacationPeriodIsCalculated() throws Throwable {
        // FOLHA 'N' and RESCISAO 'S' keep event 7104 out of normal payrolls and in terminations.
        // Its formula is the salary formula 7101.
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, UNIDADE, CODFORM, VLREVENTO, SEQCALCULO, FOLHA, RESCISAO, BASELIQUIDO,"
                + " IDENTIFICACAO, INDICE, TIPOINSS, TIPOIRRF, ACUMULADOR, ATIVO) VALUES (7104, 'Saldo de salario', 1, 'V', 7101, 0, 1, 'N', 'S', 'S', 0, 0, 0, 0, 'N', 'S')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DTADM, SALBASE, HORASSEM, TIPSAL, CODDEP)"
                + " VALUES (7100, 4, 'Dora', 1, 10, DATE '2030-01-02', 3000, 44, '1', 7100)");
        update("INSERT INTO TFPFER (CODEMP, CODFUNC, DTINIAQUI, SEQUENCIA, DTFINAQUI, NUMDIASFER, ATUALFERGOZ)"
                + " VALUES (7100, 4, DATE '2030-01-02', 1, DATE '2031-01-01', 30, 'N')");
        // Termination type 7100, with absence codes 710C, 710F and 710R.
        JsonObject answer = rescisao(4, 7100, "710");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        // Event 7104 in the answer shows the termination-only event was calculated.
        assertTrue(eventos(answer.getAsJsonObject("folha")).containsKey(7104), answer.toString());
    }

    /** Edu is dismissed with an empty vacation table, so his vacation absences cannot be worked out. */
    @Test
    void terminationWithAnEmptyVacationTableGetsTheErrorAnswer() throws Throwable {
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DTADM, SALBASE, HORASSEM, TIPSAL, CODDEP)"
                + " VALUES (7100, 5, 'Edu', 1, 10, DATE '2030-01-02', 3000, 44, '1', 7100)");
        // Type 7101 and prefix 711 differ from the previous test's values, because the TFPTPR row
        // is never deleted and would collide.
        JsonObject answer = rescisao(5, 7101, "711");
        assertTrue(answer.get("error").getAsBoolean(), answer.toString());
        assertTrue(answer.get("errorMsg").getAsString().contains("tabela de férias"), answer.toString());
    }

    /** Dismisses employee codFunc of company 7100 on 20/03/2031 under a new termination type codTpr, with its absence codes afast + C/F/R. */
    private static JsonObject rescisao(int codFunc, int codTpr, String afast) throws Throwable {
        // The termination type row stays after the call, so each caller passes a code no other
        // call uses.
        update("INSERT INTO TFPTPR (CODTPR, DESCRTIPRESC) VALUES (:COD, 'Sem justa causa')", "COD", codTpr);
        // One absence code per table type C, F and R, all removed in finally after the
        // calculation.
        for (String tipo : new String[] {"C", "F", "R"}) {
            update("INSERT INTO TFPAFA (CODAFAST, TIPTAB, DESCRAFAST) VALUES (:COD, :TAB, 'Afastamento')", "COD", afast + tipo, "TAB", tipo);
        }
        try {
            // An individual ('ind') termination payroll, type R, with dismissal on 20/03/2031 and
            // payment on 25/03/2031.
            return service("CalculoFolhaSP.calcular", "{\"TELA_NAME\": \"br.com.meldaria.pes.CalculoFolha\","
                    + " \"params\": {\"codEmp\": 7100, \"codFunc\": " + codFunc + ", \"dataRef\": \"01/03/2031\", \"dataPgto\": \"25/03/2031\", \"tipoFol\": \"R\","
                    + " \"indaut\": \"ind\", \"dataDemis\": \"20/03/2031\", \"tipoAvisoPrev\": 1, \"tipoResc\": \"" + codTpr + "\"},"
                    + " \"funcs\": [{\"CODEMP\": 7100, \"CODFUNC\": " + codFunc + "}]}");
        } finally {
            update("DELETE FROM TFPAFA WHERE CODAFAST IN (:C, :F, :R)", "C", afast + "C", "F", afast + "F", "R", afast + "R");
        }
    }

    /** An individual calculation given without a key leaves no calculator registered under the key built for it. */
    @Test
    void endedCalculationWithoutKeyReleasesItsCalculator() throws Throwable {
        // The clock is read before and after the call, to bound every millisecond a key could have
        // been built from.
        long antes = System.currentTimeMillis();
        JsonObject answer = service("CalculoFolhaSP.calcular", "{\"TELA_NAME\": \"br.com.meldaria.pes.CalculoFolha\","
                + " \"params\": {\"codEmp\": 7100, \"codFunc\": 1, \"dataRef\": \"01/06/2031\", \"dataPgto\": \"05/07/2031\", \"tipoFol\": \"N\", \"indaut\": \"ind\", \"diasTrab\": 30},"
                + " \"funcs\": [{\"CODEMP\": 7100, \"CODFUNC\": 1}]}");
        long depois = System.currentTimeMillis();
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        // Each millisecond in the window is tried as "0" followed by the instant, and none may
        // still have a calculator.
        for (long instante = antes; instante <= depois; instante++) {
            assertNull(PayrollCalculator.getCalculo("0" + instante));
        }
    }

    /** The params of a weekly payroll calculated without a week are stored and read back as they were. */
    @Test
    void weeklyPayrollParamsWithoutWeekAreReadBack() throws Throwable {
        // A weekly payroll (type S) given without a week goes through toJson and fromJson once.
        PayrollCalcParams semanal = PayrollCalcParams.fromJson("{\"codEmp\": 7100, \"dataRef\": \"01/03/2031\", \"tipoFol\": \"S\"}");
        PayrollCalcParams lidos = PayrollCalcParams.fromJson(semanal.toJson());
        assertEquals("S", lidos.getTipFol());
        // The missing week stays null after the round trip instead of taking some default.
        assertEquals(null, lidos.getSemana());
    }

    @Test
    void emptyEmployeeListGetsTheErrorAnswer() throws Throwable {
        // An empty funcs list is refused with the error message before anything is calculated.
        JsonObject answer = service("CalculoFolhaSP.calcular", "{\"TELA_NAME\": \"br.com.meldaria.pes.CalculoFolha\","
                + " \"params\": {\"codEmp\": 7100, \"dataRef\": \"01/04/2031\", \"dataPgto\": \"05/05/2031\", \"tipoFol\": \"N\", \"indaut\": \"auto-colet\"}, \"funcs\": []}");
        assertTrue(answer.get("error").getAsBoolean());
        assertEquals("Nenhum funcionário foi selecionado!", answer.get("errorMsg").getAsString());
    }
}
