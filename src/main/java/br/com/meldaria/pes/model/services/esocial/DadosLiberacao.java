/*
 * Holds a map from integer keys to strings, created empty.
 */
package br.com.meldaria.pes.model.services.esocial;

import java.util.HashMap;
import java.util.Map;

public class DadosLiberacao {
	
	public Map<Integer,String> eventMap;

	public DadosLiberacao() {
		eventMap = new HashMap<Integer,String>();
	}
}
