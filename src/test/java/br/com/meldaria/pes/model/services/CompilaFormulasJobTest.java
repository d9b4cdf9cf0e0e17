package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.meldaria.ws.Start;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CompilaFormulasJobTest {

    @Test
    void scheduleConfigSetsUpTheGeneralPackageAndCopiesCustomerFormulas() throws Throwable {
        // MELDARIA 'N' is the kind the job is expected to copy. After the job, the row should turn
        // up in TFPNEWFORM with CODFORM 9280 as PSEUDOCODFORM and PKG 0.
        update("INSERT INTO TFPFOR (CODFORM, DESCRFORM, FORMULA, MELDARIA) VALUES (9280, 'Formula 9280', 'return 1;', 'N')");
        // The copy runs only into a table that no earlier copy has filled.
        boolean vazia = query("SELECT PSEUDOCODFORM FROM TFPNEWFORM").isEmpty();

        try {
            JsonObject answer = JsonParser.parseString(Start.execute("job", "CompilaFormulasJob", "getScheduleConfig")).getAsJsonObject();
            assertEquals("1", answer.get("status").getAsString());

            // Package 0 must exist as SNK-GERAL after the call, whether or not the copy ran.
            assertEquals("SNK-GERAL", query("SELECT DESCRPKG FROM TFPPKGFORM WHERE CODPKG = 0").get(0).get("DESCRPKG"));
            // The copy is checked only when TFPNEWFORM was empty before the call. Rows left by
            // earlier copies would stop it from running.
            if (vazia) {
                List<Map<String, Object>> copia = query("SELECT DESCRFORM, PKG FROM TFPNEWFORM WHERE PSEUDOCODFORM = 9280");
                assertEquals("Formula 9280", copia.get(0).get("DESCRFORM"));
                assertEquals(0, ((Number) copia.get(0).get("PKG")).intValue());
            }
        } finally {
            // the copies (package 0, no DTALTER) would be listed by FormulaSP.getAllFormulas in other tests: the table
            // goes back to empty, as it was
            if (vazia) {
                update("DELETE FROM TFPNEWFORM");
            }
            update("DELETE FROM TFPFOR WHERE CODFORM = 9280");
        }
    }
}
