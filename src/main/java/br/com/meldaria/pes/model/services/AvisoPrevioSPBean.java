/*
 * Answers JSON service calls about one employee, identified by company and employee codes read
 * from the request body, using notice rows in TFPAVI and related tables. The first four methods
 * each open a Jape session and a JDBC session, bind both codes as named parameters to one native
 * query, and build a JSON reply from the result. Each sets that reply on the ServiceContext in a
 * finally block, then closes its resources; validaAvisoPrevio uses entity-facade lookups instead.
 * On failure, the first three wrap the error in a FolhaReturnObject and mark the inherited context
 * rollback-only when one is present, while getConfereSeTemCalculo only prints it.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;

import javax.ejb.FinderException;
import javax.ejb.SessionBean;

public class AvisoPrevioSPBean extends BaseSPBean implements SessionBean {

	/**
	 * Reads the admission date plus the two calculation-regime flags reached through the
	 * employee's union. Only the first matching row is read; when none matches, the success reply
	 * carries a null payload under the key dtadm.
	 */
	public void getDtAdm(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject resultJson = null;
		JsonObject result = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			String empresa = JsonUtils.getString(requestBody, "empresa");
			String funcionario = JsonUtils.getString(requestBody, "funcionario");
			
			String sSql = "";
			sSql = "SELECT FUN.DTADM, ";
			sSql += "REG.COMPLETAUMANO, ";
			sSql += "REG.USAAVISOANOTRAB ";
			sSql += "FROM TFPFUN FUN ";
			sSql += "INNER JOIN TFPSIN S ON S.CODSIND = FUN.CODSIND ";
			// These are inner joins, so an employee whose union, or whose union's CODPREF, has no
			// matching row drops out and gives the same empty result as an unknown employee.
			sSql += "INNER JOIN TFPREGCALC REG ON REG.CODREGCALC = S.CODPREF ";
			sSql += "WHERE FUN.CODFUNC = :CODFUNC AND FUN.CODEMP = :CODEMP";
			
			sql = new NativeSql(jdbc);
			sql.appendSql(sSql);
			sql.setNamedParameter("CODEMP", empresa);
			sql.setNamedParameter("CODFUNC", funcionario);
			
			res = sql.executeQuery();

			if (res.next()) {
				resultJson = new JsonObject();
				
				resultJson.addProperty("DTADM", res.getString("DTADM"));
				resultJson.addProperty("USAAVISOANOTRAB", res.getString("USAAVISOANOTRAB"));
				resultJson.addProperty("COMPLETAUMANO", res.getBigDecimal("COMPLETAUMANO"));
			}
			
			result = FolhaReturnObject.createSuccessReturnObject("dtadm", resultJson);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar data de admissão", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			// Set in finally so the reply built in either branch reaches the caller before any
			// cleanup runs.
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Returns the highest SEQUENCIA among the employee's notice rows, cancelled ones included,
	 * under the key sequencia.
	 */
	public void getSequencia(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject resultJson = null;
		JsonObject result = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			String empresa = JsonUtils.getString(requestBody, "empresa");
			String funcionario = JsonUtils.getString(requestBody, "funcionario");
			
			String sSql = "";
			sSql = "SELECT MAX(SEQUENCIA) AS SEQUENCIA ";
			sSql += "FROM TFPAVI ";
			sSql += "WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP";
			
			sql = new NativeSql(jdbc);
			sql.appendSql(sSql);
			sql.setNamedParameter("CODEMP", empresa);
			sql.setNamedParameter("CODFUNC", funcionario);
			
			res = sql.executeQuery();

			// MAX without GROUP BY yields exactly one row, so this loop runs once. With no notice
			// rows that value is SQL NULL, getBigDecimal returns null and Gson stores SEQUENCIA as
			// JSON null; for example, sequences 1 and 2 give 2, and no sequences give null.
			while (res.next()) {
				resultJson = new JsonObject();
				resultJson.addProperty("SEQUENCIA", res.getBigDecimal("SEQUENCIA"));
			}
			
			result = FolhaReturnObject.createSuccessReturnObject("sequencia", resultJson);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar sequencias do funcionário selecionado", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Collects the report fields from the employee's non-cancelled notice joined to its TPR
	 * record, with DTAVISO formatted as day/month/four-digit year, under the reply key info.
	 */
	public void getInfosGeracaoRelatorio(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject resultJson = null;
		JsonObject result = new JsonObject();
		SimpleDateFormat sdf =new SimpleDateFormat("dd/MM/yyyy");
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			String empresa = JsonUtils.getString(requestBody, "empresa");
			String funcionario = JsonUtils.getString(requestBody, "funcionario");
			
			String sSql = "";
			sSql = "SELECT FUN.CODFUNC, FUN.CODEMP, AVI.TIPAVISO, AVI.INICIATIVA , TPR.CODAFASTCAGED, AVI.DTAVISO, TPR.CODMOTDESLIGESOCIAL ";
			sSql += "FROM TFPFUN FUN ";
			sSql += "INNER JOIN TFPAVI AVI ON FUN.CODFUNC =  AVI.CODFUNC AND FUN.CODEMP = AVI.CODEMP ";
			sSql += "INNER JOIN TFPTPR TPR ON AVI.CODTPR = TPR.CODTPR ";
			// There is no ORDER BY, so when several non-cancelled notices exist, the row read
			// below is whichever the database returns first.
			sSql += "WHERE FUN.CODEMP = :CODEMP AND FUN.CODFUNC = :CODFUNC AND AVI.DTCANCEL IS NULL";
			
			sql = new NativeSql(jdbc);
			sql.appendSql(sSql);
			sql.setNamedParameter("CODEMP", empresa);
			sql.setNamedParameter("CODFUNC", funcionario);
			
			res = sql.executeQuery();

			if (res.next()) {
				resultJson = new JsonObject();
				
				resultJson.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
				resultJson.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
				resultJson.addProperty("TIPAVISO", res.getBigDecimal("TIPAVISO"));
				resultJson.addProperty("INICIATIVA", res.getString("INICIATIVA"));
				resultJson.addProperty("CODAFASTCAGED", res.getBigDecimal("CODAFASTCAGED"));
				resultJson.addProperty("DTAVISO", sdf.format(res.getTimestamp("DTAVISO")).toString());
				resultJson.addProperty("CODMOTDESLIGESOCIAL", res.getString("CODMOTDESLIGESOCIAL"));
			}
			
			result = FolhaReturnObject.createSuccessReturnObject("info", resultJson);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar as informações para geração do relatório", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Sets resultSeTemCalculo to true only when neither TFPBAS nor TFPBASTESTE has a row with
	 * TIPFOLHA 'R' for the employee; any count above zero, an empty result or an error gives
	 * false.
	 */
	public void getConfereSeTemCalculo(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		NativeSql sql = null;
		ResultSet rs = null;
		
		// Read before the try, so a failure here leaves the method without setting any reply.
		JsonObject requestBody = ctx.getJsonRequestBody();
		String empresa = JsonUtils.getString(requestBody, "empresa");
		String funcionario = JsonUtils.getString(requestBody, "funcionario");

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			StringBuilder sSql = new StringBuilder();
			sSql.append("SELECT SUM(VALOR) FROM (SELECT COUNT(1) AS VALOR FROM TFPBAS WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND TIPFOLHA = 'R' ");
			// UNION drops duplicate rows, but that cannot turn a nonzero sum into zero: counts 0
			// and 0 collapse to one 0 row and sum to 0, while 3 and 3 collapse to one 3 row and
			// still sum to 3, which is all the zero test below needs.
			sSql.append("UNION ");
			sSql.append("SELECT COUNT(1) AS VALOR FROM TFPBASTESTE WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND TIPFOLHA = 'R') COUNTS ");
			
			sql = new NativeSql(jdbc);
			sql.appendSql(sSql.toString());
			sql.setNamedParameter("CODEMP", empresa);
			sql.setNamedParameter("CODFUNC", funcionario);
			rs = sql.executeQuery();

			if (rs.next() && rs.getInt(1) == 0) {
				result.addProperty("resultSeTemCalculo", true);
			} else {
				result.addProperty("resultSeTemCalculo", false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result.addProperty("resultSeTemCalculo", false);
		} finally {
			ctx.setJsonResponse(result);
			// Guarded because rs is still null when the failure came before executeQuery; closing
			// then throws, and that is caught here.
			try {
				rs.close();
				rs = null;
			} catch (Exception e2) {
				rs = null;
			}
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Checks that the employee exists, maps the situation code to a status, then flags an open
	 * notice. Unlike the other methods it reads codEmp and codFunc and has no catch, so exceptions
	 * propagate after the partial reply is set.
	 */
	public void validaAvisoPrevio(ServiceContext ctx) throws Exception {

		JsonObject result = new JsonObject();
		SessionHandle hnd = null;
	
		try {
			hnd = JapeSession.open();
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		
			JsonObject requestBody = ctx.getJsonRequestBody();
			String codigoEmpresa = JsonUtils.getString(requestBody, "codEmp");
			String codigoFuncionario = JsonUtils.getString(requestBody, "codFunc");
			
			DynamicVO funcionarioVO = null;
			try {
				// The key order is company then employee; a FinderException is treated the same as
				// a missing record.
				funcionarioVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Funcionario", new Object[] {codigoEmpresa, codigoFuncionario});
			} catch(FinderException e) {
				funcionarioVO = null;
			}
			if(funcionarioVO == null) {
				// An unknown employee skips the notice check, so NAO_EXISTE is final.
				result.addProperty("statusFuncionario", "NAO_EXISTE");
			} else {
				String situacao = funcionarioVO.asString("SITUACAO");
				//Valida Situacao do Funcionario
				if(Arrays.asList("2", "3", "4", "5", "6", "9").contains(situacao)) {
					// Codes outside these three branches, such as 1 or 7, add neither situacao nor
					// a status, so an existing employee with no statusFuncionario has an unlisted
					// situation and no open notice.
					result.addProperty("situacao", situacao);
					result.addProperty("statusFuncionario", "AFASTADO");
				} else if("0".equals(situacao)) {
					result.addProperty("situacao", situacao);
					result.addProperty("statusFuncionario", "DEMITIDO");
				} else if("8".equals(situacao)) {
					result.addProperty("situacao", situacao);
					result.addProperty("statusFuncionario", "TRANSFERIDO");
				}
				//Valida Aviso Prévio
				Collection avisosPrevios = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("AvisoPrevio", "this.CODEMP = ? AND this.CODFUNC = ? AND this.DTCANCEL IS NULL", new Object[] {
						codigoEmpresa, codigoFuncionario }));
				// addProperty replaces an existing member, so an open notice overrides any status
				// set above: situacao 0 with one uncancelled notice yields situacao 0 and
				// statusFuncionario JA_POSSUI_AVISO.
				if(!avisosPrevios.isEmpty()) {
					result.addProperty("statusFuncionario", "JA_POSSUI_AVISO");
				}
			}
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}
	
}
