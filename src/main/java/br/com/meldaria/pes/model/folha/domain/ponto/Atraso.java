/*
 * Maps rows of table TFPATR, keyed by CODEMP, CODFUNC and DTATRASO, to Atraso objects and back
 * through NativeSql statements run on a JdbcWrapper passed in by the caller. Static finders turn
 * result rows into new instances. saveOrUpdate checks the key and MINUTOS, looks the row up by
 * key, and then inserts or updates it. Deletes go by key, by caller-written WHERE text, or by
 * employee, date range and ORIGEM. Each method builds its own NativeSql and releases it in
 * finally, so calls share no statement state.
 */
package br.com.meldaria.pes.model.folha.domain.ponto;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Atraso {

	/**
	 * One field per TFPATR column, bound by the same name in every statement; CODEMP, CODFUNC and
	 * DTATRASO together form the key used by findByPK, updateByPK and deleteByPK.
	 */
	private BigDecimal CODEMP;
	private BigDecimal CODFUNC;
	private Timestamp DTATRASO;
	private BigDecimal MINUTOS;
	private String ORIGEM;
	private Timestamp DTALTER;
	private BigDecimal CODUSU;
	private String PERDEDSR;

	public Atraso() {
		super();
	}

	public Atraso(BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp DTATRASO, BigDecimal MINUTOS, String ORIGEM,
			Timestamp DTALTER, BigDecimal CODUSU, String PERDEDSR) {
		super();
		this.CODEMP = CODEMP;
		this.CODFUNC = CODFUNC;
		this.DTATRASO = DTATRASO;
		this.MINUTOS = MINUTOS;
		this.DTALTER = DTALTER;
		this.CODUSU = CODUSU;
		this.ORIGEM = ORIGEM;
		this.PERDEDSR = PERDEDSR;
	}

	/**
	 * Fills defaults for a new record: DTALTER is the current time, CODUSU is zero, ORIGEM is "M"
	 * and PERDEDSR is "S". MINUTOS stays null, so saveOrUpdate rejects the object until setMINUTOS
	 * gives it a value.
	 */
	public Atraso(BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp DTATRASO) {
		super();
		this.CODEMP = CODEMP;
		this.CODFUNC = CODFUNC;
		this.DTATRASO = DTATRASO;
		this.MINUTOS = null;
		this.DTALTER = TimeUtils.getNow();
		this.CODUSU = BigDecimal.ZERO;
		this.ORIGEM = "M";
		this.PERDEDSR = "S";
	}

	/**
	 * Returns null when no row matches. The returned object takes its key from the arguments
	 * rather than from the row, and its other fields from the row's columns.
	 */
	public static Atraso findByPK(JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp DTATRASO)
			throws Exception {
		Atraso obj = null;
		String query = "SELECT * FROM TFPATR WHERE DTATRASO=:DTATRASO AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC";
		NativeSql sql = null;
		java.sql.ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("DTATRASO", DTATRASO);
			rs = sql.executeQuery();
			if (rs.next()) {
				BigDecimal codEmp = rs.getBigDecimal("CODEMP");
				// A matching row whose CODEMP column reads as null is treated as not found, so obj
				// stays null.
				if (codEmp != null) {
					BigDecimal MINUTOS = rs.getBigDecimal("MINUTOS");
					String ORIGEM = rs.getString("ORIGEM");
					Timestamp DTALTER = rs.getTimestamp("DTALTER");
					BigDecimal CODUSU = rs.getBigDecimal("CODUSU");
					String PERDEDSR = rs.getString("PERDEDSR");
					obj = new Atraso(CODEMP, CODFUNC, DTATRASO, MINUTOS, ORIGEM, DTALTER, CODUSU, PERDEDSR);
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// A failure while closing the result set is only printed, so the statement below is
			// still released and the original result or exception still reaches the caller.
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				rs = null;
				e.printStackTrace();
			}
			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}
		}
		return obj;
	}

	/**
	 * Selects only CODEMP and answers true only when a row matches and its CODEMP is non-null. The
	 * reassignment of CODEMP below changes the local parameter only.
	 */
	public static boolean existsPK(JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp DTATRASO)
			throws Exception {
		String query = "SELECT CODEMP FROM TFPATR WHERE DTATRASO=:DTATRASO AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC";
		NativeSql sql = null;
		java.sql.ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("DTATRASO", DTATRASO);
			rs = sql.executeQuery();
			if (rs.next()) {
				CODEMP = rs.getBigDecimal("CODEMP");
				if ((CODEMP != null)) {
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
			} catch (Exception e) {
				rs = null;
				e.printStackTrace();
			}
			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * The where text is appended verbatim after "WHERE", and each key of params is bound to the
	 * placeholder of that name. For example, where "CODFUNC=:F" with params {F=10} returns every
	 * row of employee 10. Returns an empty list when nothing matches; params must not be null
	 * because its size is read.
	 */
	public static List<Atraso> findByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params)
			throws Exception {
		String query = "SELECT * FROM TFPATR WHERE " + where;
		NativeSql sql = null;
		java.sql.ResultSet rs = null;
		List<Atraso> list = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			// With an empty map nothing is bound, so the where text must then contain no
			// placeholders.
			if (params.size() > 0) {
				for (String param : params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}
			}
			rs = sql.executeQuery();
			list = new ArrayList<Atraso>();
			while (rs.next()) {
				BigDecimal CODEMP = rs.getBigDecimal("CODEMP");
				BigDecimal CODFUNC = rs.getBigDecimal("CODFUNC");
				Timestamp DTATRASO = rs.getTimestamp("DTATRASO");
				BigDecimal MINUTOS = rs.getBigDecimal("MINUTOS");
				String ORIGEM = rs.getString("ORIGEM");
				Timestamp DTALTER = rs.getTimestamp("DTALTER");
				BigDecimal CODUSU = rs.getBigDecimal("CODUSU");
				String PERDEDSR = rs.getString("PERDEDSR");
				Atraso obj = new Atraso(CODEMP, CODFUNC, DTATRASO, MINUTOS, ORIGEM, DTALTER, CODUSU, PERDEDSR);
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
			} catch (Exception e) {
				rs = null;
				e.printStackTrace();
			}
			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}
		}
		return list;
	}

	public void saveOrUpdate(JdbcWrapper jdbc) throws Exception {
		try {
			// Both checks run before any database access, so an invalid object throws without
			// touching TFPATR.
			this.validatePK();
			this.validateMinutos();
			// The lookup uses the current field values, so the key as it stands at call time
			// decides between insert and update.
			Atraso obj = Atraso.findByPK(jdbc, CODEMP, CODFUNC, DTATRASO);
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
	 * Throws the IllegalArgumentException returned by SKError.registry, under code PES_E00516,
	 * when any key part is null; the message lists all three values.
	 */
	private void validatePK() {
		if ((this.CODEMP == null) || (this.CODFUNC == null) || (this.DTATRASO == null)) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00516",
					new IllegalArgumentException(
							"Erro ao realizar operação. Motivo: Elemento da PK não pode ser nulo. [CODEMP: "
									+ this.CODEMP + " | CODFUNC: " + this.CODFUNC + " | DTATRASO: " + this.DTATRASO
									+ " ]"));
		}
	}

	/**
	 * Same pattern as validatePK, under code PES_E00517, for a null MINUTOS.
	 */
	private void validateMinutos() {
		if (this.MINUTOS == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00517",
					new IllegalArgumentException(
							"Erro ao realizar operação. Motivo: MINUTOS não pode ser nulo.[CODEMP: " + this.CODEMP
									+ " | CODFUNC: " + this.CODFUNC + " | DTATRASO: " + this.DTATRASO + " ]"));
		}
	}

	/**
	 * Binds all eight fields. Only the key and MINUTOS are checked beforehand, so ORIGEM, DTALTER,
	 * CODUSU and PERDEDSR are written even when null.
	 */
	private void insert(JdbcWrapper jdbc) throws Exception {
		String query = "INSERT INTO TFPATR(CODEMP, CODFUNC, DTATRASO, MINUTOS, ORIGEM, DTALTER, CODUSU, PERDEDSR)"
				+ "VALUES(:CODEMP, :CODFUNC, :DTATRASO, :MINUTOS, :ORIGEM, :DTALTER, :CODUSU, :PERDEDSR)";
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", this.CODEMP);
			sql.setNamedParameter("CODFUNC", this.CODFUNC);
			sql.setNamedParameter("DTATRASO", this.DTATRASO);
			sql.setNamedParameter("MINUTOS", this.MINUTOS);
			sql.setNamedParameter("ORIGEM", this.ORIGEM);
			sql.setNamedParameter("DTALTER", this.DTALTER);
			sql.setNamedParameter("CODUSU", this.CODUSU);
			sql.setNamedParameter("PERDEDSR", this.PERDEDSR);
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * The SET list also assigns the key columns, but from the same values the WHERE clause matches
	 * on, so the key of the row never changes. Changing the key fields beforehand therefore
	 * targets another row, and saveOrUpdate would then insert instead.
	 */
	private void updateByPK(JdbcWrapper jdbc) throws Exception {
		String query = "UPDATE TFPATR SET CODEMP=:CODEMP, CODFUNC=:CODFUNC, DTATRASO=:DTATRASO, MINUTOS=:MINUTOS, ORIGEM=:ORIGEM, DTALTER=:DTALTER, CODUSU=:CODUSU, PERDEDSR=:PERDEDSR "
				+ "WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTATRASO=:DTATRASO";
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", this.CODEMP);
			sql.setNamedParameter("CODFUNC", this.CODFUNC);
			sql.setNamedParameter("DTATRASO", this.DTATRASO);
			sql.setNamedParameter("MINUTOS", this.MINUTOS);
			sql.setNamedParameter("ORIGEM", this.ORIGEM);
			sql.setNamedParameter("DTALTER", this.DTALTER);
			sql.setNamedParameter("CODUSU", this.CODUSU);
			sql.setNamedParameter("PERDEDSR", this.PERDEDSR);
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Validates the key before building the statement, so no delete runs with a null key part.
	 */
	public void deleteByPK(JdbcWrapper jdbc) throws Exception {
		this.validatePK();
		String query = "DELETE FROM TFPATR WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTATRASO=:DTATRASO";
		NativeSql sql = null;
		try {
			this.validatePK();
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", this.CODEMP);
			sql.setNamedParameter("CODFUNC", this.CODFUNC);
			sql.setNamedParameter("DTATRASO", this.DTATRASO);
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Refuses to run unless params is non-empty and where is non-null and non-empty, throwing
	 * under code PES_E00518. This keeps a bare condition from reaching "DELETE FROM TFPATR WHERE".
	 * The query text is built before that check, but it only executes after the check passes.
	 */
	public static void deleteByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
		String query = "DELETE FROM TFPATR WHERE " + where;
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			// The check also means a condition with no placeholders can never be used here, even
			// though findByCriteria accepts one.
			if ((params.size() > 0) && ((where != null) && (!"".equals(where)))) {
				for (String param : params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}
			} else {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00518",
						new IllegalArgumentException("Condições inválidas!"));
			}
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Removes one employee's rows whose DTATRASO lies between DATINI and DATFIM, both ends
	 * included, and whose ORIGEM equals the given one. Example: DATINI on the 1st at 00:00 and
	 * DATFIM on the 31st at 00:00 deletes a row stamped on the 31st at 00:00 but keeps one stamped
	 * on the 31st at 08:00.
	 */
	public static void excluirATR(JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp DATINI,
			Timestamp DATFIM, String ORIGEM) throws Exception {
		String query = "DELETE FROM TFPATR WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTATRASO BETWEEN :DATINI AND :DATFIM AND ORIGEM=:ORIGEM";
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("DATINI", DATINI);
			sql.setNamedParameter("DATFIM", DATFIM);
			sql.setNamedParameter("ORIGEM", ORIGEM);
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}
		}
	}

	public BigDecimal getCODEMP() {
		return this.CODEMP;
	}

	public void setCODEMP(BigDecimal cODEMP) {
		this.CODEMP = cODEMP;
	}

	public BigDecimal getCODFUNC() {
		return this.CODFUNC;
	}

	public void setCODFUNC(BigDecimal cODFUNC) {
		this.CODFUNC = cODFUNC;
	}

	public Timestamp getDTATRASO() {
		return this.DTATRASO;
	}

	public void setDTATRASO(Timestamp dTATRASO) {
		this.DTATRASO = dTATRASO;
	}

	public java.math.BigDecimal getMINUTOS() {
		return this.MINUTOS;
	}

	/**
	 * Must be given a non-null value before saveOrUpdate, which otherwise throws PES_E00517.
	 */
	public void setMINUTOS(java.math.BigDecimal mINUTOS) {
		this.MINUTOS = mINUTOS;
	}

	public String getORIGEM() {
		return this.ORIGEM;
	}

	public void setORIGEM(String oRIGEM) {
		this.ORIGEM = oRIGEM;
	}

	public Timestamp getDTALTER() {
		return this.DTALTER;
	}

	public void setDTALTER(Timestamp dTALTER) {
		this.DTALTER = dTALTER;
	}

	public BigDecimal getCODUSU() {
		return this.CODUSU;
	}

	public void setCODUSU(BigDecimal cODUSU) {
		this.CODUSU = cODUSU;
	}

	public String getPERDEDSR() {
		return this.PERDEDSR;
	}

	public void setPERDEDSR(String pERDEDSR) {
		this.PERDEDSR = pERDEDSR;
	}

}
