/*
 * Reads and publishes files in a project's Git repository through HubClient requests. Subclasses
 * supply the project code, a read-only token and commit messages. Repository calls build their
 * paths under /projects/{code}/repository/, while token checks use their own path. Every request
 * goes through doRequestHub, which sets the app credentials, the JSON content type and the
 * PRIVATE-TOKEN header, and turns a null or non-2xx status into an exception. handleResponse then
 * returns the successful body as UTF-8 text. Tree, file and commit reads use the read-only token
 * on branch master, while publishing uses a token passed in by the caller.
 */
package br.com.meldaria.pes.model.folha.interfaces;

import br.com.meldaria.hubclient.HubClient;
import br.com.meldaria.hubclient.HubClientRequest;
import br.com.meldaria.hubclient.HubClientResponse;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class RepositorioGitFolha {

    // @formatter:off
    private static final String APP_NAME = "gips";
    private static final String APP_KEY = "YOUR_APP_KEY";
    private static final String APP_SECRET = "YOUR_APP_SECRET";
    private static final String UTF_8 = "utf-8";
    /**
     * This path is requested on its own rather than under the project URL, and it returns the
     * token records that validaToken inspects.
     */
    private static final String PATH_INFO_TOKEN = "/personal_access_tokens";
    private static final String PATH_GET_TREE_FILES = "tree";
    private static final String PATH_COMMITS = "commits";
    /**
     * buscarConteudoArquivo fills the %s slot with the file path.
     */
    private static final String PATH_GET_FILE = "files/%s/raw";
    // @formatter:on

    public abstract String getTokenRealOnly();

    /**
     * Project identifier that getUrlProject places between /projects/ and /repository/.
     */
    public abstract String getCodigoProject();

    public abstract String getMessageCommit( String mensagem );

    /**
     * The result always ends with a slash, so the relative PATH_ constants append directly; for
     * example, project code 42 gives /projects/42/repository/tree.
     */
    private String getUrlProject() {
        // @formatter:off
        return new StringBuilder()
                .append( "/projects/" )
                .append( getCodigoProject() )
                .append( "/repository/" )
                .toString();
        // @formatter:on
    }

    /**
     * Returns false instead of throwing when the token is empty, when the request fails or when no
     * records come back. It returns true only when a single record is active and also lists the
     * api scope.
     */
    public boolean validaToken( final String token ) throws Exception {

        if ( StringUtils.isEmpty( token ) ) {
            return false;
        }

        String response;
        try {
            response = this.informacaoToken( token );
        } catch ( Exception e ) {
            // A rejected or unreachable token counts as invalid instead of passing the error on.
            return false;
        }

        JsonArray responseArray = JsonUtils.convertStringToJsonArray( response );
        if ( responseArray.size() == 0 ) {
            return false;
        }

        // Válido se algum token estiver ativo e tiver o escopo "api"
        boolean isAtivo = false;
        for ( JsonElement element : responseArray ) {
            // The flag is reset for each record, so an active flag from one record can't pair with
            // a scope from another.
            isAtivo = false;
            JsonObject json = element.getAsJsonObject();
            if ( JsonUtils.getBoolean( json, "active" ) ) {
                isAtivo = true;
            }
            JsonArray jsonArray = JsonUtils.getJsonArray( json, "scopes" );
            for ( JsonElement scope : jsonArray ) {
                if ( isAtivo && "api".equals( scope.getAsString() ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    private String informacaoToken( final String token ) throws Exception {
        return this.doRequestHub( token, HubClientRequest.Methods.GET, PATH_INFO_TOKEN );
    }

    /**
     * Collects the repository's top-level tree (recursive=false) on master, 100 entries per page,
     * and merges every page into one array.
     */
    public JsonArray buscarListaArquivos() throws Exception {
        JsonArray arrayPage;
        JsonArray allTreeFiles = new JsonArray();
        String response;
        boolean hasNext = true;
        Long page = 0L;

        // Pagina até receber uma página incompleta
        while ( hasNext ) {
            response = this.doRequestHub(
                    this.getTokenRealOnly(),
                    HubClientRequest.Methods.GET,
                    this.getUrlProject() + PATH_GET_TREE_FILES,
                    this.getParamsTreeFilesPageHead( ++page )
            );

            arrayPage = JsonUtils.convertStringToJsonArray( response );
            if ( arrayPage.size() < 100 ) {
                hasNext = false;
            }
            allTreeFiles.addAll( arrayPage );
        }

        return allTreeFiles;
    }

    /**
     * Returns the raw content of a file on master as text.
     */
    public String buscarConteudoArquivo( final String filePath ) throws Exception {
        return this.doRequestHub(
                this.getTokenRealOnly(),
                HubClientRequest.Methods.GET,
                String.format( this.getUrlProject() + PATH_GET_FILE, filePath ),
                this.getParamsHead()
        );
    }

    /**
     * Posts the caller's JSON body to the commits endpoint with the caller's token rather than the
     * read-only token. The reply body is discarded, but a non-2xx status still throws.
     */
    public void publicarArquivos( final String token, final String arquivos ) throws Exception {
        this.doRequestHub(
                token,
                HubClientRequest.Methods.POST,
                this.getUrlProject() + PATH_COMMITS,
                arquivos,
                this.getParamsHead()
        );
    }

    /**
     * Returns the raw JSON text of the commit listing for master.
     */
    public String ultimaPublicacao() throws Exception {
        return this.doRequestHub(
                this.getTokenRealOnly(),
                HubClientRequest.Methods.GET,
                this.getUrlProject() + PATH_COMMITS,
                this.getParamsHead()
        );
    }

    /**
     * Builds a new mutable map on each call, fixing the request to branch master.
     */
    public Map<String, String> getParamsHead() {
        Map<String, String> params = new HashMap<>();
        params.put( "ref", "master" );
        return params;
    }

    public Map<String, String> getParamsTreeFilesPageHead( Long page ) {
        Map<String, String> params = new HashMap<>();
        params.put( "ref", "master" );
        params.put( "page", page.toString() );
        params.put( "per_page", "100" );
        params.put( "recursive", "false" );
        return params;
    }

    /**
     * The shorter overloads pass null for the missing body and params, and the full overload then
     * leaves those parts out.
     */
    public String doRequestHub( final String token, final String metodo, final String path )
            throws Exception {
        return this.doRequestHub( token, metodo, path, null, null );
    }

    public String doRequestHub( final String token, final String metodo, final String path,
                                final Map<String, String> params ) throws Exception {
        return this.doRequestHub( token, metodo, path, null, params );
    }

    public String doRequestHub( final String token, final String metodo, final String path,
                                final String body,
                                final Map<String, String> params ) throws Exception {
        HubClientRequest request = new HubClientRequest();
        request.setAppKey( APP_KEY );
        request.setAppSecret( APP_SECRET );
        request.setApp( APP_NAME );
        request.setService( path );
        request.setMethod( metodo );
        request.setContentType( HubClientRequest.ContentType.JSON );

        // A null or empty body is left unset, so GET requests send no body.
        if ( StringUtils.isNotEmpty( body ) )
            request.setStringBody( body );

        if ( params != null )
            request.addQueryParameters( params );

        request.getHeaders().put( "charset", UTF_8 );
        // The token travels in the PRIVATE-TOKEN header, not as a query parameter.
        request.getHeaders().put( "PRIVATE-TOKEN", token );

        HubClient hc = new HubClient( HubClient.CONFIG_CONTINUE_WHEN_ERROR );
        HubClientResponse response = null;
        try {
            // A transport failure is printed and rethrown unchanged.
            response = hc.execute( request );
        } catch ( Exception e ) {
            e.printStackTrace();
            throw e;
        }

        // Only status codes whose text starts with 2 count as success. A null code or any other
        // status throws an exception whose message holds the code and the body.
        if ( response.getResponseCode() != null && response.getResponseCode().toString().startsWith( "2" ) ) {
            return this.handleResponse( response );
        }
        throw new Exception(
                "Requisição falhou. [" + response.getResponseCode() + "] " + response.getStringBody() );
    }

    /**
     * Copies the whole stream in 1024-byte chunks before decoding it as UTF-8, so a multibyte
     * character split across two chunks still decodes correctly.
     */
    public String handleResponse( HubClientResponse response ) throws Exception {

        InputStream inputStream = null;
        StringBuffer responseBody = new StringBuffer();

        try {
            inputStream = response.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int length;
            while ( ( length = inputStream.read( buf ) ) > 0 ) {
                bytes.write( buf, 0, length );
            }
            responseBody.append( bytes.toString( UTF_8 ) );
            return responseBody.toString();
        } catch ( Exception e ) {
            // Any read or decoding failure is rethrown as IllegalStateException, keeping the
            // original cause.
            throw new IllegalStateException( "Falha ao ler resposta do serviço.", e );
        } finally {
            // The stream is closed even when reading fails; an exception thrown by close itself is
            // passed on to the caller.
            if ( inputStream != null ) {
                inputStream.close();
            }
        }
    }
}
