/*
 * Builds the lines of a GRRF guide from payroll data and hands each finished line to the inherited
 * blockingQueue. initialize opens a database session, loads event-code lists and runs the
 * employee, company, responsible-company, tomador and fiscal-registration queries, registering
 * each current row with the formula interpreter as a named data provider. processa then walks the
 * cached employee row set grouped by INSCRICAO and asks montaRegistro to evaluate the layout
 * formulas for record types 0, 1, 2 and 8. The cursor of rsDadosFuncionario is shared state: every
 * per-employee helper reads its current row, so those providers must be refreshed right after each
 * move. destroy closes every query and result set and then the session.
 */
package br.com.meldaria.pes.model.folha.guias;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.CachedRowSetTypeProvider;
import br.com.meldaria.pes.model.ResultSetTypeProvider;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.pes.model.folha.FormulaInterpreterFolha;
import br.com.meldaria.pes.model.folha.PayrollFormulaManager;
import br.com.meldaria.pes.model.folha.exceptions.FalhaAoInicializarProcessadorGuiaException;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;
import com.sun.rowset.CachedRowSetImpl;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import javax.sql.rowset.CachedRowSet;

public class ProcessadorGuiaGRRF extends ProcessadorGuia {
	
	private static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");	
	private JdbcWrapper jdbc;
	private JapeSession.SessionHandle hnd;
	
	/**
	 * Resource folder, relative to BibliotecaFolha, that getNativeSql prefixes to each SQL file
	 * name.
	 */
	private final String sqlBase = "sql/guias/grrf/";
	private ContextoFolha ctxFolha;
	private FormulaInterpreterFolha formulaInterpreterFolha;
	/**
	 * One entry per company and tomador pair, keyed as "CODEMP;CODTOMADOR" (for example "1;3"),
	 * each created by createTomador with SALFAMILIA set to zero.
	 */
	private HashMap<String, DadoSalFamTomador> dados_SalFamTomador = new HashMap<String, DadoSalFamTomador>();
	/**
	 * Event-code lists filled by carregarEventos and exposed to formulas as the EVENTOS provider.
	 */
	private final HashMapComplexTypeProvider eventos = new HashMapComplexTypeProvider();

	private NativeSql dadosFuncionario = null;
	private CachedRowSet rsDadosFuncionario = null;
	private NativeSql dadosEmpresa = null;
	private ResultSet rsDadosEmpresa = null;
	private NativeSql dadosEmpResponsavel = null;
	private ResultSet rsDadosEmpResponsavel = null;
	private NativeSql queTSIFTD = null;
	private ResultSet resQueTSIFTD = null;
	private NativeSql queTFPAFA = null;
	private ResultSet resQueTFPAFA = null;
	private NativeSql queTFPVCA = null;
	private ResultSet resQueTFPVCA = null;
	private NativeSql queTFPBAS = null;
	private ResultSet rsTFPBAS = null;
	private NativeSql dadosRegistroFiscal = null;
	private ResultSet rsRegistroFiscal = null;
	private NativeSql dadosTomador = null;
	private CachedRowSetImpl rsTomador = null;
	private BigDecimal codEmp;
	private BigDecimal codFunc;
	private String tipFolha;
	private JsonArray funcionarios;
	
	/**
	 * Single-employee form: only the first element of codEmps is used, and params.codFuncGRRF,
	 * when not null, restricts the employee query to that one code. makeCurrent runs before the
	 * interpreter is fetched from the context, and the interpreter then gets the payroll formula
	 * source and the BibliotecaFolha static methods.
	 */
	public ProcessadorGuiaGRRF(GuiaParams params, BigDecimal[] codEmps) {
		super(params);
		this.codEmp = codEmps[0];
		this.codFunc = params.codFuncGRRF;		
		this.ctxFolha = new ContextoFolha();
		ctxFolha.makeCurrent();
		tipFolha = params.tipFolha;
		this.formulaInterpreterFolha = ctxFolha.getFormulaInterpreterFolha(false);
		formulaInterpreterFolha.setFormulaProvider(PayrollFormulaManager.getInstance());
		formulaInterpreterFolha.addStaticMethods(BibliotecaFolha.class);		
	}
	
	/**
	 * List form: codFunc stays null, so createDadosFuncionario filters by the company and employee
	 * pairs in funcionarios instead.
	 */
	public ProcessadorGuiaGRRF(GuiaParams params, BigDecimal[] codEmps, JsonArray funcionarios) {
		super(params);
		this.codEmp = codEmps[0];
		this.funcionarios = funcionarios;		
		this.ctxFolha = new ContextoFolha();
		ctxFolha.makeCurrent();
		tipFolha = params.tipFolha;
		this.formulaInterpreterFolha = ctxFolha.getFormulaInterpreterFolha(false);
		formulaInterpreterFolha.setFormulaProvider(PayrollFormulaManager.getInstance());
		formulaInterpreterFolha.addStaticMethods(BibliotecaFolha.class);		
	}
	
