package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class CentraleSocialSPTest {

    private static final String PEDIDO = "{\"CODEMP\": 9919, \"CODFUNC\": 1, \"DTREF\": \"01/11/2026\", \"TPAMB\": \"P\", "
            + "\"ULTIMASEQUENCIA\": true, \"TIPOEVENTO\": \"S-1200\", \"jsonInfo\": {}}";

    private static void evento(String tipo, String situacao, Integer nuLote, String recibo, int seq) throws Exception {
        update("INSERT INTO EVTFILA (CODEMP, REFERENCIA, SEQUENCIA, TIPOEVENTO, CHAVE, TPAMB, SEQEVENTO, SITUACAO, NULOTE, NRORECIBO, ACAO, "
                + "DESCREVT, DHINC) VALUES (9919, DATE '2026-11-01', 1, :TIPO, '99191900011', 1, :SEQ, :SIT, :LOTE, :REC, 'I', :TIPO, DATE '2026-12-02')",
                "TIPO", tipo, "SIT", situacao, "LOTE", nuLote, "REC", recibo, "SEQ", seq);
    }

    @Test
    void lotsReceiptsAndClosingOfTheReference() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9919, 'eSocial Ltda')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CPF) VALUES (9919, 1, 'Ana', '99191900011')");
        update("INSERT INTO EVTLOTE (NULOTE, CODEMP, TPAMB, STATUS, MSG) VALUES (991901, 9919, 1, '201', 'Lote processado')");
        update("INSERT INTO EVTLOTE (NULOTE, CODEMP, TPAMB, STATUS, MSG) VALUES (991902, 9919, 1, '301', 'Erro no lote')");
        evento("S-1200", "F", 991901, "1.1.9919", 1);
        evento("S-1200", "E", 991902, null, 2);
        evento("S-1299", "F", 991901, "1.2.9919", 3);

        JsonObject lotes = service("CentraleSocialSP.getLotesInfo", PEDIDO);
        assertFalse(lotes.get("error").getAsBoolean(), lotes.toString());
        JsonObject s1200 = lotes.getAsJsonArray("eventos").get(0).getAsJsonObject();
        assertEquals("S-1200", s1200.get("TIPOEVENTO").getAsString());
        assertEquals(2, s1200.get("QTDLOTES").getAsInt());
        assertEquals(1, s1200.get("QTDLOTESERRO").getAsInt());
        assertEquals("/mge/assets/svg/lotefail-icon.svg", s1200.get("IMAGE").getAsString());

        JsonArray detalhes = service("CentraleSocialSP.getDetalhesLotesInfo", PEDIDO).getAsJsonArray("detalhesEvento");
        assertEquals(2, detalhes.size());
        assertEquals("Lote processado", detalhes.get(0).getAsJsonObject().get("MSGLOTE").getAsString());
        assertEquals("Evento com erro!", detalhes.get(1).getAsJsonObject().get("DESCSTATUSLOTE").getAsString());

        JsonArray finalizados = service("CentraleSocialSP.getFinalizados", PEDIDO).getAsJsonArray("evts");
        assertEquals(1, finalizados.size());
        assertEquals("S-1299", finalizados.get(0).getAsJsonObject().get("TPEVT").getAsString());

        JsonArray recibos = service("CentraleSocialSP.getFuncRecibos", PEDIDO).getAsJsonArray("funcs");
        assertEquals(1, recibos.size());
        assertEquals("Ana", recibos.get(0).getAsJsonObject().get("NOMEFUNC").getAsString());

        JsonArray eventos = service("CentraleSocialSP.getDadosFuncionario", PEDIDO).getAsJsonArray("funcs");
        assertEquals(2, eventos.size());
        assertEquals("1.1.9919", eventos.get(0).getAsJsonObject().get("NRORECIBO").getAsString());
        assertEquals("Inclusão", eventos.get(0).getAsJsonObject().get("ACAO").getAsString());
    }
}
