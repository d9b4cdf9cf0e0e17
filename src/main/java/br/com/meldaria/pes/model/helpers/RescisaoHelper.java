/*
 * Wraps a RescisaoReqProvider so callers can act on a RequisicaoResVaga. criaNovaVagaTRSANU makes
 * two dependent provider calls. vinculaVagaRequisicao updates the vacancy for an existing
 * requisition id. Both print any exception's stack trace and rethrow it unchanged.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.pes.model.helpers.model.RequisicaoResVaga;
import br.com.meldaria.pes.model.provider.requisicoes.RescisaoReqProvider;

import java.math.BigDecimal;

public class RescisaoHelper {
	
	private final RescisaoReqProvider rescisaoReqProvider;
	
	public RescisaoHelper(final RescisaoReqProvider rescisaoReqProvider) {
		this.rescisaoReqProvider = rescisaoReqProvider;
	}
	
	public void criaNovaVagaTRSANU(final RequisicaoResVaga reqVaga) throws Exception {
		try {
			BigDecimal numReq = this.rescisaoReqProvider.criarNovaRequisicaoTSRREQ(reqVaga);
			// Must run after the requisition call because it needs the number returned there; if
			// that first call throws, no announcement is created.
			this.rescisaoReqProvider.criarNovoAnuncioDeVaga(numReq, reqVaga.getVAGA());
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	public void vinculaVagaRequisicao(final RequisicaoResVaga reqVaga) throws Exception {
		try {
			this.rescisaoReqProvider.atualizaVagaRescisao(reqVaga.getIDREQ(), reqVaga.getVAGA());
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
}
