/*
 * Accumulates named BigDecimal totals at two decimal places and then copies them into a provider
 * supplied from outside; setProvider must run before atualizarProvider.
 */
package br.com.meldaria.pes.model.folha.guias;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Set;

public class DadoPensionista {

	/**
	 * One running total per key, each kept at scale 2.
	 */
	private HashMap<String, BigDecimal> valoresPensao = new HashMap<String, BigDecimal>();
	
	private HashMapComplexTypeProvider provider;	
	
	/**
	 * Acumula valores, arredondados a duas casas decimais.
	 * @param chave
	 * @param valor
	 */
	public void acumularValor(String chave, BigDecimal valor) throws Exception {
		try {
		if(valor == null) return;		
		BigDecimal total = valoresPensao.get(chave);
		if(total == null) {
			// Half-even rounding applies to the first value and again to every sum, e.g. 10.125
			// becomes 10.12, and adding 0.005 gives 10.125, rounded again to 10.12.
			valoresPensao.put(chave, valor.setScale(2, BigDecimal.ROUND_HALF_EVEN));
		} else {
			valoresPensao.put(chave, total.add(valor).setScale(2, BigDecimal.ROUND_HALF_EVEN));
		}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Writes every accumulated key into the provider; a provider that was never set makes the call
	 * fail with a NullPointerException, which is printed and rethrown.
	 */
	public void atualizarProvider() throws Exception {
		try {
			Set<String> chaves = valoresPensao.keySet();
			for(String chave : chaves) {
				provider.addProperty(chave, valoresPensao.get(chave));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public HashMapComplexTypeProvider getProvider() {
		return provider;
	}

	public void setProvider(HashMapComplexTypeProvider provider) {
		this.provider = provider;
	}	

}
