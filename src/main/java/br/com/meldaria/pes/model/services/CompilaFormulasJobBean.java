/*
 * Prepares the payroll formula tables and then hands back a fixed schedule string.
 * getScheduleConfig does all the work, in strict order. It makes sure the crypto table exists,
 * then makes sure package row 0 exists in TFPPKGFORM. It then copies the TFPFOR formulas with
 * MELDARIA 'N' into TFPNEWFORM, unless a row with the encrypted 'N' marker is already there. Next
 * it restores dummy formulas from TFPREQFOR and refreshes the formula manager. Each step after the
 * first runs on its own thread and is joined before the next begins, so the steps never overlap.
 * onSchedule does nothing.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.CipheredFolhaFormula;
import br.com.meldaria.pes.model.folha.FolhaEncrypter;
import br.com.meldaria.pes.model.folha.PayrollFormulaManager;
import br.com.meldaria.pes.model.folha.requestmanagement.PayrollRequestManager;
import br.com.meldaria.pes.model.helpers.EventosHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.Base64Impl;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Of the container callbacks, only setSessionContext does anything, which is to store the context.
 * The helper thread in validateGroup is built when each instance is constructed.
 */
public class CompilaFormulasJobBean implements SessionBean {

    private static final long serialVersionUID = 1608891606293540456L;

    /* (non-Javadoc)
     * @see javax.ejb.SessionBean#ejbActivate()
     */
    @Override
    public void ejbActivate() throws EJBException, RemoteException {
    }

    /* (non-Javadoc)
     * @see javax.ejb.SessionBean#ejbPassivate()
     */
    @Override
    public void ejbPassivate() throws EJBException, RemoteException {
    }

    /* (non-Javadoc)
     * @see javax.ejb.SessionBean#ejbRemove()
     */
    @Override
    public void ejbRemove() throws EJBException, RemoteException {
    }
    
