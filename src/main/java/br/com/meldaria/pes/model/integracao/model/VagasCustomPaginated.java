package br.com.meldaria.pes.model.integracao.model;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Page of job openings. totalSize is set independently and does not follow the list size.
 */
public class VagasCustomPaginated {
    private List<VagasIntegracao> vagasIntegracao = new ArrayList<>();
    private Integer totalSize = 0;
    private JsonObject pkResults;


    public List<VagasIntegracao> getVagasIntegracao() {
        return vagasIntegracao;
    }

    /**
     * Appends rather than replaces, so repeated calls accumulate. A null argument throws.
     */
    public void setVagasIntegracao(List<VagasIntegracao> vagasIntegracao) {
        this.vagasIntegracao.addAll(vagasIntegracao);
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
