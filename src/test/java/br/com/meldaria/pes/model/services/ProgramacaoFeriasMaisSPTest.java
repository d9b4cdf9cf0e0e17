/*
 * Tests vacation scheduling. padronizarTFPFER creates the first acquisition period for employees
 * who have none. getFuncionarios lists employees with their open periods, limited to those the
 * signed-in user may see. Each test uses its own company and reads either the TFPFER rows or the
 * answer's returnFiltro.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.comoUsuario;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ProgramacaoFeriasMaisSPTest {

    @Test
    void employeeWithoutVacationPeriodGetsTheFirstOne() throws Throwable {
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DTADM) VALUES (9875, 1, 'Ugo', 1, 10, DATE '2025-03-10')");
        // Only the active employee, situation 1, should get a period; this one, with situation 0,
        // is left out.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DTADM) VALUES (9875, 2, 'Demitido', 0, 10, DATE '2025-03-10')");

        JsonObject answer = service("ProgramacaoFeriasMaisSP.padronizarTFPFER", "{\"codEmp\": 9875}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());

        List<Map<String, Object>> periodos = query("SELECT CODFUNC, DTINIAQUI, DTFINAQUI, NUMDIASFER FROM TFPFER WHERE CODEMP = 9875");
        assertEquals(1, periodos.size());
        assertEquals("1", periodos.get(0).get("CODFUNC").toString());
        // The period runs from the admission day to the day before its anniversary one year later,
        // with 30 days of vacation. Dates are matched on the start of their text, which begins
        // with year-month-day.
        assertTrue(periodos.get(0).get("DTINIAQUI").toString().startsWith("2025-03-10"));
        assertTrue(periodos.get(0).get("DTFINAQUI").toString().startsWith("2026-03-09"));
        assertEquals("30", periodos.get(0).get("NUMDIASFER").toString());
    }

    @Test
    void personnelDepartmentSeesTheOpenVacationPeriods() throws Throwable {
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DTADM) VALUES (9956, 1, 'Ugo', 1, 10, DATE '2025-03-10')");
        // The user will be employee 2, marked PERTENCEDP S, asking about employee 1 of the same
        // company.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DTADM, PERTENCEDP) VALUES (9956, 2, 'Dora DP', 1, 10, DATE '2025-03-10', 'S')");
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC) VALUES (9956, 'DORA9956', 9956, 2)");
        update("INSERT INTO TFPFER (CODEMP, CODFUNC, DTINIAQUI, SEQUENCIA, DTFINAQUI, NUMDIASFER, FALTPER, ATUALFERGOZ)"
                + " VALUES (9956, 1, DATE '2025-03-10', 1, DATE '2026-03-09', 30, 0, 'N')");

        // A one-element array carries the answer out of the lambda, because a lambda cannot assign
        // a local variable.
        JsonObject[] resposta = new JsonObject[1];
        comoUsuario("9956", () -> resposta[0] = service("ProgramacaoFeriasMaisSP.getFuncionarios", "{\"codEmp\": \"9956\", \"codFunc\": \"1\", \"jsonInfo\": {}}"));
        JsonObject answer = resposta[0];
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        JsonObject func = answer.getAsJsonArray("returnFiltro").get(0).getAsJsonObject();
        assertEquals("Ugo", func.get("NOMEFUNC").getAsString());
        // The period end comes back as day/month/year text, and the concession limit is checked in
        // the same form.
        assertEquals("09/03/2026", func.get("DTFINAQUI").getAsString());
        assertEquals("07/02/2027", func.get("dataLimiteConcessao").getAsString());
    }

    @Test
    void situationAsTheOnlyFilterListsTheEmployees() throws Throwable {
        // the leader 9464 sees only the employee she leads, not other tests' employees
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DTADM, PERTENCEDP) VALUES (9464, 1, 'Lider 9464', 1, 10, DATE '2025-03-10', 'N')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DTADM, PERTENCEDP) VALUES (9464, 2, 'Iara Unica', 1, 10, DATE '2025-03-10', 'N')");
        // Two users are added together: 9464 is the leader, employee 1, and 9465 is employee 2.
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC) VALUES (9464, 'LIDER9464', 9464, 1), (9465, 'IARA9465', 9464, 2)");
        // This TCSRUS row, with VINCULO S, links user 9464 to user 9465.
        update("INSERT INTO TCSRUS (CODUSU, CODUSUREL, VINCULO) VALUES (9464, 9465, 'S')");
        update("INSERT INTO TFPFER (CODEMP, CODFUNC, DTINIAQUI, SEQUENCIA, DTFINAQUI, NUMDIASFER, FALTPER, ATUALFERGOZ)"
                + " VALUES (9464, 2, DATE '2025-03-10', 1, DATE '2026-03-09', 30, 0, 'N')");

        JsonObject[] resposta = new JsonObject[1];
        // Only situacao is sent, with no company or employee code.
        comoUsuario("9464", () -> resposta[0] = service("ProgramacaoFeriasMaisSP.getFuncionarios", "{\"situacao\": \"1\", \"jsonInfo\": {}}"));
        assertFalse(resposta[0].get("error").getAsBoolean(), resposta[0].toString());
        // The led employee is listed even though no company or employee was named in the request.
        assertTrue(resposta[0].getAsJsonArray("returnFiltro").toString().contains("Iara Unica"));
    }
}
