package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AuditoriaSPTest {

    @Test
    void payrollAuditIsStoredAndPutOnTheTimeline() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9300, 'Empresa Auditada 9300')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM, SITUACAO) VALUES (9300, 1, 'Bia Folha', DATE '2025-01-02', 1)");

        JsonObject answer = service("AuditoriaSP.addAuditoriaFolha",
                "{\"folha\": {\"CODEMP\": 9300, \"CODFUNC\": 1, \"DTREF\": \"01/03/2026\", \"TIPFOLHA\": \"F\"}, \"status\": \"F\"}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());

        List<Map<String, Object>> audits = query("SELECT ID, STATUS, TIPFOLHA, REFERENCIA FROM AUDITTFPBAS WHERE CODEMP = 9300 AND CODFUNC = 1");
        assertEquals(1, audits.size(), audits.toString());
        assertEquals("F", audits.get(0).get("STATUS"));
        assertEquals("2026-03-01", audits.get(0).get("REFERENCIA").toString().substring(0, 10));

        String pks = "REFERENCIA:01/03/2026|TIPFOLHA:F|CODEMP:9300|CODFUNC:1|ID:" + audits.get(0).get("ID") + "|";
        assertEquals(1, query("SELECT ID FROM TFPDPT WHERE PKS = :PKS", "PKS", pks).size());
    }
}
