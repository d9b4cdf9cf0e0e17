/*
 * Contract for any tree node: evaluate a TreeQuery into an array of TreeData.
 */
package br.com.meldaria.pes.model.analytics.tree.interfaces;

import java.io.Serializable;

public interface Node
extends Serializable {
    public TreeData[] evaluate(TreeQuery query);
}
