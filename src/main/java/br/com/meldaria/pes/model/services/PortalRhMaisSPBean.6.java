package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.Payroll;
import br.com.meldaria.pes.model.folha.PayrollPersister;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHRequisicaoInvalidaException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoExpiradaException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoInvalidaException;
import br.com.meldaria.pes.model.helpers.PortalRhMaisHelper;
import br.com.meldaria.pes.model.helpers.RequestHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;
import javax.ejb.SessionBean;

public class PortalRhMaisSPBean extends BaseSPBean implements SessionBean {
	
	
	String resourceIdPortal = "unknown.resource.id";
	
	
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
}
