package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonArray;

import org.junit.jupiter.api.Test;

class FechamentoFolhaSPTest {

    @Test
    void employeesWithoutAMonthlyPayrollAreListedBeforeClosing() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9520, 'Fechamento Ltda')");
        update("INSERT INTO TFPEMP (CODEMP, REFERENCIA) VALUES (9520, DATE '2026-11-01')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM) VALUES (9520, 1, 'CALCULADO', DATE '2020-01-01')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM) VALUES (9520, 2, 'SEM CALCULO', DATE '2020-01-01')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM) VALUES (9520, 3, 'ADMITIDO DEPOIS', DATE '2026-12-01')");
        update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, SALLIQ) VALUES (9520, 1, DATE '2026-11-01', 'N', 2000)");

        JsonArray funcionarios = service("FechamentoFolhaSP.carregaFuncionariosSemCalculo",
                "{\"REFERENCIA\": \"01/11/2026\", \"EMPRESAS\": [{\"CODEMP\": 9520}]}").getAsJsonArray("FUNCIONARIOS");
        assertEquals(1, funcionarios.size());
        assertEquals("Sem Calculo", funcionarios.get(0).getAsJsonObject().get("NOME").getAsString());
    }
}
