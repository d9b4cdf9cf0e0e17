/*
 * Collects one employee's PIS base and amount per payroll type, along with a partner code and a
 * rate. add folds each entry into that payroll type's PisFolha. The totals and toJson read across
 * all types at call time.
 */
package br.com.meldaria.pes.model.folha.domain.pisfolha;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class FuncPisFolha {
	private BigDecimal codFunc;
	private BigDecimal codParc;
	private Map<String, PisFolha> data;
	/**
	 * Stays zero until setAliquota is called. It is only carried into the JSON and is not used in
	 * the totals.
	 */
	private BigDecimal aliquota = BigDecimal.ZERO;

	public FuncPisFolha(BigDecimal codFunc) {
		this.codFunc = codFunc;
		this.data = new HashMap<>();
	}

	/**
	 * The put is what stores a newly created accumulator; for an existing one it puts the same
	 * object back. Two calls for the same tipFol land in one PisFolha.
	 */
	public void add(String tipFol, BigDecimal base, BigDecimal valor) {
		PisFolha dados = this.data.get(tipFol);
		if (dados == null) {
			dados = new PisFolha();
		}
		dados.add(base, valor);
		this.data.put(tipFol, dados);
	}

	private JsonArray dadosToArray() {
		JsonArray arr = new JsonArray();
		for (Map.Entry<String, PisFolha> item : this.data.entrySet()) {
			JsonObject json = new JsonObject();
			json.addProperty("tipFol", item.getKey());
			json.add("pisFolha", item.getValue().toJson());
			arr.add(json);
		}
		return arr;
	}

	public JsonObject toJson() {
		JsonObject json = new JsonObject();
		json.addProperty("codFunc", this.codFunc);
		// codParc stays null unless setCodParc ran before this call.
		json.addProperty("codParc", this.codParc);
		json.add("folhas", this.dadosToArray());
		json.addProperty("aliquota", this.aliquota);
		json.addProperty("totalBase", this.getTotalBase());
		json.addProperty("totalValor", this.getTotalValor());
		return json;
	}

	public BigDecimal getCodFunc() {
		return codFunc;
	}

	public BigDecimal getCodParc() {
		return codParc;
	}

	public void setCodParc(BigDecimal codParc) {
		this.codParc = codParc;
	}

	/**
	 * Returns the live map, so changes made through it show up in later totals and JSON.
	 */
	public Map<String, PisFolha> getData() {
		return data;
	}

	public BigDecimal getAliquota() {
		return aliquota;
	}

	public BigDecimal getTotalBase() {
		BigDecimal totalBase = BigDecimal.ZERO;
		for (Map.Entry<String, PisFolha> item : this.data.entrySet()) {
			totalBase = totalBase.add(item.getValue().getBase());
		}
		return totalBase;
	}

	public BigDecimal getTotalValor() {
		BigDecimal TotalValor = BigDecimal.ZERO;
		for (Map.Entry<String, PisFolha> item : this.data.entrySet()) {
			TotalValor = TotalValor.add(item.getValue().getValor());
		}
		return TotalValor;
	}

	public void setAliquota(BigDecimal aliquota) {
		this.aliquota = aliquota;
	}

}
