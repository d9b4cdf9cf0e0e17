/*
 * Exercises the RequisicoesSP service end to end for leave, transfer, workload-change,
 * benefit-exclusion, benefit and overtime requests through the StartSupport helpers. update seeds
 * rows, comoUsuario runs a block as a given user, service calls an operation with a JSON string
 * and returns its JSON answer, and query reads rows back for the assertions. A one-time setup
 * creates two companies, three employees and a DP user, then files one leave request and one
 * transfer request whose IDs the next several tests read. Later tests insert their own employees
 * and codes, create and approve requests through takeAction, and check the rows that approval
 * writes.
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
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Leave and transfer requests of RequisicoesSP on company 9710 (destination 9711), made by its DP user 9710. */
class RequisicoesSPMovimentacaoTest {

    /**
     * Leave-request template for employee 9711 under leave type 9710; the %s sits just before the
     * two closing braces, so a fragment passed to String.format must start with a comma to add a
     * field inside the AFASTAMENTO object, and an empty string yields a bare request.
     */
    private static final String AFASTAMENTO = "{\"TYPE\": \"F\", \"ehAfastamento\": true, \"OBS\": \"Gripe\", \"AFASTAMENTO\": "
            + "{\"selFuncs\": [{\"CODEMP\": 9710, \"CODFUNCLIDERADO\": 9711}], \"selTipo\": {\"CODHISTOCOR\": 9710}, "
            + "\"dtIni\": \"01/12/2026\", \"dtFim\": \"05/12/2026\", \"desc\": \"Gripe forte\"%s}}";

    /**
     * Request IDs come back as strings and are spliced unquoted into later JSON, so they are read
     * as numbers there; only getFullAttachments gets the ID quoted.
     */
    private static String reqAfastamento;
    private static String reqTransferencia;

