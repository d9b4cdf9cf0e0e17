/*
 * Drives the time-clock service PontoSP with XML requests through run("service", ...) and reads
 * the reply from responseBodyXml. A failed call surfaces as a thrown exception whose message is
 * the service's error text. Each test seeds its own company, employee and user, runs the clock
 * calls as that user with comoUsuario, and checks stored punches in TFPPON with query. Cases cover
 * loading the clock, punching in and out, an old open shift, a user with no employee, a releaser's
 * password, and a punch for someone else.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.comoUsuario;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.run;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldaria.util.PasswordFormat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PontoSPTest {

    /**
     * Builds a punch for employee 1 of company 9879 in shift 1 at the given time on a fixed day.
     * entrada true makes it an entry and false an exit. dthora is day/month/year plus the time,
     * with seconds fixed at 00.
     */
    private static String registro(boolean entrada, String hora) {
        return "<serviceRequest><registropto funcionario=\"1\" empresa=\"9879\" turno=\"1\" cargahoraria=\"9879\" limitesautorizados=\"true\""
                + " entrada=\"" + entrada + "\" dthora=\"04/05/2026 " + hora + ":00\"/></serviceRequest>";
    }

    @Test
    void employeeLoadsTheClockAndPunchesInAndOut() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL) VALUES (9879, 'Ponto Ltda')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, CODDEP, CODCARGAHOR) VALUES (9879, 1, 'Ana Ponto', 1, 1, 9879)");
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC) VALUES (9879, 'ANAP', 9879, 1)");

        comoUsuario("9879", () -> {
            // With no punch yet, the clock offers tipomov E, an entry, and carries the name from
            // the user's employee row.
            String ponto = run("service", "PontoSP.carregaPonto", "<serviceRequest/>").get("responseBodyXml").getAsString();
            assertTrue(ponto.contains("nome=\"Ana Ponto\"") && ponto.contains("tipomov=\"E\""), ponto);

            // The two punches must run in this order, because the 12:00 exit closes the row opened
            // at 08:00 rather than adding a new one.
            run("service", "PontoSP.registraPonto", registro(true, "08:00"));
            run("service", "PontoSP.registraPonto", registro(false, "12:00"));
        });
        List<Map<String, Object>> pontos = query("SELECT ENTRADA, SAIDA, FALTA, SEQUENCIA, DTMOV FROM TFPPON WHERE CODEMP = 9879");
        assertEquals(1, pontos.size(), pontos.toString());
        // Times are stored as hour-and-minute numbers with no leading zero: 08:00 becomes 800 and
        // 12:00 becomes 1200, both in the one row.
        assertEquals("800", pontos.get(0).get("ENTRADA").toString());
        assertEquals("1200", pontos.get(0).get("SAIDA").toString());
    }

    @Test
    void openShiftOfTheSameDayALastYearIsNotContinued() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL) VALUES (9881, 'Ponto Ltda')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, CODDEP, CODCARGAHOR) VALUES (9881, 1, 'Bia Ponto', 1, 1, 9881)");
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC) VALUES (9881, 'BIAP', 9881, 1)");
        // The open shift has ENTRADA 800 and SAIDA 0 and is dated exactly one year before today,
        // on the same calendar day. It is bound to :D as a java.sql.Date.
        update("INSERT INTO TFPPON (CODEMP, CODFUNC, DTMOV, TURNO, ENTRADA, SAIDA, FALTA) VALUES (9881, 1, :D, 1, 800, 0, 'N')",
                "D", java.sql.Date.valueOf(java.time.LocalDate.now().minusYears(1)));
        comoUsuario("9881", () -> {
            String ponto = run("service", "PontoSP.carregaPonto", "<serviceRequest/>").get("responseBodyXml").getAsString();
            // The reply still offers an entry in shift 1, so the open shift from a year earlier is
            // not treated as one to close today.
            assertTrue(ponto.contains("tipomov=\"E\"") && ponto.contains("turno=\"1\""), ponto);
        });
    }

    @Test
    void userWhoIsNotAnEmployeeGetsTheErrorAnswer() throws Throwable {
        // The user has no CODEMP or CODFUNC, so no employee can be found for it.
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (9880, 'SEMFUNC')");
        comoUsuario("9880", () -> {
            Throwable e = assertThrows(Exception.class, () -> run("service", "PontoSP.carregaPonto", "<serviceRequest/>"));
            // The message is compared in full, so any change to the service's wording breaks this
            // assert.
            assertEquals("Usuário não cadastrado como funcionário", e.getMessage());
        });
    }

    private static String liberador(String senha) {
        // Builds a releaser login for libera9954, asking for department 9954 with the given
        // password.
        return "<serviceRequest><liberador usuario=\"libera9954\" senha=\"" + senha + "\" departamento=\"9954\"/></serviceRequest>";
    }

    @Test
    void releaserWithThePasswordMayReleaseTheDepartment() throws Throwable {
        // The password is stored in the form PasswordFormat.format produces, while the request
        // sends it as plain text.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SENHA) VALUES (9954, 954, 'Liberador', :S)", "S", PasswordFormat.format("libera1"));
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC) VALUES (9954, 'LIBERA9954', 9954, 954)");
        // The FPLIBERAPTO parameter of user 9954 has text that includes 9954, the department the
        // request names.
        update("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) VALUES ('FPLIBERAPTO', 9954, 'T', '3,9954')");

        // The login is sent in lower case while NOMEUSU holds it in upper case, and the releaser
        // is still accepted.
        assertTrue(run("service", "PontoSP.validaLiberador", liberador("libera1")).get("responseBodyXml").getAsString().contains("<resposta valor=\"true\" />"));
        // A wrong password does not give a false answer. It throws an exception whose message
        // starts with the check text.
        Throwable e = assertThrows(Exception.class, () -> run("service", "PontoSP.validaLiberador", liberador("errada")));
        assertTrue(e.getMessage().startsWith("Verifique usuário, senha"), e.getMessage());
    }

    @Test
    void employeeCannotPunchForAnotherEmployee() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL) VALUES (9889, 'Ponto Ltda')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, CODDEP, CODCARGAHOR) VALUES (9889, 1, 'Caio Ponto', 1, 1, 9889)");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, CODDEP, CODCARGAHOR) VALUES (9889, 2, 'Davi Ponto', 1, 1, 9889)");
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC) VALUES (9889, 'CAIOP', 9889, 1)");
        // The request is written out in full because registro fixes employee 1 of company 9879.
        // Here user 9889, who is employee 1, punches for employee 2.
        comoUsuario("9889", () -> assertThrows(Exception.class, () -> run("service", "PontoSP.registraPonto",
                "<serviceRequest><registropto funcionario=\"2\" empresa=\"9889\" turno=\"1\" cargahoraria=\"9889\" limitesautorizados=\"true\""
                        + " entrada=\"true\" dthora=\"04/05/2026 08:00:00\"/></serviceRequest>")));
        // The refused punch leaves no row at all for the company.
        assertEquals(0, query("SELECT 1 FROM TFPPON WHERE CODEMP = 9889").size());
    }
}
