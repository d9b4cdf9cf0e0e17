package br.com.meldaria.pes.model.folha.guias;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Set;

/**
 * Works like DadoPensionista but keeps the sums at full scale with no rounding.
 */
public class DadoPrevidencia {

	private HashMap<String, BigDecimal> valores = new HashMap<String,BigDecimal>();
	private HashMapComplexTypeProvider provider;	
	
	/**
	 * Acumula o valor em um HashMap para depois montar em um Provider
	 * @param chave Descrição do tipo de valor que será atualizado.
	 * @param valor
	 */
	public void acumularValor(String chave, BigDecimal valor) throws Exception {
		try {
			if (valor == null)
				return;
			BigDecimal total = valores.get(chave);
			if (total == null) {
				// The first value for a key is stored as given, and later values are added to it.
				valores.put(chave, valor);
			} else {
				valores.put(chave, total.add(valor));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * This needs a provider from setProvider beforehand. Totals are copied as they stand at the
	 * moment of the call.
	 */
	public void atualizarProvider() throws Exception {
		try {
			Set<String> chaves = valores.keySet();
			for (String chave : chaves) {
				provider.addProperty(chave, valores.get(chave));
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
