/*
 * Top node of the tree that, unlike its parent, rejects null child keys with SKError instead of
 * mapping them to TreeNullValue; getNode, which it inherits, still maps null.
 */
package br.com.meldaria.pes.model.analytics.tree;

import br.com.meldaria.pes.model.analytics.tree.interfaces.Node;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.Serializable;

public class RootTreeNode extends MiddleTreeNode implements Serializable{
	
	public RootTreeNode(String key) {
		super(key);
	}

	public void addNode(Object key, Node node) {
		if (key == null || node == null){
			throw SKError.registry(TSLevel.ERROR,"PES_E00191",new IllegalArgumentException());
		}
		this.children.put(key, node);
	}
	
	/**
	 * Returns the removed child, or null if none was stored under the key.
	 */
	public Node removeNode(Object key) {
		if (key == null){
			throw SKError.registry(TSLevel.ERROR,"PES_E00192",new IllegalArgumentException());
		}
		Node node = this.children.get(key);
		
		return this.children.remove(key);
	}
}
