/*
 * Groups employee PIS payroll records under one department code and rolls their base and amount
 * up. Records come in through add and lookups go through getFunc. toJson nests each record's JSON
 * and adds totals recomputed from the map at call time.
 */
package br.com.meldaria.pes.model.folha.domain.pisfolha;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class DepPisFolha {

	private BigDecimal codDep;
	private Map<BigDecimal, FuncPisFolha> data;

	public DepPisFolha(BigDecimal codDep) {
		this.codDep = codDep;
		this.data = new HashMap<>();
	}

	/**
	 * A record whose code is already present replaces the earlier one rather than merging with it.
	 */
	public void add(FuncPisFolha func) {
		this.data.put(func.getCodFunc(), func);
	}

	private JsonArray funcsToArray() {
		JsonArray arr = new JsonArray();
		for (Map.Entry<BigDecimal, FuncPisFolha> item : this.data.entrySet()) {
			arr.add(item.getValue().toJson());
		}
		return arr;
	}

	public JsonObject toJson() {
		JsonObject json = new JsonObject();
		json.addProperty("codDep", this.codDep);
		json.add("funcs", this.funcsToArray());
		json.addProperty("totalBase", this.getTotalBase());
		json.addProperty("totalValor", this.getTotalValor());
		return json;
	}

	/**
	 * A missing code yields a fresh empty record that is not stored, so callers must pass it to
	 * add to keep it.
	 */
	public FuncPisFolha getFunc(BigDecimal codFunc) {
		FuncPisFolha result = this.data.get(codFunc);
		if(result == null) {
			return new FuncPisFolha(codFunc);
		} else {
			return result;
		}
	}

	public Map<BigDecimal, FuncPisFolha> getData() {
		return data;
	}

	public BigDecimal getCodDep() {
		return codDep;
	}

	/**
	 * Sums each record's total on every call. An empty map gives zero, and records of 100 and 50
	 * give 150.
	 */
	public BigDecimal getTotalBase() {
		BigDecimal totalBase = BigDecimal.ZERO;
		for (Map.Entry<BigDecimal, FuncPisFolha> item : this.data.entrySet()) {
			totalBase = totalBase.add(item.getValue().getTotalBase());
		}
		return totalBase;
	}

	public BigDecimal getTotalValor() {
		BigDecimal totalValor = BigDecimal.ZERO;
		for (Map.Entry<BigDecimal, FuncPisFolha> item : this.data.entrySet()) {
			totalValor = totalValor.add(item.getValue().getTotalValor());
		}
		return totalValor;
	}

}
