/*
 * Maps rows of table TFPOCO to Ocorrencia objects and writes them back, using NativeSql
 * named-parameter statements on a JdbcWrapper the caller supplies. Static finders look a row up by
 * NUOCOR, by company, employee and date, or by a caller-written WHERE clause. Each finder copies
 * the columns into locals and builds the object through the 23-argument constructor, so FALTA,
 * ABSENTEISMO and AFASTAMENTO are always null on anything read back. saveOrUpdate first checks
 * NUOCOR, then looks the row up, then inserts or updates. Each method opens its own NativeSql,
 * releases it in finally and rethrows any failure unchanged.
 */
package br.com.meldaria.pes.model.folha.domain.ponto;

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

/**
 * A mutable holder with one field per TFPOCO column, plus three String fields that appear in no
 * column list of the SQL in this class; all fields are package-visible, so same-package code can
 * bypass the accessors.
 */
public class Ocorrencia {

	/**
	 * CODEMP and CODFUNC, together with a timestamp, are the lookup values for findByDate;
	 * findByPK and existsPK also use a null CODEMP to treat a fetched row as missing.
	 */
	BigDecimal CODEMP;
	BigDecimal CODFUNC;
	BigDecimal CODHISTOCOR;
	Timestamp DTINICOCOR;
	Timestamp DTFINALOCOR;
	String DESCROCOR;
	Timestamp DTALTER;
	/**
	 * Primary key of TFPOCO as used here: findByPK, existsPK, updateByPK and deleteByPK all filter
	 * on it, and validatePK rejects null before saving or deleting.
	 */
	BigDecimal NUOCOR;
	String RECORRENTE;
	Timestamp DTPREVRET;
	String DIGITADO;
	BigDecimal NUREINCID;
	BigDecimal CODUSU;
	BigDecimal NUMANEJO;
	BigDecimal NUOCORORIG;
	String INDEFEITORETRO;
	String REAJUSTECCT;
	BigDecimal NUFALTA;
	BigDecimal ORIGRETIF;
	BigDecimal NUPROCESSO;
	String ENVESOCIAL;
	BigDecimal DIASPREVRET;
	String ESPECIALIDADE;
	
	//VIRTUAL
	String FALTA;
	/**
	 * FALTA, ABSENTEISMO and AFASTAMENTO are set only through constructors and setters; no SELECT
	 * in this class reads them, so they never survive a round trip through the database.
	 */
	String ABSENTEISMO;
	String AFASTAMENTO;

	/**
	 * Leaves every field null, including the flags that the shorter constructors default to "N" or
	 * "S"; a saveOrUpdate on this instance fails in validatePK until NUOCOR is set.
	 */
	public Ocorrencia() {

	}

	/**
	 * Assigns all 26 values exactly as given, with no null checks or defaults; this is the only
	 * constructor besides the 8-argument one that fills the three virtual fields.
	 */
	public Ocorrencia(BigDecimal CODEMP, BigDecimal CODFUNC, BigDecimal CODHISTOCOR, Timestamp DTINICOCOR,
			Timestamp DTFINALOCOR, String DESCROCOR, Timestamp DTALTER, BigDecimal NUOCOR, String RECORRENTE,
			Timestamp DTPREVRET, String DIGITADO, BigDecimal NUREINCID, BigDecimal CODUSU, BigDecimal NUMANEJO,
			BigDecimal NUOCORORIG, String INDEFEITORETRO, String REAJUSTECCT, BigDecimal NUFALTA, BigDecimal ORIGRETIF,
			BigDecimal NUPROCESSO, String ENVESOCIAL, BigDecimal DIASPREVRET, String ESPECIALIDADE, String FALTA, String ABSENTEISMO, String AFASTAMENTO) {

		this.CODEMP = CODEMP;
		this.CODFUNC = CODFUNC;
		this.CODHISTOCOR = CODHISTOCOR;
		this.DTINICOCOR = DTINICOCOR;
		this.DTFINALOCOR = DTFINALOCOR;
		this.DESCROCOR = DESCROCOR;
		this.DTALTER = DTALTER;
		this.NUOCOR = NUOCOR;
		this.RECORRENTE = RECORRENTE;
		this.DTPREVRET = DTPREVRET;
		this.DIGITADO = DIGITADO;
		this.NUREINCID = NUREINCID;
		this.CODUSU = CODUSU;
		this.NUMANEJO = NUMANEJO;
		this.NUOCORORIG = NUOCORORIG;
		this.INDEFEITORETRO = INDEFEITORETRO;
		this.REAJUSTECCT = REAJUSTECCT;
		this.NUFALTA = NUFALTA;
		this.ORIGRETIF = ORIGRETIF;
		this.NUPROCESSO = NUPROCESSO;
		this.ENVESOCIAL = ENVESOCIAL;
		this.DIASPREVRET = DIASPREVRET;
		this.ESPECIALIDADE = ESPECIALIDADE;
		
		this.FALTA = FALTA;
		this.ABSENTEISMO = ABSENTEISMO;
		this.AFASTAMENTO = AFASTAMENTO;
	}
	
