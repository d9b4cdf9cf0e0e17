/*
 * Contract for configuration types: JSON output, parsing into new instances, defaults.
 */
package br.com.meldaria.pes.model.configuration;

import com.google.gson.JsonObject;

public interface FolhaConfiguration {
    JsonObject toJson();

    FolhaConfiguration fromJson(String string);

    JsonObject getDefaultConfiguration();
}
