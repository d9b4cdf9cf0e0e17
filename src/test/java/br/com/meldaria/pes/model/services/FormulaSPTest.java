/*
 * Exercises the formula service through its entry points: saving new and edited formulas, reading
 * them back by PSEUDOCODFORM, deleting, rejecting an empty body, keeping a standard formula and
 * its history on delete, and refusing a user without rights. The two helpers build the JSON
 * requests. salvar always sends meldaria false, so the standard-formula test writes its requests
 * by hand. Only the history check reads a table directly.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.comoUsuario;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class FormulaSPTest {

    /**
     * TELA_NAME names the screen whose permission is checked. pseudoCod is spliced in unquoted, so
     * it must be a numeric string such as the one salvarFormula returns.
     */
    private static JsonObject formula(String pseudoCod) throws Throwable {
        return service("FormulaSP.getFormula", "{\"PSEUDOCODFORM\": " + pseudoCod + ", \"TELA_NAME\": \"Formulas\"}").getAsJsonObject("formula");
    }

    private static JsonObject salvar(String formula, boolean isEditing) throws Throwable {
        return service("FormulaSP.salvarFormula", "{\"formula\": " + formula + ", \"isEditing\": " + isEditing + ", \"meldaria\": false}");
    }

    @Test
    void formulaIsCreatedEditedAndDeleted() throws Throwable {
        // The code assigned on creation comes back as pseudoCodForm and keys every later call in
        // this test.
        String pseudoCod = salvar("{\"DESCRFORM\": \"Bonus 9460\", \"FORMULA\": \"return 10;\"}", false).get("pseudoCodForm").getAsString();
        assertEquals("return 10;", formula(pseudoCod).get("FORMULA").getAsString());

        salvar("{\"PSEUDOCODFORM\": " + pseudoCod + ", \"DESCRFORM\": \"Bonus 9460 dobrado\", \"FORMULA\": \"return 20;\"}", true);
        JsonObject editada = formula(pseudoCod);
        assertEquals("Bonus 9460 dobrado", editada.get("DESCRFORM").getAsString());
        assertEquals("return 20;", editada.get("FORMULA").getAsString());

        service("FormulaSP.deleteFormula", "{\"PSEUDOCODFORM\": " + pseudoCod + "}");
        // Deletion is checked by searching the serialized list for the description text. Any
        // formula left behind whose description contains "Bonus 9460", the edited "Bonus 9460
        // dobrado" included, would fail it.
        assertFalse(service("FormulaSP.getAllFormulas", "{\"jsonInfo\": {}}").getAsJsonArray("forms").toString().contains("Bonus 9460"));
    }

    @Test
    void emptyFormulaGetsTheErrorAnswer() throws Throwable {
        // An empty FORMULA gets a normal JSON reply with error true and the message, not a thrown
        // exception.
        JsonObject answer = salvar("{\"DESCRFORM\": \"Sem corpo\", \"FORMULA\": \"\"}", false);
        assertTrue(answer.get("error").getAsBoolean());
        assertEquals("Fórmula está vazia!", answer.get("exceptionMsg").getAsString());
    }

    @Test
    void deletingAStandardFormulaKeepsItsHistory() throws Throwable {
        // With meldaria true the formula is saved as a standard one. The edit that follows is what
        // gives it at least one TFPNEWFORHIST row.
        String pseudoCod = service("FormulaSP.salvarFormula", "{\"formula\": {\"DESCRFORM\": \"Padrao 9461\", \"FORMULA\": \"return 1;\"},"
                + " \"isEditing\": false, \"meldaria\": true}").get("pseudoCodForm").getAsString();
        service("FormulaSP.salvarFormula", "{\"formula\": {\"PSEUDOCODFORM\": " + pseudoCod + ", \"DESCRFORM\": \"Padrao 9461\", \"FORMULA\": \"return 2;\"},"
                + " \"isEditing\": true, \"meldaria\": true}");
        String historico = "SELECT 1 FROM TFPNEWFORHIST WHERE PSEUDOCODFORM = :P";
        int antes = query(historico, "P", Integer.valueOf(pseudoCod)).size();
        assertTrue(antes > 0);
        // For a standard formula, the delete must leave both the latest body and the number of
        // history rows as they were.
        service("FormulaSP.deleteFormula", "{\"PSEUDOCODFORM\": " + pseudoCod + "}");
        assertEquals("return 2;", formula(pseudoCod).get("FORMULA").getAsString());
        assertEquals(antes, query(historico, "P", Integer.valueOf(pseudoCod)).size());
    }

    @Test
    void userWithoutPermissionGetsTheNoPermissionAnswer() throws Throwable {
        // Registers a CRUD permission row for a screen name used only here. User 946201 is
        // expected to lack it, so both the read and the compile are refused with NO_PERMISSION.
        update("INSERT INTO TFPTELASPERM (CODPERM, TELA, TELA_ID, FUNCAO, DESCRICAO) VALUES (9462, 'html5.Formulas9462', 9462, 'CRUD', 'Formulas')");
        String tela = "\"TELA_NAME\": \"html5.Formulas9462\"";
        comoUsuario("946201", () -> {
            assertTrue(service("FormulaSP.getFormula", "{\"PSEUDOCODFORM\": 1, " + tela + "}").get("NO_PERMISSION").getAsBoolean());
            assertTrue(service("FormulaSP.tryCompile", "{\"formula\": {\"FORMULA\": \"return 1;\"}, " + tela + "}").get("NO_PERMISSION").getAsBoolean());
        });
    }
}
