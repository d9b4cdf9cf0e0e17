/*
 * Exercises the ContabilFolhaSP payroll-to-accounting service through StartSupport. Tests seed
 * data with folhaContabil, call service methods by name with JSON strings, and check the answers
 * or the TFPEVE, TFPBAS, TCBLAN and TCBLOT rows afterwards. Each test uses its own company code,
 * and folhaContabil derives event codes (code × 10 + 0..2) and account codes (code × 100 + 0..1)
 * from it. Asserted numbers such as 90151 or 901501 follow from that. HISTORICO is a JSON fragment
 * spliced into summary requests.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ContabilFolhaSPTest {

    @Test
    void referenceIsOpenWhileAPayrollOfItIsNotClosed() throws Throwable {
        // With no TFPBAS rows for 9340 in March, the reference is not open.
        String pedido = "{\"CODEMP\": 9340, \"REFERENCIA\": \"01/03/2026\"}";
        assertFalse(service("ContabilFolhaSP.validaReferenciaAberta", pedido).get("folhaAberta").getAsBoolean());

        // A payroll row with STATUS 1 still leaves the reference closed. The second row, inserted
        // without STATUS, makes it open.
        update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, STATUS) VALUES (9340, 1, DATE '2026-03-01', 'F', 1)");
        assertFalse(service("ContabilFolhaSP.validaReferenciaAberta", pedido).get("folhaAberta").getAsBoolean());

        update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA) VALUES (9340, 2, DATE '2026-03-01', 'F')");
        assertTrue(service("ContabilFolhaSP.validaReferenciaAberta", pedido).get("folhaAberta").getAsBoolean());
    }

    @Test
    void formSettingsAreKeptApartForProvisionsAndPayroll() throws Throwable {
        // Two types are saved one after the other. Each read returns its own historico, so saving
        // one does not overwrite the other.
        service("ContabilFolhaSP.setConfiguracoesFormulario", "{\"TIPO\": \"provisao\", \"DATA\": {\"historico\": \"Provisao 9340\"}}");
        service("ContabilFolhaSP.setConfiguracoesFormulario", "{\"TIPO\": \"folha\", \"DATA\": {\"historico\": \"Folha 9340\"}}");

        assertEquals("Provisao 9340", service("ContabilFolhaSP.getConfiguracoesFormulario", "{\"TIPO\": \"provisao\"}")
                .getAsJsonObject("config").get("historico").getAsString());
        assertEquals("Folha 9340", service("ContabilFolhaSP.getConfiguracoesFormulario", "{\"TIPO\": \"folha\"}")
                .getAsJsonObject("config").get("historico").getAsString());
    }

    /**
     * Turns on HISTPADRAO, REFERENCIACOMP and DESCREVENTO and turns off NOMEFUNC and
     * CODDEPTOCODFUNC, giving history text such as 'Referência 01/03/2026 | Salario'. The
     * department, position, bond and worker lists are empty.
     */
    private static final String HISTORICO = "\"COMPHIST\": {\"HISTPADRAO\": \"S\", \"REFERENCIACOMP\": \"S\", \"DESCREVENTO\": \"S\","
            + " \"NOMEFUNC\": \"N\", \"CODDEPTOCODFUNC\": \"N\"}, \"DEPARTAMENTOS\": [], \"CARGOS\": [], \"VINCULOS\": [], \"FUNCIONARIOS\": []";

    /** A company (its code is also its tax regime, department and accounting group) with one employee's March 2026 payroll:
     * event e (1000, configured: credit on an active account, debit on an inactive one), event e+1 (100, not configured),
     * and a vacation provision of 300 on the credit account. */
    private static void folhaContabil(int emp) throws Exception {
        update("INSERT INTO TFPFIS (CODREGFIS, DESCRREGFIS, PERCINSS, PERPAGTOFGTS) VALUES (:E, 'Regime', 20, 8)", "E", emp);
        update("INSERT INTO TFPEMP (CODEMP, CODREGFIS, CODCENCUS, ATIVO) VALUES (:E, :E, :E, 'S')", "E", emp);
        update("INSERT INTO TCBEMP (CODEMP, ACEITARHISTZERO) VALUES (:E, 'S')", "E", emp);
        // The department is inactive. validacoesContabilidade is expected to report it as
        // 'Departamento *emp*'.
        update("INSERT INTO TFPDEP (CODDEP, DESCRDEP, ANALITICO, ATIVO, CODCENCUS) VALUES (:E, 'Dep inativo', 'S', 'N', :E)", "E", emp);
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CPF, DTADM, SITUACAO, VINCULO, CODDEP, CODGRUPOCTBZ) "
                + "VALUES (:E, 1, 'CONTABIL UM', '00000000001', DATE '2025-01-02', 1, 10, :E, :E)", "E", emp);
        update("INSERT INTO TFPFER (CODEMP, CODFUNC, SEQUENCIA, DTINIAQUI, ATUALFERGOZ) VALUES (:E, 1, 1, DATE '2025-01-02', 'N')", "E", emp);
        // The payroll row starts at STATUS 2. Posting the lot later moves it to 6.
        update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, SALLIQ, STATUS) VALUES (:E, 1, DATE '2026-03-01', 'N', 900, 2)", "E", emp);
        // E is bound to emp * 10, so for 9015 the events are 90150 'Salario', 90151 'Sem config'
        // and 90152 'Provisao'.
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, INTEGRACTB, IDENTIFICACAO, BASELIQUIDO, ATIVO) VALUES "
                + "(:E, 'Salario', 1, 'S', '0', 'S', 'S'), (:E + 1, 'Sem config', 1, 'S', '0', 'N', 'S'), (:E + 2, 'Provisao', 1, 'S', '0', 'N', 'S')", "E", emp * 10);
        // Payroll values: 1000 on event e and 100 on e+1. e+2 has no payroll row and only backs
        // the 'F' accounting setting.
        update("INSERT INTO TFPFOL (REFERENCIA, CODEMP, CODFUNC, TIPFOLHA, CODEVENTO, SEQUENCIA, VLREVENTO, TIPEVENTO) VALUES "
                + "(DATE '2026-03-01', :E, 1, 'N', :V, 1, 1000, 1), (DATE '2026-03-01', :E, 1, 'N', :V + 1, 1, 100, 1)", "E", emp, "V", emp * 10);
        // C is emp * 100, so for 9015 the accounts are 901500 (active, credit) and 901501
        // (inactive, debit).
        update("INSERT INTO TCBPLA (CODCTACTB, CTACTB, DESCRCTA, ATIVA, ANALITICA) VALUES (:C, 'C', 'Salarios a pagar', 'S', 'S'), (:C + 1, 'D', 'Despesa', 'N', 'S')", "C", emp * 100);
        // Only event e has a 'N' setting and e+2 an 'F' one. e+1 has none, so 90151 is the event
        // reported without accounting configuration.
        update("INSERT INTO TFPCTB (CODREGFIS, CODEVENTO, SEQUENCIA, TIPCONTABIL, CONTADEBITO, CONTACREDITO, CODGRUPOCTBZ, FORMULAID) VALUES "
                + "(:E, :V, 1, 'N', :C + 1, :C, :E, NULL), (:E, :V + 2, 1, 'F', :C + 1, :C, :E, 1)", "E", emp, "V", emp * 10, "C", emp * 100);
        // Vacation provision: credit 300 on the credit account, base 3000, no debit until a test
        // sets one.
        update("INSERT INTO TFPSAL (REFERENCIA, CODEMP, CODFUNC, TIPPROVISAO, CODCTACTB, CREDITO, VLRPARCELA, VLRBASE) "
                + "VALUES (DATE '2026-03-01', :E, 1, 'F', :C, 300, 300, 3000)", "E", emp, "C", emp * 100);
    }

    @Test
    void payrollEventsAreCheckedForAccountingSettingsAndCanBeLeftOut() throws Throwable {
        folhaContabil(9015);
        String pedido = "{\"CODEMP\": 9015, \"REFERENCIA\": \"01/03/2026\", \"FOLHAS\": \"N\"}";
        // Only 90151, the event with payroll value but no setting, is listed.
        JsonArray eventos = service("ContabilFolhaSP.validaConfiguracaoContabil", pedido).getAsJsonArray("eventos");
        assertEquals(1, eventos.size(), eventos.toString());
        assertEquals(90151, eventos.get(0).getAsJsonObject().get("CODEVENTO").getAsInt());
        assertEquals("SEM CONFIGURAÇÃO CONTÁBIL", eventos.get(0).getAsJsonObject().get("TIPO").getAsString());

        JsonArray inconsistencias = service("ContabilFolhaSP.validacoesContabilidade", pedido).getAsJsonArray("inconsistencias");
        // The first group is expected with counter 2. The second names the inactive debit account
        // 901501 and department 9015.
        assertEquals(2, inconsistencias.get(0).getAsJsonArray().get(0).getAsJsonObject().get("contador").getAsInt());
        assertTrue(inconsistencias.get(1).toString().contains("Conta *901501* (débito)"), inconsistencias.toString());
        assertTrue(inconsistencias.get(1).toString().contains("Departamento *9015*"), inconsistencias.toString());

        // Leaving 90151 out sets its INTEGRACTB to 'N', after which the check lists nothing. An
        // empty EVENTOS list is answered with an error message instead.
        service("ContabilFolhaSP.atualizaEventosInconsistentes", "{\"EVENTOS\": [{\"CODEVENTO\": 90151}]}");
        assertEquals("N", query("SELECT INTEGRACTB FROM TFPEVE WHERE CODEVENTO = 90151").get(0).get("INTEGRACTB"));
        assertEquals(0, service("ContabilFolhaSP.validaConfiguracaoContabil", pedido).getAsJsonArray("eventos").size());
        assertEquals("Falha ao atualizar eventos!", service("ContabilFolhaSP.atualizaEventosInconsistentes", "{\"EVENTOS\": []}").get("errorMsg").getAsString());
    }

    @Test
    void summaryIsPostedOnceAsALot() throws Throwable {
        folhaContabil(9016);
        String pedido = "{\"CODEMP\": 9016, \"REFERENCIA\": \"01/03/2026\", \"FOLHAS\": \"N\", \"NULOTE\": 9016, " + HISTORICO + "}";
        JsonObject resumo = service("ContabilFolhaSP.criarResumo", pedido).getAsJsonObject("resumo");
        JsonArray contas = resumo.getAsJsonArray("contas");
        // Two account lines for the 1000 of 90160. 90161 has no setting and stays out, so TOTLOT
        // is 1000 and not 1100.
        assertEquals(2, contas.size(), resumo.toString());
        assertEquals(1000, resumo.get("TOTLOT").getAsInt());
        assertEquals("Referência 01/03/2026 | Salario", contas.get(0).getAsJsonObject().get("DESCRHIST").getAsString());

        // CONTAS hands the summary's own account array back as JSON text.
        service("ContabilFolhaSP.persistir", "{\"CODEMP\": 9016, \"NULOTE\": 9016, \"REFERENCIA\": \"01/03/2026\", \"DTMOV\": \"31/03/2026\", \"TOTLOTE\": 1000,"
                + " \"ULTIMOLANC\": 1, \"CONTAS\": " + contas + ", \"FUNCSINTEGRACAOCONTABIL\": [{\"codFunc\": 1, \"tipFolha\": \"N\"}]}");
        // The 1000 is posted twice in lot 9016, once per account line.
        assertEquals(2, query("SELECT VLRLANC FROM TCBLAN WHERE CODEMP = 9016 AND NUMLOTE = 9016 AND VLRLANC = 1000").size());
        assertEquals(6, ((Number) query("SELECT STATUS FROM TFPBAS WHERE CODEMP = 9016").get(0).get("STATUS")).intValue());
        // A second summary for the same reference is refused because the lot is already posted.
        // persistir with only CODEMP reports that there is nothing to integrate.
        assertEquals("Lote contábil já lançado para esta referência!", service("ContabilFolhaSP.criarResumo", pedido).get("errorMsg").getAsString());
        assertEquals("Não existem dados para integrar com a contabilidade!", service("ContabilFolhaSP.persistir", "{\"CODEMP\": 9016}").get("errorMsg").getAsString());
    }

    /** A discount event (type -1) with its accounts set is summarized and posted as the earnings are. */
    @Test
    void discountEventIsSummarizedAndPosted() throws Throwable {
        folhaContabil(9003);
        // Discount event 90033 (type -1) of 763.60, debiting the inactive 900300 and crediting the
        // new active account 900302.
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, INTEGRACTB, IDENTIFICACAO, BASELIQUIDO, ATIVO) VALUES (90033, 'Desconto', -1, 'S', '0', 'S', 'S')");
        update("INSERT INTO TFPFOL (REFERENCIA, CODEMP, CODFUNC, TIPFOLHA, CODEVENTO, SEQUENCIA, VLREVENTO, TIPEVENTO) VALUES (DATE '2026-03-01', 9003, 1, 'N', 90033, 1, 763.60, -1)");
        update("INSERT INTO TCBPLA (CODCTACTB, CTACTB, DESCRCTA, ATIVA, ANALITICA) VALUES (900302, 'R', 'Descontos a recolher', 'S', 'S')");
        update("INSERT INTO TFPCTB (CODREGFIS, CODEVENTO, SEQUENCIA, TIPCONTABIL, CONTADEBITO, CONTACREDITO, CODGRUPOCTBZ) VALUES (9003, 90033, 1, 'N', 900300, 900302, 9003)");
        String pedido = "{\"CODEMP\": 9003, \"REFERENCIA\": \"01/03/2026\", \"FOLHAS\": \"N\", \"NULOTE\": 9003, " + HISTORICO + "}";
        JsonObject resumo = service("ContabilFolhaSP.criarResumo", pedido).getAsJsonObject("resumo");
        JsonArray contas = resumo.getAsJsonArray("contas");
        // Four account lines, two per event. TOTLOT is 1000 + 763.60 = 1763.60, compared with
        // compareTo so that scale does not matter.
        assertEquals(4, contas.size(), resumo.toString());
        assertEquals(0, new java.math.BigDecimal("1763.60").compareTo(resumo.get("TOTLOT").getAsBigDecimal()), resumo.toString());

        service("ContabilFolhaSP.persistir", "{\"CODEMP\": 9003, \"NULOTE\": 9003, \"REFERENCIA\": \"01/03/2026\", \"DTMOV\": \"31/03/2026\", \"TOTLOTE\": 1763.60,"
                + " \"ULTIMOLANC\": 2, \"CONTAS\": " + contas + ", \"FUNCSINTEGRACAOCONTABIL\": [{\"codFunc\": 1, \"tipFolha\": \"N\"}]}");
        // Both sides of the discount are posted at 763.60. Ordering by account puts debit 900300
        // before credit 900302.
        List<Map<String, Object>> desconto = query("SELECT CODCTACTB FROM TCBLAN WHERE CODEMP = 9003 AND NUMLOTE = 9003 AND VLRLANC = 763.60 ORDER BY CODCTACTB");
        assertEquals(2, desconto.size(), desconto.toString());
        assertEquals(900300, ((Number) desconto.get(0).get("CODCTACTB")).intValue());
        assertEquals(900302, ((Number) desconto.get(1).get("CODCTACTB")).intValue());
    }

    @Test
    void vacationProvisionIsSummarized() throws Throwable {
        folhaContabil(9017);
        String pedido = "{\"CODEMP\": 9017, \"REFERENCIA\": \"01/03/2026\", \"NULOTE\": 9017, " + HISTORICO;
        // Without any provision type flag, the summary is refused.
        assertEquals("Seleciona ao menos um tipo de provisão!", service("ContabilFolhaSP.criarResumoIntegracaoProvisoes", pedido + "}").get("errorMsg").getAsString());
        JsonObject resumo = service("ContabilFolhaSP.criarResumoIntegracaoProvisoes", pedido + ", \"PROVISIONARFERIAS\": \"S\"}").getAsJsonObject("resumo");
        JsonObject credito = resumo.getAsJsonArray("contas").get(0).getAsJsonObject();
        // With vacation provisions on, the first account line is 901700 with credit 300 and base
        // 3000, as seeded in TFPSAL.
        assertEquals(901700, credito.get("CODCONTA").getAsInt(), resumo.toString());
        assertEquals(300, credito.get("CREDITO").getAsInt());
        assertEquals(3000, credito.get("VLRBASE").getAsInt());
    }

    @Test
    void provisionDebitBesideACreditIsPostedToo() throws Throwable {
        folhaContabil(9624);
        // Adds a debit of 100 to the provision row. TOTLOT and the sum of every line's CREDITO are
        // both expected at 300 + 100 = 400, so the debit too shows up as a credit line.
        update("UPDATE TFPSAL SET DEBITO = 100 WHERE CODEMP = 9624");
        JsonObject resumo = service("ContabilFolhaSP.criarResumoIntegracaoProvisoes", "{\"CODEMP\": 9624, \"REFERENCIA\": \"01/03/2026\", \"NULOTE\": 9624, "
                + HISTORICO + ", \"PROVISIONARFERIAS\": \"S\"}").getAsJsonObject("resumo");
        int creditos = 0;
        for (com.google.gson.JsonElement conta : resumo.getAsJsonArray("contas"))
            creditos += conta.getAsJsonObject().get("CREDITO").getAsInt();
        assertEquals(400, resumo.get("TOTLOT").getAsInt(), resumo.toString());
        assertEquals(400, creditos, resumo.toString());
    }

    @Test
    void payrollAndProvisionsAreIntegratedInTwoLots() throws Throwable {
        folhaContabil(9018);
        // One call integrates worker 1's payroll and provisions. Two lots are expected, with one
        // entry of 1000 and two entries of 300.
        JsonObject resposta = service("ContabilFolhaSP.integra", "{\"LIST\": [{\"CODFUNC\": 1}], \"CODEMP\": 9018, \"DTREF\": \"01/03/2026\","
                + " \"TIPFOL\": \"N\", \"DTMOV\": \"31/03/2026\"}");
        assertTrue(resposta.get("SUCESS").getAsBoolean(), resposta.toString());
        assertEquals(2, query("SELECT NUMLOTE FROM TCBLOT WHERE CODEMP = 9018").size());
        assertEquals(1, query("SELECT VLRLANC FROM TCBLAN WHERE CODEMP = 9018 AND VLRLANC = 1000").size());
        assertEquals(2, query("SELECT VLRLANC FROM TCBLAN WHERE CODEMP = 9018 AND VLRLANC = 300").size());
    }

    @Test
    void provisionLotAfterAGapIsANewLot() throws Throwable {
        folhaContabil(9473);
        // the two numbers right after the lowest free lot number are taken by company 9474
        Set<Integer> lotes = new HashSet<>();
        for (Map<String, Object> lote : query("SELECT DISTINCT NUMLOTE FROM TCBLOT"))
            lotes.add(Integer.valueOf(lote.get("NUMLOTE").toString()));
        int livre = 1;
        while (lotes.contains(livre))
            livre++;
        // Occupies livre + 1 and livre + 2 for company 9474 (4 and 5 in that example), leaving a
        // single free number before a taken one. Both are added to the set so the check below
        // covers them.
        update("INSERT INTO TCBLOT (CODEMP, REFERENCIA, NUMLOTE) VALUES (9474, DATE '2026-03-01', :N), (9474, DATE '2026-03-01', :N + 1)", "N", livre + 1);
        lotes.add(livre + 1);
        lotes.add(livre + 2);
        JsonObject resposta = service("ContabilFolhaSP.integra", "{\"LIST\": [{\"CODFUNC\": 1}], \"CODEMP\": 9473, \"DTREF\": \"01/03/2026\","
                + " \"TIPFOL\": \"N\", \"DTMOV\": \"31/03/2026\"}");
        assertTrue(resposta.get("SUCESS").getAsBoolean(), resposta.toString());
        List<Map<String, Object>> novos = query("SELECT NUMLOTE FROM TCBLOT WHERE CODEMP = 9473");
        assertEquals(2, novos.size(), novos.toString());
        // Neither new lot may reuse a number already in use, including the two just taken. Only
        // livre itself and numbers past them are open.
        for (Map<String, Object> lote : novos)
            assertFalse(lotes.contains(Integer.valueOf(lote.get("NUMLOTE").toString())), novos + " " + lotes);
    }

    @Test
    void integratedEventEntryHasTheOtherAccountAsCounterpart() throws Throwable {
        folhaContabil(9087);
        JsonObject resposta = service("ContabilFolhaSP.integra", "{\"LIST\": [{\"CODFUNC\": 1}], \"CODEMP\": 9087, \"DTREF\": \"01/03/2026\","
                + " \"TIPFOL\": \"N\", \"DTMOV\": \"31/03/2026\"}");
        assertTrue(resposta.get("SUCESS").getAsBoolean(), resposta.toString());
        // The 1000 entry must name a counterpart account other than its own account.
        Map<String, Object> lancamento = query("SELECT CODCTACTB, CODCONPAR FROM TCBLAN WHERE CODEMP = 9087 AND VLRLANC = 1000").get(0);
        assertNotEquals(lancamento.get("CODCTACTB").toString(), lancamento.get("CODCONPAR").toString(), lancamento.toString());
    }
}
