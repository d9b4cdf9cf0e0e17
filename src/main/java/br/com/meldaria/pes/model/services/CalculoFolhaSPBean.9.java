package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.FeriadoUtilFolha;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.helpers.FeriasMaisHelper;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Service bean for the holiday (férias) payroll screens. Every public method reads its input from
 * the JSON request body and always writes a JSON response in its finally block, so on failure the
 * caller gets the exception object built by FolhaReturnObject instead of the normal fields.
 */
public class CalculoFolhaSPBean extends BaseSPBean implements SessionBean {

    /**
     * Returns an open ResultSet that the caller must close; the NativeSql behind it is not
     * released here. codigoEmpresas must hold at least one entry, because the first placeholder is
     * always appended. Each entry is trimmed and parsed as BigDecimal, so a blank or non-numeric
     * code throws NumberFormatException.
     */
    private ResultSet getFuncionariosSugeridosAutomatico(JdbcWrapper jdbc, String[] codigoEmpresas, String[] codigoDepartamentos) throws Exception {
        NativeSql sql = null;
        NativeSql sqlParam = null;
        ResultSet rs = null;

        String[] stVals = null;
        int vals = 0;

        try {
            sqlParam = new NativeSql(jdbc);

            // Employment types (VINCULO) listed in this parameter are left out of the suggestion
            sqlParam.appendSql("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'FPSEMFERIAS'");

            rs = sqlParam.executeQuery();
            // An empty TEXTO leaves stVals null, so no VINCULO filter is added. Entries are not
            // trimmed, so "1, 2" fails to parse at the second value.
            if (rs.next() && !rs.getString("TEXTO").equals("")) {
                stVals = rs.getString("TEXTO").split(",");
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (sqlParam != null) {
                NativeSql.releaseResources(sqlParam);
                sqlParam = null;
            }
        }

        // The first ResultSet and NativeSql are closed before this query starts, so the rs
        // variable can be reused for the result that is returned.
        try {
            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT DISTINCT \n");
            sql.appendSql("FUN.CODFUNC,\n");
            sql.appendSql("EMP.NOMEFANTASIA,\n");
            sql.appendSql("FUN.CODEMP,\n");
            sql.appendSql("FUN.NOMEFUNC,\n");
            sql.appendSql("FUN.MATRICULA,\n");
            sql.appendSql("CAR.DESCRCARGO,\n");
            sql.appendSql("DEP.DESCRDEP,\n");
            sql.appendSql("FER.DTPREVISTA,\n");
            sql.appendSql("FER.DTINIAQUI,\n");
            sql.appendSql("FER.DTFINAQUI\n");
            sql.appendSql("FROM TFPFUN FUN\n");
            sql.appendSql("INNER JOIN TSIEMP EMP ON FUN.CODEMP = EMP.CODEMP\n");
            sql.appendSql("INNER JOIN TFPCAR CAR ON FUN.CODCARGO = CAR.CODCARGO\n");
            sql.appendSql("INNER JOIN TFPDEP DEP ON FUN.CODDEP = DEP.CODDEP\n");
            sql.appendSql("LEFT JOIN TFPFER FER ON (FER.CODEMP = FUN.CODEMP AND FER.CODFUNC = FUN.CODFUNC)\n");
            // Requiring DTPREVISTA makes the LEFT JOIN on TFPFER behave as an inner join. Only
            // staff with a planned holiday date are listed. One named parameter is generated per
            // company, e.g. two codes give "IN (:CODEMPSUG0, :CODEMPSUG1)".
            sql.appendSql("WHERE FER.DTPREVISTA IS NOT NULL AND FUN.CODEMP IN (:CODEMPSUG0");
            sql.setNamedParameter("CODEMPSUG0", new BigDecimal(codigoEmpresas[0].trim()));
            for (int i = 1; i < codigoEmpresas.length; i++) {
                sql.appendSql(", :CODEMPSUG" + i);
                sql.setNamedParameter("CODEMPSUG" + i, new BigDecimal(codigoEmpresas[i].trim()));
            }
            sql.appendSql(")\n AND FUN.SITUACAO = 1 ");

            // A null array skips the department filter. An empty non-null array still reads index
            // 0 and throws.
            if (codigoDepartamentos != null) {
                sql.appendSql(" AND FUN.CODDEP IN (:CODDEPSUG0");
                sql.setNamedParameter("CODDEPSUG0", new BigDecimal(codigoDepartamentos[0].trim()));
                for (int i = 1; i < codigoDepartamentos.length; i++) {
                    sql.appendSql(", :CODDEPSUG" + i);
                    sql.setNamedParameter("CODDEPSUG" + i, new BigDecimal(codigoDepartamentos[i].trim()));
                }
                sql.appendSql(")\n");
            }

            // Only periods whose ATUALFERGOZ is 'N' and that have no departure date (DTSAIDA) yet
            // are offered.
            sql.appendSql(" AND FER.ATUALFERGOZ = 'N' AND FER.DTSAIDA IS NULL");

            if (stVals != null && stVals.length > 0) {
                sql.appendSql(" AND FUN.VINCULO NOT IN (");
                for (vals = 0; vals < stVals.length; vals++) {
                    if (vals > 0) {
                        sql.appendSql(", ");
                    }
                    sql.appendSql(":PARAM" + vals);
                    sql.setNamedParameter("PARAM" + vals, new BigDecimal(stVals[vals]));
                }
                sql.appendSql(")");
            }

            rs = sql.executeQuery();
            return rs;
        } catch (Exception e) {
        	throw e;
        }
    }
    
    /**
     * The cast to int limits the result to blobs under 2 GB. JDBC Blob positions start at 1, not
     * 0.
     */
    private static byte[] getBlobAsByte(Blob blob) throws SQLException{
        if (blob != null) {
            return blob.getBytes(1, (int) blob.length());
        }
        return null;
    }
    
    
    public void ejbActivate() throws EJBException, RemoteException {}
    
    public void ejbPassivate() throws EJBException, RemoteException {}
    
    public void ejbRemove() throws EJBException, RemoteException {}
    
    public void setSessionContext(SessionContext sessionContext) throws EJBException, RemoteException {}
    
    /**
     * Builds a PNG data URI, or an empty string when there is no blob. The image bytes are not
     * checked to be PNG.
     */
    private static String GetImage(Blob image) throws SQLException {
        String result = "";
       
	        byte[] imagem = getBlobAsByte(image);
	        if (imagem != null) {
	        result = "data:image/png;base64,".concat(Base64Impl.encode(imagem));
	        }else {
	        	result = "";
	        }
        
        return result;
        
    }
    
    /**
     * Loads the oldest open acquisition period for one employee: the smallest DTFINAQUI among rows
     * without DTSAIDA and not marked PERQUITADO. When no row matches, every field is sent as JSON
     * null and temRequisicao is false, so the client gets the same keys either way.
     */
    public void sugereInfoFer(ServiceContext ctx) throws Exception {
    	 JapeSession.SessionHandle hnd = null;
         JdbcWrapper jdbc = null;
         NativeSql sql  = null;
         ResultSet rs = null;
         
         JsonObject resultJson = new JsonObject();
         try {
         	
         	hnd = JapeSession.open();
             EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
             jdbc = dwfFacade.getJdbcWrapper();
             jdbc.openSession();
             
             JsonObject requestBody = ctx.getJsonRequestBody();
             // codEmp and codFunc are required. A missing key makes getAsJsonPrimitive return null
             // and throws, which leads to the error response.
             BigDecimal codEmp = requestBody.getAsJsonPrimitive("codEmp").getAsBigDecimal();
             BigDecimal codFunc = requestBody.getAsJsonPrimitive("codFunc").getAsBigDecimal();

             sql = new NativeSql(jdbc);
             sql.appendSql("SELECT FER.SEQUENCIA, FER.DTINIAQUI, FER.DTFINAQUI, FER.DTPREVISTA, FER.FALTPER, FER.ABONOPEC, FER.NUMDIASFER, FER.ABONOINICIO, FER.ADIANTA13SAL, FUN.ADERIMP927 ");
             sql.appendSql("FROM TFPFER FER ");
             sql.appendSql("INNER JOIN TFPFUN FUN ON FUN.CODEMP = FER.CODEMP AND FUN.CODFUNC = FER.CODFUNC ");
             sql.appendSql("WHERE nullValue(PERQUITADO, 'N') <> 'S' AND FER.CODEMP = :CODEMP AND FER.CODFUNC = :CODFUNC AND ");
             sql.appendSql("FER.DTFINAQUI = (SELECT MIN(DTFINAQUI) FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTSAIDA IS NULL) ");
             sql.appendSql("AND FER.DTSAIDA IS NULL ");
             sql.appendSql("ORDER BY FER.SEQUENCIA");
             
             sql.setNamedParameter("CODEMP", codEmp);
             sql.setNamedParameter("CODFUNC", codFunc);
             
             rs = sql.executeQuery();
             
             
             // Only the first row, the lowest SEQUENCIA, is used if several rows share the same
             // minimum DTFINAQUI.
             if (rs.next()) {
                 Timestamp dtInicio = rs.getTimestamp("DTINIAQUI");
                 Timestamp dtFim = rs.getTimestamp("DTFINAQUI");
                 Integer sequencia = rs.getInt("SEQUENCIA");
                 FeriasMaisHelper helper = new FeriasMaisHelper(jdbc);                
                 // Recounts absences for the period through the helper before they are reported.
                 // This runs on the same jdbc session as the query.
                 Integer faltas = helper.atualizaFaltas(codEmp, codFunc, dtInicio, dtFim, sequencia);
         		 
                 Timestamp datapgto = rs.getTimestamp("DTPREVISTA");
                 if(datapgto == null) {
                     resultJson.add("dtpgto", null); 
                 } else {
                     // The suggested payment date is two working days before the planned start
                     // (DTPREVISTA), using the holidays of this company and employee. This is the
                     // same rule that validaDataPgtoFer enforces.
                     datapgto = FeriadoUtilFolha.subtraiDiasUteis(datapgto, 2, codEmp, codFunc, true);
                     resultJson.addProperty("dtpgto", new SimpleDateFormat("dd/MM/yyyy").format(datapgto));                  
                 }
                 
                 // Reads DTPREVISTA again, so dtsaida is the unshifted planned start, while dtpgto
                 // is the shifted date. temRequisicao is true only when a planned start exists.
                 Timestamp datasaida = rs.getTimestamp("DTPREVISTA");
                 if(datasaida != null) {
                     resultJson.addProperty("dtsaida", new SimpleDateFormat("dd/MM/yyyy").format(datasaida)); 
                     resultJson.addProperty("temRequisicao", true); 
                 } else {
                     resultJson.addProperty("temRequisicao", false); 
                 }
                 
                 resultJson.addProperty("faltas", faltas); 
                 // getInt turns a SQL NULL into 0, so a missing allowance or day count is sent as
                 // 0, not null.
                 resultJson.addProperty("abono", rs.getInt("ABONOPEC")); 
                 resultJson.addProperty("numdias", rs.getInt("NUMDIASFER")); 
                 
                 resultJson.addProperty("abonoini", rs.getString("ABONOINICIO")); 
                 resultJson.addProperty("adianta13", rs.getString("ADIANTA13SAL"));
                 resultJson.addProperty("aderimp927", rs.getString("ADERIMP927"));
                 resultJson.addProperty("sequencia", sequencia);
             } else {
                 resultJson.add("dtpgto", null); 
                 resultJson.add("dtsaida", null); 
                 resultJson.add("faltas", null); 
                 resultJson.add("abono", null); 
                 resultJson.add("adianta13", null); 
                 resultJson.add("numdias", null); 
                 resultJson.add("abonoini", null);   
                 resultJson.add("aderimp927", null);
                 resultJson.addProperty("temRequisicao", false); 
                 resultJson.add("sequencia", null);    
             } 
         } catch (Exception e) {
        	resultJson = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar confirmação de cálculo de férias individual.", e);            
            if (context != null) {
                context.setRollbackOnly();
            }
            // The return is overridden by finally, which still sends the error object and frees
            // resources.
            return;
         } finally {
         	ctx.setJsonResponse(resultJson);
         	 if (rs != null) {
                 rs.close();
                 rs = null;
             }
             if (sql != null) {
                 NativeSql.releaseResources(sql);
                 sql = null;
             }
             JdbcWrapper.closeSession(jdbc);
             JapeSession.close(hnd);
         }
        
    }
    
    /**
     * Answers temFerias=true when the requested range overlaps any recorded holiday. The requested
     * range runs from dtIniFerias over diasFer days inclusive, e.g. a start on the 10th with 30
     * days ends on the 39th day counted, start + 29. When the date or the day count is missing,
     * temFerias is false.
     */
    public void verificaInicioFerias(ServiceContext ctx) throws Exception {
        JsonObject resultJson = new JsonObject();
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
            Timestamp dtIniFerias = JsonUtils.getTimestamp(requestBody, "dtIniFerias");
            BigDecimal diasFer = JsonUtils.getBigDecimal(requestBody, "diasFer");
            
            if(dtIniFerias != null && diasFer != null){

            	Timestamp dtFimFerias = TimeUtils.dataAddDay(dtIniFerias, diasFer.subtract(BigDecimal.ONE).intValue());
	            sql = new NativeSql(jdbc);
	            sql.appendSql("SELECT 1 FROM TFPFER  ");
	            sql.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC ");
	
	            // The four OR branches cover every overlap case: the new start inside an existing
	            // period, the new end inside it, the existing start inside the new range, and the
	            // existing end inside the new range. Oracle adds days with date arithmetic; other
	            // databases use DATEADD. Rows with a null DTSAIDA never match.
	            if (jdbc.isOracle()) {
	                sql.appendSql("AND (:DTINIFERIAS >= DTSAIDA AND :DTINIFERIAS <= DTSAIDA + NUMDIASFER - 1 ");
	                sql.appendSql("OR :DTFIMFERIAS >= DTSAIDA AND :DTFIMFERIAS <= DTSAIDA + NUMDIASFER - 1 ");
	                sql.appendSql("OR DTSAIDA >= :DTINIFERIAS AND DTSAIDA <= :DTFIMFERIAS ");
	                sql.appendSql("OR DTSAIDA + NUMDIASFER - 1 >= :DTINIFERIAS AND DTSAIDA + NUMDIASFER - 1 <= :DTFIMFERIAS)");
	            } else {
	                sql.appendSql("AND (:DTINIFERIAS >= DTSAIDA AND :DTINIFERIAS <= DATEADD(DD, NUMDIASFER - 1, DTSAIDA) ");
	                sql.appendSql("OR :DTFIMFERIAS >= DTSAIDA AND :DTFIMFERIAS <= DATEADD(DD, NUMDIASFER - 1, DTSAIDA) ");
	                sql.appendSql("OR DTSAIDA >= :DTINIFERIAS AND DTSAIDA <= :DTFIMFERIAS ");
	                sql.appendSql("OR DATEADD(DD, NUMDIASFER - 1, DTSAIDA) >= :DTINIFERIAS AND DATEADD(DD, NUMDIASFER - 1, DTSAIDA) <= :DTFIMFERIAS)");
	            }
	
	            sql.setNamedParameter("CODEMP", codEmp);
	            sql.setNamedParameter("CODFUNC", codFunc);
	            sql.setNamedParameter("DTINIFERIAS", dtIniFerias);
	            sql.setNamedParameter("DTFIMFERIAS", dtFimFerias);
	            
	            res = sql.executeQuery();
	            
	            if(res.next()) {
	            	resultJson.addProperty("temFerias", true);
	            } else {
	            	resultJson.addProperty("temFerias", false);
	            }
	
            } else {
	         	resultJson.addProperty("temFerias", false);
	        }

        } catch (Exception e) {
        	resultJson = FolhaReturnObject.createExceptionReturnObject("Não foi possível verificar as férias do funcionário.", e);            
            if (context != null) {
                context.setRollbackOnly();
            }
            return;
         } finally {
        	 ctx.setJsonResponse(resultJson);
        	 if (res != null) {
                 res.close();
                 res = null;
             }
             if (sql != null) {
                 NativeSql.releaseResources(sql);
                 sql = null;
             }
             JdbcWrapper.closeSession(jdbc);
             JapeSession.close(hnd);
         }
        
    }

