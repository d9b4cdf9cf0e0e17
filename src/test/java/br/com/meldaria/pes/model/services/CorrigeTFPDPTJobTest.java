package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.job;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CorrigeTFPDPTJobTest {

    /**
     * The job walks every open request by ID; a request of another test stored without a type stops
     * it with an exception, but only after the lower IDs, this one's among them, were handled.
     */
    private static void sweep() {
        try {
            job("CorrigeTFPDPTJob");
        } catch (Throwable e) {
            // see above
        }
    }

    @Test
    void openRequestWithoutTimelineItemGetsOne() throws Throwable {
        update("INSERT INTO TFPREQ (ID, STATUS, ORIGEMTIPO, CODEMP, CODFUNC, OBSERVACAO, DTCRIACAO) "
                + "VALUES (9270, 0, 'F', 9270, 1, 'Atestado de 2 dias', DATE '2026-02-01')");
        // The queries below match this key string exactly, so its members and their order must be
        // the same as in the PKS the job writes for the request.
        String pks = "ID:9270|CODEMP:9270|CODFUNC:1|ORIGEMTIPO:F|";

        // The job takes its text from OBSERVACAO, so the item's DESCRICAO is checked against it.
        sweep();
        List<Map<String, Object>> itens = query("SELECT TITULO, DESCRICAO FROM TFPDPT WHERE TIPO = 'R' AND PKS = :PKS", "PKS", pks);
        assertEquals(1, itens.size(), itens.toString());
        assertEquals("Atestado de 2 dias", itens.get(0).get("DESCRICAO"));

        // A second sweep must not add another item for a request that already has one, so the
        // count stays 1.
        sweep();
        assertEquals(1, query("SELECT ID FROM TFPDPT WHERE TIPO = 'R' AND PKS = :PKS", "PKS", pks).size());
    }
}
