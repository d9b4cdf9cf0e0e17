/*
 * Serves two payslip requests for the logged-in user: listing the reference periods that have
 * payroll bases, and loading the printable events of one chosen reference. Each public method
 * opens a JapeSession and a JDBC wrapper, finds the user's company and employee codes through
 * getCodEmpCodFunc, runs native SQL, and writes a JSON object to the ServiceContext in its finally
 * block. The private helpers reuse the caller's open JdbcWrapper and leave closing it to the
 * caller. getCodEmpCodFunc, getNome and getDtPagamento catch their own errors and return empty
 * results, while extraInfo lets errors reach the caller's catch.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.SessionBean;

/**
 * On failure, each service method marks the inherited context for rollback when a context is
 * present.
 */
public class HoleriteTemporarioSPBean extends BaseSPBean implements SessionBean {

	/**
	 * Responds with a "referencias" array of {"referencia": text} objects, one per distinct
	 * REFERENCIA in TFPBAS for the user's employee. The response also carries codEmp, codFunc and
	 * the employee name.
	 */
	public void getReferenciasHolerite(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		JsonObject jsonObject = null;
		JsonArray jsonArray = new JsonArray();
		NativeSql sql = null;
		ResultSet res = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			AuthenticationInfo auth = (AuthenticationInfo) ctx.getAutentication();

			BigDecimal codUsu = auth.getUserID();

			ctx.setAutentication(auth);

			Map<String, BigDecimal> dados = new HashMap<>();

			// The empty map from the line above is replaced. If the user has no TSIUSU row, or the
			// lookup fails, the returned map is empty and both codes below are null.
			dados = getCodEmpCodFunc(codUsu, jdbc);
			BigDecimal codEmp = dados.get("codEmp");
			BigDecimal codFunc = dados.get("codFunc");

			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT ");
			sql.appendSql("DISTINCT(BAS.REFERENCIA) ");
			sql.appendSql("FROM TFPBAS BAS ");
			sql.appendSql("WHERE BAS.CODEMP = :CODEMP AND BAS.CODFUNC = :CODFUNC ");
			// Newest reference first, so the first array element is the latest period.
			sql.appendSql("ORDER BY BAS.REFERENCIA DESC ");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			res = sql.executeQuery();
			while (res.next()) {
				jsonObject = new JsonObject();
				jsonObject.addProperty("referencia", res.getString("REFERENCIA"));
				jsonArray.add(jsonObject);
			}

			// Yields "" when TFPFUN has no matching row or the lookup fails.
			String nome = getNome(codEmp, codFunc, jdbc);

			result = FolhaReturnObject.createSuccessReturnObject("referencias", jsonArray);
			result.addProperty("codEmp", codEmp);
			result.addProperty("codFunc", codFunc);
			result.addProperty("nome", nome);
		} catch (Exception e) {

			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as referências que possuem holerite.",
					e);
			if (context != null) {
				context.setRollbackOnly();
			}

