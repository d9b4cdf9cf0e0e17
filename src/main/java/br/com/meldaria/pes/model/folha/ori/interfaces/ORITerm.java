package br.com.meldaria.pes.model.folha.ori.interfaces;

import br.com.meldaria.pes.model.folha.ori.exceptions.TermAlreadySetException;

/**
 * A word in a vocabulary together with its occurrence count.
 */
public interface ORITerm {

    /**
     * Incrementa o número de ocorrências de uma palavra
     * */
    public void incrementFrequency();

    /**
     * Devolve o número de vezes que uma determinada palavra foi encontrada.
     * */
    public long getFrequency();

    /**
     * Devolve a String armazenada neste termo.
     * @return String que constitui este objeto.
     * */
    public String getTerm();
    
    /**
     * Método para atribuir um valor a String que compõem este objeto.
     * Caso o método seja chamado duas vezes, o programa irá apresentar um erro.
     * @param word String a qual este objeto referencia.
     * */
    public void setTerm(String word) throws IllegalArgumentException, TermAlreadySetException;
}
