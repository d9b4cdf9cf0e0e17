/*
 * Contract for syncing a dependent's pension discount event into TFPMOV movements; failures
 * surface as exceptions.
 */
package br.com.meldaria.pes.model.provider;

import br.com.meldaria.pes.model.provider.model.DadosEventoDescDependente;

public interface AssociaEvtDescPensaoComMovDPDProvider {
    void associaEventoDescontoDePensaoPorOrigemParaMovimentaocaoDependente(DadosEventoDescDependente dadosEvtDpd) throws Exception;
}
