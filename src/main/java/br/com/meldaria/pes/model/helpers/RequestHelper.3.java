package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaTimeUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.tables.processos.EmployeeType;
import br.com.meldaria.pes.model.tables.processos.Processo;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class RequestHelper {
	private final JdbcWrapper jdbc;

	/**
	 * Holds the fields read from TFPREQ for one request so the query can be closed before the
	 * deletes run.
	 */
	private static class RequestDeleteData {
		BigDecimal id = null;
		BigDecimal orgId = null;
		BigDecimal codEmp = null;
		BigDecimal codFunc = null;
		ProcessoManager.RequestType type = null;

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
		// The IDs are taken once from getNewId and then incremented locally per attachment, so
		// three attachments starting at 50 get IDs 50, 51 and 52; a concurrent insert into TFPANX
		// in that window could collide.
		BigDecimal aux_id = getNewId("TFPANX");

		for (JsonElement jsonElement : anexos) {
			// Um elemento nulo encerra o processamento sem registrar o total de erros
			if (jsonElement == null || jsonElement.isJsonNull())
				return;

			JsonObject json = jsonElement.getAsJsonObject();
			// The statement is reused across iterations, so parameters from the previous
			// attachment must be cleared before binding the next one.
			sql.cleanParameters();

			fileName = JsonUtils.getString(json, "name");
			fileType = JsonUtils.getString(json, "type");
			base64Data = JsonUtils.getString(json, "data");

			// Names longer than 80 characters are cut to their first 79, not 80: a 120-character
			// name is stored with 79.
			if (fileName.length() > 80)
				fileName = fileName.substring(0, 79);

			data = Base64Impl.decode(base64Data);

			sql.setNamedParameter("REQID", reqID);
			sql.setNamedParameter("ANEXO", data);
			sql.setNamedParameter("FILETYPE", fileType);
			sql.setNamedParameter("FILENAME", fileName);
			sql.setNamedParameter("ID", aux_id);
			// The ID advances even when executeUpdate reports failure, so a failed row leaves a
			// gap in the sequence.
			aux_id = aux_id.add(BigDecimal.ONE);
			if (!sql.executeUpdate())
				erros++;
		}

		// The error count is only printed; callers never learn that some attachments failed to
		// insert.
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
		NativeSql sql = null, anx = null;
		ResultSet res = null;

		try {
			long startTime = System.currentTimeMillis();
			System.out.println("Cleaning older requests");
			int limitDate = 12; // Em meses

			sql = new NativeSql(jdbc);
			// Oracle has no TOP, so the 500-row cap uses ROWNUM on the outer query instead; on
			// Oracle the rows are not ordered by DTCRIACAO, while on the other dialect the oldest
			// are taken first.
			sql.appendSql(jdbc.isOracle() ? "SELECT TLR.* FROM (" : "SELECT TOP 500 TLR.* FROM (");
			// STATUS >= 2 selects finished requests, which getRequestStatusText treats as approved
			// (2) or rejected (3).
			sql.appendSql("\t\tSELECT * FROM TFPREQ WHERE STATUS >= 2 AND DTCRIACAO < :DTCRIACAO");
			sql.appendSql(jdbc.isOracle() ? ") TLR WHERE ROWNUM <= 500" : ") TLR ORDER BY DTCRIACAO ASC");
			// The cutoff is the current time minus limitDate months; with 12, a request created
			// more than a year ago qualifies.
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

			// The rows are read fully into memory and the query is released before any delete
			// runs, so the deletes do not run against tables still being read by an open cursor.
			res.close();
			res = null;
			NativeSql.releaseResources(sql);

			sql = new NativeSql(jdbc);
			sql.appendSql("DELETE FROM TFPREQ WHERE ID=:ID");
			sql.setReuseStatements(true);

			anx = new NativeSql(jdbc);
			anx.appendSql("DELETE FROM TFPANX WHERE REQID=:REQID");
			anx.setReuseStatements(true);

			// Each request and its attachments are removed through the two prepared deletes, which
			// are reused for every item in the list.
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

	public String getRequestStatusText(BigDecimal reqId, BigDecimal codUsu) throws Exception {
		RequestData data = buildRequestType(reqId);
		String statusText = "";

		// Status -2 means cancelled; a non-empty OBS replaces the default cancellation message.
		if (data.status.intValue() == -2) {
			if (data.obs != null && !data.obs.equals(""))
				return "#" + data.obs + "#";

			return "#Solicitação cancelada pelo Solicitante.#";
		}

		// Statuses below 2 are still in progress: -1 is an incomplete form, 0 is pending, and any
		// other value below 2 is shown as waiting for DP approval.
		if (data.status.intValue() < 2) {
			BigDecimal reqCodUsu = getCodUsu(data.codFunc, data.codEmp);
			// This runs a separate leader lookup for every request in progress, even when the
			// status is not pending and the result is unused.
			boolean temLider = hasLeader(reqId);

			if (data.status.intValue() == 0) { // Pendente
				// A null list means no specific approval permission is configured for this request
				// type, so the default process settings decide whether a leader may approve.
				List<BigDecimal> leaders = ProcessoManager.getPermissionForApproval(jdbc, reqCodUsu, data.origType, EmployeeType.Leader);

				if (leaders == null) {
					Processo proc = ProcessoManager.getSettingsFromDefault(data.origType);

					if (temLider && proc.podeAprovar(EmployeeType.Leader))
						statusText = "^Aguardando a aprovação de " + getLeader(reqId) + "^";
					else
						statusText = "^Aguardando a aprovação do DP^";
				} else {
					// An empty, non-null list means permissions exist but nobody matches, so
					// approval falls to DP.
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
			// Statuses of 2 and above other than 2 and 3 produce an empty text.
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
		boolean ehLiderado = false;
		NativeSql sql = null;
		ResultSet res = null;

		// A null codUsu falls back to the logged-in user, so this method requires an authenticated
		// context when called without a user.
		final BigDecimal codUsuLogado = codUsu == null ? AuthenticationInfo.getCurrent().getUserID() : codUsu;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT 1 ");
			sql.appendSql("FROM TSIUSU USU ");
			// The request belongs to a subordinate when the requester's user row is linked through
			// TCSRUS to the given user as CODUSU.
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
		String leaders = getLeader(reqId);
		// An empty or null leader string counts as having no leader.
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
		NativeSql sql = null;
		ResultSet res = null;
		boolean hasLeader = false;

		try {
			sql = new NativeSql(jdbc);
			// The first branch covers active employees (SITUACAO=1, VINCULO other than 99) related
			// to the given employee's user; the UNION adds users found in TFPVPJ, so either source
			// is enough to count as a leader.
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
		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODUSU FROM TSIUSU WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			res = sql.executeQuery();
			// No user linked to the employee yields null rather than an exception, so callers must
			// handle a missing user.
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
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;

		try {
			// A dedicated Jape session and wrapper are opened for this batch; note that the called
			// methods use the instance's jdbc field, not this local wrapper.
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			// Each request type is updated in its own try block so a failure in one type is logged
			// and the rest still run.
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
			// Orphan cleanup runs last and, unlike the per-type steps, a failure here is rethrown
			// to the caller.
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
		ResultSet rs = null;
		NativeSql sql = null;
		
		FeriasMaisHelper helper = new FeriasMaisHelper(jdbc);
		
		try {
			sql = new NativeSql(jdbc);
			// Only vacation (V), time adjustment (P) and leave (F) requests are checked for a
			// missing original record; other origin types are never removed here.
			sql.appendSql("SELECT ID FROM TFPREQ REQ WHERE REQ.ORIGEMTIPO = 'V' AND NOT EXISTS (SELECT SFE.ID FROM TFPSFE SFE WHERE SFE.ID = REQ.ORIGEMID)\n");
			sql.appendSql("UNION\n");
			sql.appendSql("SELECT ID FROM TFPREQ REQ WHERE REQ.ORIGEMTIPO = 'P' AND NOT EXISTS (SELECT APO.NUAJUSTE FROM TFPAPO APO WHERE APO.NUAJUSTE = REQ.ORIGEMID)\n");
			sql.appendSql("UNION\n");
			sql.appendSql("SELECT ID FROM TFPREQ REQ WHERE REQ.ORIGEMTIPO = 'F' AND NOT EXISTS (SELECT AFAS.ID FROM TFPREQAFAS AFAS WHERE AFAS.ID = REQ.ORIGEMID)");
			rs = sql.executeQuery();
			
			// Each orphan is deleted through FeriasMaisHelper.deletarRequisicao one ID at a time
			// while the result set is still open.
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

			// A missing employee, or one without a matching position, department or company row
			// because of the inner joins, is reported as error PES_E00160.
			if (!rs.next())
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00160", new Exception("Funcionário não encontrado"));

			json = new JsonObject();
			// Names and descriptions are returned with the first letters capitalized by
			// AnalyticUtils.upperCaseFirsts, not as stored.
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
}
