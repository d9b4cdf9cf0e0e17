/*
 * Forms a chain of per-table row validators. Each link checks whether it owns the table and, if
 * not, hands the same call to the next link, so a row is validated only by the first link whose
 * getTable() matches.
 */
package br.com.meldaria.pes.model.folha.importador;

import br.com.meldaria.pes.model.folha.domain.DadosTabela;

import com.google.gson.JsonArray;

import java.util.List;

public abstract class ImportadorValidador {
  /**
   * Next link in the chain; null ends it.
   */
  ImportadorValidador proximo;

  /**
   * Returns the argument, not this, so chained calls append links in order.
   */
  public ImportadorValidador setProximo(ImportadorValidador proximo) {
    this.proximo = proximo;
    return this.proximo;
  }

  /**
   * A matching link does not forward the call. If no link matches, the incoming erroLinha comes
   * back unchanged and no error is added.
   */
  public boolean validar(String tabela, int linha, List<DadosTabela> dadosLinha, boolean erroLinha, JsonArray errors) {
    if (this.getTable().equals(tabela.toUpperCase())) {
      return validarLinha(tabela, linha, dadosLinha, erroLinha, errors);
    } else {
      return this.proximo == null ? erroLinha : this.proximo.validar(tabela, linha, dadosLinha, erroLinha, errors);
    }
  }

  protected abstract String getTable();

  protected abstract boolean validarLinha(String tabela,
                                          int linha,
                                          List<DadosTabela> dadosLinha,
                                          boolean erroLinha,
                                          JsonArray errors);
}
