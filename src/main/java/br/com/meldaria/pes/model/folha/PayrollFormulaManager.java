/*
 * Loads payroll formulas from database tables into three concurrent maps when the singleton is
 * built, and serves them to the formula engine through getFormula. The constructor runs four
 * queries in order: events with their formulas, standalone formulas, benefits, and guide fields.
 * Each row is normalised by treatFormula or treatForEve and stored as a FormulaFolha under a
 * prefixed key. getFormula picks a map, or a dated historical lookup in getOldFormula, from the
 * current ContextoFolha. replaceFormula updates entries in place, and tryCompile compiles
 * user-entered text, writing any errors into a JSON result.
 */
package br.com.meldaria.pes.model.folha;

import br.com.meldaria.f1.core.IFormulaProvider;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.FormulaInterpreterFolha.FormulaFolha;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;
import com.meldaria.util.StringUtils;
import com.meldaria.util.regex.Regex;
import com.meldaria.util.regex.RegexMatcher;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PayrollFormulaManager implements IFormulaProvider {
	
	private static final boolean traceEnabled = true;
	
	private static final boolean benchmarkEnabled = true;

	private static PayrollFormulaManager instance = null;

	// Singleton
	public static PayrollFormulaManager getInstance() {
		if (instance == null) {
			 synchronized ( PayrollFormulaManager.class ) {
				if (instance == null) {
					instance = new PayrollFormulaManager();
				}
			}
		}
		return instance;
	}

	
	
	/**
	 * Builds and loads a new instance unconditionally and swaps it in; code already holding the
	 * previous instance keeps using its maps.
	 */
	public static PayrollFormulaManager refreshInstance() {
		synchronized (PayrollFormulaManager.class) {
			instance = new PayrollFormulaManager();
		}
		return instance;
	}
	

	/**
	 * Keyed by event code, "I_" plus event code for index formulas, and "F_" plus form code, as
	 * filled by createFormulaFromEve and createFormulaFromFor.
	 */
	private final ConcurrentHashMap<String, IFormulaProvider.Formula> formulasMap;

	/**
	 * Keyed by "B_" and "BI_" plus benefit code; only consulted when the context reports benefit
	 * processing.
	 */
	private final ConcurrentHashMap<String, IFormulaProvider.Formula> beneficiosMap;

	/**
	 * Keyed by the "G_" strings built in getKeyForGuia; getFormula checks this prefix before any
	 * other rule.
	 */
	private final ConcurrentHashMap<String, IFormulaProvider.Formula> guiasMap;
	
	private static Regex regexMultRefere;
	
	/**
	 * Turns a comma-separated list of event codes into a sum of event references, e.g. "3, 10"
	 * becomes "&E3+&E10". Each entry is trimmed and parsed; any non-numeric entry, including an
	 * empty one from "3,,4", aborts with PES_E00068.
	 */
	private String resolveReflexivos(String eventos) {
		// Vai montar string de reflexivos

		StringBuffer buf = new StringBuffer();
		String[] eve = eventos.split(",");
		for (String e : eve) {

			try {
				int i = Integer.valueOf(e.trim());
				if (buf.length() > 0) {
					buf.append("+");
				}
				buf.append("&E" + i);
			} catch (Exception ex) {
				throw SKError.registry(TSLevel.ERROR, "PES_E00068", new IllegalStateException("Reflexivos '" + eventos + "' contém argumentos que nãoo são números."));
			}
		}
		return buf.toString();
	}

	private PayrollFormulaManager() {
		// Field initializers run before this body, so hasInitialize ends up true after
		// construction despite its declared default.
		this.hasInitialize = true;		
		this.formulasMap = new ConcurrentHashMap<>(1000);
		this.beneficiosMap = new ConcurrentHashMap<>(100);
		this.guiasMap = new ConcurrentHashMap<>(4000);
		this.fi = new FormulaInterpreterFolha(true);
		
		NativeSql sql = null;
		ResultSet rs = null;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		long start = System.currentTimeMillis();
		int qtdForms = 0;
		this.benchmark("Carregamento de fórmulas iniciado!");
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// The folha session is opened on the wrapper before NativeSql uses it; the finally
			// block closes it through jdbc.closeSession.
			JdbcWrapperFolha.openSession(jdbc);
			sql = new NativeSql(jdbc);
			sql.setReuseStatements( true );
			sql.appendSql("SELECT EVE.CODEVENTO, EVE.CODFORM , EVE.VLREVENTO , EVE.UNIDADE, EVE.REFLEXIVOS, F.FORMULA, F.INDICE, F.DTALTER"
					+ " FROM TFPEVE EVE LEFT JOIN TFPNEWFORM F ON(F.PSEUDOCODFORM = EVE.CODFORM)"
					+ " ORDER BY EVE.CODEVENTO ASC");
			rs = sql.executeQuery();
			// Per-row failures here, such as a non-numeric event code reaching ehValor, are traced
			// and skipped so one bad event does not stop the load; the later loops have no such
			// guard and abort the whole load with PES_E00069.
			while (rs.next()) {
				try {
					String codEvento = rs.getString("CODEVENTO");
					int codForm = rs.getInt("CODFORM");
					double vlrEvento = rs.getDouble("VLREVENTO");
					String formula = null;
					if (rs.getBytes("FORMULA") != null){
						formula = FolhaEncrypter.decrypt(rs.getBytes("FORMULA"));
					}
					String indice = null;
					if (rs.getBytes("INDICE") != null){
						indice = FolhaEncrypter.decrypt(rs.getBytes("INDICE"));
					}
					String reflexivos = rs.getString("REFLEXIVOS");
					Timestamp dtAlter = rs.getTimestamp("DTALTER");
					String unidade = rs.getString("UNIDADE");
					createFormulaFromEve(codEvento, codForm, vlrEvento, unidade, formula, indice, reflexivos, dtAlter);
				} catch (Exception e) {
					this.trace("Falha ao compilar fórmula: " + rs.getString("CODFORM") + " | " + e.getMessage());
				}
				// Counts every event row, including ones that failed to compile, so the benchmark
				// total is rows read rather than formulas stored.
				qtdForms++;
			}		
			rs.close();
			rs = null;
			sql.resetSqlBuf();
			// Loads every formula with text under its own "F_" key, independent of whether an
			// event references it.
			sql.appendSql("SELECT PSEUDOCODFORM, FORMULA, DTALTER FROM TFPNEWFORM WHERE FORMULA IS NOT NULL");
			rs = sql.executeQuery();
			while ( rs.next() ) {
				int pseudocodform = rs.getInt("PSEUDOCODFORM");
				String formula = null;
				if (rs.getBytes("FORMULA") != null){
					formula = FolhaEncrypter.decrypt(rs.getBytes("FORMULA"));
				}
				Timestamp dtAlter = rs.getTimestamp("DTALTER");
				createFormulaFromFor(pseudocodform, formula, dtAlter);
				qtdForms++;
			}
			rs.close();
			rs = null;
			sql.resetSqlBuf();
			sql.appendSql("SELECT CODBEN, FORMULA, FORMULAIND FROM TFPBEN");
			rs = sql.executeQuery();
			while ( rs.next() ) {
				String codBen = rs.getString("CODBEN");
				String formula = rs.getString("FORMULA");
				String formulaInd = rs.getString("FORMULAIND");
				createFormulaFromBen(codBen, formula, formulaInd);
			}
			rs.close(); rs = null;
			sql.resetSqlBuf();
			sql.appendSql("SELECT CODIGO, SEQUENCIA, TIPREG, MODULO, CAMPO FROM TSIFTD");
			rs = sql.executeQuery();
			while (rs.next()) {
				String codigo = rs.getString("CODIGO");
				String sequencia = rs.getString("SEQUENCIA");
				String tipreg = rs.getString("TIPREG");
				String modulo = rs.getString("MODULO");
				String campo = rs.getString("CAMPO");
				// Trata as fórmulas das guias.
				if ( campo != null ) {
					campo = campo
						.replace("FALSE", "'N'")
						.replace("TRUE", "'S'")
						.replace("false", "'N'")
						.replace("true", "'S'")
						.replace("False", "'N'")
						.replace("True", "'S'");
				}
				createFormulaFromFtd(codigo, sequencia, tipreg, modulo, campo);
			}
		} catch (Exception e) {
			throw SKError.registry(TSLevel.ERROR, "PES_E00069", new IllegalStateException(e));
		} finally {
			try {
				if ( rs != null ) {
					rs.close();
					rs = null;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			NativeSql.releaseResources( sql );
			sql = null;
			rs = null;
			JapeSession.close( hnd );
			jdbc.closeSession();
		}
		
		this.benchmark("Carregamento de fórmulas terminado. " + qtdForms + " carregadas em : " + (System.currentTimeMillis() - start) + "ms");
	}

	/**
	 * Chooses between three forms. With no form code and ehValor false, a non-zero value yields a
	 * constant formula (150.0 gives "150.0", marked non-volatile), and zero yields "VLRMOV(code)".
	 * Otherwise the text goes through treatForEve, with null becoming "0.0", and a non-empty index
	 * text adds an "I_" entry.
	 */
	private void createFormulaFromEve(String codEvento, int codForm, double vlrevento, String unidade, String formula, String codformind, String reflexivos, Timestamp dtAlter) throws Exception {

		Formula f = null;
		// Short-circuit order matters: ehValor runs a query, so it is only reached for events
		// without a form code.
		if (codForm <= 0 && !this.ehValor(codEvento)) {
			if ((vlrevento != 0.0) ) {
				f = new FormulaFolha(String.valueOf(codEvento), String.valueOf(vlrevento), false, dtAlter);
				formulasMap.put(f.getId(), f);
			} else {
				f = new FormulaFolha(String.valueOf(codEvento), "VLRMOV(" + codEvento + ")", true, dtAlter);
				formulasMap.put(f.getId(), f);
			}
			
		} else {
			String strFormula = StringUtils.getEmptyAsNull(formula);
			String strIndFormula = StringUtils.getEmptyAsNull(codformind);
			strFormula = this.treatForEve(strFormula, reflexivos);
			f = new FormulaFolha(String.valueOf(codEvento), strFormula, true, dtAlter);
			formulasMap.put(f.getId(), f);
			if (strIndFormula != null) {
				f = new FormulaFolha("I_" + String.valueOf(codEvento), strIndFormula, true, dtAlter);
				formulasMap.put(f.getId(), f);
			}
		}

	}
	
	/**
	 * Runs one COUNT query per call, reusing the thread's ContextoFolha or creating and making one
	 * current. The code must be numeric for the BigDecimal parameter, otherwise
	 * NumberFormatException propagates to the caller.
	 */
	private boolean ehValor(String codEvento) throws Exception {
		ContextoFolha ctx = null;
		NativeSql sql = null;
		ResultSet rs = null;
		boolean res = false;
		try {
			try {
				ctx = ContextoFolha.get();
			} catch (Exception e) {
				ctx = new ContextoFolha();
				ctx.makeCurrent();
			}
			sql = new NativeSql(ctx.getJdbc());
			sql.appendSql("SELECT COUNT(1) FROM TFPEVE WHERE CODEVENTO = :CODEVENTO AND CODFORM = 0 AND INDICE > 0 AND VLREVENTO > 0 AND ACUMULADOR = 'N'");
			sql.setNamedParameter("CODEVENTO", new BigDecimal(codEvento));
			rs = sql.executeQuery();
			if (rs.next() && rs.getInt(1) > 0) {
				res = true;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
			sql = null;
			// The catch also absorbs the case where the query never ran and rs is still null, so
			// cleanup cannot mask the original exception.
			try {
				rs.close();
				rs = null;
			} catch (Exception e2) {
				rs = null;
			}
		}

		return res;
	}

	/**
	 * Returns null for null or empty input. Otherwise it rewrites fixed text patterns:
	 * single-quoted 'MM' becomes double-quoted, IN ('A', 'D') uses double quotes, and the
	 * month-end expression becomes dataAddDay(FSOMAMES(&REFERE, 1), -1).
	 */
	private String treatFormula(String formula) {
		String strFormula = null;
		
		if (formula != null && formula.length() > 0) {
			strFormula = formula;
			strFormula = strFormula.replace("'MM'", "\"MM\"");
			strFormula = strFormula.replace("IN ('A', 'D')", "IN (\"A\", \"D\")");
			strFormula = strFormula.replace("(FSOMAMES(&REFERE, 1) - 1) * 1.0", "dataAddDay(FSOMAMES(&REFERE, 1), -1)");
			StringBuffer buf = new StringBuffer(strFormula);
			strFormula = buf.toString();
		}
		return strFormula;
	}

	/**
	 * Missing text becomes "0.0". The &REFLEXIVOS check is case-insensitive but the replacement is
	 * exact-case, so only the upper-case token is substituted, by resolveReflexivos or by "0" when
	 * the list is empty.
	 */
	private String treatForEve(String formula, String reflexivos) {
		String strFormula = formula;
		if (strFormula == null) {
			strFormula = "0.0";
		} else {
			if (strFormula.toUpperCase().contains("&REFLEXIVOS")) {
				String listaReflexivos = StringUtils.getEmptyAsNull(reflexivos);
				if (listaReflexivos != null) {
					strFormula = strFormula.replace("&REFLEXIVOS", resolveReflexivos(listaReflexivos));
				} else {
					strFormula = strFormula.replace("&REFLEXIVOS", "0");
				}
			}
			strFormula = this.treatFormula(strFormula);

			StringBuffer buf = new StringBuffer(strFormula);
			
			// The pattern is compiled on every call into a local, so concurrent callers do not
			// share it. The loop resets the matcher after each
			// replacement because the buffer shrinks, which would invalidate the matcher's
			// positions. Example: "REFERE * 1.0 + 2" becomes "REFERE + 2".
			Regex regexLocal = Regex.compile("\\bREFERE\\s*\\*\\s*1.0\\b", 34);
			RegexMatcher mRefere = regexLocal.matcher(buf);
			while (mRefere.find()) {
				buf.replace(mRefere.start(), mRefere.end(), "REFERE");
				mRefere.reset();
				
			}
			strFormula = buf.toString();
			regexMultRefere = null;
		}
		return strFormula;
	}

	/**
	 * A null text stays null after treatFormula and is still stored under "F_" plus the code.
	 */
	private void createFormulaFromFor(int codForm, String formula, Timestamp dtAlter) throws Exception {
		Formula f = null;
		String codFormula = String.valueOf(codForm);
		String strFormula = this.treatFormula(formula);
		f = new FormulaFolha("F_" + codFormula, strFormula, true, dtAlter);
		formulasMap.put(f.getId(), f);

	}

	/**
	 * Both entries are always stored, even when a text is null, and stamped with the load time
	 * because the benefit table supplies no change date.
	 */
	private void createFormulaFromBen(String codBen, String formula, String formulaInd) throws Exception {
		formula = this.treatFormula(formula);
		Formula f = new FormulaFolha("B_" + codBen, formula, true, new Timestamp(System.currentTimeMillis()));
		beneficiosMap.put(f.getId(), f);
		formulaInd = this.treatFormula(formulaInd);
		f = new FormulaFolha("BI_" + codBen, formulaInd, true, new Timestamp(System.currentTimeMillis()));
		beneficiosMap.put(f.getId(), f);
	}

	private void createFormulaFromFtd(String codigo, String sequencia, String tipreg, String modulo, String campo) throws Exception {
		// A missing field becomes the empty string literal '' so the guide entry still evaluates.
		if (campo == null) {
			campo = "''";
		}
		campo = this.treatFormula(campo);
		Formula f = new FormulaFolha(getKeyForGuia(codigo, sequencia, tipreg, modulo), campo, true, new Timestamp(System.currentTimeMillis()));
		guiasMap.put(f.getId(), f);
	}

	/**
	 * All four parts are required. Note the key puts tipreg before sequencia, e.g. ("10", "2",
	 * "R", "M") gives "G_10_R_2_M".
	 */
	public static String getKeyForGuia(String codigo, String sequencia, String tipreg, String modulo) {
		if (codigo == null || codigo.isEmpty())
			throw SKError.registry(TSLevel.ERROR, "PES_E00848", new IllegalArgumentException("Código não pode ser vazio"));
		if (sequencia == null || sequencia.isEmpty())
			throw SKError.registry(TSLevel.ERROR, "PES_E00849", new IllegalArgumentException("Sequencia não pode ser vazia"));
		if (tipreg == null || tipreg.isEmpty())
			throw SKError.registry(TSLevel.ERROR, "PES_E00850", new IllegalArgumentException("Tipo de Registro não pode ser vazio"));
		if (modulo == null || modulo.isEmpty())
			throw SKError.registry(TSLevel.ERROR, "PES_E00851", new IllegalArgumentException("Modulo não pode ser vazio"));
		return "G_" + codigo + "_" + tipreg + "_" + sequencia + "_" + modulo;
	}

	/**
	 * "F_" ids look up queForHist by the stripped code and date. Any exception there is only
	 * traced, and the result is whatever f holds, usually null. Other ids use queEveForHist and
	 * rebuild like createFormulaFromEve, without the ehValor check; errors there are rethrown as
	 * PES_E00070. With no historical row, the current map entry is returned.
	 */
	public Formula getOldFormula(String formulaId, Timestamp oldFormulaTime) {
		Formula f = null;
		if (formulaId.startsWith("F_")) {
			NativeSql sql = null;
			ResultSet rs = null;
			try {
				sql = BibliotecaFolha.buildSQL("sql/queForHist.sql");
				sql.setNamedParameter("CODFORM", formulaId.substring(2));
				sql.setNamedParameter("DTALTER", oldFormulaTime);
				rs = sql.executeQuery();
				if (rs.next()) {
					String formula = null;
					if (rs.getBytes("FORMULA") != null){
						formula = FolhaEncrypter.decrypt(rs.getBytes("FORMULA"));
					}
					f = new FormulaFolha("F_" + rs.getString("CODFORM"), this.treatFormula(formula), true, rs.getTimestamp("DTALTER"));
					rs.close();
				} else {
					rs.close();
					f = formulasMap.get(formulaId);
				}
			} catch (Exception e) {
				this.trace("Falha ao recuperar fórmula passada: " + formulaId);
			} finally {
				NativeSql.releaseResources(sql);
				sql = null;
				rs = null;
			}
		} else {
			NativeSql sql = null;
			ResultSet rs = null;
			try {
				sql = BibliotecaFolha.buildSQL("sql/queEveForHist.sql");
				// Removes the comment marker for the active database so the dialect-specific SQL
				// section in the script is enabled.
				if (ContextoFolha.get().getJdbc().isOracle()) {
					sql.removeSQLComment("ORACLE");
				} else {
					sql.removeSQLComment("SQLSERVER");
				}
				sql.setNamedParameter("CODFORM", formulaId.startsWith("I_") ? formulaId.substring(2) : formulaId);
				sql.setNamedParameter("DTALTER", oldFormulaTime);

				rs = sql.executeQuery();
				if (rs.next()) {
					if (formulaId.startsWith("I_")) {
						// Historical index text is used as stored, without treatFormula.
						f = new FormulaFolha(formulaId, StringUtils.getEmptyAsNull(rs.getString("CODFORMIND")), true, rs.getTimestamp("DTALTER"));
						rs.close();
					} else if (rs.getInt("CODFORM") > 0) {
						String formula = null;
						if (rs.getBytes("FORMULA") != null){
							formula = FolhaEncrypter.decrypt(rs.getBytes("FORMULA"));
						}
						f = new FormulaFolha(formulaId, this.treatForEve(formula, rs.getString("REFLEXIVOS")), true, rs.getTimestamp("DTALTER"));
						rs.close();
					} else {
						if (rs.getDouble("VLREVENTO") != 0.0) {
							f = new FormulaFolha(formulaId, String.valueOf(rs.getDouble("VLREVENTO")), false, rs.getTimestamp("DTALTER"));
							rs.close();
						} else {
							f = new FormulaFolha(formulaId, "VLRMOV(" + formulaId + ")", true, rs.getTimestamp("DTALTER"));
							rs.close();
						}
					}
				} else {
					f = formulasMap.get(formulaId);
				}
			} catch (Exception e) {
				throw SKError.registry(TSLevel.ERROR, "PES_E00070", new IllegalStateException(e));
			} finally {
				rs = null;
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return f;
	}
	
	private final FormulaInterpreterFolha fi;
	
	public void testFormula(Formula formula) throws Exception {
		this.fi.compileScript(formula);
	}

	/**
	 * Rebuilds the event and "F_" entries for every active event that uses the given form code,
	 * using the supplied texts in place of the stored ones. The key must parse as an integer for
	 * createFormulaFromFor. Puts are grouped under the instance lock; failures are traced and
	 * rethrown.
	 */
	public void replaceFormula(String key, String formula, String forIndice) throws Exception {
		ContextoFolha ctx = new ContextoFolha();
		try {
			NativeSql sql = new NativeSql(ctx.getJdbc());
			sql.appendSql("SELECT EVE.CODEVENTO, EVE.CODFORM , EVE.VLREVENTO , EVE.UNIDADE, EVE.REFLEXIVOS, F.FORMULA, F.CODFORMIND, F.DTALTER");
			sql.appendSql(" FROM TFPEVE EVE LEFT JOIN TFPFOR F ON(F.CODFORM = EVE.CODFORM)");
			sql.appendSql(" WHERE EVE.ATIVO = 'S' AND F.CODFORM = :CODFORM");
			sql.setNamedParameter("CODFORM", key);
			ResultSet rs = sql.executeQuery();
			while (rs.next()) {
				synchronized (this) {
					this.createFormulaFromEve(rs.getString("CODEVENTO"), rs.getInt("CODFORM"), rs.getDouble("VLREVENTO"), rs.getString("UNIDADE"), formula, forIndice, rs.getString("REFLEXIVOS"), rs.getTimestamp("DTALTER"));
				}
				synchronized (this) {
					this.createFormulaFromFor(Integer.valueOf(key), formula, rs.getTimestamp("DTALTER"));
				}
			}
			rs.close();
			rs = null;
			NativeSql.releaseResources(sql);
			sql = null;
		} catch (Exception e) {
			this.trace("Failed to replace formula: " + e.getMessage());
			throw e;
		}
	}
	
	/**
	 * Resolution order: "G_" ids always go to guiasMap; with no current context, to formulasMap;
	 * in benefit mode, to beneficiosMap; with formula history on, to getOldFormula at the
	 * context's calculation date; otherwise to formulasMap. ContextoFolha.get failures are treated
	 * as having no context.
	 */
	public Formula getFormula(String formulaId) {
		ContextoFolha ctx = null;
		try {
			ctx = ContextoFolha.get();
		} catch (Exception e) {
		}
		if (  formulaId != null && formulaId.startsWith("G_") ) {
			return guiasMap.get(formulaId);
		} else {
			if (ctx == null) {
				return formulasMap.get(formulaId);
			} else {
				if (ctx.isBeneficios()) {
					return beneficiosMap.get(formulaId);
				} else {
					if (ctx.utilizandoHistoricoFormulas()) {
						return getOldFormula(formulaId, ctx.getDtCalcForHist());
					} else {
						return formulasMap.get(formulaId);
					}
				}
			}
		}
	}

	/**
	 * Both flags are constant true, so trace and benchmark always print to standard output.
	 */
	public void trace(String trace) {
		if ( traceEnabled ) {
			System.out.println("[PayrollFormulaManager] " + trace);
		}
	}

	public void benchmark(String benchmark) {
		if ( benchmarkEnabled ) {
			System.out.println("[PayrollFormulaManager] " + benchmark);
		}
	}

	/**
	 * Returns a snapshot copy, unlike getFormulasMap, which exposes the live map to callers.
	 */
	public List<IFormulaProvider.Formula> getFormulas() {
		return new ArrayList<>(formulasMap.values());
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Blocks copying of the singleton by always throwing a registered PES_E00071 error.
		throw SKError.registry(TSLevel.ERROR, "PES_E00071", new CloneNotSupportedException());
	}

	public Map<String, IFormulaProvider.Formula> getFormulasMap() {
		return formulasMap;
	}
	
	/**
	 * Empties the maps of the current instance without clearing the reference, so getInstance
	 * afterwards returns an emptied manager rather than reloading; refreshInstance is needed to
	 * reload.
	 */
	public static void releaseResources() {
		if ( instance != null ) {
			instance.guiasMap.clear();
			instance.formulasMap.clear();
			instance.beneficiosMap.clear();
			instance.fi.release();
		}
		
	}
	
	
	/**
	 * A missing FORMULA key throws IllegalArgumentException, while a JSON null or whitespace-only
	 * value is skipped. HTML-escaped angle brackets and non-breaking spaces are converted before
	 * compiling. Compile failures do not throw; their cleaned message is stored under
	 * FormulaValor, and likewise FormulaIndice for the optional INDICE.
	 */
	public void tryCompile( JsonObject resultado, JsonObject formula ) {
		if ( formula.get("FORMULA") != null ) {
			if ( !formula.get("FORMULA").isJsonNull() ) {
				String fValor = formula
						.get("FORMULA")
						.getAsString();
				// Tratamento dos replaces.
				fValor = fValor
						.replaceAll("&gt;", ">")
			    		.replaceAll("&GT;", ">")
			    		.replaceAll("&lt;", "<")
			    		.replaceAll("&LT;", "<")
			    		.replace('\u00A0', ' ');
				if ( !fValor.replace("\n", "").trim().equals("") ) {
					TestFormula formulaValor = new TestFormula(fValor);
					try {
						testFormula(formulaValor);
					} catch (Exception e) {
						e.printStackTrace();
						resultado.addProperty("FormulaValor", trataSaidaFormula(e.getMessage()));
					}
				}
			}
		} else {
			throw new IllegalArgumentException("Fórmula está Vazia!");
		}
		
		if ( formula.get("INDICE") != null ) {
			if ( !formula.get("INDICE").isJsonNull() ) {
				String iValor = formula
						.get("INDICE")
						.getAsString();
				
				iValor = iValor
						.replaceAll("&gt;", ">")
			    		.replaceAll("&GT;", ">")
			    		.replaceAll("&lt;", "<")
			    		.replaceAll("&LT;", "<")
			    		.replace('\u00A0', ' ');
				if ( !iValor.replace("\n", "").trim().equals("") ) {
					TestFormula formulaIndice = new TestFormula(iValor);
					try {
						testFormula(formulaIndice);
					} catch (Exception e) {
						e.printStackTrace();
						resultado.addProperty("FormulaIndice", trataSaidaFormula(e.getMessage()));
					}
				}
			}
		}
		
	}
	
	/**
	 * Rewrites a compiler message for display: removes the test script name, translates key words
	 * to Portuguese, drops the first colon, strips ".groovy:line:" prefixes and "N error"
	 * trailers, and cuts everything from ". at" onward.
	 */
	private String trataSaidaFormula(String errorMessage) {
		String fixed = errorMessage;
		fixed = fixed.replace("testeformula@0", ""); 
		fixed = fixed.replace("startup failed", "(Erro de Inicialização)");
		fixed = fixed.replaceFirst(":", "");
		fixed = fixed.replaceAll("(:(\r*)\n([A-z0-9])*.groovy:(\\s*)[0-9]*:(\\s*))", "\n");
		fixed = fixed.replace("expecting", "expectativa");
		fixed = fixed.replace("found", "encontrado");
		fixed = fixed.replaceAll("\\s@\\s((([A-z0-9]*\\s*)*),|.)*", "");
		fixed = fixed.replaceAll("(((\r*)(\n*))*([0-9]\\serror))", "");
		fixed = fixed.replaceAll("\\. at.*", "");
		return fixed;
	}
	
	/**
	 * Minimal formula wrapper used only by tryCompile, with fixed id "0", non-volatile, and no
	 * change date.
	 */
	private static class TestFormula implements IFormulaProvider.Formula{

		private String text;
	
		public TestFormula(String text) {
			this.text = text;
		}
	
		@Override
		public String getId() {
			return "0";
		}
	
		public String getSourceText() {
			return this.text;
		}
	
		public boolean isVolatile() {
			return false;
		}

		public Timestamp getDtAlter() {
			return null;
		}
		
	}
	
	public boolean hasInitialize = false;
}
