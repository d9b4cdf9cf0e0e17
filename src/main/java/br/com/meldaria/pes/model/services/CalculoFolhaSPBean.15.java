package br.com.meldaria.pes.model.services;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.Payroll;
import br.com.meldaria.pes.model.folha.domain.AvisoPrevio;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import javax.ejb.SessionBean;

public class CalculoFolhaSPBean extends BaseSPBean implements SessionBean {

	public void saveHonorarioAutonomo(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		NativeSql sql = null;

		// try to save
		String query = "INSERT INTO TFPMOV(REFERENCIA,CODEMP,CODFUNC,TIPMOV,CODEVENTO,SEQUENCIA, " + "UNIDADE,INDICE,VLRMOV,TIPEVENTO,DTALTER,CODUSU,OBS) " + "VALUES(:REFERENCIA,:CODEMP,:CODFUNC,:TIPMOV,:CODEVENTO,:SEQUENCIA, " + ":UNIDADE,:INDICE,:VLRMOV,:TIPEVENTO,:DTALTER,:CODUSU,:OBS)";

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			// pega a conexao com o banco de dados
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
			BigDecimal codEvento = JsonUtils.getBigDecimal(requestBody, "CODEVENTO");
			BigDecimal sequencia = JsonUtils.getBigDecimal(requestBody, "SEQUENCIA");
			String unidade = JsonUtils.getString(requestBody, "UNIDADE");
			Integer tipEvento = JsonUtils.getInt(requestBody, "TIPEVENTO");

			// When the caller sends no SEQUENCIA, the next free value is taken among rows with the
			// same company, employee, reference and event, so several entries of one event can
			// coexist in a month. Two concurrent saves can read the same value before either
			// inserts.
			if (sequencia == null) {
				String where = "CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA AND CODEVENTO=:CODEVENTO";
				Map<String, Object> wParams = new HashMap<>();
				wParams.put("CODEMP", codEmp);
				wParams.put("CODFUNC", codFunc);
				wParams.put("REFERENCIA", referencia);
				wParams.put("CODEVENTO", codEvento);
				sequencia = FolhaUtils.getNewId(jdbc, "TFPMOV", "SEQUENCIA", where, wParams, BigDecimal.ZERO);
			}

			// VALOR is required here: a missing or null VALOR makes getBigDecimal return null and
			// the call fails, which is reported through the exception return object. The
			// conversion to float can lose decimal digits of the amount.
			float valor = JsonUtils.getBigDecimal(requestBody, "VALOR").floatValue();

			// -99 indica que o indice nao foi informado
			float indice = -99;
			if (requestBody.has("INDICE") && requestBody.get("INDICE").isJsonNull() == false) {
				indice = JsonUtils.getBigDecimal(requestBody, "INDICE").floatValue();
			}

			String obs = "";
			if (requestBody.has("OBS") && requestBody.get("OBS").isJsonNull() == false) {
				obs = JsonUtils.getString(requestBody, "OBS");
			}

			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("REFERENCIA", referencia);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			// TIPMOV is always "M" for these rows; update and delete filter on the same value, so
			// they only touch rows created by this kind of entry.
			sql.setNamedParameter("TIPMOV", "M");
			sql.setNamedParameter("CODEVENTO", codEvento);
			sql.setNamedParameter("SEQUENCIA", sequencia);
			sql.setNamedParameter("UNIDADE", unidade);
			// The -99 sentinel stands for "INDICE absent or JSON null" and is stored as SQL NULL,
			// so a real index of exactly -99 cannot be saved and would also be written as NULL.
			sql.setNamedParameter("INDICE",indice == -99 ? null : indice);
			sql.setNamedParameter("VLRMOV", valor);
			sql.setNamedParameter("TIPEVENTO", tipEvento);
			sql.setNamedParameter("DTALTER", TimeUtils.getNow());
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			sql.setNamedParameter("OBS", obs);
			sql.executeUpdate();

			// The generated SEQUENCIA is echoed back so the client can later update or delete this
			// exact row, whose key includes it.
			requestBody.addProperty("SEQUENCIA", sequencia);
			// TELA_NAME is dropped from the echoed body before it is returned as the "honorario"
			// payload.
			requestBody.remove("TELA_NAME");
			result = FolhaReturnObject.createSuccessReturnObject("honorario", requestBody);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Falha ao cadastrar dados no honor\u00e1rio: ", e);
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}

