/*
 * Clears four columns on one TFPFUN row. updFuncionario first checks that CODEMP and CODFUNC are
 * present in the JSON body. It then runs one UPDATE that nulls CODTPR, DTQUITACAO and
 * DIASAVISOPREVIO and sets REMUNERAMESANT to 0. Failures do not propagate: they become a failure
 * return object in the JSON response, and when a bean context exists the transaction is marked for
 * rollback.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;

import javax.ejb.SessionBean;

public class ReintegracaoFuncionarioSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	public void updFuncionario(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		JsonObject result = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			// Only the presence of each key is checked. Both errors are registered through SKError
			// and then caught below, so the caller sees them as the generic failure response, not
			// as thrown exceptions.
			if (!requestBody.has("CODEMP"))
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01250", new Exception("Empresa não informada."));
			if (!requestBody.has("CODFUNC"))
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01251", new Exception("Funcionário não informado."));
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TFPFUN");
			sql.appendSql(" SET CODTPR = NULL, DTQUITACAO = NULL, DIASAVISOPREVIO = NULL, REMUNERAMESANT = 0");
			// Both keys must match, so at most the one employee with this company and employee
			// code changes. An unknown pair updates zero rows and still reports success, because
			// the update count is not checked.
			sql.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.executeUpdate();
			result = FolhaReturnObject.createSuccessReturnObject();
		} catch (Exception e) {
			e.printStackTrace();
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao atualizar dados do funcionário.", e);
			// Marking rollback stops the update from committing even though the exception is
			// swallowed here.
			if (this.context != null)
				this.context.setRollbackOnly();
		} finally {
			// The response is set before any cleanup, so it is already in place if releasing
			// resources below throws.
			ctx.setJsonResponse(result);
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			// The JDBC session opened through JdbcWrapperFolha is closed here, then the Jape
			// session.
			if (jdbc != null)
				JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

}