    /**
     * Steps that fail inside their threads only print the stack trace, so later steps still run.
     * Only an interrupted join, or an exception thrown while setting up a thread, reaches the
     * caller. The whole sequence repeats on every call.
     */
    public String getScheduleConfig() throws Exception {
    	{
	        JdbcWrapper jdbcEve = null;
	        try {
	        	// A failure to check or create the crypto table is only logged. The later steps
	        	// run anyway.
	        	jdbcEve = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	        	jdbcEve.openSession();
	            if (!EventosHelper.existeCripto(jdbcEve)) {
	            	EventosHelper.criarTabelaOriginalCripto(jdbcEve);
	            }
	        } catch (Exception e) {
	            System.err.println("Erro ao criar tabela original de eventos.");
	            e.printStackTrace();
	        } finally {
	            JdbcWrapper.closeSession(jdbcEve);
	        }
    	}
    	
        // validateGroup is a field built once per bean instance, and a Thread can be started only
        // once, so each call runs it inside a new Thread.
        Thread validateRun = new Thread(this.validateGroup);
        validateRun.start();
        validateRun.join();

        {
        	// Copies formulas into TFPNEWFORM. This runs after validateGroup so that package 0,
        	// which each copied row uses, already exists.
        	Thread formulaCreator = new Thread(new Runnable(){
				public void run() {
					JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
					NativeSql sql = null;
					NativeSql dropSql = null;
					ResultSet rs = null;
					ResultSet rsDropSql = null;
					
					try {
						JdbcWrapperFolha.openSession(jdbc);
						sql = new NativeSql(jdbc);
						dropSql = new NativeSql(jdbc);
						
						// One TFPNEWFORM row whose SAL equals the Base64 form of the encrypted "N"
						// is enough to skip the whole copy.
						sql.appendSql("SELECT * FROM TFPNEWFORM WHERE SAL = :SAL");
						sql.setNamedParameter("SAL", Base64Impl.encode(FolhaEncrypter.encrypt("N")));					
						
						rs = sql.executeQuery();
								
						if (!rs.next()) {
							// The first result set is closed here because rs is about to be
							// reassigned to the second query.
							rs.close();
							rs = null;
							
							sql.resetSqlBuf();

							sql.appendSql("SELECT * FROM TFPFOR WHERE MELDARIA = 'N' ORDER BY CODFORM");

							rs = sql.executeQuery();
							
							// 500 is only the starting capacity. The list grows if TFPFOR holds
							// more rows.
							ArrayList<CipheredFolhaFormula> formulas = new ArrayList<CipheredFolhaFormula>(500);
							CipheredFolhaFormula cff = null;
							
							System.out.println("Iniciando adição de fórmulas...");
							
							while(rs.next()){
								cff = new CipheredFolhaFormula();
								// CODFORM becomes the pseudo code, and the insert below writes it
								// to both CODFORM and PSEUDOCODFORM. For example, a TFPFOR row
								// with CODFORM 12 becomes a TFPNEWFORM row with CODFORM 12 and
								// PSEUDOCODFORM 12.
								cff.setPseudoCodForm(rs.getLong("CODFORM"));														
								
								cff.setDescrForm(rs.getString("DESCRFORM"));
								
								cff.setFormula(rs.getString("FORMULA"));
								cff.setIndice(rs.getString("CODFORMIND"));
								cff.setMeldaria(rs.getString("MELDARIA"));
								cff.setPkg(0L);
								
								formulas.add(cff);
								
								System.out.println("Fórmula: " + rs.getString("DESCRFORM") + " Adicionada");								
							}
							
							sql.resetSqlBuf();
							sql.appendSql("INSERT INTO TFPNEWFORM(CODFORM, PSEUDOCODFORM, DESCRFORM, FORMULA, INDICE, PKG, SAL, CODUSU)");
							// PSEUDOCODFORM is bound once and used for two columns. FORMULA and
							// INDICE pass through converttoimage, and CODUSU is always 0.
							sql.appendSql(" VALUES (:PSEUDOCODFORM,:PSEUDOCODFORM,:DESCRFORM,converttoimage(:FORMULA),converttoimage(:INDICE),:PKG, :SAL, 0)");
														
							// The same statement is reused for each formula with its parameters
							// rebound. A failed insert is logged and the loop moves on to the next
							// formula.
							for(CipheredFolhaFormula ffc : formulas){									
								sql.setNamedParameter("PSEUDOCODFORM", ffc.getPseudoCodForm());										
								sql.setNamedParameter("DESCRFORM", ffc.getDescrForm());														
								sql.setNamedParameter("FORMULA", ffc.getFormula());
								sql.setNamedParameter("INDICE", ffc.getIndice());
								sql.setNamedParameter("PKG", ffc.getPkg());
								// SAL receives the MELDARIA value in the encrypted form that the
								// check above searches for.
								sql.setNamedParameter("SAL", Base64Impl.encode(FolhaEncrypter.encrypt(ffc.getMeldaria())));
								
								if (sql.executeUpdate()) {
									System.out.println("Fórmula: " + ffc.getPseudoCodForm() + " inserida na TFPNEWFORM com sucesso!");
								} else {
									System.out.println("Falha ao inserir a fórmula: " + ffc.getPseudoCodForm() + " na TFPNEWFORM!");
								}																													
							}	
							
						}else {
							System.out.println("Todas as fórmulas ja estão atualizadas");
						}
						
					} catch (SQLException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}finally {
						JdbcWrapper.closeSession(jdbc);
		            	if (sql != null){
		            		NativeSql.releaseResources(sql);
		            			sql = null;
		            	}
		            	if (rs != null){
		                	try {
								rs.close();
							} catch (SQLException e) {
								e.printStackTrace();
							}

		                	rs = null;
		                }
		            	if (dropSql != null){
		            		NativeSql.releaseResources(dropSql);
		            			dropSql = null;
		            	}
		            	if (rsDropSql != null){
		                	try {
								rsDropSql.close();
							} catch (SQLException e) {
								e.printStackTrace();
							}

		                	rsDropSql = null;
		                }
					}
				}        		
        	});
        	
        	formulaCreator.start();
        	formulaCreator.join();
        }
                
        {
        	// An exception from removeDummies is printed here and stops nothing else in the
        	// sequence.
        	Thread removeDummy = new Thread(new Runnable(){
				public void run() {
					try {
						removeDummies();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}        		
        	});
        	
        	removeDummy.start();
        	removeDummy.join();
        }
        
        {
        	Thread formulaCompilation = new Thread(new Runnable(){
				
				public void run() {
					// getInstance alone is enough when the manager has not initialized yet.
					// refreshInstance is called only when hasInitialize is already set.
					PayrollFormulaManager pfm = PayrollFormulaManager.getInstance();
		            if (pfm.hasInitialize) {
		            	PayrollFormulaManager.refreshInstance();
		            }
		            
		            pfm = null;
				}        		
        	});
        	
        	formulaCompilation.start();
        	formulaCompilation.join();        	
        }
        
        // The returned instance is not kept. The call only makes sure the request manager instance
        // is obtained after the formulas are ready.
        PayrollRequestManager.getInstance();

    	// The same string is returned on every call, and only after all the steps above have
    	// finished.
    	return "* * 31 2 *";
    }
    
    /**
     * Empty: all of the job's work is done in getScheduleConfig.
     */
    public void onSchedule() throws Exception {
    }


    /* (non-Javadoc)
     * @see javax.ejb.SessionBean#setSessionContext(javax.ejb.SessionContext)
     */
    @Override
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.ctx = ctx;
    }        

