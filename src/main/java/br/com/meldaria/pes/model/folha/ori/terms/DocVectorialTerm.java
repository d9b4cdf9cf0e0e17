/*
 * Holds one term of a document or query with its occurrence count, a log-scaled term frequency and
 * that frequency times an IDF. calcTf must run before calcTfIdf, which multiplies the stored tf,
 * still 0.0 until then.
 */
package br.com.meldaria.pes.model.folha.ori.terms;

import br.com.meldaria.pes.model.folha.ori.exceptions.TermAlreadySetException;
import br.com.meldaria.pes.model.folha.ori.interfaces.ORITerm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.concurrent.atomic.AtomicLong;

public class DocVectorialTerm implements ORITerm {
	private AtomicLong frequency;
	private volatile double tf = 0.0;
	private volatile double tfidf = 0.0;
	private String term;

	public DocVectorialTerm() {
		this.frequency = new AtomicLong(0);
	}

	public DocVectorialTerm(String term) throws IllegalArgumentException {
		if (term == null || "".equals(term))
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00249",
					new IllegalArgumentException());

		this.term = term;
		// The first occurrence counts, so a named term starts at 1.
		this.frequency = new AtomicLong(1);
	}

	public void incrementFrequency() {
		frequency.incrementAndGet();
	}

	public long getFrequency() {
		return frequency.get();
	}

	public String getTerm() {
		return term;
	}

	public void setTerm(String term) throws IllegalArgumentException,
			TermAlreadySetException {
		if (term == null || "".equals(term))
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00250",
					new IllegalArgumentException());

		// Check and assignment share the monitor, so the term can be set only once even with
		// concurrent callers.
		synchronized (this) {
			if (this.term != null)
				throw (TermAlreadySetException) SKError.registry(TSLevel.ERROR, "PES_E00251",
						new TermAlreadySetException(""));

			this.term = term;
		}
	}

	public void calcTf() {
		// Computes 1 + log2(frequency): frequency 1 gives 1, frequency 4 gives 3; later increments
		// show only after another call.
		tf = 1 + (Math.log10(frequency.get()) / Math.log10(2));
	}

	public double getTf() {
		return tf;
	}

	public synchronized void calcTfIdf(double idf) {
		tfidf = tf * idf;
	}

	public double getTfIdf() {
		return tfidf;
	}
}
