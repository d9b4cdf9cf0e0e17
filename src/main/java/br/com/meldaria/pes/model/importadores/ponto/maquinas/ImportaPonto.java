package br.com.meldaria.pes.model.importadores.ponto.maquinas;

import com.google.gson.JsonArray;

/**
 * Lifecycle: openSession, then startImportation, then closeSession; getErros may return null.
 */
public interface ImportaPonto {
    boolean openSession();

    void closeSession();

    boolean startImportation() throws Exception;

    /**
     * Retorna a lista de erros durante o processo de importação
     *
     * @return
     */
    JsonArray getErros();
}
