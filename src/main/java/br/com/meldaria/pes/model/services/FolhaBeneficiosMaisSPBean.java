/*
 * Serves the payroll benefit screens. It reads and writes benefits, the employees linked to a
 * benefit, dependents, benefit groups ("agrupadores") and their members, checks formula text by
 * compiling it, and exports benefits or employees as spreadsheets. Most public methods take a
 * ServiceContext, read its JSON request body, open a JapeSession and a JDBC session, and run
 * native SQL, an entity facade call or a BeneficiosHelper call. They build the answer with
 * FolhaReturnObject and hand it to ctx.setJsonResponse, usually in a finally block, so a failure
 * still answers. Many error paths also call setRollbackOnly on the inherited context when it is
 * not null. The class keeps no fields of its own, and the methods share nothing but that inherited
 * context.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.f1.core.IFormulaProvider;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.PayrollFormulaManager;
import br.com.meldaria.pes.model.folha.domain.Beneficio;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.BeneficiosHelper;
import br.com.meldaria.pes.model.helpers.ExcelWriter;
import br.com.meldaria.pes.model.helpers.PermissoesHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider.FolhaSqlProviderBuilder;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.io.File;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.ejb.FinderException;
import javax.ejb.SessionBean;

import org.apache.commons.io.FileUtils;

/**
 * Session bean whose public methods act as service endpoints. Every public method returns void and
 * answers only through the ServiceContext it receives. The `context` used for rollback is not
 * declared here; it comes from the superclass.
 */
public class FolhaBeneficiosMaisSPBean extends BaseSPBean implements SessionBean {

	/**
	 * Lists benefits with their type description, beneficiary event, company event, formula and
	 * number of linked employees. The list is sent under the key "beneficios". A request without
	 * TIPBEN, or with a JSON null TIPBEN, lists every benefit that survives the joins.
	 */
	public void getBeneficios(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet res = null;
		NativeSql sql = null;
		FolhaSqlProvider sqlProvider = null;
		JsonObject beneficio = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonArray result = new JsonArray();
			JsonObject requestBody = ctx.getJsonRequestBody();

			String CODBEN = null;
			// Although the variable is named CODBEN, it holds the request's TIPBEN value, and that
			// value filters on BEN.CODTBE below.
			if (requestBody.get("TIPBEN") != null && !requestBody.get("TIPBEN").isJsonNull())
				CODBEN = JsonUtils.getString(requestBody, "TIPBEN");

			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

			// The provider takes the request's jsonInfo and is marked for sub-select use. It
			// receives the database flavour from jdbc.isOracle(), and later turns the raw
			// statement below into the NativeSql that actually runs.
			sqlProvider = new FolhaSqlProviderBuilder()
					.setJsonInfo(jsonInfo)
					.useAsSubSelect()
					.setOracle(jdbc.isOracle())
					.build();

			StringBuilder stringBuilder = new StringBuilder();
			// @formatter:off
			stringBuilder.append("SELECT BEN.CODBEN, BEN.DESCRICAO, BEN.CODTBE, TIP.DESCRICAO AS TIPDESCR, ");
			stringBuilder.append(
					" BEN.VLRPARTEEMPRESA, BEN.CODEVENTO, TFPEVE.DESCREVENTO, BEN.CODEVENTOEMP, EVEEMPRESA.DESCREVENTO AS DESCEVENTOEMP ");
			// This correlated count of TFPFBE rows per benefit becomes NUMFUNCIONARIOS. A benefit
			// with no linked rows gets 0 rather than null.
			stringBuilder.append(
					" ,(SELECT COUNT(*) FROM TFPFBE WHERE TFPFBE.CODBEN = BEN.CODBEN) AS NUMFUNCIONARIOS, FORMULA ");
			stringBuilder.append("FROM TFPBEN BEN ");
			// These three joins are inner joins. A benefit whose type, beneficiary event or
			// company event has no matching row is left out of the list.
			stringBuilder.append("JOIN TFPTBE TIP ON BEN.CODTBE = TIP.CODTBE ");
			stringBuilder.append("JOIN TFPEVE ON TFPEVE.CODEVENTO = BEN.CODEVENTO ");
			stringBuilder.append("JOIN TFPEVE EVEEMPRESA ON EVEEMPRESA.CODEVENTO = BEN.CODEVENTOEMP ");
			if (CODBEN != null) {
				// The WHERE clause is appended only after all joins, so it applies to the whole
				// joined row. The type code is bound as a named parameter rather than written into
				// the text.
				stringBuilder.append(" WHERE BEN.CODTBE = :CODTBE ");
				sqlProvider.setNamedParameter("CODTBE", CODBEN);
			}
			sqlProvider.setSqlStatement(stringBuilder.toString());
			// @formatter:on
			sql = sqlProvider.getNativeSql(jdbc);
			// The NativeSql comes from the provider only after both the statement and its
			// parameter have been set on it.
			res = sql.executeQuery();

			// Each row becomes one JSON object. Codes and the employee count are read as strings,
			// and the description columns pass through AnalyticUtils.upperCaseFirsts before they
			// are added.
			while (res.next()) {
				JsonObject resultJson = new JsonObject();
				resultJson.addProperty("CODBEN", res.getString("CODBEN"));
				resultJson.addProperty("DESCRICAO", AnalyticUtils.upperCaseFirsts(res.getString("DESCRICAO")));
				resultJson.addProperty("CODTBE", res.getString("CODTBE"));
				resultJson.addProperty("TIPDESCR", AnalyticUtils.upperCaseFirsts(res.getString("TIPDESCR")));
				resultJson.addProperty("VLRPARTEEMPRESA", res.getString("VLRPARTEEMPRESA"));
				resultJson.addProperty("CODEVENTO", res.getString("CODEVENTO"));
				resultJson.addProperty("DESCREVENTO", AnalyticUtils.upperCaseFirsts(res.getString("DESCREVENTO")));
				resultJson.addProperty("CODEVENTOEMP", res.getString("CODEVENTOEMP"));
				resultJson.addProperty("DESCEVENTOEMP",
						AnalyticUtils.upperCaseFirsts(res.getString("DESCEVENTOEMP")));
				resultJson.addProperty("NUMFUNCIONARIOS", res.getString("NUMFUNCIONARIOS"));
				resultJson.addProperty("FORMULA", res.getString("FORMULA"));
				result.add(resultJson);
			}
			// The provider is passed along with the array, so createSuccessReturnObject gets both
			// the rows and the provider that built the query.
			beneficio = FolhaReturnObject.createSuccessReturnObject("beneficios", result, sqlProvider);
		} catch (Exception e) {
			// This catch path does not mark the context for rollback; it only replaces the answer
			// with the error object.
			beneficio = FolhaReturnObject.createExceptionReturnObject(
					"#Não foi possível# carregar a lista de benefícios.", e);
			// Returning here still runs the finally block, which sends the error object built just
			// above.
			return;
		} finally {
			// The answer is set first, then the session is closed, and then the statement and
			// result set are released. A failure while closing the result set is only printed and
			// does not change the answer.
			ctx.setJsonResponse(beneficio);
			JapeSession.close(hnd);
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
	 * Proposes the code for a benefit about to be created and sends it as {"CODBEN": n} under
	 * "newcod". Only a read is done here; nothing is stored by this call.
	 */
	public void geraCodBeneficioAdicao(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject resultJson = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject newCod = new JsonObject();
			newCod.addProperty("CODBEN", getNextCodBen(jdbc));
			// The success object is built without a provider, unlike the list methods, because the
			// answer is a single value.
			resultJson = FolhaReturnObject.createSuccessReturnObject("newcod", newCod);
		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject(
					"#Não foi possível# gerar o código do benefício a ser adicionado.", e);
			// On failure the transaction is marked for rollback when the inherited context exists,
			// and the finally block sends the error object.
			if (context != null)
				context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(resultJson);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reads the highest CODBEN in TFPBEN and adds one. For example, existing codes 3 and 7 give 8.
	 * An empty table makes MAX null, so the sum is null, and the method falls back to 1.
	 */
	private BigDecimal getNextCodBen(JdbcWrapper jdbc) throws Exception {
		BigDecimal cod = BigDecimal.ONE;
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(jdbc);
			// MAX always returns exactly one row, so the `if` below normally sees a row even when
			// the table is empty.
			sql.appendSql("SELECT MAX (CODBEN)+1 AS CODBEN FROM TFPBEN");
			rs = sql.executeQuery();

			if (rs.next()) {
				// A null column here means the table had no rows. The default of 1 is then kept
				// instead.
				cod = rs.getBigDecimal("CODBEN") == null ? BigDecimal.ONE : rs.getBigDecimal("CODBEN");
			}
		} catch (Exception e) {
			// The failure is printed and rethrown unchanged. The caller turns it into the error
			// answer, and the finally block below still releases the statement and the result set.
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}
		}

		return cod;
	}

	/**
	 * The response carries only TIPOBENEFICIO, the TIPO of the saved benefit's type. On failure
	 * it carries the error answer.
	 * Formulas are recompiled after the response is set, whatever the save outcome, and a compile
	 * error is only printed.
	 */
	public void saveBeneficio(ServiceContext ctx) throws Exception {
		// The answer starts as an empty object and gets TIPOBENEFICIO only when the whole save and
		// the lookup succeed.
		JsonObject resultJson = new JsonObject();
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject beneficio = JsonUtils.getJsonObject(requestBody, "beneficio");
			// The isCreate flag decides between inserting a new benefit and loading and updating
			// the one named by CODBEN inside the "beneficio" object.
			boolean isCreate = JsonUtils.getBoolean(requestBody, "isCreate");
			BigDecimal codTbe = updateOrCreateBeneficio(beneficio, isCreate);
			// Looks up TIPO in TFPTBE for the type code that the saved entity now holds. This uses
			// a positional parameter instead of a named one.
			BigDecimal tipo = NativeSql.getBigDecimal("TIPO", "TFPTBE", "CODTBE = ?", new Object[] { codTbe });
			resultJson.addProperty("TIPOBENEFICIO", tipo);
		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("#Erro# ao atualizar dados.", e);
			if (context != null)
				context.setRollbackOnly();
		} finally {
			ctx.setJsonResponse(resultJson);
		}

