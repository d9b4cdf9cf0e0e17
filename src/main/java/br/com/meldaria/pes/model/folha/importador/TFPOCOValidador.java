/*
 * Validator link for table TFPOCO. It runs the same Funcionario month check as TFPHFU, but takes
 * the reference date from column DTINICOCOR, and its errors name that column.
 */
package br.com.meldaria.pes.model.folha.importador;

import static br.com.meldaria.pes.model.folha.importador.ImportadorConstants.CODEMP;
import static br.com.meldaria.pes.model.folha.importador.ImportadorConstants.CODFUNC;
import static br.com.meldaria.pes.model.folha.importador.ImportadorConstants.DTINICOCOR;
import static br.com.meldaria.pes.model.folha.importador.ImportadorConstants.TFPOCO;

import br.com.meldaria.pes.model.folha.domain.DadosTabela;

import com.google.gson.JsonArray;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TFPOCOValidador extends ImportadorValidador {

  @Override
  public boolean validarLinha(String tabela, int linha, List<DadosTabela> dadosLinha, boolean erroLinha, JsonArray errors) {
    // Only columns present in the row become keys. CODEMP and CODFUNC values must be BigDecimal or
    // null, or the cast throws.
    Map<String, Object> params = new HashMap<>();
    for (DadosTabela dado : dadosLinha) {
      if (CODEMP.equals(dado.getCampo())) {
        params.put("CODEMP", (BigDecimal) dado.getValor());
      }
      if (CODFUNC.equals(dado.getCampo())) {
        params.put("CODFUNC", (BigDecimal) dado.getValor());
      }
      // a data da ocorrência é consultada como referência da movimentação
      if (DTINICOCOR.equals(dado.getCampo())) {
        params.put("REFERENCIA", dado.getValor());
      }
    }
    // Passing DTINICOCOR as the column name makes the error entry point to the spreadsheet column
    // the user filled in, not to REFERENCIA.
    erroLinha = ImportadorValidadorUtils.hasMovimentacaoMesAnteriorAdmisao(params, errors, linha, erroLinha, DTINICOCOR);
    return erroLinha;
  }

  @Override
  protected String getTable() {
    return TFPOCO;
  }

}
