package br.com.meldaria.pes.model.folha.requestmanagement;

/**
 * The authorization header sent to the request-management service. The key is a setting (system
 * property pes.requestmanager.key); none is built in, so without the setting the header is empty.
 */
public enum RequestManagerAuth {
    AUTHORIZATION_HEADER("Authorization"),
    /**
     * Read once, when the enum is first loaded; changing the property later has no effect.
     */
    AUTHORIZATION_KEY(System.getProperty("pes.requestmanager.key", ""));

    public final String value;

    RequestManagerAuth(String value) {
        this.value = value;
    }
}
