/*
 * Sits at the top of the hierarchy: companies keyed by company code, each holding departments and
 * employees. Callers fetch a company with getEmpresa, fill it, and add it back. toJson then emits
 * every company with grand totals summed down through all levels.
 */
package br.com.meldaria.pes.model.folha.domain.pisfolha;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class GeralPisFolha {

	private Map<BigDecimal, EmpPisFolha> data;
	
	public GeralPisFolha() {
		this.data = new HashMap<>();
	}
	
	/**
	 * Replaces any company stored under the same code.
	 */
	public void add(EmpPisFolha emp) {
		this.data.put(emp.getCodEmp(), emp);
	}

	private JsonArray empsToArray() {
		JsonArray arr = new JsonArray();
		for (Map.Entry<BigDecimal, EmpPisFolha> item : this.data.entrySet()) {
			arr.add(item.getValue().toJson());
		}
		return arr;
	}

	public JsonObject toJson() {
		JsonObject json = new JsonObject();
		json.add("emps", this.empsToArray());
		json.addProperty("totalBase", this.getTotalBase());
		json.addProperty("totalValor", this.getTotalValor());
		return json;
	}

	/**
	 * A missing code returns a new empty company that stays outside the map until it is added.
	 */
	public EmpPisFolha getEmpresa(BigDecimal codEmp) {
		EmpPisFolha result = this.data.get(codEmp);
		if (result == null) {
			return new EmpPisFolha(codEmp);
		} else {
			return result;
		}
	}

	/**
	 * Private and used only by toJson. With no companies the result is zero.
	 */
	private BigDecimal getTotalBase() {
		BigDecimal totalBase = BigDecimal.ZERO;
		for (Map.Entry<BigDecimal, EmpPisFolha> item : this.data.entrySet()) {
			totalBase = totalBase.add(item.getValue().getTotalBase());
		}
		return totalBase;
	}

	private BigDecimal getTotalValor() {
		BigDecimal TotalValor = BigDecimal.ZERO;
		for (Map.Entry<BigDecimal, EmpPisFolha> item : this.data.entrySet()) {
			TotalValor = TotalValor.add(item.getValue().getTotalValor());
		}
		return TotalValor;
	}

}
