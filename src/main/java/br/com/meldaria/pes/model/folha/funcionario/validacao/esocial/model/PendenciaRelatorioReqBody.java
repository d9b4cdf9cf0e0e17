/*
 * Request holder pairing an isAllUsers flag, false by default, with optional params; nothing here
 * ties the two together, so callers decide when params is read.
 */
package br.com.meldaria.pes.model.folha.funcionario.validacao.esocial.model;

public class PendenciaRelatorioReqBody {
    private boolean isAllUsers;
    private PendenciaRelatorioParamsReqBody params;

    public boolean isAllUsers() {
        return isAllUsers;
    }

    public void setAllUsers(boolean isAllUsers) {
        this.isAllUsers = isAllUsers;
    }

    public PendenciaRelatorioParamsReqBody getParams() {
        return params;
    }

    public void setParams(PendenciaRelatorioParamsReqBody params) {
        this.params = params;
    }

}
