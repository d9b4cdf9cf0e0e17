/*
 * Exercises the employee service end to end. Each test seeds its own company code through
 * EmpresaFuncionarioData or raw SQL, calls FuncionariosSP methods with JSON text, and checks the
 * JSON answers and the tables. The employee set up by funcionario is number 1, which req and most
 * assertions assume; it already has a vacation period and a department named after the company.
 * relatorio stores reports as one-band Jasper sources; they are rendered inside a temporary folder
 * that comPastaDeRelatorios points FPPASTAPADRAO at, and read back as text with PDFBox. Global
 * parameters and rows are removed in finally blocks or the AfterAll hook.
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

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class FuncionariosSPTest {

    @Test
    void savedEmployeeIsListedAndDetailed() throws Throwable {
        // The department shown later, "Pessoal 8100", comes from this setup rather than from the
        // test. funcionario saves the employee through the service and returns its answer.
        EmpresaFuncionarioData.empresa(8100);
        JsonObject saved = EmpresaFuncionarioData.funcionario(8100, "Bia Cadastro", "81000000001", "bia@exemplo.com");
        assertEquals("SUCCESS", saved.get("result").getAsString(), saved.toString());

        // An empty jsonInfo applies no filter. Company 8100 has only this employee, so the list
        // has exactly one row.
        JsonObject lista = service("FuncionariosSP.getFuncionarios", "{\"CODEMP\": 8100, \"jsonInfo\": {}}");
        assertFalse(lista.get("error").getAsBoolean(), lista.toString());
        JsonArray funcionarios = lista.getAsJsonArray("funcionarios");
        assertEquals(1, funcionarios.size());
        assertEquals("Bia Cadastro", funcionarios.get(0).getAsJsonObject().get("NOMEFUNC").getAsString());
        assertEquals("Pessoal 8100", funcionarios.get(0).getAsJsonObject().get("DESCRDEP").getAsString());

        // The first employee saved for a company gets number 1, which every later call in this
        // class also assumes.
        JsonObject info = service("FuncionariosSP.getInfoFuncionario", "{\"CODEMP\": 8100, \"CODFUNC\": 1}")
                .getAsJsonArray("infoFuncionario").get(0).getAsJsonObject();
        assertEquals("81000000001", info.get("CPF").getAsString());
        // The base salary comes back as text with two decimals, and the admission date as
        // day/month/year text.
        assertEquals("3000.00", info.get("SALBASE").getAsString());
        assertEquals("01/03/2020", info.get("DTADM").getAsString());
    }

    @Test
    void employeeWithoutNameGetsTheErrorAnswer() throws Throwable {
        // An empty name is refused: the answer carries error true and the message asking for the
        // name.
        JsonObject answer = EmpresaFuncionarioData.funcionario(8101, "", "81010000001", "sem@exemplo.com");
        assertTrue(answer.get("error").getAsBoolean());
        assertTrue(answer.get("errorMsg").getAsString().contains("Informe o nome do funcionário."), answer.toString());
    }

    /**
     * The leave codes of these tests are not numbers: code that binds a number against TFPAFA.CODAFAST (the GRRF guide's
     * queTFPAFA) would have H2 read every code as a number, so they go when the class is done.
     */
    @AfterAll
    static void semCodigosDeAfastamento() throws Exception {
        update("DELETE FROM TFPAFA WHERE CODAFAST IN ('X8125', 'F8130')");
    }

    /**
     * Each company gets a single employee whose CPF is the company code followed by "0000001". For
     * example, 8110 gives "81100000001", so CPFs from different tests never collide.
     */
    private static void funcionario(int codEmp, String nome) throws Throwable {
        EmpresaFuncionarioData.empresa(codEmp);
        EmpresaFuncionarioData.funcionario(codEmp, nome, codEmp + "0000001", "f" + codEmp + "@exemplo.com");
    }

    /**
     * Inserts straight into TFPDPD for employee 1. The CPF is the company code, then "00000", then
     * the sequence: company 8110 with sequence 2 gives "8110000002", the value the deletion
     * requests below send.
     */
    private static void dependente(int codEmp, int seq, String nome) throws Exception {
        update("INSERT INTO TFPDPD (CODEMP, CODFUNC, SEQUENCIA, NOMEDEPEND, GRAUPARENTESCO, DTNASC, SEXO, CPF, SALFAM, DEPENDIRF)"
                + " VALUES (:E, 1, :S, :N, 3, DATE '2015-05-05', 'M', :C, 'N', 'S')", "E", codEmp, "S", seq, "N", nome, "C", codEmp + "00000" + seq);
    }

    /**
     * Builds the request for employee 1 of the company. Extra keys must start with a comma:
     * req(8110, "") gives {"CODEMP": 8110, "CODFUNC": 1}, while a text such as , "SEQUENCIA": 1
     * adds one key before the closing brace.
     */
    private static String req(int codEmp, String more) {
        return "{\"CODEMP\": " + codEmp + ", \"CODFUNC\": 1" + more + "}";
    }

    @Test
    void dependantsAreListedCompletedAndDeleted() throws Throwable {
        funcionario(8110, "Caio Pai");
        dependente(8110, 1, "Leo Filho");
        dependente(8110, 2, "Lia Filha");

        // Registry data goes to dependant 1, which must still carry it after dependant 2 is
        // removed.
        service("FuncionariosSP.updateInfoComplementarDependente", req(8110, ", \"SEQUENCIA\": 1, \"CARTORIO\": \"Cartorio 1\", \"NROREG\": \"123\""));
        // Dependant 2 is looked up by name and CPF. It has no incidences, so temIncidencia is
        // false and it may be deleted.
        JsonObject apto = service("FuncionariosSP.verificaDependenteAptoParaExclusao", req(8110, ", \"NMDEP\": \"Lia Filha\", \"CPFDEP\": \"8110000002\""));
        assertFalse(apto.get("temIncidencia").getAsBoolean(), apto.toString());
        // Deletion names the dependant by sequence and also needs its CPF. Without the CPF the
        // service refuses, as a later test shows.
        service("FuncionariosSP.excluirDependente", req(8110, ", \"SEQUENCIA\": 2, \"CPF\": \"8110000002\""));

        JsonArray deps = service("FuncionariosSP.getDependentes", req(8110, "")).getAsJsonArray("dependentes");
        assertEquals(1, deps.size());
        assertEquals("Leo Filho", deps.get(0).getAsJsonObject().get("NOMEDEPEND").getAsString());
        assertEquals("Cartorio 1", deps.get(0).getAsJsonObject().get("CARTORIO").getAsString());
    }

    /** The repeated CPF of employee 1 also belongs to a dependant of employee 2: only employee 1's repeat is removed. */
    @Test
    void listingDependantsRemovesOnlyThisEmployeesRepeatedCpf() throws Throwable {
        // Each pair is (CODFUNC, SEQUENCIA): employee 1 holds the same CPF twice and employee 2
        // holds it once.
        for (int[] d : new int[][] { { 1, 1 }, { 1, 2 }, { 2, 1 } }) {
            update("INSERT INTO TFPDPD (CODEMP, CODFUNC, SEQUENCIA, NOMEDEPEND, CPF) VALUES (9463, :F, :S, 'Rita', '94630000001')", "F", d[0], "S", d[1]);
        }
        assertEquals(1, service("FuncionariosSP.getDependentes", req(9463, "")).getAsJsonArray("dependentes").size());
        // req always targets employee 1, so employee 2's row is counted directly in the table.
        assertEquals(1, query("SELECT 1 FROM TFPDPD WHERE CODEMP = 9463 AND CODFUNC = 2").size());
    }

    @Test
    void deletingADependantWithoutItsCpfGetsTheErrorAnswer() throws Throwable {
        // Only SEQUENCIA is sent, and the refusal comes in exceptionMsg rather than errorMsg.
        JsonObject answer = service("FuncionariosSP.excluirDependente", req(8110, ", \"SEQUENCIA\": 1"));
        assertEquals("CPF do Dependente não informado.", answer.get("exceptionMsg").getAsString(), answer.toString());
    }

    @Test
    void benefitsOfTheEmployeeAndWhoOptsIn() throws Throwable {
        funcionario(8111, "Dora Vale");
        dependente(8111, 1, "Rui Filho");
        // Seeds a benefit type, then benefit 8111 of that type, then the employee's opt-in in
        // TFPFBE and dependant 1's opt-in in TFPDFB. The opt-in list below reads the last two.
        update("INSERT INTO TFPTBE (CODTBE, DESCRICAO, TIPO) VALUES (8111, 'Alimentacao 8111', 1)");
        update("INSERT INTO TFPBEN (CODBEN, DESCRICAO, CODTBE, CODEMP) VALUES (8111, 'VR 8111', 8111, 8111)");
        update("INSERT INTO TFPFBE (CODEMP, CODFUNC, CODBEN) VALUES (8111, 1, 8111)");
        update("INSERT INTO TFPDFB (CODEMP, CODFUNC, CODBEN, SEQUENCIA) VALUES (8111, 1, 8111, 1)");

        JsonObject ben = service("FuncionariosSP.getBeneficiosFunc", req(8111, "")).getAsJsonArray("beneficios").get(0).getAsJsonObject();
        assertEquals("VR 8111", ben.get("DESCRICAO").getAsString());
        assertEquals("Alimentacao 8111", ben.get("TIPOBENEFICIO").getAsString());
        // Optants come back with the employee first and then the dependant; nomes keeps that
        // order.
        JsonArray optantes = service("FuncionariosSP.getOptantesBeneficio", req(8111, ", \"CODBEN\": 8111")).getAsJsonArray("optantesBeneficio");
        assertEquals("[Dora Vale, Rui Filho]", nomes(optantes, "NOME"));
    }

    /**
     * Joins one field of each row into "[a, b]" in array order, so assertions built on it also
     * check ordering. An empty array gives "[]".
     */
    private static String nomes(JsonArray rows, String field) {
        StringBuilder s = new StringBuilder();
        for (JsonElement e : rows) {
            s.append(s.length() == 0 ? "" : ", ").append(e.getAsJsonObject().get(field).getAsString());
        }
        return "[" + s + "]";
    }

    @Test
    void attachmentsAreStoredAndRead() throws Throwable {
        funcionario(8112, "Eli Anexo");
        // The attachment is stored from its name, type and base64 data; sequencia 0 is the value
        // sent for a new file.
        service("FuncionariosSP.updateRequest", req(8112, ", \"FILES\": [{\"name\": \"rg.txt\", \"type\": \"text/plain\", \"data\": \"b2xh\", \"sequencia\": 0}]"));

        JsonObject anexo = service("FuncionariosSP.getAttachments", req(8112, "")).getAsJsonArray("anexos").get(0).getAsJsonObject();
        assertEquals("rg.txt", anexo.get("name").getAsString());
        // The ID goes in as its raw JSON value. The file comes back as a data URI built from the
        // stored type and the same base64 text.
        JsonObject arquivo = service("FuncionariosSP.getAttachment", "{\"ID\": " + anexo.get("ID") + ", \"isRequisicao\": false}");
        assertEquals("data:text/plain;base64,b2xh", arquivo.get("data").getAsString());
    }

    /** A dependant's file sent without the dependant's number is stored once, not once per dependant saved. */
    @Test
    void dependantFileWithoutNumberIsStoredOnce() throws Throwable {
        EmpresaFuncionarioData.empresa(8135);
        // Template for one dependant, filled with a name and a CPF.
        String dep = "{\"nome\": \"%s\", \"dtNasc\": \"05/05/2015\", \"depGrauParent\": 3, \"sexo\": \"M\", \"cpf\": \"%s\"}";
        // The new employee takes number 1 from persistOpt. Both dependants and the single file go
        // in the same save call, and the file carries no dependant number.
        JsonObject saved = service("FuncionariosSP.saveCadastroFuncionario", "{\"operacao\": \"adicao\", \"persistOpt\": {\"CODFUNC\": 1, \"MATRICULA\": 1},"
                + " \"listaDpds\": [" + String.format(dep, "Ana Filha", "81350000140") + ", " + String.format(dep, "Davi Filho", "81350000221") + "],"
                + " \"filesDpd\": [{\"name\": \"certidao.txt\", \"type\": \"text/plain\", \"data\": \"b2xh\"}],"
                + " \"funcionario\": {\"CODEMP\": 8135, \"NOMEFUNC\": \"Ivo Anexo\", \"CPF\": \"81350000000\", \"SEXO\": \"M\", \"DTNASC\": \"01/02/1990\","
                + " \"DTADM\": \"01/03/2020\", \"SITUACAO\": \"1\", \"VINCULO\": 10, \"CODCATEGESOCIAL\": 101, \"SALBASE\": \"3000\", \"CODDEP\": 8135, \"CODCARGO\": 8135}}");
        assertEquals("SUCCESS", saved.get("result").getAsString(), saved.toString());
        assertEquals(2, query("SELECT 1 FROM TFPDPD WHERE CODEMP = 8135").size());
        assertEquals(1, query("SELECT 1 FROM TFPFUNANX WHERE CODEMP = 8135").size());
    }

    @Test
    void incidentEventsOfADependantAreAddedAndListed() throws Throwable {
        funcionario(8113, "Gil Pensao");
        // An active pension event that the dependant can take as an incidence.
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, ATIVO, ACUMULADOR) VALUES (8113, 'Pensao 8113', 1, 'S', 'N')");
        String dep = "{\"codEmp\": 8113, \"codFunc\": 1, \"sequencia\": 1";

        // getEventos lists the events still open to the dependant, together with the dependant's
        // company.
        JsonObject eventos = service("FuncionariosSP.getEventos", dep + "}");
        assertTrue(eventos.getAsJsonArray("eventos").toString().contains("Pensao 8113"), eventos.toString());
        assertEquals("Empresa 8113", eventos.getAsJsonObject("empresa").get("NOMEFANTASIA").getAsString());
        // Events to add and events to remove go in one call; the removal list is empty here.
        service("FuncionariosSP.upEventosIncidentesDependente", dep + ", \"adicionar\": [{\"CODEVENTO\": 8113}], \"excluir\": []}");

        JsonArray inc = service("FuncionariosSP.getIncidenciasPensaoDependente", dep + "}").getAsJsonArray("incidencias");
        assertEquals("[Pensao 8113]", nomes(inc, "DESCREVENTO"));
        // Once linked, the event drops out of the list of events open to the dependant.
        assertFalse(service("FuncionariosSP.getEventos", dep + "}").getAsJsonArray("eventos").toString().contains("Pensao 8113"));
    }

    @Test
    void healthPlanIsLinkedWithMonthlyValues() throws Throwable {
        funcionario(8114, "Ivo Saude");
        update("INSERT INTO TFPCON (CODCONVENIO, RAZAOSOCIAL) VALUES (8114, 'Saude 8114')");
        // Band table 8114. The linked plan and the list of tables both show its description.
        update("INSERT INTO TFPFAI (CODTAB, TIPOTAB, REFERENCIA, LIMFAIXA, DESCRTAB) VALUES (8114, 'P', DATE '2026-01-01', 1000, 'Faixas 8114')");
        // The shared prefix ends in ", ", so every request must append at least one key. The read
        // calls add "x": 0 only to close the object.
        String plano = "{\"CODEMP\": 8114, \"CODFUNC\": 1, \"SEQUENCIA\": 0, \"CODCONVENIO\": 8114, \"REFERENCIA\": \"01/02/2026\", ";

        // adicao links the plan with band 1, a participation of 50 and table 8114.
        service("FuncionariosSP.saveUpdateDeletePlanAndValues", plano + "\"operacao\": \"adicao\", \"planoSaude\": [{\"CODFAIXA\": 1, \"PARTICIPACAO\": \"50\", \"TIPSELECIONADO\": 8114}]}");
        // adicaoValores adds a value of 180.5 for payroll type N to the plan linked by the call
        // above, so the two calls must run in this order.
        service("FuncionariosSP.saveUpdateDeletePlanAndValues", plano + "\"operacao\": \"adicaoValores\", \"planoSaude\": [{\"VALOR\": \"180.5\", \"TIPFOLHA\": \"N\"}]}");

        JsonObject vinculo = service("FuncionariosSP.getConvenioVinculado", plano + "\"x\": 0}").getAsJsonArray("convenioVinculado").get(0).getAsJsonObject();
        assertEquals("Saude 8114", vinculo.get("RAZAOSOCIAL").getAsString());
        assertEquals("Faixas 8114", vinculo.get("DESCRTAB").getAsString());
        assertEquals("180.5", service("FuncionariosSP.getValoresPlanoSaude", plano + "\"x\": 0}").getAsJsonArray("valoresPlanSaude")
                .get(0).getAsJsonObject().get("VALOR").getAsString());
        assertEquals("N", service("FuncionariosSP.getValoresPlanSaudeSelecionado", plano + "\"x\": 0}").getAsJsonArray("valoresPlanSaude")
                .get(0).getAsJsonObject().get("TIPFOLHA").getAsString());
        assertTrue(service("FuncionariosSP.getTabelaDeFaixas", "{}").toString().contains("Faixas 8114"));
    }

    @Test
    void internshipDataIsSavedAndRead() throws Throwable {
        funcionario(8115, "Jo Estagio");
        // The internship data is added with text values; VLRBOLSA "1200" comes back unchanged as
        // text.
        service("FuncionariosSP.confirmaAlteracaoEstagio", req(8115, ", \"OPERACAO\": \"adicao\", \"DADOS\": {\"AREAATUACAO\": \"Financeiro\","
                + " \"NMRAZAOINSTENS\": \"Faculdade X\", \"VLRBOLSA\": \"1200\", \"DTPREVTERM\": \"31/12/2027\"}"));

        JsonObject est = service("FuncionariosSP.getFuncEstagiario", req(8115, "")).getAsJsonArray("estagiario").get(0).getAsJsonObject();
        assertEquals("Faculdade X", est.get("NMRAZAOINSTENS").getAsString());
        assertEquals("1200", est.get("VLRBOLSA").getAsString());
        // the employee's bond (VINCULO 10) is not the internship bond 2
        assertFalse(service("FuncionariosSP.confereEhEstagiario", req(8115, "")).getAsJsonObject("estagiario").get("ehEstagiario").getAsBoolean());
    }

    @Test
    void otherEmployersPayAreKeptPerEmployee() throws Throwable {
        funcionario(8116, "Lu Duas");
        // The save creates sequence 1. The update then finds it by SEQUENCIA, changes the category
        // from 101 to 103 and sets the dismissal date.
        service("FuncionariosSP.saveInfoTFPROE", req(8116, ", \"INDMV\": 1, \"CGCCPF\": \"11222333000181\", \"CODCATEG\": 101"));
        service("FuncionariosSP.updateInfoTFPROE", req(8116, ", \"SEQUENCIA\": 1, \"INDMV\": 1, \"CGCCPF\": \"11222333000181\", \"CODCATEG\": 103, \"DTDEM\": \"30/11/2026\""));

        JsonObject roe = service("FuncionariosSP.getInfoTFPROE", req(8116, "")).getAsJsonArray("registros").get(0).getAsJsonObject();
        assertEquals(103, roe.get("CODCATEG").getAsInt());
        assertEquals("30/11/2026", roe.get("DTDEM").getAsString());
        // DEPARTAMENTO is resolved from the employee's department, since no department is sent
        // with the record.
        assertEquals("Pessoal 8116", roe.get("DEPARTAMENTO").getAsString());
        // Deleting sequence 1 leaves the employee with no record.
        service("FuncionariosSP.deleteInfoTFPROE", req(8116, ", \"SEQUENCIA\": 1"));
        assertEquals(0, service("FuncionariosSP.getInfoTFPROE", req(8116, "")).getAsJsonArray("registros").size());
    }

    @Test
    void workloadHistoryMovesTheCurrentWorkload() throws Throwable {
        funcionario(8117, "Mel Turno");
        update("INSERT INTO TFPCGH (CODCARGAHOR, DESCRCARGAHOR) VALUES (8117, 'Comercial 8117')");
        update("INSERT INTO TFPCGH (CODCARGAHOR, DESCRCARGAHOR) VALUES (8118, 'Meio periodo 8118')");
        // Two workload changes on different dates; the later one must become the employee's
        // current workload on TFPFUN.
        service("FuncionariosSP.saveOrUpdateCargaHistorica", req(8117, ", \"MODO\": \"adicao\", \"DHALTER\": \"01/03/2020\", \"CODCARGAHOR\": 8117"));
        service("FuncionariosSP.saveOrUpdateCargaHistorica", req(8117, ", \"MODO\": \"adicao\", \"DHALTER\": \"01/06/2024\", \"CODCARGAHOR\": 8118"));
        // The history lists the newest change first.
        assertEquals("[Meio periodo 8118, Comercial 8117]",
                nomes(service("FuncionariosSP.getHistoricoCargaHoraria", req(8117, "")).getAsJsonArray("historicoCargaHoraria"), "DESCRCARGAHOR"));
        assertEquals(8118, cargaHoraria(8117));

        // Deleting the newest change brings TFPFUN back to the previous workload.
        service("FuncionariosSP.excluiCargaHoraria", req(8117, ", \"CODCARGAHOR\": 8118, \"DHALTER\": \"01/06/2024\""));
        assertEquals(8117, cargaHoraria(8117));
    }

    /**
     * Reads the current workload on TFPFUN for the company's single employee.
     */
    private static int cargaHoraria(int codEmp) throws Exception {
        return ((Number) query("SELECT CODCARGAHOR FROM TFPFUN WHERE CODEMP = :E", "E", codEmp).get(0).get("CODCARGAHOR")).intValue();
    }

    @Test
    void workloadHistoryRowWithoutRestDateIsEdited() throws Throwable {
        funcionario(8147, "Lia Turno");
        update("INSERT INTO TFPCGH (CODCARGAHOR, DESCRCARGAHOR) VALUES (8147, 'Comercial 8147')");
        update("INSERT INTO TFPCGH (CODCARGAHOR, DESCRCARGAHOR) VALUES (8148, 'Meio periodo 8148')");
        service("FuncionariosSP.saveOrUpdateCargaHistorica", req(8147, ", \"MODO\": \"adicao\", \"DHALTER\": \"01/03/2020\", \"CODCARGAHOR\": 8147"));
        // The edit finds the row by OLDDHALTER and OLDCODCARGAHOR. Keeping the date and changing
        // only the workload must replace that row, so the history ends with one entry instead of
        // two.
        service("FuncionariosSP.saveOrUpdateCargaHistorica", req(8147, ", \"MODO\": \"edicao\", \"OLDDHALTER\": \"01/03/2020\", \"OLDCODCARGAHOR\": 8147,"
                + " \"DHALTER\": \"01/03/2020\", \"CODCARGAHOR\": 8148"));
        assertEquals("[Meio periodo 8148]",
                nomes(service("FuncionariosSP.getHistoricoCargaHoraria", req(8147, "")).getAsJsonArray("historicoCargaHoraria"), "DESCRCARGAHOR"));
    }

    @Test
    void workloadOnADateAlreadyRecordedGetsTheErrorAnswer() throws Throwable {
        funcionario(8118, "Nei Turno");
        // The same request is sent twice: the first call adds the record and the second meets a
        // record already on that date.
        String pedido = req(8118, ", \"MODO\": \"adicao\", \"DHALTER\": \"01/03/2020\", \"CODCARGAHOR\": 8117");
        service("FuncionariosSP.saveOrUpdateCargaHistorica", pedido);
        JsonObject answer = service("FuncionariosSP.saveOrUpdateCargaHistorica", pedido);
        assertTrue(answer.get("errorMsg").getAsString().contains("Já existe um registro para a data informada."), answer.toString());
    }

    @Test
    void portalAccessIsCheckedAndRemoved() throws Throwable {
        // A portal login row for this CPF is what makes temAcessoAoPortal true.
        update("INSERT INTO TFPLRH (CPF, SENHA) VALUES ('81190000001', 'x')");
        assertTrue(service("FuncionariosSP.temAcessoAoPortalRH", "{\"cpf\": \"81190000001\"}").getAsJsonObject("temAcessoAoPortal")
                .get("temAcessoAoPortal").getAsBoolean());
        service("FuncionariosSP.removerUsuarioPortalRH", "{\"cpf\": \"81190000001\"}");
        assertFalse(service("FuncionariosSP.temAcessoAoPortalRH", "{\"cpf\": \"81190000001\"}").getAsJsonObject("temAcessoAoPortal")
                .get("temAcessoAoPortal").getAsBoolean());
    }

    @Test
    void removingAPortalUserThatDoesNotExistGetsTheErrorAnswer() throws Throwable {
        JsonObject answer = service("FuncionariosSP.removerUsuarioPortalRH", "{\"cpf\": \"81190000002\"}");
        // No portal login exists for this CPF, and the message ends with the CPF that was sent.
        assertEquals("Não existe usuário cadastrado no Portal RH com o CPF: 81190000002", answer.get("errorMsg").getAsString());
    }

    /** A one-band report listing the rows of its query's first column, stored as the system's reports are. */
    private static void relatorio(int nurfe, String descricao, String consulta, String campo) throws Exception {
        // Builds a one-band report on an A4 page of 595 by 842 points. The query text goes into a
        // CDATA block unchanged. The CODEMP, CODFUNC and QUERY_STRING parameters are declared for
        // the service to fill, and the single field is printed once per row.
        String jrxml = "<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\" name=\"r" + nurfe + "\" pageWidth=\"595\""
                + " pageHeight=\"842\" columnWidth=\"555\" leftMargin=\"20\" rightMargin=\"20\" topMargin=\"20\" bottomMargin=\"20\">"
                + "<parameter name=\"CODEMP\" class=\"java.math.BigDecimal\"/><parameter name=\"CODFUNC\" class=\"java.math.BigDecimal\"/>"
                + "<parameter name=\"QUERY_STRING\" class=\"java.lang.String\"/><queryString><![CDATA[" + consulta + "]]></queryString>"
                + "<field name=\"" + campo + "\" class=\"java.lang.String\"/><detail><band height=\"20\"><textField>"
                + "<reportElement x=\"0\" y=\"0\" width=\"555\" height=\"20\"/><textFieldExpression><![CDATA[$F{" + campo + "}]]>"
                + "</textFieldExpression></textField></band></detail></jasperReport>";
        // TSIRFE holds the report's number and description. TSIRFA holds the source as UTF-8
        // bytes, with file name r<number>.jrxml and sequence 1.
        update("INSERT INTO TSIRFE (NURFE, DESCRICAO) VALUES (:N, :D)", "N", nurfe, "D", descricao);
        update("INSERT INTO TSIRFA (NURFE, SEQUENCIA, NOME, ARQUIVOBIN) VALUES (:N, 1, :A, :B)", "N", nurfe, "A", "r" + nurfe + ".jrxml",
                "B", jrxml.getBytes(StandardCharsets.UTF_8));
    }

    /** Points the reports' working folder at a temporary one for the run of the block. */
    private static void comPastaDeRelatorios(Block block) throws Throwable {
        File pasta = Files.createTempDirectory("relatorios").toFile();
        // The folder path is stored with a trailing separator, as the prefix for the files
        // rendered while the block runs.
        update("INSERT INTO TSIPAR (CHAVE, TIPO, TEXTO, CODUSU) VALUES ('FPPASTAPADRAO', 'T', :P, 0)", "P", pasta.getPath() + File.separator);
        try {
            block.run();
        } finally {
            update("DELETE FROM TSIPAR WHERE CHAVE = 'FPPASTAPADRAO'");
            for (File f : pasta.listFiles()) {
                f.delete();
            }
            pasta.delete();
        }
    }

    private interface Block {
        /**
         * Like Runnable but allowed to throw, so the lambdas can call service and the assertions
         * directly.
         */
        void run() throws Throwable;
    }

    private static String texto(byte[] pdf) throws Exception {
        // Extracts all text from the PDF bytes; try-with-resources closes the document.
        try (PDDocument doc = PDDocument.load(new ByteArrayInputStream(pdf))) {
            return new PDFTextStripper().getText(doc);
        }
    }

    private static String textoDataUri(String dataUri) throws Exception {
        // Keeps what follows the first comma of a data URI and decodes it as base64. With no
        // comma, indexOf gives -1, so the whole string is decoded.
        return texto(Base64.getDecoder().decode(dataUri.substring(dataUri.indexOf(',') + 1)));
    }

    @Test
    void employeeReportsAreListedRenderedAndDownloaded() throws Throwable {
        funcionario(8119, "Olga Ficha");
        // Report 8119 prints the employee's name, so any PDF rendered for this employee must
        // contain it.
        relatorio(8119, "Ficha 8119", "SELECT NOMEFUNC FROM TFPFUN WHERE CODEMP = $P{CODEMP} AND CODFUNC = $P{CODFUNC}", "NOMEFUNC");
        // FPRELATFUNC lists the report numbers offered for employees. It is removed right after
        // the listing check.
        update("INSERT INTO TSIPAR (CHAVE, TIPO, TEXTO, CODUSU) VALUES ('FPRELATFUNC', 'T', '8119', 0)");
        try {
            assertTrue(service("FuncionariosSP.getRelatoriosFunc", "{}").toString().contains("Ficha 8119"));
        } finally {
            update("DELETE FROM TSIPAR WHERE CHAVE = 'FPRELATFUNC'");
        }
        comPastaDeRelatorios(() -> {
            // The codes are sent as strings here, and the PDF comes back as a data URI under pdf.
            JsonObject pdf = service("FuncionariosSP.getRelatorioFun", "{\"NURFE\": \"8119\", \"CODEMP\": \"8119\", \"CODFUNC\": \"1\"}");
            assertTrue(textoDataUri(pdf.get("pdf").getAsString()).contains("Olga Ficha"));

            // One employee and one report give a zip whose entry path is "<name> -
            // <code>/<description>.pdf".
            JsonObject zip = service("FuncionariosSP.downloadRelatorios", "{\"funcionarios\": [{\"CODEMP\": \"8119\", \"CODFUNC\": \"1\","
                    + " \"NOMEFUNC\": \"Olga Ficha\"}], \"relatorios\": [{\"NURFE\": \"8119\", \"DESCRICAO\": \"Ficha\"}]}");
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(
                    Base64.getDecoder().decode(zip.getAsJsonObject("retorno").get("file64").getAsString())))) {
                // Only the first entry is read, because one employee and one report make one file.
                ZipEntry entry = in.getNextEntry();
                assertEquals("Olga Ficha - 1/Ficha.pdf", entry.getName());
                assertTrue(texto(in.readAllBytes()).contains("Olga Ficha"));
            }
        });
    }

    /** baixaRelatorios writes its PDFs beside a "Relatorios_" folder of the working directory whatever FPPASTAPADRAO says. */
    @Test
    void chosenReportsAreZippedWithTheirMergedFile() throws Throwable {
        funcionario(8133, "Sara Baixa");
        String consulta = "SELECT NOMEFUNC FROM TFPFUN WHERE CODEMP = $P{CODEMP} AND CODFUNC = $P{CODFUNC}";
        relatorio(8133, "Ficha 8133", consulta, "NOMEFUNC");
        relatorio(8134, "Recibo 8134", consulta, "NOMEFUNC");
        try {
            comPastaDeRelatorios(() -> {
                // Two reports go in one request: the first carries an empty params object and the
                // second has no params key at all. Both must render.
                JsonObject zip = service("FuncionariosSP.baixaRelatorios", "{\"CODEMP\": \"8133\", \"CODFUNC\": \"1\", \"RELATS\": [8133, 8134],"
                        + " \"PARAMSRELATS\": [{\"relat\": 8133, \"params\": {}}, {\"relat\": 8134}]}").getAsJsonObject("retorno");
                StringBuilder nomes = new StringBuilder();
                try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(zip.get("file64").getAsString())))) {
                    // Every entry, the merged file included, must contain the employee's name. The
                    // entry names are collected in zip order.
                    for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                        String texto = texto(in.readAllBytes());
                        nomes.append(entry.getName()).append(';');
                        assertTrue(texto.contains("Sara Baixa"), entry.getName() + ": " + texto);
                    }
                }
                // One PDF per report in request order, each named "Relatorios_" plus the report
                // description, with the merged file last.
                assertEquals("Relatorios_Ficha 8133.pdf;Relatorios_Recibo 8134.pdf;Relatorios_RELATORIOS_ARQUIVO_UNICO.pdf;", nomes.toString());
            });
        } finally {
            // Removes the files the call left in the working directory, whether or not the
            // assertions passed.
            for (File f : new File(".").getAbsoluteFile().listFiles((dir, nome) -> nome.startsWith("Relatorios_"))) {
                f.delete();
            }
        }
    }

    @Test
    void reportsForDigitalSignatureAreRenderedListedAndRemoved() throws Throwable {
        funcionario(8120, "Paulo Assina");
        relatorio(8120, "Contrato 8120", "SELECT NOMEFUNC FROM TFPFUN WHERE CODEMP = $P{CODEMP} AND CODFUNC = $P{CODFUNC}", "NOMEFUNC");
        String func = "{\"codEmp\": 8120, \"codFunc\": 1";
        // Rendering and storing happen inside the temporary folder; the stored documents are read
        // afterwards without it.
        comPastaDeRelatorios(() -> service("FuncionariosSP.incluiRelatorioParaAssinaturaDigital", func + ", \"RELATS\": [8120]}"));

        // FILENAME carries the report description, and ID identifies the stored document.
        JsonObject doc = service("FuncionariosSP.getRelatoriosParaAssinatura", func + "}").getAsJsonArray("relatorios").get(0).getAsJsonObject();
        assertEquals("Contrato 8120", doc.get("FILENAME").getAsString());
        // NURFE here carries the stored document's ID, not the report number.
        JsonObject assinado = service("FuncionariosSP.getRelatorioAssinado", "{\"NURFE\": \"" + doc.get("ID").getAsString() + "\", \"CODEMP\": \"8120\", \"CODFUNC\": \"1\"}");
        assertTrue(textoDataUri(assinado.get("pdf").getAsString()).contains("Paulo Assina"));
        // Removal takes the selected IDs, after which nothing is left waiting for signature.
        service("FuncionariosSP.removeRelatoriosAssinaturaDigital", func + ", \"listaSelecionados\": [{\"ID\": " + doc.get("ID") + "}]}");
        assertEquals(0, service("FuncionariosSP.getRelatoriosParaAssinatura", func + "}").getAsJsonArray("relatorios").size());
    }

    @Test
    void pendingESocialItemsAreListedAndPrinted() throws Throwable {
        funcionario(8121, "Quim Pendente");
        // FILTRO is a SQL fragment added to the service's query on alias probs, narrowing it to
        // company 8121. The employee was saved without a PIS, which is its first pending item.
        JsonObject lista = service("FuncionariosSP.getPendenciasFuncsEsocial", "{\"FILTRO\": \" AND probs.codemp=8121 \", \"jsonInfo\": {}}");
        assertEquals("PIS não informado.", lista.getAsJsonArray("pendencias").get(0).getAsJsonObject().get("OBS").getAsString(), lista.toString());

        // The report's whole query is $P!{QUERY_STRING}, so the SQL comes from the service and the
        // report prints its OBS column.
        relatorio(8121, "Pendencias 8121", "$P!{QUERY_STRING}", "OBS");
        // FPRELPENESOCIAL points at report 8121 through its integer value, and the finally block
        // below removes it.
        update("INSERT INTO TSIPAR (CHAVE, TIPO, INTEIRO, CODUSU) VALUES ('FPRELPENESOCIAL', 'I', 8121, 0)");
        try {
            comPastaDeRelatorios(() -> {
                JsonObject rel = service("FuncionariosSP.gerarRelatorioPendenciasESocial", "{\"isAllUsers\": false, \"params\": {\"codemp\": 8121, \"codfunc\": 1}}");
                assertTrue(textoDataUri(rel.getAsJsonObject("relatorio").get("base64").getAsString()).contains("PIS não informado."), rel.toString());
            });
        } finally {
            update("DELETE FROM TSIPAR WHERE CHAVE = 'FPRELPENESOCIAL'");
        }
    }

    @Test
    void pendingESocialReportWithoutTheEmployeeGetsTheErrorAnswer() throws Throwable {
        JsonObject answer = service("FuncionariosSP.gerarRelatorioPendenciasESocial", "{\"isAllUsers\": false, \"params\": {}}");
        // With neither codemp nor codfunc in params, the service answers with this exceptionMsg.
        assertEquals("Erro ao processar os parâmetros da requisição, verifique se o funcionário é válido!", answer.get("exceptionMsg").getAsString());
    }

    @Test
    void userScreenSettingsAreSavedAndRead() throws Throwable {
        // Both the columns and the selected reports are saved and read back as JSON arrays in the
        // same order.
        service("FuncionariosSP.saveConfiguration", "{\"colunas\": [\"NOMEFUNC\", \"CPF\"]}");
        assertEquals("[\"NOMEFUNC\",\"CPF\"]", service("FuncionariosSP.getConfiguration", "{}").get("colunas").toString());
        service("FuncionariosSP.setRelatoriosSelecionados", "{\"relatoriosSelecionados\": [8119, 8120]}");
        assertEquals("[8119,8120]", service("FuncionariosSP.getRelatoriosSelecionados", "{}").get("relatoriosSelecionados").toString());
    }

    @Test
    void eSocialRecordsOfTheEmployeeAreReadAndDated() throws Throwable {
        funcionario(8122, "Rita Social");
        // MERGE keeps a single S-2205 type row whatever other tests inserted, since H2 updates the
        // row by TIPOEVENTO when it already exists.
        update("MERGE INTO TFPEVT (TIPOEVENTO, DESCRTIPOEVENTO) KEY (TIPOEVENTO) VALUES ('S-2205', 'Alteração cadastral')");
        // A sent S-2205 record with receipt R8122. DATACHANGE names the changed field, which
        // getAlteracoesEventoESocial returns.
        update("INSERT INTO TFPS2205 (CHAVE, CODEMP, DTREF, SEQUENCIA, TPAMB, STATUS, ACAO, NRORECIBO, DHINC, DTALTERACAO, DATACHANGE)"
                + " VALUES ('8122:1', 8122, DATE '2026-11-01', 1, 'P', 'F', 'A', 'R8122', TIMESTAMP '2026-11-02 10:00:00', TIMESTAMP '2026-11-02 10:00:00', 'NOMEFUNC')");
        // A queued S-2206 for the same key; this is the row existeEvento2206 finds.
        update("INSERT INTO EVTFILA (CODEMP, REFERENCIA, SEQUENCIA, TIPOEVENTO, CHAVE, TPAMB, SEQEVENTO, SITUACAO) VALUES (8122, DATE '2026-11-01', 1, 'S-2206', '8122:1', 1, 1, 'F')");

        // The event description comes from TFPEVT, matched by event type.
        JsonObject enviado = service("FuncionariosSP.getDadosEnviadosESocial", req(8122, "")).getAsJsonArray("eventos").get(0).getAsJsonObject();
        assertEquals("Alteração cadastral", enviado.get("DESCRICAO").getAsString());
        assertEquals("R8122", enviado.get("NRORECIBO").getAsString());
        assertEquals("NOMEFUNC", service("FuncionariosSP.getAlteracoesEventoESocial", req(8122, ", \"EVENTO\": \"S-2205\", \"DTREF\": \"01/11/2026\", \"SEQUENCIA\": 1"))
                .getAsJsonArray("alteracoes").get(0).getAsJsonObject().get("DATACHANGE").getAsString());
        assertTrue(service("FuncionariosSP.existeEvento2206", "{\"codEmp\": \"8122\", \"codFunc\": \"1\", \"dtRef\": \"15/11/2026\"}").get("existeEvento2206").getAsBoolean());
        assertTrue(service("FuncionariosSP.getPrimeiroEventoNaReferencia", req(8122, ", \"DTALTER\": \"01/11/2026\", \"EVENTO\": \"2\""))
                .getAsJsonObject("result").get("primeiroEventoNaReferencia").getAsBoolean());

        // atualizaEsocial2205 sets DTESOCIAL2205 from dtAlter. doGeraESocialFuncionario with
        // evento 2 sets DTESOCIAL2206 and stores descAlt as DSCALT.
        service("FuncionariosSP.atualizaEsocial2205", "{\"codEmp\": 8122, \"codFunc\": 1, \"dtAlter\": \"01/12/2026\"}");
        service("FuncionariosSP.doGeraESocialFuncionario", "{\"funcionario\": {\"CODEMP\": 8122, \"CODFUNC\": 1}, \"eSocial\": {\"evento\": 2,"
                + " \"dtAlter\": \"10/12/2026\", \"indRetif\": 1, \"descAlt\": \"Mudança de cargo\", \"eh2200\": false, \"codCategoria\": 101}}");
        Map<String, Object> fun = query("SELECT DTESOCIAL2205, DTESOCIAL2206, DSCALT FROM TFPFUN WHERE CODEMP = 8122").get(0);
        // Only the first ten characters, the date part, are compared, whatever time part the
        // column prints.
        assertEquals("2026-12-01", fun.get("DTESOCIAL2205").toString().substring(0, 10));
        assertEquals("2026-12-10", fun.get("DTESOCIAL2206").toString().substring(0, 10));
        assertEquals("Mudança de cargo", fun.get("DSCALT"));
    }

    @Test
    void workEnvironmentRisksAndProtectiveEquipment() throws Throwable {
        funcionario(8123, "Saulo Fabrica");
        // The environment, the risk factor and the protective equipment are each linked to
        // employee 1. The equipment is linked through risk factor 8123, which getDadosEPIs later
        // receives as CODFATRISCO.
        update("INSERT INTO TFPAMB (CODAMB, NMAMB) VALUES (8123, 'Fabrica 8123')");
        update("INSERT INTO TFPAMF (CODEMP, CODFUNC, CODAMB, DTINICONDICAO) VALUES (8123, 1, 8123, DATE '2020-03-01')");
        update("INSERT INTO TFPFTR (CODFATRISCO, DESCRFATRISCO) VALUES (8123, 'Ruido 8123')");
        update("INSERT INTO TFPFTRF (CODEMP, CODFUNC, CODFATRISCO, INTCONC, UTILIZAEPI) VALUES (8123, 1, 8123, 85, 2)");
        update("INSERT INTO TFPEP (CODEP, DSCEP) VALUES (8123, 'Protetor auricular 8123')");
        update("INSERT INTO TFPEPIF (CODEMP, CODFUNC, CODFATRISCO, CAEPI, CODEP, EFICACIAEPI) VALUES (8123, 1, 8123, '12345', 8123, 'S')");

        JsonObject amb = service("FuncionariosSP.getInfoAmbTrabalho", req(8123, ""));
        assertEquals("Fabrica 8123", amb.getAsJsonObject("dadosAmbiente").get("NMAMB").getAsString());
        assertEquals("Ruido 8123", amb.getAsJsonArray("dadosFatorRisco").get(0).getAsJsonObject().get("DESCRFATRISCO").getAsString());
        // CODFATRISCO is sent as a string and selects the equipment of that risk factor.
        JsonObject epi = service("FuncionariosSP.getDadosEPIs", req(8123, ", \"CODFATRISCO\": \"8123\"")).getAsJsonArray("epis").get(0).getAsJsonObject();
        assertEquals("Protetor auricular 8123", epi.get("DSCEP").getAsString());
        assertEquals("12345", epi.get("CAEPI").getAsString());
    }

    @Test
    void salaryHistoryAndReductions() throws Throwable {
        funcionario(8124, "Tina Historia");
        // One salary history entry and one closed reduction, with STATUS F and an end date.
        update("INSERT INTO TFPHFU (CODEMP, CODFUNC, REFERENCIA, TIPSAL, SALBASE, CODDEP, CODCARGO) VALUES (8124, 1, DATE '2020-03-01', '1', 3000, 8124, 8124)");
        update("INSERT INTO TFPFCPU (NUFCPU, CODEMP, CODFUNC, SEQCPU, DTINICIO, DTFIM, SALBASE, SALBASERED, PERREDCPU, STATUS)"
                + " VALUES (8124, 8124, 1, 1, DATE '2020-04-01', DATE '2020-06-30', 3000, 2250, 25, 'F')");

        assertEquals(3000, service("FuncionariosSP.getHistoricoFuncionario", req(8124, "")).getAsJsonArray("historico").get(0).getAsJsonObject().get("SALBASE").getAsInt());
        // The complete history entry is picked by its reference date.
        assertEquals(8124, service("FuncionariosSP.getHistoricoFuncionarioCompleto", req(8124, ", \"REFERENCIA\": \"01/03/2020\""))
                .getAsJsonObject("historico").get("CODCARGO").getAsInt());
        JsonObject red = service("FuncionariosSP.getHistoricoReducoes", req(8124, "")).getAsJsonArray("historico").get(0).getAsJsonObject();
        assertEquals(2250, red.get("SALBASERED").getAsInt());
        // Dates come back as day/month/year text.
        assertEquals("30/06/2020", red.get("DTFIM").getAsString());
    }

    /** A reduction without end date whose percentage changes reduces the salary and updates its history. */
    @Test
    void editingAnOpenEndedReductionReducesTheSalaryAndKeepsItsHistory() throws Throwable {
        funcionario(8149, "Lia Reducao");
        // The employee is under a 25 percent reduction: SALBASECPU 3000 is the salary before it,
        // and SALBASE 2250 = 3000 × 0.75. The TFPFCPU row below is open, with STATUS O and no
        // DTFIM.
        update("UPDATE TFPFUN SET PERREDCPU = 25, AJUDACOMP = 'N', SUSPCONTRATO = 'N', DTINICIORED = DATE '2026-04-01', SALBASECPU = 3000,"
                + " SALBASE = 2250 WHERE CODEMP = 8149 AND CODFUNC = 1");
        update("INSERT INTO TFPFCPU (NUFCPU, CODEMP, CODFUNC, DTINICIO, SALBASE, SALBASERED, PERREDCPU, AJUDACOMP, SUSPCONTRATO, STATUS)"
                + " VALUES (8149, 8149, 1, DATE '2026-04-01', 3000, 2250, 25, 'N', 'N', 'O')");

        // Raising PERREDCPU to 50 must give 3000 × 0.50 = 1500, worked from SALBASECPU even though
        // SALBASE is sent still at 2250. Halving 2250 instead would give 1125.
        JsonObject saved = service("FuncionariosSP.saveCadastroFuncionario", "{\"operacao\": \"edicao\", \"persistOpt\": {}, \"listaDpds\": [],"
                + " \"funcionario\": {\"CODEMP\": 8149, \"CODFUNC\": 1, \"MATRICULA\": 1, \"NOMEFUNC\": \"Lia Reducao\", \"CPF\": \"81490000001\","
                + " \"EMAIL\": \"f8149@exemplo.com\", \"SEXO\": \"F\", \"DTNASC\": \"01/02/1990\", \"DTADM\": \"01/03/2020\", \"SITUACAO\": \"1\","
                + " \"VINCULO\": 10, \"CODCATEGESOCIAL\": 101, \"SALBASE\": \"2250\", \"CODDEP\": 8149, \"CODCARGO\": 8149, \"PERREDCPU\": \"50\","
                + " \"AJUDACOMP\": \"N\", \"SUSPCONTRATO\": \"N\", \"DTINICIORED\": \"01/04/2026\", \"SALBASECPU\": \"3000\", \"HORASSEMCPU\": \"44\"}}");
        assertEquals("SUCCESS", saved.get("result").getAsString(), saved.toString());

        assertEquals(1500, ((Number) query("SELECT SALBASE FROM TFPFUN WHERE CODEMP = 8149 AND CODFUNC = 1").get(0).get("SALBASE")).intValue());
        // The reduction history row must show the new percentage and the new reduced salary.
        Map<String, Object> historico = query("SELECT PERREDCPU, SALBASERED FROM TFPFCPU WHERE CODEMP = 8149").get(0);
        assertEquals(50, ((Number) historico.get("PERREDCPU")).intValue());
        assertEquals(1500, ((Number) historico.get("SALBASERED")).intValue());
    }

    @Test
    void registryLookupsOfTheEmployeeForm() throws Throwable {
        // A leave code containing letters; the AfterAll hook removes it.
        update("INSERT INTO TFPAFA (CODAFAST, DESCRAFAST, TIPTAB) VALUES ('X8125', 'Licenca 8125', 'C')");
        update("INSERT INTO TFPCTG (CODCATEGESOCIAL, DESCRCATEGESOCIAL) VALUES (8125, 'Categoria 8125')");
        update("INSERT INTO TSIPAI (CODPAIS, DESCRICAO) VALUES (8125, 'Pais 8125')");
        // Seeds country 8125, a state in it and a city in that state. getPaisNascimentoFunc
        // follows the birth city up to the country, and getLocalTrabalhoFunc reads the company's
        // city.
        update("INSERT INTO TSIUFS (CODUF, UF, CODPAIS) VALUES (8125, 'SP', 8125)");
        update("INSERT INTO TSICID (CODCID, NOMECID, UF) VALUES (8125, 'Cidade 8125', 8125)");
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, CODCID) VALUES (8125, 'Empresa 8125', 8125)");
        // A preliminary registration, later found by company, CPF and admission date.
        update("INSERT INTO TFPRGPR (CODREGPRELIMINAR, CODEMP, NOMEFUNC, CPF, DTADM) VALUES (8125, 8125, 'Uma Previa', '81250000001', DATE '2026-12-01')");

        assertTrue(service("FuncionariosSP.getCodigosAfastamento", "{}").getAsJsonArray("codAfasCausa").toString().contains("X8125 - Licenca 8125"));
        assertTrue(service("FuncionariosSP.getCategoriasESocial", "{}").toString().contains("8125 - Categoria 8125"));
        assertEquals(8125, service("FuncionariosSP.getPaisNascimentoFunc", "{\"CIDNASC\": 8125}").getAsJsonObject("paisNascimento").get("CODPAISNAC").getAsInt());
        assertEquals(8125, service("FuncionariosSP.getLocalTrabalhoFunc", "{\"CODEMP\": 8125}").getAsJsonObject("localDeTrabalho").get("CODCIDTRAB").getAsInt());
        // the partner goes again: queries joining every partner by CGC_CPF (the GPS guide's) would meet its 11-digit CPF,
        // which H2 cannot turn into the number NVL(CGC_CPF, 0) makes of it
        update("INSERT INTO TGFPAR (CODPARC, NOMEPARC, CGC_CPF) VALUES (8125, 'Parceiro 8125', '81250000001')");
        try {
            assertEquals("81250000001", service("FuncionariosSP.getCpfParceiro", "{\"CODPARC\": 8125}").getAsJsonObject("infoParceiro").get("CGC_CPF").getAsString());
        } finally {
            update("DELETE FROM TGFPAR WHERE CODPARC = 8125");
        }
        assertEquals("Uma Previa", service("FuncionariosSP.getRegistroPreliminar", "{\"CODEMP\": 8125, \"CPF\": \"81250000001\", \"DTADM\": \"01/12/2026\"}")
                .getAsJsonArray("retorno").get(0).getAsJsonObject().get("NOMEFUNC").getAsString());
    }

    @Test
    void flagsAreSetForTheChosenEmployees() throws Throwable {
        funcionario(8126, "Vera Marca");
        // Both flags go to every listed employee; BATIDAPONTO is stored in the
        // BLOQUEIABATIDAONLINE column.
        service("FuncionariosSP.alteraADERIMP927", "{\"ADERIMP927\": \"S\", \"FUNCS\": [{\"CODEMP\": 8126, \"CODFUNC\": 1}]}");
        service("FuncionariosSP.editBatidaPonto", "{\"BATIDAPONTO\": \"S\", \"FUNCS\": [{\"CODEMP\": 8126, \"CODFUNC\": 1}]}");
        Map<String, Object> fun = query("SELECT ADERIMP927, BLOQUEIABATIDAONLINE FROM TFPFUN WHERE CODEMP = 8126").get(0);
        assertEquals("S", fun.get("ADERIMP927"));
        assertEquals("S", fun.get("BLOQUEIABATIDAONLINE"));
    }

    @Test
    void tableTypesAreAddedRenamedAndListed() throws Throwable {
        // INC creates table type T8127 and EDIT renames it; the description lands in DESCRTAB of
        // TFPTTB.
        service("FuncionariosSP.editaOuIncluiTipTab", "{\"TIPTAB\": \"T8127\", \"DESCRICAO\": \"Tabela\", \"OPERACAO\": \"INC\"}");
        service("FuncionariosSP.editaOuIncluiTipTab", "{\"TIPTAB\": \"T8127\", \"DESCRICAO\": \"Tabela 8127\", \"OPERACAO\": \"EDIT\"}");
        assertEquals("Tabela 8127", query("SELECT DESCRTAB FROM TFPTTB WHERE TIPOTAB = 'T8127'").get(0).get("DESCRTAB"));
        assertTrue(service("FuncionariosSP.getItensTFPTTB", "{}").toString().contains("T8127"));
    }

    @Test
    void formSettingsComeFromParameters() throws Throwable {
        // getCodigoRelatorio reads the parameter named in docParameter and returns its integer
        // value.
        update("INSERT INTO TSIPAR (CHAVE, TIPO, INTEIRO, CODUSU) VALUES ('FPREL8128', 'I', 8128, 0)");
        update("INSERT INTO TSIPAR (CHAVE, TIPO, LOGICO, CODUSU) VALUES ('FPINCLFUNC', 'L', 'S', 0)");
        update("INSERT INTO TSIPAR (CHAVE, TIPO, LOGICO, CODUSU) VALUES ('FPASSINATDIG', 'L', 'S', 0)");
        // With GERAMATRICULA N, isMatriculaAutomatica answers false for company 8128.
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, GERAMATRICULA) VALUES (8128, 'S', 'N')");
        try {
            assertEquals(8128, service("FuncionariosSP.getCodigoRelatorio", "{\"docParameter\": \"FPREL8128\"}").getAsJsonObject("resultCod").get("codigo").getAsInt());
            assertTrue(service("FuncionariosSP.getStatusParametroAdicionarFuncionario", "{}").get("canAdd").getAsBoolean());
            assertTrue(service("FuncionariosSP.getParametroAssinarDigitalmente", "{}").get("canAddRel").getAsBoolean());
            assertFalse(service("FuncionariosSP.isMatriculaAutomatica", "{\"codEmp\": 8128}").get("isMatriculaAutomatica").getAsBoolean());
        } finally {
            update("DELETE FROM TSIPAR WHERE CHAVE IN ('FPINCLFUNC', 'FPASSINATDIG')");
        }
    }

    @Test
    void reportCodeWithoutItsParameterGetsTheErrorAnswer() throws Throwable {
        // Without docParameter, the refusal comes in exceptionMsg.
        JsonObject answer = service("FuncionariosSP.getCodigoRelatorio", "{}");
        assertEquals("Parâmetro de Relelatório não informado.", answer.get("exceptionMsg").getAsString(), answer.toString());
    }

    @Test
    void employeeIsDeletedOnceItHasNoVacationPeriods() throws Throwable {
        funcionario(8129, "Xico Sai");
        // The saved employee already has a vacation period, so deletion is refused with errorMsg.
        JsonObject recusa = service("FuncionariosSP.excluirFuncionario", "{\"funcionario\": {\"CODEMP\": 8129, \"CODFUNC\": 1}}");
        assertEquals("Funcionário não pode ser excluído: possui períodos de férias.", recusa.get("errorMsg").getAsString());

        // Once the vacation rows are gone, the same call succeeds and the employee row is removed.
        update("DELETE FROM TFPFER WHERE CODEMP = 8129");
        assertFalse(service("FuncionariosSP.excluirFuncionario", "{\"funcionario\": {\"CODEMP\": 8129, \"CODFUNC\": 1}}").get("error").getAsBoolean());
        assertEquals(0, query("SELECT 1 FROM TFPFUN WHERE CODEMP = 8129").size());
    }

    @Test
    void absenceReinstatementAndNoticeOfTheEmployee() throws Throwable {
        funcionario(8130, "Zeca Volta");
        update("UPDATE TFPFUN SET SITUACAO = 2 WHERE CODEMP = 8130");
        update("INSERT INTO TFPAFA (CODAFAST, DESCRAFAST, TIPTAB) VALUES ('F8130', 'Despedida 8130', 'F')");
        // Reinstatement 1 with FGTS leave code F8130 and a net salary of 2500.5.
        update("INSERT INTO TFPFRE (CODEMP, CODFUNC, CODREINT, DTRETORNO, DTDEM, DTREFERENCIA, AFASTFGTS, TIPFOLHA, SALLIQ, SALBRUTO)"
                + " VALUES (8130, 1, 1, DATE '2026-06-01', DATE '2026-01-31', DATE '2026-06-01', 'F8130', 'N', 2500.5, 3000)");
        update("INSERT INTO TFPTPR (CODTPR, DESCRTIPRESC, CODAFASTCAGED) VALUES (8130, 'Sem justa causa', '31')");
        // The notice uses termination type 8130, whose CODAFASTCAGED "31" comes back as codAfast.
        update("INSERT INTO TFPAVI (CODEMP, CODFUNC, SEQUENCIA, INICIATIVA, CODTPR, TIPAVISO, DTAVISO) VALUES (8130, 1, 1, 1, 8130, 1, DATE '2026-12-01')");

        assertEquals("Zeca Volta", service("FuncionariosSP.getFuncionariosAfastados", "{\"funcionarios\": [{\"codEmp\": 8130, \"codFunc\": 1}]}")
                .getAsJsonArray("funcionariosAfastados").get(0).getAsJsonObject().get("NOMEFUNC").getAsString());
        JsonObject reint = service("FuncionariosSP.getInfoReintegracao", req(8130, "")).getAsJsonObject("infoReintegracao");
        // AFASTFGTS comes back as code and description joined by " - ". SALLIQ comes back with a
        // decimal comma and two places, so 2500.5 becomes "2500,50".
        assertEquals("F8130 - Despedida 8130", reint.get("AFASTFGTS").getAsString());
        assertEquals("2500,50", reint.get("SALLIQ").getAsString());
        assertEquals("31", service("FuncionariosSP.getPopUpPdfAvisoPrevio", "{\"codEmp\": 8130, \"codFunc\": 1}").getAsJsonArray("avisoPrevio")
                .get(0).getAsJsonObject().get("codAfast").getAsString());
    }

    @Test
    void vacationsAndPayrollsOfTheEmployee() throws Throwable {
        funcionario(8131, "Ana Ferias");
        // Moves and approves the vacation row left by the employee setup. The expected return date
        // is 30 days after the leave date.
        update("UPDATE TFPFER SET REFERENCIA = DATE '2021-07-01', DTSAIDA = DATE '2021-07-05', DTPREVISTA = DATE '2021-07-05', APROVADO = 'S' WHERE CODEMP = 8131");
        // A payroll row at one reference month. getExisteFolhasFuncionario finds it when asked for
        // that month but not for the month before.
        update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA) VALUES (8131, 1, DATE '2026-11-01', 'N')");

        JsonObject ferias = service("FuncionariosSP.getRelatorioFerias", "{\"codEmp\": 8131, \"codFunc\": 1}").getAsJsonArray("feriasList").get(0).getAsJsonObject();
        assertEquals("05/07/2021", ferias.get("DTSAIDA").getAsString());
        assertEquals("04/08/2021", ferias.get("DTRETORNO").getAsString());
        assertTrue(service("FuncionariosSP.getExisteFolhasFuncionario", req(8131, ", \"DTALTER\": \"01/11/2026\"")).getAsJsonObject("result").get("possuiFolhas").getAsBoolean());
        assertFalse(service("FuncionariosSP.getExisteFolhasFuncionario", req(8131, ", \"DTALTER\": \"01/10/2026\"")).getAsJsonObject("result").get("possuiFolhas").getAsBoolean());
    }

    @Test
    void eSocialEventsAreQueuedWhileAGenerationIsRunning() throws Throwable {
        funcionario(8132, "Beto Fila");
        // The company's reference matches the generation row below, and the exclusion record is
        // expected at that same reference.
        update("UPDATE TFPEMP SET REFERENCIA = DATE '2026-12-01' WHERE CODEMP = 8132");
        update("INSERT INTO TFPS2205 (CHAVE, CODEMP, DTREF, SEQUENCIA, TPAMB, STATUS, ACAO, NRORECIBO, DHINC, DTALTERACAO)"
                + " VALUES ('8132:1', 8132, DATE '2026-11-01', 1, 'P', 'F', 'A', 'R8132', TIMESTAMP '2026-11-02 10:00:00', TIMESTAMP '2026-11-02 10:00:00')");
        // a generation in progress makes the requested events wait in the queue
        update("INSERT INTO TFPPARAMESOCIAL (CODEMP, REFERENCIA, TIPAMB, STATUS) VALUES (8132, DATE '2026-12-01', 1, 'W')");
        try {
            String fila = "SELECT EVENTO FROM TFPSPEN WHERE CHAVE = '8132:1' ORDER BY EVENTO";
            // Queues S-2200 for key 8132:1. The queue row appears later, written from another
            // thread.
            service("FuncionariosSP.gerarEventoeSocial", "{\"CODEMP\": 8132, \"CODCATEGESOCIAL\": 101, \"CHAVE\": \"8132:1\"}");
            // the service hands the events to a background thread, as the host does; each thread numbers its queue row
            // MAX(ID) + 1, so the second request waits until the first row is in
            for (int i = 0; i < 300 && query(fila).size() < 1; i++) {
                // 300 polls of 100 ms give up after about 30 seconds, and the assertion below then
                // fails.
                Thread.sleep(100);
            }
            // Removing the S-2205 date queues an S-2205 event and writes an exclusion record in
            // TFPS2205.
            service("FuncionariosSP.excluiDataEsocial", "{\"CODEMP\": 8132, \"CHAVE\": \"8132:1\", \"EVENTO\": \"S-2205\", \"TABELA\": \"TFPS2205\", \"DTESOCIAL\": \"15/11/2026\"}");
            for (int i = 0; i < 300 && query(fila).size() < 2; i++) {
                Thread.sleep(100);
            }
            // ORDER BY EVENTO fixes the list order, and so the string being compared.
            assertEquals("[{EVENTO=S-2200}, {EVENTO=S-2205}]", query(fila).toString());
        } finally {
            // The in-progress generation row is removed even when an assertion fails.
            update("DELETE FROM TFPPARAMESOCIAL WHERE CODEMP = 8132");
        }
        Map<String, Object> exclusao = query("SELECT ACAO, STATUS, NRORECIBO_ANT FROM TFPS2205 WHERE CHAVE = '8132:1' AND DTREF = DATE '2026-12-01'").get(0);
        // The exclusion record must carry ACAO E, STATUS P and the earlier receipt R8132 in
        // NRORECIBO_ANT.
        assertEquals("E P R8132", exclusao.get("ACAO") + " " + exclusao.get("STATUS") + " " + exclusao.get("NRORECIBO_ANT"));
    }
}
