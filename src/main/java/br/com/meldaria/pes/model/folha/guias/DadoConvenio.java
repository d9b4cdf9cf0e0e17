/*
 * Holds one employee's convenio entry (codes, CPF, cnpjConvenio, valorConvenio, valorTotal), set
 * once in the constructor, and can export it as a keyed property provider; instances order
 * themselves by CPF.
 */
package br.com.meldaria.pes.model.folha.guias;

import java.math.BigDecimal;

public class DadoConvenio implements Comparable<DadoConvenio>{
	
	public DadoConvenio(BigDecimal codEmp, BigDecimal codFunc, String cpf, String cnpjConvenio, BigDecimal valorConvenio, BigDecimal valorTotal) {
		super();
		this.codEmp = codEmp;
		this.codFunc = codFunc;
		this.cpf = cpf;
		this.cnpjConvenio = cnpjConvenio;
		this.valorConvenio = valorConvenio;
		this.valorTotal = valorTotal;
	}

	private BigDecimal codEmp;
	private BigDecimal codFunc;
	private String cpf;
	private String cnpjConvenio;
	private BigDecimal valorConvenio;
	private BigDecimal valorTotal;
	
	public BigDecimal getCodEmp() {
		return codEmp;
	}

	public BigDecimal getCodFunc() {
		return codFunc;
	}

	public String getCpf() {
		return cpf;
	}

	public String getCnpjConvenio() {
		return cnpjConvenio;
	}

	public BigDecimal getValorConvenio() {
		return valorConvenio;
	}

	public BigDecimal getValorTotal() {
		return valorTotal;
	}

	/**
	 * Builds a new provider on every call with the six fields under upper-case keys, so changes to
	 * a returned provider never reach this object or later calls.
	 */
	public HashMapComplexTypeProvider getProvider(){
		HashMapComplexTypeProvider provider = new HashMapComplexTypeProvider();
		
		provider.addProperty("CPF", cpf);
		provider.addProperty("CODEMP", codEmp);
		provider.addProperty("CODFUNC", codFunc);
		provider.addProperty("CNPJCONVENIO", cnpjConvenio);
		provider.addProperty("VLRCONVENIO", valorConvenio);
		provider.addProperty("VLRTOTAL", valorTotal);
		
		return provider;
	}
	
	/**
	 * Compares CPF strings lexicographically, e.g. "111" before "222"; a null argument gives -1
	 * and a null CPF on either side gives 0.
	 */
	@Override
	public int compareTo(DadoConvenio outro) {
		if(outro == null)
			return -1;
		else if(this.cpf != null && outro.cpf != null)
			return this.cpf.compareTo(outro.cpf);
		
		return 0;
	}
}
