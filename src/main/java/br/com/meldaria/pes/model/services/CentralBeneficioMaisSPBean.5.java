package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Service bean for the benefits centre: lists an employee's dependents and creates benefit launch
 * records (LancamentoBeneficio) for employees picked by department, job title and role filters.
 */
public class CentralBeneficioMaisSPBean extends BaseSPBean implements SessionBean
{
	protected SessionContext context;
	
	/**
	 * Returns one JSON object per TFPDPD row for the employee and company. An empty result set
	 * gives an empty array. Errors are printed and rethrown so the public caller can turn them
	 * into an exception reply.
	 */
	@SuppressWarnings("resource")
	private JsonArray getDependentes(JdbcWrapper jdbc, BigDecimal codFunc, BigDecimal codEmp) throws Exception
	{
		JsonArray result = new JsonArray();
		
		NativeSql sql = null;
		ResultSet res = null;
		
		try
		{
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TFPDPD WHERE CODFUNC=:CODFUNC AND CODEMP=:CODEMP");
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("CODEMP", codEmp);

			res = sql.executeQuery();
			while(res.next())
			{
				JsonObject json = new JsonObject();

				// The two limit dates are formatted only when present and are sent as JSON null
				// otherwise. DTNASC is passed to the formatter without this check.
				String dtLimitIrf = (res.getDate("DTLIMIRF") == null) ? null : TimeUtils.formataDDMMYYYY(res.getDate("DTLIMIRF"));
				String dtLimitSalFam = (res.getDate("DTLIMSALFAM") == null) ? null : TimeUtils.formataDDMMYYYY(res.getDate("DTLIMSALFAM"));

				json.addProperty("name", AnalyticUtils.upperCaseFirsts(res.getString("NOMEDEPEND")));
				json.addProperty("cpf", res.getString("CPF"));
				json.addProperty("grauParent", res.getBigDecimal("GRAUPARENTESCO"));
				json.addProperty("dtNasc", TimeUtils.formataDDMMYYYY(res.getDate("DTNASC")));
				json.addProperty("sequencia", res.getBigDecimal("SEQUENCIA"));
				json.addProperty("sexo", res.getString("SEXO"));
				json.addProperty("dependIRF", res.getString("DEPENDIRF"));
				json.addProperty("nomeMae", res.getString("NOMEMAE"));
				json.addProperty("convenio", res.getString("CONVENIO"));
				json.addProperty("salFam", res.getString("SALFAM"));
				json.addProperty("pensionista", res.getString("PENSIONISTA"));
				// JDBC getFloat and getInt return 0 for SQL NULL, so a missing percentage, amount
				// or nationality is sent as 0, not null.
				json.addProperty("percPensao", res.getFloat("PERCPENSAO"));
				json.addProperty("vlrPensao", res.getFloat("VLRPENSAO"));
				json.addProperty("dtLimitIRF", dtLimitIrf);
				json.addProperty("dtLimitSalFam", dtLimitSalFam);
				json.addProperty("idadeEscolar", res.getString("IDADEESCOLAR"));


				boolean salFam = res.getString("SALFAM").equals("S");
				boolean dpdIRF = res.getString("DEPENDIRF").equals("S");

				// A dependent is enabled when it counts for family allowance or for income tax.
				// For example, SALFAM "N" with DEPENDIRF "S" gives true.
				json.addProperty("enabled", (salFam || dpdIRF));
				
				json.addProperty("incapazTrab", res.getString("INCTRAB"));
				json.addProperty("repasseSalFam", res.getString("REPSALPENSIONISTA"));
				json.addProperty("adotivo", res.getString("ADOTIVO"));
				json.addProperty("decnascvivo", res.getString("DNV"));

				json.addProperty("depNacionalidade", res.getInt("NACIONALIDADE"));
				
				json.addProperty("percentHomologNet", res.getFloat("PERCHOMOLOGNET"));
				json.addProperty("percentHomologNetFGTS", res.getFloat("PERCHNETFGTS"));
				json.addProperty("percentRepasse", res.getFloat("PERCREPASSEPENSIONISTA"));

				result.add(json);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			// The statement is released before the result set is closed. Both references are
			// cleared after use.
			if(sql != null)
			{
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if(res != null)
			{
				res.close();
				res = null;
			}
		}
		
		return result;
	}

	/**
	 * Reads CODFUNC and CODEMP from the request body. Either the DEPS array or an exception object
	 * is always written to the response, because setJsonResponse runs in finally.
	 */
	public void getDependentes(ServiceContext ctx) throws Exception
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();;

		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			BigDecimal codFunc = JsonUtils.getBigDecimal(ctx.getJsonRequestBody(), "CODFUNC");
			BigDecimal codEmp = JsonUtils.getBigDecimal(ctx.getJsonRequestBody(), "CODEMP");
						
			result = FolhaReturnObject.createSuccessReturnObject("DEPS", getDependentes(jdbc, codFunc, codEmp));
		}
		catch(Exception e)
		{
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao buscar dependentes.", e);
			// Rollback is requested only when a session context has been set on the bean.
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
			jdbc.closeSession();
			JapeSession.close(hnd);;
		}
	}

