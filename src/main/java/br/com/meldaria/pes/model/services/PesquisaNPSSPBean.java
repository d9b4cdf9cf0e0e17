/*
 * Session bean exposing NPS survey services that read a JSON request from the ServiceContext.
 * Three of the four services answer by setting a JSON response on the context; insertPesquisa sets
 * none. Inserting stamps the current user id into the request and hands it to PesquisaNPSHelper.
 * The show check and the listing each open a JapeSession and a JDBC session, query through the
 * helper or through FolhaSqlProvider, and release both sessions in finally. Export turns an array
 * sent by the client into a Base64-encoded spreadsheet.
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
import br.com.meldaria.pes.model.helpers.ExcelWriter;
import br.com.meldaria.pes.model.helpers.PesquisaNPSHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.JsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import javax.ejb.SessionBean;

public class PesquisaNPSSPBean extends BaseSPBean implements SessionBean {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Adds the caller's user id as CODUSU, replacing any CODUSU the client sent, then passes
	 * storage to PesquisaNPSHelper. It sets no response and lets any exception reach the caller.
	 */
	public void insertPesquisa(ServiceContext ctx) throws Exception {
		JsonObject requestBody 	= ctx.getJsonRequestBody();
		BigDecimal codUsu 		= AuthenticationInfo.getCurrent().getUserID();
		
		requestBody.addProperty("CODUSU", codUsu);
		PesquisaNPSHelper.insertPesquisa(requestBody);
	}
	
	/**
	 * Asks PesquisaNPSHelper whether the survey should be shown for this request and answers with
	 * {isValid: boolean}. Any exception replaces that with an error object built by
	 * FolhaReturnObject.
	 */
	public void isShowPesquisa(ServiceContext ctx) {
		JapeSession.SessionHandle hnd 	= null;
		JdbcWrapper jdbc 				= null;
		JsonObject result				= new JsonObject();
		boolean isValid					= true;

		NativeSql sql = null;
		ResultSet res = null;
		
		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade 	= EntityFacadeFactory.getDWFFacade();
			jdbc 					= dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody 	= ctx.getJsonRequestBody();
			isValid 				= PesquisaNPSHelper.isShowPesquisa(requestBody, jdbc, sql, res);
			result.addProperty("isValid", isValid);
		} catch(Exception e) {
			e.printStackTrace();
			result = FolhaReturnObject.createExceptionReturnObject("Não foi verificar Pesquisa NPS", e);
		} finally {
			// The response is set before the sessions are closed, so the client already has a
			// result if a close call below throws.
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
			jdbc.closeSession();

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
			if (res != null) {
				try {
					res.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				res = null;
			}
		}
	}

	/**
	 * Lists rows of TFPNPS filtered by whichever fields the request carries and returns them under
	 * "pesquisas". A null or empty text filter, or a null date or number, adds no condition for
	 * that field.
	 */
	public void getResultadosNPS(ServiceContext ctx) {
		JapeSession.SessionHandle hnd 	= null;
		JdbcWrapper jdbc 				= null;
		NativeSql sql 					= null;
		ResultSet res 					= null;
		
		JsonArray arrayNPS				= new JsonArray();
		JsonObject objNPS				= null;
		JsonObject result				= new JsonObject();
		
		FolhaSqlProvider sqlProvider	= null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade 	= EntityFacadeFactory.getDWFFacade();
			jdbc 					= dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			SimpleDateFormat sdf 	= new SimpleDateFormat("dd/MM/yyyy");
			JsonObject requestBody 	= ctx.getJsonRequestBody();

			String empresa 			= JsonUtils.getString(requestBody, "EMPRESA");
			String nomeFunc 		= JsonUtils.getString(requestBody, "NOMEFUNC");
			Timestamp dtInicio 		= JsonUtils.getTimestamp(requestBody, "DTINICIO");
			Timestamp dtFim 		= JsonUtils.getTimestamp(requestBody, "DTFIM");
			BigDecimal nota 		= JsonUtils.getBigDecimal(requestBody, "NOTA");
			String motivo 			= JsonUtils.getString(requestBody, "MOTIVO");
			// The request key UNIDADE filters the PARCEIRO column, not the UNIDADE column.
			String parceiro 		= JsonUtils.getString(requestBody, "UNIDADE");
			String segmento 		= JsonUtils.getString(requestBody, "SEGMENTO");
			BigDecimal tempoCasa 	= JsonUtils.getBigDecimal(requestBody, "TEMPOCASA");
			String perfilUsu 		= JsonUtils.getString(requestBody, "PERFILUSU");
			String email			= JsonUtils.getString(requestBody, "EMAIL");

			StringBuilder stringBuilder = new StringBuilder();
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

			// The provider is built before the filters because each condition binds its value on
			// it through setNamedParameter.
			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
				.setJsonInfo(jsonInfo)
				.useAsSubSelect()
				.setOracle(jdbc.isOracle())
				.build();

			stringBuilder.append("SELECT *  ");
			stringBuilder.append("FROM TFPNPS ");
			// The constant 1 = 1 lets every optional filter start with AND, whichever filters are
			// present.
			stringBuilder.append("WHERE 1 = 1 ");
			
			// Seta os parametros na query
			if(empresa != null && !empresa.isEmpty()) {
				// Text filters are case-insensitive substring matches: both the column and the
				// value are upper-cased, and the value is wrapped in %. So "abc" becomes %ABC% and
				// matches "xAbCy". Values are always bound as named parameters, never concatenated
				// into the SQL.
				stringBuilder.append("AND UPPER(EMPRESA) LIKE :EMPRESA ");
				sqlProvider.setNamedParameter("EMPRESA", "%" + empresa.toUpperCase() + "%");
			}

			if(nomeFunc != null && !nomeFunc.isEmpty()) {
				stringBuilder.append("AND UPPER(NOMEFUNC) LIKE :NOMEFUNC ");
				sqlProvider.setNamedParameter("NOMEFUNC", "%" + nomeFunc.toUpperCase() + "%");
			}

			if(dtInicio != null) {
				// Both date bounds are exclusive, so a DTRESPOSTA exactly equal to DTINICIO or
				// DTFIM is left out.
				stringBuilder.append("AND DTRESPOSTA > :DTINICIO ");
				sqlProvider.setNamedParameter("DTINICIO", dtInicio);
			}

			if(dtFim != null) {
				stringBuilder.append("AND DTRESPOSTA < :DTFIM ");
				sqlProvider.setNamedParameter("DTFIM", dtFim);
			}

			if(nota != null) {
				// NOTA and TEMPOCASA must match exactly, unlike the text fields.
				stringBuilder.append("AND NOTA = :NOTA ");
				sqlProvider.setNamedParameter("NOTA", nota);
			}

			if(motivo != null && !motivo.isEmpty()) {
				stringBuilder.append("AND UPPER(MOTIVO) LIKE :MOTIVO ");
				sqlProvider.setNamedParameter("MOTIVO", "%" + motivo.toUpperCase() + "%");
			}

			if(parceiro != null && !parceiro.isEmpty()) {
				stringBuilder.append("AND UPPER(PARCEIRO) LIKE :PARCEIRO ");
				sqlProvider.setNamedParameter("PARCEIRO", "%" + parceiro.toUpperCase() + "%");
			}

			if(segmento != null && !segmento.isEmpty()) {
				stringBuilder.append("AND UPPER(SEGMENTO) LIKE :SEGMENTO ");
				sqlProvider.setNamedParameter("SEGMENTO", "%" + segmento.toUpperCase() + "%");
			}

			if(tempoCasa != null) {
				stringBuilder.append("AND TEMPOCASA = :TEMPOCASA ");
				sqlProvider.setNamedParameter("TEMPOCASA", tempoCasa);
			}

			if(perfilUsu != null && !perfilUsu.isEmpty()) {
				stringBuilder.append("AND UPPER(PERFILUSU) LIKE :PERFILUSU ");
				sqlProvider.setNamedParameter("PERFILUSU", "%" + perfilUsu.toUpperCase() + "%");
			}

			if(email != null && !email.isEmpty()) {
				stringBuilder.append("AND UPPER(EMAIL) LIKE :EMAIL ");
				sqlProvider.setNamedParameter("EMAIL", "%" + email.toUpperCase() + "%");
			}

			// The statement is set only after every filter has been appended, so the provider
			// receives the complete WHERE clause.
			sqlProvider.setSqlStatement(stringBuilder.toString());

			sql 		= sqlProvider.getNativeSql(jdbc);
			res 		= sql.executeQuery();

			while(res.next()) {
				objNPS = new JsonObject();
				// The EMPRESA column is returned under the key NOMEFANTASIA. Every other key
				// mirrors its column name, and DTRESPOSTA is formatted day/month/year by sdf.
				objNPS.addProperty("NOMEFANTASIA", res.getString("EMPRESA"));
				objNPS.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
				objNPS.addProperty("DTRESPOSTA", sdf.format(res.getTimestamp("DTRESPOSTA")));
				objNPS.addProperty("EMAIL", res.getString("EMAIL"));
				objNPS.addProperty("NOTA", res.getBigDecimal("NOTA"));
				objNPS.addProperty("MOTIVO", res.getString("MOTIVO"));
				objNPS.addProperty("PARCEIRO", res.getString("PARCEIRO"));
				objNPS.addProperty("UNIDADE", res.getString("UNIDADE"));
				objNPS.addProperty("SEGMENTO", res.getString("SEGMENTO"));
				objNPS.addProperty("TEMPOCASA", res.getBigDecimal("TEMPOCASA"));
				objNPS.addProperty("PERFILUSU", res.getString("PERFILUSU"));

				arrayNPS.add(objNPS);
			}
			
			result = FolhaReturnObject.createSuccessReturnObject("pesquisas", arrayNPS, sqlProvider);
		} catch(Exception e) {
			e.printStackTrace();
			result = FolhaReturnObject.createExceptionReturnObject("Não foi verificar Pesquisa NPS", e);
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
			jdbc.closeSession();

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
			if (res != null) {
				try {
					res.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				res = null;
			}
		}
	}

	/**
	 * Takes the PESQUISAS array from the request, writes it to a spreadsheet through ExcelWriter,
	 * and returns the bytes Base64-encoded under "prop". Only an IOException becomes an error
	 * object. Any other exception propagates, and finally still sets the initial empty object as
	 * the response.
	 */
	public void exportResultadosXls(ServiceContext ctx) {
		JsonArray answerList 	= null;
		JsonObject result		= new JsonObject();

		try {
			JsonObject requestBody 	= ctx.getJsonRequestBody();
			answerList				= JsonUtils.getJsonArray(requestBody, "PESQUISAS");
			ByteArrayOutputStream out = ExcelWriter.excelExporter(answerList);
			String encoded = Base64Impl.encode(out.toByteArray());
			result = FolhaReturnObject.createSuccessReturnObject("prop", encoded);
		} catch(IOException e) {
			e.printStackTrace();
			result = FolhaReturnObject.createExceptionReturnObject("Erro na exportação dos Resultados NPS.", e);
		} finally {
			ctx.setJsonResponse(result);
		}
	}
}
