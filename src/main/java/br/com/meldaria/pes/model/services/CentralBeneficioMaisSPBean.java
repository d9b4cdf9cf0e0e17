/*
 * Maintains benefit centrals (entity CentralBeneficio, table TFPCBE) and their beneficiary rows
 * (Beneficiario, TFPCMV). It takes them from linking people, through formula evaluation, to
 * posting payroll movements in TFPMOV and handing the result to finance. A central moves through
 * statuses that the code itself labels: 'PE' pending, 'CN' movements posted, 'CO' concluded.
 * calcular fills the per-beneficiary values, lancaMovimentosMOV posts them and sets 'CN',
 * integrarFinanceiro sets 'CO', and removerMovimentosMOV and desfazerStatusFinanceiro step back.
 * Public methods take a ServiceContext, read a JSON body (incluirManual also reads XML), and many
 * answer through setJsonResponse. Each opens and closes its own JapeSession and JdbcWrapper, while
 * private helpers use the caller's wrapper or open their own. Failures either go through
 * throwExceptionRollingBack or become an exception JSON, with setRollbackOnly called on the
 * SessionContext stored by setSessionContext.
 */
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
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.pes.model.helpers.BeneficiosHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.rateio.FinanceiroConf;
import br.com.meldaria.pes.model.rateio.FinanceiroIntegrator;
import br.com.meldaria.pes.model.rateio.RateioPayroll;
import java.util.ArrayList;
import java.util.List;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import com.meldaria.util.XMLUtils;
import java.sql.Date;
import org.jdom.Element;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import com.google.gson.JsonPrimitive;
import br.com.meldaria.pes.model.configuration.FolhaConfigUtils;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import java.rmi.RemoteException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import br.com.meldaria.pes.model.helpers.ExcelWriter;
import com.meldaria.util.Base64Impl;
import java.io.File;
import org.apache.commons.io.FileUtils;

/**
 * Service bean that recalculates or clears benefit movements for the centrals listed in the
 * request's "registros" array.
 *
 * Session bean that posts manual payroll movements (TFPMOV, TIPMOV 'M', ORIGEM 'B') for each
 * CentralBeneficio record named in the request.
 *
 * Service bean for the benefits centre: lists an employee's dependents and creates benefit launch
 * records (LancamentoBeneficio) for employees picked by department, job title and role filters.
 *
 * Service entry points that launch selected entries, clean the simulation
 * table, and load beneficiaries, extra columns and central records for the
 * client.
 *
 * Service bean whose public methods each read the JSON request body from a ServiceContext and
 * always write a JSON response, either success or error.
 *
 * Session bean whose public service methods write their answer to the ServiceContext as JSON
 * instead of returning it.
 *
 * Service bean that exports benefit central data as XLSX spreadsheets and returns each file
 * base64-encoded under the "file64" key of the JSON response.
 */
public class CentralBeneficioMaisSPBean extends BaseSPBean implements SessionBean {

    private static final long serialVersionUID = 1L;

	/*- VARIÁVEIS -*/
	private SimpleDateFormat formatDhTimeZoneToJson = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	
	/**
	 * Container-provided context, stored by setSessionContext and passed to SPBeanUtils on the
	 * rollback path. The error handlers that call setRollbackOnly directly check it for null
	 * first, so those methods still answer when no context was set.
	 */
	protected SessionContext 	context;
	
	
	


	/**
	 * Takes the "registros" array straight from the JSON body and hands it to calcular. It writes
	 * no JSON response of its own, so the caller sees either normal completion or the exception
	 * raised on calcular's rollback path.
	 */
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
		
		
		// A missing array and an empty one raise the same registered error PES_E01327. This check
		// runs before any session or payroll context is opened, so invalid input leaves nothing to
		// clean up.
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
			// The Jape session is opened first; the outer finally closes it after the context's
			// JDBC session.
			hnd = JapeSession.open();
			EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
			