	 /**
	  * Creates and saves one LancamentoBeneficio per selected row, then replies with the created
	  * tasks and a returnToMsg flag. When vlrDependente is present, rows are an employee's
	  * dependents. Otherwise there is one row per employee.
	  */
	 public void simulacaoLancamento(ServiceContext ctx) throws Exception {
    	
    	JapeSession.SessionHandle hnd = null;
    	JdbcWrapper jdbc = null;
    	NativeSql nsql = null;
    	JsonObject requestBody = ctx.getJsonRequestBody();
    	
    	/* Beneficiário e Central */
    	BigDecimal codCbe  	    = JsonUtils.getBigDecimal(requestBody, "nroUnico");
    	BigDecimal codBen  	    = JsonUtils.getBigDecimal(requestBody, "codBen");
    	BigDecimal codEmp  	    = JsonUtils.getBigDecimal(requestBody, "codEmp");
    	BigDecimal codEvento    = JsonUtils.getBigDecimal(requestBody, "codEvento");
    	
    	/* Elements para Filtrar os usuarios que entraram no lançamento*/
    	BigDecimal codDep    	  = JsonUtils.getBigDecimal(requestBody, "codDep");  
    	BigDecimal codCargo  	  = JsonUtils.getBigDecimal(requestBody, "codCargo"); 
    	BigDecimal codFuncao   	  = JsonUtils.getBigDecimal(requestBody, "codFuncao"); 
    	Timestamp  dtRefEmp       = JsonUtils.getTimestamp(requestBody, "dtRefEmp");
    	BigDecimal  vlrTitular    = JsonUtils.getBigDecimal(requestBody, "vlrTitular");
    	BigDecimal  vlrDependente = JsonUtils.getBigDecimal(requestBody, "vlrDependente");
    	
    	try
    	{
    		hnd = JapeSession.open();
    		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
    		ResultSet rset = null;
    		JsonObject returnToMsg = new JsonObject();
    		JsonObject result = new JsonObject();
    		JsonObject task = new JsonObject();
    		JsonArray funcionarioJsonLst = new JsonArray();
    		jdbc = dwf.getJdbcWrapper();
    		nsql = new NativeSql(jdbc);
    		String nomeDepAux = "Não/Possui";
    		// Join fragments for the department, job title and role filters. A filter's table is
    		// joined only when that filter is given, so the WHERE clause can refer to it.
    		StringBuffer concatDepar = new StringBuffer();
    		StringBuffer concatCargo = new StringBuffer();
    		StringBuffer concatFunca = new StringBuffer();
    		concatDepar.append(" INNER JOIN TFPDEP DEP ON(DEP.CODDEP = FUN.CODDEP) ");
    		concatCargo.append(" INNER JOIN TFPCAR CAR ON(CAR.CODCARGO = FUN.CODCARGO) ");
    		concatFunca.append(" INNER JOIN TFPFCO FCO ON(FCO.CODFUNCAO = FUN.CODFUNCAO) ");
    		
    		// When a dependent value is given, employees are joined to their dependents. An
    		// employee with three dependents matching SEQUENCIA > 0 therefore yields three
    		// launches.
    		if(vlrDependente!=null) {
    			nsql.appendSql(" SELECT * FROM TFPFUN FUN ");
        		nsql.appendSql(" INNER JOIN TFPDPD DPD ON(DPD.CODEMP = FUN.CODEMP AND DPD.CODFUNC = FUN.CODFUNC) ");
        		
        		// The branches cover every combination of the three optional filters. In each
        		// branch, addParameter calls must follow the order of the ? placeholders (company,
        		// department, job title, role), because binding is positional.
        		if((codDep  != null) && ((codCargo == null) && (codFuncao == null))) {
        			nsql.appendSql(new String(concatDepar));
        			nsql.appendSql(" WHERE DPD.SEQUENCIA > 0 AND FUN.CODEMP = ? AND DEP.CODDEP = ?");
            		nsql.addParameter(codEmp); 
            		nsql.addParameter(codDep);
        			
        		}else if((codCargo  != null) && ((codDep == null) && (codFuncao == null))) {
        			nsql.appendSql(new String(concatCargo));
        			nsql.appendSql(" WHERE DPD.SEQUENCIA > 0 AND FUN.CODEMP = ? AND CAR.CODCARGO = ? ");
            		nsql.addParameter(codEmp); 
            		nsql.addParameter(codCargo);
            		
        		}else if((codFuncao  != null) && ((codDep == null) && (codCargo == null))) {
        			nsql.appendSql(new String(concatFunca));
        			nsql.appendSql(" WHERE DPD.SEQUENCIA > 0 AND FUN.CODEMP = ? AND FCO.CODFUNCAO = ? ");
            		nsql.addParameter(codEmp); 
            		nsql.addParameter(codFuncao);
            		
        		}else if((codDep != null) && ((codCargo != null) && (codFuncao == null))) {
        			nsql.appendSql(new String(concatDepar));
        			nsql.appendSql(new String(concatCargo));
        			nsql.appendSql(" WHERE DPD.SEQUENCIA > 0 AND FUN.CODEMP = ? AND DEP.CODDEP = ? AND CAR.CODCARGO = ? ");
            		nsql.addParameter(codEmp); 
            		nsql.addParameter(codDep);
            		nsql.addParameter(codCargo);
            		
        		}else if((codDep != null) && ((codFuncao != null) && (codCargo == null))) {
        			nsql.appendSql(new String(concatDepar));
        			nsql.appendSql(new String(concatFunca));
        			nsql.appendSql(" WHERE DPD.SEQUENCIA > 0 AND FUN.CODEMP = ? AND DEP.CODDEP = ? AND FCO.CODFUNCAO = ? ");
            		nsql.addParameter(codEmp); 
            		nsql.addParameter(codDep);
            		nsql.addParameter(codFuncao);
            		
        		}else if((codCargo != null) && (codFuncao != null) && (codDep == null)) {
        			nsql.appendSql(new String(concatCargo));
        			nsql.appendSql(new String(concatFunca));
        			nsql.appendSql(" WHERE DPD.SEQUENCIA > 0 AND FUN.CODEMP = ? AND CAR.CODCARGO = ? AND FCO.CODFUNCAO = ? ");
            		nsql.addParameter(codEmp); 
            		nsql.addParameter(codCargo);
            		nsql.addParameter(codFuncao);
            		
        		}else if((codDep != null) && (codCargo != null) &&(codFuncao != null) ) {
        			nsql.appendSql(new String(concatDepar));
        			nsql.appendSql(new String(concatCargo));
        			nsql.appendSql(new String(concatFunca));
        			nsql.appendSql(" WHERE DPD.SEQUENCIA > 0 AND FUN.CODEMP = ? AND DEP.CODDEP = ? AND CAR.CODCARGO = ? AND FCO.CODFUNCAO = ? ");
            		nsql.addParameter(codEmp); 
            		nsql.addParameter(codDep);
            		nsql.addParameter(codCargo);
            		nsql.addParameter(codFuncao);
            		
        		}else {
        			nsql.appendSql(" WHERE DPD.SEQUENCIA > 0 AND FUN.CODEMP = ? ");
        			nsql.addParameter(codEmp);
        		}
        		
        		rset = nsql.executeQuery();
        		// ok starts as true and becomes false once any record is saved, so ok=true in the
        		// reply means the query matched no rows.
        		returnToMsg.addProperty("ok",true);
        		while(rset.next()) {
        			JapeWrapper lbeDAO = JapeFactory.dao("LancamentoBeneficio");
        			FluidCreateVO lbeVO = null;
        			lbeVO = lbeDAO.create();
        			// A missing titular value is stored as 0 in this branch only. The branch
        			// without dependents keeps it as sent.
        			if(vlrTitular == null) {
        				vlrTitular = new BigDecimal(0);
        			}
        			// JDBC getLong returns 0 for SQL NULL, so a null code or SEQUENCIA would be
        			// saved as 0.
        			lbeVO.set("CODFUNC",new BigDecimal(rset.getLong("CODFUNC")));
        			lbeVO.set("CODBEN",codBen);
        			lbeVO.set("CODCBE",codCbe);
        			lbeVO.set("CODEMP",codEmp);
        			lbeVO.set("CODDEP",codDep);
        			lbeVO.set("CODCARGO",codCargo);
        			lbeVO.set("CODFUNCAO",codFuncao);
        			lbeVO.set("SEQUENCIA",new BigDecimal(rset.getLong("SEQUENCIA")));
        			lbeVO.set("NOMEDEPEND",rset.getString("NOMEDEPEND"));
        			lbeVO.set("SITUACAOFUNC",new BigDecimal(rset.getLong("SITUACAO")));
        			lbeVO.set("CODEVENTO",codEvento);
        			lbeVO.set("VLRTITULAR",vlrTitular);
        			lbeVO.set("VLRDEPEN",vlrDependente);
        			lbeVO.set("DTREFEMP",dtRefEmp);
        			
        			lbeVO.save();
        			returnToMsg.addProperty("ok", false);
        			// result is rebuilt on each row but always holds the same growing
        			// funcionarioJsonLst. After the loop it lists every task. With no rows it
        			// stays the initial empty object.
        			result = new JsonObject();
        			task = new JsonObject();
        			task.addProperty("codFunc", new BigDecimal(rset.getLong("CODFUNC")));
        			task.addProperty("codBen", codBen);
        			task.addProperty("codCbe", codCbe);
        			task.addProperty("codEmp", codEmp);
        			task.addProperty("codDep", codDep);
        			// Unlike the saved record, the reply reports sequencia and vlrDepen as 0 here.
        			task.addProperty("sequencia", new BigDecimal(0));
        			task.addProperty("nomeDepend", rset.getString("NOMEDEPEND"));
        			task.addProperty("codEvento", codEvento);
        			task.addProperty("vlrTitular", vlrTitular);
        			task.addProperty("vlrDepen", new BigDecimal(0));
        			task.addProperty("dtRefEmp", toJsonFromTimestamp(dtRefEmp));
        			funcionarioJsonLst.add(task);
        			result.add("tasks", funcionarioJsonLst);
        			
        		}
    		}else {
   
        	// Same filter combinations as above, without the dependents join or the SEQUENCIA
        	// condition.
        	nsql.appendSql(" SELECT * FROM TFPFUN FUN");

        	if((codDep  != null) && ((codCargo == null) && (codFuncao == null))) {
    			nsql.appendSql(new String(concatDepar));
    			nsql.appendSql(" WHERE FUN.CODEMP = ? AND DEP.CODDEP = ? ");
        		nsql.addParameter(codEmp); 
        		nsql.addParameter(codDep);
        		
    		}else if((codCargo  != null) && ((codDep == null) && (codFuncao == null))) {
    			nsql.appendSql(new String(concatCargo));
    			nsql.appendSql(" WHERE FUN.CODEMP = ? AND CAR.CODCARGO = ? ");
        		nsql.addParameter(codEmp); 
        		nsql.addParameter(codCargo);
        		
    		}else if((codFuncao  != null) && ((codDep == null) && (codCargo == null))) {
    			nsql.appendSql(new String(concatFunca));
    			nsql.appendSql(" WHERE FUN.CODEMP = ? AND FCO.CODFUNCAO = ? ");
        		nsql.addParameter(codEmp); 
        		nsql.addParameter(codFuncao);
        		
    		}else if((codDep != null) && ((codCargo != null) && (codFuncao == null))) {
    			nsql.appendSql(new String(concatDepar));
    			nsql.appendSql(new String(concatCargo));
    			nsql.appendSql(" WHERE FUN.CODEMP = ? AND DEP.CODDEP = ? AND CAR.CODCARGO = ?");
        		nsql.addParameter(codEmp); 
        		nsql.addParameter(codDep);
        		nsql.addParameter(codCargo);
        		
    		}else if((codDep != null) && ((codFuncao != null) && (codCargo == null))) {
    			nsql.appendSql(new String(concatDepar));
    			nsql.appendSql(new String(concatFunca));
    			nsql.appendSql(" WHERE FUN.CODEMP = ? AND DEP.CODDEP = ? AND FCO.CODFUNCAO = ?");
        		nsql.addParameter(codEmp); 
        		nsql.addParameter(codDep);
        		nsql.addParameter(codFuncao);
        		
    		}else if((codCargo != null) && (codFuncao != null) && (codDep == null)) {
    			nsql.appendSql(new String(concatCargo));
    			nsql.appendSql(new String(concatFunca));
    			nsql.appendSql(" WHERE FUN.CODEMP = ? AND CAR.CODCARGO = ? AND FCO.CODFUNCAO = ?");
        		nsql.addParameter(codEmp); 
        		nsql.addParameter(codCargo);
        		nsql.addParameter(codFuncao);
        		
    		}else if((codDep != null) && (codCargo != null) &&(codFuncao != null) ) {
    			nsql.appendSql(new String(concatDepar));
    			nsql.appendSql(new String(concatCargo));
    			nsql.appendSql(new String(concatFunca));
    			nsql.appendSql(" WHERE FUN.CODEMP = ? AND DEP.CODDEP = ? AND CAR.CODCARGO = ? AND FCO.CODFUNCAO = ?");
        		nsql.addParameter(codEmp); 
        		nsql.addParameter(codDep);
        		nsql.addParameter(codCargo);
        		nsql.addParameter(codFuncao);
        		
    		}else {
    			nsql.appendSql(" WHERE FUN.CODEMP = ? ");
    			nsql.addParameter(codEmp); 
    		}
        	
    		rset = nsql.executeQuery();
    		returnToMsg.addProperty("ok",true);
    		
    		while(rset.next()) {
    			JapeWrapper lbeDAO = JapeFactory.dao("LancamentoBeneficio");
    			FluidCreateVO lbeVO = null;
    			lbeVO = lbeDAO.create();
    			lbeVO.set("CODFUNC",new BigDecimal(rset.getLong("CODFUNC")));
    			lbeVO.set("CODBEN",codBen);
    			lbeVO.set("CODCBE",codCbe);
    			lbeVO.set("CODEMP",codEmp);
    			lbeVO.set("CODDEP",codDep);
    			lbeVO.set("CODCARGO",codCargo);
    			lbeVO.set("CODFUNCAO",codFuncao);
    			// With no dependent value, every launch is for the employee alone. It uses
    			// sequence 0, the fixed name in nomeDepAux and a dependent value of 0.
    			lbeVO.set("SEQUENCIA",new BigDecimal(0));
    			lbeVO.set("NOMEDEPEND",nomeDepAux);
    			lbeVO.set("SITUACAOFUNC",new BigDecimal(rset.getLong("SITUACAO")));
    			lbeVO.set("CODEVENTO",codEvento);
    			lbeVO.set("VLRTITULAR",vlrTitular);
    			lbeVO.set("VLRDEPEN",new BigDecimal(0));
    			lbeVO.set("DTREFEMP",dtRefEmp);
    			
    			lbeVO.save();
    			returnToMsg.addProperty("ok", false);
    			result = new JsonObject();
    			task = new JsonObject();
    			task.addProperty("codFunc", new BigDecimal(rset.getLong("CODFUNC")));
    			task.addProperty("codBen", codBen);
    			task.addProperty("codCbe", codCbe);
    			task.addProperty("codEmp", codEmp);
    			task.addProperty("codDep", codDep);
    			task.addProperty("codCargo", codCargo);
    			task.addProperty("codFuncao", codFuncao);
    			task.addProperty("sequencia", new BigDecimal(0));
    			task.addProperty("nomeDepend", nomeDepAux);
    			task.addProperty("codEvento", codEvento);
    			task.addProperty("vlrTitular", vlrTitular);
    			task.addProperty("vlrDepen", new BigDecimal(0));
    			task.addProperty("dtRefEmp", toJsonFromTimestamp(dtRefEmp));
    			funcionarioJsonLst.add(task);
    			result.add("tasks", funcionarioJsonLst);
    			
    		}	
		}
    		
    	// The ok flag is attached to whichever result object was built last, including the empty
    	// one when nothing was saved.
    	result.add("returnToMsg", returnToMsg);
    	
    	if(result != null) {
    		System.out.println(result);
    		ctx.setJsonResponse(result);
        }
    		
    } catch (Exception e) {
    	// Any failure in the queries or saves is passed to the base class helper instead of being
    	// written into the response.
    	throwExceptionRollingBack(e);
    } finally {
    	// Resources are released in reverse order of acquisition: statement, then JDBC session,
    	// then Jape session.
    	NativeSql.releaseResources(nsql);
    	JdbcWrapper.closeSession(jdbc);
    	JapeSession.close(hnd);
    }	
	}

}
