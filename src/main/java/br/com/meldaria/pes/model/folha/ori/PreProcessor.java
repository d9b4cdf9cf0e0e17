package br.com.meldaria.pes.model.folha.ori;

import br.com.meldaria.pes.model.folha.ori.interfaces.ORIPreProcessor;

import java.text.Normalizer;
import java.util.HashMap;

/**
 * Classe responsável por preparar as palavras encontradas no documento para a correta análise.<br/>
 * Suas funções são: Remover acentuação e pontuação, normalizar o texto
 * 
 */
public class PreProcessor implements ORIPreProcessor{
	/**
	 * A static map shared by all instances. Each constructor puts the same entries again, which
	 * leaves the content unchanged.
	 */
	private static HashMap<Character, Character> charMap = new HashMap<Character, Character>(20);
	
	public PreProcessor(){
		//[ç]
		charMap.put('ç', 'c');
		charMap.put('Ç', 'c');
		
		//[é, è, ê]
		charMap.put('é', 'e');
		charMap.put('É', 'e');
		charMap.put('è', 'e');
		charMap.put('È', 'e');
		charMap.put('ê', 'e');
		charMap.put('Ê', 'e');
		
		//[ó, ò, õ, ô]
		charMap.put('ó', 'o');
		charMap.put('Ó', 'o');
		charMap.put('ò', 'o');
		charMap.put('Ò', 'o');
		charMap.put('õ', 'o');
		charMap.put('Õ', 'o');
		charMap.put('ô', 'o');
		charMap.put('Ô', 'o');
		
		//[ú, ù]
		charMap.put('ú', 'u');
		charMap.put('Ú', 'u');
		charMap.put('ù', 'u');
		charMap.put('Ù', 'u');
		
		//[í, ì]
		charMap.put('í', 'i');
		charMap.put('Í', 'i');
		charMap.put('ì', 'i');
		charMap.put('Ì', 'i');
		
		//[á, à, ã, â]
		charMap.put('á', 'a');
		charMap.put('Á', 'a');
		charMap.put('à', 'a');
		charMap.put('À', 'a');
		charMap.put('ã', 'a');
		charMap.put('Ã', 'a');
		charMap.put('â', 'a');
		charMap.put('Â', 'a');
	}
	
	/**
	 * Processa o texto de entrada para a remoção de acentos e pontuação, reduz espaços repetidos
	 * e transforma todas as letras para minúsculas, devolvendo as palavras separadas.
	 * @param input
	 */
	@Override
	public String[] preProcess(String input) {
		String output = Normalizer.normalize(input, Normalizer.Form.NFD);
		// Lowercase is applied before the map lookup, yet sanitize maps both cases anyway.
		output = input.toLowerCase();
		output = this.sanitize(output);
		// Keeps letters, whitespace, underscore and hyphen. "r$ 1.200,00 bruto" becomes "r
		// bruto".
		output = output.replaceAll("[^\\p{L}\\s_-]", "");
		// Runs of whitespace collapse to one space. Leading whitespace still yields an empty first
		// token after the split.
		output = output.replaceAll("\\s{2,}", " ");
		return output.split("\\s");
	}
	
	/**
	 * Only the accented vowels and ç listed in charMap are replaced; other non-ASCII letters pass
	 * through unchanged.
	 */
	private String sanitize(String input){
		char[] inp = input.toCharArray();
		for (int i = 0; i < inp.length; i++) {
			if(charMap.containsKey(inp[i])) inp[i] = charMap.get(inp[i]);
		}
		return String.valueOf(inp).toLowerCase();
	}
}
