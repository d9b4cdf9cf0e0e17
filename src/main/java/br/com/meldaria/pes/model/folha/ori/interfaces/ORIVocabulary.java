package br.com.meldaria.pes.model.folha.ori.interfaces;

import br.com.meldaria.pes.model.folha.ori.exceptions.VocabularyKeyNotFoundException;

import java.util.Map;
import java.util.Set;

/**
 * Maps each distinct word to its term; adding a word already present updates its existing term
 * instead of creating a new one.
 */
public interface ORIVocabulary {
    /**
     * Adiciona uma nova palavra ao vocabulário.
     * @param word String que será adicionada.
     * */
    public void add(String word) throws IllegalArgumentException;

    /**
    * Devolve uma palavra encontrada no vocabulário.
     * @param word String referente a um Termo. Se o termo não for encontrado no vocabulário,
     * será lançada uma Exception.
     * @return retorna uma referência para a palavra encontrada.{@link ORITerm ORITerm}
     * */
    public ORITerm get(String word) throws IllegalArgumentException,VocabularyKeyNotFoundException;

    /**
     * Faz o mapeamento do vocabulário em uma coleção Map, retornando o Set de entrada do mapa.
     * @return retorna um Map.Entry referente a todas as palavras que fazem parte do corpo do documento.
     * Este Map possui a Key do tipo String, e o value do tipo ORITerm.
     * */
    public Set<Map.Entry<String, ORITerm>> getEntrySet();

    /**
     * Registra o conteúdo do vocabulário.
     * */
    public void traceVocabulary();
}
