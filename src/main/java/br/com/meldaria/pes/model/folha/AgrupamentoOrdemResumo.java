/*
 * Sort orders for summary groups, each tied to a short text code.
 */
package br.com.meldaria.pes.model.folha;

public enum AgrupamentoOrdemResumo {

	DESCRICAO("DESC"), CODIGO("COD"), CNPJ("CNPJ");

	private String value;

	AgrupamentoOrdemResumo(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * An unknown or null code falls back to CODIGO instead of failing; for example, "XYZ" gives
	 * CODIGO.
	 */
	public static AgrupamentoOrdemResumo fromValue(String value) {
		for (AgrupamentoOrdemResumo ordenacaoAgrupamento : AgrupamentoOrdemResumo.values()) {
			if (ordenacaoAgrupamento.value.equals(value)) {
				return ordenacaoAgrupamento;
			}
		}

		return CODIGO;
	}
}
