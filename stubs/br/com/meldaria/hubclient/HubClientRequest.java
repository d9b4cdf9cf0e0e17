/* Stand-in for the host platform's integration hub request: app, service path, method, headers, query and body. */
package br.com.meldaria.hubclient;

import java.util.LinkedHashMap;
import java.util.Map;

public class HubClientRequest {

    /** HTTP methods. */
    public static final class Methods {
        public static final String GET = "GET";
        public static final String POST = "POST";

        private Methods() {
        }
    }

    /** Content types. */
    public static final class ContentType {
        public static final String JSON = "application/json";

        private ContentType() {
        }
    }

    private String appKey;
    private String appSecret;
    private String app;
    private String service;
    private String method = Methods.GET;
    private String contentType;
    private String stringBody;
    private final Map<String, String> queryParameters = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public void setService(String service) {
        this.service = service;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setStringBody(String stringBody) {
        this.stringBody = stringBody;
    }

    public void addQueryParameters(Map<String, String> params) {
        queryParameters.putAll(params);
    }

    /** The request headers; callers add to this map. */
    public Map<String, String> getHeaders() {
        return headers;
    }

    String appKey() {
        return appKey;
    }

    String appSecret() {
        return appSecret;
    }

    String app() {
        return app;
    }

    String service() {
        return service;
    }

    String method() {
        return method;
    }

    String contentType() {
        return contentType;
    }

    String stringBody() {
        return stringBody;
    }

    Map<String, String> queryParameters() {
        return queryParameters;
    }
}
