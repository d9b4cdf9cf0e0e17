package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoInvalidaException;
import br.com.meldaria.pes.model.helpers.AnalyticHelper;
import br.com.meldaria.pes.model.helpers.PortalRhMaisHelper;
import br.com.meldaria.pes.model.helpers.RequestHelper;
import br.com.meldaria.pes.model.helpers.model.AlteracaoCargaHorariaReqData;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.ponto.utils.CargaHorariaUtils;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.pes.model.tables.processos.Processo;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import javax.ejb.SessionBean;

public class PortalRhMaisSPBean extends BaseSPBean implements SessionBean {
	
	private static final long serialVersionUID = -4713091191840898172L;

	String resourceIdPortal = "unknown.resource.id";
	
	private JsonObject result;
	
	public void getAnalises(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject returnObject = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			AnalyticHelper analyticHelper = new AnalyticHelper(jdbc, dwfFacade);
			
			JsonObject sessao = null;
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			if (requestBody.get("sessao").isJsonNull() ) {								
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00528", new PortalRHSessaoInvalidaException("Sessão inválida!"));
			} else {
				sessao = (JsonObject) requestBody.getAsJsonObject("sessao");
			}
			
			String usuario = JsonUtils.getString(sessao, "usuario");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody,"codFunc");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody,"codEmp");									
			String token = JsonUtils.getString(sessao, "token");
			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);			
			JsonArray ids = (JsonArray) requestBody.getAsJsonArray("ID");			
			JsonArray analise = analyticHelper.runAnalise(ids, requestBody);
			returnObject = FolhaReturnObject.createSuccessReturnObject("analises", analise);			
		} catch (Exception e) {
			returnObject = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar as análises", e);
			if(context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(returnObject);
			JapeSession.close(hnd);
		}
	}
	
	public void getDatasExistentes(ServiceContext ctx) throws Exception{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject jsonInfo = (JsonObject) requestBody.getAsJsonObject("jsonInfo");
			validaSessao(requestBody);					    
		    PortalRhMaisHelper helper = new PortalRhMaisHelper(jdbc, dwfFacade);
		    json = helper.getDatasExistentes(jsonInfo, jdbc);
		}catch (Exception e){
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar as datas já existentes", e);
			if(context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(json);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}
	
	public void getFuncionariosAlteracaoCargaHoraria(ServiceContext ctx) throws Exception{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		
		try{
			JsonObject requestBody = ctx.getJsonRequestBody();
			validaSessao(requestBody);
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			json = getFuncionariosEscolhidosParaPopup(requestBody,jdbc);
		} catch(Exception e){
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar os funcionários para popup", e);
			if(context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(json);
			// jdbc is still null when the session check fails
			if (jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
		}
	}
	
	private JsonObject getFuncionariosEscolhidosParaPopup(JsonObject requestBody, JdbcWrapper jdbc) throws Exception{
        NativeSql sql = null;
        ResultSet res = null;
        JsonArray list = new JsonArray();
        FolhaSqlProvider sqlProvider = null;
        JsonObject result = new JsonObject();
        StringBuilder stringBuilder = new StringBuilder();
        try{	
        	
        	JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
        	BigDecimal codEmp   = JsonUtils.getBigDecimal(requestBody,"CODEMP");
        	Timestamp dtIni   = JsonUtils.getTimestamp(requestBody,"DTINI");
        	JsonArray funcs = null;
        	String codFuncList = null;
        	JsonObject json = null;
        	
        	if (JsonUtils.getJsonElement(requestBody,"FUNCS") != null){
        		funcs = JsonUtils.getJsonElement(requestBody,"FUNCS").getAsJsonArray();
        		if(funcs.size()>0){
			       codFuncList = "";
			       for (int i= 0; i <funcs.size(); i++){
			    	   json    = funcs.get(i).getAsJsonObject();
			    	   // only numeric codes go into the SQL text
			    	   codFuncList += json.get("CODFUNC").getAsBigDecimal().toPlainString();
			    	   if (i < (funcs.size() - 1)){
			    		   codFuncList += ",";
			    	   }
			       }
        		}
        	}
        	
            sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
                    .setJsonInfo(jsonInfo)
                    .useAsSubSelect()
                    .setOracle(jdbc.isOracle())
                    .build();
            
            stringBuilder.append("SELECT ");
			stringBuilder.append("   FUN.CODEMP  ");
			stringBuilder.append("   ,(SELECT EMP.NOMEFANTASIA FROM TSIEMP EMP WHERE EMP.CODEMP = FUN.CODEMP) AS NOMEFANTASIA ");	
			stringBuilder.append("   ,FUN.CODFUNC  ");	
			stringBuilder.append("   ,FUN.NOMEFUNC  ");	
			stringBuilder.append(" FROM  ");	
			stringBuilder.append("   TFPFUN FUN ");
			stringBuilder.append(" WHERE  ");	
			stringBuilder.append("   FUN.SITUACAO = 1 AND FUN.CODEMP =:CODEMP AND FUN.VINCULO <> 99");			
			
			if(codFuncList != null){
				stringBuilder.append("AND FUN.CODFUNC NOT IN ("+codFuncList+")");
			}
			
			sqlProvider.setSqlStatement(stringBuilder.toString());
            sqlProvider.setNamedParameter("CODEMP", codEmp);
            sql = sqlProvider.getNativeSql(jdbc);
            res = sql.executeQuery();		
            
            while (res.next()) {
            	JsonObject jsonAux = new JsonObject();
            	jsonAux.addProperty("CODEMP",      res.getBigDecimal("CODEMP"));
            	jsonAux.addProperty("NOMEFANTASIA",res.getString("NOMEFANTASIA"));
            	jsonAux.addProperty("CODFUNC",     res.getBigDecimal("CODFUNC"));       	
            	jsonAux.addProperty("NOMEFUNC",    res.getString("NOMEFUNC"));
            	String DESCRCARGAHOR = null;
				BigDecimal CODCARGAHOR = CargaHorariaUtils.getCodCargaHor(jdbc,res.getBigDecimal("CODEMP"), res.getBigDecimal("CODFUNC"), dtIni);
				
				if ( CODCARGAHOR != null){
					DESCRCARGAHOR = CargaHorariaUtils.getDescricaoCargaHor(jdbc,CODCARGAHOR);
				} 
				jsonAux.addProperty("CODCARGAHOR", CODCARGAHOR);
            	jsonAux.addProperty("DESCRCARGAHOR", DESCRCARGAHOR);
				
            	list.add(jsonAux);
            	
            }
            result = FolhaReturnObject.createSuccessReturnObject("funcionarios", list, sqlProvider);
        } catch (Exception e) {
			e.printStackTrace();
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar os funcionarios escolhidos.", e);
			return result;			
        } finally {
        	if (res != null){
        		try {res.close(); }catch (SQLException e) {e.printStackTrace();}
        		res = null;
        	}
            if (sql != null){
            	NativeSql.releaseResources(sql);
            	sql = null;
            }
        }
        return result;
	}
	
	public void createNewRequest(ServiceContext ctx) throws Exception {		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		RequestHelper.RequestData data = null;
		
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			validaSessao(requestBody);
			
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			String strtype = JsonUtils.getString(requestBody, "TYPE");
			ProcessoManager.RequestType type = ProcessoManager.RequestType.parse(strtype);
			RequestHelper helper = new RequestHelper(jdbc);							
			boolean naoEhRescisao = true;			
			BigDecimal CODUSU   = JsonUtils.getBigDecimal(requestBody,"CODUSU");
			JsonObject sessao   = (JsonObject) requestBody.getAsJsonObject("sessao");
			String usuario      = JsonUtils.getString(sessao, "usuario");
			JsonObject info = null;
			boolean ehEdicaoReq = false;
			
			if (requestBody.has("INFO") && !requestBody.isJsonNull()){
				info = JsonUtils.getJsonObject(requestBody, "INFO");
				if (info != null && !info.isJsonNull()){
					if (info.has("ehEdicaoReq")){
						ehEdicaoReq = JsonUtils.getBoolean(info, "ehEdicaoReq");
						if (ehEdicaoReq){
							PortalRhMaisHelper helperPortal = new PortalRhMaisHelper(jdbc, dwfFacade);
							helperPortal.cancelarRequisicao(requestBody, usuario);
						}
					}
				}				
			}
			
			switch (type) {															
					case AlteracaoTempCargaHoraria:
						validateReqParams(requestBody);
						AlteracaoCargaHorariaReqData cargaHorariaReqData = new Gson().fromJson(requestBody, AlteracaoCargaHorariaReqData.class);
						data = iniciaReqAlteracaoCargaHoraria(jdbc,cargaHorariaReqData,helper,CODUSU);
						break;
					default:
						 break;
			}
			
			try {
				if (data != null) {
					
					if (naoEhRescisao) {
						BigDecimal impacto = JsonUtils.getBigDecimal(requestBody, "impacto");
						data.impacto = (impacto != null ? impacto : BigDecimal.ZERO);					
					}else{
						String dtLimit = JsonUtils.getString(requestBody, "DTLIMIT");
						if(dtLimit != null && !dtLimit.equals("")){
							data.dtLimit = new Date(TimeUtils.toDate(dtLimit));
						}
					}
					
					data.obs = JsonUtils.getString(requestBody, "OBS");				
					RequestHelper.RequestData reqResult = helper.createRequest(data, null, CODUSU, false, 0, true);
					if (type != ProcessoManager.RequestType.Admissao){
						helper.sendNotification(data, CODUSU);
					}
					result = FolhaReturnObject.createSuccessReturnObject("reqId", reqResult.id.toString());
				} else {
					    Processo proc = ProcessoManager.singleton().getProcesso(type);
						result = FolhaReturnObject.createExceptionReturnObject("Funcionário ja possui uma requisição de "+proc.title+" em andamento");
				}
			} catch (Exception e) {				
				result = FolhaReturnObject.createExceptionReturnObject("Falha ao criar requisição.",e);				
			}			
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao criar requisição.", e);
			if(context != null) {
				context.setRollbackOnly();
			}
		} finally {
			// jdbc is still null when the session check fails
			if (jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);	
		}
	}
	
	private void validateReqParams(JsonObject requestBody) throws Exception {
		if (!requestBody.has("CODEMP")) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00533", new Exception("CODEMP não informado."));
		}
		if (!requestBody.has("TIPTROCA")) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00532", new Exception("TIPTROCA não informado."));
		}
		if (!requestBody.has("DTINI")) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00531", new Exception("DTINI não informado."));
		}
		if (!requestBody.has("FUNCS")) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00530", new Exception("Funcionários escolhidos não foram informados."));
		}
		if (!requestBody.has("OBSERVACAO")){
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00529", new Exception("Observação não informada."));
		}
	}
	
	private RequestHelper.RequestData iniciaReqAlteracaoCargaHoraria(JdbcWrapper jdbc,AlteracaoCargaHorariaReqData cargaHorariaReqData,RequestHelper helper,BigDecimal codUsu) throws Exception{
		NativeSql sql = null;
		ResultSet res = null;
		BigDecimal maxReqIdCode = BigDecimal.ONE;
		Timestamp dtInicial = new Timestamp(cargaHorariaReqData.getDTINI().getTime());
		BigDecimal sequencia = getSeq(jdbc,dtInicial,cargaHorariaReqData.getTIPTROCA());
		BigDecimal codemp = cargaHorariaReqData.getCODEMP();
		BigDecimal codfunc = getCodFuncByUser(jdbc,codUsu,codemp);
		
		try{
			maxReqIdCode = getNewId(jdbc, "TFPREQPONTCF", "ID");
			sql = new NativeSql(jdbc);
			sql.appendSql("INSERT INTO TFPREQPONTCF (ID, CODEMP, CODFUNC, DTINI, DTFIM, TIPTROCA, CODCARGAHOR, OBSERVACAO, CODUSU, DTALTER, SEQUENCIA)  VALUES (:ID, :CODEMP, :CODFUNC, :DTINI, :DTFIM, :TIPTROCA, :CODCARGAHOR, :OBSERVACAO, :CODUSU, :DTALTER, :SEQUENCIA)");
			sql.setNamedParameter("ID",          maxReqIdCode);
			sql.setNamedParameter("CODEMP",      codemp);
			sql.setNamedParameter("CODFUNC",     codfunc);
			sql.setNamedParameter("DTINI",       dtInicial);
			sql.setNamedParameter("DTFIM",       (cargaHorariaReqData.getDTFIM() != null ? new Timestamp(cargaHorariaReqData.getDTFIM().getTime()) : null));
			sql.setNamedParameter("TIPTROCA",    cargaHorariaReqData.getTIPTROCA());
			sql.setNamedParameter("CODCARGAHOR", cargaHorariaReqData.getCODCARGAHOR());
			sql.setNamedParameter("OBSERVACAO",  cargaHorariaReqData.getOBSERVACAO());
			sql.setNamedParameter("CODUSU",      codUsu);
			sql.setNamedParameter("DTALTER",     TimeUtils.getNow());
			sql.setNamedParameter("SEQUENCIA",   sequencia);			
			sql.executeUpdate();
		}catch(Exception e){
			throw e;
		}finally{
			if (sql != null){
        		NativeSql.releaseResources(sql);
        		sql = null;
        	}
			if (res != null){
				res.close();
				res = null;
			}
		}
		return new RequestHelper.RequestData(codemp,codfunc,maxReqIdCode,ProcessoManager.RequestType.AlteracaoTempCargaHoraria);
	}
	

	
	private BigDecimal getNewId(JdbcWrapper jdbc, String table) throws Exception{
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT MAX(ID) AS VAL FROM " + table);			
			res = sql.executeQuery();
			res.next();
			BigDecimal max = res.getBigDecimal(1);
			return (max == null ? BigDecimal.ONE : max.add(BigDecimal.ONE));
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null){
        		NativeSql.releaseResources(sql);
        		sql = null;
        	}
			if (res != null){
				res.close();
				res = null;
			}
		}
	}
	
	private synchronized BigDecimal getSeq(JdbcWrapper jdbc,Timestamp DTINI,BigDecimal tipTroca) throws Exception{
        NativeSql sql = null;
        ResultSet rs = null;
        BigDecimal seq = BigDecimal.ONE;
        try {
        sql = new NativeSql(jdbc);
        sql.appendSql("SELECT MAX(SEQUENCIA) FROM TFPPONTCF WHERE DTINI =:DTINI AND TIPTROCA =:TIPTROCA");
        sql.setNamedParameter("DTINI", DTINI);
        sql.setNamedParameter("TIPTROCA", tipTroca);
        rs = sql.executeQuery();
        if(rs.next()){
        	if (rs.getBigDecimal(1) != null){
        		seq = rs.getBigDecimal(1).add(BigDecimal.ONE);
        	}
        }
        } catch(Exception e) {
            throw e;
        } finally {
        	try {
				if (rs != null){
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
					rs = null;
					e2.printStackTrace();
			}
             if (sql != null){
            	NativeSql.releaseResources(sql);
            	sql = null;
            }
        }

        return seq;
	}
	
	private BigDecimal getNewId(JdbcWrapper jdbc, String table, String column) throws Exception{
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(String.format("SELECT MAX(%s) AS VAL FROM %s", column, table));
			res = sql.executeQuery();
			res.next();
			BigDecimal max = res.getBigDecimal(1);
			return (max == null ? BigDecimal.ONE : max.add(BigDecimal.ONE));
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null){
        		NativeSql.releaseResources(sql);
        		sql = null;
        	}
			if (res != null){
				res.close();
				res = null;
			}
		}
	}
	
	private BigDecimal getCodFuncByUser(JdbcWrapper jdbc,BigDecimal codusu,BigDecimal codemp) throws Exception{
        NativeSql sql = null;
        ResultSet rs = null;
        BigDecimal seq = null;
        try {
        sql = new NativeSql(jdbc);
        sql.appendSql(" SELECT FUN.CODFUNC FROM TSIUSU USU " + 
       		      " INNER JOIN TFPFUN FUN ON USU.CODFUNC = FUN.CODFUNC AND USU.CODEMP = FUN.CODEMP " +
        		  " WHERE USU.CODUSU = :CODUSU AND FUN.CODEMP = :CODEMP ");
        sql.setNamedParameter("CODUSU", codusu);
        sql.setNamedParameter("CODEMP", codemp);
        rs = sql.executeQuery();
        if(rs.next()){
        	seq = rs.getBigDecimal("CODFUNC");
        }
        } catch(Exception e) {
            throw e;
        } finally {
        	closeStatements(sql,rs);
        }
        return seq;
	}
	
	private void closeStatements(NativeSql sql,ResultSet rs){
		try {
			
			if (rs != null){
				rs.close();
				rs = null;
			}
		} catch (Exception e2) {
				e2.printStackTrace();
		}
		
		 if (sql != null){
        	NativeSql.releaseResources(sql);
        	sql = null;
         }
		
	}
	
}
