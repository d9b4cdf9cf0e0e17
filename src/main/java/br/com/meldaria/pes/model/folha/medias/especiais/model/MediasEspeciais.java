/*
 * Mutable bean for one special-average record, keyed by codMediaEspecial and linked to
 * codRegCalculo. The other fields match those of GrupoMediaEvento, so data moving between the two
 * types is copied field by field. Accessors store and return values unchanged, with no range or
 * null checks. The int fields start at 0, and every other field starts at null.
 */
package br.com.meldaria.pes.model.folha.medias.especiais.model;

import java.math.BigDecimal;

public class MediasEspeciais {

	/**
	 * BigDecimal key, so comparing two records by equals also compares scale: 5 and 5.00 differ.
	 */
	private BigDecimal codMediaEspecial;
	private BigDecimal codRegCalculo;
	private String grupoMedia;
	private String mediaEspecialPeriodo;
	/**
	 * Primitive int, so a missing value becomes 0 rather than null when an instance is built
	 * without calling this setter.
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
	
	public BigDecimal getCodMediaEspecial() {
		return codMediaEspecial;
	}
	public void setCodMediaEspecial(BigDecimal codMediaEspecial) {
		this.codMediaEspecial = codMediaEspecial;
	}
	public BigDecimal getCodRegCalculo() {
		return codRegCalculo;
	}
	public void setCodRegCalculo(BigDecimal codRegCalculo) {
		this.codRegCalculo = codRegCalculo;
	}
	public String getGrupoMedia() {
		return grupoMedia;
	}
	public void setGrupoMedia(String grupoMedia) {
		this.grupoMedia = grupoMedia;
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
