/*
 * Registers an eSocial-enabled company with an employee who has no CPF and runs the eSocial
 * warning job. It expects at least one type S timeline entry naming that employee, and a second
 * run must leave the number of matching entries unchanged.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.job;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class AvisoseSocialJobTest {

    @Test
    void employeeWithoutCpfIsPutOnTheTimeline() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL, NOMEFANTASIA) VALUES (9036, 'Avisos eSocial Ltda', 'Avisos')");
        update("INSERT INTO TFPEMP (CODEMP, USADOESOCIAL) VALUES (9036, 'S')");
        update("INSERT INTO TFPDEP (CODDEP, DESCRDEP) VALUES (9036, 'Dep aviso')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CPF, SITESOCIAL, CODDEP, SITUACAO, VINCULO) VALUES (9036, 1, 'Sem Cpf 9036', NULL, 'O', 9036, 1, 10)");

        assertEquals("1", job("AvisoseSocialJob").get("status").getAsString());
        // The LIKE pattern pins the entry to this employee through its codes, name and company
        // name, so entries from other tests do not count.
        String avisos = "SELECT ID FROM TFPDPT WHERE TIPO = 'S' AND DESCRICAO LIKE :D", descricao = "%9036 - 1 - 9036 - Sem Cpf 9036 - Avisos eSocial Ltda%";
        int feitos = query(avisos, "D", descricao).size();
        assertFalse(feitos == 0);
        // a second run on the same day makes no new warnings
        assertEquals("1", job("AvisoseSocialJob").get("status").getAsString());
        assertEquals(feitos, query(avisos, "D", descricao).size());
    }
}
