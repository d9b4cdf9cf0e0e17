package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.Payroll;
import br.com.meldaria.pes.model.folha.PayrollPersister;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.helpers.CalculoHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import javax.ejb.SessionBean;

public class CalculoFolhaSPBean extends BaseSPBean implements SessionBean {

	public void periodoAquisitivo(ServiceContext ctx) throws Exception
	{

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject resulJson = new JsonObject();
		JsonObject resultIf = null;
		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();


			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal CODEMP = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal CODFUNC = JsonUtils.getBigDecimal(requestBody, "CODFUNC");

			// SQL para buscar o período aquisitivo mais recente do funcionário.
			sql = new NativeSql(jdbc);

			sql.appendSql(" SELECT DTINIAQUI, DTFINAQUI");
			// A vacation row counts only while the employee has no exit date and either has a
			// planned date or is not marked as taken, so it is open or scheduled.
			sql.appendSql(" FROM TFPFER WHERE CODEMP  = :CODEMP AND CODFUNC = :CODFUNC AND (DTPREVISTA IS NOT NULL OR (ATUALFERGOZ <> 'S'))");
			// The subquery repeats the same filters so the chosen period is the latest qualifying
			// one; if several rows share that start date, only the first one read is returned.
			sql.appendSql(" AND DTSAIDA IS NULL AND DTINIAQUI = (SELECT MAX(F.DTINIAQUI) FROM TFPFER F");
			sql.appendSql(" WHERE F.CODEMP  = :CODEMP AND F.CODFUNC = :CODFUNC AND F.DTSAIDA IS NULL AND (F.DTPREVISTA IS NOT NULL OR (F.ATUALFERGOZ <> 'S')))");

			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);

			res = sql.executeQuery();
			// No qualifying row leaves resultIf null, and the success object is still built with
			// "dtInEFi" carrying that null value.
			if ( res.next() )
			{
				resultIf = new JsonObject();
				// Both dates are sent as dd/MM/yyyy strings, e.g. a start of 2023-03-01 becomes
				// "01/03/2023".
				SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy");

				resultIf.addProperty("DTINIAQUI", date.format(res.getDate("DTINIAQUI")));
				resultIf.addProperty("DTFINAQUI", date.format(res.getDate("DTFINAQUI")));
			}


