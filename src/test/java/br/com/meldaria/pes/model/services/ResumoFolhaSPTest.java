/*
 * Integration tests for the payroll summary run against a database seeded by each test through
 * update, then check one part of the result: the service's error answer, the order of employee
 * registers, the DARF values and the FGTS total. The first test calls the service by name and
 * reads its JSON answer. The second builds the summary directly from parameters parsed from JSON.
 * The last two call TotalizadorGuiaResumoService with a map of employees keyed by employee code.
 * No rows are removed afterwards, so each test keys its rows on a company code of its own, which
 * also prefixes its event codes.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.meldaria.pes.model.folha.RegistroGuiaResumo;
import br.com.meldaria.pes.model.folha.RegistroResumo;
import br.com.meldaria.pes.model.folha.ResumoFolha;
import br.com.meldaria.pes.model.folha.ResumoFolhaParams;
import br.com.meldaria.pes.model.folha.TotalizadorGuiaResumoService;
import br.com.meldaria.pes.model.folha.resumoFolha.RegistroTotalizadorInfo;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ResumoFolhaSPTest {

    /** The summary of a calculated payroll is computed (registers, FGTS, GPS, DARF); with no report set it answers its own error. */
    @Test
    void summaryWithoutReportGetsTheErrorAnswer() throws Throwable {
        // Rows go in from company and tax regime down to payroll entries, each after the codes it
        // refers to; the reference date 2026-10-01 is the request's dataRef of 01/10/2026.
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9884, 'Resumo 9884')");
        update("INSERT INTO TFPFIS (CODREGFIS, DESCRICAO, PERCINSSEMP, TAXAGRPS, PERCRAT, FAP, VLRINSSRECBRUTA, VLRINSSRECBRUTA13) VALUES (9884, 'Regime 9884', 20, 5.8, 1, 1, 0, 0)");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, REFERENCIA, CODREGFIS) VALUES (9884, 'S', DATE '2026-10-01', 9884)");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DTADM) VALUES (9884, 1, 'Rui', 1, 10, DATE '2020-01-01')");
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, IMPHOLLERIT) VALUES (988401, 'Salario 9884', 1, 'S')");
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, IDENTIFICACAO, IMPHOLLERIT) VALUES (988402, 'Base INSS 9884', 3, 8, 'N')");
        // TIPFOLHA 'N' is the type the request names in tipoFolha.
        update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, SALBASE, SALBRUTO, SALLIQ, STATUS) VALUES (9884, 1, DATE '2026-10-01', 'N', 3000, 3000, 2700, 1)");
        update("INSERT INTO TFPFOL (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, CODEVENTO, VLREVENTO, INDICE, SEQUENCIA) VALUES"
                + " (9884, 1, DATE '2026-10-01', 'N', 988401, 3000, 30, 1), (9884, 1, DATE '2026-10-01', 'N', 988402, 3000, 0, 1)");

        // One employee is requested and a header is asked for; with no report configured, the
        // answer is expected to carry exceptionMsg rather than a summary.
        JsonObject answer = service("ResumoFolhaSP.geraResumoFolha", "{\"dataRef\": \"01/10/2026\", \"tipoFolha\": [\"N\"], \"funcs\": [{\"funcionario\":"
                + " {\"codEmp\": 9884, \"codFunc\": 1}}], \"agrupaPor\": 1, \"ordenacaoAgrupamento\": \"C\", \"ordenacaoFuncionarios\": [], \"data\": {\"showHeader\": true}}");
        // The whole answer is passed as the failure message, so a mismatch shows what the service
        // sent back.
        assertEquals("Nenhum relatrio foi informado para gerao do Resumo da Folha. Verifique o parmetro FPRELRESFOLHA",
                answer.get("exceptionMsg").getAsString(), answer.toString());
    }

    /** Ordering the employees by job function code puts Bia (function 92661) before Ana (function 92662). */
    @Test
    void employeesAreOrderedByJobFunctionCode() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9266, 'Resumo 9266')");
        update("INSERT INTO TFPFIS (CODREGFIS, DESCRICAO, PERCINSSEMP, TAXAGRPS, PERCRAT, FAP, VLRINSSRECBRUTA, VLRINSSRECBRUTA13) VALUES (9266, 'Regime 9266', 20, 5.8, 1, 1, 0, 0)");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, REFERENCIA, CODREGFIS) VALUES (9266, 'S', DATE '2026-10-01', 9266)");
        update("INSERT INTO TFPFCO (CODFUNCAO, DESCRFUNCAO) VALUES (92661, 'Caixa 9266'), (92662, 'Auxiliar 9266')");
        // Function codes run against employee order: Ana has code 1 but function 92662, and Bia
        // has code 2 and function 92661. Ordering by employee code or by name would put Ana first,
        // so only ordering by function puts Bia first.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DTADM, CODFUNCAO) VALUES"
                + " (9266, 1, 'Ana', 1, 10, DATE '2020-01-01', 92662), (9266, 2, 'Bia', 1, 10, DATE '2020-01-01', 92661)");
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, IMPHOLLERIT) VALUES (926601, 'Salario 9266', 1, 'S')");
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, IDENTIFICACAO, IMPHOLLERIT) VALUES (926602, 'Base INSS 9266', 3, 8, 'N')");
        update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, SALBASE, SALBRUTO, SALLIQ, STATUS) VALUES"
                + " (9266, 1, DATE '2026-10-01', 'N', 3000, 3000, 3000, 1), (9266, 2, DATE '2026-10-01', 'N', 2000, 2000, 2000, 1)");
        update("INSERT INTO TFPFOL (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, CODEVENTO, VLREVENTO, INDICE, SEQUENCIA) VALUES"
                + " (9266, 1, DATE '2026-10-01', 'N', 926601, 3000, 30, 1), (9266, 1, DATE '2026-10-01', 'N', 926602, 3000, 0, 1),"
                + " (9266, 2, DATE '2026-10-01', 'N', 926601, 2000, 30, 1), (9266, 2, DATE '2026-10-01', 'N', 926602, 2000, 0, 1)");

        // ResumoFolha.gerar is called with the parsed parameters and returns the summary itself,
        // although no report is set here, unlike the service call of the first test.
        ResumoFolha resumo = ResumoFolha.gerar(ResumoFolhaParams.fromJson(JsonParser.parseString("{\"dataRef\": \"01/10/2026\", \"tipoFolha\": [\"N\"],"
                + " \"funcs\": [{\"funcionario\": {\"codEmp\": 9266, \"codFunc\": 1}}, {\"funcionario\": {\"codEmp\": 9266, \"codFunc\": 2}}],"
                + " \"agrupaPor\": 1, \"ordenacaoAgrupamento\": \"C\", \"ordenacaoFuncionarios\": [{\"column\": \"CODFUNCAO\"}]}").getAsJsonObject()));
        // Company 9266 is the only one in the request, so its registers hold both employees.
        List<RegistroResumo> registros = resumo.getEmpresas().get(0).getRegistrosResumo();
        assertEquals(2, registros.size());
        assertEquals("Bia", registros.get(0).getCabecalho().getNome());
    }

    /** The DARF rate is the mean of the employees' PIS rates, also when the mean has no end: 1, 1 and 2 give 4/3. */
    @Test
    void darfRateIsTheMeanOfThreeEmployeesRates() throws Throwable {
        // Regime 9261 belongs to the company with rate 1, and regime 9262 with rate 2 goes to Caio
        // alone. Ana and Bia have no regime of their own and are expected to count with the
        // company's rate.
        update("INSERT INTO TFPFIS (CODREGFIS, DESCRICAO, ISEMPRESACONTRIBUINTE, PERCPISFOLHA) VALUES (9261, 'PIS 9261', 'S', 1), (9262, 'PIS 9262', 'S', 2)");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, REFERENCIA, CODREGFIS) VALUES (9261, 'S', DATE '2026-10-01', 9261)");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, CODREGFIS) VALUES (9261, 1, 'Ana', 1, NULL), (9261, 2, 'Bia', 1, NULL), (9261, 3, 'Caio', 1, 9262)");
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, IDENTIFICACAO) VALUES (926101, 'Base PIS 9261', 3, 20)");
        // Three entries of 1000 on the same event give the DARF base 3 × 1000 = 3000.
        update("INSERT INTO TFPFOL (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, CODEVENTO, VLREVENTO, SEQUENCIA) VALUES"
                + " (9261, 1, DATE '2026-10-01', 'N', 926101, 1000, 1), (9261, 2, DATE '2026-10-01', 'N', 926101, 1000, 1), (9261, 3, DATE '2026-10-01', 'N', 926101, 1000, 1)");
        // Keys are employee codes only, and every value carries company 9261, so the three keys
        // cannot collide.
        Map<BigDecimal, RegistroTotalizadorInfo> funcs = new HashMap<>();
        for (int codFunc = 1; codFunc <= 3; codFunc++) {
            funcs.put(BigDecimal.valueOf(codFunc), new RegistroTotalizadorInfo(BigDecimal.valueOf(9261), BigDecimal.valueOf(codFunc)));
        }

        List<RegistroGuiaResumo> darf = new TotalizadorGuiaResumoService().getDadosDARF(BigDecimal.valueOf(9261), null, List.of("N"), funcs,
                Timestamp.valueOf("2026-10-01 00:00:00"), 1, null, null);
        // compareTo rather than equals lets 3000 and 3000.00 both pass; the first row holds the
        // base.
        assertEquals(0, new BigDecimal(3000).compareTo(darf.get(0).getValor()), darf.get(0).getValor().toString());
        // (1 + 1 + 2) / 3 = 4/3 has no finite decimal form, so both sides are rounded to the 7
        // significant digits of DECIMAL32, 1.333333, before comparing; the second row holds the
        // rate.
        assertEquals(0, new BigDecimal(4).divide(new BigDecimal(3), MathContext.DECIMAL32).compareTo(darf.get(1).getValor().round(MathContext.DECIMAL32)),
                darf.get(1).getValor().toString());
    }

    /** Choosing the holiday payroll 'F' brings its second part, type '1', into the FGTS: 8% of 1000 + 2000. */
    @Test
    void fgtsOfTheHolidayPayrollTakesItsSecondPart() throws Throwable {
        update("INSERT INTO TFPFIS (CODREGFIS, DESCRICAO, PERCFGTS, PERCFGTSMENOR) VALUES (9264, 'FGTS 9264', 8, 2)");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, REFERENCIA, CODREGFIS) VALUES (9264, 'S', DATE '2026-10-01', 9264)");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DTADM) VALUES (9264, 1, 'Ana', 1, 10, DATE '2020-01-01')");
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, IDENTIFICACAO) VALUES (926401, 'Base FGTS 9264', 0, 10)");
        // Two base rows for the same employee and date: the chosen type 'F' and type '1', which
        // the request never names.
        update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, DIASTRAB, STATUS) VALUES (9264, 1, DATE '2026-10-01', 'F', 10, 1), (9264, 1, DATE '2026-10-01', '1', 20, 1)");
        update("INSERT INTO TFPFOL (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, CODEVENTO, VLREVENTO, SEQUENCIA) VALUES"
                + " (9264, 1, DATE '2026-10-01', 'F', 926401, 1000, 0), (9264, 1, DATE '2026-10-01', '1', 926401, 2000, 0)");
        Map<BigDecimal, RegistroTotalizadorInfo> funcs = new HashMap<>();
        funcs.put(BigDecimal.ONE, new RegistroTotalizadorInfo(BigDecimal.valueOf(9264), BigDecimal.ONE));

        // Only 'F' is passed as payroll type, so any amount from '1' in the result is brought in
        // by the service.
        JsonObject fgts = new TotalizadorGuiaResumoService().getDadosFGTS(BigDecimal.valueOf(9264), Timestamp.valueOf("2026-10-01 00:00:00"), false, false,
                List.of("F"), null, funcs, null);
        // value3 of the first TOTAL entry should be 8% × (1000 + 2000) = 240; without the '1' part
        // it would be 8% × 1000 = 80.
        assertEquals(0, new BigDecimal(240).compareTo(fgts.getAsJsonArray("TOTAL").get(0).getAsJsonObject().get("value3").getAsBigDecimal()), fgts.toString());
    }
}
