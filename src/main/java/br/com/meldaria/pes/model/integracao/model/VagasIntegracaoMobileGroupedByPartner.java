/*
 * Holds one partner's code, name and URL together with the job openings that belong to it, built
 * through the nested Builder or filled through setters. The constructor takes the Builder's list
 * reference as is, so the object and its Builder share one list after build(). setVagas adds a
 * single item to the current list rather than replacing it.
 */
package br.com.meldaria.pes.model.integracao.model;

import java.util.ArrayList;
import java.util.List;

/**
 * With no vagas call on the Builder, the list starts empty, so getVagas returns an empty list
 * rather than null.
 */
public class VagasIntegracaoMobileGroupedByPartner {

    private int codigo;
    private String parceiro;
    private String url;
    private List<VagasIntegracao> vagas = new ArrayList<>();

    private VagasIntegracaoMobileGroupedByPartner(final Builder builder) {
        this.codigo = builder.codigo;
        this.parceiro = builder.parceiro;
        this.url = builder.url;
        this.vagas = builder.vagas;
    }

    public static class Builder {

        private int codigo;
        private String parceiro;
        private String url;
        private List<VagasIntegracao> vagas = new ArrayList<>();

        public Builder codigo(final int codigo) {
            this.codigo = codigo;
            return this;
        }

        public Builder parceiro(final String parceiro) {
            this.parceiro = parceiro;
            return this;
        }

        public Builder url(final String url) {
            this.url = url;
            return this;
        }

        /**
         * Stores the given reference without copying it, so later changes to the caller's list
         * show through the built object.
         */
        public Builder vagas(final List<VagasIntegracao> vagas) {
            this.vagas = vagas;
            return this;
    	}
	

        public VagasIntegracaoMobileGroupedByPartner build() {
            return new VagasIntegracaoMobileGroupedByPartner(this);
        }
    }

    public int getCodigo() {
        return codigo;
    }

    public void setCodigo(int codigo) {
        this.codigo = codigo;
    }

    public String getParceiro() { return parceiro; }

    public void setParceiro(final String parceiro) { this.parceiro = parceiro; }

    public String getUrl() { return url; }

    public void setUrl(final String url) { this.url = url;}

    public List<VagasIntegracao> getVagas() { return vagas; }

    /**
     * Appends one opening to the existing list; calling it twice leaves two more entries, not one.
     */
    public void setVagas(final VagasIntegracao vagas) { this.vagas.add(vagas); }
}
