/*
 * Runs the final step of a workflow request and records it on a timeline. create and reject pick a
 * Request implementation from the RequestType, have it persist or reject the request, and only
 * when that succeeds insert a comment into TFPCOMMENT naming who acted. addComment either opens
 * its own JapeSession and JDBC wrapper, closing both afterwards, or reuses a wrapper the caller
 * already holds.
 */
package br.com.meldaria.pes.model.requests;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager.RequestType;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;

import java.math.BigDecimal;

public class RequestCreator {

	public static void create(RequestType requestType, BigDecimal reqId, BigDecimal timelineID, JsonObject fieldsOptions) throws Exception
	{
		RequestCreator.create(requestType, reqId, timelineID, fieldsOptions, null, null);
	}
	
	/**
	 * The user ID reaches the persistor only for AjustePonto; every other type gets the
	 * one-argument persistRequest. Any exception from the persistor is rethrown before the comment
	 * step, so a failed persist leaves no timeline entry.
	 */
	public static void create(RequestType requestType, BigDecimal reqId, BigDecimal timelineID, JsonObject fieldsOptions, BigDecimal usuarioID, String nomeUsuario) throws Exception
	{
		try
		{
			Request req = RequestCreator.getRequestPersistor(requestType);
			
			req.setPersistenceOptions(fieldsOptions);
			
			if(requestType.equals(RequestType.AjustePonto)) {
				req.persistRequest(reqId, usuarioID);
			}else {
				req.persistRequest(reqId);
			}
		}
		catch(Exception e)
		{
			throw e;
		}

		// A null or empty nomeUsuario falls back to the authenticated user's name, so the
		// four-argument overload always uses the logged user.
		String nome = nomeUsuario != null && !"".equals(nomeUsuario) ? nomeUsuario : AuthenticationInfo.getCurrent().getName();
		String comment = "@"+ nome +" finalizou esta requisição"; 
		addComment( timelineID, comment, true );
		
	}
	
	public static void reject(RequestType requestType, BigDecimal reqId, BigDecimal timelineID, String nomeUsuario) throws Exception
	{
		try
		{
			Request req = RequestCreator.getRequestPersistor(requestType);
			req.rejectRequest(reqId);
		}
		catch(Exception e)
		{
			throw e;
		}
		String nome = null;
		try {
			// the logged user's name takes precedence; the given name is only a fallback
			nome = AuthenticationInfo.getCurrent().getName();
		}catch(Exception e) {
			// When the current user cannot be resolved and no name was given, the text becomes "@
			// rejeitou esta solicitação" with an empty name.
			nome = nomeUsuario!=null?nomeUsuario:"";
		}
		
		String comment = "@"+ nome +" rejeitou esta solicitação" ; 
		addComment( timelineID, comment, true );
	}
	

	/**
	 * Opens the session and the DWF facade's JDBC wrapper, then delegates to the four-argument
	 * overload. The finally block closes the wrapper before the session even when the insert
	 * fails, so callers must not pass in a wrapper they still need.
	 */
	public static void addComment(BigDecimal timelineID, String text, boolean isFolinha) throws Exception
	{
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try 
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);	

			addComment( timelineID, text, isFolinha, jdbc ); 
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		} 
		finally
		{
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	

	/**
	 * The new row's ID is the next free value of TFPCOMMENT.ID as computed by FolhaUtils on the
	 * same connection.
	 */
	public static void addComment(BigDecimal timelineID, String text, boolean isFolinha, JdbcWrapper jdbc) throws Exception
	{
		NativeSql sql = new NativeSql(jdbc);
		
		sql.appendSql( "INSERT INTO TFPCOMMENT (ID, IDTIMELINE, CODUSU, TEXTO)" );
		sql.appendSql(" VALUES ");
		sql.appendSql( "(:ID, :IDTIMELINE, :CODUSU, :TEXTO)" );
		
		sql.setNamedParameter("ID", FolhaUtils.getNextAvailableId(jdbc, "TFPCOMMENT", "ID"));
		sql.setNamedParameter("IDTIMELINE", timelineID);
		// CODUSU is left null when isFolinha is true, which is what both create and reject pass.
		// Otherwise the current user's ID is stored.
		sql.setNamedParameter("CODUSU", (isFolinha?null:AuthenticationInfo.getCurrent().getUserID()));
		sql.setNamedParameter("TEXTO", text);
		
		// A false result from executeUpdate is turned into error PES_E00064 instead of being
		// silently ignored.
		if( !sql.executeUpdate() )
		{
			throw SKError.registry( TSLevel.ERROR, "PES_E00064", new Exception("Não foi possivel adicionar comentario") );
		}
		
		if( sql != null )
		{
			NativeSql.releaseResources(sql); 
			sql = null;
		}		
	}
	
	/**
	 * Builds a fresh persistor on each call. A RequestType with no case here fails with
	 * PES_E01063, which names the type.
	 */
	private static Request getRequestPersistor(RequestType requestType) throws Exception
	{

		switch(requestType )
		{
			case Beneficio:                         return new Benefit();
			case Dependente:                        return new AddRelative();
			case Rescisao:                          return new EmployeeFired();
			case Transferencia:          			return new Transfer();
			case Afastamento:            			return new Absence();
			case Admissao:               			return new Admission();
			case AjustePonto:            			return new AjustePonto();
			case DadosCadastrais:        			return new DadosCadastrais();
			case Ferias:                 			return new Ferias();
			case Endereco:               			return new Endereco();
			case CargoSalario:           			return new CargoSalario();
			case ExclusaoBenefico: 					return new DeleteBenefit();
			case ExclusaoLiderado:					return new ExclusaoLiderado();
			case HorasExtras:            			return new HorasExtrasRequest();
			case AlteracaoTempCargaHoraria: 		return new AlteracaoTempCargaHorariaRequest();
			default:              		   			throw SKError.registry( TSLevel.ERROR, "PES_E01063", new Exception("Tipo de Requisição (" + requestType + ") não possui um Persistor definido") );
		}
	}
}
