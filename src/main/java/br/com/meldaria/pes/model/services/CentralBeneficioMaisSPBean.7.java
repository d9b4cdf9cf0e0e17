package br.com.meldaria.pes.model.services;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.JsonUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Service bean whose public methods each read the JSON request body from a ServiceContext and
 * always write a JSON response, either success or error.
 */
public class CentralBeneficioMaisSPBean extends BaseSPBean implements SessionBean {


  /*- VARIÁVEIS -*/

  private static SimpleDateFormat formatDhTimeZoneToJson = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
  protected SessionContext context;

  /*- MÉTODOS -*/

  public void getCalculo(ServiceContext ctx) throws Exception {
    JsonObject result = new JsonObject();
    try {
      JsonObject requestBody = ctx.getJsonRequestBody();
      BigDecimal codCbe = JsonUtils.getBigDecimal(requestBody, "codCbe");

      result = FolhaReturnObject.createSuccessReturnObject("calculo", this.getCalculo(codCbe));
    } catch (Exception e) {
      result = FolhaReturnObject.createExceptionReturnObject("#N\u00e3o foi poss\u00edvel# carregar as informa\u00e7\u00f5es do usu\u00e1rio.", e);
      // Errors are returned to the caller as a JSON error object and not rethrown. The transaction
      // is marked for rollback only when an EJB context has been set.
      if (this.context != null) this.context.setRollbackOnly();

    } finally {
      // The response is written in finally, so the caller gets either the success or the error
      // object.
      ctx.setJsonResponse(result);
    }
  }

  public void duplicar(ServiceContext ctx) throws Exception {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    JsonObject result = new JsonObject();
    try {
      hnd = JapeSession.open();

      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();

      JdbcWrapperFolha.openSession(jdbc);

      JsonObject requestBody = ctx.getJsonRequestBody();

      JsonArray registros = JsonUtils.getJsonArray(requestBody, "registros");
      String REFERENCIA = JsonUtils.getString(requestBody, "REFERENCIA");
      String DTVENC = JsonUtils.getString(requestBody, "DTVENC");

      Iterator<JsonElement> ite = registros.iterator();

      StringBuilder CODCBEs = new StringBuilder();
      boolean first = true;

      while (ite.hasNext()) {
        JsonObject reg = ite.next().getAsJsonObject();
        BigDecimal CODCBE = JsonUtils.getBigDecimal(reg, "CODCBE");

        // Builds a comma-separated list of codes: entries 10, 11 and 12 give "10,11,12".
        if (!first) CODCBEs.append(",");

        CODCBEs.append(CODCBE);
        first = false;
      }

      // duplicaRegistros opens and closes its own Jape session. Any exception it throws is turned
      // into the error response below.
      this.duplicaRegistros(CODCBEs.toString(), REFERENCIA, DTVENC);

    } catch (Exception e) {
      result = FolhaReturnObject.createExceptionReturnObject("#N\u00e3o foi poss\u00edvel# duplicar os registros selecionados.", e);
      if (this.context != null) this.context.setRollbackOnly();

    } finally {
      if (hnd != null) JapeSession.close(hnd);

      ctx.setJsonResponse(result);
    }
  }

