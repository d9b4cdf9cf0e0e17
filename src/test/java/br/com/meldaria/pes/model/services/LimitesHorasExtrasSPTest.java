/*
 * Exercises the overtime-limit service: it creates tables, their compositions and their hour
 * bands, lists them, rejects a table without a description and deletes rows. It also saves bands
 * in batches where one band fails. tabela finds a table by NULIMITEHR in the getAll list and
 * returns null when the table is absent, which is how deletions and rejected inserts are checked.
 * limite calls a method and fails the test only on an error flag that is true. A table must exist
 * before its compositions, and a composition before its bands, so each test inserts in that order
 * under its own NULIMITEHR numbers.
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
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class LimitesHorasExtrasSPTest {

    /**
     * Scans the whole "Tabelas" list and returns the first entry with the given NULIMITEHR, or
     * null. It also fails the test if getAll itself reports an error.
     */
    private static JsonObject tabela(int nuLimite) throws Throwable {
        JsonObject answer = service("LimitesHorasExtrasSP.getAll", "{}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        for (JsonElement e : answer.getAsJsonArray("Tabelas")) {
            if (e.getAsJsonObject().get("NULIMITEHR").getAsInt() == nuLimite) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    void newLimitTableGetsItsDefaultCompositionAndIsDeleted() throws Throwable {
        // EHINCLUSAO true asks for an insert of table 9101 rather than an update.
        JsonObject saved = service("LimitesHorasExtrasSP.insUpdLimiteHorasExtras",
                "{\"NULIMITEHR\": 9101, \"DESCRLIMITEHR\": \"Limite semanal\", \"TIPOLIMITE\": 2, \"USAHORADIARIA\": \"S\", \"EHINCLUSAO\": true}");
        assertFalse(saved.get("error").getAsBoolean(), saved.toString());
        assertEquals("Limite semanal", tabela(9101).get("DESCRLIMITEHR").getAsString());

        // No composition was sent for 9101, yet getAllComposicao returns one entry named HORA
        // EXTRA, so the insert itself creates that composition.
        JsonArray composicoes = service("LimitesHorasExtrasSP.getAllComposicao", "{\"NULIMITEHR\": 9101}").getAsJsonArray("Composicoes");
        assertEquals(1, composicoes.size());
        assertEquals("HORA EXTRA", composicoes.get(0).getAsJsonObject().get("DESCRCOMPHR").getAsString());

        // After the delete, tabela returns null, which shows the row is gone from the getAll
        // listing.
        assertFalse(service("LimitesHorasExtrasSP.delLimiteHorasExtras", "{\"NULIMITEHR\": 9101}").get("error").getAsBoolean());
        assertNull(tabela(9101));
    }

    @Test
    void limitTableWithoutDescriptionGetsTheErrorAnswer() throws Throwable {
        // DESCRLIMITEHR is left out, so the answer carries error true and the message below, and
        // table 9102 is not stored.
        JsonObject answer = service("LimitesHorasExtrasSP.insUpdLimiteHorasExtras", "{\"NULIMITEHR\": 9102, \"TIPOLIMITE\": 2}");
        assertTrue(answer.get("error").getAsBoolean());
        assertEquals("DESCRLIMITEHR não informado.", answer.get("exceptionMsg").getAsString());
        assertNull(tabela(9102));
    }

    /**
     * Unlike tabela, this accepts answers that have no "error" field at all; only an error flag
     * set to true fails the test.
     */
    private static JsonObject limite(String method, String json) throws Throwable {
        JsonObject answer = service("LimitesHorasExtrasSP." + method, json);
        assertFalse(answer.has("error") && answer.get("error").getAsBoolean(), answer.toString());
        return answer;
    }

    @Test
    void compositionsAndBandsAreSavedListedAndDeleted() throws Throwable {
        // Event 993101 is inserted directly so that a band can refer to it through CODEVENTO and
        // the band listing can show its description.
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, INDICE, ACUMULADOR, ATIVO, TIPEVENTO, UNIDADE, FOLHA, FERIAS, RESCISAO, DECTERC, SEMANAL,"
                + " ADIANTAMENTO, PENSAO, RESILICAO, COMPLEMENTORESC, COMPLEMENTAR) VALUES (993101, 'HE 50 9931', 50, 'N', 'S', 1, 'H', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N')");
        assertTrue(limite("getEventos", "{\"jsonInfo\": {}}").getAsJsonArray("eventos").toString().contains("HE 50 9931"));

        // Table 9932 has TIPOLIMITE 1 and is checked only in the getTabelasHoras listing.
        limite("insUpdLimiteHorasExtras", "{\"NULIMITEHR\": 9932, \"DESCRLIMITEHR\": \"Tabela horas 9932\", \"TIPOLIMITE\": 1, \"EHINCLUSAO\": true}");
        limite("insUpdComposicao", "{\"NULIMITEHR\": 9932, \"NUCOMPHR\": 1, \"DESCRCOMPHR\": \"EXTRA\", \"EXTRA\": \"S\"}");
        limite("insUpdLimite", "{\"NULIMITEHR\": 9932, \"NUCOMPHR\": 1, \"FAIXAHR\": 200, \"SEQUENCIAL\": 1, \"AGRUPAMENTO\": 1}");
        assertTrue(limite("getTabelasHoras", "{\"jsonInfo\": {}}").getAsJsonArray("tabelas").toString().contains("Tabela horas 9932"));

        limite("insUpdLimiteHorasExtras", "{\"NULIMITEHR\": 9931, \"DESCRLIMITEHR\": \"Limite 9931\", \"TIPOLIMITE\": 2, \"EHINCLUSAO\": true}");
        limite("insUpdComposicao", "{\"NULIMITEHR\": 9931, \"NUCOMPHR\": 2, \"DESCRCOMPHR\": \"NOTURNA\", \"EXTRANOT\": \"S\"}");
        // FAIXAHR is sent as the number 200 here but as "04:00" in the batch below, and both bands
        // are listed back.
        limite("insUpdLimite", "{\"NULIMITEHR\": 9931, \"NUCOMPHR\": 2, \"FAIXAHR\": 200, \"SEQUENCIAL\": 1, \"AGRUPAMENTO\": 1, \"PERCACRESCBH\": 50, \"CODEVENTO\": 993101}");
        // INCLUSAOFAIXA true marks this batch band as new, so it is added as sequence 2 of
        // composition 2.
        limite("insUpdLimites", "{\"FAIXAS\": [{\"NULIMITEHR\": 9931, \"NUCOMPHR\": 2, \"FAIXAHR\": \"04:00\", \"SEQUENCIAL\": 2, \"AGRUPAMENTO\": 1, \"PERCACRESCBH\": 100, \"INCLUSAOFAIXA\": true}]}");
        JsonArray faixas = limite("getAllFaixaLimite", "{\"NULIMITEHR\": 9931, \"NUCOMPHR\": 2}").getAsJsonArray("Limites");
        assertEquals(2, faixas.size(), faixas.toString());
        // The checks expect the sequence-1 band, which carries event 993101 and its description in
        // DESCREVENTO, first and the "04:00" band second.
        assertEquals("HE 50 9931", faixas.get(0).getAsJsonObject().get("DESCREVENTO").getAsString());
        assertEquals("04:00", faixas.get(1).getAsJsonObject().get("FAIXAHR").getAsString());
        // Two compositions are expected for 9931: the one the insert created plus NOTURNA.
        JsonArray composicoes = limite("getAllComposicaoAndFaixas", "{\"NULIMITEHR\": 9931, \"TIPOLIMITE\": 2}").getAsJsonArray("Composicoes");
        assertEquals(2, composicoes.size());

        // A band is deleted by table, composition, time and sequence, so one band of 9931 remains
        // in TFPHFX.
        limite("delLimite", "{\"NULIMITEHR\": 9931, \"NUCOMPHR\": 2, \"FAIXAHR\": \"04:00\", \"SEQUENCIAL\": 2}");
        assertEquals(1, query("SELECT 1 FROM TFPHFX WHERE NULIMITEHR = 9931").size());
        // Deleting composition 2 also removes its last band, leaving no TFPHFX rows. One TFPHCP
        // row of 9931 survives.
        limite("delComposicao", "{\"NULIMITEHR\": 9931, \"NUCOMPHR\": 2}");
        assertEquals(0, query("SELECT 1 FROM TFPHFX WHERE NULIMITEHR = 9931").size());
        assertEquals(1, query("SELECT 1 FROM TFPHCP WHERE NULIMITEHR = 9931").size());
    }

    /** A band that fails in a batch is reported on its own: it neither turns the next band into an insert nor aborts the batch. */
    @Test
    void failedBandInABatchIsReportedAndTheOthersAreSaved() throws Throwable {
        // Sets up table 9933 with composition 1 and one stored band at 200, sequence 1, which the
        // batches below collide with.
        limite("insUpdLimiteHorasExtras", "{\"NULIMITEHR\": 9933, \"DESCRLIMITEHR\": \"Limite 9933\", \"TIPOLIMITE\": 2, \"EHINCLUSAO\": true}");
        limite("insUpdComposicao", "{\"NULIMITEHR\": 9933, \"NUCOMPHR\": 1, \"DESCRCOMPHR\": \"EXTRA\", \"EXTRA\": \"S\"}");
        limite("insUpdLimite", "{\"NULIMITEHR\": 9933, \"NUCOMPHR\": 1, \"FAIXAHR\": 200, \"SEQUENCIAL\": 1, \"AGRUPAMENTO\": 1}");
        // a new band that already exists fails; the stored band after it is still updated
        JsonObject answer = service("LimitesHorasExtrasSP.insUpdLimites", "{\"FAIXAS\": ["
                + "{\"NULIMITEHR\": 9933, \"NUCOMPHR\": 1, \"FAIXAHR\": 200, \"SEQUENCIAL\": 1, \"AGRUPAMENTO\": 1, \"INCLUSAOFAIXA\": true},"
                + "{\"NULIMITEHR\": 9933, \"NUCOMPHR\": 1, \"FAIXAHR\": 200, \"FAIXAHR_ANTIGA\": 200, \"SEQUENCIAL\": 1, \"AGRUPAMENTO\": 1, \"PERCACRESCBH\": 75, \"INCLUSAOFAIXA\": false}]}");
        // The first batch band repeats the stored key as a new band and is the single entry in
        // "erros". The second band is an update, matched through FAIXAHR_ANTIGA, whose
        // PERCACRESCBH 75 is still written.
        assertEquals(1, answer.getAsJsonArray("erros").size(), answer.toString());
        // The rows print as a list of maps, so exactly one band exists for 9933 and its percentage
        // is 75.
        assertEquals("[{PERCACRESCBH=75}]", query("SELECT PERCACRESCBH FROM TFPHFX WHERE NULIMITEHR = 9933").toString());
        // the same failure with the band's time in HH:mm form
        answer = service("LimitesHorasExtrasSP.insUpdLimites", "{\"FAIXAS\": ["
                + "{\"NULIMITEHR\": 9933, \"NUCOMPHR\": 1, \"FAIXAHR\": \"02:00\", \"SEQUENCIAL\": 1, \"AGRUPAMENTO\": 1, \"INCLUSAOFAIXA\": true}]}");
        // The single new band in this batch is refused and reported as the only entry in "erros".
        assertEquals(1, answer.getAsJsonArray("erros").size(), answer.toString());
    }
}
