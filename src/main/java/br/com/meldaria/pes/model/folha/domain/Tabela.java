/*
 * Carries a table's name and description, and serializes them into a Gson JsonObject under the
 * keys nomeTab and descrTab.
 */
package br.com.meldaria.pes.model.folha.domain;

import com.google.gson.JsonObject;

public class Tabela {
	private String nomeTab;
	private String descrTab;
	
	
	public String getNomeTab() {
		return nomeTab;
	}
	public void setNomeTab(String nomeTab) {
		this.nomeTab = nomeTab;
	}
	public String getDescrTab() {
		return descrTab;
	}
	public void setDescrTab(String descrTab) {
		this.descrTab = descrTab;
	}
	
	/**
	 * Gson's addProperty stores a null field as a JSON null rather than leaving the key out.
	 */
	public JsonObject toJson() {
		JsonObject json = new JsonObject();
		json.addProperty("nomeTab",this.nomeTab);
		json.addProperty("descrTab",this.descrTab);
		return json;
	}
	
	
}
