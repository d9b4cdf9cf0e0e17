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
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoExpiradaException;
import br.com.meldaria.pes.model.helpers.FaleComORhHelper;
import br.com.meldaria.pes.model.helpers.FileUtils;
import com.meldaria.util.Base64Impl;
import java.sql.Blob;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.EmailHelper;
import com.google.gson.JsonElement;
import java.util.Iterator;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHRequisicaoInvalidaException;
import br.com.meldaria.pes.model.helpers.EmployeeTimelineHelper;
import br.com.meldaria.pes.model.helpers.EmployeeTimelineHelperNew;
import br.com.meldaria.pes.model.helpers.PortalRhMaisSegurancaHelper;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.Payroll;
import br.com.meldaria.pes.model.folha.PayrollPersister;
import java.util.List;
import br.com.meldaria.pes.model.folha.FeriadoUtilFolha;
import br.com.meldaria.pes.model.folha.SolicitacaoFerias;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHAcessoProibidoException;
import br.com.meldaria.pes.model.helpers.FeriadosNCompFeriasHelper;
import br.com.meldaria.pes.model.helpers.FeriasMaisHelper;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import br.com.meldaria.pes.model.folha.exceptions.DataFinalExcedePeriodoException;
import br.com.meldaria.pes.model.folha.exceptions.InicioFeriasDiasException;
import br.com.meldaria.pes.model.tables.processos.EmployeeType;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;
import br.com.meldaria.pes.model.helpers.EvolucaoSalarialMaisHelper;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaTimeUtils;
import br.com.meldaria.pes.model.helpers.ExtratoPontoHelper;
import java.math.RoundingMode;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.pes.model.folha.domain.ponto.PendenciaPonto;
import br.com.meldaria.pes.model.folha.exceptions.BatidaDiscrepanteException;
import br.com.meldaria.pes.model.folha.exceptions.NoTelegramIdException;
import br.com.meldaria.pes.model.helpers.LambdaHelper;
import br.com.meldaria.pes.model.services.PortalRhMaisLoginSPBean.SessaoPortalRH;
import javax.mail.util.ByteArrayDataSource;
import br.com.meldaria.pes.model.configuration.FolhaConfigUtils;
import br.com.meldaria.pes.model.helpers.BeneficiosHelper;
import br.com.meldaria.pes.model.folha.domain.QuemNotifica;
import br.com.meldaria.pes.model.helpers.RelatoriosHelper;
import br.com.meldaria.pes.model.helpers.ChatHelper;
import br.com.meldaria.pes.model.helpers.GestaoPresencaHelper;
import br.com.meldaria.pes.model.helpers.AniversariantesHelper;
import br.com.meldaria.pes.model.helpers.ComprovanteRendimentosHelper;
import br.com.meldaria.pes.model.helpers.IntegracaoServiceHelper;
import br.com.meldaria.pes.model.ponto.utils.PontoUtils;
import br.com.meldaria.modelcore.util.PesquisaCepHelper;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.helpers.BuscaCepHelper;
import javax.ejb.ObjectNotFoundException;
import org.jdom.Element;

/**
 * Portal RH service endpoints. Each one checks the portal session, opens a Jape session with a
 * payroll JDBC session, and always writes a JSON response, whether it succeeds or fails.
 *
 *
 * Portal RH service bean. Every public method reads a JSON body from the ServiceContext and always
 * writes a JSON response in its finally block. No exception leaves these methods; each failure
 * becomes an error return object and marks the transaction rollback-only.
 *
 *
 * These are Portal RH time-tracking services: adjustment requests, clock punches, server time,
 * period sign-off and pendencies. Each service validates the session before touching the database
 * and answers through ctx.setJsonResponse.
 *
 *
 * Service bean for leave ("afastamento") requests from the HR portal. Every public method writes a
 * JSON response through ctx, errors included, and marks the container transaction rollback-only on
 * failure.
 */
public class PortalRhMaisSPBean extends BaseSPBean implements SessionBean {
	
	private static final long serialVersionUID = -4713091191840898172L;

