/*
 * Importer for ControlID clocks, sending JSON bodies in HTTPS POST requests to the configured
 * address and port. openSession logs in with the configured user and password and keeps the
 * returned session token. startImportation then downloads the AFD from the last stored NSR using
 * that token, passes the text to writeAFD and runs importaAFD, and closeSession logs out. The
 * calls must run in that order: both the download and the logout put the token in the query
 * string, and closeSession does nothing without one.
 */
package br.com.meldaria.pes.model.importadores.ponto.maquinas;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.pes.model.importadores.ponto.vo.PontoConfig;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.JsonUtils;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ControlID extends ImportaPontoImpl implements ImportaPonto {

    private PontoConfig configuration;

    /**
     * Session token of this ControlID instance; each clock import keeps its own session.
     */
    private String SESSION;

    private static final String CONTROLID_ERROR_MSG = "ControlID ERROR: %s";

    public ControlID(final JdbcWrapper wrapper, final PontoConfig configuration) throws Exception {
        super(wrapper, configuration);
        this.configuration = configuration;
    }

    @Override
    public boolean openSession() {
        try {
            // Any failure, including a non-200 reply or a reply that is not a JSON object, is
            // printed and reported as false, leaving SESSION unchanged.
            JsonObject login = new JsonObject();
            login.addProperty("login", configuration.getUser());
            login.addProperty("password", configuration.getPass());

            HttpEntity entity = controlIDRequest("login.fcgi", login);
            JsonObject response = parseHttpEntityToJsonObject(entity);
            SESSION = JsonUtils.getString(response, "session");
            System.out.println("ControlID ============ sessão aberta");
            return true;

        } catch (Exception e) {
            System.out.println(String.format(CONTROLID_ERROR_MSG, e.getMessage()));
            e.printStackTrace();

            return false;
        }
    }

    @Override
    public boolean startImportation() {
        // Returns false after printing any failure in the download or the import; nothing is
        // rethrown.
        try {
            downloadAFD();
            importaAFD();
            return true;

        } catch (Exception e) {
            System.out.println(String.format(CONTROLID_ERROR_MSG, e.getMessage()));
            e.printStackTrace();

            return false;
        }
    }

    @Override
    public void closeSession() {
        // Skips the logout when no login ever stored a session.
        if (SESSION == null) return;

        try {
            controlIDRequest(String.format("logout.fcgi?session=%s", SESSION), new JsonObject());
        } catch (Exception e) {
            System.out.println(String.format(CONTROLID_ERROR_MSG, e.getMessage()));
            e.printStackTrace();
        }
    }

    private void downloadAFD() throws Exception {

        final JsonObject body = new JsonObject();
        // Requests records from the last stored NSR, e.g. a stored NSR of 250 sends {"nsr":250}.
        body.addProperty("nsr", configuration.getLastNsr());

        HttpEntity entity = controlIDRequest(String.format("get_afd.fcgi?session=%s", SESSION), body);
        // The reply body is read as text in the platform default charset and handed to writeAFD.
        writeAFD(IOUtils.toString(entity.getContent()));
    }

    private JsonObject parseHttpEntityToJsonObject(HttpEntity entity) throws Exception {
        try {
            return new JsonParser().parse(EntityUtils.toString(entity)).getAsJsonObject();
        } catch (Exception e) {
            System.out.println(String.format(CONTROLID_ERROR_MSG, e.getMessage()));
            throw e;
        }
    }

    private HttpEntity controlIDRequest(String endPoint, JsonObject body) throws ClientProtocolException, IOException {
        // The URL is https, then the configured IP and port, then the endpoint with any query
        // string; a new client is created for every request.
        String controlIDAddress = String.format("https://%s:%s/%s", configuration.getIpAdress(), configuration.getPort(), endPoint);
        HttpPost post = new HttpPost(controlIDAddress);
        post.setHeader("Content-Type", "application/json");

        post.setEntity(new StringEntity(body.toString()));
        System.out.println(String.format("Conectando no endereço: %s", controlIDAddress));
        HttpClient client = new DefaultHttpClient();
        HttpResponse response = client.execute(post);
        HttpEntity entity = response.getEntity();
        // Any status other than 200 throws registered error PES_E00699; the entity is returned
        // unread, so the caller consumes it.
        if (response.getStatusLine().getStatusCode() != 200) {
            throw (RuntimeException) SKError.registry(TSLevel.ERROR, "PES_E00699", new RuntimeException("Não foi possivel conectar ao relogio de ponto da Control ID"));
        }

        return entity;
    }

    @Override
    public JsonArray getErros() {
        return null;
    }
}
