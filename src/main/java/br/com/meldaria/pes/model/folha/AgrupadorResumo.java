/*
 * Base for payroll-summary groups: each holds its records, a header and a totalizer. Subclasses
 * decide how records are keyed, how a group is built and how groups sort against each other.
 */
package br.com.meldaria.pes.model.folha;

import java.util.List;

public abstract class AgrupadorResumo extends Agrupador<AgrupadorResumo, RegistroResumo>
		implements Comparable<AgrupadorResumo> {

	private CabecalhoAgrupadorResumo cabecalho;
	private List<RegistroResumo> registros;
	private TotalizadorResumo totalizador;

	public CabecalhoAgrupadorResumo getCabecalho() {
		return cabecalho;
	}

	public void setCabecalho(CabecalhoAgrupadorResumo cabecalho) {
		this.cabecalho = cabecalho;
	}

	public List<RegistroResumo> getRegistros() {
		return registros;
	}

	public void setRegistros(List<RegistroResumo> registros) {
		this.registros = registros;
	}

	public TotalizadorResumo getTotalizador() {
		return totalizador;
	}

	public void setTotalizador(TotalizadorResumo totalizador) {
		this.totalizador = totalizador;
	}

	/**
	 * Adds nothing while no list has been set, so setRegistros must come first.
	 */
	public void addRegistro(RegistroResumo registro) {
		if (registros != null) {
			registros.add(registro);
		}
	}
}
