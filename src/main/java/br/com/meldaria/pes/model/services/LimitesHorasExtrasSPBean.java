/*
 * Serves JSON requests that read, save and delete overtime-limit settings kept at three levels:
 * headers (LimiteFaixaPonto) keyed by NULIMITEHR, compositions (ComposicaoFaixaPonto) under a
 * header keyed by NUCOMPHR, and bands (FaixaPonto) under a composition keyed by FAIXAHR and
 * SEQUENCIAL. Each public handler checks the body keys it needs, opens a JapeSession and a JDBC
 * session, works through the entity classes, and writes a FolhaReturnObject result to the
 * ServiceContext in its finally block. Deletes remove children before parents. Two popup queries
 * and two description lookups supply event and hour-table data for bands. The only shared state is
 * the two date formatters.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.domain.ponto.ComposicaoFaixaPonto;
import br.com.meldaria.pes.model.folha.domain.ponto.FaixaPonto;
import br.com.meldaria.pes.model.folha.domain.ponto.LimiteFaixaPonto;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.FolhaTimeUtils;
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
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionBean;

/**
 * Exceptions raised inside a handler's try do not propagate. The catch replaces result with an
 * exception return object carrying the message text shown, and asks for rollback through the
 * inherited context when one is set. The throws Exception clauses therefore concern only the calls
 * in each finally block.
 */
