package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;

import javax.ejb.SessionBean;

/**
 * Service bean for the TRCT field rules of a calculation rule (CODREGCALC) and the events flagged
 * as falta or DSR. Each method opens a JapeSession and a payroll JDBC session, writes its JSON
 * reply in finally, and on any exception marks the container transaction for rollback when a
 * context is present.
 */
public class RegrasCalculoSPBean extends BaseSPBean implements SessionBean {

    /**
     * Creates the mandatory items for the CODREGCALC in the request, then replies with the TRCT
     * list. The key here is upper-case "CODREGCALC", unlike getListaTrct, which reads
     * "codregcalc".
     */
    public void fixTRCT(ServiceContext ctx) throws Exception {
        
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject resultJson = new JsonObject();
        try{
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc =  dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
            // A missing "CODREGCALC" makes get return null and this line throws, which ends in the
            // exception reply and a rollback.
            BigDecimal CODREGCALC = requestBody.get("CODREGCALC").getAsBigDecimal();          
            
            
            // The mandatory items must be created before the list is read, so that the reply
            // already contains them.
            criaItemObrigatorio(CODREGCALC, jdbc);   
            
            resultJson = getListaTrct(jdbc, CODREGCALC, jsonInfo);
            
        }catch(Exception e){
            // The return here still runs finally, so this error object is what the caller
            // receives.
            resultJson = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# criar os campos obrigatórios do Governo", e);
            if (context != null) {context.setRollbackOnly();}
            return;
        }finally{
            JapeSession.close(hnd);
            // jdbc is still null if JapeSession.open or getJdbcWrapper threw, and this call would
            // then raise a NullPointerException from finally.
            jdbc.closeSession();
            ctx.setJsonResponse(resultJson);            
        }
        
    }
    
    
    
    /**
     * Same flow as fixTRCT, but it calls the criaItemObrigatorio overload with true and passes the
     * returned event codes on to getListaTrct.
     */
    public void atualizaCamposTRCT(ServiceContext ctx) throws Exception {
        
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject resultJson = new JsonObject();
        try{
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc =  dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
            BigDecimal CODREGCALC = requestBody.get("CODREGCALC").getAsBigDecimal();
            
            List<Integer> eventosEmFalta = criaItemObrigatorio(CODREGCALC, true, jdbc);   
            
            resultJson = getListaTrct(jdbc, CODREGCALC, jsonInfo, eventosEmFalta);
            
        }catch(Exception e){
            resultJson = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# criar os campos obrigatórios do Governo", e);
            if (context != null) {context.setRollbackOnly();}
            return;
        }finally{
            JapeSession.close(hnd);
            jdbc.closeSession();
            ctx.setJsonResponse(resultJson);            
        }
        
    }
    
    /**
     * Replies with the TRCT list for "codregcalc" (lower case) plus a needGovTrct flag. The flag
     * is added after the list so it sits in the same JSON object.
     */
    public void getListaTrct(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        try{
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc =  dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            
            JsonObject requestBody = ctx.getJsonRequestBody();   
            JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");           
            BigDecimal CODREGCALC = requestBody.get("codregcalc").getAsBigDecimal();
            
            result = getListaTrct(jdbc, CODREGCALC, jsonInfo);    
            
            // This property goes onto the object returned by getListaTrct, so the reply always has
            // the list and the flag together.
            result.addProperty("needGovTrct",  Boolean.valueOf(needGovTrct(jdbc, CODREGCALC)));  
            
        }catch(Exception e){
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar a lista de campos do TRCT", e);
            if (context != null) {context.setRollbackOnly();}
            return;
        }finally{
            JapeSession.close(hnd);
            jdbc.closeSession();
            ctx.setJsonResponse(result);            
        }
    }
    
    /**
     * Deletes one TRCT item by ID. If ID is absent the request does nothing and still replies with
     * an empty object.
     */
    public void deletaTrct(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject resultJson = new JsonObject();
        NativeSql sql = null;
        try{
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc =  dwfEntityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();            
            BigDecimal ID = JsonUtils.getBigDecimal(requestBody, "ID");

            if(ID != null){

                // The TFPTRCTSUB child rows are deleted before the TFPTRCT row with the same ID.
                // Running these in the other order would leave sub rows pointing at a removed
                // item.
                sql = new NativeSql(jdbc);
                sql.appendSql("DELETE FROM TFPTRCTSUB WHERE ID = :ID");
                sql.setNamedParameter("ID", ID);
                sql.executeUpdate();            
                // resetSqlBuf clears only the SQL text. The :ID parameter set above is reused by
                // the second DELETE.
                sql.resetSqlBuf();

                sql.appendSql("DELETE FROM TFPTRCT WHERE ID = :ID ");
                sql.executeUpdate();
            }           

        }catch(Exception e){
            resultJson = FolhaReturnObject.createExceptionReturnObject("#Erro ao excluir# item da *TRCT*", e);
            if (context != null) {context.setRollbackOnly();}
            return;
        }finally{
            ctx.setJsonResponse(resultJson);
            JapeSession.close(hnd);
            jdbc.closeSession();
            if (sql != null) {NativeSql.releaseResources(sql);sql = null;}
        }
    }

