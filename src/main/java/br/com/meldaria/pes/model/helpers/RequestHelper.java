/*
 * Manages TFPREQ request rows. Each row links an employee (CODEMP, CODFUNC) to an origin record
 * through ORIGEMTIPO and ORIGEMID. The class creates these rows with a computed initial status,
 * priority and deadline, and moves them through approval, rejection and cancellation. It also
 * answers permission and status-text questions and reads each origin table into JSON for display.
 * Most SQL runs through NativeSql on the JdbcWrapper passed to the constructor, but createRequest,
 * canRequest, atualizaReq and a few others take their own wrapper from the entity facade. Batch
 * routines create missing requests, rebuild missing TFPDPT timeline items and purge old finished
 * requests. A last group deletes or resets one employee's data across many tables.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.SolicitacaoFerias;
import br.com.meldaria.pes.model.folha.domain.QuemNotifica;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaTimeUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.model.AlteracaoTempCargaHorariaReq;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.requests.RequestCreator;
import br.com.meldaria.pes.model.requests.model.UserRequestTransfer;
import br.com.meldaria.pes.model.requests.providers.OracleRequestDatabaseProvider;
import br.com.meldaria.pes.model.requests.providers.RequestDatabaseProvider;
import br.com.meldaria.pes.model.requests.providers.SQLServerRequestDatabaseProvider;
import br.com.meldaria.pes.model.tables.DP.DPManager;
import br.com.meldaria.pes.model.tables.DP.TimelineItem;
import br.com.meldaria.pes.model.tables.notificacoes.NotificationManager;
import br.com.meldaria.pes.model.tables.processos.EmployeeType;
import br.com.meldaria.pes.model.tables.processos.Processo;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.ValidadorCpfCnpj;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An instance is bound for life to the JdbcWrapper given to its constructor. It never opens or
 * closes a session on that wrapper, so the caller owns that session. Methods that need an
 * independent session open one from EntityFacadeFactory and close it in their own finally block.
 */
public class RequestHelper {

	// Trecho SQL extra e seus parâmetros, anexados às consultas de requisições
	public static class RequestCriteria {
		/**
		 * The SQL text and its parameters are kept apart. haveRequest and getExistingRequestData
		 * append the text after their fixed WHERE clause and then bind each entry of params by
		 * name.
		 */
		private StringBuilder query = new StringBuilder();
		private HashMap<String, Object> params = new HashMap<>();

		/**
		 * Appends text exactly as given, with no separator. The fragment must carry its own
		 * spacing and inner conjunctions, because the callers insert only a single " AND " before
		 * the whole fragment.
		 */
		public void appendSql(String sql) {
			query.append(sql);
		}

		/**
		 * Stores the value by key in a HashMap, so setting the same key twice keeps only the later
		 * value.
		 */
		public void setNamedParameter(String key, Object value) {
			params.put(key, value);
		}

		/**
		 * Returns only the accumulated SQL text. The bound values are read by the callers straight
		 * from the params field.
		 */
		public String getQuery() {
			return query.toString();
		}
	}

	/**
	 * The instance's connection wrapper, used by every method that does not open its own session.
	 */
	private final JdbcWrapper jdbc;
	private final RequestDatabaseProvider requestDatabaseProvider;
	private final Gson gson;

	public RequestHelper(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
		// The provider is chosen once, from the engine the wrapper reports. SQL Server gets the
		// SQL Server implementation and any other engine gets the Oracle one. Only
		// getUsersByRequestData uses it.
		requestDatabaseProvider = (jdbc.isSQLServer() ? new SQLServerRequestDatabaseProvider(jdbc) : new OracleRequestDatabaseProvider(jdbc));
		// Used only to turn the user list into a JSON string in getUsersByRequestData.
		gson = new Gson();
	}

	/**
	 * Overload without attachments and with lancadoPortal false. When ignoraPermissoes is true,
	 * forecedStatus is the value written to STATUS instead of the computed one.
	 */
	public RequestData createRequest(RequestData data, BigDecimal codUsu, boolean ignoraPermissoes, int forecedStatus) throws Exception {
		return createRequest(data, null, codUsu, ignoraPermissoes, forecedStatus, false);
	}

	/**
	 * Default creation path. Permissions are enforced and the forced status is zero but unused, so
	 * STATUS comes from the settings and leadership checks inside the full overload.
	 */
	public RequestData createRequest(RequestData data, BigDecimal codUsu) throws Exception {
		return createRequest(data, null, codUsu, false, 0, false);
	}

	/**
	 * Retorna os CPFs de dependentes que já estão em uso por outro funcionário ou dependente.
	 */
	public static JsonArray verificaCPFDependente(JdbcWrapper jdbc, List<JsonObject> dpds, BigDecimal codEmp) throws Exception {
		// Checks each JSON entry on its own. A CPF of the wrong length or one the validator
		// rejects aborts the whole call with an exception. A CPF already used elsewhere only adds
		// an error object. The caller therefore gets either an exception or an array, which may be
		// empty, holding at most one error per entry.
		NativeSql sql;
		ResultSet rs;

		JsonArray result = new JsonArray();

		// Each entry is read for action, cpf and sequencia. The duplicate query also reads adicao,
		// which decides whether the entry's own sequence is excluded.
		for (final JsonObject json : dpds) {
			String actionType = JsonUtils.getString(json, "action");
			String cpf = JsonUtils.getString(json, "cpf");
			int sequencia = JsonUtils.getInt(json, "sequencia");

			if (cpf != null) {
				// Every non-digit is removed before the length test, so a masked CPF with dots and
				// a dash reduces to its 11 digits. Anything else, such as a 14-digit value, throws
				// CORE_E02527 here. A null cpf skips this block and is passed on to the validator
				// unchanged.
				cpf = cpf.replaceAll("[^0-9]", "");
				if (cpf.length() != 11) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02527", new Exception("Tamanho do CPF inválido!"));
				}
			}

			// A new validator is built per entry, with type number 1 and the cleaned digits. A
			// false isValid stops processing with CORE_E02528, before any database query runs for
			// that entry.
			ValidadorCpfCnpj validadorCpf = new ValidadorCpfCnpj();
			validadorCpf.setTypenumber(1);
			validadorCpf.setNumber(cpf);

			if (!validadorCpf.isValid()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02528", new Exception("CPF inválido"));
			}

			// Entries with any other action value pass the format checks above but are never
			// compared against existing records.
			if ("C".equals(actionType) || "U".equals(actionType)) { // verifica dependentes/colaboradores apenas na inclusão ou alteração de dependente
				sql = null;
				rs = null;
				sql = new NativeSql(jdbc);
				// The first branch finds employees whose own CPF matches. It emits NULL for
				// SEQUENCIA and NOMEDPD so its columns line up with the dependent branch, and
				// UNION then removes identical rows.
				sql.appendSql("SELECT FUN.CODEMP,\r\n");
				sql.appendSql("EMP.NOMEFANTASIA,\r\n");
				sql.appendSql("FUN.CODFUNC,\r\n");
				sql.appendSql("FUN.NOMEFUNC,\r\n");
				sql.appendSql("NULL AS SEQUENCIA,\r\n");
				sql.appendSql("NULL AS NOMEDPD\r\n");
				sql.appendSql("FROM TFPFUN FUN\r\n");
				sql.appendSql("LEFT JOIN TSIEMP EMP\r\n");
				sql.appendSql("ON FUN.CODEMP=EMP.CODEMP\r\n");
				sql.appendSql("WHERE CPF=:CPF\r\n");
				sql.appendSql("UNION\r\n");
				sql.appendSql("SELECT FUN.CODEMP,\r\n");
				sql.appendSql("EMP.NOMEFANTASIA,\r\n");
				sql.appendSql("FUN.CODFUNC,\r\n");
				sql.appendSql("FUN.NOMEFUNC,\r\n");
				sql.appendSql("DPD.SEQUENCIA,\r\n");
				sql.appendSql("DPD.NOMEDEPEND\r\n");
				sql.appendSql("FROM TFPDPD DPD\r\n");
				// Dependents are left-joined to their employee. A dependent whose employee fails
				// the SITUACAO filter still matches on CPF; its employee and company columns are
				// then null in the message.
				sql.appendSql("LEFT JOIN TFPFUN FUN\r\n");
				sql.appendSql("ON DPD.CODEMP=FUN.CODEMP\r\n");
				sql.appendSql("AND DPD.CODFUNC=FUN.CODFUNC\r\n");
				sql.appendSql("AND FUN.SITUACAO NOT IN(0,8)\r\n");
				sql.appendSql("LEFT JOIN TSIEMP EMP\r\n");
				sql.appendSql("ON FUN.CODEMP=EMP.CODEMP\r\n");
				sql.appendSql("WHERE DPD.CPF=:CPF\r\n");
				// When the entry is not an addition, its own SEQUENCIA is excluded, so an edited
				// dependent does not collide with itself. New entries compare against every row.
				// The filter is appended after the second UNION branch only. SEQUENCIA is bound in
				// both cases.
				if (!JsonUtils.getBoolean(json, "adicao")) {
					sql.appendSql("AND SEQUENCIA<>:SEQUENCIA");
				}

				sql.setNamedParameter("CPF", cpf);
				sql.setNamedParameter("SEQUENCIA", sequencia);
				rs = sql.executeQuery();

				// Only the first returned row is turned into a message per CPF. The *, #, @ and
				// </br> markers are the same display markup the status texts in this class use.
				if (rs.next()) {
					JsonObject erro = new JsonObject();

					BigDecimal codEmpDpd = rs.getBigDecimal("CODEMP");
					String nomeEmp = rs.getString("NOMEFANTASIA");
					BigDecimal codFuncDpd = rs.getBigDecimal("CODFUNC");
					String nomeFunc = rs.getString("NOMEFUNC");
					BigDecimal seq = rs.getBigDecimal("SEQUENCIA");
					String nomeDpd = rs.getString("NOMEDPD");

					String msg = "";

					// A non-null NOMEDPD means the row came from the dependent branch, so the
					// message names the dependent, its employee and company. Otherwise the CPF
					// belongs to an employee record.
					if (nomeDpd != null) {
						msg = "Já existe um cadastro de dependente(*" + seq + " - " + nomeDpd + "*) " + "utilizando o CPF: #" + cpf + "#</br>para o funcionário @" + codFuncDpd + " - " + nomeFunc + "@ da empresa @" + codEmpDpd + " - " + nomeEmp + "@.";
					} else {
						msg = "Já existe um cadastro de funcionário(*" + codFuncDpd + " - " + nomeFunc + "*) utilizando o CPF: #" + cpf + "#</br>" + "na empresa @" + codEmpDpd + " - " + nomeEmp + "@.";
					}

					erro.addProperty("cpf", cpf);
					erro.addProperty("msg", msg);
					result.add(erro);
				}

				closeStatements(sql, rs);
			}

		}

