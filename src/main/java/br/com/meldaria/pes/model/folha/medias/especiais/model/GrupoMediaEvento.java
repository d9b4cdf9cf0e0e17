/*
 * Mutable bean holding one event's special-average settings. It has the same fields as
 * MediasEspeciais except codRegCalculo, and adds codEvento and descEvento. Its accessors just read
 * and write the fields, with no validation and no copying. Objects that are never set stay null,
 * while the two int fields default to 0.
 */
package br.com.meldaria.pes.model.folha.medias.especiais.model;

import java.math.BigDecimal;

public class GrupoMediaEvento {
	
	/**
	 * Event code. It is a BigDecimal, so equals compares scale as well as value: 1 and 1.0 are
	 * unequal, while compareTo treats them as equal.
	 */
	private BigDecimal codEvento;
	private String descEvento;
	private String grupoMedia;
	private BigDecimal codMediaEspecial;
	private String mediaEspecialPeriodo;
	/**
	 * Stays 0 when never set, so an unset value cannot be told apart from an explicit zero; the
	 * same holds for maiorValQtdDividendo.
	 */
	private int qtdMesesPeriodo;
	private String tipoDividendo;
	private int maiorValQtdDividendo;
	private String tipoDivisor;
	private String mediaTipoFerias;
	private String mediaTipoDecimoTerceiro;
	private String mediaTipoRescisao;
	private String mediaTipoFeriasRecisao;
	private String mediaTipoDecimoTerceiroRescisao;
	

	/**
	 * Getters return the stored references directly, which is harmless for BigDecimal and String
	 * because both are immutable.
	 */
	public BigDecimal getCodEvento() {
		return codEvento;
	}
	public void setCodEvento(BigDecimal codEvento) {
		this.codEvento = codEvento;
	}
	public String getDescEvento() {
		return descEvento;
	}
	public void setDescEvento(String descEvento) {
		this.descEvento = descEvento;
	}
	public String getGrupoMedia() {
		return grupoMedia;
	}
	public void setGrupoMedia(String grupoMedia) {
		this.grupoMedia = grupoMedia;
	}
	public BigDecimal getCodMediaEspecial() {
		return codMediaEspecial;
	}
	public void setCodMediaEspecial(BigDecimal codMediaEspecial) {
		this.codMediaEspecial = codMediaEspecial;
	}
	public String getMediaEspecialPeriodo() {
		return mediaEspecialPeriodo;
	}
	public void setMediaEspecialPeriodo(String mediaEspecialPeriodo) {
		this.mediaEspecialPeriodo = mediaEspecialPeriodo;
	}
	public int getQtdMesesPeriodo() {
		return qtdMesesPeriodo;
	}
	public void setQtdMesesPeriodo(int qtdMesesPeriodo) {
		this.qtdMesesPeriodo = qtdMesesPeriodo;
	}
	public String getTipoDividendo() {
		return tipoDividendo;
	}
	public void setTipoDividendo(String tipoDividendo) {
		this.tipoDividendo = tipoDividendo;
	}
	public String getTipoDivisor() {
		return tipoDivisor;
	}
	public void setTipoDivisor(String tipoDivisor) {
		this.tipoDivisor = tipoDivisor;
	}
	public int getMaiorValQtdDividendo() {
		return maiorValQtdDividendo;
	}
	public void setMaiorValQtdDividendo(int maiorValQtdDividendo) {
		this.maiorValQtdDividendo = maiorValQtdDividendo;
	}
	public String getMediaTipoFerias() {
		return mediaTipoFerias;
	}
	public void setMediaTipoFerias(String mediaTipoFerias) {
		this.mediaTipoFerias = mediaTipoFerias;
	}
	public String getMediaTipoDecimoTerceiro() {
		return mediaTipoDecimoTerceiro;
	}
	public void setMediaTipoDecimoTerceiro(String mediaTipoDecimoTerceiro) {
		this.mediaTipoDecimoTerceiro = mediaTipoDecimoTerceiro;
	}
	public String getMediaTipoRescisao() {
		return mediaTipoRescisao;
	}
	public void setMediaTipoRescisao(String mediaTipoRescisao) {
		this.mediaTipoRescisao = mediaTipoRescisao;
	}
	public String getMediaTipoFeriasRecisao() {
		return mediaTipoFeriasRecisao;
	}
	public void setMediaTipoFeriasRecisao(String mediaTipoFeriasRecisao) {
		this.mediaTipoFeriasRecisao = mediaTipoFeriasRecisao;
	}
	public String getMediaTipoDecimoTerceiroRescisao() {
		return mediaTipoDecimoTerceiroRescisao;
	}
	public void setMediaTipoDecimoTerceiroRescisao(String mediaTipoDecimoTerceiroRescisao) {
		this.mediaTipoDecimoTerceiroRescisao = mediaTipoDecimoTerceiroRescisao;
	}
}
