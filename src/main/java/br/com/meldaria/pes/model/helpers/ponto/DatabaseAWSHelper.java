/*
 * Applies database commands sent as JSON by a remote client to a fixed set of point-tracking
 * tables, with each entity name mapped to a table through a whitelist. execute either runs a list
 * of write commands in parallel on a pool of five threads, each with its own JDBC session, or runs
 * one SELECT on a single session and returns its rows. The write paths build UPDATE, INSERT and
 * DELETE statements from client text that must first match the TRECHO_SQL pattern, bind values by
 * name from conditionValues, and try to record each failure as an ErrosPonto row before
 * rethrowing. saveOrUpdate first probes for an existing row and then picks insert or update.
 */
package br.com.meldaria.pes.model.helpers.ponto;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.domain.ponto.ErrosPonto;
import br.com.meldaria.pes.model.folha.domain.ponto.FechamentoPonto;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

public class DatabaseAWSHelper {

	/**
	 * The text the remote client composes into the statements (columns, SET list, ON and WHERE conditions) may hold
	 * only names, :parameters, numbers, operators, brackets and the plain functions listed; the values come bound
	 * from conditionValues. SELECT, FROM and JOIN are refused there, so no table outside the entities is reached.
	 */
	private static final Pattern TRECHO_SQL = Pattern.compile("(?!.*(--|/\\*))(\\s*+((?i:IN|COUNT|MAX|MIN|SUM|AVG|NVL|COALESCE|TRUNC|ROUND|ABS|UPPER|LOWER|TO_CHAR|TO_DATE|TO_NUMBER)(?=\\s*\\()"
			+ "|(?!(?i:SELECT|FROM|JOIN)\\b)[A-Za-z_][A-Za-z0-9_$#]*+(?!\\s*\\((?!\\+\\)))|:[A-Za-z_][A-Za-z0-9_]*+|[0-9.]++|<>|!=|<=|>=|[=<>+*/,().-]))*+\\s*", Pattern.DOTALL);
	/**
	 * Accepts an optional INNER or CROSS, or LEFT, RIGHT or FULL with an optional OUTER, followed
	 * by JOIN, case-insensitive and with surrounding whitespace. For example 'left outer join'
	 * passes and 'NATURAL JOIN' fails.
	 */
	private static final Pattern TIPO_JOIN = Pattern.compile("\\s*((?i:INNER|CROSS|(LEFT|RIGHT|FULL)(\\s+OUTER)?)\\s+)?(?i:JOIN)\\s*");