		return result;
	}

	/**
	 * Releases the statement first and then closes the result set. Either argument may be null.
	 * Assigning null to the parameters does not affect the caller's variables.
	 */
	private static void closeStatements(NativeSql sql, ResultSet res) throws SQLException {
		if (sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}

		if (res != null) {
			res.close();
			res = null;
		}
	}

	/**
	 * Cancels the employee's open requests of every origin type except F, newest first. For type V
	 * rows it also cancels the linked vacation solicitation through cancelarRequisicaoFerias. Any
	 * exception is rethrown after the finally block has released the resources.
	 */
	public void cancelaRequisicoesAbertas(BigDecimal codFun, BigDecimal codEmp) throws Exception {
		NativeSql sqlRequisicoes = null;
		ResultSet resRequisicoes = null;

		try {
			sqlRequisicoes = new NativeSql(jdbc);
			sqlRequisicoes.appendSql(" SELECT * FROM TFPREQ REQ ");
			// The filter STATUS <= 2 and not -2 returns statuses -1, 0, 1 and 2. Only 0 and 1 are
			// cancelled below; the other statuses are read only for the V check.
			sqlRequisicoes.appendSql(" WHERE REQ.ORIGEMTIPO <> 'F' AND REQ.CODFUNC=:CODFUNC AND REQ.CODEMP=:CODEMP AND REQ.STATUS <= 2 AND REQ.STATUS <> -2 ORDER BY DTCRIACAO DESC ");
			sqlRequisicoes.setNamedParameter("CODEMP", codEmp);
			sqlRequisicoes.setNamedParameter("CODFUNC", codFun);
			resRequisicoes = sqlRequisicoes.executeQuery();

			while (resRequisicoes.next()) {
				// Status -1 and 2 rows keep their TFPREQ status, yet a V row in either of those
				// states still reaches the vacation cancellation below.
				if (resRequisicoes.getInt("STATUS") == 0 || resRequisicoes.getInt("STATUS") == 1) {
					cancelarTFPREQ(resRequisicoes.getBigDecimal("ID"), codEmp, codFun);
				}

				// requisições de férias também cancelam a solicitação de origem
				if (resRequisicoes.getString("ORIGEMTIPO").equals("V")) {
					// ORIGEMID of a V request is passed as the TFPSFE ID. ORIGEMTIPO is compared
					// by calling equals on the column value.
					cancelarRequisicaoFerias(codEmp, codFun, resRequisicoes.getBigDecimal("ORIGEMID"));
				}
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			// If the query failed, the result set is null. The resulting exception from close is
			// swallowed, so the statement is still released after it.
			try {
				resRequisicoes.close();
				resRequisicoes = null;
			} catch (Exception closeEx) {
				resRequisicoes = null;
			}

			if (sqlRequisicoes != null) {
				NativeSql.releaseResources(sqlRequisicoes);
				sqlRequisicoes = null;
			}
		}
	}

	/**
	 * Reads the TFPSFE row for the given ID and employee, then lets FeriasMaisHelper validate the
	 * cancellation. It then reloads the solicitation by its resolved ID and branches on its
	 * status. Status A uses the approved-cancellation path, P uses the pending path, and any other
	 * status changes nothing. The same fixed message goes to both paths.
	 */
	public void cancelarRequisicaoFerias(BigDecimal codEmp, BigDecimal codFunc, BigDecimal idSfe) throws Exception {
		JapeSession.SessionHandle hnd = null;
		NativeSql sqlSfe = null;
		ResultSet resSfe = null;
		BigDecimal nuSolicit = null;
		Timestamp dtIniAqui = null;
		Timestamp prevInicio = null;
		BigDecimal diasSolicitados = null;
		String adiantaDecTerc = null;
		BigDecimal diasAbonoPec = null;

		try {
			// A session is opened before the entity facade is used and closed in finally, even
			// when validation throws.
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			sqlSfe = new NativeSql(jdbc);
			sqlSfe.appendSql("SELECT ");
			sqlSfe.appendSql("\t* ");
			sqlSfe.appendSql(" FROM ");
			sqlSfe.appendSql("\tTFPSFE ");
			sqlSfe.appendSql(" WHERE ");
			sqlSfe.appendSql("\tCODEMP = :CODEMP ");
			sqlSfe.appendSql("\tAND CODFUNC = :CODFUNC ");
			sqlSfe.appendSql("\tAND ID = :IDSFE ");
			sqlSfe.setNamedParameter("CODEMP", codEmp);
			sqlSfe.setNamedParameter("CODFUNC", codFunc);
			sqlSfe.setNamedParameter("IDSFE", idSfe);
			resSfe = sqlSfe.executeQuery();

			// When no row matches, every field stays null and the SolicitacaoFerias below is built
			// from nulls. What happens next is decided by the helper calls.
			if (resSfe.next()) {
				nuSolicit = resSfe.getBigDecimal("NUSOLICIT");
				dtIniAqui = resSfe.getTimestamp("DTINIAQUI");
				prevInicio = resSfe.getTimestamp("PREVINICIO");
				diasSolicitados = resSfe.getBigDecimal("DIASSOLICITADOS");
				adiantaDecTerc = resSfe.getString("ADIANTADECTERC");
				diasAbonoPec = resSfe.getBigDecimal("DIASABONOPEC");
			}

			SolicitacaoFerias solicitacao = new SolicitacaoFerias(codEmp, codFunc, nuSolicit, prevInicio, diasSolicitados, adiantaDecTerc, diasAbonoPec, dtIniAqui, null);
			FeriasMaisHelper helper = new FeriasMaisHelper(dwfFacade, jdbc);
			// Validation runs before any lookup or update, so a cancellation it rejects throws
			// before data is touched.
			helper.validaCancelamentoFER(codEmp, codFunc, dtIniAqui, nuSolicit);
			// The object built from the row serves only to resolve the stored ID. It is then
			// replaced by the stored solicitation, so the status test reflects the database rather
			// than the row read above.
			BigDecimal id = helper.getIDSolicitacao(solicitacao);
			solicitacao = helper.getSolicitacaoPorId(id);
			String status = solicitacao.getStatus();
			String mensagem = "Solicitação cancelada pelo Departamento Pessoal.";

			if ("A".equals(status)) {
				helper.cancelarSolicitacaoFeriasAprovada(solicitacao, mensagem);
			} else if ("P".equals(status)) {
				helper.cancelarSolicitacaoFerias(solicitacao, mensagem);
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			JapeSession.close(hnd);

			try {
				resSfe.close();
				resSfe = null;
			} catch (Exception closeEx) {
				resSfe = null;
			}

			if (sqlSfe != null) {
				NativeSql.releaseResources(sqlSfe);
				sqlSfe = null;
			}
		}
	}

	/**
	 * Cancels with the default note ending in "(Departamento Pessoal).".
	 */
	public boolean cancelarTFPREQ(BigDecimal id, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		return cancelarTFPREQ(id, codEmp, codFunc, null);
	}

	/**
	 * Sets STATUS -2 and PRIORIDADE -1, stores an observation naming the logged-in user, and
	 * stamps DHALTER and CODUSU. The result is the success flag from executeUpdate. Exceptions are
	 * printed and rethrown after the statement is released.
	 */
	public boolean cancelarTFPREQ(BigDecimal id, BigDecimal codEmp, BigDecimal codFunc, String textoAux) throws Exception {
		boolean cancelado = false;
		String query = "UPDATE TFPREQ SET STATUS = -2, PRIORIDADE = -1, OBSERVACAO = :OBS, DHALTER = :DHALTER, CODUSU = :CODUSU WHERE ID = :ID AND CODEMP = :CODEMP AND CODFUNC = :CODFUNC";
		NativeSql sql = null;

		try {
			// Requires an authenticated user. Without one, the call fails before any SQL is built.
			String nomeUsuLogado = AuthenticationInfo.getCurrent().getName();
			StringBuilder obs = new StringBuilder("Solicitação cancelada por ");
			obs.append(nomeUsuLogado);

			// With no extra text the note reads "Solicitação cancelada por <name> (Departamento
			// Pessoal)." With textoAux "motivo" it reads "Solicitação cancelada por <name>
			// motivo".
			if (textoAux == null) {
				obs.append(" (Departamento Pessoal).");
			} else {
				obs.append(" " + textoAux);
			}

			String mensagem = obs.toString();

			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("ID", id);
			sql.setNamedParameter("OBS", mensagem);
			sql.setNamedParameter("DHALTER", TimeUtils.getNow());
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			// The WHERE clause also matches CODEMP and CODFUNC, so an ID that belongs to another
			// employee updates nothing and yields false.
			cancelado = sql.executeUpdate();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return cancelado;
	}

	/**
	 * Same check with no extra criteria.
	 */
	public boolean haveRequest(ProcessoManager.RequestType type, BigDecimal codFun, BigDecimal codEmp) throws Exception {
		return haveRequest(type, codFun, codEmp, null);
	}

	/**
	 * Reports whether the employee has an open request of the given origin type, meaning STATUS
	 * below 2 and not -2. Optional criteria add an AND-joined filter and its named parameters.
	 */
	public boolean haveRequest(ProcessoManager.RequestType type, BigDecimal codFun, BigDecimal codEmp, RequestCriteria criteria) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		boolean exists = false;

		try {
			String innerJoin = "";
			// Only benefit requests join TFPREQBEN. This lets a fragment from getCriteriaBen refer
			// to CODTBE and CODBEN; getCriteriaBen returns null for every other type.
			if (type == ProcessoManager.RequestType.Beneficio) {
				innerJoin = "INNER JOIN TFPREQBEN BEN ON BEN.ID=REQ.ORIGEMID ";
			}

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TFPREQ REQ ");
			sql.appendSql(innerJoin);
			sql.appendSql("WHERE REQ.ORIGEMTIPO=:ORIGEMTIPO AND REQ.CODFUNC=:CODFUNC AND REQ.CODEMP=:CODEMP AND REQ.STATUS < 2 AND REQ.STATUS <> -2");

			// The fragment follows the fixed filter after " AND ". Its parameters are bound before
			// ORIGEMTIPO, CODFUNC and CODEMP.
			if (criteria != null) {
				sql.appendSql(" AND ");
				sql.appendSql(criteria.getQuery());
				for (Map.Entry<String, Object> entry : criteria.params.entrySet()) {
					sql.setNamedParameter(entry.getKey(), entry.getValue());
				}
			}

			sql.setNamedParameter("ORIGEMTIPO", type.toString());
			sql.setNamedParameter("CODFUNC", codFun);
			sql.setNamedParameter("CODEMP", codEmp);
			res = sql.executeQuery();
			// isBeforeFirst is true only when the result has at least one row, so no row has to be
			// read to answer.
			exists = res.isBeforeFirst();
		} catch (Exception ex) {
			throw ex;
		} finally {
			closeStatements(sql, res);
		}

		return exists;
	}

	/**
	 * Returns the first matching request. Unlike haveRequest, the filter is only STATUS < 2, so
	 * cancelled (-2) rows can also match. When nothing matches, an empty RequestData is returned
	 * with every field null, never null itself. The optional criteria and the Beneficio join work
	 * as in haveRequest.
	 */
	public RequestData getExistingRequestData(ProcessoManager.RequestType type, BigDecimal codEmp, BigDecimal codFunc, RequestCriteria criteria) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		RequestData requestData = new RequestData();

		try {
			String innerJoin = "";
			if (type == ProcessoManager.RequestType.Beneficio) {
				innerJoin = "INNER JOIN TFPREQBEN BEN ON BEN.ID=REQ.ORIGEMID ";
			}

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TFPREQ REQ ");
			sql.appendSql(innerJoin);
			sql.appendSql("WHERE REQ.ORIGEMTIPO=:ORIGEMTIPO AND REQ.CODFUNC=:CODFUNC AND REQ.CODEMP=:CODEMP AND REQ.STATUS < 2");

			if (criteria != null) {
				sql.appendSql(" AND ");
				sql.appendSql(criteria.getQuery());
				for (Map.Entry<String, Object> entry : criteria.params.entrySet()) {
					sql.setNamedParameter(entry.getKey(), entry.getValue());
				}
			}

			sql.setNamedParameter("ORIGEMTIPO", type.toString());
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("CODEMP", codEmp);
			res = sql.executeQuery();

			if (res.next()) {
				requestData.id = res.getBigDecimal("ID");
				requestData.dtCriacao = res.getTimestamp("DTCRIACAO");
				requestData.codFunc = res.getBigDecimal("CODFUNC");
				requestData.codEmp = res.getBigDecimal("CODEMP");
				requestData.status = res.getInt("STATUS");
				requestData.priority = res.getInt("PRIORIDADE");
				requestData.dtLimit = res.getDate("DTLIMITE");
				requestData.obs = res.getString("OBSERVACAO");
				// origType holds the parsed enum and requestType the raw code from the same
				// column.
				requestData.origType = ProcessoManager.RequestType.parse(res.getString("ORIGEMTIPO"));
				requestData.requestType = res.getString("ORIGEMTIPO");
				requestData.codOrig = res.getBigDecimal("ORIGEMID");
				requestData.dhAlter = res.getTimestamp("DHALTER");
				requestData.codUsu = res.getBigDecimal("CODUSU");
				requestData.impacto = res.getBigDecimal("IMPACTO");
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			closeStatements(sql, res);
		}

		return requestData;
	}

	/**
	 * Opens a session on its own facade wrapper, which shadows the field. Null settings mean no
	 * permission configuration and give true. A non-empty list gives true. An empty list means a
	 * configuration exists that excludes this user, and gives false.
	 */
	public boolean canRequest(BigDecimal codUsu, ProcessoManager.RequestType origType, EmployeeType empType) throws Exception {
		List<Processo> settings = new ArrayList<>();
		JdbcWrapper jdbc = null;
		boolean canRequest = false;

		try {
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			settings = ProcessoManager.getPermissionForRequest(jdbc, codUsu, origType, empType);

			// sem configuração de permissões, qualquer usuário pode requisitar
			if (settings == null) {
				canRequest = true;
			} else if (settings.size() != 0) {
				canRequest = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			// Closed whether or not the lookup threw.
			JdbcWrapper.closeSession(jdbc);
		}

		return canRequest;
	}



	/**
	 * Computes the initial priority, deadline, status and creator, then inserts the TFPREQ row and
	 * its timeline item inside JapeSession.execWithAutonomousTX, separate from the caller's
	 * transaction. Attachments are stored afterwards through the instance wrapper, using the ID
	 * assigned inside that body. The returned object is the same RequestData, with id and status
	 * filled in.
	 */
	public RequestData createRequest(final RequestData data, final JsonArray anexos, final BigDecimal codUsu, final boolean ignoraPermissoes,
			final int forecedStatus, final boolean lancadoPortal) throws Exception
	{
		Object result = JapeSession
						.execWithAutonomousTX(new JapeSession.NewTXBody() {
			@Override
			public Object run() throws Exception {
				NativeSql sql = null;
				ResultSet res = null;
				JdbcWrapper jdbc = null;
				NativeSql sqlOnlyDp = null;
				ResultSet resOnlyDp = null;

				// The no-argument RequestData constructor leaves the save-form flag null, so null
				// is treated as false here.
				Boolean isSaveForm = data.isSaveForm();
				isSaveForm = isSaveForm == null ? false : isSaveForm;

				boolean onlyDp = false;
				
				int status = -1;
				try {
					EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
					jdbc = dwfFacade.getJdbcWrapper();
					jdbc.openSession();
					// The priority is derived from the origin type code and the impact. A null
					// result becomes zero, so PRIORIDADE is never written as null.
					BigDecimal prioridade = PrioridadeHelper
							.calculateInitialPriority(data.origType.toString(), data.impacto, jdbc);
					prioridade = prioridade != null ? prioridade : BigDecimal.ZERO;
					Date dtLimite = null;

					// Reads the company's APROVADP flag through the instance wrapper, not the
					// session wrapper. Any failure is swallowed and leaves onlyDp false, so the
					// normal role-based flow applies. The value "S" switches every later step to
					// the onlyDp path.
					try {
						sqlOnlyDp = new NativeSql(RequestHelper.this.jdbc);
						sqlOnlyDp.appendSql("SELECT APROVADP FROM TFPEMP WHERE CODEMP = :CODEMP");
						sqlOnlyDp.setNamedParameter("CODEMP", data.codEmp);
						resOnlyDp = sqlOnlyDp.executeQuery();
						if (resOnlyDp.next()) {
							if ("S".equals(resOnlyDp.getString("APROVADP")))
								onlyDp = true;
						}
					} catch (Exception e) {
					}

					// Every type except Rescisao takes its deadline from the type's configuration.
					// A Rescisao request keeps the dtLimit supplied by the caller.
					if (!data.origType.equals(ProcessoManager.RequestType.Rescisao)) {
						dtLimite = PrioridadeHelper.calculateDtLimite(data.origType.toString(), jdbc);
					} else {
						dtLimite = data.dtLimit;
					}

					// reqCodUsu is the user linked to the employee the request is about; codUsu is
					// the user creating it. isSameUser uses compareTo, so 5 and 5.00 count as the
					// same user, and a null on either side gives false.
					BigDecimal reqCodUsu = getCodUsu(data.codFunc, data.codEmp);
					boolean temLider = hasLeader(data.codEmp, data.codFunc);
					boolean ehMeuLiderado = ehLiderado(reqCodUsu, codUsu);
					boolean ehDp = ProcessoManager.isDP(jdbc, codUsu);
					boolean isSameUser =
							(reqCodUsu == null || codUsu == null) ? false : reqCodUsu.compareTo(codUsu) == 0;

					List<Processo> settings = new ArrayList<Processo>();
					EmployeeType empType = null;
					
					// The creator's role is checked in this order: APROVADP forces
					// EmployeeType.DP, then the employee themself, then one of the employee's
					// validated leaders, then an isDP user, then admissions default to Leader. Any
					// other creator throws PES_E01140, unless permissions are ignored or the
					// employee has no user; in those cases empType stays null.
					if(onlyDp)
						empType = EmployeeType.DP;
					else if (isSameUser)
						empType = EmployeeType.Employee;
					else if (ehMeuLiderado)
						empType = EmployeeType.Leader;
					else if (ehDp)
						empType = EmployeeType.DP;
					else if (data.origType.equals(ProcessoManager.RequestType.Admissao))
						empType = EmployeeType.Leader;
					else if (!ignoraPermissoes && reqCodUsu != null)
						throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01140", new Exception(
								"Você não pode fazer esta requisição para este funcionário"));

					// An employee is checked against their own permissions. Every other role,
					// including null, is checked against the creator's permissions.
					BigDecimal codAux = empType == EmployeeType.Employee ? reqCodUsu : codUsu;
					settings = ProcessoManager.getPermissionForRequest(jdbc, codAux, data.origType, empType);

					// Null settings mean nothing is configured, so the type's default process is
					// used. An empty list means a configuration exists that does not allow this,
					// and throws PES_E01141. With ignoraPermissoes neither branch runs, and a null
					// list stays null.
					if (!ignoraPermissoes) {
						if (settings == null) {
							settings = new ArrayList<Processo>();
							settings.add(ProcessoManager.getSettingsFromDefault(data.origType));
						} else if (settings.size() == 0)
							throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01141", new Exception(
									"Este funcinário não pode iniciar esta requisição"));
					}

					// Initial status: 0 waits for the leader, 1 waits for the DP
					if (isSaveForm || ignoraPermissoes || onlyDp) {

					} else {
						// Saved forms, ignored permissions and onlyDp skip this block, so status
						// stays -1 until the overrides below. For the employee's own request, any
						// setting that lets a leader approve gives 0 when the employee has a
						// leader and 1 otherwise. If no setting allows leader approval, one that
						// allows EmployeeType.DP gives 1.
						if (empType == EmployeeType.Employee) {
							for (Processo proc : settings) {
								if (proc.podeAprovar(EmployeeType.Leader)) {
									status = temLider ? 0 : 1;
									break;
								}
							}

							if (status == -1) {
								for (Processo proc : settings) {
									if (proc.podeAprovar(EmployeeType.DP)) {
										status = 1;
										break;
									}
								}
							}
						} else {
							// For other creators the loop does not break, so the last matching
							// setting wins. A leader creating for a subordinate gets 1 where
							// EmployeeType.DP may approve. An isDP creator gets 0 where a leader
							// may approve. Example: settings [allows DP only, allows Leader] with
							// an isDP creator end at 0.
							for (Processo proc : settings) {

								if (empType == EmployeeType.Leader && ehMeuLiderado) {

									if (proc.podeAprovar(EmployeeType.DP))
										status = 1;
								}

								if (empType == EmployeeType.DP && ehDp) {
									if (proc.podeAprovar(EmployeeType.Leader))
										status = 0;
								}
							}

						}

						// Anything still undecided becomes 1; the Admissao test leads to the same
						// value.
						if (status == -1) {
							if (data.origType.equals(ProcessoManager.RequestType.Admissao))
								status = 1;
							else
								status = 1;
						}

					}

					// With onlyDp, status becomes 1 except for a saved admission form. Example:
					// onlyDp, Admissao and isSaveForm true keep -1; the same with isSaveForm false
					// gives 1, as does any other type.
					if(onlyDp && (data.origType != ProcessoManager.RequestType.Admissao || !isSaveForm))
						status = 1;
					
					// A submitted admission always starts at 1, whatever was computed above. A
					// saved admission keeps its earlier value, -1 unless changed.
					if (data.origType == ProcessoManager.RequestType.Admissao && !isSaveForm)
						status = 1; 

					sql = new NativeSql(jdbc);

					sql.appendSql(
							"INSERT INTO TFPREQ (CODFUNC, CODEMP, OBSERVACAO, STATUS, PRIORIDADE, DTLIMITE, ORIGEMTIPO, ORIGEMID, DHALTER, CODUSU, IMPACTO, ID)");

					sql.appendSql(" VALUES ");

					sql.appendSql(
							"(:CODFUNC, :CODEMP, :OBSERVACAO, :STATUS, :PRIORIDADE, :DTLIMITE, :ORIGEMTIPO, :ORIGEMID, :DHALTER, :CODUSU, :IMPACTO, :ID)");

					sql.setNamedParameter("DTREQ", TimeUtils.getNow());

					sql.setNamedParameter("CODFUNC", data.codFunc);
					sql.setNamedParameter("CODEMP", data.codEmp);
					sql.setNamedParameter("OBSERVACAO", data.obs);
					// With ignoraPermissoes the caller's forced status is written to the row.
					// data.status below receives the local computed value, which in that case is
					// -1 unless one of the overrides above applied.
					sql.setNamedParameter("STATUS", ignoraPermissoes ? forecedStatus : status);
					sql.setNamedParameter("PRIORIDADE", prioridade);
					sql.setNamedParameter("DTLIMITE", dtLimite);
					sql.setNamedParameter("ORIGEMTIPO", data.origType.toString());
					sql.setNamedParameter("ORIGEMID", data.codOrig);
					// DHALTER is bound as a java.sql.Date built from the current time.
					sql.setNamedParameter("DHALTER", new java.sql.Date(TimeUtils.getNow().getTime()));

					// For requests launched from the portal, CODUSU records the employee's own
					// user; otherwise it records the creator.
					if (lancadoPortal) {
						sql.setNamedParameter("CODUSU", reqCodUsu);
					} else {
						sql.setNamedParameter("CODUSU", codUsu);
					}

					sql.setNamedParameter("IMPACTO", data.impacto);
					// The new ID is MAX(ID)+1 of TFPREQ, read just before the insert, or 1 when
					// the table is empty.
					data.id = getNewId("TFPREQ");
					sql.setNamedParameter("ID", data.id);
					// A false return means no row was inserted, and the body aborts with
					// PES_E01142.
					if (!sql.executeUpdate()) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01142",
								new Exception("#Não foi possível# criar requisição."));
					}

					String reqTitle = ProcessoManager.singleton().getProcesso(data.origType).title;
					data.status = status;
					
					// Keys are appended in the order ID, CODEMP, CODFUNC, ORIGEMTIPO.
					// atualizaRegistrosTFPDPT rebuilds the PKS text it searches for in that same
					// order.
					new DPManager().addToTimeline()
							.setTitulo("Requisição de *" + reqTitle + "*")
							.setDescricao(data.obs)
							.setTimelineItemType(TimelineItem.TimelineItemType.Requisicao)
							.appendPk("ID", data.id)
							.appendPk("CODEMP", data.codEmp)
							.appendPk("CODFUNC", data.codFunc)
							.appendPk("ORIGEMTIPO", data.origType.toString())
							.build();
					
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				} finally {
					
					if(resOnlyDp != null) {
						resOnlyDp.close();
						resOnlyDp = null;
					}
					
					if (res != null) {
						res.close();
						res = null;
					}
					if (sql != null) {
						NativeSql.releaseResources(sql);
						sql = null;
					}

					if (sqlOnlyDp != null) {
						NativeSql.releaseResources(sqlOnlyDp);
						sqlOnlyDp = null;
					}
					jdbc.closeSession();
				}
				return data;
			}
		});
		// Runs after the autonomous body has returned. It only runs when attachments were
		// supplied, and uses the ID that the body wrote into data.
		try {
			if (anexos != null)
				addAttachment(anexos, data.id, jdbc);
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
		}
		return(RequestData)result;
	}

	/**
	 * Updates every TFPREQ row with that type and origin ID. Matching no row does not raise an
	 * error.
	 */
	public void updateRequestObservation(ProcessoManager.RequestType type, BigDecimal origId, String newObs)
			throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		try {
			sql.appendSql("UPDATE TFPREQ SET OBSERVACAO = :OBS WHERE ORIGEMTIPO = :TIPO AND ORIGEMID = :ID");
			sql.setNamedParameter("OBS", newObs);
			sql.setNamedParameter("TIPO", type.toString());
			sql.setNamedParameter("ID", origId);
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

	/**
	 * Tells whether codUsu may act on the request now. Status 2 or more always gives false. Status
	 * 0 is decided by approver lists or default settings, status -1 gives true, values below -1
	 * give false, and status 1 gives whether codUsu is an isDP user.
	 */
	public boolean canTakeAction(BigDecimal reqID, BigDecimal codUsu) throws Exception {
		RequestData data = buildRequestType(reqID);
		if (data.status < 2) {
			BigDecimal reqCodUsu = getCodUsu(data.codFunc, data.codEmp);
			boolean ehMeuLiderado = ehLiderado(reqCodUsu, codUsu);
			boolean ehDp = ProcessoManager.isDP(jdbc, codUsu);
			boolean temLider = hasLeader(data.id);
			boolean isSameUser = reqCodUsu == null ? false : reqCodUsu.equals(codUsu);
			EmployeeType empType = null;
			// The role is resolved in the order: self, leader, isDP user. empType stays null for
			// anyone else and is then passed as null to the permission lookup.
			if (isSameUser)
				empType = EmployeeType.Employee;
			else if (ehMeuLiderado)
				empType = EmployeeType.Leader;
			else if (ehDp)
				empType = EmployeeType.DP;

			// At status 0 with no approver list, the default settings decide. If the request has a
			// leader and leaders may approve, a leader or an isDP user gets true; otherwise only
			// an isDP user does. With a list, the result is whether it contains codUsu, except for
			// the branches below.
			if (data.status == 0) {
				List<BigDecimal> leaders = ProcessoManager.getPermissionForApproval(jdbc, reqCodUsu, data.origType,
						empType);
				if (leaders == null) {
					Processo proc = ProcessoManager.getSettingsFromDefault(data.origType);
					if (temLider && proc.podeAprovar(EmployeeType.Leader))
						return (ehMeuLiderado || ehDp);
					else
						return (ehDp);
				} else {
					// A null empType also enters this branch. If no EmployeeType.DP approvers are
					// configured, the answer is whether codUsu leads the employee. EmployeeType.DP
					// is only assigned when ehDp holds, so the else branch always returns true.
					if (empType != EmployeeType.DP ) {
						List<BigDecimal> aux = ProcessoManager.getPermissionForApproval(jdbc, reqCodUsu, data.origType,
								EmployeeType.DP);
						if (aux == null || aux.size() == 0)
							return (ehMeuLiderado);
					} else if (ehDp)
						return true;

				}
				return (leaders.contains(codUsu));
			} else if (data.status < -1)
				return false;
			else if (data.status == -1)
				return true;
			return ehDp;
		}
		return false;
	}

	/**
	 * Decides which role the logged-in user acts in for this request, or returns null when that
	 * user cannot act. Errors are thrown when the configuration makes approval impossible for this
	 * user. status and type are read again from TFPREQ rather than taken from data.
	 */
	public EmployeeType nextActionBy(RequestData data, BigDecimal codUsu) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		EmployeeType actor = null;
		try {
			BigDecimal reqID = data.id;
			int status = getRequestStatus(reqID);
			ProcessoManager.RequestType type = getRequestType(reqID);
			BigDecimal codUsuLogado = null;

			try {
				codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
			} catch (IllegalStateException | AuthenticationException e) {
				codUsuLogado = codUsu != null ? codUsu : BigDecimal.valueOf(-1);
			}

			catch (Exception e) {
				e.printStackTrace();
			}

			// Settings come from the user's group for this type and fall back to the type's
			// process when the group has none.
			BigDecimal codGru = ProcessoManager.getCodGru(jdbc, codUsuLogado);
			Processo settings = ProcessoManager.singleton().getSettings(codGru, type);
			if (settings == null)
				settings = ProcessoManager.singleton().getProcesso(type);
			// At status 0 with leader approval enabled, a leader of the request's employee acts as
			// Leader. Otherwise, the leader the user represents is checked against the employee's
			// validated leaders, and then the user is checked as an isDP user with DP approval
			// enabled. Anyone else gets PES_E01144. When the request has no leader, only an isDP
			// user acts and everyone else gets null.
			if (settings.podeAprovar(EmployeeType.Leader) && status == 0) {
				if (hasLeader(reqID)) {
					if (ehMeuLiderado(reqID, codUsuLogado))
						actor = EmployeeType.Leader;
					else {
						LiderHelper lider = new LiderHelper(jdbc);
						BigDecimal reqCodUsu = getCodUsu(data.codFunc, data.codEmp);
						List<BigDecimal> lideres = lider.getLideresValidados(reqCodUsu);
						BigDecimal codLider = lider.getLiderRepresentado(codUsuLogado);
						if (lideres.contains(codLider))
							actor = EmployeeType.Leader;
						else if (ProcessoManager.isDP(jdbc, codUsuLogado)
								&& settings.podeAprovar(EmployeeType.DP))
							actor = EmployeeType.DP;
						else
							throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01144",
									new Exception("Este processo está configurado para aprovação somente do *líder*. Funcionários do *DP* não podem aprovar essa requisição."));

					}
				} else {
					if (ProcessoManager.isDP(jdbc, codUsuLogado))
						actor = EmployeeType.DP;
				}
			} else {
				// For every other status, or settings without leader approval, an isDP user acts
				// when EmployeeType.DP approval is enabled and anyone else gets null. Settings
				// that do not allow EmployeeType.DP approval throw PES_E01143 for every user.
				if (settings.podeAprovar(EmployeeType.DP)) {
					if (ProcessoManager.isDP(jdbc, codUsuLogado))
						actor = EmployeeType.DP;
				} else
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01143",
							new Exception(
									"Este processo está configurado para aprovação somente do *líder*. Este *funcionário* #não possui# um líder cadastrado, por favor revise as *configurações*."));
			}
		} catch (Exception e) {
			throw e;
		} finally {
			closeStatements(sql, res);
		}
		return actor;
	}

	/**
	 * Returns 0 when the ID is not found, the same value a pending request has.
	 */
	public int getRequestStatus(BigDecimal reqID) throws Exception {
		int status = 0;
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT STATUS FROM TFPREQ WHERE ID=:ID");
		sql.setNamedParameter("ID", reqID);
		ResultSet res = sql.executeQuery();
		if (res.next())
			status = res.getInt("STATUS");

		res.close();
		NativeSql.releaseResources(sql);
		return status;
	}

	/**
	 * Applies one approval or rejection by codUsu. It loads the request, asks nextActionBy for the
	 * acting role, and changes data only for Leader or EmployeeType.DP. With a null role the
	 * stored status is returned unchanged. Status 2 or more throws PES_E01145, with "aprovada" for
	 * 2 and "rejeitada" otherwise. The returned value is the new status, even when step mode skips
	 * persisting it.
	 */
	public int updateRequestStatus(BigDecimal reqID, BigDecimal codUsu, boolean approved,
		JsonObject persistenceOptions, String nomeUsu) throws Exception {
		RequestData data = buildRequestType(reqID);
		EmployeeType employee = nextActionBy(data, codUsu);
		int status = data.status;
		
		String isByStep = null;
		Boolean islastStepRequest = null;
		
		// When isByStep is "S", the status is written only once islastStepRequest is true. Earlier
		// steps still run the creators and comments and return the computed status.
		if(persistenceOptions != null) {
			isByStep = JsonUtils.getString(persistenceOptions, "isByStep");
			islastStepRequest = JsonUtils.getBoolean(persistenceOptions, "islastStepRequest");
		}
		
		if (status < 2) {
			
			// When booVPJwithDP is true, the leader-representation substitution below is skipped.
			VinculoPJHelper vpjHelper = new VinculoPJHelper(jdbc);
			boolean booVPJwithDP = vpjHelper.isVPJwithDP(codUsu);
			
			if (employee == EmployeeType.Leader || employee == EmployeeType.DP) {
				BigDecimal timelineID = getTimelineId(reqID);
				BigDecimal reqCodUsu = getCodUsu(data.codFunc, data.codEmp);
				
				if(!booVPJwithDP) {
					LiderHelper helper = new LiderHelper(jdbc);
					
					// A user who represents a leader but does not lead this employee is replaced
					// by their immediate leader's user. All later checks and the creator calls
					// then run with that user.
					if (helper.representaLider(codUsu) && !ehLiderado(reqCodUsu, codUsu))
						codUsu = helper.getLiderImediatoCodUsu(codUsu);
				}
				
				
				boolean ehMeuLiderado = ehLiderado(reqCodUsu, codUsu);
				boolean ehDp = ProcessoManager.isDP(jdbc, codUsu);
				// proc holds the type's default settings, not the group settings nextActionBy
				// used.
				Processo proc = ProcessoManager.getSettingsFromDefault(data.origType);
				if (approved) {
					List<BigDecimal> leaders = ProcessoManager.getPermissionForApproval(jdbc, reqCodUsu, data.origType,
							employee);
					// Without an approver list, a leader at status 0 moves the request to 1 and
					// adds a timeline comment when EmployeeType.DP approval follows; otherwise it
					// moves to 2 and RequestCreator.create runs. An isDP user with DP approval
					// enabled moves it to 2. Example: defaults allowing both roles take a request
					// from 0 to 1 on the leader's approval and from 1 to 2 on the isDP user's.
					if (leaders == null) {
						if (proc.podeAprovar(EmployeeType.Leader) && (status == 0 && ehMeuLiderado)) {
							if (proc.podeAprovar(EmployeeType.DP)) {
								status = 1;
								String nome = nomeUsu != null ? nomeUsu : AuthenticationInfo.getCurrent().getName();
								RequestCreator.addComment(timelineID,
										"@" + nome + " aprovou esta solicitação", true);
								// Approvals of AjustePonto requests also send a notice to the
								// employee through encaminhaAviso.
								if (data.origType == ProcessoManager.RequestType.AjustePonto) {
									encaminhaAviso(nome, "aprovou", "Ajuste de Ponto", data, reqID);
								}
							} else {
								status = 2;
								RequestCreator.create(data.origType, reqID, timelineID, persistenceOptions, codUsu, nomeUsu);
							}
						} else if (proc.podeAprovar(EmployeeType.DP) && ehDp) {
							status = 2;
							RequestCreator.create(data.origType, reqID, timelineID, persistenceOptions, codUsu, nomeUsu);
						}
					} else {
						// With an approver list, an empty list for a user who is not an isDP user
						// throws PES_E01146. A leader at 0 goes straight to 2 when no
						// EmployeeType.DP approvers exist, and otherwise to 1 with a comment. An
						// isDP user with default DP approval goes to 2.
						if (leaders.size() == 0 && !ehDp)
							throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01146",
									new Exception("Você não pode aprovar essa requisição"));
						else if (employee == EmployeeType.Leader && ehMeuLiderado && status == 0) {
							List<BigDecimal> aux = ProcessoManager.getPermissionForApproval(jdbc, reqCodUsu,
									data.origType, EmployeeType.DP);
							if (aux == null || aux.size() == 0) {
								status = 2;
								RequestCreator.create(data.origType, reqID, timelineID, persistenceOptions, codUsu, nomeUsu);
							} else {
								status = 1;
								String nome = nomeUsu != null ? nomeUsu : AuthenticationInfo.getCurrent().getName();
								RequestCreator.addComment(timelineID,
										"@" + nome + " aprovou esta solicitação", true);

								if (data.origType == ProcessoManager.RequestType.AjustePonto) {
									encaminhaAviso(nome, "aprovou", "Ajuste de Ponto", data, reqID);
								}
							}
						} else if (proc.podeAprovar(EmployeeType.DP) && ehDp) {
							status = 2;
							RequestCreator.create(data.origType, reqID, timelineID, persistenceOptions);

						}
					}
				} else {
					// Rejection sets 3 whatever the role and lists are. RequestCreator.reject runs
					// before the status is written, and AjustePonto rejections also notify the
					// employee.
					status = 3;
					RequestCreator.reject(data.origType, reqID, timelineID, nomeUsu);
					if (data.origType == ProcessoManager.RequestType.AjustePonto) {
						String nome = nomeUsu != null ? nomeUsu : AuthenticationInfo.getCurrent().getName();
						encaminhaAviso(nome, "rejeitou", "Ajuste de Ponto", data, reqID);
					}
				}

				// The three-argument updateRequestStatus writes STATUS and DHALTER, sets
				// PRIORIDADE -1 for 2 and 3, and touches the timeline item.
				if(isByStep != null && "S".equalsIgnoreCase(isByStep)) {
					if(islastStepRequest != null && islastStepRequest) {
						updateRequestStatus(status, reqID, timelineID);
					}
				}else {
					updateRequestStatus(status, reqID, timelineID);
				}
			}
		} else
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01145", new Exception(
					"Esta requisição já foi " + (status == 2 ? "aprovada!" : "rejeitada!")));
		return status;
	}

	/**
	 * Stores the attachments through the instance wrapper. createRequest calls the three-argument
	 * form directly.
	 */
	public void addAttachment(JsonArray anexos, BigDecimal reqID) throws Exception {
		addAttachment(anexos, reqID, this.jdbc);
	}

	/**
	 * Copy of the TFPREQ fields that execDeleteReq needs. It lets deleteOlderRequests close its
	 * query before the deletions start.
	 */
	private static class RequestDeleteData {
		BigDecimal id = null;
		BigDecimal orgId = null;
		BigDecimal codEmp = null;
		BigDecimal codFunc = null;
		ProcessoManager.RequestType type = null;

		/**
		 * Stores the five values as given; none is checked for null.
		 */
		public RequestDeleteData(BigDecimal id, BigDecimal orgId, BigDecimal codEmp, BigDecimal codFunc, ProcessoManager.RequestType type) {
			super();
			this.id = id;
			this.orgId = orgId;
			this.codEmp = codEmp;
			this.codFunc = codFunc;
			this.type = type;
		}
	}

	/**
	 * Recebe os anexos da requisição em formato base64 e salva no BD.
	 * 
	 * @param anexos - Anexos da requisição em formato de array de objetos base64.
	 * @param reqID  - ID da requisição que possui esse arquivo anexo.
	 * 
	 * @throws Exception
	 */
	public void addAttachment(JsonArray anexos, BigDecimal reqID, JdbcWrapper jdbc) throws Exception {
		// All files share one reused INSERT statement. IDs start at MAX(ID)+1 of TFPANX and grow
		// by one per file, so two files on an empty table get IDs 1 and 2. No anexos parameter
		// means nothing is written.
		String fileName = null;
		String fileType = null;
		String base64Data = null;
		byte[] data = null;

		NativeSql sql = new NativeSql(jdbc);
		sql.setReuseStatements(true);

		sql.appendSql("INSERT INTO TFPANX (REQID, ANEXO, FILETYPE, FILENAME, ID)");
		sql.appendSql(" VALUES ");
		sql.appendSql("(:REQID, :ANEXO, :FILETYPE, :FILENAME, :ID)");

		int erros = 0;
		BigDecimal aux_id = getNewId("TFPANX");

		for (JsonElement jsonElement : anexos) {
			// Um elemento nulo encerra o processamento sem registrar o total de erros
			if (jsonElement == null || jsonElement.isJsonNull())
				return;

			JsonObject json = jsonElement.getAsJsonObject();
			sql.cleanParameters();

			fileName = JsonUtils.getString(json, "name");
			fileType = JsonUtils.getString(json, "type");
			base64Data = JsonUtils.getString(json, "data");

			// Names longer than 80 characters keep only their first 79. A null name fails here,
			// before anything is decoded.
			if (fileName.length() > 80)
				fileName = fileName.substring(0, 79);

			// The base64 text is decoded to raw bytes, and those bytes are bound to ANEXO.
			data = Base64Impl.decode(base64Data);

			sql.setNamedParameter("REQID", reqID);
			sql.setNamedParameter("ANEXO", data);
			sql.setNamedParameter("FILETYPE", fileType);
			sql.setNamedParameter("FILENAME", fileName);
			sql.setNamedParameter("ID", aux_id);
			aux_id = aux_id.add(BigDecimal.ONE);
			// A false result only increments the error counter and the loop goes on with the next
			// file. The count is printed after the loop.
			if (!sql.executeUpdate())
				erros++;
		}

		System.out.println(erros + " erros durante o upload dos arquivos");

	}

	/**
	 * Utilizado para capturar os anexos completos da requisição.
	 * 
	 * @param reqID - ID da requisição a qual o anexo está relacionado.
	 * @return Um Array Json contendo todos os anexos da requisição.
	 * @throws Exception
	 */
	public JsonArray getFullAttachments(BigDecimal reqID) throws Exception {
		// Each TFPANX row becomes an object with ID, type, name and data. data is the blob
		// re-encoded by FileUtils.GetBase64 together with the file type. No rows gives an empty
		// array.
		JsonObject json;

		JsonArray anexos = new JsonArray();
		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TFPANX WHERE REQID=:REQID");
			sql.setNamedParameter("REQID", reqID);

			res = sql.executeQuery();

			while (res.next()) {
				json = new JsonObject();
				json.addProperty("ID", res.getInt("ID"));
				json.addProperty("type", res.getString("FILETYPE"));
				json.addProperty("name", res.getString("FILENAME"));
				json.addProperty("data", FileUtils.GetBase64(res.getBlob("ANEXO"), res.getString("FILETYPE")));
				anexos.add(json);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}

		return anexos;
	}

	/**
	 * Método utilizado para deletar os anexos a partir de um ID de requisição.
	 * 
	 * @param reqID - ID da requisição cujo anexos deverão ser deletados.
	 * 
	 * @throws Exception
	 */
	public void clearAnexos(BigDecimal reqID) throws Exception {
		// Deletes every attachment of the request in one statement. No matching rows does not
		// raise an error.
		NativeSql sql = new NativeSql(jdbc);
		sql.setReuseStatements(true);
		sql.appendSql("DELETE FROM TFPANX WHERE REQID = :REQID");

		sql.setNamedParameter("REQID", reqID);
		sql.executeUpdate();
	}

	/**
	 * Método utilizado para remover até 500 requisições finalizadas mais velhas que 12 meses.
	 * 
	 * @throws Exception
	 */
	public void deleteOlderRequests() throws Exception {
		// Works in two phases. It first collects up to 500 candidates into memory and closes that
		// query. It then deletes each one in its own autonomous transaction through execDeleteReq,
		// reusing two prepared DELETE statements. Elapsed time and count are printed at the end.
		NativeSql sql = null, anx = null;
		ResultSet res = null;

		try {
			long startTime = System.currentTimeMillis();
			System.out.println("Cleaning older requests");
			int limitDate = 12; // Em meses

			sql = new NativeSql(jdbc);
			// Oracle limits the result with ROWNUM <= 500 and SQL Server with TOP 500. Only the
			// SQL Server form orders by DTCRIACAO, so with Oracle any 500 matching rows may be
			// chosen.
			sql.appendSql(jdbc.isOracle() ? "SELECT TLR.* FROM (" : "SELECT TOP 500 TLR.* FROM (");
			sql.appendSql("\t\tSELECT * FROM TFPREQ WHERE STATUS >= 2 AND DTCRIACAO < :DTCRIACAO");
			sql.appendSql(jdbc.isOracle() ? ") TLR WHERE ROWNUM <= 500" : ") TLR ORDER BY DTCRIACAO ASC");
			// The cutoff is the current time minus 12 months. STATUS >= 2 leaves open (-1, 0, 1)
			// and cancelled (-2) requests untouched.
			sql.setNamedParameter("DTCRIACAO", FolhaTimeUtils.dataAddMonth(TimeUtils.getNow(), -limitDate));

			List<RequestDeleteData> requests = new ArrayList<RequestDeleteData>();
			res = sql.executeQuery();

			while (res.next()) {
				BigDecimal id = res.getBigDecimal("ID");
				BigDecimal orgId = res.getBigDecimal("ORIGEMID");
				BigDecimal codEmp = res.getBigDecimal("CODEMP");
				BigDecimal codFunc = res.getBigDecimal("CODFUNC");
				ProcessoManager.RequestType type = ProcessoManager.RequestType.parse(res.getString("ORIGEMTIPO"));

				requests.add(new RequestDeleteData(id, orgId, codEmp, codFunc, type));
			}

			res.close();
			res = null;
			NativeSql.releaseResources(sql);

			sql = new NativeSql(jdbc);
			sql.appendSql("DELETE FROM TFPREQ WHERE ID=:ID");
			sql.setReuseStatements(true);

			anx = new NativeSql(jdbc);
			anx.appendSql("DELETE FROM TFPANX WHERE REQID=:REQID");
			anx.setReuseStatements(true);

			// An exception from one deletion propagates and stops the loop. The remaining
			// candidates are picked up by a later run, because they still match the query.
			for (RequestDeleteData data : requests) {
				execDeleteReq(data, sql, anx);
			}

			System.out.println(requests.size() + " old requests cleaned in " + (System.currentTimeMillis() - startTime) + "ms");
		} finally {
			if (res != null) {
				res.close();
				res = null;
			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (anx != null) {
				NativeSql.releaseResources(anx);
				anx = null;
			}
		}
	}

	/**
	 * Builds the display text with markup: #...# for cancelled or rejected, ^...^ for waiting and
	 * @...@ for approved.
	 */
	public String getRequestStatusText(BigDecimal reqId, BigDecimal codUsu) throws Exception {
		RequestData data = buildRequestType(reqId);
		String statusText = "";

		// A cancelled request shows its stored observation, such as the note cancelarTFPREQ
		// writes. An empty observation falls back to the fixed text.
		if (data.status.intValue() == -2) {
			if (data.obs != null && !data.obs.equals(""))
				return "#" + data.obs + "#";

			return "#Solicitação cancelada pelo Solicitante.#";
		}

		if (data.status.intValue() < 2) {
			BigDecimal reqCodUsu = getCodUsu(data.codFunc, data.codEmp);
			boolean temLider = hasLeader(reqId);

			// At status 0 the text names who must approve. Configured approvers come first;
			// failing those, the request's leaders when the default settings allow leader
			// approval; otherwise the fixed DP text. Example: approvers named A B and C D give
			// "^Aguardando a aprovação de @A_B ou @C_D^".
			if (data.status.intValue() == 0) { // Pendente
				List<BigDecimal> leaders = ProcessoManager.getPermissionForApproval(jdbc, reqCodUsu, data.origType, EmployeeType.Leader);

				if (leaders == null) {
					Processo proc = ProcessoManager.getSettingsFromDefault(data.origType);

					if (temLider && proc.podeAprovar(EmployeeType.Leader))
						statusText = "^Aguardando a aprovação de " + getLeader(reqId) + "^";
					else
						statusText = "^Aguardando a aprovação do DP^";
				} else {
					if (leaders.size() > 0) {
						String leader = getLeadersName(leaders);
						statusText = "^Aguardando a aprovação de " + leader + "^";
					} else
						statusText = "^Aguardando a aprovação do DP^";
				}
			} else if (data.status.intValue() == -1) // Formulário em aberto
				statusText = "^Formulário incompleto^";
			else
				statusText = "^Aguardando a aprovação do DP^";
		} else {
			// Any status above 3 leaves the text empty.
			if (data.status.intValue() == 2)
				statusText = "@Aprovada@";
			if (data.status.intValue() == 3)
				statusText = "#Rejeitada#";
		}

		return statusText;
	}

	/**
	 * Returns the status text for the specified request.
	 * 
	 * @param reqId Id of the request
	 * @return Status text for the specified request
	 * @throws Exception
	 */
	public String getRequestStatusText(BigDecimal reqId) throws Exception {
		// Needs an authenticated user to supply the code.
		return getRequestStatusText(reqId, AuthenticationInfo.getCurrent().getUserID());
	}

	/**
	 * Verifica se a requisição pertence a um subordinado do usuário logado.
	 * 
	 * @param reqId  - ID da requisição.
	 * @param codUsu - Código do usuário.
	 * 
	 * @return Booleano mostrando caso o usuário seja líder.
	 * 
	 * @throws Exception
	 */
	public boolean ehMeuLiderado(BigDecimal reqId, BigDecimal codUsu) throws Exception {
		// True when the chosen user appears as CODUSU in TCSRUS for the user linked to the
		// request's employee. Unlike getLeader and hasLeader, this query has no VINCULO filter.
		boolean ehLiderado = false;
		NativeSql sql = null;
		ResultSet res = null;

		// A null codUsu falls back to the authenticated user.
		final BigDecimal codUsuLogado = codUsu == null ? AuthenticationInfo.getCurrent().getUserID() : codUsu;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT 1 ");
			sql.appendSql("FROM TSIUSU USU ");
			sql.appendSql("INNER JOIN TFPREQ REQ ON REQ.CODFUNC=USU.CODFUNC AND REQ.CODEMP=USU.CODEMP ");
			sql.appendSql("INNER JOIN TCSRUS RUS ON RUS.CODUSUREL=USU.CODUSU ");
			sql.appendSql("WHERE RUS.CODUSU = :CODUSU ");
			sql.appendSql("AND REQ.ID=:ID");

			sql.setNamedParameter("ID", reqId);
			sql.setNamedParameter("CODUSU", codUsuLogado);
			res = sql.executeQuery();

			if (res.next())
				ehLiderado = true;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}

		return ehLiderado;
	}

	/**
	 * Delegates to the validated leader list LiderHelper returns for the employee's user. The
	 * result is a plain contains check on BigDecimal.equals, so the scale of the numbers must
	 * match.
	 */
	public boolean ehLiderado(BigDecimal codUsuFunc, BigDecimal codUsuLider) throws Exception {
		LiderHelper lHelper = new LiderHelper(jdbc);
		List<BigDecimal> codLideres = lHelper.getLideresValidados(codUsuFunc);

		return codLideres.contains(codUsuLider);
	}

	/**
	 * Método utilizado para saber se a requisição possui um líder
	 * 
	 * @param reqId
	 * @return Boolean informando a presença do Lider
	 * @throws Exception
	 */
	private boolean hasLeader(BigDecimal reqId) throws Exception {
		// getLeader returns either a string or an exception, never null, so the empty-string test
		// decides. The null test after it is never reached with null.
		String leaders = getLeader(reqId);
		return !"".equals(leaders) && leaders != null;
	}

	/**
	 * Método utilizado para saber se o funcionário possui um líder
	 * 
	 * @param codEmp
	 * @param codFunc
	 * @return
	 * @throws Exception
	 */
	public boolean hasLeader(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		// Looks up the employee's user and its TCSRUS links with VINCULO "S". The first branch
		// counts a related user only if that user's employee has SITUACAO 1 and VINCULO other than
		// 99. The second branch counts any related user with a TFPVPJ row. A single row from
		// either branch is enough.
		NativeSql sql = null;
		ResultSet res = null;
		boolean hasLeader = false;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT 1 FROM TFPFUN FUN\r\n");
			sql.appendSql("INNER JOIN TSIUSU USU ON USU.CODEMP=FUN.CODEMP AND USU.CODFUNC=FUN.CODFUNC\r\n");
			sql.appendSql("WHERE USU.CODUSU IN (\r\n");
			sql.appendSql("    SELECT RUS.CODUSU FROM TSIUSU USU\r\n");
			sql.appendSql("    INNER JOIN TCSRUS RUS ON RUS.CODUSUREL = USU.CODUSU\r\n");
			sql.appendSql("    WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND VINCULO = 'S'\r\n");
			sql.appendSql(") AND FUN.SITUACAO=1 AND FUN.VINCULO <> 99\r\n");
			sql.appendSql("UNION\r\n");
			sql.appendSql("SELECT 1 FROM TFPVPJ VPJ\r\n");
			sql.appendSql("INNER JOIN TSIUSU USU ON USU.CODUSU = VPJ.CODUSU\r\n");
			sql.appendSql("WHERE USU.CODUSU IN(\r\n");
			sql.appendSql("\tSELECT RUS.CODUSU FROM TSIUSU USU\r\n");
			sql.appendSql("\tINNER JOIN TCSRUS RUS ON RUS.CODUSUREL = USU.CODUSU\r\n");
			sql.appendSql("\tWHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND VINCULO = 'S'\r\n");
			sql.appendSql(")");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			res = sql.executeQuery();

			if (res.next())
				hasLeader = true;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}

		return hasLeader;
	}

	/**
	 * Retorna o código do usuário atráves do código empresa e o código do
	 * funcionário.
	 * 
	 * @param codFunc - Código do funcionário.
	 * @param codEmp  - Código da empresa.
	 * @return
	 * @throws Exception
	 */
	public BigDecimal getCodUsu(BigDecimal codFunc, BigDecimal codEmp) throws Exception {
		// Returns null when the employee has no user. With several users, the first row returned
		// wins.
		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODUSU FROM TSIUSU WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			res = sql.executeQuery();
			if (!res.next())
				return null;

			return res.getBigDecimal("CODUSU");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}
	}

	/**
	 * Atualiza as requisições de cada tipo e remove as que não possuem mais
	 * registro original.
	 * 
	 * @throws Exception
	 */
	public void atualizaReq() throws Exception {
		// Runs six sync steps, each in its own try block, so a failing step is printed and the
		// next one still runs. Only the final cleanup propagates its exception. The steps query
		// through the instance wrapper; the session opened here is closed in finally through its
		// handle.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			try {
				System.out.println("[Requisições][Ajuste de Ponto] Iniciado");
				atualizaTFPAPO();
				System.out.println("[Requisições][Ajuste de Ponto] Finalizado");
			} catch (Exception e) {
				System.err.println("[Requisições][Ajuste de Ponto] Erro");
				e.printStackTrace();
			}

			try {
				System.out.println("[Requisições][Afastamento] Iniciado");
				atualizaTFPREQAFAS();
				System.out.println("[Requisições][Afastamento] Finalizado");
			} catch (Exception e) {
				System.err.println("[Requisições][Afastamento] Erro");
				e.printStackTrace();
			}
			
			try {
				System.out.println("[Requisições][Dependentes] Iniciado");
				atualizaTFPREQDPD();
				System.out.println("[Requisições][Dependentes] Finalizado");
			} catch (Exception e) {
				System.err.println("[Requisições][Dependentes] Erro");
				e.printStackTrace();
			}

			try {
				System.out.println("[Requisições][Férias] Iniciado");
				atualizaTFPSFE();
				System.out.println("[Requisições][Férias] Finalizado");
			} catch (Exception e) {
				System.err.println("[Requisições][Férias] Erro");
				e.printStackTrace();
			}

			try {
				System.out.println("[Requisições][Dados] Iniciado");
				atualizaTFPACD();
				System.out.println("[Requisições][Dados] Finalizado");
			} catch (Exception e) {
				System.err.println("[Requisições][Dados] Erro");
				e.printStackTrace();
			}

			try {
				System.out.println("[Requisições][Endereço] Iniciado");
				atualizaTFPAEN();
				System.out.println("[Requisições][Endereço] Finalizado");
			} catch (Exception e) {
				System.err.println("[Requisições][Endereço] Erro");
				e.printStackTrace();
			}
			
			System.out.println("[Requisições][Geral] Iniciado");
			atualizaRequisicoesSemOriginais();
			System.out.println("[Requisições][Geral] Finalizado");
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			JapeSession.close(hnd);
			closeStatements(sql, res);
		}
	}

	
	/**
	 * Remove as requisições que não dispõem mais de registros originais.
	 * 
	 * Ex. Essa requisição é de férias mas não possui uma solicitação de férias original.
	 * Assim não possuímos informações sobre essa requisição de férias.
	 * 
	 * São verificadas as requisições de Férias (V), Ponto (P) e Afastamento (F).
	 */
	private void atualizaRequisicoesSemOriginais() throws Exception {
		// Each V, P or F request whose origin row no longer exists is removed through
		// FeriasMaisHelper.deletarRequisicao. UNION returns each ID once.
		ResultSet rs = null;
		NativeSql sql = null;
		
		FeriasMaisHelper helper = new FeriasMaisHelper(jdbc);
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ID FROM TFPREQ REQ WHERE REQ.ORIGEMTIPO = 'V' AND NOT EXISTS (SELECT SFE.ID FROM TFPSFE SFE WHERE SFE.ID = REQ.ORIGEMID)\n");
			sql.appendSql("UNION\n");
			sql.appendSql("SELECT ID FROM TFPREQ REQ WHERE REQ.ORIGEMTIPO = 'P' AND NOT EXISTS (SELECT APO.NUAJUSTE FROM TFPAPO APO WHERE APO.NUAJUSTE = REQ.ORIGEMID)\n");
			sql.appendSql("UNION\n");
			sql.appendSql("SELECT ID FROM TFPREQ REQ WHERE REQ.ORIGEMTIPO = 'F' AND NOT EXISTS (SELECT AFAS.ID FROM TFPREQAFAS AFAS WHERE AFAS.ID = REQ.ORIGEMID)");
			rs = sql.executeQuery();
			
			while(rs.next())
				helper.deletarRequisicao(rs.getBigDecimal("ID"));
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				rs = null;
				e.printStackTrace();
			}
			
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Retorna descrição/nome/valor dos campos referentes a um funcionário passando
	 * (codemp,codfunc) por parâmetro. No formato de um JsonObject e com os seguintes campos:
	 *           - NOMEFUNC
	 *           - CODFUNC
	 *           - NOMEFANTASIA
	 *           - CODEMP
	 *           - DESCRCARGO
	 *           - DESCRDEP
	 *           - CODDEP
	 * 
	 * @param codEmp Código da Empresa do Func.
	 * @param codFunc Código do Func a ser capturado.
	 * @return JSONObject com os campos supra-descritos.
	 * @throws Exception
	 */
	public JsonObject getFuncionario(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		// The inner joins to TFPCAR, TFPDEP and TSIEMP mean an employee without a matching cargo,
		// department or company also gets PES_E00160.
		JsonObject json = null;
		ResultSet rs = null;
		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT FUN.NOMEFUNC, FUN.CODFUNC, EMP.NOMEFANTASIA, FUN.CODEMP, CAR.DESCRCARGO, DEP.DESCRDEP, DEP.CODDEP");
			sql.appendSql(" FROM TFPFUN FUN");
			sql.appendSql(" INNER JOIN TFPCAR CAR ON FUN.CODCARGO = CAR.CODCARGO");
			sql.appendSql(" INNER JOIN TFPDEP DEP ON FUN.CODDEP = DEP.CODDEP");
			sql.appendSql(" INNER JOIN TSIEMP EMP ON FUN.CODEMP = EMP.CODEMP");
			sql.appendSql(" WHERE FUN.CODEMP = :CODEMP AND FUN.CODFUNC = :CODFUNC");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			rs = sql.executeQuery();

			if (!rs.next())
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00160", new Exception("Funcionário não encontrado"));

			json = new JsonObject();
			json.addProperty("NOMEFUNC", AnalyticUtils.upperCaseFirsts(rs.getString("NOMEFUNC")));
			json.addProperty("CODFUNC", rs.getBigDecimal("CODFUNC"));
			json.addProperty("NOMEFANTASIA", AnalyticUtils.upperCaseFirsts(rs.getString("NOMEFANTASIA")));
			json.addProperty("CODEMP", rs.getBigDecimal("CODEMP"));
			json.addProperty("DESCRCARGO", AnalyticUtils.upperCaseFirsts(rs.getString("DESCRCARGO")));
			json.addProperty("DESCRDEP", AnalyticUtils.upperCaseFirsts(rs.getString("DESCRDEP")));
			json.addProperty("CODDEP", rs.getBigDecimal("CODDEP"));
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				rs = null;
				e.printStackTrace();
			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return json;
	}

	/**
	 * Resolves the user of the employee's superior, CODFUNCSUP in company CODEMPFUNCSUP. When no
	 * superior is set, or the employee row is missing, it falls back to getCodUsuDP. The result
	 * may be null when the chosen employee has no user.
	 */
	private BigDecimal getFuncCodUsu(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		BigDecimal codUsu = null;
		ResultSet rs = null;
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODFUNCSUP, CODEMPFUNCSUP FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			rs = sql.executeQuery();
			if (rs.next()) {
				BigDecimal codFuncSup = rs.getBigDecimal("CODFUNCSUP");
				BigDecimal codEmpFuncSup = rs.getBigDecimal("CODEMPFUNCSUP");
				if (codFuncSup != null && codEmpFuncSup != null)
					codUsu = getCodUsu(codFuncSup, codEmpFuncSup);
				else {
					// Sem superior informado: usa o usuário do DP da empresa
					codUsu = getCodUsuDP(codEmp);
				}
			}
			else {
				codUsu = getCodUsuDP(codEmp);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				rs = null;
				e.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return codUsu;
	}

	/**
	 * Takes the first employee of the company with PERTENCEDP "S" and SITUACAO 0 and returns that
	 * employee's user. It returns null when there is no such employee or user.
	 */
	private BigDecimal getCodUsuDP(BigDecimal codEmp) throws Exception {
		String query = "SELECT CODFUNC FROM TFPFUN WHERE CODEMP = :CODEMP AND PERTENCEDP = 'S' AND SITUACAO = 0";
		NativeSql sql = null;
		ResultSet rs = null;
		BigDecimal codUsu = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			rs = sql.executeQuery();
			if (rs.next()) {
				BigDecimal codFunc = rs.getBigDecimal("CODFUNC");
				if (codFunc != null) {
					codUsu = getCodUsu(codFunc, codEmp);
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				rs = null;
				e.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return codUsu;
	}

	/**
	 * Chooses the user under which the sync steps create missing requests: the employee's own user
	 * first, then the superior or fallback chain of getFuncCodUsu. The result may still be null.
	 */
	private BigDecimal getCodUsuForUpdate(BigDecimal codEmp, BigDecimal codFunc) throws Exception {

		BigDecimal codUsu = getCodUsu( codFunc, codEmp);
		if (codUsu != null)
			return codUsu;

		return getFuncCodUsu(codEmp, codFunc);
	}

	/**
	 * Creates a request for each pending TFPAPO adjustment that has none, with permissions ignored
	 * and forced status 0. codUsu is passed as found, possibly null. The Afastamento and Férias
	 * steps replace null with zero.
	 */
	private void atualizaTFPAPO() throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT NUAJUSTE, CODFUNC, CODEMP, DHSOLICIT, OBSERVACAO, DHSOLICIT, CODFUNC, CODEMP, STATUS");
			sql.appendSql(" FROM TFPAPO APO");
			sql.appendSql(" WHERE APO.STATUS = 'P'");
			// The NOT EXISTS test makes the step repeatable. A second run skips adjustments that
			// already have a P request.
			sql.appendSql(" AND NOT EXISTS (SELECT ORIGEMID FROM TFPREQ WHERE APO.CODFUNC = CODFUNC AND APO.CODEMP = CODEMP AND ORIGEMID = APO.NUAJUSTE AND ORIGEMTIPO = 'P')");
	
			res = sql.executeQuery();
			while (res.next()) {
				BigDecimal codUsu = getCodUsuForUpdate(res.getBigDecimal("CODEMP"), res.getBigDecimal("CODFUNC"));
				RequestData request = new RequestData();
				request.codOrig = res.getBigDecimal("NUAJUSTE"); // ID
				request.codFunc = res.getBigDecimal("CODFUNC");
				request.codEmp = res.getBigDecimal("CODEMP");
				request.dtCriacao = res.getTimestamp("DHSOLICIT");
				request.obs = res.getString("OBSERVACAO");
				request.impacto = BigDecimal.ZERO;
				request.origType = ProcessoManager.RequestType.AjustePonto;
				request.codUsu = codUsu;
				createRequest(request, codUsu, true, 0);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			closeStatements(sql,res);
		}

	}

	/**
	 * Has no status filter, so every TFPREQAFAS row without an F request gets one. Its DESCRICAO
	 * becomes the observation.
	 */
	private void atualizaTFPREQAFAS() throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ID, CODEMP, CODFUNC, DESCRICAO");
			sql.appendSql(" FROM TFPREQAFAS AFA");
			sql.appendSql(" WHERE NOT EXISTS (SELECT ORIGEMID FROM TFPREQ WHERE AFA.CODFUNC = CODFUNC AND AFA.CODEMP = CODEMP AND ORIGEMID = AFA.ID AND ORIGEMTIPO = 'F')");
	
			res = sql.executeQuery();
			while (res.next()) {
				BigDecimal codUsu = getCodUsuForUpdate(res.getBigDecimal("CODEMP"), res.getBigDecimal("CODFUNC"));
				RequestData request = new RequestData();
				request.codOrig = res.getBigDecimal("ID");
				request.codEmp = res.getBigDecimal("CODEMP");
				request.codFunc = res.getBigDecimal("CODFUNC");
				request.obs = res.getString("DESCRICAO");
				request.impacto = BigDecimal.ZERO;
				request.origType = ProcessoManager.RequestType.Afastamento;
				request.codUsu = codUsu;
				createRequest(request, codUsu == null ? BigDecimal.ZERO : codUsu, true, 0);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			closeStatements(sql,res);
		}
	}

	/**
	 * Creates D requests without copying an observation or creation date, and leaves
	 * request.codUsu unset. The resolved user is only passed as the creator.
	 */
	private void atualizaTFPREQDPD() throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ID, CODEMP, CODFUNC");
			sql.appendSql(" FROM TFPREQDPD TA");
			sql.appendSql(" WHERE NOT EXISTS (SELECT ORIGEMID FROM TFPREQ WHERE TA.CODFUNC = CODFUNC AND TA.CODEMP = CODEMP AND ORIGEMID = TA.ID AND ORIGEMTIPO = 'D')");
	
			res = sql.executeQuery();
			while (res.next()) {
				BigDecimal codUsu = getCodUsuForUpdate(res.getBigDecimal("CODEMP"), res.getBigDecimal("CODFUNC"));
				RequestData request = new RequestData();
				request.codOrig = res.getBigDecimal("ID");
				request.codEmp = res.getBigDecimal("CODEMP");
				request.codFunc = res.getBigDecimal("CODFUNC");
				request.impacto = BigDecimal.ZERO;
				request.origType = ProcessoManager.RequestType.Dependente;
				createRequest(request, codUsu, true, 0);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			closeStatements(sql,res);
		}
	}

	/**
	 * Handles pending (P) and approved (A) TFPSFE solicitations that have no V request. Pending
	 * ones are inserted with forced status 0 and approved ones with 2, so an approved solicitation
	 * does not reappear as open.
	 */
	@SuppressWarnings("deprecation")
	private void atualizaTFPSFE() throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		try {
			FeriasMaisHelper helper = new FeriasMaisHelper(jdbc);

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ID, CODEMP, CODFUNC, DHSOLICIT, OBSERVACAO, STATUS, NUSOLICIT, DTINIAQUI ");
			sql.appendSql(" FROM TFPSFE SFE");
			sql.appendSql(" WHERE SFE.STATUS IN ('P', 'A')");
			sql.appendSql(" AND NOT EXISTS (SELECT ORIGEMID FROM TFPREQ WHERE SFE.CODFUNC = CODFUNC AND SFE.CODEMP = CODEMP AND ORIGEMID = SFE.ID AND ORIGEMTIPO = 'V')");
	
			res = sql.executeQuery();
			while (res.next()) {
				String status = res.getString("STATUS");
				BigDecimal id = res.getBigDecimal("ID");
				BigDecimal codEmp = res.getBigDecimal("CODEMP");
				BigDecimal codFunc = res.getBigDecimal("CODFUNC");
				// Solicitações sem ID recebem um novo sequencial antes de gerar a requisição
				if (id == null) {
					// A solicitation without an ID first gets the next sequence from
					// FeriasMaisHelper, written back to TFPSFE. The new request then points to a
					// real ID.
					BigDecimal nuSolicit = res.getBigDecimal("NUSOLICIT");
					java.sql.Date dtIniAqui = res.getDate("DTINIAQUI");

					id = helper.getMaxSequencia();
					helper.updateIdSfe(id, codEmp, codFunc, nuSolicit, dtIniAqui);
				}
				BigDecimal codUsu = getCodUsuForUpdate(res.getBigDecimal("CODEMP"), res.getBigDecimal("CODFUNC"));
				RequestData request = new RequestData();
				request.codOrig = id;
				request.codEmp = codEmp;
				request.codFunc = codFunc;
				request.dtCriacao = res.getTimestamp("DHSOLICIT");
				request.obs = res.getString("OBSERVACAO");
				request.impacto = BigDecimal.ZERO;
				request.origType = ProcessoManager.RequestType.Ferias;
				request.codUsu = codUsu;
				createRequest(request, null, codUsu == null ? BigDecimal.ZERO : codUsu, true, "P".equals(status) ? 0 : 2, false);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			closeStatements(sql,res);
		}
	}

	/**
	 * Pending TFPACD changes without a C request get a DadosCadastrais request with forced status
	 * 0.
	 */
	private void atualizaTFPACD() throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ID, CODEMP, CODFUNC, DHSOLICIT");
			sql.appendSql(" FROM TFPACD ACD");
			sql.appendSql(" WHERE ACD.STATUS = 'P'");
			sql.appendSql(" AND NOT EXISTS (SELECT ORIGEMID FROM TFPREQ WHERE ACD.CODFUNC = CODFUNC AND ACD.CODEMP = CODEMP AND ORIGEMID = ACD.ID AND ORIGEMTIPO = 'C')");
	
			res = sql.executeQuery();
			while (res.next()) {
				BigDecimal codUsu = getCodUsuForUpdate(res.getBigDecimal("CODEMP"), res.getBigDecimal("CODFUNC"));
				RequestData request = new RequestData();
				request.codOrig = res.getBigDecimal("ID");
				request.codEmp = res.getBigDecimal("CODEMP");
				request.codFunc = res.getBigDecimal("CODFUNC");
				request.dtCriacao = res.getTimestamp("DHSOLICIT");
				request.impacto = BigDecimal.ZERO;
				request.origType = ProcessoManager.RequestType.DadosCadastrais;
				request.codUsu = codUsu;
				createRequest(request, codUsu, true, 0);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			closeStatements(sql,res);
		}
	}

	/**
	 * Pending TFPAEN changes without an E request get an Endereco request with forced status 0.
	 */
	private void atualizaTFPAEN() throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ID, CODEMP, CODFUNC, DHSOLICIT");
			sql.appendSql(" FROM TFPAEN AEN");
			sql.appendSql(" WHERE AEN.STATUS = 'P'");
			sql.appendSql(" AND NOT EXISTS (SELECT ORIGEMID FROM TFPREQ WHERE AEN.CODFUNC = CODFUNC AND AEN.CODEMP = CODEMP AND ORIGEMID = AEN.ID AND ORIGEMTIPO = 'E')");
	
			res = sql.executeQuery();
			while (res.next()) {
				BigDecimal codUsu = getCodUsuForUpdate(res.getBigDecimal("CODEMP"), res.getBigDecimal("CODFUNC"));
				RequestData request = new RequestData();
				request.codOrig = res.getBigDecimal("ID");
				request.codEmp = res.getBigDecimal("CODEMP");
				request.codFunc = res.getBigDecimal("CODFUNC");
				request.dtCriacao = res.getTimestamp("DHSOLICIT");
				request.impacto = BigDecimal.ZERO;
				request.origType = ProcessoManager.RequestType.Endereco;
				request.codUsu = codUsu;
				createRequest(request, codUsu, true, 0);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			closeStatements(sql,res);
		}
	}

	/**
	 * Finds TFPREQ requests with status -1, 0 or 1 that have no TFPDPT item of type R, and
	 * recreates their item through fixTFPDPT. The scan walks IDs in windows of 200.
	 */
	public void atualizaRegistrosTFPDPT() throws Exception {
		NativeSql sql = null;
		NativeSql dptSql = null;
		ResultSet res = null;
		ResultSet resDpt = null;
		try {
			dptSql = new NativeSql(jdbc);
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TFPREQ WHERE STATUS IN(-1,0,1) AND ID >=:LAST AND ID<=:CURRENT");
			sql.setReuseStatements(true);

			// Percorre as requisições em blocos de 200 IDs
			BigDecimal maxId = FolhaUtils.getNewId(jdbc, "TFPREQ", "ID").subtract(BigDecimal.ONE);
			// maxId is the next free ID minus one, which is the highest existing ID. Both ends of
			// each window are inclusive, so IDs 200, 400 and so on are read twice; the second read
			// finds the item already present. Example: maxId 450 gives windows 0–200, 200–400 and
			// 400–600.
			BigDecimal current = BigDecimal.ZERO;
			BigDecimal lastSearch = BigDecimal.ZERO;
			while (current.compareTo(maxId) <= 0) {
				lastSearch = current;
				current = current.add(BigDecimal.valueOf(200));
				sql.setNamedParameter("CURRENT", current);
				sql.setNamedParameter("LAST", lastSearch);

				res = sql.executeQuery();
				while (res.next()) {
					BigDecimal id = res.getBigDecimal("ID");
					// Builds the exact PKS text, for example
					// "ID:7|CODEMP:1|CODFUNC:25|ORIGEMTIPO:V|", which the lookup below compares
					// for equality.
					StringBuilder pks = new StringBuilder();
					pks.append("ID:");
					pks.append(id);
					pks.append("|CODEMP:");
					pks.append(res.getBigDecimal("CODEMP"));
					pks.append("|CODFUNC:");
					pks.append(res.getBigDecimal("CODFUNC"));
					pks.append("|ORIGEMTIPO:");
					pks.append(res.getString("ORIGEMTIPO"));
					pks.append("|");
					// The lookup is rebuilt for each row, and the previous result set is closed
					// first.
					dptSql.resetSqlBuf();
					if (resDpt != null) {
						resDpt.close();
						resDpt = null;
					}
					dptSql.appendSql("SELECT * FROM TFPDPT WHERE TIPO='R' AND PKS=:PKS");
					dptSql.setNamedParameter("PKS", pks.toString());
					resDpt = dptSql.executeQuery();

					// Requisição sem item na timeline: recria o item
					if (!resDpt.next()) {
						fixTFPDPT(id);
					}
				}
				if (res != null) {
					res.close();
					res = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			closeStatements(dptSql, res);
			if (resDpt != null) {
				resDpt.close();
				resDpt = null;
			}
		}
	}

	/**
	 * Creates a timeline item with the same title, description and key order as createRequest and
	 * returns its id. It does not check whether an item already exists.
	 */
	public int fixTFPDPT(BigDecimal reqId) throws Exception {
		try {
			RequestData data = buildRequestType(reqId);
			String reqTitle = ProcessoManager.singleton().getProcesso(data.origType).title;

			TimelineItem ti = (new DPManager()).addToTimeline().setTitulo("Requisição de *" + reqTitle + "*").setDescricao(data.obs).setTimelineItemType(TimelineItem.TimelineItemType.Requisicao)
					.appendPk("ID", data.id).appendPk("CODEMP", data.codEmp).appendPk("CODFUNC", data.codFunc).appendPk("ORIGEMTIPO", data.origType.toString()).build();

			return ti.id;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Every reader receives the TFPREQ ID. Some join TFPREQ themselves and others resolve ORIGEMID
	 * first through getOrigemId. Types without a case throw PES_E01147.
	 * getAlteracaoTempCargaHorariaGP is not reached from here.
	 */
	public JsonObject getRequestData(BigDecimal reqId, ProcessoManager.RequestType type) throws Exception {

		switch (type) {
			case Beneficio:
				return getBeneficioData(reqId);
			case Transferencia:
				return getTransferenciaData(reqId);
			case Dependente:
				return getDependenteReqData(reqId);
			case Rescisao:
				return getRescisaoReqData(reqId);
			case Afastamento:
				return getAfastamentoReqData(reqId);
			case Ferias:
				return getFeriasData(reqId);
			case AjustePonto:
				return getAjustePontoData(reqId);
			case DadosCadastrais:
				return getDadosCadastraisData(reqId);
			case Endereco:
				return getEnderecoData(reqId);
			case Admissao:
				return getAdmissaoData(reqId);
			case CargoSalario:
				return getCargoSalarioData(reqId);
			case ExclusaoBenefico:
				return getExclusaoBeneficoReqData(reqId);
			case ExclusaoLiderado:
				return getExclusaoLideradoData(reqId);
			case HorasExtras:
				return getHorasExtrasData(reqId);
			case AlteracaoTempCargaHoraria:
				return getAlteracaoTempCargaHoraria(reqId);
			default:
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01147", new Exception("Tipo de Requisição (" + type + ") não possui função de retorno de informações definida"));
		}
	}
	
	/**
	 * Unlike getAlteracaoTempCargaHoraria, reqId is compared with REQ.ORIGEMID, so this method
	 * expects the origin ID. It adds the schedule description from TFPCGH. Missing dates become
	 * empty strings, and no row throws PES_E01148.
	 */
	public JsonObject getAlteracaoTempCargaHorariaGP(BigDecimal reqId) throws Exception {
		JsonObject result = new JsonObject();
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql(" PONTCF.DTINI, PONTCF.DTFIM,  PONTCF.TIPTROCA, PONTCF.CODCARGAHOR, PONTCF.OBSERVACAO,  (SELECT CGH.DESCRCARGAHOR FROM TFPCGH CGH WHERE CGH.CODCARGAHOR = PONTCF.CODCARGAHOR) AS DESCRCARGAHOR,  PONTCF.CODUSU ");
			sql.appendSql(" FROM TFPREQPONTCF PONTCF ");
			sql.appendSql(" INNER JOIN TFPREQ REQ ON REQ.ORIGEMID=PONTCF.ID ");
			sql.appendSql(" WHERE REQ.ORIGEMTIPO='G' AND REQ.ORIGEMID = :ID ");
			sql.setNamedParameter("ID", reqId);
			res = sql.executeQuery();
			if (res.next()) {
				Date dtIni = res.getDate("DTINI");
				Date dtFim = res.getDate("DTFIM");
				if(dtIni != null) {result.addProperty("DTINI", TimeUtils.formataDDMMYYYY(dtIni));} else {result.addProperty("DTINI", "");}
				if(dtFim != null) {result.addProperty("DTFIM", TimeUtils.formataDDMMYYYY(dtFim));} else {result.addProperty("DTFIM", "");}
				result.addProperty("TIPTROCA", res.getBigDecimal("TIPTROCA"));
				result.addProperty("CODCARGAHOR", res.getBigDecimal("CODCARGAHOR"));
				result.addProperty("OBSERVACAO", res.getString("OBSERVACAO"));
				result.addProperty("DESCRCARGAHOR", res.getString("DESCRCARGAHOR"));
				result.addProperty("CODUSU", res.getBigDecimal("CODUSU"));
			} else {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01148", new Exception("Não foi possível recuperar as informações da requisição de Alteração de Carga Horária"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}
		return result;
	}

    /**
     * Reads the first TFPREQPONTCF row linked to the G request with this TFPREQ ID. ORIGEMID is
     * the row's ID read as a string, and missing DTINI or DTFIM become empty strings.
     */
    public JsonObject getAlteracaoTempCargaHoraria(BigDecimal reqId) throws Exception {
        JsonObject result = new JsonObject();
        NativeSql sql = null;
        ResultSet res = null;

        try{
            sql = new NativeSql(jdbc);
            sql.appendSql(" SELECT ");
            sql.appendSql(" PONTCF.ID, PONTCF.CODEMP, PONTCF.CODFUNC, PONTCF.DTINI, PONTCF.DTFIM,  PONTCF.TIPTROCA, PONTCF.SEQUENCIA, PONTCF.CODCARGAHOR, PONTCF.OBSERVACAO,  PONTCF.CODUSU, PONTCF.DTALTER ");
            sql.appendSql(" FROM TFPREQPONTCF PONTCF ");
            sql.appendSql(" INNER JOIN TFPREQ REQ ON REQ.ORIGEMID=PONTCF.ID ");
            sql.appendSql(" WHERE REQ.ORIGEMTIPO='G' AND REQ.ID=:ID ");
            sql.setNamedParameter("ID", reqId);

            res = sql.executeQuery();

            if(!res.next())
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01149",
                        new Exception("Não foi possível recuperar as informações da requisição de Alteração de Carga Horária"));

            result.addProperty("CODEMP",    res.getBigDecimal("CODEMP"));
            result.addProperty("CODFUNC",   res.getBigDecimal("CODFUNC"));

            final Date dtIni = res.getDate("DTINI");
            final Date dtFim = res.getDate("DTFIM");

            if(dtIni != null)
                result.addProperty("DTINI", TimeUtils.formataDDMMYYYY(dtIni));
            else
                result.addProperty("DTINI", "");

            if(dtFim != null)
                result.addProperty("DTFIM", TimeUtils.formataDDMMYYYY(dtFim));
            else
                result.addProperty("DTFIM", "");

            result.addProperty("DTALTER",   TimeUtils.formataDDMMYYYY(res.getDate("DTALTER")));
            result.addProperty("TIPTROCA",  res.getBigDecimal("TIPTROCA"));
            result.addProperty("SEQUENCIA", res.getBigDecimal("SEQUENCIA"));
            result.addProperty("CODCARGAHOR", res.getBigDecimal("CODCARGAHOR"));
            result.addProperty("OBSERVACAO", res.getString("OBSERVACAO"));
            result.addProperty("ORIGEMID", res.getString("ID"));
            result.addProperty("CODUSU", res.getBigDecimal("CODUSU"));

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }

        return result;
    }

    /**
     * Recupera todos os registros da tabela TFPREQPONTCF ligados à requisição de
     * Alteração de Carga Horária, e não apenas um deles.
     * @param reqId ID da requisição.
     * @return Retorna todos os dados da requisição de alteração de carga horária.
     * @throws Exception Devido à manipulação de banco dados.
     */
    public List<AlteracaoTempCargaHorariaReq> getAlteracaoTempCargaHorariaList(BigDecimal reqId) throws Exception {
        // Returns every linked row in database order, with dates kept as timestamps. No match
        // gives an empty list, not an error.
        List<AlteracaoTempCargaHorariaReq> alteracaoTempCargaHorariaReq = new ArrayList<>();

        NativeSql sql = null;
        ResultSet res = null;

        try{
            sql = new NativeSql(jdbc);
            sql.appendSql(" SELECT ");
            sql.appendSql(" PONTCF.CODEMP, PONTCF.CODFUNC, PONTCF.DTINI, PONTCF.DTFIM,  PONTCF.TIPTROCA, PONTCF.SEQUENCIA, PONTCF.CODCARGAHOR, PONTCF.OBSERVACAO,  PONTCF.CODUSU ");
            sql.appendSql(" FROM TFPREQPONTCF PONTCF ");
            sql.appendSql(" INNER JOIN TFPREQ REQ ON REQ.ORIGEMID=PONTCF.ID ");
            sql.appendSql(" WHERE REQ.ORIGEMTIPO='G' AND REQ.ID=:ID ");
            sql.setNamedParameter("ID", reqId);

            res = sql.executeQuery();

            while(res.next()) {
                final AlteracaoTempCargaHorariaReq altReq = new AlteracaoTempCargaHorariaReq();

                altReq.setCODEMP(res.getBigDecimal("CODEMP"));
                altReq.setCODFUNC(res.getBigDecimal("CODFUNC"));
                altReq.setDTINI(res.getTimestamp("DTINI"));
                altReq.setDTFIM(res.getTimestamp("DTFIM"));
                altReq.setTIPTROCA(res.getBigDecimal("TIPTROCA"));
                altReq.setSEQUENCIA(res.getBigDecimal("SEQUENCIA"));
                altReq.setCODCARGAHOR(res.getBigDecimal("CODCARGAHOR"));
                altReq.setOBSERVACAO(res.getString("OBSERVACAO"));
                altReq.setCODUSU(res.getBigDecimal("CODUSU"));

                alteracaoTempCargaHorariaReq.add(altReq);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }

        return alteracaoTempCargaHorariaReq;
    }

    /**
     * Reads TFPREQHORAEXTRA by origin ID. QTDMINUTOS is converted to hours by FolhaTimeUtils, and
     * the employee and company names are added only when non-empty.
     */
    private JsonObject getHorasExtrasData(BigDecimal reqId) throws Exception {
        JsonObject result = new JsonObject();
        NativeSql sql = null;
        ResultSet res = null;
        // Resolved before the try, so an unknown request throws PES_E01157 without reaching the
        // query.
        BigDecimal origemId = getOrigemId(reqId);

        try {
            sql = new NativeSql(this.jdbc);
            sql.appendSql("SELECT");
            sql.appendSql(" REQ.CODEMP");
            sql.appendSql(", REQ.CODFUNC");
            sql.appendSql(", REQ.DTHORAEXTRA");
            sql.appendSql(", REQ.QTDMINUTOS");
            sql.appendSql(", REQ.MOTIVO");
            sql.appendSql(", (SELECT FUN.NOMEFUNC FROM TFPFUN FUN WHERE FUN.CODFUNC = REQ.CODFUNC AND FUN.CODEMP = REQ.CODEMP) AS NOMEFUNC");
            sql.appendSql(", (SELECT EMP.NOMEFANTASIA FROM TSIEMP EMP WHERE REQ.CODEMP = EMP.CODEMP) AS NOMEFANTASIA");
            sql.appendSql(" FROM TFPREQHORAEXTRA REQ ");
            sql.appendSql(" WHERE REQ.ID = :ID");
            sql.setNamedParameter("ID", origemId);
            res = sql.executeQuery();

            if (!res.next()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01150",
                        new Exception("Não foi possível recuperar as informações da requisição de horas extras"));
            }

            String nomeFunc = res.getString("NOMEFUNC");
            String nomeFantasia = res.getString("NOMEFANTASIA");

            result.addProperty("ORIGEMID", origemId);
            result.addProperty("MOTIVO", res.getString("MOTIVO"));
            result.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
            result.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
            result.addProperty("DTHORAEXTRA", TimeUtils.formataDDMMYYYY(res.getDate("DTHORAEXTRA")));
            result.addProperty("HORAS", FolhaTimeUtils.converterMinutosEmHoras(res.getInt("QTDMINUTOS")));

            if (nomeFunc != null && !"".equals(nomeFunc))
                result.addProperty("NOMEFUNC", nomeFunc);

            if (nomeFantasia != null && !"".equals(nomeFantasia))
                result.addProperty("NOMEFANTASIA", nomeFantasia);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }

        return result;
    }

    /**
     * Reads TFPREQEXCLIDERADO by origin ID and gets the leader's name through the leader's TSIUSU
     * row. Because of the inner join, a CODLIDER with no user row throws PES_E01151. Each property
     * is added only when present.
     */
    private JsonObject getExclusaoLideradoData(BigDecimal reqId) throws Exception {
        JsonObject result = new JsonObject();
        NativeSql sql = null;
        ResultSet res = null;
        BigDecimal origemId = getOrigemId(reqId);

        try {
            sql = new NativeSql(this.jdbc);

            sql.appendSql("SELECT");
            sql.appendSql(" REQ.CODEMP");
            sql.appendSql(", REQ.CODFUNCLIDERADO");
            sql.appendSql(", REQ.CODLIDER");
            sql.appendSql(", (SELECT FUN.NOMEFUNC FROM TFPFUN FUN WHERE FUN.CODFUNC = REQ.CODFUNCLIDERADO AND FUN.CODEMP = REQ.CODEMP) AS NOMEFUNC");
            sql.appendSql(", (SELECT EMP.NOMEFANTASIA FROM TSIEMP EMP WHERE REQ.CODEMP = EMP.CODEMP) AS NOMEFANTASIA");
            sql.appendSql(", (SELECT FUN.NOMEFUNC FROM TFPFUN FUN WHERE FUN.CODFUNC = USU.CODFUNC AND FUN.CODEMP = USU.CODEMP) AS NOMELIDER");
            sql.appendSql(" FROM TFPREQEXCLIDERADO REQ INNER JOIN TSIUSU USU ON REQ.CODLIDER = USU.CODUSU");
            sql.appendSql(" WHERE ID = :ID");
            sql.setNamedParameter("ID", origemId);

            res = sql.executeQuery();

            if (!res.next()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01151",
                        new Exception("Não foi possível recuperar as informações da requisição de exclusão de liderdo!"));
            }

            final BigDecimal codEmp = res.getBigDecimal("CODEMP");
            final BigDecimal codFuncLiderado = res.getBigDecimal("CODFUNCLIDERADO");
            final BigDecimal codLider = res.getBigDecimal("CODLIDER");
            final String nomeFunc = res.getString("NOMEFUNC");
            final String nomeFantasia = res.getString("NOMEFANTASIA");
            final String nomeLider = res.getString("NOMELIDER");

            if (codEmp != null)
                result.addProperty("CODEMP", codEmp);

            if (codFuncLiderado != null)
                result.addProperty("CODFUNCLIDERADO", codFuncLiderado);

            if (codLider != null)
                result.addProperty("CODLIDER", codLider);

            if (nomeFunc != null && !nomeFunc.equals(""))
                result.addProperty("NOMEFUNC", nomeFunc);

            if (nomeFantasia != null && !nomeFantasia.equals(""))
                result.addProperty("NOMEFANTASIA", nomeFantasia);

            if (nomeLider != null && !nomeLider.equals(""))
                result.addProperty("NOMELIDER", res.getString("NOMELIDER"));

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }

        return result;
    }
    
    /**
     * Reads TFPAEN by origin ID and turns codes into descriptions through PortalRhMaisHelper. Each
     * description and the number are stored under two keys: DESCREND/LOGRADOURO, DESCBAI/BAIRRO,
     * DESCCID/NOMECID and NUMEND/NUMERO.
     */
    private JsonObject getEnderecoData(BigDecimal reqId) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject result = new JsonObject();
        BigDecimal origemId = getOrigemId(reqId);

        try {
        	sql = new NativeSql(this.jdbc);

            sql.appendSql("SELECT ");
            sql.appendSql("AEN.* ");
            sql.appendSql("FROM TFPAEN AEN, ");
            sql.appendSql("TFPFUN FUN ");
            // The join with TFPFUN only requires the employee to exist; no FUN column is read.
            sql.appendSql("WHERE AEN.ID = :ID AND AEN.CODEMP = FUN.CODEMP AND AEN.CODFUNC = FUN.CODFUNC");
            sql.setNamedParameter("ID", origemId);

            res = sql.executeQuery();

            if (!res.next()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01152",
                        new Exception("Erro ao recuperar informações da requisição de alteração de endereço."));
            }

            final BigDecimal codEnd = res.getBigDecimal("CODEND");
            final String numEnd = res.getString("NUMEND");
            final String complemento = res.getString("COMPLEMENTO");
            final BigDecimal codBai = res.getBigDecimal("CODBAI");
            final BigDecimal codCid = res.getBigDecimal("CODCID");
            final String cep = res.getString("CEP");

            if (codEnd != null){
            	String endString = PortalRhMaisHelper.getDescEndereco(codEnd);
            	result.addProperty("DESCREND", endString);
            	result.addProperty("LOGRADOURO", endString);
                result.addProperty("CODEND", codEnd);
            }

            if (numEnd != null && !numEnd.equals("")){
                result.addProperty("NUMEND", numEnd);
                result.addProperty("NUMERO", numEnd);
            }

            if (complemento != null)
                result.addProperty("COMPLEMENTO", complemento);

            if (codBai != null){
            	String bairroString = PortalRhMaisHelper.getDescBairro(codBai);
                result.addProperty("DESCBAI", bairroString);
                result.addProperty("BAIRRO", bairroString);
                result.addProperty("CODBAI", codBai);
            }

            if (codCid != null){
            	String cidadeString = PortalRhMaisHelper.getDescCidade(codCid);
                result.addProperty("DESCCID", cidadeString);
                result.addProperty("NOMECID", cidadeString);
                result.addProperty("CODCID", codCid);
            }

            if (cep != null  && !cep.equals(""))
                result.addProperty("CEP", cep);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }

        return result;
    }

    /**
     * Returns the field label (CAMPO), the old value (ORG) and the new value (VALOR) of one TFPACD
     * change. Only NOMEFUNC, EMAIL, ESTADOCIVIL and NIVESC are mapped. Any other field produces
     * only VALOR set to "".
     */
    private JsonObject getDadosCadastraisData(BigDecimal reqId) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject json = null;
        BigDecimal origemId = getOrigemId(reqId);

        try {
            sql = new NativeSql(this.jdbc);
            sql.cleanParameters();
            sql.resetSqlBuf();
            sql.appendSql("SELECT ACD.*, FUN.NOMEFUNC, FUN.EMAIL, FUN.ESTADOCIVIL, FUN.NIVESC ");
            sql.appendSql("FROM TFPACD ACD ");
            sql.appendSql("INNER JOIN TFPFUN FUN ON FUN.CODEMP = ACD.CODEMP AND FUN.CODFUNC = ACD.CODFUNC ");
            sql.appendSql("WHERE ACD.ID = :ID");
            sql.setNamedParameter("ID", origemId);
            res = sql.executeQuery();

            if (!res.next()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01153",
                        new Exception("Solicitação de alteração cadastral não encontrada."));
            }

            String field = res.getString("CAMPO");
            String valor = "";

            json = new JsonObject();

            if (field.equals("NOMEFUNC")) {
                json.addProperty("CAMPO", "Nome");
                json.addProperty("ORG", AnalyticUtils.upperCaseFirsts(res.getString("VALORANTIGO")));
                valor = AnalyticUtils.upperCaseFirsts(res.getString("VALOR"));
            } else if (field.equals("EMAIL")) {
                json.addProperty("CAMPO", "E-Mail");
                json.addProperty("ORG", AnalyticUtils.upperCaseFirsts(res.getString("VALORANTIGO")));
                // The new e-mail is lower-cased, while the old one passes through upperCaseFirsts.
                valor = res.getString("VALOR").toLowerCase();
            } else if (field.equals("ESTADOCIVIL")) {
                json.addProperty("CAMPO", "Estado Civil");
                // Coded fields read the old value as an int and parse the new value's text, then
                // map both through PortalRhMaisHelper. A non-numeric VALOR throws
                // NumberFormatException.
                int aux = res.getInt("VALORANTIGO");
                json.addProperty("ORG", PortalRhMaisHelper.getEstadoCivil(aux));
                aux = Integer.parseInt(res.getString("VALOR"));
                valor = PortalRhMaisHelper.getEstadoCivil(aux);
            } else if (field.equals("NIVESC")) {
                json.addProperty("CAMPO", "Escolaridade");
                int aux = res.getInt("VALORANTIGO");
                json.addProperty("ORG", PortalRhMaisHelper.getNivelEsc(aux));
                aux = Integer.parseInt(res.getString("VALOR"));
                valor = PortalRhMaisHelper.getNivelEsc(aux);
            }

            json.addProperty("VALOR", valor);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }
        return json;
    }

    /**
     * Reads TFPAPO by NUAJUSTE together with the occurrence description, and the employee's CODUSU
     * as CODUSULIDERADO. DHSOLICIT is formatted as dd/MM/yyyy HH:mm, while DHAJUSTADA stays the
     * raw column text.
     */
    private JsonObject getAjustePontoData(BigDecimal reqId) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;

        final BigDecimal origemId = getOrigemId(reqId);

        final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        JsonObject json = null;

        try {
            sql = new NativeSql(this.jdbc);
            sql.cleanParameters();
            sql.resetSqlBuf();
            sql.appendSql("SELECT ");
            sql.appendSql("APO.*, HIS.CODHISTOCOR, HIS.DESCRHISTOCOR AS DESCROCOR, FUN.NOMEFUNC, FUN.CODUSU AS CODUSULIDERADO ");
            sql.appendSql("FROM TFPAPO APO ");
            sql.appendSql("INNER JOIN TFPHIS HIS ON HIS.CODHISTOCOR = APO.CODHISTOCOR ");
            sql.appendSql("INNER JOIN TFPFUN FUN ON FUN.CODFUNC = APO.CODFUNC AND FUN.CODEMP = APO.CODEMP ");
            sql.appendSql("WHERE APO.NUAJUSTE = :ID");
            sql.setNamedParameter("ID", origemId);
            res = sql.executeQuery();

            if (!res.next()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01154",
                        new Exception("Solicitação de ajuste de ponto não encontrada"));
            }

            json = new JsonObject();

            json.addProperty("ORIGEMID", origemId);
            json.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
            json.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
            json.addProperty("CODUSULIDERADO", res.getBigDecimal("CODUSULIDERADO"));
            json.addProperty("NUAJUSTE", res.getBigDecimal("NUAJUSTE"));
            json.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
            json.addProperty("DHSOLICIT", sdf.format(res.getTimestamp("DHSOLICIT")));
            json.addProperty("DHAJUSTADA", res.getString("DHAJUSTADA"));
            json.addProperty("OBSERVACAO", res.getString("OBSERVACAO"));
            json.addProperty("CAMPOAJUSTADO", res.getString("CAMPOAJUSTADO"));
            json.addProperty("CODMOTIVO", res.getString("CODHISTOCOR"));
            json.addProperty("DESCROCOR", res.getString("DESCROCOR"));
            json.addProperty("CODHISTOCOR", res.getBigDecimal("CODHISTOCOR"));
            json.addProperty("TIPO", res.getString("TIPO"));

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }
        return json;
    }

    /**
     * Reads TFPREQACS and looks up the new and old cargo descriptions by subquery. A missing cargo
     * gives a null description rather than an error.
     */
    private JsonObject getCargoSalarioData(BigDecimal reqId) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;

        final BigDecimal origemId = getOrigemId(reqId);

        JsonObject json = null;

        try {
            sql = new NativeSql(this.jdbc);
            sql.cleanParameters();
            sql.resetSqlBuf();
            sql.appendSql("SELECT ");
            sql.appendSql("ACS.*, ");
            sql.appendSql("(SELECT DESCRCARGO FROM TFPCAR WHERE CODCARGO = ACS.CARGO) AS DESCRCARGO, ");
            sql.appendSql("(SELECT DESCRCARGO FROM TFPCAR WHERE CODCARGO = ACS.CARGOANTIGO) AS DESCRCARGOANTIGO ");
            sql.appendSql("FROM TFPREQACS ACS ");
            sql.appendSql("WHERE ACS.ID = :ID");
            sql.setNamedParameter("ID", origemId);
            res = sql.executeQuery();

            if (!res.next()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01155",
                        new Exception("Solicitação de alteração de cargo e/ou salário não encontrada."));
            }

            json = new JsonObject();

            json.addProperty("ID", res.getBigDecimal("ID"));
            json.addProperty("CARGO", res.getBigDecimal("CARGO"));
            json.addProperty("DESCRCARGO", res.getString("DESCRCARGO"));
            json.addProperty("CARGOANTIGO", res.getBigDecimal("CARGOANTIGO"));
            json.addProperty("DESCRCARGOANTIGO", res.getString("DESCRCARGOANTIGO"));
            json.addProperty("CODHISTOCORCAR", res.getBigDecimal("CODHISTOCORCAR"));
            json.addProperty("DESCRHISTOCORCAR", res.getString("DESCRHISTOCORCAR"));
            json.addProperty("SALARIO", res.getBigDecimal("SALARIO"));
            json.addProperty("SALARIOANTIGO", res.getBigDecimal("SALARIOANTIGO"));
            json.addProperty("CODHISTOCORSAL", res.getBigDecimal("CODHISTOCORSAL"));
            json.addProperty("DESCRHISTOCORSAL", res.getString("DESCRHISTOCORSAL"));

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }

        return json;
    }

    /**
     * Reads TFPSFE with the company's PERMABONOPEC. The available balance is computed from the
     * current row by getSaldoFeriasDisponivel. No row throws PES_E01156.
     */
    private JsonObject getFeriasData(BigDecimal reqID) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;

        BigDecimal reqOrigemID = getOrigemId(reqID);
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        JsonObject returnJson = null;

        try {
            sql = new NativeSql(this.jdbc);

            sql.cleanParameters();
            sql.resetSqlBuf();
            sql.appendSql("SELECT ");
            sql.appendSql("SFE.*, ");
            sql.appendSql("(SELECT EMP.PERMABONOPEC FROM TFPEMP EMP WHERE EMP.CODEMP = SFE.CODEMP) AS PERMABONOPEC ");
            sql.appendSql("FROM TFPSFE SFE ");
            sql.appendSql("WHERE SFE.ID = :ID");
            sql.setNamedParameter("ID", reqOrigemID);

            res = sql.executeQuery();

            if (res.next()) {
                returnJson = new JsonObject();

                returnJson.addProperty("ORIGEMID", res.getBigDecimal("ID"));
                returnJson.addProperty("NUSOLICIT", res.getBigDecimal("NUSOLICIT"));
                returnJson.addProperty("DHSOLICIT", sdf2.format(res.getTimestamp("DHSOLICIT")));
                returnJson.addProperty("PREVINICIO", sdf.format(res.getTimestamp("PREVINICIO")));
                returnJson.addProperty("DIASSOLICITADOS", res.getBigDecimal("DIASSOLICITADOS"));
                returnJson.addProperty("ADIANTADECTERC", res.getString("ADIANTADECTERC"));
                returnJson.addProperty("OBSERVACAO", res.getString("OBSERVACAO"));
                returnJson.addProperty("DTINIAQUI", sdf.format(res.getTimestamp("DTINIAQUI")));
                returnJson.addProperty("DIASABONOPEC", res.getBigDecimal("DIASABONOPEC"));
                returnJson.addProperty("PERMABONOPEC", res.getString("PERMABONOPEC"));
                // Called while the cursor still points at the row, because the balance reads
                // CODEMP, CODFUNC and DTINIAQUI from it.
                returnJson.addProperty("SALDOFERIAS", getSaldoFeriasDisponivel(res));
            } else {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01156", new Exception("Solicitação de férias não encontrada"));
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw (e);
        } finally {
            closeStatements(sql, res);
        }

        return returnJson;
    }

    /**
     * Opens its own session and wrapper for FeriasMaisHelper and closes both in finally, even on
     * error. Only three columns of the caller's row are copied into the SolicitacaoFerias.
     */
    private int getSaldoFeriasDisponivel(ResultSet res) throws Exception {
        int saldoTotal = 0;
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            SolicitacaoFerias reqFerias = new SolicitacaoFerias();
            reqFerias.setCodEmp(res.getBigDecimal("CODEMP"));
            reqFerias.setCodFunc(res.getBigDecimal("CODFUNC"));
            reqFerias.setDtIniAqui(res.getTimestamp("DTINIAQUI"));

            FeriasMaisHelper helperFerias = new FeriasMaisHelper(jdbc);

            saldoTotal = helperFerias.getSaldoDiasDisponivel(reqFerias);

        } catch (Exception e) {
            e.printStackTrace();
            throw (e);
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }

            if (hnd != null) {
                JapeSession.close(hnd);
            }
        }

        return saldoTotal;
    }

    /**
     * Joins the benefit request with its type, benefit, event and company. QTDVALES counts the
     * TFPREQBENVALE rows for the origin, and deps lists the requested dependents.
     */
    private JsonObject getBeneficioData(BigDecimal reqID) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject returnJson = null;

        try {
            sql = new NativeSql(this.jdbc);

            sql.appendSql("SELECT BEN.*, TBE.DESCRICAO AS TBE_DESC, TPB.DESCRICAO AS BEN_DESC, EVE.DESCREVENTO, EMP.NOMEFANTASIA, REQ.ORIGEMID ");
            sql.appendSql(" ,(SELECT FUN.NOMEFUNC FROM TFPFUN FUN WHERE FUN.CODFUNC = REQ.CODFUNC AND FUN.CODEMP = REQ.CODEMP) AS NOMEFUNCLIDERADO ");
            sql.appendSql(" ,(SELECT COUNT(VALE.REQBENID) FROM TFPREQBENVALE VALE WHERE VALE.REQBENID = REQ.ORIGEMID) AS QTDVALES  ");
            sql.appendSql("FROM TFPREQBEN BEN ");
            sql.appendSql("INNER JOIN TFPREQ REQ ON REQ.ORIGEMID=BEN.ID ");
            sql.appendSql("INNER JOIN TFPTBE TBE ON TBE.CODTBE=BEN.CODTBE ");
            sql.appendSql("INNER JOIN TFPBEN TPB ON TPB.CODBEN=BEN.CODBEN ");
            sql.appendSql("INNER JOIN TFPEVE EVE ON EVE.CODEVENTO=TPB.CODEVENTO ");
            sql.appendSql("INNER JOIN TSIEMP EMP ON EMP.CODEMP=BEN.CODEMP ");
            sql.appendSql("WHERE REQ.ORIGEMTIPO='B' AND REQ.ID=:ID ");
            sql.setNamedParameter("ID", reqID);

            res = sql.executeQuery();

            if (res.next()) {
                returnJson = new JsonObject();
                returnJson.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
                // The request's employee code is exposed under the key CODFUNCLIDERADO.
                returnJson.addProperty("CODFUNCLIDERADO", res.getBigDecimal("CODFUNC"));
                returnJson.addProperty("TBE_DESC", AnalyticUtils.upperCaseFirsts(res.getString("TBE_DESC")));
                returnJson.addProperty("BEN_DESC", AnalyticUtils.upperCaseFirsts(res.getString("BEN_DESC")));
                returnJson.addProperty("EVENTO", AnalyticUtils.upperCaseFirsts(res.getString("DESCREVENTO")));
                returnJson.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
                returnJson.addProperty("NOMEFUNCLIDERADO", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNCLIDERADO")));
                returnJson.addProperty("CODTBE", res.getBigDecimal("CODTBE"));
                returnJson.addProperty("CODBEN", res.getBigDecimal("CODBEN"));
                returnJson.addProperty("ORIGEMID", res.getBigDecimal("ORIGEMID"));
                returnJson.addProperty("QTDVALES", res.getBigDecimal("QTDVALES"));
                returnJson.add("deps", getBeneficioDpdRequest(res.getBigDecimal("ORIGEMID")));
            } else {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00160", new Exception("Requisição não encontrada"));
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw (e);
        } finally {
            closeStatements(sql, res);
        }

        return returnJson;
    }

    /**
     * Copies the TFPREQADM row along with names looked up for the address, both cities, function,
     * cargo, the four states, the union, TIPTAB and the accounting group. Null dates become JSON
     * null, and getInt turns a null numeric column into 0.
     */
    private JsonObject getAdmissaoData(BigDecimal reqID) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject returnJson = null;

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

        try {
            sql = new NativeSql(this.jdbc);

            sql.appendSql("SELECT ADM.* ");
            sql.appendSql(", REQ.ORIGEMID ");
            sql.appendSql(", (SELECT NOMEEND FROM TSIEND IEND WHERE ADM.CODEND = IEND.CODEND) AS NOMEEND ");
            sql.appendSql(", (SELECT NOMEBAI FROM TSIBAI BAI WHERE BAI.CODBAI = ADM.CODBAI) AS NOMEBAI ");
            sql.appendSql(", (SELECT NOMECID FROM TSICID CID WHERE CID.CODCID = ADM.CODCID) AS NOMECID ");
            sql.appendSql(", (SELECT NOMECID FROM TSICID CID2 WHERE CID2.CODCID = ADM.CIDNASC) AS CIDNASCNOME ");
            sql.appendSql(", (SELECT DESCRFUNCAO FROM TFPFCO FCO WHERE FCO.CODFUNCAO = ADM.CODFUNCAO) AS DESCRFUNCAO ");
            sql.appendSql(", (SELECT DESCRCARGO FROM TFPCAR CAR WHERE CAR.CODCARGO = ADM.CODCARGO) AS DESCRCARGO ");
            sql.appendSql(", (SELECT UF FROM TSIUFS UFS WHERE UFS.CODUF = ADM.UFCPS) AS NOMEUFCPS ");
            sql.appendSql(", (SELECT UF FROM TSIUFS UFS2 WHERE UFS2.CODUF = ADM.UFRG) AS NOMEUFRG ");
            sql.appendSql(", (SELECT UF FROM TSIUFS UFS3 WHERE UFS3.CODUF = ADM.UFPPORTE) AS NOMEUFPPORTE  ");
            sql.appendSql(", (SELECT UF FROM TSIUFS UFS4 WHERE UFS4.CODUF = ADM.UFCNH) AS NOMEUFCNH  ");
            sql.appendSql(", (SELECT NOMESIND FROM TFPSIN WHERE CODSIND = ADM.CODSIND) AS NOMESIND ");
            sql.appendSql(", (SELECT DESCRTAB FROM TFPTTB WHERE TIPOTAB = ADM.TIPTAB) AS DESCRTAB ");
            sql.appendSql(", (SELECT NOMECID FROM TSICID WHERE CODCID = ADM.CODCIDTRAB) AS CIDADETRABALHO ");
            sql.appendSql(", (SELECT DESCRGRUPOCTBZ FROM TFPGCB WHERE CODGRUPOCTBZ = ADM.CODGRUPOCTBZ) AS DESCRGRUPOCTBZ ");
            sql.appendSql("FROM TFPREQADM ADM ");
            sql.appendSql("INNER JOIN TFPREQ REQ ON REQ.ORIGEMID=ADM.ID ");
            sql.appendSql("WHERE REQ.ORIGEMTIPO='A' AND REQ.ID=:ID ");
            sql.setNamedParameter("ID", reqID);

            res = sql.executeQuery();

            if (res.next()) {
                returnJson = new JsonObject();
                returnJson.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
                returnJson.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
                returnJson.addProperty("CPF", res.getString("CPF"));
                returnJson.addProperty("PIS", res.getString("PIS"));
                returnJson.addProperty("DTCADPIS", res.getTimestamp("DTCADPIS") != null ? sdf.format(res.getTimestamp("DTCADPIS")) : null);
                returnJson.addProperty("SEXO", res.getString("SEXO"));
                returnJson.addProperty("ESTADOCIVIL", res.getInt("ESTADOCIVIL"));
                returnJson.addProperty("NIVESC", res.getInt("NIVESC"));
                returnJson.addProperty("RACAFUNCIONARIO", res.getInt("RACAFUNCIONARIO"));
                returnJson.addProperty("NACIONALIDADE", res.getInt("NACIONALIDADE"));
                returnJson.addProperty("CIDNASC", res.getInt("CIDNASC"));
                returnJson.addProperty("DTNASC", res.getTimestamp("DTNASC") != null ? sdf.format(res.getTimestamp("DTNASC")) : null);

                returnJson.addProperty("CODEND", res.getInt("CODEND"));
                returnJson.addProperty("NUMEND", res.getString("NUMEND"));
                returnJson.addProperty("COMPLEMENTO", res.getString("COMPLEMENTO"));
                returnJson.addProperty("CODBAI", res.getInt("CODBAI"));
                returnJson.addProperty("CODCID", res.getInt("CODCID"));
                returnJson.addProperty("CEP", res.getString("CEP"));
                returnJson.addProperty("TELEFONE", res.getString("TELEFONE"));
                returnJson.addProperty("CELULAR", res.getString("CELULAR"));
                returnJson.addProperty("EMAIL", res.getString("EMAIL"));

                returnJson.addProperty("NUMCPS", res.getString("NUMCPS"));
                returnJson.addProperty("UFCPS", res.getInt("UFCPS"));
                returnJson.addProperty("DTCPS", res.getTimestamp("DTCPS") != null ? sdf.format(res.getTimestamp("DTCPS")) : null);
                returnJson.addProperty("SERIECPS", res.getString("SERIECPS"));
                returnJson.addProperty("IDENTIDADE", res.getString("IDENTIDADE"));
                returnJson.addProperty("DTRG", res.getTimestamp("DTRG") != null ? sdf.format(res.getTimestamp("DTRG")) : null);
                returnJson.addProperty("ORGAORG", res.getString("ORGAORG"));
                returnJson.addProperty("COMPLEMENTORG", res.getString("COMPLEMENTORG"));
                returnJson.addProperty("UFRG", res.getInt("UFRG"));
                returnJson.addProperty("NROCNH", res.getString("NROCNH"));
                returnJson.addProperty("PRIMEIRACNH", res.getTimestamp("PRIMEIRACNH") != null ? sdf.format(res.getTimestamp("PRIMEIRACNH")) : null);
                returnJson.addProperty("VENCIMENTOCNH", res.getTimestamp("VENCIMENTOCNH") != null ? sdf.format(res.getTimestamp("VENCIMENTOCNH")) : null);
                returnJson.addProperty("CATEGORIACNH", res.getString("CATEGORIACNH"));
                returnJson.addProperty("ORGAOCNH", res.getString("ORGAOCNH"));
                returnJson.addProperty("DTEXPCNH", res.getTimestamp("DTEXPCNH") != null ? sdf.format(res.getTimestamp("DTEXPCNH")) : null);
                returnJson.addProperty("UFCNH", res.getInt("UFCNH"));
                returnJson.addProperty("RNE", res.getString("RNE"));
                returnJson.addProperty("ORGAORNE", res.getString("ORGAORNE"));
                returnJson.addProperty("DTEXPRNE", res.getTimestamp("DTEXPRNE") != null ? sdf.format(res.getTimestamp("DTEXPRNE")) : null);
                returnJson.addProperty("TITELEITORAL", res.getString("TITELEITORAL"));
                returnJson.addProperty("ZONAELEITORAL", res.getBigDecimal("ZONAELEITORAL"));
                returnJson.addProperty("SECAOELEITORAL", res.getBigDecimal("SECAOELEITORAL"));
                returnJson.addProperty("NRORESERVISTA", res.getString("NRORESERVISTA"));
                returnJson.addProperty("NROPASSAPORTE", res.getString("NROPASSAPORTE"));
                returnJson.addProperty("EMISSORPPORTE", res.getString("EMISSORPPORTE"));
                returnJson.addProperty("UFPPORTE", res.getInt("UFPPORTE"));
                returnJson.addProperty("DTEMIPPORTE", res.getTimestamp("DTEMIPPORTE") != null ? sdf.format(res.getTimestamp("DTEMIPPORTE")) : null);
                returnJson.addProperty("DTVALPPORTE", res.getTimestamp("DTVALPPORTE") != null ? sdf.format(res.getTimestamp("DTVALPPORTE")) : null);

                returnJson.addProperty("DEFICIENTEFISICO", res.getString("DEFICIENTEFISICO"));
                returnJson.addProperty("TIPDEFICIENCIA", res.getInt("TIPDEFICIENCIA"));
                returnJson.addProperty("OBSDEFICIENCIA", res.getString("OBSDEFICIENCIA"));

                returnJson.addProperty("INFOCOTA", res.getString("INFOCOTA"));
                returnJson.addProperty("DTCHEGPAIS", res.getTimestamp("DTCHEGPAIS") != null ? sdf.format(res.getTimestamp("DTCHEGPAIS")) : null);
                returnJson.addProperty("CASADOBR", res.getString("CASADOBR"));
                returnJson.addProperty("FILHOSBR", res.getString("FILHOSBR"));
                returnJson.addProperty("CLASSTRABESTRANG", res.getInt("CLASSTRABESTRANG"));
                returnJson.addProperty("VINCULO", res.getInt("VINCULO"));
                returnJson.addProperty("DTADM", res.getTimestamp("DTADM") != null ? sdf.format(res.getTimestamp("DTADM")) : null);
                returnJson.addProperty("INDADMISSAO", res.getInt("INDADMISSAO"));
                // REGIMETRAB is exposed under both REGIME and REGIMETRAB.
                returnJson.addProperty("REGIME", res.getInt("REGIMETRAB"));
                returnJson.addProperty("REGIMETRAB", res.getInt("REGIMETRAB"));
                returnJson.addProperty("REGIMEJOR", res.getInt("REGIMEJOR"));
                returnJson.addProperty("PRIMEMPREGO", res.getString("PRIMEMPREGO"));
                returnJson.addProperty("DTOPTFGTS", res.getTimestamp("DTOPTFGTS") != null ? sdf.format(res.getTimestamp("DTOPTFGTS")) : null);
                returnJson.addProperty("OPTFGTS", res.getInt("OPTFGTS"));
                returnJson.addProperty("NOVOEMPREGO", res.getString("NOVOEMPREGO"));
                returnJson.addProperty("CADINI", res.getString("CADINI"));
                returnJson.addProperty("CODCATEGESOCIAL", res.getInt("CODCATEGESOCIAL"));
                returnJson.addProperty("CODCATEG", res.getBigDecimal("CODCATEG"));
                returnJson.addProperty("TIPSAL", res.getString("TIPSAL"));
                returnJson.addProperty("SALBASE", res.getDouble("SALBASE"));
                returnJson.addProperty("HORASSEM", res.getInt("HORASSEM"));
                returnJson.addProperty("CODFUNCAO", res.getInt("CODFUNCAO"));
                returnJson.addProperty("CODCARGO", res.getInt("CODCARGO"));
                returnJson.addProperty("MEI", res.getString("MEI"));
                returnJson.addProperty("DTTERMINO", res.getTimestamp("DTTERMINO") != null ? sdf.format(res.getTimestamp("DTTERMINO")) : null);
                returnJson.addProperty("NOMEEND", res.getString("NOMEEND"));

                returnJson.addProperty("NOMEBAI", res.getString("NOMEBAI"));
                returnJson.addProperty("NOMECID", res.getString("NOMECID"));
                returnJson.addProperty("CIDNASCNOME", res.getString("CIDNASCNOME"));
                returnJson.addProperty("DESCRFUNCAO", res.getString("DESCRFUNCAO"));
                returnJson.addProperty("DESCRCARGO", res.getString("DESCRCARGO"));
                returnJson.addProperty("NOMEUFCPS", res.getString("NOMEUFCPS"));
                returnJson.addProperty("NOMEUFRG", res.getString("NOMEUFRG"));
                returnJson.addProperty("NOMEUFPPORTE", res.getString("NOMEUFPPORTE"));
                returnJson.addProperty("NOMEUFCNH", res.getString("NOMEUFCNH"));

                returnJson.addProperty("NOVATOFINALIZOU", res.getString("NOVATOFINALIZOU"));

                returnJson.addProperty("NOMESIND", res.getString("NOMESIND"));
                returnJson.addProperty("PERCINSAL", res.getBigDecimal("PERCINSAL"));
                returnJson.addProperty("PERCPERIC", res.getBigDecimal("PERCPERIC"));
                returnJson.addProperty("PERCADIANTAMENTO", res.getBigDecimal("PERCADIANTAMENTO"));
                returnJson.addProperty("DESCRTAB", res.getString("DESCRTAB"));
                returnJson.addProperty("TRABOUTRAEMP", res.getString("TRABOUTRAEMP"));
                returnJson.addProperty("DISPPEREXP", res.getString("DISPPEREXP"));
                returnJson.addProperty("DTVENCEXP1", res.getTimestamp("DTVENCEXP1") != null ? sdf.format(res.getTimestamp("DTVENCEXP1")) : null);
                returnJson.addProperty("DTVENCEXP2", res.getTimestamp("DTVENCEXP2") != null ? sdf.format(res.getTimestamp("DTVENCEXP2")) : null);
                returnJson.addProperty("CODADMFGTSII", res.getString("CODADMFGTSII"));
                returnJson.addProperty("CODADMFGTS", res.getString("CODADMFGTS"));
                returnJson.addProperty("CIDADETRABALHO", res.getString("CIDADETRABALHO"));
                returnJson.addProperty("DESCRGRUPOCTBZ", res.getString("DESCRGRUPOCTBZ"));

                // Dependents come from a second query by the same request ID. ADICIONAIS is parsed
                // from the stored text into a JSON array.
                returnJson.add("DEPENDENTES", getAdmissaoDataDependentes(reqID));
                returnJson.add("ADICIONAIS", JsonUtils.convertStringToJsonArray(res.getString("ADICIONAIS")));
            } else {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00160", new Exception("Requisição não encontrada"));
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw (e);
        } finally {
            closeStatements(sql, res);
        }

        return returnJson;
    }

	/**
	 * Lists the dependents of the admission linked to the request. Null dates become JSON null,
	 * and no rows gives an empty array.
	 */
	private JsonArray getAdmissaoDataDependentes(BigDecimal reqID) throws Exception {
		JsonArray data = new JsonArray();

		NativeSql sql = null;
		ResultSet res = null;

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

		try {
			sql = new NativeSql(this.jdbc);

			sql.appendSql("SELECT * FROM TFPREQADMDPD ADMDPD");
			sql.appendSql(" INNER JOIN TFPREQADM ADM ON ADM.ID = ADMDPD.IDREQADM");
			sql.appendSql(" INNER JOIN TFPREQ REQ ON REQ.ORIGEMID = ADM.ID");
			sql.appendSql(" WHERE REQ.ID = :ID");

			sql.setNamedParameter("ID", reqID);

			res = sql.executeQuery();

			while (res.next()) {
				JsonObject dpd = new JsonObject();
				dpd.addProperty("NOME", res.getString("NOME"));
				dpd.addProperty("GRAUPARENT", res.getBigDecimal("GRAUPARENT"));
				dpd.addProperty("DTNASC", res.getTimestamp("DTNASC") != null ? sdf.format(res.getTimestamp("DTNASC")) : null);
				dpd.addProperty("SEXO", res.getString("SEXO"));
				dpd.addProperty("CPF", res.getString("CPF"));
				dpd.addProperty("DEPENDIRF", res.getString("DEPENDIRF"));
				dpd.addProperty("NOMEMAE", res.getString("NOMEMAE"));
				dpd.addProperty("CONVENIO", res.getString("CONVENIO"));
				dpd.addProperty("SALFAM", res.getString("SALFAM"));
				dpd.addProperty("PENSIONISTA", res.getString("PENSIONISTA"));
				dpd.addProperty("PERCPENSAO", res.getBigDecimal("PERCPENSAO"));
				dpd.addProperty("VLRPENSAO", res.getBigDecimal("VLRPENSAO"));
				dpd.addProperty("SEQUENCIA", res.getBigDecimal("SEQUENCIA"));
				dpd.addProperty("PERCREPASSEPENSIONISTA", res.getBigDecimal("PERCREPASSEPENSIONISTA"));
				dpd.addProperty("PERCHNETFGTS", res.getBigDecimal("PERCHNETFGTS"));
				dpd.addProperty("PERCHOMOLOGNET", res.getBigDecimal("PERCHOMOLOGNET"));
				dpd.addProperty("REPSALPENSIONISTA", res.getString("REPSALPENSIONISTA"));
				dpd.addProperty("INCTRAB", res.getString("INCTRAB"));
				dpd.addProperty("NACIONALIDADE", res.getBigDecimal("NACIONALIDADE"));
				dpd.addProperty("ADOTIVO", res.getString("ADOTIVO"));
				dpd.addProperty("DNV", res.getString("DNV"));
				dpd.addProperty("DTLIMIRF", res.getTimestamp("DTLIMIRF") != null ? sdf.format(res.getTimestamp("DTLIMIRF")) : null);
				dpd.addProperty("DTLIMSALFAM", res.getTimestamp("DTLIMSALFAM") != null ? sdf.format(res.getTimestamp("DTLIMSALFAM")) : null);
				dpd.addProperty("IDADEESCOLAR", res.getString("IDADEESCOLAR"));

				data.add(dpd);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			closeStatements(sql, res);
		}

		return data;
	}

	/**
	 * Lists the dependents requested for a benefit origin, with camelCase keys and names passed
	 * through upperCaseFirsts.
	 */
	private JsonArray getBeneficioDpdRequest(BigDecimal benefitId) throws Exception {
		JsonArray result = new JsonArray();

		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql("SELECT * FROM TFPREQBENDPD WHERE REQBENID=:REQBENID");
			sql.setNamedParameter("REQBENID", benefitId);
			SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");

			res = sql.executeQuery();

			while (res.next()) {
				JsonObject json = new JsonObject();
				json.addProperty("name", AnalyticUtils.upperCaseFirsts(res.getString("NOME")));
				json.addProperty("cpf", res.getString("CPF"));
				json.addProperty("grauParent", res.getBigDecimal("GRAUPARENT"));
				json.addProperty("dtNasc", format.format(res.getDate("DTNASC")));
				json.addProperty("sequencia", res.getBigDecimal("SEQUENCIA"));

				result.add(json);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}

		return result;
	}

	/**
	 * Resolves ORIGEMID, confirms the count query returns a row, then combines the transfer info
	 * and per-department counts for TFPREQTRANS.
	 */
	private JsonObject getTransferenciaData(BigDecimal reqId) throws Exception {
		JsonObject result = new JsonObject();

		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql("SELECT ORIGEMID FROM TFPREQ WHERE ID=:ID");
			sql.setNamedParameter("ID", reqId);

			res = sql.executeQuery();

			if (!res.next())
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00161", new Exception("Requisição não encontrada"));

			BigDecimal orgId = res.getBigDecimal("ORIGEMID");

			res.close();

			// The same NativeSql object is released, then cleared and reused for the second query.
			NativeSql.releaseResources(sql);
			sql.cleanParameters();
			sql.resetSqlBuf();

			sql.appendSql("SELECT COUNT(DISTINCT FUN.CODDEP) AS DEPS FROM TFPFUN FUN INNER JOIN TFPREQTRANS TRN ON TRN.CODFUNC=FUN.CODFUNC AND TRN.CODEMP=FUN.CODEMP ");
			sql.appendSql("WHERE TRN.ID=:ID");
			sql.setNamedParameter("ID", orgId);

			res = sql.executeQuery();

			if (!res.next())
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00162", new Exception("Erro ao carregar dados da requisição"));

			result.add("info", getInfoReqTrans(orgId));
			result.add("deps", getDepsByReqTrans(orgId));
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}

		return result;
	}

	/**
	 * For each department of the employees in the transfer, QTD counts how many of those employees
	 * belong to it.
	 */
	private JsonArray getDepsByReqTrans(BigDecimal orgId) throws Exception {
		JsonArray result = new JsonArray();

		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql("SELECT CODDEP, DESCRDEP, ");
			sql.appendSql("( ");
			sql.appendSql("    SELECT COUNT(*) FROM TFPFUN FUN INNER JOIN TFPREQTRANS TRN ");
			sql.appendSql("    ON TRN.CODFUNC=FUN.CODFUNC AND TRN.CODEMP=FUN.CODEMP");
			sql.appendSql("    WHERE TRN.ID=:ID AND FUN.CODDEP=DEP.CODDEP");
			sql.appendSql(") AS QTD ");
			sql.appendSql("FROM TFPDEP DEP ");
			sql.appendSql("WHERE CODDEP IN ( ");
			sql.appendSql("    SELECT FUN.CODDEP FROM TFPFUN FUN ");
			sql.appendSql("    INNER JOIN TFPREQTRANS TRN ");
			sql.appendSql("    ON TRN.CODFUNC=FUN.CODFUNC AND TRN.CODEMP=FUN.CODEMP");
			sql.appendSql("    WHERE TRN.ID=:ID");
			sql.appendSql(")");

			sql.setNamedParameter("ID", orgId);

			res = sql.executeQuery();

			while (res.next()) {
				JsonObject json = new JsonObject();

				json.addProperty("QTD", res.getInt("QTD"));
				json.addProperty("CODDEP", res.getBigDecimal("CODDEP"));
				json.addProperty("DESCRDEP", res.getString("DESCRDEP"));

				result.add(json);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}

		return result;
	}

	/**
	 * Returns the admission date, destination and origin names, destination codes and COMONUS as a
	 * boolean. When CODBENGRU is set, it also adds the distinct benefits of that group. Errors are
	 * printed and the result built so far is returned instead of thrown.
	 */
	private JsonObject getInfoReqTrans(BigDecimal orgId) throws Exception {
		JsonObject result = new JsonObject();

		BigDecimal codBenGru = null;

		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");

		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql("SELECT TRN.*, EMP.NOMEFANTASIA, DEP.DESCRDEP, FUN.NOMEFUNC, ");
			sql.appendSql("(SELECT DESCRDEP FROM TFPDEP WHERE CODDEP=FUN.CODDEP) AS ORGDEP, ");
			sql.appendSql("(SELECT NOMEFANTASIA FROM TSIEMP WHERE CODEMP=FUN.CODEMP) AS ORGEMP ");
			sql.appendSql("FROM TFPREQTRANS TRN ");
			sql.appendSql("INNER JOIN TFPFUN FUN ON FUN.CODFUNC=TRN.CODFUNC AND FUN.CODEMP=TRN.CODEMP ");
			sql.appendSql("INNER JOIN TSIEMP EMP ON EMP.CODEMP=TRN.CODEMPDEST ");
			sql.appendSql("INNER JOIN TFPDEP DEP ON DEP.CODDEP=TRN.CODDEPDEST ");
			sql.appendSql("WHERE ID=:ID ");
			sql.setNamedParameter("ID", orgId);

			res = sql.executeQuery();
			if (res.next()) {
				result.addProperty("DTADM", format.format(res.getDate("DTADM")));
				result.addProperty("ORGNOMEFANTASIA", res.getString("ORGEMP"));
				result.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
				result.addProperty("DESCRDEP", res.getString("DESCRDEP"));
				result.addProperty("CODEMPDEST", res.getBigDecimal("CODEMPDEST"));
				result.addProperty("CODDEPDEST", res.getBigDecimal("CODDEPDEST"));
				// COMONUS "S" becomes true and any other value false.
				result.addProperty("COMONUS", res.getString("COMONUS").equals("S"));
				codBenGru = res.getBigDecimal("CODBENGRU");
				result.addProperty("HASBENEFIT", codBenGru != null);
			}

			res.close();

			NativeSql.releaseResources(sql);
			sql.resetSqlBuf();
			sql.cleanParameters();

			if (codBenGru != null) {
				sql.appendSql("SELECT DISTINCT REQ.CODTBE, REQ.CODBEN, BEN.DESCRICAO, TBE.DESCRICAO AS DESCTBE, EVE.CODEVENTO, EVE.DESCREVENTO ");
				sql.appendSql("FROM TFPREQBEN REQ ");
				sql.appendSql("INNER JOIN TFPBEN BEN ON BEN.CODBEN=REQ.CODBEN ");
				sql.appendSql("INNER JOIN TFPTBE TBE ON TBE.CODTBE=REQ.CODTBE ");
				sql.appendSql("INNER JOIN TFPEVE EVE ON EVE.CODEVENTO=BEN.CODEVENTO ");
				sql.appendSql("WHERE REQGROUP=:REQGROUP");
				sql.setNamedParameter("REQGROUP", codBenGru);

				JsonArray benefits = new JsonArray();

				res = sql.executeQuery();

				while (res.next()) {
					JsonObject json = new JsonObject();
					json.addProperty("CODTBE", res.getBigDecimal("CODTBE"));
					json.addProperty("CODBEN", res.getBigDecimal("CODBEN"));
					json.addProperty("CODEVENTO", res.getBigDecimal("CODEVENTO"));
					json.addProperty("BENDESC", AnalyticUtils.upperCaseFirsts(res.getString("DESCRICAO")));
					json.addProperty("TBEDESC", AnalyticUtils.upperCaseFirsts(res.getString("DESCTBE")));
					json.addProperty("DESCREVENTO", AnalyticUtils.upperCaseFirsts(res.getString("DESCREVENTO")));

					benefits.add(json);
				}

				result.add("benefits", benefits);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		} finally {
			closeStatements(sql, res);
		}

		return result;
	}

	/**
	 * Lists the dependents of a D request under deps. PERCPENSAO and VLRPENSAO are read as floats.
	 */
	private JsonObject getDependenteReqData(BigDecimal reqId) throws Exception {
		JsonObject result = new JsonObject();
		JsonArray list = new JsonArray();

		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql("SELECT DPD.* FROM TFPREQDPD DPD INNER JOIN TFPREQ REQ ON REQ.ORIGEMID=DPD.ID WHERE REQ.ID=:ID");
			sql.setNamedParameter("ID", reqId);
			SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");

			res = sql.executeQuery();
			while (res.next()) {
				JsonObject json = new JsonObject();
				json.addProperty("name", AnalyticUtils.upperCaseFirsts(res.getString("NOME")));
				json.addProperty("cpf", res.getString("CPF"));
				json.addProperty("grauParent", res.getBigDecimal("GRAUPARENT"));
				json.addProperty("dtNasc", format.format(res.getDate("DTNASC")));
				json.addProperty("sequencia", res.getBigDecimal("SEQUENCIA"));
				json.addProperty("sexo", res.getString("SEXO"));
				json.addProperty("dependIRF", res.getString("DEPENDIRF"));
				json.addProperty("nomeMae", AnalyticUtils.upperCaseFirsts(res.getString("NOMEMAE")));
				json.addProperty("convenio", res.getString("CONVENIO"));
				json.addProperty("salFam", res.getString("SALFAM"));
				json.addProperty("pensionista", res.getString("PENSIONISTA"));
				json.addProperty("percPensao", res.getFloat("PERCPENSAO"));
				json.addProperty("vlrPensao", res.getFloat("VLRPENSAO"));

				// enabled is true when SALFAM or DEPENDIRF is "S". Example: SALFAM "N" with
				// DEPENDIRF "S" gives true.
				boolean salFam = res.getString("SALFAM").equals("S");
				boolean dpdIRF = res.getString("DEPENDIRF").equals("S");

				json.addProperty("enabled", (salFam || dpdIRF));

				list.add(json);
			}

			result.add("deps", list);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}

		return result;
	}

	/**
	 * Reads TFPREQRESC with the employee, company and CODTPR description. DTDEM and DTAVISO are
	 * formatted as dd/MM/yyyy.
	 */
	private JsonObject getRescisaoReqData(BigDecimal reqId) throws Exception {
		JsonObject result = new JsonObject();

		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql("SELECT RES.*, FUN.NOMEFUNC, EMP.NOMEFANTASIA, TPR.DESCRTIPRESC FROM TFPREQRESC RES ");
			sql.appendSql("INNER JOIN TFPREQ REQ ON REQ.ORIGEMID=RES.ID ");
			sql.appendSql("INNER JOIN TFPFUN FUN ON FUN.CODEMP=RES.CODEMP AND FUN.CODFUNC=RES.CODFUNC ");
			sql.appendSql("INNER JOIN TSIEMP EMP ON EMP.CODEMP=RES.CODEMP ");
			sql.appendSql("INNER JOIN TFPTPR TPR ON TPR.CODTPR=RES.CODTPR ");
			sql.appendSql("WHERE REQ.ID=:ID ");
			sql.setNamedParameter("ID", reqId);

			SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");

			res = sql.executeQuery();
			if (!res.next())
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00163", new Exception("Falha ao recuperar dados da requisição"));

			result.addProperty("NOMEFUNC", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
			result.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
			result.addProperty("DESCRTIPRESC", AnalyticUtils.upperCaseFirsts(res.getString("DESCRTIPRESC")));
			result.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
			result.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
			result.addProperty("INICIATIVA", res.getString("INICIATIVA"));
			result.addProperty("CODTPR", res.getBigDecimal("CODTPR"));
			result.addProperty("TIPAVISO", res.getBigDecimal("TIPAVISO"));
			result.addProperty("DIASAVISO", res.getInt("DIASAVISO"));
			result.addProperty("INDCUMPRPARC", res.getInt("INDCUMPRPARC"));
			result.addProperty("DTDEM", format.format(res.getDate("DTDEM")));
			result.addProperty("DTAVISO", format.format(res.getDate("DTAVISO")));
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}

		return result;
	}

	/**
	 * Formats the dates as dd/MM/yyyy HH:mm, adds the certificates under ATESTADO and throws
	 * PES_E00164 when the query returns no row.
	 */
	private JsonObject getAfastamentoReqData(BigDecimal reqId) throws Exception {
		SimpleDateFormat sdfComHorasMinutos = new SimpleDateFormat("dd/MM/yyyy HH:mm");

		JsonObject result = new JsonObject();

		NativeSql sql = null;
		ResultSet res = null;

		try {
			// The query text is loaded from sql/infoReqAfastamento.sql, resolved relative to
			// BibliotecaFolha. The columns are then read by name.
			sql = new NativeSql(this.jdbc, BibliotecaFolha.class, "sql/infoReqAfastamento.sql");

			sql.setNamedParameter("ID", reqId);

			res = sql.executeQuery();

			if (!res.next())
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00164", new Exception());

			if (res.getString("DTINICOCOR") != null)
				result.addProperty("DTINICOCOR", sdfComHorasMinutos.format(res.getTimestamp("DTINICOCOR")));

			if (res.getString("DTFINALCOR") != null)
				result.addProperty("DTFINALCOR", sdfComHorasMinutos.format(res.getTimestamp("DTFINALCOR")));

			// When there is no DTFINALCOR but DTPREVRET is set, DTFINALCOR is filled from
			// DTPREVRET and ehPrevisto becomes true. Example: DTFINALCOR null with DTPREVRET set
			// shows the return date and ehPrevisto true.
			if (res.getString("DTFINALCOR") == null && res.getString("DTPREVRET") != null)
				result.addProperty("DTFINALCOR", sdfComHorasMinutos.format(res.getTimestamp("DTPREVRET")));

			result.addProperty("ehPrevisto", res.getString("DTFINALCOR") == null && res.getString("DTPREVRET") != null);
			result.addProperty("EHAFASTAMENTO", "S".equals(res.getString("EHAFASTAMENTO")));
			result.addProperty("RECORRENTE", "S".equals(res.getString("RECORRENTE")));
			result.addProperty("DESCRICAO", res.getString("DESCRICAO"));
			result.addProperty("CODHISTOCOR", res.getBigDecimal("CODHISTOCOR"));
			result.addProperty("ORIGEMID", res.getBigDecimal("ORIGEMID"));
			result.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
			result.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
			result.addProperty("NUREINCID", res.getBigDecimal("NUREINCID"));
			result.addProperty("DESCRHISTOCOR", AnalyticUtils.upperCaseFirsts(res.getString("DESCRHISTOCOR")));
			result.addProperty("ANEXOOBRIGATORIO", res.getString("ANEXOOBRIGATORIO"));

			// Certificates come from a separate query keyed by the same TFPREQ ID.
			JsonObject atestado = getAtestadoData(reqId);

			result.add("ATESTADO", atestado);

		} catch (Exception e) {
			e.printStackTrace();

			throw e;
		} finally {
			closeStatements(sql, res);
		}

		return result;
	}


    /**
     * Lists the TFPREQATT rows of the F request. The inner join with TSIUFS drops certificates
     * whose UFOC has no match. Errors are printed and the object is returned, possibly without the
     * atestados key.
     */
    private JsonObject getAtestadoData(BigDecimal reqId) throws Exception {

        JsonObject data = new JsonObject();

        NativeSql sql = null;
        ResultSet res = null;

        try {

            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT ATT.*, EMP.NOMEFANTASIA, FUN.NOMEFUNC, UFS.CODUF");
            sql.appendSql(" FROM TFPREQATT ATT");
            sql.appendSql(" INNER JOIN TFPREQAFAS AFAS ON ATT.NUREQAFAS = AFAS.ID");
            sql.appendSql(" INNER JOIN TSIEMP EMP ON ATT.CODEMP = EMP.CODEMP");
            sql.appendSql(" INNER JOIN TFPFUN FUN ON ATT.CODFUNC = FUN.CODFUNC AND ATT.CODEMP = FUN.CODEMP ");
            sql.appendSql(" INNER JOIN TSIUFS UFS ON UFS.UF = ATT.UFOC ");
            sql.appendSql(" INNER JOIN TFPREQ REQ ON AFAS.ID = REQ.ORIGEMID");
            sql.appendSql(" WHERE REQ.ID = :REQID");

            sql.setNamedParameter("REQID", reqId);
            res = sql.executeQuery();

            JsonArray atestados = new JsonArray();

            while (res.next()) {

                JsonObject atestado = new JsonObject();
                atestado.addProperty("ID", res.getBigDecimal("ID"));
                atestado.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
                atestado.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
                atestado.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
                atestado.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
                atestado.addProperty("IDEOC", res.getBigDecimal("IDEOC"));
                atestado.addProperty("CODCID", res.getString("CODCID"));
                atestado.addProperty("DIASAFASTAMENTO", res.getBigDecimal("DIASAFASTAMENTO"));
                atestado.addProperty("EMITENTE", res.getString("EMITENTE"));
                atestado.addProperty("NROC", res.getString("NROC"));
                atestado.addProperty("UFOC", res.getString("UFOC"));
                atestado.addProperty("CODUF", res.getBigDecimal("CODUF"));
                atestado.addProperty("ESPECIALIDADE", res.getString("ESPECIALIDADE"));
                atestados.add(atestado);
            }

            data.add("atestados", atestados);

        } catch (Exception e) {
            e.printStackTrace();
            return data;
        } finally {
            closeStatements(sql, res);
        }

        return data;
    }

    /**
     * Lists every excluded benefit of the request under beneficios, with descriptions passed
     * through upperCaseFirsts.
     */
    private JsonObject getExclusaoBeneficoReqData(BigDecimal reqId) throws Exception {

        JsonObject result = new JsonObject();

        NativeSql sql = null;
        ResultSet res = null;

        try {

            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT XBEN.*, BEN.DESCRICAO, EVE.DESCREVENTO, REQ.ORIGEMID FROM TFPEXBEN XBEN ");
            sql.appendSql("INNER JOIN TFPBEN BEN ON XBEN.CODBEN=BEN.CODBEN ");
            sql.appendSql("INNER JOIN TFPEVE EVE ON BEN.CODEVENTO=EVE.CODEVENTO ");
            sql.appendSql("INNER JOIN TFPREQ REQ ON XBEN.ID=REQ.ORIGEMID ");
            sql.appendSql("WHERE REQ.ID=:ID ");

            sql.setNamedParameter("ID", reqId);

            JsonArray list = new JsonArray();

            res = sql.executeQuery();

            while (res.next()) {

                JsonObject json = new JsonObject();

                json.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
                json.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
                json.addProperty("ORIGEMID", res.getBigDecimal("ORIGEMID"));
                json.addProperty("CODBEN", res.getBigDecimal("CODBEN"));
                json.addProperty("DESCRICAO", AnalyticUtils.upperCaseFirsts(res.getString("DESCRICAO")));
                json.addProperty("DESCREVENTO", AnalyticUtils.upperCaseFirsts(res.getString("DESCREVENTO")));

                list.add(json);

            }

            result.add("beneficios", list);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }

        return result;
    }

    /**
     * Throws PES_E01157 when the request does not exist. A found row with a null ORIGEMID returns
     * null.
     */
    public BigDecimal getOrigemId(BigDecimal reqId) throws Exception {
        BigDecimal origemId = null;

        NativeSql sql = null;
        ResultSet res = null;

        try {

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT REQ.ORIGEMID FROM TFPREQ REQ WHERE REQ.ID = :ID");

            sql.setNamedParameter("ID", reqId);
            res = sql.executeQuery();

            if (!res.next()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01157",
                        new Exception("Requisição não encontrada"));
            }

            origemId = res.getBigDecimal("ORIGEMID");

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }

        return origemId;
    }

    private String getLeader(BigDecimal reqID) throws Exception {
        StringBuilder stringBuilder = new StringBuilder();

        NativeSql sql = null;
        ResultSet res = null;

        try {

            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT RUS.CODUSU, (SELECT NOMEUSU FROM TSIUSU WHERE CODUSU=RUS.CODUSU) AS NOMEUSU\r\n");
            sql.appendSql("FROM TSIUSU USU\r\n");
            sql.appendSql("		INNER JOIN TFPREQ REQ ON REQ.CODFUNC=USU.CODFUNC AND REQ.CODEMP=USU.CODEMP\r\n");
            sql.appendSql("		INNER JOIN TCSRUS RUS ON RUS.CODUSUREL=USU.CODUSU\r\n");
            sql.appendSql("WHERE RUS.CODUSU IN (SELECT CODUSU FROM TSIUSU WHERE CODUSU=RUS.CODUSU AND CODEMP IS NOT NULL AND CODFUNC IS NOT NULL)\r\n");
            sql.appendSql("AND RUS.VINCULO='S'\r\n");
            sql.appendSql("AND REQ.ID=:ID\r\n");
            sql.appendSql("AND (SELECT COUNT(1) FROM TFPFUN FUN INNER JOIN TSIUSU USU ON USU.CODEMP=FUN.CODEMP AND USU.CODFUNC=FUN.CODFUNC\r\n");
            sql.appendSql("WHERE FUN.VINCULO <> 99 AND FUN.SITUACAO=1 AND USU.CODUSU=RUS.CODUSU) > 0 ");
            sql.appendSql("UNION\r\n");
            sql.appendSql("SELECT RUS.CODUSU, (SELECT NOMEUSU FROM TSIUSU WHERE CODUSU=RUS.CODUSU) AS NOMEUSU\r\n");
            sql.appendSql("FROM TSIUSU USU\r\n");
            sql.appendSql("	INNER JOIN TFPREQ REQ ON REQ.CODFUNC=USU.CODFUNC AND REQ.CODEMP=USU.CODEMP\r\n");
            sql.appendSql("	INNER JOIN TCSRUS RUS ON RUS.CODUSUREL=USU.CODUSU\r\n");
            sql.appendSql("WHERE RUS.CODUSU IN(SELECT CODUSU FROM TFPVPJ WHERE DTFIM IS NULL)\r\n");
            sql.appendSql("AND RUS.VINCULO = 'S'\r\n");
            sql.appendSql("AND REQ.ID=:ID");

            sql.setNamedParameter("ID", reqID);

            res = sql.executeQuery();

            ArrayList<String> lideres = new ArrayList<String>();

            while (res.next()) {
                lideres.add("@" + res.getString("NOMEUSU").replaceAll("\\s", "_"));
            }

            if (lideres.size() > 0) {

                for (int i = 0; i < lideres.size(); i++) {
                    stringBuilder.append(lideres.get(i));

                    // Items before the second-to-last are followed by ", " and the second-to-last
                    // by " ou ". The last item gets no separator.
                    if (i < (lideres.size() - 2))
                        stringBuilder.append(", ");
                    else if (i < (lideres.size() - 1))
                        stringBuilder.append(" ou ");

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }

        return stringBuilder.toString();
    }

    /**
     * Uses the same formatting for a given list of user codes, which are joined with commas into
     * the IN list. getRequestStatusText calls it only with a non-empty list.
     */
    private String getLeadersName(List<BigDecimal> codLideres) throws Exception {
        StringBuilder stringBuilder = new StringBuilder();

        NativeSql sql = null;
        ResultSet res = null;

        try {

            String cods = "";
            for (BigDecimal b : codLideres) {
                if (!cods.equals(""))
                    cods += ",";
                cods += b;
            }

            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT * FROM TSIUSU WHERE CODUSU IN (" + cods + ")");

            res = sql.executeQuery();

            ArrayList<String> lideres = new ArrayList<String>();

            while (res.next()) {
                lideres.add("@" + res.getString("NOMEUSU").replaceAll("\\s", "_"));
            }

            if (lideres.size() > 0) {

                for (int i = 0; i < lideres.size(); i++) {
                    stringBuilder.append(lideres.get(i));

                    if (i < (lideres.size() - 2))
                        stringBuilder.append(", ");
                    else if (i < (lideres.size() - 1))
                        stringBuilder.append(" ou ");
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }

        return stringBuilder.toString();
    }

    /**
     * Loads the core TFPREQ fields used by the approval methods. An unknown ID throws PES_E01158.
     */
    private RequestData buildRequestType(BigDecimal reqId) throws Exception {

        NativeSql sql = null;
        ResultSet res = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT * FROM TFPREQ WHERE ID=:ID");
            sql.setNamedParameter("ID", reqId);

            res = sql.executeQuery();

            if (!res.next()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01158",
                        new Exception("Requisição não encontrada"));
            }

            RequestData data = new RequestData();
            data.id = res.getBigDecimal("ID");
            data.codEmp = res.getBigDecimal("CODEMP");
            data.codFunc = res.getBigDecimal("CODFUNC");
            data.codOrig = res.getBigDecimal("ORIGEMID");
            data.codUsu = res.getBigDecimal("CODUSU");
            data.obs = res.getString("OBSERVACAO");
            data.status = res.getInt("STATUS");
            data.origType = ProcessoManager.RequestType.parse(res.getString("ORIGEMTIPO"));

            return data;

        } catch (Exception e) {
            throw e;
        } finally {
            closeStatements(sql, res);
        }

    }

    /**
     * An unknown ID leaves the code empty. What RequestType.parse returns for an empty code is
     * decided there.
     */
    private ProcessoManager.RequestType getRequestType(BigDecimal reqID) throws Exception {
        String reqType = "";

        NativeSql sql = new NativeSql(jdbc);
        sql.appendSql("SELECT ORIGEMTIPO FROM TFPREQ WHERE ID=:ID");
        sql.setNamedParameter("ID", reqID);

        ResultSet res = sql.executeQuery();

        if (res.next()) {
            reqType = res.getString("ORIGEMTIPO");
        }

        res.close();
        NativeSql.releaseResources(sql);

        return ProcessoManager.RequestType.parse(reqType);
    }

    public BigDecimal getTimelineId(BigDecimal reqId) throws Exception {

        BigDecimal timelineId = null;

        NativeSql sql = new NativeSql(jdbc);

        // Matches PKS by prefix up to the field separator after the id, so a request id of 1 does
        // not match rows whose PKS starts with "ID:12" or "ID:100"; the first row returned wins.
        sql.appendSql("SELECT ID FROM TFPDPT WHERE TIPO='R' AND PKS LIKE 'ID:" + reqId + "|%'");

        ResultSet res = sql.executeQuery();

        // When the request has no item yet, one is created through fixTFPDPT and its id is
        // returned.
        if (!res.next()) {
            timelineId = BigDecimal.valueOf(fixTFPDPT(reqId));
        } else {
            timelineId = res.getBigDecimal("ID");
            res.close();
            NativeSql.releaseResources(sql);
        }

        return timelineId;
    }

    /**
     * Writes the new STATUS and DHALTER, then sets the DHALTER of the timeline item to the same
     * timestamp. A false result from either update throws PES_E00414, with "rejeitar" for status 3
     * and "confirmar" otherwise.
     */
    public void updateRequestStatus(int status, BigDecimal reqID, BigDecimal timelineID) throws Exception {

        Timestamp now = TimeUtils.getNow();

        NativeSql sql = null;

        try {
            sql = new NativeSql(jdbc);

            sql.appendSql("UPDATE TFPREQ SET STATUS=:STATUS, DHALTER=:DHALTER");

            // Statuses above 1, meaning approved or rejected, also set PRIORIDADE to -1.
            if (status > 1) {
                sql.appendSql(", PRIORIDADE=:PRIORIDADE");
                sql.setNamedParameter("PRIORIDADE", BigDecimal.valueOf(-1));
            }

            sql.appendSql(" WHERE ID=:ID");

            sql.setNamedParameter("ID", reqID);
            sql.setNamedParameter("STATUS", status);
            sql.setNamedParameter("DHALTER", now);

            if (!sql.executeUpdate())
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00414",

                        new Exception("Erro ao " + (status == 3 ? "rejeitar" : "confirmar") + " requisição"));

            sql.resetSqlBuf();
            sql.cleanParameters();

            sql.appendSql("UPDATE TFPDPT SET DHALTER=:DHALTER WHERE ID=:ID");

            sql.setNamedParameter("DHALTER", now);
            sql.setNamedParameter("ID", timelineID);

            if (!sql.executeUpdate())
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00414",
                        new Exception("Erro ao " + (status == 3 ? "rejeitar" : "confirmar") + " requisição"));

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Same update without the timeline item. DHALTER is a java.sql.Date built from the current
     * time instead of a Timestamp.
     */
    public void updateRequestStatus(int status, BigDecimal reqID) throws Exception {

        Date now = new Date(TimeUtils.getNow().getTime());

        NativeSql sql = null;

        try {
            sql = new NativeSql(jdbc);

            sql.appendSql("UPDATE TFPREQ SET STATUS=:STATUS, DHALTER=:DHALTER");

            if (status > 1) {
                sql.appendSql(", PRIORIDADE=:PRIORIDADE");
                sql.setNamedParameter("PRIORIDADE", BigDecimal.valueOf(-1));
            }

            sql.appendSql(" WHERE ID=:ID");

            sql.setNamedParameter("ID", reqID);
            sql.setNamedParameter("STATUS", status);
            sql.setNamedParameter("DHALTER", now);

            if (!sql.executeUpdate())
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00414",
                        new Exception("Erro ao " + (status == 3 ? "rejeitar" : "confirmar") + " requisição"));

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    // Removes the origin record, the timeline item, the attachments and the request itself in an autonomous transaction.
    private void execDeleteReq(final RequestDeleteData data, final NativeSql sql, final NativeSql anx) throws Exception {
        // The body opens its own session, but the removers use the instance wrapper and anx and
        // sql are the reused statements from deleteOlderRequests. The order is: origin row,
        // timeline item, attachments, then the request row. Any failure is printed and rethrown.
        JapeSession.execWithAutonomousTX(new JapeSession.NewTXBody() {

            public Object run() throws Exception {

                JapeSession.SessionHandle hnd = null;

                JdbcWrapper jdbc = null;
                try {

                    hnd = JapeSession.open();
                    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                    jdbc = dwfFacade.getJdbcWrapper();
                    JdbcWrapperFolha.openSession(jdbc);

                    // Returns without deleting anything when no wrapper was obtained.
                    if (jdbc == null) return null;

                    // Types without a branch here, such as Ferias or HorasExtras, keep their
                    // origin rows; only the timeline item, attachments and request are removed.
                    if (data.type == ProcessoManager.RequestType.Dependente) {
                        removeDependentes(data.orgId);
                    }

                    if (data.type == ProcessoManager.RequestType.Afastamento) {
                        removeAfastamentos(data.orgId);
                    }

                    if (data.type == ProcessoManager.RequestType.Beneficio) {
                        removeBeneficio(data.orgId);
                    }

                    if (data.type == ProcessoManager.RequestType.Transferencia) {
                        removeTransferencia(data.orgId);
                    }

                    if (data.type == ProcessoManager.RequestType.Rescisao) {
                        removeRescisao(data.orgId);
                    }

                    if (data.type == ProcessoManager.RequestType.AjustePonto) {
                        removeAjustePonto(data.orgId);
                    }

                    if (data.type == ProcessoManager.RequestType.DadosCadastrais) {
                        removeDadosCadastrais(data.orgId);
                    }

                    if (data.type == ProcessoManager.RequestType.Endereco) {
                        removeEndereco(data.orgId);
                    }

                    if (data.type == ProcessoManager.RequestType.Admissao) {
                        removeAdmissao(data.orgId);
                    }

                    if (data.type == ProcessoManager.RequestType.CargoSalario) {
                        removeCargoSalario(data.orgId);
                    }

                    // The timeline item is matched by the same four keys, in the order
                    // createRequest uses.
                    new DPManager().deleteTimelineItem(jdbc)
                            .withPk("ID", data.id)
                            .withPk("CODEMP", data.codEmp)
                            .withPk("CODFUNC", data.codFunc)
                            .withPk("ORIGEMTIPO", data.type.toString()).delete();

                    anx.setNamedParameter("REQID", data.id);
                    anx.executeUpdate();

                    sql.setNamedParameter("ID", data.id);
                    sql.executeUpdate();

                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                } finally {

                    if (jdbc != null)
                        jdbc.closeSession();

                    if (hnd != null)
                        JapeSession.close(hnd);
                }

                return null;
            }
        });
    }

    private void removeDependentes(BigDecimal orgId) throws Exception {

        NativeSql sql = null;

        try {

            sql = new NativeSql(jdbc);

            sql.appendSql("DELETE FROM TFPREQDPD WHERE ID=:ID ");
            sql.setNamedParameter("ID", orgId);

            sql.executeUpdate();

        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    private void removeAfastamentos(BigDecimal orgId) throws Exception {

        NativeSql sql = null;

        try {

            sql = new NativeSql(jdbc);

            sql.appendSql("DELETE FROM TFPREQAFAS WHERE ID=:ID ");
            sql.setNamedParameter("ID", orgId);

            sql.executeUpdate();

        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    private void removeRescisao(BigDecimal orgId) throws Exception {

        NativeSql sql = null;

        try {

            sql = new NativeSql(jdbc);

            sql.appendSql("DELETE FROM TFPREQRESC WHERE ID=:ID ");
            sql.setNamedParameter("ID", orgId);

            sql.executeUpdate();

        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Deletes the group's benefit requests before the transfer row. The second statement reuses
     * the ID parameter bound for the first.
     */
    private void removeTransferencia(BigDecimal orgId) throws Exception {

        NativeSql sql = null;

        try {

            sql = new NativeSql(jdbc);

            sql.appendSql("DELETE FROM TFPREQBEN WHERE REQGROUP IN (SELECT CODBENGRU FROM TFPREQTRANS WHERE ID=:ID) ");
            sql.setNamedParameter("ID", orgId);
            sql.executeUpdate();

            sql.resetSqlBuf();
            sql.appendSql("DELETE FROM TFPREQTRANS WHERE ID=:ID ");
            sql.executeUpdate();

        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }
	
	/**
	 * Deleta os dados de benefício ligados à requisição;
	 * */
	private void removeBeneficio(final BigDecimal orgId) throws Exception {		
		// A worker thread with its own session prepares the dependent delete. join makes this
		// method wait for the thread before it deletes the TFPREQBEN row.
		Thread deletaDependentes = new Thread(new Runnable() {			
			@Override
			public void run(){
				JapeSession.SessionHandle hnd = null;
				JdbcWrapper jdbc = null;
				NativeSql sql = null;
				try {
					hnd = JapeSession.open();
					EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
					jdbc = dwfFacade.getJdbcWrapper();
					JdbcWrapperFolha.openSession(jdbc);
					sql = new NativeSql(jdbc);
					/* Delete TFPREQBENDPD */
					sql.appendSql("DELETE FROM TFPREQBENDPD DPD INNER JOIN TFPREQBEN BEN ON DPD.REQBENID=BEN.ID ");
					sql.appendSql("WHERE BEN.ID=:ID");
				}catch (Exception e){
					e.printStackTrace();
				}finally{
					if (sql != null){
						NativeSql.releaseResources(sql);
						sql = null;
					}
					JdbcWrapper.closeSession(jdbc);
					JapeSession.close(hnd);
				}			
			}
		});
		deletaDependentes.start();
		deletaDependentes.join();
		/* Delete TFPREQBEN */
		NativeSql sql = null;
		try{
			sql = new NativeSql(jdbc);
			sql.appendSql("DELETE FROM TFPREQBEN WHERE ID=:ID ");
			sql.setNamedParameter("ID", orgId);
			sql.executeUpdate();
		}finally{
			if (sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * Remove os dados de ajuste de ponto;
	 * */
	private void removeAjustePonto(BigDecimal orgId) throws Exception {
		/* Delete TFPAPO */
		NativeSql sql = null;
		try{
			sql = new NativeSql(jdbc);
			sql.appendSql("DELETE FROM TFPAPO WHERE NUAJUSTE=:ID ");
			sql.setNamedParameter("ID", orgId);
			sql.executeUpdate();
		}finally{
			if (sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * Remove dados de cadastro;
	 * */
	private void removeDadosCadastrais(BigDecimal orgId) throws Exception {
		/* Deletar TFPACD */
		NativeSql sql = null;
		try{
			sql = new NativeSql(jdbc);
			sql.appendSql("DELETE FROM TFPACD WHERE ID=:ID ");
			sql.setNamedParameter("ID", orgId);
			sql.executeUpdate();
		}finally{
			if (sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * Remove dados de endereço;
	 * */
	private void removeEndereco(BigDecimal orgId) throws Exception {
		/* Deletar TFPAEN */
		NativeSql sql = null;
		try{
			sql = new NativeSql(jdbc);
			sql.appendSql("DELETE FROM TFPAEN WHERE ID=:ID ");
			sql.setNamedParameter("ID", orgId);
			sql.executeUpdate();
		}finally{
			if (sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * Remove dados de Admissão;
	 * */
	private void removeAdmissao(BigDecimal orgId) throws Exception {
		/* Deletar TFPREQADM */
		NativeSql sql = null;
		try{
			sql = new NativeSql(jdbc);
			sql.appendSql("DELETE FROM TFPREQADM WHERE ID=:ID ");
			sql.setNamedParameter("ID", orgId);
			sql.executeUpdate();
		}finally{
			if (sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * Remove dados de cargo e salário;
	 * */
	private void removeCargoSalario(BigDecimal orgId) throws Exception {
		/* Deletar TFPREQACS */
		NativeSql sql = null;
		try{
			sql = new NativeSql(jdbc);
			sql.appendSql("DELETE FROM TFPREQACS WHERE ID=:ID ");
			sql.setNamedParameter("ID", orgId);
			sql.executeUpdate();
		}finally{
			if (sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * Pega um novo ID disponível em uma tabela informada por parâmetro;
	 * */
	private BigDecimal getNewId(String table) throws Exception {
		// Returns MAX(ID)+1, or 1 for an empty table. The table name is concatenated into the SQL.
		NativeSql sql = null;
		ResultSet res = null;
		try{
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT MAX(ID) AS VAL FROM "+table);
			res = sql.executeQuery();
			res.next();
			BigDecimal max = res.getBigDecimal(1);
			return max == null ? BigDecimal.ONE : max.add(BigDecimal.ONE);
		}catch (Exception e) {
			e.printStackTrace();
			throw e;
		}finally{
			closeStatements(sql,res);
		}
	}
	
	/**
	 * Envia notificações
	 * */
	public void sendNotification(RequestData data, BigDecimal codUsu) throws Exception {
		// set extra data to be redirect
		JsonObject extra = new JsonObject();
		//Quem Receberá a notificação
		QuemNotifica obj = getQuemNotifica(data, codUsu);
		//Preparando extra data
		extra.addProperty("reqType", data.origType.toString());		
		// The process title is used in both the title and the content. |FUNC| is left in the
		// content exactly as written.
		String reqTitle = ProcessoManager.singleton().getProcesso(data.origType).title;
		//Preparando dados de envio
		String titulo = "Nova requisição de " + reqTitle;
		String content = "Foi solicitado uma nova requisição de " + reqTitle + " para |FUNC| ";		
		// Notifica os líderes se necessário, exceto quando o usuário já é líder do funcionário
		if (obj.isNotifyLeader() && !obj.isEhMeuLiderado()) {
			NotificationManager.notifyLeader(data.codEmp, data.codFunc, titulo, content, extra);
		}
		// Notifica o DP se necessário
		if (obj.isNotifyDP()) {
			// Sent to every user NotificationManager.notifyAllDP targets for the company when the
			// settings ask for it.
			NotificationManager.notifyAllDP(data.codEmp, data.codFunc, titulo, content, extra);
		}
		
		// Notifica o funcionário quando a requisição foi criada por outro usuário
		if (obj.getEmpType() != EmployeeType.Employee) {
			// Any role other than Employee, including a null role, sends a direct push to the
			// employee's own user.
			NotificationManager.pushNotification()
					.setTitle(titulo)
					.setContent(content)
					.setDestinatario(obj.getReqCodUsu())
					.setFuncionario(data.codEmp, data.codFunc)
					.push();
		}
	}
	
	/**
	 * Define quem deve ser notificado sobre a requisição
	 * */
	public QuemNotifica getQuemNotifica(RequestData data, BigDecimal codUsu) throws Exception {
		// Resolves the creator's role like createRequest does, but without the APROVADP flag and
		// without rejecting unknown creators, who leave the role null. It then ORs the
		// notification flags of every applicable setting into the result object.
		QuemNotifica obj = new QuemNotifica();
		boolean notifyLeader, notifyDP;
		// encontra o tipo de usuario tentando criar ou editar o processo (verifica se é o próprio, um lider ou dp)
		BigDecimal reqCodUsu = getCodUsu(data.codFunc, data.codEmp);
		boolean ehMeuLiderado = ehLiderado(reqCodUsu, codUsu);
		boolean ehDp = ProcessoManager.isDP(jdbc, codUsu);
		// o usuário é o funcionário que está editando sua requisição
		boolean isSameUser = reqCodUsu == null ? false : reqCodUsu.equals(codUsu);
		EmployeeType empType = null;
		if (isSameUser) {
			empType = EmployeeType.Employee;
		} else if (ehMeuLiderado) {
			empType = EmployeeType.Leader;
		} else if (ehDp) {
			empType = EmployeeType.DP;
		} else {
			// requisições de admissão feitas por outro usuário são tratadas como feitas por um líder
			if (data.origType.equals(ProcessoManager.RequestType.Admissao))
				empType = EmployeeType.Leader;
		}

		// Verificar quais usuários estão autorizados
		BigDecimal codAux = empType == EmployeeType.Employee ? reqCodUsu : codUsu;
		// Null settings fall back to the defaults and an empty list throws PES_E01159, as in
		// createRequest.
		List<Processo> settings = ProcessoManager.getPermissionForRequest(jdbc, codAux, data.origType, empType);

		if (settings == null) {
			settings = new ArrayList<>();
			settings.add(ProcessoManager.getSettingsFromDefault(data.origType));
		} else if (settings.size() == 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01159", new Exception("Este funcinário não pode iniciar esta requisição"));
		}
		// decidir quais permissões irão receber notificações
		notifyLeader = notifyDP = false;
		// A flag becomes true as soon as one setting enables it, and later settings never clear
		// it.
		for (Processo proc : settings) {
			if (data.status != 2) {
				if (proc.recebeNotificacao(EmployeeType.Leader)) {
					notifyLeader = true;
				}
				if (proc.recebeNotificacao(EmployeeType.DP)) {
					notifyDP = true;
				}
			} else {
				// status 2 consulta a configuração de notificação alternativa
				if (proc.recebeNotificacao(EmployeeType.Leader, true))
					notifyLeader = true;
				if (proc.recebeNotificacao(EmployeeType.DP, true))
					notifyDP = true;
			}
		}
		
		obj.setEhMeuLiderado(ehMeuLiderado);
		obj.setNotifyDP(notifyDP);
		obj.setNotifyLeader(notifyLeader);
		obj.setEmpType(empType);
		obj.setReqCodUsu(reqCodUsu);
		
		return obj;
	}
	
	/**
	 * Returns an empty string when the user has no linked employee.
	 */
	public String getNomeLiderado(BigDecimal codUsuLiderado) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ");
			sql.appendSql("FUN.NOMEFUNC ");
			sql.appendSql("FROM TSIUSU USU ");
			sql.appendSql("INNER JOIN TFPFUN FUN ON USU.CODEMP = FUN.CODEMP AND USU.CODFUNC = FUN.CODFUNC ");
			sql.appendSql("WHERE USU.CODUSU = :CODUSULIDERADO");
			sql.setNamedParameter("CODUSULIDERADO", codUsuLiderado);
			res = sql.executeQuery();
			if (!res.next())
				return "";
			return res.getString("NOMEFUNC");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}
	}
	
	//Pesquisar CODUSU e NOMEUSU pela TSIUSU com CODEMP e CODFUNC informado
	public JsonObject getInfoUsu(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		// Returns an empty object when the employee has no user.
		JsonObject usuario = new JsonObject();
		String query = "SELECT CODUSU, NOMEUSU FROM TSIUSU WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC";
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
	
			rs = sql.executeQuery();
			if (rs.next()) {
				BigDecimal codUsu = rs.getBigDecimal("CODUSU");
				String nomeUsu = rs.getString("NOMEUSU");
				usuario.addProperty("codUsu",codUsu);
				usuario.addProperty("nomeUsu",nomeUsu);
			
			} 
		
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	
		return usuario;
	}
	
		/**
		 * Retorna se o usuário possuí alguma solicitação de horas extras (Pendente ou Aprovada) na data informada.
		 * */
		public boolean temReqHorasExtrasPendenteOuAprovada(BigDecimal codFun, BigDecimal codEmp, Timestamp dhSolicitada) throws Exception{
			// True when a pending or approved TFPREQHORAEXTRA row exists for that exact
			// DTHORAEXTRA value. It uses isBeforeFirst, so no row is read.
			NativeSql sql = null;
			ResultSet res = null;
			boolean exists = false;
			try {
				sql = new NativeSql(jdbc);
				sql.appendSql("SELECT * FROM TFPREQHORAEXTRA WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTHORAEXTRA=:DTHORAEXTRA AND STATUS IN ('P','A') ");
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFun);
				sql.setNamedParameter("DTHORAEXTRA", dhSolicitada);
				res = sql.executeQuery();
				exists = res.isBeforeFirst();
			} catch (Exception e) {
				throw e;
			} finally {
				closeStatements(sql, res);
			}
			return exists;
		}		
	/**
	 * 
	 * Encaminhar aviso ao liderado sobre alteração de status de requisição
	 * 
	 */
	public void encaminhaAviso(String responsavel, String acao, String tipoRequisicao, RequestData data, BigDecimal reqID) throws Exception {
		// Reloads the adjustment through getAjustePontoData, which throws when it is missing.
		// Nothing is sent unless DHAJUSTADA is present. The message reads "<responsavel> <acao>
		// sua Requisição de <tipo> do dia dd/MM/yyyy HH:mm".
		try {
			AvisosHelper avisos = new AvisosHelper();
			
			JsonObject dataRequest = getAjustePontoData(reqID);
			
			if (dataRequest.has("DHAJUSTADA") && dataRequest.get("DHAJUSTADA") != null) {
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
				String dataAjustada = sdf.format(JsonUtils.getTimestamp(dataRequest, "DHAJUSTADA"));

				String mensagem	    = responsavel + " " + acao + " sua Requisição de " + tipoRequisicao + " do dia " + dataAjustada;
				
				avisos.notificaLideradoSobreStatusRequisicao(data.codEmp, data.codFunc, mensagem);
			}
		} catch (Exception e) {
			throw e;
		}
	}	
	
	/**
	 * Classe usada para padronizar as operações do request
	 * 
	 */
	public static class RequestData {
		/**
		 * Public fields filled by whichever method builds the object. As getRequestStatusText
		 * shows, status 0 and 1 are waiting, 2 approved, 3 rejected, -1 an incomplete form and -2
		 * cancelled.
		 */
		public BigDecimal id;
		public Timestamp dtCriacao;
		public BigDecimal codFunc;
		public BigDecimal codEmp;
		public Integer status;
		public Integer priority;
		public Date dtLimit;
		public String obs;
		public ProcessoManager.RequestType origType;
		public BigDecimal codOrig;
		public Timestamp dhAlter;
		public BigDecimal codUsu;
		public BigDecimal impacto;
		public String requestType;

		/**
		 * Null with the no-argument constructor and false with the others; createRequest treats
		 * null as false.
		 */
		private Boolean isSaveFormAdm;

		public RequestData() {
		}

		public RequestData(BigDecimal codEmp, BigDecimal codFunc, BigDecimal codOrig, BigDecimal impacto,
				ProcessoManager.RequestType origType) {
			this.codEmp = codEmp;
			this.codFunc = codFunc;
			this.codOrig = codOrig;
			this.origType = origType;
			this.impacto = impacto;
			this.isSaveFormAdm = false;
		}

		public RequestData(BigDecimal codEmp, BigDecimal codFunc, BigDecimal codOrig, ProcessoManager.RequestType origType) {
			this.codEmp = codEmp;
			this.codFunc = codFunc;
			this.codOrig = codOrig;
			this.origType = origType;
			this.impacto = BigDecimal.ZERO;
			this.isSaveFormAdm = false;
		}

		/**
		 * Only the ID is serialized, under the key reqId.
		 */
		public JsonObject toJson() {
			final JsonObject object = new JsonObject();
			object.addProperty("reqId", this.id);
			return object;
		}

		public Boolean isSaveForm() {
			return isSaveFormAdm;
		}

		public void setSaveFormAdm(Boolean isSaveForm) {
			this.isSaveFormAdm = isSaveForm;
		}
	}
	
	public String getUsersByRequestData(BigDecimal reqId)
			throws Exception {	
		
		// Resolves the origin ID through the engine-specific provider, then returns that
		// transfer's users as a JSON array string.
		BigDecimal obterIdDeOrigem = requestDatabaseProvider.obterIdDeOrigem(reqId);
		
		// fetch users for the origin id
		List<UserRequestTransfer> usersByReqTrans = requestDatabaseProvider.getUsersByReqTrans(obterIdDeOrigem);

		// serialize to JSON
		String json = gson.toJson(usersByReqTrans);
		return json;
	}
	
	/**
	 * True when TFPBAS has a row for the employee and TIPFOLHA, limited to REFERENCIA on or after
	 * the given date when one is given. With FPTABELASTESTE on, TFPBASTESTE rows also count, but
	 * without the reference filter.
	 */
	public boolean verificarExistenciaCalculo(BigDecimal codEmp, BigDecimal codFunc, String tipFolha, Timestamp referencia, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		try {
			// Usar este método para verificar se já foi feita a tentativa de calcular a folha do funcionário
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODFUNC FROM TFPBAS WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND TIPFOLHA=:TIPFOLHA ");
			if (referencia != null) {
				sql.appendSql("AND REFERENCIA >= :REFERENCIA ");
			}
			if (FolhaUtils.getParameterSpecificFieldByKey("FPTABELASTESTE", FolhaUtils.ParameterField.LOGICO).equals(true)) {
				// Considera também a TFPBASTESTE quando o parâmetro FPTABELASTESTE está ativo
				sql.appendSql("UNION ");
				sql.appendSql("SELECT CODFUNC FROM TFPBASTESTE WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND TIPFOLHA=:TIPFOLHA ");
			}
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("TIPFOLHA", tipFolha);
			if (referencia != null) {
				sql.setNamedParameter("REFERENCIA", referencia);
			}
			res = sql.executeQuery();
			if (res.next()) { // Existe cálculo
				return true;
			} else {
				return false;
			}
		} catch (Exception threw) {
			threw.printStackTrace();
			throw threw;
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
	
	/**
	 * Lists the origin types of open (0 or 1) requests created on or after the transfer date.
	 * There is one object per request and duplicates are kept.
	 */
	public JsonArray buscaRequisicoesAposTransferencia(BigDecimal codEmp, BigDecimal codFunc, Timestamp dataTransferencia) throws Exception {
		
		NativeSql sql = new NativeSql(jdbc);
		ResultSet res = null;
		JsonArray arrayFuncs = new JsonArray();
		
		try {
			sql.appendSql(" SELECT ORIGEMTIPO FROM TFPREQ REQ WHERE REQ.STATUS IN (0,1) AND REQ.CODEMP = :CODEMP AND REQ.CODFUNC = :CODFUNC AND REQ.DTCRIACAO >= :DTTRANSFERENCIA ");	
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTTRANSFERENCIA", dataTransferencia);
			
			res = sql.executeQuery();
			
			while(res.next()) {				
				JsonObject json = new JsonObject();
				json.addProperty("ORIGEMTIPO", res.getString("ORIGEMTIPO"));
				arrayFuncs.add(json);
			}
			
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return arrayFuncs;
	}
	
	
	/**
	 * Sets each listed TFPFUN column to NULL for the employee and leaves every other column as it
	 * was.
	 */
	public void updateDadosAfastamentoDesfazTrns(BigDecimal codEmp, BigDecimal codFunc) throws Exception {	
	    
	    NativeSql sql = new NativeSql(jdbc);
	    
	    try {
	        sql.appendSql(" UPDATE TFPFUN SET CODSAQ = NULL,DTAVISOPREVIO = NULL,REMUNERAMESANT = NULL, DTAFASTAMENTO = NULL, CODTPR = NULL, CAUSAAFAST = NULL, AFASTFGTS = NULL, AFASTRAIS = NULL, NOMEARQHOMOLOGNET = NULL, DTQUITACAO = NULL, DIASAVISOPREVIO = NULL, CODMADDEM = NULL, DTFIMQUARENTENA = NULL, MTVDESLIGTSV = NULL,NUPROCESSOJUD = NULL,NUMPROCTSVE = NULL,NRCERTOBITO = NULL,INDCUMPRPARC = NULL  WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP ");	
	        sql.setNamedParameter("CODEMP", codEmp);
	        sql.setNamedParameter("CODFUNC", codFunc);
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
	
	/**
	 * Sets the listed TFPFUN columns to NULL for the employee, DTDEM included.
	 */
	public void updateDadosTransferenciaDesfazTrns(BigDecimal codEmp, BigDecimal codFunc) throws Exception {	
	    
	    NativeSql sql = new NativeSql(jdbc);
	    
	    try {
	        sql.appendSql(" UPDATE TFPFUN SET DTTRANSFDEST = NULL, CODEMPDEST = NULL, CODFUNCDEST = NULL, CODMOTDESLIGTRANSF = NULL, CNPJDESTTRANSF = NULL, DTTRANSFERENCIA = NULL, CODEMPORIG = NULL, CODFUNCORIG = NULL, CNPJEMPANT = NULL, DTVINCEMPANT = NULL, MATRICULAEMPANT = NULL, OBSEMPANT = NULL, DTDEM = NULL WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP ");
	        sql.setNamedParameter("CODEMP", codEmp);
	        sql.setNamedParameter("CODFUNC", codFunc);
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

    /**
     * Sets SITUACAO to 1 for the employee.
     */
    public void updateSituacaoFuncDesfazTrns(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        NativeSql sql = new NativeSql(this.jdbc);
        try {
            sql.appendSql(" UPDATE TFPFUN SET SITUACAO = 1 WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP ");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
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

    /**
     * The REFERENCIA compared is the month start of the date returned by
     * getUltimoDiaDoMesRefAnterior for the transfer date.
     */
    public void updateSituacaoFuncHistDesfazTrns(BigDecimal codEmp, BigDecimal codFunc, Timestamp dataTransferencia) throws Exception {
        NativeSql sql = new NativeSql(this.jdbc);
        try {
            sql.appendSql(" UPDATE TFPHFU SET SITUACAO = 1 WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP  AND REFERENCIA = :DATATRANSF ");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("DATATRANSF", BibliotecaFolha.getMonthStart(BibliotecaFolha.getUltimoDiaDoMesRefAnterior(dataTransferencia)));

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

    /**
     * Returns an empty object when the employee is missing. DTTRANSFERENCIA is formatted as
     * dd/MM/yyyy HH:mm.
     */
    public JsonObject getDadosFuncOrigem(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        NativeSql sql = new NativeSql(this.jdbc);
        ResultSet res = null;
        JsonObject jsonObject = new JsonObject();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        try {
            sql.appendSql(" SELECT DTTRANSFERENCIA, CODEMPORIG, CODFUNCORIG FROM TFPFUN FUN WHERE FUN.CODEMP = :CODEMP AND FUN.CODFUNC = :CODFUNC ");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            res = sql.executeQuery();
            if (res.next()) {
                jsonObject.addProperty("DTTRANSFERENCIA", sdf.format(res.getTimestamp("DTTRANSFERENCIA")));
                jsonObject.addProperty("CODEMPORIG", res.getBigDecimal("CODEMPORIG"));
                jsonObject.addProperty("CODFUNCORIG", res.getBigDecimal("CODFUNCORIG"));
            }

        } catch (Exception e) {
            throw e;

        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
        return jsonObject;
    }

    /**
     * The table name is concatenated into the statement. deleteFuncionario passes only names from
     * its fixed lists.
     */
    public void deletaTabela(String tabela, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        NativeSql sql = new NativeSql(this.jdbc);
        try {
            sql.appendSql("DELETE FROM " + tabela);
            sql.appendSql(" WHERE CODEMP= :CODEMP AND CODFUNC= :CODFUNC");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            DBUtils.closeConnections(sql);
        }
    }

    public void deletaTabelaTFPS(String tabela, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        NativeSql sql = new NativeSql(this.jdbc);
        try {
            // The key has the form "<codEmp>:<codFunc>", for example "1:25" for company 1 and
            // employee 25.
            String chave = codEmp.toString() + ':' + codFunc.toString();
            // Rows are removed only when at most one distinct receipt exists for the key
            boolean temReciboUnico = this.getQtdRecibosTFPS(tabela, chave).compareTo(BigDecimal.ONE) <= 0;

            if (temReciboUnico) {
                sql.appendSql("DELETE FROM " + tabela);
                sql.appendSql(" WHERE CHAVE = :CHAVE");
                sql.setNamedParameter("CHAVE", chave);
                sql.executeUpdate();
            }

        } catch (Exception e) {
            throw e;

        } finally {
            DBUtils.closeConnections(sql);
        }
    }

    /**
     * Removes TFPATT rows reached through the employee's TFPOCO occurrences. It must run while
     * those TFPOCO rows still exist.
     */
    public void deleteFuncionarioTFPATT(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        NativeSql sql = new NativeSql(this.jdbc);
        try {
            sql.appendSql("DELETE FROM TFPATT WHERE NUOCOR IN (SELECT NUOCOR FROM TFPOCO WHERE CODEMP= :CODEMP AND CODFUNC= :CODFUNC)");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            DBUtils.closeConnections(sql);
        }
    }

    /**
     * The subquery needs the employee's TFPREQ rows, which the table loop in deleteFuncionario
     * deletes later.
     */
    public void deleteFuncionarioTFPANX(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        NativeSql sql = new NativeSql(this.jdbc);
        try {
            sql.appendSql("DELETE FROM TFPANX WHERE REQID IN (SELECT ID FROM TFPREQ WHERE CODEMP= :CODEMP AND CODFUNC= :CODFUNC)");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            DBUtils.closeConnections(sql);
        }
    }

    /**
     * TGPREL holds the company code in the column CODEMPFUNC.
     */
    public void deleteFuncionarioTGPREL(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        NativeSql sql = new NativeSql(this.jdbc);
        try {
            sql.appendSql("DELETE FROM TGPREL WHERE CODEMPFUNC= :CODEMP AND CODFUNC= :CODFUNC");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            DBUtils.closeConnections(sql);
        }
    }

    /**
     * Deletes the employee from every listed table in order, then the three TFPS tables when at
     * most one receipt exists, and TFPFUN last. Each delete is its own statement on the instance
     * wrapper, so an exception stops the sequence where it occurs.
     */
    public void deleteFuncionario(BigDecimal codEmpDestino, BigDecimal codFunc) throws Exception {
        List<String> tabelas = Arrays.asList(
                "TFPACU",
                "TFPFOL",
                "TFPBAS",
                "TFPFBE",
                "TFPFER",
                "TFPHFU",
                "TFPLOT",
                "TFPOCO",
                "TFPSAL",
                "TFPNOTIFIC",
                "AUDITTFPBAS",
                "TFPFOLTESTE",
                "TFPBASTESTE",
                "TFPNEWMED",
                "TFPREQ",
                "TFPPONFECHAMENTO",
                "TFPSFE",
                "TFPREQBEN",
                "TFPFCPU",
                "TFPRPO",
                "TFPFTRC",
                "TFPDPD",
                "AUDITTFPFER",
                "TFPFHO",
                "TFPMOV",
                "TFPPTS",
                "TFPPLS",
                "TFPFAL",
                "TFPBHS",
                "TFPBHM",
                "TFPRTF",
                "TFPAFDT",
                "TFPASO",
                "TFPVAL",
                "TFPPON",
                "TFPPONBATIDAS",
                "TFPREQAFAS",
                "TFPREQATT",
                "TFPREQHORAEXTRA",
                "TFPREQDPD"
        );

        // The deletes that rely on subqueries over TFPOCO and TFPREQ run first, while those rows
        // still exist.
        this.deleteFuncionarioTFPATT(codEmpDestino, codFunc);
        this.deleteFuncionarioTFPANX(codEmpDestino, codFunc);
        this.deleteFuncionarioTGPREL(codEmpDestino, codFunc);
        for (String tabela : tabelas) {
            this.deletaTabela(tabela, codEmpDestino, codFunc);
        }

        List<String> tabelasTFPS = Arrays.asList(
                "TFPS2200",
                "TFPS2205",
                "TFPS2206"
        );
        for (String tabelaTFPS : tabelasTFPS) {
            this.deletaTabelaTFPS(tabelaTFPS, codEmpDestino, codFunc);
        }

        // TFPFUN goes last, after every table keyed by the employee.
        this.deletaTabela("TFPFUN", codEmpDestino, codFunc);
    }

    /**
     * Counts the distinct non-null NRORECIBO values for the key. deletaTabelaTFPS deletes only
     * when this count is 0 or 1.
     */
    public BigDecimal getQtdRecibosTFPS(String tabela, String chave) throws Exception {
        return NativeSql.getBigDecimal("COUNT(DISTINCT NRORECIBO)", tabela, "CHAVE = :CHAVE AND NRORECIBO IS NOT NULL", new Object[]{chave});
    }

    /**
     * When the e-Social motive is "43", the origin company must have INAPTAPINEXIST set and its
     * CGC must differ from the destination's in the first 8 characters. Example: CGCs
     * 12345678000199 and 12345678000280 share 12345678 and throw PES_E01678. A destination with
     * the flag set is refused in every case.
     */
    public void validaEmpresaInapta(BigDecimal codEmpOri, BigDecimal codEmpDest, String motEsocial, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);
            sql.setReuseStatements(true);
            sql.appendSql("SELECT TFP.CODEMP, TSI.CGC, TFP.INAPTAPINEXIST FROM TFPEMP TFP INNER JOIN TSIEMP TSI ON (TFP.CODEMP = TSI.CODEMP) WHERE TFP.CODEMP = :CODEMP ");
            Empresa empOrigem = getEmpresa(sql, codEmpOri);
            Empresa empDestino = getEmpresa(sql, codEmpDest);

            boolean isDesligEmpInapta = "43".equals(motEsocial);
            if (isDesligEmpInapta && empOrigem != null) {
                if (!empOrigem.inapta) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01679", new Exception("Motivo de desligamento no e-Social incompatível com a empresa de origem"));
                } else if (empDestino != null && StringUtils.safelyEquals(StringUtils.secureSubstring(empOrigem.cgc, 0, 8), StringUtils.secureSubstring(empDestino.cgc, 0, 8))) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01678", new Exception("Não é possível realizar a transferência com este motivo de desligamento entre empresas com a mesma raiz de CNPJ"));
                }
            }
            if (empDestino != null && empDestino.inapta) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01680", new Exception("Empresa de destino se encontra com o campo 'Inapta por Inexistência de fato' marcado, e por isso não pode receber novos funcionários"));
            }
        } finally {
            NativeSql.releaseResources(sql);
        }
    }

    /**
     * Reuses the prepared statement and clears its parameters on each call. An empty codEmp
     * returns null without running a query.
     */
    private Empresa getEmpresa(NativeSql queEmp, BigDecimal codEmp) throws Exception {
        ResultSet rs = null;
        Empresa emp = null;

        if (!BigDecimalUtil.isEmpty(codEmp)) {
            try {
                queEmp.cleanParameters();
                queEmp.setNamedParameter("CODEMP", codEmp);
                rs = queEmp.executeQuery();
                if (rs.next()) {
                    emp = new Empresa();
                    emp.codEmp = rs.getBigDecimal("CODEMP");
                    emp.cgc = rs.getString("CGC");
                    emp.inapta = "S".equals(rs.getString("INAPTAPINEXIST"));
                }
            } finally {
                JdbcUtils.closeResultSet(rs);
            }
        }
        return emp;
    }

    /**
     * Returns null for non-benefit types, so haveRequest adds no extra filter and does not join
     * TFPREQBEN.
     */
    public RequestCriteria getCriteriaBen(BigDecimal codTbe, BigDecimal codBen, ProcessoManager.RequestType tipoRequisicao) {
        if (tipoRequisicao != ProcessoManager.RequestType.Beneficio)
            return null;

        RequestCriteria criteria = new RequestCriteria();
        criteria.appendSql("CODTBE = :CODTBE AND CODBEN = :CODBEN");
        criteria.setNamedParameter("CODTBE", codTbe);
        criteria.setNamedParameter("CODBEN", codBen);
        return criteria;
    }

    /**
     * Returns an empty object when the employee is missing. Both dates are formatted as
     * dd/MM/yyyy.
     */
    public JsonObject getInfoFunc22PopUp(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        JsonObject result = new JsonObject();

        NativeSql sql = null;
        ResultSet res = null;

        try {
            sql = new NativeSql(this.jdbc);

            sql.appendSql("SELECT FUN.DTADM, EMP.REFERENCIA ");
            sql.appendSql("FROM TFPFUN FUN JOIN TFPEMP EMP ON FUN.CODEMP = EMP.CODEMP ");
            sql.appendSql("WHERE FUN.CODFUNC = :CODFUNC  ");
            sql.appendSql("AND FUN.CODEMP = :CODEMP ");

            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("CODEMP", codEmp);

            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");

            res = sql.executeQuery();
            if (res.next()) {
                result.addProperty("dtAdm", format.format(res.getDate("DTADM")));
                result.addProperty("referenciaAtual", format.format(res.getDate("REFERENCIA")));
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }

        return result;
    }

    /**
     * Holds the three columns validaEmpresaInapta compares. inapta is true only when
     * INAPTAPINEXIST is "S".
     */
    private static class Empresa {
        BigDecimal codEmp;
        String cgc;
        boolean inapta;
    }
}
