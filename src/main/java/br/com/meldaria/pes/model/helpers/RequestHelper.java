package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.SolicitacaoFerias;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.requests.providers.OracleRequestDatabaseProvider;
import br.com.meldaria.pes.model.requests.providers.RequestDatabaseProvider;
import br.com.meldaria.pes.model.requests.providers.SQLServerRequestDatabaseProvider;
import br.com.meldaria.pes.model.tables.processos.EmployeeType;
import br.com.meldaria.pes.model.tables.processos.Processo;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.ValidadorCpfCnpj;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds and runs the native queries on the TFPREQ request table and its related tables for one
 * company (CODEMP) and employee (CODFUNC).
 */
public class RequestHelper {

	// Trecho SQL extra e seus parâmetros, anexados às consultas de requisições
	public static class RequestCriteria {
		private StringBuilder query = new StringBuilder();
		private HashMap<String, Object> params = new HashMap<>();

		public void appendSql(String sql) {
			query.append(sql);
		}

		public void setNamedParameter(String key, Object value) {
			params.put(key, value);
		}

		public String getQuery() {
			return query.toString();
		}
	}

	private final JdbcWrapper jdbc;
	private final RequestDatabaseProvider requestDatabaseProvider;
	private final Gson gson;

	public RequestHelper(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
		// The database provider is picked once, from the engine the wrapper reports: SQL Server
		// or, otherwise, Oracle.
		requestDatabaseProvider = (jdbc.isSQLServer() ? new SQLServerRequestDatabaseProvider(jdbc) : new OracleRequestDatabaseProvider(jdbc));
		gson = new Gson();
	}

	public RequestData createRequest(RequestData data, BigDecimal codUsu, boolean ignoraPermissoes, int forecedStatus) throws Exception {
		return createRequest(data, null, codUsu, ignoraPermissoes, forecedStatus, false);
	}

	public RequestData createRequest(RequestData data, BigDecimal codUsu) throws Exception {
		return createRequest(data, null, codUsu, false, 0, false);
	}

