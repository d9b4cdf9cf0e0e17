/*
 * Keeps four comma-separated lists of employee field codes, one each for personal, contract,
 * address and foreign-worker fields. It converts them to and from a JSON object with one string
 * property per group. fromJson builds and returns a new instance instead of filling this one.
 * getDefaultConfiguration supplies the preset lists as JSON rather than as an instance.
 */
package br.com.meldaria.pes.model.configuration;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class FuncionarioCamposConfig implements FolhaConfiguration {

    /**
     * Each list holds codes separated by commas with no spaces, as in the defaults. A list is null
     * when its key was absent or null in the parsed JSON.
     */
    private String pessoalFields;
    private String contratoFields;
    private String enderecoFields;
    private String estrangeiroFields;

    @Override
    public JsonObject toJson() {
        // Null fields are written as JSON null, which fromJson reads back as null, so a round trip
        // keeps them null.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("pessoalFields", this.pessoalFields);
        jsonObject.addProperty("contratoFields", this.contratoFields);
        jsonObject.addProperty("enderecoFields", this.enderecoFields);
        jsonObject.addProperty("estrangeiroFields", this.estrangeiroFields);
        return jsonObject;
    }

    @Override
    public FolhaConfiguration fromJson(String json) {
        FuncionarioCamposConfig config = new FuncionarioCamposConfig();
        JsonParser parser = new JsonParser();
        JsonObject jsonObject = parser.parse(json).getAsJsonObject();
        // Each key is read on its own, so a partial object fills the keys that are present and
        // leaves the rest null.
        if(jsonObject.get("pessoalFields") == null || jsonObject.get("pessoalFields").isJsonNull()) {
            config.pessoalFields = null;
        } else {
            config.pessoalFields = jsonObject.get("pessoalFields").getAsString();
        }
        if(jsonObject.get("contratoFields") == null || jsonObject.get("contratoFields").isJsonNull()) {
            config.contratoFields = null;
        } else {
            config.contratoFields = jsonObject.get("contratoFields").getAsString();
        }
        if(jsonObject.get("enderecoFields") == null || jsonObject.get("enderecoFields").isJsonNull()) {
            config.enderecoFields = null;
        } else {
            config.enderecoFields = jsonObject.get("enderecoFields").getAsString();
        }
        if(jsonObject.get("estrangeiroFields") == null || jsonObject.get("estrangeiroFields").isJsonNull()) {
            config.estrangeiroFields = null;
        } else {
            config.estrangeiroFields = jsonObject.get("estrangeiroFields").getAsString();
        }
        return config;
    }

    @Override
    public JsonObject getDefaultConfiguration() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("pessoalFields", "CPF,PIS,ESTADOCIVIL,DTNASC,CODPAISNAC,TELEFONE,CELULAR");
        // The contract list contains VÍNCULO, which has an accented letter, so this text is not
        // plain ASCII.
        jsonObject.addProperty("contratoFields", "MATRICULA,DTADM,PRIMEMPREGO,REGIMEJOR,NOMESIND,SALBASE,TIPSAL,VÍNCULO,DESCRDEP");
        jsonObject.addProperty("enderecoFields", "CODCID,CEP");
        jsonObject.addProperty("estrangeiroFields", "DTCHEGPAIS,RNE");
        return jsonObject;
    }
}
