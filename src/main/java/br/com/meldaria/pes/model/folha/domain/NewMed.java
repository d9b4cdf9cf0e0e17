/*
 * Maps rows of table TFPNEWMED to plain Java objects and back, one field per column, with a
 * composite key of eight columns: MELHOR, CODEMP, CODFUNC, REFERENCIA, CODEVENTO, SEQUENCIA,
 * ORIGEM and TIPOMEDIA. The static finders run a SELECT through a fresh NativeSql on the caller's
 * JdbcWrapper and turn each row into an object with the full constructor. The instance methods
 * write the object's current field values back with INSERT, UPDATE or DELETE. saveOrUpdate chains
 * validatePK, findByPK and then insert or updateByPK. Each call opens and releases its own
 * statement, and no method here commits or rolls back.
 */
package br.com.meldaria.pes.model.folha.domain;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds one TFPNEWMED row in memory; objects share no state with each other, and only the static
 * finders and the instance write methods touch the database, each through the JdbcWrapper passed
 * to that call.
 */
public class NewMed {

	/**
	 * Month slots 10 to 12 of a twelve-slot set whose slots 01 to 09 are declared further down;
	 * each slot N has a matching MESANON string, INDN number and VLRN number, and all three travel
	 * to and from columns of the same name.
	 */
	private String MESANO10;
	private String MESANO11;
	private String MESANO12;
	/**
	 * Twelve numeric IND columns, one per slot, read with getBigDecimal, so a NULL column stays
	 * null here rather than becoming zero.
	 */
	private BigDecimal IND01;
	private BigDecimal IND02;
	private BigDecimal IND03;
	private BigDecimal IND04;
	private BigDecimal IND05;
	private BigDecimal IND06;
	private BigDecimal IND07;
	private BigDecimal IND08;
	private BigDecimal IND09;
	private BigDecimal IND10;
	private BigDecimal IND11;
	private BigDecimal IND12;
	/**
	 * TOTAL and MEDIA are stored as given; nothing in this class computes them from the IND or VLR
	 * slots, so callers must keep them consistent themselves.
	 */
	private BigDecimal TOTAL;
	private BigDecimal MEDIA;
	private BigDecimal CODUSU;
	private Timestamp DTALTER;
	private String DOISPERIODOS;
	/**
	 * MELHOR is the first of the eight key elements; validatePK rejects a null here, and findByPK
	 * treats a row whose MELHOR column reads null as not found.
	 */
	private String MELHOR;
	private String REFLEXIVOS;
	private Timestamp DTINIAQUISITIVO;
	private Timestamp DTFIMAQUISITIVO;
	private String TRESPERIODOS;
	private String INPC;
	private String MESPARTICIPA;
	private String IGPM;
	private String EHMEDIAESPECIAL;
	/**
	 * Twelve VLR values, one per slot, bound and read by exact column name like the IND set.
	 */
	private BigDecimal VLR01;
	private BigDecimal VLR02;
	private BigDecimal VLR03;
	private BigDecimal VLR04;
	private BigDecimal VLR05;
	private BigDecimal VLR06;
	private BigDecimal VLR07;
	private BigDecimal VLR08;
	private BigDecimal VLR09;
	private BigDecimal VLR10;
	private BigDecimal VLR11;
	private BigDecimal VLR12;
	/**
	 * Month slots 01 to 09, completing the MESANO set started above; declaration order does not
	 * matter to SQL because every column is bound by name.
	 */
	private String MESANO01;
	private String MESANO02;
	private String MESANO03;
	private String MESANO04;
	private String MESANO05;
	private String MESANO06;
	private String MESANO07;
	private String MESANO08;
	private String MESANO09;
	/**
	 * CODEMP through TIPOMEDIA are the other seven key elements; together with MELHOR they form
	 * the WHERE clause of findByPK, existsByPK, updateByPK and deleteByPK.
	 */
	private BigDecimal CODEMP;
	private BigDecimal CODFUNC;
	private Timestamp REFERENCIA;
	private BigDecimal CODEVENTO;
	private BigDecimal SEQUENCIA;
	private String ORIGEM;
	private String TIPOMEDIA;
	/**
	 * SALBASEMEDIA is an ordinary data column, not part of the key; the key-only constructor
	 * leaves it null.
	 */
	private BigDecimal SALBASEMEDIA;

	/**
	 * Leaves every field null; a caller must fill at least the eight key fields through setters
	 * before saveOrUpdate, or validatePK throws.
	 */
	public NewMed() {

	}

	/**
	 * Parameter order follows the field declarations, not key-first, so MELHOR is the 21st
	 * argument and CODEMP the 51st; the finders rely on this exact order when they call it, so
	 * reordering parameters silently shuffles columns.
	 */
	public NewMed(String MESANO10, String MESANO11, String MESANO12, BigDecimal IND01, BigDecimal IND02,
			BigDecimal IND03, BigDecimal IND04, BigDecimal IND05, BigDecimal IND06, BigDecimal IND07, BigDecimal IND08,
			BigDecimal IND09, BigDecimal IND10, BigDecimal IND11, BigDecimal IND12, BigDecimal TOTAL, BigDecimal MEDIA,
			BigDecimal CODUSU, Timestamp DTALTER, String DOISPERIODOS, String MELHOR, String REFLEXIVOS,
			Timestamp DTINIAQUISITIVO, Timestamp DTFIMAQUISITIVO, String TRESPERIODOS, String INPC,
			String MESPARTICIPA, String IGPM, String EHMEDIAESPECIAL, BigDecimal VLR01, BigDecimal VLR02,
			BigDecimal VLR03, BigDecimal VLR04, BigDecimal VLR05, BigDecimal VLR06, BigDecimal VLR07, BigDecimal VLR08,
			BigDecimal VLR09, BigDecimal VLR10, BigDecimal VLR11, BigDecimal VLR12, String MESANO01, String MESANO02,
			String MESANO03, String MESANO04, String MESANO05, String MESANO06, String MESANO07, String MESANO08,
			String MESANO09, BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp REFERENCIA, BigDecimal CODEVENTO,
			BigDecimal SEQUENCIA, String ORIGEM, String TIPOMEDIA, BigDecimal SALBASEMEDIA) {
		super();
		this.MESANO10 = MESANO10;
		this.MESANO11 = MESANO11;
		this.MESANO12 = MESANO12;
		this.IND01 = IND01;
		this.IND02 = IND02;
		this.IND03 = IND03;
		this.IND04 = IND04;
		this.IND05 = IND05;
		this.IND06 = IND06;
		this.IND07 = IND07;
		this.IND08 = IND08;
		this.IND09 = IND09;
		this.IND10 = IND10;
		this.IND11 = IND11;
		this.IND12 = IND12;
		this.TOTAL = TOTAL;
		this.MEDIA = MEDIA;
		this.CODUSU = CODUSU;
		this.DTALTER = DTALTER;
		this.DOISPERIODOS = DOISPERIODOS;
		this.MELHOR = MELHOR;
		this.REFLEXIVOS = REFLEXIVOS;
		this.DTINIAQUISITIVO = DTINIAQUISITIVO;
		this.DTFIMAQUISITIVO = DTFIMAQUISITIVO;
		this.TRESPERIODOS = TRESPERIODOS;
		this.INPC = INPC;
		this.MESPARTICIPA = MESPARTICIPA;
		this.IGPM = IGPM;
		this.EHMEDIAESPECIAL = EHMEDIAESPECIAL;
		this.VLR01 = VLR01;
		this.VLR02 = VLR02;
		this.VLR03 = VLR03;
		this.VLR04 = VLR04;
		this.VLR05 = VLR05;
		this.VLR06 = VLR06;
		this.VLR07 = VLR07;
		this.VLR08 = VLR08;
		this.VLR09 = VLR09;
		this.VLR10 = VLR10;
		this.VLR11 = VLR11;
		this.VLR12 = VLR12;
		this.MESANO01 = MESANO01;
		this.MESANO02 = MESANO02;
		this.MESANO03 = MESANO03;
		this.MESANO04 = MESANO04;
		this.MESANO05 = MESANO05;
		this.MESANO06 = MESANO06;
		this.MESANO07 = MESANO07;
		this.MESANO08 = MESANO08;
		this.MESANO09 = MESANO09;
		this.CODEMP = CODEMP;
		this.CODFUNC = CODFUNC;
		this.REFERENCIA = REFERENCIA;
		this.CODEVENTO = CODEVENTO;
		this.SEQUENCIA = SEQUENCIA;
		this.ORIGEM = ORIGEM;
		this.TIPOMEDIA = TIPOMEDIA;
		this.SALBASEMEDIA = SALBASEMEDIA;
	}

