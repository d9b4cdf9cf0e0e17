package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class FuncionariosSPTest {

    @Test
    void savedEmployeeIsListedAndDetailed() throws Throwable {
        Svc8Data.empresa(8100);
        JsonObject saved = Svc8Data.funcionario(8100, "Bia Cadastro", "81000000001", "bia@exemplo.com");
        assertEquals("SUCCESS", saved.get("result").getAsString(), saved.toString());

        JsonObject lista = service("FuncionariosSP.getFuncionarios", "{\"CODEMP\": 8100, \"jsonInfo\": {}}");
        assertFalse(lista.get("error").getAsBoolean(), lista.toString());
        JsonArray funcionarios = lista.getAsJsonArray("funcionarios");
        assertEquals(1, funcionarios.size());
        assertEquals("Bia Cadastro", funcionarios.get(0).getAsJsonObject().get("NOMEFUNC").getAsString());
        assertEquals("Pessoal 8100", funcionarios.get(0).getAsJsonObject().get("DESCRDEP").getAsString());

        JsonObject info = service("FuncionariosSP.getInfoFuncionario", "{\"CODEMP\": 8100, \"CODFUNC\": 1}")
                .getAsJsonArray("infoFuncionario").get(0).getAsJsonObject();
        assertEquals("81000000001", info.get("CPF").getAsString());
        assertEquals("3000.00", info.get("SALBASE").getAsString());
        assertEquals("01/03/2020", info.get("DTADM").getAsString());
    }

    @Test
    void employeeWithoutNameGetsTheErrorAnswer() throws Throwable {
        JsonObject answer = Svc8Data.funcionario(8101, "", "81010000001", "sem@exemplo.com");
        assertTrue(answer.get("error").getAsBoolean());
        assertTrue(answer.get("errorMsg").getAsString().contains("Informe o nome do funcionário."), answer.toString());
    }
}
