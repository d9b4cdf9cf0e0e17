/*
 * Validator link for table TFPFER. It collects CODEMP, CODFUNC and DTINIAQUI from the row and asks
 * the Funcionario DAO whether that employee's DTADM is later than DTINIAQUI, adding a
 * business-rule error when a record is found. The lookup opens and closes its own JapeSession.
 */
package br.com.meldaria.pes.model.folha.importador;

import static br.com.meldaria.pes.model.folha.importador.ImportadorConstants.CODEMP;
import static br.com.meldaria.pes.model.folha.importador.ImportadorConstants.CODFUNC;
import static br.com.meldaria.pes.model.folha.importador.ImportadorConstants.DTINIAQUI;
import static br.com.meldaria.pes.model.folha.importador.ImportadorConstants.TFPFER;
import static br.com.meldaria.pes.model.folha.importador.ImportadorValidadorUtils.generateMsgError;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.pes.model.folha.domain.DadosTabela;

import com.google.gson.JsonArray;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TFPFERValidador extends ImportadorValidador {

  @Override
  public boolean validarLinha(String tabela, int linha, List<DadosTabela> dadosLinha, boolean erroLinha, JsonArray errors) {
    // Only columns present in the row become keys, so a missing column leaves its key out instead
    // of storing null.
    Map<String, Object> params = new HashMap<>();
    for (DadosTabela dado : dadosLinha) {
      if (CODEMP.equals(dado.getCampo())) {
        // CODEMP and CODFUNC values must be BigDecimal or null; any other type makes the cast
        // throw out of validarLinha.
        params.put("CODEMP", (BigDecimal) dado.getValor());
      }
      if (CODFUNC.equals(dado.getCampo())) {
        params.put("CODFUNC", (BigDecimal) dado.getValor());
      }
      if (DTINIAQUI.equals(dado.getCampo())) {
        params.put("DTINIAQUI", dado.getValor());
      }
    }
    erroLinha = hasFeriasAnteriorAdmisao(params, errors, linha, erroLinha);
    return erroLinha;
  }

  /**
   * Skipped when any collected value is null. For example, CODEMP 1, CODFUNC 10 and DTINIAQUI
   * 01/02/2020 against a record with DTADM 01/03/2020 satisfy DTADM > ?, so one entry naming
   * DTINIAQUI is added and true is returned.
   */
  public boolean hasFeriasAnteriorAdmisao(Map<String, Object> params, JsonArray errors, int linha, boolean erroLinha) {
    if (ImportadorValidadorUtils.hasParamsNull(params)) {
      return erroLinha;
    }

    JapeSession.SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      JapeWrapper funcionarioDAO = JapeFactory.dao("Funcionario");
      Collection<DynamicVO> dynamicVOs = funcionarioDAO.find(
              "CODEMP = ? AND CODFUNC = ? AND DTADM > ?",
              new Object[]{params.get("CODEMP"), params.get("CODFUNC"), params.get("DTINIAQUI")}
      );

      if (dynamicVOs.size() > 0) {
        errors.add(generateMsgError(
                linha,
                "Erro de regra de negócio. Coluna: " + DTINIAQUI,
                "Funcionário com data de inicío de férias anterior a data de admissão",
                "Informe uma data de início de férias válida"
        ));
        erroLinha = true;
      }
    } catch (Exception ignored) {
    } finally {
      // An exception from the session or the query is swallowed by the empty catch, so the row is
      // neither flagged nor reported for it.
      JapeSession.close(hnd);
    }

    return erroLinha;
  }

  @Override
  protected String getTable() {
    return TFPFER;
  }

}