	/**
	 * Dispatches on isGetCommand: false runs queryList as write commands, and true runs the single
	 * 'command' object as a SELECT. The JapeSession handle opened here is closed in the finally
	 * block for either branch.
	 */
	public static JsonObject execute(JsonObject requestBody) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JsonObject result = new JsonObject();
		ExecutorService threadPool = null; 
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			boolean isGetCommand = JsonUtils.getBoolean(requestBody, "isGetCommand");
			if (!isGetCommand) {
				JsonArray queryList = JsonUtils.getJsonArray(requestBody, "queryList");
				
				// Shared across worker threads. Any failing command sets it, so the overall result
				// reports an error, while the other commands still run.
				final AtomicBoolean falhou = new AtomicBoolean(false);
				// Up to five commands run at once, in no fixed order relative to each other, so a
				// command must not rely on an earlier entry of queryList having completed.
				threadPool = Executors.newFixedThreadPool(5);
				for (JsonElement element : queryList) {
					final JsonObject command = element.getAsJsonObject();
					// Each task opens and closes its own JdbcWrapper session instead of sharing
					// one across threads.
					threadPool.execute(new Runnable() {
						public void run() {
							JdbcWrapper jdbc = null;
							try {
								jdbc = dwfFacade.getJdbcWrapper();
								JdbcWrapperFolha.openSession(jdbc);
								String entity = JsonUtils.getString(command, "entity");
								String operation = JsonUtils.getString(command, "operation");
								
								String fields = JsonUtils.getString(command, "fields");
								String conditions = JsonUtils.getString(command, "conditions");
								JsonObject conditionValues = JsonUtils.getJsonObject(command, "conditionValues");
		
								// An operation other than the four handled below matches no branch
								// and is skipped without setting falhou.
								if ("saveOrUpdate".equals(operation)) {
									String fieldsInsert = JsonUtils.getString(command, "fieldsInsert");
									JsonObject pksValues = JsonUtils.getJsonObject(command, "pksValues");
									executeSaveOrUpdate(jdbc, entity, fields, fieldsInsert, conditions, conditionValues, pksValues);
		
									// Runs only after executeSaveOrUpdate returned without
									// throwing, on the same session, and receives the same
									// conditionValues.
									if ("FechamentoPonto".equals(entity))
										FechamentoPonto.saveLambdaResponse(jdbc, conditionValues);
								} else if ("save".equals(operation)) {
									executeUpdate(jdbc, entity, fields, conditions, conditionValues);
								} else if ("new".equals(operation)) {
									executeInsert(jdbc, entity, fields, conditionValues);
								} else if ("delete".equals(operation)) {
									executeDelete(jdbc, entity, conditions, conditionValues);
								}
							} catch (Exception e) {
								// The exception stops here after the helper methods have recorded
								// it, so the caller learns of the failure only through this flag.
								falhou.set(true);
								System.err.println("[Ponto W] Erro ao executar command vindo da AWS");
								e.printStackTrace();
							} finally {
								JdbcWrapper.closeSession(jdbc);
							}
						}
					});
				}
				
				// shutdown lets queued tasks finish but accepts no new ones; awaitTermination then
				// waits at most one minute.
				threadPool.shutdown();
				boolean concluido = threadPool.awaitTermination(1, TimeUnit.MINUTES);
				// A timeout counts as failure even when falhou is still false.
				if (concluido && !falhou.get())
					result = FolhaReturnObject.createSuccessReturnObject();
				else
					result = FolhaReturnObject.createExceptionReturnObject("Ocorreu um erro ao executar os comandos vindos da AWS.");
			} else {
				// The read path uses a single session on the calling thread.
				JdbcWrapper jdbc = null;
				try {
					jdbc = dwfFacade.getJdbcWrapper();
					JdbcWrapperFolha.openSession(jdbc);
					JsonObject command = JsonUtils.getJsonObject(requestBody, "command");
					
					String entity = JsonUtils.getString(command, "entity");
					String fields = JsonUtils.getString(command, "fields");
					String conditions = JsonUtils.getString(command, "conditions");
					JsonObject conditionValues = JsonUtils.getJsonObject(command, "conditionValues");
					
					JsonArray inner = JsonUtils.getJsonArray(command, "inner");
					
					result = executeSelect(jdbc, entity, fields, inner, conditions, conditionValues);
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				} finally {
					JdbcWrapper.closeSession(jdbc);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// On the write path the pool is already shut down, so this waits up to one more minute
			// only if tasks are still running. After an exception raised during submission, it
			// lets the tasks already submitted finish.
			if (threadPool != null) {
				threadPool.shutdown();
				threadPool.awaitTermination(1, TimeUnit.MINUTES);
				threadPool = null;
			}
			JapeSession.close(hnd);
		}
		return result;
	}

