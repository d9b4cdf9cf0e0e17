package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.NoTelegramIdException;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.Map;

/**
 * Calls the module's cloud functions over HTTP: a function is reached at
 * <base>/<function name>, the base being the system property "pes.lambda.url"
 * (default http://localhost:8090). Bodies and answers are JSON.
 */
public class LambdaHelper {

    public static final String BASE_URL_PROPERTY = "pes.lambda.url";

    public static String getUrl(String function) {
        String base = System.getProperty(BASE_URL_PROPERTY, "http://localhost:8090").replaceAll("/+$", "");
        return base + "/" + URLEncoder.encode(function, StandardCharsets.UTF_8);
    }

    /**
     * Posts the body to the url with the given headers (may be null) and returns the JSON answer;
     * an answer that is not a JSON object comes back as {"error": true, "message": text}, and a
     * failed HTTP status sets "error" too.
     */
    public static JsonObject callLambda(String url, Map<String, String> headers, JsonObject body) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(60))
                .header("Content-Type", "application/json");
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                // Entries with a null value are skipped, because HttpRequest.Builder.header
                // rejects null values.
                if (h.getValue() != null) {
                    builder.header(h.getKey(), h.getValue());
                }
            }
        }
        // A null body is still posted, as an empty JSON object.
        String text = body == null ? "{}" : body.toString();
        builder.POST(HttpRequest.BodyPublishers.ofString(text, StandardCharsets.UTF_8));

        // A new client is built on every call. The 10-second connect timeout is separate from the
        // 60-second limit on the whole request.
        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
        HttpResponse<String> response = client.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

        JsonObject result;
        try {
            JsonElement parsed = JsonParser.parseString(response.body());
            if (parsed.isJsonObject()) {
                result = parsed.getAsJsonObject();
            } else {
                result = new JsonObject();
                result.add("data", parsed);
            }
        } catch (Exception e) {
            // An unparsable answer keeps its raw text as "message", so the caller still sees what
            // came back.
            result = new JsonObject();
            result.addProperty("message", response.body());
            result.addProperty("error", true);
        }
        // A status outside 2xx forces "error" to true, even over an "error": false in the answer.
        // The answer's own "message" is kept when it has one.
        if (response.statusCode() < 200 || response.statusCode() > 299) {
            result.addProperty("error", true);
            if (!result.has("message")) {
                result.addProperty("message", "HTTP " + response.statusCode());
            }
        } else if (!result.has("error")) {
            result.addProperty("error", false);
        }
        return result;
    }

    /** Like callLambda(url, headers, body), also sending the caller's session id and server location. */
    public static JsonObject callLambda(ServiceContext ctx, String url, Map<String, String> headers, JsonObject body) throws Exception {
        // The headers are copied so the caller's map is left unchanged. The session cookie then
        // replaces any "Cookie" entry it held.
        Map<String, String> all = new java.util.HashMap<>();
        if (headers != null) {
            all.putAll(headers);
        }
        String jsession = getJsessionId(ctx);
        if (jsession != null) {
            all.put("Cookie", "JSESSIONID=" + jsession);
        }
        String location = getLocation(ctx);
        if (location != null) {
            all.put("X-Location", location);
        }
        return callLambda(url, all, body);
    }

    /** The JSESSIONID of the caller's HTTP request, from its Cookie header; null if it has none. */
    public static String getJsessionId(ServiceContext ctx) {
        String cookie = header(ctx, "Cookie");
        if (cookie == null) {
            return null;
        }
        // For example, "a=1; JSESSIONID=XYZ" gives "XYZ". The cookie name is matched ignoring
        // case, and the split limit of 2 keeps any "=" inside the value.
        for (String part : cookie.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && "JSESSIONID".equalsIgnoreCase(kv[0].trim())) {
                return kv[1].trim();
            }
        }
        return null;
    }

    /** The address this server was reached at (scheme and host), from the Origin or Host header. */
    public static String getLocation(ServiceContext ctx) {
        String origin = header(ctx, "Origin");
        if (origin != null && !origin.isEmpty()) {
            return origin.replaceAll("/+$", "");
        }
        String host = header(ctx, "Host");
        return host == null || host.isEmpty() ? null : "http://" + host;
    }

    /** Sends the message to the employee's Telegram chat (TFPFUN.TELEGRAMID) through the "sendTelegramMessage" function. */
    public static JsonObject sendTelegramNotification(BigDecimal codEmp, BigDecimal codFunc, String message) throws Exception {
        BigDecimal telegramId = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            // This opens its own session and always closes it in the finally block, before any
            // HTTP call is made.
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT TELEGRAMID FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            rs = sql.executeQuery();
            if (rs.next()) {
                telegramId = rs.getBigDecimal("TELEGRAMID");
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
        }
        // A missing TFPFUN row and a null TELEGRAMID both throw here, so nothing is sent.
        if (telegramId == null) {
            throw new NoTelegramIdException(codEmp, codFunc);
        }
        JsonObject body = new JsonObject();
        body.addProperty("chat_id", telegramId);
        body.addProperty("text", message);
        body.addProperty("parse_mode", "HTML");
        return callLambda(getUrl("sendTelegramMessage"), null, body);
    }

    /** Stores the events package under the given version through "updateFormulaPkg". */
    public static JsonObject updateEventosPkg(JsonObject pkg, String version) throws Exception {
        return updatePkg(pkg, "eventos", version);
    }

    /** Stores the EBA events package under the given version through "updateFormulaPkg". */
    public static JsonObject updateEbaPkg(JsonObject pkg, String version) throws Exception {
        return updatePkg(pkg, "eba", version);
    }

    private static JsonObject updatePkg(JsonObject pkg, String type, String version) throws Exception {
        JsonObject body = new JsonObject();
        body.add("pkg", pkg);
        body.addProperty("pkgName", type);
        body.addProperty("version", version);
        // The same type text goes out as both pkgName and pkgType.
        body.addProperty("pkgType", type);
        return callLambda(getUrl("updateFormulaPkg"), null, body);
    }

    /**
     * Reads the salary survey sheet: mode "filter" (the filter options), "data" (the rows for
     * the filter in body) or "analytic" (averages per CBO for body's user_cbos and regiao).
     */
    public static JsonObject getCargosSalariosSheet(String mode, JsonObject body) throws Exception {
        JsonObject request = new JsonObject();
        request.addProperty("mode", mode);
        request.add("data", body == null ? new JsonObject() : body);
        JsonObject result = callLambda(getUrl("CargosSalarios"), null, request);
        JsonElement error = result.get("error");
        // On success, "error": false is removed so the caller sees only the function's own fields.
        // A true "error" stays.
        if (error != null && error.isJsonPrimitive() && !error.getAsBoolean()) {
            result.remove("error");
        }
        return result;
    }

    /**
     * A null context, or one whose HTTP request cannot be read, counts as the header being absent.
     */
    private static String header(ServiceContext ctx, String name) {
        try {
            return ctx == null ? null : ctx.getHttpRequest().getHeader(name);
        } catch (Exception e) {
            return null;
        }
    }
}
