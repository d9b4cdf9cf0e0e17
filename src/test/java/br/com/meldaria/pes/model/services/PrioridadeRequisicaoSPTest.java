/*
 * Checks the request priority service. updatePriorityTable changes the urgency and day limit of a
 * stored request type, and getListOfPriorities lists the types in urgency order. An unknown type
 * comes back as an error answer rather than an exception.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PrioridadeRequisicaoSPTest {

    @Test
    void updatedUrgencyReordersTheList() throws Throwable {
        // Urgencies 9850 and 9851 put A below B before the update.
        update("INSERT INTO TFPPRI (REQUESTTYPE, URGENCIA, MAXDIAS) VALUES (:T, 9850, 5)", "T", "P9850A");
        update("INSERT INTO TFPPRI (REQUESTTYPE, URGENCIA, MAXDIAS) VALUES (:T, 9851, 5)", "T", "P9850B");

        JsonObject answer = service("PrioridadeRequisicaoSP.updatePriorityTable",
                "{\"requisicoes\": [{\"requestType\": \"P9850A\", \"urgencia\": 9852, \"maxDias\": 7}]}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());

        // The list returns every stored type, so only this test's P9850 types are kept, in the
        // order returned. a picks out type A to check its new day limit.
        List<String> order = new ArrayList<>();
        JsonObject a = null;
        for (JsonElement e : service("PrioridadeRequisicaoSP.getListOfPriorities", "{}").getAsJsonArray("requisicoes")) {
            String type = e.getAsJsonObject().get("requestType").getAsString();
            if (type.startsWith("P9850")) {
                order.add(type);
                if (type.equals("P9850A")) {
                    a = e.getAsJsonObject();
                }
            }
        }
        // After the update A has 9852 against B's 9851 and comes first, which matches higher
        // urgency listed first.
        assertEquals(List.of("P9850A", "P9850B"), order);
        assertEquals(7, a.get("maxDias").getAsInt());
    }

    @Test
    void unknownRequestTypeGetsTheErrorAnswer() throws Throwable {
        // P9850X has no row, so nothing is updated. The answer carries error true and the message
        // prefix instead of throwing.
        JsonObject answer = service("PrioridadeRequisicaoSP.updatePriorityTable",
                "{\"requisicoes\": [{\"requestType\": \"P9850X\", \"urgencia\": 1, \"maxDias\": 1}]}");
        assertTrue(answer.get("error").getAsBoolean());
        assertTrue(answer.get("errorMsg").getAsString().startsWith("Erro ao atualizar configurações de prioridades."));
    }
}
