package br.com.meldaria.pes.model.folha.domain.pisfolha;

import com.google.gson.JsonObject;

import java.math.BigDecimal;

/**
 * The PIS base and value of one payroll type of an employee, summed over every add.
 */
public class PisFolha {

	private BigDecimal base = BigDecimal.ZERO;
	private BigDecimal valor = BigDecimal.ZERO;

	/**
	 * A null argument adds nothing, and both totals start at zero, so toJson never writes null.
	 */
	public void add(BigDecimal base, BigDecimal valor) {
		if (base != null) {
			this.base = this.base.add(base);
		}
		if (valor != null) {
			this.valor = this.valor.add(valor);
		}
	}

	public JsonObject toJson() {
		JsonObject json = new JsonObject();
		// The JSON number keeps the BigDecimal's scale.
		json.addProperty("base", this.base);
		json.addProperty("valor", this.valor);
		return json;
	}

	public BigDecimal getBase() {
		return base;
	}

	public BigDecimal getValor() {
		return valor;
	}
}
