/*
 * Wraps a candidate's admission data together with a company, a type, free-text obs, a save-form
 * flag, a user request id and two untyped lists. The importer creates it from parsed admission
 * data through the one-argument constructor, while the no-argument one leaves every field at its
 * default so the object can be filled entirely through setters.
 */
package br.com.meldaria.pes.model.integracao.model;

import java.util.List;

public class JobApplicationCompleted {

    private String type;
    private JobApplicationCompany empresa;
    /**
     * Typed as List<?>, so elements can be read only as Object, and only null can be added through
     * this type.
     */
    private List<?> adicionais;
    private JobApplicationAdmition admissao;
    private boolean issaveform;
    private String obs;
    private List<?> dependentes;
    private String userRequestId;

    public JobApplicationCompleted(JobApplicationAdmition admissao) {
        this.admissao = admissao;
    }

    public JobApplicationCompleted() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public JobApplicationCompany getEmpresa() {
        return empresa;
    }

    public void setEmpresa(JobApplicationCompany empresa) {
        this.empresa = empresa;
    }

    public List<?> getAdicionais() {
        return adicionais;
    }

    public void setAdicionais(List<?> adicionais) {
        this.adicionais = adicionais;
    }

    public JobApplicationAdmition getAdmissao() {
        return admissao;
    }

    public void setAdmissao(JobApplicationAdmition admissao) {
        this.admissao = admissao;
    }

    public boolean isIssaveform() {
        return issaveform;
    }

    public void setIssaveform(boolean issaveform) {
        this.issaveform = issaveform;
    }

    public String getObs() {
        return obs;
    }

    public void setObs(String obs) {
        this.obs = obs;
    }

    public List<?> getDependentes() {
        return dependentes;
    }

    public void setDependentes(List<?> dependentes) {
        this.dependentes = dependentes;
    }

    public String getUserRequestId() {
        return userRequestId;
    }

    public void setUserRequestId(String userRequestId) {
        this.userRequestId = userRequestId;
    }
}
