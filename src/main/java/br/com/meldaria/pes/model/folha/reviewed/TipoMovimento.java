/*
 * Holds the one-letter movement type codes as constants. The letters differ from TipoFolha, where
 * MENSAL is "N" and "F" means FERIAS; here MENSAL is "M" and "F" is FIXO.
 */
package br.com.meldaria.pes.model.folha.reviewed;

public class TipoMovimento {

	public static final String MENSAL = "M";
	public static final String FERIAS = "E";
	public static final String RESCISAO = "R";
	public static final String DECIMOTERCEIRO = "D";
	public static final String ADIANTAMENTO = "A";
	public static final String FIXO = "F";
	public static final String SUPLEMENTAR = "S";
	public static final String PRODUCAO = "P";
	public static final String RESILICAO = "L";
	public static final String COMPLEMENTAR = "C";
	public static final String PLR = "U";
		
	private TipoMovimento() {
	
	}	
		
}
