/*
 * Answers whether a field name is listed for an eSocial event code, using a read-only map filled
 * once from ESocialEvt.
 */
package br.com.meldaria.pes.model.services.esocial.validator;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EvtCampos {

	private static Map<String, List<String>> excludedEventFields;
	
	static {
		Map<String, List<String>> eventos = new HashMap<String, List<String>>();
		
		for(ESocialEvt evt : ESocialEvt.values()) {
			eventos.put(evt.evtName(), evt.getFields());
		}
		excludedEventFields = Collections.unmodifiableMap(eventos);
		
 
	}
	

	public static boolean validaCamposRemovidos(final String evento , String nomeCampo){
		
		List<String> evtFieldsList = excludedEventFields.get(evento);
		// Names are stored upper-cased, so S-1000 with NMRAZAO gives true but nmRazao gives false;
		// an unknown code gives false.
		if(evtFieldsList != null && !evtFieldsList.isEmpty()) return evtFieldsList.contains(nomeCampo);
		else return false ;
		
		
	}
}
