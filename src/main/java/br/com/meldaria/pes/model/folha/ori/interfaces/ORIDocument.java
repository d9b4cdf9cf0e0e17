package br.com.meldaria.pes.model.folha.ori.interfaces;

import java.io.IOException;

/**
 * A document in the retrieval model; parse must run before getVocabulary holds any terms, and the
 * norm is meaningful only after weights are computed.
 */
public interface ORIDocument {

    /**
     * Define o caminho do arquivo
     * @param path Caminho até o arquivo.
     */
    public void setPath(String path);
    
    /**
     * Caminho do arquivo
     * @return Retorna o caminho do arquivo representado por este documento.
     */
    public String getPath();
    
    /**
     * Função que irá abrir o arquivo,
     * ler seu conteudo e dividi-lo em palavras que irão compor o vocabuário do objeto.
     */
    public void parse() throws IOException;
    
    /**
     *Conteúdo do documento atribuído ao objeto.
     * @return Retorna o conteúdo do documento.
     */
    public String getContent();
    
    /**
     * Objeto contendo todas as palavras resultantes da leitura e preprocessamento do documento.
     * @return  Retorna o vocabulário do documento.
     */
    public ORIVocabulary getVocabulary();

    /**
     * Norma do Documento.
     * @return Retorna a norma calculada do documento.
     */
    public double getNorma();
}
