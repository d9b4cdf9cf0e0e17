/*
 * Serves the screens that manage intermittent-work call-ups and the employees attached to them.
 * Headers live in TFPCTI, keyed by CODCONV, and employee links live in TFPFCTI, keyed by CODCONV,
 * CODEMP and CODFUNC. Every public method follows one pattern: open a session, take the JDBC
 * wrapper, read the JSON request body, run SQL, and build the reply through FolhaReturnObject. On
 * any exception it builds an error reply and marks the context for rollback. The finally block
 * hands the reply to the ServiceContext and then closes the session. gerarCodigoConvocacao
 * proposes MAX(CODCONV)+1, but salvarNovaConvocacao inserts whatever CODCONV the request carries.
 * The only shared state is the sdf date parser used by the methods that receive dates.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.helpers.ConvocacaoTrabalhoIntermitenteHelper;
import br.com.meldaria.pes.model.helpers.EmailHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import javax.ejb.SessionBean;

/**
 * Each public method takes the ServiceContext as both input and output. The request comes from
 * ctx.getJsonRequestBody(). The reply is always set by ctx.setJsonResponse as the first statement
 * of the finally block, so the client gets the success or error object before the session and
 * database resources are released.
 */
public class ConvocacaoTrabalhoIntermitenteSPBean extends BaseSPBean implements SessionBean {
	
	
	/**
	 * Shared by getFuncionarios, salvarFuncionariosConvocados and UpdateInformacoesFuncConvocado
	 * to read the DTINICIO, DTFIM and DTPREVPGTO strings of the request. A string that stops
	 * before the hour, minute and second fields makes parse throw a ParseException, which sends
	 * the whole call to its catch block and returns the error object.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Lists the call-ups of the company sent in request field codEmp. Each row carries its code,
	 * description, the company's NOMEFANTASIA and, when non-zero, the number of linked employees.
	 * The array is returned under "returnFiltro" together with the sqlProvider, so the reply also
	 * carries whatever the provider adds to a success object.
	 */
	public void getConvocacoes(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet res = null;
		NativeSql sql = null;
		FolhaSqlProvider sqlProvider = null;
		JsonObject convocacao = new JsonObject();
		try {
		    hnd = JapeSession.open();
		    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		    jdbc = dwfFacade.getJdbcWrapper();
		    JdbcWrapperFolha.openSession(jdbc);
			JsonArray result = new JsonArray();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			String codEmp = JsonUtils.getString(requestBody, "codEmp");
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			
			// The provider is built from the client's jsonInfo, marked as a sub-select and told
			// whether the database is Oracle. The statement text and named parameters are then
			// handed to it, and getNativeSql turns them into the executable query. The statement
			// must be set before getNativeSql is called.
			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect()
					.setOracle(jdbc.isOracle()).build();
			StringBuilder stringBuilder = new StringBuilder();
			
			stringBuilder.append("SELECT ");

				 stringBuilder.append("CTI.CODCONV");			
				 stringBuilder.append(" ,DESCRCONV");
				 stringBuilder.append(" ,(SELECT NOMEFANTASIA FROM TSIEMP WHERE CODEMP = CTI.CODEMP) AS NOMEFANTASIA");
				 // The count is correlated on CODCONV only, so it counts TFPFCTI rows for that
				 // code whatever their CODEMP.
				 stringBuilder.append(" ,(SELECT COUNT(CODFUNC) FROM TFPFCTI WHERE CODCONV = CTI.CODCONV) AS TEM_FUNCIONARIOS");
						
				stringBuilder.append(" FROM TFPCTI CTI");
				stringBuilder.append(" WHERE CODEMP = :CODEMP");				
				// Here the company code is bound as the raw String read from the request. The
				// other methods bind it as a BigDecimal.
				sqlProvider.setNamedParameter("CODEMP", codEmp);
				sqlProvider.setSqlStatement(stringBuilder.toString());				
				
				sql = sqlProvider.getNativeSql(jdbc);
				res = sql.executeQuery();
				while (res.next()) {
					
					JsonObject resultJson = new JsonObject();

					 resultJson.addProperty("CODCONV", res.getString("CODCONV"));
					 resultJson.addProperty("DESCRCONV", res.getString("DESCRCONV"));
					 resultJson.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
					 
					 // A count of "0" or a null leaves TEM_FUNCIONARIOS out of the object
					 // entirely, while a count such as 3 is sent as the string "3". Clients
					 // therefore have to test for the property's presence, not for a zero value.
					 if(res.getString("TEM_FUNCIONARIOS") != null && !"0".equals(res.getString("TEM_FUNCIONARIOS"))) {
						 resultJson.addProperty("TEM_FUNCIONARIOS", res.getString("TEM_FUNCIONARIOS"));
					 }					 
					result.add(resultJson);
				}   
			    convocacao = FolhaReturnObject.createSuccessReturnObject("returnFiltro", result, sqlProvider);
		}
		catch (Exception e) { 
			// The text between the # marks is passed as part of the message string, the same
			// convention every error reply in this class uses.
			convocacao = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar a lista de convocações.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
		    // The order in the finally block is: reply first, then the session handle and the JDBC
		    // session, then the statement and the result set. A ResultSet close failure is only
		    // printed, so it cannot replace the reply already set.
		    ctx.setJsonResponse(convocacao);
		    JapeSession.close(hnd);
		    jdbc.closeSession();
		    if (sql != null) {
		    	NativeSql.releaseResources(sql);
		    	sql = null;
		    }
		    if (res != null) {
			    	try{
			    		res.close();
			    	} catch (Exception e2) {
			    		e2.printStackTrace();
			    	}
		    	res = null;
		    }
		}
	}
	
	/**
	 * Loads one call-up header by the CODCONV in the request and returns its address and company
	 * fields under the key "convocacao".
	 */
	public void getInformacoesConvocacao(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet res = null;
		NativeSql sql = null;
		JsonObject convocacao = new JsonObject();
		try {
		    hnd = JapeSession.open();
		    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		    jdbc = dwfFacade.getJdbcWrapper();
		    JdbcWrapperFolha.openSession(jdbc);
			/* Montando resultado */						
			JsonObject resultJson = new JsonObject();
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codConv = JsonUtils.getBigDecimal(requestBody, "CODCONV");					
			sql = new NativeSql(jdbc);		
			
			sql.appendSql("SELECT DESCRCONV, CODEMP, CODEND, NUMEND, COMPLEMENTO, CEP, CODCID, CODBAI FROM TFPCTI");
			sql.appendSql(" WHERE CODCONV = :CODCONV");
			sql.setNamedParameter("CODCONV",codConv);
			res = sql.executeQuery();
			// When no row matches, resultJson stays an empty object and the call still returns a
			// success reply, so an unknown code is not reported as an error.
			if (res.next()) {					
				 // CODCONV is echoed from the request value, not read back from the row.
				 resultJson.addProperty("CODCONV", codConv);
				 resultJson.addProperty("DESCRCONV", res.getString("DESCRCONV"));				
				 resultJson.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
				 resultJson.addProperty("CODEND", res.getBigDecimal("CODEND"));
				 resultJson.addProperty("NUMEND", res.getString("NUMEND"));
				 resultJson.addProperty("COMPLEMENTO", res.getString("COMPLEMENTO"));
				 resultJson.addProperty("CEP", res.getString("CEP"));
				 resultJson.addProperty("CODCID", res.getBigDecimal("CODCID"));
				 resultJson.addProperty("CODBAI",res.getBigDecimal("CODBAI"));
			}			
			convocacao = FolhaReturnObject.createSuccessReturnObject("convocacao", resultJson);
		}
		catch (Exception e) { 
			convocacao = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as informações da convocação selecionada.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
		    ctx.setJsonResponse(convocacao);
		    JapeSession.close(hnd);
		    jdbc.closeSession();
		    if (sql != null) {
		    	NativeSql.releaseResources(sql);
		    	sql = null;
		    }
		    if (res != null) {
			    	try{
			    		res.close();
			    	} catch (Exception e2) {
			    		e2.printStackTrace();
			    	}
		    	res = null;
		    }
		}
	}	
	