	@Override
	public void processa() throws InterruptedException {
		try {
			String inscricao = "";
			BigDecimal lastCodEmp = null;
			// Re-runs the employee query so the cursor sits before the first row; the following
			// next call also loads that row's absence code and notice type.
			restartFuncionarioDataSet();
			boolean temFuncionario = rsDadosFuncionarioNext();
			// o laco interno ja deixa o cursor no primeiro funcionario da proxima inscricao
			while (temFuncionario) {
				inscricao = FolhaUtils.getStringOrEmpty(rsDadosFuncionario.getString("INSCRICAO"));
				// Inner loop consumes every consecutive row sharing the current INSCRICAO; when
				// the value changes, the cursor already rests on the next group's first row, which
				// the outer loop picks up without moving again.
				while (!rsDadosFuncionario.isAfterLast()
						&& inscricao.equals(FolhaUtils.getStringOrEmpty(rsDadosFuncionario.getString("INSCRICAO"))))
				{
					BigDecimal codEmp = rsDadosFuncionario.getBigDecimal("CODIGO_EMPRESA");
					BigDecimal codFunc = rsDadosFuncionario.getBigDecimal("CODIGO_FUNCIONARIO");
					String empKey = codEmp + " - " + codFunc;
					// lastCodEmp survives across INSCRICAO groups, so headers repeat only when the
					// company changes, not when only the inscription changes.
					if (!codEmp.equals(lastCodEmp)) {
						montaRegistro(0);
						montaRegistro(1);
						lastCodEmp = codEmp;
					}
					System.out.println("Processing Employee " + empKey);
					// The tomador and fiscal-registration providers depend on the current row, so
					// they are refreshed before the employee record is built.
					updateDadosTomador();
					setDadosRegistroFiscal();
					montaRegistro(2);
					rsDadosFuncionarioNext();
				}
				// A failed next leaves the cached cursor after the last row; this break is the
				// only exit from the outer loop, because temFuncionario is never updated.
				if (rsDadosFuncionario.isAfterLast()) {
					break;
				}
			}
			montaRegistro(8);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including the IllegalStateException from montaRegistro, surfaces as a
			// registered InterruptedException; processamentoEnded is still set in the finally
			// block.
			throw (InterruptedException) SKError.registry(TSLevel.ERROR, "PES_E00660", new InterruptedException());
		} finally {
			processamentoEnded = true;
		}
	}
	
