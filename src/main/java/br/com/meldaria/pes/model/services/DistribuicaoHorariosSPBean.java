/*
 * Serves the schedule distribution screens: it lists eligible employees, an employee's assignments
 * in a period and the available schedules, and it saves, deletes and bulk-distributes assignments,
 * swaps and automatic launch records. Most public methods read the request's JSON body, open a
 * JapeSession and a JDBC session, and in finally set the JSON response and release resources. The
 * read endpoints render each day's hours through getHorarios. Eight endpoints turn failures into
 * an exception return object and request a rollback. getDataUltimoLancamento and
 * finalizarLancamentoAutomatico print and rethrow instead.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.domain.ponto.AlteracaoCargaHoraria;
import br.com.meldaria.pes.model.folha.domain.ponto.HorariosFuncionario;
import br.com.meldaria.pes.model.folha.domain.ponto.LancamentoAutomaticoHorario;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.FolhaTimeUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.ponto.DistribuicaoHorariosHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.ponto.utils.CargaHorariaUtils;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.SessionBean;

/**
 * The context checked in the catch blocks before setRollbackOnly is inherited from BaseSPBean;
 * when it is null the failure is still reported in the JSON response but no rollback is requested.
 */
public class DistribuicaoHorariosSPBean extends BaseSPBean implements SessionBean {

