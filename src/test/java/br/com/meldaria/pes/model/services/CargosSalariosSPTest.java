/*
 * Tests CargosSalariosSP against seeded company 9916 and a local HTTP server that answers as the
 * market salary sheet. startSheet seeds one cargo with two employees, starts the server on a free
 * port and points pes.lambda.url at it. stopSheet restores that property and stops the server. The
 * server records each JSON request in REQUESTS and picks a canned answer by the request's mode, so
 * the tests can check both the merged figures and what the service sent out.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The market salary sheet is an outside service: a local server plays it, answering by the request's mode. */
class CargosSalariosSPTest {

    /**
     * Started once for the class in startSheet and stopped in stopSheet.
     */
    private static HttpServer sheet;
    /**
     * Value of pes.lambda.url before the tests, or null when it was unset, so stopSheet can
     * restore it or clear it.
     */
    private static String before;
    /**
     * Every request body the server receives. It is filled on the server's handler thread and read
     * by the test thread, hence the concurrent list.
     */
    private static final List<JsonObject> REQUESTS = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void startSheet() throws Exception {
        // Employees 1 and 2 share cargo and CBO 991601, with base salaries 4500 and 5500, so the
        // company figures for that CBO are 2 people averaging 5000. The :F, :N, :S and :X
        // parameters are bound from the name/value pairs after the SQL.
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9916, 'cargos ltda')");
        update("INSERT INTO TFPCAR (CODCARGO, DESCRCARGO, CODCBO) VALUES (991601, 'Analista de sistemas', 991601)");
        String func = "INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, SALBASE, CODCARGO, SEXO) VALUES (9916, :F, :N, 1, 10, :S, 991601, :X)";
        update(func, "F", 1, "N", "joão silva", "S", 4500, "X", "M");
        update(func, "F", 2, "N", "maria souza", "S", 5500, "X", "F");

        // Port 0 lets the system choose a free port, read back below through
        // getAddress().getPort().
        sheet = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        sheet.createContext("/CargosSalarios", exchange -> {
            JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            REQUESTS.add(request);
            // Mode "analytic" gets per-CBO averages and counts keyed by CBO code. "filter" gets a
            // two-region list. Any other mode gets a single average of 4800 over 35 results.
            String mode = request.get("mode").getAsString();
            String answer = "analytic".equals(mode) ? "{\"991601\": {\"media\": 5200, \"total\": 120}, \"991602\": {\"media\": 4100, \"total\": 80}}"
                    : "filter".equals(mode) ? "{\"regioes\": [\"Brasil\", \"SP\"]}" : "{\"media\": 4800, \"resultados\": 35}";
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        sheet.start();
        before = System.getProperty("pes.lambda.url");
        // The services under test reach the local server through this property.
        System.setProperty("pes.lambda.url", "http://localhost:" + sheet.getAddress().getPort());
    }

    @AfterAll
    static void stopSheet() {
        if (before == null) {
            System.clearProperty("pes.lambda.url");
        } else {
            System.setProperty("pes.lambda.url", before);
        }
        sheet.stop(0);
    }

    @Test
    void companySalariesAreSetBesideTheMarket() throws Throwable {
        // Company figures for CBO 991601 are 2 people averaging (4500 + 5500) / 2 = 5000. They sit
        // beside the market's 5200 from the analytic canned answer.
        JsonObject answer = service("CargosSalariosSP.getAnalytics", "{\"regiao\": \"SP\"}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        JsonObject item = answer.getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals(2, item.getAsJsonObject("emp").get("total").getAsInt());
        assertEquals(5000, item.getAsJsonObject("emp").get("media").getAsInt());
        assertEquals(5200, item.getAsJsonObject("mer").get("media").getAsInt());
        // Checks that some outgoing request sent the company's CBO 991601 in data.user_cbos.
        assertTrue(REQUESTS.stream().anyMatch(r -> r.getAsJsonObject("data").has("user_cbos")
                && r.getAsJsonObject("data").getAsJsonArray("user_cbos").toString().contains("991601")));

        // The filter answer's two regions, Brasil and SP, come back as filters.regioes.
        JsonArray regioes = service("CargosSalariosSP.getFilterOptions", "{}").getAsJsonObject("filters").getAsJsonArray("regioes");
        assertEquals(2, regioes.size());
    }

    @Test
    void employeeSearchUsesItsOwnCbo() throws Throwable {
        // searchMode 1 for employee 1. The market average 4800 is the default-mode answer. geral
        // counts only that employee (total 1, average 4500). The cbo sent is "1", which no cargo
        // has, so these figures rest on employee 1's own CBO 991601.
        JsonObject data = service("CargosSalariosSP.getFiltredData", "{\"filterData\": {\"searchMode\": 1, \"codEmp\": 9916, \"codFunc\": 1, \"cbo\": \"1\"}}")
                .getAsJsonObject("data");
        assertEquals(4800, data.get("media").getAsInt());
        assertEquals(1, data.getAsJsonObject("geral").get("total").getAsInt());
        assertEquals(4500, data.getAsJsonObject("geral").get("media").getAsInt());
    }

    @Test
    void employeesOfTheCbo() throws Throwable {
        // Both employees of CBO 991601 are listed. The name stored as "joão silva" comes back
        // capitalised as "João Silva".
        JsonArray porCbo = service("CargosSalariosSP.getFuncsPorCBO", "{\"jsonInfo\": {}, \"cbo\": 991601}").getAsJsonArray("data");
        assertEquals(2, porCbo.size());
        assertTrue(porCbo.toString().contains("João Silva"), porCbo.toString());

        // Employee 2 of company 9916 with CBO 991601: the list includes "Maria Souza", which is
        // also stored in lower case.
        JsonArray daEmpresa = service("CargosSalariosSP.getGeralEmpData",
                "{\"jsonInfo\": {}, \"filterData\": {\"codEmp\": 9916, \"codFunc\": 2, \"cbo\": \"991601\"}}").getAsJsonArray("data");
        assertTrue(daEmpresa.toString().contains("Maria Souza"), daEmpresa.toString());
    }

    @Test
    void cargosSharingACboAverageOverAllTheirEmployees() throws Throwable {
        // Cargos 991602 and 991603 both carry CBO 991602, so their employees fall under one CBO
        // item.
        update("INSERT INTO TFPCAR (CODCARGO, DESCRCARGO, CODCBO) VALUES (991602, 'Contador', 991602), (991603, 'Contador pleno', 991602)");
        String func = "INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, SALBASE, CODCARGO) VALUES (9916, :F, 'contador', 1, 10, :S, :C)";
        update(func, "F", 3, "S", 2000, "C", 991602);
        update(func, "F", 4, "S", 5000, "C", 991603);
        update(func, "F", 5, "S", 5000, "C", 991603);
        // The average is taken over employees, not cargos: (2000 + 5000 + 5000) / 3 = 4000 with
        // total 3. Averaging the two cargo averages would give (2000 + 5000) / 2 = 3500. Index 1
        // is taken as the 991602 item.
        JsonObject emp = service("CargosSalariosSP.getAnalytics", "{\"regiao\": \"SP\"}").getAsJsonArray("data").get(1).getAsJsonObject().getAsJsonObject("emp");
        assertEquals(3, emp.get("total").getAsInt());
        assertEquals(4000, emp.get("media").getAsInt());
    }
}
