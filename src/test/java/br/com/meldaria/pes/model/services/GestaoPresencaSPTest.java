package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.comoUsuario;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class GestaoPresencaSPTest {

    @Test
    void leaderSeesHisReportsTheirPunchesAndAnalyses() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9604, 'EMP9604')");
        update("INSERT INTO TFPDEP (CODDEP, DESCRDEP) VALUES (9604, 'DEP 9604')");
        update("INSERT INTO TFPCAR (CODCARGO, DESCRCARGO) VALUES (9604, 'ANALISTA 9604')");
        // Employees 1 (ANA) and 2 (BRUNO) each get a user, 960401 and 960402, tied to them by
        // CODEMP and CODFUNC.
        for (int f = 1; f <= 2; f++) {
            update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, CODDEP, CODCARGO) VALUES (9604, :F, :N, 1, 10, 9604, 9604)",
                    "F", f, "N", f == 1 ? "ANA" : "BRUNO");
            update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC) VALUES (:U, :N, 9604, :F)", "U", 960400 + f, "N", "U9604" + f, "F", f);
        }
        // Links user 960401 to 960402, which makes ANA the leader of BRUNO.
        update("INSERT INTO TCSRUS (CODUSU, CODUSUREL, VINCULO, TIPO) VALUES (960401, 960402, 'S', 'G')");
        // BRUNO's 07:30 punch of today with a geolocation; the TFPPONBATIDAS row below holds the
        // same moment as a timestamp.
        update("INSERT INTO TFPAFDT (CODEMP, CODFUNC, DTMOV, HORA, TIPREGISTRO, TIPMARCACAO, SEQTIPMARCACAO, GEOLOC) VALUES (9604, 2, CURRENT_DATE, 730, 'O', 'E', 1, '-1,-2')");
        update("INSERT INTO TFPPONBATIDAS (CODEMP, CODFUNC, BATIDA, GEOLOC, ORIGEM) VALUES (9604, 2, :B, '-1,-2', 'APP')",
                "B", java.sql.Timestamp.valueOf(java.time.LocalDate.now().atTime(7, 30)));
        comoUsuario("960401", () -> {
            // the leadership tree is a cached singleton; the people screen of the leader rebuilds it (it needs FPCODHISREA set)
            update("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) SELECT 'FPCODHISREA', 0, 'T', '9420' FROM DUAL"
                    + " WHERE NOT EXISTS (SELECT 1 FROM TSIPAR WHERE CHAVE = 'FPCODHISREA' AND CODUSU = 0)");
            service("GerenciadorPessoaSP.todosLiderados", "{\"filtro\": false}");
            JsonObject todos = service("GestaoPresencaSP.getTodosLiderados", "{}");
            // The leader is employee 1, whose name ANA comes back as Ana.
            assertEquals("Ana", todos.get("LIDER").getAsString());
            // The first employee led is BRUNO, code 2.
            assertEquals(2, todos.getAsJsonArray("listaFuncs").get(0).getAsJsonObject().get("CODFUNC").getAsInt());
            JsonArray funcs = service("GestaoPresencaSP.getFuncionarios", "{}").getAsJsonArray("data");
            // The first punch shows as 7:30, with no leading zero on the hour; the whole list is
            // the failure message.
            assertTrue(funcs.toString().contains("\"primeiraBatida\":\"7:30\""), funcs.toString());
            assertEquals("7:30", service("GestaoPresencaSP.getFuncPontos", "{\"codEmp\": 9604, \"codFunc\": 2}")
                    .getAsJsonArray("pontos").get(0).getAsJsonObject().get("hora").getAsString());
            // DTMOV and HORA go as date-time texts of today, matching the seeded CURRENT_DATE and
            // 730 punch.
            String hoje = java.time.LocalDate.now().toString();
            assertEquals("-1,-2", service("GestaoPresencaSP.getGeolocalizacao", "{\"CODEMP\": 9604, \"CODFUNC\": 2, \"DTMOV\": \""
                    + hoje + " 00:00:00\", \"HORA\": \"" + hoje + " 07:30:00.0\"}").get("geolocalizacao").getAsString());
            // Asks for analysis 93 with one employee led on the GP screen; the first item of its
            // chart data must hold quantity 1.
            JsonArray analises = service("GestaoPresencaSP.getAnalises", "{\"ID\": [93], \"QTDLIDERADOS\": 1, \"TELA\": \"GP\"}").getAsJsonArray("analises");
            assertEquals(1, analises.get(0).getAsJsonObject().getAsJsonObject("chartData").getAsJsonArray("data").get(0).getAsJsonObject().get("quantity").getAsInt());
            // The popup lists the given employees together with the cargo description from TFPCAR.
            JsonArray popup = service("GestaoPresencaSP.getFuncionariosPopupAnalise", "{\"funcList\": [{\"CODEMP\": 9604, \"CODFUNC\": 2}], \"parameters\": {}, \"jsonInfo\": {}}")
                    .getAsJsonArray("funcionarios");
            assertEquals("ANALISTA 9604", popup.get(0).getAsJsonObject().get("DESCRCARGO").getAsString());
        });
    }

    @Test
    void monthStatementShowsTheDayPunches() throws Throwable {
        // A single TFPRPO row is seeded for company 9605, with 800 and 1200 on 3 November.
        update("INSERT INTO TFPRPO (CODEMP, CODFUNC, DTMOV, ENTRADA1, SAIDA1) VALUES (9605, 1, DATE '2026-11-03', 800, 1200)");
        JsonArray extrato = service("GestaoPresencaSP.getExtratoPontoPorFuncionario", "{\"codEmp\": 9605, \"codFunc\": 1, \"month\": \"11/2026\"}")
                .getAsJsonObject("extrato").getAsJsonArray("extrato");
        // November has 30 days, matching one entry per day; index 2 is the 3rd, whose 1200 shows
        // as 12:00.
        assertEquals(30, extrato.size());
        assertEquals("12:00", extrato.get(2).getAsJsonObject().get("SAIDA1").getAsString());
    }

    @Test
    void monthsWithClockPunchesComeNewestFirst() throws Throwable {
        // One day in October and two in November 2026, so the punches span two distinct months.
        for (String dia : new String[] { "2026-10-05", "2026-11-05", "2026-11-06" }) {
            update("INSERT INTO TFPRPO (CODEMP, CODFUNC, DTMOV, ENTRADA1) VALUES (9510, 1, :D, 800)", "D", java.sql.Date.valueOf(dia));
        }
        JsonArray meses = service("GestaoPresencaSP.getMesesComPontosPorFuncionario", "{\"codEmp\": 9510, \"codFunc\": 1, \"qtdMeses\": 3}")
                .getAsJsonArray("meses");
        // Three months are asked for but only two have punches, so two entries come back, with
        // November first.
        assertEquals(2, meses.size());
        assertEquals("11/2026", meses.get(0).getAsJsonObject().get("value").getAsString());
        // Each month also carries its first day as dd/MM/yyyy.
        assertEquals("01/10/2026", meses.get(1).getAsJsonObject().get("data").getAsString());
    }

    @Test
    void offlinePunchIsListedAsAWarning() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9682, 'EMP9682')");
        update("INSERT INTO TFPDEP (CODDEP, DESCRDEP) VALUES (9682, 'DEP 9682')");
        update("INSERT INTO TFPCAR (CODCARGO, DESCRCARGO) VALUES (9682, 'CARGO 9682')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, REGIMEJOR, DISPENSAPONTO, CODDEP, CODCARGO)"
                + " VALUES (9682, 1, 'ELISA', 1, 10, 1, 'N', 9682, 9682)");
        // the notice the punch service stores for a punch made offline (ExtratoPontoHelper.setNovoPonto)
        update("INSERT INTO TFPGESAVI (CODEMP, CODFUNC, CODUSU, DTCRIACAO, DHBATIDA, MOTIVO, TIPO) VALUES (9682, 1, 0, TIMESTAMP '2026-12-01 08:05:00',"
                + " TIMESTAMP '2026-12-01 08:00:00', 'Esta batida de ponto foi feita OFFLINE', 'P')");
        // The notice list spans all companies, so the loop picks the entry of company 9682; if
        // several match, the last one wins.
        JsonArray avisos = service("GestaoPresencaSP.getAvisosPonto", "{\"jsonInfo\": {}}").getAsJsonArray("data");
        JsonObject aviso = null;
        for (int i = 0; i < avisos.size(); i++) {
            if (avisos.get(i).getAsJsonObject().get("CODEMP").getAsInt() == 9682) {
                aviso = avisos.get(i).getAsJsonObject();
            }
        }
        // The full list is the failure message when no notice of 9682 turns up.
        assertTrue(aviso != null, avisos.toString());
        assertEquals("ELISA", aviso.get("NOMEFUNC").getAsString());
        // DHBATIDA is the punch moment, not the 08:05 creation time, shown as dd/MM/yyyy HH:mm.
        assertEquals("01/12/2026 08:00", aviso.get("DHBATIDA").getAsString());
        assertEquals("Esta batida de ponto foi feita OFFLINE", aviso.get("MOTIVO").getAsString());
    }

    @Test
    void leaderFilterByDepartmentHoldsForEveryReport() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9611, 'EMP9611')");
        update("INSERT INTO TFPCAR (CODCARGO, DESCRCARGO) VALUES (9611, 'CARGO 9611')");
        for (int d = 9611; d <= 9612; d++) {
            update("INSERT INTO TFPDEP (CODDEP, DESCRDEP) VALUES (:D, :N)", "D", d, "N", "DEP " + d);
        }
        for (int f = 1; f <= 3; f++) {
            // Employees 1 and 2 go to department 9611 and employee 3 to 9612.
            update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, CODDEP, CODCARGO) VALUES (9611, :F, :N, 1, 10, :D, 9611)",
                    "F", f, "N", "FUNC " + f, "D", f == 3 ? 9612 : 9611);
            update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC) VALUES (:U, :N, 9611, :F)", "U", 961100 + f, "N", "U9611" + f, "F", f);
        }
        update("INSERT INTO TCSRUS (CODUSU, CODUSUREL, VINCULO, TIPO) VALUES (961101, 961102, 'S', 'G')");
        // User 961101 leads both other users, so employee 1 leads employees 2 and 3.
        update("INSERT INTO TCSRUS (CODUSU, CODUSUREL, VINCULO, TIPO) VALUES (961101, 961103, 'S', 'G')");
        comoUsuario("961101", () -> {
            update("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) SELECT 'FPCODHISREA', 0, 'T', '9420' FROM DUAL"
                    + " WHERE NOT EXISTS (SELECT 1 FROM TSIPAR WHERE CHAVE = 'FPCODHISREA' AND CODUSU = 0)");
            service("GerenciadorPessoaSP.todosLiderados", "{\"filtro\": false}");
            // Filtering by 9611 leaves only employee 2, since employee 3 is in 9612 and employee 1
            // is the leader rather than one of those led.
            JsonArray funcs = service("GestaoPresencaSP.getFuncionarios", "{\"CODDEP\": 9611}").getAsJsonArray("data");
            assertEquals(1, funcs.size(), funcs.toString());
            assertEquals(2, funcs.get(0).getAsJsonObject().get("CODFUNC").getAsInt());
        });
    }
}
