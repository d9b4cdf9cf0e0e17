/*
 * Links active employees of company 9041 to benefit 9041, first for one department and then for
 * the whole company. It then creates a benefit central for that benefit and links it, expecting
 * one automatic (MANUAL 'N') movement per linked employee. The dismissed employee, with SITUACAO
 * 0, is never expected among the links.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BeneficioSPTest {

    /**
     * Lists the employee codes linked to benefit 9041 in ascending order, each followed by a
     * space, so two links read "1 2 ".
     */
    private static String vinculados() throws Exception {
        StringBuilder funcs = new StringBuilder();
        for (java.util.Map<String, Object> row : query("SELECT CODFUNC FROM TFPFBE WHERE CODBEN = 9041 ORDER BY CODFUNC")) {
            funcs.append(row.get("CODFUNC")).append(' ');
        }
        return funcs.toString();
    }

    @Test
    void activeEmployeesAreLinkedToTheBenefitAndThenToItsCentral() throws Throwable {
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, CODDEP) VALUES (9041, 1, 'Ativo Um', 1, 9041), "
                + "(9041, 2, 'Ativo Dois', 1, 90411), (9041, 3, 'Demitido', 0, 9041)");
        update("INSERT INTO TFPBEN (CODBEN, DESCRICAO, CODEMP) VALUES (9041, 'VR 9041', 9041)");

        service("BeneficioSP.vincularFuncionarios", "<requestBody><params codben=\"9041\" coddep=\"9041\"/></requestBody>");
        assertEquals("1 ", vinculados());
        // Without coddep the call is not limited to one department, so employee 2 of department
        // 90411 joins, and employee 1 is not listed twice.
        service("BeneficioSP.vincularFuncionarios", "<requestBody><params codben=\"9041\"/></requestBody>");
        assertEquals("1 2 ", vinculados());

        String codCbe = service("CentralBeneficioSP.updateCalculo", "{\"isCreating\": true, \"camposAd\": [], \"calculo\": {\"CODBEN\": 9041,"
                + " \"REFERENCIA\": \"01/12/2030\", \"STATUS\": \"PE\", \"DESCRICAO\": \"Central 9041\", \"DTVENC\": \"10/12/2030\"}}").get("codcbe").getAsString();
        service("CentralBeneficioSP.vincular", "<requestBody><params codcbe=\"" + codCbe + "\"/></requestBody>");
        assertEquals(2, query("SELECT CODCMV FROM TFPCMV WHERE CODCBE = :C AND MANUAL = 'N'", "C", Integer.valueOf(codCbe)).size());
    }
}
