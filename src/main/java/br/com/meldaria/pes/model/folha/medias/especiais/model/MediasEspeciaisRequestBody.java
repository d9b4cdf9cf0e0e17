/*
 * Carries a crudType string together with a MediasEspeciais record. The class only stores both
 * values and applies no rule to them, so the operation they encode is decided by whatever code
 * reads crudType.
 */
package br.com.meldaria.pes.model.folha.medias.especiais.model;

public class MediasEspeciaisRequestBody {

	private String crudType;
	
	private MediasEspeciais mediasEspeciais; 

	public String getCrudType() {
		return crudType;
	}

	public void setCrudType(String crudType) {
		this.crudType = crudType;
	}

	public MediasEspeciais getMediasEspeciais() {
		return mediasEspeciais;
	}

	public void setMediasEspeciais(MediasEspeciais mediasEspeciais) {
		this.mediasEspeciais = mediasEspeciais;
	}
}
