package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.jape.dao.H2Database;

import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class EtapasProcessoSelecaoSPTest {

    private static String xml(String method, String request) throws Throwable {
        return run("service", "EtapasProcessoSelecaoSP." + method, request).get("responseBodyXml").getAsString();
    }

    @Test
    void companyLinkedToAStageLeavesTheListAndKeepsItsSequence() throws Throwable {
        Svc10Data.empresa(9111, "Etapas Ltda");
        assertTrue(xml("getEmpresas", "<requestBody><param codEtapa=\"9111\"/></requestBody>").contains("Etapas Ltda"));

        run("service", "EtapasProcessoSelecaoSP.incluirEmpresas",
                "<requestBody><params codEtapa=\"9111\"><empresa codEmp=\"9111\"/></params></requestBody>");
        assertFalse(xml("getEmpresas", "<requestBody><param codEtapa=\"9111\"/></requestBody>").contains("Etapas Ltda"));

        run("service", "EtapasProcessoSelecaoSP.salvarSequenciaEmpresa",
                "<requestBody><etapas><etapa CODEMP=\"9111\" CODETAPA=\"9111\" SEQUENCIA=\"3\"/></etapas></requestBody>");
        try (Statement st = H2Database.connection().createStatement();
                ResultSet rs = st.executeQuery("SELECT SEQETAPA FROM TRSECG WHERE CODEMP = 9111 AND CODCARGO = 0 AND CODETAPA = 9111")) {
            assertTrue(rs.next());
            assertEquals(3, rs.getInt(1));
        }
    }

    @Test
    void roleWithoutCodeIsRefused() {
        assertThrows(Exception.class, () -> run("service", "EtapasProcessoSelecaoSP.incluirCargos",
                "<requestBody><params codEmp=\"9112\" codEtapa=\"1\"><cargo/></params></requestBody>"));
    }
}
