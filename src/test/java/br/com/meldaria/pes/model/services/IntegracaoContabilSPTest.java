/*
 * Tests the accounting integration service. It covers lookups of fiscal regimes, accounting groups
 * and accounts; saving and reading event configurations in TFPCTB with their sequences; department
 * exceptions in TFPCTF; importing and duplicating configurations between regimes; and the
 * FPEXCECAOCTB preference. Setup rows are written straight to the tables, and results are checked
 * through the answers or by querying the tables. Each test uses its own code range, so rows left
 * by one test do not match another's queries.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class IntegracaoContabilSPTest {

    @Test
    void accountingConfigurationIsSavedAndRead() throws Throwable {
        update("INSERT INTO TFPFIS (CODREGFIS, DESCRICAO) VALUES (954901, 'Regime 9549')");
        update("INSERT INTO TFPGCB (CODGRUPOCTBZ, DESCRGRUPOCTBZ) VALUES (954901, 'Grupo 9549')");
        // One insert text is reused for both accounts, with :C, :N and :D bound from the name and
        // value pairs after it.
        String pla = "INSERT INTO TCBPLA (CODCTACTB, CTACTB, DESCRCTA, ATIVA, ANALITICA) VALUES (:C, :N, :D, 'S', 'S')";
        update(pla, "C", 954901, "N", "2.1.01", "D", "Salários a pagar");
        update(pla, "C", 954902, "N", "3.1.01", "D", "Despesa com salários");
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO) VALUES (954901, 'Salário 9549', 1)");

        // The lookup answers are checked only by searching their JSON text for the new
        // descriptions.
        assertTrue(service("IntegracaoContabilSP.getRegistrosFiscais", "{}").getAsJsonArray("listaRegistros").toString().contains("Regime 9549"));
        assertTrue(service("IntegracaoContabilSP.getGruposDeContabilizacao", "{}").getAsJsonArray("listaGrupos").toString().contains("Grupo 9549"));
        assertTrue(service("IntegracaoContabilSP.carregaContas", "{}").getAsJsonArray("contas").toString().contains("Despesa com salários"));
        // buscaConta takes the account's CODCTACTB as ID and returns its CTACTB number.
        assertEquals("2.1.01", service("IntegracaoContabilSP.buscaConta", "{\"ID\": 954901}").getAsJsonObject("conta").get("CTACTB").getAsString());

        // operacao insert creates the configuration. The answer carries SUCCESS, the event's
        // description and the SEQUENCIA it was given, and that sequence keys the later reads.
        JsonObject saved = service("IntegracaoContabilSP.saveCadastroConf", "{\"operacao\": \"insert\", \"configuracao\": {\"CODREGFIS\": 954901,"
                + " \"CODGRUPOCTBZ\": 954901, \"TIPCONTABIL\": \"F\", \"CODEVENTO\": 954901, \"CONTACREDITO\": 954901, \"CONTADEBITO\": 954902}}");
        assertEquals("SUCCESS", saved.get("result").getAsString(), saved.toString());
        assertEquals("Salário 9549", saved.get("DESCREVENTO").getAsString());
        String seq = saved.get("SEQUENCIA").getAsString();
        // Saving also leaves a TFPCTA row for credit account 954901.
        assertEquals(1, query("SELECT 1 FROM TFPCTA WHERE CODCTACTB = 954901").size());
        // The next sequence follows the one just used; for example, a saved 1 must be followed by
        // 2.
        assertEquals(Integer.parseInt(seq) + 1, service("IntegracaoContabilSP.getNovaSequencia", "{\"CODREGFIS\": 954901}").get("sequencia").getAsInt());

        JsonArray confs = service("IntegracaoContabilSP.getConfiguracoesContabeis", "{\"CODREGFIS\": \"954901\", \"CODGRUPOCTBZ\": \"954901\", \"jsonInfo\": {}}")
                .getAsJsonArray("configuracoesContabeis");
        assertEquals(1, confs.size());
        // The record is read by its full key of regime, group, event, sequence and type. Its debit
        // account 954902 is resolved to its TCBPLA description.
        JsonObject cadastro = service("IntegracaoContabilSP.getCadastroConfiguracaoContabil", "{\"CODREGFIS\": \"954901\", \"CODGRUPOCTBZ\": \"954901\","
                + " \"CODEVENTO\": \"954901\", \"SEQUENCIA\": \"" + seq + "\", \"TIPCONTABIL\": \"F\"}").getAsJsonArray("cadastroConfiguracaoContabil").get(0).getAsJsonObject();
        assertEquals("Despesa com salários", cadastro.get("DESCRCTADEBITO").getAsString());
    }

    @Test
    void sequenceWithoutFiscalRegistryGetsTheErrorAnswer() throws Throwable {
        // With no CODREGFIS the call returns the error answer instead of a sequence.
        JsonObject answer = service("IntegracaoContabilSP.getNovaSequencia", "{}");
        assertTrue(answer.get("error").getAsBoolean());
        assertTrue(answer.get("errorMsg").getAsString().startsWith("#Falha# ao gerar sequ"));
    }

    @Test
    void configurationIsImportedDuplicatedAndCompletedForTheEvents() throws Throwable {
        // Regime 995801 gets one configuration (event 995801, sequence 1) and one department
        // exception for it, and regime 995802 starts with none, so it can be the import target.
        update("INSERT INTO TFPFIS (CODREGFIS, DESCRICAO) VALUES (995801, 'Regime 9958')");
        update("INSERT INTO TFPFIS (CODREGFIS, DESCRICAO) VALUES (995802, 'Regime 9958 B')");
        update("INSERT INTO TFPGCB (CODGRUPOCTBZ, DESCRGRUPOCTBZ) VALUES (995801, 'Grupo 9958')");
        update("INSERT INTO TFPDEP (CODDEP, DESCRDEP, ANALITICO) VALUES (9958, 'Dep 9958', 'S')");
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO) VALUES (995801, 'Salário 9958', 1)");
        update("INSERT INTO TFPCTB (CODREGFIS, CODEVENTO, SEQUENCIA, TIPCONTABIL, CONTACREDITO, CONTADEBITO, CODGRUPOCTBZ) VALUES (995801, 995801, 1, 'F', 954901, 954902, 995801)");
        update("INSERT INTO TFPCTF (CODREGFIS, SEQUENCIA, TIPCONTABIL, TIPFOLHA, CODDEP, CODGRUPOCTBZ, CONTACREDITO) VALUES (995801, 1, 'F', 'F', 9958, 995801, 954902)");
        String ctb = "SELECT 1 FROM TFPCTB WHERE CODREGFIS = :R AND CODEVENTO = :E";

        // Asked on behalf of 995802, the list offers 995801 as a regime that has configurations.
        assertTrue(service("IntegracaoContabilSP.getRegistrosFiscaisQuePossuemConfiguracaoContabil", "{\"CODREGFIS\": \"995802\"}").getAsJsonArray("listaRegistros")
                .toString().contains("{\"CODREGFIS\":995801,\"DESCRICAO\":\"Regime 9958\"}"));
        // Lists the configurations of 995801 that can be copied to the selected 995802; exactly
        // one exists.
        JsonArray todas = service("IntegracaoContabilSP.getAllConfiguracoesContabeis", "{\"CODREGFIS\": \"995801\", \"CODREGFISSELECIONADO\": \"995802\", \"jsonInfo\": {}}")
                .getAsJsonArray("configuracoesContabeis");
        assertEquals(1, todas.size(), todas.toString());
        assertEquals("Salário 9958", todas.get(0).getAsJsonObject().get("DESCREVENTO").getAsString());
        // The selected configuration is identified by regime, sequence, type and group, and it is
        // copied into regime 995802.
        JsonObject importado = service("IntegracaoContabilSP.importConfiguracoesContabeis", "{\"CODREGFIS\": \"995802\", \"selectedConfs\": "
                + "[{\"CODREGFIS\": \"995801\", \"SEQUENCIA\": \"1\", \"TIPCONTABIL\": \"F\", \"CODGRUPOCTBZ\": \"995801\"}]}");
        assertEquals("SUCCESS", importado.get("result").getAsString(), importado.toString());
        assertEquals(1, query(ctb, "R", 995802, "E", 995801).size());
        // Copies event 995801's configuration to regime 995803, which has no TFPFIS row, and the
        // copy is still written.
        service("IntegracaoContabilSP.duplicaConfiguracaoContabil", "{\"CODEVENTOORIGEM\": 995801, \"CODEVENTODESTINO\": 995801, \"CODGRUPOCTBZORIGEM\": 995801,"
                + " \"CODGRUPOCTBZDESTINO\": 995801, \"CODREGFISORIGEM\": 995801, \"CODREGFISDESTINO\": 995803, \"TIPCONTABIL\": [\"F\"], \"ACAOCOPIA\": \"C\"}");
        assertEquals(1, query(ctb, "R", 995803, "E", 995801).size());

        // Departments come as data/value pairs with the code as a string.
        assertTrue(service("IntegracaoContabilSP.getOpcoes", "{}").getAsJsonArray("deps").toString().contains("{\"data\":\"9958\",\"value\":\"Dep 9958\"}"));
        // The exception is deleted by its full key, leaving no TFPCTF row for the regime.
        service("IntegracaoContabilSP.excluirExc", "{\"CODREGFIS\": \"995801\", \"SEQUENCIA\": \"1\", \"TIPCONTABIL\": \"F\", \"TIPFOLHA\": \"F\", \"CODDEP\": \"9958\", \"CODGRUPOCTBZ\": \"995801\"}");
        assertEquals(0, query("SELECT 1 FROM TFPCTF WHERE CODREGFIS = 995801").size());

        // The event row is flagged for accounting integration and holiday provision. The finally
        // block turns the flag off even when the call fails, because the row stays in the
        // database.
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, INTEGRACTB, PROVIFERIAS) VALUES (995802, 'Férias 9958', 1, 'S', 'S')");
        try {
            assertEquals("SUCCESS", service("IntegracaoContabilSP.atualizaEventos", "{}").get("result").getAsString());
        } finally {
            update("UPDATE TFPEVE SET INTEGRACTB = 'N' WHERE CODEVENTO = 995802");
        }
        // Expects two configurations for the new event in group 995801, with types N and F.
        assertEquals(2, query(ctb + " AND CODGRUPOCTBZ = 995801 AND TIPCONTABIL IN ('N', 'F')", "R", 995801, "E", 995802).size());
    }

    @Test
    void duplicatedRowsGetFreeSequencesAndOnlyTheirOwnExceptions() throws Throwable {
        // Regime 964701 has events 964701 (sequence 1, exception for department 9647) and 964702
        // (sequence 2, exception for 9648). Target 964702 already uses sequence 1.
        update("INSERT INTO TFPDEP (CODDEP, DESCRDEP, ANALITICO) VALUES (9647, 'Dep 9647', 'S'), (9648, 'Dep 9648', 'S')");
        update("INSERT INTO TFPCTB (CODREGFIS, CODEVENTO, SEQUENCIA, TIPCONTABIL, CONTACREDITO, CODGRUPOCTBZ) VALUES "
                + "(964701, 964701, 1, 'F', 1, 964701), (964701, 964702, 2, 'F', 1, 964701), (964702, 964703, 1, 'F', 1, 964701)");
        update("INSERT INTO TFPCTF (CODREGFIS, SEQUENCIA, TIPCONTABIL, TIPFOLHA, CODDEP, CODGRUPOCTBZ, CONTACREDITO) VALUES "
                + "(964701, 1, 'F', 'F', 9647, 964701, 2), (964701, 2, 'F', 'F', 9648, 964701, 2)");
        // Copying event 964701 to regime 964702 cannot reuse the taken sequence 1, so the copy
        // gets another one, and the regime ends with two distinct sequences.
        service("IntegracaoContabilSP.duplicaConfiguracaoContabil", "{\"CODEVENTOORIGEM\": 964701, \"CODEVENTODESTINO\": 964701, \"CODGRUPOCTBZORIGEM\": 964701,"
                + " \"CODGRUPOCTBZDESTINO\": 964701, \"CODREGFISORIGEM\": 964701, \"CODREGFISDESTINO\": 964702, \"TIPCONTABIL\": [\"F\"], \"ACAOCOPIA\": \"C\"}");
        assertEquals(2, query("SELECT DISTINCT SEQUENCIA FROM TFPCTB WHERE CODREGFIS = 964702").size());
        // The join ties each exception to its configuration row by regime, sequence, type and
        // group. Only exceptions that belong to the copied event are counted.
        List<Map<String, Object>> excecoes = query("SELECT CTF.CODDEP FROM TFPCTF CTF INNER JOIN TFPCTB CTB ON CTB.CODREGFIS = CTF.CODREGFIS"
                + " AND CTB.SEQUENCIA = CTF.SEQUENCIA AND CTB.TIPCONTABIL = CTF.TIPCONTABIL AND CTB.CODGRUPOCTBZ = CTF.CODGRUPOCTBZ"
                + " WHERE CTF.CODREGFIS = 964702 AND CTB.CODEVENTO = 964701");
        // Only the exception of sequence 1 (department 9647) is copied, not the 9648 exception of
        // the other event.
        assertEquals(1, excecoes.size(), excecoes.toString());
        assertEquals("9647", excecoes.get(0).get("CODDEP").toString());
    }

    @Test
    void departmentExceptionIsAddedAndChanged() throws Throwable {
        update("INSERT INTO TFPDEP (CODDEP, DESCRDEP, ANALITICO) VALUES (9881, 'Dep 9881', 'S')");
        // The shared key of the exception, reused by the add and the edit.
        String chave = "\"CODREGFIS\": \"988101\", \"SEQUENCIA\": \"1\", \"TIPCONTABIL\": \"F\", \"CODGRUPOCTBZ\": \"988101\", \"CODDEP\": \"9881\"";
        // operacao adicao inserts the exception, and the answer reports it as I.
        JsonObject incluida = service("IntegracaoContabilSP.alterExc", "{" + chave + ", \"operacao\": \"adicao\", \"TIPFOLHA\": \"N\", \"CONTACREDITO\": \"988101\"}");
        assertEquals("I", incluida.get("operacao").getAsString(), incluida.toString());
        // operacao edicao finds the row through OLDTIPFOLHA and OLDCODDEP, changes the payroll
        // type and credit account, and reports A. It also returns the updated exceptions with the
        // department's description.
        JsonObject alterada = service("IntegracaoContabilSP.alterExc", "{" + chave + ", \"operacao\": \"edicao\", \"TIPFOLHA\": \"F\", \"OLDTIPFOLHA\": \"N\","
                + " \"OLDCODDEP\": \"9881\", \"CONTACREDITO\": \"988102\"}");
        assertEquals("A", alterada.get("operacao").getAsString(), alterada.toString());
        JsonObject exc = alterada.getAsJsonArray("excs").get(0).getAsJsonObject();
        assertEquals("F", exc.get("TIPFOLHA").getAsString());
        assertEquals(988102, exc.get("CONTACREDITO").getAsInt());
        assertEquals("Dep 9881", exc.get("DESCRDEP").getAsString());
    }

    /** The exception preference is the global parameter FPEXCECAOCTB, put back as it was after the test. */
    @Test
    void exceptionPreferenceIsReadFromTheParameter() throws Throwable {
        // Keeps the parameter's earlier value, if any, so that the finally block can put it back.
        List<Map<String, Object>> antes = query("SELECT INTEIRO FROM TSIPAR WHERE CHAVE = 'FPEXCECAOCTB' AND CODUSU = 0");
        // MERGE with KEY (CHAVE, CODUSU) inserts the global row (CODUSU 0) or overwrites it.
        update("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('FPEXCECAOCTB', 0, 'I', 1)");
        try {
            assertEquals("1", service("IntegracaoContabilSP.getPreferenciaExcecao", "{}").getAsJsonArray("inteiro").get(0).getAsJsonObject().get("INTEIRO").getAsString());
        } finally {
            // A row that did not exist before is deleted; otherwise its old INTEIRO is written
            // back.
            if (antes.isEmpty()) {
                update("DELETE FROM TSIPAR WHERE CHAVE = 'FPEXCECAOCTB' AND CODUSU = 0");
            } else {
                update("UPDATE TSIPAR SET INTEIRO = :I WHERE CHAVE = 'FPEXCECAOCTB' AND CODUSU = 0", "I", antes.get(0).get("INTEIRO"));
            }
        }
    }
}
