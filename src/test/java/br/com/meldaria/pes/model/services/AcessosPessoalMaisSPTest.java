package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;

import org.junit.jupiter.api.Test;

class AcessosPessoalMaisSPTest {

    @Test
    void portalAccessIsGrantedToEmployeesButNotToSelfEmployedAndRemoved() throws Throwable {
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CPF, EMAIL, DTADM, SITUACAO, VINCULO) "
                + "VALUES (9350, 1, 'Gil Portal', '93500000001', 'gil@localhost', DATE '2025-01-02', 1, 10)");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CPF, DTADM, SITUACAO, VINCULO) VALUES (9350, 2, 'Ivo Autonomo', '93500000002', DATE '2025-01-02', 1, 90)");
        String ambos = "{\"funcionarios\": [{\"CODEMP\": 9350, \"CODFUNC\": 1}, {\"CODEMP\": 9350, \"CODFUNC\": 2}], \"host\": \"http://localhost\"}";

        JsonArray erros = service("AcessosPessoalMaisSP.liberarAcessoPortalRH", ambos).getAsJsonObject("result").getAsJsonArray("erros");
        assertEquals(1, erros.size(), erros.toString());
        assertEquals(2, erros.get(0).getAsJsonObject().get("CODFUNC").getAsInt());
        assertEquals(1, query("SELECT CPF FROM TFPLRH WHERE CPF = '93500000001'").size());
        assertTrue(query("SELECT CPF FROM TFPLRH WHERE CPF = '93500000002'").isEmpty());

        service("AcessosPessoalMaisSP.removerAcessoPortalRH", ambos);
        assertTrue(query("SELECT CPF FROM TFPLRH WHERE CPF = '93500000001'").isEmpty());
    }
}
