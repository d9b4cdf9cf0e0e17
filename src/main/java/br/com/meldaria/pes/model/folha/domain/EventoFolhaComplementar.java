/*
 * Carries one event for a complementary payroll: code, value, index, type and sequence set at
 * construction, plus a complementary event code and description and two flags set later. A new
 * instance always starts with usaEventoFolha true and indenizacaoApi false, and the complementary
 * code and description stay null until their setters run.
 */
package br.com.meldaria.pes.model.folha.domain;

import java.math.BigDecimal;

public class EventoFolhaComplementar {
	private BigDecimal codEvento;
	private BigDecimal vlrEvento;
	private BigDecimal indEvento;
	private int tipEvento;
	private int seqEvento;
	/**
	 * Set to true by the only constructor, so it is false only after setUsaEventoFolha(false).
	 */
	private boolean usaEventoFolha;
	private BigDecimal codEventoComplementar;
	private String descrEventoComplementar;
	private boolean indenizacaoApi;

	public EventoFolhaComplementar(BigDecimal codEvento, BigDecimal vlrEvento, BigDecimal indEvento, int tipEvento, int seqEvento) {
		this.codEvento = codEvento;
		this.vlrEvento = vlrEvento;
		this.indEvento = indEvento;
		this.tipEvento = tipEvento;
		this.seqEvento = seqEvento;
		this.usaEventoFolha = true;
	}

	public BigDecimal getCodEvento() {
		return codEvento;
	}

	public BigDecimal getVlrEvento() {
		return vlrEvento;
	}

	public BigDecimal getIndEvento() {
		return indEvento;
	}

	public int getSeqEvento() {
		return seqEvento;
	}

	public int getTipEvento() {
		return tipEvento;
	}

	public BigDecimal getCodEventoComplementar() {
		return codEventoComplementar;
	}

	public String getDescrEventoComplementar() {
		return descrEventoComplementar;
	}

	public void setCodEvento(BigDecimal codEvento) {
		this.codEvento = codEvento;
	}

	public void setVlrEvento(BigDecimal vlrEvento) {
		this.vlrEvento = vlrEvento;
	}

	public void setIndEvento(BigDecimal indEvento) {
		this.indEvento = indEvento;
	}

	public void setSeqEvento(int seqEvento) {
		this.seqEvento = seqEvento;
	}

	public void setTipEvento(int tipEvento) {
		this.tipEvento = tipEvento;
	}

	public void setCodEventoComplementar(BigDecimal codEventoComplementar) {
		this.codEventoComplementar = codEventoComplementar;
	}

	public void setDescrEventoComplementar(String descrEventoComplementar) {
		this.descrEventoComplementar = descrEventoComplementar;
	}

	/**
	 * Builds an event whose code, value and index are BigDecimal.ZERO and whose type and sequence
	 * are 0; like any new instance its usaEventoFolha is true.
	 */
	public static EventoFolhaComplementar getEventoZerado() {	
		return new EventoFolhaComplementar(BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0, 0);
	}

	public boolean isIndenizacaoApi() {
		return indenizacaoApi;
	}

	public void setIndenizacaoApi(boolean indenizacaoApi) {
		this.indenizacaoApi = indenizacaoApi;
	}

	public boolean isUsaEventoFolha() {
		return usaEventoFolha;
	}

	public void setUsaEventoFolha(boolean usaEventoFolha) {
		this.usaEventoFolha = usaEventoFolha;
	}
}
