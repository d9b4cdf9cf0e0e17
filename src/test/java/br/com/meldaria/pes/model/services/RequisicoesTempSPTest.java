/*
 * Checks the temporary requests screen of RequisicoesTempSP for one address-change request. The
 * user linked to the employee lists the request with the name formatted and the address data
 * attached. The popup returns the address detail by origin id and type, and the company list
 * offers the company by trade name.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.comoUsuario;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class RequisicoesTempSPTest {

    @Test
    void leaderSeesTheAddressRequestOfTheCompany() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9868, 'req temp')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO) VALUES (9868, 1, 'tadeu lima', 1, 10)");
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC) VALUES (9868, 'TADEU', 9868, 1)");
        update("INSERT INTO TFPAEN (ID, CODEMP, CODFUNC, NUMEND, CEP, STATUS) VALUES (986801, 9868, 1, '12', '01001000', 'P')");
        // ORIGEMID and ORIGEMTIPO 'E' point the request at the address row above, which is how
        // both the list and the popup reach the address data.
        update("INSERT INTO TFPREQ (ID, STATUS, ORIGEMID, ORIGEMTIPO, CODEMP, CODFUNC, DTCRIACAO) VALUES (986801, 0, 986801, 'E', 9868, 1, DATE '2026-05-02')");

        // A one-element array lets the lambda hand back the answer, since a lambda can only
        // capture effectively final locals.
        JsonObject[] resposta = new JsonObject[1];
        // The call runs as user 9868, who is linked to employee 1 of the company.
        comoUsuario("9868", () -> resposta[0] = service("RequisicoesTempSP.getRequisicoes", "{\"codEmp\": 9868, \"jsonInfo\": {}}"));
        JsonObject answer = resposta[0];
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        JsonObject req = answer.getAsJsonArray("reqs").get(0).getAsJsonObject();
        // The name stored in lowercase comes back with each word capitalized.
        assertEquals("Tadeu Lima", req.get("NOMEFUNC").getAsString());
        assertEquals("Alteração de Endereço", req.get("tipo").getAsString());
        assertEquals("01001000", req.getAsJsonObject("info").get("cep").getAsString());

        JsonObject popup = service("RequisicoesTempSP.getRequisicoesPopupInfo", "{\"ORIGEMID\": 986801, \"ORIGEMTIPO\": \"E\"}").getAsJsonObject("request");
        assertEquals("12", popup.get("numero").getAsString());
        assertTrue(service("RequisicoesTempSP.getEmpList", "{}").getAsJsonArray("empresas").toString().contains("{\"value\":\"req temp\",\"data\":9868}"));
    }
}
