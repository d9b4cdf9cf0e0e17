/*
 * Checks the payroll-to-finance integration. Each test seeds a department, an employee, a
 * net-salary base, an operation type, a bank account and a financial setup, then calls the summary
 * and integrate methods with the PEDIDO request. The resulting TGFFIN title is found through the
 * NUFIN that integration leaves on the TFPBAS row. The tests cover the title's amount, cost center
 * and sign, its number relative to the TGFNUM counter, exact cents on a large amount, and the
 * error answer for a company without a financial setup.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Company 9631: Ana's net salary of November goes to the financial module as one payable title. */
class FinanceiroFolhaSPTest {

    /**
     * Selects employee 1 with net salary 2800 for company 9631 and setup 9631. Other tests derive
     * their requests with String.replace on the exact texts "CODEMP": 9631, "CODTFPFIN": 9631 and
     * "SALLIQ": 2800. Changing the spacing or values here would silently leave those requests
     * pointing at company 9631.
     */
    private static final String PEDIDO = "{\"FUNCSSELECIONADOS\": [{\"CODFUNC\": 1, \"SALLIQ\": 2800}], \"CODEMP\": 9631, \"TIPFOLHA\": \"N\","
            + " \"CODTFPFIN\": 9631, \"DTREF\": \"01/11/2026\", \"DTVENCIMENTO\": \"05/12/2026\", \"DTENTRADASAIDA\": \"01/12/2026\","
            + " \"DTNEGOCIACAO\": \"01/12/2026\", \"USAFUNCPARC\": false, \"LANCUNICO\": false, \"ADIANTAMOV\": false, \"HISTORICO\": \"Folha 9631\"}";

