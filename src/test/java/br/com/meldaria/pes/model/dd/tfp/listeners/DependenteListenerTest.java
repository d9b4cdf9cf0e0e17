/*
 * Builds a company, role, history code and employee, saves two dependants through the start's save
 * action, and reads back the counters the dependant listener keeps on the TFPFUN row. The
 * FPHISTLOTACAO setting in TSIPAR is replaced only while the saves run. The finally block restores
 * it from the rows read before, so a failed save still leaves the earlier setting in place.
 */
package br.com.meldaria.pes.model.dd.tfp.listeners;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.run;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DependenteListenerTest {

    /**
     * JSON for one dependant of employee 1 of company 9205. Only the sequence (and the name built
     * from it) and the family-allowance end date vary. Each dependant is an income-tax dependant
     * with the same limit.
     */
    private static String dependente(int sequencia, String limiteSalFam) {
        return "{\"CODEMP\": 9205, \"CODFUNC\": 1, \"SEQUENCIA\": " + sequencia + ", \"NOMEDEPEND\": \"Filho " + sequencia + "\", \"GRAUPARENTESCO\": 1,"
                + " \"DTNASC\": \"10/05/2020\", \"DEPENDIRF\": \"S\", \"DTLIMIRF\": \"10/05/2041\", \"SALFAM\": \"S\", \"DTLIMSALFAM\": \"" + limiteSalFam + "\","
                + " \"SEMATESTADO\": \"N\"}";
    }

    @Test
    void savedDependantsAreCountedOnTheEmployee() throws Throwable {
        // The company's reference month is March 2031, and the allowance end dates below are
        // compared with it.
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, REFERENCIA) VALUES (9205, 'S', DATE '2031-03-01')");
        update("INSERT INTO TFPCAR (CODCARGO, DESCRCARGO) VALUES (9205, 'AUXILIAR 9205')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, PIS, CODCARGO, SITUACAO, VINCULO, DTADM)"
                + " VALUES (9205, 1, 'Ana 9205', '12345678919', 9205, 1, 10, DATE '2030-01-02')");
        update("INSERT INTO TFPHIS (CODHISTOCOR, DESCRHISTOCOR) VALUES (9205, 'MUDANCA DE CARGO 9205')");
        // the employee's update checks the user's role-change history code: set it here and put back what was there
        List<Map<String, Object>> antes = query("SELECT * FROM TSIPAR WHERE CHAVE = 'FPHISTLOTACAO'");
        update("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('FPHISTLOTACAO', 0, 'I', 9205)");
        try {
            assertEquals("1", run("save", "Dependente", dependente(1, "10/05/2034")).get("status").getAsString());
            // the second one's family allowance ended before the reference month
            assertEquals("1", run("save", "Dependente", dependente(2, "31/12/2030")).get("status").getAsString());
        } finally {
            // Deletes whatever the MERGE left, then reinserts each row captured before; when none
            // existed, the key simply stays absent.
            update("DELETE FROM TSIPAR WHERE CHAVE = 'FPHISTLOTACAO'");
            for (Map<String, Object> p : antes) {
                update("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO, INTEIRO) VALUES (:C, :U, :T, :X, :I)",
                        "C", p.get("CHAVE"), "U", p.get("CODUSU"), "T", p.get("TIPO"), "X", p.get("TEXTO"), "I", p.get("INTEIRO"));
            }
        }
        // Expected counts: both dependants have DEPENDIRF S, giving 2; only the first allowance
        // end (10/05/2034) falls after the reference 2031-03-01, while 31/12/2030 is before it,
        // giving 1.
        Map<String, Object> funcionario = query("SELECT DEPENDIRF, DEPENDSALFAM FROM TFPFUN WHERE CODEMP = 9205 AND CODFUNC = 1").get(0);
        assertEquals(2, ((Number) funcionario.get("DEPENDIRF")).intValue());
        assertEquals(1, ((Number) funcionario.get("DEPENDSALFAM")).intValue());
    }
}
