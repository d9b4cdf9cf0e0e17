/*
 * Package-private holder of three strings, coluna, tipo and pk, fixed by the constructor and read
 * through getters, since no setters exist.
 */
package br.com.meldaria.pes.model.folha.domain;

class DummyTable {

    private String coluna;
    private String tipo;
    private String pk;
    
	public DummyTable(String coluna, String tipo, String pk) {
		this.coluna = coluna;
		this.tipo = tipo;
		this.pk = pk;
	}

	public String getColuna() {
		return coluna;
	}

	public String getTipo() {
		return tipo;
	}

	public String getPk() {
		return pk;
	}
    
    
}
