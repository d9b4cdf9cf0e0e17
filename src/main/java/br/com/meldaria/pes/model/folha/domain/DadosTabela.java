package br.com.meldaria.pes.model.folha.domain;

/**
 * One cell of an imported spreadsheet line: the column (field) of the target table, its type
 * ("S" text, "I" integer, "F" decimal, "D" date), the value read and whether the field is required
 * or has a default in the table.
 */
public class DadosTabela {

    private String campo;
    /**
     * The type tells which Java type valor holds; nothing here checks that the two agree.
     */
    private String tipo;
    private Object valor;
    private boolean obrigatorio;
    /**
     * Says the table column has a default, not that valor is one.
     */
    private boolean valorDefault;

    public String getCampo() {
        return campo;
    }

    public void setCampo(String campo) {
        this.campo = campo;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    /** A String, BigDecimal or Timestamp, after the column's type. */
    public Object getValor() {
        return valor;
    }

    public void setValor(Object valor) {
        this.valor = valor;
    }

    public boolean isObrigatorio() {
        return obrigatorio;
    }

    public void setObrigatorio(boolean obrigatorio) {
        this.obrigatorio = obrigatorio;
    }

    /**
     * A required field with this flag set can still be left without a value.
     */
    public boolean hasValorDefault() {
        return valorDefault;
    }

    public void setValorDefault(boolean valorDefault) {
        this.valorDefault = valorDefault;
    }
}
