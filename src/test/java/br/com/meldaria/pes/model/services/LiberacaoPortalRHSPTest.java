/*
 * Seeds one company with two employees whose normal payslips for April 2033 are blocked from the
 * HR portal. It then drives the release service through four steps: listing companies, listing the
 * company's employees, releasing one employee and blocking that employee again. bloqueio reads the
 * block flag straight from TFPBAS, so each step is checked against the table rather than against
 * the service's own answer. Every step shares company 9180 and the reference REF, so the calls
 * must run in this order.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

class LiberacaoPortalRHSPTest {

    /**
     * Reference month shared by the seeded rows, the requests and bloqueio. The services receive
     * it as text, either as "2033-04-01 00:00:00" or as "01/04/2033".
     */
    private static final Timestamp REF = Timestamp.valueOf("2033-04-01 00:00:00");

    /**
     * Returns BLOQUEIAPORTALRH of the normal ('N') payslip of employee codFunc at REF. get(0)
     * throws if that payslip row does not exist.
     */
    private static String bloqueio(int codFunc) throws Exception {
        return (String) query("SELECT BLOQUEIAPORTALRH FROM TFPBAS WHERE CODEMP = 9180 AND CODFUNC = :F AND REFERENCIA = :REF AND TIPFOLHA = 'N'",
                "F", codFunc, "REF", REF).get(0).get("BLOQUEIAPORTALRH");
    }

    @Test
    void payslipsOfTheCompanyAreListedReleasedAndBlocked() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, CGC) VALUES (9180, 'Empresa Liberacao', '11222333000181')");
        // Both payslips start blocked ('S'), so releasing employee 1 can be told apart from
        // employee 2, which stays untouched.
        for (int f = 1; f <= 2; f++) {
            update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC) VALUES (9180, :F, :NOME)", "F", f, "NOME", "Pessoa " + f);
            update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, BLOQUEIAPORTALRH) VALUES (9180, :F, :REF, 'N', 'S')", "F", f, "REF", REF);
        }

        JsonArray empresas = service("LiberacaoPortalRHSP.carregaEmpresasParaLiberacao", "{\"TIPOFOLHA\": \"N\"}").getAsJsonArray("EMPRESAS");
        // The listing may hold other companies, so the loop keeps the entry whose CODEMP, read as
        // a string, is "9180".
        JsonObject empresa = null;
        for (JsonElement e : empresas) {
            if ("9180".equals(e.getAsJsonObject().get("CODEMP").getAsString())) {
                empresa = e.getAsJsonObject();
            }
        }
        // The reference comes back as dd/MM/yyyy, so REF is listed as 01/04/2033.
        assertEquals("01/04/2033", empresa.get("REFERENCIA").getAsString());

        JsonObject funcs = service("LiberacaoPortalRHSP.carregaFuncionariosParaLiberacao",
                "{\"EMPRESAS\": [{\"CODEMP\": 9180}], \"REFERENCIA\": \"2033-04-01 00:00:00\", \"TIPFOLHA\": \"N\"}");
        assertEquals(2, funcs.getAsJsonArray("FUNCIONARIOS").size(), funcs.toString());

        // Only employee 1 is sent, so the next two checks prove that the release touches just the
        // listed employee.
        JsonObject liberado = service("LiberacaoPortalRHSP.liberarDadosPortalRH",
                "{\"REFERENCIA\": \"01/04/2033\", \"TIPOFOLHA\": \"N\", \"FUNCIONARIOS\": [{\"CODEMP\": 9180, \"CODFUNC\": 1}]}");
        assertFalse(liberado.get("error").getAsBoolean(), liberado.toString());
        assertEquals("N", bloqueio(1));
        assertEquals("S", bloqueio(2));

        // Blocking the same employee sets the flag back to 'S', which closes the round trip.
        service("LiberacaoPortalRHSP.bloquearDadosPortalRH", "{\"REFERENCIA\": \"01/04/2033\", \"TIPOFOLHA\": \"N\", \"FUNCIONARIOS\": [{\"CODEMP\": 9180, \"CODFUNC\": 1}]}");
        assertEquals("S", bloqueio(1));
    }
}
