/*
 * Holds the SEFIP settings as one string under the "cfg" key and converts it to and from JSON. The
 * default is a flat JSON object of string fields, most of them empty and a few preset.
 */
package br.com.meldaria.pes.model.configuration;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class FolhaSEFIPConfiguration implements FolhaConfiguration {
    String cfg;

    @Override
    public JsonObject toJson() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("cfg", this.cfg);
        return jsonObject;
    }

    @Override
    public FolhaConfiguration fromJson(String json) {
        FolhaSEFIPConfiguration config = new FolhaSEFIPConfiguration();
        JsonParser parser = new JsonParser();
        JsonObject jsonObject = parser.parse(json).getAsJsonObject();
        // A missing or JSON-null "cfg" gives a null field, and toJson then writes the key with a
        // JSON null value.
        if(jsonObject.get("cfg") == null || jsonObject.get("cfg").isJsonNull()) {
            config.cfg = null;
        } else {
            config.cfg = jsonObject.get("cfg").getAsString();
        }
        return config;
    }

    @Override
    public JsonObject getDefaultConfiguration() {
        // Every value is a string, including the preset "1" and "115". The object is built fresh
        // on each call, so a caller may change it without affecting later calls.
        JsonObject cfg = new JsonObject();
        cfg.addProperty("codigoFtm", "");
        cfg.addProperty("dataRef", "");
        cfg.addProperty("codEmpResponsavel", "");
        cfg.addProperty("indicadorRecolhimentoFGTS", "1");
        cfg.addProperty("indicadorRecolhimentoINSS", "1");
        cfg.addProperty("codigoRecolhimento", "115");
        cfg.addProperty("modalidade", "");
        cfg.addProperty("tipoInscricaoSoftwarehouse", "1");
        cfg.addProperty("inscricaoSoftwarehouse", "");
        cfg.addProperty("responsavel", "");
        cfg.addProperty("dataRecolhimentoFGTS", "");
        cfg.addProperty("dataRecolhimentoINSS", "");
        cfg.addProperty("indJAM", "");
        return cfg;
    }


}
