/*
 * Tests the job-board integration of VagasSP. Partner configurations are created, changed, listed
 * by name and deleted. A partner's published job and an application are imported, and the
 * application becomes an admission request with its integration request. A partner session is
 * opened against a local HTTP server on the integration port. A job update with no partner
 * configured gets the error answer.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

class VagasSPTest {

    /**
     * Lists the partner configurations found by name; the partner code is read back from here
     * because the service assigns it.
     */
    private static JsonArray parceiros(String nome) throws Throwable {
        return service("VagasSP.obterParceiros", "{\"nome\": \"" + nome + "\", \"jsonInfo\": {}}").getAsJsonArray("configuracoes");
    }

    @Test
    void partnerConfigurationIsCreatedChangedAndDeleted() throws Throwable {
        // Properties are sent as a list of key and value pairs.
        assertTrue(service("VagasSP.criarNovoParceiros", "{\"nome\": \"Parceiro 9874\", \"token\": \"t9874\","
                + " \"propriedades\": [{\"chave\": \"url\", \"valor\": \"http://localhost\"}]}").get("success").getAsBoolean());
        JsonObject parceiro = parceiros("Parceiro 9874").get(0).getAsJsonObject();
        assertEquals("t9874", parceiro.get("token").getAsString());
        int codigo = parceiro.get("codigo").getAsInt();

        // The change replaces the name and token and sends an empty property list.
        service("VagasSP.alterarParceiros", "{\"codigo\": " + codigo + ", \"nome\": \"Parceiro 9874 Novo\", \"token\": \"n9874\", \"propriedades\": []}");
        assertEquals("n9874", parceiros("Parceiro 9874 Novo").get(0).getAsJsonObject().get("token").getAsString());

        service("VagasSP.excluirParceiros", "{\"codigo\": " + codigo + "}");
        // Searching after the deletion finds no partner.
        assertEquals(0, parceiros("Parceiro 9874").size());
    }

    @Test
    void partnerJobsAndApplicationsAreImported() throws Throwable {
        service("VagasSP.criarNovoParceiros", "{\"nome\": \"Parceiro 9959\", \"token\": \"t9959\", \"propriedades\": []}");
        String codigo = parceiros("Parceiro 9959").get(0).getAsJsonObject().get("codigo").getAsString();
        // Request type 'A' is the origin type of the admission request checked at the end; MERGE
        // on REQUESTTYPE lets the row already exist.
        update("MERGE INTO TFPPRI (REQUESTTYPE, URGENCIA, MAXDIAS) KEY (REQUESTTYPE) VALUES ('A', 1, 5)");
        // An active company with a reference date.
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, REFERENCIA) VALUES (9959, 'S', DATE '2026-11-01')");

        // The job's id becomes the vacancy code, and its department name is kept as the vacancy's
        // department.
        service("VagasSP.criarNovasVagas", "{\"partnerCode\": \"" + codigo + "\", \"jobs\": [{\"id\": 995901, \"name\": \"Analista 9959\", \"status\": \"published\","
                + " \"numVacancies\": 2, \"departmentId\": 1, \"departmentName\": \"TI\", \"createdAt\": \"2026-11-01T10:00:00.000-03:00\", \"updatedAt\": \"2026-11-02T10:00:00.000-03:00\"}]}");
        JsonObject vaga = service("VagasSP.obterVagas", "{\"nome\": \"Analista 9959\", \"jsonInfo\": {}}").getAsJsonArray("vagas").get(0).getAsJsonObject();
        assertEquals(995901, vaga.get("codigo").getAsInt());
        assertEquals(2, vaga.get("numeroDeVagas").getAsInt());
        assertEquals("TI", vaga.get("departamento").getAsString());

        // The application uses the job's id, 995901, which links it to the vacancy imported above.
        service("VagasSP.criarNovaApplicacaoDeVaga", "{\"partnerCode\": \"" + codigo + "\", \"jobsApplications\": [{\"id\": 995901, \"name\": \"Ana\","
                + " \"lastName\": \"Souza\", \"email\": \"ana@example.com\", \"gender\": \"female\", \"identificationDocument\": \"99590000001\","
                + " \"birthdate\": \"1990-05-01\", \"mobileNumber\": \"+5511999990000\"}]}");
        List<Map<String, Object>> admissao = query("SELECT ID, NOMEFUNC, CELULAR FROM TFPREQADM WHERE CPF = '99590000001' AND CODVAGA = 995901");
        // First name and last name are joined with a space.
        assertEquals("Ana Souza", admissao.get(0).get("NOMEFUNC"));
        // The mobile number is stored without its leading plus sign.
        assertEquals("5511999990000", admissao.get(0).get("CELULAR"));
        // Exactly one request points at the admission row's ID and is flagged EINTEGRACAO 'S'.
        assertEquals(1, query("SELECT 1 FROM TFPREQ WHERE ORIGEMTIPO = 'A' AND ORIGEMID = :ID AND EINTEGRACAO = 'S'", "ID", admissao.get(0).get("ID")).size());
    }

    /**
     * The partner's session at the integration server is opened and its token and session kept in the partner's
     * properties; the test stands in for the server at the code's default address (localhost:8094) when
     * pes.integration.url is not set.
     */
    @Test
    void partnerSessionIsOpenedAtTheIntegrationServer() throws Throwable {
        // Skipped when pes.integration.url is set, because the partner would then call that
        // address instead of this local server.
        assumeTrue(System.getProperty("pes.integration.url") == null, "the partner reads its server once, from the setting");
        service("VagasSP.criarNovoParceiros", "{\"nome\": \"Parceiro 9784\", \"token\": \"t9784\", \"propriedades\": [{\"chave\": \"url\", \"valor\": \"http://localhost\"}]}");
        String codigo = parceiros("Parceiro 9784").get(0).getAsJsonObject().get("codigo").getAsString();
        // The server records on its own thread the key each login sends; the queue carries it
        // safely to the test thread.
        LinkedBlockingQueue<String> chaves = new LinkedBlockingQueue<>();
        HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", 8094), 0);
        // Login answers with a token, a session id and the event properties.
        servidor.createContext("/api/authentication/login", exchange -> {
            chaves.add(exchange.getRequestHeaders().getFirst("chave-de-integracao"));
            byte[] sessao = "{\"token\": \"tok9784\", \"sessionID\": \"ses9784\", \"properties\": {\"job.published\": \"jp\", \"application.created\": \"ac\"}}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, sessao.length);
            exchange.getResponseBody().write(sessao);
            exchange.close();
        });
        servidor.start();
        try {
            assertTrue(service("VagasSP.syncIntegrationService", "{\"codigo\": \"" + codigo + "\", \"origin\": \"http://localhost\", \"hostname\": \"localhost\","
                    + " \"port\": \"8080\"}").get("success").getAsBoolean());
        } finally {
            // Stopping in finally frees port 8094 even if the sync call fails.
            servidor.stop(0);
        }
        // The integration key sent was the partner's own token; poll returns null if login was
        // never called.
        assertEquals("t9784", chaves.poll());
        String propriedades = parceiros("Parceiro 9784").get(0).getAsJsonObject().get("propriedades").toString();
        // The partner's properties now hold the new token and session alongside the original url.
        assertTrue(propriedades.contains("tok9784") && propriedades.contains("ses9784") && propriedades.contains("http://localhost"), propriedades);
        service("VagasSP.excluirParceiros", "{\"codigo\": " + codigo + "}");
    }

    /** Updating the jobs runs the import job in the request; without an integration partner it answers the code's error. */
    @Test
    void jobUpdateWithoutPartnerGetsTheErrorAnswer() throws Throwable {
        // the other tests' partners are set aside meanwhile and put back afterwards
        update("CREATE TABLE TFPINTCONFIG_VSP AS SELECT * FROM TFPINTCONFIG");
        // TFPINTCONFIG is emptied only after its rows are copied aside, so the service sees no
        // partner at all.
        update("DELETE FROM TFPINTCONFIG");
        JsonObject answer;
        try {
            // The answer is kept inside try so the partners are restored before any assertion can
            // fail.
            answer = service("VagasSP.atualizarVagas", "{}");
        } finally {
            // Puts back the copied partners and drops the holding table, so a rerun can create it
            // again.
            update("INSERT INTO TFPINTCONFIG SELECT * FROM TFPINTCONFIG_VSP");
            update("DROP TABLE TFPINTCONFIG_VSP");
        }
        assertTrue(answer.get("error").getAsBoolean(), answer.toString());
        assertEquals("Nenhum parceiro de integração configurado.", answer.get("exceptionMsg").getAsString());
    }
}
