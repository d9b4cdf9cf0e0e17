/*
 * Tests of the benefit centre service, which works on three kinds of rows: a calculation header in
 * TFPCBE, beneficiary rows in TFPCMV, and the payroll movement in TFPMOV. Each test seeds its own
 * codes with update and calls endpoints with service, sending either JSON or an XML params
 * element. It then checks the reply or the table rows with query. The calculo helper finds one
 * calculation in the listing, and params builds the XML request body. The lifecycle test chains
 * the calls in the order the service needs: create, include, update, confirm, undo, remove and
 * conclude.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.run;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class CentralBeneficioSPTest {

    /**
     * Lists every calculation through getBenCalc in single mode with no filters and returns the
     * one whose CODCBE matches. It returns null when none does, so a caller dereferencing the
     * result fails with a NullPointerException.
     */
    private static JsonObject calculo(int codCbe) throws Throwable {
        for (JsonElement e : service("CentralBeneficioSP.getBenCalc", "{\"ehMult\": false, \"jsonInfo\": {}}").getAsJsonArray("beneficios")) {
            if (e.getAsJsonObject().get("CODCBE").getAsInt() == codCbe) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    void pendingBenefitCalculationIsListedAndDeleted() throws Throwable {
        update("INSERT INTO TFPBEN (CODBEN, DESCRICAO) VALUES (9360, 'Vale alimentacao 9360')");
        update("INSERT INTO TFPCBE (CODCBE, CODBEN, REFERENCIA, STATUS) VALUES (9360, 9360, DATE '2026-03-01', 'PE')");

        JsonObject calc = calculo(9360);
        assertEquals("Vale alimentacao 9360", calc.get("DESCRICAO").getAsString());
        // The DATE 2026-03-01 comes back formatted as month and year, "03/2026".
        assertEquals("03/2026", calc.get("REFERENCIA").getAsString());

        assertFalse(service("CentralBeneficioSP.excluirCalculoPendente", "{\"codcbe\": 9360}").get("error").getAsBoolean());
        assertTrue(query("SELECT CODCBE FROM TFPCBE WHERE CODCBE = 9360").isEmpty());
    }

    @Test
    void concludedCalculationIsNotDeleted() throws Throwable {
        // No benefit is linked here; the status alone makes the calculation count as concluded.
        update("INSERT INTO TFPCBE (CODCBE, REFERENCIA, STATUS) VALUES (9361, DATE '2026-03-01', 'CO')");
        JsonObject answer = service("CentralBeneficioSP.excluirCalculoPendente", "{\"codcbe\": 9361}");
        assertTrue(answer.get("error").getAsBoolean());
        // Only the end of the message is checked, since the reply may put text before it.
        assertTrue(answer.get("errorMsg").getAsString().endsWith("Não é possivel excluir um cálculo de benefício concluído"), answer.toString());
        assertEquals(1, query("SELECT CODCBE FROM TFPCBE WHERE CODCBE = 9361").size());
    }

    @Test
    void peopleColumnsAndUserRoleForTheBenefitScreen() throws Throwable {
        EmpresaFuncionarioData.empresa(9037);
        EmpresaFuncionarioData.funcionario(9037, "Func 9037", "90370000001", "f9037@exemplo.com");
        update("INSERT INTO TFPDPD (CODEMP, CODFUNC, SEQUENCIA, NOMEDEPEND, GRAUPARENTESCO, DTNASC, SEXO, CPF, SALFAM, DEPENDIRF)"
                + " VALUES (9037, 1, 1, 'Dep 9037', 3, DATE '2015-05-05', 'M', '90370000002', 'N', 'S')");
        // Registering AD_CARTAO9037 in TDDCAM as an additional column of TFPCMV is what
        // getColunasAdicionais is expected to return.
        update("INSERT INTO TDDCAM (NOMETAB, NOMECAMPO, DESCRCAMPO, TIPCAMPO, TAMANHO, CALCULADO, ADICIONAL) VALUES ('TFPCMV', 'AD_CARTAO9037', 'Cartao', 'S', 20, 'N', 'S')");

        assertEquals("Dep 9037", service("CentralBeneficioSP.getDependentes", "{\"CODEMP\": 9037, \"CODFUNC\": 1}").getAsJsonArray("DEPS")
                .get(0).getAsJsonObject().get("name").getAsString());
        JsonObject info = service("CentralBeneficioSP.getBeneficiarioInfo", "{\"codEmp\": 9037, \"codFunc\": 1}").getAsJsonObject("info");
        assertTrue(info.toString().contains("9037"), info.toString());
        assertTrue(service("CentralBeneficioSP.getColunasAdicionais", "{\"tabela\": \"TFPCMV\"}").toString().contains("AD_CARTAO9037"));
        // For the user running the tests, the EHDP flag is expected to be false.
        assertFalse(service("CentralBeneficioSP.getInfoLiderOuDp", "{}").get("EHDP").getAsBoolean());
        assertTrue(service("CentralBeneficioSP.getTheme", "{}").has("theme"));
    }

    @Test
    void calculationIsCreatedAndRead() throws Throwable {
        update("INSERT INTO TFPBEN (CODBEN, DESCRICAO) VALUES (9038, 'Vale 9038')");
        // Dates are sent as dd/MM/yyyy strings. The reply's codcbe is the key every later call in
        // the test uses.
        JsonObject criado = service("CentralBeneficioSP.updateCalculo", "{\"isCreating\": true, \"camposAd\": [], \"calculo\": {\"CODBEN\": 9038,"
                + " \"REFERENCIA\": \"01/12/2030\", \"STATUS\": \"PE\", \"DESCRICAO\": \"Central 9038\", \"DTVENC\": \"10/12/2030\"}}");
        assertFalse(criado.get("error").getAsBoolean(), criado.toString());
        String codCbe = criado.get("codcbe").getAsString();
        JsonObject calculo = service("CentralBeneficioSP.getCalculo", "{\"codCbe\": " + codCbe + ", \"camposAd\": []}");
        assertTrue(calculo.toString().contains("9038"), calculo.toString());
    }

    /**
     * Builds the XML body with a codcbe attribute. The extra attribute text is pasted in as-is, so
     * it must begin with a space, as the callers' strings do.
     */
    private static String params(Object codCbe, String mais) {
        return "<requestBody><params codcbe=\"" + codCbe + "\"" + mais + "/></requestBody>";
    }

    @Test
    void manualBeneficiaryIsConfirmedAsMovementUndoneRemovedAndConcluded() throws Throwable {
        EmpresaFuncionarioData.empresa(9039);
        EmpresaFuncionarioData.funcionario(9039, "Func 9039", "90390000001", "f9039@exemplo.com");
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, ATIVO) VALUES (9039, 'Vale 9039', 1, 'S'), (90391, 'Vale empresa 9039', 1, 'S')");
        update("INSERT INTO TFPBEN (CODBEN, DESCRICAO, CODEMP, CODEVENTO, CODEVENTOEMP) VALUES (9039, 'Beneficio 9039', 9039, 9039, 90391)");
        // The benefit carries two events, 9039 for the employee and 90391 for the employer, both
        // seeded as active.
        String codCbe = service("CentralBeneficioSP.updateCalculo", "{\"isCreating\": true, \"camposAd\": [], \"calculo\": {\"CODBEN\": 9039,"
                + " \"REFERENCIA\": \"01/12/2030\", \"STATUS\": \"PE\", \"DESCRICAO\": \"Central 9039\", \"DTVENC\": \"10/12/2030\"}}").get("codcbe").getAsString();

        service("CentralBeneficioSP.incluirManual", params(codCbe, " codemp=\"9039\" codfunc=\"1\" vlrben=\"150\" codevento=\"9039\""));
        JsonArray beneficiarios = service("CentralBeneficioSP.getBeneficiarios", "{\"codcbe\": " + codCbe + ", \"jsonInfo\": {}}").getAsJsonArray("funcionarios");
        assertEquals(1, beneficiarios.size(), beneficiarios.toString());
        // The manual value of 150 is what the listing reports for the single beneficiary.
        assertEquals(150, beneficiarios.get(0).getAsJsonObject().get("VLRBEN").getAsInt());
        JsonObject cmv = service("CentralBeneficioSP.getBeneficiarioCMV", "{\"codEmp\": 9039, \"codFunc\": 1, \"codcbe\": " + codCbe + ", \"sequencia\": 0, \"camposAd\": []}")
                .getAsJsonObject("beneficiario");
        // A row added by hand carries MANUAL 'S'. The launch test later expects 'G' for rows
        // generated from the simulation.
        assertEquals("S", cmv.get("MANUAL").getAsString());
        // Only the presence of isValid is checked, not its value.
        assertTrue(service("CentralBeneficioSP.validateCodCmv", "{\"codCmv\": " + cmv.get("CODCMV") + "}").has("isValid"));

        // No SEQUENCIA is sent, and the only row for this employee is the titular, so QTDITE 2 is
        // expected on that row.
        service("CentralBeneficioSP.updateBeneficiario", "{\"codcbe\": " + codCbe + ", \"adFields\": [], \"beneficiario\": {\"CODEMP\": 9039, \"CODFUNC\": 1,"
                + " \"info\": {\"CODEVENTO\": 9039, \"QTDITE\": 2, \"VLREXTRABEN\": 10, \"VLREXTRAEMP\": 5}}}");
        assertEquals(2, ((Number) query("SELECT QTDITE FROM TFPCMV WHERE CODEMP = 9039").get(0).get("QTDITE")).intValue());

        service("CentralBeneficioSP.confirmar", params(codCbe, ""));
        // Confirming writes the movement with the manual value, 150, into TFPMOV under the
        // employee event.
        assertEquals(150, ((Number) query("SELECT VLRMOV FROM TFPMOV WHERE CODEMP = 9039 AND CODEVENTO = 9039").get(0).get("VLRMOV")).intValue());
        service("CentralBeneficioSP.deletarConfirmado", params(codCbe, ""));
        // Undoing the confirmation removes every movement row of the company, not only the one
        // checked above.
        assertTrue(query("SELECT VLRMOV FROM TFPMOV WHERE CODEMP = 9039").isEmpty());
        String beneficiario = "{\"codEmp\": 9039, \"codFunc\": 1, \"codcbe\": " + codCbe + "}";
        service("CentralBeneficioSP.excluirBeneficiario", beneficiario);
        assertTrue(query("SELECT CODCMV FROM TFPCMV WHERE CODEMP = 9039").isEmpty());
        service("CentralBeneficioSP.concluir", params(codCbe, ""));
        // Concluding sets the status to 'CO'. Once concluded, the same removal call below is
        // refused with the concluded-calculation message.
        assertEquals("CO", query("SELECT STATUS FROM TFPCBE WHERE CODCBE = :C", "C", Integer.valueOf(codCbe)).get(0).get("STATUS"));
        assertTrue(service("CentralBeneficioSP.excluirBeneficiario", beneficiario).get("errorMsg").getAsString()
                .endsWith("Não é possivel excluir um cálculo de benefício concluído"));
        // Only that the cleanup call does not throw is checked.
        service("CentralBeneficioSP.cleanSimulacao", "{}");
    }

    @Test
    void manualInclusionWithoutEventIsNotSavedTwice() throws Throwable {
        // No calculation row exists for 9362. The test relies on the same request sent twice
        // leaving one TFPCMV row, with the second reply saying incluido "N".
        String pedido = params(9362, " codemp=\"9362\" codfunc=\"1\" vlrben=\"50\"");
        service("CentralBeneficioSP.incluirManual", pedido);
        assertEquals("N", service("CentralBeneficioSP.incluirManual", pedido).get("incluido").getAsString());
        assertEquals(1, query("SELECT CODCMV FROM TFPCMV WHERE CODCBE = 9362").size());
    }

    @Test
    void titularIsLoadedAndNotItsDependent() throws Throwable {
        // The dependent row (SEQUENCIA 1) is inserted before the titular row (SEQUENCIA 0). Asking
        // for sequencia 0 must therefore pick by sequence and not by row order.
        update("INSERT INTO TFPCMV (CODCMV, CODCBE, CODEMP, CODFUNC, SEQUENCIA, MANUAL) VALUES (9363, 9363, 9363, 1, 1, 'N'), (9364, 9363, 9363, 1, 0, 'N')");
        JsonObject cmv = service("CentralBeneficioSP.getBeneficiarioCMV", "{\"codEmp\": 9363, \"codFunc\": 1, \"codcbe\": 9363, \"sequencia\": 0, \"camposAd\": []}")
                .getAsJsonObject("beneficiario");
        assertEquals(0, cmv.get("SEQUENCIA").getAsInt(), cmv.toString());
    }

    @Test
    void updatingADependentLeavesTheTitularAsItWas() throws Throwable {
        update("INSERT INTO TFPCBE (CODCBE, REFERENCIA, STATUS) VALUES (9366, DATE '2030-12-01', 'PE')");
        update("INSERT INTO TFPCMV (CODCMV, CODCBE, CODEMP, CODFUNC, SEQUENCIA, MANUAL, QTDITE) VALUES (9366, 9366, 9366, 1, 0, 'N', 1), (9367, 9366, 9366, 1, 1, 'N', 1)");
        // SEQUENCIA 1 targets the dependent row 9367. The titular row 9366 must keep QTDITE 1.
        JsonObject answer = service("CentralBeneficioSP.updateBeneficiario", "{\"codcbe\": 9366, \"adFields\": [], \"beneficiario\": {\"CODEMP\": 9366, \"CODFUNC\": 1,"
                + " \"SEQUENCIA\": 1, \"info\": {\"CODEVENTO\": 9366, \"QTDITE\": 3, \"VLREXTRABEN\": 10, \"VLREXTRAEMP\": 5}}}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        assertEquals(3, ((Number) query("SELECT QTDITE FROM TFPCMV WHERE CODCMV = 9367").get(0).get("QTDITE")).intValue());
        assertEquals(1, ((Number) query("SELECT QTDITE FROM TFPCMV WHERE CODCMV = 9366").get(0).get("QTDITE")).intValue());
    }

    @Test
    void launchSimulationOfDependentsIsChosenAsBeneficiaries() throws Throwable {
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO) VALUES (9045, 1, 'Func 9045', 1)");
        update("INSERT INTO TFPDPD (CODEMP, CODFUNC, SEQUENCIA, NOMEDEPEND, GRAUPARENTESCO, DTNASC, SEXO) VALUES (9045, 1, 1, 'Dep 9045', 3, DATE '2015-05-05', 'M')");
        update("INSERT INTO TFPCBE (CODCBE, REFERENCIA, STATUS) VALUES (9045, DATE '2030-12-01', 'PE')");

        // The simulation writes TFPLBE rows for the employee and the dependents, with a value of
        // 150 for the titular and 50 for each dependent.
        service("CentralBeneficioSP.simulacaoLancamento", "{\"nroUnico\": 9045, \"codBen\": 9045, \"codEmp\": 9045, \"codEvento\": 9045,"
                + " \"vlrTitular\": 150, \"vlrDependente\": 50, \"dtRefEmp\": \"01/12/2030\"}");
        assertEquals("Dep 9045", query("SELECT NOMEDEPEND FROM TFPLBE WHERE CODEMP = 9045 AND SEQUENCIA = 1").get(0).get("NOMEDEPEND"));

        // The selected row is the dependent (SEQUENCIA 1), so the generated TFPCMV row is expected
        // to carry the dependent value, 50.
        service("CentralBeneficioSP.lancamentoSelecionados", "{\"_selecaoRegSimulacao\": [{\"CODFUNC\": 1, \"SEQUENCIA\": 1, \"VLRTITULAR\": 150,"
                + " \"VLRDEPEN\": 50, \"CODCBE\": 9045, \"CODEMP\": 9045, \"CODEVENTO\": 9045}]}");
        assertEquals(50, ((Number) query("SELECT VLRBEN FROM TFPCMV WHERE CODCBE = 9045 AND MANUAL = 'G'").get(0).get("VLRBEN")).intValue());
    }

    @Test
    void processingWorksOutTheLinkedBeneficiariesWithTheBenefitFormula() throws Throwable {
        EmpresaFuncionarioData.empresa(9331);
        EmpresaFuncionarioData.funcionario(9331, "Ivo Calculo", "93310000001", "ivo@exemplo.com");
        update("INSERT INTO TFPREGCALC (CODREGCALC, DESCRICAO, TIPMES) VALUES (9331, 'Regra 9331', 'C')");
        // Pointing the company's CODPREF at rule 9331 gives it a calculation rule with TIPMES 'C'.
        update("UPDATE TFPEMP SET CODPREF = 9331 WHERE CODEMP = 9331");
        // The formula returns 120.5 when EHBEN is "S" and 30 otherwise. The checks expect the
        // first value as VLRBEN and the second as VLREMP.
        update("INSERT INTO TFPBEN (CODBEN, DESCRICAO, CODEMP, FORMULA) VALUES (9331, 'Vale 9331', 9331, :F)",
                "F", "if (EHBEN == \"S\") { return 120.5 } else { return 30 }");
        update("INSERT INTO TFPCBE (CODCBE, CODBEN, REFERENCIA, STATUS) VALUES (9331, 9331, DATE '2026-12-01', 'P'), (9332, 9331, DATE '2026-12-01', 'P')");
        // Formulas are compiled and employees linked to the benefit before each calculation is
        // linked and processed.
        service("BeneficioSP.compilaFormulas", "{}");
        service("BeneficioSP.vincularFuncionarios", "<requestBody><params codben=\"9331\"/></requestBody>");
        service("CentralBeneficioSP.vincular", "<requestBody><params codcbe=\"9331\"/></requestBody>");
        service("CentralBeneficioSP.vincular", "<requestBody><params codcbe=\"9332\"/></requestBody>");

        // One calculation is processed through the single XML call and the other through the JSON
        // list call. Both are expected to give the same values.
        service("CentralBeneficioSP.processar", "<serviceRequest><params codcbe=\"9331\"/></serviceRequest>");
        service("CentralBeneficioSP.processarMult", "{\"list\": [{\"CODCBE\": 9332}]}");
        for (java.util.Map<String, Object> cmv : query("SELECT VLRBEN, VLREMP FROM TFPCMV WHERE CODCBE IN (9331, 9332)")) {
            assertEquals(120.5, ((Number) cmv.get("VLRBEN")).doubleValue());
            assertEquals(30, ((Number) cmv.get("VLREMP")).intValue());
        }
        // The closing value is the sum of both parts: 120.5 + 30 = 150.5, for each of the two
        // calculations.
        assertEquals(2, query("SELECT CODCBE FROM TFPCBE WHERE CODCBE IN (9331, 9332) AND VLRFECHAMENTO = 150.5").size());
        // An empty list is refused with an error instead of processing nothing.
        assertEquals("Deve ser passada benefícios para serem calculados",
                assertThrows(Exception.class, () -> run("service", "CentralBeneficioSP.processarMult", "{\"list\": []}")).getMessage());
    }

    @Test
    void indexFormulaGivesTheEmployerItsOwnIndex() throws Throwable {
        EmpresaFuncionarioData.empresa(9365);
        EmpresaFuncionarioData.funcionario(9365, "Ana Indice", "93650000001", "ana9365@exemplo.com");
        update("INSERT INTO TFPREGCALC (CODREGCALC, DESCRICAO, TIPMES) VALUES (9365, 'Regra 9365', 'C')");
        update("UPDATE TFPEMP SET CODPREF = 9365 WHERE CODEMP = 9365");
        // FORMULA is fixed at 10, while FORMULAIND returns 2 for the beneficiary and 3 for the
        // employer. The checks expect these as INDBEN and INDEMP.
        update("INSERT INTO TFPBEN (CODBEN, DESCRICAO, CODEMP, FORMULA, FORMULAIND) VALUES (9365, 'Vale 9365', 9365, 'return 10', :F)",
                "F", "if (EHBEN == \"S\") { return 2 } else { return 3 }");
        update("INSERT INTO TFPCBE (CODCBE, CODBEN, REFERENCIA, STATUS) VALUES (9365, 9365, DATE '2026-12-01', 'P')");
        service("BeneficioSP.compilaFormulas", "{}");
        service("BeneficioSP.vincularFuncionarios", "<requestBody><params codben=\"9365\"/></requestBody>");
        service("CentralBeneficioSP.vincular", "<requestBody><params codcbe=\"9365\"/></requestBody>");

        service("CentralBeneficioSP.processar", "<serviceRequest><params codcbe=\"9365\"/></serviceRequest>");
        java.util.Map<String, Object> cmv = query("SELECT INDBEN, INDEMP FROM TFPCMV WHERE CODCBE = 9365").get(0);
        assertEquals(2, ((Number) cmv.get("INDBEN")).intValue());
        assertEquals(3, ((Number) cmv.get("INDEMP")).intValue());
    }
}
