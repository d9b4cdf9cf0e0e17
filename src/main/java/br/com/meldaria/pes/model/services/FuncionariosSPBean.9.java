package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.helpers.RemuneracaoOutrasEmpresasHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

@SuppressWarnings("serial")
public class FuncionariosSPBean extends BaseSPBean implements SessionBean {
	
	protected SessionContext context;
	
	/**
	 * Returns true when at least one TFPBAS row exists for the company and employee pair. The
	 * caller owns jdbc, so this method releases only its own statement and result set.
	 */
	public boolean getFuncTemCalculosTFPBAS(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {

		NativeSql sql = null;
		ResultSet res = null;
		Boolean result = false;

		try {

			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT COUNT(1) FROM TFPBAS WHERE CODEMP= :CODEMP AND CODFUNC= :CODFUNC ");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			res = sql.executeQuery();

			// COUNT always yields exactly one row, so the next() check only guards against a
			// driver that returns no rows; a count of zero gives false.
			if (res.next() && res.getInt(1)>0) {
				result = true;
			}

			return result;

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
	
	public boolean getFuncTemFolhaTFPFOL(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {

		NativeSql sql = null;
		ResultSet res = null;
		Boolean result = false;

		try {

			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT COUNT(1) FROM TFPFOL WHERE CODEMP= :CODEMP AND CODFUNC= :CODFUNC ");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			res = sql.executeQuery();

			if (res.next() && res.getInt(1)>0) {
				result = true;
			}

			return result;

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
	
	public boolean getFuncTemTFPACU(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {

		NativeSql sql = null;
		ResultSet res = null;
		Boolean result = false;

		try {

			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT COUNT(1) FROM TFPACU WHERE CODEMP= :CODEMP AND CODFUNC= :CODFUNC ");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			res = sql.executeQuery();

			if (res.next() && res.getInt(1)>0) {
				result = true;
			}

			return result;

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
	
	public boolean getFuncTemTFPS1299(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		ResultSet res = null;
		NativeSql sql = null;
		boolean result = false;

		try {
			sql = new NativeSql(jdbc);
			// Although the name points at a different table, this query counts TFPACU rows exactly
			// as getFuncTemTFPACU does, so the two methods always return the same result for the
			// same arguments.
			sql.appendSql("SELECT COUNT(1) FROM TFPACU WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC ");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			res = sql.executeQuery();

			if (res.next() && res.getInt(1) > 0) {
				result = true;
			}

			return result;
		} finally {
			JdbcUtils.closeResultSet(res);
			NativeSql.releaseResources(sql);
		}
	}

	/**
	 * Builds one response holding three lists from TFPAFA under the keys codAfasCausa, codAfasFGTS
	 * and codAfasRAIS; if any of the three queries fails, the response carries only the error
	 * object.
	 */
	public void getCodigosAfastamento(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		JsonObject result = new JsonObject();
		
		try {
            hnd = JapeSession.open();
            
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        	jdbc = dwfFacade.getJdbcWrapper();
           
			JdbcWrapperFolha.openSession(jdbc);
			
			// The three reads share the one jdbc session opened above, so they must stay inside
			// this try block, before the finally closes it.
			JsonArray codAfasCausa = getCodigosAfastamentoCausa(jdbc);
			JsonArray codAfasFGTS = getCodigosAfastamentoFGTS(jdbc);
			JsonArray codAfasRAIS = getCodigosAfastamentoRAIS(jdbc);
			
			result = FolhaReturnObject.createSuccessReturnObject("codAfasCausa", codAfasCausa);
			result.add("codAfasFGTS", codAfasFGTS);
			result.add("codAfasRAIS", codAfasRAIS);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Falha ao recuperar códigos de afastamento", e);

			// The context field is never assigned in this class, so the rollback only happens when
			// something outside this class sets the session context.
			if(context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			// Because this runs in finally, the response is set on both paths: the success object,
			// or the exception object built in the catch block, which then returns early without
			// rethrowing.
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
            // If getDWFFacade or getJdbcWrapper throws, jdbc is still null here and this call
            // throws a NullPointerException that replaces the original failure.
            jdbc.closeSession();
		}
	}

	private JsonArray getCodigosAfastamentoCausa(JdbcWrapper jdbc) throws Exception {

		NativeSql sql = null;
		ResultSet rs = null;
		JsonArray codigosAfastamento = new JsonArray();

		try {
			// Each list starts with a blank entry whose data and value are both empty strings, so
			// the caller receives an empty choice ahead of the database rows.
			JsonObject obj = new JsonObject();
			obj.addProperty("data", "");
			obj.addProperty("value", "");
			codigosAfastamento.add(obj);

			sql = new NativeSql(jdbc);
			// TIPTAB 'C' selects the cause list, while 'F' and 'R' below select the FGTS and RAIS
			// lists from the same TFPAFA table.
			sql.appendSql("SELECT CODAFAST, DESCRAFAST FROM TFPAFA WHERE TIPTAB = 'C'");
			rs = sql.executeQuery();

			while (rs.next()) {
				obj = new JsonObject();
				obj.addProperty("data", rs.getString("CODAFAST"));
				// The value label joins the code and description, e.g. code 10 with description X
				// gives "10 - X"; a null description is rendered as the text "null".
				obj.addProperty("value", rs.getString("CODAFAST") + " - " + rs.getString("DESCRAFAST"));
				codigosAfastamento.add(obj);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}
		}

		return codigosAfastamento;
	}

	private JsonArray getCodigosAfastamentoFGTS(JdbcWrapper jdbc) throws Exception {

		NativeSql sql = null;
		ResultSet rs = null;
		JsonArray codigosAfastamento = new JsonArray();

		try {
			JsonObject obj = new JsonObject();
			obj.addProperty("data", "");
			obj.addProperty("value", "");
			codigosAfastamento.add(obj);

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODAFAST, DESCRAFAST FROM TFPAFA WHERE TIPTAB = 'F'");
			rs = sql.executeQuery();

			while (rs.next()) {
				obj = new JsonObject();
				obj.addProperty("data", rs.getString("CODAFAST"));
				obj.addProperty("value", rs.getString("CODAFAST") + " - " + rs.getString("DESCRAFAST"));
				codigosAfastamento.add(obj);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}
		}

		return codigosAfastamento;
	}

	private JsonArray getCodigosAfastamentoRAIS(JdbcWrapper jdbc) throws Exception {

		NativeSql sql = null;
		ResultSet rs = null;
		JsonArray codigosAfastamento = new JsonArray();

		try {
			JsonObject obj = new JsonObject();
			obj.addProperty("data", "");
			obj.addProperty("value", "");
			codigosAfastamento.add(obj);

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODAFAST, DESCRAFAST FROM TFPAFA WHERE TIPTAB = 'R'");
			rs = sql.executeQuery();

			while (rs.next()) {
				obj = new JsonObject();
				obj.addProperty("data", rs.getString("CODAFAST"));
				obj.addProperty("value", rs.getString("CODAFAST") + " - " + rs.getString("DESCRAFAST"));
				codigosAfastamento.add(obj);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}
		}

		return codigosAfastamento;
	}
	
	/**
	 * Reads CODEMP and CODFUNC from the request body and returns the helper's rows under the key
	 * "registros".
	 */
	public void getInfoTFPROE (ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		JsonObject result = new JsonObject();
		
		try {
            hnd = JapeSession.open();
            
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        	jdbc = dwfFacade.getJdbcWrapper();
           
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			
			RemuneracaoOutrasEmpresasHelper helper = new RemuneracaoOutrasEmpresasHelper();
			JsonArray registros = helper.getInfoTFPROE(codEmp, codFunc, jdbc);
			
			result = FolhaReturnObject.createSuccessReturnObject("registros", registros);
			
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Falha ao recuperar informações de Remuneração de Outras Empresas", e);
			
			if(context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
            jdbc.closeSession();
		}
	}
	
	/**
	 * Inserts a record through the helper, using the logged-in user as codUsu. INDMV is read from
	 * the body but is not passed to the helper.
	 */
	public void saveInfoTFPROE (ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		JsonObject result = new JsonObject();
		
		try {
            hnd = JapeSession.open();
            
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        	jdbc = dwfFacade.getJdbcWrapper();
           
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			BigDecimal indmv = JsonUtils.getBigDecimal(requestBody, "INDMV");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			String cpfCNPJ = JsonUtils.getString(requestBody, "CGCCPF");
			BigDecimal codCateg = JsonUtils.getBigDecimal(requestBody, "CODCATEG");
			Timestamp dataDem = JsonUtils.getTimestamp(requestBody, "DTDEM");
			BigDecimal codUsu= AuthenticationInfo.getCurrent().getUserID();
			
			RemuneracaoOutrasEmpresasHelper helper = new RemuneracaoOutrasEmpresasHelper();
			helper.saveInfoTFPROE(codEmp, codFunc, cpfCNPJ, codCateg, codUsu, dataDem, jdbc);
			
			result = FolhaReturnObject.createSuccessReturnObject();
			
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Falha ao salvar informações de Remuneação de Outras Empresas", e);
			
			if(context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
            jdbc.closeSession();
		}
	}
	
	/**
	 * Unlike the save, this also requires SEQUENCIA to identify the existing record. The helper
	 * here receives codUsu after dataDem, an argument order different from saveInfoTFPROE.
	 */
	public void updateInfoTFPROE(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal indmv = JsonUtils.getBigDecimal(requestBody, "INDMV");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			BigDecimal sequencia = JsonUtils.getBigDecimal(requestBody, "SEQUENCIA");
			String cpfCNPJ = JsonUtils.getString(requestBody, "CGCCPF");
			BigDecimal codCateg = JsonUtils.getBigDecimal(requestBody, "CODCATEG");
			Timestamp dataDem = JsonUtils.getTimestamp(requestBody, "DTDEM");
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();

			RemuneracaoOutrasEmpresasHelper helper = new RemuneracaoOutrasEmpresasHelper();
			helper.updateInfoTFPROE(codEmp, codFunc, sequencia, cpfCNPJ, codCateg, dataDem, codUsu, jdbc);

			result = FolhaReturnObject.createSuccessReturnObject();

		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Falha ao salvar informações de Remuneração de Outras Empresas", e);

			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
			jdbc.closeSession();
		}
	}
	
	/**
	 * Deletes the record identified by CODEMP, CODFUNC and SEQUENCIA.
	 */
	public void deleteInfoTFPROE(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			BigDecimal sequencia = JsonUtils.getBigDecimal(requestBody, "SEQUENCIA");

			RemuneracaoOutrasEmpresasHelper helper = new RemuneracaoOutrasEmpresasHelper();
			helper.deleteInfoTFPROE(codEmp, codFunc, sequencia, jdbc);

			result = FolhaReturnObject.createSuccessReturnObject();

		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Falha ao exluir informações de Remuneração de Outras Empresas", e);

			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
			jdbc.closeSession();
		}
	}
	
	/**
	 * Unlike the handlers above, this one never calls jdbc.closeSession in its finally block.
	 */
	public void getCategoriasESocial(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		NativeSql sql = null;
		ResultSet res = null;
		JdbcWrapper jdbc = null;

		JsonObject json = new JsonObject();

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonArray categorias = new JsonArray();
			JsonObject categ = new JsonObject();
			categ.addProperty("data", "");
			categ.addProperty("value", "");
			categorias.add(categ);
			
			sql = new NativeSql(jdbc);
            sql.appendSql("SELECT CODCATEGESOCIAL, DESCRCATEGESOCIAL FROM TFPCTG");
            
            res = sql.executeQuery();
            
            while(res.next()) {
            	categ = new JsonObject();
            	// The data field holds the numeric code, while the value label reads it as a
            	// string to build "code - description".
            	categ.addProperty("data", res.getBigDecimal("CODCATEGESOCIAL"));
            	categ.addProperty("value", res.getString("CODCATEGESOCIAL") + " - " + res.getString("DESCRCATEGESOCIAL"));
            	categorias.add(categ);
            }

			json = FolhaReturnObject.createSuccessReturnObject("categorias", categorias);
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("Falha ao recuperar Categorias do ESocial", e);

			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(json);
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
	
	/**
	 * Returns every TFPHFU row for the employee. NOMESIND comes from a correlated subquery, so it
	 * is null when CODSIND has no matching TFPSIN row.
	 */
	public void getHistoricoFuncionario(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		NativeSql sql = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;

		JsonObject json = new JsonObject();

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			
			sql = new NativeSql(jdbc);
            sql.appendSql("SELECT HFU.REFERENCIA, HFU.TIPSAL, HFU.SALBASE, HFU.SITSIND, HFU.CODSIND, (SELECT NOMESIND FROM TFPSIN WHERE CODSIND = HFU.CODSIND) AS NOMESIND ");
            sql.appendSql("FROM TFPHFU HFU WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
            sql.setNamedParameter("CODEMP",codEmp);
            sql.setNamedParameter("CODFUNC",codFunc);
            
            JsonArray historico = new JsonArray();

            rs = sql.executeQuery();
            while(rs.next()){
            	JsonObject item = new JsonObject();
            	// formatDate is inherited, since it is not declared in this class, and it receives
            	// a null when REFERENCIA is null.
            	item.addProperty("REFERENCIA", formatDate(rs.getDate("REFERENCIA")));
            	item.addProperty("TIPSAL", rs.getString("TIPSAL"));
            	item.addProperty("SALBASE", rs.getBigDecimal("SALBASE"));
            	item.addProperty("SITSIND", rs.getString("SITSIND"));
            	item.addProperty("CODSIND", rs.getBigDecimal("CODSIND"));
            	item.addProperty("NOMESIND", rs.getString("NOMESIND"));
            	historico.add(item);
            }

			json = FolhaReturnObject.createSuccessReturnObject("historico", historico);
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("Falha ao recuperar histórico do funcionário", e);

			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			// JapeSession is closed before the statement and result set are released, which leaves
			// those two resources to be freed after the session has closed.
			ctx.setJsonResponse(json);
			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}
		}
	}


}