			// The finally block still runs after this return, so the error object built above
			// becomes the response.
			return;
		} finally {

			JapeSession.close(hnd);

			JdbcWrapper.closeSession(jdbc);

			// Set in finally so that both the success object and the catch's error object reach
			// the caller.
			ctx.setJsonResponse(result);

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
	 * Reads "referenciaCompleta" (a timestamp) and "tipFolha" from the request body. Events are
	 * grouped into "holeriteGeral" and, for payroll type "D", into "holeriteDec". Employee and
	 * company details go under "info", and the reference and today's date are added as dd/MM/yyyy
	 * text.
	 */
	public void getEventosHolerite(ServiceContext ctx) throws MGEModelException {

		JapeSession.SessionHandle hnd = null;

		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {

			hnd = JapeSession.open();

			JsonObject requestBody = ctx.getJsonRequestBody();
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "referenciaCompleta");
			String folha = JsonUtils.getString(requestBody, "tipFolha");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			AuthenticationInfo auth = (AuthenticationInfo) ctx.getAutentication();

			BigDecimal codUsu = auth.getUserID();

			ctx.setAutentication(auth);

			Map<String, BigDecimal> dados = new HashMap<>();

			dados = getCodEmpCodFunc(codUsu, jdbc);
			BigDecimal codEmp = dados.get("codEmp");
			BigDecimal codFunc = dados.get("codFunc");

			NativeSql sql = new NativeSql(jdbc);

			sql.appendSql(" SELECT FOL.CODEMP, FOL.CODFUNC, FOL.CODEVENTO, FOL.VLREVENTO, FOL.TIPEVENTO, OBS, TFPEVE.DESCREVENTO, FOL.INDICE, TFPEVE.UNIDADE, ");
			sql.appendSql(" TFPEVE.BASELIQUIDO, TFPEVE.ACUMULADOR, TFPEVE.PROTEGIDO, FOL.TIPFOLHA");
			sql.appendSql("   FROM TFPFOL FOL, TFPEVE ");
			sql.appendSql("  WHERE FOL.CODEMP = :CODEMP     AND ");
			sql.appendSql("       FOL.CODFUNC = :CODFUNC    AND ");
			sql.appendSql("    REFERENCIA = :REFERENCIA AND ");
			// An event is kept when IMPHOLLERIT is 'S' for any payroll type, 'M' only for types N,
			// P, R or L, and 'F' only for type F. For example, a row with TIPFOLHA 'F' and
			// IMPHOLLERIT 'M' is dropped.
			sql.appendSql(" ( ( FOL.TIPFOLHA IN ('N','P','R','L') AND TFPEVE.IMPHOLLERIT IN ('M','S') ) OR ");
			sql.appendSql("   ( FOL.TIPFOLHA = 'F'        AND TFPEVE.IMPHOLLERIT IN ('F','S') ) OR ");
			sql.appendSql("     TFPEVE.IMPHOLLERIT = 'S' ) AND ");
			sql.appendSql(" FOL.CODEVENTO = TFPEVE.CODEVENTO ");
			// "T" keeps every payroll type; any other value restricts rows to exactly that
			// TIPFOLHA.
			if (!folha.equals("T")) {
				sql.appendSql(" AND FOL.TIPFOLHA = :TIPFOLHA ");
				sql.setNamedParameter("TIPFOLHA", folha);
			}

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", referencia);

			JsonArray proventos = new JsonArray();
			JsonArray descontos = new JsonArray();
			JsonArray bases = new JsonArray();

			JsonArray proventosDec = new JsonArray();
			JsonArray descontosDec = new JsonArray();
			JsonArray basesDec = new JsonArray();

			ResultSet rs = null;
			try {
				rs = sql.executeQuery();
				while (rs.next()) {

					BigDecimal tipoEvento = rs.getBigDecimal("TIPEVENTO");
					JsonObject evento = new JsonObject();
					String tipFolha = rs.getString("TIPFOLHA");
					// The event code is sent as integer text, e.g. CODEVENTO 101 becomes "101".
					evento.addProperty("evento", String.valueOf(rs.getBigDecimal("CODEVENTO").intValue()));
					evento.addProperty("descricao", StringUtils.getNullAsEmpty(rs.getString("DESCREVENTO")));
					evento.addProperty("valor", rs.getBigDecimal("VLREVENTO"));
					evento.addProperty("indice", BigDecimalUtil.getValueOrZero(rs.getBigDecimal("INDICE")));
					evento.addProperty("unidade", StringUtils.getNullAsEmpty(rs.getString("UNIDADE")));
					evento.addProperty("observacao", StringUtils.getNullAsEmpty(rs.getString("OBS")));
					evento.addProperty("tipFolha", tipFolha);

					String baseLiquido = rs.getString("BASELIQUIDO");
					String acumulador = rs.getString("ACUMULADOR");
					String protegido = rs.getString("PROTEGIDO");

					// Rows with TIPFOLHA "D" fill the separate Dec arrays. Every other type,
					// including a null TIPFOLHA, fills the general arrays.
					if (!"D".equals(tipFolha)) {

						// The sign of TIPEVENTO decides the group only when BASELIQUIDO is 'S': 5
						// goes to proventos and -5 to descontos. Every other row goes to bases
						// only if BASELIQUIDO is 'N', ACUMULADOR is 'S' and PROTEGIDO is 'N';
						// otherwise it is dropped, as happens with TIPEVENTO 0 and BASELIQUIDO
						// 'S'.
						if ((tipoEvento.compareTo(BigDecimal.ZERO) > 0) && (baseLiquido.equals("S"))) {
							proventos.add(evento);

						} else if ((tipoEvento.compareTo(BigDecimal.ZERO) < 0) && (baseLiquido.equals("S"))) {
							descontos.add(evento);

						} else {

							if ((baseLiquido.equals("N")) && (acumulador.equals("S")) && (protegido.equals("N"))) {
								bases.add(evento);

							}
						}

					} else {

						if ((tipoEvento.compareTo(BigDecimal.ZERO) > 0) && (baseLiquido.equals("S"))) {
							proventosDec.add(evento);

						} else if ((tipoEvento.compareTo(BigDecimal.ZERO) < 0) && (baseLiquido.equals("S"))) {
							descontosDec.add(evento);

						} else {

							if ((baseLiquido.equals("N")) && (acumulador.equals("S")) && (protegido.equals("N"))) {
								basesDec.add(evento);

							}
						}

					}
				}

			} finally {

				// Runs even when reading a row throws, so the result set and statement are
				// released before the outer catch builds the error response.
				JdbcUtils.closeResultSet(rs);
				NativeSql.releaseResources(sql);

			}

			JsonObject resultJson = new JsonObject();
			JsonObject eventos = null;

			// Each group key is added only when at least one of its three arrays has an entry. A
			// reference with no printable events therefore yields an empty "holerites" object.
			if (proventos.size() > 0 || descontos.size() > 0 || bases.size() > 0) {

				eventos = new JsonObject();
				eventos.add("proventos", proventos);
				eventos.add("descontos", descontos);
				eventos.add("bases", bases);

				resultJson.add("holeriteGeral", eventos);
			}

			if (proventosDec.size() > 0 || descontosDec.size() > 0 || basesDec.size() > 0) {

				eventos = new JsonObject();
				eventos.add("proventos", proventosDec);
				eventos.add("descontos", descontosDec);
				eventos.add("bases", basesDec);

				resultJson.add("holeriteDec", eventos);
			}

			// An exception from extraInfo reaches the catch below and replaces the whole response
			// with the error object.
			JsonObject info = extraInfo(jdbc, codEmp, codFunc);
			// DTPGTO is dd/MM/yyyy text, "" when no payment date exists, or null when that lookup
			// failed.
			info.addProperty("DTPGTO", getDtPagamento(jdbc, codEmp, codFunc, referencia));

			result = FolhaReturnObject.createSuccessReturnObject("holerites", resultJson);
			result.add("info", info);
			result.addProperty("Ref", TimeUtils.formataDDMMYYYY(referencia));
			result.addProperty("hoje", TimeUtils.formataDDMMYYYY(TimeUtils.getNow()));

		} catch (Exception e) {

			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os eventos do holerite dessa referência.",
					e);
			if (context != null) {
				context.setRollbackOnly();
			}

			return;
		} finally {

			JapeSession.close(hnd);

			JdbcWrapper.closeSession(jdbc);

			ctx.setJsonResponse(result);

		}

	}

	/**
	 * Reads the first TSIUSU row for the user into the keys "codEmp" and "codFunc". If no row
	 * exists or the query throws (the stack trace is printed), the map stays empty and lookups on
	 * it return null.
	 */
	private Map<String, BigDecimal> getCodEmpCodFunc(BigDecimal codUsu, JdbcWrapper jdbc) {
		Map<String, BigDecimal> codEmpCodFunc = new HashMap<>();
		NativeSql sql = null;
		ResultSet rs = null;
		String query = "SELECT CODEMP, CODFUNC FROM TSIUSU WHERE CODUSU = :CODUSU";
		try {
			sql = new NativeSql(jdbc);


			sql.appendSql(query);

			sql.setNamedParameter("CODUSU", codUsu);

			rs = sql.executeQuery();

			if (rs.next()) {
				codEmpCodFunc.put("codEmp", rs.getBigDecimal("CODEMP"));
				codEmpCodFunc.put("codFunc", rs.getBigDecimal("CODFUNC"));
			}
			if (rs != null) {
				rs.close();
			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			NativeSql.releaseResources(sql);
			sql = null;
			rs = null;
		}
		return codEmpCodFunc;
	}

	/**
	 * Returns "" when no row matches or the query throws, and returns null when the row's NOMEFUNC
	 * is null.
	 */
	private String getNome(BigDecimal codEmp, BigDecimal codFunc, JdbcWrapper jdbc) {
		String nome = "";
		NativeSql sql = null;
		ResultSet rs = null;

		String query = "SELECT NOMEFUNC FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC";
		try {
			sql = new NativeSql(jdbc);


			sql.appendSql(query);

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			rs = sql.executeQuery();

			if (rs.next()) {
				nome = rs.getString("NOMEFUNC");
			}
			if (rs != null) {
				rs.close();
			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			NativeSql.releaseResources(sql);
			sql = null;
			rs = null;
		}
		return nome;
	}

	/**
	 * Builds the payslip header from the first matching TFPFUN row. Scalar subqueries add the
	 * company's NOMEFANTASIA and CGC from TSIEMP, the department and job descriptions, and the CBO
	 * description reached through the job's CODCBO. Keys are named after the columns, and DTADM is
	 * formatted dd/MM/yyyy. Exceptions propagate, and the finally block still releases the result
	 * set and the statement.
	 */
	private JsonObject extraInfo(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		JsonObject info = new JsonObject();
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("\r\n"
				+ "SELECT\r\n"
				+ "FUN.NOMEFUNC,\r\n"
				+ "FUN.MATRICULA,\r\n"
				+ "FUN.DTADM,\r\n"
				+ "(SELECT NOMEFANTASIA FROM TSIEMP WHERE CODEMP=FUN.CODEMP) AS NOMEFANTASIA,\r\n"
				+ "(SELECT CGC FROM TSIEMP WHERE CODEMP=FUN.CODEMP) AS CGC,\r\n"
				+ "(SELECT DESCRDEP FROM TFPDEP WHERE CODDEP = FUN.CODDEP) AS DEPARTAMENTO,\r\n"
				+ "(SELECT DESCRCARGO FROM TFPCAR WHERE CODCARGO = FUN.CODCARGO) AS CARGO,\r\n"
				+ "(SELECT DESCRCBO FROM TFPCBO WHERE CODCBO=(SELECT CODCBO FROM TFPCAR WHERE CODCARGO=FUN.CODCARGO)) AS CBO\r\n"
				+ "FROM TFPFUN FUN\r\n"
				+ "WHERE FUN.CODEMP=:CODEMP AND FUN.CODFUNC=:CODFUNC");
		sql.setNamedParameter("CODEMP", codEmp);
		sql.setNamedParameter("CODFUNC", codFunc);
		ResultSet res = null;
		try {
			res = sql.executeQuery();
			res.next();
			info.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
			info.addProperty("MATRICULA", res.getString("MATRICULA"));
			info.addProperty("DTADM", TimeUtils.formataDDMMYYYY(res.getDate("DTADM")));
			info.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
			info.addProperty("CGC", res.getString("CGC"));
			info.addProperty("DEPARTAMENTO", res.getString("DEPARTAMENTO"));
			info.addProperty("CARGO", res.getString("CARGO"));
			info.addProperty("CBO", res.getString("CBO"));
			return info;
		} finally {
			JdbcUtils.closeResultSet(res);
			NativeSql.releaseResources(sql);
		}
	}

	/**
	 * Returns the latest DTPAGAMENTO among the reference's TFPBAS rows of payroll types N, P, R or
	 * L, as dd/MM/yyyy. MAX still yields one row when nothing matches, so an empty match gives "".
	 * The result stays null only when the query throws.
	 */
	private String getDtPagamento(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia) {
		String query = "SELECT MAX(DTPAGAMENTO) AS DTPGTO FROM TFPBAS WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND TIPFOLHA IN ('N','P','R','L')";
		NativeSql sql = null;
		ResultSet rs = null;
		String dtPgtoString = null;
		// A local instance per call, so the non-thread-safe SimpleDateFormat is never shared
		// between requests.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		try {
			sql = new NativeSql(jdbc);


			sql.appendSql(query);

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", referencia);

			rs = sql.executeQuery();

			if (rs.next()) {
				Timestamp dtPgto = rs.getTimestamp("DTPGTO");
				// toString serves only as a null check here; a non-null timestamp is then
				// reformatted with the dd/MM/yyyy pattern.
				dtPgtoString = dtPgto != null ? dtPgto.toString() : "";
				if (!dtPgtoString.equals("")) {
					dtPgtoString = sdf.format(dtPgto);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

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

		return dtPgtoString;
	}

}
