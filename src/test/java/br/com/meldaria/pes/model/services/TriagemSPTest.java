/*
 * Tests the TriagemSP screening services, called with XML serviceRequest bodies through run. A
 * curriculum is added to a selection process, which creates a candidate row tied to the process's
 * requisition, and is then removed. A curriculum is screened for a job role and flagged
 * unsuitable. A process with no requisition is refused with its message.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.run;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class TriagemSPTest {

    /**
     * Builds the body that adds one curriculum to one selection process.
     */
    private static String incluir(int nuCurriculo, int nuSelecao) {
        return "<serviceRequest><params><CURRICULOS><NUCURRICULO>" + nuCurriculo + "</NUCURRICULO></CURRICULOS><PROCESSOS><NUSELECAO>"
                + nuSelecao + "</NUSELECAO></PROCESSOS></params></serviceRequest>";
    }

    @Test
    void curriculumIsPutIntoTheSelectionAndTakenOut() throws Throwable {
        update("INSERT INTO TFCCUR (NUCURRICULO, NOMECANDIDATO) VALUES (986201, 'Gil')");
        update("INSERT INTO TRSSEL (NUSELECAO, DESCRSELECAO) VALUES (986201, 'Vaga')");
        // The candidate row takes its NUREQUISICAO from this link between the selection and
        // requisition 986201.
        update("INSERT INTO TRSSELREQ (NUSELECAO, NUREQUISICAO) VALUES (986201, 986201)");

        run("service", "TriagemSP.incluirCurriculoProcessoSelecao", incluir(986201, 986201));
        assertEquals("986201", query("SELECT NUREQUISICAO FROM TRSCAN WHERE NUCURRICULO = 986201").get(0).get("NUREQUISICAO").toString());

        // Removal names the process in the nuSelecao attribute of CURRICULOS.
        run("service", "TriagemSP.removerProcSelCurriculo",
                "<serviceRequest><params><CURRICULOS nuSelecao=\"986201\"><NUCURRICULO>986201</NUCURRICULO></CURRICULOS></params></serviceRequest>");
        assertEquals(0, query("SELECT 1 FROM TRSCAN WHERE NUCURRICULO = 986201").size());
    }

    @Test
    void curriculumIsScreenedForAPositionAndMarkedUnsuitable() throws Throwable {
        update("INSERT INTO TFCCUR (NUCURRICULO, NOMECANDIDATO) VALUES (986202, 'Hugo')");
        run("service", "TriagemSP.incluirCurriculoCargo",
                "<serviceRequest><params><CURRICULOS><NUCURRICULO>986202</NUCURRICULO></CURRICULOS><CARGOS><CODCARGO>9862</CODCARGO></CARGOS></params></serviceRequest>");
        // The curriculum's link to role 9862 is created with TRIAGEM 'S'.
        assertEquals("S", query("SELECT TRIAGEM FROM TFCCAR WHERE NUCURRICULO = 986202 AND CODCARGO = 9862").get(0).get("TRIAGEM"));

        run("service", "TriagemSP.alterarCurriculoInapropriado", "<serviceRequest><params NUCURRICULO=\"986202\" INAPROPRIADO=\"S\"/></serviceRequest>");
        assertEquals("S", query("SELECT INAPROPRIADO FROM TFCCUR WHERE NUCURRICULO = 986202").get(0).get("INAPROPRIADO"));
    }

    @Test
    void selectionWithoutRequisitionGetsTheErrorAnswer() throws Throwable {
        update("INSERT INTO TRSSEL (NUSELECAO, DESCRSELECAO) VALUES (986203, 'Sem requisição')");
        // The refusal comes as a thrown exception, not as an error answer; its message gives the
        // process number and description.
        Throwable e = assertThrows(Exception.class, () -> run("service", "TriagemSP.incluirCurriculoProcessoSelecao", incluir(986201, 986203)));
        assertEquals("O processo de seleção 986203 - Sem requisição não possui requisição vinculada.", e.getMessage());
    }
}
