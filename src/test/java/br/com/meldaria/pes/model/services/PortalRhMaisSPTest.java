/*
 * Tests the HR portal's employee services through StartSupport for employee 1 of company 8500.
 * That employee's company, address, workload and portal session are created once in empregada and
 * shared through the static sessao fragment. Most calls go through portal, which wraps a method
 * name and extra JSON members into a request carrying that session and the employee's codes. Tests
 * then check the JsonObject answer and often the rows the call wrote, read back with query. Tests
 * needing another employee or company use other codes, 8501 to 8510. Tests that switch a TSIPAR or
 * TFPPONCONFIG setting remove it in finally, so later tests see it absent.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.run;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The HR portal's services for employee 1 of company 8500, signed in with a portal session. */
class PortalRhMaisSPTest {

    /**
     * This CPF is also written onto system user 8500, so CPF-based lookups, the session and the
     * chat search all reach the same person.
     */
    private static final String CPF = "85000000001";

    /**
     * Holds the member text for the signed-in employee, set once in empregada and spliced into
     * requests. No test in this class logs out, so it stays valid for all of them.
     */
    private static String sessao;

    @BeforeAll
    static void empregada() throws Throwable {
        EmpresaFuncionarioData.empresa(8500);
        EmpresaFuncionarioData.funcionario(8500, "Ana Portal", CPF, "ana@exemplo.com");
        EmpresaFuncionarioData.usuario(8500, 8500, 1, "ANA PORTAL");
        update("UPDATE TSIUSU SET CPF = :CPF WHERE CODUSU = 8500", "CPF", CPF);
        sessao = EmpresaFuncionarioData.sessao(CPF);
        update("INSERT INTO TSIEND (CODEND, NOMEEND) VALUES (8500, 'Rua Portal 8500')");
        update("INSERT INTO TSIBAI (CODBAI, NOMEBAI) VALUES (8500, 'Bairro Portal 8500')");
        update("INSERT INTO TSIUFS (CODUF, UF, DESCRICAO) VALUES (8500, 'PX', 'Estado Portal 8500')");
        update("INSERT INTO TSICID (CODCID, NOMECID, UF) VALUES (8500, 'Cidade Portal 8500', 8500)");
        update("UPDATE TSIEMP SET CGC = '12345678000199', NUMEND = '85', CODCID = 8500, CODBAI = 8500, CODEND = 8500 WHERE CODEMP = 8500");
        update("INSERT INTO TFPCGH (CODCARGAHOR, DESCRCARGAHOR) VALUES (8500, 'Jornada 8500')");
        update("INSERT INTO TFPPONTCF (CODEMP, CODFUNC, DTINI, CODCARGAHOR) VALUES (8500, 1, DATE '2020-03-01', 8500)");
    }

    /** The request of the signed-in employee with more members. */
    private static JsonObject portal(String method, String members) throws Throwable {
        // An empty members string adds nothing, so no trailing comma is left. For example,
        // portal("getTheme", "") sends only the session, codEmp 8500 and codFunc 1.
        return service("PortalRhMaisSP." + method, "{" + sessao + ", \"codEmp\": 8500, \"codFunc\": 1" + (members.isEmpty() ? "" : ", " + members) + "}");
    }

    @Test
    void messagesToTheHrAreSavedListedReadAndDeleted() throws Throwable {
        // Two messages are saved through two different methods, the second marked anonymous. Both
        // count as the employee's own.
        assertFalse(portal("salvarMensagemRH", "\"mensagem\": {\"mensagem\": \"Ola RH\", \"anonimo\": false}").get("error").getAsBoolean());
        assertFalse(portal("salvarMensagemUsuarioPortalRH", "\"mensagem\": {\"mensagem\": \"Pergunta\", \"anonimo\": true}").get("error").getAsBoolean());

        JsonArray minhas = portal("getMensagensUsuario", "").getAsJsonObject("usuario").getAsJsonArray("mensagens");
        assertEquals(2, minhas.size(), minhas.toString());
        // The portal's listing shows the anonymous message with the name "Anônima" instead of the
        // user's.
        JsonArray doPortal = portal("getMensagensUsuarioPortalRH", "\"filtro\": {}").getAsJsonObject("usuario").getAsJsonArray("mensagens");
        assertEquals("Anônima", doPortal.get(1).getAsJsonObject().get("nomeUsu").getAsString(), doPortal.toString());

        // The first listed message is the non-anonymous one. Reading it gives its text and the
        // system user's name; deleting it by id leaves one message.
        String id = minhas.get(0).getAsJsonObject().get("id").getAsString();
        JsonObject lida = portal("lerMensagem", "\"mensagem\": {\"id\": " + id + "}").getAsJsonObject("mensagem");
        assertEquals("Ola RH", lida.get("mensagem").getAsString());
        assertEquals("ANA PORTAL", lida.get("nomeUsu").getAsString());

        assertEquals("deleted", portal("deletaMensagemRH", "\"deletar\": {\"id\": " + id + "}").get("return").getAsString());
        assertEquals(1, portal("getMensagensUsuario", "").getAsJsonObject("usuario").getAsJsonArray("mensagens").size());
    }

    @Test
    void addressAndWorkingHoursListsAreSearched() throws Throwable {
        // Country 8500 is added here; the other address rows came from empregada. Each listas row
        // holds a list method, the column searched and the expected description prefix.
        update("INSERT INTO TSIPAI (CODPAIS, DESCRICAO) VALUES (8500, 'Pais Portal 8500')");
        String[][] listas = {{"carregarLogradouros", "NOMEEND", "Rua"}, {"carregarBairros", "NOMEBAI", "Bairro"},
            {"carregarCidades", "NOMECID", "Cidade"}, {"carregarEstados", "DESCRICAO", "Estado"}, {"carregaPaises", "DESCRICAO", "Pais"}};
        for (String[] l : listas) {
            // The search value "portal 8500" is lower case while the rows say "Portal 8500", so
            // each search must match regardless of case and find exactly one row.
            JsonArray lista = portal(l[0], "\"jsonInfo\": {\"pesquisaValue\": \"portal 8500\", \"pesquisaFields\": [{\"field\": \"" + l[1] + "\", \"type\": \"S\"}]}")
                    .getAsJsonArray("lista");
            assertEquals(1, lista.size(), l[0] + lista);
            assertEquals(l[2] + " Portal 8500", lista.get(0).getAsJsonObject().get("descricao").getAsString());
        }
        // The country description comes back nested as DESCRICAO.DESCRICAO.
        assertEquals("Pais Portal 8500", portal("buscaDescricaoPais", "\"codigo\": 8500").getAsJsonObject("DESCRICAO").get("DESCRICAO").getAsString());

        // codemp is sent as a string. The only workload listed is 8500, from empregada, serialized
        // as codigo and descricao.
        JsonArray cargas = portal("carregarListaCargaHoraria", "\"codemp\": \"8500\", \"jsonInfo\": {}").getAsJsonArray("lista");
        assertEquals("[{\"codigo\":8500,\"descricao\":\"Jornada 8500\"}]", cargas.toString());
    }

    @Test
    void themeAndParametersOfThePortal() throws Throwable {
        // The chosen theme is kept for the employee, as getTheme then returns it.
        assertTrue(portal("setTheme", "\"theme\": \"day-green\"").get("success").getAsBoolean());
        assertEquals("day-green", portal("getTheme", "").get("theme").getAsString());

        // An integer TSIPAR parameter for CODUSU 0; getParameterByKey answers it under
        // resultado.value.
        update("INSERT INTO TSIPAR (CHAVE, TIPO, INTEIRO, CODUSU) VALUES ('PORTAL8500', 'I', 42, 0)");
        assertEquals(42, portal("getParameterByKey", "\"key\": \"PORTAL8500\"").getAsJsonObject("resultado").get("value").getAsInt());

        // Only an empty FPANXREQBEN text asks for the attachment, and Oracle stores an empty text as null.
        update("INSERT INTO TSIPAR (CHAVE, TIPO, TEXTO, CODUSU) VALUES ('FPANXREQBEN', 'T', 'S', 0)");
        // The text 'S' is not empty, so no attachment is required. The row is deleted in finally
        // so other tests see the parameter absent.
        try {
            assertFalse(portal("checkAnexoDpd", "").get("anxNecessario").getAsBoolean());
        } finally {
            update("DELETE FROM TSIPAR WHERE CHAVE = 'FPANXREQBEN'");
        }
    }

    @Test
    void emptyParameterKeyGetsTheErrorAnswer() throws Throwable {
        // An empty key is answered inside resultado, with its own errorMsg.
        JsonObject resultado = portal("getParameterByKey", "\"key\": \"\"").getAsJsonObject("resultado");
        assertEquals("Chave nula ou vazia", resultado.get("errorMsg").getAsString(), resultado.toString());
    }

    /**
     * Posts one punch for department 8500. dia is dd/MM/yyyy, hora is Timestamp-style text such as
     * "2026-12-01 08:00:00.0", offline goes as a JSON boolean, and posicao is a "lat,long" text or
     * empty.
     */
    private static JsonObject bate(String dia, String hora, boolean offline, String posicao) throws Throwable {
        return portal("baterPonto", "\"codDep\": 8500, \"dtMov\": \"" + dia + "\", \"hora\": \"" + hora + "\", \"position\": \"" + posicao
                + "\", \"offline\": " + offline);
    }

