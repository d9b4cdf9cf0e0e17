/*
 * Contract for a tree node that stores child nodes under object keys and has a string key of its
 * own.
 */
package br.com.meldaria.pes.model.analytics.tree.interfaces;

import java.util.List;

public interface MiddleNode
extends Node {
    public String getKey();

    public void addNode(Object key, Node node);

    public Node getNode(Object key);

    public List<Node> getNodes();

    public Node removeNode(Object key);

    public void setNode(Object key, Node node);
}
