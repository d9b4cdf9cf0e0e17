/*
 * Holds one row of event data and builds three parameterised SQL providers for payroll event and
 * employee lookups. Each static method puts together a fixed SELECT string. It then creates a
 * FolhaSqlProvider from the request's "jsonInfo" object, marks it as a sub-select, sets the
 * dialect from jdbc.isOracle(), and binds named parameters. The paginated variant takes a
 * caller-supplied WHERE fragment and parameter map. The other two read CODEMP, REFERENCIA, TIPMOV,
 * SEQUENCIA and, for employees, CODEVENTO from the request body. The methods only build and return
 * a provider; none of them executes it.
 */
package br.com.meldaria.pes.model.folha.domain;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class LancaMovimentoPorEvento{

	/**
	 * DESCREVENTO through MOV_LANCADO match columns selected by the event queries, while CODEMP,
	 * TIPMOV and REFERENCIA match their named parameters; the fields are package-private, so
	 * same-package code can write them without the setters.
	 */
	BigDecimal CODEMP;
	BigDecimal CODEVENTO;
	BigDecimal TIPEVENTO;
	String DESCREVENTO;
	String UNIDADE;
	String USADOESOCIAL;
	String MOV_LANCADO;
	String TIPMOV;
	Timestamp REFERENCIA;
	
	
	public LancaMovimentoPorEvento() {
		super();
	}

	/**
	 * The parameter order differs from the field order: REFERENCIA comes third and TIPEVENTO
	 * fifth, so positional callers must follow this signature rather than the declarations.
	 */
	public LancaMovimentoPorEvento(BigDecimal cODEMP, BigDecimal cODEVENTO, Timestamp rEFERENCIA, String dESCREVENTO,
			BigDecimal tIPEVENTO, String uNIDADE, String uSADOESOCIAL, String tIPMOV, String mOV_LANCADO) {
		CODEMP = cODEMP;
		CODEVENTO = cODEVENTO;
		REFERENCIA = rEFERENCIA;
		DESCREVENTO = dESCREVENTO;
		TIPEVENTO = tIPEVENTO;
		UNIDADE = uNIDADE;
		USADOESOCIAL = uSADOESOCIAL;
		TIPMOV = tIPMOV;
		MOV_LANCADO = mOV_LANCADO;
	}

	
    /**
     * The where text is placed inside "AND ( ... )", so it must be a non-empty boolean SQL
     * expression; an empty string produces "AND ()", which is invalid. The params map must not be
     * null, because size() is called on it, and it should bind REFERENCIA, TIPMOV, CODEMP and any
     * placeholder used in where.
     */
    public static FolhaSqlProvider findEventoByCriteriaPaginado(
    		JdbcWrapper jdbc, 
    		String where, 
    		Map<String, Object> params, 
    		JsonObject requestBody
    	) throws Exception{
    		    	
		    	FolhaSqlProvider sqlProvider = null;
		    	
		        // Gson returns null here when the request has no "jsonInfo" member; that null is
		        // passed on to the builder unchanged.
		        JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

		    	
		    	String query = "";
		        
		        // MOV_LANCADO becomes 'S' when at least one TFPMOV row matches the event,
		        // reference, movement type and company, otherwise 'N'. The outer filter drops
		        // TIPEVENTO 0 and keeps only events whose twelve payroll-kind flags all equal 'N',
		        // so a NULL flag also excludes the event.
		        query = "SELECT "
		    			+ "EVE.CODEVENTO "
		    			+ ",EVE.DESCREVENTO "
		    			+ ",EVE.TIPEVENTO "
		    			+ ",EVE.UNIDADE "
		    			+ ",EVE.USADOESOCIAL "
		    			+ ",(CASE WHEN (SELECT COUNT (1) FROM TFPMOV MOV "
		    			+ "         WHERE (MOV.CODEVENTO = EVE.CODEVENTO "
		    			+ "         	   AND MOV.REFERENCIA =:REFERENCIA "
		    			+ "         	   AND TIPMOV =:TIPMOV "
		    			+ "         	   AND MOV.CODEMP = :CODEMP)) > 0 THEN 'S' ELSE 'N' END) "
		    			+ "            AS MOV_LANCADO FROM "
		    			+ "     TFPEVE EVE WHERE "
		    			+ "     EVE.TIPEVENTO <> 0 "
		    			+ "     AND  (EVE.FOLHA='N' AND EVE.FERIAS='N' AND EVE.RESCISAO='N' AND EVE.DECTERC='N' "
		    			+ "	 AND EVE.COMPLEMENTORESC='N' AND EVE.PLR='N' AND EVE.SEMANAL='N' "
		    			+ "	 AND EVE.ADIANTAMENTO='N' AND EVE.RESILICAO='N' AND EVE.PENSAO='N' "    
		    			+ "    AND EVE.COMPLEMENTAR='N' AND EVE.INTERMITENTE='N') "
		    			+ "AND ("+ where + ")";
		            
		        
		        try{
		        	sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().setOracle(jdbc.isOracle()).build();
		        			        	
		        	sqlProvider.setSqlStatement(query);
		            
		            // With an empty map the provider carries the SQL with its placeholders
		            // unbound; otherwise each key is bound by its exact name, so keys must match
		            // the placeholders including case.
		            if(params.size() > 0 ){
		                
		                Set<String> chaves = params.keySet();

		                for(String param : chaves){
		                    sqlProvider.setNamedParameter( param, params.get(param));
		                }

		            }
		            
		        }catch(Exception e){
		            throw e;
		        }
		               
		        return sqlProvider;
		    }	
    
    
    
    /**
     * Runs the same event query as the paginated variant, with no caller filter, and also requires
     * a SEQUENCIA match inside the MOV_LANCADO subquery. Parameters come only from keys present in
     * the request body, so a request that omits one leaves its placeholder unbound.
     */
    public static FolhaSqlProvider findEventoByCriteria(
    		JdbcWrapper jdbc, 
    		JsonObject requestBody
    	) throws Exception{
    		    	
		    	FolhaSqlProvider sqlProvider = null;
		    	Map<String, Object> params = new HashMap<String, Object>();
		    	
		    	BigDecimal codEmp = null;
		    	BigDecimal sequencia = null;
		    	Timestamp referencia = null;
		    	// These locals only stage the converted values; params is what reaches the
		    	// provider, and a key is added only when the request contains it.
		    	String tipMov = "";
		    	
		    	
		        JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

		        if (requestBody.has("CODEMP")) { 
		        	codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
		        	params.put("CODEMP", codEmp);   
		        }
		        if (requestBody.has("REFERENCIA")) { 
		        	referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
		        	params.put("REFERENCIA", referencia);   
		        }
		        if (requestBody.has("TIPMOV")) { 
		        	tipMov = JsonUtils.getString(requestBody, "TIPMOV");
		        	params.put("TIPMOV", tipMov);   
		        }
		        if (requestBody.has("SEQUENCIA")) { 
		        	sequencia = JsonUtils.getBigDecimal(requestBody, "SEQUENCIA");
		        	params.put("SEQUENCIA", sequencia);   
		        }
		        
		    	
		    	String query = "";
		        
		        query = "SELECT "
		    			+ "EVE.CODEVENTO "
		    			+ ",EVE.DESCREVENTO "
		    			+ ",EVE.TIPEVENTO "
		    			+ ",EVE.UNIDADE "
		    			+ ",EVE.USADOESOCIAL "
		    			+ ",(CASE WHEN (SELECT COUNT (1) FROM TFPMOV MOV "
		    			+ "         WHERE (MOV.CODEVENTO = EVE.CODEVENTO "
		    			+ "         	   AND MOV.REFERENCIA =:REFERENCIA "
		    			+ "         	   AND TIPMOV =:TIPMOV AND SEQUENCIA =:SEQUENCIA "
		    			+ "        	   AND MOV.CODEMP = :CODEMP)) > 0 THEN 'S' ELSE 'N' END) "
		    			+ "            AS MOV_LANCADO FROM "
		    			+ "     TFPEVE EVE WHERE "
		    			+ "     EVE.TIPEVENTO <> 0 "
		    			+ "     AND  (EVE.FOLHA='N' AND EVE.FERIAS='N' AND EVE.RESCISAO='N' AND EVE.DECTERC='N' "
		    			+ "	 AND EVE.COMPLEMENTORESC='N' AND EVE.PLR='N' AND EVE.SEMANAL='N' "
		    			+ "	 AND EVE.ADIANTAMENTO='N' AND EVE.RESILICAO='N' AND EVE.PENSAO='N' "    
		    			+ "    AND EVE.COMPLEMENTAR='N' AND EVE.INTERMITENTE='N') ";
		            
		        try{
		        	sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().setOracle(jdbc.isOracle()).build();
		        			        	
		        	sqlProvider.setSqlStatement(query);
		            
		            if(params.size() > 0 ){
		                
		                Set<String> chaves = params.keySet();

		                for(String param : chaves){
		                    sqlProvider.setNamedParameter( param, params.get(param));
		                }

		            }
		            
		        }catch(Exception e){
		            throw e;
		        }
		               
		        return sqlProvider;
		    }	
    
    /**
     * Lists the active-company employees of CODEMP. Each row carries how many computed payroll
     * bases the employee has for the reference and movement type, and the value or index already
     * entered for CODEVENTO and SEQUENCIA. All five request keys appear in the SQL, so each should
     * be present in the body.
     */
    public static FolhaSqlProvider findFuncsByCriteria(
    		JdbcWrapper jdbc, 
    		JsonObject requestBody
    	) throws Exception{
    		    	
		    	FolhaSqlProvider sqlProvider = null;
		    	Map<String, Object> params = new HashMap<String, Object>();
		    	
		    	BigDecimal codEmp = null;
		    	BigDecimal sequencia = null;
		    	BigDecimal codEvento = null;
		    	Timestamp referencia = null;
		    	String tipMov = "";
		    	
		    	
		        JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

		        if (requestBody.has("CODEMP")) { 
		        	codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
		        	params.put("CODEMP", codEmp);   
		        }
		        if (requestBody.has("REFERENCIA")) { 
		        	referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
		        	params.put("REFERENCIA", referencia);   
		        }
		        if (requestBody.has("TIPMOV")) { 
		        	tipMov = JsonUtils.getString(requestBody, "TIPMOV");
		        	params.put("TIPMOV", tipMov);   
		        }
		        if (requestBody.has("SEQUENCIA")) { 
		        	sequencia = JsonUtils.getBigDecimal(requestBody, "SEQUENCIA");
		        	params.put("SEQUENCIA", sequencia);   
		        }
		        if (requestBody.has("CODEVENTO")) { 
		        	codEvento = JsonUtils.getBigDecimal(requestBody, "CODEVENTO");
		        	params.put("CODEVENTO", codEvento);   
		        }
		        
		    	
		    	String query = "";
		        
		        // CODEMP appears in three places (the base count, the movement join and the final
		        // filter) and all three use the single bound value.
		        query = " SELECT "
		        		+ "     FUN.CODFUNC, "
		        		+ "     FUN.NOMEFUNC, "
		        		+ "     FUN.CODCATEGESOCIAL, "
		        		+ "     FUN.EMAIL, "
		        		+ "     FUN.CODEMP, "
		        		+ "     EMP.NOMEFANTASIA, "
		        		+ "     FUN.CODDEP, "
		        		+ "     DEP.DESCRDEP, "
		        		+ "     CAR.DESCRCARGO, "
		        		+ "     FUN.CODCARGO, "
		        		+ "     FUN.VINCULO, "
		        		+ "     FUN.CODSIND, "
		        		+ "     FUN.DTADM, "
		        		+ "     FUN.DTDEM, "
		        		+ "     FUN.SEXO, "
		        		+ "     FUN.SITUACAO, "
		        		+ "     FUN.ADERIMP927, "
		        		+ "     FUN.TIPSAL, "
		        		+ "     FUN.CODFUNCAO, "
		        		+ "     FUN.BLOQUEIABATIDAONLINE, "
		        		+ "    ( SELECT COUNT(BAS.CODFUNC) FROM TFPBAS BAS WHERE BAS.CODEMP = :CODEMP AND BAS.CODFUNC = FUN.CODFUNC AND BAS.REFERENCIA = :REFERENCIA AND "
		        		+ "	    ((:TIPMOV IN ('F','M','S') AND BAS.TIPFOLHA IN ('N','R')) OR "
		        		+ "	    (:TIPMOV = 'R' AND BAS.TIPFOLHA = 'R') OR "
		        		+ "	    (:TIPMOV = 'D' AND BAS.TIPFOLHA IN ('D','R')) OR "
		        		+ "	    (:TIPMOV = 'C' AND BAS.TIPFOLHA = 'C') OR "
		        		+ "	    (:TIPMOV = 'U' AND BAS.TIPFOLHA = 'U') OR "
		        		+ "	    (:TIPMOV = 'E' AND BAS.TIPFOLHA IN ('F','1','2','R','N')) OR "
		        		+ "	    (:TIPMOV = 'A' AND BAS.TIPFOLHA = 'A')) ) AS TEM_FOLHA_CALCULADA, "
		        		+ "    CASE "
		        		+ "         WHEN MOV.UNIDADE IS NULL THEN NULL "
		        		+ "        WHEN MOV.UNIDADE = 'V' THEN MOV.VLRMOV "
		        		+ "         ELSE (MOV.INDICE) "
		        		+ "    END "
		        		+ "             AS VALOR_OU_INDICE "
		        		+ "FROM TFPFUN FUN "
		        		+ " INNER JOIN TSIEMP EMP ON EMP.CODEMP = FUN.CODEMP "
		        		+ "LEFT JOIN TFPDEP DEP ON DEP.CODDEP = FUN.CODDEP "
		        		+ "LEFT JOIN TFPCAR CAR ON CAR.CODCARGO = FUN.CODCARGO "
		        		+ " INNER JOIN TFPEMP SEMP ON SEMP.CODEMP = FUN.CODEMP "
		        		+ "LEFT JOIN TFPMOV MOV ON MOV.CODEMP = :CODEMP "
		        		+ " AND MOV.CODFUNC = FUN.CODFUNC AND MOV.REFERENCIA =:REFERENCIA "
		        		+ " AND MOV.TIPMOV =:TIPMOV AND MOV.SEQUENCIA =:SEQUENCIA AND MOV.CODEVENTO =:CODEVENTO"
		        		+ " WHERE "
				    	+ "     SEMP.ATIVO = 'S' "
				    	+ "    AND FUN.SITUACAO <> 8 "
				    	+ "    AND FUN.CODEMP = :CODEMP";

		        
		        try{
		        	sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().setOracle(jdbc.isOracle()).build();
		        			        	
		        	sqlProvider.setSqlStatement(query);
		            
		            if(params.size() > 0 ){
		                
		                Set<String> chaves = params.keySet();

		                for(String param : chaves){
		                    sqlProvider.setNamedParameter( param, params.get(param));
		                }

		            }
		            
		        }catch(Exception e){
		            throw e;
		        }
		               
		        return sqlProvider;
		    }
    
	/**
	 * The accessors read and write the fields directly, with no validation or conversion.
	 */
	public BigDecimal getCODEMP() {
		return CODEMP;
	}
	public void setCODEMP(BigDecimal cODEMP) {
		CODEMP = cODEMP;
	}
	public BigDecimal getCODEVENTO() {
		return CODEVENTO;
	}
	public void setCODEVENTO(BigDecimal cODEVENTO) {
		CODEVENTO = cODEVENTO;
	}
	public BigDecimal getTIPEVENTO() {
		return TIPEVENTO;
	}
	public void setTIPEVENTO(BigDecimal tIPEVENTO) {
		TIPEVENTO = tIPEVENTO;
	}
	public String getUNIDADE() {
		return UNIDADE;
	}
	public void setUNIDADE(String uNIDADE) {
		UNIDADE = uNIDADE;
	}
	public String getUSADOESOCIAL() {
		return USADOESOCIAL;
	}
	public void setUSADOESOCIAL(String uSADOESOCIAL) {
		USADOESOCIAL = uSADOESOCIAL;
	}
	public String getMOV_LANCADO() {
		return MOV_LANCADO;
	}
	public void setMOV_LANCADO(String mOV_LANCADO) {
		MOV_LANCADO = mOV_LANCADO;
	}
	public String getDESCREVENTO() {
		return DESCREVENTO;
	}
	public void setDESCREVENTO(String dESCREVENTO) {
		DESCREVENTO = dESCREVENTO;
	}
	public String getTIPMOV() {
		return TIPMOV;
	}
	public void setTIPMOV(String tIPMOV) {
		TIPMOV = tIPMOV;
	}


	/**
	 * The stored Timestamp instance itself is returned, so changes a caller makes to it also
	 * change this object's REFERENCIA.
	 */
	public Timestamp getREFERENCIA() {
		return REFERENCIA;
	}


	public void setREFERENCIA(Timestamp rEFERENCIA) {
		REFERENCIA = rEFERENCIA;
	}
           
}
