/*
 * Static helpers shared by the table validators: building JSON error entries, translating database
 * exceptions into guidance, assembling the validator chain, and row checks for mandatory columns,
 * CPF, PIS and a Funcionario lookup on DTADM. Every check takes the row's current erroLinha flag
 * and returns it. A check switches the flag to true when it appends an entry to errors and never
 * sets it back to false, so callers can thread one flag through several checks.
 */
package br.com.meldaria.pes.model.folha.importador;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.pes.model.folha.domain.DadosTabela;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.StringUtils;
import com.meldaria.util.ValidadorCpfCnpj;
import com.meldaria.util.ValidadorPIS;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ImportadorValidadorUtils {

  /**
   * Each entry has the keys linha, motivo, msg and tratativa, and the line number is stored as a
   * JSON number.
   */
  public static JsonObject generateMsgError(int linhaAtual, String motivo, String msg, String tratativa) {
    JsonObject error = new JsonObject();
    error.addProperty("linha", linhaAtual);
    error.addProperty("motivo", motivo);
    error.addProperty("msg", msg);
    error.addProperty("tratativa", tratativa);

    return error;
  }

  /**
   * Prefix tests run in order and the first match wins. Only the ORA_00001 case also replaces the
   * message text; otherwise msg keeps the original exception text in its original case and only
   * the guidance changes. For example, a message beginning "ORA-02291" lowercases to a string
   * starting with ora-02291, so msg stays the raw text and tratativa becomes TRATATIVA_FK_ERROR.
   * An unrecognised message keeps the tratativa passed in.
   */
  public static JsonObject trataExceptionsDB(int linhaAtual, String motivo, String tratativa, Exception e) {
    // A null or empty message falls back to fixed text, so the lowercasing below always has a
    // string to work on.
    String mensagemOrig = StringUtils.isNotEmpty(e.getMessage()) ? e.getMessage() : "Não foram encontradas " +
        "mensagens de erro";
    String mensagem = mensagemOrig.toLowerCase();
    if (mensagem.startsWith(ImportadorConstants.ORA_00001)) {
      mensagemOrig = ImportadorConstants.MSG_PK_ERROR;
      tratativa = ImportadorConstants.TRATATIVA_PK_ERROR;
    } else if (mensagem.startsWith(ImportadorConstants.ORA_02291)
        || mensagem.startsWith(ImportadorConstants.SQLSERVER_FOREIGNKEY)) {
      tratativa = ImportadorConstants.TRATATIVA_FK_ERROR;
    } else if (mensagem.startsWith(ImportadorConstants.SQLSERVER_PRIMARYKEY)) {
      tratativa = ImportadorConstants.TRATATIVA_PK_ERROR;
    } else if (mensagem.startsWith(ImportadorConstants.SQLSERVER_DATATRUNCATION)
        || mensagem.startsWith(ImportadorConstants.SQLSERVER_DATATRUNCATION2)) {
      tratativa = ImportadorConstants.TRATAIVA_DATATRUNCATION;
    } else if (mensagem.startsWith(ImportadorConstants.SQLSERVER_DATEBETWEEN)
        || mensagem.startsWith(ImportadorConstants.SQLSERVER_DATEBETWEEN2)) {
      tratativa = ImportadorConstants.TRATATIVA_DATEBETWEEN;
    }

    return generateMsgError(linhaAtual, motivo, mensagemOrig, tratativa);
  }

  /**
   * Each setProximo returns its argument, so the chained calls build TFPFUN, TFPHFU, TFPFER,
   * TFPDPD, TFPOCO in that order, and the head is returned. A new chain is built on every call.
   */
  public static ImportadorValidador getValidadores() {
    ImportadorValidador validador = new TFPFUNValidador();
    validador.setProximo(new TFPHFUValidador()).setProximo(new TFPFERValidador()).setProximo(new TFPDPDValidador()).setProximo(new TFPOCOValidador());
    return validador;
  }

  public static boolean validaCamposObrigatorios(int linhaAtual,
                                                 List<DadosTabela> dadosLinhas,
                                                 boolean erroLinha,
                                                 JsonArray errors) {
    for (DadosTabela coluna : dadosLinhas) {
      // A column fails only when all three conditions hold. Each failing column adds its own
      // entry, so one row can collect several.
      if (StringUtils.isEmpty(coluna.getValor()) && coluna.isObrigatorio() && !coluna.hasValorDefault()) {
        errors.add(generateMsgError(
                    linhaAtual,
                    String.format("Coluna %s sem valor informado", coluna.getCampo()),
                    String.format("Valor da coluna %s é obrigatório", coluna.getCampo()),
                    "Informe um valor válido para a coluna"
            )
        );
        erroLinha = true;
      }
    }

    return erroLinha;
  }

  /**
   * Both a failed isValid and any exception from the validator end in the catch, so either case
   * adds one entry and sets the flag. The value from SKError.registry is thrown only so that
   * control reaches that catch.
   */
  public static boolean isCPFInvalido(int linha, JsonArray errors, String dado, String coluna, boolean erroLinha) {
    try {
      ValidadorCpfCnpj validadorCpfCnpj = new ValidadorCpfCnpj();
      validadorCpfCnpj.setNumber(dado);
      validadorCpfCnpj.setTypenumber(1);
      if (!validadorCpfCnpj.isValid()){
        throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01597", new Exception());
      }
    } catch (Exception e) {
      errors.add(generateMsgError(
              linha,
              "CPF inválido na coluna: " + coluna,
              "CPF não passou pela validação de veracidade",
              "Favor, informar um CPF válido."
      ));
      erroLinha = true;
    }
    return erroLinha;
  }

  /**
   * Follows the same pattern as isCPFInvalido: any exception, including the one thrown for an
   * invalid PIS, produces the entry.
   */
  public static boolean isPISInvalido(int linha, JsonArray errors, String dado, String coluna, boolean erroLinha) {
    try {
      if (!ValidadorPIS.isValid(dado)) {
        throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01598", new Exception());
      }
    } catch (Exception e) {
      errors.add(generateMsgError(
              linha,
              "PIS Inválido na coluna: " + coluna,
              "PIS não passou pela validação de veracidade",
              "Favor, informar um PIS válido."
      ));
      erroLinha = true;
    }
    return erroLinha;
  }

  /**
   * Looks up the Funcionario matching the row's CODEMP and CODFUNC and flags the row if such a
   * record meets the date condition below. params is read by the keys CODEMP, CODFUNC and
   * REFERENCIA; if any value present in the map is null, the check is skipped.
   */
  public static boolean hasMovimentacaoMesAnteriorAdmisao(Map<String, Object> params, JsonArray errors, int linha, boolean erroLinha, String coluna) {
    if (hasParamsNull(params)) {
      return erroLinha;
    }

    JapeSession.SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      JapeWrapper funcionarioDAO = JapeFactory.dao("Funcionario");

      StringBuilder sql = new StringBuilder();
      sql.append(" CODEMP = ? AND CODFUNC = ? ");
      // AND binds tighter than OR, so a record matches when truncYear(DTADM) is greater than the
      // reference's, or when the years are equal and truncMonth(DTADM) is greater. REFERENCIA
      // fills the last three placeholders.
      sql.append(" AND (truncYear(DTADM) > truncYear(?) ");
      sql.append(" 	OR truncMonth(DTADM) > truncMonth(?) AND truncYear(DTADM) = truncYear(?)) ");

      Collection<DynamicVO> dynamicVOs = funcionarioDAO.find(
              sql.toString(),
              new Object[]{params.get("CODEMP"), params.get("CODFUNC"), params.get("REFERENCIA"), params.get("REFERENCIA"), params.get("REFERENCIA")}
      );

      if (dynamicVOs.size() > 0) {
        errors.add(generateMsgError(
                linha,
                "Erro de regra de negócio. Coluna: " + coluna,
                "Funcionário com movimentação em meses anteriores à data de admissão",
                "Informe uma data de movimentação válida"
        ));
        erroLinha = true;
      }

    } catch (Exception ignored) {
    } finally {
      // Runs on every path. A lookup failure is swallowed by the empty catch above, so it adds no
      // entry and the incoming flag is returned.
      JapeSession.close(hnd);
    }

    return erroLinha;
  }

  /**
   * Checks values only: an empty map, or a key that was never put, yields false.
   */
  public static boolean hasParamsNull(Map<String, Object> params) {
    for (Map.Entry<String, Object> entry : params.entrySet()) {
      if (entry.getValue() == null) {
        return true;
      }
    }
    return false;
  }
}
