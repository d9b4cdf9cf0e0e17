/*
 * Serves salary-and-position analytics requests by combining company payroll figures with data
 * from LambdaHelper.getCargosSalariosSheet. Except for getFilterOptions, each public handler opens
 * a JapeSession, gets a JdbcWrapper from the DWF facade and runs native SQL over TFPFUN joined to
 * TFPCAR. Some handlers merge those rows with a named sheet section. Handlers catch exceptions and
 * answer with FolhaReturnObject.createExceptionReturnObject instead of passing them on. The
 * private query helpers share one pattern: build the statement, execute it, map rows to JSON, then
 * release the statement and close the ResultSet in finally, rethrowing errors to the handler's
 * catch.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.helpers.LambdaHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.SessionBean;

public class CargosSalariosSPBean extends BaseSPBean implements SessionBean
{
	/**
	 * Section names passed to LambdaHelper.getCargosSalariosSheet to choose which sheet payload is
	 * fetched; DATA is also the key under which success payloads are returned.
	 */
	private final String FILTER = "filter";
	private final String DATA = "data";
	private final String ANALYTIC = "analytic";
	
	/**
	 * Compares company figures with market figures per CBO. getAnalytics(jdbc) gives headcount,
	 * average and total base salary per CBO, and the sheet call receives the company's CBO list
	 * and a region. Only sheet entries whose key matches a company CBO are kept, each as {emp,
	 * mer}. Sheet entries with no company match are dropped, and so are company CBOs absent from
	 * the sheet.
	 */
	public void getAnalytics(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null; 
		JdbcWrapper jdbc = null; 
		JsonObject result = null;
		
		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			// The map keys come from ResultSet.getString on CODCBO, so they must equal the sheet's
			// keys as text for an entry to match.
			HashMap<String, CBO> empCbos = getAnalytics(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject body = new JsonObject();
			body.add("user_cbos", getValidCbos(jdbc));
			
			// A supplied region is sent Base64-encoded through getRegiao, while the default
			// "Brasil" is sent as plain text.
			if(requestBody.has("regiao"))
				body.addProperty("regiao", getRegiao(requestBody));
			else
				body.addProperty("regiao", "Brasil");
			
			JsonObject json = LambdaHelper.getCargosSalariosSheet(ANALYTIC, body);
			JsonArray list = new JsonArray();
			
			// Output order follows the sheet's key order, not the MEDIA DESC order of the SQL,
			// which the HashMap does not keep.
			for(Map.Entry<String, JsonElement> entry : json.entrySet())
			{
				String key = entry.getKey();
				JsonObject value = entry.getValue().getAsJsonObject();
				
				if(empCbos.containsKey(key))
				{
					CBO cbo = empCbos.get(key);
					JsonObject res = new JsonObject();
					res.add("emp", cbo.toJson());
					res.add("mer", value);
					list.add(res);
				}
			}
			
			result = FolhaReturnObject.createSuccessReturnObject(DATA, list);
		}
		catch(Exception e) 
		{
			result = FolhaReturnObject.createExceptionReturnObject("Ocorreu um erro ao análises", e);
		}
		finally
		{
			// Runs on success and failure alike, so the response is either the data list or the
			// exception object; if JapeSession.open itself failed, hnd is still null here.
			ctx.setJsonResponse(result); 
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Fetches only the FILTER sheet section with no request body; no database session is opened.
	 */
	public void getFilterOptions(ServiceContext ctx) throws MGEModelException 
	{
		try
		{
			JsonObject result = FolhaReturnObject.createSuccessReturnObject("filters", LambdaHelper.getCargosSalariosSheet(FILTER, null));
			ctx.setJsonResponse(result);
		}
		catch(Exception e)
		{
			ctx.setJsonResponse(FolhaReturnObject.createExceptionReturnObject("Ocorreu um erro ao trazer filtros", e));
		}
	}
	
	/**
	 * Looks up market data for a filter and, when a specific CBO is known, adds the company's own
	 * headcount and average as "geral". With searchMode 1 the filter names one employee: that
	 * employee's CBO is read from the database and written back into filterData. In that mode cnae
	 * is set to "*" so the sheet search is not narrowed by it. Other modes leave codEmp and
	 * codFunc null, so getMediaGeral averages over every active employee of the CBO.
	 */
	public void getFiltredData(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null; 
		JdbcWrapper jdbc = null; 
		JsonObject result = null;
		
		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			BigDecimal codEmp = null, codFunc = null;
			JsonObject filterData = ctx.getJsonRequestBody().getAsJsonObject("filterData");
			int searchMode = JsonUtils.getInt(filterData, "searchMode");
			
			if(searchMode == 1)
			{
				codEmp = JsonUtils.getBigDecimal(filterData, "codEmp");
				codFunc = JsonUtils.getBigDecimal(filterData, "codFunc");
				filterData.addProperty("cbo", getCBOFromFunc(jdbc, codEmp, codFunc));
				filterData.addProperty("cnae", "*");
			}
			
			JsonObject searchResult = LambdaHelper.getCargosSalariosSheet(DATA, filterData);
			String strCbo = JsonUtils.getString(filterData, "cbo");
			
			// "*" means no CBO filter, in which case "geral" is left out of the response.
			if(!strCbo.equals("*"))
			{
				// Parsing through double accepts decimal text: "123456" becomes 123456.0, which is
				// bound as BigDecimal 123456.0.
				BigDecimal cbo = BigDecimal.valueOf(Double.parseDouble(strCbo));
				searchResult.add("geral", getMediaGeral(jdbc, cbo, codEmp, codFunc));
			}
			
			result = FolhaReturnObject.createSuccessReturnObject(DATA, searchResult);
		}
		catch(Exception e)
		{
			result = FolhaReturnObject.createExceptionReturnObject("Ocorreu um erro ao trazer filtros", e);
		}
		finally
		{
			ctx.setJsonResponse(result); 
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the employee list from getQuickAnalises for the filter in filterData; cbo stays null
	 * for "*", which only matters when codEmp and codFunc are both null.
	 */
	public void getGeralEmpData(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = null;
		
		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			JsonObject filterData = requestBody.getAsJsonObject("filterData");
			BigDecimal codEmp = JsonUtils.getBigDecimal(filterData, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(filterData, "codFunc");
			BigDecimal cbo = null;
			String strCbo = JsonUtils.getString(filterData, "cbo");
			
			if(!strCbo.equals("*"))
			{
				cbo = BigDecimal.valueOf(Double.parseDouble(strCbo));
			}

			result = getQuickAnalises(jdbc, jsonInfo, cbo, codEmp, codFunc);
		}
		catch(Exception e)
		{
			result = FolhaReturnObject.createExceptionReturnObject("Ocorreu um erro ao trazer filtros", e);
		}
		finally
		{
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Lists active employees whose position carries the given CBO, with jsonInfo shaping the
	 * FolhaSqlProvider query.
	 */
	public void getFuncsPorCBO(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = null;
		
		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			BigDecimal cbo = JsonUtils.getBigDecimal(requestBody, "cbo");
			result = getFuncsPorCBO(jdbc, jsonInfo, cbo);
		}
		catch(Exception e)
		{
			result = FolhaReturnObject.createExceptionReturnObject("Ocorreu um erro ao trazer filtros", e);
		}
		finally
		{
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Returns {total, media}. When codEmp and codFunc are both null it covers all active employees
	 * of the CBO whose VINCULO is not 99. Otherwise it covers the single employee row, with no
	 * VINCULO or SITUACAO filter. Example: two employees on 3000 and 5000 give TOTAL 2 and MEDIA
	 * 8000/2 = 4000.
	 */
	private JsonObject getMediaGeral(JdbcWrapper jdbc, BigDecimal cbo, BigDecimal codEmp, BigDecimal codFunc) throws Exception
	{
		NativeSql sql = null;
		ResultSet res = null;
						
		try
		{
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT COUNT(*) AS TOTAL, (SUM(FUN.SALBASE) / COUNT(*)) AS MEDIA ");
			sql.appendSql("FROM TFPFUN FUN INNER JOIN TFPCAR CAR ON FUN.CODCARGO=CAR.CODCARGO ");
			
			if(codEmp == null && codFunc == null)
			{
				sql.appendSql("WHERE FUN.VINCULO <> 99 AND FUN.SITUACAO = 1 AND CAR.CODCBO=:CBO ");
				sql.setNamedParameter("CBO", cbo);
			}
			else
			{
				sql.appendSql("WHERE FUN.CODEMP=:CODEMP AND FUN.CODFUNC=:CODFUNC ");
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFunc);
			}
			
			JsonObject result = new JsonObject();
			res = sql.executeQuery();
			
			// An aggregate without GROUP BY returns one row even when nothing matches, so the else
			// branch normally runs and this zero branch is a guard.
			if(!res.next())
			{
				result.addProperty("total", 0);
				result.addProperty("media", 0);
			}
			else
			{
				result.addProperty("total", res.getBigDecimal("TOTAL"));
				result.addProperty("media", res.getBigDecimal("MEDIA"));
			}
			
			return result;
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			if(sql != null)
			{
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
			if(res != null)
			{
				res.close();
				res = null;
			}
		}
	}

	/**
	 * Resolves the CBO of an employee's position. When no row matches, it throws the registered
	 * PES_E00868 error instead of returning null, and getFiltredData reports that error through
	 * its exception response.
	 */
	private BigDecimal getCBOFromFunc(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception
	{
		NativeSql sql = null;
		ResultSet res = null;
						
		try
		{
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CAR.CODCBO FROM TFPFUN FUN INNER JOIN TFPCAR CAR ON FUN.CODCARGO=CAR.CODCARGO ");
			sql.appendSql("WHERE FUN.CODEMP=:CODEMP AND FUN.CODFUNC=:CODFUNC");					
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			res = sql.executeQuery();
			
			if(!res.next())
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00868", new Exception("Não foi encontrado um cargo com CBO cadastrada para este funcionário"));
			else
				return res.getBigDecimal("CODCBO");
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			if(sql != null)
			{
				NativeSql.releaseResources(sql);
				NativeSql sql1 = null;
			}
			
			if(res != null)
			{
				res.close();
				ResultSet res1 = null;
			}
		}
	}
	
	/**
	 * The filter depends on which keys are present. Both null filters by CBO. Only codEmp set
	 * filters by company. Any other combination binds both CODEMP and CODFUNC. Parameters go to
	 * the FolhaSqlProvider, which builds the NativeSql from the statement and jsonInfo and is also
	 * passed to the success object. Names pass through AnalyticUtils.upperCaseFirsts, and DTADM is
	 * formatted by TimeUtils.formataDDMMYYYY.
	 */
	private JsonObject getQuickAnalises(JdbcWrapper jdbc, JsonObject jsonInfo, BigDecimal cbo, BigDecimal codEmp, BigDecimal codFunc) throws Exception
	{
		NativeSql sql = null;
		ResultSet res = null;
		FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
													.setJsonInfo(jsonInfo)
													.useAsSubSelect()
													.build();
		JsonArray result = new JsonArray();
		
		try
		{
			StringBuffer query = new StringBuffer();
			query.append("SELECT FUN.CODEMP, FUN.CODFUNC, FUN.NOMEFUNC, FUN.SALBASE, FUN.DTADM, FUN.NIVESC, CAR.DESCRCARGO, FUN.SEXO, ");
			query.append("(SELECT NOMEFANTASIA FROM TSIEMP EMP WHERE EMP.CODEMP = FUN.CODEMP) AS NOMEFANTASIA ");
			query.append("FROM TFPFUN FUN INNER JOIN TFPCAR CAR ON FUN.CODCARGO=CAR.CODCARGO ");
			query.append("WHERE FUN.VINCULO <> 99 AND FUN.SITUACAO = 1 ");
			
			if(codEmp == null && codFunc == null)
			{
				query.append("AND CAR.CODCBO=:CBO ");
				sqlProvider.setNamedParameter("CBO", cbo);
			}
			else if(codEmp != null && codFunc == null)
			{
				query.append("AND FUN.CODEMP=:CODEMP ");
				sqlProvider.setNamedParameter("CODEMP", codEmp);
			}
			else
			{
				query.append("AND FUN.CODEMP=:CODEMP AND FUN.CODFUNC=:CODFUNC ");
				sqlProvider.setNamedParameter("CODEMP", codEmp);
				sqlProvider.setNamedParameter("CODFUNC", codFunc);
			}
			
			sqlProvider.setSqlStatement(query.toString());
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();
			
			while(res.next())
			{
				JsonObject json = new JsonObject();
				json.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
				json.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
				json.addProperty("NOMEFUNC", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
				json.addProperty("NOMEFANTASIA", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFANTASIA")));
				json.addProperty("SEXO", res.getString("SEXO"));
				json.addProperty("DESCRCARGO", res.getString("DESCRCARGO"));
				json.addProperty("SALBASE", res.getBigDecimal("SALBASE"));
				json.addProperty("NIVESC", res.getInt("NIVESC"));
				json.addProperty("DTADM", TimeUtils.formataDDMMYYYY(res.getDate("DTADM")));				
				result.add(json);
			}
			
			return FolhaReturnObject.createSuccessReturnObject(DATA, result, sqlProvider);
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			if(sql != null)
			{
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
			if(res != null)
			{
				res.close();
				res = null;
			}
		}
	}
	
	/**
	 * Uses the same columns and row mapping as getQuickAnalises but always filters to active
	 * employees of one CBO, so a change to the output shape belongs in both methods.
	 */
	private JsonObject getFuncsPorCBO(JdbcWrapper jdbc, JsonObject jsonInfo, BigDecimal cbo) throws Exception
	{
		NativeSql sql = null;
		ResultSet res = null;
		FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
													.setJsonInfo(jsonInfo)
													.useAsSubSelect()
													.build();
		JsonArray result = new JsonArray();
		
		try
		{
			StringBuffer query = new StringBuffer();
			query.append("SELECT FUN.CODEMP, FUN.CODFUNC, FUN.NOMEFUNC, FUN.SALBASE, FUN.DTADM, FUN.NIVESC, CAR.DESCRCARGO, FUN.SEXO, ");
			query.append("(SELECT NOMEFANTASIA FROM TSIEMP EMP WHERE EMP.CODEMP = FUN.CODEMP) AS NOMEFANTASIA ");
			query.append("FROM TFPFUN FUN INNER JOIN TFPCAR CAR ON FUN.CODCARGO=CAR.CODCARGO ");
			query.append("WHERE FUN.VINCULO <> 99 AND FUN.SITUACAO = 1 AND CAR.CODCBO=:CBO ");
			
			sqlProvider.setSqlStatement(query.toString());
			sqlProvider.setNamedParameter("CBO", cbo);
			
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();
			
			while(res.next())
			{
				JsonObject json = new JsonObject();
				json.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
				json.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
				json.addProperty("NOMEFUNC", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
				json.addProperty("NOMEFANTASIA", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFANTASIA")));
				json.addProperty("SEXO", res.getString("SEXO"));
				json.addProperty("DESCRCARGO", res.getString("DESCRCARGO"));
				json.addProperty("SALBASE", res.getBigDecimal("SALBASE"));
				json.addProperty("NIVESC", res.getInt("NIVESC"));
				json.addProperty("DTADM", TimeUtils.formataDDMMYYYY(res.getDate("DTADM")));				
				result.add(json);
			}
			
			return FolhaReturnObject.createSuccessReturnObject(DATA, result, sqlProvider);
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			if(sql != null)
			{
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
			if(res != null)
			{
				res.close();
				res = null;
			}
		}
	}
	
	/**
	 * Aggregates active employees that have a base salary, one row per position, then folds
	 * positions that share a CBO into one entry keyed by the CBO's text.
	 */
	private HashMap<String, CBO> getAnalytics(JdbcWrapper jdbc) throws Exception
	{
		NativeSql sql = null;
		ResultSet res = null;
		
		try
		{
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT COUNT(*) AS TOTAL, CAR.DESCRCARGO, CAR.CODCBO, (SUM(FUN.SALBASE) / COUNT(*)) AS MEDIA, SUM(FUN.SALBASE) AS CUSTO ");
			sql.appendSql("FROM TFPFUN FUN INNER JOIN TFPCAR CAR ON FUN.CODCARGO=CAR.CODCARGO ");
			// Excluding NULL SALBASE keeps COUNT(*) equal to the number of salaries summed, so
			// MEDIA is the mean of those salaries.
			sql.appendSql("WHERE FUN.VINCULO <> 99 AND FUN.SITUACAO = 1 AND FUN.SALBASE IS NOT NULL ");
			sql.appendSql("GROUP BY CAR.CODCARGO, CAR.DESCRCARGO, CAR.CODCBO ");
			sql.appendSql("ORDER BY MEDIA DESC ");	
			HashMap<String, CBO> cbos = new HashMap<String, CargosSalariosSPBean.CBO>();
			res = sql.executeQuery();
			
			while(res.next())
			{
				CBO cbo = new CBO();
				cbo.cbo = res.getInt("CODCBO");
				cbo.descricao = res.getString("DESCRCARGO");
				cbo.media = res.getFloat("MEDIA");
				cbo.total = res.getInt("TOTAL");
				cbo.custo = res.getFloat("CUSTO");
				String str_cbo = res.getString("CODCBO");
				
				// Cargos diferentes com o mesmo CBO são agregados em uma única entrada
				if(!cbos.containsKey(str_cbo))
					cbos.put(str_cbo, cbo);	
				else
				{
					CBO aux = cbos.get(str_cbo);
					// The merged average is the summed cost divided by the summed head count.
					aux.total += cbo.total;
					aux.custo += cbo.custo;
					aux.media = aux.custo / aux.total;
					cbos.put(str_cbo, aux);
				}
			}
			
			return cbos;
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			if(sql != null)
			{
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
			if(res != null)
			{
				res.close();
				res = null;
			}
		}
	}
	
	/**
	 * Collects each distinct non-null, non-zero CODCBO from TFPCAR as JSON numbers, sent to the
	 * ANALYTIC sheet as user_cbos.
	 */
	private JsonArray getValidCbos(JdbcWrapper jdbc) throws Exception
	{
		NativeSql sql = null;
		ResultSet res = null;
		JsonArray result = new JsonArray();
		
		try
		{
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT DISTINCT CODCBO FROM TFPCAR WHERE CODCBO IS NOT NULL AND CODCBO <> 0");
			res = sql.executeQuery();
			
			while(res.next())
				result.add(new JsonPrimitive(res.getBigDecimal("CODCBO")));
			
			return result;
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			if(sql != null)
			{
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
			if(res != null)
			{
				res.close();
				res = null;
			}
		}
	}
	
	/**
	 * Turns the region text into UTF-8 bytes and then Base64, so accented names survive the
	 * encoding.
	 */
	private String getRegiao(JsonObject requestBody) throws Exception
	{
		return Base64Impl.encode(JsonUtils.getString(requestBody, "regiao").getBytes("UTF-8"));
	}
	
	/**
	 * Mutable aggregate for one CBO; media and custo are floats, so merged sums are computed in
	 * float precision.
	 */
	private class CBO
	{
		public int cbo;
		public String descricao;
		public int total;
		public float media;
		public float custo;
		
		/**
		 * Produces the "emp" half of each entry returned by getAnalytics(ctx).
		 */
		public JsonObject toJson()
		{
			JsonObject json = new JsonObject();
			json.addProperty("cbo", cbo);
			json.addProperty("descricao", descricao);
			json.addProperty("total", total);
			json.addProperty("media", media);
			json.addProperty("custo", custo);
			
			return json;
		}
	}
}
