/*
 * Runs the requests job on two cases. In the first, a pending adjustment must gain a matching
 * request while a vacation request with no origin row is deleted. In the second, deleting an
 * orphaned request must also remove its own timeline item but not the item of another request
 * whose id begins with the same digits. Each test seeds rows directly and deletes its company's
 * rows in finally, so reruns start from the same state.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.job;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AtualizaRequisicoesJobTest {

    @Test
    void pendingAdjustmentGetsItsRequestAndARequestWithoutOriginalIsRemoved() throws Throwable {
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO) VALUES (9292, 1, 'REQ 9292', 1)");
        // Status P marks the adjustment as pending. The job must turn it into a request with
        // origin type P that carries the same observation.
        update("INSERT INTO TFPAPO (NUAJUSTE, CODEMP, CODFUNC, DHSOLICIT, OBSERVACAO, STATUS) VALUES (929201, 9292, 1, DATE '2026-05-04', 'Esqueci a batida', 'P')");
        // a vacation request whose vacation request row no longer exists
        update("INSERT INTO TFPREQ (ID, STATUS, ORIGEMID, ORIGEMTIPO, CODEMP, CODFUNC) SELECT NVL(MAX(ID), 0) + 1, 0, 929202, 'V', 9292, 1 FROM TFPREQ");
        // The cleanup runs whether or not the assertions pass, so a failed run leaves no requests
        // for company 9292 behind.
        try {
            assertEquals("1", job("AtualizaRequisicoesJob").get("status").getAsString());
            List<Map<String, Object>> reqs = query("SELECT ORIGEMID, ORIGEMTIPO, OBSERVACAO, STATUS FROM TFPREQ WHERE CODEMP = 9292");
            // Exactly one request must remain for the company: the one created from the
            // adjustment, with the orphaned vacation request gone.
            assertEquals(1, reqs.size(), reqs.toString());
            assertEquals("P", reqs.get(0).get("ORIGEMTIPO"));
            assertEquals(929201, ((Number) reqs.get(0).get("ORIGEMID")).intValue());
            assertEquals("Esqueci a batida", reqs.get(0).get("OBSERVACAO"));
        } finally {
            update("DELETE FROM TFPREQ WHERE CODEMP = 9292");
            update("DELETE FROM TFPAPO WHERE CODEMP = 9292");
        }
    }

    @Test
    void removingARequestWithoutOriginalKeepsTheTimelineOfARequestWhoseIdStartsWithItsId() throws Throwable {
        // request 9393 has lost its vacation request; request 93930 (a benefit) is not checked
        update("INSERT INTO TFPREQ (ID, STATUS, ORIGEMID, ORIGEMTIPO, CODEMP, CODFUNC) VALUES (9393, 0, 939301, 'V', 9393, 1)");
        // This id begins with the digits 9393, and its timeline item, keyed with ID:93930, must
        // survive when the item of request 9393 is removed.
        update("INSERT INTO TFPREQ (ID, STATUS, ORIGEMID, ORIGEMTIPO, CODEMP, CODFUNC) VALUES (93930, 0, 939302, 'B', 9393, 1)");
        // Timeline items are tied to requests only through the PKS text, which lists id, company,
        // employee and origin type, each followed by a bar.
        update("INSERT INTO TFPDPT (ID, TITULO, TIPO, PKS) VALUES (939301, 'Férias', 'R', 'ID:9393|CODEMP:9393|CODFUNC:1|ORIGEMTIPO:V|')");
        update("INSERT INTO TFPDPT (ID, TITULO, TIPO, PKS) VALUES (939302, 'Benefício', 'R', 'ID:93930|CODEMP:9393|CODFUNC:1|ORIGEMTIPO:B|')");
        try {
            assertEquals("1", job("AtualizaRequisicoesJob").get("status").getAsString());
            // Only the benefit item 939302 may be left after the run.
            List<Map<String, Object>> itens = query("SELECT ID FROM TFPDPT WHERE ID IN (939301, 939302)");
            assertEquals(1, itens.size(), itens.toString());
            assertEquals(939302, ((Number) itens.get(0).get("ID")).intValue());
        } finally {
            update("DELETE FROM TFPDPT WHERE ID IN (939301, 939302)");
            update("DELETE FROM TFPREQ WHERE CODEMP = 9393");
        }
    }
}