    @Test
    void punchesAreStoredWithReceiptAndShownByDay() throws Throwable {
        // The first offline punch of 01/12/2026 answers a receipt built from the employee,
        // empregada's street and the state code PX. Two TFPGESAVI rows are recorded at that punch
        // time.
        JsonObject batida = bate("01/12/2026", "2026-12-01 08:00:00.0", true, "");
        JsonObject recibo = batida.getAsJsonObject("detalhesPonto");
        assertEquals("Ana Portal", recibo.get("nomeFunc").getAsString(), batida.toString());
        assertEquals("Rua Portal 8500", recibo.get("nomeEnd").getAsString());
        assertEquals("PX", recibo.get("nomeUf").getAsString());
        assertEquals(2, query("SELECT MOTIVO FROM TFPGESAVI WHERE CODEMP = 8500 AND DHBATIDA = TIMESTAMP '2026-12-01 08:00:00'").size());
        // With 08:00, 12:00 and 13:00 the day has three punches, read as entrada1, saida1 and
        // entrada2. The odd count puts the date among the dates with odd punches.
        bate("01/12/2026", "2026-12-01 12:00:00.0", true, "");
        bate("01/12/2026", "2026-12-01 13:00:00.0", true, "");

        JsonObject dia = portal("getBatidasDoDia", "\"data\": \"01/12/2026\"").getAsJsonObject("pontosBatidos").getAsJsonObject("extrato");
        assertEquals("12:00", dia.get("saida1").getAsString(), dia.toString());
        assertEquals("13:00", dia.get("entrada2").getAsString());
        JsonArray impares = portal("getDatasComBatidasImpares", "").getAsJsonObject("datas").getAsJsonArray("datas");
        assertTrue(impares.toString().contains("\"DATA\":\"01/12/2026\""), impares.toString());
        // The receipt lookup takes the punch time as an HHmm integer, 1200 for 12:00. The receipt
        // carries the company's CGC set in empregada.
        JsonObject comprovante = portal("getInformacoesComprovanteBatida", "\"dtMov\": \"01/12/2026\", \"hora\": 1200").getAsJsonObject("detalhesPonto");
        assertEquals("12345678000199", comprovante.get("cgc").getAsString(), comprovante.toString());

        // Seconds and nanos are zeroed so Timestamp.toString gives the same "yyyy-MM-dd
        // HH:mm:00.0" shape as the fixed punches. This punch is online, with a position.
        java.time.LocalDateTime agora = java.time.LocalDateTime.now().withSecond(0).withNano(0);
        bate(agora.format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy")), java.sql.Timestamp.valueOf(agora).toString(), false, "-23.5,-46.6");
        JsonObject hoje = portal("getExtratoDeBatidaDia", "").getAsJsonObject("pontoDia").getAsJsonObject("batidas").getAsJsonObject("extrato");
        // The day extract shows the hour without a leading zero and the minutes with two digits,
        // e.g. 9:05.
        assertEquals(agora.getHour() + ":" + String.format("%02d", agora.getMinute()), hoje.get("entrada1").getAsString(), hoje.toString());
    }

    @Test
    void monthlyTimeReportsOfThePunches() throws Throwable {
        // Two punches on 10/11/2026 give November 2026 content for all the reports below.
        bate("10/11/2026", "2026-11-10 08:00:00.0", true, "");
        bate("10/11/2026", "2026-11-10 17:00:00.0", true, "");

        assertTrue(portal("getListaDeAnosComPonto", "").getAsJsonArray("anosDoExtratoPonto").toString().contains("\"2026\""));
        // extratos holds one entry per month from January, so index 10 is November. The monthly
        // extracts below hold one entry per day, so index 9 is day 10.
        JsonArray refs = portal("getListaReferenciasComPonto", "\"ano\": \"2026\", \"exibirRelatorio\": false").getAsJsonArray("extratos");
        assertEquals("Novembro", refs.get(10).getAsJsonObject().get("referencia").getAsString());
        assertTrue(refs.get(10).getAsJsonObject().get("temConteudo").getAsBoolean(), refs.toString());
        JsonObject grafico = portal("carregaExtratoPontoColumnChart", "\"ano\": \"2026\", \"exibirRelatorio\": false").getAsJsonObject("grafico");
        assertTrue(grafico.toString().contains("\"label\":\"Novembro\""), grafico.toString());
        // Year and month go as separate strings; the period ends on the month's last day,
        // 30/11/2026.
        JsonObject gerais = portal("getInformacoesGeraisPonto", "\"ano\": \"2026\", \"mes\": \"11\"").getAsJsonObject("infoGeraisPonto");
        assertEquals("30/11/2026", gerais.get("dtFim").getAsString(), gerais.toString());
        JsonObject dia10 = portal("getExtratoDeBatidasMensal", "\"anoReferencia\": \"2026\", \"mesReferencia\": \"11\"")
                .getAsJsonObject("pontoReferencia").getAsJsonArray("extrato").get(9).getAsJsonObject();
        assertEquals("17:00", dia10.get("SAIDA1").getAsString(), dia10.toString());
        // The per-employee extract takes the month as MM/yyyy. Its ENTRADA1 is "8:00", with no
        // leading zero.
        JsonObject porFunc = portal("getExtratoPontoPorFuncionario", "\"month\": \"11/2026\"").getAsJsonObject("extrato");
        assertEquals("8:00", porFunc.getAsJsonArray("extrato").get(9).getAsJsonObject().get("ENTRADA1").getAsString(), porFunc.toString());
        assertTrue(portal("getMesesComPontosPorFuncionario", "\"qtdMeses\": 12").getAsJsonArray("meses").toString().contains("\"11/2026\""));
        // The total balance comes back as H:mm text, here 0:00.
        assertEquals("0:00", portal("getSaldoTotalHoras", "").getAsJsonObject("saldoTotal").get("valor").getAsString());
        assertTrue(portal("visibilidadeExtratoPonto", "").get("visibilidade").getAsBoolean());
    }

    /** With the point server set, a month whose days were only closed there (no time record) still has content. */
    @Test
    void monthWithOnlyClosedDaysHasContent() throws Throwable {
        // A closed day in March 2025 has no punch at all. The SERVIDORW row is merged by key, so
        // an existing one is replaced, and it is removed in finally. Index 2 of extratos is March.
        update("INSERT INTO TFPPONFECHAMENTO (CODEMP, CODFUNC, DTMOV, FECHADO) VALUES (8500, 1, DATE '2025-03-10', 'S')");
        update("MERGE INTO TFPPONCONFIG (CHAVE, DESCRICAO, JSON) KEY (CHAVE) VALUES ('SERVIDORW', 'Servidor', '{\"url\": \"http://localhost\"}')");
        try {
            JsonArray refs = portal("getListaReferenciasComPonto", "\"ano\": \"2025\", \"exibirRelatorio\": false").getAsJsonArray("extratos");
            assertEquals("Março", refs.get(2).getAsJsonObject().get("referencia").getAsString());
            assertTrue(refs.get(2).getAsJsonObject().get("temConteudo").getAsBoolean(), refs.toString());
        } finally {
            update("DELETE FROM TFPPONCONFIG WHERE CHAVE = 'SERVIDORW'");
        }
    }

    @Test
    void punchReminderSettingsAreSavedAndRead() throws Throwable {
        // The configuration is read once before any save, and the answer is not checked. The four
        // reminder hours are then saved with push on, and a second read returns them.
        portal("getLembretePontoConfiguration", "");
        portal("saveLembretePontoConfiguration", "\"enabledPush\": true, \"enabledCompletePush\": false, \"hour1\": \"08:00\", \"hour2\": \"12:00\","
                + " \"hour3\": \"13:00\", \"hour4\": \"17:00\"");
        JsonObject conf = portal("getLembretePontoConfiguration", "").getAsJsonObject("configuration");
        assertTrue(conf.get("enabledPush").getAsBoolean(), conf.toString());
        assertEquals("17:00", conf.get("hour4").getAsString());
    }

    @Test
    void payslipAndSalaryEvolutionOfACalculatedMonth() throws Throwable {
        // MERGE by ID keeps the two event groups valid whether or not they already exist. The
        // salary event (TIPEVENTO 1) goes in group 0 and the INSS deduction (TIPEVENTO -1) in
        // group 1.
        update("MERGE INTO TFPGRUEVE (ID, DESCRICAO) KEY (ID) VALUES (0, 'Proventos')");
        update("MERGE INTO TFPGRUEVE (ID, DESCRICAO) KEY (ID) VALUES (1, 'Descontos')");
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, IMPHOLLERIT, UNIDADE, GRUPOEVENTO, BASELIQUIDO) VALUES (8500, 'Salario 8500', 1, 'S', 'D', 0, 'S')");
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, IMPHOLLERIT, UNIDADE, GRUPOEVENTO, BASELIQUIDO) VALUES (8501, 'INSS 8500', -1, 'S', '%', 1, 'S')");
        // October 2026 payroll base: SALBASE 3000, SALLIQ 2700, payment on 05/11/2026.
        update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, SALBASE, SALLIQ, BLOQUEIAPORTALRH, DTPAGAMENTO)"
                + " VALUES (8500, 1, DATE '2026-10-01', 'N', 3000, 2700, 'N', DATE '2026-11-05')");
        // Each array is event, value, index and type: 3000 at 30 for the salary and 300 at 10 for
        // the deduction, so 3000 − 300 = 2700 net.
        for (Object[] e : new Object[][] {{8500, 3000, 30, 1}, {8501, 300, 10, -1}}) {
            update("INSERT INTO TFPFOL (REFERENCIA, CODEMP, CODFUNC, TIPFOLHA, CODEVENTO, SEQUENCIA, VLREVENTO, INDICE, TIPEVENTO)"
                    + " VALUES (DATE '2026-10-01', 8500, 1, 'N', :EV, 1, :VLR, :IND, :TIP)", "EV", e[0], "VLR", e[1], "IND", e[2], "TIP", e[3]);
        }

        // References come back as timestamp text, while getEventosHolerite takes the reference as
        // dd/MM/yyyy. The payment date is answered as 05/11/2026.
        assertEquals("2026-10-01 00:00:00", portal("getReferenciasHolerite", "").getAsJsonArray("referencias").get(0).getAsJsonObject().get("referencia").getAsString());
        JsonObject holerite = portal("getEventosHolerite", "\"referenciaCompleta\": \"01/10/2026\", \"tipFolha\": \"N\"");
        JsonObject geral = holerite.getAsJsonObject("holerites").getAsJsonObject("holeriteGeral");
        assertEquals("Salario 8500", geral.getAsJsonArray("proventos").get(0).getAsJsonObject().get("descricao").getAsString(), holerite.toString());
        assertEquals(300, geral.getAsJsonArray("descontos").get(0).getAsJsonObject().get("valor").getAsInt());
        assertEquals("05/11/2026", geral.get("dtPagamento").getAsString());
        assertEquals("Analista 8500", holerite.getAsJsonObject("info").get("CARGO").getAsString());

        // The salary evolution charts read the same October data. The stacked chart's second value
        // is the net 2700, the event chart gives the salary 3000 and the deduction as −300, and
        // the donut shows 2700.0.
        assertEquals("2026", portal("getAnosParaEvolucaoSalarial", "").getAsJsonArray("anos").get(0).getAsJsonObject().get("value").getAsString());
        JsonObject colunas = portal("carregaAnaliseEvSalarialStackedChart", "\"ano\": \"2026\"").getAsJsonObject("grafico");
        assertEquals(2700, colunas.getAsJsonArray("data").get(0).getAsJsonObject().getAsJsonArray("values").get(1).getAsJsonObject().get("value").getAsInt(), colunas.toString());
        JsonArray eventos = portal("carregaAnaliseEvSalarialEventosStackedChart", "\"ano\": \"2026\"").getAsJsonObject("grafico")
                .getAsJsonArray("data").get(0).getAsJsonObject().getAsJsonArray("values");
        assertEquals(3000, eventos.get(0).getAsJsonObject().get("value").getAsInt(), eventos.toString());
        assertEquals(-300, eventos.get(3).getAsJsonObject().get("value").getAsInt());
        JsonArray donut = portal("carregaAnaliseEvSalarialDonutChart", "\"ano\": \"2026\"").getAsJsonArray("grafico");
        assertEquals(2700.0, donut.get(0).getAsJsonObject().getAsJsonArray("values").get(0).getAsJsonObject().get("value").getAsDouble(), donut.toString());
    }

    @Test
    void employeeChangesPhonesAndSeesHerFullRecord() throws Throwable {
        // Points the employee's address at empregada's street, district and city with a CEP, so
        // the full record can show their names. The phone change lands in dadosMutaveis; the
        // address is under dadosNaoMutaveis.
        update("UPDATE TFPFUN SET CODEND = 8500, NUMEND = '10', CODBAI = 8500, CODCID = 8500, CEP = '01001000' WHERE CODEMP = 8500 AND CODFUNC = 1");
        assertFalse(portal("alterarInfoBasicasUsuario", "\"informacoes\": {\"telefone\": \"1133334444\", \"celular\": \"11988887777\"}")
                .get("error").getAsBoolean());
        JsonObject usuario = portal("getInfoUsuarioCompleta", "").getAsJsonObject("usuario");
        assertEquals("11988887777", usuario.getAsJsonArray("dadosMutaveis").get(0).getAsJsonObject().get("celular").getAsString(), usuario.toString());
        JsonObject endereco = usuario.getAsJsonArray("dadosNaoMutaveis").get(0).getAsJsonObject().getAsJsonObject("endereco");
        assertEquals("Rua Portal 8500", endereco.get("descrEnd").getAsString());
        assertEquals("Bairro Portal 8500", endereco.get("descrBai").getAsString());
    }

    @Test
    void vacationIsRequestedForTheNextAccrualPeriod() throws Throwable {
        // Rule 8500 (TIPMES 'C') becomes the company's CODPREF, and early vacation is allowed with
        // PERMFERIASANTECIP 'S'.
        update("INSERT INTO TFPREGCALC (CODREGCALC, DESCRICAO, TIPMES) VALUES (8500, 'Regra 8500', 'C')");
        update("UPDATE TFPEMP SET CODPREF = 8500, PERMFERIASANTECIP = 'S' WHERE CODEMP = 8500");

        // The next period to request is the first one, 01/03/2020 to 28/02/2021, one year less a
        // day.
        JsonObject dados = portal("getDadosParaCriarSolicitacao", "").getAsJsonObject("solicitacaoFerias");
        assertEquals("01/03/2020", dados.get("dtIniAqui").getAsString(), dados.toString());
        assertEquals("28/02/2021", dados.get("dtFinAqui").getAsString());
        JsonObject primeira = portal("getSolicitacoesFerias", "").getAsJsonArray("solicitacoesFerias").get(0).getAsJsonObject();
        assertEquals("F", primeira.get("status").getAsString(), primeira.toString());
        // A start on 05/01/2027 passes the two-day check. Twenty days from that start bring an
        // alert naming 28/02/2022, the end of the next period, 01/03/2021 to 28/02/2022.
        assertFalse(portal("valida2DiasFerias", "\"prevInicio\": \"05/01/2027\"").getAsJsonObject("validacao").get("falhou").getAsBoolean());
        assertTrue(portal("alertasPeriodoSolicitado", "\"prevInicio\": \"05/01/2027\", \"diasSolicitados\": 20").get("alerta").getAsString()
                .contains("28/02/2022"));
        assertTrue(portal("getConfFeriasAntecipadasPorEmpresa", "").getAsJsonObject("result").get("permiteFeriasAntecip").getAsBoolean());

        // Saves 30 days from 05/01/2027 for the period starting 01/03/2021. Five January plus 30
        // days gives a return on 04/02/2027, and the request is stored in TFPSFE with status 'P'.
        JsonObject salva = portal("salvarSolicitacaoFerias", "\"usuarioLogado\": 8500, \"nuSolicit\": 0, \"diasSolicitados\": 30, \"adiantamento13\": \"N\","
                + " \"diasAbonoPec\": 0, \"dtIniAqui\": \"01/03/2021\", \"prevInicio\": \"05/01/2027\", \"adiantouFerias\": false, \"USUEHDP\": true");
        JsonObject solicitacao = salva.getAsJsonObject("solicitacao");
        assertEquals("04/02/2027", solicitacao.get("dataRetorno").getAsString(), salva.toString());
        assertEquals(1, query("SELECT 1 FROM TFPSFE WHERE CODEMP = 8500 AND DTINIAQUI = DATE '2021-03-01' AND STATUS = 'P' AND DIASSOLICITADOS = 30").size());

        // Marks the first period as taken from 05/07/2021; the taken vacation is expected back on
        // 04/08/2021, 30 days later.
        update("UPDATE TFPFER SET DTPREVISTA = DATE '2021-07-05', DTSAIDA = DATE '2021-07-05' WHERE CODEMP = 8500 AND CODFUNC = 1 AND DTINIAQUI = DATE '2020-03-01'");
        JsonObject gozada = portal("getFeriasGozadasFuncionario", "").getAsJsonArray("feriasGozadas").get(0).getAsJsonObject();
        assertEquals("04/08/2021", gozada.get("dataRetorno").getAsString(), gozada.toString());
    }

    /** Listing Bia's requests removes the one for her taken period, past its two years, with its workflow request. */
    @Test
    void expiredVacationRequestIsRemovedWithItsWorkflowRequest() throws Throwable {
        // Company 8509 gets its own employee, user and CPF. Its first period is taken from
        // 05/07/2021, and a 2021/2022 period is added.
        EmpresaFuncionarioData.empresa(8509);
        EmpresaFuncionarioData.funcionario(8509, "Bia Portal", "85090000001", "bia@exemplo.com");
        EmpresaFuncionarioData.usuario(8509, 8509, 1, "BIA PORTAL");
        update("UPDATE TSIUSU SET CPF = '85090000001' WHERE CODUSU = 8509");
        update("UPDATE TFPFER SET DTSAIDA = DATE '2021-07-05' WHERE CODEMP = 8509 AND DTINIAQUI = DATE '2020-03-01'");
        update("INSERT INTO TFPFER (CODEMP, CODFUNC, DTINIAQUI, SEQUENCIA, DTFINAQUI, NUMDIASFER, ATUALFERGOZ) VALUES (8509, 1, DATE '2021-03-01', 1, DATE '2022-02-28', 30, 'N')");
        // A request with status 'A' for the taken 2020 period is linked to TFPREQ 8509 with
        // ORIGEMTIPO 'V'. Just listing the requests with that employee's session deletes both
        // rows.
        update("INSERT INTO TFPSFE (CODEMP, CODFUNC, NUSOLICIT, DTINIAQUI, STATUS, ID) VALUES (8509, 1, 1, DATE '2020-03-01', 'A', 8509)");
        update("INSERT INTO TFPREQ (ID, ORIGEMID, ORIGEMTIPO, CODEMP, CODFUNC) VALUES (8509, 8509, 'V', 8509, 1)");

        service("PortalRhMaisSP.getSolicitacoesFerias", "{" + EmpresaFuncionarioData.sessao("85090000001") + ", \"codEmp\": 8509, \"codFunc\": 1}");
        assertEquals(0, query("SELECT 1 FROM TFPSFE WHERE CODEMP = 8509 AND DTINIAQUI = DATE '2020-03-01'").size());
        assertEquals(0, query("SELECT 1 FROM TFPREQ WHERE ID = 8509").size());
    }

    @Test
    void benefitsOfferedToTheEmployeeAndDependentsAndRequested() throws Throwable {
        // Benefit type 8500 has a health and a dental benefit, both open to portal requests for
        // employee 1 through TFPBRH. The employee already holds the dental one (TFPFBE), and
        // dependent 1, created next, holds the health one (TFPDFB).
        update("INSERT INTO TFPTBE (CODTBE, DESCRICAO, TIPO, ATIVO) VALUES (8500, 'Saude 8500', 1, 'S')");
        update("INSERT INTO TFPBEN (CODBEN, DESCRICAO, CODTBE, CODEMP, DETALHES) VALUES (8500, 'Plano Saude 8500', 8500, 8500, 'Nacional')");
        update("INSERT INTO TFPBEN (CODBEN, DESCRICAO, CODTBE, CODEMP, DETALHES) VALUES (8501, 'Plano Dental 8500', 8500, 8500, 'Dental')");
        update("INSERT INTO TFPBRH (CODEMP, CODFUNC, CODBEN, SOLICITAPORTAL) VALUES (8500, 1, 8500, 'S')");
        update("INSERT INTO TFPBRH (CODEMP, CODFUNC, CODBEN, SOLICITAPORTAL) VALUES (8500, 1, 8501, 'S')");
        update("INSERT INTO TFPFBE (CODBEN, CODEMP, CODFUNC) VALUES (8501, 8500, 1)");
        update("INSERT INTO TFPDPD (CODEMP, CODFUNC, SEQUENCIA, NOMEDEPEND, GRAUPARENTESCO, DTNASC, CPF, SEXO, SALFAM, DEPENDIRF)"
                + " VALUES (8500, 1, 1, 'Leo Portal', 3, DATE '2015-05-05', '85000000002', 'M', 'N', 'S')");
        update("INSERT INTO TFPDFB (CODEMP, CODFUNC, CODBEN, SEQUENCIA) VALUES (8500, 1, 8500, 1)");

        // Each row holds a method, extra members and the one benefit expected. The employee is
        // offered only what she lacks (health) and can drop only what she holds (dental); for
        // dependent 1 it is the reverse.
        String[][] listas = {{"getBeneficiosDisponiveisParaFuncionario", "", "Plano Saude 8500"}, {"getBeneficiosDisponiveisParaExclusao", "", "Plano Dental 8500"},
            {"getBeneficiosDisponiveisParaDependentes", "\"dependentes\": [1]", "Plano Dental 8500"},
            {"getBeneficiosDisponiveisParaExclusaoDep", "\"dependentes\": [1]", "Plano Saude 8500"}};
        for (String[] l : listas) {
            JsonArray beneficios = portal(l[0], l[1]).getAsJsonArray("beneficios");
            assertEquals(1, beneficios.size(), l[0] + beneficios);
            assertEquals(l[2], beneficios.get(0).getAsJsonObject().get("descricao").getAsString(), l[0]);
        }
        assertEquals("Leo Portal", portal("getDependentesBenef", "").getAsJsonArray("dependentes").get(0).getAsJsonObject().get("nomeDepend").getAsString());
        // A second dependent holds the dental benefit, so for dependents 1 and 2 together no
        // benefit is free for both and none is offered.
        update("INSERT INTO TFPDPD (CODEMP, CODFUNC, SEQUENCIA, NOMEDEPEND, GRAUPARENTESCO, DTNASC, CPF, SEXO, SALFAM, DEPENDIRF)"
                + " VALUES (8500, 1, 2, 'Bia Portal', 3, DATE '2017-07-07', '85000000003', 'F', 'N', 'S')");
        update("INSERT INTO TFPDFB (CODEMP, CODFUNC, CODBEN, SEQUENCIA) VALUES (8500, 1, 8501, 2)");
        assertEquals(0, portal("getBeneficiosDisponiveisParaDependentes", "\"dependentes\": [1, 2]").getAsJsonArray("beneficios").size());

        // Asks to include the health benefit for the holder: requerinte 'T', no dependents. This
        // writes a TFPREQBEN row linked to a TFPREQ request of type 'B', and the benefit leaves
        // the employee's offer.
        assertFalse(portal("solicitarInclusaoExclusaoBeneficio", "\"tipo\": \"I\", \"requerinte\": \"T\", \"beneficio\": {\"codTbe\": 8500, \"codBen\": 8500},"
                + " \"dependentes\": []").get("error").getAsBoolean());
        assertEquals(1, query("SELECT 1 FROM TFPREQBEN RB JOIN TFPREQ R ON R.ORIGEMID = RB.ID AND R.ORIGEMTIPO = 'B' WHERE RB.CODEMP = 8500 AND RB.CODBEN = 8500").size());
        assertEquals(0, portal("getBeneficiosDisponiveisParaFuncionario", "").getAsJsonArray("beneficios").size());
    }

    /**
     * Sends a dependent-addition request with upper-case member names, a Base64 text attachment
     * and one new dependent under DEPENDENTES.list.add. Only cpf varies between callers.
     */
    private static JsonObject pedeDependente(String cpf) throws Throwable {
        String certidao = java.util.Base64.getEncoder().encodeToString("certidao 8500".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return service("PortalRhMaisSP.createReqAdicionaDependente", "{" + sessao + ", \"CODEMP\": 8500, \"CODFUNC\": 1, \"OBS\": \"Nova filha\","
                + " \"FILE\": [{\"name\": \"certidao.txt\", \"type\": \"text/plain\", \"data\": \"" + certidao + "\"}],"
                + " \"DEPENDENTES\": {\"list\": {\"add\": [{\"name\": \"Mia Portal\", \"cpf\": \"" + cpf + "\", \"dtNasc\": \"10/10/2024\", \"grauParent\": 3,"
                + " \"sexo\": \"F\", \"dependIRF\": \"S\", \"salFam\": \"N\", \"sequencia\": 0, \"depNacionalidade\": 1}], \"updates\": [], \"delete\": []}}}");
    }

    @Test
    void dependentRequestWithAttachmentIsFollowedAndCancelled() throws Throwable {
        // The pending request shows up as the last dependent, flagged isReq.
        assertFalse(pedeDependente("12345678909").get("error").getAsBoolean());
        JsonArray dependentes = service("PortalRhMaisSP.getDependentes", "{" + sessao + ", \"CODEMP\": 8500, \"CODFUNC\": 1}").getAsJsonArray("dependentes");
        JsonObject pedido = dependentes.get(dependentes.size() - 1).getAsJsonObject();
        assertEquals("Mia Portal", pedido.get("name").getAsString(), dependentes.toString());
        assertTrue(pedido.get("isReq").getAsBoolean());

        // TFPREQ joins TFPREQDPD on ORIGEMID with type 'D'. ID identifies the request and ORIGEMID
        // the dependent detail row.
        java.util.Map<String, Object> req = query("SELECT R.ID, R.ORIGEMID FROM TFPREQ R JOIN TFPREQDPD D ON D.ID = R.ORIGEMID"
                + " WHERE R.ORIGEMTIPO = 'D' AND D.CODEMP = 8500 AND D.CPF = '12345678909'").get(0);
        // Attachments are listed by request ID. The Base64 variants answer the content as a data
        // URL that keeps the stored media type.
        JsonArray anexos = portal("getAttachments", "\"REQID\": \"" + req.get("ID") + "\"").getAsJsonArray("anexos");
        assertEquals("certidao.txt", anexos.get(0).getAsJsonObject().get("name").getAsString(), anexos.toString());
        String conteudo = "data:text/plain;base64,Y2VydGlkYW8gODUwMA==";
        assertEquals(conteudo, portal("getAttachmentsWithBase64", "\"REQID\": \"" + req.get("ID") + "\"").getAsJsonArray("anexos").get(0).getAsJsonObject().get("data").getAsString());
        assertEquals(conteudo, portal("getAttachment", "\"ID\": " + anexos.get(0).getAsJsonObject().get("ID")).get("data").getAsString());

        // getRequestInfo needs both ids and the type; a fresh request reads as waiting
        // ("Aguardando").
        JsonObject info = portal("getRequestInfo", "\"REQID\": " + req.get("ID") + ", \"ORGID\": " + req.get("ORIGEMID") + ", \"TYPE\": \"D\"");
        assertEquals("12345678909", info.getAsJsonObject("details").getAsJsonArray("list").get(0).getAsJsonObject().get("cpf").getAsString(), info.toString());
        assertTrue(info.get("status").getAsString().contains("Aguardando"));

        // Cancelling sets the TFPREQ status to −2.
        portal("cancelarRequisicao", "\"item\": {\"INFO\": {\"ORIGEMTIPO\": \"D\", \"ID\": " + req.get("ID") + ", \"ORIGEMID\": " + req.get("ORIGEMID") + "}}");
        assertEquals(-2, ((Number) query("SELECT STATUS FROM TFPREQ WHERE ID = :ID", "ID", req.get("ID")).get(0).get("STATUS")).intValue());
    }

    @Test
    void dependentWithInvalidCpfGetsTheErrorAnswer() throws Throwable {
        // 12345678900 differs from the accepted CPF only in its last check digit. The CPF rule
        // gives 9 there (255 mod 11 = 2, 11 − 2 = 9), so the request is refused.
        JsonObject answer = pedeDependente("12345678900");
        assertTrue(answer.get("errorMsg").getAsString().contains("CPF inválido"), answer.toString());
    }

    @Test
    void admissionBenefitsAreChosenAndRemoved() throws Throwable {
        // FPBENADMPORTAL is switched on for CODUSU 0 by merge. Benefit type 8502 gets two
        // benefits.
        update("MERGE INTO TSIPAR (CHAVE, TIPO, LOGICO, CODUSU) KEY (CHAVE, CODUSU) VALUES ('FPBENADMPORTAL', 'L', 'S', 0)");
        update("INSERT INTO TFPTBE (CODTBE, DESCRICAO, TIPO, ATIVO) VALUES (8502, 'Refeicao 8502', 2, 'S')");
        update("INSERT INTO TFPBEN (CODBEN, DESCRICAO, CODTBE, CODEMP) VALUES (8502, 'Vale Refeicao 8502', 8502, 8500)");
        update("INSERT INTO TFPBEN (CODBEN, DESCRICAO, CODTBE, CODEMP) VALUES (8503, 'Vale Alimentacao 8503', 8502, 8500)");

        assertTrue(portal("podeMostrarBeneficiosAdm", "").getAsJsonObject("result").get("podeMostrarBeneficios").getAsBoolean());
        assertTrue(portal("getTiposBeneficioAdm", "").getAsJsonArray("tiposBeneficio").toString().contains("\"DESCRICAO\":\"Refeicao 8502\""));
        // ID 8502 names the admission record the choices belong to. Both benefits start on offer;
        // both are added, then 8503 is removed again, leaving 8502 chosen and 8503 back on offer.
        assertEquals(2, portal("getBeneficiosAdm", "\"CODTBE\": 8502, \"ID\": 8502, \"jsonInfo\": {}").getAsJsonArray("beneficios").size());
        portal("addBeneficiosAdm", "\"ID\": 8502, \"registros\": [{\"CODBEN\": 8502}, {\"CODBEN\": 8503}]");
        portal("removeBeneficiosAdm", "\"ID\": 8502, \"registros\": [{\"CODBEN\": 8503}]");
        JsonArray escolhidos = portal("getBeneficiosSelecionadosAdm", "\"ID\": 8502, \"jsonInfo\": {}").getAsJsonArray("beneficiosSelecionados");
        assertEquals("[{\"CODBEN\":8502,\"DESCRICAO\":\"Vale Refeicao 8502\"}]", escolhidos.toString());
        JsonArray restantes = portal("getBeneficiosAdm", "\"CODTBE\": 8502, \"ID\": 8502, \"jsonInfo\": {}").getAsJsonArray("beneficios");
        assertEquals("[{\"CODBEN\":8503,\"DESCRICAO\":\"Vale Alimentacao 8503\"}]", restantes.toString());
    }

    @Test
    void punchAdjustmentIsRequestedAndMonthIsSigned() throws Throwable {
        // Occurrence 8500, with TIPREG 'I' and OCORRENCIAAFDT 'S', is listed among the adjustment
        // reasons as data, value and tipo.
        update("INSERT INTO TFPHIS (CODHISTOCOR, DESCRHISTOCOR, TIPREG, OCORRENCIAAFDT) VALUES (8500, 'Esquecimento 8500', 'I', 'S')");
        JsonArray ocorrencias = portal("getDescricoesOcorrencias", "").getAsJsonObject("ocorrencias").getAsJsonArray("ocorrencias");
        assertTrue(ocorrencias.toString().contains("{\"data\":8500,\"value\":\"Esquecimento 8500\",\"tipo\":\"I\"}"), ocorrencias.toString());

        // Adds SAIDA2 at 18:00 on 07/12/2026. It is stored as a full timestamp with status 'P',
        // plus a TFPREQ of type 'P' whose ORIGEMID is nuAjuste.
        JsonObject ajuste = portal("requisitarAjusteDePonto", "\"cpfLogado\": \"" + CPF + "\", \"data\": \"07/12/2026\", \"ajustes\": [{\"motivo\": 8500,"
                + " \"ajuste\": \"SAIDA2\", \"observacao\": \"Esqueci\", \"tipo\": \"I\", \"horario\": \"18:00\"}]");
        assertFalse(ajuste.get("error").getAsBoolean(), ajuste.toString());
        JsonObject doDia = portal("getAjustesDoDia", "\"data\": \"07/12/2026\"").getAsJsonArray("ajustes").get(0).getAsJsonObject();
        assertEquals("2026-12-07 18:00:00.0", doDia.get("horario").getAsString(), doDia.toString());
        assertEquals("P", doDia.get("status").getAsString());
        assertEquals(1, query("SELECT 1 FROM TFPREQ WHERE CODEMP = 8500 AND ORIGEMTIPO = 'P' AND ORIGEMID = :ID", "ID", doDia.get("nuAjuste").getAsInt()).size());

        // Signing September 2026 with the PDF as a data URL answers an SMTP error. The signature
        // row in TFPFPO and the TFPGESAVI note for 09/2026 are still written, so the mail failure
        // does not undo them.
        JsonObject assinatura = portal("finalizarReferencia", "\"dtIni\": \"01/09/2026\", \"dtFim\": \"30/09/2026\", \"dhVis\": \"12/10/2026 10:00:00\","
                + " \"base64Relat\": \"data:application/pdf;base64,JVBERi0xLjQK\"");
        assertEquals("Conta *SMTP* #não encontrada#. Entre em contato com o RH.", assinatura.get("errorMsg").getAsString(), assinatura.toString());
        assertEquals(1, query("SELECT 1 FROM TFPFPO WHERE CODEMP = 8500 AND DTINI = DATE '2026-09-01' AND DTFIM = DATE '2026-09-30'").size());
        assertEquals(1, query("SELECT 1 FROM TFPGESAVI WHERE CODEMP = 8500 AND MOTIVO LIKE '%referência de 09/2026'").size());
    }

    /**
     * Requests a leave with occurrence 8501 from inicio 08:00 to fim 17:00, dates as dd/MM/yyyy,
     * with no files and impacto 0.
     */
    private static JsonObject pedeAfastamento(String inicio, String fim) throws Throwable {
        return portal("createAfastamento", "\"ehAfastamento\": true, \"FILES\": [], \"AFASTAMENTO\": {\"CODHISTOCOR\": 8501}, \"info\": {\"dtIni\": \"" + inicio
                + "\", \"horInicio\": \"08:00\", \"dtFim\": \"" + fim + "\", \"horFim\": \"17:00\", \"desc\": \"Consulta\", \"impacto\": 0}");
    }

    @Test
    void leaveIsRequestedWithATypeShownOnThePortal() throws Throwable {
        // ANEXOOBRIGATORIO 'N' lets the request go without files. The upper-case description is
        // listed in title case, so the later comparison ignores case.
        update("INSERT INTO TFPHIS (CODHISTOCOR, DESCRHISTOCOR, AFASTAMENTO, APARECEPORTAL, ANEXOOBRIGATORIO) VALUES (8501, 'LICENCA MEDICA 8501', 'S', 'S', 'N')");
        JsonArray tipos = portal("getTiposAfastamento", "\"ehAfastamento\": true").getAsJsonArray("tipos");
        assertTrue(tipos.toString().contains("\"DESCRHISTOCOR\":\"Licenca Medica 8501\""), tipos.toString());

        // The 10–11/12/2026 leave is stored and listed ending at "11/12/2026 17:00" with status
        // "1".
        assertFalse(pedeAfastamento("10/12/2026", "11/12/2026").get("error").getAsBoolean());
        JsonObject afastamento = portal("getReqAfastamentoPorFunc", "\"ehAfastamento\": \"S\"").getAsJsonArray("afastamentos").get(0).getAsJsonObject();
        assertEquals("Licenca Medica 8501".toUpperCase(), afastamento.get("descrHistOcor").getAsString().toUpperCase(), afastamento.toString());
        assertEquals("11/12/2026 17:00", afastamento.get("dtFinalOcor").getAsString());
        assertEquals("1", afastamento.get("status").getAsString());

        // the request's timeline item, as the host database keeps it for each request
        Object reqId = query("SELECT R.ID FROM TFPREQ R JOIN TFPREQAFAS A ON A.ID = R.ORIGEMID WHERE R.ORIGEMTIPO = 'F' AND A.CODEMP = 8500").get(0).get("ID");
        update("INSERT INTO TFPDPT (ID, TITULO, DESCRICAO, TIPO, PKS) VALUES (8500, 'Requisição de *Afastamento/Outros*', 'Consulta', 'R', :PKS)",
                "PKS", "ID:" + reqId + "|CODEMP:8500|CODFUNC:1|ORIGEMTIPO:F|");
        JsonArray timeline = portal("getTimeline", "\"jsonInfo\": {\"paginatorSize\": 10, \"paginatorIndex\": 1, \"filterSelectedOption\": \"F\"}")
                .getAsJsonArray("timeline");
        assertEquals("Requisição de *Afastamento/Outros*", timeline.get(0).getAsJsonObject().get("TITULO").getAsString(), timeline.toString());
        assertEquals("Consulta", timeline.get(0).getAsJsonObject().get("DESCRICAO").getAsString());
    }

    @Test
    void leaveEndingBeforeItStartsGetsTheErrorAnswer() throws Throwable {
        // A start of 12/12 after the end of 11/12 is refused.
        JsonObject answer = pedeAfastamento("12/12/2026", "11/12/2026");
        assertTrue(answer.get("errorMsg").getAsString().contains("Data de Inicio posterior a Data Fim"), answer.toString());
    }

    @Test
    void simulatedPayrollIsShownAsAudit() throws Throwable {
        // The simulated payroll lives in the TESTE tables: an August 2026 base with net 2700, paid
        // 05/09/2026, and one salary event. getAuditorias answers the payment date as dd/MM/yyyy.
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, IMPHOLLERIT, UNIDADE, BASELIQUIDO) VALUES (8504, 'Salario Simulado 8504', 1, 'S', 'D', 'S')");
        update("INSERT INTO TFPBASTESTE (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, SALBASE, SALBRUTO, SALLIQ, DIASTRAB, DTPAGAMENTO)"
                + " VALUES (8500, 1, DATE '2026-08-01', 'N', 3000, 3000, 2700, 30, DATE '2026-09-05')");
        update("INSERT INTO TFPFOLTESTE (REFERENCIA, CODEMP, CODFUNC, TIPFOLHA, CODEVENTO, SEQUENCIA, VLREVENTO, INDICE, TIPEVENTO, UNIDADE, DIGITADO)"
                + " VALUES (DATE '2026-08-01', 8500, 1, 'N', 8504, 1, 3000, 30, 1, 'D', 'N')");
        JsonObject auditoria = portal("getAuditorias", "\"CODEMP\": 8500, \"CODFUNC\": 1, \"REFERENCIA\": \"01/08/2026\", \"TIPFOLHA\": \"N\"")
                .getAsJsonObject("auditoria");
        assertEquals("05/09/2026", auditoria.get("DTPAGTO").getAsString(), auditoria.toString());
        assertEquals(2700, auditoria.get("SALLIQ").getAsInt());
        assertEquals("Salario Simulado 8504", auditoria.getAsJsonArray("EVENTOS").get(0).getAsJsonObject().get("DESC").getAsString());
    }

    @Test
    void workingHoursChangeListsPeriodsAndEmployees() throws Throwable {
        // Searching by employee name finds empregada's workload period, starting 01/03/2020.
        JsonArray datas = portal("getDatasExistentes", "\"jsonInfo\": {\"pesquisaValue\": \"Ana Portal\", \"pesquisaFields\": [{\"field\": \"NOMEFUNC\", \"type\": \"S\"}]}")
                .getAsJsonArray("datas");
        assertEquals("01/03/2020", datas.get(0).getAsJsonObject().get("DTINI").getAsString(), datas.toString());
        // Company 8502 gets an employee on workload 8500 through TFPFHO. The list for a change
        // from 01/02/2027 returns that employee with the workload's description.
        EmpresaFuncionarioData.empresa(8502);
        EmpresaFuncionarioData.funcionario(8502, "Davi Jornada", "85020000001", "davi@exemplo.com");
        update("INSERT INTO TFPFHO (CODEMP, CODFUNC, DHALTER, CODCARGAHOR) VALUES (8502, 1, DATE '2020-03-01', 8500)");
        JsonArray funcionarios = portal("getFuncionariosAlteracaoCargaHoraria", "\"CODEMP\": 8502, \"CODFUNC\": 1, \"DTINI\": \"01/02/2027\", \"jsonInfo\": {}, \"FUNCS\": []")
                .getAsJsonArray("funcionarios");
        assertEquals(1, funcionarios.size(), funcionarios.toString());
        assertEquals("Jornada 8500", funcionarios.get(0).getAsJsonObject().get("DESCRCARGAHOR").getAsString());
    }

    @Test
    void leaderEvaluatesAnEmployeeInACycle() throws Throwable {
        // User 8505 is evaluated by 8500 in cycle 1 of 2026, 01/01 to 30/06, on criterion 8500.
        // NOTA is sent as the text "4" and read back as the number 4.
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (8505, 'BRUNO 8505')");
        update("INSERT INTO AD_TFPCICLODET (REF, CICLO, PERINI, PERFIN) VALUES (2026, 1, DATE '2026-01-01', DATE '2026-06-30')");
        update("INSERT INTO AD_TFPCVC (NRO, CRITERIO, DESCRICAO) VALUES (8500, 'Pontualidade', 'Chega no horario')");
        JsonObject salva = portal("salvarAvaliacao", "\"REF\": 2026, \"CICLO\": 1, \"AVALIADOR\": 8500, \"AVALIADO\": 8505, \"STATUS\": \"A\","
                + " \"AVALIACOES\": [{\"CRITERIO\": 8500, \"NOTA\": \"4\", \"COMENTARIO\": \"Bom\"}]");
        assertFalse(salva.get("error").getAsBoolean(), salva.toString());

        // Years and cycles come from the saved evaluation. perFin is answered as Timestamp text.
        assertEquals("[{\"ano\":2026}]", portal("getSerapacaoAno", "\"codUsu\": 8500").getAsJsonArray("anos").toString());
        JsonObject ciclo = portal("getSeparacaoCiclosAno", "\"codUsu\": 8500, \"ano\": 2026").getAsJsonArray("result").get(0).getAsJsonObject();
        assertEquals("2026-06-30 00:00:00.0", ciclo.get("perFin").getAsString(), ciclo.toString());
        JsonObject avaliado = portal("getListaUsuariosAvalCiclo", "\"codUsu\": 8500, \"ano\": 2026, \"ciclo\": 1, \"usarImagem\": false")
                .getAsJsonArray("result").get(0).getAsJsonObject();
        assertEquals("BRUNO 8505", avaliado.get("nomeUsu").getAsString(), avaliado.toString());
        JsonObject criterio = portal("getListaCriteriosAval", "\"codUsu\": 8500, \"ano\": 2026, \"ciclo\": 1, \"avaliado\": 8505")
                .getAsJsonArray("result").get(0).getAsJsonObject();
        assertEquals(4, criterio.get("nota").getAsInt(), criterio.toString());
        assertEquals("Pontualidade", criterio.get("tituloCriterio").getAsString());
    }

    @Test
    void evaluationWithoutYearGetsTheErrorAnswer() throws Throwable {
        // Without REF the save is refused with a message naming the missing field.
        JsonObject answer = portal("salvarAvaliacao", "\"CICLO\": 1, \"AVALIADOR\": 8500, \"AVALIADO\": 8505, \"STATUS\": \"A\", \"AVALIACOES\": []");
        assertTrue(answer.get("errorMsg").getAsString().contains("REF não informado."), answer.toString());
    }

    @Test
    void colleaguesAndBirthdaysOfACompany() throws Throwable {
        // Company 8501 has one employee, listed with the job description and a punch count of 0.
        // The same employee appears among the birthdays with a DT_ANIV ending in 0201.
        EmpresaFuncionarioData.empresa(8501);
        EmpresaFuncionarioData.funcionario(8501, "Caio Presenca", "85010000001", "caio@exemplo.com");
        JsonObject colega = portal("getFuncionarios", "\"CODEMP\": 8501, \"jsonInfo\": {}").getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals("Caio Presenca", colega.get("NOMEFUNC").getAsString(), colega.toString());
        assertEquals("Analista 8501", colega.get("DESCRCARGO").getAsString());
        assertEquals(0, colega.get("totalBatidas").getAsInt());

        JsonObject aniversario = portal("getAniversariantes", "\"CODEMP\": 8501").getAsJsonArray("aniversariantes").get(0).getAsJsonObject();
        assertEquals("Caio Presenca", aniversario.get("NOMEFUNC").getAsString(), aniversario.toString());
        assertTrue(aniversario.get("DT_ANIV").getAsString().endsWith("0201"));
    }

    @Test
    void postalCodeIsFoundInTheLocalRecords() throws Throwable {
        // A local CEP row points at empregada's street, district and city. The state's description
        // comes through the city's UF.
        update("INSERT INTO TSICEP (CEP, CODEND, CODBAI, CODCID) VALUES ('85000001', 8500, 8500, 8500)");
        JsonObject endereco = portal("getRegistrosLocaisPorCep", "\"cep\": \"85000001\"").getAsJsonArray("enderecos").get(0).getAsJsonObject();
        assertEquals("Rua Portal 8500", endereco.get("descEnd").getAsString(), endereco.toString());
        assertEquals("Estado Portal 8500", endereco.get("descUf").getAsString());

        // local records first, then the postal service (only when the lookup is switched on)
        update("INSERT INTO TSIPAR (CHAVE, TIPO, INTEIRO, CODUSU) VALUES ('mge.core.tipo.consulta.automatica.cep', 'I', 2, 0)");
        // Lookup type 2 is set and removed in finally. obterDadosDoCep goes through run, whose raw
        // XML response is checked for the district and city attributes. The CEP is sent as
        // 85000-001 and still finds the stored 85000001.
        try {
            String xml = run("service", "PortalRhMaisSP.obterDadosDoCep", "{" + sessao + ", \"cep\": \"85000-001\"}").get("responseBodyXml").getAsString();
            assertTrue(xml.contains("nomeBai=\"Bairro Portal 8500\"") && xml.contains("nomeCid=\"Cidade Portal 8500\""), xml);
        } finally {
            update("DELETE FROM TSIPAR WHERE CHAVE = 'mge.core.tipo.consulta.automatica.cep'");
        }
    }

    @Test
    void postalCodeSearchWithoutCodeGetsTheErrorAnswer() throws Throwable {
        // With no cep member at all, the lookup answers a fixed failure message.
        JsonObject answer = portal("getRegistrosLocaisPorCep", "");
        assertEquals("Falha ao buscar endereços.<br><br> Motivo: Informe um CEP para buscar endereços!", answer.get("errorMsg").getAsString());
    }

    /** A report listing the employee's name, its parameters named with the prefix (CODEMP, CODFUNC). */
    private static byte[] ficha(int nurfe, String prefixo) {
        // With prefix "P" the parameters are PCODEMP and PCODFUNC. The query uses them through
        // $P{...}, and the one text field prints "Ficha de " followed by NOMEFUNC. The JRXML is
        // returned as UTF-8 bytes.
        return ("<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\" name=\"ficha" + nurfe + "\""
                + " pageWidth=\"595\" pageHeight=\"842\" columnWidth=\"555\" leftMargin=\"20\" rightMargin=\"20\" topMargin=\"20\" bottomMargin=\"20\">"
                + "<parameter name=\"" + prefixo + "CODEMP\" class=\"java.math.BigDecimal\"/><parameter name=\"" + prefixo + "CODFUNC\" class=\"java.math.BigDecimal\"/>"
                + "<queryString><![CDATA[SELECT NOMEFUNC FROM TFPFUN WHERE CODEMP = $P{" + prefixo + "CODEMP} AND CODFUNC = $P{" + prefixo + "CODFUNC}]]></queryString>"
                + "<field name=\"NOMEFUNC\" class=\"java.lang.String\"/><detail><band height=\"20\"><textField>"
                + "<reportElement x=\"0\" y=\"0\" width=\"555\" height=\"20\"/>"
                + "<textFieldExpression><![CDATA[\"Ficha de \" + $F{NOMEFUNC}]]></textFieldExpression></textField></band></detail></jasperReport>")
                .getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Stores the report nurfe and points the report parameters (name, type, value) at it; answers the parameters' keys. */
    private static String relatorio(int nurfe, String prefixo, String[][] parametros) throws Exception {
        // Stores the report header in TSIRFE and the JRXML as file 1 in TSIRFA. FPPASTAPADRAO
        // points at a new temporary folder with a trailing separator.
        update("INSERT INTO TSIRFE (NURFE, DESCRICAO) VALUES (:N, :D)", "N", nurfe, "D", "Ficha " + nurfe);
        update("INSERT INTO TSIRFA (NURFE, SEQUENCIA, NOME, ARQUIVOBIN) VALUES (:N, 1, :A, :BIN)", "N", nurfe, "A", "ficha" + nurfe + ".jrxml", "BIN", ficha(nurfe, prefixo));
        java.nio.file.Path pasta = java.nio.file.Files.createTempDirectory("relatorios");
        update("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) VALUES ('FPPASTAPADRAO', 0, 'T', :P)", "P", pasta + java.io.File.separator);
        StringBuilder chaves = new StringBuilder("'FPPASTAPADRAO'");
        // Each parameter is stored with TEXTO when its type is T and INTEIRO when it is I, the
        // other column null. For example, type T with 8500F stores TEXTO 8500F; the keys come back
        // as "'FPPASTAPADRAO', 'FPRELATFUNC', ..." for an IN list.
        for (String[] p : parametros) {
            update("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO, INTEIRO) VALUES (:C, 0, :T, :X, :I)", "C", p[0], "T", p[1],
                    "X", "T".equals(p[1]) ? p[2] : null, "I", "I".equals(p[1]) ? new java.math.BigDecimal(p[2]) : null);
            chaves.append(", '").append(p[0]).append("'");
        }
        return chaves.toString();
    }

    /**
     * Strips the data URL prefix, decodes the Base64, loads the PDF with PDFBox and returns its
     * text. The document is closed in finally even when extraction fails.
     */
    private static String texto(String pdf) throws Exception {
        org.apache.pdfbox.pdmodel.PDDocument doc = org.apache.pdfbox.pdmodel.PDDocument.load(new java.io.ByteArrayInputStream(
                java.util.Base64.getDecoder().decode(pdf.replace("data:application/pdf;base64,", ""))));
        try {
            return new org.apache.pdfbox.util.PDFTextStripper().getText(doc);
        } finally {
            doc.close();
        }
    }

    @Test
    void employeeReportsAndIncomeStatementAreRendered() throws Throwable {
        // An income statement row for 2025 is added. The report parameters are set, each PDF is
        // checked for the employee's name, and the keys are deleted in finally.
        update("INSERT INTO TFPCOMPREND (CODEMP, CODFUNC, CPF, ANOBASE) VALUES (8500, 1, :CPF, 2025)", "CPF", CPF);
        String chaves = relatorio(8500, "", new String[][] {{"FPRELATFUNC", "T", "8500F"}, {"FPRELATCOMPREND", "I", "8500"}});
        try {
            assertEquals("[{\"NURFE\":8500,\"DESCRICAO\":\"Ficha 8500\"}]", portal("getRelatoriosFunc", "").getAsJsonArray("relatorios").toString());
            String ficha = portal("getRelatorioFun", "\"NURFE\": \"8500\", \"CODEMP\": \"8500\", \"CODFUNC\": \"1\", \"REFERENCIA\": \"01/10/2026\"").get("pdf").getAsString();
            assertTrue(texto(ficha).contains("Ficha de Ana Portal"));
            String documento = portal("getDocumentData", "\"docParameter\": \"8500\", \"params\": {\"CODEMP\": 8500, \"CODFUNC\": 1}").get("pdf").getAsString();
            assertTrue(texto(documento).contains("Ficha de Ana Portal"));

            assertEquals("[{\"value\":2025,\"data\":2025}]", portal("getAnosComInfoRendimentos", "").getAsJsonArray("anosComInfoRendimentos").toString());
            JsonObject informe = portal("downloadInfoRendimentos", "\"anoBase\": 2025").getAsJsonObject("informe");
            assertTrue(texto(informe.get("DOCUMENTO").getAsString()).contains("Ficha de Ana Portal"), informe.get("FILENAME").toString());
        } finally {
            update("DELETE FROM TSIPAR WHERE CHAVE IN (" + chaves + ")");
        }
    }

    @Test
    void reportWithoutDocumentParameterGetsTheErrorAnswer() throws Throwable {
        // Without docParameter the report is refused.
        JsonObject answer = portal("getDocumentData", "\"params\": {}");
        assertTrue(answer.get("errorMsg").getAsString().contains("Parâmetro não informado ao executar relatório."), answer.toString());
    }

    /**
     * Overtime for 15/12/2026 with qtdMaxima 02:30, stored as 2 × 60 + 30 = 150 minutes.
     */
    private static JsonObject pedeHorasExtras() throws Throwable {
        return portal("createReqHorasExtras", "\"obs\": \"Fechamento\", \"impacto\": 1, \"HORASEXTRAS\": {\"codEmp\": 8500, \"codFunc\": 1,"
                + " \"dataHoraExtra\": \"15/12/2026\", \"qtdMaxima\": \"02:30\", \"motivo\": \"Fechamento do mes\"}");
    }

    @Test
    void overtimeIsRequestedOnceADayWhenTheCompanyAllowsIt() throws Throwable {
        // With PERMHORASEXTRAS enabled the first request is stored and a second for the same day
        // is refused. The setting is removed in finally; the next test shows the refusal when it
        // is absent.
        update("INSERT INTO TFPPONCONFIG (CHAVE, JSON) VALUES ('PERMHORASEXTRAS', '{\"habilitar\": true}')");
        try {
            assertFalse(pedeHorasExtras().get("error").getAsBoolean());
            assertEquals(150, ((Number) query("SELECT QTDMINUTOS FROM TFPREQHORAEXTRA WHERE CODEMP = 8500 AND STATUS = 'P'").get(0).get("QTDMINUTOS")).intValue());
            assertTrue(pedeHorasExtras().get("errorMsg").getAsString().contains("já possui solicitação de Horas Extras"));
        } finally {
            update("DELETE FROM TFPPONCONFIG WHERE CHAVE = 'PERMHORASEXTRAS'");
        }
    }

    @Test
    void overtimeWhileTheCompanyForbidsItGetsTheErrorAnswer() throws Throwable {
        assertTrue(pedeHorasExtras().get("errorMsg").getAsString().startsWith("O parâmetro da empresa PERMHORASEXTRAS está desligado."));
    }

    @Test
    void openPositionsOfThePartnersAreListed() throws Throwable {
        // Creates a partner through VagasSP and ties vacancy 8500 to its generated CODINTCONFIG.
        // The listing groups vacancies by partner, so the loop looks for this partner's group and
        // fails if it never appears.
        service("VagasSP.criarNovoParceiros", "{\"nome\": \"Recrutadora 8500\", \"token\": \"t8500\", \"propriedades\": []}");
        Object parceiro = query("SELECT CODINTCONFIG FROM TFPINTCONFIG WHERE PARCEIRO = 'Recrutadora 8500'").get(0).get("CODINTCONFIG");
        update("INSERT INTO TFPINTVAGAS (CODINTVAGAS, CODVAGA, NOME, DESCRICAO, UFVAGA, NUMVAGAS, STATUS, CODPARCEIRO)"
                + " VALUES (8500, '8500', 'Analista de RH 8500', 'Vaga interna', 'PX', 2, 'P', :P)", "P", parceiro);
        for (com.google.gson.JsonElement grupo : portal("obterListaDeVagasIntegracao", "").getAsJsonArray("vagas")) {
            if (grupo.getAsJsonObject().get("codigo").getAsInt() == ((Number) parceiro).intValue()) {
                JsonObject vaga = grupo.getAsJsonObject().getAsJsonArray("vagas").get(0).getAsJsonObject();
                assertEquals("Recrutadora 8500", grupo.getAsJsonObject().get("parceiro").getAsString());
                assertEquals("Analista de RH 8500", vaga.get("nome").getAsString(), vaga.toString());
                assertEquals(2, vaga.get("numeroDeVagas").getAsInt());
                return;
            }
        }
        throw new AssertionError("vaga 8500 não listada");
    }

    @Test
    void chatAssistantIsAskedWithTheEmployeesCredentials() throws Throwable {
        // The handler runs on the server's thread, so the body and the Credentials header go into
        // a two-slot array read after the call. Port 0 picks a free port, passed on through
        // pes.lambda.url.
        String[] pedido = new String[2];
        com.sun.net.httpserver.HttpServer chat = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("localhost", 0), 0);
        chat.createContext("/ChatMain", exchange -> {
            pedido[0] = new String(exchange.getRequestBody().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            pedido[1] = exchange.getRequestHeaders().getFirst("Credentials");
            byte[] resposta = "{\"text\": \"Suas férias começam em janeiro\"}".getBytes(java.nio.charset.StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, resposta.length);
            exchange.getResponseBody().write(resposta);
            exchange.close();
        });
        chat.start();
        String antes = System.getProperty("pes.lambda.url");
        System.setProperty("pes.lambda.url", "http://localhost:" + chat.getAddress().getPort());
        try {
            JsonObject resposta = service("PortalRhMaisSP.callFolinha", "{\"text\": \"Quando saem minhas FERIAS?\", \"codemp\": 8500, \"codfunc\": 1}");
            assertEquals("Suas férias começam em janeiro", resposta.get("text").getAsString(), resposta.toString());
        } finally {
            if (antes == null) {
                System.clearProperty("pes.lambda.url");
            } else {
                System.setProperty("pes.lambda.url", antes);
            }
            chat.stop(0);
        }
        // The text reaches the assistant lower-cased and without the question mark, so "Quando
        // saem minhas FERIAS?" becomes "quando saem minhas ferias". The credentials carry UserId
        // 8500 and IsLeader false.
        assertEquals("quando saem minhas ferias", com.google.gson.JsonParser.parseString(pedido[0]).getAsJsonObject().get("text").getAsString());
        JsonObject credenciais = com.google.gson.JsonParser.parseString(pedido[1]).getAsJsonObject();
        assertEquals(8500, credenciais.get("UserId").getAsInt(), pedido[1]);
        assertFalse(credenciais.get("IsLeader").getAsBoolean());
    }

    @Test
    void changeOfRegistrationDataIsRequested() throws Throwable {
        // A name and a civil status change give two TFPACD rows linked through TFPREQ type 'C'.
        // Ordered by ID, the name comes first with its old value, then ESTADOCIVIL.
        JsonObject pedido = portal("requisitarAlteracaoInfosUsuario", "\"obs\": \"Casei\", \"impacto\": 0, \"anexosNome\": [], \"anexosEscolaridade\": [],"
                + " \"anexosEstadoCivil\": [], \"anexosEndereco\": [], \"ajustes\": {\"nome\": \"Ana Portal Souza\", \"estadoCivil\": 2}, \"endereco\": {}");
        assertFalse(pedido.get("error").getAsBoolean(), pedido.toString());
        java.util.List<java.util.Map<String, Object>> campos = query("SELECT A.CAMPO, A.VALOR, A.VALORANTIGO FROM TFPACD A"
                + " JOIN TFPREQ R ON R.ORIGEMID = A.ID AND R.ORIGEMTIPO = 'C' WHERE A.CODEMP = 8500 ORDER BY A.ID");
        assertEquals(2, campos.size(), campos.toString());
        assertEquals("Ana Portal Souza", campos.get(0).get("VALOR"));
        assertEquals("Ana Portal", campos.get(0).get("VALORANTIGO"));
        assertEquals("ESTADOCIVIL", campos.get(1).get("CAMPO"));
    }

    @Test
    void salaryAverageAnalysisBySex() throws Throwable {
        // Analysis 3 is merged in by CODANA. Company 8503 gets three employees with October 2026
        // bases: the women average (3000 + 5000) / 2 = 4000 with quantity 2, and the man 2000.
        update("MERGE INTO TFPANA (CODANA, NOMEANALISE, DETALHEANALISE, CHARTTYPE, SCORE, SEQUENCIA) KEY (CODANA) VALUES (3, 'Média salarial', 'Sexo', 'C', 1, 0)");
        Object[][] funcs = {{1, "F", 3000}, {2, "M", 2000}, {3, "F", 5000}};
        for (Object[] f : funcs) {
            update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SEXO, SITUACAO) VALUES (8503, :F, :N, :S, 1)", "F", f[0], "N", "Func 8503-" + f[0], "S", f[1]);
            update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, SALBASE) VALUES (8503, :F, DATE '2026-10-01', 'N', :SAL)", "F", f[0], "SAL", f[2]);
        }
        JsonArray dados = portal("getAnalises", "\"ID\": [3], \"CODEMP\": \"8503\", \"REFERENCIA\": \"01/10/2026\", \"TIPFOLHA\": \"N\"")
                .getAsJsonArray("analises").get(0).getAsJsonObject().getAsJsonObject("chartData").getAsJsonArray("data");
        JsonObject feminino = dados.get(0).getAsJsonObject();
        assertEquals("Feminino", feminino.get("label").getAsString(), dados.toString());
        assertEquals(4000, feminino.getAsJsonArray("values").get(0).getAsJsonObject().get("value").getAsInt());
        assertEquals(2, feminino.get("quantity").getAsInt());
        assertEquals(2000, dados.get(1).getAsJsonObject().getAsJsonArray("values").get(0).getAsJsonObject().get("value").getAsInt());
    }

    @Test
    void payslipAndIncomeStatementAreMailedToTheEmployee() throws Throwable {
        // Report 8501 uses prefix "P" and serves as FPRELATHOLERITE. The payslip mail goes to the
        // employee with a PDF part, and the parameters are deleted before report 8502 is set up as
        // FPRELATCOMPREND.
        String chaves = relatorio(8501, "P", new String[][] {{"FPRELATHOLERITE", "I", "8501"}});
        try {
            MimeMessage holerite = EmpresaFuncionarioData.comEmail(8501, () -> {
                JsonObject enviado = portal("envioHoleriteEmail", "\"referenciaCompleta\": \"01/10/2026\", \"tipFolha\": \"N\"");
                assertEquals("ana@exemplo.com", enviado.get("email").getAsString(), enviado.toString());
            });
            assertEquals("ana@exemplo.com", holerite.getAllRecipients()[0].toString());
            assertTrue(anexos(holerite).contains("application/pdf"), anexos(holerite));
        } finally {
            update("DELETE FROM TSIPAR WHERE CHAVE IN (" + chaves + ")");
        }

        // The 2025 income statement mail is checked the same way, again with the employee's
        // address and a PDF part.
        chaves = relatorio(8502, "", new String[][] {{"FPRELATCOMPREND", "I", "8502"}});
        try {
            MimeMessage informe = EmpresaFuncionarioData.comEmail(8502, () -> {
                JsonObject enviado = portal("enviarComprovanteRendimentos", "\"anoBase\": 2025");
                assertFalse(enviado.get("error").getAsBoolean(), enviado.toString());
            });
            assertEquals("ana@exemplo.com", informe.getAllRecipients()[0].toString());
            assertTrue(anexos(informe).contains("application/pdf"), anexos(informe));
        } finally {
            update("DELETE FROM TSIPAR WHERE CHAVE IN (" + chaves + ")");
        }
    }

    /** The content types of the mail's parts. */
    private static String anexos(MimeMessage email) throws Exception {
        // Casts the content to Multipart, so the mail must have parts. Each part's content type is
        // appended, followed by "; ".
        StringBuilder tipos = new StringBuilder();
        javax.mail.Multipart partes = (javax.mail.Multipart) email.getContent();
        for (int i = 0; i < partes.getCount(); i++) {
            tipos.append(partes.getBodyPart(i).getContentType()).append("; ");
        }
        return tipos.toString();
    }

    @Test
    void serverDateAndVacationSaleLimitAreAnswered() throws Throwable {
        String agora = portal("getSystemDate", "").get("sysdate").getAsString();
        // Only the first 10 characters are compared, the date as dd/MM/yyyy.
        assertEquals(new java.text.SimpleDateFormat("dd/MM/yyyy").format(new java.util.Date()), agora.substring(0, 10), agora);
        // FPABONOLIMITADO switched on makes checkLimitacaoAbono answer true; it is removed in
        // finally.
        update("MERGE INTO TSIPAR (CHAVE, TIPO, LOGICO, CODUSU) KEY (CHAVE, CODUSU) VALUES ('FPABONOLIMITADO', 'L', 'S', 0)");
        try {
            assertTrue(portal("checkLimitacaoAbono", "").get("limita").getAsBoolean());
        } finally {
            update("DELETE FROM TSIPAR WHERE CHAVE = 'FPABONOLIMITADO'");
        }
    }

    @Test
    void temporaryWorkloadChangeIsRequestedForTheSignedInEmployee() throws Throwable {
        // Type 'G' asks for workload 8500 for employee 1 from 01/12 to 31/12/2026. The reqId in
        // the answer finds the TFPREQPONTCF row, whose DTFIM is midnight of 31/12/2026.
        JsonObject pedido = portal("createNewRequest", "\"TYPE\": \"G\", \"CODUSU\": 8500, \"CODEMP\": 8500, \"TIPTROCA\": 1, \"DTINI\": \"01/12/2026\","
                + " \"DTFIM\": \"31/12/2026\", \"CODCARGAHOR\": 8500, \"OBSERVACAO\": \"Plantao\", \"FUNCS\": {\"CODFUNC\": 1, \"CODCARGAHOR\": 8500}");
        assertFalse(pedido.get("error").getAsBoolean(), pedido.toString());
        java.util.Map<String, Object> troca = query("SELECT T.CODFUNC, T.OBSERVACAO, T.DTFIM FROM TFPREQPONTCF T JOIN TFPREQ R ON R.ORIGEMID = T.ID AND R.ORIGEMTIPO = 'G'"
                + " WHERE R.ID = :ID", "ID", pedido.get("reqId").getAsInt()).get(0);
        assertEquals(1, ((Number) troca.get("CODFUNC")).intValue(), troca.toString());
        assertEquals("Plantao", troca.get("OBSERVACAO"));
        assertEquals(java.sql.Timestamp.valueOf("2026-12-31 00:00:00"), troca.get("DTFIM"));
    }

    @Test
    void chatSearchesAnEntityWithAQuery() throws Throwable {
        // searchEntity runs a SQL text with named parameters, each given with its value and type,
        // and is called without a session. The result rows keep the column names.
        JsonArray linhas = service("PortalRhMaisSP.searchEntity", "{\"searchEntity\": {\"manual_query\": \"SELECT CODEMP, CODFUNC, NOMEFUNC FROM TFPFUN WHERE CPF = :CPF\","
                + " \"manual_query_parameters\": [{\"param\": \"CPF\", \"value\": \"" + CPF + "\", \"type\": \"VARCHAR2\"}]}}").getAsJsonArray("result");
        assertEquals("[{\"CODEMP\":8500,\"CODFUNC\":1,\"NOMEFUNC\":\"Ana Portal\"}]", linhas.toString());
    }

    /** Yesterday's odd punch is the employee's time-keeping pending item of the running period. */
    @Test
    void oddPunchOfYesterdayIsAPendingItem() throws Throwable {
        EmpresaFuncionarioData.empresa(8510);
        EmpresaFuncionarioData.funcionario(8510, "Bia Pendente", "85100000001", "bia@exemplo.com");
        // Company 8510 records punches through the portal and has an 08:00–17:00 workload on all
        // seven DIASEM values, so yesterday is a working day whatever its weekday.
        update("UPDATE TFPEMP SET PORTALAPONTO = 'S' WHERE CODEMP = 8510");
        update("INSERT INTO TFPCGH (CODCARGAHOR, DESCRCARGAHOR, ESCALONAR) VALUES (8510, 'Jornada 8510', 'N')");
        for (int dia = 1; dia <= 7; dia++) {
            update("INSERT INTO TFPHOR (CODCARGAHOR, DIASEM, TURNO, ENTRADA, SAIDA) VALUES (8510, :D, 1, 800, 1700)", "D", dia);
        }
        update("INSERT INTO TFPFHO (CODEMP, CODFUNC, DHALTER, CODCARGAHOR) VALUES (8510, 1, DATE '2020-03-01', 8510)");
        // the period runs from the closing day up to today (exclusive): yesterday is inside it with closing day 1, or 2 on the 1st
        int fechamento = java.time.LocalDate.now().getDayOfMonth() == 1 ? 2 : 1;
        update("UPDATE TFPFUN SET DIAAPURAPONTO = :D WHERE CODEMP = 8510", "D", fechamento);
        update("UPDATE TFPEMP SET DIAAPURAPONTO = :D WHERE CODEMP = 8510", "D", fechamento);
        // Yesterday has one 08:00 punch and a time record with only ENTRADA1. That odd count makes
        // it the single pending item.
        update("INSERT INTO TFPAFDT (CODEMP, CODFUNC, DTMOV, HORA) VALUES (8510, 1, CURRENT_DATE - 1, 800)");
        update("INSERT INTO TFPRPO (CODEMP, CODFUNC, DTMOV, ENTRADA1) VALUES (8510, 1, CURRENT_DATE - 1, 800)");
        JsonObject resposta = service("PortalRhMaisSP.getPendenciasPonto", "{" + EmpresaFuncionarioData.sessao("85100000001") + ", \"codEmp\": 8510, \"codFunc\": 1}");
        assertFalse(resposta.get("error").getAsBoolean(), resposta.toString());
        JsonArray pendencias = resposta.getAsJsonArray("pendencias");
        assertEquals(1, pendencias.size(), resposta.toString());
        assertTrue(pendencias.get(0).getAsJsonObject().get("ehBatidaImpar").getAsBoolean(), resposta.toString());
    }
}
