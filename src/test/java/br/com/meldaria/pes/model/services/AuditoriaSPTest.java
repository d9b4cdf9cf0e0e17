/*
 * Drives the audit service through its JSON entry points. It stores a payroll audit with its
 * timeline item, stores event audits that mark the payroll for recalculation, lists audits per
 * event and across a company, and deletes a payroll's audits. The listing case runs as user 9033,
 * who reaches company 9033 through group rows seeded in the helper. Each service answer is checked
 * for a false error flag before the tables are read back.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.comoUsuario;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AuditoriaSPTest {

    @Test
    void payrollAuditIsStoredAndPutOnTheTimeline() throws Throwable {
        // The company and an active employee are created before any audit refers to them.
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9300, 'Empresa Auditada 9300')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM, SITUACAO) VALUES (9300, 1, 'Bia Folha', DATE '2025-01-02', 1)");

        // The payroll is identified by company, employee, reference date as day/month/year text
        // and payroll type. The outer status F is what ends up stored as the audit's status.
        JsonObject answer = service("AuditoriaSP.addAuditoriaFolha",
                "{\"folha\": {\"CODEMP\": 9300, \"CODFUNC\": 1, \"DTREF\": \"01/03/2026\", \"TIPFOLHA\": \"F\"}, \"status\": \"F\"}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());

        List<Map<String, Object>> audits = query("SELECT ID, STATUS, TIPFOLHA, REFERENCIA FROM AUDITTFPBAS WHERE CODEMP = 9300 AND CODFUNC = 1");
        assertEquals(1, audits.size(), audits.toString());
        assertEquals("F", audits.get(0).get("STATUS"));
        // The day-first reference text is stored as a date whose text form starts year-month-day,
        // so only the first ten characters are compared.
        assertEquals("2026-03-01", audits.get(0).get("REFERENCIA").toString().substring(0, 10));

        // The timeline key lists reference, payroll type, company, employee and the new audit's
        // id, each followed by a bar. The id read back above is needed to build it.
        String pks = "REFERENCIA:01/03/2026|TIPFOLHA:F|CODEMP:9300|CODFUNC:1|ID:" + audits.get(0).get("ID") + "|";
        assertEquals(1, query("SELECT ID FROM TFPDPT WHERE PKS = :PKS", "PKS", pks).size());
    }

    @Test
    void eventAuditIsListedFilteredAndRemovedWithThePayrollAudits() throws Throwable {
        // The helper runs as user 9033, so the listing is limited by that user's groups.
        comoUsuario("9033", AuditoriaSPTest::auditoriasDoUsuario9033);
    }

    @Test
    void deletedIndexEventKeepsItsOriginalIndexAsThePreviousValue() throws Throwable {
        // A test payroll base row gives the event audit a payroll to attach to.
        update("INSERT INTO TFPBASTESTE (REFERENCIA, CODEMP, CODFUNC, TIPFOLHA) VALUES (DATE '2026-03-01', 9089, 1, 'F')");
        String folha = "{\"CODEMP\": 9089, \"CODFUNC\": 1, \"DTREF\": \"01/03/2026\", \"TIPFOLHA\": \"F\"}";
        JsonObject salvo = service("AuditoriaSP.addAuditorias", "{\"folha\": " + folha + ", \"extras\": " + folha + ", \"tipoAudit\": \"event\","
                + " \"eventos\": [{\"tipo\": \"D\", \"UNIDADE\": \"I\", \"CODIGO\": 90890, \"SEQUENCIA\": 1, \"TIPOEVE\": 1, \"INDORIG\": \"5\"}]}");
        assertFalse(salvo.get("error").getAsBoolean(), salvo.toString());
        Map<String, Object> auditoria = query("SELECT VLRANT, VLRNOVO FROM AUDITTFPFOL WHERE CODEMP = 9089").get(0);
        // Only the previous value is asserted, and it must be the original index 5.
        assertEquals("5", auditoria.get("VLRANT"), auditoria.toString());
    }

    /** User 9033 sees the audits of company 9033 through its decision group. */
    private static void auditoriasDoUsuario9033() throws Throwable {
        // The company, the employee, the event description and a test payroll base row are all
        // needed before the event audit can be saved and later listed by description.
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9033, 'Auditada 9033')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM, SITUACAO) VALUES (9033, 1, 'Bia Audit', DATE '2025-01-02', 1)");
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO) VALUES (90330, 'Evento auditado', 1)");
        update("INSERT INTO TFPBASTESTE (REFERENCIA, CODEMP, CODFUNC, TIPFOLHA) VALUES (DATE '2026-03-01', 9033, 1, 'F')");
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (9033, 'Auditor')");
        // The user-to-group row and the group-to-company row together give user 9033 access to
        // company 9033.
        update("INSERT INTO TFPUSUGRU (CODUSU, CODGRU) VALUES (9033, 9033)");
        update("INSERT INTO TFPPGE (CODGRU, CODEMP) VALUES (9033, 9033)");
        String folha = "{\"CODEMP\": 9033, \"CODFUNC\": 1, \"DTREF\": \"01/03/2026\", \"TIPFOLHA\": \"F\"}";

        // One deleted event with value unit V and original value 100.
        JsonObject salvo = service("AuditoriaSP.addAuditorias", "{\"folha\": " + folha + ", \"extras\": " + folha + ", \"tipoAudit\": \"event\","
                + " \"eventos\": [{\"tipo\": \"D\", \"UNIDADE\": \"V\", \"CODIGO\": 90330, \"SEQUENCIA\": 1, \"TIPOEVE\": 1, \"VLRORIG\": \"100\"}]}");
        assertFalse(salvo.get("error").getAsBoolean(), salvo.toString());
        // Saving the event audit sets the payroll's recalculation flag to "1".
        assertEquals("1", query("SELECT RECALCULA FROM TFPBASTESTE WHERE CODEMP = 9033").get(0).get("RECALCULA"));

        // Lists audits of event 90330 for this employee and reference. The deleted event shows the
        // field "Excluído" and its original value 100 as the previous value.
        JsonArray doEvento = service("AuditoriaSP.getAuditorias", "{\"params\": {\"isMovimento\": false, \"dtref\": \"01/03/2026\", \"event\": 90330,"
                + " \"tipfolha\": \"F\", \"codusu\": 9033, \"codfunc\": 1}}").getAsJsonArray("retorno");
        assertEquals(1, doEvento.size(), doEvento.toString());
        assertEquals("Excluído", doEvento.get(0).getAsJsonObject().get("CAMPO").getAsString());
        assertEquals("100", doEvento.get(0).getAsJsonObject().get("VLRANT").getAsString());

        // Adds a payroll audit for the same payroll through the batch entry point, so the company
        // listing later counts two audits: this one and the event audit.
        service("AuditoriaSP.addMultAuditoriasFolhas", "{\"folhas\": [" + folha + "], \"status\": \"F\"}");
        assertEquals(1, query("SELECT ID FROM AUDITTFPBAS WHERE CODEMP = 9033").size());

        // Company-wide listing with type all and a date range wide enough to include both audits.
        // The answer nests the list under resultado and then auditorias.
        JsonObject resposta = service("AuditoriaSP.getAllAuditorias", "{\"jsonInfo\": {}, \"filterData\": {\"tipo\": \"all\", \"codEmp\": \"9033\","
                + " \"DHAlterDe\": \"01/01/2000\", \"DHAlterAte\": \"31/12/2099\"}}");
        assertTrue(resposta.has("resultado"), resposta.toString());
        JsonArray todas = resposta.getAsJsonObject("resultado").getAsJsonArray("auditorias");
        assertEquals(2, todas.size(), todas.toString());
        // The event was stored as 'Evento auditado' but is expected as 'Evento Auditado', so the
        // listing changes the capitalization of descriptions.
        assertTrue(todas.toString().contains("\"EVENTO\":\"Evento Auditado\""), todas.toString());

        // Deleting by payroll must clear both the event audits and the payroll audit of the
        // company.
        assertFalse(service("AuditoriaSP.excluiAuditoriasFolha", "{\"folha\": " + folha + "}").get("error").getAsBoolean());
        assertTrue(query("SELECT ID FROM AUDITTFPFOL WHERE CODEMP = 9033").isEmpty());
        assertTrue(query("SELECT ID FROM AUDITTFPBAS WHERE CODEMP = 9033").isEmpty());
    }
}
