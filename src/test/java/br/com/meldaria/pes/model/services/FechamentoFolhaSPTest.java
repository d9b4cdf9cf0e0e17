/*
 * Checks the payroll-closing services against a live database seeded with plain SQL inserts,
 * calling each service through the shared support helpers. The first test covers the check that
 * runs before closing, which lists employees with no monthly payroll. The second runs a full month
 * in order: it sets up the company's rules, events and formula, calculates the payroll, lists the
 * company as ready to close, finds no pending items, closes the month and then reopens it. Each
 * step reads what the one before it wrote, so the order of calls matters.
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

import org.junit.jupiter.api.Test;

class FechamentoFolhaSPTest {

    @Test
    void employeesWithoutAMonthlyPayrollAreListedBeforeClosing() throws Throwable {
        // Company 9520 is on reference month November 2026. Of its three employees, only employee
        // 1 gets a normal ('N') payroll row for that month.
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9520, 'Fechamento Ltda')");
        update("INSERT INTO TFPEMP (CODEMP, REFERENCIA) VALUES (9520, DATE '2026-11-01')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM) VALUES (9520, 1, 'CALCULADO', DATE '2020-01-01')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM) VALUES (9520, 2, 'SEM CALCULO', DATE '2020-01-01')");
        // Employee 3 is admitted in December, after the reference month. The single expected
        // result shows that such employees are left out of the list.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM) VALUES (9520, 3, 'ADMITIDO DEPOIS', DATE '2026-12-01')");
        update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, SALLIQ) VALUES (9520, 1, DATE '2026-11-01', 'N', 2000)");

        JsonArray funcionarios = service("FechamentoFolhaSP.carregaFuncionariosSemCalculo",
                "{\"REFERENCIA\": \"01/11/2026\", \"EMPRESAS\": [{\"CODEMP\": 9520}]}").getAsJsonArray("FUNCIONARIOS");
        assertEquals(1, funcionarios.size());
        // The name was stored upper case but comes back in title case, so the test compares
        // against "Sem Calculo".
        assertEquals("Sem Calculo", funcionarios.get(0).getAsJsonObject().get("NOME").getAsString());
    }

    @Test
    void closingMovesTheCompanyToTheNextMonthAndKeepsTheFiscalHistory() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, CGC) VALUES (9625, 'EMP9625', '11222333000181')");
        update("INSERT INTO TFPFIS (CODREGFIS, DESCRREGFIS, PERCINSS) VALUES (9625, 'REGISTRO 9625', 20)");
        // The calculation rule is created through its own service rather than by SQL. The company
        // row below points at code 9625 created here and at fiscal register 9625.
        service("RegrasCalculoSP.saveCadastroRegra", "{\"operacao\": \"adicao\", \"regra\": {\"CODREGCALC\": 9625, \"DESCRICAO\": \"Regra 9625\", \"TIPMES\": \"C\"}}");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, REFERENCIA, CODREGFIS, CODPREF) VALUES (9625, 'S', DATE '2026-11-01', 9625, 9625)");
        update("INSERT INTO TFPDEP (CODDEP, DESCRDEP, CODREGFIS) VALUES (9625, 'Departamento 9625', 9625)");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DTADM, SALBASE, HORASSEM, TIPSAL, CODDEP)"
                + " VALUES (9625, 1, 'ANA', 1, 10, DATE '2020-01-02', 3000, 44, '1', 9625)");
        // the month's payroll: event 96251, the salary (formula 96251)
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, UNIDADE, CODFORM, VLREVENTO, SEQCALCULO, FOLHA, BASELIQUIDO, IDENTIFICACAO,"
                + " INDICE, TIPOINSS, TIPOIRRF, ACUMULADOR, ATIVO) VALUES (96251, 'Salario 96251', 1, 'V', 96251, 0, 1, 'S', 'S', 0, 0, 0, 0, 'N', 'S')");
        // The formula has to be saved before the payroll is calculated. With salary 3000 and
        // diasTrab 30 it gives 3000 / 30 * 30 = 3000, the value checked in TFPACU later.
        service("FormulaSP.salvarFormula", "{\"formula\": {\"PSEUDOCODFORM\": 96251, \"DESCRFORM\": \"Salario 96251\", \"FORMULA\": \"SALBAS / 30 * DIASTRA\"}}");
        service("CalculoFolhaSP.validadeNewForm", "{}");
        JsonObject calculada = service("CalculoFolhaSP.calcular", "{\"TELA_NAME\": \"br.com.meldaria.pes.CalculoFolha\", \"params\": {\"codEmp\": 9625,"
                + " \"dataRef\": \"01/11/2026\", \"dataPgto\": \"05/12/2026\", \"tipoFol\": \"N\", \"indaut\": \"aut\", \"diasTrab\": 30}, \"funcs\": [{\"CODEMP\": 9625, \"CODFUNC\": 1}]}");
        // The full answer is passed as the assertion message, so a failed calculation shows the
        // service's own error text.
        assertFalse(calculada.get("error").getAsBoolean(), calculada.toString());
        // The name fantasia comes back title-cased as "Emp9625" and the date as dd/MM/yyyy. The
        // assertion matches the exact JSON text, so the order of keys matters.
        assertTrue(service("FechamentoFolhaSP.carregaEmpresasParaFechamento", "{}").toString()
                .contains("{\"CODEMP\":\"9625\",\"NOMEFANTASIA\":\"Emp9625\",\"REFERENCIA\":\"01/11/2026\""));
        String empresas = "\"REFERENCIA\": \"01/11/2026\", \"EMPRESAS\": [{\"CODEMP\": 9625}]";
        // A freshly calculated month must have no pending items, or the closing below would start
        // from another state.
        assertFalse(service("FechamentoFolhaSP.temPendenciasFolhas", "{" + empresas + "}").getAsJsonArray("PENDENCIA")
                .get(0).getAsJsonObject().get("TEMPENDENCIA").getAsBoolean());

        JsonObject fechada = service("FechamentoFolhaSP.fechaFolha", "{\"answer\": {\"EMPRESASSELECIONADAS\": [{\"CODEMP\": 9625}], \"REFERENCIA\": \"01/11/2026\"}}");
        assertTrue(fechada.get("SUCESS").getAsBoolean(), fechada.toString());
        // Closing moves the company's reference from 2026-11-01 to 2026-12-01. JDBC returns it as
        // a Timestamp, so the expected value is one too.
        assertEquals(java.sql.Timestamp.valueOf("2026-12-01 00:00:00"), query("SELECT REFERENCIA FROM TFPEMP WHERE CODEMP = 9625").get(0).get("REFERENCIA"));
        // Exactly one history row is kept for the fiscal register at the closed month, and one per
        // employee.
        assertEquals(1, query("SELECT 1 FROM TFPHFI WHERE CODREGFIS = 9625 AND REFERENCIA = DATE '2026-11-01'").size());
        assertEquals(1, query("SELECT 1 FROM TFPHFU WHERE CODEMP = 9625 AND CODFUNC = 1").size());
        // the month's values go into the employee's accumulated year
        assertEquals(0, new java.math.BigDecimal("3000").compareTo((java.math.BigDecimal) query(
                "SELECT VLRNOVEMBRO FROM TFPACU WHERE CODEMP = 9625 AND CODFUNC = 1 AND CODEVENTO = 96251 AND ANO = 2026").get(0).get("VLRNOVEMBRO")));

        // reopening the month takes its values out of the accumulated year again
        JsonObject reaberta = service("ReaberturaFolhaSP.reabreFolha", "{\"answer\": {\"EMPRESASSELECIONADAS\": [{\"CODEMP\": 9625}],"
                + " \"FUNCSELECIONADOS\": [{\"CODEMP\": 9625, \"CODFUNC\": 1}], \"REFERENCIA\": \"01/11/2026\"}}");
        assertFalse(reaberta.get("error").getAsBoolean(), reaberta.toString());
        // The reference goes back to November, and the November column of the accumulated year is
        // cleared to null rather than set to zero.
        assertEquals(java.sql.Timestamp.valueOf("2026-11-01 00:00:00"), query("SELECT REFERENCIA FROM TFPEMP WHERE CODEMP = 9625").get(0).get("REFERENCIA"));
        assertEquals(null, query("SELECT VLRNOVEMBRO FROM TFPACU WHERE CODEMP = 9625 AND CODFUNC = 1 AND CODEVENTO = 96251 AND ANO = 2026").get(0).get("VLRNOVEMBRO"));
        // Only the event row is deleted here. Every other row this test inserted is left in place.
        update("DELETE FROM TFPEVE WHERE CODEVENTO = 96251");
    }
}
