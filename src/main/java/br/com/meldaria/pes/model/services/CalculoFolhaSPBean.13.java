package br.com.meldaria.pes.model.services;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.exceptions.SemEventosParaRelatorioException;
import br.com.meldaria.pes.model.folha.pdf.RelatorioMediasPDF;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.helpers.FileUtils;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import javax.ejb.SessionBean;

/**
 * Service bean for payroll report endpoints. Each public method opens its own Jape session and
 * JDBC session, and closes both in finally. Each always writes a JSON response, even when it
 * fails.
 */
public class CalculoFolhaSPBean extends BaseSPBean implements SessionBean {

	public void getRelatorioMediasPDF(ServiceContext ctx) throws Exception {

		JsonObject resultJson = new JsonObject();
		JsonObject requestBody = ctx.getJsonRequestBody();
		JsonArray usuarioEmpresa = new JsonArray();

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;

		hnd = JapeSession.open();

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		jdbc = dwfEntityFacade.getJdbcWrapper();
		jdbc.openSession();

		try {
			sql = new NativeSql(jdbc);

			/*
			 * DADOS DO FUNCIONARIO
			 */
			sql.appendSql(NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queInfoFuncRelatMedias.sql"));
			sql.setReuseStatements(true);

			RelatorioMediasPDF rmp = new RelatorioMediasPDF();
			HashMap<String, Object> headerInfo = new HashMap<String, Object>();

			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
			String tipFolha = JsonUtils.getString(requestBody, "TIPFOLHA");
			String nomeFunc = null;

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", referencia);

			res = sql.executeQuery();

			// The header stays empty when the employee query returns no row, and nomeFunc stays
			// null. The PDF title then ends in "null".
			if (res.next()) {
				// codEmp and codFunc must be present in the request, or intValue throws and the
				// generic error response is returned.
				headerInfo.put("CODEMP", codEmp.intValue());
				headerInfo.put("CODFUNC", codFunc.intValue());
				headerInfo.put("REFERENCIA", referencia);
				headerInfo.put("SALBASE", res.getBigDecimal("SALBASE"));
				headerInfo.put("HORASSEM", res.getBigDecimal("HORASSEM"));
				headerInfo.put("TIPSAL", res.getString("TIPSAL"));
				headerInfo.put("TIPFOLHA", tipFolha);
				headerInfo.put("NOMEFUNC", res.getString("NOMEFUNC"));
				nomeFunc = res.getString("NOMEFUNC");
				headerInfo.put("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
				headerInfo.put("DTADM", res.getTimestamp("DTADM"));
				headerInfo.put("NUMCPS", res.getString("NUMCPS"));
				headerInfo.put("SERIECPS", res.getString("SERIECPS"));
				headerInfo.put("UF", res.getString("UF"));
			}
			// The statement is reused for the next query. The buffer is reset, but CODEMP and
			// CODFUNC stay bound. The TFPBAS query depends on them and only rebinds TIPFOLHA and
			// REFERENCIA.
			res.close();
			sql.resetSqlBuf();

			JsonObject eventosInc = null;
			/*
			 * EVENTOS A INCONPORAR PARA O SALARIO BASE
			 */
			sql.appendSql(
					"SELECT EVENTOSINC FROM TFPBAS WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND TIPFOLHA = :TIPFOLHA AND REFERENCIA = :REFERENCIA");
			sql.setNamedParameter("TIPFOLHA", tipFolha);
			sql.setNamedParameter("REFERENCIA", referencia);

			res = sql.executeQuery();

			// Only the first TFPBAS row is read. A null EVENTOSINC leaves eventosInc null, so the
			// result is an empty list of incorporations.
			if (res.next() && res.getString("EVENTOSINC") != null) {
				JsonParser parser = new JsonParser();
				eventosInc = parser.parse(res.getString("EVENTOSINC")).getAsJsonObject();
			}

			ArrayList<Map<String, Object>> incorporacoes = new ArrayList<>();
			HashMap<String, Object> aux = null;
			// A parsed but empty object is skipped. Without this check, the "eventosInc" lookup
			// would run on a JSON value that holds no array.
			if (eventosInc != null && !(new JsonObject()).equals(eventosInc)) {
				JsonArray eventos = JsonUtils.getJsonArray(eventosInc, "eventosInc");
				Iterator<JsonElement> ite = eventos.iterator();
				while (ite.hasNext()) {
					JsonObject evento = ite.next().getAsJsonObject();
					String codEvento = JsonUtils.getString(evento, "codEvento");
					BigDecimal valorEvento = JsonUtils.getBigDecimal(evento, "valor");

					// This reuses the caller's open jdbc session. The description is null when the
					// event code has no TFPEVE row, and that null goes into the report as is.
					String descrEvento = getDescrEvento(jdbc, codEvento);

					aux = new HashMap<>(3);
					// The value is cast down to float for the PDF layer. The BigDecimal precision
					// is lost here.
					aux.put("VLREVENTO", valorEvento.floatValue());
					aux.put("CODEVENTO", codEvento);
					aux.put("DESCREVENTO", descrEvento);
					incorporacoes.add(aux);
				}
			}
			rmp.setIncorporacoes(incorporacoes);
			rmp.setHeaderInfo(headerInfo);

			/*
			 * BUSCA OS DADOS NECESSARIO
			 */
			ArrayList<Map<String, Object>> arr = consultaMediasRelatorio(codEmp, codFunc, referencia, tipFolha);
			rmp.setPDFData(arr);

			/*
			 * GERA PDF
			 */
			String nomePdf = "Relatorio de Médias (" + codEmp + " | " + codFunc + ") " + nomeFunc;
			String pdf = FileUtils.GetBase64(
					rmp.getPDF("Meldaria Jiva", nomePdf),
					"application/pdf");
			/*
			 * PROCESSAMENTO CONCLUIDO COM SUCESSO
			 */
			resultJson = FolhaReturnObject.createSuccessReturnObject("pdf", pdf);
			resultJson.addProperty("nomePdf", nomePdf);
		} catch (Exception e) {
			// The error fields are set on the old object and then thrown away, because resultJson
			// is replaced on the next line.
			if (e instanceof SemEventosParaRelatorioException) {
				resultJson.addProperty("error", true);
				resultJson.addProperty("errorMsg", e.getMessage());

				resultJson = FolhaReturnObject
						.createExceptionReturnObject("Não foram encontrados enventos que compõem médias.", e);
			} else {
				resultJson = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar o relatório.",
						e);
			}

			// Any failure marks the container transaction rollback-only when an EJB context
			// exists. The return still goes through finally, so the error JSON is sent.
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			// The finally block releases resources in reverse order of acquisition: result set,
			// statement, JDBC session, Jape session. The response is written last.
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

			/*
			 * RETORNA O JSON PARA O PROCESSO CHAMADOR
			 */
			ctx.setJsonResponse(resultJson);
		}

	}

	/**
	 * Returns the TFPEVE description for one event code, or null when no row matches. The caller
	 * owns the jdbc session. Only the statement and result set are released here.
	 */
	private String getDescrEvento(JdbcWrapper jdbc, String codEvento) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;

		String descrEvento = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT DESCREVENTO FROM TFPEVE WHERE CODEVENTO = :CODEVENTO");
			sql.setNamedParameter("CODEVENTO", codEvento);

			res = sql.executeQuery();
			if (res.next())
				descrEvento = res.getString("DESCREVENTO");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (res != null) {
				res.close();
				res = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return descrEvento;
	}

	/**
	 * The request keys here are camelCase (codEmp, codFunc, tipFolha, dataRef), unlike the
	 * upper-case keys used by the other endpoints.
	 */
	public void getOutrasFolhas(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		JsonObject resultJson = new JsonObject();

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			String tipFolha = JsonUtils.getString(requestBody, "tipFolha");
			Timestamp dtRef = JsonUtils.getTimestamp(requestBody, "dataRef");

			resultJson = FolhaReturnObject.createSuccessReturnObject("folhas",
					getOutrasFolhas(jdbc, codEmp, codFunc, tipFolha, dtRef));
		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as informações.", e);

			if (context != null)
				context.setRollbackOnly();
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			/*
			 * RETORNA O JSON PARA O PROCESSO CHAMADOR
			 */
			ctx.setJsonResponse(resultJson);
		}
	}

