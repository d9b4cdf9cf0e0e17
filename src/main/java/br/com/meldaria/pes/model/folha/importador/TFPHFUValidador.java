/*
 * Validator link for table TFPHFU. It gathers CODEMP, CODFUNC and REFERENCIA from the row and
 * hands them to hasMovimentacaoMesAnteriorAdmisao, which queries Funcionario and reports any hit
 * against column REFERENCIA.
 */
package br.com.meldaria.pes.model.folha.importador;

import static br.com.meldaria.pes.model.folha.importador.ImportadorConstants.CODEMP;
import static br.com.meldaria.pes.model.folha.importador.ImportadorConstants.CODFUNC;
import static br.com.meldaria.pes.model.folha.importador.ImportadorConstants.REFERENCIA;
import static br.com.meldaria.pes.model.folha.importador.ImportadorConstants.TFPHFU;

import br.com.meldaria.pes.model.folha.domain.DadosTabela;

import com.google.gson.JsonArray;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TFPHFUValidador extends ImportadorValidador {

  @Override
  public boolean validarLinha(String tabela, int linha, List<DadosTabela> dadosLinha, boolean erroLinha, JsonArray errors) {
    // The keys match the ones hasMovimentacaoMesAnteriorAdmisao reads. CODEMP and CODFUNC values
    // must be BigDecimal or null, or the cast throws out of this method.
    Map<String, Object> params = new HashMap<>();
    for (DadosTabela dado : dadosLinha) {
      if (CODEMP.equals(dado.getCampo())) {
        params.put("CODEMP", (BigDecimal) dado.getValor());
      }
      if (CODFUNC.equals(dado.getCampo())) {
        params.put("CODFUNC", (BigDecimal) dado.getValor());
      }
      if (REFERENCIA.equals(dado.getCampo())) {
        params.put("REFERENCIA", dado.getValor());
      }
    }
    erroLinha = ImportadorValidadorUtils.hasMovimentacaoMesAnteriorAdmisao(params, errors, linha, erroLinha, REFERENCIA);
    return erroLinha;
  }

  @Override
  protected String getTable() {
    return TFPHFU;
  }
}
