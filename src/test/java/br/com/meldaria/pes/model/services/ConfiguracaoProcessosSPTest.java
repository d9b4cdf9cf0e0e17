/*
 * Checks ConfiguracaoProcessosSP for three things. A process setting is read for one group,
 * changed, saved and read back, while another group keeps its value. A save without a group fails.
 * Companies are split between those in a group and all the others. In the first test, Employee
 * starts true for group 9904, is saved as false and reads back false, while group 9905 still reads
 * true.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class ConfiguracaoProcessosSPTest {

    @Test
    void savedGroupSettingIsReadBack() throws Throwable {
        JsonObject proc = service("ConfiguracaoProcessosSP.getProcesso", "{\"type\": \"V\", \"CODGRU\": 9904}").getAsJsonObject("proc");
        assertEquals("V", proc.get("type").getAsString());
        assertTrue(proc.getAsJsonObject("solicitar").get("Employee").getAsBoolean());

        // The object read from getProcesso is changed in place and sent back whole, so every other
        // setting of the process is saved as it was read.
        proc.getAsJsonObject("solicitar").addProperty("Employee", false);
        JsonObject saved = service("ConfiguracaoProcessosSP.setProcesso", "{\"CODGRU\": 9904, \"proc\": " + proc + "}");
        assertTrue(saved.get("success").getAsBoolean());

        JsonObject read = service("ConfiguracaoProcessosSP.getProcesso", "{\"type\": \"V\", \"CODGRU\": 9904}").getAsJsonObject("proc");
        assertFalse(read.getAsJsonObject("solicitar").get("Employee").getAsBoolean());
        assertTrue(service("ConfiguracaoProcessosSP.getProcesso", "{\"type\": \"V\", \"CODGRU\": 9905}")
                .getAsJsonObject("proc").getAsJsonObject("solicitar").get("Employee").getAsBoolean());
        // getAllProcessos must return exactly 15 processes, so any change in that count fails
        // here.
        assertEquals(15, service("ConfiguracaoProcessosSP.getAllProcessos", "{}").getAsJsonArray("processos").size());
    }

    @Test
    void saveWithoutGroupIsNotDone() throws Throwable {
        // A request without CODGRU must answer with success set to false.
        assertFalse(service("ConfiguracaoProcessosSP.setProcesso", "{\"proc\": {\"type\": \"V\"}}").get("success").getAsBoolean());
    }

    @Test
    void companiesOfTheGroupAndTheOthers() throws Throwable {
        // Each company gets a TSIEMP row for its name and a TFPEMP row; only 9904 is then put into
        // group 9904.
        for (int emp : new int[] { 9904, 9905 }) {
            update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (:E, :N)", "E", emp, "N", "Empresa " + emp);
            update("INSERT INTO TFPEMP (CODEMP) VALUES (:E)", "E", emp);
        }
        update("INSERT INTO TFPPGE (CODGRU, CODEMP) VALUES (9904, 9904)");

        JsonArray doGrupo = service("ConfiguracaoProcessosSP.getEmpresasFromGru", "{\"CODGRU\": 9904}").getAsJsonArray("EMPS");
        assertEquals(1, doGrupo.size());
        assertEquals("Empresa 9904", doGrupo.get(0).getAsJsonObject().get("NOMEFANTASIA").getAsString());

        // The companies passed in EMPS are the ones left out, so 9905 is listed and 9904 is not.
        String outras = service("ConfiguracaoProcessosSP.getAllEmps", "{\"EMPS\": [{\"CODEMP\": 9904}]}").getAsJsonArray("EMPS").toString();
        assertTrue(outras.contains("Empresa 9905"));
        assertFalse(outras.contains("Empresa 9904"));
    }
}
