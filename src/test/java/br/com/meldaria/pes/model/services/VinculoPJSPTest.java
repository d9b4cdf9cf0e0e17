/*
 * Tests the contractor-link service VinculoPJSP through StartSupport, which runs each call as the
 * command line does and returns its responseBody. The first two tests give access to their company
 * by linking user 0 to a group and that group to the company in TFPUSUGRU and TFPPGE. They use
 * different codes, 9140 and 9942, so the rows and links of one test never appear in the other's
 * lists or checks. The first test adds a link, lists it and deletes it by key. The second updates
 * the name, reads the details and deletes through a selection list, checking TFPVPJ directly. The
 * third runs as user 9468, who has no such rows, and expects both read methods to answer with the
 * message for users outside the personnel department. These methods report failure in an error
 * field, not erros.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.comoUsuario;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class VinculoPJSPTest {

    /**
     * Lists the links of company 9140 with an empty jsonInfo filter. It fails the test at once
     * when error is true and otherwise returns the vinculoPJs array.
     */
    private static JsonArray vinculos() throws Throwable {
        JsonObject answer = service("VinculoPJSP.getVinculosPJ", "{\"codEmp\": 9140, \"jsonInfo\": {}}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        return answer.getAsJsonArray("vinculoPJs");
    }

    @Test
    void contractorOfAPermittedCompanyIsAddedListedAndDeleted() throws Throwable {
        // The group and company rows come before the add, which is made for company 9140 in the
        // name of user 0.
        update("INSERT INTO TFPUSUGRU (CODUSU, CODGRU) VALUES (0, 9140)");
        update("INSERT INTO TFPPGE (CODGRU, CODEMP) VALUES (9140, 9140)");

        // dtNasc and dtInicio go in as yyyy-MM-dd, and an empty dtFim stands for no end date.
        JsonObject added = service("VinculoPJSP.addVinculoPJ", "{\"codEmp\": 9140, \"codDep\": 1, \"nome\": \"Consultoria Alfa\", \"codUsu\": 0,"
                + " \"cnpj\": \"11222333000181\", \"dtNasc\": \"1990-02-01\", \"dtInicio\": \"2026-01-01\", \"dtFim\": \"\", \"pertenceDP\": \"N\"}");
        assertFalse(added.get("error").getAsBoolean(), added.toString());
        // The key made by the add is kept as text and spliced unquoted into later requests, so it
        // reaches them as a JSON number.
        String codVpj = added.get("codVPJ").getAsString();

        JsonArray lista = vinculos();
        // The count of exactly one requires that company 9140 has no other links when the test
        // starts.
        assertEquals(1, lista.size());
        assertEquals("Consultoria Alfa", lista.get(0).getAsJsonObject().get("nome").getAsString());

        // The delete's answer is not checked. The empty list that follows is what proves the row
        // is gone.
        service("VinculoPJSP.deleteVinculoPJ", "{\"codEmp\": 9140, \"codVPJ\": " + codVpj + "}");
        assertEquals(0, vinculos().size());
    }

    @Test
    void contractorIsReadUpdatedAndDeletedWithTheSelection() throws Throwable {
        update("INSERT INTO TFPUSUGRU (CODUSU, CODGRU) VALUES (0, 9942)");
        update("INSERT INTO TFPPGE (CODGRU, CODEMP) VALUES (9942, 9942)");
        String codVpj = service("VinculoPJSP.addVinculoPJ", "{\"codEmp\": 9942, \"codDep\": 1, \"nome\": \"Consultoria Beta\", \"codUsu\": 0,"
                + " \"cnpj\": \"11222333000181\", \"dtNasc\": \"1990-02-01\", \"dtInicio\": \"2026-01-01\", \"dtFim\": \"\", \"pertenceDP\": \"N\"}").get("codVPJ").getAsString();

        // The update sends only the key and the new name. The details read next still show the
        // birth date, so fields left out of the request are expected to keep their values.
        JsonObject updated = service("VinculoPJSP.updateVinculoPJ", "{\"vinculoPJ\": {\"codEmp\": 9942, \"codVPJ\": " + codVpj + ", \"nome\": \"Consultoria Gama\"}}");
        assertFalse(updated.get("error").getAsBoolean(), updated.toString());
        JsonObject info = service("VinculoPJSP.getInfoVinculoPJ", "{\"codEmp\": 9942, \"codVPJ\": " + codVpj + "}").getAsJsonArray("infoVinculoPJs").get(0).getAsJsonObject();
        assertEquals("Consultoria Gama", info.get("nome").getAsString());
        // The birth date sent as 1990-02-01 comes back as 01/02/1990, in day/month/year order.
        assertEquals("01/02/1990", info.get("dtNasc").getAsString());

        // The bulk delete takes a list of keys in upper case, CODEMP and CODVPJ, unlike the
        // camelCase fields of the other methods. It reports "sucesso" under retorno.resultado.
        JsonObject deleted = service("VinculoPJSP.deleteVinculosPJ", "{\"vinculosSelecionados\": [{\"CODEMP\": 9942, \"CODVPJ\": " + codVpj + "}]}");
        assertEquals("sucesso", deleted.getAsJsonObject("retorno").get("resultado").getAsString());
        assertEquals(0, query("SELECT 1 FROM TFPVPJ WHERE CODEMP = 9942").size());
    }

    @Test
    void userOutsideThePersonnelDepartmentIsToldSo() throws Throwable {
        // comoUsuario sets pes.user.id to 9468 for the block only and restores the previous value
        // even when an assertion inside fails.
        comoUsuario("9468", () -> {
            for (String metodo : new String[] { "getVinculosPJ", "getInfoVinculoPJ" }) {
                // One request body serves both methods: it carries codVPJ for getInfoVinculoPJ and
                // jsonInfo for getVinculosPJ.
                JsonObject answer = service("VinculoPJSP." + metodo, "{\"codEmp\": 9468, \"codVPJ\": 1, \"jsonInfo\": {}}");
                // The null check comes first, so a missing responseBody fails with the method's
                // name instead of a NullPointerException.
                assertTrue(answer != null && answer.toString().contains("Você não pertence ao DP"), metodo + ": " + answer);
            }
        });
    }
}
