package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Session bean whose service methods read payroll data for one employee, keyed by CODEMP and
 * CODFUNC, and always answer through ctx.setJsonResponse, even when an error occurs.
 */
public class FuncionariosSPBean extends BaseSPBean implements SessionBean
{

	/**
	 * Stays null unless the container injects it; every catch block checks for null before calling
	 * setRollbackOnly.
	 */
	protected SessionContext context;
	
	/**
	 * Retorna DTINICONDICAO, DESCRICAO e FATORES DE RISCO do funcionário no Ambiente de Trabalho
	 * @param ctx
	 * @throws Exception 
	 */
	public void getInfoAmbTrabalho( ServiceContext ctx ) throws Exception {
		JapeSession.SessionHandle hnd = null;
		NativeSql sql = null;
		ResultSet rs = null;
		JsonObject json;
		JdbcWrapper jdbc = null;
		
		json = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			
			JsonObject dadosAmbiente = new JsonObject();
			JsonArray dadosFatoresRisco = new JsonArray();
			boolean ambCadastrado = false;
			
			sql = new NativeSql(jdbc);
			sql.appendSql( "SELECT AMF.CODAMB, AMF.DTINICONDICAO, AMB.NMAMB FROM TFPAMF AMF, TFPAMB AMB WHERE AMF.CODAMB = AMB.CODAMB AND AMF.CODEMP = :CODEMP AND AMF.CODFUNC = :CODFUNC" );
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			
			rs = sql.executeQuery();
			
			// Only the first row is read, so if the employee has more than one environment, only
			// one is returned. Risk factors are fetched only when an environment exists; otherwise
			// the response carries ambCadastrado=false, an empty object and an empty array.
			if ( rs.next() ) {
				
				BigDecimal codAmb = rs.getBigDecimal("CODAMB");
				
				dadosAmbiente.addProperty( "CODAMB", codAmb );
				dadosAmbiente.addProperty( "DTINICONDICAO", formatDate( rs.getDate("DTINICONDICAO") ) );
				dadosAmbiente.addProperty( "NMAMB", rs.getString("NMAMB") );
				
				ambCadastrado = true;
				
				sql.resetSqlBuf();

				// The first result set is closed here because rs is reassigned below, and the
				// finally block can close only the last one.
				rs.close();
				
				// The first NativeSql instance is replaced without releaseResources, so the
				// finally block releases only this second statement.
				sql = new NativeSql( jdbc );
				sql.appendSql( "SELECT FTRF.CODEMP," );
				sql.appendSql( "       FTRF.CODFUNC," );
				sql.appendSql( "       FTRF.CODFATRISCO," );
				sql.appendSql( "       FTR.DESCRFATRISCO," );
				sql.appendSql( "       FTRF.INTCONC," );
				sql.appendSql( "       FTRF.TECMEDICAO," );
				sql.appendSql( "       FTRF.UTILIZAEPI," );
				sql.appendSql( "       FTRF.UTILIZAEPC," );
				sql.appendSql( "       FTRF.TPAVAL," );
				sql.appendSql( "       FTRF.UNMED," );
				sql.appendSql( "       FTRF.INSALUBRIDADE," );
				sql.appendSql( "       FTRF.PERICULOSIDADE," );
				sql.appendSql( "       FTRF.APOSENTESP," );
				sql.appendSql( "       FTRF.LIMTOT," );
				sql.appendSql( "       FTRF.EFICEPC," );
				sql.appendSql( "       FTRF.CODUSU," );
				sql.appendSql( "       FTRF.DHALTER " );
				sql.appendSql( "FROM TFPFTRF FTRF, TFPFTR FTR " );
				sql.appendSql( "WHERE FTRF.CODEMP = :CODEMP " );
				sql.appendSql( "AND FTRF.CODFUNC = :CODFUNC " );
				// The risk factor query filters by company and employee only, not by the
				// environment, so every factor of the employee is tagged with the CODAMB read
				// above.
				sql.appendSql( "  AND FTRF.CODFATRISCO = FTR.CODFATRISCO " );
				sql.appendSql( "ORDER BY FTRF.CODFATRISCO " );
				sql.setNamedParameter( "CODEMP", codEmp );
				sql.setNamedParameter( "CODFUNC", codFunc );
				
				rs = sql.executeQuery();
				
				while ( rs.next() ) {
					JsonObject dado = new JsonObject();
					
					// CODAMB is copied from the environment row into each factor, so the client
					// can link the two without another lookup.
					dado.addProperty( "CODAMB", codAmb );
					dado.addProperty( "CODFATRISCO", rs.getString( "CODFATRISCO" ) );
					dado.addProperty( "DESCRFATRISCO", rs.getString( "DESCRFATRISCO") );
					dado.addProperty( "INTCONC", rs.getBigDecimal( "INTCONC" ) );
					dado.addProperty( "LIMTOT", rs.getBigDecimal( "LIMTOT" ) );
					dado.addProperty( "TECMEDICAO", rs.getString( "TECMEDICAO" ) );
					dado.addProperty( "UTILIZAEPI", rs.getBigDecimal( "UTILIZAEPI") );
					dado.addProperty( "UTILIZAEPC", rs.getBigDecimal( "UTILIZAEPC" ) );
					dado.addProperty( "EFICEPC", rs.getString( "EFICEPC" ) );
					dado.addProperty( "TPAVAL", rs.getString( "TPAVAL" ) );
					dado.addProperty( "UNMED", rs.getBigDecimal( "UNMED" ) );
					dado.addProperty( "INSALUBRIDADE", rs.getString( "INSALUBRIDADE" ) );
					dado.addProperty( "PERICULOSIDADE", rs.getString( "PERICULOSIDADE" ) );
					dado.addProperty( "APOSENTESP", rs.getString( "APOSENTESP" ) );
					dadosFatoresRisco.add( dado );
				}
			}
			
			// The response is built only after both queries succeed, so a failure partway never
			// returns partial data as success.
			json = FolhaReturnObject.createSuccessReturnObject();
			json.addProperty( "ambCadastrado", ambCadastrado );
			json.add( "dadosAmbiente", dadosAmbiente );
			// The key here is singular ("dadosFatorRisco") while the local array is plural;
			// clients depend on this exact key.
			json.add( "dadosFatorRisco", dadosFatoresRisco );
		} catch ( Exception e ) {
			json = FolhaReturnObject.createExceptionReturnObject( "Falha ao recuperar informações do Ambiente de Trabalho", e );
		
			if (  this.context != null  ) 
				this.context.setRollbackOnly();
		} finally {
			// The response is set before any resources are released, so the client still gets an
			// answer even if a later close throws.
			ctx.setJsonResponse( json );
			
			JapeSession.close( hnd );
			
			if (  sql != null ) {
				NativeSql.releaseResources( sql );
				sql = null;
			}
			
			// Closing rs after releasing the statement means this close may act on a result set
			// that is already closed.
			if (  rs != null ) {
				rs.close();
				rs = null;
			}
		}		
	}
	/**
	 * Retorna dependentes duplicados
	 * @param jdbc
	 * @param codEmp
	 * @param codFunc
	 * @return JsonArray com dependentes duplicados
	 * @throws Exception
	 */
	private JsonArray getDependenteDuplicados( JdbcWrapper jdbc, String codEmp, String codFunc ) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		JsonArray dependentesDuplicados = new JsonArray();
		JsonObject resultJson = null;
		
		try {
			sql = new NativeSql( jdbc );
			
			// Returns every TFPDPD row whose CPF appears more than once for the given employee.
			// The outer query does not filter by CODEMP/CODFUNC, so rows of other employees with
			// the same CPF are included. Example: CPF X twice for employee 1 and once for employee
			// 2 returns all three rows.
			sql.appendSql( "SELECT * FROM TFPDPD DPD " );
			sql.appendSql( "WHERE CPF IN ( " );
			sql.appendSql( "SELECT CPF FROM TFPDPD  " );
			sql.appendSql( "WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC " );
			// HAVING COUNT(*) > 1 makes this return an empty array when no CPF repeats.
			sql.appendSql( "GROUP BY CPF HAVING COUNT(*) > 1)" ); 
			
			sql.setNamedParameter( "CODEMP", codEmp );
			sql.setNamedParameter( "CODFUNC", codFunc );
			
			res = sql.executeQuery();
			
			while ( res.next() ) {
				resultJson = new JsonObject();
				
				resultJson.addProperty( "CODEMP", res.getString( "CODEMP" ) );
				resultJson.addProperty( "CODFUNC", res.getString( "CODFUNC" ) );
				resultJson.addProperty( "CPF", res.getString( "CPF" ) );
				resultJson.addProperty( "SEQUENCIA", res.getString( "SEQUENCIA" ) );
				
				dependentesDuplicados.add( resultJson );
			}
			
			return dependentesDuplicados;
			
		} catch ( Exception e ) {
			// Rethrown unchanged, so the caller decides on the rollback and the error message.
			throw e;
		} finally {
			if (  sql != null ) {
				NativeSql.releaseResources( sql );
				sql = null;
			}
			
			if (  res != null ) {
				res.close();
				res = null;
			}
		}
	}
	/**
	 * Retorna dados dos Epis
	 * @param ctx
	 * @throws Exception 
	 */
	public void getDadosEPIs( ServiceContext ctx ) throws Exception {
		JapeSession.SessionHandle hnd = null;
		NativeSql sql = null;
		ResultSet rs = null;
		JsonObject json;
		JdbcWrapper jdbc = null;
		
		json = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			
			JdbcWrapperFolha.openSession( jdbc );
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			String codFatorRisco = JsonUtils.getString(requestBody, "CODFATRISCO");
			
			JsonArray epis = new JsonArray();
			
			sql = new NativeSql( jdbc );
			sql.appendSql( "SELECT MEPI.CODEMP," );
			sql.appendSql( "       MEPI.CODFUNC," );
			sql.appendSql( "       MEPI.CODFATRISCO," );
			sql.appendSql( "       MEPI.CAEPI," );
			sql.appendSql( "       MEPI.CODEP," );
  			// DSCEP is cut to its first 255 characters and cast to VARCHAR, so it can be read with
  			// getString and used in a query with no long or LOB column.
  			sql.appendSql( "       CAST(SUBSTR(EP.DSCEP,1,255) AS VARCHAR(255)) AS DSCEP," );
			sql.appendSql( "       MEPI.EFICACIAEPI," );
			sql.appendSql( "       MEPI.MEDPROTECAO," );
			sql.appendSql( "       MEPI.CONDFUNCTO," );
			sql.appendSql( "       MEPI.PRZVALID," );
			sql.appendSql( "       MEPI.PERIODICTROCA," );
			sql.appendSql( "       MEPI.HIGIENIZACAO," );
			sql.appendSql( "       MEPI.USOININT," );
			sql.appendSql( "       MEPI.CODUSU," );
			sql.appendSql( "       MEPI.DHALTER " );
			sql.appendSql( "FROM TFPEPIF MEPI, TFPEP EP " );
			sql.appendSql( "WHERE MEPI.CODEP = EP.CODEP " );
			// CODEMP, CODFUNC and CODFATRISCO have no alias; they resolve only while TFPEP has no
			// columns with those names.
			sql.appendSql( "  AND CODEMP = :CODEMP " );
			sql.appendSql( "  AND CODFUNC = :CODFUNC " );
			sql.appendSql( "  AND CODFATRISCO = :CODFATRISCO " );
			
			sql.setNamedParameter( "CODEMP", codEmp );
			sql.setNamedParameter( "CODFUNC", codFunc );
			// CODFATRISCO is bound as a string, while the other keys are bound as BigDecimal.
			sql.setNamedParameter( "CODFATRISCO", codFatorRisco );
			
			rs = sql.executeQuery();
			
			while ( rs.next() ) {
				JsonObject epi = new JsonObject();
				
				epi.addProperty( "CODEP", rs.getBigDecimal( "CODEP" ) );
				epi.addProperty( "CAEPI", rs.getString( "CAEPI") );
				epi.addProperty( "DSCEP", rs.getString( "DSCEP") );
				epi.addProperty( "EFICACIAEPI", rs.getString( "EFICACIAEPI" ) );
				epi.addProperty( "MEDPROTECAO", rs.getString( "MEDPROTECAO" ) );
				epi.addProperty( "CONDFUNCTO", rs.getString( "CONDFUNCTO" ) );
				epi.addProperty( "PRZVALID", rs.getString( "PRZVALID" ) );
				epi.addProperty( "PERIODICTROCA", rs.getString( "PERIODICTROCA" ) );
				epi.addProperty( "HIGIENIZACAO", rs.getString( "HIGIENIZACAO" ) );
				epi.addProperty( "USOININT", rs.getString( "USOININT" ) );
				
				epis.add( epi );
			}
			
			// An employee with no EPI for the factor gets a success response with an empty "epis"
			// array.
			json = FolhaReturnObject.createSuccessReturnObject( "epis", epis );
		} catch ( Exception e ) {
			json = FolhaReturnObject.createExceptionReturnObject( "Falha ao recuperar informações dos EPIs", e );
		
			if (  this.context != null  ) 
				this.context.setRollbackOnly();
		} finally {
			ctx.setJsonResponse( json );
			
			JapeSession.close( hnd );
			
			if (  sql != null ) {
				NativeSql.releaseResources( sql );
				sql = null;
			}
			
			if (  rs != null ) {
				rs.close();
				rs = null;
			}
		}		
	}	
	/**
	 * Deleta dependente
	 * @param jdbc
	 * @param dependente
	 * @throws Exception
	 */
	private void deletaDependente( JdbcWrapper jdbc, JsonObject dependente ) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		
		try {
			// Every field of the delete key comes from the JSON object, so deleting exactly one
			// row needs all four fields. A null value makes its comparison match nothing, and
			// nothing is deleted.
			BigDecimal sequencia = JsonUtils.getBigDecimal( dependente, "SEQUENCIA" );
			String cpf = JsonUtils.getString( dependente, "CPF" );
			BigDecimal codEmp = JsonUtils.getBigDecimal( dependente, "CODEMP" );
			BigDecimal codFunc = JsonUtils.getBigDecimal( dependente, "CODFUNC" );
			
			sql = new NativeSql( jdbc );
			
			// The parameters are bound before the SQL text is appended; NativeSql resolves names
			// at execution, so this order works.
			sql.setNamedParameter( "CODEMP", codEmp );
			sql.setNamedParameter( "CODFUNC", codFunc );
			sql.setNamedParameter( "CPF", cpf );
			sql.setNamedParameter( "SEQUENCIA", sequencia );
			
			sql.appendSql( "DELETE FROM TFPDPD " );
			sql.appendSql( "WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND CPF = :CPF AND SEQUENCIA = :SEQUENCIA" );
			
			sql.executeUpdate();
			
		} catch ( Exception e ) {
			throw e;
		} finally {
			if (  sql != null ) {
				NativeSql.releaseResources( sql );
				sql = null;
			}
			
			if (  res != null ) {
				res.close();
				res = null;
			}
		}
	}
	
	public void getStatusParametroAdicionarFuncionario (ServiceContext ctx) throws Exception {
		JsonObject json = new JsonObject();
		
		try {
            // The identity comparison with Boolean.TRUE makes "canAdd" true only when the
            // parameter returns that exact Boolean instance. Any other type or null gives false.
            boolean habilitado = FolhaUtils.getParameterByKey("FPINCLFUNC") == Boolean.TRUE;
            
            json = FolhaReturnObject.createSuccessReturnObject();
            json.addProperty( "canAdd", habilitado );
		} catch ( Exception e ) {
			json = FolhaReturnObject.createExceptionReturnObject( "Falha ao buscar parâmetro FPINCLFUNC", e );
			if (  this.context != null  ) 
				this.context.setRollbackOnly();
		} finally {
			ctx.setJsonResponse( json );
		}
	}	
	public void getBeneficiosFunc( ServiceContext ctx ) throws Exception {
		/** ServiceContext vars **/
		JsonObject requestBody;
		JsonObject result = new JsonObject();
		JsonObject ben;
		JsonArray beneficios = new JsonArray();
		JapeSession.SessionHandle hnd = null;
		
		/** NativeSql vars **/
		NativeSql sql = null;
		ResultSet res = null;
		
		/** Jdbc vars **/
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			requestBody = ctx.getJsonRequestBody();
			BigDecimal CODEMP = JsonUtils.getBigDecimal( requestBody, "CODEMP" );
			BigDecimal CODFUNC = JsonUtils.getBigDecimal( requestBody, "CODFUNC" );
						
			sql = new NativeSql(jdbc);
			sql.setNamedParameter( "CODEMP", CODEMP );
			sql.setNamedParameter( "CODFUNC", CODFUNC );
			// DISTINCT applies to the whole row, not only CODBEN. The LEFT JOIN keeps benefits
			// without a group, with CODGRU and DESCRGRU as null.
			sql.appendSql( "SELECT DISTINCT(FBE.CODBEN), FBE.CODGRU, GPB.DESCRICAO AS DESCRGRU, BEN.DESCRICAO, TBE.CODTBE, TBE.DESCRICAO AS TIPOBENEFICIO FROM TFPFBE FBE " );
			sql.appendSql( "INNER JOIN TFPBEN BEN ON FBE.CODBEN = BEN.CODBEN " );
			sql.appendSql( "INNER JOIN TFPTBE TBE ON TBE.CODTBE = BEN.CODTBE " );
			sql.appendSql( "LEFT JOIN TFPGPB GPB ON GPB.CODGRU = FBE.CODGRU " );
			sql.appendSql( "WHERE FBE.CODEMP = :CODEMP AND FBE.CODFUNC = :CODFUNC " );
			
			res = sql.executeQuery();
			while ( res.next() ) {
				ben = new JsonObject();
				ben.addProperty( "CODBEN", res.getBigDecimal( "CODBEN" ) );
				ben.addProperty( "DESCRICAO", res.getString( "DESCRICAO" ) );
				ben.addProperty( "TIPOBENEFICIO", res.getString( "TIPOBENEFICIO" ) );
				ben.addProperty( "CODTBE", res.getBigDecimal( "CODTBE" ) );
				ben.addProperty( "CODGRU", res.getBigDecimal( "CODGRU" ) );
				ben.addProperty( "DESCRGRU", res.getString( "DESCRGRU" ) );
				beneficios.add( ben );
			}
			
			result = FolhaReturnObject.createSuccessReturnObject( "beneficios", beneficios );
		}
		catch ( Exception e ) {
			result = FolhaReturnObject.createExceptionReturnObject( "Falha ao buscar benefícios do funcionário.", e );
			if (  this.context != null  ) 
				this.context.setRollbackOnly();
		}
		finally {
			ctx.setJsonResponse( result );
			JapeSession.close( hnd );
			// jdbc is null if JapeSession.open or getJdbcWrapper threw, so this call would throw a
			// NullPointerException from finally after the response is set.
			jdbc.closeSession();
			
			if( sql != null ) {
				NativeSql.releaseResources( sql );
				sql = null;
			}

			if( res != null ) {
				res.close();
				res = null;
			}
		}
	}
	public void getOptantesBeneficio( ServiceContext ctx ) throws Exception {
		/** ServiceContext vars **/
		JsonObject requestBody;
		JsonObject result = new JsonObject();
		JsonObject opt;
		JsonArray optantes = new JsonArray();
		JapeSession.SessionHandle hnd = null;
		
		/** NativeSql vars **/
		NativeSql sql = null;
		ResultSet res = null;
		
		/** Jdbc vars **/
		JdbcWrapper jdbc = null;
		
		/** Text vars **/
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			requestBody = ctx.getJsonRequestBody();
			BigDecimal CODEMP = JsonUtils.getBigDecimal( requestBody, "CODEMP" );
			BigDecimal CODFUNC = JsonUtils.getBigDecimal( requestBody, "CODFUNC" );
			BigDecimal CODBEN = JsonUtils.getBigDecimal( requestBody, "CODBEN" );
						
			sql = new NativeSql(jdbc);
			sql.setNamedParameter( "CODEMP", CODEMP );
			sql.setNamedParameter( "CODFUNC", CODFUNC );
			sql.setNamedParameter( "CODBEN", CODBEN );
			
			// The employee row uses SEQUENCIA 0 so it sorts ahead of the dependents after ORDER BY
			// SEQUENCIA. This assumes dependent sequences are greater than zero.
			sql.appendSql( "SELECT 0 AS SEQUENCIA, FUN.NOMEFUNC AS NOME, FUN.SEXO, FUN.DTNASC FROM TFPFBE FBE " );
			sql.appendSql( "INNER JOIN TFPFUN FUN ON FUN.CODEMP = FBE.CODEMP AND FUN.CODFUNC = FBE.CODFUNC " );
			sql.appendSql( "WHERE FBE.CODEMP = :CODEMP AND FBE.CODFUNC = :CODFUNC AND FBE.CODBEN = :CODBEN " );
			// UNION removes duplicate rows; the employee and a dependent stay distinct through
			// SEQUENCIA.
			sql.appendSql( "UNION " );
			sql.appendSql( "SELECT DFB.SEQUENCIA, DPD.NOMEDEPEND AS NOME, DPD.SEXO, DPD.DTNASC FROM TFPDFB DFB " );
			sql.appendSql( "INNER JOIN TFPDPD DPD ON DPD.CODEMP = DFB.CODEMP AND DPD.CODFUNC = DFB.CODFUNC AND DPD.SEQUENCIA = DFB.SEQUENCIA " );
			sql.appendSql( "WHERE DFB.CODEMP = :CODEMP AND DFB.CODFUNC = :CODFUNC AND DFB.CODBEN = :CODBEN " );
			sql.appendSql( "ORDER BY SEQUENCIA " );
			
			res = sql.executeQuery();
			while ( res.next() ) {
				opt = new JsonObject();
				opt.addProperty( "SEQUENCIA", res.getBigDecimal( "SEQUENCIA" ) );
				opt.addProperty( "NOME", res.getString( "NOME" ) );
				opt.addProperty( "SEXO", res.getString( "SEXO" ) );
				// A null DTNASC makes sdf.format throw, which turns the whole response into an
				// error.
				opt.addProperty( "DTNASC", sdf.format( res.getTimestamp( "DTNASC" ) ) );
				optantes.add( opt );
			}
			
			result = FolhaReturnObject.createSuccessReturnObject( "optantesBeneficio", optantes );
		}
		catch ( Exception e ) {
			result = FolhaReturnObject.createExceptionReturnObject( "Falha ao buscar optantes do benefícios.", e );
			if (  this.context != null  ) 
				this.context.setRollbackOnly();
		}
		finally {
			ctx.setJsonResponse( result );
			JapeSession.close( hnd );
			// As in getBeneficiosFunc, jdbc is null here when opening the session failed.
			jdbc.closeSession();
			
			if( sql != null ) {
				NativeSql.releaseResources( sql );
				sql = null;
			}

			if( res != null ) {
				res.close();
				res = null;
			}
		}
	}
}