			// The payroll context is made current and flagged for benefits before any query is
			// built. It supplies the JDBC wrapper used by quePerAquis and the formula interpreter
			// used for every central. destroyContext in the outer finally undoes makeCurrent.
			ctxFolha = new ContextoFolha();
			ctxFolha.makeCurrent();
			ctxFolha.setIsBeneficios(true);
			jdbc = ctxFolha.getJdbc();

			
			Iterator<JsonElement> ite = registros.iterator();
			while(ite.hasNext()) {
				// Each element must be a JSON object carrying CODCBE. getAsJsonObject fails on any
				// other element, and that failure lands in the outer catch.
				JsonObject registro = ite.next().getAsJsonObject();
				BigDecimal codcbe = JsonUtils.getBigDecimal(registro, "CODCBE");
				

				
				JapeWrapper cbeDAO = JapeFactory.dao("CentralBeneficio");
				JapeWrapper benDAO = JapeFactory.dao("Beneficio");
				// The central's CODBEN selects the Beneficio whose CODEMP, CODBEN and FORMULAIND
				// drive the whole iteration, including the formula names B_<CODBEN> and
				// BI_<CODBEN>.
				DynamicVO cbeVO = cbeDAO.findByPK(new Object[] {codcbe});
				
				
				DynamicVO benVO = benDAO.findByPK(new Object[] {cbeVO.getProperty("CODBEN")});
							
				// The interpreter is fetched and initialised again for every central, then seeded
				// with the benefit code and payroll type 'N'. The same 'N', company and
				// benefit/central codes are mirrored into ctxFolha, so the context and the
				// formulas agree on them.
				FormulaInterpreterFolha fif = ctxFolha.getFormulaInterpreterFolha(false, true);
				fif.initFormula();
				fif.addStaticMethods(BibliotecaFolha.class);
				fif.setVariable("codBen", benVO.asBigDecimal("CODBEN"));
				fif.setVariable("TIPFOL", "N");
				ctxFolha.setTipFol("N");
				ctxFolha.setCodEmpFolha(benVO.asInt("CODEMP"));
				ctxFolha.setCurrentCodBen(benVO.asInt("CODBEN"));
				ctxFolha.setCurrentCodCbe(codcbe.intValue());
				ctxFolha.iniLisFB();
				

				// All statement holders are reset per central, because the previous iteration
				// released them at the end of its body. Keeping them null or live is what lets the
				// outer finally release only what is still open.
				nsqlTFPCMV = null;
				queFuncionario = null;
				quePerAquis = null;
				quePerAquisResult = null;
				
				try {
					// queFuncionario is built from a packaged SQL file. INJECTEDSALBAS,
					// CODHISTORICO, TIPFOLHA and RECALC are fixed once per central here, while
					// CODEMP, REFERENCIA and CODFUNC are rebound per beneficiary below; that
					// rebinding is why statement reuse is switched on.
					queFuncionario = BibliotecaFolha.buildSQL("sql/queFuncionario.sql");
					queFuncionario.setReuseStatements(true);
					queFuncionario.setNamedParameter("INJECTEDSALBAS", null);
					// CODHISTORICO comes from the system parameter "folha.cod.hist.transf" of
					// module mge.pes, read once per central.
					queFuncionario.setNamedParameter("CODHISTORICO", MGECoreParameter.getParameter("mge.pes", "folha.cod.hist.transf"));
					queFuncionario.setNamedParameter("TIPFOLHA", "N");
					queFuncionario.setNamedParameter("RECALC", "N");
					// Swaps the SITUACAO marker in the SQL for a filter on situation other than
					// '0'. nullvalue takes the history row's SITUACAO when present and falls back
					// to the employee row's.
					queFuncionario.replaceSQLComment("SITUACAO", " AND nullvalue(HFU.SITUACAO, FUN.SITUACAO) <> '0'");
				} catch (Exception e) {
					throw (e);
				}
				
				// Reads the employee's acquisition periods that are not settled (PERQUITADO not
				// 'S') and have no DTSAIDA. Only rows on the latest DTFINAQUI among exit-free rows
				// are kept, and ORDER BY SEQUENCIA DESC makes the first row read the highest
				// sequence of that period.
				quePerAquis = new NativeSql(jdbc);
				quePerAquis.appendSql("SELECT DTINIAQUI, DTFINAQUI, DTPREVISTA, FALTPER, ABONOPEC, "+
						"NUMDIASFER, ABONOINICIO, ADIANTA13SAL, NUOCOR, REFERENCIA, SEQUENCIA, DTSAIDA "+
						"FROM TFPFER WHERE nullValue(PERQUITADO, 'N') <> 'S' AND CODEMP = :CODEMP AND CODFUNC = :CODFUNC ");
				quePerAquis.appendSql(	"    AND DTFINAQUI = (SELECT MAX(DTFINAQUI) FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC " );
				quePerAquis.appendSql(" AND DTSAIDA IS NULL ) AND DTSAIDA IS NULL"); 
				quePerAquis.appendSql(" ORDER BY SEQUENCIA DESC");
				quePerAquis.setReuseStatements(true);
				
				// The TFPCMV query has its block markers and comments stripped. It takes one
				// positional parameter, which is set to each beneficiary's CODCMV at the start of
				// the loop.
				nsqlTFPCMV = BibliotecaFolha.buildSQL("sql/TFPCMV.sql");
		        ConstrutorExpressoesHelper.removeBlockAndComments(nsqlTFPCMV);
		        nsqlTFPCMV.addParameter(BigDecimal.ONE);
				nsqlTFPCMV.setReuseStatements(true);
				ResultSet rset = null;
				ResultSet rsetFunc = null;
				
				// Loads every Beneficiario of this central as persistent entities, with
				// setMaxResults(-1) lifting the row limit. The computed values are written back
				// through setValueObject on each entity rather than through a separate update.
				FinderWrapper finderCmv = new FinderWrapper("Beneficiario", " this.CODCBE = ?", new Object[] {codcbe});
				finderCmv.setMaxResults(-1);
				Collection<PersistentLocalEntity> cmvColl = dwf.findByDynamicFinder(finderCmv);
				
				Map<BigDecimal, BigDecimal> mapaSaldoDia = new HashMap<BigDecimal, BigDecimal>();
				
				Object result = null;
				
				
				// Per-central totals. sumBen collects every rounded VLRBEN and sumEmp every
				// rounded VLREMP, each only when the formula returns a Number. After the loop they
				// overwrite the central's VLRBEN, VLREMP and VLRFECHAMENTO.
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
							// Each beneficiary must resolve to a row of the TFPCMV query.
							// Otherwise BEN_E00002 is raised, and it ends the whole call through
							// the outer catch rather than skipping the beneficiary.
							if ( ! rset.next() ) {
								throw (Exception) SKError.registry(
										TSLevel.ERROR, "BEN_E00002", 
										new Exception("Variáveis utilizadas não foram encontradas."));
							}
							
							// EHBEN 'S' marks the beneficiary-share evaluation. It is switched to
							// 'N' further down, so the same formula B_<CODBEN> runs twice per
							// beneficiary: first for VLRBEN, then for VLREMP.
							fif.setVariable("EHBEN", "S");
							// The row is exposed both as the TFPCMV object and as one variable per
							// column name, so formulas can read a value either way.
							ResultSetTypeProvider rstp = new ResultSetTypeProvider(rset);
							fif.setVariable("TFPCMV", rstp);
							for (int i = 0; i < rstp.getFields().size(); ++i) {
								fif.setVariable(rstp.getFields().get(i).getName(), rstp.getValues(null)[i]);
							}
							
							
							// A new helper is built per beneficiary from the row's CODEMP, CODFUNC
							// and REFERENCIA, and closed in the per-beneficiary finally below.
							helper = new CalculoBeneficioHelper(fif, rset.getBigDecimal("CODEMP"), rset.getBigDecimal("CODFUNC"), rset.getTimestamp("REFERENCIA"));
				        	helper.initHelper();
				        	 
				        	// The row's REFERENCIA becomes both the context's global reference
				        	// date and the REFERE formula variable.
				        	ctxFolha.setGloDataRef(rset.getTimestamp("REFERENCIA"));
				        	
				        	fif.setVariable("REFERE", rset.getTimestamp("REFERENCIA"));


							// SQL queFuncionario
					        
							queFuncionario.setNamedParameter("CODEMP", rset.getBigDecimal("CODEMP"));
							queFuncionario.setNamedParameter("REFERENCIA", rset.getTimestamp("REFERENCIA"));
							queFuncionario.setNamedParameter("CODFUNC", rset.getBigDecimal("CODFUNC"));
					        rsetFunc = queFuncionario.executeQuery();
					        // If the employee query returns a row, its columns become formula
					        // variables and the queFuncionario data provider. Worked days are then
					        // computed from DTADM, TIPSAL and HORASSEMANAIS. With no row, the
					        // formulas run without these values.
					        if (rsetFunc.next()) {
								rstpFunc = new ResultSetTypeProvider(rsetFunc);
								for (int i = 0; i < rstpFunc.getFields().size(); ++i) {
									fif.setVariable(rstpFunc.getFields().get(i).getName(), rstpFunc.getValues(null)[i]);
								}
							    fif.addDataProvider("queFuncionario", rstpFunc, false);
								helper.calcularDiasTrabalhados(rsetFunc.getTimestamp("DTADM"), rsetFunc.getInt("TIPSAL"), rsetFunc.getBigDecimal("HORASSEMANAIS"));
							}
							
							
							
					        // SQL quePerAquis
					        quePerAquis.setNamedParameter("CODEMP", rset.getBigDecimal("CODEMP"));
							quePerAquis.setNamedParameter("CODFUNC", rset.getBigDecimal("CODFUNC"));
							
							quePerAquisResult = quePerAquis.executeQuery();
					        // Only the first row matters, which after the ORDER BY is the highest
					        // SEQUENCIA of the latest open acquisition period.
					        if (quePerAquisResult.next()) {
								// Verifica se o funcionário está de férias
								int diafer = quePerAquisResult.getInt("NUMDIASFER");
								Timestamp iniFerias = quePerAquisResult.getTimestamp("DTPREVISTA");
								// DIAFERREF counts vacation days that fall inside the reference
								// month; it stays 0 unless the overlap test below succeeds.
								int diaferref = 0;		
								Timestamp aux = rset.getTimestamp("REFERENCIA");
									

								if (iniFerias != null){
									// dtfim is the planned start plus NUMDIASFER days.
									Timestamp dtfim = TimeUtils.dataAddDay(iniFerias, diafer);
									// The overlap test passes when the vacation starts after the
									// reference but not after the month end, or ends after the
									// reference but not after the month end. A period that starts
									// before the reference and ends after the month end matches
									// neither side, so DIAFERREF stays 0.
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
								// A null NUMDIASFER is exposed to the formulas as DIAFER 0 rather
								// than left unset.
								if (quePerAquisResult.getBigDecimal("NUMDIASFER") != null)
									fif.setVariable("DIAFER", quePerAquisResult.getBigDecimal("NUMDIASFER").intValue());
								else
									fif.setVariable("DIAFER", 0);

					        }
							
							// QueFerias works out vacation data for this company, employee and
							// reference. FERIASNAREF is set only when it returns a non-empty
							// string.
							QueFerias queFerias = new QueFerias(rset.getBigDecimal("CODEMP"), rset.getBigDecimal("CODFUNC"), rset.getTimestamp("REFERENCIA"), false);
							String strFeriasNaRef = queFerias.getFeriasNaRef();
							if (StringUtils.getEmptyAsNull(strFeriasNaRef) != null)
								fif.setVariable("FERIASNAREF", strFeriasNaRef);

							
				        } finally {
				            // Only the TFPCMV result set is closed here. rsetFunc, which backs the
				            // queFuncionario data provider, and quePerAquisResult are closed in
				            // the per-beneficiary finally, after the formulas have run.
				            JdbcUtils.closeResultSet(rset);
				        }				

				        try {
							// A compilation failure is traced with the bean prefix and rethrown,
							// so one broken formula aborts the whole call. Other evaluation errors
							// propagate unchanged.
							result = fif.evalFormulaBeneficio("B_" + benVO.asBigDecimal("CODBEN"), false);
						} catch (FalhaAoCompilarFormulaException e) {
							trace(e.getMessage());
							throw (e);
						}

			        	// A null or non-numeric result leaves VLRBEN as loaded and adds nothing to
			        	// sumBen. A Number is rounded to two decimals: for example, 150 becomes
			        	// 150.00 in VLRBEN and in sumBen.
			        	if (result != null) {
			        		BigDecimal value;
			        		if ((result instanceof Number)) {
			        			value = BigDecimalUtil.getRounded(((Number)result).doubleValue(), 2);
			        			cmvVO.setProperty("VLRBEN", value);
			        			sumBen = sumBen.add(value);
			        		}
						}
				        
				        
				        // Second pass of the same formula with EHBEN 'N', whose numeric result
				        // becomes the company share VLREMP and is added to sumEmp.
				        fif.setVariable("EHBEN", "N");

				        try {
							result = fif.evalFormulaBeneficio("B_" + benVO.asBigDecimal("CODBEN"), false);
						} catch (FalhaAoCompilarFormulaException e) {
							trace(e.getMessage());
							throw (e);
						}

			        	if (result != null) {
			        		BigDecimal value;
			        		if ((result instanceof Number)) {
			        			// The company share goes through floatValue and BigDecimal.valueOf
			        			// before rounding to two decimals, unlike the doubleValue path
			        			// used for VLRBEN.
			        			value = BigDecimalUtil.getRounded(BigDecimal.valueOf(((Number)result).floatValue()), 2);
			        			cmvVO.setProperty("VLREMP", value);
			        			sumEmp = sumEmp.add(value);
			        		}
						}
				        
				        // The index formula BI_<CODBEN> runs only when the benefit has FORMULAIND.
				        // It uses the same EHBEN 'S'/'N' switch to fill INDBEN and INDEMP, which
				        // do not feed the central totals.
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
				        
				        // Writes the VO back to the entity, so VLRBEN, VLREMP, INDBEN and INDEMP
				        // reach the Beneficiario row only for the passes that returned a Number.
				        cmvEntity.setValueObject((EntityVO) cmvVO);
				        
						
					} finally {
				        // Runs for every beneficiary, even after a failure, and closes the result
				        // sets opened for it; the helper is closed when one exists.
				        JdbcUtils.closeResultSet(rsetFunc);
				        JdbcUtils.closeResultSet(quePerAquisResult);
						if (helper != null) {
							helper.closeHelper();
						}
					}	
					
				} 
				
				// After the loop, the central's totals are replaced by the sums. Example: two
				// beneficiaries with VLRBEN 100.00 and 50.00 and VLREMP 20.00 and 10.00 give
				// VLRBEN 150.00, VLREMP 30.00 and VLRFECHAMENTO 180.00.
				FluidUpdateVO cbeUpVO = (FluidUpdateVO) cbeDAO.prepareToUpdateByPK(new Object[] {codcbe});
				
				cbeUpVO.set("VLRBEN", BigDecimalUtil.getRounded(sumBen, 2));
				cbeUpVO.set("VLREMP", BigDecimalUtil.getRounded(sumEmp, 2));
				cbeUpVO.set("VLRFECHAMENTO", BigDecimalUtil.getRounded(sumEmp.add(sumBen), 2));
				
				cbeUpVO.update();
				
				
				// Releases this central's statements so the next central builds fresh ones.
				// Nulling the holders keeps the outer finally from releasing them a second time.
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
				// A failure while closing is printed and ignored, so the next central still starts
				// with a null holder.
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
			// Any failure, for any central, is handed to throwExceptionRollingBack together with
			// the SessionContext. The return after it is reached only if that call does not throw.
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
			
			// Closes the context's JDBC session and the Jape session, then destroys the payroll
			// context made current at the start.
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
			// One DELETE is built for all centrals and rebound per CODCBE. It removes every TFPMOV
			// row tagged with that central, whatever its employee, event or origin.
			sql = new NativeSql(jdbc);
			sql.appendSql("DELETE FROM TFPMOV WHERE CODCBE = :CODCBE");
			while (ite.hasNext()) {
				JsonObject reg = ite.next().getAsJsonObject();
			
				BigDecimal CODCBE = JsonUtils.getBigDecimal(reg, "CODCBE");
				
				
				JapeWrapper cbeDAO = JapeFactory.dao("CentralBeneficio");
				DynamicVO cbeVO = cbeDAO.findByPK(new Object[] {CODCBE});
				
				// Only centrals in 'CN' have their movements deleted and return to 'PE'. Centrals
				// in 'PE' or 'CO' are left untouched, so a concluded central keeps its movements
				// here.
				String STATUS = (String) cbeVO.getProperty("STATUS");
				if ("CN".equals(STATUS)) {
					sql.setNamedParameter("CODCBE", CODCBE);
					sql.executeUpdate();
					
					// The status change is applied to the VO already loaded, through the same DAO.
					FluidUpdateVO cbeUpVO = (FluidUpdateVO) cbeDAO.prepareToUpdate(cbeVO).set("STATUS", "PE");
					cbeUpVO.update();
				}
			}
		} catch (Exception e) {
			// Failures go through throwExceptionRollingBack; the finally then closes the Jape
			// session and releases the DELETE.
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

	/**
	 * Posts payroll movements to TFPMOV for each listed central, writing up to three rows per
	 * beneficiary. The first is the benefit event with VLRBEN, plus VLREXTRABEN when the
	 * beneficiary has no event of its own. The second is that own CODEVENTO with VLREXTRABEN. The
	 * third is the company event CODEVENTOEMP with VLREMP plus VLREXTRAEMP. Each processed central
	 * ends in 'CN'. Sequence conflicts are collected in "erros", and when any occur
	 * removerMovimentosMOV undoes the posting for the request's centrals.
	 */
	public void lancaMovimentosMOV(final ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc              = null;

		// Inserted rows are always manual movements (TIPMOV 'M') with ORIGEM 'B' and CODCBE set.
		// getValorIndividualFunc later sums exactly these ORIGEM 'B' rows per central.
		String insert = ""
			+ " INSERT INTO TFPMOV (REFERENCIA, CODEMP, CODFUNC, TIPMOV, CODEVENTO, SEQUENCIA, CODCBE, TIPEVENTO, UNIDADE, VLRMOV, ORIGEM, OBS, INDICE)"
			+ " VALUES (:REFERENCIA, :CODEMP, :CODFUNC, 'M', :CODEVENTO, :SEQUENCIA, :CODCBE, :TIPEVENTO, :UNIDADE, :VLRMOV, 'B', :OBSERVACAO, :INDICE)";

		// The update finds an existing manual movement by company, employee, reference, event and
		// sequence, and rewrites its value and central. It is chosen only when SUBSTITUIR is set
		// and the sequence is judged to exist already.
		String update = ""
			+ " UPDATE TFPMOV SET VLRMOV = :VLRMOV, CODCBE = :CODCBE"
			+ " WHERE CODEMP = :CODEMP"
			+ " AND CODFUNC = :CODFUNC"
			+ " AND REFERENCIA = :REFERENCIA"
			+ " AND TIPMOV = 'M'"
			+ " AND CODEVENTO = :CODEVENTO"
			+ " AND SEQUENCIA = :SEQUENCIA";

		NativeSql sql = null;

		// Declared outside the try, so the finally can return whatever conflicts were gathered,
		// even when an exception ended the loop.
		JsonArray erros   = new JsonArray();

		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();

			JsonObject requestBody = ctx.getJsonRequestBody();

			JsonArray registros = JsonUtils.getJsonArray(requestBody, "registros");
			// Replacement mode is on only for the exact string "S"; a missing or any other value
			// means every movement is inserted.
			boolean SUBSTITUIR = "S".equals(JsonUtils.getString(requestBody, "SUBSTITUIR"));

			sql = new NativeSql(jdbc);

			Iterator<JsonElement> ite = registros.iterator();

			while(ite.hasNext()){

				JsonObject reg = ite.next().getAsJsonObject();
				BigDecimal CODCBE = JsonUtils.getBigDecimal(reg, "CODCBE");

				JapeWrapper eveDAO = JapeFactory.dao("EventosPessoal");
				JapeWrapper cmvDAO = JapeFactory.dao("Beneficiario");
				JapeWrapper benDAO = JapeFactory.dao("Beneficio");
				JapeWrapper cbeDAO = JapeFactory.dao("CentralBeneficio");

				DynamicVO cbeVO = cbeDAO.findByPK(CODCBE);
				DynamicVO benVO = benDAO.findByPK(cbeVO.getProperty("CODBEN"));
				DynamicVO eveVO = eveDAO.findByPK(benVO.getProperty("CODEVENTO"));

				// Centrals already in 'CN' or 'CO' are skipped without an error entry, so a
				// repeated call does not post their movements twice.
				if(("CN".equals(cbeVO.asString("STATUS")) || ("CO".equals(cbeVO.asString("STATUS"))))) {
					continue;
				}

				Collection<DynamicVO> cmvColl = cmvDAO.find(" this.CODCBE = ? ", CODCBE);

				// All movements of a central share the central's REFERENCIA.
				Timestamp REFERENCIA = (Timestamp)cbeVO.getProperty("REFERENCIA");
				// Sequência encontrada por empresa:funcionário:evento (-1 quando não há movimento)
				HashMap<String, BigDecimal> seqEventoFunc = new HashMap<String, BigDecimal>();

				// CODCBE is bound once per central and left in place across resetSqlBuf. Both the
				// INSERT and UPDATE texts appended later depend on it.
				sql.setNamedParameter("CODCBE", CODCBE);

				for(DynamicVO cmvVO : cmvColl) {

					BigDecimal sequencia   = null;
					BigDecimal seqCache    = null;
					boolean hasSequenciaBanco = false;
					// When the beneficiary has its own CODEVENTO, VLREXTRABEN is posted later as a
					// separate movement of that event. Otherwise it is folded into the benefit
					// value. Example: VLRBEN 100 and VLREXTRABEN 20 with no CODEVENTO post one
					// movement of 120; with CODEVENTO set, they post 100 and 20 on two events.
					BigDecimal VLRBEN      = (BigDecimal) cmvVO.getProperty("VLRBEN");
					BigDecimal VLREXTRABEN = (BigDecimal) cmvVO.getProperty("VLREXTRABEN");
					BigDecimal CODEVENTOCMV = (BigDecimal) cmvVO.getProperty("CODEVENTO");
					boolean lancaMovimentoCMV = false;

					if(CODEVENTOCMV != null) {

						lancaMovimentoCMV = true;

					}
					else if(VLREXTRABEN != null) {

						VLRBEN = VLRBEN.add(VLREXTRABEN);

					}

					BigDecimal CODEMP = (BigDecimal)cmvVO.getProperty("CODEMP");
					BigDecimal CODFUNC = (BigDecimal)cmvVO.getProperty("CODFUNC");

					// Clears the text left by the previous statement before the benefit-event
					// statement is chosen below. The common parameters are bound right after.
					sql.resetSqlBuf();

					sql.setNamedParameter("CODEMP", CODEMP);
					sql.setNamedParameter("CODFUNC", CODFUNC);
					sql.setNamedParameter("REFERENCIA", REFERENCIA);
					sql.setNamedParameter("VLRMOV", VLRBEN);
					sql.setNamedParameter("CODEVENTO", benVO.getProperty("CODEVENTO"));

					// Obter a Sequência máxima do Movimento

					sequencia = getMaxSequenciaMov(jdbc, CODEMP, CODFUNC, REFERENCIA, (BigDecimal) benVO.getProperty("CODEVENTO"));

					// The cache key is company:employee:event. On a key's first sighting in this
					// central, its database maximum is cached (or -1 when none exists) and an
					// existing sequence means an existing movement.
					seqCache = seqEventoFunc.get(CODEMP+":"+CODFUNC+":"+(BigDecimal) benVO.getProperty("CODEVENTO"));

					// On later sightings, the current maximum counts as existing only when the
					// cache held a real sequence and the maximum has moved since. Example: with
					// nothing prior the key caches -1 and the first person inserts sequence 0. A
					// dependent then finds max 0 against cache -1, so it inserts 1 instead of
					// updating.
					if(seqCache != null) {

						if(sequencia == null) {
							// An absent maximum becomes -1 so the compareTo below has a value. An
							// insert from here then gets -1 + 1 = 0.
							sequencia = BigDecimal.ONE.negate();
						}

						if(seqCache.compareTo(BigDecimal.ONE.negate()) != 0 && (seqCache.compareTo(sequencia) != 0)) {

							hasSequenciaBanco = true;

						}

					}
					else {

						seqEventoFunc.put(CODEMP + ":" + CODFUNC + ":" + (BigDecimal) benVO.getProperty("CODEVENTO"), sequencia == null ? BigDecimal.ONE.negate() : sequencia);
						hasSequenciaBanco = (sequencia != null);

					}

					// The benefit event is read again for every beneficiary, because eveVO is
					// reassigned to the beneficiary's own event and to CODEVENTOEMP later in this
					// loop.
					eveVO = eveDAO.findByPK(benVO.getProperty("CODEVENTO"));

					String BASEINFREND = (String) eveVO.getProperty("BASEINFREND");
					String OBSERVACAO = "";

					// For events with BASEINFREND 'Y', the movement keeps the beneficiary's own
					// SEQUENCIA (0 for the employee, per getObservacaoMov) instead of max+1. OBS
					// then carries that person's name.
					if("Y".equals(BASEINFREND))
					{
						BigDecimal sequenciaOpt = (BigDecimal) cmvVO.getProperty("SEQUENCIA");

						if(sequencia != null) {

							// If the event already has a movement at or beyond the beneficiary's
							// sequence, the person is reported with company, employee, sequence
							// and name. The continue skips the rest of this beneficiary, including
							// its extra and company movements. Example: max 2 and sequence 1 is an
							// error; sequence 3 goes on.
							if(sequenciaOpt.compareTo(sequencia) <= 0) {

								JsonObject erro = new JsonObject();

								erro.addProperty("CODEMP", CODEMP);
								erro.addProperty("CODFUNC", CODFUNC);
								erro.addProperty("SEQUENCIA", sequenciaOpt);
								erro.addProperty("NOME", getObservacaoMov(jdbc, CODEMP, CODFUNC, sequenciaOpt));

								erros.add(erro);

								continue;

							}

							else {

								// Here sequenciaOpt is greater than sequencia, so this comparison
								// gives false and the movement is inserted with the beneficiary's
								// sequence.
								hasSequenciaBanco = (sequencia.compareTo(sequenciaOpt) >= 0);

							}

						}

						sequencia = sequenciaOpt;
						OBSERVACAO = getObservacaoMov(jdbc, CODEMP, CODFUNC, sequencia);
					}
					else {
						OBSERVACAO = "";
					}

					// UPDATE only with SUBSTITUIR and an existing sequence; otherwise INSERT. The
					// insert sequence is the beneficiary's own for BASEINFREND 'Y', else the
					// maximum plus one, or 0 when there is none. Example: max 3 gives 4.
					if(SUBSTITUIR && hasSequenciaBanco) {
						sql.appendSql(update);
						// The UPDATE text uses only VLRMOV, CODCBE and the key columns, so no
						// event type, unit, OBS or index is bound on this path.
						sql.setNamedParameter("SEQUENCIA", sequencia);
					}
					else {
						sql.appendSql(insert);

						sql.setNamedParameter("SEQUENCIA", "Y".equals(BASEINFREND)?sequencia: (sequencia != null ? sequencia.add(BigDecimal.ONE) : BigDecimal.ZERO));

						sql.setNamedParameter("TIPEVENTO", eveVO.getProperty("TIPEVENTO"));
						sql.setNamedParameter("UNIDADE", eveVO.getProperty("UNIDADE"));
						sql.setNamedParameter("OBSERVACAO", OBSERVACAO);
						// The benefit movement carries the beneficiary index INDBEN; the company
						// movement below carries INDEMP.
						sql.setNamedParameter("INDICE", cmvVO.getProperty("INDBEN"));
					}

					sql.executeUpdate();
					// Clearing the text after each execution lets the next append form a fresh
					// statement while the bound parameters stay.
					sql.resetSqlBuf();

					// The extra movement exists only for beneficiaries with their own CODEVENTO.
					// It repeats the sequence resolution against that event and posts VLREXTRABEN
					// alone.
					if(lancaMovimentoCMV) {

						sequencia = null;
						hasSequenciaBanco = false;

						sequencia = getMaxSequenciaMov(jdbc, CODEMP, CODFUNC, REFERENCIA, (BigDecimal) cmvVO.getProperty("CODEVENTO"));

						seqCache = seqEventoFunc.get(CODEMP+":"+CODFUNC+":"+(BigDecimal) cmvVO.getProperty("CODEVENTO"));
						if(seqCache != null) {

							if(sequencia == null) {
								sequencia = BigDecimal.ONE.negate();
							}

							if(seqCache.compareTo(BigDecimal.ONE.negate()) != 0 && (seqCache.compareTo(sequencia) != 0)) {

								hasSequenciaBanco = true;

							}

						}
						else {

							seqEventoFunc.put(CODEMP + ":" + CODFUNC + ":" + (BigDecimal)cmvVO.getProperty("CODEVENTO"), sequencia == null ? BigDecimal.ONE.negate() : sequencia);
							hasSequenciaBanco = (sequencia != null);

						}

						// Reloads eveVO for the beneficiary's own event, so its BASEINFREND,
						// TIPEVENTO and UNIDADE apply to this movement.
						eveVO = eveDAO.findByPK(cmvVO.getProperty("CODEVENTO"));

						BASEINFREND = (String) eveVO.getProperty("BASEINFREND");
						if("Y".equals(BASEINFREND))
						{
							BigDecimal sequenciaOpt = (BigDecimal) cmvVO.getProperty("SEQUENCIA");

							if(sequencia != null) {

								if(sequenciaOpt.compareTo(sequencia) <= 0) {

									JsonObject erro = new JsonObject();

									erro.addProperty("CODEMP", CODEMP);
									erro.addProperty("CODFUNC", CODFUNC);
									erro.addProperty("SEQUENCIA", sequenciaOpt);
									erro.addProperty("NOME", getObservacaoMov(jdbc, CODEMP, CODFUNC, sequenciaOpt));

									erros.add(erro);

									// A conflict on the extra event also skips this beneficiary's
									// company movement.
									continue;

								}
								else {

									hasSequenciaBanco = (sequencia.compareTo(sequenciaOpt) >= 0);

								}
							}

							sequencia = sequenciaOpt;
							OBSERVACAO = getObservacaoMov(jdbc, CODEMP, CODFUNC, sequencia);

						}
						else {
							OBSERVACAO = "";
						}

						// Only value and event change here; the company, employee and reference
						// bound for the benefit movement still hold.
						sql.setNamedParameter("VLRMOV", VLREXTRABEN);
						sql.setNamedParameter("CODEVENTO", cmvVO.getProperty("CODEVENTO"));

						if(SUBSTITUIR && hasSequenciaBanco) {

							sql.appendSql(update);
							sql.setNamedParameter("SEQUENCIA", sequencia);

						}
						else {

							sql.appendSql(insert);

							sql.setNamedParameter("SEQUENCIA", "Y".equals(BASEINFREND)?sequencia:(sequencia != null ? sequencia.add(BigDecimal.ONE) : BigDecimal.ZERO));

							sql.setNamedParameter("TIPEVENTO", eveVO.getProperty("TIPEVENTO"));
							sql.setNamedParameter("UNIDADE", eveVO.getProperty("UNIDADE"));
							sql.setNamedParameter("OBSERVACAO", OBSERVACAO);
							sql.setNamedParameter("INDICE", cmvVO.getProperty("INDBEN"));
						}

						sql.executeUpdate();
						sql.resetSqlBuf();

					}

					// Lançar o movimento do evento CODEVENTOEMP com o valor VLREMP
					BigDecimal VLREMP = (BigDecimal) cmvVO.getProperty("VLREMP");
					// VLREXTRAEMP is always folded into the company value. Example: VLREMP 30 and
					// VLREXTRAEMP 5 post 35 on CODEVENTOEMP.
					BigDecimal VLREXTRAEMP = (BigDecimal) cmvVO.getProperty("VLREXTRAEMP");

					if(VLREXTRAEMP != null) {

						VLREMP = VLREMP.add(VLREXTRAEMP);

					}

					sequencia = null;
					hasSequenciaBanco = false;

					// Same sequence resolution as above, keyed on the company event, so it shares
					// cache entries with beneficiaries of any event that has the same code.
					sequencia = getMaxSequenciaMov(jdbc, CODEMP, CODFUNC, REFERENCIA, (BigDecimal) benVO.getProperty("CODEVENTOEMP"));

					seqCache = seqEventoFunc.get(CODEMP+":"+CODFUNC+":"+(BigDecimal) benVO.getProperty("CODEVENTOEMP"));
					if(seqCache != null) {

						if(sequencia == null) {
							sequencia = BigDecimal.ONE.negate();
						}

						if(seqCache.compareTo(BigDecimal.ONE.negate()) != 0 && (seqCache.compareTo(sequencia) != 0)) {

							hasSequenciaBanco = true;

						}

					}
					else {

						seqEventoFunc.put(CODEMP + ":" + CODFUNC + ":" + (BigDecimal) benVO.getProperty("CODEVENTOEMP"), sequencia == null ? BigDecimal.ONE.negate() : sequencia);
						hasSequenciaBanco = (sequencia != null);

					}

					// Reloads eveVO for CODEVENTOEMP, whose type, unit and BASEINFREND govern the
					// company movement.
					eveVO = eveDAO.findByPK(benVO.getProperty("CODEVENTOEMP"));

					BASEINFREND = (String) eveVO.getProperty("BASEINFREND");
					if("Y".equals(BASEINFREND))
					{
						BigDecimal sequenciaOpt = (BigDecimal) cmvVO.getProperty("SEQUENCIA");

						if(sequencia != null) {

							if(sequenciaOpt.compareTo(sequencia) <= 0) {

								JsonObject erro = new JsonObject();

								erro.addProperty("CODEMP", CODEMP);
								erro.addProperty("CODFUNC", CODFUNC);
								erro.addProperty("SEQUENCIA", sequenciaOpt);
								erro.addProperty("NOME", getObservacaoMov(jdbc, CODEMP, CODFUNC, sequenciaOpt));

								erros.add(erro);

								continue;

							}
							else {

								hasSequenciaBanco = (sequencia.compareTo(sequenciaOpt) >= 0);

							}

						}

						sequencia = sequenciaOpt;
						OBSERVACAO = getObservacaoMov(jdbc, CODEMP, CODFUNC, sequencia);

					}
					else {
						OBSERVACAO = "";
					}

					// VLRMOV and CODEVENTO are replaced for the company event; CODCBE and the
					// person keys bound earlier still apply.
					sql.setNamedParameter("VLRMOV", VLREMP);
					sql.setNamedParameter("CODEVENTO", benVO.getProperty("CODEVENTOEMP"));

					if(SUBSTITUIR && hasSequenciaBanco) {

						sql.appendSql(update);
						sql.setNamedParameter("SEQUENCIA", sequencia);	

					}
					else {

						sql.appendSql(insert);
						sql.setNamedParameter("SEQUENCIA", "Y".equals(BASEINFREND)?sequencia:(sequencia != null ? sequencia.add(BigDecimal.ONE) : BigDecimal.ZERO));
						sql.setNamedParameter("TIPEVENTO", eveVO.getProperty("TIPEVENTO"));
						sql.setNamedParameter("UNIDADE", eveVO.getProperty("UNIDADE"));
						sql.setNamedParameter("OBSERVACAO", OBSERVACAO);
						// The company movement's INDICE comes from INDEMP, the index computed by
						// the BI_ formula's second pass in calcular.
						sql.setNamedParameter("INDICE", cmvVO.getProperty("INDEMP"));

					}

					sql.executeUpdate();
					sql.resetSqlBuf();
				}

				// The central is set to 'CN' after all of its beneficiaries, including those that
				// produced an error entry.
				FluidUpdateVO updateCentralBeneficio = cbeDAO.prepareToUpdate(cbeVO);

				updateCentralBeneficio
					.set("STATUS", "CN")
					.update();
			}

			// Any conflict undoes the posting: removerMovimentosMOV reads this same request's
			// registros. It deletes the TFPMOV rows of every listed central now in 'CN', including
			// centrals that posted cleanly and centrals already 'CN' before this call, and returns
			// them to 'PE'.
			if(erros.size() > 0) {
				removerMovimentosMOV(ctx);
			}
		}
		catch(Exception e)
		{
			// On an exception, throwExceptionRollingBack runs first and the finally then still
			// writes a success object with the erros gathered so far.
			throwExceptionRollingBack(e);
		}
		finally {
			ctx.setJsonResponse(FolhaReturnObject.createSuccessReturnObject("erros", erros));

			JapeSession.close(hnd);

			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}


	/**
	 * Returns the display name for a sequence of an employee. Sequence 0 maps to NOMEFUNC in
	 * TFPFUN, any other to the matching TFPDPD dependent, and an unknown sequence gives an empty
	 * string. Used as OBS for BASEINFREND movements and as NOME in error entries.
	 */
	private String getObservacaoMov(JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC, BigDecimal SEQUENCIA) throws Exception {

		String OBSERVACAO = "";

		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(jdbc);

			// The union gives one (name, sequence) pair for the employee, pinned at 0, and one per
			// dependent; the outer WHERE picks the requested sequence.
			sql.appendSql("SELECT T.* FROM ( ");
			sql.appendSql("SELECT FUN.NOMEFUNC AS NOME, 0 AS SEQUENCIA FROM TFPFUN FUN WHERE FUN.CODEMP = :CODEMP AND FUN.CODFUNC = :CODFUNC ");
			sql.appendSql("UNION ");
			sql.appendSql("SELECT DPD.NOMEDEPEND AS NOME, DPD.SEQUENCIA FROM TFPDPD DPD WHERE DPD.CODEMP = :CODEMP AND DPD.CODFUNC = :CODFUNC ");
			sql.appendSql(") T WHERE SEQUENCIA = :SEQUENCIA");

			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);

			res = sql.executeQuery();

			if(res.next()) {
				OBSERVACAO = res.getString("NOME");
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
		finally {

			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if(res != null) {
				res.close();
				res = null;
			}

		}

		return OBSERVACAO;
	}


	/**
	 * Returns MAX(SEQUENCIA) of manual movements for company, employee, reference and event. The
	 * aggregate always gives one row, whose value is null when no movement exists;
	 * lancaMovimentosMOV reads that null as no sequence yet.
	 */
	private BigDecimal getMaxSequenciaMov(JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp REFERENCIA, BigDecimal CODEVENTO) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		BigDecimal sequencia = null;

		try {
			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT MAX(SEQUENCIA) AS SEQ FROM TFPMOV ");
			sql.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND TIPMOV = 'M' AND CODEVENTO = :CODEVENTO");

			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("REFERENCIA", REFERENCIA);
			sql.setNamedParameter("CODEVENTO", CODEVENTO);

			res = sql.executeQuery();

			if(res.next()) {
				sequencia = res.getBigDecimal("SEQ");
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
		finally {

			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if(res != null) {
				res.close();
				res = null;
			}

		}

		return sequencia;
	}


	/**
	 * Integrates each listed central in status 'CN' with finance. It builds a FinanceiroConf from
	 * BeneficiosHelper.getInformacoesIntegracao, one RateioPayroll per distinct employee valued by
	 * getValorIndividualFunc, runs FinanceiroIntegrator, and sets the central to 'CO'. Errors from
	 * every central are collected, named and returned under "erros".
	 */
	public void integrarFinanceiro(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		JsonObject requestBody = ctx.getJsonRequestBody();
		JsonObject result = new JsonObject();
		JsonArray erros = new JsonArray();

		SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");

		JsonArray registros = JsonUtils.getJsonArray(requestBody, "registros");
		Timestamp REFERENCIA = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
		// Every rateio is built for payroll type 'N', the same type calcular uses.
		String TIPFOLHA = "N";
		String DTNEG = JsonUtils.getString(requestBody, "DTNEG");
		String DTSAIDA = JsonUtils.getString(requestBody, "DTSAIDA");
		// LANCUNICO switches to one aggregated entry for the whole central. USAFUNCPARC takes each
		// employee's partner instead of the configured one.
		Boolean LANCUNICO = JsonUtils.getBoolean(requestBody, "LANCUNICO");
		Boolean USAFUNCPARC = JsonUtils.getBoolean(requestBody, "USAFUNCPARC");

		try {
			
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// Opens the wrapper's session; the finally closes it through jdbc.closeSession after
			// the Jape session.
			JdbcWrapperFolha.openSession(jdbc);
			
			Iterator<JsonElement> ite = registros.iterator();
			while (ite.hasNext()) {
				JsonObject reg = ite.next().getAsJsonObject();
				BigDecimal CODCBE = JsonUtils.getBigDecimal(reg, "CODCBE");

				JsonObject integraInfo = BeneficiosHelper.getInformacoesIntegracao(CODCBE);
				
				// Centrals not in 'CN' are skipped silently, so only posted centrals reach finance
				// and a concluded one is not integrated twice.
				if (!"CN".equals(JsonUtils.getString(integraInfo, "STATUS"))) {
					continue;
				}

				JsonArray beneficiarios = BeneficiosHelper.getBeneficiarios(CODCBE);
				
				// The history text is the central's DESCRICAO, " - " and the Timestamp's own
				// toString text for REFERENCIA.
				String HISTORICO = JsonUtils.getString(integraInfo, "DESCRICAO") + " - " + REFERENCIA;

				FinanceiroConf conf = new FinanceiroConf();
				conf.codUsu = AuthenticationInfo.getCurrent().getUserID();
				conf.codParc = JsonUtils.getBigDecimal(integraInfo, "CODPARC");
				conf.codNat = JsonUtils.getBigDecimal(integraInfo, "CODNAT");
				conf.codProj = JsonUtils.getBigDecimal(integraInfo, "CODPROJ");
				conf.codTipTit = JsonUtils.getBigDecimal(integraInfo, "CODTIPTIT");
				conf.codCenCus = JsonUtils.getBigDecimal(integraInfo, "CODCENCUS");
				conf.useFuncParc = USAFUNCPARC;
				conf.tipoMarCch = "I";
				conf.historico = HISTORICO;
				conf.setTipoPer(jdbc, JsonUtils.getBigDecimal(integraInfo, "CODTIPOPER"));
				conf.codTabCoint = JsonUtils.getBigDecimal(integraInfo, "CODCTABCOINT");
				conf.codBco = JsonUtils.getBigDecimal(integraInfo, "CODBCO");

				// A missing cost centre becomes 0 before the dates are set.
				if (conf.codCenCus == null)
					conf.codCenCus = BigDecimal.ZERO;
				// The due date comes from the integration info, while the negotiation and exit
				// dates come from the request.
				conf.setDates(JsonUtils.getString(integraInfo, "DTVENC"), DTNEG, DTSAIDA);

				conf.codNat = JsonUtils.getBigDecimal(integraInfo, "CODNAT");
				conf.numNota = JsonUtils.getBigDecimal(integraInfo, "NUMNOTA");

				List<RateioPayroll> rateios = new ArrayList<RateioPayroll>(beneficiarios.size());

				float valorTotal = 0;

				// evita lançar o mesmo funcionário (CODEMP:CODFUNC) mais de uma vez
				HashMap<String, Boolean> benAdicionados = new HashMap<String, Boolean>();

				for (int i = 0; i < beneficiarios.size(); i++) {
					JsonObject func = beneficiarios.get(i).getAsJsonObject();

					BigDecimal CODEMP = JsonUtils.getBigDecimal(func, "CODEMP");
					BigDecimal CODFUNC = JsonUtils.getBigDecimal(func, "CODFUNC");
					BigDecimal CODPARC = JsonUtils.getBigDecimal(integraInfo, "CODPARC");
					
					// Dependents appear as separate beneficiaries but share CODEMP:CODFUNC.
					// getValorIndividualFunc already sums every movement of the employee for the
					// central, so only the first occurrence creates a rateio and the value is not
					// counted twice.
					if(benAdicionados.get(CODEMP + ":" + CODFUNC) == null) {
						
						benAdicionados.put(CODEMP + ":" + CODFUNC, true);
						
						float valorIndividual = 0;
	
						valorIndividual = getValorIndividualFunc(CODEMP, CODFUNC,
																	 REFERENCIA,
																	 CODCBE);

						// With USAFUNCPARC the partner is looked up per employee through
						// FinanceiroFolhaSPBean; otherwise the central's configured partner is
						// used.
						if (USAFUNCPARC) {
							CODPARC = FinanceiroFolhaSPBean.getFuncCodParc(jdbc, CODEMP, CODFUNC);
						} else {
							CODPARC = JsonUtils.getBigDecimal(integraInfo, "CODPARC");
						}

						// The total is accumulated only in single-entry mode. Example: employees
						// netting 120 and 80 give valorTotal 200.
						if (LANCUNICO) {
							valorTotal += valorIndividual;
						}

						// Each rateio gets the shared conf and is flagged as a benefit
						// integration.
						RateioPayroll rateio = new RateioPayroll(CODFUNC, CODEMP, CODPARC, REFERENCIA, TIPFOLHA, valorIndividual, null);
						rateio.setConf(conf);
						rateio.setIntegracaoBeneficio(true);
						rateios.add(rateio);
					}

				}
				
				// In single-entry mode every rateio is rewritten with the configured partner, the
				// total, the cost centre and the history. The same values go into lancUnicoData
				// for the integrator.
				JsonObject lancUnicoData = new JsonObject();
				if (LANCUNICO) {
					for (RateioPayroll rat : rateios) {
						rat.setAsLancUnico(JsonUtils.getBigDecimal(integraInfo, "CODPARC"), valorTotal, JsonUtils.getBigDecimal(integraInfo, "CODCENCUS"), HISTORICO);
					}
					lancUnicoData.addProperty("codCenCus", JsonUtils.getBigDecimal(integraInfo, "CODCENCUS"));
					lancUnicoData.addProperty("codParc", JsonUtils.getBigDecimal(integraInfo, "CODPARC"));
					lancUnicoData.addProperty("salLiqTotal", valorTotal);
					lancUnicoData.addProperty("historico", HISTORICO);
				}

				FinanceiroIntegrator integrator = new FinanceiroIntegrator(rateios, LANCUNICO, lancUnicoData, conf);
				
				integrator.setIntegracaoBeneficio(true);
				// Integrator errors are appended across centrals. The status still changes to 'CO'
				// right after, whether or not this central produced errors.
				erros.addAll(integrator.start());

				BeneficiosHelper.atualizarStatusCBE(CODCBE, "CO");
			}

			// Error entries get employee names added before the success object is built.
			if (erros != null)
				erros = BeneficiosHelper.adicionarNomeFuncErros(erros);

			result = FolhaReturnObject.createSuccessReturnObject("erros", erros);
		} catch (Exception e) {
			e.printStackTrace();
			// The error is printed and rethrown, and the finally still writes result. That is the
			// empty object when the failure came before the success object was built.
			throw e;
		}finally {
			JapeSession.close(hnd);
			jdbc.closeSession();
			ctx.setJsonResponse(result);
		}

	}

	
	/**
	 * Steps back from integration: for each listed central it calls atualizarStatusCBE with 'CN'
	 * and 'CO', the reverse of the 'CO' set by integrarFinanceiro. It writes no JSON response.
	 */
	public void desfazerStatusFinanceiro(ServiceContext ctx) throws Exception {
		
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray registros = JsonUtils.getJsonArray(requestBody, "registros");

			Iterator<JsonElement> ite = registros.iterator();
			while (ite.hasNext()) {
				JsonObject reg = ite.next().getAsJsonObject();
				BigDecimal CODCBE = JsonUtils.getBigDecimal(reg, "CODCBE");

				BeneficiosHelper.atualizarStatusCBE(CODCBE, "CN", "CO");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	
	/**
	 * Net benefit value of one employee in a central. Each ORIGEM 'B' movement of that reference
	 * and central has its VLRMOV multiplied by its own TIPEVENTO before summing. Example: rows
	 * (100, TIPEVENTO 1) and (30, TIPEVENTO 2) give 160. No rows give 0, and the result is
	 * returned as a float.
	 */
	private float getValorIndividualFunc(BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, BigDecimal codCbe) throws Exception {
	    float valor = 0;
		String select;
		String where;
		Object[] params;

		try {
			select = "SUM(VLRMOV * TIPEVENTO)";
			where = "CODFUNC = ? AND CODEMP = ? AND REFERENCIA = ? AND CODCBE = ? AND ORIGEM = 'B'";

			params = new Object[] { codFunc, codEmp, referencia, codCbe };

			valor = BigDecimalUtil.getValueOrZero(
							NativeSql.getBigDecimal(
								select, "TFPMOV", where, params
							)
					).floatValue();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return valor;
	}

	
	/**
	 * Inserts one TGFRAT apportionment row at 100 percent, with origin 'F' and the current time,
	 * for whatever NUFIN is the maximum in TGFFIN when the insert runs. Nature, cost centre and
	 * project come from the given configuration as strings.
	 */
	private void fazerRateio(JsonObject configIntegracao) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sqlInsertRateio = null;

		try {

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			sqlInsertRateio = new NativeSql(jdbc);

			sqlInsertRateio.appendSql("INSERT INTO TGFRAT");
			sqlInsertRateio.appendSql(" (NUFIN, ORIGEM, CODNAT, CODCENCUS, CODPROJ, PERCRATEIO, DTALTER)");
			sqlInsertRateio.appendSql(" VALUES (");
			sqlInsertRateio.appendSql("(SELECT MAX(NUFIN) FROM TGFFIN)");
			sqlInsertRateio.appendSql(", :ORIGEM, :CODNAT, :CODCENCUS, :CODPROJ, :PERCRATEIO, :DTALTER)");

			sqlInsertRateio.setNamedParameter("ORIGEM", "F");
			sqlInsertRateio.setNamedParameter("CODNAT", JsonUtils.getString(configIntegracao, "CODNAT"));
			sqlInsertRateio.setNamedParameter("CODCENCUS", JsonUtils.getString(configIntegracao, "CODCENCUS"));
			sqlInsertRateio.setNamedParameter("CODPROJ", JsonUtils.getString(configIntegracao, "CODPROJ"));
			sqlInsertRateio.setNamedParameter("PERCRATEIO", BigDecimal.valueOf(100));
			sqlInsertRateio.setNamedParameter("DTALTER", TimeUtils.getNow());

			sqlInsertRateio.executeUpdate();

		} catch (Exception e) {
			throw e;
		} finally {
			if (sqlInsertRateio != null) {
				NativeSql.releaseResources(sqlInsertRateio);
				sqlInsertRateio = null;
			}
			try {
				JdbcWrapper.closeSession(jdbc);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			JapeSession.close(hnd);
		}

	}


	/**
	 * Reads one TFPFIN configuration by CODTFPFIN into a JsonObject of string values. It returns
	 * null when the code does not exist, so callers must check before reading fields.
	 */
	private JsonObject getConfigIntegracaoParaRateio(Integer codConfig) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet resConfig = null;
		JsonObject configIntegracao = null;

		try {

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT HISTORICO, CODNAT, CODTIPOPER, CODPROJ, CODTIPTIT, CODCTABCOINT, CODCENCUS, CODPARC");
			sql.appendSql(" FROM TFPFIN WHERE CODTFPFIN = :CODTFPFIN");

			sql.setNamedParameter("CODTFPFIN", codConfig);

			resConfig = sql.executeQuery();

			if (resConfig.next()) {
				configIntegracao = new JsonObject();

				configIntegracao.addProperty("HISTORICO", resConfig.getString("HISTORICO"));
				configIntegracao.addProperty("CODNAT", resConfig.getString("CODNAT"));
				configIntegracao.addProperty("CODTIPOPER", resConfig.getString("CODTIPOPER"));
				configIntegracao.addProperty("CODPROJ", resConfig.getString("CODPROJ"));
				configIntegracao.addProperty("CODTIPTIT", resConfig.getString("CODTIPTIT"));
				configIntegracao.addProperty("CODCTABCOINT", resConfig.getString("CODCTABCOINT"));
				configIntegracao.addProperty("CODCENCUS", resConfig.getString("CODCENCUS"));
				configIntegracao.addProperty("CODPARC", resConfig.getString("CODPARC"));
			}

		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (resConfig != null) {
					resConfig.close();
					resConfig = null;
				}
			} catch (Exception e2) {
				resConfig = null;
				e2.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			try {
				JdbcWrapper.closeSession(jdbc);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			JapeSession.close(hnd);
		}

		return configIntegracao;
	}


	/**
	 * Returns the event's CODCENCUS from TFPEVE, or null when the event is absent or has no cost
	 * centre. It opens and closes its own Jape and JDBC sessions.
	 */
	private BigDecimal getCodCenCusFromTFPEVE(BigDecimal codEve) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		String query = "SELECT CODCENCUS FROM TFPEVE WHERE CODEVENTO=:CODEVENTO";
		NativeSql sql = null;
		ResultSet rs = null;
		BigDecimal codCenCus = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEVENTO", codEve);
			rs = sql.executeQuery();
			if (rs.next()) {
				codCenCus = rs.getBigDecimal("CODCENCUS");
			}
		} catch (Exception e) {
			throw e;
		} finally {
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
			try {
				JdbcWrapper.closeSession(jdbc);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			JapeSession.close(hnd);

		}

		return codCenCus;

	}


	/**
	 * Rebuilds the automatic beneficiaries of each listed central from the benefit's enrolments:
	 * employees in TFPFBE get sequence 0, and dependents in TFPDFB keep theirs. Rows with MANUAL
	 * 'S' (from incluirManual and incluirBeneficiariosLote) or 'G' (from lancamentoSelecionados)
	 * survive. Every other row of the central is deleted and recreated as MANUAL 'N'.
	 */
	public void vincular(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		NativeSql nsql = null;

		ResultSet rset = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
			jdbc = dwf.getJdbcWrapper();

			JsonObject requestBody = ctx.getJsonRequestBody();

			JsonArray registros = JsonUtils.getJsonArray(requestBody, "registros");

			// The union query is prepared once with statement reuse and rebound with each
			// central's CODBEN.
			nsql = new NativeSql(jdbc);
			nsql.setReuseStatements(true);
			nsql.appendSql(" SELECT  ");
			nsql.appendSql(" \tCODEMP, ");
			nsql.appendSql(" \tCODFUNC, ");
			nsql.appendSql(" \tSEQUENCIA ");
			nsql.appendSql(" FROM ( ");
			nsql.appendSql(" SELECT  ");
			nsql.appendSql("   CODFUNC, ");
			nsql.appendSql("   CODEMP, ");
			nsql.appendSql("   CODBEN, ");
			nsql.appendSql("   0 SEQUENCIA ");
			nsql.appendSql(" FROM TFPFBE ");
			nsql.appendSql(" UNION ALL ");
			nsql.appendSql(" SELECT  ");
			nsql.appendSql("   CODFUNC, ");
			nsql.appendSql("   CODEMP, ");
			nsql.appendSql("   CODBEN, ");
			nsql.appendSql("   SEQUENCIA ");
			nsql.appendSql(" FROM TFPDFB)B ");
			nsql.appendSql(" WHERE CODBEN = :CODBEN ");
			
			Iterator<JsonElement> ite = registros.iterator();
			while (ite.hasNext()) {
				JsonObject registro = ite.next().getAsJsonObject();

				BigDecimal CODCBE = JsonUtils.getBigDecimal(registro, "CODCBE");

				JapeWrapper cbeDAO = JapeFactory.dao("CentralBeneficio");
				DynamicVO cbeVO = cbeDAO.findByPK(CODCBE);

				nsql.setNamedParameter("CODBEN", cbeVO.getProperty("CODBEN"));

				// The previous central's result set is closed before the next query is run.
				if (rset != null) {
					rset.close();
				}

				rset = nsql.executeQuery();

				JapeWrapper cmvDAO = JapeFactory.dao("Beneficiario");
				// Deleting before inserting makes a repeated call rebuild the automatic rows
				// instead of piling them up.
				cmvDAO.deleteByCriteria(" CODCBE = ? AND MANUAL NOT IN ('S','G')", CODCBE);

				FluidCreateVO cmvVO = null;
				while (rset.next()) {
					// Each new row takes MAX(CODCMV)+1 read just before it, so each save must land
					// before the next read. Example: MAX 41 gives 42, then 43.
					BigDecimal codCmv = new BigDecimal(getProximoCodCmv(jdbc).intValue());
					cmvVO = cmvDAO.create();
					cmvVO.set("CODCMV", codCmv);
					// Values are read with getLong and wrapped as BigDecimal, so a NULL code would
					// become 0.
					cmvVO.set("CODEMP", new BigDecimal(rset.getLong("CODEMP")));
					cmvVO.set("CODFUNC", new BigDecimal(rset.getLong("CODFUNC")));
					cmvVO.set("SEQUENCIA", new BigDecimal(rset.getLong("SEQUENCIA")));
					cmvVO.set("MANUAL", "N");
					cmvVO.set("CODCBE", CODCBE);
					cmvVO.save();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			// The error is printed before the rollback path; the finally releases the query and
			// result set and closes both sessions.
			throwExceptionRollingBack(e);
		} finally {
			if (nsql != null) {
				NativeSql.releaseResources(nsql);
				nsql = null;
			}
			if (rset != null) {
				rset.close();
				rset = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}


	/*
	 * Lista os funcionários (e, para o tipo de benefício 4, também os dependentes) para seleção
	*/
	public void getFuncionarios(ServiceContext ctx) throws Exception {

		// Iniciando variáveis Padrão
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = null;
		NativeSql sql = null;
		FolhaSqlProvider sqlProvider = null;
		ResultSet res = null;

		try {

			hnd = JapeSession.open();
			// Opens the connection through DBUtils rather than the entity facade;
			// DBUtils.closeConnections closes it together with the Jape session in the finally.
			jdbc = DBUtils.openConnection();

			// Lendo os dados
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject options = JsonUtils.getJsonObject(requestBody, "options");
			JsonObject variables = JsonUtils.getJsonObject(options, "variables");

			// A missing TIPOBENEFICIO becomes 0, which lists employees only.
			BigDecimal TIPOBENEFICIO = BigDecimalUtil.getValueOrZero(JsonUtils.getBigDecimal(variables, "TIPOBENEFICIO"));

			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

			// Montando a query
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append( " SELECT ");
			stringBuilder.append( " FUN.EMAIL, ");
			stringBuilder.append( " FUN.CODFUNC, ");
			stringBuilder.append( " FUN.NOMEFUNC, ");
			stringBuilder.append( " '' AS NOMEDEPEND, ");
			stringBuilder.append( " FUN.CODCATEGESOCIAL, ");
			stringBuilder.append( " (SELECT RAZAOSOCIAL FROM TSIEMP WHERE CODEMP = FUN.CODEMP) AS RAZAOSOCIAL,");
			stringBuilder.append( " FUN.CODEMP, ");
			stringBuilder.append( " FUN.CODDEP, ");
			stringBuilder.append( " FUN.CODCARGO, ");
			stringBuilder.append( " FUN.VINCULO, ");
			stringBuilder.append( " FUN.CODSIND, ");
			stringBuilder.append( " FUN.DTADM, ");
			stringBuilder.append( " FUN.DTDEM, ");
			stringBuilder.append( " FUN.SEXO, ");
			stringBuilder.append( " FUN.SITUACAO, ");
			stringBuilder.append( " FUN.CODFUNCAO, ");
			stringBuilder.append( " (SELECT DESCRDEP FROM TFPDEP WHERE CODDEP = FUN.CODDEP) AS DEPARTAMENTO,");
			stringBuilder.append( " (SELECT DESCRCARGO FROM TFPCAR WHERE CODCARGO = FUN.CODCARGO) AS CARGO,");
			stringBuilder.append( " (SELECT NOMESIND FROM TFPSIN WHERE CODSIND = FUN.CODSIND) AS SINDICATO,");
			stringBuilder.append( " 'N' AS EHDPD,");
			stringBuilder.append( " 0 AS SEQUENCIA,");
			stringBuilder.append( " FUN.TIPSAL ");
			stringBuilder.append( " FROM TFPFUN FUN ");
			// Employees with SITUACAO 0 or 8 and companies whose TFPEMP.ATIVO is not 'S' are left
			// out. Employee rows carry EHDPD 'N', sequence 0 and an empty NOMEDEPEND.
			stringBuilder.append( " WHERE FUN.SITUACAO NOT IN (0, 8)");
			stringBuilder.append( "  AND (SELECT ATIVO FROM TFPEMP WHERE CODEMP = FUN.CODEMP) = 'S'");

			// Type 4 adds each listed employee's dependents as rows with EHDPD 'S' and the
			// dependent's sequence. UNION also drops identical rows across both parts.
			if(TIPOBENEFICIO.compareTo(BigDecimal.valueOf(4))==0){
				stringBuilder.append( " UNION");
				stringBuilder.append( " SELECT");
				stringBuilder.append( " FUN.EMAIL, ");
				stringBuilder.append( " FUN.CODFUNC, ");
				stringBuilder.append( " FUN.NOMEFUNC, ");
				stringBuilder.append( " DPD.NOMEDEPEND, ");
				stringBuilder.append( " FUN.CODCATEGESOCIAL, ");
				stringBuilder.append( " (SELECT RAZAOSOCIAL FROM TSIEMP WHERE CODEMP = FUN.CODEMP) AS RAZAOSOCIAL,");
				stringBuilder.append( " FUN.CODEMP, ");
				stringBuilder.append( " FUN.CODDEP, ");
				stringBuilder.append( " FUN.CODCARGO, ");
				stringBuilder.append( " FUN.VINCULO, ");
				stringBuilder.append( " FUN.CODSIND, ");
				stringBuilder.append( " FUN.DTADM, ");
				stringBuilder.append( " FUN.DTDEM, ");
				stringBuilder.append( " FUN.SEXO, ");
				stringBuilder.append( " FUN.SITUACAO, ");
				stringBuilder.append( " FUN.CODFUNCAO, ");
				stringBuilder.append( " (SELECT DESCRDEP FROM TFPDEP WHERE CODDEP = FUN.CODDEP) AS DEPARTAMENTO,");
				stringBuilder.append( " (SELECT DESCRCARGO FROM TFPCAR WHERE CODCARGO = FUN.CODCARGO) AS CARGO,");
				stringBuilder.append( " (SELECT NOMESIND FROM TFPSIN WHERE CODSIND = FUN.CODSIND) AS SINDICATO,");
				stringBuilder.append( " 'S' AS EHDPD,");
				stringBuilder.append( " DPD.SEQUENCIA,");
				stringBuilder.append( " FUN.TIPSAL ");
				stringBuilder.append( " FROM TFPDPD DPD");
				stringBuilder.append( " INNER JOIN TFPFUN FUN ON DPD.CODEMP = FUN.CODEMP AND DPD.CODFUNC = FUN.CODFUNC");
				stringBuilder.append( " WHERE FUN.SITUACAO NOT IN (0, 8)");
				stringBuilder.append( "  AND (SELECT ATIVO FROM TFPEMP WHERE CODEMP = FUN.CODEMP) = 'S'");
			}

				// Preparando o sql
				sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
					.setJsonInfo(jsonInfo)
					.useAsSubSelect()
					.setOracle(jdbc.isOracle())
					.build();
				// The provider wraps the statement as a sub-select, so the client's jsonInfo
				// filters and ordering apply on top of it.
				sqlProvider.setSqlStatement(stringBuilder.toString());

				sql = sqlProvider.getNativeSql(jdbc);
				res = sql.executeQuery();

				JsonArray result = new JsonArray();
				while(res.next()){
					JsonObject resultJson = new JsonObject();
					resultJson.addProperty("CODFUNC", res.getString("CODFUNC"));
					// Names are passed through AnalyticUtils.upperCaseFirsts before being sent to
					// the client.
					resultJson.addProperty("NOMEFUNC", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
					resultJson.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
					resultJson.addProperty("RAZAOSOCIAL", AnalyticUtils.upperCaseFirsts(res.getString("RAZAOSOCIAL")));
					resultJson.addProperty("DEPARTAMENTO", AnalyticUtils.upperCaseFirsts(res.getString("DEPARTAMENTO")));
					resultJson.addProperty("SEXO", res.getString("SEXO"));
					resultJson.addProperty("NOMEDEPEND", AnalyticUtils.upperCaseFirsts(res.getString("NOMEDEPEND")));
					resultJson.addProperty("EHDPD", res.getString("EHDPD"));
					resultJson.addProperty("SEQUENCIA", res.getBigDecimal("SEQUENCIA"));
					// A null or empty EMAIL is sent as an empty string.
					resultJson.addProperty("EMAIL", (res.getString("EMAIL") != null && !"".equals(res.getString("EMAIL"))) ? res.getString("EMAIL") : "");

					result.add( resultJson );
				}

				json = FolhaReturnObject.createSuccessReturnObject("funcionarios", result, sqlProvider);

		} catch (Exception ex) {

			// The stack trace is printed, an exception JSON replaces the answer, and the
			// transaction is marked rollback-only when a context exists.
			ex.printStackTrace();
			// Retornando erro
			json = FolhaReturnObject.createExceptionReturnObject("#Falha ao carregar# funcionários para seleção.", ex);


			// Rollback
			if (context != null) {
				context.setRollbackOnly();
			}

		} finally {
			// Responde
			ctx.setJsonResponse(json);


			//Fecha conexões
			DBUtils.closeConnections(jdbc, hnd);
			DBUtils.closeConnections(res, sql);
			if (sqlProvider != null) {
				sqlProvider.releaseResources();
				sqlProvider = null;
			}
		}
	}


	/**
	 * Adds each selected person to the given central as a MANUAL 'S' beneficiary, with all values
	 * and QTDITE at 0. Codes start at MAX(CODCMV)+1, read once, and rise by one per row: for
	 * example, MAX 41 with three rows gives 42, 43 and 44.
	 */
	public void incluirBeneficiariosLote(ServiceContext ctx) throws Exception {

		// Iniciando variáveis Padrão
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = null;
		NativeSql sql = null;

		try {

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			// Lendo os dados
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal CODCBE = JsonUtils.getBigDecimal(requestBody, "CODCBE");
			JsonArray registros = JsonUtils.getJsonArray(requestBody, "registros");

			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			sql.appendSql(
					"INSERT INTO TFPCMV (CODCMV, CODCBE, CODEMP, CODFUNC, SEQUENCIA, MANUAL, VLREMP, VLRBEN, VLREXTRAEMP, VLREXTRABEN, QTDITE)");
			sql.appendSql("VALUES (:CODCMV, :CODCBE, :CODEMP, :CODFUNC, :SEQUENCIA, :MANUAL, :VLREMP, :VLRBEN, :VLREXTRAEMP, :VLREXTRABEN, :QTDITE)");

			Iterator<JsonElement> ite = registros.iterator();
			Integer CODCMV = getProximoCodCmv(jdbc);

			// Central, MANUAL, the zero values and QTDITE are bound once and reused for every
			// insert; only code, company, employee and sequence change per row.
			sql.setNamedParameter("CODCBE", CODCBE);
			sql.setNamedParameter("MANUAL", "S");
			sql.setNamedParameter("VLREMP", 0);
			sql.setNamedParameter("VLRBEN", 0);
			sql.setNamedParameter("VLREXTRABEN", 0);
			sql.setNamedParameter("VLREXTRAEMP", 0);
			sql.setNamedParameter("QTDITE", 0);

			while (ite.hasNext()) {


				JsonObject reg = ite.next().getAsJsonObject();

				sql.setNamedParameter("CODCMV", CODCMV);
				sql.setNamedParameter("CODEMP", JsonUtils.getBigDecimal(reg, "CODEMP"));
				sql.setNamedParameter("CODFUNC", JsonUtils.getBigDecimal(reg, "CODFUNC"));
				// SEQUENCIA tells the employee (0) from a dependent, as in getFuncionarios.
				sql.setNamedParameter("SEQUENCIA", JsonUtils.getBigDecimal(reg, "SEQUENCIA"));

				sql.executeUpdate();

				CODCMV++;
			}

			// Respondendo
			json = FolhaReturnObject.createSuccessReturnObject();

		} catch (Exception ex) {
			ex.printStackTrace();
			// Retornando erro
			json = FolhaReturnObject.createExceptionReturnObject("#Falha ao incluir# beneficiários.", ex);

			// Rollback
			if (context != null) {
				// Marks rollback-only when a context exists; the finally still answers with the
				// exception JSON.
				context.setRollbackOnly();
			}
		} finally {

			// Responde
			ctx.setJsonResponse(json);

			// Fechar a sessão se estiver aberta
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

	}


	/**
	 * Adds one manual beneficiary built from XML params (codcbe, codemp and codfunc are required)
	 * plus optional JSON adFields for extra columns. The row is saved only when no row with the
	 * same company, employee, central, sequence and event exists. A duplicate answers {incluido:
	 * 'N'}; a new row answers an empty object.
	 */
	public void incluirManual(ServiceContext ctx) throws Exception {

		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

		BigDecimal codCbe = XMLUtils.getRequiredAttributeAsBigDecimal(params, "codcbe");
		BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(params, "codemp");
		BigDecimal codFunc = XMLUtils.getRequiredAttributeAsBigDecimal(params, "codfunc");

		// Definindo o retorno
		JsonObject resultJson = new JsonObject();

		BigDecimal codEvento;

		// An event or value attribute that is missing or fails to parse becomes null instead of
		// stopping the call.
		try{
			codEvento = XMLUtils.getAttributeAsBigDecimal(params, "codevento");
		}catch(Exception e){
			codEvento = null;
		}

		BigDecimal vlrBen;
		try{
			vlrBen = XMLUtils.getAttributeAsBigDecimal(params, "vlrben");
		}catch(Exception e){
			vlrBen = null;
		}

		JsonArray adFields = null;
		try {
			// A body without a readable adFields array leaves adFields null and the extra columns
			// unset.
			adFields = ctx.getJsonRequestBody().getAsJsonArray("adFields");
		} catch (Exception e) {}

		BigDecimal sequencia = BigDecimal.ZERO;
		// Sequence, extras and quantity default to 0 when the attribute is missing, empty or the
		// literal text "null". Example: sequencia="2" selects dependent 2, while sequencia="null"
		// selects the employee.
		String retorno = XMLUtils.getAttributeAsString(params, "sequencia");
		if (!StringUtils.isEmpty(retorno) && !"null".equalsIgnoreCase(retorno)) {
				sequencia = XMLUtils.getAttributeAsBigDecimal(params, "sequencia");
		}

		BigDecimal vlrExtraBen = BigDecimal.ZERO;
		retorno = XMLUtils.getAttributeAsString(params, "vlrextraben");
		if (!StringUtils.isEmpty(retorno) && !"null".equalsIgnoreCase(retorno)) {
				vlrExtraBen = XMLUtils.getAttributeAsBigDecimal(params, "vlrextraben");
		}

		BigDecimal vlrExtraEmp = BigDecimal.ZERO;
		retorno = XMLUtils.getAttributeAsString(params, "vlrextraemp");
		if (!StringUtils.isEmpty(retorno) && !"null".equalsIgnoreCase(retorno)) {
			vlrExtraEmp = XMLUtils.getAttributeAsBigDecimal(params, "vlrextraemp");
		}

		BigDecimal qtdIte = BigDecimal.ZERO;
		retorno = XMLUtils.getAttributeAsString(params, "qtdite");
		if (!StringUtils.isEmpty(retorno) && !"null".equalsIgnoreCase(retorno)) {
			qtdIte = XMLUtils.getAttributeAsBigDecimal(params, "qtdite");
		}

		// Setando conexão
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
			jdbc = dwf.getJdbcWrapper();

			JapeWrapper cmvDAO = JapeFactory.dao("Beneficiario");
			BigDecimal codCmv = new BigDecimal(getProximoCodCmv(jdbc));

			FluidCreateVO cmvVO = null;
			cmvVO = cmvDAO.create();

			cmvVO.set("CODCMV", codCmv);
			cmvVO.set("CODCBE", codCbe);
			cmvVO.set("CODEMP", codEmp);
			cmvVO.set("CODFUNC", codFunc);
			cmvVO.set("CODEVENTO", codEvento);
			cmvVO.set("SEQUENCIA",sequencia);
			cmvVO.set("MANUAL", "S");
			// A manual beneficiary always starts with a company value of 0.
			cmvVO.set("VLREMP", BigDecimal.ZERO);
			cmvVO.set("VLRBEN", vlrBen);
			cmvVO.set("VLREXTRABEN",vlrExtraBen);
			cmvVO.set("VLREXTRAEMP",vlrExtraEmp);
			cmvVO.set("QTDITE",qtdIte);

			if (adFields != null) {
				for (JsonElement je : adFields) {
					JsonObject field = je.getAsJsonObject();
					String type = JsonUtils.getString(field, "type");
					String name = JsonUtils.getString(field, "name");

					if (type.equals("number")) {

						cmvVO.set(name, JsonUtils.getBigDecimal(field, "value"));

					} else if (type.equals("D")) {

						if (!"".equals(JsonUtils.getString(field, "value"))) {
							cmvVO.set(name,
									new Date(TimeUtils.toDate(JsonUtils.getString(field, "value"))));
						}
					} else {
						cmvVO.set(name, JsonUtils.getString(field, "value"));
					}
				}
			}

			// The duplicate check runs after the VO is built but before saving, and uses its own
			// session.
			boolean exist = existeBeneficiario(codEmp, codFunc, codCbe,sequencia,codEvento);

			if (!exist) {
				cmvVO.save();
			} else {
				String incluido = "N";
				resultJson = FolhaReturnObject.createSuccessReturnObject("incluido", incluido);
			}


		} catch (Exception e) {
			e.printStackTrace();
			this.throwExceptionRollingBack(e);
		} finally {

			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);

			ctx.setJsonResponse(resultJson);
		}
	}


	/**
	 * True when a TFPCMV row matches company, employee, central, sequence and event. A null event
	 * is written as IS NULL, because "= NULL" would match no row in SQL. A found row counts when
	 * its first column, CODEMP, reads non-empty.
	 */
	private boolean existeBeneficiario(BigDecimal codEmp, BigDecimal codFunc, BigDecimal codCbe, BigDecimal sequencia, BigDecimal codEvento)
			throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT CODEMP, CODFUNC, CODCBE, SEQUENCIA ");
			sql.appendSql("FROM TFPCMV ");
			sql.appendSql("WHERE CODEMP = :CODEMP AND ");
			sql.appendSql("CODFUNC = :CODFUNC AND ");
			sql.appendSql("CODCBE = :CODCBE AND ");
			sql.appendSql(codEvento == null ? "CODEVENTO IS NULL AND " : "CODEVENTO = :CODEVENTO AND " );
			sql.appendSql("SEQUENCIA = :SEQUENCIA");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODCBE", codCbe);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("SEQUENCIA",sequencia);
			if (codEvento != null) {
				sql.setNamedParameter("CODEVENTO",codEvento);
			}

			res = sql.executeQuery();
			if (!res.next()) {
				return false;
			} else {
				String aux = res.getString(1);
				return (aux != null && !"".equals(aux)) ? true : false;
			}

		} catch (Exception e) {
			throw e;
		} finally {
			JapeSession.close(hnd);

			try {
				if (res != null) {
					res.close();
					res = null;
				}
			} catch (Exception e2) {
				res = null;
				e2.printStackTrace();
			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(jdbc);
		}
	}


	/**
	 * Next beneficiary code as MAX(CODCMV)+1. On an empty table MAX is NULL and getInt reads it as
	 * 0, so the first code is 1. The aggregate always returns a row, so BEN_E00005 only follows a
	 * query with no row.
	 */
	private Integer getProximoCodCmv(JdbcWrapper jdbc) throws Exception {
		ResultSet rset = null;
		NativeSql nsql = new NativeSql(jdbc);
		nsql.appendSql("SELECT MAX(CODCMV) FROM TFPCMV");
		rset = nsql.executeQuery();
		if (rset.next()) {
			Integer proximoCodigo = rset.getInt(1) + 1;
			rset.close();
			return proximoCodigo;
		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, "BEN_E00005",
					new Exception("Não foi possível obter o próximo número de lançamento."));
		}
	}


	/**
	 * Next central code as MAX(CODCBE)+1, with 1 both for an empty table (NULL read as 0) and when
	 * no row comes back.
	 */
	private Integer getProximoCodCbe(JdbcWrapper jdbc) throws Exception {
		ResultSet rset = null;
		NativeSql nsql = new NativeSql(jdbc);
		nsql.appendSql("SELECT MAX(CODCBE) FROM TFPCBE");
		rset = nsql.executeQuery();
		Integer proximoCodigo;
		if (rset.next()) {
			proximoCodigo = rset.getInt(1) + 1;
		} else {
			proximoCodigo = 1;
		}
		rset.close();
		return proximoCodigo;
	}

	
	/**
	 * Lists every dependent of one employee with its TFPDPD attributes under client-side keys.
	 * "enabled" is true when SALFAM or DEPENDIRF equals 'S'.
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

				// Limit dates are formatted as dd/MM/yyyy text, or sent as null when absent.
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
				// Percentages and amounts are read with getFloat, so a NULL column is sent as 0.
				json.addProperty("percPensao", res.getFloat("PERCPENSAO"));
				json.addProperty("vlrPensao", res.getFloat("VLRPENSAO"));
				json.addProperty("dtLimitIRF", dtLimitIrf);
				json.addProperty("dtLimitSalFam", dtLimitSalFam);
				json.addProperty("idadeEscolar", res.getString("IDADEESCOLAR"));


				boolean salFam = res.getString("SALFAM").equals("S");
				boolean dpdIRF = res.getString("DEPENDIRF").equals("S");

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
	 * Answers {DEPS: [...]} for the CODFUNC and CODEMP in the JSON body. On failure it answers the
	 * exception object and marks rollback-only.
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
	  * Fills the simulation entity LancamentoBeneficio for one company. It writes one row per
	  * employee, or one per dependent when vlrDependente is sent, narrowed by any mix of
	  * department, job title and role. The created rows come back as "tasks", and returnToMsg.ok
	  * turns false once at least one row was made.
	  */
	 public void simulacaoLancamento(ServiceContext ctx) throws Exception {
    	
    	JapeSession.SessionHandle hnd = null;
    	JdbcWrapper jdbc = null;
    	NativeSql nsql = null;
    	JsonObject requestBody = ctx.getJsonRequestBody();
    	
    	/* Beneficiário e Central */
    	BigDecimal codCbe  	    = JsonUtils.getBigDecimal(requestBody, "nroUnico");
    	// nroUnico in the request is the central code written to every row as CODCBE.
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
    		StringBuffer concatDepar = new StringBuffer();
    		StringBuffer concatCargo = new StringBuffer();
    		StringBuffer concatFunca = new StringBuffer();
    		// Join fragments are appended only for the filters in use, so an absent filter adds no
    		// join.
    		concatDepar.append(" INNER JOIN TFPDEP DEP ON(DEP.CODDEP = FUN.CODDEP) ");
    		concatCargo.append(" INNER JOIN TFPCAR CAR ON(CAR.CODCARGO = FUN.CODCARGO) ");
    		concatFunca.append(" INNER JOIN TFPFCO FCO ON(FCO.CODFUNCAO = FUN.CODFUNCAO) ");
    		
    		// Dependent mode joins TFPDPD and keeps only SEQUENCIA > 0, so employees without
    		// dependents produce no rows.
    		if(vlrDependente!=null) {
    			nsql.appendSql(" SELECT * FROM TFPFUN FUN ");
        		nsql.appendSql(" INNER JOIN TFPDPD DPD ON(DPD.CODEMP = FUN.CODEMP AND DPD.CODFUNC = FUN.CODFUNC) ");
        		
        		// Seven explicit combinations pick joins and a WHERE whose positional parameters
        		// are added in placeholder order. With none of department, job or role, only the
        		// company filter applies. Example: department and role set add both joins and bind
        		// company, department, role.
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
        		// ok starts true and flips to false with the first saved row, so true means
        		// nothing was created.
        		returnToMsg.addProperty("ok",true);
        		while(rset.next()) {
        			JapeWrapper lbeDAO = JapeFactory.dao("LancamentoBeneficio");
        			FluidCreateVO lbeVO = null;
        			lbeVO = lbeDAO.create();
        			// In dependent mode a missing titular value is stored as 0.
        			if(vlrTitular == null) {
        				vlrTitular = new BigDecimal(0);
        			}
        			lbeVO.set("CODFUNC",new BigDecimal(rset.getLong("CODFUNC")));
        			lbeVO.set("CODBEN",codBen);
        			lbeVO.set("CODCBE",codCbe);
        			lbeVO.set("CODEMP",codEmp);
        			lbeVO.set("CODDEP",codDep);
        			lbeVO.set("CODCARGO",codCargo);
        			lbeVO.set("CODFUNCAO",codFuncao);
        			// The sequence and name come from the joined dependent row.
        			lbeVO.set("SEQUENCIA",new BigDecimal(rset.getLong("SEQUENCIA")));
        			lbeVO.set("NOMEDEPEND",rset.getString("NOMEDEPEND"));
        			lbeVO.set("SITUACAOFUNC",new BigDecimal(rset.getLong("SITUACAO")));
        			lbeVO.set("CODEVENTO",codEvento);
        			lbeVO.set("VLRTITULAR",vlrTitular);
        			lbeVO.set("VLRDEPEN",vlrDependente);
        			lbeVO.set("DTREFEMP",dtRefEmp);
        			
        			lbeVO.save();
        			returnToMsg.addProperty("ok", false);
        			// result is recreated per row but always receives the same growing task list,
        			// so after the loop it holds every task. With no rows it stays the initial
        			// empty object.
        			result = new JsonObject();
        			task = new JsonObject();
        			task.addProperty("codFunc", new BigDecimal(rset.getLong("CODFUNC")));
        			task.addProperty("codBen", codBen);
        			task.addProperty("codCbe", codCbe);
        			task.addProperty("codEmp", codEmp);
        			task.addProperty("codDep", codDep);
        			task.addProperty("sequencia", new BigDecimal(0));
        			task.addProperty("nomeDepend", rset.getString("NOMEDEPEND"));
        			task.addProperty("codEvento", codEvento);
        			task.addProperty("vlrTitular", vlrTitular);
        			task.addProperty("vlrDepen", new BigDecimal(0));
        			// The reference date is sent in the pattern yyyy-MM-dd'T'HH:mm:ssZ, ending
        			// with a numeric zone offset.
        			task.addProperty("dtRefEmp", toJsonFromTimestamp(dtRefEmp));
        			funcionarioJsonLst.add(task);
        			result.add("tasks", funcionarioJsonLst);
        			
        		}
    		}else {
   
        	// Employee mode reads TFPFUN with the same filter combinations and no situation
        	// filter.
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
    			// Employee rows get sequence 0, the fixed name "Não/Possui" and a dependent value
    			// of 0; the titular value is stored as sent, even when null.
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
    		
    	// returnToMsg is attached to whatever result holds after the loop.
    	result.add("returnToMsg", returnToMsg);
    	
    	if(result != null) {
    		System.out.println(result);
    		ctx.setJsonResponse(result);
        }
    		
    } catch (Exception e) {
    	// Any failure goes through throwExceptionRollingBack; the finally then releases the query
    	// and closes both sessions.
    	throwExceptionRollingBack(e);
    } finally {
    	NativeSql.releaseResources(nsql);
    	JdbcWrapper.closeSession(jdbc);
    	JapeSession.close(hnd);
    }	
	}


	/**
	 * Turns the selected simulation rows (_selecaoRegSimulacao) into beneficiaries of their
	 * centrals with MANUAL 'G', which vincular keeps. VLRTITULAR is stored as VLREMP and VLRDEPEN
	 * as VLRBEN, with extras and QTDITE at 0. Each row takes its own MAX(CODCMV)+1 code, and no
	 * response is written.
	 */
	public void lancamentoSelecionados(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray dadosGrafico = requestBody.getAsJsonArray("_selecaoRegSimulacao");
			List<JsonObject> objsJson = JsonUtils.getJsonObjectList(dadosGrafico);

			for (JsonObject objJson : objsJson) {

				BigDecimal codFunc = JsonUtils.getBigDecimal(objJson, "CODFUNC");
				BigDecimal sequencia = JsonUtils.getBigDecimal(objJson, "SEQUENCIA");
				BigDecimal vlrTitular = JsonUtils.getBigDecimal(objJson, "VLRTITULAR");
				BigDecimal vlrDepen = JsonUtils.getBigDecimal(objJson, "VLRDEPEN");
				BigDecimal codCbe = JsonUtils.getBigDecimal(objJson, "CODCBE");
				BigDecimal codEmp = JsonUtils.getBigDecimal(objJson, "CODEMP");
				BigDecimal codEvento = JsonUtils.getBigDecimal(objJson, "CODEVENTO");

				// acessando Beneficiário
				JapeWrapper cmvDAO = JapeFactory.dao("Beneficiario");
				// pegando o valor do próximo código
				BigDecimal codCmv = new BigDecimal(this.getProximoCodCmv(jdbc));

				FluidCreateVO cmvVO = null;
				cmvVO = cmvDAO.create();

				cmvVO.set("CODCMV", codCmv);
				cmvVO.set("CODCBE", codCbe);
				cmvVO.set("CODEMP", codEmp);
				cmvVO.set("CODFUNC", codFunc);
				cmvVO.set("CODEVENTO", codEvento);
				cmvVO.set("SEQUENCIA", sequencia);
				cmvVO.set("MANUAL", "G");
				cmvVO.set("VLREMP", vlrTitular);
				cmvVO.set("VLRBEN", vlrDepen);
				cmvVO.set("VLREXTRABEN", BigDecimal.ZERO);
				cmvVO.set("VLREXTRAEMP", BigDecimal.ZERO);
				cmvVO.set("QTDITE", BigDecimal.ZERO);

				cmvVO.save();

			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}


	/**
	 * Clears the simulation: deletes every TFPLBE row with CODLBE > 0, whatever its central or
	 * company. No response is written.
	 */
	public void cleanSimulacao(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql nsql = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			nsql = new NativeSql(jdbc);
			JdbcWrapperFolha.openSession(jdbc);
			nsql.appendSql(" DELETE FROM TFPLBE WHERE ");
			nsql.appendSql(" CODLBE > 0");
			nsql.executeUpdate();
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			NativeSql.releaseResources(nsql);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}


	/**
	 * Lists a central's beneficiaries for a reference month, joined with employee, job, department
	 * and company. Dependents (SEQUENCIA > 0) take birth date, name and CPF from TFPDPD; the
	 * employee (0) takes them from TFPFUN. FALTAS counts absences inside the reference month.
	 */
	public void getBeneficiarios(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		NativeSql sql = null;
		ResultSet res = null;
		FolhaSqlProvider sqlProvider = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			jdbc.openSession();

			// Recebendo parâmetro, filtros e ordenação
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

			// Aqui recebe o código do beneficiário (módulo BENEFÍCIO)
			BigDecimal CODCBE = JsonUtils.getBigDecimal(requestBody, "CODCBE");
			// The reference string is turned into the month's first and last instants, which bound
			// the absence count.
			Timestamp referencia = TimeUtils.toTimestamp(JsonUtils.getString(requestBody, "REFERENCIA"));
			Timestamp inicioPeriodo = TimeUtils.getInicioPeriodo(referencia, TimeUtils.TipoPeriodo.MES);
			Timestamp fimPeriodo = TimeUtils.getFinalPeriodo(referencia, TimeUtils.TipoPeriodo.MES);
			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().build();

			StringBuffer query = new StringBuffer();

			query.append(
					"SELECT CMV.CODCMV, FUN.SEXO, CAR.DESCRCARGO, CAR.CODCARGO, DEP.DESCRDEP, DEP.CODDEP, EMP.NOMEFANTASIA, FUN.HORASSEM, ");
			query.append("\t\t FUN.CODEMP, FUN.CODFUNC, FUN.CODCARGAHOR, FUN.NOMEFUNC, CMV.SEQUENCIA, ");
			query.append(
					"\t\t nullvalue(CMV.VLRBEN, 0) AS VLRBEN, nullvalue(CMV.VLREMP, 0) AS VLREMP, nullvalue(CMV.INDBEN, 0) AS INDBEN, nullvalue(CMV.INDEMP, 0) AS INDEMP, ");
			query.append("\t\t (CASE ");
			query.append("\t\t \tWHEN SEQUENCIA = 0 THEN FUN.DTNASC ");
			query.append(
					"\t\t \tWHEN SEQUENCIA > 0 THEN (SELECT DTNASC FROM TFPDPD WHERE CODEMP=CMV.CODEMP AND CODFUNC=CMV.CODFUNC AND SEQUENCIA=CMV.SEQUENCIA) ");
			query.append("\t\t \tELSE NULL END) AS DTNASC, ");
			query.append("\t\t (CASE ");
			query.append("\t\t \tWHEN SEQUENCIA = 0 THEN '' ");
			query.append(
					"\t\t \tWHEN SEQUENCIA > 0 THEN (SELECT NOMEDEPEND FROM TFPDPD WHERE CODEMP=CMV.CODEMP AND CODFUNC=CMV.CODFUNC AND SEQUENCIA=CMV.SEQUENCIA) ");
			// The NÃO ENCONTRADO text and the fixed CPF text in the ELSE branches appear only when
			// SEQUENCIA is neither 0 nor positive.
			query.append("\t\t \tELSE 'NÃO ENCONTRADO' END) AS NOMEDEP, ");
			query.append("\t\t (CASE WHEN SEQUENCIA = 0 THEN 'N' ELSE 'S' END) AS DEPENDENTE, ");
			query.append(
					"\t\t (SELECT COUNT(*) FROM TFPFAL WHERE CODEMP=FUN.CODEMP AND CODFUNC=FUN.CODFUNC AND DTFALTA BETWEEN :DTINI AND :DTFIM) AS FALTAS, ");
			query.append(
					"\t\t (SELECT DESCRCARGAHOR FROM TFPCGH WHERE CODCARGAHOR=FUN.CODCARGAHOR) AS DESCRCARGAHOR, ");
			query.append("\t\t (CASE ");
			query.append("\t\t \tWHEN SEQUENCIA = 0 THEN FUN.CPF ");
			query.append(
					"\t\t \tWHEN SEQUENCIA > 0 THEN (SELECT CPF FROM TFPDPD WHERE CODEMP=CMV.CODEMP AND CODFUNC=CMV.CODFUNC AND SEQUENCIA=CMV.SEQUENCIA) ");
			query.append("\t\t \tELSE '000.000.000-00' END) AS CPF ");
			query.append("FROM TFPCMV CMV ");
			query.append("INNER JOIN TFPFUN FUN ON CMV.CODEMP=FUN.CODEMP AND CMV.CODFUNC=FUN.CODFUNC ");
			query.append("INNER JOIN TFPCAR CAR ON CAR.CODCARGO=FUN.CODCARGO ");
			query.append("INNER JOIN TFPDEP DEP ON DEP.CODDEP=FUN.CODDEP ");
			query.append("INNER JOIN TSIEMP EMP ON EMP.CODEMP=FUN.CODEMP ");
			// Employees with SITUACAO '0' or '8' are excluded. The inner joins also drop
			// beneficiaries whose employee lacks a job, department or company row.
			query.append("WHERE CMV.CODCBE = :CODCBE AND FUN.SITUACAO NOT IN ('0', '8') ");

			// MacroTranslator rewrites macros such as nullvalue for the connection's dialect
			// before the provider wraps the query.
			MacroTranslator.translate(jdbc.getDialect(), query);

			sqlProvider.setSqlStatement(query.toString());
			sqlProvider.setNamedParameter("CODCBE", CODCBE);
			sqlProvider.setNamedParameter("DTINI", inicioPeriodo);
			sqlProvider.setNamedParameter("DTFIM", fimPeriodo);
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();

			JsonArray array = new JsonArray();
			while (res.next()) {
				JsonObject json = new JsonObject();
				json.addProperty("CODCMV", res.getBigDecimal("CODCMV"));
				json.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
				json.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
				json.addProperty("SEQUENCIA", res.getBigDecimal("SEQUENCIA"));
				json.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
				json.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
				json.addProperty("SEXO", res.getString("SEXO"));
				json.addProperty("CPF", res.getString("CPF"));

				json.addProperty("DESCRCARGO", res.getString("DESCRCARGO"));
				json.addProperty("CODCARGO", res.getBigDecimal("CODCARGO"));
				json.addProperty("DESCRDEP", res.getString("DESCRDEP"));
				json.addProperty("CODDEP", res.getBigDecimal("CODDEP"));
				json.addProperty("VLRBEN", res.getBigDecimal("VLRBEN"));
				json.addProperty("INDBEN", res.getBigDecimal("INDBEN"));
				json.addProperty("VLREMP", res.getBigDecimal("VLREMP"));
				json.addProperty("INDEMP", res.getBigDecimal("INDEMP"));
				json.addProperty("DTNASC", TimeUtils.formataDDMMYYYY(res.getDate("DTNASC")));
				json.addProperty("HORASSEM", res.getBigDecimal("HORASSEM"));
				json.addProperty("FALTAS", res.getBigDecimal("FALTAS"));
				json.addProperty("DESCRCARGAHOR", res.getString("DESCRCARGAHOR"));
				json.addProperty("CODCARGAHOR", res.getBigDecimal("CODCARGAHOR"));
				json.addProperty("NOMEDEP", res.getString("NOMEDEP"));
				// ehDependente is a boolean derived from the DEPENDENTE flag computed in the
				// query.
				json.addProperty("ehDependente", "S".equals(res.getString("DEPENDENTE")));

				array.add(json);
			}

			result = FolhaReturnObject.createSuccessReturnObject("beneficiarios", array, sqlProvider);

		} catch (Exception e) {

			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os beneficiários.", e);

			if (context != null)
				context.setRollbackOnly();

		} finally {
			if (hnd != null)
				JapeSession.close(hnd);

			ctx.setJsonResponse(result);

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
			JdbcWrapper.closeSession(jdbc);
		}

	}


	/**
	 * Describes a table's extra columns for the client form. It combines required TSICOL columns
	 * (OBRIGATORIO other than 'N') with non-calculated additional TDDCAM fields, each sent as
	 * desc, name, type, len and an empty value.
	 */
	public void getColunasAdicionais(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		ResultSet rs = null;
		NativeSql sql = null;

		try {

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			JdbcWrapperFolha.openSession(jdbc);

			// Recebendo parâmetro, filtros e ordenação
			JsonObject requestBody = ctx.getJsonRequestBody();

			String tabela = JsonUtils.getString(requestBody, "tabela");

			JsonArray colunas = new JsonArray();
			JsonObject colunaAtual = null;
			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT CODCOLUNA,");
			sql.appendSql("       NOMECOLUNA,");
			sql.appendSql("       TIPO,");
			sql.appendSql("       TAMCAMPO");
			sql.appendSql(" FROM TSICOL");
			sql.appendSql(" WHERE NUTABSIS = (SELECT NUTABSIS FROM TSITAB WHERE NOMETAB = :NOMETAB)");
			sql.appendSql("       AND OBRIGATORIO <> 'N' ");
			sql.appendSql(" UNION ");
			sql.appendSql(" SELECT NOMECAMPO AS \"CODCOLUNA\",");
			sql.appendSql("        DESCRCAMPO AS \"NOMECOLUNA\",");
			sql.appendSql("        TIPCAMPO AS \"TIPO\",");
			sql.appendSql("        TAMANHO AS \"TAMCAMPO\"");
			sql.appendSql("   FROM TDDCAM");
			sql.appendSql(" WHERE NOMETAB = :NOMETAB AND CALCULADO='N' AND ADICIONAL = 'S'");
			sql.setNamedParameter("NOMETAB", tabela);

			rs = sql.executeQuery();

			while (rs.next()) {
				colunaAtual = new JsonObject();

				colunaAtual.addProperty("desc", rs.getString("NOMECOLUNA"));
				colunaAtual.addProperty("name", rs.getString("CODCOLUNA"));

				if ("GIF".contains(rs.getString("TIPO"))) {
					colunaAtual.addProperty("type", "number");
				} else {
					colunaAtual.addProperty("type", rs.getString("TIPO"));
				}

				// A missing size is sent as "1".
				if (rs.getString("TAMCAMPO") != null) {
					colunaAtual.addProperty("len", rs.getString("TAMCAMPO"));
				} else {
					colunaAtual.addProperty("len", "1");
				}

				colunaAtual.addProperty("value", "");
				colunas.add(colunaAtual);
			}

			result = FolhaReturnObject.createSuccessReturnObject("camposAd", colunas);

		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(
					"#Não foi possível# carregar as colunas adicionais da base.", e);

			if (context != null)
				context.setRollbackOnly();

		} finally {

			ctx.setJsonResponse(result);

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
	 * Lists the centrals of a reference with benefit, benefit type and beneficiary count.
	 * REFERENCIA is bound as the client's string and sent back formatted as MM/yyyy.
	 */
	public void getRegistrosCentral(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		NativeSql sql = null;
		ResultSet res = null;
		FolhaSqlProvider sqlProvider = null;

		StringBuilder builder = new StringBuilder();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			JdbcWrapperFolha.openSession(jdbc);

			// Recebendo parâmetro, filtros e ordenação
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

			String REFERENCIA = JsonUtils.getString(requestBody, "REFERENCIA");

			builder.append("SELECT ");
			builder.append("CBE.CODCBE, ");
			builder.append("CBE.REFERENCIA, ");
			builder.append("CBE.STATUS, ");
			builder.append("CBE.NUMNOTA, ");
			builder.append("CBE.DESCRICAO AS DESCBEN, ");
			builder.append("(SELECT COUNT(*) FROM TFPCMV CMV WHERE CMV.CODCBE = CBE.CODCBE) AS NUMBENEFICIARIOS, ");
			builder.append("TBE.DESCRICAO AS TIPOBENEFICIO, ");
			builder.append("BEN.DESCRICAO, ");
			builder.append("BEN.CODTBE ");
			builder.append("FROM TFPCBE CBE ");
			builder.append("INNER JOIN TFPBEN BEN ON BEN.CODBEN = CBE.CODBEN ");
			builder.append("INNER JOIN TFPTBE TBE ON TBE.CODTBE = BEN.CODTBE ");
			builder.append("WHERE REFERENCIA = :REFERENCIA");

			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().build();
			sqlProvider.setSqlStatement(builder.toString());
			sqlProvider.setNamedParameter("REFERENCIA", REFERENCIA);
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();

			JsonArray array = new JsonArray();
			while (res.next()) {
				JsonObject json = new JsonObject();
				json.addProperty("CODCBE", res.getBigDecimal("CODCBE"));
				json.addProperty("NUMNOTA", res.getBigDecimal("NUMNOTA"));
				json.addProperty("DESCRICAO", res.getString("DESCRICAO"));
				json.addProperty("DESCBEN", res.getString("DESCBEN"));
				json.addProperty("STATUS", res.getString("STATUS"));
				json.addProperty("REFERENCIA", new SimpleDateFormat("MM/yyyy").format(res.getDate("REFERENCIA")));
				json.addProperty("TIPOBENEFICIO", res.getString("TIPOBENEFICIO"));
				json.addProperty("NUMBENEFICIARIOS", res.getBigDecimal("NUMBENEFICIARIOS"));
				json.addProperty("CODTBE", res.getBigDecimal("CODTBE"));

				array.add(json);
			}

			result = FolhaReturnObject.createSuccessReturnObject("registros", array, sqlProvider);

		} catch (Exception e) {

			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os registros da central.", e);
			e.printStackTrace();
			if (context != null)
				context.setRollbackOnly();

		} finally {
			if (hnd != null)
				JapeSession.close(hnd);

			ctx.setJsonResponse(result);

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
			}
		}

	}


  /*- MÉTODOS -*/

  public void getCalculo(ServiceContext ctx) throws Exception {
    JsonObject result = new JsonObject();
    try {
      JsonObject requestBody = ctx.getJsonRequestBody();
      BigDecimal codCbe = JsonUtils.getBigDecimal(requestBody, "codCbe");

      // Answers {calculo: ...} with the central whose totals getCalculo has merged with their
      // extra values.
      result = FolhaReturnObject.createSuccessReturnObject("calculo", this.getCalculo(codCbe));
    } catch (Exception e) {
      result = FolhaReturnObject.createExceptionReturnObject("#N\u00e3o foi poss\u00edvel# carregar as informa\u00e7\u00f5es do usu\u00e1rio.", e);
      if (this.context != null) this.context.setRollbackOnly();

    } finally {
      ctx.setJsonResponse(result);
    }
  }


  /**
   * Copies the listed centrals into new 'PE' centrals for the requested reference and due date,
   * joining their codes into a comma list for duplicaRegistros. On success the answer is an empty
   * object.
   */
  public void duplicar(ServiceContext ctx) throws Exception {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    JsonObject result = new JsonObject();
    try {
      hnd = JapeSession.open();

      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();

      JdbcWrapperFolha.openSession(jdbc);

      JsonObject requestBody = ctx.getJsonRequestBody();

      JsonArray registros = JsonUtils.getJsonArray(requestBody, "registros");
      String REFERENCIA = JsonUtils.getString(requestBody, "REFERENCIA");
      String DTVENC = JsonUtils.getString(requestBody, "DTVENC");

      Iterator<JsonElement> ite = registros.iterator();

      StringBuilder CODCBEs = new StringBuilder();
      boolean first = true;

      while (ite.hasNext()) {
        JsonObject reg = ite.next().getAsJsonObject();
        BigDecimal CODCBE = JsonUtils.getBigDecimal(reg, "CODCBE");

        if (!first) CODCBEs.append(",");

        CODCBEs.append(CODCBE);
        first = false;
      }

      this.duplicaRegistros(CODCBEs.toString(), REFERENCIA, DTVENC);

    } catch (Exception e) {
      result = FolhaReturnObject.createExceptionReturnObject("#N\u00e3o foi poss\u00edvel# duplicar os registros selecionados.", e);
      if (this.context != null) this.context.setRollbackOnly();

    } finally {
      JdbcWrapper.closeSession(jdbc);
      if (hnd != null) JapeSession.close(hnd);

      ctx.setJsonResponse(result);
    }
  }


  /**
   * Creates one TFPCBE row per source central. It keeps CODBEN, VLRNOTA and NUMNOTA, zeroes the
   * totals, clears DTINI and DTFIM, and sets STATUS 'PE'. New codes run upward from MAX(CODCBE)+1:
   * for example, MAX 10 with two sources gives 11 and 12. Beneficiaries are not copied.
   */
  private void duplicaRegistros(String CODCBEs, String REFERENCIA, String DTVENC) throws Exception {
    NativeSql selectSql = null;
    NativeSql updateSql = null;
    ResultSet res = null;
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    try {
      hnd = JapeSession.open();

      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();

      JdbcWrapperFolha.openSession(jdbc);

      Integer CODCBE = this.getProximoCodCbe(jdbc);

      updateSql = new NativeSql(jdbc);
      updateSql.setReuseStatements(true);

      updateSql.appendSql("INSERT INTO TFPCBE ");
      updateSql.appendSql("(CODCBE, CODBEN, REFERENCIA, VLRNOTA, VLRBEN, VLREMP, VLRFECHAMENTO, STATUS, DTVENC, NUMNOTA, DTINI, DTFIM) ");
      updateSql.appendSql("VALUES ");
      updateSql.appendSql("(:CODCBE, :CODBEN, :REFERENCIA, :VLRNOTA, :VLRBEN, :VLREMP, :VLRFECHAMENTO, :STATUS, :DTVENC, :NUMNOTA, :DTINI, :DTFIM)");

      selectSql = new NativeSql(jdbc);

      // The codes are joined straight into the IN list, so each must be a number taken from the
      // request.
      selectSql.appendSql("SELECT * FROM TFPCBE WHERE CODCBE IN (");
      selectSql.appendSql(CODCBEs);
      selectSql.appendSql(")");

      res = selectSql.executeQuery();

      while (res.next()) {
        updateSql.setNamedParameter("CODCBE", CODCBE);
        updateSql.setNamedParameter("CODBEN", res.getBigDecimal("CODBEN"));
        updateSql.setNamedParameter("REFERENCIA", REFERENCIA);
        updateSql.setNamedParameter("VLRNOTA", res.getBigDecimal("VLRNOTA"));
        updateSql.setNamedParameter("VLRBEN", 0);
        updateSql.setNamedParameter("VLREMP", 0);
        updateSql.setNamedParameter("VLRFECHAMENTO", 0);
        updateSql.setNamedParameter("STATUS", "PE");
        updateSql.setNamedParameter("DTVENC", DTVENC);
        updateSql.setNamedParameter("NUMNOTA", res.getBigDecimal("NUMNOTA"));
        updateSql.setNamedParameter("DTINI", null);
        updateSql.setNamedParameter("DTFIM", null);

        updateSql.executeUpdate();
        CODCBE = CODCBE + 1;
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } finally {

      if (selectSql != null) {
        NativeSql.releaseResources(selectSql);
        selectSql = null;
      }

      if (updateSql != null) {
        NativeSql.releaseResources(updateSql);
        updateSql = null;
      }

      if (res != null) {
        res.close();
        res = null;
      }

      JapeSession.close(hnd);
      jdbc.closeSession();
    }
  }


  /**
   * Creates the central when isCreating is true, otherwise updates it, and answers {codcbe: <saved
   * code>}.
   */
  public void updateCalculo(ServiceContext ctx) throws Exception {
    JsonObject result = new JsonObject();
    try {
      JsonObject requestBody = ctx.getJsonRequestBody();
      JsonObject calculo = requestBody.getAsJsonObject("calculo");
      boolean isCreate = JsonUtils.getBoolean(requestBody, "isCreating");

      BigDecimal codcbe = this.updateOrCreateCalculo(calculo, isCreate);

      result = FolhaReturnObject.createSuccessReturnObject("codcbe", new JsonPrimitive(codcbe));
    } catch (Exception e) {
      result = FolhaReturnObject.createExceptionReturnObject("#N\u00e3o foi poss\u00edvel# carregar as informa\u00e7\u00f5es do usu\u00e1rio.", e);
      if (this.context != null) this.context.setRollbackOnly();

    } finally {
      ctx.setJsonResponse(result);
    }
  }


  /**
   * Saves the beneficiario object through the private updateBeneficiario and answers an empty
   * success object.
   */
  public void updateBeneficiario(ServiceContext ctx) throws Exception {
    JsonObject result = new JsonObject();
    try {
      JsonObject requestBody = ctx.getJsonRequestBody();
      JsonObject beneficiario = requestBody.getAsJsonObject("beneficiario");

      this.updateBeneficiario(beneficiario);

      result = FolhaReturnObject.createSuccessReturnObject();
    } catch (Exception e) {
      result = FolhaReturnObject.createExceptionReturnObject("#N\u00e3o foi poss\u00edvel# carregar as informa\u00e7\u00f5es do usu\u00e1rio.", e);
      if (this.context != null) this.context.setRollbackOnly();

    } finally {
      ctx.setJsonResponse(result);
    }
  }


  public void getBeneficiarioCMV(ServiceContext ctx) throws Exception {
    JsonObject result = new JsonObject();
    try {
      JsonObject requestBody = ctx.getJsonRequestBody();
      BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
      BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
      BigDecimal codCbe = JsonUtils.getBigDecimal(requestBody, "codCbe");
      BigDecimal sequencia = JsonUtils.getBigDecimal(requestBody, "sequencia");

      result = FolhaReturnObject.createSuccessReturnObject("beneficiario", this.getBeneficiarioCMV(codEmp, codFunc, codCbe, sequencia));
    } catch (Exception e) {
      result = FolhaReturnObject.createExceptionReturnObject("#N\u00e3o foi poss\u00edvel# carregar as informa\u00e7\u00f5es do usu\u00e1rio.", e);
      if (this.context != null) this.context.setRollbackOnly();

    } finally {
      ctx.setJsonResponse(result);
    }
  }


  /**
   * Finds a beneficiary by company, employee and central, plus sequence when given, and returns
   * the first match as JSON in the entity's own fields. No match raises PES_E01329.
   */
  private JsonObject getBeneficiarioCMV(BigDecimal codEmp, BigDecimal codFunc, BigDecimal codCbe, BigDecimal sequencia) throws Exception {
    JapeSession.SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();

      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

      StringBuilder whereFinder = new StringBuilder();
      whereFinder.append("this.CODEMP = ? AND this.CODFUNC = ? AND this.CODCBE = ?");

      Object[] valuesWhereFinder = {codEmp, codFunc, codCbe};
      // Only a missing sequencia drops the SEQUENCIA filter; zero selects the titular.
      if (sequencia != null) {
        whereFinder.append(" AND this.SEQUENCIA = ?");
        valuesWhereFinder = new Object[]{codEmp, codFunc, codCbe, sequencia};
      }
      FinderWrapper finder = new FinderWrapper("Beneficiario", whereFinder.toString(), valuesWhereFinder);

      Collection<DynamicVO> collectionBeneficiarioVO = dwfFacade.findByDynamicFinderAsVO(finder);

      if (collectionBeneficiarioVO.isEmpty()) {
        throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01329", new Exception("Benef\u00edciario n\u00e3o encontrado"));
      }

      DynamicVO beneficiarioVO = collectionBeneficiarioVO.iterator().next();
      return FolhaUtils.convertVOasJSONObject(dwfFacade, "Beneficiario", beneficiarioVO);

    } catch (Exception e) {
      throw e;
    } finally {
      DBUtils.closeConnections(hnd);
    }
  }


  /**
   * Answers with getBeneficiarioInfo's success object for the given company and employee; on error
   * it sends the exception JSON and marks rollback-only.
   */
  public void getBeneficiarioInfo(ServiceContext ctx) throws Exception {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    JsonObject result = new JsonObject();
    try {
      hnd = JapeSession.open();

      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();

      JdbcWrapperFolha.openSession(jdbc);

      JsonObject requestBody = ctx.getJsonRequestBody();
      BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
      BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

      result = this.getBeneficiarioInfo(jdbc, codEmp, codFunc);

    } catch (Exception e) {
      result = FolhaReturnObject.createExceptionReturnObject("#N\u00e3o foi poss\u00edvel# carregar as informa\u00e7\u00f5es do usu\u00e1rio.", e);
      if (this.context != null) this.context.setRollbackOnly();

    } finally {
      if (hnd != null) JapeSession.close(hnd);

      ctx.setJsonResponse(result);
    }
  }


  /**
   * Deletes the listed centrals only while STATUS is 'PE', removing their beneficiaries first and
   * then the central. Centrals in any other status are skipped without an error.
   */
  public void excluirRegistrosPendentes(ServiceContext ctx) throws Exception {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    NativeSql sql = null;
    NativeSql selectSql = null;
    ResultSet res = null;
    JsonObject result = new JsonObject();
    try {
      hnd = JapeSession.open();

      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();

      JdbcWrapperFolha.openSession(jdbc);

      JsonObject requestBody = ctx.getJsonRequestBody();
      JsonArray registros = JsonUtils.getJsonArray(requestBody, "registros");

      Iterator<JsonElement> ite = registros.iterator();

      StringBuilder CODCBEs = new StringBuilder();
      boolean first = true;

      while (ite.hasNext()) {
        JsonObject reg = ite.next().getAsJsonObject();
        BigDecimal CODCBE = JsonUtils.getBigDecimal(reg, "CODCBE");

        if (!first) CODCBEs.append(",");

        CODCBEs.append(CODCBE);
        first = false;
      }

      sql = new NativeSql(jdbc);
      sql.setReuseStatements(true);

      selectSql = new NativeSql(jdbc);
      selectSql.setReuseStatements(true);

      selectSql.appendSql("SELECT CODCBE FROM TFPCBE WHERE CODCBE IN (");
      selectSql.appendSql(CODCBEs.toString());
      selectSql.appendSql(") AND STATUS = 'PE'");

      res = selectSql.executeQuery();

      while (res.next()) {
        BigDecimal CODCBE = res.getBigDecimal("CODCBE");

        sql.setNamedParameter("CODCBE", CODCBE);

        // The same statement object runs both deletes; the text is cleared between them while
        // CODCBE stays bound.
        sql.resetSqlBuf();

        sql.appendSql("DELETE FROM TFPCMV WHERE CODCBE=:CODCBE");

        sql.executeUpdate();

        sql.resetSqlBuf();

        sql.appendSql("DELETE FROM TFPCBE WHERE CODCBE=:CODCBE");

        sql.executeUpdate();
      }

      result = FolhaReturnObject.createSuccessReturnObject();

    } catch (Exception e) {
      result = FolhaReturnObject.createExceptionReturnObject("#N\u00e3o foi poss\u00edvel# excluir os registros.", e);
      if (this.context != null) this.context.setRollbackOnly();

    } finally {
      if (hnd != null) JapeSession.close(hnd);

      ctx.setJsonResponse(result);

      if (sql != null) {
        NativeSql.releaseResources(sql);
        sql = null;
      }

      if (selectSql != null) {
        NativeSql.releaseResources(selectSql);
        selectSql = null;
      }

      if (res != null) {
        res.close();
        res = null;
      }
    }
  }


  /**
   * Deletes the listed beneficiary rows by CODCMV with no check of the central's status.
   */
  public void excluirBeneficiarios(ServiceContext ctx) throws Exception {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    NativeSql sql = null;
    JsonObject result = new JsonObject();
    try {
      hnd = JapeSession.open();

      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();

      JdbcWrapperFolha.openSession(jdbc);

      JsonObject requestBody = ctx.getJsonRequestBody();
      JsonArray registros = JsonUtils.getJsonArray(requestBody, "registros");

      Iterator<JsonElement> ite = registros.iterator();
      StringBuilder CODCMVs = new StringBuilder();
      boolean first = true;

      while (ite.hasNext()) {
        JsonObject reg = ite.next().getAsJsonObject();
        BigDecimal CODCMV = JsonUtils.getBigDecimal(reg, "CODCMV");

        if (!first) CODCMVs.append(",");

        CODCMVs.append(CODCMV);
        first = false;
      }
      sql = new NativeSql(jdbc);

      sql.appendSql("DELETE FROM TFPCMV WHERE CODCMV IN (");
      sql.appendSql(CODCMVs.toString());
      sql.appendSql(")");

      sql.executeUpdate();

      result = FolhaReturnObject.createSuccessReturnObject();

    } catch (Exception e) {
      result = FolhaReturnObject.createExceptionReturnObject("#N\u00e3o foi poss\u00edvel# remover os benefici\u00e1rios.", e);
      if (this.context != null) this.context.setRollbackOnly();

    } finally {
      if (hnd != null) JapeSession.close(hnd);

      ctx.setJsonResponse(result);

      if (sql != null) {
        NativeSql.releaseResources(sql);
        sql = null;
      }
    }
  }


  /**
   * Assigns an extra-benefit event and value to each listed beneficiary. A zero VALOR clears both
   * CODEVENTO and VLREXTRABEN. Otherwise dependents (DEPENDENTE 'S') get CODEVENTODEP and others
   * CODEVENTOTIT. Example: VALOR 15 for a dependent stores CODEVENTODEP and 15, which
   * lancaMovimentosMOV later posts as a separate movement.
   */
  public void lancaEventosCMV(ServiceContext ctx) throws Exception {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    NativeSql sql = null;
    JsonObject result = new JsonObject();
    try {
      hnd = JapeSession.open();

      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();

      JdbcWrapperFolha.openSession(jdbc);

      JsonObject requestBody = ctx.getJsonRequestBody();
      JsonArray registros = JsonUtils.getJsonArray(requestBody, "registros");
      BigDecimal CODEVENTOTIT = JsonUtils.getBigDecimal(requestBody, "CODEVENTOTIT");
      BigDecimal CODEVENTODEP = JsonUtils.getBigDecimal(requestBody, "CODEVENTODEP");

      Iterator<JsonElement> ite = registros.iterator();

      sql = new NativeSql(jdbc);

      sql.appendSql("UPDATE TFPCMV SET CODEVENTO = :CODEVENTO, VLREXTRABEN = :VALOR WHERE CODCMV = :CODCMV");

      while (ite.hasNext()) {
        JsonObject reg = ite.next().getAsJsonObject();
        BigDecimal CODCMV = JsonUtils.getBigDecimal(reg, "CODCMV");
        BigDecimal VALOR = JsonUtils.getBigDecimal(reg, "VALOR");
        boolean ehDpd = "S".equals(JsonUtils.getString(reg, "DEPENDENTE"));

        sql.setNamedParameter("CODCMV", CODCMV);

        if (VALOR.compareTo(BigDecimal.ZERO) == 0) {
          sql.setNamedParameter("VALOR", null);

        } else {
          sql.setNamedParameter("VALOR", VALOR);
        }

        if (VALOR.compareTo(BigDecimal.ZERO) == 0) {
          sql.setNamedParameter("CODEVENTO", null);

        } else if (ehDpd) {
          sql.setNamedParameter("CODEVENTO", CODEVENTODEP);

        } else {
          sql.setNamedParameter("CODEVENTO", CODEVENTOTIT);
        }

        sql.executeUpdate();

      }

      result = FolhaReturnObject.createSuccessReturnObject();

    } catch (Exception e) {
      result = FolhaReturnObject.createExceptionReturnObject("#N\u00e3o foi poss\u00edvel# lan\u00e7ar os eventos.", e);
      if (this.context != null) this.context.setRollbackOnly();

    } finally {
      if (hnd != null) JapeSession.close(hnd);

      ctx.setJsonResponse(result);

      if (sql != null) {
        NativeSql.releaseResources(sql);
        sql = null;
      }
    }
  }


  /*- HELPERS -*/

  private String toJsonFromTimestamp(Timestamp date) throws Exception {
    // Formats with the bean's shared pattern, for example ending in a numeric offset such as
    // -0300.
    return formatDhTimeZoneToJson.format(date);
  }


  protected void setupContext(ServiceContext ctx) throws Exception {
    SPBeanUtils.setupContext(ctx);
  }


  @Override
  protected void throwExceptionRollingBack(Throwable e) throws MGEModelException {
    // Routes rollback-and-throw through SPBeanUtils with this bean's SessionContext.
    SPBeanUtils.throwExceptionRollingBack(e, this.context);
  }


    /**
     * Reads one employee's details joined with job, department and company. FALTAS counts every
     * absence on record, unlike getBeneficiarios, which limits the count to the reference month.
     * DEPENDENTE is always 'N'. The answer is already wrapped as a success object under "info".
     */
    private JsonObject getBeneficiarioInfo(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT FUN.SEXO, CAR.DESCRCARGO, CAR.CODCARGO, DEP.DESCRDEP, DEP.CODDEP, EMP.NOMEFANTASIA, FUN.DTNASC, ");
            sql.appendSql("		 FUN.HORASSEM, FUN.CODEMP, FUN.CODFUNC, FUN.CPF, FUN.CODCARGAHOR, FUN.NOMEFUNC, 'N' AS DEPENDENTE,");
            sql.appendSql("		 (SELECT COUNT(*) FROM TFPFAL WHERE CODEMP=FUN.CODEMP AND CODFUNC=FUN.CODFUNC) AS FALTAS, ");
            sql.appendSql("		 (SELECT DESCRCARGAHOR FROM TFPCGH WHERE CODCARGAHOR=FUN.CODCARGAHOR) AS DESCRCARGAHOR ");
            sql.appendSql("FROM TFPFUN FUN ");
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
     * Loads the central and returns it with VLRBEN and VLREMP each including its extra value, and
     * VLRFECHAMENTO as their sum. Example: VLRBEN 100, VLREXTRABEN 10, VLREMP 30 and VLREXTRAEMP 5
     * give 110, 35 and 145. A missing central raises PES_E01328.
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
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01328", new Exception("Cálculo de benefício não encontrado"));
            }
            BigDecimal VLRBEN = BigDecimal.ZERO;
            if (centralBeneficioVO.getProperty("VLRBEN") != null) VLRBEN = VLRBEN.add(centralBeneficioVO.asBigDecimal("VLRBEN"));
            if (centralBeneficioVO.asBigDecimal("VLREXTRABEN") != null) VLRBEN = VLRBEN.add(centralBeneficioVO.asBigDecimal("VLREXTRABEN"));
            centralBeneficioVO.setProperty("VLRBEN", VLRBEN);
            BigDecimal VLREMP = BigDecimal.ZERO;
            if (centralBeneficioVO.getProperty("VLREMP") != null)  VLREMP = VLREMP.add(centralBeneficioVO.asBigDecimal("VLREMP"));
            if (centralBeneficioVO.getProperty("VLREXTRAEMP") != null)  VLREMP = VLREMP.add(centralBeneficioVO.asBigDecimal("VLREXTRAEMP"));
            centralBeneficioVO.setProperty("VLREMP", VLREMP);
            centralBeneficioVO.setProperty("VLRFECHAMENTO", VLREMP.add(VLRBEN));
            return FolhaUtils.convertVOasJSONObject(dwfFacade,"CentralBeneficio", centralBeneficioVO);
        } catch (Exception e) {
        	throw e;
        } finally {
            DBUtils.closeConnections(hnd);
        }
    }


    /**
     * On create the VO starts from the entity defaults and is filled from the JSON; on update the
     * existing central is loaded by CODCBE first. Returns the saved CODCBE. Any failure is
     * replaced by PES_E01330 naming the operation, without the original cause.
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
            return ((DynamicVO) result.getValueObject()).asBigDecimal("CODCBE");
        } catch (Exception e) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01330", new Exception("Erro ao " + (isCreate ? " criar " : " atualizar ") + " calculo"));
        } finally {
            DBUtils.closeConnections(hnd);
        }
    }


    /**
     * Saves client edits to one beneficiary only while its central is 'PE'. The fields come from
     * beneficiario.info, which must also carry CODCBE, and the row key comes from
     * beneficiario.CODCMV. Every failure, the status refusal included, reaches the caller as
     * PES_E01332.
     */
    private void updateBeneficiario(JsonObject beneficiario) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            
            JsonObject info = beneficiario.getAsJsonObject("info");
            BigDecimal codCBE = JsonUtils.getBigDecimal(info,"CODCBE");
        	
			String status = NativeSql.getString("STATUS", "TFPCBE", "CODCBE = ?", new Object[]{codCBE});
        	if(!"PE".equals(status)) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01333", new Exception("Esse cálculo já foi concluido!<br>Não é possível salvar as alterações"));
            }
            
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
        	throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01332", new Exception("Não foi possível atualizar benefíciario"));
        } finally {
            DBUtils.closeConnections(hnd);
        }
    }

    
    /**
     * Writes to standard output with the "[Central de Benefícios]" prefix; calcular uses it for
     * formula compilation errors.
     */
    protected void trace(String str) {
        System.out.println("[Central de Benefícios] " + str);
    }

    
    /**
     * Stores the container context that later feeds setRollbackOnly and throwExceptionRollingBack.
     */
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

    
    /**
     * Answers with FolhaConfigUtils.getLoggedConfigurations(1) exactly as returned.
     */
    public void getTheme(ServiceContext ctx) throws Exception {        
        ctx.setJsonResponse( FolhaConfigUtils.getLoggedConfigurations(1) );
    }
 
    
    /**
     * Answers EHDP, EHLIDER and the companies of the logged user's decision groups, each taken
     * from ProcessoManager on the same connection.
     */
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
            result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao buscar informação de líder.", e);
            if (context != null) {
            	context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(result);
            jdbc.closeSession();
            JapeSession.close(hnd);  
        }
    }

    
	/**
	 * Lists every benefit with its type description, passed through FolhaSqlProvider for the
	 * client's filters and ordering. Descriptions are title-cased before sending.
	 */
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
                resultJson.addProperty("CODBEN", res.getString("CODBEN"));
                resultJson.addProperty("DESCRICAO", AnalyticUtils.upperCaseFirsts(res.getString("DESCRICAO")));
                resultJson.addProperty("CODTBE", res.getString("CODTBE"));
                resultJson.addProperty("TIPDESCR",  AnalyticUtils.upperCaseFirsts(res.getString("TIPDESCR")));
                result.add(resultJson);
            }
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


    /**
     * Exports the centrals of a reference as an XLSX sheet named "planilha", using the column
     * headers in columnDescription. The file goes back base64-encoded under file64.
     */
    public void exportaResultadosXls(ServiceContext ctx) throws Exception {

        JsonArray registros = new JsonArray();
        String referencia = null;
        JsonObject result = new JsonObject();

        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;

        boolean ehMultiplaSelecao = false;

        try {

            JsonObject requestBody = ctx.getJsonRequestBody();

            // Rejects a missing REFERENCIA, and a missing REGISTROS when ehMultiplaSelecao is
            // true, before any connection is opened.
            validaParametrosObrigatorios(requestBody);

            registros = JsonUtils.getJsonArray(requestBody, "REGISTROS");
            referencia = JsonUtils.getString(requestBody, "REFERENCIA");
            ehMultiplaSelecao = JsonUtils.getBoolean(requestBody, "ehMultiplaSelecao");

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            sql = new NativeSql(jdbc);

            sql.appendSql(" SELECT  ");
            sql.appendSql(" \tCBE.CODCBE ");
            sql.appendSql(" \t,BEN.CODBEN ");
            sql.appendSql(" \t,BEN.DESCRICAO ");
            sql.appendSql(" \t,BEN.CODTBE ");
            sql.appendSql(" \t,TBE.DESCRICAO AS DESCRICAO_TBE ");
            sql.appendSql(" \t,TBE.TIPO ");
            // The CASE turns TFPTBE.TIPO codes 0 to 4 into readable type names, and anything else
            // into a fixed unknown-type text.
            sql.appendSql("\t\t,(CASE WHEN TBE.TIPO IS NULL THEN '' ");
            sql.appendSql(" \t\t   WHEN TBE.TIPO = '0' THEN 'Vale Alimentação' ");
            sql.appendSql(" \t       WHEN TBE.TIPO = '1' THEN 'Vale Refeição' ");
            sql.appendSql(" \t       WHEN TBE.TIPO = '2' THEN 'Vale Transporte' ");
            sql.appendSql(" \t       WHEN TBE.TIPO = '3' THEN 'Vale Combustível' ");
            sql.appendSql(" \t       WHEN TBE.TIPO = '4' THEN 'Plano de Saúde' ");
            sql.appendSql(" \t\tELSE 'Tipo não conhecido da TFPTBE'  END) AS TIPOTBE ");
            sql.appendSql(" \t,CBE.REFERENCIA ");
            sql.appendSql(" \t,BEN.CODEMP ");
            sql.appendSql(" \t,(SELECT EMP.NOMEFANTASIA FROM TSIEMP EMP WHERE EMP.CODEMP = BEN.CODEMP) AS NOMEFANTASIA ");
            sql.appendSql(" \t,CBE.STATUS ");
            // Readable status labels: 'PE' pending, 'CO' concluded, 'CN' movements posted.
            sql.appendSql(" \t,(CASE WHEN CBE.STATUS = 'PE' THEN 'Pendente' ");
            sql.appendSql(" \t       WHEN CBE.STATUS = 'CO' THEN 'Concluído' ");
            sql.appendSql(" \t       WHEN CBE.STATUS = 'CN' THEN 'Movimentos Lançados' ");
            sql.appendSql(" \t\tELSE 'STATUS não conhecido da TFPCBE'  END) AS STATUS_DESCRICAO ");
            sql.appendSql(" \t,CBE.NUMNOTA  ");
            sql.appendSql(" \t,(SELECT COUNT(*) FROM TFPCMV CMV WHERE CMV.CODCBE = CBE.CODCBE) AS NUMBENEFICIARIOS ");
            sql.appendSql(" \t,CBE.VLRNOTA ");
            sql.appendSql(" \t,CBE.VLRBEN ");
            sql.appendSql(" \t,CBE.VLREMP ");
            sql.appendSql(" \t,CBE.VLRFECHAMENTO ");
            sql.appendSql(" \t,CBE.DTINI ");
            sql.appendSql(" \t,CBE.DTFIM ");
            sql.appendSql(" FROM TFPCBE CBE  ");
            sql.appendSql(" INNER JOIN TFPBEN BEN ON BEN.CODBEN = CBE.CODBEN  ");
            sql.appendSql(" INNER JOIN TFPTBE TBE ON TBE.CODTBE = BEN.CODTBE  ");

            HashMap<String, String> columnDescription = new HashMap<String, String>();
            columnDescription.put("CODCBE", "Central Benefício");
            columnDescription.put("CODBEN", "Código do Benefício");
            columnDescription.put("DESCRICAO", "Descrição do Benefício");
            columnDescription.put("CODTBE", "Código do Tipo de Benefício");
            columnDescription.put("DESCRICAO_TBE", "Descrição do Tipo de Benefício");
            columnDescription.put("TIPO", "Tipo");
            columnDescription.put("TIPOTBE", "Descrição do Tipo");
            columnDescription.put("REFERENCIA", "Referência");
            columnDescription.put("CODEMP", "Código da Empresa");
            columnDescription.put("NOMEFANTASIA", "Nome fantasia");
            columnDescription.put("STATUS", "Status");
            columnDescription.put("STATUS_DESCRICAO", "Descrição do Status");
            columnDescription.put("NUMNOTA", "Número da Nota");
            columnDescription.put("NUMBENEFICIARIOS", "Número de Beneficiários");
            columnDescription.put("VLRNOTA", "Valor da Nota");
            columnDescription.put("VLRBEN", "Valor do Benefício");
            columnDescription.put("VLREMP", "Valor Empresa");
            columnDescription.put("VLRFECHAMENTO", "Valor do Beneficiário + Valor da Empresa");
            columnDescription.put("DTINI", "Data de Início da Referência");
            columnDescription.put("DTFIM", "Data Fim da Referência");

            Iterator<JsonElement> ite = registros.iterator();
            // Multiple selection expects objects carrying CODCBE and joins them into an IN list.
            // Single selection reads the first element as a bare number. An empty list in either
            // mode reaches ite.next() in the single branch and ends in the error response.
            if (ehMultiplaSelecao && registros.size() > 0) {
                String codCBEs = retornaCODCBEsSeparadosVirgula(ite);
                if (!"".equals(codCBEs)) {
                    sql.appendSql(" \tWHERE CBE.REFERENCIA = :REFERENCIA AND CBE.CODCBE IN (" + codCBEs + ") ");
                }
            } else {
                BigDecimal CODCBE = ite.next().getAsBigDecimal();
                sql.appendSql(" \tWHERE CBE.REFERENCIA = :REFERENCIA AND CBE.CODCBE = :CODCBE ");
                sql.setNamedParameter("CODCBE", CODCBE);
            }

            sql.setNamedParameter("REFERENCIA", referencia);
            res = sql.executeQuery();

            // ExcelWriter turns the result set into a file whose bytes are read back and
            // base64-encoded for the JSON answer.
            File file = ExcelWriter.buildXLSXFile(res, "planilha", columnDescription);

            byte[] bytesArray = FileUtils.readFileToByteArray(file);

            String resultadoBase64 = Base64Impl.encode(bytesArray);

            result = FolhaReturnObject.createSuccessReturnObject("file64", resultadoBase64);

        } catch (Exception e) {
            result = FolhaReturnObject
                    .createExceptionReturnObject(
                            "#Não foi possível# exportar a planilha de benefícios.",
                            e);

            if (context != null) {
                context.setRollbackOnly();
            }

        } finally {
            ctx.setJsonResponse(result);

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
     * Exports every beneficiary of all centrals of one benefit (CODBEN), with no reference filter.
     * With ehMultiplaSelecao and a non-empty list, only the selected CODCMV rows are kept.
     */
    public void exportaBeneficiariosXls(ServiceContext ctx) throws Exception {

        JsonArray registros = new JsonArray();
        String referencia = null;
        JsonObject result = new JsonObject();

        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;

        boolean ehMultiplaSelecao = false;

        try {

            JsonObject requestBody = ctx.getJsonRequestBody();
            registros = JsonUtils.getJsonArray(requestBody, "REGISTROS");
            String codBEN = JsonUtils.getString(requestBody, "CODBEN");
            ehMultiplaSelecao = JsonUtils.getBoolean(requestBody, "ehMultiplaSelecao");

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT ");
            sql.appendSql(" TFPCMV.CODEMP ");
            sql.appendSql(" ,TSIEMP.NOMEFANTASIA ");
            sql.appendSql(" ,FUN.CODFUNC ");
            sql.appendSql(" ,FUN.NOMEFUNC ");
            sql.appendSql(" ,TFPCMV.SEQUENCIA ");
            sql.appendSql(" ,TFPCMV.VLRBEN  ");
            sql.appendSql(" ,TFPCMV.CODCMV ");
            sql.appendSql(" ,TFPCMV.VLREMP ");
            sql.appendSql(" ,FUN.CODCARGO ");
            sql.appendSql(" ,(SELECT DESCRCARGO FROM TFPCAR WHERE CODCARGO = FUN.CODCARGO) AS CARGO ");
            sql.appendSql(" ,FUN.CODDEP ");
            sql.appendSql(" ,(SELECT DESCRDEP FROM TFPDEP WHERE CODDEP = FUN.CODDEP) AS DEPARTAMENTO ");
            sql.appendSql(" ,TFPCMV.MANUAL ");
            sql.appendSql(" ,TFPCMV.VLREXTRAEMP ");
            sql.appendSql(" ,TFPCMV.VLREXTRABEN ");
            sql.appendSql(" ,TFPCMV.QTDITE ");
            sql.appendSql(" ,TFPCMV.CODEVENTO  ");
            sql.appendSql(" ,(SELECT EVE.DESCREVENTO FROM TFPEVE EVE WHERE EVE.CODEVENTO = TFPCMV.CODEVENTO) DESCEVENTO ");
            sql.appendSql(" FROM TFPCMV  ");
            // The left joins keep beneficiaries without an employee or company row, but the WHERE
            // on TFPCBE.CODBEN drops rows without a central.
            sql.appendSql(" LEFT JOIN TFPFUN FUN ON FUN.CODFUNC = TFPCMV.CODFUNC AND FUN.CODEMP = TFPCMV.CODEMP ");
            sql.appendSql(" LEFT JOIN TSIEMP ON TSIEMP.CODEMP = TFPCMV.CODEMP ");
            sql.appendSql(" LEFT JOIN TFPCBE ON TFPCBE.CODCBE = TFPCMV.CODCBE ");
            sql.appendSql(" WHERE TFPCBE.CODBEN = :CODBEN ");

            sql.setNamedParameter("CODBEN", codBEN);

            HashMap<String, String> columnDescription = new HashMap<String, String>();
            columnDescription.put("CODEMP", "Codigo Empresa");
            columnDescription.put("NOMEFANTASIA", "Nome Fantasia");
            columnDescription.put("CODFUNC", "Código do Funcionario");
            columnDescription.put("NOMEFUNC", "Nome Funcionario");
            columnDescription.put("SEQUENCIA", "Sequencia");
            columnDescription.put("VLRBEN", "Valor Beneficiario");
            columnDescription.put("CODCMV", "Cod CMV");
            columnDescription.put("VLREMP", "Valor Empresa");
            columnDescription.put("CODCARGO", "Código do Cargo");
            columnDescription.put("CARGO", "Descrição do Cargo");
            columnDescription.put("CODDEP", "Código do Departamento");
            columnDescription.put("DEPARTAMENTO", "Descrição Departamento");
            columnDescription.put("MANUAL", "Lançamento Manual");
            columnDescription.put("VLREXTRAEMP", "Valor Extra Empresa");
            columnDescription.put("VLREXTRABEN", "Valor Extra Beneficiario");
            columnDescription.put("QTDITE", "Quantidade");
            columnDescription.put("CODEVENTO", "Codigo Evento");
            columnDescription.put("DESCEVENTO", "Descrição Evento");

            Iterator<JsonElement> ite = registros.iterator();
            if (ehMultiplaSelecao && registros.size() > 0) {
                String codCODCMVs = retornaCODCMVsSeparadosVirgula(ite);
                if (!"".equals(codCODCMVs)) {
                    sql.appendSql(" AND TFPCMV.CODCMV IN (" + codCODCMVs + ") ");
                }
            }

            res = sql.executeQuery();

            File file = ExcelWriter.buildXLSXFile(res, "planilha", columnDescription);

            byte[] bytesArray = FileUtils.readFileToByteArray(file);

            String resultadoBase64 = Base64Impl.encode(bytesArray);

            result = FolhaReturnObject.createSuccessReturnObject("file64", resultadoBase64);

        } catch (Exception e) {
            result = FolhaReturnObject
                    .createExceptionReturnObject(
                            "#Não foi possível# exportar a planilha de beneficiarios.",
                            e);

            if (context != null) {
                context.setRollbackOnly();
            }

        } finally {
            ctx.setJsonResponse(result);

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
     * Drains the iterator into a comma list: CODCMV 5, 7 and 9 give "5,7,9". A missing CODCMV is
     * appended as the text "null".
     */
    private String retornaCODCMVsSeparadosVirgula(Iterator<JsonElement> ite) {
        StringBuilder CODCMVs = new StringBuilder();
        String retorno = "";
        boolean first = true;
        while (ite.hasNext()) {
            JsonObject reg = ite.next().getAsJsonObject();
            BigDecimal CODCMV = JsonUtils.getBigDecimal(reg, "CODCMV");

            if (!first) {
                CODCMVs.append(",");
            }
            CODCMVs.append(CODCMV);
            first = false;
        }

        retorno = CODCMVs.toString();
        return retorno;
    }


    /**
     * Same joining for CODCBE: 3 and 4 give "3,4", and an empty iterator gives an empty string.
     */
    private String retornaCODCBEsSeparadosVirgula(Iterator<JsonElement> ite) {
        StringBuilder CODCBEs = new StringBuilder();
        String retorno = "";
        boolean first = true;
        while (ite.hasNext()) {
            JsonObject reg = ite.next().getAsJsonObject();
            BigDecimal CODCBE = JsonUtils.getBigDecimal(reg, "CODCBE");

            if (!first) {
                CODCBEs.append(",");
            }
            CODCBEs.append(CODCBE);
            first = false;
        }

        retorno = CODCBEs.toString();
        return retorno;
    }


    /**
     * A missing REGISTROS is rejected only when ehMultiplaSelecao is true, while a missing
     * REFERENCIA is always rejected; both raise PES_E01344.
     */
    private void validaParametrosObrigatorios(JsonObject requestBody) throws Exception {
        if (!requestBody.has("REGISTROS")) {
            if (JsonUtils.getBoolean(requestBody, "ehMultiplaSelecao")) {
                if (!requestBody.has("REGISTROS")) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01344", new Exception("Código TFPCBE não informado"));
                }
            }
        }

        if (!requestBody.has("REFERENCIA")) {
            if (!requestBody.has("REFERENCIA")) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01344", new Exception("Referência não informada."));
            }
        }
    }

}
