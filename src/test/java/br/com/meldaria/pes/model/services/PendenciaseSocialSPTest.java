/*
 * Tests the eSocial pending-item service. It covers listing events and items by company and
 * status, removing an item, refusing to close a reference while earlier items stay open, adding
 * items, and listing companies with their open reference. The pendencia helper inserts a status P
 * S-2299 row straight into TFPSPEN. Each test uses its own company code, and the tests that change
 * shared rows undo those changes before asserting.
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
import com.google.gson.JsonObject;

import java.util.Map;

import org.junit.jupiter.api.Test;

class PendenciaseSocialSPTest {

    /**
     * CHAVE is built as company|id, so every inserted row gets a distinct key; referencia must be
     * a yyyy-MM-dd date string.
     */
    private static void pendencia(int id, int codEmp, String referencia) throws Exception {
        update("INSERT INTO TFPSPEN (ID, CODEMP, CHAVE, EVENTO, REFERENCIA, STATUS) VALUES (:ID, :CODEMP, :CHAVE, 'S-2299', :REF, 'P')",
                "ID", id, "CODEMP", codEmp, "CHAVE", codEmp + "|" + id, "REF", java.sql.Date.valueOf(referencia));
    }

    @Test
    void pendingItemsAreListedByEventAndRemoved() throws Throwable {
        pendencia(985901, 9859, "2026-05-01");
        pendencia(985902, 9859, "2026-05-01");

        // The answer carries error false on success, so that flag is checked before eventos is
        // read.
        JsonObject eventos = service("PendenciaseSocialSP.getEventos", "{\"STATUS\": \"P\", \"CODEMP\": 9859}");
        assertFalse(eventos.get("error").getAsBoolean(), eventos.toString());
        assertEquals("S-2299", eventos.getAsJsonArray("eventos").get(0).getAsJsonObject().get("EVENTO").getAsString());

        String request = "{\"EVENTO\": \"S-2299\", \"STATUS\": \"P\", \"CODEMP\": 9859}";
        assertEquals(2, service("PendenciaseSocialSP.getPendencias", request).getAsJsonArray("pendencias").size());

        // The ID is sent as a string. Afterwards one item remains in the list and the table row
        // itself is gone.
        service("PendenciaseSocialSP.removerPendencia", "{\"ID\": \"985901\"}");
        JsonArray left = service("PendenciaseSocialSP.getPendencias", request).getAsJsonArray("pendencias");
        assertEquals(1, left.size());
        assertEquals(0, query("SELECT ID FROM TFPSPEN WHERE ID = 985901").size());
    }

    @Test
    void closingWithEarlierPendingItemsGetsTheErrorAnswer() throws Throwable {
        pendencia(986001, 9860, "2026-04-01");

        // Closing 01/05/2026 while item 986001 still has reference 01/04/2026 returns the error
        // answer, and the item stays in place.
        JsonObject answer = service("PendenciaseSocialSP.finalizarPendencias", "{\"CODEMP\": 9860, \"REFERENCIA\": \"01/05/2026\"}");
        assertTrue(answer.get("error").getAsBoolean());
        assertTrue(answer.get("errorMsg").getAsString().contains("existem pendências em referências anteriores"), answer.toString());
        assertEquals(1, query("SELECT ID FROM TFPSPEN WHERE ID = 986001").size());
    }

    /** Items added by the service are listed for their company, event and status. */
    @Test
    void pendingItemIsScheduledForTheEvent() throws Throwable {
        // incluirPendenciaeSocial answers null rather than a JSON object. The stored row gets
        // status J and the reference as a date.
        JsonObject answer = service("PendenciaseSocialSP.incluirPendenciaeSocial", "{\"EVENTO\": \"S-2206\", \"CODEMP\": 9953, \"CHAVE\": \"9953:1\", \"REFERENCIA\": \"01/07/2033\"}");
        assertNull(answer);
        service("PendenciaseSocialSP.incluirPendenciaeSocial", "{\"EVENTO\": \"S-2206\", \"CODEMP\": 9953, \"CHAVE\": \"9953:2\", \"REFERENCIA\": \"01/07/2033\"}");
        Map<String, Object> pendencia = query("SELECT EVENTO, STATUS, REFERENCIA FROM TFPSPEN WHERE CHAVE = '9953:1'").get(0);
        assertEquals("S-2206", pendencia.get("EVENTO"));
        assertEquals("J", pendencia.get("STATUS"));
        assertTrue(String.valueOf(pendencia.get("REFERENCIA")).startsWith("2033-07-01"), pendencia.toString());
        JsonArray listadas = service("PendenciaseSocialSP.getPendencias", "{\"EVENTO\": \"S-2206\", \"STATUS\": \"J\", \"CODEMP\": 9953}").getAsJsonArray("pendencias");
        // The rows are deleted before the assertions, so a failing check cannot leave them behind.
        update("DELETE FROM TFPSPEN WHERE CHAVE LIKE '9953:%'");
        assertEquals(2, listadas.size(), listadas.toString());
        // The listing returns REFERENCIA as dd/MM/yyyy, while the table holds a date that prints
        // as 2033-07-01.
        assertEquals("01/07/2033", listadas.get(0).getAsJsonObject().get("REFERENCIA").getAsString());
    }

    /**
     * The companies are listed with corporate name, CNPJ and open reference. The host's payroll companies always have
     * an open reference: the test gives one (01/01/1900) to the rows other tests leave without, and takes it back.
     */
    @Test
    void companiesAreListedWithTheirOpenReference() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL, NOMEFANTASIA, CGC) VALUES (9786, 'Pendencias 9786 Ltda', 'Pendencias', '97860000000100')");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, REFERENCIA) VALUES (9786, 'S', DATE '2026-10-01')");
        // Gives the placeholder reference 1900-01-01 to rows that have none. The finally block
        // undoes it by matching that same date.
        update("UPDATE TFPEMP SET REFERENCIA = DATE '1900-01-01' WHERE REFERENCIA IS NULL");
        JsonArray empresas;
        try {
            empresas = service("PendenciaseSocialSP.getEmpresas", "{}").getAsJsonArray("empresas");
        } finally {
            update("UPDATE TFPEMP SET REFERENCIA = NULL WHERE REFERENCIA = DATE '1900-01-01'");
        }
        JsonObject empresa = null;
        for (int i = 0; i < empresas.size(); i++) {
            if (empresas.get(i).getAsJsonObject().get("CODEMP").getAsInt() == 9786) {
                empresa = empresas.get(i).getAsJsonObject();
            }
        }
        // The whole object is compared as text, so field order and the absence of NOMEFANTASIA are
        // part of the check. The reference comes back as dd/MM/yyyy.
        assertEquals("{\"CODEMP\":9786,\"RAZAOSOCIAL\":\"Pendencias 9786 Ltda\",\"CGC\":\"97860000000100\",\"REFERENCIA\":\"01/10/2026\"}", String.valueOf(empresa));
    }
}