  private void duplicaRegistros(String CODCBEs, String REFERENCIA, String DTVENC) throws Exception {
    NativeSql selectSql = null;
    NativeSql updateSql = null;
    ResultSet res = null;
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    try {
      hnd = JapeSession.open();

      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();

      JdbcWrapperFolha.openSession(jdbc);

      // This is the code of the first copy, and it is advanced locally after each insert.
      Integer CODCBE = this.getProximoCodCbe(jdbc);

      updateSql = new NativeSql(jdbc);
      // The same INSERT runs once per selected row, so its statement is reused.
      updateSql.setReuseStatements(true);

      updateSql.appendSql("INSERT INTO TFPCBE ");
      updateSql.appendSql("(CODCBE, CODBEN, REFERENCIA, VLRNOTA, VLRBEN, VLREMP, VLRFECHAMENTO, STATUS, DTVENC, NUMNOTA, DTINI, DTFIM) ");
      updateSql.appendSql("VALUES ");
      updateSql.appendSql("(:CODCBE, :CODBEN, :REFERENCIA, :VLRNOTA, :VLRBEN, :VLREMP, :VLRFECHAMENTO, :STATUS, :DTVENC, :NUMNOTA, :DTINI, :DTFIM)");

      selectSql = new NativeSql(jdbc);

      // Every column is read so that the insert below can copy the fields it needs from each
      // selected row.
      selectSql.appendSql("SELECT * FROM TFPCBE WHERE CODCBE IN (");
      selectSql.appendSql(CODCBEs);
      selectSql.appendSql(")");

      res = selectSql.executeQuery();

      while (res.next()) {
        // Only CODBEN, VLRNOTA and NUMNOTA are carried over from the source row. REFERENCIA and
        // DTVENC come from the request for every copy, the amounts restart at 0, STATUS restarts
        // as PE and the period dates are cleared.
        updateSql.setNamedParameter("CODCBE", CODCBE);
        updateSql.setNamedParameter("CODBEN", res.getBigDecimal("CODBEN"));
        updateSql.setNamedParameter("REFERENCIA", REFERENCIA);
        updateSql.setNamedParameter("VLRNOTA", res.getBigDecimal("VLRNOTA"));
        updateSql.setNamedParameter("VLRBEN", 0);
        updateSql.setNamedParameter("VLREMP", 0);
        updateSql.setNamedParameter("VLRFECHAMENTO", 0);
        updateSql.setNamedParameter("STATUS", "PE");
        updateSql.setNamedParameter("DTVENC", DTVENC);
        updateSql.setNamedParameter("NUMNOTA", res.getBigDecimal("NUMNOTA"));
        updateSql.setNamedParameter("DTINI", null);
        updateSql.setNamedParameter("DTFIM", null);

        updateSql.executeUpdate();
        // Each inserted copy takes the next consecutive code, starting from the value returned by
        // getProximoCodCbe. For example, if that value is 100 and three rows are selected, the
        // copies get 100, 101 and 102.
        CODCBE = CODCBE + 1;
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } finally {

      if (selectSql != null) {
        NativeSql.releaseResources(selectSql);
        selectSql = null;
      }

      if (updateSql != null) {
        NativeSql.releaseResources(updateSql);
        updateSql = null;
      }

      if (res != null) {
        res.close();
        res = null;
      }

      // The handle is closed directly here, without a null check, before the JDBC session is
      // ended.
      JapeSession.close(hnd);
      jdbc.closeSession();
    }
  }

  public void updateCalculo(ServiceContext ctx) throws Exception {
    JsonObject result = new JsonObject();
    try {
      JsonObject requestBody = ctx.getJsonRequestBody();
      JsonObject calculo = requestBody.getAsJsonObject("calculo");
      // isCreating tells updateOrCreateCalculo whether to insert a new calculation or change an
      // existing one. The code it returns is sent back as "codcbe".
      boolean isCreate = JsonUtils.getBoolean(requestBody, "isCreating");

      BigDecimal codcbe = this.updateOrCreateCalculo(calculo, isCreate);

      result = FolhaReturnObject.createSuccessReturnObject("codcbe", new JsonPrimitive(codcbe));
    } catch (Exception e) {
      result = FolhaReturnObject.createExceptionReturnObject("#N\u00e3o foi poss\u00edvel# carregar as informa\u00e7\u00f5es do usu\u00e1rio.", e);
      if (this.context != null) this.context.setRollbackOnly();

    } finally {
      ctx.setJsonResponse(result);
    }
  }

  public void updateBeneficiario(ServiceContext ctx) throws Exception {
    JsonObject result = new JsonObject();
    try {
      JsonObject requestBody = ctx.getJsonRequestBody();
      JsonObject beneficiario = requestBody.getAsJsonObject("beneficiario");

      this.updateBeneficiario(beneficiario);

      result = FolhaReturnObject.createSuccessReturnObject();
    } catch (Exception e) {
      result = FolhaReturnObject.createExceptionReturnObject("#N\u00e3o foi poss\u00edvel# carregar as informa\u00e7\u00f5es do usu\u00e1rio.", e);
      if (this.context != null) this.context.setRollbackOnly();

    } finally {
      ctx.setJsonResponse(result);
    }
  }

  public void getBeneficiarioCMV(ServiceContext ctx) throws Exception {
    JsonObject result = new JsonObject();
    try {
      JsonObject requestBody = ctx.getJsonRequestBody();
      BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
      BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
      BigDecimal codCbe = JsonUtils.getBigDecimal(requestBody, "codCbe");
      BigDecimal sequencia = JsonUtils.getBigDecimal(requestBody, "sequencia");

      result = FolhaReturnObject.createSuccessReturnObject("beneficiario", this.getBeneficiarioCMV(codEmp, codFunc, codCbe, sequencia));
    } catch (Exception e) {
      result = FolhaReturnObject.createExceptionReturnObject("#N\u00e3o foi poss\u00edvel# carregar as informa\u00e7\u00f5es do usu\u00e1rio.", e);
      if (this.context != null) this.context.setRollbackOnly();

    } finally {
      ctx.setJsonResponse(result);
    }
  }

  private JsonObject getBeneficiarioCMV(BigDecimal codEmp, BigDecimal codFunc, BigDecimal codCbe, BigDecimal sequencia) throws Exception {
    JapeSession.SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();

      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

      StringBuilder whereFinder = new StringBuilder();
      whereFinder.append("this.CODEMP = ? AND this.CODFUNC = ? AND this.CODCBE = ?");

      Object[] valuesWhereFinder = {codEmp, codFunc, codCbe};
      // A sequencia of zero drops the SEQUENCIA filter, so any row matching company, employee and
      // CODCBE may be returned. BigDecimal.equals also compares scale, so 0.00 does not count as
      // zero here and keeps the filter.
      if (!BigDecimal.ZERO.equals(sequencia)) {
        whereFinder.append(" AND this.SEQUENCIA = ?");
        valuesWhereFinder = new Object[]{codEmp, codFunc, codCbe, sequencia};
      }
      FinderWrapper finder = new FinderWrapper("Beneficiario", whereFinder.toString(), valuesWhereFinder);

      Collection<DynamicVO> collectionBeneficiarioVO = dwfFacade.findByDynamicFinderAsVO(finder);

      // An empty result is reported as error PES_E01329 and not as an empty object.
      if (collectionBeneficiarioVO.isEmpty()) {
        throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01329", new Exception("Benef\u00edciario n\u00e3o encontrado"));
      }

      // When several rows match, only the first one in the collection is returned.
      DynamicVO beneficiarioVO = collectionBeneficiarioVO.iterator().next();
      return FolhaUtils.convertVOasJSONObject(dwfFacade, "Beneficiario", beneficiarioVO);

    } catch (Exception e) {
      throw e;
    } finally {
      DBUtils.closeConnections(hnd);
    }
  }

