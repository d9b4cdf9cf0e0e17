package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;

/**
 * Builds JSON payloads for several request types (dependents, benefits,
 * transfers, terminations and leaves) by querying the database.
 */
public class RequestHelper {

	/**
	 * Shared by every query below; each method opens its own NativeSql on it and releases the
	 * statement and result set in its finally block.
	 */
	private final JdbcWrapper jdbc;

	private JsonArray getAdmissaoDataDependentes(BigDecimal reqID) throws Exception {
		JsonArray data = new JsonArray();

		NativeSql sql = null;
		ResultSet res = null;

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

		try {
			sql = new NativeSql(this.jdbc);

			// SELECT * across three joined tables pulls in columns of the same name from ADM and
			// REQ. The getters below read by bare name, so which table supplies a shared name is
			// up to the driver.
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
				// Dates go out as dd/MM/yyyy strings, and a missing date becomes a JSON null
				// rather than failing. For example, a timestamp of 5 March 2020 becomes
				// "05/03/2020".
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
				// DTNASC is formatted without a null check, so a dependent with no birth date
				// fails the whole list. Compare getAdmissaoDataDependentes, which emits null
				// instead.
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

	private JsonObject getTransferenciaData(BigDecimal reqId) throws Exception {
		JsonObject result = new JsonObject();

		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(this.jdbc);
			// Looks up the origin id of the generic request; the transfer row is keyed by that id,
			// not by reqId.
			sql.appendSql("SELECT ORIGEMID FROM TFPREQ WHERE ID=:ID");
			sql.setNamedParameter("ID", reqId);

			res = sql.executeQuery();

			// A missing request is registered as PES_E00161 and rethrown to the caller.
			if (!res.next())
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00161", new Exception("Requisição não encontrada"));

			BigDecimal orgId = res.getBigDecimal("ORIGEMID");

			res.close();

			// The same NativeSql is reused for the second query. Its resources, parameters and SQL
			// buffer must all be cleared first, or the new text would be appended to the old
			// statement.
			NativeSql.releaseResources(sql);
			sql.cleanParameters();
			sql.resetSqlBuf();

			// The count itself is never read. Only the existence of a row matters here, so a zero
			// count still passes and goes on to build "info" and "deps".
			sql.appendSql("SELECT COUNT(DISTINCT FUN.CODDEP) AS DEPS FROM TFPFUN FUN INNER JOIN TFPREQTRANS TRN ON TRN.CODFUNC=FUN.CODFUNC AND TRN.CODEMP=FUN.CODEMP ");
			sql.appendSql("WHERE TRN.ID=:ID");
			sql.setNamedParameter("ID", orgId);

			res = sql.executeQuery();

			if (!res.next())
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00162", new Exception("Erro ao carregar dados da requisição"));

			// Both helpers query by the origin id, not by the request id passed in.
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

	private JsonArray getDepsByReqTrans(BigDecimal orgId) throws Exception {
		JsonArray result = new JsonArray();

		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(this.jdbc);
			// Lists each destination department involved in the transfer. QTD is how many of the
			// transfer's employees currently belong to that department, and :ID is bound once and
			// used in both subqueries.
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
	 * orgId is the transfer row id. "benefits" appears only when the transfer carries a benefit
	 * group.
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
				// A null DTADM makes format() throw, which also ends up as a partial result.
				result.addProperty("DTADM", format.format(res.getDate("DTADM")));
				result.addProperty("ORGNOMEFANTASIA", res.getString("ORGEMP"));
				result.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
				result.addProperty("DESCRDEP", res.getString("DESCRDEP"));
				result.addProperty("CODEMPDEST", res.getBigDecimal("CODEMPDEST"));
				result.addProperty("CODDEPDEST", res.getBigDecimal("CODDEPDEST"));
				// A null COMONUS throws here, and getInfoReqTrans then returns the partial result
				// from its catch block.
				result.addProperty("COMONUS", res.getString("COMONUS").equals("S"));
				codBenGru = res.getBigDecimal("CODBENGRU");
				// HASBENEFIT stays absent when no row matched, since the if block is skipped.
				result.addProperty("HASBENEFIT", codBenGru != null);
			}

			res.close();

			// The statement is cleared before the benefit query, as in getTransferenciaData. The
			// buffer is reset even when codBenGru is null and no second query runs.
			NativeSql.releaseResources(sql);
			sql.resetSqlBuf();
			sql.cleanParameters();

			// A single query with DISTINCT lists each benefit and event of the group once.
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

	private JsonObject getDependenteReqData(BigDecimal reqId) throws Exception {
		JsonObject result = new JsonObject();
		JsonArray list = new JsonArray();

		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(this.jdbc);
			// Like the other lookups, it joins through REQ.ORIGEMID, so reqId is the generic
			// request id.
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
				// getFloat turns a null into 0 and may lose decimal precision compared with
				// getBigDecimal.
				json.addProperty("percPensao", res.getFloat("PERCPENSAO"));
				json.addProperty("vlrPensao", res.getFloat("VLRPENSAO"));

				// SALFAM and DEPENDIRF are compared with the value on the left, so a null column
				// throws a NullPointerException here. That fails the whole request instead of
				// treating the flag as "N".
				boolean salFam = res.getString("SALFAM").equals("S");
				boolean dpdIRF = res.getString("DEPENDIRF").equals("S");

				// A dependent is enabled when either family allowance or income-tax dependency is
				// marked "S".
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
			// Only the first matching row is used. If none matches, PES_E00163 is registered and
			// thrown.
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
			// getInt turns a null into 0, so a missing notice period and a zero one look the same.
			result.addProperty("DIASAVISO", res.getInt("DIASAVISO"));
			result.addProperty("INDCUMPRPARC", res.getInt("INDCUMPRPARC"));
			// DTDEM and DTAVISO are formatted without null checks, so a null date fails the
			// request.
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

	private JsonObject getAfastamentoReqData(BigDecimal reqId) throws Exception {
		SimpleDateFormat sdfComHorasMinutos = new SimpleDateFormat("dd/MM/yyyy HH:mm");

		JsonObject result = new JsonObject();

		NativeSql sql = null;
		ResultSet res = null;

		try {
			// The query text is loaded from an SQL resource next to BibliotecaFolha and binds :ID
			// to the request id.
			sql = new NativeSql(this.jdbc, BibliotecaFolha.class, "sql/infoReqAfastamento.sql");

			sql.setNamedParameter("ID", reqId);

			res = sql.executeQuery();

			// With no row, PES_E00164 is registered with an exception that carries no message.
			if (!res.next())
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00164", new Exception());

			// The columns are tested with getString but formatted with getTimestamp. The null
			// check keeps format() from being handed a null timestamp.
			if (res.getString("DTINICOCOR") != null)
				result.addProperty("DTINICOCOR", sdfComHorasMinutos.format(res.getTimestamp("DTINICOCOR")));

			if (res.getString("DTFINALCOR") != null)
				result.addProperty("DTFINALCOR", sdfComHorasMinutos.format(res.getTimestamp("DTFINALCOR")));

			// With no final date, the expected return date takes its place under the same key.
			// "ehPrevisto" below tells callers this substitution happened.
			if (res.getString("DTFINALCOR") == null && res.getString("DTPREVRET") != null)
				result.addProperty("DTFINALCOR", sdfComHorasMinutos.format(res.getTimestamp("DTPREVRET")));

			// True only when DTFINALCOR is null and DTPREVRET is set, which is exactly when the
			// date above came from the forecast.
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

			// The certificate data is fetched separately with the same request id and nested under
			// "ATESTADO".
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
}
