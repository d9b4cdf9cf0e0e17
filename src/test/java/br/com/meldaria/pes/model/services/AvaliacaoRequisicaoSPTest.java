/*
 * Exercises the requisition evaluation service through its XML request form. It lists the profiles
 * required by a position and by a requisition, stores an approval, and rejects a request with no
 * status. Rows are seeded straight into the tables, and XML answers are checked as plain text.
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

class AvaliacaoRequisicaoSPTest {

    @Test
    void profilesOfThePositionAndOfTheRequisitionAreListed() throws Throwable {
        update("INSERT INTO TFPPRF (CODPERFIL, DESCRPERFIL) VALUES (990601, 'Liderança')");
        update("INSERT INTO TFPPRF (CODPERFIL, DESCRPERFIL) VALUES (990602, 'Inglês')");
        // The position's profile has weight 3 and is indispensable ('S'). The requisition's own
        // profile, inserted below, has weight 1 and is not indispensable ('N').
        update("INSERT INTO TFPPCG (CODCARGO, CODPERFIL, PESO, IMPRESCINDIVEL) VALUES (990601, 990601, 3, 'S')");
        update("INSERT INTO TRSREQ (NUREQUISICAO, CODCARGO, SITREQUISICAO) VALUES (990601, 990601, 1)");
        update("INSERT INTO TRSPRQ (NUREQUISICAO, CODPERFIL, PESO, IMPRESCINDIVEL) VALUES (990601, 990602, 1, 'N')");

        // The answer body comes as an XML string under responseBodyXml. S and N must appear as Sim
        // and Não, and each profile's source appears as Cargo or Requisição, with the elements in
        // exactly this order.
        String xml = run("service", "AvaliacaoRequisicaoSP.buscarPerfis",
                "<serviceRequest><params nuRequisicao=\"990601\" codCargo=\"990601\"/></serviceRequest>").get("responseBodyXml").getAsString();
        assertTrue(xml.contains("<DESCRPERFIL>Liderança</DESCRPERFIL><PESO>3</PESO><IMPRESCINDIVEL>Sim</IMPRESCINDIVEL><TIPO>Cargo</TIPO>"), xml);
        assertTrue(xml.contains("<DESCRPERFIL>Inglês</DESCRPERFIL><PESO>1</PESO><IMPRESCINDIVEL>Não</IMPRESCINDIVEL><TIPO>Requisição</TIPO>"), xml);
    }

    @Test
    void approvalIsStoredAndMovesTheRequisition() throws Throwable {
        // The requisition starts in situation 1.
        update("INSERT INTO TRSREQ (NUREQUISICAO, SITREQUISICAO) VALUES (990602, 1)");

        // Sends status A with an observation.
        run("service", "AvaliacaoRequisicaoSP.confirmarAvaliacao",
                "<serviceRequest><params nuRequisicao=\"990602\" status=\"A\" obsAvaliacao=\"Perfil adequado\"/></serviceRequest>");

        List<Map<String, Object>> avaliacoes = query("SELECT STATUS, OBSAVALIACAO FROM TRSAVR WHERE NUREQUISICAO = 990602");
        assertEquals(1, avaliacoes.size());
        assertEquals("A", avaliacoes.get(0).get("STATUS"));
        Map<String, Object> req = query("SELECT SITREQUISICAO, OBSAVALIACAO FROM TRSREQ WHERE NUREQUISICAO = 990602").get(0);
        // Approval moves the requisition from situation 1 to 2 and copies the observation onto the
        // requisition itself.
        assertEquals(2, ((Number) req.get("SITREQUISICAO")).intValue());
        assertEquals("Perfil adequado", req.get("OBSAVALIACAO"));
    }

    @Test
    void missingStatusGetsTheErrorAnswer() throws Throwable {
        // Without a status attribute the service call throws, and its message is compared exactly.
        Throwable e = assertThrows(Exception.class, () -> run("service", "AvaliacaoRequisicaoSP.confirmarAvaliacao",
                "<serviceRequest><params nuRequisicao=\"990603\"/></serviceRequest>"));
        assertEquals("Atributo 'status' não informado", e.getMessage());
    }
}
