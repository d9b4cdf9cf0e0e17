/*
 * Exercises the selection-process follow-up service through the test harness: enviarEmail against
 * a company mail template, plus the scheduling and stage-status calls confirmarAgendamentos and
 * confirmarAlteracaoStatus. The two mail tests share fixture rows built by selecao. It writes a
 * temporary template file, stores its path for company 9908, and links selection 990801 to that
 * company through a requisition row. The third test seeds its own candidate and two stages under
 * separate keys. It then checks how a rejection and a later approval carry over to the other stage
 * and to the schedule rows.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.run;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AcompanhamentoProcessoSelecaoSPTest {

    /**
     * Only the curriculum number varies. Selection, stage, result and names are fixed, so every
     * placeholder in the template resolves to known text.
     */
    private static String envio(int nuCurriculo) {
        return "<serviceRequest><params><envio><NUCURRICULO>" + nuCurriculo + "</NUCURRICULO><NUSELECAO>990801</NUSELECAO>"
                + "<CODETAPA>990801</CODETAPA><RESULTADO>Aprovado</RESULTADO><NOMECANDIDATO>Bruno</NOMECANDIDATO>"
                + "<DESCRSELECAO>Vaga Dev</DESCRSELECAO><DESCRETAPA>Entrevista</DESCRETAPA></envio></params></serviceRequest>";
    }

    private static void selecao() throws Exception {
        // The fixture is built once per database: if selection 990801 already exists, the later
        // test reuses the rows the earlier one inserted instead of inserting them again.
        if (!query("SELECT 1 FROM TRSSEL WHERE NUSELECAO = 990801").isEmpty()) {
            return;
        }
        // The assertions expect the first line, minus its "Assunto: " prefix, to become the
        // subject, and the ${...} placeholders to be filled. For example, ${descrselecao} becomes
        // Vaga Dev and ${descretapa} becomes Entrevista, giving "Processo Vaga Dev: etapa
        // Entrevista".
        Path modelo = Files.createTempFile("convite", ".html");
        Files.write(modelo, "Assunto: Processo ${descrselecao}: etapa ${descretapa}\n<p>Olá ${nomecandidato}, resultado: ${resultado}.</p>\n"
                .getBytes(StandardCharsets.UTF_8));
        // The file is removed only when the JVM exits, so the path stored in TFPEMP stays readable
        // for a later test that skips the fixture.
        modelo.toFile().deleteOnExit();
        update("INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL) VALUES (9908, 'Seleção Ltda')");
        update("INSERT INTO TFPEMP (CODEMP, ARQMODEMAIL) VALUES (9908, :ARQ)", "ARQ", modelo.toString());
        update("INSERT INTO TRSREQ (NUREQUISICAO, CODEMP) VALUES (990801, 9908)");
        update("INSERT INTO TRSSEL (NUSELECAO, DESCRSELECAO, NUREQUISICAO) VALUES (990801, 'Vaga Dev', 990801)");
        update("INSERT INTO TRSETA (CODETAPA, DESCRETAPA) VALUES (990801, 'Entrevista')");
        // Curriculum 990801 has an e-mail and 990802 has none; the second one drives the error
        // test.
        update("INSERT INTO TFCCUR (NUCURRICULO, NOMECANDIDATO, EMAIL) VALUES (990801, 'Bruno', 'bruno@example.com')");
        update("INSERT INTO TFCCUR (NUCURRICULO, NOMECANDIDATO) VALUES (990802, 'Caio')");
    }

    @Test
    void mailFromTheCompanyTemplateIsQueued() throws Throwable {
        selecao();
        run("service", "AcompanhamentoProcessoSelecaoSP.enviarEmail", envio(990801));

        // The cast turns the message column into a plain string for the contains check. STATUS
        // "Pendente" is what the test takes as queued.
        List<Map<String, Object>> fila = query("SELECT ASSUNTO, CAST(MENSAGEM AS VARCHAR2(4000)) AS MENSAGEM, STATUS FROM TMDFMG WHERE EMAIL = 'bruno@example.com'");
        assertEquals(1, fila.size());
        assertEquals("Processo Vaga Dev: etapa Entrevista", fila.get(0).get("ASSUNTO"));
        assertTrue(String.valueOf(fila.get(0).get("MENSAGEM")).contains("Olá Bruno, resultado: Aprovado."));
        assertEquals("Pendente", fila.get(0).get("STATUS"));
    }

    @Test
    void candidateWithoutMailGetsTheErrorAnswer() throws Throwable {
        selecao();
        // Only the start of the message is fixed: the curriculum number and candidate name. Text
        // after it may vary.
        Throwable e = assertThrows(Exception.class, () -> run("service", "AcompanhamentoProcessoSelecaoSP.enviarEmail", envio(990802)));
        assertTrue(e.getMessage().startsWith("Currículo '990802 - Caio' não possui e-mail cadastrado."), e.getMessage());
    }

    @Test
    void rejectionParksTheOtherStagesAndCancelsTheSchedule() throws Throwable {
        // Candidate 990803 in selection 990802 has two stages, both with status 'P'.
        update("INSERT INTO TRSCAN (NUSELECAO, NUREQUISICAO, NUCURRICULO) VALUES (990802, 990802, 990803)");
        update("INSERT INTO TRSSTE (CODSTAETAPA, NUSELECAO, NUREQUISICAO, NUCURRICULO, CODETAPA, STATUSETAPA) VALUES (990801, 990802, 990802, 990803, 1, 'P')");
        update("INSERT INTO TRSSTE (CODSTAETAPA, NUSELECAO, NUREQUISICAO, NUCURRICULO, CODETAPA, STATUSETAPA) VALUES (990802, 990802, 990802, 990803, 2, 'P')");
        // Confirming with cancelar="false" must create a schedule row for stage 1 with CANCELADO
        // 'N'.
        run("service", "AcompanhamentoProcessoSelecaoSP.confirmarAgendamentos", "<serviceRequest><params><agendamento cancelar=\"false\" "
                + "NUSELECAO=\"990802\" CODETAPA=\"1\" NUCURRICULO=\"990803\" DHINICIO=\"15/12/2026 10:00\" DHFINAL=\"15/12/2026 11:00\"/></params></serviceRequest>");
        assertEquals("N", query("SELECT CANCELADO FROM TCSEAG WHERE NUCURRICULO = 990803").get(0).get("CANCELADO"));
        // This row belongs to another selection (990803) and acts as a control. A rejection must
        // cancel only the candidate's schedule in selection 990802.
        update("INSERT INTO TCSEAG (NUEVENTO, NUSELECAO, CODETAPA, NUCURRICULO, CANCELADO) VALUES (990899, 990803, 1, 990803, 'N')");

        run("service", "AcompanhamentoProcessoSelecaoSP.confirmarAlteracaoStatus", "<serviceRequest><params><line pkstaetapa=\"990801\" "
                + "nurequisicao=\"990802\" codetapa=\"1\" nuselecao=\"990802\" nucurriculo=\"990803\" statusetapa=\"R\"/></params></serviceRequest>");
        // After stage 1 is set to 'R', stage 1 keeps 'R' and stage 2 turns 'X'. The candidate's
        // schedule in selection 990802 turns 'S', and the control row stays 'N'.
        assertEquals("R", query("SELECT STATUSETAPA FROM TRSSTE WHERE CODSTAETAPA = 990801").get(0).get("STATUSETAPA"));
        assertEquals("X", query("SELECT STATUSETAPA FROM TRSSTE WHERE CODSTAETAPA = 990802").get(0).get("STATUSETAPA"));
        assertEquals("S", query("SELECT CANCELADO FROM TCSEAG WHERE NUCURRICULO = 990803 AND NUSELECAO = 990802").get(0).get("CANCELADO"));
        assertEquals("N", query("SELECT CANCELADO FROM TCSEAG WHERE NUEVENTO = 990899").get(0).get("CANCELADO"));

        // Setting stage 1 to 'A' afterwards must return stage 2 from 'X' to 'P'.
        run("service", "AcompanhamentoProcessoSelecaoSP.confirmarAlteracaoStatus", "<serviceRequest><params><line pkstaetapa=\"990801\" "
                + "nurequisicao=\"990802\" codetapa=\"1\" nuselecao=\"990802\" nucurriculo=\"990803\" statusetapa=\"A\"/></params></serviceRequest>");
        assertEquals("P", query("SELECT STATUSETAPA FROM TRSSTE WHERE CODSTAETAPA = 990802").get(0).get("STATUSETAPA"));
    }
}
