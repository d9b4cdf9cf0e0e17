/*
 * Exercises the vacation services in both of the forms they accept: XML request bodies sent
 * through run, and JSON bodies sent through service. Small helpers seed a company, an employee and
 * open acquisition periods in TFPFER, sometimes with a pending request in TFPSFE. Each test then
 * drives one flow and reads the tables back: computing the return date and balance, refusing a
 * split when the company forbids it, splitting and approving a schedule, a leader moving,
 * approving and refusing a request, the timeline lanes, and the screen configuration lookup. Every
 * test uses its own company code, so their rows do not overlap.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.comoUsuario;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.run;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FeriasSPTest {

    /**
     * The whole param string becomes the attributes of one <param/> element. The test then reads
     * the service's XML answer from the responseBodyXml field.
     */
    private static String xml(String method, String param) throws Throwable {
        return run("service", "FeriasSP." + method, "<requestBody><param " + param + "/></requestBody>").get("responseBodyXml").getAsString();
    }

    /**
     * Seeds one employee with a 30-day period for the year 2025, planned to start on 2026-03-02.
     * The fraciona flag, 'S' or 'N', sets whether the company allows vacations to be split.
     */
    private static void empregadoComProgramacao(int codEmp, String fraciona) throws Exception {
        update("INSERT INTO TFPEMP (CODEMP, PERMFRACIONARFER) VALUES (:E, :F)", "E", codEmp, "F", fraciona);
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM) VALUES (:E, 1, 'Ana', DATE '2025-01-01')", "E", codEmp);
        update("INSERT INTO TFPFER (CODEMP, CODFUNC, DTINIAQUI, SEQUENCIA, DTFINAQUI, NUMDIASFER, DTPREVISTA) "
                + "VALUES (:E, 1, DATE '2025-01-01', 1, DATE '2025-12-31', 30, DATE '2026-03-02')", "E", codEmp);
    }

    /**
     * This asks for 10 of the 30 days starting 02/03/2026, with no abono. Since 10 is less than
     * the full balance, it counts as a split.
     */
    private static final String PEDIDO = "CODFUNC=\"1\" DTINIAQUI=\"01/01/2025\" SEQUENCIA=\"1\" DIASSOLICITADOS=\"10\" ABONO=\"0\""
            + " DTSAIDA=\"02/03/2026\" modifyDtRetorno=\"false\"";

    @Test
    void scheduleIsListedAndTenDaysLeaveReturnsTenDaysLater() throws Throwable {
        empregadoComProgramacao(9490, "S");
        assertTrue(xml("getProgramcaoFerias", "CODEMP=\"9490\" CODFUNC=\"1\"").contains("qtdDias=\"30\" dtPrevista=\"02/03/2026\""));

        String info = xml("getInfoFerias", "CODEMP=\"9490\" " + PEDIDO);
        // 2 March plus 10 days gives a return on 12 March. The balance is still reported as 30,
        // because asking for information saves nothing.
        assertTrue(info.contains("dtRetorno=\"12/03/2026\""), info);
        assertTrue(info.contains("saldo=\"30\""), info);
    }

    @Test
    void splitLeaveWhereTheCompanyForbidsItGetsTheErrorAnswer() throws Throwable {
        empregadoComProgramacao(9491, "N");
        // The service failure reaches the test as a thrown exception, not as an error field. The
        // message text has a double space, which must match exactly.
        Throwable e = assertThrows(Throwable.class, () -> xml("getInfoFerias", "CODEMP=\"9491\" " + PEDIDO));
        assertTrue(e.getMessage().contains("Não é  permitido fracionar as férias"), e.getMessage());
    }

    /**
     * Unlike xml, this takes a full inner XML body. It returns an empty string when the answer has
     * no responseBodyXml, which lets calls that answer nothing be made and checked.
     */
    private static String pedido(String method, String xml) throws Throwable {
        JsonObject answer = run("service", "FeriasSP." + method, "<requestBody>" + xml + "</requestBody>");
        return answer.has("responseBodyXml") ? answer.get("responseBodyXml").getAsString() : "";
    }

    /**
     * Inserts only the TFPFER period, as sequence 1 with 30 days and nothing yet requested. No
     * company or employee row is created here.
     */
    private static void programacao(int codEmp, int codFunc, String dtIniAqui, String dtFinAqui, String dtPrevista) throws Exception {
        update("INSERT INTO TFPFER (CODEMP, CODFUNC, DTINIAQUI, SEQUENCIA, DTFINAQUI, NUMDIASFER, DTPREVISTA, ATUALFERGOZ, QTDDIASSOLFERIAS, ABONOPEC)"
                + " VALUES (:E, :F, :I, 1, :FIM, 30, :P, 'N', 0, 0)", "E", codEmp, "F", codFunc, "I", java.sql.Date.valueOf(dtIniAqui),
                "FIM", java.sql.Date.valueOf(dtFinAqui), "P", java.sql.Date.valueOf(dtPrevista));
    }

    @Test
    void scheduleIsSplitApprovedUnapprovedAndUnmarked() throws Throwable {
        programacao(9606, 1, "2025-01-02", "2026-01-01", "2026-03-02");
        programacao(9606, 1, "2026-01-02", "2027-01-01", "2027-03-02");
        // With two open periods for the same employee, the service reports that they can be
        // grouped.
        assertTrue(pedido("verificaAgrupamento", "<solicitacao codEmp=\"9606\" codFunc=\"1\"/>").contains("hasAgrupamento=\"true\""));
        pedido("salvaAgendamento", "<solicitacao dataIni=\"02/03/2026\" qtdDias=\"20\" abono=\"0\" decimoTerceiro=\"N\" codEmp=\"9606\" codFunc=\"1\""
                + " agrupar=\"N\" saldo=\"30\" nuSolicit=\"1\" dtIniAqui=\"02/01/2025\" aprovar=\"true\"/>");
        String chave = "SELECT NUMDIASFER, APROVADO FROM TFPFER WHERE CODEMP = 9606 AND CODFUNC = 1 ORDER BY DTINIAQUI";
        List<Map<String, Object>> linhas = query(chave);
        // Scheduling 20 of the first period's 30 days splits it: row 0 holds the approved 20 days,
        // row 1 the remaining 10, and the 2026 period makes the third row.
        assertEquals(3, linhas.size());
        assertEquals(20, ((Number) linhas.get(0).get("NUMDIASFER")).intValue());
        assertEquals("S", linhas.get(0).get("APROVADO"));
        assertEquals(10, ((Number) linhas.get(1).get("NUMDIASFER")).intValue());
        pedido("cancelaAprovacao", "<desaprova dtIniAqui=\"02/01/2025\" codEmp=\"9606\" codFunc=\"1\" sequencia=\"1\"/>");
        assertEquals("N", query(chave).get(0).get("APROVADO"));
        // Approval is forced back on by hand so that desmarcarAgendamento is shown to clear it by
        // itself, not merely to keep the 'N' set by cancelaAprovacao.
        update("UPDATE TFPFER SET APROVADO = 'S' WHERE CODEMP = 9606 AND CODFUNC = 1 AND DTINIAQUI = DATE '2025-01-02'");
        pedido("desmarcarAgendamento", "<solicitacao dtIniAqui=\"02/01/2025\" codEmp=\"9606\" codFunc=\"1\"/>");
        assertEquals("N", query(chave).get(0).get("APROVADO"));
    }

    @Test
    void leaderMovesApprovesAndRejectsARequest() throws Throwable {
        // User 0 is inserted only if it is missing, so running this again does not fail on a
        // duplicate key.
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU) SELECT 0, 'SUP' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM TSIUSU WHERE CODUSU = 0)");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, DTADM) VALUES (9607, 1, 'BRUNO', 1, DATE '2025-03-01')");
        programacao(9607, 1, "2025-03-01", "2026-02-28", "2026-04-01");
        update("INSERT INTO TFPSFE (NUSOLICIT, CODEMP, CODFUNC, DTINIAQUI, DIASSOLICITADOS, DIASABONOPEC, PREVINICIO, STATUS, DHSOLICIT, SEQFER)"
                + " VALUES (1, 9607, 1, DATE '2025-03-01', 20, 0, DATE '2026-04-01', 'P', CURRENT_DATE, 1)");
        // These four keys identify the pending request. Each call below repeats them, with its own
        // extra fields.
        String chave = "\"codEmp\": 9607, \"codFunc\": 1, \"dtIniAqui\": \"01/03/2025\", \"nuSolicit\": 1";
        JsonObject grafico = service("FeriasSP.gerarProgramacaoInicial", "{\"_objsAgendaFerias\": [{" + chave + ", \"status\": \"P\"}]}");
        assertEquals("BRUNO", grafico.getAsJsonArray("dadosGrafico").get(0).getAsJsonObject().get("name").getAsString());
        service("FeriasSP.salvarNovoAgendamentoGrupo", "{\"_taskModifild\": [{" + chave + ", \"newDataFrom\": \"06/04/2026\", \"newDataTo\": \"26/04/2026\", \"diasSolicitados\": 20}]}");
        // The second move sends an end date equal to its start. The task read back afterwards
        // still starts on 06/04/2026.
        service("FeriasSP.salvarNovoAgendamento", "{" + chave + ", \"newDataFrom\": \"06/04/2026\", \"newDataTo\": \"06/04/2026\", \"diasSolicitados\": 20}");
        JsonObject task = service("FeriasSP.retornaTaskGrupo", "{\"returnTaskGrupo\": [{" + chave + "}]}").getAsJsonArray("returnTask").get(0).getAsJsonObject();
        assertEquals("2026-04-06T00:00:00+0000", task.get("from").getAsString());
        service("FeriasSP.aprovarSolicitacaoFerias", "{" + chave + ", \"prevInicio\": \"06/04/2026\", \"diasSolicitados\": 20, \"observacao\": \"ok\"}");
        assertEquals("A", query("SELECT STATUS FROM TFPSFE WHERE CODEMP = 9607").get(0).get("STATUS"));
        // Approving 20 of 30 days splits the period into two TFPFER rows. The first holds the 20
        // approved days.
        List<Map<String, Object>> ferias = query("SELECT NUMDIASFER, APROVADO FROM TFPFER WHERE CODEMP = 9607 ORDER BY SEQUENCIA");
        assertEquals(2, ferias.size());
        assertEquals(20, ((Number) ferias.get(0).get("NUMDIASFER")).intValue());
        assertEquals("S", ferias.get(0).get("APROVADO"));
        service("FeriasSP.cancelarSolicitacaoFerias", "{" + chave + ", \"prevInicio\": \"06/04/2026\", \"diasSolicitados\": 20, \"observacao\": \"nao\"}");
        assertEquals("N", query("SELECT STATUS FROM TFPSFE WHERE CODEMP = 9607").get(0).get("STATUS"));
        assertTrue(service("FeriasSP.getSolicitacoesLiderados", "{}").has("pertenceDP"));
    }

    @Test
    void fullBalanceWhereTheCompanyForbidsSplittingIsComputed() throws Throwable {
        empregadoComProgramacao(9465, "N");
        String info = xml("getInfoFerias", "CODEMP=\"9465\" " + PEDIDO.replace("DIASSOLICITADOS=\"10\"", "DIASSOLICITADOS=\"30\""));
        assertTrue(info.contains("dtRetorno=\"01/04/2026\""), info);
    }

    @Test
    void timelineListsAnotherCompanyAndDraggingKeepsTheNewStart() throws Throwable {
        update("INSERT INTO TFPEMP (CODEMP) VALUES (9469)");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, DTADM) VALUES (9469, 9469, 'DALVA', 1, DATE '2025-03-01')");
        programacao(9469, 9469, "2025-03-01", "2026-02-28", "2026-04-01");
        // The timeline lane is keyed by the user code sent in, here 9469, which is also the
        // employee's code, and it is labelled with the employee's name.
        assertTrue(pedido("loadFerias", "<params><users><user code=\"9469\"/></users></params>").contains("<lane id=\"9469\" description=\"DALVA\">"));

        update("INSERT INTO TFPSFE (NUSOLICIT, CODEMP, CODFUNC, DTINIAQUI, DIASSOLICITADOS, DIASABONOPEC, PREVINICIO, STATUS, DHSOLICIT, SEQFER)"
                + " VALUES (1, 9469, 9469, DATE '2025-03-01', 20, 0, DATE '2026-04-01', 'P', CURRENT_DATE, 1)");
        service("FeriasSP.salvarNovoAgendamento", "{\"codEmp\": 9469, \"codFunc\": 9469, \"dtIniAqui\": \"01/03/2025\", \"nuSolicit\": 1,"
                + " \"newDataFrom\": \"06/04/2026\", \"newDataTo\": \"25/04/2026\", \"diasSolicitados\": 20}");
        // PREVINICIO may come back as a date or a timestamp, so only the leading yyyy-MM-dd text
        // is compared.
        assertTrue(query("SELECT PREVINICIO FROM TFPSFE WHERE CODEMP = 9469").get(0).get("PREVINICIO").toString().startsWith("2026-04-06"));
    }

    @Test
    void rejectingFromTheScheduleSetsItsRequestRefused() throws Throwable {
        programacao(9680, 1, "2025-05-01", "2026-04-30", "2026-06-01");
        update("INSERT INTO TFPSFE (NUSOLICIT, CODEMP, CODFUNC, DTINIAQUI, DIASSOLICITADOS, PREVINICIO, STATUS, DHSOLICIT, SEQFER)"
                + " VALUES (1, 9680, 1, DATE '2025-05-01', 30, DATE '2026-06-01', 'P', CURRENT_DATE, 1)");
        pedido("rejeitarSolicitacao", "<solicitacao codEmp=\"9680\" codFunc=\"1\" dtIniAqui=\"01/05/2025\" sequencia=\"1\"/>");
        assertEquals("N", query("SELECT STATUS FROM TFPSFE WHERE CODEMP = 9680").get(0).get("STATUS"));
    }

    @Test
    void vacationTimelineOfCompanyTenLists() throws Throwable {
        // MERGE keeps a single company 10 row even if one already exists, where a plain INSERT
        // would fail.
        update("MERGE INTO TFPEMP (CODEMP) KEY (CODEMP) VALUES (10)");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, DTADM) VALUES (10, 9608, 'CARLA', 1, DATE '2025-01-02')");
        programacao(10, 9608, "2025-01-02", "2026-01-01", "2026-03-02");
        String xml = pedido("loadFerias", "<params><users><user code=\"9608\"/></users></params>");
        assertTrue(xml.contains("<lane id=\"9608\" description=\"CARLA\">"), xml);
        // A 30-day task from 2 March ends on 1 April, the same return date that getInfoFerias
        // computes for 30 days.
        assertTrue(xml.contains("<task start=\"02/03/2026\" end=\"01/04/2026\""), xml);
    }

    @Test
    void screenConfigurationFallsBackToTheGeneralOne() throws Throwable {
        // The configuration is stored only for user 0.
        update("INSERT INTO TSICFG (CHAVE, TIPO, CODUSU, CONFIG) VALUES ('ferias.9639', 'T', 0, '<config><coluna nome=\"NOMEFUNC\" largura=\"200\"/></config>')");
        String pedido = "<config chave=\"ferias.9639\"/>";
        // Asked as user 9639, the service falls back to the user-0 configuration. The XML comes
        // back re-serialized with a space before "/>".
        comoUsuario("9639", () -> assertTrue(pedido("getConfig", pedido).contains("<coluna nome=\"NOMEFUNC\" largura=\"200\" />")));
        // An unknown key yields an empty string, either because no responseBodyXml came back or
        // because it was empty.
        assertEquals("", pedido("getConfig", "<config chave=\"ferias.nenhuma\"/>"));
    }
}
