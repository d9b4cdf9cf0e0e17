package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.jape.dao.EsocialHostProgram;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** FuncionariosSP's eSocial event with no generation running, the host's eSocial program (stand-in) working beside it. */
class FuncionariosSPEsocialHostTest {

    @BeforeAll
    static void programaDoESocial() {
        // One program runs for the whole class and is stopped once all tests are done.
        EsocialHostProgram.start();
    }

    @AfterAll
    static void semProgramaDoESocial() throws Exception {
        EsocialHostProgram.stop();
    }

    @Test
    void admissionEventIsGeneratedReleasedAndItsAnswerNotified() throws Throwable {
        EmpresaFuncionarioData.empresa(8140);
        EmpresaFuncionarioData.funcionario(8140, "Caio Gera", "81400000001", "caio@exemplo.com");
        update("UPDATE TSIEMP SET RAZAOSOCIAL = 'Gera 8140 Ltda', CGC = '81.400.000/0001-40' WHERE CODEMP = 8140");
        // the event goes to the generation of the current month
        Timestamp ref = Timestamp.valueOf(LocalDate.now().withDayOfMonth(1).atStartOfDay());
        update("UPDATE TFPEMP SET USADOESOCIAL = 'S', GRUPOESOCIAL = 1, REFERENCIA = :REF WHERE CODEMP = 8140", "REF", ref);
        for (String[] mon : new String[][] {{"TFPS1000", "S-1000"}, {"TFPS2200", "S-2200"}}) {
            // Both S-1000 and S-2200 are monitored. MERGE keeps a rerun from adding the row twice.
            update("MERGE INTO TFPMON (NOMETAB, NOMEEVENTO, TIPO, AMBPRODUCAO, AMBTESTE) KEY (NOMETAB, NOMEEVENTO) VALUES (:T, :E, 'C', 'L', 'L')",
                    "T", mon[0], "E", mon[1]);
        }
        // the generated events are picked by the key the data dictionary shows; the notices go to the users of FPGERANOTFEVT
        boolean semAviso = query("SELECT 1 FROM TSIPAR WHERE CHAVE = 'FPGERANOTFEVT' AND CODUSU = 0").isEmpty();
        // The notice setting is inserted only when none exists, and only then removed in finally,
        // so a setting already there survives the test.
        if (semAviso) {
            update("INSERT INTO TSIPAR (CHAVE, TIPO, TEXTO, CODUSU) VALUES ('FPGERANOTFEVT', 'T', '8140', 0)");
        }
        // The key 8140:1 is company 8140 and employee 1; LIKE matches whatever follows it.
        String aviso = "SELECT CONTEUDO FROM TFPNOTIFIC WHERE CONTEUDO LIKE 'Geração do evento S-2200 para a chave 8140:1:%'";
        try {
            // a generation still open makes the event wait in the queue: the program closes any within its round
            for (int i = 0; i < 100 && !query("SELECT 1 FROM TFPPARAMESOCIAL WHERE STATUS IN ('P', 'W')").isEmpty(); i++) {
                Thread.sleep(100);
            }
            service("FuncionariosSP.gerarEventoeSocial", "{\"CODEMP\": 8140, \"CODCATEGESOCIAL\": 101, \"CHAVE\": \"8140:1\"}");
            // the background thread polls the generation every 30 s and the send every 20 s, as coded
            for (int i = 0; i < 900 && query(aviso).isEmpty(); i++) {
                Thread.sleep(100);
            }
            List<Map<String, Object>> avisos = query(aviso);
            // Exactly one notice is expected. Its text reports the send problem, and the queued
            // S-2200 ends in situation E.
            assertEquals(1, avisos.size(), avisos.toString());
            assertTrue(avisos.get(0).get("CONTEUDO").toString().contains(": Ocorreu um problema no envio do evento"), avisos.toString());
            assertEquals("[{TIPOEVENTO=S-2200, SITUACAO=E}]", query("SELECT TIPOEVENTO, SITUACAO FROM EVTFILA WHERE CODEMP = 8140").toString());
        } finally {
            if (semAviso) {
                update("DELETE FROM TSIPAR WHERE CHAVE = 'FPGERANOTFEVT' AND CODUSU = 0");
            }
            // The company's generation rows are removed even when an assertion fails, so no later
            // test finds a generation open.
            update("DELETE FROM TFPPARAMESOCIAL WHERE CODEMP = 8140");
        }
    }
}
