/*
 * Defines the one-letter payroll type codes as constants. Null-safe predicates test a code against
 * each one. A static lookup turns a code into its display name, or a display name back into its
 * code. The lookup table is filled once in the static initializer and only read afterwards. The
 * class has only static members and cannot be instantiated.
 */
package br.com.meldaria.pes.model.folha.reviewed;

import java.util.HashMap;

public class TipoFolha {

	/**
	 * Two-way table: single-character codes map to names, and names map back to codes. The keys
	 * cannot clash because every name is longer than one character.
	 */
	private static HashMap<String, String> mapTipoFolhas = new HashMap<String, String>();
	
	public static final String MENSAL = "N";
	public static final String RESCISAO = "R";
	public static final String FERIAS = "F";
	/**
	 * Code 1 is labelled Férias Partidas 2 in the lookup table, and code 2 below is labelled
	 * Férias Partidas 3.
	 */
	public static final String FERIAS1 = "1";
	public static final String FERIAS2 = "2";
	public static final String DECIMOTERCEIRO = "D";
	public static final String SEMANAL = "S";
	public static final String ADIANTAMENTO = "A";
	public static final String PENSIONISTA = "P";
	public static final String RESILICAO = "L";
	public static final String RESCOMPLEMENTAR = "C";
	/**
	 * X, Y and T have no lookup entry, so getTipoFolha returns null for them.
	 */
	public static final String INCORPORACAO = "X";
	public static final String INCORPORACAO_COMPLEMENTAR = "Y";
	public static final String FOLCOMPLEMENTAR = "O";
	public static final String PLR = "U";
	public static final String INTERMITENTE = "I";
	public static final String AUTONOMO = "T";
	
	static{
		//codigo do tipo de folha
		mapTipoFolhas.put("A", "Adiantamento");
		mapTipoFolhas.put("D", "13º Salário");
		mapTipoFolhas.put("F", "Férias");
		mapTipoFolhas.put("1", "Férias Partidas 2");
		mapTipoFolhas.put("2", "Férias Partidas 3");
		mapTipoFolhas.put("L", "Resilição");
		mapTipoFolhas.put("N", "Mensal");
		mapTipoFolhas.put("P", "Pensionista");
		mapTipoFolhas.put("R", "Rescisão");
		mapTipoFolhas.put("S", "Semanal");
		mapTipoFolhas.put("C", "Rescisão Complementar");
		mapTipoFolhas.put("U", "Participação nos Lucros");
		mapTipoFolhas.put("O", "Complementar");
		// M has a lookup entry but no constant or predicate in this class.
		mapTipoFolhas.put("M", "Suplementar");
		mapTipoFolhas.put("I", "Intermitente");
		//Nome do tipo de folha
		mapTipoFolhas.put("Adiantamento","A");
		mapTipoFolhas.put("13º Salário","D");
		mapTipoFolhas.put("Férias","F");
		mapTipoFolhas.put("Férias Partidas 2","1");
		mapTipoFolhas.put("Férias Partidas 3","2");
		mapTipoFolhas.put("Resilição","L");
		mapTipoFolhas.put("Mensal","N");
		mapTipoFolhas.put("Pensionista","P");
		mapTipoFolhas.put("Rescisão","R");
		mapTipoFolhas.put("Semanal","S");
		mapTipoFolhas.put("Rescisão Complementar","C");
		mapTipoFolhas.put("Participação nos Lucros","U");
		mapTipoFolhas.put("Complementar","O");
		mapTipoFolhas.put("Suplementar","M");
		mapTipoFolhas.put("Intermitente","I");
	}

	
	private TipoFolha() {
	
	}
	
	public static boolean ehMensal(String tipFol) {
		return avaliaIgualdade(MENSAL, tipFol);
	}
	
	public static boolean ehRescisao(String tipFol) {
		return avaliaIgualdade(RESCISAO, tipFol);
	}
	
	public static boolean ehFerias(String tipFol) {
		return avaliaIgualdade(FERIAS, tipFol);
	}
	
	public static boolean ehFerias1(String tipFol) {
		return avaliaIgualdade(FERIAS1, tipFol);
	}
	
	public static boolean ehFerias2(String tipFol) {
		return avaliaIgualdade(FERIAS2, tipFol);
	}
	
	
	public static boolean ehDecimoTerceiro(String tipFol) {
		return avaliaIgualdade(DECIMOTERCEIRO, tipFol);
	}
	
	public static boolean ehSemanal(String tipFol) {
		return avaliaIgualdade(SEMANAL, tipFol);
	}
	
	public static boolean ehAdiantamento(String tipFol) {
		return avaliaIgualdade(ADIANTAMENTO, tipFol);
	}
	
	public static boolean ehRescisaoComplementar(String tipFol) {
		return avaliaIgualdade(RESCOMPLEMENTAR, tipFol);
	}
	
	public static boolean ehIncorporacao(String tipFol) {
		return avaliaIgualdade(INCORPORACAO, tipFol);
	}
	
	public static boolean ehComplementar(String tipFol) {
		return avaliaIgualdade(FOLCOMPLEMENTAR, tipFol);
	}
	
	public static boolean ehPLR(String tipFol) {
		return avaliaIgualdade(PLR, tipFol);
	}
	
	public static boolean ehIntermitente(String tipFol) {
		return avaliaIgualdade(INTERMITENTE, tipFol);
	}
	
	public static boolean ehAutonomo(String tipFol) {
		return avaliaIgualdade(AUTONOMO, tipFol);
	}
	
	public static boolean ehPensionista(String tipFol) {
		return avaliaIgualdade(PENSIONISTA, tipFol);
	}
	
	/**
	 * Keeps the constant on the left so a null code yields false instead of an exception. The
	 * match is exact and case-sensitive, so ehMensal("N") is true and ehMensal("n") is false.
	 */
	private static boolean avaliaIgualdade(String tipFolLocal, String tipFolExterno) {
		if (tipFolExterno == null) {
			return false;
		}
		return tipFolLocal.equals(tipFolExterno);
	}
	
	/**
	 * Looks up either direction in the same table: "N" gives "Mensal" and "Mensal" gives "N". Any
	 * key not put in the static block, including null, returns null.
	 */
	public static String getTipoFolha(String key){
		return mapTipoFolhas.get(key);
	}
	
}
