/*
 * Drives the salary-reduction service through its life cycle. The first test saves a reduction for
 * company 9878 and lists it back. The second test seeds two employees of company 9963 with
 * salaries 3000 and 4000, saves and edits a reduction, and applies it to both. It then checks the
 * listings and the BEM export line, finalizes the reduction for employee 1, undoes it for employee
 * 2 and unlinks employee 1. Finally it shows that applying the reduction again to employee 1 is
 * refused. Each step depends on the state the previous one left in TFPFUN and TFPFCPU, so the
 * calls cannot be reordered.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class ReducaoSalarialFMSPTest {

    @Test
    void savedReductionIsListedForTheCompany() throws Throwable {
        service("ReducaoSalarialFMSP.saveReducao", "{\"reducao\": {\"CODEMP\": 9878, \"DTINICIO\": \"01/05/2026\", \"DTFIM\": \"31/07/2026\","
                + " \"JUSTIFICATIVA\": \"crise\", \"VLRCPU\": 25, \"CODSIND\": 9878, \"AJUDACOMP\": true, \"SUSPCONTRATO\": false}}");

        // The listing takes codEmp in lower camel case, unlike the CODEMP key inside the saved
        // reduction.
        JsonObject answer = service("ReducaoSalarialFMSP.getReducoes", "{\"codEmp\": 9878, \"jsonInfo\": {}}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        JsonArray reducoes = answer.getAsJsonArray("reducoes");
        assertEquals(1, reducoes.size());
        JsonObject reducao = reducoes.get(0).getAsJsonObject();
        assertEquals("31/07/2026", reducao.get("DTFIM").getAsString());
        assertEquals(25, reducao.get("VLRCPU").getAsInt());
        assertEquals(true, reducao.get("AJUDACOMP").getAsBoolean());
        assertEquals("crise", reducao.get("JUSTIFICATIVA").getAsString());
    }

    /**
     * An unclosed JSON fragment: each use appends its own closing brace. SEQUENCIA 1 must match
     * the reduction created by the save in the second test.
     */
    private static final String REDUCAO = "{\"CODEMP\": 9963, \"DTINICIO\": \"01/05/2026\", \"DTFIM\": \"31/07/2026\", \"VLRCPU\": 25, \"CODSIND\": 9963,"
            + " \"SEQUENCIA\": 1, \"AJUDACOMP\": true, \"SUSPCONTRATO\": false";

    /**
     * Reads the base salary as text, so a check such as "2250" depends on the column value being
     * printed without decimal places.
     */
    private static String salario(int codFunc) throws Exception {
        return query("SELECT SALBASE FROM TFPFUN WHERE CODEMP = 9963 AND CODFUNC = :F", "F", codFunc).get(0).get("SALBASE").toString();
    }

    @Test
    void reductionIsAppliedFinishedUndoneAndExported() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, CGC) VALUES (9963, 'Reducao 9963', '99630000000100')");
        String func = "INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, SALBASE, HORASSEM, DTADM, CODSIND, CPF) VALUES (9963, :F, :N, 1, 10, :S, 40, DATE '2020-01-01', 9963, :C)";
        update(func, "F", 1, "N", "Lia", "S", 3000, "C", "52998224725");
        update(func, "F", 2, "N", "Rui", "S", 4000, "C", "11144477735");
        service("ReducaoSalarialFMSP.saveReducao", "{\"reducao\": {\"CODEMP\": 9963, \"DTINICIO\": \"01/05/2026\", \"DTFIM\": \"31/07/2026\","
                + " \"JUSTIFICATIVA\": \"crise\", \"VLRCPU\": 25, \"CODSIND\": 9963, \"AJUDACOMP\": true, \"SUSPCONTRATO\": false}}");
        // The fragment is left open here, so DTFIM_ANTERIOR and the new JUSTIFICATIVA are placed
        // inside the reducao object next to the other fields.
        service("ReducaoSalarialFMSP.updateReducao", "{\"reducao\": " + REDUCAO + ", \"DTFIM_ANTERIOR\": \"31/07/2026\", \"JUSTIFICATIVA\": \"crise longa\"}}");
        assertEquals("crise longa", query("SELECT JUSTIFICATIVA FROM TFPCPU WHERE CODEMP = 9963").get(0).get("JUSTIFICATIVA"));

        // Applying the 25 percent reduction to a salary of 3000 gives 3000 × 0.75 = 2250, the
        // value checked next.
        JsonObject gerada = service("ReducaoSalarialFMSP.gerarReducao", "{\"reducao\": " + REDUCAO + "}, \"funcionarios\": [{\"CODFUNC\": 1}, {\"CODFUNC\": 2}]}");
        assertFalse(gerada.get("error").getAsBoolean(), gerada.toString());
        assertEquals("2250", salario(1));
        // With ACAO set to encerrar, the listing offers both employees now under the reduction.
        assertEquals(2, service("ReducaoSalarialFMSP.getFuncionarios", "{\"CODEMP\": 9963, \"INICIO\": \"01/05/2026\", \"FIM\": \"31/07/2026\", \"SEQUENCIA\": 1,"
                + " \"VLRCPU\": 25, \"ACAO\": \"encerrar\", \"jsonInfo\": {}}").getAsJsonArray("funcionarios").size());
        assertEquals(2, service("ReducaoSalarialFMSP.getFuncionariosGeracao", "{\"CODEMP\": 9963, \"STATUS\": \"O\", \"jsonInfo\": {}}").getAsJsonArray("funcionariosGeracao").size());
        // Exports one employee; the second line of the text must begin with 1 followed by the
        // company's CGC exactly as seeded.
        String arquivo = service("ReducaoSalarialFMSP.gerarArquivoBEM", "{\"tipoArquivo\": \"O\", \"funcionarios\": [{\"CODEMP\": 9963, \"CODFUNC\": 1, \"SEQCPU\": 1}],"
                + " \"digitoAgencia\": \"1\", \"digitoConta\": \"2\"}").getAsJsonObject("arquivo").get("arquivo").getAsString();
        assertTrue(arquivo.split("\n")[1].startsWith("1;99630000000100"), arquivo);

        // Finalizing employee 1 brings the salary back to 3000 and leaves its TFPFCPU row with
        // status F, whereas undoing employee 2 below deletes that employee's row altogether.
        service("ReducaoSalarialFMSP.finalizarReducao", "{\"dataReducao\": " + REDUCAO + "}, \"funcionarios\": [{\"CODFUNC\": 1}]}");
        assertEquals("3000", salario(1));
        assertEquals("F", query("SELECT STATUS FROM TFPFCPU WHERE CODEMP = 9963 AND CODFUNC = 1").get(0).get("STATUS"));
        service("ReducaoSalarialFMSP.desfazerReducao", "{\"reducao\": " + REDUCAO + "}, \"funcionarios\": [{\"CODFUNC\": 2}], \"operacao\": \"desfazer\"}");
        assertEquals("4000", salario(2));
        assertEquals(0, query("SELECT 1 FROM TFPFCPU WHERE CODEMP = 9963 AND CODFUNC = 2").size());
        // Unlinking keeps the TFPFCPU row of employee 1 but clears its SEQCPU.
        service("ReducaoSalarialFMSP.desvincularFuncionario", "{\"CODEMP\": 9963, \"CODFUNC\": 1, \"SEQUENCIA\": 1}");
        assertNull(query("SELECT SEQCPU FROM TFPFCPU WHERE CODEMP = 9963 AND CODFUNC = 1").get(0).get("SEQCPU"));

        // Employee 1 is already finalized and unlinked, so the new application finds no employee
        // to reduce and the refusal comes back in exceptionMsg.
        JsonObject denovo = service("ReducaoSalarialFMSP.gerarReducao", "{\"reducao\": " + REDUCAO + "}, \"funcionarios\": [{\"CODFUNC\": 1}]}");
        assertEquals("Não existem funcionários em situação adequada para receber a redução.", denovo.get("exceptionMsg").getAsString());
    }
}
