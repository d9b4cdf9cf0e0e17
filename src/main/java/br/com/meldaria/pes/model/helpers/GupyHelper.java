package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.pes.model.folha.domain.GupyJob;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Client of the recruiting service's API: publishes vacancies and registers the webhook that
 * brings back published jobs and new applications. The API is reached at the system property
 * "pes.gupy.url" (default http://localhost:8092); the access token is the system parameter
 * GUPYTOKEN.
 */
public class GupyHelper {

	public static final String TOKEN_PARAMETER = "GUPYTOKEN";

	/** Publishes the vacancy; returns the job the service created. */
	public JsonObject createJob(GupyJob job) throws Exception {
		return post("/api/v1/jobs", job.toJson());
	}

	/** Registers url as the address the service calls when a job is published or an application created. */
	public JsonObject configureWebhook(String url) throws Exception {
		JsonObject result = new JsonObject();
		// One POST per action, sent in turn. The result holds each response under its action. If
		// the second call fails, the first webhook stays registered.
		for (String action : new String[] { "job.published", "application.created" }) {
			JsonObject body = new JsonObject();
			body.addProperty("action", action);
			body.addProperty("postbackUrl", url);
			body.addProperty("status", "enabled");
			result.add(action, post("/api/v1/webhooks", body));
		}
		return result;
	}

	private JsonObject post(String path, JsonObject body) throws Exception {
		// Trailing slashes are trimmed so base + path has exactly one slash.
		String base = System.getProperty("pes.gupy.url", "http://localhost:8092").replaceAll("/+$", "");
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base + path))
				.timeout(Duration.ofSeconds(60))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
		// Read on every call, so a changed token applies at once. Without a token the request goes
		// without an Authorization header.
		String token = MGECoreParameter.getParameterAsString(TOKEN_PARAMETER);
		if (token != null && !token.isEmpty()) {
			builder.header("Authorization", "Bearer " + token);
		}
		// A new client for each call. Connecting is limited to 10 s and the whole request to 60 s.
		HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
		HttpResponse<String> response = client.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		// Any status outside 2xx is registered as PES_E00153 with the response body and then
		// thrown.
		if (response.statusCode() < 200 || response.statusCode() > 299) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00153",
					new Exception("Falha na integração de vagas (HTTP " + response.statusCode() + "): " + response.body()));
		}
		String text = response.body();
		// An empty body, such as a 204 answer, gives an empty object.
		if (text == null || text.trim().isEmpty()) {
			return new JsonObject();
		}
		JsonElement parsed = JsonParser.parseString(text);
		if (parsed.isJsonObject()) {
			return parsed.getAsJsonObject();
		}
		// A body that is not an object, such as an array or a number, is returned under "data".
		JsonObject wrapped = new JsonObject();
		wrapped.add("data", parsed);
		return wrapped;
	}
}
