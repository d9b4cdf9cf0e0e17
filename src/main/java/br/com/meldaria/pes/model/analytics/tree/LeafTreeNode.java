package br.com.meldaria.pes.model.analytics.tree;

import br.com.meldaria.pes.model.analytics.tree.interfaces.Node;
import br.com.meldaria.pes.model.analytics.tree.interfaces.TreeData;
import br.com.meldaria.pes.model.analytics.tree.interfaces.TreeQuery;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.Serializable;
import java.util.Map;

public class LeafTreeNode implements Node, Serializable{
	private TreeData content;
	
	public LeafTreeNode(TreeData content) {
		super();
		if (content == null){
			throw SKError.registry(TSLevel.ERROR,"PES_E00065",new IllegalArgumentException());
		}
		this.content = content;
	}

	@Override
	public TreeData[] evaluate(TreeQuery query) {
		TreeData[] result = null;
		Object param;
		
		// With no criteria every leaf matches.
		if (query.size()==0){
			result = new TreeData[1];
			result[0] = this.content;
		}
		else 
			for (Map.Entry<String, Object[]> e:query.getParams()){
				param = this.content.getParam(e.getKey());
				// A content item lacking any queried key is excluded.
				if (param == null) return null;
				// Every queried key must match one of its values, so across several query keys this
				// acts as an AND. Value arrays must not contain null elements, because o.equals is
				// called on each one.
				result = null;
				for (Object o:e.getValue()){
					if (o.equals(param)){
						result = new TreeData[1];
						result[0] = this.content;
					}
				}
				if (result == null) return null;
			}
		
		return result;
	}
	
	public TreeData getContent(){
		return this.content;
	}
}
