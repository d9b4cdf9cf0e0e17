/* Stand-in for the host platform's integration hub response: status code and body. */
package br.com.meldaria.hubclient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class HubClientResponse {

    private final Integer responseCode;
    private final byte[] body;

    HubClientResponse(Integer responseCode, byte[] body) {
        this.responseCode = responseCode;
        this.body = body == null ? new byte[0] : body;
    }

    public Integer getResponseCode() {
        return responseCode;
    }

    public String getStringBody() {
        return new String(body, StandardCharsets.UTF_8);
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(body);
    }
}
