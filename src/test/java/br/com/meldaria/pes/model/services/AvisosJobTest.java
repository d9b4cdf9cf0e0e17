package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.job;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.helpers.AvisosHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AvisosJobTest {

    /** Employee 1 of company 9295 is active, employee 2 dismissed; notices: a recent and a 40-day-old one of 1, a recent one of 2. */
    private static void avisos() throws Exception {
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO) VALUES (9295, 1, 'ATIVO', 1), (9295, 2, 'DEMITIDO', 0)");
        Timestamp hoje = Timestamp.valueOf(LocalDate.now().atStartOfDay());
        // 40 days back, so the helper drops it as old while the same-day notices of employee 1
        // stay.
        Timestamp antigo = Timestamp.valueOf(LocalDate.now().minusDays(40).atStartOfDay());
        update("INSERT INTO TFPGESAVI (CODEMP, CODFUNC, DTCRIACAO, MOTIVO, TIPO) VALUES (9295, 1, :H, 'recente', 'P'), (9295, 1, :A, 'antigo', 'P'),"
                + " (9295, 2, :H, 'demitido', 'P')", "H", hoje, "A", antigo);
    }

    /** The reasons of the notices left, then the test's rows removed. */
    private static List<Object> motivosELimpa() throws Exception {
        List<Object> motivos = new ArrayList<>();
        // Sorted by reason so the list compares in a fixed order.
        for (Map<String, Object> aviso : query("SELECT MOTIVO FROM TFPGESAVI WHERE CODEMP = 9295 ORDER BY MOTIVO")) {
            motivos.add(aviso.get("MOTIVO"));
        }
        // Only company 9295 rows are removed, so each test starts from the same three notices.
        update("DELETE FROM TFPGESAVI WHERE CODEMP = 9295");
        update("DELETE FROM TFPFUN WHERE CODEMP = 9295");
        return motivos;
    }

    /** The job's code waits 60 s after each run. Its work stands behind the HR portal product check, which nothing passes here. */
    @Test
    void withoutThePortalProductTheNoticesAreLeftAlone() throws Throwable {
        avisos();
        assertEquals("1", job("AvisosJob").get("status").getAsString());
        // All three notices remain, including the dismissed employee's and the old one.
        assertEquals(List.of("antigo", "demitido", "recente"), motivosELimpa());
    }

    /** The work behind the check, as the job calls it: old notices and those of inactive employees are dropped. */
    @Test
    void oldNoticesAndThoseOfInactiveEmployeesAreDropped() throws Throwable {
        avisos();
        // The Jape session and the folha session on the wrapper are opened before the helper runs.
        // Both are closed in the finally, even when the helper throws.
        JapeSession.SessionHandle hnd = JapeSession.open();
        JdbcWrapper jdbc = EntityFacadeFactory.getCoreFacade().getJdbcWrapper();
        try {
            JdbcWrapperFolha.openSession(jdbc);
            new AvisosHelper().atualizaAvisos(jdbc);
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
        assertEquals(List.of("recente"), motivosELimpa());
    }
}
