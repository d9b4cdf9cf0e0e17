package br.com.meldaria.pes.model.folha.utils;

/**
 * Classe Utilitária para guardar as Regras de abatimento de Férias na folha.
 */
public class RegraAbateFer {

	
	/**
	 * Flags read and written only through the accessors below; no logic of their own.
	 */
	private boolean regraDivs;
	private boolean regraDivd;
	
	public boolean isRegraDivs() {
		return regraDivs;
	}
	public void setRegraDivs(boolean regraDivs) {
		this.regraDivs = regraDivs;
	}
	public boolean isRegraDivd() {
		return regraDivd;
	}
	public void setRegraDivd(boolean regraDivd) {
		this.regraDivd = regraDivd;
	}
	
	
}
