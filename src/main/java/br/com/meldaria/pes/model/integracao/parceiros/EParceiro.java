/*
 * Names the known integration partners, each with a lowercase partner name.
 */
package br.com.meldaria.pes.model.integracao.parceiros;

public enum EParceiro {

	GUPY("gupy"),
	NONE("none");

	public final String partnerName;

	EParceiro(final String partnerName) {
		this.partnerName = partnerName;
	}
	
	
}
