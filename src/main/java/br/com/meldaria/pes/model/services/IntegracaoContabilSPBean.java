/*
 * Serves JSON requests that read and maintain accounting configuration rows in TFPCTB and their
 * per-department exception rows in TFPCTF, along with lookups in TFPFIS, TFPGCB, TCBPLA, TCBHIS,
 * TFPDEP and TSIPAR. A typical public method opens a JapeSession and a JdbcWrapper from the DWF
 * facade, reads its parameters from the JSON request body and runs native SQL. Its finally block
 * then writes a response object built by FolhaReturnObject and closes the session. On failure most
 * public methods mark the EJB context rollback-only and answer with an exception object instead of
 * throwing. Private helpers work on the caller's wrapper or on statements the caller has already
 * prepared.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.domain.ContasContabeis;
import br.com.meldaria.pes.model.folha.domain.Eventos;
import br.com.meldaria.pes.model.folha.domain.GrupoContabilizacao;
import br.com.meldaria.pes.model.folha.domain.RegistroFiscal;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.ejb.SessionBean;

/**
 * Inherits the context field from BaseSPBean; the catch blocks call setRollbackOnly on it only
 * when it is set, so the methods also run where no session context was injected.
 */
public class IntegracaoContabilSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	/**
	 * Obtem a lista de registros fiscais.
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	public void getRegistrosFiscais(ServiceContext ctx) throws Exception {
		// Declared outside the try so the finally block can release whatever was actually opened;
		// each one stays null if the step that creates it never ran.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject listaRegistros = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// The Folha-specific session is opened on the wrapper before any NativeSql is built on
			// it, the same order every service method here follows.
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			// CODEMP is optional: an absent key or a JSON null leaves codEmp null, and then every
			// fiscal record in TFPFIS is listed.
			BigDecimal codEmp = null;
			if (requestBody.has("CODEMP") && !requestBody.get("CODEMP").isJsonNull()) {
				codEmp = requestBody.get("CODEMP").getAsBigDecimal();
			}

			JsonArray result = new JsonArray();
			sql = new NativeSql(jdbc);
			// The CODEMP column is the lowest company code linked to each fiscal record through
			// TFPEMP, or null when no company uses that record.
			sql.appendSql("SELECT FIS.CODREGFIS, FIS.DESCRICAO, (SELECT MIN(CODEMP) FROM TFPEMP WHERE CODREGFIS = FIS.CODREGFIS) AS CODEMP FROM TFPFIS FIS");
			if (codEmp != null) {
				// With a company given, the join narrows the list to that company's fiscal record.
				// For example, CODEMP 3 whose TFPEMP row points to record 2 yields one row for
				// record 2, and its CODEMP column still holds the minimum company of record 2,
				// which may be 1 rather than 3.
				sql.appendSql(" INNER JOIN TFPEMP EMP ON EMP.CODREGFIS = FIS.CODREGFIS WHERE EMP.CODEMP = :CODEMP");
			}
			// The parameter is bound under the same condition that appended the :CODEMP
			// placeholder, so the SQL text and its parameters stay in step.
			if (codEmp != null) {
				sql.setNamedParameter("CODEMP", codEmp);
			}
			res = sql.executeQuery();

			while (res.next()) {
				JsonObject resultJson = new JsonObject();
				resultJson.addProperty("CODREGFIS", res.getBigDecimal("CODREGFIS"));
				resultJson.addProperty("DESCRICAO", res.getString("DESCRICAO"));
				resultJson.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
				result.add(resultJson);
			}

			// The rows go under the key listaRegistros; a query with no rows gives an empty array,
			// not an error.
			listaRegistros = FolhaReturnObject.createSuccessReturnObject("listaRegistros", result);
		} catch (Exception e) {
			listaRegistros = FolhaReturnObject.createExceptionReturnObject("#N\u00c3\u00a3o foi poss\u00c3\u00advel# carregar os registros fiscais.", e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			// Setting the response in finally means the client receives either the success object
			// or the exception object built in the catch block.
			ctx.setJsonResponse(listaRegistros);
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
	 * Lists every contabilization group in TFPGCB as code and description pairs under listaGrupos,
	 * with no filter and no ordering.
	 */
	public void getGruposDeContabilizacao(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject listaGrupos = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonArray result = new JsonArray();
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODGRUPOCTBZ, DESCRGRUPOCTBZ FROM TFPGCB");
			res = sql.executeQuery();

			while (res.next()) {
				JsonObject resultJson = new JsonObject();
				resultJson.addProperty("CODGRUPOCTBZ", res.getBigDecimal("CODGRUPOCTBZ"));
				resultJson.addProperty("DESCRGRUPOCTBZ", res.getString("DESCRGRUPOCTBZ"));
				result.add(resultJson);
			}

			listaGrupos = FolhaReturnObject.createSuccessReturnObject("listaGrupos", result);
		} catch (Exception e) {
			listaGrupos = FolhaReturnObject.createExceptionReturnObject("#N\u00c3\u00a3o foi poss\u00c3\u00advel# carregar os grupos de contabiliza\u00c3\u00a7\u00c3\u00a3o.", e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(listaGrupos);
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
	 * Obtem as configuracoes contabeis basicas identificando o eventro de acordo com o registro fiscal selecionado e o tipo de grupo.
	 */
	public void getConfiguracoesContabeis(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		FolhaSqlProvider sqlProvider = null;
		ResultSet res = null;
		JsonObject configuracoesContabeis = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonArray result = new JsonArray();

			JsonObject requestBody = ctx.getJsonRequestBody();
			// Both codes are read as strings and bound as text to the named parameters in the
			// WHERE clause below.
			String CODREGFIS = JsonUtils.getString(requestBody, "CODREGFIS");
			String CODGRUPOCTBZ = JsonUtils.getString(requestBody, "CODGRUPOCTBZ");
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			// The builder takes the client's jsonInfo, is told to use the statement as a
			// sub-select and whether the database is Oracle. The NativeSql that actually runs
			// comes from this provider, not straight from the text built below.
			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
					.setJsonInfo(jsonInfo)
					.useAsSubSelect()
					.setOracle(jdbc.isOracle())
					.build();

			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("SELECT ");
			stringBuilder.append("CODREGFIS, ");
			stringBuilder.append("CODGRUPOCTBZ, ");
			stringBuilder.append("CTB.CODEVENTO, ");
			stringBuilder.append("CTB.TIPCONTABIL, ");
			stringBuilder.append("CTB.SEQUENCIA, ");
			stringBuilder.append("CTB.CONTACREDITO, ");
			stringBuilder.append("CTB.HISTORICOCREDITO, ");
			stringBuilder.append("CTB.CONTADEBITO, ");
			stringBuilder.append("CTB.HISTORICODEBITO, ");
			stringBuilder.append("CTB.FORMULAID, ");
			stringBuilder.append("EVE.DESCREVENTO ");
			stringBuilder.append("FROM TFPCTB CTB ");
			// The inner join drops configuration rows whose event has no TFPEVE row, because
			// DESCREVENTO comes from that table.
			stringBuilder.append("INNER JOIN TFPEVE EVE ON CTB.CODEVENTO = EVE.CODEVENTO ");
			stringBuilder.append("WHERE CTB.CODREGFIS = :CODREGFIS AND CTB.CODGRUPOCTBZ = :CODGRUPOCTBZ");

			sqlProvider.setSqlStatement(stringBuilder.toString());
			sqlProvider.setNamedParameter("CODREGFIS", CODREGFIS);
			sqlProvider.setNamedParameter("CODGRUPOCTBZ", CODGRUPOCTBZ);
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();

			while (res.next()) {
				JsonObject resultJson = new JsonObject();
				resultJson.addProperty("CODREGFIS", res.getBigDecimal("CODREGFIS"));
				resultJson.addProperty("CODGRUPOCTBZ", res.getBigDecimal("CODGRUPOCTBZ"));
				resultJson.addProperty("CODEVENTO", res.getBigDecimal("CODEVENTO"));
				resultJson.addProperty("TIPCONTABIL", res.getString("TIPCONTABIL"));
				resultJson.addProperty("SEQUENCIA", res.getBigDecimal("SEQUENCIA"));
				resultJson.addProperty("DESCREVENTO", res.getString("DESCREVENTO"));
				resultJson.addProperty("CONTACREDITO", res.getString("CONTACREDITO"));
				resultJson.addProperty("HISTORICOCREDITO", res.getString("HISTORICOCREDITO"));
				resultJson.addProperty("CONTADEBITO", res.getString("CONTADEBITO"));
				resultJson.addProperty("HISTORICODEBITO", res.getString("HISTORICODEBITO"));
				resultJson.addProperty("FORMULAID", res.getString("FORMULAID"));

				result.add(resultJson);
			}

			// This overload also receives the provider, so the success object is built with the
			// same provider that produced the query.
			configuracoesContabeis = FolhaReturnObject.createSuccessReturnObject("configuracoesContabeis", result, sqlProvider);
		} catch (Exception e) {
			configuracoesContabeis = FolhaReturnObject.createExceptionReturnObject("#N\u00c3\u00a3o foi poss\u00c3\u00advel# carregar as configura\u00c3\u00a7\u00c3\u00b5es cont\u00c3\u00a1beis.", e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(configuracoesContabeis);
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
	 * Lists the fiscal records that own at least one TFPCTB configuration, leaving out the record
	 * named in the request.
	 */
	public void getRegistrosFiscaisQuePossuemConfiguracaoContabil(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject listaRegistros = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonArray result = new JsonArray();
			String CODREGFIS = JsonUtils.getString(ctx.getJsonRequestBody(), "CODREGFIS");

			sql = new NativeSql(jdbc);
			// The correlated COUNT keeps a record only when it has configuration rows. For
			// example, if records 1, 2 and 5 have rows and the request sends CODREGFIS 2, the
			// answer holds records 1 and 5.
			sql.appendSql(
					"SELECT FIS.CODREGFIS, FIS.DESCRICAO FROM TFPFIS FIS WHERE (SELECT COUNT(*) FROM TFPCTB CTB WHERE CTB.CODREGFIS = FIS.CODREGFIS) > 0 AND FIS.CODREGFIS <> :CODREGFIS");

			sql.setNamedParameter("CODREGFIS", CODREGFIS);
			res = sql.executeQuery();
			while (res.next()) {
				JsonObject resultJson = new JsonObject();
				resultJson.addProperty("CODREGFIS", res.getBigDecimal("CODREGFIS"));
				resultJson.addProperty("DESCRICAO", res.getString("DESCRICAO"));

				result.add(resultJson);
			}

			listaRegistros = FolhaReturnObject.createSuccessReturnObject("listaRegistros", result);
		} catch (Exception e) {
			listaRegistros = FolhaReturnObject.createExceptionReturnObject("#N\u00c3\u00a3o foi poss\u00c3\u00advel# carregar os registros fiscais.", e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(listaRegistros);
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
	 * Obtem as todas as configuracoes contabeis basicas de acordo com o registro fiscal recebido e removendo as configuracoe que ja estao cadastradas para o registro fiscal selecionado.
	 */
	public void getAllConfiguracoesContabeis(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		FolhaSqlProvider sqlProvider = null;
		ResultSet res = null;
		JsonObject configuracoesContabeis = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonArray result = new JsonArray();

			JsonObject requestBody = ctx.getJsonRequestBody();
			String CODREGFIS = JsonUtils.getString(requestBody, "CODREGFIS");
			// CODREGFIS is the record whose configurations are listed; CODREGFISSELECIONADO is the
			// record whose already-configured events are filtered out.
			String CODREGFISSELECIONADO = JsonUtils.getString(requestBody, "CODREGFISSELECIONADO");
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
					.setJsonInfo(jsonInfo)
					.useAsSubSelect()
					.setOracle(jdbc.isOracle())
					.build();

			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("SELECT ");
			stringBuilder.append("CTB.CODEVENTO, ");
			stringBuilder.append("CTB.TIPCONTABIL, ");
			stringBuilder.append("CTB.SEQUENCIA, ");
			stringBuilder.append("CTB.CODGRUPOCTBZ, ");
			stringBuilder.append("CTB.CODREGFIS, ");
			stringBuilder.append("EVE.DESCREVENTO ");
			stringBuilder.append("FROM TFPCTB CTB ");
			stringBuilder.append("INNER JOIN TFPEVE EVE ON CTB.CODEVENTO = EVE.CODEVENTO ");
			stringBuilder.append("WHERE CTB.CODREGFIS = :CODREGFIS ");
			// The filter works on the event alone. If the source has event 10 for types N and F
			// and the selected record has event 10 only for N, both source rows are left out.
			stringBuilder.append("AND CTB.CODEVENTO NOT IN (SELECT CODEVENTO FROM TFPCTB WHERE CODREGFIS = :CODREGFISSELECIONADO)");

			sqlProvider.setSqlStatement(stringBuilder.toString());
			sqlProvider.setNamedParameter("CODREGFIS", CODREGFIS);
			sqlProvider.setNamedParameter("CODREGFISSELECIONADO", CODREGFISSELECIONADO);
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();

			while (res.next()) {
				JsonObject resultJson = new JsonObject();
				resultJson.addProperty("CODEVENTO", res.getBigDecimal("CODEVENTO"));
				resultJson.addProperty("TIPCONTABIL", res.getString("TIPCONTABIL"));
				resultJson.addProperty("SEQUENCIA", res.getBigDecimal("SEQUENCIA"));
				resultJson.addProperty("CODGRUPOCTBZ", res.getBigDecimal("CODGRUPOCTBZ"));
				resultJson.addProperty("CODREGFIS", res.getBigDecimal("CODREGFIS"));
				resultJson.addProperty("DESCREVENTO", res.getString("DESCREVENTO"));
				result.add(resultJson);
			}

			configuracoesContabeis = FolhaReturnObject.createSuccessReturnObject("configuracoesContabeis", result, sqlProvider);
		} catch (Exception e) {
			configuracoesContabeis = FolhaReturnObject.createExceptionReturnObject("#N\u00c3\u00a3o foi poss\u00c3\u00advel# carregar as configura\u00c3\u00a7\u00c3\u00b5es cont\u00c3\u00a1beis disponiveis.", e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(configuracoesContabeis);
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
	 * Importa as configuracoes contabeis basicas para o registro fiscal selecionado.
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	public void importConfiguracoesContabeis(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;		
		JsonObject resultJson = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			String CODREGFIS = JsonUtils.getString(requestBody, "CODREGFIS");
			// selectedConfs must be a JSON array of objects carrying CODREGFIS, SEQUENCIA,
			// TIPCONTABIL and CODGRUPOCTBZ, the same key fields that getAllConfiguracoesContabeis
			// returns for each row.
			JsonArray selectedConfs = JsonUtils.getJsonElement(requestBody, "selectedConfs").getAsJsonArray();
			Iterator<JsonElement> iterator = selectedConfs.iterator();			
			DynamicVO confVO = null;

			// Preparando a statement para reutilizacao
			sql = new NativeSql(jdbc); 

			while (iterator.hasNext()) {
				JsonObject object = (JsonObject) iterator.next();
				
				// Adquirindo o VO com informacoes do registro basico basico
				confVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaContabilFolha", new Object[] { object.get("CODREGFIS").getAsString(), object.get("SEQUENCIA").getAsString(), object.get("TIPCONTABIL").getAsString(), object.get("CODGRUPOCTBZ").getAsString() });

				// Holds the sequence the copied row will get in the target record, chosen by the
				// key check that follows.
				String SEQUENCIA = null;

				// Validando se existe alguma configuracao com o campos chaves iguais
				sql.resetSqlBuf(); // limpando o buffer da statement
				// Parameters are cleared along with the buffer because each of the three
				// statements run through this one NativeSql binds a different set of names.
				sql.cleanParameters();
				// The target record is combined with the source row's group, sequence and type, to
				// test whether inserting with the source sequence would repeat an existing key.
				sql.appendSql("SELECT 1 FROM TFPCTB WHERE CODREGFIS = :CODREGFIS AND CODGRUPOCTBZ = :CODGRUPOCTBZ AND SEQUENCIA = :SEQUENCIA AND TIPCONTABIL = :TIPCONTABIL");
				sql.setNamedParameter("CODREGFIS", CODREGFIS);
				sql.setNamedParameter("CODGRUPOCTBZ", object.get("CODGRUPOCTBZ").getAsString());
				sql.setNamedParameter("SEQUENCIA", object.get("SEQUENCIA").getAsString());
				sql.setNamedParameter("TIPCONTABIL", object.get("TIPCONTABIL").getAsString());
				if (sql.executeQuery().next()) {
					// Se existe entao realiza a atribuicao numeracao de sequencia gerada de acordo com o ultimo codigo do registro fiscal
					
					// Pegando a ultima sequencia disponivel na  tabela
					sql.resetSqlBuf(); // limpando o buffer da statement
					sql.cleanParameters();
					sql.appendSql("SELECT MAX(SEQUENCIA) AS SEQUENCIA FROM TFPCTB WHERE CODREGFIS = :CODREGFIS");
					sql.setNamedParameter("CODREGFIS", CODREGFIS);
					res = sql.executeQuery();
					// Only one row is read. The key check has just found a row for this record, so
					// MAX is not null on this path.
					res.next();

					// guardando a ultima sequencia disponivel na tabela
					SEQUENCIA = res.getBigDecimal("SEQUENCIA").add(BigDecimal.ONE).toString();
				} else {
					// Se nao fizer parte das configuracoes existentes significa que a sequencia esta corretas e pode usar a sequencia ja buscada
					SEQUENCIA = confVO.getProperty("SEQUENCIA").toString();
				}
				
				// Importa cada uma das configuracoes base contidas no VO
				sql.resetSqlBuf(); // limpando o buffer da statement
				sql.cleanParameters();
				// The row is copied from the source VO; only CODREGFIS and SEQUENCIA are replaced.
				// Rows inserted earlier in the loop count toward later MAX queries. For example,
				// with a target maximum of 12, two colliding selections get 13 and then 14.
				sql.appendSql("INSERT INTO TFPCTB (CODREGFIS, SEQUENCIA, TIPCONTABIL, CODEVENTO, CONTACREDITO, HISTORICOCREDITO, CONTADEBITO, HISTORICODEBITO, FORMULAID, CODGRUPOCTBZ) ");
				sql.appendSql("VALUES (:CODREGFIS, :SEQUENCIA, :TIPCONTABIL, :CODEVENTO, :CONTACREDITO, :HISTORICOCREDITO, :CONTADEBITO, :HISTORICODEBITO, :FORMULAID, :CODGRUPOCTBZ)");
				sql.setNamedParameter("CODREGFIS", CODREGFIS);
				sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
				sql.setNamedParameter("TIPCONTABIL", confVO.getProperty("TIPCONTABIL"));
				sql.setNamedParameter("CODEVENTO", confVO.getProperty("CODEVENTO"));
				sql.setNamedParameter("CONTACREDITO", confVO.getProperty("CONTACREDITO"));
				sql.setNamedParameter("HISTORICOCREDITO", confVO.getProperty("HISTORICOCREDITO"));
				sql.setNamedParameter("CONTADEBITO", confVO.getProperty("CONTADEBITO"));
				sql.setNamedParameter("HISTORICODEBITO", confVO.getProperty("HISTORICODEBITO"));
				sql.setNamedParameter("FORMULAID", confVO.getProperty("FORMULAID"));
				sql.setNamedParameter("CODGRUPOCTBZ", confVO.getProperty("CODGRUPOCTBZ"));
				sql.executeUpdate();
			}
			
			// The success object carries the string SUCCESS under the key result.
			resultJson = FolhaReturnObject.createSuccessReturnObject("result", "SUCCESS");
		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("#N\u00c3\u00a3o foi poss\u00c3\u00advel# importar as configura\u00c3\u00a7\u00c3\u00b5es cont\u00c3\u00a1beis.", e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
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

	/**
	 * Loads one configuration identified by all five fields: record, group, event, sequence and
	 * type. The response includes the descriptions of its credit and debit accounts and the list
	 * of its exception rows.
	 */
	public void getCadastroConfiguracaoContabil(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject cadastroConfiguracaoContabil = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonArray result = new JsonArray();
			JsonObject requestBody = ctx.getJsonRequestBody();

			String CODREGFIS = JsonUtils.getString(requestBody, "CODREGFIS");
			String CODGRUPOCTBZ = JsonUtils.getString(requestBody, "CODGRUPOCTBZ");
			String CODEVENTO = JsonUtils.getString(requestBody, "CODEVENTO");
			String SEQUENCIA = JsonUtils.getString(requestBody, "SEQUENCIA");
			String TIPCONTABIL = JsonUtils.getString(requestBody, "TIPCONTABIL");

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ");
			sql.appendSql("CTB.*");
			// The scalar subselects give null descriptions when an account code is missing from
			// TCBPLA or the account column is null.
			sql.appendSql(", (SELECT DESCRCTA FROM TCBPLA WHERE CODCTACTB = CTB.CONTACREDITO) AS DESCRCTACREDITO ");
			sql.appendSql(", (SELECT DESCRCTA FROM TCBPLA WHERE CODCTACTB = CTB.CONTADEBITO) AS DESCRCTADEBITO ");
			sql.appendSql("FROM TFPCTB CTB ");
			// The loop builds one JSON object for each returned row; with the full key given, that
			// is normally zero or one object.
			sql.appendSql("WHERE CTB.CODREGFIS = :CODREGFIS AND CTB.CODGRUPOCTBZ = :CODGRUPOCTBZ AND CTB.CODEVENTO = :CODEVENTO AND CTB.SEQUENCIA = :SEQUENCIA AND CTB.TIPCONTABIL = :TIPCONTABIL");
			sql.setNamedParameter("CODREGFIS", CODREGFIS);
			sql.setNamedParameter("CODGRUPOCTBZ", CODGRUPOCTBZ);
			sql.setNamedParameter("CODEVENTO", CODEVENTO);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
			sql.setNamedParameter("TIPCONTABIL", TIPCONTABIL);

			res = sql.executeQuery();

			while (res.next()) {
				JsonObject resultJson = new JsonObject();
				resultJson.addProperty("CODREGFIS", res.getBigDecimal("CODREGFIS"));
				resultJson.addProperty("SEQUENCIA", res.getBigDecimal("SEQUENCIA"));
				resultJson.addProperty("TIPCONTABIL", res.getString("TIPCONTABIL"));
				resultJson.addProperty("CODEVENTO", res.getBigDecimal("CODEVENTO"));
				resultJson.addProperty("CONTACREDITO", res.getBigDecimal("CONTACREDITO"));
				resultJson.addProperty("HISTORICOCREDITO", res.getBigDecimal("HISTORICOCREDITO"));
				resultJson.addProperty("CONTADEBITO", res.getBigDecimal("CONTADEBITO"));
				resultJson.addProperty("HISTORICODEBITO", res.getBigDecimal("HISTORICODEBITO"));
				resultJson.addProperty("FORMULAID", res.getBigDecimal("FORMULAID"));
				resultJson.addProperty("CODGRUPOCTBZ", res.getBigDecimal("CODGRUPOCTBZ"));
				resultJson.addProperty("DESCRCTACREDITO", res.getString("DESCRCTACREDITO"));
				resultJson.addProperty("DESCRCTADEBITO", res.getString("DESCRCTADEBITO"));
				// The exception list is queried again for every row, using the string key values
				// from the request rather than the values read from the row.
				resultJson.add("excs", getDadosExcecoes(jdbc, CODREGFIS, CODGRUPOCTBZ, SEQUENCIA, TIPCONTABIL));
				result.add(resultJson);
			}
			cadastroConfiguracaoContabil = FolhaReturnObject.createSuccessReturnObject("cadastroConfiguracaoContabil", result);
		} catch (Exception e) {
			cadastroConfiguracaoContabil = FolhaReturnObject.createExceptionReturnObject("#N\u00c3\u00a3o foi poss\u00c3\u00advel# carregar cadastro de configura\u00c3\u00a7\u00c3\u00a3o cont\u00c3\u00a1bil selecionada.", e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(cadastroConfiguracaoContabil);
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
	 * Copies TFPCTB rows of one source fiscal record, for each requested accounting type, to one
	 * given destination record or to every other record. The destination group and event can be
	 * replaced along the way. The TFPCTF exceptions of each copied row are copied as well. All
	 * statements are prepared once and reused inside the loops.
	 */
	public void duplicaConfiguracaoContabil(ServiceContext ctx) throws Exception {
		// With ACAOCOPIA equal to "T", every destination row of each type is deleted before
		// copying; with "S", only the destination row matching each copied row is deleted. Any
		// other value just inserts.
		final String APAGAR_TUDO = "T";
		final String SOBREPOR_EXISTENTE = "S";
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		NativeSql sqlPegaMaxSEQUENCIA = null;
		NativeSql insertSQL = null;
		NativeSql sqlDeletaExistente = null;
		NativeSql sqlDeletaTudo = null;
		NativeSql sqlPegaExecao = null;
		NativeSql sqlValidaExcecao = null;
		NativeSql sqlInsertExcecao = null;
		JsonObject duplicaConfig = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			// Evento de destino e de origem
			BigDecimal CODEVENTODESTINO = JsonUtils.getBigDecimal(requestBody, "CODEVENTODESTINO");
			BigDecimal CODEVENTOORIGEM = JsonUtils.getBigDecimal(requestBody, "CODEVENTOORIGEM");
			// Grupo de origem e de destino
			BigDecimal CODGRUPOCTBZORIGEM = JsonUtils.getBigDecimal(requestBody, "CODGRUPOCTBZORIGEM");
			BigDecimal CODGRUPOCTBZDESTINO = JsonUtils.getBigDecimal(requestBody, "CODGRUPOCTBZDESTINO");
			// Registro fiscal de origem e de destino
			BigDecimal CODREGFISORIGEM = JsonUtils.getBigDecimal(requestBody, "CODREGFISORIGEM");
			BigDecimal CODREGFISDESTINO = JsonUtils.getBigDecimal(requestBody, "CODREGFISDESTINO");
			// Tipos de contabilizacao de origem
			Collection<String> tiposContabilizacoes = JsonUtils.getChildrenAsStringCollection(requestBody, "TIPCONTABIL");
			// Acao de copia a ser aplicada
			String ACAOCOPIA = JsonUtils.getString(requestBody, "ACAOCOPIA");

			// A null destination expands to all fiscal records except 0 and the origin; a given
			// destination is used alone.
			List<BigDecimal> listaCODREGFISDESTINO = getCodigosRegistrosFiscaisDestino(jdbc, CODREGFISORIGEM, CODREGFISDESTINO);

			sql = new NativeSql(jdbc);
			// Reuse is enabled because this query runs once per destination and type, with only
			// TIPCONTABIL rebound between runs.
			sql.setReuseStatements(true);
			sql.appendSql("SELECT ");
			sql.appendSql("* ");
			sql.appendSql("FROM TFPCTB ");
			sql.appendSql("WHERE CODREGFIS = :CODREGFISORIGEM ");
			sql.appendSql(" AND TIPCONTABIL = :TIPCONTABIL");
			sql.setNamedParameter("CODREGFISORIGEM", CODREGFISORIGEM);

			// A null origin group or event leaves that filter off, so every group or event of the
			// type is copied.
			if (CODGRUPOCTBZORIGEM != null) {
				sql.appendSql(" AND CODGRUPOCTBZ = :CODGRUPOCTBZORIGEM");
				sql.setNamedParameter("CODGRUPOCTBZORIGEM", CODGRUPOCTBZORIGEM);
			}
			if (CODEVENTOORIGEM != null) {
				sql.appendSql(" AND CODEVENTO = :CODEVENTOORIGEM");
				sql.setNamedParameter("CODEVENTOORIGEM", CODEVENTOORIGEM);
			}

			sqlPegaMaxSEQUENCIA = new NativeSql(jdbc);
			sqlPegaMaxSEQUENCIA.setReuseStatements(true);
			sqlPegaMaxSEQUENCIA.appendSql("SELECT MAX(SEQUENCIA) AS ULTIMA_SEQUENCIA FROM TFPCTB WHERE CODREGFIS = :CODREGFISDESTINO AND TIPCONTABIL = :TIPCONTABIL");
			// The condition here must match the one in getUltimaSequencia. That method binds
			// CODGRUPOCTBZDESTINO and CODEVENTODESTINO only when they are non-null, so the SQL
			// text and the bound parameters stay in step. The event is not part of the key, so no
			// event filter is added here and the caller passes null for the event.
			if (CODGRUPOCTBZDESTINO != null) {
				sqlPegaMaxSEQUENCIA.appendSql(" AND CODGRUPOCTBZ = :CODGRUPOCTBZDESTINO");
			}

			// The ten parameters are rebound for every row after cleanParameters, because the
			// event and group values change from row to row.
			insertSQL = new NativeSql(jdbc);
			insertSQL.appendSql("INSERT INTO TFPCTB (");
			insertSQL.appendSql("CODREGFIS, SEQUENCIA, TIPCONTABIL, CODEVENTO, CONTACREDITO, HISTORICOCREDITO, CONTADEBITO, HISTORICODEBITO, FORMULAID, CODGRUPOCTBZ");
			insertSQL.appendSql(") VALUES (");
			insertSQL.appendSql(":CODREGFIS, :SEQUENCIA, :TIPCONTABIL, :CODEVENTO, :CONTACREDITO, :HISTORICOCREDITO, :CONTADEBITO, :HISTORICODEBITO, :FORMULAID, :CODGRUPOCTBZ");
			insertSQL.appendSql(")");

			insertSQL.setReuseStatements(true);

			sqlDeletaExistente = new NativeSql(jdbc);
			// Removes the one destination row having the same group, type and event as the row
			// about to be inserted; it is used only by the "S" action.
			sqlDeletaExistente.appendSql("DELETE FROM TFPCTB WHERE CODREGFIS = :CODREGFISDESTINO AND CODGRUPOCTBZ = :CODGRUPOCTBZ AND TIPCONTABIL = :TIPCONTABIL AND CODEVENTO = :CODEVENTO");
			sqlDeletaExistente.setReuseStatements(true);

			sqlDeletaTudo = new NativeSql(jdbc);
			// The group is not part of this condition, so the "T" action clears every group of the
			// type in the destination record.
			sqlDeletaTudo.appendSql("DELETE FROM TFPCTB WHERE CODREGFIS = :CODREGFISDESTINO AND TIPCONTABIL = :TIPCONTABIL");
			sqlDeletaTudo.setReuseStatements(true);

			sqlPegaExecao = new NativeSql(jdbc);
			// The inner join on TFPDEP means exception rows whose department is not in TFPDEP are
			// not copied.
			sqlPegaExecao.appendSql("SELECT CTF.*");
			sqlPegaExecao.appendSql("  FROM TFPCTF CTF INNER JOIN TFPDEP DEP ON CTF.CODDEP = DEP.CODDEP");
			sqlPegaExecao.appendSql(" WHERE     CTF.CODREGFIS = :CODREGFIS");
			sqlPegaExecao.appendSql(" AND CTF.CODGRUPOCTBZ = :CODGRUPOCTBZ");
			sqlPegaExecao.appendSql(" AND CTF.TIPCONTABIL = :TIPCONTABIL");
			sqlPegaExecao.appendSql(" AND CTF.SEQUENCIA = :SEQUENCIA");
			sqlPegaExecao.setReuseStatements(true);

			sqlValidaExcecao = new NativeSql(jdbc);
			// Counts exceptions already present under the full six-field exception key, so
			// validaInsereExcecao never inserts a duplicate.
			sqlValidaExcecao.appendSql("SELECT COUNT(1) FROM TFPCTF");
			sqlValidaExcecao.appendSql(" WHERE CODREGFIS=:CODREGFIS");
			sqlValidaExcecao.appendSql(" AND SEQUENCIA=:SEQUENCIA");
			sqlValidaExcecao.appendSql(" AND TIPCONTABIL=:TIPCONTABIL");
			sqlValidaExcecao.appendSql(" AND TIPFOLHA=:TIPFOLHA");
			sqlValidaExcecao.appendSql(" AND CODDEP=:CODDEP");
			sqlValidaExcecao.appendSql(" AND CODGRUPOCTBZ=:CODGRUPOCTBZ");
			sqlValidaExcecao.setReuseStatements(true);

			sqlInsertExcecao = new NativeSql(jdbc);
			sqlInsertExcecao.appendSql("INSERT INTO TFPCTF (");
			sqlInsertExcecao.appendSql("CODREGFIS, SEQUENCIA, TIPCONTABIL, TIPFOLHA, CONTACREDITO, HISTORICOCREDITO, CONTADEBITO, HISTORICODEBITO, CODGRUPOCTBZ, CODDEP");
			sqlInsertExcecao.appendSql(") VALUES(");
			sqlInsertExcecao.appendSql(":CODREGFIS, :SEQUENCIA, :TIPCONTABIL, :TIPFOLHA, :CONTACREDITO, :HISTORICOCREDITO, :CONTADEBITO, :HISTORICODEBITO, :CODGRUPOCTBZ, :CODDEP");
			sqlInsertExcecao.appendSql(")");
			sqlInsertExcecao.setReuseStatements(true);

			// The loop order is destination first, then type. The "T" delete and the source query
			// both run once for each pair.
			for (BigDecimal codigoRegistroFiscalDestino : listaCODREGFISDESTINO) {
				for (String tipoContabilizacao : tiposContabilizacoes) {
					String TIPCONTABIL = tipoContabilizacao;
					// Only the type changes between runs of the source query; the origin record,
					// group and event filters were bound once above.
					sql.setNamedParameter("TIPCONTABIL", TIPCONTABIL);

					// Caso acao de copia seja de apagar tudo, remove tudo para
					// os tipos de contabilizacoes selecionadas
					if (APAGAR_TUDO.equals(ACAOCOPIA)) {
						// The delete runs before the source query for the same pair, so the source
						// rows are read after the destination has been cleared.
						sqlDeletaTudo.setNamedParameter("CODREGFISDESTINO", codigoRegistroFiscalDestino);
						sqlDeletaTudo.setNamedParameter("TIPCONTABIL", TIPCONTABIL);
						sqlDeletaTudo.executeUpdate();
					}

					rs = sql.executeQuery();

					while (rs.next()) {
						String NovoTIPCONTABIL = TIPCONTABIL;
						// The source row's event and group are kept as fallbacks wherever the
						// request leaves the destination event or group null.
						BigDecimal NovoCODEVENTOORIGEM = rs.getBigDecimal("CODEVENTO");
						BigDecimal NovoCODGRUPOCTBZORIGEM = rs.getBigDecimal("CODGRUPOCTBZ");

						BigDecimal NovoCODREGFISDESTINO = codigoRegistroFiscalDestino;
						BigDecimal NovoCODEVENTODESTINO = CODEVENTODESTINO;
						BigDecimal NovoCODGRUPOCTBZDESTINO = CODGRUPOCTBZDESTINO;
						BigDecimal CONTACREDITO = rs.getBigDecimal("CONTACREDITO");
						BigDecimal HISTORICOCREDITO = rs.getBigDecimal("HISTORICOCREDITO");
						BigDecimal CONTADEBITO = rs.getBigDecimal("CONTADEBITO");
						BigDecimal HISTORICODEBITO = rs.getBigDecimal("HISTORICODEBITO");
						BigDecimal FORMULAID = rs.getBigDecimal("FORMULAID");

						// Caso acao de copia seja de sobrepor existentes,
						// remove apenas o existencte para o registro fiscal de
						// destino e evento de destino
						if (SOBREPOR_EXISTENTE.equals(ACAOCOPIA)) {
							// The deleted key matches the key of the coming insert. For example,
							// with destination group 5, no destination event, and a source row of
							// group 2 and event 101, it deletes destination rows with group 5,
							// event 101 and the same type.
							sqlDeletaExistente.setNamedParameter("CODREGFISDESTINO", NovoCODREGFISDESTINO);
							sqlDeletaExistente.setNamedParameter("CODGRUPOCTBZ", NovoCODGRUPOCTBZDESTINO != null ? NovoCODGRUPOCTBZDESTINO : NovoCODGRUPOCTBZORIGEM);
							sqlDeletaExistente.setNamedParameter("TIPCONTABIL", TIPCONTABIL);
							sqlDeletaExistente.setNamedParameter("CODEVENTO", NovoCODEVENTODESTINO != null ? NovoCODEVENTODESTINO : NovoCODEVENTOORIGEM);
							sqlDeletaExistente.executeUpdate();
						}

						// The new sequence is one above the destination's maximum for this type,
						// and for the destination group when given, or 1 if there is none. Because
						// each insert is visible to the next query, a maximum of 7 yields 8, 9 and
						// so on for successive rows.
						BigDecimal rsUltimaSeq = getUltimaSequencia(sqlPegaMaxSEQUENCIA, NovoCODREGFISDESTINO, NovoTIPCONTABIL, NovoCODGRUPOCTBZDESTINO, null);

						// Clearing the parameters first keeps no value from the previous row bound
						// on the reused insert.
						insertSQL.cleanParameters();
						insertSQL.setNamedParameter("CODREGFIS", NovoCODREGFISDESTINO);
						insertSQL.setNamedParameter("SEQUENCIA", rsUltimaSeq);
						insertSQL.setNamedParameter("TIPCONTABIL", NovoTIPCONTABIL);
						if (NovoCODEVENTODESTINO != null) {
							insertSQL.setNamedParameter("CODEVENTO", NovoCODEVENTODESTINO);
						} else {
							insertSQL.setNamedParameter("CODEVENTO", NovoCODEVENTOORIGEM);
						}
						insertSQL.setNamedParameter("CONTACREDITO", CONTACREDITO);
						insertSQL.setNamedParameter("HISTORICOCREDITO", HISTORICOCREDITO);
						insertSQL.setNamedParameter("CONTADEBITO", CONTADEBITO);
						insertSQL.setNamedParameter("HISTORICODEBITO", HISTORICODEBITO);
						insertSQL.setNamedParameter("FORMULAID", FORMULAID);
						if (NovoCODGRUPOCTBZDESTINO != null) {
							insertSQL.setNamedParameter("CODGRUPOCTBZ", NovoCODGRUPOCTBZDESTINO);
						} else {
							insertSQL.setNamedParameter("CODGRUPOCTBZ", NovoCODGRUPOCTBZORIGEM);
						}

						insertSQL.executeUpdate();

						// The exception lookup uses the source row's own sequence, while the
						// copies are stored under the new sequence rsUltimaSeq.
						sqlPegaExecao.setNamedParameter("SEQUENCIA", rs.getBigDecimal("SEQUENCIA"));
						duplicaExcecao(sqlPegaExecao, sqlValidaExcecao, sqlInsertExcecao, rsUltimaSeq, CODREGFISORIGEM, NovoCODGRUPOCTBZORIGEM, NovoTIPCONTABIL, NovoCODREGFISDESTINO, NovoCODGRUPOCTBZDESTINO, codigoRegistroFiscalDestino, CODGRUPOCTBZDESTINO);
					}
				}
			}

			// The success object is built without a payload; the client only learns that the copy
			// finished.
			duplicaConfig = FolhaReturnObject.createSuccessReturnObject();
		} catch (Exception e) {
			duplicaConfig = FolhaReturnObject.createExceptionReturnObject("#N\u00c3\u00a3o foi poss\u00c3\u00advel# copiar a configura\u00c3\u00a7\u00c3\u00a3o cont\u00c3\u00a1bil selecionada.", e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(duplicaConfig);
			JapeSession.close(hnd);
			if (rs != null) {
				rs.close();
				rs = null;
			}

			// Every prepared statement is released here rather than inside the loops, because they
			// are reused until the last row is copied.
			NativeSql.releaseResources(insertSQL);
			NativeSql.releaseResources(sql);
			NativeSql.releaseResources(sqlDeletaExistente);
			NativeSql.releaseResources(sqlDeletaTudo);
			NativeSql.releaseResources(sqlPegaMaxSEQUENCIA);
			NativeSql.releaseResources(sqlPegaExecao);
			NativeSql.releaseResources(sqlValidaExcecao);
			NativeSql.releaseResources(sqlInsertExcecao);
		}
	}

	/**
	 * Obtem os registros fiscais de destino do sevico de duplicacao a partir do registro de destino e origem informadas.
	 * 
	 * <ol>
	 * <li>Se o registro fiscal de destino informado diferente de nulo entao esta lista sera somente o valor do registro fiscal destino.</li>
	 * <li>Se o registro fiscal de destino informado for nulo entao a lista contera todos os registros fiscais exceto o 0 (zero) e excetuando-se o registro fiscal de origem.</li>
	 * </ol>
	 * 
	 * @param jdbcWrapper
	 * @param codigoRegistroFiscalOrigem
	 * @param codigoRegistroFiscalDestino
	 * @return
	 * @throws Exception
	 */
	private List<BigDecimal> getCodigosRegistrosFiscaisDestino(final JdbcWrapper jdbcWrapper, final BigDecimal codigoRegistroFiscalOrigem, final BigDecimal codigoRegistroFiscalDestino)
			throws Exception {
		List<BigDecimal> codigosDestino = new ArrayList<>();
		if (codigoRegistroFiscalDestino != null) {
			// An explicit destination is returned as the only element, without reading TFPFIS.
			codigosDestino.add(codigoRegistroFiscalDestino);
			return codigosDestino;
		}

		NativeSql sql = new NativeSql(jdbcWrapper);
		// For example, with origin 3 and TFPFIS holding records 0, 1, 2 and 3, the list is [1, 2].
		sql.appendSql("SELECT CODREGFIS FROM TFPFIS WHERE CODREGFIS NOT IN (0, :CODREGFISORIGEM)");
		sql.setNamedParameter("CODREGFISORIGEM", codigoRegistroFiscalOrigem);

		ResultSet resultSet = sql.executeQuery();

		while (resultSet.next()) {
			codigosDestino.add(resultSet.getBigDecimal("CODREGFIS"));
		}

		resultSet.close();
		NativeSql.releaseResources(sql);

		return codigosDestino;
	}

	/**
	 * Obtem a ultima sequencia correspondente aos parametros de botas de aplicacao da regra da duplicacao.
	 * 
	 * @param codigoRegistroFiscalDestino
	 * @param tipoContabilizacao
	 * @param codigoGrupoDestino
	 * @param codigoEventoDestino
	 * @return
	 * @throws Exception
	 */
	private BigDecimal getUltimaSequencia(final NativeSql sql, final BigDecimal codigoRegistroFiscalDestino, final String tipoContabilizacao, final BigDecimal codigoGrupoDestino, final BigDecimal codigoEventoDestino)
			throws Exception {

		// The caller's prepared statement is rebound on every call. Its SQL text was fixed when
		// the caller built it, so only the values change here.
		sql.setNamedParameter("CODREGFISDESTINO", codigoRegistroFiscalDestino);
		sql.setNamedParameter("TIPCONTABIL", tipoContabilizacao);
		if (codigoGrupoDestino != null) {
			sql.setNamedParameter("CODGRUPOCTBZDESTINO", codigoGrupoDestino);
		}
		if (codigoEventoDestino != null) {
			sql.setNamedParameter("CODEVENTODESTINO", codigoEventoDestino);
		}

		ResultSet resultSet = sql.executeQuery();

		// MAX with no matching rows yields one row with a null value, so the result is 1 for an
		// empty destination, or max plus 1, such as 5 when the maximum is 4.
		BigDecimal ultimaSequencia = null;
		if (resultSet.next()) {
			ultimaSequencia = resultSet.getBigDecimal("ULTIMA_SEQUENCIA");
			if (ultimaSequencia != null) {
				ultimaSequencia = ultimaSequencia.add(BigDecimal.ONE);
			} else {
				ultimaSequencia = BigDecimal.ONE;
			}
		}

		// Only the result set is closed; the statement belongs to the caller and is reused for the
		// next row.
		resultSet.close();

		return ultimaSequencia;
	}

	/**
	 * Auxiliar para duplicar as excecoes
	 * 
	 * @param sqlPegaExecao
	 * @param sqlValidaExcecao
	 * @param sqlInsertExcecao
	 * @param rsUltimaSeq
	 * @param NovoCODREGFISORIGEM
	 * @param NovoCODGRUPOCTBZORIGEM
	 * @param NovoTIPCONTABIL
	 * @param NovoCODREGFISDESTINO
	 * @param NovoCODGRUPOCTBZDESTINO
	 * @param CODREGFISDESTINO
	 * @param CODGRUPOCTBZDESTINO
	 * @throws Exception
	 */
	private void duplicaExcecao(NativeSql sqlPegaExecao, NativeSql sqlValidaExcecao, NativeSql sqlInsertExcecao, BigDecimal rsUltimaSeq, BigDecimal NovoCODREGFISORIGEM, BigDecimal NovoCODGRUPOCTBZORIGEM,
			String NovoTIPCONTABIL, BigDecimal NovoCODREGFISDESTINO, BigDecimal NovoCODGRUPOCTBZDESTINO, BigDecimal CODREGFISDESTINO, BigDecimal CODGRUPOCTBZDESTINO) throws Exception {

		ResultSet rsExecao = null;

		try {
			// SEQUENCIA was already bound by the caller with the source row's sequence; these
			// three values complete the lookup of the source exceptions.
			sqlPegaExecao.setNamedParameter("CODREGFIS", NovoCODREGFISORIGEM);
			sqlPegaExecao.setNamedParameter("CODGRUPOCTBZ", NovoCODGRUPOCTBZORIGEM);
			sqlPegaExecao.setNamedParameter("TIPCONTABIL", NovoTIPCONTABIL);

			rsExecao = sqlPegaExecao.executeQuery();

			String TIPFOLHA = null;
			BigDecimal CODDEP = null;
			BigDecimal CONTACREDITO = null;
			BigDecimal HISTORICOCREDITO = null;
			BigDecimal CONTADEBITO = null;
			BigDecimal HISTORICODEBITO = null;
			// Each source exception is inserted under the destination record, the new sequence,
			// and the destination group or else the source group. TIPFOLHA, the department and the
			// accounts are kept.
			while (rsExecao.next()) {
				TIPFOLHA = rsExecao.getString("TIPFOLHA");
				CONTACREDITO = rsExecao.getBigDecimal("CONTACREDITO");
				HISTORICOCREDITO = rsExecao.getBigDecimal("HISTORICOCREDITO");
				CONTADEBITO = rsExecao.getBigDecimal("CONTADEBITO");
				HISTORICODEBITO = rsExecao.getBigDecimal("HISTORICODEBITO");
				CODDEP = rsExecao.getBigDecimal("CODDEP");

				if (!validaInsereExcecao(sqlValidaExcecao, sqlInsertExcecao, NovoCODREGFISDESTINO, rsUltimaSeq, NovoTIPCONTABIL, TIPFOLHA, CODDEP, CONTACREDITO, HISTORICOCREDITO, CONTADEBITO, HISTORICODEBITO,
						NovoCODGRUPOCTBZDESTINO != null ? NovoCODGRUPOCTBZDESTINO : NovoCODGRUPOCTBZORIGEM)) {
					// A false result from validaInsereExcecao stops the whole copy with a
					// registered error; the exception propagates to duplicaConfiguracaoContabil,
					// which marks the transaction rollback-only.
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01570",
							new Exception("#N\u00e3o foi poss\u00edvel# copiar as exce\u00e7\u00f5es da configura\u00e7\u00e3o cont\u00e1bil selecionada."));
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (rsExecao != null) {
				rsExecao.close();
				rsExecao = null;
			}
		}
	}

	/**
	 * Returns true when an identical exception already exists or when the insert reports success;
	 * false comes only from the insert's own return value.
	 */
	private boolean validaInsereExcecao(NativeSql sqlValidaExcecao, NativeSql sqlInsertExcecao, BigDecimal codRegFis, BigDecimal sequencia, String tipConabil, String tipFol, BigDecimal codDep,
			BigDecimal contaCredito, BigDecimal histCredito, BigDecimal contaDebito, BigDecimal histDebito, BigDecimal codGrupoCtbz) throws Exception {
		boolean result = false;
		ResultSet rs = null;

		try {
			sqlValidaExcecao.setNamedParameter("CODREGFIS", codRegFis);
			sqlValidaExcecao.setNamedParameter("SEQUENCIA", sequencia);
			sqlValidaExcecao.setNamedParameter("TIPCONTABIL", tipConabil);
			sqlValidaExcecao.setNamedParameter("TIPFOLHA", tipFol);
			sqlValidaExcecao.setNamedParameter("CODDEP", codDep);
			sqlValidaExcecao.setNamedParameter("CODGRUPOCTBZ", codGrupoCtbz);
			rs = sqlValidaExcecao.executeQuery();

			if (rs.next()) {
				BigDecimal count = rs.getBigDecimal(1);
				// Any count above zero means the exception is already there, so the insert is
				// skipped and true is returned.
				result = count.compareTo(BigDecimal.ZERO) > 0;
			}

			if (!result) {
				sqlInsertExcecao.setNamedParameter("CODREGFIS", codRegFis);
				sqlInsertExcecao.setNamedParameter("SEQUENCIA", sequencia);
				sqlInsertExcecao.setNamedParameter("TIPCONTABIL", tipConabil);
				sqlInsertExcecao.setNamedParameter("TIPFOLHA", tipFol);
				sqlInsertExcecao.setNamedParameter("CONTACREDITO", contaCredito);
				sqlInsertExcecao.setNamedParameter("HISTORICOCREDITO", histCredito);
				sqlInsertExcecao.setNamedParameter("CONTADEBITO", contaDebito);
				sqlInsertExcecao.setNamedParameter("HISTORICODEBITO", histDebito);
				sqlInsertExcecao.setNamedParameter("CODGRUPOCTBZ", codGrupoCtbz);
				sqlInsertExcecao.setNamedParameter("CODDEP", codDep);
				// The boolean returned by executeUpdate becomes the method's result and decides
				// whether duplicaExcecao raises its error.
				result = sqlInsertExcecao.executeUpdate();
			}

		} catch (Exception e) {
			throw e;
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
		}

		return result;
	}

	/**
	 * Builds a JSON array of TFPCTF exception rows for one configuration key, each with DESCRDEP
	 * from TFPDEP and, when found, the descriptions of its credit and debit accounts. alterExc,
	 * excluirExc and getCadastroConfiguracaoContabil all use it.
	 */
	private JsonArray getDadosExcecoes(JdbcWrapper jdbc, String CODREGFIS, String CODGRUPOCTBZ, String SEQUENCIA, String TIPCONTABIL) throws Exception {
		JsonArray excLines = new JsonArray();
		JsonObject lineData = null;
		NativeSql sql = null;
		ResultSet rs = null;
		int i = 0;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CTF.*, DEP.DESCRDEP");
			sql.appendSql("  FROM TFPCTF CTF INNER JOIN TFPDEP DEP ON CTF.CODDEP = DEP.CODDEP");
			sql.appendSql(" WHERE     CTF.CODREGFIS = :CODREGFIS");
			sql.appendSql("       AND CTF.SEQUENCIA = :SEQUENCIA");
			sql.appendSql("       AND CTF.TIPCONTABIL = :TIPCONTABIL");
			sql.appendSql("       AND CTF.CODGRUPOCTBZ = :CODGRUPOCTBZ");
			sql.setNamedParameter("CODREGFIS", CODREGFIS);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
			sql.setNamedParameter("TIPCONTABIL", TIPCONTABIL);
			sql.setNamedParameter("CODGRUPOCTBZ", CODGRUPOCTBZ);

			rs = sql.executeQuery();

			ResultSetMetaData rsmd = rs.getMetaData();

			while (rs.next()) {
				lineData = new JsonObject();

				// Values are converted by database type name. Text types become trimmed strings
				// and DATE or DATETIME values go through TimeUtils.formataDDMMYYYY. Every other
				// column is read with getInt, which turns a numeric SQL NULL into 0. Keys are the
				// column names in upper case.
				for (i = 1; i <= rsmd.getColumnCount(); i++) {
					if (rsmd.getColumnTypeName(i).toUpperCase().equals("VARCHAR") || rsmd.getColumnTypeName(i).toUpperCase().equals("VARCHAR2") || rsmd.getColumnTypeName(i).toUpperCase().equals("TEXT")
							|| rsmd.getColumnTypeName(i).toUpperCase().equals("CHAR")) {
						// A null text column in TFPCTF or TFPDEP is kept as a JSON null.
						String valorTexto = rs.getString(rsmd.getColumnName(i));
						lineData.addProperty(rsmd.getColumnName(i).toUpperCase(), valorTexto != null ? valorTexto.trim() : null);
					} else if (rsmd.getColumnTypeName(i).toUpperCase().equals("DATETIME") || rsmd.getColumnTypeName(i).toUpperCase().equals("DATE")) {
						lineData.addProperty(rsmd.getColumnName(i).toUpperCase(), TimeUtils.formataDDMMYYYY(rs.getTimestamp(rsmd.getColumnName(i))));
					} else {
						lineData.addProperty(rsmd.getColumnName(i).toUpperCase(), rs.getInt(rsmd.getColumnName(i)));
					}
				}

				BigDecimal codContaCredito = null, codContaDebito = null;

				// Since numeric columns were read with getInt, a null account arrives here as 0
				// rather than JSON null and is looked up as account 0.
				if (lineData.has("CONTACREDITO") && !lineData.get("CONTACREDITO").isJsonNull()) {
					codContaCredito = lineData.get("CONTACREDITO").getAsBigDecimal();

					String descr = getDescricaoConta(codContaCredito, jdbc);

					// getDescricaoConta returns an empty string when the account is not found, and
					// then the description property is left off.
					if (!"".equals(descr)) {
						lineData.addProperty("DESCRCTACREDITO", descr);
					}
				}

				if (lineData.has("CONTADEBITO") && !lineData.get("CONTADEBITO").isJsonNull()) {
					codContaDebito = lineData.get("CONTADEBITO").getAsBigDecimal();

					String descr = getDescricaoConta(codContaDebito, jdbc);

					if (!"".equals(descr)) {
						lineData.addProperty("DESCRCTADEBITO", descr);
					}
				}

				excLines.add(lineData);
			}
		} catch (Exception e) {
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
		return excLines;
	}

	/**
	 * Answers with three option lists in one plain JSON object: analytic departments under deps,
	 * accounts under contas and accounting histories under his. On success the object is not
	 * wrapped by FolhaReturnObject.
	 */
	public void getOpcoes(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		JsonObject result = null;
		JsonArray lines = new JsonArray();
		JsonObject lineData = null;
		int i = 0;

		try {
			result = new JsonObject();

			// Each pass opens and closes its own session. Pass 0 reads analytic departments from
			// TFPDEP, pass 1 every TCBPLA account and pass 2 every TCBHIS history.
			for (i = 0; i < 3; i++) {
				lines = new JsonArray();
				try {
					hnd = JapeSession.open();
					EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
					jdbc = dwfFacade.getJdbcWrapper();
					JdbcWrapperFolha.openSession(jdbc);
					sql = new NativeSql(jdbc);

					if (i == 0) {
						// The aliases are quoted so their upper-case names match the
						// getString("DATA") and getString("VALUE") lookups below.
						sql.appendSql("SELECT CODDEP AS \"DATA\", DESCRDEP AS \"VALUE\"");
						sql.appendSql("  FROM TFPDEP");
						sql.appendSql(" WHERE ANALITICO = 'S'");
					} else if (i == 1) {
						sql.appendSql("SELECT CODCTACTB AS \"DATA\", DESCRCTA AS \"VALUE\" FROM TCBPLA");
					} else {
						sql.appendSql("SELECT CODHISTCTB AS \"DATA\", HISTORICO AS \"VALUE\" FROM TCBHIS");
					}

					rs = sql.executeQuery();

					while (rs.next()) {
						lineData = new JsonObject();
						// Both fields are read as strings, so numeric codes reach the client as
						// JSON strings.
						lineData.addProperty("data", rs.getString("DATA"));
						lineData.addProperty("value", rs.getString("VALUE"));

						lines.add(lineData);
					}
				} catch (Exception e) {
					// Rethrowing sends any failure to the outer catch, which replaces the whole
					// result, including lists built in earlier passes, with an exception object.
					throw e;
				} finally {
					JapeSession.close(hnd);
					if (sql != null) {
						NativeSql.releaseResources(sql);
						sql = null;
					}
					if (rs != null) {
						rs.close();
						rs = null;
					}
				}

				// The list is attached only after its pass finished without error; the pass number
				// picks the key.
				if (i == 0) {
					result.add("deps", lines);
				} else if (i == 1) {
					result.add("contas", lines);
				} else if (i == 2) {
					result.add("his", lines);
				}
			}
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#N\u00c3\u00a3o foi poss\u00c3\u00advel# carregar os dados de op\u00c3\u00a7\u00c3\u00b5es.", e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}
		}
	}

	/**
	 * Edits or adds one TFPCTF exception row, chosen by operacao, and answers with the
	 * configuration's refreshed exception list. The request values are read before the session
	 * opens.
	 */
	public void alterExc(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		JsonObject result = new JsonObject();
		String operacao = null;

		JsonObject requestBody = ctx.getJsonRequestBody();
		String CODDEP = JsonUtils.getString(requestBody, "CODDEP");
		String CODGRUPOCTBZ = JsonUtils.getString(requestBody, "CODGRUPOCTBZ");
		String CODREGFIS = JsonUtils.getString(requestBody, "CODREGFIS");
		String CONTACREDITO = JsonUtils.getString(requestBody, "CONTACREDITO");
		String CONTADEBITO = JsonUtils.getString(requestBody, "CONTADEBITO");
		String HISTORICOCREDITO = JsonUtils.getString(requestBody, "HISTORICOCREDITO");
		String HISTORICODEBITO = JsonUtils.getString(requestBody, "HISTORICODEBITO");
		String SEQUENCIA = JsonUtils.getString(requestBody, "SEQUENCIA");
		String TIPCONTABIL = JsonUtils.getString(requestBody, "TIPCONTABIL");
		String TIPFOLHA = JsonUtils.getString(requestBody, "TIPFOLHA");
		String OLDTIPFOLHA = JsonUtils.getString(requestBody, "OLDTIPFOLHA");
		String OLDCODDEP = JsonUtils.getString(requestBody, "OLDCODDEP");
		operacao = JsonUtils.getString(requestBody, "operacao");

		// A missing department defaults to the string "0", and that value is used for both the
		// update and the insert.
		if (CODDEP == null) {
			CODDEP = "0";
		}

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			sql = new NativeSql(jdbc);

			// "edicao" finds the row by OLDTIPFOLHA and OLDCODDEP, so the payroll type and
			// department can change. "adicao" inserts, and any other operacao changes nothing but
			// still returns the list.
			if ("edicao".equals(operacao)) {
				// The statement created above is released and replaced, so only the newly built
				// statement is left for the finally block to release.
				if (sql != null) {
					NativeSql.releaseResources(sql);
					sql = null;
				}
				sql = new NativeSql(jdbc);

				sql.appendSql("UPDATE TFPCTF SET ");
				sql.appendSql("CONTACREDITO = :CONTACREDITO,");
				sql.appendSql("CONTADEBITO = :CONTADEBITO,");
				sql.appendSql("HISTORICOCREDITO = :HISTORICOCREDITO,");
				sql.appendSql("HISTORICODEBITO = :HISTORICODEBITO,");
				sql.appendSql("TIPFOLHA = :TIPFOLHA,");
				sql.appendSql("CODDEP = :CODDEP");
				sql.appendSql(" WHERE     CODREGFIS = :CODREGFIS");
				sql.appendSql("       AND SEQUENCIA = :SEQUENCIA");
				sql.appendSql("       AND TIPCONTABIL = :TIPCONTABIL");
				sql.appendSql("       AND TIPFOLHA = :OLDTIPFOLHA");
				sql.appendSql("       AND CODDEP = :OLDCODDEP");
				sql.appendSql("       AND CODGRUPOCTBZ = :CODGRUPOCTBZ");

				sql.setNamedParameter("CODREGFIS", CODREGFIS);
				sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
				sql.setNamedParameter("TIPCONTABIL", TIPCONTABIL);
				sql.setNamedParameter("TIPFOLHA", TIPFOLHA);
				sql.setNamedParameter("CODDEP", CODDEP);
				sql.setNamedParameter("CODGRUPOCTBZ", CODGRUPOCTBZ);
				sql.setNamedParameter("OLDTIPFOLHA", OLDTIPFOLHA);
				sql.setNamedParameter("OLDCODDEP", OLDCODDEP);
				sql.setNamedParameter("CONTACREDITO", CONTACREDITO);
				sql.setNamedParameter("CONTADEBITO", CONTADEBITO);
				sql.setNamedParameter("HISTORICOCREDITO", HISTORICOCREDITO);
				sql.setNamedParameter("HISTORICODEBITO", HISTORICODEBITO);
				sql.executeUpdate();

				// The response marks the operation performed: "A" for an update, "I" for an
				// insert, and no marker when neither branch ran.
				result.addProperty("operacao", "A");
			} else if ("adicao".equals(operacao)) {

				if (sql != null) {
					NativeSql.releaseResources(sql);
					sql = null;
				}
				sql = new NativeSql(jdbc);
				sql.appendSql("INSERT INTO TFPCTF (CONTACREDITO,");
				sql.appendSql("                    CONTADEBITO,");
				sql.appendSql("                    HISTORICOCREDITO,");
				sql.appendSql("                    HISTORICODEBITO,");
				sql.appendSql("                    CODREGFIS,");
				sql.appendSql("                    SEQUENCIA,");
				sql.appendSql("                    TIPCONTABIL,");
				sql.appendSql("                    TIPFOLHA,");
				sql.appendSql("                    CODDEP,");
				sql.appendSql("                    CODGRUPOCTBZ)");
				sql.appendSql("     VALUES (:CONTACREDITO,");
				sql.appendSql("             :CONTADEBITO,");
				sql.appendSql("             :HISTORICOCREDITO,");
				sql.appendSql("             :HISTORICODEBITO,");
				sql.appendSql("             :CODREGFIS,");
				sql.appendSql("             :SEQUENCIA,");
				sql.appendSql("             :TIPCONTABIL,");
				sql.appendSql("             :TIPFOLHA,");
				sql.appendSql("             :CODDEP,");
				sql.appendSql("             :CODGRUPOCTBZ)");

				sql.setNamedParameter("CODREGFIS", CODREGFIS);
				sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
				sql.setNamedParameter("TIPCONTABIL", TIPCONTABIL);
				sql.setNamedParameter("TIPFOLHA", TIPFOLHA);
				sql.setNamedParameter("CODDEP", CODDEP);
				sql.setNamedParameter("CODGRUPOCTBZ", CODGRUPOCTBZ);
				sql.setNamedParameter("CONTACREDITO", CONTACREDITO);
				sql.setNamedParameter("CONTADEBITO", CONTADEBITO);
				sql.setNamedParameter("HISTORICOCREDITO", HISTORICOCREDITO);
				sql.setNamedParameter("HISTORICODEBITO", HISTORICODEBITO);
				sql.executeUpdate();

				result.addProperty("operacao", "I");
			}

			// The list is queried again after the change, so the client receives the exceptions as
			// they now stand.
			result.add("excs", getDadosExcecoes(jdbc, CODREGFIS, CODGRUPOCTBZ, SEQUENCIA, TIPCONTABIL));

		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#N\u00c3\u00a3o foi poss\u00c3\u00advel# realizar a opera\u00c3\u00a7\u00c3\u00a3o.", e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}
		}
	}

	/**
	 * Deletes one exception row identified by all six of its key fields, then returns the
	 * remaining exceptions of that configuration under excAtual. Unlike alterExc, no default is
	 * applied to a missing CODDEP.
	 */
	public void excluirExc(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		JsonObject result = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			String CODREGFIS = JsonUtils.getString(requestBody, "CODREGFIS");
			String SEQUENCIA = JsonUtils.getString(requestBody, "SEQUENCIA");
			String TIPCONTABIL = JsonUtils.getString(requestBody, "TIPCONTABIL");
			String TIPFOLHA = JsonUtils.getString(requestBody, "TIPFOLHA");
			String CODDEP = JsonUtils.getString(requestBody, "CODDEP");
			String CODGRUPOCTBZ = JsonUtils.getString(requestBody, "CODGRUPOCTBZ");

			sql = new NativeSql(jdbc);
			sql.appendSql("DELETE FROM TFPCTF");
			sql.appendSql("      WHERE     CODREGFIS = :CODREGFIS");
			sql.appendSql("            AND SEQUENCIA = :SEQUENCIA");
			sql.appendSql("            AND TIPCONTABIL = :TIPCONTABIL");
			sql.appendSql("            AND TIPFOLHA = :TIPFOLHA");
			sql.appendSql("            AND CODDEP = :CODDEP");
			sql.appendSql("            AND CODGRUPOCTBZ = :CODGRUPOCTBZ");

			sql.setNamedParameter("CODREGFIS", CODREGFIS);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
			sql.setNamedParameter("TIPCONTABIL", TIPCONTABIL);
			sql.setNamedParameter("TIPFOLHA", TIPFOLHA);
			sql.setNamedParameter("CODDEP", CODDEP);
			sql.setNamedParameter("CODGRUPOCTBZ", CODGRUPOCTBZ);
			sql.executeUpdate();

			result = new JsonObject();
			result.add("excAtual", getDadosExcecoes(jdbc, CODREGFIS, CODGRUPOCTBZ, SEQUENCIA, TIPCONTABIL));

		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#N\u00c3\u00a3o foi poss\u00c3\u00advel# excluir o registro.", e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Salva a configuracao contabil de acordo com diferentes tipos de operacoes.
	 */
	public void saveCadastroConf(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject resultJson = new JsonObject();
		NativeSql sql = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			// The configuracao element is cast to JsonObject, so it must be a JSON object; each
			// configuration field is read from it.
			JsonObject configuracao = (JsonObject) JsonUtils.getJsonElement(requestBody, "configuracao");
			String operacao = JsonUtils.getString(requestBody, "operacao");

			BigDecimal CODREGFIS = JsonUtils.getBigDecimal(configuracao, "CODREGFIS");
			BigDecimal SEQUENCIA = JsonUtils.getBigDecimal(configuracao, "SEQUENCIA");
			// When the client sends no sequence, getSequencia assigns one, so an insert can
			// proceed without calling getNovaSequencia first.
			if (SEQUENCIA == null) {
				SEQUENCIA = getSequencia(jdbc, CODREGFIS);
			}

			String TIPCONTABIL = JsonUtils.getString(configuracao, "TIPCONTABIL");
			BigDecimal CODEVENTO = JsonUtils.getBigDecimal(configuracao, "CODEVENTO");
			BigDecimal CONTACREDITO = JsonUtils.getBigDecimal(configuracao, "CONTACREDITO");
			BigDecimal HISTORICOCREDITO = JsonUtils.getBigDecimal(configuracao, "HISTORICOCREDITO");
			BigDecimal CONTADEBITO = JsonUtils.getBigDecimal(configuracao, "CONTADEBITO");
			BigDecimal HISTORICODEBITO = JsonUtils.getBigDecimal(configuracao, "HISTORICODEBITO");
			BigDecimal FORMULAID = JsonUtils.getBigDecimal(configuracao, "FORMULAID");
			BigDecimal CODGRUPOCTBZ = JsonUtils.getBigDecimal(configuracao, "CODGRUPOCTBZ");

			PersistentLocalEntity confEntity = null;
			DynamicVO confVO = null;
			if ("edicao".equals(operacao)) {
				// The entity and a VO are loaded by the same four-part key. Writing the VO back
				// through setValueObject persists the edited fields.
				confEntity = dwfFacade.findEntityByPrimaryKey("ContaContabilFolha", new Object[] { CODREGFIS, SEQUENCIA, TIPCONTABIL, CODGRUPOCTBZ });
				confVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaContabilFolha", new Object[] { CODREGFIS, SEQUENCIA, TIPCONTABIL, CODGRUPOCTBZ });

				confVO.setProperty("CODREGFIS", CODREGFIS);
				confVO.setProperty("SEQUENCIA", SEQUENCIA);
				confVO.setProperty("TIPCONTABIL", TIPCONTABIL);
				confVO.setProperty("CODEVENTO", CODEVENTO);
				confVO.setProperty("CONTACREDITO", CONTACREDITO);
				confVO.setProperty("HISTORICOCREDITO", HISTORICOCREDITO);
				confVO.setProperty("CONTADEBITO", CONTADEBITO);
				confVO.setProperty("HISTORICODEBITO", HISTORICODEBITO);
				// FORMULAID is overwritten only when sent, so an edit without it keeps the stored
				// formula. The other fields are set even when null.
				if (FORMULAID != null) {
					confVO.setProperty("FORMULAID", FORMULAID);
				}
				confVO.setProperty("CODGRUPOCTBZ", CODGRUPOCTBZ);

				confEntity.setValueObject((EntityVO) confVO);
			} else if ("delecao".equals(operacao)) {
				// The delete uses the same four key fields as the edit lookup, so the event and
				// the account fields do not affect which row is removed.
				sql = new NativeSql(jdbc);
				sql.appendSql("DELETE FROM TFPCTB WHERE CODGRUPOCTBZ = :CODGRUPOCTBZ AND CODREGFIS = :CODREGFIS AND SEQUENCIA = :SEQUENCIA AND TIPCONTABIL = :TIPCONTABIL");
				sql.setNamedParameter("CODGRUPOCTBZ", CODGRUPOCTBZ);
				sql.setNamedParameter("CODREGFIS", CODREGFIS);
				sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
				sql.setNamedParameter("TIPCONTABIL", TIPCONTABIL);
				sql.executeUpdate();
			} else {
				// Any operacao other than "edicao" or "delecao" is treated as an insert.
				sql = new NativeSql(jdbc);
				sql.appendSql("INSERT INTO TFPCTB (CODREGFIS, SEQUENCIA, TIPCONTABIL, CODEVENTO, CONTACREDITO, HISTORICOCREDITO, CONTADEBITO, HISTORICODEBITO, FORMULAID, CODGRUPOCTBZ) ");
				sql.appendSql("VALUES (:CODREGFIS, :SEQUENCIA, :TIPCONTABIL, :CODEVENTO, :CONTACREDITO, :HISTORICOCREDITO, :CONTADEBITO, :HISTORICODEBITO, :FORMULAID, :CODGRUPOCTBZ)");
				sql.setNamedParameter("CODREGFIS", CODREGFIS);
				sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
				sql.setNamedParameter("TIPCONTABIL", TIPCONTABIL);
				sql.setNamedParameter("CODEVENTO", CODEVENTO);
				sql.setNamedParameter("CONTACREDITO", CONTACREDITO);
				sql.setNamedParameter("HISTORICOCREDITO", HISTORICOCREDITO);
				sql.setNamedParameter("CONTADEBITO", CONTADEBITO);
				sql.setNamedParameter("HISTORICODEBITO", HISTORICODEBITO);
				sql.setNamedParameter("FORMULAID", FORMULAID);
				sql.setNamedParameter("CODGRUPOCTBZ", CODGRUPOCTBZ);
				sql.executeUpdate();
			}

			// Preenchendo a tabela de contas de controle com a conta de credito cadastrada
			if ("D".equals(TIPCONTABIL) || "F".equals(TIPCONTABIL)) {
				// For types "D" and "F" the credit account is registered in TFPCTA after every
				// operation, including deletion.
				salvaContaCreditoContasControle(jdbc, CONTACREDITO);
			}

			resultJson = FolhaReturnObject.createSuccessReturnObject();
			resultJson.addProperty("result", "SUCCESS");
			resultJson.addProperty("CODEVENTO", CODEVENTO);
			resultJson.addProperty("TIPCONTABIL", TIPCONTABIL);
			resultJson.addProperty("SEQUENCIA", SEQUENCIA);
			// The event description is read from the EventosPessoal entity by CODEVENTO, and this
			// lookup is part of the success path.
			resultJson.addProperty("DESCREVENTO", ((DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EventosPessoal", new Object[] { CODEVENTO })).getProperty("DESCREVENTO").toString());
		} catch (SQLIntegrityConstraintViolationException re) {
			// Constraint violations get the extra property error with the value
			// CONSTRAINT_VIOLATION, so the client can tell them apart from other failures, which
			// carry only result ERROR.
			resultJson = FolhaReturnObject.createExceptionReturnObject("#N\u00c3\u00a3o foi poss\u00c3\u00advel# alterar configura\u00c3\u00a7\u00c3\u00a3o cont\u00c3\u00a1bil.", re);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
			resultJson.addProperty("result", "ERROR");
			resultJson.addProperty("error", "CONSTRAINT_VIOLATION");
		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("#N\u00c3\u00a3o foi poss\u00c3\u00advel# alterar configura\u00c3\u00a7\u00c3\u00a3o cont\u00c3\u00a1bil.", e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
			resultJson.addProperty("result", "ERROR");
		} finally {
			// The session is closed before the response is set, the reverse of the order the other
			// service methods use.
			JapeSession.close(hnd);

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			ctx.setJsonResponse(resultJson);
		}
	}

	/**
	 * Adds a credit account to TFPCTA once, using the caller's wrapper and session. Accounts
	 * already listed and null accounts are left alone.
	 */
	public static void salvaContaCreditoContasControle(JdbcWrapper jdbc, BigDecimal CONTACREDITO) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		NativeSql sqlInsert = null;
		boolean booJaExisteConta = false;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT COUNT(1) AS QTD FROM TFPCTA WHERE CODCTACTB = :CODCTACTB");
			sql.setNamedParameter("CODCTACTB", CONTACREDITO);
			rs = sql.executeQuery();
			
			// A count above zero marks the account as already present; with no row,
			// booJaExisteConta stays false.
			if (rs.next() && rs.getInt("QTD") > 0) {
				booJaExisteConta = true;
			}
			
			// Caso a conta de credito nao tenha salvo ainda
			if (!booJaExisteConta && CONTACREDITO != null) {
				sqlInsert = new NativeSql(jdbc);
				sqlInsert.appendSql("INSERT INTO TFPCTA (CODCTACTB) ");
				sqlInsert.appendSql("VALUES (:CODCTACTB)");

				sqlInsert.setNamedParameter("CODCTACTB", CONTACREDITO);
				sqlInsert.executeUpdate();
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
	}

	/**
	 * Reads the INTEIRO value of the FPEXCECAOCTB parameter from TSIPAR and returns it as a string
	 * inside an array under inteiro; the array is empty when the parameter is missing.
	 */
	public void getPreferenciaExcecao(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet res = null;
		NativeSql sql = null;
		JsonObject resultJson = null;
		JsonObject inteiro = new JsonObject();
		JsonArray result = new JsonArray();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT INTEIRO ");
			sql.appendSql("FROM TSIPAR ");
			sql.appendSql("WHERE CHAVE = 'FPEXCECAOCTB'");

			res = sql.executeQuery();

			while (res.next()) {
				resultJson = new JsonObject();
				resultJson.addProperty("INTEIRO", res.getString("INTEIRO"));
				result.add(resultJson);
			}

			inteiro = FolhaReturnObject.createSuccessReturnObject("inteiro", result);
		} catch (Exception e) {
			inteiro = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar o tipo de exce\u00c3\u00a7\u00c3\u00a3o.", e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(inteiro);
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
	 * Gives the next free sequence for a fiscal record: its maximum plus one, or 1 when it has no
	 * rows. If that value equals the record code it is raised by one more, so record 5 with
	 * maximum 4 gets 6.
	 */
	private BigDecimal getSequencia(JdbcWrapper jdbc, BigDecimal regFis) throws Exception {
		BigDecimal result = BigDecimal.ZERO;

		ResultSet rs = null;
		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT MAX(SEQUENCIA) FROM TFPCTB WHERE CODREGFIS = :CODREGFIS");
			sql.setNamedParameter("CODREGFIS", regFis);
			rs = sql.executeQuery();
			if (rs.next()) {
				// MAX retorna nulo quando o registro fiscal ainda nao possui configuracoes
				BigDecimal maxSequencia = rs.getBigDecimal(1);
				result = (maxSequencia == null ? BigDecimal.ZERO : maxSequencia).add(BigDecimal.ONE);
			}
			if (result.equals(regFis)) {
				result = result.add(BigDecimal.ONE);
			}
		} catch (Exception e) {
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

		return result;
	}

	/**
	 * Lists active chart-of-accounts entries ordered by CTACTB, each with code, number,
	 * description, analytic flag and parent, under contas.
	 */
	public void carregaContas(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet res = null;
		NativeSql sql = null;
		JsonObject resultJson = null;
		JsonArray result = new JsonArray();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = null;					
			if (requestBody.has("CODEMP") && !requestBody.get("CODEMP").isJsonNull()) {
				codEmp = requestBody.get("CODEMP").getAsBigDecimal();
			}
			
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODCTACTB, CTACTB, DESCRCTA, ANALITICA, CODCTACTBPAI FROM TCBPLA WHERE ATIVA = 'S'");
			
			if (codEmp != null) {
				// With a company given, only accounts of the chart that TCBEMP assigns to that
				// company through CODEMPPLACTA are returned.
				sql.appendSql(" AND CODEMP = (SELECT CODEMPPLACTA FROM TCBEMP WHERE CODEMP = :CODEMP)");
			}
			
			sql.appendSql(" ORDER BY CTACTB");			
			
			if (codEmp != null) {
				sql.setNamedParameter("CODEMP", codEmp);
			}
			
			res = sql.executeQuery();

			while (res.next()) {
				JsonObject registro = new JsonObject();
				registro.addProperty("CODCTACTB", res.getBigDecimal("CODCTACTB"));
				registro.addProperty("CTACTB", res.getString("CTACTB"));
				registro.addProperty("DESCRCTA", res.getString("DESCRCTA"));
				registro.addProperty("ANALITICA", res.getString("ANALITICA"));
				registro.addProperty("CODCTACTBPAI", res.getBigDecimal("CODCTACTBPAI"));
				result.add(registro);
			}

			resultJson = FolhaReturnObject.createSuccessReturnObject("contas", result);

		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar contas.", e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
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

	/**
	 * Looks up one active analytic account by the ID code and returns its fields under conta,
	 * optionally limited to the chart of the given company.
	 */
	public void buscaConta(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet res = null;
		NativeSql sql = null;
		JsonObject resultJson = null;
		JsonArray result = new JsonArray();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = null;					
			if (requestBody.has("CODEMP") && !requestBody.get("CODEMP").isJsonNull()) {
				codEmp = requestBody.get("CODEMP").getAsBigDecimal();
			}
			BigDecimal ID = null;					
			if (requestBody.has("ID") && !requestBody.get("ID").isJsonNull()) {
				ID = requestBody.get("ID").getAsBigDecimal();
			}
			
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODCTACTB, CTACTB, DESCRCTA, ANALITICA, CODCTACTBPAI FROM TCBPLA WHERE ATIVA = 'S' AND ANALITICA = 'S' AND CODCTACTB = :ID");
			
			if (codEmp != null && ID != null) {
				sql.appendSql(" AND CODEMP = (SELECT CODEMPPLACTA FROM TCBEMP WHERE CODEMP = :CODEMP)");
			}
			
			sql.appendSql(" ORDER BY CTACTB");			
			
			if (codEmp != null) {
				sql.setNamedParameter("CODEMP", codEmp);
			}
			if (ID != null) {
				sql.setNamedParameter("ID", ID);	
			}
			
			
			res = sql.executeQuery();
			// A single object is filled inside the loop: no row leaves it empty, and with several
			// rows the last one's values remain.
			JsonObject registro = new JsonObject();
			while (res.next()) {
				registro.addProperty("CODCTACTB", res.getBigDecimal("CODCTACTB"));
				registro.addProperty("CTACTB", res.getString("CTACTB"));
				registro.addProperty("DESCRCTA", res.getString("DESCRCTA"));
				registro.addProperty("ANALITICA", res.getString("ANALITICA"));
				registro.addProperty("CODCTACTBPAI", res.getBigDecimal("CODCTACTBPAI"));
			}

			resultJson = FolhaReturnObject.createSuccessReturnObject("conta", registro);

		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("#Falha# ao buscar a conta.", e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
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

	/**
	 * Returns the TCBPLA description of an account, an empty string when no row matches, or null
	 * when the stored description is null; getDadosExcecoes checks for the empty string.
	 */
	private String getDescricaoConta(BigDecimal codConta, JdbcWrapper jdbc) throws Exception {
		String descrConta = "";

		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT DESCRCTA FROM TCBPLA WHERE CODCTACTB = :CODCTACTB");
			sql.setNamedParameter("CODCTACTB", codConta);
			rs = sql.executeQuery();

			if (rs.next()) {
				descrConta = rs.getString("DESCRCTA");
			}
		} catch (Exception e) {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}
		}

		return descrConta;
	}

	/**
	 * Proposes the next sequence for a new configuration of a fiscal record with the same rule as
	 * getSequencia, and fails with a registered error when CODREGFIS is missing.
	 */
	public void getNovaSequencia(ServiceContext ctx) throws Exception {
		JsonObject result = new JsonObject();
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		ResultSet rs = null;
		NativeSql sql = null;
		BigDecimal sequencia = BigDecimal.ZERO;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codRegFis = null;
			if (requestBody.has("CODREGFIS") && !requestBody.get("CODREGFIS").isJsonNull()) {
				codRegFis = requestBody.get("CODREGFIS").getAsBigDecimal();
			}

			if (codRegFis == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00766", new Exception("Imposs\u00c3\u00advel gerar sequ\u00c3\u00aancia para a nova configura\u00c3\u00a7\u00c3\u00a3o devido aus\u00c3\u00aancia do c\u00c3\u00b3digo do Registro Fiscal."));
			}

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT MAX(SEQUENCIA) AS SEQUENCIA FROM TFPCTB WHERE CODREGFIS = :CODREGFIS");
			sql.setNamedParameter("CODREGFIS", codRegFis);
			rs = sql.executeQuery();

			// A record with no configurations gives a null MAX, which becomes 0 and then 1.
			if (rs.next()) {
				sequencia = rs.getBigDecimal("SEQUENCIA");
				if (sequencia == null) {
					sequencia = BigDecimal.ZERO;
				}
				sequencia = sequencia.add(BigDecimal.ONE);
			}

			// For example, CODREGFIS 8 with maximum 7 yields 8, which equals the record code and
			// so becomes 9.
			if (codRegFis.compareTo(sequencia) == 0) {
				sequencia = sequencia.add(BigDecimal.ONE);
			}

			result = FolhaReturnObject.createSuccessReturnObject();
			result.addProperty("sequencia", sequencia);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao gerar sequ\u00c3\u00aancia.", e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}
		}
	}
	
	/**
	 * Ensures that every fiscal record, contabilization group and integrated event combination has
	 * TFPCTB rows for type "N" and, depending on the event's flags, for "F" and "D". Missing rows
	 * are created without accounts; existing rows are not changed.
	 */
	public void atualizaEventos(ServiceContext ctx) throws Exception {				
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject resultJson = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// The session is opened directly on the wrapper and closed in the finally block
			// through JdbcWrapper.closeSession.
			jdbc.openSession();
			
			// The "1=1" condition loads every fiscal record and every group; events are limited to
			// those with INTEGRACTB equal to 'S'.
			String where = "1=1";
			// The same map is passed, still empty, to the three list queries, and is later filled
			// with the four key values for each configuration lookup.
			HashMap<String, Object> params = new HashMap<String, Object>();
			
			List<RegistroFiscal> registroFiscal = RegistroFiscal.findByCriteria(jdbc, where, params);
			List<GrupoContabilizacao> grupoContab = GrupoContabilizacao.findByCriteria(jdbc, where, params);
			
			String whereEvento = "INTEGRACTB='S'";
			List<Eventos> evento = Eventos.findByCriteria(jdbc, whereEvento, params);
			
			for (RegistroFiscal registro : registroFiscal) {
				for (GrupoContabilizacao grupo : grupoContab) {
					for (Eventos evt : evento) {						
						List<String> tipContabilList = new ArrayList<String>();
						
						// "N" is checked for every event. A PROVIFERIAS value of "S" adds "F" and
						// a PROVIDECTERSAL value of "S" adds "D", so an event with both flags
						// needs three rows.
						tipContabilList.add("N");
						if ("S".equals(evt.getPROVIFERIAS())) {
							tipContabilList.add("F");
						}						
						if ("S".equals(evt.getPROVIDECTERSAL())) {
							tipContabilList.add("D");
						}
						
						for (String tipContabil : tipContabilList) {
							String whereConta = "CODREGFIS = :CODREGFIS AND CODGRUPOCTBZ  = :CODGRUPOCTBZ AND CODEVENTO = :CODEVENTO AND TIPCONTABIL = :TIPCONTABIL";
							
							params.put("CODREGFIS", registro.getCODREGFIS());
							params.put("CODGRUPOCTBZ", grupo.getCODGRUPOCTBZ());
							params.put("CODEVENTO", evt.getCODEVENTO());
							params.put("TIPCONTABIL", tipContabil);
							List<ContasContabeis> contas = ContasContabeis.findByCriteria(jdbc, whereConta, params);
							
							// A row is created only when none exists for the four-part
							// combination, so running the method again adds only what is still
							// missing.
							if (contas.size() == 0) {
								ContasContabeis conta = new ContasContabeis();
								conta.setTIPCONTABIL(tipContabil);
								conta.setCODEVENTO(evt.getCODEVENTO());
								conta.setCODREGFIS(registro.getCODREGFIS());
								conta.setCODGRUPOCTBZ(grupo.getCODGRUPOCTBZ());
								// The new sequence comes from FolhaUtils.getNewId over the TFPCTB
								// SEQUENCIA column, not from the per-record max-plus-one rule of
								// getSequencia.
								conta.setSEQUENCIA(FolhaUtils.getNewId(jdbc, "TFPCTB", "SEQUENCIA"));
								conta.setMANTERSALDOMP927("N");
								conta.saveOrUpdate(jdbc);
							}
						}
						
					}
				}
			}
			
			resultJson = FolhaReturnObject.createSuccessReturnObject("result", "SUCCESS");
			
		} catch (Exception e) {
			// This catch builds the exception response but, unlike the other service methods, does
			// not mark the context rollback-only.
			resultJson = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# importar as configurações contábeis.", e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(resultJson);
		}
		
	}

}
