/*
 * Collects the collection-wide terms as GenVectorialTerm entries whose counts feed their IDF
 * values. add inserts a term at count 1 or increments it, and get returns a term or throws when it
 * is absent. contains lets callers test for a term first without catching that exception, as
 * VectorialQuery.calcTFIDFs does. traceVocabulary prints each term's count and IDF to standard
 * output.
 */
package br.com.meldaria.pes.model.folha.ori.vocabularies;

import br.com.meldaria.pes.model.folha.ori.exceptions.VocabularyKeyNotFoundException;
import br.com.meldaria.pes.model.folha.ori.interfaces.ORITerm;
import br.com.meldaria.pes.model.folha.ori.interfaces.ORIVocabulary;
import br.com.meldaria.pes.model.folha.ori.terms.GenVectorialTerm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class GenVectorialVocabulary implements ORIVocabulary {
	private ConcurrentHashMap<String, ORITerm> vocabulario;
	private Lock vocabLock = new ReentrantLock();

	public GenVectorialVocabulary() {
		vocabulario = new ConcurrentHashMap<String, ORITerm>(500);
	}

	public void add(String key) throws IllegalArgumentException {
		if (key == null || "".equals(key))
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00259",
					new IllegalArgumentException());

		vocabLock.lock();
		final ORITerm term = vocabulario.get(key);
		if (term != null) {
			// The lock is held until a new key is put, so two threads adding a new key at once
			// insert it once and the second one increments it.
			vocabLock.unlock();
			// Incrementing under the term's monitor, after releasing the shared lock, lets adds of
			// already known terms proceed without holding up the whole vocabulary.
			synchronized (term) {
				term.incrementFrequency();
			}
		} else {
			// A new term starts at frequency 1, so the call that inserts it also counts as its
			// first occurrence.
			vocabulario.put(key, new GenVectorialTerm(key));
			vocabLock.unlock();
		}
	}

	public ORITerm get(String key) throws IllegalArgumentException,
			VocabularyKeyNotFoundException {
		if (key == null || "".equals(key))
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00260",
					new IllegalArgumentException());

		ORITerm result = vocabulario.get(key);
		if (result == null)
			throw (VocabularyKeyNotFoundException) SKError.registry(TSLevel.ERROR, "PES_E00261",
					new VocabularyKeyNotFoundException());
		else
			return result;
	}

	public Set<Map.Entry<String, ORITerm>> getEntrySet() {
		// A live view of the map; terms read through it are the stored ones.
		return vocabulario.entrySet();
	}

	public void traceVocabulary() {
		final Set<Map.Entry<String, ORITerm>> entries = vocabulario.entrySet();
		final Iterator<Map.Entry<String, ORITerm>> ite = entries.iterator();
		final StringBuilder sb = new StringBuilder();
		sb.append("\n------Printing Generic Vocabulary------\n");
		sb.append("<Term\t|\tFrequency\t|\tIDF\t\t>");
		Map.Entry<String, ORITerm> aux;
		while (ite.hasNext()) {
			aux = ite.next();
			// Each line shows term, frequency and IDF, in the map's unsorted order.
			GenVectorialTerm gvt = (GenVectorialTerm) aux.getValue();
			sb.append("\n<" + aux.getKey() + "|" + gvt.getFrequency() + "|"
					+ gvt.getIdf() + ">");
		}
		sb.append("\n----------------------------------------");
		trace(sb.toString());
	}

	private void trace(String trace) {
		final String base = "[GenVocabulary@" + this.toString() + "]["
				+ Thread.currentThread() + "] ";
		System.out.println(base + trace);
	}

	/**
	 * Unlike get, a missing key returns false instead of throwing; a null key makes
	 * ConcurrentHashMap.containsKey throw NullPointerException.
	 */
	public boolean contains(String key) {
		return vocabulario.containsKey(key);
	}
}