	// Resource id para o qual a sessão do portal é validada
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
				sessao = requestBody.getAsJsonObject("sessao");
			}
			
			String usuario = JsonUtils.getString(sessao, "usuario");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody,"codFunc");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody,"codEmp");									
			String token = JsonUtils.getString(sessao, "token");
			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);			
			JsonArray ids = requestBody.getAsJsonArray("ID");			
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
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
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
			JsonObject sessao   = requestBody.getAsJsonObject("sessao");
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

	/**
	 * Método responsável por buscar os anexos de um requerimento.
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public void getAttachments(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			// Inicio autenticação usuário.
			JsonObject sessao = null;
			JsonObject requestBody = ctx.getJsonRequestBody();

			if (requestBody.get("sessao").isJsonNull()) {
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00534",
						new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}

			sessao = requestBody.getAsJsonObject("sessao");

			String usuario = JsonUtils.getString(sessao, "usuario");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			String token = JsonUtils.getString(sessao, "token");
			String reqID = JsonUtils.getString(requestBody, "REQID");

			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

			result = FolhaReturnObject.createSuccessReturnObject("anexos",
					this.getAttachments(jdbc, BigDecimal.valueOf(Long.parseLong(reqID))));
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os anexos.", e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}

			return;
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}


	/**
	 * Método responsável por buscar os anexos de um requerimento com o conteúdo em Base64.
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	public void getAttachmentsWithBase64(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			// Inicio autenticação usuário.
			JsonObject sessao = null;
			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			String reqID = JsonUtils.getString(requestBody, "REQID");

			// A sessão só é validada quando a chamada vem do recurso do portal.
			if (resourceIdPortal.equals(ctx.getResourceId())){
				if (requestBody.get("sessao").isJsonNull()) {
					throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00534",
							new PortalRHSessaoInvalidaException("Sessão inválida!"));
				}

				sessao = requestBody.getAsJsonObject("sessao");
				String usuario = JsonUtils.getString(sessao, "usuario");
				String token = JsonUtils.getString(sessao, "token");

				PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);
			}
			

			result = FolhaReturnObject.createSuccessReturnObject("anexos",
					this.getAttachmentsWithBase64(jdbc, BigDecimal.valueOf(Long.parseLong(reqID))));
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os anexos.", e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}

			return;
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}


	/**
	 * Método responsável por executar a consulta dos anexos na base de dados.
	 * 
	 * @param jdbc
	 * @param reqID
	 * @return JsonArray com dados dos anexos.
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private JsonArray getAttachments(JdbcWrapper jdbc, BigDecimal reqID) throws Exception {
		JsonArray anexos = new JsonArray();
		ResultSet res;

		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT ID, FILETYPE, FILENAME FROM TFPANX WHERE REQID=:REQID");
		sql.setNamedParameter("REQID", reqID);
		res = sql.executeQuery();
		while (res.next()) {
			JsonObject json = new JsonObject();
			json.addProperty("ID", Integer.valueOf(res.getInt("ID")));
			json.addProperty("FILETYPE", res.getString("FILETYPE"));
			json.addProperty("type", res.getString("FILETYPE"));
			json.addProperty("name", res.getString("FILENAME"));
			anexos.add(json);
		}

		if (sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}

		if (res != null) {
			res.close();
			res = null;
		}

		return anexos;
	}


	
	/**
	 * Método responsável por executar a consulta dos anexos na base de dados convertendo para Base64.
	 * 
	 * @param jdbc
	 * @param reqID
	 * @return JsonArray com dados dos anexos.
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private JsonArray getAttachmentsWithBase64(JdbcWrapper jdbc, BigDecimal reqID) throws Exception {
		JsonArray anexos = new JsonArray();
		ResultSet res;

		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT ID, FILETYPE, FILENAME, ANEXO FROM TFPANX WHERE REQID=:REQID");
		sql.setNamedParameter("REQID", reqID);
		res = sql.executeQuery();
		while (res.next()) {
			JsonObject json = new JsonObject();
			json.addProperty("ID", Integer.valueOf(res.getInt("ID")));
			json.addProperty("FILETYPE", res.getString("FILETYPE"));
			json.addProperty("type", res.getString("FILETYPE"));
			json.addProperty("name", res.getString("FILENAME"));
			json.addProperty("data", FileUtils.GetBase64(res.getBlob("ANEXO"), res.getString("FILETYPE")));
			anexos.add(json);
		}

		if (sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}

		if (res != null) {
			res.close();
			res = null;
		}

		
		return anexos;
	}

		/**
	 * Método responsável por buscar os dados de um anexo de um requerimento.
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public void getAttachment(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			// Inicio autenticação usuário.
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject sessao = null;

			if (requestBody.get("sessao").isJsonNull()) {
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00535",
						new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}

			sessao = requestBody.getAsJsonObject("sessao");

			String usuario = JsonUtils.getString(sessao, "usuario");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			String token = JsonUtils.getString(sessao, "token");
			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

			int anxID = JsonUtils.getInt(requestBody, "ID");

			result = FolhaReturnObject.createSuccessReturnObject("data", this.getAttachmentAsBase64(jdbc, anxID));
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# baixar o anexo.", e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}

			return;
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}


	/**
	 * Método responsável por executar a consulta dos dados do anexo na base de
	 * dados.
	 * 
	 * @param jdbc
	 * @param anxID
	 * @return Base64 com dados do anexo.
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private String getAttachmentAsBase64(JdbcWrapper jdbc, int anxID) throws Exception {
		String base64 = "";
		ResultSet res;

		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT ANEXO, FILETYPE FROM TFPANX WHERE ID=:ID");
		sql.setNamedParameter("ID", anxID);
		res = sql.executeQuery();
		if (!res.isBeforeFirst()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00080", new Exception("Nenhum arquivo encontrado"));
		}

		res.next();
		base64 = FileUtils.GetBase64(res.getBlob("ANEXO"), res.getString("FILETYPE"));

		if (sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}

		if (res != null) {
			res.close();
			res = null;
		}

		return base64;
	}


	/**
	 * Método responsável por buscar todas as mensagens de um usuário.
	 * 
	 * @param ctx
	 */
	public void getMensagensUsuario(ServiceContext ctx) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject sessao = null;

			if (requestBody.get("sessao").isJsonNull()) {
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00536",
						new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}

			sessao = requestBody.getAsJsonObject("sessao");

			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");

			if (PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token)) {
				hnd = JapeSession.open();
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfFacade.getJdbcWrapper();
				JdbcWrapperFolha.openSession(jdbc);

				FaleComORhHelper helper = new FaleComORhHelper(jdbc, dwfFacade);
				JsonObject mensagensUsuario = helper.helperGetMensagensUsuario(usuario);
				result = FolhaReturnObject.createSuccessReturnObject("usuario", mensagensUsuario);
			}
		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}

			return;
		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}

			return;
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as mensagens do usuário.",
					e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}

			return;
		} finally {
			if (hnd != null) {
				JapeSession.close(hnd);
			}

			ctx.setJsonResponse(result);
		}
	}


	/**
	 * Método responsável por buscar todas as mensagens de um usuário.
	 * 
	 * @param ctx
	 */
	public void getMensagensUsuarioPortalRH(ServiceContext ctx) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject sessao = null;

			if (requestBody.get("sessao").isJsonNull()) {
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00537",
						new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}

			sessao = requestBody.getAsJsonObject("sessao");

			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");

			JsonObject filtro = JsonUtils.getJsonObject(requestBody, "filtro");
			

			if (PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token)) {
				hnd = JapeSession.open();
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfFacade.getJdbcWrapper();
				JdbcWrapperFolha.openSession(jdbc);

				FaleComORhHelper helper = new FaleComORhHelper(jdbc, dwfFacade);
				JsonObject mensagensUsuario = helper.helperGetMensagensUsuarioPortalRH(usuario,filtro);
				result = FolhaReturnObject.createSuccessReturnObject("usuario", mensagensUsuario);
			}
		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}

			return;
		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}

			return;
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as mensagens do usuário.",
					e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}

			return;
		} finally {
			if (hnd != null) {
				JapeSession.close(hnd);
			}

			ctx.setJsonResponse(result);
		}
	}


	/**
	 * Método responsável por salvar a mensagem em um registro próprio.
	 * 
	 * @param ctx
	 */
	public void salvarMensagemRH(ServiceContext ctx) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		JsonObject mensagemObj = new JsonObject();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject sessao = null;

			if (requestBody.get("sessao").isJsonNull()) {
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00538",
						new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}

			sessao = requestBody.getAsJsonObject("sessao");

			// Inicio coleta de dados mensagem.
			if (requestBody.get("mensagem").isJsonNull()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00539",
				new Exception("Corpo de mensagem do JSON vazio!"));
			}

			mensagemObj = requestBody.getAsJsonObject("mensagem");

			String usuario = JsonUtils.getString(sessao, "usuario");

			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			String token = JsonUtils.getString(sessao, "token");

			// Inicio coleta mensagem.
			String mensagem = JsonUtils.getString(mensagemObj, "mensagem");
			Boolean anonimo = JsonUtils.getBoolean(mensagemObj, "anonimo");

			if (PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token)) {
				hnd = JapeSession.open();
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfFacade.getJdbcWrapper();
				JdbcWrapperFolha.openSession(jdbc);

				FaleComORhHelper helper = new FaleComORhHelper(jdbc, dwfFacade);
				helper.helperSaveMensagemUsuario(usuario, codFunc, codEmp, mensagem, anonimo);
				result = FolhaReturnObject.createSuccessReturnObject("return", "created");
			}
		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}

			return;
		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}

			return;
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# salvar a mensagem.", e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}

			return;
		} finally {
			if (hnd != null) {
				JapeSession.close(hnd);
			}

			ctx.setJsonResponse(result);
		}
	}


	/**
	 * Método responsável por salvar a mensagem em um registro próprio.
	 * 
	 * @param ctx
	 */
	public void salvarMensagemUsuarioPortalRH(ServiceContext ctx) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		JsonObject mensagemObj = new JsonObject();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody(); 
			JsonObject sessao = null;

			if (requestBody.get("sessao").isJsonNull()) {
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00540",
						new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}

			sessao = requestBody.getAsJsonObject("sessao");

			// Inicio coleta de dados mensagem.
			if (requestBody.get("mensagem").isJsonNull()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00541",
				new Exception("Corpo de mensagem do JSON vazio!"));
			}

			mensagemObj = requestBody.getAsJsonObject("mensagem");

			String usuario = JsonUtils.getString(sessao, "usuario");

			String token = JsonUtils.getString(sessao, "token");

			// Inicio coleta mensagem.
			String mensagem = JsonUtils.getString(mensagemObj, "mensagem");
			Boolean anonimo = JsonUtils.getBoolean(mensagemObj, "anonimo");

			if (PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token)) {
				hnd = JapeSession.open();
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfFacade.getJdbcWrapper();
				JdbcWrapperFolha.openSession(jdbc);

				FaleComORhHelper helper = new FaleComORhHelper(jdbc, dwfFacade);
				helper.helperSaveMensagemUsuarioPortalRH(usuario, mensagem, anonimo);
				result = FolhaReturnObject.createSuccessReturnObject("return", "created");
			}
		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}

			return;
		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}

			return;
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# salvar a mensagem.", e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}

			return;
		} finally {
			if (hnd != null) {
				JapeSession.close(hnd);
			}

			ctx.setJsonResponse(result);
		}
	}


	/**
	 * Método responsável por deletar uma mensagem.
	 * 
	 * @param ctx
	 */
	public void deletaMensagemRH(ServiceContext ctx) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		JsonObject deleteObj = new JsonObject();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject sessao = null;
			
			if (requestBody.get("sessao").isJsonNull()) {
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00542",
						new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}
			
			sessao = requestBody.getAsJsonObject("sessao");

			if (requestBody.get("deletar").isJsonNull()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00543",
						new Exception("Corpo de delete do JSON vazio!"));
			}

			deleteObj = requestBody.getAsJsonObject("deletar");

			// Inicio da etapa de verificação de permissão do usuário.
			String usuario = JsonUtils.getString(sessao, "usuario");

			String token = JsonUtils.getString(sessao, "token");

			BigDecimal id = JsonUtils.getBigDecimal(deleteObj, "id");
		
			if (PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token)) {
				hnd = JapeSession.open();
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfFacade.getJdbcWrapper();
				JdbcWrapperFolha.openSession(jdbc);

				FaleComORhHelper helper = new FaleComORhHelper(jdbc, dwfFacade);
				helper.helperDeleteMensagem(id);
				result = FolhaReturnObject.createSuccessReturnObject("return", "deleted");
			}
		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}

			return;
		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}

			return;
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# deletar a mensagem.", e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}

			return;
		} finally {
			if (hnd != null) {
				JapeSession.close(hnd);
			}

			ctx.setJsonResponse(result);
		}
	}


    public void lerMensagem(ServiceContext ctx) {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;


        JsonObject result = new JsonObject();
        JsonObject readObj = new JsonObject();
        JsonObject mensagem = null;
        try {

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject sessao = null;


            if (requestBody.get("sessao").isJsonNull()) {
                throw (PortalRHSessaoInvalidaException) SKError.registry(
                        TSLevel.ERROR,
                        "PES_E00544",
                        new PortalRHSessaoInvalidaException("Sessão inválida!")
                );
            }
            sessao = requestBody.getAsJsonObject("sessao");
            if (requestBody.get("mensagem").isJsonNull()) {
                throw (Exception) SKError.registry(
                        TSLevel.ERROR,
                        "PES_E00545",
                        new Exception("Corpo de mensagem do JSON vazio!")
                );
            }
            readObj = requestBody.getAsJsonObject("mensagem");
            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");
            BigDecimal id = JsonUtils.getBigDecimal(readObj, "id");

            if (PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token)) {
                hnd = JapeSession.open();
                EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                jdbc = dwfFacade.getJdbcWrapper();
                JdbcWrapperFolha.openSession(jdbc);
                FaleComORhHelper helper = new FaleComORhHelper(jdbc, dwfFacade);
                mensagem = helper.helperLerMensagemPortalRH(id);
            }
            result = FolhaReturnObject.createSuccessReturnObject("mensagem", mensagem);

        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# ler a mensagem.", e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
        } finally {
            if (hnd != null) {
                JapeSession.close(hnd);
            }
            ctx.setJsonResponse(result);
        }
    }


    public void getSerapacaoAno(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        JsonObject anos = new JsonObject();
        JsonArray result = new JsonArray();
        NativeSql sql = null;
        ResultSet rs = null;

        try {

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject sessao = null;


            if (requestBody.get("sessao").isJsonNull()) {
                throw (PortalRHSessaoInvalidaException) SKError.registry(
                        TSLevel.ERROR,
                        "PES_E00546",
                        new PortalRHSessaoInvalidaException("Sessão inválida!")
                );
            }
            sessao = requestBody.getAsJsonObject("sessao");
            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");
            BigDecimal codUsu = JsonUtils.getBigDecimal(requestBody, "codUsu");


            if (PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token)) {
                hnd = JapeSession.open();
                EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                jdbc = dwfFacade.getJdbcWrapper();
                JdbcWrapperFolha.openSession(jdbc);

                sql = new NativeSql(jdbc);
                sql.appendSql("SELECT DISTINCT REF");
                sql.appendSql(" FROM AD_TFPGOAL");
                sql.appendSql(" WHERE AVALIADOR = :CODUSU");
                sql.appendSql(" ORDER BY REF DESC");
                sql.setNamedParameter("CODUSU", codUsu);
                rs = sql.executeQuery();

                while (rs.next()) {
                    JsonObject item = new JsonObject();
                    item.addProperty("ano", rs.getBigDecimal("REF"));
                    result.add(item);
                }

                anos = FolhaReturnObject.createSuccessReturnObject("anos", result);
            }
        } catch (PortalRHSessaoExpiradaException e) {
            anos = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
            return;
        } catch (PortalRHSessaoInvalidaException e) {
            anos = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
            return;
        } catch (Exception e) {
            anos = FolhaReturnObject.createExceptionReturnObject("ERRO.", e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
            return;
        } finally {
            ctx.setJsonResponse(anos);
            if (rs != null) {
                rs.close();
                rs = null;
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }


            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }

    }


    public void getSeparacaoCiclosAno(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        JsonArray resultJson = new JsonArray();
        JsonObject result = new JsonObject();
        NativeSql sql = null;
        ResultSet rs = null;


        try {

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject sessao = null;


            if (requestBody.get("sessao").isJsonNull()) {
                throw (PortalRHSessaoInvalidaException) SKError.registry(
                        TSLevel.ERROR,
                        "PES_E00547",
                        new PortalRHSessaoInvalidaException("Sessão inválida!")
                );
            }
            sessao = requestBody.getAsJsonObject("sessao");
            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");
            BigDecimal codUsu = JsonUtils.getBigDecimal(requestBody, "codUsu");
            BigDecimal ano = JsonUtils.getBigDecimal(requestBody, "ano");


            if (PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token)) {
                hnd = JapeSession.open();
                EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                jdbc = dwfFacade.getJdbcWrapper();
                JdbcWrapperFolha.openSession(jdbc);

                sql = new NativeSql(jdbc);
                sql.appendSql("SELECT DISTINCT GOAL.CICLO,");
                sql.appendSql(" GOAL.REF,");
                sql.appendSql(" CICLO_DET.PERINI,");
                sql.appendSql(" CICLO_DET.PERFIN");
                sql.appendSql(" FROM   AD_TFPGOAL GOAL");
                sql.appendSql(" INNER JOIN AD_TFPCICLODET CICLO_DET ON GOAL.REF = CICLO_DET.REF");
                sql.appendSql(" AND GOAL.CICLO = CICLO_DET.CICLO");
                sql.appendSql(" WHERE  GOAL.AVALIADOR = :CODUSU");
                sql.appendSql(" AND GOAL.REF = :REF");
                sql.appendSql(" ORDER  BY GOAL.CICLO ASC");
                sql.setNamedParameter("CODUSU", codUsu);
                sql.setNamedParameter("REF", ano);
                rs = sql.executeQuery();
                while (rs.next()) {
                    BigDecimal ciclo = rs.getBigDecimal("CICLO");
                    BigDecimal ref = rs.getBigDecimal("REF");
                    Timestamp perIni = rs.getTimestamp("PERINI");
                    Timestamp perFin = rs.getTimestamp("PERFIN");
                    JsonObject item = new JsonObject();
                    item.addProperty("ref", ref);
                    if (perIni != null) {
                        item.addProperty("perIni", perIni.toString());
                    } else {
                        item.addProperty("perIni", "");
                    }
                    if (perFin != null) {
                        item.addProperty("perFin", perFin.toString());
                    } else {
                        item.addProperty("perFin", "");
                    }
                    item.addProperty("ciclo", ciclo);
                    resultJson.add(item);
                }
                result = FolhaReturnObject.createSuccessReturnObject("result", resultJson);
            }
        } catch (PortalRHSessaoExpiradaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
            return;
        } catch (PortalRHSessaoInvalidaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
            return;
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("ERRO.", e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
            return;
        } finally {
            ctx.setJsonResponse(result);
            if (rs != null) {
                rs.close();
                rs = null;
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }


            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }

    }


    private static String getImage(java.sql.Blob image) throws SQLException {
        String result = "";
        byte[] imagem = getBlobAsByte(image);
        if (imagem != null && imagem.length > 0) {
            result = "data:image/png;base64," + Base64Impl.encode(imagem);
        }
        return result;
    }


    private static byte[] getBlobAsByte(Blob blob) throws SQLException {
        if (blob != null) {
            return blob.getBytes(1, (int) blob.length());
        }
        return null;
    }


    public void getListaUsuariosAvalCiclo(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;


        JsonArray resultJson = new JsonArray();
        JsonObject result = new JsonObject();
        NativeSql sql = null;
        ResultSet rs = null;


        try {

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject sessao = null;


            if (requestBody.get("sessao").isJsonNull()) {
                throw (PortalRHSessaoInvalidaException) SKError.registry(
                        TSLevel.ERROR,
                        "PES_E00548",
                        new PortalRHSessaoInvalidaException("Sessão inválida!")
                );
            }
            sessao = requestBody.getAsJsonObject("sessao");
            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");
            BigDecimal codUsu = JsonUtils.getBigDecimal(requestBody, "codUsu");
            BigDecimal ano = JsonUtils.getBigDecimal(requestBody, "ano");
            BigDecimal ciclo = JsonUtils.getBigDecimal(requestBody, "ciclo");
            boolean usarImagem = JsonUtils.getBoolean(requestBody, "usarImagem");


            if (PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token)) {
                hnd = JapeSession.open();
                EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                jdbc = dwfFacade.getJdbcWrapper();
                JdbcWrapperFolha.openSession(jdbc);

                sql = new NativeSql(jdbc);
                sql.appendSql("SELECT GOAL.REF,");
                sql.appendSql(" GOAL.CICLO,");
                sql.appendSql(" GOAL.AVALIADO,");
                sql.appendSql(" GOAL.STATUS,");
                sql.appendSql(" GOAL.TIPO,");
                sql.appendSql(" USU.NOMEUSU,");
                sql.appendSql(" (SELECT IMAGEM FROM TFPFUN FUN WHERE FUN.CODEMP = USU.CODEMP AND FUN.CODFUNC = USU.CODFUNC AND USU.CODUSU = GOAL.AVALIADO) AS IMAGEM");
                sql.appendSql(" FROM   AD_TFPGOAL GOAL");
                sql.appendSql(" INNER JOIN TSIUSU USU ON USU.CODUSU = GOAL.AVALIADO");
                sql.appendSql(" WHERE  GOAL.AVALIADOR = :CODUSU");
                sql.appendSql(" AND GOAL.REF = :REF");
                sql.appendSql(" AND GOAL.CICLO = :CICLO");
                sql.appendSql(" ORDER  BY USU.NOMEUSU ASC");
                sql.setNamedParameter("CODUSU", codUsu);
                sql.setNamedParameter("REF", ano);
                sql.setNamedParameter("CICLO", ciclo);
                rs = sql.executeQuery();
                while (rs.next()) {
                    BigDecimal ciclo_ = rs.getBigDecimal("CICLO");
                    BigDecimal ref = rs.getBigDecimal("REF");
                    BigDecimal avaliado = rs.getBigDecimal("AVALIADO");
                    String status = rs.getString("STATUS");
                    String nomeUsu = rs.getString("NOMEUSU");
                    JsonObject item = new JsonObject();
                    item.addProperty("ref", ref);
                    item.addProperty("ciclo", ciclo_);
                    item.addProperty("avaliado", avaliado);
                    if (status != null && !"".equals(status)) {
                        item.addProperty("status", status);
                    } else {
                        item.addProperty("status", "");
                    }
                    item.addProperty("nomeUsu", nomeUsu);
                    item.addProperty("tipo", rs.getString("TIPO"));
                    if (usarImagem) {
                        item.addProperty("imagem", getImage(rs.getBlob("IMAGEM")));
                    }
                    resultJson.add(item);
                }
                result = FolhaReturnObject.createSuccessReturnObject("result", resultJson);

            }
        } catch (PortalRHSessaoExpiradaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
            return;
        } catch (PortalRHSessaoInvalidaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
            return;
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("ERRO.", e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
            return;
        } finally {
            ctx.setJsonResponse(result);
            if (rs != null) {
                rs.close();
                rs = null;
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }


            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }

    }


    public void getListaCriteriosAval(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;


        JsonArray resultJson = new JsonArray();
        JsonObject result = new JsonObject();
        NativeSql sql = null;
        ResultSet rs = null;


        try {

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject sessao = null;


            if (requestBody.get("sessao").isJsonNull()) {
                throw (PortalRHSessaoInvalidaException) SKError.registry(
                        TSLevel.ERROR,
                        "PES_E00549",
                        new PortalRHSessaoInvalidaException("Sessão inválida!")
                );
            }
            sessao = requestBody.getAsJsonObject("sessao");
            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");
            BigDecimal codUsu = JsonUtils.getBigDecimal(requestBody, "codUsu");
            BigDecimal ano = JsonUtils.getBigDecimal(requestBody, "ano");
            BigDecimal ciclo = JsonUtils.getBigDecimal(requestBody, "ciclo");
            BigDecimal avaliado = JsonUtils.getBigDecimal(requestBody, "avaliado");


            if (PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token)) {
                hnd = JapeSession.open();
                EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                jdbc = dwfFacade.getJdbcWrapper();
                JdbcWrapperFolha.openSession(jdbc);
                sql = new NativeSql(jdbc);
                sql.appendSql("SELECT DET.REF,");
                sql.appendSql(" DET.CICLO,");
                sql.appendSql(" DET.AVALIADO AS COD_USU,");
                sql.appendSql(" USU.NOMEUSU AS NOME_USU,");
                sql.appendSql(" DET.NOTA,");
                sql.appendSql(" DET.COMENTARIOS,");
                sql.appendSql(" DET.CRITERIO AS COD_CRITERIO,");
                sql.appendSql(" CVC.CRITERIO AS TITLE_CRITERIO,");
                sql.appendSql(" CVC.DESCRICAO AS DESCR_CRITERIO");
                sql.appendSql(" FROM AD_TFPGOALDET DET");
                sql.appendSql(" INNER JOIN AD_TFPCVC CVC ON CVC.NRO = DET.CRITERIO");
                sql.appendSql(" INNER JOIN TSIUSU USU ON USU.CODUSU = DET.AVALIADO");
                sql.appendSql(" WHERE  DET.REF = :REF");
                sql.appendSql(" AND DET.CICLO = :CICLO");
                sql.appendSql(" AND DET.AVALIADO = :AVALIADO");
                sql.appendSql(" AND DET.AVALIADOR = :CODUSU");
                sql.setNamedParameter("CODUSU", codUsu);
                sql.setNamedParameter("REF", ano);
                sql.setNamedParameter("CICLO", ciclo);
                sql.setNamedParameter("AVALIADO", avaliado);
                rs = sql.executeQuery();
                while (rs.next()) {
                    BigDecimal ciclo_ = rs.getBigDecimal("CICLO");
                    BigDecimal avaliado_ = rs.getBigDecimal("COD_USU");
                    String nomeUsu = rs.getString("NOME_USU");
                    BigDecimal nota = rs.getBigDecimal("NOTA");
                    String comentarios = rs.getString("COMENTARIOS");
                    BigDecimal codCriterio = rs.getBigDecimal("COD_CRITERIO");
                    String tituloCriterio = rs.getString("TITLE_CRITERIO");
                    String descricao = rs.getString("DESCR_CRITERIO");
                    JsonObject item = new JsonObject();
                    item.addProperty("ciclo", ciclo_);
                    item.addProperty("avaliado", avaliado_);
                    item.addProperty("nomeUsu", nomeUsu);
                    item.addProperty("codCriterio", codCriterio);
                    if (nota != null) {
                        item.addProperty("nota", nota);
                    } else {
                        item.addProperty("nota", "");
                    }
                    if (comentarios != null && !"".equals(comentarios)) {
                        item.addProperty("comentarios", comentarios);
                    } else {
                        item.addProperty("comentarios", "");
                    }
                    if (tituloCriterio != null && !"".equals(tituloCriterio)) {
                        item.addProperty("tituloCriterio", tituloCriterio);
                    } else {
                        item.addProperty("tituloCriterio", "");
                    }
                    if (descricao != null && !"".equals(descricao)) {
                        item.addProperty("descricao", descricao);
                    } else {
                        item.addProperty("descricao", "");
                    }
                    resultJson.add(item);
                }
                result = FolhaReturnObject.createSuccessReturnObject("result", resultJson);
            }
        } catch (PortalRHSessaoExpiradaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
            return;
        } catch (PortalRHSessaoInvalidaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
            return;
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("ERRO.", e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
            return;
        } finally {
            ctx.setJsonResponse(result);
            if (rs != null) {
                rs.close();
                rs = null;
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }


            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }

    }


    public void salvarAvaliacao(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        NativeSql sql = null;
        NativeSql sql1 = null;
        NativeSql update = null;
        NativeSql update1 = null;

        ResultSet rs = null;
        ResultSet rs1 = null;

        BigDecimal qtd = BigDecimal.ZERO;

        try {
            JsonObject requestBody = ctx.getJsonRequestBody();

            JsonObject sessao = null;

            if (!requestBody.get("sessao").isJsonNull())
                sessao = requestBody.getAsJsonObject("sessao");
            else
                throw SKError.registry(TSLevel.ERROR, "PES_E00550", new PortalRHSessaoInvalidaException("Sessão inválida!"));

            if (!requestBody.has("REF") || !requestBody.has("CICLO") || !requestBody.has("AVALIADOR") || !requestBody.has("AVALIADO")) {
                if (!requestBody.has("REF"))
                    throw SKError.registry(TSLevel.ERROR, "PES_E00554", new Exception("REF não informado."));

                if (!requestBody.has("CICLO"))
                    throw SKError.registry(TSLevel.ERROR, "PES_E00553", new Exception("CICLO não informado."));

                if (!requestBody.has("AVALIADOR"))
                    throw SKError.registry(TSLevel.ERROR, "PES_E00551", new Exception("AVALIADOR não informado."));

                if (!requestBody.has("AVALIADO"))
                    throw SKError.registry(TSLevel.ERROR, "PES_E00552", new Exception("AVALIADO não informado."));
            }

            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");

            String status = JsonUtils.getString(requestBody, "STATUS");

            BigDecimal ano = JsonUtils.getBigDecimal(requestBody, "REF");
            BigDecimal ciclo = JsonUtils.getBigDecimal(requestBody, "CICLO");
            BigDecimal avaliado = JsonUtils.getBigDecimal(requestBody, "AVALIADO");
            BigDecimal avaliador = JsonUtils.getBigDecimal(requestBody, "AVALIADOR");
            JsonArray avaliacoes = JsonUtils.getJsonArray(requestBody, "AVALIACOES");

            if (PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token)) {
                hnd = JapeSession.open();

                EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                jdbc = dwfFacade.getJdbcWrapper();
                JdbcWrapperFolha.openSession(jdbc);

                sql = new NativeSql(jdbc);
                sql.appendSql("SELECT COUNT(1) AS QTD FROM AD_TFPGOAL");
                sql.appendSql(" WHERE REF = :REF");
                sql.appendSql(" AND CICLO = :CICLO");
                sql.appendSql(" AND AVALIADOR = :AVALIADOR");
                sql.appendSql(" AND AVALIADO = :AVALIADO");

                sql.setNamedParameter("REF", ano);
                sql.setNamedParameter("CICLO", ciclo);
                sql.setNamedParameter("AVALIADO", avaliado);
                sql.setNamedParameter("AVALIADOR", avaliador);

                rs = sql.executeQuery();

                if (rs.next())
                    qtd = rs.getBigDecimal("QTD");

                if (qtd.compareTo(BigDecimal.ZERO) == 1) {
                    update = new NativeSql(jdbc);
                    update.appendSql("UPDATE AD_TFPGOAL");
                    update.appendSql(" SET STATUS = :STATUS");
                    update.appendSql(" WHERE REF = :REF");
                    update.appendSql(" AND CICLO = :CICLO");
                    update.appendSql(" AND AVALIADOR = :AVALIADOR");
                    update.appendSql(" AND AVALIADO = :AVALIADO");

                    update.setNamedParameter("STATUS", status);
                    update.setNamedParameter("REF", ano);
                    update.setNamedParameter("CICLO", ciclo);
                    update.setNamedParameter("AVALIADO", avaliado);
                    update.setNamedParameter("AVALIADOR", avaliador);

                    update.executeUpdate();
                } else {
                    update = new NativeSql(jdbc);
                    update.appendSql("INSERT INTO AD_TFPGOAL(REF, CICLO, AVALIADOR, AVALIADO, STATUS)");
                    update.appendSql(" VALUES(:REF, :CICLO, :AVALIADOR, :AVALIADO, :STATUS)");

                    update.setNamedParameter("REF", ano);
                    update.setNamedParameter("CICLO", ciclo);
                    update.setNamedParameter("AVALIADOR", avaliador);
                    update.setNamedParameter("AVALIADO", avaliado);
                    update.setNamedParameter("STATUS", status);

                    update.executeUpdate();
                }

                Iterator<JsonElement> iterator = avaliacoes.iterator();
                int countSuccess = 0;

                while (iterator.hasNext()) {
                    JsonObject avaliacao = iterator.next().getAsJsonObject();

                    String nota = JsonUtils.getString(avaliacao, "NOTA");
                    String comentario = JsonUtils.getString(avaliacao, "COMENTARIO");

                    if (!avaliacao.has("CRITERIO"))
                        throw SKError.registry(TSLevel.ERROR, "PES_E00555", new Exception("CRITERIO não informado."));

                    BigDecimal criterio = JsonUtils.getBigDecimal(avaliacao, "CRITERIO");

                    sql1 = new NativeSql(jdbc);
                    sql1.appendSql("SELECT COUNT(1) AS QTD FROM AD_TFPGOALDET");
                    sql1.appendSql(" WHERE REF = :REF");
                    sql1.appendSql(" AND CICLO = :CICLO");
                    sql1.appendSql(" AND AVALIADOR = :AVALIADOR");
                    sql1.appendSql(" AND AVALIADO = :AVALIADO");
                    sql1.appendSql(" AND CRITERIO = :CRITERIO");

                    sql1.setNamedParameter("REF", ano);
                    sql1.setNamedParameter("CICLO", ciclo);
                    sql1.setNamedParameter("AVALIADO", avaliado);
                    sql1.setNamedParameter("AVALIADOR", avaliador);
                    sql1.setNamedParameter("CRITERIO", criterio);

                    rs1 = sql1.executeQuery();

                    if (rs1.next())
                        qtd = rs1.getBigDecimal("QTD");

                    rs1.close();
                    NativeSql.releaseResources(sql1);

                    if (qtd.compareTo(BigDecimal.ZERO) == 1) {
                        update1 = new NativeSql(jdbc);
                        update1.appendSql("UPDATE AD_TFPGOALDET");
                        update1.appendSql(" SET NOTA = :NOTA,");
                        update1.appendSql(" COMENTARIOS = :COMENTARIOS");
                        update1.appendSql(" WHERE REF = :REF");
                        update1.appendSql(" AND CICLO = :CICLO");
                        update1.appendSql(" AND AVALIADOR = :AVALIADOR");
                        update1.appendSql(" AND AVALIADO = :AVALIADO");
                        update1.appendSql(" AND CRITERIO = :CRITERIO");

                        update1.setNamedParameter("REF", ano);
                        update1.setNamedParameter("CICLO", ciclo);
                        update1.setNamedParameter("AVALIADO", avaliado);
                        update1.setNamedParameter("AVALIADOR", avaliador);
                        update1.setNamedParameter("CRITERIO", criterio);
                        update1.setNamedParameter("NOTA", nota);
                        update1.setNamedParameter("COMENTARIOS", comentario);

                        update1.executeUpdate();

                        countSuccess++;

                        NativeSql.releaseResources(update1);
                    } else {
                        update1 = new NativeSql(jdbc);
                        update1.appendSql("INSERT INTO AD_TFPGOALDET(REF, CICLO, AVALIADOR, AVALIADO, CRITERIO, NOTA, COMENTARIOS)");
                        update1.appendSql(" VALUES (:REF, :CICLO, :AVALIADOR, :AVALIADO, :CRITERIO, :NOTA, :COMENTARIOS)");

                        update1.setNamedParameter("REF", ano);
                        update1.setNamedParameter("CICLO", ciclo);
                        update1.setNamedParameter("AVALIADO", avaliado);
                        update1.setNamedParameter("AVALIADOR", avaliador);
                        update1.setNamedParameter("CRITERIO", criterio);
                        update1.setNamedParameter("NOTA", nota);
                        update1.setNamedParameter("COMENTARIOS", comentario);

                        update1.executeUpdate();

                        countSuccess++;

                        NativeSql.releaseResources(update1);
                    }
                }

                if (avaliacoes.size() == countSuccess)
                    result = FolhaReturnObject.createSuccessReturnObject("mensagem", "Atualização feita com sucesso");
                else
                    result = FolhaReturnObject.createExceptionReturnObject("Algum UPDATE ou INSERT não foi realizado na classe salvarAvaliacao");
            }
        } catch (PortalRHSessaoExpiradaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

            if (context != null)
                context.setRollbackOnly();
        } catch (PortalRHSessaoInvalidaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

            if (context != null)
                context.setRollbackOnly();
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("ERRO.", e);

            if (context != null)
                context.setRollbackOnly();
        } finally {
            ctx.setJsonResponse(result);

            if (rs != null) {
                rs.close();
                rs = null;
            }

            if (rs1 != null) {
                rs1.close();
                rs1 = null;
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (sql1 != null) {
                NativeSql.releaseResources(sql1);
                sql1 = null;
            }

            if (update != null) {
                NativeSql.releaseResources(update);
                update = null;
            }

            if (update1 != null) {
                NativeSql.releaseResources(update1);
                update1 = null;
            }

            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }


    public void getInfoUsuarioCard(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();

        try {
            JsonObject requestBody = ctx.getJsonRequestBody();

            JsonObject sessao = null;

            if (!requestBody.get("sessao").isJsonNull())
                sessao = requestBody.getAsJsonObject("sessao");
            else
                throw SKError.registry(TSLevel.ERROR, "PES_E00556", new PortalRHSessaoInvalidaException("Sessão inválida!"));

            String usuario = JsonUtils.getString(sessao, "usuario");

            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");

            String token = JsonUtils.getString(sessao, "token");

            if (PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token)) {
                hnd = JapeSession.open();

                EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                jdbc = dwfFacade.getJdbcWrapper();
                JdbcWrapperFolha.openSession(jdbc);

                PortalRhMaisHelper helper = new PortalRhMaisHelper(jdbc, dwfFacade);
                JsonObject dadosUsuario = helper.getInfoUsuarioCard(usuario, codFunc, codEmp);

                String cpf = JsonUtils.getString(dadosUsuario, "cpf");

                result = FolhaReturnObject.createSuccessReturnObject("usuario", dadosUsuario);
                result.add("empresas", helper.getEmpresasInfo(cpf));
            }
        } catch (PortalRHSessaoExpiradaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

            if (context != null)
                context.setRollbackOnly();
        } catch (PortalRHSessaoInvalidaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

            if (context != null)
                context.setRollbackOnly();
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as informações do usuário.", e);

            if (context != null)
                context.setRollbackOnly();
        } finally {
            if (hnd != null)
                JapeSession.close(hnd);

            ctx.setJsonResponse(result);
        }
    }


    public void getInfoUsuarioCompleta(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();

        try {
            JsonObject requestBody = ctx.getJsonRequestBody();

            JsonObject sessao = null;
            if (!(requestBody.get("sessao").isJsonNull()))
                sessao = requestBody.getAsJsonObject("sessao");
            else
                throw SKError.registry(TSLevel.ERROR, "PES_E00557", new PortalRHSessaoInvalidaException("Sessão inválida!"));

            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");

            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");

            PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token);

            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            PortalRhMaisHelper helper = new PortalRhMaisHelper(jdbc, dwfFacade);
            JsonObject dadosUsuario = helper.getInfoCompletaUsuario(usuario, codFunc, codEmp);
            result = FolhaReturnObject.createSuccessReturnObject("usuario", dadosUsuario);
        } catch (PortalRHSessaoExpiradaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

            if (context != null)
                context.setRollbackOnly();
        } catch (PortalRHSessaoInvalidaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

            if (context != null)
                context.setRollbackOnly();
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as informações do usuário.", e);

            if (context != null)
                context.setRollbackOnly();
        } finally {
            if (hnd != null)
                JapeSession.close(hnd);

            ctx.setJsonResponse(result);
        }
    }


	public void envioHoleriteEmail(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			JsonObject requestBody = ctx.getJsonRequestBody();

			JsonObject sessao = (JsonObject) JsonUtils.getJsonElement(requestBody, "sessao");

			if (sessao == null || sessao.isJsonNull())
				throw SKError.registry(TSLevel.ERROR, "PES_E00558", new PortalRHSessaoInvalidaException("Sessão inválida!"));

			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

			String referenciaCompleta = JsonUtils.getString(requestBody, "referenciaCompleta");
			String tipFolha = JsonUtils.getString(requestBody, "tipFolha");
			String email = EmailHelper.getEmailDestinatario(codEmp, codFunc);
			BigDecimal codUsu = FolhaUtils.getCodUsu(jdbc, codEmp, codFunc);
			String nomeFunc = new RequestHelper(jdbc).getNomeLiderado(codUsu);
			String docParameter = PortalRhMaisHelper.getDocParameter(tipFolha);
			JsonObject params = PortalRhMaisHelper.buildParams(tipFolha, codEmp, codFunc, referenciaCompleta);
			JsonObject dialogOptions = PortalRhMaisHelper.buildDialogOptions(tipFolha, referenciaCompleta, nomeFunc);
			JsonObject relParams = PortalRhMaisHelper.buildRelParams(params, dialogOptions);
			boolean enviado = EmailHelper.enviarRelatorioEmail(dwfFacade, docParameter, relParams, email);

			if (enviado) {
				result = FolhaReturnObject.createSuccessReturnObject("success", "Email enviado com sucesso!");
				result.addProperty("email", email);
			}

		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null)
				context.setRollbackOnly();
		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null)
				context.setRollbackOnly();
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Erro ao enviar o holerite via e-mail.", e);

			if (context != null)
				context.setRollbackOnly();
		} finally {
			if (result != null)
				ctx.setJsonResponse(result);

			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}


	public void alterarInfoBasicasUsuario(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();

			JsonObject sessao = null;
			if (requestBody.get("sessao").isJsonNull()) {
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00559",
						new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}
			sessao = requestBody.getAsJsonObject("sessao");
			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			PortalRhMaisHelper helper = new PortalRhMaisHelper(jdbc, dwfFacade);

			JsonObject informacoes = JsonUtils.getJsonObject(requestBody, "informacoes");
			String imagem = JsonUtils.getString(informacoes, "imagem");

			// Campos opcionais, cada uma delas poderá ou não ser passada em um determinado momento.
			String telefone = null;
			String celular = null;
			String nomesocial = null;
			if (informacoes.has("telefone"))
				telefone = JsonUtils.getString(informacoes, "telefone");
			if (informacoes.has("celular"))
				celular = JsonUtils.getString(informacoes, "celular");
			if (informacoes.has("nomeSocial"))
				nomesocial = JsonUtils.getString(informacoes, "nomeSocial");

			helper.setInformacoesBasicasUsuario(codEmp, codFunc, imagem, telefone, celular, nomesocial);

			result = FolhaReturnObject.createSuccessReturnObject();

		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;

		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;

		} catch (PortalRHRequisicaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;

		} catch (Exception e) {
			e.printStackTrace();
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;

		} finally {
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}
			if (hnd != null) {
				JapeSession.close(hnd);
			}
			ctx.setJsonResponse(result);
		}
	}


	public void requisitarAlteracaoInfosUsuario(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

			String cpf = null;
			if (resourceIdPortal.equals(ctx.getResourceId())) {
				JsonObject sessao = null;
				if (requestBody.get("sessao").isJsonNull()) {
					throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00560",
							new PortalRHSessaoInvalidaException("Sessão inválida!"));
				}
				sessao = requestBody.getAsJsonObject("sessao");
				cpf = JsonUtils.getString(sessao, "usuario");
				String token = JsonUtils.getString(sessao, "token");
				PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(cpf, token, codEmp, codFunc);
			}

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			PortalRhMaisHelper helper = new PortalRhMaisHelper(jdbc, dwfFacade);
			PortalRhMaisSegurancaHelper segurancaHelper = null;

			String obs = JsonUtils.getString(requestBody, "obs");
			JsonArray anexosEscolaridade = requestBody.getAsJsonArray("anexosEscolaridade");
			JsonArray anexosEstCivil = requestBody.getAsJsonArray("anexosEstadoCivil");
			JsonArray anexosNome = requestBody.getAsJsonArray("anexosNome");
			JsonArray anexosEndereco = requestBody.getAsJsonArray("anexosEndereco");

			JsonObject ajustes = JsonUtils.getJsonObject(requestBody, "ajustes");
			JsonObject endereco = JsonUtils.getJsonObject(requestBody, "endereco");
			BigDecimal impacto = JsonUtils.getBigDecimal(requestBody, "impacto");

			JsonObject info = null;
			boolean ehEdicaoReq = false;
			boolean editouEnderecoReq = false;

			if (cpf == null) {
				segurancaHelper = new PortalRhMaisSegurancaHelper(jdbc);
				cpf = segurancaHelper.getCpfByCodempCodfunc(codEmp, codFunc);
			}

			if (ajustes.has("infoEdicaoReq")) {
				info = JsonUtils.getJsonObject(ajustes, "infoEdicaoReq");
				ehEdicaoReq = JsonUtils.getBoolean(info, "ehEdicaoReq");
				editouEnderecoReq = JsonUtils.getBoolean(info, "editouEnderecoReq");
			}

			if (ehEdicaoReq) {
		    	// Cancela a requisição que se pretende editar
				JsonObject infoAdapter = new JsonObject();
				infoAdapter.add("INFO", info);
				helper.cancelarRequisicao(infoAdapter, cpf);

				// Cria a requisição que substitui a que foi cancelada
				if (editouEnderecoReq)
					setaReqEndereco(cpf, codEmp, codFunc, helper, obs, anexosEndereco, endereco, impacto);
				else
					setaReqDadosCadastrais(cpf, codEmp, codFunc, helper, obs, anexosEscolaridade, anexosEstCivil, anexosNome, ajustes, impacto);

			} else {
				setaReqDadosCadastrais(cpf, codEmp, codFunc, helper, obs, anexosEscolaridade, anexosEstCivil, anexosNome, ajustes, impacto);

				// Verifica se houve alterações no endereço
		    	// Se houve, inclui requisição para endereço
				if (anexosEndereco != null && anexosEndereco.size() > 0)
					setaReqEndereco(cpf, codEmp, codFunc, helper, obs, anexosEndereco, endereco, impacto);
			}

			result = FolhaReturnObject.createSuccessReturnObject();
			result.addProperty("codEmp", codEmp);
			result.addProperty("codFunc", codFunc);
			result.add("ajustes", ajustes);
			result.add("endereco", endereco);

		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;

		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;

		} catch (PortalRHRequisicaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;

		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;

		} finally {
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}
			if (hnd != null) {
				JapeSession.close(hnd);
			}
			ctx.setJsonResponse(result);
		}
	}


	private void setaReqEndereco(String usuario, BigDecimal codEmp, BigDecimal codFunc, PortalRhMaisHelper helper, String obs, JsonArray anexosEndereco, JsonObject endereco, BigDecimal impacto) {
		if (!endereco.isJsonNull() && !endereco.toString().equals("{}")) {
			Timestamp dhSolicit = TimeUtils.getNow();
			helper.setRequisicaoAlteracaoEndereco(codEmp, codFunc, endereco, anexosEndereco, obs, impacto, usuario, dhSolicit);
		}
	}


	private void setaReqDadosCadastrais(String usuario, BigDecimal codEmp, BigDecimal codFunc, PortalRhMaisHelper helper, String obs, JsonArray anexosEscolaridade, JsonArray anexosEstCivil, JsonArray anexosNome, JsonObject ajustes, BigDecimal impacto) throws Exception {
		if (!ajustes.isJsonNull() && !ajustes.toString().equals("{}")) {
			helper.setRequisicaoAlteracaoInfoUsuario(codEmp, codFunc, ajustes, obs, impacto, anexosEscolaridade, anexosEstCivil, anexosNome, usuario);
		}
	}


	public void getTimeline(final ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			final JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject sessao = null;

			if (requestBody.get("sessao").isJsonNull()) {
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00561",
						new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}
			sessao = requestBody.getAsJsonObject("sessao");
			final String usuario = JsonUtils.getString(sessao, "usuario");
			final String token = JsonUtils.getString(sessao, "token");
			final BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			final BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

			final JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			String search = null;
			if (requestBody.has("SEARCH")) {
				search = requestBody.get("SEARCH").getAsString().toLowerCase();
			}

			JsonArray list = null;
			int totalTimeLineItens;
			if(MGECoreParameter.getParameterAsBoolean("mgepes.ativa.inmemorydataset.batida.ponto")) {
				EmployeeTimelineHelperNew timeline = new EmployeeTimelineHelperNew(codEmp, codFunc);
				list = timeline.getTimeline(search, jsonInfo);
				totalTimeLineItens = timeline.getTotalTimelineItens();
			} else {
				EmployeeTimelineHelper timeline = new EmployeeTimelineHelper(jdbc, codEmp, codFunc);
				list = timeline.getTimeline(search, jsonInfo);
				totalTimeLineItens = timeline.getTotalTimelineItens();
			}

			result = FolhaReturnObject.createSuccessReturnObject("timeline", list);
			result.addProperty("totalSize", totalTimeLineItens);

		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;

		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;

		} catch (PortalRHRequisicaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;

		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;

		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
			if (hnd != null) {
				JapeSession.close(hnd);
			}
			ctx.setJsonResponse(result);
		}
	}


	public void carregarLogradouros(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = null;
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

			String cpf = null;
			if (resourceIdPortal.equals(ctx.getResourceId())) {
				JsonObject sessao = null;
				if (requestBody.get("sessao").isJsonNull()) {
					throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00560",
							new PortalRHSessaoInvalidaException("Sessão inválida!"));
				}
				sessao = requestBody.getAsJsonObject("sessao");
				cpf = JsonUtils.getString(sessao, "usuario");
				String token = JsonUtils.getString(sessao, "token");
				PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(cpf, token);
			}

        	hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			PortalRhMaisHelper helper = new PortalRhMaisHelper(jdbc, dwfFacade);
			result = helper.getListaLogradouros(jsonInfo);

		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;

		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;

		} catch (Exception e) {
        	result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os logradouros.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;

		} finally {
			if (hnd != null) {
				JapeSession.close(hnd);
			}
			ctx.setJsonResponse(result);
		}
	}


	public void carregarListaCargaHoraria(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = null;
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			this.validaSessao(requestBody);
			String codEmp = JsonUtils.getString(requestBody, "codemp");
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

        	hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			PortalRhMaisHelper helper = new PortalRhMaisHelper(jdbc, dwfFacade);
			result = helper.getListaCargaHoraria(jsonInfo, new BigDecimal(codEmp));

		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;

		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;

		} catch (Exception e) {
        	result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os logradouros.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;

		} finally {
			if (hnd != null) {
				JapeSession.close(hnd);
			}
			ctx.setJsonResponse(result);
		}
	}


	public void carregarBairros(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = null;
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

			String cpf = null;
			if (resourceIdPortal.equals(ctx.getResourceId())) {
				JsonObject sessao = null;
				if (requestBody.get("sessao").isJsonNull()) {
					throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00560",
							new PortalRHSessaoInvalidaException("Sessão inválida!"));
				}
				sessao = requestBody.getAsJsonObject("sessao");
				cpf = JsonUtils.getString(sessao, "usuario");
				String token = JsonUtils.getString(sessao, "token");
				PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(cpf, token);
			}

        	hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			PortalRhMaisHelper helper = new PortalRhMaisHelper(jdbc, dwfFacade);
			result = helper.getListaBairros(jsonInfo);

		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;

		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;

		} catch (Exception e) {
        	result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os bairros.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;

		} finally {
			if (hnd != null) {
				JapeSession.close(hnd);
			}
			ctx.setJsonResponse(result);
		}
	}

	
	
	public void carregarCidades(ServiceContext ctx) throws Exception {
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = null;

		try {
			
			JsonObject 	requestBody	= ctx.getJsonRequestBody(),
						jsonInfo	= requestBody.getAsJsonObject("jsonInfo");

			String cpf = null;
			if (resourceIdPortal.equals(ctx.getResourceId())) {
			
				JsonObject sessao = null;
				if (!requestBody.get("sessao").isJsonNull()) {
	
					sessao = requestBody.getAsJsonObject("sessao");
					cpf = JsonUtils.getString(sessao, "usuario");
					String token = JsonUtils.getString(sessao, "token");
					PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(cpf, token);
	
				} else{
					throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00560", new PortalRHSessaoInvalidaException("Sessão inválida!"));
				}
			}
			
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			
			JdbcWrapperFolha.openSession(jdbc);

			PortalRhMaisHelper helper	= new PortalRhMaisHelper(jdbc, dwfFacade);
			
			result = helper.getListaCidades(jsonInfo);
			 
		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				this.context.setRollbackOnly();
			}
		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				this.context.setRollbackOnly();
			}
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as cidades.", e);
			if (context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			if (hnd != null) {
				JapeSession.close(hnd);
			}
			
			ctx.setJsonResponse(result);
		}

	}

	
	public void carregarEstados(ServiceContext ctx) throws Exception {
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = null;

		try {
			
			JsonObject requestBody = ctx.getJsonRequestBody();
						
			JsonObject sessao = null;
			if (!requestBody.get("sessao").isJsonNull()) {
				sessao = requestBody.getAsJsonObject("sessao");
			} else{
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00565", new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}
			
			String usuario	= JsonUtils.getString(sessao, "usuario");
			String token	= JsonUtils.getString(sessao, "token");

			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			
			PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token);
			
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			
			JdbcWrapperFolha.openSession(jdbc);

			PortalRhMaisHelper helper	= new PortalRhMaisHelper(jdbc, dwfFacade);
			
			result = helper.getListaEstados(jsonInfo);

		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				this.context.setRollbackOnly();
			}
		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				this.context.setRollbackOnly();
			}
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os estados.", e);
			if (context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			if (hnd != null) {
				JapeSession.close(hnd);
			}
			
			ctx.setJsonResponse(result);
		}
	}


	public void carregaPaises(ServiceContext ctx) throws Exception {
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = null;

		try {
			
			JsonObject requestBody = ctx.getJsonRequestBody();
						
			JsonObject sessao = null;
			if (!requestBody.get("sessao").isJsonNull()) {
				sessao = requestBody.getAsJsonObject("sessao");
			} else{
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00566", new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}
			
			String usuario	= JsonUtils.getString(sessao, "usuario");
			String token	= JsonUtils.getString(sessao, "token");

			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			
			PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token);
			
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			
			JdbcWrapperFolha.openSession(jdbc);

			PortalRhMaisHelper helper	= new PortalRhMaisHelper(jdbc, dwfFacade);
			
			result = helper.getListaPaises(jsonInfo);

		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				this.context.setRollbackOnly();
			}
		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				this.context.setRollbackOnly();
			}
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os países.", e);
			if (context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			if (hnd != null) {
				JapeSession.close(hnd);
			}
			
			ctx.setJsonResponse(result);
		}
	}

	
	public void buscaDescricaoPais(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd 	= null;
		JdbcWrapper jdbc	= null;
		NativeSql sql		= null;
		ResultSet res		= null;
		JsonObject resultJson = null;
		JsonObject DESCRICAO = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			BigDecimal codigoPais = JsonUtils.getBigDecimal(requestBody, "codigo");
			
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT DESCRICAO ");
			sql.appendSql("FROM TSIPAI ");
			sql.appendSql("WHERE CODPAIS = :CODPAIS");
			sql.setNamedParameter("CODPAIS", codigoPais);
			
			res = sql.executeQuery();
			
			while(res.next()) {
				resultJson = new JsonObject();
				
				resultJson.addProperty("DESCRICAO", res.getString("DESCRICAO"));
			}
			
			DESCRICAO = FolhaReturnObject.createSuccessReturnObject("DESCRICAO", resultJson);
			
			
		} catch(Exception ex){
			
			DESCRICAO = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar a descrição do país", ex);
			
			if (context != null) {
				this.context.setRollbackOnly();
			}
		} finally{
			
			ctx.setJsonResponse(DESCRICAO);
			
			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
		}
	}


	public void getAuditorias(ServiceContext ctx) throws Exception {
		
		JapeSession.SessionHandle hnd 	= null;
		JdbcWrapper jdbc	= null;
		JsonObject result	= new JsonObject();

		try {
			hnd = JapeSession.open();
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			JsonObject sessao = null;
			if (!requestBody.get("sessao").isJsonNull()) {
				sessao = requestBody.getAsJsonObject("sessao");
			} else{
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00567", new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}
			
			String usuario		= JsonUtils.getString(sessao, "usuario");
			String token		= JsonUtils.getString(sessao, "token");
			
			BigDecimal codEmp	= JsonUtils.getBigDecimal(requestBody, "CODEMP");
		    BigDecimal codFunc	= JsonUtils.getBigDecimal(requestBody, "CODFUNC");
		    
		    PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);
			
			result = FolhaReturnObject.createSuccessReturnObject("auditoria", getAuditorias(jdbc, requestBody));
			
		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				this.context.setRollbackOnly();
			}
		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				this.context.setRollbackOnly();
			}
		} catch (PortalRHRequisicaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				this.context.setRollbackOnly();
			}
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar as auditorias.", e);
			if (context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}

	}

	
	private JsonObject getAuditorias(JdbcWrapper jdbc, JsonObject requestBody) throws Exception {
		
		String ref		= JsonUtils.getString(requestBody, "REFERENCIA");
		
		String sCodEmp	= JsonUtils.getString(requestBody, "CODEMP");
		String sCodFunc	= JsonUtils.getString(requestBody, "CODFUNC");
		String tipFol	= JsonUtils.getString(requestBody, "TIPFOLHA");
		
		BigDecimal codEmp = BigDecimal.valueOf(Long.parseLong(sCodEmp));
		BigDecimal codFun = BigDecimal.valueOf(Long.parseLong(sCodFunc));
		
		return getPayrollData(codEmp , codFun, ref, tipFol);

	}


	private JsonObject getPayrollData(BigDecimal codEmp, BigDecimal codFunc, String ref, String tipFol) throws Exception {

		Timestamp dtRef;
		try {
			dtRef = new Timestamp(TimeUtils.toDate(ref));
		} catch (Exception e) {
			return null;
		}

		PayrollPersister payrollP = new PayrollPersister(true);

		List<Payroll> folhas = payrollP.recover(codEmp, codFunc, dtRef, tipFol);
		
		if (folhas.size() == 0) {
			return null;
		}

		Payroll pay = folhas.get(0);

		return pay.toJson();

	}


	public void getRequestInfo(ServiceContext ctx) throws Exception {
		
		JapeSession.SessionHandle hnd	= null;
		JdbcWrapper jdbc	= null;
		JsonObject result	= new JsonObject();

		try {
			
			hnd = JapeSession.open();
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			JsonObject sessao = requestBody.getAsJsonObject("sessao");
			String usuario		= JsonUtils.getString(sessao, "usuario");
			String token		= JsonUtils.getString(sessao, "token");
			
	        PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token);
	        
	        BigDecimal codUsu = new PortalRhMaisHelper(jdbc, dwfFacade).getCodUsu(usuario, null, null);
	        
	        BigDecimal reqID		= JsonUtils.getBigDecimal(requestBody, "REQID");
	        BigDecimal orgID		= JsonUtils.getBigDecimal(requestBody, "ORGID");
	        ProcessoManager.RequestType type		= ProcessoManager.RequestType.parse(JsonUtils.getString(requestBody, "TYPE"));

	        result.addProperty("status", new RequestHelper(jdbc).getRequestStatusText(reqID, codUsu));
			result.add("details", getRequestDetails(jdbc, orgID, type));
			
		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				this.context.setRollbackOnly();
			}
		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				this.context.setRollbackOnly();
			}
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Erro# ao buscar informações da requisição.", e);
			if (context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			jdbc.closeSession();
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}


	private JsonObject getRequestDetails(JdbcWrapper jdbc, BigDecimal reqID, ProcessoManager.RequestType type) throws Exception {
		
		JsonObject json = new JsonObject();
		NativeSql sql = null;
		
		try{
			
			sql = new NativeSql(jdbc);
			
			if(type == ProcessoManager.RequestType.Beneficio) {
				json = getBenefitDetails(sql, reqID);
			}
			if(type == ProcessoManager.RequestType.Dependente) {
				json = getRelativeDetails(sql, reqID);
			}
			if(type == ProcessoManager.RequestType.AjustePonto) {
				json = getAdjustDetails(sql, reqID);
			}
			if(type == ProcessoManager.RequestType.Ferias) {
				json = getVacationDetails(sql, reqID);
			}
			if(type == ProcessoManager.RequestType.Afastamento) {
				json = getAbsenceDetails(sql, reqID);
			}
			if(type == ProcessoManager.RequestType.DadosCadastrais) {
				json = getEmployeeDataDetails(sql, reqID);
			}
			if(type == ProcessoManager.RequestType.Endereco) {
				json = getAdressDetails(sql, reqID);
			}
			
		}catch(Exception e) {
			throw e;
		}finally{
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return json;
	}

	
	private JsonObject getBenefitDetails(NativeSql sql, BigDecimal reqID) throws Exception {
		
		sql.appendSql("SELECT BEN.DESCRICAO AS BENDESC, TBE.DESCRICAO AS TBEDESC ");
		sql.appendSql("FROM TFPREQBEN REQ ");
		sql.appendSql("INNER JOIN TFPBEN BEN ON REQ.CODBEN=BEN.CODBEN ");
		sql.appendSql("INNER JOIN TFPTBE TBE ON REQ.CODTBE=TBE.CODTBE ");
		sql.appendSql("WHERE REQ.ID=:REQID ");
		sql.setNamedParameter("REQID", reqID);
		
		ResultSet res = sql.executeQuery();
		
		if(!res.next()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00445", new Exception("Erro ao recuperar informações da requisição"));
		}
		
		JsonObject result = new JsonObject();
		result.addProperty("BENDESC", res.getString("BENDESC"));
		result.addProperty("TBEDESC", res.getString("TBEDESC"));
		
		if (res != null) {
			res.close();
			res = null;
		}
		
		return result;
	}


	private JsonObject getRelativeDetails(NativeSql sql, BigDecimal reqID) throws Exception {
			
		sql.appendSql("SELECT * FROM TFPREQDPD WHERE ID=:REQID");
		sql.setNamedParameter("REQID", reqID);
		
		JsonArray list = new JsonArray();
		
		ResultSet res = sql.executeQuery();
		while(res.next()) {
			JsonObject dep = new JsonObject();
			dep.addProperty("nome", res.getString("NOME"));
			dep.addProperty("grauParent", res.getInt("GRAUPARENT"));
			dep.addProperty("sexo", res.getString("SEXO"));
			dep.addProperty("cpf", res.getString("CPF"));
			list.add(dep);
		}
		
		JsonObject result = new JsonObject();
		result.add("list", list);
		
		if (res != null) {
			res.close();
			res = null;
		}
		
		return result;
	}

	
	private JsonObject getAdjustDetails(NativeSql sql, BigDecimal reqID) throws Exception {
		
		sql.appendSql("SELECT DHAJUSTADA, CAMPOAJUSTADO FROM TFPAPO WHERE NUAJUSTE=:REQID");
		sql.setNamedParameter("REQID", reqID);
		
		ResultSet res = sql.executeQuery();
		
		if(!res.next()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00568", new Exception("Erro ao recuperar informações da requisição de ajuste de ponto, nenhum registro encontrado"));
		}
		
		JsonObject result = new JsonObject();
		result.addProperty("DHAJUSTADA", res.getString("DHAJUSTADA"));
		result.addProperty("CAMPOAJUSTADO", res.getString("CAMPOAJUSTADO"));
		
		if (res != null) {
			res.close();
			res = null;
		}
		
		return result;
	}

	
	private JsonObject getVacationDetails(NativeSql sql, BigDecimal reqID) throws Exception {
		
		sql.appendSql("SELECT * FROM TFPSFE WHERE ID=:REQID");
		sql.setNamedParameter("REQID", reqID);
		
		ResultSet res = sql.executeQuery();
		
		if(!res.next()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00569", new Exception("Erro ao recuperar informações da requisição de férias, nenhum registro encontrado"));
		}
		
		JsonObject result = new JsonObject();
		result.addProperty("PREVINICIO", TimeUtils.formataDDMMYYYY(res.getDate("PREVINICIO")));
		result.addProperty("DIASSOLICITADOS", res.getInt("DIASSOLICITADOS"));
		result.addProperty("DIASABONOPEC", res.getInt("DIASABONOPEC"));
		result.addProperty("ADIANTADECTERC", res.getString("ADIANTADECTERC"));
		
		if (res != null) {
			res.close();
			res = null;
		}
		
		return result;
	}

	
	private JsonObject getAbsenceDetails(NativeSql sql, BigDecimal reqID) throws Exception {
		
		sql.appendSql("SELECT HIS.DESCRHISTOCOR, HIS.AFASTAMENTO, REQ.DTINICOCOR, REQ.DTFINALCOR, REQ.EHAFASTAMENTO ");
		sql.appendSql("FROM TFPREQAFAS REQ INNER JOIN TFPHIS HIS ON HIS.CODHISTOCOR=REQ.CODHISTOCOR WHERE ID=:ID");
		sql.setNamedParameter("ID", reqID);
		
		ResultSet res = sql.executeQuery();
		
		if(!res.next()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00448", new Exception("Erro ao recuperar informações da requisição"));
		}
		
		JsonObject result = new JsonObject();
		result.addProperty("DESCRHISTOCOR", AnalyticUtils.upperCaseFirsts(res.getString("DESCRHISTOCOR")));
		result.addProperty("AFASTAMENTO", res.getString("AFASTAMENTO"));
		result.addProperty("DTINICOCOR", TimeUtils.formataDDMMYYYY(res.getDate("DTINICOCOR")));
		result.addProperty("EHAFASTAMENTO", res.getString("EHAFASTAMENTO"));
		
		if(res.getDate("DTFINALCOR") != null) {
			result.addProperty("DTFINALCOR", TimeUtils.formataDDMMYYYY(res.getDate("DTFINALCOR")));
		}
		
		if (res != null) {
			res.close();
			res = null;
		}
		
		return result;
	}


	private JsonObject getEmployeeDataDetails(NativeSql sql, BigDecimal reqID) throws Exception {
		sql.appendSql("SELECT ACD.*, FUN.NOMEFUNC, FUN.EMAIL, FUN.ESTADOCIVIL, FUN.NIVESC FROM TFPACD ACD "
				+ "INNER JOIN TFPFUN FUN ON FUN.CODEMP=ACD.CODEMP AND FUN.CODFUNC=ACD.CODFUNC");
		sql.appendSql(" WHERE ID=:ID");
		sql.setNamedParameter("ID", reqID);
		ResultSet res = sql.executeQuery();
		if (!res.next()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00448",
					new Exception("Erro ao recuperar informações da requisição"));
		}

		JsonObject result = new JsonObject();

		String field = res.getString("CAMPO");
		String valor = "";

		if (field.equals("NOMEFUNC")) {
			result.addProperty("CAMPO", "Nome");
			result.addProperty("ORG", AnalyticUtils.upperCaseFirsts(res.getString("VALORANTIGO")));
			valor = AnalyticUtils.upperCaseFirsts(res.getString("VALOR"));
		} else if (field.equals("EMAIL")) {
			result.addProperty("CAMPO", "E-Mail");
			result.addProperty("ORG", AnalyticUtils.upperCaseFirsts(res.getString("VALORANTIGO")));
			valor = res.getString("VALOR").toLowerCase();
		} else if (field.equals("ESTADOCIVIL")) {
			result.addProperty("CAMPO", "Estado Civil");
			int aux = res.getInt("VALORANTIGO");
			result.addProperty("ORG", PortalRhMaisHelper.getEstadoCivil(aux));
			aux = Integer.parseInt(res.getString("VALOR"));
			valor = PortalRhMaisHelper.getEstadoCivil(aux);
		} else if (field.equals("NIVESC")) {
			result.addProperty("CAMPO", "Escolaridade");
			int aux = res.getInt("VALORANTIGO");
			result.addProperty("ORG", PortalRhMaisHelper.getNivelEsc(aux));
			aux = Integer.parseInt(res.getString("VALOR"));
			valor = PortalRhMaisHelper.getNivelEsc(aux);
		}

		result.addProperty("VALOR", valor);
		if (res != null) {
			res.close();
			res = null;
		}

		return result;
	}


	private JsonObject getAdressDetails(NativeSql sql, BigDecimal reqID) throws Exception {
		String query = "SELECT AEN.*, FUN.CODEND AS ENDFUN, FUN.NUMEND AS NUMFUN, FUN.COMPLEMENTO AS COMPFUN, FUN.CODBAI AS BAIFUN, FUN.CODCID AS CIDFUN, FUN.CEP AS CEPFUN "
				+ "FROM TFPAEN AEN, TFPFUN FUN WHERE AEN.ID = :ID AND AEN.CODEMP = FUN.CODEMP AND AEN.CODFUNC = FUN.CODFUNC";
		sql.appendSql(query);
		sql.setNamedParameter("ID", reqID);
		ResultSet rs = sql.executeQuery();
		
		JsonObject result = new JsonObject();
		
		if (rs.next()) {
			BigDecimal codEnd = rs.getBigDecimal("CODEND");
			String numEnd = rs.getString("NUMEND");
			String complemento = rs.getString("COMPLEMENTO");
			BigDecimal codBai = rs.getBigDecimal("CODBAI");
			BigDecimal codCid = rs.getBigDecimal("CODCID");
			String cep = rs.getString("CEP");
			
			if (codEnd != null) {
				String endString = PortalRhMaisHelper.getDescEndereco(codEnd);
				result.addProperty("DESCREND", endString);
			}
			
			if (numEnd != null && !numEnd.equals("")) {
				result.addProperty("NUMEND", numEnd);
			}
			
			if (complemento != null) {
				result.addProperty("COMPLEMENTO", complemento);
			}
			
			if (codBai != null) {
				String bairroString = PortalRhMaisHelper.getDescBairro(codBai);
				result.addProperty("DESCBAI", bairroString);
			}
			
			if (codCid != null) {
				String cidadeString = PortalRhMaisHelper.getDescCidade(codCid);
				result.addProperty("DESCCID", cidadeString);
			}
			
			if (cep != null && !cep.equals("")) {
				result.addProperty("CEP", cep);
			}
			return result;					
		}
		throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00570",
				new Exception("Erro ao recuperar informações da requisição de alteração de endereço."));
	}


	public void cancelarRequisicao(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject sessao = requestBody.getAsJsonObject("sessao");
			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");
			PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token);

			JsonObject item = JsonUtils.getJsonObject(requestBody, "item");
			PortalRhMaisHelper helper = new PortalRhMaisHelper(jdbc, dwfFacade);
			helper.cancelarRequisicao(item, usuario);

		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Erro# ao cancelar a requisição.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			jdbc.closeSession();
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}


	public void checkLimitacaoAbono(ServiceContext ctx) throws Exception {
		JsonObject result = new JsonObject();

		try {
			boolean isLimited = false;
			boolean liberaTd = false;
			try {
				isLimited = (Boolean) FolhaUtils.getParameterByKey("FPABONOLIMITADO");
			} catch (Exception e) {
			}
			try {
				liberaTd = true;
			} catch (Exception e) {
			}
			result.addProperty("limita", isLimited);
			result.addProperty("libera", liberaTd);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("ERRO.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(result);
		}
	}


	public void getDadosParaCriarSolicitacao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

			JsonObject sessao = null;
			if (resourceIdPortal.equals(ctx.getResourceId())) {
				if (requestBody.get("sessao").isJsonNull()) {
					throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00571",
							new PortalRHSessaoInvalidaException("Sessão inválida!"));
				}
				sessao = requestBody.getAsJsonObject("sessao");
				String usuario = JsonUtils.getString(sessao, "usuario");
				String token = JsonUtils.getString(sessao, "token");

				PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);
				PortalRhMaisHelper.temAcessoFerias(codEmp);
			}

			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			FeriasMaisHelper helper = new FeriasMaisHelper(dwfEntityFacade, jdbc);
			JsonObject solicitacaoFerias = helper.gerarDadosIniciais(codEmp, codFunc);
			result = FolhaReturnObject.createSuccessReturnObject("solicitacaoFerias", solicitacaoFerias);

		} catch (PortalRHAcessoProibidoException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} catch (PortalRHRequisicaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}
			if (hnd != null) {
				JapeSession.close(hnd);
			}
			ctx.setJsonResponse(result);
		}
	}


	/**
	 * Traz todas as solicitações já criadas no SFE referentes a um funcionario.
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void getSolicitacoesFerias(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

			JsonObject sessao = null;
			if (resourceIdPortal.equals(ctx.getResourceId())) {
				if (requestBody.get("sessao").isJsonNull()) {
					throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00572",
							new PortalRHSessaoInvalidaException("Sessão inválida!"));
				}
				sessao = requestBody.getAsJsonObject("sessao");
				String usuario = JsonUtils.getString(sessao, "usuario");
				String token = JsonUtils.getString(sessao, "token");

				PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);
				PortalRhMaisHelper.temAcessoFerias(codEmp);
			}

			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			FeriasMaisHelper helper = new FeriasMaisHelper(dwfEntityFacade, jdbc);

			JsonArray solicitacoesFerias = new JsonArray();

			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

			// Sempre cria e atualiza o registro no SFE
			helper.criarRegistroDaFerNaSfe(codEmp, codFunc, true);
			helper.removerSolicitacoesPassadas(codEmp, codFunc);

			ArrayList<SolicitacaoFerias> solicitacoes = new ArrayList<>();
			solicitacoes = helper.buscarSolicitacoesPorFuncionario(codEmp, codFunc);

			if (solicitacoes.size() > 0) {

				/*
				 * Todos esses dados ficam fixo durante um periodo aquisitivo caso seja de um
				 * periodo diferente reseta os dados no objeto
				 */
				Timestamp periodoAtual = solicitacoes.get(0).getDtIniAqui();
				java.util.Date dtFin = solicitacoes.get(0).getDtFinAqui();
				java.util.Date dtLimite = solicitacoes.get(0).getLimiteFeriasEmDobro();
				String strDtFinAqui = sdf.format(dtFin);
				String strDtLimiteFerias = sdf.format(dtLimite);
				Timestamp tsDtFinAqui = solicitacoes.get(0).getDtFinAqui();
				Timestamp tsDtIniAqui = solicitacoes.get(0).getDtIniAqui();
				Integer sequencia = solicitacoes.get(0).getSeqFer().intValue();

				Integer faltas = helper.atualizaFaltas(codEmp, codFunc, tsDtIniAqui, tsDtFinAqui, sequencia);
				int diasDescansados = helper.getDiasDescansados(solicitacoes.get(0));
				int saldo = helper.getSaldoDiasDisponivel(solicitacoes.get(0));
				int faltPer = helper.apuraFaltasPeriodo(solicitacoes.get(0));
				int saldoDiasAbonoPec = helper.getSaldoDiasAbonoPec(solicitacoes.get(0));
				BigDecimal diasFerComFaltas = helper.diasFerComFaltas(faltas);

				// dias abono deve ser no máximo 1/3 dos dias computados do gozo de ferias
				if (saldoDiasAbonoPec > (diasFerComFaltas.intValue() / 3)) {
					saldoDiasAbonoPec = diasFerComFaltas.intValue() / 3;
				}

				for (SolicitacaoFerias solicitacao : solicitacoes) {

					// Verifica se é um novo periodo pra atualizar esses dados.
					if (periodoAtual.compareTo(solicitacao.getDtIniAqui()) != 0) {

						diasDescansados = helper.getDiasDescansados(solicitacao);

						dtFin = solicitacao.getDtFinAqui();
						dtLimite = solicitacao.getLimiteFeriasEmDobro();
						strDtFinAqui = sdf.format(dtFin);
						strDtLimiteFerias = sdf.format(dtLimite);
						periodoAtual = solicitacao.getDtIniAqui();
						tsDtFinAqui = solicitacao.getDtFinAqui();
						tsDtIniAqui = solicitacao.getDtIniAqui();
						sequencia = solicitacao.getSeqFer().intValue();
						faltas = helper.atualizaFaltas(codEmp, codFunc, tsDtIniAqui, tsDtFinAqui, sequencia);

						faltPer = helper.apuraFaltasPeriodo(solicitacao);
						saldo = helper.getSaldoDiasDisponivel(solicitacao);
					}

					// Calcula a previsão de retorno com base nos dias solicitados e feriados que
					// não serão computados
					GregorianCalendar cal = new GregorianCalendar();
					cal.setTime(solicitacao.getPrevInicio());

					// Verifica quantos feriados não computados caem no período solicitado
					int diasNaoComputados = FeriadosNCompFeriasHelper.qtdFeriadosPeriodo(codEmp, codFunc,
							solicitacao.getPrevInicio(), TimeUtils.dataAddDay(solicitacao.getPrevInicio(),
									solicitacao.getDiasSolicitados().intValue()));

					cal.add(Calendar.DATE, solicitacao.getDiasSolicitados().intValue() + diasNaoComputados);
					FeriadoUtilFolha.getProximoDiaUtil(cal, helper.getCodCid(solicitacao), 1);
					Timestamp dataRetorno = new Timestamp(cal.getTimeInMillis());

					boolean permiteEditar = false;
					String status = solicitacao.getStatus();

					if (status.equals("P") || status.equals("F")) {
						permiteEditar = true;
					} else if (status.equals("A")) {
						if (!TimeUtils.getNow().after(solicitacao.getPrevInicio()))
							permiteEditar = true;
					}

					JsonObject jsonSolicitacoes = new JsonObject();
					jsonSolicitacoes.addProperty("nuSolicit", solicitacao.getNuSolicit());
					jsonSolicitacoes.addProperty("dhSolicit", sdf.format(solicitacao.getDhSolicit()));
					jsonSolicitacoes.addProperty("status", solicitacao.getStatus());
					jsonSolicitacoes.addProperty("saldo", saldo);
					jsonSolicitacoes.addProperty("faltPer", faltPer);
					jsonSolicitacoes.addProperty("dtIniAqui", sdf.format(solicitacao.getDtIniAqui()));
					jsonSolicitacoes.addProperty("dtFinAqui", strDtFinAqui);
					jsonSolicitacoes.addProperty("dtLimiteFer", strDtLimiteFerias);
					jsonSolicitacoes.addProperty("prevInicio", sdf.format(solicitacao.getPrevInicio()));
					jsonSolicitacoes.addProperty("diasSolicitados", solicitacao.getDiasSolicitados());
					jsonSolicitacoes.addProperty("adiantamento13", solicitacao.getAdiantaDecTerc());
					jsonSolicitacoes.addProperty("diasAbonoPec", solicitacao.getDiasAbonoPec());
					jsonSolicitacoes.addProperty("diasDescansados", diasDescansados);
					jsonSolicitacoes.addProperty("observacao", solicitacao.getObservacao());
					jsonSolicitacoes.addProperty("dataRetorno", sdf.format(dataRetorno));
					jsonSolicitacoes.addProperty("saldoDiasAbonoPec", saldoDiasAbonoPec);
					jsonSolicitacoes.addProperty("permiteEditar", permiteEditar);
					jsonSolicitacoes.addProperty("feriadosNComp", diasNaoComputados);

					solicitacoesFerias.add(jsonSolicitacoes);
				}
			}

			result = FolhaReturnObject.createSuccessReturnObject("solicitacoesFerias", solicitacoesFerias);

		} catch (PortalRHAcessoProibidoException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} catch (PortalRHRequisicaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(
					"#Não foi possível# carregar as solicitações de férias.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			if (jdbc != null)
				JdbcWrapper.closeSession(jdbc);
			if (hnd != null)
				JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}


	public void alertasPeriodoSolicitado(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		JsonObject result = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			BigDecimal nuSolicit = JsonUtils.getBigDecimal(requestBody, "nuSolicit");
			Timestamp prevInicio = JsonUtils.getTimestamp(requestBody, "prevInicio");
			BigDecimal diasSolicitados = JsonUtils.getBigDecimal(requestBody, "diasSolicitados");

			FeriasMaisHelper helperFerias = new FeriasMaisHelper(dwfEntityFacade, jdbc);
			helperFerias.validarPeriodoSolicitado(codEmp, codFunc, nuSolicit, prevInicio, diasSolicitados);
		} catch (DataFinalExcedePeriodoException e) {
			String mensagem = e.getMessage();
			result = FolhaReturnObject.createSuccessReturnObject("alerta", mensagem);
		} catch (InicioFeriasDiasException e) {
			String mensagem = e.getMessage();
			result = FolhaReturnObject.createSuccessReturnObject("alerta", mensagem);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}
			if (hnd != null) {
				JapeSession.close(hnd);
			}
			ctx.setJsonResponse(result);
		}
	}


	public void valida2DiasFerias(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		JsonObject result = null;

		JsonObject returnJson = new JsonObject();

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			Timestamp prevInicio = JsonUtils.getTimestamp(requestBody, "prevInicio");

			FeriasMaisHelper feriasHelper = new FeriasMaisHelper(jdbc);
			Timestamp dataMax = feriasHelper.getDataMaxSolicitacao(prevInicio, codEmp, codFunc);

			if (dataMax.before(prevInicio)) {
				returnJson.addProperty("falhou", true);
				returnJson.addProperty("mensagem",
						"De acordo com a *Lei n\u00ba 13.467, de 2017* \u00e9 vedado o in\u00edcio das f\u00e9rias no per\u00edodo de *dois dias* que antecede feriado ou dia de repouso semanal remunerado. A data anterior mais pr\u00f3xima que atende a esse crit\u00e9rio \u00e9 no dia *"
								+ sdf.format(dataMax) + "*. Deseja solicitar as f\u00e9rias mesmo assim?");
			} else {
				returnJson.addProperty("falhou", false);
			}

			result = FolhaReturnObject.createSuccessReturnObject("validacao", returnJson);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}
			if (hnd != null) {
				JapeSession.close(hnd);
			}
			ctx.setJsonResponse(result);
		}
	}


	public void salvarSolicitacaoFerias(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		SolicitacaoFerias solicitacao = null;

		JsonObject result = new JsonObject();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			JdbcWrapperFolha.openSession(jdbc);
			FeriasMaisHelper helper = new FeriasMaisHelper(dwfEntityFacade, jdbc);

			helper.setCodUsuLogado(JsonUtils.getBigDecimal(requestBody, "usuarioLogado"));

			BigDecimal diasSolicitadosAnteriormente = BigDecimal.ZERO;
			BigDecimal diasVendidosAnteriormente = BigDecimal.ZERO;

			BigDecimal nuSolicit = JsonUtils.getBigDecimal(requestBody, "nuSolicit");
			BigDecimal diasSolicitados = JsonUtils.getBigDecimal(requestBody, "diasSolicitados");
			String adiantamento13 = JsonUtils.getString(requestBody, "adiantamento13");
			BigDecimal diasAbonoPec = JsonUtils.getBigDecimal(requestBody, "diasAbonoPec");
			Timestamp dtIniAqui = JsonUtils.getTimestamp(requestBody, "dtIniAqui");
			Timestamp prevInicio = JsonUtils.getTimestamp(requestBody, "prevInicio");

			JsonObject fdf = funcionarioDeFerias(jdbc, codEmp, codFunc, prevInicio, dtIniAqui, diasSolicitados);
			boolean temFerias = JsonUtils.getBoolean(fdf, "TEMFERIAS");
			Timestamp prevInicioAnt = JsonUtils.getTimestamp(fdf, "PREVINICIO");
			int diasSolicitadosAnt = JsonUtils.getInt(fdf, "DIASSOLICITADOS");

			if (temFerias)
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00573", new IllegalArgumentException(
						"Funcion\u00e1rio j\u00e1 estar\u00e1 de f\u00e9rias no per\u00edodo de: #" + sdf.format(prevInicioAnt) + "# at\u00e9 #"
								+ sdf.format(TimeUtils.dataAddDay(prevInicioAnt, diasSolicitadosAnt))));

			boolean adiantouFerias = false;
			if (!requestBody.get("adiantouFerias").isJsonNull()) {
				adiantouFerias = JsonUtils.getBoolean(requestBody, "adiantouFerias");
			}

			Boolean ehDP = JsonUtils.getBoolean(requestBody, "USUEHDP");

			if (ehDP == null) {
				ehDP = false;
			}

			// Validação de 2 dias antes de feriado ou repouso para o início das férias
			FeriasMaisHelper feriasHelper = new FeriasMaisHelper(jdbc);
			Timestamp dataMax = feriasHelper.getDataMaxSolicitacao(prevInicio, codEmp, codFunc);

			if (dataMax.before(prevInicio) && !ehDP) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00574",
						new Exception(
								"De acordo com a *Lei n\u00ba 13.467, de 2017* \u00e9 vedado o in\u00edcio das f\u00e9rias no per\u00edodo de *dois dias* que antecede feriado ou dia de repouso semanal remunerado. A data anterior mais pr\u00f3xima que atende a esse crit\u00e9rio \u00e9 no dia *"
										+ sdf.format(dataMax) + "*."));
			}

			JsonObject sessao = null;
			if (resourceIdPortal.equals(ctx.getResourceId())) {
				if (requestBody.get("sessao").isJsonNull())
					throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00575",
							new PortalRHSessaoInvalidaException("Sess\u00e3o inv\u00e1lida!"));

				sessao = requestBody.getAsJsonObject("sessao");

				String usuario = JsonUtils.getString(sessao, "usuario");
				String token = JsonUtils.getString(sessao, "token");

				PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

				PortalRhMaisHelper.temAcessoFerias(codEmp);

				RequestHelper rHelper = new RequestHelper(jdbc);

				BigDecimal codUsu = new PortalRhMaisHelper(jdbc, dwfEntityFacade)
						.getCodUsu(JsonUtils.getString(sessao, "usuario"), codFunc, codEmp);

				if (!rHelper.canRequest(codUsu, ProcessoManager.RequestType.Ferias, EmployeeType.Employee)) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00576", new Exception(
							"Voc\u00ea n\u00e3o tem autoriza\u00e7\u00e3o para fazer essa solicita\u00e7\u00e3o!"));
				}
			}

			if (!nuSolicit.equals(BigDecimal.ZERO)) {
				solicitacao = helper.buscarSolicitacaoPorPK(codEmp, codFunc, nuSolicit, dtIniAqui);

				diasSolicitadosAnteriormente = solicitacao.getDiasSolicitados();
				diasVendidosAnteriormente = solicitacao.getDiasAbonoPec();

				if ("A".equals(solicitacao.getStatus())) {
					helper.cancelarSolicitacaoFeriasAprovada(solicitacao, null);
					nuSolicit = BigDecimal.ZERO;
				}
			}

			// - Cancelando a RH anterior caso seja editado
			PortalRhMaisHelper helperPortal = new PortalRhMaisHelper(jdbc, dwfEntityFacade);
			JsonObject info = JsonUtils.getJsonObject(requestBody, "INFO");
			String usuario = null;
			if (sessao != null) {
				usuario = JsonUtils.getString(sessao, "usuario");
			} else {
				usuario = helperPortal.getUsuCPF(helper.getCodUsuLogado());
			}

			if (info != null && info.has("ehEdicaoReq")) {
				boolean ehEdicaoReq = JsonUtils.getBoolean(info, "ehEdicaoReq");
				if (ehEdicaoReq) {
					helperPortal.cancelarRequisicao(requestBody, usuario);
				}
			}

			if (nuSolicit.equals(BigDecimal.ZERO)) {
				solicitacao = helper.criarSolicitacao(codEmp, codFunc, dtIniAqui, prevInicio, diasSolicitados,
						adiantamento13, diasAbonoPec, true, adiantouFerias);
			} else {
				solicitacao.setDiasSolicitados(diasSolicitados);
				solicitacao.setPrevInicio(prevInicio);
				solicitacao.setAdiantaDecTerc(adiantamento13);
				solicitacao.setDiasAbonoPec(diasAbonoPec);
				solicitacao.setAdiantouFerias(adiantouFerias);

				helper.atualizarSolicitacao(solicitacao, diasSolicitadosAnteriormente, diasVendidosAnteriormente);
			}

			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(solicitacao.getPrevInicio());

			int diasNaoComputados = FeriadosNCompFeriasHelper.qtdFeriadosPeriodo(codEmp, codFunc,
					solicitacao.getPrevInicio(),
					TimeUtils.dataAddDay(solicitacao.getPrevInicio(), solicitacao.getDiasSolicitados().intValue()));

			cal.add(GregorianCalendar.DATE,
					solicitacao.getDiasSolicitados().intValue() + diasNaoComputados - 1 + 1);

			FeriadoUtilFolha.getProximoDiaUtil(cal, helper.getCodCid(solicitacao), 1);

			Timestamp dataRetorno = new Timestamp(cal.getTimeInMillis());

			int saldo = helper.getSaldoDiasDisponivel(solicitacao);
			int faltPer = helper.apuraFaltasPeriodo(solicitacao);
			int saldoDiasAbonoPec = helper.getSaldoDiasAbonoPec(solicitacao);

			BigDecimal diasFerComFaltas = helper.diasFerComFaltas(faltPer);

			if (saldoDiasAbonoPec > (diasFerComFaltas.intValue() / 3))
				saldoDiasAbonoPec = diasFerComFaltas.intValue() / 3;

			solicitacao.setStatus("P");

			JsonObject solicitacaoJson = solicitacao.toJson();
			solicitacaoJson.addProperty("dataRetorno", sdf.format(dataRetorno));
			solicitacaoJson.addProperty("dtLimiteFer",
					solicitacao.getLimiteFeriasEmDobro() != null ? sdf.format(solicitacao.getLimiteFeriasEmDobro())
							: null);

			solicitacaoJson.addProperty("saldo", saldo);
			solicitacaoJson.addProperty("saldoDiasAbonoPec", saldoDiasAbonoPec);
			solicitacaoJson.addProperty("permiteEditar", true);
			solicitacaoJson.addProperty("feriadosNComp", diasNaoComputados);

			result = FolhaReturnObject.createSuccessReturnObject("solicitacao", solicitacaoJson);
		} catch (PortalRHAcessoProibidoException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} catch (PortalRHRequisicaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}
			if (hnd != null) {
				JapeSession.close(hnd);
			}
			ctx.setJsonResponse(result);
		}
	}


	private JsonObject funcionarioDeFerias(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp datIni,
			Timestamp datIniAqui, BigDecimal qtdDiasSol) throws Exception {
		JsonObject result = new JsonObject();

		NativeSql sql = null;
		ResultSet rs = null;

		String query = new StringBuilder()
				.append("SELECT PREVINICIO, DIASSOLICITADOS FROM TFPSFE ")
				.append("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTINIAQUI = :DTINIAQUI AND STATUS = 'A' ")
				.append("AND ((:PREVINICIO BETWEEN PREVINICIO AND ")
				.append(jdbc.isSQLServer() ? (jdbc.getUserName() + ".") : "")
				.append("SNK_DATE_ADD(PREVINICIO, 'DD', DIASSOLICITADOS - 1))")
				.append(" OR (").append(jdbc.isSQLServer() ? (jdbc.getUserName() + ".") : "")
				.append("SNK_DATE_ADD(:PREVINICIO, 'DD', :DIASSOLICITADOS) BETWEEN PREVINICIO AND ")
				.append(jdbc.isSQLServer() ? (jdbc.getUserName() + ".") : "")
				.append("SNK_DATE_ADD(PREVINICIO, 'DD', DIASSOLICITADOS - 1)))").toString();
		result.addProperty("TEMFERIAS", false);

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("PREVINICIO", datIni);
			sql.setNamedParameter("DTINIAQUI", datIniAqui);
			sql.setNamedParameter("DIASSOLICITADOS", qtdDiasSol);
			rs = sql.executeQuery();

			if (rs.next()) {
				result = JsonUtils.buildJsonObjectFromResultSet(rs);
				result.addProperty("TEMFERIAS", true);
			}

		} catch (Exception ex) {
			throw ex;
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception closeEx) {
				closeEx.printStackTrace();
			}
			if (sql != null)
				NativeSql.releaseResources(sql);
			rs = null;
			sql = null;
		}

		return result;
	}


	/**
	 * Retorna em um Json se a empresa permite férias antecipadas.
	 *
	 * @throws Exception
	 */
	public void getConfFeriasAntecipadasPorEmpresa(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		JsonObject response = new JsonObject();
		JsonObject resultJson = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");

			FeriasMaisHelper helper = new FeriasMaisHelper(dwfFacade, jdbc);

			resultJson.addProperty("permiteFeriasAntecip", helper.permiteFeriasAntecipadas(codEmp));
			response = FolhaReturnObject.createSuccessReturnObject("result", resultJson);

		} catch (Exception ex) {
			response = FolhaReturnObject.createExceptionReturnObject(
					"#N\u00e3o foi poss\u00edvel# trazer a configura\u00e7\u00e3o de Permite F\u00e9rias Antecipadas.", ex);
			if (context != null) {
				context.setRollbackOnly();
			}

		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			ctx.setJsonResponse(response);
			JapeSession.close(hnd);
		}
	}


	public void getFeriasGozadasFuncionario(ServiceContext ctx) throws MGEModelException {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {

			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

			if (resourceIdPortal.equals(ctx.getResourceId())) {

				JsonObject sessao = null;

				if (requestBody.get("sessao").isJsonNull())
					throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00577",
							new PortalRHSessaoInvalidaException("Sessão inválida!"));
				else
					sessao = requestBody.getAsJsonObject("sessao");

				// Obtém os dados da sessão e valida a mesma
				String usuario = JsonUtils.getString(sessao, "usuario");
				String token = JsonUtils.getString(sessao, "token");
				PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

				// Verifica o acesso do portal às férias
				PortalRhMaisHelper.temAcessoFerias(codEmp);
			}

			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			JdbcWrapperFolha.openSession(jdbc);

			// Create helper
			FeriasMaisHelper helper = new FeriasMaisHelper(dwfEntityFacade, jdbc);
			JsonArray feriasGozadas = new JsonArray();

			feriasGozadas = helper.buscarFeriasGozadasPorFuncionario(codEmp, codFunc);

			result = FolhaReturnObject.createSuccessReturnObject("feriasGozadas", feriasGozadas);

		} catch (PortalRHAcessoProibidoException e) {

			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			// Rollback da transação
			if (context != null)
				context.setRollbackOnly();

		} catch (PortalRHSessaoExpiradaException e) {

			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			// Rollback da transação
			if (context != null)
				context.setRollbackOnly();

		} catch (PortalRHSessaoInvalidaException e) {

			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			// Rollback da transação
			if (context != null)
				context.setRollbackOnly();

		} catch (PortalRHRequisicaoInvalidaException e) {

			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			// Rollback da transação
			if (context != null)
				context.setRollbackOnly();

		} catch (Exception e) {

			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as férias gozadas.", e);

			// Rollback da transação
			if (context != null)
				context.setRollbackOnly();

		} finally {

			if (jdbc != null)
				JdbcWrapper.closeSession(jdbc);

			if (hnd != null)
				JapeSession.close(hnd);

			ctx.setJsonResponse(result);

		}
	}


	public void getAnosParaEvolucaoSalarial(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;

		JsonObject anos = new JsonObject();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();

			JsonObject sessao = null;

			if (requestBody.get("sessao").isJsonNull())
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00578",
						new PortalRHSessaoInvalidaException("Sessão inválida!"));
			else
				sessao = requestBody.getAsJsonObject("sessao");

			// Obtém os dados da sessão e valida a mesma
			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");

			String codEmp = JsonUtils.getString(requestBody, "codEmp");
			String codFunc = JsonUtils.getString(requestBody, "codFunc");

			BigDecimal emp = new BigDecimal(codEmp);
			BigDecimal func = new BigDecimal(codFunc);

			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, emp, func);

			// Verifica o acesso do portal à evolução salarial
			PortalRhMaisHelper.temAcessoEvolucao(codEmp);

			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			JdbcWrapperFolha.openSession(jdbc);

			sql = new NativeSql(jdbc);

			sql.appendSql(NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queAnosParaEvSalarial.sql"));

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			res = sql.executeQuery();

			JsonArray result = new JsonArray();

			String ano = null;

			while (res.next()) {
				if (ano == null) {
					// Add no array o primeiro item
					ano = new SimpleDateFormat("YYYY").format(new java.util.Date(res.getTimestamp("ANO").getTime()));
					JsonObject resultJson = new JsonObject();
					resultJson.addProperty("value", ano);
					resultJson.addProperty("data", ano);

					result.add(resultJson);
				}
				if (!ano.equals(new SimpleDateFormat("YYYY").format(new java.util.Date(res.getTimestamp("ANO").getTime())))) {
					ano = new SimpleDateFormat("YYYY").format(new java.util.Date(res.getTimestamp("ANO").getTime()));

					JsonObject resultJson = new JsonObject();
					resultJson.addProperty("value", ano);
					resultJson.addProperty("data", ano);

					result.add(resultJson);
				}

			}

			anos = FolhaReturnObject.createSuccessReturnObject("anos", result);

		} catch (PortalRHAcessoProibidoException e) {

			anos = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			// Rollback da transação
			if (context != null)
				context.setRollbackOnly();

		} catch (PortalRHSessaoExpiradaException e) {

			anos = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			// Rollback da transação
			if (context != null)
				context.setRollbackOnly();

		} catch (PortalRHSessaoInvalidaException e) {

			anos = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			// Rollback da transação
			if (context != null)
				context.setRollbackOnly();

		} catch (PortalRHRequisicaoInvalidaException e) {

			anos = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			// Rollback da transação
			if (context != null)
				context.setRollbackOnly();

		} catch (Exception e) {

			anos = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar a evolução salarial.", e);

			// Rollback da transação
			if (context != null)
				context.setRollbackOnly();

		} finally {

			if (jdbc != null)
				JdbcWrapper.closeSession(jdbc);

			if (hnd != null)
				JapeSession.close(hnd);

			jdbc = null;
			hnd = null;

			ctx.setJsonResponse(anos);

		}

	}


	public void carregaAnaliseEvSalarialStackedChart(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet res = null;

		JsonObject jsonGrafico = null;
		JsonObject grafico = new JsonObject();

		try {

			JsonObject requestBody = ctx.getJsonRequestBody();

			JsonObject sessao = null;

			if (requestBody.get("sessao").isJsonNull())
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00579",
						new PortalRHSessaoInvalidaException("Sessão inválida!"));
			else
				sessao = requestBody.getAsJsonObject("sessao");

			// Obtém os dados da sessão e valida a mesma
			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");

			String codEmp = JsonUtils.getString(requestBody, "codEmp");
			String codFunc = JsonUtils.getString(requestBody, "codFunc");

			BigDecimal emp = new BigDecimal(codEmp);
			BigDecimal func = new BigDecimal(codFunc);

			// Valida requisicao via objeto sessao
			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, emp, func);

			// Verifica o acesso do portal à evolução salarial
			PortalRhMaisHelper.temAcessoEvolucao(codEmp);

			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			JdbcWrapperFolha.openSession(jdbc);

			String ano = JsonUtils.getString(requestBody, "ano");

			// Criacao a classe de ajuda
			EvolucaoSalarialMaisHelper helper = new EvolucaoSalarialMaisHelper(dwfEntityFacade, jdbc);

			NativeSql sqlEvolucaoSalarial = helper.getSqlEvolucaoSalarialStackedChart(codEmp, codFunc, ano);

			res = sqlEvolucaoSalarial.executeQuery();

			if (!res.isBeforeFirst()) {
				res.close();
				res = null;
			} else {

				jsonGrafico = new JsonObject();
				jsonGrafico = helper.geraItensStackedChart(res);
			}

			grafico.add("grafico", jsonGrafico);

			grafico = FolhaReturnObject.createSuccessReturnObject("grafico", jsonGrafico);
		} catch (PortalRHAcessoProibidoException e) {

			grafico = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			// Rollback da transação
			if (context != null)
				context.setRollbackOnly();

		} catch (PortalRHSessaoExpiradaException e) {

			grafico = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			// Rollback da transação
			if (context != null)
				context.setRollbackOnly();

		} catch (PortalRHSessaoInvalidaException e) {

			grafico = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			// Rollback da transação
			if (context != null)
				context.setRollbackOnly();

		} catch (PortalRHRequisicaoInvalidaException e) {

			grafico = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			// Rollback da transação
			if (context != null)
				context.setRollbackOnly();

		} catch (Exception e) {

			grafico = FolhaReturnObject.createExceptionReturnObject("#Falha# ao criar o gráfico de coluna da evolução salarial.", e);

			// Rollback da transação
			if (context != null)
				context.setRollbackOnly();

		} finally {

			// Devolve o gráfico na resposta
			ctx.setJsonResponse(grafico);

			if (jdbc != null)
				JdbcWrapper.closeSession(jdbc);

			if (hnd != null)
				JapeSession.close(hnd);

			jdbc = null;
			hnd = null;

		}

	}


	public void carregaAnaliseEvSalarialEventosStackedChart(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet res = null;
		NativeSql sql = null;
		JsonObject jsonGrafico = null;
		JsonObject grafico = new JsonObject();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();

			JsonObject sessao = null;

			if (requestBody.get("sessao").isJsonNull())
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00580",
						new PortalRHSessaoInvalidaException("Sessão inválida!"));
			else
				sessao = requestBody.getAsJsonObject("sessao");

			// Obtém os dados da sessão e valida a mesma
			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");

			String codEmp = JsonUtils.getString(requestBody, "codEmp");
			String codFunc = JsonUtils.getString(requestBody, "codFunc");

			BigDecimal emp = new BigDecimal(codEmp);
			BigDecimal func = new BigDecimal(codFunc);

			// Valida requisicao via objeto sessao
			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, emp, func);

			// Verifica o acesso do portal à evolução salarial
			PortalRhMaisHelper.temAcessoEvolucao(codEmp);

			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			JdbcWrapperFolha.openSession(jdbc);

			String ano = JsonUtils.getString(requestBody, "ano");

			String bloqueiaPortalRh = "N";
			bloqueiaPortalRh = ((Boolean) FolhaUtils.getParameterByKey("FPBLOQPORTALRH")).booleanValue() ? "S" : "N";

			// Criacao a classe de ajuda
			EvolucaoSalarialMaisHelper helper = new EvolucaoSalarialMaisHelper(dwfEntityFacade, jdbc);

			sql = new NativeSql(jdbc);

			sql.appendSql(" SELECT FOL.CODEMP, FOL.CODFUNC, FOL.CODEVENTO, FOL.VLREVENTO, FOL.TIPEVENTO, FOL.OBS, EVE.DESCREVENTO, FOL.INDICE, EVE.UNIDADE, FOL.TIPFOLHA, FOL.REFERENCIA, GRUPOEVENTO ");
			sql.appendSql("  FROM TFPFOL FOL ");
			sql.appendSql(" INNER JOIN TFPEVE EVE ON EVE.CODEVENTO = FOL.CODEVENTO ");

			if (bloqueiaPortalRh != null && !bloqueiaPortalRh.equals("") && bloqueiaPortalRh.equals("S"))
				sql.appendSql(" INNER JOIN TFPBAS BAS ON BAS.CODEMP = FOL.CODEMP AND BAS.CODFUNC = FOL.CODFUNC AND BAS.TIPFOLHA = FOL.TIPFOLHA AND BAS.REFERENCIA = FOL.REFERENCIA  ");

			sql.appendSql(" WHERE FOL.CODEMP = :CODEMP     AND ");
			sql.appendSql("      FOL.CODFUNC = :CODFUNC    AND ");
			sql.appendSql("   (FOL.REFERENCIA >= :DTINI AND FOL.REFERENCIA <= :DTFIM) AND ");
			sql.appendSql("   EVE.TIPEVENTO <> 0 AND ");
			sql.appendSql(" ( ( FOL.TIPFOLHA IN ('N','P','R','L') AND EVE.IMPHOLLERIT IN ('M','S') ) OR ");
			sql.appendSql("  ( FOL.TIPFOLHA = 'F'        AND EVE.IMPHOLLERIT IN ('F','S') ) OR ");
			sql.appendSql("    EVE.IMPHOLLERIT = 'S' ) AND ");
			sql.appendSql(" FOL.CODEVENTO = EVE.CODEVENTO ");

			if (bloqueiaPortalRh != null && !bloqueiaPortalRh.equals("") && bloqueiaPortalRh.equals("S"))
				sql.appendSql(" AND BAS.BLOQUEIAPORTALRH = 'N' ");

			sql.appendSql(" ORDER BY FOL.REFERENCIA ");

			String dtIni = "01/01/" + ano;
			String dtFim = "01/12/" + ano;

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTINI", FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(dtIni)));
			sql.setNamedParameter("DTFIM", FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(dtFim)));

			res = sql.executeQuery();

			if (!res.isBeforeFirst()) {
				res.close();
				res = null;
			} else {

				jsonGrafico = new JsonObject();
				jsonGrafico = helper.geraItensEventoStackedChart(res);
			}

			grafico.add("grafico", jsonGrafico);

			grafico = FolhaReturnObject.createSuccessReturnObject("grafico", jsonGrafico);
		} catch (PortalRHAcessoProibidoException e) {

			grafico = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			// Rollback da transação
			if (context != null)
				context.setRollbackOnly();

		} catch (PortalRHSessaoExpiradaException e) {

			grafico = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			// Rollback da transação
			if (context != null)
				context.setRollbackOnly();

		} catch (PortalRHSessaoInvalidaException e) {

			grafico = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			// Rollback da transação
			if (context != null)
				context.setRollbackOnly();

		} catch (PortalRHRequisicaoInvalidaException e) {

			grafico = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			// Rollback da transação
			if (context != null)
				context.setRollbackOnly();

		} catch (Exception e) {

			grafico = FolhaReturnObject.createExceptionReturnObject("#Falha# ao criar o gráfico de classificação de eventos.", e);

			// Rollback da transação
			if (context != null)
				context.setRollbackOnly();

		} finally {

			// Devolve o gráfico na resposta
			ctx.setJsonResponse(grafico);

			if (jdbc != null)
				JdbcWrapper.closeSession(jdbc);

			if (hnd != null)
				JapeSession.close(hnd);

			jdbc = null;
			hnd = null;

			if (res != null) {
				res.close();
				res = null;
			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}


    /**
     * Returns the donut chart of salary evolution for one employee and year. Access is checked per
     * company after the session is validated and before any query runs.
     */
    public void carregaAnaliseEvSalarialDonutChart(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        ResultSet res = null;
        JsonArray jsonGrafico = null;
        JsonObject grafico = new JsonObject();
        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject sessao = null;
            // Gson returns null for a missing "sessao" key, so a request without the key fails
            // with a NullPointerException and gets the generic failure response. Only an explicit
            // JSON null gives "Sessão inválida!".
            if (requestBody.get("sessao").isJsonNull()) {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00581", new PortalRHSessaoInvalidaException("Sessão inválida!"));
            }

            sessao = requestBody.getAsJsonObject("sessao");

            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");
            String codEmp = JsonUtils.getString(requestBody, "codEmp");
            String codFunc = JsonUtils.getString(requestBody, "codFunc");

            // codEmp and codFunc arrive as strings. A missing or non-numeric value throws here and
            // ends in the generic failure response.
            BigDecimal emp = new BigDecimal(codEmp);
            BigDecimal func = new BigDecimal(codFunc);

            PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, emp, func);
            PortalRhMaisHelper.temAcessoEvolucao(codEmp);

            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfEntityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            String ano = JsonUtils.getString(requestBody, "ano");

            EvolucaoSalarialMaisHelper helper = new EvolucaoSalarialMaisHelper(dwfEntityFacade, jdbc);
            NativeSql sqlEvolucaoSalarialDonut = helper.getSqlEvolucaoSalarialDonutChart(codEmp, codFunc, ano);

            res = sqlEvolucaoSalarialDonut.executeQuery();

            // No rows leaves jsonGrafico null, so the success response carries a null "grafico".
            if (!res.isBeforeFirst()) {
                res.close();
                res = null;
            } else {
                jsonGrafico = new JsonArray();
                jsonGrafico = helper.geraItensDonutChart(res);
            }

            grafico.add("grafico", jsonGrafico);
            // This replaces the object filled on the line above. Only the value built by
            // createSuccessReturnObject reaches the response.
            grafico = FolhaReturnObject.createSuccessReturnObject("grafico", jsonGrafico);

        } catch (PortalRHAcessoProibidoException e) {
            grafico = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }
            // The return does not skip the finally block, so the error object is still written as
            // the response.
            return;
        } catch (PortalRHSessaoExpiradaException e) {
            grafico = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }
            return;
        } catch (PortalRHSessaoInvalidaException e) {
            grafico = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }
            return;
        } catch (PortalRHRequisicaoInvalidaException e) {
            grafico = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }
            return;
        } catch (Exception e) {
            grafico = FolhaReturnObject.createExceptionReturnObject("#Falha# ao criar o gráfico de donut", e);
            if (context != null) {
                context.setRollbackOnly();
            }
            return;
        } finally {
            ctx.setJsonResponse(grafico);
            if (jdbc != null) {
                JdbcWrapper.closeSession(jdbc);
            }
            if (hnd != null) {
                JapeSession.close(hnd);
            }

            jdbc = null;
            hnd = null;
        }
    }


    /**
     * Lists the distinct payroll references of one employee, newest first, as objects with a
     * "referencia" field.
     */
    public void getReferenciasHolerite(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        JsonObject jsonObject = null;
        JsonArray jsonArray = new JsonArray();
        NativeSql sql = null;
        ResultSet res = null;

        try {

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject sessao = null;
            if (requestBody.get("sessao").isJsonNull()) {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00582", new PortalRHSessaoInvalidaException("Sessão inválida!"));
            }

            sessao = requestBody.getAsJsonObject("sessao");
            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

            PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfEntityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            // Throws when FPBLOQPORTALRH has no TSIPAR row, so every call fails with the generic
            // message until the parameter exists.
            String bloqueiaPortalRh = (String) getValueFromParameter(jdbc, "FPBLOQPORTALRH", "LOGICO");

            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT ");
            sql.appendSql("DISTINCT(BAS.REFERENCIA) ");
            sql.appendSql("FROM TFPBAS BAS ");
            sql.appendSql("WHERE BAS.CODEMP = :CODEMP AND BAS.CODFUNC = :CODFUNC ");
            if (bloqueiaPortalRh != null && !"".equals(bloqueiaPortalRh) && bloqueiaPortalRh.equals("S")) {
                sql.appendSql(" AND BAS.BLOQUEIAPORTALRH = \'N\' ");
            }
            sql.appendSql("ORDER BY BAS.REFERENCIA DESC ");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);

            res = sql.executeQuery();

            while (res.next()) {
                jsonObject = new JsonObject();
                jsonObject.addProperty("referencia", res.getString("REFERENCIA"));
                jsonArray.add(jsonObject);
            }

            result = FolhaReturnObject.createSuccessReturnObject("referencias", jsonArray);

        } catch (PortalRHSessaoExpiradaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } catch (PortalRHSessaoInvalidaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } catch (PortalRHRequisicaoInvalidaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } catch (final Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao buscar informações de holerite", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            if (hnd != null) {
                JapeSession.close(hnd);
            }
            if (jdbc != null) {
                JdbcWrapper.closeSession(jdbc);
            }
            ctx.setJsonResponse(result);

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (res != null) {
                res.close();
                res = null;
            }
        }
    }


    /**
     * Builds the payslip for one reference month. Rows with TIPFOLHA "D" go into "holeriteDec".
     * All other rows go into "holeriteGeral". Each block is left out of the response when all
     * three of its lists are empty.
     */
    public void getEventosHolerite(ServiceContext ctx) throws MGEModelException {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();

        try {

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject sessao = null;
            if (requestBody.get("sessao").isJsonNull()) {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00583", new PortalRHSessaoInvalidaException("Sessão inválida!"));
            }

            sessao = requestBody.getAsJsonObject("sessao");
            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

            PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

            hnd = JapeSession.open();

            Timestamp referencia = JsonUtils.getTimestamp(requestBody, "referenciaCompleta");
            String folha = JsonUtils.getString(requestBody, "tipFolha");

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfEntityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            String bloqueiaPortalRh = (String) getValueFromParameter(jdbc, "FPBLOQPORTALRH", "LOGICO");

            NativeSql sql = new NativeSql(jdbc);

            sql.appendSql(" SELECT ");
            sql.appendSql("     FOL.CODEMP, ");
            sql.appendSql("     FOL.CODFUNC, ");
            sql.appendSql("     FOL.CODEVENTO, ");
            sql.appendSql("     FOL.VLREVENTO, ");
            sql.appendSql("     FOL.TIPEVENTO, ");
            sql.appendSql("     FOL.OBS, ");
            sql.appendSql("     EVE.DESCREVENTO, ");
            sql.appendSql("     FOL.INDICE, ");
            sql.appendSql("     EVE.UNIDADE, ");
            sql.appendSql("     EVE.BASELIQUIDO, ");
            sql.appendSql("     EVE.ACUMULADOR, ");
            sql.appendSql("     EVE.PROTEGIDO, ");
            sql.appendSql("     FOL.TIPFOLHA, ");
            sql.appendSql("     BAS.DTPAGAMENTO ");
            sql.appendSql(" FROM ");
            sql.appendSql("     TFPFOL FOL, ");
            sql.appendSql("     TFPEVE EVE, ");
            sql.appendSql("     TFPBAS BAS ");
            sql.appendSql(" WHERE  ");
            sql.appendSql("     FOL.CODEMP = :CODEMP ");
            sql.appendSql("     AND FOL.CODFUNC = :CODFUNC ");
            sql.appendSql("     AND FOL.REFERENCIA = :REFERENCIA ");
            // Joining TFPBAS on the full key, including TIPFOLHA, provides DTPAGAMENTO and the
            // BLOQUEIAPORTALRH flag for each row.
            sql.appendSql("     AND BAS.CODEMP = FOL.CODEMP AND BAS.CODFUNC = FOL.CODFUNC AND BAS.REFERENCIA = FOL.REFERENCIA AND BAS.TIPFOLHA = FOL.TIPFOLHA");
            // An event is shown on normal-type payrolls (N, P, R, L) when IMPHOLLERIT is M or S,
            // on type F when it is F or S, and on any payroll type when it is S.
            sql.appendSql("     AND ( ( FOL.TIPFOLHA IN (\'N\',\'P\',\'R\',\'L\') ");
            sql.appendSql("     AND EVE.IMPHOLLERIT IN (\'M\',\'S\') ) ");
            sql.appendSql("     OR ( FOL.TIPFOLHA = \'F\' ");
            sql.appendSql("     AND EVE.IMPHOLLERIT IN (\'F\',\'S\') ) ");
            sql.appendSql("     OR EVE.IMPHOLLERIT = \'S\' ) ");
            sql.appendSql("     AND FOL.CODEVENTO = EVE.CODEVENTO ");
            // "ALL" and "T" both mean every payroll type, so the type filter is skipped. A missing
            // tipFolha makes folha null, which throws here and gives the generic "#Falha# ao
            // buscar eventos" response.
            if (!folha.equals("ALL") && !folha.equals("T")) {
                sql.appendSql(" AND FOL.TIPFOLHA = :TIPFOLHA ");
                sql.setNamedParameter("TIPFOLHA", folha);
            }

            // Blocked references are hidden only when the parameter is exactly "S". Any other
            // value, including null, shows every reference.
            if (bloqueiaPortalRh != null && !"".equals(bloqueiaPortalRh) && bloqueiaPortalRh.equals("S")) {
                sql.appendSql(" AND BAS.BLOQUEIAPORTALRH = \'N\' ");
            }

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", referencia);

            String dtPagamentoGeral = null;
            String dtPagamentoDec = null;
            JsonObject evento;
            JsonArray proventos = new JsonArray();
            JsonArray descontos = new JsonArray();
            JsonArray bases = new JsonArray();
            JsonArray proventosDec = new JsonArray();
            JsonArray descontosDec = new JsonArray();
            JsonArray basesDec = new JsonArray();
            BigDecimal tipoEvento;
            ResultSet rs = null;
            Boolean pegaDtPagamentoNormal = true;
            Boolean pegaDtPagamentoDecimoTerceiro = true;
            try {
                rs = sql.executeQuery();
                while (rs.next()) {
                    tipoEvento = rs.getBigDecimal("TIPEVENTO");
                    evento = new JsonObject();

                    String tipFolha = rs.getString("TIPFOLHA");

                    //                pegar a data de pagamento na primeira passagem
                    if (pegaDtPagamentoNormal) {
                        dtPagamentoGeral = TimeUtils.formataDDMMYYYY(rs.getDate("DTPAGAMENTO"));
                        //                  deixar de ser a primeira passagem
                        pegaDtPagamentoNormal = false;
                    }

                    // Only the first "D" row sets the 13th payment date. Later "D" rows are still
                    // classified but do not change the date.
                    if ("D".equals(tipFolha) && pegaDtPagamentoDecimoTerceiro) {
                        dtPagamentoDec = TimeUtils.formataDDMMYYYY(rs.getDate("DTPAGAMENTO"));
                        pegaDtPagamentoDecimoTerceiro = false;
                    }

                    evento.addProperty("evento", String.valueOf(rs.getBigDecimal("CODEVENTO").intValue()));
                    evento.addProperty("descricao", StringUtils.getNullAsEmpty(rs.getString("DESCREVENTO")));
                    evento.addProperty("valor", rs.getBigDecimal("VLREVENTO"));
                    evento.addProperty("indice", BigDecimalUtil.getValueOrZero(rs.getBigDecimal("INDICE")));
                    evento.addProperty("unidade", StringUtils.getNullAsEmpty(rs.getString("UNIDADE")));
                    evento.addProperty("observacao", StringUtils.getNullAsEmpty(rs.getString("OBS")));
                    evento.addProperty("tipFolha", tipFolha);

                    String baseLiquido = rs.getString("BASELIQUIDO");
                    String acumulador = rs.getString("ACUMULADOR");
                    String protegido = rs.getString("PROTEGIDO");

                    // Classification rules: a positive TIPEVENTO with BASELIQUIDO "S" is an
                    // earning, a negative one with "S" is a deduction, and BASELIQUIDO "N" with
                    // ACUMULADOR "S" and PROTEGIDO "N" is a base. Any other row, such as TIPEVENTO
                    // zero with BASELIQUIDO "S", appears in no list. A null BASELIQUIDO,
                    // ACUMULADOR or PROTEGIDO, when it is reached, throws and ends in the generic
                    // failure response.
                    if (!"D".equals(tipFolha)) {
                        if (tipoEvento.compareTo(BigDecimal.ZERO) > 0 && baseLiquido.equals("S")) {
                            proventos.add(evento);
                        } else if (tipoEvento.compareTo(BigDecimal.ZERO) < 0 && baseLiquido.equals("S")) {
                            descontos.add(evento);
                        } else if (baseLiquido.equals("N") && acumulador.equals("S") && protegido.equals("N")) {
                            bases.add(evento);
                        }
                    } else {
                        if (tipoEvento.compareTo(BigDecimal.ZERO) > 0 && baseLiquido.equals("S")) {
                            proventosDec.add(evento);
                        } else if (tipoEvento.compareTo(BigDecimal.ZERO) < 0 && baseLiquido.equals("S")) {
                            descontosDec.add(evento);
                        } else if (baseLiquido.equals("N") && acumulador.equals("S") && protegido.equals("N")) {
                            basesDec.add(evento);
                        }
                    }

                }
            } finally {
                JdbcUtils.closeResultSet(rs);
            }

            JsonObject resultJson = new JsonObject();
            JsonObject eventos = null;

            if (proventos.size() > 0 || descontos.size() > 0 || bases.size() > 0) {
                eventos = new JsonObject();
                eventos.add("proventos", proventos);
                eventos.add("descontos", descontos);
                eventos.add("bases", bases);
                eventos.addProperty("dtPagamento", dtPagamentoGeral);
                resultJson.add("holeriteGeral", eventos);
            }

            if (proventosDec.size() > 0 || descontosDec.size() > 0 || basesDec.size() > 0) {
                eventos = new JsonObject();
                eventos.add("proventos", proventosDec);
                eventos.add("descontos", descontosDec);
                eventos.add("bases", basesDec);
                eventos.addProperty("dtPagamento", dtPagamentoDec);
                resultJson.add("holeriteDec", eventos);
            }

            // FGTS deposits and extra info use the same reference and are added even when both
            // payslip blocks are absent.
            resultJson.add("depFGTS", this.getDepositoFGTS(jdbc, codEmp, codFunc, referencia));

            result = FolhaReturnObject.createSuccessReturnObject("holerites", resultJson);

            // "info" is added to the object returned by createSuccessReturnObject, so it sits
            // beside "holerites" and not inside it.
            JsonObject info = this.extraInfo(jdbc, codEmp, codFunc, referencia);

            result.add("info", info);

        } catch (PortalRHSessaoExpiradaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } catch (PortalRHSessaoInvalidaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } catch (PortalRHRequisicaoInvalidaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao buscar eventos", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {

            if (hnd != null) {
                JapeSession.close(hnd);
            }

            if (jdbc != null) {
                JdbcWrapper.closeSession(jdbc);
            }

            ctx.setJsonResponse(result);
        }
    }


    /**
     * Reads a single column of the first TSIPAR row whose CHAVE matches with LIKE. A parameter
     * containing % or _ can therefore match another key. "LOGICO" is always read as a String.
     * Other fields are returned as the driver's object type. A missing row raises PES_E00584.
     */
    public Object getValueFromParameter(JdbcWrapper jdbc, String parameter, String field) throws Exception {

        NativeSql sql = null;
        ResultSet res = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT * FROM TSIPAR WHERE CHAVE LIKE :CHAVE");
            sql.setNamedParameter("CHAVE", parameter);

            res = sql.executeQuery();

            if (res.next()) {
                return field.equals("LOGICO") ? res.getString("LOGICO") : res.getObject(field);
            } else {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00584", new Exception("O parâmetro \'" + parameter + "\' não foi configurado"));
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                res.close();
                res = null;
            }
        }
    }
	

	/**
	 * Builds the employee header block for one employee and month. For REFERENCIA, the salary of
	 * the monthly history row in TFPHFU overrides the base salary stored in TFPFUN.
	 */
	private JsonObject extraInfo(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp ref) throws Exception {
		JsonObject info = new JsonObject();

		NativeSql sql = new NativeSql(jdbc);
		
		sql.appendSql(" SELECT");
		sql.appendSql(" FUN.NOMEFUNC,");
		sql.appendSql(" FUN.MATRICULA,");
		sql.appendSql(" CASE WHEN HFU.SALBASE IS NOT NULL THEN HFU.SALBASE ELSE FUN.SALBASE END AS SALBASE,");
		sql.appendSql(" FUN.DTADM,");
		sql.appendSql(" (SELECT COUNT(*) TOT FROM TFPDPD WHERE CODFUNC=FUN.CODFUNC AND CODEMP=FUN.CODEMP AND SALFAM = 'S') AS DEPSALFAM,");
		sql.appendSql(" (SELECT COUNT(*) TOT FROM TFPDPD WHERE CODFUNC=FUN.CODFUNC AND CODEMP=FUN.CODEMP AND DEPENDIRF = 'S') AS DEPIRRF,");
		sql.appendSql(" (SELECT RAZAOSOCIAL FROM TSIEMP WHERE CODEMP=FUN.CODEMP) AS NOMEFANTASIA,");
		sql.appendSql(" (SELECT LOGOMARCA FROM TSIEMP WHERE CODEMP=FUN.CODEMP) AS LOGOMARCA,");
		sql.appendSql(" (SELECT CGC FROM TSIEMP WHERE CODEMP=FUN.CODEMP) AS CGC,");
		sql.appendSql(" (SELECT DESCRDEP FROM TFPDEP WHERE CODDEP = FUN.CODDEP) AS DEPARTAMENTO,");
		sql.appendSql(" (SELECT DESCRCARGO FROM TFPCAR WHERE CODCARGO = FUN.CODCARGO) AS CARGO,");
		sql.appendSql(" (SELECT DESCRCBO FROM TFPCBO WHERE CODCBO=(SELECT CODCBO FROM TFPCAR WHERE CODCARGO=FUN.CODCARGO)) AS CBO, ");
		sql.appendSql(" DEP.CODDEP, ");
		sql.appendSql(" DEP.DESCRDEP, ");
		sql.appendSql(" FUN.CODFUNC ");
		sql.appendSql(" FROM TFPFUN FUN, TFPDEP DEP ");
		// The history join is filtered only by the bound parameters, so it adds at most the rows
		// of that employee and month. With no history row, SALBASE falls back to FUN.SALBASE.
		sql.appendSql(" LEFT JOIN TFPHFU HFU ON HFU.CODEMP = :CODEMP AND HFU.CODFUNC = :CODFUNC AND HFU.REFERENCIA = :REFERENCIA ");
		sql.appendSql(" WHERE FUN.CODEMP=:CODEMP AND FUN.CODFUNC=:CODFUNC");
		// The inner join to TFPDEP means an employee without a department yields no row.
		sql.appendSql(" AND DEP.CODDEP = FUN.CODDEP");

		sql.setNamedParameter("CODEMP", codEmp);
		sql.setNamedParameter("CODFUNC", codFunc);
		sql.setNamedParameter("REFERENCIA", ref);

		ResultSet res = sql.executeQuery();

		// The result of next() is not checked. With no matching employee, the reads below fail
		// instead of returning an empty object.
		res.next();
		info.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
		info.addProperty("MATRICULA", res.getString("MATRICULA"));
		info.addProperty("DTADM", TimeUtils.formataDDMMYYYY(res.getDate("DTADM")));
		info.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
		info.addProperty("LOGOMARCA", FileUtils.GetImage(res.getBlob("LOGOMARCA")));
		info.addProperty("CGC", res.getString("CGC"));
		info.addProperty("DEPARTAMENTO", res.getString("DEPARTAMENTO"));
		info.addProperty("CARGO", res.getString("CARGO"));
		info.addProperty("CBO", res.getString("CBO"));
		// SALBASE is sent as a string, while the dependant counts and codes are sent as numbers.
		info.addProperty("SALBASE", res.getString("SALBASE"));
		info.addProperty("DEPSALFAM", res.getBigDecimal("DEPSALFAM"));
		info.addProperty("DEPIRRF", res.getBigDecimal("DEPIRRF"));
		info.addProperty("CODDEP", res.getBigDecimal("CODDEP"));
		info.addProperty("DESCRDEP", res.getString("DESCRDEP"));
		info.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
		return info;
	}


	private JsonObject getDepositoFGTS(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia)
			throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		try {
			String cods = null;
			
			// A missing or unreadable FPDEPFGTS parameter means no FGTS block: null is returned
			// instead of failing the caller.
			try {
				cods = (String) getValueFromParameter(jdbc, "FPDEPFGTS", "TEXTO");
			} catch (Exception e) {
				return null;	
			}

			if (cods == null || cods.equals("")) {
				return null;
			}

			String[] evts = cods.split(",");

			sql = new NativeSql(jdbc);
			// Statement reuse lets the second event code rerun the same prepared query with only
			// CODEVENTO rebound. The other parameters stay as they were set.
			sql.setReuseStatements(true);
			sql.appendSql("SELECT SUM(VLREVENTO) AS TOTAL FROM TFPFOL WHERE CODEVENTO=:CODEVENTO ");
			sql.appendSql("AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", referencia);
			sql.setNamedParameter("CODEVENTO", evts[0].trim());

			res = sql.executeQuery();

			// SUM with no WHERE-matching rows still returns one row whose TOTAL is null, so this
			// error is raised only if the driver returns no row at all. A missing event therefore
			// comes back as a null "normal" value, not as an exception.
			if (!res.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00585",
						new Exception("Evento do depósito do FGTS não encontrado"));
			}

			JsonObject depositos = new JsonObject();

			BigDecimal value = res.getBigDecimal("TOTAL");
			depositos.addProperty("normal", value);

			// With exactly two codes, the second one is read as the 13th-salary deposit. With one
			// code, or with three or more, "dec" repeats the normal total, and any codes after the
			// first are ignored.
			if (evts.length == 2) {
				// The first result set is closed before the rerun because the reused statement
				// produces a new one.
				res.close();
				sql.setNamedParameter("CODEVENTO", evts[1].trim());
				res = sql.executeQuery();

				if (!res.next()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00586",
							new Exception("Evento do depósito do FGTS de 13º não encontrado"));
				}

				depositos.addProperty("dec", res.getBigDecimal("TOTAL"));
			} else {
				depositos.addProperty("dec", value);
			}

			return depositos;
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
		}
	}


	/**
	 * Builds the column-chart data for the monthly hour-bank balance of one year. Every failure is
	 * turned into an error return object and the transaction is marked rollback-only. The response
	 * is set in finally, so the caller always gets a body.
	 */
	public void carregaExtratoPontoColumnChart(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		JsonObject grafico = null;

		JsonObject chartData = null;
		JsonArray extratos = new JsonArray();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject sessao = null;

			// get() returns null when "sessao" is absent, so this check covers only an explicit
			// JSON null.
			if (requestBody.get("sessao").isJsonNull()) {
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00587",
						new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}

			sessao = requestBody.getAsJsonObject("sessao");

			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

			// Session and access checks run before any database session is opened. Their
			// exceptions reach the catch blocks with jdbc and hnd still null, so finally skips
			// closing them.
			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);
			PortalRhMaisHelper.temAcessoPonto(codEmp);

			hnd = JapeSession.open();

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			String ano = JsonUtils.getString(requestBody, "ano");
			boolean exibirRelatorio = true;

			// Defaults to true when the flag is not sent.
			if (requestBody.has("exibirRelatorio")) {
				exibirRelatorio = JsonUtils.getBoolean(requestBody, "exibirRelatorio");
			}

			ExtratoPontoHelper helper = new ExtratoPontoHelper(jdbc);
			extratos = helper.getListaReferenciasComPonto(codEmp, codFunc, ano, exibirRelatorio);

			chartData = new JsonObject();
			JsonArray axis = new JsonArray();
			JsonObject axisItem = new JsonObject();
			axisItem.addProperty("label", "Mês");
			axis.add(axisItem);

			axisItem = new JsonObject();
			axisItem.addProperty("label", "");
			axis.add(axisItem);

			chartData.add("axis", axis);

			JsonArray series = new JsonArray();
			JsonObject seriesItem = new JsonObject();
			seriesItem.addProperty("label", "Horas");
			series.add(seriesItem);

			chartData.add("series", series);

			JsonArray unidades = new JsonArray();
			JsonObject unidadeItem = new JsonObject();
			unidadeItem.addProperty("unidade", "hora(s)");
			unidades.add(unidadeItem);

			chartData.add("unidades", unidades);
			chartData.addProperty("chartType", "C");

			JsonArray data = new JsonArray();

			JsonObject dataObj = null;
			JsonArray valuesArray = null;
			JsonObject valueObj = null;

			JsonObject object = null;

			// The position in the list (1-based) is the month number
			for (int i = 1; i <= extratos.size(); i++) {
				object = extratos.get(i - 1).getAsJsonObject();

				// Months without content are skipped, so "data" may have fewer than 12 entries.
				// The label still uses the month position i, not the index in "data".
				if (!JsonUtils.getBoolean(object, "temConteudo")) {
					continue;
				}

				dataObj = new JsonObject();
				valuesArray = new JsonArray();
				valueObj = new JsonObject();

				dataObj.addProperty("label", FolhaDateUtils.getMesCompletoString(i));
				// Quantity is always zero here; only "values" carries the balance.
				dataObj.addProperty("quantity", BigDecimal.ZERO);
				dataObj.addProperty("unity", "Horas");

				// The hour string balance is converted to a decimal and rounded to 2 places with
				// banker's rounding. For example, 1.125 becomes 1.12 and 1.135 becomes 1.14.
				valueObj.addProperty("value", FolhaTimeUtils.converterHorasStringBigDecimal(JsonUtils.getString(object, "saldo"))
						.setScale(2, RoundingMode.HALF_EVEN));

				valuesArray.add(valueObj);
				dataObj.add("values", valuesArray);
				data.add(dataObj);
			}

			chartData.add("data", data);

			JsonObject result = new JsonObject();
			result.add("chartData", chartData);
			result.addProperty("title", "Saldo Mensal do Banco de Horas");

			grafico = FolhaReturnObject.createSuccessReturnObject("grafico", result);
		} catch (PortalRHAcessoProibidoException e) {
			grafico = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null) {
				context.setRollbackOnly();
			}
		} catch (PortalRHSessaoExpiradaException e) {
			grafico = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null) {
				context.setRollbackOnly();
			}
		} catch (PortalRHSessaoInvalidaException e) {
			grafico = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null) {
				context.setRollbackOnly();
			}
		} catch (PortalRHRequisicaoInvalidaException e) {
			grafico = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null) {
				context.setRollbackOnly();
			}
		} catch (Exception e) {
			grafico = FolhaReturnObject.createExceptionReturnObject("#Falha# ao criar o gráfico de donut", e);

			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			// The response is set before the sessions are closed, so it does not depend on the
			// cleanup succeeding.
			ctx.setJsonResponse(grafico);

			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}

			if (hnd != null) {
				JapeSession.close(hnd);
			}

			jdbc = null;
			hnd = null;
		}
	}


	/**
	 * Reports whether the employee has any row in TFPAFDT. The answer is true as soon as one row
	 * exists.
	 */
	public void visibilidadeExtratoPonto(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		boolean visibilidade = false;
		JsonObject result = new JsonObject();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject sessao = null;

			if (requestBody.get("sessao").isJsonNull()) {
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00588",
						new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}

			sessao = requestBody.getAsJsonObject("sessao");

			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);
			PortalRhMaisHelper.temAcessoPonto(codEmp);

			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			ResultSet rs = null;
			NativeSql sql = new NativeSql(jdbc);

			// DISTINCT 1 returns at most one row; only the existence of a row matters.
			sql.appendSql("SELECT DISTINCT 1 FROM TFPAFDT WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			rs = sql.executeQuery();

			if (rs.next()) {
				visibilidade = true;
			}

			result = FolhaReturnObject.createSuccessReturnObject();
			result.addProperty("visibilidade", visibilidade);

			// Cleanup of the result set and statement happens only on the success path.
			if (rs != null) {
				rs.close();
			}
			rs = null;
			NativeSql.releaseResources(sql);
		} catch (PortalRHAcessoProibidoException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null) {
				context.setRollbackOnly();
			}
		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null) {
				context.setRollbackOnly();
			}
		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null) {
				context.setRollbackOnly();
			}
		} catch (PortalRHRequisicaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null) {
				context.setRollbackOnly();
			}
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Falha ao buscar eventos", e);

			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			// Here the Jape session is closed before the JDBC session, the reverse of the order in
			// carregaExtratoPontoColumnChart.
			if (hnd != null) {
				JapeSession.close(hnd);
			}

			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}

			ctx.setJsonResponse(result);
		}
	}


	/**
	 * Returns the monthly hour-bank summary for the given month and year. It is wrapped under
	 * "infoGeraisPonto", with the same error handling as the other endpoints.
	 */
	public void getInformacoesGeraisPonto(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		JsonObject result = new JsonObject();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			JsonObject sessao = null;
			
			if (requestBody.get("sessao").isJsonNull()) {
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00589",
						new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}

			sessao = requestBody.getAsJsonObject("sessao");

			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			
			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);
			PortalRhMaisHelper.temAcessoPonto(codEmp);

			// The Jape session is opened before the request's month and year are read. An error
			// while reading them still closes the session in finally.
			hnd = JapeSession.open();

			String mes = JsonUtils.getString(requestBody, "mes");
			String ano = JsonUtils.getString(requestBody, "ano");

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			ExtratoPontoHelper helper = new ExtratoPontoHelper(jdbc);
			result = helper.getResumoBancoHorasMensal(codEmp, codFunc, mes, ano);

			result = FolhaReturnObject.createSuccessReturnObject("infoGeraisPonto", result);
		} catch (PortalRHAcessoProibidoException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null) {
				context.setRollbackOnly();
			}
		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null) {
				context.setRollbackOnly();
			}
		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null) {
				context.setRollbackOnly();
			}
		} catch (PortalRHRequisicaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null) {
				context.setRollbackOnly();
			}
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as informações gerais deste ponto.", e);

			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			if (hnd != null) {
				JapeSession.close(hnd);
			}

			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}

			ctx.setJsonResponse(result);
		}
	}


  /**
   * Returns the years with ponto records for the employee, under "anosDoExtratoPonto". Every
   * failure is reported in the JSON response and is not thrown.
   */
  public void getListaDeAnosComPonto(ServiceContext ctx) throws MGEModelException {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    JsonObject result = new JsonObject();

    JsonArray anosPonto = new JsonArray();
    try {
      JsonObject requestBody = ctx.getJsonRequestBody();

      JsonObject sessao = null;
      // A JSON null "sessao" is rejected with its own error code. Each method registers a
      // different code, so logs show which endpoint refused the session.
      if (requestBody.get("sessao").isJsonNull()) {
        throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00590",
            new PortalRHSessaoInvalidaException("Sessão inválida!"));
      } else {
        sessao = requestBody.getAsJsonObject("sessao");
      }

      String usuario = JsonUtils.getString(sessao, "usuario");
      String token = JsonUtils.getString(sessao, "token");
      BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
      BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

      // Session and access checks run before any Jape or JDBC session is opened. A rejected
      // request therefore returns its error without opening anything, and the finally block skips
      // the closes.
      PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);
      // Access to ponto is checked per company, after the user and token have been matched to that
      // company and employee.
      PortalRhMaisHelper.temAcessoPonto(codEmp);
      
      hnd = JapeSession.open();
      EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = entityFacade.getJdbcWrapper();
      JdbcWrapperFolha.openSession(jdbc);

      ExtratoPontoHelper helper = new ExtratoPontoHelper(jdbc);
      anosPonto = helper.getListaDeAnosComPonto(codEmp, codFunc);
      
      result = FolhaReturnObject.createSuccessReturnObject("anosDoExtratoPonto", anosPonto);
    }
    catch (PortalRHAcessoProibidoException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();
      }
    }
    catch (PortalRHSessaoExpiradaException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    catch (PortalRHSessaoInvalidaException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    catch (PortalRHRequisicaoInvalidaException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    catch (Exception e) {
      result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os dados de anos para ponto.", e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    finally {
      // The Jape session is closed before the JDBC session. Each close is guarded because a
      // failure in validation leaves both still null.
      if (hnd != null) {
        JapeSession.close(hnd);
      }

      if (jdbc != null) {
        JdbcWrapper.closeSession(jdbc);
      }
      // The response is set in finally, so the client always receives either the success object or
      // the error object built in a catch.
      ctx.setJsonResponse(result);
    }
  }

  
  /**
   * Lists the references with ponto for the given year, under "extratos".
   */
  public void getListaReferenciasComPonto(ServiceContext ctx) throws MGEModelException {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    JsonObject result = new JsonObject();

    JsonArray extratos = new JsonArray();
    try {
      JsonObject requestBody = ctx.getJsonRequestBody();

      JsonObject sessao = null;
      if (requestBody.get("sessao").isJsonNull()) {
        throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00591",
            new PortalRHSessaoInvalidaException("Sessão inválida!"));
      } else {
        sessao = requestBody.getAsJsonObject("sessao");
      }

      String usuario = JsonUtils.getString(sessao, "usuario");
      String token = JsonUtils.getString(sessao, "token");
      BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
      BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

      PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);
      PortalRhMaisHelper.temAcessoPonto(codEmp);
      
      hnd = JapeSession.open();
      EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = entityFacade.getJdbcWrapper();
      JdbcWrapperFolha.openSession(jdbc);

      String ano = JsonUtils.getString(requestBody, "ano");
      // exibirRelatorio defaults to true when the request omits it. An explicit value overrides
      // the default.
      boolean exibirRelatorio = true;
      if (requestBody.has("exibirRelatorio")) {
        exibirRelatorio = JsonUtils.getBoolean(requestBody, "exibirRelatorio");
      }
      
      ExtratoPontoHelper helper = new ExtratoPontoHelper(jdbc);
      extratos = helper.getListaReferenciasComPonto(codEmp, codFunc, ano, exibirRelatorio);
      
      result = FolhaReturnObject.createSuccessReturnObject("extratos", extratos);
    }
    catch (PortalRHAcessoProibidoException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();
      }
    }
    catch (PortalRHSessaoExpiradaException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    catch (PortalRHSessaoInvalidaException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    catch (PortalRHRequisicaoInvalidaException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    catch (Exception e) {
      result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar a lista de referências que possuem ponto.", e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    finally {
      if (hnd != null) {
        JapeSession.close(hnd);
      }

      if (jdbc != null) {
        JdbcWrapper.closeSession(jdbc);
      }
      ctx.setJsonResponse(result);
    }
  }

  
  /**
   * Returns the month's punches and decides whether adjustment buttons are shown. Adjustment is
   * allowed only for the current or the previous closing period, both computed from the employee's
   * closing day.
   */
  public void getExtratoDeBatidasMensal(ServiceContext ctx) throws MGEModelException {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    JsonObject result = new JsonObject();
    boolean podeAjustar = false;
    
    try {
      JsonObject requestBody = ctx.getJsonRequestBody();

      JsonObject sessao = null;
      if (requestBody.get("sessao").isJsonNull()) {
        throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00592",
            new PortalRHSessaoInvalidaException("Sessão inválida!"));
      } else {
        sessao = requestBody.getAsJsonObject("sessao");
      }

      String usuario = JsonUtils.getString(sessao, "usuario");
      String token = JsonUtils.getString(sessao, "token");
      BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
      BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

      PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);
      PortalRhMaisHelper.temAcessoPonto(codEmp);
      
      hnd = JapeSession.open();
      EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = entityFacade.getJdbcWrapper();

      String mesReferencia = JsonUtils.getString(requestBody, "mesReferencia");
      String anoReferencia = JsonUtils.getString(requestBody, "anoReferencia");
      
      JdbcWrapperFolha.openSession(jdbc);

      ExtratoPontoHelper helper = new ExtratoPontoHelper(jdbc);
      // The closing day is read per employee before today's date is compared with it. This happens
      // after the session is opened because the helper queries through jdbc.
      int diaApuraPonto = helper.getDiaApuraPonto(codEmp, codFunc);
      
      //dia fechameto config dia do fechamento
      GregorianCalendar cal = new GregorianCalendar();
      cal.setTimeInMillis(TimeUtils.getNow().getTime());
      int dia = cal.get(Calendar.DAY_OF_MONTH);
      int mes = cal.get(Calendar.MONTH)+1;
      int ano = cal.get(Calendar.YEAR); 
      String mesAnterior;
      String anoAnterior;
      // With a closing day above 1, on or after that day the open period is next month and this
      // month becomes the previous one. For example, with closing day 21 on 25 March, the current
      // reference is April and the previous is March. On 10 March it is March and February. A
      // closing day of 0 or 1 always follows the calendar month.
      if (diaApuraPonto > 1 && dia >= diaApuraPonto) {
        mesAnterior = FolhaDateUtils.getMesCompletoString(mes);
        anoAnterior = String.valueOf(ano);
        mes++;
        // December rolls over into January of the next year. With closing day 21 on 25 December,
        // the previous reference is December of this year and the current one is January of the
        // next year.
        if (mes > 12) {
          mes = 1;
          ano++;
        }
      } else {
        // January's previous reference is December of the year before, so anoAnterior must drop by
        // one here and not stay on the current year.
        if (mes == 1) {
          mesAnterior = FolhaDateUtils.getMesCompletoString(12);
          anoAnterior = String.valueOf(ano - 1);
        } else {
          mesAnterior = FolhaDateUtils.getMesCompletoString(mes - 1);
          anoAnterior = String.valueOf(ano);
        }
      }
  
      String mesAtual = FolhaDateUtils.getMesCompletoString(mes);
      String anoAtual = String.valueOf(ano);
      
      // Month names come from the same FolhaDateUtils mapping used for mesAtual and mesAnterior,
      // so mesReferencia must be sent in that exact form. A missing mesReferencia or anoReferencia
      // throws here and ends in the generic failure message.
      if (mesAtual.contentEquals(mesReferencia) && anoReferencia.equals(anoAtual)) {
        // The two create calls run only when the open period is opened. Viewing the previous or an
        // older month leaves the data untouched.
        helper.criaTFPRPO(codEmp, codFunc);
        helper.criaPONFECHAMENTO(codEmp, codFunc);
        podeAjustar = true;
      }else if(mesAnterior.contentEquals(mesReferencia) && anoReferencia.equals(anoAnterior)) {
        podeAjustar = true;
      }

      //esconder os botoes de ajustar se não estiver dentro do mes corrente ou anterior
      result = helper.getBatidasNoMes(codEmp, codFunc, mesReferencia, anoReferencia);
      // The batidas object is wrapped under "pontoReferencia", and podeAjustar is added at the top
      // level of the response, beside it.
      result = FolhaReturnObject.createSuccessReturnObject("pontoReferencia", result);
      result.addProperty("podeAjustar", podeAjustar);
    }
    catch (PortalRHAcessoProibidoException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();
      }
    }
    catch (PortalRHSessaoExpiradaException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    catch (PortalRHSessaoInvalidaException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    catch (PortalRHRequisicaoInvalidaException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    catch (Exception e) {
      result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar o extrato de batida mensal.", e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    finally {
      if (hnd != null) {
        JapeSession.close(hnd);
      }

      if (jdbc != null) {
        JdbcWrapper.closeSession(jdbc);
      }
      ctx.setJsonResponse(result);
    }
  }

  
  
  /**
   * Returns the dates whose punch count is odd for the employee.
   */
  public void getDatasComBatidasImpares(ServiceContext ctx) throws MGEModelException {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    JsonObject result = new JsonObject();
    
    try {
      JsonObject requestBody = ctx.getJsonRequestBody();

      JsonObject sessao = null;
      if (requestBody.get("sessao").isJsonNull()) {
        throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00593",
            new PortalRHSessaoInvalidaException("Sessão inválida!"));
      } else {
        sessao = requestBody.getAsJsonObject("sessao");
      }

      String usuario = JsonUtils.getString(sessao, "usuario");
      String token = JsonUtils.getString(sessao, "token");
      BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
      BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

      PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);
      PortalRhMaisHelper.temAcessoPonto(codEmp);
      
      hnd = JapeSession.open();
      EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = entityFacade.getJdbcWrapper();
      
      ExtratoPontoHelper helper = new ExtratoPontoHelper(jdbc);
      JsonArray datas = helper.getDatasComBatidasImpares(jdbc, codEmp, codFunc);
      // The array is first placed under "datas" and the whole object is then wrapped under "datas"
      // again, so clients read it one level deeper.
      result.add("datas", datas);
      result = FolhaReturnObject.createSuccessReturnObject("datas", result);
    }
    catch (PortalRHAcessoProibidoException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();
      }
    }
    catch (PortalRHSessaoExpiradaException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    catch (PortalRHSessaoInvalidaException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    catch (PortalRHRequisicaoInvalidaException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    catch (Exception e) {
      result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# realizar a consulta das datas com batidas impares.", e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    finally {
      if (hnd != null) {
        JapeSession.close(hnd);
      }

      if (jdbc != null) {
        JdbcWrapper.closeSession(jdbc);
      }
      ctx.setJsonResponse(result);
    }
  }

  
  /**
   * Saves the reminder settings for the company and employee from the session. On success the
   * response is the empty object created at the start.
   */
  public void saveLembretePontoConfiguration(ServiceContext ctx) throws MGEModelException {
    JsonObject result = new JsonObject();
    
    try {
      JsonObject requestBody = ctx.getJsonRequestBody();

      JsonObject sessao = null;
      if (requestBody.get("sessao").isJsonNull()) {
        throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00594",
            new PortalRHSessaoInvalidaException("Sessão inválida!"));
      } else {
        sessao = requestBody.getAsJsonObject("sessao");
      }

      String usuario = JsonUtils.getString(sessao, "usuario");
      String token = JsonUtils.getString(sessao, "token");
      BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
      BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

      PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);
      PortalRhMaisHelper.temAcessoPonto(codEmp);
      
      // Only these fields are forwarded. The four hours are passed on as strings, just as they
      // arrive.
      JsonObject configLembrete = new JsonObject();
      configLembrete.addProperty("codEmp", codEmp);
      configLembrete.addProperty("codFunc", codFunc);
      configLembrete.addProperty("enabledPush", JsonUtils.getBoolean(requestBody, "enabledPush"));
      configLembrete.addProperty("hour1", JsonUtils.getString(requestBody, "hour1"));
      configLembrete.addProperty("hour2", JsonUtils.getString(requestBody, "hour2"));
      configLembrete.addProperty("hour3", JsonUtils.getString(requestBody, "hour3"));
      configLembrete.addProperty("hour4", JsonUtils.getString(requestBody, "hour4"));
      configLembrete.addProperty("enabledCompletePush", JsonUtils.getBoolean(requestBody, "enabledCompletePush"));
      
      new LembretePontoSPBean().updateLembretePontoConfiguration(configLembrete);
    }
    catch (PortalRHAcessoProibidoException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();
      }
    }
    catch (PortalRHSessaoExpiradaException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    catch (PortalRHSessaoInvalidaException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    catch (PortalRHRequisicaoInvalidaException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    catch (Exception e) {
      result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# salvar a configuração de lembrete de ponto.", e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    finally {
      ctx.setJsonResponse(result);
    }
  }

  
  /**
   * Reads the reminder settings and returns them under "configuration".
   */
  public void getLembretePontoConfiguration(ServiceContext ctx) throws MGEModelException {
    JsonObject result = new JsonObject();
    
    try {
      JsonObject requestBody = ctx.getJsonRequestBody();

      JsonObject sessao = null;
      if (requestBody.get("sessao").isJsonNull()) {
        throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00595",
            new PortalRHSessaoInvalidaException("Sessão inválida!"));
      } else {
        sessao = requestBody.getAsJsonObject("sessao");
      }

      String usuario = JsonUtils.getString(sessao, "usuario");
      String token = JsonUtils.getString(sessao, "token");
      BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
      BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

      PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);
      PortalRhMaisHelper.temAcessoPonto(codEmp);
      
      // No Jape or JDBC session is opened here. Lookup and storage are left to
      // LembretePontoSPBean.
      result = new LembretePontoSPBean().getLembretePontoConfiguration(codEmp, codFunc);
      result = FolhaReturnObject.createSuccessReturnObject("configuration", result);
    }
    catch (PortalRHAcessoProibidoException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();
      }
    }
    catch (PortalRHSessaoExpiradaException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    catch (PortalRHSessaoInvalidaException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    catch (PortalRHRequisicaoInvalidaException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    catch (Exception e) {
      result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# realizar a consulta da configuração de lembrete de ponto.", e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    finally {
      ctx.setJsonResponse(result);
    }
  }


    public void getExtratoDeBatidaDia(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        JsonObject jsonResponse = new JsonObject();

        try {
            JsonObject request = ctx.getJsonRequestBody();
            JsonObject sessao = null;

            // A JSON null "sessao" counts as an invalid session. The exception is registered under
            // its error code and then thrown, so it is handled by the
            // PortalRHSessaoInvalidaException clause below.
            if (!request.get("sessao").isJsonNull()) {
                sessao = request.getAsJsonObject("sessao");
            } else {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00596",
                        new PortalRHSessaoInvalidaException("Sessão inválida!"));
            }

            String usuario = JsonUtils.getString(sessao, "usuario");
            String hash = JsonUtils.getString(sessao, "token");

            BigDecimal codEmp = JsonUtils.getBigDecimal(request, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(request, "codFunc");

            // Checks the session and also ties it to this codEmp/codFunc pair. This runs before
            // any database session is opened, so a rejected request leaves hnd and jdbc null and
            // the finally block skips both closes.
            PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, hash, codEmp, codFunc);
            // Rejects companies without access to the time-clock (ponto) features. This sits after
            // the session check, so an invalid session is reported before an access refusal.
            PortalRhMaisHelper.temAcessoPonto(codEmp);

            hnd = JapeSession.open();
            EntityFacade facade = EntityFacadeFactory.getDWFFacade();
            jdbc = facade.getJdbcWrapper();

            // Read before the Folha JDBC session is opened. It is returned unchanged as "jespon"
            // next to the punches.
            String jespon = PortalRhMaisHelper.getEmpresaPonto(codEmp);

            // The Folha session must be opened on this wrapper before ExtratoPontoHelper issues
            // queries through it.
            JdbcWrapperFolha.openSession(jdbc);

            ExtratoPontoHelper helper = new ExtratoPontoHelper(jdbc);
            // The two-argument overload takes no date. The workload on the next line is computed
            // for the current instant from TimeUtils.getNow().
            jsonResponse.add("batidas", helper.getBatidasNoDia(codEmp, codFunc));
            jsonResponse.addProperty("carga", helper.getCargaHoraria(codEmp, codFunc, TimeUtils.getNow()));
            jsonResponse.addProperty("jespon", jespon);

            // The punches, workload and jespon are wrapped under the "pontoDia" key of the success
            // envelope.
            jsonResponse = FolhaReturnObject.createSuccessReturnObject("pontoDia", jsonResponse);

        } catch (PortalRHAcessoProibidoException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

            // context may be null outside a container-managed call, so rollback is only requested
            // when it exists.
            if(context != null){
                context.setRollbackOnly();
            }

        } catch (PortalRHSessaoExpiradaException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }

        } catch (PortalRHSessaoInvalidaException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }

        } catch (PortalRHRequisicaoInvalidaException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }

        } catch (Exception e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar o extrato de batida do dia.", e);
            if (context != null) {
                context.setRollbackOnly();
            }

        } finally {
            // The Jape session is closed before the JDBC session, and each is closed only if it
            // was opened.
            if (hnd != null) {
                JapeSession.close(hnd);
            }

            if (jdbc != null) {
                JdbcWrapper.closeSession(jdbc);
            }

            // This runs on every path, so the caller always receives either the success envelope
            // or an error envelope.
            ctx.setJsonResponse(jsonResponse);
        }
    }


    /**
     * Checks only the user/token pair, with no employee or company binding and no ponto access
     * check.
     */
    private void validaSessao(final JsonObject request) throws Exception {
        JsonObject sessao = null;

        if (!request.get("sessao").isJsonNull()) {
            sessao = request.getAsJsonObject("sessao");
        } else {
            throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00597",
                    new PortalRHSessaoInvalidaException("Sessão inválida!"));
        }

        String usuario = JsonUtils.getString(sessao, "usuario");
        String hash = JsonUtils.getString(sessao, "token");

        PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, hash);
    }


    /**
     * Returns the data used to print a punch receipt for one punch, identified by dtMov and hora.
     */
    public void getInformacoesComprovanteBatida(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject jsonResponse = new JsonObject();

        try {
            JsonObject request = ctx.getJsonRequestBody();
            JsonObject sessao = null;

            if (!request.get("sessao").isJsonNull()) {
                sessao = request.getAsJsonObject("sessao");
            } else {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00598",
                        new PortalRHSessaoInvalidaException("Sessão inválida!"));
            }

            String usuario = JsonUtils.getString(sessao, "usuario");
            String hash = JsonUtils.getString(sessao, "token");
            BigDecimal codEmp = JsonUtils.getBigDecimal(request, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(request, "codFunc");

            PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, hash, codEmp, codFunc);
            PortalRhMaisHelper.temAcessoPonto(codEmp);

            hnd = JapeSession.open();
            EntityFacade facade = EntityFacadeFactory.getDWFFacade();
            jdbc = facade.getJdbcWrapper();

            // dtMov and hora are read only after authentication and opening the session. A parse
            // failure here falls into the generic clause and its fixed receipt message.
            Timestamp dtMov = JsonUtils.getTimestamp(request, "dtMov");
            BigDecimal hora = JsonUtils.getBigDecimal(request, "hora");

            JdbcWrapperFolha.openSession(jdbc);

            ExtratoPontoHelper helper = new ExtratoPontoHelper(jdbc);
            // The helper result replaces the empty response object and is then wrapped under
            // "detalhesPonto".
            jsonResponse = helper.getInformacoesComprovanteBatida(codEmp, codFunc, dtMov, hora);

            jsonResponse = FolhaReturnObject.createSuccessReturnObject("detalhesPonto", jsonResponse);

        } catch (PortalRHAcessoProibidoException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

            if (context != null) {
                context.setRollbackOnly();
            }

        } catch (PortalRHSessaoExpiradaException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }

        } catch (PortalRHSessaoInvalidaException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }

        }catch (PortalRHRequisicaoInvalidaException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }

        }catch (Exception  e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os detalhes " +
                    "para imprimir o comprovante.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            if (hnd != null) {
                JapeSession.close(hnd);
            }

            if (jdbc != null ) {
                JdbcWrapper.closeSession(jdbc);
            }

            ctx.setJsonResponse(jsonResponse);
        }
    }


    /**
     * Returns the punches for the day given in "data", which is parsed as a Timestamp.
     */
    public void getBatidasDoDia(ServiceContext ctx) throws MGEModelException{
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        JsonObject jsonResponse = new JsonObject();

        try {
            JsonObject request = ctx.getJsonRequestBody();
            JsonObject sessao = null;

            if (!request.get("sessao").isJsonNull()) {
                sessao = request.getAsJsonObject("sessao");
            } else {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00599",
                        new PortalRHSessaoInvalidaException("Sessão inválida!"));
            }

            String usuario = JsonUtils.getString(sessao, "usuario");
            String hash = JsonUtils.getString(sessao, "token");

            BigDecimal codEmp = JsonUtils.getBigDecimal(request, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(request, "codFunc");

            PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, hash, codEmp, codFunc);
            PortalRhMaisHelper.temAcessoPonto(codEmp);

            hnd = JapeSession.open();
            EntityFacade facade = EntityFacadeFactory.getDWFFacade();
            jdbc = facade.getJdbcWrapper();

            JdbcWrapperFolha.openSession(jdbc);
            Timestamp dia = JsonUtils.getTimestamp(request, "data");
            ExtratoPontoHelper helper = new ExtratoPontoHelper(jdbc);

            // The three-argument overload takes an explicit day, unlike getExtratoDeBatidaDia,
            // which uses the overload without a date.
            JsonObject pontosBatidos = helper.getBatidasNoDia(codEmp,codFunc, dia);

            // The success envelope is created first, and the punches are added to it directly as
            // "pontosBatidos" instead of being passed as a wrapped payload.
            jsonResponse = FolhaReturnObject.createSuccessReturnObject();
            jsonResponse.add("pontosBatidos", pontosBatidos);

        } catch (PortalRHAcessoProibidoException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

            if(context != null){
                context.setRollbackOnly();
            }

        } catch (PortalRHSessaoExpiradaException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }

        } catch (PortalRHSessaoInvalidaException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }

        } catch (PortalRHRequisicaoInvalidaException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }

        } catch (Exception e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# realizar o ajuste do dia.", e);
            if (context != null) {
                context.setRollbackOnly();
            }

        } finally {
            if (hnd != null) {
                JapeSession.close(hnd);
            }

            if (jdbc != null) {
                JdbcWrapper.closeSession(jdbc);
            }

            ctx.setJsonResponse(jsonResponse);
        }

    }


    /**
     * Returns the adjustments for a day. Here "data" is passed to the helper as a raw string, not
     * parsed as a Timestamp.
     */
    public void getAjustesDoDia(ServiceContext ctx) throws MGEModelException{
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        JsonObject jsonResponse = new JsonObject();

        try {
            JsonObject request = ctx.getJsonRequestBody();
            JsonObject sessao = null;

            if (!request.get("sessao").isJsonNull()) {
                sessao = request.getAsJsonObject("sessao");
            } else {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00599",
                        new PortalRHSessaoInvalidaException("Sessão inválida!"));
            }

            String usuario = JsonUtils.getString(sessao, "usuario");
            String hash = JsonUtils.getString(sessao, "token");

            BigDecimal codEmp = JsonUtils.getBigDecimal(request, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(request, "codFunc");

            PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, hash, codEmp, codFunc);
            PortalRhMaisHelper.temAcessoPonto(codEmp);

            hnd = JapeSession.open();
            EntityFacade facade = EntityFacadeFactory.getDWFFacade();
            jdbc = facade.getJdbcWrapper();

            JdbcWrapperFolha.openSession(jdbc);
            String dia = JsonUtils.getString(request, "data");
            ExtratoPontoHelper helper = new ExtratoPontoHelper(jdbc);

            JsonArray ajustes = helper.getAjustesDoDia(codEmp,codFunc, dia);

            // Same envelope shape as getBatidasDoDia, with the array under "ajustes".
            jsonResponse = FolhaReturnObject.createSuccessReturnObject();
            jsonResponse.add("ajustes", ajustes);

        } catch (PortalRHAcessoProibidoException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

            if(context != null){
                context.setRollbackOnly();
            }

        } catch (PortalRHSessaoExpiradaException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }

        } catch (PortalRHSessaoInvalidaException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }

        } catch (PortalRHRequisicaoInvalidaException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }

        } catch (Exception e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# realizar o ajuste do dia.", e);
            if (context != null) {
                context.setRollbackOnly();
            }

        } finally {
            if (hnd != null) {
                JapeSession.close(hnd);
            }

            if (jdbc != null) {
                JdbcWrapper.closeSession(jdbc);
            }

            ctx.setJsonResponse(jsonResponse);
        }

    }// getAjustesDoDia

    /**
     * Returns the employee's total hour balance, wrapped under "saldoTotal".
     */
    public void getSaldoTotalHoras(final ServiceContext ctx) throws MGEModelException{
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        JsonObject jsonResponse = new JsonObject();
        JsonObject retorno = null;

        try {
            JsonObject request = ctx.getJsonRequestBody();
            JsonObject sessao = null;

            if (!request.get("sessao").isJsonNull()) {
                sessao = request.getAsJsonObject("sessao");
            } else {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00600",
                        new PortalRHSessaoInvalidaException("Sessão inválida!"));
            }

            String usuario = JsonUtils.getString(sessao, "usuario");
            String hash = JsonUtils.getString(sessao, "token");

            BigDecimal codEmp = JsonUtils.getBigDecimal(request, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(request, "codFunc");

            PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, hash, codEmp, codFunc);
            PortalRhMaisHelper.temAcessoPonto(codEmp);

            hnd = JapeSession.open();
            EntityFacade facade = EntityFacadeFactory.getDWFFacade();
            jdbc = facade.getJdbcWrapper();

            JdbcWrapperFolha.openSession(jdbc);

            ExtratoPontoHelper helper = new ExtratoPontoHelper(jdbc);
            // retorno is declared outside the try but only used here. On error, the response comes
            // solely from the catch clauses.
            retorno = helper.getSaldoTotalHoras(codEmp, codFunc);

            jsonResponse = FolhaReturnObject.createSuccessReturnObject("saldoTotal", retorno);

        } catch (PortalRHAcessoProibidoException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

            if(context != null){
                context.setRollbackOnly();
            }

        } catch (PortalRHSessaoExpiradaException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }

        } catch (PortalRHSessaoInvalidaException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }

        } catch (PortalRHRequisicaoInvalidaException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }

        } catch (Exception e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject("#Falha# ao buscar saldo total", e);
            if (context != null) {
                context.setRollbackOnly();
            }

        } finally {
            if (hnd != null) {
                JapeSession.close(hnd);
            }

            if (jdbc != null) {
                JdbcWrapper.closeSession(jdbc);
            }

            ctx.setJsonResponse(jsonResponse);
        }

    }


    /**
     * Lists the occurrence history descriptions. It needs a valid user/token but no codEmp or
     * codFunc, and no ponto access check.
     */
    public void getDescricoesOcorrencias(ServiceContext ctx) throws MGEModelException{
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        JsonObject jsonResponse = new JsonObject();

        try {

            JsonObject request = ctx.getJsonRequestBody();
            JsonObject sessao = null;

            if (!request.get("sessao").isJsonNull()) {
                sessao = request.getAsJsonObject("sessao");
            } else {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00601",
                        new PortalRHSessaoInvalidaException("Sessão inválida!"));
            }

            String usuario = JsonUtils.getString(sessao, "usuario");
            String hash = JsonUtils.getString(sessao, "token");

            // Only the session is checked here. Because there are no clauses for
            // PortalRHAcessoProibidoException or PortalRHRequisicaoInvalidaException, either one
            // would fall into the generic catch and lose its own message.
            PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, hash);

            hnd = JapeSession.open();
            EntityFacade facade = EntityFacadeFactory.getDWFFacade();
            jdbc = facade.getJdbcWrapper();

            JdbcWrapperFolha.openSession(jdbc);

            ExtratoPontoHelper helper = new ExtratoPontoHelper(jdbc);

            JsonArray ocorrencias = helper.getDescricoesHistoricoOcorrencias();

            // The array is first placed in a holder object, and then that holder is wrapped under
            // "ocorrencias". The payload is therefore an object whose "ocorrencias" member is the
            // array.
            jsonResponse.add("ocorrencias", ocorrencias);
            jsonResponse = FolhaReturnObject.createSuccessReturnObject("ocorrencias", jsonResponse);

        } catch (PortalRHSessaoExpiradaException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }

        } catch (PortalRHSessaoInvalidaException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }

        } catch (Exception e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar descrição das ocorrências.", e);
            if (context != null) {
                context.setRollbackOnly();
            }

        } finally {
            if (hnd != null) {
                JapeSession.close(hnd);
            }

            if (jdbc != null) {
                JdbcWrapper.closeSession(jdbc);
            }

            ctx.setJsonResponse(jsonResponse);
        }

    }


	/**
	 * This service registers time adjustments for codEmp and codFunc on the given data. It also
	 * creates the related requests and optionally replaces an existing request.
	 */
	public void requisitarAjusteDePonto(ServiceContext ctx) throws MGEModelException {
		
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		try {
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject sessao = null;
			// This check throws NullPointerException if the key is missing altogether. That
			// exception ends in the generic catch and not in the invalid-session branch.
			if (requestBody.get("sessao").isJsonNull()) {
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00602", new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}
			
			sessao = requestBody.getAsJsonObject("sessao");
			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			// Session and access are validated before any database session is opened. A rejected
			// request therefore reaches the finally block with hnd and jdbc still null.
			SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);
			PortalRhMaisHelper.temAcessoPonto(codEmp);
			
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			String data = JsonUtils.getString(requestBody, "data");
			JsonArray ajustes = JsonUtils.getJsonArray(requestBody, "ajustes");
			
			String cpf = JsonUtils.getString(requestBody, "cpfLogado");
			
			JsonObject info = JsonUtils.getJsonObject(requestBody, "INFO");
			
			// Verifica se é uma "Edição de requisição"
			if (info != null) {			
				boolean ehEdicaoReq = JsonUtils.getBoolean(info, "ehEdicaoReq");
				if (ehEdicaoReq) {
					PortalRhMaisHelper helperPortalRH = new PortalRhMaisHelper(jdbc, entityFacade);
					helperPortalRH.cancelarRequisicao(requestBody, usuario);
				}
			}
			
			ExtratoPontoHelper helper = new ExtratoPontoHelper(jdbc);
			result = helper.setAjustePonto(codEmp, codFunc, data, ajustes);
			BigDecimal codUsu = new PortalRhMaisHelper(jdbc, entityFacade).getCodUsu(cpf, codFunc, codEmp);
			
			// This runs after setAjustePonto, using the same ajustes array and the user code
			// resolved from the CPF.
			criaRequisicoesAjustePonto(jdbc, codEmp, codFunc, data, ajustes, codUsu);
			
			result = FolhaReturnObject.createSuccessReturnObject("ajuste", result);
		} catch (PortalRHAcessoProibidoException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} catch (PortalRHRequisicaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao realizar ajuste.", e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} finally {
			if (hnd != null)
				JapeSession.close(hnd);
			if (jdbc != null)
				JdbcWrapper.closeSession(jdbc);
			ctx.setJsonResponse(result);
		}
	}

	
	/**
	 * This service records a single clock punch, which may include geolocation, an offline flag, a
	 * department and a photo in Base64.
	 */
	public void baterPonto(ServiceContext ctx) throws MGEModelException {
		
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		// The hora field must match this pattern, with date, time and at least one
		// fraction-of-second digit. If it does not, parse throws ParseException, and the generic
		// catch returns its message.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
		try {
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject sessao = null;
			if (requestBody.get("sessao").isJsonNull()) {
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00603", new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}
			
			sessao = requestBody.getAsJsonObject("sessao");
			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			BigDecimal codDep = JsonUtils.getBigDecimal(requestBody, "codDep");
			boolean ignoraDiscrepancia = JsonUtils.getBoolean(requestBody, "ignoraDiscrepancia");
			SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);
			PortalRhMaisHelper.temAcessoPonto(codEmp);
			
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			Timestamp dtMov = JsonUtils.getTimestamp(requestBody, "dtMov");
			// Converte a String para Timestamp
			Timestamp hora = new Timestamp(sdf.parse(JsonUtils.getString(requestBody, "hora")).getTime());
			// Here the user code is resolved from the session usuario. The adjustment request
			// resolves it from cpfLogado instead.
			BigDecimal codUsu = new PortalRhMaisHelper(jdbc, entityFacade).getCodUsu(usuario, codFunc, codEmp);
			
			String geoLocalizacao = JsonUtils.getString(requestBody, "position");  
			boolean isOffline = JsonUtils.getBoolean(requestBody, "offline");
			String fotoBase64 = JsonUtils.getString(requestBody, "foto");
			
			ExtratoPontoHelper helper = new ExtratoPontoHelper(jdbc);
			result = helper.setNovoPonto(codEmp, codFunc, dtMov, hora, codUsu, geoLocalizacao, isOffline, codDep, fotoBase64, ignoraDiscrepancia);
			
			result = FolhaReturnObject.createSuccessReturnObject("detalhesPonto", result);
		} catch (BatidaDiscrepanteException e) {
			JsonObject res = new JsonObject();
			res.addProperty("discrepante", true);
			res.addProperty("fuso", e.fuso);
			result = FolhaReturnObject.createSuccessReturnObject("discrepancia", res);
			return;
		} catch (PortalRHAcessoProibidoException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} catch (PortalRHRequisicaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} finally {
			if (hnd != null)
				JapeSession.close(hnd);
			if (jdbc != null)
				JdbcWrapper.closeSession(jdbc);
			ctx.setJsonResponse(result);
		}
	}

	
	/**
	 * This service returns the current server time, formatted as day/month/year followed by hours,
	 * minutes and seconds, in the sysdate field.
	 */
	public void getSystemDate(ServiceContext ctx) throws Exception{
		
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = null;
		
		try {
			result = new JsonObject();
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			result.addProperty("sysdate", TimeUtils.formataDDMMYYYYHHMMSS(TimeUtils.getNow()));
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar o horario atual.", e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} finally {
			if (hnd != null)
				JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}

	
	/**
	 * This service stores the employee's signed statement for dtIni to dtFim in TFPFPO, e-mails
	 * the PDF to the user, and notifies the employee's leaders.
	 */
	public void finalizarReferencia(ServiceContext ctx) throws Exception{
		
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = null;
		
		try {
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject sessao = null;
			if (requestBody.get("sessao").isJsonNull()) {
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00604", new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}
			
			sessao = requestBody.getAsJsonObject("sessao");
			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);
			PortalRhMaisHelper.temAcessoPonto(codEmp);
			
			Timestamp dtIni = JsonUtils.getTimestamp(requestBody, "dtIni");
			Timestamp dhVis = JsonUtils.getTimestamp(requestBody, "dhVis");
			Timestamp dtFim = JsonUtils.getTimestamp(requestBody, "dtFim");
			String base64Relat = JsonUtils.getString(requestBody, "base64Relat");

			result = new JsonObject();
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("INSERT INTO TFPFPO (CODEMP,");
			sql.appendSql("                    CODFUNC,");
			sql.appendSql("                    DTINI,");
			sql.appendSql("                    DTFIM,");
			sql.appendSql("                    DHVISTO,");
			sql.appendSql("                    DHCONF,");
			sql.appendSql("                    BASE64PDF)");
			sql.appendSql("     VALUES (:CODEMP,");
			sql.appendSql("             :CODFUNC,");
			sql.appendSql("             :DTINI,");
			sql.appendSql("             :DTFIM,");
			sql.appendSql("             :DHVISTO,");
			sql.appendSql("             :DHCONF,");
			sql.appendSql("             :BASE64PDF)");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTINI", dtIni);
			sql.setNamedParameter("DTFIM", dtFim);
			sql.setNamedParameter("DHVISTO", dhVis);
			// DHCONF is the server time of confirmation, while DHVISTO comes from the client.
			sql.setNamedParameter("DHCONF", TimeUtils.getNow());
			sql.setNamedParameter("BASE64PDF", base64Relat);
			sql.executeUpdate();
			
			// The front end sends the PDF as a data URL. The prefix is removed so that only the
			// Base64 payload is decoded and attached.
			byte[] bytesAnexo = Base64Impl.decode(base64Relat.replace("data:application/pdf;base64,", ""));
			ByteArrayDataSource anexo = new ByteArrayDataSource(bytesAnexo, "application/pdf");
	        
			// Enviar email com o extrato, assinado pelo usuário
			try {
				/**
		         *  SETANDO CONFIGURAÇÕES DO SMTP
		         */
				BigDecimal codSMTP = (BigDecimal)MGECoreParameter.getParameter("FPCODSMTP");
				if(codSMTP != null) {
					DynamicVO smtpVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ServidorSMTP", new Object[] { codSMTP });
		            if (smtpVo != null) {
		                String servSMTP = smtpVo.asString("SERVIDOR");
		                String portaSMTP = smtpVo.asBigDecimal("PORTA").toString();
		                String typeConnection = smtpVo.asString("TIPO");
		                String usuEmail = smtpVo.asString("USUARIO");
		                String senhaEmail = smtpVo.asString("SENHA");
		                boolean ignoraCertificado = "S".equals(smtpVo.asString("IGNORACERTIFICADO"));
		                boolean useOAuth = EmailHelper.getUseOAuth(smtpVo.asString("USEOAUTH"), codSMTP);
		                String remetente = smtpVo.asString("REMETENTE");
		                String destinatario = EmailHelper.getEmailDestinatario(usuario);
		                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		                String assunto = "Confirmação de Extrato de Ponto via Portal RH";
		                String mensagemHTML = "<html>\n<body>\n<p>Você está recebendo este e-mail com o Extrato de Ponto de " + sdf.format(dtIni) + " até " + sdf.format(dtFim) + " confirmado via Portal RH. Caso não tenha confirmado suas batidas de ponto, procure o RH de sua empresa.</p><br><p><br><b>Este é um e-mail automático, favor não responder. Em caso de dúvidas, contate o RH de sua empresa.</b></p>\n</body>\n</html>";
		                // The e-mail outcome becomes the response. The notification steps below
		                // leave result unchanged.
		                result = EmailHelper.enviarEmail(remetente, destinatario, servSMTP, portaSMTP, usuEmail, senhaEmail, mensagemHTML, assunto, typeConnection, anexo, "ExtratoPonto", ignoraCertificado, useOAuth);
		            } else {
		            	System.out.println("[FOLHA ERROR] Conta SMTP do Pessoal+ não foi encontrada, certifique que o parametro está devidamente criado");
		            	result = FolhaReturnObject.createExceptionReturnObject("Conta *SMTP* #não encontrada#. Entre em contato com o RH.");
		            }
				}else {
					result = FolhaReturnObject.createExceptionReturnObject("Conta *SMTP* #não encontrada#. Entre em contato com o RH.");
				}
				
				BigDecimal codUsu = FolhaUtils.getCodUsu(jdbc, codEmp, codFunc);
				
				JsonArray infoLideres = FolhaUtils.getCodEmpCodFuncLiderPorCodUsuLiderado(jdbc, codUsu);
				
				String nomeFunc = new RequestHelper(jdbc).getNomeLiderado(codUsu);
				// The reference shown to leaders is the month and year of dtIni, not of dtFim.
				String ref = new SimpleDateFormat("MM/yyyy").format(dtIni);
				
	            String notificacao = "Seu liderado "+nomeFunc+" acabou de assinar o recibo dos pontos da referência de "+ref;

				ExtratoPontoHelper helper = new ExtratoPontoHelper(jdbc);
				// The notice is inserted once for the employee's user before the per-leader
				// Telegram messages are sent.
				helper.inserirAvisosPonto(codEmp, codFunc, codUsu, notificacao);
					
				for (JsonElement infoLider : infoLideres) {
					
					JsonObject info = infoLider.getAsJsonObject();
					
					// A leader without a Telegram id is skipped, so the remaining leaders are
					// still notified. Any other exception from this call aborts the whole
					// finalization.
					try {
						LambdaHelper.sendTelegramNotification(JsonUtils.getBigDecimal(info, "CODEMP"), JsonUtils.getBigDecimal(info, "CODFUNC"), notificacao);
					} catch (NoTelegramIdException e) {
						// não pôde notificar
					}
				}
				
			} catch(Exception e) {
				e.printStackTrace();
				throw e;
			}
		} catch (PortalRHRequisicaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# realizar a finalização da referência.", e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} finally {
			if (hnd != null)
				JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}

	
	/**
	 * This service lists the days from the start of the current reference period up to today that
	 * have punch pendencies.
	 */
	public void getPendenciasPonto(ServiceContext ctx) throws Exception{
		
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = null;
		
		try {
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject sessao = null;
			if (requestBody.get("sessao").isJsonNull()) {
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00605", new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}
			
			sessao = requestBody.getAsJsonObject("sessao");
			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);
			PortalRhMaisHelper.temAcessoPonto(codEmp);

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			Timestamp now = TimeUtils.getNow();
			int diaApura = new ExtratoPontoHelper(jdbc).getDiaApuraPonto(codEmp, codFunc);
				
			GregorianCalendar cal = new GregorianCalendar();
			
			// The reference period starts on the day diaApura, in this month or the one before.
			// For example, with diaApura 20, a current day of 10 gives day 20 of the previous
			// month and a current day of 25 gives day 20 of this month.
			if(TimeUtils.getDay(now) < diaApura)
				cal.add(Calendar.MONTH, -1);
			
			// GregorianCalendar is lenient by default, so a diaApura larger than the month's
			// length rolls into the next month. For example, day 31 in a 30-day month becomes day
			// 1 of the following month.
			cal.set(Calendar.DAY_OF_MONTH, diaApura);
			
			String dtIni = TimeUtils.formataDDMMYYYY(cal.getTime());

			String dtFim = TimeUtils.formataDDMMYYYY(now);
			
			JsonArray pendencias = new JsonArray();
			// A null pendencia is not an error. The response is then a success with an empty
			// array.
			JsonObject pendencia = PendenciaPonto.getPendencia(jdbc, codEmp, codFunc, dtIni, dtFim);
			if (pendencia != null) {
				
				JsonArray batidasList = pendencia.getAsJsonArray("batidasList");
				
				for (JsonElement batidaJson : batidasList) {
					
					JsonObject json = batidaJson.getAsJsonObject();
					
					boolean batidasImpares = JsonUtils.getBoolean(json, "ehBatidaImpar");
					boolean semIntervalo = JsonUtils.getBoolean(json, "semIntervalo");

					// Only days with an odd number of punches or with no break are returned as
					// pendencies. All other days in batidasList are dropped.
					if(batidasImpares || semIntervalo) {						
						pendencias.add(json);
					}
				}				
			}
			
			result = FolhaReturnObject.createSuccessReturnObject("pendencias", pendencias);
		} catch (PortalRHRequisicaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} catch (Exception e) {
			// This error message is the same one used by finalizarReferencia.
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# realizar a finalização da referência.", e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} finally {
			if (hnd != null)
				JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}


	public void createAfastamento(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject sessao = requestBody.getAsJsonObject("sessao");
			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");
			BigDecimal codFunc = requestBody.get("codFunc").getAsBigDecimal();
			BigDecimal codEmp = requestBody.get("codEmp").getAsBigDecimal();
			// The session and token must match this codEmp/codFunc pair before any data is read or
			// written. On failure a portal exception goes to the matching catch below.
			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

			BigDecimal codUsu = new PortalRhMaisHelper(jdbc, dwfFacade).getCodUsu(usuario, codFunc, codEmp);

			JsonArray anexos = requestBody.getAsJsonArray("FILES");
			JsonObject info = requestBody.getAsJsonObject("info");

			String obs = JsonUtils.getString(info, "desc");

			// em caso de edição, cancela a requisição atual antes de criar a nova
			boolean ehEdicaoReq = false;
			if (info.has("ehEdicaoReq")) {
				ehEdicaoReq = JsonUtils.getBoolean(info, "ehEdicaoReq");
			}

			if (ehEdicaoReq) {
				PortalRhMaisHelper helper = new PortalRhMaisHelper(jdbc, dwfFacade);
				JsonObject infoAdapter = new JsonObject();
				// cancelarRequisicao expects the request data under an "INFO" key, so the info
				// object is wrapped instead of being passed directly.
				infoAdapter.add("INFO", info);

				helper.cancelarRequisicao(infoAdapter, usuario);
			}

			RequestHelper helper = new RequestHelper(jdbc);
			// The request is only inserted when the user may open an Afastamento request as an
			// Employee. Otherwise a refusal message is returned and no row is written.
			if (helper.canRequest(codUsu, ProcessoManager.RequestType.Afastamento, EmployeeType.Employee)) {
				RequestHelper.RequestData data = this.iniciaAfastamento(jdbc, requestBody, helper);

				// A description that is empty or exactly one space is ignored, so data.obs keeps
				// whatever iniciaAfastamento set.
				if ((obs != null) && (!"".equals(obs)) && (!" ".equals(obs))) {
					data.obs = obs;
				}

				helper.createRequest(data, anexos, codUsu, false, 0, true);
				helper.sendNotification(data, codUsu);

				json = FolhaReturnObject.createSuccessReturnObject();

			} else {
				json = FolhaReturnObject
						.createExceptionReturnObject("Você não tem autorização para fazer essa solicitação!");
			}

		} catch (PortalRHSessaoExpiradaException e) {
			json = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} catch (PortalRHSessaoInvalidaException e) {
			json = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} catch (PortalRHRequisicaoInvalidaException e) {
			json = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} catch (Exception ex) {
			json = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# lançar atestado com ocorrência.",
					ex);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			// The response is set before the sessions are closed, so the client still gets the
			// JSON if closing throws. If opening the session failed earlier, jdbc is still null
			// here.
			ctx.setJsonResponse(json);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}


	public void getTiposAfastamento(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject sessao = requestBody.getAsJsonObject("sessao");
			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");
			boolean ehAfastamento = requestBody.get("ehAfastamento").getAsBoolean();
			// The session is checked before the database session is opened. On an invalid session
			// jdbc stays null, which is why the finally block tests it.
			PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token);
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			json = FolhaReturnObject.createSuccessReturnObject("tipos", this.getTiposAfastamento(jdbc, ehAfastamento));
		} catch (PortalRHSessaoExpiradaException e) {
			json = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			// The return inside catch does not skip the finally block, so the error JSON is still
			// written to ctx.
			return;
		} catch (PortalRHSessaoInvalidaException e) {
			json = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} catch (Exception ex) {
			json = FolhaReturnObject.createExceptionReturnObject(
					"#Não foi possível# carregar os tipos de afastamento.", ex);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
			ctx.setJsonResponse(json);
		}
	}


	/**
	 * Lists the TFPHIS occurrence types shown on the portal (APARECEPORTAL='S').
	 * ehAfastamento=true returns types whose AFASTAMENTO is anything except 'N', and false returns
	 * only 'N'. Description columns pass through AnalyticUtils.upperCaseFirsts.
	 */
	private JsonArray getTiposAfastamento(JdbcWrapper jdbc, boolean ehAfastamento) throws Exception {
		JsonArray result = new JsonArray();
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(
					"SELECT CODHISTOCOR, DESCRHISTOCOR, AFASTAMENTO, CODMOTAFAST, CODAFACAUSA, ANEXOOBRIGATORIO, ");
			// The two correlated subqueries return null when no MTA/AFA row matches, so
			// DESCESOCIAL and DESCAFASMOT can be null in the output.
			sql.appendSql("(SELECT DESCRMOTAFAST FROM TFPMTA MTA WHERE MTA.CODMOTAFAST=HIS.CODMOTAFAST) AS DESCESOCIAL, ");
			sql.appendSql(
					"(SELECT DESCRAFAST FROM TFPAFA AFA WHERE TIPTAB = 'C' AND AFA.CODAFAST=HIS.CODAFACAUSA) AS DESCAFASMOT ");
			sql.appendSql("FROM TFPHIS HIS WHERE APARECEPORTAL='S' AND ");
			if (ehAfastamento) {
				sql.appendSql(" AFASTAMENTO <> 'N' ");
			} else {
				sql.appendSql(" AFASTAMENTO = 'N' ");
			}

			res = sql.executeQuery();

			while (res.next()) {

				JsonObject json = new JsonObject();
				json.addProperty("CODHISTOCOR", res.getBigDecimal("CODHISTOCOR"));
				json.addProperty("DESCRHISTOCOR", AnalyticUtils.upperCaseFirsts(res.getString("DESCRHISTOCOR")));
				json.addProperty("AFASTAMENTO", res.getString("AFASTAMENTO"));
				json.addProperty("CODMOTAFAST", res.getString("CODMOTAFAST"));
				json.addProperty("CODAFACAUSA", res.getBigDecimal("CODAFACAUSA"));
				json.addProperty("ANEXOOBRIGATORIO", res.getString("ANEXOOBRIGATORIO"));
				json.addProperty("DESCESOCIAL", AnalyticUtils.upperCaseFirsts(res.getString("DESCESOCIAL")));
				json.addProperty("DESCAFASMOT", AnalyticUtils.upperCaseFirsts(res.getString("DESCAFASMOT")));

				result.add(json);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
			// res is still null here if executeQuery threw.
			res.close();
		}

		return result;
	}


	/**
	 * Inserts one TFPREQAFAS row and, when info has a non-null "atestado", a linked TFPREQATT row.
	 * It returns the RequestData that createRequest and sendNotification use.
	 */
	private RequestHelper.RequestData iniciaAfastamento(JdbcWrapper jdbc, JsonObject requestBody, RequestHelper helper)
			throws Exception {
		ResultSet res = null;
		NativeSql sql = null;
		try {
			JsonObject afastmento = requestBody.getAsJsonObject("AFASTAMENTO");
			JsonObject info = requestBody.getAsJsonObject("info");
			BigDecimal codFunc = requestBody.get("codFunc").getAsBigDecimal();
			BigDecimal codEmp = requestBody.get("codEmp").getAsBigDecimal();
			String ehAfastamento = requestBody.get("ehAfastamento").getAsBoolean() ? "S" : "N";
			BigDecimal codHist = afastmento.get("CODHISTOCOR").getAsBigDecimal();
			// Date and time are joined with one space, e.g. "2024-03-01" + "08:00" gives
			// "2024-03-01 08:00", the text passed to TimeUtils.buildTimestamp.
			String dtIni = info.get("dtIni").getAsString() + " " + info.get("horInicio").getAsString();
			String dtFim = info.get("dtFim").getAsString() + " " + info.get("horFim").getAsString();
			String desc = info.get("desc").getAsString();
			// impacto is not written to TFPREQAFAS. It only goes into the returned RequestData.
			BigDecimal impacto = info.get("impacto").getAsBigDecimal();

			BigDecimal codOrig = BigDecimal.ZERO;

			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT MAX(ID) AS MAX FROM TFPREQAFAS");

			res = sql.executeQuery();

			if (res.next()) {
				codOrig = res.getBigDecimal("MAX");
				if (codOrig == null) {
					codOrig = BigDecimal.ZERO;
				}
			}

			// The new ID is MAX(ID)+1, so an empty TFPREQAFAS (MAX is null) gives 1. Two
			// concurrent requests can read the same MAX; nothing here locks the table.
			codOrig = codOrig.add(BigDecimal.ONE);

			res.close();
			NativeSql.releaseResources(sql);
			// The buffer is reset so the INSERT replaces the MAX query text and is not appended to
			// it.
			sql.resetSqlBuf();

			sql.appendSql(
					"INSERT INTO TFPREQAFAS (ID, CODEMP, CODFUNC, CODHISTOCOR, DTINICOCOR, DTFINALCOR, RECORRENTE, DESCRICAO, EHAFASTAMENTO) VALUES ");
			sql.appendSql(
					"(:ID, :CODEMP, :CODFUNC, :CODHISTOCOR, :DTINICOCOR, :DTFINALCOR, :RECORRENTE, :DESCRICAO, :EHAFASTAMENTO)");

			sql.setReuseStatements(true);

			// dtFim always holds at least the joining space, so this test for "" is never true.
			// The start/end order check below therefore always runs.
			if (dtFim.equals("")) {
				dtFim = null;
			}

			// The start must not be after the end. Equal instants are accepted.
			if ((null != dtFim) && (TimeUtils.buildTimestamp(dtIni).after(TimeUtils.buildTimestamp(dtFim)))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00606",
						new Exception("Data de Inicio posterior a Data Fim"));
			}

			sql.setNamedParameter("ID", codOrig);

			sql.setNamedParameter("CODHISTOCOR", codHist);
			sql.setNamedParameter("DTINICOCOR", TimeUtils.buildTimestamp(dtIni));
			sql.setNamedParameter("DTFINALCOR", TimeUtils.buildTimestamp(dtFim));
			sql.setNamedParameter("RECORRENTE", "N");
			sql.setNamedParameter("DESCRICAO", desc);
			sql.setNamedParameter("EHAFASTAMENTO", ehAfastamento);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("CODEMP", codEmp);

			// A false result from executeUpdate becomes a registered PES_E00449 error, which the
			// caller turns into a rollback.
			if (!sql.executeUpdate()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00449",
						new Exception("Erro ao criar requisição"));
			}

			if (info.has("atestado") && (!info.get("atestado").isJsonNull())) {
				JsonObject atestado = JsonUtils.getJsonObject(info, "atestado");
				this.saveReqAtestado(jdbc, codEmp, codFunc, atestado, codOrig);
			}

			return new RequestHelper.RequestData(codEmp, codFunc, codOrig, impacto,
					ProcessoManager.RequestType.Afastamento);
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
		}
	}


	/**
	 * Each optional certificate field is written as NULL when it is missing or JSON null. IDEOC
	 * and DIASAFASTAMENTO are read as numbers, the other fields as strings.
	 */
	@SuppressWarnings("deprecation")
	private void saveReqAtestado(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, JsonObject atestado,
			BigDecimal nuReqAfas) throws Exception {
		ResultSet res = null;
		ResultSet resOc = null;
		BigDecimal id = BigDecimal.ZERO;
		NativeSql sql = null;
		NativeSql sqlUF = null;
		try {
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);

			sql.appendSql("SELECT MAX(ID) AS MAX FROM TFPREQATT");

			res = sql.executeQuery();

			if (res.next()) {
				id = res.getBigDecimal("MAX");
				if (id == null) {
					id = BigDecimal.ZERO;
				}
			}

			// Same MAX+1 rule as TFPREQAFAS: an empty TFPREQATT gives ID 1, and otherwise MAX 41
			// gives 42.
			id = id.add(BigDecimal.ONE);

			res.close();
			// The MAX query is replaced by the INSERT text in the same NativeSql, which reuses
			// statements.
			sql.resetSqlBuf();

			sql.appendSql(
					"INSERT INTO TFPREQATT (ID, CODEMP, CODFUNC, NUREQAFAS, IDEOC, CODCID, DIASAFASTAMENTO, EMITENTE, NROC, UFOC, ESPECIALIDADE)");
			sql.appendSql(
					" VALUES(:ID, :CODEMP, :CODFUNC, :NUREQAFAS, :IDEOC, :CODCID, :DIASAFASTAMENTO, :EMITENTE, :NROC, :UFOC, :ESPECIALIDADE)");

			sqlUF = new NativeSql(jdbc);
			sqlUF.setReuseStatements(true);
			sqlUF.appendSql("SELECT UF FROM TSIUFS WHERE CODUF = :CODUF");

			sql.setNamedParameter("ID", id);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("NUREQAFAS", nuReqAfas);

			// * IDEOC (BigDecimal)
			// * CODCID
			// * DIASAFASTAMENTO (BigDecimal)
			// * EMITENTE
			// * NROC
			// * UFOC
			// * ESPECIALIDADE
			if (atestado.has("IDEOC") && (!atestado.get("IDEOC").isJsonNull())) {
				sql.setNamedParameter("IDEOC", JsonUtils.getBigDecimal(atestado, "IDEOC"));
			} else {
				sql.setNamedParameter("IDEOC", null);
			}
			if (atestado.has("CODCID") && (!atestado.get("CODCID").isJsonNull())) {
				sql.setNamedParameter("CODCID", JsonUtils.getString(atestado, "CODCID"));
			} else {
				sql.setNamedParameter("CODCID", null);
			}
			if (atestado.has("DIASAFASTAMENTO") && (!atestado.get("DIASAFASTAMENTO").isJsonNull())) {
				sql.setNamedParameter("DIASAFASTAMENTO", JsonUtils.getBigDecimal(atestado, "DIASAFASTAMENTO"));
			} else {
				sql.setNamedParameter("DIASAFASTAMENTO", null);
			}
			if (atestado.has("EMITENTE") && (!atestado.get("EMITENTE").isJsonNull())) {
				sql.setNamedParameter("EMITENTE", JsonUtils.getString(atestado, "EMITENTE"));
			} else {
				sql.setNamedParameter("EMITENTE", null);
			}
			if (atestado.has("NROC") && (!atestado.get("NROC").isJsonNull())) {
				sql.setNamedParameter("NROC", JsonUtils.getString(atestado, "NROC"));
			} else {
				sql.setNamedParameter("NROC", null);
			}
			// UFOC arrives as a numeric TSIUFS.CODUF and is stored as that row's UF text. An
			// unknown code or an empty UF stores NULL. This branch does not check for JSON null,
			// unlike the other fields.
			if (atestado.has("UFOC") && atestado.get("UFOC") != null) {
				sqlUF.cleanParameters();
				int uFOC = JsonUtils.getInt(atestado, "UFOC");
				sqlUF.setNamedParameter("CODUF", uFOC);
				String UF = null;
				resOc = sqlUF.executeQuery();
				if (resOc.next()) {
					UF = resOc.getString("UF");
				}
				if (UF != null && !UF.isEmpty()) {
					sql.setNamedParameter("UFOC", UF);
				} else {
					sql.setNamedParameter("UFOC", null);
				}
				resOc.close();
			} else {
				sql.setNamedParameter("UFOC", null);
			}

			if (atestado.has("ESPECIALIDADE") && (!atestado.get("ESPECIALIDADE").isJsonNull())) {
				sql.setNamedParameter("ESPECIALIDADE", JsonUtils.getString(atestado, "ESPECIALIDADE"));
			} else {
				sql.setNamedParameter("ESPECIALIDADE", null);
			}
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
			if (sqlUF != null) {
				NativeSql.releaseResources(sqlUF);
				sqlUF = null;
			}
			if (resOc != null) {
				resOc.close();
				resOc = null;
			}
		}
	}


	/**
	 * Returns the leave details from getDetalhesAfastamento for the employee, once the session has
	 * been checked against codEmp/codFunc.
	 */
	public void getReqAfastamentoPorFunc(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject sessao = requestBody.getAsJsonObject("sessao");
			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

			JsonArray afastamentos = this.getDetalhesAfastamento(jdbc, requestBody);

			result = FolhaReturnObject.createSuccessReturnObject("afastamentos", afastamentos);

		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} catch (PortalRHRequisicaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} catch (Exception e) {
			// Unlike the other handlers, the generic case returns the raw exception message with
			// no fixed user-facing text.
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
			if (hnd != null) {
				JapeSession.close(hnd);
			}
			ctx.setJsonResponse(result);
		}
	}


    /**
     * Lists the leave requests of one employee as JSON, one object per request, with formatted
     * dates, status text and attachments. An employee with no matches yields an empty array, never
     * null.
     */
    private JsonArray getDetalhesAfastamento(JdbcWrapper jdbc, JsonObject requestBody) throws Exception {

        JsonArray data = new JsonArray();
        JsonObject afast = null;
        ResultSet res = null;
        NativeSql sql = null;
        // The formatter is local to this call, so it is not shared between threads. Dates come out
        // like 05/03/2024 14:30.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        try {
            RequestHelper helper = new RequestHelper(jdbc);
            // obter parametros da consulta
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
            String ehAfastamento = JsonUtils.getString(requestBody, "ehAfastamento");

            // montar query para consulta das requisições de afastamento
            sql = new NativeSql(jdbc);
            sql.appendSql(" SELECT ");
            sql.appendSql("   REQ.ID AS REQID ");
            sql.appendSql("   ,REQ.STATUS ");
            sql.appendSql("   ,AFAS.ID AS AFAS_ID ");
            sql.appendSql("   ,(SELECT DESCRHISTOCOR FROM TFPHIS WHERE CODHISTOCOR =AFAS.CODHISTOCOR) AS DESCRHISTOCOR");
            sql.appendSql("   ,AFAS.DESCRICAO ");
            sql.appendSql("   ,AFAS.DTINICOCOR ");
            sql.appendSql("   ,AFAS.DTFINALCOR ");
            sql.appendSql("   ,AFAS.DTPREVRET ");
            sql.appendSql("   ,AFAS.RECORRENTE ");
            sql.appendSql("   ,AFAS.EHAFASTAMENTO ");
            sql.appendSql(" FROM ");
            // Each leave record may be linked to several TFPREQ rows through ORIGEMID. The
            // ORIGEMTIPO filter keeps only those of type 'F', and each linked request becomes its
            // own entry in the result.
            sql.appendSql("     TFPREQAFAS AFAS INNER JOIN TFPREQ REQ ON REQ.ORIGEMID = AFAS.ID ");
            sql.appendSql(" WHERE ");
            sql.appendSql("     AFAS.CODEMP=:CODEMP AND AFAS.CODFUNC=:CODFUNC AND AFAS.EHAFASTAMENTO=:EHAFASTAMENTO ");
            sql.appendSql("     AND REQ.ORIGEMTIPO ='F'");

            // definir valores dos parâmetros da consulta
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("EHAFASTAMENTO", ehAfastamento);


            // executar consulta
            res = sql.executeQuery();

            // enquanto houverem itens
            while (res.next()) {
                // inicializar json object p preenchamento
                afast = new JsonObject();
                BigDecimal reqID = res.getBigDecimal("REQID");
                afast.addProperty("reqId", reqID);
                afast.addProperty("status", res.getString("STATUS"));
                afast.addProperty("AFAS_ID", res.getBigDecimal("AFAS_ID"));
                afast.addProperty("descrHistOcor", res.getString("DESCRHISTOCOR"));
                afast.addProperty("descricao", res.getString("DESCRICAO"));
                Timestamp init = res.getTimestamp("DTINICOCOR");
                // DTINICOCOR is formatted without a null check, unlike the two end dates below, so
                // every matching row is expected to carry a start date.
                String inicio = sdf.format(init);
                afast.addProperty("dtIniOcor", inicio);
                // Missing end and expected-return dates go out as empty strings rather than being
                // left off, so the client always receives both keys.
                if (res.getTimestamp("DTFINALCOR") != null) {
                    Timestamp fim = res.getTimestamp("DTFINALCOR");
                    String f = sdf.format(fim);
                    afast.addProperty("dtFinalOcor", f);
                } else {
                    afast.addProperty("dtFinalOcor", "");
                }
                if (res.getTimestamp("DTPREVRET") != null) {
                    Timestamp prev = res.getTimestamp("DTPREVRET");
                    String p = sdf.format(prev);
                    afast.addProperty("dtPrevRet", p);
                } else {
                    afast.addProperty("dtPrevRet", "");
                }
                afast.addProperty("recorrente", res.getString("RECORRENTE"));
                afast.addProperty("ehAfastamento", res.getString("EHAFASTAMENTO"));
                // The user code is looked up again for every row, but it depends only on codEmp
                // and codFunc, so every row gets the same value.
                afast.addProperty("statusText", helper.getRequestStatusText(reqID, FolhaUtils.getCodUsu(jdbc, codEmp, codFunc)));
                // The id is rebuilt through Long.parseLong, so REQID must hold a whole number that
                // fits in a long; a fractional or larger value throws NumberFormatException and
                // aborts the whole list.
                afast.add("anexos", getAttachments(jdbc, BigDecimal.valueOf(Long.parseLong(reqID.toString()))));
                data.add(afast);
            }

        } catch (Exception e) {
            // The exception is rethrown unchanged. The catch only exists so the finally block runs
            // cleanup.
            throw e;
        } finally {
            // The statement resources are released before the result set is closed, and both are
            // nulled. An exception from either step replaces any exception already being thrown.
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                res.close();
                res = null;
            }
        }
        return data;

    }


    /**
     * Busca todos os benefícios disponíveis para o funcionário
     *
     * @param ctx Contexto do serviço com a requisição e a resposta.
     * @throws Exception
     */
    public void getBeneficiosDisponiveisParaFuncionario(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        try {
            JsonObject requestBody = ctx.getJsonRequestBody();

            // Dados da sessão
            JsonObject sessao = requestBody.getAsJsonObject("sessao");
            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");

            // Dados do funcionário
            BigDecimal codFunc = requestBody.get("codFunc").getAsBigDecimal();
            BigDecimal codEmp = requestBody.get("codEmp").getAsBigDecimal();

            // Validar request
            PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

            hnd = JapeSession.open();

            // Instancia JdbcWrapper.
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            result = BeneficiosHelper.getListaBeneficiosDisponiveisParaFuncionario(codEmp, codFunc, jdbc);
            // "temDep" is added to the helper's object, so that object must be a JSON object that
            // can still take new properties.
            result.addProperty("temDep", BeneficiosHelper.temDependente(codEmp, codFunc, jdbc));

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            // The response is set even when an exception propagates. In that case it is still the
            // empty object built at the start, because result is only replaced on success.
            ctx.setJsonResponse(result);
        }
    }


    /**
     * Busca todos os benefícios disponíveis para o funcionário e podem ser excluidos
     *
     * @param ctx Contexto do serviço com a requisição e a resposta.
     * @throws Exception
     */
    public void getBeneficiosDisponiveisParaExclusao(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        try {
            JsonObject requestBody = ctx.getJsonRequestBody();

            // Dados da sessão
            JsonObject sessao = requestBody.getAsJsonObject("sessao");
            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");

            // Dados do funcionário
            BigDecimal codFunc = requestBody.get("codFunc").getAsBigDecimal();
            BigDecimal codEmp = requestBody.get("codEmp").getAsBigDecimal();

            // Validar request
            PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

            hnd = JapeSession.open();

            // Instancia JdbcWrapper.
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);


            result = BeneficiosHelper.getListaBeneficiosDisponiveisParaExclusaoTitular(codEmp, codFunc, jdbc);


        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            ctx.setJsonResponse(result);
        }
    }


    /**
     * Busca todos os benefícios disponíveis para os dependentes
     *
     * @param ctx Contexto do serviço com a requisição e a resposta.
     * @throws Exception
     */
    public void getBeneficiosDisponiveisParaDependentes(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        try {
            JsonObject requestBody = ctx.getJsonRequestBody();

            // Dados da sessão
            JsonObject sessao = requestBody.getAsJsonObject("sessao");
            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");

            // Dados do funcionário
            BigDecimal codFunc = requestBody.get("codFunc").getAsBigDecimal();
            BigDecimal codEmp = requestBody.get("codEmp").getAsBigDecimal();

            // Validar request
            PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

            // Dados dos dependentes
            JsonArray dependentes = JsonUtils.getJsonArray(requestBody, "dependentes");

            // An empty dependent list returns the standard success object without opening any
            // database session. If the "dependentes" key is missing, size() is called on whatever
            // getJsonArray returns, with no check first.
            if (dependentes.size() > 0) {
                hnd = JapeSession.open();

                // Instancia JdbcWrapper.
                EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                jdbc = dwfFacade.getJdbcWrapper();
                JdbcWrapperFolha.openSession(jdbc);

                result = BeneficiosHelper.getListaBeneficiosDisponiveisParaDependentes(codEmp, codFunc, dependentes, jdbc);
            } else {
                result = FolhaReturnObject.createSuccessReturnObject();
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            ctx.setJsonResponse(result);
        }
    }


    /**
     * Busca todos os benefícios disponíveis para os dependentes que podem ser excluidos
     *
     * @param ctx Contexto do serviço com a requisição e a resposta.
     * @throws Exception
     */
    public void getBeneficiosDisponiveisParaExclusaoDep(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        try {
            JsonObject requestBody = ctx.getJsonRequestBody();

            // Dados da sessão
            JsonObject sessao = requestBody.getAsJsonObject("sessao");
            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");

            // Dados do funcionário
            BigDecimal codFunc = requestBody.get("codFunc").getAsBigDecimal();
            BigDecimal codEmp = requestBody.get("codEmp").getAsBigDecimal();
            JsonArray dependentes = JsonUtils.getJsonArray(requestBody, "dependentes");

            // Validar request
            PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

            // The dependent list is read before validation here, but the database is still only
            // opened after validation passes and only when there is at least one dependent.
            if (dependentes.size() > 0) {
                hnd = JapeSession.open();

                // Instancia JdbcWrapper.
                EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                jdbc = dwfFacade.getJdbcWrapper();
                JdbcWrapperFolha.openSession(jdbc);

                result = BeneficiosHelper.getListaBeneficiosDisponiveisParaExclusaoDependentes(codEmp, codFunc, dependentes, jdbc);
            } else {
                result = FolhaReturnObject.createSuccessReturnObject();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            ctx.setJsonResponse(result);
        }
    }


    /**
     * Busca todos os dependentes
     *
     * @param ctx Contexto do serviço com a requisição e a resposta.
     * @throws Exception
     */
    public void getDependentesBenef(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        try {
            // Unlike the other benefit services, this one opens the database session before
            // validating the request, so even an invalid token costs a session.
            hnd = JapeSession.open();

            // Instancia JdbcWrapper.
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            JsonObject requestBody = ctx.getJsonRequestBody();
            // Dados da sessão
            JsonObject sessao = requestBody.getAsJsonObject("sessao");
            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");

            // Dados do funcionário
            BigDecimal codFunc = requestBody.get("codFunc").getAsBigDecimal();
            BigDecimal codEmp = requestBody.get("codEmp").getAsBigDecimal();
            // Validar request
            PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

            result = BeneficiosHelper.getDependentes(codEmp, codFunc, jdbc);

        } catch (Exception e) {
            // Both an error object is set as the response and the exception is rethrown, so the
            // caller gets the message and the container also sees the failure.
            result = FolhaReturnObject.createExceptionReturnObject("Erro ao carregar dependentes", e);
            e.printStackTrace();
            throw e;
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            ctx.setJsonResponse(result);
        }
    }


    /**
     * Método para solicitar inclusação e exclusão de benefícios.
     *
     * @param ctx Contexto do serviço com a requisição e a resposta.
     * @throws Exception
     */
    public void solicitarInclusaoExclusaoBeneficio(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();

        try {
            JsonObject requestBody = ctx.getJsonRequestBody();

            // Dados da sessão
            JsonObject sessao = requestBody.getAsJsonObject("sessao");
            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");

            // Dados do funcionário
            BigDecimal codFunc = requestBody.get("codFunc").getAsBigDecimal();
            BigDecimal codEmp = requestBody.get("codEmp").getAsBigDecimal();

            // Validar request
            PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

            // Request outros dados
            String tipo = JsonUtils.getString(requestBody, "tipo");
            String requerinte = JsonUtils.getString(requestBody, "requerinte");
            // Dados do beneficio
            JsonObject beneficio = JsonUtils.getJsonObject(requestBody, "beneficio");
            // Dados dos dependentes
            JsonArray dependentes = JsonUtils.getJsonArray(requestBody, "dependentes");


            // abrir sessão
            hnd = JapeSession.open();

            // Instancia JdbcWrapper.
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            PortalRhMaisHelper helper = new PortalRhMaisHelper(jdbc, dwfFacade);

            // The user code is resolved once and reused for every request created below.
            BigDecimal codUsu = helper.getCodUsu(usuario, codFunc, codEmp);

            JsonObject info = JsonUtils.getJsonObject(requestBody, "INFO");
            if (info != null) {
                //Se for uma edição , a requisição anterior será cancelada. Se não for editar , deve-se inserir uma nova.
                boolean ehEdicaoReq = JsonUtils.getBoolean(info, "ehEdicaoReq");
                // On an edit, the previous request is cancelled before the new ones are created.
                // If creating a new one fails later, the cancellation has still been issued inside
                // the same session.
                if (ehEdicaoReq) helper.cancelarRequisicao(requestBody,usuario);
            }

            // One benefit request is started per dependent, using the detailed data loaded for
            // each. With no dependents, a single request is started for the employee alone, with a
            // null dependent.
            if (dependentes.size() > 0) {
                JsonArray dependentesDetalhes = BeneficiosHelper.getDetalhesDependentes(codEmp, codFunc, dependentes, jdbc);
                for (Iterator<JsonElement> iterator = dependentesDetalhes.iterator(); iterator.hasNext(); ) {
                    JsonObject dep = iterator.next().getAsJsonObject();
                    BeneficiosHelper.iniciarRequisicaoBeneficio(codEmp, codFunc, beneficio, tipo, requerinte, dep, codUsu, jdbc);
                }
            } else {
                BeneficiosHelper.iniciarRequisicaoBeneficio(codEmp, codFunc, beneficio, tipo, requerinte, null, codUsu, jdbc);
            }

            result = FolhaReturnObject.createSuccessReturnObject();

        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Erro ao enviar requisição de benefício.", e);
            e.printStackTrace();
            throw e;
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            ctx.setJsonResponse(result);
        }
    }


    /**
     * Returns the portal theme configuration for the user tied to the session. Every failure is
     * turned into an error response instead of being thrown.
     */
    public void getTheme(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        JsonObject result = new JsonObject();
        try {
            // obter parâmetros da requisição
            JsonObject requestBody = ctx.getJsonRequestBody();

            JsonObject sessao = null;
            // Gson returns null for a missing key, so a body without "sessao" fails here with
            // NullPointerException. It then falls into the generic catch and reports the theme
            // failure message, not the invalid-session one. Only an explicit JSON null takes the
            // invalid-session path.
            if (!requestBody.get("sessao").isJsonNull()) {
                sessao = requestBody.getAsJsonObject("sessao");
            } else {
                // The cast is needed because registry returns a general type. The error code
                // differs from the one used in setTheme, so the two failures can be told apart in
                // logs.
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00607", new PortalRHSessaoInvalidaException("Sessão inválida!"));
            }
            // Dados da sessão
            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");

            // Dados do funcionário

            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");

            // Verificar se  sessão é válida
            PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

            // abrir sessão
            hnd = JapeSession.open();

            // Instancia JdbcWrapper.
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            //verificar se o usuário existe
            PortalRhMaisHelper helper = new PortalRhMaisHelper(jdbc, entityFacade);
            BigDecimal codUsu = helper.getCodUsu(usuario, codFunc, codEmp);

            // obter parâmetros de configuração
            result = FolhaConfigUtils.getConfigurations(codUsu, 1);

        } catch (PortalRHSessaoExpiradaException e) {
            // Each handler returns normally instead of rethrowing, so the client always gets an
            // error object and the container never sees an exception. Rollback is requested only
            // when an EJB context is present.
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null)
                context.setRollbackOnly();
            return;
        } catch (PortalRHSessaoInvalidaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null)
                context.setRollbackOnly();
            return;
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar o tema.", e);
            if (context != null)
                context.setRollbackOnly();
            return;
        } finally {

            // This method closes the Jape session before the JDBC session, the reverse of the
            // benefit services. Both calls are guarded against null, since either may never have
            // been opened.
            if (hnd != null) {
                JapeSession.close(hnd);
            }

            if (jdbc != null) {
                JdbcWrapper.closeSession(jdbc);
            }
            // retornar resultado
            ctx.setJsonResponse(result);
        }
    }


    /**
     * Saves the portal theme configuration for the user tied to the session. Validation and error
     * handling are the same as in getTheme.
     */
    public void setTheme(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        JsonObject resultJson = new JsonObject();
        try {
            // obter parâmetros da requisição
            JsonObject requestBody = ctx.getJsonRequestBody();

            JsonObject sessao = null;
            if (!requestBody.get("sessao").isJsonNull()) {
                sessao = requestBody.getAsJsonObject("sessao");
            } else {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00608", new PortalRHSessaoInvalidaException("Sessão inválida!"));
            }
            // Dados da sessão
            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");

            // Dados do funcionário


            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");

            // Verificar se  sessão é válida
            PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

            // abrir sessão
            hnd = JapeSession.open();

            // Instancia JdbcWrapper.
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            //verificar se o usuário existe
            PortalRhMaisHelper helper = new PortalRhMaisHelper(jdbc, entityFacade);
            BigDecimal codUsu = helper.getCodUsu(usuario, codFunc, codEmp);

            // The entire request body, session data included, is passed on to be saved. Only the
            // boolean success flag from saveConfiguration is returned to the client.
            resultJson.addProperty("success", PortalRhMaisHelper.saveConfiguration(ctx.getJsonRequestBody(), 1, codUsu));

        } catch (PortalRHSessaoExpiradaException e) {
            resultJson = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null)
                context.setRollbackOnly();
            return;
        } catch (PortalRHSessaoInvalidaException e) {
            resultJson = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null)
                context.setRollbackOnly();
            return;
        } catch (Exception e) {
            // This reuses the same "load theme" failure text as getTheme, even though this path is
            // saving the theme.
            resultJson = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar o tema.", e);
            if (context != null)
                context.setRollbackOnly();
            return;
        } finally {

            if (hnd != null) {
                JapeSession.close(hnd);
            }

            if (jdbc != null) {
                JdbcWrapper.closeSession(jdbc);
            }
            // retornar resultado
            ctx.setJsonResponse(resultJson);
        }
    }


    private void criaRequisicoesAjustePonto(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, String dia, JsonArray ajustes, BigDecimal codUsu) throws Exception {
        RequestHelper helper = new RequestHelper(jdbc);
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
        NativeSql sql = null;
        ResultSet res = null;
        int qtdAjusteEnviar = 0;

        try {
            sql = new NativeSql(jdbc);

            for (JsonElement je : ajustes) {
                JsonObject ajuste = je.getAsJsonObject();
                BigDecimal nuAjuste = JsonUtils.getBigDecimal(ajuste, "nuAjuste");
                if (nuAjuste != null) {
                    if (JsonUtils.getBoolean(ajuste, "editado")) {
                        sql.resetSqlBuf();
                        sql.appendSql("SELECT ID FROM TFPREQ WHERE ORIGEMTIPO = 'P' AND ORIGEMID = :ORIGEMID");
                        sql.setNamedParameter("ORIGEMID", nuAjuste);
                        res = sql.executeQuery();
                        if (res.next()) {
                            helper.updateRequestStatus(0, res.getBigDecimal("ID"));
                        } else
                            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00609", new Exception("#Falha# ao atualizar requisi\u00e7\u00e3o de ajuste de ponto com nuajuste = " + nuAjuste));
                    }
                } else {
                    sql.resetSqlBuf();
                    sql.appendSql("SELECT MAX(NUAJUSTE) AS NUAJUSTE FROM TFPAPO " +
                            "WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DHAJUSTADA = :DHAJUSTADA");
                    sql.setReuseStatements(true);
                    sql.setNamedParameter("CODEMP", codEmp);
                    sql.setNamedParameter("CODFUNC", codFunc);

                    StringBuffer dhAjustada = new StringBuffer(dia);
                    dhAjustada.append(" ");
                    dhAjustada.append(JsonUtils.getString(ajuste, "horario"));
                    dhAjustada.append(":00.0");
                    java.util.Date dhAjuste = sdf.parse(dhAjustada.toString());
                    Timestamp dataTimestamp = new Timestamp(dhAjuste.getTime());
                    sql.setNamedParameter("DHAJUSTADA", dataTimestamp);
                    res = sql.executeQuery();

                    if (res.next()) {
                        nuAjuste = res.getBigDecimal("NUAJUSTE");
                        RequestHelper.RequestData data = new RequestHelper.RequestData(codEmp, codFunc, nuAjuste, ProcessoManager.RequestType.AjustePonto);
                        data.obs = JsonUtils.getString(ajuste, "observacao");
                        //Data limite de aprovacao = ultimo dia do mes do registro do ponto
                        Timestamp ultimoDia = FolhaDateUtils.ultimoDiaMes(dataTimestamp);
                        data.dtLimit = new Date(ultimoDia.getTime());

                        helper.createRequest(data, codUsu);
                        helper.sendNotification(data, codUsu);

                        QuemNotifica obj = helper.getQuemNotifica(data, codUsu);

                        //Contabiliza os ajustes de ponto cujo gestor deve ser notificado
                        if(obj.isNotifyLeader())
                           qtdAjusteEnviar++;
                    } else {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00450", new Exception("Erro ao recuperar informa\u00e7\u00f5es do ajuste"));
                    }
                }
                if (res != null) {
                    res.close();
                }
            }

            //Notifica os gestores pelo Telegram quando houver ajustes a enviar
            if(qtdAjusteEnviar > 0) {
                sendTelegramNotification(jdbc, codUsu, helper, qtdAjusteEnviar);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                res.close();
                res = null;
            }
            qtdAjusteEnviar = 0;
        }
    }


    private void sendTelegramNotification(JdbcWrapper jdbc, BigDecimal codUsu, RequestHelper helper,  int qtdAjusteEnviar) throws Exception{
        JsonArray infoLideres = FolhaUtils.getCodEmpCodFuncLiderPorCodUsuLiderado(jdbc, codUsu);
        for(JsonElement infoLider : infoLideres){
            JsonObject info = infoLider.getAsJsonObject();
            BigDecimal codEmpLider = JsonUtils.getBigDecimal(info, "CODEMP");
            BigDecimal codFuncLider = JsonUtils.getBigDecimal(info, "CODFUNC");
            String nomeFuncLiderado = helper.getNomeLiderado(codUsu);
            String descrAjustePonto = (qtdAjusteEnviar == 1) ?  " Ajuste de Ponto" : " Ajustes de Ponto";
            try{
                LambdaHelper.sendTelegramNotification(codEmpLider, codFuncLider, "Hey... <b>"+nomeFuncLiderado+"</b> acabou de solicitar "+qtdAjusteEnviar+" <b>"+descrAjustePonto+"</b>[ponto]");
            }catch(NoTelegramIdException no){}
        }
    }


    public void getRelatoriosFunc(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        JsonObject relat = null;
        JsonArray data = new JsonArray();
        NativeSql sql = null;
        ResultSet rs = null;
        int i = 0;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'FPRELATFUNC'");
            rs = sql.executeQuery();
            if (rs.next() && rs.getString("TEXTO") != null && !rs.getString("TEXTO").equals("")) {

                String[] codsRelat = rs.getString("TEXTO").split(",");

                for (i = 0; i < codsRelat.length; i++) {
                    relat = new JsonObject();
                    if (sql != null) {
                        NativeSql.releaseResources(sql);
                        sql = null;
                    }
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                    sql = new NativeSql(jdbc);
                    sql.appendSql("SELECT NURFE, DESCRICAO FROM TSIRFE WHERE NURFE = :NURFE");
                    sql.setNamedParameter("NURFE", new BigDecimal(codsRelat[i].replace("F", "")));
                    rs = sql.executeQuery();
                    if (rs.next()) {
                        if (codsRelat[i].contains("F")) {
                            relat.addProperty("NURFE", rs.getBigDecimal("NURFE"));
                            relat.addProperty("DESCRICAO", rs.getString("DESCRICAO"));
                            data.add(relat);
                        }

                    }

                }
            }

            result.add("relatorios", data);

            JsonObject dt = new JsonObject();
            dt.addProperty("dhAtual", TimeUtils.formataDDMMYYYYHHMMSS(TimeUtils.getNow()));
            result.add("refAtual", dt);


        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os relatórios.", e);
            if (context != null) context.setRollbackOnly();
            return;
        } finally {
            ctx.setJsonResponse(result);

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (rs != null) {
                rs.close();
                rs = null;
            }
            JapeSession.close(hnd);
        }
    }


    public void getRelatorioFun(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;


        JsonObject result = new JsonObject();

        try {

            JsonObject requestBody = ctx.getJsonRequestBody();
            String nurfe = JsonUtils.getString(requestBody, "NURFE");
            String CODEMP = JsonUtils.getString(requestBody, "CODEMP");
            String CODFUNC = JsonUtils.getString(requestBody, "CODFUNC");
            Timestamp REFERENCIA = JsonUtils.getTimestamp(requestBody, "REFERENCIA");

            JsonObject parameters = new JsonObject();
            parameters.addProperty("CODEMP", CODEMP);
            parameters.addProperty("CODFUNC", CODFUNC);
            parameters.addProperty("REFERENCIA", TimeUtils.formataDDMMYYYY(REFERENCIA));
            try {
                String pastaPadrao = (String) FolhaUtils.getParameterByKey("FPPASTAPADRAO");
                if (pastaPadrao != null && !pastaPadrao.equals("") && !pastaPadrao.equals(" ")) {
                    parameters.addProperty("SUBREPORT_DIR", pastaPadrao);

                } else {
                    parameters.addProperty("SUBREPORT_DIR", "./");
                }
            } catch (Exception x) {
                x.printStackTrace();
            }
            String pdf = RelatoriosHelper.getPdfRelatorio(parameters, nurfe);

            result.addProperty("pdf", pdf);

        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os relatórios dos funcionários.", e);
            if (context != null) context.setRollbackOnly();
            return;
        } finally {
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
        }
    }



    public void getDependentes(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        NativeSql sqlReq = null;
        ResultSet resReq = null;
        ResultSet res = null;
        JsonObject dependentes = new JsonObject();
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonArray result = new JsonArray();
            JsonObject requestBody = ctx.getJsonRequestBody();
            String CODEMP = JsonUtils.getString(requestBody, "CODEMP");
            String CODFUNC = JsonUtils.getString(requestBody, "CODFUNC");
            sql = new NativeSql(jdbc);
            sqlReq = new NativeSql(jdbc);

            sql.appendSql("SELECT * FROM TFPDPD WHERE CODFUNC=:CODFUNC AND CODEMP=:CODEMP");
            sql.setNamedParameter("CODFUNC", CODFUNC);
            sql.setNamedParameter("CODEMP", CODEMP);

            sqlReq.appendSql("SELECT * FROM TFPREQDPD DPD WHERE CODFUNC=:CODFUNC AND CODEMP=:CODEMP AND EXISTS ");
            sqlReq.appendSql("(SELECT * FROM TFPREQ WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND ORIGEMID = DPD.ID AND STATUS IN (1,0) AND ORIGEMTIPO = 'D')");
            sqlReq.setNamedParameter("CODFUNC", CODFUNC);
            sqlReq.setNamedParameter("CODEMP", CODEMP);

            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");

            res = sql.executeQuery();
            resReq = sqlReq.executeQuery();

            while (res.next()) {
                JsonObject json = new JsonObject();
                json.addProperty("name", AnalyticUtils.upperCaseFirsts(res.getString("NOMEDEPEND")));
                json.addProperty("cpf", res.getString("CPF"));
                json.addProperty("grauParent", res.getBigDecimal("GRAUPARENTESCO"));
                json.addProperty("dtNasc", format.format(res.getDate("DTNASC")));
                json.addProperty("sequencia", res.getBigDecimal("SEQUENCIA"));
                json.addProperty("sexo", res.getString("SEXO"));
                json.addProperty("dependIRF", res.getString("DEPENDIRF"));
                json.addProperty("nomeMae", res.getString("NOMEMAE"));
                json.addProperty("convenio", res.getString("CONVENIO"));
                json.addProperty("salFam", res.getString("SALFAM"));
                json.addProperty("pensionista", res.getString("PENSIONISTA"));
                json.addProperty("percPensao", res.getFloat("PERCPENSAO"));
                json.addProperty("vlrPensao", res.getFloat("VLRPENSAO"));

                boolean salFam = res.getString("SALFAM").equals("S");
                boolean dpdIRF = res.getString("DEPENDIRF").equals("S");

                json.addProperty("enabled", (salFam || dpdIRF));
                json.addProperty("incapazTrab", res.getString("INCTRAB"));
                json.addProperty("repasseSalFam", res.getString("REPSALPENSIONISTA"));
                json.addProperty("adotivo", res.getString("ADOTIVO"));
                json.addProperty("decnascvivo", res.getString("DNV"));
                json.addProperty("depNacionalidade", res.getInt("NACIONALIDADE"));
                json.addProperty("percentHomologNet", res.getFloat("PERCHOMOLOGNET"));
                json.addProperty("percentHomologNetFGTS", res.getFloat("PERCHNETFGTS"));
                json.addProperty("percentRepasse", res.getFloat("PERCREPASSEPENSIONISTA"));
                String dtLimitIrf = (res.getDate("DTLIMIRF") == null) ? null : TimeUtils.formataDDMMYYYY(res.getDate("DTLIMIRF"));
                String dtLimitSalFam = (res.getDate("DTLIMSALFAM") == null) ? null : TimeUtils.formataDDMMYYYY(res.getDate("DTLIMSALFAM"));
                json.addProperty("dtLimitIRF", dtLimitIrf);
                json.addProperty("dtLimitSalFam", dtLimitSalFam);
                json.addProperty("idadeEscolar", res.getString("IDADEESCOLAR"));
                json.addProperty("auxCreche", res.getString("AUXCRE"));
                json.addProperty("semAtestCreche", res.getString("SEMATESTCRECHE"));
                result.add(json);
            }

            while (resReq.next()) {
                JsonObject json = new JsonObject();
                json.addProperty("name", AnalyticUtils.upperCaseFirsts(resReq.getString("NOME")));
                json.addProperty("cpf", resReq.getString("CPF"));
                json.addProperty("grauParent", resReq.getBigDecimal("GRAUPARENT"));
                json.addProperty("dtNasc", format.format(resReq.getDate("DTNASC")));
                json.addProperty("sexo", resReq.getString("SEXO"));
                json.addProperty("dependIRF", resReq.getString("DEPENDIRF"));
                json.addProperty("nomeMae", resReq.getString("NOMEMAE"));
                json.addProperty("convenio", resReq.getString("CONVENIO"));
                json.addProperty("salFam", resReq.getString("SALFAM"));
                json.addProperty("pensionista", resReq.getString("PENSIONISTA"));
                json.addProperty("percPensao", resReq.getFloat("PERCPENSAO"));
                json.addProperty("vlrPensao", resReq.getFloat("VLRPENSAO"));

                boolean salFam = resReq.getString("SALFAM").equals("S");
                boolean dpdIRF = resReq.getString("DEPENDIRF").equals("S");

                json.addProperty("enabled", (salFam || dpdIRF));
                json.addProperty("incapazTrab", resReq.getString("INCTRAB"));
                json.addProperty("repasseSalFam", resReq.getString("REPSALPENSIONISTA"));
                json.addProperty("adotivo", resReq.getString("ADOTIVO"));
                json.addProperty("decnascvivo", resReq.getString("DNV"));
                json.addProperty("depNacionalidade", resReq.getInt("NACIONALIDADE"));
                json.addProperty("percentHomologNet", resReq.getFloat("PERCHOMOLOGNET"));
                json.addProperty("percentHomologNetFGTS", resReq.getFloat("PERCHNETFGTS"));
                json.addProperty("percentRepasse", resReq.getFloat("PERCREPASSEPENSIONISTA"));
                String dtLimitIrf = (resReq.getDate("DTLIMIRF") == null) ? null : TimeUtils.formataDDMMYYYY(resReq.getDate("DTLIMIRF"));
                String dtLimitSalFam = (resReq.getDate("DTLIMSALFAM") == null) ? null : TimeUtils.formataDDMMYYYY(resReq.getDate("DTLIMSALFAM"));
                json.addProperty("dtLimitIRF", dtLimitIrf);
                json.addProperty("dtLimitSalFam", dtLimitSalFam);
                json.addProperty("idadeEscolar", resReq.getString("IDADEESCOLAR"));

                //Marca o dependente como vindo de uma requisicao pendente
                json.addProperty("isReq", true);
                json.addProperty("auxCreche", resReq.getString("AUXCRE"));
                json.addProperty("semAtestCreche", resReq.getString("SEMATESTCRECHE"));

                result.add(json);
            }

            dependentes = FolhaReturnObject.createSuccessReturnObject("dependentes", result);
        } catch (Exception e) {
            dependentes = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os dependentes.",e);
            if (context != null) context.setRollbackOnly();
            return;
        } finally {
            ctx.setJsonResponse(dependentes);
            JapeSession.close(hnd);
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (sqlReq != null) {
                NativeSql.releaseResources(sqlReq);
                sqlReq = null;
            }
            if (res != null) {
                res.close();
                res = null;
            }
            if (resReq != null) {
                resReq.close();
                resReq = null;
            }
        }
    }


	public void createReqAdicionaDependente(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		try {
			// Saida de variaveis:
			// - JsonObject requestBody - Parametros vindo da mobile

			// Iniciando Sessoes
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			/*
			 * Variaveis:
			 * JsonObject sessao - Sessao
			 * String usuario - Usuario
			 * String token - Token
			 * BigDecimal codfunc - Codigo do funcionario solicitando
			 * BigDecimal codemp - Codigo Empresa do Funcionario
			 * BigDecimal codUsu - Codigo usuario solicitando
			 * JsonObject req - Requisicao Json vindo do Mobile
			 * JsonObject req.list - Objeto JSon da lista
			 * JsonObject req.list.add - Array JSon de add
			 * JsonObject req.list.updates - Array JSon de updates
			 * JsonObject req.list.delete - Array JSon de delete
			 * JsonArray anexos - Array JSon de anexos
			 * String obs - Observação
			 * JsonObject info - Indicador que eh uma edicao de requisicao
			 * RequestHelper helper - Helper para requisicoes
			 */

			// Variaveis
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject sessao = null;

			if (requestBody.get("sessao").isJsonNull()) {
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00610",
						new PortalRHSessaoInvalidaException("Sessão Inválida!"));
			} else {
				sessao = requestBody.getAsJsonObject("sessao");
				sessao = requestBody.getAsJsonObject("sessao");
			}

			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			JsonObject req = requestBody.getAsJsonObject("DEPENDENTES");
			JsonObject info = null;
			boolean ehEdicaoReq = false;
			if (req.has("INFO") && !req.isJsonNull()) {
				info = JsonUtils.getJsonObject(req, "INFO");
				ehEdicaoReq = JsonUtils.getBoolean(info, "ehEdicaoReq");
				// Se for uma edicao de requisicao, deleta ela antes de criar uma nova.
				if (ehEdicaoReq) {
					PortalRhMaisHelper helperPortal = new PortalRhMaisHelper(jdbc, dwfFacade);
					helperPortal.cancelarRequisicao(req, usuario);
				}
			}
			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

			// Pegando o codigo do usuario
			BigDecimal codUsu = new PortalRhMaisHelper(jdbc, dwfFacade).getCodUsu(usuario, codFunc, codEmp);

			// Obtencao da lista de anexo e Observacao
			JsonArray anexos = requestBody.getAsJsonArray("FILE");
			String obs = JsonUtils.getString(requestBody, "OBS");

			// Verifica se esta habilitado
			RequestHelper helper = new RequestHelper(jdbc);
			if (helper.canRequest(codUsu, ProcessoManager.RequestType.Dependente, EmployeeType.Employee)) {
				// Inicializa a criacao do dependente
				RequestHelper.RequestData data = iniciaAddDependente(jdbc, requestBody);
				if (obs != null && !"".equals(obs) && !" ".equals(obs)) {
					data.obs = obs;
				}
				// Gera a requisicao
				helper.createRequest(data, anexos, codUsu, false, 0, true);
				helper.sendNotification(data, codUsu);
				json = FolhaReturnObject.createSuccessReturnObject();
			} else {
				json = FolhaReturnObject.createExceptionReturnObject("Você não tem autorização para fazer essa solicitação!");
			}
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao criar requisição.", e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(json);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}


	public void checkAnexoDpd(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		JsonObject result = new JsonObject();
		boolean needValidation = false;
		try {

			// Iniciando Sessoes
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'FPANXREQBEN'");
			rs = sql.executeQuery();
			if (rs.next() && rs.getString(1) != null) {
				if ("".equals(rs.getString(1))) {
					needValidation = true;
				}
			}
			result.addProperty("anxNecessario", needValidation);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# não foi possível buscar informações sobre requisições de dependentes", e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			NativeSql.releaseResources(sql);
			sql = null;
			try {
				if (rs != null)
					rs.close();
				rs = null;
			} catch (Exception e) {
				rs = null;
			}
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}


	private RequestHelper.RequestData iniciaAddDependente(JdbcWrapper jdbc, JsonObject requestBody) throws Exception {
		// Grava os dependentes (inclusoes, alteracoes e exclusoes) na tabela de requisicao
		BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
		BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
		JsonObject requisicao = requestBody.getAsJsonObject("DEPENDENTES");
		JsonObject deps = requisicao.getAsJsonObject("list");
		JsonArray add = deps.getAsJsonArray("add");
		JsonArray updates = deps.getAsJsonArray("updates");
		JsonArray delete = deps.getAsJsonArray("delete");
		List<JsonObject> dpds = new ArrayList<JsonObject>();
		if (add != null && !add.isJsonNull() && add.size() > 0) {
			// Preenche o Array dos dependentes como add
			for (JsonElement jsonE : add) {
				JsonObject json = jsonE.getAsJsonObject();
				json.addProperty("action", "C");
				dpds.add(json);
			}
		}
		if (updates != null && !updates.isJsonNull() && updates.size() > 0) {
			// Preenche o Array dos dependentes como updates
			for (JsonElement jsonE : updates) {
				JsonObject json = jsonE.getAsJsonObject();
				json.addProperty("action", "U");
				dpds.add(json);
			}
		}
		if (delete != null && !delete.isJsonNull() && delete.size() > 0) {
			// Preenche o Array dos dependentes como delete
			for (JsonElement jsonE : delete) {
				JsonObject json = jsonE.getAsJsonObject();
				json.addProperty("action", "D");
				dpds.add(json);
			}
		}

		BigDecimal id = null;
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT MAX(ID) AS MAXID FROM TFPREQDPD");
			res = sql.executeQuery();
			if (res.next()) {
				id = res.getBigDecimal("MAXID");
			}
			if (id == null) {
				id = BigDecimal.ZERO;
			}
			id = id.add(BigDecimal.ONE);
			res.close();
			sql.resetSqlBuf();

			sql.appendSql(
					"INSERT INTO TFPREQDPD (ID, CODEMP, CODFUNC, NOME, GRAUPARENT, DTNASC, SEXO, CPF, DEPENDIRF, NOMEMAE, CONVENIO, SALFAM, PENSIONISTA, PERCPENSAO, VLRPENSAO, DNV, ADOTIVO, NACIONALIDADE, INCTRAB, REPSALPENSIONISTA, PERCHOMOLOGNET, PERCHNETFGTS, PERCREPASSEPENSIONISTA, ACTION, SEQUENCIA, DTLIMIRF, DTLIMSALFAM, IDADEESCOLAR, SEMATESTADO, AUXCRE, SEMATESTCRECHE) ");
			sql.appendSql(" VALUES ");
			sql.appendSql("(:ID, :CODEMP, :CODFUNC, :NOME, :GRAUPARENT, :DTNASC, :SEXO, :CPF, :DEPENDIRF, :NOMEMAE, :CONVENIO, :SALFAM, :PENSIONISTA, :PERCPENSAO, :VLRPENSAO, :DNV, :ADOTIVO, :NACIONALIDADE, :INCTRAB, :REPSALPENSIONISTA, :PERCHOMOLOGNET, :PERCHNETFGTS, :PERCREPASSEPENSIONISTA, :ACTION, :SEQUENCIA, :DTLIMIRF, :DTLIMSALFAM, :IDADEESCOLAR, :SEMATESTADO,  :AUXCRE, :SEMATESTCRECHE)");
			sql.setReuseStatements(true);
			RequestHelper.verificaCPFDependente(jdbc, dpds, codEmp);

			for (JsonObject json : dpds) {

				String dtNascString, dtLimSalFamString, dtLimIrfString;
				dtNascString = JsonUtils.getString(json, "dtNasc");
				dtLimSalFamString = JsonUtils.getString(json, "dtLimitSalFam");
				dtLimIrfString = JsonUtils.getString(json, "dtLimitIRF");
				Timestamp dtNasc = dtNascString != null && !"".equals(dtNascString) ? FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(dtNascString)) : null;
				Timestamp dtLimSalFam = dtLimSalFamString != null && !"".equals(dtLimSalFamString) ? FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(dtLimSalFamString)) : null;
				Timestamp dtLimIrf = dtLimIrfString != null && !"".equals(dtLimIrfString) ? FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(dtLimIrfString)) : null;
				sql.cleanParameters();
				sql.setNamedParameter("ID", id);
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFunc);
				sql.setNamedParameter("NOME", JsonUtils.getString(json, "name"));
				sql.setNamedParameter("GRAUPARENT", JsonUtils.getInt(json, "grauParent"));
				sql.setNamedParameter("DTNASC", dtNasc);
				sql.setNamedParameter("SEXO", JsonUtils.getString(json, "sexo"));
				// CPF
				String cpf = JsonUtils.getString(json, "cpf").replace(".", "");
				cpf = cpf.replace("-", "");
				sql.setNamedParameter("CPF", cpf);
				sql.setNamedParameter("DEPENDIRF", JsonUtils.getString(json, "dependIRF"));
				sql.setNamedParameter("NOMEMAE", JsonUtils.getString(json, "nomeMae"));
				sql.setNamedParameter("CONVENIO", JsonUtils.getString(json, "convenio"));
				sql.setNamedParameter("SALFAM", JsonUtils.getString(json, "salFam"));
				sql.setNamedParameter("PENSIONISTA", JsonUtils.getString(json, "pensionista"));
				sql.setNamedParameter("PERCPENSAO", getFloat(json, "percPensao"));
				sql.setNamedParameter("VLRPENSAO", getFloat(json, "vlrPensao"));
				sql.setNamedParameter("PERCHOMOLOGNET", getFloat(json, "percentHomologNet"));
				sql.setNamedParameter("PERCHNETFGTS", getFloat(json, "percentHomologNetFGTS"));
				sql.setNamedParameter("PERCREPASSEPENSIONISTA", getFloat(json, "percentRepasse"));
				sql.setNamedParameter("DNV", JsonUtils.getString(json, "decnascvivo"));
				sql.setNamedParameter("IDADEESCOLAR", JsonUtils.getString(json, "idadeEscolar"));
				sql.setNamedParameter("DTLIMSALFAM", dtLimSalFam);
				sql.setNamedParameter("DTLIMIRF", dtLimIrf);
				sql.setNamedParameter("AUXCRE", StringUtils.getValueOrDefault(JsonUtils.getString(json, "auxCreche"), "N"));
				sql.setNamedParameter("SEMATESTCRECHE", StringUtils.getValueOrDefault(JsonUtils.getString(json, "semAtestCreche"), "N"));
				// Sem atestado
				String semAtestado = "N";
				if ("S".equals(JsonUtils.getString(json, "salFam"))) {
					semAtestado = JsonUtils.getString(json, "semAtestado");

				}
				sql.setNamedParameter("SEMATESTADO", (semAtestado == null ? "N" : semAtestado));

				// Nacionalidade
				if (JsonUtils.getInt(json, "depNacionalidade") >= 10) {
					sql.setNamedParameter("NACIONALIDADE", JsonUtils.getInt(json, "depNacionalidade"));
				} else {
					sql.setNamedParameter("NACIONALIDADE", 10);
				}

				// Incapaz para trabalhar
				if (JsonUtils.getBoolean(json, "incapazTrab")) {
					sql.setNamedParameter("INCTRAB", "S");
				} else {
					sql.setNamedParameter("INCTRAB", "N");
				}

				// Repasse salario familia

				if (JsonUtils.getBoolean(json, "repasseSalFam")) {
					sql.setNamedParameter("REPSALPENSIONISTA", "S");
				} else {
					sql.setNamedParameter("REPSALPENSIONISTA", "N");
				}

				// Adotivo
				if (JsonUtils.getBoolean(json, "adotivo")) {
					sql.setNamedParameter("ADOTIVO", "S");
				} else {
					sql.setNamedParameter("ADOTIVO", "N");
				}

				sql.setNamedParameter("ACTION", JsonUtils.getString(json, "action"));
				sql.setNamedParameter("SEQUENCIA", JsonUtils.getInt(json, "sequencia"));
				if (!sql.executeUpdate()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00167", new Exception());
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
		}
		return new RequestHelper.RequestData(codEmp, codFunc, id, ProcessoManager.RequestType.Dependente);
	}


	private Float getFloat(JsonObject json, String key) {
		if (json.get(key) != null && !json.get(key).isJsonNull()) {
			return (json.get(key).getAsFloat());
		}
		return null;
	}


	public void getParameterByKey(ServiceContext ctx) throws Exception {
		JsonObject requestBody = ctx.getJsonRequestBody();
		String key = requestBody.getAsJsonPrimitive("key").getAsString();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		JsonObject retorno = new JsonObject();
		if (key != null && !key.isEmpty()) {
			if (resourceIdPortal.equals(ctx.getResourceId())) {

				/*
				 * Variaveis:
				 * 
				 * JsonObject sessao - Sessao
				 */

				// Variaveis
				JsonObject sessao = null;
				if (requestBody.get("sessao").isJsonNull()) {
					throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00611",
							new PortalRHSessaoInvalidaException("Sessão inválida!"));
				} else {
					sessao = requestBody.getAsJsonObject("sessao");
				}
			}
			Object resultado = FolhaUtils.getParameterByKey(key);
			if (resultado instanceof Number) {
				retorno.addProperty("value", (Number) resultado);
			} else if (resultado instanceof java.util.Date || resultado instanceof Timestamp) {
				retorno.addProperty("value", sdf.format(resultado));
			} else if (resultado instanceof String) {
				retorno.addProperty("value", resultado.toString());
			} else if (resultado instanceof Boolean) {
				retorno.addProperty("value", (Boolean) resultado);
			} else {
				retorno.addProperty("value", "");
			}

		} else {
			retorno = FolhaReturnObject.createExceptionReturnObject("Chave nula ou vazia");
		}
		retorno = FolhaReturnObject.createSuccessReturnObject("resultado", retorno);
		ctx.setJsonResponse(retorno);
	}


	public void callFolinha(ServiceContext ctx) throws MGEModelException {
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			String text = JsonUtils.getString(requestBody, "text");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codfunc");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codemp");
			ChatHelper helper = new ChatHelper();
			JsonObject result = helper.chamaChat(ctx, text, codEmp, codFunc);
			ctx.setJsonResponse(result);
		} catch (Exception e) {
			ctx.setJsonResponse(FolhaReturnObject.createExceptionReturnObject("Deu ruim", e));
		}
	}


	public void searchEntity(ServiceContext ctx) {
		ChatHelper helper = new ChatHelper();
		helper.searchEntity(ctx);
	}


	public void getFuncionarios(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject sessao = null;

			if (requestBody.get("sessao").isJsonNull()) {
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00612",
						new PortalRHSessaoInvalidaException("Sessão inválida!"));
			} else {
				sessao = requestBody.getAsJsonObject("sessao");
			}

			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");

			PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token);

			// Iniciando Sessoes
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			result = GestaoPresencaHelper.getFuncsGestaoPresenca(jdbc, requestBody);

		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os tipos de afastamento.", e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}

			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}


	public void getMesesComPontosPorFuncionario(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();

			JsonObject sessao = null;
			if (requestBody.get("sessao").isJsonNull()) {
				throw SKError.registry(TSLevel.ERROR, "PES_E00613", new PortalRHSessaoInvalidaException("Sessão inválida!"));
			} else {
				sessao = requestBody.getAsJsonObject("sessao");
			}

			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");

			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			BigDecimal qtdMeses = JsonUtils.getBigDecimal(requestBody, "qtdMeses");
			if (qtdMeses == null) {
				qtdMeses = BigDecimal.valueOf(6);
			}

			JsonArray meses = GestaoPresencaHelper.getMesesComPontosPorFuncionario(codEmp, codFunc, qtdMeses, jdbc);

			result = FolhaReturnObject.createSuccessReturnObject();

			result.add("meses", meses);

		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null) {
				context.setRollbackOnly();
			}

			return;
		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null) {
				context.setRollbackOnly();
			}

			return;
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os tipos de afastamento.", e);

			if (context != null) {
				context.setRollbackOnly();
			}

			return;
		} finally {

			if (jdbc != null)
				jdbc.closeSession();

			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}


	public void getExtratoPontoPorFuncionario(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();

			JsonObject sessao = null;
			if (requestBody.get("sessao").isJsonNull()) {
				throw SKError.registry(TSLevel.ERROR, "PES_E00614", new PortalRHSessaoInvalidaException("Sessão inválida!"));
			} else {
				sessao = requestBody.getAsJsonObject("sessao");
			}

			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");

			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			String mes = JsonUtils.getString(requestBody, "month");

			Timestamp strRef = mes != null ? new Timestamp(TimeUtils.toDate(mes)) : TimeUtils.getNow();

			JsonObject extrato = ExtratoPontoHelper.getExtratoPorFuncionario(codEmp, codFunc, strRef, jdbc);

			result = FolhaReturnObject.createSuccessReturnObject("extrato", extrato);

		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null) {
				context.setRollbackOnly();
			}

			return;
		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null) {
				context.setRollbackOnly();
			}

			return;
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os tipos de afastamento.", e);

			if (context != null) {
				context.setRollbackOnly();
			}

			return;
		} finally {

			if (jdbc != null)
				jdbc.closeSession();

			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}


	public void getAniversariantes(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();

			JsonObject sessao = null;
			if (requestBody.get("sessao").isJsonNull()) {
				throw SKError.registry(TSLevel.ERROR, "PES_E00615", new PortalRHSessaoInvalidaException("Sessão inválida!"));
			} else {
				sessao = requestBody.getAsJsonObject("sessao");
			}

			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");

			PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token);

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");

			boolean imagem = false;

			if (requestBody.has("IMAGEM") && !requestBody.get("IMAGEM").isJsonNull()) {
				imagem = JsonUtils.getBoolean(requestBody, "IMAGEM");
			}

			result = AniversariantesHelper.getAniversariantes(jdbc, codEmp, imagem);

		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null) {
				context.setRollbackOnly();
			}

			return;
		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null) {
				context.setRollbackOnly();
			}

			return;
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# buscar os aniversariantes.", e);

			if (context != null) {
				context.setRollbackOnly();
			}

			return;
		} finally {
			if (jdbc != null)
				jdbc.closeSession();

			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}


	public void createReqHorasExtras(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();

			JsonObject sessao = requestBody.getAsJsonObject("sessao");
			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");
			BigDecimal codFunc = requestBody.get("codFunc").getAsBigDecimal();
			BigDecimal codEmp = requestBody.get("codEmp").getAsBigDecimal();

			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

			BigDecimal codUsu = new PortalRhMaisHelper(jdbc, dwfFacade).getCodUsu(usuario, codFunc, codEmp);
			RequestHelper helper = new RequestHelper(jdbc);

			Boolean permiteHorasExtras = PontoUtils.getParameterByKeyAndJsonKey("PERMHORASEXTRAS", "habilitar") == Boolean.TRUE;
			if (helper.canRequest(codUsu, ProcessoManager.RequestType.HorasExtras, EmployeeType.Employee) && permiteHorasExtras) {
				JsonObject info = null;
				JsonObject horasExtras = JsonUtils.getJsonObject(requestBody, "HORASEXTRAS");

				boolean ehEdicaoReq = false;
				if (horasExtras.has("INFO") && !horasExtras.isJsonNull()) {
					info = JsonUtils.getJsonObject(horasExtras, "INFO");
					ehEdicaoReq = JsonUtils.getBoolean(info, "ehEdicaoReq");

					if (ehEdicaoReq) {
						PortalRhMaisHelper helperPortal = new PortalRhMaisHelper(jdbc, dwfFacade);
						helperPortal.cancelarRequisicao(horasExtras, usuario);
					}
				}

				RequestHelper.RequestData data = iniciaReqHorasExtras(jdbc, requestBody, helper);
				data.obs = JsonUtils.getString(requestBody, "obs");
				data.impacto = JsonUtils.getBigDecimal(requestBody, "impacto");

				helper.createRequest(data, null, codUsu, false, 0, true);
				helper.sendNotification(data, codUsu);

				json = FolhaReturnObject.createSuccessReturnObject();

			} else if (!permiteHorasExtras) {
				json = FolhaReturnObject.createExceptionReturnObject(
						"O parâmetro da empresa PERMHORASEXTRAS está desligado. Não é possível solicitar Requisição de Horas Extras. Para ligá-lo acesse a tela Gerenciador de Ponto");
			} else {
				json = FolhaReturnObject.createExceptionReturnObject(
						"Você não tem autorização para fazer essa Requisição de Horas Extras!");
			}

		} catch (PortalRHSessaoExpiradaException e) {
			json = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null) {
				context.setRollbackOnly();
			}

			return;
		} catch (PortalRHSessaoInvalidaException e) {
			json = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null) {
				context.setRollbackOnly();
			}

			return;
		} catch (PortalRHRequisicaoInvalidaException e) {
			json = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null) {
				context.setRollbackOnly();
			}

			return;
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# criar requisição de horas extras.",
					e);

			if (context != null) {
				context.setRollbackOnly();
			}

			return;
		} finally {
			ctx.setJsonResponse(json);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}


	private RequestHelper.RequestData iniciaReqHorasExtras(JdbcWrapper jdbc, JsonObject requestBody, RequestHelper helper)
			throws Exception {
		JsonObject horasExtras = requestBody.getAsJsonObject("HORASEXTRAS");

		BigDecimal codEmp = JsonUtils.getBigDecimal(horasExtras, "codEmp");
		BigDecimal codFunc = JsonUtils.getBigDecimal(horasExtras, "codFunc");
		Timestamp dtHorasExtras = JsonUtils.getTimestamp(horasExtras, "dataHoraExtra");
		String qtdHoraExtra = JsonUtils.getString(horasExtras, "qtdMaxima");
		String motivo = JsonUtils.getString(horasExtras, "motivo");
		BigDecimal minutos = converteHorasMinutosEmMinutos(qtdHoraExtra);

		BigDecimal codOrig = null;
		NativeSql sql = null;
		ResultSet res = null;

		try {

			if (helper.temReqHorasExtrasPendenteOuAprovada(codFunc, codEmp, dtHorasExtras)) {
				List<JsonObject> errors = new ArrayList<>();

				JsonObject json = new JsonObject();
				json.addProperty("codEmp", codEmp);
				json.addProperty("codFunc", codFunc);

				errors.add(json);

				throw SKError.registry(TSLevel.ERROR, "PES_E00616",
						new IllegalStateException("O funcionário de código (" + codFunc
								+ ") já possui solicitação de Horas Extras em pendente ou aprovada."));
			}

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT MAX(ID) AS MAX FROM TFPREQHORAEXTRA");

			res = sql.executeQuery();

			if (res.next()) {
				codOrig = res.getBigDecimal("MAX");

				if (codOrig == null) {
					codOrig = BigDecimal.ZERO;
				}
			}

			codOrig = codOrig.add(BigDecimal.ONE);

			NativeSql.releaseResources(sql);
			res.close();
			sql.resetSqlBuf();
			sql.cleanParameters();

			sql.appendSql(
					"INSERT INTO TFPREQHORAEXTRA (ID, CODEMP, CODFUNC, DTHORAEXTRA, QTDMINUTOS, MOTIVO, STATUS ) ");
			sql.appendSql("VALUES ");
			sql.appendSql("(:ID, :CODEMP, :CODFUNC, :DTHORAEXTRA, :QTDMINUTOS, :MOTIVO, :STATUS)");
			sql.setReuseStatements(true);

			sql.setNamedParameter("ID", codOrig);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTHORAEXTRA", dtHorasExtras);
			sql.setNamedParameter("QTDMINUTOS", minutos);
			sql.setNamedParameter("MOTIVO", motivo);
			sql.setNamedParameter("STATUS", "P");
			sql.executeUpdate();

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (res != null) {
				res.close();
				res = null;
			}
		}

		return new RequestHelper.RequestData(codEmp, codFunc, codOrig, ProcessoManager.RequestType.HorasExtras);
	}


	private BigDecimal converteHorasMinutosEmMinutos(String qtdHoraExtra) {
		BigDecimal conversao = BigDecimal.ZERO;
		String[] horaMinutos = qtdHoraExtra.split(":");
		BigDecimal hora = new BigDecimal(horaMinutos[0]);
		String minutos = horaMinutos[1];
		BigDecimal horasFlag = hora.multiply(BigDecimal.valueOf(60));
		conversao = horasFlag.add(new BigDecimal(minutos));
		return conversao;
	}


	public void obterListaDeVagasIntegracao(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {

			JsonObject requestBody = ctx.getJsonRequestBody();

			JsonObject sessao = null;
			if (requestBody.get("sessao").isJsonNull()) {
				throw SKError.registry(TSLevel.ERROR, "PES_E00617", new PortalRHSessaoInvalidaException("Sessão inválida!"));
			} else {
				sessao = requestBody.getAsJsonObject("sessao");
			}

			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");

			PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token);

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			IntegracaoServiceHelper integracaoServiceHelper = new IntegracaoServiceHelper(jdbc);
			result = integracaoServiceHelper.obterListaDeVagasMobile(new JsonObject());

		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null) {
				context.setRollbackOnly();
			}

			return;
		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null) {
				context.setRollbackOnly();
			}

			return;
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# buscar as vagas.", e);

			if (context != null) {
				context.setRollbackOnly();
			}

			return;
		} finally {
			if (jdbc != null)
				jdbc.closeSession();

			JapeSession.close(hnd);

			ctx.setJsonResponse(result);
		}
	}


	public void getAnosComInfoRendimentos(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();

			JsonObject sessao = null;
			if (requestBody.get("sessao").isJsonNull()) {
				throw SKError.registry(TSLevel.ERROR, "PES_E00618", new PortalRHSessaoInvalidaException("Sessão inválida!"));
			} else {
				sessao = requestBody.getAsJsonObject("sessao");
			}

			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");

			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			boolean ehApp = "S".equals(JsonUtils.getString(requestBody, "ehApp"));

			ComprovanteRendimentosHelper infoHelper = new ComprovanteRendimentosHelper();
			JsonArray anos = infoHelper.getAnosComInforme(codEmp, codFunc, ehApp, jdbc);

			result.add("anosComInfoRendimentos", anos);

		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null) {
				context.setRollbackOnly();
			}

			return;
		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null) {
				context.setRollbackOnly();
			}

			return;
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# buscar os anos com informe de rendimentos.", e);

			if (context != null) {
				context.setRollbackOnly();
			}

			return;
		} finally {

			if (jdbc != null)
				jdbc.closeSession();

			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}

	}


    public void enviarComprovanteRendimentos(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();

        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject sessao = null;

            if (requestBody.get("sessao").isJsonNull()) {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00619",
                        new PortalRHSessaoInvalidaException("Sessão inválida!"));
            }

            sessao = requestBody.getAsJsonObject("sessao");

            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");

            PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token);

            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
            BigDecimal anoBase = JsonUtils.getBigDecimal(requestBody, "anoBase");

            ComprovanteRendimentosHelper infoHelper = new ComprovanteRendimentosHelper();
            JsonObject data = infoHelper.enviarComprovanteRendimentosEmail(codEmp, codFunc, "", anoBase, true,jdbc);
            result = FolhaReturnObject.createSuccessReturnObject("data", data);

        } catch (PortalRHSessaoExpiradaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
        } catch (PortalRHSessaoInvalidaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# enviar o informe por e-mail.", e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }
            JapeSession.close(hnd);
            ctx.setJsonResponse(result);
        }
    }


    public void downloadInfoRendimentos(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();

        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject sessao = null;

            if (requestBody.get("sessao").isJsonNull()) {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00620",
                        new PortalRHSessaoInvalidaException("Sessão inválida!"));
            }

            sessao = requestBody.getAsJsonObject("sessao");

            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");

            PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token);

            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
            BigDecimal anoBase = JsonUtils.getBigDecimal(requestBody, "anoBase");

            ComprovanteRendimentosHelper infoHelper = new ComprovanteRendimentosHelper();
            JsonObject informe = infoHelper.getComprovanteRendimentos(codEmp, codFunc, anoBase,jdbc);
            result = FolhaReturnObject.createSuccessReturnObject("informe", informe);

        } catch (PortalRHSessaoExpiradaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
        } catch (PortalRHSessaoInvalidaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# enviar o informe por e-mail.", e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }
            JapeSession.close(hnd);
            ctx.setJsonResponse(result);
        }
    }


    public void getTiposBeneficioAdm(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        JsonArray tipos = new JsonArray();
        JsonObject result = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject sessao = null;

            if (requestBody.get("sessao").isJsonNull()) {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00621",
                        new PortalRHSessaoInvalidaException("Sessão inválida!"));
            }

            sessao = requestBody.getAsJsonObject("sessao");

            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");

            PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token);

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT DISTINCT(BEN.CODTBE), ");
            sql.appendSql("TBE.DESCRICAO, ");
            sql.appendSql("TBE.TIPO ");
            sql.appendSql("FROM TFPBEN BEN ");
            sql.appendSql("INNER JOIN TFPTBE TBE ON TBE.CODTBE = BEN.CODTBE");

            res = sql.executeQuery();

            while (res.next()) {
                JsonObject aux = new JsonObject();
                aux.addProperty("CODTBE", res.getBigDecimal("CODTBE"));
                aux.addProperty("DESCRICAO", res.getString("DESCRICAO"));
                aux.addProperty("TIPO", res.getBigDecimal("TIPO"));
                tipos.add(aux);
            }

            result = FolhaReturnObject.createSuccessReturnObject("tiposBeneficio", tipos);
        } catch (Exception e) {
            e.printStackTrace();
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os tipos de benefício.");
        } finally {
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
			jdbc.closeSession();
            if (sql != null) {
                NativeSql.releaseResources(sql); sql = null;
            }
            if (res != null) {
                res.close(); res = null;
            }
        }
    }


    public void podeMostrarBeneficiosAdm(ServiceContext ctx) throws Exception {
        JsonObject result = new JsonObject();

        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject sessao = null;

            if (requestBody.get("sessao").isJsonNull()) {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00622",
                        new PortalRHSessaoInvalidaException("Sessão inválida!"));
            }

            sessao = requestBody.getAsJsonObject("sessao");

            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");

            PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token);

            boolean podeMostrar = (boolean) FolhaUtils.getParameterByKey("FPBENADMPORTAL");

            JsonObject aux = new JsonObject();
            aux.addProperty("podeMostrarBeneficios", podeMostrar);

            result = FolhaReturnObject.createSuccessReturnObject("result", aux);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            ctx.setJsonResponse(result);
        }
    }



    public void getBeneficiosAdm(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        FolhaSqlProvider sqlProvider = null;
        JsonArray beneficios = new JsonArray();
        JsonObject result = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject sessao = null;

            if (requestBody.get("sessao").isJsonNull()) {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00623",
                        new PortalRHSessaoInvalidaException("Sessão inválida!"));
            }

            sessao = requestBody.getAsJsonObject("sessao");

            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");

            PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token);

            JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
            
            BigDecimal CODTBE = JsonUtils.getBigDecimal(requestBody, "CODTBE");
            BigDecimal ID = JsonUtils.getBigDecimal(requestBody, "ID");

            sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
                    .setJsonInfo(jsonInfo)
                    .useAsSubSelect()
                    .setOracle(jdbc.isOracle())
                    .build();

            StringBuilder builder = new StringBuilder();
            builder.append("SELECT BEN.CODBEN, ");
            builder.append("BEN.DESCRICAO ");
            builder.append("FROM TFPBEN BEN WHERE BEN.CODTBE = :CODTBE ");
            builder.append("AND NOT EXISTS (SELECT * FROM TFPBENREQADM REQ WHERE REQ.CODBEN = BEN.CODBEN AND REQ.IDREQADM = :ID)");

            sqlProvider.setNamedParameter("CODTBE", CODTBE);
            sqlProvider.setNamedParameter("ID", ID);
            sqlProvider.setSqlStatement(builder.toString());

            sql = sqlProvider.getNativeSql(jdbc);
            res = sql.executeQuery();

            while (res.next()) {
                JsonObject aux = new JsonObject();
                aux.addProperty("CODBEN", res.getBigDecimal("CODBEN"));
                aux.addProperty("DESCRICAO", res.getString("DESCRICAO"));

                beneficios.add(aux);
            }

            result = FolhaReturnObject.createSuccessReturnObject("beneficios", beneficios, sqlProvider);
        } catch (Exception e) {
            e.printStackTrace();;
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os benefícios.");
        } finally {
            JapeSession.close(hnd);
            jdbc.closeSession();
            ctx.setJsonResponse(result);
            if (sql != null) {
                NativeSql.releaseResources(sql); sql = null;
            }
            if (res != null) {
                res.close(); res = null;
            }
            if (sqlProvider != null) {
                sqlProvider.releaseResources();
                sqlProvider = null;
            }
        }
    }


    public void getBeneficiosSelecionadosAdm(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        FolhaSqlProvider sqlProvider = null;
        JsonArray beneficios = new JsonArray();
        JsonObject result = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject sessao = null;

            if (requestBody.get("sessao").isJsonNull()) {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00624",
                        new PortalRHSessaoInvalidaException("Sessão inválida!"));
            }

            sessao = requestBody.getAsJsonObject("sessao");

            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");

            PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token);

            JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
            BigDecimal IDREQADM = JsonUtils.getBigDecimal(requestBody, "ID");

            sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
                    .setJsonInfo(jsonInfo)
                    .useAsSubSelect()
                    .setOracle(jdbc.isOracle())
                    .build();

            StringBuilder builder = new StringBuilder();
            builder.append("SELECT BEN.CODBEN, ");
            builder.append("BEN.DESCRICAO ");
            builder.append("FROM TFPBENREQADM REQ ");
            builder.append("INNER JOIN TFPBEN BEN ON REQ.CODBEN = BEN.CODBEN ");
            builder.append("WHERE REQ.IDREQADM = :IDREQADM");

            sqlProvider.setNamedParameter("IDREQADM", IDREQADM);
            sqlProvider.setSqlStatement(builder.toString());

            sql = sqlProvider.getNativeSql(jdbc);
            res = sql.executeQuery();

            while (res.next()) {
                JsonObject aux = new JsonObject();
                aux.addProperty("CODBEN", res.getBigDecimal("CODBEN"));
                aux.addProperty("DESCRICAO", res.getString("DESCRICAO"));

                beneficios.add(aux);
            }

            result = FolhaReturnObject.createSuccessReturnObject("beneficiosSelecionados", beneficios, sqlProvider);
        } catch (Exception e) {
            e.printStackTrace();
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os benefícios selecionados.");
        } finally {
            JapeSession.close(hnd);
            jdbc.closeSession();
            ctx.setJsonResponse(result);
            if (sql != null) {
                NativeSql.releaseResources(sql); sql = null;
            }
            if (res != null) {
                res.close(); res = null;
            }
            if (sqlProvider != null) {
                sqlProvider.releaseResources();
                sqlProvider = null;
            }
        }
    }


    public void addBeneficiosAdm(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject sessao = null;

            if (requestBody.get("sessao").isJsonNull()) {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00625",
                        new PortalRHSessaoInvalidaException("Sessão inválida!"));
            }

            sessao = requestBody.getAsJsonObject("sessao");

            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");

            PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token);

            JsonArray registros = JsonUtils.getJsonArray(requestBody, "registros");
            BigDecimal ID = JsonUtils.getBigDecimal(requestBody,"ID");

            sql = new NativeSql(jdbc);
            sql.setReuseStatements(true);
            sql.appendSql("INSERT INTO TFPBENREQADM (IDREQADM, CODBEN) VALUES (:IDREQADM, :CODBEN)");

            sql.setNamedParameter("IDREQADM", ID);

            Iterator<JsonElement> ite = registros.iterator();

            while (ite.hasNext()) {
                JsonObject ben = ite.next().getAsJsonObject();
                BigDecimal CODBEN = JsonUtils.getBigDecimal(ben, "CODBEN");
                sql.setNamedParameter("CODBEN", CODBEN);
                sql.executeUpdate();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            JapeSession.close(hnd);
            jdbc.closeSession();

            if (sql != null) {
                NativeSql.releaseResources(sql); sql = null;
            }
        }
    }


    public void removeBeneficiosAdm(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject sessao = null;

            if (requestBody.get("sessao").isJsonNull()) {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00626",
                        new PortalRHSessaoInvalidaException("Sessão inválida!"));
            }

            sessao = requestBody.getAsJsonObject("sessao");

            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");

            PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token);

            JsonArray registros = JsonUtils.getJsonArray(requestBody, "registros");
            BigDecimal ID = JsonUtils.getBigDecimal(requestBody,"ID");

            Iterator<JsonElement> ite = registros.iterator();
            StringBuilder builder = new StringBuilder();

            boolean first = true;

            while (ite.hasNext()) {
                JsonObject ben = ite.next().getAsJsonObject();
                BigDecimal CODBEN = JsonUtils.getBigDecimal(ben, "CODBEN");

                if (!first) {
                    builder.append(",");
                }

                builder.append(CODBEN);
                first = false;
            }

            sql = new NativeSql(jdbc);
            sql.setReuseStatements(true);
            sql.appendSql("DELETE FROM TFPBENREQADM WHERE IDREQADM = :IDREQADM AND CODBEN IN (");
            sql.appendSql(builder.toString());
            sql.appendSql(")");

            sql.setNamedParameter("IDREQADM", ID);
            sql.executeUpdate();

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            JapeSession.close(hnd);
            jdbc.closeSession();

            if (sql != null) {
                NativeSql.releaseResources(sql); sql = null;
            }
        }
    }


    public void getDocumentData(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject response = new JsonObject();
        String docParameter = null;

        try {
            JsonObject json = ctx.getJsonRequestBody();
            JsonObject sessao = null;

            if (json.get("sessao").isJsonNull()) {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00583", new PortalRHSessaoInvalidaException("Sessão inválida!"));
            } else {
                sessao = json.getAsJsonObject("sessao");
            }

            final String usuario = JsonUtils.getString(sessao, "usuario");
            final String token = JsonUtils.getString(sessao, "token");
            final BigDecimal codEmp = JsonUtils.getBigDecimal(json, "codEmp");
            final BigDecimal codFunc = JsonUtils.getBigDecimal(json, "codFunc");
            PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

            docParameter = JsonUtils.getString(json, "docParameter");
            if (docParameter == null) {
                throw (RuntimeException) SKError.registry(TSLevel.ERROR, "PES_E01672", new RuntimeException("Parâmetro não informado ao executar relatório."));
            }
            JsonObject params = (JsonObject) JsonUtils.getJsonElement(json, "params");

            hnd = JapeSession.open();
            final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            try {
                params.remove("SUBREPORT_DIR");
                final String pastaPadrao = (String) FolhaUtils.getParameterByKey("FPPASTAPADRAO");
                if (pastaPadrao != null && !pastaPadrao.trim().isEmpty()) {
                    params.addProperty("SUBREPORT_DIR", pastaPadrao);
                } else {
                    params.addProperty("SUBREPORT_DIR", "./");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            response = FolhaReturnObject.createSuccessReturnObject("pdf", RelatoriosHelper.getPdfRelatorio(params, docParameter));
        } catch (PortalRHSessaoExpiradaException e) {
            response = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
        } catch (PortalRHSessaoInvalidaException e) {
            response = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
        } catch (PortalRHRequisicaoInvalidaException e) {
            response = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
        } catch (Exception e) {
            e.printStackTrace();

            if (e instanceof ObjectNotFoundException
                    || (e.getMessage() != null && e.getMessage().contains("java.io.FileNotFoundException"))) {
                StringBuilder msg = new StringBuilder();
                msg.append("#Não foi possível# carregar o relatório. ");
                msg.append("Verifique se ele está cadastrado e se o parâmetro ");
                msg.append("*").append(docParameter).append("*");
                msg.append(" aponta para o relatório correto.");
                response = FolhaReturnObject.createExceptionReturnObject(msg.toString());
            } else {
                response = FolhaReturnObject.createExceptionReturnObject("Não foi possível gerar o relatório solicitado.", e);
            }

            if (this.context != null) {
                this.context.setRollbackOnly();
            }
        } finally {
            if (hnd != null) {
                JapeSession.close(hnd);
            }
            if (jdbc != null) {
                JdbcWrapper.closeSession(jdbc);
            }
            ctx.setJsonResponse(response);
        }
    }


    public void obterDadosDoCep(ServiceContext ctx) throws MGEModelException {

        JapeSession.SessionHandle hnd = null;

        try {

            Integer tipoConsultaCep = MGECoreParameter.getParameterAsInt("mge.core.tipo.consulta.automatica.cep");

            if (tipoConsultaCep == 0) {
                return;
            }

            hnd = JapeSession.open();

            JsonObject json = ctx.getJsonRequestBody();
            JsonObject sessao = null;

            if (json.get("sessao").isJsonNull()) {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00557", new PortalRHSessaoInvalidaException("Sessão inválida!"));
            } else {
                sessao = json.getAsJsonObject("sessao");
            }

            final String usuario = JsonUtils.getString(sessao, "usuario");
            final String token = JsonUtils.getString(sessao, "token");
            PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token);

            String cep = JsonUtils.getString(json, "cep");
            cep = PesquisaCepHelper.validaCep(cep);

            Element endereco = null;
            try {
                endereco = PesquisaCepHelper.obterDadosCep(tipoConsultaCep, cep);
            } catch (Exception error) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E04351", new MGEModelException(error.getMessage()));
            }

            if (endereco == null) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E04352", new MGEModelException("Não foi possivel resolver o CEP " + cep));
            }

            ctx.getBodyElement().addContent(endereco);

        } catch (Exception e) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E04348", new MGEModelException("Erro ao obter dados do CEP: "+e.getMessage()));
        } finally {
            JapeSession.close(hnd);
        }

    }


    public void getRegistrosLocaisPorCep(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject response = new JsonObject();

        try {

            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();

            JsonObject json = ctx.getJsonRequestBody();
            JsonObject sessao = null;

            if (json.get("sessao").isJsonNull()) {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00557", new PortalRHSessaoInvalidaException("Sessão inválida!"));
            } else {
                sessao = json.getAsJsonObject("sessao");
            }

            final String usuario = JsonUtils.getString(sessao, "usuario");
            final String token = JsonUtils.getString(sessao, "token");
            PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token);

            BigDecimal cep = JsonUtils.getBigDecimal(json, "cep");

            if (cep == null) {
                throw new Exception("Informe um CEP para buscar endereços!");
            } else {
                BuscaCepHelper buscaCepHelper = new BuscaCepHelper();
                JsonArray registros = buscaCepHelper.getCepsLocais(jdbc, cep);
                response = FolhaReturnObject.createSuccessReturnObject("enderecos", registros);
            }


        } catch (Exception e) {
            response = FolhaReturnObject.createExceptionReturnObject("Falha ao buscar endereços.", e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(response);
            DBUtils.closeConnections(jdbc, hnd);
        }

    }

}
