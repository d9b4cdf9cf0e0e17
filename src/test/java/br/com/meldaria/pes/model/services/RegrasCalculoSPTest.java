/*
 * Covers the calculation-rule service. The tests save, list, read, duplicate and show the history
 * of rules, and handle special averages and their groups of events, a rule's TRCT fields, the
 * absence and rest flags of events, holidays not counted in vacation, and the limits of a new
 * rule. Most tests first save a rule through salva, then check the answer of a service call or
 * read the tables with query. Each test uses its own rule and event codes in the 7300s, so tests
 * that share one database do not touch each other's rows.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class RegrasCalculoSPTest {

    /**
     * Adds rule cod with TIPMES C and FEVEREIRO30 S. The answer carries the saved rule, and a
     * second call with the same code returns an error answer instead.
     */
    private static JsonObject salva(int cod) throws Throwable {
        return service("RegrasCalculoSP.saveCadastroRegra", "{\"operacao\": \"adicao\", \"regra\": {\"CODREGCALC\": " + cod
                + ", \"DESCRICAO\": \"Regra " + cod + "\", \"RESPFOLHA\": \"N\", \"TIPMES\": \"C\", \"FEVEREIRO30\": \"S\"}}");
    }

    @Test
    void savedRuleIsListedAndRead() throws Throwable {
        assertEquals("Regra 7300", salva(7300).get("DESCRICAO").getAsString());

        // The flag is set if any listed rule has code 7300, because other rules may be listed as
        // well.
        boolean listada = false;
        for (JsonElement e : service("RegrasCalculoSP.getRegrasCalculo", "{}").getAsJsonArray("regras")) {
            listada |= "7300".equals(e.getAsJsonObject().get("CODREGCALC").getAsString());
        }
        assertTrue(listada);

        JsonObject regra = service("RegrasCalculoSP.getCadastroRegra", "{\"CODREGCALC\": 7300}").getAsJsonArray("regra").get(0).getAsJsonObject();
        assertEquals("C", regra.get("TIPMES").getAsString());
        assertEquals("S", regra.get("FEVEREIRO30").getAsString());
    }

    @Test
    void repeatedCodeGetsTheErrorAnswer() throws Throwable {
        salva(7301);
        // The second add of code 7301 must fail, and the error message ends with the reason after
        // "Motivo:".
        JsonObject answer = salva(7301);
        assertTrue(answer.get("error").getAsBoolean());
        assertTrue(answer.get("errorMsg").getAsString().endsWith("Motivo: Código ja cadastrado"), answer.toString());
    }

    /**
     * Seeds event cod directly in TFPEVE with type 1 and unit V, named "Evento cod", which is the
     * text the event lists below return as DESCREVENTO.
     */
    private static void evento(int cod) throws Exception {
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, UNIDADE) VALUES (:COD, :DESCR, 1, 'V')", "COD", cod, "DESCR", "Evento " + cod);
    }

    @Test
    void specialAverageNeedsAGroupOfEvents() throws Throwable {
        salva(7310);
        evento(7310);
        // The same request is sent twice: once before the group GRUPO 7310 exists and once after.
        String media = "{\"crudType\": \"insert\", \"mediasEspeciais\": {\"codRegCalculo\": 7310, \"grupoMedia\": \"GRUPO 7310\","
                + " \"mediaEspecialPeriodo\": \"U\", \"qtdMesesPeriodo\": 12, \"tipoDividendo\": \"S\", \"tipoDivisor\": \"M\"}}";
        // No group of that name exists yet, so the service refuses with the invalid-group message.
        JsonObject semGrupo = service("RegrasCalculoSP.mediasEspeciais", media);
        assertTrue(semGrupo.get("error").getAsBoolean());
        assertEquals("Grupo de Média inválido!", semGrupo.get("exceptionMsg").getAsString());

        // The group is created with a mixed-case description and comes back upper-cased, matching
        // the name the average refers to.
        JsonObject grupos = service("RegrasCalculoSP.grupoMedias",
                "{\"crudType\": \"insert\", \"mediasEspeciais\": {\"descricao\": \"Grupo 7310\", \"codEvento\": 7310}}");
        assertTrue(grupos.getAsJsonArray("mediasEspeciais").toString().contains("{\"descricao\":\"GRUPO 7310\"}"), grupos.toString());
        JsonObject salva = service("RegrasCalculoSP.mediasEspeciais", media).getAsJsonArray("mediasEspeciais").get(0).getAsJsonObject();
        assertEquals("GRUPO 7310", salva.get("grupoMedia").getAsString());
        assertEquals(12, salva.get("qtdMesesPeriodo").getAsInt());
    }

    @Test
    void ruleIsDuplicatedWithItsSettings() throws Throwable {
        salva(7311);
        // The copy gets a new code from the service, and the finally block deletes it by that
        // code, converted to BigDecimal for the parameter.
        String copia = service("RegrasCalculoSP.duplicarRegraCalculo", "{\"CODREGCALC\": 7311}").get("CODREGCALC").getAsString();
        try {
            JsonObject regra = service("RegrasCalculoSP.getCadastroRegra", "{\"CODREGCALC\": " + copia + "}").getAsJsonArray("regra").get(0).getAsJsonObject();
            assertEquals("C", regra.get("TIPMES").getAsString());
            assertEquals("S", regra.get("FEVEREIRO30").getAsString());
        } finally {
            update("DELETE FROM TFPREGCALC WHERE CODREGCALC = :COD", "COD", new BigDecimal(copia));
        }
    }

    @Test
    void historyOfTheRuleIsListed() throws Throwable {
        salva(7316);
        // The history row is inserted directly; the service returns DHALTER as day/month/year and
        // TIPMES R as Real.
        update("INSERT INTO TFPREGCALCHIST (CODREGCALC, DHALTER, TIPMES, USAPRIMEIROMES) VALUES (7316, DATE '2032-05-31', 'R', 'S')");
        JsonObject hist = service("RegrasCalculoSP.getCadastroRegraHist", "{\"CODREGCALC\": 7316}").getAsJsonArray("histRegra").get(0).getAsJsonObject();
        assertEquals("31/05/2032", hist.get("DHALTER").getAsString());
        assertEquals("Real", hist.get("TIPMES").getAsString());
    }

    @Test
    void trctFieldsAreCreatedAddedEditedAndDeleted() throws Throwable {
        salva(7312);
        evento(7312);
        evento(7317);
        // fixTRCT creates the TRCT fields for the rule, and the list it returns must include code
        // 50.
        JsonObject criados = service("RegrasCalculoSP.fixTRCT", "{\"CODREGCALC\": 7312}").getAsJsonObject("response");
        assertTrue(criados.getAsJsonArray("listatrct").toString().contains("\"CODRESC\":\"50\""), criados.toString());
        assertFalse(service("RegrasCalculoSP.atualizaCamposTRCT", "{\"CODREGCALC\": 7312}").get("error").getAsBoolean());

        // An item with one linked event; adding it a second time must fail with the duplicate-code
        // message.
        String item = "{\"codregcalc\": 7312, \"itemtrct\": {\"CODRESC\": \"7312\", \"DESCRICAORESC\": \"Item 7312\", \"OBRIGATORIO\": \"N\","
                + " \"TIPO\": \"P\", \"LISTA\": [{\"CODEVENTO\": 7312}]}}";
        service("RegrasCalculoSP.adicionarItemTrct", item);
        JsonObject repetido = service("RegrasCalculoSP.adicionarItemTrct", item);
        assertEquals("Código ja existente. Item: 7312", repetido.get("exceptionMsg").getAsString());
        // The ID is generated on insert, so it is read back by rule and code for the calls that
        // follow.
        BigDecimal id = (BigDecimal) query("SELECT ID FROM TFPTRCT WHERE CODREGCALC = 7312 AND CODRESC = '7312'").get(0).get("ID");
        assertTrue(service("RegrasCalculoSP.getListaTrct", "{\"codregcalc\": 7312}").getAsJsonObject("response").toString().contains("Item 7312"));
        assertEquals("[{\"CODEVENTO\":\"7312\",\"DESCREVENTO\":\"Evento 7312\"}]",
                service("RegrasCalculoSP.getListaEventosPorItem", "{\"ID\": " + id + "}").getAsJsonArray("listaEventosPorItem").toString());

        // Editing replaces the item's event list, so afterwards only event 7317 is linked and 7312
        // is gone.
        service("RegrasCalculoSP.salvaTrctEditado", "{\"codregcalc\": 7312, \"itemtrct\": {\"ID\": " + id + ", \"CODRESC\": \"7312\","
                + " \"DESCRICAORESC\": \"Item 7312 editado\", \"OBRIGATORIO\": \"N\", \"TIPO\": \"D\", \"LISTA\": [{\"CODEVENTO\": 7317}]}}");
        assertEquals("[{\"CODEVENTO\":\"7317\",\"DESCREVENTO\":\"Evento 7317\"}]",
                service("RegrasCalculoSP.getListaEventosPorItem", "{\"ID\": " + id + "}").getAsJsonArray("listaEventosPorItem").toString());
        assertEquals("Item 7312 editado", query("SELECT DESCRICAORESC FROM TFPTRCT WHERE ID = :ID", "ID", id).get(0).get("DESCRICAORESC"));

        // Deleting by ID must remove the TFPTRCT row.
        service("RegrasCalculoSP.deletaTrct", "{\"ID\": " + id + "}");
        assertTrue(query("SELECT ID FROM TFPTRCT WHERE ID = :ID", "ID", id).isEmpty());
    }

    @Test
    void trctFieldsAreCopiedToTheOtherRules() throws Throwable {
        // rules stored without the form, so the rule copied from holds just the one field
        update("INSERT INTO TFPREGCALC (CODREGCALC, DESCRICAO) VALUES (7313, 'Regra 7313')");
        update("INSERT INTO TFPREGCALC (CODREGCALC, DESCRICAO) VALUES (7314, 'Regra 7314')");
        service("RegrasCalculoSP.adicionarItemTrct", "{\"codregcalc\": 7313, \"itemtrct\": {\"CODRESC\": \"7313\", \"DESCRICAORESC\": \"Item 7313\","
                + " \"OBRIGATORIO\": \"N\", \"TIPO\": \"P\"}}");
        // copiarEventos copies the TRCT fields of rule 7313 to the other rules, so rule 7314
        // receives item 7313 with the same description.
        service("RegrasCalculoSP.copiarEventos", "{\"CODREGCALC\": 7313}");
        assertEquals("Item 7313", query("SELECT DESCRICAORESC FROM TFPTRCT WHERE CODREGCALC = 7314 AND CODRESC = '7313'").get(0).get("DESCRICAORESC"));
    }

    @Test
    void eventsAreMarkedForAbsenceOrRestAndListed() throws Throwable {
        evento(7315);
        evento(7318);
        boolean listado = false;
        // The list sent holds event 7318, which the answer must leave out while still offering
        // 7315.
        for (JsonElement e : service("RegrasCalculoSP.getListaEvento", "{\"list\": [{\"CODEVENTO\": 7318}]}").getAsJsonArray("listaEvento")) {
            listado |= "7315".equals(e.getAsJsonObject().get("CODEVENTO").getAsString());
            assertFalse("7318".equals(e.getAsJsonObject().get("CODEVENTO").getAsString()));
        }
        assertTrue(listado);

        // The flags are sent as booleans and come back as S or null. Event 7318 is sent with both
        // flags true but comes back marked only for absence, so absence wins when both flags are
        // set.
        service("RegrasCalculoSP.atualizaEventoFaltaDsr", "{\"eventos\": [{\"CODEVENTO\": \"7315\", \"FALTA\": false, \"DSR\": true},"
                + " {\"CODEVENTO\": \"7318\", \"FALTA\": true, \"DSR\": true}]}");
        String marcados = service("RegrasCalculoSP.carregaEventosFaltaEDsr", "{}").getAsJsonArray("eventos").toString();
        assertTrue(marcados.contains("{\"CODEVENTO\":7315,\"EVENTOFALTA\":null,\"EVENTODSR\":\"S\"}"), marcados);
        assertTrue(marcados.contains("{\"CODEVENTO\":7318,\"EVENTOFALTA\":\"S\",\"EVENTODSR\":null}"), marcados);
    }

    @Test
    void holidayNotCountedInVacationIsAddedInactivatedAndRemoved() throws Throwable {
        salva(7319);
        // The same holiday fields are reused by the add, inactivation and removal calls, so all
        // three refer to the same holiday.
        String feriado = "\"CODREGCALC\": 7319, \"DTDESCONSIDERA\": \"25/12/2040\", \"OBSERVACAO\": \"Natal\", \"RECORRENTE\": \"S\"";
        JsonObject incluido = service("RegrasCalculoSP.addFeriadoNaoComputadoFerias", "{\"CODREGCALC\": 7319, \"feriado\": {" + feriado + "}}")
                .getAsJsonArray("feriados").get(0).getAsJsonObject();
        assertEquals("25/12/2040", incluido.get("DTDESCONSIDERA").getAsString());
        // A holiday that has just been added is reported as not yet used in a calculation.
        assertFalse(incluido.get("USADOCALC").getAsBoolean());

        service("RegrasCalculoSP.addDataInativacaoFeriado", "{\"feriado\": {" + feriado + ", \"DTINATIVACAO\": \"01/01/2041\"}}");
        // The inactivation date is stored on the holiday's TFPFNCF row for rule 7319.
        assertEquals(1, query("SELECT 1 FROM TFPFNCF WHERE CODREGCALC = 7319 AND DTINATIVACAO = DATE '2041-01-01'").size());

        JsonObject removido = service("RegrasCalculoSP.removeFeriadoNaoComputadoFerias", "{\"CODREGCALC\": 7319, \"feriado\": {" + feriado + "}}");
        // The answer lists the rule's remaining holidays, and after the removal there are none.
        assertEquals(0, removido.getAsJsonArray("feriados").size());
    }

    @Test
    void newRuleKeepsItsLimitsStartDateAndMonthFlag() throws Throwable {
        // Saves a rule with only the two limits, the start date and the month flag; the query
        // below checks all four columns on one row.
        service("RegrasCalculoSP.saveCadastroRegra", "{\"operacao\": \"adicao\", \"regra\": {\"CODREGCALC\": 7320, \"DESCRICAO\": \"Regra 7320\","
                + " \"LIMMAXHEXTBAT\": 30, \"LIMMAXATRBAT\": 15, \"DTINICIOAPURABH\": \"01/03/2030\", \"CONSIDERAMESRESC\": \"S\"}}");
        assertEquals(1, query("SELECT 1 FROM TFPREGCALC WHERE CODREGCALC = 7320 AND LIMMAXHEXTBAT = 30 AND LIMMAXATRBAT = 15"
                + " AND DTINICIOAPURABH = DATE '2030-03-01' AND CONSIDERAMESRESC = 'S'").size());
    }
}
