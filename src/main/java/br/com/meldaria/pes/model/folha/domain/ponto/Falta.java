/*
 * Maps rows of the TFPFAL table to Falta objects and writes them back through NativeSql statements
 * bound by name. Static finders read rows either by the four-column key CODEMP, CODFUNC, DTFALTA,
 * TIPREG or by a caller-supplied WHERE clause. saveOrUpdate validates an instance, then looks up
 * its key to choose between INSERT and UPDATE. Deletion works by key, by criteria, or in bulk
 * through excluirFAL, which also removes TFPMOV rows sharing each NUFALTA. Every method opens its
 * own statements on the given JdbcWrapper and releases them in a finally block, and no method here
 * calls commit or rollback.
 */
package br.com.meldaria.pes.model.folha.domain.ponto;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds one TFPFAL row; CODEMP, CODFUNC, DTFALTA and TIPREG together form the key in every lookup,
 * update and delete below.
 */
public class Falta {

	private BigDecimal CODEMP;

	private BigDecimal CODFUNC;

	private Timestamp DTFALTA;

	private BigDecimal TIPREG;

	/**
	 * Not part of the key; excluirFAL deletes by this value, so every row sharing one NUFALTA is
	 * removed together.
	 */
	private BigDecimal NUFALTA;

	private Timestamp DTALTER;

	private BigDecimal CODUSU;

	private String ORIGEM;

	private String PERDEDSR;

	private String SUSPDISCIPLINAR;

	/**
	 * validateHoras rejects null here, so saveOrUpdate fails until this holds a value.
	 */
	private BigDecimal HORAS;

	public Falta() {
	}

	/**
	 * Stores every value as given, with no validation; the finders use it to rebuild objects from
	 * result sets.
	 */
	public Falta(BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp DTFALTA, BigDecimal TIPREG, BigDecimal NUFALTA, Timestamp DTALTER, BigDecimal CODUSU, String ORIGEM, String PERDEDSR, String SUSPDISCIPLINAR, BigDecimal HORAS) {
		this.CODEMP = CODEMP;
		this.CODFUNC = CODFUNC;
		this.DTFALTA = DTFALTA;
		this.TIPREG = TIPREG;
		this.NUFALTA = NUFALTA;
		this.DTALTER = DTALTER;
		this.CODUSU = CODUSU;
		this.ORIGEM = ORIGEM;
		this.PERDEDSR = PERDEDSR;
		this.SUSPDISCIPLINAR = SUSPDISCIPLINAR;
		this.HORAS = HORAS;
	}

	/**
	 * Starts a new record with defaults: NUFALTA zero, DTALTER now, CODUSU from the current user,
	 * ORIGEM "M", PERDEDSR "S", SUSPDISCIPLINAR "N". HORAS starts null, so setHORAS must be called
	 * before saveOrUpdate, or validateHoras throws.
	 */
	public Falta(BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp DTFALTA, BigDecimal TIPREG) {
		this.CODEMP = CODEMP;
		this.CODFUNC = CODFUNC;
		this.DTFALTA = DTFALTA;
		this.TIPREG = TIPREG;
		this.NUFALTA = BigDecimal.ZERO;
		this.DTALTER = TimeUtils.getNow();
		// Needs an authentication context at construction time, so the user recorded is the one
		// active when the object is built, not when it is saved.
		this.CODUSU = AuthenticationInfo.getCurrent().getUserID();
		this.ORIGEM = "M";
		this.PERDEDSR = "S";
		this.SUSPDISCIPLINAR = "N";
		this.HORAS = null;
	}

	/**
	 * Delegates to FolhaUtils.getNewId for TFPFAL.NUFALTA. Nothing in this class calls it, so a
	 * caller who wants the number must pass it to setNUFALTA before saving.
	 */
	public static BigDecimal PegaProximoNuFalta(JdbcWrapper jdbc) throws Exception {
		return FolhaUtils.getNewId(jdbc, "TFPFAL", "NUFALTA");
	}

