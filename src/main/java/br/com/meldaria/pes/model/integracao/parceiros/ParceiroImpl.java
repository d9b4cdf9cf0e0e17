/*
 * Opens a session with the integration server and stores the returned session values in the
 * partner's configuration. openSession posts a login through createRequest, parses the reply with
 * parseHttpEntityToJsonObject, and, when a token and session id come back, rewrites the partner's
 * JSON property list with updateProperties and saves it through the provider. createRequest builds
 * each POST from the request body's fields and throws on any status other than 200. SERVER_HOST is
 * read once from a system property and is shared by every instance.
 */
package br.com.meldaria.pes.model.integracao.parceiros;

import br.com.meldaria.pes.model.integracao.model.ParceirosIntegracao;
import br.com.meldaria.pes.model.integracao.model.VagasIntegrationProperties;
import br.com.meldaria.pes.model.integracao.provider.IntegracaoProvider;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.meldaria.util.JsonUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

abstract class ParceiroImpl {
    private final ParceirosIntegracao parceiro;
    private final IntegracaoProvider provider;
    /**
     * Read once when the class loads, so changing pes.integration.url afterwards has no effect on
     * requests.
     */
    private static final String SERVER_HOST = System.getProperty("pes.integration.url", "http://localhost:8094");
    static String SERVER_TOKEN;

    public ParceiroImpl(final ParceirosIntegracao parceiro, final IntegracaoProvider provider) {
        this.parceiro = parceiro;
        this.provider = provider;
    }

    /**
     * Returns true only when the login reply has both token and sessionID; otherwise nothing is
     * changed or saved and false is returned.
     */
    public boolean openSession(final JsonObject requestBody) throws Exception {
        JsonObject login = new JsonObject();
        login.addProperty("username", "<username>");
        login.addProperty("password", "<password>");

        // A non-200 reply throws inside createRequest, so the parsing below only runs on a status
        // of 200.
        HttpEntity response = createRequest("authentication/login", login, requestBody);

        JsonObject body = parseHttpEntityToJsonObject(response);
        String token = JsonUtils.getString(body, "token");
        String sessionId = JsonUtils.getString(body, "sessionID");
        // The reply's properties object carries the job.published and application.created values
        // that are stored next to the session.
        JsonObject jsonArray = JsonUtils.getJsonObject(body, "properties");
        String jobPub = JsonUtils.getString(jsonArray, "job.published");
        String applCreated = JsonUtils.getString(jsonArray, "application.created");

        if (token != null && sessionId != null) {
            final Type listType = new TypeToken<ArrayList<VagasIntegrationProperties>>() {
            }.getType();
            Gson gson = new Gson();
            // The partner's propriedades string is a JSON array of key/value entries, read here
            // into a mutable list that updateProperties edits in place.
            List<VagasIntegrationProperties> fromJson = gson.fromJson(
                    JsonUtils.convertStringToJsonArray(parceiro.getPropriedades()), listType);

            updateProperties(token, sessionId, jobPub, applCreated, fromJson);

            // The edited list is turned back into JSON and saved through the provider, so later
            // calls can read the new token and session id.
            parceiro.setPropriedades(gson.toJson(fromJson));
            provider.alterarConfiguracao(parceiro);
            return true;
        }

        return false;
    }

