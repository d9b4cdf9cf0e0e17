/*
 * Contract for a query that keeps its text, exposes its vocabulary and entries, and scores itself
 * against a document.
 */
package br.com.meldaria.pes.model.folha.ori.interfaces;

import java.util.Map;
import java.util.Set;

public interface ORIQuery {
      
    public String getQuery();

    public void setQuery(String query);

    public ORIVocabulary getVocabulary();

    public Set<Map.Entry<String, ORITerm>> getEntrySet();

    public double calcSimilarity(ORIDocument doc);
}
