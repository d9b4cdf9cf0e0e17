/*
 * Manages salary and working-hour reductions for employees through request handlers that list,
 * register, apply, change, close and undo them. Three tables are involved: TFPCPU holds one row
 * per reduction, TFPFUN holds each employee's current pay, hours and reduction fields, and TFPFCPU
 * holds the per-employee history. Each public handler opens a JapeSession and a JDBC session,
 * reads the JSON body from the ServiceContext, runs native SQL and writes its JSON response in
 * finally. Private helpers reuse the caller's JdbcWrapper, and getListCodFuncs turns employee
 * arrays into comma lists that are spliced into IN clauses. gerarReducao looks up the reduction's
 * SEQUENCIA in TFPCPU when the request carries none, so the row written by saveReducao must exist
 * first.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.ArquivoBEMHelper;
import br.com.meldaria.pes.model.helpers.ReducaoSalarialHelper;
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
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.ejb.SessionBean;

/**
 * Each public method is a request handler taking a ServiceContext and reporting through
 * setJsonResponse. The only instance state is the shared date formatter, which turns dates into
 * dd/MM/yyyy strings for the JSON objects passed to the history helpers.
 */
public class ReducaoSalarialFMSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;
	
	/**
	 * One SimpleDateFormat per bean instance; it is not thread-safe, so it is not shared as a static.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	
	/**
	 * Lists TFPCPU reductions, filtered by up to four optional request fields, and adds a computed
	 * STATUS to each row. The response holds the rows under "reducoes" plus the provider's row
	 * count and primary-key result.
	 */
	public void getReducoes(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet res = null;
		NativeSql sql = null;
		FolhaSqlProvider sqlProvider = null;
		JsonObject resultJson = null;
		JsonObject reducoes = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			// Tracks whether a WHERE has already been written, so the first filter opens with
			// WHERE and each later one with AND. For example, codEmp and sindicato alone produce "
			// WHERE CODEMP = :CODEMP AND CODSIND = :CODSIND".
			boolean param = false;
			// The provider receives the client's jsonInfo and is later asked for the row count and
			// the pks result placed in the response, so the statement and parameters must be
			// handed to it and not executed directly.
			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
				.setJsonInfo(jsonInfo)
				.useAsSubSelect()
				.build();
			
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("SELECT");
			stringBuilder.append(" CPU.CODEMP AS CODEMP");
			// Scalar subselects fetch the company and union names in the same query and yield NULL
			// when no TFPCPU code matches.
			stringBuilder.append(", (SELECT NOMEFANTASIA FROM TSIEMP WHERE CODEMP = CPU.CODEMP) AS NOMEFANTASIA");
			stringBuilder.append(", CPU.DTINICIO AS DTINICIO");
			stringBuilder.append(", CPU.DTFIM AS DTFIM");
			stringBuilder.append(", CPU.JUSTIFICATIVA AS JUSTIFICATIVA");
			stringBuilder.append(", CPU.VLRCPU AS VLRCPU");
			stringBuilder.append(", CPU.CODSIND AS CODSIND");
			stringBuilder.append(", (SELECT NOMESIND FROM TFPSIN WHERE CODSIND = CPU.CODSIND) AS NOMESIND");
			stringBuilder.append(", CPU.AJUDACOMP AS AJUDACOMP");
			stringBuilder.append(", CPU.SUSPCONTRATO AS SUSPCONTRATO");
			stringBuilder.append(", CPU.SEQUENCIA AS SEQUENCIA");
			stringBuilder.append(" FROM TFPCPU CPU");


			// A filter applies only when the key is present with a non-null, non-empty value, so
			// sending "" for a field behaves the same as leaving it out.
			if (requestBody.has("codEmp") && JsonUtils.getString(requestBody, "codEmp") != null && !"".equals(JsonUtils.getString(requestBody, "codEmp"))) {
				stringBuilder.append(!param ? " WHERE " : " AND "); 
				stringBuilder.append("CODEMP = :CODEMP");
				sqlProvider.setNamedParameter("CODEMP",JsonUtils.getBigDecimal(requestBody, "codEmp"));
				param = true;
			}

			if (requestBody.has("inicio") && JsonUtils.getString(requestBody, "inicio") != null && !"".equals(JsonUtils.getString(requestBody, "inicio"))) {
				stringBuilder.append(!param ? " WHERE " : " AND ");
				// Dates are matched with equality, so the filter only hits reductions whose stored
				// start has exactly this timestamp, not ones that merely overlap it.
				Timestamp dtInicio = JsonUtils.getTimestamp(requestBody, "inicio");
				
				stringBuilder.append("DTINICIO = :DTINICIO");
				sqlProvider.setNamedParameter("DTINICIO", dtInicio);
				param = true;
			}

			if (requestBody.has("fim") && JsonUtils.getString(requestBody, "fim") != null && !"".equals(JsonUtils.getString(requestBody, "fim"))) {
				stringBuilder.append(!param ? " WHERE " : " AND ");
				Timestamp dtfim = JsonUtils.getTimestamp(requestBody, "fim");
				stringBuilder.append("DTFIM = :DTFIM");
				sqlProvider.setNamedParameter("DTFIM", dtfim);
				param = true;
			}

			if (requestBody.has("sindicato") && JsonUtils.getString(requestBody, "sindicato") != null && !"".equals(JsonUtils.getString(requestBody, "sindicato"))) {
				stringBuilder.append(!param ? " WHERE " : " AND ");
				BigDecimal codSind = JsonUtils.getBigDecimal(requestBody, "sindicato");
				stringBuilder.append("CODSIND = :CODSIND");
				sqlProvider.setNamedParameter("CODSIND", codSind);
				param = true;
			}

			sqlProvider.setSqlStatement(stringBuilder.toString());
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();
			JsonArray result = new JsonArray();
			// Taken once before the loop so that every row is judged against the same instant.
			Timestamp now = TimeUtils.getNow();
			while (res.next()) {
				resultJson = new JsonObject();
				resultJson.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
				resultJson.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
				// The null check uses getDate and the formatting uses getTimestamp on the same
				// column, so a NULL date reaches the JSON as null instead of a formatted string.
				resultJson.addProperty("DTINICIO", res.getDate("DTINICIO") == null ? null : TimeUtils.formataDDMMYYYY(res.getTimestamp("DTINICIO")));
				resultJson.addProperty("DTFIM", res.getDate("DTFIM") == null ? null : TimeUtils.formataDDMMYYYY(res.getTimestamp("DTFIM")));
				resultJson.addProperty("JUSTIFICATIVA", res.getString("JUSTIFICATIVA"));
				// JDBC getFloat returns 0 for SQL NULL, so a reduction stored without VLRCPU (see
				// saveReducao) is reported as 0.0.
				resultJson.addProperty("VLRCPU", res.getFloat("VLRCPU"));
				resultJson.addProperty("CODSIND", res.getBigDecimal("CODSIND"));
				resultJson.addProperty("NOMESIND", res.getString("NOMESIND"));
				// The flag is left out of the row when the column is NULL; otherwise it is true
				// only for "S" and false for any other text.
				if (res.getString("AJUDACOMP") != null)
					resultJson.addProperty("AJUDACOMP", res.getString("AJUDACOMP").equals("S"));
				if (res.getString("SUSPCONTRATO") != null)
					resultJson.addProperty("SUSPCONTRATO", res.getString("SUSPCONTRATO").equals("S"));
				resultJson.addProperty("SEQUENCIA", res.getBigDecimal("SEQUENCIA"));

				BigDecimal CODEMP = res.getBigDecimal("CODEMP");
				BigDecimal CODSIND = res.getBigDecimal("CODSIND");	
				Timestamp DTINICIO = res.getTimestamp("DTINICIO");
				
				// STATUS is 2 when an end date exists and has already passed. Otherwise it is 0
				// when getStatus finds at least one employee whose DTINICIORED equals this
				// reduction's start, and 1 when it finds none. A reduction with no end date never
				// gets 2.
				if (res.getDate("DTFIM") != null) {
					if (res.getTimestamp("DTFIM").before(now)) {
						//encerrada		
						resultJson.addProperty("STATUS", 2);
					} else {
						// getStatus runs one COUNT query per listed reduction, on the same JDBC
						// session as the open result set.
						boolean status = getStatus(CODEMP,
								CODSIND, DTINICIO, jdbc);
						if (status) {
							//em andamento
							resultJson.addProperty("STATUS", 0);
						} else {
							//pausada
							resultJson.addProperty("STATUS", 1);
						}
					}
				} else {
					boolean status = getStatus(CODEMP, CODSIND, DTINICIO, jdbc);
					if (status) {
						//em andamento
						resultJson.addProperty("STATUS", 0);
					} else {
						//pausada
						resultJson.addProperty("STATUS", 1);
					}
				}

				// These two properties carry the same constant values on every row.
				resultJson.addProperty("SAVE", true);
				
				resultJson.addProperty("FILTRO", "all");
				
				result.add(resultJson);
			}
			reducoes = FolhaReturnObject.createSuccessReturnObject();
			reducoes.add("reducoes", result);
			if(sqlProvider != null) {
				// totalSize comes from the provider, not from the number of rows read in the loop.
				reducoes.addProperty("totalSize",sqlProvider.getSqlRowCount());
				JsonObject pksResult = sqlProvider.getResultFromPks();
				if(pksResult != null) {
					reducoes.add("pksResult", pksResult);
				}
			}
		} catch (Exception e) {
			// The error response is built before rethrowing. The finally block still runs and
			// sends it, so the client receives it even though the exception also propagates.
			reducoes = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar a lista de reduções.", e);
			throw e;
		} finally {
			
			// Cleanup releases statement resources, closes the result set, closes the JDBC session
			// and the JapeSession, and sets the response. It runs on success and on failure alike,
			// and each step checks for null because a failure can happen before the object was
			// created.
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				try {
					res.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				res = null;
			}
			if (jdbc != null) {
				jdbc.closeSession();
				jdbc = null;
			}
			JapeSession.close(hnd);
			ctx.setJsonResponse(reducoes);
		}
	}
	
	/**
	 * Builds a text file through ArquivoBEMHelper from the employee array, file type and the two
	 * check digits, and returns it under "arquivo". No database session is opened here. Any
	 * exception is printed and turned into an error response carrying its message, and it is not
	 * rethrown.
	 */
	public void gerarArquivoBEM(ServiceContext ctx) throws Exception{
		JsonObject result = new JsonObject();
		
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray funcionarios = JsonUtils.getJsonArray(requestBody, "funcionarios");
			String tipoArquivo = JsonUtils.getString(requestBody, "tipoArquivo");
			String digitoAgencia = JsonUtils.getString(requestBody, "digitoAgencia");
			String digitoConta = JsonUtils.getString(requestBody, "digitoConta");
			
			String arquivo = ArquivoBEMHelper.gerarArquivoBEM(tipoArquivo,funcionarios,digitoAgencia,digitoConta);
			
			JsonObject arquivoJson = new JsonObject();
			arquivoJson.addProperty("arquivo", arquivo);
			
			result = FolhaReturnObject.createSuccessReturnObject("arquivo", arquivoJson);
		}catch (Exception e) {
			e.printStackTrace();
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage());
			
		}finally {
			ctx.setJsonResponse(result);
		}
	}
	
	/**
	 * Lists the employees of one company whose TFPFCPU history has a given STATUS, leaving out
	 * employees with SITUACAO 0 or 8, ordered by company and employee code.
	 */
	public void getFuncionariosGeracao(ServiceContext ctx) throws Exception {
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet res = null;
		NativeSql sql = null;
		FolhaSqlProvider sqlProvider = null;
		JsonObject funcionario = null;
		JsonObject funcionarios = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			
			// Both values are bound unconditionally. Under SQL equality a null CODEMP or STATUS
			// matches no row, so the list comes back empty instead of unfiltered.
			BigDecimal CODEMP = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			String STATUS = JsonUtils.getString(requestBody, "STATUS");
			
			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
					.setJsonInfo(jsonInfo)
					.useAsSubSelect()
					.build();
			
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("SELECT ");
			stringBuilder.append("	FUN.CODEMP, ");
			stringBuilder.append("	FUN.CODFUNC, ");
			stringBuilder.append("	FUN.NOMEFUNC, ");
			stringBuilder.append("	FCPU.SEQCPU, ");
			stringBuilder.append("	FCPU.STATUS ");
			stringBuilder.append("FROM TFPFUN FUN ");
			// Inner join: an employee appears once per matching TFPFCPU row, so an employee with
			// several history rows in the same status is listed several times.
			stringBuilder.append("INNER JOIN TFPFCPU FCPU ON FCPU.CODEMP = FUN.CODEMP AND FCPU.CODFUNC = FUN.CODFUNC ");
			stringBuilder.append("WHERE FCPU.STATUS = :STATUS AND FUN.CODEMP = :CODEMP AND FUN.SITUACAO NOT IN (0, 8)");
									
			sqlProvider.setSqlStatement(stringBuilder.toString());
			// The ordering is passed to the provider separately from the statement text, which has
			// no ORDER BY of its own.
			sqlProvider.addOrderCondition("FUN.CODEMP, FUN.CODFUNC");
			sqlProvider.setNamedParameter("CODEMP", CODEMP);
			sqlProvider.setNamedParameter("STATUS", STATUS);
						
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();
			JsonArray result = new JsonArray();
			while (res.next()) {
				funcionario = new JsonObject();
				funcionario.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
				funcionario.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
				funcionario.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
				funcionario.addProperty("SEQCPU", res.getBigDecimal("SEQCPU"));
				funcionario.addProperty("STATUS", res.getString("STATUS"));
				result.add(funcionario);
			}
			funcionarios = FolhaReturnObject.createSuccessReturnObject("funcionariosGeracao", result, sqlProvider);
			
			
		    
		} catch (Exception e) {
			funcionarios = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar a lista de funcionários para geração de arquivo do BEM.", e);
			throw e;
		} finally {
			
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				try {
					res.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				res = null;
			}
			if (jdbc != null) {
				jdbc.closeSession();
				jdbc = null;
			}
			JapeSession.close(hnd);
			ctx.setJsonResponse(funcionarios);
		}
		
	}
		
	/**
	 * Registers a new reduction as one TFPCPU row, using a SEQUENCIA drawn from
	 * FolhaUtils.getNewId for the TFPCPU table. On success the response is an empty JSON object.
	 */
	public void saveReducao(ServiceContext ctx) throws Exception {
		NativeSql sql = null;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody().getAsJsonObject("reducao");
			
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			Timestamp dtInicio = JsonUtils.getTimestamp(requestBody, "DTINICIO");
			Timestamp dtFim = JsonUtils.getTimestamp(requestBody, "DTFIM");
			String justificativa = JsonUtils.getString(requestBody, "JUSTIFICATIVA");
			BigDecimal percentual = JsonUtils.getBigDecimal(requestBody, "VLRCPU");
			BigDecimal codSind = JsonUtils.getBigDecimal(requestBody, "CODSIND");
			// Booleans are stored as "S" or "N", the same convention every other statement in this
			// class reads and writes.
			boolean ajudaComp = JsonUtils.getBoolean(requestBody, "AJUDACOMP");
			boolean suspContrato = JsonUtils.getBoolean(requestBody, "SUSPCONTRATO");
			BigDecimal sequencia = FolhaUtils.getNewId(jdbc, "TFPCPU", "SEQUENCIA");
			
			sql = new NativeSql(jdbc);
			
			
			// VLRCPU is left out of both the column list and the VALUES list when no percentage is
			// sent, so the two lists stay aligned. With a null percentual the insert lists CODEMP,
			// DTINICIO, DTFIM, JUSTIFICATIVA, CODSIND, AJUDACOMP, SUSPCONTRATO, SEQUENCIA.
			sql.appendSql("INSERT INTO TFPCPU (CODEMP, DTINICIO, DTFIM, JUSTIFICATIVA, "+(percentual != null ?"VLRCPU, ":"")+"CODSIND, AJUDACOMP, SUSPCONTRATO, SEQUENCIA)\n");
			sql.appendSql("VALUES(:CODEMP, :DTINICIO, :DTFIM, :JUSTIFICATIVA, "+(percentual != null ?":VLRCPU, ":"")+":CODSIND, :AJUDACOMP, :SUSPCONTRATO, :SEQUENCIA)");
			
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("DTINICIO", dtInicio);
			sql.setNamedParameter("DTFIM", dtFim);
			sql.setNamedParameter("JUSTIFICATIVA", justificativa);
			// The parameter is bound only when its placeholder was written into the statement
			// above.
			if(percentual != null) {
				sql.setNamedParameter("VLRCPU", percentual);
			}
			sql.setNamedParameter("CODSIND", codSind);
			sql.setNamedParameter("AJUDACOMP", ajudaComp ? "S" : "N");
			sql.setNamedParameter("SUSPCONTRATO", suspContrato ? "S" : "N");
			sql.setNamedParameter("SEQUENCIA", sequencia);
			
			sql.executeUpdate();
			
		} catch (SQLIntegrityConstraintViolationException e) {
			e.printStackTrace();
			
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# incluir a redução salarial pois já existe uma outra redução cadastrada para essa empresa, sindicato e data início com o mesmo percentual de redução.");
			
		} catch (Exception e) {
			e.printStackTrace();
			
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (jdbc != null) {
				jdbc.closeSession();
				jdbc = null;
			}
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}
	
	/**
	 * Changes the end date, flags and justification of an existing reduction, then carries the new
	 * end date over to the affected employees and their history. No response body is set here.
	 */
	public void updateReducao(ServiceContext ctx) throws Exception {
		NativeSql sql = null;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody().getAsJsonObject("reducao");
			
			Timestamp dtFim = JsonUtils.getTimestamp(requestBody, "DTFIM");
			String justificativa = JsonUtils.getString(requestBody, "JUSTIFICATIVA");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			Timestamp dtInicio = JsonUtils.getTimestamp(requestBody, "DTINICIO");
			BigDecimal codSind = JsonUtils.getBigDecimal(requestBody, "CODSIND");
			BigDecimal percCpu = JsonUtils.getBigDecimal(requestBody, "VLRCPU");
			// SEQUENCIA is not used to locate the TFPCPU row, which is found by company, start
			// date, union and percentage. It only narrows the employee and history queries that
			// follow.
			BigDecimal sequencia = JsonUtils.getBigDecimal(requestBody, "SEQUENCIA");
			Timestamp dtFimAnterior = null;
			// DTFIM_ANTERIOR is the end date the reduction had before this edit. When it is absent
			// or JSON null, it stays null, meaning the reduction had no end date.
			if(requestBody.has("DTFIM_ANTERIOR") && !requestBody.get("DTFIM_ANTERIOR").isJsonNull()) {
				dtFimAnterior = JsonUtils.getTimestamp(requestBody, "DTFIM_ANTERIOR");
			}
			boolean ajudaComp = JsonUtils.getBoolean(requestBody, "AJUDACOMP");
			boolean suspContrato = JsonUtils.getBoolean(requestBody, "SUSPCONTRATO");
			// The observation text is built from the percentage, TimeUtils.getDifference between
			// start and new end, and both dates in dd/MM/yyyy. atualizaFuncionariosByDataReducao
			// writes it into each affected employee row.
			String observacaoMP = "Observação eSocial: Redução salarial e de carga horária em "+percCpu+" % e prazo de duração de "+TimeUtils.getDifference(dtInicio, dtFim)+" ("+TimeUtils.formataDDMMYYYY(dtInicio) +" - "+ TimeUtils.formataDDMMYYYY(dtFim)+"), conforme previsto na Medida Provisória nº 936/2020.";
			
			sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TFPCPU SET DTFIM = :DTFIM, AJUDACOMP = :AJUDACOMP, SUSPCONTRATO = :SUSPCONTRATO, JUSTIFICATIVA = :JUSTIFICATIVA");
			// The row is matched with VLRCPU equality, so a reduction saved without a percentage
			// (VLRCPU NULL) is not matched by this update.
			sql.appendSql(" WHERE CODEMP = :CODEMP AND DTINICIO = :DTINICIO AND CODSIND = :CODSIND AND VLRCPU = :VLRCPU");
			
			sql.setNamedParameter("DTFIM", dtFim);
			sql.setNamedParameter("AJUDACOMP", ajudaComp ? "S" : "N");
			sql.setNamedParameter("SUSPCONTRATO", suspContrato ? "S" : "N");
			sql.setNamedParameter("JUSTIFICATIVA", justificativa);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("DTINICIO", dtInicio);
			sql.setNamedParameter("CODSIND", codSind);
			sql.setNamedParameter("VLRCPU", percCpu);
			
			sql.executeUpdate();
			
			// Employees are collected by the old end date before atualizaFuncionariosByDataReducao
			// moves their DTFIMRED to the new one. Reversing these two calls would make the lookup
			// find nobody. Because the lookup compares DTFIMRED with equality, a null
			// dtFimAnterior also returns nobody, and the history branch below is then skipped.
			JsonArray funcsComReducao = getFuncionariosElegiveisByDataReducao(codEmp,"",dtInicio,dtFimAnterior,percCpu,sequencia, jdbc);
			atualizaFuncionariosByDataReducao(codEmp,dtInicio,dtFim,dtFimAnterior,percCpu,sequencia,observacaoMP, jdbc);
			String funcionarios = getListCodFuncs(funcsComReducao);
			// The returned string holds the codes, from the list just gathered, that already have
			// a TFPFCPU row for this start and old end date. It is "" when there are none.
			String funcionariosComHistorico = verificaExistenciaHistorico(codEmp, funcionarios,  dtInicio, dtFimAnterior,sequencia, jdbc);
			
			if(!funcionariosComHistorico.equals("")) {
				// The dates go into the JSON as dd/MM/yyyy strings and are read back with
				// JsonUtils.getTimestamp inside atualizarTFPFCPU. Status "H" selects its branch
				// that freezes the old row and inserts a follow-up row.
				JsonObject dados = new JsonObject();
				String nulo = null;
				dados.addProperty("codEmp", codEmp);
				dados.addProperty("dtInicio", sdf.format(dtInicio));
				dados.addProperty("dtFimAnterior", dtFimAnterior != null ? sdf.format(dtFimAnterior) : nulo);
				dados.addProperty("dtFinalizacao", nulo);
				dados.addProperty("dtFim", dtFim != null ? sdf.format(dtFim) : nulo);
				dados.addProperty("sequencia", sequencia);
				dados.addProperty("status", "H");
				atualizarTFPFCPU(jdbc,funcionariosComHistorico,dados);
				
				String[] auxFuncs = funcionarios.split(",");
				JsonArray auxFuncsSemHistorico = new JsonArray();
				for (int i = 0; i < auxFuncs.length; i++) {
					ArrayList<String> aList = new ArrayList<String>(Arrays.asList(funcionariosComHistorico.split(",")));
					if(!aList.contains(auxFuncs[i])) {
						JsonObject f = new JsonObject();
						f.addProperty("CODFUNC", auxFuncs[i]);
						auxFuncsSemHistorico.add(f);
					}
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
			if (jdbc != null) {
				jdbc.closeSession();
				jdbc = null;
			}
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Moves DTFIMRED from the old end date to the new one, and rewrites OBSERVACAOMP, for every
	 * employee of the company still on this reduction. It runs on the caller's session and
	 * releases only its own statement.
	 */
	private void atualizaFuncionariosByDataReducao(BigDecimal codEmp, Timestamp dtInicio,Timestamp dtFim, Timestamp dtFimAnterior, BigDecimal percCpu, BigDecimal sequencia, String observacaoMP, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TFPFUN SET DTFIMRED = :DTFIMRED, OBSERVACAOMP = :OBSERVACAOMP");
			sql.appendSql(" WHERE CODEMP = :CODEMP");
			sql.appendSql(" AND DTINICIORED = :DTINICIORED");
			
			// SQL equality never matches NULL, so a reduction that had no end date is found with
			// IS NULL and the DTFIMRED_ANTERIOR placeholder is left out of the statement.
			if(dtFimAnterior == null) {
				sql.appendSql(" AND DTFIMRED IS NULL");
			}else {
				sql.appendSql(" AND DTFIMRED = :DTFIMRED_ANTERIOR");
			}
			// Employees whose PERREDCPU is NULL match too, so rows written by gerarReducao with a
			// null percentage are also moved.
			sql.appendSql(" AND (PERREDCPU = :PERREDCPU OR PERREDCPU IS NULL)");
			// The ":SEQCPU IS NULL" alternative makes the sequence filter optional: a null
			// sequencia updates all matching employees whatever their SEQCPU.
			sql.appendSql(" AND (SEQCPU = :SEQCPU OR :SEQCPU IS NULL)");
			
			sql.setNamedParameter("DTFIMRED", dtFim);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("DTINICIORED", dtInicio);
			sql.setNamedParameter("DTFIMRED_ANTERIOR", dtFimAnterior);
			sql.setNamedParameter("PERREDCPU", percCpu);
			sql.setNamedParameter("SEQCPU", sequencia);
			sql.setNamedParameter("OBSERVACAOMP", observacaoMP);
			
			sql.executeUpdate();
			
		}catch (Exception e) {
			e.printStackTrace();
			throw e;
		}finally {
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * Lists active employees (SITUACAO = 1) of one company, shaped by ACAO against the set
	 * currently on the given reduction. "desfazer" and "encerrar" keep only that set and "gerar"
	 * excludes it. For example, with employees 12 and 15 on the reduction, "gerar" appends "AND
	 * CODFUNC NOT IN (12,15)".
	 */
	public void getFuncionarios(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet res = null;
		NativeSql sql = null;
		JsonObject result = new JsonObject();
		FolhaSqlProvider sqlProvider = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			
			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
					.setJsonInfo(jsonInfo)
					.useAsSubSelect()
					.setOracle(jdbc.isOracle())
					.build();
			
			StringBuilder stringBuilder = new StringBuilder();
			
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			// The request keys here are INICIO and FIM in upper case, unlike the lower-case inicio
			// and fim read by getReducoes.
			Timestamp dtInicio = JsonUtils.getTimestamp(requestBody, "INICIO");
			Timestamp dtFim = JsonUtils.getTimestamp(requestBody, "FIM");
			BigDecimal sequencia = JsonUtils.getBigDecimal(requestBody, "SEQUENCIA");
			BigDecimal vlrCpu = JsonUtils.getBigDecimal(requestBody, "VLRCPU");
			String acao = JsonUtils.getString(requestBody,"ACAO");
			stringBuilder.append("SELECT CODEMP, CODFUNC, NOMEFUNC, DTINICIORED, DTFIMRED, PERREDCPU, SEQCPU, CODSIND FROM TFPFUN WHERE CODEMP = :CODEMP AND SITUACAO = 1");
			
			
			// This finds the employees whose DTINICIORED and DTFIMRED equal INICIO and FIM. A null
			// FIM matches nobody, which leaves codFuncs empty.
			JsonArray funcionariosComReducao = getFuncionariosElegiveisByDataReducao(codEmp,"",dtInicio,dtFim,vlrCpu,sequencia, jdbc);
			String codFuncs = getListCodFuncs(funcionariosComReducao);
			// When codFuncs is empty no code filter is added, so "desfazer" and "encerrar" then
			// list every active employee. ACAO is dereferenced directly, so a request without it
			// ends in the exception path.
			if((acao.equals("desfazer") || acao.equals("encerrar")) && !codFuncs.equals("")) {
				stringBuilder.append(" AND CODFUNC IN (" + codFuncs + ")");
			}
			
			if(acao.equals("gerar") && !codFuncs.equals("")) {
				stringBuilder.append(" AND CODFUNC NOT IN (" + codFuncs + ")");
			}
			
			sqlProvider.setSqlStatement(stringBuilder.toString());
			sqlProvider.setNamedParameter("CODEMP", codEmp);
			sqlProvider.setNamedParameter("DTINICIO", dtInicio);
			sqlProvider.setNamedParameter("DTFIM", dtFim);
			sqlProvider.setNamedParameter("VLRCPU", vlrCpu);
			sqlProvider.setNamedParameter("SEQUENCIA", sequencia);
			
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();
			
			JsonArray funcionarios = new JsonArray();
			while (res.next()) {
				JsonObject func = new JsonObject();
				func.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
				func.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
				func.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
				func.addProperty("SEQCPU", res.getBigDecimal("SEQCPU"));
				func.addProperty("CODSIND", res.getBigDecimal("CODSIND"));
				funcionarios.add(func);
			}			
			
			result = FolhaReturnObject.createSuccessReturnObject("funcionarios",funcionarios, sqlProvider);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar a lista de funcionários da empresa selecionada.", e);
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				try {
					res.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				res = null;
			}
			if (jdbc != null) {
				jdbc.closeSession();
				jdbc = null;
			}
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}
	
	/**
	 * Applies a registered reduction to selected employees. Each eligible employee's TFPFUN row
	 * gets reduced pay and hours, reduction dates, flags and an observation, and a history row
	 * with status "O" is inserted through ReducaoSalarialHelper. Errors become an error response
	 * and are not rethrown.
	 */
	public void gerarReducao(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		JsonObject result = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody().getAsJsonObject("reducao");
			JsonArray funcionarios = ctx.getJsonRequestBody().getAsJsonArray("funcionarios");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codSind = JsonUtils.getBigDecimal(requestBody, "CODSIND");
			BigDecimal vlrCpu = JsonUtils.getBigDecimal(requestBody, "VLRCPU");
			boolean ajudaComp = JsonUtils.getBoolean(requestBody, "AJUDACOMP");
			boolean suspContrato = JsonUtils.getBoolean(requestBody, "SUSPCONTRATO");
			Timestamp dtInicio = JsonUtils.getTimestamp(requestBody, "DTINICIO");
			Timestamp dtFim = JsonUtils.getTimestamp(requestBody, "DTFIM");
			BigDecimal sequencia = JsonUtils.getBigDecimal(requestBody, "SEQUENCIA");
			
			// Without SEQUENCIA in the request, the TFPCPU row is found by company, start, end and
			// union, and the first row returned is used. No row raises PES_E01314, which the outer
			// catch turns into the error response.
			if(sequencia == null) {
				NativeSql sqlSequencia = null;
				ResultSet rsSequencia = null;
				
				try {

					sqlSequencia = new NativeSql(jdbc);
					
					sqlSequencia.appendSql("SELECT SEQUENCIA FROM TFPCPU WHERE CODEMP = :CODEMP AND DTINICIO = :DTINICIO AND DTFIM = :DTFIM AND CODSIND = :CODSIND");
					
					sqlSequencia.setNamedParameter("CODEMP", codEmp);
					sqlSequencia.setNamedParameter("DTINICIO", dtInicio);
					sqlSequencia.setNamedParameter("DTFIM", dtFim);
					sqlSequencia.setNamedParameter("CODSIND", codSind);
					
					rsSequencia = sqlSequencia.executeQuery();
					
					if(rsSequencia.next()) {
						sequencia = rsSequencia.getBigDecimal("SEQUENCIA");
					}else {
						throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01314", new Exception("Falha ao recuperar sequencia da redução"));
					}
				}catch (Exception e) {
					e.printStackTrace();
					throw e;
				}finally {
					if(rsSequencia != null) {
						rsSequencia.close();
						rsSequencia = null;
					}
					if(sqlSequencia != null) {
						NativeSql.releaseResources(sqlSequencia);
						sqlSequencia = null;
					}
						
				}
				
				
			}
			
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
			String observacaoMP = "Observação eSocial: Redução salarial e de jornada de trabalho em "+vlrCpu+" % e prazo de duração de "+TimeUtils.getDifference(dtInicio, dtFim)+" ("+TimeUtils.formataDDMMYYYY(dtInicio) +" - "+ TimeUtils.formataDDMMYYYY(dtFim)+"), conforme previsto na Medida Provisória nº 936/2020.";
			String codFuncs = "";
			
			
			// codFuncs is filled only when the array has elements. getFuncionariosElegiveis
			// returns an empty array for an empty list without querying, so an empty selection
			// always ends in PES_E01315 instead of applying the reduction to everyone.
			if(funcionarios.isJsonArray() && funcionarios.size() != 0) {
				codFuncs = getListCodFuncs(funcionarios);
			}else if(funcionarios.isJsonArray() && funcionarios.size() != 0) {
				codFuncs = getListCodFuncs(funcionarios);
			}
			
			// Eligible employees are those of the company, optionally of the union, who are free
			// or already on exactly this reduction, and who have no conflicting history. See
			// getFuncionariosElegiveis.
			JsonArray funcionariosEleiveis = getFuncionariosElegiveis(codEmp,codFuncs,codSind,sequencia,vlrCpu,dtInicio,dtFim,suspContrato,ajudaComp, jdbc);
			if(funcionariosEleiveis.size() == 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01315", new Exception("Não existem funcionários em situação adequada para receber a redução."));
			}else {
				
				sql = new NativeSql(jdbc);
				// A single UPDATE is built once and re-executed for each employee. cleanParameters
				// clears the previous employee's bindings before each run.
				sql.setReuseStatements(true);
				BigDecimal salbase = null;
				BigDecimal horasSem = null;
				BigDecimal salbaseCpu = null;
				BigDecimal horasSemCpu = null;
				BigDecimal vlrExtraidoSalario = BigDecimal.ZERO;
				BigDecimal vlrExtraidoCargaHoraria = BigDecimal.ZERO;
				BigDecimal codFunc = null;
				
				sql.appendSql("UPDATE TFPFUN");
				sql.appendSql(" SET");
				sql.appendSql(" SALBASE = :SALBASE");
				sql.appendSql(", HORASSEM = :HORASSEM");
				// Under contract suspension the saved original and reduced columns are set to
				// NULL, while SALBASE and HORASSEM still receive the computed values.
				sql.appendSql(", SALBASECPU = CASE WHEN :SUSPCONTRATO = 'S' THEN NULL ELSE :SALBASECPU END");
				sql.appendSql(", SALBASERED = CASE WHEN :SUSPCONTRATO = 'S' THEN NULL ELSE :SALBASE END");
				sql.appendSql(", HORASSEMCPU = CASE WHEN :SUSPCONTRATO = 'S' THEN NULL ELSE :HORASSEMCPU END");
				sql.appendSql(", HORASSEMRED = CASE WHEN :SUSPCONTRATO = 'S' THEN NULL ELSE :HORASSEM END");
				sql.appendSql(", PERREDCPU = :PERCREDUCAO");
				sql.appendSql(",AJUDACOMP = :AJUDACOMP");
				sql.appendSql(",SUSPCONTRATO = :SUSPCONTRATO");
				sql.appendSql(", DTINICIORED = :DTINICIORED");
				sql.appendSql(", DTFIMRED = :DTFIMRED");
				sql.appendSql(", SEQCPU = :SEQUENCIA");
				// Oracle needs SUBSTR while other databases use SUBSTRING. DTESOCIAL2206 is set to
				// the start date only when SITESOCIAL begins with '6' or 'T'; otherwise it keeps
				// its current value.
				if(jdbc.isOracle()) {
					sql.appendSql(",DTESOCIAL2206 = CASE WHEN SITESOCIAL IS NOT NULL AND SUBSTR(SITESOCIAL,1,1) IN('6','T') THEN :DTESOCIAL2206 ELSE DTESOCIAL2206 END");
				}else {
					sql.appendSql(",DTESOCIAL2206 = CASE WHEN SITESOCIAL IS NOT NULL AND SUBSTRING(SITESOCIAL,1,1) IN('6','T') THEN :DTESOCIAL2206 ELSE DTESOCIAL2206 END");
				}
				sql.appendSql(",OBSERVACAOMP = :OBSERVACAOMP");
				
				sql.appendSql(",CODUSU = :CODUSU");
				sql.appendSql(",DTALTER = :DTALTER");
				sql.appendSql(" WHERE CODEMP = :CODEMP");
				sql.appendSql(" AND CODFUNC = :CODFUNC");

				
				for(JsonElement element : funcionariosEleiveis) {
					JsonObject funcionarioEl = element.getAsJsonObject();
					codFunc = JsonUtils.getBigDecimal(funcionarioEl, "CODFUNC");
					salbase = JsonUtils.getBigDecimal(funcionarioEl, "SALBASE");
					horasSem = JsonUtils.getBigDecimal(funcionarioEl, "HORASSEM");
					// The pre-reduction values are captured before the subtraction below, so they
					// can be stored as SALBASECPU/HORASSEMCPU and in the history row, where
					// desfazerReducao and finalizarReducao later restore them.
					salbaseCpu = salbase;
					horasSemCpu = horasSem;

					vlrExtraidoSalario = BigDecimal.ZERO;
					vlrExtraidoCargaHoraria = BigDecimal.ZERO;
					
					// The amount removed is value/100 × percentage. With SALBASE 2000, HORASSEM 44
					// and VLRCPU 25, it is 20 × 25 = 500 and 0.44 × 25 = 11, leaving 1500 and 33.
					// Division by 100 always has a finite decimal result, so divide needs no
					// rounding mode. A null percentage leaves both values unchanged.
					if(vlrCpu != null) {
						vlrExtraidoSalario = ((salbase.divide(new BigDecimal(100))).multiply(vlrCpu));
						vlrExtraidoCargaHoraria = ((horasSem.divide(new BigDecimal(100))).multiply(vlrCpu));
					}
					
					salbase = salbase.subtract(vlrExtraidoSalario);
					horasSem = horasSem.subtract(vlrExtraidoCargaHoraria);
					
					sql.cleanParameters();
					sql.setNamedParameter("CODEMP", codEmp);
					sql.setNamedParameter("CODFUNC", codFunc);
					sql.setNamedParameter("SALBASE", salbase);
					sql.setNamedParameter("HORASSEM", horasSem);
					sql.setNamedParameter("AJUDACOMP", ajudaComp ? "S" : "N");
					sql.setNamedParameter("SUSPCONTRATO", suspContrato ? "S" : "N");
					sql.setNamedParameter("SALBASECPU", salbaseCpu);
					sql.setNamedParameter("HORASSEMCPU", horasSemCpu);
					sql.setNamedParameter("PERCREDUCAO", vlrCpu);
					sql.setNamedParameter("DTINICIORED", dtInicio);
					sql.setNamedParameter("DTFIMRED", dtFim);
					sql.setNamedParameter("SEQUENCIA", sequencia);
					sql.setNamedParameter("DTESOCIAL2206", dtInicio);
					sql.setNamedParameter("OBSERVACAOMP", observacaoMP);
					sql.setNamedParameter("CODUSU", codUsu);
					sql.setNamedParameter("DTALTER", TimeUtils.getNow());
					sql.executeUpdate();
					
					
					// The history row stores the original and reduced pay and hours, the flags and
					// the current user. It has status "O" and passes null for the finalization
					// date and user.
					ReducaoSalarialHelper  helper = new ReducaoSalarialHelper();
					helper.inserirTFPFCPU(codEmp, codFunc.toString(), dtInicio, dtFim, sequencia, salbaseCpu, salbase, horasSemCpu, horasSem, vlrCpu, ajudaComp ? "S" : "N", suspContrato ? "S" : "N", codUsu, null, null, "O",0,jdbc);
					
				}
			}
			
				// Reached only after every eligible employee was updated and given a history row.
				result = FolhaReturnObject.createSuccessReturnObject();	
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Falha#  ao realizar a redução salarial.", e);
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (jdbc != null) {
				jdbc.closeSession();
				jdbc = null;
			}
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Reverses a reduction for selected employees, or for all on it, by restoring their pay and
	 * hours and clearing every reduction column in TFPFUN. The "operacao" value then decides what
	 * happens to their TFPFCPU history.
	 */
	public void desfazerReducao(ServiceContext ctx) throws Exception{
		NativeSql sql = null;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			ReducaoSalarialHelper helper = new ReducaoSalarialHelper();
			JsonObject reducao = JsonUtils.getJsonObject(requestBody, "reducao");
			JsonArray funcionarios = JsonUtils.getJsonArray(requestBody, "funcionarios");
			String operacao = JsonUtils.getString(requestBody, "operacao");
			BigDecimal codEmp = JsonUtils.getBigDecimal(reducao, "CODEMP");
			Timestamp dtInicio = JsonUtils.getTimestamp(reducao, "DTINICIO");
			Timestamp dtFim = JsonUtils.getTimestamp(reducao, "DTFIM");
			BigDecimal sequencia = JsonUtils.getBigDecimal(reducao, "SEQUENCIA");
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
			Timestamp dhAlter = TimeUtils.getNow();
			BigDecimal vlrCpu = JsonUtils.getBigDecimal(reducao, "VLRCPU");
			
			// A given list is narrowed to the employees actually on this reduction, matched by
			// start, end, percentage and optional sequence. Without a list, everyone on the
			// reduction is taken. Either way an empty result raises PES_E01316.
			if(funcionarios.isJsonArray() && funcionarios.size() != 0) {
				funcionarios = getFuncionariosElegiveisByDataReducao(codEmp,getListCodFuncs(funcionarios),dtInicio,dtFim,vlrCpu,sequencia, jdbc);
				if(funcionarios.size() == 0) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01316", new Exception("Não existem funcionários em situação adequada."));
				}
			}else {
				funcionarios = getFuncionariosElegiveisByDataReducao(codEmp,"",dtInicio,dtFim,vlrCpu,sequencia, jdbc);
				if(funcionarios.size() == 0) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01316", new Exception("Não existem funcionários em situação adequada."));
				}
			}
			
			
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			sql.appendSql("UPDATE TFPFUN");
			sql.appendSql(" SET SALBASE = :SALBASE");
			sql.appendSql(", HORASSEM = :HORASSEM");
			sql.appendSql(", SALBASECPU = NULL");
			sql.appendSql(", SALBASERED = NULL");
			sql.appendSql(", HORASSEMCPU  = NULL");
			sql.appendSql(", PERREDCPU = NULL");
			sql.appendSql(", HORASSEMRED  = NULL");
			sql.appendSql(", AJUDACOMP = 'N'");
			sql.appendSql(", SUSPCONTRATO = 'N'");
			sql.appendSql(", DTINICIORED = NULL");
			sql.appendSql(", DTFIMRED = NULL");
			sql.appendSql(", SEQCPU = NULL");
			sql.appendSql(", OBSERVACAOMP = NULL");
			if(jdbc.isOracle()) {
				sql.appendSql(",DTESOCIAL2206 = CASE WHEN SITESOCIAL IS NOT NULL AND SUBSTR(SITESOCIAL,1,1) IN('6','T') THEN :DTESOCIAL2206 ELSE DTESOCIAL2206 END");
			}else {
				sql.appendSql(",DTESOCIAL2206 = CASE WHEN SITESOCIAL IS NOT NULL AND SUBSTRING(SITESOCIAL,1,1) IN('6','T') THEN :DTESOCIAL2206 ELSE DTESOCIAL2206 END");
			}
			sql.appendSql(",CODUSU = :CODUSU");
			sql.appendSql(",DTALTER = :DTALTER");
			sql.appendSql(" WHERE CODEMP = :CODEMP");
			sql.appendSql(" AND CODFUNC = :CODFUNC");
			// As in the other statements, a null SEQUENCIA disables the sequence filter through
			// ":SEQUENCIA IS NULL".
			sql.appendSql(" AND (SEQCPU = :SEQUENCIA OR :SEQUENCIA IS NULL)");
			
			BigDecimal codFunc;
			BigDecimal salbaseCpu;
			BigDecimal horasSemCpu;
			
			for(JsonElement element : funcionarios) {
				JsonObject funcionarioEl = element.getAsJsonObject();
				
				codFunc = JsonUtils.getBigDecimal(funcionarioEl, "CODFUNC");
				salbaseCpu = JsonUtils.getBigDecimal(funcionarioEl,"SALBASECPU");
				horasSemCpu = JsonUtils.getBigDecimal(funcionarioEl, "HORASSEMCPU");
				// Rows reduced under contract suspension have NULL SALBASECPU/HORASSEMCPU (see
				// gerarReducao), which is why the current columns serve as the fallback.
				if(salbaseCpu == null) {
					salbaseCpu = JsonUtils.getBigDecimal(funcionarioEl, "SALBASE");
				}
				if(horasSemCpu == null) {
					horasSemCpu = JsonUtils.getBigDecimal(funcionarioEl, "HORASSEM");
				}
				
				sql.cleanParameters();
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFunc);
				// The pre-reduction values saved in SALBASECPU/HORASSEMCPU are restored as the
				// base salary and hours. When they were not saved (contract suspension), the
				// current SALBASE/HORASSEM are kept.
				sql.setNamedParameter("SALBASE", salbaseCpu);
				sql.setNamedParameter("HORASSEM", horasSemCpu);
				// Here DTESOCIAL2206 receives the reduction's start date, whereas finalizarReducao
				// uses the day after the end date.
				sql.setNamedParameter("DTESOCIAL2206", dtInicio);
				sql.setNamedParameter("SEQUENCIA", sequencia);
				sql.setNamedParameter("CODUSU", codUsu);
				sql.setNamedParameter("DTALTER", dhAlter);
				
				sql.executeUpdate();
				// "desfazer" deletes the employee's TFPFCPU rows for this sequence, and "cancelar"
				// hands the row to ReducaoSalarialHelper.cancelarRegistroTFPFCPU. Any other value
				// only resets TFPFUN and leaves the history as it was.
				if("desfazer".equals(operacao)) {
					deleteRegistrosTFPFCPU(codEmp,codFunc.toString(),sequencia, jdbc);
				}else if("cancelar".equals(operacao)) {
					helper.cancelarRegistroTFPFCPU(codEmp, codFunc.toString(), sequencia, jdbc);
				}
			}
			
			
		}catch (Exception e) {
			// Failures are not rethrown; the error object becomes the response. On success the
			// response is an empty JSON object.
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao desfazer a redução", e);
		}finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (jdbc != null) {
				jdbc.closeSession();
				jdbc = null;
			}
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
		
	}
	
	/**
	 * Ends a reduction for one employee, a list, or everyone on it. Pay and hours go back to the
	 * saved values, reduction columns are cleared, and each employee's history row is either
	 * marked "F" or inserted already finalized.
	 */
	public void finalizarReducao(ServiceContext ctx) throws Exception {
		NativeSql sql = null;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject dataReducao = ctx.getJsonRequestBody().getAsJsonObject("dataReducao");
			JsonArray funcionarios = ctx.getJsonRequestBody().getAsJsonArray("funcionarios");
			Timestamp dhAlter = TimeUtils.getNow();
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
			// CODEMP is read without a presence check, so a request without it fails here with a
			// runtime exception.
			BigDecimal codEmp = dataReducao.get("CODEMP").getAsBigDecimal();
			BigDecimal codFunc = null;
			if(dataReducao.has("CODFUNC") && !dataReducao.get("CODFUNC").isJsonNull()) {
				codFunc = dataReducao.get("CODFUNC").getAsBigDecimal();
			}
			BigDecimal codSind = BigDecimal.ZERO;
			
			if(dataReducao.has("CODSIND") && !dataReducao.get("CODSIND").isJsonNull()) {
				codSind = dataReducao.get("CODSIND").getAsBigDecimal();
			}
			BigDecimal vlrCpu = JsonUtils.getBigDecimal(dataReducao, "VLRCPU");
			Timestamp dtInicio = JsonUtils.getTimestamp(dataReducao, "DTINICIO");
			Timestamp dtFim = JsonUtils.getTimestamp(dataReducao, "DTFIM");
			BigDecimal seqCpu = JsonUtils.getBigDecimal(dataReducao, "SEQUENCIA");
			// The eSocial date is the day after the reduction's end, so an end on 30/06 gives
			// 01/07.
			Timestamp dtESocial = TimeUtils.dataAddDay(dtFim, 1);
			
			Timestamp dtFinalizacao = TimeUtils.getNow();
			boolean ajudaComp = JsonUtils.getBoolean(dataReducao, "AJUDACOMP");
			boolean suspContrato = JsonUtils.getBoolean(dataReducao, "SUSPCONTRATO");
			
			
			// Selection order: a single CODFUNC in dataReducao comes first, then the funcionarios
			// array, then everyone on the reduction.
			if(codFunc != null) {
				funcionarios = getFuncionariosElegiveisByDataReducao(codEmp,codFunc.toString(),dtInicio,dtFim,vlrCpu,seqCpu, jdbc);
			}else if(funcionarios.isJsonArray() && funcionarios.size() != 0) {
				funcionarios = getFuncionariosElegiveisByDataReducao(codEmp,getListCodFuncs(funcionarios),dtInicio,dtFim,vlrCpu,seqCpu, jdbc);
			}else {
				funcionarios = getFuncionariosElegiveisByDataReducao(codEmp,"",dtInicio,dtFim,vlrCpu,seqCpu, jdbc);
				if(funcionarios.size() == 0) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01317", new Exception("Não existem funcionários em situação adequada."));
				}
			}
			
			// This check covers the first two branches, whose results are not checked inside the
			// if chain.
			if(funcionarios.size() == 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01317", new Exception("Não existem funcionários em situação adequada."));
			}
			
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			sql.appendSql("UPDATE TFPFUN SET\n");
			sql.appendSql("SALBASE = :SALBASE\n");
			sql.appendSql(", HORASSEM = :HORASSEM\n");
			sql.appendSql(", SALBASECPU = NULL\n");
			sql.appendSql(", SALBASERED = NULL\n");
			sql.appendSql(", HORASSEMCPU  = NULL\n");
			sql.appendSql(", PERREDCPU = NULL\n");
			sql.appendSql(", HORASSEMRED  = NULL\n");
			sql.appendSql(", AJUDACOMP = 'N'\n");
			sql.appendSql(", SUSPCONTRATO = 'N'\n");
			sql.appendSql(", DTINICIORED = NULL\n");
			sql.appendSql(", DTFIMRED = NULL\n");
			sql.appendSql(", SEQCPU = NULL\n");
			sql.appendSql(", OBSERVACAOMP = NULL\n");
			
			// bloco E2206: mantido apenas para funcionários com SITESOCIAL 'T' ou '6'
			sql.appendSql("/*E2206");
			// Inside the E2206 markers the assignment stays commented out unless the per-employee
			// step below keeps it.
			sql.appendSql(", DTESOCIAL2206 = :DTESOCIAL2206\n");
			sql.appendSql("E2206*/");
			
			
			sql.appendSql(", CODUSU = :CODUSU\n");
			sql.appendSql(", DTALTER = :DTALTER\n");
			sql.appendSql(" WHERE CODEMP = :CODEMP\n");
			sql.appendSql(" AND CODFUNC = :CODFUNC\n");
			sql.appendSql(" AND (SEQCPU = :SEQUENCIA OR :SEQUENCIA IS NULL)");
			
			BigDecimal salbase;
			BigDecimal horasSem;
			BigDecimal salbaseRed;
			BigDecimal horasSemRed;
			// The unedited statement text is saved once. Each pass restores it with resetSqlBuf
			// and appendSql because the E2206 calls change the buffer, and without the reset the
			// first employee's choice would carry over to the rest.
			String query = sql.getSqlBuf().toString();
			
			for(JsonElement element : funcionarios) {
				JsonObject funcionarioEl = element.getAsJsonObject();
				BigDecimal codFuncEl = JsonUtils.getBigDecimal(funcionarioEl, "CODFUNC");
				
				salbase = JsonUtils.getBigDecimal(funcionarioEl, "SALBASECPU");
				horasSem = JsonUtils.getBigDecimal(funcionarioEl,"HORASSEMCPU");
				
				salbaseRed = JsonUtils.getBigDecimal(funcionarioEl, "SALBASE");
				horasSemRed = JsonUtils.getBigDecimal(funcionarioEl, "HORASSEM");
				
				sql.cleanParameters();
				sql.resetSqlBuf();
				sql.appendSql(query);
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFuncEl);
				sql.setNamedParameter("SEQUENCIA", seqCpu);
				// Under suspension SALBASECPU/HORASSEMCPU are NULL (gerarReducao clears them), so
				// the current values are written back. Otherwise the originals return: with
				// SALBASECPU 2000 and SALBASE 1500, SALBASE becomes 2000 again.
				sql.setNamedParameter("SALBASE",suspContrato ? salbaseRed : salbase);
				sql.setNamedParameter("HORASSEM",suspContrato ? horasSemRed : horasSem);
				// Only employees whose SITESOCIAL is exactly "T" or "6" keep the DTESOCIAL2206
				// assignment and have the parameter bound. For all others the block is removed.
				if("T".equals(JsonUtils.getString(funcionarioEl, "SITESOCIAL")) || "6".equals(JsonUtils.getString(funcionarioEl, "SITESOCIAL"))) {
					sql.removeSQLComment("E2206");
					sql.setNamedParameter("DTESOCIAL2206", dtESocial);
				}else {
					sql.removeSQLBlock("E2206");
				}
				sql.setNamedParameter("CODUSU", codUsu);
				sql.setNamedParameter("DTALTER", dhAlter);
				
				sql.setNamedParameter("SUSPCONTRATO", suspContrato ? "S" : "N");
				
				sql.executeUpdate();
				
				ReducaoSalarialHelper  helper = new ReducaoSalarialHelper();
				// The history lookup uses this employee's code, the reduction's start and end, and
				// the sequence. A match is updated to status "F" with today's date as finalization
				// date. With no match, a new row with status "O" is inserted carrying the
				// finalization date and the current user as finalizer.
				String funcionariosComHistorico = verificaExistenciaHistorico(codEmp, codFuncEl.toString(), dtInicio, dtFim,seqCpu, jdbc);
				if(!funcionariosComHistorico.equals("")) {
					JsonObject dados = new JsonObject();
					String nulo = null;
					dados.addProperty("codEmp", codEmp);
					dados.addProperty("dtInicio", sdf.format(dtInicio));
					dados.addProperty("dtFimAnterior", nulo);
					// The finalization date goes through the dd/MM/yyyy formatter, so the stored
					// value keeps only the day, not the time of finalization.
					dados.addProperty("dtFinalizacao", sdf.format(dtFinalizacao));
					dados.addProperty("dtFim", dtFim != null ? sdf.format(dtFim) : nulo);
					dados.addProperty("sequencia", seqCpu);
					dados.addProperty("status", "F");
					atualizarTFPFCPU(jdbc,codFuncEl.toString(),dados);
				}else {
					helper.inserirTFPFCPU(codEmp, codFuncEl.toString(), dtInicio, dtFim, seqCpu, salbase, salbaseRed, horasSem, horasSemRed, vlrCpu, ajudaComp ? "S" : "N", suspContrato ? "S" : "N", codUsu, codUsu, dtFinalizacao, "O",0, jdbc);
				}
			}
		}catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao finalizar redução.", e);
		}finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (jdbc != null) {
				jdbc.closeSession();
				jdbc = null;
			}
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
		
	}
	
	/**
	 * Detaches one employee from a reduction by clearing SEQCPU on the employee row and on that
	 * employee's history rows carrying the given sequence.
	 */
	public void desvincularFuncionario(ServiceContext ctx) throws Exception {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		JsonObject result = new JsonObject();
		NativeSql sql = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			BigDecimal sequencia = JsonUtils.getBigDecimal(requestBody, "SEQUENCIA");
			
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			
			// The employee row is matched only by company and code, so its SEQCPU is cleared
			// whatever sequence it held.
			sql.appendSql("UPDATE TFPFUN SET SEQCPU = NULL WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			
			sql.executeUpdate();
			
			sql.resetSqlBuf();
			
			sql.appendSql("UPDATE TFPFCPU SET SEQCPU = NULL WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQCPU = :SEQCPU");
			
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("SEQCPU", sequencia);
			
			sql.executeUpdate();
			
		}catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao dincular funcionario.", e);
			throw e;
		}finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
					
			// Here the session is closed through the static JdbcWrapper.closeSession, called even
			// when jdbc is still null.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Updates the open TFPFCPU rows of the listed employees for one sequence. Status "H" freezes
	 * the current row at the old end date and inserts a follow-up row. Any other status ("F" from
	 * finalizarReducao) sets the end date and records who finalized it and when.
	 */
	private void atualizarTFPFCPU(JdbcWrapper jdbc, String funcionarios,JsonObject dados) throws Exception {
		
		NativeSql sql = null;
		
		try {
			String status = JsonUtils.getString(dados, "status");
			Timestamp dtFinalizacao = JsonUtils.getTimestamp(dados, "dtFinalizacao");
			Timestamp dtInicio = JsonUtils.getTimestamp(dados, "dtInicio");
			Timestamp dtFim = JsonUtils.getTimestamp(dados, "dtFim");
			Timestamp dtFimAnterior = JsonUtils.getTimestamp(dados, "dtFimAnterior");
			BigDecimal codEmp = JsonUtils.getBigDecimal(dados, "codEmp");
			BigDecimal sequencia = JsonUtils.getBigDecimal(dados, "sequencia");
			
			sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TFPFCPU SET\n");
			sql.appendSql("DTFIM=:DTFIM\n");
			// Finalization date and user are written only for statuses other than "H". The user is
			// the one currently authenticated.
			if(!"H".equals(status)) {	
				sql.appendSql(",DTFINALIZACAO=:DTFINALIZACAO\n");
				sql.appendSql(",CODUSUFINALIZACAO=:CODUSUFINALIZACAO\n");
				
				sql.setNamedParameter("DTFINALIZACAO", dtFinalizacao);
				sql.setNamedParameter("CODUSUFINALIZACAO", AuthenticationInfo.getCurrent().getUserID());
			}
			sql.appendSql(",STATUS=:STATUS\n");
			sql.appendSql("WHERE CODEMP=:CODEMP\n");
			// funcionarios is a comma list from getListCodFuncs, spliced directly into the IN
			// clause. An empty string would leave "IN ()", so callers only call this with a
			// non-empty list.
			sql.appendSql("AND CODFUNC IN ("+funcionarios+")\n");
			sql.appendSql("AND (SEQCPU = :SEQCPU OR :SEQCPU IS NULL)\n");
			// Rows already in status H or C are left alone, so a row frozen by an earlier change
			// is not overwritten again.
			sql.appendSql("AND STATUS NOT IN ('H','C')");
			
			// For "H" the row keeps the end date it had before the change, so its period stays as
			// it was when it was valid.
			sql.setNamedParameter("DTFIM", "H".equals(status) ? dtFimAnterior : dtFim);
			sql.setNamedParameter("CODEMP",codEmp);
			sql.setNamedParameter("STATUS",status);
			sql.setNamedParameter("SEQCPU", sequencia);
			
			sql.executeUpdate();
			
			// For "H" each employee gets a new row copied from the newest "H" row, the one just
			// frozen. The status is "A" when the end moved earlier and "P" when it moved later,
			// with DIFDIAS set to TimeUtils.getDifference(old end, new end). When both dates are
			// equal neither branch runs and the copy keeps status "H".
			if("H".equals(status)) {
				String[] funcs = funcionarios.split(",");
				JsonObject fcpu;
				String nulo = null;
				for (int i = 0; i < funcs.length; i++) {
					fcpu = getLastTFPFCPU(jdbc,codEmp,funcs[i],sequencia,status);
					if(dtFim.before(dtFimAnterior)) {
						fcpu.addProperty("STATUS", "A");
					}
					if(dtFim.after(dtFimAnterior)) {
						fcpu.addProperty("STATUS", "P");						
						
						fcpu.addProperty("DIFDIAS", TimeUtils.getDifference(dtFimAnterior, dtFim));
					}
					// Start and end are overwritten as dd/MM/yyyy strings because insertTFPFCPU
					// reads them back with JsonUtils.getTimestamp. DTFIM carries the new end date.
					fcpu.addProperty("DTINICIO", sdf.format(dtInicio));
					fcpu.addProperty("DTFIM", dtFim != null ? sdf.format(dtFim) : nulo);
					insertTFPFCPU(jdbc,fcpu);
				}
			}
			
		}catch (Exception e) {
			throw e;
		}finally {
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * Returns, as JSON built from the result set, the TFPFCPU row with the highest NUFCPU for this
	 * company, employee and status, and for the sequence when one is given. It returns null when
	 * no row matches.
	 */
	private JsonObject getLastTFPFCPU(JdbcWrapper jdbc, BigDecimal codEmp, String codFunc, BigDecimal sequencia, String status) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		JsonObject result = null;
		
		try {
			sql = new NativeSql(jdbc);
				
			sql.appendSql("SELECT * FROM TFPFCPU WHERE CODEMP=:CODEMP\n");
			sql.appendSql("AND CODFUNC=:CODFUNC\n");
			if(sequencia != null) {
				sql.appendSql("AND SEQCPU=:SEQCPU\n");
			}
			sql.appendSql("AND STATUS=:STATUS\n");
			// The subquery repeats the same filters, so the chosen NUFCPU is the maximum within
			// the filtered set and the outer query returns at most that one row.
			sql.appendSql("AND NUFCPU=(SELECT MAX(NUFCPU) FROM TFPFCPU WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC");
			if(sequencia != null) {
				sql.appendSql(" AND SEQCPU=:SEQCPU");
			}
			
			sql.appendSql(" AND STATUS=:STATUS)");
			
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			if(sequencia != null)
				sql.setNamedParameter("SEQCPU", sequencia);
			sql.setNamedParameter("STATUS",status);
			
			
			rs = sql.executeQuery();
			
			if(rs.next()) {
				result = JsonUtils.buildJsonObjectFromResultSet(rs);
				
			}
		}catch (Exception e) {
			throw e;
		}finally {
			NativeSql.releaseResources(sql);
			sql = null;
		}
		return result;
	}

	/**
	 * Inserts one TFPFCPU row from a JSON object shaped like a result-set row, as produced by
	 * getLastTFPFCPU and adjusted by atualizarTFPFCPU. The column list and the placeholder list
	 * are built side by side so optional columns appear in both or neither.
	 */
	private void insertTFPFCPU(JdbcWrapper jdbc, JsonObject json) throws Exception {
		NativeSql sql = null;
		
		try {
			Timestamp dtInicio = JsonUtils.getTimestamp(json, "DTINICIO");
			Timestamp dtFim = JsonUtils.getTimestamp(json, "DTFIM");
			BigDecimal vlrCpu = JsonUtils.getBigDecimal(json, "PERREDCPU");
			String suspContrato = JsonUtils.getString(json, "SUSPCONTRATO");
			Timestamp dtFinalizacao = JsonUtils.getTimestamp(json, "DTFINALIZACAO");
			BigDecimal codUsuFinalizacao = JsonUtils.getBigDecimal(json, "CODUSUFINALIZACAO");
			BigDecimal codUsu = JsonUtils.getBigDecimal(json, "CODUSU");
			Timestamp dhAlter = TimeUtils.getNow();
			String status = JsonUtils.getString(json, "STATUS");
			BigDecimal difDias = JsonUtils.getBigDecimal(json, "DIFDIAS");
			BigDecimal nuFcpuOrig = JsonUtils.getBigDecimal(json, "NUFCPU");
			
			
			// The observation describes either a percentage reduction or a contract suspension,
			// with the day count from TimeUtils.getDifference and both dates in dd/MM/yyyy.
			String observacaoMP = "Observação eSocial: ";
			if(!"S".equals(suspContrato)) {
				observacaoMP += "Redução salarial e de jornada de trabalho em "+vlrCpu+" % e prazo de duração de "+ TimeUtils.getDifference(dtInicio, dtFim) + " dia(s) ("+TimeUtils.formataDDMMYYYY(dtInicio) +" - "+ TimeUtils.formataDDMMYYYY(dtFim)+"), conforme previsto na Medida Provisória nº 1.045/2021.";
			}else {
				observacaoMP += "Suspensão do contrato de trabalho e prazo de duração de "+ TimeUtils.getDifference(dtInicio, dtFim) + " dia(s) ("+TimeUtils.formataDDMMYYYY(dtInicio) +" - "+ TimeUtils.formataDDMMYYYY(dtFim)+"), conforme previsto na Medida Provisória nº 1.045/2021";
			}

			sql = new NativeSql(jdbc);
			
			sql.appendSql("INSERT INTO TFPFCPU(\n");
			
			String fields = "CODEMP\n";
			String insertFields = ":CODEMP\n";
			
			sql.setNamedParameter("CODEMP", JsonUtils.getBigDecimal(json, "CODEMP"));
			
			fields += ",CODFUNC\n";
			insertFields += ",:CODFUNC\n";
			
			sql.setNamedParameter("CODFUNC", JsonUtils.getBigDecimal(json, "CODFUNC"));
			
			fields += ",DTINICIO\n";
			insertFields += ",:DTINICIO\n";
			
			sql.setNamedParameter("DTINICIO", JsonUtils.getTimestamp(json, "DTINICIO"));
			
			// DTFIM is added only when present, leaving the column to the database otherwise. The
			// same holds for the later optional columns DTFINALIZACAO, CODUSUFINALIZACAO, CODUSU
			// and DIFDIAS.
			if(dtFim != null) {
				fields += ",DTFIM\n";
				insertFields += ",:DTFIM\n";	
				
				sql.setNamedParameter("DTFIM", dtFim);
			}
			
			fields += ",SEQCPU\n";
			insertFields += ",:SEQCPU\n";
			
			sql.setNamedParameter("SEQCPU", JsonUtils.getBigDecimal(json, "SEQCPU"));
			
			fields += ",SALBASE\n";
			insertFields += ",:SALBASE\n";
			
			sql.setNamedParameter("SALBASE", JsonUtils.getBigDecimal(json, "SALBASE"));
			
			fields += ",SALBASERED\n";
			insertFields += ",:SALBASERED\n";
			
			sql.setNamedParameter("SALBASERED", JsonUtils.getBigDecimal(json, "SALBASERED"));
			
			fields += ",HORASSEM\n";
			insertFields += ",:HORASSEM\n";
			
			sql.setNamedParameter("HORASSEM", JsonUtils.getBigDecimal(json, "HORASSEM"));
			
			fields += ",HORASSEMRED\n";
			insertFields += ",:HORASSEMRED\n";
			
			sql.setNamedParameter("HORASSEMRED", JsonUtils.getBigDecimal(json, "HORASSEMRED"));
			
			// Under suspension ("S") no percentage is stored, matching gerarReducao, which also
			// leaves no reduced values in that case.
			if(!"S".equals(suspContrato)) {
				fields += ",PERREDCPU\n";
				insertFields += ",:PERREDCPU\n";	
				
				sql.setNamedParameter("PERREDCPU", vlrCpu);
			}
			
			fields += ",AJUDACOMP\n";
			insertFields += ",:AJUDACOMP\n";
			
			sql.setNamedParameter("AJUDACOMP", JsonUtils.getString(json, "AJUDACOMP"));
			
			fields += ",SUSPCONTRATO\n";
			insertFields += ",:SUSPCONTRATO\n";
			
			sql.setNamedParameter("SUSPCONTRATO", JsonUtils.getString(json, "SUSPCONTRATO"));
			
			fields += ",OBSERVACAOMP\n";
			insertFields += ",:OBSERVACAOMP\n";
			
			sql.setNamedParameter("OBSERVACAOMP", observacaoMP);
			
			if(dtFinalizacao != null) {
				fields += ",DTFINALIZACAO\n";
				insertFields += ",:DTFINALIZACAO\n";
				
				sql.setNamedParameter("DTFINALIZACAO", dtFinalizacao);
			}
			
			if(codUsuFinalizacao != null) {
				fields += ",CODUSUFINALIZACAO\n";
				insertFields += ",:CODUSUFINALIZACAO\n";
				
				sql.setNamedParameter("CODUSUFINALIZACAO", codUsuFinalizacao);
			}
			
			if(codUsu != null){
				fields += ",CODUSU\n";
				insertFields += ",:CODUSU\n";
				
				sql.setNamedParameter("CODUSU", codUsu);
				
			}
			
			// DHALTER always receives the insert time, not a value copied from the source row.
			fields+= ",DHALTER\n";
			insertFields += ",:DHALTER\n";
			
			sql.setNamedParameter("DHALTER", dhAlter);
			
			fields += ",STATUS\n";
			insertFields += ",:STATUS\n";
			
			sql.setNamedParameter("STATUS", status);
			
			if(difDias != null) {
				fields += ",DIFDIAS\n";
				insertFields += ",:DIFDIAS\n";
				
				sql.setNamedParameter("DIFDIAS", difDias);
			}
			
			// A fresh NUFCPU comes from FolhaUtils.getNewId. NUFCPUORIG receives the NUFCPU of the
			// copied row, which links the follow-up row to the row it came from.
			fields += ",NUFCPU\n";
			insertFields += ",:NUFCPU\n";
			sql.setNamedParameter("NUFCPU", FolhaUtils.getNewId(jdbc, "TFPFCPU", "NUFCPU"));
			
			fields += ",NUFCPUORIG\n";
			insertFields += ",:NUFCPUORIG\n";
			sql.setNamedParameter("NUFCPUORIG", nuFcpuOrig);
			
			
			
			// The column list and the VALUES list are appended in this order, and both were built
			// in the same sequence of steps, so each column lines up with its placeholder.
			sql.appendSql(fields);
			
			sql.appendSql(") VALUES(\n");
			
			sql.appendSql(insertFields);
			
			sql.appendSql(")\n");
			
			sql.executeUpdate();
			
		}catch (Exception e) {
			throw e;
		}finally {
			NativeSql.releaseResources(sql);
			sql = null;
		}
	}

	/**
	 * Deletes the listed employees' history rows for one sequence. SEQCPU is compared with
	 * equality here, so a null sequence deletes nothing.
	 */
	private void deleteRegistrosTFPFCPU(BigDecimal codEmp, String funcionarios, BigDecimal sequencia, JdbcWrapper jdbc) throws Exception{
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("DELETE FROM TFPFCPU WHERE CODEMP = :CODEMP AND CODFUNC IN ("+funcionarios+")");
			sql.appendSql(" AND SEQCPU = :SEQCPU");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("SEQCPU", sequencia);
			
			sql.executeUpdate();
		}catch (Exception e) {
			// Any failure is replaced by PES_E01318, with the original exception's text appended
			// to the message.
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01318", new Exception("Falha ao apagar registro do histórico de reduções"+e));
		}finally {
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	
	/**
	 * Returns a comma list of the given employees that have a TFPFCPU row with exactly this start
	 * and end, with the sequence as an optional filter. Returns "" when the input is empty or when
	 * nothing matches. A null dtFim never matches under equality.
	 */
	private String verificaExistenciaHistorico(BigDecimal codEmp, String funcionarios, Timestamp dtInicio, Timestamp dtFim,BigDecimal seqCpu, JdbcWrapper jdbc) throws Exception {
		String funcionariosComHistorico = "";
		JsonArray funcs = new JsonArray();
		ResultSet res = null;
		NativeSql sql = null;
		if(!"".equals(funcionarios) && funcionarios != null) {
			
			try {
				sql = new NativeSql(jdbc);
				sql.appendSql("SELECT CODFUNC FROM TFPFCPU WHERE CODEMP = :CODEMP AND CODFUNC IN ("+funcionarios+") AND DTINICIO = :DTINICIO AND DTFIM = :DTFIM AND (SEQCPU = :SEQCPU OR :SEQCPU IS NULL)");
				
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("DTINICIO", dtInicio);
				sql.setNamedParameter("DTFIM", dtFim);
				sql.setNamedParameter("SEQCPU", seqCpu);
				res = sql.executeQuery();
				
				while (res.next()) {
					JsonObject funcionario = new JsonObject();
					funcionario.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
					funcs.add(funcionario);
				}
				
				funcionariosComHistorico = getListCodFuncs(funcs);
			}catch (Exception e) {
				e.printStackTrace();
				throw e;
			}finally {
				
				if (res != null) {
					try {
						res.close();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
					res = null;
				}
				if (sql != null) {
					NativeSql.releaseResources(sql);
					sql = null;
				}
			}
			return funcionariosComHistorico;
		}
		
		return funcionariosComHistorico;
	}
	
	/**
	 * Returns the listed employees who can receive the reduction, with their pay, hours and saved
	 * values. An empty or null list returns an empty array without running any query.
	 */
	private JsonArray getFuncionariosElegiveis(BigDecimal codEmp, String funcionarios, BigDecimal codSind, BigDecimal sequencia, BigDecimal vlrCpu, Timestamp dtInicio, Timestamp dtFim, boolean suspContrato, boolean ajudaComp, JdbcWrapper jdbc) throws Exception{
		JsonArray funcionariosElegiveis = new JsonArray();
		NativeSql sql = null;
		ResultSet res = null;
		
		if(!"".equals(funcionarios) && funcionarios != null) {
			
			try {
				sql = new NativeSql(jdbc);
				sql.appendSql(" SELECT FUN.CODEMP");
				sql.appendSql(", FUN.CODFUNC");
				sql.appendSql(", FUN.SALBASE");
				sql.appendSql(", FUN.SALBASECPU");
				sql.appendSql(", FUN.HORASSEM");
				sql.appendSql(", FUN.HORASSEMCPU");
				sql.appendSql(", FUN.SEQCPU");
				sql.appendSql(" FROM TFPFUN FUN ");
				sql.appendSql(" WHERE CODEMP = :CODEMP");
				sql.appendSql(" AND nullvalue(SALBASE, 0) > 0");
				sql.appendSql(" AND SITUACAO = 1");
				
				// An employee qualifies when already on exactly this reduction (same sequence,
				// percentage, dates and flags) or when free of any reduction (no SEQCPU, start
				// date or percentage).
				sql.appendSql(" AND ((SEQCPU = :SEQUENCIA AND nullvalue(PERREDCPU,0) = :PERCREDUCAO AND DTINICIORED = :DTINICIO AND DTFIMRED = :DTFIM AND SUSPCONTRATO = :SUSPCONTRATO AND AJUDACOMP = :AJUDACOMP) OR");
				sql.appendSql(" (SEQCPU IS NULL AND DTINICIORED IS NULL AND PERREDCPU IS NULL))");
				
				// Employees with any history row for this sequence are excluded, as are those with
				// a history row starting between the new start and end dates.
				sql.appendSql(" AND NOT EXISTS (SELECT 1 FROM TFPFCPU CPU");
				sql.appendSql(" WHERE CPU.CODEMP = FUN.CODEMP AND");
				sql.appendSql(" CPU.CODFUNC = FUN.CODFUNC AND");
				sql.appendSql(" CPU.SEQCPU  = :SEQUENCIA)");
				sql.appendSql(" AND NOT EXISTS (SELECT 1 FROM TFPFCPU CPU");
				sql.appendSql(" WHERE CPU.CODEMP = FUN.CODEMP AND");
				sql.appendSql(" CPU.CODFUNC = FUN.CODFUNC AND");
				sql.appendSql(" ((CPU.DTINICIO BETWEEN :DTINICIO AND :DTFIM) OR (CPU.DTINICIO BETWEEN :DTINICIO AND :DTFIM)))");
				
				if(!funcionarios.equals("")) {
					sql.appendSql(" AND CODFUNC IN ("+funcionarios+")");
				}
				
				// The union filter applies only for a code greater than zero. A zero code means
				// every union.
				if(codSind.compareTo(BigDecimal.ZERO) == 1) {
					sql.appendSql(" AND CODSIND = :CODSIND");
				}
				
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("SEQUENCIA", sequencia);
				sql.setNamedParameter("PERCREDUCAO", vlrCpu);
				sql.setNamedParameter("DTINICIO", dtInicio);
				sql.setNamedParameter("DTFIM", dtFim);
				sql.setNamedParameter("SUSPCONTRATO", suspContrato ? "S" : "N");
				sql.setNamedParameter("AJUDACOMP", ajudaComp ? "S" : "N");
				if(codSind.compareTo(BigDecimal.ZERO) == 1) {
					sql.setNamedParameter("CODSIND", codSind);
				}
				
				res = sql.executeQuery();
				JsonObject funcionarioEl;
				
				while(res.next()) {
					funcionarioEl = new JsonObject();
					
					funcionarioEl.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
					funcionarioEl.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
					funcionarioEl.addProperty("SALBASE", res.getBigDecimal("SALBASE"));
					funcionarioEl.addProperty("SALBASECPU", res.getBigDecimal("SALBASECPU"));
					funcionarioEl.addProperty("HORASSEM", res.getBigDecimal("HORASSEM"));
					funcionarioEl.addProperty("HORASSEMCPU", res.getBigDecimal("HORASSEMCPU"));
					funcionarioEl.addProperty("SEQCPU", res.getBigDecimal("SEQCPU"));
					
					funcionariosElegiveis.add(funcionarioEl);
				}
				
			}catch (Exception e) {
				// Every failure is reported as the generic PES_E01319, and the original exception
				// is not attached.
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01319", new Exception("Falha ao recuperar relação de funcionários"));
			}finally {
				if(res != null) {
					try {
						res.close();
					}catch (Exception e) {
						e.printStackTrace();
					}
					res = null;
				}
				if(sql != null) {
					NativeSql.releaseResources(sql);
					sql = null;
				}
			}
		}
		return funcionariosElegiveis;
	}
	
	/**
	 * Returns every TFPFUN column row of the company whose reduction dates equal dtInicio and
	 * dtFim. Each row comes out as JSON keyed by column name, which is what the callers read
	 * (CODFUNC, SALBASE, SALBASECPU, HORASSEM, HORASSEMCPU, SITESOCIAL).
	 */
	private JsonArray getFuncionariosElegiveisByDataReducao(BigDecimal codEmp,String codFuncs, Timestamp dtInicio, Timestamp dtFim, BigDecimal perRedCpu, BigDecimal seqCpu, JdbcWrapper jdbc) throws Exception {
		
		
		JsonArray funcionarios = new JsonArray();
		NativeSql sql = null;
		ResultSet res = null;
		
		try {
			
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT\n");
			sql.appendSql("CODFUNC\n");
			sql.appendSql(",SALBASE\n");
			sql.appendSql(",SALBASECPU\n");
			sql.appendSql(",HORASSEM\n");
			sql.appendSql(",HORASSEMCPU\n");
			sql.appendSql(",SEQCPU\n");
			sql.appendSql(",SITESOCIAL\n");
			sql.appendSql("FROM TFPFUN\n");
			sql.appendSql("WHERE CODEMP = :CODEMP\n");
			sql.appendSql("AND DTINICIORED = :DTINICIORED\n");
			sql.appendSql("AND DTFIMRED = :DTFIMRED\n");
			// A NULL PERREDCPU also matches, which takes in the employees updated with a null
			// percentage. A null seqCpu drops the sequence filter.
			sql.appendSql("AND (PERREDCPU = :PERREDCPU OR PERREDCPU IS NULL)\n");
			sql.appendSql("AND (SEQCPU = :SEQCPU OR :SEQCPU IS NULL)\n");
			
			// An empty codFuncs means no code filter, so callers pass "" to ask for every employee
			// on the reduction.
			if(!codFuncs.equals("")) {
				sql.appendSql("AND CODFUNC IN ("+codFuncs+")");
			}
			
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("DTINICIORED", dtInicio);
			sql.setNamedParameter("DTFIMRED", dtFim);
			sql.setNamedParameter("PERREDCPU", perRedCpu);
			sql.setNamedParameter("SEQCPU", seqCpu);
			
			res = sql.executeQuery();
			
			while(res.next()) {
				funcionarios.add(JsonUtils.buildJsonObjectFromResultSet(res));
			}
			
		}catch (Exception e) {
			e.printStackTrace();
			throw e;
		}finally {
			if(res != null) {
				try {
					res.close();
				}catch (Exception e) {
					e.printStackTrace();
				}
				res = null;
			}
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return funcionarios;
	}
	
	/**
	 * Returns true when at least one employee of the company has DTINICIORED equal to this start
	 * date, restricted to the union when its code is greater than zero. getReducoes uses it to
	 * tell status 0 from 1.
	 */
	private boolean getStatus(BigDecimal codEmp, BigDecimal codSind, Timestamp dtInicio, JdbcWrapper jdbc) throws Exception {
		boolean status = false;
		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT COUNT(*) AS QUANTIDADE FROM TFPFUN WHERE CODEMP = :CODEMP AND DTINICIORED = :DTINICIORED");
			
			if(codSind != null && codSind.compareTo(new BigDecimal(0)) == 1) {
				sql.appendSql(" AND CODSIND = :CODSIND");
			}
			sql.setNamedParameter("CODEMP",codEmp);
			sql.setNamedParameter("DTINICIORED",dtInicio);
			// CODSIND is bound even when the union clause was not appended, for example for a null
			// or zero code.
			sql.setNamedParameter("CODSIND",codSind);
			res = sql.executeQuery();
			
			if(res.next()) {
				BigDecimal quantidade = res.getBigDecimal("QUANTIDADE");
				if(quantidade != null && quantidade.compareTo(new BigDecimal(0)) == 1) {
					status=true;
				}
			}
			
		}catch (Exception e) {
			e.printStackTrace();
			throw e;
		}finally {
			if (res != null) {
				try {
					res.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				res = null;
			}
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return status;
	}

	
	/**
	 * Joins the CODFUNC values of a JSON array into a comma list in plain notation. An element
	 * without a code contributes the word "null". For example, [{CODFUNC:12},{},{CODFUNC:15}]
	 * gives "12,null,15", and an empty array gives "".
	 */
	private String getListCodFuncs(JsonArray funcionarios) throws Exception{
		String listaCodFuncs = "";
		JsonObject f;
		Iterator<JsonElement> it = funcionarios.iterator();
		int aux = 0;
		while (it.hasNext()) {
			// Each element is cast to JsonObject, so an array holding anything other than objects
			// fails with a ClassCastException.
			f = (JsonObject) it.next();
			// a lista vai direto para cláusulas IN, então só entram códigos numéricos
			BigDecimal codFunc = JsonUtils.getBigDecimal(f, "CODFUNC");
			listaCodFuncs += codFunc != null ? codFunc.toPlainString() : "null";
			// A comma is added after every element except the last, by comparing the running index
			// with size minus one.
			if(aux != (funcionarios.size()-1))
				listaCodFuncs +=",";
			aux++;
		}
		
		return listaCodFuncs;
	}

}