    /**
     * Reports "S" if at least one of the listed (codEmp, codfunc) pairs has ADERIMP927 = 'S',
     * otherwise "N". Note the lowercase key "codfunc" inside each array item. An empty or missing
     * FUNCS array makes the SQL end in "AND (  )", or throws, and the request gets the error
     * response.
     */
    public void verificaADERIMP927(ServiceContext ctx) throws Exception {
        JsonObject resultJson = new JsonObject();
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonArray FUNCS = requestBody.getAsJsonArray("FUNCS");
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT 1 FROM TFPFUN WHERE ADERIMP927 = 'S' AND ( ");
            for (int i = 0; i < FUNCS.size(); i++) {
            	String or = "";
            	if(i!=0){
					or = " OR ";
				}
            	
				JsonObject funcionario = FUNCS.get(i).getAsJsonObject();
				BigDecimal codEmp = JsonUtils.getBigDecimal(funcionario, "codEmp");
				BigDecimal codFunc = JsonUtils.getBigDecimal(funcionario, "codfunc");
				
				sql.appendSql(or);
				// Parameters are numbered by array index, so every pair binds separately inside
				// one OR chain.
				sql.appendSql(" (CODEMP = :CODEMP" + i);
				sql.appendSql(" AND CODFUNC = :CODFUNC" + i);
				sql.appendSql(") ");
				sql.setNamedParameter("CODEMP" + i, codEmp);
				sql.setNamedParameter("CODFUNC" + i, codFunc);
			}
            sql.appendSql(" )");

            res = sql.executeQuery();
            
            if(res.next()) {
            	resultJson.addProperty("ADERIMP927","S");
            } else {
            	resultJson.addProperty("ADERIMP927","N");
            }

        } catch (Exception e) {
        	resultJson = FolhaReturnObject.createExceptionReturnObject("Não foi possível verificar a configuração ADERIMP927 dos funcionários selecionados.", e);            
            if (context != null) {
                context.setRollbackOnly();
            }
            return;
         } finally {
        	 ctx.setJsonResponse(resultJson);
        	 if (res != null) {
                 res.close();
                 res = null;
             }
             if (sql != null) {
                 NativeSql.releaseResources(sql);
                 sql = null;
             }
             JdbcWrapper.closeSession(jdbc);
             JapeSession.close(hnd);
         }
        
    }
    
