package br.com.meldaria.pes.model.folha;

/**
 * Mutable int holder that starts at zero and can be incremented in place.
 */
public class VarInt {
	private int valor = 0;

	/**
	 * @return Returns the value.
	 */
	public int getValue() {
		return valor;
	}
	/**
	 * @param valor The value to set.
	 */
	public void setValue( int valor ) {
		this.valor = valor;
	}

	/**
	 * Plain int addition, so a large sum overflows silently.
	 */
	public void add(int valorAdicionar) {
		this.valor += valorAdicionar;
	}
}
