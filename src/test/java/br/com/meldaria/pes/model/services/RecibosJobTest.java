/*
 * Runs RecibosJob against a temporary folder tree. A source folder named after an employee's CPF
 * holds one PDF and one text file, and two TSIPAR parameters point the job at the source and base
 * folders. The job then runs twice. The test expects a single TFPRECFUN row, for the PDF only, and
 * a copy of it under base/recibos in a folder with the same CPF name, so the second run must not
 * record the file again.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.job;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecibosJobTest {

    /**
     * JUnit creates this folder before each test and removes it afterwards, so the paths written
     * into the parameters refer only to this test's files.
     */
    @TempDir
    Path pastas;

    /**
     * Deletes before inserting, so the key holds exactly one row whatever an earlier run left
     * behind.
     */
    private static void parametro(String chave, String texto) throws Exception {
        update("DELETE FROM TSIPAR WHERE CHAVE = :CHAVE", "CHAVE", chave);
        update("INSERT INTO TSIPAR (CHAVE, TIPO, TEXTO, CODUSU) VALUES (:CHAVE, 'T', :TEXTO, 0)", "CHAVE", chave, "TEXTO", texto);
    }

    @Test
    void payslipOfTheEmployeeFolderIsStoredOnceAndCopied() throws Throwable {
        // The subfolder name carries the CPF that is matched against TFPFUN.CPF of the employee
        // inserted below.
        Path origem = Files.createDirectories(pastas.resolve("origem").resolve("CPF - 91100000011"));
        Path base = Files.createDirectories(pastas.resolve("base"));
        Files.write(origem.resolve("holerite_2026_11.pdf"), "%PDF-1.4".getBytes(StandardCharsets.US_ASCII));
        Files.write(origem.resolve("leia-me.txt"), "x".getBytes(StandardCharsets.US_ASCII));
        parametro("FPRECIBOSRH", pastas.resolve("origem").toString());
        parametro("FREPBASEFOLDER", base.toString());
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CPF) VALUES (9110, 1, 'Ana Recibo', '91100000011')");

        // The first run must report status 1; the second run's answer is not checked, only its
        // effect on the stored rows.
        assertEquals("1", job("RecibosJob").get("status").getAsString());
        job("RecibosJob");

        assertEquals(1, query("SELECT NMARQUIVO FROM TFPRECFUN WHERE CPF = :CPF", "CPF", "91100000011").size());
        assertEquals("holerite_2026_11.pdf", query("SELECT NMARQUIVO FROM TFPRECFUN WHERE CPF = :CPF", "CPF", "91100000011").get(0).get("NMARQUIVO"));
        assertTrue(Files.exists(base.resolve("recibos").resolve("CPF - 91100000011").resolve("holerite_2026_11.pdf")));
    }
}
