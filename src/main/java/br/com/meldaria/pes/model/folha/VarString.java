package br.com.meldaria.pes.model.folha;

/**
 * Mutable String holder; only the constructor can store null.
 */
public class VarString {
	private String valor = " ";

	public VarString( String motivo )  {
		this.valor = motivo;
	}

	/**
	 * @return Returns the value.
	 */
	public String getValue() {
		return valor;
	}
	/**
	 * @param valor The value to set.
	 */
	public void setValue( String valor ) {
		// The setter stores a single space in place of null.
		if (valor == null ) {
			this.valor = " ";
		} else {
			this.valor = valor;
		}
	}
}
