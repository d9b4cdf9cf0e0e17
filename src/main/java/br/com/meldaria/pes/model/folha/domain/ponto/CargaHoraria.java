/*
 * Holds a weekly schedule as plain values: one BigDecimal per day from domingo to sabado, plus an
 * entrada and a saida value for each of those seven days. No constructor or logic ties the values
 * together. Every field starts null, each setter stores its argument as given, and no relation
 * between a day's value and its entrada and saida is computed or enforced here.
 */
package br.com.meldaria.pes.model.folha.domain.ponto;

import java.math.BigDecimal;

/**
 * Has only the default constructor, so a caller must set each day it needs; unset days read back
 * as null.
 */
public class CargaHoraria {
	/**
	 * One value per day, kept separate from the entrada and saida fields below; nothing here
	 * derives one from the other.
	 */
	private BigDecimal domingo;
	private BigDecimal segunda;
	private BigDecimal terca;
	private BigDecimal quarta;
	private BigDecimal quinta;
	private BigDecimal sexta;
	private BigDecimal sabado;
	/**
	 * Entrada and saida pairs, two per day, fourteen in all; they are stored independently of each
	 * other and of the day values above.
	 */
	private BigDecimal domingoEntrada;
	private BigDecimal domingoSaida;
	private BigDecimal segundaEntrada;
	private BigDecimal segundaSaida;
	private BigDecimal tercaEntrada;
	private BigDecimal tercaSaida;
	private BigDecimal quartaEntrada;
	private BigDecimal quartaSaida;
	private BigDecimal quintaEntrada;
	private BigDecimal quintaSaida;
	private BigDecimal sextaEntrada;
	private BigDecimal sextaSaida;
	private BigDecimal sabadoEntrada;
	private BigDecimal sabadoSaida;
	
	/**
	 * Each getter returns the stored reference, or null when its setter was never called.
	 */
	public BigDecimal getDomingo() {
		return domingo;
	}
	public void setDomingo(BigDecimal domingo) {
		this.domingo = domingo;
	}
	public BigDecimal getSegunda() {
		return segunda;
	}
	public void setSegunda(BigDecimal segunda) {
		this.segunda = segunda;
	}
	public BigDecimal getTerca() {
		return terca;
	}
	public void setTerca(BigDecimal terca) {
		this.terca = terca;
	}
	public BigDecimal getQuarta() {
		return quarta;
	}
	public void setQuarta(BigDecimal quarta) {
		this.quarta = quarta;
	}
	public BigDecimal getQuinta() {
		return quinta;
	}
	public void setQuinta(BigDecimal quinta) {
		this.quinta = quinta;
	}
	public BigDecimal getSexta() {
		return sexta;
	}
	public void setSexta(BigDecimal sexta) {
		this.sexta = sexta;
	}
	public BigDecimal getSabado() {
		return sabado;
	}
	public void setSabado(BigDecimal sabado) {
		this.sabado = sabado;
	}
	public BigDecimal getDomingoEntrada() {
		return domingoEntrada;
	}
	public void setDomingoEntrada(BigDecimal domingoEntrada) {
		this.domingoEntrada = domingoEntrada;
	}
	public BigDecimal getDomingoSaida() {
		return domingoSaida;
	}
	public void setDomingoSaida(BigDecimal domingoSaida) {
		this.domingoSaida = domingoSaida;
	}
	public BigDecimal getSegundaEntrada() {
		return segundaEntrada;
	}
	public void setSegundaEntrada(BigDecimal segundaEntrada) {
		this.segundaEntrada = segundaEntrada;
	}
	public BigDecimal getSegundaSaida() {
		return segundaSaida;
	}
	public void setSegundaSaida(BigDecimal segundaSaida) {
		this.segundaSaida = segundaSaida;
	}
	public BigDecimal getTercaEntrada() {
		return tercaEntrada;
	}
	public void setTercaEntrada(BigDecimal tercaEntrada) {
		this.tercaEntrada = tercaEntrada;
	}
	public BigDecimal getTercaSaida() {
		return tercaSaida;
	}
	public void setTercaSaida(BigDecimal tercaSaida) {
		this.tercaSaida = tercaSaida;
	}
	public BigDecimal getQuartaEntrada() {
		return quartaEntrada;
	}
	public void setQuartaEntrada(BigDecimal quartaEntrada) {
		this.quartaEntrada = quartaEntrada;
	}
	public BigDecimal getQuartaSaida() {
		return quartaSaida;
	}
	public void setQuartaSaida(BigDecimal quartaSaida) {
		this.quartaSaida = quartaSaida;
	}
	public BigDecimal getQuintaEntrada() {
		return quintaEntrada;
	}
	public void setQuintaEntrada(BigDecimal quintaEntrada) {
		this.quintaEntrada = quintaEntrada;
	}
	public BigDecimal getQuintaSaida() {
		return quintaSaida;
	}
	public void setQuintaSaida(BigDecimal quintaSaida) {
		this.quintaSaida = quintaSaida;
	}
	public BigDecimal getSextaEntrada() {
		return sextaEntrada;
	}
	public void setSextaEntrada(BigDecimal sextaEntrada) {
		this.sextaEntrada = sextaEntrada;
	}
	public BigDecimal getSextaSaida() {
		return sextaSaida;
	}
	public void setSextaSaida(BigDecimal sextaSaida) {
		this.sextaSaida = sextaSaida;
	}
	public BigDecimal getSabadoEntrada() {
		return sabadoEntrada;
	}
	public void setSabadoEntrada(BigDecimal sabadoEntrada) {
		this.sabadoEntrada = sabadoEntrada;
	}
	public BigDecimal getSabadoSaida() {
		return sabadoSaida;
	}
	public void setSabadoSaida(BigDecimal sabadoSaida) {
		this.sabadoSaida = sabadoSaida;
	}
	
	/**
	 * Lists all 21 fields in declaration order. Null fields print as null. Values use
	 * BigDecimal.toString, which can switch to exponent notation for some scales, so this text
	 * suits logging rather than parsing.
	 */
	@Override
	public String toString() {
		return "CargaHoraria [domingo=" + domingo + ", segunda=" + segunda + ", terca=" + terca + ", quarta=" + quarta
				+ ", quinta=" + quinta + ", sexta=" + sexta + ", sabado=" + sabado + ", domingoEntrada=" + domingoEntrada
				+ ", domingoSaida=" + domingoSaida + ", segundaEntrada=" + segundaEntrada + ", segundaSaida="
				+ segundaSaida + ", tercaEntrada=" + tercaEntrada + ", tercaSaida=" + tercaSaida + ", quartaEntrada="
				+ quartaEntrada + ", quartaSaida=" + quartaSaida + ", quintaEntrada=" + quintaEntrada + ", quintaSaida="
				+ quintaSaida + ", sextaEntrada=" + sextaEntrada + ", sextaSaida=" + sextaSaida + ", sabadoEntrada="
				+ sabadoEntrada + ", sabadoSaida=" + sabadoSaida + "]";
	}
}
