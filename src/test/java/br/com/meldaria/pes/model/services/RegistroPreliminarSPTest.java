package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class RegistroPreliminarSPTest {

    @Test
    void registrationNumbersAreGeneratedWhereTheCompanySaysSo() throws Throwable {
        update("INSERT INTO TFPEMP (CODEMP, GERAMATRICULA) VALUES (9857, 'A')");
        update("INSERT INTO TFPEMP (CODEMP, GERAMATRICULA) VALUES (9858, 'N')");

        assertTrue(service("RegistroPreliminarSP.getConfigGeracaoMatricula", "{\"CODEMP\": 9857}").get("isGeracaoAutomatica").getAsBoolean());
        assertFalse(service("RegistroPreliminarSP.getConfigGeracaoMatricula", "{\"CODEMP\": 9858}").get("isGeracaoAutomatica").getAsBoolean());
    }

    /** The preliminary register's S-2190 event row (TFPS2190), as gerarEvento's generation leaves it, is listed with its worker. */
    @Test
    void preliminaryRegisterEventIsListedWithTheWorker() throws Throwable {
        update("INSERT INTO TFPRGPR (CODREGPRELIMINAR, CODEMP, CPF, NOMEFUNC, DTADM, MATRICULA) VALUES (9870, 9870, '98700000001', 'Rita Previa', DATE '2026-11-05', 987)");
        update("INSERT INTO TFPS2190 (CHAVE, CODEMP, DTREF, SEQUENCIA, TPAMB, STATUS, ACAO, INDRETIF, DHINC, CPFTRAB, DTADM, MATRICULA)"
                + " VALUES ('98700000001', 9870, DATE '2026-11-01', 1, 'P', 'P', 'I', '1', CURRENT_TIMESTAMP, '98700000001', DATE '2026-11-05', 987)");
        update("MERGE INTO TFPMON (NOMETAB, NOMEEVENTO, TIPO, AMBPRODUCAO, AMBTESTE) KEY (NOMETAB, NOMEEVENTO) VALUES ('TFPS2190', 'S-2190', 'C', 'L', 'L')");
        String desc = null;
        try {
            for (JsonElement e : service("CentraleSocialSP.getEventosGerados", "{\"CODEMP\": 9870, \"DTREF\": \"01/11/2026\", \"TPAMB\": 1, \"EVT\": \"TODOS\"}")
                    .getAsJsonArray("eventosGerados")) {
                JsonObject evento = e.getAsJsonObject();
                if ("S-2190".equals(evento.get("evt").getAsString())) {
                    desc = evento.getAsJsonArray("data").get(0).getAsJsonObject().get("DESC").getAsString();
                }
            }
        } finally {
            update("DELETE FROM TFPMON WHERE NOMETAB = 'TFPS2190'");
        }
        assertEquals("Código da Empresa: 9870 || Data de Admissâo: 05/11/2026 || Matrícula do Funcionário: 987 || Nome do Funcionário: Rita Previa"
                + " || CPF do Funcionário: 98700000001", desc);
    }
}
