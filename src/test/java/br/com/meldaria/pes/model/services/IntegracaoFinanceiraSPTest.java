/*
 * Tests the finance integration service: adding, listing, editing, reading and deleting finance
 * configurations, generating the next configuration code, and totalling payroll values for
 * selected employees. Setup rows go straight to the tables. The historico helper reads
 * configurations back through the service to check edits and deletion.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class IntegracaoFinanceiraSPTest {

    /**
     * Finds the configuration whose data code equals cod and returns its value text, the history
     * the tests compare. Returns null when no entry matches, which the delete check relies on.
     */
    private static String historico(String cod) throws Throwable {
        for (JsonElement e : service("IntegracaoFinanceiraSP.getConfiguracoesIntegracao", "{}").getAsJsonArray("CONFIG")) {
            if (cod.equals(e.getAsJsonObject().get("data").getAsString())) {
                return e.getAsJsonObject().get("value").getAsString();
            }
        }
        return null;
    }

    /** The advance events are the global parameter FPADSALARIAL, put back as it was after the test. */
    @Test
    void advanceTotalWithoutPayrollTypeKeepsTheCents() throws Throwable {
        // Three advance movements of 33333.33 for employees 1 to 3 add up to 99999.99.
        for (int func = 1; func <= 3; func++) {
            update("INSERT INTO TFPMOV (REFERENCIA, CODEMP, CODFUNC, TIPMOV, CODEVENTO, SEQUENCIA, VLRMOV) VALUES (DATE '2024-05-01', 9649, :F, 'M', 964901, 1, 33333.33)", "F", func);
        }
        List<Map<String, Object>> antes = query("SELECT INTEIRO FROM TSIPAR WHERE CHAVE = 'FPADSALARIAL' AND CODUSU = 0");
        // Points FPADSALARIAL at event 964901 so that these movements are taken as advances; the
        // earlier value is restored in the finally block.
        update("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('FPADSALARIAL', 0, 'I', 964901)");
        try {
            // adiantaMov true, seqMov -1 and no tipFolha ask for the advance total of the three
            // employees.
            JsonObject totais = service("IntegracaoFinanceiraSP.getTotaisInfoFunc", "{\"codEmp\": 9649, \"dataRef\": \"01/05/2024\", \"adiantaMov\": true,"
                    + " \"seqMov\": -1, \"funcionariosSelecionados\": [{\"CODFUNC\": 1}, {\"CODFUNC\": 2}, {\"CODFUNC\": 3}]}");
            // compareTo ignores scale, so 99999.99 and 99999.990 are both accepted, but any lost
            // cent fails.
            assertEquals(0, new BigDecimal("99999.99").compareTo(totais.get("SALLIQ").getAsBigDecimal()), totais.toString());
        } finally {
            if (antes.isEmpty()) {
                update("DELETE FROM TSIPAR WHERE CHAVE = 'FPADSALARIAL' AND CODUSU = 0");
            } else {
                update("UPDATE TSIPAR SET INTEIRO = :I WHERE CHAVE = 'FPADSALARIAL' AND CODUSU = 0", "I", antes.get(0).get("INTEIRO"));
            }
        }
    }

    @Test
    void financeConfigurationIsAddedEditedAndDeleted() throws Throwable {
        // Bank account 954801 of bank 341; the edit links it to the configuration, and
        // getConfigSel later returns 341 as codBco.
        update("INSERT INTO TSICTA (CODCTABCOINT, CODBCO) VALUES (954801, 341)");
        JsonObject added = service("IntegracaoFinanceiraSP.adicionaConfiguracaoFinanceira", "{\"integracao\": {\"HISTORICO\": \"Folha mensal\","
                + " \"CODNAT\": 954801, \"CODTIPOPER\": 954801, \"CODTIPTIT\": 1, \"TIPOMARCCH\": \"N\", \"CODPARC\": 954801}}");
        // This answer's status key is Result with a capital R.
        assertEquals("SUCCESS", added.get("Result").getAsString(), added.toString());
        String cod = added.get("CODTFPFIN").getAsString();
        // The trailing comma keeps a code such as 12 from matching inside 123.
        assertTrue(service("IntegracaoFinanceiraSP.ListaConfiguracoesFinanceira", "{\"jsonInfo\": {}}").getAsJsonArray("listaConfiguracoes").toString()
                .contains("\"CODTFPFIN\":" + cod + ","));
        int proximo = service("IntegracaoFinanceiraSP.geraCodIntegracaoAdicao", "{}").get("CODTFPFIN").getAsInt();
        assertTrue(proximo > Integer.parseInt(cod));

        // The edit changes the history and adds the bank account; CODNAT 954801 from the add must
        // survive it.
        service("IntegracaoFinanceiraSP.gravaConfiguracoesFinaceiraEditada", "{\"CODTFPFIN\": " + cod + ", \"listaConfiguracaoIntegracao\":"
                + " {\"CODTFPFIN\": " + cod + ", \"HISTORICO\": \"Folha editada\", \"CODCTABCOINT\": 954801}}");
        assertEquals("Folha editada", historico(cod));
        JsonObject sel = service("IntegracaoFinanceiraSP.getConfigSel", "{\"codCfgIntFin\": " + cod + "}").getAsJsonObject("cfgIntFin");
        assertEquals(341, sel.get("codBco").getAsInt());
        assertEquals(954801, sel.get("codNat").getAsInt());

        service("IntegracaoFinanceiraSP.deletaIntegracao", "{\"CODTFPFIN\": " + cod + "}");
        assertEquals(null, historico(cod));
    }

    @Test
    void payrollTotalsOfTheSelectedEmployees() throws Throwable {
        // Three employees are inserted but only 1 and 2 are selected. Base 3000 + 3000 = 6000,
        // gross 3500 + 4000 = 7500 as PROVENTOS, and net 3100 + 3400 = 6500, so employee 3's 9000
        // and 8000 must not be counted.
        String bas = "INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, SALBASE, SALBRUTO, SALLIQ) VALUES (9548, :F, DATE '2024-05-01', 'N', 3000, :B, :L)";
        update(bas, "F", 1, "B", 3500, "L", 3100);
        update(bas, "F", 2, "B", 4000, "L", 3400);
        update(bas, "F", 3, "B", 9000, "L", 8000);
        JsonObject totais = service("IntegracaoFinanceiraSP.getTotaisInfoFunc", "{\"codEmp\": 9548, \"dataRef\": \"01/05/2024\", \"tipFolha\": \"N\","
                + " \"adiantaMov\": false, \"seqMov\": 0, \"funcionariosSelecionados\": [{\"CODFUNC\": 1}, {\"CODFUNC\": 2}]}");
        assertFalse(totais.get("error").getAsBoolean(), totais.toString());
        assertEquals(6000, totais.get("SALBASE").getAsInt());
        assertEquals(7500, totais.get("PROVENTOS").getAsInt());
        assertEquals(6500, totais.get("SALLIQ").getAsInt());
    }

    @Test
    void deletingWithoutCodeGetsTheErrorAnswer() throws Throwable {
        // Without CODTFPFIN the delete returns the error answer with this exact message.
        JsonObject answer = service("IntegracaoFinanceiraSP.deletaIntegracao", "{}");
        assertTrue(answer.get("error").getAsBoolean());
        assertEquals("CODTFPFIN indefinido", answer.get("errorMsg").getAsString());
    }
}
