/*
 * Changes an employee's base salary from 1000 to 1500 through the start's save action. It then
 * checks the stored value and the single client event the save returns for registering an
 * occurrence. The job-change history code is merged into TSIPAR for user 0 and removed in the
 * finally block.
 */
package br.com.meldaria.pes.model.dd.tfp.listeners;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.run;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class FuncionarioListenerTest {

    @Test
    void salaryChangeThroughTheFormIsStoredAndReportedToTheScreen() throws Throwable {
        // the user's setting: the history code of a job change
        update("INSERT INTO TFPHIS (CODHISTOCOR, DESCRHISTOCOR) VALUES (94311, 'Mudanca de cargo')");
        update("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('com.cod.hist.ocorrencia.mudanca.cargo', 0, 'I', 94311)");
        update("INSERT INTO TFPCAR (CODCARGO, DESCRCARGO) VALUES (94311, 'Analista')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM, SALBASE, CODCARGO, PIS, CPF)"
                + " VALUES (94311, 1, 'ANA', DATE '2026-01-02', 1000, 94311, '12345678919', '52998224725')");
        try {
            JsonObject answer = run("save", "Funcionario", "{\"CODEMP\": 94311, \"CODFUNC\": 1, \"SALBASE\": 1500}");
            // clientEvents must be exactly this one-element array; String.valueOf turns an absent
            // member into the text null, so a missing event fails here too.
            assertEquals("[\"br.com.meldaria.mgepes.pessoal.registroDeOcorrencia\"]", String.valueOf(answer.get("clientEvents")), answer.toString());
            // compareTo ignores scale, so 1500 and a stored 1500.00 count as equal.
            assertEquals(0, new BigDecimal("1500").compareTo((BigDecimal) query("SELECT SALBASE FROM TFPFUN WHERE CODEMP = 94311").get(0).get("SALBASE")));
        } finally {
            // Only the setting is removed; the employee, role and history rows stay.
            update("DELETE FROM TSIPAR WHERE CHAVE = 'com.cod.hist.ocorrencia.mudanca.cargo'");
        }
    }
}
