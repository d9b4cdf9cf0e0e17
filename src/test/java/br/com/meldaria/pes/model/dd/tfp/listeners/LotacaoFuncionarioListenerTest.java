/*
 * Creates two nodes of one structure and links employee 1 of company 9440 to the first from
 * January and to the second from March. It checks that the first link was closed on the second's
 * start date. A third link starting in February must be refused with the listener's message and
 * must add no row. The finally block removes the links, then the nodes.
 */
package br.com.meldaria.pes.model.dd.tfp.listeners;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.run;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

class LotacaoFuncionarioListenerTest {

    @Test
    void aNewPeriodClosesTheOpenOneOfTheStructureAndAnOverlappingOneIsRefused() throws Throwable {
        // nodes 9441 and 9442 of structure 9440
        run("save", "NoEstrutura", "{\"NUNO\": 9441, \"NUEST\": 9440}");
        run("save", "NoEstrutura", "{\"NUNO\": 9442, \"NUEST\": 9440}");
        try {
            // One template for every link; only the node and the entry date change.
            String lotacao = "{\"CODEMP\": 9440, \"CODFUNC\": 1, \"NUNO\": %d, \"DTENTRADA\": \"%s\"}";
            run("save", "LotacaoFuncionario", String.format(lotacao, 9441, "01/01/2026"));
            run("save", "LotacaoFuncionario", String.format(lotacao, 9442, "01/03/2026"));
            // The period from 01/03/2026 closes the open one on that same day, stored at midnight.
            assertEquals(Timestamp.valueOf("2026-03-01 00:00:00"), query("SELECT DTSAIDA FROM TFPFNES WHERE CODEMP = 9440 AND NUNO = 9441").get(0).get("DTSAIDA"));

            // entering before the open period of the structure would close it before it began
            Throwable refused = assertThrows(Throwable.class, () -> run("save", "LotacaoFuncionario", String.format(lotacao, 9441, "01/02/2026")));
            assertEquals("Impossível desvincular funcionário, pois a sua data de saída está menor que a data de entrada!", refused.getMessage());
            // Still only the two links saved above.
            assertEquals(2, query("SELECT 1 FROM TFPFNES WHERE CODEMP = 9440").size());
        } finally {
            // Links are deleted before the nodes they point to.
            update("DELETE FROM TFPFNES WHERE CODEMP = 9440");
            update("DELETE FROM TGFNES WHERE NUEST = 9440");
        }
    }
}
