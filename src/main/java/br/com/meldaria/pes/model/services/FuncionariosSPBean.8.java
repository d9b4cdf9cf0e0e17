package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.util.FolhaExceptionUtil;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Service bean for intern data. Each service method writes its JSON response in a finally block,
 * so the client always gets either a success object or an exception object, and errors are not
 * rethrown.
 */
public class FuncionariosSPBean extends BaseSPBean implements SessionBean {

	protected SessionContext context;

	public void getFuncEstagiario(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject estagiario = new JsonObject();
		JsonArray result = new JsonArray();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal CODEMP = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal CODFUNC = JsonUtils.getBigDecimal(requestBody, "CODFUNC");

			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT * FROM TFPEST WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");

			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);

			res = sql.executeQuery();

			// Several TFPEST rows may match one CODEMP/CODFUNC pair. Each becomes its own array
			// element, and a pair with no rows returns an empty array inside a success object.
			while (res.next()) {
				JsonObject resultJson = new JsonObject();
				resultJson.addProperty("AREAATUACAO", res.getString("AREAATUACAO"));
				resultJson.addProperty("CEPAGTINTEG", res.getString("CEPAGTINTEG"));
				resultJson.addProperty("CEPINSTENS", res.getString("CEPINSTENS"));
				resultJson.addProperty("CNPJAGTINTEG", res.getString("CNPJAGTINTEG"));
				resultJson.addProperty("CNPJINSTENSINO", res.getString("CNPJINSTENSINO"));
				resultJson.addProperty("CODBAIAGTINTEG", res.getBigDecimal("CODBAIAGTINTEG"));
				resultJson.addProperty("CODBAIINSTENS", res.getBigDecimal("CODBAIINSTENS"));
				resultJson.addProperty("CODCIDAGTINTEG", res.getBigDecimal("CODCIDAGTINTEG"));
				resultJson.addProperty("CODCIDINSTENS", res.getBigDecimal("CODCIDINSTENS"));
				resultJson.addProperty("CODENDAGTINTEG", res.getBigDecimal("CODENDAGTINTEG"));
				resultJson.addProperty("CODENDINSTENS", res.getBigDecimal("CODENDINSTENS"));
				resultJson.addProperty("CPFSUPERVISOR", res.getString("CPFSUPERVISOR"));
				resultJson.addProperty("NATESTAGIO", res.getString("NATESTAGIO"));
				// DTPREVTERM and VLRBOLSA are read as strings, so the JSON carries the driver's
				// text form rather than a date or a number.
				resultJson.addProperty("DTPREVTERM", res.getString("DTPREVTERM"));
				resultJson.addProperty("NMRAZAOAGTINTEG", res.getString("NMRAZAOAGTINTEG"));
				resultJson.addProperty("NMRAZAOINSTENS", res.getString("NMRAZAOINSTENS"));
				resultJson.addProperty("NMSUPERVISOR", res.getString("NMSUPERVISOR"));
				resultJson.addProperty("NRAPOL", res.getString("NRAPOL"));
				resultJson.addProperty("NRLOGRADAGTINTEG", res.getString("NRLOGRADAGTINTEG"));
				resultJson.addProperty("NRLOGRADINSTENS", res.getString("NRLOGRADINSTENS"));
				resultJson.addProperty("NIVESTAGIO", res.getString("NIVESTAGIO"));
				resultJson.addProperty("VLRBOLSA", res.getString("VLRBOLSA"));

				result.add(resultJson);
			}

