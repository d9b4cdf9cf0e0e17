/*
 * Carries one employee's data for a guide entry (codEmp, codFunc, CPF, codReceita, the dataLaudo
 * text and a property provider), all set once by the constructor and exposed only through getters.
 */
package br.com.meldaria.pes.model.folha.guias;

import java.math.BigDecimal;

public class Dado3533{
	
	
	/**
	 * Assigns each argument as given, with no null checks, so nulls and the caller's own provider
	 * reference are kept.
	 */
	public Dado3533(BigDecimal codEmp,
					BigDecimal codFunc,
					String cpf,
					BigDecimal codReceita,
					String dataLaudo,
					HashMapComplexTypeProvider provider){
		
		this.codEmp = codEmp;
		this.codFunc = codFunc;
		this.cpf = cpf;
		this.codReceita = codReceita;
		this.dataLaudo = dataLaudo;
		this.provider = provider;
		
	}

	
	private BigDecimal codEmp;
	private BigDecimal codFunc;
	private String cpf;
	private BigDecimal codReceita;
	private String dataLaudo;
	private HashMapComplexTypeProvider provider;
	
	public BigDecimal getCodEmp() {
		return codEmp;
	}

	public BigDecimal getCodFunc() {
		return codFunc;
	}

	public String getCpf() {
		return cpf;
	}

	public BigDecimal getCodReceita() {
		return codReceita;
	}

	public String getDataLaudo() {
		return dataLaudo;
	}

	public HashMapComplexTypeProvider getProvider() {
		return provider;
	}
	
}
