/*
 * Checks the settings services of ConfiguracoesFolhaSP: per-user screen filters, parameters,
 * theme, seen news, analytics ratings, optional admission fields, maintenance actions, and the
 * import of CBO rows and reports from an update repository. The two import tests use
 * comRepositorio. It serves the given files from a local HTTP server and points the pes.repo.url
 * system property at that server for one service call. Afterwards it restores the property and
 * stops the server. Those tests remove the rows they add in finally blocks.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConfiguracoesFolhaSPTest {

    @Test
    void screenFilterIsSavedForTheUserAndReadBack() throws Throwable {
        // The filter is saved under screen tela9330 and name filtroA; reading filtroB for the same
        // screen gives an empty list, so filters are kept apart by name.
        service("ConfiguracoesFolhaSP.setFiltro", "{\"tela\": \"tela9330\", \"filtro\": \"filtroA\", \"filterOptions\": [{\"campo\": \"CODEMP\", \"valor\": \"9330\"}]}");
        JsonArray opcoes = service("ConfiguracoesFolhaSP.getFiltro", "{\"tela\": \"tela9330\", \"filtro\": \"filtroA\"}").getAsJsonArray("filterOptions");
        assertEquals(1, opcoes.size(), opcoes.toString());
        assertEquals("9330", opcoes.get(0).getAsJsonObject().get("valor").getAsString());
        assertEquals(0, service("ConfiguracoesFolhaSP.getFiltro", "{\"tela\": \"tela9330\", \"filtro\": \"filtroB\"}").getAsJsonArray("filterOptions").size());
    }

    @Test
    void parameterValueIsReadByKey() throws Throwable {
        // A parameter of TIPO 'I' holds its number in INTEIRO; the service returns it under
        // resultado.value.
        update("INSERT INTO TSIPAR (CHAVE, TIPO, INTEIRO, CODUSU) VALUES ('FPTESTE9330', 'I', 12, 0)");
        assertEquals(12, service("ConfiguracoesFolhaSP.getParameterByKey", "{\"key\": \"FPTESTE9330\"}")
                .getAsJsonObject("resultado").get("value").getAsInt());
    }

    @Test
    void themeAndSeenNewsAreSavedForTheUser() throws Throwable {
        assertTrue(service("ConfiguracoesFolhaSP.setTheme", "{\"theme\": \"tema9010\"}").get("success").getAsBoolean());
        // The saved theme is read back both on its own and inside FolhaColorConfig of
        // getAllConfigurations.
        assertEquals("tema9010", service("ConfiguracoesFolhaSP.getTheme", "{}").get("theme").getAsString());
        assertEquals("tema9010", service("ConfiguracoesFolhaSP.getAllConfigurations", "{}")
                .getAsJsonObject("FolhaColorConfig").get("theme").getAsString());
        // The seen news are sent as a map of keys to true, and getNovidadesVisualizadas answers
        // with the same keys at its top level.
        service("ConfiguracoesFolhaSP.setNovidadesVisualizadas", "{\"novidades\": {\"nov9010\": true}}");
        assertTrue(service("ConfiguracoesFolhaSP.getNovidadesVisualizadas", "{}").get("nov9010").getAsBoolean());
    }

    @Test
    void analyticRatingOfTwoOrLessIsADislike() throws Throwable {
        // The default call stores analytic 9010 with score 5. The save call then rates it 2, which
        // replaces the score, and deslike is set because 2 is at most two.
        service("ConfiguracoesFolhaSP.setAnalyticConfiguration", "{\"default\": true, \"analytics\": [{\"id\": 9010, \"sequencia\": 1, \"score\": 5}]}");
        service("ConfiguracoesFolhaSP.setAnalyticConfiguration", "{\"save\": true, \"id\": 9010, \"sequencia\": 1, \"rate\": 2}");
        JsonObject analise = service("ConfiguracoesFolhaSP.getAnalyticConfiguration", "{}").getAsJsonArray("analytics").get(0).getAsJsonObject();
        assertEquals(2, analise.get("score").getAsInt());
        assertTrue(analise.get("deslike").getAsBoolean());
    }

    @Test
    void optionalAdmissionFieldsAreCreatedSavedAndCheckedForAbsence() throws Throwable {
        // The current field configuration is kept as JSON array text, so the last line can put it
        // back after CAMPO9010 is added.
        String campos = service("ConfiguracoesFolhaSP.getCamposOpcionais", "{}").getAsJsonObject("fields").get("CONFIG").getAsString();
        assertTrue(campos.contains("ANOCHEGPAIS"), campos);
        // With no fields the service saves nothing and answers with error true and this message.
        JsonObject erro = service("ConfiguracoesFolhaSP.setCamposAdicionais", "{}");
        assertTrue(erro.get("error").getAsBoolean());
        assertEquals("Campos não foram informados.", erro.get("exceptionMsg").getAsString());
        service("ConfiguracoesFolhaSP.setCamposAdicionais", "{\"fields\": [{\"name\": \"CAMPO9010\", \"selected\": \"S\"}]}");
        assertTrue(service("ConfiguracoesFolhaSP.getCamposOpcionais", "{}").getAsJsonObject("fields").get("CONFIG").getAsString().contains("CAMPO9010"));
        // Restores the configuration read at the start; CONFIG is JSON array text, so it is pasted
        // raw into the request as the fields list.
        service("ConfiguracoesFolhaSP.setCamposAdicionais", "{\"fields\": " + campos + "}");
    }

    @Test
    void maintenanceActionsRun() throws Throwable {
        // Each action is only checked to report success, or, for resetarCaches, to return without
        // throwing.
        assertTrue(service("ConfiguracoesFolhaSP.atualizaScripts", "{}").get("success").getAsBoolean());
        assertTrue(service("ConfiguracoesFolhaSP.createDummyTFPPRE", "{}").get("success").getAsBoolean());
        service("ConfiguracoesFolhaSP.resetarCaches", "{}");
    }

    @Test
    void cboRowsOfTheRepositoryAreImportedAndStoredOnesKept() throws Throwable {
        // A CBO code stored before the import, which the repository also offers with a new title.
        update("INSERT INTO TFPCBO (CODCBO, DESCRCBO) VALUES (933101, 'GUARDADO 933101')");
        try {
            // repo_info.json names TFPCBO, its key CODCBO and which JSON keys fill which column,
            // and its INFO_LINK points at cbo.json through {base}, which the server replaces with
            // its own address.
            JsonObject resposta = comRepositorio(Map.of(
                    "/folha-data-repository/repo_info.json", "[{\"TABLE\": \"TFPCBO\", \"TABLE_PKS\": \"CODCBO\","
                            + " \"COLUMN_CONFIG\": {\"CODCBO\": \"codigo\", \"DESCRCBO\": \"titulo\"}, \"INFO_LINK\": \"{base}folha-data-repository/cbo.json\"}]",
                    "/folha-data-repository/cbo.json", "[{\"codigo\": \"933101\", \"titulo\": \"NOVO 933101\"}, {\"codigo\": \"933102\", \"titulo\": \"NOVO 933102\"}]"),
                    "ConfiguracoesFolhaSP.importarCBO");
            assertTrue(resposta.get("success").getAsBoolean(), resposta.toString());
            List<Map<String, Object>> cbos = query("SELECT CODCBO, DESCRCBO FROM TFPCBO WHERE CODCBO IN (933101, 933102) ORDER BY CODCBO");
            // 933101 keeps its stored title and only 933102, absent before, is added, so the
            // import inserts new keys and leaves existing ones unchanged.
            assertEquals("GUARDADO 933101", cbos.get(0).get("DESCRCBO"), cbos.toString());
            assertEquals("NOVO 933102", cbos.get(1).get("DESCRCBO"), cbos.toString());
        } finally {
            update("DELETE FROM TFPCBO WHERE CODCBO IN (933101, 933102)");
        }
    }

    @Test
    void reportsOfTheRepositoryAreStoredWithTheirFilesAndParameter() throws Throwable {
        // The parameter starts at 0; after the import it must hold the NURFE of the stored report.
        update("INSERT INTO TSIPAR (CHAVE, TIPO, INTEIRO, CODUSU) VALUES ('FPRELAT9330', 'I', 0, 0)");
        try {
            // The first report has one file, ATUALIZAPARAM true and parameter FPRELAT9330; the
            // second has no files and version 4.
            JsonObject resposta = comRepositorio(Map.of(
                    "/folha-relatorios/relat_info.json", "[{\"NOME\": \"Relatorio 9330\", \"QNTARQ\": 1, \"VERSION\": 3, \"ATUALIZAPARAM\": true,"
                            + " \"PARAMETRO\": \"FPRELAT9330\", \"TPRELAT\": \"JASPERW\", \"DBTYPE\": \"TODOS\", \"TIPO\": \"R\","
                            + " \"ARQ1\": {\"NOMEARQ\": \"rel9330.jrxml\", \"LINK\": \"{base}folha-relatorios/rel9330.jrxml\"}},"
                            + " {\"NOME\": \"Relatorio Futuro 9330\", \"QNTARQ\": 0, \"VERSION\": 4, \"TPRELAT\": \"JASPERW\", \"DBTYPE\": \"TODOS\"}]",
                    "/folha-relatorios/rel9330.jrxml", "<jasperReport name=\"rel9330\"/>"),
                    "ConfiguracoesFolhaSP.importarRelatorios");
            assertTrue(resposta.get("success").getAsBoolean(), resposta.toString());
            // The pattern would match both report names, so a count of one shows that only one of
            // them was stored.
            List<Map<String, Object>> relatorios = query("SELECT NURFE, TIPO FROM TSIRFE WHERE DESCRICAO LIKE 'RELATORIO%9330'");
            assertEquals(1, relatorios.size(), relatorios.toString());
            Object nurfe = relatorios.get(0).get("NURFE");
            // ARQUIVOBIN is cast to VARBINARY so the row yields a byte array, which is compared as
            // UTF-8 text with the served file.
            List<Map<String, Object>> arquivos = query("SELECT NOME, CAST(ARQUIVOBIN AS VARBINARY) AS BIN FROM TSIRFA WHERE NURFE = :N", "N", nurfe);
            assertEquals("rel9330.jrxml", arquivos.get(0).get("NOME"));
            assertEquals("<jasperReport name=\"rel9330\"/>", new String((byte[]) arquivos.get(0).get("BIN"), StandardCharsets.UTF_8));
            // The parameter now holds the stored report's NURFE, in place of the 0 it was inserted
            // with.
            assertEquals(((Number) nurfe).intValue(), ((Number) query("SELECT INTEIRO FROM TSIPAR WHERE CHAVE = 'FPRELAT9330'").get(0).get("INTEIRO")).intValue());
        } finally {
            // Files are removed first, since they are found through the TSIRFE rows deleted next.
            update("DELETE FROM TSIRFA WHERE NURFE IN (SELECT NURFE FROM TSIRFE WHERE DESCRICAO LIKE 'RELATORIO%9330')");
            update("DELETE FROM TSIRFE WHERE DESCRICAO LIKE 'RELATORIO%9330'");
            update("DELETE FROM TSIPAR WHERE CHAVE = 'FPRELAT9330'");
        }
    }

    /** Calls the service with the update repository (pes.repo.url) served here: each path its file, {base} the repository's address. */
    private static JsonObject comRepositorio(Map<String, String> arquivos, String metodo) throws Throwable {
        // Port 0 lets the system pick a free port, which is then read back to build the base
        // address.
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + servidor.getAddress().getPort() + "/";
        // Each request path is looked up in the map, and unknown paths get 404; {base} inside a
        // file becomes this server's address, so one file can link to another.
        servidor.createContext("/", ex -> {
            String arquivo = arquivos.get(ex.getRequestURI().getPath());
            byte[] b = arquivo == null ? new byte[0] : arquivo.replace("{base}", base).getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, which is used when the reply is
            // empty.
            ex.sendResponseHeaders(arquivo == null ? 404 : 200, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        servidor.start();
        // The previous value is kept so the finally block can clear or restore it, leaving the
        // property as other tests expect.
        String antes = System.getProperty("pes.repo.url");
        System.setProperty("pes.repo.url", base);
        try {
            return service(metodo, "{}");
        } finally {
            if (antes == null) {
                System.clearProperty("pes.repo.url");
            } else {
                System.setProperty("pes.repo.url", antes);
            }
            servidor.stop(0);
        }
    }
}
