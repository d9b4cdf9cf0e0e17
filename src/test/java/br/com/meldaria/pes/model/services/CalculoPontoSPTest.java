package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.run;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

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

    @Test
    void updatingMovementReportsAnEmployeeWithoutUnionForTheWholePeriod() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9321, 'Movimento')");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO) VALUES (9321, 'S')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO) VALUES (9321, 1, 'Sem sindicato', 1)");
        boolean ownParam = query("SELECT 1 FROM TSIPAR WHERE CHAVE = 'FPTABELASTESTE'").isEmpty();
        if (ownParam) {
            update("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('FPTABELASTESTE', 0, 'L', 'N')");
        }
        try {
            JsonArray erros = service("CalculoPontoSP.atualizarMovimento",
                    "{\"funcionarios\": [{\"CODEMP\": 9321, \"CODFUNC\": 1}], \"referencia\": \"01/03/2026\"}").getAsJsonArray("erros");
            assertEquals(1, erros.size(), erros.toString());
            JsonObject erro = erros.get(0).getAsJsonObject();
            assertEquals("Sindicato não preenchido no cadastro do funcionário.", erro.get("msg").getAsString());
            assertEquals("01/03/2026", erro.get("dtInicio").getAsString());
            assertEquals("01/04/2026", erro.get("dtFim").getAsString());
        } finally {
            if (ownParam) {
                update("DELETE FROM TSIPAR WHERE CHAVE = 'FPTABELASTESTE'");
            }
        }
    }
}
