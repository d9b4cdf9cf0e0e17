package br.com.meldaria.pes.model.folha.ori.interfaces;

/**
 * Turns raw text into the terms fed to a vocabulary.
 */
public interface ORIPreProcessor {
	
	/**
     * Pré-processa uma String, deixando-a preparada para inserção no vocabulário do documento.
     * */
    public String[] preProcess(String word);

}
