/*
 * Represents a job opening as exchanged with an integration partner, including department code and
 * name, state, partner id and partner code. Its values are fixed after construction because it has
 * getters only. The private constructor is reached only through Builder, which takes codigo up
 * front and the other fields through chained setters before build copies them all across.
 */
package br.com.meldaria.pes.model.integracao.model;

import java.sql.Date;

public class VagasIntegracao {

    private Integer codigo;
    private String nome;
    private String descricao;
    private String enderecoCidadeDaVaga;
    private String responsabilidades;
    private String preRequisitos;
    private String infomacoesAdicionais;
    private Integer numeroDeVagas;
    /**
     * codigoDepartamento and partnerId are primitive ints and default to 0 when never set, while
     * the Integer fields codigo and numeroDeVagas can be null.
     */
    private int codigoDepartamento;
    private String departamento;
    private String status;
    private String tipoDePublicacao;
    /**
     * The Date values are stored by reference, so the getters return the same instances the
     * builder was given.
     */
    private Date criacao;
    private Date ultimaAtualizacao;
    private String uf;
    /**
     * partnerId is set through the builder's codigoParceiro and partnerCode through
     * codigoParceiroConfig, so the builder method names differ from the getter names.
     */
    private int partnerId;
    private String partnerCode;

    /**
     * Assigns all seventeen fields from the builder; the order does not matter because no field
     * depends on another.
     */
    private VagasIntegracao(VagasIntegracao.Builder builder) {
        this.codigo = builder.codigo;
        this.nome = builder.nome;
        this.numeroDeVagas = builder.numeroDeVagas;
        this.departamento = builder.departamento;
        this.status = builder.status;
        this.tipoDePublicacao = builder.tipoDePublicacao;
        this.criacao = builder.criacao;
        this.ultimaAtualizacao = builder.ultimaAtualizacao;
        this.descricao = builder.descricao;
        this.enderecoCidadeDaVaga = builder.enderecoCidadeDaVaga;
        this.responsabilidades = builder.responsabilidades;
        this.preRequisitos = builder.preRequisitos;
        this.infomacoesAdicionais = builder.infomacoesAdicionais;
        this.codigoDepartamento = builder.codigoDepartamento;
        this.uf = builder.uf;
        this.partnerId = builder.partnerId;
        this.partnerCode = builder.partnerCode;

    }

    public Integer getCodigo() {
        return codigo;
    }

    public String getNome() {
        return nome;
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

    public String getDescricao() {
        return descricao;
    }

    public String getEnderecoCidadeDaVaga() {
        return enderecoCidadeDaVaga;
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

    public int getCodigoDepartamento() {
        return codigoDepartamento;
    }

    public String getUf() {
        return uf;
    }

    public int getPartnerId() {
        return partnerId;
    }
    public String getPartnerCode() {
        return partnerCode;
    }

    /**
     * Unlike the other builders here, this one takes codigo in its constructor and has no chained
     * setter for it, so codigo cannot change once the builder exists. Every other field keeps its
     * default until set, and later calls overwrite earlier ones.
     */
    public static class Builder {

        private Integer codigo;
        private String nome;
        private String descricao;
        private String enderecoCidadeDaVaga;
        private String responsabilidades;
        private String preRequisitos;
        private String infomacoesAdicionais;
        private Integer numeroDeVagas;
        private int codigoDepartamento;
        private String departamento;
        private String status;
        private String tipoDePublicacao;
        private Date criacao;
        private Date ultimaAtualizacao;
        private String uf;
        private int partnerId;
        private String partnerCode;

        /**
         * A null codigo is accepted and passed through unchanged.
         */
        public Builder(final Integer codigo) {
            this.codigo = codigo;
        }

        public Builder descricao(final String descricao) {
            this.descricao = descricao;
            return this;
        }

        public Builder enderecoCidadeDaVaga(final String enderecoCidadeDaVaga) {
            this.enderecoCidadeDaVaga = enderecoCidadeDaVaga;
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

        public Builder codigoDepartamento(final int codigoDepartamento) {
            this.codigoDepartamento = codigoDepartamento;
            return this;
        }

        public Builder nome(final String nome) {
            this.nome = nome;
            return this;
        }

        public Builder uf(final String uf) {
            this.uf = uf;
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
        /**
         * Stores the numeric partner id that getPartnerId returns.
         */
        public Builder codigoParceiro(final int partnerId) {
            this.partnerId = partnerId;
            return this;
        }
        /**
         * Stores the partner code string that getPartnerCode returns; it is separate from the
         * numeric id, and nothing here keeps the two in agreement.
         */
        public Builder codigoParceiroConfig(final String partnerCode) {
            this.partnerCode = partnerCode;
            return this;
        }

        /**
         * Each call returns a new VagasIntegracao from the builder's current values, so one
         * builder can yield several objects that differ only in fields changed between calls.
         */
        public VagasIntegracao build() {
            return new VagasIntegracao(this);
        }
    }
}
