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

    private static String xml(String method, String request) throws Throwable {
        return run("service", "EtapasProcessoSelecaoSP." + method, request).get("responseBodyXml").getAsString();
    }

    @Test
    void companyLinkedToAStageLeavesTheListAndKeepsItsSequence() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, CODEMPMATRIZ) VALUES (:E, :N, :E)", "E", 9111, "N", "Etapas Ltda");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, USADOESOCIAL, DIAAPURAPONTO) VALUES (:E, 'S', 'S', 1)", "E", 9111);
        assertTrue(xml("getEmpresas", "<requestBody><param codEtapa=\"9111\"/></requestBody>").contains("Etapas Ltda"));

        run("service", "EtapasProcessoSelecaoSP.incluirEmpresas",
                "<requestBody><params codEtapa=\"9111\"><empresa codEmp=\"9111\"/></params></requestBody>");
        assertFalse(xml("getEmpresas", "<requestBody><param codEtapa=\"9111\"/></requestBody>").contains("Etapas Ltda"));

        run("service", "EtapasProcessoSelecaoSP.salvarSequenciaEmpresa",
                "<requestBody><etapas><etapa CODEMP=\"9111\" CODETAPA=\"9111\" SEQUENCIA=\"3\"/></etapas></requestBody>");
        List<Map<String, Object>> rows = query("SELECT SEQETAPA FROM TRSECG WHERE CODEMP = 9111 AND CODCARGO = 0 AND CODETAPA = 9111");
        assertEquals(1, rows.size());
        assertEquals(3, ((Number) rows.get(0).get("SEQETAPA")).intValue());
    }

    @Test
    void roleWithoutCodeIsRefused() {
        assertThrows(Exception.class, () -> run("service", "EtapasProcessoSelecaoSP.incluirCargos",
                "<requestBody><params codEmp=\"9112\" codEtapa=\"1\"><cargo/></params></requestBody>"));
    }
}
