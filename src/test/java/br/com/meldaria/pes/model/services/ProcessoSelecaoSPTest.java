/*
 * Tests linking a candidate's curriculum to the stages of a selection process with
 * ProcessoSelecaoSP, plus the calls that cancel a selection and save its note and vacancy counts.
 * Each test creates a requisition, a selection and a curriculum under one number with selecao,
 * sends XML through run, and reads TRSSTE or TRSSEL back with query. All tests share company 9861
 * and its two stages.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.run;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ProcessoSelecaoSPTest {

    /**
     * Uses the one number for selection, requisition and curriculum, matching the rows selecao
     * creates. personalizar N asks for the company's stages.
     */
    private static String vincular(int nuSelecao) {
        return "<serviceRequest><params><line nuselecao=\"" + nuSelecao + "\" nurequisicao=\"" + nuSelecao + "\" nucurriculo=\"" + nuSelecao
                + "\" personalizar=\"N\"/></params></serviceRequest>";
    }

    /** A requisition of the company for position 7, one stage for that position and one generic stage. */
    private static void selecao(int nu) throws Exception {
        update("INSERT INTO TRSREQ (NUREQUISICAO, CODEMP, CODCARGO) VALUES (:NU, 9861, 7)", "NU", nu);
        update("INSERT INTO TRSSEL (NUSELECAO, DESCRSELECAO, NUREQUISICAO) VALUES (:NU, 'Vaga', :NU)", "NU", nu);
        update("INSERT INTO TFCCUR (NUCURRICULO, NOMECANDIDATO) VALUES (:NU, 'Eva')", "NU", nu);
        // The stages belong to company 9861, which every test shares. They are inserted only on
        // the first call, so later calls do not add them a second time.
        if (query("SELECT 1 FROM TRSECG WHERE CODEMP = 9861").isEmpty()) {
            update("INSERT INTO TRSECG (CODEMP, CODCARGO, CODETAPA) VALUES (9861, 7, 986101)");
            update("INSERT INTO TRSECG (CODEMP, CODCARGO, CODETAPA) VALUES (9861, 0, 986102)");
        }
    }

    @Test
    void curriculumIsLinkedToEveryStageOfTheRequisition() throws Throwable {
        selecao(986101);
        run("service", "ProcessoSelecaoSP.vincular", vincular(986101));

        // Both company stages are linked: 986101 for position 7 and 986102, stored with position
        // 0, which the helper calls generic.
        List<Map<String, Object>> status = query("SELECT CODETAPA, STATUSETAPA FROM TRSSTE WHERE NUCURRICULO = 986101 ORDER BY CODETAPA");
        assertEquals(2, status.size());
        assertEquals("986102", status.get(1).get("CODETAPA").toString());
        // Sorted by code, the generic stage comes second, and its status starts as P.
        assertEquals("P", status.get(1).get("STATUSETAPA"));
    }

    @Test
    void customisedStagesOfTheRequisitionAreLinked() throws Throwable {
        selecao(986104);
        // A customised stage 986109 is saved for the requisition through the save entry point.
        run("save", "EtapaPersonalizada", "{\"NUREQUISICAO\": 986104, \"CODETAPA\": 986109}");
        // Switching personalizar to S links only the customised stage. The company's two stages
        // are left out, so a single row of type P results.
        run("service", "ProcessoSelecaoSP.vincular", vincular(986104).replace("personalizar=\"N\"", "personalizar=\"S\""));

        List<Map<String, Object>> status = query("SELECT CODETAPA, TIPOETAPA FROM TRSSTE WHERE NUCURRICULO = 986104");
        assertEquals(1, status.size());
        assertEquals("986109", status.get(0).get("CODETAPA").toString());
        assertEquals("P", status.get(0).get("TIPOETAPA"));
    }

    @Test
    void linkingTwiceGetsTheErrorAnswer() throws Throwable {
        selecao(986102);
        run("service", "ProcessoSelecaoSP.vincular", vincular(986102));
        // A second link of the same curriculum is refused with a message that names it.
        Throwable e = assertThrows(Exception.class, () -> run("service", "ProcessoSelecaoSP.vincular", vincular(986102)));
        assertTrue(e.getMessage().contains("986102 já se encontra vinculado a etapa"), e.getMessage());
    }

    @Test
    void vacancyCountsAndNoteAreSaved() throws Throwable {
        selecao(986103);
        // setCancelar stores the given situation, 3.
        run("service", "ProcessoSelecaoSP.setCancelar", "<serviceRequest><params nuSelecao=\"986103\" sitSelecao=\"3\"/></serviceRequest>");
        assertEquals("3", query("SELECT SITSELECAO FROM TRSSEL WHERE NUSELECAO = 986103").get(0).get("SITSELECAO").toString());

        run("service", "ProcessoSelecaoSP.setObservacao", "<serviceRequest><params nuSelecao=\"986103\" obs=\"urgente\" qtdVagasReq=\"3\" qtdVagasPre=\"1\"/></serviceRequest>");
        // alteraCampos replaces the counts 3 and 1 from setObservacao with 4 and 2, while the note
        // from setObservacao stays.
        run("service", "ProcessoSelecaoSP.alteraCampos", "<serviceRequest><params nuSelecao=\"986103\" qtdVagasReq=\"4\" qtdVagasPre=\"2\"/></serviceRequest>");
        Map<String, Object> sel = query("SELECT OBS, QTDVAGASREQ, QTDVAGASPRE, SITSELECAO FROM TRSSEL WHERE NUSELECAO = 986103").get(0);
        assertEquals("urgente", sel.get("OBS"));
        assertEquals("4", sel.get("QTDVAGASREQ").toString());
        assertEquals("2", sel.get("QTDVAGASPRE").toString());
        // The situation reads 1, not the 3 set by setCancelar, so one of the two later calls sets
        // it again.
        assertEquals("1", sel.get("SITSELECAO").toString());
    }
}
