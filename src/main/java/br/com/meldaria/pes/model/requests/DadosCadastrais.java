/*
 * Applies or discards a pending change to one employee registration field, starting from a request
 * ID. Both persistRequest(reqID) and rejectRequest open a session and look up the adjustment ID
 * through TFPREQ.ORIGEMID. They pass the same JdbcWrapper to every private helper. Approval first
 * writes the new value into the employee's TFPFUN column and then marks the TFPACD row 'A';
 * rejection only marks it 'R'. Each path then reloads the adjustment to send a chat notification,
 * and a failure there is ignored, so it never undoes the decision or reaches the caller.
 */
package br.com.meldaria.pes.model.requests;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.helpers.LambdaHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DadosCadastrais implements Request {

	/**
	 * Accepts options but keeps none; nothing in this class reads them.
	 */
	public void setPersistenceOptions(JsonObject persistenceOptions) {
	}
	
	@Override
	public void persistRequest(BigDecimal reqID, BigDecimal codUsu) throws Exception {
		// Deve realizar qualquer operação apenas na aprovação. Não há ação a realizar
		// na criação
	}

	@Override
	public void persistRequest(BigDecimal reqID) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            
            // Opened once here and closed in finally; every helper below runs on this same wrapper
            // and session.
            JdbcWrapperFolha.openSession(jdbc);
            
            // getIdAjuste throws when the request is not found or the query fails, so the two
            // updates below never run against an unknown adjustment.
            BigDecimal nuAjuste = getIdAjuste(reqID, jdbc);
            // The employee record is written before the adjustment is marked approved; if
            // aprovarAjuste throws, aprovarTFPACD never runs and the TFPACD status stays as it
            // was.
            aprovarAjuste(nuAjuste, jdbc);
            aprovarTFPACD(nuAjuste, jdbc);
            	
            try{
                // The adjustment is read again only to build the message; any exception here,
                // including a null field name, is dropped so the approval already written still
                // stands.
                AjusteCadastral ajuste = new AjusteCadastral(nuAjuste,jdbc);
                String campo = getDescricaoCampo(ajuste.getCampo());
                LambdaHelper.sendTelegramNotification(ajuste.getCodEmp(), ajuste.getCodFunc(), "Uhulll [fireworks][fireworks][fireworks] Sua requisição de <b>Dados cadastrais</b> <b>("+campo+")</b> acabou de ser <b>APROVADA</b>! [happy][documento]  ");
            }catch(Exception e){

            }

        } catch (Exception e) {
            // Helper failures arrive wrapped in RuntimeException; they are printed and rethrown
            // unchanged, after which finally closes the wrapper session and then the Jape session.
            e.printStackTrace();
            throw e;
        } finally {
            jdbc.closeSession();
            JapeSession.close(hnd);
        }		
	}
	
	@Override
	public void rejectRequest(BigDecimal reqID) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            
            JdbcWrapperFolha.openSession(jdbc);
            
            BigDecimal nuAjuste = getIdAjuste(reqID, jdbc);

        	// Rejection only changes the adjustment status; the employee's TFPFUN row is never
        	// touched.
        	rejeitarAjuste(nuAjuste, jdbc);
       
            try{
                AjusteCadastral ajuste = new AjusteCadastral(nuAjuste,jdbc);
                String campo = getDescricaoCampo(ajuste.getCampo());
                LambdaHelper.sendTelegramNotification(ajuste.getCodEmp(), ajuste.getCodFunc(), "Vish...[incomodado] como vou te falar isso [sad] Infelizmente, sua requisição de <b>Dados cadastrais</b> <b>("+campo+")</b> foi <b>negada</b>. [sad][documento] ");
            }catch(Exception e){

            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            jdbc.closeSession();
            JapeSession.close(hnd);
        }	
	}
	
	//Descrição legível do campo ajustado
	private String getDescricaoCampo(String campo) {
		// Maps the four column names accepted by aprovarAjuste to message labels, e.g. "NIVESC"
		// gives "Escolaridade"; any other name yields an empty label, and a null name throws
		// inside the callers' swallowing catch.
		if(campo.equals("NOMEFUNC"))
			return "Nome";
		if(campo.equals("EMAIL"))
			return "e-Mail";
		if(campo.equals("ESTADOCIVIL"))
			return "Estado Civil";
		if(campo.equals("NIVESC"))
			return "Escolaridade";
		
		return "";
	}
	
	//Pega o ID da tela de ajuste cadastral pelo ID da requisição
	private BigDecimal getIdAjuste(BigDecimal reqId, JdbcWrapper jdbc){
		// The ZERO start value is never returned: either the first row sets nuAjuste, which is
		// null if ORIGEMID is null, or the method throws.
		BigDecimal nuAjuste = BigDecimal.ZERO;
		NativeSql sql = null;
		ResultSet rs = null;
		String query = "SELECT ORIGEMID FROM TFPREQ WHERE ID = :ID";

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("ID", reqId);
			rs = sql.executeQuery();
			
			if(rs.next()){
				nuAjuste = rs.getBigDecimal("ORIGEMID");
			}else {
				// This throw is printed by the catch just below and then passed on to the caller.
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00462", new IllegalStateException("Erro ao buscar requisição."));
			}
		}catch(Exception e){
			e.printStackTrace();
			// Every failure, including the not-found error, leaves as an unchecked
			// RuntimeException, so the method declares no throws and callers see the original as
			// its cause.
			throw new RuntimeException(e);
		}finally{
			// A close error on the result set is only printed, so it cannot replace the returned
			// value or the exception already in flight.
			try{
				if(rs!=null){
					rs.close();
					rs=null;
				}
			}catch(Exception e2){
				e2.printStackTrace();
			}
			if(sql!=null){
				NativeSql.releaseResources(sql);
				sql=null;
			}
		}
		
		return nuAjuste;
	}
	
	//Atualiza o cadastro
	private void aprovarAjuste(BigDecimal nuAjuste, JdbcWrapper jdbc) {
		NativeSql sql = null;
		boolean atualizado = false;
		StringBuilder query = new StringBuilder();
		
		try{
			AjusteCadastral ajuste = new AjusteCadastral(nuAjuste, jdbc);
			String campo = ajuste.getCampo();

			// O nome da coluna entra direto no SQL, então só aceita os campos tratados abaixo
			if(!campo.equals("NOMEFUNC") && !campo.equals("EMAIL") && !campo.equals("ESTADOCIVIL") && !campo.equals("NIVESC")){
				throw new IllegalArgumentException("Campo inválido para ajuste cadastral: " + campo);
			}

			// For campo "EMAIL" this builds "UPDATE TFPFUN SET EMAIL = :VALOR, CODUSU = :CODUSU
			// WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC"; only the checked column name is
			// concatenated, and every value is bound.
			query.append("UPDATE TFPFUN SET ");
			query.append(campo);
			query.append(" = :VALOR, CODUSU = :CODUSU WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			
			sql = new NativeSql(jdbc);
			sql.appendSql(query.toString());
			sql.setNamedParameter("CODEMP", ajuste.getCodEmp());
			sql.setNamedParameter("CODFUNC", ajuste.getCodFunc());
			// CODUSU records the user authenticated in the current session at approval time.
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			
			// Text columns are bound as strings and code columns as numbers; new BigDecimal throws
			// NumberFormatException on non-numeric text, and that exception is printed and passed
			// on to the caller.
			if(campo.equals("NOMEFUNC") || campo.equals("EMAIL")){
				sql.setNamedParameter("VALOR", ajuste.getValor());
			} else if(campo.equals("ESTADOCIVIL") || campo.equals("NIVESC")){
				// For example, the value "2" for ESTADOCIVIL is bound as the number 2.
				sql.setNamedParameter("VALOR", new BigDecimal(ajuste.getValor()));
			}
			
			atualizado = sql.executeUpdate();
			
			// executeUpdate returning false is treated as a failure; the exception is printed
			// below and passed on to the caller.
			if(!atualizado){
				throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E00463", new SQLException("Erro ao atualizar dados do funcionário."));
			}
		}catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}finally{
			if(sql!=null){
				NativeSql.releaseResources(sql);
				sql=null;
			}
		}
	}
	
	/**
	 * Marks the adjustment rejected; a false from executeUpdate is registered as PES_E01292, and
	 * that error, like every other one here, leaves wrapped in a RuntimeException.
	 */
	private void rejeitarAjuste(BigDecimal id, JdbcWrapper jdbc){
		NativeSql sql = null;
		String query = "UPDATE TFPACD SET STATUS = 'R' WHERE ID = :ID";
		
		try{
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("ID", id);
			
			boolean rejeitado = sql.executeUpdate();
			
			if(!rejeitado){
				throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E01292", new SQLException("Erro ao rejeitar ajuste"));
			}
		}catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}finally{
			if(sql!=null){
				NativeSql.releaseResources(sql);
				sql=null;
			}
		}
	}
	
	//Atualiza a tabela de ajustes
	private void aprovarTFPACD(BigDecimal id, JdbcWrapper jdbc) {
		NativeSql sql = null;
		// Status 'A' is the approved counterpart of the 'R' written by rejeitarAjuste; both match
		// TFPACD.ID against the ID returned by getIdAjuste.
		String query = "UPDATE TFPACD SET STATUS = 'A' WHERE ID = :ID";
		boolean atualizado = false;
	
		try{
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("ID", id);
			
			atualizado = sql.executeUpdate();
			
			if(!atualizado){
				throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E00464", new SQLException("Erro ao modificar status do registro de ajuste cadastral."));
			}
		}catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}finally{
			if(sql!=null){
				NativeSql.releaseResources(sql);
				sql=null;
			}
		}
	}

}
