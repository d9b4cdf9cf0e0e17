/*
 * Validator link for table TFPDPD: every column named CPF with a non-null value goes through
 * isCPFInvalido, and the accumulated flag is returned.
 */
package br.com.meldaria.pes.model.folha.importador;

import static br.com.meldaria.pes.model.folha.importador.ImportadorConstants.CPF;
import static br.com.meldaria.pes.model.folha.importador.ImportadorConstants.TFPDPD;
import static br.com.meldaria.pes.model.folha.importador.ImportadorValidadorUtils.isCPFInvalido;

import br.com.meldaria.pes.model.folha.domain.DadosTabela;

import com.google.gson.JsonArray;

import java.util.List;

public class TFPDPDValidador extends ImportadorValidador {

  @Override
  public boolean validarLinha(String tabela, int linha, List<DadosTabela> dadosLinha, boolean erroLinha, JsonArray errors) {
    // Each CPF column is checked separately. A null value is skipped rather than reported, and
    // other values are converted with String.valueOf before validation.
    for (DadosTabela dado : dadosLinha) {
      if (CPF.equals(dado.getCampo())) {
        if (dado.getValor() != null) {
          erroLinha = isCPFInvalido(linha, errors, String.valueOf(dado.getValor()), dado.getCampo(), erroLinha);
        }
      }
    }
    return erroLinha;
  }

  @Override
  protected String getTable() {
    return TFPDPD;
  }
}
