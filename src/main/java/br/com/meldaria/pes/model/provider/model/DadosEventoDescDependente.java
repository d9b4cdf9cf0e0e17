/*
 * Mutable holder for one event record with the fields codEmp, codFunc, CODEVEDESC, pension value,
 * percentage and kind, and several type and reference values. CODEVEDESC, codParcPens and
 * pensionista each have a _VALOR_ANTIGO counterpart field. Accessor names copy the field names
 * exactly, including upper case and underscores. Apart from one setter, the methods store or
 * return values as given, without checks.
 */
package br.com.meldaria.pes.model.provider.model;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class DadosEventoDescDependente {
    private BigDecimal codEmp;
    private BigDecimal codFunc;
    /**
     * CODEVEDESC and codParcPens are BigDecimal while pensionista is a String. Their _VALOR_ANTIGO
     * counterparts use the same types.
     */
    private BigDecimal CODEVEDESC;
    private BigDecimal CODEVEDESC_VALOR_ANTIGO;
    private BigDecimal valorPensao;
    private BigDecimal percPensao;
    private BigDecimal codParcPens;
    private BigDecimal codParcPens_VALOR_ANTIGO;
    private BigDecimal indice;
    private BigDecimal tipEvento;
    /**
     * These String fields hold whatever the caller sets. No allowed values or length limits are
     * enforced here.
     */
    private String tipMov;
    private String tipFolhaFixo;
    private String tipoPensao;
    private String unidade;
    private String pensionista_VALOR_ANTIGO;
    private String pensionista;
    /**
     * A Timestamp kept by reference, like the other object fields.
     */
    private Timestamp referencia;

    public BigDecimal getCODEVEDESC_VALOR_ANTIGO() {
        return CODEVEDESC_VALOR_ANTIGO;
    }

    /**
     * This is the only setter that ignores null. Once a value is set, a later call with null keeps
     * the earlier value; for example, setting 5 and then null leaves 5. The setters for
     * codParcPens_VALOR_ANTIGO and pensionista_VALOR_ANTIGO do overwrite with null.
     */
    public void setCODEVEDESC_VALOR_ANTIGO(BigDecimal CODEVEDESC_VALOR_ANTIGO) {
        if(CODEVEDESC_VALOR_ANTIGO != null){
            this.CODEVEDESC_VALOR_ANTIGO = CODEVEDESC_VALOR_ANTIGO;
        }
    }

    public BigDecimal getCODEVEDESC() {
        return CODEVEDESC;
    }

    public void setCODEVEDESC(BigDecimal CODEVEDESC) {
        this.CODEVEDESC = CODEVEDESC;
    }

    public String getTipoPensao() {
        return tipoPensao;
    }

    public void setTipoPensao(String tipoPensao) {
        this.tipoPensao = tipoPensao;
    }

    public BigDecimal getCodParcPens_VALOR_ANTIGO() {
        return codParcPens_VALOR_ANTIGO;
    }

    public void setCodParcPens_VALOR_ANTIGO(BigDecimal codParcPens_VALOR_ANTIGO) {
        this.codParcPens_VALOR_ANTIGO = codParcPens_VALOR_ANTIGO;
    }

    public String getPensionista() {
        return pensionista;
    }

    public void setPensionista(String pensionista) {
        this.pensionista = pensionista;
    }

    public String getPensionista_VALOR_ANTIGO() {
        return pensionista_VALOR_ANTIGO;
    }

    public void setPensionista_VALOR_ANTIGO(String pensionista_VALOR_ANTIGO) {
        this.pensionista_VALOR_ANTIGO = pensionista_VALOR_ANTIGO;
    }

    public BigDecimal getCodEmp() {
        return codEmp;
    }

    public void setCodEmp(BigDecimal codEmp) {
        this.codEmp = codEmp;
    }

    public BigDecimal getCodFunc() {
        return codFunc;
    }

    public void setCodFunc(BigDecimal codFunc) {
        this.codFunc = codFunc;
    }

    public BigDecimal getValorPensao() {
        return valorPensao;
    }

    public void setValorPensao(BigDecimal valorPensao) {
        this.valorPensao = valorPensao;
    }

    public BigDecimal getPercPensao() {
        return percPensao;
    }

    public void setPercPensao(BigDecimal percPensao) {
        this.percPensao = percPensao;
    }

    public BigDecimal getCodParcPens() {
        return codParcPens;
    }

    public void setCodParcPens(BigDecimal codParcPens) {
        this.codParcPens = codParcPens;
    }

    public BigDecimal getIndice() {
        return indice;
    }

    public void setIndice(BigDecimal indice) {
        this.indice = indice;
    }

    public BigDecimal getTipEvento() {
        return tipEvento;
    }

    public void setTipEvento(BigDecimal tipEvento) {
        this.tipEvento = tipEvento;
    }

    public String getTipMov() {
        return tipMov;
    }

    public void setTipMov(String tipMov) {
        this.tipMov = tipMov;
    }

    public String getUnidade() {
        return unidade;
    }

    public void setUnidade(String unidade) {
        this.unidade = unidade;
    }

    public Timestamp getReferencia() {
        return referencia;
    }

    public void setReferencia(Timestamp referencia) {
        this.referencia = referencia;
    }

    public String getTipFolhaFixo() {
        return tipFolhaFixo;
    }

    public void setTipFolhaFixo(String tipFolhaFixo) {
        this.tipFolhaFixo = tipFolhaFixo;
    }
}
