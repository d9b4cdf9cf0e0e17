package br.com.meldaria.pes.model.helpers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Classe para realizar manipulação do Json de um arquivo folha
 * */

public class FolhaFile {

	private JsonObject json;
	private String tableName;

	/*
	* Método construtor
	*
	* @param tableName Nome da tabela principal a ser manipulada
	* @param json Objeto Json criado
	*
	* */
	public FolhaFile(String tableName, JsonObject json){
		this.tableName = tableName;
		this.json = json;
	}

	/*
	* Método para retornar o campo quando declarado via Tabela Mestre
	* */
	public JsonObject getField(){
		// This returns null if the JSON has no member named after the table. It throws if that
		// member is not an object.
		return json.getAsJsonObject(tableName);
	}

	/*
	* Método para retornar o campo de acordo com a classe
	*
	* @param field Field a ser buscado dentro do Json para realizar manipulação
	*
	* */
	public JsonObject getField(String field){
		return json.getAsJsonObject(field);
	}

	/*
	* Método para retornar o JsonArray de acordo com a classe a ser Manipulado
	* */
	public JsonArray getAll(){
		// This returns null when the member is absent. It throws ClassCastException if the member
		// exists but is not an array.
		return json.getAsJsonArray(tableName);
	}

	/*
	* Método para retornar JsonArray a partir de um field a ser buscado
	*
	* @param field Field a ser buscado dentro do Json para realizar manipulação
	*
	* */
	public JsonArray getAll(String field){
		return json.getAsJsonArray(field);
	}
}