			resulJson = FolhaReturnObject.createSuccessReturnObject("dtInEFi", resultIf);
		}
		catch ( Exception e )
		{
			// Any failure, including a bad request body, is reported with this fixed message and
			// marks the container transaction rollback-only.
			resulJson = FolhaReturnObject.createExceptionReturnObject("Não foi possível encontrar provisões para esta folha!", e);
			if ( this.context != null )
			{
				this.context.setRollbackOnly();
			}

		}
		finally
		{
			// The response is set before the cursor and sessions are closed, so a failure while
			// closing does not keep the reply from being set.
			ctx.setJsonResponse(resulJson);

			if ( res != null )
			{
				res.close();
				res = null;
			}

			if ( sql != null )
			{
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}



	public void getDataMedias(ServiceContext ctx) throws Exception
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject requestBody = ctx.getJsonRequestBody();
		JsonObject resultJson = new JsonObject();
		NativeSql sql = null;
		ResultSet res = null;
		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			// These read the primitives directly, so a missing "CODEMP" or "CODFUNC" key throws
			// and is answered through the error branch with its message.
			BigDecimal codEmp = requestBody.getAsJsonPrimitive("CODEMP").getAsBigDecimal();
			BigDecimal codFunc = requestBody.getAsJsonPrimitive("CODFUNC").getAsBigDecimal();
			Timestamp dtRef = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
			String tipFolha = JsonUtils.getString(requestBody, "TIPFOLHA");

			// The helper opens and closes its own Jape session and JDBC connection; the ones
			// opened here are only closed in finally.
			JsonArray array = consultaMediasReferencia(codEmp, codFunc, dtRef, tipFolha);
			resultJson = FolhaReturnObject.createSuccessReturnObject("medias", array);
		}
		catch ( Exception e )
		{
			resultJson = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if ( this.context != null )
			{
				this.context.setRollbackOnly();
			}
		}
		finally
		{
			ctx.setJsonResponse(resultJson);

			if ( res != null )
			{
				res.close();
				res = null;
			}

			if ( sql != null )
			{
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns one JSON object per average row for the employee, reference and origin, ordered by
	 * event code; an empty array when nothing matches.
	 */
	private JsonArray consultaMediasReferencia(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtRef, String tipFolha) throws Exception
	{
		JsonArray result = new JsonArray();

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();


			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT MED.*,EVE.DESCREVENTO FROM TFPNEWMED MED INNER JOIN TFPEVE EVE ON MED.CODEVENTO = EVE.CODEVENTO");
			sql.appendSql(" WHERE MED.CODEMP = :CODEMP AND MED.CODFUNC = :CODFUNC AND MED.REFERENCIA = :DTREF AND MED.ORIGEM = :TIPFOLHA ORDER BY MED.CODEVENTO ASC");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTREF", dtRef);
			sql.setNamedParameter("TIPFOLHA", tipFolha);

			res = sql.executeQuery();

			JsonObject media = null;
			String aux = null;
			while ( res.next() )
			{
				media = new JsonObject();
				media.addProperty("CODEVENTO", res.getString("CODEVENTO"));
				media.addProperty("DESCREVENTO", res.getString("DESCREVENTO"));
				media.addProperty("SALBASEMEDIA", res.getBigDecimal("SALBASEMEDIA"));
				media.addProperty("TIPOMEDIA", res.getString("TIPOMEDIA"));
				media.addProperty("ORIGEM", res.getString("ORIGEM"));

				// getDouble yields 0 for SQL NULL, so an empty month value is sent as 0, not null.
				media.addProperty("VLR01", res.getDouble("VLR01"));
				media.addProperty("VLR02", res.getDouble("VLR02"));
				media.addProperty("VLR03", res.getDouble("VLR03"));
				media.addProperty("VLR04", res.getDouble("VLR04"));
				media.addProperty("VLR05", res.getDouble("VLR05"));
				media.addProperty("VLR06", res.getDouble("VLR06"));
				media.addProperty("VLR07", res.getDouble("VLR07"));
				media.addProperty("VLR08", res.getDouble("VLR08"));
				media.addProperty("VLR09", res.getDouble("VLR09"));
				media.addProperty("VLR10", res.getDouble("VLR10"));
				media.addProperty("VLR11", res.getDouble("VLR11"));
				media.addProperty("VLR12", res.getDouble("VLR12"));

				// Missing month labels are sent as "-" so every one of the twelve slots always
				// carries a string.
				aux = res.getString("MESANO01");
				media.addProperty("MESANO01", aux != null ? aux : "-");
				aux = res.getString("MESANO02");
				media.addProperty("MESANO02", aux != null ? aux : "-");
				aux = res.getString("MESANO03");
				media.addProperty("MESANO03", aux != null ? aux : "-");
				aux = res.getString("MESANO04");
				media.addProperty("MESANO04", aux != null ? aux : "-");
				aux = res.getString("MESANO05");
				media.addProperty("MESANO05", aux != null ? aux : "-");
				aux = res.getString("MESANO06");
				media.addProperty("MESANO06", aux != null ? aux : "-");
				aux = res.getString("MESANO07");
				media.addProperty("MESANO07", aux != null ? aux : "-");
				aux = res.getString("MESANO08");
				media.addProperty("MESANO08", aux != null ? aux : "-");
				aux = res.getString("MESANO09");
				media.addProperty("MESANO09", aux != null ? aux : "-");
				aux = res.getString("MESANO10");
				media.addProperty("MESANO10", aux != null ? aux : "-");
				aux = res.getString("MESANO11");
				media.addProperty("MESANO11", aux != null ? aux : "-");
				aux = res.getString("MESANO12");
				media.addProperty("MESANO12", aux != null ? aux : "-");

				media.addProperty("IND01", res.getDouble("IND01"));
				media.addProperty("IND02", res.getDouble("IND02"));
				media.addProperty("IND03", res.getDouble("IND03"));
				media.addProperty("IND04", res.getDouble("IND04"));
				media.addProperty("IND05", res.getDouble("IND05"));
				media.addProperty("IND06", res.getDouble("IND06"));
				media.addProperty("IND07", res.getDouble("IND07"));
				media.addProperty("IND08", res.getDouble("IND08"));
				media.addProperty("IND09", res.getDouble("IND09"));
				media.addProperty("IND10", res.getDouble("IND10"));
				media.addProperty("IND11", res.getDouble("IND11"));
				media.addProperty("IND12", res.getDouble("IND12"));

				// TOTAL and MEDIA are copied as stored; nothing is recomputed from the monthly
				// values here.
				media.addProperty("TOTAL", res.getDouble("TOTAL"));
				media.addProperty("MEDIA", res.getDouble("MEDIA"));

				result.add(media);
			}
		}
		catch ( Exception e )
		{
			throw e;
		}
		finally
		{
			if ( res != null )
			{
				res.close();
				res = null;
			}

			if ( sql != null )
			{
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

		return result;
	}


	/**
	 * Deletes the single payroll sent in the request body; the payroll is parsed before the try,
	 * so a malformed body throws to the caller instead of producing an error reply.
	 */
	public void excluiFolha(ServiceContext ctx) throws Exception
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject resultJson = null;
		JsonObject requestBody = ctx.getJsonRequestBody();

		ArrayList<Payroll> payrollList = new ArrayList<Payroll>();

		Payroll payroll = Payroll.fromJson((JsonObject) requestBody.get("payroll"));
		// Only the literal "N" sets the flag here, so any other value or an absent key leaves
		// tabelaTeste false; the batch services below read the same key differently.
		boolean tabelaTeste = "N".equals(JsonUtils.getString(requestBody, "tabelateste"));
		boolean excluiAvisoPrevio = false;

		if ( requestBody.has("excluiAvisoPrevio") )
		{
			excluiAvisoPrevio = "S".equals(JsonUtils.getString(requestBody, "excluiAvisoPrevio"));
		}

		try
		{
			hnd = JapeSession.open();
			// The connection comes from DBUtils here, unlike the other services, which take it
			// from the DWF facade.
			jdbc = DBUtils.openConnection();
			payrollList.add(payroll);
			resultJson = CalculoHelper.excluiFolhas(jdbc, payroll.getCodEmp(), payroll.getDatRefTimestamp(), payrollList, payroll.getTipFolha(), tabelaTeste, excluiAvisoPrevio);
			// The helper result is marked with "resultado" before being wrapped as the success
			// payload.
			resultJson.addProperty("resultado", "sucesso");
			resultJson = FolhaReturnObject.createSuccessReturnObject("retorno", resultJson);
		}
		catch ( SQLException e )
		{
			resultJson = FolhaReturnObject.createExceptionReturnObject("Erro no SQL ao excluir folha do funcionário", e);
			// Rollback só quando for exceção;
			if ( this.context != null )
			{
				this.context.setRollbackOnly();
			}
		}
		catch ( Exception e )
		{
			resultJson = FolhaReturnObject.createExceptionReturnObject("Não foi possível excluir a folha do funcionário", e);
			// Rollback só quando for exceção;
			if ( this.context != null )
			{
				this.context.setRollbackOnly();
			}
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(resultJson);
		}
	}


	/**
	 * Deletes the payrolls of a list of employees for one company, reference and type; an empty
	 * list or no recovered payroll is an error.
	 */
	public void excluiFolhas(ServiceContext ctx) throws Exception
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject resultJson = new JsonObject();

		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			// A missing "codFunc" array makes size() fail with a null pointer, which is answered
			// through the generic error branch.
			JsonArray codFuncs = requestBody.getAsJsonArray("codFunc");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			Timestamp dateRef = JsonUtils.getTimestamp(requestBody, "dataRef");
			String tipoFolha = JsonUtils.getString(requestBody, "tipoFol");
			// Here only the literal "S" turns the flag on; an absent or null "tabelateste" means
			// false.
			boolean tabelaTeste = "S".equals(JsonUtils.getString(requestBody, "tabelateste"));
			boolean excluiAvisoPrevio = false;

			if ( requestBody.has("excluiAvisoPrevio") )
			{
				excluiAvisoPrevio = "S".equals(JsonUtils.getString(requestBody, "excluiAvisoPrevio"));
			}

			PayrollPersister persister = new PayrollPersister(tabelaTeste);
			ArrayList<Payroll> payrollList = new ArrayList<Payroll>();

			StringBuilder msgErrBuilder = new StringBuilder();
			boolean temFuncs = codFuncs.size() > 0;
			boolean temFolhas = false;

			if ( temFuncs )
			{
				JsonObject aux = null;
				BigDecimal codFunc = null;
				BigDecimal seqFolha = null;

				for ( int i = 0; i < codFuncs.size(); i++ )
				{
					aux = codFuncs.get(i).getAsJsonObject();
					codFunc = JsonUtils.getBigDecimal(aux, "CODFUNC");
					seqFolha = JsonUtils.getBigDecimal(aux, "SEQFOLHA");
					// Filtrar pela Sequencia da Folha.;
					if ( seqFolha != null && seqFolha.compareTo(BigDecimal.ZERO) > 0 )
					{
						payrollList.addAll(persister.recover(codEmp, codFunc, dateRef, tipoFolha, seqFolha.intValue()));
					}
					else
					{
						payrollList.addAll(persister.recover(codEmp, codFunc, dateRef, tipoFolha));
					}
				}

				temFolhas = payrollList.size() > 0;

				if ( temFolhas )
				{
					resultJson = CalculoHelper.excluiFolhas(jdbc, codEmp, dateRef, payrollList, tipoFolha, tabelaTeste, excluiAvisoPrevio);
				}
				else
				{
					msgErrBuilder.append("Não foi possível recuperar as folhas para exclusão.");
				}
			}
			else
			{
				msgErrBuilder.append("Lista de Folhas para Exclusão está vazia.");
			}

			// Reached with temFolhas false both for an empty employee list and for employees with
			// no payroll, with the message set in each case.
			if ( !temFolhas )
			{
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01677", new Exception(msgErrBuilder.toString()));
			}

			resultJson = FolhaReturnObject.createSuccessReturnObject("retorno", resultJson);
		}
		catch ( Exception e )
		{
			resultJson = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if ( this.context != null )
			{
				this.context.setRollbackOnly();
			}
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(resultJson);
		}
	}

	/**
	 * Deletes every payroll of the company for the reference and type; when there are none, only
	 * pending warnings in LOGFOLHA are removed and the call still succeeds.
	 */
	public void excluiPacoteFolhas(ServiceContext ctx) throws Exception
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject resultJson = new JsonObject();

		PayrollPersister persister = null;
		boolean excluiAvisoPrevio = false;
		ArrayList<Payroll> payrollList = new ArrayList<Payroll>();

		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			Timestamp dateRef = JsonUtils.getTimestamp(requestBody, "dataRef");
			String tipoFolha = JsonUtils.getString(requestBody, "tipoFol");
			// Here every value except "N", including an absent or null key, turns the flag on, the
			// opposite default from excluiFolhas.
			boolean tabelaTeste = !"N".equals(JsonUtils.getString(requestBody, "tabelateste"));

			if ( requestBody.has("excluiAvisoPrevio") )
			{
				excluiAvisoPrevio = "S".equals(JsonUtils.getString(requestBody, "excluiAvisoPrevio"));
			}

			persister = new PayrollPersister(tabelaTeste);
			payrollList.addAll(persister.recover(codEmp, dateRef, tipoFolha));

			if ( payrollList.size() > 0 )
			{
				try
				{
					resultJson = CalculoHelper.excluiFolhas(jdbc, codEmp, dateRef, payrollList, tipoFolha, tabelaTeste, excluiAvisoPrevio);
				}
				catch ( Exception e )
				{
					// Any helper failure is wrapped under one error code, so the outer reply
					// carries that wrapped message.
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01485", new Exception(e));
				}
			}
			else
			{
				// SEM FOLHAS PARA EXCLUSÃO: APAGAR AS ADVERTÊNCIAS PENDENTES EM LOGFOLHA;
				try
				{
					persister.tryDeleteAdvertenciasLogFolha(codEmp, dateRef, tipoFolha);
				}
				catch ( SQLException e )
				{
					e.printStackTrace();
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00466", new Exception("Falha de SQL ao excluir registros da LOGFOLHA"));
				}
				catch ( Exception e )
				{
					e.printStackTrace();
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00467", new Exception("Falha genérica ao excluir registros da LOGFOLHA,<br>" + e.getMessage()));
				}

			}

			resultJson = FolhaReturnObject.createSuccessReturnObject("retorno", resultJson);
		}
		catch ( Exception e )
		{
			resultJson = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if ( this.context != null )
			{
				this.context.setRollbackOnly();
			}
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(resultJson);
		}
	}


	/**
	 * Reports whether the official payroll table already has at least one row for the company,
	 * reference and type.
	 */
	public void existeFolhaNaOficial(ServiceContext ctx) throws Exception
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject pendencia = new JsonObject();
		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			// All three filters are bound as strings, so the database must convert them to match
			// the numeric and date columns.
			String codEmp = JsonUtils.getString(requestBody, "codEmp");
			String tipoFolha = JsonUtils.getString(requestBody, "tipoFol");
			String referencia = JsonUtils.getString(requestBody, "dataRef");

			pendencia = FolhaReturnObject.createSuccessReturnObject("TEMFOLHA", temFolhasNaOficial(jdbc, codEmp, referencia, tipoFolha));
			pendencia.addProperty("SUCESS", true);
		}
		catch ( Exception e )
		{
			pendencia = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# conferir as folhas na  tabela oficial.", e);
			if ( this.context != null )
			{
				this.context.setRollbackOnly();
			}
		}
		finally
		{
			ctx.setJsonResponse(pendencia);
			// This calls closeSession on the instance, unlike the static call used elsewhere, so
			// jdbc must be non-null by this point.
			jdbc.closeSession();
			JapeSession.close(hnd);
		}

	}

	private JsonArray temFolhasNaOficial(JdbcWrapper jdbc, String codEmp, String referencia, String tipoFolha) throws Exception
	{
		NativeSql sql = null;
		ResultSet rs = null;

		JsonArray result = new JsonArray();

		try
		{
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TFPBAS WHERE CODEMP = :CODEMP AND REFERENCIA = :REFERENCIA AND TIPFOLHA = :TIPFOLHA");
			sql.setNamedParameter("REFERENCIA", referencia);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("TIPFOLHA", tipoFolha);

			rs = sql.executeQuery();
			JsonObject resultJson = null;

			resultJson = new JsonObject();
			// Only the first row is probed; EXISTEFOLHA is true when any matching row exists, and
			// the result is always a one-element array.
			resultJson.addProperty("EXISTEFOLHA", rs.next());

			result.add(resultJson);

		}
		catch ( Exception e )
		{
			throw e;
		}
		finally
		{
			// The statement resources are released before the result set is closed, the reverse of
			// the order used in the other methods.
			if ( sql != null )
			{
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if ( rs != null )
			{
				rs.close();
				rs = null;
			}
		}
		return result;
	}
}