	/**
	 * Builds 'SELECT fields FROM table T0', then one JOIN per inner entry, aliased T1, T2 and so
	 * on in array order, so conditions must use these aliases. Example: a FuncionarioPessoal query
	 * with inner entries for FechamentoPonto and BatidasPonto yields 'FROM TFPFUN T0 <type> TFPRPO
	 * T1 ON ... <type> TFPPONBATIDAS T2 ON ...'. The rows are returned under the key "values".
	 */
	private static JsonObject executeSelect(JdbcWrapper jdbc, String entity, String fields, JsonArray inner, String conditions, JsonObject conditionValues) throws Exception{
		
		JsonObject result = null;
		StringBuilder query = new StringBuilder();
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			// Entity names resolve through the read whitelist, which also covers
			// FuncionarioPessoal and BatidasOriginais.
			String table = getTableByEntity(entity);
				
			query.append("SELECT " + checkFragment(TRECHO_SQL, fields) + " FROM " + table + " T0 ");
			if (inner != null) {
				int i = 1;
				for (JsonElement element : inner) {
					JsonObject obj = element.getAsJsonObject();
					String tabAlias = "T" + i;
					
					String type = JsonUtils.getString(obj, "type");
					query.append(checkFragment(TIPO_JOIN, type) + " ");
					
					String innerEntity = JsonUtils.getString(obj, "entity");
					String tableOn = getTableByEntity(innerEntity);
					query.append(tableOn + " " + tabAlias);
					
					String onCondition = JsonUtils.getString(obj, "condition");
					query.append(" ON " + checkFragment(TRECHO_SQL, onCondition) + " ");
					i++;
				}
			}
			
			sql = new NativeSql(jdbc);
			// Without conditions or without conditionValues, no WHERE is added and the query runs
			// over the joined tables unfiltered. Parameters are bound only in the WHERE case, so
			// ON conditions can use :names only when conditions is also given.
			if (conditions != null && !"".equals(conditions) && conditionValues != null) {
				query.append(" WHERE " + checkFragment(TRECHO_SQL, conditions));
				Map<String, Object> params = JsonUtils.convertJsonObjectToMap(conditionValues);
				if (params != null && params.size() > 0) {
					// Each key of conditionValues becomes a named parameter, so {"CODEMP":1} binds
					// :CODEMP.
					for (String param : params.keySet()) {
						sql.setNamedParameter(param, params.get(param));
					}
				}
			}
			sql.appendSql(query.toString());
			
			rs = sql.executeQuery();
			
			result = JsonUtils.buildJsonObjectFromResultSet("values", rs);
		} catch (Exception e) {
			System.err.println("Ocorreu um erro ao executar o comando SELECT.");
			e.printStackTrace();
			throw e;
		} finally {
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (sql != null) {
					NativeSql.releaseResources(sql);
					sql = null;
				}
				query = null;
			}
		}
		return result;
	}

	/**
	 * Builds 'UPDATE table SET fields WHERE conditions', checking both fragments and binding
	 * values from conditionValues. It returns a success object, or an error object when
	 * executeUpdate reports false.
	 */
	public static JsonObject executeUpdate(JdbcWrapper jdbc, String entity, String fields, String conditions, JsonObject conditionValues) throws Exception {
		JsonObject result = null;
		StringBuilder query = new StringBuilder();
		NativeSql sql = null;
		String table = null;
		try {
			// A missing SET or WHERE is refused up front, so this method never issues an UPDATE
			// without a WHERE clause.
			if (conditions == null || "".equals(conditions) || conditionValues == null || fields == null || "".equals(fields)) 
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01309", new IllegalArgumentException("Parâmetros inválidos."));
			
			// Only entities on the modify whitelist are accepted.
			table = getTableByEntityToModify(entity);
				
			query.append("UPDATE " + table);
			query.append(" SET " + checkFragment(TRECHO_SQL, fields));
			query.append(" WHERE " + checkFragment(TRECHO_SQL, conditions));
			
			sql = new NativeSql(jdbc);
			sql.appendSql(query.toString());
			Map<String, Object> params = JsonUtils.convertJsonObjectToMap(conditionValues);
			if (params != null && params.size() > 0) {
				for (String param : params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}
			}
			if (sql.executeUpdate()) {
				result = FolhaReturnObject.createSuccessReturnObject();
			} else {
				result = FolhaReturnObject.createExceptionReturnObject("Ocorreu um erro ao realizar a operação save.");
			}
		} catch (Exception e) {
			// CODEMP and CODFUNC are read from conditionValues for the error record. Each lookup
			// falls back to null when it throws.
			BigDecimal codEmp;
			try {
				codEmp = JsonUtils.getBigDecimal(conditionValues, "CODEMP");
			} catch (Exception e2) {
				codEmp = null;
			}
			BigDecimal codFunc;
			try {
				codFunc = JsonUtils.getBigDecimal(conditionValues, "CODFUNC");
			} catch (Exception e2) {
				codFunc = null;
			}
			JsonObject jsonErro = new JsonObject();
			// When the entity could not be resolved, the record keeps the raw entity name in place
			// of a table.
			jsonErro.addProperty("tabela", table != null ? table : entity);
			jsonErro.addProperty("campos", fields);
			jsonErro.addProperty("condicoes", conditions);
			jsonErro.add("valores", conditionValues);
			ErrosPonto erro = new ErrosPonto(codEmp, codFunc, null, "DataBaseAWSHelper - Update", jsonErro);
			// The error row is written on the same jdbc as the failed statement. If that write
			// also fails it is only printed, and the original exception is rethrown either way.
			try {
				erro.insert(jdbc);
				result = FolhaReturnObject.createExceptionReturnObject("Erro ao executar comando UPDATE.", e);
			} catch (Exception e2) {
				System.err.println("Ocorreu um erro ao executar o comando UPDATE.");
				e2.printStackTrace();
			}
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			query = null;
		}
		return result;
	}

	public static JsonObject executeInsert(JdbcWrapper jdbc, String entity, String fields, JsonObject conditionValues) throws Exception {
		JsonObject result = null;
		StringBuilder query = new StringBuilder();
		NativeSql sql = null;
		String table = null;
		try {
			// No conditions are needed here; conditionValues supplies the inserted values.
			if (conditionValues == null || fields == null || "".equals(fields)) 
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01310", new IllegalArgumentException("Parâmetros inválidos."));
			
			table = getTableByEntityToModify(entity);
			
			query.append("INSERT INTO " + table);
			query.append(" (" + checkFragment(TRECHO_SQL, fields) + ")");
			query.append(" VALUES (:");
			// Placeholder names come from fields itself: 'CODEMP,CODFUNC,DTBATIDA' gives 'VALUES
			// (:CODEMP,:CODFUNC,:DTBATIDA)'. Each column therefore needs a key of the same name in
			// conditionValues. With a space after a comma, 'A, B' gives ':A,: B'.
			String fieldsValues = fields.replaceAll(",", ",:");
			query.append(fieldsValues + ")");
			
			sql = new NativeSql(jdbc);
			sql.appendSql(query.toString());
			Map<String, Object> params = JsonUtils.convertJsonObjectToMap(conditionValues);
			if (params != null && params.size() > 0) {
				for (String param : params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}
			}
			if (sql.executeUpdate()) {
				result = FolhaReturnObject.createSuccessReturnObject();
			} else {
				result = FolhaReturnObject.createExceptionReturnObject("Ocorreu um erro ao realizar a operação new.");
			}
		} catch (Exception e) {
			BigDecimal codEmp;
			try {
				codEmp = JsonUtils.getBigDecimal(conditionValues, "CODEMP");
			} catch (Exception e2) {
				codEmp = null;
			}
			BigDecimal codFunc;
			try {
				codFunc = JsonUtils.getBigDecimal(conditionValues, "CODFUNC");
			} catch (Exception e2) {
				codFunc = null;
			}
			JsonObject jsonErro = new JsonObject();
			jsonErro.addProperty("tabela", table != null ? table : entity);
			jsonErro.addProperty("campos", fields);
			jsonErro.add("valores", conditionValues);
			ErrosPonto erro = new ErrosPonto(codEmp, codFunc, null, "DataBaseAWSHelper - Insert", jsonErro);
			try {
				erro.insert(jdbc);
				result = FolhaReturnObject.createExceptionReturnObject("Erro ao executar comando INSERT.", e);
			} catch (Exception e2) {
				System.err.println("Ocorreu um erro ao executar o comando INSERT.");
				e2.printStackTrace();
			}
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			query = null;
		}
		return result;
	}

	public static JsonObject executeDelete(JdbcWrapper jdbc, String entity, String conditions, JsonObject conditionValues) throws Exception {
		JsonObject result = null;
		StringBuilder query = new StringBuilder();
		NativeSql sql = null;
		String table = null;
		try {
			// Conditions are mandatory, so this method never builds a DELETE without a WHERE
			// clause.
			if (conditions == null || "".equals(conditions) || conditionValues == null) 
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01311", new IllegalArgumentException("Parâmetros inválidos."));
					
			table = getTableByEntityToModify(entity);
			
			query.append("DELETE FROM " + table);
			query.append(" WHERE " + checkFragment(TRECHO_SQL, conditions));
			
			sql = new NativeSql(jdbc);
			sql.appendSql(query.toString());
			
			Map<String, Object> params = JsonUtils.convertJsonObjectToMap(conditionValues);
			// A null map returns an error object without running the statement; the finally block
			// still releases sql.
			if (params == null) {
				return FolhaReturnObject.createExceptionReturnObject("Os parâmetros informados não estão corretos, por favor verifique.");
			} else if (params.size() > 0) {
				for (String param : params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}
				
				if (sql.executeUpdate()) {
					result = FolhaReturnObject.createSuccessReturnObject();
				} else {
					result = FolhaReturnObject.createExceptionReturnObject("Ocorreu um erro ao realizar a operação delete.");
				}
			} else {
				// An empty conditionValues also returns an error object without deleting anything.
				result = FolhaReturnObject.createExceptionReturnObject("Ocorreu um erro ao verificar condições da operação.");
			}
		} catch (Exception e) {
			BigDecimal codEmp;
			try {
				codEmp = JsonUtils.getBigDecimal(conditionValues, "CODEMP");
			} catch (Exception e2) {
				codEmp = null;
			}
			BigDecimal codFunc;
			try {
				codFunc = JsonUtils.getBigDecimal(conditionValues, "CODFUNC");
			} catch (Exception e2) {
				codFunc = null;
			}
			JsonObject jsonErro = new JsonObject();
			jsonErro.addProperty("tabela", table != null ? table : entity);
			jsonErro.addProperty("condicoes", conditions);
			jsonErro.add("valores", conditionValues);
			ErrosPonto erro = new ErrosPonto(codEmp, codFunc, null, "DataBaseAWSHelper - Delete", jsonErro);
			try {
				erro.insert(jdbc);
				result = FolhaReturnObject.createExceptionReturnObject("Erro ao executar comando DELETE.", e);
			} catch (Exception e2) {
				System.err.println("Ocorreu um erro ao executar o comando DELETE.");
				e2.printStackTrace();
			}
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			query = null;
		}
		return result;
	}

	/**
	 * The existence probe binds conditions from pksValues, so its parameters must be keys of
	 * pksValues. A missing row leads to executeInsert with fieldsInsert and conditionValues. An
	 * existing row leads to executeUpdate with fields and conditions, where conditions is bound
	 * from conditionValues, so those keys must be present there too.
	 */
	public static JsonObject executeSaveOrUpdate(JdbcWrapper jdbc, String entity, String fields, String fieldsInsert, String conditions, JsonObject conditionValues, JsonObject pksValues) throws Exception {
		JsonObject result = null;
		try {
			boolean existsValue = checkExistence(jdbc, entity, conditions, pksValues);
			if (!existsValue) {
				result = executeInsert(jdbc, entity, fieldsInsert, conditionValues);
			} else {
				result = executeUpdate(jdbc, entity, fields, conditions, conditionValues);
			}
		} catch (Exception e) {
			BigDecimal codEmp;
			try {
				codEmp = JsonUtils.getBigDecimal(conditionValues, "CODEMP");
			} catch (Exception e2) {
				codEmp = null;
			}
			BigDecimal codFunc;
			try {
				codFunc = JsonUtils.getBigDecimal(conditionValues, "CODFUNC");
			} catch (Exception e2) {
				codFunc = null;
			}
			JsonObject jsonErro = new JsonObject();
			jsonErro.addProperty("tabela", entity);
			jsonErro.addProperty("campos", fields);
			jsonErro.addProperty("camposInsert", fieldsInsert);
			jsonErro.addProperty("condicoes", conditions);
			jsonErro.add("valores", conditionValues);
			jsonErro.add("valoresPKs", pksValues);
			ErrosPonto erro = new ErrosPonto(codEmp, codFunc, null, "DataBaseAWSHelper - saveOrUpdate", jsonErro);
			try {
				erro.insert(jdbc);
				result = FolhaReturnObject.createExceptionReturnObject("Erro ao executar comando saveOrUpdate.", e);
			} catch (Exception e2) {
				System.err.println("Ocorreu um erro ao executar o comando saveOrUpdate.");
				e2.printStackTrace();
			}
			throw e;
		}
		return result;
	}

	

	/**
	 * Returns true when the query yields at least one row; the selected constant 1 is never null,
	 * so the first-column check passes for any row. Without conditions or values, it tests whether
	 * the table has any row at all. It uses the read whitelist.
	 */
	private static boolean checkExistence(JdbcWrapper jdbc, String entity, String conditions, JsonObject conditionValues) throws Exception {
		StringBuilder query = new StringBuilder();
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			String table = getTableByEntity(entity);
				
			query.append("SELECT 1 FROM " + table);
			
			sql = new NativeSql(jdbc);
			if (conditions != null && !"".equals(conditions) && conditionValues != null) {
				query.append(" WHERE " + checkFragment(TRECHO_SQL, conditions));
				Map<String, Object> params = JsonUtils.convertJsonObjectToMap(conditionValues);
				if (params != null && params.size() > 0) {
					for (String param : params.keySet()) {
						sql.setNamedParameter(param, params.get(param));
					}
				}
			}
			sql.appendSql(query.toString());
			
			rs = sql.executeQuery();
			if (rs.next()) {
				if (rs.getObject(1) != null) {
					return true;
				} else {
					return false;
				}
			}
			return false;
		} catch (Exception e) {
			throw e;
		} finally {
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (sql != null) {
					NativeSql.releaseResources(sql);
					sql = null;
				}
				query = null;
			}
		}
	}

	/**
	 * Returns the fragment unchanged when the whole text matches the pattern, otherwise throws. A
	 * null fragment passes through unchecked.
	 */
	private static String checkFragment(Pattern pattern, String fragment) {
		if (fragment != null && !pattern.matcher(fragment).matches())
			throw new IllegalArgumentException("Trecho de SQL não permitido: " + fragment);
		return fragment;
	}

	/**
	 * Maps entity names to tables for reading; an unknown or null name throws a registered
	 * IllegalArgumentException. Table names in every statement come from this method or
	 * getTableByEntityToModify, never directly from the request.
	 */
	private static String getTableByEntity(String entity) throws Exception {
		if ("BatidasPonto".equals(entity))
			return "TFPPONBATIDAS";
		if ("LocalBatidaPonto".equals(entity))
			return "TFPPONRAIO";
		if ("FuncionarioPessoal".equals(entity))
			return "TFPFUN";
		if ("BatidasOriginais".equals(entity))
			return "TFPAFDT";
		if ("FechamentoPonto".equals(entity))
			return "TFPRPO";
		if ("MovimentoBancoHoras".equals(entity))
			return "TFPBHM";
		if ("TabelaSaldo".equals(entity))
			return "TFPBHS";
		else {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01312", new IllegalArgumentException("Entidade não localizada ou não permitida para esta operação."));
		}
	}
	
	/**
	 * Same mapping without FuncionarioPessoal and BatidasOriginais, so those two entities can be
	 * read or joined but not written.
	 */
	private static String getTableByEntityToModify(String entity) throws Exception {
		if ("BatidasPonto".equals(entity))
			return "TFPPONBATIDAS";
		if ("LocalBatidaPonto".equals(entity))
			return "TFPPONRAIO";
		if ("FechamentoPonto".equals(entity))
			return "TFPRPO";
		if ("MovimentoBancoHoras".equals(entity))
			return "TFPBHM";
		if ("TabelaSaldo".equals(entity))
			return "TFPBHS";
		else {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01313", new IllegalArgumentException("Entidade não localizada ou não permitida para esta operação."));
		}
	}
}