  public void getBeneficiarioInfo(ServiceContext ctx) throws Exception {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    JsonObject result = new JsonObject();
    try {
      hnd = JapeSession.open();

      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();

      JdbcWrapperFolha.openSession(jdbc);

      JsonObject requestBody = ctx.getJsonRequestBody();
      BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
      BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

      // The object built by getBeneficiarioInfo becomes the whole response on success.
      result = this.getBeneficiarioInfo(jdbc, codEmp, codFunc);

    } catch (Exception e) {
      result = FolhaReturnObject.createExceptionReturnObject("#N\u00e3o foi poss\u00edvel# carregar as informa\u00e7\u00f5es do usu\u00e1rio.", e);
      if (this.context != null) this.context.setRollbackOnly();

    } finally {
      if (hnd != null) JapeSession.close(hnd);

      ctx.setJsonResponse(result);
    }
  }

  public void excluirRegistrosPendentes(ServiceContext ctx) throws Exception {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    NativeSql sql = null;
    NativeSql selectSql = null;
    ResultSet res = null;
    JsonObject result = new JsonObject();
    try {
      hnd = JapeSession.open();

      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();

      JdbcWrapperFolha.openSession(jdbc);

      JsonObject requestBody = ctx.getJsonRequestBody();
      JsonArray registros = JsonUtils.getJsonArray(requestBody, "registros");

      Iterator<JsonElement> ite = registros.iterator();

      StringBuilder CODCBEs = new StringBuilder();
      boolean first = true;

      while (ite.hasNext()) {
        JsonObject reg = ite.next().getAsJsonObject();
        BigDecimal CODCBE = JsonUtils.getBigDecimal(reg, "CODCBE");

        if (!first) CODCBEs.append(",");

        CODCBEs.append(CODCBE);
        first = false;
      }

      sql = new NativeSql(jdbc);
      sql.setReuseStatements(true);

      selectSql = new NativeSql(jdbc);
      selectSql.setReuseStatements(true);

      selectSql.appendSql("SELECT CODCBE FROM TFPCBE WHERE CODCBE IN (");
      selectSql.appendSql(CODCBEs.toString());
      // Only codes whose STATUS is PE are deleted. Any other code in the request is skipped
      // without an error.
      selectSql.appendSql(") AND STATUS = 'PE'");

      res = selectSql.executeQuery();

      while (res.next()) {
        BigDecimal CODCBE = res.getBigDecimal("CODCBE");

        sql.setNamedParameter("CODCBE", CODCBE);

        // One NativeSql runs two statements in turn, so its buffer is reset before each one. The
        // CODCBE parameter is set once and serves both.
        sql.resetSqlBuf();

        // The TFPCMV rows carrying this CODCBE are removed before the TFPCBE row itself, so no
        // TFPCMV row is left pointing at a deleted code.
        sql.appendSql("DELETE FROM TFPCMV WHERE CODCBE=:CODCBE");

        sql.executeUpdate();

        sql.resetSqlBuf();

        sql.appendSql("DELETE FROM TFPCBE WHERE CODCBE=:CODCBE");

        sql.executeUpdate();
      }

      result = FolhaReturnObject.createSuccessReturnObject();

    } catch (Exception e) {
      result = FolhaReturnObject.createExceptionReturnObject("#N\u00e3o foi poss\u00edvel# excluir os registros.", e);
      if (this.context != null) this.context.setRollbackOnly();

    } finally {
      // The session is closed and the response written before the statements and result set are
      // released.
      if (hnd != null) JapeSession.close(hnd);

      ctx.setJsonResponse(result);

      if (sql != null) {
        NativeSql.releaseResources(sql);
        sql = null;
      }

      if (selectSql != null) {
        NativeSql.releaseResources(selectSql);
        selectSql = null;
      }

      if (res != null) {
        res.close();
        res = null;
      }
    }
  }