		try {
			BeneficiosHelper.compilaFormulas();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves a benefit through the entity facade and returns the CODTBE held by the persisted value
	 * object. On create, the entity starts from the default value object of "Beneficio". On
	 * update, it is loaded by primary key. In both cases FolhaUtils.mapJSONasVOData copies the
	 * JSON fields onto it before saving.
	 */
	private BigDecimal updateOrCreateBeneficio(JsonObject calc, Boolean isCreate) throws Exception {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			// CODBEN is read in both branches, but only the update branch uses it, as the primary
			// key to load.
			BigDecimal codBen = JsonUtils.getBigDecimal(calc, "CODBEN");
			PersistentLocalEntity result = null;
			if (isCreate) {

				// Starting from the facade's default instance keeps entity defaults for any field
				// the JSON leaves out.
				DynamicVO centralBeneficioVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Beneficio");
				FolhaUtils.mapJSONasVOData("Beneficio", calc, centralBeneficioVO);
				result = dwfFacade.createEntity("Beneficio", (EntityVO) centralBeneficioVO);
			} else {
				// The existing row is loaded first, so fields missing from the JSON keep their
				// stored values when mapJSONasVOData fills in the rest.
				DynamicVO centralBeneficioVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Beneficio",
						new Object[] { codBen });
				FolhaUtils.mapJSONasVOData("Beneficio", calc, centralBeneficioVO);
				result = dwfFacade.saveEntity("Beneficio", (EntityVO) centralBeneficioVO);
			}

			// The type code is read from the entity the facade returns, not from the request JSON,
			// so it reflects what was actually stored.
			return ((DynamicVO) result.getValueObject()).asBigDecimal("CODTBE");
		} catch (Exception e) {
			// Any failure, whether a missing row, a mapping error or a save error, is replaced by
			// a registered error with code PES_E01330. Its message says only whether the step was
			// a create or an update. The caught exception is not passed into the new one.
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01330",
					new Exception("Erro ao " + (isCreate ? " criar " : " atualizar ") + " benefício"));
		} finally {
			// The session is closed through DBUtils on every path, including the rethrow.
			DBUtils.closeConnections(hnd);
		}

	}

	/**
	 * Sends one benefit, converted to JSON by its entity definition, under "returnFiltro". On
	 * failure it sends the error object and marks the context for rollback.
	 */
	public void getInfoBeneficios(ServiceContext ctx) throws Exception {
		JsonObject beneficio = new JsonObject();
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codBen = JsonUtils.getBigDecimal(requestBody, "CODBEN");
			// The lookup and conversion run in getBeneficio, which opens and closes its own
			// session. This method therefore holds no database resources itself.
			beneficio = FolhaReturnObject.createSuccessReturnObject("returnFiltro", getBeneficio(codBen));
		} catch (Exception e) {
			beneficio = FolhaReturnObject.createExceptionReturnObject(
					"#Não foi possível# carregar as informações do benefício selecionado.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(beneficio);
		}
	}

	/**
	 * Loads a benefit entity by primary key and converts it with FolhaUtils.convertVOasJSONObject.
	 */
	private JsonObject getBeneficio(BigDecimal codBen) throws Exception {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			DynamicVO beneficioVO = null;
			try {
				// A FinderException, which the facade raises when no row has this code, is the
				// only failure mapped to a specific error here.
				beneficioVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Beneficio",
						new Object[] { codBen });
			} catch (FinderException e) {
				// The missing-row case becomes a registered error with code PES_E01328. Other
				// exceptions from the conversion or the session reach the outer catch and are
				// rethrown as they are.
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01328",
						new Exception("Cálculo de benefício não encontrado"));
			}

			return FolhaUtils.convertVOasJSONObject(dwfFacade, "Beneficio", beneficioVO);
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(hnd);
		}
	}

	/**
	 * Describes the columns of the table named in "tabela" for a dynamic form. It sends an array
	 * under "camposAd", where each entry has desc, name, type, len, an empty value, CALCULADO and
	 * EXPRESSAO.
	 */
	public void getColunasAdicionais(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		ResultSet rs = null;
		NativeSql sql = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			// The table name is used only as a bound parameter and is never concatenated into the
			// SQL.
			String tabela = JsonUtils.getString(ctx.getJsonRequestBody(), "tabela");

			JsonArray colunas = new JsonArray();
			JsonObject colunaAtual = null;

			sql = new NativeSql(jdbc);
			// The first half reads dictionary columns from TSICOL for the table whose NUTABSIS
			// matches the name in TSITAB.
			sql.appendSql("SELECT CODCOLUNA,");
			sql.appendSql("       NOMECOLUNA,");
			sql.appendSql("       TIPO,");
			sql.appendSql("       TAMCAMPO,");
			// These two empty literals give the first half the same six columns as the second
			// half, which UNION ALL requires. They also mean dictionary columns never carry a
			// calculated expression.
			sql.appendSql("       '' AS \"CALCULADO\", ");
			sql.appendSql("       '' AS \"EXPRESSAO\" ");
			sql.appendSql(" FROM TSICOL");
			sql.appendSql(" WHERE NUTABSIS = (SELECT NUTABSIS FROM TSITAB WHERE NOMETAB = :NOMETAB)");
			// Only columns whose OBRIGATORIO is not 'N' are taken from the dictionary half.
			sql.appendSql("       AND OBRIGATORIO <> 'N' ");
			// UNION ALL keeps duplicates, so a field found in both sources appears twice in the
			// result.
			sql.appendSql(" UNION ALL ");
			sql.appendSql(" SELECT NOMECAMPO AS \"CODCOLUNA\",");
			sql.appendSql("        DESCRCAMPO AS \"NOMECOLUNA\",");
			sql.appendSql("        TIPCAMPO AS \"TIPO\",");
			sql.appendSql("        TAMANHO AS \"TAMCAMPO\",");
			sql.appendSql("        CALCULADO, ");
			sql.appendSql("        EXPRESSAO ");
			sql.appendSql("   FROM TDDCAM");
			// The second half takes only additional fields (ADICIONAL = 'S') from TDDCAM. It
			// reuses the same :NOMETAB parameter, which is bound once below.
			sql.appendSql(" WHERE NOMETAB = :NOMETAB AND ADICIONAL = 'S'");
			sql.setNamedParameter("NOMETAB", tabela);

			rs = sql.executeQuery();

			while (rs.next()) {
				colunaAtual = new JsonObject();

				colunaAtual.addProperty("desc", rs.getString("NOMECOLUNA"));
				colunaAtual.addProperty("name", rs.getString("CODCOLUNA"));

				colunaAtual.addProperty("CALCULADO", rs.getString("CALCULADO"));
				colunaAtual.addProperty("EXPRESSAO", rs.getString("EXPRESSAO"));

				// The test uses indexOf(...) > 0, so "SELECT" must appear after position 0. For
				// example, "#type.sql#SELECT ..." has it at index 10 and is run to get its value,
				// while text that starts with "SELECT" gives 0 and stays as raw text. The match is
				// also case-sensitive.
				if (rs.getString("EXPRESSAO") != null && rs.getString("EXPRESSAO").indexOf("SELECT") > 0) {
					colunaAtual
							.addProperty("EXPRESSAO", getResultadoExpressaoCampoCalculado(rs.getString("EXPRESSAO")));
				}

				// This is a substring test on the literal "GIF". A TIPO of "G", "I" or "F" is
				// reported as "number", and any other code is passed through as it is. TIPO must
				// not be null here, because String.contains(null) throws.
				if ("GIF".contains(rs.getString("TIPO"))) {
					colunaAtual.addProperty("type", "number");
				} else {
					colunaAtual.addProperty("type", rs.getString("TIPO"));
				}

				// A missing size is reported as "1" so the form always gets a length value.
				if (rs.getString("TAMCAMPO") != null) {
					colunaAtual.addProperty("len", rs.getString("TAMCAMPO"));
				} else {
					colunaAtual.addProperty("len", "1");
				}
				// Every column is sent with an empty starting value for the form to fill.
				colunaAtual.addProperty("value", "");
				colunas.add(colunaAtual);
			}

			result = FolhaReturnObject.createSuccessReturnObject("camposAd", colunas);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(
					"#Não foi possível# carregar as colunas adicionais da base.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			// The finally block sets the answer before the result set, statement, JDBC session and
			// JapeSession are closed.
			ctx.setJsonResponse(result);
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
		}
	}

	/**
	 * Runs a stored SQL expression and returns the first column of the last row it yields as a
	 * string, or null when no row comes back. Because it is static and opens its own JapeSession
	 * and JDBC session, it can be called while the caller still holds an open result set.
	 */
	public static String getResultadoExpressaoCampoCalculado(String expressao) throws Exception {
		SessionHandle hnd = null;
		NativeSql sql = null;
		ResultSet rs = null;

		String result = null;
		JdbcWrapper jdbc = null;

		// The "#type.sql#" marker is removed wherever it appears. The remaining text is then run
		// as it is, with no parameters bound.
		String expressaoSql = expressao.replace("#type.sql#", "");

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			sql = new NativeSql(jdbc);
			sql.appendSql(expressaoSql);

			rs = sql.executeQuery();

			// Every row overwrites `result`, so a query that returns several rows yields the value
			// from the last one.
			while (rs.next()) {
				result = rs.getString(1);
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
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

		// The value is returned only after the finally block has closed the result set, the
		// statement and both sessions.
		return result;
	}

	/**
	 * Deletes the TFPBEN row whose CODBEN matches the request. On success it answers with an empty
	 * JSON object, and on failure with the error object. This method does not mark the context for
	 * rollback.
	 */
	public void deletaBeneficio(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet res = null;
		NativeSql sql = null;
		JsonObject result = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			// CODBEN is read as a string and bound as a named parameter to the delete.
			String codBen = JsonUtils.getString(requestBody, "CODBEN");
			sql = new NativeSql(jdbc);
			sql.appendSql("DELETE FROM TFPBEN WHERE CODBEN = :CODBEN");
			sql.setNamedParameter("CODBEN", codBen);
			sql.executeUpdate();

		} catch (Exception e) {
			// The answer is built here, but it is sent only at the end of the finally block, after
			// the session has been closed and the statement released.
			result = FolhaReturnObject.createExceptionReturnObject("#Erro# ao excluir benefício.", e);
			return;
		} finally {
			JapeSession.close(hnd);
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
			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Lists the active employees linked to one benefit through TFPFBE, with company, department,
	 * job and union names, the group they belong to within the benefit, and three S/N flags turned
	 * into booleans. The list is sent under "funcionarios".
	 */
	public void getFuncionariosSel(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet res = null;
		NativeSql sql = null;
		FolhaSqlProvider sqlProvider = null;
		JsonObject funcionario = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonArray result = new JsonArray();
			JsonObject requestBody = ctx.getJsonRequestBody();

			// CODBEN is bound as a string, while TIPBEN is a BigDecimal, because the SQL compares
			// TIPBEN against numbers.
			String codBen = JsonUtils.getString(requestBody, "CODBEN");
			BigDecimal TIPBEN = JsonUtils.getBigDecimal(requestBody, "TIPBEN");
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

			// Unlike getBeneficios, this builder is not given the database flavour.
			sqlProvider = new FolhaSqlProviderBuilder()
					.setJsonInfo(jsonInfo)
					.useAsSubSelect()
					.build();

			StringBuilder stringBuilder = new StringBuilder();
			// @formatter:off
			stringBuilder.append("SELECT ");
			stringBuilder.append(" FUN.CODEMP AS CODEMP");
			stringBuilder
					.append(" ,(SELECT RAZAOSOCIAL FROM TSIEMP WHERE CODEMP = FUN.CODEMP) AS RAZAOSOCIAL");
			stringBuilder.append(" ,FUN.CODFUNC AS CODFUNC");
			stringBuilder.append(" ,FUN.NOMEFUNC AS NOMEFUNC");
			stringBuilder.append(" ,FUN.SITUACAO");
			stringBuilder.append(" ,FUN.SEXO");
			stringBuilder.append(" ,FUN.CODDEP");
			stringBuilder.append(" ,FUN.CODCATEGESOCIAL ");
			stringBuilder.append(" ,FUN.CODCARGO ");
			stringBuilder.append(" ,FUN.VINCULO ");
			stringBuilder.append(" ,FUN.CODSIND ");
			stringBuilder.append(" ,FUN.DTADM ");
			stringBuilder.append(" ,FUN.DTDEM ");
			stringBuilder.append(" ,FUN.TIPSAL ");
			stringBuilder.append(" ,FUN.CODFUNCAO ");
			stringBuilder.append(" ,FUN.EMAIL ");
			stringBuilder
					.append(" ,(SELECT DESCRDEP FROM TFPDEP WHERE CODDEP = FUN.CODDEP) AS DEPARTAMENTO");
			stringBuilder
					.append(" ,(SELECT DESCRCARGO FROM TFPCAR WHERE CODCARGO = FUN.CODCARGO) AS CARGO");
			stringBuilder
					.append(" ,(SELECT NOMESIND FROM TFPSIN WHERE CODSIND = FUN.CODSIND) AS SINDICATO");
			stringBuilder.append(" ,'N' AS AFETASEQ");
			// TEMDEP is 'S' when the employee has at least one dependent row in TFPDPD with
			// CONVENIO = 'S'.
			stringBuilder.append(
					" ,(CASE WHEN (SELECT COUNT(*) AS SOMA FROM TFPDPD DPD WHERE DPD.CODEMP = FUN.CODEMP AND DPD.CODFUNC = FUN.CODFUNC AND DPD.CONVENIO = 'S') <> 0 THEN 'S' ELSE 'N' END) TEMDEP");
			stringBuilder.append(" , FBE.CODGRU");
			stringBuilder.append(
					" ,(SELECT GPB.DESCRICAO FROM TFPGPB GPB WHERE GPB.CODGRU = FBE.CODGRU) AS DESCRGRU");
			// PLSPREENCHIDO is worked out only when TIPBEN is 4. It is then 'S' if TFPPLS has any
			// row for the employee. With any other TIPBEN it is 'N' without looking at TFPPLS.
			stringBuilder.append(
					" ,(CASE WHEN :TIPBEN = 4 THEN (CASE WHEN EXISTS (SELECT 1 FROM TFPPLS PLS WHERE PLS.CODEMP = FUN.CODEMP AND PlS.CODFUNC = FUN.CODFUNC) THEN 'S' ELSE 'N' END) ELSE 'N' END) PLSPREENCHIDO");
			// VALPREENCHIDO is worked out only when TIPBEN is 0 or 1. It is then 'S' if TFPVAL has
			// a row of TIPO 'A' for the employee. The single :TIPBEN parameter serves both CASE
			// expressions.
			stringBuilder.append(
					" ,(CASE WHEN :TIPBEN IN (0, 1) THEN (CASE WHEN EXISTS (SELECT 1 FROM TFPVAL VAL WHERE VAL.CODEMP = FUN.CODEMP AND VAL.CODFUNC = FUN.CODFUNC AND VAL.TIPO = 'A') THEN 'S' ELSE 'N' END) ELSE 'N' END) AS VALPREENCHIDO");
			stringBuilder.append(" FROM");
			stringBuilder.append(" TFPFUN FUN");
			// Employee and link are matched on both CODFUNC and CODEMP, because an employee code
			// alone does not identify one employee across companies.
			stringBuilder.append(" JOIN TFPFBE FBE ON FUN.CODFUNC = FBE.CODFUNC AND FUN.CODEMP = FBE.CODEMP ");
			stringBuilder.append(" WHERE FBE.CODBEN = :CODBEN");
			// Employees whose SITUACAO is 0 or 8 are left out. A null SITUACAO also fails NOT IN
			// in SQL, so those rows are dropped as well.
			stringBuilder.append(" AND FUN.SITUACAO NOT IN (0,8)");
			sqlProvider.setNamedParameter("CODBEN", codBen);
			sqlProvider.setNamedParameter("TIPBEN", TIPBEN);
			
			sqlProvider.setSqlStatement(stringBuilder.toString());

			// @formatter:on
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();

			// Each row becomes one object. Text columns are passed through upperCaseFirsts, and
			// the S/N columns become booleans.
			while (res.next()) {
				JsonObject resultJson = new JsonObject();
				resultJson.addProperty("CODEMP", res.getString("CODEMP"));
				resultJson.addProperty("SEXO", res.getString("SEXO"));
				resultJson.addProperty("RAZAOSOCIAL",
						AnalyticUtils.upperCaseFirsts(res.getString("RAZAOSOCIAL")));
				resultJson.addProperty("CODFUNC", res.getString("CODFUNC"));
				resultJson.addProperty("NOMEFUNC",
						AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
				resultJson.addProperty("CARGO", AnalyticUtils.upperCaseFirsts(res.getString("CARGO")));
				resultJson.addProperty("DEPARTAMENTO",
						AnalyticUtils.upperCaseFirsts(res.getString("DEPARTAMENTO")));

				resultJson.addProperty("CODDEP", res.getString("CODDEP"));
				resultJson.addProperty("SINDICATO",
						AnalyticUtils.upperCaseFirsts(res.getString("SINDICATO")));
				resultJson.addProperty("CODSIND", res.getString("CODSIND"));
				resultJson.addProperty("AFETASEQ", res.getString("AFETASEQ"));
				resultJson.addProperty("SITUACAO", res.getString("SITUACAO"));
				resultJson.addProperty("EMAIL", res.getString("EMAIL"));
				// Only the exact string "S" gives true. For example, 'N' or a null column both
				// give false.
				resultJson.addProperty("TEMDEP", Boolean.valueOf("S".equals(res.getString("TEMDEP"))));
				// CODGRU is added as a number. Gson stores a null number as JSON null, so an
				// employee with no group gets "CODGRU": null.
				resultJson.addProperty("CODGRU", res.getBigDecimal("CODGRU"));
				resultJson.addProperty("DESCRGRU", res.getString("DESCRGRU"));
				resultJson.addProperty("PLSPREENCHIDO",
						Boolean.valueOf("S".equals(res.getString("PLSPREENCHIDO"))));
				resultJson.addProperty("VALPREENCHIDO",
						Boolean.valueOf("S".equals(res.getString("VALPREENCHIDO"))));

				result.add(resultJson);
			}
			// The provider goes with the array into the success object, as in the other list
			// methods.
			funcionario = FolhaReturnObject.createSuccessReturnObject("funcionarios", result, sqlProvider);
		} catch (Exception e) {
			funcionario = FolhaReturnObject.createExceptionReturnObject(
					"#Não foi possível# carregar a lista de funcionários.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(funcionario);
			JapeSession.close(hnd);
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
	 * Lists the active employees that belong to a benefit group through TFPGFB, with the same
	 * descriptive columns as getFuncionariosSel but without the S/N flags. The list is sent under
	 * "funcionariosAgrupador".
	 */
	public void getFuncionariosAgrupador(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet res = null;
		NativeSql sql = null;
		FolhaSqlProvider sqlProvider = null;
		JsonObject funcionario = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonArray result = new JsonArray();
			JsonObject requestBody = ctx.getJsonRequestBody();

			// The group code is read as a string and bound as a named parameter.
			String CODGRU = JsonUtils.getString(requestBody, "CODGRU");

			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

			sqlProvider = new FolhaSqlProviderBuilder()
					.setJsonInfo(jsonInfo)
					.useAsSubSelect()
					.build();

			StringBuilder stringBuilder = new StringBuilder();
			// @formatter:off
			stringBuilder.append("SELECT ");
			stringBuilder.append(" FUN.CODEMP AS CODEMP");
			stringBuilder
					.append(" ,(SELECT RAZAOSOCIAL FROM TSIEMP WHERE CODEMP = FUN.CODEMP) AS RAZAOSOCIAL");
			stringBuilder.append(" ,FUN.CODFUNC AS CODFUNC");
			stringBuilder.append(" ,FUN.NOMEFUNC AS NOMEFUNC");
			stringBuilder.append(" ,FUN.SITUACAO");
			stringBuilder.append(" ,FUN.SEXO");
			stringBuilder.append(" ,FUN.CODDEP");
			stringBuilder.append(" ,FUN.CODCATEGESOCIAL ");
			stringBuilder.append(" ,FUN.CODCARGO ");
			stringBuilder.append(" ,FUN.VINCULO ");
			stringBuilder.append(" ,FUN.CODSIND ");
			stringBuilder.append(" ,FUN.DTADM ");
			stringBuilder.append(" ,FUN.DTDEM ");
			stringBuilder.append(" ,FUN.TIPSAL ");
			stringBuilder.append(" ,FUN.EMAIL ");
			stringBuilder
					.append(" ,(SELECT DESCRDEP FROM TFPDEP WHERE CODDEP = FUN.CODDEP) AS DEPARTAMENTO");
			stringBuilder
					.append(" ,(SELECT DESCRCARGO FROM TFPCAR WHERE CODCARGO = FUN.CODCARGO) AS CARGO");
			stringBuilder
					.append(" ,(SELECT NOMESIND FROM TFPSIN WHERE CODSIND = FUN.CODSIND) AS SINDICATO");
			// AFETASEQ is a constant 'N' on every row, kept so the answer has the same shape as
			// getFuncionariosSel.
			stringBuilder.append(" ,'N' AS AFETASEQ");
			stringBuilder.append(" FROM");
			stringBuilder.append(" TFPFUN FUN");
			// Membership in the group is matched on both CODFUNC and CODEMP.
			stringBuilder.append(" JOIN TFPGFB GFB ON FUN.CODFUNC = GFB.CODFUNC AND FUN.CODEMP = GFB.CODEMP ");
			// As in getFuncionariosSel, employees with SITUACAO 0, 8 or null are excluded by the
			// NOT IN below.
			stringBuilder.append(" WHERE GFB.CODGRU = :CODGRU");
			stringBuilder.append(" AND FUN.SITUACAO NOT IN (0,8)");
			sqlProvider.setNamedParameter("CODGRU", CODGRU);
			sqlProvider.setSqlStatement(stringBuilder.toString());

			// @formatter:on
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();

			while (res.next()) {
				JsonObject resultJson = new JsonObject();
				resultJson.addProperty("CODEMP", res.getString("CODEMP"));
				resultJson.addProperty("SEXO", res.getString("SEXO"));
				resultJson.addProperty("RAZAOSOCIAL",
						AnalyticUtils.upperCaseFirsts(res.getString("RAZAOSOCIAL")));
				resultJson.addProperty("CODFUNC", res.getString("CODFUNC"));
				resultJson.addProperty("NOMEFUNC",
						AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
				resultJson.addProperty("CARGO", AnalyticUtils.upperCaseFirsts(res.getString("CARGO")));
				resultJson.addProperty("DEPARTAMENTO",
						AnalyticUtils.upperCaseFirsts(res.getString("DEPARTAMENTO")));

				resultJson.addProperty("CODDEP", res.getString("CODDEP"));
				resultJson.addProperty("SINDICATO",
						AnalyticUtils.upperCaseFirsts(res.getString("SINDICATO")));
				resultJson.addProperty("CODSIND", res.getString("CODSIND"));
				resultJson.addProperty("AFETASEQ", res.getString("AFETASEQ"));
				resultJson.addProperty("SITUACAO", res.getString("SITUACAO"));
				resultJson.addProperty("EMAIL", res.getString("EMAIL"));
				// Each employee object is added in the order the database returns the rows. No
				// ORDER BY is set here.
				result.add(resultJson);
			}
			funcionario = FolhaReturnObject.createSuccessReturnObject("funcionariosAgrupador", result,
					sqlProvider);
		} catch (Exception e) {
			funcionario = FolhaReturnObject.createExceptionReturnObject(
					"#Não foi possível# carregar a lista de funcionários.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(funcionario);
			JapeSession.close(hnd);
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
	 * Unlinks the employees in "funcionarios" from the benefits in "beneficios" through
	 * BeneficiosHelper. It answers with an empty object on success and with the error object on
	 * failure, without marking the context for rollback.
	 */
	public void removerFuncionariosBeneficios(ServiceContext ctx) throws Exception {
		JsonObject result = new JsonObject();
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray funcionarios = JsonUtils.getJsonArray(requestBody, "funcionarios");
			JsonArray beneficios = JsonUtils.getJsonArray(requestBody, "beneficios");

			// The third argument passed to the helper is null.
			BeneficiosHelper.removerFuncionariosBeneficio(beneficios, funcionarios, null);

		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Erro# ao remover funcionários do benefício.",
					e);
			return;
		} finally {
			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Links the employees in "funcsSel" to the benefits in "beneficios" through the helper. No
	 * answer is set on success; on failure the error object is sent and the context is marked for
	 * rollback.
	 */
	public void addFuncs(ServiceContext ctx) throws Exception {
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray funcsSel = JsonUtils.getJsonArray(requestBody, "funcsSel");
			JsonArray beneficios = JsonUtils.getJsonArray(requestBody, "beneficios");

			BeneficiosHelper.incluirFuncionariosBeneficio(beneficios, funcsSel, null);
		} catch (Exception e) {
			ctx.setJsonResponse(FolhaReturnObject.createExceptionReturnObject("#Erro# ao incluir funcionário.", e));
			if (context != null) {
				context.setRollbackOnly();
			}
		}
	}

	/**
	 * Adds the employees in "funcsSel" to the group given by CODGRU through the helper. As in
	 * addFuncs, only a failure sets an answer, and it also marks the context for rollback.
	 */
	public void addFuncionariosAgrupador(ServiceContext ctx) throws Exception {
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray funcsSel = JsonUtils.getJsonArray(requestBody, "funcsSel");
			BigDecimal CODGRU = JsonUtils.getBigDecimal(requestBody, "CODGRU");

			BeneficiosHelper.incluirFuncionariosAgrupador(CODGRU, funcsSel);
		} catch (Exception e) {
			ctx.setJsonResponse(FolhaReturnObject.createExceptionReturnObject("#Erro# ao incluir funcionário.", e));
			if (context != null) {
				context.setRollbackOnly();
			}
		}
	}

	/**
	 * Lists employees that can be picked in a selection dialog and sends them under
	 * "funcionarios". The base filter keeps employees with SITUACAO 1 or null, VINCULO other than
	 * 99, and a company whose ATIVO flag in TFPEMP is 'S'. The "location" option then adds at most
	 * one more clause, depending on which screen asked.
	 */
	public void getFuncionarios(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		JsonObject json = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			// "location" and "variables" are read from the "options" object of the request, not
			// from its top level.
			JsonObject options = JsonUtils.getJsonObject(requestBody, "options");
			String location = JsonUtils.getString(options, "location");
			JsonObject variables = JsonUtils.getJsonObject(options, "variables");

			// All three values stay null when "variables" is missing. In that case the
			// "remBenEmLote" location cannot build its list, because it iterates over
			// `beneficios`.
			BigDecimal CODBEN = null;
			BigDecimal CODGRU = null;
			JsonArray beneficios = null;

			if (variables != null && !variables.isJsonNull()) {
				CODBEN = JsonUtils.getBigDecimal(variables, "CODBEN");
				CODGRU = JsonUtils.getBigDecimal(variables, "CODGRU");
				beneficios = JsonUtils.getJsonArray(variables, "beneficios");
			}

			// @formatter:off
			StringBuilder stringBuilder = new StringBuilder();
			NativeSql sql = null;
			FolhaSqlProvider sqlProvider = null;
			ResultSet res = null;

			try {
				stringBuilder.append("SELECT ");
				stringBuilder.append("FUN.CODFUNC, ");
				stringBuilder.append("FUN.NOMEFUNC, ");
				stringBuilder.append("FUN.CODCATEGESOCIAL, ");
				stringBuilder.append(
						"(SELECT RAZAOSOCIAL FROM TSIEMP WHERE CODEMP = FUN.CODEMP) AS RAZAOSOCIAL,");
				stringBuilder.append("FUN.CODEMP, ");
				stringBuilder.append("FUN.CODDEP, ");
				stringBuilder.append("FUN.CODCARGO, ");
				stringBuilder.append("FUN.VINCULO, ");
				stringBuilder.append("FUN.CODSIND, ");
				stringBuilder.append("FUN.DTADM, ");
				stringBuilder.append("FUN.DTDEM, ");
				stringBuilder.append("FUN.SEXO, ");
				stringBuilder.append("FUN.SITUACAO, ");
				stringBuilder.append("FUN.CODFUNCAO, ");
				stringBuilder.append("FUN.EMAIL, ");
				stringBuilder.append(
						"(SELECT DESCRDEP FROM TFPDEP WHERE CODDEP = FUN.CODDEP) AS DEPARTAMENTO,");
				stringBuilder.append(
						"(SELECT DESCRCARGO FROM TFPCAR WHERE CODCARGO = FUN.CODCARGO) AS CARGO,");
				stringBuilder.append(
						"(SELECT NOMESIND FROM TFPSIN WHERE CODSIND = FUN.CODSIND) AS SINDICATO,");
				stringBuilder.append("FUN.TIPSAL ");
				stringBuilder.append("FROM TFPFUN FUN ");
				// FUN.SITUACAO IS NULL is tested explicitly, because a null would not satisfy
				// SITUACAO = 1.
				stringBuilder.append("WHERE (FUN.SITUACAO=1 OR FUN.SITUACAO IS NULL) AND FUN.VINCULO<>99");
				// The company's ATIVO flag is read with a scalar subquery. An employee whose
				// company has no TFPEMP row gets a null here, which does not equal 'S', so that
				// employee is dropped.
				stringBuilder.append(
						" AND (SELECT ATIVO FROM TFPEMP WHERE CODEMP = FUN.CODEMP) = 'S'");
				// For location "addFuncs", employees already linked to benefit :CODBEN are left
				// out, so the dialog offers only people who can still be added.
				if ("addFuncs".equals(location))
					stringBuilder.append(
							" AND NOT EXISTS (SELECT * FROM TFPFBE WHERE CODBEN = :CODBEN AND CODEMP = FUN.CODEMP AND CODFUNC = FUN.CODFUNC)");
				// For location "addFuncsGru", employees that already belong to any group are left
				// out, whichever group it is.
				if ("addFuncsGru".equals(location))
					stringBuilder.append(
							" AND NOT EXISTS (SELECT * FROM TFPGFB WHERE CODEMP = FUN.CODEMP AND CODFUNC = FUN.CODFUNC)");
				// For location "remBenEmLote", only employees linked to at least one of the listed
				// benefits, through a link row whose CODGRU is null, are kept.
				if ("remBenEmLote".equals(location)) {
					stringBuilder.append(" AND EXISTS (SELECT * FROM TFPFBE WHERE CODBEN IN (");
					// The codes are written into the SQL as numbers. For example, benefits 5 and 9
					// produce "CODBEN IN (5,9)".
					Iterator<JsonElement> ite = beneficios.iterator();
					boolean first = true;
					while (ite.hasNext()) {
						JsonObject ben = ite.next().getAsJsonObject();
						if (!first)
							stringBuilder.append(",");
						// numeric value only, so the request cannot inject SQL into the list
						stringBuilder.append(JsonUtils.getBigDecimal(ben, "CODBEN"));
						first = false;
					}

					// The closing part matches the link row to the employee on both keys and
					// requires CODGRU IS NULL, which skips links created through a group.
					stringBuilder.append(
							") AND CODEMP = FUN.CODEMP AND CODFUNC = FUN.CODFUNC AND CODGRU IS NULL)");
				}

				// The provider is built only after the text is complete, and it receives the
				// database flavour from jdbc.isOracle().
				sqlProvider = new FolhaSqlProviderBuilder()
						.setJsonInfo(jsonInfo)
						.useAsSubSelect()
						.setOracle(jdbc.isOracle())
						.build();
				sqlProvider.setSqlStatement(stringBuilder.toString());
				// CODBEN and CODGRU are bound no matter which location was chosen. The CODBEN
				// value is read only by the "addFuncs" clause.
				sqlProvider.setNamedParameter("CODBEN", CODBEN);
				sqlProvider.setNamedParameter("CODGRU", CODGRU);

				sql = sqlProvider.getNativeSql(jdbc);
				// Only eight fields of the selected columns are copied into each result object.
				res = sql.executeQuery();

				JsonArray result = new JsonArray();
				while (res.next()) {
					JsonObject resultJson = new JsonObject();
					resultJson.addProperty("CODFUNC", res.getString("CODFUNC"));
					resultJson.addProperty("NOMEFUNC", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
					// CODEMP is sent as a number here, while CODFUNC is sent as a string.
					resultJson.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
					// EMAIL is trimmed when present, and a null EMAIL becomes an empty string, so
					// the client never sees null for this field.
					if (res.getString("EMAIL") != null) {
						resultJson.addProperty("EMAIL", res.getString("EMAIL").trim());
					} else {
						resultJson.addProperty("EMAIL", "");
					}
					resultJson.addProperty("RAZAOSOCIAL",
							AnalyticUtils.upperCaseFirsts(res.getString("RAZAOSOCIAL")));
					resultJson.addProperty("CARGO", AnalyticUtils.upperCaseFirsts(res.getString("CARGO")));
					resultJson.addProperty("DEPARTAMENTO",
							AnalyticUtils.upperCaseFirsts(res.getString("DEPARTAMENTO")));

					resultJson.addProperty("SEXO", res.getString("SEXO"));
					result.add(resultJson);
				}

				// The success object carries the provider together with the array.
				json = FolhaReturnObject.createSuccessReturnObject("funcionarios", result, sqlProvider);

			} catch (Exception e) {
				// The inner handler rethrows so that the inner finally can free the statement and
				// result set before the outer catch builds the error answer.
				throw e;
			} finally {
				if (sql != null) {
					NativeSql.releaseResources(sql);
					sql = null;
				}
				if (res != null) {
					res.close();
					res = null;
				}
			}
			// @formatter:on
		} catch (Exception e) {
			// The failure is printed, then the answer is replaced by the error object and the
			// context is marked for rollback.
			e.printStackTrace();
			json = FolhaReturnObject.createExceptionReturnObject("#Falha ao carregar# usuários para seleção", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			// Only the answer and the JapeSession are handled here; the statement and result set
			// were already released by the inner finally block.
			ctx.setJsonResponse(json);
			JapeSession.close(hnd);
		}

	}

	/**
	 * Formats a date as day/month/year with two-digit day and month. For example, 5 March 2001
	 * becomes "05/03/2001". A null date gives an empty string. A new SimpleDateFormat is made on
	 * each call, so no formatter instance is shared.
	 */
	private String formatDate(Date data) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		if (data == null)
			return "";

		return sdf.format(data);
	}

	/**
	 * Lists an employee's dependents that have CONVENIO = 'S', and marks each one that is already
	 * chosen for the given benefit. The list is sent under "dependentes".
	 */
	public void getDependentes(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet res = null;
		NativeSql sql = null;
		FolhaSqlProvider sqlProvider = null;
		JsonObject dependente = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonArray result = new JsonArray();
			JsonObject requestBody = ctx.getJsonRequestBody();

			// CODEMP and CODFUNC pick the employee, and CODBEN is used only for the SELECIONADO
			// test.
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			BigDecimal codBen = JsonUtils.getBigDecimal(requestBody, "CODBEN");

			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

			sqlProvider = new FolhaSqlProviderBuilder()
					.setJsonInfo(jsonInfo)
					.useAsSubSelect()
					.build();

			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("SELECT ");
			stringBuilder.append("  DPD.NOMEDEPEND AS NOMEDEPEND");
			stringBuilder.append(" ,DPD.CODFUNC AS CODFUNC");
			stringBuilder.append(" ,DPD.CODEMP AS CODEMP");
			stringBuilder.append(" ,DPD.SEQUENCIA AS SEQUENCIA");
			stringBuilder.append(" ,DPD.GRAUPARENTESCO");
			stringBuilder.append(" ,DPD.DTNASC");
			stringBuilder.append(" ,DPD.SEXO");
			// SELECIONADO is 'S' when TFPDFB holds a row for this dependent (same company,
			// employee and sequence) and for benefit :CODBEN. Otherwise the subquery yields null
			// and the column is 'N'.
			stringBuilder.append(
					",(CASE WHEN (SELECT 1 FROM TFPDFB DFB WHERE DFB.CODFUNC = DPD.CODFUNC AND DFB.CODEMP = DPD.CODEMP AND DFB.SEQUENCIA = DPD.SEQUENCIA AND DFB.CODBEN = :CODBEN) IS NOT NULL THEN 'S' ELSE 'N' END) AS SELECIONADO");
			stringBuilder.append(" FROM");
			stringBuilder.append(" TFPDPD DPD");
			stringBuilder.append(" WHERE DPD.CODEMP = :CODEMP");
			stringBuilder.append(" AND DPD.CODFUNC = :CODFUNC");
			// Dependents without CONVENIO = 'S' are not listed at all, which matches the TEMDEP
			// test in getFuncionariosSel.
			stringBuilder.append(" AND DPD.CONVENIO = 'S'");

			// All three named parameters are bound before the statement text is handed to the
			// provider.
			sqlProvider.setNamedParameter("CODEMP", codEmp);
			sqlProvider.setNamedParameter("CODFUNC", codFunc);
			sqlProvider.setNamedParameter("CODBEN", codBen);

			sqlProvider.setSqlStatement(stringBuilder.toString());
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();

			while (res.next()) {
				JsonObject resultJson = new JsonObject();
				resultJson.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
				resultJson.addProperty("SEQUENCIA", res.getBigDecimal("SEQUENCIA"));
				resultJson.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
				resultJson.addProperty("NOMEDEPEND",
						AnalyticUtils.upperCaseFirsts(res.getString("NOMEDEPEND")));
				resultJson.addProperty("GRAUPARENTESCO", res.getBigDecimal("GRAUPARENTESCO"));
				// The birth date is sent as a dd/MM/yyyy string, or an empty string when it is
				// missing.
				resultJson.addProperty("DTNASC", formatDate(res.getDate("DTNASC")));
				resultJson.addProperty("SEXO", res.getString("SEXO"));
				// SELECIONADO becomes a boolean, where only "S" gives true.
				resultJson.addProperty("SELECIONADO", Boolean.valueOf("S".equals(res.getString("SELECIONADO"))));
				result.add(resultJson);
			}

			dependente = FolhaReturnObject.createSuccessReturnObject("dependentes", result, sqlProvider);
		} catch (Exception e) {
			dependente = FolhaReturnObject.createExceptionReturnObject(
					"#Não foi possível# carregar a lista de dependentes.", e);
			// This catch does not mark the context for rollback, because the method only reads
			// data.
			return;
		} finally {
			ctx.setJsonResponse(dependente);
			JapeSession.close(hnd);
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
	 * Applies the client's dependent choices for one benefit and employee. It inserts a TFPDFB row
	 * for each SEQUENCIA in "dependentes.add", then deletes the row for each SEQUENCIA in
	 * "dependentes.del". On success the answer set in finally is null; on failure it is the error
	 * object, and the context is marked for rollback.
	 */
	public void saveDependentes(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		JsonObject json = null;
		NativeSql sql = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();

			// Both "add" and "del" must be present in the "dependentes" object, because their
			// sizes are read without a null check.
			JsonObject dependentes = JsonUtils.getJsonObject(requestBody, "dependentes");
			JsonArray add = JsonUtils.getJsonArray(dependentes, "add");
			JsonArray del = JsonUtils.getJsonArray(dependentes, "del");

			BigDecimal CODBEN = JsonUtils.getBigDecimal(requestBody, "CODBEN");
			BigDecimal CODEMP = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal CODFUNC = JsonUtils.getBigDecimal(requestBody, "CODFUNC");

			String addQuery = "INSERT INTO TFPDFB (CODEMP, CODFUNC, CODBEN, SEQUENCIA) VALUES (:CODEMP, :CODFUNC, :CODBEN, :SEQUENCIA)";
			String delQuery = "DELETE FROM TFPDFB WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND CODBEN = :CODBEN AND SEQUENCIA = :SEQUENCIA";

			// One NativeSql object serves both loops, and statement reuse is turned on. Only the
			// SEQUENCIA parameter changes between executions.
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			// CODBEN, CODEMP and CODFUNC are bound once here and are not set again, so both the
			// insert and the delete rely on these bindings.
			sql.setNamedParameter("CODBEN", CODBEN);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);

			// One insert is run per entry. For example, add = [{SEQUENCIA:1},{SEQUENCIA:3}] runs
			// two inserts with the same company, employee and benefit.
			if (add.size() > 0) {
				sql.appendSql(addQuery);
				Iterator<JsonElement> ite = add.iterator();
				while (ite.hasNext()) {
					JsonObject dep = ite.next().getAsJsonObject();
					BigDecimal SEQUENCIA = JsonUtils.getBigDecimal(dep, "SEQUENCIA");
					sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
					sql.executeUpdate();
				}
			}

			// The SQL text is cleared, so the delete replaces the insert text instead of being
			// appended after it. The reset runs even when "add" was empty.
			sql.resetSqlBuf();
			// Deletes run after inserts. A SEQUENCIA listed in both "add" and "del" is therefore
			// inserted and then removed, and ends up unselected.
			if (del.size() > 0) {
				sql.appendSql(delQuery);
				Iterator<JsonElement> ite = del.iterator();
				while (ite.hasNext()) {
					JsonObject dep = ite.next().getAsJsonObject();
					BigDecimal SEQUENCIA = JsonUtils.getBigDecimal(dep, "SEQUENCIA");
					sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
					sql.executeUpdate();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			json = FolhaReturnObject.createExceptionReturnObject("#Falha ao carregar# dependentes para seleção",
					e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			// The answer is still null when nothing failed, because `json` is set only in the
			// catch block.
			ctx.setJsonResponse(json);
			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Lists all groups from TFPGPB as CODGRU and DESCRICAO pairs under "agrupadores", with no
	 * filter.
	 */
	public void getAgrupadores(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		JsonArray result = new JsonArray();
		JsonObject resultJson = null;

		NativeSql sql = null;
		ResultSet res = null;
		FolhaSqlProvider sqlProvider = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

			sqlProvider = new FolhaSqlProviderBuilder()
					.setJsonInfo(jsonInfo)
					.useAsSubSelect()
					.build();

			// @formatter:off
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("SELECT ");
			stringBuilder.append("  GPB.CODGRU,");
			stringBuilder.append("  GPB.DESCRICAO");
			stringBuilder.append(" FROM");
			stringBuilder.append(" TFPGPB GPB");
			// The statement has no parameters, so the provider and jsonInfo decide everything else
			// about how the list is read.
			sqlProvider.setSqlStatement(stringBuilder.toString());

			// @formatter:on

			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();

			// The same `resultJson` variable is used for each row object and, after the loop, for
			// the success object.
			while (res.next()) {
				resultJson = new JsonObject();

				resultJson.addProperty("CODGRU", res.getBigDecimal("CODGRU"));
				resultJson.addProperty("DESCRICAO", res.getString("DESCRICAO"));

				result.add(resultJson);
			}

			resultJson = FolhaReturnObject.createSuccessReturnObject("agrupadores", result, sqlProvider);
		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject(
					"#Não foi possível# carregar a lista de agrupadores.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(resultJson);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
			// The provider's own resources are released last, after the sessions, statement and
			// result set.
			if (sqlProvider != null) {
				sqlProvider.releaseResources();
				sqlProvider = null;
			}
		}
	}

	/**
	 * Lists the groups linked to one benefit through TFPGBE, with each group's description from
	 * TFPGPB, under "agrupadoresBeneficio".
	 */
	public void getAgrupadoresBeneficio(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		JsonArray result = new JsonArray();
		JsonObject resultJson = null;

		NativeSql sql = null;
		ResultSet res = null;
		FolhaSqlProvider sqlProvider = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			// The benefit code is read as a BigDecimal and bound as :CODBEN.
			BigDecimal CODBEN = JsonUtils.getBigDecimal(requestBody, "CODBEN");
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

			sqlProvider = new FolhaSqlProviderBuilder()
					.setJsonInfo(jsonInfo)
					.useAsSubSelect()
					.build();

			// @formatter:off
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("SELECT ");
			stringBuilder.append("  GBE.CODGRU,");
			stringBuilder.append("  GPB.DESCRICAO");
			stringBuilder.append(" FROM");
			stringBuilder.append(" TFPGBE GBE ");
			// The inner join drops any TFPGBE row whose group has no TFPGPB row.
			stringBuilder.append(" INNER JOIN TFPGPB GPB ON GPB.CODGRU = GBE.CODGRU ");
			stringBuilder.append(" WHERE GBE.CODBEN = :CODBEN");
			sqlProvider.setSqlStatement(stringBuilder.toString());
			sqlProvider.setNamedParameter("CODBEN", CODBEN);

			// @formatter:on

			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();

			while (res.next()) {
				resultJson = new JsonObject();

				resultJson.addProperty("CODGRU", res.getBigDecimal("CODGRU"));
				resultJson.addProperty("DESCRICAO", res.getString("DESCRICAO"));

				result.add(resultJson);
			}

			resultJson = FolhaReturnObject.createSuccessReturnObject("agrupadoresBeneficio", result,
					sqlProvider);
		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject(
					"#Não foi possível# carregar a lista de agrupadores do benefício.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(resultJson);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
			if (sqlProvider != null) {
				sqlProvider.releaseResources();
				sqlProvider = null;
			}
		}
	}

	/**
	 * Creates or renames a group and stamps it with the current user and time. For "operacao" =
	 * "adicao" it inserts with a new CODGRU; any other value updates the group whose CODGRU is
	 * given inside "agrupador". The answer holds CODGRU.
	 */
	public void saveAgrupador(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		JsonObject resultJson = new JsonObject();
		NativeSql sql = null;

		// Both statements are prepared as text up front, and the chosen one is appended below.
		String addQuery = "INSERT INTO TFPGPB (CODGRU, DESCRICAO, CODUSU, DHALTER) VALUES (:CODGRU, :DESCRICAO, :CODUSU, :DHALTER)";
		String updQuery = "UPDATE TFPGPB SET DESCRICAO = :DESCRICAO, CODUSU = :CODUSU, DHALTER = :DHALTER WHERE CODGRU = :CODGRU";
		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();

			JsonObject agrupador = JsonUtils.getJsonObject(requestBody, "agrupador");
			String operacao = JsonUtils.getString(requestBody, "operacao");
			String DESCRICAO = JsonUtils.getString(agrupador, "DESCRICAO");

			BigDecimal CODGRU = null;

			sql = new NativeSql(jdbc);
			// Only the exact string "adicao" selects an insert. A missing or different value falls
			// through to the update branch.
			if ("adicao".equals(operacao)) {
				sql.appendSql(addQuery);
				// The new code comes from FolhaUtils.getNewId for table TFPGPB and column CODGRU.
				CODGRU = FolhaUtils.getNewId(jdbc, "TFPGPB", "CODGRU");
				sql.setNamedParameter("CODGRU", CODGRU);
			} else {
				sql.appendSql(updQuery);
				// For an update the code comes from the request and is not kept in the local
				// CODGRU.
				sql.setNamedParameter("CODGRU", JsonUtils.getBigDecimal(agrupador, "CODGRU"));
			}

			sql.setNamedParameter("DESCRICAO", DESCRICAO);
			// CODUSU and DHALTER are set on both paths, so every save records who changed the
			// group and when.
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			sql.setNamedParameter("DHALTER", TimeUtils.getNow());
			sql.executeUpdate();

			// After an update the local CODGRU is still null, so the answer carries "CODGRU":
			// null. Only an insert returns the new code.
			resultJson.addProperty("CODGRU", CODGRU);
		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject(
					"#Não foi possível# persistir o agrupador.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(resultJson);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Deletes the group given by CODGRU from TFPGPB. It answers with an empty object on success,
	 * and on failure with the error object plus rollback.
	 */
	public void excluirAgrupador(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		JsonObject resultJson = new JsonObject();
		NativeSql sql = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal CODGRU = JsonUtils.getBigDecimal(requestBody, "CODGRU");

			sql = new NativeSql(jdbc);
			// Only the TFPGPB row is deleted here.
			sql.appendSql("DELETE FROM TFPGPB WHERE CODGRU = :CODGRU");
			sql.setNamedParameter("CODGRU", CODGRU);
			sql.executeUpdate();
		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# excluir o agrupador.",
					e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			// The finally block sends the answer before the JDBC session, JapeSession and
			// statement are closed.
			ctx.setJsonResponse(resultJson);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Lists benefits with their type description, either inside or outside the group given by
	 * CODGRU, and sends them under "beneficiosAgrupador".
	 */
	public void getBeneficiosAgrupados(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonArray result = new JsonArray();
		JsonObject resultJson = null;

		NativeSql sql = null;
		ResultSet res = null;
		FolhaSqlProvider sqlProvider = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal CODGRU = JsonUtils.getBigDecimal(requestBody, "CODGRU");
			// The "contains" flag chooses between the two WHERE clauses below.
			Boolean contains = JsonUtils.getBoolean(requestBody, "contains");
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

			sqlProvider = new FolhaSqlProviderBuilder()
					.setJsonInfo(jsonInfo)
					.useAsSubSelect()
					.setOracle(jdbc.isOracle())
					.build();

			// @formatter:off
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("SELECT BEN.CODBEN, BEN.DESCRICAO, BEN.CODTBE, TIP.DESCRICAO AS TIPDESCR ");
			stringBuilder.append("FROM TFPBEN BEN ");
			stringBuilder.append("JOIN TFPTBE TIP ON BEN.CODTBE = TIP.CODTBE ");
			// When "contains" is true, only benefits linked to the group in TFPGBE are listed.
			if (contains) {
				stringBuilder.append("WHERE CODBEN IN (SELECT CODBEN FROM TFPGBE WHERE CODGRU = :CODGRU)");
			} else {
				// When "contains" is false, the list holds every benefit not linked to this group.
				// That includes benefits linked to no group at all, which gives the choices still
				// available for adding.
				stringBuilder
						.append("WHERE CODBEN NOT IN (SELECT CODBEN FROM TFPGBE WHERE CODGRU = :CODGRU)");
			}

			sqlProvider.setSqlStatement(stringBuilder.toString());
			sqlProvider.setNamedParameter("CODGRU", CODGRU);

			// @formatter:on

			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();

			while (res.next()) {
				resultJson = new JsonObject();

				resultJson.addProperty("CODBEN", res.getString("CODBEN"));
				resultJson.addProperty("DESCRICAO", AnalyticUtils.upperCaseFirsts(res.getString("DESCRICAO")));
				resultJson.addProperty("CODTBE", res.getString("CODTBE"));
				resultJson.addProperty("TIPDESCR",
						AnalyticUtils.upperCaseFirsts(res.getString("TIPDESCR")));

				result.add(resultJson);
			}

			resultJson = FolhaReturnObject.createSuccessReturnObject("beneficiosAgrupador", result,
					sqlProvider);
		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject(
					"#Não foi possível# carregar a lista de benefícios do agrupador.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(resultJson);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
			if (sqlProvider != null) {
				sqlProvider.releaseResources();
				sqlProvider = null;
			}
		}
	}

	/**
	 * The helper does the work. Errors are sent as an exception response and roll back; no
	 * response is set on success.
	 */
	public void addBeneficiosGrupo(ServiceContext ctx) throws Exception {
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal CODGRU = JsonUtils.getBigDecimal(requestBody, "CODGRU");
			JsonArray beneficios = JsonUtils.getJsonArray(requestBody, "beneficios");

			BeneficiosHelper.incluirBeneficiosGrupo(CODGRU, beneficios);
		} catch (Exception e) {
			ctx.setJsonResponse(
					FolhaReturnObject.createExceptionReturnObject("#Erro# ao incluir benefícios no agrupador.", e));
			if (context != null) {
				context.setRollbackOnly();
			}
		}
	}

	/**
	 * Unlinks the benefits listed in "selBeneficios" from the group given by CODGRU through the
	 * helper. Only a failure sets an answer, and it also marks the context for rollback.
	 */
	public void removeBeneficiosGrupo(ServiceContext ctx) throws Exception {
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal CODGRU = JsonUtils.getBigDecimal(requestBody, "CODGRU");
			// The array key here is "selBeneficios", while the include method reads "beneficios".
			JsonArray beneficios = JsonUtils.getJsonArray(requestBody, "selBeneficios");

			BeneficiosHelper.removerBeneficiosGrupo(CODGRU, beneficios);
		} catch (Exception e) {
			ctx.setJsonResponse(
					FolhaReturnObject.createExceptionReturnObject("#Erro# ao remover benefícios do agrupador.", e));
			if (context != null) {
				context.setRollbackOnly();
			}
		}
	}

	/**
	 * Removes the employees listed in "selFuncionarios" from the group given by CODGRU through the
	 * helper. As with the other helper calls, only a failure sets an answer, and it marks the
	 * context for rollback.
	 */
	public void removeFuncionariosGrupo(ServiceContext ctx) throws Exception {
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal CODGRU = JsonUtils.getBigDecimal(requestBody, "CODGRU");
			JsonArray funcionarios = JsonUtils.getJsonArray(requestBody, "selFuncionarios");

			BeneficiosHelper.removerFuncionariosGrupo(CODGRU, funcionarios);
		} catch (Exception e) {
			ctx.setJsonResponse(
					FolhaReturnObject.createExceptionReturnObject("#Erro# ao remover funcionários do agrupador.", e));
			if (context != null) {
				context.setRollbackOnly();
			}
		}
	}

	/**
	 * Minimal formula object that wraps text typed in the client, so
	 * PayrollFormulaManager.testFormula can compile it without a stored record.
	 */
	private static class TestFormula implements IFormulaProvider.Formula {
		private String text;

		public TestFormula(String text) {
			this.text = text;
		}

		/**
		 * The id is the fixed string "0" for every instance.
		 */
		@Override
		public String getId() {
			return "0";
		}

		/**
		 * Returns the text exactly as it was given to the constructor. tryCompile has already
		 * replaced the entities and non-breaking spaces by then.
		 */
		public String getSourceText() {
			return this.text;
		}

		/**
		 * Always reports false and has no change timestamp, since a test formula is never stored.
		 */
		public boolean isVolatile() {
			return false;
		}

		public Timestamp getDtAlter() {
			return null;
		}

	}

	// tratamentos simples da saída de erro para ficar
	// mais facil para o usuário corrigir caso encontre um erro
	private String trataSaidaFormula(String errorMessage) {
		// The steps below run in order on the compiler message, and later patterns depend on the
		// text that earlier ones left behind.
		String fixed = errorMessage;
		// Removes every occurrence of the literal "testeformula@0" from the message.
		fixed = fixed.replace("testeformula@0", "");
		// Replaces the compiler's "startup failed" header with a Portuguese label.
		fixed = fixed.replace("startup failed", "(Erro de Inicialização)");
		// Only the first colon is removed here. Later colons are still needed by the position
		// pattern on the next line.
		fixed = fixed.replaceFirst(":", "");
		// Each ":" followed by a line break and a "<name>.groovy: <number>:" position prefix is
		// replaced by a line break. For example, "x:\nScript1.groovy: 3: unexpected" becomes
		// "x\nunexpected".
		fixed = fixed.replaceAll("(:(\r*)\n([A-z0-9])*.groovy:(\\s*)[0-9]*:(\\s*))", "\n");
		// The English words "expecting" and "found" are translated in place, wherever they appear.
		fixed = fixed.replace("expecting", "expectativa");
		fixed = fixed.replace("found", "encontrado");
		fixed = fixed.replaceAll("\\s@\\s((([A-z0-9]*\\s*)*),|.)*", "");
		// Removes the trailing error count, such as "\n1 error", together with the line breaks
		// before it.
		fixed = fixed.replaceAll("(((\r*)(\n*))*([0-9]\\serror))", "");
		// Removes ". at" and everything after it on that line.
		fixed = fixed.replaceAll("\\. at.*", "");

		return fixed;
	}

	/**
	 * Compiles the FORMULA text and the optional INDICE text from the request's "formula" object
	 * without saving them. Compile errors do not fail the request; each one is cleaned by
	 * trataSaidaFormula and stored under FormulaValor or FormulaIndice. The object is sent under
	 * "resultado", so an empty object means both texts compiled or were skipped as blank.
	 */
	public void tryCompile(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		// The formula manager is taken from PayrollFormulaManager.getInstance() before any session
		// is opened, and both compile attempts below use it.
		PayrollFormulaManager pfm = PayrollFormulaManager.getInstance();

		JsonObject resultado = new JsonObject();

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			// The "formula" key must exist in the request. A missing key throws here, and the
			// outer catch turns that into the error answer.
			JsonObject formula = requestBody.get("formula").getAsJsonObject();

			// The permission check comes after the body is read, because the permission is taken
			// from the request body. On denial the reply is the no-access response.
			if (!PermissoesHelper.hasPermission(requestBody, "CRUD")) {
				resultado = PermissoesHelper.noAccessResponse();
				// Returning here still runs the finally block, which sends the no-access response
				// stored just above.
				return;
			}

			// A missing FORMULA key is an error with code PES_E00362. A key that holds JSON null
			// passes this check and is then skipped by the test below.
			if (formula.get("FORMULA") == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00362",
						new IllegalArgumentException("Fórmula está Vazia!"));
			}
			// Only &gt;, &GT;, &lt; and &LT; are turned back into < and >, and each non-breaking
			// space becomes a plain space. The replaceAll patterns are plain text with no regex
			// metacharacters.
			if (!formula.get("FORMULA").isJsonNull()) {
				// recupera as formulas do JSON (criadas no frontend)
				String fValor = formula.get("FORMULA").getAsString();
				// tratamento de codepoint branco -> espaço.
				fValor = fValor.replaceAll("&gt;", ">").replaceAll("&GT;", ">").replaceAll("&lt;", "<")
						.replaceAll("&LT;", "<").replace('\u00A0', ' ');

				// Text made only of line breaks and spaces counts as blank and is not compiled.
				// For example, "\n  \n" is skipped.
				if (!fValor.replace("\n", "").trim().equals("")) {
					// recria as fórmulas como objetos, apartir do JSON
					TestFormula formulaValor = new TestFormula(fValor);
					// A compile failure is caught here, so the INDICE check still runs after a bad
					// FORMULA.
					try {
						// realiza a compilação da fórmula.
						// caso retorne uma exceção, armazena e retorna para
						// o front
						// para que se possa verificar o erro
						pfm.testFormula(formulaValor);
					} catch (Exception e) {
						e.printStackTrace();
						// The key FormulaValor is added only when compiling fails, and its value
						// is the cleaned compiler message.
						resultado.addProperty("FormulaValor", trataSaidaFormula(e.getMessage()));
					}
				}
			}

			// INDICE is optional. A missing key and a JSON null are both skipped without any
			// error.
			if (formula.get("INDICE") != null && !formula.get("INDICE").isJsonNull()) {
				String iValor = formula.get("INDICE").getAsString();
				// tratamento de codepoint branco -> espaço.
				iValor = iValor.replaceAll("&gt;", ">").replaceAll("&GT;", ">").replaceAll("&lt;", "<")
						.replaceAll("&LT;", "<").replace('\u00A0', ' ');

				// The same blank test and the same compile-and-catch steps as FORMULA apply, but
				// any error goes under FormulaIndice.
				if (!iValor.replace("\n", "").trim().equals("")) {
					TestFormula formulaIndice = new TestFormula(iValor);
					try {
						pfm.testFormula(formulaIndice);
					} catch (Exception e) {
						e.printStackTrace();
						resultado.addProperty("FormulaIndice", trataSaidaFormula(e.getMessage()));
					}
				}
			}

			// The object that collected any compile messages is wrapped as the "resultado" payload
			// of a success answer.
			resultado = FolhaReturnObject.createSuccessReturnObject("resultado", resultado);
		} catch (Exception e) {
			// Other failures, such as a missing "formula" or an empty FORMULA, use the exception's
			// own message as the text of the error answer.
			resultado = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			e.printStackTrace();
			if (context != null)
				context.setRollbackOnly();
			return;
		} finally {
			// Only the JapeSession is closed here; the JDBC session opened above is not closed in
			// this method.
			ctx.setJsonResponse(resultado);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Exports benefits to an XLSX file and sends it as a Base64 string under "file64". By default
	 * every benefit is exported. When "ehMultiplaSelecao" is true and "REGISTROS" is not empty,
	 * only the CODBEN values listed there are exported. No JapeSession is opened here, only the
	 * JDBC session.
	 */
	public void exportaResultadosXls(ServiceContext ctx) throws Exception {
		JsonArray registros = new JsonArray();
		String referencia = null;
		JsonObject result = new JsonObject();

		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;

		boolean ehMultiplaSelecao = false;

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			registros = JsonUtils.getJsonArray(requestBody, "REGISTROS");
			ehMultiplaSelecao = JsonUtils.getBoolean(requestBody, "ehMultiplaSelecao");

			// The facade is used only to get the JDBC wrapper, whose session is closed in the
			// finally block.
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			// Every lookup below is a LEFT JOIN, so a benefit whose bank, nature, project, partner
			// or other reference is empty or missing is still exported, with null descriptions.
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT  ");
			sql.appendSql(" BEN.CODBEN , ");
			sql.appendSql(" BEN.DESCRICAO , ");
			sql.appendSql(" BEN.VLRPARTEEMPRESA, ");
			sql.appendSql(" BEN.VALIDAAFASTAMENTO, ");
			sql.appendSql(" BEN.DESCHRCARGA, ");
			sql.appendSql(" BEN.CODTBE, ");
			sql.appendSql(" TFP.DESCRICAO AS DESCRICAO_TBE, ");
			sql.appendSql(" BEN.CODEVENTO, ");
			sql.appendSql(" TFPE.DESCREVENTO, ");
			sql.appendSql(" BEN.CODEVENTOEMP, ");
			sql.appendSql(" TFPEVEMPRESA.DESCREVENTO as DESC_EVENTO, ");
			sql.appendSql(" BEN.CODBCO, ");
			sql.appendSql(" TSIBCO.NOMEBCO, ");
			sql.appendSql(" BEN.CODNAT, ");
			sql.appendSql(" TGFNAT.DESCRNAT, ");
			sql.appendSql(" BEN.CODCENCUSDIF, ");
			sql.appendSql(" TSICUS.DESCRCENCUS, ");
			sql.appendSql(" BEN.CODPROJ, ");
			sql.appendSql(" TCSPRJ.IDENTIFICACAO, ");
			sql.appendSql(" BEN.CODPARC, ");
			sql.appendSql(" TGFPAR.NOMEPARC, ");
			sql.appendSql(" BEN.CODEMP, ");
			sql.appendSql(" TSIEMP.RAZAOSOCIAL, ");
			sql.appendSql(" BEN.CODTIPTIT, ");
			sql.appendSql(" TGFTIT.DESCRTIPTIT, ");
			sql.appendSql(" BEN.CODCTABCOINT, ");
			sql.appendSql(" TSICTA.CODCTABCO, ");
			sql.appendSql(" BEN.CODCENCUS, ");
			sql.appendSql(" TSICUS2.DESCRCENCUS, ");
			sql.appendSql(" BEN.FORMULA ");
			sql.appendSql(" FROM TFPBEN BEN  ");
			sql.appendSql(" LEFT JOIN TFPTBE TFP ON TFP.CODTBE = BEN.CODTBE ");
			sql.appendSql(" LEFT JOIN TFPEVE TFPE ON TFPE.CODEVENTO = BEN.CODEVENTO ");
			sql.appendSql(" LEFT JOIN TFPEVE TFPEVEMPRESA ON TFPEVEMPRESA.CODEVENTO = BEN.CODEVENTOEMP ");
			sql.appendSql(" LEFT JOIN TSIBCO TSIBCO ON TSIBCO.CODBCO = BEN.CODBCO ");
			sql.appendSql(" LEFT JOIN TGFNAT TGFNAT ON TGFNAT.CODNAT = BEN.CODNAT ");
			sql.appendSql(" LEFT JOIN TSICUS TSICUS ON TSICUS.CODCENCUS = BEN.CODCENCUSDIF ");
			sql.appendSql(" LEFT JOIN TCSPRJ TCSPRJ ON TCSPRJ.CODPROJ = BEN.CODPROJ ");
			sql.appendSql(" LEFT JOIN TGFPAR TGFPAR ON TGFPAR.CODPARC = BEN.CODPARC ");
			sql.appendSql(" LEFT JOIN TSIEMP TSIEMP ON TSIEMP.CODEMP = BEN.CODEMP ");
			sql.appendSql(" LEFT JOIN TGFTIT TGFTIT ON TGFTIT.CODTIPTIT = BEN.CODTIPTIT ");
			sql.appendSql(" LEFT JOIN TSICTA TSICTA ON TSICTA.CODCTABCOINT = BEN.CODCTABCOINT ");
			sql.appendSql(" LEFT JOIN TSICUS TSICUS2 ON TSICUS2.CODCENCUS = BEN.CODCENCUS ");
			

			// This map gives each result column a Portuguese header, keyed by column label.
			// ExcelWriter receives it together with the result set.
			HashMap<String, String> columnDescription = new HashMap<>();
			columnDescription.put("CODBEN", "Código do Benefício");
			columnDescription.put("DESCRICAO", "Descrição do Benefício");
			columnDescription.put("VLRPARTEEMPRESA", "Valor Parte Empresa");
			columnDescription.put("VALIDAAFASTAMENTO", "Desconta Afastamento");
			columnDescription.put("DESCHRCARGA", "Desconsiderar dias com carga");
			columnDescription.put("CODTBE", "Código do tipo de Benefício");
			columnDescription.put("DESCRICAO_TBE", "Descrição do tipo de Benefício");
			columnDescription.put("CODEVENTO", "Código do evento Beneficiário");
			columnDescription.put("DESCREVENTO", "Descrição do evento Beneficiário");
			columnDescription.put("CODEVENTOEMP", "Código do evento Empresa");
			columnDescription.put("DESC_EVENTO", "Descrição do evento Empresa");
			columnDescription.put("CODBCO", "Código do Banco");
			columnDescription.put("NOMEBCO", "Descrição do Banco");
			columnDescription.put("CODNAT", "Código da Natureza");
			columnDescription.put("DESCRNAT", "Descrição da Natureza"); 
			columnDescription.put("CODCENCUSDIF", "Código do Centro de Resultado");
			columnDescription.put("DESCRCENCUS", "Descrição do Centro de Resultado");
			columnDescription.put("CODPROJ", "Código do Projeto");
			columnDescription.put("IDENTIFICACAO", "Descrição de Projeto");
			columnDescription.put("CODPARC", "Código de Parceiro Empresa");
			columnDescription.put("NOMEPARC", "Descrição de Parceiro Empresa");
			columnDescription.put("CODEMP", "Código de Empresa para Integração Financeira");
			columnDescription.put("RAZAOSOCIAL", "Descrição de Empresa para Integração Financeira");
			columnDescription.put("CODTIPTIT", "Código de Tipo de Titulo");
			columnDescription.put("DESCRTIPTIT", "Descrição de Tipo de Titulo");
			columnDescription.put("CODCTABCOINT", "Codigo Conta Bancaria");
			columnDescription.put("CODCTABCO", "Nome da Conta Bancaria");
			columnDescription.put("CODCENCUS", "Código do Centro de Resultado Diferença");
			columnDescription.put("DESCRCENCUS", "Descrição do Centro de Resultado Diferença");
			columnDescription.put("FORMULA", "Formula");
			
			
			// The iterator is created before the test, but it is used only in the multi-select
			// branch.
			Iterator<JsonElement> ite = registros.iterator();

            // Both conditions must hold for a filter to be added. A multi-select flag with an
            // empty REGISTROS array exports everything.
            if(ehMultiplaSelecao && registros.size() > 0) {
				String codBENs = retornaCODBENsSeparadosVirgula(ite);

                // The WHERE clause is added only when the joined list is not empty. For example,
                // REGISTROS [{CODBEN:3},{CODBEN:12}] adds "WHERE BEN.CODBEN IN (3,12)".
                if (!"".equals(codBENs)) {
                    sql.appendSql(" WHERE BEN.CODBEN IN (" + codBENs + ") ");
                }
            }
            
			// The query runs only after the optional WHERE clause has been appended, because
			// nothing can be added to the statement once it has run.
			res = sql.executeQuery();

			// ExcelWriter reads the open result set into a file, so the result set must stay open
			// until this call returns.
			File file = ExcelWriter.buildXLSXFile(res, "planilha", columnDescription);
			// The file is read whole into memory and then Base64-encoded into a single string for
			// the JSON answer.
			byte[] bytesArray = FileUtils.readFileToByteArray(file);
			String resultadoBase64 = Base64Impl.encode(bytesArray);

			result = FolhaReturnObject.createSuccessReturnObject("file64", resultadoBase64);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(
					"#Não foi possível# exportar a planilha de benefícios.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			// The answer is sent before the JDBC session, statement and result set are released.
			ctx.setJsonResponse(result);
			JdbcWrapper.closeSession(jdbc);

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
	 * Exports the employees linked to benefit CODBEN to an XLSX file and sends it as Base64 under
	 * "file64". With "ehMultiplaSelecao" set and a non-empty "REGISTROS", only the listed CODFUNC
	 * values are kept.
	 */
	public void exportaFuncionariosXls(ServiceContext ctx) throws Exception {
		JsonArray registros = new JsonArray();
		String referencia = null;
		JsonObject result = new JsonObject();

		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;

		boolean ehMultiplaSelecao = false;

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			registros = JsonUtils.getJsonArray(requestBody, "REGISTROS");
			// The benefit code is read as a string and bound as :CODBEN. Unlike the employee lists
			// above, this query has no filter on SITUACAO.
			String codBen = JsonUtils.getString(requestBody, "CODBEN");
			ehMultiplaSelecao = JsonUtils.getBoolean(requestBody, "ehMultiplaSelecao");

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			// The columns are selected in the order that the spreadsheet shows them, and each
			// column label has an entry in the header map below.
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT  ");
			sql.appendSql(" FUN.CODEMP AS CODEMP ");
			sql.appendSql(" ,(SELECT RAZAOSOCIAL FROM TSIEMP WHERE CODEMP = FUN.CODEMP) AS RAZAOSOCIAL ");
			sql.appendSql(" ,FUN.CODFUNC AS CODFUNC ");
			sql.appendSql(" ,FUN.NOMEFUNC AS NOMEFUNC ");
			sql.appendSql(" ,FUN.SEXO ");
			sql.appendSql(" ,FUN.CODCARGO  ");
			sql.appendSql(" ,(SELECT DESCRCARGO FROM TFPCAR WHERE CODCARGO = FUN.CODCARGO) AS CARGO ");
			sql.appendSql(" ,FUN.CODDEP ");
			sql.appendSql(" ,(SELECT DESCRDEP FROM TFPDEP WHERE CODDEP = FUN.CODDEP) AS DEPARTAMENTO ");
			sql.appendSql(" ,FUN.EMAIL ");
			sql.appendSql(" FROM TFPFUN FUN ");
			sql.appendSql(" JOIN TFPFBE FBE ON FUN.CODFUNC = FBE.CODFUNC AND FUN.CODEMP = FBE.CODEMP ");
			// The base query already has a WHERE clause, so the optional filter further down is
			// joined with AND.
			sql.appendSql(" WHERE FBE.CODBEN = :CODBEN ");
			sql.setNamedParameter("CODBEN", codBen);

			// Header labels for the ten exported columns, keyed by column label.
			HashMap<String, String> columnDescription = new HashMap<>();
			columnDescription.put("CODEMP", "Codigo Empresa");
			columnDescription.put("RAZAOSOCIAL", "Razão Social"); 
			columnDescription.put("CODFUNC", "Código do Funcionario");
			columnDescription.put("NOMEFUNC", "Nome Funcionario");
			columnDescription.put("SEXO", "Sexo");
			columnDescription.put("CODCARGO", "Código do Cargo");
			columnDescription.put("CARGO", "Descrição do Cargo");
			columnDescription.put("CODDEP", "Código do Departamento");
			columnDescription.put("DEPARTAMENTO", "Descrição Departamento");
			columnDescription.put("EMAIL", "Email");
			
			
			Iterator<JsonElement> ite = registros.iterator();

            // A flag without any records leaves the filter off, so every employee of the benefit
            // is exported.
            if(ehMultiplaSelecao && registros.size() > 0) {
				String codFUNCs = retornaCODFUNCsSeparadosVirgula(ite);

                if (!"".equals(codFUNCs)) {
                    // For example, REGISTROS [{CODFUNC:7},{CODFUNC:15}] adds "AND FUN.CODFUNC IN
                    // (7,15)". Each value was read as a BigDecimal before being written into the
                    // text.
                    sql.appendSql(" AND FUN.CODFUNC IN (" + codFUNCs + ") ");
                }
            }
            
			res = sql.executeQuery();

			File file = ExcelWriter.buildXLSXFile(res, "planilha", columnDescription);
			byte[] bytesArray = FileUtils.readFileToByteArray(file);
			String resultadoBase64 = Base64Impl.encode(bytesArray);

			result = FolhaReturnObject.createSuccessReturnObject("file64", resultadoBase64);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(
					"#Não foi possível# exportar a planilha de funcionarios.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(result);
			JdbcWrapper.closeSession(jdbc);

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
	 * Joins the CODBEN values of the remaining elements with commas, with no spaces. For example,
	 * [{CODBEN:3},{CODBEN:12}] gives "3,12". An iterator with nothing left gives an empty string.
	 */
	private String retornaCODBENsSeparadosVirgula(Iterator<JsonElement> ite){
		StringBuilder CODBENs = new StringBuilder();
		String retorno = "";
		boolean first = true;
		// This loop uses up the iterator it was given, so the caller cannot iterate over the same
		// elements again.
		while (ite.hasNext()) {
			JsonObject reg = ite.next().getAsJsonObject();
			// Every element must be a JSON object, because getAsJsonObject throws for any other
			// element type.
			BigDecimal CODBEN = JsonUtils.getBigDecimal(reg, "CODBEN");

			// The `first` flag puts a comma before every value except the first, so the string
			// never starts or ends with a comma.
			if (!first) {
				CODBENs.append(",");
			}
			CODBENs.append(CODBEN);
			first = false;
		}
		retorno = CODBENs.toString();
		return retorno; 
	}
	
	/**
	 * Same joining as retornaCODBENsSeparadosVirgula, but reading CODFUNC. For example,
	 * [{CODFUNC:7},{CODFUNC:15}] gives "7,15".
	 */
	private String retornaCODFUNCsSeparadosVirgula(Iterator<JsonElement> ite){
		StringBuilder CODFUNCs = new StringBuilder();
		String retorno = "";
		boolean first = true;
		while (ite.hasNext()) {
			JsonObject reg = ite.next().getAsJsonObject();
			// Each value goes through BigDecimal, so the text added to the SQL is a decimal number
			// rather than the raw JSON text.
			BigDecimal CODFUNC = JsonUtils.getBigDecimal(reg, "CODFUNC");

			if (!first) {
				CODFUNCs.append(",");
			}
			CODFUNCs.append(CODFUNC);
			first = false;
		}
		retorno = CODFUNCs.toString();
		return retorno;
	}

	/**
	 * Copies the benefit given by CODBEN under a new code, using the Beneficio domain class
	 * instead of the entity facade. The answer is always an empty object, so the new code is not
	 * returned. Failures are printed and rethrown instead of being turned into an error answer.
	 */
	public void duplicarBeneficio(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// The session is opened directly on the wrapper here, not through JdbcWrapperFolha as
			// in the other methods.
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal CODBEN = JsonUtils.getBigDecimal(requestBody, "CODBEN");

			Beneficio beneficio = Beneficio.findByPK(jdbc, CODBEN);
			// A benefit code with no row gives a registered error with code PES_E01647.
			if (beneficio == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01647",
						new Exception("Benefício não encontrado."));
			}

			// The new code comes from FolhaUtils.getNewId for TFPBEN and CODBEN; the two extra
			// arguments are passed as null.
			BigDecimal newCODBEN = FolhaUtils.getNewId(jdbc, "TFPBEN", "CODBEN", null, null);
			// Only the key of the loaded object changes. Every other field keeps the source
			// benefit's values for the save below.
			beneficio.setCODBEN(newCODBEN);
			// saveOrUpdate stores the object under its new CODBEN.
			beneficio.saveOrUpdate(jdbc);

		} catch (Exception e) {
			// The exception is printed and then rethrown as it is. The finally block still closes
			// both sessions and sets the empty answer.
			e.printStackTrace();
			throw e;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			// The answer is set last, after both sessions are closed, and it is the empty object
			// on both success and failure.
			ctx.setJsonResponse(result);
		}
	}

}