	/**
	 * Rewrites every editable column of one TFPCTI row from the request body. A field the client
	 * leaves out is written with whatever JsonUtils returns for a missing key, not with the stored
	 * value.
	 */
	public void atualizarConvocacao(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject resultJson = new JsonObject();
		NativeSql sql = null;
		try {
		    hnd = JapeSession.open();
		    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		    jdbc = dwfFacade.getJdbcWrapper();
		    JdbcWrapperFolha.openSession(jdbc);
		    
			JsonObject requestBody = ctx.getJsonRequestBody();			
			
			BigDecimal codConv = JsonUtils.getBigDecimal(requestBody, "CODCONV");
			String descrConv = JsonUtils.getString(requestBody, "DESCRCONV");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codEnd = JsonUtils.getBigDecimal(requestBody, "CODEND");
			String numEnd = JsonUtils.getString(requestBody, "NUMEND");
			String complemento = JsonUtils.getString(requestBody, "COMPLEMENTO");
			String cep = JsonUtils.getString(requestBody, "CEP");
			BigDecimal codCid = JsonUtils.getBigDecimal(requestBody, "CODCID");
			BigDecimal codBai = JsonUtils.getBigDecimal(requestBody, "CODBAI");

			sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TFPCTI SET DESCRCONV=:DESCRCONV, CODEMP=:CODEMP, CODEND=:CODEND, NUMEND=:NUMEND, COMPLEMENTO=:COMPLEMENTO, CEP=:CEP, CODCID=:CODCID, CODBAI=:CODBAI");
			sql.appendSql(" WHERE CODCONV=:CODCONV");
			sql.setNamedParameter("DESCRCONV",descrConv);
			sql.setNamedParameter("CODEMP",codEmp);
			sql.setNamedParameter("CODEND",codEnd);
			sql.setNamedParameter("NUMEND",numEnd);
			sql.setNamedParameter("COMPLEMENTO",complemento);
			sql.setNamedParameter("CEP",cep);
			sql.setNamedParameter("CODCID",codCid);
			sql.setNamedParameter("CODBAI",codBai);		
			
			sql.setNamedParameter("CODCONV",codConv);
			// The affected-row count is not checked, so a CODCONV that matches no row still
			// produces the success reply.
			sql.executeUpdate();
			
			resultJson = FolhaReturnObject.createSuccessReturnObject();			
		}
		catch (Exception e) { 
			resultJson = FolhaReturnObject.createExceptionReturnObject("#Erro# ao atualizar dados da convocação.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
		    ctx.setJsonResponse(resultJson);
		    JapeSession.close(hnd);
		    jdbc.closeSession();
		    if (sql != null) {
		    	NativeSql.releaseResources(sql);
		    	sql = null;
		    }
		}
	}
	
	/**
	 * Creates a TFPCTI row using the CODCONV supplied by the caller, usually the value proposed by
	 * gerarCodigoConvocacao. Any database error on the insert, such as a key clash, ends in the
	 * catch block with the error reply and a rollback request.
	 */
	public void salvarNovaConvocacao(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject resultJson = new JsonObject();
		NativeSql sql = null;
		try {
		    hnd = JapeSession.open();
		    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		    jdbc = dwfFacade.getJdbcWrapper();
		    JdbcWrapperFolha.openSession(jdbc);
		    
			JsonObject requestBody = ctx.getJsonRequestBody();			
		
			BigDecimal codConv = JsonUtils.getBigDecimal(requestBody, "CODCONV");
			String descricao = JsonUtils.getString(requestBody, "DESCRCONV");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codEnd = JsonUtils.getBigDecimal(requestBody, "CODEND");
			String numEnd = JsonUtils.getString(requestBody, "NUMEND");
			String complemento = JsonUtils.getString(requestBody, "COMPLEMENTO");
			BigDecimal codBai = JsonUtils.getBigDecimal(requestBody, "CODBAI");
			BigDecimal codCid = JsonUtils.getBigDecimal(requestBody, "CODCID");
			String cep = JsonUtils.getString(requestBody, "CEP");
			
			
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			sql.appendSql("INSERT INTO TFPCTI (CODCONV, DESCRCONV, CODEMP, CODEND, NUMEND, COMPLEMENTO, CEP, CODCID, CODBAI)");
			sql.appendSql(" VALUES(:CODCONV,:DESCRCONV,:CODEMP,:CODEND,:NUMEND,:COMPLEMENTO,:CEP,:CODCID,:CODBAI)");
			sql.setNamedParameter("CODCONV",codConv);
			sql.setNamedParameter("DESCRCONV",descricao);
			sql.setNamedParameter("CODEMP",codEmp);
			sql.setNamedParameter("CODEND",codEnd);
			sql.setNamedParameter("NUMEND",numEnd);
			sql.setNamedParameter("COMPLEMENTO",complemento);
			sql.setNamedParameter("CEP",cep);
			sql.setNamedParameter("CODCID",codCid);
			sql.setNamedParameter("CODBAI",codBai);
			sql.executeUpdate();
	
			resultJson = FolhaReturnObject.createSuccessReturnObject();
		}
		catch (Exception e) { 
			resultJson = FolhaReturnObject.createExceptionReturnObject("#Erro# ao cadastrar Convocação de Trabalho Intermitente.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
		    ctx.setJsonResponse(resultJson);
		    JapeSession.close(hnd);
		    jdbc.closeSession();
		    if (sql != null) {
		    	NativeSql.releaseResources(sql);
		    	sql = null;
		    }
		}
	}
	
	/**
	 * Deletes only the TFPCTI header row. TFPFCTI links that carry the same CODCONV are not
	 * touched by this method.
	 */
	public void excluirConvocacao(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		JsonObject result = new JsonObject();
		try {
		    hnd = JapeSession.open();
		    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		    jdbc = dwfFacade.getJdbcWrapper();
		    JdbcWrapperFolha.openSession(jdbc);
		    
			JsonObject requestBody = ctx.getJsonRequestBody();			
			
			BigDecimal codConv = JsonUtils.getBigDecimal(requestBody, "CODCONV");
			
			sql = new NativeSql(jdbc);
			sql.appendSql("DELETE FROM TFPCTI WHERE CODCONV = :CODCONV");
			sql.setNamedParameter("CODCONV", codConv);
			sql.executeUpdate();
			
			result = FolhaReturnObject.createSuccessReturnObject();
		}
		catch (Exception e) { 
			result = FolhaReturnObject.createExceptionReturnObject("#Erro# ao excluir Convocação de Trabalho Intermitente.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
		    ctx.setJsonResponse(result);
		    JapeSession.close(hnd);
		    jdbc.closeSession();
		    if (sql != null) {
		    	NativeSql.releaseResources(sql);
		    	sql = null;
		    }
		}
	}
	
	/**
	 * Proposes the next call-up code as the highest CODCONV in TFPCTI plus one, over all companies
	 * because the query has no CODEMP filter. For example, a highest code of 41 yields 42.
	 */
	public void gerarCodigoConvocacao(ServiceContext ctx) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		BigDecimal codigo = BigDecimal.ZERO;
		JsonObject resultJson = new JsonObject();
		try {
		    hnd = JapeSession.open();
		    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		    jdbc = dwfFacade.getJdbcWrapper();
		    JdbcWrapperFolha.openSession(jdbc);
		
		    sql = new NativeSql(jdbc);
		    sql.appendSql("SELECT MAX(CODCONV) AS CODCONV FROM TFPCTI");

		    rs = sql.executeQuery();
		    // MAX over an empty table returns one row holding NULL. In that case codigo stays at
		    // zero, so the first code proposed is 1.
		    if(rs.next() && rs.getBigDecimal("CODCONV") != null) {
		    	codigo = rs.getBigDecimal("CODCONV");
		    }
		    
		    resultJson = FolhaReturnObject.createSuccessReturnObject();
		    // CODIGO is added on top of the standard success object, so the client reads it next
		    // to the usual success fields.
		    resultJson.addProperty("CODIGO", codigo.add(BigDecimal.ONE));
			
		}catch (Exception e) { 
			resultJson = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# gerar o código para a nova convocação.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(resultJson);
		    JapeSession.close(hnd);
		    jdbc.closeSession();
		    if (sql != null) {
		    	NativeSql.releaseResources(sql);
		    	sql = null;
		    }
		    if (rs != null) {
			    	try{
			    		rs.close();
			    	} catch (Exception e2) {
			    		e2.printStackTrace();
			    	}
		    	rs = null;
		    }
		}
	}	
	
	/**
	 * Lists the employees of company CODEMP linked to call-up CODCONV, with their TFPFCTI link
	 * data, the count of TFPBAS rows for the same key, and readable names for company, department,
	 * post and union. Results go under "returnFiltro" with the sqlProvider.
	 */
	public void getFuncionariosConvocacao(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet res = null;
		NativeSql sql = null;
		FolhaSqlProvider sqlProvider = null;
		JsonArray funcionarios = new JsonArray();
		JsonObject result = new JsonObject();
		try {
		    hnd = JapeSession.open();
		    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		    jdbc = dwfFacade.getJdbcWrapper();
		    JdbcWrapperFolha.openSession(jdbc);
			/* Montando resultado */						
			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal codEmp  = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codConv  = JsonUtils.getBigDecimal(requestBody, "CODCONV");
			
			String filtroParam  = "";
			String filtroParamEmail  = "";
						
			// FILTRO is optional. When it is absent or JSON null, both filter strings stay empty
			// and neither extra condition is appended.
			if(requestBody.has("FILTRO") && !requestBody.get("FILTRO").isJsonNull()) {
				filtroParam = JsonUtils.getString(requestBody, "FILTRO");		
			}
			// o filtro de e-mail se aplica a TFPFUN; os demais, a TFPFCTI
			if(filtroParam.equals("EMAIL IS NULL")) {
				// Only the exact text "EMAIL IS NULL" takes this path. It is then appended as
				// written to the outer WHERE on TFPFUN, while any other filter goes through
				// sqlProvider.bindFilter into the TFPFCTI subquery.
				filtroParamEmail = filtroParam;
				filtroParam = "";
			}
			
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect()
					.setOracle(jdbc.isOracle()).build();
			StringBuilder stringBuilder = new StringBuilder();
		
			
			stringBuilder.append("SELECT ");
			stringBuilder.append(" FUN.CODEMP AS CODEMP");
			stringBuilder.append(" ,(SELECT NOMEFANTASIA FROM TSIEMP WHERE CODEMP = FUN.CODEMP) AS NOMEFANTASIA");
			stringBuilder.append(" ,FUN.CODFUNC AS CODFUNC");
			stringBuilder.append(" ,FUN.NOMEFUNC AS NOMEFUNC");
			stringBuilder.append(" ,FUN.SITUACAO");
			stringBuilder.append(" ,FUN.EMAIL");
			stringBuilder.append(" ,FUN.SEXO");
			stringBuilder.append(" ,(SELECT DESCRDEP FROM TFPDEP WHERE CODDEP = FUN.CODDEP) AS DESCRDEP");
			stringBuilder.append(" ,FUN.CODDEP AS CODDEP");
			stringBuilder.append(" ,(SELECT DESCRCARGO FROM TFPCAR WHERE CODCARGO = FUN.CODCARGO) AS DESCRCARGO");
			stringBuilder.append(" ,FUN.CODCARGO AS CODCARGO");
			stringBuilder.append(" ,(SELECT NOMESIND FROM TFPSIN WHERE CODSIND = FUN.CODSIND) AS NOMESIND");	
			stringBuilder.append(" ,FUN.CODSIND AS CODSIND");
			// Each link column is fetched by its own scalar subquery on the same CODEMP, CODCONV
			// and CODFUNC triple. If more than one TFPFCTI row matched that triple, the database
			// would reject the scalar subquery and the call would fail.
			stringBuilder.append(" ,(SELECT DTINICIO FROM TFPFCTI WHERE CODEMP = :CODEMP AND CODCONV = :CODCONV AND CODFUNC = FUN.CODFUNC) AS DTINICIO");
			stringBuilder.append(" ,(SELECT DTFIM FROM TFPFCTI WHERE CODEMP = :CODEMP AND CODCONV = :CODCONV AND CODFUNC = FUN.CODFUNC) AS DTFIM");
			stringBuilder.append(" ,(SELECT EMAILENV FROM TFPFCTI WHERE CODEMP = :CODEMP AND CODCONV = :CODCONV AND CODFUNC = FUN.CODFUNC) AS EMAILENV");
			stringBuilder.append(" ,(SELECT ACEITOUCONV FROM TFPFCTI WHERE CODEMP = :CODEMP AND CODCONV = :CODCONV AND CODFUNC = FUN.CODFUNC) AS ACEITOUCONV");
			stringBuilder.append(" ,(SELECT COMPARECEU FROM TFPFCTI WHERE CODEMP = :CODEMP AND CODCONV = :CODCONV AND CODFUNC = FUN.CODFUNC) AS COMPARECEU");
			stringBuilder.append(" ,(SELECT USADIACARGAHR FROM TFPFCTI WHERE CODEMP = :CODEMP AND CODCONV = :CODCONV AND CODFUNC = FUN.CODFUNC) AS USADIACARGAHR");
			stringBuilder.append(" ,(SELECT PONTOJORNADA FROM TFPFCTI WHERE CODEMP = :CODEMP AND CODCONV = :CODCONV AND CODFUNC = FUN.CODFUNC) AS PONTOJORNADA");
			// COUNT always yields a number, so FOLHAS is 0 for an employee without TFPBAS rows for
			// this company and call-up.
			stringBuilder.append(" ,(SELECT COUNT(1) FROM TFPBAS WHERE CODEMP = :CODEMP AND CODCONV = :CODCONV AND CODFUNC = FUN.CODFUNC) AS FOLHAS");			
			// AFETASEQ is a constant 'N' column, so every employee returned carries the same
			// value.
			stringBuilder.append(" ,'N' AS AFETASEQ");
			stringBuilder.append(" FROM");
			stringBuilder.append(" TFPFUN FUN");
			stringBuilder.append(" WHERE FUN.CODEMP = :CODEMP "+ (!"".equals(filtroParamEmail) ? " AND "+filtroParamEmail : ""));
			// This IN subquery restricts the list to employees linked to the call-up. A non-email
			// filter is added inside it through bindFilter under the name "FILTRO", so it narrows
			// TFPFCTI rows, not TFPFUN rows.
			stringBuilder.append(" AND FUN.CODFUNC IN (SELECT CODFUNC FROM TFPFCTI WHERE CODCONV = :CODCONV AND CODEMP = :CODEMP "+(!"".equals(filtroParam) ? " AND "+sqlProvider.bindFilter(filtroParam, "", "FILTRO") : "")+")");
			// Employees whose SITUACAO equals 8 are left out of the list.
			stringBuilder.append(" AND FUN.SITUACAO <> 8");
			// Employees that have any TFPBASTESTE row of this company with STATUS 1 are also left
			// out.
			stringBuilder.append(" AND NOT EXISTS (SELECT 1 FROM TFPBASTESTE BAS WHERE BAS.CODEMP = :CODEMP AND BAS.CODFUNC = FUN.CODFUNC AND BAS.STATUS = 1)");
					
			// Each named parameter appears many times in the statement but is set once; the
			// provider binds every occurrence of the name.
			sqlProvider.setNamedParameter("CODEMP", codEmp);
			sqlProvider.setNamedParameter("CODCONV", codConv);
			sqlProvider.setSqlStatement(stringBuilder.toString());
	       
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();

			while (res.next()) {

				JsonObject funcionario = new JsonObject();
				
				funcionario.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
				funcionario.addProperty("SEXO", res.getString("SEXO"));
				// Text columns meant for display pass through AnalyticUtils.upperCaseFirsts, while
				// codes and flags are sent as read.
				funcionario.addProperty("NOMEFANTASIA", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFANTASIA")));
				funcionario.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
				funcionario.addProperty("NOMEFUNC", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
				funcionario.addProperty("DESCRCARGO", AnalyticUtils.upperCaseFirsts(res.getString("DESCRCARGO")));
				funcionario.addProperty("CODCARGO", res.getBigDecimal("CODCARGO"));
				funcionario.addProperty("DESCRDEP", AnalyticUtils.upperCaseFirsts(res.getString("DESCRDEP")));
				funcionario.addProperty("CODDEP", res.getBigDecimal("CODDEP"));
				funcionario.addProperty("NOMESIND", AnalyticUtils.upperCaseFirsts(res.getString("NOMESIND")));
				funcionario.addProperty("CODSIND", res.getBigDecimal("CODSIND"));
				funcionario.addProperty("AFETASEQ", res.getString("AFETASEQ"));
				funcionario.addProperty("SITUACAO", res.getString("SITUACAO"));
				funcionario.addProperty("EMAIL", res.getString("EMAIL"));
				// The USADIACARGAHR column is exposed as CONSIDERARDIASTRABALHADOS, the same name
				// the save and update methods read from their requests and store back into
				// USADIACARGAHR.
				funcionario.addProperty("CONSIDERARDIASTRABALHADOS", res.getString("USADIACARGAHR"));
				funcionario.addProperty("PONTOJORNADA", res.getString("PONTOJORNADA"));
				funcionario.addProperty("CODCONV", codConv);
				// Dates are read as timestamps and formatted by TimeUtils.formataDDMMYYYY, not by
				// the sdf pattern these methods use to parse incoming dates.
				funcionario.addProperty("DTINICIO", TimeUtils.formataDDMMYYYY(res.getTimestamp("DTINICIO")));
				funcionario.addProperty("DTFIM", TimeUtils.formataDDMMYYYY(res.getTimestamp("DTFIM")));
				funcionario.addProperty("EMAILENV", res.getString("EMAILENV"));
				funcionario.addProperty("ACEITOUCONV", res.getString("ACEITOUCONV"));
				funcionario.addProperty("COMPARECEU", res.getString("COMPARECEU"));
				// The null check maps a missing FOLHAS value to zero, so FOLHASCALCULADA is always
				// a number in the reply.
				funcionario.addProperty("FOLHASCALCULADA", (res.getBigDecimal("FOLHAS") == null ? BigDecimal.ZERO : res.getBigDecimal("FOLHAS")));

				funcionarios.add(funcionario);
			}
			
			result = FolhaReturnObject.createSuccessReturnObject("returnFiltro", funcionarios, sqlProvider);
		}
		catch (Exception e) { 
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar a lista de funcionários.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
		    ctx.setJsonResponse(result);
		    JapeSession.close(hnd);
		    jdbc.closeSession();
		    if (sql != null) {
		    	NativeSql.releaseResources(sql);
		    	sql = null;
		    }
		    if (res != null) {
			    	try{
			    		res.close();
			    	} catch (Exception e2) {
			    		e2.printStackTrace();
			    	}
		    	res = null;
		    }
		}
	}	
	
	/**
	 * Lists candidates for a new call-up: employees of company CODEMP with category code 111 that
	 * have no TFPFCTI link of that company whose start or end falls inside the requested DTINICIO
	 * to DTFIM range. The result goes under "funcionarios".
	 */
	public void getFuncionarios(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet res = null;
		NativeSql sql = null;
		JsonObject resultJson = new JsonObject();
		JsonArray funcionarios = new JsonArray();
		
		FolhaSqlProvider sqlProvider = null;
		StringBuilder stringBuilder = new StringBuilder();
		try {
		    hnd = JapeSession.open();
		    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		    jdbc = dwfFacade.getJdbcWrapper();
		    JdbcWrapperFolha.openSession(jdbc);
			/* Montando resultado */
					
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			// Both bounds are parsed with the shared sdf field, so they must carry a time part. A
			// malformed value ends the call in the catch block before any query runs.
			Timestamp dtInicio = new java.sql.Timestamp(sdf.parse(JsonUtils.getString(requestBody, "DTINICIO")).getTime());
			Timestamp dtFim = new java.sql.Timestamp(sdf.parse(JsonUtils.getString(requestBody, "DTFIM")).getTime());
			
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect()
					.setOracle(jdbc.isOracle()).build();

			stringBuilder.append("SELECT FUN.CODEMP AS CODEMP");
			stringBuilder.append(", FUN.CODFUNC AS CODFUNC");
			stringBuilder.append(", FUN.NOMEFUNC AS NOMEFUNC");
			stringBuilder.append(", FUN.SEXO AS SEXO");
			stringBuilder.append(", FUN.EMAIL AS EMAIL");
			stringBuilder.append(", FUN.CODDEP AS CODDEP");		
			stringBuilder.append(", ( SELECT DESCRDEP FROM TFPDEP WHERE CODDEP = FUN.CODDEP ) AS DESCRDEP");
			stringBuilder.append(", FUN.CODSIND AS CODSIND");
			stringBuilder.append(", ( SELECT NOMESIND FROM TFPSIN WHERE CODSIND = FUN.CODSIND ) AS NOMESIND");
			stringBuilder.append(", FUN.CODCARGO");
			stringBuilder.append(", ( SELECT DESCRCARGO FROM TFPCAR WHERE CODCARGO = FUN.CODCARGO ) AS DESCRCARGO");
			stringBuilder.append(", FUN.SITUACAO AS SITUACAO");
			// The company name uses the :CODEMP parameter, not FUN.CODEMP. The outer WHERE makes
			// the two equal for every row returned.
			stringBuilder.append(", ( SELECT NOMEFANTASIA FROM TSIEMP WHERE CODEMP = :CODEMP) AS NOMEFANTASIA");
						
			stringBuilder.append(" FROM TFPFUN FUN");
			stringBuilder.append(" WHERE CODEMP = :CODEMP");
			// Only employees whose CODCATEGESOCIAL is 111 can be returned.
			stringBuilder.append(" AND FUN.CODCATEGESOCIAL = 111");
			// The exclusion tests the two stored endpoints of each existing link against the
			// requested range. For example, for a request from day 10 to day 20, a link starting
			// on day 15 has DTINICIO BETWEEN the bounds, so that employee is left out.
			stringBuilder.append(" AND FUN.CODFUNC NOT IN ( SELECT CODFUNC FROM TFPFCTI FCTI ");
			// The tab characters are only whitespace inside the SQL text and do not change the
			// query.
			stringBuilder.append("\t\t\t\t\t\t\tWHERE FCTI.CODFUNC = FUN.CODFUNC AND FCTI.CODEMP = :CODEMP");
			stringBuilder.append("\t\t\t\t\t\t\t\tAND (FCTI.DTINICIO BETWEEN :DTINICIO AND :DTFIM OR FCTI.DTFIM BETWEEN :DTINICIO AND :DTFIM ) )"); 			
			
			sqlProvider.setNamedParameter("CODEMP", codEmp);
			sqlProvider.setNamedParameter("DTINICIO", dtInicio);
			sqlProvider.setNamedParameter("DTFIM", dtFim);
			sqlProvider.setSqlStatement(stringBuilder.toString());
			
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();
			while (res.next()) {
				JsonObject funcionario = new JsonObject();

				funcionario.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
				funcionario.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
				funcionario.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
				funcionario.addProperty("SEXO", res.getString("SEXO"));
				funcionario.addProperty("EMAIL", res.getString("EMAIL"));
				funcionario.addProperty("CODDEP", res.getBigDecimal("CODDEP"));
				funcionario.addProperty("DESCRDEP", res.getString("DESCRDEP"));
				funcionario.addProperty("CODSIND", res.getBigDecimal("CODSIND"));
				funcionario.addProperty("NOMESIND", res.getString("NOMESIND"));
				funcionario.addProperty("CODCARGO", res.getBigDecimal("CODCARGO"));
				funcionario.addProperty("DESCRCARGO", res.getString("DESCRCARGO"));
				
				funcionarios.add(funcionario);
			}
			
			resultJson = FolhaReturnObject.createSuccessReturnObject("funcionarios", funcionarios, sqlProvider);
		}
		catch (Exception e) { 
			resultJson = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar a lista de funcionários.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
		    ctx.setJsonResponse(resultJson);
		    JapeSession.close(hnd);
		    jdbc.closeSession();
		    if (sql != null) {
		    	NativeSql.releaseResources(sql);
		    	sql = null;
		    }
		    if (res != null) {
	    	try{
	    		res.close();
	    	} catch (Exception e2) {
	    		e2.printStackTrace();
	    	}
	    	res = null;
		    }
		}
		
	}
	
	/**
	 * Returns the link data of one employee in one call-up, plus the employee's name and the
	 * PRIMCONVREF flag from ConvocacaoTrabalhoIntermitenteHelper.isFirstConvocacaoReferencia. The
	 * flag is computed from the company, employee and the link's start date.
	 */
	public void getInformacoesFuncConvocado(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet res = null;
		NativeSql sql = null;
		FolhaSqlProvider sqlProvider = null;
		JsonObject informacoesFuncConvocado = new JsonObject();
		try {
		    hnd = JapeSession.open();
		    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		    jdbc = dwfFacade.getJdbcWrapper();
		    JdbcWrapperFolha.openSession(jdbc);
			/* Montando resultado */						
			JsonObject resultJson = new JsonObject();
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			BigDecimal codConv = JsonUtils.getBigDecimal(requestBody, "CODCONV");	
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");	
			
			
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect()
					.setOracle(jdbc.isOracle()).build();

			
			StringBuilder stringBuilder = new StringBuilder();	
			
			stringBuilder.append("SELECT CODFUNC, DTINICIO, DTFIM, DTPREVPGTO, TIPLOCALTRAB, COMPARECEU, USADIACARGAHR, PONTOJORNADA");
			// The name comes from TFPFUN through the same CODEMP and CODFUNC parameters that
			// select the link row.
			stringBuilder.append(" ,(SELECT NOMEFUNC FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC) AS NOMEFUNC"); 
			stringBuilder.append(" FROM TFPFCTI");						
			stringBuilder.append(" WHERE CODCONV = :CODCONV AND CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			sqlProvider.setNamedParameter("CODCONV", codConv);	
			sqlProvider.setNamedParameter("CODEMP", codEmp);
			sqlProvider.setNamedParameter("CODFUNC", codFunc);
			
			sqlProvider.setSqlStatement(stringBuilder.toString());      
		
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();
			
			 					
			// With no matching link, resultJson stays empty and the helper is never called, yet
			// the reply is still a success.
			if (res.next()) {	
				resultJson.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
				resultJson.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
				// These dates are read with getDate, while getFuncionariosConvocacao reads the
				// same columns with getTimestamp; both are passed to formataDDMMYYYY.
				resultJson.addProperty("DTINICIO", TimeUtils.formataDDMMYYYY(res.getDate("DTINICIO")));
				resultJson.addProperty("DTFIM", TimeUtils.formataDDMMYYYY(res.getDate("DTFIM")));
				resultJson.addProperty("DTPREVPGTO", TimeUtils.formataDDMMYYYY(res.getDate("DTPREVPGTO")));
				resultJson.addProperty("TIPLOCALTRAB", res.getString("TIPLOCALTRAB"));
				resultJson.addProperty("COMPARECEU", res.getString("COMPARECEU"));
				resultJson.addProperty("CONSIDERARDIASTRABALHADOS", res.getString("USADIACARGAHR"));
				resultJson.addProperty("PONTOJORNADA", res.getString("PONTOJORNADA"));
				// The helper receives the start date as a Timestamp read from the same row, the
				// form the save and update methods also pass it in.
				resultJson.addProperty("PRIMCONVREF", ConvocacaoTrabalhoIntermitenteHelper.isFirstConvocacaoReferencia(codEmp, codFunc, res.getTimestamp("DTINICIO")));
			}			
			informacoesFuncConvocado = FolhaReturnObject.createSuccessReturnObject("returnFiltro", resultJson, sqlProvider);
		}
		catch (Exception e) { 
			informacoesFuncConvocado = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as informações da Convocação de Trabalho Intermitente do Funcionário selecionado.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
		    ctx.setJsonResponse(informacoesFuncConvocado);
		    JapeSession.close(hnd);
		    jdbc.closeSession();
		    if (sql != null) {
		    	NativeSql.releaseResources(sql);
		    	sql = null;
		    }
		    if (res != null) {
			    	try{
			    		res.close();
			    	} catch (Exception e2) {
			    		e2.printStackTrace();
			    	}
		    	res = null;
		    }
		}
	}	
	
	/**
	 * Links each employee in FUNCIONARIOS to call-up CODCONV of company CODEMP with one INSERT per
	 * employee. The dates, attendance flag, day-counting flag, workplace type and expected payment
	 * date are shared by all of them. The reply lists the employees whose insert failed.
	 */
	public void salvarFuncionariosConvocados(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject resultJson = new JsonObject();
		NativeSql sql = null;
		JsonArray funcionarios  = new JsonArray();
		JsonArray erros  = new JsonArray();
		
		try {
		    hnd = JapeSession.open();
		    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		    jdbc = dwfFacade.getJdbcWrapper();
		    JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			funcionarios = JsonUtils.getJsonArray(requestBody, "FUNCIONARIOS");			
			BigDecimal codConv = JsonUtils.getBigDecimal(requestBody, "CODCONV");		
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");					
			// All three dates go through the shared sdf parser, and any parse failure aborts the
			// call before the first insert.
			Timestamp dtInicio = new java.sql.Timestamp(sdf.parse(JsonUtils.getString(requestBody, "DTINICIO")).getTime());	
			Timestamp dtFim = new java.sql.Timestamp(sdf.parse(JsonUtils.getString(requestBody, "DTFIM")).getTime());
			String compareceu = JsonUtils.getString(requestBody, "COMPARECEU");
			String consiDiasTrabalhados = JsonUtils.getString(requestBody, "CONSIDERARDIASTRABALHADOS");
			String pontoJornadaFront = JsonUtils.getString(requestBody, "PONTOJORNADA");
			String tipoLocalTrabalho = JsonUtils.getString(requestBody, "TIPLOCALTRAB");	
			Timestamp  dtPrevista = new java.sql.Timestamp(sdf.parse(JsonUtils.getString(requestBody, "DTPREVPGTO")).getTime());	

			sql = new NativeSql(jdbc);	
			
			// One statement object is reused for every employee. Parameters bound once before the
			// loop stay in place, and only CODFUNC and PONTOJORNADA are rebound on each pass.
			sql.setReuseStatements(true);
			
			
			sql.appendSql("INSERT INTO TFPFCTI (CODCONV, CODEMP, CODFUNC, DTINICIO, DTFIM, COMPARECEU,USADIACARGAHR, TIPLOCALTRAB, DTPREVPGTO, PONTOJORNADA)");
			sql.appendSql(" VALUES(:CODCONV, :CODEMP, :CODFUNC, :DTINICIO, :DTFIM, :COMPARECEU,:USADIACARGAHR, :TIPLOCALTRAB, :DTPREVPGTO, :PONTOJORNADA)");
			
			sql.setNamedParameter("CODCONV",codConv);
			sql.setNamedParameter("CODEMP",codEmp);
			sql.setNamedParameter("DTINICIO",dtInicio);
			sql.setNamedParameter("DTFIM",dtFim);
			sql.setNamedParameter("COMPARECEU",compareceu);
			sql.setNamedParameter("USADIACARGAHR",consiDiasTrabalhados);
			sql.setNamedParameter("TIPLOCALTRAB",tipoLocalTrabalho);
			sql.setNamedParameter("DTPREVPGTO",dtPrevista);
			
			
			// The instance is needed only for buscarNomeFuncionario in the per-employee error
			// path; the other helper calls are static.
			ConvocacaoTrabalhoIntermitenteHelper intermitenteHelper = new ConvocacaoTrabalhoIntermitenteHelper();
			
			for (JsonElement f : funcionarios) {
				// Each array element must be an object with a numeric CODFUNC. A missing key makes
				// get return null, and the call fails into the outer catch.
				BigDecimal codFunc = f.getAsJsonObject().get("CODFUNC").getAsBigDecimal();						
				sql.setNamedParameter("CODFUNC", codFunc);
				// The PONTOJORNADA value depends on the helper's answer. When it returns false,
				// the value is replaced by getPontoJornadaPrimeiraConvocacaoRef for the same
				// company, employee and start date. When it returns true, the request value is
				// kept and passed to atualizaPontoJornadaConvocacoesSeguintes before this row is
				// inserted.
				boolean isFirstConvocacaoRef = ConvocacaoTrabalhoIntermitenteHelper.isFirstConvocacaoReferencia(codEmp, codFunc, dtInicio);
				String pontoJornada =  pontoJornadaFront;
				if(!isFirstConvocacaoRef) {
					pontoJornada = ConvocacaoTrabalhoIntermitenteHelper.getPontoJornadaPrimeiraConvocacaoRef(codEmp, codFunc, dtInicio);
				}else {
					ConvocacaoTrabalhoIntermitenteHelper.atualizaPontoJornadaConvocacoesSeguintes(codEmp, codFunc, dtInicio, pontoJornada);
				}
				sql.setNamedParameter("PONTOJORNADA", pontoJornada);
								
				
				// An insert failure is caught per employee, so the loop goes on with the next one.
				// The failed employee is recorded with company, code, name and the exception
				// message.
				try {
					sql.executeUpdate();
				}catch(Exception e) {
					JsonObject erro = new JsonObject();
					
					erro.addProperty("CODEMP",codEmp);	
					erro.addProperty("CODFUNC",codFunc);
					// The name lookup runs inside the catch. If it throws, that exception leaves
					// the loop and reaches the outer catch, which replaces the whole reply with
					// the error object.
					erro.addProperty("NOMEFUNC",intermitenteHelper.buscarNomeFuncionario(codEmp, codFunc, jdbc));
					erro.addProperty("ERRO",e.getMessage());
					erros.add(erro);
				}				
			};	
			// The reply is built directly as an object holding only "erros", not through
			// createSuccessReturnObject. It is an empty array when every insert succeeded.
			resultJson.add("erros", erros);

		}catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("#Falha# ao atualizar relação de funcionários convocados!", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		}
		finally {
			ctx.setJsonResponse(resultJson);
			JapeSession.close(hnd);
			jdbc.closeSession();
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}	
	
	/**
	 * Rewrites one employee's link to a call-up, selected by CODCONV, CODEMP and CODFUNC, with the
	 * dates, flags and workplace type from the request. PONTOJORNADA is settled by the same helper
	 * rule the bulk insert uses.
	 */
	public void UpdateInformacoesFuncConvocado(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject resultJson = new JsonObject();
		NativeSql sql = null;
		try {
		    hnd = JapeSession.open();
		    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		    jdbc = dwfFacade.getJdbcWrapper();
		    JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();			
			
			BigDecimal codConv = JsonUtils.getBigDecimal(requestBody, "CODCONV");		
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");					
			// The dates are parsed with the full date-time pattern but wrapped as java.sql.Date
			// for binding. The helper calls below rebuild a Timestamp from the same milliseconds.
			Date dtInicio =  new java.sql.Date(sdf.parse(JsonUtils.getString(requestBody, "DTINICIO")).getTime());		
			Date dtFim  =  new java.sql.Date(sdf.parse(JsonUtils.getString(requestBody, "DTFIM")).getTime());				
			String compareceu = JsonUtils.getString(requestBody, "COMPARECEU");
			String consiDiasTrabalhados = JsonUtils.getString(requestBody, "CONSIDERARDIASTRABALHADOS");
			String pontoJornadaFront = JsonUtils.getString(requestBody, "PONTOJORNADA");
			String tipoLocalTrabalho = JsonUtils.getString(requestBody, "TIPLOCALTRAB");	
			Date dtPrevista  =  new java.sql.Date(sdf.parse(JsonUtils.getString(requestBody, "DTPREVPGTO")).getTime());				 							
			// Same rule as in salvarFuncionariosConvocados. When the helper returns false, the
			// stored value from getPontoJornadaPrimeiraConvocacaoRef replaces the request's
			// PONTOJORNADA. When it returns true, the request value is also pushed by
			// atualizaPontoJornadaConvocacoesSeguintes before this row is updated.
			boolean isFirstConvocacaoRef = ConvocacaoTrabalhoIntermitenteHelper.isFirstConvocacaoReferencia(codEmp, codFunc, new Timestamp(dtInicio.getTime()));
			String pontoJornada = pontoJornadaFront;	
			if(!isFirstConvocacaoRef) {
				pontoJornada = ConvocacaoTrabalhoIntermitenteHelper.getPontoJornadaPrimeiraConvocacaoRef(codEmp, codFunc, new Timestamp(dtInicio.getTime()));
			}else {
				ConvocacaoTrabalhoIntermitenteHelper.atualizaPontoJornadaConvocacoesSeguintes(codEmp, codFunc, new Timestamp(dtInicio.getTime()), pontoJornada);
			}
			sql = new NativeSql(jdbc);			
			sql.appendSql("UPDATE TFPFCTI SET DTINICIO = :DTINICIO, DTFIM = :DTFIM, DTPREVPGTO = :DTPREVPGTO, TIPLOCALTRAB = :TIPLOCALTRAB, COMPARECEU = :COMPARECEU, USADIACARGAHR = :USADIACARGAHR, PONTOJORNADA = :PONTOJORNADA");					
			sql.appendSql(" WHERE CODCONV = :CODCONV AND CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
	
			sql.setNamedParameter("DTINICIO",dtInicio);
			sql.setNamedParameter("DTFIM",dtFim);			
			sql.setNamedParameter("DTPREVPGTO",dtPrevista);	
			sql.setNamedParameter("TIPLOCALTRAB",tipoLocalTrabalho);
			sql.setNamedParameter("COMPARECEU",compareceu);
			sql.setNamedParameter("USADIACARGAHR",consiDiasTrabalhados);
			sql.setNamedParameter("PONTOJORNADA",pontoJornada);
			
			
			sql.setNamedParameter("CODCONV",codConv);
			sql.setNamedParameter("CODEMP",codEmp);
			sql.setNamedParameter("CODFUNC",codFunc);			
			
			
			// Zero matched rows is not checked, so the success reply is returned even when no link
			// exists for the key.
			sql.executeUpdate();		
			resultJson = FolhaReturnObject.createSuccessReturnObject();
		}
		catch (Exception e) { 
			resultJson = FolhaReturnObject.createExceptionReturnObject("#Erro# ao atualizar dados do funcionário convocado para Trabalho Intermitente.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
		    ctx.setJsonResponse(resultJson);
		    JapeSession.close(hnd);
		    jdbc.closeSession();
		    if (sql != null) {
		    	NativeSql.releaseResources(sql);
		    	sql = null;
		    }
		}
	}	
	
	/**
	 * Removes a single TFPFCTI link for the CODCONV, CODEMP and CODFUNC in the request. The header
	 * row in TFPCTI is left unchanged.
	 */
	public void deleteFuncConvocadoTrabalhoIntermitente(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet res = null;
		NativeSql sql = null;
		JsonObject result = new JsonObject();
		try {
		    hnd = JapeSession.open();
		    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		    jdbc = dwfFacade.getJdbcWrapper();
		    JdbcWrapperFolha.openSession(jdbc);
			/* Montando resultado */						
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codConv = JsonUtils.getBigDecimal(requestBody, "CODCONV");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			
			sql = new NativeSql(jdbc);
			sql.appendSql("DELETE FROM TFPFCTI WHERE CODCONV = :CODCONV AND CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			sql.setNamedParameter("CODCONV", codConv);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.executeUpdate();	

			result = FolhaReturnObject.createSuccessReturnObject();
		}
		catch (Exception e) { 
			result = FolhaReturnObject.createExceptionReturnObject("#Erro# ao excluir dados do Funcionário Convocado para Trabalho Intermitente.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
		    ctx.setJsonResponse(result);
		    JapeSession.close(hnd);
		    jdbc.closeSession();
		    if (sql != null) {
		    	NativeSql.releaseResources(sql);
		    	sql = null;
		    }
		    if (res != null) {
			    	try{
			    		res.close();
			    	} catch (Exception e2) {
			    		e2.printStackTrace();
			    	}
		    	res = null;
		    }
		}
	}	
	
	/**
	 * Notifies the employees of a call-up by e-mail. It looks up each listed employee's data,
	 * keeps those with an e-mail address and records the rest as errors. It then builds one HTML
	 * message, with the work address assembled from the request fields, and passes the message and
	 * the employees with e-mail to EmailHelper. The reply lists the employees left out.
	 */
	public void notificarFuncionariosConvocados(ServiceContext ctx) throws Exception {
		JsonObject requestBody = new JsonObject();
		JsonObject result = new JsonObject();
		JsonArray funcionarios = new JsonArray();
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ConvocacaoTrabalhoIntermitenteHelper intermitenteHelper = new ConvocacaoTrabalhoIntermitenteHelper();
		try {
		    hnd = JapeSession.open();
		    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		    jdbc = dwfFacade.getJdbcWrapper();
		    JdbcWrapperFolha.openSession(jdbc);
			requestBody = ctx.getJsonRequestBody();
		
			BigDecimal codConv = JsonUtils.getBigDecimal(requestBody, "CODCONV");	
			funcionarios = JsonUtils.getJsonArray(requestBody, "FUNCIONARIOS");	
			String endereco = JsonUtils.getString(requestBody, "ENDERECO");
			String numero = JsonUtils.getString(requestBody, "NRO");
			String complemento = JsonUtils.getString(requestBody, "COMPLEMENTO");
			String bairro = JsonUtils.getString(requestBody, "BAIRRO");
			String cidade = JsonUtils.getString(requestBody, "CIDADE");
			String CEP = JsonUtils.getString(requestBody, "CEP");
			
			JsonObject dadosAdicionaisFunc = new JsonObject();
			JsonObject funcionario = null;
			BigDecimal codEmp = null;
			BigDecimal codFunc = null;
			String nomeFunc = "";
			JsonArray erros = new JsonArray();
			JsonArray funcEmailOk = new JsonArray();
			for (JsonElement obj : funcionarios) {				
				funcionario = obj.getAsJsonObject();
				codEmp = funcionario.get("CODEMP").getAsBigDecimal();
				codFunc = funcionario.get("CODFUNC").getAsBigDecimal();
				// The helper's object must contain NOMEFUNC. A missing key makes get return null,
				// getAsString throws, and the whole call ends in the catch block.
				dadosAdicionaisFunc = intermitenteHelper.buscarDadosFuncIntermitentePorConvocacao(codConv, codEmp, codFunc, jdbc);
				nomeFunc = dadosAdicionaisFunc.get("NOMEFUNC").getAsString();				
				// An employee counts as reachable only when EMAIL is present and not JSON null;
				// the address itself is not inspected here.
				if(dadosAdicionaisFunc.get("EMAIL") != null && !dadosAdicionaisFunc.get("EMAIL").isJsonNull()) {
					JsonObject funcAddEmailOk = new JsonObject();
					funcAddEmailOk.addProperty("CODEMP", codEmp);
					funcAddEmailOk.addProperty("CODFUNC", codFunc);
					funcEmailOk.add(funcAddEmailOk);
				}else {
					JsonObject erro = new JsonObject();
					erro.addProperty("ERRO", " E-mail não cadastrado.");
					erro.addProperty("CODEMP",codEmp);
					erro.addProperty("CODFUNC",codFunc);
					erro.addProperty("NOMEFUNC",nomeFunc);
					erros.add(erro);
				}
			}
	
			// Each non-empty field adds its own labelled segment in a fixed order: address,
			// number, complement, district, city, CEP. With only ENDERECO and CEP filled, the text
			// reads "Endereço: <street>, CEP: <cep>". If ENDERECO is empty, the string starts with
			// the comma of the next filled segment.
			String strEnd = "";
			
			if(endereco != null && !endereco.equals("")) {
				strEnd += "Endereço: "+AnalyticUtils.upperCaseFirsts(endereco);
			}
			if(numero != null && !numero.equals("")) {
				strEnd += ", nº: "+numero;
			}
			if(complemento != null && !complemento.equals("")) {
				strEnd += ", complemento: "+AnalyticUtils.upperCaseFirsts(complemento);
			}
			if(bairro != null && !bairro.equals("")) {
				strEnd += ", bairro: "+AnalyticUtils.upperCaseFirsts(bairro);
			}
			if(cidade != null && !cidade.equals("")) {
				strEnd += ", cidade: "+AnalyticUtils.upperCaseFirsts(cidade);
			}
			if(CEP != null && !CEP.equals("")) {
				strEnd += ", CEP: "+CEP;
			}
	
			
			// The words nomeFantasia, nomeFunc, dataInicio, dataFim, descrFuncao, horarioTrabalho,
			// prevPagto and descrDepto are literal text that this method does not replace; they
			// reach the e-mail helper as written. An empty strEnd turns the place sentence into
			// "na própria empresa".
			String mensagem = new StringBuilder()
						.append("<html>\r\n")
						.append("<body>\r\n")
						.append("<p>Caro (a) colaborador (a) </p> <br/><p>Nos termos do art. 452-A, §§ 1º e 2º, da CLT,  a empresa nomeFantasia convoca o (a) senhor (a) nomeFunc no período de dataInicio a dataFim para prestação dos serviços de descrFuncao.</p>")
						.append("<p> A prestação de serviço ocorrerá ").append(!"".equals(strEnd) ? "no "+strEnd : "na própria empresa").append(".</p>")
						.append("<p>horarioTrabalho</p>")														
						.append("prevPagto")
						.append("descrDepto")
						.append("<p> Aguardamos o retorno com a confirmação da presença no prazo de 1 (um) dia útil. No caso de ausência de retorno ")
						.append("no prazo estabelecido a empresa considerará recusada a convocação.</p>")
						.append("<p> Atenciosamente,</p><br/>")
						.append("nomeFantasia")
						.append("</body></html>")
						.toString();
	
			EmailHelper helper = new EmailHelper();
			// Only employees collected in funcEmailOk are handed to the helper, together with the
			// call-up code and this method's JDBC wrapper.
			result = helper.enviarEmailConvocacaoTrabIntermitente(codConv, funcEmailOk, "Convocação para Trabalho Intermitente", mensagem, jdbc);
				
			// The reply carries the "erros" array of employees skipped for lacking an e-mail.
			result = FolhaReturnObject.createSuccessReturnObject("erros", erros);
			
	
		}
		catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao atualizar relação de funcionários convocados!", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		}
		finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
			jdbc.closeSession();

		}
	}
	
	/**
	 * Marks every listed employee as having accepted call-up CODCONV by setting ACEITOUCONV to 'S'
	 * in one UPDATE. The statement matches each (CODFUNC, CODEMP) pair given in FUNCIONARIOS.
	 */
	public void aceitarConvocacao(ServiceContext ctx) throws Exception {
		
		JsonObject requestBody = new JsonObject();
		JsonObject result = new JsonObject();
		JsonArray funcionarios = new JsonArray();
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;

		try {
		    hnd = JapeSession.open();
		    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		    jdbc = dwfFacade.getJdbcWrapper();
		    JdbcWrapperFolha.openSession(jdbc);
			requestBody = ctx.getJsonRequestBody();
		
			BigDecimal codConv = JsonUtils.getBigDecimal(requestBody, "CODCONV");	
			funcionarios = JsonUtils.getJsonArray(requestBody, "FUNCIONARIOS");
		
			sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TFPFCTI SET ACEITOUCONV = 'S' WHERE CODCONV = :CODCONV AND ( ");

			// The pairs are written into the SQL text as a chain of ORs. For two employees, the
			// tail becomes "( ( CODFUNC = 5 AND CODEMP = 1 ) OR ( CODFUNC = 7 AND CODEMP = 1 ) )".
			// toPlainString keeps the numbers free of exponent notation. An empty FUNCIONARIOS
			// array leaves "AND (  )", which the database rejects, so the call returns the failure
			// object.
			for(int i = 0; i<funcionarios.size();i++) {
				sql.appendSql("( ");
					sql.appendSql("CODFUNC = ");
					sql.appendSql(funcionarios.get(i).getAsJsonObject().get("CODFUNC").getAsBigDecimal().toPlainString());
				sql.appendSql(" AND ");
					sql.appendSql("CODEMP = ");
					sql.appendSql(funcionarios.get(i).getAsJsonObject().get("CODEMP").getAsBigDecimal().toPlainString());
				sql.appendSql(" )");
				// The OR goes between pairs only, so the last pair is followed directly by the
				// closing parenthesis.
				if(i != funcionarios.size()-1) {
					sql.appendSql(" OR ");
				}
			}
			sql.appendSql(" )");
			// CODCONV is the only bound parameter; the employee and company codes are already part
			// of the SQL text.
			sql.setNamedParameter("CODCONV",codConv);
			
			sql.executeUpdate();
				
			result = FolhaReturnObject.createSuccessReturnObject();
		}
		catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao processar aceite de convocação!", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		}
		finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
			jdbc.closeSession();
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

		}
	}
	
	/**
	 * Works like aceitarConvocacao but sets COMPARECEU to 'S'. It uses the same OR chain of
	 * (CODFUNC, CODEMP) pairs, so the same example and empty-list behaviour apply.
	 */
	public void confirmarComparecimento(ServiceContext ctx) throws Exception {
		
		JsonObject requestBody = new JsonObject();
		JsonObject result = new JsonObject();
		JsonArray funcionarios = new JsonArray();
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;

		try {
		    hnd = JapeSession.open();
		    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		    jdbc = dwfFacade.getJdbcWrapper();
		    JdbcWrapperFolha.openSession(jdbc);
			requestBody = ctx.getJsonRequestBody();
		
			BigDecimal codConv = JsonUtils.getBigDecimal(requestBody, "CODCONV");	
			funcionarios = JsonUtils.getJsonArray(requestBody, "FUNCIONARIOS");
		
			sql = new NativeSql(jdbc);
			// The statement shape matches the acceptance update, and only the column set to 'S'
			// differs.
			sql.appendSql("UPDATE TFPFCTI SET COMPARECEU = 'S' WHERE CODCONV = :CODCONV AND ( ");

			for(int i = 0; i<funcionarios.size();i++) {
				sql.appendSql("( ");
					sql.appendSql("CODFUNC = ");
					sql.appendSql(funcionarios.get(i).getAsJsonObject().get("CODFUNC").getAsBigDecimal().toPlainString());
				sql.appendSql(" AND ");
					sql.appendSql("CODEMP = ");
					sql.appendSql(funcionarios.get(i).getAsJsonObject().get("CODEMP").getAsBigDecimal().toPlainString());
				sql.appendSql(" )");
				if(i != funcionarios.size()-1) {
					sql.appendSql(" OR ");
				}
			}
			sql.appendSql(" )");
			sql.setNamedParameter("CODCONV",codConv);
			
			sql.executeUpdate();
				
			result = FolhaReturnObject.createSuccessReturnObject();
		}
		catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao processar confirmação de comparecimento!", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		}
		finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
			jdbc.closeSession();
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

		}
	}
	
	/**
	 * Returns under "FuncsBarrados" the listed employees that have no TFPFHO row for their company
	 * and code, with the name read from TFPFUN. Together with getFuncionariosAprovados, it splits
	 * the same FUNCIONARIOS list by whether any TFPFHO row exists.
	 */
	public void getFuncionariosSemCargaHoraria(ServiceContext ctx) throws Exception {
		JsonObject requestBody = new JsonObject();
		JsonArray funcionarios = new JsonArray();
		JsonObject FuncsBarrados = new JsonObject();
		ResultSet res = null;
		ResultSet resultCargaHr = null;
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		NativeSql sqlCargaHr = null;
		
		try {
		    hnd = JapeSession.open();
		    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		    jdbc = dwfFacade.getJdbcWrapper();
		    JdbcWrapperFolha.openSession(jdbc);
			requestBody = ctx.getJsonRequestBody();
					
			funcionarios = JsonUtils.getJsonArray(requestBody, "FUNCIONARIOS");
		
			// Two statement objects serve the whole loop: one checks TFPFHO and one reads the
			// name. Their SQL buffers are emptied at the end of every pass so that the next append
			// does not add to the previous text.
			sql = new NativeSql(jdbc);
			sqlCargaHr = new NativeSql(jdbc);
			JsonArray resultBarrados = new JsonArray();		
		
			JsonObject funcionario = null;
			BigDecimal codEmp = null;
			BigDecimal codFunc = null;		
		
			for (JsonElement obj : funcionarios) {				
				funcionario = obj.getAsJsonObject();
				codEmp = funcionario.get("CODEMP").getAsBigDecimal();
				codFunc = funcionario.get("CODFUNC").getAsBigDecimal();
					
				// SELECT * is used only to test whether at least one TFPFHO row exists; no column
				// of it is read.
				sqlCargaHr.appendSql("SELECT * FROM TFPFHO WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
				sqlCargaHr.setNamedParameter("CODEMP",codEmp);
				sqlCargaHr.setNamedParameter("CODFUNC",codFunc);
				resultCargaHr = sqlCargaHr.executeQuery();				
						
				// The name lookup runs only for employees without a TFPFHO row. If TFPFUN has no
				// row for the pair either, that employee does not appear in the result.
				if(!resultCargaHr.next()) {
					sql.appendSql("SELECT NOMEFUNC, CODFUNC, CODEMP FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC ");
					sql.setNamedParameter("CODEMP", codEmp);
					sql.setNamedParameter("CODFUNC", codFunc);
					res = sql.executeQuery();
					if(res.next()) {
						JsonObject resultJsonBar = new JsonObject();
						resultJsonBar.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
						resultJsonBar.addProperty("CODFUNC", codFunc);
						resultJsonBar.addProperty("CODEMP", codEmp);
						resultBarrados.add(resultJsonBar);
					}
				}
				
				// Without these resets, the second pass would append a second SELECT to the first
				// and produce invalid SQL.
				sqlCargaHr.resetSqlBuf();
				sql.resetSqlBuf();
							
			}
			
			FuncsBarrados = FolhaReturnObject.createSuccessReturnObject("FuncsBarrados", resultBarrados);
			
		} catch (Exception e) {
			FuncsBarrados = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# verificar a carga horária dos funcionários.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(FuncsBarrados);
			JapeSession.close(hnd);
			jdbc.closeSession();
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
			if (sqlCargaHr != null){
				NativeSql.releaseResources(sqlCargaHr);
				sqlCargaHr = null;
			}
			if (resultCargaHr != null) {
				resultCargaHr.close();
				resultCargaHr = null;
			}
		}
	}
	
	/**
	 * Returns under "FuncsAprovados" the company and employee codes of the listed employees that
	 * have at least one TFPFHO row, the complement of what getFuncionariosSemCargaHoraria reports.
	 * No names are looked up.
	 */
	public void getFuncionariosAprovados(ServiceContext ctx) throws Exception {
		JsonObject requestBody = new JsonObject();
		JsonArray funcionarios = new JsonArray();
		JsonObject FuncsAprovados = new JsonObject();
		ResultSet res = null;
		ResultSet resultCargaHr = null;
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		NativeSql sqlCargaHr = null;
		
		try {
		    hnd = JapeSession.open();
		    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		    jdbc = dwfFacade.getJdbcWrapper();
		    JdbcWrapperFolha.openSession(jdbc);
			requestBody = ctx.getJsonRequestBody();
					
			funcionarios = JsonUtils.getJsonArray(requestBody, "FUNCIONARIOS");
		
			sql = new NativeSql(jdbc);
			sqlCargaHr = new NativeSql(jdbc);
			JsonArray resultAprovados = new JsonArray();		
		
			JsonObject funcionario = null;
			BigDecimal codEmp = null;
			BigDecimal codFunc = null;		
		
			// Each element must be an object with numeric CODEMP and CODFUNC; the check query is
			// rebuilt from its emptied buffer on every pass.
			for (JsonElement obj : funcionarios) {				
				funcionario = obj.getAsJsonObject();
				codEmp = funcionario.get("CODEMP").getAsBigDecimal();
				codFunc = funcionario.get("CODFUNC").getAsBigDecimal();
					
				sqlCargaHr.appendSql("SELECT * FROM TFPFHO WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
				sqlCargaHr.setNamedParameter("CODEMP",codEmp);
				sqlCargaHr.setNamedParameter("CODFUNC",codFunc);
				resultCargaHr = sqlCargaHr.executeQuery();				
						
				// A single TFPFHO row is enough to place the employee in the result.
				if(resultCargaHr.next()) {
					JsonObject resultJsonApr = new JsonObject();		
					resultJsonApr.addProperty("CODFUNC", codFunc);
					resultJsonApr.addProperty("CODEMP", codEmp);		
					resultAprovados.add(resultJsonApr);
				}
							
				// Emptying the buffer keeps the next pass from appending a second SELECT to this
				// one.
				sqlCargaHr.resetSqlBuf();
																					
			}
			
			FuncsAprovados = FolhaReturnObject.createSuccessReturnObject("FuncsAprovados", resultAprovados);
			
		} catch (Exception e) {
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(FuncsAprovados);
			JapeSession.close(hnd);
			jdbc.closeSession();
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
			if (sqlCargaHr != null){
				NativeSql.releaseResources(sqlCargaHr);
				sqlCargaHr = null;
			}
			if (resultCargaHr != null) {
				resultCargaHr.close();
				resultCargaHr = null;
			}
		}
	}
}
