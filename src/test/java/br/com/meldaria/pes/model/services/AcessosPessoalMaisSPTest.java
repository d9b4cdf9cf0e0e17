/*
 * Calls the personnel access services through the start's service entry point. The first test
 * grants portal access to a regular employee and a self-employed one in one request, expects an
 * error only for the second and a TFPLRH row only for the first, then removes access. The second
 * test creates a web user for an employee under a leader who already has one and checks that a
 * repeat creation is refused. It then lists the leader's team and the company's employees, and
 * unlinks the leader.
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

class AcessosPessoalMaisSPTest {

    @Test
    void portalAccessIsGrantedToEmployeesButNotToSelfEmployedAndRemoved() throws Throwable {
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CPF, EMAIL, DTADM, SITUACAO, VINCULO) "
                + "VALUES (9350, 1, 'Gil Portal', '93500000001', 'gil@localhost', DATE '2025-01-02', 1, 10)");
        // Employee 2 differs from employee 1 by VINCULO 90 instead of 10 and by having no e-mail;
        // it is the one expected among the errors.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CPF, DTADM, SITUACAO, VINCULO) VALUES (9350, 2, 'Ivo Autonomo', '93500000002', DATE '2025-01-02', 1, 90)");
        String ambos = "{\"funcionarios\": [{\"CODEMP\": 9350, \"CODFUNC\": 1}, {\"CODEMP\": 9350, \"CODFUNC\": 2}], \"host\": \"http://localhost\"}";

        // One request for both employees; refused ones are reported in erros while the others are
        // still granted.
        JsonArray erros = service("AcessosPessoalMaisSP.liberarAcessoPortalRH", ambos).getAsJsonObject("result").getAsJsonArray("erros");
        assertEquals(1, erros.size(), erros.toString());
        assertEquals(2, erros.get(0).getAsJsonObject().get("CODFUNC").getAsInt());
        assertEquals(1, query("SELECT CPF FROM TFPLRH WHERE CPF = '93500000001'").size());
        assertTrue(query("SELECT CPF FROM TFPLRH WHERE CPF = '93500000002'").isEmpty());

        // The same request removes access; only employee 1 had any.
        service("AcessosPessoalMaisSP.removerAcessoPortalRH", ambos);
        assertTrue(query("SELECT CPF FROM TFPLRH WHERE CPF = '93500000001'").isEmpty());
    }

    @Test
    void userIsCreatedForAnEmployeeUnderALeaderListedAndUnlinked() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9028, 'Acessos')");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO) VALUES (9028, 'S')");
        update("INSERT INTO TFPDEP (CODDEP, DESCRDEP) VALUES (9028, 'Dep acessos')");
        update("INSERT INTO TFPCAR (CODCARGO, DESCRCARGO) VALUES (9028, 'Cargo acessos')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CPF, EMAIL, DTADM, SITUACAO, VINCULO, CODDEP, CODCARGO) VALUES "
                + "(9028, 1, 'Lider Acesso', '90280000001', 'l@localhost', DATE '2025-01-02', 1, 10, 9028, 9028), "
                + "(9028, 2, 'Novo Acesso', '90280000002', 'n@localhost', DATE '2025-01-02', 1, 10, 9028, 9028)");
        // The leader is an existing user linked to employee 1; employee 2 starts without a user.
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC) VALUES (9028, 'Lider Acesso', 9028, 1)");

        String novo = "{\"funcionarios\": [{\"CODEMP\": 9028, \"CODFUNC\": 2}], \"lideres\": [{\"CODUSU\": 9028}]}";
        // The first creation must report no errors and leave one user row for employee 2; the
        // repeat below gets an error entry instead.
        assertEquals(0, service("AcessosPessoalMaisSP.criarUsuariosW", novo).getAsJsonObject("result").getAsJsonArray("erros").size());
        assertEquals(1, query("SELECT CODUSU FROM TSIUSU WHERE CODEMP = 9028 AND CODFUNC = 2").size());
        JsonArray erros = service("AcessosPessoalMaisSP.criarUsuariosW", "{\"funcionarios\": [{\"CODEMP\": 9028, \"CODFUNC\": 2}]}").getAsJsonObject("result").getAsJsonArray("erros");
        assertEquals("Funcionário já possui usuário!", erros.get(0).getAsJsonObject().get("ERRO").getAsString());

        // Exactly one person is listed under leader 9028, the employee just created, whose name
        // comes in NOMELIDER.
        JsonArray liderados = service("AcessosPessoalMaisSP.getLideresLiderados", "{\"CODUSU\": 9028}").getAsJsonObject("funcionario").getAsJsonArray("LIDERADOS");
        assertEquals(1, liderados.size(), liderados.toString());
        assertEquals("Novo Acesso", liderados.get(0).getAsJsonObject().get("NOMELIDER").getAsString());

        // Both employees of company 9028 are listed when jsonInfo carries no filter.
        JsonObject lista = service("AcessosPessoalMaisSP.getFuncionarios", "{\"CODEMP\": 9028, \"jsonInfo\": {}}");
        assertEquals(2, lista.getAsJsonArray("funcionarios").size(), lista.toString());

        service("AcessosPessoalMaisSP.removerLider", "{\"funcionarios\": [{\"CODEMP\": 9028, \"CODFUNC\": 2}], \"codUsuLider\": [{\"CODUSU\": 9028}]}");
        // After the unlink no user relation remains for the leader's user code.
        assertTrue(query("SELECT CODUSUREL FROM TCSRUS WHERE CODUSU = 9028").isEmpty());
    }
}