	/**
	 * Returns null when no row matches; only the first row of the result set is read.
	 */
	public static Falta findByPK(JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp DTFALTA, BigDecimal TIPREG) throws Exception {

		Falta obj = null;
		String query = "SELECT * FROM TFPFAL WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTFALTA=:DTFALTA AND TIPREG=:TIPREG";

		NativeSql sql = null;
		ResultSet rs = null;

		try {

			sql = new NativeSql(jdbc);

			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("DTFALTA", DTFALTA);
			sql.setNamedParameter("TIPREG", TIPREG);

			rs = sql.executeQuery();

			if (rs.next()) {

				BigDecimal codEmp = rs.getBigDecimal("CODEMP");
				// A row whose CODEMP column is null counts as not found, so obj stays null.
				if (codEmp != null) {
					BigDecimal NUFALTA = rs.getBigDecimal("NUFALTA");
					Timestamp DTALTER = rs.getTimestamp("DTALTER");
					BigDecimal CODUSU = rs.getBigDecimal("CODUSU");
					String ORIGEM = rs.getString("ORIGEM");
					String PERDEDSR = rs.getString("PERDEDSR");
					String SUSPDISCIPLINAR = rs.getString("SUSPDISCIPLINAR");
					BigDecimal HORAS = rs.getBigDecimal("HORAS");
					// The key fields come from the arguments rather than the row; the WHERE clause
					// matched the row on exactly these values.
					obj = new Falta(CODEMP, CODFUNC, DTFALTA, TIPREG, NUFALTA, DTALTER, CODUSU, ORIGEM, PERDEDSR, SUSPDISCIPLINAR, HORAS);
				}

			}

		} catch (Exception e) {

			throw e;

		} finally {

			// A failure while closing the result set is printed and swallowed, so it cannot
			// replace the query's outcome or skip the statement release that follows.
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
				NativeSql.releaseResources(sql);
				sql = null;
			}

		}

