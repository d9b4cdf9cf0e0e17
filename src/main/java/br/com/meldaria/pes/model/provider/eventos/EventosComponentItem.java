/*
 * Declares one lookup that returns a list of FaixaComboBoxItems. Nothing else is in the contract.
 */
package br.com.meldaria.pes.model.provider.eventos;

import br.com.meldaria.pes.model.provider.eventos.model.FaixaComboBoxItems;

import java.util.List;

public interface EventosComponentItem {
    List<FaixaComboBoxItems> obterCodEDescricaoTabelaFaixa();
}
