package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class ResumoFolhaSPTest {

    /** The summary of a calculated payroll is computed (registers, FGTS, GPS, DARF); with no report set it answers its own error. */
    @Test
    void summaryWithoutReportGetsTheErrorAnswer() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9884, 'Resumo 9884')");
        update("INSERT INTO TFPFIS (CODREGFIS, DESCRICAO, PERCINSSEMP, TAXAGRPS, PERCRAT, FAP, VLRINSSRECBRUTA, VLRINSSRECBRUTA13) VALUES (9884, 'Regime 9884', 20, 5.8, 1, 1, 0, 0)");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, REFERENCIA, CODREGFIS) VALUES (9884, 'S', DATE '2026-10-01', 9884)");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DTADM) VALUES (9884, 1, 'Rui', 1, 10, DATE '2020-01-01')");
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, IMPHOLLERIT) VALUES (988401, 'Salario 9884', 1, 'S')");
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, IDENTIFICACAO, IMPHOLLERIT) VALUES (988402, 'Base INSS 9884', 3, 8, 'N')");
        update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, SALBASE, SALBRUTO, SALLIQ, STATUS) VALUES (9884, 1, DATE '2026-10-01', 'N', 3000, 3000, 2700, 1)");
        update("INSERT INTO TFPFOL (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, CODEVENTO, VLREVENTO, INDICE, SEQUENCIA) VALUES"
                + " (9884, 1, DATE '2026-10-01', 'N', 988401, 3000, 30, 1), (9884, 1, DATE '2026-10-01', 'N', 988402, 3000, 0, 1)");

        JsonObject answer = service("ResumoFolhaSP.geraResumoFolha", "{\"dataRef\": \"01/10/2026\", \"tipoFolha\": [\"N\"], \"funcs\": [{\"funcionario\":"
                + " {\"codEmp\": 9884, \"codFunc\": 1}}], \"agrupaPor\": 1, \"ordenacaoAgrupamento\": \"C\", \"ordenacaoFuncionarios\": [], \"data\": {\"showHeader\": true}}");
        assertEquals("Nenhum relatrio foi informado para gerao do Resumo da Folha. Verifique o parmetro FPRELRESFOLHA",
                answer.get("exceptionMsg").getAsString(), answer.toString());
    }
}