	/**
	 * Reports whether TFPNEWMED has a row for the employee and reference. Only the first row is
	 * checked. Errors are rethrown after the finally block writes the partial result.
	 */
	public void temMedia(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		NativeSql sql = null;
		ResultSet rs = null;

		boolean temMedia = false;

		String query = "SELECT * FROM TFPNEWMED WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA";

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "DTREF");

			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", referencia);

			rs = sql.executeQuery();
			if (rs.next()) {
				// The CODEMP comparison uses BigDecimal.equals, which also compares scale. A value
				// of 1 does not match 1.0.
				if (codEmp.equals(rs.getBigDecimal("CODEMP"))) {
					temMedia = true;
				}
			}

			result.addProperty("temMedia", temMedia);
		} catch (Exception e) {
			e.printStackTrace();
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

			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Builds flags for which reports to offer, from the union of sheet types in TFPBASTESTE and
	 * TFPBAS. UNION removes duplicate types, and each flag is an OR over all rows.
	 */
	public void temTFPBASTESTE(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		NativeSql sql = null;
		ResultSet rs = null;

		boolean temRelFer = false;
		boolean temRelRes = false;
		boolean temRelMen = false;
		boolean temRelPLR = false;
		boolean exibeHol13 = false;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "DTREF");

			String tipoFolha = null;
			if (requestBody.has("TIPFOLHA")) {
				tipoFolha = JsonUtils.getString(requestBody, "TIPFOLHA");
			}

			sql = new NativeSql(jdbc);
			sql.appendSql(
					"SELECT TIPFOLHA FROM TFPBASTESTE WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA\n");
			sql.appendSql(
					"UNION SELECT TIPFOLHA FROM TFPBAS WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA\n");

			// Com TIPFOLHA informado, considera tambem as folhas de rescisao de referencias anteriores
			if (tipoFolha != null) {
				// The rows added when TIPFOLHA is sent look at every earlier reference up to
				// REFERENCIAANT, not just the current one. So an older 'R' sheet still turns
				// temRelRes on.
				sql.appendSql(
						"UNION SELECT TIPFOLHA FROM TFPBASTESTE WHERE TIPFOLHA='R'AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA<=:REFERENCIAANT\n");
				sql.appendSql(
						"UNION SELECT TIPFOLHA FROM TFPBAS WHERE TIPFOLHA='R' AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA<=:REFERENCIAANT\n");
				// REFERENCIAANT is REFERENCIA shifted back by one unit of the field coded 2 in
				// TimeUtils.dataAdd. It is bound only here because the named parameter appears
				// only in the two rows above.
				sql.setNamedParameter("REFERENCIAANT", TimeUtils.dataAdd(referencia, -1, 2));
			}

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", referencia);

			rs = sql.executeQuery();
			while (rs.next()) {
				String tipFolha = rs.getString("TIPFOLHA");

				temRelFer |= "F".equals(tipFolha);
				// "O" sheets count for both the termination report and the monthly report, so an
				// "O" row sets temRelRes and temRelMen together.
				temRelRes |= "R".equals(tipFolha) || "C".equals(tipFolha) || "O".equals(tipFolha);
				temRelMen |= "N".equals(tipFolha) || "O".equals(tipFolha);
				temRelPLR |= "U".equals(tipFolha);
				exibeHol13 |= "D".equals(tipFolha);
			}

			result.addProperty("temRelFer", temRelFer);
			result.addProperty("temRelRes", temRelRes);
			result.addProperty("ehEstagiario", ehEstagiario(jdbc, codEmp, codFunc));
			// temEvtsTrct is queried only when the requested sheet type is R, C or O. A missing
			// TIPFOLHA (null) also falls into the false branch, so no query runs with a null
			// TIPFOLHA.
			result.addProperty("temEvtsTrct",
					!"R".equals(tipoFolha) && !"C".equals(tipoFolha) && !"O".equals(tipoFolha) ? false
							: temEvtsTrct(jdbc, codEmp, codFunc, referencia, tipoFolha));
			result.addProperty("temRelMen", temRelMen);
			result.addProperty("temRelPLR", temRelPLR);
			result.addProperty("exibeHol13", exibeHol13);
		} catch (Exception e) {
			e.printStackTrace();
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

			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Only VINCULO = 90 employees with a TFPBSU row for the given sequence make temRelRPA true.
	 */
	public void temTFPBSUTESTE(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		NativeSql sql = null;
		ResultSet rs = null;

		boolean temRelRPA = false;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "DTREF");
			BigDecimal seqFolha = JsonUtils.getBigDecimal(requestBody, "SEQFOLHA");

			sql = new NativeSql(jdbc);
			sql.appendSql(
					"SELECT 1 FROM TFPBSU BSU JOIN TFPFUN FUNC ON BSU.CODEMP = FUNC.CODEMP AND BSU.CODFUNC = FUNC.CODFUNC\n");
			sql.appendSql("WHERE BSU.CODEMP = :CODEMP AND BSU.CODFUNC = :CODFUNC\n");
			sql.appendSql(
					"AND BSU.REFERENCIA = :REFERENCIA AND BSU.SEQFOLHA = :SEQFOLHA AND FUNC.VINCULO = 90\n");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", referencia);
			sql.setNamedParameter("SEQFOLHA", seqFolha);

			rs = sql.executeQuery();
			temRelRPA = rs.next();

			result.addProperty("temRelRPA", temRelRPA);
		} catch (Exception e) {
			e.printStackTrace();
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

			ctx.setJsonResponse(result);
		}
	}

	/**
	 * True when the employee's TFPFUN row has VINCULO = 2. COUNT always returns one row, so zero
	 * rows means false.
	 */
	private boolean ehEstagiario(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		boolean res = false;
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT COUNT(1) FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND VINCULO = 2");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			rs = sql.executeQuery();
			if (rs.next())
				if (rs.getInt(1) > 0)
					res = true;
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
		}

		return res;
	}

	/**
	 * The OR EXISTS branch does not depend on TFPTRCTSUB rows. When an 'R' sheet with SALLIQ = 0
	 * exists, every TFPTRCTSUB row is counted, so the result is true whenever that table is not
	 * empty.
	 */
	private boolean temEvtsTrct(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp ref,
			String tipFolha) throws Exception {
		boolean res = false;
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT ");
			sql.appendSql("\tCOUNT(1) ");
			sql.appendSql("FROM ");
			sql.appendSql("\tTFPTRCTSUB ");
			sql.appendSql("WHERE ");
			sql.appendSql("\tCODEVENTO IN ( ");
			sql.appendSql("\tSELECT ");
			sql.appendSql("\t\tCODEVENTO ");
			sql.appendSql("\tFROM ");
			sql.appendSql("\t\tTFPFOL ");
			sql.appendSql("\tWHERE ");
			sql.appendSql("\t\tCODEMP = :CODEMP ");
			sql.appendSql("\t\tAND CODFUNC = :CODFUNC ");
			sql.appendSql("\t\tAND REFERENCIA = :REFERENCIA ");
			sql.appendSql("\t\tAND TIPFOLHA = :TIPFOLHA) ");
			sql.appendSql("\tOR EXISTS ( ");
			sql.appendSql("\tSELECT ");
			sql.appendSql("\t\t1 ");
			sql.appendSql("\tFROM ");
			sql.appendSql("\t\tTFPBAS ");
			sql.appendSql("\tWHERE ");
			sql.appendSql("\t\tCODEMP = :CODEMP ");
			sql.appendSql("\t\tAND CODFUNC = :CODFUNC ");
			sql.appendSql("\t\tAND REFERENCIA = :REFERENCIA ");
			sql.appendSql("\t\tAND TIPFOLHA = 'R' ");
			sql.appendSql("\t\tAND SALLIQ = 0) ");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", ref);
			sql.setNamedParameter("TIPFOLHA", tipFolha);

			rs = sql.executeQuery();
			if (rs.next())
				if (rs.getInt(1) > 0)
					res = true;
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(rs, sql);
		}

		return res;
	}
}