			estagiario = FolhaReturnObject.createSuccessReturnObject("estagiario", result);

		} catch (Exception e) {
			estagiario = FolhaReturnObject.createExceptionReturnObject("#N\u00e3o foi poss\u00edvel# carregar os dados do estagi\u00e1rio.", e);
			// context is never assigned in this class, so the rollback only happens if the
			// container or a subclass sets it.
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			// The response is set first so that a failure while closing resources below does not
			// leave the client without one.
			ctx.setJsonResponse(estagiario);
			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			// The result set is closed after its statement's resources are released. Any exception
			// from close escapes, because these methods declare throws Exception.
			if (res != null) {
				res.close();
				res = null;
			}
		}
	}

	public void confereEhEstagiario(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject result = new JsonObject();
		boolean estagiario = false;
		JsonObject resultJson = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal CODEMP = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal CODFUNC = JsonUtils.getBigDecimal(requestBody, "CODFUNC");

			sql = new NativeSql(jdbc);

			// The employee only counts as an intern when VINCULO is 2; any other link type returns
			// false.
			sql.appendSql("SELECT * FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND VINCULO = 2");

			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);

			res = sql.executeQuery();

			// Only whether a row exists matters. Whether the key matches zero rows or several, the
			// response is always a single boolean.
			if (res.next()) {
				estagiario = true;
				resultJson.addProperty("ehEstagiario", estagiario);
			} else {
				resultJson.addProperty("ehEstagiario", estagiario);
			}

			result = FolhaReturnObject.createSuccessReturnObject("estagiario", resultJson);

		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#N\u00e3o foi poss\u00edvel# verificar se o funcion\u00e1rio  estagi\u00e1rio.", e);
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
		}
	}

	public void confirmaAlteracaoEstagio(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject resultJson = new JsonObject();
		NativeSql sql = null;
		ResultSet res = null;
		String operacao = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();

			operacao = JsonUtils.getString(requestBody, "OPERACAO");
			BigDecimal CODEMP = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal CODFUNC = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			// DHALTER is always the server's current time, never a value from the request.
			Timestamp DHALTER = TimeUtils.getNow();

			JsonObject DADOS = JsonUtils.getJsonObject(requestBody, "DADOS");

			sql = new NativeSql(jdbc);

			String AREAATUACAO = JsonUtils.getString(DADOS, "AREAATUACAO");
			String CEPAGTINTEG = JsonUtils.getString(DADOS, "CEPAGTINTEG");
			String CEPINSTENS = JsonUtils.getString(DADOS, "CEPINSTENS");
			String CNPJAGTINTEG = JsonUtils.getString(DADOS, "CNPJAGTINTEG");
			String CNPJINSTENSINO = JsonUtils.getString(DADOS, "CNPJINSTENSINO");
			BigDecimal CODBAIINSTENS = JsonUtils.getBigDecimal(DADOS, "CODBAIINSTENS");
			BigDecimal CODBAIAGTINTEG = JsonUtils.getBigDecimal(DADOS, "CODBAIAGTINTEG");
			BigDecimal CODCIDAGTINTEG = JsonUtils.getBigDecimal(DADOS, "CODCIDAGTINTEG");
			BigDecimal CODCIDINSTENS = JsonUtils.getBigDecimal(DADOS, "CODCIDINSTENS");
			BigDecimal CODENDAGTINTEG = JsonUtils.getBigDecimal(DADOS, "CODENDAGTINTEG");
			BigDecimal CODENDINSTENS = JsonUtils.getBigDecimal(DADOS, "CODENDINSTENS");
			String CPFSUPERVISOR = JsonUtils.getString(DADOS, "CPFSUPERVISOR");
			String DTPREVTERM = JsonUtils.getString(DADOS, "DTPREVTERM");
			String NATESTAGIO = JsonUtils.getString(DADOS, "NATESTAGIO");
			String NIVESTAGIO = JsonUtils.getString(DADOS, "NIVESTAGIO");
			String NMRAZAOAGTINTEG = JsonUtils.getString(DADOS, "NMRAZAOAGTINTEG");
			String NMRAZAOINSTENS = JsonUtils.getString(DADOS, "NMRAZAOINSTENS");
			String NMSUPERVISOR = JsonUtils.getString(DADOS, "NMSUPERVISOR");
			String NRAPOL = JsonUtils.getString(DADOS, "NRAPOL");
			String NRLOGRADAGTINTEG = JsonUtils.getString(DADOS, "NRLOGRADAGTINTEG");
			String NRLOGRADINSTENS = JsonUtils.getString(DADOS, "NRLOGRADINSTENS");
			String VLRBOLSA = JsonUtils.getString(DADOS, "VLRBOLSA");

			sql.setNamedParameter("AREAATUACAO", AREAATUACAO);
			sql.setNamedParameter("CEPAGTINTEG", CEPAGTINTEG);
			sql.setNamedParameter("CEPINSTENS", CEPINSTENS);
			sql.setNamedParameter("CNPJAGTINTEG", CNPJAGTINTEG);
			sql.setNamedParameter("CNPJINSTENSINO", CNPJINSTENSINO);
			sql.setNamedParameter("CODBAIINSTENS", CODBAIINSTENS);
			sql.setNamedParameter("CODBAIAGTINTEG", CODBAIAGTINTEG);
			sql.setNamedParameter("CODCIDAGTINTEG", CODCIDAGTINTEG);
			sql.setNamedParameter("CODCIDINSTENS", CODCIDINSTENS);
			sql.setNamedParameter("CODENDAGTINTEG", CODENDAGTINTEG);
			sql.setNamedParameter("CODENDINSTENS", CODENDINSTENS);
			sql.setNamedParameter("CPFSUPERVISOR", CPFSUPERVISOR);
			sql.setNamedParameter("DTPREVTERM", DTPREVTERM);
			sql.setNamedParameter("NATESTAGIO", NATESTAGIO);
			sql.setNamedParameter("NIVESTAGIO", NIVESTAGIO);
			sql.setNamedParameter("NMRAZAOAGTINTEG", NMRAZAOAGTINTEG);
			sql.setNamedParameter("NMRAZAOINSTENS", NMRAZAOINSTENS);
			sql.setNamedParameter("NMSUPERVISOR", NMSUPERVISOR);
			sql.setNamedParameter("NRAPOL", NRAPOL);
			sql.setNamedParameter("NRLOGRADAGTINTEG", NRLOGRADAGTINTEG);
			sql.setNamedParameter("NRLOGRADINSTENS", NRLOGRADINSTENS);
			sql.setNamedParameter("VLRBOLSA", VLRBOLSA);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("DHALTER", DHALTER);

			// The named parameters are bound before the buffer is reset. This only works if
			// resetSqlBuf clears the SQL text and keeps the bound values; the INSERT or UPDATE
			// text added below then picks them up by name.
			sql.resetSqlBuf();

			// If OPERACAO is neither "adicao" nor "edicao", the buffer stays empty and
			// executeUpdate runs with no statement text. Whatever that call does with empty SQL
			// decides the outcome.
			if ("adicao".equals(operacao)) {
				sql.appendSql("INSERT INTO TFPEST (AREAATUACAO, CEPAGTINTEG, CEPINSTENS, CNPJAGTINTEG, CNPJINSTENSINO, CODBAIINSTENS, CODBAIAGTINTEG, ");
				sql.appendSql("CODCIDAGTINTEG, CODCIDINSTENS, CODENDAGTINTEG, CODENDINSTENS, CPFSUPERVISOR, DTPREVTERM, NATESTAGIO, NIVESTAGIO, NMRAZAOAGTINTEG, NMRAZAOINSTENS, NMSUPERVISOR, ");
				sql.appendSql("NRAPOL, NRLOGRADAGTINTEG, NRLOGRADINSTENS, VLRBOLSA, CODEMP, CODFUNC, DHALTER)");
				sql.appendSql("VALUES (:AREAATUACAO, :CEPAGTINTEG, :CEPINSTENS, :CNPJAGTINTEG, :CNPJINSTENSINO, :CODBAIINSTENS, :CODBAIAGTINTEG, ");
				sql.appendSql(
						":CODCIDAGTINTEG, :CODCIDINSTENS, :CODENDAGTINTEG, :CODENDINSTENS, :CPFSUPERVISOR, :DTPREVTERM, :NATESTAGIO, :NIVESTAGIO, :NMRAZAOAGTINTEG, :NMRAZAOINSTENS, :NMSUPERVISOR, ");
				sql.appendSql(
						":NRAPOL, :NRLOGRADAGTINTEG, :NRLOGRADINSTENS, :VLRBOLSA, :CODEMP, :CODFUNC, :DHALTER)");
			} else if ("edicao".equals(operacao)) {
				sql.appendSql("UPDATE TFPEST ");
				sql.appendSql(
						"SET AREAATUACAO= :AREAATUACAO, CEPAGTINTEG = :CEPAGTINTEG, CEPINSTENS = :CEPINSTENS, CNPJAGTINTEG = :CNPJAGTINTEG, CNPJINSTENSINO = :CNPJINSTENSINO, CODBAIINSTENS = :CODBAIINSTENS, CODBAIAGTINTEG = :CODBAIAGTINTEG, ");
				sql.appendSql(
						"CODCIDAGTINTEG = :CODCIDAGTINTEG, CODCIDINSTENS = :CODCIDINSTENS, CODENDAGTINTEG = :CODENDAGTINTEG, CODENDINSTENS = :CODENDINSTENS, ");
				sql.appendSql(
						"CPFSUPERVISOR = :CPFSUPERVISOR, DTPREVTERM =  :DTPREVTERM, NATESTAGIO = :NATESTAGIO, NIVESTAGIO = :NIVESTAGIO, NMRAZAOAGTINTEG = :NMRAZAOAGTINTEG, NMRAZAOINSTENS = :NMRAZAOINSTENS, NMSUPERVISOR = :NMSUPERVISOR, ");
				sql.appendSql(
						"NRAPOL = :NRAPOL, NRLOGRADAGTINTEG = :NRLOGRADAGTINTEG, NRLOGRADINSTENS = :NRLOGRADINSTENS, VLRBOLSA = :VLRBOLSA, CODEMP = :CODEMP, CODFUNC = :CODFUNC, DHALTER = :DHALTER ");
				// CODEMP and CODFUNC are both the key in the WHERE clause and values in the SET
				// list, so every row for that pair is rewritten with the same values.
				sql.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			}
			sql.executeUpdate();

			resultJson = FolhaReturnObject.createSuccessReturnObject();

		} catch (Exception e) {
			// For an unrecognized OPERACAO, resultJson is never reassigned here, so the response
			// is the object built at the start or the success object built before the failure. It
			// is not an error object.
			if ("adicao".equals(operacao)) {
				resultJson = FolhaReturnObject.createExceptionReturnObject("#Erro# ao salvar novos dados para estagi\u00e1rio.", e);
			} else if ("edicao".equals(operacao)) {
				resultJson = FolhaReturnObject.createExceptionReturnObject("#Erro# ao alterar dados do estagi\u00e1rio.", e);
			}
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(resultJson);
			JapeSession.close(hnd);
			// jdbc is only assigned after JapeSession.open and getDWFFacade succeed. If either
			// throws, jdbc is still null, and this call throws from the finally block after the
			// response has already been set.
			jdbc.closeSession();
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
	 * Removes the Funcionario entity by its composite key, in the order CODEMP then CODFUNC, both
	 * read from the nested "funcionario" object.
	 */
	public void excluirFuncionario(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject funcionario = JsonUtils.getJsonObject(requestBody, "funcionario");
			BigDecimal codEmp = JsonUtils.getBigDecimal(funcionario, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(funcionario, "CODFUNC");

			dwfFacade.removeEntity("Funcionario", new Object[] { codEmp, codFunc });

			result = FolhaReturnObject.createSuccessReturnObject();
		} catch (Exception e) {

			// When the error chain holds a validation exception, its own message goes to the
			// client without the raw exception; any other error gets the generic message with the
			// exception attached.
			if (FolhaExceptionUtil.hasValidacaoPessoalException(e)) {
				result = FolhaReturnObject.createExceptionReturnObject(FolhaExceptionUtil.getValidacaoPessoalMessage(e));
			} else {
				result = FolhaReturnObject.createExceptionReturnObject("Opera\u00e7\u00e3o indevida. N\u00e3o foi poss\u00edvel excluir o funcion\u00e1rio", e);
			}

			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}

	// Verifica se ja existe um registro com o tipo de tabela
	public boolean existeRegTFPTTB(JdbcWrapper jdbc, String tipoTab) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		Boolean result = false;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT COUNT(1) FROM TFPTTB WHERE TIPOTAB= :TIPOTAB ");
			sql.setNamedParameter("TIPOTAB", tipoTab);
			res = sql.executeQuery();
			if (res.next()) {
				if (res.getInt(1) > 0) {
					result = true;
				}
			}
			return result;
		} catch (Exception e) {
			// The exception is rethrown unchanged, so callers see the original failure after the
			// finally block has run.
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

	// Verifica se ja existem registros tfpafdt
	public boolean getFuncTemPontos(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		Boolean result = false;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT COUNT(1) FROM TFPAFDT WHERE CODEMP= :CODEMP AND CODFUNC= :CODFUNC ");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			res = sql.executeQuery();
			if (res.next()) {
				if (res.getInt(1) > 0) {
					result = true;
				}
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

	// Verifica se ja existem registros tfpponfechamento
	public boolean getFuncTemPontosFechamento(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		Boolean result = false;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT COUNT(1) FROM TFPPONFECHAMENTO WHERE CODEMP= :CODEMP AND CODFUNC= :CODFUNC ");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			res = sql.executeQuery();
			if (res.next()) {
				if (res.getInt(1) > 0) {
					result = true;
				}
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
}
