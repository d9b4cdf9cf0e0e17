/*
 * Indexes every .txt file under a directory for vector-space retrieval and scores queries against
 * those files. recoverCollection must finish before submit is called. It parses each file on a
 * 5-thread pool into VectorialDocuments that share one GenVectorialVocabulary and one
 * PreProcessor. It then computes each term's idf from the document count, and finally computes
 * per-document TF-IDF weights and norms on a 6-thread pool. submit attaches the shared vocabulary
 * to the query, weights the query, and returns one similarity score per document.
 */
package br.com.meldaria.pes.model.folha.ori;

import br.com.meldaria.pes.model.folha.ori.documents.VectorialDocument;
import br.com.meldaria.pes.model.folha.ori.exceptions.VocabularyKeyNotFoundException;
import br.com.meldaria.pes.model.folha.ori.interfaces.ORIDocument;
import br.com.meldaria.pes.model.folha.ori.interfaces.ORIQuery;
import br.com.meldaria.pes.model.folha.ori.interfaces.ORITerm;
import br.com.meldaria.pes.model.folha.ori.queries.VectorialQuery;
import br.com.meldaria.pes.model.folha.ori.terms.GenVectorialTerm;
import br.com.meldaria.pes.model.folha.ori.vocabularies.GenVectorialVocabulary;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

public class CollectionManager {
	private GenVectorialVocabulary vocabulary;
	private String path;
	private ArrayList<ORIDocument> documentos;
	private PreProcessor pp;
	private ExecutorService executor;
	
	public CollectionManager(String pathToCollection) throws IllegalArgumentException {
		// Rejects null or empty paths, but does not check here that the directory exists.
		if (pathToCollection != null && !"".equals(pathToCollection)){
			this.vocabulary = new GenVectorialVocabulary();
			this.documentos = new ArrayList<ORIDocument>(100);
			this.path = pathToCollection;
			this.pp = new PreProcessor();
		}else{
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00262",
					new IllegalArgumentException());
		}
	}

	/**
	 * Each call appends to documentos without clearing it, so calling this method twice indexes
	 * every file again.
	 */
	public void recoverCollection() throws IOException{
		trace("Starting document indexation");
		executor = Executors.newFixedThreadPool(5);
		long start = System.currentTimeMillis();

	    Collection<File> files = FileUtils.listFiles(new File(path), new String[]{"txt"}, true);
			for (final File f : files) {
				// The document is added to the list before its parse task runs, so list order
				// follows the file listing, not the order in which threads finish.
				final VectorialDocument vd = new VectorialDocument(f.getPath(), pp, vocabulary);
				documentos.add(vd);
				// The Thread is never started; the executor only calls its run method on one of
				// the pool's own threads.
				Thread aux = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							vd.parse();
						} catch (IOException ex) {
							// A failed parse is only logged, and the document stays in documentos,
							// where it still counts toward the idf document total.
							trace(ex.getMessage());
							ex.printStackTrace();
						}
					}
				});
				executor.execute(aux);
			}
			executor.shutdown();
			// Busy-waits until every parse task finishes, because idf needs final document
			// frequencies; with 4 files, each term gets calcIdf(4).
			while (!executor.isTerminated()) {}
			trace("Indexation took:" + (System.currentTimeMillis() - start) + "ms");
			// [tf-idf]calc idfs
			for (Map.Entry<String, ORITerm> entry : vocabulary.getEntrySet()) {
				((GenVectorialTerm) entry.getValue()).calcIdf(documentos.size());
			}
			vocabulary.traceVocabulary();
			
			// A fresh pool is required because the earlier one was shut down, and a shut-down
			// executor rejects new tasks.
			executor = Executors.newFixedThreadPool(6);
			for (final ORIDocument vd : documentos) {
				Thread aux = new Thread(new Runnable() {
					final ORIDocument vd2 = vd;
					
					public void run() {
						try {
							((VectorialDocument) vd2).calcTFIDFs();
							((VectorialDocument) vd2).calcNorma();
							((VectorialDocument) vd2).getVocabulary().traceVocabulary();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (VocabularyKeyNotFoundException e) {
							e.printStackTrace();
						}
					}
				});
				executor.execute(aux);
			}
			executor.shutdown();
			// Returns only after every document's weights and norm are computed, so submit never
			// sees partly weighted documents.
			while (!executor.isTerminated()) {}
	}

	/**
	 * Submete a consulta à coleção e calcula a similaridade dela com cada documento indexado.
	 * 
	 * @param query A consulta a ser avaliada
	 * @return HashMap<ORIDocument, Double> com cada documento e sua similaridade com a consulta
	 */
	public HashMap<ORIDocument, Double> submit(ORIQuery query) {
		((VectorialQuery)query).setGenVocab(vocabulary);
		// If weighting fails, only the stack trace is printed, and similarity is still computed
		// with whatever weights the query holds.
		try {
			((VectorialQuery)query).calcTFIDFs();
		} catch (VocabularyKeyNotFoundException ex) {
			ex.printStackTrace();
		}
		
		HashMap<ORIDocument, Double> result = new HashMap<ORIDocument, Double>(documentos.size());
		for (ORIDocument d : documentos) {
			// Every indexed document gets an entry, including documents whose parse failed.
			double res = query.calcSimilarity(d);
			result.put(d, res);
		}
		return result;
	}
	
	private void trace(String trace) {
		System.out.println(new Timestamp(System.currentTimeMillis()) + "[CollectionManager]["
				+ Thread.currentThread().getName() + "] " + trace);
	}
}
