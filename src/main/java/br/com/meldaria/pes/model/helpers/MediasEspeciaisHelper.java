/*
 * Forwards operations on groups of averages and on special averages to two providers, and adds
 * checks before a special average is created or updated. Each constructor sets only the providers
 * it receives. The group methods need a GrupoDeMediasProvider and the special-average methods need
 * a MediasEspeciaisProvider. Creating or updating a special average uses both, because validation
 * asks the group provider whether the referenced group exists.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.pes.model.folha.medias.especiais.GrupoDeMediasProvider;
import br.com.meldaria.pes.model.folha.medias.especiais.MediasEspeciaisProvider;
import br.com.meldaria.pes.model.folha.medias.especiais.model.GrupoDeMedias;
import br.com.meldaria.pes.model.folha.medias.especiais.model.MediasEspeciais;
import br.com.meldaria.pes.model.folha.medias.exception.MediasEspeciaisException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;

import java.util.List;

public class MediasEspeciaisHelper {

	/**
	 * Stays null when the object is built with only a MediasEspeciaisProvider, yet the group
	 * methods and validaMediaEspecial call it.
	 */
	private GrupoDeMediasProvider grupoDeMediasProvider;
	/**
	 * Stays null when the object is built with only a GrupoDeMediasProvider, so the
	 * special-average methods need one of the other constructors.
	 */
	private MediasEspeciaisProvider mediasEspeciaisProvider;
	
	private static final String MSG_GRUPO_MEDIA_JA_CADASTRADO = "Grupo de Média já cadastrado nesta Regra de Cálculo!";
	private static final String MSG_GRUPO_MEDIA_INVALIDO = "Grupo de Média inválido!";
	
	public MediasEspeciaisHelper(final GrupoDeMediasProvider provider) {
		this.grupoDeMediasProvider = provider;
	}
	
	public MediasEspeciaisHelper(final MediasEspeciaisProvider mediasEspeciaisProvider) {
		this.mediasEspeciaisProvider = mediasEspeciaisProvider;
	}
	
	public MediasEspeciaisHelper(final MediasEspeciaisProvider mediasEspeciaisProvider, final GrupoDeMediasProvider provider) {
		this.mediasEspeciaisProvider = mediasEspeciaisProvider;
		this.grupoDeMediasProvider = provider;
	}
	
	public void atualizaGrupoMedia(final GrupoDeMedias mediasEspeciais){
		this.grupoDeMediasProvider.atualizaGrupoDeMedias(mediasEspeciais);
	}
	
	public void excluirGrupoMedia(final GrupoDeMedias mediasEspeciais){
		this.grupoDeMediasProvider.removeGrupoDeMedias(mediasEspeciais);
	}
	
	public List<GrupoDeMedias> obterGrupoMedias(){
		return this.grupoDeMediasProvider.listaGrupoDeMedias();
	}
	
	public void criargrupoDeMedia(final GrupoDeMedias mediasEspeciais){
		this.grupoDeMediasProvider.criaGrupoDeMedias(mediasEspeciais);
	}
	
	/**
	 * Throws the exception returned by SKError.registry under code PES_E00628 when the group
	 * provider does not accept the group from getGrupoMedia(); otherwise it has no effect.
	 */
	private void validaMediaEspecial(MediasEspeciais mediasEspeciais) throws MediasEspeciaisException{
		if(!this.grupoDeMediasProvider.verificaGrupoDeMedia(mediasEspeciais.getGrupoMedia())) {			
			throw (MediasEspeciaisException) SKError.registry(TSLevel.ERROR, "PES_E00628",
          new MediasEspeciaisException(MSG_GRUPO_MEDIA_INVALIDO));
		}
	}
	
	/**
	 * The checks run in order: a duplicate reported by verificaGrupoMediaEspecialExistente raises
	 * PES_E00629 first, then the group check runs. criaMediasEspecial is reached only when both
	 * pass, so nothing is written on failure.
	 */
	public void criaMediaEspecial(MediasEspeciais mediasEspeciais) throws MediasEspeciaisException {
		if(this.mediasEspeciaisProvider.verificaGrupoMediaEspecialExistente(mediasEspeciais)) {
			throw (MediasEspeciaisException) SKError.registry(TSLevel.ERROR, "PES_E00629",
          new MediasEspeciaisException(MSG_GRUPO_MEDIA_JA_CADASTRADO));
		}
		this.validaMediaEspecial(mediasEspeciais);
		
		this.mediasEspeciaisProvider.criaMediasEspecial(mediasEspeciais);
	}
	
	/**
	 * Uses the same order as creation, but the duplicate check is verificaGrupoMediaEspecial and
	 * the error code is PES_E00630, with the same message.
	 */
	public void atualizaMediaEspecial(MediasEspeciais mediasEspeciais) throws MediasEspeciaisException {
		if(this.mediasEspeciaisProvider.verificaGrupoMediaEspecial(mediasEspeciais)) {
			throw (MediasEspeciaisException) SKError.registry(TSLevel.ERROR, "PES_E00630",
          new MediasEspeciaisException(MSG_GRUPO_MEDIA_JA_CADASTRADO));
		}
		this.validaMediaEspecial(mediasEspeciais);
		this.mediasEspeciaisProvider.atualizaMediasEspecial(mediasEspeciais);
	}
	
	public void excluirMediaEspecial(MediasEspeciais mediasEspeciais) {
		this.mediasEspeciaisProvider.removeMediasEspecial(mediasEspeciais);
	}
	
	/**
	 * Returns the provider's list result typed as Object, and passes jsonInfo on unchanged.
	 */
	public Object obterMediasEspeciais(MediasEspeciais mediasEspeciais, JsonObject jsonInfo) {
		return this.mediasEspeciaisProvider.listaMediasEspecial(mediasEspeciais, jsonInfo);
	}
	
}
