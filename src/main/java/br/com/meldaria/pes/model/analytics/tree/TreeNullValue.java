/*
 * Every instance equals every other and hashes to 0, so all act as one map key.
 */
package br.com.meldaria.pes.model.analytics.tree;

import java.io.Serializable;

public class TreeNullValue implements Serializable{
	public boolean equals(Object obj1){
		return (obj1 == null || !(obj1 instanceof TreeNullValue))?false:true;
	}
	
	public int hashCode(){
		return 0;
	}
}
