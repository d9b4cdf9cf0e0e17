/*
 * Records employee survey answers (score and reason) and forwards them over HTTP. insertPesquisa
 * finds the user's employee and company through getInfoFunc and getDadosEmp. It may store a "don't
 * show again" row in TFPNPSRESP, and when a score is given it posts a JSON package through
 * requestNPS, sendRequestPackage and sendByteMessage. insertPesquisaNPS takes such a package, adds
 * partner data from getClienteData and stores it in TFPNPS, while isShowPesquisa reads TFPNPSRESP
 * to decide whether the survey is shown again. Each lookup opens and closes its own JapeSession
 * and JDBC session.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.requestmanagement.RequestManagerAuth;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.services.PesquisaNPSSPBean;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;

public class PesquisaNPSHelper {

	/**
	 * Read from the pes.nps.url system property once, when the class loads; changing the property
	 * later does not change the endpoint.
	 */
	private static final String API_URL = System.getProperty("pes.nps.url", "http://localhost:8097/mgepes/pesquisaNPS");
	/**
	 * Log output goes under the PesquisaNPSSPBean category, not this helper's.
	 */
	private static Logger logger = Logger.getLogger(PesquisaNPSSPBean.class);
	
	/**
	 * Reads CODUSU, NOTA, MOTIVO, PERFILUSU, PRODUTO and NAOMOSTRARNOVAMENTE from the body. Any
	 * exception inside the try is printed and not rethrown, so callers see a normal return even
	 * when the insert or the POST failed.
	 */
	public static void insertPesquisa(JsonObject requestBody) throws Exception {
		JapeSession.SessionHandle handle = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		try {
			handle = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			
			boolean isNaoMostrarNovamente = JsonUtils.getBoolean(requestBody, "NAOMOSTRARNOVAMENTE");
			BigDecimal nota = JsonUtils.getBigDecimal(requestBody, "NOTA");
			String motivo = JsonUtils.getString(requestBody, "MOTIVO");
			String perfilUsu = JsonUtils.getString(requestBody, "PERFILUSU");
			// One moment serves both the TFPNPSRESP row and the DTRESPOSTA text sent out, so both
			// record the same answer time.
			Date DTALTER = new Date(TimeUtils.getNow().getTime());
			BigDecimal codUsu = JsonUtils.getBigDecimal(requestBody, "CODUSU");
			// getInfoFunc and getDadosEmp each open their own session while this one is open; if
			// the user has no linked employee, func is an empty object.
			JsonObject func = getInfoFunc(codUsu);
			BigDecimal codFunc = JsonUtils.getBigDecimal(func, "CODFUNC");
			BigDecimal codEmp = JsonUtils.getBigDecimal(func, "CODEMP");
			String produto = JsonUtils.getString(requestBody, "PRODUTO");
			JsonObject empresa = getDadosEmp(codEmp); 
				
			sql = new NativeSql(jdbc);
			
			// This row is what isShowPesquisa reads later, and its latest DTRESPOSTA hides the
			// survey for 30 days. Suppression and score are independent: a true flag with a null
			// NOTA only records the suppression, and a score with a false flag only posts.
			if (isNaoMostrarNovamente) {
				
				sql.appendSql("INSERT INTO TFPNPSRESP ");
				sql.appendSql(" (CODEMP, CODFUNC, DTRESPOSTA)");
				sql.appendSql(" VALUES (:CODEMP, :CODFUNC, :DTRESPOSTA)");
				sql.setNamedParameter("CODEMP", codEmp);
			    sql.setNamedParameter("CODFUNC", codFunc);
				sql.setNamedParameter("DTRESPOSTA", DTALTER);
				sql.executeUpdate();
				
			}
			
			// Without a score nothing is sent. The package carries company name, partner code,
			// employee name and email, so the receiver does not need to look them up.
			if (nota != null) {
				
				JsonObject pesquisa = new JsonObject();
				
				pesquisa.addProperty("EMPRESA", JsonUtils.getString(empresa, "RAZAOSOCIAL"));
				pesquisa.addProperty("CODPARC", JsonUtils.getBigDecimal(empresa, "CODPARC"));
				pesquisa.addProperty("NOMEFUNC", JsonUtils.getString(func, "NOMEFUNC"));
				// Sent as day/month/year text, not as a timestamp value.
				pesquisa.addProperty("DTRESPOSTA", sdf.format(DTALTER));
				pesquisa.addProperty("EMAIL", JsonUtils.getString(func, "EMAIL"));
				pesquisa.addProperty("NOTA", nota);
				pesquisa.addProperty("MOTIVO", motivo);
				pesquisa.addProperty("PERFILUSU", perfilUsu);
				pesquisa.addProperty("PRODUTO", produto);
				
				requestNPS(pesquisa);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs in finally so the session and statement are released on both the success and
			// the error path.
			JapeSession.close(handle);
			if(jdbc!=null){
				jdbc.closeSession();
			}
			if(sql!=null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	
	}
	
	private static void requestNPS(JsonObject pesquisa) throws Exception {
		sendRequestPackage(pesquisa);
	}
	
	private static void sendRequestPackage(JsonObject pkg) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutput out = null;
		out = new ObjectOutputStream(bos);   
		out.writeObject(pkg.toString());
		out.flush();
		// What goes over the wire is pkg itself, handed to sendByteMessage and sent as its JSON
		// text.
		sendByteMessage(pkg);
	}

	private static void sendByteMessage(JsonObject obj) throws UnsupportedEncodingException {
		// A new client is made for each call. The response is not read and HTTP failures are only
		// printed, so the caller cannot tell whether the survey arrived.
		HttpClient client = new DefaultHttpClient();
		HttpPost post = getConnection();
		StringEntity se = new StringEntity(obj.toString(), "UTF-8");
		post.setEntity(se);
		
		try {

			client.execute(post) ;
			// Closes idle pooled connections right after the call, with a zero idle timeout.
			client.getConnectionManager().closeIdleConnections(0, TimeUnit.SECONDS);
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Builds a new POST on each call, with the authorization header name and value taken from
	 * RequestManagerAuth.
	 */
	private static synchronized HttpPost getConnection() {
		HttpPost base = new HttpPost(API_URL);
		
		base.addHeader(RequestManagerAuth.AUTHORIZATION_HEADER.value, 
				RequestManagerAuth.AUTHORIZATION_KEY.value);
		
		return base;
	}
	
	
	/**
	 * Receives a package like the one built in insertPesquisa and stores one row in TFPNPS.
	 * getClienteData runs and closes its own session before this method opens one, and errors are
	 * printed and swallowed.
	 */
	public static void insertPesquisaNPS(JsonObject pesquisa) {
		JsonObject clienteData = getClienteData(pesquisa);
		
		JapeSession.SessionHandle handle = null;
			JdbcWrapper jdbc = null;
			NativeSql sql = null;
			try {
				handle = JapeSession.open();
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfFacade.getJdbcWrapper();
				JdbcWrapperFolha.openSession(jdbc);
				
				sql = new NativeSql(jdbc);
				
				sql.appendSql("INSERT INTO TFPNPS ");
				sql.appendSql(" (EMPRESA, NOMEFUNC, DTRESPOSTA, EMAIL, NOTA, MOTIVO, PARCEIRO, UNIDADE, SEGMENTO, TEMPOCASA, PERFILUSU, PRODUTO)");
				sql.appendSql(" VALUES (:EMPRESA, :NOMEFUNC, :DTRESPOSTA, :EMAIL, :NOTA, :MOTIVO, :PARCEIRO, :UNIDADE, :SEGMENTO, :TEMPOCASA, :PERFILUSU, :PRODUTO)");
				sql.setNamedParameter("EMPRESA", JsonUtils.getString(clienteData, "EMPRESA"));
			    sql.setNamedParameter("NOMEFUNC", JsonUtils.getString(clienteData, "NOMEFUNC"));
				sql.setNamedParameter("DTRESPOSTA", JsonUtils.getTimestamp(clienteData, "DTRESPOSTA"));
				sql.setNamedParameter("EMAIL", JsonUtils.getString(clienteData, "EMAIL"));
				// NOTA is bound as text, because it is read with getString.
				sql.setNamedParameter("NOTA", JsonUtils.getString(clienteData, "NOTA"));
				sql.setNamedParameter("MOTIVO", JsonUtils.getString(clienteData, "MOTIVO"));
				sql.setNamedParameter("PARCEIRO", JsonUtils.getString(clienteData, "PARCEIRO"));
				sql.setNamedParameter("UNIDADE", JsonUtils.getString(clienteData, "UNIDADE"));
			    sql.setNamedParameter("SEGMENTO", JsonUtils.getString(clienteData, "SEGMENTO"));
				sql.setNamedParameter("TEMPOCASA", JsonUtils.getString(clienteData, "TEMPOCASA"));
				sql.setNamedParameter("PERFILUSU", JsonUtils.getString(clienteData, "PERFILUSU"));
				sql.setNamedParameter("PRODUTO",JsonUtils.getString(clienteData, "PRODUTO"));
				sql.executeUpdate();
	
			
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				JapeSession.close(handle);
				if(jdbc!=null){
					jdbc.closeSession();
				}
				if(sql!=null){
					NativeSql.releaseResources(sql);
					sql = null;
				}
			}
	}
	
	/**
	 * Mutates and returns the same object passed in. CODPARC selects a CND_CLIENTE row joined to
	 * TGFPAR, and the found CODPARC overwrites the incoming one. When no row matches or the query
	 * fails, pesquisa comes back without the added keys.
	 */
	private static JsonObject getClienteData(JsonObject pesquisa) {
    	JapeSession.SessionHandle hnd = null;
    	NativeSql sql = null;
        ResultSet res = null;
        JdbcWrapper jdbc = null;
        
    	try {
    		hnd = JapeSession.open();
    		
    		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
    		sql = new NativeSql(jdbc);
    		
    		sql.setNamedParameter("CODPARC", JsonUtils.getBigDecimal(pesquisa, "CODPARC"));
    		
    		sql.appendSql("SELECT PAR.CODPARC, ");
    		sql.appendSql("PAR.NOMEPARC AS PARCEIRO, ");
    		sql.appendSql("CLI.UNIDADE AS NROBP, ");
    		sql.appendSql("(SELECT DESCRICAO FROM AD_UNIDADESBPS WHERE NROUNICO = CLI.UNIDADE) AS UNIDADE, ");
    		sql.appendSql("F_DESCROPC('AD_TGFHAS', 'AD_SEG_PRINC', PAR.AD_SEG_PRINC) AS SEGMENTO, ");
    		
    		// The month count differs per dialect. On Oracle, truncated MONTHS_BETWEEN gives whole
    		// elapsed months; otherwise DATEDIFF(month, ...) counts month boundaries crossed. So
    		// there a client since the last day of a month already shows 1 on the next day.
    		if (jdbc.isOracle()) {
    			sql.appendSql("TRUNC(MONTHS_BETWEEN(SYSDATE, CLIENTE_DESDE)) AS TEMPOCASA ");
    		}else {
    			sql.appendSql("DATEDIFF(month, CLIENTE_DESDE, SYSDATETIMEOFFSET()) AS TEMPOCASA ");
    		}
    		
    		sql.appendSql("FROM CND_CLIENTE CLI "); 
    		sql.appendSql("JOIN TGFPAR PAR ON PAR.CODPARC = CLI.CODPARC ");
    		sql.appendSql("WHERE CLI.CODPARC = :CODPARC ");
    		
        	res = sql.executeQuery();
        	
    		if (res.next()) {
				pesquisa.addProperty("CODPARC", res.getBigDecimal("CODPARC"));
				pesquisa.addProperty("PARCEIRO", res.getString("PARCEIRO"));
				pesquisa.addProperty("UNIDADE", res.getString("UNIDADE"));
				pesquisa.addProperty("SEGMENTO", res.getString("SEGMENTO"));
				
				// A null month count leaves TEMPOCASA unset. Only a value equal to one takes the
				// singular: 1 becomes "1 mês", 14 becomes "14 meses", 0 becomes "0 meses".
				if (res.getBigDecimal("TEMPOCASA")!=null) {
					if (res.getBigDecimal("TEMPOCASA").compareTo(BigDecimal.ONE) == 0
						) {
						pesquisa.addProperty("TEMPOCASA", res.getString("TEMPOCASA") + " mês");
					}else {
						pesquisa.addProperty("TEMPOCASA", res.getString("TEMPOCASA") + " meses");
					}	
				}
			}
 
           
        } catch (Exception e) {
            e.printStackTrace();
	        logger.info("Não foi possível consultar dados da tabela CND_CLIENTE.");
        } finally {
            JapeSession.close(hnd);
			jdbc.closeSession();

			if(sql!=null){
            	NativeSql.releaseResources(sql);
				sql = null;
            }
            
            if(res!=null){
            	try {
					res.close();
				} catch (SQLException e) {					
					e.printStackTrace();
				}
				res = null;
            }
        } 
		return pesquisa;
    }
	
	/**
	 * Returns CODEMP, RAZAOSOCIAL and CODPARC of company codEmp, or an empty object when no row
	 * matches or the query fails.
	 */
	private static JsonObject getDadosEmp(BigDecimal codEmp) {
		JapeSession.SessionHandle hnd = null;
		NativeSql sql = null;
        ResultSet res = null;
        JdbcWrapper jdbc = null;
        JsonObject empresa = new JsonObject();
		
        try {
        	hnd = JapeSession.open();
    		
    		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
    		sql = new NativeSql(jdbc);
    		
    		sql.appendSql("SELECT CODEMP, RAZAOSOCIAL, CODPARC ");
    		sql.appendSql("FROM TSIEMP ");
    		sql.appendSql("WHERE CODEMP = :CODEMP ");
    		sql.setNamedParameter("CODEMP", codEmp);
    		
        	res = sql.executeQuery();
        	
    		if (res.next()) {
    			empresa.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
    			empresa.addProperty("RAZAOSOCIAL", res.getString("RAZAOSOCIAL"));
    			empresa.addProperty("CODPARC", res.getBigDecimal("CODPARC"));
			}
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            JapeSession.close(hnd);
			jdbc.closeSession();

			if(sql!=null){
            	NativeSql.releaseResources(sql);
				sql = null;
            }
            
            if(res!=null){
            	try {
					res.close();
				} catch (SQLException e) {					
					e.printStackTrace();
				}
				res = null;
            }
        } 
		
		return empresa;
	}
	
	/**
	 * Returns false while the employee's latest TFPNPSRESP answer, moved forward by
	 * TimeUtils.dataAddDay with 30, is still after now; otherwise it returns true. Only jdbc is
	 * taken from the caller, whose session is not closed here; the sql and res arguments are
	 * replaced, not read.
	 */
	public static boolean isShowPesquisa (JsonObject requestBody, JdbcWrapper jdbc, NativeSql sql, ResultSet res) throws Exception {
		
		// When the body has no CODUSU, the ID of the currently authenticated user is used.
		BigDecimal codUsu = JsonUtils.getBigDecimal(requestBody, "CODUSU") != null ? JsonUtils.getBigDecimal(requestBody, "CODUSU")
				: AuthenticationInfo.getCurrent().getUserID();
		Timestamp dtNow = TimeUtils.getNow();
		JsonObject func = getInfoFunc(codUsu);		
    		
		sql = new NativeSql(jdbc);
		
		try {
		sql.appendSql("SELECT MAX(DTRESPOSTA) AS DTRESPOSTA ");
		sql.appendSql("FROM TFPNPSRESP ");
		sql.appendSql("WHERE CODFUNC = :CODFUNC ");
		sql.appendSql("AND CODEMP = :CODEMP ");
		
		sql.setNamedParameter("CODFUNC", JsonUtils.getBigDecimal(func, "CODFUNC"));
		sql.setNamedParameter("CODEMP", JsonUtils.getBigDecimal(func, "CODEMP"));
		
		res = sql.executeQuery();
		
		// MAX over no matching rows still yields one row holding null, so lastAnswer is null and
		// the survey is shown. Example: an answer on day 1 becomes day 31 after the shift, and any
		// now before that returns false.
		if (res.next()) {
			Timestamp lastAnswer = res.getTimestamp("DTRESPOSTA");
			if (lastAnswer != null) {
				lastAnswer = TimeUtils.dataAddDay(lastAnswer, 30);
				if (dtNow.before(lastAnswer)) {
					return false;
				}
			}
		}
		
		return true;
		} finally {
			if(res!=null){
				res.close();
			}
			NativeSql.releaseResources(sql);
		}
		
	}
	
	/**
	 * Joins user to employee on both CODFUNC and CODEMP and takes the first row. Returns an empty
	 * object when the user has no matching employee or the query fails; callers read CODFUNC,
	 * CODEMP, NOMEFUNC and EMAIL from it.
	 */
	public static JsonObject getInfoFunc(BigDecimal codUsu) {
		JapeSession.SessionHandle hnd = null;
		NativeSql sql = null;
        ResultSet res = null;
        JdbcWrapper jdbc = null;
        JsonObject func = new JsonObject();
        
		try {
			hnd = JapeSession.open();
    		
    		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
    		sql = new NativeSql(jdbc);
    		
    		sql.appendSql("SELECT FUN.NOMEFUNC, FUN.EMAIL, USU.CODEMP, FUN.CODFUNC ");
    		sql.appendSql("FROM TSIUSU USU ");
    		sql.appendSql("INNER JOIN TFPFUN FUN ON USU.CODFUNC = FUN.CODFUNC AND USU.CODEMP = FUN.CODEMP ");
    		sql.appendSql("WHERE USU.CODUSU = :CODUSU ");
    		
    		sql.setNamedParameter("CODUSU", codUsu);
    		
        	res = sql.executeQuery();
        	
    		if (res.next()) {
    			func.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
    			func.addProperty("EMAIL", res.getString("EMAIL"));
    			func.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
    			func.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
    		}
		} catch (Exception e) {
            e.printStackTrace();
        } finally {
        	JapeSession.close(hnd);
			jdbc.closeSession();

			if(sql!=null){
            	NativeSql.releaseResources(sql);
				sql = null;
            }
            
            if(res!=null){
            	try {
					res.close();
				} catch (SQLException e) {					
					e.printStackTrace();
				}
				res = null;
            }
        } 
        
		return func;
	}
}
