/*
 * Holds a per-key map of maximum sequence numbers plus one overall maximum, set only through the
 * constructor.
 */
package br.com.meldaria.pes.model.folha.domain;

import java.util.HashMap;

public class SequenciasMaximasAutonomo {

    /**
     * Sequência máxima por funcionário.
     */
    HashMap<String, Integer> seqMaxFuncs = new HashMap<>();
    /**
     * Sequência máxima geral.
     */
    int seqMax = -1;

    public SequenciasMaximasAutonomo(HashMap<String, Integer> seqMaxFuncs, int seqMax) {
        this.seqMaxFuncs = seqMaxFuncs;
        this.seqMax = seqMax;
    }

    /**
     * Returns the stored map itself, so callers' changes show here.
     */
    public HashMap<String, Integer> getSeqMaxFuncs() {
        return seqMaxFuncs;
    }

    public int getSeqMax() {
        return seqMax;
    }
}
