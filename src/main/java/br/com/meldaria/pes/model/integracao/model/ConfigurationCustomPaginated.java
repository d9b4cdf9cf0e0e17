/*
 * Carries one page of integration partner configurations, together with a total count and a JSON
 * object named pkResults.
 */
package br.com.meldaria.pes.model.integracao.model;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationCustomPaginated {

    private List<ParceirosIntegracao > configuracoesIntegracao = new ArrayList<>();
    /**
     * Starts at 0 and changes only through setTotalSize, never when configurations are added.
     */
    private Integer totalSize = 0;
    private JsonObject pkResults;


    public List<ParceirosIntegracao> getConfiguracoesIntegracao() {
        return configuracoesIntegracao;
    }

    public void setConfiguracoesIntegracao(List<ParceirosIntegracao> parceirosIntegracaos) {
        // Appends rather than replaces, so two calls accumulate both lists; a null argument makes
        // addAll throw NullPointerException.
        this.configuracoesIntegracao.addAll(parceirosIntegracaos);
    }

    public Integer getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(Integer totalSize) {
        this.totalSize = totalSize;
    }

    public JsonObject getPkResults() {
        return pkResults;
    }

    public void setPkResults(JsonObject pkResults) {
        this.pkResults = pkResults;
    }
}
