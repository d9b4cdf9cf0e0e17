/*
 * Holds the per-thread state of a payroll calculation run. A ContextoFolha is bound to the current
 * thread with makeCurrent and fetched anywhere through the static get, until destroyContext or
 * release unbinds it. Event flags, event-to-base links, base definitions and incorporation flags
 * are loaded from the database and shared across threads through GlobalInMemoryEntityCache under
 * the ContextoFolha region. Per-employee caches, lazily built query helpers and the JDBC session
 * belong to one context. During calculation, acumulaNasBasesDoEvento adds event values into
 * BaseCtrl totals and getBase reads and locks them, so the order in which events are computed
 * decides what each base sees.
 */
package br.com.meldaria.pes.model.folha;

import br.com.meldaria.f1.core.PayrollLogItem;
import br.com.meldaria.f1.exceptions.LockedBaseException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.RowSetTypeProvider;
import br.com.meldaria.pes.model.folha.cache.GlobalInMemoryEntityCache;
import br.com.meldaria.pes.model.folha.medias.LinhaTFPNEWMED;
import br.com.meldaria.pes.model.folha.medias.MediasCalculator;
import br.com.meldaria.pes.model.helpers.FeriasHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Objeto que mantém o contexto de execução dos cálculos de folha
 */
public class ContextoFolha {

	/**
	 * One context per thread. makeCurrent fills it, and get, destroyContext and release read or
	 * clear it, so a context is reachable through get only from the thread that bound it.
	 */
	private static ThreadLocal<ContextoFolha> context = new ThreadLocal<>();

	/**
	 * Indexed directly by event code. A 1 marks an event that getLisEvtsIncorpora loaded with
	 * INCSOBREMEDIAS = 'C'; a 0 marks any other code up to the highest one.
	 */
	private int[] lis_evts_incorpora;

	/**
	 * Base event codes and their definitions for the current tipFol, filled by getLisBases. The
	 * getters for base name, protection and flags read bases, so it must be loaded first.
	 */
	private List<Integer> lis_bases;
	private ConcurrentHashMap<Integer, PayrollCalcBase> bases;
	/**
	 * Maps an event code to the base codes it accumulates into and is read by getLisAcum.
	 * prepLisEveAcum replaces it with the shared cached map.
	 */
	private ConcurrentHashMap<Integer, List<Integer>> lisEveAcum = new ConcurrentHashMap<Integer, List<Integer>>(250);
	/**
	 * Per-event payroll-type flags used by acumulaBase and EvtIsOfPayrollType. prepLisEveAcum also
	 * replaces this map with the shared one.
	 */
	private ConcurrentHashMap<Integer, EvtInfo> evtsInfo = new ConcurrentHashMap<Integer, EvtInfo>(300);

	/**
	 * Queries behind the three absence providers built in preparaAfasts. They are kept as fields
	 * so destroyContext can release them.
	 */
	private NativeSql quelTFPafaR = null;
	private NativeSql quelTFPafaC = null;
	private NativeSql quelTFPafaF = null;

	/**
	 * Row providers keyed by CODAFAST that preparaAfasts registers in the formula interpreter.
	 */
	private RowSetTypeProvider quelTFPAfaC = null;
	private RowSetTypeProvider quelTFPAfaR = null;
	private RowSetTypeProvider quelTFPAfaF = null;

	/**
	 * Company code read by prepLisEveAcum() and getFeriasHelper, so it must be set before either
	 * runs.
	 */
	private int codEmpFolha;
	private int diasUteisCodEmp = 0;
	private int diasUteisQtd = 0;
	private int intDivisaoFederal = -1;
	private int currentCodBen = -1;
	private int currentCodCbe = -1;

	private boolean fbeFolhaComplementar;
	private boolean booFolgaLida;
	private boolean booFolgaDom;
	private boolean booFolgaSeg;
	private boolean booFolgaTer;
	private boolean booFolgaQua;
	private boolean booFolgaQui;
	private boolean booFolgaSex;
	private boolean booFolgaSab;
	private boolean recalc;
	private boolean utilizaHistoricoFormulas = false;
	private boolean isBeneficios = false;
	private boolean isCalcComplementar = false;

	private JapeSession.SessionHandle hnd;
	private JdbcWrapper jdbc;
	private Connection conn;
	private NativeSql queSomaMov;
	private NativeSql queSomaMovPorSeq;
	private Timestamp diasUteisDatRef = null;
	private Timestamp dtCalculoForHist = null;
	private Timestamp dtAdm = null;
	private Timestamp dtDem = null;
	private Timestamp dtSaidaFerias = null;
	private BigDecimal codCidFolha = BigDecimal.ZERO;
	private BigDecimal afast13CodEmp = BigDecimal.ZERO;
	private BigDecimal afast13CodFunc = BigDecimal.ZERO;
	private BigDecimal afastCodEmp = BigDecimal.ZERO;
	private BigDecimal afastCodFunc = BigDecimal.ZERO;
	private BigDecimal vinculo = BigDecimal.ZERO;
	private BigDecimal codFunc;
	private String lisEventoProducao;
	/**
	 * Payroll type code. It selects the cached base list in getLisBases and, together with
	 * tipFolReal, the flag that acumulaBase checks.
	 */
	private String tipFol;
	private String tipFolReal;
	private String suspAvosFer;
	private String suspAvos13;
	private String calcFerPerAqui;

	private QueTFPPRE queTFPPRE;
	private QueTFPFAI queTFPFAI;
	private QuePeriodoApuraPonto quePeriodoApuraPonto;
	private QueDiaDSRnaSemana queDiaDSRnaSemana;
	private FormulaInterpreterFolha formulaInterpreter;
	
	/**
	 * Log entry that addLogVar and addLogMethod write to. setCurLog must run before either,
	 * because both call it directly.
	 */
	private PayrollLogItem curLog;
	
	private MediasCalculator mcalc;
	
	private ArrayList<PayrollItem> payrollItens;
	// Cache
	private Map<String, Object> lisAfast;
	private Map<String, Object> lisAfast13;
	private HashMap<Timestamp, Boolean> lisPeriodo;
	private HashMap<String, String> lisEventosSomaEve;
	private HashMap<Integer, Integer> memPerda13o;
	private HashMap<Integer, List<Jornada>> jornadasPorCarga;
	private HashMap<String, Object> lisMemVars;
	private HashMap<Integer, List<Integer>> lisEventosAcumular;
	/**
	 * Running totals of each base for the calculation in progress. clearBasesAcum empties it, and
	 * getBase locks an entry once it is read.
	 */
	private HashMap<Integer, BaseCtrl> baseCtrls;
	/**
	 * Key-value cache that iniLisFB resets on every setCodFunc, so its values last for one
	 * employee.
	 */
	private HashMap<String, BigDecimal> lisFB;
	/**
	 * Average rows per employee code. getMedias hands out copies, while setMedias and addToMedias
	 * change the stored lists.
	 */
	private HashMap<BigDecimal, ArrayList<LinhaTFPNEWMED>> medias = new HashMap<BigDecimal, ArrayList<LinhaTFPNEWMED>>();

	private FeriasHelper feriasHelper;

	private BigDecimal minutosTrabRef;
	private BigDecimal horasTrabRef;
	private BigDecimal diasTrabRef;
	private String tipoArrd;
	private int fatorArrd;
	private BigDecimal percCnv;
	private boolean intermitente;
	private boolean usaDiaCargaHr;

