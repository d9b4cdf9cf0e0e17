/*
 * Sets up one company that uses eSocial, with two employees, activates every audit rule, starts
 * the scheduled audit job and waits for its process to finish. The employee with the
 * repeated-digit CPF must get exactly one finding and one log row under rule 6 on event S-2200,
 * and rule 7 must have no finding for the company.
 */
package br.com.meldaria.pes.model.schedules;

import static br.com.meldaria.ws.StartSupport.job;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.pes.model.esocial.auditoria.AuditoriaAviso;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AuditoriaEsocialScheduledActionTest {

    /**
     * Finished runs of the audit process are its TGFPRC rows with an end time; the count taken
     * before the job tells a new run apart from older ones.
     */
    private static List<Map<String, Object>> finished() throws Exception {
        return query("SELECT STATUS, MSGRESULT FROM TGFPRC WHERE IDPROC = 'AUDITORIAESOCIALPROCESS_NULL' AND DHFIM IS NOT NULL");
    }

    @Test
    void scheduledAuditStoresTheFindingsOfEveryActiveRule() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL) VALUES (9301, 'EMPRESA AUDITADA')");
        update("INSERT INTO TFPEMP (CODEMP, USADOESOCIAL) VALUES (9301, 'S')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CPF, DTADM, CODCATEGESOCIAL, NACIONALIDADE) "
                + "VALUES (9301, 1, 'CPF REPETIDO', '111.111.111-11', DATE '2020-01-02', 101, 10)");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CPF, DTADM, CODCATEGESOCIAL, NACIONALIDADE) "
                + "VALUES (9301, 2, 'CPF VALIDO', '529.982.247-25', DATE '2020-01-02', 101, 10)");
        // every rule is active, so each rule's query runs; the texts of the country rules take the code and the kind of worker
        for (AuditoriaAviso aviso : AuditoriaAviso.AVISOS) {
            update("MERGE INTO TFPAUDAVI (CODAVISO, DESCRAVISO, ATIVO) KEY (CODAVISO) VALUES (:C, :D, 'S')",
                    "C", aviso.getCodigo(), "D", "Aviso " + aviso.name() + " %d %s");
        }
        int before = finished().size();

        assertEquals("1", job("AuditoriaEsocialScheduledAction").get("status").getAsString());
        // The job finishes in the background, so the test polls every 100 ms, up to 600 times
        // (about 60 seconds), until a new finished run appears.
        for (int i = 0; i < 600 && finished().size() == before; i++) {
            Thread.sleep(100);
        }
        List<Map<String, Object>> runs = finished();
        assertTrue(runs.size() > before, "the audit process did not finish");

        List<Map<String, Object>> cpf = query("SELECT CHAVE, CODEVENTO, GRUPO FROM TFPAUD WHERE CODEMP = 9301 AND CODAVISO = 6");
        assertEquals(1, cpf.size(), String.valueOf(runs));
        // The finding's key is company:employee, here 9301:1 for the repeated CPF.
        assertEquals("9301:1", cpf.get(0).get("CHAVE"));
        assertEquals("S-2200", cpf.get(0).get("CODEVENTO"));
        assertEquals("F", cpf.get(0).get("GRUPO"));
        assertEquals(1, query("SELECT 1 FROM TFPAUDLOG WHERE CODEMP = 9301 AND CODAVISO = 6").size());
        // Rule 7 finds nothing for this company.
        assertEquals(0, query("SELECT 1 FROM TFPAUD WHERE CODEMP = 9301 AND CODAVISO = 7").size());
        // a masked CPF left behind breaks the code's numeric CPF lookups of later tests
        update("DELETE FROM TFPFUN WHERE CODEMP = 9301");
    }
}
