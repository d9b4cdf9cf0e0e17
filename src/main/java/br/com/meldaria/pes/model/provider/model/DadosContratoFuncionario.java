/*
 * Mutable holder for one employee contract record: two BigDecimal codes, a BigDecimal vinculo, and
 * four Timestamps for admission, two expiry dates and contract end. It offers plain getters and
 * setters with no validation or derived values.
 */
package br.com.meldaria.pes.model.provider.model;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class DadosContratoFuncionario {
    /**
     * Every field starts null and stays null until its setter runs. Getters never substitute a
     * default.
     */
    private BigDecimal codEmp;
    private BigDecimal codFunc;
    /**
     * The Timestamp setters store the reference they receive. Timestamp is mutable, so changing
     * that object later also changes what the getter returns.
     */
    private Timestamp dtAdmissao;
    private Timestamp dtVencimentoExpiracao1;
    private Timestamp dtVencimentoExpiracao2;
    private BigDecimal vinculo;
    private Timestamp dtFimContrato;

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

    public Timestamp getDtAdmissao() {
        return dtAdmissao;
    }

    public void setDtAdmissao(Timestamp dtAdmissao) {
        this.dtAdmissao = dtAdmissao;
    }

    public Timestamp getDtVencimentoExpiracao1() {
        return dtVencimentoExpiracao1;
    }

    public void setDtVencimentoExpiracao1(Timestamp dtVencimentoExpiracao1) {
        this.dtVencimentoExpiracao1 = dtVencimentoExpiracao1;
    }

    public Timestamp getDtVencimentoExpiracao2() {
        return dtVencimentoExpiracao2;
    }

    public void setDtVencimentoExpiracao2(Timestamp dtVencimentoExpiracao2) {
        this.dtVencimentoExpiracao2 = dtVencimentoExpiracao2;
    }

    public BigDecimal getVinculo() {
        return vinculo;
    }

    public void setVinculo(BigDecimal vinculo) {
        this.vinculo = vinculo;
    }

    public Timestamp getDtFimContrato() {
        return dtFimContrato;
    }

    public void setDtFimContrato(Timestamp dtFimContrato) {
        this.dtFimContrato = dtFimContrato;
    }
}
