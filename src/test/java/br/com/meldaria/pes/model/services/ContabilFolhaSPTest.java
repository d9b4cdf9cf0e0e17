package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ContabilFolhaSPTest {

    @Test
    void referenceIsOpenWhileAPayrollOfItIsNotClosed() throws Throwable {
        String pedido = "{\"CODEMP\": 9340, \"REFERENCIA\": \"01/03/2026\"}";
        assertFalse(service("ContabilFolhaSP.validaReferenciaAberta", pedido).get("folhaAberta").getAsBoolean());

        update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, STATUS) VALUES (9340, 1, DATE '2026-03-01', 'F', 1)");
        assertFalse(service("ContabilFolhaSP.validaReferenciaAberta", pedido).get("folhaAberta").getAsBoolean());

        update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA) VALUES (9340, 2, DATE '2026-03-01', 'F')");
        assertTrue(service("ContabilFolhaSP.validaReferenciaAberta", pedido).get("folhaAberta").getAsBoolean());
    }

    @Test
    void formSettingsAreKeptApartForProvisionsAndPayroll() throws Throwable {
        service("ContabilFolhaSP.setConfiguracoesFormulario", "{\"TIPO\": \"provisao\", \"DATA\": {\"historico\": \"Provisao 9340\"}}");
        service("ContabilFolhaSP.setConfiguracoesFormulario", "{\"TIPO\": \"folha\", \"DATA\": {\"historico\": \"Folha 9340\"}}");

        assertEquals("Provisao 9340", service("ContabilFolhaSP.getConfiguracoesFormulario", "{\"TIPO\": \"provisao\"}")
                .getAsJsonObject("config").get("historico").getAsString());
        assertEquals("Folha 9340", service("ContabilFolhaSP.getConfiguracoesFormulario", "{\"TIPO\": \"folha\"}")
                .getAsJsonObject("config").get("historico").getAsString());
    }
}
