/*
 * Composite key of a tipFol code and a percentual value; equals and hashCode both use the two
 * fields, null-safe, so equal pairs match as map or set keys.
 */
package br.com.meldaria.pes.model.folha.domain;

import com.google.gson.JsonObject;

import java.math.BigDecimal;

public class FGTSPK {
	String tipFol;
	BigDecimal percentual;
	
	public FGTSPK(String tipFol, BigDecimal percentual) {
		super();
		this.tipFol = tipFol;
		this.percentual = percentual;
	}
	
	public BigDecimal getPercentual() {
		return percentual;
	}
	
	public String getTipFol() {
		return tipFol;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((percentual == null) ? 0 : percentual.hashCode());
		result = prime * result + ((tipFol == null) ? 0 : tipFol.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FGTSPK other = (FGTSPK) obj;
		// BigDecimal.equals compares scale too, so percentual 8.0 and 8.00 make different keys.
		if (percentual == null) {
			if (other.percentual != null)
				return false;
		} else if (!percentual.equals(other.percentual))
			return false;
		if (tipFol == null) {
			if (other.tipFol != null)
				return false;
		} else if (!tipFol.equals(other.tipFol))
			return false;
		return true;
	}
	
	
	
	/**
	 * Renders the two fields as a JSON object string via Gson, e.g.
	 * {"tipFol":"X","percentual":8.0}.
	 */
	@Override
	public String toString() {
		JsonObject obj = new JsonObject();
		
		obj.addProperty("tipFol", this.tipFol);
		obj.addProperty("percentual", this.percentual);
		
		return obj.toString();
	}
}
