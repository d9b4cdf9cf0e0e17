/*
 * Drives the accounting-formula service through a full add, edit and delete cycle on one formula.
 * Each step is checked through the service's own read calls, not the database. The FORMID returned
 * by the add is passed into every later request, so the steps only work in this order.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class FormulaContabilSPTest {

    /**
     * Fetches the whole list on every call and compares FORMID as text, so it finds the formula
     * whether the service returns the id as a number or as a string.
     */
    private static boolean listed(String formId) throws Throwable {
        for (JsonElement e : service("FormulaContabilSP.getFormulasContabeis", "{}").getAsJsonArray("formulas")) {
            if (formId.equals(e.getAsJsonObject().get("FORMID").getAsString())) {
                return true;
            }
        }
        return false;
    }

    @Test
    void formulaIsAddedEditedAndDeleted() throws Throwable {
        JsonObject added = service("FormulaContabilSP.saveCadastroFormula", "{\"operacao\": \"adicao\", \"formula\":"
                + " {\"DESCR\": \"Provisao de ferias\", \"TERCOFERIAS\": \"S\", \"MULTIPLICADOR\": 1.5, \"PERFGTS\": \"S\"}}");
        String formId = added.get("FORMID").getAsString();
        assertTrue(listed(formId));

        // The edit sends FORMID as a bare JSON number, while the read below sends it quoted, so
        // both forms reach the service.
        service("FormulaContabilSP.saveCadastroFormula", "{\"operacao\": \"edicao\", \"formula\":"
                + " {\"FORMID\": " + formId + ", \"DESCR\": \"Provisao de 13\", \"MULTIPLICADOR\": 2}}");
        JsonObject formula = service("FormulaContabilSP.getConfiguracaoFormula", "{\"formId\": \"" + formId + "\"}").getAsJsonObject("formula");
        assertEquals("Provisao de 13", formula.get("DESCR").getAsString());
        // MULTIPLICADOR went in as 1.5 and is edited to 2, so reading 2 back as an int shows the
        // new value replaced the old one.
        assertEquals(2, formula.get("MULTIPLICADOR").getAsInt());

        // The delete needs only FORMID in the formula object; listed then scans the fresh list to
        // confirm the code is gone.
        service("FormulaContabilSP.saveCadastroFormula", "{\"operacao\": \"delecao\", \"formula\": {\"FORMID\": " + formId + "}}");
        assertFalse(listed(formId));
    }
}
