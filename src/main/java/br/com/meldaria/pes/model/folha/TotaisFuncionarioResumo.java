/*
 * Holds four monthly head-count figures (admissions, dismissals, leaves and total staff) as boxed
 * Integers. None has a default, so each reads null until its setter runs.
 */
package br.com.meldaria.pes.model.folha;

public class TotaisFuncionarioResumo {

	private Integer admitidosMes;
	private Integer demitidosMes;
	private Integer afastadosMes;
	private Integer totalFuncionarios;
	
	public Integer getAdmitidosMes() {
		return admitidosMes;
	}
	public void setAdmitidosMes(Integer admitidosMes) {
		this.admitidosMes = admitidosMes;
	}
	public Integer getDemitidosMes() {
		return demitidosMes;
	}
	public void setDemitidosMes(Integer demitidosMes) {
		this.demitidosMes = demitidosMes;
	}
	public Integer getAfastadosMes() {
		return afastadosMes;
	}
	public void setAfastadosMes(Integer afastadosMes) {
		this.afastadosMes = afastadosMes;
	}
	public Integer getTotalFuncionarios() {
		return totalFuncionarios;
	}
	public void setTotalFuncionarios(Integer totalFuncionarios) {
		this.totalFuncionarios = totalFuncionarios;
	}
	
}
