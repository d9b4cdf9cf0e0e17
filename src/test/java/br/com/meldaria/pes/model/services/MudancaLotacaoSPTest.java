/*
 * Drives the workplace-assignment service through its JSON calls against seeded company, employee
 * and partner rows, then checks both the service answers and the stored rows. One test walks
 * employee 1 of company 9545 through listing, selection, two saves, an edit and a delete, and each
 * step relies on the rows the previous step left. The other test checks the error answer when no
 * employees are sent. Two helpers reread the assignment list and the stored CODCIDTRAB between
 * steps.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class MudancaLotacaoSPTest {

    /**
     * Asks the service for the assignment rows of employee 1 in company 9545. The test reads index
     * 0 as the earlier period, as the DTFIM check after the two saves shows.
     */
    private static JsonArray lotacoes() throws Throwable {
        return service("MudancaLotacaoSP.getLotacoesFuncionarios", "{\"codEmp\": \"9545\", \"codFunc\": \"1\"}").getAsJsonArray("returnFiltro");
    }

    /**
     * Reads CODCIDTRAB straight from the table, so it sees what the service stored rather than
     * what it answered. The value comes back as a JDBC number, which is why the call sites cast it
     * to Number.
     */
    private static Object cidadeTrabalho() throws Exception {
        return query("SELECT CODCIDTRAB FROM TFPFUN WHERE CODEMP = 9545 AND CODFUNC = 1").get(0).get("CODCIDTRAB");
    }

    @Test
    void workplaceChangesCloseThePreviousPeriod() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9545, 'lotacao ltda')");
        // Named parameters follow the SQL as name/value pairs. SITUACAO 1 and 8 give one employee
        // the listing keeps and one it drops, as the size check below shows.
        String fun = "INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO) VALUES (9545, :F, :N, :S)";
        update(fun, "F", 1, "N", "ana lima", "S", 1);
        update(fun, "F", 2, "N", "bia reis", "S", 8);
        // CODCID is bound to the same :P as CODPARC, so each partner's city code equals its
        // partner number. That is why CODCIDTRAB is later compared with 954501 and 954502.
        String par = "INSERT INTO TGFPAR (CODPARC, NOMEPARC, CODCID) VALUES (:P, :N, :P)";
        update(par, "P", 954501, "N", "Tomador A");
        update(par, "P", 954502, "N", "Tomador B");

        // Only ana lima (SITUACAO 1) comes back for the reference date 01/05/2024; bia reis, with
        // SITUACAO 8, is left out.
        JsonArray funcs = service("MudancaLotacaoSP.getFuncionarios", "{\"codEmp\": \"9545\", \"dataRef\": \"01/05/2024\", \"jsonInfo\": {}}").getAsJsonArray("returnFiltro");
        assertEquals(1, funcs.size());
        // The listing returns the stored lowercase name as "Ana Lima", while the selection call
        // below returns the stored form unchanged.
        assertEquals("Ana Lima", funcs.get(0).getAsJsonObject().get("NOMEFUNC").getAsString());
        String selecionados = "{\"funcionarios\": [{\"CODEMP\": 9545, \"CODFUNC\": 1}], \"jsonInfo\": {}}";
        assertEquals("ana lima", service("MudancaLotacaoSP.getFuncionariosSelecionados", selecionados)
                .getAsJsonArray("returnFiltro").get(0).getAsJsonObject().get("NOMEFUNC").getAsString());

        // Opening a period on 01/03/2024 and then another on 01/05/2024 makes the service close
        // the first one on the day before: DTFIM 30/04/2024.
        service("MudancaLotacaoSP.saveLotacao", "{\"codParc\": \"954501\", \"dataInicio\": \"01/03/2024\", \"observacao\": \"obra\","
                + " \"funcionarios\": [{\"CODEMP\": 9545, \"CODFUNC\": 1}]}");
        service("MudancaLotacaoSP.saveLotacao", "{\"codParc\": \"954502\", \"dataInicio\": \"01/05/2024\", \"funcionarios\": [{\"CODEMP\": 9545, \"CODFUNC\": 1}]}");
        JsonArray lista = lotacoes();
        assertEquals(2, lista.size());
        assertEquals("30/04/2024", lista.get(0).getAsJsonObject().get("DTFIM").getAsString());
        // CODCIDTRAB now holds 954502, the city code of the newest assignment's partner.
        assertEquals(954502, ((Number) cidadeTrabalho()).intValue());

        // dataInicioOld and codParcOld name the row to change. Moving it to partner 954501 from
        // 02/05/2024, with an empty dataFim, must swing CODCIDTRAB back to 954501.
        service("MudancaLotacaoSP.updateLotacao", "{\"codEmp\": \"9545\", \"codFunc\": \"1\", \"codParc\": \"954501\", \"dataInicio\": \"02/05/2024\","
                + " \"dataFim\": \"\", \"observacao\": \"volta\", \"dataInicioOld\": \"01/05/2024\", \"codParcOld\": \"954502\"}");
        assertEquals(954501, ((Number) cidadeTrabalho()).intValue());
        // Delete names its row by the start timestamp in yyyy-MM-dd HH:mm, unlike the dd/MM/yyyy
        // the saves use. It removes the March period and leaves only the edited one.
        service("MudancaLotacaoSP.deleteLotacao", "{\"codEmp\": \"9545\", \"codFunc\": \"1\", \"codParc\": \"954501\", \"dataInicio\": \"2024-03-01 00:00\"}");
        lista = lotacoes();
        assertEquals(1, lista.size());
        JsonObject atual = lista.get(0).getAsJsonObject();
        assertEquals("02/05/2024", atual.get("DTINICIO").getAsString());
        assertEquals("volta", atual.get("OBSERVACAO").getAsString());
    }

    @Test
    void selectionWithoutEmployeesGetsTheErrorAnswer() throws Throwable {
        // Without a funcionarios array the service answers with error true and a message instead
        // of throwing.
        JsonObject answer = service("MudancaLotacaoSP.getFuncionariosSelecionados", "{\"jsonInfo\": {}}");
        assertTrue(answer.get("error").getAsBoolean());
        assertTrue(answer.get("errorMsg").getAsString().startsWith("#Não foi possível# carregar a lista de funcionários."));
    }
}
