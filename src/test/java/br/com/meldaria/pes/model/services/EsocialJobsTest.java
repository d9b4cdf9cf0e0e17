package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.job;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.jape.dao.EsocialHostProgram;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The scheduled eSocial jobs, with the stand-in for the host's eSocial program closing their requests. The jobs' own
 * polls (60 s for the generation, 30 s and 20 s for the queue) make each run last about a minute.
 */
class EsocialJobsTest {

    @BeforeAll
    static void programaDoHost() {
        // Started once for the class; the jobs wait for it to close their requests.
        EsocialHostProgram.start();
    }

    @AfterAll
    static void paraProgramaDoHost() throws InterruptedException {
        EsocialHostProgram.stop();
    }

    /**
     * A job call throws checked exceptions, which Runnable does not allow.
     */
    interface Chamada {
        void run() throws Throwable;
    }

    /** A matrix company set up for eSocial (group 1, reference November 2026) with Bruna admitted on 03/11/2026. */
    private static void empresa(int codEmp) throws Exception {
        // CGC and CPF are built from codEmp so each test's company and worker get their own
        // numbers: 9670 gives CGC 96700000000190 and CPF 96700000001.
        update("INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL, NOMEFANTASIA, CGC) VALUES (:E, 'eSocial Agendado Ltda', 'Agendado', :CGC)",
                "E", codEmp, "CGC", codEmp + "0000000190");
        update("INSERT INTO TFPEMP (CODEMP, USADOESOCIAL, REFERENCIA, GRUPOESOCIAL) VALUES (:E, 'S', DATE '2026-11-01', 1)", "E", codEmp);
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CPF, DTADM) VALUES (:E, 1, 'Bruna', :CPF, DATE '2026-11-03')", "E", codEmp, "CPF", codEmp + "0000001");
        // MERGE on table and event, so setting up a second company does not duplicate the S-1000
        // and S-2200 rows.
        for (String[] mon : new String[][] {{"TFPS1000", "S-1000", "C"}, {"TFPS2200", "S-2200", "C"}}) {
            update("MERGE INTO TFPMON (NOMETAB, NOMEEVENTO, TIPO, AMBPRODUCAO, AMBTESTE) KEY (NOMETAB, NOMEEVENTO) VALUES (:T, :E, :TIPO, 'L', 'L')",
                    "T", mon[0], "E", mon[1], "TIPO", mon[2]);
        }
    }

    /**
     * Runs the call with only this company in the view of companies set up for eSocial and only this queued item waiting:
     * the jobs take every company and every waiting item of the database (no parameter scopes them), so the other
     * tests' ones are set aside meanwhile and put back afterwards. Requests left open are first closed by the host's program.
     */
    private static void soEstes(int codEmp, int idFila, Chamada chamada) throws Throwable {
        // Both lists are read before anything changes, so the finally below restores exactly these
        // rows.
        List<Map<String, Object>> empresas = query("SELECT CODEMP FROM TFPEMP WHERE USADOESOCIAL = 'S' AND CODEMP <> :E", "E", codEmp);
        List<Map<String, Object>> itens = query("SELECT ID FROM TFPFILAESOCIAL WHERE STATUS = 'J' AND ID <> :ID", "ID", idFila);
        try {
            for (Map<String, Object> e : empresas) {
                update("UPDATE TFPEMP SET USADOESOCIAL = 'N' WHERE CODEMP = :E", "E", e.get("CODEMP"));
            }
            for (Map<String, Object> i : itens) {
                // Moved out of 'J', the status the queue job picks up, until the finally puts it
                // back.
                update("UPDATE TFPFILAESOCIAL SET STATUS = 'ESPERA' WHERE ID = :ID", "ID", i.get("ID"));
            }
            // Waits at most 100 × 100 ms = 10 s for requests in P or W to be closed, then runs the
            // call anyway.
            for (int i = 0; i < 100 && !query("SELECT 1 FROM TFPPARAMESOCIAL WHERE STATUS IN ('P', 'W')").isEmpty(); i++) {
                Thread.sleep(100);
            }
            chamada.run();
        } finally {
            for (Map<String, Object> e : empresas) {
                update("UPDATE TFPEMP SET USADOESOCIAL = 'S' WHERE CODEMP = :E", "E", e.get("CODEMP"));
            }
            for (Map<String, Object> i : itens) {
                update("UPDATE TFPFILAESOCIAL SET STATUS = 'J' WHERE ID = :ID", "ID", i.get("ID"));
            }
        }
    }

    @Test
    void scheduledGenerationBuildsTheCompanysEventsAndWaitsForTheHostToCloseIt() throws Throwable {
        empresa(9670);
        // The generation needs no queue item; idFila 0 sets aside every waiting item with another
        // ID.
        soEstes(9670, 0, () -> job("GeracaoEsocialJob"));
        Map<String, Object> pedido = query("SELECT STATUS, TIPAMB, MENSAGEM FROM TFPPARAMESOCIAL WHERE CODEMP = 9670").get(0);
        // Three values in one string, so a failure shows all of them.
        assertEquals("F P TODOS", pedido.get("STATUS") + " " + pedido.get("TIPAMB") + " " + pedido.get("MENSAGEM"));
        Map<String, Object> admissao = query("SELECT CHAVE, STATUS, NMTRAB FROM TFPS2200 WHERE CODEMP = 9670").get(0);
        assertEquals("9670:1 P Bruna", admissao.get("CHAVE") + " " + admissao.get("STATUS") + " " + admissao.get("NMTRAB"));
    }

    @Test
    void queuedAdmissionIsGeneratedReleasedAndFinishedWithTheHostsAnswer() throws Throwable {
        empresa(9671);
        String chave = "9671:1";
        // The pending event and its queue item share ID 9671 and both start in 'J', the one queue
        // item soEstes leaves waiting.
        update("INSERT INTO TFPSPEN (ID, CODEMP, CHAVE, EVENTO, REFERENCIA, STATUS) VALUES (9671, 9671, :C, 'S-2200', DATE '2026-11-01', 'J')", "C", chave);
        update("INSERT INTO TFPFILAESOCIAL (ID, REFERENCIA, IDTFPSPEN, STATUS) VALUES (9671, CURRENT_TIMESTAMP, 9671, 'J')");
        soEstes(9671, 9671, () -> job("EnvioeSocialJob"));
        assertEquals("E", query("SELECT STATUS FROM TFPFILAESOCIAL WHERE ID = 9671").get(0).get("STATUS"));
        assertEquals("E", query("SELECT STATUS FROM TFPSPEN WHERE ID = 9671").get(0).get("STATUS"));
        assertEquals("F", query("SELECT STATUS FROM TFPPARAMESOCIAL WHERE CODEMP = 9671").get(0).get("STATUS"));
        Map<String, Object> envio = query("SELECT TIPOEVENTO, SITUACAO, MSG FROM EVTFILA WHERE CODEMP = 9671 AND CHAVE = :C", "C", chave).get(0);
        assertEquals("S-2200 E", envio.get("TIPOEVENTO") + " " + envio.get("SITUACAO"));
        // String.valueOf turns a null MSG into "null", so the assertion fails with a message
        // instead of throwing.
        assertTrue(String.valueOf(envio.get("MSG")).contains("não transmitido"), String.valueOf(envio.get("MSG")));
    }
}