    /**
     * A payment date is valid only when it is on or before the day two working days before
     * iniFerias. If it is later, the earliest acceptable date, diaCerto, is returned as the
     * suggestion. This method uses no database session, so the finally block only writes the
     * response.
     */
    public void validaDataPgtoFer(ServiceContext ctx) throws Exception {
        JsonObject resultJson = new JsonObject();
       	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        
        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
            Timestamp iniFerias = JsonUtils.getTimestamp(requestBody, "iniFerias");
            Timestamp newDataPagto = JsonUtils.getTimestamp(requestBody, "newDataPagto");

        	// Missing iniFerias or newDataPagto ends in an exception, which is turned into the
        	// error response.
        	Timestamp diaCerto = FeriadoUtilFolha.subtraiDiasUteis(iniFerias, 2, codEmp, codFunc, true);
        	if(diaCerto.before(newDataPagto)) {
        		resultJson.addProperty("valido", false);
        		resultJson.addProperty("dataSugerida", sdf.format(diaCerto));
        	} else {
        		resultJson.addProperty("valido", true);
        	}
        } catch (Exception e) {
        	resultJson = FolhaReturnObject.createExceptionReturnObject("Não foi possível verificar se o dia de pagamento está de acordo com os dois dias úteis antes da saída de férias.", e);            
            if (context != null) {
                context.setRollbackOnly();
            }
            return;
         } finally {
        	 ctx.setJsonResponse(resultJson);       	 
         }
        
    }
    
}
