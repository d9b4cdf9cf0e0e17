package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CalculoPontoSPTest {

    @Test
    void closingWithoutEmployeesOrReferenceGetsTheCodesErrors() {
        assertEquals("Lista de Empresas/Funcionários não preenchida.",
                assertThrows(Exception.class, () -> run("service", "CalculoPontoSP.fecharPonto", "{}")).getMessage());
        assertEquals("Referência não preenchida.", assertThrows(Exception.class,
                () -> run("service", "CalculoPontoSP.fecharPonto", "{\"funcionarios\": [{\"CODEMP\": 9320, \"CODFUNC\": 1}]}")).getMessage());
    }
}