	/**
	 * Every finder in this class builds its results through this constructor, which is why the
	 * three virtual fields are explicitly nulled here rather than read from a row.
	 */
	public Ocorrencia(BigDecimal CODEMP, BigDecimal CODFUNC, BigDecimal CODHISTOCOR, Timestamp DTINICOCOR,
			Timestamp DTFINALOCOR, String DESCROCOR, Timestamp DTALTER, BigDecimal NUOCOR, String RECORRENTE,
			Timestamp DTPREVRET, String DIGITADO, BigDecimal NUREINCID, BigDecimal CODUSU, BigDecimal NUMANEJO,
			BigDecimal NUOCORORIG, String INDEFEITORETRO, String REAJUSTECCT, BigDecimal NUFALTA, BigDecimal ORIGRETIF,
			BigDecimal NUPROCESSO, String ENVESOCIAL, BigDecimal DIASPREVRET, String ESPECIALIDADE) {

		this.CODEMP = CODEMP;
		this.CODFUNC = CODFUNC;
		this.CODHISTOCOR = CODHISTOCOR;
		this.DTINICOCOR = DTINICOCOR;
		this.DTFINALOCOR = DTFINALOCOR;
		this.DESCROCOR = DESCROCOR;
		this.DTALTER = DTALTER;
		this.NUOCOR = NUOCOR;
		this.RECORRENTE = RECORRENTE;
		this.DTPREVRET = DTPREVRET;
		this.DIGITADO = DIGITADO;
		this.NUREINCID = NUREINCID;
		this.CODUSU = CODUSU;
		this.NUMANEJO = NUMANEJO;
		this.NUOCORORIG = NUOCORORIG;
		this.INDEFEITORETRO = INDEFEITORETRO;
		this.REAJUSTECCT = REAJUSTECCT;
		this.NUFALTA = NUFALTA;
		this.ORIGRETIF = ORIGRETIF;
		this.NUPROCESSO = NUPROCESSO;
		this.ENVESOCIAL = ENVESOCIAL;
		this.DIASPREVRET = DIASPREVRET;
		this.ESPECIALIDADE = ESPECIALIDADE;
		
		this.FALTA = null;
		this.ABSENTEISMO = null;
		this.AFASTAMENTO = null;
	}
	
	/**
	 * Fills only the key fields, the three virtual flags and the two dates; RECORRENTE defaults to
	 * "N", while DIGITADO, INDEFEITORETRO, REAJUSTECCT and ENVESOCIAL stay null, unlike the
	 * three-argument constructor that sets them.
	 */
	public Ocorrencia(BigDecimal CODEMP, BigDecimal CODFUNC, BigDecimal NUOCOR, String FALTA, 
			String ABSENTEISMO, String AFASTAMENTO, Timestamp DTINICOCOR, Timestamp DTFINALOCOR) {
		this.CODEMP = CODEMP;
		this.CODFUNC = CODFUNC;
		this.NUOCOR = NUOCOR;
		this.FALTA = FALTA;
		this.ABSENTEISMO = ABSENTEISMO;
		this.AFASTAMENTO = AFASTAMENTO;
		this.DTINICOCOR = DTINICOCOR;
		this.DTFINALOCOR = DTFINALOCOR;
		
		this.CODHISTOCOR = null;
		this.DESCROCOR = null;
		this.DTALTER = null;
		this.RECORRENTE = "N";
		this.DTPREVRET = null;
		this.DIGITADO = null;
		this.NUREINCID = null;
		this.CODUSU = null;
		this.NUMANEJO = null;
		this.NUOCORORIG = null;
		this.INDEFEITORETRO = null;
		this.REAJUSTECCT = null;
		this.NUFALTA = null;
		this.ORIGRETIF = null;
		this.NUPROCESSO = null;
		this.ENVESOCIAL = null;
		this.DIASPREVRET = null;
		this.ESPECIALIDADE = null;
	}

