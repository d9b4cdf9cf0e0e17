package br.com.meldaria.pes.model.provider.requisicoes;

import br.com.meldaria.pes.model.helpers.model.RequisicaoResVaga;
import br.com.meldaria.pes.model.helpers.model.RescisaoReqNovaVaga;

import java.math.BigDecimal;

/**
 * Writes for a vacancy created from a termination request; every method reports database failures
 * as exceptions.
 */
public interface RescisaoReqProvider {

    /**
     * Atualizar uma vaga existente com os valores de nova vaga
     *
     * @param idRequisicao
     * @param vaga
     * @throws Exception
     */
    public void atualizaVagaRescisao(final BigDecimal idRequisicao, final RescisaoReqNovaVaga vaga) throws Exception;

    /**
     * Cria um nova requisicao a partir dos dados de uma requisição de rescisao contida em requisicaoResVaga
     *
     * @param requisicaoResVaga
     * @throws Exception
     */
    public BigDecimal criarNovaRequisicaoTSRREQ(final RequisicaoResVaga requisicaoResVaga) throws Exception;

    /**
     * Cria um novo anuncio de vaga com os dados de novo anuncio
     *
     * @param requisicao
     * @param newAnuncio
     */
    public void criarNovoAnuncioDeVaga(final BigDecimal requisicao, RescisaoReqNovaVaga newAnuncio) throws Exception;
}
