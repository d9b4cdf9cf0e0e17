/*
 * Tests the extended benefits service, which keeps benefits with separate employee and company
 * events, groups of benefits and employees, dependents, formula compilation and spreadsheet
 * export. Most tests share one benefit set up by beneficio9620, which builds its data once and is
 * then reused by every later caller. Each test calls the JSON services in the order a screen
 * would, then checks either the service's answer or the table it wrote.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class FolhaBeneficiosMaisSPTest {

    /**
     * isCreate picks between adding and editing. The benefit is sent as a raw JSON object text.
     */
    private static JsonObject salvar(boolean isCreate, String beneficio) throws Throwable {
        return service("FolhaBeneficiosMaisSP.saveBeneficio", "{\"isCreate\": " + isCreate + ", \"beneficio\": " + beneficio + "}");
    }

    @Test
    void benefitIsCreatedEditedAndDeleted() throws Throwable {
        update("INSERT INTO TFPTBE (CODTBE, DESCRICAO, TIPO) VALUES (9530, 'Transporte', 2)");
        String campos = "\"CODBEN\": 9530, \"CODTBE\": 9530, \"CODEMP\": 9530, \"CODEVENTO\": 9531, \"CODEVENTOEMP\": 9532";

        // The answer reports TIPOBENEFICIO 2. This comes from benefit type 9530, the one the
        // CODTBE field points to, not from the benefit itself.
        assertEquals(2, salvar(true, "{" + campos + ", \"DESCRICAO\": \"Vale transporte\"}").get("TIPOBENEFICIO").getAsInt());
        salvar(false, "{" + campos + ", \"DESCRICAO\": \"Vale transporte urbano\"}");
        JsonObject beneficio = service("FolhaBeneficiosMaisSP.getInfoBeneficios", "{\"CODBEN\": 9530}").getAsJsonObject("returnFiltro");
        assertEquals("Vale transporte urbano", beneficio.get("DESCRICAO").getAsString());

        service("FolhaBeneficiosMaisSP.deletaBeneficio", "{\"CODBEN\": 9530}");
        assertEquals(0, query("SELECT 1 FROM TFPBEN WHERE CODBEN = 9530").size());
    }

    @Test
    void sameEventForEmployeeAndCompanyGetsTheErrorAnswer() throws Throwable {
        // Using the same event, 9534, for both the employee and the company part is refused with
        // an error, and no TFPBEN row is written.
        JsonObject answer = salvar(true, "{\"CODBEN\": 9533, \"DESCRICAO\": \"Repetido\", \"CODEVENTO\": 9534, \"CODEVENTOEMP\": 9534}");
        assertTrue(answer.get("error").getAsBoolean(), answer.toString());
        assertEquals(0, query("SELECT 1 FROM TFPBEN WHERE CODBEN = 9533").size());
    }

    /** Company 9620 (Ana and Bruno, a dependent of Ana) and benefit 9620 (transport, events 9621/9622). */
    private static void beneficio9620() throws Throwable {
        // The check makes this setup run once. Later callers reuse the benefit and rows already
        // created, so tests calling it can run in any order.
        if (!query("SELECT 1 FROM TFPBEN WHERE CODBEN = 9620").isEmpty()) {
            return;
        }
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, RAZAOSOCIAL) VALUES (9620, 'EMP9620', 'EMPRESA 9620')");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO) VALUES (9620, 'S')");
        update("INSERT INTO TFPDEP (CODDEP, DESCRDEP) VALUES (9620, 'DEP 9620')");
        update("INSERT INTO TFPCAR (CODCARGO, DESCRCARGO) VALUES (9620, 'CARGO 9620')");
        for (int f = 1; f <= 2; f++) {
            update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, CODDEP, CODCARGO, CODSIND) VALUES (9620, :F, :N, 1, 10, 9620, 9620, 1)",
                    "F", f, "N", f == 1 ? "ANA" : "BRUNO");
        }
        // The single dependent belongs to employee 1, ANA, and has CONVENIO 'S'.
        update("INSERT INTO TFPDPD (CODEMP, CODFUNC, SEQUENCIA, NOMEDEPEND, GRAUPARENTESCO, DTNASC, SEXO, CONVENIO) VALUES (9620, 1, 1, 'FILHO ANA', 3, DATE '2015-05-05', 'M', 'S')");
        update("INSERT INTO TFPTBE (CODTBE, DESCRICAO, TIPO) VALUES (9620, 'Transporte 9620', 2)");
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, UNIDADE, VLREVENTO) VALUES (9621, 'VT DESCONTO', -1, 'V', 0)");
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, UNIDADE, VLREVENTO) VALUES (9622, 'VT EMPRESA', 1, 'V', 0)");
        // The benefit is created through the service, not by SQL, so it goes through the same path
        // as the tests.
        salvar(true, "{\"CODBEN\": 9620, \"CODTBE\": 9620, \"CODEMP\": 9620, \"CODEVENTO\": 9621, \"CODEVENTOEMP\": 9622,"
                + " \"DESCRICAO\": \"VALE 9620\", \"FORMULA\": \"return 10\"}");
    }

    @Test
    void groupOfBenefitsAndEmployeesIsBuiltListedAndUndone() throws Throwable {
        beneficio9620();
        // The group code is generated by the service and read back from the answer. Every later
        // call uses it.
        int grupo = service("FolhaBeneficiosMaisSP.saveAgrupador", "{\"agrupador\": {\"DESCRICAO\": \"GRUPO 9620\"}, \"operacao\": \"adicao\"}")
                .get("CODGRU").getAsInt();
        String codGru = "\"CODGRU\": " + grupo;
        service("FolhaBeneficiosMaisSP.addFuncionariosAgrupador", "{" + codGru + ", \"funcsSel\": [{\"CODEMP\": 9620, \"CODFUNC\": 2}]}");
        service("FolhaBeneficiosMaisSP.addBeneficiosGrupo", "{" + codGru + ", \"beneficios\": [{\"CODBEN\": 9620}]}");
        JsonArray funcs = service("FolhaBeneficiosMaisSP.getFuncionariosAgrupador", "{" + codGru + ", \"jsonInfo\": {}}").getAsJsonArray("funcionariosAgrupador");
        // Only employee 2 was added, and the name comes back title-cased as "Bruno".
        assertEquals("Bruno", funcs.get(0).getAsJsonObject().get("NOMEFUNC").getAsString());
        JsonArray beneficios = service("FolhaBeneficiosMaisSP.getBeneficiosAgrupados", "{" + codGru + ", \"contains\": true, \"jsonInfo\": {}}")
                .getAsJsonArray("beneficiosAgrupador");
        assertEquals("9620", beneficios.get(0).getAsJsonObject().get("CODBEN").getAsString());
        assertTrue(service("FolhaBeneficiosMaisSP.getAgrupadoresBeneficio", "{\"CODBEN\": 9620, \"jsonInfo\": {}}").toString().contains("GRUPO 9620"));
        assertTrue(service("FolhaBeneficiosMaisSP.getAgrupadores", "{\"jsonInfo\": {}}").toString().contains("GRUPO 9620"));
        service("FolhaBeneficiosMaisSP.removeBeneficiosGrupo", "{" + codGru + ", \"selBeneficios\": [{\"CODBEN\": 9620}]}");
        service("FolhaBeneficiosMaisSP.removeFuncionariosGrupo", "{" + codGru + ", \"selFuncionarios\": [{\"CODEMP\": 9620, \"CODFUNC\": 2}]}");
        assertEquals(0, service("FolhaBeneficiosMaisSP.getFuncionariosAgrupador", "{" + codGru + ", \"jsonInfo\": {}}").getAsJsonArray("funcionariosAgrupador").size());
        // Benefits and employees are taken out of the group before it is deleted. The check
        // confirms that no TFPGPB row is left for the group code.
        service("FolhaBeneficiosMaisSP.excluirAgrupador", "{" + codGru + "}");
        assertEquals(0, query("SELECT 1 FROM TFPGPB WHERE CODGRU = :G", "G", grupo).size());
    }

    @Test
    void employeesAndDependentsJoinAndLeaveABenefit() throws Throwable {
        beneficio9620();
        // Both employees join the benefit, and the next call removes Bruno, leaving Ana as the
        // only member.
        service("FolhaBeneficiosMaisSP.addFuncs", "{\"funcsSel\": [{\"CODEMP\": 9620, \"CODFUNC\": 1}, {\"CODEMP\": 9620, \"CODFUNC\": 2}], \"beneficios\": [{\"CODBEN\": 9620}]}");
        service("FolhaBeneficiosMaisSP.removerFuncionariosBeneficios", "{\"funcionarios\": [{\"CODEMP\": 9620, \"CODFUNC\": 2}], \"beneficios\": [{\"CODBEN\": 9620}]}");
        JsonArray sel = service("FolhaBeneficiosMaisSP.getFuncionariosSel", "{\"CODBEN\": 9620, \"TIPBEN\": 2, \"jsonInfo\": {}}").getAsJsonArray("funcionarios");
        assertEquals(1, sel.size());
        assertEquals("Ana", sel.get(0).getAsJsonObject().get("NOMEFUNC").getAsString());
        // In the remBenEmLote location, the list holds the employees who currently have the given
        // benefits. Here that is only Ana.
        JsonArray noBeneficio = service("FolhaBeneficiosMaisSP.getFuncionarios", "{\"jsonInfo\": {}, \"options\": {\"location\": \"remBenEmLote\","
                + " \"variables\": {\"beneficios\": [{\"CODBEN\": 9620}]}}}").getAsJsonArray("funcionarios");
        assertEquals(1, noBeneficio.size(), noBeneficio.toString());
        assertEquals("Ana", noBeneficio.get(0).getAsJsonObject().get("NOMEFUNC").getAsString());
        // Adds dependent sequence 1 of Ana to the benefit. The del list is empty, so nothing is
        // removed.
        service("FolhaBeneficiosMaisSP.saveDependentes", "{\"CODBEN\": 9620, \"CODEMP\": 9620, \"CODFUNC\": 1, \"dependentes\": {\"add\": [{\"SEQUENCIA\": 1}], \"del\": []}}");
        JsonObject dep = service("FolhaBeneficiosMaisSP.getDependentes", "{\"CODEMP\": 9620, \"CODFUNC\": 1, \"CODBEN\": 9620, \"jsonInfo\": {}}")
                .getAsJsonArray("dependentes").get(0).getAsJsonObject();
        assertTrue(dep.get("SELECIONADO").getAsBoolean());
    }

    @Test
    void benefitListColumnsCopyCompileAndSpreadsheets() throws Throwable {
        beneficio9620();
        JsonArray lista = service("FolhaBeneficiosMaisSP.getBeneficios", "{\"jsonInfo\": {}}").getAsJsonArray("beneficios");
        // The description is stored as "VALE 9620" but listed title-cased.
        assertTrue(lista.toString().contains("\"CODBEN\":\"9620\",\"DESCRICAO\":\"Vale 9620\""), lista.toString());
        // The next suggested code is above the highest one in use, which includes 9620.
        assertTrue(service("FolhaBeneficiosMaisSP.geraCodBeneficioAdicao", "{}").getAsJsonObject("newcod").get("CODBEN").getAsInt() > 9620);
        // Registers an extra column for TFPBEN in the data dictionary. getColunasAdicionais should
        // then list it by its description.
        update("INSERT INTO TDDCAM (NOMETAB, NOMECAMPO, DESCRCAMPO, TIPCAMPO, TAMANHO, ADICIONAL) VALUES ('TFPBEN', 'AD_T9620', 'Extra 9620', 'S', 10, 'S')");
        assertTrue(service("FolhaBeneficiosMaisSP.getColunasAdicionais", "{\"tabela\": \"TFPBEN\"}").toString().contains("Extra 9620"));
        assertFalse(service("FolhaBeneficiosMaisSP.tryCompile", "{\"TELA_NAME\": \"beneficios\", \"formula\": {\"FORMULA\": \"return 1 + 1\"}}").get("error").getAsBoolean());
        JsonObject planilha = service("FolhaBeneficiosMaisSP.exportaFuncionariosXls", "{\"REGISTROS\": [{\"CODFUNC\": 1, \"NOMEFUNC\": \"ANA\"}],"
                + " \"CODBEN\": 9620, \"ehMultiplaSelecao\": false}");
        assertTrue(planilha.has("file64"), planilha.toString());
        // Only the length of the returned text is checked, not what the file contains.
        assertTrue(service("FolhaBeneficiosMaisSP.exportaResultadosXls", "{\"REGISTROS\": [{\"CODBEN\": 9620}], \"ehMultiplaSelecao\": false}")
                .get("file64").getAsString().length() > 100);
        service("FolhaBeneficiosMaisSP.duplicarBeneficio", "{\"CODBEN\": 9620}");
        assertEquals(2, query("SELECT 1 FROM TFPBEN WHERE DESCRICAO = 'VALE 9620'").size());
        // Removing the copy leaves benefit 9620 as the only row with this description, which the
        // count of 2 above relies on if this test runs again on the same data.
        update("DELETE FROM TFPBEN WHERE DESCRICAO = 'VALE 9620' AND CODBEN <> 9620");
    }
}
