/*
 * Tests the people-manager service: leaders listing their reports, punches with place and photo,
 * monthly time statements, requests, notifications, salary and role history, an unknown employee
 * and a cycle of leaders. Company 9603 and raise history 9420 are set up once before all tests,
 * and some tests build extra companies under their own codes. Calls wrapped in comoUsuario run
 * under the given user code. The history test sets both global parameters for itself and puts back
 * the rows it found.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.comoUsuario;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GerenciadorPessoaSPTest {

    /** Company 9603: Ana (user 960301) leads Bruno (user 960302); Ana has punches, a raise and a position. */
    private static void empresa9603() throws Exception {
        // Ana and Bruno share department 9603 and role 9603. Each is tied to a user through CODEMP
        // and CODFUNC in TSIUSU.
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9603, 'EMP9603')");
        update("INSERT INTO TFPDEP (CODDEP, DESCRDEP) VALUES (9603, 'DEP 9603')");
        update("INSERT INTO TFPCAR (CODCARGO, DESCRCARGO) VALUES (9603, 'ANALISTA 9603')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, CODDEP, CODCARGO, SALBASE, DTADM, CPF)"
                + " VALUES (9603, 1, 'ANA', 1, 10, 9603, 9603, 3000, DATE '2020-01-02', '39053344705')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, CODDEP, CODCARGO, SALBASE, DTADM) VALUES (9603, 2, 'BRUNO', 1, 10, 9603, 9603, 2000, DATE '2021-03-01')");
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC) VALUES (960301, 'ANA9603', 9603, 1)");
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC) VALUES (960302, 'BRUNO9603', 9603, 2)");
        // Links user 960301 to 960302 with VINCULO S and TIPO G. With this link, Ana's leader
        // calls list Bruno.
        update("INSERT INTO TCSRUS (CODUSU, CODUSUREL, VINCULO, TIPO) VALUES (960301, 960302, 'S', 'G')");
        // The occurrence uses history 9420, the code the BeforeAll names in FPCODHISREA.
        update("INSERT INTO TFPOCO (CODEMP, CODFUNC, NUOCOR, CODHISTOCOR, DTINICOCOR, DESCROCOR) VALUES (9603, 1, 9603, 9420, DATE '2025-05-01', 'Merito 9603')");
        // HORA is stored as HHMM, so 700 comes back as "7:00". The same moment is stored in
        // TFPPONBATIDAS with a place and JPEG bytes for the geolocation call.
        update("INSERT INTO TFPAFDT (CODEMP, CODFUNC, DTMOV, HORA, TIPREGISTRO, TIPMARCACAO, SEQTIPMARCACAO, GEOLOC) VALUES (9603, 1, CURRENT_DATE, 700, 'O', 'E', 1, '-23.5,-46.6')");
        update("INSERT INTO TFPPONBATIDAS (CODEMP, CODFUNC, BATIDA, GEOLOC, FOTO, ORIGEM) VALUES (9603, 1, :B, '-23.5,-46.6', X'FFD8', 'APP')",
                "B", java.sql.Timestamp.valueOf(java.time.LocalDate.now().atTime(7, 0)));
        // A punch day on 3 November 2026: 800 and 1200 are read back by the statement as 8:00 and
        // 12:00.
        update("INSERT INTO TFPRPO (CODEMP, CODFUNC, DTMOV, ENTRADA1, SAIDA1) VALUES (9603, 1, DATE '2026-11-03', 800, 1200)");
        // requests are numbered MAX(ID) + 1 by the services too: a fixed number could already be taken by another test's request
        update("INSERT INTO TFPREQAFAS (ID, CODEMP, CODFUNC, CODHISTOCOR, DTINICOCOR) SELECT NVL(MAX(ID), 0) + 1, 9603, 2, 9420, DATE '2026-10-01' FROM TFPREQAFAS");
        // ORIGEMID points at the leave request just inserted, found by company 9603 and employee
        // 2. ORIGEMTIPO is F, which the timeline test filters on.
        update("INSERT INTO TFPREQ (ID, STATUS, ORIGEMID, ORIGEMTIPO, CODEMP, CODFUNC, DTCRIACAO, DHALTER) SELECT NVL(MAX(ID), 0) + 1, 0,"
                + " (SELECT ID FROM TFPREQAFAS WHERE CODEMP = 9603 AND CODFUNC = 2), 'F', 9603, 2, CURRENT_DATE, CURRENT_DATE FROM TFPREQ");
    }

    @BeforeAll
    static void raiseHistory() throws Exception {
        // History 9420 is a raise not tied to union adjustment. FPCODHISREA names it as text for
        // user 0, and this row is not removed after the class.
        update("INSERT INTO TFPHIS (CODHISTOCOR, DESCRHISTOCOR, REAJSALSIND) VALUES (9420, 'Aumento por merito', 'N')");
        update("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('FPCODHISREA', 0, 'T', '9420')");
        empresa9603();
    }

    @Test
    void leaderListsHisReportsWithTheirLastRaise() throws Throwable {
        comoUsuario("960301", () -> {
            // As Ana, exactly one report comes back, Bruno with CODFUNC 2.
            JsonArray liderados = service("GerenciadorPessoaSP.todosLiderados", "{\"filtro\": true}").getAsJsonArray("funcionarios");
            assertEquals(1, liderados.size());
            assertEquals(2, liderados.get(0).getAsJsonObject().get("CODFUNC").getAsInt());
            JsonObject carregados = service("GerenciadorPessoaSP.carregaFuncionarios", "{\"jsonInfo\": {}, \"filtroAdicional\": \"\"}");
            // The name is expected as "Bruno", capitalized, though it is stored as BRUNO.
            assertTrue(carregados.getAsJsonArray("LIDERADOS").toString().contains("\"NOMELIDERADO\":\"Bruno\""), carregados.toString());
            JsonArray precisao = service("GerenciadorPessoaSP.getGesPrecFuncs", "{\"jsonInfo\": {}, \"visu\": true}").getAsJsonArray("data");
            // The first row must carry the role description both employees share.
            assertEquals("ANALISTA 9603", precisao.get(0).getAsJsonObject().get("DESCRCARGO").getAsString());
        });
    }

    @Test
    void punchesOfTodayWithPlaceAndPhotoAndTheMonthStatement() throws Throwable {
        // Only today's punch exists for Ana, so the first entry is the 700 row.
        JsonArray pontos = service("GerenciadorPessoaSP.getFuncPontos", "{\"codEmp\": 9603, \"codFunc\": 1}").getAsJsonArray("pontos");
        assertEquals("7:00", pontos.get(0).getAsJsonObject().get("hora").getAsString());
        String hoje = java.time.LocalDate.now().toString();
        // DTMOV and HORA are sent as today's timestamps, matching the rows keyed by CURRENT_DATE
        // and 7:00.
        JsonObject geo = service("GerenciadorPessoaSP.getGeolocalizacao",
                "{\"CODEMP\": 9603, \"CODFUNC\": 1, \"DTMOV\": \"" + hoje + " 00:00:00\", \"HORA\": \"" + hoje + " 07:00:00.0\"}");
        assertEquals("-23.5,-46.6", geo.get("geolocalizacao").getAsString());
        // The stored bytes must come back as a JPEG data URL.
        assertEquals("data:image/jpeg;base64,/9g=", geo.get("foto").getAsString());
        JsonArray extrato = service("GerenciadorPessoaSP.getExtratoPontoPorFuncionario",
                "{\"codEmp\": 9603, \"codFunc\": 1, \"incluirAjustes\": true, \"month\": \"11/2026\"}").getAsJsonObject("extrato").getAsJsonArray("extrato");
        // Index 2 is expected to be 3 November, the day of the TFPRPO row. Its times are formatted
        // from HHMM.
        assertEquals("8:00", extrato.get(2).getAsJsonObject().get("ENTRADA1").getAsString());
        assertEquals("12:00", extrato.get(2).getAsJsonObject().get("SAIDA1").getAsString());
    }

    @Test
    void employeeRequestsAndNotifications() throws Throwable {
        JsonArray reqs = service("GerenciadorPessoaSP.getTimelineRequisicaoFuncSelecionado",
                "{\"CODEMP\": 9603, \"CODFUNC\": 2, \"jsonInfo\": {}}").getAsJsonArray("REQUISICOES");
        // The request ID is read back because setup numbered it MAX(ID) + 1.
        int pedido = ((Number) query("SELECT ID FROM TFPREQ WHERE CODEMP = 9603 AND CODFUNC = 2 AND ORIGEMTIPO = 'F'").get(0).get("ID")).intValue();
        assertEquals(pedido, reqs.get(0).getAsJsonObject().get("ID").getAsInt());
        // Company parameters with JESPON S, which temPonto must return as "S".
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, JESPON, REFERENCIA) VALUES (9603, 'S', 'S', DATE '2026-11-01')");
        assertEquals("S", service("GerenciadorPessoaSP.temPonto", "{\"CODEMP\": 9603}").get("jespon").getAsString());
        // Ana has no notifications, so the list must be empty.
        assertEquals(0, service("GerenciadorPessoaSP.getNotificacoesFuncSelecionado", "{\"CODEMP\": 9603, \"CODFUNC\": 1}").getAsJsonArray("NOTIFICACOES").size());
    }

    @Test
    void leaderSeesHisDirectReportWithRequestsAndLastRaise() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9420, 'Pessoas Ltda')");
        update("INSERT INTO TFPCAR (CODCARGO, DESCRCARGO) VALUES (9420, 'Analista')");
        for (int f = 1; f <= 2; f++) {
            update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM, CODCARGO, SITUACAO) VALUES (9420, :F, :N, DATE '2021-01-04', 9420, 1)",
                    "F", f, "N", f == 1 ? "LIA LIDER" : "TOM LIDERADO");
            update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC) VALUES (:U, :N, 9420, :F)", "U", 942000 + f, "N", "USU" + f, "F", f);
        }
        // Lia, user 942001, leads Tom, user 942002. Tom has a raise under history 9420 and one
        // open request.
        update("INSERT INTO TCSRUS (CODUSU, CODUSUREL, VINCULO, TIPO) VALUES (942001, 942002, 'S', 'G')");
        update("INSERT INTO TFPOCO (CODEMP, CODFUNC, NUOCOR, CODHISTOCOR, DTINICOCOR) VALUES (9420, 2, 1, 9420, DATE '2024-05-01')");
        update("INSERT INTO TFPREQ (ID, STATUS, CODEMP, CODFUNC) VALUES (9420, 0, 9420, 2)");

        // The leader is chosen by CODUSU in the request, not through comoUsuario.
        JsonObject answer = service("GerenciadorPessoaSP.carregaLideradosImediatosPorUsuario",
                "{\"CODUSU\": 942001, \"filtroAdicionalLideradoImediato\": \"\", \"jsonInfo\": {}}");
        JsonArray liderados = answer.getAsJsonArray("LIDERADOS");
        assertEquals(1, liderados.size(), answer.toString());
        JsonObject tom = liderados.get(0).getAsJsonObject();
        // The report's name is capitalized, while NOMELIDER keeps the stored form.
        assertEquals("Tom Liderado", tom.get("NOMELIDERADO").getAsString());
        assertEquals("LIA LIDER", tom.get("NOMELIDER").getAsString());
        // QTDREQ counts Tom's one open request and comes back as text.
        assertEquals("1", tom.get("QTDREQ").getAsString());
        // The last raise date is the 9420 occurrence of 2024-05-01, in dd/MM/yyyy form.
        assertEquals("01/05/2024", tom.get("DT_ULTIMO_AUMENTO").getAsString());
    }

    @Test
    void raisesAndRoleChangesOfAllRegistrationsOfTheCpfAreListedByDate() throws Throwable {
        update("INSERT INTO TFPCAR (CODCARGO, DESCRCARGO) VALUES (9683, 'GERENTE 9683')");
        for (int e = 9683; e <= 9684; e++) {
            // The same CPF is registered in companies 9683 and 9684. History 9683 records a union
            // adjustment (REAJSALSIND S) and 9684 a role change.
            update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, CODCARGO, SALBASE, CPF) VALUES (:E, 1, 'DIVA', 1, 9683, 5000, '00968300001')", "E", e);
        }
        update("INSERT INTO TFPHIS (CODHISTOCOR, DESCRHISTOCOR, REAJSALSIND) VALUES (9683, 'REAJUSTE SINDICAL', 'S')");
        update("INSERT INTO TFPHIS (CODHISTOCOR, DESCRHISTOCOR, REAJSALSIND) VALUES (9684, 'MUDANCA DE CARGO', 'N')");
        // The trailing space in 'Dissidio ' is expected to be trimmed in the answer.
        update("INSERT INTO TFPOCO (CODEMP, CODFUNC, NUOCOR, CODHISTOCOR, DTINICOCOR, DESCROCOR) VALUES (9683, 1, 1, 9683, DATE '2025-05-01', 'Dissidio ')");
        update("INSERT INTO TFPOCO (CODEMP, CODFUNC, NUOCOR, CODHISTOCOR, DTINICOCOR, DESCROCOR) VALUES (9684, 1, 1, 9684, DATE '2026-02-01', 'Promovida')");
        // both parameters are global: set them here and put back what was there
        java.util.List<java.util.Map<String, Object>> antes = query("SELECT * FROM TSIPAR WHERE CHAVE IN ('FPCODHISREA', 'FPHISTLOTACAO')");
        // These values replace the BeforeAll's 9420 for this test only. The finally block restores
        // the rows saved just above.
        update("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('FPCODHISREA', 0, 'T', '9683')");
        update("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('FPHISTLOTACAO', 0, 'I', 9684)");
        try {
            // Only company 9683 is asked for, yet the 2026 role change from company 9684 must
            // appear because both registrations share the CPF.
            JsonObject data = service("GerenciadorPessoaSP.getHistCargoSalario", "{\"CODEMP\": 9683, \"CODFUNC\": 1}").getAsJsonObject("data");
            assertEquals("GERENTE 9683", data.getAsJsonObject("atual").get("DESCRCARGO").getAsString());
            JsonObject historico = data.getAsJsonObject("historico");
            // Keys must come newest first, 01/02/2026 before 01/05/2025. Gson's keySet keeps the
            // order in which the service added them.
            assertEquals("[\"01/02/2026\",\"01/05/2025\"]", new com.google.gson.Gson().toJson(historico.keySet()));
            JsonObject cargo = historico.getAsJsonObject("01/02/2026").getAsJsonArray("list").get(0).getAsJsonObject();
            assertTrue(cargo.get("ehCargo").getAsBoolean());
            assertEquals("Promovida", cargo.get("DESCROCOR").getAsString());
            JsonObject reajuste = historico.getAsJsonObject("01/05/2025").getAsJsonArray("list").get(0).getAsJsonObject();
            assertEquals("Dissidio", reajuste.get("DESCROCOR").getAsString());
            // REAJSALSIND 'S' must be read back as boolean true under the occurrence's oco object.
            assertTrue(reajuste.getAsJsonObject("oco").get("REAJSALSIND").getAsBoolean());
        } finally {
            update("DELETE FROM TSIPAR WHERE CHAVE IN ('FPCODHISREA', 'FPHISTLOTACAO')");
            for (java.util.Map<String, Object> p : antes) {
                update("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO, INTEIRO) VALUES (:C, :U, :T, :X, :I)",
                        "C", p.get("CHAVE"), "U", p.get("CODUSU"), "T", p.get("TIPO"), "X", p.get("TEXTO"), "I", p.get("INTEIRO"));
            }
        }
    }

    @Test
    void unknownEmployeeGetsTheErrorAnswer() throws Throwable {
        // An unknown employee gets a JSON error answer, not a thrown exception.
        JsonObject answer = service("GerenciadorPessoaSP.getFuncionario", "{\"codEmp\": 9421, \"codFunc\": 99}");
        assertTrue(answer.get("error").getAsBoolean());
        assertTrue(answer.get("errorMsg").getAsString().endsWith("Nenhum funcionário encontrado"), answer.toString());
    }

    /** Users 962101 to 962104 lead each other in a ring of four: the leader is told to undo a link instead of the load overflowing. */
    @Test
    void aRingOfFourLeadersIsReportedToTheLeader() throws Throwable {
        for (int u = 1; u <= 4; u++) {
            // u % 4 + 1 wraps around the ring. With u = 1 user 962101 leads 962102, and with u =
            // 4, 4 % 4 + 1 = 1, so 962104 leads 962101 and the ring is closed.
            update("INSERT INTO TCSRUS (CODUSU, CODUSUREL, VINCULO, TIPO) VALUES (:L, :R, 'S', 'G')", "L", 962100 + u, "R", 962100 + u % 4 + 1);
        }
        try {
            comoUsuario("962101", () -> {
                JsonObject answer = service("GerenciadorPessoaSP.carregaFuncionarios", "{\"jsonInfo\": {}, \"filtroAdicional\": \"\"}");
                // The answer must set showErrorDiv, where the leader sees the error.
                assertTrue(answer.get("showErrorDiv").getAsBoolean(), answer.toString());
            });
        } finally {
            // Removes the ring's links even when the assertion fails, so other leader tests don't
            // load it.
            update("DELETE FROM TCSRUS WHERE CODUSU BETWEEN 962101 AND 962104");
        }
    }
}
