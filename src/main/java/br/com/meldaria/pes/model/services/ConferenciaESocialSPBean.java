/*
 * Five service methods each read parameters from the JSON request body, open a Jape session and a
 * JDBC wrapper session, run a SQL script loaded as a resource relative to BibliotecaFolha, turn
 * each result row into a Gson object and put the outcome on the context with setJsonResponse. The
 * two conferencia methods pass their detail script through a FolhaSqlProvider built from the
 * request's jsonInfo, then load the same script again with its TOTAL comment removed to read one
 * row of totals. The grafico methods shape each row as a chart series. Any exception raised in a
 * try block becomes an exception return object instead of being rethrown.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

import javax.ejb.SessionBean;

/**
 * Every public method takes only a ServiceContext and returns void; the caller gets its answer
 * solely from the JSON response the method sets on that context.
 */
public class ConferenciaESocialSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	/**
	 * Reads CODEMP as a number and DATAREF as a string, binding DATAREF to the REFERENCIA
	 * parameter; jsonInfo is a nested object in the same body and is handed to the provider
	 * builder.
	 */
	public void conferenciaINSS(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		JsonArray resultArray = new JsonArray();
		JsonObject totais = new JsonObject();
		FolhaSqlProvider sqlProvider = null;
		NativeSql sql = null;
		NativeSql sqlTotais = null;
		ResultSet res = null;
		ResultSet resTotais = null;
		
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
						
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			String dataRef = JsonUtils.getString(requestBody, "DATAREF");
			
			
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = entityFacade.getJdbcWrapper();
			// Opens the wrapper session that the finally block ends with closeSession.
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			
			// The provider is built for use as a sub-select, with the dialect flag taken from the
			// live connection, before any SQL text is given to it.
			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect()
					.setOracle(jdbc.isOracle()).build();
			
			sql = new NativeSql(jdbc, BibliotecaFolha.class, "sql/conferenciaINSS.sql");
			// The NativeSql loaded from the script serves only as a source of SQL text here; the
			// query that actually runs is the one the provider builds from that text.
			sqlProvider.setSqlStatement(sql.getSqlBuf().toString());
			sqlProvider.setNamedParameter("CODEMP", codEmp);
			sqlProvider.setNamedParameter("REFERENCIA", dataRef);
			
			// From here sql refers to the provider's statement, and that is the object the finally
			// block releases.
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();
			while (res.next()) {
				JsonObject aux = new JsonObject();
				aux.addProperty("CPF", res.getString("CPF"));
				aux.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
				aux.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
				aux.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
				// Null numeric columns are sent as zero so the client always receives a number;
				// for example VALORFOLHA null, VALORESOCIAL 150.00 and DIF null produce 0, 150.00
				// and 0.
				aux.addProperty("VALORFOLHA", res.getBigDecimal("VALORFOLHA") != null ? res.getBigDecimal("VALORFOLHA") : BigDecimal.ZERO);
				aux.addProperty("VALORESOCIAL", res.getBigDecimal("VALORESOCIAL") != null ? res.getBigDecimal("VALORESOCIAL") : BigDecimal.ZERO);
				aux.addProperty("DIF", res.getBigDecimal("DIF") != null ? res.getBigDecimal("DIF") : BigDecimal.ZERO);
				aux.addProperty("TIPO", res.getString("TIPO"));
				aux.addProperty("INDICE", res.getString("INDICE"));

				resultArray.add(aux);

			}
			
			// The totals statement runs straight on the script with the TOTAL comment removed and
			// is not passed through the provider, so jsonInfo has no effect on it; only CODEMP and
			// REFERENCIA are bound.
			sqlTotais = new NativeSql(jdbc, BibliotecaFolha.class, "sql/conferenciaINSS.sql");
			sqlTotais.removeSQLComment("TOTAL");
			sqlTotais.setNamedParameter("CODEMP", codEmp);
			sqlTotais.setNamedParameter("REFERENCIA", dataRef);
			
			resTotais = sqlTotais.executeQuery();
			// Only the first row is read; with no row, totais stays an empty object and is still
			// attached, and a null DIFERENCA or FUNCIONARIOS becomes a JSON null because Gson's
			// addProperty stores a null Number that way.
			if(resTotais.next()){
				totais.addProperty("DIF", resTotais.getBigDecimal("DIFERENCA"));
				totais.addProperty("FUNCIONARIOS", resTotais.getBigDecimal("FUNCIONARIOS"));
			}
			
			// The provider is passed to the success object along with the rows, and totais is
			// added afterwards under the key "totais".
			result = FolhaReturnObject.createSuccessReturnObject("conferenciaINSS", resultArray, sqlProvider);
			result.add("totais", totais);
		} catch (Exception e) {
			// Any failure inside the try, including SQL errors, replaces the result with an
			// exception object built from the message and the exception itself; nothing is
			// rethrown from here.
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
		} finally {
			// jdbc is still null if the failure happened before getJdbcWrapper, so the session is
			// only closed when a wrapper was obtained.
			if (jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
			// Because result was reassigned in the catch, the response set here is the exception
			// object when the try failed, and it is set before the statements and result sets are
			// released.
			ctx.setJsonResponse(result);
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
			if (sqlTotais != null) {
				NativeSql.releaseResources(sqlTotais);
				sqlTotais = null;
			}
			if (resTotais != null) {
				resTotais.close();
				resTotais = null;
			}
		}

	}
	
	/**
	 * Same CODEMP and REFERENCIA binding as conferenciaINSS but with no provider and no totals:
	 * each row becomes one chart entry, for example NOMEFANTASIA "Loja A" with a null TOTALDIF
	 * giving {"label":"Loja A","values":[{"value":0}],"quantity":0,"unity":"Reais"}.
	 */
	public void graficoINSS(ServiceContext ctx) throws Exception {
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		JsonArray resultArray = new JsonArray();
		NativeSql sql = null;
		ResultSet res = null;
		
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
						
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			String dataRef = JsonUtils.getString(requestBody, "DATAREF");
			
			
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			sql = new NativeSql(jdbc, BibliotecaFolha.class, "sql/conferenciaINSSGrafico.sql");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("REFERENCIA", dataRef);
			
			res = sql.executeQuery();
			while (res.next()) {
				JsonObject aux = new JsonObject();
				JsonArray values = new JsonArray();
				JsonObject value = new JsonObject();
				
				aux.addProperty("label", res.getString("NOMEFANTASIA"));
				// A null TOTALDIF becomes zero so every series has a numeric value.
				value.addProperty("value", res.getBigDecimal("TOTALDIF") != null ? res.getBigDecimal("TOTALDIF") : BigDecimal.ZERO);
				values.add(value);
				aux.add("values", values);
				// quantity is always 0 and unity always "Reais"; values holds exactly one element
				// for each row.
				aux.addProperty("quantity", 0);
				aux.addProperty("unity", "Reais");

				resultArray.add(aux);

			}
			
			
			result = FolhaReturnObject.createSuccessReturnObject("graficoINSS", resultArray);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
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
	 * Follows conferenciaINSS step by step, except that the script depends on the database dialect
	 * and the detail rows carry no TIPO or INDICE fields.
	 */
	public void conferenciaIRRF(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		JsonObject totais = new JsonObject();
		JsonArray resultArray = new JsonArray();
		FolhaSqlProvider sqlProvider = null;
		NativeSql sql = null;
		NativeSql sqlTotais = null;
		ResultSet res = null;
		ResultSet resTotais = null;
		
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
						
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			String dataRef = JsonUtils.getString(requestBody, "DATAREF");
			
			
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = entityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			
			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect()
					.setOracle(jdbc.isOracle()).build();
			
			
			// Oracle connections load conferenciaIRRF.sql and others load the _SQL variant; the
			// totals query below repeats the same choice, so the two queries always come from the
			// same script.
			if(jdbc.isOracle()){
				sql = new NativeSql(jdbc, BibliotecaFolha.class, "sql/conferenciaIRRF.sql");
			}else{
				sql = new NativeSql(jdbc, BibliotecaFolha.class, "sql/conferenciaIRRF_SQL.sql");
			}
			sqlProvider.setSqlStatement(sql.getSqlBuf().toString());
			sqlProvider.setNamedParameter("CODEMP", codEmp);
			sqlProvider.setNamedParameter("REFERENCIA", dataRef);
			
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();
			while (res.next()) {
				JsonObject aux = new JsonObject();
				aux.addProperty("CPF", res.getString("CPF"));
				aux.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
				aux.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
				aux.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
				aux.addProperty("VALORFOLHA", res.getBigDecimal("VALORFOLHA") != null ? res.getBigDecimal("VALORFOLHA") : BigDecimal.ZERO);
				aux.addProperty("VALORESOCIAL", res.getBigDecimal("VALORESOCIAL") != null ? res.getBigDecimal("VALORESOCIAL") : BigDecimal.ZERO);
				aux.addProperty("DIF", res.getBigDecimal("DIF") != null ? res.getBigDecimal("DIF") : BigDecimal.ZERO);

				resultArray.add(aux);
			}
			
			if(jdbc.isOracle()){
				sqlTotais = new NativeSql(jdbc, BibliotecaFolha.class, "sql/conferenciaIRRF.sql");
			}else{
				sqlTotais = new NativeSql(jdbc, BibliotecaFolha.class, "sql/conferenciaIRRF_SQL.sql");
			}
			// As in conferenciaINSS, the totals run directly on the reloaded script, and jsonInfo
			// does not filter them.
			sqlTotais.removeSQLComment("TOTAL");
			sqlTotais.setNamedParameter("CODEMP", codEmp);
			sqlTotais.setNamedParameter("REFERENCIA", dataRef);
			
			resTotais = sqlTotais.executeQuery();
			if(resTotais.next()){
				totais.addProperty("DIF", resTotais.getBigDecimal("DIFERENCA"));
				totais.addProperty("FUNCIONARIOS", resTotais.getBigDecimal("FUNCIONARIOS"));
			}
			
			result = FolhaReturnObject.createSuccessReturnObject("conferenciaIRRF", resultArray, sqlProvider);
			result.add("totais", totais);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
			if (sqlTotais != null) {
				NativeSql.releaseResources(sqlTotais);
				sqlTotais = null;
			}
			if (resTotais != null) {
				resTotais.close();
				resTotais = null;
			}
			if (sqlProvider != null) {
				sqlProvider.releaseResources();
				sqlProvider = null;
			}
		}

	}
	
	/**
	 * Builds the same chart entries as graficoINSS, but loads the Oracle or _SQL graph script
	 * according to the connection's dialect.
	 */
	public void graficoIRRF(ServiceContext ctx) throws Exception {
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		JsonArray resultArray = new JsonArray();
		NativeSql sql = null;
		ResultSet res = null;
		
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
						
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			String dataRef = JsonUtils.getString(requestBody, "DATAREF");
			
			
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			if(jdbc.isOracle()){
				sql = new NativeSql(jdbc, BibliotecaFolha.class, "sql/conferenciaIRRFGrafico.sql");
			}else{
				sql = new NativeSql(jdbc, BibliotecaFolha.class, "sql/conferenciaIRRFGrafico_SQL.sql");
			}
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("REFERENCIA", dataRef);
			
			res = sql.executeQuery();
			while (res.next()) {
				JsonObject aux = new JsonObject();
				JsonArray values = new JsonArray();
				JsonObject value = new JsonObject();

				aux.addProperty("label", res.getString("NOMEFANTASIA"));
				value.addProperty("value", res.getBigDecimal("TOTALDIF") != null ? res.getBigDecimal("TOTALDIF") : BigDecimal.ZERO);
				values.add(value);
				aux.add("values", values);
				aux.addProperty("quantity", 0);
				aux.addProperty("unity", "Reais");

				resultArray.add(aux);

			}
			
			
			result = FolhaReturnObject.createSuccessReturnObject("graficoIRRF", resultArray);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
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
	 * Filters by the CPF string rather than CODEMP, again binding DATAREF to REFERENCIA, and
	 * returns the rows under the name "folhas".
	 */
	public void getFolhasFunc(ServiceContext ctx) throws Exception {
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		JsonArray resultArray = new JsonArray();
		NativeSql sql = null;
		ResultSet res = null;
		
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
						
			String cpf = JsonUtils.getString(requestBody, "CPF");
			String dataRef = JsonUtils.getString(requestBody, "DATAREF");
			
			
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			sql = new NativeSql(jdbc, BibliotecaFolha.class, "sql/conferenciaFolhasFunc.sql");
			sql.setNamedParameter("CPF", cpf);
			sql.setNamedParameter("REFERENCIA", dataRef);
			
			res = sql.executeQuery();
			while (res.next()) {
				JsonObject aux = new JsonObject();
				
				aux.addProperty("CPF", res.getString("CPF"));
				// Unlike the other methods, CODEMP and CODFUNC are read here as strings, so they
				// reach the client as JSON strings; STATUS is still read as a number.
				aux.addProperty("CODEMP", res.getString("CODEMP"));
				aux.addProperty("CODFUNC", res.getString("CODFUNC"));
				aux.addProperty("TIPFOLHA", res.getString("TIPFOLHA"));
				aux.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
				aux.addProperty("STATUS", res.getBigDecimal("STATUS"));
				aux.addProperty("TABELA", res.getString("TABELA"));
				
				resultArray.add(aux);

			}
			
			result = FolhaReturnObject.createSuccessReturnObject("folhas", resultArray);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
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
	

}