	/**
	 * Builds a key-only object, with parameters in the same order as findByPK's key arguments;
	 * every non-key field is set to null, so calling insert or updateByPK on it writes NULL into
	 * all 50 data columns.
	 */
	public NewMed(String MELHOR, BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp REFERENCIA, BigDecimal CODEVENTO,
			BigDecimal SEQUENCIA, String ORIGEM, String TIPOMEDIA) {
		super();
		this.MESANO10 = null;
		this.MESANO11 = null;
		this.MESANO12 = null;
		this.IND01 = null;
		this.IND02 = null;
		this.IND03 = null;
		this.IND04 = null;
		this.IND05 = null;
		this.IND06 = null;
		this.IND07 = null;
		this.IND08 = null;
		this.IND09 = null;
		this.IND10 = null;
		this.IND11 = null;
		this.IND12 = null;
		this.TOTAL = null;
		this.MEDIA = null;
		this.CODUSU = null;
		this.DTALTER = null;
		this.DOISPERIODOS = null;
		this.MELHOR = MELHOR;
		this.REFLEXIVOS = null;
		this.DTINIAQUISITIVO = null;
		this.DTFIMAQUISITIVO = null;
		this.TRESPERIODOS = null;
		this.INPC = null;
		this.MESPARTICIPA = null;
		this.IGPM = null;
		this.EHMEDIAESPECIAL = null;
		this.VLR01 = null;
		this.VLR02 = null;
		this.VLR03 = null;
		this.VLR04 = null;
		this.VLR05 = null;
		this.VLR06 = null;
		this.VLR07 = null;
		this.VLR08 = null;
		this.VLR09 = null;
		this.VLR10 = null;
		this.VLR11 = null;
		this.VLR12 = null;
		this.MESANO01 = null;
		this.MESANO02 = null;
		this.MESANO03 = null;
		this.MESANO04 = null;
		this.MESANO05 = null;
		this.MESANO06 = null;
		this.MESANO07 = null;
		this.MESANO08 = null;
		this.MESANO09 = null;
		this.CODEMP = CODEMP;
		this.CODFUNC = CODFUNC;
		this.REFERENCIA = REFERENCIA;
		this.CODEVENTO = CODEVENTO;
		this.SEQUENCIA = SEQUENCIA;
		this.ORIGEM = ORIGEM;
		this.TIPOMEDIA = TIPOMEDIA;
		this.SALBASEMEDIA = null;
	}