    private SessionContext ctx;
    
    /**
     * Ensures the TFPPKGFORM row with CODPKG 0 exists, inserting it with fixed values when it is
     * missing. An insert that reports failure is registered through SKError as PES_E01131 and
     * thrown. The catch below only prints it, so the caller never sees it.
     */
    private Thread validateGroup = new Thread(new Runnable(){
        public void run() {
            JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = null;
            ResultSet rs = null;
            
            try {
            	JdbcWrapperFolha.openSession(jdbc);
                sql = new NativeSql(jdbc);
                
                sql.appendSql("SELECT * FROM TFPPKGFORM WHERE CODPKG=0");
                rs = sql.executeQuery();
                
                // isBeforeFirst is false when the query returned no rows, so the insert happens
                // only when package 0 is absent.
                if (!rs.isBeforeFirst()) {
                    sql.resetSqlBuf();
                    sql.appendSql("INSERT INTO TFPPKGFORM " + 
                                    "(CODPKG, RAIZCNPJ, FINALCNPJ, DESCRPKG) VALUES " + 
                                    "(0,'00000000','000000','SNK-GERAL')");
                    if (!sql.executeUpdate()){
                        throw (Exception) SKError.registry(TSLevel.ERROR, 
                                                            "PES_E01131",
                                                            new Exception("Erro ao inserir pacote de formulas"));
                    }                    
                }                
            } catch (Exception e) {                
                e.printStackTrace();
            } finally {
                JdbcWrapper.closeSession(jdbc);
                if (sql != null){
                	NativeSql.releaseResources(sql);
                		sql = null;
                }
                if (rs != null){
                	try {
						rs.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}

                	rs = null;
                }
            }            
        }
    });        
        
    /**
     * Each TFPNEWFORM row whose pseudo code names a TFPFOR formula with "DUMMY" in its description
     * is rewritten from the matching TFPREQFOR row. TFPFOR receives the decrypted text, and
     * TFPNEWFORM receives the stored bytes unchanged. Any exception is rethrown after every
     * resource is released.
     */
    public void removeDummies() throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sqlReq = null;
        NativeSql sqlDummy = null;
        NativeSql updateFor = null;
        NativeSql updateNewFor = null;
        ResultSet resReq = null;
        ResultSet resDummy = null;