  public void excluirBeneficiarios(ServiceContext ctx) throws Exception {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    NativeSql sql = null;
    JsonObject result = new JsonObject();
    try {
      hnd = JapeSession.open();

      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();

      JdbcWrapperFolha.openSession(jdbc);

      JsonObject requestBody = ctx.getJsonRequestBody();
      JsonArray registros = JsonUtils.getJsonArray(requestBody, "registros");

      Iterator<JsonElement> ite = registros.iterator();
      StringBuilder CODCMVs = new StringBuilder();
      boolean first = true;

      while (ite.hasNext()) {
        JsonObject reg = ite.next().getAsJsonObject();
        BigDecimal CODCMV = JsonUtils.getBigDecimal(reg, "CODCMV");

        if (!first) CODCMVs.append(",");

        CODCMVs.append(CODCMV);
        first = false;
      }
      sql = new NativeSql(jdbc);

      // Rows are removed by CODCMV alone, with no status check.
      sql.appendSql("DELETE FROM TFPCMV WHERE CODCMV IN (");
      sql.appendSql(CODCMVs.toString());
      sql.appendSql(")");

      sql.executeUpdate();

      result = FolhaReturnObject.createSuccessReturnObject();

    } catch (Exception e) {
      result = FolhaReturnObject.createExceptionReturnObject("#N\u00e3o foi poss\u00edvel# remover os benefici\u00e1rios.", e);
      if (this.context != null) this.context.setRollbackOnly();

    } finally {
      if (hnd != null) JapeSession.close(hnd);

      ctx.setJsonResponse(result);

      if (sql != null) {
        NativeSql.releaseResources(sql);
        sql = null;
      }
    }
  }

