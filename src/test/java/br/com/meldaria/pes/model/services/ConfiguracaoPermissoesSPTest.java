/*
 * Exercises ConfiguracaoPermissoesSP: creating and deleting permission groups, giving them screen
 * permissions, choosing which users to add, listing users, leaders and group members, and saving a
 * group's members, companies and permissions. Each test seeds its own rows with update and then
 * drives the service through its JSON methods. It reads the results back through other methods of
 * the same service, or straight from the tables with query. grupo() and codigos() reduce the
 * answers to the group found by name or to a space-separated list of user codes.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class ConfiguracaoPermissoesSPTest {

    /**
     * Searches the getGrupos answer by NOMEGRU and returns null when no group has that name; the
     * check after deletion relies on that null.
     */
    private static JsonObject grupo(String nome) throws Throwable {
        for (JsonElement e : service("ConfiguracaoPermissoesSP.getGrupos", "{}").getAsJsonArray("GRUPOS")) {
            if (nome.equals(e.getAsJsonObject().get("NOMEGRU").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    void groupIsCreatedGetsAScreenPermissionAndIsDeleted() throws Throwable {
        // The permission is stored for screen html5.TelaFolha9220, but getPermissionList is asked
        // for br.TelaFolha9220 with ID 9220, and still one row is expected.
        update("INSERT INTO TFPTELASPERM (CODPERM, TELA, TELA_ID, FUNCAO, DESCRICAO) VALUES (9220, 'html5.TelaFolha9220', 9220, 'EXCLUIR', 'Excluir registros')");

        JsonObject novo = service("ConfiguracaoPermissoesSP.addNewGrupo", "{\"NOME\": \"Grupo 9220\"}");
        assertFalse(novo.get("error").getAsBoolean(), novo.toString());
        // The new group's code is taken from the answer, and every later request is built from it.
        String codGru = novo.getAsJsonObject("GRUPO").get("CODGRU").getAsString();
        assertEquals(codGru, grupo("Grupo 9220").get("CODGRU").getAsString());

        JsonArray telas = service("ConfiguracaoPermissoesSP.getPermissionList", "{\"TELA\": \"br.TelaFolha9220\", \"ID\": 9220}")
                .getAsJsonArray("PERMISSIONS");
        assertEquals(1, telas.size(), telas.toString());
        assertEquals("EXCLUIR", telas.get(0).getAsJsonObject().get("FUNCAO").getAsString());

        // An empty ORG_PROP and a SEL_PROP holding the one permission set to true should leave
        // exactly that permission in the group, as getPermissionsInGroup then confirms.
        JsonObject salvo = service("ConfiguracaoPermissoesSP.saveGroupSettings", "{\"CODGRU\": " + codGru + ", \"ORG_PROP\": [],"
                + " \"SEL_PROP\": [{\"CODPERM\": 9220, \"TELA_ID\": 9220, \"FUNCAO\": \"EXCLUIR\", \"value\": true}]}");
        // This method reports failure under ERR, not error.
        assertFalse(salvo.get("ERR").getAsBoolean(), salvo.toString());
        JsonArray perms = service("ConfiguracaoPermissoesSP.getPermissionsInGroup", "{\"CODGRU\": " + codGru + ", \"TELA\": 9220}")
                .getAsJsonArray("PERMS");
        assertEquals(1, perms.size(), perms.toString());
        assertEquals("9220", perms.get(0).getAsJsonObject().get("CODPERM").getAsString());

        // Deleting the group also removes its permissions: afterwards neither the group name nor
        // the permission is found.
        assertFalse(service("ConfiguracaoPermissoesSP.deleteGrupo", "{\"CODGRU\": " + codGru + "}").get("ERR").getAsBoolean());
        assertNull(grupo("Grupo 9220"));
        assertEquals(0, service("ConfiguracaoPermissoesSP.getPermissionsInGroup", "{\"CODGRU\": " + codGru + ", \"TELA\": 9220}")
                .getAsJsonArray("PERMS").size());
    }

    @Test
    void onlyUsersNotAlreadyInTheGroupAreAdded() throws Throwable {
        // User 9221 appears both among the selected users and in usuAntigos, so only 9222 is
        // returned in ADDFUNCS.
        JsonArray novos = service("ConfiguracaoPermissoesSP.validaUsus", "{\"selFuncsArray\": [{\"CODUSU\": 9221}, {\"CODUSU\": 9222}],"
                + " \"usuAntigos\": [{\"CODUSU\": 9221}]}").getAsJsonArray("ADDFUNCS");
        assertEquals(1, novos.size(), novos.toString());
        assertEquals("9222", novos.get(0).getAsJsonObject().get("CODUSU").getAsString());
    }

    /**
     * Each code is followed by a space, so a check for "9011 " is not satisfied by a code such as
     * 90110 that merely begins with those digits.
     */
    private static String codigos(JsonObject resposta) {
        StringBuilder codigos = new StringBuilder();
        for (JsonElement e : resposta.getAsJsonArray("USUARIOS")) {
            codigos.append(e.getAsJsonObject().get("CODUSU").getAsString()).append(' ');
        }
        return codigos.toString();
    }

    @Test
    void usersLeadersAndGroupMembersAreListed() throws Throwable {
        // Employee 1 of company 9011 is the leader and employee 2 the one led; each gets a user
        // below.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CPF, EMAIL, DTADM, SITUACAO, VINCULO) VALUES "
                + "(9011, 1, 'LIDER NOVE', '90110000001', 'lider@localhost', DATE '2025-01-02', 1, 10), "
                + "(9011, 2, 'LIDERADO DOIS', '90110000002', 'ld@localhost', DATE '2025-01-02', 1, 10)");
        // Users 9011 and 9012 point at the two employees and have no email of their own; 9013 has
        // CODFUNC 0 and its own email, and the next insert ties it to a TFPVPJ row.
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC, EMAIL) VALUES (9011, 'LIDER NOVE', 9011, 1, NULL), "
                + "(9012, 'LIDERADO DOIS', 9011, 2, NULL), (9013, 'PJ NOVE', 9011, 0, 'pj@localhost')");
        update("INSERT INTO TFPVPJ (CODVPJ, CODUSU, CODEMP, NOME) VALUES (9013, 9013, 9011, 'PRESTADOR PJ')");
        // Links user 9012 to user 9011; through this link, loadLeaders for employee 1 answers with
        // user 9012.
        update("INSERT INTO TCSRUS (CODUSU, CODUSUREL, TIPO, VINCULO) VALUES (9012, 9011, 'G', 'S')");
        // Puts user 9012 into group 9011, which getUsusInGroup reads at the end of the test.
        update("INSERT INTO TFPUSUGRU (CODUSU, CODGRU) VALUES (9012, 9011)");

        // 9012 is passed in USUS and is left out of the result, as is PJ user 9013, while 9011 is
        // listed.
        String usuarios = codigos(service("ConfiguracaoPermissoesSP.loadUsers", "{\"USUS\": [{\"CODUSU\": 9012}]}"));
        assertTrue(usuarios.contains("9011 ") && !usuarios.contains("9012 ") && !usuarios.contains("9013 "), usuarios);
        // The variant with PJs lists all three users, 9013 included, on a first page of up to 500
        // rows.
        String comPJs = codigos(service("ConfiguracaoPermissoesSP.loadUsersWithPJs", "{\"jsonInfo\": {\"paginatorIndex\": 1, \"paginatorSize\": 500}}"));
        assertTrue(comPJs.contains("9011 ") && comPJs.contains("9012 ") && comPJs.contains("9013 "), comPJs);
        assertEquals("9012 ", codigos(service("ConfiguracaoPermissoesSP.loadLeaders", "{\"codEmp\": 9011, \"codFunc\": 1}")));
        JsonObject liderados = service("ConfiguracaoPermissoesSP.loadLeaders2", "{\"funcionariosSelecionados\": [{\"CODEMP\": 9011, \"CODFUNC\": 1}]}");
        assertEquals("9012 ", codigos(liderados));
        // The email comes back as ld@localhost, the employee's TFPFUN email, while the TSIUSU
        // email of user 9012 is null.
        assertEquals("ld@localhost", liderados.getAsJsonArray("USUARIOS").get(0).getAsJsonObject().get("EMAIL").getAsString());
        assertEquals("9012 ", codigos(service("ConfiguracaoPermissoesSP.getUsusInGroup", "{\"CODGRU\": 9011}")));
    }

    @Test
    void groupMembersCompaniesAndAllPermissionsAreSaved() throws Throwable {
        // The permission row that setAllPermissions must then grant to group 9014.
        update("INSERT INTO TFPTELASPERM (CODPERM, TELA, TELA_ID, FUNCAO, DESCRICAO) VALUES (9014, 'html5.TelaFolha9014', 9014, 'FUNC9014', 'Teste')");
        // Empty ORG_USU and ORG_EMP lists, with one user and one company in the SEL lists, should
        // produce one TFPUSUGRU row and one TFPPGE row for group 9014.
        service("ConfiguracaoPermissoesSP.saveGrupo", "{\"CODGRU\": 9014, \"ORG_USU\": [], \"SEL_USU\": [{\"CODUSU\": 9014}],"
                + " \"ORG_EMP\": [], \"SEL_EMP\": [{\"CODEMP\": 9014}]}");
        assertEquals(1, query("SELECT CODUSU FROM TFPUSUGRU WHERE CODGRU = 9014 AND CODUSU = 9014").size());
        assertEquals(1, query("SELECT CODEMP FROM TFPPGE WHERE CODGRU = 9014 AND CODEMP = 9014").size());

        service("ConfiguracaoPermissoesSP.setAllPermissions", "{\"grupos\": [{\"CODGRU\": 9014}]}");
        assertEquals(1, query("SELECT FUNCAO FROM TFPGRUPER WHERE CODGRU = 9014 AND CODPERM = 9014").size());

        // The answer is keyed by FUNCAO, so the permission inserted above is read back under
        // FUNC9014 together with its TELA_ID.
        JsonObject permissoes = service("ConfiguracaoPermissoesSP.getUserPermissions", "{\"TELA\": \"html5.TelaFolha9014\"}");
        assertFalse(permissoes.get("error").getAsBoolean(), permissoes.toString());
        assertEquals(9014, permissoes.getAsJsonObject("permissions").getAsJsonObject("FUNC9014").get("TELA_ID").getAsInt());
    }
}
