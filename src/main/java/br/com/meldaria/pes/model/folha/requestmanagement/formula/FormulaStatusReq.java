package br.com.meldaria.pes.model.folha.requestmanagement.formula;

/**
 * Enum com os possíveis status para uma
 * fórmula SPR
 * 
 *
 */
public enum FormulaStatusReq {
	/**
	 * EM_TESTE is -1, which PayrollRequestFormula.setStatus rejects because it accepts only
	 * non-negative codes.
	 */
	EM_TESTE(-1),
	PENDENTE(0),
	EM_ATENDIMENTO_JURIDICO(1),
	EM_ATENDIMENTO_TECNICO(2),
	RECUSADA(3),
	ATENDIDA(4);
		
	public Integer code;
	
	private FormulaStatusReq(final Integer code) {
		this.code = code;
	}
}
