package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.tables.DP.DPManager;
import br.com.meldaria.pes.model.tables.DP.TimelineItem;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.google.gson.JsonObject;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;

public class RequestHelper {

	private final JdbcWrapper jdbc;

	/**
	 * Resolves the user for an employee through the superior recorded in TFPFUN. With no superior,
	 * or no TFPFUN row at all, it falls back to the DP user of the employee's own company. Returns
	 * null when no user can be resolved.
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
				// Both superior columns are needed because getCodUsu takes the superior's code and
				// company together.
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
	 * Takes the first active DP employee of the company (SITUACAO = 0, PERTENCEDP = 'S'); with
	 * several matches the choice depends on database row order. Returns null when none exists or
	 * that employee has no user.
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
	 * The employee's own user wins; only when that is null does it go through the superior/DP
	 * chain, which may still return null.
	 */
	private BigDecimal getCodUsuForUpdate(BigDecimal codEmp, BigDecimal codFunc) throws Exception {

		BigDecimal codUsu = getCodUsu( codFunc, codEmp);
		if (codUsu != null)
			return codUsu;

		return getFuncCodUsu(codEmp, codFunc);
	}

	/**
	 * Each atualiza method creates TFPREQ rows for pending source records that have no request
	 * yet, matched by ORIGEMID and a per-source ORIGEMTIPO letter, so running them again does not
	 * duplicate requests.
	 */
	private void atualizaTFPAPO() throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT NUAJUSTE, CODFUNC, CODEMP, DHSOLICIT, OBSERVACAO, DHSOLICIT, CODFUNC, CODEMP, STATUS");
			sql.appendSql(" FROM TFPAPO APO");
			sql.appendSql(" WHERE APO.STATUS = 'P'");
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
				// codUsu may be null here, unlike in the Afastamento and Ferias loops, which
				// replace null with zero.
				createRequest(request, codUsu, true, 0);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			closeStatements(sql,res);
		}

	}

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
				// request.codUsu is left unset for dependents; the user is only passed as an
				// argument.
				createRequest(request, codUsu, true, 0);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			closeStatements(sql,res);
		}
	}

	/**
	 * Ferias rows may arrive with a null ID, so an ID is assigned and written back to TFPSFE
	 * before the request is created, making ORIGEMID match for later NOT EXISTS checks.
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
					BigDecimal nuSolicit = res.getBigDecimal("NUSOLICIT");
					java.sql.Date dtIniAqui = res.getDate("DTINIAQUI");

					// The update is keyed by company, employee, NUSOLICIT and DTINIAQUI because ID
					// is null for this row.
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
				// Status 'P' maps to request status 0 and 'A' (the only other status selected)
				// maps to 2.
				createRequest(request, null, codUsu == null ? BigDecimal.ZERO : codUsu, true, "P".equals(status) ? 0 : 2, false);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			closeStatements(sql,res);
		}
	}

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

	public void atualizaRegistrosTFPDPT() throws Exception {
		NativeSql sql = null;
		NativeSql dptSql = null;
		ResultSet res = null;
		ResultSet resDpt = null;
		try {
			dptSql = new NativeSql(jdbc);
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TFPREQ WHERE STATUS IN(-1,0,1) AND ID >=:LAST AND ID<=:CURRENT");
			// Statement reuse lets the same prepared query run once per ID window with only the
			// parameters changing.
			sql.setReuseStatements(true);

			// Percorre as requisições em blocos de 200 IDs
			BigDecimal maxId = FolhaUtils.getNewId(jdbc, "TFPREQ", "ID").subtract(BigDecimal.ONE);
			BigDecimal current = BigDecimal.ZERO;
			BigDecimal lastSearch = BigDecimal.ZERO;
			// The window is inclusive on both ends, so each boundary ID (200, 400, ...) is read
			// twice; a second pass finds the timeline item already created and skips it. The loop
			// runs while current <= maxId, e.g. maxId 450 gives windows 0-200, 200-400 and
			// 400-600.
			while (current.compareTo(maxId) <= 0) {
				lastSearch = current;
				current = current.add(BigDecimal.valueOf(200));
				sql.setNamedParameter("CURRENT", current);
				sql.setNamedParameter("LAST", lastSearch);

				res = sql.executeQuery();
				while (res.next()) {
					BigDecimal id = res.getBigDecimal("ID");
					// The key text must match, field by field and in this order, the PKS built by
					// appendPk in fixTFPDPT, or every requisition looks orphaned and gets a
					// duplicate timeline item.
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
					// The statement is rebuilt for every row, so the previous result set is closed
					// first to avoid holding one cursor per requisition.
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
			// closeStatements also receives res, which is normally already null here because each
			// window closes it; it is only still open when an exception interrupted a window.
			closeStatements(dptSql, res);
			if (resDpt != null) {
				resDpt.close();
				resDpt = null;
			}
		}
	}

	/**
	 * Rebuilds the DP timeline item for one requisition and returns the new item's ID; the pk
	 * order must stay ID, CODEMP, CODFUNC, ORIGEMTIPO to match the lookup in
	 * atualizaRegistrosTFPDPT.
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
	 * Types without a branch, including any new enum value, fail with PES_E01147 rather than
	 * returning empty data.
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
	 * reqId is matched against REQ.ORIGEMID, the TFPREQPONTCF ID, not the TFPREQ ID. A missing row
	 * raises PES_E01148 instead of returning an empty object.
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
				// Missing dates are returned as empty strings, so callers always find DTINI and
				// DTFIM as keys.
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
}