	/**
	 * Defaults for a new hand-entered row: DIGITADO "S" and RECORRENTE, INDEFEITORETRO,
	 * REAJUSTECCT and ENVESOCIAL "N". NUOCOR is left null, so saveOrUpdate throws from validatePK
	 * until setNUOCOR is called.
	 */
	public Ocorrencia(BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp DTINICOCOR) {
		this.CODEMP = CODEMP;
		this.CODFUNC = CODFUNC;
		this.CODHISTOCOR = null;
		this.DTINICOCOR = DTINICOCOR;
		this.DTFINALOCOR = null;
		this.DESCROCOR = null;
		this.DTALTER = null;
		this.NUOCOR = null;
		this.RECORRENTE = "N";
		this.DTPREVRET = null;
		this.DIGITADO = "S";
		this.NUREINCID = null;
		this.CODUSU = null;
		this.NUMANEJO = null;
		this.NUOCORORIG = null;
		this.INDEFEITORETRO = "N";
		this.REAJUSTECCT = "N";
		this.NUFALTA = null;
		this.ORIGRETIF = null;
		this.NUPROCESSO = null;
		this.ENVESOCIAL = "N";
		this.DIASPREVRET = null;
		this.ESPECIALIDADE = null;
		this.FALTA = null;
		this.ABSENTEISMO = null;
		this.AFASTAMENTO = null;
	}
	
	/**
	 * Sets only the key plus the same "S"/"N" flag defaults as the three-argument constructor.
	 * That is enough for deleteByPK, but passing it to saveOrUpdate on an existing row would
	 * overwrite CODEMP, CODFUNC and the dates with null.
	 */
	public Ocorrencia(BigDecimal NUOCOR) {
		this.CODEMP = null;
		this.CODFUNC = null;
		this.CODHISTOCOR = null;
		this.DTINICOCOR = null;
		this.DTFINALOCOR = null;
		this.DESCROCOR = null;
		this.DTALTER = null;
		this.NUOCOR = NUOCOR;
		this.RECORRENTE = "N";
		this.DTPREVRET = null;
		this.DIGITADO = "S";
		this.NUREINCID = null;
		this.CODUSU = null;
		this.NUMANEJO = null;
		this.NUOCORORIG = null;
		this.INDEFEITORETRO = "N";
		this.REAJUSTECCT = "N";
		this.NUFALTA = null;
		this.ORIGRETIF = null;
		this.NUPROCESSO = null;
		this.ENVESOCIAL = "N";
		this.DIASPREVRET = null;
		this.ESPECIALIDADE = null;
		this.FALTA = null;
		this.ABSENTEISMO = null;
		this.AFASTAMENTO = null;
	}

	/**
	 * Returns the row whose NUOCOR matches, or null when no row matches or the matching row has a
	 * null CODEMP.
	 */
	public static Ocorrencia findByPK(JdbcWrapper jdbc, BigDecimal NUOCOR) throws Exception {
		Ocorrencia obj = null;
		String query = "SELECT * FROM TFPOCO WHERE NUOCOR=:NUOCOR";
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("NUOCOR", NUOCOR);
			rs = sql.executeQuery();

			// Only the first row is read. A row with null CODEMP is treated as absent, so
			// saveOrUpdate would then try an insert for a key that already exists.
			if (rs.next()) {
				BigDecimal CODEMP = rs.getBigDecimal("CODEMP");
				if (CODEMP != null) {
					BigDecimal CODFUNC = rs.getBigDecimal("CODFUNC");
					BigDecimal CODHISTOCOR = rs.getBigDecimal("CODHISTOCOR");
					Timestamp DTINICOCOR = rs.getTimestamp("DTINICOCOR");
					Timestamp DTFINALOCOR = rs.getTimestamp("DTFINALOCOR");
					String DESCROCOR = rs.getString("DESCROCOR");
					Timestamp DTALTER = rs.getTimestamp("DTALTER");
					String RECORRENTE = rs.getString("RECORRENTE");
					Timestamp DTPREVRET = rs.getTimestamp("DTPREVRET");
					String DIGITADO = rs.getString("DIGITADO");
					BigDecimal NUREINCID = rs.getBigDecimal("NUREINCID");
					BigDecimal CODUSU = rs.getBigDecimal("CODUSU");
					BigDecimal NUMANEJO = rs.getBigDecimal("NUMANEJO");
					BigDecimal NUOCORORIG = rs.getBigDecimal("NUOCORORIG");
					String INDEFEITORETRO = rs.getString("INDEFEITORETRO");
					String REAJUSTECCT = rs.getString("REAJUSTECCT");
					BigDecimal NUFALTA = rs.getBigDecimal("NUFALTA");
					BigDecimal ORIGRETIF = rs.getBigDecimal("ORIGRETIF");
					BigDecimal NUPROCESSO = rs.getBigDecimal("NUPROCESSO");
					String ENVESOCIAL = rs.getString("ENVESOCIAL");
					BigDecimal DIASPREVRET = rs.getBigDecimal("DIASPREVRET");
					String ESPECIALIDADE = rs.getString("ESPECIALIDADE");
	
					// NUOCOR comes from the argument rather than the column; the WHERE clause
					// makes them equal.
					obj = new Ocorrencia(CODEMP, CODFUNC, CODHISTOCOR, DTINICOCOR, DTFINALOCOR, DESCROCOR, DTALTER, NUOCOR,
							RECORRENTE, DTPREVRET, DIGITADO, NUREINCID, CODUSU, NUMANEJO, NUOCORORIG, INDEFEITORETRO,
							REAJUSTECCT, NUFALTA, ORIGRETIF, NUPROCESSO, ENVESOCIAL, DIASPREVRET, ESPECIALIDADE);
				}
			}
		} catch (Exception e) {
			// Rethrowing keeps the original exception for the caller while the finally block below
			// still releases the statement.
			throw e;
		} finally {
			// Failures while closing the ResultSet are printed, not thrown, so they cannot replace
			// the query result or an exception already propagating.
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				rs = null;
				e2.printStackTrace();
			}

