/*
 * Stand-in for the host platform's service context: the request body (JSON, or XML where the code
 * reads XML), the response, the logged-in user and the client events a service raises.
 */
package br.com.meldaria.ws;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import com.google.gson.JsonObject;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jdom.Element;

public class ServiceContext {

    private static final ThreadLocal<ServiceContext> CURRENT = new ThreadLocal<>();

    private JsonObject jsonRequestBody = new JsonObject();
    private JsonObject jsonResponse;
    private Element requestBody = new Element("requestBody");
    private final Element bodyElement = new Element("responseBody");
    private Object autentication = AuthenticationInfo.getCurrentOrNull();
    private String resourceId;
    private final Map<String, Object> clientEvents = new LinkedHashMap<>();
    /** The HTTP session of a logged-in user: the host keeps its front facade there. */
    private final Map<String, Object> sessionAttributes = new HashMap<>(Map.of("MGEFrontFacade", new br.com.meldaria.modelcore.facades.MGEFrontFacade()));
    private final Map<String, String> headers = new HashMap<>();
    private int status = 1;
    private String statusMessage;
    private final String httpSessionId = java.util.UUID.randomUUID().toString();

    private HttpServletRequest httpRequest;

    public ServiceContext() {
    }

    /** A context for a call made from inside the module (a job), with the HTTP request it has, if any. */
    public ServiceContext(HttpServletRequest httpRequest) {
        this.httpRequest = httpRequest;
    }

    public static ServiceContext getCurrent() {
        return CURRENT.get();
    }

    public void makeCurrent() {
        CURRENT.set(this);
    }

    public void destroyContext() {
        if (CURRENT.get() == this) {
            CURRENT.remove();
        }
    }

    public JsonObject getJsonRequestBody() {
        return jsonRequestBody;
    }

    public void setJsonRequestBody(JsonObject body) {
        this.jsonRequestBody = body;
    }

    public JsonObject getJsonResponse() {
        return jsonResponse;
    }

    public void setJsonResponse(JsonObject response) {
        this.jsonResponse = response;
    }

    public Element getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(Element requestBody) {
        this.requestBody = requestBody;
    }

    public Element getBodyElement() {
        return bodyElement;
    }

    public Object getAutentication() {
        return autentication;
    }

    public void setAutentication(Object autentication) {
        this.autentication = autentication;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    /** A folder for the files a service writes for its caller (the setting "pes.temp.dir", else the system's). */
    public java.io.File getTempFolder() {
        java.io.File dir = new java.io.File(System.getProperty("pes.temp.dir", System.getProperty("java.io.tmpdir")));
        dir.mkdirs();
        return dir;
    }

    public void addClientEvent(String name, Object content) {
        clientEvents.put(name, content);
    }

    public Map<String, Object> getClientEvents() {
        return clientEvents;
    }

    /** The answer's status (1 ok, 0 error, 2 information) and its message, as the host sends them back. */
    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    /** The id of the HTTP session this call belongs to (one per context). */
    public String getHttpSessionId() {
        return httpSessionId;
    }

    /** The HTTP request of the call: its headers and a session that keeps attributes for this context. */
    public HttpServletRequest getHttpRequest() {
        if (httpRequest != null) {
            return httpRequest;
        }
        HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
                new Class<?>[] { HttpSession.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getAttribute":
                            return sessionAttributes.get((String) args[0]);
                        case "setAttribute":
                            sessionAttributes.put((String) args[0], args[1]);
                            return null;
                        case "removeAttribute":
                            sessionAttributes.remove((String) args[0]);
                            return null;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getSession":
                            return session;
                        case "getHeader":
                            return headers.get((String) args[0]);
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
