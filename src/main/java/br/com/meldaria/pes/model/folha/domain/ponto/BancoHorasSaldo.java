/*
 * Maps rows of table TFPBHS, one per company code, employee code, reference timestamp and
 * AUTORIZADO flag, to objects holding hour-bank figures in paired hour and minute columns, plus
 * period start and end timestamps. Static methods run named-parameter NativeSql queries for
 * lookups: a summed balance, the first reference, the start-of-bank balance and the adjustment
 * period bounds, the last two read from closing dates in TFPAFDT. Instance methods save or delete
 * the row keyed by the object's own four key fields, and they check those fields first. Every
 * query releases its statement, and result set where there is one, in a finally block.
 */
package br.com.meldaria.pes.model.folha.domain.ponto;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BancoHorasSaldo {

	/**
	 * REFERENCIA, CODEMP, CODFUNC and AUTORIZADO together are the key: validatePK requires all
	 * four, and every by-key query filters on all four.
	 */
	private Timestamp REFERENCIA;
	private BigDecimal CODEMP;
	private BigDecimal CODFUNC;
	private String AUTORIZADO;
	/**
	 * The HOR/MIN pairs are kept in step only by their setters: setting one side recomputes the
	 * other through toMinutos or toHoras, while the constructors and findByPK store both as given.
	 */
	private BigDecimal SALDOINICMESHOR;
	private BigDecimal SALDOINICMESMIN;
	private BigDecimal CREDITOSHOR;
	private BigDecimal CREDITOSMIN;
	private BigDecimal DEBITOSHOR;
	private BigDecimal DEBITOSMIN;
	private BigDecimal PAGAMENTOHOR;
	private BigDecimal PAGAMENTOMIN;
	private BigDecimal FALTASHOR;
	private BigDecimal FALTASMIN;
	/**
	 * These four minute-only columns have no hour twin, so their setters convert nothing.
	 */
	private BigDecimal ACRESCIMOMIN;
	private BigDecimal BAIXAACRESCMIN;
	private BigDecimal SALDOINIACRESCMIN;
	private BigDecimal COMPACRESCIMOMIN;
	/**
	 * The period bounds may be null; PegaSaldoBancoHoras reads the latest DTPERIODOFIM and
	 * PegaPeriodoAcerto returns both.
	 */
	private Timestamp  DTPERIODOINI;
	private Timestamp  DTPERIODOFIM;

	public BancoHorasSaldo() {
	}

	/**
	 * Stores every argument unchanged, nulls included, and derives no hour value from a minute
	 * value or the reverse; findByPK and findByCriteria build objects through here.
	 */
	public BancoHorasSaldo(BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp REFERENCIA,
			String AUTORIZADO, BigDecimal SALDOINICMESHOR, BigDecimal SALDOINICMESMIN, BigDecimal CREDITOSHOR,
			BigDecimal CREDITOSMIN, BigDecimal DEBITOSHOR, BigDecimal DEBITOSMIN, BigDecimal PAGAMENTOHOR,
			BigDecimal PAGAMENTOMIN, BigDecimal FALTASHOR, BigDecimal FALTASMIN,  
			BigDecimal ACRESCIMOMIN, BigDecimal BAIXAACRESCMIN, BigDecimal SALDOINIACRESCMIN,
			BigDecimal COMPACRESCIMOMIN, Timestamp DTPERIODOINI, Timestamp DTPERIODOFIM) {
		super();
		this.REFERENCIA = REFERENCIA;
		this.CODEMP = CODEMP;
		this.CODFUNC = CODFUNC;
		this.AUTORIZADO = AUTORIZADO;
		this.SALDOINICMESHOR = SALDOINICMESHOR;
		this.SALDOINICMESMIN = SALDOINICMESMIN;
		this.CREDITOSHOR = CREDITOSHOR;
		this.CREDITOSMIN = CREDITOSMIN;
		this.DEBITOSHOR = DEBITOSHOR;
		this.DEBITOSMIN = DEBITOSMIN;
		this.PAGAMENTOHOR = PAGAMENTOHOR;
		this.PAGAMENTOMIN = PAGAMENTOMIN;
		this.FALTASHOR = FALTASHOR;
		this.FALTASMIN = FALTASMIN;
		this.ACRESCIMOMIN = ACRESCIMOMIN;
		this.BAIXAACRESCMIN = BAIXAACRESCMIN;
		this.SALDOINIACRESCMIN = SALDOINIACRESCMIN;
		this.COMPACRESCIMOMIN = COMPACRESCIMOMIN;
		this.DTPERIODOINI = DTPERIODOINI;
		this.DTPERIODOFIM = DTPERIODOFIM;
	}

	/**
	 * Starts a blank row for a key: AUTORIZADO is "N", the flag every static lookup filters on,
	 * all figures are zero so later arithmetic and setters get no nulls, and both period dates are
	 * null.
	 */
	public BancoHorasSaldo(BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp REFERENCIA) {
		super();
		this.REFERENCIA = REFERENCIA;
		this.CODEMP = CODEMP;
		this.CODFUNC = CODFUNC;
		this.AUTORIZADO = "N";
		this.SALDOINICMESHOR = BigDecimal.ZERO;
		this.SALDOINICMESMIN = BigDecimal.ZERO;
		this.CREDITOSHOR = BigDecimal.ZERO;
		this.CREDITOSMIN = BigDecimal.ZERO;
		this.DEBITOSHOR = BigDecimal.ZERO;
		this.DEBITOSMIN = BigDecimal.ZERO;
		this.PAGAMENTOHOR = BigDecimal.ZERO;
		this.PAGAMENTOMIN = BigDecimal.ZERO;
		this.FALTASHOR = BigDecimal.ZERO;
		this.FALTASMIN = BigDecimal.ZERO;
		this.ACRESCIMOMIN = BigDecimal.ZERO;
		this.BAIXAACRESCMIN = BigDecimal.ZERO;
		this.SALDOINIACRESCMIN = BigDecimal.ZERO;
		this.COMPACRESCIMOMIN = BigDecimal.ZERO;
		this.DTPERIODOINI = null;
		this.DTPERIODOFIM = null;
	}
	
	/**
	 * Adds up the minute columns of the rows flagged "N" at the latest reference strictly before
	 * datRef, for example 120 + 60 credits + 30 comp - 45 debits - 15 payment + 10 faltas = 160,
	 * and returns SALDO and the latest DTPERIODOFIM as JSON.
	 */
	public static JsonObject PegaSaldoBancoHoras(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef) throws Exception {
		JsonObject result = null;
		String query =
				"SELECT SUM(nullvalue(SALDOINICMESMIN, 0) + nullvalue(CREDITOSMIN, 0) + nullvalue(COMPACRESCIMOMIN, 0) - nullvalue(DEBITOSMIN, 0) - nullvalue(PAGAMENTOMIN, 0) + nullvalue(FALTASMIN, 0)) AS SALDO, MAX(DTPERIODOFIM) AS DTPERIODOFIM FROM TFPBHS WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND AUTORIZADO  = :AUTORIZADO AND REFERENCIA = (SELECT MAX(REFERENCIA) FROM TFPBHS WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA < :REFERENCIA)";
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			// nullvalue is a macro, so the SQL must be translated for the connection's dialect
			// before it runs; this is the only query in the class that uses one.
			MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			// The subquery picks the latest reference before datRef without filtering AUTORIZADO,
			// so when that reference has only rows with another flag, the outer filter matches
			// nothing.
			sql.setNamedParameter("REFERENCIA", datRef);
			sql.setNamedParameter("AUTORIZADO", "N");
			rs = sql.executeQuery();
			// An aggregate query with no GROUP BY yields one row even when nothing matches, so the
			// JSON is then built with null SALDO and DTPERIODOFIM rather than being null.
			if (rs.next()) {
				result = JsonUtils.buildJsonObjectFromResultSet(rs);
			}
		} finally {
			closeStatements(sql, rs);
		}
		
		return result;
	}
	
	/**
	 * Returns the earliest reference among the employee's rows flagged "N", or null when there are
	 * none, because MIN over no rows is null.
	 */
	public static Timestamp PegaPrimeiraReferenciaBancoHoras(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef) throws Exception {
		Timestamp result = null;
		String query =
		"SELECT MIN(REFERENCIA) AS REFERENCIA FROM TFPBHS WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND AUTORIZADO=:AUTORIZADO";
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("AUTORIZADO", "N");
			rs = sql.executeQuery();
			if (rs.next()) {
				result = rs.getTimestamp("REFERENCIA");
			}
		} finally {
			closeStatements(sql, rs);
		}
		
		return result;
	}
	
	/**
	 * Returns the stored initial-month minutes only when datRef is exactly the employee's first
	 * "N" reference; any later or earlier datRef, or no rows at all, gives zero.
	 */
	public static BigDecimal PegaSaldoInicialBancoHoras(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef) throws Exception {
		BigDecimal result = BigDecimal.ZERO;
		Timestamp pegaPrimeiraReferenciaBancoHoras = PegaPrimeiraReferenciaBancoHoras(jdbc, codEmp, codFunc, datRef);
		// Timestamp.compareTo also compares nanoseconds, so datRef must match the stored reference
		// to the fraction for the initial balance to be read.
		if (pegaPrimeiraReferenciaBancoHoras!=null && pegaPrimeiraReferenciaBancoHoras.compareTo(datRef)==0) {
			BancoHorasSaldo obj = findByPK(jdbc, codEmp, codFunc, datRef, "N");
			if (obj!=null) {
				// Can return null if the row exists but its SALDOINICMESMIN column is null,
				// because findByPK stores column values unchanged.
				result = obj.getSALDOINICMESMIN();
			}
		}
		return result;
	}

	/**
	 * Closes the result set before releasing the statement; a failure while closing is printed and
	 * swallowed so that the release still runs and no exception replaces one from the query.
	 */
	private static void closeStatements(NativeSql sql, ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
				rs = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}
	}
	
	/**
	 * Returns DATAINICIO and DATAFIM of the exact "N" row for the key as JSON, or null when that
	 * row does not exist.
	 */
	public static JsonObject PegaPeriodoAcerto(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef) throws Exception {
		JsonObject result = null;
		String query = "SELECT DTPERIODOINI AS DATAINICIO, DTPERIODOFIM AS DATAFIM FROM TFPBHS WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA AND AUTORIZADO=:AUTORIZADO";
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", datRef);
            sql.setNamedParameter("AUTORIZADO", "N");
			rs = sql.executeQuery();
			if (rs.next()) {
				result = JsonUtils.buildJsonObjectFromResultSet(rs);
			}
		} finally {
			closeStatements(sql, rs);
		}
		
		return result;
	}
	
	/**
	 * Finds the latest closing date in TFPAFDT at or before datIni; with closings T1 < T2 and T1 <
	 * datIni < T2 it returns T1, and with datIni equal to T2 it returns T2.
	 */
	public static Timestamp PegaInicioAcerto(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp datIni) throws Exception {
		Timestamp result = null;
		// The inner MAX picks a single date and the outer query matches it, so DISTINCT collapses
		// the repeated rows that share it; null when no closing qualifies.
		String query = "SELECT DISTINCT DTFECHAMENTO FROM TFPAFDT WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC\tAND DTFECHAMENTO IS NOT NULL AND DTFECHAMENTO=(SELECT MAX(DTFECHAMENTO) FROM TFPAFDT WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTFECHAMENTO IS NOT NULL AND DTFECHAMENTO <= :DATINI)";
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DATINI", datIni);
			rs = sql.executeQuery();
			if (rs.next()) {
				result = rs.getTimestamp("DTFECHAMENTO");
			}
		} finally {
			closeStatements(sql, rs);
		}
		
		return result;
	}
	
	/**
	 * Mirror of PegaInicioAcerto for the next closing: the earliest date strictly after datIni, so
	 * with datIni equal to T1 it returns T2, never T1; null when none follows.
	 */
	public static Timestamp PegaFimAcerto(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp datIni) throws Exception {
		Timestamp result = null;
		String query = "SELECT DISTINCT DTFECHAMENTO FROM TFPAFDT WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTFECHAMENTO IS NOT NULL AND DTFECHAMENTO=(SELECT MIN(DTFECHAMENTO) FROM TFPAFDT WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTFECHAMENTO IS NOT NULL AND DTFECHAMENTO > :DATINI)";
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DATINI", datIni);
			rs = sql.executeQuery();
			if (rs.next()) {
				result = rs.getTimestamp("DTFECHAMENTO");
			}
		} finally {
			closeStatements(sql, rs);
		}
		
		return result;
	}

	/**
	 * Reads the first matching row; the key fields in the result come from the arguments, not the
	 * row, and the other columns are stored as read, nulls included.
	 */
	public static BancoHorasSaldo findByPK(JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp REFERENCIA,
			String AUTORIZADO) throws Exception {
		BancoHorasSaldo obj = null;
		String query = "SELECT * FROM TFPBHS WHERE REFERENCIA=:REFERENCIA AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND AUTORIZADO=:AUTORIZADO";
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("REFERENCIA", REFERENCIA);
			sql.setNamedParameter("AUTORIZADO", AUTORIZADO);
			rs = sql.executeQuery();
			if (rs.next()) {
				BigDecimal codEmp = rs.getBigDecimal("CODEMP");
				// A row with a null CODEMP is treated as absent, so the method returns null for it
				// just as for no row.
				if (codEmp != null) {
					BigDecimal SALDOINICMESHOR = rs.getBigDecimal("SALDOINICMESHOR");
					BigDecimal SALDOINICMESMIN = rs.getBigDecimal("SALDOINICMESMIN");
					BigDecimal CREDITOSHOR = rs.getBigDecimal("CREDITOSHOR");
					BigDecimal CREDITOSMIN = rs.getBigDecimal("CREDITOSMIN");
					BigDecimal DEBITOSHOR = rs.getBigDecimal("DEBITOSHOR");
					BigDecimal DEBITOSMIN = rs.getBigDecimal("DEBITOSMIN");
					BigDecimal PAGAMENTOHOR = rs.getBigDecimal("PAGAMENTOHOR");
					BigDecimal PAGAMENTOMIN = rs.getBigDecimal("PAGAMENTOMIN");
					BigDecimal FALTASHOR = rs.getBigDecimal("FALTASHOR");
					BigDecimal FALTASMIN = rs.getBigDecimal("FALTASMIN");
					BigDecimal ACRESCIMOMIN = rs.getBigDecimal("ACRESCIMOMIN");
					BigDecimal BAIXAACRESCMIN = rs.getBigDecimal("BAIXAACRESCMIN");
					BigDecimal SALDOINIACRESCMIN = rs.getBigDecimal("SALDOINIACRESCMIN");
					BigDecimal COMPACRESCIMOMIN = rs.getBigDecimal("COMPACRESCIMOMIN");
					Timestamp DTPERIODOINI = rs.getTimestamp("DTPERIODOINI");
					Timestamp DTPERIODOFIM = rs.getTimestamp("DTPERIODOFIM");

					obj = new BancoHorasSaldo(CODEMP, CODFUNC, REFERENCIA, AUTORIZADO, SALDOINICMESHOR, SALDOINICMESMIN,
							CREDITOSHOR, CREDITOSMIN, DEBITOSHOR, DEBITOSMIN, PAGAMENTOHOR, PAGAMENTOMIN, FALTASHOR,
							FALTASMIN,
							ACRESCIMOMIN, BAIXAACRESCMIN, SALDOINIACRESCMIN, COMPACRESCIMOMIN, DTPERIODOINI,
							DTPERIODOFIM);
					
				}
			}
		} finally {
			closeStatements(sql, rs);
		}
		return obj;
	}

	/**
	 * True only when a row with the full key exists and its CODEMP is not null, the same presence
	 * test that findByPK uses.
	 */
	public static boolean existsPK(JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp REFERENCIA,
			String AUTORIZADO) throws Exception {
		String query = "SELECT CODEMP FROM TFPBHS WHERE REFERENCIA=:REFERENCIA AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND AUTORIZADO=:AUTORIZADO";
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("REFERENCIA", REFERENCIA);
			sql.setNamedParameter("AUTORIZADO", AUTORIZADO);
			rs = sql.executeQuery();
			if (rs.next()) {
				CODEMP = rs.getBigDecimal("CODEMP");
				return CODEMP != null;
			} else
				return false;
		} finally {
			closeStatements(sql, rs);
		}
	}

	/**
	 * Appends where as given after WHERE and binds every map entry as a named parameter; params
	 * must not be null, and an empty result gives an empty list, not null.
	 */
	public static List<BancoHorasSaldo> findByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params)
			throws Exception {
		String query = "SELECT * FROM TFPBHS WHERE " + where;
		NativeSql sql = null;
		ResultSet rs = null;
		List<BancoHorasSaldo> list = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			if (params.size() > 0) {
				for (String param : params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}
			}
			rs = sql.executeQuery();
			list = new ArrayList<BancoHorasSaldo>();
			while (rs.next()) {
				// Unlike findByPK, every field here, key included, is read from the row, so each
				// object mirrors the stored values.
				Timestamp REFERENCIA = rs.getTimestamp("REFERENCIA");
				BigDecimal CODEMP = rs.getBigDecimal("CODEMP");
				BigDecimal CODFUNC = rs.getBigDecimal("CODFUNC");
				String AUTORIZADO = rs.getString("AUTORIZADO");
				BigDecimal SALDOINICMESHOR = rs.getBigDecimal("SALDOINICMESHOR");
				BigDecimal SALDOINICMESMIN = rs.getBigDecimal("SALDOINICMESMIN");
				BigDecimal CREDITOSHOR = rs.getBigDecimal("CREDITOSHOR");
				BigDecimal CREDITOSMIN = rs.getBigDecimal("CREDITOSMIN");
				BigDecimal DEBITOSHOR = rs.getBigDecimal("DEBITOSHOR");
				BigDecimal DEBITOSMIN = rs.getBigDecimal("DEBITOSMIN");
				BigDecimal PAGAMENTOHOR = rs.getBigDecimal("PAGAMENTOHOR");
				BigDecimal PAGAMENTOMIN = rs.getBigDecimal("PAGAMENTOMIN");
				BigDecimal FALTASHOR = rs.getBigDecimal("FALTASHOR");
				BigDecimal FALTASMIN = rs.getBigDecimal("FALTASMIN");
				BigDecimal ACRESCIMOMIN = rs.getBigDecimal("ACRESCIMOMIN");
				BigDecimal BAIXAACRESCMIN = rs.getBigDecimal("BAIXAACRESCMIN");
				BigDecimal SALDOINIACRESCMIN = rs.getBigDecimal("SALDOINIACRESCMIN");
				BigDecimal COMPACRESCIMOMIN = rs.getBigDecimal("COMPACRESCIMOMIN");
				Timestamp DTPERIODOINI = rs.getTimestamp("DTPERIODOINI");
				Timestamp DTPERIODOFIM = rs.getTimestamp("DTPERIODOFIM");

				BancoHorasSaldo obj = new BancoHorasSaldo(CODEMP, CODFUNC, REFERENCIA, AUTORIZADO, SALDOINICMESHOR,
						SALDOINICMESMIN, CREDITOSHOR, CREDITOSMIN, DEBITOSHOR, DEBITOSMIN, PAGAMENTOHOR, PAGAMENTOMIN,
						FALTASHOR, FALTASMIN, ACRESCIMOMIN, BAIXAACRESCMIN, SALDOINIACRESCMIN,
						COMPACRESCIMOMIN, DTPERIODOINI, DTPERIODOFIM);

				list.add(obj);
			}
		} finally {
			closeStatements(sql, rs);
		}
		return list;
	}

	/**
	 * Validates the key before any SQL runs, then inserts when no row with that exact key exists
	 * and updates it otherwise.
	 */
	public void saveOrUpdate(JdbcWrapper jdbc) throws Exception {
		try {
			validatePK();
			BancoHorasSaldo obj = findByPK(jdbc, CODEMP, CODFUNC, REFERENCIA,AUTORIZADO);
			if (obj == null) {
				insert(jdbc);
			} else {
				updateByPK(jdbc);
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Throws the IllegalArgumentException passed through SKError.registry with code PES_E00828,
	 * listing all four key values so the null one can be seen.
	 */
	private void validatePK() {
		if (CODEMP == null || CODFUNC == null || REFERENCIA == null || AUTORIZADO==null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00828",
					new IllegalArgumentException(
							"Erro ao realizar operação. Motivo: Elemento da PK não pode ser nulo. [CODEMP: " + CODEMP
									+ " | CODFUNC: " + CODFUNC + " | REFERENCIA: " + REFERENCIA + " | AUTORIZADO: " + AUTORIZADO + " ]"));
		}
	}

	/**
	 * Binds all twenty fields as they stand, nulls included, and releases the statement whether or
	 * not the insert succeeds.
	 */
	private void insert(JdbcWrapper jdbc) throws Exception {
		String query = "INSERT INTO TFPBHS(REFERENCIA, CODEMP, CODFUNC, AUTORIZADO, SALDOINICMESHOR, SALDOINICMESMIN, CREDITOSHOR, CREDITOSMIN, DEBITOSHOR, DEBITOSMIN, PAGAMENTOHOR, PAGAMENTOMIN, FALTASHOR, FALTASMIN, ACRESCIMOMIN,  BAIXAACRESCMIN, SALDOINIACRESCMIN, COMPACRESCIMOMIN, DTPERIODOINI, DTPERIODOFIM)VALUES(:REFERENCIA, :CODEMP, :CODFUNC, :AUTORIZADO, :SALDOINICMESHOR, :SALDOINICMESMIN, :CREDITOSHOR, :CREDITOSMIN, :DEBITOSHOR, :DEBITOSMIN, :PAGAMENTOHOR, :PAGAMENTOMIN, :FALTASHOR, :FALTASMIN, :ACRESCIMOMIN,  :BAIXAACRESCMIN, :SALDOINIACRESCMIN, :COMPACRESCIMOMIN, :DTPERIODOINI, :DTPERIODOFIM)";
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("REFERENCIA", REFERENCIA);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("AUTORIZADO", AUTORIZADO);
			sql.setNamedParameter("SALDOINICMESHOR", SALDOINICMESHOR);
			sql.setNamedParameter("SALDOINICMESMIN", SALDOINICMESMIN);
			sql.setNamedParameter("CREDITOSHOR", CREDITOSHOR);
			sql.setNamedParameter("CREDITOSMIN", CREDITOSMIN);
			sql.setNamedParameter("DEBITOSHOR", DEBITOSHOR);
			sql.setNamedParameter("DEBITOSMIN", DEBITOSMIN);
			sql.setNamedParameter("PAGAMENTOHOR", PAGAMENTOHOR);
			sql.setNamedParameter("PAGAMENTOMIN", PAGAMENTOMIN);
			sql.setNamedParameter("FALTASHOR", FALTASHOR);
			sql.setNamedParameter("FALTASMIN", FALTASMIN);
			sql.setNamedParameter("ACRESCIMOMIN", ACRESCIMOMIN);
			sql.setNamedParameter("BAIXAACRESCMIN", BAIXAACRESCMIN);
			sql.setNamedParameter("SALDOINIACRESCMIN", SALDOINIACRESCMIN);
			sql.setNamedParameter("COMPACRESCIMOMIN", COMPACRESCIMOMIN);
			sql.setNamedParameter("DTPERIODOINI", DTPERIODOINI);
			sql.setNamedParameter("DTPERIODOFIM", DTPERIODOFIM);
			sql.executeUpdate();
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Rewrites every column, the key columns to the same values they are matched on, so only the
	 * non-key fields actually change.
	 */
	private void updateByPK(JdbcWrapper jdbc) throws Exception {
		String query = "UPDATE TFPBHS SET REFERENCIA=:REFERENCIA, CODEMP=:CODEMP, CODFUNC=:CODFUNC, AUTORIZADO=:AUTORIZADO, SALDOINICMESHOR=:SALDOINICMESHOR, SALDOINICMESMIN=:SALDOINICMESMIN, CREDITOSHOR=:CREDITOSHOR, CREDITOSMIN=:CREDITOSMIN, DEBITOSHOR=:DEBITOSHOR, DEBITOSMIN=:DEBITOSMIN, PAGAMENTOHOR=:PAGAMENTOHOR, PAGAMENTOMIN=:PAGAMENTOMIN, FALTASHOR=:FALTASHOR, FALTASMIN=:FALTASMIN, ACRESCIMOMIN=:ACRESCIMOMIN, BAIXAACRESCMIN=:BAIXAACRESCMIN, SALDOINIACRESCMIN=:SALDOINIACRESCMIN, COMPACRESCIMOMIN=:COMPACRESCIMOMIN, DTPERIODOINI=:DTPERIODOINI, DTPERIODOFIM=:DTPERIODOFIM WHERE REFERENCIA =:REFERENCIA AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND AUTORIZADO=:AUTORIZADO";
		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("REFERENCIA", REFERENCIA);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("AUTORIZADO", AUTORIZADO);
			sql.setNamedParameter("SALDOINICMESHOR", SALDOINICMESHOR);
			sql.setNamedParameter("SALDOINICMESMIN", SALDOINICMESMIN);
			sql.setNamedParameter("CREDITOSHOR", CREDITOSHOR);
			sql.setNamedParameter("CREDITOSMIN", CREDITOSMIN);
			sql.setNamedParameter("DEBITOSHOR", DEBITOSHOR);
			sql.setNamedParameter("DEBITOSMIN", DEBITOSMIN);
			sql.setNamedParameter("PAGAMENTOHOR", PAGAMENTOHOR);
			sql.setNamedParameter("PAGAMENTOMIN", PAGAMENTOMIN);
			sql.setNamedParameter("FALTASHOR", FALTASHOR);
			sql.setNamedParameter("FALTASMIN", FALTASMIN);
			sql.setNamedParameter("ACRESCIMOMIN", ACRESCIMOMIN);
			sql.setNamedParameter("BAIXAACRESCMIN", BAIXAACRESCMIN);
			sql.setNamedParameter("SALDOINIACRESCMIN", SALDOINIACRESCMIN);
			sql.setNamedParameter("COMPACRESCIMOMIN", COMPACRESCIMOMIN);
			sql.setNamedParameter("DTPERIODOINI", DTPERIODOINI);
			sql.setNamedParameter("DTPERIODOFIM", DTPERIODOFIM);
			sql.executeUpdate();

		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * validatePK runs before the query is built and again inside the try; either call stops a
	 * delete with an incomplete key before any statement is created.
	 */
	public void deleteByPK(JdbcWrapper jdbc) throws Exception {
		validatePK();
		String query = "DELETE FROM TFPBHS WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA AND AUTORIZADO=:AUTORIZADO";
		NativeSql sql = null;

		try {
			validatePK();
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("REFERENCIA", REFERENCIA);
			sql.setNamedParameter("AUTORIZADO", AUTORIZADO);
			sql.executeUpdate();

		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Executes only when params holds at least one entry and where is non-empty; otherwise it
	 * throws the PES_E00829 error, so a where with no placeholders is refused too.
	 */
	public static void deleteByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
		String query = "DELETE FROM TFPBHS WHERE " + where;
		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			if (params.size() > 0 && where != null && !"".equals(where)) {
				for (String param : params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}
				sql.executeUpdate();
			} else {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00829",
						new IllegalArgumentException("Condições inválidas!"));
			}
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * Deletes by key without validating it; a null key argument makes the SQL equality unknown, so
	 * no row matches and nothing is deleted.
	 */
	public static void excluirBHS(JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC,
			Timestamp REFERENCIA, String AUTORIZADO) throws Exception {
		String query = "DELETE FROM TFPBHS WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA AND AUTORIZADO=:AUTORIZADO";
		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("REFERENCIA", REFERENCIA);
			sql.setNamedParameter("AUTORIZADO", AUTORIZADO);
			sql.executeUpdate();

		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Multiplies by 60, so 2 becomes 120; a null argument throws NullPointerException.
	 */
	private BigDecimal toMinutos(BigDecimal horas) {
		return horas.multiply(BigDecimal.valueOf(60));
	}

	/**
	 * Converts minutes to an HHMM-style number: 135 gives 2 * 100 + 15 = 215, and -135 gives -200
	 * + -15 = -215, since Java integer division and remainder keep the sign; fractions are
	 * truncated by intValue.
	 */
	private BigDecimal toHoras(BigDecimal minutos) {
		int hours = minutos.intValue() / 60;
		hours = hours * 100;
		int minutes = minutos.intValue() % 60;
		return BigDecimal.valueOf(hours + minutes);
	}

	public Timestamp getREFERENCIA() {
		return REFERENCIA;
	}

	public void setREFERENCIA(Timestamp rEFERENCIA) {
		REFERENCIA = rEFERENCIA;
	}

	public BigDecimal getCODEMP() {
		return CODEMP;
	}

	public void setCODEMP(BigDecimal cODEMP) {
		CODEMP = cODEMP;
	}

	public BigDecimal getCODFUNC() {
		return CODFUNC;
	}

	public void setCODFUNC(BigDecimal cODFUNC) {
		CODFUNC = cODFUNC;
	}

	public String getAUTORIZADO() {
		return AUTORIZADO;
	}

	public void setAUTORIZADO(String aUTORIZADO) {
		AUTORIZADO = aUTORIZADO;
	}

	public BigDecimal getSALDOINICMESHOR() {
		return SALDOINICMESHOR;
	}

	/**
	 * Recomputes SALDOINICMESMIN as the given value times 60, so the minute field always follows
	 * the last hour value set; null throws.
	 */
	public void setSALDOINICMESHOR(BigDecimal sALDOINICMESHOR) {
		SALDOINICMESHOR = sALDOINICMESHOR;
		SALDOINICMESMIN = toMinutos(sALDOINICMESHOR);
	}

	public BigDecimal getSALDOINICMESMIN() {
		return SALDOINICMESMIN;
	}

	/**
	 * Recomputes SALDOINICMESHOR in HHMM form, for example 90 minutes gives 130.
	 */
	public void setSALDOINICMESMIN(BigDecimal sALDOINICMESMIN) {
		SALDOINICMESMIN = sALDOINICMESMIN;
		SALDOINICMESHOR = toHoras(sALDOINICMESMIN);
	}

	public BigDecimal getCREDITOSHOR() {
		return CREDITOSHOR;
	}

	/**
	 * Same pairing as the initial balance: CREDITOSMIN becomes the value times 60.
	 */
	public void setCREDITOSHOR(BigDecimal cREDITOSHOR) {
		CREDITOSHOR = cREDITOSHOR;
		CREDITOSMIN = toMinutos(cREDITOSHOR);
	}

	public BigDecimal getCREDITOSMIN() {
		return CREDITOSMIN;
	}

	/**
	 * CREDITOSHOR becomes the HHMM form of the minutes, for example 75 gives 115.
	 */
	public void setCREDITOSMIN(BigDecimal cREDITOSMIN) {
		CREDITOSMIN = cREDITOSMIN;
		CREDITOSHOR = toHoras(cREDITOSMIN);
	}

	public BigDecimal getDEBITOSHOR() {
		return DEBITOSHOR;
	}

	/**
	 * DEBITOSMIN becomes the value times 60; call order matters, since the last setter on either
	 * side of the pair decides both fields.
	 */
	public void setDEBITOSHOR(BigDecimal dEBITOSHOR) {
		DEBITOSHOR = dEBITOSHOR;
		DEBITOSMIN = toMinutos(dEBITOSHOR);
	}

	public BigDecimal getDEBITOSMIN() {
		return DEBITOSMIN;
	}

	/**
	 * DEBITOSHOR becomes the HHMM form of the minutes.
	 */
	public void setDEBITOSMIN(BigDecimal dEBITOSMIN) {
		DEBITOSMIN = dEBITOSMIN;
		DEBITOSHOR = toHoras(dEBITOSMIN);
	}

	public BigDecimal getPAGAMENTOHOR() {
		return PAGAMENTOHOR;
	}

	/**
	 * PAGAMENTOMIN becomes the value times 60.
	 */
	public void setPAGAMENTOHOR(BigDecimal pAGAMENTOHOR) {
		PAGAMENTOHOR = pAGAMENTOHOR;
		PAGAMENTOMIN = toMinutos(pAGAMENTOHOR);
	}

	public BigDecimal getPAGAMENTOMIN() {
		return PAGAMENTOMIN;
	}

	/**
	 * PAGAMENTOHOR becomes the HHMM form of the minutes.
	 */
	public void setPAGAMENTOMIN(BigDecimal pAGAMENTOMIN) {
		PAGAMENTOMIN = pAGAMENTOMIN;
		PAGAMENTOHOR = toHoras(pAGAMENTOMIN);
	}

	public BigDecimal getFALTASHOR() {
		return FALTASHOR;
	}

	/**
	 * FALTASMIN becomes the value times 60.
	 */
	public void setFALTASHOR(BigDecimal fALTASHOR) {
		FALTASHOR = fALTASHOR;
		FALTASMIN = toMinutos(fALTASHOR);
	}

	public BigDecimal getFALTASMIN() {
		return FALTASMIN;
	}

	/**
	 * FALTASHOR becomes the HHMM form of the minutes.
	 */
	public void setFALTASMIN(BigDecimal fALTASMIN) {
		FALTASMIN = fALTASMIN;
		FALTASHOR = toHoras(fALTASMIN);
	}

	public BigDecimal getACRESCIMOMIN() {
		return ACRESCIMOMIN;
	}

	/**
	 * Stored as given with no hour counterpart; saveOrUpdate writes it unchanged.
	 */
	public void setACRESCIMOMIN(BigDecimal aCRESCIMOMIN) {
		ACRESCIMOMIN = aCRESCIMOMIN;
	}

	public BigDecimal getBAIXAACRESCMIN() {
		return BAIXAACRESCMIN;
	}

	public void setBAIXAACRESCMIN(BigDecimal bAIXAACRESCMIN) {
		BAIXAACRESCMIN = bAIXAACRESCMIN;
	}

	public BigDecimal getSALDOINIACRESCMIN() {
		return SALDOINIACRESCMIN;
	}

	public void setSALDOINIACRESCMIN(BigDecimal sALDOINICACRESCMIN) {
		SALDOINIACRESCMIN = sALDOINICACRESCMIN;
	}

	public BigDecimal getCOMPACRESCIMOMIN() {
		return COMPACRESCIMOMIN;
	}

	public void setCOMPACRESCIMOMIN(BigDecimal cOMPACRESCIMOMIN) {
		COMPACRESCIMOMIN = cOMPACRESCIMOMIN;
	}

	public Timestamp getDTPERIODOINI() {
		return DTPERIODOINI;
	}

	/**
	 * Null is allowed and is written as null by insert and updateByPK.
	 */
	public void setDTPERIODOINI(Timestamp dTPERIODOINI) {
		DTPERIODOINI = dTPERIODOINI;
	}

	public Timestamp getDTPERIODOFIM() {
		return DTPERIODOFIM;
	}

	public void setDTPERIODOFIM(Timestamp dTPERIODOFIM) {
		DTPERIODOFIM = dTPERIODOFIM;
	}

}
