/*
 * Updates the TFPVAL row for one CODEMP, CODLINHA and REFERENCIA with a new QTDDIAS and VALOR. It
 * then copies the same VALOR into TFPLIN.VLRTARIFA for that CODLINHA and stamps both with the
 * request's DTALTER. Both statements run on one JDBC session inside one JapeSession. A failure
 * writes an error response and marks rollback; success writes no response.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.text.SimpleDateFormat;

import javax.ejb.SessionBean;

public class NumerodeDiasUteisValesSPBean
  extends BaseSPBean
  implements SessionBean
{
  public void updateDiasUteisVales(ServiceContext ctx)
    throws Exception
  {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    NativeSql sqlTFPVAL = null;
    NativeSql sqlTFPLIN = null;
    try
    {
      hnd = JapeSession.open();
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();
      JdbcWrapperFolha.openSession(jdbc);
      
      JsonObject requestBody = ctx.getJsonRequestBody();
      int qtdDias = JsonUtils.getInt(requestBody, "QTDDIAS");
      double valor = JsonUtils.getDouble(requestBody, "VALOR");
      // DTALTER and REFERENCIA must both be text in yyyy-MM-dd HH:mm:ss. Any other layout makes
      // parse throw, which is answered with the error object.
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      Date dtAlter = new Date(format.parse(JsonUtils.getString(requestBody, "DTALTER")).getTime());
      BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
      BigDecimal codLinha = JsonUtils.getBigDecimal(requestBody, "CODLINHA");
      Date referencia = new Date(format.parse(JsonUtils.getString(requestBody, "REFERENCIA")).getTime());
      
      sqlTFPVAL = new NativeSql(jdbc);
      sqlTFPVAL.setReuseStatements(true);
      // Only the row matching all three of CODEMP, CODLINHA and REFERENCIA gets the new QTDDIAS,
      // VALOR and DTALTER.
      sqlTFPVAL.appendSql("UPDATE TFPVAL SET QTDDIAS = :QTDDIAS, VALOR = :VALOR, DTALTER = :DTALTER");
      sqlTFPVAL.appendSql(" WHERE CODEMP = :CODEMP AND CODLINHA = :CODLINHA AND REFERENCIA = :REFERENCIA");
      sqlTFPVAL.setNamedParameter("QTDDIAS", qtdDias);
      sqlTFPVAL.setNamedParameter("VALOR", valor);
      sqlTFPVAL.setNamedParameter("DTALTER", dtAlter);
      sqlTFPVAL.setNamedParameter("CODEMP", codEmp);
      sqlTFPVAL.setNamedParameter("CODLINHA", codLinha);
      sqlTFPVAL.setNamedParameter("REFERENCIA", referencia);
      sqlTFPVAL.executeUpdate();
      
      sqlTFPLIN = new NativeSql(jdbc);
      sqlTFPLIN.setReuseStatements(true);
      // Filtered by CODLINHA alone, so every TFPLIN row with that line gets VALOR as VLRTARIFA,
      // regardless of CODEMP or REFERENCIA.
      sqlTFPLIN.appendSql("UPDATE TFPLIN SET VLRTARIFA = :VLRTARIFA, DTALTER = :DTALTER");
      sqlTFPLIN.appendSql(" WHERE CODLINHA = :CODLINHA");
      sqlTFPLIN.setNamedParameter("VLRTARIFA", valor);
      sqlTFPLIN.setNamedParameter("DTALTER", dtAlter);
      sqlTFPLIN.setNamedParameter("CODLINHA", codLinha);
      sqlTFPLIN.executeUpdate();
    }
    catch (Exception e)
    {
      // Sets the response only on failure. The TFPVAL update may already have run, so rollback is
      // requested when the context exists.
      ctx.setJsonResponse(FolhaReturnObject.createExceptionReturnObject("#Erro# ao atualizar quantidade de dias úteis.", e));
      if (context != null) {
        context.setRollbackOnly();
      }
    }
    finally
    {
      // Cleanup runs on both paths. The JapeSession and the JDBC session are closed first, then
      // both statements are released.
      JapeSession.close(hnd);
      jdbc.closeSession();
      if (sqlTFPVAL != null)
      {
        NativeSql.releaseResources(sqlTFPVAL);
        sqlTFPVAL = null;
      }
      if (sqlTFPLIN != null)
      {
        NativeSql.releaseResources(sqlTFPLIN);
        sqlTFPLIN = null;
      }
    }
  }
}
