/* Stand-in for the host platform's link to the mobile middleware, an outside server: pushes are posted as
 * JSON to the URL in system property mobile.middleware.url (default http://localhost:8095/push). */
package br.com.meldaria.modelcore.labs.mobile;

import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class MobileMiddleware {

    public static void sendPush(String app, BigDecimal codUsu, String titulo, String conteudo, Map<String, String> parametros)
            throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("app", app);
        body.addProperty("codUsu", codUsu);
        body.addProperty("titulo", titulo);
        body.addProperty("conteudo", conteudo);
        JsonObject params = new JsonObject();
        if (parametros != null) {
            for (Map.Entry<String, String> e : parametros.entrySet()) {
                params.addProperty(e.getKey(), e.getValue());
            }
        }
        body.add("parametros", params);

        URL url = new URL(System.getProperty("mobile.middleware.url", "http://localhost:8095/push"));
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        try {
            con.setConnectTimeout(10000);
            con.setReadTimeout(20000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = con.getResponseCode();
            if (code / 100 != 2) {
                throw new IllegalStateException("Middleware móvel respondeu " + code + " ao enviar notificação.");
            }
        } finally {
            con.disconnect();
        }
    }
}