    /*
     * Quando obtivermos o token e o sessionid, eles serão salvos como
     * propriedades da configuração do parceiro, para serem usados em
     * outras chamadas
     */
    private void updateProperties(
            final String token,
            final String sessionId,
            final String jobPub,
            final String applCreated,
            List<VagasIntegrationProperties> fromJson) {
        // Old entries for all four keys are dropped first, so each key is held once after the new
        // values are added; for example [token=a, foo=b] with a new token c becomes [foo=b,
        // token=c].
        removeProp(fromJson, "token", "sessionid", "application.created", "job.published");

        // An empty string means the value was not sent, so no entry is added for that key.
        if (!"".equalsIgnoreCase(token)) {
            VagasIntegrationProperties newProps = new VagasIntegrationProperties();
            newProps.setChave("token");
            newProps.setValor(token);
            fromJson.add(newProps);
        }

        if (!"".equalsIgnoreCase(sessionId)) {
            VagasIntegrationProperties newProps = new VagasIntegrationProperties();
            // The reply's sessionID is saved under the lowercase key sessionid, which is also the
            // key removed above.
            newProps.setChave("sessionid");
            newProps.setValor(sessionId);
            fromJson.add(newProps);
        }

        if (!"".equalsIgnoreCase(jobPub)) {
            VagasIntegrationProperties newProps = new VagasIntegrationProperties();
            newProps.setChave("job.published");
            newProps.setValor(jobPub);
            fromJson.add(newProps);
        }

        if (!"".equalsIgnoreCase(applCreated)) {
            VagasIntegrationProperties newProps = new VagasIntegrationProperties();
            newProps.setChave("application.created");
            newProps.setValor(applCreated);
            fromJson.add(newProps);
        }
    }

    /*
     * Método responsável por remover propriedades de acordo com a chave informada,
     * isso impede colisões de informação.
     */
    private void removeProp(final List<VagasIntegrationProperties> fromJson, String... key) {
        // Keys are matched against getChave with equals, so the match is case-sensitive.
        if (fromJson.isEmpty() || key.length <= 0)
            return;

        for (int keyIndex = 0; keyIndex < key.length; keyIndex++) {
            for (int jsonIndex = 0; jsonIndex < fromJson.size(); jsonIndex++) {
                if (key[keyIndex].equals(fromJson.get(jsonIndex).getChave())) {
                    if (fromJson.size() == 1)
                        fromJson.clear();
                    else
                        fromJson.remove(jsonIndex);
                }

            }

        }
    }

    HttpEntity createRequest(String endPoint, JsonObject body, JsonObject requestBody)
            throws ClientProtocolException, IOException {
        String address = String.format("%s/api/%s", SERVER_HOST, endPoint);
        HttpPost post = new HttpPost(address);
        post.setHeader("Accept", "application/json");
        post.setHeader("Content-type", "application/json");
        post.setHeader("origin", JsonUtils.getString(requestBody, "origin"));
        post.setHeader("hostname", JsonUtils.getString(requestBody, "hostname"));
        String port = JsonUtils.getString(requestBody, "port");
        // An empty port in the request body is sent as "80".
        post.setHeader("port", "".equals(port) ? "80" : port);
        post.setHeader("parceiro", JsonUtils.getString(requestBody, "parceiro"));
        post.setHeader("partnerCode", JsonUtils.getString(requestBody, "partnerCode"));
        post.setHeader("chave-de-integracao", JsonUtils.getString(requestBody, "chave-de-integracao"));
        // The request body's sessionid field travels in the mgesessionid header.
        post.setHeader("mgesessionid", JsonUtils.getString(requestBody, "sessionid"));
        post.setHeader("propriedades", JsonUtils.getString(requestBody, "propriedades"));
        post.setEntity(new StringEntity(body.toString()));
        System.out.println(String.format("Conectando no endereço: %s", address));
        HttpClient client = new DefaultHttpClient();
        HttpResponse response = client.execute(post);
        HttpEntity entity = response.getEntity();

        // Any status other than 200, including other 2xx codes, is registered through SKError
        // under PES_E00702 and thrown as a RuntimeException naming the host.
        if (response.getStatusLine().getStatusCode() != 200)
            throw (RuntimeException) SKError.registry(TSLevel.ERROR, "PES_E00702",
                    new RuntimeException(String.format("Não foi possivel conectar host: %s", SERVER_HOST)));

        return entity;
    }

    /**
     * Reads the whole entity as text and parses it; a reply that is not a JSON object fails in
     * getAsJsonObject, and every failure is printed and rethrown.
     */
    JsonObject parseHttpEntityToJsonObject(final HttpEntity entity) throws Exception {
        try {
            return new JsonParser().parse(EntityUtils.toString(entity)).getAsJsonObject();
        } catch (Exception e) {
            System.out.printf("Erro ao processar resposta: %s", e.getMessage());
            throw e;
        }
    }

}
