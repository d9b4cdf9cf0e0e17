/*
 * Drives the stage service of the selection process through `StartSupport.run` with XML request
 * bodies and reads the answers as raw XML text. The company test and the role test follow the same
 * path: `getEmpresas` or `getCargos` offers the item for the stage, `incluirEmpresas` or
 * `incluirCargos` links it, the next listing no longer shows it, and the saved sequence is read
 * back from TRSECG. A role sent without a code must make the call throw. Each test uses its own
 * codes (9111, 9616) so its rows stay apart from those of other tests in the same database.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.run;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EtapasProcessoSelecaoSPTest {

    /**
     * Returns the `responseBodyXml` string of the answer, so the tests only check whether a name
     * occurs in it and never parse the XML.
     */
    private static String xml(String method, String request) throws Throwable {
        return run("service", "EtapasProcessoSelecaoSP." + method, request).get("responseBodyXml").getAsString();
    }

    @Test
    void companyLinkedToAStageLeavesTheListAndKeepsItsSequence() throws Throwable {
        // The company is its own matrix (CODEMPMATRIZ equals CODEMP) and is active and using
        // eSocial, which is enough for it to be offered for stage 9111.
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, CODEMPMATRIZ) VALUES (:E, :N, :E)", "E", 9111, "N", "Etapas Ltda");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, USADOESOCIAL, DIAAPURAPONTO) VALUES (:E, 'S', 'S', 1)", "E", 9111);
        assertTrue(xml("getEmpresas", "<requestBody><param codEtapa=\"9111\"/></requestBody>").contains("Etapas Ltda"));

        // The answer is ignored: the next listing, which must no longer contain the name, shows
        // whether the link was made.
        run("service", "EtapasProcessoSelecaoSP.incluirEmpresas",
                "<requestBody><params codEtapa=\"9111\"><empresa codEmp=\"9111\"/></params></requestBody>");
        assertFalse(xml("getEmpresas", "<requestBody><param codEtapa=\"9111\"/></requestBody>").contains("Etapas Ltda"));

        run("service", "EtapasProcessoSelecaoSP.salvarSequenciaEmpresa",
                "<requestBody><etapas><etapa CODEMP=\"9111\" CODETAPA=\"9111\" SEQUENCIA=\"3\"/></etapas></requestBody>");
        // The company-level link is looked up with CODCARGO 0, and exactly one such row must hold
        // the saved sequence 3.
        List<Map<String, Object>> rows = query("SELECT SEQETAPA FROM TRSECG WHERE CODEMP = 9111 AND CODCARGO = 0 AND CODETAPA = 9111");
        assertEquals(1, rows.size());
        // Going through `Number` lets the check pass whatever numeric class the driver returns for
        // SEQETAPA.
        assertEquals(3, ((Number) rows.get(0).get("SEQETAPA")).intValue());
    }

    @Test
    void roleWithoutCodeIsRefused() {
        // The `cargo` element has no `codCargo` attribute. Any exception passes, so neither the
        // error type nor its message is fixed here.
        assertThrows(Exception.class, () -> run("service", "EtapasProcessoSelecaoSP.incluirCargos",
                "<requestBody><params codEmp=\"9112\" codEtapa=\"1\"><cargo/></params></requestBody>"));
    }

    @Test
    void roleLinkedToAStageLeavesTheListAndKeepsItsSequence() throws Throwable {
        update("INSERT INTO TFPCAR (CODCARGO, DESCRCARGO) VALUES (9616, 'Analista 9616')");
        // The same request is sent before and after the inclusion, so the link is the only thing
        // that changes between the two listings.
        String pedido = "<requestBody><param codEtapa=\"9616\" codEmp=\"9616\"/></requestBody>";
        assertTrue(xml("getCargos", pedido).contains("Analista 9616"));
        run("service", "EtapasProcessoSelecaoSP.incluirCargos",
                "<requestBody><params codEmp=\"9616\" codEtapa=\"9616\"><cargo codCargo=\"9616\"/></params></requestBody>");
        assertFalse(xml("getCargos", pedido).contains("Analista 9616"));
        run("service", "EtapasProcessoSelecaoSP.salvarSequenciaCargo",
                "<requestBody><etapas><etapa CODEMP=\"9616\" CODCARGO=\"9616\" CODETAPA=\"9616\" SEQUENCIA=\"2\"/></etapas></requestBody>");
        assertEquals(2, ((Number) query("SELECT SEQETAPA FROM TRSECG WHERE CODEMP = 9616 AND CODCARGO = 9616").get(0).get("SEQETAPA")).intValue());
    }
}
