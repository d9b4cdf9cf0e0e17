/*
 * Serves the logged-in user's rows from TFPNOTIFIC. Each public method opens a JapeSession, gets a
 * JdbcWrapper from the DWF facade, prepares it with JdbcWrapperFolha.openSession and delegates to
 * a private helper of the same name. In finally it writes the success or exception JSON into the
 * ServiceContext and closes the session. Every query and the update filter on AuthenticationInfo's
 * current user ID. An unread row has a null DHALTER, and setNotificationAsRead fills that column
 * with the database clock.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

import javax.ejb.SessionBean;

public class NotificationsSPBean
  extends BaseSPBean
  implements SessionBean
{
  /**
   * Passes the jsonInfo member of the request body, whatever it holds, to the helper. The response
   * carries the notifics array the helper builds.
   */
  public void getNewNotifications(ServiceContext ctx)
    throws Exception
  {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    JsonObject result = new JsonObject();
    try
    {
      hnd = JapeSession.open();
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();
      JdbcWrapperFolha.openSession(jdbc);
      JsonObject jsonInfo = ctx.getJsonRequestBody().getAsJsonObject("jsonInfo");
      result = getNewNotifications(jdbc, jsonInfo);
    }
    catch (Exception e)
    {
      // The exception object replaces any partial result. The rollback flag is set only when the
      // inherited EJB context is present, but the error reaches the caller either way.
      result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as novas notificações.", e);
      if (context != null) {
        context.setRollbackOnly();
      }
    }
    finally
    {
      // Runs on the success and the failure path, so the caller always receives a response. The
      // session is closed only after the response is set.
      ctx.setJsonResponse(result);
      JapeSession.close(hnd);
    }
  }
  
  /**
   * Marks one notification as read by setting DHALTER. The target row must match the current user,
   * the requested ID and the exact DHINC timestamp, so rows of other users are never changed.
   */
  public void setNotificationAsRead(ServiceContext ctx)
    throws Exception
  {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    JsonObject result = new JsonObject();
    try
    {
      hnd = JapeSession.open();
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();
      JdbcWrapperFolha.openSession(jdbc);
      // An absent ID or DHINC makes get() return null. The resulting exception is caught below and
      // answered with success false.
      int id = ctx.getJsonRequestBody().get("ID").getAsInt();
      
      Timestamp dhInc = TimeUtils.buildTimestamp(ctx.getJsonRequestBody().get("DHINC").getAsString());
      
      NativeSql sql = new NativeSql(jdbc);
      // Oracle takes SYSDATE and other databases take GETDATE(). Either way the timestamp comes
      // from the database server, not the application.
      if (jdbc.isOracle()) {
        sql.appendSql("UPDATE TFPNOTIFIC SET DHALTER=SYSDATE WHERE CODUSU=:CODUSU AND ID=:ID AND DHINC = :DHINC ");
      } else {
        sql.appendSql("UPDATE TFPNOTIFIC SET DHALTER=GETDATE() WHERE CODUSU=:CODUSU AND ID=:ID AND DHINC = :DHINC ");
      }
      sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
      sql.setNamedParameter("ID", id);
      sql.setNamedParameter("DHINC", dhInc);
      // If no row matches, nothing is updated and the method still reports success.
      sql.executeUpdate();
      if (sql != null)
      {
        NativeSql.releaseResources(sql);
        sql = null;
      }
      result = FolhaReturnObject.createSuccessReturnObject();
      // Adds a plain boolean flag: true here, false in the catch block.
      result.addProperty("success", Boolean.valueOf(true));
    }
    catch (Exception e)
    {
      result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar a notificação.", e);
      result.addProperty("success", Boolean.valueOf(false));
      if (context != null) {
        context.setRollbackOnly();
      }
    }
    finally
    {
      ctx.setJsonResponse(result);
      JapeSession.close(hnd);
    }
  }
  
  /**
   * Answers with the success object carrying a hasNotific boolean computed by the private helper.
   */
  public void hasNewNotifications(ServiceContext ctx)
    throws Exception
  {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    JsonObject result = new JsonObject();
    try
    {
      hnd = JapeSession.open();
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();
      JdbcWrapperFolha.openSession(jdbc);
      result = FolhaReturnObject.createSuccessReturnObject("hasNotific", new JsonPrimitive(Boolean.valueOf(hasNewNotifications(jdbc))));
    }
    catch (Exception e)
    {
      result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as novas notificações.", e);
      if (context != null) {
        context.setRollbackOnly();
      }
    }
    finally
    {
      ctx.setJsonResponse(result);
      JapeSession.close(hnd);
    }
  }
  
  /**
   * The last property holds the newest notification. It is an empty object when the user has no
   * rows.
   */
  public void getLastNotification(ServiceContext ctx)
    throws Exception
  {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    JsonObject result = new JsonObject();
    try
    {
      hnd = JapeSession.open();
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();
      JdbcWrapperFolha.openSession(jdbc);
      result = FolhaReturnObject.createSuccessReturnObject("last", getLastNotification(jdbc));
    }
    catch (Exception e)
    {
      result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as novas notificações.", e);
      if (context != null) {
        context.setRollbackOnly();
      }
    }
    finally
    {
      ctx.setJsonResponse(result);
      JapeSession.close(hnd);
    }
  }
  
  /**
   * The base SELECT is wrapped by a FolhaSqlProvider built from jsonInfo, marked as a sub-select
   * and told the database flavour. The same provider is passed to createSuccessReturnObject along
   * with the list.
   */
  private JsonObject getNewNotifications(JdbcWrapper jdbc, JsonObject jsonInfo)
    throws Exception
  {
    JsonArray list = new JsonArray();
    StringBuilder query = new StringBuilder();
    ResultSet res = null;
    NativeSql sql = null;
    FolhaSqlProvider sqlProvider = null;
    try
    {
      sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().setOracle(jdbc.isOracle()).build();
      // There is no DHALTER condition, so read and unread rows are both returned.
      query.append("SELECT * FROM TFPNOTIFIC WHERE CODUSU=:CODUSU");
      // Ordering by DHINC and then ID is handed to the provider instead of written into the SQL
      // text.
      sqlProvider.setOrderCondition("DHINC, ID");
      sqlProvider.setSqlStatement(query.toString());
      sqlProvider.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
      sql = sqlProvider.getNativeSql(jdbc);
      res = sql.executeQuery();
      while (res.next())
      {
        JsonObject json = new JsonObject();
        
        // DHINC is sent as formatted text. setNotificationAsRead turns a DHINC string back into a
        // Timestamp with TimeUtils.buildTimestamp and requires exact equality, so a client echoing
        // this value relies on the two helpers agreeing.
        json.addProperty("DHINC", TimeUtils.formataDDMMYYYYHHMMSS(res.getTimestamp("DHINC")));
        json.addProperty("ID", Integer.valueOf(res.getInt("ID")));
        json.addProperty("TITLE", res.getString("TITLE"));
        json.addProperty("CONTEUDO", res.getString("CONTEUDO"));
        json.addProperty("RESOURCEID", res.getString("RESOURCEID"));
        
        // OP_LANCADOR holds JSON text and is embedded as a nested object. A stored JSON null
        // becomes a null member. Malformed text, or a value that is not an object, throws, and the
        // whole request returns the error object.
        String opl = res.getString("OP_LANCADOR");
        if (opl != null)
        {
          JsonElement element = new JsonParser().parse(res.getString("OP_LANCADOR"));
          if (element != null)
          {
            JsonObject lanc = (element != null) && (!element.isJsonNull()) ? element.getAsJsonObject() : null;
            json.add("OP_LANCADOR", lanc);
          }
        }
        list.add(json);
      }
      // Wraps the collected list under notifics. An empty result set gives an empty array, not an
      // error.
      JsonObject result = FolhaReturnObject.createSuccessReturnObject("notifics", list, sqlProvider);
      return result;
    }
    catch (Exception e)
    {
      // Rethrown unchanged so the public method's catch builds the error response and sets
      // rollback.
      throw e;
    }
    finally
    {
      // Closes the result set before releasing the statement, on every exit path.
      if (res != null)
      {
        res.close();
        res = null;
      }
      if (sql != null)
      {
        NativeSql.releaseResources(sql);
        sql = null;
      }
    }
  }
  
  /**
   * Counts the user's unread rows (DHALTER IS NULL) and returns true only for a count above zero.
   * For example, 3 unread rows give QTD 3 and true; 0 gives false.
   */
  private boolean hasNewNotifications(JdbcWrapper jdbc)
    throws Exception
  {
    ResultSet res = null;
    NativeSql sql = null;
    boolean result = false;
    try
    {
      sql = new NativeSql(jdbc);
      sql.appendSql("SELECT COUNT(1) AS QTD FROM TFPNOTIFIC WHERE CODUSU=:CODUSU AND DHALTER IS NULL");
      sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
      res = sql.executeQuery();
      if (res.next())
      {
        // Read as BigDecimal and compared with ZERO. A null count leaves the result false.
        BigDecimal qtd = res.getBigDecimal("QTD");
        if ((qtd != null) && (qtd.compareTo(BigDecimal.ZERO) > 0)) {
          result = true;
        }
      }
    }
    catch (Exception e)
    {
      throw e;
    }
    finally
    {
      if (res != null)
      {
        res.close();
        res = null;
      }
      if (sql != null)
      {
        NativeSql.releaseResources(sql);
        sql = null;
      }
    }
    return result;
  }
  
  /**
   * Reads only the first row of the sorted result, read or unread alike. Without a row, the empty
   * JsonObject created before the check is returned.
   */
  private JsonObject getLastNotification(JdbcWrapper jdbc)
    throws Exception
  {
    ResultSet res = null;
    NativeSql sql = null;
    try
    {
      sql = new NativeSql(jdbc);
      // DHINC DESC puts the newest first, and ties go to the lower ID. For example, two rows with
      // equal DHINC and IDs 4 and 9 yield ID 4.
      sql.appendSql("SELECT * FROM TFPNOTIFIC WHERE CODUSU=:CODUSU ORDER BY DHINC DESC, ID");
      sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
      res = sql.executeQuery();
      JsonObject json = new JsonObject();
      if (res.next())
      {
        json.addProperty("ID", Integer.valueOf(res.getInt("ID")));
        json.addProperty("DHINC", TimeUtils.formataDDMMYYYYHHMMSS(res.getTimestamp("DHINC")));
        json.addProperty("TITLE", res.getString("TITLE"));
        json.addProperty("CONTEUDO", res.getString("CONTEUDO"));
        json.addProperty("RESOURCEID", res.getString("RESOURCEID"));
        String opl = res.getString("OP_LANCADOR");
        if (opl != null)
        {
          JsonElement element = new JsonParser().parse(res.getString("OP_LANCADOR"));
          if (element != null)
          {
            JsonObject lanc = (element != null) && (!element.isJsonNull()) ? element.getAsJsonObject() : null;
            json.add("OP_LANCADOR", lanc);
          }
        }
      }
      return json;
    }
    catch (Exception e)
    {
      throw e;
    }
    finally
    {
      if (res != null)
      {
        res.close();
        res = null;
      }
      if (sql != null)
      {
        NativeSql.releaseResources(sql);
        sql = null;
      }
    }
  }
}
