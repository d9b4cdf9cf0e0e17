/*
 * Tests the events-package service: which events are offered for a package, how uploaded
 * spreadsheets are turned into posted packages, and the error answers for events that are not
 * package events. `comServidores` starts a local HTTP server and points the `pes.pacotes.url` and
 * `pes.lambda.url` system properties at it while a call runs. GET requests receive the given
 * package text and every POST body is recorded, so a test can then check exactly what the service
 * sent. `planilha` builds the base64 data-URL upload that the service reads from `PLANILHA`.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

class EventosPkgSPTest {

    @Test
    void onlyStandardEventsAreOfferedForThePackageAndFlaggedPending() throws Throwable {
        // Both events are the same except for the MELDARIA column, 'S' here and 'N' on the next
        // insert.
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, MELDARIA) VALUES (9550, 'Padrao 9550', 1, 'S')");
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, MELDARIA) VALUES (9551, 'Proprio 9551', 1, 'N')");

        JsonObject padrao = null;
        // The whole list is scanned because it also contains other tests' events. If 9550 is
        // missing, `padrao` stays null and the check at the end fails.
        for (JsonElement e : service("EventosPkgSP.getAllEventos", "{\"jsonInfo\": {}}").getAsJsonArray("eventos")) {
            int cod = e.getAsJsonObject().get("CODEVENTO").getAsInt();
            assertFalse(cod == 9551);
            if (cod == 9550) {
                padrao = e.getAsJsonObject();
            }
        }
        assertTrue(padrao.get("PENDENTEENVIO").getAsBoolean());
    }

    /**
     * The callback's `run` may throw any `Throwable`, so a lambda can call `service` and assert
     * inside it without wrapping checked exceptions.
     */
    interface Chamada {
        void run() throws Throwable;
    }

    /** Runs the call with the packages bucket (pes.pacotes.url) answering pacote and the lambda (pes.lambda.url) served here; posts kept in enviados. */
    private static void comServidores(String pacote, List<JsonObject> enviados, Chamada chamada) throws Throwable {
        // Port 0 lets the system pick a free port, which is read back for `base`. A backlog of 0
        // means the system default.
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context serves every path. A POST body is parsed as a JSON object, recorded and
        // answered with `{"error": false}`. Any other method receives `pacote`.
        servidor.createContext("/", ex -> {
            boolean post = "POST".equals(ex.getRequestMethod());
            if (post) {
                enviados.add(JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
            }
            byte[] b = (post ? "{\"error\": false}" : pacote).getBytes(StandardCharsets.UTF_8);
            // The content length is set to the exact byte count written, and `close` ends the
            // exchange.
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        servidor.start();
        String base = "http://127.0.0.1:" + servidor.getAddress().getPort();
        // The earlier values are kept so that `restaura` can put them back afterwards and leave
        // other tests' configuration as it was.
        String pacotesAntes = System.getProperty("pes.pacotes.url");
        String lambdaAntes = System.getProperty("pes.lambda.url");
        System.setProperty("pes.pacotes.url", base + "/");
        System.setProperty("pes.lambda.url", base + "/lambda");
        try {
            chamada.run();
        } finally {
            // Inside `finally`, so even when the call fails the port is released and both
            // properties are restored. `stop(0)` does not wait for open exchanges.
            servidor.stop(0);
            restaura("pes.pacotes.url", pacotesAntes);
            restaura("pes.lambda.url", lambdaAntes);
        }
    }

    /**
     * `System.setProperty` rejects a null value, so a property that was absent before is cleared
     * instead of set.
     */
    private static void restaura(String chave, String valor) {
        if (valor == null) {
            System.clearProperty(chave);
        } else {
            System.setProperty(chave, valor);
        }
    }

    /** The upload of a one-sheet workbook: a header row and one row per line, numbers as numeric cells. */
    private static String planilha(Object[]... linhas) throws Exception {
        // Both the workbook and the stream are closed by try-with-resources. The workbook is
        // written completely before the bytes are read.
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            org.apache.poi.ss.usermodel.Sheet sheet = wb.createSheet("Eventos");
            for (int i = 0; i < linhas.length; i++) {
                Row row = sheet.createRow(i);
                for (int j = 0; j < linhas[i].length; j++) {
                    // POI numeric cells hold doubles, so 9664 is stored as 9664.0. That is why the
                    // calculation-base package comes back with "9664.0".
                    if (linhas[i][j] instanceof Number) {
                        row.createCell(j).setCellValue(((Number) linhas[i][j]).doubleValue());
                    } else {
                        // Any value that is not a `Number` is cast to `String`, so another type
                        // would raise a `ClassCastException`.
                        row.createCell(j).setCellValue((String) linhas[i][j]);
                    }
                }
            }
            wb.write(out);
            // The result is the xlsx MIME data-URL prefix followed by the base64 of the workbook
            // bytes, ready to be embedded as a JSON string.
            return "data:application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
        }
    }

    @Test
    void spreadsheetOfStandardEventsIsPostedAsTheEventsPackage() throws Throwable {
        // The handler thread fills this list, and it is read only after `comServidores` has
        // stopped the server.
        List<JsonObject> enviados = new ArrayList<>();
        try {
            comServidores("{}", enviados, () -> {
                // Below the header, row 9664 has a formula (CODFORM 10) and an extra OBSERVACAO
                // cell. Row 9665 stops after three cells, so it has no formula.
                JsonObject answer = service("EventosPkgSP.gerarPkgMeldaria", "{\"PLANILHA\": \"" + planilha(
                        new Object[] {"CODEVENTO", "DESCREVENTO", "TIPEVENTO", "CODFORM", "OBSERVACAO"},
                        new Object[] {9664, "Salario 9664", 1, 10, "fora do pacote"},
                        new Object[] {9665, "Sem formula 9665", 1}) + "\"}");
                assertFalse(answer.get("error").getAsBoolean(), answer.toString());
            });
            // each import works on a temporary file of its own, none is left in the working directory
            assertFalse(new File("planilha.xlsx").exists());
        } finally {
            // Removes the file if an import left one behind, so later runs start clean.
            new File("planilha.xlsx").delete();
        }
        // The first POST is the package. `get(0)` throws if the service posted nothing.
        JsonObject body = enviados.get(0);
        assertEquals("eventos", body.get("pkgType").getAsString());
        JsonObject pkg = body.getAsJsonObject("pkg");
        assertEquals("MELDARIA-GERAL", pkg.get("name").getAsString());
        // only rows with a formula go in; the code stays plain, the other columns of the package are ciphered
        JsonArray eventos = pkg.getAsJsonArray("eventos");
        assertEquals(1, eventos.size(), eventos.toString());
        JsonObject evento = eventos.get(0).getAsJsonObject();
        assertEquals(9664, evento.get("CODEVENTO").getAsInt());
        // Only inequality with the plain description is checked, so the test does not depend on
        // the cipher's output.
        assertNotEquals("Salario 9664", evento.get("DESCREVENTO").getAsString());
        // OBSERVACAO is in the sheet but not among the package columns, so it must be dropped,
        // while TIPEVENTO and CODFORM are kept.
        assertTrue(evento.has("TIPEVENTO") && evento.has("CODFORM") && !evento.has("OBSERVACAO"), evento.toString());
    }

    @Test
    void spreadsheetOfCalculationBasesIsPostedAsTheEbaPackage() throws Throwable {
        List<JsonObject> enviados = new ArrayList<>();
        try {
            comServidores("{}", enviados, () -> {
                // The lower-case header `codeventoacum` shows that header case does not matter to
                // the import.
                JsonObject answer = service("EventosPkgSP.gerarPkgEbaMeldaria", "{\"PLANILHA\": \"" + planilha(
                        new Object[] {"codeventoacum", "CODEVENTOCOMP"}, new Object[] {9664, 9665}) + "\"}");
                assertFalse(answer.get("error").getAsBoolean(), answer.toString());
            });
            // each import works on a temporary file of its own, none is left in the working directory
            assertFalse(new File("planilha.xlsx").exists());
        } finally {
            new File("planilha.xlsx").delete();
        }
        JsonObject body = enviados.get(0);
        assertEquals("eba", body.get("pkgType").getAsString());
        // The array is compared as text: both keys are upper-cased, and the numeric cells 9664 and
        // 9665 come back as the strings "9664.0" and "9665.0".
        assertEquals("[{\"CODEVENTOACUM\":\"9664.0\",\"CODEVENTOCOMP\":\"9665.0\"}]", body.getAsJsonObject("pkg").getAsJsonArray("eventos").toString());
    }

    @Test
    void plainEventIsNotAPackageEventForDecryptionNorSaving() throws Throwable {
        // the vendor's packages are ciphered: only the code's answers to an input that is not one are run here
        JsonObject answer = service("EventosPkgSP.decryptEvt", "{\"evt\": {\"CODEVENTO\": 9664, \"DESCREVENTO\": \"Salario 9664\", \"INDICE\": \"10\"}}");
        // A plain event is not a valid cipher block, so `decryptEvt` returns an error answer
        // instead of throwing.
        assertTrue(answer.get("error").getAsBoolean(), answer.toString());
        // The whole message is fixed, including the `<br><br>` separator and the reason given by
        // the cipher.
        assertEquals("Erro ao descriptografar evento<br><br> Motivo: Tamanho do bloco de cifragem inválido", answer.get("errorMsg").getAsString());
        List<JsonObject> enviados = new ArrayList<>();
        // GET requests receive JSON that is not a package. `savePkg` must then post nothing to the
        // lambda, as the empty list below shows.
        comServidores("{\"nao\": \"e um pacote\"}", enviados,
                () -> service("EventosPkgSP.savePkg", "{\"evt\": {\"CODEVENTO\": 9664, \"DESCREVENTO\": \"Salario 9664\", \"DTALTER\": \"01/12/2026\"}}"));
        assertEquals(0, enviados.size(), enviados.toString());
    }

    @Test
    void failedPackageSaveAnswersWithTheError() throws Throwable {
        // A one-element array lets the lambda store the answer, because a local variable captured
        // by a lambda must be effectively final.
        JsonObject[] answer = new JsonObject[1];
        comServidores("{\"nao\": \"e um pacote\"}", new ArrayList<>(),
                () -> answer[0] = service("EventosPkgSP.savePkg", "{\"evt\": {\"CODEVENTO\": 9664, \"DESCREVENTO\": \"Salario 9664\", \"DTALTER\": \"01/12/2026\"}}"));
        assertTrue(answer[0].get("error").getAsBoolean(), String.valueOf(answer[0]));
    }
}
