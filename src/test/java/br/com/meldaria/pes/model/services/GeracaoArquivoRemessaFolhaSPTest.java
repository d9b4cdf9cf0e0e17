package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class GeracaoArquivoRemessaFolhaSPTest {

    @Test
    void onlyPaidPayrollsWithABankAccountAreOffered() throws Throwable {
        update("INSERT INTO TSIBCO (CODBCO, NOMEBCO) VALUES (9500, 'Banco 9500')");
        update("INSERT INTO TSIAGE (CODBCO, CODAGE, NOMEAGE) VALUES (9500, '0001', 'Agencia Centro')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CODBCO, CODAGE, CODCTABCO) VALUES (9500, 1, 'Com conta', 9500, '0001', '12345')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC) VALUES (9500, 2, 'Sem conta')");
        for (int f = 1; f <= 2; f++) {
            update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, SALLIQ, DTPAGAMENTO) VALUES (9500, :F, DATE '2026-11-01', 'F', 3500, DATE '2026-12-05')", "F", f);
        }

        JsonArray registros = service("GeracaoArquivoRemessaFolhaSP.getRegistros", "{\"codEmp\": \"9500\", \"jsonInfo\": {}}").getAsJsonArray("registrosRemessa");
        assertEquals(1, registros.size());
        JsonObject registro = registros.get(0).getAsJsonObject();
        assertEquals("Com conta", registro.get("nomeFunc").getAsString());
        assertEquals("3500", registro.get("salLiq").getAsString());
        assertEquals("Agencia Centro", registro.get("nomeAge").getAsString());
        assertEquals("05/12/2026", registro.get("dataPagamento").getAsString());
    }
}
