/*
 * Pairs a crudType string with a GrupoDeMedias payload in one mutable holder; the class itself
 * never checks or interprets crudType, so any value, including null, is kept as given.
 */
package br.com.meldaria.pes.model.folha.medias.especiais.model;

public class GrupoDeMediasRequestBody {

	private String crudType;
	
	private GrupoDeMedias mediasEspeciais; 

	public String getCrudType() {
		return crudType;
	}

	public void setCrudType(String crudType) {
		this.crudType = crudType;
	}

	public GrupoDeMedias getMediasEspeciais() {
		return mediasEspeciais;
	}

	public void setMediasEspeciais(GrupoDeMedias mediasEspeciais) {
		this.mediasEspeciais = mediasEspeciais;
	}
}
