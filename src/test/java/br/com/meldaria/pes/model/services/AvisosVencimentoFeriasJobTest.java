/*
 * Seeds one company, department and employee with a vacation period whose limit lands on the 15th
 * of the current month. It then runs the vacation-limit warning job and checks that exactly one
 * type A timeline entry was written to TFPDPT for that employee, with the limit date in its text.
 * FPDTLIMFERIAS is set to 30 for the run and back to 0 afterwards, whether or not the job
 * succeeds.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.job;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AvisosVencimentoFeriasJobTest {

    @Test
    void employeeWhoseVacationLimitFallsThisMonthIsWarnedOnTheTimeline() throws Throwable {
        // MERGE keyed on CHAVE and CODUSU overwrites an existing row for user 0 instead of adding
        // a second one, so the setup can run again.
        update("MERGE INTO TSIPAR (CHAVE, TIPO, INTEIRO, CODUSU) KEY (CHAVE, CODUSU) VALUES ('FPDTLIMFERIAS', 'I', 30, 0)");
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9290, 'Empresa Ferias')");
        update("INSERT INTO TFPDEP (CODDEP, DESCRDEP) VALUES (9290, 'Depto 9290')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM, SITUACAO, VINCULO, CODDEP) VALUES (9290, 1, 'Caio Vence', DATE '2020-01-02', 1, 10, 9290)");
        // The limit (end of the acquisition period plus 12 months, less 30 days) falls on the 15th of this month.
        LocalDate fim = LocalDate.now().withDayOfMonth(15).plusDays(30).minusMonths(12);
        // The acquisition period is one full year ending on fim, so it starts on the day after fim
        // less one year.
        update("INSERT INTO TFPFER (CODEMP, CODFUNC, DTINIAQUI, SEQUENCIA, DTFINAQUI, NUMDIASFER, ATUALFERGOZ) VALUES (9290, 1, :INI, 1, :FIM, 30, 'N')",
                "INI", Date.valueOf(fim.minusYears(1).plusDays(1)), "FIM", Date.valueOf(fim));

        // The finally block puts the parameter back to 0 even when the status assertion fails, so
        // tests run later see the default.
        try {
            assertEquals("1", job("AvisosVencimentoFeriasJob").get("status").getAsString());
        } finally {
            update("UPDATE TSIPAR SET INTEIRO = 0 WHERE CHAVE = 'FPDTLIMFERIAS'");
        }
        List<Map<String, Object>> avisos = query("SELECT TITULO, DESCRICAO FROM TFPDPT WHERE TIPO = 'A' AND PKS = 'CODEMP:9290|CODFUNC:1'");
        assertEquals(1, avisos.size(), avisos.toString());
        assertEquals("*Aviso* Extrapolando limite para gozo de férias - Caio Vence", avisos.get(0).get("TITULO"));
        // The limit computed above must appear as dd/MM/yyyy; %02d pads day and month to two
        // digits.
        assertTrue(((String) avisos.get(0).get("DESCRICAO")).contains(String.format("%02d/%02d/%d", 15, LocalDate.now().getMonthValue(), LocalDate.now().getYear())));
    }
}
