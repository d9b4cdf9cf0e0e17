/*
 * Lists the employee summary sort columns, each tied to a column name. fromValue maps a name back
 * to its constant, falling back to NOME_FUNC for null or unknown names, and fromJson builds an
 * ordered list from one named property of each object in a JSON array.
 */
package br.com.meldaria.pes.model.folha;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedList;
import java.util.List;

public enum FuncionarioOrdemResumo {

	CODIGO_CARGO("CODCARGO"),
	DESCRICAO_CARGO("DESCRCARGO"),
	CODIGO_FUNC("CODFUNC"),
	NOME_FUNC("NOMEFUNC"),
	CODIGO_FUNCAO("CODFUNCAO"),
	DESCRICAO_FUNCAO("DESCRFUNCAO");

	private String value;


	FuncionarioOrdemResumo(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public static FuncionarioOrdemResumo fromValue(String value) {
		for(FuncionarioOrdemResumo ordenacaoAgrupamento : FuncionarioOrdemResumo.values()) {
			if(ordenacaoAgrupamento.value.equals(value)) {
				return ordenacaoAgrupamento;
			}
		}

		return FuncionarioOrdemResumo.NOME_FUNC;
	}

	/**
	 * A null array gives an empty list, elements lacking the property are skipped, and unknown
	 * names become NOME_FUNC; for example [{"col":"CODFUNC"},{"x":1}] with property "col" yields
	 * [CODIGO_FUNC].
	 */
	public static List<FuncionarioOrdemResumo> fromJson(JsonArray jsonArrayOrder, String property) {
		List<FuncionarioOrdemResumo> listEnums = new LinkedList<>();
		if (jsonArrayOrder == null) {
			return listEnums;
		}

		for (JsonElement element : jsonArrayOrder) {
			JsonObject jsonObject = element.getAsJsonObject();
			JsonElement column = jsonObject.get(property);
			if (column != null) {
				listEnums.add(fromValue(column.getAsString()));
			}
		}

		return listEnums;
	}
}