		return obj;

	}

	/**
	 * DTFALTA comes first in this parameter list, unlike findByPK. Returns true only when a row
	 * matches and its CODEMP is non-null.
	 */
	public static boolean existsPK(JdbcWrapper jdbc, Timestamp DTFALTA, BigDecimal CODEMP, BigDecimal CODFUNC, BigDecimal TIPREG) throws Exception {

		String query = "SELECT CODEMP FROM TFPFAL WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTFALTA=:DTFALTA AND TIPREG=:TIPREG";

		NativeSql sql = null;
		ResultSet rs = null;

		try {

			sql = new NativeSql(jdbc);

			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("DTFALTA", DTFALTA);
			sql.setNamedParameter("TIPREG", TIPREG);

			rs = sql.executeQuery();

			// Returning from inside try still runs the finally block, so resources are released on
			// every path.
			if (!rs.next()) {
				return false;
			}
			BigDecimal codEmp = rs.getBigDecimal("CODEMP");
			if (codEmp == null) {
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
				NativeSql.releaseResources(sql);
				sql = null;
			}

		}

		return true;

	}

	/**
	 * Appends where verbatim after "WHERE " and binds every map entry as a named parameter; for
	 * example, where "CODFUNC = :CODFUNC" with {CODFUNC=10} returns every row with that value. An
	 * empty map binds nothing, and a null map throws NullPointerException at params.size().
	 * Returns an empty list, not null, when nothing matches.
	 */
	public static List<Falta> findByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {

		String query = "SELECT * FROM TFPFAL WHERE " + where;

		NativeSql sql = null;
		ResultSet rs = null;
		List<Falta> list = null;

		try {

			sql = new NativeSql(jdbc);

			sql.appendSql(query);
			if (params.size() > 0) {
				Iterator<String> parametros = params.keySet().iterator();
				while (parametros.hasNext()) {
					String param = parametros.next();
					sql.setNamedParameter(param, params.get(param));
				}
			}

			rs = sql.executeQuery();

			list = new ArrayList<Falta>();

			// Unlike findByPK, every row is kept, including any with a null CODEMP.
			while (rs.next()) {

				BigDecimal CODEMP = rs.getBigDecimal("CODEMP");
				BigDecimal CODFUNC = rs.getBigDecimal("CODFUNC");
				Timestamp DTFALTA = rs.getTimestamp("DTFALTA");
				BigDecimal TIPREG = rs.getBigDecimal("TIPREG");
				BigDecimal NUFALTA = rs.getBigDecimal("NUFALTA");
				Timestamp DTALTER = rs.getTimestamp("DTALTER");
				BigDecimal CODUSU = rs.getBigDecimal("CODUSU");
				String ORIGEM = rs.getString("ORIGEM");
				String PERDEDSR = rs.getString("PERDEDSR");
				String SUSPDISCIPLINAR = rs.getString("SUSPDISCIPLINAR");
				BigDecimal HORAS = rs.getBigDecimal("HORAS");
				Falta obj = new Falta(CODEMP, CODFUNC, DTFALTA, TIPREG, NUFALTA, DTALTER, CODUSU, ORIGEM, PERDEDSR, SUSPDISCIPLINAR, HORAS);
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
				NativeSql.releaseResources(sql);
				sql = null;
			}

		}

		return list;

	}

	/**
	 * Both checks run before any database access, so a null key field or a null HORAS throws
	 * without querying. The existence check then picks the statement: no row leads to insert, a
	 * found row to an update of every column.
	 */
	public void saveOrUpdate(JdbcWrapper jdbc) throws Exception {
		try {

			this.validatePK();
			this.validateHoras();

			Falta obj = Falta.findByPK(jdbc, this.CODEMP, this.CODFUNC, this.DTFALTA, this.TIPREG);
			if (obj == null) {
				this.insert(jdbc);
			} else {
				this.updateByPK(jdbc);
			}

		} catch (Exception e) {
			throw e;
		}

	}

	private void validatePK() {

		if ((this.CODEMP == null || this.CODFUNC == null || this.DTFALTA == null || this.TIPREG == null)) {
			// Throws what SKError.registry returns under code PES_E00777; the message lists all
			// four key values so the null one can be spotted.
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00777", new IllegalArgumentException("Erro ao realizar operação. Motivo: Elemento da PK não pode ser nulo. " + "[CODEMP: " + this.CODEMP + " | " + "CODFUNC: " + this.CODFUNC + " | " + "DTFALTA: " + this.DTFALTA + " | " + "TIPREG: " + this.TIPREG + " ]"));
		}

	}

	private void validateHoras() {

		if (this.HORAS == null) {
			// Uses the same pattern under PES_E00778; only HORAS is checked, so the other non-key
			// columns may be saved as null.
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00778", new IllegalArgumentException("Erro ao realizar operação. Motivo: HORAS não pode ser nulo. " + "[CODEMP: " + this.CODEMP + " | " + "CODFUNC: " + this.CODFUNC + " | " + "DTFALTA: " + this.DTFALTA + " | " + "TIPREG: " + this.TIPREG + " ]"));
		}

	}

	/**
	 * Writes all eleven columns exactly as held; NUFALTA, DTALTER and CODUSU are not refreshed
	 * here.
	 */
	private void insert(JdbcWrapper jdbc) throws Exception {
		String query = "INSERT INTO TFPFAL" + "(CODEMP, CODFUNC, DTFALTA, TIPREG, NUFALTA, DTALTER, CODUSU, ORIGEM, PERDEDSR, SUSPDISCIPLINAR, HORAS" + ")" + "VALUES" + "(:CODEMP, :CODFUNC, :DTFALTA, :TIPREG, :NUFALTA, :DTALTER, :CODUSU, :ORIGEM, :PERDEDSR, :SUSPDISCIPLINAR, :HORAS"  + ")";
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("DTFALTA", DTFALTA);
			sql.setNamedParameter("TIPREG", TIPREG);
			sql.setNamedParameter("NUFALTA", NUFALTA);
			sql.setNamedParameter("DTALTER", DTALTER);
			sql.setNamedParameter("CODUSU", CODUSU);
			sql.setNamedParameter("ORIGEM", ORIGEM);
			sql.setNamedParameter("PERDEDSR", PERDEDSR);
			sql.setNamedParameter("SUSPDISCIPLINAR", SUSPDISCIPLINAR);
			sql.setNamedParameter("HORAS", HORAS);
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
	 * The SET list also writes the key columns, but with the same values the WHERE clause matches,
	 * so the key never changes through this path. DTALTER is written as currently held, not reset
	 * to now.
	 */
	private void updateByPK(JdbcWrapper jdbc) throws Exception {
		String query = "UPDATE TFPFAL SET " + "CODEMP=:CODEMP, CODFUNC=:CODFUNC, DTFALTA=:DTFALTA, TIPREG=:TIPREG, NUFALTA=:NUFALTA, DTALTER=:DTALTER, CODUSU=:CODUSU, ORIGEM=:ORIGEM, PERDEDSR=:PERDEDSR, SUSPDISCIPLINAR=:SUSPDISCIPLINAR, HORAS=:HORAS"
				+ " WHERE " + "CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTFALTA=:DTFALTA AND TIPREG=:TIPREG";

		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("DTFALTA", DTFALTA);
			sql.setNamedParameter("TIPREG", TIPREG);
			sql.setNamedParameter("NUFALTA", NUFALTA);
			sql.setNamedParameter("DTALTER", DTALTER);
			sql.setNamedParameter("CODUSU", CODUSU);
			sql.setNamedParameter("ORIGEM", ORIGEM);
			sql.setNamedParameter("PERDEDSR", PERDEDSR);
			sql.setNamedParameter("SUSPDISCIPLINAR", SUSPDISCIPLINAR);
			sql.setNamedParameter("HORAS", HORAS);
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
	 * A null key field throws before any statement is built; a key with no matching row deletes
	 * nothing.
	 */
	public void deleteByPK(JdbcWrapper jdbc) throws Exception {

		validatePK();

		String query = "DELETE FROM TFPFAL WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTFALTA=:DTFALTA AND TIPREG=:TIPREG";

		NativeSql sql = null;

		try {

			this.validatePK();

			sql = new NativeSql(jdbc);

			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("DTFALTA", DTFALTA);
			sql.setNamedParameter("TIPREG", TIPREG);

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
	 * Runs the delete only when params is non-empty and where is neither null nor empty; otherwise
	 * it throws PES_E00779 before executeUpdate, which keeps a condition-less DELETE of the whole
	 * table from running. For example, where "CODEMP = 1" with an empty map is rejected. A null
	 * map throws NullPointerException at params.size().
	 */
	public static void deleteByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {

		String query = "DELETE FROM TFPFAL WHERE " + where;

		NativeSql sql = null;

		try {

			sql = new NativeSql(jdbc);

			sql.appendSql(query);

			if (params.size() > 0 && where != null && !"".equals(where)) {
				Iterator<String> parametros = params.keySet().iterator();
				while (parametros.hasNext()) {
					String param = parametros.next();
					sql.setNamedParameter(param, params.get(param));
				}
			} else {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00779", new IllegalArgumentException("Condições inválidas!"));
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
	 * For one CODEMP and CODFUNC, finds each NUFALTA with a TFPFAL row dated between DATINI and
	 * DATFIM (BETWEEN includes both ends), ORIGEM 'P' and SUSPDISCIPLINAR other than 'S'. For each
	 * number found, it deletes every TFPFAL row carrying it, including rows outside the date
	 * range, then the TFPMOV rows with the same NUFALTA.
	 */
	public static void excluirFAL(JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp DATINI, Timestamp DATFIM, String ORIGEM) throws Exception {

		// In SQL a null SUSPDISCIPLINAR does not satisfy <> 'S', so such rows are not selected.
		// DISTINCT returns a number once even when several dates share it, so each pair of deletes
		// runs once per number.
		String query = "SELECT DISTINCT NUFALTA FROM TFPFAL WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTFALTA " + "BETWEEN :DATINI AND :DATFIM AND SUSPDISCIPLINAR <> 'S' AND ORIGEM = 'P'",
				q1 = "DELETE FROM TFPFAL WHERE NUFALTA = :NUFALTA", q2 = "DELETE FROM TFPMOV WHERE NUFALTA = :NUFALTA";

		NativeSql sql = null;
		NativeSql s1 = null;
		NativeSql s2 = null;
		ResultSet rs = null;

		try {

			sql = new NativeSql(jdbc);

			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("DATINI", DATINI);
			sql.setNamedParameter("DATFIM", DATFIM);
			sql.setNamedParameter("ORIGEM", ORIGEM);

			rs = sql.executeQuery();

			while (rs.next()) {
				// A new statement is built on each pass and released once it has run; one left open
				// by a failure is released in the finally block.
				s1 = new NativeSql(jdbc);
				s1.appendSql(q1);
				s1.setNamedParameter("NUFALTA", rs.getBigDecimal("NUFALTA"));
				s1.executeUpdate();
				NativeSql.releaseResources(s1);
				s1 = null;

				// TFPMOV is cleared after TFPFAL for the same number; if this second delete fails,
				// the TFPFAL rows are already deleted unless the caller rolls back.
				s2 = new NativeSql(jdbc);
				s2.appendSql(q2);
				s2.setNamedParameter("NUFALTA", rs.getBigDecimal("NUFALTA"));
				s2.executeUpdate();
				NativeSql.releaseResources(s2);
				s2 = null;
			}
		} catch (Exception e) {

			throw e;

		} finally {

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (s1 != null) {
				NativeSql.releaseResources(s1);
			}

			if (s2 != null) {
				NativeSql.releaseResources(s2);
			}

		}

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

	public Timestamp getDTFALTA() {
		return DTFALTA;
	}

	public void setDTFALTA(Timestamp dTFALTA) {
		DTFALTA = dTFALTA;
	}

	public BigDecimal getTIPREG() {
		return TIPREG;
	}

	public void setTIPREG(BigDecimal tIPREG) {
		TIPREG = tIPREG;
	}

	public BigDecimal getNUFALTA() {
		return NUFALTA;
	}

	public void setNUFALTA(BigDecimal nUFALTA) {
		NUFALTA = nUFALTA;
	}

	public Timestamp getDTALTER() {
		return DTALTER;
	}

	/**
	 * Neither insert nor update sets DTALTER or CODUSU themselves, so the values set here or by
	 * the constructor are the ones stored.
	 */
	public void setDTALTER(Timestamp dTALTER) {
		DTALTER = dTALTER;
	}

	public BigDecimal getCODUSU() {
		return CODUSU;
	}

	public void setCODUSU(BigDecimal cODUSU) {
		CODUSU = cODUSU;
	}

	public String getORIGEM() {
		return ORIGEM;
	}

	public void setORIGEM(String oRIGEM) {
		ORIGEM = oRIGEM;
	}

	public String getPERDEDSR() {
		return PERDEDSR;
	}

	public void setPERDEDSR(String pERDEDSR) {
		PERDEDSR = pERDEDSR;
	}

	public String getSUSPDISCIPLINAR() {
		return SUSPDISCIPLINAR;
	}

	public void setSUSPDISCIPLINAR(String sUSPDISCIPLINAR) {
		SUSPDISCIPLINAR = sUSPDISCIPLINAR;
	}

	public BigDecimal getHORAS() {
		return HORAS;
	}

	/**
	 * An object from the four-argument constructor needs a non-null value here before
	 * saveOrUpdate.
	 */
	public void setHORAS(BigDecimal HORAS) {
		this.HORAS = HORAS;
	}
}
