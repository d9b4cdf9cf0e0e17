/*
 * Registers a CEP bound to a street, district and city created here, then reads it back with the
 * state, city, district and street names resolved. It deletes the CEP and checks that the lookup
 * then finds nothing. A request without a CEP must get the error answer with its message.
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

class BuscaCepSPTest {

    /**
     * Looks up the addresses of a CEP and fails the test at once if the answer flags an error, so
     * callers only handle the enderecos array.
     */
    private static JsonArray enderecos(String cep) throws Throwable {
        JsonObject answer = service("BuscaCepSP.getRegistrosLocaisPorCep", "{\"cep\": \"" + cep + "\"}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        return answer.getAsJsonArray("enderecos");
    }

    @Test
    void registeredCepIsFoundWithItsPlaceNamesAndDeleted() throws Throwable {
        // The city points at state 9903, which is how descUf resolves to Minas Gerais.
        update("INSERT INTO TSIUFS (CODUF, UF, DESCRICAO) VALUES (9903, 'MG', 'Minas Gerais')");
        update("INSERT INTO TSICID (CODCID, NOMECID, UF) VALUES (990301, 'Uberlândia', 9903)");
        update("INSERT INTO TSIBAI (CODBAI, NOMEBAI) VALUES (990301, 'Centro')");
        update("INSERT INTO TSIEND (CODEND, NOMEEND) VALUES (990301, 'Avenida Afonso Pena')");
        // The same JSON is sent both to register and to delete the CEP, so both calls name the
        // same record.
        String endereco = "{\"infosEndereco\": {\"cep\": \"09903010\", \"codEnd\": 990301, \"codBairro\": 990301, \"codCid\": 990301, \"intervalo\": \"1 a 999\"}}";

        JsonObject saved = service("BuscaCepSP.cadastraCep", endereco);
        assertFalse(saved.get("error").getAsBoolean(), saved.toString());

        JsonArray found = enderecos("09903010");
        assertEquals(1, found.size());
        JsonObject e = found.get(0).getAsJsonObject();
        assertEquals("Uberlândia", e.get("descCid").getAsString());
        assertEquals("Centro", e.get("descBairro").getAsString());
        assertEquals("Avenida Afonso Pena", e.get("descEnd").getAsString());
        assertEquals("Minas Gerais", e.get("descUf").getAsString());

        service("BuscaCepSP.excluiCep", endereco);
        assertEquals(0, enderecos("09903010").size());
    }

    @Test
    void missingCepGetsTheErrorAnswer() throws Throwable {
        JsonObject answer = service("BuscaCepSP.getRegistrosLocaisPorCep", "{}");
        assertTrue(answer.get("error").getAsBoolean());
        assertEquals("Informe um CEP para buscar endereços!", answer.get("exceptionMsg").getAsString());
    }
}
