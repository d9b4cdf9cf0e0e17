/*
 * Checks the notification service for one user. Rows inserted directly for user 9542 are listed,
 * the latest one is reported, and marking each as read clears the new-notification flag. The calls
 * run inside comoUsuario so that they act as user 9542, the user the inserts target. The second
 * test calls without that wrapper and expects the error answer when the ID is missing.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.comoUsuario;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class NotificationsSPTest {

    @Test
    void userReadsNotificationsUntilNoneIsNew() throws Throwable {
        // OP_LANCADOR holds JSON text, and the listing returns it parsed as an object, as the tela
        // lookup shows. A null value is also accepted.
        String insert = "INSERT INTO TFPNOTIFIC (ID, CODUSU, DHINC, TITLE, CONTEUDO, OP_LANCADOR) VALUES (:ID, 9542, :DHINC, :T, 'texto', :OPL)";
        update(insert, "ID", 954201, "DHINC", java.sql.Timestamp.valueOf("2024-05-02 10:00:00"), "T", "Férias aprovadas", "OPL", "{\"tela\": \"ferias\"}");
        update(insert, "ID", 954202, "DHINC", java.sql.Timestamp.valueOf("2024-05-03 10:00:00"), "T", "Ponto fechado", "OPL", null);
        comoUsuario("9542", () -> {
            JsonArray notifics = service("NotificationsSP.getNewNotifications", "{\"jsonInfo\": {}}").getAsJsonArray("notifics");
            assertEquals(2, notifics.size());
            // Index 0 is the 02/05 row, so this data comes back oldest first, while
            // getLastNotification picks the 03/05 row.
            assertEquals("ferias", notifics.get(0).getAsJsonObject().getAsJsonObject("OP_LANCADOR").get("tela").getAsString());
            assertEquals("Ponto fechado", service("NotificationsSP.getLastNotification", "{}").getAsJsonObject("last").get("TITLE").getAsString());
            assertTrue(service("NotificationsSP.hasNewNotifications", "{}").get("hasNotific").getAsBoolean());

            // Each read names its row by ID and by DHINC in dd/MM/yyyy HH:mm:ss, matching the
            // timestamps inserted above. hasNotific turns false only after both rows are read.
            for (String read : new String[] {"{\"ID\": 954201, \"DHINC\": \"02/05/2024 10:00:00\"}", "{\"ID\": 954202, \"DHINC\": \"03/05/2024 10:00:00\"}"}) {
                assertTrue(service("NotificationsSP.setNotificationAsRead", read).get("success").getAsBoolean());
            }
            assertFalse(service("NotificationsSP.hasNewNotifications", "{}").get("hasNotific").getAsBoolean());
        });
    }

    @Test
    void readingWithoutIdGetsTheErrorAnswer() throws Throwable {
        JsonObject answer = service("NotificationsSP.setNotificationAsRead", "{\"DHINC\": \"02/05/2024 10:00:00\"}");
        assertFalse(answer.get("success").getAsBoolean());
        assertTrue(answer.get("errorMsg").getAsString().startsWith("#Não foi possível# carregar a notificação."));
    }
}
