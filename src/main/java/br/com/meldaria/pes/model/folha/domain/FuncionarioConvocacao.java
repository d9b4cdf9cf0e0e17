/*
 * Maps rows of table TFPFCTI, keyed by the three columns CODCONV, CODEMP and CODFUNC, to objects
 * of this class and writes them back through NativeSql on a JdbcWrapper the caller passes in. The
 * static finders read rows into new objects. The instance methods insert, update or delete the row
 * that matches the object's current key fields, and saveOrUpdate chooses between insert and update
 * by first looking the row up. Each method builds its own NativeSql, binds named parameters and
 * releases the statement in a finally block, so no statement or result set outlives a call.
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
import java.util.List;
import java.util.Map;

public class FuncionarioConvocacao {

	/**
	 * Each field holds the column of the same name; CODCONV, CODEMP and CODFUNC together form the
	 * key used by every by-PK query and checked by validatePK, while the other fields may be null
	 * and are written as they are.
	 */
	private String CALCULADO;
	private BigDecimal SEQFOLHA;
	private String USADIACARGAHR;
	private String ACEITOUCONV;
	private String EMAILENV;
	private BigDecimal CODCONV;
	private BigDecimal CODEMP;
	private BigDecimal CODFUNC;
	private Timestamp DTINICIO;
	private Timestamp DTFIM;
	private String COMPARECEU;
	private String TIPLOCALTRAB;
	private Timestamp DTPREVPGTO;

	public FuncionarioConvocacao() {
	}

	public FuncionarioConvocacao(String CALCULADO, BigDecimal SEQFOLHA, String USADIACARGAHR, String ACEITOUCONV,
			String EMAILENV, BigDecimal CODCONV, BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp DTINICIO,
			Timestamp DTFIM, String COMPARECEU, String TIPLOCALTRAB, Timestamp DTPREVPGTO) {
		this.CALCULADO = CALCULADO;
		this.SEQFOLHA = SEQFOLHA;
		this.USADIACARGAHR = USADIACARGAHR;
		this.ACEITOUCONV = ACEITOUCONV;
		this.EMAILENV = EMAILENV;
		this.CODCONV = CODCONV;
		this.CODEMP = CODEMP;
		this.CODFUNC = CODFUNC;
		this.DTINICIO = DTINICIO;
		this.DTFIM = DTFIM;
		this.COMPARECEU = COMPARECEU;
		this.TIPLOCALTRAB = TIPLOCALTRAB;
		this.DTPREVPGTO = DTPREVPGTO;
	}

	/**
	 * Key-only constructor: every non-key field stays null, so calling insert or updateByPK on
	 * such an object writes nulls into those columns; it fits deleteByPK or a key to pass around.
	 */
	public FuncionarioConvocacao(BigDecimal CODCONV, BigDecimal CODEMP, BigDecimal CODFUNC) {
		this.CALCULADO = null;
		this.SEQFOLHA = null;
		this.USADIACARGAHR = null;
		this.ACEITOUCONV = null;
		this.EMAILENV = null;
		this.CODCONV = CODCONV;
		this.CODEMP = CODEMP;
		this.CODFUNC = CODFUNC;
		this.DTINICIO = null;
		this.DTFIM = null;
		this.COMPARECEU = null;
		this.TIPLOCALTRAB = null;
		this.DTPREVPGTO = null;
	}

	/**
	 * Returns null when no row matches or when the matching row has a null CODCONV; otherwise it
	 * builds an object from the row's columns, but the three key fields are taken from the
	 * arguments rather than read back from the row.
	 */
	public static FuncionarioConvocacao findByPK(JdbcWrapper jdbc, BigDecimal CODCONV, BigDecimal CODEMP,
			BigDecimal CODFUNC) throws Exception {
		FuncionarioConvocacao obj = null;
		NativeSql sql = null;
		ResultSet rs = null;

		String query = "SELECT * FROM TFPFCTI WHERE CODCONV=:CODCONV AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC";
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODCONV", CODCONV);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);

			rs = sql.executeQuery();
			// Only the first row is read; any further rows returned for the same key are ignored.
			if (rs.next()) {
				BigDecimal codConvEncontrado = rs.getBigDecimal("CODCONV");
				if (codConvEncontrado != null) {
					String CALCULADO = rs.getString("CALCULADO");
					BigDecimal SEQFOLHA = rs.getBigDecimal("SEQFOLHA");
					String USADIACARGAHR = rs.getString("USADIACARGAHR");
					String ACEITOUCONV = rs.getString("ACEITOUCONV");
					String EMAILENV = rs.getString("EMAILENV");
					Timestamp DTINICIO = rs.getTimestamp("DTINICIO");
					Timestamp DTFIM = rs.getTimestamp("DTFIM");
					String COMPARECEU = rs.getString("COMPARECEU");
					String TIPLOCALTRAB = rs.getString("TIPLOCALTRAB");
					Timestamp DTPREVPGTO = rs.getTimestamp("DTPREVPGTO");

					obj = new FuncionarioConvocacao(CALCULADO, SEQFOLHA, USADIACARGAHR, ACEITOUCONV, EMAILENV, CODCONV,
							CODEMP, CODFUNC, DTINICIO, DTFIM, COMPARECEU, TIPLOCALTRAB, DTPREVPGTO);
				}
			}
		} catch (Exception e) {
			// Rethrowing keeps the original exception, and the finally block below still releases
			// the result set and statement.
			throw e;
		} finally {
			// A failure while closing the result set is printed and swallowed, so releaseResources
			// still runs and an exception from the query itself is not replaced.
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e1) {
				rs = null;
				e1.printStackTrace();
			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return obj;
	}

	/**
	 * Runs the same query as findByPK but only reports whether a row came back with a non-null
	 * CODCONV; the early return still passes through finally, so resources are released on the
	 * true path as well.
	 */
	public static boolean existsByPK(JdbcWrapper jdbc, BigDecimal CODCONV, BigDecimal CODEMP, BigDecimal CODFUNC)
			throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;

		String query = "SELECT * FROM TFPFCTI WHERE CODCONV=:CODCONV AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC";
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODCONV", CODCONV);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);

			rs = sql.executeQuery();
			if (rs.next()) {
				// The CODCONV parameter is reused to hold the column value; the argument's value
				// is no longer needed once it has been bound.
				CODCONV = rs.getBigDecimal("CODCONV");
				if (CODCONV != null) {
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
			} catch (Exception e1) {
				rs = null;
				e1.printStackTrace();
			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return false;
	}

	/**
	 * The where text is appended verbatim after "WHERE", so it must be a complete SQL condition
	 * whose :name placeholders match the keys of params, and params must not be null because its
	 * size is read. For example, where "CODEMP = :CODEMP AND CALCULADO = :CALC" with params
	 * {CODEMP=1, CALC="S"} returns every row of company 1 with CALCULADO set to "S".
	 */
	public static List<FuncionarioConvocacao> findByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params)
			throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		List<FuncionarioConvocacao> list = null;

		String query = "SELECT * FROM TFPFCTI WHERE " + where;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			// An empty map binds nothing, so the where text must then contain no placeholders.
			if (params.size() > 0) {
				for (String param : params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}
			}

			// The list is created before the query runs, so a query with no matching rows returns
			// an empty list rather than null.
			list = new ArrayList<FuncionarioConvocacao>();

			rs = sql.executeQuery();
			while (rs.next()) {
				String CALCULADO = rs.getString("CALCULADO");
				BigDecimal SEQFOLHA = rs.getBigDecimal("SEQFOLHA");
				String USADIACARGAHR = rs.getString("USADIACARGAHR");
				String ACEITOUCONV = rs.getString("ACEITOUCONV");
				String EMAILENV = rs.getString("EMAILENV");
				BigDecimal CODCONV = rs.getBigDecimal("CODCONV");
				BigDecimal CODEMP = rs.getBigDecimal("CODEMP");
				BigDecimal CODFUNC = rs.getBigDecimal("CODFUNC");
				Timestamp DTINICIO = rs.getTimestamp("DTINICIO");
				Timestamp DTFIM = rs.getTimestamp("DTFIM");
				String COMPARECEU = rs.getString("COMPARECEU");
				String TIPLOCALTRAB = rs.getString("TIPLOCALTRAB");
				Timestamp DTPREVPGTO = rs.getTimestamp("DTPREVPGTO");
				// Unlike findByPK, the key fields here come from the row itself, since no key was
				// passed in.
				FuncionarioConvocacao obj = new FuncionarioConvocacao(CALCULADO, SEQFOLHA, USADIACARGAHR, ACEITOUCONV,
						EMAILENV, CODCONV, CODEMP, CODFUNC, DTINICIO, DTFIM, COMPARECEU, TIPLOCALTRAB, DTPREVPGTO);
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
			} catch (Exception e1) {
				rs = null;
				e1.printStackTrace();
			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return list;
	}

	/**
	 * validatePK runs first, so a null key part raises PES_E00636 before any query is sent; the
	 * lookup then decides between insert when no row exists and updateByPK when one does, as two
	 * separate statements.
	 */
	public void saveOrUpdate(JdbcWrapper jdbc) throws Exception {
		try {
			validatePK();

			FuncionarioConvocacao obj = findByPK(jdbc, this.CODCONV, this.CODEMP, this.CODFUNC);
			if (obj == null) {
				this.insert(jdbc);
			} else {
				this.updateByPK(jdbc);
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * The registered error's message lists all three key values, for example "[CODCONV: 5 |
	 * CODEMP: 1 | CODFUNC: null]", so the log shows which part was missing.
	 */
	public void validatePK() throws Exception {
		if (this.CODCONV == null || this.CODEMP == null || this.CODFUNC == null)
			throw SKError.registry(TSLevel.ERROR, "PES_E00636",
					new IllegalArgumentException(
							"Erro ao realizar operação. Motivo: Elemento da PK não pode ser nulo. [CODCONV: "
									+ this.CODCONV + " | " + "CODEMP" + ": " + this.CODEMP + " | " + "CODFUNC" + ": "
									+ this.CODFUNC + "]"));
	}

	/**
	 * Writes all thirteen fields as one new row, nulls included; it does not call validatePK
	 * itself, as saveOrUpdate does that before it reaches here.
	 */
	public void insert(JdbcWrapper jdbc) throws Exception {
		String query = "INSERT INTO TFPFCTI (CALCULADO,SEQFOLHA,USADIACARGAHR,ACEITOUCONV,EMAILENV,CODCONV,CODEMP,CODFUNC,DTINICIO,DTFIM,COMPARECEU,TIPLOCALTRAB,DTPREVPGTO)VALUES (:CALCULADO,:SEQFOLHA,:USADIACARGAHR,:ACEITOUCONV,:EMAILENV,:CODCONV,:CODEMP,:CODFUNC,:DTINICIO,:DTFIM,:COMPARECEU,:TIPLOCALTRAB,:DTPREVPGTO)";

		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			sql.setNamedParameter("CALCULADO", this.CALCULADO);
			sql.setNamedParameter("SEQFOLHA", this.SEQFOLHA);
			sql.setNamedParameter("USADIACARGAHR", this.USADIACARGAHR);
			sql.setNamedParameter("ACEITOUCONV", this.ACEITOUCONV);
			sql.setNamedParameter("EMAILENV", this.EMAILENV);
			sql.setNamedParameter("CODCONV", this.CODCONV);
			sql.setNamedParameter("CODEMP", this.CODEMP);
			sql.setNamedParameter("CODFUNC", this.CODFUNC);
			sql.setNamedParameter("DTINICIO", this.DTINICIO);
			sql.setNamedParameter("DTFIM", this.DTFIM);
			sql.setNamedParameter("COMPARECEU", this.COMPARECEU);
			sql.setNamedParameter("TIPLOCALTRAB", this.TIPLOCALTRAB);
			sql.setNamedParameter("DTPREVPGTO", this.DTPREVPGTO);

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
	 * The SET list also assigns the three key columns, using the same values as the WHERE clause,
	 * so the key never changes; every other column is overwritten with the current field values,
	 * nulls included, and when no row matches this code raises no error.
	 */
	public void updateByPK(JdbcWrapper jdbc) throws Exception {
		String query = "UPDATE TFPFCTI SET CALCULADO=:CALCULADO, SEQFOLHA=:SEQFOLHA, USADIACARGAHR=:USADIACARGAHR, ACEITOUCONV=:ACEITOUCONV, EMAILENV=:EMAILENV, CODCONV=:CODCONV, CODEMP=:CODEMP, CODFUNC=:CODFUNC, DTINICIO=:DTINICIO, DTFIM=:DTFIM, COMPARECEU=:COMPARECEU, TIPLOCALTRAB=:TIPLOCALTRAB, DTPREVPGTO=:DTPREVPGTO WHERE CODCONV=:CODCONV AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC";

		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			sql.setNamedParameter("CALCULADO", this.CALCULADO);
			sql.setNamedParameter("SEQFOLHA", this.SEQFOLHA);
			sql.setNamedParameter("USADIACARGAHR", this.USADIACARGAHR);
			sql.setNamedParameter("ACEITOUCONV", this.ACEITOUCONV);
			sql.setNamedParameter("EMAILENV", this.EMAILENV);
			sql.setNamedParameter("CODCONV", this.CODCONV);
			sql.setNamedParameter("CODEMP", this.CODEMP);
			sql.setNamedParameter("CODFUNC", this.CODFUNC);
			sql.setNamedParameter("DTINICIO", this.DTINICIO);
			sql.setNamedParameter("DTFIM", this.DTFIM);
			sql.setNamedParameter("COMPARECEU", this.COMPARECEU);
			sql.setNamedParameter("TIPLOCALTRAB", this.TIPLOCALTRAB);
			sql.setNamedParameter("DTPREVPGTO", this.DTPREVPGTO);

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
	 * Deletes the row that matches the current key fields; it does not call validatePK, so the key
	 * must be complete before calling.
	 */
	public void deleteByPK(JdbcWrapper jdbc) throws Exception {
		String query = "DELETE FROM TFPFCTI WHERE CODCONV=:CODCONV AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC";

		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODCONV", this.CODCONV);
			sql.setNamedParameter("CODEMP", this.CODEMP);
			sql.setNamedParameter("CODFUNC", this.CODFUNC);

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
	 * The where text is appended verbatim, as in findByCriteria, but an empty params map is
	 * rejected with PES_E00637 before anything runs, so a condition with no placeholders can never
	 * execute here; params must not be null.
	 */
	public static void deleteByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
		NativeSql sql = null;

		String query = "DELETE FROM TFPFCTI WHERE " + where;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			if (params.size() > 0) {
				for (String param : params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}
			} else {
				// The throw happens inside the try, so the finally block still releases the
				// statement that was already built.
				throw SKError.registry(TSLevel.ERROR, "PES_E00637", new IllegalArgumentException("Condições Inválidas!"));
			}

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
	 * Plain accessors follow: getters return the held references and setters do no checks, so a
	 * null key part set through them is caught only when validatePK runs.
	 */
	public String getCALCULADO() {
		return CALCULADO;
	}

	public BigDecimal getSEQFOLHA() {
		return SEQFOLHA;
	}

	public String getUSADIACARGAHR() {
		return USADIACARGAHR;
	}

	public String getACEITOUCONV() {
		return ACEITOUCONV;
	}

	public String getEMAILENV() {
		return EMAILENV;
	}

	public BigDecimal getCODCONV() {
		return CODCONV;
	}

	public BigDecimal getCODEMP() {
		return CODEMP;
	}

	public BigDecimal getCODFUNC() {
		return CODFUNC;
	}

	public Timestamp getDTINICIO() {
		return DTINICIO;
	}

	public Timestamp getDTFIM() {
		return DTFIM;
	}

	public String getCOMPARECEU() {
		return COMPARECEU;
	}

	public String getTIPLOCALTRAB() {
		return TIPLOCALTRAB;
	}

	public Timestamp getDTPREVPGTO() {
		return DTPREVPGTO;
	}

	public void setCALCULADO(String CALCULADO) {
		this.CALCULADO = CALCULADO;
	}

	public void setSEQFOLHA(BigDecimal SEQFOLHA) {
		this.SEQFOLHA = SEQFOLHA;
	}

	public void setUSADIACARGAHR(String USADIACARGAHR) {
		this.USADIACARGAHR = USADIACARGAHR;
	}

	public void setACEITOUCONV(String ACEITOUCONV) {
		this.ACEITOUCONV = ACEITOUCONV;
	}

	public void setEMAILENV(String EMAILENV) {
		this.EMAILENV = EMAILENV;
	}

	public void setCODCONV(BigDecimal CODCONV) {
		this.CODCONV = CODCONV;
	}

	public void setCODEMP(BigDecimal CODEMP) {
		this.CODEMP = CODEMP;
	}

	public void setCODFUNC(BigDecimal CODFUNC) {
		this.CODFUNC = CODFUNC;
	}

	public void setDTINICIO(Timestamp DTINICIO) {
		this.DTINICIO = DTINICIO;
	}

	public void setDTFIM(Timestamp DTFIM) {
		this.DTFIM = DTFIM;
	}

	public void setCOMPARECEU(String COMPARECEU) {
		this.COMPARECEU = COMPARECEU;
	}

	public void setTIPLOCALTRAB(String TIPLOCALTRAB) {
		this.TIPLOCALTRAB = TIPLOCALTRAB;
	}

	public void setDTPREVPGTO(Timestamp DTPREVPGTO) {
		this.DTPREVPGTO = DTPREVPGTO;
	}
}
