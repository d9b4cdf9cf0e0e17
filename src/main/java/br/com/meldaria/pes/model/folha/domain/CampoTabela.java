/*
 * Holds one table column's metadata (name, description, type, not-null flag and default flag) and
 * exports it as a Gson JsonObject whose keys repeat the field names.
 */
package br.com.meldaria.pes.model.folha.domain;

import com.google.gson.JsonObject;

public class CampoTabela {
	
    private String nomeCampo;
    private String descrCampo;
    private String tipCampo;
    private boolean notNull;
    private boolean hasValueDefault;

    /**
     * Defaults the strings to empty and the flags to false, so toJson writes empty strings rather
     * than JSON nulls unless a setter stores null.
     */
    public CampoTabela() {
        this.nomeCampo = "";
        this.descrCampo = "";
        this.tipCampo = "";
        this.notNull = false;
        this.hasValueDefault = false;
    }

    public String getNomeCampo() {
        return this.nomeCampo;
    }

    public void setNomeCampo(String nomeCampo) {
        this.nomeCampo = nomeCampo;
    }

    public String getDescrCampo() {
        return this.descrCampo;
    }

    public void setDescrCampo(String descrCampo) {
        this.descrCampo = descrCampo;
    }

    public String getTipCampo() {
        return this.tipCampo;
    }

    public void setTipCampo(String tipCampo) {
        this.tipCampo = tipCampo;
    }

    public boolean getNotNull() {
        return this.notNull;
    }

    public void setNotNull(boolean notNull) {
        this.notNull = notNull;
    }

    public boolean hasValueDefault() {
        return this.hasValueDefault;
    }

    /**
     * Although named setValueDefault, it sets the flag that hasValueDefault() returns and that
     * toJson writes under "hasValueDefault".
     */
    public void setValueDefault(boolean hasValueDefault) {
        this.hasValueDefault = hasValueDefault;
    }

    /**
     * Builds a new object on each call, so changes to the returned JSON do not alter this
     * instance.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("nomeCampo", this.nomeCampo);
        json.addProperty("descrCampo", this.descrCampo);
        json.addProperty("tipCampo", this.tipCampo);
        json.addProperty("notNull", this.notNull);
        json.addProperty("hasValueDefault", this.hasValueDefault);
        return json;
    }
}