	/**
	 * Public, so other code reads it directly as well as through the getter. getMediasCalculator
	 * passes it to the calculator when it first creates one.
	 */
	public Timestamp  gloDataRef;
	public int gloMesesPerdeFerias;
	
	/**
	 * Returns the context bound by makeCurrent on this thread. When none is bound it throws the
	 * registered PES_E00082 error, so code outside a running calculation fails instead of getting
	 * null.
	 */
	public static ContextoFolha get() throws Exception {
		if (context.get() == null) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "PES_E00082",
					new MGEModelException("Contexto da folha não foi iniciado."));
		}
		return context.get();

	}

	/**
	 * Tears the context down: it drops references, empties owned maps, releases queries and
	 * helpers, closes the connection, JDBC wrapper and session, and finally unbinds the
	 * thread-local. Do not use the context afterwards, since fields such as codCidFolha become
	 * null rather than their initial zero.
	 */
	public void destroyContext() throws Exception {

		formulaInterpreter = null;
		lisEventoProducao = null;
		diasUteisDatRef = null;
		codCidFolha = null;
		queTFPPRE = null;
		queTFPFAI = null;
		gloDataRef = null;
		afast13CodEmp = null;
		afast13CodFunc = null;
		afastCodEmp = null;
		afastCodFunc = null;
		curLog = null;

		// Maps are cleared before being dropped, so any other holder of the same map instance also
		// sees it empty.
		if (lisMemVars != null) {
			lisMemVars.clear();
			lisMemVars = null;
		}
		if (lisEventosAcumular != null) {
			lisEventosAcumular.clear();
			lisEventosAcumular = null;
		}
		if (lisEventosSomaEve != null) {
			lisEventosSomaEve.clear();
			lisEventosSomaEve = null;
		}
		if (lisAfast13 != null) {
			lisAfast13.clear();
			lisAfast13 = null;
		}
		if (lisAfast != null) {
			lisAfast.clear();
			lisAfast = null;
		}
		if (memPerda13o != null) {
			memPerda13o.clear();
			memPerda13o = null;
		}
		if(jornadasPorCarga!=null) {
			jornadasPorCarga.clear();
			jornadasPorCarga = null;			
		}

		if(payrollItens!=null) {
			payrollItens.clear();
			payrollItens = null;
		}
		if (lisPeriodo != null) {
			lisPeriodo.clear();
			lisPeriodo = null;
		}
		if(baseCtrls != null) {
			baseCtrls.clear();
			baseCtrls = null;
		}
		if(lisFB!=null) {
			lisFB.clear();
			lisFB = null;
		}

		// destroi NativeSql
		if (queSomaMov != null) {
			NativeSql.releaseResources(queSomaMov);
			queSomaMov = null;
		}
		if (queSomaMovPorSeq != null) {
			NativeSql.releaseResources(queSomaMovPorSeq);
			queSomaMovPorSeq = null;
		}
		if (quelTFPafaC != null) {
			NativeSql.releaseResources(quelTFPafaC);
			quelTFPafaC = null;
		}
		if (quelTFPafaR != null) {
			NativeSql.releaseResources(quelTFPafaR);
			quelTFPafaR = null;
		}
		if (quelTFPafaF != null) {
			NativeSql.releaseResources(quelTFPafaF);
			quelTFPafaF = null;
		}
		if (mcalc != null) {
			mcalc.destroy();
			mcalc = null;
		}
		if (feriasHelper != null) {
			feriasHelper.destroy();
			feriasHelper = null;
		}
		if (queDiaDSRnaSemana != null) {
			queDiaDSRnaSemana.destroy();
			queDiaDSRnaSemana = null;
		}
		if (quePeriodoApuraPonto != null) {
			quePeriodoApuraPonto.destroy();
			quePeriodoApuraPonto = null;
		}
		// These fields are nulled after closing, so a later getJdbc or getSession call would
		// obtain new ones.
		JdbcUtils.closeConnection(conn);
		conn = null;
		JdbcWrapper.closeSession(jdbc);
		jdbc = null;
		JapeSession.close(hnd);
		hnd = null;

		// Because unbinding comes last, ContextoFolha.get still returns this context while the
		// cleanup above runs.
		context.remove();

	}

	/**
	 * Creates the map on first use and empties it on later calls, so one instance is reused across
	 * employees.
	 */
	public void iniLisFB() {
		if(lisFB == null) {
			lisFB = new HashMap<String, BigDecimal>(30);
		} else {
			lisFB.clear();
		}
	}
	
	/**
	 * A null value is stored as zero, so getFromLisFB returns null only for absent keys. It throws
	 * PES_E01229 when iniLisFB was never called and PES_E01230 for a null key.
	 */
	public void insertLisFB(String key, BigDecimal value) {
		if(lisFB != null) {
			if(key != null) {
				if(value == null)
					value = BigDecimal.ZERO;
				lisFB.put(key, value);
			} else
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01230", new IllegalArgumentException("Não é possível cachear valor com chave nula"));
		} else
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E01229", new IllegalStateException("LisFB não foi inicializado"));
	}

	/**
	 * Returns null for a key that was never inserted. It has the same preconditions as insertLisFB
	 * and uses the codes PES_E01231 and PES_E01232.
	 */
	public BigDecimal getFromLisFB(String key) {
		if(lisFB != null)
			if(key != null)
				return lisFB.get(key);
			else
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01232", new IllegalArgumentException("Não é possível recuperar valor no cache com chave nula"));
		else
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E01231", new IllegalStateException("LisFB não foi inicializado"));
	}
	
	/**
	 * One-way switch; nothing in this class turns it off again.
	 */
	public void utilizaHistoricoFormulas() {
		utilizaHistoricoFormulas = true;
	}

	public boolean utilizandoHistoricoFormulas() {
		return utilizaHistoricoFormulas;
	}

	public void setDtCalcForHist(Timestamp dtCalculoForHist) {
		this.dtCalculoForHist = dtCalculoForHist;
	}

	public Timestamp getDtCalcForHist() {
		return dtCalculoForHist;
	}

	/**
	 * Starts a fresh set of base totals. Call it before accumulating for a new calculation so the
	 * totals and locks of the previous one are gone.
	 */
	public void clearBasesAcum() {
		if(baseCtrls != null)
			baseCtrls.clear();
		else
			baseCtrls = new HashMap<>(100);
		
	}
	
	/**
	 * Adds vlr to base codEvento when the event applies to the current payroll type. It returns
	 * true only when the base is already locked and baseLiquido is set, and then the value is not
	 * added; a locked base with baseLiquido false still takes the value. It needs evtsInfo loaded
	 * by prepLisEveAcum and tipFol set.
	 */
	public boolean acumulaBase(int codEvento, BigDecimal vlr, boolean baseLiquido) throws LockedBaseException{

		if(baseCtrls == null)
			baseCtrls = new HashMap<>(100);
		
		// The first time any event targets a base, the base is created unlocked at zero.
		BaseCtrl base = baseCtrls.get(codEvento);
		
		if(base == null) {
			base = new BaseCtrl(codEvento);
			baseCtrls.put(codEvento, base);
		}
		
		if(evtsInfo.get(codEvento).isRegraDeCalculo(tipFol.equals("X") ? "N" : "I".equals(tipFolReal) ? "I" : tipFol)) {
			if(base.isLocked() && baseLiquido) {
				return true;
			 } else
				 base.addVlr(vlr);			
		}
		
		base = null;
		return false;
	}

	/**
	 * Throws PES_E00456 for a base that neither acumulaBase nor getBase has created, instead of
	 * reporting it as open.
	 */
	public boolean isBaseFechada(int codEvento) throws Exception{
		if(baseCtrls.containsKey(codEvento))
			return baseCtrls.get(codEvento).locked;
		else
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00456", new IllegalStateException("Base não encontrada dentro dos controles"));
	}
	
	/**
	 * Adds vlr to every base listed for codEvento in lisEveAcum. It returns a warning naming the
	 * locked bases that refused the value, or null when none refused it or the event has no bases.
	 */
	public String acumulaNasBasesDoEvento(int codEvento, BigDecimal vlr, boolean baseLiquido, String incSobreMedias) {
		List<Integer> tst = getLisAcum(codEvento);
		String avisoLocked = null;
		boolean usouBaselocked;
		
		if("S".equals(incSobreMedias) || "I".equals(incSobreMedias)) {
			try {
				ContextoFolha ctx = ContextoFolha.get();
				BigDecimal vlrAntigo = new BigDecimal(ctx.formulaInterpreter.getVariable("VLRINCIDEMEDIAS").toString());
				ctx.formulaInterpreter.setVariable("VLRINCIDEMEDIAS", vlrAntigo.add(vlr));
			} catch (Exception e) {
				System.err.println("Erro ao buscar contexto folha");
			}
		}
		
		if(tst == null) return avisoLocked;
		
		// Example: event 100 with bases 5, 7 and 9, where 5 and 9 are locked and baseLiquido is
		// true, gives a warning ending in Bases: 5, 9, while base 7 still receives vlr.
		for(Integer i : tst) {
			try {
				usouBaselocked = acumulaBase(i, vlr, baseLiquido);
				if(usouBaselocked) {
					if(avisoLocked == null) {
						avisoLocked = "O evento " + codEvento + " tentou acumular valor em bases que já foram utilizadas por outros eventos. Favor verificar a sequencia de cálculo dos eventos que compõem ou chamam a base no cálculo. Bases: ";
						avisoLocked += i;
					} else {
						avisoLocked += ", " + i;
					}
				}
			} catch (Exception e) {
				// A failure on one base is printed, and the loop continues with the next base.
				e.printStackTrace();
			}
		}
		
		return avisoLocked;
	}
	
	/**
	 * Returns the current total of a base and locks it, so later liquid-base contributions are
	 * refused and reported by acumulaNasBasesDoEvento. A base not yet seen is created locked at
	 * zero, and zero is returned. baseCtrls must already exist, through clearBasesAcum or
	 * acumulaBase.
	 */
	public BigDecimal getBase(int codEvento) {
		BigDecimal retorno = BigDecimal.ZERO;
		if(baseCtrls.containsKey(codEvento)) {	
			retorno = baseCtrls.get(codEvento).getVlr();
			baseCtrls.get(codEvento).lock();
		} else { 
			
			BaseCtrl base = new BaseCtrl(codEvento);
			baseCtrls.put(codEvento, base);
			base.lock();
		}
		
		return retorno;
	}

	public void setCurLog(PayrollLogItem entry) {
		curLog = entry;		
	}

	public PayrollLogItem getCurLog() {
		return curLog;		
	}
	
	public void addLogVar(PayrollLogItem.LogVarInfo var) {
		curLog.addVariable(var);
	}

	public void addLogMethod(PayrollLogItem.LogMethodInfo method) {
		curLog.addMethod(method);
	}
	
	/**
	 * Returns the base codes for the current tipFol. When either the list or the PayrollCalcBase
	 * map is missing from the shared cache, both are loaded from queBases.sql and cached under
	 * keys suffixed with tipFol, so each payroll type is loaded once per cache lifetime.
	 */
	@SuppressWarnings("unchecked")
	public List<Integer> getLisBases() throws Exception{
	
		lis_bases = (List<Integer>) GlobalInMemoryEntityCache.getSingleton().get("ContextoFolha", "lis_bases" + tipFol,
				List.class);
	    bases = (ConcurrentHashMap<Integer, PayrollCalcBase>) GlobalInMemoryEntityCache.getSingleton()
		        .get("ContextoFolha", "bases" + tipFol, ConcurrentHashMap.class);
		    
		if ((lis_bases == null) || (bases == null)) {
			System.out.println("[" + Thread.currentThread().getName()
					+ "] Fiquei responsável por carregar o lisbases!!!");

			// A separate short-lived session is opened for the load and closed in the finally
			// block, apart from the context's own session.
			JapeSession.SessionHandle hnd = null;
			NativeSql sql = null;

			try {
				long start = System.currentTimeMillis();
				hnd = JapeSession.open();
				sql = BibliotecaFolha.buildSQL("sql/queBases.sql");
				// The list depends on tipFol, so the cache keys include it.
				sql.setNamedParameter("TIPFOLHA", tipFol);
				ResultSet rset = null;
				try {
					rset = sql.executeQuery();
					int aux = 0;
					ArrayList<Integer> lisbases = new ArrayList<Integer>(80);
					bases = new ConcurrentHashMap<Integer, PayrollCalcBase>();

					while (rset.next()) {
						aux = rset.getInt("CODEVENTO");
						lisbases.add(aux);
					    PayrollCalcBase bas = new PayrollCalcBase(aux);
					    bas.setAcumulador(rset.getString("ACUMULADOR"));
					    bas.setBaseLiquido(rset.getString("BASELIQUIDO"));
						bas.setProtegido(rset.getString("PROTEGIDO"));
						bas.setDescrevento(rset.getString("DESCREVENTO"));
						bas.setUsadoESocial(rset.getString("USADOESOCIAL"));
						// When a code repeats, putIfAbsent keeps the definition from the first
						// row, while lisbases lists the code each time.
						bases.putIfAbsent(aux, bas);
					}		

					// The instance placed in the shared cache and returned to callers is this
					// synchronized wrapper.
					lis_bases = Collections.synchronizedList(lisbases);

			        GlobalInMemoryEntityCache.getSingleton().put("ContextoFolha", lis_bases, "lis_bases" + tipFol);
			        GlobalInMemoryEntityCache.getSingleton().put("ContextoFolha", bases, "bases" + tipFol);				   

				    System.out
						.println("Lista de Bases carregadas em: " + (System.currentTimeMillis() - start) + "ms");

				} finally {
					try {
						rset.close();
					} catch (Exception e) {
						System.out.println("Falha ao fechar ResultSet rset em getLisBases: " + e.getMessage());
					}
				}
			} finally {
				if (sql != null) {
					NativeSql.releaseResources(sql);
					sql = null;
				}
				JapeSession.close(hnd);
			}
		}

		return lis_bases;
	}

	/**
	 * Loads for the company set by setCodEmpFolha.
	 */
	public void prepLisEveAcum() throws Exception {
		prepLisEveAcum(codEmpFolha);
	}
	
	/**
	 * Fills evtsInfo from TFPEVE and lisEveAcum from queSomaAllEves.sql, or takes both from the
	 * shared cache when both are there. The cache keys carry no company code; codEmp appears only
	 * in the log line. It uses the context's jdbc field directly, so setJdbc or getJdbc must come
	 * first.
	 */
	@SuppressWarnings("unchecked")
	public void prepLisEveAcum(int codEmp) throws Exception {

		lisEveAcum = (ConcurrentHashMap<Integer, List<Integer>>) GlobalInMemoryEntityCache.getSingleton()
				.get("ContextoFolha", "lisEveAcum", ConcurrentHashMap.class);
		evtsInfo = (ConcurrentHashMap<Integer, EvtInfo>) GlobalInMemoryEntityCache.getSingleton().get("ContextoFolha",
				"evtsInfo", ConcurrentHashMap.class);

		if (lisEveAcum == null || evtsInfo == null) {

			lisEveAcum = new ConcurrentHashMap<Integer, List<Integer>>(250);
			evtsInfo = new ConcurrentHashMap<Integer, EvtInfo>(300);

			System.out.println("[" + Thread.currentThread().getName()
					+ "] Fiquei responsável por carregar as listas de acumuladores da empresa " + codEmp + "!!!");
			NativeSql sql = null;
			ResultSet rset = null;

			try {
				long start = System.currentTimeMillis();
				
				sql = new NativeSql(jdbc);
				sql.appendSql(
						"SELECT CODEVENTO,ACUMULADOR,FOLHA,FERIAS,RESCISAO,DECTERC,SEMANAL,ADIANTAMENTO, COMPLEMENTAR, PLR, COMPLEMENTORESC, INTERMITENTE, PENSAO FROM TFPEVE");
				sql.setReuseStatements(true);
				ResultSet rs = sql.executeQuery();

				EvtInfo aux = null;
				while (rs.next()) {
					// Each flag is true only for S. For ACUMULADOR through COMPLEMENTORESC, equals
					// is called on the column value, so a null there throws; INTERMITENTE and
					// PENSAO treat null as false.
					aux = new EvtInfo(rs.getString("ACUMULADOR").equals("S"), rs.getString("FOLHA").equals("S"),
							rs.getString("FERIAS").equals("S"), rs.getString("RESCISAO").equals("S"),
							rs.getString("DECTERC").equals("S"), rs.getString("SEMANAL").equals("S"),
							rs.getString("ADIANTAMENTO").equals("S"), rs.getString("COMPLEMENTAR").equals("S"),
							rs.getString("PLR").equals("S"), rs.getString("COMPLEMENTORESC").equals("S"),
							"S".equals(rs.getString("INTERMITENTE")), "S".equals(rs.getString("PENSAO")));
					evtsInfo.put(rs.getInt("CODEVENTO"), aux);
				}

				// evtsInfo is cached before the accumulator list is built. If the step below
				// fails, evtsInfo stays cached while lisEveAcum does not, so the next call reloads
				// both.
				GlobalInMemoryEntityCache.getSingleton().put("ContextoFolha", evtsInfo, "evtsInfo");

				aux = null;

				rs.close();
				rs = null;

				NativeSql.releaseResources(sql);
				sql = null;

				sql = BibliotecaFolha.buildSQL("sql/queSomaAllEves.sql");

				int coda;
				int codb;
				try {
					rset = sql.executeQuery();
					while (rset.next()) {
						coda = rset.getInt("CODA");
						codb = rset.getInt("CODB");
						// Each CODA collects every CODB in query order, and repeated pairs are
						// kept.
						if (!lisEveAcum.containsKey(coda))
							lisEveAcum.put(coda, new ArrayList<Integer>(20));
						lisEveAcum.get(coda).add(codb);
					}

					GlobalInMemoryEntityCache.getSingleton().put("ContextoFolha", lisEveAcum, "lisEveAcum");

					System.out.println(
							"Lista de Acumuladores carregadas em: " + (System.currentTimeMillis() - start) + "ms");

				} finally {
					try {
						rset.close();
						rset = null;
					} catch (Exception e) {
						System.out.println("Falha ao fechar ResultSet rset em queSomaAllEves: " + e.getMessage());
					}
				}
			} finally {
				if (sql != null) {
					NativeSql.releaseResources(sql);
					sql = null;
				}
			}

		}
	}

	/**
	 * Empties the ContextoFolha cache region, so the next getLisBases, prepLisEveAcum and
	 * getLisEvtsIncorpora calls reload from the database.
	 */
	public static void clearCachedValues() {
		GlobalInMemoryEntityCache.getSingleton().clear("ContextoFolha");
	}

	public EvtInfo getEvtInfo(int codEvento) {
		return evtsInfo.get(codEvento);
	}

	/**
	 * Uses the same mapping of payroll codes to flags as EvtInfo.isRegraDeCalculo, and unknown
	 * codes give false. evtsInfo must hold codEvento, and tipFolha must be non-null.
	 */
	public boolean EvtIsOfPayrollType(int codEvento, String tipFolha) {

	    EvtInfo evtInfo = evtsInfo.get(codEvento);
	    
	    if (tipFolha.equals("N") && evtInfo.isFolha()) {
	      return true;
	    }
	    if (tipFolha.equals("F") && evtInfo.isFerias()) {
	      return true;
	    }
	    if (tipFolha.equals("R") && evtInfo.isRescisao()) {
	      return true;
	    }
	    if (tipFolha.equals("D") && evtInfo.isDecTerc()) {
	      return true;
	    }
	    if (tipFolha.equals("S") && evtInfo.isSemanal()) {
	      return true;
	    }
	    if (tipFolha.equals("A") && evtInfo.isAdiantamento()) {
	      return true;
	    }
	    if (tipFolha.equals("O") && evtInfo.isComplementar()) {
	      return true;
	    }
	    if (tipFolha.equals("U") && evtInfo.isPlr()) {
	      return true;
	    }
	    if (tipFolha.equals("C") && evtInfo.isRescComp()) {
	      return true;
	    }
	    if (tipFolha.equals("I") && evtInfo.isIntermitente()) {
	      return true;
	    }
	    if (tipFolha.equals("P") && evtInfo.isPensao()) {
	      return true;
	    }

	    return false;
	}

	/**
	 * Returns null for an event that accumulates into no base.
	 */
	public List<Integer> getLisAcum(Integer codEvento) {
		return lisEveAcum.get(codEvento);
	}

	/**
	 * Sizes the array by the highest event code so codes index it directly. With a maximum of 450
	 * the array has 451 slots, and code 450 is valid. When the array is already in the shared
	 * cache, it is returned from there.
	 */
	public int[] getLisEvtsIncorpora() throws Exception {

		lis_evts_incorpora = GlobalInMemoryEntityCache.getSingleton().get("ContextoFolha",
				"lis_evts_incorpora", int[].class);

		if (lis_evts_incorpora != null) {
			return lis_evts_incorpora;
		}

		System.out.println("[" + Thread.currentThread().getName()
				+ "] Fiquei responsável por carregar a lista de eventos de incorporação da empresa " + codEmpFolha
				+ "!!!");
		NativeSql sql = null;

		try {
			long start = System.currentTimeMillis();

			ResultSet rset = null;

			try {
				sql = new NativeSql(jdbc);
				sql.appendSql("SELECT MAX(CODEVENTO) FROM TFPEVE");
				rset = sql.executeQuery();

				rset.next();
				int num_evts = rset.getInt(1);

				lis_evts_incorpora = new int[(num_evts+1)];

				rset.close();
				
				sql.resetSqlBuf();
				sql.appendSql("SELECT CODEVENTO FROM TFPEVE WHERE INCSOBREMEDIAS = 'C' ");			
				sql.setNamedParameter("CODEMP", getCodEmpFolha());
				rset = sql.executeQuery();

				while (rset.next()) {
					lis_evts_incorpora[rset.getInt("CODEVENTO")] = 1;
				}

				GlobalInMemoryEntityCache.getSingleton().put("ContextoFolha", lis_evts_incorpora,
						"lis_evts_incorpora");

				System.out.println("Eventos de Incorporação carregados em: " + (System.currentTimeMillis() - start)
						+ "ms");
			} finally {
				try {
					rset.close();
				} catch (Exception e) {
					System.out.println("Falha ao fechar ResultSet rset em GetlisEvtsIncorpora: " + e.getMessage());
				}
			}
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return lis_evts_incorpora;
	}

	/**
	 * Runs the three absence queries with the context's jdbc, wraps each result keyed by CODAFAST,
	 * closes the result sets and registers the providers with the formula interpreter.
	 * formulaInterpreter must already exist, through getFormulaInterpreterFolha, because it is
	 * used directly.
	 */
	public void preparaAfasts() throws Exception {
		System.out.println(
				"[" + Thread.currentThread().getName() + "] Fiquei responsável por carregar os afastamentos!!!");
		ResultSet rsetAfaC = null;
		ResultSet rsetAfaR = null;
		ResultSet rsetAfaF = null;

		try {
			long start = System.currentTimeMillis();
			quelTFPafaC = null;
			quelTFPafaC = new NativeSql(jdbc, BibliotecaFolha.class, "sql/quelTFPafaC.sql");
			quelTFPafaC.setReuseStatements(true);

			rsetAfaC = quelTFPafaC.executeQuery();
			quelTFPAfaC = RowSetTypeProvider.build(rsetAfaC, new String[] { "CODAFAST" });

			quelTFPafaR = null;
			quelTFPafaR = new NativeSql(jdbc, BibliotecaFolha.class, "sql/quelTFPafaR.sql");
			quelTFPafaR.setReuseStatements(true);
			rsetAfaR = quelTFPafaR.executeQuery();
			quelTFPAfaR = RowSetTypeProvider.build(rsetAfaR, new String[] { "CODAFAST" });

			quelTFPafaF = null;
			quelTFPafaF = new NativeSql(jdbc, BibliotecaFolha.class, "sql/quelTFPafaF.sql");
			quelTFPafaF.setReuseStatements(true);
			rsetAfaF = quelTFPafaF.executeQuery();
			quelTFPAfaF = RowSetTypeProvider.build(rsetAfaF, new String[] { "CODAFAST" });

			System.out.println("Afastamentos Carregados em: " + (System.currentTimeMillis() - start) + "ms");
		} finally {
			if (rsetAfaC != null) {
				try {
					rsetAfaC.close();
				} catch (Exception e) {
					System.out.println("Falha ao fechar ResultSet rsetAfaC: " + e.getMessage());
				}
				rsetAfaC = null;
			}
			if (rsetAfaR != null) {
				try {
					rsetAfaR.close();
				} catch (Exception e) {
					System.out.println("Falha ao fechar ResultSet rsetAfaR: " + e.getMessage());
				}
				rsetAfaR = null;
			}
			if (rsetAfaF != null) {
				try {
					rsetAfaF.close();
				} catch (Exception e) {
					System.out.println("Falha ao fechar ResultSet rsetAfaF: " + e.getMessage());
				}
				rsetAfaF = null;
			}
		}

		// Formulas look these providers up by exactly the names given here.
		formulaInterpreter.addDataProvider("quelTFPAfaC", quelTFPAfaC, false);
		formulaInterpreter.addDataProvider("quelTFPafaR", quelTFPAfaR, false);
		formulaInterpreter.addDataProvider("quelTFPafaF", quelTFPAfaF, false);

	}

	public RowSetTypeProvider getQuelTFPAfaC() {
		return quelTFPAfaC;
	}

	public RowSetTypeProvider getQuelTFPAfaF() {
		return quelTFPAfaF;
	}

	public RowSetTypeProvider getQuelTFPAfaR() {
		return quelTFPAfaR;
	}

	public BigDecimal getAfast13CodEmp() {
		return afast13CodEmp;
	}

	public BigDecimal getAfast13CodFunc() {
		return afast13CodFunc;
	}

	public BigDecimal getAfastCodEmp() {
		return afastCodEmp;
	}

	public BigDecimal getAfastCodFunc() {
		return afastCodFunc;
	}

	public BigDecimal getCodCidFolha() {
		return codCidFolha;
	}

	public int getCodEmpFolha() {
		return codEmpFolha;
	}

	public BigDecimal getCodFunc() {
		return codFunc;
	}

	public int getDiasUteisCodEmp() {
		return diasUteisCodEmp;
	}

	public Timestamp getDiasUteisDatRef() {
		return diasUteisDatRef;
	}

	public int getDiasUteisQtd() {
		return diasUteisQtd;
	}

	public boolean getfbeFolhaComplementar() {
		return fbeFolhaComplementar;
	}

	/**
	 * Creates the interpreter on the first call. Later calls to any of the three overloads return
	 * that instance and ignore their arguments.
	 */
	public FormulaInterpreterFolha getFormulaInterpreterFolha() {
		if (formulaInterpreter == null) {
			formulaInterpreter = new FormulaInterpreterFolha();
		}
		return formulaInterpreter;
	}

	/**
	 * trace takes effect only when no interpreter exists yet.
	 */
	public FormulaInterpreterFolha getFormulaInterpreterFolha(boolean trace) {
		if (formulaInterpreter == null) {
			formulaInterpreter = new FormulaInterpreterFolha(trace);
		}
		return formulaInterpreter;
	}
	
	public FormulaInterpreterFolha getFormulaInterpreterFolha(boolean trace, boolean isBenef) {
		if (formulaInterpreter == null) {
			formulaInterpreter = new FormulaInterpreterFolha(trace, isBenef);
		}
		return formulaInterpreter;
	}

	public Timestamp getGloDataRef() {
		return gloDataRef;
	}
	public int getGloMesesPerdeFerias() {
		return gloMesesPerdeFerias;
	}
	public int getIntDivisaoFederal() {
		return intDivisaoFederal;
	}

	/**
	 * Opens the session on demand with timeout disabled; destroyContext closes it.
	 */
	public JapeSession.SessionHandle getSession() {
		if (hnd == null) {
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);
		}
		return hnd;
	}

	/**
	 * Falls back to the facade's wrapper when setJdbc was not called.
	 */
	public JdbcWrapper getJdbc() {
		if (jdbc == null) {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		}
		return jdbc;
	}

	public HashMap<Integer, List<Jornada>> getJornadasPorCarga() {
		if(jornadasPorCarga == null) {
			jornadasPorCarga = new HashMap<Integer, List<Jornada>>();
		}
		return jornadasPorCarga;
	}
	
	public Map<String, Object> getLisAfast() {
		if (lisAfast == null) {
			lisAfast = new HashMap<String, Object>();
		}
		return lisAfast;
	}

	public Map<String, Object> getLisAfast13() {
		if (lisAfast13 == null) {
			lisAfast13 = new HashMap<String, Object>();
		}
		return lisAfast13;
	}

	/**
	 * Returns an empty string rather than null, and stores it.
	 */
	public String getLisEventoProducao() {
		if (lisEventoProducao == null) {
			lisEventoProducao = "";
		}
		return lisEventoProducao;
	}

	public HashMap<Integer, List<Integer>> getLisEventosAcumular() {
		if (lisEventosAcumular == null) {
			lisEventosAcumular = new HashMap<Integer, List<Integer>>();
		}
		return lisEventosAcumular;
	}

	public HashMap<String, String> getLisEventosSomaEve() {
		if (lisEventosSomaEve == null) {
			lisEventosSomaEve = new HashMap<String, String>();
		}
		return lisEventosSomaEve;
	}

	public HashMap<String, Object> getLisMemVars() {

		if (lisMemVars == null) {
			lisMemVars = new HashMap<String, Object>();
		}

		return lisMemVars;
	}

	public HashMap<Integer, Integer> getMemPerda13o() {

		if (memPerda13o == null) {
			memPerda13o = new HashMap<Integer, Integer>();
		}

		return memPerda13o;
	}

	public QueDiaDSRnaSemana getQueDiaDSRnaSemana() throws Exception {

		if (queDiaDSRnaSemana == null) {
			queDiaDSRnaSemana = new QueDiaDSRnaSemana();
		}
		return queDiaDSRnaSemana;
	}

	public QuePeriodoApuraPonto getQuePeriodoApuraPonto() throws Exception {

		if (quePeriodoApuraPonto == null) {
			quePeriodoApuraPonto = new QuePeriodoApuraPonto();
		}
		return quePeriodoApuraPonto;
	}

	/**
	 * Keeps one NativeSql per context and loads queSomaMov.sql into it again on each later call,
	 * reusing the object and its jdbc. destroyContext releases it.
	 */
	public NativeSql getQueSomaMov() throws Exception {

		if (queSomaMov == null) {
			queSomaMov = new NativeSql(getJdbc(), BibliotecaFolha.class, "queSomaMov.sql");
		} else {
			queSomaMov.loadSql(BibliotecaFolha.class, "queSomaMov.sql");
		}

		return queSomaMov;
	}

	public NativeSql getQueSomaMovPorSeq() throws Exception {

		if (queSomaMovPorSeq == null) {
			queSomaMovPorSeq = new NativeSql(getJdbc(), BibliotecaFolha.class, "queSomaMovPorSeq.sql");
		} else {
			queSomaMovPorSeq.loadSql(BibliotecaFolha.class, "queSomaMovPorSeq.sql");
		}

		return queSomaMovPorSeq;
	}

	public QueTFPFAI getQueTFPFAI() {

		if (queTFPFAI == null) {
			queTFPFAI = new QueTFPFAI();
		}
		return queTFPFAI;
	}

	public QueTFPPRE getQueTFPPRE() {

		if (queTFPPRE == null) {
			queTFPPRE = new QueTFPPRE();
		}
		return queTFPPRE;
	}

	public boolean isBooFolgaDom() {
		return booFolgaDom;
	}

	public boolean isBooFolgaLida() {
		return booFolgaLida;
	}

	public boolean isBooFolgaQua() {
		return booFolgaQua;
	}

	public boolean isBooFolgaQui() {
		return booFolgaQui;
	}

	public boolean isBooFolgaSab() {
		return booFolgaSab;
	}

	public boolean isBooFolgaSeg() {
		return booFolgaSeg;
	}

	public boolean isBooFolgaSex() {
		return booFolgaSex;
	}

	public boolean isBooFolgaTer() {
		return booFolgaTer;
	}

	/**
	 * Binds this context to the current thread. Call it before any code that uses
	 * ContextoFolha.get.
	 */
	public void makeCurrent() {
		context.set(this);
	}

	/**
	 * Returns clones of the stored rows, or an empty list for an unknown employee, so callers can
	 * change the result without touching the stored data.
	 */
	public ArrayList<LinhaTFPNEWMED> getMedias(BigDecimal codFunc) {
		ArrayList<LinhaTFPNEWMED> original = medias.get(codFunc);
		int size = original != null ? original.size() : 0;
		ArrayList<LinhaTFPNEWMED> clone = new ArrayList<LinhaTFPNEWMED>(size);
		
		if (original != null) {
			for (LinhaTFPNEWMED media : original) {
				clone.add(media.clone());
			}
		}
			
		return clone;
	}
	
	/**
	 * Stores the given list itself, so later changes the caller makes to it show up here.
	 */
	public void setMedias(ArrayList<LinhaTFPNEWMED> medias, BigDecimal codFunc) {
		this.medias.put(codFunc, medias);
	}
	
	/**
	 * Merges rows keyed by event code and tipoMedia: a new row removes the first stored row with
	 * the same pair and is appended at the end. Example: stored (10,A),(20,B) plus new (10,A)
	 * gives (20,B),(10,A).
	 */
	public void addToMedias(ArrayList<LinhaTFPNEWMED> newMedias, BigDecimal codFunc) {
		ArrayList<LinhaTFPNEWMED> original = medias.get(codFunc);
		
		if (original == null){
			original = new ArrayList<LinhaTFPNEWMED>();
			medias.put(codFunc, original);
		}
		
		for (int i = 0; i < newMedias.size(); i++) {
			LinhaTFPNEWMED newMed = newMedias.get(i);
			if (original.size() != 0) {
				
				for (int j = 0; j < original.size(); j++) {
					LinhaTFPNEWMED med = original.get(j);
					
					if (med.getCodEvento().compareTo(newMed.getCodEvento()) == 0 && med.getTipoMedia().equals(newMed.getTipoMedia())){
						original.remove(j);
						break;
					}
				}
				
				original.add(newMed);
				
			} else {
				original.add(newMed);
			}
		}
	}
	
	public void setAfast13CodEmp(BigDecimal afast13CodEmp) {
		this.afast13CodEmp = afast13CodEmp;
	}

	public void setAfast13CodFunc(BigDecimal afast13CodFunc) {
		this.afast13CodFunc = afast13CodFunc;
	}

	public void setAfastCodEmp(BigDecimal afastCodEmp) {
		this.afastCodEmp = afastCodEmp;
	}

	public void setAfastCodFunc(BigDecimal afastCodFunc) {
		this.afastCodFunc = afastCodFunc;
	}

	public void setVinculo(BigDecimal vinculo) {
		this.vinculo = vinculo;
	}

	public void setBooFolgaDom(boolean booFolgaDom) {
		this.booFolgaDom = booFolgaDom;
	}

	public void setBooFolgaLida(boolean booFolgaLida) {
		this.booFolgaLida = booFolgaLida;
	}

	public void setBooFolgaQua(boolean booFolgaQua) {
		this.booFolgaQua = booFolgaQua;
	}

	public void setBooFolgaQui(boolean booFolgaQui) {
		this.booFolgaQui = booFolgaQui;
	}

	public void setBooFolgaSab(boolean booFolgaSab) {
		this.booFolgaSab = booFolgaSab;
	}

	public void setBooFolgaSeg(boolean booFolgaSeg) {
		this.booFolgaSeg = booFolgaSeg;
	}

	public void setBooFolgaSex(boolean booFolgaSex) {
		this.booFolgaSex = booFolgaSex;
	}

	public void setBooFolgaTer(boolean booFolgaTer) {
		this.booFolgaTer = booFolgaTer;
	}

	public void setCodCidFolha(BigDecimal codCidFolha) {
		this.codCidFolha = codCidFolha;
	}

	/**
	 * Set this before prepLisEveAcum() and getFeriasHelper, which read it.
	 */
	public void setCodEmpFolha(int codEmpFolha) throws Exception {
		this.codEmpFolha = codEmpFolha;
	}

	/**
	 * destroyContext closes the connection given here.
	 */
	public void setConn(Connection conn) {
		this.conn = conn;
	}

	public void setDiasUteisCodEmp(int diasUteisCodEmp) {
		this.diasUteisCodEmp = diasUteisCodEmp;
	}

	public void setDiasUteisDatRef(Timestamp diasUteisDatRef) {
		this.diasUteisDatRef = diasUteisDatRef;
	}

	public void setDiasUteisQtd(int diasUteisQtd) {
		this.diasUteisQtd = diasUteisQtd;
	}

	public void setfbeFolhacomplementar(boolean val) {
		this.fbeFolhaComplementar = val;
	}

	public void setGloDataRef(Timestamp gloDataRef) {
		this.gloDataRef = gloDataRef;
	}

	public void setGloMesesPerdeFerias(int gloMesesPerdeFerias) {
		this.gloMesesPerdeFerias = gloMesesPerdeFerias;
	}

	public void setIntDivisaoFederal(int intDivisaoFederal) {
		this.intDivisaoFederal = intDivisaoFederal;
	}

	/**
	 * A session set here is closed by destroyContext, just like one opened by getSession.
	 */
	public void setSession(JapeSession.SessionHandle hnd) {
		this.hnd = hnd;
	}

	public void setJdbc(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	public void setJornadasPorCarga(HashMap<Integer, List<Jornada>> jornadasPorCarga) {
		this.jornadasPorCarga = jornadasPorCarga;
	}
	
	public void setLisAfast(Map<String, Object> lisAfast) {
		this.lisAfast = lisAfast;
	}

	public void setLisAfast13(Map<String, Object> lisAfast13) {
		this.lisAfast13 = lisAfast13;
	}

	public void setLisEventoProducao(String lisEventoProducao) {
		this.lisEventoProducao = lisEventoProducao;
	}

	public void setLisEventosSomaEve(HashMap<String, String> lisEventosSomaEve) {
		this.lisEventosSomaEve = lisEventosSomaEve;
	}

	public void setMemPerda13o(HashMap<Integer, Integer> memPerda13o) {
		this.memPerda13o = memPerda13o;
	}

	public void setQueDiaDSRnaSemana(QueDiaDSRnaSemana queDiaDSRnaSemana) {
		this.queDiaDSRnaSemana = queDiaDSRnaSemana;
	}

	public void setQuePeriodoApuraPonto(QuePeriodoApuraPonto quePeriodoApuraPonto) {
		this.quePeriodoApuraPonto = quePeriodoApuraPonto;
	}

	public void setQueTFPFAI(QueTFPFAI queTFPFAI) {
		this.queTFPFAI = queTFPFAI;
	}

	public void setQueTFPPRE(QueTFPPRE queTFPPRE) {
		this.queTFPPRE = queTFPPRE;
	}

	public void setRecalc(boolean recalc) {
		this.recalc = recalc;
	}

	public boolean getRecalc() {
		return this.recalc;
	}

	public boolean isBeneficios() {
		return this.isBeneficios;
	}
	
	public void setIsBeneficios(boolean isBeneficios) {
		this.isBeneficios = isBeneficios;
	}

	/**
	 * Built with the company code in effect at the first call; a later setCodEmpFolha does not
	 * rebuild it.
	 */
	public FeriasHelper getFeriasHelper() throws Exception {
		if (feriasHelper == null) {
			feriasHelper = new FeriasHelper(BigDecimal.valueOf(codEmpFolha));
		}

		return feriasHelper;
	}

	/**
	 * Created on demand; destroyContext clears and drops the list.
	 */
	public ArrayList<PayrollItem> getPayrollItens(){
		
		if(payrollItens == null)
			payrollItens = new ArrayList<PayrollItem>();
		
		return payrollItens;
	}
	
	public void addPayrollItem(PayrollItem item){
		
		if(payrollItens == null)
			payrollItens = new ArrayList<PayrollItem>();
		
		payrollItens.add(item);
	}
	
	/**
	 * bases must have been loaded by getLisBases for the current tipFol, and a null description
	 * comes back as an empty string. The four getters below follow the same rule.
	 */
	public String getNomeBase(int codbase) {
		String retorno = bases.get(codbase).getDescrevento();
		
		return retorno == null ? "" : retorno;
	}
	
	public String getProtegidoBase(int codBase) {
		String retorno = bases.get(codBase).getProtegido();
		
		return retorno == null ? "" : retorno;
	}

	public String getBaseLiqBase(int codbase) {
		String retorno = bases.get(codbase).getBaseLiquido();
		
		return retorno == null ? "" : retorno;
	}
	
	public String getUsadoESocialBase(int codbase) {
		String retorno = bases.get(codbase).getUsadoESocial();
		
		return retorno == null ? "" : retorno;
	}

	public String getAcuBase(int codbase) {
		String retorno = bases.get(codbase).getAcumulador();
		
		return retorno == null ? "" : retorno;
	}
	
	public HashMap<Timestamp, Boolean> getLisPeriodo(){
		
		if(lisPeriodo == null)
			lisPeriodo = new HashMap<Timestamp, Boolean>();
		
		return lisPeriodo;
	}
	
	public String getTipFol() {
		return tipFol;
	}

	/**
	 * Changing tipFol after getLisBases leaves the old type's lis_bases and bases in place until
	 * getLisBases runs again.
	 */
	public void setTipFol(String tipFol) {
		this.tipFol = tipFol;
	}

	public String getTipFolReal() {
		return tipFolReal;
	}

	public void setTipFolReal(String tipFol) {
		this.tipFolReal = tipFol;
	}
	
	public String getSuspAvosFer() {
		return suspAvosFer;
	}

	public void setSuspAvosFer(String suspAvosFer) {
		this.suspAvosFer = suspAvosFer;
	}

	public String getSuspAvos13() {
		return suspAvos13;
	}

	public void setSuspAvos13(String suspAvos13) {
		this.suspAvos13 = suspAvos13;
	}
	
	/**
	 * Also resets the lisFB cache through iniLisFB, so each employee starts with an empty one.
	 * When no ferias helper exists yet, one is created and given this employee code.
	 */
	public void setCodFunc(BigDecimal codFunc) throws Exception {
		this.codFunc = codFunc;
		if(feriasHelper == null)
			getFeriasHelper().setCodFunc(codFunc);
		iniLisFB();
	}
	public String getCalcFerPerAqui() {
		return calcFerPerAqui;
	}
	
	public void setCalcFerPerAqui(String calcFerPerAqui) {
		this.calcFerPerAqui = calcFerPerAqui;
	}
	
	/**
	 * Payroll-type flags for one event, built from one TFPEVE row in prepLisEveAcum.
	 */
	public class EvtInfo {

		boolean acumulador;
		boolean folha;
		boolean ferias;
		boolean rescisao;
		boolean decterc;
		boolean semanal;
		boolean adiantamento;
		boolean complementar;
		boolean plr;
		boolean rescComp;
		boolean intermitente;
		boolean pensao;

		public EvtInfo(boolean acumulador, boolean folha, boolean ferias, boolean rescisao, boolean decterc,
				boolean semanal, boolean adiantamento, boolean complementar, boolean plr,
				boolean rescComp, boolean intermitente, boolean pensao) {
			super();
			this.acumulador = acumulador;
			this.folha = folha;
			this.ferias = ferias;
			this.rescisao = rescisao;
			this.decterc = decterc;
			this.semanal = semanal;
			this.adiantamento = adiantamento;
			this.complementar = complementar;
			this.plr = plr;
			this.rescComp = rescComp;
			this.intermitente = intermitente;
			this.pensao = pensao;
		}

		public boolean isAcumulador() {
			return acumulador;
		}

		public boolean isFolha() {
			return folha;
		}

		public boolean isFerias() {
			return ferias;
		}

		public boolean isRescisao() {
			return rescisao;
		}

		public boolean isDecTerc() {
			return decterc;
		}

		public boolean isSemanal() {
			return semanal;
		}

		public boolean isAdiantamento() {
			return adiantamento;
		}

		public boolean isComplementar() {
			return complementar;
		}

		public boolean isPlr() {
			return plr;
		}

		public boolean isRescComp() {
			return rescComp;
		}

	    public boolean isIntermitente() {
	      return intermitente;
	    }
	    
	    public boolean isPensao() {
		      return pensao;
		    }


		/**
		 * Each code is checked against the parameter. Unknown codes return false.
		 */
		public boolean isRegraDeCalculo(String tipFol) {
			// Example: N reads folha, and X matches no branch and gives false, which is why
			// acumulaBase maps X to N before calling.
			boolean ehRegra = false;

			if("N".equals(tipFol)){
				ehRegra = folha;
			}else if("F".equals(tipFol)){
				ehRegra = ferias;
			}else if("R".equals(tipFol)){
				ehRegra = rescisao;
			}else if("D".equals(tipFol)){
				ehRegra = decterc;
			}else if("S".equals(tipFol)){
				ehRegra = semanal;
			}else if("A".equals(tipFol)){
				ehRegra = adiantamento;
			}else if("O".equals(tipFol)){
				ehRegra = complementar;
			}else if("U".equals(tipFol)){
				ehRegra = plr;
			}else if("C".equals(tipFol)){
				ehRegra = rescComp;
			} else if ("I".equals(tipFol)) {
			      ehRegra = intermitente;
			} else if ("P".equals(tipFol)) {
				 ehRegra = pensao;
			}

			return ehRegra;
		}
	}
	
	 /**
	  * Built once with tipFolReal and gloDataRef as they are at the first call, so both must be
	  * set beforehand. destroyContext destroys it.
	  */
	 public MediasCalculator getMediasCalculator() throws Exception {
		    if (mcalc == null) {
		      mcalc = new MediasCalculator(tipFolReal, gloDataRef);
		    }
	
		    return mcalc;
		  }
	 
	/**
	 * Running total of one base for the current calculation. Once getBase locks it, it stays
	 * locked, since nothing in this class unlocks it.
	 */
	public class BaseCtrl {
		private final int codEvento;
		private boolean locked = false;
		private BigDecimal vlr;
		
		public BaseCtrl(int codEvento) {
			this.codEvento = codEvento;
			vlr = BigDecimal.ZERO;
		}

		public void addVlr(BigDecimal vlr) {
			this.vlr = this.vlr.add(vlr);
		}

		public void subVlr(BigDecimal vlr) {
			this.vlr = this.vlr.subtract(vlr);
		}
		
		public void lock() {
			this.locked = true;
		}
		
		
		public BigDecimal getVlr() {
			return vlr;
		}

		public int getCodEvento() {
			return codEvento;
		}

		public boolean isLocked() {
			return locked;
		}

	}

	public Timestamp getDtAdm() {		return dtAdm;	}
	public Timestamp getDtDem() {		return dtDem;	}
	public BigDecimal getVinculo() {		return vinculo;	}
	public void setDtAdm(Timestamp dtAdm) {		this.dtAdm = dtAdm;	}
	public void setDtDem(Timestamp dtDem) {		this.dtDem = dtDem;	}

	public int getCurrentCodBen() {
		return currentCodBen;
	}

	public void setCurrentCodBen(int currentCodBen) {
		this.currentCodBen = currentCodBen;
	}

	public int getCurrentCodCbe() {
		return currentCodCbe;
	}

	public void setCurrentCodCbe(int currentCodCbe) {
		this.currentCodCbe = currentCodCbe;
	}

	public BigDecimal getMinutosTrabRef() {
		return minutosTrabRef;
	}

	public void setMinutosTrabRef(BigDecimal minutosTrabRef) {
		this.minutosTrabRef = minutosTrabRef;
	}

	/**
	 * Employee-level flag, separate from EvtInfo.isIntermitente, which is per event.
	 */
	public boolean isIntermitente() {
		return intermitente;
	}

	public void setIntermitente(boolean ehIntermitente) {
		this.intermitente = ehIntermitente;
	}

	public BigDecimal getHorasTrabRef() {
		return horasTrabRef;
	}

	public void setHorasTrabRef(BigDecimal horasTrabRef) {
		this.horasTrabRef = horasTrabRef;
	}

	public BigDecimal getDiasTrabRef() {
		return diasTrabRef;
	}

	public void setDiasTrabRef(BigDecimal diasTrabRef) {
		this.diasTrabRef = diasTrabRef;
	}

	public boolean isUsaDiaCargaHr() {
		return usaDiaCargaHr;
	}

	public void setUsaDiaCargaHr(boolean usaDiaCargaHr) {
		this.usaDiaCargaHr = usaDiaCargaHr;
	}

	public Timestamp getDtSaidaFerias() {		return dtSaidaFerias;	}

	public void setDtSaidaFerias(Timestamp dtSaidaFerias) {		this.dtSaidaFerias = dtSaidaFerias;	}

	public boolean isCalcComplementar() {
		return isCalcComplementar;
	}

	public void setCalcComplementar(boolean isCalcComplementar) {
		this.isCalcComplementar = isCalcComplementar;
	}

	public BigDecimal getPercCnv() {
		return percCnv;
	}
	
	public void setPercCnv(BigDecimal percCnv) {
		this.percCnv = percCnv;	
	}
	
	public String getTipoArrd() {
		return tipoArrd;
	}
	
	public void setTipoArrd(String tipoArrd) {
		this.tipoArrd = tipoArrd;
	}

	public int getFatorArrd() {
		return fatorArrd;
	}

	public void setFatorArrd(int fatorArrd) {
		this.fatorArrd = fatorArrd;
	}
	
	/**
	 * Clears lisMemVars as destroyContext does but leaves the rest of the context usable.
	 * getLisMemVars creates a new map on the next use.
	 */
	public void clearMemVars() {
		if (lisMemVars != null) {
			lisMemVars.clear();
			lisMemVars = null;
		}
	}

	/**
	 * Only unbinds the thread. Unlike destroyContext, it leaves the connection, session and caches
	 * open for whoever still holds a reference.
	 */
	public void release() {
		context.remove();
		
	}

}
