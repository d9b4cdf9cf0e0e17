/*
 * Exercises the CentraleSocialSP service end to end through StartSupport: each test seeds rows
 * with update, calls a service method by name with a JSON request string, and checks the returned
 * JsonObject or re-reads tables with query. Each test works on its own company code (9919, 9022 to
 * 9027, 9048, 9057, 9322/9323), since the tests share one database and most of them leave their
 * rows behind. The geracao helper seeds a company and runs gerarEventos, and it must come before
 * any call that needs generated events. It returns a request prefix without its closing brace, so
 * callers append fields and '}'. Two tests change state beyond their own rows and restore it in
 * finally blocks.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.pes.model.esocial.relatorio.helper.RelatorioConferenciaHelper.FiltroRelatorioConferencia;
import br.com.meldaria.pes.model.esocial.relatorio.helper.RelatorioConferenciaPrinter;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.junit.jupiter.api.Test;

class CentraleSocialSPTest {

    /**
     * Complete JSON request for the first test: company 9919, worker 1, reference November 2026,
     * with ULTIMASEQUENCIA, TIPOEVENTO S-1200 and an empty jsonInfo. Unlike the prefixes from
     * geracao, it is already closed and is passed as is.
     */
    private static final String PEDIDO = "{\"CODEMP\": 9919, \"CODFUNC\": 1, \"DTREF\": \"01/11/2026\", \"TPAMB\": \"P\", "
            + "\"ULTIMASEQUENCIA\": true, \"TIPOEVENTO\": \"S-1200\", \"jsonInfo\": {}}";

    /**
     * Inserts one EVTFILA queue row for company 9919 and reference 2026-11-01, keyed by the CPF
     * seeded in TFPFUN. DESCREVT repeats the event type. seq becomes SEQEVENTO, so callers give
     * each row its own value; nuLote and recibo may be null for an event that never got a receipt.
     */
    private static void evento(String tipo, String situacao, Integer nuLote, String recibo, int seq) throws Exception {
        update("INSERT INTO EVTFILA (CODEMP, REFERENCIA, SEQUENCIA, TIPOEVENTO, CHAVE, TPAMB, SEQEVENTO, SITUACAO, NULOTE, NRORECIBO, ACAO, "
                + "DESCREVT, DHINC) VALUES (9919, DATE '2026-11-01', 1, :TIPO, '99191900011', 1, :SEQ, :SIT, :LOTE, :REC, 'I', :TIPO, DATE '2026-12-02')",
                "TIPO", tipo, "SIT", situacao, "LOTE", nuLote, "REC", recibo, "SEQ", seq);
    }

    @Test
    void lotsReceiptsAndClosingOfTheReference() throws Throwable {
        // Two lots for 9919 with messages 'Lote processado' and 'Erro no lote', then three events:
        // an S-1200 with a receipt in the first lot, an S-1200 in situation E without a receipt in
        // the second, and an S-1299 with a receipt in the first.
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9919, 'eSocial Ltda')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CPF) VALUES (9919, 1, 'Ana', '99191900011')");
        update("INSERT INTO EVTLOTE (NULOTE, CODEMP, TPAMB, STATUS, MSG) VALUES (991901, 9919, 1, '201', 'Lote processado')");
        update("INSERT INTO EVTLOTE (NULOTE, CODEMP, TPAMB, STATUS, MSG) VALUES (991902, 9919, 1, '301', 'Erro no lote')");
        evento("S-1200", "F", 991901, "1.1.9919", 1);
        evento("S-1200", "E", 991902, null, 2);
        evento("S-1299", "F", 991901, "1.2.9919", 3);

        // getLotesInfo is expected to group by event type. Its first entry, S-1200, spans the two
        // lots 991901 and 991902 and counts one of them as an error lot, which is why the fail
        // icon is expected.
        JsonObject lotes = service("CentraleSocialSP.getLotesInfo", PEDIDO);
        assertFalse(lotes.get("error").getAsBoolean(), lotes.toString());
        JsonObject s1200 = lotes.getAsJsonArray("eventos").get(0).getAsJsonObject();
        assertEquals("S-1200", s1200.get("TIPOEVENTO").getAsString());
        assertEquals(2, s1200.get("QTDLOTES").getAsInt());
        assertEquals(1, s1200.get("QTDLOTESERRO").getAsInt());
        assertEquals("/mge/assets/svg/lotefail-icon.svg", s1200.get("IMAGE").getAsString());

        // Only the two S-1200 rows come back. Index 0 carries the message of lot 991901, and index
        // 1, the row in situation E, is described as an event with an error.
        JsonArray detalhes = service("CentraleSocialSP.getDetalhesLotesInfo", PEDIDO).getAsJsonArray("detalhesEvento");
        assertEquals(2, detalhes.size());
        assertEquals("Lote processado", detalhes.get(0).getAsJsonObject().get("MSGLOTE").getAsString());
        assertEquals("Evento com erro!", detalhes.get(1).getAsJsonObject().get("DESCSTATUSLOTE").getAsString());

        // Only the S-1299 row is listed, although the S-1200 in lot 991901 is also in situation F.
        JsonArray finalizados = service("CentraleSocialSP.getFinalizados", PEDIDO).getAsJsonArray("evts");
        assertEquals(1, finalizados.size());
        assertEquals("S-1299", finalizados.get(0).getAsJsonObject().get("TPEVT").getAsString());

        // One worker row is expected, even though two S-1200 queue rows refer to the same worker.
        JsonArray recibos = service("CentraleSocialSP.getFuncRecibos", PEDIDO).getAsJsonArray("funcs");
        assertEquals(1, recibos.size());
        assertEquals("Ana", recibos.get(0).getAsJsonObject().get("NOMEFUNC").getAsString());

        // Both S-1200 rows of the worker are returned, first the one with receipt 1.1.9919. Its
        // action 'I' comes back as the word 'Inclusão'.
        JsonArray eventos = service("CentraleSocialSP.getDadosFuncionario", PEDIDO).getAsJsonArray("funcs");
        assertEquals(2, eventos.size());
        assertEquals("1.1.9919", eventos.get(0).getAsJsonObject().get("NRORECIBO").getAsString());
        assertEquals("Inclusão", eventos.get(0).getAsJsonObject().get("ACAO").getAsString());
    }

    /** A company whose eSocial events of November 2026 were generated: its admission (S-2200) is pending in TFPS2200. */
    private static String geracao(int emp) throws Throwable {
        // The CPF is built as emp + "0000001", so for 9022 it is 90220000001, the value later
        // passed to excluirEvento.
        update("INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL, NOMEFANTASIA, CGC) VALUES (:E, 'Fila Ltda', 'Fila', '90.220.000/0001-90')", "E", emp);
        update("INSERT INTO TFPEMP (CODEMP, USADOESOCIAL, REFERENCIA, GRUPOESOCIAL) VALUES (:E, 'S', DATE '2026-11-01', 1)", "E", emp);
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CPF, DTADM) VALUES (:E, 1, 'Bruna', :CPF, DATE '2026-11-03')", "E", emp, "CPF", emp + "0000001");
        // Registers TFPS1000 and TFPS2200 as monitored tables for S-1000 and S-2200, with type C
        // and 'L' in both environments. MERGE on the key lets several tests call geracao without
        // duplicate-key failures.
        for (String[] mon : new String[][] {{"TFPS1000", "S-1000", "C"}, {"TFPS2200", "S-2200", "C"}}) {
            update("MERGE INTO TFPMON (NOMETAB, NOMEEVENTO, TIPO, AMBPRODUCAO, AMBTESTE) KEY (NOMETAB, NOMEEVENTO) VALUES (:T, :E, :TIPO, 'L', 'L')",
                    "T", mon[0], "E", mon[1], "TIPO", mon[2]);
        }
        // gerarEventos receives TPAMB as the number 1, while the returned prefix carries 'P'. The
        // prefix is left unclosed for callers to extend.
        service("CentraleSocialSP.gerarEventos", "{\"CODEMP\": " + emp + ", \"DTREF\": \"01/11/2026\", \"TPAMB\": 1, \"EVT\": \"TODOS\"}");
        return "{\"CODEMP\": " + emp + ", \"DTREF\": \"01/11/2026\", \"TPAMB\": \"P\"";
    }

    @Test
    void generatedAdmissionIsQueuedCancelledFinalizedAndDeleted() throws Throwable {
        // The key has the company:worker form also used for TFPS2200 rows in the child-row test.
        String pedido = geracao(9022);
        String chave = "9022:1";
        // Generating the events alone still leaves the reference reported as not started.
        assertEquals("Referência não iniciada", service("CentraleSocialSP.getInfoEsocial", pedido + "}").getAsJsonObject("infoEsocial").get("statusEsocial").getAsString());
        // The S-2200 metadata is expected to describe the generated admission with the worker's
        // name in DESC.
        JsonArray dados = service("CentraleSocialSP.getMetadadosEventosSelecionado", pedido + ", \"table\": \"TFPS2200\", \"evento\": \"S-2200\"}").getAsJsonArray("data");
        assertTrue(dados.get(0).getAsJsonObject().get("DESC").getAsString().contains("Nome do Funcionário: Bruna"), dados.toString());

        // Releasing the single S-2200 key with ENV true should set the TFPS2200 row to STATUS 'I'
        // and leave one pending S-2200 in the queue.
        service("CentraleSocialSP.liberaDadosEsocial", pedido + ", \"DHINC\": \"05/12/2026 10:00:00\", \"EVTS\": [{\"name\": \"TFPS2200\", \"envia\": true,"
                + " \"data\": [{\"CHAVE\": \"" + chave + "\", \"ENV\": true}]}]}");
        assertEquals("I", query("SELECT STATUS FROM TFPS2200 WHERE CODEMP = 9022").get(0).get("STATUS"));
        JsonArray pendentes = service("CentraleSocialSP.getPendentes", pedido + "}").getAsJsonArray("evts");
        assertEquals(1, pendentes.size(), pendentes.toString());
        assertEquals("S-2200", pendentes.get(0).getAsJsonObject().get("TPEVT").getAsString());
        // After cancelling, the queue row is expected in situation 'X'. query reads the first
        // EVTFILA row of 9022, which is only meaningful because this company has a single queue
        // row.
        service("CentraleSocialSP.cancelarEnviosFila", pedido + "}");
        assertEquals("X", query("SELECT SITUACAO FROM EVTFILA WHERE CODEMP = 9022").get(0).get("SITUACAO"));

        // alterarEvento with TPALTER 1 and receipt 1.2.9022 moves the row to STATUS 'F'. After the
        // exclusion that follows, the same receipt is expected in NRORECIBO_ANT.
        service("CentraleSocialSP.alterarEvento", pedido + ", \"CHAVE\": \"" + chave + "\", \"TABELA\": \"TFPS2200\", \"NRORECIBO\": \"1.2.9022\", \"TPALTER\": 1}");
        assertEquals("F", query("SELECT STATUS FROM TFPS2200 WHERE CODEMP = 9022").get(0).get("STATUS"));
        JsonObject excluido = service("CentraleSocialSP.excluirEvento", "{\"jsonInfo\": {\"CODEMP\": 9022, \"TPAMB\": \"P\", \"TIPO\": \"S-2200\", \"DTREF\": \"01/11/2026\","
                + " \"eventos\": [{\"tipo\": \"S-2200\", \"referencia\": \"01/11/2026\", \"chave\": \"" + chave + "\", \"cpf\": \"90220000001\", \"sequenciaFila\": 1, \"sequencia\": 1}]}}");
        assertEquals("Evento(s) excluído(s) com sucesso", excluido.get("msg").getAsString(), excluido.toString());
        assertEquals("1.2.9022", query("SELECT NRORECIBO_ANT FROM TFPS2200 WHERE CODEMP = 9022").get(0).get("NRORECIBO_ANT"));
        // An exclusion request for S-1000 is refused with an errorMsg naming the type, even with
        // an empty event list.
        assertEquals("Evento não suportado para exclusão: S-1000", service("CentraleSocialSP.excluirEvento",
                "{\"jsonInfo\": {\"CODEMP\": 9022, \"TPAMB\": \"P\", \"TIPO\": \"S-1000\", \"DTREF\": \"01/11/2026\", \"eventos\": []}}").get("errorMsg").getAsString());

        // A pending S-2230 row with key AF9022 is inserted directly, because geracao only monitors
        // S-1000 and S-2200.
        update("INSERT INTO TFPS2230 (CHAVE, CODEMP, DTREF, SEQUENCIA, TPAMB, STATUS, ACAO, DTTERMAFAST) VALUES ('AF9022', 9022, DATE '2026-11-01', 1, 'P', 'P', 'I', DATE '2026-11-20')");
        String afastamento = "{\"CODEMP\": 9022, \"DTREF\": \"01/11/2026\", \"RECIBONEW\": \"1.9.9022\", \"DTFIM\": \"30/11/2026\", \"EVENTDATA\": {\"name\": \"TFPS2230\", \"data\": [{\"CHAVE\": \"AF9022\"}]}}";
        // The first finalization stores RECIBONEW as the receipt of a row in STATUS 'F'. Repeating
        // the same request is refused through exceptionMsg, since that sequence is now finalized.
        service("CentraleSocialSP.finalizarAfastamento", afastamento);
        assertEquals("1.9.9022", query("SELECT NRORECIBO FROM TFPS2230 WHERE CODEMP = 9022 AND STATUS = 'F'").get(0).get("NRORECIBO"));
        assertTrue(service("CentraleSocialSP.finalizarAfastamento", afastamento).get("exceptionMsg").getAsString().startsWith("Não é possível realizar a finalização em uma sequência já finalizada"));
    }

    @Test
    void everyChildRowOfAPendingEventIsShown() throws Throwable {
        // Creates a child table just for this test. The finally block removes its dictionary,
        // instance, monitor and parent rows and drops the table, so no other test sees an extra
        // child of S-2200.
        update("CREATE TABLE TFPS2200_F9057 (CHAVE VARCHAR2(100), CODEMP NUMBER(10), DTREF DATE, SEQUENCIA NUMBER(10), TPAMB VARCHAR2(1), NMDEP VARCHAR2(100))");
        try {
            update("INSERT INTO TDDCAM (NOMETAB, NOMECAMPO, DESCRCAMPO) VALUES ('TFPS2200_F9057', 'NMDEP', 'Dependente')");
            update("INSERT INTO TDDINS (NUINSTANCIA, NOMETAB, DESCRINSTANCIA) VALUES (99057, 'TFPS2200_F9057', 'Dependentes')");
            // Registers the child table under S-2200 with 'CHAVE' in CAMPOCHAVEPAI, matching the
            // CHAVE '9057:1' shared by the parent and child rows.
            update("INSERT INTO TFPMON (NOMETAB, NOMEEVENTO, CAMPOCHAVEPAI) VALUES ('TFPS2200_F9057', 'S-2200', 'CHAVE')");
            update("INSERT INTO TFPS2200 (CHAVE, CODEMP, DTREF, SEQUENCIA, TPAMB, STATUS, ACAO) VALUES ('9057:1', 9057, DATE '2026-11-01', 1, 'P', 'P', 'I')");
            // Two child rows with the same key, so the assertion proves that every row, not only
            // the first, appears in filhos[0].DATA.
            update("INSERT INTO TFPS2200_F9057 VALUES ('9057:1', 9057, DATE '2026-11-01', 1, 'P', 'Caio'), ('9057:1', 9057, DATE '2026-11-01', 1, 'P', 'Duda')");
            JsonArray filhos = service("CentraleSocialSP.getMetadadosEventosSelecionado", "{\"CODEMP\": 9057, \"DTREF\": \"01/11/2026\", \"TPAMB\": \"P\","
                    + " \"table\": \"TFPS2200\", \"evento\": \"S-2200\"}").getAsJsonArray("data").get(0).getAsJsonObject().getAsJsonArray("filhos");
            String linhas = filhos.get(0).getAsJsonObject().getAsJsonArray("DATA").toString();
            assertTrue(linhas.contains("Caio") && linhas.contains("Duda"), linhas);
        } finally {
            update("DELETE FROM TFPMON WHERE NOMETAB = 'TFPS2200_F9057'");
            update("DELETE FROM TDDINS WHERE NOMETAB = 'TFPS2200_F9057'");
            update("DELETE FROM TDDCAM WHERE NOMETAB = 'TFPS2200_F9057'");
            update("DELETE FROM TFPS2200 WHERE CODEMP = 9057");
            update("DROP TABLE TFPS2200_F9057");
        }
    }

    @Test
    void closingAndReopeningOfTheReferenceAreQueued() throws Throwable {
        String pedido = geracao(9023);
        // Closing with APURACAO 1 is expected to queue a pending S-1299 and to write the period
        // 2026-11 into TFPS1299.
        service("CentraleSocialSP.liberaFechamento", pedido + ", \"APURACAO\": 1, \"TEMDEBSUSESOCIAL\": \"N\"}");
        assertEquals("S-1299", query("SELECT TIPOEVENTO FROM EVTFILA WHERE CODEMP = 9023 AND SITUACAO = 'P'").get(0).get("TIPOEVENTO"));
        assertEquals("2026-11", query("SELECT PERAPUR FROM TFPS1299 WHERE CODEMP = 9023").get(0).get("PERAPUR"));
        // Reopening is expected to create one TFPS1298 row. A second closing is then refused
        // because queued events are still in processing.
        service("CentraleSocialSP.liberaReabertura", pedido + ", \"APURACAO\": 1}");
        assertEquals(1, query("SELECT CHAVE FROM TFPS1298 WHERE CODEMP = 9023").size());
        assertEquals("Existem eventos ainda em processamento. Aguarde o encerramento e tente novamente.",
                service("CentraleSocialSP.liberaFechamento", pedido + ", \"APURACAO\": 1}").get("errorMsg").getAsString());
    }

    @Test
    void queueStatusGenerationStateAndAuditRun() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9024, 'Auditada')");
        update("INSERT INTO TFPEMP (CODEMP, USADOESOCIAL, REFERENCIA) VALUES (9024, 'S', DATE '2026-11-01')");
        // A DTLOG in 2099 dates this status row after any other. The test expects getStatusFila to
        // answer its message.
        update("INSERT INTO TFPSTATUSFILA (DTLOG, STATUS, MSG) VALUES (DATE '2099-01-01', 2, 'Fila parada 9024')");
        assertEquals("Fila parada 9024", service("CentraleSocialSP.getStatusFila", "{}").getAsJsonObject("statusFila").get("MSG").getAsString());
        assertTrue(service("CentraleSocialSP.getTodasEmpresas", "{}").getAsJsonArray("empresasGera").toString().contains("Auditada"));
        // Prefix with a numeric TPAMB and an empty jsonInfo. Each call closes it or appends more
        // fields.
        String pedido = "{\"CODEMP\": 9024, \"DTREF\": \"01/11/2026\", \"TPAMB\": 1, \"jsonInfo\": {}";
        // No generation has run for 9024, so the expected state is generation value "0", final
        // event "parado" and zero finalized events.
        assertEquals("0", service("CentraleSocialSP.getGeracao", pedido + "}").getAsJsonObject("geracao").get("value").getAsString());
        assertEquals("parado", service("CentraleSocialSP.getFinalGera", pedido + "}").getAsJsonObject("evt").get("EVENTO").getAsString());
        assertEquals(0, service("CentraleSocialSP.getEventosFinalizados", pedido + "}").getAsJsonObject("val").get("valor").getAsInt());
        // Seeds the S-2200 description and its monitor row so that S-2200 can appear among the
        // generation events. MERGE keeps both rows single even if other tests wrote them.
        update("MERGE INTO TFPEVT (TIPOEVENTO, DESCRTIPOEVENTO) KEY (TIPOEVENTO) VALUES ('S-2200', 'Admissão')");
        update("MERGE INTO TFPMON (NOMETAB, NOMEEVENTO, TIPO, AMBPRODUCAO, AMBTESTE) KEY (NOMETAB, NOMEEVENTO) VALUES ('TFPS2200', 'S-2200', 'C', 'L', 'L')");
        assertTrue(service("CentraleSocialSP.getEventosGeracao", pedido + "}").getAsJsonArray("eventosGeracao").toString().contains("S-2200"));

        // The audit run for S-1200 is checked loosely: the status answer has 'retorno', cancelling
        // returns no 'error' field, the audit info mentions S-1200, and its details list is empty.
        service("CentraleSocialSP.executarAuditoria", pedido + ", \"EVENTOS\": [\"S-1200\"]}");
        assertTrue(service("CentraleSocialSP.getStatusExecucaoAuditoria", pedido + "}").has("retorno"));
        assertFalse(service("CentraleSocialSP.cancelarExecucaoAuditoria", pedido + "}").has("error"));
        JsonArray auditados = service("CentraleSocialSP.getAuditoriaEsocialInfo", pedido + "}").getAsJsonObject("auditoria").getAsJsonArray("eventos");
        assertTrue(auditados.toString().contains("S-1200"), auditados.toString());
        assertEquals(0, service("CentraleSocialSP.getDetalhesAuditoriaEsocialInfo", pedido + ", \"TIPOEVENTO\": \"S-1200\"}").getAsJsonArray("detalhesEvento").size());
        // Called without an assertion; the test only needs the call to complete.
        service("CentraleSocialSP.cancelarGeracaoEventos", pedido + "}");
    }

    @Test
    void eventXmlIsShownIndented() throws Throwable {
        // Formatting is expected to use line feeds and four-space indentation for nested elements.
        JsonObject xml = service("CentraleSocialSP.getXmlFormatado", "{\"XML\": \"<a><b>1</b></a>\", \"MSG\": \"ok\", \"XMLRET\": \"<r/>\"}").getAsJsonObject("xml");
        assertTrue(xml.get("XMLFORMATADO").getAsString().contains("<a>\n    <b>1</b>\n</a>"), xml.toString());
        assertTrue(service("CentraleSocialSP.getDadosEvento", "{\"XMLENV\": \"<e><f>2</f></e>\", \"XMLRET\": \"<r/>\"}").getAsJsonObject("eventoinfo")
                .get("XMLENV").getAsString().contains("<e>\n    <f>2</f>\n</e>"));
        // DHINC is stored as a timestamp because the request below names the row by CODEMP, DHINC
        // with seconds, and SEQEVENTO.
        update("INSERT INTO EVTFILA (CODEMP, REFERENCIA, SEQUENCIA, TIPOEVENTO, CHAVE, TPAMB, SEQEVENTO, SITUACAO, DHINC, XMLEVENTO, MSG) "
                + "VALUES (9025, DATE '2026-11-01', 1, 'S-1200', '1', 1, 1, 'F', TIMESTAMP '2026-12-02 10:00:00', '<g><h>3</h></g>', 'Processado')");
        JsonObject daFila = service("CentraleSocialSP.getXmlFormatadoEvtFila", "{\"CODEMP\": 9025, \"DHINC\": \"02/12/2026 10:00:00\", \"SEQEVENTO\": 1}").getAsJsonObject("xml");
        assertTrue(daFila.get("XMLFORMATADO").getAsString().contains("<g>\n    <h>3</h>\n</g>"), daFila.toString());
        assertEquals("Processado", daFila.get("MSG").getAsString());
    }

    @Test
    void workersForRegistrationCheckAreListed() throws Throwable {
        // Worker 1 was admitted within the 2026 range and has PIS and birth date. Worker 2 was
        // admitted in 2020 and lacks both, so only worker 1 is expected in the list.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CPF, PIS, DTNASC, DTADM, SITUACAO, VINCULO) VALUES "
                + "(9026, 1, 'Quali', '90260000001', '12345678901', DATE '1990-05-06', DATE '2026-02-01', 1, 10), "
                + "(9026, 2, 'Antigo', '90260000002', NULL, NULL, DATE '2020-02-01', 1, 10)");
        // The answer is read as the JSON array qualificacoes, with admissions on and dismissed and
        // transferred workers off.
        JsonArray lista = service("CentraleSocialSP.geraArquivoQualificacaoTxt", "{\"qualificacao\": {\"CODEMP\": 9026, \"ADMISSAO\": \"S\", \"DTINIADMISSAO\": \"2026-01-01\","
                + " \"DTFINALADMISSAO\": \"2026-12-31\", \"DEMITIDOS\": \"N\", \"TRANSFERIDOS\": \"N\"}}").getAsJsonArray("qualificacoes");
        assertEquals(1, lista.size(), lista.toString());
        assertEquals("Quali", lista.get(0).getAsJsonObject().get("NOME").getAsString());
        assertEquals("12345678901", lista.get(0).getAsJsonObject().get("PIS").getAsString());
    }

    @Test
    void newsAreReadFromThePagesOfTheLocalSite() throws Throwable {
        // JDK HttpServer on the loopback address with port 0, so a free port is picked. Backlog 0
        // means the system default.
        HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Markup with the content-core, tileHeadline, tileBody and documentByLine structure from
        // which the expected title and date are read.
        String pagina = "<html><body><div id='content-core'><div class='tile-list-1'></div><article><div class='tileContent'>"
                + "<h2 class='tileHeadline'><a href='/n1'>Novidade 9027</a></h2><div class='tileBody'><span class='description'>Resumo</span></div></div>"
                + "<div class='documentByLine'><span><i class='icon-day'></i>01/12/2026</span></div></article></div></body></html>";
        // Every path gets the same page. The body is encoded before sendResponseHeaders because
        // the length sent is in bytes.
        site.createContext("/", troca -> {
            byte[] corpo = pagina.getBytes(StandardCharsets.UTF_8);
            troca.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
            troca.sendResponseHeaders(200, corpo.length);
            troca.getResponseBody().write(corpo);
            troca.close();
        });
        site.start();
        // Points the news reader at the local server through a system property. The finally block
        // clears the property and stops the server, so later code never uses the dead port.
        System.setProperty("pes.html.url", "http://localhost:" + site.getAddress().getPort());
        try {
            JsonObject noticia = service("CentraleSocialSP.getNews", "{}").getAsJsonObject("mte").getAsJsonArray("news").get(0).getAsJsonObject();
            assertEquals("Novidade 9027", noticia.getAsJsonObject("content").get("title").getAsString());
            assertEquals("01/12/2026", noticia.getAsJsonObject("info").get("data").getAsString());
        } finally {
            System.clearProperty("pes.html.url");
            site.stop(0);
        }
    }

    @Test
    void conferenceReportOfTheS5001Returns() throws Throwable {
        // 9323 is a branch of 9322 through CODEMPMATRIZ. Requests name the head company, yet the
        // branch's worker and values are expected, and both companies are listed.
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, CGC) VALUES (9322, 'Matriz 9322', '12.345.678/0001-90')");
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, CGC, CODEMPMATRIZ) VALUES (9323, 'Filial 9323', '12.345.678/0002-71', 9322)");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CPF, SITUACAO) VALUES (9323, 1, 'Lia Base', '93230000001', 1)");
        // Three S-5001 values: in March, lotação L9323A with types 11 and 21 worth 3500 and 385
        // (sum 3885); in April, L9323B with 3600. The March filter later keeps only the first two.
        update("INSERT INTO TFPS5001 (CODEMP, CODFUNC, DTREF, CODLOTACAO, CODCATEG, TPVALOR, VALOR) VALUES "
                + "(9323, 1, DATE '2026-03-01', 'L9323A', 101, 11, 3500), (9323, 1, DATE '2026-03-01', 'L9323A', 101, 21, 385), "
                + "(9323, 1, DATE '2026-04-01', 'L9323B', 101, 11, 3600)");
        JsonObject listas = service("CentraleSocialSP.getListasRelatorioConferencia", "{\"codEmp\": 9322, \"tipo\": \"S-5001\"}");
        // Lotações are expected ordered by code, with the code repeated as the description.
        assertEquals("[{\"CODIGO\":\"L9323A\",\"DESCRICAO\":\"L9323A\"},{\"CODIGO\":\"L9323B\",\"DESCRICAO\":\"L9323B\"}]",
                listas.get("lotacoes").toString());
        assertEquals(2, listas.getAsJsonArray("empresas").size());
        // The branch CGC 12.345.678/0002-71 is expected as the digits-only number 12345678000271
        // at index 1.
        assertEquals(12345678000271L, listas.getAsJsonArray("empresas").get(1).getAsJsonObject().get("INSCRICAO").getAsLong());
        // Filter for March 2026, left open for a lotações list or a closing brace.
        String filtro = "{\"codEmp\": 9322, \"tipo\": \"S-5001\", \"referenciaInicio\": \"01/03/2026\", \"referenciaFim\": \"31/03/2026\"";
        JsonArray funcs = service("CentraleSocialSP.getFuncionariosRelatorioConferencia", filtro + ", \"lotacoes\": [\"L9323A\"]}")
                .getAsJsonArray("funcionarios");
        assertEquals("Lia Base", funcs.get(0).getAsJsonObject().get("nomeFunc").getAsString());
        // L9323B only has April values, so the March filter yields no worker for it.
        assertEquals(0, service("CentraleSocialSP.getFuncionariosRelatorioConferencia", filtro + ", \"lotacoes\": [\"L9323B\"]}")
                .getAsJsonArray("funcionarios").size());
        assertTrue(service("CentraleSocialSP.gerarRelatorioConferencia", filtro + "}").get("chave").getAsString()
                .startsWith("relatorioConferenciaS5001"));
        // Prints the same filter through RelatorioConferenciaPrinter and reads the PDF text. 3500
        // + 385 appears as 3.885,00 in Brazilian number format, and L9323B is absent because its
        // only value is from April.
        try (PDDocument pdf = PDDocument.load(new ByteArrayInputStream(new RelatorioConferenciaPrinter()
                .getBytePdfRelatorio(new Gson().fromJson(filtro + "}", FiltroRelatorioConferencia.class))))) {
            String text = new PDFTextStripper().getText(pdf);
            assertTrue(text.contains("Lia Base") && text.contains("3.885,00") && !text.contains("L9323B"), text);
        }
        // The S-5012 type is expected to map to its own jrxml model file.
        assertEquals("relConferenciaS5012.jrxml",
                service("CentraleSocialSP.getModeloRelatorioConferencia", "{\"TIPO\": \"S-5012\"}").get("fileName").getAsString());
    }

    @Test
    void initialCompanyIsTheCompanyUsingESocialWithItsReference() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9048, 'Inicial 9048')");
        update("INSERT INTO TFPEMP (CODEMP, USADOESOCIAL, REFERENCIA, DTINICIOESOCIAL) VALUES (9048, 'S', DATE '2026-10-01', DATE '2021-07-01')");
        // the code answers the first company using eSocial of the whole table: the other tests' ones are set aside meanwhile
        java.util.List<java.util.Map<String, Object>> outras = query("SELECT CODEMP FROM TFPEMP WHERE USADOESOCIAL = 'S' AND CODEMP <> 9048");
        JsonObject emp;
        try {
            for (java.util.Map<String, Object> e : outras) {
                update("UPDATE TFPEMP SET USADOESOCIAL = 'N' WHERE CODEMP = :E", "E", e.get("CODEMP"));
            }
            emp = service("CentraleSocialSP.getEmpresaInicial", "{}").getAsJsonObject("emp");
        } finally {
            for (java.util.Map<String, Object> e : outras) {
                update("UPDATE TFPEMP SET USADOESOCIAL = 'S' WHERE CODEMP = :E", "E", e.get("CODEMP"));
            }
        }
        // The dates are expected as text of the form yyyy-MM-dd HH:mm:ss.0.
        assertEquals(9048, emp.get("CODEMP").getAsInt(), emp.toString());
        assertEquals("Inicial 9048", emp.get("NOMEFANTASIA").getAsString());
        assertEquals("2026-10-01 00:00:00.0", emp.get("REFERENCIA").getAsString());
        assertEquals("2021-07-01 00:00:00.0", emp.get("DTINICIOESOCIAL").getAsString());
    }
}
