/*
 * Stand-in for the host platform's integration hub client: sends the request over HTTP to the
 * hub at the address of the system property "pes.hub.url" (default http://localhost:8089),
 * as <hub>/<app><service>?<query>, with the app key and secret as headers.
 */
package br.com.meldaria.hubclient;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

public class HubClient {

    /** Failed statuses come back as responses instead of exceptions. */
    public static final int CONFIG_CONTINUE_WHEN_ERROR = 1;

    private final int config;

    public HubClient(int config) {
        this.config = config;
    }

    public HubClientResponse execute(HubClientRequest request) throws Exception {
        String base = System.getProperty("pes.hub.url", "http://localhost:8089");
        StringBuilder url = new StringBuilder(base.replaceAll("/+$", ""));
        if (request.app() != null) {
            url.append('/').append(request.app());
        }
        String service = request.service() == null ? "" : request.service();
        url.append(service.startsWith("/") ? "" : "/").append(service);
        char sep = '?';
        for (Map.Entry<String, String> p : request.queryParameters().entrySet()) {
            url.append(sep).append(URLEncoder.encode(p.getKey(), StandardCharsets.UTF_8))
                .append('=').append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), StandardCharsets.UTF_8));
            sep = '&';
        }

        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url.toString())).timeout(Duration.ofSeconds(60));
        if (request.appKey() != null) {
            builder.header("X-App-Key", request.appKey());
        }
        if (request.appSecret() != null) {
            builder.header("X-App-Secret", request.appSecret());
        }
        if (request.contentType() != null) {
            builder.header("Content-Type", request.contentType());
        }
        for (Map.Entry<String, String> h : request.getHeaders().entrySet()) {
            if (h.getValue() != null) {
                builder.header(h.getKey(), h.getValue());
            }
        }
        String body = request.stringBody();
        builder.method(request.method(), body == null ? HttpRequest.BodyPublishers.noBody()
            : HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));

        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
        HttpResponse<byte[]> response = client.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
        HubClientResponse result = new HubClientResponse(response.statusCode(), response.body());
        if ((config & CONFIG_CONTINUE_WHEN_ERROR) == 0 && (response.statusCode() < 200 || response.statusCode() > 299)) {
            throw new IOException("Hub respondeu " + response.statusCode() + ": " + result.getStringBody());
        }
        return result;
    }
}
