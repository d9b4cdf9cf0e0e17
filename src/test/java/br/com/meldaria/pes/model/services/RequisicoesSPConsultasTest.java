/*
 * Calls the listings of RequisicoesSP, plus a few writes of parameters and table types, and checks
 * chosen fields of each JSON answer. A single setup builds company 9700 with two employees and a
 * branch 9701 with one employee. It also adds a user linked to the DP employee, a group granted
 * both companies, and the lookup rows the listings join to. Tests that need more rows insert them
 * themselves, and tests that set a TSIPAR parameter delete it in finally so later tests do not see
 * it. The static item helper, which the vacation tests also use, finds answer entries by the text
 * of a field.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.comoUsuario;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.pes.model.pessoa.tree.ReportaParaHierarquia;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The listings of RequisicoesSP that the request screens load, on company 9700. */
class RequisicoesSPConsultasTest {

    /** The entry of a list whose field has the value, or null. */
    static JsonObject item(JsonArray list, String field, String value) {
        // Returns the first match in array order. Entries that lack the field or hold JSON null
        // are skipped, and the field is compared as text, so a numeric 9700 matches "9700". A miss
        // gives null, which makes a caller's chained get throw and so fails the test.
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(field) && !o.get(field).isJsonNull() && value.equals(o.get(field).getAsString())) {
                return o;
            }
        }
        return null;
    }

    @BeforeAll
    static void empresa() throws Exception {
        // CGC holds 14 bare digits, which the company listing later returns formatted.
        update("INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL, NOMEFANTASIA, CGC) VALUES (9700, 'Req Ltda', 'Req', '11222333000181')");
        // The request-kinds test relies on PORTALAPONTO 'S' to see the time-adjustment kind;
        // REFERENCIA is the payroll month, read back as 01/11/2026.
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, REFERENCIA, PORTALAPONTO) VALUES (9700, 'S', DATE '2026-11-01', 'S')");
        update("INSERT INTO TFPCAR (CODCARGO, DESCRCARGO) VALUES (9700, 'ANALISTA')");
        update("INSERT INTO TFPDEP (CODDEP, DESCRDEP) VALUES (9700, 'FINANCEIRO')");
        // Employee 1 is the DP member (PERTENCEDP 'S'), and employee 2 is the plain employee most
        // listings are checked against; both share position and department 9700.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, PERTENCEDP, VINCULO, CODCATEGESOCIAL, CODCARGO, CODDEP, DTADM) "
                + "VALUES (9700, 1, 'Ana DP', 1, 'S', 10, 101, 9700, 9700, DATE '2020-01-01')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, CODCATEGESOCIAL, CODCARGO, CODDEP, DTADM) "
                + "VALUES (9700, 2, 'Bruno', 1, 10, 101, 9700, 9700, DATE '2021-03-01')");
        // The user named ANADP9700 is linked to employee 1, and group 9700 is then granted
        // companies 9700 and 9701, so listings run as user 9700 can cover the branch's employee.
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC) VALUES (9700, 'ANADP9700', 9700, 1)");
        update("INSERT INTO TFPUSUGRU (CODUSU, CODGRU) VALUES (9700, 9700)");
        update("INSERT INTO TFPPGE (CODGRU, CODEMP) VALUES (9700, 9700)");
        update("INSERT INTO TFPPGE (CODGRU, CODEMP) VALUES (9700, 9701)");
        update("INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL, NOMEFANTASIA) VALUES (9701, 'Req Filial', 'Filial')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, CODCARGO, CODDEP, DTADM, CPF) "
                + "VALUES (9701, 1, 'Lia Beneficio', 1, 10, 9700, 9700, DATE '2022-05-02', '97010000001')");
        // Carla is a dependent of employee 2, which gives him exactly one dependent.
        update("INSERT INTO TFPDPD (CODEMP, CODFUNC, SEQUENCIA, NOMEDEPEND, GRAUPARENTESCO, DTNASC, SEXO, CPF, SALFAM, DEPENDIRF) "
                + "VALUES (9700, 2, 1, 'CARLA', 1, DATE '2015-05-05', 'F', '97000000001', 'N', 'S')");
        update("INSERT INTO TFPTBE (CODTBE, DESCRICAO, TIPO) VALUES (9700, 'VALE TRANSPORTE', 1)");
        // Benefit 9700 belongs to company 9700, and through TFPFBE only employee 2 holds it.
        update("INSERT INTO TFPBEN (CODBEN, DESCRICAO, CODTBE, VLRPARTEEMPRESA, CODEMP) VALUES (9700, 'VT URBANO', 9700, 50, 9700)");
        update("INSERT INTO TFPFBE (CODBEN, CODEMP, CODFUNC) VALUES (9700, 9700, 2)");
        update("INSERT INTO TFPHIS (CODHISTOCOR, DESCRHISTOCOR) VALUES (9700, 'MUDANCA DE CARGO')");
        // History 9701 is a leave (AFASTAMENTO 'S') tied to reason 1, whose description the
        // leave-type listing returns.
        update("INSERT INTO TFPHIS (CODHISTOCOR, DESCRHISTOCOR, AFASTAMENTO, CODMOTAFAST) VALUES (9701, 'LICENCA MEDICA', 'S', 1)");
        // Inserts reason 1 only when it is absent, so a row already there is kept and a repeat run
        // does not fail on a duplicate.
        update("INSERT INTO TFPMTA (CODMOTAFAST, DESCRMOTAFAST) SELECT 1, 'DOENCA' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM TFPMTA WHERE CODMOTAFAST = 1)");
        update("INSERT INTO TFPCTG (CODCATEGESOCIAL, DESCRCATEGESOCIAL) VALUES (9700, 'Empregado 9700')");
    }

    @Test
    void requestKindsIncludeTimeAdjustmentWhenACompanyUsesThePortalClock() throws Throwable {
        JsonArray kinds = service("RequisicoesSP.getFiltredRequests", "{}").getAsJsonArray("requisicoes");
        assertEquals("Benefício", item(kinds, "id", "ben").get("name").getAsString());
        assertEquals("Ajuste de Ponto", item(kinds, "id", "pon").get("name").getAsString());
    }

    @Test
    void companyReferenceIsTheCompanysPayrollMonth() throws Throwable {
        JsonObject answer = service("RequisicoesSP.getReferenciaEmpresaOrigem", "{\"CODEMP\": 9700}");
        // REFERENCIA 2026-11-01 comes back as day/month/year text.
        assertEquals("01/11/2026", answer.get("referenciaEmpresa").getAsString());
    }

    @Test
    void jobChangeOccurrencesComeFromTheParameter() throws Throwable {
        // The job-change occurrence code is read from FPHISTLOTACAO with CODUSU 0, in the INTEIRO
        // column; pointing it at 9700 makes that history appear.
        update("INSERT INTO TSIPAR (CHAVE, CODUSU, INTEIRO) VALUES ('FPHISTLOTACAO', 0, 9700)");
        try {
            JsonArray values = service("RequisicoesSP.getHistoricoOcorrenciasCargo", "{}").getAsJsonArray("VALORES");
            // The value joins code and description, and the stored 'MUDANCA DE CARGO' is expected
            // as 'Mudanca de Cargo'.
            assertEquals("9700 - Mudanca de Cargo", item(values, "data", "9700").get("value").getAsString());
        } finally {
            update("DELETE FROM TSIPAR WHERE CHAVE = 'FPHISTLOTACAO' AND CODUSU = 0");
        }
    }

    @Test
    void activeCompaniesCountTheirEmployees() throws Throwable {
        // the listing reads every active company's reference month, as the host's data always has one
        update("UPDATE TFPEMP SET REFERENCIA = DATE '2026-12-01' WHERE ATIVO = 'S' AND REFERENCIA IS NULL");
        comoUsuario("9700", () -> {
            JsonObject answer = service("RequisicoesSP.loadEmpresas", "{\"listAll\": true}");
            JsonObject empresa = item(answer.getAsJsonArray("EMPRESAS"), "CODEMP", "9700");
            // QTDFUNC of 2 counts Ana and Bruno of company 9700; the count arrives as text.
            assertEquals("2", empresa.get("QTDFUNC").getAsString(), answer.toString());
            // The 14 CGC digits 11222333000181 come back grouped as 11.222.333/0001-81.
            assertEquals("11.222.333/0001-81", empresa.get("INSCRICAO").getAsString());
        });
    }

    @Test
    void employeeInfoNamesPositionAndDepartment() throws Throwable {
        JsonObject func = service("RequisicoesSP.getFuncInfo", "{\"CODEMP\": 9700, \"CODFUNC\": 2}").getAsJsonObject("funcInfo");
        // Position and department are expected with only the first letter in capitals, so
        // 'ANALISTA' becomes 'Analista'.
        assertEquals("Analista", func.get("DESCRCARGO").getAsString());
        assertEquals("Financeiro", func.get("DESCRDEP").getAsString());
    }

    @Test
    void benefitTypesAndTheirBenefits() throws Throwable {
        JsonArray tipos = service("RequisicoesSP.getTipoBeneficio", "{}").getAsJsonArray("TIPOS");
        assertEquals("VALE TRANSPORTE", item(tipos, "CODTBE", "9700").get("DESCRICAO").getAsString());
        JsonArray bens = service("RequisicoesSP.getBeneficios", "{\"CODTBE\": 9700}").getAsJsonArray("BENEFICIOS");
        // The benefit listing carries the trade name of the benefit's company, 'Req' for company
        // 9700.
        assertEquals("Req", item(bens, "CODBEN", "9700").get("NOMEFANTASIA").getAsString());
        comoUsuario("9700", () -> {
            JsonArray empresas = service("RequisicoesSP.loadEmpresasWithBeneficios", "{}").getAsJsonArray("EMPRESAS");
            assertEquals("2", item(empresas, "CODEMP", "9700").get("QTDFUNC").getAsString());
        });
    }

    @Test
    void employeesOfACompanyCountTheirDependents() throws Throwable {
        JsonObject answer = service("RequisicoesSP.getFuncionarios", "{\"CODEMP\": 9700, \"jsonInfo\": {}}");
        // Bruno has Carla, so DEPENDENTES is 1.
        assertEquals(1, item(answer.getAsJsonArray("FUNCS"), "CODFUNC", "2").get("DEPENDENTES").getAsInt(), answer.toString());
    }

    @Test
    void dependentsOfAnEmployee() throws Throwable {
        JsonArray deps = service("RequisicoesSP.getDependentes", "{\"CODEMP\": 9700, \"CODFUNC\": 2}").getAsJsonArray("DEPS");
        // Only one dependent exists, so it comes first; 'CARLA' is expected as 'Carla'.
        assertEquals("Carla", deps.get(0).getAsJsonObject().get("name").getAsString());
        assertTrue(deps.get(0).getAsJsonObject().get("enabled").getAsBoolean());
    }

    @Test
    void loggedUserOfThePayrollDepartmentIsDp() throws Throwable {
        comoUsuario("9700", () -> {
            JsonObject answer = service("RequisicoesSP.getInfoLiderOuDp", "{}");
            // The user is linked to Ana, whose PERTENCEDP is 'S', so EHDP is expected true and
            // EHLIDER false.
            assertTrue(answer.get("EHDP").getAsBoolean(), answer.toString());
            assertFalse(answer.get("EHLIDER").getAsBoolean());
        });
    }

    @Test
    void esocialCategories() throws Throwable {
        JsonArray categs = service("RequisicoesSP.getCategsESocial", "{}").getAsJsonArray("CATEGS");
        assertEquals("Empregado 9700", item(categs, "data", "9700").get("value").getAsString());
    }

    @Test
    void dpSeesTheEmployeesOfItsCompanies() throws Throwable {
        try {
            comoUsuario("9700", () -> {
                JsonObject answer = service("RequisicoesSP.carregaFuncionariosPorLiderOuDp", "{\"USUEHDP\": true, \"jsonInfo\": {}}");
                // LOGIN holds the user name from TSIUSU; unlike getFuncInfo, this listing keeps
                // the position in capitals.
                JsonObject ana = item(answer.getAsJsonArray("FUNCIONARIOS"), "LOGIN", "ANADP9700");
                assertEquals("ANALISTA", ana.get("CARGO").getAsString(), answer.toString());
            });
        } finally {
            // The service loads the process-wide reporting tree; later tests load it again with their own leaders.
            ReportaParaHierarquia.instance = null;
        }
    }

    @Test
    void departmentsForTransferAndAdmission() throws Throwable {
        JsonArray trans = service("RequisicoesSP.transLoadDepartamentos", "{}").getAsJsonArray("DEPS");
        assertEquals("FINANCEIRO", item(trans, "CODDEP", "9700").get("DESCRDEP").getAsString());
        // Admission takes the company and listAll, while transfer takes no arguments; both list
        // department 9700.
        JsonArray adm = service("RequisicoesSP.admLoadDepartamentos", "{\"CODEMP\": 9700, \"listAll\": true}").getAsJsonArray("DEPS");
        assertEquals("FINANCEIRO", item(adm, "CODDEP", "9700").get("DESCRDEP").getAsString());
    }

    @Test
    void employeesThatCanBeTransferredAndTheSelectedOnes() throws Throwable {
        JsonObject all = service("RequisicoesSP.transfGetEmployees", "{\"CODEMP\": 9700, \"SELS\": [], \"jsonInfo\": {}}");
        // With SELS empty, both employees of company 9700 come back.
        assertEquals(2, all.getAsJsonArray("FUNCS").size(), all.toString());
        JsonObject sel = service("RequisicoesSP.getSelectedTrnsEmployees",
                "{\"CODEMP\": 9700, \"FUNCS\": [{\"CODEMP\": 9700, \"CODFUNC\": 2}], \"jsonInfo\": {}}");
        // The selected list resolves the code pair 9700/2 to Bruno's name.
        assertEquals("Bruno", sel.getAsJsonArray("FUNCS").get(0).getAsJsonObject().get("NOMEFUNC").getAsString(), sel.toString());
    }

    @Test
    void leaveTypesWithTheirEsocialReason() throws Throwable {
        JsonArray tipos = service("RequisicoesSP.getTiposAfastamento", "{\"ehAfastamento\": true}").getAsJsonArray("tipos");
        // DESCESOCIAL follows history 9701 to reason 1 and its description, with 'DOENCA' expected
        // as 'Doenca'.
        assertEquals("Doenca", item(tipos, "CODHISTOCOR", "9701").get("DESCESOCIAL").getAsString());
    }

    @Test
    void onlyEmployeesWithBenefitsAreReturned() throws Throwable {
        JsonArray benefits = service("RequisicoesSP.hasBenefits",
                "{\"funcs\": [{\"CODEMP\": 9700, \"CODFUNC\": 1}, {\"CODEMP\": 9700, \"CODFUNC\": 2}]}").getAsJsonArray("benefits");
        // Only employee 2 has a TFPFBE row, so of the two employees sent, just one comes back.
        assertEquals(1, benefits.size(), benefits.toString());
        assertEquals(2, benefits.get(0).getAsJsonObject().get("CODFUNC").getAsInt());
    }

    @Test
    void medicalCertificateWithTheRecentLeaves() throws Throwable {
        // The leave runs from ten days to eight days before today, so counting both ends it lasts
        // 3 days, the DIAS_AFASTADOS checked below.
        update("INSERT INTO TFPOCO (CODEMP, CODFUNC, NUOCOR, CODHISTOCOR, DTINICOCOR, DTFINALOCOR, RECORRENTE) "
                + "VALUES (9700, 2, 9700, 9701, CURRENT_DATE - 10, CURRENT_DATE - 8, 'N')");
        // A leave request with RECORRENTE 'S' for the same employee and history, under the ID 9700
        // that the payload names, goes with RECORRENTE being expected true.
        update("INSERT INTO TFPREQAFAS (ID, CODEMP, CODFUNC, CODHISTOCOR, RECORRENTE, NUREINCID) VALUES (9700, 9700, 2, 9701, 'S', 9700)");
        JsonObject atestado = service("RequisicoesSP.getAtestadosFuncionario", "{\"CODEMP\": 9700, \"CODFUNC\": 2, \"ID\": 9700, "
                + "\"NOMEFUNC\": \"Bruno\", \"CODHISTOCOR\": 9701, \"ATESTADO\": [{\"CODEMP\": 9700, \"CODFUNC\": 2, \"NOMEFUNC\": \"BRUNO\"}]}")
                .getAsJsonObject("atestado");
        assertEquals("S", atestado.get("HASATEST").getAsString());
        assertEquals(3, atestado.getAsJsonArray("HISTORIC").get(0).getAsJsonObject().get("DIAS_AFASTADOS").getAsInt(), atestado.toString());
        assertTrue(atestado.get("RECORRENTE").getAsBoolean());
    }

    @Test
    void dismissalCausesAndEsocialReasonsForLeaves() throws Throwable {
        // Both lookup rows are inserted only when absent; the test checks that each list starts
        // with them, 6 in rais and 11 in motEsocial.
        update("INSERT INTO TFPAFA (CODAFAST, DESCRAFAST, TIPTAB) SELECT '6', 'Aposentadoria', 'R' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM TFPAFA WHERE CODAFAST = '6')");
        update("INSERT INTO TFPMTD (CODMOTDESLIG, DESCRMOTDESLIG) SELECT 11, 'Transferencia' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM TFPMTD WHERE CODMOTDESLIG = 11)");
        JsonObject answer = service("RequisicoesSP.getOpcoesAfastamento", "{}");
        assertEquals("6", answer.getAsJsonArray("rais").get(0).getAsJsonObject().get("data").getAsString(), answer.toString());
        assertEquals("11", answer.getAsJsonArray("motEsocial").get(0).getAsJsonObject().get("data").getAsString());
    }

    @Test
    void additionalEmployeeColumns() throws Throwable {
        // Two kinds of extra TFPFUN column are set up. One is described in TSICOL under table
        // number 9700, registered as TFPFUN, and its size 3 is returned as len. The other is in
        // TDDCAM with ADICIONAL 'S', and its type 'G' is returned as number.
        update("INSERT INTO TSITAB (NUTABSIS, NOMETAB) VALUES (9700, 'TFPFUN')");
        update("INSERT INTO TSICOL (NUTABSIS, CODCOLUNA, NOMECOLUNA, TIPO, TAMCAMPO, OBRIGATORIO) VALUES (9700, 'AD_CAMISA', 'Camisa', 'S', 3, 'S')");
        update("INSERT INTO TDDCAM (NOMETAB, NOMECAMPO, DESCRCAMPO, TIPCAMPO, ADICIONAL) VALUES ('TFPFUN', 'AD_SAPATO', 'Sapato', 'G', 'S')");
        JsonArray colunas = service("RequisicoesSP.getColunasAdicionais", "{}").getAsJsonArray("colunasAdc");
        assertEquals("3", item(colunas, "name", "AD_CAMISA").get("len").getAsString(), colunas.toString());
        assertEquals("number", item(colunas, "name", "AD_SAPATO").get("type").getAsString());
    }

    @Test
    void tableTypesAreAddedEditedAndListed() throws Throwable {
        // Only the rows written are checked, not the answers: R97 is added, then edited through
        // OPERACAO EDIT, and S97 is added through INC.
        service("RequisicoesSP.incluiTipTab", "{\"TIPTAB\": \"R97\", \"DESCRICAO\": \"Reajuste\"}");
        service("RequisicoesSP.editaOuIncluiTipTab", "{\"TIPTAB\": \"R97\", \"DESCRICAO\": \"Reajuste anual\", \"OPERACAO\": \"EDIT\"}");
        service("RequisicoesSP.editaOuIncluiTipTab", "{\"TIPTAB\": \"S97\", \"DESCRICAO\": \"Sindical\", \"OPERACAO\": \"INC\"}");
        assertEquals("Reajuste anual", query("SELECT DESCRTAB FROM TFPTTB WHERE TIPOTAB = 'R97'").get(0).get("DESCRTAB"));
        // No payload sends a category, yet the added row is expected with CATEGTAB 'P'.
        assertEquals("P", query("SELECT CATEGTAB FROM TFPTTB WHERE TIPOTAB = 'R97'").get(0).get("CATEGTAB"));
        JsonArray itens = service("RequisicoesSP.getItensTFPTTB", "{}").getAsJsonArray("itens");
        assertTrue(item(itens, "TIPOTAB", "S97") != null, itens.toString());
    }

    @Test
    void bonusDaysAreLimitedByTheParameter() throws Throwable {
        // A logical parameter set to 'S' under CODUSU 0; both flags of the answer are then
        // expected true.
        update("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('FPABONOLIMITADO', 0, 'L', 'S')");
        try {
            JsonObject answer = service("RequisicoesSP.checkLimitacaoAbono", "{}");
            assertTrue(answer.get("limita").getAsBoolean());
            assertTrue(answer.get("libera").getAsBoolean());
        } finally {
            update("DELETE FROM TSIPAR WHERE CHAVE = 'FPABONOLIMITADO' AND CODUSU = 0");
        }
    }

    @Test
    void dismissalTypes() throws Throwable {
        update("INSERT INTO TFPTPR (CODTPR, DESCRTIPRESC) VALUES (9700, 'DISPENSA SEM JUSTA CAUSA')");
        JsonArray tipos = service("RequisicoesSP.getTipoRescisao", "{}").getAsJsonArray("VALORES");
        // Here every word is expected capitalised, so 'DISPENSA SEM JUSTA CAUSA' becomes 'Dispensa
        // Sem Justa Causa'.
        assertEquals("Dispensa Sem Justa Causa", item(tipos, "data", "9700").get("value").getAsString());
    }

    @Test
    void stabilityAfterALeaveAndLeavesPendingAfterTheDismissalDate() throws Throwable {
        // History 9702 grants 12 months of stability, and the branch employee's occurrence of it
        // ends on 2026-12-10, after the dismissal date used below.
        update("INSERT INTO TFPHIS (CODHISTOCOR, DESCRHISTOCOR, QTDMESESESTAB, CODMOTAFAST) VALUES (9702, 'ACIDENTE DE TRABALHO', 12, 1)");
        update("INSERT INTO TFPOCO (CODEMP, CODFUNC, NUOCOR, CODHISTOCOR, DTINICOCOR, DTFINALOCOR) VALUES (9701, 1, 9702, 9702, DATE '2026-10-01', DATE '2026-12-10')");
        String funcs = "\"funcionarios\": [{\"CODEMP\": 9701, \"CODFUNCLIDERADO\": 1}]";
        JsonArray estab = service("RequisicoesSP.getEstabilidade", "{\"dataDemissao\": \"01/12/2026\", " + funcs + "}").getAsJsonArray("estabilidades");
        // The expected end is the occurrence's end, 10/12/2026, moved on by 12 months to
        // 10/12/2027.
        assertEquals("10/12/2027", estab.get(0).getAsJsonObject().get("dataFinalEstabilidade").getAsString(), estab.toString());
        JsonArray pend = service("RequisicoesSP.verificaPendenciaEsocialDataDemissao", "{\"dtLimite\": \"01/12/2026\", " + funcs + "}")
                .getAsJsonArray("funcionariosPend");
        // The occurrence still runs past the 01/12/2026 limit, so the employee is pending and
        // OCORRENCIAS holds the history's description.
        assertEquals("ACIDENTE DE TRABALHO", pend.get(0).getAsJsonObject().get("OCORRENCIAS").getAsString(), pend.toString());
    }

    @Test
    void stabilityRefusesACodeThatIsNotANumber() throws Throwable {
        JsonObject answer = service("RequisicoesSP.getEstabilidade",
                "{\"dataDemissao\": \"01/12/2026\", \"funcionarios\": [{\"CODEMP\": 9700, \"CODFUNCLIDERADO\": \"3 OR 1=1\"}]}");
        // The employee code '3 OR 1=1' is not a number, and the answer is an error carrying the
        // invalid-code message.
        assertTrue(answer.get("error").getAsBoolean());
        assertEquals("Código de empresa ou funcionário inválido.", answer.get("exceptionMsg").getAsString());
    }

    @Test
    void employeesForAMedicalCertificate() throws Throwable {
        JsonArray funcs = service("RequisicoesSP.getFuncsParaAtestado", "{\"funcionarios\": [{\"CODEMP\": 9700, \"CODFUNCLIDERADO\": 2}]}")
                .getAsJsonArray("funcionarios");
        // Bruno comes back with the trade name of his company.
        assertEquals("Bruno", funcs.get(0).getAsJsonObject().get("NOMEFUNC").getAsString(), funcs.toString());
        assertEquals("Req", funcs.get(0).getAsJsonObject().get("NOMEFANTASIA").getAsString());
    }

    @Test
    void employeesWithBenefitsAndTheirBenefits() throws Throwable {
        // Event 9702 is the deduction linked to benefit 9701 of branch 9701, which Lia holds.
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO) VALUES (9702, 'DESCONTO VT', 2)");
        update("INSERT INTO TFPBEN (CODBEN, DESCRICAO, CODTBE, CODEMP, CODEVENTO) VALUES (9701, 'VT METRO', 9700, 9701, 9702)");
        update("INSERT INTO TFPFBE (CODBEN, CODEMP, CODFUNC) VALUES (9701, 9701, 1)");
        comoUsuario("9700", () -> {
            JsonObject answer = service("RequisicoesSP.loadFuncsBeneficio", "{\"jsonInfo\": {}}");
            // User 9700 reaches branch 9701 through its group, and Lia holds one benefit, so
            // QTDBEN is 1.
            assertEquals(1, item(answer.getAsJsonArray("result"), "NOMEFUNC", "Lia Beneficio").get("QTDBEN").getAsInt(), answer.toString());
        });
        JsonArray bens = service("RequisicoesSP.getBeneficiosFunc", "{\"codEmp\": 9701, \"codFunc\": 1}").getAsJsonArray("beneficios");
        // The event description is expected with only its first letter in capitals.
        assertEquals("Desconto vt", bens.get(0).getAsJsonObject().get("DESCREVENTO").getAsString(), bens.toString());
    }

    @Test
    void transportLinesNotYetChosen() throws Throwable {
        update("INSERT INTO TFPLIN (CODLINHA, DESCRLINHA, VLRTARIFA, TIPO) VALUES (9700, 'LINHA 9700', 5.5, 'T')");
        update("INSERT INTO TFPLIN (CODLINHA, DESCRLINHA, VLRTARIFA, TIPO) VALUES (9701, 'LINHA 9701', 4.4, 'T')");
        // CODLINHA 9700 is sent as already chosen, so only 9701 is expected, with its 4.4 fare;
        // the second call drops TIPOBEN and still leaves 9700 out.
        JsonArray linhas = service("RequisicoesSP.getInfoTFPLIN", "{\"jsonInfo\": {}, \"TIPOBEN\": \"2\", \"LINHAS\": [{\"CODLINHA\": 9700}]}")
                .getAsJsonArray("LINHAS");
        assertEquals(4.4, item(linhas, "CODLINHA", "9701").get("VLRTARIFA").getAsDouble(), linhas.toString());
        assertTrue(item(linhas, "CODLINHA", "9700") == null);
        JsonArray todas = service("RequisicoesSP.getInfoTFPLIN", "{\"jsonInfo\": {}, \"LINHAS\": [{\"CODLINHA\": 9700}]}").getAsJsonArray("LINHAS");
        assertTrue(item(todas, "CODLINHA", "9701") != null && item(todas, "CODLINHA", "9700") == null, String.valueOf(todas));
    }
}
