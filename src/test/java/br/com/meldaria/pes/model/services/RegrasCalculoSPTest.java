package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class RegrasCalculoSPTest {

    private static JsonObject salva(int cod) throws Throwable {
        return service("RegrasCalculoSP.saveCadastroRegra", "{\"operacao\": \"adicao\", \"regra\": {\"CODREGCALC\": " + cod
                + ", \"DESCRICAO\": \"Regra " + cod + "\", \"RESPFOLHA\": \"N\", \"TIPMES\": \"C\", \"FEVEREIRO30\": \"S\"}}");
    }

    @Test
    void savedRuleIsListedAndRead() throws Throwable {
        assertEquals("Regra 7300", salva(7300).get("DESCRICAO").getAsString());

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
        JsonObject answer = salva(7301);
        assertTrue(answer.get("error").getAsBoolean());
        assertTrue(answer.get("errorMsg").getAsString().endsWith("Motivo: Código ja cadastrado"), answer.toString());
    }
}
