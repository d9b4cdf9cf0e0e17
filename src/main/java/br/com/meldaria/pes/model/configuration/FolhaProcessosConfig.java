/*
 * Carries the processes setting as one string and maps it to and from a JSON object with a single
 * "processos" key. The default configuration prefers a pending "newprocessos" file. When that file
 * holds a non-empty "processos" array, the array and the file's "configs" object are returned
 * together, and the file is deleted so it is used once. When the file has no processes, or any
 * step throws, the default JSON from ProcessoManager is returned instead.
 */
package br.com.meldaria.pes.model.configuration;

import br.com.meldaria.pes.model.helpers.FileUtils;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class FolhaProcessosConfig implements FolhaConfiguration {
    String processos = "";

    @Override
    public JsonObject toJson() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("processos", this.processos);
        return jsonObject;
    }

    @Override
    public FolhaConfiguration fromJson(String json) {
        FolhaProcessosConfig config = new FolhaProcessosConfig();
        JsonParser parser = new JsonParser();
        JsonObject jsonObject = parser.parse(json).getAsJsonObject();
        // A missing key and an explicit JSON null both give null, not the empty string the field
        // starts with.
        if(jsonObject.get("processos") == null || jsonObject.get("processos").isJsonNull()) {
            config.processos = null;
        } else {
            config.processos = jsonObject.get("processos").getAsString();
        }
        return config;
    }

    @Override
    public JsonObject getDefaultConfiguration() {
        try {
            JsonArray jsonProcs = FileUtils.createOrAccessFile("newprocessos").getAll("processos");
            if(jsonProcs==null || jsonProcs.size()==0) return ProcessoManager.getDefaultJsonFile();
            JsonObject configs = FileUtils.createOrAccessFile("newprocessos").getField("configs");
            JsonObject processos = new JsonObject();
            processos.add("processos", jsonProcs);
            processos.add("configs", configs);
            // Runs only after both parts were read, so a failed read leaves the file in place for
            // the next attempt.
            FileUtils.getFile("newprocessos").delete();
            return processos;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return ProcessoManager.getDefaultJsonFile();
    }


}
