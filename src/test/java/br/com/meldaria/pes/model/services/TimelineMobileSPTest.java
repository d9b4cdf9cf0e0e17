/*
 * Checks the mobile timeline of TimelineMobileSP. Each TFPDPT entry points at its source row
 * through PKS, a text of KEY:value| pairs, and the answer carries that source's data. One test
 * links a company message and reads it with a portal session. The other links an address request
 * from a company without a trade name and lists it twice, with the in-memory dataset parameter set
 * to N and then to S.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

class TimelineMobileSPTest {

    @Test
    void companyMessageShowsInTheEmployeesTimeline() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9950, 'Timeline 9950')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, CPF) VALUES (9950, 1, 'Olga', 1, '99500000001')");
        update("INSERT INTO TFPMRH (CODMENSAGEM, CODEMP, TITULO, DESCRICAO, DTENVIO) VALUES (9949, 9950, 'Aviso 9949', 'Reuniao geral', CURRENT_DATE)");
        // The type N entry reaches the message above through PKS 'CODMENSAGEM:9949|'.
        update("INSERT INTO TFPDPT (ID, TIPO, PKS, TITULO, DHCRIACAO) VALUES (9949, 'N', 'CODMENSAGEM:9949|', 'Aviso 9949', CURRENT_TIMESTAMP)");
        // The session row stores the SHA-256 of the token as hex, while the request sends the
        // token itself.
        String hash = new BigInteger(1, MessageDigest.getInstance("SHA-256").digest("sessao9950".getBytes(StandardCharsets.UTF_8))).toString(16);
        update("INSERT INTO TFPLRHSES (TOKEN, CPF, DHCRIACAO, DHULTACESSO) VALUES (:T, '99500000001', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)", "T", hash);

        JsonObject answer = service("TimelineMobileSP.getTimeline", "{\"sessao\": {\"usuario\": \"99500000001\", \"token\": \"sessao9950\"},"
                + " \"codEmp\": 9950, \"codFunc\": 1, \"jsonInfo\": {\"paginatorSize\": 10, \"paginatorIndex\": 1}}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        JsonArray timeline = answer.getAsJsonArray("timeline");
        // Exactly one entry is expected, the one for this message.
        assertEquals(1, timeline.size(), timeline.toString());
        JsonObject item = timeline.get(0).getAsJsonObject();
        assertEquals("Reuniao geral", item.getAsJsonObject("INFO").get("DESCRICAO").getAsString());
        assertEquals(9949, item.getAsJsonObject("MENSAGEM").get("CODMENSAGEM").getAsInt());
    }

    @Test
    void timelineOfACompanyWithoutTradeNameIsListed() throws Throwable {
        // The company row has no NOMEFANTASIA, which is the case under test.
        update("INSERT INTO TSIEMP (CODEMP) VALUES (9951)");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, CPF) VALUES (9951, 1, 'Ivo', 1, '99510000001')");
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC) VALUES (9951, 'IVO', 9951, 1)");
        update("INSERT INTO TFPAEN (ID, CODEMP, CODFUNC, NUMEND, STATUS) VALUES (995101, 9951, 1, '12', 'P')");
        update("INSERT INTO TFPREQ (ID, STATUS, ORIGEMID, ORIGEMTIPO, CODEMP, CODFUNC, DTCRIACAO) VALUES (995101, 0, 995101, 'E', 9951, 1, CURRENT_DATE)");
        // The type R entry's PKS carries the request's full key: id, company, employee and origin
        // type.
        update("INSERT INTO TFPDPT (ID, TIPO, PKS, TITULO, DHCRIACAO) VALUES (9951, 'R', 'ID:995101|CODEMP:9951|CODFUNC:1|ORIGEMTIPO:E|', 'Endereco 9951', CURRENT_TIMESTAMP)");
        // EmpresaFuncionarioData.sessao supplies the session part of the body for this CPF.
        String pedido = "{" + EmpresaFuncionarioData.sessao("99510000001") + ", \"codEmp\": 9951, \"codFunc\": 1, \"jsonInfo\": {\"paginatorSize\": 10, \"paginatorIndex\": 1}}";
        // first through the default helper, then through the in-memory one
        try {
            for (String emMemoria : new String[] {"N", "S"}) {
                // The MERGE is keyed on CHAVE and CODUSU, so the second pass overwrites the first
                // pass's row instead of adding one.
                update("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('mgepes.ativa.inmemorydataset.batida.ponto', 0, 'L', :L)", "L", emMemoria);
                JsonObject answer = service("TimelineMobileSP.getTimeline", pedido);
                assertFalse(answer.get("error").getAsBoolean(), answer.toString());
                assertEquals("Ivo", answer.getAsJsonArray("timeline").get(0).getAsJsonObject().getAsJsonObject("INFO").get("NOMEFUNC").getAsString());
            }
        } finally {
            // Removing the parameter in finally leaves later tests without it, even if one of the
            // passes fails.
            update("DELETE FROM TSIPAR WHERE CHAVE = 'mgepes.ativa.inmemorydataset.batida.ponto'");
        }
    }
}
