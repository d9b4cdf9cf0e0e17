/*
 * Describes one integration partner: a numeric code, a name, a token and a propriedades string.
 * Instances come only from the nested Builder because the constructor is private, and build copies
 * the four builder fields as they stand, leaving any unset one null.
 */
package br.com.meldaria.pes.model.integracao.model;

public class ParceirosIntegracao {

    private ParceirosIntegracao(ParceirosIntegracao.Builder builder) {
        this.codigo = builder.codigo;
        this.nome = builder.nome;
        this.token = builder.token;
        this.propriedades = builder.propriedades;
    }

    /**
     * codigo has a getter but no setter, so it is fixed once built; nome, token and propriedades
     * can still change afterwards.
     */
    private Integer codigo;
    private String nome;
    private String token;
    private String propriedades;

    public Integer getCodigo() {
        return codigo;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPropriedades() {
        return propriedades;
    }

    public void setPropriedades(String propriedades) {
        this.propriedades = propriedades;
    }

    public static class Builder{
        private Integer codigo;
        private String nome;
        private String token;
        private String propriedades;

        public Builder() { }

        public ParceirosIntegracao.Builder codigo(final Integer codigo) {
            this.codigo = codigo;
            return this;
        }

        public ParceirosIntegracao.Builder nome(final String nome) {
            this.nome = nome;
            return this;
        }

        public ParceirosIntegracao.Builder token(final String token) {
            this.token = token;
            return this;
        }

        public ParceirosIntegracao.Builder propriedades(final String propriedades) {
            this.propriedades = propriedades;
            return this;
        }


        /**
         * Each call creates a new instance, so one builder can produce several partners, and later
         * ones reflect any setter calls made in between.
         */
        public ParceirosIntegracao build() {
            return new ParceirosIntegracao(this);
        }

    }
}
