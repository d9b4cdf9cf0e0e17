/*
 * Tests the benefit-group services GruposBeneficiariosSP and GruposBeneficiariosMaisSP, which take
 * the same requests. alterarBeneficio sets whether employees may have and may request a benefit,
 * and getFuncionarios lists employees with those PODETER and PODESOLICITAR flags. The helpers seed
 * one employee per company, apply a change and read that single employee back, failing on any
 * error answer.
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

class GruposBeneficiariosSPTest {

    /**
     * Lists the employees of codEmp for benefit codBen and returns the only one; it fails unless
     * the answer has no error and holds exactly one employee.
     */
    private static JsonObject funcionario(String service, int codEmp, int codBen) throws Throwable {
        JsonObject answer = service(service + ".getFuncionarios", "{\"CODEMP\": " + codEmp + ", \"BENEFICIO\": " + codBen + ", \"jsonInfo\": {}}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        JsonArray funcionarios = answer.getAsJsonArray("funcionarios");
        assertEquals(1, funcionarios.size());
        return funcionarios.get(0).getAsJsonObject();
    }

    /**
     * Seeds company codEmp as its own head office, its active TFPEMP row, a department and a cargo
     * that reuse codEmp as their code, and employee 1 in both.
     */
    private static void funcionarioComDepartamentoECargo(int codEmp) throws Exception {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, CODEMPMATRIZ) VALUES (:E, :N, :E)", "E", codEmp, "N", "Grupo " + codEmp);
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, USADOESOCIAL, DIAAPURAPONTO) VALUES (:E, 'S', 'S', 1)", "E", codEmp);
        update("INSERT INTO TFPDEP (CODDEP, DESCRDEP) VALUES (:E, 'Financeiro')", "E", codEmp);
        update("INSERT INTO TFPCAR (CODCARGO, DESCRCARGO) VALUES (:E, 'Analista')", "E", codEmp);
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CODDEP, CODCARGO, SITUACAO, VINCULO) VALUES (:E, 1, 'Bia', :E, :E, 1, 10)", "E", codEmp);
    }

    /**
     * Sets both flags of benefit codBen for employee 1 of codEmp and fails on an error answer.
     */
    private static void alterar(String service, int codEmp, int codBen, boolean podeTer, boolean podeSolicitar) throws Throwable {
        JsonObject answer = service(service + ".alterarBeneficio", "{\"funcionarios\": [{\"CODEMP\": " + codEmp + ", \"CODFUNC\": 1}], \"codBen\": " + codBen
                + ", \"podeTer\": " + podeTer + ", \"podeSolicitar\": " + podeSolicitar + "}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
    }

    @Test
    void benefitIsGrantedThenOpenedToRequestsThenRemoved() throws Throwable {
        funcionarioComDepartamentoECargo(9131);
        // Before any change, the employee may not have benefit 7.
        assertFalse(funcionario("GruposBeneficiariosSP", 9131, 7).get("PODETER").getAsBoolean());

        alterar("GruposBeneficiariosSP", 9131, 7, true, false);
        JsonObject func = funcionario("GruposBeneficiariosSP", 9131, 7);
        assertTrue(func.get("PODETER").getAsBoolean());
        assertFalse(func.get("PODESOLICITAR").getAsBoolean());

        alterar("GruposBeneficiariosSP", 9131, 7, true, true);
        assertTrue(funcionario("GruposBeneficiariosSP", 9131, 7).get("PODESOLICITAR").getAsBoolean());

        // Turning podeTer off reads back as not allowed, which ends the grant.
        alterar("GruposBeneficiariosSP", 9131, 7, false, false);
        assertFalse(funcionario("GruposBeneficiariosSP", 9131, 7).get("PODETER").getAsBoolean());
    }

    @Test
    void moreBenefitsGroupGrantsABenefit() throws Throwable {
        funcionarioComDepartamentoECargo(9132);
        alterar("GruposBeneficiariosMaisSP", 9132, 8, true, true);
        JsonObject func = funcionario("GruposBeneficiariosMaisSP", 9132, 8);
        assertTrue(func.get("PODETER").getAsBoolean());
        assertTrue(func.get("PODESOLICITAR").getAsBoolean());
    }
}
