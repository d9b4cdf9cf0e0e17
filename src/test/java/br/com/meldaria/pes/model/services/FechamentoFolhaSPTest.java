package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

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

    @Test
    void closingMovesTheCompanyToTheNextMonthAndKeepsTheFiscalHistory() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, CGC) VALUES (9625, 'EMP9625', '11222333000181')");
        update("INSERT INTO TFPFIS (CODREGFIS, DESCRREGFIS, PERCINSS) VALUES (9625, 'REGISTRO 9625', 20)");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, REFERENCIA, CODREGFIS) VALUES (9625, 'S', DATE '2026-11-01', 9625)");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DTADM, SALBASE) VALUES (9625, 1, 'ANA', 1, 10, DATE '2020-01-02', 3000)");
        update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, SALLIQ, STATUS) VALUES (9625, 1, DATE '2026-11-01', 'N', 2800, 1)");
        assertTrue(service("FechamentoFolhaSP.carregaEmpresasParaFechamento", "{}").toString()
                .contains("{\"CODEMP\":\"9625\",\"NOMEFANTASIA\":\"Emp9625\",\"REFERENCIA\":\"01/11/2026\""));
        String empresas = "\"REFERENCIA\": \"01/11/2026\", \"EMPRESAS\": [{\"CODEMP\": 9625}]";
        assertFalse(service("FechamentoFolhaSP.temPendenciasFolhas", "{" + empresas + "}").getAsJsonArray("PENDENCIA")
                .get(0).getAsJsonObject().get("TEMPENDENCIA").getAsBoolean());

        JsonObject fechada = service("FechamentoFolhaSP.fechaFolha", "{\"answer\": {\"EMPRESASSELECIONADAS\": [{\"CODEMP\": 9625}], \"REFERENCIA\": \"01/11/2026\"}}");
        assertTrue(fechada.get("SUCESS").getAsBoolean(), fechada.toString());
        assertEquals(java.sql.Timestamp.valueOf("2026-12-01 00:00:00"), query("SELECT REFERENCIA FROM TFPEMP WHERE CODEMP = 9625").get(0).get("REFERENCIA"));
        assertEquals(1, query("SELECT 1 FROM TFPHFI WHERE CODREGFIS = 9625 AND REFERENCIA = DATE '2026-11-01'").size());
        assertEquals(1, query("SELECT 1 FROM TFPHFU WHERE CODEMP = 9625 AND CODFUNC = 1").size());
    }
}
