/*
 * Exercises the payroll manager services on one monthly payroll that @BeforeAll builds and
 * calculates through the calculation service. The tests then read it back as listings, filters,
 * warnings, summaries, provisions, financial entries, the unemployment insurance file and
 * payslips. Most tests call service directly; those that need a logged-in user go through
 * comoUsuarioDP as user 7550, who reaches company 7550 through group 7550. find picks single rows
 * out of answer arrays. Tests share the database, so they add rows under their own keys and remove
 * global TSIPAR parameters in finally blocks. Their assertions also tolerate rows written by the
 * other tests.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.comoUsuario;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A normal payroll of company 7550 (employees 1 and 2, salaries 2000 and 5000): event 7551 is the
 * salary (formula 7551), 7552 a fixed discount of 40; the payroll manager lists the calculated payroll,
 * its employees and the event totals.
 */
class GerenciadorFolhaSPTest {

    /**
     * Insert template for an event. :COD, :DESCR, :TIPO, :FORM, :VLR and :SEQ are named parameters
     * whose values update receives as name/value pairs after the SQL. The fixed columns make each
     * event a value event ('V') that is on the payroll, in the net base and active.
     */
    private static final String EVENTO = "INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, UNIDADE, CODFORM, VLREVENTO, SEQCALCULO,"
            + " FOLHA, BASELIQUIDO, IDENTIFICACAO, INDICE, TIPOINSS, TIPOIRRF, ACUMULADOR, ATIVO)"
            + " VALUES (:COD, :DESCR, :TIPO, 'V', :FORM, :VLR, :SEQ, 'S', 'S', 0, 0, 0, 0, 'N', 'S')";

