/*
 * Maps each distinct term of one document or query to a DocVectorialTerm counting its occurrences.
 * add creates a term at frequency 1 or increments the existing one, and get returns a term or
 * throws when it is absent. getEntrySet exposes the live entries that callers iterate to compute
 * TF, TF-IDF and norms. traceVocabulary prints every term with its count and weights to standard
 * output.
 */
package br.com.meldaria.pes.model.folha.ori.vocabularies;

import br.com.meldaria.pes.model.folha.ori.exceptions.VocabularyKeyNotFoundException;
import br.com.meldaria.pes.model.folha.ori.interfaces.ORITerm;
import br.com.meldaria.pes.model.folha.ori.interfaces.ORIVocabulary;
import br.com.meldaria.pes.model.folha.ori.terms.DocVectorialTerm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DocVectorialVocabulary implements ORIVocabulary {
	private ConcurrentHashMap<String, ORITerm> vocabulario;
	private Lock vocabLock = new ReentrantLock();

	public DocVectorialVocabulary() {
		// Starts with room for 500 entries; the map grows past that as needed.
		vocabulario = new ConcurrentHashMap<String, ORITerm>(500);
	}

	public void add(String key) throws IllegalArgumentException {
		if (key == null || "".equals(key))
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00253",
					new IllegalArgumentException());

		// The lock covers only the lookup; increments of an existing term are made under that
		// term's own monitor.
		vocabLock.lock();
		final ORITerm term = vocabulario.get(key);
		if (term != null) {
			vocabLock.unlock();
			synchronized (term) {
				term.incrementFrequency();
			}
		} else {
			vocabLock.unlock();
			vocabulario.put(key, new DocVectorialTerm(key));
		}
	}

	public ORITerm get(String key) throws IllegalArgumentException,
			VocabularyKeyNotFoundException {
		if (key == null || "".equals(key))
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00254",
					new IllegalArgumentException());

		ORITerm result = vocabulario.get(key);
		if (result == null)
			throw (VocabularyKeyNotFoundException) SKError.registry(TSLevel.ERROR, "PES_E00255",
					new VocabularyKeyNotFoundException());
		else
			return result;
	}

	public Set<Map.Entry<String, ORITerm>> getEntrySet() {
		// Returns the map's own entry view, so the values read through it are the stored terms and
		// changes made to them update the vocabulary.
		return vocabulario.entrySet();
	}

	public void traceVocabulary() {
		final Set<Map.Entry<String, ORITerm>> entries = vocabulario.entrySet();
		final Iterator<Map.Entry<String, ORITerm>> ite = entries.iterator();
		final StringBuilder sb = new StringBuilder();
		sb.append("\n------Printing Document Vocabulary------\n");
		sb.append("<Term|Frequency|TF|TFIDF>");
		Map.Entry<String, ORITerm> aux;
		// Iteration follows the map's unsorted order, and the iterator is weakly consistent, so
		// concurrent adds may or may not appear.
		while (ite.hasNext()) {
			aux = ite.next();
			DocVectorialTerm gvt = (DocVectorialTerm) aux.getValue();
			sb.append("\n<" + aux.getKey() + "|" + gvt.getFrequency() + "|"
					+ gvt.getTf() + "|" + gvt.getTfIdf() + ">");
		}
		sb.append("\n------------------------------------------");
		trace(sb.toString());
	}

	private void trace(String trace) {
		final String base = "[DocVocabulary@" + this.toString() + "]["
				+ Thread.currentThread() + "] ";
		System.out.println(base + trace);
	}
}