	public void updateHonorarioAutonomo(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		NativeSql sql = null;

		// The key in the WHERE clause matches the insert's columns, so an update with a wrong
		// SEQUENCIA silently affects no rows. Only VLRMOV, INDICE and OBS change; the extra
		// parameters bound below have no placeholder in this statement.
		String query = "UPDATE TFPMOV SET VLRMOV=:VLRMOV, INDICE=:INDICE, OBS=:OBS" + " WHERE REFERENCIA = :REFERENCIA AND CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND TIPMOV = :TIPMOV AND CODEVENTO = :CODEVENTO AND SEQUENCIA = :SEQUENCIA";

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			// pega a conexao com o banco de dados
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
			BigDecimal codEvento = JsonUtils.getBigDecimal(requestBody, "CODEVENTO");
			BigDecimal sequencia = JsonUtils.getBigDecimal(requestBody, "SEQUENCIA");
			String unidade = JsonUtils.getString(requestBody, "UNIDADE");
			Integer tipEvento = JsonUtils.getInt(requestBody, "TIPEVENTO");

			float valor = JsonUtils.getBigDecimal(requestBody, "VALOR").floatValue();

			// -99 indica que o indice nao foi informado
			float indice = -99;
			if (requestBody.has("INDICE") && requestBody.get("INDICE").isJsonNull() == false) {
				indice = JsonUtils.getBigDecimal(requestBody, "INDICE").floatValue();
			}

			String obs = "";
			if (requestBody.has("OBS") && requestBody.get("OBS").isJsonNull() == false) {
				obs = JsonUtils.getString(requestBody, "OBS");
			}

			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("REFERENCIA", referencia);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("TIPMOV", "M");
			sql.setNamedParameter("CODEVENTO", codEvento);
			sql.setNamedParameter("SEQUENCIA", sequencia);
			sql.setNamedParameter("UNIDADE", unidade);
			sql.setNamedParameter("INDICE", indice == -99 ? null : indice);
			sql.setNamedParameter("VLRMOV", valor);
			sql.setNamedParameter("TIPEVENTO", tipEvento);
			sql.setNamedParameter("DTALTER", TimeUtils.getNow());
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			sql.setNamedParameter("OBS", obs);
			sql.executeUpdate();
		} catch (Exception e) {
			// On success result stays an empty JsonObject, so the caller gets an empty response
			// rather than a success object.
			result = FolhaReturnObject.createExceptionReturnObject("Falha ao atualizar dados do honor\u00e1rio: ", e);
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}

