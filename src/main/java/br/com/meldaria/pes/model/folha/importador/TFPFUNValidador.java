/*
 * Validator link for table TFPFUN: it checks every non-null CPF column with isCPFInvalido and
 * every non-null PIS column with isPISInvalido, threading one flag through all the checks.
 */
package br.com.meldaria.pes.model.folha.importador;

import static br.com.meldaria.pes.model.folha.importador.ImportadorConstants.CPF;
import static br.com.meldaria.pes.model.folha.importador.ImportadorConstants.PIS;
import static br.com.meldaria.pes.model.folha.importador.ImportadorConstants.TFPFUN;
import static br.com.meldaria.pes.model.folha.importador.ImportadorValidadorUtils.isCPFInvalido;
import static br.com.meldaria.pes.model.folha.importador.ImportadorValidadorUtils.isPISInvalido;

import br.com.meldaria.pes.model.folha.domain.DadosTabela;

import com.google.gson.JsonArray;

import java.util.List;

public class TFPFUNValidador extends ImportadorValidador {

  @Override
  protected boolean validarLinha(String tabela, int linha, List<DadosTabela> dadosLinha, boolean erroLinha, JsonArray errors) {
    // CPF and PIS checks are independent, so a row with both invalid gets two error entries. Null
    // values are skipped without an entry.
    for (DadosTabela dado : dadosLinha) {
      if (CPF.equals(dado.getCampo())) {
        if (dado.getValor() != null) {
          erroLinha = isCPFInvalido(linha, errors, String.valueOf(dado.getValor()), dado.getCampo(), erroLinha);
        }
      }

      if (PIS.equals(dado.getCampo())) {
        if (dado.getValor() != null) {
          erroLinha = isPISInvalido(linha, errors, String.valueOf(dado.getValor()), dado.getCampo(), erroLinha);
        }
      }
    }
    return erroLinha;
  }

  @Override
  protected String getTable() {
    return TFPFUN;
  }

}
