package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.run;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonArray;

import org.junit.jupiter.api.Test;

class CalculoPontoSPTest {

    @Test
    void closingWithoutEmployeesOrReferenceGetsTheCodesErrors() {
        assertEquals("Lista de Empresas/Funcionários não preenchida.",
                assertThrows(Exception.class, () -> run("service", "CalculoPontoSP.fecharPonto", "{}")).getMessage());
        assertEquals("Referência não preenchida.", assertThrows(Exception.class,
                () -> run("service", "CalculoPontoSP.fecharPonto", "{\"funcionarios\": [{\"CODEMP\": 9320, \"CODFUNC\": 1}]}")).getMessage());
    }

    @Test
    void pointControlledEmployeesOfTheCompanyAreListed() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9042, 'Ponto')");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO) VALUES (9042, 'S')");
        update("INSERT INTO TFPSIN (CODSIND, NOMESIND) VALUES (9042, 'Sindicato 9042')");
        update("INSERT INTO TFPDEP (CODDEP, DESCRDEP) VALUES (9042, 'Dep ponto')");
        update("INSERT INTO TFPCAR (CODCARGO, DESCRCARGO) VALUES (9042, 'Cargo ponto')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, CODSIND, CODDEP, CODCARGO, DISPENSAPONTO) VALUES "
                + "(9042, 1, 'Com ponto', 1, 9042, 9042, 9042, 'N'), (9042, 2, 'Sem ponto', 1, 9042, 9042, 9042, 'S')");
        JsonArray funcs = service("CalculoPontoSP.getFuncionarios", "{\"codEmp\": 9042}").getAsJsonArray("funcionarios");
        assertEquals(1, funcs.size(), funcs.toString());
        assertEquals("Com ponto", funcs.get(0).getAsJsonObject().get("NOMEFUNC").getAsString());
        assertEquals("Código de Empresa ausente.", assertThrows(Exception.class, () -> run("service", "CalculoPontoSP.getFuncionarios", "{}")).getMessage());
    }
}
