/*
 * Tests the leadership portal service. Each test seeds employees, users, a leader-to-member link
 * in TCSRUS and a portal session whose token hash is stored, then calls service methods with the
 * session plus the leader's and member's codes. A linked leader is expected to get the member's
 * punches, record, analyses and salary history, and to approve a request. An employee with no such
 * link must get the invalid request answer from each of these methods. Global parameters and the
 * user system property are changed only for the test and restored in finally blocks.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

class PortalRhMaisLiderancaSPTest {

    @Test
    void leaderSeesTodaysPunchesOfTheTeamMember() throws Throwable {
        String cpf = "98760000001";
        // Only the leader gets a taxpayer number, because the session is looked up by that number.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CPF, SITUACAO) VALUES (9876, 1, 'Líder', :CPF, 1)", "CPF", cpf);
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO) VALUES (9876, 2, 'Liderado', 1)");
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC) VALUES (987601, 'USU9876A', 9876, 1)");
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC) VALUES (987602, 'USU9876B', 9876, 2)");
        // Links user 987601 to user 987602 with VINCULO 'S' and TIPO 'G', the link that lets the
        // first see the second's data.
        update("INSERT INTO TCSRUS (CODUSU, CODUSUREL, VINCULO, TIPO) VALUES (987601, 987602, 'S', 'G')");
        // CURRENT_DATE makes the punch fall on today; HORA 805 is HHMM and comes back as 8:05.
        update("INSERT INTO TFPAFDT (CODEMP, CODFUNC, DTMOV, HORA, GEOLOC) VALUES (9876, 2, CURRENT_DATE, 805, '-23.5,-46.6')");
        String token = "sessao9876";
        // Same positive-hex SHA-256 form of the token as the session table expects.
        String hash = new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8))).toString(16);
        update("INSERT INTO TFPLRHSES (TOKEN, CPF, DHCRIACAO, DHULTACESSO) VALUES (:T, :CPF, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)", "T", hash, "CPF", cpf);

        JsonObject answer = service("PortalRhMaisLiderancaSP.getPontosFuncHoje", "{\"sessao\": {\"usuario\": \"" + cpf + "\", \"token\": \"" + token + "\"},"
                + " \"codEmp\": 9876, \"codFunc\": 1, \"codEmpLiderado\": 9876, \"codFuncLiderado\": 2}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        JsonArray pontos = answer.getAsJsonArray("pontos");
        assertEquals(1, pontos.size());
        assertEquals("8:05", pontos.get(0).getAsJsonObject().get("hora").getAsString());
        assertEquals("-23.5,-46.6", pontos.get(0).getAsJsonObject().get("geoloc").getAsString());
    }

    @Test
    void missingSessionGetsTheErrorAnswer() throws Throwable {
        // A null session must give an error answer whose text carries the invalid-session message.
        JsonObject answer = service("PortalRhMaisLiderancaSP.getPontosFuncHoje", "{\"sessao\": null, \"codEmp\": 9876, \"codFunc\": 1}");
        assertTrue(answer.get("error").getAsBoolean());
        assertTrue(answer.toString().contains("Sessão inválida!"), answer.toString());
    }

    @Test
    void employeeWhoDoesNotLeadTheOtherCannotSeeTheirData() throws Throwable {
        update("INSERT INTO TFPCAR (CODCARGO, DESCRCARGO) VALUES (9945, 'Analista 9945')");
        // Two colleagues in the same company and role, with a session for the first but no TCSRUS
        // link between them.
        String func = "INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM, CODCARGO, SITUACAO, CPF, SALBASE) VALUES (9945, :F, :N, DATE '2021-01-04', 9945, 1, :CPF, :S)";
        update(func, "F", 1, "N", "Colega A", "CPF", "99450000001", "S", 4000);
        update(func, "F", 2, "N", "Colega B", "CPF", "99450000002", "S", 4500);
        update("INSERT INTO TFPHIS (CODHISTOCOR, DESCRHISTOCOR, REAJSALSIND) VALUES (9945, 'Aumento 9945', 'N')");
        update("INSERT INTO TFPOCO (CODEMP, CODFUNC, NUOCOR, CODHISTOCOR, DTINICOCOR, DESCROCOR) VALUES (9945, 2, 1, 9945, DATE '2024-05-01', 'Aumento')");
        // MERGE with KEY inserts or overwrites the FPCODHISREA parameter, so the colleague's data
        // matches the leader test and only the missing link differs.
        update("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('FPCODHISREA', 0, 'T', '9945')");
        String hash = new BigInteger(1, MessageDigest.getInstance("SHA-256").digest("sessao9945".getBytes(StandardCharsets.UTF_8))).toString(16);
        update("INSERT INTO TFPLRHSES (TOKEN, CPF, DHCRIACAO, DHULTACESSO) VALUES (:T, '99450000001', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)", "T", hash);
        // Body aimed at the second colleague; the same text is sent to every method checked below.
        String colega = "{\"sessao\": {\"usuario\": \"99450000001\", \"token\": \"sessao9945\"}, \"codEmp\": 9945, \"codFunc\": 1,"
                + " \"codEmpLiderado\": 9945, \"codFuncLiderado\": 2, \"CODEMP\": 9945, \"CODFUNC\": 2, \"jsonInfo\": {}}";

        // FPHISTLOTACAO is global: it is inserted only when absent and deleted afterwards only in
        // that case, so an existing value stays untouched.
        boolean semLotacao = query("SELECT 1 FROM TSIPAR WHERE CHAVE = 'FPHISTLOTACAO'").isEmpty();
        if (semLotacao) {
            update("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('FPHISTLOTACAO', 0, 'I', 9945)");
        }
        JsonObject hist;
        try {
            hist = service("PortalRhMaisLiderancaSP.getHistCargoSalario", colega);
        } finally {
            if (semLotacao) {
                update("DELETE FROM TSIPAR WHERE CHAVE = 'FPHISTLOTACAO'");
            }
        }
        assertTrue(hist.get("error").getAsBoolean(), hist.toString());
        assertTrue(hist.toString().contains("Requisição inválida!"), hist.toString());
        // Each of these methods, given the unlinked colleague's body, must answer with the invalid
        // request message.
        for (String servico : new String[] { "getLideradoUnicoApp", "getTimelineRequisicaoFuncSelecionado", "getPontosFuncHoje" }) {
            JsonObject answer = service("PortalRhMaisLiderancaSP." + servico, colega);
            assertTrue(answer.toString().contains("Requisição inválida!"), servico + ": " + answer);
        }
        // substring drops the closing brace so the ID field can be appended before closing the
        // object again.
        JsonObject analises = service("PortalRhMaisLiderancaSP.getAnalisesLiderados", colega.substring(0, colega.length() - 1) + ", \"ID\": [32]}");
        assertTrue(analises.toString().contains("Requisição inválida!"), analises.toString());
    }

    @Test
    void leaderSeesTheTeamMemberAndApprovesTheRequest() throws Throwable {
        update("INSERT INTO TFPHIS (CODHISTOCOR, DESCRHISTOCOR, REAJSALSIND) VALUES (9940, 'Aumento 9940', 'N')");
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9940, 'Lideranca 9940')");
        update("INSERT INTO TFPCAR (CODCARGO, DESCRCARGO) VALUES (9940, 'Analista 9940')");
        String func = "INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM, CODCARGO, SITUACAO, CPF, SALBASE, PERTENCEDP) VALUES (9940, :F, :N, DATE '2021-01-04', 9940, 1, :CPF, :S, :DP)";
        update(func, "F", 1, "N", "Lider", "CPF", "99400000001", "S", 5000, "DP", "S");
        update(func, "F", 2, "N", "Liderado", "CPF", "99400000002", "S", 3000, "DP", "N");
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC) VALUES (994001, 'USU9940A', 9940, 1)");
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC) VALUES (994002, 'USU9940B', 9940, 2)");
        update("INSERT INTO TCSRUS (CODUSU, CODUSUREL, VINCULO, TIPO) VALUES (994001, 994002, 'S', 'G')");
        update("INSERT INTO TFPOCO (CODEMP, CODFUNC, NUOCOR, CODHISTOCOR, DTINICOCOR, DESCROCOR) VALUES (9940, 2, 1, 9940, DATE '2024-05-01', 'Aumento')");
        // A dependant with PENSIONISTA 'S', so analysis 32 is expected to count one person.
        update("INSERT INTO TFPDPD (CODEMP, CODFUNC, SEQUENCIA, NOMEDEPEND, PENSIONISTA) VALUES (9940, 2, 1, 'Filho', 'S')");
        // MERGE by CODANA makes analysis 32 exist with these fields whether or not a row was
        // already there.
        update("MERGE INTO TFPANA (CODANA, NOMEANALISE, DETALHEANALISE, CHARTTYPE, SCORE, SEQUENCIA) KEY (CODANA) VALUES (32, 'Pensionistas', 'Pensionistas', 'pie', 1, 1)");
        String hash = new BigInteger(1, MessageDigest.getInstance("SHA-256").digest("sessao9940".getBytes(StandardCharsets.UTF_8))).toString(16);
        update("INSERT INTO TFPLRHSES (TOKEN, CPF, DHCRIACAO, DHULTACESSO) VALUES (:T, '99400000001', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)", "T", hash);
        // The body is left without its closing brace; each call appends extra fields or just "}".
        String lider = "{\"sessao\": {\"usuario\": \"99400000001\", \"token\": \"sessao9940\"}, \"codEmp\": 9940, \"codFunc\": 1, \"codUsu\": 994001,"
                + " \"codEmpLiderado\": 9940, \"codFuncLiderado\": 2, \"CODEMP\": 9940, \"CODFUNC\": 2, \"jsonInfo\": {}";

        // The previous pes.user.id is saved so the finally can restore it, or clear the property
        // when it was unset.
        String before = System.getProperty("pes.user.id");
        System.setProperty("pes.user.id", "994001");
        try {
            update("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('FPCODHISREA', 0, 'T', '9940')");
            // the leadership tree is a cached singleton: the direct reports call rebuilds it first
            JsonArray diretos = service("PortalRhMaisLiderancaSP.getLideradosDiretos", lider + "}").getAsJsonArray("LIDERADOS");
            assertEquals(1, diretos.size());
            assertEquals("994002", diretos.get(0).getAsJsonObject().get("CODUSULIDERADO").getAsString());
            JsonObject unico = service("PortalRhMaisLiderancaSP.getLideradoUnicoApp", lider + "}");
            assertEquals("Liderado", unico.get("NOMELIDERADO").getAsString(), unico.toString());
            // The last-raise date is expected to be the start day of the raise occurrence seeded
            // for the member.
            assertEquals("01/05/2024", unico.get("DT_ULTIMO_AUMENTO").getAsString());
            JsonArray analises = service("PortalRhMaisLiderancaSP.getAnalisesLiderados", lider + ", \"ID\": [32]}").getAsJsonArray("analises");
            assertEquals("1 pessoa", analises.get(0).getAsJsonObject().getAsJsonObject("chartData").getAsJsonArray("data").get(0).getAsJsonObject()
                    .getAsJsonArray("values").get(0).getAsJsonObject().get("value").getAsString());

            // the role-change history code is the global FPHISTLOTACAO: set only when absent, and removed then
            boolean semLotacao = query("SELECT 1 FROM TSIPAR WHERE CHAVE = 'FPHISTLOTACAO'").isEmpty();
            if (semLotacao) {
                update("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('FPHISTLOTACAO', 0, 'I', 9941)");
            }
            JsonObject hist;
            try {
                hist = service("PortalRhMaisLiderancaSP.getHistCargoSalario", lider + "}");
            } finally {
                if (semLotacao) {
                    update("DELETE FROM TSIPAR WHERE CHAVE = 'FPHISTLOTACAO'");
                }
            }
            // The history is grouped by occurrence start day; the raise entry has ehCargo false
            // because it is a salary change, not a role change.
            JsonObject aumento = hist.getAsJsonObject("data").getAsJsonObject("historico").getAsJsonObject("01/05/2024").getAsJsonArray("list").get(0).getAsJsonObject();
            assertEquals("Aumento", aumento.get("DESCROCOR").getAsString(), hist.toString());
            assertFalse(aumento.get("ehCargo").getAsBoolean());

            // Creates a salary request for the member from 3000 to 3500; its reqId is what
            // takeAction approves below.
            String reqId = service("RequisicoesSP.createNewRequest", "{\"TYPE\": \"S\", \"OBS\": \"Merito\", \"CARGOSALARIO\": {\"codEmp\": 9940, \"codFunc\": 2,"
                    + " \"salarioArredondado\": 3500, \"salarioAntigo\": 3000, \"codHistOcorSal\": 9940, \"descrHistOcorSal\": \"Merito\"}}").get("reqId").getAsString();
            JsonArray timeline = service("PortalRhMaisLiderancaSP.getTimelineRequisicaoFuncSelecionado", lider + "}").getAsJsonArray("REQUISICOES");
            // The first timeline entry must carry the requested salary of 3500.
            assertEquals(3500, timeline.get(0).getAsJsonObject().getAsJsonObject("data").get("SALARIO").getAsInt());
            JsonObject action = service("PortalRhMaisLiderancaSP.takeAction", lider + ", \"aprovado\": true, \"reqID\": " + reqId + ", \"nomeUsu\": \"USU9940A\"}");
            // After approval the returned request is expected to have status 2.
            assertEquals(2, action.getAsJsonObject("request").get("status").getAsInt(), action.toString());
        } finally {
            if (before == null) {
                System.clearProperty("pes.user.id");
            } else {
                System.setProperty("pes.user.id", before);
            }
        }
    }
}
