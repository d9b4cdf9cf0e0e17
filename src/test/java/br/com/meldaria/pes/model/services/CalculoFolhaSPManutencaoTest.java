/*
 * Maintenance of calculated payrolls is tested on one shared data set built once in @BeforeAll.
 * The set is an event with its formula, a calculation rule, a fiscal registry, a department, a
 * company, user 0 and three employees. Setup then calculates the normal payroll for 03/2031 and
 * 04/2031 through CalculoFolhaSP.calcular, and each test calls maintenance services on those
 * results. Nothing is cleaned up between tests, so they stay apart by data. Confirming and copying
 * work on March, provisions on employees 2 and 3 with their own accounting groups, and deletion on
 * April.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Confirming, editing, copying, provisioning and deleting the calculated payrolls of company 7420:
 * employees 1 to 3 (salary event 7421, formula 7421) calculated for 03/2031 and 04/2031.
 */
class CalculoFolhaSPManutencaoTest {

    @BeforeAll
    static void dados() throws Throwable {
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, UNIDADE, CODFORM, VLREVENTO, SEQCALCULO, FOLHA, BASELIQUIDO, IDENTIFICACAO,"
                + " INDICE, TIPOINSS, TIPOIRRF, ACUMULADOR, ATIVO) VALUES (7421, 'Salario', 1, 'V', 7421, 0, 1, 'S', 'S', 0, 0, 0, 0, 'N', 'S')");
        // With 30 worked days, SALBAS / 30 * DIASTRA gives each employee their whole salary: 1000,
        // 2000 and 3000.
        service("FormulaSP.salvarFormula", "{\"formula\": {\"PSEUDOCODFORM\": 7421, \"DESCRFORM\": \"Salario 7421\", \"FORMULA\": \"SALBAS / 30 * DIASTRA\"}}");
        // Reloads the saved formulas right away, so the calculation at the end of setup already
        // finds formula 7421.
        service("CalculoFolhaSP.validadeNewForm", "{}");
        service("RegrasCalculoSP.saveCadastroRegra", "{\"operacao\": \"adicao\", \"regra\": {\"CODREGCALC\": 7420, \"DESCRICAO\": \"Regra 7420\", \"TIPMES\": \"C\", \"FEVEREIRO30\": \"S\"}}");
        update("INSERT INTO TFPFIS (CODREGFIS, DESCRREGFIS) VALUES (7420, 'Registro 7420')");
        update("INSERT INTO TFPDEP (CODDEP, DESCRDEP, CODREGFIS) VALUES (7420, 'Departamento 7420', 7420)");
        update("INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL, NOMEFANTASIA) VALUES (7420, 'Empresa 7420 Ltda', 'Empresa 7420')");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, CODPREF, CODREGFIS) VALUES (7420, 'N', 7420, 7420)");
        // User 0 is inserted only when absent, so a database already holding it does not fail on a
        // duplicate key.
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU) SELECT 0, 'SUP' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM TSIUSU WHERE CODUSU = 0)");
        // Salaries come out as 1000 * func: 1000, 2000 and 3000 for employees 1 to 3.
        for (int func = 1; func <= 3; func++) {
            update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DTADM, SALBASE, HORASSEM, TIPSAL, CODDEP, PROVISAOFERIAS, PROVISAO13)"
                    + " VALUES (7420, :FUNC, 'Funcionario', 1, 10, DATE '2030-01-02', :SAL, 44, '1', 7420, 'S', 'S')", "FUNC", func, "SAL", 1000 * func);
        }
        // Two reference months are calculated, so deleting April cannot disturb the March payrolls
        // other tests rely on.
        for (String ref : new String[] {"01/03/2031", "01/04/2031"}) {
            JsonObject calculo = service("CalculoFolhaSP.calcular", "{\"TELA_NAME\": \"br.com.meldaria.pes.CalculoFolha\","
                    + " \"params\": {\"codEmp\": 7420, \"dataRef\": \"" + ref + "\", \"dataPgto\": \"05/05/2031\", \"tipoFol\": \"N\", \"indaut\": \"aut\", \"diasTrab\": 30},"
                    + " \"funcs\": [{\"CODEMP\": 7420, \"CODFUNC\": 1}, {\"CODEMP\": 7420, \"CODFUNC\": 2}, {\"CODEMP\": 7420, \"CODFUNC\": 3}]}");
            // The whole answer is the failure message, which shows the error text the service
            // sent.
            assertFalse(calculo.get("error").getAsBoolean(), calculo.toString());
        }
    }

    /**
     * Counts TFPBAS rows of company 7420 for one month. The date must be given as yyyy-mm-dd, the
     * form java.sql.Date.valueOf parses.
     */
    private static long bases(String ref) throws Exception {
        return query("SELECT CODFUNC FROM TFPBAS WHERE CODEMP = 7420 AND REFERENCIA = :REF", "REF", java.sql.Date.valueOf(ref)).size();
    }

    @Test
    void payrollIsConfirmedEditedAndCopied() throws Throwable {
        // The summary read here is sent back unchanged as the payroll to persist and, below, to
        // setFolhaFunc.
        JsonObject folha = service("CalculoFolhaSP.getResumoFolhaFuncionario", "{\"codEmp\": 7420, \"codFunc\": 1, \"dataRef\": \"01/03/2031\", \"tipoFol\": \"N\"}");
        JsonObject confirmada = service("CalculoFolhaSP.persistPayroll", "{\"payroll\": " + folha + "}");
        assertEquals(1, confirmada.getAsJsonObject("folha").get("CODFUNC").getAsInt(), confirmada.toString());
        // Becomes true if any event line is 7421 worth 1000, which is employee 1's salary for 30
        // of 30 days.
        boolean salario = false;
        for (com.google.gson.JsonElement e : confirmada.getAsJsonObject("folha").getAsJsonArray("EVENTOS")) {
            salario |= e.getAsJsonObject().get("CODIGO").getAsInt() == 7421 && e.getAsJsonObject().get("VALOR").getAsInt() == 1000;
        }
        assertTrue(salario, confirmada.toString());
        // With alterado true, the payroll is recorded as typed in, which shows up as DIGITADO 'S'
        // in TFPBASTESTE.
        service("CalculoFolhaSP.setFolhaFunc", "{\"folha\": " + folha + ", \"alterado\": true}");
        assertEquals("S", query("SELECT DIGITADO FROM TFPBASTESTE WHERE CODEMP = 7420 AND CODFUNC = 1 AND REFERENCIA = DATE '2031-03-01'").get(0).get("DIGITADO"));
        // Copies March's whole package to the official tables. The answer lists all three
        // employees, and TFPBAS then holds three March rows.
        JsonObject copia = service("CalculoFolhaSP.copiaPacoteFolhasParaTabelasOficiais", "{\"codEmp\": 7420, \"dataRef\": \"01/03/2031\", \"tipoFol\": \"N\"}");
        assertEquals(3, copia.getAsJsonObject("retorno").getAsJsonArray("deletedFuncs").size(), copia.toString());
        assertEquals(3, bases("2031-03-01"));
        String funcs = "[{\"CODEMP\": 7420, \"CODFUNC\": 1}]";
        // a health plan charged by event 7421: its value is stored for the month of the payment date
        update("INSERT INTO TFPCON (CODCONVENIO, RAZAOSOCIAL, LISEVENTOS) VALUES (7420, 'Saude 7420', '7421')");
        // The health plan row is removed in finally, so it cannot affect later tests even if the
        // service fails.
        try {
            assertFalse(service("CalculoFolhaSP.atualizaPLS", "{\"funcionarios\": " + funcs + ", \"tipoFol\": \"N\", \"dataRef\": \"01/03/2031\"}").get("error").getAsBoolean());
        } finally {
            update("DELETE FROM TFPCON WHERE CODCONVENIO = 7420");
        }
        // The payment date set up for March is 05/05/2031, so the value lands under reference
        // 2031-05-01. The amount 1000 is employee 1's event 7421.
        assertEquals(1, query("SELECT 1 FROM TFPVPS WHERE CODEMP = 7420 AND CODFUNC = 1 AND CODCONVENIO = 7420 AND VALOR = 1000"
                + " AND REFERENCIA = DATE '2031-05-01'").size());
        // the benefit movement waiting as 'E' becomes a movement ('M') of the normal payroll; the method answers nothing
        update("INSERT INTO TFPMOV (REFERENCIA, CODEMP, CODFUNC, TIPMOV, CODEVENTO, SEQUENCIA, VLRMOV, ORIGEM) VALUES (DATE '2031-03-01', 7420, 1, 'E', 7421, 1, 80, 'B')");
        // Sets parameter FPATUMOVBEN of user 0 to logical 'S', inserting it when missing, since
        // MERGE ... KEY updates or inserts by the key columns.
        update("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('FPATUMOVBEN', 0, 'L', 'S')");
        try {
            service("CalculoFolhaSP.validaMovimentosBeneficios", "{\"params\": {\"indaut\": \"aut\", \"dataRef\": \"15/03/2031\", \"tipoFol\": \"N\"}, \"funcs\": " + funcs + "}");
        } finally {
            // The parameter is turned back to 'N' in finally, so later tests see the movement
            // update switched off.
            update("UPDATE TSIPAR SET LOGICO = 'N' WHERE CHAVE = 'FPATUMOVBEN'");
        }
        // The 'E' movement inserted above is now 'M', the only effect the service leaves behind.
        assertEquals("M", query("SELECT TIPMOV FROM TFPMOV WHERE CODEMP = 7420 AND CODFUNC = 1 AND CODEVENTO = 7421").get(0).get("TIPMOV"));
    }

    @Test
    void provisionIsRecalculated() throws Throwable {
        // Employee 2's accounting group 7420 matches the TFPCTB rows below; other groups' rows are
        // ignored for it.
        update("UPDATE TFPFUN SET CODGRUPOCTBZ = 7420 WHERE CODEMP = 7420 AND CODFUNC = 2");
        // An acquisition period open through 2032 gives the vacation provision something to
        // accrue.
        update("INSERT INTO TFPFER (CODEMP, CODFUNC, DTINIAQUI, SEQUENCIA, DTFINAQUI) VALUES (7420, 2, DATE '2031-01-02', 1, DATE '2032-01-01')");
        String conta = "INSERT INTO TCBPLA (CODCTACTB, CTACTB, DESCRCTA, ANALITICA, ATIVA) VALUES (:C, :C, :D, 'S', 'S')";
        update(conta, "C", 7421, "D", "Ferias a pagar 7421");
        update(conta, "C", 7422, "D", "13o a pagar 7422");
        // The formula's generated id is read from the answer and referenced by both accounting
        // rows.
        String formId = service("FormulaContabilSP.saveCadastroFormula", "{\"operacao\": \"adicao\", \"formula\": {\"DESCR\": \"Provisao 7420\","
                + " \"MULTIPLICADOR\": 1}}").get("FORMID").getAsString();
        // Rows for event 0 of registry 7420: sequence 1 of type F credits account 7421, and
        // sequence 2 of type D credits 7422. Two rows give the two provision items expected.
        String ctb = "INSERT INTO TFPCTB (CODREGFIS, CODEVENTO, SEQUENCIA, TIPCONTABIL, CONTACREDITO, CODGRUPOCTBZ, FORMULAID) VALUES (7420, 0, :S, :T, :C, 7420, :F)";
        update(ctb, "S", 1, "T", "F", "C", 7421, "F", formId);
        update(ctb, "S", 2, "T", "D", "C", 7422, "F", formId);

        JsonObject answer = service("CalculoFolhaSP.realizarProvisao", "{\"tipoFolha\": \"N\", \"funcs\": [{\"CODEMP\": 7420, \"CODFUNC\": 2}], \"dtRef\": \"01/03/2031\"}");
        com.google.gson.JsonArray itens = answer.getAsJsonObject("PROVISION").getAsJsonArray("ITEMS");
        assertEquals(2, itens.size(), answer.toString());
        for (com.google.gson.JsonElement e : itens) {
            // the base is the salary of 2000, the monthly instalment a twelfth of it
            assertEquals(0, new java.math.BigDecimal("2000").compareTo(e.getAsJsonObject().get("VLRBASE").getAsBigDecimal()), itens.toString());
            // Traced: 2000 / 12 = 166.666..., which rounds to 166.67. compareTo ignores scale, so
            // 166.670 would pass too.
            assertEquals(0, new java.math.BigDecimal("166.67").compareTo(e.getAsJsonObject().get("VLRPARCELA").getAsBigDecimal()), itens.toString());
        }
        // Each provision item is also stored in TFPSAL for March.
        assertEquals(2, query("SELECT 1 FROM TFPSAL WHERE CODEMP = 7420 AND CODFUNC = 2 AND REFERENCIA = DATE '2031-03-01'").size());
    }

    @Test
    void creditAccountZeroOnlyRaisesANoticeAndTheProvisionGoesOn() throws Throwable {
        // Group 7423 keeps these accounting rows apart from group 7420 of the previous test.
        update("UPDATE TFPFUN SET CODGRUPOCTBZ = 7423 WHERE CODEMP = 7420 AND CODFUNC = 3");
        update("INSERT INTO TFPFER (CODEMP, CODFUNC, DTINIAQUI, SEQUENCIA, DTFINAQUI) VALUES (7420, 3, DATE '2031-01-02', 1, DATE '2032-01-01')");
        update("INSERT INTO TCBPLA (CODCTACTB, CTACTB, DESCRCTA, ANALITICA, ATIVA) VALUES (7423, 7423, 'Ferias a pagar 7423', 'S', 'S')");
        String formId = service("FormulaContabilSP.saveCadastroFormula", "{\"operacao\": \"adicao\", \"formula\": {\"DESCR\": \"Provisao 7423\","
                + " \"MULTIPLICADOR\": 1}}").get("FORMID").getAsString();
        String ctb = "INSERT INTO TFPCTB (CODREGFIS, CODEVENTO, SEQUENCIA, TIPCONTABIL, CONTACREDITO, CODGRUPOCTBZ, FORMULAID) VALUES (7420, 0, :S, 'F', :C, 7423, :F)";
        // Sequence 3 credits account 0, which only raises a notice. Sequence 4 with account 7423
        // still produces the single item checked below.
        update(ctb, "S", 3, "C", 0, "F", formId);
        update(ctb, "S", 4, "C", 7423, "F", formId);

        JsonObject answer = service("CalculoFolhaSP.realizarProvisao", "{\"tipoFolha\": \"N\", \"funcs\": [{\"CODEMP\": 7420, \"CODFUNC\": 3}], \"dtRef\": \"01/03/2031\"}");
        com.google.gson.JsonArray itens = answer.getAsJsonObject("PROVISION").getAsJsonArray("ITEMS");
        assertEquals(1, itens.size(), answer.toString());
        // The base is employee 3's salary of 3000.
        assertEquals(0, new java.math.BigDecimal("3000").compareTo(itens.get(0).getAsJsonObject().get("VLRBASE").getAsBigDecimal()), itens.toString());
    }

    @Test
    void payrollsAreDeleted() throws Throwable {
        // April, the month no other test touches, so its payrolls can be deleted freely.
        String ref = "\"dataRef\": \"01/04/2031\", \"tipoFol\": \"N\"";
        JsonObject folha = service("CalculoFolhaSP.getResumoFolhaFuncionario", "{\"codEmp\": 7420, \"codFunc\": 1, " + ref + "}");
        // Deletes employee 1's April payroll from the official tables ('N'), so three TFPBAS rows
        // become two.
        JsonObject uma = service("CalculoFolhaSP.excluiFolha", "{\"payroll\": " + folha + ", \"tabelateste\": \"N\"}");
        assertEquals("sucesso", uma.getAsJsonObject("retorno").get("resultado").getAsString(), uma.toString());
        assertEquals(2, bases("2031-04-01"));
        // Deletes employee 2 by list, with tabelateste 'S'; the answer names 2 as the deleted
        // employee.
        JsonObject lista = service("CalculoFolhaSP.excluiFolhas", "{\"codFunc\": [{\"CODFUNC\": 2}], \"codEmp\": 7420, " + ref + ", \"tabelateste\": \"S\"}");
        assertEquals(2, lista.getAsJsonObject("retorno").getAsJsonArray("deletedFuncs").get(0).getAsInt(), lista.toString());
        // Deletes the remaining package. Employee 3 is the first one it reports, after which
        // neither TFPBAS nor TFPFOL holds April rows.
        JsonObject pacote = service("CalculoFolhaSP.excluiPacoteFolhas", "{\"codEmp\": 7420, " + ref + ", \"tabelateste\": \"N\"}");
        assertEquals(3, pacote.getAsJsonObject("retorno").getAsJsonArray("deletedFuncs").get(0).getAsInt(), pacote.toString());
        assertEquals(0, bases("2031-04-01"));
        assertEquals(0, query("SELECT 1 FROM TFPFOL WHERE CODEMP = 7420 AND REFERENCIA = DATE '2031-04-01'").size());
    }

    @Test
    void emptyDeletionListGetsTheErrorAnswer() throws Throwable {
        // An empty codFunc list gets the service's error message instead of a deletion.
        JsonObject answer = service("CalculoFolhaSP.excluiFolhas", "{\"codFunc\": [], \"codEmp\": 7420, \"dataRef\": \"01/03/2031\", \"tipoFol\": \"N\"}");
        assertEquals("Lista de Folhas para Exclusão está vazia.", answer.get("errorMsg").getAsString());
    }

    @Test
    void calculationLogIsDownloaded() throws Throwable {
        // One log record for reference 03/2031 holds one formula evaluation of employee 1.
        JsonObject answer = service("CalculoFolhaSP.downloadLogs", "{\"registros\": [{\"referencia\": \"01/03/2031\", \"logs\": [{\"formula\": {\"CODFORM\": 7421,"
                + " \"FORMULA\": \"SALBAS / 30 * DIASTRA\", \"VALUE\": 1000, \"FUNCOES\": [], \"VARIAVEIS\": [{\"NAME\": \"SALBAS\", \"VALUE\": 1000}]}}]}],"
                + " \"tipoFolha\": \"N\", \"empresa\": {\"codigo\": 7420, \"nome\": \"Empresa 7420\"}, \"funcionario\": {\"codigo\": 1, \"nome\": \"Funcionario\"}}");
        // The file key starts with month and year of the reference (032031) and the payroll type
        // N.
        assertTrue(answer.getAsJsonObject("result").get("chave").getAsString().startsWith("LOGCALC_032031_N.txt"), answer.toString());
    }
}