	@Override
	protected void initialize() throws FalhaAoInicializarProcessadorGuiaException {
		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			carregarEventos();
			createQueries();
			createDadosFuncionario();
			createDadosEmpresa_EmpResponsavel();
			createTomador();
			createRegistroFiscal();
			criaVariaveis();
		} catch (Exception e) {
			e.printStackTrace();
			throw (FalhaAoInicializarProcessadorGuiaException) SKError.registry(TSLevel.ERROR, "PES_E00661",
					new FalhaAoInicializarProcessadorGuiaException(e.getMessage()));
		} finally {
			initialized = true;
		}
	}
	
	@Override
	protected void destroy() {
		// Each query and result-set pair is released in its own try block, so a failure closing
		// one does not stop the rest; the Jape session is closed last.
		try {
				if (rsDadosFuncionario != null) {
					rsDadosFuncionario.close();
					rsDadosFuncionario = null;
				}
				if(dadosFuncionario != null) {
					NativeSql.releaseResources(dadosFuncionario);
					dadosFuncionario = null;
				}
			
		} catch (Exception e) {
		}
		try {
				if (rsDadosEmpresa != null) {
					rsDadosEmpresa.close();
					rsDadosEmpresa = null;
				}
				if(dadosEmpresa != null) {
					NativeSql.releaseResources(dadosEmpresa);
					dadosEmpresa = null;
				}
		} catch (Exception e) {
		}
		try {
				if (rsDadosEmpResponsavel != null) {
					rsDadosEmpResponsavel.close();
					rsDadosEmpResponsavel = null;
				}
				if(dadosEmpResponsavel != null) {
					NativeSql.releaseResources(dadosEmpResponsavel);
					dadosEmpResponsavel = null;
				}
		} catch (Exception e) {
		}
		try {
				if (rsRegistroFiscal != null) {
					rsRegistroFiscal.close();
					rsRegistroFiscal = null;
				}
				if(dadosRegistroFiscal != null) {
					NativeSql.releaseResources(dadosRegistroFiscal);
					dadosRegistroFiscal = null;
				}
		} catch (Exception e) {
		}
		try {
				if (rsTomador != null) {
					rsTomador.close();
					rsTomador = null;
				}
				if(dadosTomador != null ) {
					NativeSql.releaseResources(dadosTomador);
					dadosTomador = null;
				}
		} catch (Exception e) {
		}
		try {
				if (resQueTSIFTD != null) {
					resQueTSIFTD.close();
					resQueTSIFTD = null;
				}
				if(queTSIFTD != null ) {
					NativeSql.releaseResources(queTSIFTD);
					queTSIFTD = null;
				}
		} catch (Exception e) {
		}
		try {
				if (resQueTFPAFA != null) {
					resQueTFPAFA.close();
					resQueTFPAFA = null;
				}
				if(queTFPAFA != null ) {
					NativeSql.releaseResources(queTFPAFA);
					queTFPAFA = null;
				}
		} catch (Exception e) {
		}
		try {
				if (resQueTFPVCA != null) {
					resQueTFPVCA.close();
					resQueTFPVCA = null;
				}
				if(queTFPVCA != null ) {
					NativeSql.releaseResources(queTFPVCA);
					queTFPVCA = null;
				}
		} catch (Exception e) {
		}
		
		try {
			if (rsTFPBAS != null) {
				rsTFPBAS.close();
				rsTFPBAS = null;
			}
			if(queTFPBAS != null ) {
				NativeSql.releaseResources(queTFPBAS);
				queTFPBAS = null;
			}
		} catch (Exception e) {
		}
		
		JapeSession.close(hnd);
	}
	
	private void createQueries() throws Exception {
		// The layout query is prepared once and re-executed by montaRegistro for each record type.
		queTSIFTD 	= getNativeSql(jdbc, 		"queTSIFTD");
			queTSIFTD.setNamedParameter("CODIGO", 	params.codigoFtm);
			queTSIFTD.setReuseStatements(true);
		queTFPAFA 	= new NativeSql(jdbc);
			// Maps the employee's FGTS absence code to its government code, restricted to table
			// type F.
			queTFPAFA.appendSql("SELECT CODGOVERNO FROM TFPAFA WHERE CODAFAST = :CODAFAST AND TIPTAB = 'F'");
			queTFPAFA.setReuseStatements(true);
		queTFPVCA 	= new NativeSql(jdbc);
			// Fallback source for the notice type, read only when TFPBAS has no JSON parameters
			// for the employee.
			queTFPVCA.appendSql("SELECT VARIAVEIS FROM TFPVCA WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND TIPFOLHA=:TIPFOLHA");
			queTFPVCA.setReuseStatements(true);
			queTFPVCA.setNamedParameter("REFERENCIA",params.dataRef);
		queTFPBAS	= new NativeSql(jdbc);
			queTFPBAS.appendSql("SELECT PARAMETROS FROM TFPBAS WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND TIPFOLHA=:TIPFOLHA");
			queTFPBAS.setReuseStatements(true);
			queTFPBAS.setNamedParameter("REFERENCIA",params.dataRef);
	}
	
	private void createDadosFuncionario() throws Exception {
		// tipFolha must be R, C or O; any other value leaves dadosFuncionario null and the next
		// line throws.
		try {
			if("R".equals(tipFolha)) {
				dadosFuncionario = getNativeSql(jdbc, "dadosFuncionarioTipFolhaR");
			} else if("C".equals(tipFolha) || "O".equals(tipFolha)) {
				dadosFuncionario = getNativeSql(jdbc, "dadosFuncionarioTipFolhaCO");
			} 
			
			// The SQL file carries comment markers such as --TIPINSCRICAO_TOMADOR that are
			// replaced by text here; each inserted column ends with a comma, so it must sit before
			// another select column.
			String query = dadosFuncionario.getSqlBuf().toString();
			
			// When PAR.CODPARC is 0 the inscription comes from the company: type 1 if CGCOUCEI is
			// C, else 2, with the company CGC; otherwise type 2 for a person partner (TIPPESSOA F)
			// and 1 for any other, with the partner's CGC_CPF.
			String tipinscicao = "DECODE(PAR.CODPARC, 0, DECODE(FIS.CGCOUCEI, 'C', '1', '2'), DECODE(PAR.TIPPESSOA,'F', '2','1')) AS TIPINSCRICAO_TOMADOR,";
			String cgccpf = "DECODE(PAR.CODPARC, 0, SEMP.CGC, PAR.CGC_CPF) AS CGCCPF_TOMADOR,";
			
			// Non-Oracle databases get the same logic written with CASE instead of DECODE.
			if (!jdbc.isOracle()) {
				tipinscicao = "CASE WHEN PAR.CODPARC = 0 THEN CASE WHEN FIS.CGCOUCEI='C' THEN '1' ELSE '2' END "
						+ " WHEN PAR.TIPPESSOA='F' THEN '2' ELSE '1' END AS TIPINSCRICAO_TOMADOR,";
				cgccpf = "CASE PAR.CODPARC WHEN 0 THEN SEMP.CGC ELSE PAR.CGC_CPF END AS CGCCPF_TOMADOR,";
			}
			
			query = query.replace("--TIPINSCRICAO_TOMADOR", tipinscicao);
			query = query.replace("--CGCCPF_TOMADOR", cgccpf);
			
			// When the FPUTILIZACBO parameter is 0 the CBO comes from the job table; otherwise it
			// comes from FCO, and the TFPCAR table and its join are removed by plain text
			// replacement, which only works if the SQL file contains those exact strings,
			// including the two spaces before the equals sign.
			if (utilizaCBO()) {
				query = query.replace("--CBO", "CAR.CODCBO AS CODIGO_CBO,");
			} else {
				query = query.replace("--CBO", "FCO.CODCBO AS CODIGO_CBO,");
				query = query.replace(",TFPCAR CAR", " ");
				query = query.replace("AND FUN.CODCARGO  = CAR.CODCARGO", " ");
			}
			
			StringBuffer buff = new StringBuffer(query);
			MacroTranslator.translate(jdbc.getDialect(), buff);
			
			// The rewritten and dialect-translated text replaces the original buffer before the
			// filter comments and parameters are applied.
			dadosFuncionario.resetSqlBuf();
			dadosFuncionario.appendSql(buff.toString());
			
			dadosFuncionario.replaceSQLComment("FILTRO_EMPRESA", " AND FUN.CODEMP = :CODEMP ");
			
			boolean entrouFuncInd = false;
			// A single employee code takes precedence; the JSON list is used only when no single
			// code was given.
			if (codFunc != null) {
				dadosFuncionario.setNamedParameter("CODFUNC", codFunc);
				dadosFuncionario.replaceSQLComment("FILTRO_FUNCIONARIO", " AND FUN.CODFUNC = :CODFUNC ");
				entrouFuncInd = true;
			}
			
			if(!entrouFuncInd && funcionarios != null && funcionarios.size() > 0) {
				String funcs = preparaListaFuncionarios();
				dadosFuncionario.replaceSQLComment("FILTRO_FUNCIONARIO", funcs);
			}
			
			dadosFuncionario.setNamedParameter("CODEMP", codEmp);
			dadosFuncionario.setNamedParameter("REFERENCIA", params.dataRef);
			// DATFIM is the last day of the reference month.
			dadosFuncionario.setNamedParameter("DATFIM", TimeUtils.getMonthEnd(params.dataRef));
			dadosFuncionario.setReuseStatements(true);
			
			// A CachedRowSet is used so that rows can be updated in memory and the query reopened,
			// which restartFuncionarioDataSet does.
			rsDadosFuncionario = new CachedRowSetImpl();
			rsDadosFuncionario.populate(dadosFuncionario.executeQuery());
			// No eligible employees aborts initialization with a registered error.
			if(rsDadosFuncionario.size() == 0) { 
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00662", 
						new Exception("Não existem funcionários elegíveis para a geração da GRRF com os dados informados."));
			}
			rsDadosFuncionario.first();
	
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Builds an OR of company and employee pairs with the values written straight into the SQL
	 * text. Two entries (1, 5) and (1, 9) give "AND ( (FUN.CODFUNC =5 AND FUN.CODEMP =1) OR
	 * (FUN.CODFUNC =9 AND FUN.CODEMP =1) ) ".
	 */
	private String preparaListaFuncionarios() {
		StringBuilder sb = new StringBuilder("AND ( ");
		Boolean first = true;
		for (int i = 0; i < funcionarios.size(); i++) {
			JsonObject funcionario = funcionarios.get(i).getAsJsonObject();
			BigDecimal codEmp = JsonUtils.getBigDecimal(funcionario, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(funcionario, "CODFUNC");
			if(!first) {
				sb.append(" OR ");
			}
			sb.append("(FUN.CODFUNC =" + codFunc + " AND FUN.CODEMP =" + codEmp + ")");
			first = false;
		}
		sb.append(" ) ");
		return sb.toString();
	}
	
	private void createDadosEmpresa_EmpResponsavel() throws Exception {
		// Each result set is moved to its first row and stays there for the whole run, since
		// formulas read the provider's current row.
		try {			
			dadosEmpresa = getNativeSql(jdbc, "dadosEmpresa");
			dadosEmpresa.setNamedParameter("CODEMP", codEmp);
			rsDadosEmpresa = dadosEmpresa.executeQuery();
			rsDadosEmpresa.next();
			addDataProviderAsResultSetTypeProvider(rsDadosEmpresa, "Dados_Empresa");
			
			dadosEmpResponsavel = getNativeSql(jdbc, "dadosEmpResponsavel");
			// The responsible company is looked up by params.codEmpResponsavel, not by the
			// processed company code.
			dadosEmpResponsavel.setNamedParameter("CODEMP", params.codEmpResponsavel);
			rsDadosEmpResponsavel = dadosEmpResponsavel.executeQuery();
			rsDadosEmpResponsavel.next();
			addDataProviderAsResultSetTypeProvider(rsDadosEmpResponsavel, "Dados_Emp_Responsavel");
		} catch (Exception e) {
			throw e;
		}
	}
	
	private void createRegistroFiscal() throws Exception {
		// Reset before running so that destroy sees null if loading the SQL fails.
		dadosRegistroFiscal = null;
		rsRegistroFiscal = null;
		try {
			dadosRegistroFiscal = getNativeSql(jdbc, "dadosRegistroFiscal");
			MacroTranslator.translate(jdbc.getDialect(), dadosRegistroFiscal.getSqlBuf());
			dadosRegistroFiscal.setNamedParameter("REFERENCIA", params.dataRef);
			dadosRegistroFiscal.setReuseStatements(true);
			// Runs the first lookup immediately against whatever employee row is current at this
			// point.
			setDadosRegistroFiscal();
		} catch (Exception e) {
			throw e;
		}
	}
	
	private void createTomador() throws Exception {
		// Collects the first company seen for each fiscal-registration code; the map is local to
		// this method.
		HashMap<Integer,Integer> tabRegFiscal =  new HashMap<Integer, Integer>();
		try {			
			dadosTomador = getNativeSql(jdbc, "dadosTomador");
			dadosTomador.setReuseStatements(true);
			MacroTranslator.translate(jdbc.getDialect(), dadosTomador.getSqlBuf());
			
			// Full pass over the employees to seed dados_SalFamTomador; a pair already present is
			// kept, so duplicates add nothing.
			restartFuncionarioDataSet();
			while (rsDadosFuncionarioNext()) {
				int codRegFis = rsDadosFuncionario.getInt("CODREGFIS_EMP");
				if (!tabRegFiscal.containsKey(codRegFis)) {
					tabRegFiscal.put(codRegFis, rsDadosFuncionario.getInt("CODIGO_EMPRESA"));
				}
			
				//tabSalFam
				String salFamKey = rsDadosFuncionario.getInt("CODIGO_EMPRESA") +
						";" +
						rsDadosFuncionario.getInt("CODIGO_TOMADOR");
				DadoSalFamTomador dado = dados_SalFamTomador.get(salFamKey);
				if (dado == null) {
					dado = new DadoSalFamTomador();
					dado.CODEMP = rsDadosFuncionario.getInt("CODIGO_EMPRESA");
					dado.CODTOMADOR = rsDadosFuncionario.getInt("CODIGO_TOMADOR");
					dado.SALFAMILIA = BigDecimal.ZERO;
					dados_SalFamTomador.put(salFamKey, dado);
				}
			}
			// Reopens the data set and moves onto the first employee so the next initialization
			// step reads a valid row.
			restartFuncionarioDataSet();
			rsDadosFuncionarioNext();

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Advances the employee cursor and, when a row exists, enriches it before exposing it:
	 * CODIGO_AFASTAMENTO gets the trimmed government code from TFPAFA, and TIPO_AVISO comes from
	 * TFPBAS JSON (tipoAvisoPrev) or, failing that, from the TFPVCA variable text. The updates
	 * change only the in-memory row set, as acceptChanges is not called. Returns the result of
	 * next, so false means the cursor is past the last row and nothing else ran.
	 */
	private boolean rsDadosFuncionarioNext() throws Exception {
		boolean next = rsDadosFuncionario.next();
		if (next) {
			/**
			 * Pega os dados de parametrizacao por funcionario - TFPAFA
			 */
			try {				
				// The previous result set for a reused statement is closed before re-executing it;
				// close errors are ignored.
				if (resQueTFPAFA != null) {
					resQueTFPAFA.close();
				}
			} catch (Exception e) {				
			}
			queTFPAFA.setNamedParameter("CODAFAST",rsDadosFuncionario.getBigDecimal("COD_AFAS_FGTS"));
			resQueTFPAFA = queTFPAFA.executeQuery();
			try {
				// With no TFPAFA match, CODIGO_AFASTAMENTO keeps the value the employee query
				// returned.
				if (resQueTFPAFA.next()) {
					rsDadosFuncionario.updateString("CODIGO_AFASTAMENTO", (resQueTFPAFA.getString("CODGOVERNO") != null ? resQueTFPAFA.getString("CODGOVERNO").trim() : ""));
				} else {
					//TODO: Exceptionar
					System.out.println("halp!");
				}
			} catch (Exception e) {
				e.printStackTrace();	
				throw e;
			}
			String variaveisG = null;
			JsonObject variaveisW = null;
			
			try {				
				if (rsTFPBAS != null) {
					rsTFPBAS.close();
				}
			} catch (Exception e) {				
			}
			queTFPBAS.setNamedParameter("CODEMP",  rsDadosFuncionario.getBigDecimal("CODIGO_EMPRESA"));
			queTFPBAS.setNamedParameter("CODFUNC", rsDadosFuncionario.getBigDecimal("CODIGO_FUNCIONARIO"));
			// Both parameter lookups use payroll type R regardless of tipFolha.
			queTFPBAS.setNamedParameter("TIPFOLHA","R");
			rsTFPBAS = queTFPBAS.executeQuery();
			if(rsTFPBAS.next()) {
				String vars = rsTFPBAS.getString("PARAMETROS");
				if(vars != null) {
					variaveisW = JsonUtils.convertStringToJsonObject(vars);
				}
			}
			
			if(variaveisW == null) {
				try {				
					if (resQueTFPVCA != null) {
						resQueTFPVCA.close();
					}
				} catch (Exception e) {					
				}			
				queTFPVCA.setNamedParameter("CODEMP",  rsDadosFuncionario.getBigDecimal("CODIGO_EMPRESA"));
				queTFPVCA.setNamedParameter("CODFUNC", rsDadosFuncionario.getBigDecimal("CODIGO_FUNCIONARIO"));
				queTFPVCA.setNamedParameter("TIPFOLHA","R");
				resQueTFPVCA = queTFPVCA.executeQuery();
				if(resQueTFPVCA.next()) {
					variaveisG = resQueTFPVCA.getString("VARIAVEIS");
				}
			}
			
			try {
				// Both sources must hold an integer text; a missing value (null) or non-numeric
				// text fails the parse and TIPO_AVISO is set to null with a log line, without
				// stopping processing.
				String tipoAviso = (variaveisW != null ? JsonUtils.getString(variaveisW, "tipoAvisoPrev") : getVariable(variaveisG,"TipoAviso") );
				rsDadosFuncionario.updateBigDecimal("TIPO_AVISO", BigDecimal.valueOf(Integer.parseInt(tipoAviso)));
			} catch (Exception e) {
				rsDadosFuncionario.updateBigDecimal("TIPO_AVISO", null);
				System.err.println("[GRRF] Nao foi possivel setar o tipo de aviso para o funcionario: " + rsDadosFuncionario.getBigDecimal("CODIGO_EMPRESA")+":"+rsDadosFuncionario.getBigDecimal("CODIGO_FUNCIONARIO"));
				e.printStackTrace();
			}
			
			// Re-registers the same domain name for the current row and moves the payroll context
			// to this employee.
			addDataProviderAsCachedResultSetTypeProvider(rsDadosFuncionario, "Dados_Funcionario");
			ctxFolha.setCodFunc(rsDadosFuncionario.getBigDecimal("CODIGO_FUNCIONARIO"));
		}
		return next;
	}
	
	/**
	 * Re-queries the fiscal registration for the current employee's CODREGFIS_EMP, moves to its
	 * first row and re-registers it as Dados_RegistroFiscal.
	 */
	private void setDadosRegistroFiscal() throws Exception {
		try {
			dadosRegistroFiscal.setNamedParameter("CODIGO_REG_FISCAL",
					rsDadosFuncionario.getInt("CODREGFIS_EMP"));
			try {
				if (rsRegistroFiscal != null) {
					rsRegistroFiscal.close();
				}
			} catch (Exception e) {
			}
			rsRegistroFiscal = dadosRegistroFiscal.executeQuery();
			rsRegistroFiscal.next();
			addDataProviderAsResultSetTypeProvider(rsRegistroFiscal, "Dados_RegistroFiscal");
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Replaces the tomador row set with a fresh one for the current employee's CODIGO_TOMADOR.
	 */
	private void updateDadosTomador() throws Exception {
		if (rsTomador == null) {
			rsTomador = new CachedRowSetImpl();
		}
		try {
			rsTomador.close();
			rsTomador = new CachedRowSetImpl();
		} catch (Exception e) {
		}
		dadosTomador.setNamedParameter("CODIGO_TOMADOR",
				rsDadosFuncionario.getInt("CODIGO_TOMADOR"));
		rsTomador.populate(dadosTomador.executeQuery());
		try {
			rsTomador.first();
			// A non-blank CEI wins: inscription type 2 with the trimmed CEI; otherwise type 1 with
			// CGCCPF_TOMADOR. Failures here are only printed, and the provider is still
			// registered.
			if (rsTomador.size() > 0) {
				rsTomador.updateString("CEI_TOMADOR",
						rsTomador.getString("CEI_TOMADOR") == null ? ""
								: rsTomador.getString("CEI_TOMADOR").trim());
				if (!"".equals(rsTomador.getString("CEI_TOMADOR"))) {
					rsTomador.updateString("TIPINSCRICAO_TOMADOR", "2");
					rsTomador.updateString("INSCRICAO_TOMADOR",
							rsTomador.getString("CEI_TOMADOR"));
				} else {
					rsTomador.updateString("TIPINSCRICAO_TOMADOR", "1");
					rsTomador.updateString("INSCRICAO_TOMADOR",
							rsTomador.getString("CGCCPF_TOMADOR"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		addDataProviderAsCachedResultSetTypeProvider(rsTomador, "Dados_TOMADOR");
	}

	/**
	 * Variables the layout formulas read; Nrosequencial starts at 0 and montaRegistro overwrites
	 * it per field, and FIMLINHA holds a CR LF pair.
	 */
	private void criaVariaveis() {
		formulaInterpreterFolha.setVariable("REPOSICAO_VAGAS", params.repVaga);
		formulaInterpreterFolha.setVariable("CONTATOEMPRESP", params.responsavel);
		formulaInterpreterFolha.setVariable("Datareferencia", params.dataRef);
		formulaInterpreterFolha.setVariable("DATA_HOMOLOGACAO", params.dataHomologacao != null ? sdf.format(params.dataHomologacao) : "");
		formulaInterpreterFolha.setVariable("VALOR_DISSIDIO", params.vlrDissidio + "");
		formulaInterpreterFolha.setVariable("Nrosequencial", 0);
		formulaInterpreterFolha.setVariable("Datarecolhimento", params.dataRecolhimento);
		formulaInterpreterFolha.setVariable("FIMLINHA", "\r\n");		
	}
	
	private void addDataProviderAsResultSetTypeProvider(ResultSet resultSet, String domain) {
		ResultSetTypeProvider rstp = new ResultSetTypeProvider(resultSet);
		formulaInterpreterFolha.addDataProvider(domain, rstp, false);
	}
	
	private void addDataProviderAsCachedResultSetTypeProvider(CachedRowSet resultSet, String domain) {
		CachedRowSetTypeProvider rstp = new CachedRowSetTypeProvider(resultSet);
		formulaInterpreterFolha.addDataProvider(domain, rstp, false);
	}	
	
	/**
	 * For example "dadosTomador" loads sql/guias/grrf/dadosTomador.sql relative to
	 * BibliotecaFolha.
	 */
	private NativeSql getNativeSql(JdbcWrapper jdbc, String file) throws Exception {
		return new NativeSql(jdbc,  BibliotecaFolha.class, sqlBase + file + ".sql");
	}
	
	/**
	 * Each number is a TFPEVE IDENTIFICACAO value whose event codes are fetched as one
	 * comma-separated list. Every list is published twice under the same name, as an EVENTOS
	 * property and as an interpreter variable, and an empty list becomes "-1" in both.
	 */
	private void carregarEventos() throws Exception {
		String gloBaseSEFIP 			= getListEventos(2);
		String gloBaseSEFIPINSS13 		= getListEventos(3);
		String gloBaseSEFIPFGTS13 		= getListEventos(4);
		String gloBaseGRRFMesAnt 		= getListEventos(5);
		String gloEveMesRescisao 		= getListEventos(6);
		String gloBaseGRRFIndeni 		= getListEventos(7);
		String gloBaseINSS 				= getListEventos(8);
		String gloBaseINSS13 			= getListEventos(9);
		String gloBaseINSSProLab 		= getListEventos(17);
		String gloBaseINSSPreSer 		= getListEventos(18);
		String gloBaseINSSTraRod 		= getListEventos(19);
		String gloBaseINSSCompFerias 	= getListEventos(20);
		String gloEveINSS 				= getListEventos(101);
		String gloEveINSSProLab 		= getListEventos(107);
		String gloEveINSSPreSer 		= getListEventos(109);
		String gloEveINSSTraRod 		= getListEventos(111);
		String gloEveSalFamilia 		= getListEventos(116);
		String gloEveSalMaternidade 	= getListEventos(117);
		String gloEveServicoMilitar 	= getListEventos(121);
		String gloEveAcidenteTrabalho 	= getListEventos(122);
		String gloEveSdoFinsResc 		= getListEventos(125);
		
		eventos.addProperty("BaseSEFIP", gloBaseSEFIP.isEmpty() ? "-1" : gloBaseSEFIP);
		formulaInterpreterFolha.setVariable("BaseSEFIP", gloBaseSEFIP.isEmpty() ? "-1" : gloBaseSEFIP);
		eventos.addProperty("BaseSEFIPINSS13", gloBaseSEFIPINSS13.isEmpty() ? "-1" : gloBaseSEFIPINSS13);
		formulaInterpreterFolha.setVariable("BaseSEFIPINSS13", gloBaseSEFIPINSS13.isEmpty() ? "-1" : gloBaseSEFIPINSS13);
		eventos.addProperty("BaseSEFIPFGTS13", gloBaseSEFIPFGTS13.isEmpty() ? "-1" : gloBaseSEFIPFGTS13);
		formulaInterpreterFolha.setVariable("BaseSEFIPFGTS13", gloBaseSEFIPFGTS13.isEmpty() ? "-1" : gloBaseSEFIPFGTS13);
		eventos.addProperty("ServicoMilitar", gloEveServicoMilitar.isEmpty() ? "-1" : gloEveServicoMilitar);
		formulaInterpreterFolha.setVariable("ServicoMilitar", gloEveServicoMilitar.isEmpty() ? "-1" : gloEveServicoMilitar);
		eventos.addProperty("AcidenteTrabalho", gloEveAcidenteTrabalho.isEmpty() ? "-1" : gloEveAcidenteTrabalho);
		formulaInterpreterFolha.setVariable("AcidenteTrabalho", gloEveAcidenteTrabalho.isEmpty() ? "-1" : gloEveAcidenteTrabalho);
		eventos.addProperty("LicencaGestante", gloEveSalMaternidade.isEmpty() ? "-1" : gloEveSalMaternidade);
		formulaInterpreterFolha.setVariable("LicencaGestante", gloEveSalMaternidade.isEmpty() ? "-1" : gloEveSalMaternidade);
		
		// INSS merges four event lists and BaseINSS six, skipping empty ones.
		String strEventos = concatenaEventos(gloEveINSS, gloEveINSSProLab, gloEveINSSPreSer, gloEveINSSTraRod);
		eventos.addProperty("INSS", strEventos.isEmpty() ? "-1" : strEventos);
		formulaInterpreterFolha.setVariable("INSS", strEventos.isEmpty() ? "-1" : strEventos);
		strEventos = concatenaEventos(gloBaseINSS, gloBaseINSS13, gloBaseINSSProLab, gloBaseINSSPreSer, gloBaseINSSTraRod, gloBaseINSSCompFerias);
		eventos.addProperty("BaseINSS", strEventos.isEmpty() ? "-1" : strEventos);
		formulaInterpreterFolha.setVariable("BaseINSS", strEventos.isEmpty() ? "-1" : strEventos);
		eventos.addProperty("SDOFINSRESC", gloEveSdoFinsResc.isEmpty() ? "-1" : gloEveSdoFinsResc);
		formulaInterpreterFolha.setVariable("SDOFINSRESC", gloEveSdoFinsResc.isEmpty() ? "-1" : gloEveSdoFinsResc);
		eventos.addProperty("SalFamilia", gloEveSalFamilia.isEmpty() ? "-1" : gloEveSalFamilia);
		formulaInterpreterFolha.setVariable("SalFamilia", gloEveSalFamilia.isEmpty() ? "-1" : gloEveSalFamilia);
		eventos.addProperty("BaseINSSTraRod", gloBaseINSSTraRod.isEmpty() ? "-1" : gloBaseINSSTraRod);
		formulaInterpreterFolha.setVariable("BaseINSSTraRod", gloBaseINSSTraRod.isEmpty() ? "-1" : gloBaseINSSTraRod);
		eventos.addProperty("BaseINSS13", gloBaseINSS13.isEmpty() ? "-1" : gloBaseINSS13);
		formulaInterpreterFolha.setVariable("BaseINSS13", gloBaseINSS13.isEmpty() ? "-1" : gloBaseINSS13);
				
		eventos.addProperty("MESRESCISAO", gloEveMesRescisao.isEmpty() ? "-1" : gloEveMesRescisao);
		formulaInterpreterFolha.setVariable("MESRESCISAO", gloEveMesRescisao.isEmpty() ? "-1" : gloEveMesRescisao);
		eventos.addProperty("MESANTERIOR", gloBaseGRRFMesAnt.isEmpty() ? "-1" : gloBaseGRRFMesAnt);
		formulaInterpreterFolha.setVariable("MESANTERIOR", gloBaseGRRFMesAnt.isEmpty() ? "-1" : gloBaseGRRFMesAnt);
		eventos.addProperty("INDENIZACOES", gloBaseGRRFIndeni.isEmpty() ? "-1" : gloBaseGRRFIndeni);
		formulaInterpreterFolha.setVariable("INDENIZACOES", gloBaseGRRFIndeni.isEmpty() ? "-1" : gloBaseGRRFIndeni);
		formulaInterpreterFolha.addDataProvider("EVENTOS", eventos, false);
	}
	
	/**
	 * Joins the non-empty, non-null arguments with commas, the first without a leading comma
	 * whatever its length; for example ("1,2", "", null, "7") gives "1,2,7". Returns an empty
	 * string when every argument is empty.
	 */
	private String concatenaEventos(String... eventos) {
		StringBuilder finalList = new StringBuilder("");
		boolean hasComma = false;
		for(String evt : eventos) {
			if(evt != null && !evt.isEmpty()) {
				if( evt.length() == 1 && !hasComma ) {
					finalList.append(evt);
					hasComma = true;
				}
				else {
					if(hasComma) {
						finalList.append(',');
					}
					else {
						hasComma = true;
					}
					finalList.append(evt);
				}
			}
		}
		return finalList.toString();
	}
	
	/**
	 * Returns the matching event codes as integers joined by commas, such as "10,25", or an empty
	 * string when none match. Any failure is replaced by a registered IllegalStateException naming
	 * the list type, and the statement is always released in the finally block.
	 */
	private String getListEventos(int tipoLista) throws Exception {
		StringBuilder sb = new StringBuilder();
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODEVENTO FROM TFPEVE WHERE IDENTIFICACAO = :IDENTIFICACAO");
			sql.setNamedParameter("IDENTIFICACAO", tipoLista);
			rs = sql.executeQuery();
			while (rs.next()) {
				if (!sb.toString().equals("")) {
					sb.append(',');
				}
				sb.append(rs.getInt(1));
			}
			return sb.toString();
		} catch (Exception e) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00663",
					new IllegalStateException("Falha ao recuperar lista de eventos, código de tipo de lista: " + tipoLista));
		} finally {
			if(rs != null) { rs.close(); rs = null; }
			if(sql != null) { NativeSql.releaseResources(sql); sql = null; }
		}
	}
	
	/**
	 * Reopens the employee query from scratch, leaving the cursor before the first row;
	 * per-employee enrichment happens only through rsDadosFuncionarioNext.
	 */
	private void restartFuncionarioDataSet() throws Exception {
		if (rsDadosFuncionario != null) {
			rsDadosFuncionario.close();
		}
		rsDadosFuncionario = new CachedRowSetImpl();
		rsDadosFuncionario.populate(dadosFuncionario.executeQuery());
	}
	
	/**
	 * Builds one fixed-layout line for record type regra by running each TSIFTD layout row's
	 * formula in query order and appending its formatted result.
	 */
	private void montaRegistro(int regra) {
		String tipo = null;
		String campo = null;
		String strValor = null;
		short tamanho = 0;
		short qtdDec = 0;
		short codigo = 0;
		short sequencia = 0;
		short tipreg = 0;
		String modulo = null;
		String registro = "";
		int Nrosequencial = 0;
		int intCondicional = 0;
		try {
			if (resQueTSIFTD != null) {
				resQueTSIFTD.close();
			}
			// The layout query is re-executed with the same layout code and the requested record
			// type.
			queTSIFTD.setNamedParameter("CODIGO", params.codigoFtm);
			queTSIFTD.setNamedParameter("TIPREG", regra);
			resQueTSIFTD = queTSIFTD.executeQuery();
			
			while (resQueTSIFTD.next()) {		
				// Formulas see the zero-based field position; the first field of every record sees
				// 0.
				formulaInterpreterFolha.setVariable("Nrosequencial", Nrosequencial);
				strValor = "";
				tipo = resQueTSIFTD.getString("TIPO");
				campo = resQueTSIFTD.getString("CAMPO");
				// The rewritten field text is used only in the log message when a formula returns
				// null.
				if (campo != null) {
					campo = campo.replace("&", "").toUpperCase()
							.replaceAll("FALSE", "'N'")
							.replaceAll("TRUE", "'S'");
				}
				tamanho = resQueTSIFTD.getShort("TAMANHO");
				qtdDec = resQueTSIFTD.getShort("QTDDEC");
				codigo = resQueTSIFTD.getShort("CODIGO");
				sequencia = resQueTSIFTD.getShort("SEQUENCIA");
				tipreg = resQueTSIFTD.getShort("TIPREG");
				modulo = resQueTSIFTD.getString("MODULO");
				
				// The formula is found by a key built from the layout row's code, sequence, record
				// type and module.
				String formId = PayrollFormulaManager.getKeyForGuia(Short.toString(codigo),
						Short.toString(sequencia), Short.toString(tipreg),
						modulo);
				Object retorno = formulaInterpreterFolha.evalFormulaAndReturnAsObject(formId);
				if (retorno == null) {
					System.err.println("[GRRF] Codigo: " + params.codigoFtm + " Registro: "
							+ regra + " Sequencia: " + sequencia + " Formula: "
							+ campo);
				}

				// Integer and Short results and numeric strings set intCondicional; a non-numeric
				// string sets 0, and other types keep the value from the previous field, starting
				// from 0.
				if (retorno instanceof Integer || retorno instanceof Short) {
					intCondicional = ((Number) retorno).intValue();
		        } else if (retorno instanceof String) {
		            try {
		                intCondicional = Integer.parseInt(retorno.toString().trim());
		            } catch (NumberFormatException e) {
		                intCondicional = 0;
		            }
		        }
				
				// A G field whose condition is 0 ends the method at once, so this record type
				// produces no line at all.
				if ("G".equals(tipo) && intCondicional == 0) {
					return;
				}

				if (retorno instanceof Double
						|| retorno instanceof Float
						|| retorno instanceof BigDecimal) {
					strValor = formatDecNumber(((Number) retorno), qtdDec);
				} else if (retorno instanceof Integer) {
					strValor = Integer.toString(((Integer) retorno)
							.intValue());
				} else if (retorno instanceof Short) {
					strValor = Short.toString(((Short) retorno)
							.shortValue());
				} else if (retorno instanceof Long) {
					strValor = Long.toString(((Long) retorno)
							.longValue());
				} else if (retorno instanceof String) {
					strValor = retorno.toString().trim();
				}
				// The text appended to the line is what the inherited formatFormulaResult produces
				// from the raw result, type, size and decimals.
				strValor = formatFormulaResult(retorno, tipo, tamanho, qtdDec);
				registro += strValor;
				Nrosequencial++;
			}

			// Errors are printed and rethrown, so a failed record stops processing.
			blockingQueue.put(registro);			
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Returns true only when the FPUTILIZACBO parameter exists and its integer value is 0.
	 */
	private boolean utilizaCBO() throws Exception {
		Object param = FolhaUtils.getParameterSpecificFieldByKey("FPUTILIZACBO",
				FolhaUtils.ParameterField.INTEIRO);		
		if (param == null) { 
			return false; 
		}
		return (((Integer) param).intValue() == 0);
	}
	
	/**
	 * Returns the text after the equals sign of "&NAME=" up to the next CR LF, with the name
	 * upper-cased before searching. For variables "&TIPOAVISO=2\r\n&X=3" and name "TipoAviso" this
	 * gives "2"; when the marker is absent, indexOf gives -1, substring throws, and null is
	 * returned.
	 */
	private String getVariable(String variaveis, String name) {
	 if(variaveis == null) return null;
	 try {
	  int inicio = variaveis.indexOf("&"+name.toUpperCase() + "=");
	  String var = variaveis.substring(inicio).split("\r\n")[0];
	  return var.substring(var.indexOf("=")+1);
	 } catch (Exception e) {
	  return null;
	 }
	}
}
