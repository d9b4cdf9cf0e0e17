/*
 * Holds one comma-separated string of column keys under the JSON property controlePontoColunas.
 * toJson writes it, fromJson builds a fresh instance from JSON text, and getDefaultConfiguration
 * supplies the full list.
 */
package br.com.meldaria.pes.model.configuration;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class ControlePontoColunasConfiguration implements FolhaConfiguration {

    private String controlePontoColunas;

    @Override
    public JsonObject toJson() {
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("controlePontoColunas", controlePontoColunas);

        return jsonObject;
    }

    @Override
    public FolhaConfiguration fromJson(String string) {
        ControlePontoColunasConfiguration config = new ControlePontoColunasConfiguration();

        JsonParser parser = new JsonParser();
        JsonObject jsonObject = parser.parse(string).getAsJsonObject();

        // A missing key and an explicit JSON null both leave the field null; fromJson fills a new
        // object and leaves this one unchanged.
        if(jsonObject.get("controlePontoColunas") != null && !jsonObject.get("controlePontoColunas").isJsonNull()) {
            config.controlePontoColunas = jsonObject.get("controlePontoColunas").getAsString();
        } else {
            config.controlePontoColunas = null;
        }

        return config;
    }

    @Override
    public JsonObject getDefaultConfiguration() {
        JsonObject jsonObject = new JsonObject();

        // The default is one string holding 17 comma-separated keys, not a JSON array.
        jsonObject.addProperty("controlePontoColunas", "previsto,normal,faltas,extra,excedente,dsrFer,noturna,excedenteNot,dsrFerNot,atestado,licenca,compensacao,ferias,feriado,afastamento,bonificado,trabalhado");

        return jsonObject;
    }
}
