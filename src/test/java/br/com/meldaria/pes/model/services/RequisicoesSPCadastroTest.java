/*
 * Tests RequisicoesSP's registration actions for employees, dependents and admissions. The
 * @BeforeAll method seeds once, for the whole class, a company with a readmitted employee who has
 * a CPF and PIS, a payroll reference, an HR-department employee linked to user 9720, and two
 * events. Each test then adds its own rows under distinct CODFUNC or request ids, so the tests
 * don't depend on their run order. The approval tests run inside comoUsuario("9720"), which makes
 * createNewRequest and takeAction act as that user. item, from RequisicoesSPConsultasTest, picks
 * an array element by a field value and, as the assertNull use shows, gives null when nothing
 * matches.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.pes.model.services.RequisicoesSPConsultasTest.item;
import static br.com.meldaria.ws.StartSupport.comoUsuario;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Employee, dependent and admission data kept by RequisicoesSP, on company 9720. */
class RequisicoesSPCadastroTest {

    /**
     * Template for a dependent row with named parameters :F, :S, :N and :CPF, which update fills
     * from alternating name/value arguments. SALFAM and DEPENDIRF are fixed at N and S.
     */
    private static final String DEPENDENTE = "INSERT INTO TFPDPD (CODEMP, CODFUNC, SEQUENCIA, NOMEDEPEND, CPF, SALFAM, DEPENDIRF) "
            + "VALUES (9720, :F, :S, :N, :CPF, 'N', 'S')";

