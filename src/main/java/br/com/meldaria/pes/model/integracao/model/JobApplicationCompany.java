/*
 * Plain holder for a company's codemp, nomefantasia and inscricao strings, each null until its
 * setter is called, with no validation or formatting.
 */
package br.com.meldaria.pes.model.integracao.model;

public class JobApplicationCompany {
    private String codemp;
    private String nomefantasia;
    private String inscricao;

    public String getCodemp() {
        return codemp;
    }

    public void setCodemp(String codemp) {
        this.codemp = codemp;
    }

    public String getNomefantasia() {
        return nomefantasia;
    }

    public void setNomefantasia(String nomefantasia) {
        this.nomefantasia = nomefantasia;
    }

    public String getInscricao() {
        return inscricao;
    }

    public void setInscricao(String inscricao) {
        this.inscricao = inscricao;
    }
}
