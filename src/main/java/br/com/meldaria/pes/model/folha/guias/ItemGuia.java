/*
 * Holds one item's layout attributes and processing state in package-private fields, accessible
 * only within this package.
 */
package br.com.meldaria.pes.model.folha.guias;

public class ItemGuia {
	short codigo;
	char modulo;
	short sequencia;
	short tipreg;
	short tamanho;
	char tipo;
	short qtddec;
	boolean processado;
	String resultado;

	int intTipoReg;

	public ItemGuia() {
		super();
	}

	/**
	 * Neither constructor sets processado or resultado, so they start false and null.
	 */
	public ItemGuia(short codigo, char modulo, short sequencia, short tipreg, short tamanho, char tipo, short qtddec,
			int intTipoReg) {
		super();
		this.codigo = codigo;
		this.modulo = modulo;
		this.sequencia = sequencia;
		this.tipreg = tipreg;
		this.tamanho = tamanho;
		this.tipo = tipo;
		this.qtddec = qtddec;
		this.intTipoReg = intTipoReg;
	}

}
