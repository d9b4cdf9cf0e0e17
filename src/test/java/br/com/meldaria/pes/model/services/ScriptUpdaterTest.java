package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ScriptUpdaterTest {

    /** Two update blocks: a table, then a column of it, each run only while its object is missing. */
    private static final String SCRIPT = "--@script id=001 ocorrencia=1 executar=SE_NAO_EXISTIR objeto=TFPSCR9788 nome=\"TFPSCR9788\" objetivo=\"tabela\"\n"
            + "CREATE TABLE TFPSCR9788 (ID NUMBER(10))\n/\n"
            + "--@script id=002 ocorrencia=1 executar=SE_NAO_EXISTIR objeto=TFPSCR9788.DESCR nome=\"TFPSCR9788.DESCR\" objetivo=\"coluna\"\n"
            + "ALTER TABLE TFPSCR9788 ADD DESCR VARCHAR2(40)\n/\n";

    /**
     * The update scripts for the database's type (oracle.sql) are downloaded and run, and each run is recorded; the
     * test stands in for the scripts' server at the code's default address (localhost:8098) when pes.scripts.url is
     * not set. The first run of a database also records the setup and runs the scripts once more.
     */
    @Test
    void downloadedScriptsAreRunAndRecorded() throws Throwable {
        assumeTrue(System.getProperty("pes.scripts.url") == null, "the updater reads its address once, from the setting");
        int antes = query("SELECT 1 FROM SANEHISTSCP WHERE STATUS = 'B' AND QTDSCRIPTS = 2").size();
        HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", 8098), 0);
        servidor.createContext("/folhaScripts/oracle.sql", exchange -> {
            byte[] script = SCRIPT.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, script.length);
            exchange.getResponseBody().write(script);
            exchange.close();
        });
        servidor.start();
        try {
            assertTrue(service("ConfiguracoesFolhaSP.atualizaScripts", "{}").get("success").getAsBoolean());
            assertEquals("[{COLUMN_NAME=ID}, {COLUMN_NAME=DESCR}]",
                    query("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'TFPSCR9788' ORDER BY ORDINAL_POSITION").toString());
            assertTrue(query("SELECT 1 FROM SANEHISTSCP WHERE STATUS = 'B' AND QTDSCRIPTS = 2").size() > antes);
            assertEquals(1, query("SELECT 1 FROM TSISCR WHERE NME_SCRIPT = 'SETUP_ESOCIAL1'").size());
        } finally {
            servidor.stop(0);
            update("DROP TABLE IF EXISTS TFPSCR9788");
        }
    }

    /** The shared updater runs a local script file on the database and reports the update. */
    @Test
    void sharedUpdaterRunsALocalScript() throws Throwable {
        File script = File.createTempFile("script_upd", ".sql");
        Files.write(script.toPath(), ("--@script id=001 ocorrencia=1 executar=SE_NAO_EXISTIR objeto=TFPSCR9789 nome=\"TFPSCR9789\" objetivo=\"tabela\"\n"
                + "CREATE TABLE TFPSCR9789 (ID NUMBER(10))\n/\n").getBytes(StandardCharsets.UTF_8));
        try {
            assertEquals("Atualizado com sucesso", ScriptUpdater.getSingleton().runScriptUpdate(script));
            assertEquals(1, query("SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'TFPSCR9789'").size());
        } finally {
            script.delete();
            update("DROP TABLE IF EXISTS TFPSCR9789");
        }
    }
}
