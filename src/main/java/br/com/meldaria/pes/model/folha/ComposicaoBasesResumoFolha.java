/*
 * Holds one calculation base of a payroll summary record: its description, its value, and two
 * lists of summary events for the earnings and deductions that make it up. The setters store the
 * given references as they are, and the lists get no default, so they read as null until set.
 */
package br.com.meldaria.pes.model.folha;

import java.math.BigDecimal;
import java.util.List;

/**
 * One calculation base of a summary record with the earnings and deductions that make it up.
 */
public class ComposicaoBasesResumoFolha {

	private String descricao;
	private BigDecimal valor;
	private List<EventoResumoFolha> proventos;
	private List<EventoResumoFolha> descontos;

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public BigDecimal getValor() {
		return valor;
	}

	public void setValor(BigDecimal valor) {
		this.valor = valor;
	}

	public List<EventoResumoFolha> getProventos() {
		return proventos;
	}

	public void setProventos(List<EventoResumoFolha> proventos) {
		this.proventos = proventos;
	}

	public List<EventoResumoFolha> getDescontos() {
		return descontos;
	}

	public void setDescontos(List<EventoResumoFolha> descontos) {
		this.descontos = descontos;
	}
}