    @BeforeAll
    static void empresa() throws Exception {
        update("INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL, NOMEFANTASIA) VALUES (9720, 'Cadastro Ltda', 'Cadastro')");
        // This employee's CPF is what getDadosAnterioresFuncionario looks up, and it is also the
        // CHAVE of the TFPS2200_DEPENDENTE row seeded later.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, CPF, PIS, DTADM, DEFICIENTEFISICO, INFOCOTA, CASADOBR, FILHOSBR) "
                + "VALUES (9720, 9720, 'Ivo Readmitido', 1, '97200000001', '97200000009', DATE '2019-02-01', 'N', 'N', 'N', 'N')");
        update("INSERT INTO TFPEMP (CODEMP, REFERENCIA) VALUES (9720, DATE '2026-11-01')");
        // Employee 9727 has PERTENCEDP 'S', and user 9720 is linked to this employee. The
        // comoUsuario("9720") blocks act as this user.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, PERTENCEDP, DTADM) VALUES (9720, 9727, 'Dani DP', 1, 'S', DATE '2020-01-01')");
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC) VALUES (9720, 'DANIDP9720', 9720, 9727)");
        // Two active events with TIPEVENTO 1 and 2. The pension test expects 9720 to leave the
        // available list once it is made incident, while 9721 stays.
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, VLREVENTO, TIPEVENTO, ATIVO, ACUMULADOR) VALUES (9720, 'SALARIO 9720', 0, 1, 'S', 'N')");
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, VLREVENTO, TIPEVENTO, ATIVO, ACUMULADOR) VALUES (9721, 'PENSAO 9720', 0, 2, 'S', 'N')");
    }

    @Test
    void pensionIncidenceEventsAreAddedListedAndRemoved() throws Throwable {
        // Shared key fragment of company, employee and dependent sequence, spliced into each
        // request body.
        String chave = "\"codEmp\": 9720, \"codFunc\": 9720, \"sequencia\": 1";
        service("RequisicoesSP.upEventosIncidentesDependente", "{" + chave + ", \"adicionar\": [{\"CODEVENTO\": 9720}], \"excluir\": []}");
        JsonArray incidencias = service("RequisicoesSP.getIncidenciasPensaoDependente", "{" + chave + "}").getAsJsonArray("incidencias");
        assertEquals("SALARIO 9720", item(incidencias, "CODEVENTO", "9720").get("DESCREVENTO").getAsString(), incidencias.toString());
        JsonObject eventos = service("RequisicoesSP.getEventos", "{" + chave + "}");
        // Once event 9720 is an incidence it no longer appears in getEventos, while 9721 still
        // does. The same answer carries the company's NOMEFANTASIA.
        assertNull(item(eventos.getAsJsonArray("eventos"), "CODEVENTO", "9720"));
        assertEquals("PENSAO 9720", item(eventos.getAsJsonArray("eventos"), "CODEVENTO", "9721").get("DESCREVENTO").getAsString());
        assertEquals("Cadastro", eventos.getAsJsonObject("empresa").get("NOMEFANTASIA").getAsString());
        service("RequisicoesSP.upEventosIncidentesDependente", "{" + chave + ", \"adicionar\": [], \"excluir\": [{\"CODEVENTO\": 9720}]}");
        // No TFPINC row is left for sequence 1, so excluir removes what adicionar created.
        assertTrue(query("SELECT 1 FROM TFPINC WHERE CODEMP = 9720 AND SEQUENCIA = 1").isEmpty());
    }

    @Test
    void previousDataOfAnEmployeeWithTheSameCpf() throws Throwable {
        JsonObject dados = service("RequisicoesSP.getDadosAnterioresFuncionario", "{\"cpf\": \"97200000001\"}").getAsJsonObject("dados");
        assertEquals("Ivo Readmitido", dados.get("nome").getAsString(), dados.toString());
        assertEquals("97200000009", dados.get("pis").getAsString());
    }

    /**
     * Seeds an admission request with one disability type and a TFPREQ row of origin type A. The
     * TFPREQ ID is the next free one (NVL(MAX(ID), 0) + 1), and it is read back because the form
     * is asked for by that request id.
     */
    @Test
    void admissionRequestFormWithItsDisabilities() throws Throwable {
        update("INSERT INTO TFPREQADM (ID, CODEMP, NOMEFUNC, CPF, DTADM) VALUES (9720, 9720, 'JULIA NOVATA', '97200000002', DATE '2026-12-01')");
        update("INSERT INTO TFPRDEF (IDREQADM, TIPODEFICIENCIA) VALUES (9720, '1')");
        update("INSERT INTO TFPREQ (ID, STATUS, ORIGEMID, ORIGEMTIPO, CODEMP) SELECT NVL(MAX(ID), 0) + 1, 0, 9720, 'A', 9720 FROM TFPREQ");
        Object id = query("SELECT ID FROM TFPREQ WHERE ORIGEMTIPO = 'A' AND ORIGEMID = 9720").get(0).get("ID");
        JsonObject form = service("RequisicoesSP.getReqAdmForm", "{\"reqId\": " + id + "}").getAsJsonObject("reqAdmForm");
        assertEquals("JULIA NOVATA", form.get("nome").getAsString(), form.toString());
        assertEquals("Cadastro", form.get("NOMEFANTASIA").getAsString());
        // Disability types come back as a JSON array of strings.
        assertEquals("1", form.getAsJsonArray("tiposdeficiencias").get(0).getAsString());
    }

    @Test
    void dependentSentToEsocialOrWithPensionMovements() throws Throwable {
        update("INSERT INTO TFPS2200_DEPENDENTE (CHAVE, DTREF, SEQUENCIA, TPAMB, NMDEP, CPFDEP) "
                + "VALUES ('97200000001', DATE '2026-11-01', 1, '1', 'MARIANA SOUZA', '97200000003')");
        update("INSERT INTO TFPPEN (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, SEQUENCIA, CPF, NOMEDEPEND) "
                + "VALUES (9720, 9720, DATE '2026-11-01', 'N', 1, '97200000003', 'MARIANA SOUZA')");
        // The name sent ("ana") differs from the stored one, yet the answer is true for the
        // matching CPF and false for another CPF, so the result follows the CPF.
        assertTrue(service("RequisicoesSP.validarDependenteFoiEnviadoEsocial", "{\"NMDEP\": \"ana\", \"CPFDEP\": \"97200000003\"}")
                .get("enviadoAoEsocial").getAsBoolean());
        assertFalse(service("RequisicoesSP.validarDependenteFoiEnviadoEsocial", "{\"NMDEP\": \"ana\", \"CPFDEP\": \"97200000004\"}")
                .get("enviadoAoEsocial").getAsBoolean());
        // CODFUNC 9722 differs from the pension row's 9720, yet temMovsDpd is true. The differing
        // CODFUNC does not stop the match on company, name and CPF.
        assertTrue(service("RequisicoesSP.validarHouveMovsEmPlanosDoDependente", "{\"NMDEP\": \"MARIANA SOUZA\", \"CPFDEP\": \"97200000003\", "
                + "\"CODEMP\": 9720, \"CODFUNC\": 9722}").get("temMovsDpd").getAsBoolean());
    }

    @Test
    void employeeWithIncidenceEvents() throws Throwable {
        // Neither 9723 nor 9724 has a TFPFUN row. The answer depends only on whether a TFPINC row
        // exists for the employee.
        update("INSERT INTO TFPINC (CODEMP, CODFUNC, SEQUENCIA, CODEVENTO) VALUES (9720, 9723, 1, 9721)");
        assertTrue(service("RequisicoesSP.validarTemIncidenciaFuncionario", "{\"CODEMP\": 9720, \"CODFUNC\": 9723}").get("temIncidencia").getAsBoolean());
        assertFalse(service("RequisicoesSP.validarTemIncidenciaFuncionario", "{\"CODEMP\": 9720, \"CODFUNC\": 9724}").get("temIncidencia").getAsBoolean());
    }

    @Test
    void dependentIsDeletedWithItsBenefits() throws Throwable {
        update(DEPENDENTE, "F", 9725, "S", 1, "N", "LEO", "CPF", "97200000005");
        // A benefit row for the dependent, which excluirDependente must delete together with the
        // dependent.
        update("INSERT INTO TFPDBE (CODEMP, CODFUNC, SEQUENCIA, CODBEN) VALUES (9720, 9725, 1, 1)");
        JsonObject answer = service("RequisicoesSP.excluirDependente", "{\"CODEMP\": 9720, \"CODFUNC\": 9725, \"SEQUENCIA\": 1}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        assertTrue(query("SELECT 1 FROM TFPDPD WHERE CODEMP = 9720 AND CODFUNC = 9725").isEmpty());
        assertTrue(query("SELECT 1 FROM TFPDBE WHERE CODEMP = 9720 AND CODFUNC = 9725").isEmpty());
    }

    @Test
    void dependentIsNotDeletedWithoutItsSequence() throws Throwable {
        update(DEPENDENTE, "F", 9726, "S", 1, "N", "MIA", "CPF", "97200000006");
        // Without SEQUENCIA the deletion is refused with a fixed exceptionMsg, and the dependent
        // row stays.
        JsonObject answer = service("RequisicoesSP.excluirDependente", "{\"CODEMP\": 9720, \"CODFUNC\": 9726}");
        assertTrue(answer.get("error").getAsBoolean());
        assertEquals("Sequência do Dependente não informada.", answer.get("exceptionMsg").getAsString());
        assertEquals(1, query("SELECT 1 FROM TFPDPD WHERE CODEMP = 9720 AND CODFUNC = 9726").size());
    }

    @Test
    void portalUserIsCreatedForANewHireAndMailed() throws Throwable {
        update("INSERT INTO TFPREQADM (ID, CODEMP, NOMEFUNC, CPF, EMAIL) VALUES (9721, 9720, 'KAI NOVATO', '97200000011', 'kai@cadastro.com')");
        String pedido = "{\"cpf\": \"97200000011\", \"email\": \"kai@cadastro.com\", \"flagRequisicao\": true, \"host\": \"http://localhost/portal\"}";
        // EmpresaFuncionarioData.comEmail runs the call for company 9720 and returns the message
        // it sent, whose first recipient is checked.
        MimeMessage email = EmpresaFuncionarioData.comEmail(9720, () -> service("RequisicoesSP.criarUsuarioPortalRH", pedido));
        assertEquals("kai@cadastro.com", email.getAllRecipients()[0].toString());
        assertEquals(1, query("SELECT 1 FROM TFPLRH WHERE CPF = '97200000011' AND SENHA IS NOT NULL").size());
        // Asking again for the same CPF returns existeCPF instead of creating a second portal
        // user.
        assertEquals("97200000011", service("RequisicoesSP.criarUsuarioPortalRH", pedido).get("existeCPF").getAsString());
    }

    @Test
    void portalUserIsNotCreatedWithoutCpf() throws Throwable {
        // With flagRequisicao true and no cpf, the answer is an error whose message starts with
        // the fixed text.
        JsonObject answer = service("RequisicoesSP.criarUsuarioPortalRH", "{\"email\": \"sem@cadastro.com\", \"flagRequisicao\": true}");
        assertTrue(answer.get("error").getAsBoolean());
        assertTrue(answer.get("errorMsg").getAsString().startsWith("Para salvar o cadastro criando um usuário do Portal RH, o #CPF# deve ser preenchido."));
    }

    @Test
    void approvedDependentRequestAddsTheDependent() throws Throwable {
        // A type D request adds one dependent. Approving it with takeAction gives status 2, and
        // only after that does the dependent row appear in TFPDPD.
        comoUsuario("9720", () -> {
            JsonObject created = service("RequisicoesSP.createNewRequest", "{\"TYPE\": \"D\", \"OBS\": \"Filho\", \"CODEMP\": 9720, \"CODFUNC\": 9727, "
                    + "\"DEPENDENTES\": {\"add\": [{\"name\": \"Davi\", \"grauParent\": 1, \"dtNasc\": \"10/10/2020\", \"sexo\": \"M\", "
                    + "\"cpf\": \"97200000078\", \"isDependIRF\": true, \"depNacionalidade\": 10}], \"updates\": [], \"delete\": []}}");
            assertFalse(created.get("error").getAsBoolean(), created.toString());
            JsonObject action = service("RequisicoesSP.takeAction", "{\"APROVED\": true, \"REQID\": " + created.get("reqId").getAsString() + ", \"DADOS\": {}}");
            assertEquals(2, action.getAsJsonObject("request").get("status").getAsInt(), action.toString());
        });
        assertEquals("Davi", query("SELECT NOMEDEPEND FROM TFPDPD WHERE CODEMP = 9720 AND CODFUNC = 9727 AND CPF = '97200000078'").get(0).get("NOMEDEPEND"));
    }

    @Test
    void approvedPensionerDependentGetsItsPensionerRecord() throws Throwable {
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, DTADM) VALUES (9720, 9790, 'Vera Pensao', 1, DATE '2020-01-01')");
        comoUsuario("9720", () -> {
            // With PENSIONISTA true, approval also creates an employee named after the dependent,
            // linked to the dependent through TFPDPD.CODFUNCPENS.
            JsonObject created = service("RequisicoesSP.createNewRequest", "{\"TYPE\": \"D\", \"OBS\": \"Pensao\", \"CODEMP\": 9720, \"CODFUNC\": 9790, "
                    + "\"DEPENDENTES\": {\"add\": [{\"name\": \"Pia\", \"grauParent\": 1, \"dtNasc\": \"10/10/2015\", \"sexo\": \"F\", "
                    + "\"cpf\": \"97200000230\", \"PENSIONISTA\": true, \"depNacionalidade\": 10}], \"updates\": [], \"delete\": []}}");
            JsonObject action = service("RequisicoesSP.takeAction", "{\"APROVED\": true, \"REQID\": " + created.get("reqId").getAsString() + ", \"DADOS\": {}}");
            assertEquals(2, action.getAsJsonObject("request").get("status").getAsInt(), action.toString());
        });
        assertEquals(1, query("SELECT 1 FROM TFPDPD D JOIN TFPFUN F ON F.CODEMP = D.CODEMP AND F.CODFUNC = D.CODFUNCPENS "
                + "WHERE D.CODEMP = 9720 AND D.CODFUNC = 9790 AND D.CPF = '97200000230' AND F.NOMEFUNC = 'Pia'").size());
    }

    @Test
    void approvedAdmissionRequestCreatesTheEmployee() throws Throwable {
        update("INSERT INTO TFPCAR (CODCARGO, DESCRCARGO) VALUES (9720, 'ASSISTENTE')");
        comoUsuario("9720", () -> {
            // A type A request carries the company under EMPRESA and the hire under ADMISSAO. The
            // cargo 9720 it references is seeded just above.
            JsonObject created = service("RequisicoesSP.createNewRequest", "{\"TYPE\": \"A\", \"OBS\": \"Nova\", \"EMPRESA\": {\"CODEMP\": 9720}, "
                    + "\"ADMISSAO\": {\"nome\": \"Iara Nova\", \"cpf\": \"97200000159\", \"sexo\": \"F\", \"dataNascimento\": \"01/01/1995\", "
                    + "\"vinculo\": 10, \"dataAdmissao\": \"01/12/2026\", \"tipoAdmissao\": \"N\", \"opcaoFGTS\": 1, \"codCategESocial\": 101, "
                    + "\"tipoSalario\": 1, \"salBase\": 3000, \"horasSemanais\": 44, \"codCargo\": 9720, \"deficientefisico\": false}}");
            assertFalse(created.get("error").getAsBoolean(), created.toString());
            // DADOS supplies the CODFUNC and MATRICULA that the approved admission creates the
            // employee under.
            JsonObject action = service("RequisicoesSP.takeAction", "{\"APROVED\": true, \"REQID\": " + created.get("reqId").getAsString()
                    + ", \"DADOS\": {\"CODFUNC\": 9728, \"MATRICULA\": 9728}}");
            assertEquals(2, action.getAsJsonObject("request").get("status").getAsInt(), action.toString());
        });
        Map<String, Object> func = query("SELECT NOMEFUNC, CPF, CODCARGO FROM TFPFUN WHERE CODEMP = 9720 AND CODFUNC = 9728").get(0);
        assertEquals("Iara Nova", func.get("NOMEFUNC"));
        assertEquals("97200000159", func.get("CPF"));
        // CODCARGO is read through Number because the numeric class the query returns is not fixed
        // by the test.
        assertEquals(9720, ((Number) func.get("CODCARGO")).intValue());
    }

    @Test
    void resavedAdmissionRequestReplacesOnlyItsOwnDependents() throws Throwable {
        // An admission request that already exists, with a TFPREQ row of origin type A pointing to
        // it, so createNewRequest can resave it by CODREQADM.
        update("INSERT INTO TFPREQADM (ID, CODEMP, NOMEFUNC, CPF) VALUES (972901, 9720, 'RUI NOVO', '97200000300')");
        update("INSERT INTO TFPREQ (ID, STATUS, ORIGEMID, ORIGEMTIPO, CODEMP) SELECT NVL(MAX(ID), 0) + 1, 0, 972901, 'A', 9720 FROM TFPREQ");
        Object reqId = query("SELECT ID FROM TFPREQ WHERE ORIGEMTIPO = 'A' AND ORIGEMID = 972901").get(0).get("ID");
        // its dependent, and one of another admission request of the person whose CPF it is corrected to
        String dependente = "INSERT INTO TFPREQADMDPD (IDREQADM, SEQUENCIA, CPFFUNCRESPONSAVEL, NOME) VALUES (:ID, 0, :CPF, :NOME)";
        update(dependente, "ID", 972901, "CPF", "97200000300", "NOME", "Ana");
        update(dependente, "ID", 972900, "CPF", "97200000318", "NOME", "Outro");
        // Resaves the form (ISSAVEFORM true) with the CPF corrected and a dependent list holding
        // only Bia.
        JsonObject salvo = service("RequisicoesSP.createNewRequest", "{\"CODREQADM\": " + reqId + ", \"ISSAVEFORM\": true, \"TYPE\": \"A\","
                + " \"EMPRESA\": {\"CODEMP\": 9720}, \"ADMISSAO\": {\"nome\": \"RUI NOVO\", \"cpf\": \"97200000318\", \"deficientefisico\": false},"
                + " \"DEPENDENTES\": [{\"name\": \"Bia\", \"sexo\": \"F\", \"grauParent\": 1}]}");
        assertFalse(salvo.get("error").getAsBoolean(), salvo.toString());
        // Ana is replaced by Bia for request 972901, while the dependent of request 972900, whose
        // responsible CPF equals the corrected one, survives.
        assertEquals("[{IDREQADM=972900, NOME=Outro}, {IDREQADM=972901, NOME=Bia}]", query("SELECT IDREQADM, NOME FROM TFPREQADMDPD WHERE IDREQADM IN (972900, 972901) ORDER BY IDREQADM").toString());
        assertEquals("97200000318", query("SELECT CPF FROM TFPREQADM WHERE ID = 972901").get(0).get("CPF"));
        // Removes the dependent this test added for request 972900, which has no TFPREQADM row, so
        // it doesn't remain in the table for other tests.
        update("DELETE FROM TFPREQADMDPD WHERE IDREQADM = 972900");
    }
}