        try{
            // The Jape session opened here is closed last, in the finally block.
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            updateFor = new NativeSql(jdbc);
            updateFor.appendSql("UPDATE TFPFOR SET DESCRFORM = :DESCRFORM, FORMULA = :FORMULA, CODFORMIND = :CODFORMIND " +
                                "WHERE CODFORM = :CODFORM");
            // The three statements that run once per dummy row are set to reuse their prepared
            // statements across loop iterations.
            updateFor.setReuseStatements(true);

            updateNewFor = new NativeSql(jdbc);
            // On Oracle the byte arrays are bound directly. Other databases wrap them in
            // CONVERT(IMAGE, ...).
            if(jdbc.isOracle()){
                updateNewFor.appendSql("UPDATE TFPNEWFORM SET");
                updateNewFor.appendSql(" DESCRFORM =:DESCRFORM,");
                updateNewFor.appendSql(" FORMULA =:FORMULA,");
                updateNewFor.appendSql(" INDICE =:INDICE");
                updateNewFor.appendSql(" WHERE PSEUDOCODFORM = :CODFORM");
            }else{
                updateNewFor.appendSql("UPDATE TFPNEWFORM SET");
                updateNewFor.appendSql(" DESCRFORM =:DESCRFORM,");
                updateNewFor.appendSql(" FORMULA = CONVERT(IMAGE, :FORMULA),");
                updateNewFor.appendSql(" INDICE = CONVERT(IMAGE, :INDICE)");
                updateNewFor.appendSql(" WHERE PSEUDOCODFORM = :CODFORM");
            }            
            updateNewFor.setReuseStatements(true);

            sqlReq = new NativeSql(jdbc);
            sqlReq.appendSql("SELECT * FROM TFPREQFOR WHERE PSEUDOCODFORM = :CODFORM");
            sqlReq.setReuseStatements(true);


            sqlDummy = new NativeSql(jdbc);
            // UPPER makes the match ignore case, so descriptions such as "Dummy 1" and "DUMMY"
            // both qualify.
            sqlDummy.appendSql("SELECT * FROM TFPNEWFORM WHERE PSEUDOCODFORM IN (SELECT CODFORM FROM TFPFOR WHERE UPPER(DESCRFORM) LIKE '%DUMMY%')");
            
            resDummy = sqlDummy.executeQuery();

            while(resDummy.next()){
                BigDecimal codForm = resDummy.getBigDecimal("PSEUDOCODFORM");

                sqlReq.setNamedParameter("CODFORM", codForm);

                // The result set from the previous iteration is closed before the query runs
                // again.
                if (resReq != null){
                    resReq.close();
                }
                resReq = sqlReq.executeQuery();

                // Only the first TFPREQFOR row is used. A dummy with no request row is left as it
                // is.
                if(resReq.next()){
                    String desc =  resReq.getString("DESCRFORM");
                    // OLDFORMULA and OLDINDICE take priority. FORMULA and INDICE are used only
                    // when the older column is null.
                    byte[] form = resReq.getBytes("OLDFORMULA");
                    byte[] indc = resReq.getBytes("OLDINDICE");

                    if(form == null){
                        form = resReq.getBytes("FORMULA");
                    }

                    if(indc == null){
                        indc = resReq.getBytes("INDICE");
                    }

                    // A formula that is still null after the fallback is logged and skipped, so
                    // neither table is updated for it.
                    if(form == null){
                        System.out.println("[FOLHA_ERROR] Não é possivel atualizar formula com o campo FORMULA como NULL: "+codForm);
                        continue;
                    }

                    updateFor.setNamedParameter("DESCRFORM", desc);
                    updateFor.setNamedParameter("FORMULA",form==null?"":FolhaEncrypter.decrypt(form));
                    // A missing index becomes an empty string in TFPFOR, while TFPNEWFORM is given
                    // the null bytes below.
                    updateFor.setNamedParameter("CODFORMIND",indc==null?"":FolhaEncrypter.decrypt(indc));
                    updateFor.setNamedParameter("CODFORM", codForm);

                    updateFor.executeUpdate();

                    updateNewFor.setNamedParameter("DESCRFORM", desc);
                    // TFPNEWFORM keeps the encrypted bytes, unlike TFPFOR, which was given the
                    // decrypted text above.
                    updateNewFor.setNamedParameter("FORMULA", form);
                    updateNewFor.setNamedParameter("INDICE", indc);
                    updateNewFor.setNamedParameter("CODFORM", codForm);

                    updateNewFor.executeUpdate();
                }
            }
        }catch(Exception e){
            // The exception is rethrown after the finally block below has released everything.
            throw e;
        }finally{
            // The result sets, statements, JDBC session and Jape session opened above are all
            // released here.
            if (resReq != null){
                try {
                    resReq.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (resDummy != null){
                try {
                    resDummy.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (sqlReq != null){
                NativeSql.releaseResources(sqlReq);
            }
            if (sqlDummy != null){
                NativeSql.releaseResources(sqlDummy);
            }
            if (updateFor != null){
                NativeSql.releaseResources(updateFor);
            }
            if (updateNewFor != null){
                NativeSql.releaseResources(updateNewFor);
            }
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }

    }

}
