/*
 * Holds codEmp, codFunc, CPF, codReceita and a property provider for one employee, fixed by the
 * constructor and read only through getters; unlike Dado3533 it carries no date.
 */
package br.com.meldaria.pes.model.folha.guias;

import java.math.BigDecimal;

public class DadoPLR{
	
	
	/**
	 * Stores each argument unchanged, nulls included.
	 */
	public DadoPLR(BigDecimal codEmp,
			BigDecimal codFunc,
			String cpf,
			BigDecimal codReceita,
			HashMapComplexTypeProvider provider){
		
		this.codEmp = codEmp;
		this.codFunc = codFunc;
		this.cpf = cpf;
		this.codReceita = codReceita;
		this.provider = provider;
		
	}
	
	
	private BigDecimal codEmp;
	private BigDecimal codFunc;
	private String cpf;
	private BigDecimal codReceita;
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
	
	public HashMapComplexTypeProvider getProvider() {
		return provider;
	}
	
	
}
