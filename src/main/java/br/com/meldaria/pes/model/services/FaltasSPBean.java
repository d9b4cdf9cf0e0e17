/*
 * Serves four absence ("faltas") requests, each reading a JSON body from the ServiceContext and
 * writing a JsonObject back into it. Every handler opens a JapeSession and a JDBC connection,
 * builds a FaltasHelper on that connection and hands it the parsed values. On any exception the
 * handler replaces the result with a FolhaReturnObject error object and marks the container
 * transaction rollback-only when `context` is set. The finally block closes the session if one was
 * opened and always sets the response, so callers get a reply even on failure. Inserts and deletes
 * are gated by the helper's closed-timesheet parameter and its folha check for the employee and
 * reference.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.helpers.FaltasHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import javax.ejb.SessionBean;

/**
 * The `context` field used for rollback in every handler is inherited, not declared in this class.
 */
public class FaltasSPBean extends BaseSPBean implements SessionBean {

  private static final long serialVersionUID = 1L;

  /**
   * Reads codEmp, codFunc and a nested "faltas" object whose referencia, tipReg and dtInicio drive
   * the checks. The whole "faltas" object is passed on to the contract check and the insert.
   */
  public void lancarFaltas(ServiceContext ctx) throws Exception {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    JsonObject result = new JsonObject();

    try {
      hnd = JapeSession.open();
      jdbc = DBUtils.openConnection();

      // Sent back as "podeLancarFaltas", so the client sees true only when the insert actually
      // ran.
      boolean faltaLancada = false;

      JsonObject requestBody = ctx.getJsonRequestBody();
      BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
      BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
      JsonObject faltas = JsonUtils.getJsonObject(requestBody, "faltas");

      Timestamp referencia = JsonUtils.getTimestamp(faltas, "referencia");
      BigDecimal tipReg = JsonUtils.getBigDecimal(faltas, "tipReg");
      Timestamp referenciaFalta = JsonUtils.getTimestamp(faltas, "dtInicio");

      FaltasHelper helper = new FaltasHelper(jdbc);
      // Derives the reference period from the absence start date, using the same helper call that
      // the delete handler uses on dataFalta.
      referenciaFalta = helper.getReferenciaFalta(jdbc, codEmp, referenciaFalta);
      // The derived reference overrides the one sent only for tipReg -1. With tipReg 2, or with
      // tipReg -1 when both references are equal, the request's referencia is kept for the folha
      // check and the insert.
      if (referencia.compareTo(referenciaFalta) != 0 && tipReg.compareTo(new BigDecimal(-1)) == 0) {
        referencia = referenciaFalta;
      }
      //Verifica se o parametro para lançamento de faltas com ponto fechado não está configurado
      boolean podeLancarFaltas = helper.verificaSePodeLancarFaltaPontoFechado();
      // When the closed-timesheet parameter does not allow launching, launching is still allowed
      // if the helper's folha check for this employee and reference returns false.
      if( !podeLancarFaltas ){
        podeLancarFaltas = !helper.verificaSeFolhasEstaoAbertas(codEmp, codFunc, referencia);
      }

      // Checked for every request, whatever the timesheet result, and both flags must be true to
      // insert.
      boolean dentroPeriodoAdmissao = helper.verificaFuncEmContrato(codEmp, codFunc, faltas);


      if (podeLancarFaltas&&dentroPeriodoAdmissao) {
        // The helper's returned object becomes the response body, and the flag is added to it
        // afterwards.
        result = helper.inserirFaltas(faltas, codEmp, codFunc, referencia);
        faltaLancada = true;
      }
      // If either check failed, the response is an otherwise empty object carrying only this
      // property set to false.
      result.addProperty("podeLancarFaltas", faltaLancada);
    } catch (Exception e) {
      // An error response carries no "podeLancarFaltas" property, so clients have to tell failure
      // apart from a refused launch.
      result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# lançar as faltas ou restituições de faltas do funcionário.", e);
      // Marking rollback-only undoes any partial insert made through the container transaction
      // before the exception.
      if (context != null) {
        context.setRollbackOnly();
      }
    } finally {
      if (hnd != null) {
        JapeSession.close(hnd);
      }
      // Set in finally so that both the success object and the error object reach the client.
      ctx.setJsonResponse(result);
    }
  }

