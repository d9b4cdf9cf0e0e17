/*
 * Plain holder of an averages group's description and the code of its event; the no-argument
 * constructor leaves both null.
 */
package br.com.meldaria.pes.model.folha.medias.especiais.model;

import java.math.BigDecimal;

/** An averages group (TFPEVE.GRUPOMEDIAS), optionally tied to the event that uses it. */
public class GrupoDeMedias {

    private String descricao;
    private BigDecimal codEvento;

    public GrupoDeMedias() {
    }

    /**
     * codEvento stays null until setCodEvento is called.
     */
    public GrupoDeMedias(String descricao) {
        this.descricao = descricao;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public BigDecimal getCodEvento() {
        return codEvento;
    }

    public void setCodEvento(BigDecimal codEvento) {
        this.codEvento = codEvento;
    }
}
