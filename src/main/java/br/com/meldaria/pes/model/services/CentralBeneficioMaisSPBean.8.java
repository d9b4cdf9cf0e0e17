package br.com.meldaria.pes.model.services;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.configuration.FolhaConfigUtils;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Session bean whose public service methods write their answer to the ServiceContext as JSON
 * instead of returning it.
 */
public class CentralBeneficioMaisSPBean extends BaseSPBean implements SessionBean {

	protected SessionContext context;

    /**
     * Loads one employee's data, with the department, cargo, company and absence count, and
     * returns it under "info" in a success object.
     */
    private JsonObject getBeneficiarioInfo(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT FUN.SEXO, CAR.DESCRCARGO, CAR.CODCARGO, DEP.DESCRDEP, DEP.CODDEP, EMP.NOMEFANTASIA, FUN.DTNASC, ");
            sql.appendSql("		 FUN.HORASSEM, FUN.CODEMP, FUN.CODFUNC, FUN.CPF, FUN.CODCARGAHOR, FUN.NOMEFUNC, 'N' AS DEPENDENTE,");
            // Counts every TFPFAL row for the employee, with no period filter.
            sql.appendSql("		 (SELECT COUNT(*) FROM TFPFAL WHERE CODEMP=FUN.CODEMP AND CODFUNC=FUN.CODFUNC) AS FALTAS, ");
            sql.appendSql("		 (SELECT DESCRCARGAHOR FROM TFPCGH WHERE CODCARGAHOR=FUN.CODCARGAHOR) AS DESCRCARGAHOR ");
            sql.appendSql("FROM TFPFUN FUN ");
            // These are inner joins, so an employee with no matching cargo, department or company
            // row returns no row.
            sql.appendSql("INNER JOIN TFPCAR CAR ON CAR.CODCARGO=FUN.CODCARGO ");
            sql.appendSql("INNER JOIN TFPDEP DEP ON DEP.CODDEP=FUN.CODDEP ");
            sql.appendSql("INNER JOIN TSIEMP EMP ON EMP.CODEMP=FUN.CODEMP ");
            sql.appendSql("WHERE FUN.CODFUNC=:CODFUNC AND FUN.CODEMP=:CODEMP ");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            res = sql.executeQuery();
            res.next();
            JsonObject json = new JsonObject();
            json.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
            json.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
            json.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
            json.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
            json.addProperty("SEXO", res.getString("SEXO"));
            json.addProperty("CPF", res.getString("CPF"));
            json.addProperty("DESCRCARGO", res.getString("DESCRCARGO"));
            json.addProperty("CODCARGO", res.getBigDecimal("CODCARGO"));
            json.addProperty("DESCRDEP", res.getString("DESCRDEP"));
            json.addProperty("CODDEP", res.getBigDecimal("CODDEP"));
            json.addProperty("DTNASC", TimeUtils.formataDDMMYYYY(res.getDate("DTNASC")));
            json.addProperty("HORASSEM", res.getBigDecimal("HORASSEM"));  
            json.addProperty("FALTAS", res.getBigDecimal("FALTAS"));
            json.addProperty("DESCRCARGAHOR", res.getString("DESCRCARGAHOR"));
            json.addProperty("CODCARGAHOR", res.getBigDecimal("CODCARGAHOR"));
            // DEPENDENTE is selected as the literal 'N', so ehDependente is always false for rows
            // from this query.
            json.addProperty("ehDependente", res.getString("DEPENDENTE").equals("S"));
            return FolhaReturnObject.createSuccessReturnObject("info", json);
        } catch (Exception e) {
        	throw e;
        } finally {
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
     * Reads a CentralBeneficio record and returns it as JSON, with the extra amounts folded into
     * VLRBEN and VLREMP and a closing total added.
     */
    private JsonObject getCalculo(BigDecimal codCbe) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO centralBeneficioVO = null;
            try {
                centralBeneficioVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CentralBeneficio", new Object[]{codCbe});
            } catch (FinderException e) {
                // A missing record is reported as PES_E01328 instead of the finder exception.
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01328", new Exception("Cálculo de benefício não encontrado"));
            }
            BigDecimal VLRBEN = BigDecimal.ZERO;
            // Missing parts count as zero. For example, VLRBEN 100 and VLREXTRABEN 20 give 120,
            // and VLREMP 50 with no VLREMPEXTRA gives 50.
            if (centralBeneficioVO.getProperty("VLRBEN") != null) VLRBEN = VLRBEN.add(centralBeneficioVO.asBigDecimal("VLRBEN"));
            if (centralBeneficioVO.asBigDecimal("VLREXTRABEN") != null) VLRBEN = VLRBEN.add(centralBeneficioVO.asBigDecimal("VLREXTRABEN"));
            centralBeneficioVO.setProperty("VLRBEN", VLRBEN);
            BigDecimal VLREMP = BigDecimal.ZERO;
            if (centralBeneficioVO.getProperty("VLREMP") != null)  VLREMP = VLREMP.add(centralBeneficioVO.asBigDecimal("VLREMP"));
            if (centralBeneficioVO.getProperty("VLREXTRAEMP") != null)  VLREMP = VLREMP.add(centralBeneficioVO.asBigDecimal("VLREXTRAEMP"));
            centralBeneficioVO.setProperty("VLREMP", VLREMP);
            // VLRFECHAMENTO is the sum of both totals, 170 in the example above. These values
            // change only the returned JSON, because nothing is saved in this method.
            centralBeneficioVO.setProperty("VLRFECHAMENTO", VLREMP.add(VLRBEN));
            return FolhaUtils.convertVOasJSONObject(dwfFacade,"CentralBeneficio", centralBeneficioVO);
        } catch (Exception e) {
        	throw e;
        } finally {
            DBUtils.closeConnections(hnd);
        }
    }

    /**
     * Creates a CentralBeneficio from the JSON when isCreate is true. Otherwise it loads the
     * record by CODCBE, overlays the JSON fields and saves it.
     */
    private BigDecimal updateOrCreateCalculo(JsonObject calc, Boolean isCreate) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            BigDecimal codCbe = JsonUtils.getBigDecimal(calc,"CODCBE");

            PersistentLocalEntity result = null;
            if (isCreate) {
                DynamicVO centralBeneficioVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CentralBeneficio");
                FolhaUtils.mapJSONasVOData("CentralBeneficio", calc, centralBeneficioVO);
                result = dwfFacade.createEntity("CentralBeneficio", (EntityVO) centralBeneficioVO);
            } else {
                DynamicVO centralBeneficioVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CentralBeneficio", new Object[]{codCbe});
                FolhaUtils.mapJSONasVOData("CentralBeneficio", calc, centralBeneficioVO);
                result = dwfFacade.saveEntity("CentralBeneficio", (EntityVO) centralBeneficioVO);
            }
            // On create, this returns the key of the new entity as persisted. On update, it
            // returns the existing key.
            return ((DynamicVO) result.getValueObject()).asBigDecimal("CODCBE");
        } catch (Exception e) {
            // Every failure, including a missing record on update, reaches the caller as
            // PES_E01330. Only the create or update wording differs.
            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01330", new Exception("Erro ao " + (isCreate ? " criar " : " atualizar ") + " calculo"));
        } finally {
            DBUtils.closeConnections(hnd);
        }
    }

    /**
     * Saves the beneficiary fields from "info", but only while the related calculation is still
     * open.
     */
    private void updateBeneficiario(JsonObject beneficiario) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            
            JsonObject info = beneficiario.getAsJsonObject("info");
            BigDecimal codCBE = JsonUtils.getBigDecimal(info,"CODCBE");
        	
			// A missing TFPCBE row gives a null status, which is rejected the same way as a
			// finished one. Only "PE" allows saving.
			String status = NativeSql.getString("STATUS", "TFPCBE", "CODCBE = ?", new Object[]{codCBE});
        	if(!"PE".equals(status)) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01333", new Exception("Esse cálculo já foi concluido!<br>Não é possível salvar as alterações"));
            }
            
            // CODCMV is read from the top level of the object, while CODCBE and the mapped fields
            // come from its "info" member.
            BigDecimal codCMV = JsonUtils.getBigDecimal(beneficiario, "CODCMV");
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO beneficiarioVO = null;
            try {
                beneficiarioVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Beneficiario", new Object[]{codCMV});
            } catch (FinderException e) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01332", new Exception("Não foi possível atualizar benefíciario"));
            }
            
            FolhaUtils.mapJSONasVOData("Beneficiario", info, beneficiarioVO);
            dwfFacade.saveEntity("Beneficiario", (EntityVO) beneficiarioVO);
        } catch (Exception e) {
        	// Every failure in the try, including the status check, reaches the caller as
        	// PES_E01332.
        	throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01332", new Exception("Não foi possível atualizar benefíciario"));
        } finally {
            DBUtils.closeConnections(hnd);
        }
    }
    
    /**
     * Writes to standard output with a fixed prefix.
     */
    protected void trace(String str) {
        System.out.println("[Central de Benefícios] " + str);
    }
    
    public void setSessionContext(SessionContext context) throws EJBException, RemoteException {
        this.context = context;
    }

    public void ejbActivate() throws EJBException, RemoteException {
        //Não implementado
    }

    public void ejbPassivate() throws EJBException, RemoteException {
        //Não implementado
    }

    public void ejbRemove() throws EJBException, RemoteException {
        //Não implementado
    }
    
    public void getTheme(ServiceContext ctx) throws Exception {        
        ctx.setJsonResponse( FolhaConfigUtils.getLoggedConfigurations(1) );
    } 
    
    public void getInfoLiderOuDp(ServiceContext ctx) throws Exception {
    	JapeSession.SessionHandle hnd = null;
    	JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        try {
        	hnd = JapeSession.open();
        	EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        	jdbc = dwfFacade.getJdbcWrapper();
        	JdbcWrapperFolha.openSession(jdbc);
        	
            result.addProperty("EHDP", ProcessoManager.isDP(jdbc));
            result.addProperty("EHLIDER", ProcessoManager.isLeader(jdbc));
            result.add("EMPRESASGRUPODECISORES", ProcessoManager.getEmpresasGrupoDecisoresDoUsuarioLogado(jdbc));
        } catch(Exception e) {
            // On failure, the client gets the error object instead of the flags, and the
            // transaction is marked rollback-only when a context is set.
            result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao buscar informação de líder.", e);
            if (context != null) {
            	context.setRollbackOnly();
            }
        } finally {
            // The response is set in finally, so the client gets either the result or the error
            // object.
            ctx.setJsonResponse(result);
            jdbc.closeSession();
            JapeSession.close(hnd);  
        }
    }
    
	public void getBeneficiosDisponiveis(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
        JsonArray result = new JsonArray();
        JsonObject resultJson = null;
        NativeSql sql = null;
        ResultSet res = null;
        FolhaSqlProvider sqlProvider = null;
        try {
        	hnd = JapeSession.open();
        	EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        	jdbc = dwfFacade.getJdbcWrapper();
        	JdbcWrapperFolha.openSession(jdbc);
        	
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			
			// The provider combines jsonInfo with the base query below into the executed
			// statement. The provider is also passed to the success object.
			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
					.setJsonInfo(jsonInfo)
					.useAsSubSelect()
					.setOracle(jdbc.isOracle())
					.build();
			
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("SELECT BEN.CODBEN, BEN.DESCRICAO, BEN.CODTBE, TIP.DESCRICAO AS TIPDESCR ");
			stringBuilder.append("FROM TFPBEN BEN ");
			stringBuilder.append("JOIN TFPTBE TIP ON BEN.CODTBE = TIP.CODTBE ");
			sqlProvider.setSqlStatement(stringBuilder.toString());
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();
            while(res.next()) {
                resultJson = new JsonObject();
                // Codes are read as strings, so the JSON carries them as quoted values.
                resultJson.addProperty("CODBEN", res.getString("CODBEN"));
                resultJson.addProperty("DESCRICAO", AnalyticUtils.upperCaseFirsts(res.getString("DESCRICAO")));
                resultJson.addProperty("CODTBE", res.getString("CODTBE"));
                resultJson.addProperty("TIPDESCR",  AnalyticUtils.upperCaseFirsts(res.getString("TIPDESCR")));
                result.add(resultJson);
            }
            // The list is built fully before it is wrapped, so a failure partway through returns
            // only the error object.
            resultJson = FolhaReturnObject.createSuccessReturnObject("beneficiosDisponiveis", result, sqlProvider);
        }  catch (Exception e) {
        	resultJson = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar a lista de benefícios.", e);
            if (context != null) {
            	context.setRollbackOnly();
            }
		} finally {
            ctx.setJsonResponse(resultJson);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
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
	    }
	    
	}
	
}
