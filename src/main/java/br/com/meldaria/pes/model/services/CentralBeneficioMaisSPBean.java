package br.com.meldaria.pes.model.services;

import br.com.meldaria.f1.core.IComplexTypeProvider;
import br.com.meldaria.f1.exceptions.FalhaAoCompilarFormulaException;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.construtor.expressoes.ConstrutorExpressoesHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.pes.model.ResultSetTypeProvider;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.pes.model.folha.FormulaInterpreterFolha;
import br.com.meldaria.pes.model.folha.QueFerias;
import br.com.meldaria.pes.model.helpers.CalculoBeneficioHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Service bean that recalculates or clears benefit movements for the centrals listed in the
 * request's "registros" array.
 */
public class CentralBeneficioMaisSPBean extends BaseSPBean implements SessionBean {

    private static final long serialVersionUID = 1L;

	
	private static SimpleDateFormat formatDhTimeZoneToJson = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	
	protected SessionContext 	context;
	
	
	


	public void processar(ServiceContext ctx) throws Exception {
		JsonObject requestBody = ctx.getJsonRequestBody();
		JsonArray registros = JsonUtils.getJsonArray(requestBody, "registros");
		calcular(registros);
		return;
	}




	/**
	 * Recalcula os valores de todos os movimentos vinculados à central de benefícios
	 * 
	 * @param registros
	 * @throws Exception
	 */
	public void calcular(JsonArray registros)
			throws Exception {
		
		
		// A null or empty list is rejected with the same error before any session is opened.
		if (registros == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01327", 
					new IllegalArgumentException("Deve ser passada benefícios para serem calculados"));
		}
		
