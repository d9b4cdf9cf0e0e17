package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CalculoPontoSPTest {

    @Test
    void closingWithoutEmployeesOrReferenceGetsTheCodesErrors() throws Throwable {
        assertEquals("Lista de Empresas/Funcionários não preenchida.",
                run("service", "CalculoPontoSP.fecharPonto", "{}").get("statusMessage").getAsString());
        assertEquals("Referência não preenchida.",
                run("service", "CalculoPontoSP.fecharPonto", "{\"funcionarios\": [{\"CODEMP\": 9320, \"CODFUNC\": 1}]}").get("statusMessage").getAsString());
    }
}
