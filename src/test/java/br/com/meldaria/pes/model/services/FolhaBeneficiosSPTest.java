/*
 * Tests the basic benefits service, with its string-valued JSON fields and its returnFiltro
 * answers. Each test seeds its own company, employees, benefit or dependents by SQL and then calls
 * the services in the order a screen would: create, edit, grant and revoke a benefit; offer, add
 * and remove dependents; compile formulas; and look up the benefit type. The last test runs as a
 * user without a permission row and expects both benefit services to refuse to compile.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.comoUsuario;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class FolhaBeneficiosSPTest {

    /**
     * Every value here is sent as a string, including the codes. validaAfast is 'N'.
     */
    private static final String BENEFICIO = "\"codBen\": \"9450\", \"tipoBeneficio\": \"1\", \"codEmp\": \"9450\", \"validaAfast\": \"N\"";

    private static JsonArray beneficiarios() throws Throwable {
        // Lists the employees holding benefit 9450. Two of the tests use it to see grants and
        // removals.
        return service("FolhaBeneficiosSP.getFuncionariosSel", "{\"CODEMP\": \"9450\", \"CODBEN\": \"9450\", \"jsonInfo\": {}}").getAsJsonArray("returnFiltro");
    }

    @Test
    void benefitIsCreatedEditedGrantedAndDeleted() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9450, 'Beneficios Ltda')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM, SITUACAO) VALUES (9450, 1, 'ANA BENEFICIARIA', DATE '2020-01-01', 1)");

        // The second call edits the same codBen. The info read afterwards must show the edited
        // employer value, 12, and formula "return 2".
        service("FolhaBeneficiosSP.confirmaAdicao", "{" + BENEFICIO + ", \"descricao\": \"Vale refeicao\", \"vlrEmp\": \"10\", \"formula\": \"return 1\"}");
        service("FolhaBeneficiosSP.updateBeneficio", "{" + BENEFICIO + ", \"descricao\": \"Vale alimentacao\", \"vlrEmp\": \"12\", \"formula\": \"return 2\"}");
        JsonObject info = service("FolhaBeneficiosSP.getInfoBeneficios", "{\"CODBEN\": 9450, \"jsonInfo\": {}}").getAsJsonObject("returnFiltro");
        assertEquals("12", info.get("VLRPARTEEMPRESA").getAsString());
        assertEquals("return 2", info.get("FORMULA").getAsString());

        service("FolhaBeneficiosSP.addFuncs", "{\"ben\": \"9450\", \"emp\": \"9450\", \"funcsSel\": [{\"CODFUNC\": 1}]}");
        JsonArray beneficiarios = beneficiarios();
        assertEquals(1, beneficiarios.size());
        // The name was stored upper case but comes back title-cased.
        assertEquals("Ana Beneficiaria", beneficiarios.get(0).getAsJsonObject().get("NOMEFUNC").getAsString());

        service("FolhaBeneficiosSP.confirmaExclusaoFuncionarios", "{\"beneficio\": \"9450\", \"funcs\": [{\"CODEMP\": \"9450\", \"CODFUNC\": \"1\"}]}");
        // After the exclusion the same listing comes back empty.
        assertEquals(0, beneficiarios().size());

        service("FolhaBeneficiosSP.deletaBeneficio", "{\"CODBEN\": \"9450\"}");
        assertEquals(0, query("SELECT 1 FROM TFPBEN WHERE CODBEN = 9450").size());
    }

    @Test
    void dependentsAreOfferedAddedListedAndRemoved() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, RAZAOSOCIAL) VALUES (9623, 'EMP9623', 'EMPRESA 9623')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO) VALUES (9623, 1, 'ANA', 1, 10)");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO) VALUES (9623, 2, 'BRUNO', 1, 10)");
        update("INSERT INTO TFPBEN (CODBEN, DESCRICAO, CODEMP) VALUES (9623, 'PLANO 9623', 9623)");
        for (int seq = 1; seq <= 2; seq++) {
            update("INSERT INTO TFPDPD (CODEMP, CODFUNC, SEQUENCIA, NOMEDEPEND, GRAUPARENTESCO, DTNASC, SEXO, CONVENIO) VALUES (9623, 1, :S, :N, 3, DATE '2015-05-05', 'M', 'S')",
                    "S", seq, "N", "FILHO " + seq);
        }
        assertTrue(service("FolhaBeneficiosSP.getBeneficios", "{\"jsonInfo\": {}}").toString().contains("\"CODBEN\":\"9623\""));
        assertTrue(service("FolhaBeneficiosSP.geraCodBeneficioAdicao", "{}").getAsJsonObject("newcod").get("CODBEN").getAsInt() > 9623);
        // Employees already passed in USUS are left out. Excluding employee 2 leaves only employee
        // 1 on offer.
        JsonArray usus = service("FolhaBeneficiosSP.loadUsus", "{\"empBen\": \"9623\", \"USUS\": [{\"CODFUNC\": 2}], \"jsonInfo\": {}}").getAsJsonArray("USUARIOS");
        assertEquals(1, usus.size());
        assertEquals("1", usus.get(0).getAsJsonObject().get("CODFUNC").getAsString());

        String func = "\"codBen\": \"9623\", \"codEmp\": \"9623\", \"codFunc\": \"1\"";
        service("FolhaBeneficiosSP.addDeps", "{" + func + ", \"depsSel\": [{\"SEQUENCIA\": 1}, {\"SEQUENCIA\": 2}]}");
        JsonArray deps = service("FolhaBeneficiosSP.getDependentes", "{\"CODEMP\": 9623, \"CODFUNC\": 1, \"CODBEN\": 9623, \"jsonInfo\": {}}").getAsJsonArray("returnFiltro");
        assertEquals(2, deps.size());
        service("FolhaBeneficiosSP.confirmaExclusaoDependente", "{" + func + ", \"deps\": [{\"SEQUENCIA\": 1}]}");
        // Removing sequence 1 leaves one dependent link in TFPDFB for this employee and benefit.
        assertEquals(1, query("SELECT 1 FROM TFPDFB WHERE CODEMP = 9623 AND CODBEN = 9623").size());
        // Dependents passed in deps are left out. Passing sequence 2 makes sequence 1 the first
        // one offered.
        JsonArray livres = service("FolhaBeneficiosSP.loadDeps", "{\"codEmp\": \"9623\", \"codFunc\": \"1\", \"deps\": [{\"SEQUENCIA\": 2}], \"jsonInfo\": {}}")
                .getAsJsonArray("DEPENDENTES");
        assertEquals(1, livres.get(0).getAsJsonObject().get("SEQUENCIA").getAsInt());
    }

    @Test
    void formulaCompilesOrReportsItsSyntaxError() throws Throwable {
        JsonObject ok = service("FolhaBeneficiosSP.tryCompile", "{\"TELA_NAME\": \"beneficios\", \"formula\": {\"FORMULA\": \"return 1\"}}");
        // A formula that compiles yields an empty resultado object.
        assertEquals(0, ok.getAsJsonObject("resultado").size(), ok.toString());
        JsonObject erro = service("FolhaBeneficiosSP.tryCompile", "{\"TELA_NAME\": \"beneficios\", \"formula\": {\"FORMULA\": \"return (((\"}}");
        // The compiler's own message, containing "Unexpected input", is returned under
        // FormulaValor.
        assertTrue(erro.getAsJsonObject("resultado").get("FormulaValor").getAsString().contains("Unexpected input"), erro.toString());
    }

    @Test
    void benefitInfoShowsTheTypeOfItsBenefitType() throws Throwable {
        // Type 9453 has the same code as benefit 9453 but TIPO 5. Since the expected answer is 2,
        // from type 9452, the lookup goes through CODTBE and not through the benefit code.
        update("INSERT INTO TFPTBE (CODTBE, DESCRICAO, TIPO) VALUES (9452, 'Alimentacao', 2), (9453, 'Outro', 5)");
        update("INSERT INTO TFPBEN (CODBEN, DESCRICAO, CODTBE) VALUES (9453, 'Vale 9453', 9452)");
        JsonObject info = service("FolhaBeneficiosSP.getInfoBeneficios", "{\"CODBEN\": 9453, \"jsonInfo\": {}}").getAsJsonObject("returnFiltro");
        assertEquals("2", info.get("TIPOBENEFICIO").getAsString(), info.toString());
    }

    @Test
    void failedRemovalOfEmployeesIsReported() throws Throwable {
        // An empty funcs list is answered with an error flag rather than a thrown exception.
        JsonObject answer = service("FolhaBeneficiosSP.confirmaExclusaoFuncionarios", "{\"beneficio\": \"9452\", \"funcs\": []}");
        assertTrue(answer.get("error").getAsBoolean(), answer.toString());
    }

    @Test
    void userWithoutPermissionIsToldSoWhenCompiling() throws Throwable {
        // Registers the screen in the permissions table. The test grants user 947101 nothing for
        // it.
        update("INSERT INTO TFPTELASPERM (CODPERM, TELA, TELA_ID, FUNCAO, DESCRICAO) VALUES (9471, 'html5.Beneficios9471', 9471, 'CRUD', 'Beneficios')");
        String corpo = "{\"TELA_NAME\": \"html5.Beneficios9471\", \"formula\": {\"FORMULA\": \"return 1\"}}";
        // Both benefit services answer NO_PERMISSION for the same screen and body.
        comoUsuario("947101", () -> {
            assertTrue(service("FolhaBeneficiosSP.tryCompile", corpo).get("NO_PERMISSION").getAsBoolean());
            assertTrue(service("FolhaBeneficiosMaisSP.tryCompile", corpo).get("NO_PERMISSION").getAsBoolean());
        });
    }
}