	/**
	 * Retorna os CPFs de dependentes que já estão em uso por outro funcionário ou dependente.
	 */
	public static JsonArray verificaCPFDependente(JdbcWrapper jdbc, List<JsonObject> dpds, BigDecimal codEmp) throws Exception {
		NativeSql sql;
		ResultSet rs;

		JsonArray result = new JsonArray();

		for (final JsonObject json : dpds) {
			String actionType = JsonUtils.getString(json, "action");
			String cpf = JsonUtils.getString(json, "cpf");
			int sequencia = JsonUtils.getInt(json, "sequencia");

			// Formatting is stripped before the length check, so "123.456.789-09" becomes
			// "12345678909" (11 digits). A null CPF skips this check and goes straight to the
			// validator.
			if (cpf != null) {
				cpf = cpf.replaceAll("[^0-9]", "");
				if (cpf.length() != 11) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02527", new Exception("Tamanho do CPF inválido!"));
				}
			}

			ValidadorCpfCnpj validadorCpf = new ValidadorCpfCnpj();
			validadorCpf.setTypenumber(1);
			validadorCpf.setNumber(cpf);

			if (!validadorCpf.isValid()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02528", new Exception("CPF inválido"));
			}

			// The UNION joins two searches: employees holding this CPF (their dependent columns
			// are NULL) and dependents holding it. Only the first returned row is read.
			if ("C".equals(actionType) || "U".equals(actionType)) { // verifica dependentes/colaboradores apenas na inclusão ou alteração de dependente
				sql = null;
				rs = null;
				sql = new NativeSql(jdbc);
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
				sql.appendSql("LEFT JOIN TFPFUN FUN\r\n");
				sql.appendSql("ON DPD.CODEMP=FUN.CODEMP\r\n");
				sql.appendSql("AND DPD.CODFUNC=FUN.CODFUNC\r\n");
				// Employees in situation 0 or 8 are left out of this join, so their dependents
				// still match but come back with null employee and company data.
				sql.appendSql("AND FUN.SITUACAO NOT IN(0,8)\r\n");
				sql.appendSql("LEFT JOIN TSIEMP EMP\r\n");
				sql.appendSql("ON FUN.CODEMP=EMP.CODEMP\r\n");
				sql.appendSql("WHERE DPD.CPF=:CPF\r\n");
				// When the dependent is not new, its own sequence is excluded so it is not
				// reported as clashing with itself. SEQUENCIA is bound either way.
				if (!JsonUtils.getBoolean(json, "adicao")) {
					sql.appendSql("AND SEQUENCIA<>:SEQUENCIA");
				}

				sql.setNamedParameter("CPF", cpf);
				sql.setNamedParameter("SEQUENCIA", sequencia);
				rs = sql.executeQuery();

				if (rs.next()) {
					JsonObject erro = new JsonObject();

					BigDecimal codEmpDpd = rs.getBigDecimal("CODEMP");
					String nomeEmp = rs.getString("NOMEFANTASIA");
					BigDecimal codFuncDpd = rs.getBigDecimal("CODFUNC");
					String nomeFunc = rs.getString("NOMEFUNC");
					BigDecimal seq = rs.getBigDecimal("SEQUENCIA");
					String nomeDpd = rs.getString("NOMEDPD");

					String msg = "";

					// A non-null dependent name means the match came from the dependent branch of
					// the UNION. The *, #, @ and </br> marks are part of the message text the
					// caller receives.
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

	public void cancelaRequisicoesAbertas(BigDecimal codFun, BigDecimal codEmp) throws Exception {
		NativeSql sqlRequisicoes = null;
		ResultSet resRequisicoes = null;

		try {
			sqlRequisicoes = new NativeSql(jdbc);
			sqlRequisicoes.appendSql(" SELECT * FROM TFPREQ REQ ");
			sqlRequisicoes.appendSql(" WHERE REQ.ORIGEMTIPO <> 'F' AND REQ.CODFUNC=:CODFUNC AND REQ.CODEMP=:CODEMP AND REQ.STATUS <= 2 AND REQ.STATUS <> -2 ORDER BY DTCRIACAO DESC ");
			sqlRequisicoes.setNamedParameter("CODEMP", codEmp);
			sqlRequisicoes.setNamedParameter("CODFUNC", codFun);
			resRequisicoes = sqlRequisicoes.executeQuery();

			while (resRequisicoes.next()) {
				if (resRequisicoes.getInt("STATUS") == 0 || resRequisicoes.getInt("STATUS") == 1) {
					cancelarTFPREQ(resRequisicoes.getBigDecimal("ID"), codEmp, codFun);
				}

				// requisições de férias também cancelam a solicitação de origem
				if (resRequisicoes.getString("ORIGEMTIPO").equals("V")) {
					cancelarRequisicaoFerias(codEmp, codFun, resRequisicoes.getBigDecimal("ORIGEMID"));
				}
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			// If the query was never opened, close throws on the null result set. That exception
			// is caught here, so the original error still propagates.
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
			// Validation runs before any lookup or cancellation, so an exception here leaves the
			// request untouched.
			helper.validaCancelamentoFER(codEmp, codFunc, dtIniAqui, nuSolicit);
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
			// The Jape session is closed first, before the statement resources are released.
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

	public boolean cancelarTFPREQ(BigDecimal id, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		return cancelarTFPREQ(id, codEmp, codFunc, null);
	}

	public boolean cancelarTFPREQ(BigDecimal id, BigDecimal codEmp, BigDecimal codFunc, String textoAux) throws Exception {
		boolean cancelado = false;
		String query = "UPDATE TFPREQ SET STATUS = -2, PRIORIDADE = -1, OBSERVACAO = :OBS, DHALTER = :DHALTER, CODUSU = :CODUSU WHERE ID = :ID AND CODEMP = :CODEMP AND CODFUNC = :CODFUNC";
		NativeSql sql = null;

		try {
			String nomeUsuLogado = AuthenticationInfo.getCurrent().getName();
			StringBuilder obs = new StringBuilder("Solicitação cancelada por ");
			obs.append(nomeUsuLogado);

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
			// Returns whatever executeUpdate reports. The row must also match both the company and
			// the employee, not just the ID.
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

	public boolean haveRequest(ProcessoManager.RequestType type, BigDecimal codFun, BigDecimal codEmp) throws Exception {
		return haveRequest(type, codFun, codEmp, null);
	}

	public boolean haveRequest(ProcessoManager.RequestType type, BigDecimal codFun, BigDecimal codEmp, RequestCriteria criteria) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		boolean exists = false;

		try {
			String innerJoin = "";
			if (type == ProcessoManager.RequestType.Beneficio) {
				innerJoin = "INNER JOIN TFPREQBEN BEN ON BEN.ID=REQ.ORIGEMID ";
			}

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TFPREQ REQ ");
			sql.appendSql(innerJoin);
			sql.appendSql("WHERE REQ.ORIGEMTIPO=:ORIGEMTIPO AND REQ.CODFUNC=:CODFUNC AND REQ.CODEMP=:CODEMP AND REQ.STATUS < 2 AND REQ.STATUS <> -2");

			if (criteria != null) {
				sql.appendSql(" AND ");
				sql.appendSql(criteria.getQuery());
				// Criteria parameters are bound first. A criteria key named ORIGEMTIPO, CODFUNC or
				// CODEMP would be overwritten by the fixed values below.
				for (Map.Entry<String, Object> entry : criteria.params.entrySet()) {
					sql.setNamedParameter(entry.getKey(), entry.getValue());
				}
			}

			sql.setNamedParameter("ORIGEMTIPO", type.toString());
			sql.setNamedParameter("CODFUNC", codFun);
			sql.setNamedParameter("CODEMP", codEmp);
			res = sql.executeQuery();
			// isBeforeFirst is true only when the result has rows, so no row is consumed.
			exists = res.isBeforeFirst();
		} catch (Exception ex) {
			throw ex;
		} finally {
			closeStatements(sql, res);
		}

		return exists;
	}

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
				// The parsed enum and the raw ORIGEMTIPO code are both kept.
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
	 * Opens its own session on the facade's wrapper rather than using this helper's jdbc, and
	 * always closes that session afterwards.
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
			JdbcWrapper.closeSession(jdbc);
		}

		return canRequest;
	}

}
