package br.com.meldaria.pes.model.folha.guias;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.ejbcontainer.SessionManager;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.CachedRowSetTypeProvider;
import br.com.meldaria.pes.model.ResultSetTypeProvider;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.pes.model.folha.FormulaInterpreterFolha;
import br.com.meldaria.pes.model.folha.PayrollFormulaManager;
import br.com.meldaria.pes.model.folha.exceptions.FalhaAoInicializarProcessadorGuiaException;
import br.com.meldaria.pes.model.folha.guias.sefip.provider.DadosFuncionarioProvider;
import br.com.meldaria.pes.model.folha.guias.sefip.provider.OcorrenciasProvider;
import br.com.meldaria.pes.model.folha.utils.FolhaTimeUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.sun.rowset.CachedRowSetImpl;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.sql.rowset.CachedRowSet;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ProcessadorGuiaSEFIP extends ProcessadorGuia {
	
	private static final Logger logger = Logger.getLogger(ProcessadorGuiaSEFIP.class);
	/**
	 * Constant true, so the constructor raises this class's logger to DEBUG for every instance.
	 */
	private static final boolean traceEnabled = true;
	
	/**
	 * Company codes turned into the SQL IN list by preparaListaEmpresas and handed to the employee
	 * provider in initialize.
	 */
	private BigDecimal[] codEmps;
	/**
	 * Passed unchanged to both the employee provider and the occurrences provider during
	 * initialize.
	 */
	private JsonArray funcionarios;
	
	/**
	 * Session handle and JDBC wrapper opened in initialize and shared by every NativeSql built
	 * there; destroy closes both.
	 */
	private JapeSession.SessionHandle hnd = null;
	private JdbcWrapper jdbc = null;
	
	/**
	 * Loads the field formulas of one record operation; the FTM code is bound once in initialize
	 * and TIPREG per call in montaRegistro, whose cache means it runs at most once per operation.
	 */
	private NativeSql queTSIFTD;
	private NativeSql dadosEmpresa;
	private NativeSql dadosTomador;
	private NativeSql dadosRegistroFiscal;
	private NativeSql dadosEmpResponsavel;
	private NativeSql queTFPACU;
	private NativeSql dadosCompensacao;
	private NativeSql dadosGPS;
	private NativeSql dadosFinanceiro;
	private NativeSql queDiasTomador;
	private NativeSql queSalFamTomador;
	private NativeSql dadosDeducao;
	private NativeSql dadosConvencao;
	private NativeSql queFuncDem;
	private NativeSql dadosSalFamEmpresa;
	private NativeSql dadosEndereco;
	
	/**
	 * The CachedRowSets among these fields are closed and replaced by a fresh instance on each
	 * build call, so a provider registered earlier may still hold the previous, closed object
	 * until it is re-registered.
	 */
	private CachedRowSetImpl rsCompensacaoEmpresa;
	private CachedRowSetImpl rsLei9876Cache;
	private ResultSet rsDadosEmpresa;
	private ResultSet rsDadosConvencao;
	private ResultSet rsSalFamEmpresa;
	private ResultSet rsDadosEndereco;
	private ResultSet rsEventos;
	private ResultSet rsEmpResponsavel;
	private ResultSet rsRegistroFiscal;
	private ResultSet rsTomador;
	private ResultSet rsDadosMovimento;
	private CachedRowSetImpl rsDadosGPS;
	private ResultSet rsDadosFinanceiro;
	private ResultSet rsSalFamTomador;
	private CachedRowSetImpl rsDeducao;
	private ResultSet rsDadosEmpResponsavel;
	private ResultSet rsDiasTomador;
	private ResultSet localRsSalFamTomador;
	
	/**
	 * In-memory table of (CODEMP, CODTOMADOR, SALFAMILIA) rows, seeded with one all-zero row and
	 * extended by buildDadosTomador with one row per company/tomador pair; rsDadosFuncionarioNext
	 * picks the matching row for the formulas.
	 */
	private CachedRowSetImpl dadosSalFamTomador;
	/**
	 * Tomador row for the last company/tomador pair queried; buildDadosTomador reuses it while
	 * both codes stay the same.
	 */
	private CachedRowSet localRsTomador;
	
	private DadosFuncionarioProvider dadosFuncionario;
	private OcorrenciasProvider ocorrencias;
	
	private final ContextoFolha ctxFolha;
	private FormulaInterpreterFolha formulaInterpreterFolha;
	
	/**
	 * Set by setTemLotacao; when true, each inscrição group after the first closes the current
	 * file with a trailer and opens a new one with a header.
	 */
	private boolean booTemLotacao = false;
	/**
	 * Set during the pre-pass when two different companies share one fiscal registration code; it
	 * switches the company query from lotação to that registration.
	 */
	private boolean booMesmoRegFiscal = false;
	/**
	 * True for recolhimento codes 650 and 660; it forces the compensation folha type to "O".
	 */
	private boolean booFolhaComplementar = false;
	/**
	 * Recomputed for each tomador group in processaFuncionario; together with booCompensaTomador
	 * it chooses the CODPARC bound in buildDadosCompensacao and whether the extra SQL clause is
	 * added.
	 */
	private boolean booCompensaEmpresa = false;
	private boolean booCompensaTomador = false;
	/**
	 * Records that the compensation query text currently carries the company-compensation clause,
	 * so buildDadosCompensacao knows to rebuild the query once the clause is no longer wanted.
	 */
	private boolean booClausulaCompensaEmpresa = false;
	/**
	 * False during the pre-pass, when buildDadosTomador adds up salário-família per tomador, and
	 * true afterwards, which freezes those totals.
	 */
	private boolean booSalFamPreparado = false;
	
	/**
	 * Set in initialize by a text search for the recolhimento code inside a comma-separated
	 * literal.
	 */
	boolean booTomador = false;
	
	/**
	 * Incremented on every montaRegistro call, including calls that write nothing, and exposed to
	 * formulas as Nrosequencial.
	 */
	private int linhaAtual = 0;
	/**
	 * Starts at 1 so that the first processaFuncionario call writes the file header; it is only
	 * incremented afterwards.
	 */
	private int contador = 1;
	/**
	 * The convenção lookup in geraHeaderEmpresa runs only when this is non-zero.
	 */
	private int intCodSind;
	/**
	 * Held-back text of the latest type 20 and 21 records; montaRegistro writes them just before
	 * the next line of type 30, 32, 40, 50 or 51 and then empties them.
	 */
	private String strRegistro20 = "";
	private String strRegistro21 = "";
	/**
	 * Folha type passed to the compensation and GPS queries, chosen from the complementar flag and
	 * from the length of tipoFolhaSefip; it stays empty until processaFuncionario first sets it.
	 */
	private String strTipFolCompensacao = "";
	/**
	 * Quoted SQL list of folha types built in initialize and pasted into query text, for example
	 * "'D'" when only 'D' is wanted.
	 */
	private String strTipFolha = "";

	private HashMap<String, DadoSalFamTomador> dados_SalFamTomador = new HashMap<>();
	/**
	 * Field formulas cached by operation number; an operation with no formulas keeps an empty
	 * list, so its query is not repeated.
	 */
	private Map<Integer, List<FormulaGuia>> formulasGuia = new HashMap<>();
	/**
	 * PIS numbers that already received a type 14 record; it is never cleared, so a PIS gets at
	 * most one attempt for the whole run.
	 */
	private List<String> tabPIS = new ArrayList<>(200);
	/**
	 * Event-code lists exposed to formulas under the EVENTOS provider; carregarEventos fills it
	 * once.
	 */
	private final HashMapComplexTypeProvider eventos = new HashMapComplexTypeProvider();
	/**
	 * Movement entries of the current employee, rebuilt by geraDetail for each employee and
	 * cleared again by destroy.
	 */
	private final List<HashMapComplexTypeProvider> dados_movimentos = new LinkedList<>();

	/**
	 * Stores the inputs and prepares the formula context: a new ContextoFolha is made current, its
	 * interpreter gets the payroll formula provider, and BibliotecaFolha's static methods become
	 * callable from formulas. No database work happens here; that waits for initialize.
	 */
	public ProcessadorGuiaSEFIP(GuiaParams params, BigDecimal[] codEmps, JsonArray funcionarios) {
		super(params);
		
		this.codEmps = codEmps;
		this.funcionarios = funcionarios;
		
		if(traceEnabled) {
			logger.setLevel(Level.DEBUG);
		}
		
		ctxFolha = new ContextoFolha();
		ctxFolha.makeCurrent();

		formulaInterpreterFolha = ctxFolha.getFormulaInterpreterFolha(false);
		formulaInterpreterFolha.setFormulaProvider(PayrollFormulaManager.getInstance());
		formulaInterpreterFolha.addStaticMethods(BibliotecaFolha.class);
	}

	/**
	 * Requires a successful initialize, otherwise it throws a registered IllegalStateException. It
	 * rewinds the employee provider, re-registers the company data, advances to the first employee
	 * and calls processaFuncionario until the provider is past its last row, then writes the final
	 * trailer. Any failure is printed and rethrown wrapped in IllegalStateException, and the
	 * finally block marks processing as ended in every case.
	 */
	@Override
	public void processa() throws InterruptedException {
		if(!initialized) throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00653", new IllegalStateException("Processador não inicializado"));

		try {
			// fTemNaLista answers "S" when the recolhimento code is in the literal list; that
			// makes compensation tomador-specific in buildDadosCompensacao.
			booCompensaTomador = "S".equals(BibliotecaFolha.fTemNaLista(Short.valueOf(params.codigoRecolhimento), "130,135,150,155,211"));
			// The pre-pass in initialize already moved the cursor to the first employee; resetting
			// and advancing again re-runs rsDadosFuncionarioNext for row one, so all per-employee
			// providers are rebuilt with the state processa now holds.
			dadosFuncionario.reset();
			
			addDataProviderAsResultSetTypeProvider(rsDadosEmpresa, "Dados_Empresa");
			
			rsDadosFuncionarioNext();
			
			System.out.println("[SEFIP] Iniciando funcionarios");
			while(!dadosFuncionario.isAfterLast()) {
				processaFuncionario();
			}
			
			// Closes the last (or only) file; trailers for earlier files are written in
			// processaFuncionario when booTemLotacao is set.
			geraTrailler();
		} catch (SQLException sqlE) {
			sqlE.printStackTrace();
			throw new IllegalStateException(sqlE);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		} finally {
			// Set even on failure, so the writer thread stops.
			this.processamentoEnded = true;
		}
	}

	/**
	 * Handles one run of consecutive employees that share an inscrição: it may close the previous
	 * file and open a new one, writes the company records, then for each run of the same tomador
	 * CGC/CPF inside it writes the 20/21 records and every employee's details. It returns when the
	 * inscrição changes or the provider is exhausted, and processa calls it again. Groups are
	 * contiguous runs, so the same inscrição showing up again later after a different one starts a
	 * new group.
	 */
	private void processaFuncionario() throws Exception, SQLException {
		long start = System.currentTimeMillis();
		
		ctxFolha.setCodFunc(dadosFuncionario.get().getCodigoFuncionario());
		
		// contador above 1 means a header was already written. Example: on the first call contador
		// is 1, so only a header is written and contador becomes 2; on the next call with
		// booTemLotacao, a trailer and then a new header are written; without booTemLotacao, no
		// further headers are written.
		if(booTemLotacao && contador > 1) geraTrailler();
		
		//Para gerar um arquivo novo, caso a empresa tenha mais de uma lotação, a flag booTemLotacao deve ser verdadeira
		if(contador == 1 || booTemLotacao) {
			geraHeaderArquivo();
			contador++;
		}
		
		geraHeaderEmpresa();
		
		// A null inscrição becomes the empty string, so employees without one fall into the same
		// group through getStringOrEmpty.
		String strInscricao = dadosFuncionario.get().getINSCRICAO();
		if (strInscricao == null) strInscricao = "";
		
		while(
				!dadosFuncionario.isAfterLast() &&
				strInscricao.equals(getStringOrEmpty(dadosFuncionario.get().getINSCRICAO()))
		) {
			// Runs one query per tomador group; the company's own tomador code is compared with
			// the employee's tomador code.
			BigDecimal tomEmpresa = getTomadorEmpresa(jdbc, dadosFuncionario.get().getCodigoEmpresa());
			BigDecimal tomFuncionario = dadosFuncionario.get().getCodigoTomador();
			
			// booCompensaEmpresa ends up true only when both codes are present and numerically
			// equal; compareTo ignores scale, so 10 and 10.0 match.
			if( (tomEmpresa != null) && (tomFuncionario != null) ) {
				if( (tomEmpresa != null && tomFuncionario == null) || (tomEmpresa == null && tomFuncionario != null) ) {
					booCompensaEmpresa = false;
				} else {
					booCompensaEmpresa = tomEmpresa.compareTo(tomFuncionario) == 0;
				}
			} else {
				booCompensaEmpresa = false;
			}
			
			// Length of tipoFolhaSefip picks the type when the folha is not complementar: one
			// character gives "D", two give "ND", and any other length, including empty, gives
			// "N". Example: "ND" yields "ND".
			if(booFolhaComplementar) {
				strTipFolCompensacao = "O";
			} else if(params.tipoFolhaSefip.length() == 1) {
				strTipFolCompensacao = "D";
			} else if(params.tipoFolhaSefip.length() == 2) {
				strTipFolCompensacao = "ND";
			} else {
				strTipFolCompensacao = "N";
			}

			// The compensation, GPS and deduction providers are rebuilt here with the group's
			// compensation type and flags, before the 20/21 formulas read them; deduction is
			// always asked for CODPARC -99.
			buildDadosCompensacao(
					dadosFuncionario.get().getCodigoEmpresa(),
					dadosFuncionario.get().getCodigoTomador(),
					params.dataRef,
					strTipFolCompensacao
			);
			
			buildDadosGPS(
					dadosFuncionario.get().getCodigoEmpresa(),
					dadosFuncionario.get().getCodigoTomador(),
					params.dataRef,
					strTipFolCompensacao
			);
			
			buildDadosDeducao(
					dadosFuncionario.get().getCodigoEmpresa(),
					-99,
					params.dataRef
			);
			
			// Operations 5 and 6 (types 20 and 21) only fill the pending strings; nothing reaches
			// the queue until a detail record of type 30, 32, 40, 50 or 51 is produced.
			montaRegistro(5);
			montaRegistro(6);
			
			String strCGCFPFTomador = StringUtils.getNullAsEmpty(dadosFuncionario.get().getCGCCPF_TOMADOR());
			
			// The inner loop stops when the tomador CGC/CPF or the inscrição changes, and the
			// outer loop then writes a new type 20/21 pair. A null tomador on an employee is
			// compared as the empty string used as the group key.
			while(
					!dadosFuncionario.isAfterLast() &&
					strCGCFPFTomador.equals(getStringOrEmpty(dadosFuncionario.get().getCGCCPF_TOMADOR())) &&
					strInscricao.equals(getStringOrEmpty(dadosFuncionario.get().getINSCRICAO()))
			) {
				try {
					// Writes every record of the current employee; the cursor has not moved yet,
					// so the employee providers still describe this employee.
					geraDetail();
					
					if(!dadosFuncionario.isAfterLast()) {
						ctxFolha.setCodFunc(dadosFuncionario.get().getCodigoFuncionario());
					}
					
					// Runs after each employee's records, before the cursor moves, so values the
					// context holds for one employee are not carried into the next.
					ctxFolha.clearMemVars();
					
					long elapsed = System.currentTimeMillis() - start;
					System.out.println("[SEFIP] Funcionario " + dadosFuncionario.get().toString() + " finalizado em " + (elapsed) + "ms");
					start = System.currentTimeMillis();
					
					// rsDadosFuncionarioNext moves to the next employee and rebuilds its
					// providers; when it returns false the inner loop ends here, and the outer
					// loops then test isAfterLast.
					if(!rsDadosFuncionarioNext()) break;
					
					// When the new employee's lotação differs from the company row in use, the
					// company query is re-run for that lotação and Dados_Empresa is re-registered;
					// the new result set starts before its first row until geraHeaderEmpresa
					// advances it.
					if(dadosFuncionario.get().getCODIGO_LOTACAO() != rsDadosEmpresa.getInt("SEMP_CODIGO_LOTACAO")) {
						dadosEmpresa.setNamedParameter("CODIGO_LOTACAO", dadosFuncionario.get().getCODIGO_LOTACAO());
						if(rsDadosEmpresa != null) rsDadosEmpresa.close();
						rsDadosEmpresa = dadosEmpresa.executeQuery();
						addDataProviderAsResultSetTypeProvider(rsDadosEmpresa, "Dados_Empresa");
					}
					
					// The fiscal-registration data is re-queried for every employee, positioned on
					// its first row and re-registered, so Dados_RegistroFiscal follows the current
					// employee.
					dadosRegistroFiscal.setNamedParameter("CODREGFIS_EMP", dadosFuncionario.get().getCodRegFisEmp());
					rsRegistroFiscal = dadosRegistroFiscal.executeQuery();
					rsRegistroFiscal.next();
					addDataProviderAsResultSetTypeProvider(rsRegistroFiscal, "Dados_RegistroFiscal");
					
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}
			}
		}
	}
	
	/**
	 * Returns the string unchanged, or "" for null, so group keys compare without null checks.
	 */
	private String getStringOrEmpty(String str) {
		String result = "";
		if(str != null) {
			result = str;
		}
		
		return result;
	}

	/**
	 * Wraps the result set and registers it with the interpreter under the given domain name;
	 * callers call this again after every re-query so formulas see the new result set object.
	 */
	private void addDataProviderAsResultSetTypeProvider(ResultSet resultSet, String domain) {
		ResultSetTypeProvider rstp = new ResultSetTypeProvider(resultSet);
		formulaInterpreterFolha.addDataProvider(domain, rstp, false);
	}
	
	/**
	 * Prepares everything processa needs, in order: interpreter variables, session and JDBC,
	 * transaction timeout, event lists, dialect-adjusted queries, the employee provider, a
	 * pre-pass over all employees, the company and fiscal-registration rows of the first employee,
	 * the occurrences provider and the lotação flag. On any failure it marks processing as ended,
	 * releases what was opened and throws FalhaAoInicializarProcessadorGuiaException carrying only
	 * the cause's message; initialized stays false.
	 */
	@Override
	protected void initialize() throws FalhaAoInicializarProcessadorGuiaException {
		System.out.println("[ProcessadorGuiaSEFIP] Initizing");

		// "N" selects only the normal types, "D" only 'D', and any other value both lists, for
		// example "'N',…,'O','D'".
		String folNormal = "'N','R','F','1','2','L','C','O'";
		
		if (params.tipoFolhaSefip.equals("N")) {
			strTipFolha = folNormal;
		} else if (params.tipoFolhaSefip.equals("D")) {
			strTipFolha = "'D'";
		} else {
			strTipFolha = folNormal + ",'D'";
		}
		
		
		// Only sets interpreter variables from params, so it can run before the session exists.
		criaVariaveis();
		
		try {
			hnd = JapeSession.open();
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			// FPCALCTIMEOUT is multiplied by 3600 (2 becomes 7200); when the parameter is absent,
			// the session manager's default transaction timeout is used instead.
			hnd.setCanTimeout(false);
			Integer timeout = (Integer) FolhaUtils.getParameterByKey("FPCALCTIMEOUT");
			if (timeout == null) {
				timeout = SessionManager.Timeout.getInstance().getTransactionTimeout();
			} else {
				timeout *= 60 * 60;
			}
			
			TXManagerUtil.lookup().setTransactionTimeout(timeout);
			
			booFolhaComplementar = (params.codigoRecolhimento == 650) || (params.codigoRecolhimento == 660);
			
			carregarEventos();
			
			// An empty list is replaced by "-1" so that the IN clause inserted below still has an
			// element.
			String strEveSalFam = getListEventos(116);
			if (strEveSalFam.isEmpty()) strEveSalFam = "-1";
			String buffer;
			
			queTSIFTD = new NativeSql(jdbc, BibliotecaFolha.class, "sql/guias/sefip/queTSIFTD.sql");
			queTSIFTD.setNamedParameter("CODIGO", params.codigoFtm);
			queTSIFTD.setReuseStatements(true);
			
			dadosTomador = new NativeSql(jdbc, BibliotecaFolha.class, "sql/guias/sefip/dadosTomador.sql");
			// MacroTranslator rewrites the SQL buffer in place for the current dialect; for Oracle
			// the "(nolock)" hints are then removed from the text.
			MacroTranslator.translate(jdbc.getDialect(), dadosTomador.getSqlBuf());
			
			if (jdbc.isOracle()) {
				buffer = dadosTomador.getSqlBuf().toString();
				buffer = buffer.replace("(nolock)", "");
				dadosTomador.resetSqlBuf();
				dadosTomador.appendSql(buffer);
			}
			
			dadosTomador.setReuseStatements(true);
			
			dadosEmpResponsavel = new NativeSql(jdbc, BibliotecaFolha.class, "sql/guias/sefip/dadosEmpResponsavel.sql");
			dadosEmpResponsavel.setReuseStatements(true);
			dadosEmpResponsavel.setNamedParameter("CODEMP", params.codEmpResponsavel);
			// The responsible company is read once, moved to its first row and registered for
			// every record.
			rsDadosEmpResponsavel = dadosEmpResponsavel.executeQuery();
			rsDadosEmpResponsavel.next();
			
			addDataProviderAsResultSetTypeProvider(rsDadosEmpResponsavel, "Dados_Emp_Responsavel");
			
			// For example, codes 1 and 2 give "( 1, 2 ) ".
			String emps = preparaListaEmpresas();
			
			System.out.println("[ProcessadorGuiaSEFIP] Providers");
			dadosFuncionario = new DadosFuncionarioProvider();
			dadosFuncionario.init(jdbc, funcionarios, emps, strTipFolha, params);
			
			booTomador = "130,135,150,155,211,317,337,608".contains(Short.toString(params.codigoRecolhimento));
			
			dadosEmpresa = new NativeSql(jdbc, BibliotecaFolha.class, "sql/guias/sefip/dadosEmpresa.sql");
			if (jdbc.isOracle()) {
				buffer = dadosEmpresa.getSqlBuf().toString();
				buffer = buffer.replace("(nolock)", "");
				dadosEmpresa.resetSqlBuf();
				dadosEmpresa.appendSql(buffer);
			}
			
			queSalFamTomador = new NativeSql(jdbc, BibliotecaFolha.class, "sql/guias/sefip/queSalFamTomador.sql");
			buffer = queSalFamTomador.getSqlBuf().toString();
			// The salário-família event codes are inserted where the SQL comment marks the spot.
			// With no events, the IN list holds -1 and matches nothing.
			buffer = buffer.replace("/* CODEVENTO SAL FAMILIA */", " AND FOL.CODEVENTO IN (" + strEveSalFam + ")");
			queSalFamTomador.resetSqlBuf();
			queSalFamTomador.appendSql(buffer);
			queSalFamTomador.setReuseStatements(true);
			
			
			queDiasTomador = new NativeSql(jdbc, BibliotecaFolha.class, "sql/guias/sefip/queDiasTomador.sql");
			queDiasTomador.setReuseStatements(true);
			

			// Must run after the employee provider and the tomador, salário-família and days
			// queries exist, because its pre-pass calls rsDadosFuncionarioNext; address, TFPACU,
			// financeiro and occurrences are still null then, so those null-guarded steps are
			// skipped. It must run before the company query, since it sets booMesmoRegFiscal and
			// leaves the first employee current.
			preparaDadosEmpresaTomador();
			
			if (booMesmoRegFiscal) {
				// With a shared fiscal registration, the company query is keyed by the lowest
				// company code of the employee's fiscal registration instead of the lotação;
				// replaceAll treats the search text as a regex, and it has no special characters.
				String empresaBuf = dadosEmpresa.getSqlBuf().toString()
										.replaceAll(":CODIGO_LOTACAO", 
												"(SELECT MIN(E1.CODEMP) FROM TFPEMP E1 WHERE E1.CODREGFIS = :CODREGFIS_EMP)");
				dadosEmpresa.resetSqlBuf();
				dadosEmpresa.appendSql(empresaBuf);
				dadosEmpresa.setNamedParameter("CODREGFIS_EMP", dadosFuncionario.get().getCodRegFisEmp());
			} else {
				dadosEmpresa.setNamedParameter("CODIGO_LOTACAO", dadosFuncionario.get().getCODIGO_LOTACAO());
			}
			
			dadosEmpresa.setReuseStatements(true);
			
			// Left before its first row; geraHeaderEmpresa advances it when it finds it there.
			rsDadosEmpresa = dadosEmpresa.executeQuery();
				
			dadosRegistroFiscal = new NativeSql(jdbc, BibliotecaFolha.class, "sql/guias/sefip/dadosRegistroFiscal.sql");
			
			// Dialect-specific text edits: on Oracle ISNULL becomes NVL, elsewhere the INSTR
			// expression is swapped for a PATINDEX one; the doubled quotes must match the SQL file
			// character for character.
			if (jdbc.isOracle()) {
				buffer = dadosRegistroFiscal.getSqlBuf().toString();
				buffer = buffer.replace("ISNULL", "NVL");
				dadosRegistroFiscal.resetSqlBuf();
				dadosRegistroFiscal.appendSql(buffer);
			} else {
				buffer = dadosRegistroFiscal.getSqlBuf().toString();
				buffer = buffer.replace("INSTR(UPPER(LOG.CHAVE), ''- DESC'')", "PATINDEX(''- DESC.'', UPPER(LOG.CHAVE))");
				dadosRegistroFiscal.resetSqlBuf();
				dadosRegistroFiscal.appendSql(buffer);
			}
			
			dadosRegistroFiscal.setReuseStatements(true);
			dadosRegistroFiscal.setNamedParameter("REFERENCIA", params.dataRef);
			dadosRegistroFiscal.setNamedParameter("CODREGFIS_EMP", dadosFuncionario.get().getCodRegFisEmp());
			rsRegistroFiscal = dadosRegistroFiscal.executeQuery();
			rsRegistroFiscal.next();
			
			addDataProviderAsResultSetTypeProvider(rsRegistroFiscal, "Dados_RegistroFiscal");
			
			// Initialized only after the pre-pass, so ocorrencias is still null during it and
			// rsDadosFuncionarioNext skips setting its employee.
			ocorrencias = new OcorrenciasProvider();
			ocorrencias.init(jdbc, funcionarios, params);
			
			queTFPACU = new NativeSql(jdbc, BibliotecaFolha.class, "sql/guias/sefip/queTFPACU.sql");
			queTFPACU.setReuseStatements(true);			
			
			dadosFinanceiro = new NativeSql(jdbc, BibliotecaFolha.class, "sql/guias/sefip/dadosFinanceiro.sql");
			dadosFinanceiro.setReuseStatements(true);
			
			
			dadosConvencao = new NativeSql(jdbc, BibliotecaFolha.class, "sql/guias/sefip/dadosConvencao.sql");
			dadosConvencao.setReuseStatements(true);
			
			
			queFuncDem = new NativeSql(jdbc, BibliotecaFolha.class, "sql/guias/sefip/queFuncDem.sql");
			queFuncDem.setReuseStatements(true);
			
			
			dadosSalFamEmpresa = new NativeSql(jdbc, BibliotecaFolha.class, "sql/guias/sefip/dadosSalFamEmpresa.sql");
			buffer = dadosSalFamEmpresa.getSqlBuf().toString();
			buffer = buffer.replace("/* CODEVENTO SAL FAMILIA */", " AND FOL.CODEVENTO IN (" + strEveSalFam + ")");
			dadosSalFamEmpresa.resetSqlBuf();
			dadosSalFamEmpresa.appendSql(buffer);
			dadosSalFamEmpresa.setReuseStatements(true);
			
			
			dadosEndereco = new NativeSql(jdbc, BibliotecaFolha.class, "sql/guias/sefip/dadosEndereco.sql");
			MacroTranslator.translate(jdbc.getDialect(), dadosEndereco.getSqlBuf());
			dadosEndereco.setReuseStatements(true);
			// The tipo-folha filter and, when a sindicato is given, the sindicato filter are
			// pasted where the SQL comment markers are; a sindicato code of 0 adds no filter.
			dadosEndereco.replaceSQLComment("AND FOL.TIPFOLHA IN (TIPFOL)", " AND FOL.TIPFOLHA IN ( " + strTipFolha + " ) ");
			
			if (params.codSindicato != 0) {
				dadosEndereco.replaceSQLComment("FILTRO SINDICATO", " AND FUN.CODSIND = "+params.codSindicato);
			}
			
			if (jdbc.isOracle()) {
				buffer = dadosEndereco.getSqlBuf().toString();
				buffer = buffer.replace("(nolock)", "");
				dadosEndereco.resetSqlBuf();
				dadosEndereco.appendSql(buffer);
			}
			
			setTemLotacao();

		} catch (Exception e) {
			// Marked as ended so that a waiting writer thread can finish, then destroy releases
			// whatever was already opened; the exception is registered with SKError before it is
			// thrown.
			this.processamentoEnded = true;
			destroy();
			e.printStackTrace();
			throw (FalhaAoInicializarProcessadorGuiaException) SKError.registry(TSLevel.ERROR, "PES_E00654", new FalhaAoInicializarProcessadorGuiaException(e.getMessage()));
		}
		
		// Reached only when every step above succeeded; processa refuses to run otherwise.
		initialized = true;
	}

	/**
	 * Releases the queries, closes the session and JDBC wrapper, destroys the formula context and
	 * closes the cached and plain result sets, printing and ignoring any single close failure so
	 * the rest still run. Most resources are null-checked, so it can run after initialize failed
	 * part way, as initialize's own error path does.
	 */
	@Override
	protected void destroy() {
		if(dadosFuncionario != null) dadosFuncionario.closeResultSet();
		if(ocorrencias != null) ocorrencias.closeResultSet();
		if(queTSIFTD != null) { NativeSql.releaseResources(queTSIFTD); queTSIFTD = null; }
		if(dadosEmpresa != null) { NativeSql.releaseResources(dadosEmpresa); dadosEmpresa = null; }
		if(dadosTomador != null) { NativeSql.releaseResources(dadosTomador); dadosTomador = null; }
		if(dadosRegistroFiscal != null) { NativeSql.releaseResources(dadosRegistroFiscal); dadosRegistroFiscal = null; }
		if(dadosEmpResponsavel != null) { NativeSql.releaseResources(dadosEmpResponsavel); dadosEmpResponsavel = null; }
		if(queTFPACU   != null) { NativeSql.releaseResources(queTFPACU); queTFPACU = null; }
		if(dadosCompensacao != null) { NativeSql.releaseResources(dadosCompensacao); dadosCompensacao=null; }
		if(dadosGPS != null) { NativeSql.releaseResources(dadosGPS); dadosGPS = null; }
		if(dadosFinanceiro != null) { NativeSql.releaseResources(dadosFinanceiro); dadosFinanceiro = null; }
		if(queDiasTomador != null) { NativeSql.releaseResources(queDiasTomador); queDiasTomador = null; }
		if(queSalFamTomador != null) { NativeSql.releaseResources(queSalFamTomador); queSalFamTomador = null; }
		if(dadosDeducao != null) { NativeSql.releaseResources(dadosDeducao); dadosDeducao = null; }
		if(dadosConvencao != null) { NativeSql.releaseResources(dadosConvencao); dadosConvencao = null; }
		if(queFuncDem != null) { NativeSql.releaseResources(queFuncDem); queFuncDem = null; }
		if(dadosSalFamEmpresa != null) { NativeSql.releaseResources(dadosSalFamEmpresa); dadosSalFamEmpresa = null; }
		if(dadosEndereco != null) { NativeSql.releaseResources(dadosEndereco); dadosEndereco = null; }
		
		// The queries are released before the session and JDBC wrapper are closed.
		JapeSession.close(hnd);
		
		if(jdbc != null) jdbc.closeSession();
		
		try {
			ctxFolha.destroyContext();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (rsCompensacaoEmpresa != null) {
			try {
				rsCompensacaoEmpresa.close();
				rsCompensacaoEmpresa = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (rsDadosEmpresa != null) {
			try {
				rsDadosEmpresa.close();
				rsDadosEmpresa = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (rsDadosConvencao != null) {
			try {
				rsDadosConvencao.close();
				rsDadosConvencao = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (rsSalFamEmpresa != null) {
			try {
				rsSalFamEmpresa.close();
				rsSalFamEmpresa = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (rsDadosEndereco != null) {
			try {
				rsDadosEndereco.close();
				rsDadosEndereco = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (rsEventos != null) {
			try {
				rsEventos.close();
				rsEventos = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (rsEmpResponsavel != null) {
			try {
				rsEmpResponsavel.close();
				rsEmpResponsavel = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (rsRegistroFiscal != null) {
			try {
				rsRegistroFiscal.close();
				rsRegistroFiscal = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (rsTomador != null) {
			try {
				rsTomador.close();
				rsTomador = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (rsDadosMovimento != null) {
			try {
				rsDadosMovimento.close();
				rsTomador = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (rsDadosGPS != null) {
			try {
				rsDadosGPS.close();
				rsDadosGPS = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (rsDadosFinanceiro != null) {
			try {
				rsDadosFinanceiro.close();
				rsDadosFinanceiro = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (rsSalFamTomador != null) {
			try {
				rsSalFamTomador.close();
				rsSalFamTomador = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (rsDadosEmpResponsavel != null) {
			try {
				rsDadosEmpResponsavel.close();
				rsDadosEmpResponsavel = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (rsDiasTomador != null) {
			try {
				rsDiasTomador.close();
				rsDiasTomador = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if(localRsTomador != null) {
			try {
				localRsTomador.close();
				localRsTomador = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if(localRsSalFamTomador != null) {
			try {
				localRsSalFamTomador.close();
				localRsSalFamTomador = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if(rsDeducao != null) {
			try {
				rsDeducao.close();
				rsDeducao = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if(dadosSalFamTomador != null) {
			try {
				dadosSalFamTomador.close();
				dadosSalFamTomador = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if(rsLei9876Cache != null) {
			try {
				rsLei9876Cache.close();
				rsLei9876Cache = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		dados_movimentos.clear();
	}
	
	/**
	 * Builds one output line for an operation number, which getTipoRegra maps to a SEFIP record
	 * type. The operation's formulas are loaded once and cached, the sequence number is bumped,
	 * and each formula is evaluated in order, formatted to its fixed width and appended. A false
	 * conditional field aborts the line; types 20 and 21 are kept as pending strings, and the
	 * other types are put on the queue, preceded by any pending 20/21 text when the type is 30,
	 * 32, 40, 50 or 51.
	 */
	private void montaRegistro(int operacao) throws Exception {
		int intTipoReg = getTipoRegra(operacao);
		
		// A new type 20 discards both pending strings, so a type 21 left from the previous tomador
		// is not written with the new one.
		if(intTipoReg == 20){
			strRegistro20 = "";
			strRegistro21 = "";
		}
		
		String registro = "";
		String strValor = null;

		FormulaGuia form;
		
		int intCondicional = 0;

		ResultSet rsQueTSIFTD = null;
		
		try{
			List<FormulaGuia> formulas = new ArrayList<>();
			
			// The empty list goes into the cache before the query runs, so an operation with no
			// formula rows is not queried again.
			if (!formulasGuia.containsKey(operacao)){ // Se formulas não existir para o tipo de registro atual
				formulasGuia.put(operacao, new ArrayList<>());
				queTSIFTD.setNamedParameter("TIPREG", operacao);
				rsQueTSIFTD = queTSIFTD.executeQuery();
				while (rsQueTSIFTD.next()){
					form = new FormulaGuia();
					
					form.setTipo(rsQueTSIFTD.getString("TIPO"));
					form.setCampo(rsQueTSIFTD.getString("CAMPO"));
					form.setTamanho(rsQueTSIFTD.getShort("TAMANHO"));
					form.setQtdDec(rsQueTSIFTD.getShort("QTDDEC"));
					form.setCodigo(rsQueTSIFTD.getShort("CODIGO"));
					form.setSequencia(rsQueTSIFTD.getShort("SEQUENCIA"));
					form.setTipreg(rsQueTSIFTD.getShort("TIPREG"));
					// MODULO must be non-empty; its first character becomes part of the formula
					// key.
					form.setModulo(rsQueTSIFTD.getString("MODULO").charAt(0));
					
					formulasGuia.get(operacao).add(form);
				}
				
				rsQueTSIFTD.close(); rsQueTSIFTD = null;
			}
			
			formulas = formulasGuia.get(operacao);

			// Incremented before the empty check and before any conditional abort, so skipped
			// lines still use a number. Example: the header takes 1, the company header 2, an
			// operation with no formulas 3, and the next written line sees 4.
			linhaAtual++;
			formulaInterpreterFolha.setVariable("Nrosequencial", linhaAtual);
			
			// Sem formulas para o tipo de registro, nada é gravado
			if (formulas.isEmpty()) return;
			
			for (Iterator<FormulaGuia> iterator = formulas.iterator(); iterator.hasNext();){

				form = iterator.next();
				
				strValor = "";
				String key = PayrollFormulaManager.getKeyForGuia(Short.toString(form.getCodigo()), Short.toString(form.getSequencia()), Short.toString(form.getTipreg()), form.getModulo()+"");
				Object retorno = formulaInterpreterFolha.evalFormulaAndReturnAsObject(key);

				// The conditional comes from an Integer or Short result, or from a String parsed
				// as an int (0 when it does not parse); for any other result type it keeps the
				// value left by an earlier field of this line, starting from 0.
				if (retorno instanceof Integer || retorno instanceof Short){
					Number num = (Number) retorno;
					intCondicional = num.intValue();
				} else if (retorno instanceof String) {
					try {
						intCondicional = Integer.parseInt(retorno.toString().trim());
					} catch (NumberFormatException e) {
						intCondicional = 0;
					}
				}
				
				// A field of type "G" whose conditional is 0 aborts the whole line, so nothing is
				// queued; a "G" field with a non-zero value is also formatted and appended like
				// any other field.
				if (!(form.getTipo().equals("G") && intCondicional==0)){
					// Decimals go through formatDecNumber with the field's decimal count, whole
					// numbers become their decimal text, strings are trimmed, and any other
					// result, including null, leaves the field empty before padding.
					if (retorno instanceof Double || retorno instanceof Float || retorno instanceof BigDecimal) {
						strValor = formatDecNumber((Number) retorno, form.getQtdDec());
					} else if (retorno instanceof Integer) {
						strValor = Integer.toString((Integer)retorno);
					} else if (retorno instanceof Short) {
						strValor = Short.toString((Short)retorno);
					} else if (retorno instanceof Long) {
						strValor = Long.toString((Long)retorno);
					} else if (retorno instanceof String) {
						strValor = retorno.toString().trim();
					}
					
					// Types A, C and F are zero-filled on the left, E and G space-filled on the
					// right, and other types space-filled on the left; longer values keep their
					// first Tamanho characters. Example: "123" as type A with width 6 gives
					// "000123", and "ABC" as type E with width 5 gives "ABC  ".
					if (strValor.length() < form.getTamanho()) {
						if ("ACF".contains(form.getTipo())) {
							strValor = BibliotecaFolha.pad(strValor, "0", BibliotecaFolha.Lado.ESQUERDA, form.getTamanho());
						} else if ("EG".contains(form.getTipo())) {
							strValor = BibliotecaFolha.pad(strValor, " ", BibliotecaFolha.Lado.DIREITA, form.getTamanho());
						} else {
							strValor = BibliotecaFolha.pad(strValor, " ", BibliotecaFolha.Lado.ESQUERDA, form.getTamanho());
						}
						
					} else if (strValor.length() > form.getTamanho()) {
						strValor = strValor.substring(0, form.getTamanho());
					}
					
					//Aqui validamos a comparação para colocar o '*'(asterisco) ao final
					if("*".equals(strValor)) {
						// The marker closes the line with CRLF; for types 20 and 21 the text so
						// far becomes the pending record, while for other types the line keeps
						// growing and later fields follow the CRLF.
						registro = registro + "*";
						registro = registro + "\r\n";
						if(intTipoReg == 20) {
							strRegistro20 = registro;
						} else if(intTipoReg == 21) {
							strRegistro21 = registro;
						}
					} else {
						//Continua a formação do registro normalmente
						registro = registro + strValor;
					}
				} else {
					// Se a condição for falsa para registro condicional, aborta a montagem do registro sem gravá-lo
					return;
				}
			}

			// Pending 20 and then 21 go out just before the first detail line of the tomador and
			// are then emptied, so each is written once; a type 13 line does not trigger this and
			// is queued ahead of them.
			if(intTipoReg == 30 || intTipoReg == 32 || intTipoReg == 40 || intTipoReg == 50 || intTipoReg == 51) {
				if (!strRegistro20.isEmpty()){ // Regras de negocio SEFIP
					blockingQueue.put(strRegistro20);
					strRegistro20 = "";
				}
				
				if (!strRegistro21.isEmpty()) {
					blockingQueue.put(strRegistro21);
					strRegistro21 = "";
				}
			}
			
			// Types 20 and 21 reach the queue only through the pending strings above.
			if ( intTipoReg != 20 && intTipoReg != 21 ) {
				blockingQueue.put(registro);
			}
		}catch (Exception e) {
			e.printStackTrace();
			// A put interrupted while waiting restores the thread's interrupt flag before the
			// exception is rethrown.
			if (e instanceof InterruptedException) Thread.currentThread().interrupt();
			throw e;
		} finally {
			// Closes the formula query's result set when loading failed part way; after a normal
			// load it is already null.
			if(rsQueTSIFTD != null) {
				try {
					rsQueTSIFTD.close();
					rsQueTSIFTD = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}	
	
	/**
	 * Maps the operation number 0 to 12 to the SEFIP record type, for example 7 to 30; any other
	 * number gives 0, which montaRegistro treats as an ordinary line that is queued directly.
	 */
	private int getTipoRegra(int operacao) {
		int tipRegra = 0;
		
		switch (operacao) {
		case 0: tipRegra = 0; break;   //Registro Tipo 00 - Header do Arquivo
		case 1: tipRegra = 10; break;  //Registro Tipo 10 - Header da Empresa
		case 2: tipRegra = 12; break;  //Registro Tipo 12
		case 3: tipRegra = 13; break;  //Registro Tipo 13
		case 4: tipRegra = 14; break;  //Registro Tipo 14 - Alteração de endereço do trabalhador
		case 5: tipRegra = 20; break;  //Registro Tipo 20 - Dados do Tomador
		case 6: tipRegra = 21; break;  //Registro Tipo 21 - Dados adicionais do Tomador
		case 7: tipRegra = 30; break;  //Registro Tipo 30 - Trabalhador
		case 8: tipRegra = 32; break;  //Registro Tipo 32 - Movimentação do Trabalhador
		case 9: tipRegra = 40; break;  //Registro Tipo 40
		case 10: tipRegra = 50; break; //Registro Tipo 50
		case 11: tipRegra = 51; break; //Registro Tipo 51
		case 12: tipRegra = 90; break; //Registro Tipo 90 - Trailler do Arquivo
		}
		
		return tipRegra;
	}
	
	/**
	 * Operation 12 produces the type 90 trailer line.
	 */
	private void geraTrailler() throws Exception {
		montaRegistro(12);
	}
	
	/**
	 * Fills dados_movimentos for the current employee from the occurrences provider, which is also
	 * registered as DADOS_OCORRENCIA. Each kept occurrence adds a departure entry, and one of type
	 * "A" that ends inside the reference month adds a return entry as well. Demissions dated in a
	 * later month are skipped. When nothing is kept, a single empty entry is added, so the list is
	 * not empty afterwards.
	 */
	private void preparaDadosMovimento() throws SQLException, Exception {
		Timestamp dtFim = TimeUtils.getMonthEnd(params.dataRef);
		boolean existeOco = false;
		HashMapComplexTypeProvider auxDadoMovimento;
		
		ocorrencias.setFuncionario(dadosFuncionario.get());
		formulaInterpreterFolha.addDataProvider("DADOS_OCORRENCIA", ocorrencias, false);
		
		// Occurrences with these government codes get their movement date moved one day before the
		// start date.
		ArrayList<String> afastamentos = new ArrayList<>();
		afastamentos.add("N1");
		afastamentos.add("N2");
		afastamentos.add("Q1");
		afastamentos.add("O1");
		afastamentos.add("O2");
		afastamentos.add("O3");
		afastamentos.add("P1");
		afastamentos.add("P2");
		afastamentos.add("P3");
		afastamentos.add("Q2");
		afastamentos.add("Q3");
		afastamentos.add("Q4");
		afastamentos.add("Q5");
		afastamentos.add("Q6");
		afastamentos.add("R");
		afastamentos.add("X");

		
		while(ocorrencias.next()){
			
			// True for type "A" when the end date lies between the reference date and the month
			// end, both included; for example an absence ending mid-month gets a return entry, and
			// one ending next month does not.
			boolean booTemRetorno = (
					ocorrencias.get().getDtFinalOcor() != null &&
					ocorrencias.get().getDtFinalOcor().compareTo(params.dataRef) >= 0 &&
					ocorrencias.get().getDtFinalOcor().compareTo(dtFim) <= 0 &&
					ocorrencias.get().getTipMov().equals("A")
			);
			
			//Ignora a demissão cuja data é posterior ao mês da referência

			String tipMov = ocorrencias.get().getTipMov();
			
			// A demission is kept when it has no date or is dated before the reference date plus
			// one month. Example: with a reference on the first of a month, a demission later in
			// that month is kept, and one dated in the following month is skipped.
			if("D".equals(tipMov)) {
				Timestamp dtDem = ocorrencias.get().getDtIniOcor();
				if(dtDem == null || dtDem.compareTo(FolhaTimeUtils.dataAddMonth(params.dataRef, 1)) < 0) {
					existeOco = true;
				} else {
					continue;
				}
			} else {
				existeOco = true;
			}
			
			auxDadoMovimento = new HashMapComplexTypeProvider();
			
			String codGoverno = ocorrencias.get().getCodGoverno();
			Timestamp dtIniOcor = ocorrencias.get().getDtIniOcor();
			
			// Example: an occurrence starting on the 10th with a listed code gets the 9th; other
			// codes keep the 10th.
			auxDadoMovimento.addProperty("DATAMOVIMENTO", (afastamentos.contains(codGoverno)) ? TimeUtils.dataAddDay(dtIniOcor,-1) : dtIniOcor);
			auxDadoMovimento.addProperty("CODAFASTAMENTO", codGoverno);
			auxDadoMovimento.addProperty("TIPOMOVIMENTO", ocorrencias.get().getTipMov());
			auxDadoMovimento.addProperty("RETORNO", false);
			auxDadoMovimento.addProperty("TEMRETORNO", (booTemRetorno)?"S":"N");
			// getSomente650 must not be null here, since equals is called on it.
			auxDadoMovimento.addProperty("SOMENTE650", ocorrencias.get().getSomente650().equals("S"));
			
			dados_movimentos.add(auxDadoMovimento);
			
			if (booTemRetorno){
				auxDadoMovimento = new HashMapComplexTypeProvider();
				// The return entry uses the end date with its time cleared and RETORNO true; it is
				// added right after its departure entry, so list order follows occurrence order.
				auxDadoMovimento.addProperty("DATAMOVIMENTO", TimeUtils.clearTime(ocorrencias.get().getDtFinalOcor()));
				auxDadoMovimento.addProperty("CODAFASTAMENTO", ocorrencias.get().getCodGoverno());
				auxDadoMovimento.addProperty("TIPOMOVIMENTO", ocorrencias.get().getTipMov());
				auxDadoMovimento.addProperty("RETORNO", true);
				auxDadoMovimento.addProperty("TEMRETORNO", (booTemRetorno)?"S":"N");
				auxDadoMovimento.addProperty("SOMENTE650", ocorrencias.get().getSomente650().equals("S"));
				
				dados_movimentos.add(auxDadoMovimento);
			}
		}

		if (!existeOco){
			auxDadoMovimento = new HashMapComplexTypeProvider();
			auxDadoMovimento.addProperty("DATAMOVIMENTO", null);
			auxDadoMovimento.addProperty("CODAFASTAMENTO", "");
			auxDadoMovimento.addProperty("TIPOMOVIMENTO", "");
			auxDadoMovimento.addProperty("RETORNO", false);
			auxDadoMovimento.addProperty("TEMRETORNO", "N");
			auxDadoMovimento.addProperty("SOMENTE650", "N");
			
			dados_movimentos.add(auxDadoMovimento);
		}
	}
	
	/**
	 * Writes the current employee's records in a fixed order: type 13 and type 30, evaluated with
	 * the first movement entry as DADOS_MOVIMENTO, then one type 32 per movement entry, then types
	 * 40, 50 and 51. Each movement entry is registered just before its 32 line is built.
	 */
	private void geraDetail() throws Exception{
		dados_movimentos.clear();
		preparaDadosMovimento();
	
		HashMapComplexTypeProvider auxDadoMovimento = new HashMapComplexTypeProvider();
		
		auxDadoMovimento = new HashMapComplexTypeProvider();
		auxDadoMovimento.addProperty("DATAMOVIMENTO", null);
		auxDadoMovimento.addProperty("CODAFASTAMENTO", "");
		auxDadoMovimento.addProperty("TIPOMOV", "");
		auxDadoMovimento.addProperty("RETORNO", null);
		auxDadoMovimento.addProperty("TEMRETORNO", "");
		auxDadoMovimento.addProperty("SOMENTE650", "");

		if (dados_movimentos.size() == 0){ // Se nao possui movimentos, grava formula de dados vazios
			formulaInterpreterFolha.addDataProvider("DADOS_MOVIMENTO", auxDadoMovimento, false);
		} else { // Passa o primeiro movimento para calculo das formulas dos registros 13 e 30
			formulaInterpreterFolha.addDataProvider("DADOS_MOVIMENTO", dados_movimentos.get(0), false);
		}		
		
		montaRegistro(3);
		montaRegistro(7);
		
		
		// With only the empty placeholder entry, one type 32 line is still attempted, and its
		// conditional fields decide whether it is written.
		for(Iterator<HashMapComplexTypeProvider> ite = dados_movimentos.iterator(); ite.hasNext(); ){
			
			HashMapComplexTypeProvider auxHashMapTypeProvider = ite.next();
						
			dadosMovimentoCalcFields(auxHashMapTypeProvider);		
			formulaInterpreterFolha.addDataProvider("DADOS_MOVIMENTO", auxHashMapTypeProvider, false);
			montaRegistro(8);
		}
		

		montaRegistro(9);

		montaRegistro(10);
		montaRegistro(11);
	}
	
	/**
	 * Writes the company part of a file: it moves the company row into place, rebuilds deduction
	 * and company-level compensation, refreshes the convenção variables, opens the company's
	 * salário-família query and writes the type 10 and 12 lines followed by any type 14 lines.
	 * When intCodSind is set, it also looks up the convenção base date.
	 */
	private void geraHeaderEmpresa() throws Exception {
		ResultSet rsFuncDem = null;

		try {
			// A fresh company query starts before its first row, so this moves onto it; a result
			// set already on a row stays there.
			if(rsDadosEmpresa.isBeforeFirst()) {
				rsDadosEmpresa.next();
			}
			
			buildDadosDeducao(rsDadosEmpresa.getBigDecimal("COD_EMPRESA"), -99, params.dataRef);
			
			if(booFolhaComplementar) {
				strTipFolCompensacao = "O";
			} else if(params.tipoFolhaSefip.length() == 1) {
				strTipFolCompensacao = "D";
			} else if(params.tipoFolhaSefip.length() == 2) {
				strTipFolCompensacao = "ND";
			} else {
				strTipFolCompensacao = "N";
			}
			

			// Company-level compensation passes -99 as the tomador and reuses the
			// booCompensaEmpresa left from the previous group. In buildDadosCompensacao this -99
			// is bound only when booCompensaTomador is set and booCompensaEmpresa is not.
			buildDadosCompensacao(
					dadosFuncionario.get().getCodigoEmpresa(),
					BigDecimal.valueOf(-99),
					params.dataRef,
					strTipFolCompensacao
			);
			
			// Cleared before filling, so a company whose sindicato has no convenção row gets empty
			// strings rather than the previous company's values.
			limpaVariaveisConvencao();
			preencheVariaveisCNV();
			
			dadosSalFamEmpresa.setNamedParameter("CODEMP", rsDadosEmpresa.getInt("COD_EMPRESA"));
			dadosSalFamEmpresa.setNamedParameter("REFERENCIA", params.dataRef);
			rsSalFamEmpresa = dadosSalFamEmpresa.executeQuery();
			
			montaRegistro(1);
			montaRegistro(2);

			gerarRegAlteracaoEndereco();
			
			if (intCodSind != 0) {
				queFuncDem.setNamedParameter("CODEMP", rsDadosEmpresa.getInt("COD_EMPRESA"));
				queFuncDem.setNamedParameter("REFERENCIA", params.dataRef);
				queFuncDem.setNamedParameter("CODSIND", intCodSind);
				rsFuncDem = queFuncDem.executeQuery();

				if (rsFuncDem.next()) {
					int mesRef = TimeUtils.getMonth(rsFuncDem.getTimestamp(1));
					// Base date is the first day of MESDATABASE, in the reference year when the
					// month of the first returned row's date is at or after MESDATABASE, otherwise
					// in the year before. Example: MESDATABASE 5 and month 7 give the first of May
					// of the reference year; month 3 gives the first of May of the year before.
					dadosConvencao.setNamedParameter("CODSIND", intCodSind);
					Timestamp dataBase = null;
					//busca data base convencao
					if (mesRef >= rsDadosEmpresa.getInt("MESDATABASE")) {
						dataBase = TimeUtils.buildData(1, rsDadosEmpresa.getInt("MESDATABASE"), TimeUtils.getYear(params.dataRef));
					} else {
						dataBase = TimeUtils.buildData(1, rsDadosEmpresa.getInt("MESDATABASE"), TimeUtils.getYear(params.dataRef) - 1);
					}
					
					dadosConvencao.setNamedParameter("DATABASE", dataBase);
					rsDadosConvencao = dadosConvencao.executeQuery();
					if (rsDadosConvencao.next()) {
					
					}
				}
				
				rsFuncDem.close();
				rsFuncDem = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if(rsFuncDem != null) {
				rsFuncDem.close();
				rsFuncDem = null;
			}
		}
	}
	
	/**
	 * Resets the five convenção variables to empty strings.
	 */
	private void limpaVariaveisConvencao() {
		formulaInterpreterFolha.setVariable("Processo_convencao","");
		formulaInterpreterFolha.setVariable("Vara_convencao","");
		formulaInterpreterFolha.setVariable("Ano_convencao","");
		formulaInterpreterFolha.setVariable("DataBase_convencao","");
		formulaInterpreterFolha.setVariable("DataAssinatura_convencao","");
	}
	
	/**
	 * Queries the company's address-change rows for the reference month and, for each row,
	 * registers it as DADOS_ENDERECO and builds a type 14 line unless its PIS was already handled
	 * in this run. The query is then run again, so rsDadosEndereco is left open for
	 * rsDadosFuncionarioNext or destroy to close.
	 */
	private void gerarRegAlteracaoEndereco() throws Exception {
		dadosEndereco.setNamedParameter("CODEMP", dadosFuncionario.get().getCodigoEmpresa());
		dadosEndereco.setNamedParameter("DATINI", params.dataRef);
		dadosEndereco.setNamedParameter("DATFIM", TimeUtils.getMonthEnd(params.dataRef));
		dadosEndereco.setNamedParameter("DATADMISSAO", new Timestamp(0));
		
		//Parâmetro FPREGFISCAL: zero (ou recolhimento 150) usa Estabelecimento (E), senão Desdobramento (D)
		
		if ((Integer) FolhaUtils.getParameterSpecificFieldByKey("FPREGFISCAL", FolhaUtils.ParameterField.INTEIRO) == 0 || "150".equals(Short.toString(params.codigoRecolhimento))) {
			// "E" or "D" is bound as the fiscal-registration type the address query filters on.
			dadosEndereco.setNamedParameter("TIPREGFIS", "E");
		} else {
			dadosEndereco.setNamedParameter("TIPREGFIS", "D");
		}
		
		rsDadosEndereco = dadosEndereco.executeQuery();
		
		while(rsDadosEndereco.next()) {
			addDataProviderAsResultSetTypeProvider(rsDadosEndereco, "DADOS_ENDERECO");
			// The PIS is recorded once montaRegistro returns, even when a conditional field
			// aborted the line, so that person gets no second type 14 later in the run.
			if (!tabPIS.contains(rsDadosEndereco.getString("NUMERO_NO_PIS"))) {
				montaRegistro(4);
				tabPIS.add(rsDadosEndereco.getString("NUMERO_NO_PIS"));
			}
		}
		
		rsDadosEndereco.close();
		
		rsDadosEndereco = dadosEndereco.executeQuery();	
	}
	
	/**
	 * Operation 0 produces the type 00 file header line.
	 */
	private void geraHeaderArquivo() throws Exception{
		montaRegistro(0);
	}
	
	/**
	 * Pre-pass over every employee, run once from initialize. It seeds the salário-família table,
	 * then advances through all employees; each advance runs buildDadosTomador, which adds rows
	 * per company/tomador pair and adds up salário-família while booSalFamPreparado is false. It
	 * also detects whether two companies share a fiscal registration. It then freezes the totals,
	 * rewinds and leaves the first employee current, or throws PES_E00656 when there is no
	 * employee at all.
	 */
	private void preparaDadosEmpresaTomador() throws Exception {
		booMesmoRegFiscal = false;
		HashMap<Integer, Integer> tabRegFiscal = new HashMap<>();
		
		dadosFuncionario.reset();
		NativeSql sqlDadosSal = null;
		
		try {
			//Padroniza os dados de salario familia por tomador
			//para que todos tenham um registro, mesmo que vazio
			dadosSalFamTomador = new CachedRowSetImpl();
			sqlDadosSal = new NativeSql(jdbc);
			// The one-row query gives the cached set its three columns and a zero fallback row
			// with codes 0, which rsDadosFuncionarioNext uses when no pair matches.
			sqlDadosSal.appendSql("SELECT 0.0 AS CODEMP, 0.0 AS CODTOMADOR, 0.0 AS SALFAMILIA FROM DUAL");
			dadosSalFamTomador.populate(sqlDadosSal.executeQuery());
			if (!dadosSalFamTomador.isBeforeFirst()) dadosSalFamTomador.beforeFirst();
		} catch (Exception e) {
			throw e;
		} finally {
			if(sqlDadosSal != null) {
				NativeSql.releaseResources(sqlDadosSal);
				sqlDadosSal = null;
			}
		}
		
		//Populando dados temporarios por tomador/empresa
		while(rsDadosFuncionarioNext()) {
			ctxFolha.setCodFunc(dadosFuncionario.get().getCodigoFuncionario());
			int codEmp;
			
			// The first company seen for each fiscal registration is remembered; another company
			// with the same registration sets the flag, and the check stops. Example: company 1
			// then company 2, both with registration 7, set it to true.
			if (!booMesmoRegFiscal) {
				codEmp = dadosFuncionario.get().getCodigoEmpresa().intValue();
				if (tabRegFiscal.containsKey(dadosFuncionario.get().getCodRegFisEmp())) {
					int tabRegFis = tabRegFiscal.get(dadosFuncionario.get().getCodRegFisEmp()).intValue();
					if (tabRegFis != codEmp) {
						booMesmoRegFiscal = true;
					}
				} else {
					tabRegFiscal.put(dadosFuncionario.get().getCodRegFisEmp(), codEmp);
				}
			}
			
			
		}
		
		booSalFamPreparado = true;
		dadosFuncionario.reset();
		if(rsDadosFuncionarioNext()) {
			ctxFolha.setCodFunc(dadosFuncionario.get().getCodigoFuncionario());
		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00656", new Exception("Não foi possível gerar a SEFIP para os funcionários selecionados."));
		}
	}
	
	/**
	 * Publishes the run parameters as formula variables. Nrosequencial starts at 0 before
	 * montaRegistro counts lines, FimLinha is CRLF, Tipocgctomador is fixed at 1, and MODALIDADE
	 * is a single space when it is null or "0".
	 */
	private void criaVariaveis() {
		formulaInterpreterFolha.setVariable("CGCSOFTWAREHOUSE", params.inscricaoSoftwareHouse);
		formulaInterpreterFolha.setVariable("Codrecolhimento", params.codigoRecolhimento);
		formulaInterpreterFolha.setVariable("CONTATOEMPRESP", params.responsavel);
		formulaInterpreterFolha.setVariable("Datarecolhimento", params.dataRecolhimentoFGTS);
		formulaInterpreterFolha.setVariable("DatarecolhimentoINSS", params.dataRecolhimentoINSS);
		formulaInterpreterFolha.setVariable("Datareferencia", params.dataRef);
		formulaInterpreterFolha.setVariable("FimLinha", "\r\n");
		formulaInterpreterFolha.setVariable("Indicejan", params.indJam);
		formulaInterpreterFolha.setVariable("Indrecolhimento", params.indicadorRecolhimentoFGTS);
		formulaInterpreterFolha.setVariable("IndrecolhimentoINSS", params.indicadorRecolhimentoINSS);
		formulaInterpreterFolha.setVariable("Nrosequencial", 0);
		formulaInterpreterFolha.setVariable("TIPCGCSOFTWAREHOUSE", params.tipoInscricaoSoftwareHouse);
		formulaInterpreterFolha.setVariable("Tipocgctomador", 1);
		formulaInterpreterFolha.setVariable("TipoFolha", params.tipoFolhaSefip);
		formulaInterpreterFolha.setVariable("MODALIDADE", ((params.modalidade != null) && (!"0".equals(params.modalidade))) ? params.modalidade : " ");
	}
	
	/**
	 * Opens its own session and JDBC wrapper in locals that shadow the fields, and reads the
	 * newest convenção (TPACCONV 'C') of params.codSindicato whose base date is on or before the
	 * reference. The first row sets the five variables, with both dates formatted as a four-digit
	 * year followed by a two-digit month. Errors are printed and swallowed, so the values cleared
	 * by limpaVariaveisConvencao remain.
	 */
	private void preencheVariaveisCNV() {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT ");
            // nullValue is a macro that MacroTranslator below rewrites for the connected dialect.
            sql.appendSql("nullValue(CNV.PROCESSO, '') AS PROCESSO, ");
            sql.appendSql("nullValue(CNV.VARA, '') AS VARA, ");
            sql.appendSql("nullValue(CNV.ANO, '') AS ANO, ");
            sql.appendSql("CNV.DTDATABASE, ");
            sql.appendSql("CNV.DTASSINATURA ");
            sql.appendSql("FROM TFPCNV CNV ");
            sql.appendSql("WHERE CNV.CODSIND = :CODSIND ");
            sql.appendSql("AND CNV.TPACCONV = 'C' ");
            sql.appendSql("AND CNV.DTDATABASE <= :REFERENCIA ");
            sql.appendSql("ORDER BY DTDATABASE DESC ");

            sql.setNamedParameter("CODSIND", params.codSindicato);
            sql.setNamedParameter("REFERENCIA", params.dataRef);

            MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
            
            res = sql.executeQuery();
            
            if (res.next()) {
            	formulaInterpreterFolha.setVariable("Processo_convencao",    res.getString("PROCESSO"));
            	formulaInterpreterFolha.setVariable("Vara_convencao",        res.getString("VARA"));
            	formulaInterpreterFolha.setVariable("Ano_convencao",         res.getString("ANO"));
            	formulaInterpreterFolha.setVariable("DataBase_convencao",    sdf.format(res.getTimestamp("DTDATABASE")));
            	formulaInterpreterFolha.setVariable("DataAssinatura_convencao", sdf.format(res.getTimestamp("DTASSINATURA")));
            }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
			jdbc.closeSession();
			
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
			try {
				if(res != null) {
					res.close();
					res = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}
	
	/**
	 * Formats the company codes as a parenthesised, comma-separated SQL list, for example "( 1, 2,
	 * 3 ) "; an empty array gives "(  ) ".
	 */
	private String preparaListaEmpresas() {
		boolean first = true;
		StringBuilder sb = new StringBuilder("( ");

		for(int i = 0; i < codEmps.length; i++) {
			if(!first) sb.append(", ");
			
			sb.append(codEmps[i]);
			
			first = false;
		}
		
		sb.append(" ) ");
		
		return sb.toString();
	}
	
	/**
	 * Reads the event-code lists for each identification type and publishes each one twice, as an
	 * interpreter variable and as a property of the EVENTOS provider, with "-1" in place of an
	 * empty list. INSS and BaseINSS are built by joining several lists through concatenaEventos.
	 */
	private void carregarEventos() throws Exception {
        String gloBaseSEFIP = getListEventos(2);
        String gloBaseSEFIPINSS13 = getListEventos(3);
        String gloBaseSEFIPFGTS13 = getListEventos(4);
        String gloBaseINSS = getListEventos(8);
        String gloBaseINSS13 = getListEventos(9);
        String gloBaseINSSProLab = getListEventos(17);
        String gloBaseINSSPreSer = getListEventos(18);
        String gloBaseINSSTraRod = getListEventos(19);
        String gloBaseINSSCompFerias = getListEventos(28);
        String gloEveINSS = getListEventos(101);
        String gloEveINSSProLab = getListEventos(107);
        String gloEveINSSPreSer = getListEventos(109);
        String gloEveINSSTraRod = getListEventos(111);
        String gloEveSalFamilia = getListEventos(116);
        String gloEveSalMaternidade = getListEventos(117);
        String gloEveServicoMilitar = getListEventos(121);
        String gloEveAcidenteTrabalho = getListEventos(122);
        String gloEveSdoFinsResc = getListEventos(125);
        String strEventos;
        
        
        eventos.addProperty("BaseSEFIP", (gloBaseSEFIP.isEmpty()) ? "-1" : gloBaseSEFIP);
        formulaInterpreterFolha.setVariable("BaseSEFIP", (gloBaseSEFIP.isEmpty()) ? "-1" : gloBaseSEFIP);
        eventos.addProperty("BaseSEFIPINSS13", (gloBaseSEFIPINSS13.isEmpty()) ? "-1" : gloBaseSEFIPINSS13);
        formulaInterpreterFolha.setVariable("BaseSEFIPINSS13", (gloBaseSEFIPINSS13.isEmpty()) ? "-1" : gloBaseSEFIPINSS13);
        eventos.addProperty("BaseSEFIPFGTS13", (gloBaseSEFIPFGTS13.isEmpty()) ? "-1" : gloBaseSEFIPFGTS13);
        formulaInterpreterFolha.setVariable("BaseSEFIPFGTS13", (gloBaseSEFIPFGTS13.isEmpty()) ? "-1" : gloBaseSEFIPFGTS13);
        eventos.addProperty("ServicoMilitar", (gloEveServicoMilitar.isEmpty()) ? "-1" : gloEveServicoMilitar);
        formulaInterpreterFolha.setVariable("ServicoMilitar", (gloEveServicoMilitar.isEmpty()) ? "-1" : gloEveServicoMilitar);
        eventos.addProperty("AcidenteTrabalho", (gloEveAcidenteTrabalho.isEmpty()) ? "-1" : gloEveAcidenteTrabalho);
        formulaInterpreterFolha.setVariable("AcidenteTrabalho", (gloEveAcidenteTrabalho.isEmpty()) ? "-1" : gloEveAcidenteTrabalho);
        eventos.addProperty("LicencaGestante", (gloEveSalMaternidade.isEmpty()) ? "-1" : gloEveSalMaternidade);
        formulaInterpreterFolha.setVariable("LicencaGestante", (gloEveSalMaternidade.isEmpty()) ? "-1" : gloEveSalMaternidade);
        
        strEventos = concatenaEventos(gloEveINSS, gloEveINSSProLab, gloEveINSSPreSer, gloEveINSSTraRod);		
        eventos.addProperty("INSS", (strEventos.isEmpty()) ? "-1" : strEventos);
        formulaInterpreterFolha.setVariable("INSS", (strEventos.isEmpty()) ? "-1" : strEventos);
		
        strEventos = concatenaEventos(gloBaseINSS, gloBaseINSS13, gloBaseINSSProLab, gloBaseINSSPreSer, gloBaseINSSTraRod, gloBaseINSSCompFerias);		
        eventos.addProperty("BaseINSS", (strEventos.isEmpty()) ? "-1" : strEventos);
        formulaInterpreterFolha.setVariable("BaseINSS", (strEventos.isEmpty()) ? "-1" : strEventos);
		
        eventos.addProperty("SaldoFinsResc", (gloEveSdoFinsResc.isEmpty()) ? "-1" : gloEveSdoFinsResc);
        formulaInterpreterFolha.setVariable("SaldoFinsResc", (gloEveSdoFinsResc.isEmpty()) ? "-1" : gloEveSdoFinsResc);
        
        eventos.addProperty("SalFamilia", (gloEveSalFamilia.isEmpty()) ? "-1" : gloEveSalFamilia);
        formulaInterpreterFolha.setVariable("SalFamilia", (gloEveSalFamilia.isEmpty()) ? "-1" : gloEveSalFamilia);
        
        eventos.addProperty("BaseINSSTraRod", (gloBaseINSSTraRod.isEmpty()) ? "-1" : gloBaseINSSTraRod);
        formulaInterpreterFolha.setVariable("BaseINSSTraRod", (gloBaseINSSTraRod.isEmpty()) ? "-1" : gloBaseINSSTraRod);
        eventos.addProperty("BaseINSS13", (gloBaseINSS13.isEmpty()) ? "-1" : gloBaseINSS13);
        formulaInterpreterFolha.setVariable("BaseINSS13", (gloBaseINSS13.isEmpty()) ? "-1" : gloBaseINSS13);
		
        formulaInterpreterFolha.addDataProvider("EVENTOS", eventos, false);
	}

	/**
	 * Joins the non-empty lists with commas and skips null or empty ones. Example: ("1", "",
	 * "5,6") gives "1" and then ",5,6", that is "1,5,6"; ("1", "2") gives "1,2"; no usable list
	 * gives "".
	 */
	private String concatenaEventos(String... eventos) {
		StringBuilder finalList = new StringBuilder("");
		boolean hasComma = false;
		
		for(String evt : eventos) {
			if(evt != null && !evt.isEmpty()) {
				if(evt.length() == 1 && !hasComma) {
					finalList.append(evt);
					hasComma = true;
				} else {
					if(hasComma) {
						finalList.append(',');
					} else {
						hasComma = true;
					}
					finalList.append(evt);
				}
			}
		}
		
		return finalList.toString();
	}
	
	/**
	 * Returns the CODEVENTO values of TFPEVE for the list type as a comma-separated string, for
	 * example rows 10 and 20 give "10,20", and no rows give "". An unsupported type throws inside
	 * the try, so it reaches the caller as the registered IllegalStateException PES_E00657, like
	 * any query failure.
	 */
	private String getListEventos(int tipoLista) throws Exception {
		StringBuilder sb = new StringBuilder();
		
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			sql = new NativeSql(jdbc);
			
			switch (tipoLista) {
				case 1: sql.appendSql("SELECT CODEVENTO FROM TFPEVE WHERE IDENTIFICACAO = 1"); break;
				case 2: sql.appendSql("SELECT CODEVENTO FROM TFPEVE WHERE IDENTIFICACAO = 2"); break;
				case 3: sql.appendSql("SELECT CODEVENTO FROM TFPEVE WHERE IDENTIFICACAO = 3"); break;
				case 4: sql.appendSql("SELECT CODEVENTO FROM TFPEVE WHERE IDENTIFICACAO = 4"); break;
				case 5: sql.appendSql("SELECT CODEVENTO FROM TFPEVE WHERE IDENTIFICACAO = 5"); break;
				case 6: sql.appendSql("SELECT CODEVENTO FROM TFPEVE WHERE IDENTIFICACAO = 6"); break;
				case 7: sql.appendSql("SELECT CODEVENTO FROM TFPEVE WHERE IDENTIFICACAO = 7"); break;
				case 8: sql.appendSql("SELECT CODEVENTO FROM TFPEVE WHERE IDENTIFICACAO = 8"); break;
				case 9: sql.appendSql("SELECT CODEVENTO FROM TFPEVE WHERE IDENTIFICACAO = 9"); break;
				case 17: sql.appendSql("SELECT CODEVENTO FROM TFPEVE WHERE IDENTIFICACAO = 17"); break;
				case 18: sql.appendSql("SELECT CODEVENTO FROM TFPEVE WHERE IDENTIFICACAO = 18"); break;
				case 19: sql.appendSql("SELECT CODEVENTO FROM TFPEVE WHERE IDENTIFICACAO = 19"); break;
				case 28: sql.appendSql("SELECT CODEVENTO FROM TFPEVE WHERE IDENTIFICACAO = 20"); break;
				case 101: sql.appendSql("SELECT CODEVENTO FROM TFPEVE WHERE IDENTIFICACAO = 101"); break;
				case 107: sql.appendSql("SELECT CODEVENTO FROM TFPEVE WHERE IDENTIFICACAO = 107"); break;
				case 109: sql.appendSql("SELECT CODEVENTO FROM TFPEVE WHERE IDENTIFICACAO = 109"); break;
				case 111: sql.appendSql("SELECT CODEVENTO FROM TFPEVE WHERE IDENTIFICACAO = 111"); break;
				case 116: sql.appendSql("SELECT CODEVENTO FROM TFPEVE WHERE IDENTIFICACAO = 116"); break;
				case 117: sql.appendSql("SELECT CODEVENTO FROM TFPEVE WHERE IDENTIFICACAO = 117"); break;
				case 121: sql.appendSql("SELECT CODEVENTO FROM TFPEVE WHERE IDENTIFICACAO = 121"); break;
				case 122: sql.appendSql("SELECT CODEVENTO FROM TFPEVE WHERE IDENTIFICACAO = 122"); break;
				case 125: sql.appendSql("SELECT CODEVENTO FROM TFPEVE WHERE IDENTIFICACAO = 125"); break;
				default: throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00658", new IllegalArgumentException("Tipo de Evento não encontrado"));
			}
			
			rs = sql.executeQuery();
			
			boolean flag = true;
			
			while(rs.next()) {
				if(flag) {
					sb.append(rs.getInt(1));
					flag = false;
				} else {
					sb.append(',');
					sb.append(rs.getInt(1));
				}
			}
		} catch (Exception e) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00657", new IllegalStateException("Falha ao recuperar lista de eventos, código de tipo de lista: " + tipoLista));
		} finally {
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
			if(rs != null) {
				rs.close();
				rs = null;
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Advances the employee provider and, on success, rebuilds everything that depends on the
	 * employee: tomador data, address and days parameters, compensation, occurrences, GPS,
	 * deduction, financeiro, the salário-família row, DADOS_FUNCIONARIO and the Lei 9876 data. The
	 * null checks let it run during the pre-pass, before some queries exist. The employee's
	 * tomador code must not be null, because it is compared and converted here and in
	 * buildDadosTomador.
	 */
	private boolean rsDadosFuncionarioNext() throws Exception {
		boolean next = dadosFuncionario.next();
		
		if(next) {
			
			buildDadosTomador(
					dadosFuncionario.get().getCodigoEmpresa(),
					dadosFuncionario.get().getCodigoFuncionario(),
					dadosFuncionario.get().getCodigoTomador(),
					params.dataRef,
					dadosFuncionario.get().getTipoInscricaoTomador().toString()
			);
			
			if(dadosEndereco != null) {
				dadosEndereco.setNamedParameter("CODEMP", dadosFuncionario.get().getCodigoEmpresa());
				if(rsDadosEndereco != null) rsDadosEndereco.close();
			}
			
			// Uses strTipFolCompensacao as last set; during the pre-pass and for the first
			// employee in processa it is still the empty string.
			buildDadosCompensacao(
					dadosFuncionario.get().getCodigoEmpresa(),
					dadosFuncionario.get().getCodigoTomador(),
					params.dataRef,
					strTipFolCompensacao
			);
			
			if(ocorrencias != null) ocorrencias.setFuncionario(dadosFuncionario.get());
			
			// GPS gets tipoFolhaSefip itself, not the derived compensation type used in
			// processaFuncionario.
			buildDadosGPS(
					dadosFuncionario.get().getCodigoEmpresa(),
					dadosFuncionario.get().getCodigoTomador(),
					params.dataRef,
					params.tipoFolhaSefip
			);
			
			buildDadosDeducao(
					dadosFuncionario.get().getCodigoEmpresa(),
					-99,
					params.dataRef
			);
			
			if(queDiasTomador != null) {
				queDiasTomador.setNamedParameter("CODEMP", dadosFuncionario.get().getCodigoEmpresa());
				queDiasTomador.setNamedParameter("DATINI", params.dataRef);
				queDiasTomador.setNamedParameter("DATFIM", TimeUtils.getMonthEnd(params.dataRef));
				if(rsDiasTomador != null) {
					rsDiasTomador.close();
					rsDiasTomador = queDiasTomador.executeQuery();
				}
			}
			
			if(queTFPACU != null) {
				queTFPACU.setNamedParameter("CODEMP", dadosFuncionario.get().getCodigoEmpresa());
			}
			
			if(dadosFinanceiro != null) {
				dadosFinanceiro.setNamedParameter("CODPARC", dadosFuncionario.get().getCodigoFuncionario());
				dadosFinanceiro.setNamedParameter("CODEMP", dadosFuncionario.get().getCodigoEmpresa());
				dadosFinanceiro.setNamedParameter("DATINI", params.dataRef);
				dadosFinanceiro.setNamedParameter("DATFIM", TimeUtils.getMonthEnd(params.dataRef));
				dadosFinanceiro.setNamedParameter("CODNAT", params.natureza);
				if(rsDadosFinanceiro != null) rsDadosFinanceiro.close();
				rsDadosFinanceiro = dadosFinanceiro.executeQuery();
				addDataProviderAsResultSetTypeProvider(rsDadosFinanceiro, "DADOS_FINANCEIRO");
			}
			
			boolean temRegistro = false;
			
			// Scans from the first row for the row of this company and tomador; without a match,
			// the first row, the zero seed row, is registered instead.
			if (!dadosSalFamTomador.isBeforeFirst()) dadosSalFamTomador.beforeFirst();
			while (dadosSalFamTomador.next()){
				temRegistro = (((dadosFuncionario.get().getCodigoEmpresa().compareTo(dadosSalFamTomador.getBigDecimal("CODEMP")) == 0)
								&& (dadosFuncionario.get().getCodigoTomador().compareTo(dadosSalFamTomador.getBigDecimal("CODTOMADOR")) == 0)));
				
				if(temRegistro){
					formulaInterpreterFolha.addDataProvider("Dados_SalFamTomador", new CachedRowSetTypeProvider(dadosSalFamTomador), false);
					break;
				}
			}
			
			if(!temRegistro) {
				dadosSalFamTomador.first();
				formulaInterpreterFolha.addDataProvider("Dados_SalFamTomador", new CachedRowSetTypeProvider(dadosSalFamTomador), false);
			}
			
			formulaInterpreterFolha.addDataProvider("DADOS_FUNCIONARIO", dadosFuncionario, false);
			buildLei9876();
		}
		
		return next;
	}
	
	/**
	 * Creates the GPS query on first use, replaces the cached row set, binds company, tomador,
	 * reference and folha type, and caches the result. With no row, it fills the insert row with
	 * defaults: reference, tomador and company codes at scale 0, and zeros in columns 4 to 8;
	 * setScale(0) throws ArithmeticException for codes with a fractional part. The set is then
	 * registered as DADOS_GPS.
	 */
	private void buildDadosGPS(BigDecimal codEmp, BigDecimal codParc, Timestamp referencia, String tipFolha) throws Exception {
		if(dadosGPS == null) {
			dadosGPS = new NativeSql(jdbc, BibliotecaFolha.class, "sql/guias/sefip/dadosGPS.sql");
			dadosGPS.setReuseStatements(true);
		}
		
		if(rsDadosGPS != null) {
			rsDadosGPS.close();
			rsDadosGPS = new CachedRowSetImpl();
		}
			
		if(rsDadosGPS == null) {
			rsDadosGPS = new CachedRowSetImpl();
		}
		
		dadosGPS.setNamedParameter("CODEMP", codEmp);
		dadosGPS.setNamedParameter("CODPARC", codParc);
		dadosGPS.setNamedParameter("REFERENCIA", referencia);
		dadosGPS.setNamedParameter("TIPFOLHA", tipFolha);
		
		rsDadosGPS.populate(dadosGPS.executeQuery());
		
		if(!rsDadosGPS.next()) {
			rsDadosGPS.moveToInsertRow();
			rsDadosGPS.updateTimestamp(1, referencia);
			rsDadosGPS.updateBigDecimal(2, codParc.setScale(0));
			rsDadosGPS.updateBigDecimal(3, codEmp.setScale(0));
			rsDadosGPS.updateInt(4, 0);
			rsDadosGPS.updateInt(5, 0);
			rsDadosGPS.updateInt(6, 0);
			rsDadosGPS.updateInt(7, 0);
			rsDadosGPS.updateInt(8, 0);
		}
		
		addDataProviderAsResultSetTypeProvider(rsDadosGPS, "DADOS_GPS");
	}
	
	/**
	 * Works like buildDadosGPS for DADOS_DEDUCAO; every call shown passes -99 as the tomador. With
	 * no row, the insert row gets a zero value and the reference as both dates; a row whose
	 * VLRDEDUCAO is null gets zero written into column 1.
	 */
	private void buildDadosDeducao(BigDecimal codEmp, int codParc, Timestamp referencia) throws Exception {
		if(dadosDeducao == null) {
			dadosDeducao = new NativeSql(jdbc, BibliotecaFolha.class, "sql/guias/sefip/dadosDeducao.sql");
			dadosDeducao.setReuseStatements(true);
		}
		
		if(rsDeducao != null) {
			rsDeducao.close();
			rsDeducao = new CachedRowSetImpl();
		}
			
		if(rsDeducao == null) {
			rsDeducao = new CachedRowSetImpl();
		}
		
		dadosDeducao.setNamedParameter("CODEMP", codEmp);
		dadosDeducao.setNamedParameter("CODPARC", codParc);
		dadosDeducao.setNamedParameter("REFERENCIA", referencia);
		
		rsDeducao.populate(dadosDeducao.executeQuery());
		
		if(!rsDeducao.next()) {
			rsDeducao.moveToInsertRow();
			rsDeducao.updateBigDecimal(1, BigDecimal.ZERO);
			rsDeducao.updateTimestamp(2, referencia);
			rsDeducao.updateTimestamp(3, referencia);
		} else if(rsDeducao.getBigDecimal("VLRDEDUCAO") == null) {
			rsDeducao.updateBigDecimal(1, BigDecimal.ZERO);
		}
		
		addDataProviderAsResultSetTypeProvider(rsDeducao, "DADOS_DEDUCAO");
	}
	
	/**
	 * Rebuilds DADOS_COMPENSACAO, recreating the query when it carries the company clause that is
	 * no longer wanted. CODPARC is -99 when booCompensaTomador is false, -1 when both flags are
	 * true, and the given tomador code otherwise. Example: with booCompensaTomador true and
	 * booCompensaEmpresa false, tomador 45 is bound. With no row, a zero amount and the reference
	 * as both dates go into the insert row, and a null COMPENSACAO on the current row becomes
	 * zero.
	 */
	private void buildDadosCompensacao(BigDecimal codEmp, BigDecimal codParc, Timestamp referencia, String tipFolha) throws Exception {
		if(dadosCompensacao != null && booClausulaCompensaEmpresa && !booCompensaEmpresa) {
			NativeSql.releaseResources(dadosCompensacao);
			dadosCompensacao = null;
		}
		if(dadosCompensacao == null) {
			dadosCompensacao = new NativeSql(jdbc, BibliotecaFolha.class, "sql/guias/sefip/dadosCompensacao.sql");
			dadosCompensacao.setReuseStatements(true);
			booClausulaCompensaEmpresa = false;
		}
		
		// This clause is added to the SQL only when the flag is set, and the query is rebuilt
		// without it once the flag is cleared.
		if (booCompensaEmpresa){ // Se for compensação da empresa, não trazer compensações de outros tomadores
			// The clause's CODPARCEMP comes from the current employee's tomador, not from the
			// codParc argument.
			dadosCompensacao.replaceSQLComment("COMPENSACAO EMPRESA", 
				" AND ((NOT EXISTS(SELECT 1 FROM TFPTOM WHERE CODEMP = COM.CODEMP AND CODPARC = COM.CODPARC AND DTINICIO <= :DATFIM AND (DTFIM IS NULL OR DTFIM >= :DATINI))) OR (COM.CODPARC = :CODPARCEMP))");
			dadosCompensacao.setNamedParameter("CODPARCEMP", dadosFuncionario.get().getCodigoTomador());
			booClausulaCompensaEmpresa = true;
		}
		
		if(rsCompensacaoEmpresa != null) {
			rsCompensacaoEmpresa.close();
			rsCompensacaoEmpresa = new CachedRowSetImpl();
		}
			
		if(rsCompensacaoEmpresa == null) {
			rsCompensacaoEmpresa = new CachedRowSetImpl();
		}
		
		dadosCompensacao.setNamedParameter("CODEMP", codEmp);
		dadosCompensacao.setNamedParameter("CODPARC", (booCompensaTomador) ? (!booCompensaEmpresa)?codParc:-1: -99);
		dadosCompensacao.setNamedParameter("DATINI", referencia);
		dadosCompensacao.setNamedParameter("DATFIM", TimeUtils.getMonthEnd(referencia));
		dadosCompensacao.setNamedParameter("TIPFOLHA", tipFolha);
		
		rsCompensacaoEmpresa.populate(dadosCompensacao.executeQuery());
		
		if(!rsCompensacaoEmpresa.next()) {
			rsCompensacaoEmpresa.moveToInsertRow();
			rsCompensacaoEmpresa.updateBigDecimal(1, BigDecimal.ZERO);
			rsCompensacaoEmpresa.updateTimestamp(2, referencia);
			rsCompensacaoEmpresa.updateTimestamp(3, referencia);
		} else if(rsCompensacaoEmpresa.getBigDecimal("COMPENSACAO") == null) {
			rsCompensacaoEmpresa.updateBigDecimal(1, BigDecimal.ZERO);
		}
		
		addDataProviderAsResultSetTypeProvider(rsCompensacaoEmpresa, "DADOS_COMPENSACAO");
	}
	
	private void dadosMovimentoCalcFields(HashMapComplexTypeProvider dadoMovimento) throws Exception {
	}
	
	/**
	 * Returns the CODPARC of the company in TSIEMP, or null when there is no row or the column is
	 * null; both nulls make booCompensaEmpresa false in processaFuncionario.
	 */
	private BigDecimal getTomadorEmpresa(JdbcWrapper jdbc, BigDecimal codEmp) throws Exception {
		BigDecimal result = null;
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODPARC FROM TSIEMP WHERE CODEMP=:CODEMP");
			
			sql.setNamedParameter("CODEMP", codEmp);
			
			rs = sql.executeQuery();
			
			if(rs.next()) {
				result = rs.getBigDecimal("CODPARC");
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if(rs != null) {
				rs.close();
				rs = null;
			}
			
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return result;
	}
	
	/**
	 * Queries and registers DADOS_TOMADOR only when the company or tomador code differs from the
	 * cached row, so values derived here (inscription type, CGC/CPF, day counts, salário-família)
	 * come from the first employee that reaches a pair and are reused while the pair repeats. It
	 * makes sure the pair has a salário-família row, overrides the tomador's inscription fields,
	 * counts days from the tomador periods, and binds the salário-família query.
	 */
	private void buildDadosTomador(
			BigDecimal codEmp,
			BigDecimal codFunc,
			BigDecimal codTom,
			Timestamp referencia,
			String tipInscricao
	) throws Exception {
		
		try {
			if(
					localRsTomador == null
					|| localRsTomador.getInt("CODIGO_EMPRESA") != codEmp.intValue()
					|| localRsTomador.getInt("CODIGO_TOMADOR") != codTom.intValue()
			) {
				if(localRsTomador != null) localRsTomador.close();
	
				dadosTomador.setNamedParameter("CODIGO_EMPRESA", codEmp);
				dadosTomador.setNamedParameter("CODIGO_TOMADOR", codTom);
				
				localRsTomador = new CachedRowSetImpl();
				localRsTomador.populate(dadosTomador.executeQuery());
				localRsTomador.first();
				
				formulaInterpreterFolha.addDataProvider("DADOS_TOMADOR", new CachedRowSetTypeProvider(localRsTomador), false);
				
				boolean temRegistro = false;
				
				dadosSalFamTomador.beforeFirst();
				while (dadosSalFamTomador.next()){
					temRegistro = (
							codEmp.compareTo(dadosSalFamTomador.getBigDecimal("CODEMP")) == 0
							&& codTom.compareTo(dadosSalFamTomador.getBigDecimal("CODTOMADOR")) == 0
					);
					
					if(temRegistro) break;
				}
				
				if (!temRegistro){
					dadosSalFamTomador.setTableName("DUAL");
					dadosSalFamTomador.moveToInsertRow();
					dadosSalFamTomador.updateBigDecimal("CODEMP", codEmp);
					dadosSalFamTomador.updateBigDecimal("CODTOMADOR", codTom);
					dadosSalFamTomador.updateBigDecimal("SALFAMILIA", BigDecimal.ZERO);
					dadosSalFamTomador.insertRow();
					dadosSalFamTomador.moveToCurrentRow();
					// last() puts the cursor on the appended row; when a match was found, the
					// break left it on that row. Either way SALFAMILIA below is read from this
					// pair's row.
					dadosSalFamTomador.last();
				}
					
				queSalFamTomador.setNamedParameter("CODEMP", codEmp);
				queSalFamTomador.setNamedParameter("CODFUNC", codFunc);
				queSalFamTomador.setNamedParameter("REFERENCIA", referencia);
				
				
				localRsTomador.updateString("TIPINSCRICAO_TOMADOR", tipInscricao);
	
				// Inscription type 1 copies INSCRICAO_TOMADOR into CGCCPF_TOMADOR, and any other
				// type copies CEI_TOMADOR; processaFuncionario groups employees on this value.
				if (dadosFuncionario.get().getTipoInscricaoTomador().intValue() == 1) {
					localRsTomador.updateString("CGCCPF_TOMADOR", localRsTomador.getString("INSCRICAO_TOMADOR"));
				} else {
					localRsTomador.updateString("CGCCPF_TOMADOR", localRsTomador.getString("CEI_TOMADOR"));
				}
	
				int intDiasRef = 0;
				int intDiasTomador = 0;
				int intDias = 0;
				
				queDiasTomador.setNamedParameter("CODEMP", codEmp);
				queDiasTomador.setNamedParameter("CODFUNC", codFunc);
				queDiasTomador.setNamedParameter("DATINI", referencia);
				queDiasTomador.setNamedParameter("DATFIM", TimeUtils.getMonthEnd(referencia));
				rsDiasTomador = queDiasTomador.executeQuery();
				
				boolean temTFPTOM = false;
				boolean achou;
				
				// Each period of this tomador adds DTFIM minus DTINICIO plus one day. Example:
				// periods from the 1st to the 10th and from the 20th to the 30th give 10 + 11 =
				// 21; with no matching period, both counts become 1.
				while (rsDiasTomador.next()) {
					achou = rsDiasTomador.getInt("CODPARC") == codTom.intValue();
					if (achou) {
						temTFPTOM = true;
						intDias = TimeUtils.getDifference(rsDiasTomador.getTimestamp("DTFIM"), rsDiasTomador.getTimestamp("DTINICIO"), true) + 1;
						
						intDiasRef+= intDias;
						intDiasTomador += intDias;
					}
				}
				rsDiasTomador.close();
				rsDiasTomador = null;
				
				intDiasRef = !temTFPTOM ? 1 : intDiasRef;
				intDiasTomador = !temTFPTOM ? 1 : intDiasTomador;
				
				localRsTomador.updateInt("DIASNAREF", intDiasRef);
				localRsTomador.updateInt("DIASPORTOMADORNAREF", intDiasTomador);
				
				queSalFamTomador.setNamedParameter("DIASREF", intDiasRef);
				queSalFamTomador.setNamedParameter("DIASTOMADOR", intDiasTomador);
					
				localRsSalFamTomador = queSalFamTomador.executeQuery();
				localRsSalFamTomador.next();
				
				BigDecimal salFam = dadosSalFamTomador.getBigDecimal("SALFAMILIA");
				if (salFam == null) salFam = BigDecimal.ZERO;				
				
				// During the pre-pass, the tomador's salário-família total grows by this employee's
				// VLREVENTO. A null total on the matched row is treated as zero first.
				salFam = salFam.add(BigDecimal.valueOf(localRsSalFamTomador.getDouble("VLREVENTO")));
				
				// Only the pre-pass writes the new total; afterwards the value read here is
				// discarded and the totals stay as the pre-pass left them.
				if (!booSalFamPreparado) dadosSalFamTomador.updateBigDecimal("SALFAMILIA", salFam);
				dadosSalFamTomador.moveToCurrentRow();
				
				localRsSalFamTomador.close();
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if(localRsSalFamTomador != null) {
				localRsSalFamTomador.close();
				localRsSalFamTomador = null;
			}
		}
		
	}
	
	/**
	 * Builds DADOS_LEI9876 for the current employee's company and reference month, loading and
	 * translating the SQL file again on each call. The rows are copied into a fresh cached set
	 * positioned on its first row, and the statement and original result set are released in the
	 * finally block, so only the cached copy outlives the call.
	 */
	private void buildLei9876() throws Exception {
		ResultSet rsLei9876 = null;
		NativeSql lei9876 = null;
		
		try {
			if(rsLei9876Cache != null) rsLei9876Cache.close();
			
			rsLei9876Cache = new CachedRowSetImpl();
			
			lei9876 = new NativeSql(jdbc, BibliotecaFolha.class, "sql/guias/sefip/queLei9876.sql");
			MacroTranslator.translate(jdbc.getDialect(), lei9876.getSqlBuf());
	
			lei9876.setNamedParameter("CODEMP", dadosFuncionario.get().getCodigoEmpresa());
			lei9876.setNamedParameter("REFERENCIA", params.dataRef);
			
			rsLei9876 = lei9876.executeQuery();
	
			rsLei9876Cache.populate(rsLei9876);
			rsLei9876Cache.next();
			
			addDataProviderAsResultSetTypeProvider(rsLei9876Cache, "DADOS_LEI9876");
		} catch (Exception e) {
			throw e;
		} finally {
			if(lei9876 != null) {
				NativeSql.releaseResources(lei9876);
				lei9876 = null;
			}
			
			if(rsLei9876 != null) {
				try {
					rsLei9876.close();
					rsLei9876 = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Runs temLotacaoEmpresa.sql without parameters; booTemLotacao is true only when a row comes
	 * back and its first column is above zero, and no row gives false.
	 */
	private void setTemLotacao() throws Exception {
		NativeSql temLotacaoSql = null;
		ResultSet rs = null;

		try {
			temLotacaoSql = new NativeSql(jdbc, BibliotecaFolha.class, "sql/guias/sefip/temLotacaoEmpresa.sql");
			
			rs = temLotacaoSql.executeQuery();
			
			booTemLotacao = (rs.next()) && (rs.getInt(1) > 0);
		} catch (Exception e) {
			throw e;
		} finally {
			if(temLotacaoSql != null) {
				NativeSql.releaseResources(temLotacaoSql);
				temLotacaoSql = null;
			}
			
			if(rs != null) {
				rs.close();
				rs = null;
			}
		}
	}
}
