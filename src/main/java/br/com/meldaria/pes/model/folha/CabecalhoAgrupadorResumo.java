package br.com.meldaria.pes.model.folha;

/**
 * Header of one group of the payroll summary: the line shown above the group's records.
 */
public class CabecalhoAgrupadorResumo {

	/**
	 * The header text; it is null until setLabel is called, and nothing here checks it.
	 */
	private String label;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