    @Test
    void netSalaryIsSummarizedAndIntegratedAsAPayable() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9631, 'EMP9631')");
        // The department carries cost center 9631, while the financial setup below has CODCENCUS
        // 0. The title is expected with 9631, so its cost center comes through the employee's
        // department.
        update("INSERT INTO TFPDEP (CODDEP, DESCRDEP, CODCENCUS) VALUES (9631, 'DEP 9631', 9631)");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, CODDEP) VALUES (9631, 1, 'ANA', 1, 10, 9631)");
        // The net-salary base row. integra writes the new title's NUFIN back into it, which is how
        // the title is found afterwards.
        update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, SALLIQ, STATUS) VALUES (9631, 1, DATE '2026-11-01', 'N', 2800, 1)");
        update("INSERT INTO TGFTOP (CODTIPOPER, DESCROPER, DHALTER) VALUES (9631, 'FOLHA 9631', DATE '2026-01-01')");
        update("INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, CODBCO) VALUES (9631, 'CONTA 9631', 1)");
        // Setup 9631 ties the operation type and bank account seeded above to the title. Its
        // CODTIPOPER 9631 is the value the summary reports.
        update("INSERT INTO TFPFIN (CODTFPFIN, HISTORICO, CODNAT, CODTIPOPER, CODTIPTIT, CODCENCUS, CODCTABCOINT) VALUES (9631, 'FOLHA', 1, 9631, 1, 0, 9631)");

        // The summary takes the request under integracaoJson, while integra takes the same request
        // under answer.
        JsonObject resumo = service("FinanceiroFolhaSP.resumoIntegracaoFinanceira", "{\"integracaoJson\": " + PEDIDO + "}")
                .getAsJsonArray("funcionarios").get(0).getAsJsonObject();
        assertEquals("ANA", resumo.get("NOMEFUNC").getAsString());
        assertEquals(9631, resumo.get("CODTIPOPER").getAsInt());

        // An empty erros array means every selected employee was integrated.
        assertEquals(0, service("FinanceiroFolhaSP.integra", "{\"answer\": " + PEDIDO + "}").getAsJsonArray("erros").size());
        List<Map<String, Object>> bas = query("SELECT NUFIN FROM TFPBAS WHERE CODEMP = 9631 AND CODFUNC = 1");
        List<Map<String, Object>> fin = query("SELECT VLRDESDOB, CODCENCUS, RECDESP FROM TGFFIN WHERE NUFIN = :N", "N", bas.get(0).get("NUFIN"));
        // compareTo ignores scale, so 2800 and 2800.00 count as equal where equals would fail.
        assertEquals(0, new BigDecimal("2800").compareTo((BigDecimal) fin.get(0).get("VLRDESDOB")));
        assertEquals(9631, ((Number) fin.get(0).get("CODCENCUS")).intValue());
        // RECDESP -1 is the sign the payable title must carry.
        assertEquals(-1, ((Number) fin.get(0).get("RECDESP")).intValue());
    }

    /** Numbers up to the TGFFIN counter are already given out, so the payable takes the next one. */
    @Test
    void payableIsNumberedAfterTheFinancialCounter() throws Throwable {
        update("INSERT INTO TFPDEP (CODDEP, DESCRDEP, CODCENCUS) VALUES (9642, 'DEP 9642', 9642)");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, CODDEP) VALUES (9642, 1, 'BIA', 1, 10, 9642)");
        update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, SALLIQ, STATUS) VALUES (9642, 1, DATE '2026-11-01', 'N', 2800, 1)");
        update("INSERT INTO TGFTOP (CODTIPOPER, DESCROPER, DHALTER) VALUES (9642, 'FOLHA 9642', DATE '2026-01-01')");
        update("INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, CODBCO) VALUES (9642, 'CONTA 9642', 1)");
        update("INSERT INTO TFPFIN (CODTFPFIN, HISTORICO, CODNAT, CODTIPOPER, CODTIPTIT, CODCENCUS, CODCTABCOINT) VALUES (9642, 'FOLHA', 1, 9642, 1, 0, 9642)");
        // Sets the TGFFIN counter five above the highest NUFIN already used, or to 5 on an empty
        // table. With a largest NUFIN of 40 the counter holds 45, and the new title must be
        // numbered above 45, not 41.
        update("INSERT INTO TGFNUM (ARQUIVO, CODEMP, ULTCOD) SELECT 'TGFFIN', 0, COALESCE(MAX(NUFIN), 0) + 5 FROM TGFFIN");
        try {
            BigDecimal ultCod = (BigDecimal) query("SELECT ULTCOD FROM TGFNUM WHERE ARQUIVO = 'TGFFIN'").get(0).get("ULTCOD");
            String pedido = PEDIDO.replace("\"CODEMP\": 9631", "\"CODEMP\": 9642").replace("\"CODTFPFIN\": 9631", "\"CODTFPFIN\": 9642");
            assertEquals(0, service("FinanceiroFolhaSP.integra", "{\"answer\": " + pedido + "}").getAsJsonArray("erros").size());
            BigDecimal nufin = (BigDecimal) query("SELECT NUFIN FROM TFPBAS WHERE CODEMP = 9642 AND CODFUNC = 1").get(0).get("NUFIN");
            // Strictly greater: a title numbered equal to the counter would reuse a number already
            // given out.
            assertTrue(nufin.compareTo(ultCod) > 0, nufin + " <= " + ultCod);
        } finally {
            // The counter row is removed even when an assertion fails, so other tests number their
            // titles without it.
            update("DELETE FROM TGFNUM WHERE ARQUIVO = 'TGFFIN'");
        }
    }

    /** A net salary with more digits than a float holds goes to the payable to the cent. */
    @Test
    void largeNetSalaryIsIntegratedToTheCent() throws Throwable {
        update("INSERT INTO TFPDEP (CODDEP, DESCRDEP, CODCENCUS) VALUES (9643, 'DEP 9643', 9643)");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, CODDEP) VALUES (9643, 1, 'CAIO', 1, 10, 9643)");
        // 131072.01 is 2^17 plus one cent. A float has 24 significant bits, so at this size its
        // step is 2^-6 = 0.015625. The nearest float is then 131072.015625, which would round to
        // 131072.02.
        update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, SALLIQ, STATUS) VALUES (9643, 1, DATE '2026-11-01', 'N', 131072.01, 1)");
        update("INSERT INTO TGFTOP (CODTIPOPER, DESCROPER, DHALTER) VALUES (9643, 'FOLHA 9643', DATE '2026-01-01')");
        update("INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, CODBCO) VALUES (9643, 'CONTA 9643', 1)");
        update("INSERT INTO TFPFIN (CODTFPFIN, HISTORICO, CODNAT, CODTIPOPER, CODTIPTIT, CODCENCUS, CODCTABCOINT) VALUES (9643, 'FOLHA', 1, 9643, 1, 0, 9643)");
        // All three substitutions must match, otherwise the request still names company 9631 or
        // salary 2800.
        String pedido = PEDIDO.replace("\"CODEMP\": 9631", "\"CODEMP\": 9643").replace("\"CODTFPFIN\": 9631", "\"CODTFPFIN\": 9643")
                .replace("\"SALLIQ\": 2800", "\"SALLIQ\": 131072.01");

        assertEquals(0, service("FinanceiroFolhaSP.integra", "{\"answer\": " + pedido + "}").getAsJsonArray("erros").size());
        Object nufin = query("SELECT NUFIN FROM TFPBAS WHERE CODEMP = 9643 AND CODFUNC = 1").get(0).get("NUFIN");
        // Compares the stored amount exactly against 131072.01, so any pass through a float shows
        // up as a cent off.
        assertEquals(0, new BigDecimal("131072.01").compareTo((BigDecimal) query("SELECT VLRDESDOB FROM TGFFIN WHERE NUFIN = :N", "N", nufin).get(0).get("VLRDESDOB")));
    }

    @Test
    void summaryWithoutFinancialSettingsGetsTheErrorAnswer() throws Throwable {
        // Company 9632 has no TFPFIN row and the request names no CODTFPFIN, so the summary
        // answers with an error whose message asks for that registration.
        JsonObject answer = service("FinanceiroFolhaSP.resumoIntegracaoFinanceira",
                "{\"integracaoJson\": {\"FUNCSSELECIONADOS\": [], \"CODEMP\": 9632, \"TIPFOLHA\": \"N\"}}");
        assertTrue(answer.get("error").getAsBoolean());
        assertTrue(answer.get("errorMsg").getAsString().contains("#realize o cadastro#"), answer.toString());
    }
}
