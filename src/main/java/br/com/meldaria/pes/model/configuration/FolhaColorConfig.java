/*
 * Stores one theme name under the JSON property theme; toJson and fromJson convert it, and the
 * default theme is night-blue.
 */
package br.com.meldaria.pes.model.configuration;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class FolhaColorConfig implements FolhaConfiguration {

    private String theme;

    @Override
    public JsonObject toJson() {
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("theme", theme);

        return jsonObject;
    }

    @Override
    public FolhaConfiguration fromJson(String string) {
        FolhaColorConfig config = new FolhaColorConfig();

        JsonParser parser = new JsonParser();
        JsonObject jsonObject = parser.parse(string).getAsJsonObject();

        // A missing or JSON-null theme gives a new config whose theme is null. fromJson never
        // changes the instance it is called on.
        if(jsonObject.get("theme") != null && !jsonObject.get("theme").isJsonNull()) {
            config.theme = jsonObject.get("theme").getAsString();
        } else {
            config.theme = null;
        }

        return config;
    }

    @Override
    public JsonObject getDefaultConfiguration() {
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("theme", "night-blue");

        return jsonObject;
    }
}
