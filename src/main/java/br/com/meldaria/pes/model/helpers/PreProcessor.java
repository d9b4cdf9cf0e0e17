/*
 * Normalizes text. sanitize folds accented vowels and cedilla to plain ASCII and lowercases the
 * result, NormalizeString adds whitespace collapsing on top, CapitalizeWords title-cases words
 * while filtering short ones, and UTF8toISO reinterprets UTF-8 bytes as Latin-1. The only shared
 * state is the static character table and safe-word list, which these methods only read.
 */
package br.com.meldaria.pes.model.helpers;

import com.meldaria.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class PreProcessor {

	/**
	 * Both cases map to the lowercase base letter. Characters outside the table pass through
	 * sanitize unchanged apart from lowercasing.
	 */
	private static HashMap<Character, Character> charMap = new HashMap<Character, Character>(20);
	static {
		charMap.put('ç', 'c');
		charMap.put('Ç', 'c');

		charMap.put('é', 'e');
		charMap.put('É', 'e');

		charMap.put('è', 'e');
		charMap.put('È', 'e');

		charMap.put('ê', 'e');
		charMap.put('Ê', 'e');

		charMap.put('ó', 'o');
		charMap.put('Ó', 'o');

		charMap.put('ò', 'o');
		charMap.put('Ò', 'o');

		charMap.put('õ', 'o');
		charMap.put('Õ', 'o');

		charMap.put('ô', 'o');
		charMap.put('Ô', 'o');

		charMap.put('ú', 'u');
		charMap.put('Ú', 'u');

		charMap.put('ù', 'u');
		charMap.put('Ù', 'u');

		charMap.put('í', 'i');
		charMap.put('Í', 'i');

		charMap.put('ì', 'i');
		charMap.put('Ì', 'i');

		charMap.put('á', 'a');
		charMap.put('Á', 'a');

		charMap.put('à', 'a');
		charMap.put('À', 'a');

		charMap.put('ã', 'a');
		charMap.put('Ã', 'a');

		charMap.put('â', 'a');
		charMap.put('Â', 'a');

	}

	public static String sanitize(String input) {
		if (input == null)
			return "";

		char[] inp = input.toCharArray();
		for (int i = 0; i < inp.length; i++) {
			if (charMap.containsKey(inp[i]))
				inp[i] = charMap.get(inp[i]);
		}

		return String.valueOf(inp).toLowerCase();
	}

	public String NormalizeString(String input) {
		String output = Normalizer.normalize(input, Normalizer.Form.NFD);
		// Runs of two or more whitespace characters become one space, e.g. "a   b" gives "a b"; a
		// single tab is kept.
		output = sanitize(input).replaceAll("\\s{2,}", " ");

		return output;
	}

	public static List<String> safe_words = Arrays.asList("cpf", "pis", "rg", "ano", "mes", "dia", "sim", "nao", "oi");

	private static String capitalize(String texto) {
		return texto.substring(0, 1).toUpperCase() + texto.substring(1).toLowerCase();
	}

	public static String CapitalizeWords(String text) {
		String[] tmp_words = text.split("\\s");
		StringBuilder result = new StringBuilder();
		for (String stg : tmp_words) {

			// Words of up to three characters survive only as safe words or numbers, so "maria do
			// rosario" becomes "Maria Rosario". Matching is case-sensitive: "CPF" is not a safe
			// word.
			if (stg.length() > 3 || safe_words.contains(stg) || StringUtils.isNumeric(stg)) {
				String nword = stg;
				if (!safe_words.contains(stg))
					nword = capitalize(stg);

				result.append(nword + " ");
			}

		}
		return result.toString().trim();
	}

	public static String UTF8toISO(String str) {
		String out = null;
		try {
			// Each non-ASCII character turns into several Latin-1 characters, e.g. 'ç' becomes
			// "Ã§".
			out = new String(str.getBytes("UTF-8"), "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		return out;
	}
}