    private static final long    serialVersionUID = 1L;
    /**
     * Formats the DHALTER text in insUpdHorarios error entries as day/month/year.
     * getDataUltimoLancamento, finalizarLancamentoAutomatico and gravarTrocas use their own local
     * formatters instead.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

	 /**
	  * Returns eligible employees under funcionarios, optionally narrowed by company, department
	  * and employee. The SQL provider built from jsonInfo receives the statement and its named
	  * parameters, and it is also handed to the success return object.
	  */
	 public void getFuncionarios( ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		FolhaSqlProvider sqlProvider = null;
		JsonObject funcionarios = new JsonObject();
			
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonArray result = new JsonArray();
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			// A body without CODEMP is rejected here before any query runs, so the CODEMP filter
			// below is reached with the key present.
			if (!(requestBody.has("CODEMP") || requestBody.has("CODEMP"))) {
				throw SKError.registry(TSLevel.ERROR, "PES_E01344", new Exception("Empresa não informada."));				
			}
			
			BigDecimal codEmp = null;
			BigDecimal codDep = null;
			BigDecimal codFunc = null;
			if(requestBody.has("CODEMP"))
			    codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			if(requestBody.has("CODDEP"))
			    codDep = JsonUtils.getBigDecimal(requestBody, "CODDEP");
            if(requestBody.has("CODFUNC"))
                codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");		
					
			// When jsonInfo is absent, Gson's getAsJsonObject yields null, and that null is what
			// the builder receives.
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

			sqlProvider = (new FolhaSqlProvider.FolhaSqlProviderBuilder()).setJsonInfo(jsonInfo).useAsSubSelect().setOracle(jdbc.isOracle()).build();
		    StringBuilder stringBuilder = new StringBuilder();	
		    
		    stringBuilder.append(" SELECT ");
		    stringBuilder.append("  FUN.CODFUNC ");
	        stringBuilder.append("  ,FUN.NOMEFUNC ");
            stringBuilder.append("  ,FUN.DTADM ");
            stringBuilder.append("  ,FUN.CODEMP ");
            stringBuilder.append("  ,EMP.NOMEFANTASIA ");
            stringBuilder.append("  ,FUN.CODDEP ");
            stringBuilder.append("  ,DEP.DESCRDEP ");
            stringBuilder.append("  ,CAR.DESCRCARGO ");
            stringBuilder.append("  ,FUN.SEXO ");
            stringBuilder.append("  ,FUN.SITUACAO ");
            // TEMLANCAUT is 'S' when at least one active TFPPONLAUT row exists for the employee.
            // For example, a count of 2 gives 'S' and a count of 0 gives 'N'. It is turned into a
            // JSON boolean when the rows are read.
            stringBuilder.append("	,(CASE WHEN (SELECT COUNT(*) FROM TFPPONLAUT WHERE CODEMP = FUN.CODEMP AND CODFUNC = FUN.CODFUNC AND ATIVO = 'S') > 0 THEN 'S' ELSE 'N' END) TEMLANCAUT ");
            stringBuilder.append(" FROM TFPFUN FUN ");
            stringBuilder.append("  INNER JOIN TSIEMP EMP ON EMP.CODEMP = FUN.CODEMP ");
            stringBuilder.append("  INNER JOIN TFPDEP DEP ON DEP.CODDEP = FUN.CODDEP ");
            stringBuilder.append("  INNER JOIN TFPCAR CAR ON CAR.CODCARGO = FUN.CODCARGO ");
            // These fixed eligibility filters apply to every call. Each optional filter below is
            // appended only when its value was sent, together with its own named parameter, so the
            // statement text and the parameter set stay in step.
            stringBuilder.append(" WHERE FUN.VINCULO <> 99 AND FUN.SITUACAO = 1 AND FUN.DISPENSAPONTO = 'N' AND FUN.CODSIND IS NOT NULL ");
            
            if(codEmp!=null) {
                stringBuilder.append(" AND FUN.CODEMP = :CODEMP ");
                sqlProvider.setNamedParameter("CODEMP",codEmp);
            }
            if(codDep!=null) {  
                stringBuilder.append(" AND FUN.CODDEP = :CODDEP");
                sqlProvider.setNamedParameter("CODDEP", codDep);
            }
            if(codFunc!=null) {
                stringBuilder.append(" AND FUN.CODFUNC = :CODFUNC");
                sqlProvider.setNamedParameter("CODFUNC",codFunc);
            }           
			
			// The statement is handed over only after every optional filter has been appended, so
			// it matches the named parameters already registered.
			sqlProvider.setSqlStatement(stringBuilder.toString());					   
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();
					
			while(res.next()) {
                JsonObject resultJson = new JsonObject();
                resultJson.addProperty("CODFUNC", res.getString("CODFUNC"));
                resultJson.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
                resultJson.addProperty("CODEMP", res.getString("CODEMP"));
                resultJson.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
                resultJson.addProperty("CODDEP", res.getString("CODDEP"));
                resultJson.addProperty("DESCRDEP", res.getString("DESCRDEP"));
                resultJson.addProperty("DESCRCARGO", res.getString("DESCRCARGO"));
                resultJson.addProperty("SEXO", res.getString("SEXO"));
                resultJson.addProperty("SITUACAO", res.getString("SITUACAO"));
                resultJson.addProperty("DTADM", StringUtils.formatTimestamp(res.getTimestamp("DTADM"),"dd/MM/yyyy"));
                // Any value other than 'S', including null, becomes false.
                resultJson.addProperty("TEMLANCAUT", Boolean.valueOf("S".equals(res.getString("TEMLANCAUT"))));
				result.add(resultJson);
			}
				
			funcionarios =	FolhaReturnObject.createSuccessReturnObject("funcionarios", result, sqlProvider);
		} catch (Exception e) {
			// The exception becomes a JSON error object and is swallowed. The return still runs
			// finally, which sends this object as the response.
			funcionarios = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os funcionários.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			// The response is set before the cleanup calls, so it is already in place if one of
			// them throws.
			ctx.setJsonResponse(funcionarios);
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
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
	  * Returns under horarios each TFPFHO assignment of one employee dated within the requested
	  * period, ordered by DHALTER. Each entry carries a text summary of that day's hours.
	  */
	 public void getHorariosFuncSelecionado( ServiceContext ctx) throws Exception {
			JapeSession.SessionHandle hnd = null;
			JdbcWrapper jdbc = null;
			NativeSql sql = null;
			ResultSet res = null;
			FolhaSqlProvider sqlProvider = null;
			JsonObject horarios=new JsonObject();
				
			try {
				hnd = JapeSession.open();
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfFacade.getJdbcWrapper();
				JdbcWrapperFolha.openSession(jdbc);
				JsonArray result = new JsonArray();
				JsonObject requestBody = ctx.getJsonRequestBody();
										
		        // All four keys are required. The nested checks report the first missing one, in
		        // the order company, employee, start date, end date.
		        if(!requestBody.has("CODEMP") || !requestBody.has("CODFUNC") || !requestBody.has("DATAINICIAL") ||  !requestBody.has("DATAFINAL")) {
		            if(!requestBody.has("CODEMP")) {
		                throw SKError.registry(TSLevel.ERROR, "PES_E01345", new Exception("Empresa não informada."));
		            }
		            if(!requestBody.has("CODFUNC")) {
                        throw SKError.registry(TSLevel.ERROR, "PES_E01346", new Exception("Funcionário não informado."));
                    }
		            if(!requestBody.has("DATAINICIAL")) {
                        throw SKError.registry(TSLevel.ERROR, "PES_E01347", new Exception("Data (DE) do período não informada."));
                    }
                    if(!requestBody.has("DATAFINAL")) {
                        throw SKError.registry(TSLevel.ERROR, "PES_E01348", new Exception("Data (ATÉ) do período não informada."));
                    }		            
		        }
			
			    BigDecimal codEmp = null;
		        BigDecimal codFunc = null;
		        Timestamp dtIni = null;
		        Timestamp dtFim = null;
		        
		        // After the validation above, each has check here is true; the values still pass
		        // through JsonUtils conversion.
		        if(requestBody.has("CODEMP"))
                    codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
		        if(requestBody.has("CODFUNC"))
		            codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
		        if(requestBody.has("DATAINICIAL"))
                    dtIni = JsonUtils.getTimestamp(requestBody, "DATAINICIAL");
		        if(requestBody.has("DATAFINAL"))
                    dtFim = JsonUtils.getTimestamp(requestBody, "DATAFINAL");          
		        
                JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
                sqlProvider = (new FolhaSqlProvider.FolhaSqlProviderBuilder()).setJsonInfo(jsonInfo).useAsSubSelect().setOracle(jdbc.isOracle()).build();
                
                StringBuilder stringBuilder = new StringBuilder();
                
                stringBuilder.append(" SELECT ");
                stringBuilder.append("  FHO.DHALTER ");
                stringBuilder.append("  ,FHO.CODCARGAHOR ");
                stringBuilder.append("  ,(SELECT DESCRCARGAHOR FROM TFPCGH WHERE CODCARGAHOR=FHO.CODCARGAHOR) AS DESCRCARGAHOR ");
                stringBuilder.append("  ,(SELECT ESCALONAR FROM TFPCGH WHERE CODCARGAHOR=FHO.CODCARGAHOR) AS ESCALONAR");
                stringBuilder.append("  ,FHO.DIASEM ");
                stringBuilder.append("  ,FHO.TIPCONTROLE ");
                stringBuilder.append("  ,FHO.CODFUNC ");
                stringBuilder.append("  ,FHO.CODEMP ");
                stringBuilder.append(" FROM TFPFHO FHO ");
                stringBuilder.append(" WHERE FHO.CODEMP = :CODEMP ");           
                stringBuilder.append("  AND FHO.CODFUNC = :CODFUNC ");
                // Both bounds are inclusive, so assignments dated exactly on DATAINICIAL or
                // DATAFINAL are returned.
                stringBuilder.append("  AND FHO.DHALTER >= :DTINI AND FHO.DHALTER <=:DTFIM");  
                
                // Sorting is delegated to the provider by column name rather than written as ORDER
                // BY in the statement text.
                sqlProvider.setOrderCondition("DHALTER");
                sqlProvider.setNamedParameter("CODEMP", codEmp);
                sqlProvider.setNamedParameter("CODFUNC", codFunc);
                sqlProvider.setNamedParameter("DTINI", dtIni);
                sqlProvider.setNamedParameter("DTFIM", dtFim);
                sqlProvider.setSqlStatement(stringBuilder.toString());    
                sql = sqlProvider.getNativeSql(jdbc);
                res = sql.executeQuery();
                    
                while(res.next()) {
                	JsonObject resultJson = new JsonObject();
                    resultJson.addProperty("DHALTER", StringUtils.formatTimestamp(res.getTimestamp("DHALTER"), "dd/MM/yyyy"));
                    resultJson.addProperty("CODCARGAHOR", res.getBigDecimal("CODCARGAHOR"));
                    resultJson.addProperty("DESCRCARGAHOR", res.getString("DESCRCARGAHOR"));
                    resultJson.addProperty("DIASEM", res.getString("DIASEM"));
                    resultJson.addProperty("TIPCONTROLE", res.getString("TIPCONTROLE"));
                    resultJson.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
                    resultJson.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
                    // INSERCAO is false for every row returned by this query.
                    resultJson.addProperty("INSERCAO", Boolean.valueOf(false));   
                    int diaSem = 0;
                    // The day index depends on the schedule. Schedules flagged ESCALONAR = 'S' use
                    // the rotation day from CargaHorariaUtils.getDiaEscala, computed from company,
                    // employee, date and the schedule's detail. Other schedules use the weekday of
                    // DHALTER. getHorarios answers Descanso for an index of 0 without querying.
                    if("S".equals(res.getString("ESCALONAR"))) {
                    	diaSem = CargaHorariaUtils.getDiaEscala(jdbc, codEmp, codFunc, res.getTimestamp("DHALTER"), CargaHorariaUtils.getDetailCargaHor(jdbc, res.getBigDecimal("CODCARGAHOR")));
                    }else {
                    	diaSem = TimeUtils.dayOfWeek(res.getTimestamp("DHALTER"));
                    }
                    // getHorarios runs one extra query for each returned row.
                    resultJson.addProperty("HORARIOS", getHorarios(jdbc, res.getBigDecimal("CODCARGAHOR"), new BigDecimal(diaSem)));
                    result.add(resultJson);
                }
					
					horarios =	FolhaReturnObject.createSuccessReturnObject("horarios", result, sqlProvider);
				}catch(Exception e) {
					horarios = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os horários.", e);
					if (context != null) {
						context.setRollbackOnly();
					}
					return;
				} finally {
					ctx.setJsonResponse(horarios);
					JapeSession.close(hnd);
					JdbcWrapper.closeSession(jdbc);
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
	 * Lists every TFPCGH schedule under cargas, ordered by code, each with its hours for the
	 * weekday of DHALTER. ESCALONAR is returned here but, unlike in getHorariosFuncSelecionado, it
	 * does not change the day index.
	 */
	public void getCargasHorarias( ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		FolhaSqlProvider sqlProvider = null;
		JsonObject horarios=new JsonObject();
					
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonArray result = new JsonArray();
			JsonObject requestBody = ctx.getJsonRequestBody();
			// DHALTER is required because it supplies the weekday used for every row's hours.
			if(!requestBody.has("DHALTER"))
				throw SKError.registry(TSLevel.ERROR, "PES_E01349", new Exception("Campo Início não preenchido."));
			Timestamp data = JsonUtils.getTimestamp(requestBody, "DHALTER");

		        JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
		        sqlProvider = (new FolhaSqlProvider.FolhaSqlProviderBuilder()).setJsonInfo(jsonInfo).useAsSubSelect().setOracle(jdbc.isOracle()).build();
		        
		        StringBuilder stringBuilder = new StringBuilder();
		        
		        stringBuilder.append(" SELECT ");
		        stringBuilder.append("  CGH.CODCARGAHOR ");
		        stringBuilder.append("  ,CGH.DESCRCARGAHOR ");
		        stringBuilder.append("  ,CGH.ESCALONAR ");
		        stringBuilder.append(" FROM TFPCGH CGH ");
		        
		        sqlProvider.setOrderCondition("CODCARGAHOR");
		        sqlProvider.setSqlStatement(stringBuilder.toString());
		        
		        sql = sqlProvider.getNativeSql(jdbc);
		        res = sql.executeQuery();
		            
		        while(res.next()) {
		        	JsonObject resultJson = new JsonObject();
		        	resultJson.addProperty("CODCARGAHOR", res.getBigDecimal("CODCARGAHOR"));
		        	resultJson.addProperty("DESCRCARGAHOR", res.getString("DESCRCARGAHOR"));
		        	resultJson.addProperty("ESCALONAR", res.getString("ESCALONAR"));
		        	// The weekday is taken from the same date on every iteration, so all schedules
		        	// are shown for one and the same day index.
		        	resultJson.addProperty("HORARIOS", getHorarios(jdbc, res.getBigDecimal("CODCARGAHOR"), new BigDecimal(TimeUtils.dayOfWeek(data).intValue())));
		            result.add(resultJson);
		        }
					
					horarios = FolhaReturnObject.createSuccessReturnObject("cargas", result, sqlProvider);
				} catch (Exception e) {
					horarios = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as cargas horárias.", e);
					if (context != null) {
						context.setRollbackOnly();
					}
					return;
				} finally {
					ctx.setJsonResponse(horarios);
					JapeSession.close(hnd);
					JdbcWrapper.closeSession(jdbc);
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
	  * Returns under cargas the code and description of each schedule not listed in the request's
	  * CARGAS array. With no CARGAS, or an empty one, every schedule is returned.
	  */
	 public void getCargasHorariasDH( ServiceContext ctx) throws Exception {
			JapeSession.SessionHandle hnd = null;
			JdbcWrapper jdbc = null;
			NativeSql sql = null;
			ResultSet res = null;
			FolhaSqlProvider sqlProvider = null;
			JsonObject horarios=new JsonObject();
						
			try {
				hnd = JapeSession.open();
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfFacade.getJdbcWrapper();
				JdbcWrapperFolha.openSession(jdbc);
				JsonObject json = null;
				JsonArray result = new JsonArray();
				JsonArray cargas = null;
				String codCargaList = null;
				JsonObject requestBody = ctx.getJsonRequestBody();
					
			    JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			    
			    // When getJsonElement gives null, codCargaList stays null and no exclusion clause
			    // is added.
			    if(JsonUtils.getJsonElement(requestBody, "CARGAS")!=null) {
			    	cargas = JsonUtils.getJsonElement(requestBody, "CARGAS").getAsJsonArray();
			    	if (cargas.size()>0) {
			    		codCargaList = "";
			    		for(int i=0; i< cargas.size();i++) {
        					// Each element must be an object with a numeric CODCARGAHOR; otherwise
        					// getAsBigDecimal throws and the call ends in the JSON error response.
        					// toPlainString writes a value such as 1E+2 as 100, never in exponent
        					// form.
        					json = cargas.get(i).getAsJsonObject();
        					// Only numeric codes go into the IN list
        					codCargaList+= json.get("CODCARGAHOR").getAsBigDecimal().toPlainString();
					 		// The comma is skipped after the last element. For example, codes 1, 5
					 		// and 12 give "1,5,12", with no trailing separator.
					 		if(i<cargas.size()-1) { 
				 				codCargaList+=",";
					 		}
					 	}
        			}
			    }
	
			        sqlProvider = (new FolhaSqlProvider.FolhaSqlProviderBuilder()).setJsonInfo(jsonInfo).useAsSubSelect().setOracle(jdbc.isOracle()).build();
			        StringBuilder stringBuilder = new StringBuilder();
			        
			        stringBuilder.append(" SELECT ");
			        stringBuilder.append("  CODCARGAHOR ");
			        stringBuilder.append("  ,DESCRCARGAHOR ");
			        stringBuilder.append(" FROM TFPCGH ");
			        // The clause is added only when the list was built from at least one element,
			        // so the NOT IN operand is never empty.
			        if(codCargaList!=null)
			        stringBuilder.append("WHERE CODCARGAHOR NOT IN (" + codCargaList + ")");
			        sqlProvider.setOrderCondition("CODCARGAHOR");
			        sqlProvider.setSqlStatement(stringBuilder.toString());
			        
			        sql = sqlProvider.getNativeSql(jdbc);
			        res = sql.executeQuery();
			            
			        while(res.next()) {
			        	JsonObject resultJson = new JsonObject();
			        	resultJson.addProperty("CODCARGAHOR", res.getBigDecimal("CODCARGAHOR"));
			        	resultJson.addProperty("DESCRCARGAHOR", res.getString("DESCRCARGAHOR"));
			            result.add(resultJson);
			        }
						
				horarios = FolhaReturnObject.createSuccessReturnObject("cargas", result, sqlProvider);
				} catch (Exception e) {
					horarios = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as cargas horárias.", e);
					if (context != null) {
						context.setRollbackOnly();
					}
					return;
				} finally {
					ctx.setJsonResponse(horarios);
					JapeSession.close(hnd);
					if (sql != null) {
						NativeSql.releaseResources(sql);
						sql = null;
					}
					if (res != null) {
						res.close();
						res = null;
					}
					JdbcWrapper.closeSession(jdbc);
				}
			}
	 
     /**
      * Deletes one assignment identified by company, employee and DHALTER. A missing key or a
      * missing row ends in a JSON error response and a rollback request; success answers with an
      * empty object.
      */
     public void delDistribuicao(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();

        try {
            JsonObject requestBody = ctx.getJsonRequestBody();

            // The sessions are opened only when all three keys are present. Otherwise the else
            // branch throws for the first missing key, checked in the order company, employee,
            // date, and no session is opened.
            if (requestBody.has("CODEMP") && requestBody.has("CODFUNC") && requestBody.has("DHALTER")) {
                hnd = JapeSession.open();
                EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
                jdbc = entityFacade.getJdbcWrapper();
                JdbcWrapperFolha.openSession(jdbc);

                BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
                BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
                Timestamp dhAlter = JsonUtils.getTimestamp(requestBody, "DHALTER");
                
                HorariosFuncionario fho = HorariosFuncionario.findByPK(jdbc, codEmp, codFunc, dhAlter);
                // A lookup that finds nothing is treated as an error rather than a silent no-op,
                // and the message carries the three key values.
                if (fho == null) {
                    throw SKError.registry(TSLevel.ERROR, "PES_E01350",
                        new Exception(new StringBuilder().append("Registro [CODEMP: ").append(codEmp)
                            .append(" | CODFUNC: ").append(codFunc).append(" | DHALTER: ").append(dhAlter).append("]")
                            .append(" não encontrado.").toString()));
                }
                fho.deleteByPK(jdbc);
               
            } else {
                if (!requestBody.has("CODEMP"))
                    throw SKError.registry(TSLevel.ERROR, "PES_E01353", new Exception("Empresa não informada."));
                if (!requestBody.has("CODFUNC"))
                    throw SKError.registry(TSLevel.ERROR, "PES_E01352", new Exception("Funcionário não informado."));
                if (!requestBody.has("DHALTER"))
                    throw SKError.registry(TSLevel.ERROR, "PES_E01351", new Exception("Data não informada."));
            }
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# Excluir o registro.", e);
            if (context != null)
                context.setRollbackOnly();
            return;
        } finally {
            ctx.setJsonResponse(result);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }

    }
	 
     /**
      * Deletes, in one criteria delete, every assignment of one employee dated from DATAINICIAL to
      * DATAFINAL, both inclusive. The missing-key handling follows delDistribuicao, checked in the
      * order company, employee, start date, end date.
      */
     public void delDistribuicaoPeriodo(ServiceContext ctx) throws Exception {
         JapeSession.SessionHandle hnd = null;
         JdbcWrapper jdbc = null;
         JsonObject result = new JsonObject();

         try {
             JsonObject requestBody = ctx.getJsonRequestBody();

             if (requestBody.has("CODEMP") && requestBody.has("CODFUNC") && requestBody.has("DATAINICIAL") && requestBody.has("DATAFINAL")) {
                 hnd = JapeSession.open();
                 EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
                 jdbc = entityFacade.getJdbcWrapper();
                 JdbcWrapperFolha.openSession(jdbc);

                 BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
                 BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
                 Timestamp datIni = JsonUtils.getTimestamp(requestBody, "DATAINICIAL");
                 Timestamp datFim = JsonUtils.getTimestamp(requestBody, "DATAFINAL");  
                 // The parameter names in this WHERE text must match the map keys below. DATINI
                 // and DATFIM differ from the request keys DATAINICIAL and DATAFINAL.
                 String where = "CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DHALTER >=:DATINI AND DHALTER <=:DATFIM";
                 Map<String,Object> params = new HashMap<>();
                 params.put("CODEMP",codEmp);
                 params.put("CODFUNC",codFunc);
                 params.put("DATINI",datIni);
                 params.put("DATFIM",datFim);
                 
                 HorariosFuncionario.deleteByCriteria(jdbc, where, params);                
             } else {
                 if (!requestBody.has("CODEMP"))
                     throw SKError.registry(TSLevel.ERROR, "PES_E01357", new Exception("Empresa não informada."));
                 if (!requestBody.has("CODFUNC"))
                     throw SKError.registry(TSLevel.ERROR, "PES_E01356", new Exception("Funcionário não informado."));
                 if (!requestBody.has("DATAINICIAL"))
                     throw SKError.registry(TSLevel.ERROR, "PES_E01355", new Exception("Data inicial não informada."));
                 if (!requestBody.has("DATAFINAL"))
                     throw SKError.registry(TSLevel.ERROR, "PES_E01354", new Exception("Data final não informada."));
             }
         } catch (Exception e) {
             result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# Excluir os registro.", e);
             if (context != null)
                 context.setRollbackOnly();
             return;
         } finally {
             ctx.setJsonResponse(result);
             JdbcWrapper.closeSession(jdbc);
             JapeSession.close(hnd);
         }

     }
	 
	 /**
	  * Saves each entry of the HORARIOS array as an assignment stamped with the logged-in user.
	  * Entries missing a key are skipped and listed in the erros array of the success response, so
	  * one bad entry does not stop the rest. An exception instead replaces the whole response with
	  * an error object and requests a rollback.
	  */
	 public void insUpdHorarios( ServiceContext ctx) throws Exception {
			JapeSession.SessionHandle hnd = null;
			JdbcWrapper jdbc = null;
			JsonArray erros = new JsonArray();
			JsonObject result = null;
			
			try {
				JsonObject requestBody = ctx.getJsonRequestBody();
				BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
				JsonArray horarios = requestBody.getAsJsonArray("HORARIOS");
				Iterator<JsonElement> ite = horarios.iterator();
				HorariosFuncionario hf = null;
				hnd = JapeSession.open();
				EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = entityFacade.getJdbcWrapper();
				JdbcWrapperFolha.openSession(jdbc);
								
				while (ite.hasNext()) {
					JsonObject horario = ite.next().getAsJsonObject();
					BigDecimal codEmp = JsonUtils.getBigDecimal(horario, "CODEMP");
					BigDecimal codFunc = JsonUtils.getBigDecimal(horario, "CODFUNC");
					Timestamp dhAlter = JsonUtils.getTimestamp(horario, "DHALTER");
					BigDecimal codCargaHor = JsonUtils.getBigDecimal(horario, "CODCARGAHOR");
					// func is used only to put NOMEFUNC into an error entry.
					JsonObject func = FolhaUtils.getDadosFunc(codEmp, codFunc);
					
					if ((codEmp == null) || (codFunc == null) || (dhAlter == null) || (codCargaHor == null)) {
						JsonObject erro = new JsonObject();
						// MSG names only the first missing field, checked in the order company,
						// employee, date, schedule. For example, an entry lacking both CODFUNC and
						// DHALTER reports Funcionário não informado.
						if(codEmp == null) 
							erro.addProperty("MSG", "Empresa não informada.");
						else if (codFunc == null)
							erro.addProperty("MSG", "Funcionário não informado.");
						else if (dhAlter == null)
							erro.addProperty("MSG", "Data não informada.");
						else if (codCargaHor == null)
							erro.addProperty("MSG", "Carga Horária não informada.");
						
						erro.addProperty("CODEMP", codEmp);
						erro.addProperty("CODFUNC", codFunc);
						erro.addProperty("DHALTER", (dhAlter == null)? null : sdf.format(dhAlter));
						erro.addProperty("CODCARGAHOR", codCargaHor);
						erro.addProperty("NOMEFUNC", JsonUtils.getString(func, "NOMEFUNC"));
						erros.add(erro);
						continue;
					}					
					
					// Each valid entry is written through saveOrUpdate on a new object keyed by
					// company, employee and DHALTER, with the schedule and user set on it.
					hf = new HorariosFuncionario(codEmp, codFunc, dhAlter);					
					hf.setCODCARGAHOR(codCargaHor);
					hf.setCODUSU(codUsu);
					hf.saveOrUpdate(jdbc);
				}
			} catch (Exception e) {
				result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# gravar os horários.", e);
				if (context != null) {
					context.setRollbackOnly();
				}
				e.printStackTrace();
				return;
			} finally {				
				// A null result means the loop completed. The catch assigns result before
				// returning, so this default never hides an error.
				if (result == null)
					result = FolhaReturnObject.createSuccessReturnObject("erros", erros);
				ctx.setJsonResponse(result);
				if(jdbc != null)
					JdbcWrapper.closeSession(jdbc);
				if(hnd != null)
					JapeSession.close(hnd);
			}
		}
	 
	 /**
	  * Distributes the selected schedules over a period.
	  * DistribuicaoHorariosHelper.distribuirHorarios computes the days once, from the first FUNCS
	  * entry. Unless SIMULACAO is true, the result goes with the whole FUNCS list to gravarFHO,
	  * followed by the swaps and, when no end date was sent, an automatic launch record per
	  * employee. A simulation only returns the computed days.
	  */
	 public void insUpdHorariosDistribuidos( ServiceContext ctx) throws Exception {
			JapeSession.SessionHandle hnd = null;
			JdbcWrapper jdbc = null;
			JsonArray horarios = new JsonArray();
			JsonArray erros = new JsonArray();
			JsonObject result = null;
			Timestamp datInicio = null;
			Timestamp datFim = null;
			boolean simulado = false;
			boolean lancamentoAutomatico = false;
			try {
				JsonObject requestBody = ctx.getJsonRequestBody();			
				// Both arrays are required, and HORARIOS is reported first when both are missing.
				if (!requestBody.has("HORARIOS") || !requestBody.has("FUNCS")) {
					if(!requestBody.has("HORARIOS")) 
						throw SKError.registry(TSLevel.ERROR, "PES_E01359", new Exception("Lista de horários não pode ser vazia!"));
					else if(!requestBody.has("FUNCS")) 
		        		throw SKError.registry(TSLevel.ERROR, "PES_E01358", new Exception("Lista de funcionários não pode ser vazia!"));					
				}				
				// DATINI is read without a presence check. The pair check below reports the case
				// where only one of the two dates is null.
				datInicio = JsonUtils.getTimestamp(requestBody, "DATINI");
				// An absent or empty DATFIM switches to automatic launch. The end date is then
				// DATINI passed to TimeUtils.dataAddDay with the FPDIASLANCAUT parameter, and 60
				// is used when that parameter is zero or negative. For example, a parameter of 0
				// becomes 60.
				if (!requestBody.has("DATFIM") || JsonUtils.getString(requestBody, "DATFIM").isEmpty()) {
					lancamentoAutomatico = true;
					Integer diasLancamento = (Integer) FolhaUtils.getParameterByKey("FPDIASLANCAUT");
					if(diasLancamento<=0)
						diasLancamento = 60;
					datFim = TimeUtils.dataAddDay(datInicio, diasLancamento);
				}else {
					datFim = JsonUtils.getTimestamp(requestBody, "DATFIM");
				}
								
				simulado = JsonUtils.getBoolean(requestBody, "SIMULACAO");
				// The message names the empty side: a null start reports Inicial and a null end
				// reports Final.
				if ((datInicio == null && datFim != null) || (datInicio != null && datFim == null)) {
					throw SKError.registry(TSLevel.ERROR, "PES_E01360", new Exception("Data " + ((datInicio == null)? "Inicial" : "Final") + " não pode ser vazia!"));
				}
				hnd = JapeSession.open();
				EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = entityFacade.getJdbcWrapper();
				JdbcWrapperFolha.openSession(jdbc);
				JsonArray selecionados = JsonUtils.getJsonArray(requestBody, "HORARIOS");
				JsonArray funcionarios = JsonUtils.getJsonArray(requestBody, "FUNCS");
				// Only this first entry's company and employee feed distribuirHorarios; the other
				// employees receive the same computed days through gravarFHO.
				JsonObject func = (JsonObject) funcionarios.get(0);
				horarios = DistribuicaoHorariosHelper.distribuirHorarios(jdbc, datInicio, JsonUtils.getBigDecimal(func, "CODEMP"), JsonUtils.getBigDecimal(func, "CODFUNC"), datFim, selecionados);
				// A simulation skips every write, so the finally block answers with HORARIOS
				// instead of erros.
				if (!simulado) {
					erros = DistribuicaoHorariosHelper.gravarFHO(jdbc, funcionarios, horarios, datInicio, datFim,false);
					JsonArray trocas = JsonUtils.getJsonArray(requestBody, "TROCAS");
					// TROCAS is read only outside a simulation, and gravarTrocas applies every
					// swap to every employee in FUNCS.
					gravarTrocas(jdbc, funcionarios, trocas);
					
					//Lançamento Automático
		        	if(lancamentoAutomatico) {
		        		// The automatic launch stores the selected schedules and DATINI, not the
		        		// computed end date.
		        		gravarLancamentoAutomatico(jdbc, funcionarios, selecionados, datInicio);
		        	}				
				}
			} catch (Exception e) {
				if (context != null) {
					context.setRollbackOnly();
				}
				result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# distribuir os horários.", e);
				e.printStackTrace();
				return;
			} finally {
				// An error set in the catch is kept. Otherwise a simulation returns the
				// distributed HORARIOS, and a real run returns the erros array given by gravarFHO.
				if (result == null && simulado) {
					result = FolhaReturnObject.createSuccessReturnObject("HORARIOS", horarios);	
				} else if (result == null) {
					result = FolhaReturnObject.createSuccessReturnObject("erros", erros);
				}
				ctx.setJsonResponse(result);
				if(jdbc != null)
					JdbcWrapper.closeSession(jdbc);
				if(hnd != null)
					JapeSession.close(hnd);
			}
		}
	 
	 /**
	  * Returns under dataMaxima an object whose data field holds, as dd/MM/yyyy, the date the
	  * helper reports for the employee in funcionario; when no date is found the object is empty.
	  * Exceptions are printed and rethrown instead of being turned into an error object.
	  */
	 public void getDataUltimoLancamento(ServiceContext ctx) throws Exception {
		 JapeSession.SessionHandle hnd = null;
		 JdbcWrapper jdbc = null;
		 NativeSql sql = null;
		 ResultSet res = null;
		 JsonObject result = new JsonObject();
		 JsonObject ultimoDia= new JsonObject();
		 // This local formatter shadows the field of the same name.
		 SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		 
		 try {
			 hnd = JapeSession.open();
			 EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			 jdbc = dwfFacade.getJdbcWrapper();
			 JdbcWrapperFolha.openSession(jdbc);
			 
			 JsonObject requestBody = ctx.getJsonRequestBody();

			 JsonObject funcionario = JsonUtils.getJsonObject(requestBody, "funcionario");
			 BigDecimal CODEMP = JsonUtils.getBigDecimal(funcionario, "CODEMP");
			 BigDecimal CODFUNC = JsonUtils.getBigDecimal(funcionario, "CODFUNC");
			
			 Timestamp dataMaxima = DistribuicaoHorariosHelper.getDataUltimoLancamento(CODEMP, CODFUNC);
			 if(dataMaxima!=null) {
				 String data = sdf.format(dataMaxima);
				 ultimoDia.addProperty("data", data);
			 }
			 
			 result = FolhaReturnObject.createSuccessReturnObject("dataMaxima", ultimoDia);
			 
		 }catch (Exception e) {
			 e.printStackTrace();
			 throw e;
		 }finally {
			 JapeSession.close(hnd);
			 jdbc.closeSession();
			 // The response is set after the sessions are closed. When an exception was thrown it
			 // still holds the initial empty object.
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
	  * Ends the active automatic launch of one employee at dataTermino, adjusting assignments
	  * against dataMaxima, and then marks the launch inactive. No JSON response is set, and
	  * failures are printed and rethrown.
	  */
	 public void finalizarLancamentoAutomatico(ServiceContext ctx) throws Exception {
		 JapeSession.SessionHandle hnd = null;
		 JdbcWrapper jdbc = null;
		 NativeSql sql = null;
		 ResultSet res = null;
		 SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		 
		 try {
			 hnd = JapeSession.open();
			 EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			 jdbc = dwfFacade.getJdbcWrapper();
			 JdbcWrapperFolha.openSession(jdbc);
			 
			 JsonObject requestBody = ctx.getJsonRequestBody();

			 JsonObject funcionario = JsonUtils.getJsonObject(requestBody, "funcionario");
			 BigDecimal CODEMP = JsonUtils.getBigDecimal(funcionario, "CODEMP");
			 BigDecimal CODFUNC = JsonUtils.getBigDecimal(funcionario, "CODFUNC");
			 // Both dates arrive as dd/MM/yyyy text. Any other format makes parse throw before
			 // anything is changed.
			 Timestamp dataTermino = new Timestamp(sdf.parse(JsonUtils.getString(requestBody, "dataTermino")).getTime()); 
			 Timestamp dataMaxima = new Timestamp(sdf.parse(JsonUtils.getString(requestBody, "dataMaxima")).getTime()); 
			 
			 // Without an active launch the method fails here, before any assignment is touched.
			 LancamentoAutomaticoHorario lancamento = LancamentoAutomaticoHorario.findAtivoByPk(CODEMP, CODFUNC);
			 if(lancamento==null)
				 throw SKError.registry(TSLevel.ERROR, "PES_E01361", new Exception("Não existe lançamento automático para esse funcionário!"));
			 
			 // There are three cases. An earlier termination deletes assignments after dataTermino
			 // up to and including dataMaxima, and the strict > keeps the termination day itself.
			 // A later termination distributes schedules from dataMaxima to dataTermino. Equal
			 // dates change no assignment.
			 if(dataTermino.before(dataMaxima)) {
				 //apaga lançamentos
				 String where = "CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DHALTER >:DATINI AND DHALTER <=:DATFIM";
                 Map<String,Object> params = new HashMap<>();
                 params.put("CODEMP",CODEMP);
                 params.put("CODFUNC",CODFUNC);
                 params.put("DATINI",dataTermino);
                 params.put("DATFIM",dataMaxima);
                 
                 HorariosFuncionario.deleteByCriteria(jdbc, where, params);
			 } else if(dataTermino.after(dataMaxima)) {
				 //continuar lançamento
				 JsonArray funcionarios = new JsonArray();
				 funcionarios.add(funcionario);
				 // The continuation uses the schedules returned by getCargasArray of the active
				 // launch, for this single employee.
				 JsonArray horarios = DistribuicaoHorariosHelper.distribuirHorarios(jdbc, dataMaxima, CODEMP, CODFUNC, dataTermino, lancamento.getCargasArray());	
				 DistribuicaoHorariosHelper.gravarFHO(jdbc, funcionarios, horarios, dataMaxima, dataTermino,false);
			 }
			 
			 // The launch is deactivated in all three cases, including when the dates are equal.
			 lancamento.setAtivo("N");
			 lancamento.saveOrUpdate();
			 
		 }catch (Exception e) {
			e.printStackTrace();
			throw e;
		 }finally {
			 JapeSession.close(hnd);
			 jdbc.closeSession();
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
	 * For each employee, deactivates any active automatic launch, then saves a new active one
	 * holding the selected schedules and the start date. The new sequence is one above the
	 * employee's highest: for example, a maximum of 3 gives 4.
	 */
	private void gravarLancamentoAutomatico(JdbcWrapper jdbc, JsonArray funcionarios, JsonArray cargas, Timestamp datInicio) throws Exception {
		Iterator<JsonElement> ite = funcionarios.iterator();
		while(ite.hasNext()) {
			JsonObject func = ite.next().getAsJsonObject();
			BigDecimal codEmp = JsonUtils.getBigDecimal(func, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(func, "CODFUNC");
			
			LancamentoAutomaticoHorario lancamentoAtivo = LancamentoAutomaticoHorario.findAtivoByPk(codEmp, codFunc);
            if(lancamentoAtivo!=null) {
            	lancamentoAtivo.setAtivo("N");
            	lancamentoAtivo.saveOrUpdate();
            }
			
            BigDecimal sequencia = LancamentoAutomaticoHorario.getMaxSequencia(codEmp, codFunc);
            sequencia = sequencia.add(BigDecimal.ONE);
			
			LancamentoAutomaticoHorario lancamento = new LancamentoAutomaticoHorario(codEmp, codFunc, sequencia, cargas, datInicio, "S");
			lancamento.saveOrUpdate();
		}
	}
	 
	
	/**
	 * Records each swap as two AlteracaoCargaHoraria entries per employee. The first runs from
	 * day1 to day2 with horario2's schedule; the second runs from day2 to day1 with horario1's
	 * schedule. Every employee gets every swap, so 2 employees and 3 swaps save 12 entries. The
	 * constants 3 and 1, the note, the user and the current time are set on each entry.
	 */
	private void gravarTrocas(JdbcWrapper jdbc, JsonArray funcionarios, JsonArray trocas) throws Exception {
		Iterator<JsonElement> ite = funcionarios.iterator();
		String observacao = "Troca realizada na distribuição de horários";
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
		try {
			while(ite.hasNext()) {
				JsonObject func = ite.next().getAsJsonObject();
				BigDecimal codEmp = JsonUtils.getBigDecimal(func, "CODEMP");
				BigDecimal codFunc = JsonUtils.getBigDecimal(func, "CODFUNC");
				
				Iterator<JsonElement> iteTroca = trocas.iterator();
				while(iteTroca.hasNext()) {
					//Substitui os dias das cargas horárias trocadas
					JsonObject troca = iteTroca.next().getAsJsonObject();
					JsonObject dia1 = JsonUtils.getJsonObject(troca, "dia1");
					JsonObject horario1 = JsonUtils.getJsonObject(dia1, "horario");
					JsonObject dia2 = JsonUtils.getJsonObject(troca, "dia2");
					JsonObject horario2 = JsonUtils.getJsonObject(dia2, "horario");
					
					BigDecimal codCargaHoraria = JsonUtils.getBigDecimal(horario2, "CODCARGAHOR");
					// Day labels are parsed as dd/MM/yyyy. Other text makes parse throw, which is
					// printed and rethrown to insUpdHorariosDistribuidos.
					Timestamp dtIni = new Timestamp(sdf.parse(JsonUtils.getString(dia1, "label")).getTime());
					Timestamp dtFim = new Timestamp(sdf.parse(JsonUtils.getString(dia2, "label")).getTime());
					
					AlteracaoCargaHoraria ac = new AlteracaoCargaHoraria(codEmp, codFunc, dtIni, dtFim, BigDecimal.valueOf(3), codCargaHoraria, observacao, codUsu, TimeUtils.getNow(), BigDecimal.valueOf(1));
					ac.saveOrUpdate(jdbc);
					
					// The second entry swaps the dates and takes horario1's schedule, which
					// completes the exchange.
					codCargaHoraria = JsonUtils.getBigDecimal(horario1, "CODCARGAHOR");
					dtIni = new Timestamp(sdf.parse(JsonUtils.getString(dia2, "label")).getTime());
					dtFim = new Timestamp(sdf.parse(JsonUtils.getString(dia1, "label")).getTime());
					ac = new AlteracaoCargaHoraria(codEmp, codFunc, dtIni, dtFim, BigDecimal.valueOf(3), codCargaHoraria, observacao, codUsu, TimeUtils.getNow(), BigDecimal.valueOf(1));
					ac.saveOrUpdate(jdbc);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	 
	 /**
	  * Builds a text summary of a schedule's hours on one day index. Each TFPHOR row that is not a
	  * rest row and has both ENTRADA and SAIDA adds "(entrada, saida)" formatted by
	  * FolhaTimeUtils, with no separator between rows, so two rows give "(a, b)(c, d)". Returns
	  * Descanso when the index is 0 or when no row contributed.
	  */
	 private String getHorarios(JdbcWrapper jdbc, BigDecimal codCargaHor, BigDecimal diaSem) throws Exception{
		 String result = "Descanso";	
		 String query = "SELECT ENTRADA, SAIDA, DESCANSOSEM FROM TFPHOR WHERE CODCARGAHOR=:CODCARGAHOR AND DIASEM=:DIASEM";		 
		 NativeSql sql = null;
		 ResultSet rs = null;
		 
		 try {	
			 // A day index of 0 returns before any statement is created, so finally has nothing to
			 // release.
			 if(BigDecimal.ZERO.equals(diaSem)) 
				 return result;
			 
			 String horarios = "";
			 sql = new NativeSql(jdbc);
			 sql.appendSql(query);
			 sql.setNamedParameter("CODCARGAHOR", codCargaHor);
			 sql.setNamedParameter("DIASEM", diaSem);
			 rs = sql.executeQuery();
			 while(rs.next()) {
				 if("S".equals(rs.getString("DESCANSOSEM")))
					 continue;
				 String entrada = rs.getString("ENTRADA");
				 String saida = rs.getString("SAIDA");
				 if(entrada!=null && saida!=null) {
					 // ENTRADA and SAIDA are read as text and converted with Integer.valueOf, so a
					 // non-numeric value throws NumberFormatException, which propagates to the
					 // calling endpoint.
					 horarios += "("+FolhaTimeUtils.formatarStringParaHoras(Integer.valueOf(entrada))+", "+FolhaTimeUtils.formatarStringParaHoras(Integer.valueOf(saida))+")";
				 }
			 }
			 if(!"".equals(horarios))
				 result = horarios;
			 
		 }catch (Exception e) {throw e;} finally {
			 // Closing the ResultSet is wrapped so that a failure there is only printed and the
			 // statement is still released.
			 try {
					if (rs != null) {
						rs.close();
						rs = null;
					}
				} catch (Exception e2) {
					rs = null;
					e2.printStackTrace();
				}
			 if (sql != null) {
 					NativeSql.releaseResources(sql);
 					sql = null;
				}
		 }
		 return result;
	 }
}
