/*
 * Reads three display options from the request's nested "data" object into nullable Booleans.
 * ResumoFolhaFilter reads the same key names at the top level of the body, but here "data" and
 * each key are read unconditionally, with no presence check.
 */
package br.com.meldaria.pes.model.folha;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

public class ResumoFolhaOrder {

	private Boolean cabecalho;
	private Boolean totalizadores;
	private Boolean composicaoBases;
	
	public Boolean getCabecalho() {
		return cabecalho;
	}
	
	public void setCabecalho(Boolean cabecalho) {
		this.cabecalho = cabecalho;
	}
	
	public Boolean getTotalizadores() {
		return totalizadores;
	}
	
	public void setTotalizadores(Boolean totalizadores) {
		this.totalizadores = totalizadores;
	}
	
	public Boolean getComposicaoBases() {
		return composicaoBases;
	}
	
	public void setComposicaoBases(Boolean composicaoBases) {
		this.composicaoBases = composicaoBases;
	}
	
	public static ResumoFolhaOrder fromJson(JsonObject requestBody) {
		
		ResumoFolhaOrder order = new ResumoFolhaOrder();
		
		JsonObject data = JsonUtils.getJsonObject(requestBody, "data");
		
		order.setCabecalho(JsonUtils.getBoolean(data, "showHeader"));
		// apenasTotalizadores is stored under the name totalizadores.
		order.setTotalizadores(JsonUtils.getBoolean(data, "apenasTotalizadores"));
		order.setComposicaoBases(JsonUtils.getBoolean(data, "showBases"));
		
		return order;
		
	}
	
}
