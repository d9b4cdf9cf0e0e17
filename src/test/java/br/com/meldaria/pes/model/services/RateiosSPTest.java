/*
 * Exercises the RateiosSP service end to end through StartSupport. One test seeds a cost centre
 * and a project, saves a 60 percent split for employee 1 of company 9866, reads it back with the
 * joined descriptions and then deletes it. The other test seeds a company, department, role,
 * employee and a user-group link, and checks the companies, departments and employees offered for
 * a split. The rateios helper is the read path of the first test, called once after the save and
 * once after the delete.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class RateiosSPTest {

    /**
     * Reads the RATEIOS array for employee 1 of company 9866, the same pair the FUNCS fragment
     * names in the save and delete calls.
     */
    private static JsonArray rateios() throws Throwable {
        return service("RateiosSP.loadRateiosFuncionario", "{\"CODEMP\": \"9866\", \"CODFUNC\": \"1\"}").getAsJsonArray("RATEIOS");
    }

    @Test
    void employeeCostSplitIsSavedListedAndDeleted() throws Throwable {
        // The split refers to cost centre and project 9866 by code, and the descriptions inserted
        // here are what the listing returns as CENTRORESULTADO and PROJETO.
        update("INSERT INTO TSICUS (CODCENCUS, DESCRCENCUS) VALUES (9866, 'CR 9866')");
        update("INSERT INTO TCSPRJ (CODPROJ, IDENTIFICACAO) VALUES (9866, 'Projeto 9866')");
        // A shared JSON fragment, so the save and the delete target the same employee.
        String funcs = "\"FUNCS\": [{\"CODEMP\": 9866, \"CODFUNC\": 1}]";

        // RATEIOORG is sent empty, and only the 60 percent row in RATEIOSSELECTS is expected back
        // in the listing.
        JsonObject saved = service("RateiosSP.atualizaRateiosFuncionarios", "{" + funcs + ", \"RATEIOORG\": [],"
                + " \"RATEIOSSELECTS\": [{\"PERCENTUAL\": 60, \"CODCR\": 9866, \"CODPROJ\": 9866, \"REFERENCIA\": \"01/05/2026\"}]}");
        assertFalse(saved.get("error").getAsBoolean(), saved.toString());

        JsonObject rateio = rateios().get(0).getAsJsonObject();
        assertEquals(60, rateio.get("PERCENTUAL").getAsInt());
        assertEquals("CR 9866", rateio.get("CENTRORESULTADO").getAsString());
        assertEquals("Projeto 9866", rateio.get("PROJETO").getAsString());
        assertEquals("01/05/2026", rateio.get("REFERENCIA").getAsString());

        // The delete identifies the split by cost centre and project only, and the listing must be
        // empty afterwards.
        service("RateiosSP.excluiRateiosFuncionarios", "{" + funcs + ", \"RATEIO\": {\"CODCR\": 9866, \"CODPROJ\": 9866}}");
        assertEquals(0, rateios().size());
    }

    @Test
    void companiesDepartmentsAndEmployeesAreOfferedForTheSplit() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, CGC) VALUES (9943, 'rateio ltda', '99430000000100')");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, REFERENCIA) VALUES (9943, 'S', DATE '2026-05-01')");
        update("INSERT INTO TFPDEP (CODDEP, DESCRDEP) VALUES (9943, 'financeiro')");
        update("INSERT INTO TFPCAR (CODCARGO, DESCRCARGO) VALUES (9943, 'contador')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, CODDEP, CODCARGO) VALUES (9943, 1, 'bruna lima', 1, 10, 9943, 9943)");
        // Links user 0 to group 9943 and that group to company 9943, so the company is reachable
        // through a group for user 0.
        update("INSERT INTO TFPUSUGRU (CODUSU, CODGRU) VALUES (0, 9943)");
        update("INSERT INTO TFPPGE (CODGRU, CODEMP) VALUES (9943, 9943)");

        // The expected text shows the trade name title-cased, the one employee counted, and the
        // 14-digit CGC formatted with separators: 99430000000100 becomes 99.430.000/0001-00.
        assertTrue(service("RateiosSP.loadEmpresas", "{}").getAsJsonArray("EMPRESAS").toString()
                .contains("{\"CODEMP\":\"9943\",\"NOMEFANTASIA\":\"Rateio Ltda\",\"QTDFUNC\":\"1\",\"INSCRICAO\":\"99.430.000/0001-00\"}"));
        JsonObject dep = service("RateiosSP.loadDepartamentos", "{\"EMPRESAS\": [{\"CODEMP\": 9943}]}").getAsJsonArray("DEPARTAMENTOS").get(0).getAsJsonObject();
        assertEquals("Financeiro", dep.get("DESCRDEP").getAsString());
        // Employees are filtered by both the company list and the department list, and QTDRAT is 0
        // because no split exists yet for this employee.
        JsonObject func = service("RateiosSP.loadFuncionarios", "{\"EMPRESAS\": [{\"CODEMP\": 9943}], \"DEPARTAMENTOS\": [{\"CODDEP\": 9943}]}")
                .getAsJsonArray("FUNCIONARIOS").get(0).getAsJsonObject();
        assertEquals("Bruna Lima", func.get("NOMEFUNC").getAsString());
        assertEquals("Contador", func.get("CARGO").getAsString());
        assertEquals(0, func.get("QTDRAT").getAsInt());
    }
}
