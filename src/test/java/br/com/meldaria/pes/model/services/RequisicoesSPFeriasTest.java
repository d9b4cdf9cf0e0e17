/*
 * Checks how RequisicoesSP saves, lists and deletes vacation entitlement periods in TFPFER, and
 * how it cancels a vacation request. Setup builds company 9730 with four employees, all admitted
 * on 2021-03-01. Each test works on its own employee, 1 to 4, so the periods one test writes do
 * not show up in another. Results are read back from TFPFER, the audit table, TFPSFE and TFPREQ.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.pes.model.services.RequisicoesSPConsultasTest.item;
import static br.com.meldaria.ws.StartSupport.comoUsuario;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Vacation entitlement periods kept through RequisicoesSP, on company 9730. */
class RequisicoesSPFeriasTest {

    @BeforeAll
    static void empresa() throws Exception {
        update("INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL, NOMEFANTASIA) VALUES (9730, 'Ferias Ltda', 'Ferias')");
        update("INSERT INTO TFPEMP (CODEMP, REFERENCIA) VALUES (9730, DATE '2026-11-01')");
        // Named parameters fill F and N; every employee shares the admission date that
        // getFeriasFuncionario returns as DTADM.
        String func = "INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, DTADM) VALUES (9730, :F, :N, 1, DATE '2021-03-01')";
        update(func, "F", 1, "N", "Nina Ferias");
        update(func, "F", 2, "N", "Otto Ferias");
        update(func, "F", 3, "N", "Pia Ferias");
        update(func, "F", 4, "N", "Rita Ferias");
    }

    @Test
    void periodSavedWithFewerDaysLeavesTheRestInTheNextSequence() throws Throwable {
        comoUsuario("9730", () -> {
            // The period from 01/03/2025 to 28/02/2026 is saved with 20 days; the test expects a
            // second sequence holding the other 10, making 30 days in all.
            JsonObject answer = service("RequisicoesSP.insUpdAquisitivo", "{\"aquisitivo\": {\"CODEMP\": 9730, \"CODFUNC\": 1, \"DTINIAQUI\": \"01/03/2025\", "
                    + "\"SEQUENCIA\": 1, \"DTFINAQUI\": \"28/02/2026\", \"NUMDIASFER\": 20, \"DTSAIDA\": \"01/04/2026\"}}");
            assertFalse(answer.has("error"), answer.toString());
        });
        List<Map<String, Object>> periodos = query("SELECT SEQUENCIA, NUMDIASFER FROM TFPFER WHERE CODEMP = 9730 AND CODFUNC = 1 ORDER BY SEQUENCIA");
        assertEquals(2, periodos.size(), periodos.toString());
        assertEquals(10, ((Number) periodos.get(1).get("NUMDIASFER")).intValue());
        // The audit row records user 9730, the user the save ran under.
        assertEquals("9730", query("SELECT CODUSU FROM AUDITTFPFER WHERE CODEMP = 9730 AND CODFUNC = 1").get(0).get("CODUSU").toString());
    }

    @Test
    void periodWithoutItsDataIsRefused() throws Throwable {
        // An empty payload has no period to save and is refused with that message.
        JsonObject answer = service("RequisicoesSP.insUpdAquisitivo", "{}");
        assertTrue(answer.get("error").getAsBoolean());
        assertEquals("Nada a fazer. Aquisitivo não encontrado.", answer.get("exceptionMsg").getAsString());
    }

    @Test
    void periodsOfAnEmployeeWithTheDaysUsed() throws Throwable {
        // Twenty vacation days plus an ABONOPEC of 10 make the 30 DIASUTILIZADOS expected below.
        update("INSERT INTO TFPFER (CODEMP, CODFUNC, DTINIAQUI, SEQUENCIA, DTFINAQUI, NUMDIASFER, ABONOPEC) "
                + "VALUES (9730, 2, DATE '2024-03-01', 1, DATE '2025-02-28', 20, 10)");
        JsonObject resultado = service("RequisicoesSP.getFeriasFuncionario", "{\"codEmp\": 9730, \"codFunc\": 2}").getAsJsonObject("resultado");
        JsonArray ferias = resultado.getAsJsonArray("feriasGozadas");
        // DTINIAQUI comes back as day/month/year text, so the period is found by "01/03/2024".
        JsonObject periodo = item(ferias, "DTINIAQUI", "01/03/2024");
        assertEquals(30, periodo.get("DIASUTILIZADOS").getAsInt(), resultado.toString());
        assertEquals("A", periodo.get("STATUS").getAsString());
        // This is employee 2's only period, so it is also the latest start.
        assertEquals("01/03/2024", resultado.get("MAXDTINIAQUI").getAsString());
        assertEquals("01/03/2021", resultado.get("DTADM").getAsString());
    }

