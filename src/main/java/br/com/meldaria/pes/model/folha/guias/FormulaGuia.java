/*
 * Mutable holder of one formula item: tipo, the campo expression, a text value, tamanho, qtdDec, a
 * condition, codigo, sequencia, tipreg and modulo; only setCampo changes what it is given.
 */
package br.com.meldaria.pes.model.folha.guias;

public class FormulaGuia {
	
	private String tipo = null;
	private String campo = null;
	private String strValor = null;
	private short tamanho = 0;
	private short qtdDec = 0;
	private int intCondicional = 0;
	private short codigo = 0;
	private short sequencia = 0;
	private short tipreg = 0;
	/**
	 * Stays the null character until setModulo runs.
	 */
	private char modulo = 0;

	public String getTipo() {
		return tipo;
	}
	
	public void setTipo(String tipo) {
		this.tipo = tipo;
	}
	
	public String getCampo() {
		return campo;
	}
	
	public void setCampo(String campo) {
		// Null is stored as null; otherwise '&' is stripped, the text upper-cased, then FALSE and
		// TRUE become quoted 'N' and 'S', e.g. "&ativo = true" becomes "ATIVO = 'S'".
		if(campo != null) {
			campo = campo.replace("&", "").toUpperCase();
			// Upper-casing first lets lowercase or mixed-case literals match; the replacement also
			// hits substrings, so TRUEX becomes 'S'X.
			campo = campo.replaceAll("FALSE", "'N'");
			campo = campo.replaceAll("TRUE", "'S'");
		}
		this.campo = campo;
	}
	
	public String getStrValor() {
		return strValor;
	}
	
	public void setStrValor(String strValor) {
		this.strValor = strValor;
	}
	
	public short getTamanho() {
		return tamanho;
	}
	
	public void setTamanho(short tamanho) {
		this.tamanho = tamanho;
	}
	
	public short getQtdDec() {
		return qtdDec;
	}
	
	public void setQtdDec(short qtdDec) {
		this.qtdDec = qtdDec;
	}
	
	public int getIntCondicional() {
		return intCondicional;
	}
	
	public void setIntCondicional(int intCondicional) {
		this.intCondicional = intCondicional;
	}
	
	public short getCodigo() {
		return codigo;
	}
	
	public void setCodigo(short codigo) {
		this.codigo = codigo;
	}
	
	public short getSequencia() {
		return sequencia;
	}
	
	public void setSequencia(short sequencia) {
		this.sequencia = sequencia;
	}
	
	public short getTipreg() {
		return tipreg;
	}
	
	public void setTipreg(short tipreg) {
		this.tipreg = tipreg;
	}
	
	public char getModulo() {
		return modulo;
	}
	
	public void setModulo(char modulo) {
		this.modulo = modulo;
	}

}
