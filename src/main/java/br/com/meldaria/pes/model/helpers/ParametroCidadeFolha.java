/*
 * Holds three BigDecimal values named country, state and city, with plain accessors.
 */
package br.com.meldaria.pes.model.helpers;

import java.math.BigDecimal;

public class ParametroCidadeFolha {

	private BigDecimal pais;
	private BigDecimal estado;
	private BigDecimal cidade;
	
	/**
	 * All three fields start at zero instead of null.
	 */
	public ParametroCidadeFolha() {
		this.pais   = BigDecimal.ZERO;
		this.estado = BigDecimal.ZERO;
		this.cidade = BigDecimal.ZERO;
	}
	
	/**
	 * Stores the arguments as given, including null.
	 */
	public ParametroCidadeFolha(BigDecimal pais, BigDecimal estado, BigDecimal cidade) {
		this.pais = pais;
		this.estado = estado;
		this.cidade = cidade;
	}
	
	public BigDecimal getPais() {
		return pais;
	}
	public void setPais(BigDecimal pais) {
		this.pais = pais;
	}
	public BigDecimal getEstado() {
		return estado;
	}
	public void setEstado(BigDecimal estado) {
		this.estado = estado;
	}
	public BigDecimal getCidade() {
		return cidade;
	}
	public void setCidade(BigDecimal cidade) {
		this.cidade = cidade;
	}
	
}