    @Test
    void periodsAreNotListedWithoutTheEmployee() throws Throwable {
        // codFunc is left out, so the listing is refused.
        JsonObject answer = service("RequisicoesSP.getFeriasFuncionario", "{\"codEmp\": 9730}");
        assertTrue(answer.get("error").getAsBoolean());
        assertEquals("Empresa/Funcionário não informado(s).", answer.get("exceptionMsg").getAsString());
    }

    @Test
    void periodIsDeletedAndAMissingOneIsReported() throws Throwable {
        update("INSERT INTO TFPFER (CODEMP, CODFUNC, DTINIAQUI, SEQUENCIA, DTFINAQUI, NUMDIASFER) VALUES (9730, 3, DATE '2025-03-01', 1, DATE '2026-02-28', 30)");
        // Key fields shared by both calls; each call appends only its own start date.
        String chave = "\"CODEMP\": 9730, \"CODFUNC\": 3, \"SEQUENCIA\": 1, \"DTINIAQUI\": ";
        JsonObject answer = service("RequisicoesSP.delAquisitivo", "{" + chave + "\"01/03/2025\"}");
        assertFalse(answer.has("error"), answer.toString());
        assertTrue(query("SELECT 1 FROM TFPFER WHERE CODEMP = 9730 AND CODFUNC = 3").isEmpty());
        // The first call already deleted the only period, and this second call names a start date
        // no row has, so it gets an error ending in "não encontrado".
        JsonObject missing = service("RequisicoesSP.delAquisitivo", "{" + chave + "\"01/03/2019\"}");
        assertTrue(missing.get("error").getAsBoolean());
        assertTrue(missing.get("exceptionMsg").getAsString().endsWith("não encontrado."), missing.toString());
    }

    @Test
    void pendingVacationRequestIsCancelledByTheDp() throws Throwable {
        update("INSERT INTO TFPFER (CODEMP, CODFUNC, DTINIAQUI, SEQUENCIA, DTFINAQUI, NUMDIASFER) VALUES (9730, 4, DATE '2024-03-01', 1, DATE '2025-02-28', 30)");
        // A vacation request with status 'P' for 10 days from 15/12/2026 against that period,
        // under ID 9730.
        update("INSERT INTO TFPSFE (NUSOLICIT, ID, CODEMP, CODFUNC, DTINIAQUI, STATUS, SEQFER, PREVINICIO, DIASSOLICITADOS, ADIANTADECTERC, DIASABONOPEC) "
                + "VALUES (1, 9730, 9730, 4, DATE '2024-03-01', 'P', 0, DATE '2026-12-15', 10, 'N', 0)");
        // The TFPREQ row points at the vacation request through ORIGEMTIPO 'V' and ORIGEMID 9730,
        // takes the next free id, and starts at status 0.
        update("INSERT INTO TFPREQ (ID, STATUS, ORIGEMID, ORIGEMTIPO, CODEMP, CODFUNC) SELECT NVL(MAX(ID), 0) + 1, 0, 9730, 'V', 9730, 4 FROM TFPREQ");
        // Runs without comoUsuario; the solicitacao fields repeat the TFPSFE row inserted above.
        JsonObject answer = service("RequisicoesSP.cancelarRequisicaoFerias", "{\"codEmp\": 9730, \"codFunc\": 4, \"solicitacao\": {\"nuSolicit\": 1, "
                + "\"dtIniAqui\": \"01/03/2024\", \"prevInicio\": \"15/12/2026\", \"diasSolicitados\": 10, \"adiantamento13\": \"N\", \"diasAbonoPec\": 0}}");
        assertFalse(answer.has("error"), answer.toString());
        // The vacation request goes from 'P' to 'C', and its TFPREQ row goes to -2 with the DP
        // cancellation note.
        assertEquals("C", query("SELECT STATUS FROM TFPSFE WHERE CODEMP = 9730 AND CODFUNC = 4").get(0).get("STATUS"));
        Map<String, Object> req = query("SELECT STATUS, OBSERVACAO FROM TFPREQ WHERE ORIGEMTIPO = 'V' AND CODEMP = 9730 AND CODFUNC = 4").get(0);
        assertEquals(-2, ((Number) req.get("STATUS")).intValue());
        assertEquals("Solicitação cancelada pelo Departamento Pessoal.", req.get("OBSERVACAO"));
    }
}
