/*
 * Checked exception carrying a message plus the two Integer codes codUsuLiderado and codUsu, which
 * can be read and replaced after construction.
 */
package br.com.meldaria.pes.model.folha.exceptions;

public class LiderLideradoException extends Exception {

	private static final long serialVersionUID = 1L;
	
	Integer codUsuLiderado;
	
	Integer codUsu;
	
	/**
	 * codUsuLiderado comes before codUsu in the arguments, and either may be null.
	 */
	public  LiderLideradoException(String erro, Integer codUsuLiderado, Integer codUsu){
		super(erro);
		this.codUsu = codUsu;
		this.codUsuLiderado = codUsuLiderado;
	}
	
	public Integer getCodUsuLiderado(){
		return this.codUsuLiderado;
	}
	
	public Integer getCodUsu(){
		return this.codUsu;
	}

	public void setCodUsuLiderado(Integer codUsuLiderado){
		this.codUsuLiderado = codUsuLiderado;
	}
	
	public void setCodUsu(Integer codUsu){
		this.codUsu = codUsu;
	}
}