		if (registros.size() == 0) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01327", 
					new IllegalArgumentException("Deve ser passada benefícios para serem calculados"));
		}
		
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql nsqlTFPCMV = null;
		NativeSql queFuncionario = null;
		NativeSql quePerAquis = null;
		CalculoBeneficioHelper helper = null;
		ResultSet quePerAquisResult = null;
		ContextoFolha ctxFolha = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
			
			ctxFolha = new ContextoFolha();
			// The payroll context is made current for the formula interpreter and destroyed in the
			// outer finally.
			ctxFolha.makeCurrent();
			ctxFolha.setIsBeneficios(true);
			jdbc = ctxFolha.getJdbc();

			
			Iterator<JsonElement> ite = registros.iterator();
			while(ite.hasNext()) {
				JsonObject registro = ite.next().getAsJsonObject();
				BigDecimal codcbe = JsonUtils.getBigDecimal(registro, "CODCBE");
				

				
				JapeWrapper cbeDAO = JapeFactory.dao("CentralBeneficio");
				JapeWrapper benDAO = JapeFactory.dao("Beneficio");
				DynamicVO cbeVO = cbeDAO.findByPK(new Object[] {codcbe});
				
				
				DynamicVO benVO = benDAO.findByPK(new Object[] {cbeVO.getProperty("CODBEN")});
							
				FormulaInterpreterFolha fif = ctxFolha.getFormulaInterpreterFolha(false, true);
				fif.initFormula();
				fif.addStaticMethods(BibliotecaFolha.class);
				fif.setVariable("codBen", benVO.asBigDecimal("CODBEN"));
				// The payroll type is fixed to "N" in both the formula variables and the payroll
				// context.
				fif.setVariable("TIPFOL", "N");
				ctxFolha.setTipFol("N");
				ctxFolha.setCodEmpFolha(benVO.asInt("CODEMP"));
				ctxFolha.setCurrentCodBen(benVO.asInt("CODBEN"));
				ctxFolha.setCurrentCodCbe(codcbe.intValue());
				ctxFolha.iniLisFB();
				

				// The queries are rebuilt for every central because the end of each loop iteration
				// releases them.
				nsqlTFPCMV = null;
				queFuncionario = null;
				quePerAquis = null;
				quePerAquisResult = null;
				
				try {
					queFuncionario = BibliotecaFolha.buildSQL("sql/queFuncionario.sql");
					queFuncionario.setReuseStatements(true);
					queFuncionario.setNamedParameter("INJECTEDSALBAS", null);
					queFuncionario.setNamedParameter("CODHISTORICO", MGECoreParameter.getParameter("mge.pes", "folha.cod.hist.transf"));
					queFuncionario.setNamedParameter("TIPFOLHA", "N");
					queFuncionario.setNamedParameter("RECALC", "N");
					// Excludes employees whose situation is '0', taking the history situation
					// first and falling back to the employee record.
					queFuncionario.replaceSQLComment("SITUACAO", " AND nullvalue(HFU.SITUACAO, FUN.SITUACAO) <> '0'");
				} catch (Exception e) {
					throw (e);
				}
				
				quePerAquis = new NativeSql(jdbc);
				quePerAquis.appendSql("SELECT DTINIAQUI, DTFINAQUI, DTPREVISTA, FALTPER, ABONOPEC, "+
						"NUMDIASFER, ABONOINICIO, ADIANTA13SAL, NUOCOR, REFERENCIA, SEQUENCIA, DTSAIDA "+
						"FROM TFPFER WHERE nullValue(PERQUITADO, 'N') <> 'S' AND CODEMP = :CODEMP AND CODFUNC = :CODFUNC ");
				// Only open periods (PERQUITADO not 'S') with no DTSAIDA are selected, limited to
				// the latest DTFINAQUI. The highest SEQUENCIA comes first, and only that first row
				// is read.
				quePerAquis.appendSql(	"    AND DTFINAQUI = (SELECT MAX(DTFINAQUI) FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC " );
				quePerAquis.appendSql(" AND DTSAIDA IS NULL ) AND DTSAIDA IS NULL"); 
				quePerAquis.appendSql(" ORDER BY SEQUENCIA DESC");
				quePerAquis.setReuseStatements(true);
				
				nsqlTFPCMV = BibliotecaFolha.buildSQL("sql/TFPCMV.sql");
		        ConstrutorExpressoesHelper.removeBlockAndComments(nsqlTFPCMV);
		        // Reserves positional parameter 0, which is set to each beneficiary's CODCMV
		        // before the query runs.
		        nsqlTFPCMV.addParameter(BigDecimal.ONE);
				nsqlTFPCMV.setReuseStatements(true);
				ResultSet rset = null;
				ResultSet rsetFunc = null;
				
				FinderWrapper finderCmv = new FinderWrapper("Beneficiario", " this.CODCBE = ?", new Object[] {codcbe});
				finderCmv.setMaxResults(-1);
				Collection<PersistentLocalEntity> cmvColl = dwf.findByDynamicFinder(finderCmv);
				
				Map<BigDecimal, BigDecimal> mapaSaldoDia = new HashMap<BigDecimal, BigDecimal>();
				
				Object result = null;
				
				
				BigDecimal sumBen = BigDecimal.ZERO;
				BigDecimal sumEmp = BigDecimal.ZERO;
				
				for (PersistentLocalEntity cmvEntity : cmvColl) {
					try {
						DynamicVO cmvVO = (DynamicVO) cmvEntity.getValueObject();

						// Setando variaveis TFPCMV
						nsqlTFPCMV.setParameter(0, cmvVO.getProperty("CODCMV"));
						ResultSetTypeProvider rstpFunc = null;
						try {
							// Definir variaveis referentes ao colaborador
							
							rset = nsqlTFPCMV.executeQuery();
							// Every beneficiary needs a TFPCMV row. One missing row aborts the
							// whole request, and the catch below rolls it back.
							if ( ! rset.next() ) {
								throw (Exception) SKError.registry(
										TSLevel.ERROR, "BEN_E00002", 
										new Exception("Variáveis utilizadas não foram encontradas."));
							}
							
							fif.setVariable("EHBEN", "S");
							ResultSetTypeProvider rstp = new ResultSetTypeProvider(rset);
							fif.setVariable("TFPCMV", rstp);
							// Each TFPCMV column becomes a formula variable under its own name,
							// besides the whole row as TFPCMV.
							for (int i = 0; i < rstp.getFields().size(); ++i) {
								fif.setVariable(((IComplexTypeProvider.IField) rstp.getFields().get(i)).getName(), rstp.getValues(null)[i]);
							}
							
							
							helper = new CalculoBeneficioHelper(fif, rset.getBigDecimal("CODEMP"), rset.getBigDecimal("CODFUNC"), rset.getTimestamp("REFERENCIA"));
				        	helper.initHelper();
				        	 
				        	ctxFolha.setGloDataRef(rset.getTimestamp("REFERENCIA"));
				        	
				        	fif.setVariable("REFERE", rset.getTimestamp("REFERENCIA"));


							// SQL queFuncionario
					        
							queFuncionario.setNamedParameter("CODEMP", rset.getBigDecimal("CODEMP"));
							queFuncionario.setNamedParameter("REFERENCIA", rset.getTimestamp("REFERENCIA"));
							queFuncionario.setNamedParameter("CODFUNC", rset.getBigDecimal("CODFUNC"));
					        rsetFunc = queFuncionario.executeQuery();
					        if (rsetFunc.next()) {
								rstpFunc = new ResultSetTypeProvider(rsetFunc);
								// Employee columns are set after the TFPCMV columns, so a column
								// with the same name overwrites the TFPCMV value. When no employee
								// row is found, worked days are not calculated.
								for (int i = 0; i < rstpFunc.getFields().size(); ++i) {
									fif.setVariable(((IComplexTypeProvider.IField) rstpFunc.getFields().get(i)).getName(), rstpFunc.getValues(null)[i]);
								}
							    fif.addDataProvider("queFuncionario", rstpFunc, false);
								helper.calcularDiasTrabalhados(rsetFunc.getTimestamp("DTADM"), rsetFunc.getInt("TIPSAL"), rsetFunc.getBigDecimal("HORASSEMANAIS"));
							}
							
							
							
					        // SQL quePerAquis
					        quePerAquis.setNamedParameter("CODEMP", rset.getBigDecimal("CODEMP"));
							quePerAquis.setNamedParameter("CODFUNC", rset.getBigDecimal("CODFUNC"));
							
							quePerAquisResult = quePerAquis.executeQuery();
					        if (quePerAquisResult.next()) {
								// Verifica se o funcionário está de férias
								int diafer = quePerAquisResult.getInt("NUMDIASFER");
								Timestamp iniFerias = quePerAquisResult.getTimestamp("DTPREVISTA");
								int diaferref = 0;		
								Timestamp aux = rset.getTimestamp("REFERENCIA");
									

								if (iniFerias != null){
									Timestamp dtfim = TimeUtils.dataAddDay(iniFerias, diafer);
									// Counts vacation days inside the reference month only when
									// the vacation start or its end (start plus NUMDIASFER) falls
									// after REFERENCIA and on or before month end. A vacation that
									// starts before REFERENCIA and ends after month end matches
									// neither test, so DIAFERREF stays 0.
									if (((aux.compareTo(iniFerias) < 0 && TimeUtils.getMonthEnd(rset.getTimestamp("REFERENCIA")).compareTo(iniFerias) >= 0)) 
										|| aux.compareTo(dtfim) < 0 && TimeUtils.getMonthEnd(rset.getTimestamp("REFERENCIA")).compareTo(dtfim) >= 0){
										//Verifica se o dtpreviauts é maior que a referencia para definir qual data inicial será usada 
										if (aux.compareTo(iniFerias) < 0 && TimeUtils.getMonthEnd(rset.getTimestamp("REFERENCIA")).compareTo(iniFerias) >= 0)
												aux = iniFerias;
										// Verifica se o dtfim da férias ultrapacou o mês de referencia,p ara definir qual a data final que será usada
											if (dtfim.compareTo(TimeUtils.getMonthEnd(rset.getTimestamp("REFERENCIA"))) <= 0)
												diaferref = TimeUtils.getDifference(aux, dtfim, true);
		
											else if (dtfim.compareTo(TimeUtils.getMonthEnd(rset.getTimestamp("REFERENCIA"))) > 0)
												diaferref = TimeUtils.getDifference(aux, TimeUtils.getMonthEnd(rset.getTimestamp("REFERENCIA")), true) + 1;
									}
								}
								fif.setVariable("DIAFERREF", diaferref);
								if (quePerAquisResult.getBigDecimal("NUMDIASFER") != null)
									fif.setVariable("DIAFER", quePerAquisResult.getBigDecimal("NUMDIASFER").intValue());
								else
									fif.setVariable("DIAFER", 0);

					        }
							
							QueFerias queFerias = new QueFerias(rset.getBigDecimal("CODEMP"), rset.getBigDecimal("CODFUNC"), rset.getTimestamp("REFERENCIA"), false);
							String strFeriasNaRef = queFerias.getFeriasNaRef();
							// FERIASNAREF is set only when the vacation text is not empty.
							if (StringUtils.getEmptyAsNull(strFeriasNaRef) != null)
								fif.setVariable("FERIASNAREF", strFeriasNaRef);

							
				        } finally {
				            // The TFPCMV result set is closed once its values are read, before the
				            // formulas run.
				            JdbcUtils.closeResultSet(rset);
				        }				

				        try {
							// A formula compile failure is traced and rethrown, which aborts the
							// batch and rolls back every central.
							result = fif.evalFormulaBeneficio("B_" + benVO.asBigDecimal("CODBEN"), false);
						} catch (FalhaAoCompilarFormulaException e) {
							trace(e.getMessage());
							throw (e);
						}

			        	// A null or non-numeric result leaves VLRBEN unchanged and adds nothing to
			        	// sumBen.
			        	if (result != null) {
			        		BigDecimal value;
			        		if ((result instanceof Number)) {
			        			value = BigDecimalUtil.getRounded(((Number)result).doubleValue(), 2);
			        			cmvVO.setProperty("VLRBEN", value);
			        			sumBen = sumBen.add(value);
			        		}
						}
				        
				        
				        fif.setVariable("EHBEN", "N");

				        try {
							// The same B_ formula is evaluated twice and only EHBEN changes
							// between runs. The run with EHBEN "S" fills VLRBEN and the run with
							// "N" fills VLREMP, so the formula has to branch on EHBEN to split the
							// two shares.
							result = fif.evalFormulaBeneficio("B_" + benVO.asBigDecimal("CODBEN"), false);
						} catch (FalhaAoCompilarFormulaException e) {
							trace(e.getMessage());
							throw (e);
						}

			        	if (result != null) {
			        		BigDecimal value;
			        		if ((result instanceof Number)) {
			        			value = BigDecimalUtil.getRounded(BigDecimal.valueOf(((Number)result).floatValue()), 2);
			        			cmvVO.setProperty("VLREMP", value);
			        			sumEmp = sumEmp.add(value);
			        		}
						}
				        
				        // The indicator formula BI_ runs only when FORMULAIND is filled. Otherwise
				        // INDBEN and INDEMP are not touched. It uses the same EHBEN "S" then "N"
				        // pattern, and its results are not added to the central totals.
				        if (!StringUtils.isEmpty(benVO.asString("FORMULAIND"))) {
				        	fif.setVariable("EHBEN", "S");
					        try {
								result = fif.evalFormulaBeneficio("BI_" + benVO.asBigDecimal("CODBEN"), false);
							} catch (FalhaAoCompilarFormulaException e) {
								trace(e.getMessage());
								throw (e);
							}

				        	if (result != null) {
				        		BigDecimal value;
				        		if ((result instanceof Number)) {
				        			value = BigDecimalUtil.getRounded(((Number)result).doubleValue(), 2);
				        			cmvVO.setProperty("INDBEN", value);
				        		}
							}


					        fif.setVariable("EHBEN", "N");
					        try {
								result = fif.evalFormulaBeneficio("BI_" + benVO.asBigDecimal("CODBEN"), false);
							} catch (FalhaAoCompilarFormulaException e) {
								trace(e.getMessage());
								throw (e);
							}

				        	if (result != null) {
				        		BigDecimal value;
				        		if ((result instanceof Number)) {
				        			value = BigDecimalUtil.getRounded(BigDecimal.valueOf(((Number)result).floatValue()), 2);
				        			cmvVO.setProperty("INDEMP", value);
				        		}
							}

				        }				
				        
				        cmvEntity.setValueObject((EntityVO) cmvVO);
				        
						
					} finally {
				        // The employee and vacation result sets and the helper are closed after
				        // each beneficiary, even when it fails.
				        JdbcUtils.closeResultSet(rsetFunc);
				        JdbcUtils.closeResultSet(quePerAquisResult);
						if (helper != null) {
							helper.closeHelper();
						}
					}	
					
				} 
				
				// Totals are written to the central only after every beneficiary has been
				// evaluated. VLRFECHAMENTO is the sum of both shares, for example VLRBEN 10.50 and
				// VLREMP 89.50 give 100.00.
				FluidUpdateVO cbeUpVO = (FluidUpdateVO) cbeDAO.prepareToUpdateByPK(new Object[] {codcbe});
				
				cbeUpVO.set("VLRBEN", BigDecimalUtil.getRounded(sumBen, 2));
				cbeUpVO.set("VLREMP", BigDecimalUtil.getRounded(sumEmp, 2));
				cbeUpVO.set("VLRFECHAMENTO", BigDecimalUtil.getRounded(sumEmp.add(sumBen), 2));
				
				cbeUpVO.update();
				
				
				// These resources are released per central. The outer finally covers an exception
				// raised before this point.
				if (nsqlTFPCMV != null) {
					NativeSql.releaseResources(nsqlTFPCMV);
					nsqlTFPCMV = null;
				}
				if (queFuncionario != null) {
					NativeSql.releaseResources(queFuncionario);
					queFuncionario = null;
				}
				if (quePerAquis != null) {
					NativeSql.releaseResources(quePerAquis);
					quePerAquis = null;
				}
				if (quePerAquisResult != null) {
					try {
						quePerAquisResult.close();
						quePerAquisResult = null;
					} catch (Exception e) {
						e.printStackTrace();
						quePerAquisResult = null;
					}
				}
					
			}
			
			
			
		} catch (Exception e) {
			// Any failure rolls back everything done so far in this call, including centrals
			// already updated.
			throwExceptionRollingBack(e);
			return;
		} finally {
			if (nsqlTFPCMV != null) {
				NativeSql.releaseResources(nsqlTFPCMV);
				nsqlTFPCMV = null;
			}
			if (queFuncionario != null) {
				NativeSql.releaseResources(queFuncionario);
				queFuncionario = null;
			}
			if (quePerAquis != null) {
				NativeSql.releaseResources(quePerAquis);
				quePerAquis = null;
			}
			
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			if (ctxFolha != null) {
				ctxFolha.destroyContext();
			}
		} 

	}




	/**
	 * Remove movimentação de benefícios na central de benefícios
	 * @param ctx
	 * @throws Exception
	 */
	public void removerMovimentosMOV(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray registros = JsonUtils.getJsonArray(requestBody, "registros");
			
			Iterator<JsonElement> ite = registros.iterator();
			sql = new NativeSql(jdbc);
			// The statement is built once and reused for each central, with only CODCBE changing.
			sql.appendSql("DELETE FROM TFPMOV WHERE CODCBE = :CODCBE");
			while (ite.hasNext()) {
				JsonObject reg = ite.next().getAsJsonObject();
			
				BigDecimal CODCBE = JsonUtils.getBigDecimal(reg, "CODCBE");
				
				
				JapeWrapper cbeDAO = JapeFactory.dao("CentralBeneficio");
				DynamicVO cbeVO = cbeDAO.findByPK(new Object[] {CODCBE});
				
				String STATUS = (String) cbeVO.getProperty("STATUS");
				// Movements are deleted only for centrals with status CN, and the central then
				// returns to PE. Centrals with any other status are skipped without error.
				if ("CN".equals(STATUS)) {
					sql.setNamedParameter("CODCBE", CODCBE);
					sql.executeUpdate();
					
					FluidUpdateVO cbeUpVO = (FluidUpdateVO) cbeDAO.prepareToUpdate(cbeVO).set("STATUS", "PE");
					cbeUpVO.update();
				}
			}
		} catch (Exception e) {
			throwExceptionRollingBack(e);
			return;

		} finally {
			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}



}