  /**
   * Reads tipReg as an int and returns the helper's event details for it unchanged. The error
   * message points to the FPEVEFALTAD parameter as the usual cause of failure.
   */
  public void getEventosFalta(ServiceContext ctx) throws Exception {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    JsonObject result = null;

    try {
      hnd = JapeSession.open();
      jdbc = DBUtils.openConnection();

      int tipReg = JsonUtils.getInt(ctx.getJsonRequestBody(), "tipReg");

      FaltasHelper helper = new FaltasHelper(jdbc);
      result = helper.getDetalhesEventos(tipReg);

    } catch (Exception e) {
      result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os eventos de faltas. " +
        "Confira se o parâmetro #FPEVEFALTAD# está configurado corretamente.", e);
      if (context != null) {
        context.setRollbackOnly();
      }
    } finally {
      if (hnd != null) {
        JapeSession.close(hnd);
      }
      ctx.setJsonResponse(result);
    }
  }

  /**
   * Returns the employee's absences wrapped under the key "registros", so the response is an
   * object rather than the helper's bare value.
   */
  public void getFaltasFunc(ServiceContext ctx) throws Exception {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    JsonObject result = null;

    try {
      hnd = JapeSession.open();
      jdbc = DBUtils.openConnection();

      JsonObject requestBody = ctx.getJsonRequestBody();
      BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
      BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

      FaltasHelper helper = new FaltasHelper(jdbc);
      result = new JsonObject();
      result.add("registros", helper.getFaltasFunc(jdbc, codEmp, codFunc));
    } catch (Exception e) {
      result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# buscar as faltas do funcionário.", e);
      if (context != null) {
        context.setRollbackOnly();
      }
    } finally {
      if (hnd != null) {
        JapeSession.close(hnd);
      }
      ctx.setJsonResponse(result);
    }
  }

  /**
   * Deletes an employee's absence on a given date, but first refuses when a folha exists for the
   * derived reference and the closed-timesheet parameter is off.
   */
  public void deleteFaltaFuncioario(ServiceContext ctx) throws Exception {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    JsonObject result = null;

    try {
      hnd = JapeSession.open();
      jdbc = DBUtils.openConnection();

      JsonObject requestBody = ctx.getJsonRequestBody();
      BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
      BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
      // dataFalta must be a string in exactly the form "yyyy-MM-dd HH:mm:ss". A value without the
      // time part throws ParseException, which ends in the catch block.
      SimpleDateFormat format =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      Timestamp dataFalta = new Timestamp(format.parse(JsonUtils.getString(requestBody, "dataFalta")).getTime());


      FaltasHelper helper = new FaltasHelper(jdbc);
      if( dataFalta != null ){
        // The reference is derived from the absence date in the same way as in lancarFaltas, so
        // both handlers check the same period.
        Timestamp referencia = helper.getReferenciaFalta(jdbc, codEmp, dataFalta);
          boolean existeFolha = helper.verificaSeFolhasEstaoAbertas(codEmp, codFunc, referencia);
          boolean lancaComPontoFechado = helper.verificaSePodeLancarFaltaPontoFechado();

          // Blocks deletion only when the parameter disallows it and a folha exists. Either
          // condition false lets the delete proceed.
          if( !lancaComPontoFechado && existeFolha ){
            // Registered through SKError under code PES_E01304 and then caught below, so the
            // client receives it as the error object and the transaction is rolled back.
            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01304", new Exception("Existe folha calculada para o funcionário na referência, não é possível excluir."));
          }
      }
      // Runs only after the guard above has passed without throwing.
      helper.deleteFaltaByFuncionario(jdbc, codEmp, codFunc, dataFalta);
    } catch (Exception e) {
      result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# buscar as faltas do funcionário.", e);
      if (context != null) {
        context.setRollbackOnly();
      }
    } finally {
      if (hnd != null) {
        JapeSession.close(hnd);
      }
      ctx.setJsonResponse(result);
    }
  }
}
