package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.ponto.utils.RegraCalculoUtils;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;

import javax.ejb.SessionBean;

public class RegrasCalculoSPBean extends BaseSPBean implements SessionBean {

    /**
     * SimpleDateFormat is not thread-safe and this instance is shared by every call on every bean
     * instance; it also formats DHALTER as date only, so the time part of the change timestamp is
     * dropped.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    

	/**
	 * Returns every history row of one calculation rule, selected by CODREGCALC from the request
	 * body, as the "histRegra" array. A missing CODREGCALC binds null and yields an empty list.
	 */
	public void getCadastroRegraHist(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		NativeSql sql = null;
		JsonObject resultObj = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// Opens the payroll session on the same wrapper; it is closed in the finally block
			// after the Jape session.
			JdbcWrapperFolha.openSession(jdbc);

			JsonArray result = new JsonArray();

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal CODREGCALC = JsonUtils.getBigDecimal(requestBody, "CODREGCALC");

			sql = new NativeSql(jdbc);
			// Rows are returned oldest change first, so the client sees the history in
			// chronological order.
			sql.appendSql("SELECT * FROM TFPREGCALCHIST WHERE CODREGCALC = :CODREGCALC ORDER BY DHALTER");
			sql.setNamedParameter("CODREGCALC", CODREGCALC);
			rs = sql.executeQuery();

			while (rs.next()) {
				JsonObject resultJson = new JsonObject();
				resultJson.addProperty("ABATEFERDIVD", rs.getString("ABATEFERDIVD"));
				resultJson.addProperty("ABATEFERDIVS", rs.getString("ABATEFERDIVS"));
				resultJson.addProperty("CALCRESIDUO", rs.getString("CALCRESIDUO"));
				resultJson.addProperty("CALCRESIDUOADM", rs.getString("CALCRESIDUOADM"));
				resultJson.addProperty("CALCRESIDUOFER", rs.getString("CALCRESIDUOFER"));
				resultJson.addProperty("CALCRESIDUORESC", rs.getString("CALCRESIDUORESC"));
				// getInt turns a SQL NULL into 0, so numeric fields never come back null; a
				// missing value and a real 0 look the same to the client.
				resultJson.addProperty("CODEVESOBREAVISO", rs.getInt("CODEVESOBREAVISO"));
				resultJson.addProperty("CODREGCALC", rs.getInt("CODREGCALC"));
				resultJson.addProperty("CODUSU", rs.getInt("CODUSU"));
				resultJson.addProperty("CONSIDERAMESRESC", rs.getString("CONSIDERAMESRESC"));
				resultJson.addProperty("DHALTER",
						rs.getTimestamp("DHALTER") != null ? sdf.format(rs.getTimestamp("DHALTER")) : null);
				resultJson.addProperty("DOISPER13S", rs.getString("DOISPER13S"));
				resultJson.addProperty("DOISPERFER", rs.getString("DOISPERFER"));
				resultJson.addProperty("DOISPERRESC", rs.getString("DOISPERRESC"));
				resultJson.addProperty("EXCECAODUODECIMAL", rs.getString("EXCECAODUODECIMAL"));
				resultJson.addProperty("FEVEREIRO30", rs.getString("FEVEREIRO30"));
				resultJson.addProperty("MAIORVALQTD13S", rs.getInt("MAIORVALQTD13S"));
				resultJson.addProperty("MAIORVALQTD13SRESC", rs.getInt("MAIORVALQTD13SRESC"));
				resultJson.addProperty("MAIORVALQTDFER", rs.getInt("MAIORVALQTDFER"));
				resultJson.addProperty("MAIORVALQTDFERRESC", rs.getInt("MAIORVALQTDFERRESC"));
				resultJson.addProperty("MAIORVALQTDRESC", rs.getInt("MAIORVALQTDRESC"));
				resultJson.addProperty("MOVMEDIAS", rs.getString("MOVMEDIAS"));
				// Period codes are turned into display labels here; any code other than the two
				// known ones, including null, becomes an empty string.
				resultJson.addProperty("PER13S", "D".equals(rs.getString("PER13S")) ? "Exercício atual"
						: "U".equals(rs.getString("PER13S")) ? "Últimos meses" : "");
				resultJson.addProperty("PERFER", "P".equals(rs.getString("PERFER")) ? "Aquisitivo"
						: "U".equals(rs.getString("PERFER")) ? "Últimos meses" : "");
				resultJson.addProperty("PERFERRESC", "P".equals(rs.getString("PERFERRESC")) ? "Aquisitivo"
						: "U".equals(rs.getString("PERFERRESC")) ? "Últimos Meses" : "");
				resultJson.addProperty("PERRESC", "D".equals(rs.getString("PERRESC")) ? "Duodecimal"
						: "U".equals(rs.getString("PERRESC")) ? "Últimos meses" : "");
				// Labels here differ in capitalisation from the PER13S mapping above; clients
				// comparing the text must match each field exactly.
				resultJson.addProperty("PER13SRESC", "D".equals(rs.getString("PER13SRESC")) ? "ExercÍcio atual"
						: "U".equals(rs.getString("PER13SRESC")) ? "Últimos Meses" : "");
				resultJson.addProperty("QTDULTMESPER13S", rs.getInt("QTDULTMESPER13S"));
				resultJson.addProperty("QTDULTMESPER13S2", rs.getInt("QTDULTMESPER13S2"));
				resultJson.addProperty("QTDULTMESPERFER", rs.getInt("QTDULTMESPERFER"));
				resultJson.addProperty("QTDULTMESPERRESC", rs.getInt("QTDULTMESPERRESC"));
				resultJson.addProperty("QTDULTMESPERFER2", rs.getInt("QTDULTMESPERFER2"));
				resultJson.addProperty("QTDULTMESPERFER3", rs.getInt("QTDULTMESPERFER3"));
				resultJson.addProperty("QTDULTMESPER13S3", rs.getInt("QTDULTMESPER13S3"));
				resultJson.addProperty("QTDULTMESPERRESC2", rs.getInt("QTDULTMESPERRESC2"));
				resultJson.addProperty("QTDULTMESPERRESC3", rs.getInt("QTDULTMESPERRESC3"));
				resultJson.addProperty("QTDULTMESRESD", rs.getInt("QTDULTMESRESD"));
				resultJson.addProperty("QTDULTMESRESD2", rs.getInt("QTDULTMESRESD2"));
				resultJson.addProperty("QTDULTMESRESD3", rs.getInt("QTDULTMESRESD3"));
				resultJson.addProperty("QTDULTMESRESF", rs.getInt("QTDULTMESRESF"));
				resultJson.addProperty("QTDULTMESRESF2", rs.getInt("QTDULTMESRESF2"));
				resultJson.addProperty("QTDULTMESRESF3", rs.getInt("QTDULTMESRESF3"));
				resultJson.addProperty("TIPMES", "C".equals(rs.getString("TIPMES")) ? "Comercial"
						: "R".equals(rs.getString("TIPMES")) ? "Real" : "");
				resultJson.addProperty("TIPMOVMEDIAS", rs.getString("TIPMOVMEDIAS"));
				resultJson.addProperty("TIPODIVD13S", rs.getString("TIPODIVD13S"));
				resultJson.addProperty("TIPODIVD13SRESC", rs.getString("TIPODIVD13SRESC"));
				resultJson.addProperty("TIPODIVS13S", rs.getString("TIPODIVS13S"));
				resultJson.addProperty("TIPODIVS13SRESC", rs.getString("TIPODIVS13SRESC"));
				resultJson.addProperty("TIPODIVDFER", rs.getString("TIPODIVDFER"));
				resultJson.addProperty("TIPODIVDFERRESC", rs.getString("TIPODIVDFERRESC"));
				resultJson.addProperty("TIPODIVDRESC", rs.getString("TIPODIVDRESC"));
				resultJson.addProperty("TIPODIVSFER", rs.getString("TIPODIVSFER"));
				resultJson.addProperty("TIPODIVSFERRESC", rs.getString("TIPODIVSFERRESC"));
				resultJson.addProperty("TIPODIVSRESC", rs.getString("TIPODIVSRESC"));
				resultJson.addProperty("TRESPER13S", rs.getString("TRESPER13S"));
				resultJson.addProperty("TRESPERFER", rs.getString("TRESPERFER"));
				resultJson.addProperty("TRESPERRESC", rs.getString("TRESPERRESC"));
				resultJson.addProperty("USAPRIMEIROMES", rs.getString("USAPRIMEIROMES"));
				result.add(resultJson);
			}
			resultObj = FolhaReturnObject.createSuccessReturnObject("histRegra", result);

		} catch (Exception e) {
			// The text between # marks is kept as written, since the return-object helper receives
			// it as-is.
			resultObj = FolhaReturnObject.createExceptionReturnObject( "#Não foi possível# recuperar informações do histórico da regra de cálculo selecionada.", e);
			// context may be absent when the bean is called outside a container transaction, so
			// rollback is only requested when it exists.
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			JapeSession.close(hnd);
			// Runs even when opening failed; if getJdbcWrapper threw, jdbc is still null here and
			// this call throws, which replaces the original exception and skips setting the
			// response.
			jdbc.closeSession();
			// The response is always set, so the caller receives either the history list or the
			// error object built in the catch block.
			ctx.setJsonResponse(resultObj);
		}
	}

		/**
		 * Adds one holiday to the rule's list of holidays not counted in vacations, then returns
		 * the whole updated list so the client can refresh without a second request.
		 */
		public void addFeriadoNaoComputadoFerias(ServiceContext ctx) throws Exception {
		JsonObject result = new JsonObject();
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal CODREGCALC = JsonUtils.getBigDecimal(requestBody, "CODREGCALC");
			JsonObject feriado = JsonUtils.getJsonObject(requestBody, "feriado");

			RegraCalculoUtils.addFeriadoNaoComputadoFerias(CODREGCALC, feriado);
			JsonArray feriados = RegraCalculoUtils.getFeriadosNaoComputadosFerias(CODREGCALC);

			result = FolhaReturnObject.createSuccessReturnObject();
			result.add("feriados", feriados);
		} catch (Exception e) {
			// Errors are printed and turned into an error response instead of being rethrown, and
			// no rollback is requested here.
			e.printStackTrace();
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# incluir o feriado não computado em férias para a regra de cálculo selecionada.", e);
		} finally {
			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Removal is keyed only by the holiday object; CODREGCALC is used solely to reload the list
	 * returned to the client.
	 */
	public void removeFeriadoNaoComputadoFerias(ServiceContext ctx) throws Exception {
		JsonObject result = new JsonObject();
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal CODREGCALC = JsonUtils.getBigDecimal(requestBody, "CODREGCALC");
			JsonObject feriado = JsonUtils.getJsonObject(requestBody, "feriado");

			RegraCalculoUtils.removeFeriadoNaoComputadoFerias(feriado);
			JsonArray feriados = RegraCalculoUtils.getFeriadosNaoComputadosFerias(CODREGCALC);

			result = FolhaReturnObject.createSuccessReturnObject();
			result.add("feriados", feriados);
		} catch (Exception e) {
			e.printStackTrace();
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# excluir o feriado não computado em férias para a regra de cálculo selecionada.", e);
		} finally {
			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Records an inactivation date on a holiday entry; unlike add and remove, no updated list is
	 * returned.
	 */
	public void addDataInativacaoFeriado(ServiceContext ctx) throws Exception {
		JsonObject result = new JsonObject();
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject feriado = JsonUtils.getJsonObject(requestBody, "feriado");

			RegraCalculoUtils.addDataInativacaoFeriado(feriado);

			result = FolhaReturnObject.createSuccessReturnObject();
		} catch (Exception e) {
			e.printStackTrace();
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# incluir a data de inativação no feriado não computado em férias .", e);
		} finally {
			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Tells whether the calculation rule may be deleted: it may not while some row in TFPEMP or
	 * TFPSIN still points to it through CODPREF. Only the first row of the UNION is read.
	 */
	private boolean podeExcluir(JdbcWrapper jdbc, BigDecimal codRegCalc) throws Exception {
		boolean result = true;

		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODPREF FROM TFPEMP " + "WHERE CODPREF=:CODPREF\n");
			sql.appendSql("UNION\n");
			sql.appendSql("SELECT CODPREF FROM TFPSIN WHERE CODPREF=:CODPREF");

			sql.setNamedParameter("CODPREF", codRegCalc);
			rs = sql.executeQuery();
			if (rs.next()) {
				BigDecimal codPref = rs.getBigDecimal("CODPREF");
				// The query filters on CODPREF equal to the given code, so any returned row
				// matches it and this comparison yields false; true is returned only when neither
				// TFPEMP nor TFPSIN references the code.
				result = (codRegCalc.compareTo(codPref) != 0);
			}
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

		return result;
	}

}
