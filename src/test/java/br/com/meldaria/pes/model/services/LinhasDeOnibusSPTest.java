/*
 * Runs the bus-line service through one round trip: a line saved through salvarLinha is found by
 * its description in the getLinhas listing, renamed, given a new fare and deleted. A second test
 * shows that an empty line is refused. linhas fetches the listing and fails on an error answer,
 * and linha picks one entry from it by descrLinha. The codLinha read back after saving keys every
 * later call.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class LinhasDeOnibusSPTest {

    /**
     * Returns the first line whose descrLinha matches exactly, or null when none does.
     */
    private static JsonObject linha(JsonArray linhas, String descr) {
        for (JsonElement e : linhas) {
            if (descr.equals(e.getAsJsonObject().get("descrLinha").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonArray linhas() throws Throwable {
        JsonObject answer = service("LinhasDeOnibusSP.getLinhas", "{\"jsonInfo\": {}}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        return answer.getAsJsonArray("result");
    }

    @Test
    void savedLineIsListedUpdatedAndDeleted() throws Throwable {
        // The fare 4.125 is listed as "4.12", so the stored fare keeps two decimals. The line also
        // comes back with tipo "T", although no tipo was sent.
        JsonObject saved = service("LinhasDeOnibusSP.salvarLinha", "{\"linha\": {\"descrLinha\": \"Linha Centro\", \"vlrTarifa\": 4.125}}");
        assertEquals("created", saved.get("result").getAsString());

        JsonObject linha = linha(linhas(), "Linha Centro");
        assertEquals("4.12", linha.get("vlrTarifa").getAsString());
        assertEquals("T", linha.get("tipo").getAsString());
        String cod = linha.get("codLinha").getAsString();

        // updateLinha takes the camelCase key codLinha, while atualizaTarifas and deleteLinha take
        // CODLINHA in upper case.
        service("LinhasDeOnibusSP.updateLinha", "{\"linha\": {\"codLinha\": " + cod + ", \"descrLinha\": \"Linha Bairro\"}}");
        service("LinhasDeOnibusSP.atualizaTarifas", "{\"newTarifa\": 5.5, \"linhas\": [{\"CODLINHA\": " + cod + "}]}");
        // The new fare 5.5 is listed with two decimals as "5.50".
        assertEquals("5.50", linha(linhas(), "Linha Bairro").get("vlrTarifa").getAsString());

        assertEquals("deleted", service("LinhasDeOnibusSP.deleteLinha", "{\"linha\": [{\"CODLINHA\": " + cod + "}]}").get("result").getAsString());
        assertEquals(null, linha(linhas(), "Linha Bairro"));
    }

    @Test
    void emptyLineGetsTheErrorAnswer() throws Throwable {
        // An empty linha object is refused with error true, and the message starts with the fixed
        // text checked below.
        JsonObject answer = service("LinhasDeOnibusSP.salvarLinha", "{\"linha\": {}}");
        assertTrue(answer.get("error").getAsBoolean());
        assertTrue(answer.get("errorMsg").getAsString().startsWith("#Não foi possível# salvar a nova linha."));
    }
}
