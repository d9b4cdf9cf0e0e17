/*
 * Runs the vacation settlement job over two employees who differ only in the length of a leave of
 * absence, then checks each one's acquisition period in TFPFER. A helper builds each case under
 * one company code, which is also reused as the history code and the occurrence number.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.job;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class QuitacaoFeriasJobTest {

    /**
     * Turns year-month-day text into a Timestamp at midnight.
     */
    private static Timestamp dia(String data) {
        return Timestamp.valueOf(data + " 00:00:00");
    }

    private static List<Map<String, Object>> periodo(int codEmp) throws Exception {
        return query("SELECT PERQUITADO, NUMDIASFER FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = 1 AND DTINIAQUI = :INI",
                "CODEMP", codEmp, "INI", dia("2024-01-01"));
    }

    private static void funcionarioComAfastamento(int codEmp, String fimAfastamento) throws Exception {
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM) VALUES (:CODEMP, 1, 'Afastado', :DTADM)", "CODEMP", codEmp, "DTADM", dia("2023-01-01"));
        // The history entry marks a leave, with AFASTAMENTO A and QFERAFART133 S.
        update("INSERT INTO TFPHIS (CODHISTOCOR, DESCRHISTOCOR, AFASTAMENTO, QFERAFART133) VALUES (:COD, 'Auxilio doenca', 'A', 'S')", "COD", codEmp);
        update("INSERT INTO TFPOCO (CODEMP, CODFUNC, NUOCOR, CODHISTOCOR, DTINICOCOR, DTFINALOCOR, RECORRENTE) VALUES (:CODEMP, 1, :NUOCOR, :COD, :INI, :FIM, 'N')",
                "CODEMP", codEmp, "NUOCOR", codEmp, "COD", codEmp, "INI", dia("2024-02-01"), "FIM", dia(fimAfastamento));
        // The acquisition period spans the whole year in which the leave falls and carries 30
        // vacation days.
        update("INSERT INTO TFPFER (CODEMP, CODFUNC, DTINIAQUI, DTFINAQUI, SEQUENCIA, NUMDIASFER) VALUES (:CODEMP, 1, :INI, :FIM, 1, 30)",
                "CODEMP", codEmp, "INI", dia("2024-01-01"), "FIM", dia("2024-12-31"));
    }

    @Test
    void periodWithMoreThanSixMonthsAwayIsSettledAndAShortAbsenceIsNot() throws Throwable {
        // Both leaves start one month into the period. The first lasts about nine months and the
        // second about one month.
        funcionarioComAfastamento(9120, "2024-10-31");
        funcionarioComAfastamento(9771, "2024-03-01");

        assertEquals("1", job("QuitacaoFeriasJob").get("status").getAsString());

        // The long leave settles the period: PERQUITADO becomes S and its vacation days drop to 0.
        assertEquals("S", periodo(9120).get(0).get("PERQUITADO"));
        assertEquals(0, ((Number) periodo(9120).get(0).get("NUMDIASFER")).intValue());
        // The one-month leave leaves the 30 days in place.
        assertEquals(30, ((Number) periodo(9771).get(0).get("NUMDIASFER")).intValue());
    }
}