    /**
     * Runs once before any test, and every later test relies on these rows and on the two request
     * IDs stored at its end.
     */
    @BeforeAll
    static void requisicoes() throws Throwable {
        // Company 9711 is the transfer destination; both companies get a TFPEMP reference row,
        // which the S2200 pop-up test reads back as referenciaAtual.
        update("INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL, NOMEFANTASIA) VALUES (9710, 'Movimento Ltda', 'Movimento')");
        update("INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL, NOMEFANTASIA) VALUES (9711, 'Destino Ltda', 'Destino')");
        update("INSERT INTO TFPEMP (CODEMP, REFERENCIA) VALUES (9710, DATE '2026-11-01')");
        update("INSERT INTO TFPEMP (CODEMP, REFERENCIA) VALUES (9711, DATE '2026-11-01')");
        update("INSERT INTO TFPCAR (CODCARGO, DESCRCARGO) VALUES (9710, 'TECNICO')");
        update("INSERT INTO TFPDEP (CODDEP, DESCRDEP) VALUES (9710, 'OFICINA')");
        // Shared insert with named parameters; update takes the parameter names and values in
        // alternating pairs, as the three calls below show.
        String func = "INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, PERTENCEDP, VINCULO, CODCARGO, CODDEP, DTADM) "
                + "VALUES (:E, :F, :N, 1, :DP, 10, 9710, 9710, DATE '2021-03-01')";
        // Only employee 9710 belongs to the DP (PERTENCEDP S), and user 9710 is linked to it,
        // which is what lets requests be made and approved as that user.
        update(func, "E", 9710, "F", 9710, "N", "Dora DP", "DP", "S");
        update(func, "E", 9710, "F", 9711, "N", "Edu Afastado", "DP", "N");
        update(func, "E", 9710, "F", 9712, "N", "Fabio Transferido", "DP", "N");
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC) VALUES (9710, 'DORADP9710', 9710, 9710)");
        // Leave type 9710, flagged as AFASTAMENTO S, is the selTipo used by the AFASTAMENTO
        // template.
        update("INSERT INTO TFPHIS (CODHISTOCOR, DESCRHISTOCOR, AFASTAMENTO, CODMOTAFAST) VALUES (9710, 'LICENCA 9710', 'S', 1)");
        // The certificate stores UFOC as the code 9710; this row lets getRequestData return it as
        // the abbreviation SP.
        update("INSERT INTO TSIUFS (CODUF, UF, DESCRICAO) VALUES (9710, 'SP', 'Sao Paulo')");
        // Requests are filed as user 9710, so the request view later reports DORADP9710 as the
        // author.
        comoUsuario("9710", () -> {
            // Fills the template's placeholder with a certificate for 9711 whose five days of
            // leave match the five-day span from dtIni to dtFim inclusive.
            JsonObject afas = service("RequisicoesSP.createNewRequest", String.format(AFASTAMENTO, ", \"atestado\": [{\"CODEMP\": 9710, "
                    + "\"CODFUNC\": 9711, \"ATESTADO\": {\"CODCID\": \"J11\", \"DIASAFASTAMENTO\": 5, \"EMITENTE\": \"Dr. Lima\", \"UFOC\": 9710}}]"));
            assertFalse(afas.get("error").getAsBoolean(), afas.toString());
            reqAfastamento = afas.get("reqId").getAsString();
            // Transfer of employee 9712 from company 9710 to company 9711, department 9710, with
            // no benefits and trnsComOnus false; it stays unapproved so the transfer queries see
            // it as filed.
            JsonObject trans = service("RequisicoesSP.createNewRequest", "{\"TYPE\": \"T\", \"OBS\": \"Nova filial\", \"DATA\": "
                    + "{\"depDestination\": {\"CODDEP\": 9710}, \"trnsDestEmp\": {\"CODEMP\": 9711}, \"dtAdm\": \"01/12/2026\", "
                    + "\"selFuncs\": [{\"CODEMP\": 9710, \"CODFUNC\": 9712}], \"beneficios\": [], \"trnsComOnus\": false}}");
            assertFalse(trans.get("error").getAsBoolean(), trans.toString());
            reqTransferencia = trans.get("reqId").getAsString();
        });
    }

    @Test
    void secondLeaveRequestWhileOneIsOpenIsRefused() throws Throwable {
        // Must run as user 9710 so the open-request check applies to the same requester's leave
        // for 9711.
        comoUsuario("9710", () -> {
            // An empty fragment gives the same employee and leave type without a certificate,
            // which is refused because the setup request is still open.
            JsonObject answer = service("RequisicoesSP.createNewRequest", String.format(AFASTAMENTO, ""));
            assertTrue(answer.get("error").getAsBoolean());
            // Only the end of errorMsg is pinned, so any prefix the service adds does not break
            // the test.
            assertTrue(answer.get("errorMsg").getAsString().endsWith("O funcionário já possui solicitação de afastamento em aberto."), answer.toString());
        });
    }

    @Test
    void workloadChangeRequestWithoutTheCompanyIsRefused() throws Throwable {
        // Called without comoUsuario and without CODEMP; unlike the duplicate-leave case the text
        // arrives in exceptionMsg, and it is compared whole.
        JsonObject answer = service("RequisicoesSP.createNewRequest", "{\"TYPE\": \"G\", \"TIPTROCA\": \"A\", \"DTINI\": \"01/12/2026\"}");
        assertTrue(answer.get("error").getAsBoolean());
        assertEquals("CODEMP não informado.", answer.get("exceptionMsg").getAsString());
    }

    @Test
    void requestViewShowsWhoMadeItAndItsStatus() throws Throwable {
        comoUsuario("9710", () -> {
            // The view is looked up by ID plus TYPE F, the leave type code used when the request
            // was created.
            JsonObject data = service("RequisicoesSP.getRequestViewInfo", "{\"ID\": " + reqAfastamento + ", \"TYPE\": \"F\"}").getAsJsonObject("data");
            // OBS of the create call comes back as OBSERVACAO.
            assertEquals("Gripe", data.get("OBSERVACAO").getAsString(), data.toString());
            assertEquals("DORADP9710", data.getAsJsonObject("madeBy").get("NOMETSIUSU").getAsString());
            // The status text is compared with its caret delimiters included.
            assertEquals("^Aguardando a aprovação do DP^", data.get("STATUS").getAsString());
        });
    }

    @Test
    void leaveRequestDataCarriesTheMedicalCertificate() throws Throwable {
        // Runs without a user; the desc field of the AFASTAMENTO block comes back as DESCRICAO.
        JsonObject data = service("RequisicoesSP.getRequestData", "{\"ID\": " + reqAfastamento + ", \"TYPE\": \"F\"}").getAsJsonObject("data");
        assertEquals("Gripe forte", data.get("DESCRICAO").getAsString(), data.toString());
        // Certificates sit under ATESTADO.atestados; the first is the one filed in setup.
        JsonObject atestado = data.getAsJsonObject("ATESTADO").getAsJsonArray("atestados").get(0).getAsJsonObject();
        assertEquals("J11", atestado.get("CODCID").getAsString());
        // SP comes from the TSIUFS row keyed by the stored code 9710.
        assertEquals("SP", atestado.get("UFOC").getAsString());
    }

    @Test
    void attachmentsAddedToARequestAreReturnedInBase64() throws Throwable {
        // Adds one attachment to the setup leave request; updateRequest's answer is not checked
        // here.
        service("RequisicoesSP.updateRequest", "{\"ID\": " + reqAfastamento + ", \"FILES\": [{\"name\": \"atestado.txt\", \"type\": \"text/plain\", \"data\": \"b2xh\"}]}");
        JsonArray anexos = service("RequisicoesSP.getFullAttachments", "{\"REQID\": \"" + reqAfastamento + "\"}").getAsJsonArray("anexos");
        // The stored payload comes back unchanged, prefixed with data:, the MIME type and ;base64,
        // so a type or encoding change shows up here.
        assertEquals("data:text/plain;base64,b2xh", anexos.get(0).getAsJsonObject().get("data").getAsString(), anexos.toString());
    }

    @Test
    void employeesOfALeaveRequest() throws Throwable {
        // The empty jsonInfo object is sent as given; the first employee returned must be the one
        // on the setup leave request.
        JsonArray funcs = service("RequisicoesSP.getFuncsFromAfasReqData", "{\"ID\": " + reqAfastamento + ", \"jsonInfo\": {}}").getAsJsonArray("funcs");
        assertEquals("Edu Afastado", funcs.get(0).getAsJsonObject().get("NOMEFUNC").getAsString(), funcs.toString());
        // The department description comes from the employee's CODDEP 9710, joined to the OFICINA
        // row of TFPDEP.
        assertEquals("OFICINA", funcs.get(0).getAsJsonObject().get("DESCRDEP").getAsString());
    }

    @Test
    void employeesAndDestinationOfATransferRequest() throws Throwable {
        // The users field is itself a JSON-encoded string, so the destination company 9711 is
        // checked by substring rather than by parsing.
        JsonObject data = service("RequisicoesSP.getUsersByRequest", "{\"ID\": " + reqTransferencia + "}").getAsJsonObject("data");
        assertTrue(data.get("users").getAsString().contains("\"codemp\":9711"), data.toString());
        JsonArray funcs = service("RequisicoesSP.getFuncsFromTransReqData", "{\"ID\": " + reqTransferencia + ", \"jsonInfo\": {}}").getAsJsonArray("funcs");
        assertEquals("Fabio Transferido", funcs.get(0).getAsJsonObject().get("NOMEFUNC").getAsString(), funcs.toString());
    }

    @Test
    void employeeOfARequestAndItsAdmissionBenefits() throws Throwable {
        // The transfer has not been approved here, and the expected code is the original employee
        // 9712.
        JsonObject result = service("RequisicoesSP.getCodFuncAtualizadoPosAdmissao", "{\"IDReq\": " + reqTransferencia + "}").getAsJsonObject("result");
        assertEquals("9712", result.get("codFunc").getAsString());
        // Links benefit 1 to the origin record of the transfer (TFPREQ.ORIGEMID), which is where
        // solicitouBeneficiosAdm is expected to look.
        update("INSERT INTO TFPBENREQADM (IDREQADM, CODBEN) SELECT ORIGEMID, 1 FROM TFPREQ WHERE ID = :ID", "ID", Integer.valueOf(reqTransferencia));
        JsonObject ben = service("RequisicoesSP.solicitouBeneficiosAdm", "{\"reqId\": " + reqTransferencia + "}").getAsJsonObject("result");
        assertTrue(ben.get("solicitouBeneficiosAdm").getAsBoolean());
    }

    @Test
    void admissionDateAndCompanyReferenceForTheS2200PopUp() throws Throwable {
        // Reads employee 9711 of company 9710; dtAdm comes from its DTADM and referenciaAtual from
        // company 9710's TFPEMP reference, both formatted day/month/year.
        JsonObject data = service("RequisicoesSP.getInfos22PopUp", "{\"CODEMP\": 9710, \"CODFUNC\": 9711}").getAsJsonObject("data");
        assertEquals("01/03/2021", data.get("dtAdm").getAsString());
        assertEquals("01/11/2026", data.get("referenciaAtual").getAsString());
    }

    @Test
    void approvedTransferCarriesTheYearsTotalsToTheDestination() throws Throwable {
        // The totals row is written for the current year and read back for it, so the test keeps
        // working as the calendar moves.
        int ano = LocalDate.now().getYear();
        // The same person exists in the destination as 9714 and in the origin as 9713 with
        // SITUACAO 8; the expected copy lands on 9714.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO) VALUES (9711, 9714, 'Gil Acumulado', 1)");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO) VALUES (9710, 9713, 'Gil Acumulado', 8)");
        // Inserts the transfer row directly with status 2 instead of going through takeAction; the
        // next ID is MAX(ID)+1, or 1 on an empty table through NVL.
        update("INSERT INTO TFPREQ (ID, STATUS, ORIGEMTIPO, CODEMP, CODFUNC) SELECT NVL(MAX(ID), 0) + 1, 2, 'T', 9710, 9713 FROM TFPREQ");
        // Reads the new ID back by company and employee, assuming 9713 has only this request.
        Object id = query("SELECT ID FROM TFPREQ WHERE CODEMP = 9710 AND CODFUNC = 9713").get(0).get("ID");
        update("INSERT INTO TFPACU (CODEMP, CODFUNC, CODEVENTO, SEQUENCIA, ANO, TIPEVENTO, VLRJANEIRO) VALUES (9710, 9713, 1, 1, :ANO, 1, 1500)", "ANO", ano);
        // CODEMPDEST names the company the totals are copied to.
        service("RequisicoesSP.insertTFPACU", "{\"TYPE\": \"T\", \"ID\": " + id + ", \"CODEMPDEST\": 9711}");
        List<Map<String, Object>> acu = query("SELECT CODFUNC, VLRJANEIRO FROM TFPACU WHERE CODEMP = 9711 AND ANO = :ANO", "ANO", ano);
        // Exactly one current-year row is expected for company 9711: event 1 under code 9714 with
        // the January value of 1500 kept.
        assertEquals(1, acu.size(), acu.toString());
        assertEquals(9714, ((Number) acu.get(0).get("CODFUNC")).intValue());
        assertEquals(1500, ((Number) acu.get(0).get("VLRJANEIRO")).intValue());
    }

    @Test
    void approvedBenefitExclusionRemovesTheBenefit() throws Throwable {
        // Benefit 9710 is given to employee 9711 so that an exclusion request has something to
        // remove.
        update("INSERT INTO TFPBEN (CODBEN, DESCRICAO, CODEMP) VALUES (9710, 'VALE 9710', 9710)");
        update("INSERT INTO TFPFBE (CODBEN, CODEMP, CODFUNC) VALUES (9710, 9710, 9711)");
        comoUsuario("9710", () -> {
            // TYPE X names the employee and the benefits to remove by CODBEN.
            JsonObject created = service("RequisicoesSP.createNewRequest", "{\"TYPE\": \"X\", \"OBS\": \"Sem vale\", "
                    + "\"FUNCIONARIO\": {\"CODEMP\": 9710, \"CODFUNC\": 9711}, \"BENEFICIOS\": [{\"CODBEN\": 9710}]}");
            assertFalse(created.get("error").getAsBoolean(), created.toString());
            // DADOS is empty because this request type needs nothing extra at approval; the test
            // expects status 2 afterwards.
            JsonObject action = service("RequisicoesSP.takeAction", "{\"APROVED\": true, \"REQID\": " + created.get("reqId").getAsString() + ", \"DADOS\": {}}");
            assertEquals(2, action.getAsJsonObject("request").get("status").getAsInt(), action.toString());
        });
        // Checks every benefit of 9711 in company 9710, which after approval is expected to be
        // none.
        assertTrue(query("SELECT 1 FROM TFPFBE WHERE CODEMP = 9710 AND CODFUNC = 9711").isEmpty());
    }

    @Test
    void temporaryWorkloadChangeIsRequestedAndApproved() throws Throwable {
        comoUsuario("9710", () -> {
            // The top-level CODCARGAHOR is 9710 while FUNCS carries 9711; the assertion below
            // expects the top-level value to be stored.
            JsonObject created = service("RequisicoesSP.createNewRequest", "{\"TYPE\": \"G\", \"CODEMP\": 9710, \"TIPTROCA\": 1, \"DTINI\": \"01/12/2026\", "
                    + "\"DTFIM\": \"31/12/2026\", \"CODCARGAHOR\": 9710, \"OBSERVACAO\": \"Dezembro\", \"FUNCS\": {\"CODFUNC\": 9712, \"CODCARGAHOR\": 9711}}");
            assertFalse(created.get("error").getAsBoolean(), created.toString());
            JsonObject action = service("RequisicoesSP.takeAction", "{\"APROVED\": true, \"REQID\": " + created.get("reqId").getAsString() + ", \"DADOS\": {}}");
            assertEquals(2, action.getAsJsonObject("request").get("status").getAsInt(), action.toString());
        });
        // Reads the stored change for employee 9712; the first row is taken.
        Map<String, Object> troca = query("SELECT CODCARGAHOR, OBSERVACAO, CODUSU FROM TFPREQPONTCF WHERE CODEMP = 9710 AND CODFUNC = 9712").get(0);
        assertEquals(9710, ((Number) troca.get("CODCARGAHOR")).intValue(), troca.toString());
        assertEquals("Dezembro", troca.get("OBSERVACAO"));
        // CODUSU is 9710 because the request was created and approved as user 9710.
        assertEquals(9710, ((Number) troca.get("CODUSU")).intValue());
    }

    @Test
    void approvedTransferCreatesTheEmployeeInTheDestination() throws Throwable {
        // Hugo gets his own employee code 9715 so this transfer does not hit the transfer already
        // open for 9712.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, CODCARGO, CODDEP, DTADM) "
                + "VALUES (9710, 9715, 'Hugo Mudanca', 1, 10, 9710, 9710, DATE '2021-03-01')");
        comoUsuario("9710", () -> {
            JsonObject trans = service("RequisicoesSP.createNewRequest", "{\"TYPE\": \"T\", \"OBS\": \"Filial\", \"DATA\": "
                    + "{\"depDestination\": {\"CODDEP\": 9710}, \"trnsDestEmp\": {\"CODEMP\": 9711}, \"dtAdm\": \"01/12/2026\", "
                    + "\"selFuncs\": [{\"CODEMP\": 9710, \"CODFUNC\": 9715}], \"beneficios\": [], \"trnsComOnus\": false}}");
            assertFalse(trans.get("error").getAsBoolean(), trans.toString());
            // DADOS supplies CODFUNC and MATRICULA 9715 for the destination employee.
            JsonObject action = service("RequisicoesSP.takeAction", "{\"APROVED\": true, \"REQID\": " + trans.get("reqId").getAsString()
                    + ", \"DADOS\": {\"CODFUNC\": 9715, \"MATRICULA\": 9715}}");
            assertEquals(2, action.getAsJsonObject("request").get("status").getAsInt(), action.toString());
        });
        // The copy in company 9711 keeps the origin company and code in CODEMPORIG and
        // CODFUNCORIG; the first match is taken.
        Map<String, Object> destino = query("SELECT CODFUNCORIG, DTTRANSFERENCIA FROM TFPFUN WHERE CODEMP = 9711 AND CODEMPORIG = 9710").get(0);
        assertEquals(9715, ((Number) destino.get("CODFUNCORIG")).intValue(), destino.toString());
        // After approval the origin employee's SITUACAO is expected to be 8.
        assertEquals(8, ((Number) query("SELECT SITUACAO FROM TFPFUN WHERE CODEMP = 9710 AND CODFUNC = 9715").get(0).get("SITUACAO")).intValue());
    }

    @Test
    void approvedTransferOfMixedCompaniesCopiesTheOnesThatChangeCompany() throws Throwable {
        // Department 9711 is the destination of this transfer, so the move of an employee already
        // in company 9711 can be seen.
        update("INSERT INTO TFPDEP (CODDEP, DESCRDEP) VALUES (9711, 'FILIAL')");
        // Sets the integer parameter FPCODHISTRANSF to 9710 for user 0 before approval.
        update("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('FPCODHISTRANSF', 0, 'I', 9710)");
        String func = "INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, CODCARGO, CODDEP, DTADM) "
                + "VALUES (:E, :F, :N, 1, 10, 9710, 9710, DATE '2021-03-01')";
        // Nina is already in the destination company, while Otto below is in the origin.
        update(func, "E", 9711, "F", 9722, "N", "Nina Fica");
        update(func, "E", 9710, "F", 9723, "N", "Otto Muda");
        comoUsuario("9710", () -> {
            // One request mixes an employee of the origin with one already in the destination
            // company.
            JsonObject trans = service("RequisicoesSP.createNewRequest", "{\"TYPE\": \"T\", \"OBS\": \"Filial\", \"DATA\": "
                    + "{\"depDestination\": {\"CODDEP\": 9711}, \"trnsDestEmp\": {\"CODEMP\": 9711}, \"dtAdm\": \"01/12/2026\", "
                    + "\"selFuncs\": [{\"CODEMP\": 9710, \"CODFUNC\": 9723}, {\"CODEMP\": 9711, \"CODFUNC\": 9722}], \"beneficios\": [], \"trnsComOnus\": false}}");
            // Only the absence of an error is checked here, not the status.
            JsonObject action = service("RequisicoesSP.takeAction", "{\"APROVED\": true, \"REQID\": " + trans.get("reqId").getAsString() + ", \"DADOS\": {}}");
            assertFalse(action.get("error").getAsBoolean(), action.toString());
        });
        // The employee already in company 9711 is not copied; only its department changes to 9711.
        assertEquals(9711, ((Number) query("SELECT CODDEP FROM TFPFUN WHERE CODEMP = 9711 AND CODFUNC = 9722").get(0).get("CODDEP")).intValue());
        // The employee from company 9710 gets exactly one copy in company 9711 traced back to
        // 9723.
        assertEquals(1, query("SELECT 1 FROM TFPFUN WHERE CODEMP = 9711 AND CODEMPORIG = 9710 AND CODFUNCORIG = 9723").size());
    }

    /**
     * Creates a request as user 9710 and approves it at once, failing on a create error or on any
     * status other than 2; dados is spliced in raw, so it must be JSON object text.
     */
    private static void aprovada(String pedido, String dados) throws Throwable {
        comoUsuario("9710", () -> {
            JsonObject created = service("RequisicoesSP.createNewRequest", pedido);
            assertFalse(created.get("error").getAsBoolean(), created.toString());
            JsonObject action = service("RequisicoesSP.takeAction", "{\"APROVED\": true, \"REQID\": " + created.get("reqId").getAsString() + ", \"DADOS\": " + dados + "}");
            assertEquals(2, action.getAsJsonObject("request").get("status").getAsInt(), action.toString());
        });
    }

    @Test
    void approvedLeaveMarksItsEndAndLinksCertificatesOnlyToCreatedOccurrences() throws Throwable {
        // Leave type 9711 is flagged AFASTAMENTO I, unlike the S of the setup type.
        update("INSERT INTO TFPHIS (CODHISTOCOR, DESCRHISTOCOR, AFASTAMENTO) VALUES (9711, 'CURSO 9711', 'I')");
        String func = "INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, DTADM) VALUES (9710, :F, :N, 1, DATE '2021-03-01')";
        update(func, "F", 9720, "N", "Lara Curso");
        update(func, "F", 9721, "N", "Mauro Curso");
        // Mauro already has occurrence 97210 of type 9711 starting on the first day of the
        // requested span; Lara has none.
        update("INSERT INTO TFPOCO (CODEMP, CODFUNC, NUOCOR, CODHISTOCOR, DTINICOCOR) VALUES (9710, 9721, 97210, 9711, DATE '2026-12-01')");
        // %<d reuses the previous argument, so String.format(pedido, 9720) puts 9720 both in
        // CODFUNCLIDERADO and in the certificate's CODFUNC.
        String pedido = "{\"TYPE\": \"F\", \"ehAfastamento\": true, \"OBS\": \"Curso\", \"AFASTAMENTO\": {\"selFuncs\": [{\"CODEMP\": 9710, "
                + "\"CODFUNCLIDERADO\": %d}], \"selTipo\": {\"CODHISTOCOR\": 9711}, \"dtIni\": \"01/12/2026\", \"dtFim\": \"03/12/2026\", \"desc\": \"Curso\", "
                + "\"atestado\": [{\"CODEMP\": 9710, \"CODFUNC\": %<d, \"ATESTADO\": {\"CODCID\": \"Z97\", \"DIASAFASTAMENTO\": 3}}]}}";
        // Both requests are approved in turn with empty DADOS; Mauro's meets the occurrence
        // inserted above.
        aprovada(String.format(pedido, 9720), "{}");
        aprovada(String.format(pedido, 9721), "{}");
        // Counts TFPAFDT rows for Lara that join to one of her occurrences.
        List<Map<String, Object>> marcas = query("SELECT A.DTMOV FROM TFPAFDT A JOIN TFPOCO O ON O.CODEMP = A.CODEMP AND O.CODFUNC = A.CODFUNC "
                + "AND O.NUOCOR = A.NUOCOR WHERE A.CODEMP = 9710 AND A.CODFUNC = 9720");
        // Lara's approved leave is expected to leave two such rows.
        assertEquals(2, marcas.size(), marcas.toString());
        // Every certificate row with CID Z97 must carry an occurrence number present in TFPOCO;
        // the match is on NUOCOR alone.
        assertTrue(query("SELECT 1 FROM TFPATT T WHERE T.CODCID = 'Z97' AND NOT EXISTS (SELECT 1 FROM TFPOCO O WHERE O.NUOCOR = T.NUOCOR)").isEmpty());
    }

    @Test
    void leaveRequestedForTwoEmployeesGivesEachItsOccurrence() throws Throwable {
        // Type 9712 is flagged AFASTAMENTO N, and two employees are selected in one request.
        update("INSERT INTO TFPHIS (CODHISTOCOR, DESCRHISTOCOR, AFASTAMENTO) VALUES (9712, 'CURSO 9712', 'N')");
        String func = "INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, DTADM) VALUES (9710, :F, :N, 1, DATE '2021-03-01')";
        update(func, "F", 9724, "N", "Nina Dupla");
        update(func, "F", 9725, "N", "Otto Dupla");
        aprovada("{\"TYPE\": \"F\", \"ehAfastamento\": true, \"OBS\": \"Curso\", \"AFASTAMENTO\": {\"selFuncs\": [{\"CODEMP\": 9710, \"CODFUNCLIDERADO\": 9724}, {\"CODEMP\": 9710, \"CODFUNCLIDERADO\": 9725}], \"selTipo\": {\"CODHISTOCOR\": 9712}, \"dtIni\": \"01/12/2026\", \"dtFim\": \"03/12/2026\", \"desc\": \"Curso\"}}", "{}");
        // Each of the two employees is expected to have its own occurrence of type 9712, two rows
        // in all.
        assertEquals(2, query("SELECT 1 FROM TFPOCO WHERE CODEMP = 9710 AND CODFUNC IN (9724, 9725) AND CODHISTOCOR = 9712").size());
    }

    @Test
    void approvedBenefitRequestGivesTheBenefit() throws Throwable {
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, DTADM) VALUES (9710, 9716, 'Ines Vale', 1, DATE '2021-03-01')");
        // The benefit type 9710 is inserted first because benefit 9711 refers to it through
        // CODTBE.
        update("INSERT INTO TFPTBE (CODTBE, DESCRICAO, TIPO) VALUES (9710, 'REFEICAO 9710', 0)");
        update("INSERT INTO TFPBEN (CODBEN, DESCRICAO, CODTBE, CODEMP) VALUES (9711, 'VR 9710', 9710, 9710)");
        // The benefit request names the company in EMPRESA and the employee and benefit in
        // BENEFICIO.
        aprovada("{\"TYPE\": \"B\", \"OBS\": \"Vale\", \"EMPRESA\": {\"CODEMP\": 9710}, "
                + "\"BENEFICIO\": {\"selFunc\": {\"CODFUNC\": 9716}, \"selBeneficio\": {\"CODTBE\": 9710, \"CODBEN\": 9711}}}", "{}");
        assertEquals(1, query("SELECT 1 FROM TFPFBE WHERE CODEMP = 9710 AND CODFUNC = 9716 AND CODBEN = 9711").size());
    }

    @Test
    void approvedOvertimeRequestKeepsTheMinutes() throws Throwable {
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, DTADM) VALUES (9710, 9717, 'Joao Extra', 1, DATE '2021-03-01')");
        // qtdMaxima is hours and minutes: 02:30 gives 2 × 60 + 30 = 150 minutes, the value checked
        // below.
        aprovada("{\"TYPE\": \"H\", \"OBS\": \"Fechamento\", \"HORASEXTRAS\": {\"codEmp\": 9710, \"codFunc\": 9717, "
                + "\"dataHoraExtra\": \"20/12/2026\", \"qtdMaxima\": \"02:30\", \"motivo\": \"Fechamento\"}}", "{}");
        Map<String, Object> extra = query("SELECT QTDMINUTOS, STATUS FROM TFPREQHORAEXTRA WHERE CODEMP = 9710 AND CODFUNC = 9717").get(0);
        assertEquals(150, ((Number) extra.get("QTDMINUTOS")).intValue(), extra.toString());
        // After approval the overtime row is expected to have STATUS A.
        assertEquals("A", extra.get("STATUS"));
    }

    @Test
    void rejectedBenefitRequestGivesNothing() throws Throwable {
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, DTADM) VALUES (9710, 9718, 'Kelly Negado', 1, DATE '2021-03-01')");
        update("INSERT INTO TFPTBE (CODTBE, DESCRICAO, TIPO) VALUES (9711, 'ALIMENTACAO 9710', 0)");
        update("INSERT INTO TFPBEN (CODBEN, DESCRICAO, CODTBE, CODEMP) VALUES (9712, 'VA 9710', 9711, 9710)");
        comoUsuario("9710", () -> {
            // The create answer is not checked for an error; the rejection below depends on it
            // holding a reqId.
            JsonObject created = service("RequisicoesSP.createNewRequest", "{\"TYPE\": \"B\", \"OBS\": \"Vale\", \"EMPRESA\": {\"CODEMP\": 9710}, "
                    + "\"BENEFICIO\": {\"selFunc\": {\"CODFUNC\": 9718}, \"selBeneficio\": {\"CODTBE\": 9711, \"CODBEN\": 9712}}}");
            // APROVED false rejects the request.
            JsonObject request = service("RequisicoesSP.takeAction", "{\"APROVED\": false, \"REQID\": " + created.get("reqId").getAsString() + ", \"DADOS\": {}}")
                    .getAsJsonObject("request");
            // Rejection is expected to give status 3 and the status text with its # delimiters
            // included.
            assertEquals(3, request.get("status").getAsInt(), request.toString());
            assertEquals("#Rejeitada#", request.get("statusText").getAsString());
        });
        // No benefit row may exist for employee 9718 after the rejection.
        assertTrue(query("SELECT 1 FROM TFPFBE WHERE CODEMP = 9710 AND CODFUNC = 9718").isEmpty());
    }
}
