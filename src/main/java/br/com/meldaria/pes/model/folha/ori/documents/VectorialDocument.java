/*
 * Vector-space document read from a file, with the same term pipeline as the keyword-based
 * document. parse() reads the file at path line by line, keeps the raw text in content,
 * preprocesses each line into the document vocabulary, then copies each distinct word into the
 * shared general vocabulary and computes term frequencies. calcTFIDFs uses idf values from the
 * general vocabulary, and calcNorma then sums the resulting weights. norma is volatile and
 * calcNorma is synchronized, so one thread can read the norm another thread computed.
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
import br.com.meldaria.pes.model.folha.ori.vocabularies.GenVectorialVocabulary;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class VectorialDocument implements ORIDocument {
  protected String path;
  protected StringBuilder content;
  /**
   * Volatile, so the unsynchronized getNorma sees the latest value written by calcNorma.
   */
  protected volatile double norma;//Norma do Doc Vetorial
  protected DocVectorialVocabulary vocabulary;
  protected final GenVectorialVocabulary generic;
  protected ORIPreProcessor pp;

	/**
	 * Leaves path null, so setPath must be called before parse; otherwise new
	 * FileInputStream(null) throws NullPointerException.
	 */
	public VectorialDocument(ORIPreProcessor pp, GenVectorialVocabulary gen) throws IllegalArgumentException {
		vocabulary=new DocVectorialVocabulary();
		content=new StringBuilder("");
        if(pp == null){
			throw SKError.registry(TSLevel.ERROR,"PES_E00221",new IllegalArgumentException());}

        this.pp = pp;
        if(gen == null)
        	{throw SKError.registry(TSLevel.ERROR,"PES_E00221",new IllegalArgumentException());}
        generic = gen;
	}
    
  public VectorialDocument(String path,ORIPreProcessor pp, GenVectorialVocabulary gen) throws IllegalArgumentException {
		// The same error code is used whichever of the four arguments is missing or empty.
		if(path==null||"".equals(path)||pp==null||gen==null){
			throw SKError.registry(TSLevel.ERROR,"PES_E00221",new IllegalArgumentException());
    	}

		vocabulary=new DocVectorialVocabulary();
    this.path=path;
    this.pp=pp;
    content=new StringBuilder();
    generic=gen;
	}

  @Override
  public void setPath(String path){
    if(path==null||path.isEmpty()){
   	  throw SKError.registry(TSLevel.ERROR,"PES_E00222",new IllegalArgumentException());}
    this.path=path;
  }

  @Override
  public void parse() throws IOException {
		// No charset is given, so the file is decoded with the platform default charset.
		BufferedReader reader=new BufferedReader(new InputStreamReader(new FileInputStream(path)));
    String linha;
    while((linha=reader.readLine())!=null){
      // Line breaks are dropped, so lines "ab" and "cd" give the content "abcd"; tokens still come
      // per line from the preprocessor.
      content.append(linha);
      String result[]=pp.preProcess(linha);
      for(int i=0;i<result.length;++i){
          vocabulary.add(result[i]);}
    }
    reader.close();
    Set<Map.Entry<String,ORITerm >> entries=vocabulary.getEntrySet();
    Iterator<Map.Entry<String,ORITerm >> ite=entries.iterator();
    // Iterating map entries visits each distinct word once, whatever its count in the file.
    while(ite.hasNext()){
      generic.add(ite.next().getKey());}
    // Term frequencies are computed only after the whole file has been counted.
    calcTFs();
    vocabulary.traceVocabulary();
  }

  protected void calcTFs(){
    Set<Map.Entry<String,ORITerm >> set=vocabulary.getEntrySet();
    Iterator<Map.Entry<String,ORITerm >> ite=set.iterator();
    while(ite.hasNext()){
      ((DocVectorialTerm) ite.next().getValue()).calcTf();}
  }

  public void calcTFIDFs() throws IllegalArgumentException,VocabularyKeyNotFoundException {
    Set<Map.Entry<String,ORITerm >> set=vocabulary.getEntrySet();
    Iterator<Map.Entry<String,ORITerm >> ite=set.iterator();
    while(ite.hasNext()){
      Map.Entry<String,ORITerm> aux=ite.next();
      // Throws VocabularyKeyNotFoundException if the word is absent from the shared vocabulary, so
      // parse must run before this.
      double idf=((GenVectorialTerm)generic.get(aux.getKey())).getIdf();
      ((DocVectorialTerm)aux.getValue()).calcTfIdf(idf);
    }
  }

  @Override
  public String getPath(){
    return path;}
    
  @Override
  public String getContent(){
    return content.toString();}
    
  @Override
  public double getNorma(){
    return norma;}

  /**
   * Synchronized so that concurrent calls on one document do not interleave writes to norma; the
   * result is the square root of the summed squared tf-idf weights.
   */
  public synchronized void calcNorma(){
    double sigma = 0.0;
    Set<Map.Entry<String,ORITerm> > set=vocabulary.getEntrySet();
    Iterator<Map.Entry<String,ORITerm> > ite=set.iterator();
    while(ite.hasNext()){
      DocVectorialTerm b=(DocVectorialTerm)ite.next().getValue();
      sigma+=(b.getTfIdf()*b.getTfIdf());
    }
    norma=Math.sqrt(sigma);
  }

  @Override
  public ORIVocabulary getVocabulary(){
    return vocabulary;}
}
