package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class FolhaBeneficiosSPTest {

    private static final String BENEFICIO = "\"codBen\": \"9450\", \"tipoBeneficio\": \"1\", \"codEmp\": \"9450\", \"validaAfast\": \"N\"";

    private static JsonArray beneficiarios() throws Throwable {
        return service("FolhaBeneficiosSP.getFuncionariosSel", "{\"CODEMP\": \"9450\", \"CODBEN\": \"9450\", \"jsonInfo\": {}}").getAsJsonArray("returnFiltro");
    }

    @Test
    void benefitIsCreatedEditedGrantedAndDeleted() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9450, 'Beneficios Ltda')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM, SITUACAO) VALUES (9450, 1, 'ANA BENEFICIARIA', DATE '2020-01-01', 1)");

        service("FolhaBeneficiosSP.confirmaAdicao", "{" + BENEFICIO + ", \"descricao\": \"Vale refeicao\", \"vlrEmp\": \"10\", \"formula\": \"return 1\"}");
        service("FolhaBeneficiosSP.updateBeneficio", "{" + BENEFICIO + ", \"descricao\": \"Vale alimentacao\", \"vlrEmp\": \"12\", \"formula\": \"return 2\"}");
        JsonObject info = service("FolhaBeneficiosSP.getInfoBeneficios", "{\"CODBEN\": 9450, \"jsonInfo\": {}}").getAsJsonObject("returnFiltro");
        assertEquals("12", info.get("VLRPARTEEMPRESA").getAsString());
        assertEquals("return 2", info.get("FORMULA").getAsString());

        service("FolhaBeneficiosSP.addFuncs", "{\"ben\": \"9450\", \"emp\": \"9450\", \"funcsSel\": [{\"CODFUNC\": 1}]}");
        JsonArray beneficiarios = beneficiarios();
        assertEquals(1, beneficiarios.size());
        assertEquals("Ana Beneficiaria", beneficiarios.get(0).getAsJsonObject().get("NOMEFUNC").getAsString());

        service("FolhaBeneficiosSP.confirmaExclusaoFuncionarios", "{\"beneficio\": \"9450\", \"funcs\": [{\"CODEMP\": \"9450\", \"CODFUNC\": \"1\"}]}");
        assertEquals(0, beneficiarios().size());

        service("FolhaBeneficiosSP.deletaBeneficio", "{\"CODBEN\": \"9450\"}");
        assertEquals(0, query("SELECT 1 FROM TFPBEN WHERE CODBEN = 9450").size());
    }
}