	public void deleteHonorario(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		NativeSql sql = null;

		String query = "DELETE FROM TFPMOV WHERE REFERENCIA = :REFERENCIA AND CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND TIPMOV = :TIPMOV AND CODEVENTO = :CODEVENTO AND SEQUENCIA = :SEQUENCIA";

		SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			// pega a conexao com o banco de dados
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
			BigDecimal codEvento = JsonUtils.getBigDecimal(requestBody, "CODEVENTO");
			BigDecimal sequencia = JsonUtils.getBigDecimal(requestBody, "SEQUENCIA");

			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", referencia);
			sql.setNamedParameter("TIPMOV", "M");
			sql.setNamedParameter("CODEVENTO", codEvento);
			sql.setNamedParameter("SEQUENCIA", sequencia);
			// A delete whose key matches nothing still reports success, because the affected row
			// count is not checked.
			sql.executeUpdate();

			result = FolhaReturnObject.createSuccessReturnObject();
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Falha ao excluir honor\u00e1rio: ", e);
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}

	}

	/**
	 * Filtro para conta contabil
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	public void filtroCODCTACTB(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject filtro = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			String tipContabil = JsonUtils.getString(requestBody, "TIPCONTABIL");
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
			sql = new NativeSql(jdbc);
			// Multiplying CODCTACTB by 1.0 makes both halves of the UNION yield the same numeric
			// type, so the union and the ORDER BY compare them consistently.
			sql.appendSql("SELECT DISTINCT SAL.CODCTACTB * 1.0 AS CODCTACTB ");
			sql.appendSql(",SUM(SAL.VLRBASE) AS VLRBASE ");
			sql.appendSql("FROM TFPCTB CTB, TFPSAL SAL ");
			sql.appendSql("WHERE SAL.REFERENCIA = :REFERENCIA ");
			sql.appendSql("AND ((CTB.CONTACREDITO = SAL.CODCTACTB) ");
			sql.appendSql("OR (CTB.CONTADEBITO = SAL.CODCTACTB)) ");
			sql.appendSql("AND CTB.TIPCONTABIL = :TIPCONTABIL ");
			sql.appendSql("AND CTB.FORMULAID IS NOT NULL ");
			sql.appendSql("GROUP BY SAL.CODCTACTB * 1.0 ");
			// UNION, not UNION ALL, so an account reached both through TFPCTB and through TFPCTF
			// appears only once in the filter.
			sql.appendSql("UNION ");
			sql.appendSql("SELECT DISTINCT SAL.CODCTACTB * 1.0 AS CODCTACTB ");
			sql.appendSql(",SUM(SAL.VLRBASE) AS VLRBASE ");
			sql.appendSql("FROM TFPCTF CTF, TFPSAL SAL, TFPCTB CTB ");
			sql.appendSql("WHERE SAL.REFERENCIA = :REFERENCIA ");
			sql.appendSql("AND ((CTF.CONTACREDITO = SAL.CODCTACTB) ");
			sql.appendSql("OR (CTF.CONTADEBITO = SAL.CODCTACTB)) ");
			sql.appendSql("AND CTF.TIPCONTABIL = :TIPCONTABIL ");
			sql.appendSql("AND SAL.TIPPROVISAO = CTF.TIPCONTABIL ");
			sql.appendSql("AND CTB.CODREGFIS = CTF.CODREGFIS ");
			sql.appendSql("AND CTB.SEQUENCIA = CTF.SEQUENCIA ");
			sql.appendSql("AND CTB.TIPCONTABIL = CTF.TIPCONTABIL ");
			sql.appendSql("AND CTB.CODGRUPOCTBZ = CTF.CODGRUPOCTBZ ");
			sql.appendSql("AND CTB.FORMULAID IS NOT NULL ");
			sql.appendSql("GROUP BY SAL.CODCTACTB * 1.0 ");
			sql.appendSql("ORDER BY 1 ");
			sql.setNamedParameter("TIPCONTABIL", tipContabil);
			sql.setNamedParameter("REFERENCIA", referencia);
			res = sql.executeQuery();

			StringBuilder contaContabil = new StringBuilder();
			while (res.next()) {
				if (contaContabil.length() > 0) {
					contaContabil.append(",");
				}
				// Account codes are joined unquoted, e.g. rows 101.0 and 205.0 give "AND
				// SAL.CODCTACTB IN (101.0,205.0)", a fragment meant to be appended to another
				// query on TFPSAL aliased SAL.
				contaContabil.append("" + res.getString("CODCTACTB") + "");
			}
			String filtroContabil = "";
			// With no accounts found the filter is an empty string, so the consuming query runs
			// without any account restriction instead of with an empty IN list.
			if (contaContabil.length() > 0) {
				filtroContabil = String.format("AND SAL.CODCTACTB IN (%s)", contaContabil.toString());
			}
			filtro = FolhaReturnObject.createSuccessReturnObject("filtroCTACTB", filtroContabil);
		} catch (Exception e) {
			filtro = FolhaReturnObject.createExceptionReturnObject("#Falha# ao buscar CODCTACTB", e);
			// Only here is the container transaction marked for rollback on failure; the other
			// services just return the error object.
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			// The response is set before the result set and session are closed, so a failure while
			// closing does not replace the already prepared response.
			ctx.setJsonResponse(filtro);
			if (res != null) {
				res.close();
				res = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Metodo para salvar aviso prévio em emplotes autonomos sem aviso previo
	 * cadastrado
	 * 
	 * @param payrolls
	 * @param origemParams
	 * @throws Exception
	 */
	private void salvaAvisoPrevioAut(ArrayList<Payroll> payrolls, JsonObject origemParams) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			// pega a conexao com o banco de dados
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			Iterator<Payroll> ite = payrolls.iterator();
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
			while (ite.hasNext()) {
				Payroll folha = ite.next();
				BigDecimal codEmp = folha.getCodEmp();
				BigDecimal codFunc = folha.getCodFunc();
				// Employees who already have an active notice, meaning one not cancelled by date
				// or reason, are skipped, so an existing notice is never overwritten for them.
				if (temAvisoPrevio(jdbc, codEmp, codFunc)) {
					continue;
				}
				// A sequenciaAvisoPrevio sent by the caller applies to every payroll in the list;
				// without one, each employee gets a fresh sequence within TFPAVI.
				BigDecimal sequencia = JsonUtils.getBigDecimal(origemParams, "sequenciaAvisoPrevio");
				AvisoPrevio aviso = null;
				if (sequencia == null) {
					String where = "CODEMP=:CODEMP AND CODFUNC=:CODFUNC";
					Map<String, Object> wParams = new HashMap<>();
					wParams.put("CODEMP", codEmp);
					wParams.put("CODFUNC", codFunc);

					sequencia = FolhaUtils.getNewId(jdbc, "TFPAVI", "SEQUENCIA", where, wParams);
					aviso = new AvisoPrevio(codEmp, codFunc, sequencia);
				} else {
					// With a given sequence, the record must already exist for this employee; if
					// findByPK finds none, the setters below fail and the whole batch is rethrown.
					aviso = AvisoPrevio.findByPK(jdbc, codEmp, codFunc, sequencia);
				}

				/**
				 * atualiza as datas e demais dados do aviso
				 */
				aviso.setDTAVISO(JsonUtils.getTimestamp(origemParams, "dataAvisoPrev"));
				aviso.setDTFIMAVISO(JsonUtils.getTimestamp(origemParams, "dataFimAtividades"));
				aviso.setDTNOTIFICACAO(JsonUtils.getTimestamp(origemParams, "dataRecebimentoAvisoDesligamento"));
				aviso.setDTQUITACAO(JsonUtils.getTimestamp(origemParams, "dataQuintacaoRescisao"));
				aviso.setDTHOMOLOGA(JsonUtils.getTimestamp(origemParams, "dataHomologacao"));
				aviso.setINICIATIVA(JsonUtils.getString(origemParams, "iniciativa"));
				aviso.setCODTPR(JsonUtils.getBigDecimal(origemParams, "tipoResc"));
				aviso.setTIPAVISO(JsonUtils.getBigDecimal(origemParams, "tipoAvisoPrev"));
				aviso.setDIASAVISO(JsonUtils.getBigDecimal(origemParams, "nDiasAvisoP"));
				aviso.setINDCUMPRPARC(JsonUtils.getBigDecimal(origemParams, "IndicCumprAVP"));

				// The user is replaced only when a current user exists and differs from, or is
				// absent on, the stored notice; a null current user keeps the stored value.
				if ((codUsu != null && aviso.getCODUSU() != null && codUsu.compareTo(aviso.getCODUSU()) != 0) || (codUsu != null && aviso.getCODUSU() == null)) {
					aviso.setCODUSU(codUsu);
				}

				aviso.setDTALTER(TimeUtils.getNow());
				// Each notice is saved as soon as it is built, so an exception on a later payroll
				// leaves earlier ones already written in this session.
				aviso.saveOrUpdate(jdbc);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Valida se o funcionario já possui aviso cadastrado
	 * 
	 * @param jdbc
	 * @param codEmp
	 * @param codFunc
	 * @return
	 * @throws Exception
	 */
	private boolean temAvisoPrevio(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			sql = new NativeSql(jdbc);
			sql = new NativeSql(jdbc);
			// Any one row is enough to answer yes, so the query asks for a constant and only the
			// first row is read.
			sql.appendSql("SELECT 1 FROM TFPAVI AVI WHERE AVI.CODEMP = :CODEMP AND AVI.CODFUNC = :CODFUNC AND AVI.DTCANCEL IS NULL AND AVI.MOTIVOCANCEL IS NULL ");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			rs = sql.executeQuery();
			if (rs.next()) {
				result = true;
			}
		} catch (Exception e) {
			// Errors are propagated to the caller unchanged, after the result set and statement
			// are released in the finally block.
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
		}
		return result;
	}
}
