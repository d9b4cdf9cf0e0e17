/*
 * Holds a job opening in the form sent to a mobile client: identity, texts, location, vacancy
 * count, department, status, publication type, creation and update dates, the partner's code and
 * name, and a string-to-string property map. It has getters only, so every value is fixed at
 * construction, which happens only through the nested Builder. Callers chain the builder's setters
 * in any order and call build, and the private constructor copies each builder field across.
 */
package br.com.meldaria.pes.model.integracao.model;

import java.sql.Date;
import java.util.HashMap;
import java.util.Map;

public class VagasCustomMobile  {

    private Integer codigo;
    private String nome;
    private String descricao;
    private String enderecoCidadeDaVaga;
    private String uf;
    private String responsabilidades;
    private String preRequisitos;
    private String infomacoesAdicionais;
    private Integer numeroDeVagas;
    private String departamento;
    private String status;
    private String tipoDePublicacao;
    /**
     * These are java.sql.Date values, whose toString prints only the yyyy-mm-dd part.
     */
    private Date criacao;
    private Date ultimaAtualizacao;
    /**
     * A primitive int, so a builder that never sets it gives 0 rather than null, unlike codigo and
     * numeroDeVagas, which are Integer and stay null.
     */
    private int codigoDoParceiro;
    private String parceiro;
    /**
     * Extra attributes keyed by name; the instance keeps the builder's map object itself, not a
     * copy.
     */
    private Map<String, String> propriedades;

    public Integer getCodigo() {
        return codigo;
    }

    public String getNome() {
        return nome;
    }

    public String getDescricao() {
        return descricao;
    }

    public String getEnderecoCidadeDaVaga() {
        return enderecoCidadeDaVaga;
    }

    public String getUf() {
        return uf;
    }

    public String getResponsabilidades() {
        return responsabilidades;
    }

    public String getPreRequisitos() {
        return preRequisitos;
    }

    public String getInfomacoesAdicionais() {
        return infomacoesAdicionais;
    }

    public Integer getNumeroDeVagas() {
        return numeroDeVagas;
    }

    public String getDepartamento() {
        return departamento;
    }

    public String getStatus() {
        return status;
    }

    public String getTipoDePublicacao() {
        return tipoDePublicacao;
    }

    public Date getCriacao() {
        return criacao;
    }

    public Date getUltimaAtualizacao() {
        return ultimaAtualizacao;
    }

    public int getCodigoDoParceiro() {
        return codigoDoParceiro;
    }
    public String getParceiro() {
        return parceiro;
    }

    /**
     * Returns that same map, so changes made through it are seen by every holder of the reference,
     * including the builder that produced it.
     */
    public Map<String, String> getPropriedades() {
        return propriedades;
    }

    /**
     * Every field starts null except codigoDoParceiro at 0 and propriedades at an empty map;
     * setters overwrite without checks, and the last call for a field wins.
     */
    public static class Builder{
        private Integer codigo;
        private String nome;
        private String descricao;
        private String enderecoCidadeDaVaga;
        private String uf;
        private String responsabilidades;
        private String preRequisitos;
        private String infomacoesAdicionais;
        private Integer numeroDeVagas;
        private String departamento;
        private String status;
        private String tipoDePublicacao;
        private Date criacao;
        private Date ultimaAtualizacao;
        private int codigoDoParceiro;
        private String parceiro;
        /**
         * Starts as a new empty HashMap, so building without calling propriedades still gives a
         * non-null empty map.
         */
        private Map<String, String> propriedades = new HashMap<>();


        public Builder() { }

        public Builder codigo(final Integer codigo) {
            this.codigo = codigo;
            return this;
        }

        public Builder descricao(final String descricao) {
            this.descricao = descricao;
            return this;
        }

        public Builder nome(final String nome) {
            this.nome = nome;
            return this;
        }

        public Builder enderecoCidadeDaVaga(final String enderecoCidadeDaVaga) {
            this.enderecoCidadeDaVaga = enderecoCidadeDaVaga;
            return this;
        }

        public Builder uf(final String uf) {
            this.uf = uf;
            return this;
        }

        public Builder responsabilidades(final String responsabilidades) {
            this.responsabilidades = responsabilidades;
            return this;
        }
        public Builder preRequisitos(final String preRequisitos) {
            this.preRequisitos = preRequisitos;
            return this;
        }
        public Builder infomacoesAdicionais(final String infomacoesAdicionais) {
            this.infomacoesAdicionais = infomacoesAdicionais;
            return this;
        }

        public Builder numeroDeVagas(final Integer numeroDeVagas) {
            this.numeroDeVagas = numeroDeVagas;
            return this;
        }
        public Builder departamento(final String departamento) {
            this.departamento = departamento;
            return this;
        }

        public Builder status(final String status) {
            this.status = status;
            return this;
        }
        public Builder tipoDePublicacao(final String tipoDePublicacao) {
            this.tipoDePublicacao = tipoDePublicacao;
            return this;
        }
        public Builder criacao(final Date criacao) {
            this.criacao = criacao;
            return this;
        }

        public Builder ultimaAtualizacao(final Date ultimaAtualizacao) {
            this.ultimaAtualizacao = ultimaAtualizacao;
            return this;
        }

        public Builder codigoDoParceiro(final int codigoDoParceiro) {
            this.codigoDoParceiro = codigoDoParceiro;
            return this;
        }

        public Builder parceiro(final String parceiro) {
            this.parceiro = parceiro;
            return this;
        }

        /**
         * Replaces the default map instead of merging into it, so passing null makes
         * getPropriedades return null.
         */
        public Builder propriedades(final Map<String, String> propriedades) {
            this.propriedades = propriedades;
            return this;
        }

        /**
         * Can be called more than once; each result is a new object, but all of them share the
         * builder's current propriedades map.
         */
        public VagasCustomMobile build() {
            return new VagasCustomMobile(this);
        }

    }
    /**
     * Copies each builder field one to one and leaves the builder as it was.
     */
    private VagasCustomMobile(Builder builder) {
        this.codigo = builder.codigo;
        this.nome = builder.nome;
        this.descricao = builder.descricao;
        this.enderecoCidadeDaVaga = builder.enderecoCidadeDaVaga;
        this.uf = builder.uf;
        this.responsabilidades = builder.responsabilidades;
        this.preRequisitos = builder.preRequisitos;
        this.infomacoesAdicionais = builder.infomacoesAdicionais;
        this.numeroDeVagas = builder.numeroDeVagas;
        this.departamento = builder.departamento;
        this.status = builder.status;
        this.tipoDePublicacao = builder.tipoDePublicacao;
        this.criacao = builder.criacao;
        this.ultimaAtualizacao = builder.ultimaAtualizacao;
        this.codigoDoParceiro = builder.codigoDoParceiro;
        this.parceiro = builder.parceiro;
        this.propriedades = builder.propriedades;
    }
}
