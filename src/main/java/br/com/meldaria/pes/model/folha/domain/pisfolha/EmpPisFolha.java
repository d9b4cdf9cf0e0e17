/*
 * Holds the departments of one company, keyed by department code, and rolls their base and amount
 * up. getDep looks up or creates a department, add stores it, and toJson nests every department's
 * JSON with company totals computed on the spot.
 */
package br.com.meldaria.pes.model.folha.domain.pisfolha;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class EmpPisFolha {
	
	private BigDecimal codEmp;
	private Map<BigDecimal, DepPisFolha> data;
	
	public EmpPisFolha(BigDecimal codEmp) {
		this.codEmp = codEmp;
		this.data = new HashMap<>();
	}

	/**
	 * Replaces any department already stored under the same code.
	 */
	public void add(DepPisFolha dep) {
		this.data.put(dep.getCodDep(), dep);
	}
	
	/**
	 * The array order follows HashMap iteration, not the order in which departments were added.
	 */
	private JsonArray depsToArray() {
		JsonArray arr = new JsonArray();
		for (Map.Entry<BigDecimal, DepPisFolha> item : this.data.entrySet()) {
			arr.add(item.getValue().toJson());
		}
		return arr;
	}
	
	public JsonObject toJson() {
		JsonObject json = new JsonObject();
		json.addProperty("codEmp", this.codEmp);
		json.add("deps", this.depsToArray());
		json.addProperty("totalBase", this.getTotalBase());
		json.addProperty("totalValor", this.getTotalValor());		
		return json;
	}

	/**
	 * An unknown code gets a new empty department that is not kept until it is passed to add.
	 */
	public DepPisFolha getDep(BigDecimal codDep) {
		DepPisFolha result = this.data.get(codDep);
		if(result == null) {
			return new DepPisFolha(codDep);
		} else {
			return result;
		}
	}
	
	public BigDecimal getCodEmp() {
		return codEmp;
	}

	public BigDecimal getTotalBase() {
		BigDecimal totalBase = BigDecimal.ZERO;
		for (Map.Entry<BigDecimal, DepPisFolha> item : this.data.entrySet()) {
			totalBase = totalBase.add(item.getValue().getTotalBase());
		}
		return totalBase;
	}
	
	public BigDecimal getTotalValor() {
		BigDecimal totalValor = BigDecimal.ZERO;
		for (Map.Entry<BigDecimal, DepPisFolha> item : this.data.entrySet()) {
			totalValor = totalValor.add(item.getValue().getTotalValor());
		}
		return totalValor;
	}
	
}
