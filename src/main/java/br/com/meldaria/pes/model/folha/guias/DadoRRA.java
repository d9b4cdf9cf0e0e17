/*
 * Mutable bean for one RRA entry: idRRA, nroProcesso, codReceita, dtLaudo, employee codes, CPF and
 * name, plus a property provider, each read and written through a plain getter and setter pair.
 */
package br.com.meldaria.pes.model.folha.guias;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * No constructor is declared, so every field starts null until its setter runs, and no setter
 * validates its input.
 */
public class DadoRRA {

    private BigDecimal idRRA;
    private String nroProcesso;
    private BigDecimal codReceita;
    /**
     * Kept as a Timestamp, whereas Dado3533 carries its dataLaudo as a String.
     */
    private Timestamp dtLaudo;
    private String cpf;
    private BigDecimal codEmp;
    private String nomeFunc;
    private BigDecimal codFunc;
    /**
     * Set apart from the data fields; getProvider returns null until setProvider has been called.
     */
    private HashMapComplexTypeProvider provider;

    public BigDecimal getIdRRA() {
        return idRRA;
    }

    public void setIdRRA(BigDecimal idRRA) {
        this.idRRA = idRRA;
    }

    public String getNroProcesso() {
        return nroProcesso;
    }

    public void setNroProcesso(String nroProcesso) {
        this.nroProcesso = nroProcesso;
    }

    public BigDecimal getCodReceita() {
        return codReceita;
    }

    public void setCodReceita(BigDecimal codReceita) {
        this.codReceita = codReceita;
    }

    public Timestamp getDtLaudo() {
        return dtLaudo;
    }

    public void setDtLaudo(Timestamp dtLaudo) {
        this.dtLaudo = dtLaudo;
    }

    public String getCpf() {
        return cpf;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public BigDecimal getCodEmp() {
        return codEmp;
    }

    public void setCodEmp(BigDecimal codEmp) {
        this.codEmp = codEmp;
    }

    public String getNomeFunc() {
        return nomeFunc;
    }

    public void setNomeFunc(String nomeFunc) {
        this.nomeFunc = nomeFunc;
    }

    public BigDecimal getCodFunc() {
        return codFunc;
    }

    public void setCodFunc(BigDecimal codFunc) {
        this.codFunc = codFunc;
    }

    public HashMapComplexTypeProvider getProvider() {
        return provider;
    }

    /**
     * Keeps the caller's provider reference, so later changes made through that reference show up
     * in getProvider.
     */
    public void setProvider(HashMapComplexTypeProvider provider) {
        this.provider = provider;
    }

}
