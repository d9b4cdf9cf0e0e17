/*
 * Builds a vector-space document from a keyword string, with no file behind it. The constructor
 * checks its inputs and gives the document its own empty vocabulary, while the general vocabulary
 * is shared with the caller. parse() splits the keywords with the preprocessor, adds the tokens to
 * the document vocabulary, copies each distinct word into the general vocabulary and computes term
 * frequencies. The general vocabulary must then hold idf values before calcTFIDFs runs, and
 * calcNorma must come last, because it reads the tf-idf weights.
 */
package br.com.meldaria.pes.model.folha.ori.documents;

import br.com.meldaria.pes.model.folha.ori.exceptions.VocabularyKeyNotFoundException;
import br.com.meldaria.pes.model.folha.ori.interfaces.ORIDocument;
import br.com.meldaria.pes.model.folha.ori.interfaces.ORIPreProcessor;
import br.com.meldaria.pes.model.folha.ori.interfaces.ORITerm;
import br.com.meldaria.pes.model.folha.ori.interfaces.ORIVocabulary;
import br.com.meldaria.pes.model.folha.ori.terms.DocVectorialTerm;
import br.com.meldaria.pes.model.folha.ori.terms.GenVectorialTerm;
import br.com.meldaria.pes.model.folha.ori.vocabularies.DocVectorialVocabulary;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class FolhaJsonVectorialDocument implements ORIDocument {
	
	private final long id;
	private final String name;
	private final String version;
	private final String keywords;
	private final ORIVocabulary vocabulary;
	private final ORIVocabulary generalVocabulary;
	private final ORIPreProcessor preProcessor;
	
	/**
	 * Stays 0 until calcNorma runs, so getNorma returns 0 for a document whose norm was never
	 * computed.
	 */
	private double norma = 0;
	
	public FolhaJsonVectorialDocument(long id, String name, String version, String keywords, ORIPreProcessor preProcessor, ORIVocabulary generalVocabulary) {
		// Zero is accepted and only negative ids are refused; each failed check registers an error
		// through SKError.registry and throws the exception that call returns.
		if(id<0) {
			throw SKError.registry(TSLevel.ERROR, "PES_E00272", new IllegalArgumentException("ID inválido para o documento, somente números inteiros são aceitos. ID informado:" + id));
		}
		
		if(name == null || name.isEmpty() ) {
			throw SKError.registry(TSLevel.ERROR, "PES_E00273", new IllegalArgumentException("Nome do documento deve ser informado"));
		}
		
		if(version == null || version.isEmpty() ) {
			throw SKError.registry(TSLevel.ERROR, "PES_E00274", new IllegalArgumentException("Versão do documento deve ser informada"));
		}
		
		if(keywords == null || keywords.isEmpty() ) {
			throw SKError.registry(TSLevel.ERROR, "PES_E00275", new IllegalArgumentException("As palavras chaves do documento devem ser informadas"));
		}

		if(preProcessor == null) {
			throw SKError.registry(TSLevel.ERROR, "PES_E00276", new IllegalArgumentException("Pre processador não pode ser nulo"));
		}
		
		if(generalVocabulary == null) {
			throw SKError.registry(TSLevel.ERROR, "PES_E00277", new IllegalArgumentException("Vocabulario geral não pode ser nulo para o funcionamento do modelo vetorial"));
		}

		
		this.id = id;
		this.name = name;
		this.version = version;
		this.keywords = keywords;
		this.preProcessor = preProcessor;
		this.generalVocabulary = generalVocabulary;
		// A fresh vocabulary per instance, so term counts never mix between documents, unlike the
		// shared general vocabulary.
		this.vocabulary = new DocVectorialVocabulary();
	
	}

	/**
	 * @param path A informação de path será referenciada ao Nome
	 * que será informado no momento da instanciação.
	 */
	@Override
	public void setPath(String path) {
		// Always throws, because the path is fixed to the name given at construction.
		throw SKError.registry(TSLevel.ERROR, "PES_E00278", new UnsupportedOperationException("Nesta coleção não é possível modificar o caminho do arquivo pós instânciação"));
	}
	
	/**
	 * O método irá retornar a informação de Nome do documento pois não há guarda de caminho 
	 * dos documentos.
	 */
	@Override
	public String getPath() {
		return name;
	}
	
	@Override
	public void parse() throws IOException {
		// The keywords string is the document's whole content, and the preprocessor turns it into
		// the token array that is counted.
		String[] result = preProcessor.preProcess(keywords);
        
        //Registra todas palavras no vocabulário do documento.
        for (int i = 0; i < result.length ;++i){
            vocabulary.add(result[i]);
        }
        
        //Cria o vocabulario Geral, array de palavras distintas.
        Set<Map.Entry<String, ORITerm> > entries = vocabulary.getEntrySet();
        Iterator<Map.Entry<String,ORITerm> > ite = entries.iterator();
        
        while(ite.hasNext()){
            generalVocabulary.add(ite.next().getKey());
        }
        
        // Runs only after every token is in the vocabulary, since each term's tf depends on its
        // final count.
        calcTFs();
        vocabulary.traceVocabulary();
	}

	@Override
	public String getContent() {
		return keywords;
	}

	@Override
	public ORIVocabulary getVocabulary() {
		return this.vocabulary;
	}

	@Override
	public double getNorma() {
		return norma;
	}
	
	 public String getVersion() {
		return this.version;
	}
	
	public String getName() {
		return this.name;
	}
	
	public long getId() {
		return this.id;
	}


    //Calcula o valor da norma do Documento Vetorial
    public void calcNorma(){
        // The norm is the Euclidean length of the tf-idf vector; for example, weights 3 and 4 give
        // sqrt(9 + 16) = 5.
        double sigma = 0;
        Set<Map.Entry<String, ORITerm> > set = this.vocabulary.getEntrySet();
        Iterator<Map.Entry<String,ORITerm> > ite = set.iterator();

        while(ite.hasNext()){
            // The cast assumes every value in the document vocabulary is a DocVectorialTerm; any
            // other term type would fail with ClassCastException.
            DocVectorialTerm b = (DocVectorialTerm) ite.next().getValue();
            sigma += b.getTfIdf() * b.getTfIdf();

        }

        this.norma = Math.sqrt(sigma);
    }

    protected void calcTFs(){
        Set<Map.Entry<String, ORITerm> > set = vocabulary.getEntrySet();
        Iterator<Map.Entry<String,ORITerm> > ite = set.iterator();

        while(ite.hasNext()){
            ((DocVectorialTerm) ite.next().getValue()).calcTf();
        }
    }

    public void calcTFIDFs() throws IllegalArgumentException,VocabularyKeyNotFoundException {
        Set<Map.Entry<String, ORITerm> > set = vocabulary.getEntrySet();
        Iterator<Map.Entry<String,ORITerm> > ite = set.iterator();

        while(ite.hasNext()){
            Map.Entry<String, ORITerm> aux = ite.next();
            // Looks the word up in the shared vocabulary, which throws
            // VocabularyKeyNotFoundException if the key is absent; parse adds every key there, so
            // it must run first.
            double idf = ((GenVectorialTerm) generalVocabulary.get(aux.getKey())).getIdf();
            ((DocVectorialTerm) aux.getValue()).calcTfIdf(idf);
        }
    }

}
