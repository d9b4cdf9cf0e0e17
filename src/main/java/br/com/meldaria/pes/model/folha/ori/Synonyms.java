/*
 * Maps a few abbreviations to full words through an exact, case-sensitive static table.
 * SearchSynonyms returns the input itself when it is not listed: "hr" gives "hora", and "xyz"
 * gives "xyz".
 */
package br.com.meldaria.pes.model.folha.ori;

import java.util.HashMap;

public class Synonyms {
	public static String SearchSynonyms(String word){
		String result = synonyms.get(word);
		return (result == null)?word:result;
	}
	
	private static HashMap<String, String> synonyms = new HashMap<String, String>(){{
		put("vc", "voce");
		put("voc", "voce");
		
		put("n", "nao");
		put("nn", "nao");
		
		put("s", "sim");
		put("ss", "sim");
		
		put("hr", "hora");
	}};
}
