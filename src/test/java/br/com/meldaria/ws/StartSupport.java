package br.com.meldaria.ws;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Drives the start as its command line does: a request written to a file, the answer parsed. */
public final class StartSupport {

    private StartSupport() {
    }

    public static JsonObject run(String command, String target, String json) throws Throwable {
        Path file = Files.createTempFile("request", ".json");
        Files.write(file, json.getBytes(StandardCharsets.UTF_8));
        try {
            return JsonParser.parseString(Start.execute(command, target, file.toString())).getAsJsonObject();
        } finally {
            Files.delete(file);
        }
    }

    /** The service's response body. */
    public static JsonObject service(String serviceMethod, String json) throws Throwable {
        return run("service", serviceMethod, json).getAsJsonObject("responseBody");
    }
}
