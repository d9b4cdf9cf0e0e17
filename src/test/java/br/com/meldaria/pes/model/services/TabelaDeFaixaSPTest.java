/*
 * Exercises the TabelaDeFaixaSP services for band tables in TFPFAI, which hold one row per table
 * code, reference and band limit. One test copies a reference's bands forward, then checks that a
 * second copy is refused for references already filled. Another builds a table through add, edit
 * and remove calls and then walks the read, future-reference, rename, lookup and delete services.
 * The remaining tests check the missing-code error and the copy of every table's latest bands to a
 * new reference. The helper faixa asserts a non-error answer, and tabela builds the save request
 * body.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

class TabelaDeFaixaSPTest {

    /**
     * Copy request: the bands of table 9160 at 01/01/2033 go to each month from 01/02/2033 through
     * 01/03/2033, with dates as dd/MM/yyyy.
     */
    private static final String DUPLICA = "{\"answer\": {\"codTab\": 9160, \"refBase\": \"01/01/2033\", \"deReferencia\": \"01/02/2033\", \"ateReferencia\": \"01/03/2033\"}}";

    @Test
    void bandsAreCopiedToTheFollowingReferencesOnlyOnce() throws Throwable {
        Timestamp base = Timestamp.valueOf("2033-01-01 00:00:00");
        // Two bands at the base reference, with limits 2000 and 4000.
        update("INSERT INTO TFPFAI (CODTAB, TIPOTAB, REFERENCIA, LIMFAIXA, DESCRTAB, VALOR1) VALUES (9160, 'I', :REF, 2000, 'INSS 9160', 7.5)", "REF", base);
        update("INSERT INTO TFPFAI (CODTAB, TIPOTAB, REFERENCIA, LIMFAIXA, DESCRTAB, VALOR1) VALUES (9160, 'I', :REF, 4000, 'INSS 9160', 9)", "REF", base);

        JsonObject copied = service("TabelaDeFaixaSP.duplicaValores", DUPLICA);
        assertFalse(copied.get("error").getAsBoolean(), copied.toString());
        assertFalse(copied.has("errorReferencia"), copied.toString());
        assertEquals(2, query("SELECT LIMFAIXA FROM TFPFAI WHERE CODTAB = 9160 AND REFERENCIA = :REF", "REF", Timestamp.valueOf("2033-03-01 00:00:00")).size());
        // compareTo rather than equals, so a stored value such as 9.00 still matches 9 despite its
        // different scale.
        assertEquals(0, new BigDecimal("9").compareTo((BigDecimal) query("SELECT VALOR1 FROM TFPFAI WHERE CODTAB = 9160 AND REFERENCIA = :REF AND LIMFAIXA = 4000",
                "REF", Timestamp.valueOf("2033-02-01 00:00:00")).get(0).get("VALOR1")));

        // Repeating the copy finds both target months filled and names them as MM/yyyy in
        // errorReferencia; the count stays 6, that is 2 bands times 3 references.
        JsonObject again = service("TabelaDeFaixaSP.duplicaValores", DUPLICA);
        assertTrue(again.get("errorReferencia").getAsString().contains("02/2033, 03/2033"), again.toString());
        assertEquals(6, query("SELECT LIMFAIXA FROM TFPFAI WHERE CODTAB = 9160").size());
    }

    /**
     * Calls a TabelaDeFaixaSP method, fails on an error answer and returns the answer for further
     * checks.
     */
    private static JsonObject faixa(String method, String json) throws Throwable {
        JsonObject answer = service("TabelaDeFaixaSP." + method, json);
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        return answer;
    }

    /**
     * Builds the saveOrDropTabela body for table 9930 of type Z; operacao selects add, edit or
     * removal, referencia is dd/MM/yyyy, and valores is a JSON array placed as given.
     */
    private static String tabela(String operacao, String referencia, String valores) {
        return "{\"operacao\": \"" + operacao + "\", \"tabelaSelecionada\": {\"CODTAB\": 9930, \"DESCRTAB\": \"Faixa 9930\", \"REFERENCIA\": \""
                + referencia + "\", \"TIPOTAB\": \"Z\"}, \"valores\": " + valores + "}";
    }

    @Test
    void bandTableIsKeptThroughItsReferences() throws Throwable {
        // Type Z must exist in TFPTTB for the listing to show DESCRTIPOTAB 'Tabela Z'.
        update("INSERT INTO TFPTTB (TIPOTAB, DESCRTAB) VALUES ('Z', 'Tabela Z')");
        faixa("saveOrDropTabela", tabela("adicao", "01/03/2098", "[{\"LIMFAIXA\": 1000, \"VALOR1\": 5}, {\"LIMFAIXA\": 3000, \"VALOR1\": 10}]"));
        faixa("saveOrDropTabela", tabela("adicao", "01/05/2098", "[{\"LIMFAIXA\": 1000, \"VALOR1\": 5}]"));
        // An edit finds the band by OLDLIMFAIXA and gives its new limit, so at March the band 1000
        // becomes 1200 with value 7.
        faixa("saveOrDropTabela", tabela("edicao", "01/03/2098", "[{\"LIMFAIXA\": 1200, \"OLDLIMFAIXA\": 1000, \"VALOR1\": 7}]"));
        // After the removal, March keeps only the 1200 band, while May still has its 1000 band.
        faixa("saveOrDropTabela", tabela("remocao", "01/03/2098", "[{\"LIMFAIXA\": 3000}]"));
        JsonArray valores = faixa("getValoresTabelaPelaReferencia", "{\"codigoTabela\": \"9930\", \"referencia\": \"01/03/2098\"}").getAsJsonArray("valores");
        assertEquals(1, valores.size());
        assertEquals(1200, valores.get(0).getAsJsonObject().get("LIMFAIXA").getAsInt());
        assertEquals(7, valores.get(0).getAsJsonObject().get("VALOR1").getAsInt());
        // The two references are March and May 2098.
        assertEquals(2, faixa("getReferenciasTabela", "{\"codigoTabela\": \"9930\"}").getAsJsonArray("referencias").size());

        JsonArray futuras = faixa("getReferenciasFuturas", "{\"tabelaSelecionada\": {\"CODTAB\": 9930, \"REFERENCIA\": \"01/03/2098\"}}").getAsJsonArray("referencias");
        // May 2098 is the first reference after March, returned in timestamp text form.
        assertEquals("2098-05-01 00:00:00", futuras.get(0).getAsJsonObject().get("REFERENCIA").getAsString());
        // Replaces the bands at May with the two given, 1500 and 3500.
        faixa("atualizarReferenciasFuturas", "{\"referenciasFuturas\": [{\"CODTAB\": 9930, \"DESCRTAB\": \"Faixa 9930\", \"REFERENCIA\": \"2098-05-01 00:00:00\", \"TIPOTAB\": \"Z\"}],"
                + " \"updatedValores\": [{\"LIMFAIXA\": 1500, \"VALOR1\": 6}, {\"LIMFAIXA\": 3500, \"VALOR1\": 11}]}");
        assertEquals(2, query("SELECT 1 FROM TFPFAI WHERE CODTAB = 9930 AND REFERENCIA = DATE '2098-05-01' AND LIMFAIXA IN (1500, 3500)").size());

        faixa("renomearTabela", "{\"tabelaSelecionada\": {\"CODTAB\": 9930, \"DESCRTAB\": \"Faixa nova\"}}");
        JsonArray tabelas = faixa("getListaDasTabelasDeFaixas", "{}").getAsJsonArray("tabelas");
        assertTrue(tabelas.toString().contains("{\"CODTAB\":\"9930\",\"TIPOTAB\":\"Z\",\"DESCRTAB\":\"Faixa nova\",\"DESCRTIPOTAB\":\"Tabela Z\"}"), tabelas.toString());
        assertTrue(faixa("getMaiorCodigo", "{}").getAsJsonObject("maiorCodigo").get("CODTAB").getAsInt() >= 9930);
        assertTrue(faixa("existeTabelasDeFaixasREFSimNaReferencia", "{\"REFERENCIA\": \"01/03/2098\", \"TIPOFAIXA\": \"OUTRA\"}").getAsJsonObject("tabelaFaixa").get("temValor").getAsBoolean());
        // No table exists at April 2098, because the only references are March and May.
        assertFalse(faixa("existeTabelaDeFaixaNaReferecia", "{\"REFERENCIA\": \"01/04/2098\"}").getAsJsonObject("result").get("existeTabelaDeFaixaNaReferecia").getAsBoolean());
        // The last reference with tables up to April is March, printed in Timestamp's text form
        // with a .0 fraction.
        assertEquals("2098-03-01 00:00:00.0", faixa("getUltimaReferenciaComTabelas", "{\"REFERENCIA\": \"01/04/2098\"}").getAsJsonObject("result").get("ultimaReferencia").getAsString());

        // Deleting by code removes the rows at every reference, as the count of 0 checks.
        faixa("excluiTabela", "{\"CODTAB\": 9930}");
        assertEquals(0, query("SELECT 1 FROM TFPFAI WHERE CODTAB = 9930").size());
    }

    @Test
    void removalWithoutTableCodeGetsTheErrorAnswer() throws Throwable {
        // An empty body carries no CODTAB, which gets the error answer instead of an exception.
        JsonObject answer = service("TabelaDeFaixaSP.excluiTabela", "{}");
        assertTrue(answer.get("error").getAsBoolean());
        assertEquals("Código de tabela não informado.", answer.get("exceptionMsg").getAsString());
    }

    /** Every table's latest bands are copied to a new reference; the copies at that far reference are removed afterwards. */
    @Test
    void latestBandsOfEveryTableAreCopiedToTheReference() throws Throwable {
        // Every table in the database is copied, not only 9805, which is why the cleanup deletes
        // all rows at 2099 rather than only this table's rows.
        update("INSERT INTO TFPFAI (CODTAB, REFERENCIA, LIMFAIXA, TIPOTAB, DESCRTAB, VALOR1) VALUES (9805, DATE '2026-01-01', 1000, 'V', 'Faixa 9805', 5),"
                + " (9805, DATE '2026-01-01', 2000, 'V', 'Faixa 9805', 7)");
        try {
            assertTrue(service("TabelaDeFaixaSP.copiaUltimasTabelasParaAReferencia", "{\"REFERENCIA\": \"01/01/2099\"}").getAsJsonObject("result").get("sucesso").getAsBoolean());
            assertEquals(2, query("SELECT 1 FROM TFPFAI WHERE CODTAB = 9805 AND REFERENCIA = DATE '2099-01-01' AND DESCRTAB = 'Faixa 9805'").size());
        } finally {
            update("DELETE FROM TFPFAI WHERE REFERENCIA = DATE '2099-01-01'");
        }
    }
}