	/**
	 * Returns the first matching row as an object, or null when no row matches or the matched
	 * row's MELHOR column reads null. The key fields of the result come from the arguments, while
	 * the other 50 fields come from the row; exceptions from the query propagate after the finally
	 * block has closed the result set and released the statement.
	 */
	public static NewMed findByPK(JdbcWrapper jdbc, String MELHOR, BigDecimal CODEMP, BigDecimal CODFUNC,
			Timestamp REFERENCIA, BigDecimal CODEVENTO, BigDecimal SEQUENCIA, String ORIGEM, String TIPOMEDIA)
					throws Exception {
		NewMed obj = null;
		NativeSql sql = null;
		ResultSet rs = null;
		// Every key element is compared with "=", so a null argument binds SQL NULL and matches no
		// row; saveOrUpdate calls validatePK first so it never reaches this query with a null key.
		String query = "SELECT * FROM TFPNEWMED WHERE MELHOR=:MELHOR AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA AND CODEVENTO=:CODEVENTO AND SEQUENCIA=:SEQUENCIA AND ORIGEM=:ORIGEM AND TIPOMEDIA=:TIPOMEDIA";
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("MELHOR", MELHOR);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("REFERENCIA", REFERENCIA);
			sql.setNamedParameter("CODEVENTO", CODEVENTO);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
			sql.setNamedParameter("ORIGEM", ORIGEM);
			sql.setNamedParameter("TIPOMEDIA", TIPOMEDIA);
			rs = sql.executeQuery();
			// Only the first row is read; with a full key there should be at most one.
			if (rs.next()) {
				String melhor = rs.getString("MELHOR");
				// The extra null check on MELHOR makes a row with a null MELHOR look the same as
				// no row at all, so obj stays null.
				if (melhor != null) {
					String MESANO10 = rs.getString("MESANO10");
					String MESANO11 = rs.getString("MESANO11");
					String MESANO12 = rs.getString("MESANO12");
					BigDecimal IND01 = rs.getBigDecimal("IND01");
					BigDecimal IND02 = rs.getBigDecimal("IND02");
					BigDecimal IND03 = rs.getBigDecimal("IND03");
					BigDecimal IND04 = rs.getBigDecimal("IND04");
					BigDecimal IND05 = rs.getBigDecimal("IND05");
					BigDecimal IND06 = rs.getBigDecimal("IND06");
					BigDecimal IND07 = rs.getBigDecimal("IND07");
					BigDecimal IND08 = rs.getBigDecimal("IND08");
					BigDecimal IND09 = rs.getBigDecimal("IND09");
					BigDecimal IND10 = rs.getBigDecimal("IND10");
					BigDecimal IND11 = rs.getBigDecimal("IND11");
					BigDecimal IND12 = rs.getBigDecimal("IND12");
					BigDecimal TOTAL = rs.getBigDecimal("TOTAL");
					BigDecimal MEDIA = rs.getBigDecimal("MEDIA");
					BigDecimal CODUSU = rs.getBigDecimal("CODUSU");
					Timestamp DTALTER = rs.getTimestamp("DTALTER");
					String DOISPERIODOS = rs.getString("DOISPERIODOS");
					String REFLEXIVOS = rs.getString("REFLEXIVOS");
					Timestamp DTINIAQUISITIVO = rs.getTimestamp("DTINIAQUISITIVO");
					Timestamp DTFIMAQUISITIVO = rs.getTimestamp("DTFIMAQUISITIVO");
					String TRESPERIODOS = rs.getString("TRESPERIODOS");
					String INPC = rs.getString("INPC");
					String MESPARTICIPA = rs.getString("MESPARTICIPA");
					String IGPM = rs.getString("IGPM");
					String EHMEDIAESPECIAL = rs.getString("EHMEDIAESPECIAL");
					BigDecimal VLR01 = rs.getBigDecimal("VLR01");
					BigDecimal VLR02 = rs.getBigDecimal("VLR02");
					BigDecimal VLR03 = rs.getBigDecimal("VLR03");
					BigDecimal VLR04 = rs.getBigDecimal("VLR04");
					BigDecimal VLR05 = rs.getBigDecimal("VLR05");
					BigDecimal VLR06 = rs.getBigDecimal("VLR06");
					BigDecimal VLR07 = rs.getBigDecimal("VLR07");
					BigDecimal VLR08 = rs.getBigDecimal("VLR08");
					BigDecimal VLR09 = rs.getBigDecimal("VLR09");
					BigDecimal VLR10 = rs.getBigDecimal("VLR10");
					BigDecimal VLR11 = rs.getBigDecimal("VLR11");
					BigDecimal VLR12 = rs.getBigDecimal("VLR12");
					String MESANO01 = rs.getString("MESANO01");
					String MESANO02 = rs.getString("MESANO02");
					String MESANO03 = rs.getString("MESANO03");
					String MESANO04 = rs.getString("MESANO04");
					String MESANO05 = rs.getString("MESANO05");
					String MESANO06 = rs.getString("MESANO06");
					String MESANO07 = rs.getString("MESANO07");
					String MESANO08 = rs.getString("MESANO08");
					String MESANO09 = rs.getString("MESANO09");
					// Key columns are deliberately not read here; the constructor call below
					// passes the method's own key arguments instead.
					BigDecimal SALBASEMEDIA = rs.getBigDecimal("SALBASEMEDIA");

					obj = new NewMed(MESANO10, MESANO11, MESANO12, IND01, IND02, IND03, IND04, IND05, IND06, IND07,
							IND08, IND09, IND10, IND11, IND12, TOTAL, MEDIA, CODUSU, DTALTER, DOISPERIODOS, MELHOR,
							REFLEXIVOS, DTINIAQUISITIVO, DTFIMAQUISITIVO, TRESPERIODOS, INPC, MESPARTICIPA, IGPM,
							EHMEDIAESPECIAL, VLR01, VLR02, VLR03, VLR04, VLR05, VLR06, VLR07, VLR08, VLR09, VLR10,
							VLR11, VLR12, MESANO01, MESANO02, MESANO03, MESANO04, MESANO05, MESANO06, MESANO07,
							MESANO08, MESANO09, CODEMP, CODFUNC, REFERENCIA, CODEVENTO, SEQUENCIA, ORIGEM, TIPOMEDIA,
							SALBASEMEDIA);
				}
			}
		} catch (Exception e) {
			// Rethrows unchanged, so callers see the original exception type; the finally block
			// still runs first.
			throw e;
		} finally {
			// A failure while closing the result set is printed and swallowed so it cannot hide an
			// exception from the query, and the statement is still released afterwards.
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				rs = null;
				e2.printStackTrace();
			}
			// releaseResources runs on every path, including after an exception, so each call
			// leaves no open statement behind.
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return obj;
	}

	/**
	 * Answers true only when a matching row exists and its MELHOR column is not null, mirroring
	 * findByPK. The key comes from the arguments, not from this object's fields, so any instance,
	 * even one built with the no-arg constructor, can be used to check any key.
	 */
	public boolean existsByPK(JdbcWrapper jdbc, String MELHOR, BigDecimal CODEMP, BigDecimal CODFUNC,
			Timestamp REFERENCIA, BigDecimal CODEVENTO, BigDecimal SEQUENCIA, String ORIGEM, String TIPOMEDIA)
					throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		String query = "SELECT * FROM TFPNEWMED WHERE MELHOR=:MELHOR AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA AND CODEVENTO=:CODEVENTO AND SEQUENCIA=:SEQUENCIA AND ORIGEM=:ORIGEM AND TIPOMEDIA=:TIPOMEDIA";
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("MELHOR", MELHOR);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("REFERENCIA", REFERENCIA);
			sql.setNamedParameter("CODEVENTO", CODEVENTO);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
			sql.setNamedParameter("ORIGEM", ORIGEM);
			sql.setNamedParameter("TIPOMEDIA", TIPOMEDIA);
			rs = sql.executeQuery();
			if (rs.next()) {
				String melhor = rs.getString("MELHOR");
				if (melhor != null) {
					// Returning from inside the try still runs the finally block, so the result
					// set and statement are released before true reaches the caller.
					return true;
				}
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
		}
		return false;
	}

	/**
	 * Runs "SELECT * FROM TFPNEWMED WHERE " followed by the caller's condition and returns every
	 * row as a fully populated object, in whatever order the database returns them. For example
	 * where "CODEMP = :CODEMP AND CODFUNC = :CODFUNC" with params {CODEMP: 1, CODFUNC: 25} binds
	 * both names and returns all rows for that pair. The result is an empty list, never null, when
	 * nothing matches.
	 */
	public static List<NewMed> findByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params)
			throws Exception {
		NewMed obj = null;
		NativeSql sql = null;
		ResultSet rs = null;
		List<NewMed> list = null;
		// The where text is pasted into the SQL as-is, so it must be a complete condition and
		// every placeholder in it must have a matching key in params.
		String query = "SELECT * FROM TFPNEWMED WHERE " + where;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			// params must not be null, since size() is called on it; an empty map skips binding,
			// which only works when where has no placeholders.
			if (params.size() > 0) {
				Iterator<String> paramsIter = params.keySet().iterator();
				while (paramsIter.hasNext()) {
					String param = paramsIter.next();
					// Each map key is used as the placeholder name, so a key of "CODEMP" fills
					// ":CODEMP" in the where text.
					sql.setNamedParameter(param, params.get(param));
				}
			}
			// The list is created before the query runs, so zero rows yield an empty list; if the
			// query fails the exception propagates and no list is returned.
			list = new ArrayList<NewMed>();
			rs = sql.executeQuery();
			while (rs.next()) {
				String MESANO10 = rs.getString("MESANO10");
				String MESANO11 = rs.getString("MESANO11");
				String MESANO12 = rs.getString("MESANO12");
				BigDecimal IND01 = rs.getBigDecimal("IND01");
				BigDecimal IND02 = rs.getBigDecimal("IND02");
				BigDecimal IND03 = rs.getBigDecimal("IND03");
				BigDecimal IND04 = rs.getBigDecimal("IND04");
				BigDecimal IND05 = rs.getBigDecimal("IND05");
				BigDecimal IND06 = rs.getBigDecimal("IND06");
				BigDecimal IND07 = rs.getBigDecimal("IND07");
				BigDecimal IND08 = rs.getBigDecimal("IND08");
				BigDecimal IND09 = rs.getBigDecimal("IND09");
				BigDecimal IND10 = rs.getBigDecimal("IND10");
				BigDecimal IND11 = rs.getBigDecimal("IND11");
				BigDecimal IND12 = rs.getBigDecimal("IND12");
				BigDecimal TOTAL = rs.getBigDecimal("TOTAL");
				BigDecimal MEDIA = rs.getBigDecimal("MEDIA");
				BigDecimal CODUSU = rs.getBigDecimal("CODUSU");
				Timestamp DTALTER = rs.getTimestamp("DTALTER");
				String DOISPERIODOS = rs.getString("DOISPERIODOS");
				// Unlike findByPK, all key columns, MELHOR included, are read from the row, so
				// rows with a null MELHOR are kept here instead of being dropped.
				String MELHOR = rs.getString("MELHOR");
				String REFLEXIVOS = rs.getString("REFLEXIVOS");
				Timestamp DTINIAQUISITIVO = rs.getTimestamp("DTINIAQUISITIVO");
				Timestamp DTFIMAQUISITIVO = rs.getTimestamp("DTFIMAQUISITIVO");
				String TRESPERIODOS = rs.getString("TRESPERIODOS");
				String INPC = rs.getString("INPC");
				String MESPARTICIPA = rs.getString("MESPARTICIPA");
				String IGPM = rs.getString("IGPM");
				String EHMEDIAESPECIAL = rs.getString("EHMEDIAESPECIAL");
				BigDecimal VLR01 = rs.getBigDecimal("VLR01");
				BigDecimal VLR02 = rs.getBigDecimal("VLR02");
				BigDecimal VLR03 = rs.getBigDecimal("VLR03");
				BigDecimal VLR04 = rs.getBigDecimal("VLR04");
				BigDecimal VLR05 = rs.getBigDecimal("VLR05");
				BigDecimal VLR06 = rs.getBigDecimal("VLR06");
				BigDecimal VLR07 = rs.getBigDecimal("VLR07");
				BigDecimal VLR08 = rs.getBigDecimal("VLR08");
				BigDecimal VLR09 = rs.getBigDecimal("VLR09");
				BigDecimal VLR10 = rs.getBigDecimal("VLR10");
				BigDecimal VLR11 = rs.getBigDecimal("VLR11");
				BigDecimal VLR12 = rs.getBigDecimal("VLR12");
				String MESANO01 = rs.getString("MESANO01");
				String MESANO02 = rs.getString("MESANO02");
				String MESANO03 = rs.getString("MESANO03");
				String MESANO04 = rs.getString("MESANO04");
				String MESANO05 = rs.getString("MESANO05");
				String MESANO06 = rs.getString("MESANO06");
				String MESANO07 = rs.getString("MESANO07");
				String MESANO08 = rs.getString("MESANO08");
				String MESANO09 = rs.getString("MESANO09");
				BigDecimal CODEMP = rs.getBigDecimal("CODEMP");
				BigDecimal CODFUNC = rs.getBigDecimal("CODFUNC");
				Timestamp REFERENCIA = rs.getTimestamp("REFERENCIA");
				BigDecimal CODEVENTO = rs.getBigDecimal("CODEVENTO");
				BigDecimal SEQUENCIA = rs.getBigDecimal("SEQUENCIA");
				String ORIGEM = rs.getString("ORIGEM");
				String TIPOMEDIA = rs.getString("TIPOMEDIA");
				BigDecimal SALBASEMEDIA = rs.getBigDecimal("SALBASEMEDIA");

				obj = new NewMed(MESANO10, MESANO11, MESANO12, IND01, IND02, IND03, IND04, IND05, IND06, IND07, IND08,
						IND09, IND10, IND11, IND12, TOTAL, MEDIA, CODUSU, DTALTER, DOISPERIODOS, MELHOR, REFLEXIVOS,
						DTINIAQUISITIVO, DTFIMAQUISITIVO, TRESPERIODOS, INPC, MESPARTICIPA, IGPM, EHMEDIAESPECIAL,
						VLR01, VLR02, VLR03, VLR04, VLR05, VLR06, VLR07, VLR08, VLR09, VLR10, VLR11, VLR12, MESANO01,
						MESANO02, MESANO03, MESANO04, MESANO05, MESANO06, MESANO07, MESANO08, MESANO09, CODEMP, CODFUNC,
						REFERENCIA, CODEVENTO, SEQUENCIA, ORIGEM, TIPOMEDIA, SALBASEMEDIA);
				list.add(obj);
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
		}
		return list;
	}

	/**
	 * Upserts this object: the key check must come first so a null key fails with PES_E01334
	 * instead of running a query, and the lookup result alone chooses the branch. With a key that
	 * has no row, findByPK returns null and insert runs; with an existing row, updateByPK
	 * overwrites all of its columns.
	 */
	public void saveOrUpdate(JdbcWrapper jdbc) throws Exception {
		try {
			validatePK();
			NewMed obj = findByPK(jdbc, MELHOR, CODEMP, CODFUNC, REFERENCIA, CODEVENTO, SEQUENCIA, ORIGEM, TIPOMEDIA);
			// A row that exists but has a null MELHOR column also returns null from findByPK, so
			// this branch then takes the insert path.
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
	 * Throws when any of the eight key fields is null and does nothing otherwise; empty strings
	 * and zero values pass. The message lists all eight values, so with only ORIGEM null it
	 * contains "ORIGEM: null" next to the real values of the other seven.
	 */
	public void validatePK() throws Exception {
		if (MELHOR == null || CODEMP == null || CODFUNC == null || REFERENCIA == null || CODEVENTO == null
				|| SEQUENCIA == null || ORIGEM == null || TIPOMEDIA == null) {
			// The exception is passed through SKError.registry with code PES_E01334 and the
			// returned object is cast back, so the cast fails with ClassCastException if registry
			// hands back anything other than an IllegalArgumentException.
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01334",
					new IllegalArgumentException(
							"Erro ao realizar operação. Motivo: Elemento da PK não pode ser nulo. [" + "MELHOR: "
									+ MELHOR + " | " + "CODEMP" + ": " + CODEMP + " | " + "CODFUNC" + ": " + CODFUNC
									+ " | " + "REFERENCIA" + ": " + REFERENCIA + " | " + "CODEVENTO" + ": " + CODEVENTO
									+ " | " + "SEQUENCIA" + ": " + SEQUENCIA + " | " + "ORIGEM" + ": " + ORIGEM + " | "
									+ "TIPOMEDIA" + ": " + TIPOMEDIA + "]"));
		}
	}

	/**
	 * Inserts all 58 fields of this object as a new row; it does not call validatePK itself, so
	 * when used directly rather than through saveOrUpdate the caller must make sure the key fields
	 * are set.
	 */
	public void insert(JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		// Column list and placeholder list must stay in the same order and both name every field;
		// a column added to the table needs a field, a placeholder here, a setNamedParameter call
		// below and a matching read in both finders.
		String query = "INSERT INTO TFPNEWMED (MESANO10,MESANO11,MESANO12,IND01,IND02,IND03,IND04,IND05,IND06,IND07,IND08,IND09,IND10,IND11,IND12,TOTAL,MEDIA,CODUSU,DTALTER,DOISPERIODOS,MELHOR,REFLEXIVOS,DTINIAQUISITIVO,DTFIMAQUISITIVO,TRESPERIODOS,INPC,MESPARTICIPA,IGPM,EHMEDIAESPECIAL,VLR01,VLR02,VLR03,VLR04,VLR05,VLR06,VLR07,VLR08,VLR09,VLR10,VLR11,VLR12,MESANO01,MESANO02,MESANO03,MESANO04,MESANO05,MESANO06,MESANO07,MESANO08,MESANO09,CODEMP,CODFUNC,REFERENCIA,CODEVENTO,SEQUENCIA,ORIGEM,TIPOMEDIA,SALBASEMEDIA)"
				+ "VALUES " + "(:MESANO10,:MESANO11,:MESANO12,:IND01,:IND02,:IND03,:IND04,:IND05,:IND06,:IND07,:IND08,:IND09,:IND10,:IND11,:IND12,:TOTAL,:MEDIA,:CODUSU,:DTALTER,:DOISPERIODOS,:MELHOR,:REFLEXIVOS,:DTINIAQUISITIVO,:DTFIMAQUISITIVO,:TRESPERIODOS,:INPC,:MESPARTICIPA,:IGPM,:EHMEDIAESPECIAL,:VLR01,:VLR02,:VLR03,:VLR04,:VLR05,:VLR06,:VLR07,:VLR08,:VLR09,:VLR10,:VLR11,:VLR12,:MESANO01,:MESANO02,:MESANO03,:MESANO04,:MESANO05,:MESANO06,:MESANO07,:MESANO08,:MESANO09,:CODEMP,:CODFUNC,:REFERENCIA,:CODEVENTO,:SEQUENCIA,:ORIGEM,:TIPOMEDIA,:SALBASEMEDIA)";
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("MESANO10", MESANO10);
			sql.setNamedParameter("MESANO11", MESANO11);
			sql.setNamedParameter("MESANO12", MESANO12);
			sql.setNamedParameter("IND01", IND01);
			sql.setNamedParameter("IND02", IND02);
			sql.setNamedParameter("IND03", IND03);
			sql.setNamedParameter("IND04", IND04);
			sql.setNamedParameter("IND05", IND05);
			sql.setNamedParameter("IND06", IND06);
			sql.setNamedParameter("IND07", IND07);
			sql.setNamedParameter("IND08", IND08);
			sql.setNamedParameter("IND09", IND09);
			sql.setNamedParameter("IND10", IND10);
			sql.setNamedParameter("IND11", IND11);
			sql.setNamedParameter("IND12", IND12);
			sql.setNamedParameter("TOTAL", TOTAL);
			sql.setNamedParameter("MEDIA", MEDIA);
			sql.setNamedParameter("CODUSU", CODUSU);
			sql.setNamedParameter("DTALTER", DTALTER);
			sql.setNamedParameter("DOISPERIODOS", DOISPERIODOS);
			sql.setNamedParameter("MELHOR", MELHOR);
			sql.setNamedParameter("REFLEXIVOS", REFLEXIVOS);
			sql.setNamedParameter("DTINIAQUISITIVO", DTINIAQUISITIVO);
			sql.setNamedParameter("DTFIMAQUISITIVO", DTFIMAQUISITIVO);
			sql.setNamedParameter("TRESPERIODOS", TRESPERIODOS);
			sql.setNamedParameter("INPC", INPC);
			sql.setNamedParameter("MESPARTICIPA", MESPARTICIPA);
			sql.setNamedParameter("IGPM", IGPM);
			sql.setNamedParameter("EHMEDIAESPECIAL", EHMEDIAESPECIAL);
			sql.setNamedParameter("VLR01", VLR01);
			sql.setNamedParameter("VLR02", VLR02);
			sql.setNamedParameter("VLR03", VLR03);
			sql.setNamedParameter("VLR04", VLR04);
			sql.setNamedParameter("VLR05", VLR05);
			sql.setNamedParameter("VLR06", VLR06);
			sql.setNamedParameter("VLR07", VLR07);
			sql.setNamedParameter("VLR08", VLR08);
			sql.setNamedParameter("VLR09", VLR09);
			sql.setNamedParameter("VLR10", VLR10);
			sql.setNamedParameter("VLR11", VLR11);
			sql.setNamedParameter("VLR12", VLR12);
			sql.setNamedParameter("MESANO01", MESANO01);
			sql.setNamedParameter("MESANO02", MESANO02);
			sql.setNamedParameter("MESANO03", MESANO03);
			sql.setNamedParameter("MESANO04", MESANO04);
			sql.setNamedParameter("MESANO05", MESANO05);
			sql.setNamedParameter("MESANO06", MESANO06);
			sql.setNamedParameter("MESANO07", MESANO07);
			sql.setNamedParameter("MESANO08", MESANO08);
			sql.setNamedParameter("MESANO09", MESANO09);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("REFERENCIA", REFERENCIA);
			sql.setNamedParameter("CODEVENTO", CODEVENTO);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
			sql.setNamedParameter("ORIGEM", ORIGEM);
			sql.setNamedParameter("TIPOMEDIA", TIPOMEDIA);
			sql.setNamedParameter("SALBASEMEDIA", SALBASEMEDIA);
			// Runs the INSERT once; if a row with the same key already exists, the outcome depends
			// on the table's constraints, which is why saveOrUpdate checks with findByPK first.
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Rewrites every column of the row whose key equals this object's key fields. Because the SET
	 * list and the WHERE clause use the same named parameters, the key columns are written back
	 * with the values they are matched on, so the row keeps its key.
	 */
	public void updateByPK(JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		// To move a row to a new key this method cannot be used alone, since changing a key field
		// changes the WHERE match as well; the old row would stay as it is.
		String query = "UPDATE TFPNEWMED SET MESANO10=:MESANO10, MESANO11=:MESANO11, MESANO12=:MESANO12, IND01=:IND01, IND02=:IND02, IND03=:IND03, IND04=:IND04, IND05=:IND05, IND06=:IND06, IND07=:IND07, IND08=:IND08, IND09=:IND09, IND10=:IND10, IND11=:IND11, IND12=:IND12, TOTAL=:TOTAL, MEDIA=:MEDIA, CODUSU=:CODUSU, DTALTER=:DTALTER, DOISPERIODOS=:DOISPERIODOS, MELHOR=:MELHOR, REFLEXIVOS=:REFLEXIVOS, DTINIAQUISITIVO=:DTINIAQUISITIVO, DTFIMAQUISITIVO=:DTFIMAQUISITIVO, TRESPERIODOS=:TRESPERIODOS, INPC=:INPC, MESPARTICIPA=:MESPARTICIPA, IGPM=:IGPM, EHMEDIAESPECIAL=:EHMEDIAESPECIAL, VLR01=:VLR01, VLR02=:VLR02, VLR03=:VLR03, VLR04=:VLR04, VLR05=:VLR05, VLR06=:VLR06, VLR07=:VLR07, VLR08=:VLR08, VLR09=:VLR09, VLR10=:VLR10, VLR11=:VLR11, VLR12=:VLR12, MESANO01=:MESANO01, MESANO02=:MESANO02, MESANO03=:MESANO03, MESANO04=:MESANO04, MESANO05=:MESANO05, MESANO06=:MESANO06, MESANO07=:MESANO07, MESANO08=:MESANO08, MESANO09=:MESANO09, CODEMP=:CODEMP, CODFUNC=:CODFUNC, REFERENCIA=:REFERENCIA, CODEVENTO=:CODEVENTO, SEQUENCIA=:SEQUENCIA, ORIGEM=:ORIGEM, TIPOMEDIA=:TIPOMEDIA, SALBASEMEDIA=:SALBASEMEDIA WHERE MELHOR=:MELHOR AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA AND CODEVENTO=:CODEVENTO AND SEQUENCIA=:SEQUENCIA AND ORIGEM=:ORIGEM AND TIPOMEDIA=:TIPOMEDIA";
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("MESANO10", MESANO10);
			sql.setNamedParameter("MESANO11", MESANO11);
			sql.setNamedParameter("MESANO12", MESANO12);
			sql.setNamedParameter("IND01", IND01);
			sql.setNamedParameter("IND02", IND02);
			sql.setNamedParameter("IND03", IND03);
			sql.setNamedParameter("IND04", IND04);
			sql.setNamedParameter("IND05", IND05);
			sql.setNamedParameter("IND06", IND06);
			sql.setNamedParameter("IND07", IND07);
			sql.setNamedParameter("IND08", IND08);
			sql.setNamedParameter("IND09", IND09);
			sql.setNamedParameter("IND10", IND10);
			sql.setNamedParameter("IND11", IND11);
			sql.setNamedParameter("IND12", IND12);
			sql.setNamedParameter("TOTAL", TOTAL);
			sql.setNamedParameter("MEDIA", MEDIA);
			sql.setNamedParameter("CODUSU", CODUSU);
			sql.setNamedParameter("DTALTER", DTALTER);
			sql.setNamedParameter("DOISPERIODOS", DOISPERIODOS);
			sql.setNamedParameter("MELHOR", MELHOR);
			sql.setNamedParameter("REFLEXIVOS", REFLEXIVOS);
			sql.setNamedParameter("DTINIAQUISITIVO", DTINIAQUISITIVO);
			sql.setNamedParameter("DTFIMAQUISITIVO", DTFIMAQUISITIVO);
			sql.setNamedParameter("TRESPERIODOS", TRESPERIODOS);
			sql.setNamedParameter("INPC", INPC);
			sql.setNamedParameter("MESPARTICIPA", MESPARTICIPA);
			sql.setNamedParameter("IGPM", IGPM);
			sql.setNamedParameter("EHMEDIAESPECIAL", EHMEDIAESPECIAL);
			sql.setNamedParameter("VLR01", VLR01);
			sql.setNamedParameter("VLR02", VLR02);
			sql.setNamedParameter("VLR03", VLR03);
			sql.setNamedParameter("VLR04", VLR04);
			sql.setNamedParameter("VLR05", VLR05);
			sql.setNamedParameter("VLR06", VLR06);
			sql.setNamedParameter("VLR07", VLR07);
			sql.setNamedParameter("VLR08", VLR08);
			sql.setNamedParameter("VLR09", VLR09);
			sql.setNamedParameter("VLR10", VLR10);
			sql.setNamedParameter("VLR11", VLR11);
			sql.setNamedParameter("VLR12", VLR12);
			sql.setNamedParameter("MESANO01", MESANO01);
			sql.setNamedParameter("MESANO02", MESANO02);
			sql.setNamedParameter("MESANO03", MESANO03);
			sql.setNamedParameter("MESANO04", MESANO04);
			sql.setNamedParameter("MESANO05", MESANO05);
			sql.setNamedParameter("MESANO06", MESANO06);
			sql.setNamedParameter("MESANO07", MESANO07);
			sql.setNamedParameter("MESANO08", MESANO08);
			sql.setNamedParameter("MESANO09", MESANO09);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("REFERENCIA", REFERENCIA);
			sql.setNamedParameter("CODEVENTO", CODEVENTO);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
			sql.setNamedParameter("ORIGEM", ORIGEM);
			sql.setNamedParameter("TIPOMEDIA", TIPOMEDIA);
			sql.setNamedParameter("SALBASEMEDIA", SALBASEMEDIA);
			// Runs the UPDATE even when no row matches; nothing here checks the affected row
			// count, so a missing row is not reported.
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Deletes the row whose key equals this object's eight key fields, without calling validatePK
	 * and without checking whether a row was removed.
	 */
	public void deleteByPK(JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		// A null key field binds SQL NULL, which "=" never matches, so such a call deletes
		// nothing.
		String query = "DELETE FROM TFPNEWMED WHERE MELHOR=:MELHOR AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA AND CODEVENTO=:CODEVENTO AND SEQUENCIA=:SEQUENCIA AND ORIGEM=:ORIGEM AND TIPOMEDIA=:TIPOMEDIA";
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("MELHOR", MELHOR);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("REFERENCIA", REFERENCIA);
			sql.setNamedParameter("CODEVENTO", CODEVENTO);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
			sql.setNamedParameter("ORIGEM", ORIGEM);
			sql.setNamedParameter("TIPOMEDIA", TIPOMEDIA);
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Deletes every row matching the caller's condition, binding params by name as findByCriteria
	 * does, and it is static, so no instance is needed.
	 */
	public static void deleteByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
		NativeSql sql = null;
		String query = "DELETE FROM TFPNEWMED WHERE " + where;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			// Unlike findByCriteria, an empty params map is refused before anything runs, so a
			// where text without placeholders, for example "1=1", can never reach the DELETE; a
			// null map throws on size() instead.
			if (params.size() > 0) {
				Iterator<String> paramsIter = params.keySet().iterator();
				while (paramsIter.hasNext()) {
					String param = paramsIter.next();
					sql.setNamedParameter(param, params.get(param));
				}
			} else {
				// Uses error code PES_E01335 with the same registry-and-cast pattern as
				// validatePK, and the finally block still releases the statement.
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01335",
						new IllegalArgumentException("Condições Inválidas!"));
			}
			// Runs only after every parameter is bound; the number of deleted rows is not returned
			// to the caller.
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Getters return the stored references directly; String and BigDecimal values are immutable,
	 * so sharing them is harmless.
	 */
	public String getMESANO10() {
		return MESANO10;
	}

	public String getMESANO11() {
		return MESANO11;
	}

	public String getMESANO12() {
		return MESANO12;
	}

	public BigDecimal getIND01() {
		return IND01;
	}

	public BigDecimal getIND02() {
		return IND02;
	}

	public BigDecimal getIND03() {
		return IND03;
	}

	public BigDecimal getIND04() {
		return IND04;
	}

	public BigDecimal getIND05() {
		return IND05;
	}

	public BigDecimal getIND06() {
		return IND06;
	}

	public BigDecimal getIND07() {
		return IND07;
	}

	public BigDecimal getIND08() {
		return IND08;
	}

	public BigDecimal getIND09() {
		return IND09;
	}

	public BigDecimal getIND10() {
		return IND10;
	}

	public BigDecimal getIND11() {
		return IND11;
	}

	public BigDecimal getIND12() {
		return IND12;
	}

	public BigDecimal getTOTAL() {
		return TOTAL;
	}

	public BigDecimal getMEDIA() {
		return MEDIA;
	}

	public BigDecimal getCODUSU() {
		return CODUSU;
	}

	public Timestamp getDTALTER() {
		return DTALTER;
	}

	public String getDOISPERIODOS() {
		return DOISPERIODOS;
	}

	/**
	 * MELHOR is part of the key, so the value returned here is the one findByPK, updateByPK and
	 * deleteByPK match on.
	 */
	public String getMELHOR() {
		return MELHOR;
	}

	public String getREFLEXIVOS() {
		return REFLEXIVOS;
	}

	public Timestamp getDTINIAQUISITIVO() {
		return DTINIAQUISITIVO;
	}

	public Timestamp getDTFIMAQUISITIVO() {
		return DTFIMAQUISITIVO;
	}

	public String getTRESPERIODOS() {
		return TRESPERIODOS;
	}

	public String getINPC() {
		return INPC;
	}

	public String getMESPARTICIPA() {
		return MESPARTICIPA;
	}

	public String getIGPM() {
		return IGPM;
	}

	public String getEHMEDIAESPECIAL() {
		return EHMEDIAESPECIAL;
	}

	public BigDecimal getVLR01() {
		return VLR01;
	}

	public BigDecimal getVLR02() {
		return VLR02;
	}

	public BigDecimal getVLR03() {
		return VLR03;
	}

	public BigDecimal getVLR04() {
		return VLR04;
	}

	public BigDecimal getVLR05() {
		return VLR05;
	}

	public BigDecimal getVLR06() {
		return VLR06;
	}

	public BigDecimal getVLR07() {
		return VLR07;
	}

	public BigDecimal getVLR08() {
		return VLR08;
	}

	public BigDecimal getVLR09() {
		return VLR09;
	}

	public BigDecimal getVLR10() {
		return VLR10;
	}

	public BigDecimal getVLR11() {
		return VLR11;
	}

	public BigDecimal getVLR12() {
		return VLR12;
	}

	public String getMESANO01() {
		return MESANO01;
	}

	public String getMESANO02() {
		return MESANO02;
	}

	public String getMESANO03() {
		return MESANO03;
	}

	public String getMESANO04() {
		return MESANO04;
	}

	public String getMESANO05() {
		return MESANO05;
	}

	public String getMESANO06() {
		return MESANO06;
	}

	public String getMESANO07() {
		return MESANO07;
	}

	public String getMESANO08() {
		return MESANO08;
	}

	public String getMESANO09() {
		return MESANO09;
	}

	public BigDecimal getCODEMP() {
		return CODEMP;
	}

	public BigDecimal getCODFUNC() {
		return CODFUNC;
	}

	/**
	 * Returns the object's own Timestamp, and Timestamp is mutable, so calling setTime on the
	 * returned value changes this object's key and with it the row that updateByPK and deleteByPK
	 * will target.
	 */
	public Timestamp getREFERENCIA() {
		return REFERENCIA;
	}

	public BigDecimal getCODEVENTO() {
		return CODEVENTO;
	}

	public BigDecimal getSEQUENCIA() {
		return SEQUENCIA;
	}

	public String getORIGEM() {
		return ORIGEM;
	}

	public String getTIPOMEDIA() {
		return TIPOMEDIA;
	}

	public BigDecimal getSALBASEMEDIA() {
		return SALBASEMEDIA;
	}

	/**
	 * Setters store the value as given, with no checks; a null is accepted here and only rejected
	 * later for key fields, by validatePK.
	 */
	public void setMESANO10(String mESANO10) {
		MESANO10 = mESANO10;
	}

	public void setMESANO11(String mESANO11) {
		MESANO11 = mESANO11;
	}

	public void setMESANO12(String mESANO12) {
		MESANO12 = mESANO12;
	}

	public void setIND01(BigDecimal iND01) {
		IND01 = iND01;
	}

	public void setIND02(BigDecimal iND02) {
		IND02 = iND02;
	}

	public void setIND03(BigDecimal iND03) {
		IND03 = iND03;
	}

	public void setIND04(BigDecimal iND04) {
		IND04 = iND04;
	}

	public void setIND05(BigDecimal iND05) {
		IND05 = iND05;
	}

	public void setIND06(BigDecimal iND06) {
		IND06 = iND06;
	}

	public void setIND07(BigDecimal iND07) {
		IND07 = iND07;
	}

	public void setIND08(BigDecimal iND08) {
		IND08 = iND08;
	}

	public void setIND09(BigDecimal iND09) {
		IND09 = iND09;
	}

	public void setIND10(BigDecimal iND10) {
		IND10 = iND10;
	}

	public void setIND11(BigDecimal iND11) {
		IND11 = iND11;
	}

	public void setIND12(BigDecimal iND12) {
		IND12 = iND12;
	}

	public void setTOTAL(BigDecimal tOTAL) {
		TOTAL = tOTAL;
	}

	public void setMEDIA(BigDecimal mEDIA) {
		MEDIA = mEDIA;
	}

	public void setCODUSU(BigDecimal cODUSU) {
		CODUSU = cODUSU;
	}

	public void setDTALTER(Timestamp dTALTER) {
		DTALTER = dTALTER;
	}

	public void setDOISPERIODOS(String dOISPERIODOS) {
		DOISPERIODOS = dOISPERIODOS;
	}

	/**
	 * Changing MELHOR, or any other key field, on an object loaded by findByPK makes later
	 * updateByPK or deleteByPK calls target a different row, while saveOrUpdate would then insert
	 * a new row if the new key has none.
	 */
	public void setMELHOR(String mELHOR) {
		MELHOR = mELHOR;
	}

	public void setREFLEXIVOS(String rEFLEXIVOS) {
		REFLEXIVOS = rEFLEXIVOS;
	}

	public void setDTINIAQUISITIVO(Timestamp dTINIAQUISITIVO) {
		DTINIAQUISITIVO = dTINIAQUISITIVO;
	}

	public void setDTFIMAQUISITIVO(Timestamp dTFIMAQUISITIVO) {
		DTFIMAQUISITIVO = dTFIMAQUISITIVO;
	}

	public void setTRESPERIODOS(String tRESPERIODOS) {
		TRESPERIODOS = tRESPERIODOS;
	}

	public void setINPC(String iNPC) {
		INPC = iNPC;
	}

	public void setMESPARTICIPA(String mESPARTICIPA) {
		MESPARTICIPA = mESPARTICIPA;
	}

	public void setIGPM(String iGPM) {
		IGPM = iGPM;
	}

	public void setEHMEDIAESPECIAL(String eHMEDIAESPECIAL) {
		EHMEDIAESPECIAL = eHMEDIAESPECIAL;
	}

	public void setVLR01(BigDecimal vLR01) {
		VLR01 = vLR01;
	}

	public void setVLR02(BigDecimal vLR02) {
		VLR02 = vLR02;
	}

	public void setVLR03(BigDecimal vLR03) {
		VLR03 = vLR03;
	}

	public void setVLR04(BigDecimal vLR04) {
		VLR04 = vLR04;
	}

	public void setVLR05(BigDecimal vLR05) {
		VLR05 = vLR05;
	}

	public void setVLR06(BigDecimal vLR06) {
		VLR06 = vLR06;
	}

	public void setVLR07(BigDecimal vLR07) {
		VLR07 = vLR07;
	}

	public void setVLR08(BigDecimal vLR08) {
		VLR08 = vLR08;
	}

	public void setVLR09(BigDecimal vLR09) {
		VLR09 = vLR09;
	}

	public void setVLR10(BigDecimal vLR10) {
		VLR10 = vLR10;
	}

	public void setVLR11(BigDecimal vLR11) {
		VLR11 = vLR11;
	}

	public void setVLR12(BigDecimal vLR12) {
		VLR12 = vLR12;
	}

	public void setMESANO01(String mESANO01) {
		MESANO01 = mESANO01;
	}

	public void setMESANO02(String mESANO02) {
		MESANO02 = mESANO02;
	}

	public void setMESANO03(String mESANO03) {
		MESANO03 = mESANO03;
	}

	public void setMESANO04(String mESANO04) {
		MESANO04 = mESANO04;
	}

	public void setMESANO05(String mESANO05) {
		MESANO05 = mESANO05;
	}

	public void setMESANO06(String mESANO06) {
		MESANO06 = mESANO06;
	}

	public void setMESANO07(String mESANO07) {
		MESANO07 = mESANO07;
	}

	public void setMESANO08(String mESANO08) {
		MESANO08 = mESANO08;
	}

	public void setMESANO09(String mESANO09) {
		MESANO09 = mESANO09;
	}

	/**
	 * CODEMP and the key setters after it follow the same rule as setMELHOR: they change which row
	 * this object stands for.
	 */
	public void setCODEMP(BigDecimal cODEMP) {
		CODEMP = cODEMP;
	}

	public void setCODFUNC(BigDecimal cODFUNC) {
		CODFUNC = cODFUNC;
	}

	/**
	 * Keeps the caller's Timestamp reference, so changing that Timestamp later also changes this
	 * object's key.
	 */
	public void setREFERENCIA(Timestamp rEFERENCIA) {
		REFERENCIA = rEFERENCIA;
	}

	public void setCODEVENTO(BigDecimal cODEVENTO) {
		CODEVENTO = cODEVENTO;
	}

	public void setSEQUENCIA(BigDecimal sEQUENCIA) {
		SEQUENCIA = sEQUENCIA;
	}

	public void setORIGEM(String oRIGEM) {
		ORIGEM = oRIGEM;
	}

	public void setTIPOMEDIA(String tIPOMEDIA) {
		TIPOMEDIA = tIPOMEDIA;
	}

	/**
	 * SALBASEMEDIA is not part of the key, so changing it only alters what insert or updateByPK
	 * will write.
	 */
	public void setSALBASEMEDIA(BigDecimal sALBASEMEDIA) {
		SALBASEMEDIA = sALBASEMEDIA;
	}

}
