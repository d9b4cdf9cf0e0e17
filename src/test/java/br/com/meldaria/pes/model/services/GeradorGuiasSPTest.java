/*
 * Drives the guide-generation service through its JSON entry points against the test database. It
 * covers compensations, cooperative acts and retentions, selection lists, guide settings, DARF,
 * income statements, FGTS and rescission statements, GPS and gross revenue payables, and GRRF and
 * DIRF files built from published layouts. The shared fixtures insert company 9629 or 9650 only
 * when it is absent, so their rows persist between tests. Some tests change those rows and then
 * put back what other queries need. Published layouts come from a local HTTP server whose address
 * replaces two system properties for the length of one call. Each financial integration is checked
 * by following the title number stored on the payroll base or revenue row into TGFFIN.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.comoUsuario;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.ws.StartSupport.Acao;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class GeradorGuiasSPTest {

    /**
     * Lists every compensation and returns the first one of company 9540, or null when none is
     * listed. The null result is how the test proves the deletion.
     */
    private static JsonObject compensacao() throws Throwable {
        JsonArray compensacoes = service("GeradorGuiasSP.getCompensacoes", "{\"jsonInfo\": {}}").getAsJsonArray("compensacoes");
        for (JsonElement e : compensacoes) {
            if (e.getAsJsonObject().get("CODEMP").getAsInt() == 9540) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    void gpsCompensationIsSavedListedAndDeleted() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9540, 'Guias Ltda')");
        update("INSERT INTO TFPFIS (CODREGFIS, DESCRREGFIS, CGCOUCEI) VALUES (9540, 'Matriz', 'C')");
        update("INSERT INTO TFPEMP (CODEMP, CODREGFIS) VALUES (9540, 9540)");
        update("INSERT INTO TGFPAR (CODPARC, NOMEPARC, ATIVO) VALUES (9540, 'Prestador', 'S')");
        update("INSERT INTO TFPNCO (CODNATCOMP, DESCRNATCOMP) VALUES (9540, 'Pagamento indevido')");

        // The second entry has no REFERENCIA, so only the first should be saved. Its rejection
        // comes back as the first element of erros rather than failing the whole call.
        JsonObject saved = service("GeradorGuiasSP.insUpdCompensacoes", "{\"COMPENSACOES\": [{\"REFERENCIA\": \"01/11/2026\", \"CODEMP\": 9540,"
                + " \"CODPARC\": 9540, \"CODNATCOMP\": 9540, \"VLRORIGINAL\": 150.5, \"DTRECOLHIMENTO\": \"20/11/2026\"},"
                + " {\"CODEMP\": 9540, \"CODPARC\": 9540}]}");
        assertEquals("Referência não informada.", saved.getAsJsonArray("erros").get(0).getAsJsonObject().get("MSG").getAsString());

        // The listing brings in names from the partner and nature tables. The fiscal register's
        // CGCOUCEI 'C' is expected to show as CNPJ.
        JsonObject compensacao = compensacao();
        assertEquals(150.5, compensacao.get("VLRORIGINAL").getAsDouble());
        assertEquals("Prestador", compensacao.get("PARCEIRO").getAsString());
        assertEquals("Pagamento indevido", compensacao.get("NATUREZA").getAsString());
        assertEquals("CNPJ", compensacao.get("TIPINSCRICAO").getAsString());

        // The key is read back from the listing because the service assigns it on insert.
        service("GeradorGuiasSP.delCompensacao", "{\"NUCOMPENSACAO\": " + compensacao.get("NUCOMPENSACAO").getAsString() + "}");
        assertNull(compensacao());
    }

    @Test
    void deletionWithoutCompensationGetsTheErrorAnswer() throws Throwable {
        // An empty body must give a structured error answer (error true plus exceptionMsg) rather
        // than an exception escaping the call.
        JsonObject answer = service("GeradorGuiasSP.delCompensacao", "{}");
        assertTrue(answer.get("error").getAsBoolean());
        assertEquals("Compensação não informada.", answer.get("exceptionMsg").getAsString());
    }

    /** Company 9629 in decision group 9629 of user 9629: Ana dismissed (with notice) and Bruno serving taker 9629. */
    private static void empresa9629() throws Exception {
        // Returns early when the company exists, so the tests sharing this fixture can run in any
        // order on one database. This class never deletes these rows, so later updates to them
        // persist for the following tests.
        if (!query("SELECT 1 FROM TSIEMP WHERE CODEMP = 9629").isEmpty()) {
            return;
        }
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, CGC, CODEMPMATRIZ) VALUES (9629, 'EMP9629', '11222333000181', 9629)");
        update("INSERT INTO TFPFIS (CODREGFIS, DESCRREGFIS) VALUES (9629, 'REGISTRO 9629')");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, CODREGFIS) VALUES (9629, 'S', 9629)");
        update("INSERT INTO TFPDEP (CODDEP, DESCRDEP) VALUES (9629, 'DEP 9629')");
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (9629, 'GUIAS9629')");
        update("INSERT INTO TFPUSUGRU (CODUSU, CODGRU) VALUES (9629, 9629)");
        update("INSERT INTO TFPPGE (CODGRU, CODEMP) VALUES (9629, 9629)");
        // Employee 1 has SITUACAO 0 and the notice row below; employee 2 has SITUACAO 1 and the
        // taker. The GRRF list must return only the first, and the employee list must contain the
        // second.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CPF, SITUACAO, VINCULO, CODDEP, DTADM) VALUES (9629, 1, 'ANA', '52998224725', 0, 10, 9629, DATE '2020-01-02')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CPF, SITUACAO, VINCULO, CODDEP, DTADM) VALUES (9629, 2, 'BRUNO', '11144477735', 1, 10, 9629, DATE '2021-03-01')");
        update("INSERT INTO TFPTPR (CODTPR, DESCRTIPRESC, CODMOTDESLIGESOCIAL) VALUES (9629, 'SEM JUSTA CAUSA', '2')");
        // The notice refers to termination type 9629, whose eSocial dismissal code is set on
        // TFPTPR above.
        update("INSERT INTO TFPAVI (CODEMP, CODFUNC, SEQUENCIA, CODTPR, DTAVISO) VALUES (9629, 1, 1, 9629, DATE '2026-11-05')");
        // A rescission ('R') payroll for employee 1 and a normal ('N') payroll for employee 2,
        // both in the same reference month the tests ask for.
        update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, SALLIQ, STATUS) VALUES (9629, 1, DATE '2026-11-01', 'R', 1000, 1)");
        update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, SALLIQ, STATUS) VALUES (9629, 2, DATE '2026-11-01', 'N', 2000, 1)");
        // no CGC: the GPS guide compares CGC_CPF with a number (NVL(..., 0)), which H2 cannot do for long digit strings
        update("INSERT INTO TGFPAR (CODPARC, NOMEPARC, ATIVO) VALUES (9629, 'TOMADOR 9629', 'S')");
        update("INSERT INTO TFPTOM (CODEMP, CODFUNC, CODPARC, DTINICIO) VALUES (9629, 2, 9629, DATE '2026-01-01')");
    }

    @Test
    void cooperativeActsAndRetentionsAreStoredListedAndDeleted() throws Throwable {
        empresa9629();
        // CODPARC 0 stores the act without a partner. delCooperado later needs the same company,
        // partner and reference, plus the SEQUENCIA assigned here.
        service("GeradorGuiasSP.insUpdCooperados", "{\"COOPERADOS\": [{\"REFERENCIA\": \"01/10/2026\", \"CODEMP\": 9629, \"CODPARC\": 0,"
                + " \"CREDITO\": 100, \"SALDO\": 100, \"OBSERVACAO\": \"ato 9629\"}]}");
        JsonArray cooperados = service("GeradorGuiasSP.getCooperados", "{\"jsonInfo\": {}, \"referencia\": \"01/10/2026\"}").getAsJsonArray("cooperados");
        JsonObject ato = null;
        // The listing is not filtered by company, so the loop keeps the last act of company 9629
        // it finds.
        for (JsonElement e : cooperados) {
            if (e.getAsJsonObject().get("CODEMP").getAsInt() == 9629) {
                ato = e.getAsJsonObject();
            }
        }
        assertEquals("ato 9629", ato.get("OBSERVACAO").getAsString());
        service("GeradorGuiasSP.insUpdRetencoes", "{\"RETENCOES\": [{\"REFERENCIA\": \"01/10/2026\", \"CODEMP\": 9629, \"CODPARC\": 9629,"
                + " \"VLRDIGITADO\": 50, \"CREDITO\": 0, \"SALDO\": 50, \"DEBITO\": 50, \"DEBITO13\": 0}]}");
        // Checked on the serialized answer, because the test only needs the partner name to appear
        // somewhere in the list.
        assertTrue(service("GeradorGuiasSP.getRetencoes", "{\"jsonInfo\": {}}").toString().contains("\"PARCEIRO\":\"TOMADOR 9629\""));
        service("GeradorGuiasSP.delCooperado", "{\"CODEMP\": 9629, \"CODPARC\": 0, \"REFERENCIA\": \"01/10/2026\", \"SEQUENCIA\": " + ato.get("SEQUENCIA").getAsInt() + "}");
        service("GeradorGuiasSP.delRetencao", "{\"CODEMP\": 9629, \"CODPARC\": 9629, \"REFERENCIA\": \"01/10/2026\"}");
        // After both deletions no TFPGPS row may remain for the company, so this check covers the
        // act and the retention together.
        assertEquals(0, query("SELECT 1 FROM TFPGPS WHERE CODEMP = 9629").size());
    }

    @Test
    void guideSelectionListsCompaniesTakersPartnersAndDismissedEmployees() throws Throwable {
        empresa9629();
        update("INSERT INTO TFPNCO (CODNATCOMP, DESCRNATCOMP) VALUES (9629, 'NATUREZA 9629')");
        assertTrue(service("GeradorGuiasSP.getEmpresasRetencao", "{\"jsonInfo\": {}}").toString().contains("EMP9629"));
        assertTrue(service("GeradorGuiasSP.getParceiros", "{\"jsonInfo\": {}}").toString().contains("TOMADOR 9629"));
        assertTrue(service("GeradorGuiasSP.getNaturezas", "{\"jsonInfo\": {}}").toString().contains("NATUREZA 9629"));
        // Asked for the reference month in which employee 2's TFPTOM entry, which starts earlier
        // in the year, is in force.
        JsonArray tomadores = service("GeradorGuiasSP.getTomadores", "{\"jsonInfo\": {}, \"referencia\": \"01/11/2026\", \"selecteds\": []}").getAsJsonArray("tomadores");
        assertTrue(tomadores.toString().contains("TOMADOR 9629"), tomadores.toString());
        // The company lists below depend on the user's group: user 9629 belongs to group 9629,
        // which TFPPGE grants company 9629.
        comoUsuario("9629", () -> {
            // The expected nome is Emp9629 while NOMEFANTASIA holds EMP9629, so this also asserts
            // the service's own case conversion.
            assertTrue(service("GeradorGuiasSP.getEmpresasMatriz", "{}").toString().contains("{\"codemp\":\"9629\",\"nome\":\"Emp9629\""));
            assertTrue(service("GeradorGuiasSP.getEmpresas", "{\"jsonInfo\": {}}").toString().contains("EMP9629"));
            assertTrue(service("GeradorGuiasSP.getDepartamentos", "{\"jsonInfo\": {}, \"empresas\": [{\"CODEMP\": 9629}]}").toString().contains("DEP 9629"));
            // With tipFolha R only the employee with a rescission payroll and a notice is
            // expected. The size of 1 guards against the other employee appearing.
            JsonArray grrf = service("GeradorGuiasSP.getFuncsGRRF", "{\"empresas\": [{\"CODEMP\": 9629}], \"referencia\": \"01/11/2026\","
                    + " \"tipFolha\": \"R\", \"jsonInfo\": {}}").getAsJsonArray("data");
            assertEquals(1, grrf.size(), grrf.toString());
            assertEquals("ANA", grrf.get(0).getAsJsonObject().get("NOMEFUNC").getAsString().toUpperCase());
            // This call takes codemp in lower case, unlike getFuncsGRRF above. The answer is
            // upper-cased before the search.
            JsonArray funcs = service("GeradorGuiasSP.getFuncionarios", "{\"empresas\": [{\"codemp\": 9629}], \"tipFolha\": \"N\", \"referencia\": \"01/11/2026\","
                    + " \"jsonInfo\": {}}").getAsJsonArray("funcionarios");
            assertTrue(funcs.toString().toUpperCase().contains("BRUNO"), funcs.toString());
        });
    }

    @Test
    void guideSettingsAndLayoutsAreKept() throws Throwable {
        // Round trip of the GPS settings: what is saved under params is read back under
        // config.gps.
        service("GeradorGuiasSP.setConfigGPS", "{\"params\": {\"fields\": {\"campo9629\": 1}}}");
        assertEquals(1, service("GeradorGuiasSP.getConfigGPS", "{}").getAsJsonObject("config").getAsJsonObject("gps").getAsJsonObject("fields").get("campo9629").getAsInt());
        // Guide settings are keyed by GUIA, so reading with the same key must return the saved
        // field.
        service("GeradorGuiasSP.saveConfigGuias", "{\"GUIA\": \"SEFIP\", \"DATA\": {\"campo9629\": 2}}");
        assertTrue(service("GeradorGuiasSP.getConfigGuias", "{\"GUIA\": \"SEFIP\"}").toString().contains("campo9629"));
        // A layout row of module X9629 is inserted directly, so getLayouts can be checked by
        // module alone.
        update("INSERT INTO TSIFTM (CODIGO, MODULO, TITULO, TAMREGISTRO, PROGRAMA) VALUES (9629, 'X9629', 'LEIAUTE 9629', 360, 'SEFIP')");
        assertTrue(service("GeradorGuiasSP.getLayouts", "{\"MODULO\": \"X9629\"}").toString().contains("LEIAUTE 9629"));
        update("INSERT INTO TFPFAI (CODTAB, TIPOTAB, REFERENCIA, LIMFAIXA, DESCRTAB) VALUES (9629, 'V', DATE '2026-01-01', 1000, 'TABELA 9629')");
        assertTrue(service("GeradorGuiasSP.getOpcoesTabelas", "{}").toString().contains("TABELA 9629"));
        assertTrue(service("GeradorGuiasSP.getConfiguracoesDemonstrativoFGTSInd", "{}").getAsJsonObject("config").has("demonstrativoLayoutFields"));
        assertTrue(service("GeradorGuiasSP.getConfiguracoesDARF", "{\"TIPO\": \"F\"}").has("config"));
    }

    @Test
    void unknownGenerationKeyGetsTheErrorAnswer() throws Throwable {
        // The key matches no generation. Both the status query and the acknowledgement must answer
        // with an error flag instead of throwing.
        JsonObject answer = service("GeradorGuiasSP.getGenerationStatus", "{\"key\": \"nao-existe-9629\"}");
        assertTrue(answer.get("error").getAsBoolean());
        assertTrue(answer.get("errorMsg").getAsString().contains("Geração solicitada não encontrado"), answer.toString());
        assertTrue(service("GeradorGuiasSP.aknowledgeGenerationEnd", "{\"key\": \"nao-existe-9629\"}").has("error"));
    }

    /**
     * Builds a collective DARF request for company 9629 and its normal payroll. Only the revenue
     * type varies, so each test can pick its case.
     */
    private static String darf(String tipoReceita) {
        return "{\"params\": {\"dataRef\": \"01/11/2026\", \"dataFatoGerador\": \"01/11/2026\", \"dataVencimento\": \"20/12/2026\", \"codEmpDARF\": 9629,"
                + " \"tipoReceitaDARF\": \"" + tipoReceita + "\", \"guiaPor\": \"E\", \"empresas\": [{\"CODEMP\": 9629}], \"info\": {}},"
                + " \"tipo\": \"DARF Coletiva\", \"folhas\": \"N\", \"fields\": []}";
    }

    @Test
    void darfOfSalariesComesFromTheStoredIncomeTax() throws Throwable {
        empresa9629();
        // Event 9630 with an entry of 150 on employee 2's normal payroll is what the DARF should
        // report for that employee.
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, IDENTIFICACAO, TIPEVENTO) VALUES (9630, 'IRRF 9630', 103, -1)");
        update("INSERT INTO TFPFOL (REFERENCIA, CODEMP, CODFUNC, TIPFOLHA, CODEVENTO, SEQUENCIA, VLREVENTO) VALUES (DATE '2026-11-01', 9629, 2, 'N', 9630, 0, 150)");
        // No financial title exists before integration. The same check after the integration must
        // turn true.
        assertFalse(service("GeradorGuiasSP.verificarFinanceiroDARF", darf("A")).get("existeFinanceiro").getAsBoolean());
        JsonObject gerada = service("GeradorGuiasSP.gerarDARF", darf("A"));
        JsonObject guia = gerada.getAsJsonObject("darf");
        assertTrue(guia != null, gerada.toString());
        // The first conference row is sent back unchanged in the integration request below.
        JsonObject conferencia = guia.getAsJsonArray("funcionariosConferencia").get(0).getAsJsonObject();
        assertEquals(2, conferencia.get("CODFUNC").getAsInt());
        assertEquals(150, conferencia.get("VALOR_IRRF").getAsInt());
        update("INSERT INTO TGFTOP (CODTIPOPER, DESCROPER, DHALTER) VALUES (9637, 'DARF 9637', DATE '2026-01-01')");
        update("INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, CODBCO) VALUES (9637, 'CONTA 9637', 1)");
        // Financial configuration 9637 ties together the operation type and bank account inserted
        // just above with partner 9629. The integration finds it by CODTFPFIN.
        update("INSERT INTO TFPFIN (CODTFPFIN, HISTORICO, CODNAT, CODTIPOPER, CODTIPTIT, CODCENCUS, CODCTABCOINT, CODPARC) VALUES (9637, 'DARF', 1, 9637, 1, 0, 9637, 9629)");
        JsonObject integrada = service("GeradorGuiasSP.integrarFinanceiroGuia", "{\"FUNCIONARIOS\": [" + conferencia + "], \"USEDATAFUNC\": false, \"CODNAT\": 1,"
                + " \"CODTFPFIN\": 9637, \"DTVENCIMENTO\": \"20/12/2026\", \"DTNEGOCIACAO\": \"01/12/2026\", \"DTENTRADASAIDA\": \"01/12/2026\","
                + " \"HISTORICO\": \"DARF 9629\", \"GUIA\": \"DARF\", \"EVENTOS\": \"9630\", \"COLETIVA\": true, \"TIPORECEITADARF\": \"A\"}");
        assertEquals(0, integrada.getAsJsonArray("erros").size(), integrada.toString());
        // Integration stores the new title number in NUFINIRRF of the employee's base row, and
        // following it into TGFFIN checks the amount. compareTo is used because BigDecimal equals
        // also compares scale, so 150 and 150.00 would differ.
        Object nufin = query("SELECT NUFINIRRF FROM TFPBAS WHERE CODEMP = 9629 AND CODFUNC = 2 AND TIPFOLHA = 'N'").get(0).get("NUFINIRRF");
        assertEquals(0, new java.math.BigDecimal("150").compareTo((java.math.BigDecimal) query("SELECT VLRDESDOB FROM TGFFIN WHERE NUFIN = :N", "N", nufin).get(0).get("VLRDESDOB")));
        assertTrue(service("GeradorGuiasSP.verificarFinanceiroDARF", darf("A")).get("existeFinanceiro").getAsBoolean());
    }

    @Test
    void darfWithoutIncomeTaxEventGetsTheErrorAnswer() throws Throwable {
        empresa9629();
        // Revenue type AR has no matching event set up. It must come back as an error answer whose
        // message ends with the fixed text.
        JsonObject answer = service("GeradorGuiasSP.gerarDARF", darf("AR"));
        assertTrue(answer.get("error").getAsBoolean());
        assertTrue(answer.get("errorMsg").getAsString().endsWith("Não existe evento de IRRF configurado"), answer.toString());
    }

    @Test
    void incomeStatementIsStoredAndMailingWithoutAddressGetsTheErrorAnswer() throws Throwable {
        empresa9629();
        // A data URI is sent as the employee's document; only the stored row is checked, not its
        // content.
        String png = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";
        assertFalse(service("GeradorGuiasSP.salvarComprovanteRendimentos", "{\"CODEMP\": 9629, \"CODFUNC\": 2, \"ANOBASE\": 2025, \"DOCBASE64\": \"" + png + "\"}")
                .get("error").getAsBoolean());
        // One TFPCOMPREND row for employee 2 shows the document was stored.
        assertEquals(1, query("SELECT 1 FROM TFPCOMPREND WHERE CODEMP = 9629 AND CODFUNC = 2").size());
        // Employee 2 has no e-mail address, so the mailing must fail with a message that names the
        // company and the employee.
        JsonObject answer = service("GeradorGuiasSP.enviarComprovanteRendimentosEmail", "{\"CODEMP\": 9629, \"CODFUNC\": 2, \"ANOBASE\": 2025}");
        assertTrue(answer.get("errorMsg").getAsString().endsWith("E-mail não cadastrado para o funcionário CODEMP: 9629 CODFUNC: 2!"), answer.toString());
    }

    @Test
    void incomeStatementsOfTheChosenEmployeesAreMailed() throws Throwable {
        // Company 9681 gets only an employee row that carries an e-mail address, and the mailing
        // reads the name and address from it.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, EMAIL, DTADM) VALUES (9681, 1, 'Dora Informe', 1, 'dora@exemplo.com', DATE '2024-01-02')");
        // The report template's query selects the employee name using the two parameters the
        // mailing supplies.
        String informe = "<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\" name=\"informe9681\" pageWidth=\"595\" pageHeight=\"842\""
                + " columnWidth=\"555\" leftMargin=\"20\" rightMargin=\"20\" topMargin=\"20\" bottomMargin=\"20\">"
                + "<parameter name=\"CODEMP\" class=\"java.math.BigDecimal\"/><parameter name=\"CODFUNC\" class=\"java.math.BigDecimal\"/>"
                + "<queryString><![CDATA[SELECT NOMEFUNC FROM TFPFUN WHERE CODEMP = $P{CODEMP} AND CODFUNC = $P{CODFUNC}]]></queryString>"
                + "<field name=\"NOMEFUNC\" class=\"java.lang.String\"/><detail><band height=\"20\"><textField><reportElement x=\"0\" y=\"0\" width=\"555\" height=\"20\"/>"
                + "<textFieldExpression><![CDATA[\"Informe de \" + $F{NOMEFUNC}]]></textFieldExpression></textField></band></detail></jasperReport>";
        update("INSERT INTO TSIRFE (NURFE, DESCRICAO) VALUES (9681, 'Informe 9681')");
        // The template bytes are stored as attachment 1 of report 9681, which the FPRELATCOMPREND
        // parameter below points to.
        update("INSERT INTO TSIRFA (NURFE, SEQUENCIA, NOME, ARQUIVOBIN) VALUES (9681, 1, 'informe9681.jrxml', :B)", "B", informe.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        java.nio.file.Path pasta = java.nio.file.Files.createTempDirectory("informe9681");
        // The folder parameter ends with the separator, so file names appended to it land inside
        // the temporary directory.
        update("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) VALUES ('FPPASTAPADRAO', 0, 'T', :P)", "P", pasta + java.io.File.separator);
        update("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('FPRELATCOMPREND', 0, 'I', 9681)");
        try {
            // comEmail runs the block and returns the message sent during it. The docs use the
            // grid shape, with each value under VALUE and CODFUNC given as 1.0.
            javax.mail.internet.MimeMessage email = EmpresaFuncionarioData.comEmail(9681, () -> {
                JsonObject answer = service("GeradorGuiasSP.enviarComprovantesRendimentosEmail",
                        "{\"anoBase\": 2025, \"docs\": [{\"CODEMP\": {\"VALUE\": 9681}, \"CODFUNC\": {\"VALUE\": 1.0}}]}");
                assertFalse(answer.get("erro").getAsBoolean(), answer.toString());
                assertEquals("Dora Informe", answer.getAsJsonArray("data").get(0).getAsJsonObject().get("NOMEFUNC").getAsString(), answer.toString());
            });
            assertEquals("dora@exemplo.com", email.getAllRecipients()[0].toString());
            assertEquals("Comprovante Rendimentos", email.getSubject());
            javax.mail.Multipart partes = (javax.mail.Multipart) email.getContent();
            // The last body part must be the PDF attachment rendered from the stored template.
            assertTrue(partes.getBodyPart(partes.getCount() - 1).getContentType().contains("application/pdf"), partes.getBodyPart(1).getContentType());
        } finally {
            // The two global parameters are removed so that later tests do not pick up this folder
            // and report.
            update("DELETE FROM TSIPAR WHERE CHAVE IN ('FPPASTAPADRAO', 'FPRELATCOMPREND')");
        }
    }

    @Test
    void fgtsStatementsOfTheCompanyAndOfOneEmployee() throws Throwable {
        empresa9629();
        // no apprentice percentage: only the regular FGTS is asked for, so the missing one counts as zero
        update("UPDATE TFPFIS SET PERCFGTS = 8, PERCFGTSMENOR = NULL WHERE CODREGFIS = 9629");
        // Event 9634 holds the 3000 base on employee 2's normal payroll. Eight percent of 3000
        // gives the 240 asserted below.
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, IDENTIFICACAO, TIPEVENTO) VALUES (9634, 'BASE FGTS 9634', 10, 0)");
        update("INSERT INTO TFPFOL (REFERENCIA, CODEMP, CODFUNC, TIPFOLHA, CODEVENTO, SEQUENCIA, VLREVENTO) VALUES (DATE '2026-11-01', 9629, 2, 'N', 9634, 0, 3000)");
        String params = "\"params\": {\"dataRef\": \"01/11/2026\", \"referenciaFGTS\": \"01/11/2026\", \"dataRecolhimentoFGTS\": \"07/12/2026\","
                + " \"codEmpFGTS\": 9629, \"empresas\": [{\"CODEMP\": 9629}], \"tipFolha\": \"N\", \"geraFGTS\": \"S\"}";
        // params is shared by the company statement and the individual one, and folhas N picks the
        // normal payroll.
        JsonObject demonstrativo = service("GeradorGuiasSP.gerarDemonstrativoSEFIP", "{" + params + ", \"folhas\": \"N\"}").getAsJsonObject("demonstrativoFGTS");
        assertEquals(3000, demonstrativo.get("baseFGTS").getAsInt());
        assertEquals(240, demonstrativo.get("valorFGTS").getAsInt());
        // Each field's value is a formula evaluated per employee; Campos.NOMEFUNC yields employee
        // 2's stored name.
        JsonArray campos = service("GeradorGuiasSP.gerarDemonstrativoFGTSInd", "{" + params + ", \"fields\": [{\"label\": \"Nome\", \"value\": \"Campos.NOMEFUNC\"}],"
                + " \"FUNCS\": [{\"CODEMP\": 9629, \"CODFUNC\": 2}]}").getAsJsonArray("demonstrativos").get(0).getAsJsonObject().getAsJsonArray("camposCalculados");
        assertEquals("BRUNO", campos.get(0).getAsJsonObject().get("value").getAsString());
        String folha = "{\"CODEMP\": 9629, \"CODFUNC\": 2, \"TIPFOLHA\": \"N\", \"REFERENCIA\": \"01/11/2026\"}";
        // An empty MENSAGEM means no financial title exists yet. After the integration, the same
        // call must start with the existing-title message.
        assertEquals("", service("GeradorGuiasSP.validaFinanDemonstrativoFGTSInd", folha).get("MENSAGEM").getAsString());
        update("INSERT INTO TGFTOP (CODTIPOPER, DESCROPER, DHALTER) VALUES (9636, 'FGTS 9636', DATE '2026-01-01')");
        update("INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, CODBCO) VALUES (9636, 'CONTA 9636', 1)");
        update("INSERT INTO TFPFIN (CODTFPFIN, HISTORICO, CODNAT, CODTIPOPER, CODTIPTIT, CODCENCUS, CODCTABCOINT, CODPARC) VALUES (9636, 'FGTS', 1, 9636, 1, 0, 9636, 9629)");
        // VALOR 240 matches the computed FGTS, and the new title number goes to NUFINFGTS on the
        // base row.
        service("GeradorGuiasSP.integrarFinanceiroDemonstrativoFGTS", "{\"DADOS\": [{\"CODFUNC\": 2, \"CODEMP\": 9629, \"VALOR\": 240, \"REFERENCIA\": \"01/11/2026\","
                + " \"TIPFOLHA\": \"N\"}], \"CODNAT\": 1, \"CODTFPFIN\": 9636, \"DTVENCIMENTO\": \"07/12/2026\", \"DTNEGOCIACAO\": \"01/12/2026\","
                + " \"DTENTRADASAIDA\": \"01/12/2026\", \"HISTORICO\": \"FGTS 9629\", \"GUIA\": \"FGTS\", \"EVENTOS\": \"9634\"}");
        Object nufin = query("SELECT NUFINFGTS FROM TFPBAS WHERE CODEMP = 9629 AND CODFUNC = 2").get(0).get("NUFINFGTS");
        assertEquals(0, new java.math.BigDecimal("240").compareTo((java.math.BigDecimal) query("SELECT VLRDESDOB FROM TGFFIN WHERE NUFIN = :N", "N", nufin).get(0).get("VLRDESDOB")));
        assertTrue(service("GeradorGuiasSP.validaFinanDemonstrativoFGTSInd", folha).get("MENSAGEM").getAsString().startsWith("Já existe financeiro"));
    }

    @Test
    void apprenticeFgtsStatementWithoutTheApprenticePercentageGetsTheErrorAnswer() throws Throwable {
        empresa9629();
        // Same register change as the previous test. Here geraFGTSMenor asks for the apprentice
        // FGTS while its percentage is null, so the statement must be refused.
        update("UPDATE TFPFIS SET PERCFGTS = 8, PERCFGTSMENOR = NULL WHERE CODREGFIS = 9629");
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, IDENTIFICACAO, TIPEVENTO) VALUES (9659, 'BASE FGTS 9659', 10, 0)");
        try {
            JsonObject answer = service("GeradorGuiasSP.gerarDemonstrativoSEFIP", "{\"params\": {\"dataRef\": \"01/11/2026\", \"referenciaFGTS\": \"01/11/2026\","
                    + " \"codEmpFGTS\": 9629, \"empresas\": [{\"CODEMP\": 9629}], \"tipFolha\": \"N\", \"geraFGTSMenor\": \"S\"}, \"folhas\": \"N\"}");
            assertTrue(answer.has("errorMsg") && answer.get("errorMsg").getAsString().contains("Menor Aprendiz do Registro Fiscal não informado"), answer.toString());
        } finally {
            // Event 9659 is removed so it does not stay in the shared event table for the other
            // tests on company 9629.
            update("DELETE FROM TFPEVE WHERE CODEVENTO = 9659");
        }
    }

    @Test
    void fgtsStatementOfAnEmployeeServingATakerShowsTheTakersDocumentAndName() throws Throwable {
        empresa9629();
        // The standard layout fields come from the service, so the positions read below match its
        // layout.
        JsonArray fields = service("GeradorGuiasSP.getConfiguracoesDemonstrativoFGTSInd", "{}").getAsJsonObject("config").getAsJsonArray("demonstrativoLayoutFields");
        // The taker's CNPJ exists only during this test, as the restoring update in the finally
        // block shows.
        update("UPDATE TGFPAR SET CGC_CPF = '33444555000190' WHERE CODPARC = 9629");
        try {
            JsonArray campos = service("GeradorGuiasSP.gerarDemonstrativoFGTSInd", "{\"params\": {\"dataRef\": \"01/11/2026\", \"referenciaFGTS\": \"01/11/2026\","
                    + " \"codEmpFGTS\": 9629, \"empresas\": [{\"CODEMP\": 9629}], \"tipFolha\": \"N\"}, \"fields\": " + fields + ", \"FUNCS\": [{\"CODEMP\": 9629, \"CODFUNC\": 2}]}")
                    .getAsJsonArray("demonstrativos").get(0).getAsJsonObject().getAsJsonArray("camposCalculados");
            String tomador = "";
            // subList(9, 11) takes elements 9 and 10, the fields labeled 10 and 11: the taker's
            // document and name.
            for (JsonElement c : campos.asList().subList(9, 11)) {
                tomador += c.getAsJsonObject().get("label").getAsString() + "=" + c.getAsJsonObject().get("value").getAsString() + "\n";
            }
            assertEquals("10-Tomador de Serviço (CNPJ/CEI)=33444555000190\n11-Tomador de Serviço (Razão Social)=TOMADOR 9629\n", tomador);
        } finally {
            // the GPS guide compares CGC_CPF with a number, which H2 cannot do for long digit strings
            update("UPDATE TGFPAR SET CGC_CPF = NULL WHERE CODPARC = 9629");
        }
    }

    @Test
    void grossRevenueDarfIsIntegratedOnceAsAPayable() throws Throwable {
        empresa9629();
        // The gross revenue INSS value on the fiscal register, 1234.5, is the amount the DARF must
        // post.
        update("UPDATE TFPFIS SET VLRINSSRECBRUTA = 1234.5 WHERE CODREGFIS = 9629");
        update("INSERT INTO TGFTOP (CODTIPOPER, DESCROPER, DHALTER) VALUES (9635, 'DARF 9635', DATE '2026-01-01')");
        String pedido = "{\"CODEMP\": 9629, \"REFERENCIA\": \"01/11/2026\", \"DTNEGOCIACAO\": \"01/12/2026\", \"DTVENCIMENTO\": \"20/12/2026\","
                + " \"DTENTRADASAIDA\": \"01/12/2026\", \"HISTORICO\": \"DARF RB 9629\", \"CODNAT\": 1, \"CODPARC\": 9629, \"CODTIPOPER\": 9635,"
                + " \"CODTIPTIT\": 1, \"CODPROJ\": 0, \"CODCENCUS\": 0, \"CODCTABCOINT\": 1, \"CODBCO\": 1}";
        assertFalse(service("GeradorGuiasSP.gerarDARFReceitaBruta", pedido).has("errorMsg"));
        // The payable's number is kept on TFPIRB by company and reference. The second, identical
        // request must then be refused as already integrated.
        Object nufin = query("SELECT NUFIN FROM TFPIRB WHERE CODEMP = 9629 AND REFERENCIA = DATE '2026-11-01'").get(0).get("NUFIN");
        assertEquals(0, new java.math.BigDecimal("1234.5").compareTo((java.math.BigDecimal) query("SELECT VLRDESDOB FROM TGFFIN WHERE NUFIN = :N", "N", nufin).get(0).get("VLRDESDOB")));
        JsonObject repetida = service("GeradorGuiasSP.gerarDARFReceitaBruta", pedido);
        assertTrue(repetida.get("errorMsg").getAsString().contains("Guia DARF Receita Bruta já integrada ao financeiro"), repetida.toString());
    }

    @Test
    void gpsGuideValuesBecomeAPayable() throws Throwable {
        empresa9629();
        update("INSERT INTO TGFTOP (CODTIPOPER, DESCROPER, DHALTER) VALUES (9638, 'GPS 9638', DATE '2026-01-01')");
        update("INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, CODBCO) VALUES (9638, 'CONTA 9638', 1)");
        update("INSERT INTO TFPFIN (CODTFPFIN, HISTORICO, CODNAT, CODTIPOPER, CODTIPTIT, CODCENCUS, CODCTABCOINT, CODPARC) VALUES (9638, 'GPS', 1, 9638, 1, 0, 9638, 9629)");
        // The employee's parts 600 + 270 + 30 add up to the VALOR of 900, and the title is
        // expected to carry that 900.
        JsonObject answer = service("GeradorGuiasSP.integrarFinanceiroGuiaGPS", "{\"DADOS\": [{\"funcionarios\": [{\"CODEMP\": 9629, \"CODFUNC\": 2,"
                + " \"EVENTOS\": \"\", \"VALOR\": 900, \"vlrRetido\": 0, \"parteEmpresa\": 600, \"inssIndividual\": 270, \"sat\": 30, \"vlrRat\": 0,"
                + " \"vlrOutros\": 0, \"vlrSestSenat\": 0, \"curFPAS\": 0}], \"vlrIsento\": {}}], \"CODNAT\": 1, \"CODTFPFIN\": 9638,"
                + " \"DTVENCIMENTO\": \"20/12/2026\", \"DTNEGOCIACAO\": \"01/12/2026\", \"DTENTRADASAIDA\": \"01/12/2026\", \"HISTORICO\": \"GPS 9629\","
                + " \"GUIA\": \"GPS\", \"REFERENCIA\": \"01/11/2026\", \"TIPFOLHA\": \"N\"}");
        assertFalse(answer.has("errorMsg"), answer.toString());
        // The title is found by its HISTORICO. Its partner must be 9629, the partner of
        // configuration 9638.
        List<Map<String, Object>> titulo = query("SELECT VLRDESDOB, CODPARC FROM TGFFIN WHERE HISTORICO = 'GPS 9629'");
        assertEquals(0, new java.math.BigDecimal("900").compareTo((java.math.BigDecimal) titulo.get(0).get("VLRDESDOB")));
        assertEquals(9629, ((Number) titulo.get(0).get("CODPARC")).intValue());
    }

    /** Company 9650 (FGTS 8%): Carla dismissed on 20/11/2026, with a rescission payroll whose GRRF month base (event 9650) is 3000. */
    private static void empresa9650() throws Exception {
        if (!query("SELECT 1 FROM TSIEMP WHERE CODEMP = 9650").isEmpty()) {
            return;
        }
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, RAZAOSOCIAL, CGC, CODEMPMATRIZ) VALUES (9650, 'EMP9650', 'EMPRESA 9650', '11222333000181', 9650)");
        // FGTS of 8 percent and apprentice FGTS of 2 percent, with CGCOUCEI C on the register.
        update("INSERT INTO TFPFIS (CODREGFIS, DESCRREGFIS, PERCFGTS, PERCFGTSMENOR, CGCOUCEI) VALUES (9650, 'REGISTRO 9650', 8, 2, 'C')");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, CODREGFIS, CODCENCUS) VALUES (9650, 'S', 9650, 9650)");
        // Leave code 9650 maps to the government code I1. The employee's CAUSAAFAST refers to it,
        // and the GRRF file prints it.
        update("INSERT INTO TFPAFA (CODAFAST, CODGOVERNO, TIPTAB) VALUES ('9650', 'I1', 'F')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CPF, SITUACAO, VINCULO, DTADM, DTDEM, CAUSAAFAST) VALUES (9650, 1, 'CARLA', '52998224725', 0, 10, DATE '2020-01-02', DATE '2026-11-20', 9650)");
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, IDENTIFICACAO, TIPEVENTO) VALUES (9650, 'BASE GRRF 9650', 6, 0)");
        update("INSERT INTO TFPFOL (REFERENCIA, CODEMP, CODFUNC, TIPFOLHA, CODEVENTO, SEQUENCIA, VLREVENTO) VALUES (DATE '2026-11-01', 9650, 1, 'R', 9650, 0, 3000)");
        // PARAMETROS carries tipoAvisoPrev 2, which the GRRF file prints as the notice type.
        update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, SALLIQ, STATUS, PARAMETROS) VALUES (9650, 1, DATE '2026-11-01', 'R', 2500, 1, '{\"tipoAvisoPrev\": \"2\"}')");
        update("INSERT INTO TGFPAR (CODPARC, NOMEPARC, ATIVO) VALUES (9650, 'CAIXA 9650', 'S')");
    }

    @Test
    void rescissionFgtsStatementTotalBecomesAPayable() throws Throwable {
        empresa9650();
        JsonArray fields = service("GeradorGuiasSP.getConfiguracoesDemonstrativoFGTSInd", "{}").getAsJsonObject("config").getAsJsonArray("demonstrativoLayoutFields");
        String params = "\"params\": {\"dataRef\": \"01/11/2026\", \"referenciaFGTS\": \"01/11/2026\", \"tipoFolhaFGTS\": \"R\", \"codEmpFGTS\": 9650,"
                + " \"empresas\": [{\"CODEMP\": 9650}], \"tipFolha\": \"R\"}";
        JsonArray demonstrativos = service("GeradorGuiasSP.gerarDemonstrativoFGTSInd", "{" + params + ", \"fields\": " + fields
                + ", \"FUNCS\": [{\"CODEMP\": 9650, \"CODFUNC\": 1}]}").getAsJsonArray("demonstrativos");
        // Position 34 of the calculated fields is the total; 8 percent of the 3000 base gives
        // 240.00.
        JsonObject total = demonstrativos.get(0).getAsJsonObject().getAsJsonArray("camposCalculados").get(34).getAsJsonObject();
        assertEquals("34-Total a Recolher", total.get("label").getAsString());
        assertEquals("240.00", total.get("value").getAsString());
        update("INSERT INTO TGFTOP (CODTIPOPER, DESCROPER, DHALTER) VALUES (9650, 'GRRF 9650', DATE '2026-01-01')");
        update("INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, CODBCO) VALUES (9650, 'CONTA 9650', 1)");
        update("INSERT INTO TFPFIN (CODTFPFIN, HISTORICO, CODNAT, CODTIPOPER, CODTIPTIT, CODCENCUS, CODCTABCOINT, CODPARC) VALUES (9650, 'GRRF', 1, 9650, 1, 0, 9650, 9650)");
        String pedido = "\"DEMONSTRATIVOS\": " + demonstrativos + ", \"TIPOFOL\": \"R\", \"REFERENCIA\": \"01/11/2026\", \"CODNAT\": 1,"
                + " \"DTVENCIMENTO\": \"07/12/2026\", \"DTNEGOCIACAO\": \"01/12/2026\", \"DTENTRADASAIDA\": \"01/12/2026\", \"HISTORICO\": \"GRRF 9650\", \"GUIA\": \"FGTS_INDIVIDUAL\"";
        // Without CODTFPFIN no financial configuration is found, so the first call must fail and
        // the second, with 9650, succeed.
        JsonObject semConfiguracao = service("GeradorGuiasSP.integrarFinanceiroDemonstrativoGRRF", "{" + pedido + "}");
        assertTrue(semConfiguracao.get("errorMsg").getAsString().endsWith("Não existem configurações financeiras, realize o cadastro antes deste procedimento!"), semConfiguracao.toString());
        JsonObject integrada = service("GeradorGuiasSP.integrarFinanceiroDemonstrativoGRRF", "{" + pedido + ", \"CODTFPFIN\": 9650}");
        assertFalse(integrada.has("errorMsg"), integrada.toString());
        // The rescission base row receives the title number in NUFINFGTS, and that title's amount
        // is the 240 total.
        Object nufin = query("SELECT NUFINFGTS FROM TFPBAS WHERE CODEMP = 9650 AND CODFUNC = 1 AND TIPFOLHA = 'R'").get(0).get("NUFINFGTS");
        assertEquals(0, new java.math.BigDecimal("240").compareTo((java.math.BigDecimal) query("SELECT VLRDESDOB FROM TGFFIN WHERE NUFIN = :N", "N", nufin).get(0).get("VLRDESDOB")));
    }

    @Test
    void grrfFileIsBuiltFromItsPublishedLayoutOnTheRescissionPayroll() throws Throwable {
        empresa9650();
        // Each row is record type, sequence, field type, formula, size and decimals for layout
        // 9651. That layout is published and imported before generation.
        String[][] campos = {{"0", "1", "A", "'00'", "2", "0"}, {"0", "2", "A", "Dados_Empresa.INSCRICAO", "14", "0"},
            {"2", "1", "A", "'40'", "2", "0"}, {"2", "2", "E", "Dados_Funcionario.NOME_FUNCIONARIO", "6", "0"},
            {"2", "3", "E", "Dados_Funcionario.CODIGO_AFASTAMENTO", "2", "0"}, {"2", "4", "A", "Dados_Funcionario.TIPO_AVISO", "1", "0"},
            {"2", "5", "F", "FSomaEve(Dados_Funcionario.CODIGO_EMPRESA, Dados_Funcionario.CODIGO_FUNCIONARIO, Datareferencia, 'R', MESRESCISAO)", "8", "2"},
            {"8", "1", "A", "'90'", "2", "0"}};
        JsonArray fields = new JsonArray();
        for (String[] c : campos) {
            JsonObject f = new JsonObject();
            f.addProperty("CODIGO", 9651);
            f.addProperty("TIPREG", Integer.valueOf(c[0]));
            f.addProperty("SEQUENCIA", Integer.valueOf(c[1]));
            f.addProperty("TIPO", c[2]);
            f.addProperty("CAMPO", c[3]);
            f.addProperty("TAMANHO", Integer.valueOf(c[4]));
            f.addProperty("QTDDEC", Integer.valueOf(c[5]));
            fields.add(f);
        }
        // The published file lists one GRRF guide, with layout 9651 and the fields built above, so
        // importing id 3 copies them into the layout tables.
        String publicadas = "{\"publicado\": true, \"guias\": [{\"id\": \"3\", \"nome\": \"GRRF\", \"leiautes\": [{\"CODIGO\": 9651, \"MODULO\": \"H\","
                + " \"TITULO\": \"GRRF 9651\", \"TAMREGISTRO\": 30, \"PROGRAMA\": \"GRRF\", \"layoutFields\": " + fields + "}]}]}";
        comGuiasPublicadas(publicadas, new java.util.ArrayList<>(),
                () -> assertFalse(service("GeradorGuiasSP.importarGuiasFromS3ParaTabelasSistema", "{\"GUIAS\": [{\"id\": 3}]}").has("errorMsg")));
        JsonObject answer = service("GeradorGuiasSP.gerarGuia", "{\"guia\": \"GRRF\", \"empresas\": [{\"codemp\": 9650}], \"funcionarios\": [{\"CODEMP\": 9650, \"CODFUNC\": 1}],"
                + " \"params\": {\"codigoFtm\": 9651, \"dataRef\": \"01/11/2026\", \"tipFolha\": \"R\", \"codEmpResponsavel\": 9650, \"dataRecolhimento\": \"07/12/2026\"}}");
        // Record 00 followed by the 14-digit company document. Record 40 carries the name padded
        // to 6, leave code I1, notice type 2, and the 3000 base as 00300000 with two implied
        // decimals. Record 90 stands alone.
        assertEquals("0011222333000181\n40CARLA I1200300000\n90\n", answer.get("sucesso").getAsString(), answer.toString());
    }

    @Test
    void dirfFileIsBuiltFromItsPublishedLayoutOnTheYearsPayroll() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, RAZAOSOCIAL, CGC, CODEMPMATRIZ) VALUES (9652, 'EMP9652', 'EMPRESA 9652', '11222333000181', 9652)");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, DIRFNOME, DIRFCPF) VALUES (9652, 'S', 'RESP 9652', '52998224725')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CPF, SITUACAO, VINCULO, DTADM) VALUES (9652, 1, 'DAVI', '11144477735', 1, 10, DATE '2020-01-02')");
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, BASEINFREND, TIPEVENTO) VALUES (9652, 'SALARIO 9652', 'RTRT', 1)");
        update("INSERT INTO TFPFOL (REFERENCIA, CODEMP, CODFUNC, TIPFOLHA, CODEVENTO, SEQUENCIA, VLREVENTO) VALUES (DATE '2025-03-01', 9652, 1, 'N', 9652, 0, 5000)");
        // Both the monthly payroll row and a year total of 5000 for event 9652 in the base year
        // are seeded.
        update("INSERT INTO TFPACU (CODEMP, CODFUNC, CODEVENTO, SEQUENCIA, ANO, TIPEVENTO, VLRMARCO) VALUES (9652, 1, 9652, 0, 2025, 1, 5000)");
        // Each row is record, sequence, type, formula and size. Type F fields get two decimals
        // below and the rest none.
        String[][] campos = {{"0", "1", "E", "'Dirf'", "4"}, {"0", "2", "A", "ANOBASE + 1", "4"},
            {"3", "1", "E", "'DECPJ'", "5"}, {"3", "2", "E", "Dados_Gerais.RAZAOSOCIAL", "20"},
            {"4", "1", "E", "'IDREC'", "5"}, {"4", "2", "A", "Dados_Detalhe.CODRECEITA", "4"},
            {"5", "1", "E", "'BPFDEC'", "6"}, {"5", "2", "A", "Dados_Detalhe.CPF", "11"}, {"5", "3", "E", "Dados_Detalhe.NOME_FUNCIONARIO", "10"},
            {"20", "1", "E", "'RTRT'", "4"}, {"20", "2", "F", "fCalcInfRend(Dados_Detalhe.EMPRESA_FUNCIONARIO, Dados_Detalhe.CODIGO_FUNCIONARIO, ANOBASE, 3, 'V', 'RTRT')", "10"},
            {"44", "1", "E", "'FIMDirf'", "7"}};
        JsonArray fields = new JsonArray();
        for (String[] c : campos) {
            JsonObject f = new JsonObject();
            f.addProperty("CODIGO", 9652);
            f.addProperty("TIPREG", Integer.valueOf(c[0]));
            f.addProperty("SEQUENCIA", Integer.valueOf(c[1]));
            f.addProperty("TIPO", c[2]);
            f.addProperty("CAMPO", c[3]);
            f.addProperty("TAMANHO", Integer.valueOf(c[4]));
            f.addProperty("QTDDEC", "F".equals(c[2]) ? 2 : 0);
            fields.add(f);
        }
        String publicadas = "{\"publicado\": true, \"guias\": [{\"id\": \"4\", \"nome\": \"DIRF\", \"leiautes\": [{\"CODIGO\": 9652, \"MODULO\": \"I\","
                + " \"TITULO\": \"DIRF 9652\", \"TAMREGISTRO\": 40, \"PROGRAMA\": \"DIRF\", \"layoutFields\": " + fields + "}]}]}";
        comGuiasPublicadas(publicadas, new java.util.ArrayList<>(),
                () -> assertFalse(service("GeradorGuiasSP.importarGuiasFromS3ParaTabelasSistema", "{\"GUIAS\": [{\"id\": 4}]}").has("errorMsg")));
        // ANOBASE + 1 turns 2025 into 2026. Fields are joined by | with a trailing |, and the 5000
        // income is written as 0000500000, its cents in ten digits.
        JsonObject answer = service("GeradorGuiasSP.gerarGuia", "{\"guia\": \"DIRF\", \"empresas\": [{\"codemp\": 9652}], \"funcionarios\": [{\"CODEMP\": 9652, \"CODFUNC\": 1}],"
                + " \"params\": {\"codigoFtm\": 9652, \"anoBaseDIRF\": 2025, \"isencaoFuncionariosDIRF\": 0, \"isencaoAutonomosDIRF\": 0, \"isencaoProLaboreDIRF\": 0}}");
        // March's salary (event 9652, income base RTRT) in the employee's receipt group 0561, zero-padded cents
        assertEquals("Dirf|2026|\nDECPJ|EMPRESA 9652|\nIDREC|0561|\nBPFDEC|11144477735|DAVI|\nRTRT|0000500000|\nFIMDirf|\n",
                answer.get("sucesso").getAsString(), answer.toString());
    }

    @Test
    void dirfFlagsTheEmployeesPensionPlanWhenItsEntityIsComplete() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, RAZAOSOCIAL, CGC, CODEMPMATRIZ) VALUES (9653, 'EMP9653', 'EMPRESA 9653', '11222333000181', 9653)");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, DIRFNOME, DIRFCPF) VALUES (9653, 'S', 'RESP 9653', '52998224725')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CPF, SITUACAO, VINCULO, DTADM) VALUES (9653, 1, 'ELIS', '11144477735', 1, 10, DATE '2020-01-02')");
        // Partner 9653, which has both a CNPJ and a name, is the pension-plan entity that event
        // 9654 points to through CODPARCPREV.
        update("INSERT INTO TGFPAR (CODPARC, NOMEPARC, CGC_CPF, ATIVO) VALUES (9653, 'PREV 9653', '33444555000190', 'S')");
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, BASEINFREND, TIPEVENTO) VALUES (9653, 'SALARIO 9653', 'RTRT', 1)");
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, BASEINFREND, TIPEVENTO, CODPARCPREV) VALUES (9654, 'PREVIDENCIA 9653', 'RTPP', 2, 9653)");
        update("INSERT INTO TFPACU (CODEMP, CODFUNC, CODEVENTO, SEQUENCIA, ANO, TIPEVENTO, VLRMARCO) VALUES (9653, 1, 9653, 0, 2025, 1, 5000)");
        update("INSERT INTO TFPACU (CODEMP, CODFUNC, CODEVENTO, SEQUENCIA, ANO, TIPEVENTO, VLRMARCO) VALUES (9653, 1, 9654, 0, 2025, 2, 200)");
        // Only record 5 is laid out, so the output is the single beneficiary line.
        String[][] campos = {{"5", "1", "E", "'BPFDEC'", "6"}, {"5", "2", "A", "Dados_Detalhe.CPF", "11"}, {"5", "3", "E", "VARS.IDENTIFICAPREVCOMPL", "1"}};
        // the event's pension-plan entity has its CNPJ and name, so the beneficiary record says S
        try {
            assertEquals("BPFDEC|11144477735|S|\n", gerarDirf(9653, campos, "{\"CODEMP\": 9653, \"CODFUNC\": 1}", ""));
        } finally {
            // queries joining every partner by NVL(CGC_CPF, 0) cannot turn its long CNPJ into H2's number
            update("DELETE FROM TGFPAR WHERE CODPARC = 9653");
        }
    }

    @Test
    void dirfWithANatureListsThePartnerPaidThroughTheFinancial() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, RAZAOSOCIAL, CGC, CODEMPMATRIZ) VALUES (9655, 'EMP9655', 'EMPRESA 9655', '11222333000181', 9655)");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, DIRFNOME, DIRFCPF) VALUES (9655, 'S', 'RESP 9655', '52998224725')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CPF, SITUACAO, VINCULO, DTADM) VALUES (9655, 1, 'FABIO', '11144477735', 1, 10, DATE '2020-01-02')");
        update("INSERT INTO TGFPAR (CODPARC, NOMEPARC, CGC_CPF, ATIVO) VALUES (9655, 'FABIO AUTONOMO', '11144477735', 'S')");
        // Title 9655 pays partner 9655 under nature 9655 in the base year: 3000 with 45 of
        // withheld tax.
        update("INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, CODNAT, DTNEG, VLRDESDOB, VLRIRF) VALUES (9655, 9655, 9655, 9655, DATE '2025-05-10', 3000, 45)");
        String[][] campos = {{"4", "1", "E", "'IDREC'", "5"}, {"4", "2", "A", "Dados_Detalhe.CODRECEITA", "4"},
            {"5", "1", "E", "'BPFDEC'", "6"}, {"5", "2", "A", "Dados_Detalhe.CPF", "11"}, {"5", "3", "E", "Dados_Detalhe.NOME_FUNCIONARIO", "14"}};
        // the selected employee's own payroll is not declared under a nature; the partner paid under it is (receipt 0588)
        try {
            // The extra params text starts with a comma because it is appended inside the params
            // object.
            assertEquals("IDREC|0588|\nBPFDEC|11144477735|FABIO AUTONOMO|\n", gerarDirf(9655, campos, "{\"CODEMP\": 9655, \"CODFUNC\": 1}", ", \"natureza\": 9655"));
        } finally {
            update("DELETE FROM TGFPAR WHERE CODPARC = 9655");
        }
    }

    /** The DIRF of company codigo for the employees, on a published layout of only the given fields (record, sequence, type, formula, size). */
    private static String gerarDirf(int codigo, String[][] campos, String funcionarios, String params) throws Throwable {
        // Builds the field list with no decimals for every field, publishes it as DIRF guide 4
        // under layout codigo, imports it and then generates for that company.
        JsonArray fields = new JsonArray();
        for (String[] c : campos) {
            JsonObject f = new JsonObject();
            f.addProperty("CODIGO", codigo);
            f.addProperty("TIPREG", Integer.valueOf(c[0]));
            f.addProperty("SEQUENCIA", Integer.valueOf(c[1]));
            f.addProperty("TIPO", c[2]);
            f.addProperty("CAMPO", c[3]);
            f.addProperty("TAMANHO", Integer.valueOf(c[4]));
            f.addProperty("QTDDEC", 0);
            fields.add(f);
        }
        String publicadas = "{\"publicado\": true, \"guias\": [{\"id\": \"4\", \"nome\": \"DIRF\", \"leiautes\": [{\"CODIGO\": " + codigo + ", \"MODULO\": \"I\","
                + " \"TITULO\": \"DIRF " + codigo + "\", \"TAMREGISTRO\": 40, \"PROGRAMA\": \"DIRF\", \"layoutFields\": " + fields + "}]}]}";
        comGuiasPublicadas(publicadas, new java.util.ArrayList<>(),
                () -> assertFalse(service("GeradorGuiasSP.importarGuiasFromS3ParaTabelasSistema", "{\"GUIAS\": [{\"id\": 4}]}").has("errorMsg")));
        // params is appended right after the last isencao key, so it must be empty or begin with a
        // comma.
        JsonObject answer = service("GeradorGuiasSP.gerarGuia", "{\"guia\": \"DIRF\", \"empresas\": [{\"codemp\": " + codigo + "}], \"funcionarios\": [" + funcionarios + "],"
                + " \"params\": {\"codigoFtm\": " + codigo + ", \"anoBaseDIRF\": 2025, \"isencaoFuncionariosDIRF\": 0, \"isencaoAutonomosDIRF\": 0, \"isencaoProLaboreDIRF\": 0" + params + "}}");
        // Fails and shows the whole answer when the generation returned no file.
        assertTrue(answer.has("sucesso"), answer.toString());
        return answer.get("sucesso").getAsString();
    }

    /**
     * One SEFIP guide, id 2, with layout 9634 in module S and a single two-character field; the
     * import-and-republish test uses it.
     */
    private static final String GUIAS_PUBLICADAS = "{\"publicado\": true, \"guias\": [{\"id\": \"2\", \"nome\": \"SEFIP\", \"leiautes\": [{\"CODIGO\": 9634,"
            + " \"MODULO\": \"S\", \"TITULO\": \"SEFIP 9634\", \"TAMREGISTRO\": 2, \"PROGRAMA\": \"SEFIP\", \"layoutFields\": [{\"CODIGO\": 9634, \"SEQUENCIA\": 1,"
            + " \"TIPREG\": \"00\", \"NOMECAMPO\": \"TIPO\", \"TIPO\": \"N\", \"QTDDEC\": 0, \"CAMPO\": \"00\", \"TAMANHO\": 2}]}]}]}";

    /** Runs the call with the published guides file (pes.guias.url) and the lambda (pes.lambda.url) served here, what is posted kept in enviados. */
    private static void comGuiasPublicadas(String publicadas, List<String> enviados, Acao chamada) throws Throwable {
        // Port 0 lets the system pick a free port, which is read back to build the URLs below.
        com.sun.net.httpserver.HttpServer servidor = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers. A GET gets the published file; a POST is recorded as path plus body
        // and answered with ok true.
        servidor.createContext("/", ex -> {
            if ("POST".equals(ex.getRequestMethod())) {
                enviados.add(ex.getRequestURI().getPath() + " " + new String(ex.getRequestBody().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
            }
            byte[] b = ("POST".equals(ex.getRequestMethod()) ? "{\"ok\": true}" : publicadas).getBytes(java.nio.charset.StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        servidor.start();
        String base = "http://127.0.0.1:" + servidor.getAddress().getPort();
        // The previous values are saved so the finally block can put them back, or clear them if
        // they were unset.
        String guiasAntes = System.getProperty("pes.guias.url");
        String lambdaAntes = System.getProperty("pes.lambda.url");
        System.setProperty("pes.guias.url", base + "/pacotes/guias/guias.json");
        System.setProperty("pes.lambda.url", base + "/lambda");
        // importing compiles the formulas, which copies the customer formulas into TFPNEWFORM and the standard events
        // into TFPCRIEVE: a table that was empty goes back to empty
        boolean formulasVazia = query("SELECT 1 FROM TFPNEWFORM").isEmpty();
        boolean eventosVazia = query("SELECT 1 FROM TFPCRIEVE").isEmpty();
        try {
            chamada.run();
        } finally {
            servidor.stop(0);
            restaura("pes.guias.url", guiasAntes);
            restaura("pes.lambda.url", lambdaAntes);
            // Tables that already had rows are left alone; only those found empty before the call
            // are cleared again.
            if (formulasVazia) {
                update("DELETE FROM TFPNEWFORM");
            }
            if (eventosVazia) {
                update("DELETE FROM TFPCRIEVE");
            }
        }
    }

    @Test
    void publishedGuideLayoutsAreImportedAndRepublished() throws Throwable {
        List<String> enviados = new java.util.ArrayList<>();
        comGuiasPublicadas(GUIAS_PUBLICADAS, enviados, () -> {
            // Reports true for this file, whose publicado flag is true.
            assertTrue(service("GeradorGuiasSP.verificaPublicacaoGuiasS3", "{}").get("publicado").getAsBoolean());
            JsonObject importadas = service("GeradorGuiasSP.importarGuiasFromS3ParaTabelasSistema", "{\"GUIAS\": [{\"id\": 2}]}");
            assertFalse(importadas.has("errorMsg"), importadas.toString());
            // The import writes the layout header to TSIFTM and its one field to TSIFTD, where
            // CODIGO is compared as text.
            assertEquals("SEFIP 9634", query("SELECT TITULO FROM TSIFTM WHERE CODIGO = 9634 AND MODULO = 'S'").get(0).get("TITULO"));
            assertEquals(1, query("SELECT 1 FROM TSIFTD WHERE CODIGO = '9634' AND MODULO = 'S'").size());
            assertTrue(service("FormulaSP.getRegistrosGuia", "{\"id\": \"SEFIP\"}").toString().contains("SEFIP 9634"));
            // Id 0 is not in the published file, yet the answer must name GPS.
            assertEquals("GPS", service("FormulaSP.getInfoGuiasFromBase", "{\"id\": \"0\"}").getAsJsonObject("guia").get("nome").getAsString());
            // Republishing posts the changed title. The first recorded POST must go to the lambda
            // path updateFormulaPkg and carry the new title.
            service("FormulaSP.enviarInfoGuiaToS3", "{\"id\": 2, \"guia\": {\"guiaSelecionada\": {\"CODIGO\": 9634, \"TITULO\": \"SEFIP 9634 NOVO\"},"
                    + " \"layoutFields\": [], \"header\": {\"id\": 2, \"nome\": \"SEFIP\"}}}");
            assertTrue(enviados.get(0).startsWith("/lambda/updateFormulaPkg"), enviados.toString());
            assertTrue(enviados.get(0).contains("SEFIP 9634 NOVO"), enviados.toString());
        });
    }

    private static void restaura(String chave, String valor) {
        // System.setProperty rejects a null value, so a property that was unset before is cleared
        // instead.
        if (valor == null) {
            System.clearProperty(chave);
        } else {
            System.setProperty(chave, valor);
        }
    }
}
