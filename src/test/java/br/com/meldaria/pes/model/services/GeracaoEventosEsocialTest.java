/*
 * Runs the eSocial event generation service from start to finish for one company. It seeds the
 * company, its eSocial settings, one employee admitted in the reference month and that employee's
 * released payroll base, then asks for every event. One request string drives both the generation
 * and the listing of generated events. A second generation must be refused while the first is
 * still marked in progress. The company's parameters row is removed at the end whatever the
 * outcome.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class GeracaoEventosEsocialTest {

    private static final String PEDIDO = "{\"CODEMP\": 9790, \"DTREF\": \"01/11/2026\", \"TPAMB\": 1, \"EVT\": \"TODOS\"}";

    @Test
    void generationWritesTheEmployeesAdmissionAndPayrollEvents() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL, NOMEFANTASIA, CGC) VALUES (9790, 'Geração eSocial Ltda', 'Geração', '97.900.000/0001-90')");
        update("INSERT INTO TFPEMP (CODEMP, USADOESOCIAL, REFERENCIA, GRUPOESOCIAL) VALUES (9790, 'S', DATE '2026-11-01', 1)");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CPF, DTADM) VALUES (9790, 1, 'Bruna', '97900000001', DATE '2026-11-03')");
        update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, LIBESOCIAL) VALUES (9790, 1, DATE '2026-11-01', 'N', 'S')");
        // Each triple is table, event and type. The MERGE is keyed on table and event, so the test
        // can run again over rows left by an earlier run.
        for (String[] mon : new String[][] {{"TFPS1000", "S-1000", "C"}, {"TFPS2200", "S-2200", "C"}, {"TFPS1200", "S-1200", "M"}}) {
            update("MERGE INTO TFPMON (NOMETAB, NOMEEVENTO, TIPO, AMBPRODUCAO, AMBTESTE) KEY (NOMETAB, NOMEEVENTO) VALUES (:T, :E, :TIPO, 'L', 'L')",
                    "T", mon[0], "E", mon[1], "TIPO", mon[2]);
        }

        // the generation in progress (STATUS W) would make every later eSocial generation wait in the queue
        try {
            JsonObject gerado = service("CentraleSocialSP.gerarEventos", PEDIDO);
            assertNull(gerado.get("error"), gerado.toString());
            assertEquals("W", query("SELECT STATUS FROM TFPPARAMESOCIAL WHERE CODEMP = 9790").get(0).get("STATUS"));

            Map<String, String> eventos = new HashMap<>();
            for (JsonElement e : service("CentraleSocialSP.getEventosGerados", PEDIDO).getAsJsonArray("eventosGerados")) {
                JsonObject evento = e.getAsJsonObject();
                // Keeps the DESC of the first data row for each event code. A later entry with the
                // same code would overwrite an earlier one.
                eventos.put(evento.get("evt").getAsString(), evento.getAsJsonArray("data").get(0).getAsJsonObject().get("DESC").getAsString());
            }
            assertTrue(eventos.get("S-2200").contains("Data de Admissâo: 03/11/2026 || Nome do Funcionário: Bruna || CPF do Funcionário: 97900000001"),
                    eventos.toString());
            assertTrue(eventos.get("S-1200").contains("Código do Funcionário: 1 || Nome do Funcionário: Bruna"), eventos.toString());

            // The generated row is changed before the retry so that the last assertion can tell
            // whether the refused call rewrote it.
            update("UPDATE TFPS2200 SET NMTRAB = 'Bruna Revista' WHERE CODEMP = 9790");
            JsonObject repetido = service("CentraleSocialSP.gerarEventos", PEDIDO);
            assertTrue(repetido.get("errorMsg").getAsString().contains("Existe geração em processamento"), repetido.toString());
            // the refused generation leaves the rows of the one in progress as they are
            assertEquals("Bruna Revista", query("SELECT NMTRAB FROM TFPS2200 WHERE CODEMP = 9790").get(0).get("NMTRAB"));
        } finally {
            update("DELETE FROM TFPPARAMESOCIAL WHERE CODEMP = 9790");
        }
    }
}
