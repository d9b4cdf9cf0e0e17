/*
 * Checks the lookup and small-update services of CalculoFolhaSP against a company whose normal
 * payroll is calculated once, in @BeforeAll, for employees 1 and 2 under key calc7410. The setup
 * builds what the calculation needs: two events, the salary formula reloaded at once, and a
 * calculation rule with its vacation, 13th and termination settings. It also adds a fiscal
 * register with INSS 20, a department, a job, a union, the company, user 0's access group for it
 * and four employees. JUnit does not fix test order, so rows a test adds or changes stay visible
 * to tests run after it. These include Bruno's NUFIN, his F payroll, and the log, movement and
 * provision rows.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The lookups of CalculoFolhaSP around a calculated normal payroll of company 7410 (03/2031):
 * employees 1 (Ana, 3000) and 2 (Bruno, 4500) calculated, 3 (Carla, advance 40 %) not yet,
 * 4 (Davi) dismissed. Event 7411 is the salary (formula 7411), 7413 a fixed discount of 50.
 */
class CalculoFolhaSPConsultasTest {

    /**
     * The March reference as a ready-quoted JSON value, spliced unchanged into request bodies.
     */
    private static final String REF = "\"01/03/2031\"";

    @BeforeAll
    static void dados() throws Throwable {
        // One insert template serves both events; :INC fills both CODINCCP and CODINCFGTS, so each
        // event gets the same code for both incidences.
        String evento = "INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, UNIDADE, CODFORM, VLREVENTO, SEQCALCULO, FOLHA,"
                + " BASELIQUIDO, IDENTIFICACAO, INDICE, TIPOINSS, TIPOIRRF, ACUMULADOR, ATIVO, CODINCCP, CODINCFGTS)"
                + " VALUES (:COD, :DESCR, :TIPO, 'V', :FORM, :VLR, :SEQ, 'S', 'S', 0, 0, 0, 0, 'N', 'S', :INC, :INC)";
        update(evento, "COD", 7411, "DESCR", "Salario", "TIPO", 1, "FORM", 7411, "VLR", 0, "SEQ", 1, "INC", "11");
        // The discount has no formula (CODFORM 0), a fixed value of 50, a negative type and a
        // later SEQCALCULO than the salary.
        update(evento, "COD", 7413, "DESCR", "Desconto", "TIPO", -1, "FORM", 0, "VLR", 50, "SEQ", 3, "INC", "00");
        service("FormulaSP.salvarFormula", "{\"formula\": {\"PSEUDOCODFORM\": 7411, \"DESCRFORM\": \"Salario 7411\", \"FORMULA\": \"SALBAS / 30 * DIASTRA\"}}");
        // Reloads the saved formulas at once, so formula 7411 is in place before the calculation
        // at the end of this method.
        service("CalculoFolhaSP.validadeNewForm", "{}");
        // The save request carries only code, description, month type and the February flag, so
        // the update after it fills the remaining rule columns directly.
        service("RegrasCalculoSP.saveCadastroRegra", "{\"operacao\": \"adicao\", \"regra\": {\"CODREGCALC\": 7410, \"DESCRICAO\": \"Regra 7410\", \"TIPMES\": \"C\", \"FEVEREIRO30\": \"S\"}}");
        update("UPDATE TFPREGCALC SET CONSIDERAMEDIAPROV = 'S', TIPARRED = 'M', ABATEFERDIVD = 'N', ABATEFERDIVS = 'N', PERFER = 'U',"
                + " DOISPERFER = 'N', TIPODIVDFER = 'P', TIPODIVSFER = 'P', PER13S = 'D', TIPODIVD13S = 'P', TIPODIVS13S = 'P', PERRESC = 'D',"
                + " DOISPERRESC = 'N', TIPODIVDRESC = 'P', TIPODIVSRESC = 'P' WHERE CODREGCALC = 7410");
        // PERCINSS 20 is what getRegras later reports as regfiscal.pinss.
        update("INSERT INTO TFPFIS (CODREGFIS, DESCRREGFIS, PERCINSS) VALUES (7410, 'Registro 7410', 20)");
        update("INSERT INTO TFPDEP (CODDEP, DESCRDEP, CODREGFIS) VALUES (7410, 'Departamento 7410', 7410)");
        update("INSERT INTO TFPCAR (CODCARGO, DESCRCARGO) VALUES (7410, 'Analista 7410')");
        update("INSERT INTO TFPSIN (CODSIND, NOMESIND, TIPHORANOTURNA, CODPREF) VALUES (7410, 'Sindicato 7410', 'U', 7410)");
        update("INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL, NOMEFANTASIA, CGC) VALUES (7410, 'Empresa 7410 Ltda', 'Empresa 7410', '12345678000190')");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, CODPREF, CODREGFIS, REFERENCIA) VALUES (7410, 'S', 7410, 7410, DATE '2031-03-01')");
        // User 0 joins group 7410 and the group is granted company 7410; the company and employee
        // listings are expected to reach 7410 through this grant.
        update("INSERT INTO TFPUSUGRU (CODUSU, CODGRU) VALUES (0, 7410)");
        update("INSERT INTO TFPPGE (CODGRU, CODEMP) VALUES (7410, 7410)");
        // PERCADIANTAMENTO stays null except for Carla's 40, which validaAdiantamento and the
        // advance listing rely on.
        String fun = "INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DTADM, SALBASE, HORASSEM, TIPSAL, CODDEP, CODCARGO, CODSIND, PERCADIANTAMENTO)"
                + " VALUES (7410, :FUNC, :NOME, :SIT, 10, :ADM, :SAL, 44, '1', 7410, 7410, :SIND, :ADIANT)";
        // Ana alone has union 7410, which getRegras reports for her.
        update(fun, "FUNC", 1, "NOME", "Ana", "SIT", 1, "ADM", java.sql.Date.valueOf("2030-01-02"), "SAL", 3000, "SIND", 7410, "ADIANT", null);
        update(fun, "FUNC", 2, "NOME", "Bruno", "SIT", 1, "ADM", java.sql.Date.valueOf("2030-01-02"), "SAL", 4500, "SIND", null, "ADIANT", null);
        update(fun, "FUNC", 3, "NOME", "Carla", "SIT", 1, "ADM", java.sql.Date.valueOf("2031-02-01"), "SAL", 2000, "SIND", null, "ADIANT", 40);
        // Davi's SITUACAO 8 is what validaFuncionarioDemitido reports as dismissed.
        update(fun, "FUNC", 4, "NOME", "Davi", "SIT", 8, "ADM", java.sql.Date.valueOf("2030-02-01"), "SAL", 2000, "SIND", null, "ADIANT", null);
        // Only employees 1 and 2 are calculated, with 30 worked days, under key calc7410, which
        // getCalculationStatus reads. Carla is left out, and the suggestion tests count on that.
        JsonObject calculo = service("CalculoFolhaSP.calcular", "{\"TELA_NAME\": \"br.com.meldaria.pes.CalculoFolha\", \"key\": \"calc7410\","
                + " \"params\": {\"codEmp\": 7410, \"dataRef\": " + REF + ", \"dataPgto\": \"05/04/2031\", \"tipoFol\": \"N\", \"indaut\": \"aut\", \"diasTrab\": 30},"
                + " \"funcs\": [{\"CODEMP\": 7410, \"CODFUNC\": 1}, {\"CODEMP\": 7410, \"CODFUNC\": 2}]}");
        // A failed setup calculation fails every test of the class, with the answer as the
        // message.
        assertFalse(calculo.get("error").getAsBoolean(), calculo.toString());
    }

    /**
     * True when some element's field, read as a string, equals value, so numbers match by their
     * text, such as 7411 against "7411". An element lacking the field throws a
     * NullPointerException.
     */
    private static boolean contains(JsonArray array, String field, String value) {
        for (JsonElement e : array) {
            if (value.equals(e.getAsJsonObject().get(field).getAsString())) {
                return true;
            }
        }
        return false;
    }

    @Test
    void calculationStatusIsReadByKeyUntilReleased() throws Throwable {
        JsonObject status = service("CalculoFolhaSP.getCalculationStatus", "{\"key\": \"calc7410\"}");
        assertFalse(status.get("error").getAsBoolean(), status.toString());
        // qtd counts the two employees sent to the calculation.
        assertEquals(2, status.get("qtd").getAsInt());
        // Acknowledging the finish releases the key, so the next read reports the calculation as
        // not found.
        assertFalse(service("CalculoFolhaSP.reconheceFinalizacaoCalculo", "{\"key\": \"calc7410\"}").get("error").getAsBoolean());
        JsonObject depois = service("CalculoFolhaSP.getCalculationStatus", "{\"key\": \"calc7410\"}");
        assertTrue(depois.get("errorMsg").getAsString().contains("Cálculo solicitado não encontrado"), depois.toString());
    }

    @Test
    void missingCalculationKeyGetsTheErrorAnswer() throws Throwable {
        JsonObject answer = service("CalculoFolhaSP.getCalculationStatus", "{}");
        assertTrue(answer.get("errorMsg").getAsString().contains("Chave para consulta do status do cálculo não informada."), answer.toString());
        answer = service("CalculoFolhaSP.reconheceFinalizacaoCalculo", "{}");
        assertEquals("A chave do cálculo para finalização não foi informada", answer.get("errorMsg").getAsString());
    }

    @Test
    void employeeListWithoutReferenceGetsTheErrorAnswer() throws Throwable {
        // REF is left out here; the listing test below sends it and gets three employees.
        JsonObject answer = service("CalculoFolhaSP.getFuncionarios", "{\"CODEMPS\": [{\"CODEMP\": 7410}], \"TIPOFOLHA\": \"N\"}");
        assertEquals("A data de referência deve ser informada.", answer.get("exceptionMsg").getAsString(), answer.toString());
    }

    @Test
    void employeeDataAndRules() throws Throwable {
        // The admission date comes back as dd/MM/yyyy.
        assertEquals("02/01/2030", service("CalculoFolhaSP.getDataAdm", "{\"CODEMP\": 7410, \"CODFUNC\": 1}")
                .getAsJsonObject("retorno").get("dtAdm").getAsString());
        JsonObject detalhe = service("CalculoFolhaSP.getFuncDetail", "{\"codEmp\": 7410, \"codFunc\": 1}").getAsJsonArray("funcionario").get(0).getAsJsonObject();
        assertEquals("Analista 7410", detalhe.get("cargo").getAsString());
        assertEquals("Empresa 7410", detalhe.get("nomeFantasia").getAsString());
        assertEquals("1", service("CalculoFolhaSP.getTipSalFuncionario", "{\"CODEMP\": 7410, \"CODFUNC\": 2}").getAsJsonObject("tipSal").get("tipSal").getAsString());
        assertTrue(service("CalculoFolhaSP.validaFuncionarioDemitido", "{\"CODEMP\": 7410, \"CODFUNC\": 4}").getAsJsonObject("funcionarios").get("ehDemitido").getAsBoolean());
        assertFalse(service("CalculoFolhaSP.isAutonomo", "{\"CODEMP\": 7410, \"CODFUNC\": 1}").get("funcionarioAutonomo").getAsBoolean());
        assertTrue(service("CalculoFolhaSP.isMotivoRescisaoValid", "{\"CODEMP\": 7410, \"CODFUNC\": 1, \"MOTIVDESLESOCIAL\": \"02\"}").get("isValid").getAsBoolean());
        JsonObject regras = service("CalculoFolhaSP.getRegras", "{\"codEmp\": 7410, \"codFunc\": 1, \"dataRef\": " + REF + "}").getAsJsonObject("regras");
        assertEquals("Sindicato 7410", regras.getAsJsonObject("sindicato").get("nomesind").getAsString());
        // TIPMES 'C' comes back as its label, not as the letter.
        assertEquals("Comercial (30 dias)", regras.getAsJsonObject("calculo").get("tipmes").getAsString());
        // compareTo ignores BigDecimal scale, so 20 and 20.00 both pass.
        assertEquals(0, new java.math.BigDecimal("20").compareTo(regras.getAsJsonObject("regfiscal").get("pinss").getAsBigDecimal()));
    }

    @Test
    void companiesDepartmentsAndEmployeesAreListed() throws Throwable {
        JsonArray empresas = service("CalculoFolhaSP.getEmpresas", "{}").getAsJsonArray("empresas");
        // The CGC stored as 14 bare digits is expected back formatted with dots, slash and dash.
        assertTrue(contains(empresas, "cnpj", "12.345.678/0001-90"), empresas.toString());
        JsonArray funcs = service("CalculoFolhaSP.getFuncionarios", "{\"CODEMPS\": [{\"CODEMP\": 7410}], \"TIPOFOLHA\": \"N\", \"REF\": " + REF + "}")
                .getAsJsonArray("funcionarios");
        // Three of the four seeded employees are expected; the message prints the list when the
        // count differs.
        assertEquals(3, funcs.size(), funcs.toString());
        JsonObject depto = service("CalculoFolhaSP.getDepartamento", "{\"empresasSelecionadas\": [{\"codemp\": 7410}], \"tipoFol\": \"N\", \"datRef\": " + REF + "}")
                .getAsJsonArray("departamentos").get(0).getAsJsonObject();
        // qtdFunc comes as a string, and the department holds the same three.
        assertEquals("3", depto.get("qtdFunc").getAsString());
        // The listings by company and department, with or without payroll type and reference, all
        // agree on three employees.
        assertEquals(3, service("CalculoFolhaSP.getTodosFuncionariosEmpresaDepartamento", "{\"empresasSelecionadas\": [{\"codemp\": 7410}],"
                + " \"departamentosSelecionados\": [{\"coddep\": 7410}]}").getAsJsonArray("funcionarios").size());
        assertEquals(3, service("CalculoFolhaSP.carregaFuncionariosPorEmpresa", "{\"codEmp\": 7410, \"tipoFol\": \"N\", \"datRef\": " + REF + "}")
                .getAsJsonArray("funcionarios").size());
        assertEquals(3, service("CalculoFolhaSP.carregaFuncionariosPorEmpresaEDepartamento", "{\"codEmp\": 7410, \"codDep\": 7410, \"tipoFol\": \"N\", \"datRef\": " + REF + "}")
                .getAsJsonArray("funcionarios").size());
    }

    @Test
    void employeesStillToCalculateAreSuggested() throws Throwable {
        // Company 7410 must be among the suggestions for both the monthly and the advance
        // calculation of this reference.
        JsonArray mensal = service("CalculoFolhaSP.getSugestoesCalculoMensal", "{\"dataRef\": " + REF + "}").getAsJsonArray("sugestoes");
        assertTrue(contains(mensal, "codemp", "7410"), mensal.toString());
        JsonArray adiantamento = service("CalculoFolhaSP.getEmpresasSugeridasCalcAdiantamento", "{\"dataRef\": " + REF + "}").getAsJsonArray("sugestoes");
        assertTrue(contains(adiantamento, "codemp", "7410"), adiantamento.toString());
        JsonArray semCalculo = service("CalculoFolhaSP.carregaFuncionariosAtivosPorEmpresaSemCalculo", "{\"codEmp\": 7410, \"dataRef\": " + REF + "}")
                .getAsJsonArray("funcionarios");
        // Ana and Bruno were calculated in setup and Davi has SITUACAO 8, which leaves Carla as
        // the only one.
        assertEquals(1, semCalculo.size());
        assertEquals("Carla", semCalculo.get(0).getAsJsonObject().get("nome").getAsString());
        JsonArray semAdiantamento = service("CalculoFolhaSP.carregaFuncionariosAtivosPorEmpresaSemCalculoAdiantamento", "{\"codEmp\": 7410, \"dataRef\": " + REF + "}")
                .getAsJsonArray("funcionarios");
        // The first employee without an advance must carry Carla's 40.
        assertEquals(0, new java.math.BigDecimal("40").compareTo(semAdiantamento.get(0).getAsJsonObject().get("percAdiantamento").getAsBigDecimal()));
        // The service takes no filter, so the check only asks that the March reference be among
        // those returned.
        JsonArray referencias = service("CalculoFolhaSP.getReferenciasEmAberto", "{}").getAsJsonArray("referenciasEmAberto");
        assertTrue(contains(referencias, "data", "01/03/2031"), referencias.toString());
        // Ana has no advance percentage, so the validation answers with its message in
        // errorMessage.
        assertEquals("Funcionário selecionado não possui porcentagem de adiantamento configurado.",
                service("CalculoFolhaSP.validaAdiantamento", "{\"codEmp\": 7410, \"codFunc\": 1}").get("errorMessage").getAsString());
    }

    @Test
    void calculatedPayrollIsFound() throws Throwable {
        // The answer comes as an array under TEMFOLHA; after the setup calculation, the first
        // entry's flag must be true.
        JsonObject oficial = service("CalculoFolhaSP.existeFolhaNaOficial", "{\"codEmp\": 7410, \"tipoFol\": \"N\", \"dataRef\": " + REF + "}");
        assertTrue(oficial.getAsJsonArray("TEMFOLHA").get(0).getAsJsonObject().get("EXISTEFOLHA").getAsBoolean());
        assertEquals("folhaJaExiste", service("CalculoFolhaSP.temFolhaFuncionario", "{\"CODEMP\": 7410, \"CODFUNC\": 1, \"DTREF\": " + REF + ", \"TIPFOL\": \"N\"}")
                .get("msg").getAsString());
        assertTrue(service("CalculoFolhaSP.isFolhaCalculada", "{\"CODEMP\": 7410, \"CODFUNC\": 1, \"DATREF\": " + REF + "}").get("folhaCalculada").getAsBoolean());
        // Carla was not calculated, so her flag is false.
        assertFalse(service("CalculoFolhaSP.isFolhaCalculada", "{\"CODEMP\": 7410, \"CODFUNC\": 3, \"DATREF\": " + REF + "}").get("folhaCalculada").getAsBoolean());
        assertTrue(service("CalculoFolhaSP.temTFPBASTESTE", "{\"CODEMP\": 7410, \"CODFUNC\": 1, \"DTREF\": " + REF + "}").get("temRelMen").getAsBoolean());
        // Both calculated employees come back, under the key funcsResc.
        assertEquals(2, service("CalculoFolhaSP.getFuncionariosFolhaRef", "{\"codemp\": 7410, \"tipFolha\": \"N\", \"referencia\": " + REF + "}")
                .getAsJsonArray("funcsResc").size());
        // a monthly payroll of the same reference counts as a later calculation
        JsonObject posterior = service("CalculoFolhaSP.getCalculoPosterior", "{\"codEmp\": 7410, \"codFunc\": 1, \"dataRef\": " + REF + "}")
                .getAsJsonObject("response");
        assertTrue(posterior.get("existeCalculoPosterior").getAsBoolean());
        assertEquals("N", posterior.getAsJsonObject("folhaPosterior").get("TIPFOLHA").getAsString());
        // A type F payroll for Bruno in the same reference, which getOutrasFolhas must report
        // alongside his N payroll.
        update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, SALBASE) VALUES (7410, 2, DATE '2031-03-01', 'F', 4500)");
        JsonArray outras = service("CalculoFolhaSP.getOutrasFolhas", "{\"codEmp\": 7410, \"codFunc\": 2, \"tipFolha\": \"N\", \"dataRef\": " + REF + "}")
                .getAsJsonArray("folhas");
        assertTrue(contains(outras, "TIPFOLHA", "F"), outras.toString());
        JsonArray eventos = service("CalculoFolhaSP.confereEventosTRCTFOL", "{\"codEmp\": 7410, \"codFunc\": 2, \"referencia\": " + REF + ", \"tipFolha\": \"N\"}")
                .getAsJsonArray("listEventos");
        // Both events of the calculation, salary and discount, must be among Bruno's events;
        // contains compares CODEVENTO as text.
        assertTrue(contains(eventos, "CODEVENTO", "7411") && contains(eventos, "CODEVENTO", "7413"), eventos.toString());
    }

    @Test
    void integrationBlocksEditing() throws Throwable {
        // Setting NUFIN on Bruno's payroll makes it count as integrated, which blocks editing; the
        // row stays changed for any test run afterwards.
        update("UPDATE TFPBAS SET NUFIN = 7410 WHERE CODEMP = 7410 AND CODFUNC = 2");
        // One body serves both services and carries the reference under both names they read.
        String pedido = "{\"codEmp\": 7410, \"codFunc\": 2, \"referencia\": " + REF + ", \"dataRef\": " + REF + ", \"tipFolha\": \"N\"}";
        assertFalse(service("CalculoFolhaSP.podeEditarEventos", pedido).getAsJsonObject("response").get("podeEditar").getAsBoolean());
        assertTrue(service("CalculoFolhaSP.foiIntegradoFinan", pedido).getAsJsonObject("response").get("integrado").getAsBoolean());
    }

    @Test
    void eventInformationAndIncidences() throws Throwable {
        JsonObject item = service("CalculoFolhaSP.getInfosEvento", "{\"jsonAddEvento\": {\"CODIGO\": 7411, \"DESC\": \"Salario\", \"VALOR\": 100,"
                + " \"INDICE\": 1, \"TIPOEVE\": 1, \"SEQUENCIA\": 1}}").getAsJsonObject("eventoAdicionado");
        // BASELIQ mirrors event 7411's BASELIQUIDO 'S'.
        assertEquals("S", item.get("BASELIQ").getAsString());
        // MERGE by CODIGO sets the description of code '11' whether or not the row already exists.
        update("MERGE INTO TFPINCCP (CODIGO, DESCRICAO) KEY (CODIGO) VALUES ('11', 'Mensal')");
        JsonObject inc = service("CalculoFolhaSP.getIncidenciasEsocial", "{\"codEvento\": 7411}").getAsJsonArray("incidencias").get(0).getAsJsonObject();
        assertEquals("Mensal", inc.get("DESCRINCCP").getAsString());
        // Only the salary carries code '11', and the discount's '00' adds nothing, so both the
        // INSS and the FGTS totals are 3000.
        JsonObject totais = service("CalculoFolhaSP.getTotaisIncidenciasEsocial", "{\"folha\": {\"evts\": [{\"CODIGO\": 7411, \"VALOR\": 3000},"
                + " {\"CODIGO\": 7413, \"VALOR\": 50}]}}").getAsJsonArray("incidencias").get(0).getAsJsonObject();
        assertEquals(3000, totais.get("INSS").getAsInt());
        assertEquals(3000, totais.get("FGTS").getAsInt());
        // A folha without evts is answered with error true.
        JsonObject semEventos = service("CalculoFolhaSP.getTotaisIncidenciasEsocial", "{\"folha\": {}}");
        assertTrue(semEventos.get("error").getAsBoolean());
        // Accumulator 7419 is composed of event 7411 alone, so only the salary among the given
        // events is returned.
        update("INSERT INTO TFPEBA (CODEVENTOACUM, CODEVENTOCOMP) VALUES (7419, 7411)");
        JsonArray compoe = service("CalculoFolhaSP.getEventosQueCompoeBase", "{\"codBase\": 7419, \"proventos\": [{\"CODIGO\": 7411, \"VALOR\": 3000}],"
                + " \"descontos\": [{\"CODIGO\": 7413, \"VALOR\": 50}], \"demonstrativos\": []}").getAsJsonArray("eventosCompoe");
        assertEquals(1, compoe.size());
        // A discount movement at installment 2 of 5; the installment listing must report
        // PRAZOTOTAL 5.
        update("INSERT INTO TFPMOV (REFERENCIA, CODEMP, CODFUNC, TIPMOV, CODEVENTO, SEQUENCIA, VLRMOV, PRAZO, PRAZOTOTAL)"
                + " VALUES (DATE '2031-03-01', 7410, 1, 'M', 7413, 1, 50, 2, 5)");
        JsonObject parcela = service("CalculoFolhaSP.getEventosParcelados", "{\"codEmp\": 7410, \"codFunc\": 1, \"dataRef\": " + REF + ","
                + " \"movimentos\": [{\"CODIGO\": 7413}]}").getAsJsonArray("eventosParcelados").get(0).getAsJsonObject();
        assertEquals(5, parcela.get("PRAZOTOTAL").getAsInt());
        // A complementary base event (COMPLEMENTAR 'S') with a value of 4500 on Bruno's payroll,
        // which getBasesOrigemComplementar returns as VALOR.
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, UNIDADE, CODFORM, VLREVENTO, SEQCALCULO, FOLHA, BASELIQUIDO, IDENTIFICACAO,"
                + " INDICE, TIPOINSS, TIPOIRRF, ACUMULADOR, ATIVO, COMPLEMENTAR) VALUES (7415, 'Base complementar', 0, 'V', 0, 0, 9, 'N', 'N', 0, 0, 0, 0, 'N', 'S', 'S')");
        update("INSERT INTO TFPFOL (REFERENCIA, CODEMP, CODFUNC, TIPFOLHA, CODEVENTO, SEQUENCIA, VLREVENTO) VALUES (DATE '2031-03-01', 7410, 2, 'N', 7415, 1, 4500)");
        JsonObject base = service("CalculoFolhaSP.getBasesOrigemComplementar", "{\"CODEMP\": 7410, \"CODFUNC\": 2, \"REFERENCIA\": " + REF + ","
                + " \"TIPFOLHA\": \"N\", \"CODEVENTO\": 7415}").getAsJsonArray("bases").get(0).getAsJsonObject();
        assertEquals(4500, base.get("VALOR").getAsInt());
    }

    @Test
    void payrollIsValidatedAndWarningsDismissed() throws Throwable {
        // Validates Ana's normal, non-supplementary payroll; getValidado then reads the same key.
        service("CalculoFolhaSP.setValidado", "{\"VALIDADO\": true, \"funcionarios\": [{\"CODEMP\": 7410, \"CODFUNC\": 1}], \"REFERENCIA\": " + REF
                + ", \"TIPFOLHA\": \"N\", \"SUPLEMENTAR\": false}");
        assertTrue(service("CalculoFolhaSP.getValidado", "{\"CODEMP\": 7410, \"CODFUNC\": 1, \"REFERENCIA\": " + REF + ", \"TIPFOLHA\": \"N\", \"SUPLEMENTAR\": false}")
                .getAsJsonObject("validado").get("validado").getAsBoolean());
        // A not yet dismissed warning row (TIPERRO 2) for Ana's payroll.
        update("INSERT INTO LOGFOLHA (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, CODERRO, TIPERRO, DISMISS, PROBLEMA)"
                + " VALUES (7410, 1, DATE '2031-03-01', 'N', 7410, 2, 'N', 'Aviso 7410')");
        JsonObject dismiss = service("CalculoFolhaSP.changeDismissAviso", "{\"codEmp\": 7410, \"codFunc\": 1, \"dataRef\": " + REF + ", \"tipFolha\": \"N\","
                + " \"codErro\": 7410, \"tipErro\": 2, \"dismiss\": \"S\", \"tabelateste\": \"N\"}");
        assertFalse(dismiss.get("error").getAsBoolean(), dismiss.toString());
        assertEquals("S", query("SELECT DISMISS FROM LOGFOLHA WHERE CODEMP = 7410").get(0).get("DISMISS"));
        // no warning left open: the payroll's status becomes 0
        assertEquals(0, ((Number) query("SELECT STATUS FROM TFPBAS WHERE CODEMP = 7410 AND CODFUNC = 1 AND TIPFOLHA = 'N'").get(0).get("STATUS")).intValue());
        // The analysis is called with Ana's payroll key as parameters; the first point must carry
        // the March label and her 3000 salary.
        update("INSERT INTO TFPANA (CODANA, NOMEANALISE, CHARTTYPE) VALUES (7410, 'Evolucao salarial', 'line')");
        // REFERENCIA goes in ISO form here, unlike the dd/MM/yyyy the other services take.
        JsonObject grafico = service("CalculoFolhaSP.getAvisoChartData", "{\"codAna\": 7410, \"PARAMS\": [{\"CHAVE\": \"CODEMP\", \"VALOR\": \"7410\"},"
                + " {\"CHAVE\": \"CODFUNC\", \"VALOR\": \"1\"}, {\"CHAVE\": \"TIPFOLHA\", \"VALOR\": \"N\"}, {\"CHAVE\": \"REFERENCIA\", \"VALOR\": \"2031-03-01\"}]}");
        JsonObject ponto = grafico.getAsJsonObject("chartData").getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals("03/2031", ponto.get("label").getAsString());
        assertEquals(3000, ponto.getAsJsonArray("values").get(0).getAsJsonObject().get("value").getAsInt());
    }

    @Test
    void provisionsAreReadAndFiltered() throws Throwable {
        update("INSERT INTO TCBPLA (CODCTACTB, DESCRCTA) VALUES (7411, 'Provisao ferias 7411')");
        update("INSERT INTO TCBPLA (CODCTACTB, DESCRCTA) VALUES (7412, 'Provisao 13 7412')");
        // Shared template: each row gives Ana a credit of 250 with salary and base of 3000; only
        // reference, account, balance and provision type vary.
        String sal = "INSERT INTO TFPSAL (CODEMP, CODFUNC, REFERENCIA, CODCTACTB, CREDITO, DEBITO, SALDO, TIPPROVISAO, VLRSALARIO, VLRBASE, MESDIREITO)"
                + " VALUES (7410, 1, :REF, :CONTA, 250, 0, :SALDO, :TIPO, 3000, 3000, 3)";
        // Two vacation rows (F) in consecutive months and one 13th row (D) in March.
        update(sal, "REF", java.sql.Date.valueOf("2031-03-01"), "CONTA", 7411, "SALDO", 750, "TIPO", "F");
        update(sal, "REF", java.sql.Date.valueOf("2031-02-01"), "CONTA", 7411, "SALDO", 500, "TIPO", "F");
        update(sal, "REF", java.sql.Date.valueOf("2031-03-01"), "CONTA", 7412, "SALDO", 750, "TIPO", "D");
        JsonObject prov = service("CalculoFolhaSP.getProvisoes", "{\"CODEMP\": 7410, \"CODFUNC\": 1, \"DATAREF\": " + REF + "}").getAsJsonObject("provisionData");
        // SALDOANTERIOR of the March vacation provision is February's balance of 500.
        assertEquals(500, prov.getAsJsonArray("provisoesFerias").get(0).getAsJsonObject().get("SALDOANTERIOR").getAsInt());
        assertEquals("Provisao 13 7412", prov.getAsJsonArray("provisoesDec").get(0).getAsJsonObject().get("DESCRCTA").getAsString());
        JsonArray info = service("CalculoFolhaSP.getProvInfo", "{\"PROVISAO\": [{\"CODCTACTB\": 7411}]}").getAsJsonObject("retorno").getAsJsonArray("provisao");
        assertEquals("Provisao ferias 7411", info.get(0).getAsJsonObject().get("DESCRCTA").getAsString());
        // An F7 accounting entry of register 7410 with debit account 7412; the filter built from
        // it must list that account.
        update("INSERT INTO TFPCTB (CODREGFIS, CODEVENTO, SEQUENCIA, TIPCONTABIL, CONTADEBITO, CONTACREDITO, FORMULAID) VALUES (7410, 7411, 1, 'F7', 7412, 7499, 1)");
        String filtro = service("CalculoFolhaSP.filtroCODCTACTB", "{\"TIPCONTABIL\": \"F7\", \"REFERENCIA\": " + REF + "}").get("filtroCTACTB").getAsString();
        // The regex accepts 7412 with or without a trailing .0, since the account may come back as
        // a decimal.
        assertTrue(filtro.matches("AND SAL\\.CODCTACTB IN \\(7412(\\.0)?\\)"), filtro);
    }

    @Test
    void averagesAreReadAndReported() throws Throwable {
        // An average of event 7411 over two months, 100 and 200, with a total of 300 and an
        // average of 150; MESPARTICIPA marks only the first two months.
        update("INSERT INTO TFPNEWMED (CODEMP, CODFUNC, REFERENCIA, ORIGEM, CODEVENTO, TIPOMEDIA, SEQUENCIA, VLR01, VLR02, MESANO01, MESANO02,"
                + " TOTAL, MEDIA, MESPARTICIPA) VALUES (7410, 1, DATE '2031-03-01', 'N', 7411, '900', 1, 100, 200, 'JAN/2031', 'FEV/2031', 300, 150,"
                + " 'S,S,N,N,N,N,N,N,N,N,N,N')");
        JsonObject media = service("CalculoFolhaSP.getDataMedias", "{\"CODEMP\": 7410, \"CODFUNC\": 1, \"REFERENCIA\": " + REF + ", \"TIPFOLHA\": \"N\"}")
                .getAsJsonArray("medias").get(0).getAsJsonObject();
        assertEquals(150, media.get("MEDIA").getAsInt());
        assertTrue(service("CalculoFolhaSP.temMedia", "{\"CODEMP\": 7410, \"CODFUNC\": 1, \"DTREF\": " + REF + "}").get("temMedia").getAsBoolean());
        JsonObject pdf = service("CalculoFolhaSP.getRelatorioMediasPDF", "{\"CODEMP\": 7410, \"CODFUNC\": 1, \"REFERENCIA\": " + REF + ", \"TIPFOLHA\": \"N\"}");
        // The PDF comes back inline as a base64 data URL, and only its fixed prefix is checked.
        assertTrue(pdf.get("pdf").getAsString().startsWith("data:application/pdf;base64,JVBERi0"), pdf.toString());
        // the code also keeps a copy in the working directory
        java.nio.file.Files.deleteIfExists(java.nio.file.Paths.get("teste.pdf"));
    }
}