  public void lancaEventosCMV(ServiceContext ctx) throws Exception {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    NativeSql sql = null;
    JsonObject result = new JsonObject();
    try {
      hnd = JapeSession.open();

      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();

      JdbcWrapperFolha.openSession(jdbc);

      JsonObject requestBody = ctx.getJsonRequestBody();
      JsonArray registros = JsonUtils.getJsonArray(requestBody, "registros");
      BigDecimal CODEVENTOTIT = JsonUtils.getBigDecimal(requestBody, "CODEVENTOTIT");
      BigDecimal CODEVENTODEP = JsonUtils.getBigDecimal(requestBody, "CODEVENTODEP");

      Iterator<JsonElement> ite = registros.iterator();

      // One UPDATE is prepared and run once per entry, with parameters set again on each pass.
      sql = new NativeSql(jdbc);

      sql.appendSql("UPDATE TFPCMV SET CODEVENTO = :CODEVENTO, VLREXTRABEN = :VALOR WHERE CODCMV = :CODCMV");

      while (ite.hasNext()) {
        JsonObject reg = ite.next().getAsJsonObject();
        BigDecimal CODCMV = JsonUtils.getBigDecimal(reg, "CODCMV");
        BigDecimal VALOR = JsonUtils.getBigDecimal(reg, "VALOR");
        // Only the exact string "S" marks a dependent. A missing value or any other value is
        // treated as the titular holder.
        boolean ehDpd = "S".equals(JsonUtils.getString(reg, "DEPENDENTE"));

        sql.setNamedParameter("CODCMV", CODCMV);

        // compareTo ignores scale, so both 0 and 0.00 count as zero here.
        if (VALOR.compareTo(BigDecimal.ZERO) == 0) {
          sql.setNamedParameter("VALOR", null);

        } else {
          sql.setNamedParameter("VALOR", VALOR);
        }

        // A zero VALOR clears both the extra value and the event. Otherwise the event depends on
        // DEPENDENTE: "S" takes CODEVENTODEP and anything else takes CODEVENTOTIT.
        if (VALOR.compareTo(BigDecimal.ZERO) == 0) {
          sql.setNamedParameter("CODEVENTO", null);

        } else if (ehDpd) {
          sql.setNamedParameter("CODEVENTO", CODEVENTODEP);

        } else {
          sql.setNamedParameter("CODEVENTO", CODEVENTOTIT);
        }

        sql.executeUpdate();

      }

      result = FolhaReturnObject.createSuccessReturnObject();

    } catch (Exception e) {
      result = FolhaReturnObject.createExceptionReturnObject("#N\u00e3o foi poss\u00edvel# lan\u00e7ar os eventos.", e);
      if (this.context != null) this.context.setRollbackOnly();

    } finally {
      if (hnd != null) JapeSession.close(hnd);

      ctx.setJsonResponse(result);

      if (sql != null) {
        NativeSql.releaseResources(sql);
        sql = null;
      }
    }
  }

  /*- HELPERS -*/

  private String toJsonFromTimestamp(Timestamp date) throws Exception {
    return formatDhTimeZoneToJson.format(date);
  }

  protected void setupContext(ServiceContext ctx) throws Exception {
    SPBeanUtils.setupContext(ctx);
  }

  @Override
  protected void throwExceptionRollingBack(Throwable e) throws MGEModelException {
    SPBeanUtils.throwExceptionRollingBack(e, this.context);
  }

}
