/*
 * Mutable holder for one accumulated record: the constructor takes all nine values in a fixed
 * order, and each field has a plain getter and setter. Every value, including codes, year and
 * amounts, is kept as a String, so nothing here parses, validates or checks for null, and callers
 * must convert and check values themselves.
 */
package br.com.meldaria.pes.model.folha.fechamento;

public class AcumuladoAno {

    /**
     * codEmp through codEvento are the first six constructor arguments, in this order; since all
     * are Strings, swapping two positions still compiles.
     */
    private String codEmp;
    private String codFunc;
    private String ano;
    private String tipEvento;
    private String sequencia;
    private String codEvento;

    /**
     * valorEvento, unidade and indice are the last three constructor arguments and are stored as
     * given, so a numeric value keeps whatever text form the caller passed.
     */
    private String valorEvento;
    private String unidade;
    private String indice;

    public AcumuladoAno(String codEmp, String codFunc, String ano, String tipEvento, String sequencia,
            String codEvento, String valorEvento, String unidade, String indice) {
        this.codEmp = codEmp;
        this.codFunc = codFunc;
        this.ano = ano;
        this.tipEvento = tipEvento;
        this.sequencia = sequencia;
        this.codEvento = codEvento;

        this.valorEvento = valorEvento;
        this.unidade = unidade;
        this.indice = indice;
    }

    public String getValorEvento() {
        return valorEvento;
    }

    public String getUnidade() {
        return unidade;
    }

    public String getIndice() {
        return indice;
    }

    public String getCodEmp() {
        return codEmp;
    }

    public String getCodFunc() {
        return codFunc;
    }

    public String getAno() {
        return ano;
    }

    public String getTipEvento() {
        return tipEvento;
    }

    public String getSequencia() {
        return sequencia;
    }

    public String getCodEvento() {
        return codEvento;
    }

    public void setValorEvento(String valorEvento) {
        this.valorEvento = valorEvento;
    }

    public void setUnidade(String unidade) {
        this.unidade = unidade;
    }

    public void setIndice(String indice) {
        this.indice = indice;
    }

    public void setCodEmp(String codEmp) {
        this.codEmp = codEmp;
    }

    public void setCodFunc(String codFunc) {
        this.codFunc = codFunc;
    }

    public void setAno(String ano) {
        this.ano = ano;
    }

    public void setTipEvento(String tipEvento) {
        this.tipEvento = tipEvento;
    }

    public void setSequencia(String sequencia) {
        this.sequencia = sequencia;
    }

    public void setCodEvento(String codEvento) {
        this.codEvento = codEvento;
    }

}
