/*
 * Tests that AtualizaEventosModeloJob puts a changed TFPEVE row back to the encrypted copy kept in
 * TFPCRIEVE. Each test inserts a changed live row and an encrypted original under the same event
 * code and the same checksum text. It then runs the job through StartSupport.job and reads the
 * live row back. Both rows are deleted in a finally block, so the fixed codes 9291 and 9292 are
 * free again even when an assertion fails.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.job;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.meldaria.pes.model.folha.FolhaEncrypter;

import java.sql.Timestamp;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AtualizaEventosModeloJobTest {

    @Test
    void changedModelEventIsRestoredFromItsEncryptedOriginal() throws Throwable {
        // The live row's description, TIPEVENTO 2 and FOLHA 'N' all differ from the original's
        // 'ORIGINAL 9291', 1 and 'S'. So the assertions below pass only if the job overwrote each
        // field.
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, FOLHA, MELDARIA, CHECKSUM) VALUES (9291, 'ALTERADO 9291', 2, 'N', 'S', 'modelo9291')");
        // the encrypted original, as the model events' copy stores it: its checksum no longer matches the changed row
        update("INSERT INTO TFPCRIEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, FOLHA, MELDARIA, CHECKSUM) VALUES (9291, :D, :T, :F, :M, :C)",
                "D", FolhaEncrypter.encrypt("ORIGINAL 9291"), "T", FolhaEncrypter.encrypt("1"), "F", FolhaEncrypter.encrypt("S"),
                "M", FolhaEncrypter.encrypt("S"), "C", FolhaEncrypter.encrypt("modelo9291"));
        // The try starts only after both inserts, so the finally block always has rows to delete.
        try {
            // The job answers with JSON, and a status of "1" is the success the test expects
            // before it looks at the data.
            assertEquals("1", job("AtualizaEventosModeloJob").get("status").getAsString());
            Map<String, Object> evento = query("SELECT DESCREVENTO, TIPEVENTO, FOLHA FROM TFPEVE WHERE CODEVENTO = 9291").get(0);
            assertEquals("ORIGINAL 9291", evento.get("DESCREVENTO"), evento.toString());
            // Going through Number keeps the check independent of the numeric Java type the query
            // returns for the column.
            assertEquals(1, ((Number) evento.get("TIPEVENTO")).intValue());
            assertEquals("S", evento.get("FOLHA"));
        } finally {
            update("DELETE FROM TFPCRIEVE WHERE CODEVENTO = 9291");
            update("DELETE FROM TFPEVE WHERE CODEVENTO = 9291");
        }
    }

    @Test
    void restoredModelEventKeepsTheAlterationDateOfItsOriginal() throws Throwable {
        // the alteration date is part of the checksum: a restored row stamped with today never matches it again
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, MELDARIA, CHECKSUM) VALUES (9292, 'ALTERADO 9292', 'S', 'modelo9292')");
        // The original's alteration date is stored encrypted as day/month/year text, just like the
        // other fields.
        update("INSERT INTO TFPCRIEVE (CODEVENTO, DESCREVENTO, DTALTER, MELDARIA, CHECKSUM) VALUES (9292, :D, :A, :M, :C)",
                "D", FolhaEncrypter.encrypt("ORIGINAL 9292"), "A", FolhaEncrypter.encrypt("02/01/2020 03:04"),
                "M", FolhaEncrypter.encrypt("S"), "C", FolhaEncrypter.encrypt("modelo9292"));
        try {
            assertEquals("1", job("AtualizaEventosModeloJob").get("status").getAsString());
            Map<String, Object> evento = query("SELECT DESCREVENTO, DTALTER FROM TFPEVE WHERE CODEVENTO = 9292").get(0);
            assertEquals("ORIGINAL 9292", evento.get("DESCREVENTO"), evento.toString());
            // Traced: "02/01/2020 03:04" read day-first gives 2 January 2020 at 03:04:00. That is
            // the original's date, not the time of the job run.
            assertEquals(Timestamp.valueOf("2020-01-02 03:04:00"), evento.get("DTALTER"), evento.toString());
        } finally {
            update("DELETE FROM TFPCRIEVE WHERE CODEVENTO = 9292");
            update("DELETE FROM TFPEVE WHERE CODEVENTO = 9292");
        }
    }
}
