/*
 * Manages the financial-integration configurations stored in TFPFIN: it lists, creates, edits,
 * deletes and fetches them, previews the next free code, and totals payroll values for a set of
 * selected employees. Each public method takes a ServiceContext, reads its JSON request body where
 * needed, opens a JapeSession plus a JDBC wrapper, runs native SQL or entity-facade calls, and
 * writes a JSON reply in its finally block. Because the reply is written in finally, the caller
 * gets a success object or an exception object on every path that reaches it. On failure the
 * inherited context, when present, is marked rollback-only. getGeraCodigo computes the next code
 * for both the creation method and the code preview.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.rateio.FinanceiroHelper;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SQLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.SessionBean;

/**
 * Declares no fields, so no state is shared between calls. Each service method opens and closes
 * its own session and statement objects, and reads only the request it is given. The only outside
 * state it touches is the context inherited from BaseSPBean, used in the catch blocks to request a
 * rollback.
 */
public class IntegracaoFinanceiraSPBean extends BaseSPBean implements SessionBean {

	/**
	 * Varre a lista de configurações de integração com o financeiro.
	 * 
	 * @param ServiceContext ctx.
	 */

	public void ListaConfiguracoesFinanceira(ServiceContext ctx) throws Exception {

		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		// Starts as an empty object rather than null, so the finally block always has something to
		// send, even if the session fails to open.
		JsonObject listaConfiguracoes = new JsonObject();

		try {

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonArray result = new JsonArray();
			JsonObject resultJson = null;

			sql = new NativeSql(jdbc);
			// Reads every configuration row with no filter. Each row becomes one JSON object with
			// the ten columns copied by name. A NULL column becomes a JSON null, because Gson's
			// addProperty stores null values that way.
			sql.appendSql("SELECT * FROM TFPFIN");
			res = sql.executeQuery();

			while (res.next()) {

				resultJson = new JsonObject();

				resultJson.addProperty("CODTFPFIN", res.getBigDecimal("CODTFPFIN"));
				resultJson.addProperty("HISTORICO", res.getString("HISTORICO"));
				resultJson.addProperty("CODNAT", res.getBigDecimal("CODNAT"));
				resultJson.addProperty("CODPROJ", res.getBigDecimal("CODPROJ"));
				resultJson.addProperty("CODTIPOPER", res.getBigDecimal("CODTIPOPER"));
				resultJson.addProperty("CODTIPTIT", res.getBigDecimal("CODTIPTIT"));
				resultJson.addProperty("CODCTABCOINT", res.getBigDecimal("CODCTABCOINT"));
				resultJson.addProperty("TIPOMARCCH", res.getString("TIPOMARCCH"));
				resultJson.addProperty("CODCENCUS", res.getBigDecimal("CODCENCUS"));
				resultJson.addProperty("CODPARC", res.getBigDecimal("CODPARC"));

				result.add(resultJson);

			}

			// The rows are returned under the key "listaConfiguracoes". An empty table still gives
			// a success reply, holding an empty array.
			listaConfiguracoes = FolhaReturnObject.createSuccessReturnObject("listaConfiguracoes", result);

		} catch (Exception e) {
			listaConfiguracoes = FolhaReturnObject.createExceptionReturnObject(
					"#Não foi possível# carregar a lista de configurações financeiras. Verifique se as configurações financeiras #já foram cadastradas.#",
					e);
			if (context != null) {
				context.setRollbackOnly();
			}
			// This return does not skip the finally block, which still sends the exception object
			// built above.
			return;
		} finally {
			// The reply is set before the session and the SQL resources are released, so a later
			// failure while closing does not stop a reply from being set.
			ctx.setJsonResponse(listaConfiguracoes);
			JapeSession.close(hnd);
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
	 * Adiciona uma nova configuração de integração com o financeiro.
	 * 
	 * @param ServiceContext ctx.
	 */

	public void adicionaConfiguracaoFinanceira(ServiceContext ctx) throws Exception {
		JsonObject resultJson = new JsonObject();
		DynamicVO registroTFPFIN;
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			// The fields are read from a nested "integracao" object and not from the top level of
			// the body.
			JsonObject requestBody = ctx.getJsonRequestBody();

			// The cast needs "integracao" to be a JSON object. Any other JSON type throws here and
			// is reported through the catch block.
			JsonObject integracao = (JsonObject) JsonUtils.getJsonElement(requestBody, "integracao");
			BigDecimal CODTFPFIN = JsonUtils.getBigDecimal(integracao, "CODTFPFIN");
			String HISTORICO = JsonUtils.getString(integracao, "HISTORICO");

			BigDecimal CODNAT = JsonUtils.getBigDecimal(integracao, "CODNAT");

			BigDecimal CODPROJ = JsonUtils.getBigDecimal(integracao, "CODPROJ");
			BigDecimal CODTIPOPER = JsonUtils.getBigDecimal(integracao, "CODTIPOPER");
			BigDecimal CODTIPTIT = JsonUtils.getBigDecimal(integracao, "CODTIPTIT");
			BigDecimal CODCTABCOINT = JsonUtils.getBigDecimal(integracao, "CODCTABCOINT");
			String TIPOMARCCH = JsonUtils.getString(integracao, "TIPOMARCCH");
			BigDecimal CODCENCUS = JsonUtils.getBigDecimal(integracao, "CODCENCUS");
			BigDecimal CODPARC = JsonUtils.getBigDecimal(integracao, "CODPARC");

			// A code sent by the client is used as given. Otherwise the next code is derived from
			// the table: a highest code of 7 gives 8, and an empty table gives 1.
			if (CODTFPFIN == null) {
				CODTFPFIN = getGeraCodigo();

			}

			if (CODTFPFIN != null) {

				// Starts from the entity's default value object and then sets all ten fields, so a
				// field missing from the request is stored as whatever JsonUtils returned for it.
				registroTFPFIN = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("IntegracaoFinanceiro");
				registroTFPFIN.setProperty("CODTFPFIN", CODTFPFIN);
				registroTFPFIN.setProperty("CODPROJ", CODPROJ);
				registroTFPFIN.setProperty("CODTIPOPER", CODTIPOPER);
				registroTFPFIN.setProperty("CODNAT", CODNAT);
				registroTFPFIN.setProperty("CODTIPTIT", CODTIPTIT);
				registroTFPFIN.setProperty("CODCTABCOINT", CODCTABCOINT);
				registroTFPFIN.setProperty("HISTORICO", HISTORICO);
				registroTFPFIN.setProperty("TIPOMARCCH", TIPOMARCCH);
				registroTFPFIN.setProperty("CODCENCUS", CODCENCUS);
				registroTFPFIN.setProperty("CODPARC", CODPARC);

				dwfEntityFacade.createEntity("IntegracaoFinanceiro", (EntityVO) registroTFPFIN);
				resultJson = FolhaReturnObject.createSuccessReturnObject("Result", "SUCCESS");
				// The stored code is added to the success reply so the caller learns the generated
				// code when it sent none.
				resultJson.addProperty("CODTFPFIN", CODTFPFIN);
			} else {
				resultJson = FolhaReturnObject.createSuccessReturnObject("Result", "CODTFPFIN nulos ");
			}

		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# cadastrar configuração financeira.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(resultJson);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Carrega os totais de uma determinada movimentação de pagamento também é
	 * usada para executa tela de visualização de configuracões e confirmação de
	 * integração com o Financeiro.
	 * 
	 * @param ServiceContext ctx.
	 */

	public void getTotaisInfoFunc(ServiceContext ctx) throws Exception {
		JsonObject resultJson = new JsonObject();
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		NativeSql sql = null;
		ResultSet res = null;
		try {
			hnd = JapeSession.open();
			// Takes its connection from DBUtils instead of the entity facade. The matching
			// DBUtils.closeConnections in finally releases the result set, the statement, the
			// connection and the session together.
			jdbc = DBUtils.openConnection();
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			Timestamp dataRef = JsonUtils.getTimestamp(requestBody, "dataRef");
			String tipFolha = JsonUtils.getString(requestBody, "tipFolha");
			boolean adiantaMov = JsonUtils.getBoolean(requestBody, "adiantaMov");
			// A value of -1 turns off the SEQUENCIA filter in the advance subquery. On the branch
			// without tipFolha, the value is passed unchanged to FinanceiroHelper.
			int sequenciaMov = JsonUtils.getInt(requestBody, "seqMov");

			JsonArray funcionariosSelecionados = JsonUtils.getJsonElement(requestBody, "funcionariosSelecionados").getAsJsonArray();

			if (tipFolha != null) {
				sql = new NativeSql(jdbc);

				sql.appendSql("SELECT ");
				sql.appendSql("SUM(SALBASE) AS SALBASE, ");
				sql.appendSql("SUM(SALBRUTO) AS SALBRUTO, ");
				// Chooses where the net total comes from. A regular run sums the stored SALLIQ
				// column. An advance run replaces it with a sum of movement values taken from
				// TFPMOV.
				if (!adiantaMov) {
					sql.appendSql("SUM(SALLIQ) AS SALLIQ ");
				} else {
					// Correlated subquery: for each base row it sums VLRMOV for the same company,
					// employee and reference. It keeps only the event codes held in the
					// FPADSALARIAL parameter, which is inserted as raw text, so that parameter
					// must read as a valid SQL IN list.
					sql.appendSql("SUM((SELECT SUM(VLRMOV) AS VLR FROM TFPMOV ");
					sql.appendSql("WHERE CODEMP=BAS.CODEMP AND CODFUNC=BAS.CODFUNC AND REFERENCIA=BAS.REFERENCIA ");
					sql.appendSql("AND CODEVENTO IN (");
					sql.appendSql(String.valueOf(FolhaUtils.getParameterByKey("FPADSALARIAL")));
					sql.appendSql(")");
					if (sequenciaMov != -1) {
						sql.appendSql(" AND SEQUENCIA = :SEQUENCIA");
						sql.setNamedParameter("SEQUENCIA", sequenciaMov);
					}
					sql.appendSql(")) AS SALLIQ ");
				}
				// Table choice by folha type. A tipFolha of "M", "I", "T" or any other substring
				// of "MIT" reads TFPBSU. Any other value reads TFPBAS.
				if ("MIT".contains(tipFolha)) {
					sql.appendSql("FROM TFPBSU BAS ");
				} else {
					sql.appendSql("FROM TFPBAS BAS ");
				}
				// The statement ends with AND, so the IN clause appended below completes the WHERE
				// condition.
				sql.appendSql("WHERE CODEMP = :CODEMP AND REFERENCIA = :REFERENCIA AND TIPFOLHA = :TIPFOLHA AND ");

				JsonObject object = null;
				List<String> funcsArray = new ArrayList<>();
				// Every selected entry must hold a numeric CODFUNC. toPlainString keeps codes out
				// of scientific notation, so 1E+3 is written as "1000".
				for (int i = 0; i < funcionariosSelecionados.size(); i++) {
					object = funcionariosSelecionados.get(i).getAsJsonObject();
					funcsArray.add(object.get("CODFUNC").getAsBigDecimal().toPlainString());
				}
				sql.appendSql(SQLUtils.buildINClauseByValues("CODFUNC", funcsArray));

				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("REFERENCIA", dataRef);
				// The TFPBSU variants are all queried with TIPFOLHA 'N'. Any other type is bound
				// as sent.
				sql.setNamedParameter("TIPFOLHA", "MIT".contains(tipFolha) ? "N" : tipFolha);

				res = sql.executeQuery();

				// An aggregate without GROUP BY returns one row even when nothing matches. In that
				// case only SALLIQ is turned into zero, while SALBASE and PROVENTOS can reach the
				// reply as JSON nulls.
				if (res.next()) {
					BigDecimal salLiq = res.getBigDecimal("SALLIQ");
					if (salLiq == null)
						salLiq = BigDecimal.ZERO;

					resultJson = FolhaReturnObject.createSuccessReturnObject();
					resultJson.addProperty("SALBASE", res.getBigDecimal("SALBASE"));
					resultJson.addProperty("PROVENTOS", res.getBigDecimal("SALBRUTO"));
					resultJson.addProperty("SALLIQ", salLiq);
				}
			} else {
				// Without tipFolha, the net value is the per-employee advance value summed in
				// BigDecimal. The other totals are reported as zero, and an extra DESCONTOS field is
				// included only on this branch.
				BigDecimal salLiq = BigDecimal.ZERO;

				FinanceiroHelper helper = new FinanceiroHelper();

				for (int i = 0; i < funcionariosSelecionados.size(); i++) {
					JsonObject jo = funcionariosSelecionados.get(i).getAsJsonObject();
					// One helper call per selected employee, all on the same connection. The
					// results are added together, so for example advances of 100.50 and 200 give a
					// SALLIQ of 300.50.
					salLiq = salLiq.add(helper.getValorAdiantaMovimentoBig(jdbc, codEmp, JsonUtils.getBigDecimal(jo, "CODFUNC"), dataRef, sequenciaMov));
				}

				resultJson = FolhaReturnObject.createSuccessReturnObject();
				resultJson.addProperty("SALBASE", 0);
				resultJson.addProperty("PROVENTOS", 0);
				resultJson.addProperty("DESCONTOS", 0);
				resultJson.addProperty("SALLIQ", salLiq);
			}
		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject(
					"#Não foi possível# carregar a tela de visualização de configuração e confirmação de integração financeira.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(resultJson);
			DBUtils.closeConnections(res, sql, jdbc, hnd);
		}
	}

	/**
	 * Returns the next code without inserting anything, so the value is only a preview. Repeated
	 * calls return the same number until a row is actually added.
	 */
	public void geraCodIntegracaoAdicao(ServiceContext ctx) throws Exception {

		JsonObject resultJson = new JsonObject();

		try {

			BigDecimal CODTFPFIN = getGeraCodigo();

			if (CODTFPFIN != null) {

				resultJson = FolhaReturnObject.createSuccessReturnObject();
				resultJson.addProperty("CODTFPFIN", CODTFPFIN);
			} else {
				resultJson = FolhaReturnObject.createExceptionReturnObject("Erro ao gerar código para integração financeira.");
			}
		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# gerar o código para nova configuração.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(resultJson);
		}

	}

	/**
	 * Reads MAX(CODTFPFIN) over the whole table, with null as the third argument, treats a missing
	 * maximum as zero, and adds one. With codes 1, 2 and 5 stored, the result is 6.
	 */
	private BigDecimal getGeraCodigo() throws Exception {
		BigDecimal codigo = NativeSql.getBigDecimal("MAX(CODTFPFIN)", "TFPFIN", null);
		codigo = BigDecimalUtil.getValueOrZero(codigo).add(BigDecimal.ONE);

		return codigo;
	}

	/**
	 * Deleta uma configuração de integração com o financeiro.
	 * 
	 * @param ServiceContext ctx.
	 */

	public void deletaIntegracao(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		JsonObject resultJson = null;

		try {

			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			// The key is read from the top level of the request body, unlike the creation method,
			// which reads a nested object.
			BigDecimal CODTFPFIN = JsonUtils.getBigDecimal(requestBody, "CODTFPFIN");

			resultJson = new JsonObject();
			if (CODTFPFIN != null) {
				sql = new NativeSql(jdbc);
				// Deletes by primary key and ignores the row count, so a code that matches no row
				// still produces the success message.
				sql.appendSql("DELETE FROM TFPFIN WHERE CODTFPFIN =:CODTFPFIN");
				sql.setNamedParameter("CODTFPFIN", CODTFPFIN);
				sql.executeUpdate();
				resultJson = FolhaReturnObject.createSuccessReturnObject();
				resultJson.addProperty("success", "Configuração de Integração excluída com sucesso!");
			} else {
				resultJson = FolhaReturnObject.createExceptionReturnObject("CODTFPFIN indefinido");
			}
		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# excluir a configuração financeira.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(resultJson);
			JapeSession.close(hnd);
		}

	}

	/**
	 * Edits one existing configuration. It loads the stored record by the top-level CODTFPFIN,
	 * overwrites only the fields present in the nested "listaConfiguracaoIntegracao" object, and
	 * writes the record back through the persistent entity.
	 */
	public void gravaConfiguracoesFinaceiraEditada(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = null;

		try {

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();

			result = new JsonObject();

			// If the body lacks this object, campoConfig is null and the first field check below
			// throws. That failure is reported through the catch block.
			JsonObject campoConfig = requestBody.getAsJsonObject("listaConfiguracaoIntegracao");

			BigDecimal CODTFPFIN = JsonUtils.getBigDecimal(requestBody, "CODTFPFIN");

			// The entity and a value-object copy are both looked up by the same key. Only the copy
			// is edited, and it becomes visible to the record only when it is handed back to the
			// entity below.
			PersistentLocalEntity configEntity = dwfFacade.findEntityByPrimaryKey("IntegracaoFinanceiro", CODTFPFIN);
			DynamicVO configVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("IntegracaoFinanceiro", CODTFPFIN);

			// Each field follows the same three-way rule. An absent key leaves the stored value
			// unchanged. A JSON null clears it. Any other value is converted, so {"CODNAT": 12}
			// sets 12 and {"CODNAT": null} stores null.
			if (null != campoConfig.get("CODTFPFIN")) {
				if (!campoConfig.get("CODTFPFIN").isJsonNull()) {
					// A CODTFPFIN inside the nested object is copied into the value object like
					// any other field, independently of the top-level key used for the lookup.
					configVo.setProperty("CODTFPFIN", campoConfig.getAsJsonPrimitive("CODTFPFIN").getAsBigDecimal());
				} else {
					configVo.setProperty("CODTFPFIN", null);
				}
			}
			if (null != campoConfig.get("HISTORICO")) {
				if (!campoConfig.get("HISTORICO").isJsonNull()) {
					configVo.setProperty("HISTORICO", campoConfig.getAsJsonPrimitive("HISTORICO").getAsString());
				} else {
					configVo.setProperty("HISTORICO", null);
				}
			}
			if (null != campoConfig.get("CODNAT")) {
				if (!campoConfig.get("CODNAT").isJsonNull()) {
					configVo.setProperty("CODNAT", campoConfig.getAsJsonPrimitive("CODNAT").getAsBigDecimal());
				} else {
					configVo.setProperty("CODNAT", null);
				}
			}
			if (null != campoConfig.get("CODPROJ")) {
				if (!campoConfig.get("CODPROJ").isJsonNull()) {
					configVo.setProperty("CODPROJ", campoConfig.getAsJsonPrimitive("CODPROJ").getAsBigDecimal());
				} else {
					configVo.setProperty("CODPROJ", null);
				}
			}
			if (null != campoConfig.get("CODTIPOPER")) {
				if (!campoConfig.get("CODTIPOPER").isJsonNull()) {
					configVo.setProperty("CODTIPOPER", campoConfig.getAsJsonPrimitive("CODTIPOPER").getAsBigDecimal());
				} else {
					configVo.setProperty("CODTIPOPER", null);
				}
			}
			if (null != campoConfig.get("CODTIPTIT")) {
				if (!campoConfig.get("CODTIPTIT").isJsonNull()) {
					configVo.setProperty("CODTIPTIT", campoConfig.getAsJsonPrimitive("CODTIPTIT").getAsBigDecimal());
				} else {
					configVo.setProperty("CODTIPTIT", null);
				}
			}
			if (null != campoConfig.get("CODCTABCOINT")) {
				if (!campoConfig.get("CODCTABCOINT").isJsonNull()) {
					configVo.setProperty("CODCTABCOINT", campoConfig.getAsJsonPrimitive("CODCTABCOINT").getAsBigDecimal());
				} else {
					configVo.setProperty("CODCTABCOINT", null);
				}
			}
			if (null != campoConfig.get("TIPOMARCCH")) {
				if (!campoConfig.get("TIPOMARCCH").isJsonNull()) {
					configVo.setProperty("TIPOMARCCH", campoConfig.getAsJsonPrimitive("TIPOMARCCH").getAsString());
				} else {
					configVo.setProperty("TIPOMARCCH", null);
				}
			}
			if (null != campoConfig.get("CODCENCUS")) {
				if (!campoConfig.get("CODCENCUS").isJsonNull()) {
					configVo.setProperty("CODCENCUS", campoConfig.getAsJsonPrimitive("CODCENCUS").getAsBigDecimal());
				} else {
					configVo.setProperty("CODCENCUS", null);
				}
			}
			if (null != campoConfig.get("CODPARC")) {
				if (!campoConfig.get("CODPARC").isJsonNull()) {
					configVo.setProperty("CODPARC", campoConfig.getAsJsonPrimitive("CODPARC").getAsBigDecimal());
				} else {
					configVo.setProperty("CODPARC", null);
				}
			}

			// Writes the edited value object back through the entity loaded above. Without this
			// call, none of the changes made to the copy would reach the record.
			configEntity.setValueObject((EntityVO) configVo);

			result = FolhaReturnObject.createSuccessReturnObject();

		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# salvar as alterações na configuração de integração.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}

	}

	/**
	 * Carrega as configurações de integração do financeiro.
	 * 
	 * @param ServiceContext ctx.
	 */

	public void getConfiguracoesIntegracao(ServiceContext ctx) throws Exception {

		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject integracao = new JsonObject();
		NativeSql sql = null;
		ResultSet res = null;

		try {

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonArray result = new JsonArray();
			JsonObject resultJson = null;

			sql = new NativeSql(jdbc);
			// Only the code and the history text go into the reply. Each row becomes a pair with
			// "data" holding the code and "value" the text, under the key "CONFIG".
			sql.appendSql("SELECT CODTFPFIN, HISTORICO, CODNAT FROM TFPFIN");
			res = sql.executeQuery();

			while (res.next()) {

				resultJson = new JsonObject();

				resultJson.addProperty("data", res.getBigDecimal("CODTFPFIN"));
				resultJson.addProperty("value", res.getString("HISTORICO"));

				result.add(resultJson);

			}
			integracao = FolhaReturnObject.createSuccessReturnObject("CONFIG", result);

		} catch (Exception e) {
			integracao = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as configurações de integração financeira.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {

			ctx.setJsonResponse(integracao);
			JapeSession.close(hnd);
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
	 * Fetches the accounting defaults of one configuration, plus the bank code of its linked
	 * internal account, for the code sent as "codCfgIntFin".
	 */
	public void getConfigSel(ServiceContext ctx) throws Exception {

		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		JsonObject resultJson = null;
		ResultSet res = null;

		try {

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			// When this key is absent, no query runs and resultJson stays null, so the reply set
			// in finally is null rather than a success or exception object.
			BigDecimal CODTFPFIN = JsonUtils.getBigDecimal(requestBody, "codCfgIntFin");

			JsonObject result = null;

			if (CODTFPFIN != null) {
				sql = new NativeSql(jdbc);

				sql.appendSql(
						"SELECT F.CODNAT,F.CODCENCUS,F.CODPARC,F.CODTIPOPER,F.CODTIPTIT,F.CODPROJ,F.CODCTABCOINT,C.CODBCO FROM TFPFIN F ");
				// LEFT JOIN keeps the configuration even when its CODCTABCOINT matches no account
				// row. In that case codBco comes back null.
				sql.appendSql("LEFT JOIN TSICTA C ");
				sql.appendSql("ON C.CODCTABCOINT = F.CODCTABCOINT ");
				sql.appendSql("WHERE CODTFPFIN = :CODTFPFIN ");

				sql.setNamedParameter("CODTFPFIN", CODTFPFIN);

				res = sql.executeQuery();

				if (res.next()) {

					result = new JsonObject();

					result.addProperty("codNat", res.getBigDecimal("CODNAT"));
					result.addProperty("codCenCus", res.getBigDecimal("CODCENCUS"));
					result.addProperty("codParc", res.getBigDecimal("CODPARC"));
					result.addProperty("codTipoPer", res.getBigDecimal("CODTIPOPER"));
					result.addProperty("codTipTit", res.getBigDecimal("CODTIPTIT"));
					result.addProperty("codProj", res.getBigDecimal("CODPROJ"));
					result.addProperty("codCtaBcoInt", res.getBigDecimal("CODCTABCOINT"));
					result.addProperty("codBco", res.getBigDecimal("CODBCO"));

				}
				// When no configuration matches, result is still null and is wrapped as the
				// cfgIntFin value of an otherwise successful reply.
				resultJson = FolhaReturnObject.createSuccessReturnObject("cfgIntFin", result);
			}

		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as configurações de integração financeira.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			// Sent for every outcome: the success wrapper, the exception object from the catch, or
			// null when no code was given.
			ctx.setJsonResponse(resultJson);
			JapeSession.close(hnd);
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

}