			// The statement is released only after the ResultSet is closed, and in every path,
			// including after a thrown exception.
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return obj;
	}

	/**
	 * Finds an occurrence of one employee whose start or end timestamp equals DATA exactly, time
	 * of day included. For example, an occurrence running from day 1 to day 5 is found for day 1
	 * or day 5 at the stored time, but not for day 3.
	 */
	public static Ocorrencia findByDate(JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp DATA)
			throws Exception {
		Ocorrencia obj = null;
		String query = "SELECT * FROM TFPOCO WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND (DTINICOCOR=:DATA OR DTFINALOCOR=:DATA)";
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("DATA", DATA);
			rs = sql.executeQuery();

			// Only the first matching row is used and the query has no ORDER BY, so when both a
			// start and an end match exist, the database decides which one comes back.
			if (rs.next()) {
				BigDecimal codEmp = rs.getBigDecimal("CODEMP");
				if (codEmp != null) {
					BigDecimal NUOCOR = rs.getBigDecimal("NUOCOR");
					BigDecimal CODHISTOCOR = rs.getBigDecimal("CODHISTOCOR");
					Timestamp DTINICOCOR = rs.getTimestamp("DTINICOCOR");
					Timestamp DTFINALOCOR = rs.getTimestamp("DTFINALOCOR");
					String DESCROCOR = rs.getString("DESCROCOR");
					Timestamp DTALTER = rs.getTimestamp("DTALTER");
					String RECORRENTE = rs.getString("RECORRENTE");
					Timestamp DTPREVRET = rs.getTimestamp("DTPREVRET");
					String DIGITADO = rs.getString("DIGITADO");
					BigDecimal NUREINCID = rs.getBigDecimal("NUREINCID");
					BigDecimal CODUSU = rs.getBigDecimal("CODUSU");
					BigDecimal NUMANEJO = rs.getBigDecimal("NUMANEJO");
					BigDecimal NUOCORORIG = rs.getBigDecimal("NUOCORORIG");
					String INDEFEITORETRO = rs.getString("INDEFEITORETRO");
					String REAJUSTECCT = rs.getString("REAJUSTECCT");
					BigDecimal NUFALTA = rs.getBigDecimal("NUFALTA");
					BigDecimal ORIGRETIF = rs.getBigDecimal("ORIGRETIF");
					BigDecimal NUPROCESSO = rs.getBigDecimal("NUPROCESSO");
					String ENVESOCIAL = rs.getString("ENVESOCIAL");
					BigDecimal DIASPREVRET = rs.getBigDecimal("DIASPREVRET");
					String ESPECIALIDADE = rs.getString("ESPECIALIDADE");
	
					// CODEMP and CODFUNC are taken from the arguments; the WHERE clause guarantees
					// they equal the row's columns.
					obj = new Ocorrencia(CODEMP, CODFUNC, CODHISTOCOR, DTINICOCOR, DTFINALOCOR, DESCROCOR, DTALTER, NUOCOR,
							RECORRENTE, DTPREVRET, DIGITADO, NUREINCID, CODUSU, NUMANEJO, NUOCORORIG, INDEFEITORETRO,
							REAJUSTECCT, NUFALTA, ORIGRETIF, NUPROCESSO, ENVESOCIAL, DIASPREVRET, ESPECIALIDADE);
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
		return obj;
	}

	/**
	 * Selects only CODEMP and reports true only when a row exists and that column is non-null, the
	 * same test findByPK uses to decide whether to build an object.
	 */
	public static boolean existsPK(JdbcWrapper jdbc, BigDecimal NUOCOR) throws Exception {
		String query = "SELECT CODEMP FROM TFPOCO WHERE NUOCOR=:NUOCOR";
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("NUOCOR", NUOCOR);
			rs = sql.executeQuery();
			if (rs.next()) {
				BigDecimal codEmp = rs.getBigDecimal("CODEMP");
				if (codEmp != null) {
					// Returning from inside try still runs the finally block, so the ResultSet and
					// statement are released on every path.
					return true;
				} else {
					return false;
				}
			} else {
				return false;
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
	}

	/**
	 * The where text is appended verbatim after "WHERE ", so the caller must supply valid SQL
	 * whose named placeholders match the map keys. A null params map fails at size() before the
	 * query runs.
	 */
	public static List<Ocorrencia> findByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params)
			throws Exception {
		String query = "SELECT * FROM TFPOCO WHERE " + where;
		NativeSql sql = null;
		ResultSet rs = null;
		List<Ocorrencia> list = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			// Each map entry is bound under its key name; an empty map binds nothing and the
			// clause runs as written.
			if (params.size() > 0) {
				for (String param : params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}
			}

			rs = sql.executeQuery();

			// The list is created only after the query succeeds, so a normal return is an empty
			// list when no rows match, never null.
			list = new ArrayList<Ocorrencia>();
			// Unlike findByPK and findByDate, rows are kept even when CODEMP is null, and every
			// matching row is returned.
			while (rs.next()) {
				BigDecimal CODEMP = rs.getBigDecimal("CODEMP");
				BigDecimal CODFUNC = rs.getBigDecimal("CODFUNC");
				BigDecimal NUOCOR = rs.getBigDecimal("NUOCOR");
				BigDecimal CODHISTOCOR = rs.getBigDecimal("CODHISTOCOR");
				Timestamp DTINICOCOR = rs.getTimestamp("DTINICOCOR");
				Timestamp DTFINALOCOR = rs.getTimestamp("DTFINALOCOR");
				String DESCROCOR = rs.getString("DESCROCOR");
				Timestamp DTALTER = rs.getTimestamp("DTALTER");
				String RECORRENTE = rs.getString("RECORRENTE");
				Timestamp DTPREVRET = rs.getTimestamp("DTPREVRET");
				String DIGITADO = rs.getString("DIGITADO");
				BigDecimal NUREINCID = rs.getBigDecimal("NUREINCID");
				BigDecimal CODUSU = rs.getBigDecimal("CODUSU");
				BigDecimal NUMANEJO = rs.getBigDecimal("NUMANEJO");
				BigDecimal NUOCORORIG = rs.getBigDecimal("NUOCORORIG");
				String INDEFEITORETRO = rs.getString("INDEFEITORETRO");
				String REAJUSTECCT = rs.getString("REAJUSTECCT");
				BigDecimal NUFALTA = rs.getBigDecimal("NUFALTA");
				BigDecimal ORIGRETIF = rs.getBigDecimal("ORIGRETIF");
				BigDecimal NUPROCESSO = rs.getBigDecimal("NUPROCESSO");
				String ENVESOCIAL = rs.getString("ENVESOCIAL");
				BigDecimal DIASPREVRET = rs.getBigDecimal("DIASPREVRET");
				String ESPECIALIDADE = rs.getString("ESPECIALIDADE");

				// Built through the 23-argument constructor, so each object's virtual fields are
				// null.
				Ocorrencia obj = new Ocorrencia(CODEMP, CODFUNC, CODHISTOCOR, DTINICOCOR, DTFINALOCOR, DESCROCOR,
						DTALTER, NUOCOR, RECORRENTE, DTPREVRET, DIGITADO, NUREINCID, CODUSU, NUMANEJO, NUOCORORIG,
						INDEFEITORETRO, REAJUSTECCT, NUFALTA, ORIGRETIF, NUPROCESSO, ENVESOCIAL, DIASPREVRET,
						ESPECIALIDADE);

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
	 * Chooses insert or update by a separate findByPK lookup. A null key fails before any query
	 * runs. A row with null CODEMP counts as missing and leads to an insert. The lookup and the
	 * write are two separate statements on the same JdbcWrapper.
	 */
	public void saveOrUpdate(JdbcWrapper jdbc) throws Exception {
		try {
			validatePK();
			Ocorrencia obj = findByPK(jdbc, NUOCOR);
			if (obj == null) {
				insert(jdbc);
			} else {
				updateByPK(jdbc);
			}
		} catch (Exception e) {
			// Rethrown unchanged, so the IllegalArgumentException from validatePK reaches the
			// caller with its registered error code.
			throw e;
		}
	}

	/**
	 * Guards every write by key. The exception is passed through SKError.registry under code
	 * PES_E00931, cast back to IllegalArgumentException and thrown; because it fires only for
	 * null, the message always shows null.
	 */
	private void validatePK() {
		if (NUOCOR == null) {

			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00931", new IllegalArgumentException(
					"Erro ao realizar operação. Motivo: Elemento da PK não pode ser nulo. [NUOCOR: " + NUOCOR + " ]"));

		}
	}

	/**
	 * Inserts one row with all 23 persisted columns taken from the current field values; null
	 * fields are bound as null and reach the database as they are.
	 */
	private void insert(JdbcWrapper jdbc) throws Exception {
		String query = "INSERT INTO TFPOCO(CODEMP, CODFUNC, CODHISTOCOR, DTINICOCOR, DTFINALOCOR, DESCROCOR, DTALTER, NUOCOR, RECORRENTE, DTPREVRET, DIGITADO, NUREINCID, CODUSU, NUMANEJO, NUOCORORIG, INDEFEITORETRO, REAJUSTECCT, NUFALTA, ORIGRETIF, NUPROCESSO, ENVESOCIAL, DIASPREVRET, ESPECIALIDADE)"
				+ "VALUES(:CODEMP, :CODFUNC, :CODHISTOCOR, :DTINICOCOR, :DTFINALOCOR, :DESCROCOR, :DTALTER, :NUOCOR, :RECORRENTE, :DTPREVRET, :DIGITADO, :NUREINCID, :CODUSU, :NUMANEJO, :NUOCORORIG, :INDEFEITORETRO, :REAJUSTECCT, :NUFALTA, :ORIGRETIF, :NUPROCESSO, :ENVESOCIAL, :DIASPREVRET, :ESPECIALIDADE)";
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("NUOCOR", NUOCOR);
			
			sql.setNamedParameter("FALTA", FALTA);
			sql.setNamedParameter("ABSENTEISMO", ABSENTEISMO);
			sql.setNamedParameter("AFASTAMENTO", AFASTAMENTO);
			sql.setNamedParameter("DTINICOCOR", DTINICOCOR);
			sql.setNamedParameter("DTFINALOCOR", DTFINALOCOR);
			
			sql.setNamedParameter("CODHISTOCOR", CODHISTOCOR);
			sql.setNamedParameter("DESCROCOR", DESCROCOR);
			sql.setNamedParameter("DTALTER", DTALTER);
			sql.setNamedParameter("RECORRENTE", RECORRENTE);
			sql.setNamedParameter("DTPREVRET", DTPREVRET);
			sql.setNamedParameter("DIGITADO", DIGITADO);
			sql.setNamedParameter("NUREINCID", NUREINCID);
			sql.setNamedParameter("CODUSU", CODUSU);
			sql.setNamedParameter("NUMANEJO", NUMANEJO);
			sql.setNamedParameter("NUOCORORIG", NUOCORORIG);
			sql.setNamedParameter("INDEFEITORETRO", INDEFEITORETRO);
			sql.setNamedParameter("REAJUSTECCT", REAJUSTECCT);
			sql.setNamedParameter("NUFALTA", NUFALTA);
			sql.setNamedParameter("ORIGRETIF", ORIGRETIF);
			sql.setNamedParameter("NUPROCESSO", NUPROCESSO);
			sql.setNamedParameter("ENVESOCIAL", ENVESOCIAL);
			sql.setNamedParameter("DIASPREVRET", DIASPREVRET);
			sql.setNamedParameter("ESPECIALIDADE", ESPECIALIDADE);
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
	 * Overwrites every column of the matching row with the object's current values, nulls
	 * included. For example, an object from the NUOCOR-only constructor would set CODEMP, CODFUNC
	 * and both dates to null on update.
	 */
	private void updateByPK(JdbcWrapper jdbc) throws Exception {
		String query = "UPDATE TFPOCO SET CODEMP=:CODEMP, CODFUNC=:CODFUNC, CODHISTOCOR=:CODHISTOCOR, DTINICOCOR=:DTINICOCOR, DTFINALOCOR=:DTFINALOCOR, DESCROCOR=:DESCROCOR, DTALTER=:DTALTER, NUOCOR=:NUOCOR, RECORRENTE=:RECORRENTE, DTPREVRET=:DTPREVRET, DIGITADO=:DIGITADO, NUREINCID=:NUREINCID, CODUSU=:CODUSU, NUMANEJO=:NUMANEJO, NUOCORORIG=:NUOCORORIG, INDEFEITORETRO=:INDEFEITORETRO, REAJUSTECCT=:REAJUSTECCT, NUFALTA=:NUFALTA, ORIGRETIF=:ORIGRETIF, NUPROCESSO=:NUPROCESSO, ENVESOCIAL=:ENVESOCIAL, DIASPREVRET=:DIASPREVRET, ESPECIALIDADE=:ESPECIALIDADE WHERE NUOCOR=:NUOCOR";
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("NUOCOR", NUOCOR);
			
			sql.setNamedParameter("FALTA", FALTA);
			sql.setNamedParameter("ABSENTEISMO", ABSENTEISMO);
			sql.setNamedParameter("AFASTAMENTO", AFASTAMENTO);
			sql.setNamedParameter("DTINICOCOR", DTINICOCOR);
			sql.setNamedParameter("DTFINALOCOR", DTFINALOCOR);
			
			sql.setNamedParameter("CODHISTOCOR", CODHISTOCOR);
			sql.setNamedParameter("DESCROCOR", DESCROCOR);
			sql.setNamedParameter("DTALTER", DTALTER);
			sql.setNamedParameter("RECORRENTE", RECORRENTE);
			sql.setNamedParameter("DTPREVRET", DTPREVRET);
			sql.setNamedParameter("DIGITADO", DIGITADO);
			sql.setNamedParameter("NUREINCID", NUREINCID);
			sql.setNamedParameter("CODUSU", CODUSU);
			sql.setNamedParameter("NUMANEJO", NUMANEJO);
			sql.setNamedParameter("NUOCORORIG", NUOCORORIG);
			sql.setNamedParameter("INDEFEITORETRO", INDEFEITORETRO);
			sql.setNamedParameter("REAJUSTECCT", REAJUSTECCT);
			sql.setNamedParameter("NUFALTA", NUFALTA);
			sql.setNamedParameter("ORIGRETIF", ORIGRETIF);
			sql.setNamedParameter("NUPROCESSO", NUPROCESSO);
			sql.setNamedParameter("ENVESOCIAL", ENVESOCIAL);
			sql.setNamedParameter("DIASPREVRET", DIASPREVRET);
			sql.setNamedParameter("ESPECIALIDADE", ESPECIALIDADE);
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
	 * Removes the row with this NUOCOR after checking the key is non-null; the number of rows
	 * removed is not checked.
	 */
	public void deleteByPK(JdbcWrapper jdbc) throws Exception {
		validatePK();
		String query = "DELETE FROM TFPOCO WHERE NUOCOR=:NUOCOR";
		NativeSql sql = null;
		try {
			validatePK();
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("NUOCOR", NUOCOR);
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
	 * Deletes every row matching a caller-written clause. The query text is built before
	 * validation, but nothing runs unless the clause is non-empty and at least one parameter is
	 * supplied.
	 */
	public static void deleteByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
		String query = "DELETE FROM TFPOCO WHERE " + where;
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			// Both conditions are required. For example, where "CODFUNC=:F" with an empty map is
			// rejected, and so is any map paired with a null or empty clause; a null params map
			// fails at size() instead.
			if (params.size() > 0 && where != null && !"".equals(where)) {
				for (String param : params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}
			} else {
				// Registered under code PES_E00932 and thrown before executeUpdate, so an invalid
				// call deletes nothing.
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00932", new IllegalArgumentException("Condições inválidas!"));
			}
			// Runs only after every map entry has been bound, because the failing branch above
			// throws first.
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
	 * The accessors below read and write the fields directly, with no validation or copying; a
	 * returned Timestamp is the same instance the object holds.
	 */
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

	public BigDecimal getCODHISTOCOR() {
		return CODHISTOCOR;
	}

	public void setCODHISTOCOR(BigDecimal cODHISTOCOR) {
		CODHISTOCOR = cODHISTOCOR;
	}

	public Timestamp getDTINICOCOR() {
		return DTINICOCOR;
	}

	public void setDTINICOCOR(Timestamp dTINICOCOR) {
		DTINICOCOR = dTINICOCOR;
	}

	public Timestamp getDTFINALOCOR() {
		return DTFINALOCOR;
	}

	public void setDTFINALOCOR(Timestamp dTFINALOCOR) {
		DTFINALOCOR = dTFINALOCOR;
	}

	public String getDESCROCOR() {
		return DESCROCOR;
	}

	public void setDESCROCOR(String dESCROCOR) {
		DESCROCOR = dESCROCOR;
	}

	public Timestamp getDTALTER() {
		return DTALTER;
	}

	public void setDTALTER(Timestamp dTALTER) {
		DTALTER = dTALTER;
	}

	public BigDecimal getNUOCOR() {
		return NUOCOR;
	}

	/**
	 * Changing NUOCOR changes which row saveOrUpdate, updateByPK and deleteByPK target, and
	 * whether saveOrUpdate chooses insert or update.
	 */
	public void setNUOCOR(BigDecimal nUOCOR) {
		NUOCOR = nUOCOR;
	}

	public String getRECORRENTE() {
		return RECORRENTE;
	}

	public void setRECORRENTE(String rECORRENTE) {
		RECORRENTE = rECORRENTE;
	}

	public Timestamp getDTPREVRET() {
		return DTPREVRET;
	}

	public void setDTPREVRET(Timestamp dTPREVRET) {
		DTPREVRET = dTPREVRET;
	}

	public String getDIGITADO() {
		return DIGITADO;
	}

	public void setDIGITADO(String dIGITADO) {
		DIGITADO = dIGITADO;
	}

	public BigDecimal getNUREINCID() {
		return NUREINCID;
	}

	public void setNUREINCID(BigDecimal nUREINCID) {
		NUREINCID = nUREINCID;
	}

	public BigDecimal getCODUSU() {
		return CODUSU;
	}

	public void setCODUSU(BigDecimal cODUSU) {
		CODUSU = cODUSU;
	}

	public BigDecimal getNUMANEJO() {
		return NUMANEJO;
	}

	public void setNUMANEJO(BigDecimal nUMANEJO) {
		NUMANEJO = nUMANEJO;
	}

	public BigDecimal getNUOCORORIG() {
		return NUOCORORIG;
	}

	public void setNUOCORORIG(BigDecimal nUOCORORIG) {
		NUOCORORIG = nUOCORORIG;
	}

	public String getINDEFEITORETRO() {
		return INDEFEITORETRO;
	}

	public void setINDEFEITORETRO(String iNDEFEITORETRO) {
		INDEFEITORETRO = iNDEFEITORETRO;
	}

	public String getREAJUSTECCT() {
		return REAJUSTECCT;
	}

	public void setREAJUSTECCT(String rEAJUSTECCT) {
		REAJUSTECCT = rEAJUSTECCT;
	}

	public BigDecimal getNUFALTA() {
		return NUFALTA;
	}

	public void setNUFALTA(BigDecimal nUFALTA) {
		NUFALTA = nUFALTA;
	}

	public BigDecimal getORIGRETIF() {
		return ORIGRETIF;
	}

	public void setORIGRETIF(BigDecimal oRIGRETIF) {
		ORIGRETIF = oRIGRETIF;
	}

	public BigDecimal getNUPROCESSO() {
		return NUPROCESSO;
	}

	public void setNUPROCESSO(BigDecimal nUPROCESSO) {
		NUPROCESSO = nUPROCESSO;
	}

	public String getENVESOCIAL() {
		return ENVESOCIAL;
	}

	public void setENVESOCIAL(String eNVESOCIAL) {
		ENVESOCIAL = eNVESOCIAL;
	}

	public BigDecimal getDIASPREVRET() {
		return DIASPREVRET;
	}

	public void setDIASPREVRET(BigDecimal dIASPREVRET) {
		DIASPREVRET = dIASPREVRET;
	}

	public String getESPECIALIDADE() {
		return ESPECIALIDADE;
	}

	public void setESPECIALIDADE(String eSPECIALIDADE) {
		ESPECIALIDADE = eSPECIALIDADE;
	}

	//VIRTUALS
	public String getFALTA() {
		return FALTA;
	}

	/**
	 * Values set on the three virtual fields stay only on this object; objects returned by the
	 * finders always start with them null.
	 */
	public void setFALTA(String fALTA) {
		FALTA = fALTA;
	}

	public String getABSENTEISMO() {
		return ABSENTEISMO;
	}

	public void setABSENTEISMO(String aBSENTEISMO) {
		ABSENTEISMO = aBSENTEISMO;
	}

	public String getAFASTAMENTO() {
		return AFASTAMENTO;
	}

	public void setAFASTAMENTO(String aFASTAMENTO) {
		AFASTAMENTO = aFASTAMENTO;
	}

}
