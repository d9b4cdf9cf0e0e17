/*
 * Keeps one optional cfg string that toJson and fromJson convert to and from Gson JSON, and offers
 * an empty object as its default configuration.
 */
package br.com.meldaria.pes.model.configuration;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class FolhaIntegracaoContabilConfiguration implements FolhaConfiguration {

    String cfg;

    @Override
    public JsonObject toJson() {
        JsonObject jsonObject = new JsonObject();
        // Gson writes a null cfg as JSON null, and fromJson maps that back to null.
        jsonObject.addProperty("cfg", this.cfg);
        return jsonObject;
    }

    /**
     * Builds a FolhaIntegracaoContabilConfiguration; a missing key or JSON null gives a
     * null cfg.
     */
    @Override
    public FolhaConfiguration fromJson(String json) {
        FolhaIntegracaoContabilConfiguration config = new FolhaIntegracaoContabilConfiguration();
        JsonParser parser = new JsonParser();
        JsonObject jsonObject = parser.parse(json).getAsJsonObject();
        if (jsonObject.get("cfg") != null && !jsonObject.get("cfg").isJsonNull()) {
            config.cfg = jsonObject.get("cfg").getAsString();
        } else {
            config.cfg = null;
        }
        return config;
    }

    @Override
    public JsonObject getDefaultConfiguration() {
        // A new object on each call with no keys, so callers get no default settings from it.
        JsonObject cfg = new JsonObject();
        return cfg;
    }
}
