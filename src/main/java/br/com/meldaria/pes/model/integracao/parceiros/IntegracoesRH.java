/*
 * A partner integration that takes its session handling from ParceiroImpl; its syncData does
 * nothing.
 */
package br.com.meldaria.pes.model.integracao.parceiros;

import br.com.meldaria.pes.model.integracao.model.ParceirosIntegracao;
import br.com.meldaria.pes.model.integracao.provider.IntegracaoProvider;

public class IntegracoesRH extends ParceiroImpl implements Parceiro {

	public IntegracoesRH(final IntegracaoProvider provider, final ParceirosIntegracao parceiro) {
		// The base constructor takes the partner first and the provider second, the reverse of
		// this constructor's order.
		super(parceiro, provider);
	}

	@Override
	public void syncData() {

	}
}
