/*
 * Links a Telegram account to an employee in two steps exposed as JSON services. First,
 * registraFuncionario validates a Portal RH session and stores the caller's phone on TFPLRH with a
 * fresh ULTALTERACAO stamp. Later, registraTelegramId finds the active employee by that phone and
 * writes the Telegram id to TFPFUN. The second call only succeeds when the matching TFPLRH row was
 * stamped at most five minutes earlier, so the first call must come shortly before it. Both
 * methods open a Jape session and a JDBC session, hand their result to the service context in
 * finally, and mark the transaction rollback-only on error.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHRequisicaoInvalidaException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoExpiradaException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoInvalidaException;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

import javax.ejb.SessionBean;

public class TelegramSPBean extends BaseSPBean implements SessionBean {

	/**
	 * Expects a JSON body with id, phone and name; name is passed to findByPhone, but its query
	 * never uses it. The reply is a message/isError object from telegramResponse, or an exception
	 * return object when the lookup or the update throws.
	 */
	public void registraTelegramId(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();

			/* Pega o id do telegram! */
			int telegram_id = JsonUtils.getInt(requestBody, "id");
			String phone = JsonUtils.getString(requestBody, "phone");
			String name = JsonUtils.getString(requestBody, "name");

			EmployeePks func = findByPhone(jdbc, phone, name);
			if(func == null) {
				result = telegramErrorResponse("Nenhum funcionário encontrado com este número de celular");
				// Returning here still runs finally, so the error object just assigned is what
				// gets sent as the response.
				return;
			}

			if(!setTelegramId(jdbc, telegram_id, func)) {
				result = telegramErrorResponse("Não foi possível atualizar o resgistro desse funcinário");
				return;
			}

			result = telegramResponse("Parabéns sua configuração foi realizada com sucesso!", false);


		}  catch (Exception e) {

			// Also receives the five-minute expiry raised by findByPhone; marking rollback keeps a
			// TELEGRAMID update from this call from being committed.
			result = FolhaReturnObject.createExceptionReturnObject("Não foi possível registrar o Telegram no Meldaria-W", e);
			if (context != null) {
				context.setRollbackOnly();
			}

		} finally {
			ctx.setJsonResponse(result);
			/* Fecha a sessão do banco, se estiver aberta. */
			if (jdbc != null) {
				jdbc.closeSession();
			}
			/* Fecha a sessão do Jape. */
			JapeSession.close(hnd);
		}
	}

	/**
	 * Requires a sessao object with token and usuario, plus codEmp, codFunc and phone. On success,
	 * result is never reassigned, so the response is the empty JsonObject created below.
	 */
	public void registraFuncionario(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {

			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();

			JsonObject sessao = null;

			/* Sessão Portal RH. */
			if (requestBody.get("sessao").isJsonNull()) {
				throw SKError.registry(TSLevel.ERROR, "PES_E01427",
						new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}

			sessao = requestBody.getAsJsonObject("sessao");
			String token = JsonUtils.getString(sessao, "token");
			String usuario = JsonUtils.getString(sessao, "usuario");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			String phone = JsonUtils.getString(requestBody, "phone");

			/* Verifica a sessão do Portal RH. */
			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

			// Passes the session's usuario value as the CPF key and restamps ULTALTERACAO, which
			// opens the five-minute window that findByPhone checks.
			setCelularFunc(jdbc, phone, usuario);

		} catch (PortalRHSessaoExpiradaException pe) {
			result = FolhaReturnObject.createExceptionReturnObject(pe.getMessage(), pe);
			if (context != null) {
				context.setRollbackOnly();
			}
		} catch (PortalRHSessaoInvalidaException pe) {
			result = FolhaReturnObject.createExceptionReturnObject(pe.getMessage(), pe);
			if (context != null) {
				context.setRollbackOnly();
			}
		} catch(PortalRHRequisicaoInvalidaException pe) {
			result = FolhaReturnObject.createExceptionReturnObject(pe.getMessage(), pe);
			if (context != null) {
				context.setRollbackOnly();
			}
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}

		} finally {
			/* Fecha a sessão do banco, se estiver aberta. */
			if (jdbc != null) {
				jdbc.closeSession();
			}

			/* Fecha a sessão do Jape, se estiver aberta. */
			if (hnd != null) {
				JapeSession.close(hnd);
			}

			ctx.setJsonResponse(result);
		}
	}

	/* Procura um empregado com este celular. */
	private EmployeePks findByPhone(JdbcWrapper jdbc, String phone, String name) throws Exception {

		ResultSet res = null;
		NativeSql sql = null;

		try {

			String shortPhone = null;
			String phoneWithZeroStart = "0";

			/* Garante que o número está no formato adequado para busca. */
			phone = phone.replace("+", "");

			// Example: +5511987654321 becomes 5511987654321, which has 13 characters, so
			// shortPhone is 11987654321 and phoneWithZeroStart is 011987654321. Any other length
			// leaves shortPhone null, and only the exact PHONE match is tried.
			if (phone.length() == 13) {
				shortPhone = phone.substring(2); // Remove DDI
				phoneWithZeroStart += shortPhone;
			}

			sql = new NativeSql(jdbc);
			// The join is on CPF, so one TFPLRH phone reaches every TFPFUN row sharing that CPF
			// that passes the SITUACAO and VINCULO filters.
			sql.appendSql("SELECT RH.ULTALTERACAO, FUN.CODEMP, FUN.CODFUNC FROM TFPLRH RH INNER JOIN TFPFUN FUN ON RH.CPF=FUN.CPF ");
			sql.appendSql("WHERE FUN.SITUACAO=1 AND FUN.VINCULO<>99 ");

			// Each comparison strips only one kind of character from the stored CELULAR (spaces,
			// hyphens, or parentheses), so a stored value mixing two kinds matches none of the
			// short forms.
			if (shortPhone != null) {
				sql.appendSql("AND (REPLACE(RH.CELULAR, ' ', '')=:PHONE ");
				sql.appendSql("OR REPLACE(RH.CELULAR, ' ', '')=:SHORTPHONE ");
				sql.appendSql("OR REPLACE(RH.CELULAR, ' ', '')=:SHORTPHONEZEROSTART ");
				sql.appendSql("OR REPLACE(RH.CELULAR, '-', '')=:SHORTPHONE ");
				sql.appendSql("OR REPLACE(REPLACE(RH.CELULAR, '(', ''), ')', '') =:SHORTPHONE )");
			} else {
				sql.appendSql("AND REPLACE(RH.CELULAR, ' ', '')=:PHONE ");
			}

			// All three parameters are bound on both branches, although the else query references
			// only PHONE.
			sql.setNamedParameter("PHONE", phone);
			sql.setNamedParameter("SHORTPHONE", shortPhone);
			sql.setNamedParameter("SHORTPHONEZEROSTART", phoneWithZeroStart);

			res = sql.executeQuery();
			// Only the first row is read; with several matching employees, which one is used
			// depends on the database's row order, since there is no ORDER BY.
			if (!res.next()) {
				/* Nenhum registro encontrato com este numero. */
				return null;
			}

			long diff = TimeUtils.getDifferenceInMinutes(TimeUtils.getNow(), res.getTimestamp("ULTALTERACAO"));
			// ULTALTERACAO is written by setCelularFunc. A stamp six minutes old gives a
			// difference above 5, so the link is rejected with PES_E01428 and the user must repeat
			// the Portal RH step.
			if (diff > 5) {
				throw SKError.registry(TSLevel.ERROR, "PES_E01428", new Exception(
						"Você precisa acessar seu PortalRH para liberar o cadastro via Telegram, seguindo as instruções que estão lá no menu <b>Dados Cadastrais</b>"));
			}

			EmployeePks result = new EmployeePks();
			result.codemp = res.getBigDecimal("CODEMP");
			result.codfunc = res.getBigDecimal("CODFUNC");
			return result;

		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (res != null) {
				try {
					res.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				res = null;
			}

		}

	}

	/* Atualiza o ID do telegram para o empregado! */
	private boolean setTelegramId(JdbcWrapper jdbc, int telegram_id, EmployeePks func) throws Exception {

		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			// Uses the composite key found by findByPhone; the boolean from executeUpdate decides
			// between the success reply and the error reply in registraTelegramId.
			sql.appendSql("UPDATE TFPFUN SET TELEGRAMID=:ID WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC");
			sql.setNamedParameter("ID", telegram_id);
			sql.setNamedParameter("CODEMP", func.codemp);
			sql.setNamedParameter("CODFUNC", func.codfunc);
			return sql.executeUpdate();

		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}


	private JsonObject telegramErrorResponse(String message) {
		return telegramResponse(message, true);
	}

	/**
	 * Shape of every non-exception reply from registraTelegramId: the message text plus the
	 * isError flag.
	 */
	private JsonObject telegramResponse(String message, boolean isError) {
		JsonObject json = new JsonObject();
		json.addProperty("message", message);
		json.addProperty("isError", isError);
		return json;
	}


	/* Seta o celular no TFPLRH para o funcionario! */
	private void setCelularFunc(JdbcWrapper jdbc, String celular, String cpf) throws Exception {

		NativeSql sql = null;

		try {

			sql = new NativeSql(jdbc);
			// Updates every TFPLRH row with that CPF. Stamping ULTALTERACAO with the current time
			// is what lets findByPhone accept the phone within the next five minutes.
			sql.appendSql("UPDATE TFPLRH SET CELULAR=:CELULAR, ULTALTERACAO=:ULTALTERACAO WHERE CPF=:CPF");
			sql.setNamedParameter("ULTALTERACAO", TimeUtils.getNow());
			sql.setNamedParameter("CELULAR", celular);
			sql.setNamedParameter("CPF", cpf);
			sql.executeUpdate();

		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}



	/** Chaves do funcionário (empresa e código). */
	private class EmployeePks {
		/**
		 * Filled from the first row found by findByPhone and used as the WHERE keys of the
		 * TELEGRAMID update.
		 */
		public BigDecimal codemp;
		public BigDecimal codfunc;
	}

}
