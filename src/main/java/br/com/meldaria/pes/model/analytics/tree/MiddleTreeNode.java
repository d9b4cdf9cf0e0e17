/*
 * Inner tree level that groups children by the value a TreeData holds for this node's key and
 * gathers matches during a query. evaluate visits only the children named in the query for this
 * key, or every child when the key is absent, recursing down to leaves. Null child keys are stored
 * as TreeNullValue so they share one slot.
 */
package br.com.meldaria.pes.model.analytics.tree;

import br.com.meldaria.pes.model.analytics.tree.interfaces.MiddleNode;
import br.com.meldaria.pes.model.analytics.tree.interfaces.Node;
import br.com.meldaria.pes.model.analytics.tree.interfaces.TreeData;
import br.com.meldaria.pes.model.analytics.tree.interfaces.TreeQuery;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MiddleTreeNode implements MiddleNode, Serializable{
	
	private String key;
	protected HashMap<Object, Node> children;
	
	public MiddleTreeNode (String key) {
		super();
		if (key == null || key.isEmpty()){
			throw SKError.registry(TSLevel.ERROR,"PES_E00201",new IllegalArgumentException());
		}
		this.key = key;
		children = new HashMap<Object, Node>(100);
	}

	@Override
	public TreeData[] evaluate(TreeQuery query) {
		 // A null here means the query does not restrict this level, so the else branch scans all
		 // children.
		 Object[] params = query.getParam(this.key);
		 
		 // Capacity is 1000 divided by the number of query keys, rounded: 4 keys give 250, and 0
		 // keys fall back to 1000.
		 ArrayList<TreeData> results = new ArrayList<TreeData>((int)Math.round(1000 * (1.0/(query.size()>0 ? query.size() : 1))));

		 if (params != null){
			 for (int i=0; i < params.length; i++){
				 Node eval = children.get(params[i]);
				 
				 if (eval != null){
					 TreeData[] found = eval.evaluate(query);
					 if (found != null){
						 List<TreeData> parcial = Arrays.asList(found);
						 results.addAll(parcial);
					 }
				 }
			 }
		 }
		 else{
			 TreeData[] eval; 
			 for (Map.Entry<Object, Node> e:children.entrySet()){			 
				 eval = e.getValue().evaluate(query);	
				 if (eval!=null){
					List<TreeData> parcial = Arrays.asList(eval);
					if (parcial != null){
						results.addAll(parcial);
					}
				}		 
			 }
		 }
		 
		 // Null, not an empty array, signals no match; callers test for null before adding
		 // results.
		 if (results.size()>0){
			 return results.toArray(new TreeData [0]);
		 }
		 else
			 return null;
	}

	@Override
	public void addNode(Object key, Node node) {
		// Maps null to a TreeNullValue so the HashMap holds one child for all null values.
		if (key == null){
			key = new TreeNullValue();
		}
		if (node == null){
			throw SKError.registry(TSLevel.ERROR,"PES_E00202",new IllegalArgumentException());
		}
		children.put(key, node);
	}

	@Override
	public Node getNode(Object key) {
		if (key == null){
			key = new TreeNullValue();
		}
		return this.children.get(key);
	}

	@Override
	public Node removeNode(Object key) {
		if (key == null){
			key = new TreeNullValue();
		}
		return this.children.remove(key);
	}

	@Override
	public void setNode(Object key, Node node) {
		if (key == null){
			key = new TreeNullValue();
		}
		if (node == null){
			throw SKError.registry(TSLevel.ERROR,"PES_E00203",new IllegalArgumentException());
		}
		this.children.put(key, node);
	}

	@Override
	public String getKey() {
		return this.key;
	}
	
	/**
	 * Copies the children into a new list, so a caller may remove nodes while iterating it, as
	 * AnalyticsTree.remove does.
	 */
	public List<Node> getNodes(){
		ArrayList<Node> nodes = new ArrayList<Node>(children.size());
		
		for (Map.Entry<Object, Node> e:children.entrySet()){
			nodes.add(e.getValue());
		}
		
		return nodes;
	}
}