public class LimitesHorasExtrasSPBean extends BaseSPBean implements SessionBean {
    private static final long serialVersionUID = 1L;
    /**
     * These formatters belong to this bean, made for each call. FAIXAHR is shown as HH:mm, and
     * DHALTER as day/month/year with seconds.
     */
    private SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
    private SimpleDateFormat sdfDateTime = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    /**
     * Lists every stored header under the key Tabelas, one flat JSON object per LimiteFaixaPonto,
     * with no request keys needed.
     */
    public void getAll(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonArray arrayJson = new JsonArray();
        JsonObject result = new JsonObject();
        try {
            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            // The wrapper comes from the DWF facade inside the open JapeSession.
            // JdbcWrapperFolha.openSession opens its session before any NativeSql or entity query
            // uses it. The finally block closes the JDBC session first and the JapeSession after
            // it.
            JdbcWrapperFolha.openSession(jdbc);
            NativeSql sql = new NativeSql(jdbc);
            
            Map<String, Object> params = new HashMap<>();
            // The criteria :P=:P, with P bound to "1", compares the parameter with itself. It
            // holds for every row, so findByCriteria gets a non-empty where clause that filters
            // nothing.
            String where =":P=:P";
            params.put("P", "1");
            
            List<LimiteFaixaPonto> lista = new ArrayList<>();
            lista = LimiteFaixaPonto.findByCriteria(jdbc, where, params);
            for (LimiteFaixaPonto item : lista){
            	JsonObject itemJson = new JsonObject();
            	itemJson.addProperty("NULIMITEHR", (item.getNULIMITEHR()));
            	itemJson.addProperty("DESCRLIMITEHR", (item.getDESCRLIMITEHR()));
            	itemJson.addProperty("TIPOLIMITE", (item.getTIPOLIMITE()));
            	itemJson.addProperty("USAHORADIARIA", (item.getUSAHORADIARIA()));
            	itemJson.addProperty("USALIMITEMENSAL", (item.getUSALIMITEMENSAL()));
            	itemJson.addProperty("SOMAACRESCLIMITE", (item.getSOMAACRESCLIMITE()));
            	// Stored headers always go out with EHINCLUSAO false. insUpdLimiteHorasExtras
            	// reads this flag back, so a client that returns it unchanged when editing an
            	// existing header does not trigger the default composition that is created for new
            	// headers.
            	itemJson.addProperty("EHINCLUSAO", false);
            	arrayJson.add(itemJson);
            }

            // The success object is built only after the loop. An exception from the query or from
            // any getter skips it, and the catch returns the exception object, with none of the
            // rows already built.
            result = FolhaReturnObject.createSuccessReturnObject("Tabelas",arrayJson);
            NativeSql.releaseResources(sql);
        } catch (Exception e) {
        	result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as tabelas de limite de horas extra.", e);
        	if (this.context!=null){
                this.context.setRollbackOnly();
            }
        } finally {
            // setJsonResponse runs in finally, so the client receives either the success or the
            // exception object on every path, before both sessions are closed.
            ctx.setJsonResponse(result);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }    
    /**
     * Returns the compositions of one header, selected by the NULIMITEHR in the body, under the
     * key Composicoes.
     */
    public void getAllComposicao(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonArray arrayJson = new JsonArray();
        JsonObject result = new JsonObject();
        try {
        	JsonObject requestBody = ctx.getJsonRequestBody();
            // The key check runs before any session opens. A missing NULIMITEHR therefore costs no
            // database work and is reported as PES_E01194 through the catch.
            if (!requestBody.has("NULIMITEHR"))
                throw SKError.registry(TSLevel.ERROR, "PES_E01194", new Exception("NULIMITEHR não informado."));
            
            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            NativeSql sql = new NativeSql(jdbc);
            
            Map<String, Object> params = new HashMap<>();
            String where ="NULIMITEHR=:NULIMITEHR";
            params.put("NULIMITEHR", JsonUtils.getBigDecimal(requestBody, "NULIMITEHR"));
            
            List<ComposicaoFaixaPonto> lista = new ArrayList<>();
            lista = ComposicaoFaixaPonto.findByCriteria(jdbc, where, params);
            for (ComposicaoFaixaPonto item : lista){
            	JsonObject itemJson = new JsonObject();
            	itemJson.addProperty("NULIMITEHR", (item.getNULIMITEHR()));
            	itemJson.addProperty("DESCRCOMPHR", (item.getDESCRCOMPHR()));
            	itemJson.addProperty("NUCOMPHR", (item.getNUCOMPHR()));
            	itemJson.addProperty("EXTRA", (item.getEXTRA()));
            	itemJson.addProperty("EXCEDENTE", (item.getEXCEDENTE()));
            	itemJson.addProperty("DOMFER", (item.getDOMFER()));
            	itemJson.addProperty("EXTRANOT", (item.getEXTRANOT()));
            	itemJson.addProperty("EXCEDENTENOT", (item.getEXCEDENTENOT()));
            	itemJson.addProperty("DOMFERNOT", (item.getDOMFERNOT()));
            	itemJson.addProperty("CODUSU", (item.getCODUSU()));
            	// DHALTER is formatted row by row. If formatting throws for any row, the catch
            	// discards every composition built so far and returns only the exception object.
            	itemJson.addProperty("DHALTER", (sdfDateTime.format(item.getDHALTER())));
            	arrayJson.add(itemJson);
            }
            
            result = FolhaReturnObject.createSuccessReturnObject("Composicoes",arrayJson);
            NativeSql.releaseResources(sql);
        } catch (Exception e) {
        	result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar a composição do limite de horas extra.", e);
        	if (this.context!=null){
                this.context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(result);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }    
    /**
     * Returns the bands of one composition, matched on both NULIMITEHR and NUCOMPHR, under the key
     * Limites. Here FAIXAHR is always sent as HH:mm text whatever the header's TIPOLIMITE, unlike
     * in getAllComposicaoAndFaixas.
     */
    public void getAllFaixaLimite(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonArray arrayJson = new JsonArray();
        JsonObject result = new JsonObject();
        try {
        	JsonObject requestBody = ctx.getJsonRequestBody();
            // The outer test passes only when both keys are present. Inside it NULIMITEHR is
            // checked first, so a body missing both reports PES_E01196. The last throw is reached
            // only when NUCOMPHR alone is absent: a body holding just NULIMITEHR 3 gives
            // PES_E01195.
            if (!(requestBody.has("NULIMITEHR") && (requestBody.has("NUCOMPHR")))){     
            	if (!requestBody.has("NULIMITEHR"))
            		throw SKError.registry(TSLevel.ERROR, "PES_E01196", new Exception("NULIMITEHR não informado."));
                throw SKError.registry(TSLevel.ERROR, "PES_E01195", new Exception("NUCOMPHR não informado."));
            }
            
            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            NativeSql sql = new NativeSql(jdbc);
            
            Map<String, Object> params = new HashMap<>();
            String where = "NULIMITEHR=:NULIMITEHR AND NUCOMPHR=:NUCOMPHR";
            params.put("NULIMITEHR", JsonUtils.getBigDecimal(requestBody, "NULIMITEHR"));
            params.put("NUCOMPHR", JsonUtils.getBigDecimal(requestBody, "NUCOMPHR"));
            
            List<FaixaPonto> lista = new ArrayList<>();
            lista = FaixaPonto.findByCriteria(jdbc, where, params);
            for (FaixaPonto item : lista){
            	JsonObject itemJson = new JsonObject();
            	itemJson.addProperty("NULIMITEHR", item.getNULIMITEHR());
            	itemJson.addProperty("NUCOMPHR", (item.getNUCOMPHR()));
            	// The stored number passes through FolhaTimeUtils.bigDecimalToTimestamp before the
            	// HH:mm formatter, so the client sees clock text rather than the raw stored value.
            	itemJson.addProperty("FAIXAHR", (sdfTime.format(FolhaTimeUtils.bigDecimalToTimestamp(item.getFAIXAHR()))));
            	itemJson.addProperty("SEQUENCIAL", (item.getSEQUENCIAL()));
            	
            	itemJson.addProperty("CODEVENTO", (item.getCODEVENTO()));
            	// getDescrEvento runs its own query for each band on the same JDBC session, so a
            	// composition with n bands costs n extra lookups.
            	itemJson.addProperty("DESCREVENTO", (getDescrEvento(jdbc, item.getCODEVENTO())));
            	itemJson.addProperty("PERCACRESCBH", (item.getPERCACRESCBH()));
            	itemJson.addProperty("CODTABHORAS", (item.getCODTABHORAS()));
            	
            	itemJson.addProperty("ACIMAFX1", (item.getACIMAFX1()));
            	itemJson.addProperty("PERCACRESCFX1", (item.getPERCACRESCFX1()));
            	itemJson.addProperty("MOVFOLHAFX1", (item.getMOVFOLHAFX1()));
            	itemJson.addProperty("ACIMAFX2", (item.getACIMAFX2()));
            	itemJson.addProperty("PERCACRESCFX2", (item.getPERCACRESCFX2()));
        		itemJson.addProperty("MOVFOLHAFX2", (item.getMOVFOLHAFX2()));
        		itemJson.addProperty("AGRUPAMENTO", (item.getAGRUPAMENTO()));
            	itemJson.addProperty("CODUSU", (item.getCODUSU()));
            	// Bands carry their change time under the key DTALTER, while compositions use
            	// DHALTER. A client reading both lists must look for the two different names.
            	itemJson.addProperty("DTALTER", (sdfDateTime.format(item.getDHALTER())));
            	arrayJson.add(itemJson);
            }

            result = FolhaReturnObject.createSuccessReturnObject("Limites",arrayJson);
            NativeSql.releaseResources(sql);
        } catch (Exception e) {
        	result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os limites de horas extra.", e);
        	if (this.context!=null){
                this.context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(result);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }    
    /**
     * Returns a header's compositions, each with its bands nested under faixas, in one response.
     * TIPOLIMITE is taken from the body, not from the stored header, and only decides how each
     * band's FAIXAHR is shown.
     */
    public void getAllComposicaoAndFaixas(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonArray arrayJson = new JsonArray();
        JsonArray arrayFaixa = new JsonArray();
        JsonObject result = new JsonObject();
        try {
        	JsonObject requestBody = ctx.getJsonRequestBody();
            // A missing NULIMITEHR or TIPOLIMITE gives PES_E01197. The message names both keys
            // because this single test does not tell which one was absent.
            if (!requestBody.has("NULIMITEHR")||!requestBody.has("TIPOLIMITE"))
                throw SKError.registry(TSLevel.ERROR, "PES_E01197", new Exception("NULIMITEHR ou TIPOLIMITE não informado."));
            
            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            NativeSql sql = new NativeSql(jdbc);
            
            Map<String, Object> params = new HashMap<>();
            String where ="NULIMITEHR=:NULIMITEHR";
            params.put("NULIMITEHR", JsonUtils.getBigDecimal(requestBody, "NULIMITEHR"));
            
            List<ComposicaoFaixaPonto> lista = new ArrayList<>();
            lista = ComposicaoFaixaPonto.findByCriteria(jdbc, where, params);
            // tipoLimite is read once, before the loop, and applies to every composition and band
            // in the response.
            BigDecimal tipoLimite = JsonUtils.getBigDecimal(requestBody, "TIPOLIMITE");
            for (ComposicaoFaixaPonto item : lista){
            	JsonObject itemJson = new JsonObject();
            	itemJson.addProperty("NULIMITEHR", (item.getNULIMITEHR()));
            	itemJson.addProperty("DESCRCOMPHR", (item.getDESCRCOMPHR()));
            	itemJson.addProperty("NUCOMPHR", (item.getNUCOMPHR()));
            	itemJson.addProperty("EXTRA", (item.getEXTRA()));
            	itemJson.addProperty("EXCEDENTE", (item.getEXCEDENTE()));
            	itemJson.addProperty("DOMFER", (item.getDOMFER()));
            	itemJson.addProperty("EXTRANOT", (item.getEXTRANOT()));
            	itemJson.addProperty("EXCEDENTENOT", (item.getEXCEDENTENOT()));
            	itemJson.addProperty("DOMFERNOT", (item.getDOMFERNOT()));
            	itemJson.addProperty("CODUSU", (item.getCODUSU()));
            	itemJson.addProperty("DHALTER", (sdfDateTime.format(item.getDHALTER())));
            	itemJson.addProperty("EDICAOFAIXAS", false);
            	arrayJson.add(itemJson);
            	
            	//Lista as faixas e coloca no faixa de cada uma
            	Map<String, Object> paramsFaixa = new HashMap<>();
                // The band query binds the composition entity's own keys, not the request values,
                // so each inner lookup matches exactly the composition being built.
                String whereFaixa = "NULIMITEHR=:NULIMITEHR AND NUCOMPHR=:NUCOMPHR";
                paramsFaixa.put("NULIMITEHR", item.getNULIMITEHR());
                paramsFaixa.put("NUCOMPHR", item.getNUCOMPHR());
                
                List<FaixaPonto> listaFaixa = new ArrayList<>();
                listaFaixa = FaixaPonto.findByCriteria(jdbc, whereFaixa, paramsFaixa); 
    			// A new array is made for each composition because itemJson.add attaches the array
    			// object itself. If one array were reused, every composition would share it and
    			// show the bands of all of them.
    			arrayFaixa = new JsonArray();
            	for (FaixaPonto itemFaixa : listaFaixa){
                	JsonObject itemJsonFaixa = new JsonObject();
                	itemJsonFaixa.addProperty("NULIMITEHR", itemFaixa.getNULIMITEHR());
                	itemJsonFaixa.addProperty("NUCOMPHR", (itemFaixa.getNUCOMPHR()));
                	// BigDecimal.equals also compares scale, so a TIPOLIMITE of 1.0 is not equal
                	// to ONE and takes the raw-number branch. With type 1, FAIXAHR becomes HH:mm
                	// text. For any other type it stays the stored number.
                	if (tipoLimite.equals(BigDecimal.ONE)) {
                		itemJsonFaixa.addProperty("FAIXAHR", (sdfTime.format(FolhaTimeUtils.bigDecimalToTimestamp(itemFaixa.getFAIXAHR()))));
                		// FAIXAHR_ANTIGA always carries the unformatted stored number.
                		// insUpdLimites reads it back and passes it to the FaixaPonto constructor,
                		// so the entity receives both the edited FAIXAHR and the value the band
                		// was stored under.
                		itemJsonFaixa.addProperty("FAIXAHR_ANTIGA", (itemFaixa.getFAIXAHR()));
                	}else {
                		itemJsonFaixa.addProperty("FAIXAHR", (itemFaixa.getFAIXAHR()));
                		itemJsonFaixa.addProperty("FAIXAHR_ANTIGA", (itemFaixa.getFAIXAHR()));
                	}
                	itemJsonFaixa.addProperty("SEQUENCIAL", (itemFaixa.getSEQUENCIAL()));
                	
                	itemJsonFaixa.addProperty("CODEVENTO", (itemFaixa.getCODEVENTO()));
                	itemJsonFaixa.addProperty("DESCREVENTO", (getDescrEvento(jdbc, itemFaixa.getCODEVENTO())));
                	itemJsonFaixa.addProperty("PERCACRESCBH", (itemFaixa.getPERCACRESCBH()));
                	
                	itemJsonFaixa.addProperty("ACIMAFX1", (itemFaixa.getACIMAFX1()));
                	itemJsonFaixa.addProperty("PERCACRESCFX1", (itemFaixa.getPERCACRESCFX1()));
                	itemJsonFaixa.addProperty("MOVFOLHAFX1", (itemFaixa.getMOVFOLHAFX1()));
                	itemJsonFaixa.addProperty("ACIMAFX2", (itemFaixa.getACIMAFX2()));
                	itemJsonFaixa.addProperty("PERCACRESCFX2", (itemFaixa.getPERCACRESCFX2()));
            		itemJsonFaixa.addProperty("MOVFOLHAFX2", (itemFaixa.getMOVFOLHAFX2()));
            		itemJsonFaixa.addProperty("AGRUPAMENTO", (itemFaixa.getAGRUPAMENTO()));
                	itemJsonFaixa.addProperty("CODUSU", (itemFaixa.getCODUSU()));
                	itemJsonFaixa.addProperty("DTALTER", (sdfDateTime.format(itemFaixa.getDHALTER())));
                	// INCLUSAOFAIXA false marks a band that already exists. insUpdLimites saves a
                	// band as an insert only when this flag comes back true.
                	itemJsonFaixa.addProperty("INCLUSAOFAIXA", false);
                	//tabela de horas
                	itemJsonFaixa.addProperty("CODTABHORAS", (itemFaixa.getCODTABHORAS()));
                	// CODTABHORAS holds a header number. getDescrTabHoras looks it up as
                	// NULIMITEHR in TFPHLM, which matches the popup that lists headers as
                	// CODTABHORAS. A null code gets an empty description and no lookup.
                	if (itemFaixa.getCODTABHORAS()!=null)
                		itemJsonFaixa.addProperty("DESCRTABHORAS", (getDescrTabHoras(jdbc, itemFaixa.getCODTABHORAS())));
                	else
                		itemJsonFaixa.addProperty("DESCRTABHORAS", "");
                	
                	//FIM tabela de horas
                	itemJson.addProperty("EDICAOFAIXAS", false);
                	arrayFaixa.add(itemJsonFaixa);
            	}
            	// The bands array is attached after the inner loop. A composition with no bands
            	// gets an empty faixas array, not a missing key.
            	itemJson.add("faixas", arrayFaixa);
            }
            
            result = FolhaReturnObject.createSuccessReturnObject("Composicoes",arrayJson);
            NativeSql.releaseResources(sql);
        } catch (Exception e) {
        	result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar a composição do limite de horas extra.", e);
        	if (this.context!=null){
                this.context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(result);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }        
    /**
     * Feeds the event popup. The body's jsonInfo object is passed unchanged to
     * getEventosParaPopup. That helper catches its own query failures and returns them as an
     * exception object, so those failures reach the client without a rollback request. This catch
     * only sees errors from opening the sessions or reading the body.
     */
    public void getEventos(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject json = new JsonObject();
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            
            JsonObject requestBody = ctx.getJsonRequestBody();
            // Gson's getAsJsonObject yields null when jsonInfo is absent, and that null is passed
            // on to the SQL provider builder.
            JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
            
            json = getEventosParaPopup(jsonInfo, jdbc);
        } catch (Exception e) {
        	json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar os eventos", e);
        	if (this.context!=null){
                this.context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(json);
            jdbc.closeSession();
            JapeSession.close(hnd);
        }
    } 
    /**
     * Same flow as getEventos, but for the hour-table popup. jsonInfo is passed to
     * getTabelasHorasParaPopup, which returns its own exception object on query failure.
     */
    public void getTabelasHoras(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject json = new JsonObject();
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
            
            json = getTabelasHorasParaPopup(jsonInfo, jdbc);
        } catch (Exception e) {
        	json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar as tabelas de horas", e);
        	if (this.context!=null){
                this.context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(json);
            jdbc.closeSession();
            JapeSession.close(hnd);
        }
    } 
    /**
     * Deletes one header together with everything under it. Rows are removed bottom-up: for each
     * composition, its bands and then the composition itself, and the header last, so no band or
     * composition is left under a removed parent.
     */
    public void delLimiteHorasExtras(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            if (!requestBody.has("NULIMITEHR"))
                throw SKError.registry(TSLevel.ERROR, "PES_E01199", new Exception("NULIMITEHR não informado."));

            hnd = JapeSession.open(); 
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            BigDecimal nuLimiteHR = JsonUtils.getBigDecimal(requestBody, "NULIMITEHR");

            // The header must exist before anything is deleted. If findByPK returns null,
            // PES_E01198 is raised with the number in its message, and no row is touched.
            LimiteFaixaPonto hlm = LimiteFaixaPonto.findByPK(jdbc, nuLimiteHR);
            if (hlm == null)
                throw SKError.registry(TSLevel.ERROR, "PES_E01198", new Exception("Registro [NULIMITEHR: "+nuLimiteHR+"]"+" não encontrado."));
            
            NativeSql sql = new NativeSql(jdbc);
            
            String where = "NULIMITEHR=:NULIMITEHR";
            Map<String, Object> params = new HashMap<>();
            params.put("NULIMITEHR", hlm.getNULIMITEHR());
            
            List<ComposicaoFaixaPonto> cp = ComposicaoFaixaPonto.findByCriteria(jdbc, where, params);
            // An empty composition list skips the loop and goes straight to deleting the header.
            if (cp!=null) {
            	for (ComposicaoFaixaPonto c : cp) {
                	where = "NULIMITEHR=:NULIMITEHR AND NUCOMPHR=:NUCOMPHR";
                	params.clear();
                	params.put("NULIMITEHR", c.getNULIMITEHR());
                	params.put("NUCOMPHR", c.getNUCOMPHR());
                	// One criteria serves both deletes because both tables carry NULIMITEHR and
                	// NUCOMPHR. It first removes every band of this composition, then the
                	// composition row.
                	FaixaPonto.deleteByCriteria(jdbc, where, params); 
                	ComposicaoFaixaPonto.deleteByCriteria(jdbc, where, params);
                }
            }
            where = "NULIMITEHR=:NULIMITEHR";
        	params.clear();
        	params.put("NULIMITEHR", nuLimiteHR);
            // deleteByPK on the loaded entity removes the header once its children are gone. A
            // failure at any point in the cascade reaches the catch, which marks the container
            // transaction rollback-only.
            hlm.deleteByPK(jdbc);
            
            result = FolhaReturnObject.createSuccessReturnObject();
            NativeSql.releaseResources(sql);
        } catch (Exception e) {
        	result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# Excluir o registro.", e);
        	if (this.context!=null){
                this.context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(result);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }
    /**
     * Deletes one composition and its bands, in the same child-first order as
     * delLimiteHorasExtras.
     */
    public void delComposicao(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            // Keys are checked in the order NULIMITEHR, then NUCOMPHR. A body missing both gets
            // PES_E01202, and PES_E01201 means that only NUCOMPHR was absent.
            if (!(requestBody.has("NULIMITEHR") && requestBody.has("NUCOMPHR"))){
            	if (!requestBody.has("NULIMITEHR"))
            		throw SKError.registry(TSLevel.ERROR, "PES_E01202", new Exception("NULIMITEHR não informado."));
                throw SKError.registry(TSLevel.ERROR, "PES_E01201", new Exception("NUCOMPHR não informado."));
            }
            
            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            BigDecimal nuLimiteHR = JsonUtils.getBigDecimal(requestBody, "NULIMITEHR");
            BigDecimal nuCompHR = JsonUtils.getBigDecimal(requestBody, "NUCOMPHR");
            // The composition is looked up by its two-part key. If none is found, PES_E01200 is
            // raised before any band is deleted.
            ComposicaoFaixaPonto cp = ComposicaoFaixaPonto.findByPK(jdbc, nuLimiteHR, nuCompHR);
            if (cp == null)
                throw SKError.registry(TSLevel.ERROR, "PES_E01200", new Exception("Registro [NULIMITEHR: "+nuLimiteHR+" | NUCOMPHR: "+nuCompHR+"]"+" não encontrado."));
            
            NativeSql sql = new NativeSql(jdbc);
                       
        	String where = "NULIMITEHR=:NULIMITEHR AND NUCOMPHR=:NUCOMPHR";
        	Map<String, Object> params = new HashMap<>();
        	params.put("NULIMITEHR", nuLimiteHR);
        	params.put("NUCOMPHR", nuCompHR);
        	
        	// Every band matching both keys is deleted before the composition row itself.
        	FaixaPonto.deleteByCriteria(jdbc, where, params); 
            cp.deleteByPK(jdbc);
            
            result = FolhaReturnObject.createSuccessReturnObject();
            NativeSql.releaseResources(sql);
        } catch (Exception e) {
        	result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# Excluir o registro.", e);
        	if (this.context!=null){
                this.context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(result);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Deletes a single band identified by all four key parts: NULIMITEHR, NUCOMPHR, FAIXAHR and
     * SEQUENCIAL.
     */
    public void delLimite(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            // Missing keys are reported in the order NULIMITEHR, NUCOMPHR, FAIXAHR, SEQUENCIAL. A
            // body lacking both FAIXAHR and SEQUENCIAL gets PES_E01205. The final throw,
            // PES_E01204, is reached only when SEQUENCIAL alone is absent.
            if (!(requestBody.has("NULIMITEHR") && requestBody.has("NUCOMPHR") && requestBody.has("FAIXAHR") && requestBody.has("SEQUENCIAL"))){
            	if (!requestBody.has("NULIMITEHR"))
            		throw SKError.registry(TSLevel.ERROR, "PES_E01207", new Exception("NULIMITEHR não informado."));
            	if (!requestBody.has("NUCOMPHR"))
            		throw SKError.registry(TSLevel.ERROR, "PES_E01206", new Exception("NUCOMPHR não informado."));
            	if (!requestBody.has("FAIXAHR"))
            		throw SKError.registry(TSLevel.ERROR, "PES_E01205", new Exception("FAIXAHR não informado."));
                throw SKError.registry(TSLevel.ERROR, "PES_E01204", new Exception("SEQUENCIAL não informado."));
            }
            
            hnd = JapeSession.open(); 
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            BigDecimal nuLimiteHR = JsonUtils.getBigDecimal(requestBody, "NULIMITEHR");
            BigDecimal nuCompHR = JsonUtils.getBigDecimal(requestBody, "NUCOMPHR");
            // FAIXAHR may arrive as the HH:mm text that getAllFaixaLimite sends. Every colon is
            // removed and the remaining digits are parsed: "08:30" becomes "0830" and then 830.
            // Any other non-digit character makes the BigDecimal constructor throw
            // NumberFormatException, which the catch reports.
            String fxString = JsonUtils.getString(requestBody, "FAIXAHR");
            fxString = fxString.replace(":", "");
            BigDecimal faixa = new BigDecimal(fxString);
            BigDecimal sequencial = JsonUtils.getBigDecimal(requestBody, "SEQUENCIAL");
           
            FaixaPonto fp = FaixaPonto.findByPK(jdbc, nuLimiteHR, nuCompHR, faixa, sequencial);
            // If no band exists under the full four-part key, PES_E01203 is raised with all four
            // values in the message.
            if (fp == null)
                throw SKError.registry(TSLevel.ERROR, "PES_E01203", new Exception("Registro [NULIMITEHR: "+nuLimiteHR+" | NUCOMPHR:"+nuCompHR+" | FAIXAHR: "+faixa+" | SEQUENCIAL: "+sequencial+"]"+" não encontrado."));

            NativeSql sql = new NativeSql(jdbc);
            
            fp.deleteByPK(jdbc);
            
            result = FolhaReturnObject.createSuccessReturnObject();
            NativeSql.releaseResources(sql);
        } catch (Exception e) {
        	result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# Excluir o registro.", e);
        	if (this.context!=null){
                this.context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(result);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Saves one band from a flat body, inserting or updating through saveOrUpdate. The four key
     * parts and AGRUPAMENTO are required.
     */
    public void insUpdLimite(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            // Keys are checked in the order NULIMITEHR, NUCOMPHR, FAIXAHR, SEQUENCIAL. The final
            // throw, PES_E01208, means that only AGRUPAMENTO was absent.
            if (!requestBody.has("NULIMITEHR") || !requestBody.has("NUCOMPHR") || !requestBody.has("FAIXAHR") || !requestBody.has("SEQUENCIAL") || !requestBody.has("AGRUPAMENTO")){
            	if (!requestBody.has("NULIMITEHR"))
            		throw SKError.registry(TSLevel.ERROR, "PES_E01212", new Exception("NULIMITEHR não informado."));
            	if (!requestBody.has("NUCOMPHR"))
            		throw SKError.registry(TSLevel.ERROR, "PES_E01211", new Exception("NUCOMPHR não informado."));
            	if (!requestBody.has("FAIXAHR"))
            		throw SKError.registry(TSLevel.ERROR, "PES_E01210", new Exception("FAIXAHR não informado."));
            	if (!requestBody.has("SEQUENCIAL"))
            		throw SKError.registry(TSLevel.ERROR, "PES_E01209", new Exception("SEQUENCIAL não informado."));
                throw SKError.registry(TSLevel.ERROR, "PES_E01208", new Exception("AGRUPAMENTO não informado."));
            }

            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            BigDecimal nuLimiteHR = JsonUtils.getBigDecimal(requestBody, "NULIMITEHR");
            BigDecimal nuCompHR = JsonUtils.getBigDecimal(requestBody, "NUCOMPHR");
            // FAIXAHR gets no colon removal here, unlike in delLimite and insUpdLimites, so HH:mm
            // text is not converted before getBigDecimal reads it.
            BigDecimal faixa = JsonUtils.getBigDecimal(requestBody, "FAIXAHR");
            BigDecimal sequencial = JsonUtils.getBigDecimal(requestBody, "SEQUENCIAL");
           
            // The entity starts with only its four key parts. Each optional field below is set
            // only when the body holds that key, so an omitted key leaves its field unset on the
            // entity handed to saveOrUpdate.
            FaixaPonto fp = new FaixaPonto(nuLimiteHR, nuCompHR, faixa, sequencial);
            
            NativeSql sql = new NativeSql(jdbc);
            
            if (requestBody.has("CODEVENTO"))
                fp.setCODEVENTO(JsonUtils.getBigDecimal(requestBody, "CODEVENTO"));
            if (requestBody.has("PERCACRESCBH"))
                fp.setPERCACRESCBH(JsonUtils.getBigDecimal(requestBody, "PERCACRESCBH"));
            if (requestBody.has("CODTABHORAS"))
                fp.setCODTABHORAS(JsonUtils.getBigDecimal(requestBody, "CODTABHORAS"));
            if (requestBody.has("ACIMAFX1"))
            	fp.setACIMAFX1(JsonUtils.getBigDecimal(requestBody, "ACIMAFX1"));
            if (requestBody.has("PERCACRESCFX1"))
            	fp.setPERCACRESCFX1(JsonUtils.getBigDecimal(requestBody, "PERCACRESCFX1"));
            if (requestBody.has("MOVFOLHAFX1"))
            	fp.setMOVFOLHAFX1(JsonUtils.getString(requestBody, "MOVFOLHAFX1"));
            if (requestBody.has("ACIMAFX2"))
            	fp.setACIMAFX2(JsonUtils.getBigDecimal(requestBody, "ACIMAFX2"));
            if (requestBody.has("PERCACRESCFX2"))
            	fp.setPERCACRESCFX2(JsonUtils.getBigDecimal(requestBody, "PERCACRESCFX2"));
            if (requestBody.has("MOVFOLHAFX2"))
            	fp.setMOVFOLHAFX2(JsonUtils.getString(requestBody, "MOVFOLHAFX2"));
            // AGRUPAMENTO is already required by the check above, so this test always passes here.
            if (requestBody.has("AGRUPAMENTO"))
            	fp.setAGRUPAMENTO(JsonUtils.getBigDecimal(requestBody, "AGRUPAMENTO"));
            
          fp.saveOrUpdate(jdbc);
            
            result = FolhaReturnObject.createSuccessReturnObject();
            NativeSql.releaseResources(sql);
        } catch (Exception e) {
        	result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# Incluir o registro.", e);
        	if (this.context!=null){
                this.context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(result);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Saves a batch of bands sent in the FAIXAS array, handling each band on its own. A band with
     * a missing key, or one whose save fails, adds an entry to erros, and the loop moves on to the
     * next band.
     */
    public void insUpdLimites(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        // ehInsert is declared outside the loop. It is reset at the start of each band and set
        // only when that band is marked INCLUSAOFAIXA true.
        boolean ehInsert = false;
        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            if (!requestBody.has("FAIXAS"))
                throw SKError.registry(TSLevel.ERROR, "PES_E01213", new Exception("FAIXAS não localizado."));
            // The iterator is taken before any session opens. A FAIXAS value that is not an array
            // makes getAsJsonArray throw, so the call fails without database work.
            Iterator<JsonElement> faixas = requestBody.getAsJsonArray("FAIXAS").iterator();
            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            JsonArray erros = new JsonArray();
            NativeSql sql = new NativeSql(jdbc);
            while (faixas.hasNext()) {
            	JsonObject erro = null;
            	ehInsert = false;
            	// The cast throws ClassCastException for an element that is not a JSON object.
            	// That ends the whole batch through the outer catch, which requests rollback.
            	JsonObject faixa = (JsonObject)faixas.next();
            	// An absent INCLUSAOFAIXA leaves ehInsert false, exactly as an explicit false
            	// does.
            	if(faixa.has("INCLUSAOFAIXA")) {
            		boolean INCLUSAOFAIXA = JsonUtils.getBoolean(faixa, "INCLUSAOFAIXA");
            		if (INCLUSAOFAIXA)
            			ehInsert=true;
            	}
            	// A band is saved only when all five keys are present. Otherwise the else branch
            	// records the first missing key.
            	if (faixa.has("NULIMITEHR") && faixa.has("NUCOMPHR") && faixa.has("FAIXAHR") && faixa.has("SEQUENCIAL") && faixa.has("AGRUPAMENTO")) {
            		
            		BigDecimal nuLimiteHR = JsonUtils.getBigDecimal(faixa, "NULIMITEHR");
            		BigDecimal nuCompHR = JsonUtils.getBigDecimal(faixa, "NUCOMPHR");
            		// FAIXAHR_ANTIGA is read without a has check. Bands produced by
            		// getAllComposicaoAndFaixas always include it, holding the stored number from
            		// before any edit.
            		BigDecimal faixa_antiga = JsonUtils.getBigDecimal(faixa, "FAIXAHR_ANTIGA");
            		// FAIXAHR goes through the same colon removal as in delLimite: "13:45" becomes
            		// the number 1345.
            		String fxString = JsonUtils.getString(faixa, "FAIXAHR");
            		fxString = fxString.replace(":", "");
            		BigDecimal fx = new BigDecimal(fxString);
            		BigDecimal sequencial = JsonUtils.getBigDecimal(faixa, "SEQUENCIAL");
                    FaixaPonto fp = new FaixaPonto(nuLimiteHR, nuCompHR, fx, faixa_antiga, sequencial);
                    
                    if (faixa.has("CODEVENTO"))
                        fp.setCODEVENTO(JsonUtils.getBigDecimal(faixa, "CODEVENTO"));
                    if (faixa.has("PERCACRESCBH"))
                        fp.setPERCACRESCBH(JsonUtils.getBigDecimal(faixa, "PERCACRESCBH"));
                    if (faixa.has("CODTABHORAS"))
                        fp.setCODTABHORAS(JsonUtils.getBigDecimal(faixa, "CODTABHORAS"));
                    if (faixa.has("ACIMAFX1"))
                    	fp.setACIMAFX1(JsonUtils.getBigDecimal(faixa, "ACIMAFX1"));
                    if (faixa.has("PERCACRESCFX1"))
                    	fp.setPERCACRESCFX1(JsonUtils.getBigDecimal(faixa, "PERCACRESCFX1"));
                    // MOVFOLHAFX1 and MOVFOLHAFX2 default to "N" when absent, so in this method
                    // both always receive a value. The other optional fields are set only when
                    // sent.
                    if (faixa.has("MOVFOLHAFX1"))
                    	fp.setMOVFOLHAFX1(JsonUtils.getString(faixa, "MOVFOLHAFX1"));
                    else
                    	fp.setMOVFOLHAFX1("N");
                    if (faixa.has("ACIMAFX2"))
                    	fp.setACIMAFX2(JsonUtils.getBigDecimal(faixa, "ACIMAFX2"));
                    if (faixa.has("PERCACRESCFX2"))
                    	fp.setPERCACRESCFX2(JsonUtils.getBigDecimal(faixa, "PERCACRESCFX2"));
                    if (faixa.has("MOVFOLHAFX2"))
                    	fp.setMOVFOLHAFX2(JsonUtils.getString(faixa, "MOVFOLHAFX2"));
                    else
                    	fp.setMOVFOLHAFX2("N");
                    if (faixa.has("AGRUPAMENTO"))
                    	fp.setAGRUPAMENTO(JsonUtils.getBigDecimal(faixa, "AGRUPAMENTO"));
                    if(faixa.has("FAIXAHR_ANTIGA"))
                    	fp.setFAIXAHR_antiga(JsonUtils.getBigDecimal(faixa, "FAIXAHR_ANTIGA"));
                    
                    try {
	                    // ehInsert is cleared after a successful save. It is also reset for each
	                    // band, so it never carries over to the next band in the batch.
	                    fp.saveOrUpdate(jdbc, ehInsert);
	                    ehInsert=false;
                    }catch (Exception e) {
                    	// A failed save becomes an erro entry holding the exception message and
                    	// the band's keys, so each failure can be traced to its band. The
                    	// exception is not rethrown, so it neither stops the loop nor marks
                    	// rollback.
                    	erro = new JsonObject();
                    	String errStr = e.getMessage();
                        erro.addProperty("msg", errStr);
                    	erro.addProperty("NULIMITEHR", JsonUtils.getBigDecimal(faixa, "NULIMITEHR"));
                    	erro.addProperty("NUCOMPHR", JsonUtils.getBigDecimal(faixa, "NUCOMPHR"));
                    	// FAIXAHR is echoed as the BigDecimal parsed above, so a value sent in
                    	// HH:mm text form is echoed without its colon.
                    	erro.addProperty("FAIXAHR", fx);
                    	erro.addProperty("SEQUENCIAL", JsonUtils.getBigDecimal(faixa, "SEQUENCIAL"));
                    	erro.addProperty("AGRUPAMENTO", JsonUtils.getBigDecimal(faixa, "AGRUPAMENTO"));
                    }
                    
                    if (erro != null) {
                    	erros.add(erro);
                    	erro = null;
                    }
            	}
            	else {
            		// The else chain checks keys in the order NULIMITEHR, NUCOMPHR, FAIXAHR,
            		// SEQUENCIAL. The last branch, AGRUPAMENTO, is reached only when the first
            		// four exist. Each entry echoes the band's other keys, and FAIXAHR is copied
            		// as the raw JSON element, so HH:mm text stays as sent.
            		if (!faixa.has("NULIMITEHR")) {
            			erro = new JsonObject();
            			String errStr = "NULIMITEHR não informado.";
            			erro.addProperty("msg", errStr);
            			erro.addProperty("NUCOMPHR", JsonUtils.getBigDecimal(faixa, "NUCOMPHR"));
                    	erro.add("FAIXAHR", faixa.get("FAIXAHR"));
                    	erro.addProperty("SEQUENCIAL", JsonUtils.getBigDecimal(faixa, "SEQUENCIAL"));
                    	erro.addProperty("AGRUPAMENTO", JsonUtils.getBigDecimal(faixa, "AGRUPAMENTO"));
            			// Each missing-key case is also printed to System.err with the [Ponto W]
            			// prefix, in addition to being returned in erros.
            			System.err.println("[Ponto W] "+errStr);
            		}
            		else if (!faixa.has("NUCOMPHR")) {
            			erro = new JsonObject();
            			String errStr = "NUCOMPHR não informado.";
            			erro.addProperty("msg", errStr);
            			erro.addProperty("NULIMITEHR", JsonUtils.getBigDecimal(faixa, "NULIMITEHR"));
                    	erro.add("FAIXAHR", faixa.get("FAIXAHR"));
                    	erro.addProperty("SEQUENCIAL", JsonUtils.getBigDecimal(faixa, "SEQUENCIAL"));
                    	erro.addProperty("AGRUPAMENTO", JsonUtils.getBigDecimal(faixa, "AGRUPAMENTO"));
            			System.err.println("[Ponto W] "+errStr);
            		}
            		else if (!faixa.has("FAIXAHR")) {
            			erro = new JsonObject();
            			String errStr = "FAIXAHR não informado.";
            			erro.addProperty("msg", errStr);
            			erro.addProperty("NULIMITEHR", JsonUtils.getBigDecimal(faixa, "NULIMITEHR"));
            			erro.addProperty("NUCOMPHR", JsonUtils.getBigDecimal(faixa, "NUCOMPHR"));
            			erro.addProperty("SEQUENCIAL", JsonUtils.getBigDecimal(faixa, "SEQUENCIAL"));
            			erro.addProperty("AGRUPAMENTO", JsonUtils.getBigDecimal(faixa, "AGRUPAMENTO"));
            			System.err.println("[Ponto W] "+errStr);
            		}
	            	else if (!faixa.has("SEQUENCIAL")) {
	            		erro = new JsonObject();
	            		String errStr = "SEQUENCIAL não informado.";
	            			erro.addProperty("msg", errStr);
	            		erro.addProperty("NULIMITEHR", JsonUtils.getBigDecimal(faixa, "NULIMITEHR"));
	            		erro.addProperty("NUCOMPHR", JsonUtils.getBigDecimal(faixa, "NUCOMPHR"));
	            		erro.add("FAIXAHR", faixa.get("FAIXAHR"));
	            		erro.addProperty("AGRUPAMENTO", JsonUtils.getBigDecimal(faixa, "AGRUPAMENTO"));
	            			System.err.println("[Ponto W] "+errStr);
	            	}
	            	else {
	            		erro = new JsonObject();
	            		String errStr = "AGRUPAMENTO não informado.";
	            			erro.addProperty("msg", errStr);
	            		erro.addProperty("NULIMITEHR", JsonUtils.getBigDecimal(faixa, "NULIMITEHR"));
	            		erro.addProperty("NUCOMPHR", JsonUtils.getBigDecimal(faixa, "NUCOMPHR"));
	            		erro.add("FAIXAHR", faixa.get("FAIXAHR"));
	            		erro.addProperty("SEQUENCIAL", JsonUtils.getBigDecimal(faixa, "SEQUENCIAL"));
	            			System.err.println("[Ponto W] "+errStr);
	            	}
            		// Every branch above sets erro, so each band that skips the save adds exactly
            		// one entry.
            		if (erro != null) {
                		erros.add(erro);
                	}
            	}
            	
            }
            
            // With at least one error, the response is a success envelope whose erros list names
            // the failed bands, plus error set to true. When every band saves, result keeps the
            // empty JsonObject created at the top of the method, and that is what ctx receives.
            if (erros.size()>0) {
            	result = FolhaReturnObject.createSuccessReturnObject("erros", erros);
            	result.addProperty("error", true);
            }
            
            NativeSql.releaseResources(sql);
        } catch (Exception e) {
        	result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# Incluir o registro.", e);
        	if (this.context!=null){
                this.context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(result);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }
    /**
     * Saves one composition keyed by NULIMITEHR and NUCOMPHR, inserting or updating through
     * saveOrUpdate. DESCRCOMPHR is required, while the six flag fields from EXTRA to DOMFERNOT are
     * set only when sent.
     */
    public void insUpdComposicao(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            // Keys are checked in the order NULIMITEHR, then NUCOMPHR. The final throw,
            // PES_E01214, means that only DESCRCOMPHR was absent.
            if (!requestBody.has("NULIMITEHR") || !requestBody.has("NUCOMPHR") || !requestBody.has("DESCRCOMPHR")) {
            	if (!requestBody.has("NULIMITEHR"))
            		throw SKError.registry(TSLevel.ERROR, "PES_E01216", new Exception("NULIMITEHR não informado."));
            	if (!requestBody.has("NUCOMPHR"))
            		throw SKError.registry(TSLevel.ERROR, "PES_E01215", new Exception("NUCOMPHR não informado."));
                throw SKError.registry(TSLevel.ERROR, "PES_E01214", new Exception("DESCRCOMPHR não informado."));
            }

            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            BigDecimal nuLimiteHR = JsonUtils.getBigDecimal(requestBody, "NULIMITEHR");
            BigDecimal nuCompHR = JsonUtils.getBigDecimal(requestBody, "NUCOMPHR");
           
            ComposicaoFaixaPonto cp = new ComposicaoFaixaPonto(nuLimiteHR, nuCompHR);
            
            NativeSql sql = new NativeSql(jdbc);
            
            // DESCRCOMPHR is guaranteed by the check above, so this branch always runs.
            if (requestBody.has("DESCRCOMPHR"))
                cp.setDESCRCOMPHR(JsonUtils.getString(requestBody, "DESCRCOMPHR"));
            if (requestBody.has("EXTRA"))
                cp.setEXTRA(JsonUtils.getString(requestBody, "EXTRA"));
            if (requestBody.has("EXCEDENTE"))
                cp.setEXCEDENTE(JsonUtils.getString(requestBody, "EXCEDENTE"));
            if (requestBody.has("DOMFER"))
                cp.setDOMFER(JsonUtils.getString(requestBody, "DOMFER"));
            if (requestBody.has("EXTRANOT"))
                cp.setEXTRANOT(JsonUtils.getString(requestBody, "EXTRANOT"));
            if (requestBody.has("EXCEDENTENOT"))
                cp.setEXCEDENTENOT(JsonUtils.getString(requestBody, "EXCEDENTENOT")); 
            if (requestBody.has("DOMFERNOT"))
                cp.setDOMFERNOT(JsonUtils.getString(requestBody, "DOMFERNOT"));
           
          cp.saveOrUpdate(jdbc);
            
            result = FolhaReturnObject.createSuccessReturnObject();
            NativeSql.releaseResources(sql);
        } catch (Exception e) {
        	result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# Incluir o registro.", e);
        	if (this.context!=null){
                this.context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(result);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }
    /**
     * Saves one header. When the header is new and its type is not 1, it also adds a starting
     * composition under it.
     */
    public void insUpdLimiteHorasExtras(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        BigDecimal tipoLimite = null;
        boolean ehInclusao = false;
        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            // NULIMITEHR, DESCRLIMITEHR and TIPOLIMITE are required, checked in that order.
            // Requiring TIPOLIMITE also guarantees that tipoLimite is set before it is compared
            // after the save.
            if (!requestBody.has("NULIMITEHR") || !requestBody.has("DESCRLIMITEHR") || !requestBody.has("TIPOLIMITE")) {
            	if (!requestBody.has("NULIMITEHR"))
            		throw SKError.registry(TSLevel.ERROR, "PES_E01219", new Exception("NULIMITEHR não informado."));
            	if (!requestBody.has("DESCRLIMITEHR"))
            		throw SKError.registry(TSLevel.ERROR, "PES_E01218", new Exception("DESCRLIMITEHR não informado."));
                throw SKError.registry(TSLevel.ERROR, "PES_E01217", new Exception("TIPOLIMITE não informado."));
            }

            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            BigDecimal nuLimiteHR = JsonUtils.getBigDecimal(requestBody, "NULIMITEHR");
            // EHINCLUSAO is read without a has check. getAll sends it false for stored headers,
            // and only a true value together with a type other than 1 creates the default
            // composition.
            ehInclusao = JsonUtils.getBoolean(requestBody, "EHINCLUSAO");
           
            LimiteFaixaPonto hlm = new LimiteFaixaPonto(nuLimiteHR);
            
            NativeSql sql = new NativeSql(jdbc);
            
            if (requestBody.has("DESCRLIMITEHR"))
            	hlm.setDESCRLIMITEHR(JsonUtils.getString(requestBody, "DESCRLIMITEHR"));
            if (requestBody.has("TIPOLIMITE")) {
            	tipoLimite = JsonUtils.getBigDecimal(requestBody, "TIPOLIMITE");
            	hlm.setTIPOLIMITE(tipoLimite);
            }
            if (requestBody.has("USAHORADIARIA"))
            	hlm.setUSAHORADIARIA(JsonUtils.getString(requestBody, "USAHORADIARIA"));
            if (requestBody.has("USALIMITEMENSAL"))
            	hlm.setUSALIMITEMENSAL(JsonUtils.getString(requestBody, "USALIMITEMENSAL"));
            if (requestBody.has("SOMAACRESCLIMITE"))
            	hlm.setSOMAACRESCLIMITE(JsonUtils.getString(requestBody, "SOMAACRESCLIMITE"));
           
          // The header is saved first, so the composition inserted below has an existing parent
          // with this NULIMITEHR.
          hlm.saveOrUpdate(jdbc);
          // BigDecimal.valueOf(1) equals only a 1 with scale 0. With EHINCLUSAO true, a TIPOLIMITE
          // of 2 creates the composition and a TIPOLIMITE of 1 skips it.
          if (!tipoLimite.equals(BigDecimal.valueOf(1)) && ehInclusao) {
        	// The starting composition gets NUCOMPHR 1, the description HORA EXTRA, every flag set
        	// to "S" and the current user's ID as CODUSU. It is written with insertDefaultValue
        	// rather than saveOrUpdate.
        	ComposicaoFaixaPonto cp = new ComposicaoFaixaPonto(hlm.getNULIMITEHR(), BigDecimal.ONE);
        	cp.setDESCRCOMPHR("HORA EXTRA");
        	cp.setEXTRA("S");
        	cp.setEXCEDENTE("S");
        	cp.setDOMFER("S");
        	cp.setEXTRANOT("S");
        	cp.setEXCEDENTENOT("S");
        	cp.setDOMFERNOT("S");
        	cp.setCODUSU(AuthenticationInfo.getCurrent().getUserID());
        	cp.insertDefaultValue(jdbc);
          }
          
            result = FolhaReturnObject.createSuccessReturnObject();
            NativeSql.releaseResources(sql);
        } catch (Exception e) {
        	result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# Incluir o registro.", e);
        	if (this.context!=null){
                this.context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(result);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }
    
    /**
	 * <p><b>Método para Buscar a Descrição de Evento</b>
	 * <br>
	 * <p>Retorna a descrição do evento de acordo com o código passado por parâmetro</p> 
	 * </p>
	 */
	public String getDescrEvento(JdbcWrapper jdbc, BigDecimal codEvento) throws Exception {
		String result = null;
		// Returns DESCREVENTO from the first matching row, or null when no event has the code.
		// Callers pass that null straight to addProperty.
		String query = "SELECT DESCREVENTO FROM TFPEVE" 
					+ " WHERE CODEVENTO=:CODEVENTO";
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEVENTO", codEvento);
			rs = sql.executeQuery();
			if(rs.next()) {
				result = rs.getString("DESCREVENTO");
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Closing the ResultSet has its own guard: a close failure is printed and swallowed,
			// so it neither hides an exception from the query nor stops releaseResources below.
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				rs = null;
				e.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return result;
	}
	/**
	 * <p><b>Método para Buscar a Descrição da Tabela de Horas</b>
	 * <br>
	 * <p>Retorna a descrição da tabela de horas de acordo com o código passado por parâmetro</p> 
	 * </p>
	 */
	public String getDescrTabHoras(JdbcWrapper jdbc, BigDecimal nuLimiteHr) throws Exception {
		String result = null;
		// Follows the same lookup pattern as getDescrEvento, but against TFPHLM. The parameter is
		// a CODTABHORAS value used as NULIMITEHR, so the result is that header's DESCRLIMITEHR, or
		// null if none matches.
		String query = "SELECT DESCRLIMITEHR FROM TFPHLM" 
					+ " WHERE NULIMITEHR=:NULIMITEHR";
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("NULIMITEHR", nuLimiteHr);
			rs = sql.executeQuery();
			if(rs.next()) {
				result = rs.getString("DESCRLIMITEHR");
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				rs = null;
				e.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return result;
	}
	
	/**
	 * Lists the headers that can serve as hour tables for a band. FolhaSqlProvider is built from
	 * the popup's jsonInfo, in subselect mode and told whether the database is Oracle. The code
	 * then gives it the base statement and the sort column, and getNativeSql produces the query
	 * that is run.
	 */
	private JsonObject getTabelasHorasParaPopup(JsonObject jsonInfo, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		JsonArray list = new JsonArray();
		FolhaSqlProvider sqlProvider = null;
		JsonObject result = new JsonObject();
		StringBuilder stringBuilder = new StringBuilder();

		try {
			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
							.setJsonInfo(jsonInfo)
							.useAsSubSelect()
							.setOracle(jdbc.isOracle())
							.build();
			stringBuilder.append(" SELECT "); 
			stringBuilder.append("    HLM.DESCRLIMITEHR AS DESCRTABHORAS, ");
			stringBuilder.append("    HLM.NULIMITEHR AS CODTABHORAS ");
			stringBuilder.append(" FROM ");
			stringBuilder.append("   TFPHLM HLM ");
			//Filtra apenas as tabelas que vão ser utilizadas para horas
			stringBuilder.append(" WHERE HLM.TIPOLIMITE = 1 ");
			// The correlated count keeps only headers with at least one TFPHFX row, so a type-1
			// header with none is left out of the popup.
			stringBuilder.append("    AND (SELECT COUNT(1) FROM TFPHFX WHERE NULIMITEHR = HLM.NULIMITEHR) > 0 ");

			// The order uses the column alias DESCRTABHORAS, so the list is sorted by description.
			sqlProvider.setOrderCondition("DESCRTABHORAS ");
			sqlProvider.setSqlStatement(stringBuilder.toString());
			sql = sqlProvider.getNativeSql(jdbc);

			res = sql.executeQuery();	
			while (res.next()) {
				JsonObject json = new JsonObject();			
				// Both columns are read as strings, so the numeric code reaches the client as
				// text.
				json.addProperty("CODTABHORAS", res.getString("CODTABHORAS"));
				json.addProperty("DESCRTABHORAS", res.getString("DESCRTABHORAS"));
				list.add(json);
			} 

			// The provider is passed along with the list, so the return object is built from the
			// same provider that produced the query.
			result = FolhaReturnObject.createSuccessReturnObject("tabelas",list,sqlProvider);
		} catch (Exception e) {
			// A failure is printed and returned as an exception object rather than rethrown, so
			// getTabelasHoras receives a normal return value in both cases.
			e.printStackTrace();
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar tabelas de horas.",e);
		} finally {
			if (res!=null) {
				try {
					res.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				res = null;
			}
			if (sql!=null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return result;
	}
	/**
	 * Lists the events offered in the band's event popup, with CODEVENTO, DESCREVENTO and INDICE,
	 * ordered by CODEVENTO. It uses the same FolhaSqlProvider sequence as
	 * getTabelasHorasParaPopup.
	 */
	private JsonObject getEventosParaPopup(JsonObject jsonInfo, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		JsonArray list = new JsonArray();
		FolhaSqlProvider sqlProvider = null;
		JsonObject result = new JsonObject();
		StringBuilder stringBuilder = new StringBuilder();

		try {
			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
							.setJsonInfo(jsonInfo)
							.useAsSubSelect()
							.setOracle(jdbc.isOracle())
							.build();
			
			stringBuilder.append("SELECT CODEVENTO, DESCREVENTO, INDICE FROM TFPEVE ");
			// Only active events with TIPEVENTO 1 and UNIDADE 'H' qualify. ACUMULADOR and the ten
			// flags from FOLHA to COMPLEMENTAR must each differ from 'S'. In SQL a NULL flag makes
			// <> 'S' unknown, so an event with any of these columns NULL is also excluded.
			stringBuilder.append("WHERE ACUMULADOR <> 'S' AND ATIVO = 'S' AND TIPEVENTO = 1 AND UNIDADE = 'H' AND FOLHA <> 'S' AND FERIAS <> 'S' AND RESCISAO <> 'S' AND DECTERC <> 'S' AND SEMANAL <> 'S' AND ADIANTAMENTO <> 'S' AND PENSAO <> 'S' AND RESILICAO <> 'S' AND COMPLEMENTORESC <> 'S' AND COMPLEMENTAR <> 'S'");
			
			sqlProvider.setOrderCondition("CODEVENTO ");
			sqlProvider.setSqlStatement(stringBuilder.toString());
			sql = sqlProvider.getNativeSql(jdbc);

			res = sql.executeQuery();	
			while (res.next()) {
				JsonObject json = new JsonObject();			
				json.addProperty("CODEVENTO", res.getString("CODEVENTO"));
				json.addProperty("DESCREVENTO", res.getString("DESCREVENTO"));
				json.addProperty("INDICE", res.getString("INDICE"));
				list.add(json);
			} 

			result = FolhaReturnObject.createSuccessReturnObject("eventos",list,sqlProvider);
		} catch (Exception e) {
			// As in the hours-table helper, errors raised inside this try are printed and returned
			// as an exception object, so getEventos never reaches its own catch for query
			// failures.
			e.printStackTrace();
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar os eventos.",e);
		} finally {
			if (res!=null) {
				try {
					res.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				res = null;
			}
			if (sql!=null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return result;
	}

}
