/*
 * Holds one term of the collection-wide vocabulary with a count and an IDF weight, which calcIdf
 * derives from that count or setIdf sets directly; the IDF stays 0.0 until one of them runs.
 */
package br.com.meldaria.pes.model.folha.ori.terms;

import br.com.meldaria.pes.model.folha.ori.exceptions.TermAlreadySetException;
import br.com.meldaria.pes.model.folha.ori.interfaces.ORITerm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.concurrent.atomic.AtomicLong;

public class GenVectorialTerm implements ORITerm {
	private AtomicLong frequency;
	private volatile double idf = 0.0;
	private String term;

	public GenVectorialTerm() {
		frequency = new AtomicLong(0);
	}

	public GenVectorialTerm(String term) throws IllegalArgumentException {
		if (term == null || "".equals(term))
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00226",
					new IllegalArgumentException());

		this.term = term;
		frequency = new AtomicLong(1);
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
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00227",
					new IllegalArgumentException());

		// Synchronized so the null check and the assignment cannot interleave between threads; a
		// second set throws.
		synchronized (this) {
			if (this.term != null)
				throw (TermAlreadySetException) SKError.registry(TSLevel.ERROR, "PES_E00321",
						new TermAlreadySetException());

			this.term = term;
		}
	}

	public void setIdf(double idf) {
		this.idf = idf;
	}

	public double getIdf() {
		return idf;
	}

	public void calcIdf(int docs_size) {
		// IDF is log2(docs_size / frequency), divided in double arithmetic: 8 documents and
		// frequency 2 give 2.0, and a frequency equal to docs_size gives 0.0.
		idf = Math.log10(docs_size / frequency.doubleValue())
				/ Math.log10(2);
	}
}
