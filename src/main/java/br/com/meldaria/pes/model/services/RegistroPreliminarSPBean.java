/*
 * Handles three requests, each of which reads its input from the ServiceContext JSON body.
 * gerarEvento passes event generation to a new background thread and returns at once.
 * buscarParametroCBO and getConfigGeracaoMatricula each open a Jape session and a JDBC session and
 * read one setting. Each then writes one boolean into the JSON response in its finally block,
 * after its connections are closed.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.folha.repository.FuncionariosRepository;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.helpers.EsocialHelper;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;

import javax.ejb.SessionBean;

public class RegistroPreliminarSPBean extends BaseSPBean implements SessionBean {
	private static final long serialVersionUID = 1875136087246410613L;

	/**
	 * Returns before the event is generated. The caller gets the same fixed string whatever
	 * happens in the worker, and any exception from EsocialHelper.gerarEvento is only printed,
	 * never reported back.
	 */
	public String gerarEvento(ServiceContext ctx) throws Exception {
		final JsonObject requestBody = ctx.getJsonRequestBody();
		// Read on the request thread and held in a final local, so the worker, which runs outside
		// this call, passes the ID of the requesting user.
		final BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
		Thread formulaCreator = new Thread(new Runnable() {
			public void run() {
				EsocialHelper eSocial = new EsocialHelper();
				BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
				// The reference date comes from TimeUtils.getMonthStart applied to the time the
				// worker runs, not the time the request arrived.
				Timestamp dtRef = TimeUtils.getMonthStart(TimeUtils.getNow());
				String chave = JsonUtils.getString(requestBody, "CHAVE");
				String evento = JsonUtils.getString(requestBody, "EVENTO");
				try {
					eSocial.gerarEvento(codEmp, dtRef, evento, chave, codUsu);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		formulaCreator.start();
		return "* * 31 2 *";
	}

	public void buscarParametroCBO(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		JsonObject result = new JsonObject();
		boolean isCargo = false;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CONFIG.INTEIRO AS IS_CARGO FROM TSIPAR CONFIG WHERE CHAVE = :CHAVE");
			sql.setNamedParameter("CHAVE", "FPUTILIZACBO");
			rs = sql.executeQuery();
			if (rs.next()) {
				BigDecimal inteiro = rs.getBigDecimal(1);
				if (inteiro != null) {
					// True only when the setting exists with a non-null INTEIRO equal to zero.
					// compareTo ignores scale, so 0 and 0.00 both give true, while 1, a null value
					// or a missing row leave it false.
					isCargo = BigDecimal.ZERO.compareTo(inteiro) == 0;
				}
			}
			// The flag goes into the XML body here and into the JSON response in the finally
			// block.
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "isCargo", isCargo);
		} catch (Exception e) {
			throw e;
		} finally {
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
			// Runs even when the query throws, so the response then holds whatever isCargo had
			// reached, which is false unless the comparison already ran.
			result.addProperty("isCargo", Boolean.valueOf(isCargo));
			ctx.setJsonResponse(result);
		}
	}

	public void getConfigGeracaoMatricula(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		boolean isGeracaoAutomatica = false;
		FuncionariosRepository repository = new FuncionariosRepository();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			// Without CODEMP the flag stays false and the repository is never queried.
			if (codEmp == null) {
				isGeracaoAutomatica = false;
			} else {
				// True only for the configuration values A or S. Any other value, including null,
				// gives false, so for example N gives false.
				isGeracaoAutomatica = Arrays.asList(new String[] { "A", "S" })
						.contains(repository.getConfigGeraMatricula(jdbc, codEmp));
			}
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(jdbc, hnd);
			result.addProperty("isGeracaoAutomatica", Boolean.valueOf(isGeracaoAutomatica));
			ctx.setJsonResponse(result);
		}
	}
}