    @BeforeAll
    static void dados() throws Throwable {
        // Event 7551 takes its value from formula 7551 and runs first (SEQ 1). Event 7552 has no
        // formula and a fixed VLR of 40, and runs later (SEQ 3).
        update(EVENTO, "COD", 7551, "DESCR", "Salario 7551", "TIPO", 1, "FORM", 7551, "VLR", 0, "SEQ", 1);
        update(EVENTO, "COD", 7552, "DESCR", "Desconto 7552", "TIPO", -1, "FORM", 0, "VLR", 40, "SEQ", 3);
        // The formula SALBAS / 30 * DIASTRA gives the full base salary for 30 worked days, so 2000
        // and 5000. validadeNewForm is called after the formula is saved and before the
        // calculation uses it.
        service("FormulaSP.salvarFormula", "{\"formula\": {\"PSEUDOCODFORM\": 7551, \"DESCRFORM\": \"Salario 7551\", \"FORMULA\": \"SALBAS / 30 * DIASTRA\"}}");
        service("CalculoFolhaSP.validadeNewForm", "{}");
        service("RegrasCalculoSP.saveCadastroRegra",
                "{\"operacao\": \"adicao\", \"regra\": {\"CODREGCALC\": 7550, \"DESCRICAO\": \"Regra 7550\", \"TIPMES\": \"C\", \"FEVEREIRO30\": \"S\"}}");
        update("INSERT INTO TFPFIS (CODREGFIS, DESCRREGFIS) VALUES (7550, 'Registro 7550')");
        update("INSERT INTO TFPDEP (CODDEP, DESCRDEP, CODREGFIS) VALUES (7550, 'Departamento 7550', 7550)");
        update("INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL, NOMEFANTASIA) VALUES (7550, 'Empresa 7550 Ltda', 'Empresa 7550')");
        // CODREGFIS 7550 links company and department to the same fiscal registry, whose CGC_CEI
        // the unemployment insurance test sets later.
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, CODPREF, CODREGFIS) VALUES (7550, 'N', 7550, 7550)");
        String fun = "INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DTADM, SALBASE, HORASSEM, TIPSAL, CODDEP)"
                + " VALUES (7550, :FUNC, :NOME, 1, 10, DATE '2030-01-02', :SAL, 44, '1', 7550)";
        update(fun, "FUNC", 1, "NOME", "Carla", "SAL", 2000);
        update(fun, "FUNC", 2, "NOME", "Davi", "SAL", 5000);
        // Calculates the monthly payroll ('N') of both employees with 30 worked days. Every later
        // test reads this result, so an error is reported here, with the full answer as the
        // failure message.
        JsonObject answer = service("CalculoFolhaSP.calcular", "{\"TELA_NAME\": \"br.com.meldaria.pes.CalculoFolha\","
                + " \"params\": {\"codEmp\": 7550, \"dataRef\": \"01/05/2032\", \"dataPgto\": \"05/06/2032\", \"tipoFol\": \"N\", \"indaut\": \"aut\", \"diasTrab\": 30},"
                + " \"funcs\": [{\"CODEMP\": 7550, \"CODFUNC\": 1}, {\"CODEMP\": 7550, \"CODFUNC\": 2}]}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        // user 7550 works in the personnel department (DP) and sees the companies of group 7550
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC) VALUES (7550, 'DP 7550', 7550, 1)");
        update("UPDATE TFPFUN SET PERTENCEDP = 'S' WHERE CODEMP = 7550 AND CODFUNC = 1");
        update("INSERT INTO TFPUSUGRU (CODUSU, CODGRU) VALUES (7550, 7550)");
        update("INSERT INTO TFPPGE (CODGRU, CODEMP) VALUES (7550, 7550)");
        // group 7550 may calculate the monthly payroll (N)
        update("INSERT INTO TFPTELASPERM (CODPERM, TELA, TELA_ID, FUNCAO, DESCRICAO) VALUES (7550, 'br.com.meldaria.pes.CalculoIndFolha', 0, 'N', 'Folha mensal')");
        update("INSERT INTO TFPGRUPER (CODPERM, CODGRU, TELA_ID, FUNCAO) VALUES (7550, 7550, 0, 'N')");
        // job, union and accounting group of both employees, set after the calculation
        update("INSERT INTO TFPCBO (CODCBO, DESCRCBO) VALUES (7550, 'CBO 7550')");
        update("INSERT INTO TFPCAR (CODCARGO, DESCRCARGO, CODCBO) VALUES (7550, 'Cargo 7550', 7550)");
        update("INSERT INTO TFPSIN (CODSIND, NOMESIND, CODPREF) VALUES (7550, 'Sindicato 7550', 7550)");
        // The job, union and accounting group feed the option lists, the summary payslip info and
        // the provision's accounting rows.
        update("UPDATE TFPFUN SET CODCARGO = 7550, CODSIND = 7550, CODGRUPOCTBZ = 7550 WHERE CODEMP = 7550");
    }

    /** The element of the array whose field has the value, or null. */
    private static JsonObject find(JsonArray array, String field, String value) {
        for (JsonElement e : array) {
            JsonElement v = e.getAsJsonObject().get(field);
            // Skips elements that lack the field or hold JSON null. getAsString lets a numeric
            // field match its text, so "7550" finds the number 7550.
            if (v != null && !v.isJsonNull() && value.equals(v.getAsString())) {
                return e.getAsJsonObject();
            }
        }
        // Callers use the result at once, so a missing row fails the test with a
        // NullPointerException.
        return null;
    }

    private static JsonObject comoUsuarioDP(String metodo, String pedido) throws Throwable {
        // A one-element array carries the answer out of the lambda, which can only assign into an
        // effectively final variable's contents.
        JsonObject[] answer = new JsonObject[1];
        // Prefixes the method with the service name and runs the call as user 7550.
        comoUsuario("7550", () -> answer[0] = service("GerenciadorFolhaSP." + metodo, pedido));
        return answer[0];
    }

    @Test
    void calculatedPayrollIsListedWithItsEmployeesAndEvents() throws Throwable {
        JsonObject tipos = comoUsuarioDP("getTiposFolhaPermitidos", "{}");
        // Each permitted type is a {data, value} object, and the check looks only for the one
        // whose data is N.
        assertTrue(tipos.getAsJsonArray("tiposFolhaPermitidos").toString().contains("{\"data\":\"N\""), tipos.toString());

        JsonObject calculos = comoUsuarioDP("getCalculos", "{\"codEmp\": \"7550\", \"dataRef\": \"01/05/2032\", \"tipoFolha\": \"N\"}");
        assertFalse(calculos.get("error").getAsBoolean(), calculos.toString());
        JsonArray cards = calculos.getAsJsonArray("returnCalculo");
        // Exactly one calculation card is expected for company 7550 in that reference.
        assertEquals(1, cards.size(), calculos.toString());
        assertTrue(cards.get(0).toString().contains("Empresa 7550"), calculos.toString());

        JsonObject funcionarios = service("GerenciadorFolhaSP.getFuncionarios",
                "{\"codEmp\": 7550, \"dataRef\": \"01/05/2032\", \"tipoFolha\": \"N\", \"codFunc\": 2}");
        JsonArray lista = funcionarios.getAsJsonArray("funcionarios");
        assertEquals(1, lista.size(), funcionarios.toString());
        JsonObject davi = lista.get(0).getAsJsonObject();
        assertEquals("Davi", davi.get("nomeFunc").getAsString());
        // compareTo is used instead of equals so that 5000 and 5000.00 count as the same value.
        assertEquals(0, new BigDecimal("5000").compareTo(davi.get("salBase").getAsBigDecimal()), davi.toString());
        // events of other tests may also apply: the net pay is what the employee's events add up to
        BigDecimal liquido = davi.get("provento").getAsBigDecimal().subtract(davi.get("desconto").getAsBigDecimal());
        assertEquals(0, liquido.compareTo(davi.get("salLiq").getAsBigDecimal()), davi.toString());
        // Earnings hold at least the 5000 salary from event 7551.
        assertTrue(davi.get("provento").getAsBigDecimal().compareTo(new BigDecimal("5000")) >= 0, davi.toString());

        JsonObject eventos = service("GerenciadorFolhaSP.getEventosFol",
                "{\"codEmp\": 7550, \"dataRef\": \"01/05/2032\", \"tipoFolha\": \"N\", \"codFuncs\": []}");
        Map<String, BigDecimal> totais = new HashMap<>();
        for (JsonElement e : eventos.getAsJsonArray("eventos")) {
            totais.put(e.getAsJsonObject().get("CODEVENTO").getAsString(), e.getAsJsonObject().get("VLREVENTO").getAsBigDecimal());
        }
        // 7551 adds up 2000 + 5000 = 7000. 7552 adds the fixed 40 once per employee: 2 × 40 = 80.
        assertEquals(0, new BigDecimal("7000").compareTo(totais.get("7551")), eventos.toString());
        assertEquals(0, new BigDecimal("80").compareTo(totais.get("7552")), eventos.toString());
    }

    @Test
    void eventListWithoutEmployeeListGetsTheErrorAnswer() throws Throwable {
        JsonObject answer = service("GerenciadorFolhaSP.getEventosFol",
                "{\"codEmp\": 7550, \"dataRef\": \"01/05/2032\", \"tipoFolha\": \"N\"}");
        assertTrue(answer.get("error").getAsBoolean(), answer.toString());
        assertEquals("Falha ao carregar a lista de eventos", answer.get("errorMsg").getAsString());
    }

    @Test
    void filterFindsTheCalculationOfTheCompany() throws Throwable {
        // A calculation status row for the reference with status 'C' and NUMTOTAL 2. The filter
        // returns NUMTOTAL as total.
        update("INSERT INTO TFPECL (CODEMP, DTREF, TIPOFOL, STATUSFOL, NUMTOTAL, NUMAVISO, NUMERRO, FECHADO) VALUES (7550, DATE '2032-05-01', 'N', 'C', 2, 1, 0, 'N')");
        JsonObject calculo = find(service("GerenciadorFolhaSP.aplicarFiltro", "{\"codEmp\": \"7550\", \"tipoFolha\": \"N\", \"statusFolha\": \"C\"}")
                .getAsJsonArray("returnCalculo"), "codEmp", "7550");
        assertEquals("Empresa 7550", calculo.get("nomeFantasia").getAsString());
        // The reference comes back as MM/yyyy, and payroll type 'N' as its label "Mensal".
        assertEquals("05/2032", calculo.get("dataRef").getAsString());
        assertEquals("Mensal", calculo.get("tipoFolha").getAsString());
        assertEquals(2, calculo.get("total").getAsInt());
    }

    @Test
    void filterOptionsComeFromTheStoredRecords() throws Throwable {
        update("INSERT INTO TSIBCO (CODBCO, NOMEBCO) VALUES (7550, 'Banco 7550')");
        update("INSERT INTO TFPCTG (CODCATEGESOCIAL, DESCRCATEGESOCIAL) VALUES (7550, 'Categoria 7550')");
        // A payroll base row of type 'M' whose SEQFOLHA 7553 becomes the one stored sequence
        // listed by getSeqFolhaIntermitente.
        update("INSERT INTO TFPBSU (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, SEQFOLHA) VALUES (7550, 1, DATE '2032-05-01', 'M', 7553)");
        String ref = "\"codEmp\": 7550, \"dataRef\": \"01/05/2032\"";
        // Option lists hold {data, value} pairs, with value written as "<code> - <description>".
        assertEquals("7550 - Banco 7550", find(service("GerenciadorFolhaSP.getBancos", "{}").getAsJsonArray("bancos"), "data", "7550").get("value").getAsString());
        assertEquals("7550 - Categoria 7550", find(service("GerenciadorFolhaSP.getCategoriaEsocial", "{}").getAsJsonArray("categorias"), "data", "7550")
                .get("value").getAsString());
        assertEquals("7550 - Cargo 7550", find(service("GerenciadorFolhaSP.getCodCargos", "{}").getAsJsonArray("codCargos"), "data", "7550").get("value").getAsString());
        assertEquals("7550 - Sindicato 7550", find(service("GerenciadorFolhaSP.getCodSinds", "{}").getAsJsonArray("codSinds"), "data", "7550")
                .get("value").getAsString());
        // Department options come from the employees passed in, and employee 2 is in department
        // 7550.
        JsonArray deps = service("GerenciadorFolhaSP.getCodigosDeps", "{\"funcionarios\": [{\"codEmp\": 7550, \"codFunc\": 2}]}").getAsJsonArray("arrayDepFiltro");
        assertEquals("[{\"data\":\"7550\",\"value\":\"7550 - Departamento 7550\"}]", deps.toString());
        JsonArray departamentos = service("GerenciadorFolhaSP.getDepartamentos",
                "{\"empresasSelecionadas\": [{\"CODEMP\": \"7550\"}], \"datRef\": \"05/2032\", \"tipoFol\": [\"N\"]}").getAsJsonArray("departamentos");
        assertEquals("[{\"coddep\":\"7550\",\"descricao\":\"Departamento 7550\"}]", departamentos.toString());
        // Here the payroll type is sent by its label "Mensal", not by the code N.
        assertEquals("[{\"cargo\":\"Cargo 7550\"}]", service("GerenciadorFolhaSP.getTodosCargosFolha", "{" + ref + ", \"tipoFolha\": \"Mensal\"}")
                .getAsJsonArray("cargos").toString());
        // Asked from the following month, employee 1's past references list only the calculated
        // month.
        assertEquals("[{\"data\":\"05/2032\",\"value\":\"05/2032\"}]", service("GerenciadorFolhaSP.getReferenciasPassadas",
                "{\"codEmp\": 7550, \"codFunc\": 1, \"dataRef\": \"01/06/2032\", \"tipFolha\": \"Mensal\"}").getAsJsonArray("referencias").toString());
        // The list starts with an "Todas" option whose data is empty, followed by the stored
        // sequence given as a number in both fields.
        assertEquals("[{\"data\":\"\",\"value\":\"Todas\"},{\"data\":7553,\"value\":7553}]", service("GerenciadorFolhaSP.getSeqFolhaIntermitente",
                "{\"CODEMP\": 7550, \"TIPFOLHA\": \"M\", \"REFERENCIA\": \"01/05/2032\"}").getAsJsonArray("sequencias").toString());
    }

    @Test
    void accountingIntegrationListsEmployeesDepartmentsAndJobs() throws Throwable {
        JsonArray funcionarios = service("GerenciadorFolhaSP.getFuncionariosIntegracaoContabil", "{\"CODEMP\": 7550}").getAsJsonArray("funcionarios");
        // The accounting integration lists are searched by code, since other companies' rows may
        // also appear.
        assertEquals("Davi", find(funcionarios, "CODFUNC", "2").get("NOMEFUNC").getAsString());
        assertEquals("Departamento 7550", find(service("GerenciadorFolhaSP.getDepartamentosIntegracaoContabil", "{}").getAsJsonArray("departamentos"),
                "CODDEP", "7550").get("DESCRDEP").getAsString());
        assertEquals("CBO 7550", find(service("GerenciadorFolhaSP.getCargosIntegracaoContabil", "{}").getAsJsonArray("cargos"),
                "CODCARGO", "7550").get("DESCRCBO").getAsString());
    }

    @Test
    void dashboardsAndSortingOfTheUser() throws Throwable {
        // TRDCON holds the dashboard, and the FPLINKDASHBOARD parameter of user 0 names it. The
        // parameter is deleted in finally so that no other test sees it.
        update("INSERT INTO TRDCON (NOME, DESCRCONTROLE) VALUES ('painel7550', 'Painel 7550')");
        // User 7550's sorting configuration is stored as JSON text under CONFID 19 and comes back
        // parsed as configOrdenacao.
        update("INSERT INTO TFPCONF (CODUSU, CONFID, CONFIG) VALUES (7550, 19, '{\"ordem\": \"NOMEFUNC\"}')");
        update("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO, MODULO) KEY (CHAVE, CODUSU) VALUES ('FPLINKDASHBOARD', 0, 'T', 'painel7550', 'F')");
        try {
            assertEquals("[{\"DESCRCONTROLE\":\"Painel 7550\",\"TEXTO\":\"painel7550\"}]",
                    service("GerenciadorFolhaSP.getDashboard", "{}").getAsJsonArray("dashboards").toString());
        } finally {
            update("DELETE FROM TSIPAR WHERE CHAVE = 'FPLINKDASHBOARD'");
        }
        assertEquals("NOMEFUNC", comoUsuarioDP("getConfigOrdenacao", "{}").getAsJsonObject("configOrdenacao").get("ordem").getAsString());
    }

    @Test
    void payrollWarningsAreGroupedListedAndDismissed() throws Throwable {
        // A warning of employee 2 with CODERRO 0 and TIPERRO 2, not dismissed, with its own
        // PROBLEMA text.
        update("INSERT INTO LOGFOLHA (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, CODERRO, TIPERRO, DISMISS, PROBLEMA, DTHR)"
                + " VALUES (7550, 2, DATE '2032-05-01', 'N', 0, 2, 'N', 'Salario de 4000 para 5000', DATE '2032-05-02')");
        String pedido = "\"codEmp\": \"7550\", \"dataRef\": \"01/05/2032\", \"tipFolha\": \"N\"";
        // Groups are found by tiperro. Type 2 carries the fixed message asserted below, while the
        // specific listing returns each row's PROBLEMA.
        JsonObject grupo = find(service("GerenciadorFolhaSP.getAvisosAgrupados", "{" + pedido + "}").getAsJsonArray("avisos"), "tiperro", "2");
        assertEquals(1, grupo.get("quantidade").getAsInt());
        assertEquals("O valor do salário base difere do cálculo anterior:", grupo.get("mensagem").getAsString());
        JsonObject aviso = service("GerenciadorFolhaSP.getAvisosEspecificos", "{" + pedido + ", \"codErro\": \"0\", \"tipErro\": \"2\"}")
                .getAsJsonArray("avisos").get(0).getAsJsonObject();
        assertEquals("Davi", aviso.get("nomeFunc").getAsString());
        assertEquals("Salario de 4000 para 5000", aviso.get("problema").getAsString());

        // Sets dismiss 'S' on the warning, identified by its key fields. Afterwards the group
        // still lists the warning but counts it under arquivados.
        JsonObject dismiss = service("GerenciadorFolhaSP.changeDismissAvisosSelecionados", "{\"dismiss\": \"S\", \"avisos\": [{\"codFunc\": 2,"
                + " \"codEmp\": 7550, \"dataRef\": \"01/05/2032\", \"tipFolha\": \"N\", \"coderro\": \"0\", \"tiperro\": \"2\"}]}");
        assertFalse(dismiss.get("error").getAsBoolean(), dismiss.toString());
        grupo = find(service("GerenciadorFolhaSP.getAvisosAgrupados", "{" + pedido + "}").getAsJsonArray("avisos"), "tiperro", "2");
        assertEquals(1, grupo.get("arquivados").getAsInt());
    }

    @Test
    void payrollErrorsAreGroupedAndListed() throws Throwable {
        // An error row of employee 1 with CODERRO 7554 and TIPERRO 0, grouped by coderro below.
        update("INSERT INTO LOGFOLHA (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, CODERRO, TIPERRO, DISMISS, PROBLEMA, DTHR)"
                + " VALUES (7550, 1, DATE '2032-05-01', 'N', 7554, 0, 'N', 'Formula 7554 com erro', DATE '2032-05-02')");
        String pedido = "\"dataRef\": \"01/05/2032\", \"tipFolha\": \"N\"";
        JsonObject grupo = find(service("GerenciadorFolhaSP.getAdvertenciasAgrupadas", "{\"codEmp\": \"7550\", " + pedido + "}")
                .getAsJsonArray("advertencias"), "coderro", "7554");
        assertEquals(1, grupo.get("quantidade").getAsInt());
        JsonObject erro = service("GerenciadorFolhaSP.getAdvertenciasEspecificas", "{\"codEmp\": 7550, " + pedido + ", \"codErro\": 7554, \"tipErro\": 0}")
                .getAsJsonArray("advertencias").get(0).getAsJsonObject();
        assertEquals("Carla", erro.get("nomeFunc").getAsString());
        assertEquals("Formula 7554 com erro", erro.get("problema").getAsString());
    }

    @Test
    void payrollSummaryShowsTotalsAndEachPayslip() throws Throwable {
        // Davi's payroll holds an FGTS base (identification 10) of 5000
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, UNIDADE, IDENTIFICACAO, ACUMULADOR, BASELIQUIDO) VALUES (7555, 'Base FGTS 7555', 0, 'V', 10, 'S', 'N')");
        update("INSERT INTO TFPFOL (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, CODEVENTO, SEQUENCIA, VLREVENTO, INDICE, UNIDADE, TIPEVENTO)"
                + " VALUES (7550, 2, DATE '2032-05-01', 'N', 7555, 0, 5000, 0, 'V', 0)");
        JsonObject resumo = service("GerenciadorFolhaSP.getResumoFolha",
                "{\"codEmp\": \"7550\", \"funcs\": [], \"agrupaPor\": 0, \"dataRef\": \"01/05/2032\", \"tipoFolha\": \"Mensal\"}");
        JsonObject fgts = resumo.getAsJsonArray("dadosFGTS").get(0).getAsJsonObject();
        // value1 is the 5000 base, and value3 is 400, which is 5000 × 0.08.
        assertEquals(0, new BigDecimal("5000").compareTo(fgts.get("value1").getAsBigDecimal()), resumo.get("dadosFGTS").toString());
        assertEquals(0, new BigDecimal("400").compareTo(fgts.get("value3").getAsBigDecimal()), resumo.get("dadosFGTS").toString());
        JsonObject totais = resumo.getAsJsonArray("tfpbas").get(0).getAsJsonObject();
        // Both employees are counted, and their base salaries add up to 2000 + 5000 = 7000.
        assertEquals(2, totais.get("totalFunc").getAsInt());
        assertEquals(0, new BigDecimal("7000").compareTo(totais.get("totalBase").getAsBigDecimal()), totais.toString());
        JsonObject salario = find(resumo.getAsJsonObject("tfpfol").getAsJsonArray("proventos"), "CODEVENTO", "7551");
        assertEquals(0, new BigDecimal("7000").compareTo(salario.get("TOTALEVENTO").getAsBigDecimal()), salario.toString());

        // Page 1 of the summary payslips, for employee 2 only, with payslips that have no movement
        // included.
        JsonArray folhas = service("GerenciadorFolhaSP.getFolhasParaResumo", "{\"CODEMP\": 7550, \"TIPFOLHA\": \"N\", \"DATAREF\": \"01/05/2032\","
                + " \"OUTROS_EVENTOS\": \"N\", \"MOSTRAR_FOLHAS_SEM_MOVIMENTOS\": true, \"CODFUNC\": [2], \"paginacao\": 1}").getAsJsonArray("FOLHAS");
        JsonObject info = folhas.get(0).getAsJsonObject().getAsJsonObject("INFO");
        assertEquals("Davi", info.get("NOMEFUNC").getAsString());
        assertEquals("Departamento 7550", info.get("DEPARTAMENTO").getAsString());
        assertEquals("Cargo 7550", info.get("CARGO").getAsString());
        // SITUACAO 1 is reported with this description.
        assertEquals("Atividade normal", info.get("DESCRSITUACAO").getAsString());

        // agrupamento 1 gives groups whose DESC is the company's trade name.
        JsonArray grupos = service("GerenciadorFolhaSP.agruparResumo", "{\"infoResumo\": [{\"CODEMP\": 7550, \"CODFUNC\": 2}], \"agrupamento\": 1,"
                + " \"dataRef\": \"01/05/2032\"}").getAsJsonArray("ret");
        assertEquals("Empresa 7550", grupos.get(0).getAsJsonObject().get("DESC").getAsString());

        JsonArray eventos = service("GerenciadorFolhaSP.getEventosFolByFuncionario",
                "{\"codEmp\": 7550, \"dataRef\": \"01/05/2032\", \"tipoFolha\": \"N\", \"codFuncs\": [2], \"codEventos\": [7551]}").getAsJsonArray("eventos");
        // The value text keeps two decimals, so employee 2's 5000 salary reads 5000.00.
        assertEquals("5000.00", find(eventos, "CODEVENTO", "7551").get("VLREVENTO").getAsString());
        // The emission date is the current time as dd/MM/yyyy HH:mm, and only its shape is
        // checked.
        assertTrue(service("GerenciadorFolhaSP.getDtEmissao", "{}").get("dtAtual").getAsString().matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
    }

    @Test
    void summaryChoicesAreTheStoredPayrolls() throws Throwable {
        JsonArray empresas = service("GerenciadorFolhaSP.getEmpresasReferenciaResumoFolha", "{\"dataRef\": \"01/05/2032\"}").getAsJsonArray("empresas");
        assertEquals("Empresa 7550", find(empresas, "CODEMP", "7550").get("NOMEFANTASIA").getAsString());
        // The first entry holds the earliest and latest stored references, and the calculated
        // month must lie between them whatever other tests store.
        JsonObject datas = service("GerenciadorFolhaSP.getReferenciasResumoFolha", "{}").getAsJsonArray("datas").get(0).getAsJsonObject();
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd/MM/yyyy");
        java.util.Date maio = sdf.parse("01/05/2032");
        assertFalse(sdf.parse(datas.get("MINIMA").getAsString()).after(maio), datas.toString());
        assertFalse(sdf.parse(datas.get("MAXIMA").getAsString()).before(maio), datas.toString());
        // As user 7550, the only payroll type of company 7550 in that month is N, labelled Mensal.
        JsonArray tipos = comoUsuarioDP("getTiposFolhaResumo", "{\"dataRef\": \"01/05/2032\", \"codEmps\": [{\"CODEMP\": \"7550\"}]}").getAsJsonArray("tiposDeFolha");
        assertEquals("[{\"value\":\"Mensal\",\"data\":\"N\"}]", tipos.toString());
    }

    @Test
    void summaryZeroingParametersAreRead() throws Throwable {
        // The logical parameter ZERARFER set to 'S' reads as true. This test sets no rescission
        // parameter, which reads false. ZERARFER is deleted in finally.
        update("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('ZERARFER', 0, 'L', 'S')");
        try {
            assertTrue(service("GerenciadorFolhaSP.getParametroZeramentoFeriasResumoFolha", "{}").get("parZeraFer").getAsBoolean());
            assertFalse(service("GerenciadorFolhaSP.getParametroZeramentoRescisaoResumoFolha", "{}").get("parZeraRes").getAsBoolean());
        } finally {
            update("DELETE FROM TSIPAR WHERE CHAVE = 'ZERARFER'");
        }
    }

    @Test
    void eSocialPendingAndPrecedingEvents() throws Throwable {
        // Employee 2's CPF matches CPFTRAB on the S-2200 row below.
        update("UPDATE TFPFUN SET CPF = '75500000002' WHERE CODEMP = 7550 AND CODFUNC = 2");
        // A pending S-1200 for key '7550:2' in the reference month, which is the key
        // getPendenciaseSocial returns.
        update("INSERT INTO TFPSPEN (ID, CODEMP, CHAVE, EVENTO, REFERENCIA, STATUS) VALUES (7550, 7550, '7550:2', 'S-1200', DATE '2032-05-01', 'P')");
        update("INSERT INTO TFPS2200 (CHAVE, CODEMP, DTREF, SEQUENCIA, TPAMB, STATUS, CPFTRAB) VALUES ('7550:2', 7550, DATE '2032-01-02', 1, '2', 'F', '75500000002')");
        String funcs = "\"FUNCIONARIOS\": [{\"CODEMP\": 7550, \"CODFUNC\": 2}]";
        assertEquals("[\"7550:2\"]", service("GerenciadorFolhaSP.getPendenciaseSocial", "{" + funcs + ", \"REFERENCIA\": \"01/05/2032\"}")
                .getAsJsonArray("eventosPendentes").toString());
        JsonArray pendentes = service("GerenciadorFolhaSP.getPrecedenciaseSocial", "{" + funcs + "}").getAsJsonArray("funcPrecedencia")
                .get(0).getAsJsonObject().getAsJsonArray("eventosPendentes");
        // The S-2200 row with status 'F' is not listed among employee 2's pending preceding
        // events, while the pending S-1200 is.
        assertFalse(pendentes.toString().contains("S-2200"), pendentes.toString());
        assertTrue(pendentes.toString().contains("S-1200"), pendentes.toString());
    }

    @Test
    void unemploymentInsuranceFileHoldsTheDismissedEmployee() throws Throwable {
        // The header line is built from this CGC_CEI, which the file reaches from the company
        // through CODREGFIS 7550.
        update("UPDATE TFPFIS SET CGC_CEI = '75500000000155' WHERE CODREGFIS = 7550");
        update("INSERT INTO TSIEND (CODEND, NOMEEND, TIPO) VALUES (7550, 'Rua 7550', 'R')");
        // Dismissal date, CPF, birth date and sex are set on employee 1. The employee line starts
        // with the CPF followed by the name.
        update("UPDATE TFPFUN SET CODEND = 7550, CPF = '75500000001', DTDEM = DATE '2032-05-20', DTNASC = DATE '1990-03-04', SEXO = 'F'"
                + " WHERE CODEMP = 7550 AND CODFUNC = 1");
        // The file comes back as text in relatorio and is split on the platform line separator.
        String[] linhas = service("GerenciadorFolhaSP.gerarArquivoSeguroDesemprego", "{\"CODEMP\": 7550, \"FUNCIONARIO\": [{\"CODFUNC\": 1}],"
                + " \"DATAREF\": \"01/05/2032\"}").get("relatorio").getAsString().split(System.lineSeparator());
        assertTrue(linhas[0].startsWith("00175500000000155001"), linhas[0]);
        assertTrue(linhas[1].startsWith("0175500000001Carla"), linhas[1]);
        assertTrue(linhas[1].contains("0201203020052032"), linhas[1]);
        assertTrue(linhas[2].startsWith("9900001"), linhas[2]);

        // a mother's name over forty characters keeps the width, the card's state is its own, and
        // an employee without dismissal date is left out whole
        update("INSERT INTO TSIUFS (CODUF, UF) VALUES (7550, 'SP')");
        // The mother's name repeats a 15-character text 4 times, 60 characters in all.
        update("UPDATE TFPFUN SET NOMEMAE = :M, UFCPS = 7550 WHERE CODEMP = 7550 AND CODFUNC = 1", "M", "Maria da Silva ".repeat(4));
        // Employee 2 gets an address but has no dismissal date. The address is cleared again right
        // after the call.
        update("UPDATE TFPFUN SET CODEND = 7550 WHERE CODEMP = 7550 AND CODFUNC = 2");
        String[] outras = service("GerenciadorFolhaSP.gerarArquivoSeguroDesemprego", "{\"CODEMP\": 7550, \"FUNCIONARIO\": [{\"CODFUNC\": 1}, {\"CODFUNC\": 2}],"
                + " \"DATAREF\": \"01/05/2032\"}").get("relatorio").getAsString().split(System.lineSeparator());
        update("UPDATE TFPFUN SET CODEND = NULL WHERE CODEMP = 7550 AND CODFUNC = 2");
        // Equal length shows that the 60-character name was cut to the field width instead of
        // widening the line.
        assertEquals(linhas[1].length(), outras[1].length(), outras[1]);
        // UFCPS points at state row 7550, and its UF 'SP' appears in the line after zeros.
        assertTrue(outras[1].contains("00000SP"), outras[1]);
        // The closing line keeps the same prefix as with one employee, since employee 2 is left
        // out.
        assertTrue(outras[2].startsWith("9900001"), outras[2]);
    }

    @Test
    void unemploymentInsuranceFileProratesTheSalaryOfAReducedWorkingTimeMonth() throws Throwable {
        update("INSERT INTO TSIEND (CODEND, NOMEEND, TIPO) VALUES (7551, 'Rua 7551', 'R')");
        update("UPDATE TFPFUN SET CODEND = 7551, CPF = '75500000001', DTDEM = DATE '2032-05-20', DTNASC = DATE '1990-03-04', SEXO = 'F'"
                + " WHERE CODEMP = 7550 AND CODFUNC = 1");
        // A reduced working time period for employee 1 in the month before the reference, with
        // SALBASE 3000.
        update("INSERT INTO TFPFCPU (NUFCPU, CODEMP, CODFUNC, SEQCPU, DTINICIO, DTFIM, SALBASE, STATUS)"
                + " VALUES (7550, 7550, 1, 1, DATE '2032-04-01', DATE '2032-04-30', 3000, 'F')");
        String pedido = "{\"CODEMP\": 7550, \"FUNCIONARIO\": [{\"CODFUNC\": 1}], \"DATAREF\": \"01/05/2032\"}";
        try {
            // April's variables without the salary divisor: the month keeps its payroll base
            update("INSERT INTO TFPVCA (REFERENCIA, CODEMP, CODFUNC, TIPFOLHA, VARIAVEIS) VALUES (DATE '2032-04-01', 7550, 1, 'N', '&DIASTRA=20')");
            JsonObject semDivisor = service("GerenciadorFolhaSP.gerarArquivoSeguroDesemprego", pedido);
            assertFalse(semDivisor.get("error").getAsBoolean(), semDivisor.toString());
            assertTrue(semDivisor.get("relatorio").getAsString().split(System.lineSeparator())[1].startsWith("0175500000001Carla"));
            // as the calculation writes them: 3000 / 30 * (20 + 10) days
            update("UPDATE TFPVCA SET VARIAVEIS = :V WHERE CODEMP = 7550 AND CODFUNC = 1", "V", "&DIADIVSALBASE=30.0\n&DIASSALAJUDACOMP=10\n&DIASTRA=20.0");
            String linha = service("GerenciadorFolhaSP.gerarArquivoSeguroDesemprego", pedido).get("relatorio").getAsString().split(System.lineSeparator())[1];
            // The prorated 3000.00 appears in the line as 0000300000.
            assertTrue(linha.contains("0000300000"), linha);
        } finally {
            // Both rows are deleted so that other tests reading employee 1 do not see them.
            update("DELETE FROM TFPVCA WHERE CODEMP = 7550 AND CODFUNC = 1 AND REFERENCIA = DATE '2032-04-01'");
            update("DELETE FROM TFPFCPU WHERE NUFCPU = 7550");
        }
    }

    @Test
    void provisionIsCalculatedStoredAndTotalled() throws Throwable {
        // Employee 2 takes vacation and 13th salary provisions. The TFPFER row gives the
        // acquisition period.
        update("UPDATE TFPFUN SET PROVISAOFERIAS = 'S', PROVISAO13 = 'S' WHERE CODEMP = 7550 AND CODFUNC = 2");
        update("INSERT INTO TFPFER (CODEMP, CODFUNC, DTINIAQUI, SEQUENCIA, DTFINAQUI) VALUES (7550, 2, DATE '2032-01-02', 1, DATE '2033-01-01')");
        String conta = "INSERT INTO TCBPLA (CODCTACTB, CTACTB, DESCRCTA, ANALITICA, ATIVA) VALUES (:C, :C, :D, 'S', 'S')";
        update(conta, "C", 7561, "D", "Ferias a pagar 7561");
        update(conta, "C", 7562, "D", "13o a pagar 7562");
        // The formula is registered through its service, and the returned FORMID is used by both
        // accounting rows below.
        String formId = service("FormulaContabilSP.saveCadastroFormula", "{\"operacao\": \"adicao\", \"formula\": {\"DESCR\": \"Provisao 7550\","
                + " \"MULTIPLICADOR\": 1}}").get("FORMID").getAsString();
        // Accounting rows for event 0 and accounting group 7550: sequence 1, type F, with account
        // 7561, and sequence 2, type D, with account 7562.
        String ctb = "INSERT INTO TFPCTB (CODREGFIS, CODEVENTO, SEQUENCIA, TIPCONTABIL, CONTACREDITO, CODGRUPOCTBZ, FORMULAID) VALUES (7550, 0, :S, :T, :C, 7550, :F)";
        update(ctb, "S", 1, "T", "F", "C", 7561, "F", formId);
        update(ctb, "S", 2, "T", "D", "C", 7562, "F", formId);

        JsonArray itens = service("GerenciadorFolhaSP.realizarProvisao", "{\"tipoFolha\": \"N\", \"dtRef\": \"01/05/2032\","
                + " \"funcs\": [{\"CODEMP\": 7550, \"CODFUNC\": 2}]}").getAsJsonObject("PROVISION").getAsJsonArray("ITEMS");
        JsonObject ferias = find(itens, "TIPPROVISAO", "F");
        assertEquals(0, new BigDecimal("5000").compareTo(ferias.get("VLRBASE").getAsBigDecimal()), itens.toString());
        // The monthly installment is 5000 / 12 = 416.666…, which reads as 416.67.
        assertEquals(0, new BigDecimal("416.67").compareTo(ferias.get("VLRPARCELA").getAsBigDecimal()), itens.toString());
        BigDecimal saldoFerias = ferias.get("SALDO").getAsBigDecimal();
        BigDecimal saldo13 = find(itens, "TIPPROVISAO", "D").get("SALDO").getAsBigDecimal();

        // The company totals must equal the balances realizarProvisao just returned.
        JsonObject totais = service("GerenciadorFolhaSP.getTotaisProvisoes", "{\"codEmp\": \"7550\", \"dataRef\": \"01/05/2032\"}")
                .getAsJsonArray("provisoes").get(0).getAsJsonObject();
        assertEquals(0, saldoFerias.compareTo(totais.get("SALDOFERIAS").getAsBigDecimal()), totais.toString());
        assertEquals(0, saldo13.compareTo(totais.get("SALDODEC").getAsBigDecimal()), totais.toString());
        // Details per department for type F carry the department, its accounts and the same
        // balance.
        JsonObject departamento = service("GerenciadorFolhaSP.getProvInfo", "{\"CODEMP\": \"7550\", \"DATAREF\": \"01/05/2032\", \"TIPPROVISAO\": \"F\"}")
                .getAsJsonArray("detalhesProvisaoDepartamentos").get(0).getAsJsonObject();
        assertEquals("Departamento 7550", departamento.get("DESCRDEP").getAsString());
        assertEquals("Ferias a pagar 7561", departamento.getAsJsonArray("CONTAS").get(0).getAsJsonObject().get("DESCRCTA").getAsString());
        assertEquals(0, saldoFerias.compareTo(departamento.get("SALDO").getAsBigDecimal()), departamento.toString());
    }

    @Test
    void financialIntegrationByEventsStoresTheEntryOnce() throws Throwable {
        update("UPDATE TFPEMP SET CODCENCUS = 7550 WHERE CODEMP = 7550");
        update("INSERT INTO TGFTOP (CODTIPOPER, DESCROPER, DHALTER) VALUES (7550, 'Folha 7550', DATE '2030-01-01')");
        update("INSERT INTO TSICTA (CODCTABCOINT, CODBCO) VALUES (7550, 341)");
        // The configuration is saved through its service, and its CODTFPFIN key is embedded in the
        // request as configInt.
        String config = service("IntegracaoFinanceiraSP.adicionaConfiguracaoFinanceira", "{\"integracao\": {\"HISTORICO\": \"Folha 7550\","
                + " \"CODNAT\": 7550, \"CODTIPOPER\": 7550, \"CODTIPTIT\": 1, \"TIPOMARCCH\": \"N\", \"CODPARC\": 7550, \"CODCTABCOINT\": 7550}}")
                .get("CODTFPFIN").getAsString();
        String pedido = "{\"eventos\": [{\"CODEVENTO\": 7551}], \"configInt\": " + config + ", \"codEmp\": 7550, \"dataRef\": \"01/05/2032\","
                + " \"tipoFolha\": \"N\", \"historico\": \"Salarios 7550\", \"dataNegociacao\": \"05/06/2032\", \"dataVencimento\": \"05/06/2032\","
                + " \"dataEntradaSaida\": \"05/06/2032\", \"useFuncParc\": false, \"useCodParcPens\": false, \"gerarLancUnico\": false,"
                + " \"FUNCSSELECIONADOS\": [{\"CODFUNC\": 2, \"CODPARC\": 7550}]}";
        // The first run reports no errors and writes one TGFFIN entry of 5000, employee 2's
        // salary.
        JsonObject primeira = service("GerenciadorFolhaSP.realizaIntegracaoFinanceiraPorEventos", pedido);
        assertEquals("[]", primeira.getAsJsonArray("erros").toString(), primeira.toString());
        List<Map<String, Object>> fin = query("SELECT VLRDESDOB, HISTORICO FROM TGFFIN WHERE CODEMP = 7550 AND CODFUNC = 2");
        assertEquals(1, fin.size());
        assertEquals(0, new BigDecimal("5000").compareTo((BigDecimal) fin.get(0).get("VLRDESDOB")));

        // The same request again refuses the event as already integrated, so no second entry is
        // written.
        JsonObject segunda = service("GerenciadorFolhaSP.realizaIntegracaoFinanceiraPorEventos", pedido);
        assertEquals("O Evento de código 7551 já foi integrado ao financeiro",
                segunda.getAsJsonArray("erros").get(0).getAsJsonObject().get("message").getAsString());
    }

    /** A single entry by events of two employees with cents is posted to the cent. */
    @Test
    void singleEntryByEventsIsPostedToTheCent() throws Throwable {
        // Event 7559 has no formula. Its values are written straight into TFPFOL under another
        // reference.
        update(EVENTO, "COD", 7559, "DESCR", "Premio 7559", "TIPO", 1, "FORM", 0, "VLR", 0, "SEQ", 1);
        String fol = "INSERT INTO TFPFOL (REFERENCIA, CODEMP, CODFUNC, TIPFOLHA, CODEVENTO, SEQUENCIA, VLREVENTO, TIPEVENTO)"
                + " VALUES (DATE '2031-01-01', 7550, :FUNC, 'N', 7559, 0, :VLR, 1)";
        update(fol, "FUNC", 1, "VLR", new BigDecimal("131072.01"));
        update(fol, "FUNC", 2, "VLR", new BigDecimal("1000"));
        update("INSERT INTO TGFTOP (CODTIPOPER, DESCROPER, DHALTER) VALUES (7559, 'Premio 7559', DATE '2030-01-01')");
        update("INSERT INTO TSICTA (CODCTABCOINT, CODBCO) VALUES (7559, 341)");
        String config = service("IntegracaoFinanceiraSP.adicionaConfiguracaoFinanceira", "{\"integracao\": {\"HISTORICO\": \"Premio 7559\","
                + " \"CODNAT\": 7559, \"CODTIPOPER\": 7559, \"CODTIPTIT\": 1, \"TIPOMARCCH\": \"N\", \"CODPARC\": 7559, \"CODCTABCOINT\": 7559}}")
                .get("CODTFPFIN").getAsString();
        // gerarLancUnico true joins both employees into one entry: 131072.01 + 1000 = 132072.01,
        // compared to the cent.
        JsonObject answer = service("GerenciadorFolhaSP.realizaIntegracaoFinanceiraPorEventos", "{\"eventos\": [{\"CODEVENTO\": 7559}], \"configInt\": " + config
                + ", \"codEmp\": 7550, \"dataRef\": \"01/01/2031\", \"tipoFolha\": \"N\", \"historico\": \"Premios 7559\", \"dataNegociacao\": \"05/02/2031\","
                + " \"dataVencimento\": \"05/02/2031\", \"dataEntradaSaida\": \"05/02/2031\", \"useFuncParc\": false, \"useCodParcPens\": false, \"gerarLancUnico\": true,"
                + " \"FUNCSSELECIONADOS\": [{\"CODFUNC\": 1}, {\"CODFUNC\": 2}]}");
        assertEquals("[]", answer.getAsJsonArray("erros").toString(), answer.toString());
        BigDecimal posted = (BigDecimal) query("SELECT VLRDESDOB FROM TGFFIN WHERE HISTORICO = 'Premios 7559'").get(0).get("VLRDESDOB");
        assertEquals(0, new BigDecimal("132072.01").compareTo(posted), posted.toString());
    }

    /** A payslip report (report code 7550) that prints the employee's name read from the database. */
    private static final String HOLERITE = "<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\" name=\"holerite7550\""
            + " pageWidth=\"595\" pageHeight=\"842\" columnWidth=\"555\" leftMargin=\"20\" rightMargin=\"20\" topMargin=\"20\" bottomMargin=\"20\">"
            + "<parameter name=\"PCODEMP\" class=\"java.math.BigDecimal\"/><parameter name=\"PCODFUNC\" class=\"java.math.BigDecimal\"/>"
            + "<queryString><![CDATA[SELECT NOMEFUNC FROM TFPFUN WHERE CODEMP = $P{PCODEMP} AND CODFUNC = $P{PCODFUNC}]]></queryString>"
            + "<field name=\"NOMEFUNC\" class=\"java.lang.String\"/><detail><band height=\"20\"><textField>"
            + "<reportElement x=\"0\" y=\"0\" width=\"555\" height=\"20\"/>"
            + "<textFieldExpression><![CDATA[\"Holerite de \" + $F{NOMEFUNC}]]></textFieldExpression></textField></band></detail></jasperReport>";

    @Test
    void payslipsAreRenderedIntoAZip() throws Throwable {
        JsonObject retorno;
        try {
            // relatorio stores the report and sets the folder parameter. finally removes that
            // parameter and a file named holerite_ in the working directory.
            relatorio();
            // docParameter "7550" selects the report stored under NURFE 7550, and PCODEMP comes
            // from params. The PDF showing employee 2's name shows that the employee code also
            // reaches the report.
            retorno = service("GerenciadorFolhaSP.downloadHolerites", "{\"funcs\": [{\"CODFUNC\": 2, \"SEQFOLHA\": 0, \"NOMEFUNC\": \"Davi\"}],"
                    + " \"docParameter\": \"7550\", \"params\": {\"PCODEMP\": 7550, \"PTIPFOLHA\": \"N\"}, \"nomeZip\": \"holerites\", \"nomePDF\": \"maio\"}")
                    .getAsJsonObject("retorno");
        } finally {
            update("DELETE FROM TSIPAR WHERE CHAVE = 'FPPASTAPADRAO'");
            new File("holerite_").delete();
        }
        // file64 is read with the MIME decoder, which also accepts line breaks in the Base64 text.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(retorno.get("file64").getAsString())))) {
            // The entry name is holerite_ + nomePDF + _Func_ + code + _ + name + _ + SEQFOLHA +
            // .pdf.
            assertEquals("holerite_maio_Func_2_Davi_0.pdf", zip.getNextEntry().getName());
            // The PDF is loaded straight from the current zip entry's stream.
            PDDocument pdf = PDDocument.load(zip);
            try {
                assertTrue(new PDFTextStripper().getText(pdf).contains("Holerite de Davi"));
            } finally {
                pdf.close();
            }
        }
    }

    /** Stores the payslip report and points the report folder at a temporary one. */
    private static void relatorio() throws Exception {
        // MERGE on NURFE and SEQUENCIA lets relatorio run from more than one test, overwriting the
        // row instead of clashing with it.
        update("MERGE INTO TSIRFA (NURFE, SEQUENCIA, NOME, ARQUIVOBIN) KEY (NURFE, SEQUENCIA) VALUES (7550, 1, 'holerite7550.jrxml', :BIN)",
                "BIN", HOLERITE.getBytes(StandardCharsets.UTF_8));
        // Each call makes a new temporary folder and stores its path, with a trailing separator,
        // as FPPASTAPADRAO for user 0.
        Path pasta = Files.createTempDirectory("holerites");
        update("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('FPPASTAPADRAO', 0, 'T', :P)", "P", pasta + File.separator);
    }

    /** Takes one mail on a local SMTP port, as a mail server would, and gives back its raw text. */
    private static String recebeEmail(ServerSocket server) throws Exception {
        // accept waits for one connection. Closing the ServerSocket from another thread ends the
        // wait with an exception.
        try (Socket s = server.accept()) {
            // ISO-8859-1 maps each byte to one char, so the message text is kept byte for byte.
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            StringBuilder data = new StringBuilder();
            boolean corpo = false;
            // The greeting must come first, because the client waits for it before sending
            // commands.
            out.print("220 localhost\r\n");
            out.flush();
            for (String line; (line = in.readLine()) != null;) {
                String cmd = line.toUpperCase();
                // Inside DATA, each line is recorded up to and including the lone "." and then
                // acknowledged with 250.
                if (corpo) {
                    corpo = !line.equals(".");
                    data.append(line).append('\n');
                    if (!corpo) {
                        out.print("250 ok\r\n");
                    }
                } else {
                    // Outside DATA, the reply is 354 to DATA, 221 to QUIT and 250 to any other
                    // command.
                    corpo = cmd.startsWith("DATA");
                    out.print(corpo ? "354 go\r\n" : cmd.startsWith("QUIT") ? "221 bye\r\n" : "250 ok\r\n");
                }
                out.flush();
                // cmd is upper-cased, so QUIT in any case ends the loop after its 221 reply.
                if (cmd.startsWith("QUIT")) {
                    break;
                }
            }
            // What was recorded is the headers and body sent after DATA, with the closing dot
            // line.
            return data.toString();
        }
    }

    @Test
    void payslipIsMailedToTheEmployee() throws Throwable {
        update("UPDATE TFPFUN SET EMAIL = 'davi@exemplo.com' WHERE CODEMP = 7550 AND CODFUNC = 2");
        JsonObject answer;
        String[] email = new String[1];
        // Port 0 picks a free port. The socket takes a backlog of 1 and listens on loopback only.
        try (ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // SMTP account 7550 points at that port, and the FPCODSMTP parameter selects it for
            // the payslip mail.
            update("INSERT INTO TSISMTP (CODSMTP, SERVIDOR, TIPO, PORTA, USUARIO, SENHA, REMETENTE)"
                    + " VALUES (7550, 'localhost', 'N', :P, 'rh', 'c2VncmVkbw==', 'rh@localhost')",
                    "P", smtp.getLocalPort());
            update("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('FPCODSMTP', 0, 'I', 7550)");
            // The server thread takes the mail while the service call runs, and stores the text,
            // or the exception's text, in email[0].
            Thread servidor = new Thread(() -> {
                try {
                    email[0] = recebeEmail(smtp);
                } catch (Exception e) {
                    email[0] = e.toString();
                }
            });
            servidor.start();
            try {
                relatorio();
                // Mails employee 2's payslip, rendered from report 7550, for payroll type N in the
                // calculated reference.
                answer = service("GerenciadorFolhaSP.enviaHoleritePorEmail", "{\"funcs\": [{\"CODEMP\": 7550, \"CODFUNC\": 2, \"NOMEFUNC\": \"Davi\","
                        + " \"SEQFOLHA\": 0}], \"docParameter\": \"7550\", \"params\": {}, \"tipoFolha\": \"N\", \"referencia\": \"01/05/2032\","
                        + " \"nomeZip\": \"holerites\", \"nomePDF\": \"maio\"}");
            } finally {
                update("DELETE FROM TSIPAR WHERE CHAVE IN ('FPCODSMTP', 'FPPASTAPADRAO')");
                // a mail already taken is kept; without one the waiting server stops here
                smtp.close();
                servidor.join();
            }
        }
        // No errors are reported. The subject carries the payroll type and reference, and the PDF
        // travels as an application/pdf part.
        assertEquals("[]", answer.getAsJsonArray("erros").toString(), answer.toString());
        assertTrue(email[0].contains("Subject: Demonstrativo de Pagamento (N - 01/05/2032)"), email[0]);
        assertTrue(email[0].contains("application/pdf"), email[0]);
    }

    @Test
    void payslipMailWithoutSmtpAccountGetsTheErrorAnswer() throws Throwable {
        // With no FPCODSMTP parameter set, since the mail test deletes it in finally, the answer
        // names SMTP as errorType.
        JsonObject answer = service("GerenciadorFolhaSP.enviaHoleritePorEmail", "{\"funcs\": [{\"CODEMP\": 7550, \"CODFUNC\": 2}], \"params\": {},"
                + " \"tipoFolha\": \"N\", \"referencia\": \"01/05/2032\", \"nomeZip\": \"holerites\", \"nomePDF\": \"holerite\"}");
        assertEquals("SMTP", answer.get("errorType").getAsString(), answer.toString());
    }
}