    /**
     * Lists the TFPEVE events, leaving out every CODEVENTO already in "list". The FolhaSqlProvider
     * wraps the query as a sub-select using jsonInfo, and it also supplies totalSize and
     * pksResult.
     */
    public void getListaEvento(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject returnJson = new JsonObject();
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            JsonArray result = new JsonArray();
            JsonObject resultJson;

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
            JsonArray listEvt = requestBody.getAsJsonArray("list");
            StringBuilder sqlBld = new StringBuilder();

            sqlBld.append("SELECT CODEVENTO, DESCREVENTO, UNIDADE, TIPEVENTO FROM TFPEVE");

            // With a null or empty list no WHERE clause is added, so every event is returned.
            if(listEvt != null && listEvt.size() > 0){
                String cods = "";
                for (JsonElement evt_json : listEvt) {
                    JsonObject evt = evt_json.getAsJsonObject();
                    // Codes are joined with commas. For example, 10 and 25 give "NOT IN (10,25)".
                    if(!cods.equals("")) cods += ",";
                    // only numeric codes go into the IN list
                    cods += evt.get("CODEVENTO").getAsBigDecimal().toPlainString();
                }
                // The codes are concatenated into the SQL rather than bound as parameters. A
                // non-numeric CODEVENTO fails at getAsBigDecimal before it ever reaches the text.
                sqlBld.append(" WHERE CODEVENTO NOT IN (" + cods + ")");
            }

            FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().setOracle(jdbc.isOracle()).build();
            sqlProvider.setSqlStatement(sqlBld.toString());

            sql = sqlProvider.getNativeSql(jdbc);
            res = sql.executeQuery();

            while (res.next()) {
                resultJson = new JsonObject();
                resultJson.addProperty("CODEVENTO", res.getBigDecimal("CODEVENTO"));
                resultJson.addProperty("DESCREVENTO", res.getString("DESCREVENTO"));
                resultJson.addProperty("UNIDADE", res.getString("UNIDADE"));
                resultJson.addProperty("TIPEVENTO", res.getBigDecimal("TIPEVENTO"));
                result.add(resultJson);
            }
            
            returnJson.add("listaEvento", result);
            
            if(sqlProvider != null){
                // totalSize is the provider's row count, which can differ from the number of rows
                // in listaEvento.
                returnJson.addProperty("totalSize", sqlProvider.getSqlRowCount());
                
                JsonObject pksResult = sqlProvider.getResultFromPks();
                
                if(pksResult != null){
                    returnJson.add("pksResult", pksResult);
                }
            }
            
        } catch (Exception e) {
            returnJson = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar a lista de eventos.", e);
            if (context != null) {context.setRollbackOnly();}
            return;
        } finally {
            JapeSession.close(hnd);
            ctx.setJsonResponse(returnJson);
            jdbc.closeSession();
            if (sql != null) {NativeSql.releaseResources(sql);sql = null;}
            if (res != null) { res.close(); res = null;}
        }
    }

    /**
     * For each event in "eventos", sets at most one of the flags EVENTOFALTA or EVENTODSR to 'S'
     * and clears the other. FALTA wins when both are true, and when neither is true both flags are
     * cleared.
     */
    public void atualizaEventoFaltaDsr(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject returnJson = new JsonObject();
        JsonArray eventos = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            JsonArray result = new JsonArray();

            JsonObject requestBody = ctx.getJsonRequestBody();
            eventos = (JsonArray) JsonUtils.getJsonElement(requestBody, "eventos");

            sql = new NativeSql(jdbc);
            Iterator<JsonElement> iterator = eventos.iterator();
            while (iterator.hasNext()) {
                JsonObject eventosUpdate = iterator.next().getAsJsonObject();
                String evt = JsonUtils.getString(eventosUpdate, "CODEVENTO");
                // Spaces are stripped and the code is parsed as an int. For example, " 1 2"
                // becomes 12. A non-numeric code throws, and the whole batch is rolled back.
                BigDecimal CODEVENTO = BigDecimal.valueOf(Integer.valueOf(evt.replace(" ", "")));
                Boolean FALTA = JsonUtils.getBoolean(eventosUpdate, "FALTA");
                Boolean DSR = JsonUtils.getBoolean(eventosUpdate, "DSR");
                // The parameter is set before resetSqlBuf. This ordering relies on resetSqlBuf
                // clearing only the SQL text, as it does in deletaTrct.
                sql.setNamedParameter("CODEVENTO", CODEVENTO);
                sql.resetSqlBuf();
                // FALTA and DSR are unboxed Booleans, so a missing key throws a
                // NullPointerException if JsonUtils.getBoolean returns null for it.
                if (FALTA) {
                    sql.appendSql("UPDATE TFPEVE SET EVENTOFALTA = 'S', EVENTODSR = NULL WHERE CODEVENTO = :CODEVENTO");
                } else if (DSR) {
                    sql.appendSql("UPDATE TFPEVE SET EVENTOFALTA = NULL, EVENTODSR = 'S' WHERE CODEVENTO = :CODEVENTO ");
                } else {
                    sql.appendSql("UPDATE TFPEVE SET EVENTOFALTA = NULL, EVENTODSR = NULL WHERE CODEVENTO = :CODEVENTO ");
                }
                sql.executeUpdate();
            }
            returnJson = FolhaReturnObject.createSuccessReturnObject();

        } catch (Exception e) {
            returnJson = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# salvar evento para falta ou DSR", e);
            if (context != null) {context.setRollbackOnly();}
            return;
        } finally {
            JapeSession.close(hnd);
            ctx.setJsonResponse(returnJson);
            jdbc.closeSession();
            
            if (sql != null) {NativeSql.releaseResources(sql);sql = null;}
            
            if (res != null) {res.close(); res = null;}
        }
    }

    /**
     * Returns every event that has either the falta flag or the DSR flag set, wrapped in a success
     * object under the key "eventos".
     */
    public void carregaEventosFaltaEDsr(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject resultJson = new JsonObject();
        JsonObject eventos = new JsonObject();
        JsonArray result = new JsonArray();
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT CODEVENTO, EVENTOFALTA, EVENTODSR FROM TFPEVE ");
            sql.appendSql("WHERE EVENTOFALTA IS NOT NULL OR EVENTODSR IS NOT NULL");
            res = sql.executeQuery();
            
            while (res.next()) {
                resultJson = new JsonObject();
                resultJson.addProperty("CODEVENTO", res.getBigDecimal("CODEVENTO"));
                resultJson.addProperty("EVENTOFALTA", res.getString("EVENTOFALTA"));
                resultJson.addProperty("EVENTODSR", res.getString("EVENTODSR"));
                result.add(resultJson);
            }
            
            eventos = FolhaReturnObject.createSuccessReturnObject("eventos", result);

        } catch (Exception e) {
            eventos = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar evento(s) para falta ou DSR", e);
            if (context != null) {context.setRollbackOnly();}
            return;
        } finally {
            JapeSession.close(hnd);
            ctx.setJsonResponse(eventos);
            jdbc.closeSession();

            if (sql != null) {NativeSql.releaseResources(sql);sql = null;}

            if (res != null) {res.close(); res = null;}
        }
    }

    /**
     * Adds one TRCT item for a codregcalc, with optional CODFILHO, PERCENTUAL and LISTA of events.
     * The item is rejected if an item with the same CODRESC, CODREGCALC and CODFILHO already
     * exists.
     */
    public void adicionarItemTrct(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject resultJson = new JsonObject();
        NativeSql sql = null;
        try{
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc =  dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject itemtrct = (JsonObject) JsonUtils.getJsonElement(requestBody, "itemtrct");
            BigDecimal CODREGCALC = JsonUtils.getBigDecimal(requestBody, "codregcalc");            

            String CODRESC =  JsonUtils.getString(itemtrct, "CODRESC");
            String DESCRICAORESC =  JsonUtils.getString(itemtrct, "DESCRICAORESC");
            String OBRIGATORIO =  JsonUtils.getString(itemtrct, "OBRIGATORIO");
            String TIPO =  JsonUtils.getString(itemtrct, "TIPO");

            BigDecimal CODFILHO = null;
            // An empty-string CODFILHO is treated the same as a missing one. PERCENTUAL below
            // follows the same rule.
            if(itemtrct.has("CODFILHO") && !JsonUtils.getString(itemtrct, "CODFILHO").equals("")){
                CODFILHO = JsonUtils.getBigDecimal(itemtrct, "CODFILHO");
            }                                                     

            BigDecimal PERCENTUAL = null;
            if(itemtrct.has("PERCENTUAL") && !JsonUtils.getString(itemtrct, "PERCENTUAL").equals("")){
                PERCENTUAL = JsonUtils.getBigDecimal(itemtrct, "PERCENTUAL");
            }

            JsonArray eventosLista = null;
            if(itemtrct.has("LISTA") && itemtrct.get("LISTA") != null && !itemtrct.get("LISTA").isJsonNull()){                
                eventosLista = JsonUtils.getJsonElement(itemtrct, "LISTA").getAsJsonArray();
            }            

            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT * FROM TFPTRCT WHERE CODRESC=:CODRESC AND CODREGCALC=:CODREGCALC");
            // Without CODFILHO the check matches any row with this CODRESC and CODREGCALC,
            // whatever its CODFILHO. So a parent item cannot be added once any subitem with that
            // code exists.
            if(CODFILHO != null){sql.appendSql(" AND CODFILHO=:CODFILHO"); sql.setNamedParameter("CODFILHO", CODFILHO);}
            
            sql.setNamedParameter("CODRESC", CODRESC);
            sql.setNamedParameter("CODREGCALC", CODREGCALC);
            ResultSet res = sql.executeQuery();
            
            if(res != null){
                // isBeforeFirst is true only when the result has at least one row. Any existing
                // row counts as a duplicate.
                if(res.isBeforeFirst()){
                    NativeSql.releaseResources(sql);
                    res.close();
                    sql = null; res = null;                   
                    String err = "Código ja existente. Item: " + CODRESC;
                    if(CODFILHO != null) err += ", Subitem: " + CODFILHO;                   
                    // The sql and res resources are released before throwing. The catch then
                    // returns the error, including this message, and rolls back.
                    throw (Exception) SKError.registry(TSLevel.ERROR,"PES_E00047",new Exception(err));
                }
                res.close();
                res = null;
            }

            sql.resetSqlBuf();
            sql.appendSql("INSERT INTO TFPTRCT (ID, CODRESC, DESCRICAORESC, OBRIGATORIO, TIPO, CODFILHO, CODREGCALC, PERCENTUAL)");
            sql.appendSql(" VALUES ");
            sql.appendSql("(:ID, :CODRESC, :DESCRICAORESC, :OBRIGATORIO, :TIPO, :CODFILHO, :CODREGCALC, :PERCENTUAL)");

            // The ID comes from FolhaUtils.getNextAvailableId, not from a sequence. The TFPTRCTSUB
            // rows below reuse the same ID to link back to this item.
            BigDecimal ID = FolhaUtils.getNextAvailableId(jdbc, "TFPTRCT", "ID");
            sql.setNamedParameter("ID", ID);
            sql.setNamedParameter("CODRESC", CODRESC);
            sql.setNamedParameter("DESCRICAORESC", DESCRICAORESC);
            sql.setNamedParameter("OBRIGATORIO", OBRIGATORIO);
            sql.setNamedParameter("TIPO", TIPO);
            sql.setNamedParameter("CODFILHO", CODFILHO);
            sql.setNamedParameter("CODREGCALC", CODREGCALC);
            sql.setNamedParameter("PERCENTUAL", PERCENTUAL);
            sql.executeUpdate();
            // The statement object is released here, but the sql reference is kept. If no LISTA
            // follows, finally releases the same object a second time.
            NativeSql.releaseResources(sql);

            if(eventosLista != null){                  
                sql = new NativeSql(jdbc);
                sql.appendSql("INSERT INTO TFPTRCTSUB (ID, CODEVENTO)");
                sql.appendSql(" VALUES ");
                sql.appendSql("(:ID, :CODEVENTO)");
                // One reused statement serves all sub rows. cleanParameters clears the previous
                // event's values before each insert.
                sql.setReuseStatements(true); 
                
                for(int i=0; i<eventosLista.size(); i++ ){
                    BigDecimal CODEVENTO = JsonUtils.getBigDecimal(eventosLista.get(i).getAsJsonObject(), "CODEVENTO");
                    sql.cleanParameters();
                    sql.setNamedParameter("ID", ID);
                    sql.setNamedParameter("CODEVENTO", CODEVENTO);
                    sql.executeUpdate();
                }             
            }           
                       
        }catch(Exception e){
            resultJson = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# adicionar novo campo TRCT. (" + e.getMessage() + ")", e);
            if (context != null) {context.setRollbackOnly();}
            return;
        }finally{            
            if(sql != null) {NativeSql.releaseResources(sql);}sql = null;
            ctx.setJsonResponse(resultJson);           
            JapeSession.close(hnd);
            jdbc.closeSession();            
        }
    }

}
