/*
 * Saves recruitment and vacation records through the start's save action and checks the computed
 * fields on the row each save returns. These are current and last job and past participation,
 * distinct curriculum counts per selection and per role, and the priority, dependant count and
 * limit dates of a vacation schedule. Each test uses its own keys.
 */
package br.com.meldaria.pes.model.helpers;

import static br.com.meldaria.ws.StartSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;

/** The form listeners of the helpers, through the start's save: the rows carry the fields they compute. */
class CRUDListenersTest {

    /**
     * Fails with the whole answer when the status is not 1, and otherwise returns the first row of
     * the answer, which carries the computed fields.
     */
    private static JsonObject saved(String entity, String json) throws Throwable {
        JsonObject answer = run("save", entity, json);
        assertEquals("1", answer.get("status").getAsString(), answer.toString());
        return answer.getAsJsonArray("rows").get(0).getAsJsonObject();
    }

    @Test
    void curriculoShowsCurrentAndLastJobAndParticipation() throws Throwable {
        saved("ExperienciaProfissional", "{\"NUCURRICULO\": 640101, \"SEQUENCIA\": 1, \"NOMEEMPRESA\": \"Padaria Estrela\", \"DATADM\": \"01/02/2015\", \"DATDEM\": \"10/03/2018\"}");
        // This job has no dismissal date, which makes it the current one; its company name is
        // longer than what EMPREGOATUAL keeps.
        saved("ExperienciaProfissional", "{\"NUCURRICULO\": 640101, \"SEQUENCIA\": 2, \"NOMEEMPRESA\": \"Transportadora Rapida do Vale do Paraiba\", \"DATADM\": \"01/04/2018\"}");
        saved("SelecaoCurriculo", "{\"NUSELECAO\": 640102, \"NUREQUISICAO\": 1, \"NUCURRICULO\": 640101}");

        JsonObject row = saved("Curriculo", "{\"NUCURRICULO\": 640101, \"NOMECANDIDATO\": \"Ana\"}");
        // The current job comes back cut to its first 30 characters, trailing space included; the
        // last job is the one with a dismissal date.
        assertEquals("Transportadora Rapida do Vale ", row.get("EMPREGOATUAL").getAsString());
        assertEquals("Padaria Estrela", row.get("ULTEMPREGO").getAsString());
        assertEquals("S", row.get("JAPARTICIPOU").getAsString());
    }

    @Test
    void processoSelecaoCountsDistinctCurricula() throws Throwable {
        // Curriculum 640202 is listed under two requisitions of the same selection; counted once,
        // it gives 2 together with 640203.
        saved("SelecaoCurriculo", "{\"NUSELECAO\": 640201, \"NUREQUISICAO\": 1, \"NUCURRICULO\": 640202}");
        saved("SelecaoCurriculo", "{\"NUSELECAO\": 640201, \"NUREQUISICAO\": 2, \"NUCURRICULO\": 640202}");
        saved("SelecaoCurriculo", "{\"NUSELECAO\": 640201, \"NUREQUISICAO\": 1, \"NUCURRICULO\": 640203}");

        JsonObject row = saved("ProcessoSelecao", "{\"NUSELECAO\": 640201, \"DESCRSELECAO\": \"Vendedor\"}");
        assertEquals(2, row.get("QTDCURRICULO").getAsInt());
    }

    @Test
    void cargoSelecionadoCountsCurriculaOfTheRole() throws Throwable {
        saved("CargosSelecionados", "{\"NUCURRICULO\": 640301, \"CODCARGO\": 640300, \"TRIAGEM\": \"S\"}");

        // The first curriculum for role 640300 is already saved, so this second save reports 2.
        JsonObject row = saved("CargosSelecionados", "{\"NUCURRICULO\": 640302, \"CODCARGO\": 640300, \"TRIAGEM\": \"S\"}");
        assertEquals(2, row.get("QTDCURRICULO").getAsInt());
    }

    @Test
    void agendamentoFeriasMarksALatePeriodFirst() throws Throwable {
        // The acquisition period starts three years back, formatted as dd/MM/yyyy, so the schedule
        // is expected to get priority 1.
        String inicio = LocalDate.now().minusYears(3).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));

        JsonObject row = saved("ProgramacaoFerias", "{\"CODEMP\": 640401, \"CODFUNC\": 1, \"DTINIAQUI\": \"" + inicio
                + "\", \"SEQUENCIA\": 1, \"QTDDIASSOLFERIAS\": 30}");
        assertEquals("1", row.get("PRIORIDADE").getAsString());
        assertEquals(1, row.get("QTDDEPEND").getAsInt());
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
        // The limit dates come back with a time, so they are parsed with dd/MM/yyyy HH:mm and only
        // the date is kept.
        LocalDate limiteInicio = LocalDate.parse(row.get("LIMINICIO").getAsString(), fmt);
        LocalDate limiteAgendamento = LocalDate.parse(row.get("LIMAGENDAMENTO").getAsString(), fmt);
        // The scheduling limit must fall more than 29 days before the start limit; for example, a
        // start limit of 31/03 requires a scheduling limit before 02/03.
        assertTrue(limiteAgendamento.isBefore(limiteInicio.minusDays(29)), row.toString());
    }
}
