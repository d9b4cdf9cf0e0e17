/*
 * Builds Java and SQL source fragments from a column name and a type name. For campo CODUSU with
 * tipo BigDecimal, getTypedCampo gives "BigDecimal CODUSU" and getUpdateCampo gives
 * "CODUSU=:CODUSU". These match the shapes used by the table classes in this package.
 */
package br.com.meldaria.pes.model.folha.domain;

class FieldProp {

    private String campo;
    private String tipo;
    private boolean pk;
    private String defaultVal;
    private boolean nullable;

    /**
     * Leaves defaultVal null and nullable false.
     */
    public FieldProp(String campo, String tipo, boolean pk) {
        this.campo = campo;
        this.tipo = tipo;
        this.pk = pk;
    }

    public FieldProp(String campo, String tipo, boolean pk, String defaultVal, boolean nullable) {
        this.campo = campo;
        this.tipo = tipo;
        this.pk = pk;
        this.defaultVal = defaultVal;
        this.nullable = nullable;
    }

    public String getCampo() {
        return campo;
    }

    public String getTipo() {
        return tipo;
    }

    public boolean getPk() {
        return pk;
    }

    public String getDefaultVal() {
        return defaultVal;
    }

    public boolean getNullable() {
        return nullable;
    }

    public String getTypedCampo() {
        return tipo + " " + campo;
    }

    public String getParamCampo() {
        return ":" + campo;
    }

    public String getUpdateCampo() {
        return campo + "=:" + campo;
    }

    public String getCampoIsNull() {
        return campo + " == null";
    }

    public String getGetter() {
        return tipo + " get" + campo + "() {";
    }

    public String getSetter() {
        return "void set" + campo + "(" + tipo + " " + campo + ") {";
    }

    public String getSetterSet() {
        return "this." + campo + " = " + campo + ";";
    }

    public String getFromJson() {
        return campo + " = JsonUtils.get" + tipo + "(json, \"" + campo + "\");";
    }

    /**
     * Only the exact tipo "Timestamp" gets the null-guarded sdf.format form; any other type emits
     * the field as it is.
     */
    public String getToJson() {
        if ("Timestamp".equals(tipo)) {
            return "\"" + campo + "\", " + campo + " != null ? sdf.format(" + campo + ") : null";
        }
        return "\"" + campo + "\", " + campo;
    }
}
