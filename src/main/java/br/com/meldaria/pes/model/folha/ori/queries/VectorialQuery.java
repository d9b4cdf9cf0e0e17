/*
 * Represents a text query as a weighted term vector and scores documents against it by cosine
 * similarity. The pre-processor turns the query string into tokens. These are counted into a
 * private vocabulary, and their log-scaled term frequencies are computed at once. Callers then
 * supply the collection vocabulary with setGenVocab and call calcTFIDFs to weight each term by its
 * IDF. calcSimilarity divides the dot product with a document's weights by both vector norms,
 * caching the query norm.
 */
package br.com.meldaria.pes.model.folha.ori.queries;

import br.com.meldaria.pes.model.folha.ori.exceptions.VocabularyKeyNotFoundException;
import br.com.meldaria.pes.model.folha.ori.interfaces.ORIDocument;
import br.com.meldaria.pes.model.folha.ori.interfaces.ORIPreProcessor;
import br.com.meldaria.pes.model.folha.ori.interfaces.ORIQuery;
import br.com.meldaria.pes.model.folha.ori.interfaces.ORITerm;
import br.com.meldaria.pes.model.folha.ori.interfaces.ORIVocabulary;
import br.com.meldaria.pes.model.folha.ori.terms.DocVectorialTerm;
import br.com.meldaria.pes.model.folha.ori.terms.GenVectorialTerm;
import br.com.meldaria.pes.model.folha.ori.vocabularies.DocVectorialVocabulary;
import br.com.meldaria.pes.model.folha.ori.vocabularies.GenVectorialVocabulary;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Map;
import java.util.Set;

public class VectorialQuery implements ORIQuery {
	protected String query;
	protected DocVectorialVocabulary vocabulary;
	protected GenVectorialVocabulary generic;
	/**
	 * Double.MIN_VALUE means not yet computed; setQuery and calcTFIDFs restore it so the next
	 * calcSimilarity recomputes the norm from the current weights.
	 */
	protected volatile double norma = Double.MIN_VALUE;
	protected ORIPreProcessor pp;

	public VectorialQuery(ORIPreProcessor pp) {
		vocabulary = new DocVectorialVocabulary();
		if (pp == null)
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00256",
					new IllegalArgumentException());
		this.pp = pp;
	}

	public VectorialQuery(ORIPreProcessor pp, String query) {
		if (query == null || "".equals(query) || pp == null)
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00256",
					new IllegalArgumentException());

		this.query = query;
		vocabulary = new DocVectorialVocabulary();
		this.pp = pp;
		createVocabullary();
		calcTFs();
	}

	public String getQuery() {
		return this.query;
	}

	/**
	 * The vocabulary is rebuilt here, so terms from the previous query do not carry over.
	 */
	public void setQuery(String query) {
		if (query == null || "".equals(query))
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00257",
					new IllegalArgumentException());
		this.query = query;
		vocabulary = new DocVectorialVocabulary();
		norma = Double.MIN_VALUE;
		createVocabullary();
		calcTFs();
	}

	public ORIVocabulary getVocabulary() {
		return vocabulary;
	}

	public Set<Map.Entry<String, ORITerm>> getEntrySet() {
		return vocabulary.getEntrySet();
	}

	/**
	 * Example: query weights a=2 and b=1 give a norm of sqrt(5); a document holding a with weight
	 * 1 and norm 2 scores 2 / (2 * sqrt(5)), about 0.447.
	 */
	public double calcSimilarity(ORIDocument doc) {
		// The norm is cached until the weights change, so calcTFIDFs must run before a
		// similarity or the norm is zero.
		if (norma == Double.MIN_VALUE)
			calcNorma();
		double sigma = 0.0;
		final Set<Map.Entry<String, ORITerm>> set = vocabulary.getEntrySet();
		ORITerm aux = null;
		DocVectorialTerm docTerm;
		for (final Map.Entry<String, ORITerm> entry : set) {
			docTerm = (DocVectorialTerm) entry.getValue();
			try {
				// The document vocabulary reports a missing term by throwing, which here just
				// skips that term; found terms must be DocVectorialTerm for the cast below.
				aux = doc.getVocabulary().get(docTerm.getTerm());
			} catch (VocabularyKeyNotFoundException ex) {
				aux = null;
			}
			if (aux != null)
				sigma += docTerm.getTfIdf() * ((DocVectorialTerm) aux).getTfIdf();
		}
		// A nonzero sum needs at least one nonzero query weight, so the query norm is positive
		// whenever this branch divides.
		if (sigma != 0)
			return sigma / (doc.getNorma() * norma);
		else
			return 0.0;
	}

	protected void calcNorma() {
		double sigma = 0.0;
		final Set<Map.Entry<String, ORITerm>> set = vocabulary.getEntrySet();
		for (final Map.Entry<String, ORITerm> entry : set) {
			final DocVectorialTerm docTerm = (DocVectorialTerm) entry.getValue();
			sigma += (docTerm.getTfIdf() * docTerm.getTfIdf());
		}
		norma = Math.sqrt(sigma);
	}

	protected void createVocabullary() {
		final String[] processed = pp.preProcess(query);
		// Each token is added on its own, so a word appearing three times becomes one term with
		// frequency 3.
		for (int i = 0; i < processed.length; i++)
			vocabulary.add(processed[i]);
	}

	protected void calcTFs() {
		final Set<Map.Entry<String, ORITerm>> set = vocabulary.getEntrySet();
		for (final Map.Entry<String, ORITerm> entry : set)
			((DocVectorialTerm) entry.getValue()).calcTf();
	}

	public void setGenVocab(GenVectorialVocabulary genVocab) {
		if (genVocab == null)
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00258",
					new IllegalArgumentException());
		generic = genVocab;
	}

	/**
	 * Requires setGenVocab to have been called first, because generic is read for every term.
	 */
	public void calcTFIDFs() throws IllegalArgumentException,
			VocabularyKeyNotFoundException {
		double idf = 0.0;
		final Set<Map.Entry<String, ORITerm>> set = vocabulary.getEntrySet();
		for (final Map.Entry<String, ORITerm> entry : set) {
			// A term the collection vocabulary lacks keeps idf 0.0 and so gets weight 0; resetting
			// idf after each term stops one term's IDF carrying into the next.
			if (generic.contains(entry.getKey()))
				idf = ((GenVectorialTerm) generic.get(entry.getKey())).getIdf();
			((DocVectorialTerm) entry.getValue()).calcTfIdf(idf);
			idf = 0.0;
		}
		norma = Double.MIN_VALUE;
	}
}
