/*
 * Maps rows of the TFPCOM table to objects and runs its SQL through NativeSql over a JdbcWrapper
 * the caller passes in. Static finders read by the primary key NUCOMPENSACAO or by a WHERE clause
 * the caller writes. Instance methods insert, update or delete the row whose key the object holds.
 * saveOrUpdate joins them by checking the key, looking the row up, then inserting or updating.
 * Each method opens its own NativeSql and releases it in a finally block, and none of them commits
 * or closes the JdbcWrapper.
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

/**
 * Holds one TFPCOM row, with one field per column and NUCOMPENSACAO as the key. The insert and
 * update methods write every field, so fields left null are stored as NULL.
 */
public class CompensacaoGPS {
	/**
	 * Primary key. Every by-key query binds it, and validatePK rejects null, but only on the
	 * saveOrUpdate path.
	 */
	private BigDecimal NUCOMPENSACAO;
	private Timestamp REFERENCIA;
	private BigDecimal CODEMP;
	private BigDecimal CODPARC;
	private BigDecimal CODNATCOMP;
	private BigDecimal VLRORIGINAL;
	private Timestamp DTRECOLHIMENTO;
	private String OBSERVACAO;
	private BigDecimal NUFIN;
	private Timestamp DTALTER;
	private BigDecimal CODUSU;

	// Construtores
	public CompensacaoGPS(
		BigDecimal NUCOMPENSACAO,
		Timestamp REFERENCIA,
		BigDecimal CODEMP,
		BigDecimal CODPARC,
		BigDecimal CODNATCOMP,
		BigDecimal VLRORIGINAL,
		Timestamp DTRECOLHIMENTO,
		String OBSERVACAO,
		BigDecimal NUFIN,
		Timestamp DTALTER,
		BigDecimal CODUSU
	) {
		this.NUCOMPENSACAO = NUCOMPENSACAO;
		this.REFERENCIA = REFERENCIA;
		this.CODEMP = CODEMP;
		this.CODPARC = CODPARC;
		this.CODNATCOMP = CODNATCOMP;
		this.VLRORIGINAL = VLRORIGINAL;
		this.DTRECOLHIMENTO = DTRECOLHIMENTO;
		this.OBSERVACAO = OBSERVACAO;
		this.NUFIN = NUFIN;
		this.DTALTER = DTALTER;
		this.CODUSU = CODUSU;
	}

	/**
	 * Builds a key-only object, for example to call deleteByPK or saveOrUpdate. Saving it as is
	 * writes NULL to every other column.
	 */
	public CompensacaoGPS(
		BigDecimal NUCOMPENSACAO
	) {
		this.NUCOMPENSACAO = NUCOMPENSACAO;
		this.REFERENCIA = null;
		this.CODEMP = null;
		this.CODPARC = null;
		this.CODNATCOMP = null;
		this.VLRORIGINAL = null;
		this.DTRECOLHIMENTO = null;
		this.OBSERVACAO = null;
		this.NUFIN = null;
		this.DTALTER = null;
		this.CODUSU = null;
	}

	/**
	 * Leaves every field null, so setNUCOMPENSACAO must be called before saveOrUpdate, or
	 * validatePK throws.
	 */
	public CompensacaoGPS() {
	}

	// Operações DAO
	static public CompensacaoGPS findByPK(
		JdbcWrapper jdbc,
		BigDecimal NUCOMPENSACAO
	) throws Exception
	{
		CompensacaoGPS obj = null;
		NativeSql sql = null;
		ResultSet rs = null;
		// SELECT * reads every column, so the reads below depend on the column names, not their
		// order.
		String query = "SELECT * FROM TFPCOM WHERE NUCOMPENSACAO=:NUCOMPENSACAO";
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("NUCOMPENSACAO", NUCOMPENSACAO);
			rs = sql.executeQuery();
			// Only the first row is read. With a key that is absent or null, no row matches and
			// obj stays null.
			if (rs.next()) {
				BigDecimal nUCOMPENSACAO = rs.getBigDecimal("NUCOMPENSACAO");
				if (nUCOMPENSACAO != null) {
					Timestamp REFERENCIA = rs.getTimestamp("REFERENCIA");
					BigDecimal CODEMP = rs.getBigDecimal("CODEMP");
					BigDecimal CODPARC = rs.getBigDecimal("CODPARC");
					BigDecimal CODNATCOMP = rs.getBigDecimal("CODNATCOMP");
					BigDecimal VLRORIGINAL = rs.getBigDecimal("VLRORIGINAL");
					Timestamp DTRECOLHIMENTO = rs.getTimestamp("DTRECOLHIMENTO");
					String OBSERVACAO = rs.getString("OBSERVACAO");
					BigDecimal NUFIN = rs.getBigDecimal("NUFIN");
					Timestamp DTALTER = rs.getTimestamp("DTALTER");
					BigDecimal CODUSU = rs.getBigDecimal("CODUSU");
					// The object gets the key passed as the argument, not the one read from the
					// row. The read value only serves as the non-null check above.
					obj = new CompensacaoGPS(NUCOMPENSACAO, REFERENCIA, CODEMP, CODPARC, CODNATCOMP, VLRORIGINAL, DTRECOLHIMENTO, OBSERVACAO, NUFIN, DTALTER, CODUSU);
				}
			}
		} catch(Exception e) {
			// Rethrows unchanged, so callers see the driver's own exception. The finally block
			// still runs.
			throw e;
		} finally {
			// A failure while closing the ResultSet is printed and swallowed, so
			// NativeSql.releaseResources below still runs and no close error hides the result or
			// the first exception.
			try {
				if (rs != null) {
					rs.close();
					rs = null; 
				}
			} catch(Exception e2) {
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
	 * Runs the same query as findByPK but builds no object. It returns true only when a row exists
	 * and its NUCOMPENSACAO is not null.
	 */
	static public boolean existsByPK(
		JdbcWrapper jdbc,
		BigDecimal NUCOMPENSACAO
	) throws Exception
	{
		NativeSql sql = null;
		ResultSet rs = null;
		String query = "SELECT * FROM TFPCOM WHERE NUCOMPENSACAO=:NUCOMPENSACAO";
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("NUCOMPENSACAO", NUCOMPENSACAO);
			rs = sql.executeQuery();
			if (rs.next()) {
				BigDecimal nUCOMPENSACAO = rs.getBigDecimal("NUCOMPENSACAO");
				if (nUCOMPENSACAO != null) {
					// Returning from inside try still runs the finally block, so the ResultSet and
					// NativeSql are released on every path.
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} catch(Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null; 
				}
			} catch(Exception e2) {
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
	 * The where text is appended verbatim after "WHERE", and each entry of params is bound by
	 * name. For example, where "CODEMP = :EMP" needs params {EMP=1}. A null params throws
	 * NullPointerException, while an empty map just runs the clause without binding anything.
	 */
	static public List<CompensacaoGPS> findByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		List<CompensacaoGPS> list = null;
		String query = "SELECT * FROM TFPCOM WHERE " + where;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			
			if (params.size() > 0) {
				for (String param : params.keySet()) {
				   sql.setNamedParameter(param, params.get(param));
				}
			}
			// The list is created before the query runs, so a query that matches nothing returns
			// an empty list, never null.
			list = new ArrayList<CompensacaoGPS>();
			rs = sql.executeQuery();
			while (rs.next()) {
				BigDecimal nUCOMPENSACAO = rs.getBigDecimal("NUCOMPENSACAO");
				Timestamp REFERENCIA = rs.getTimestamp("REFERENCIA");
				BigDecimal CODEMP = rs.getBigDecimal("CODEMP");
				BigDecimal CODPARC = rs.getBigDecimal("CODPARC");
				BigDecimal CODNATCOMP = rs.getBigDecimal("CODNATCOMP");
				BigDecimal VLRORIGINAL = rs.getBigDecimal("VLRORIGINAL");
				Timestamp DTRECOLHIMENTO = rs.getTimestamp("DTRECOLHIMENTO");
				String OBSERVACAO = rs.getString("OBSERVACAO");
				BigDecimal NUFIN = rs.getBigDecimal("NUFIN");
				Timestamp DTALTER = rs.getTimestamp("DTALTER");
				BigDecimal CODUSU = rs.getBigDecimal("CODUSU");
				// Unlike findByPK, this takes the key from the row itself, since there is no
				// single key argument.
				CompensacaoGPS obj = new CompensacaoGPS(nUCOMPENSACAO, REFERENCIA, CODEMP, CODPARC, CODNATCOMP, VLRORIGINAL, DTRECOLHIMENTO, OBSERVACAO, NUFIN, DTALTER, CODUSU);
				list.add(obj);				
			}
		} catch(Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null; 
				}
			} catch(Exception e2) {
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
	 * Chooses between insert and update with a separate lookup. This costs one SELECT and then one
	 * INSERT or UPDATE, each on its own NativeSql.
	 */
	public void saveOrUpdate(
		JdbcWrapper jdbc
	) throws Exception
	{
		try {
			// Runs before the lookup, so a null key fails with PES_E01132 instead of a query that
			// matches no row followed by an INSERT with a NULL key.
			validatePK();
			CompensacaoGPS obj = CompensacaoGPS.findByPK(jdbc, this.NUCOMPENSACAO);
			if (obj == null) {
				insert(jdbc);
			} else {
				updateByPK(jdbc);
			}
		} catch(Exception e) {
			throw e;
		}
	}

	public void validatePK() throws Exception
	{
		if (NUCOMPENSACAO == null) { throw SKError.registry(TSLevel.ERROR, "PES_E01132", new IllegalArgumentException("Erro ao realizar operação. Motivo: Elemento da PK não pode ser nulo. [NUCOMPENSACAO: " + NUCOMPENSACAO + "]"));}
	}

	/**
	 * Writes all eleven columns from the fields, with no key check. Calling it directly with a key
	 * that already exists is left to the database's own constraints.
	 */
	public void insert(
		JdbcWrapper jdbc
	) throws Exception
	{
		String query = "INSERT INTO TFPCOM (" +
			"NUCOMPENSACAO," +
			"REFERENCIA," +
			"CODEMP," +
			"CODPARC," +
			"CODNATCOMP," +
			"VLRORIGINAL," +
			"DTRECOLHIMENTO," +
			"OBSERVACAO," +
			"NUFIN," +
			"DTALTER," +
			"CODUSU)" +
			"VALUES (" +
			":NUCOMPENSACAO," +
			":REFERENCIA," +
			":CODEMP," +
			":CODPARC," +
			":CODNATCOMP," +
			":VLRORIGINAL," +
			":DTRECOLHIMENTO," +
			":OBSERVACAO," +
			":NUFIN," +
			":DTALTER," +
			":CODUSU" +
			")";
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("NUCOMPENSACAO", NUCOMPENSACAO);
			sql.setNamedParameter("REFERENCIA", REFERENCIA);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODPARC", CODPARC);
			sql.setNamedParameter("CODNATCOMP", CODNATCOMP);
			sql.setNamedParameter("VLRORIGINAL", VLRORIGINAL);
			sql.setNamedParameter("DTRECOLHIMENTO", DTRECOLHIMENTO);
			sql.setNamedParameter("OBSERVACAO", OBSERVACAO);
			sql.setNamedParameter("NUFIN", NUFIN);
			sql.setNamedParameter("DTALTER", DTALTER);
			sql.setNamedParameter("CODUSU", CODUSU);
			sql.executeUpdate();
		} catch(Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}	
		}
	}

	/**
	 * Overwrites every column of the row with the current fields, including nulls, so a key-only
	 * object blanks the row. The key is not validated here. With a null key, "NUCOMPENSACAO =
	 * NULL" matches no row in SQL, so nothing is updated.
	 */
	public void updateByPK(
		JdbcWrapper jdbc
	) throws Exception
	{
		// SET rewrites NUCOMPENSACAO with the same bound value used in WHERE, so the key itself
		// never changes through this method.
		String query = "UPDATE TFPCOM SET " +
			"NUCOMPENSACAO=:NUCOMPENSACAO, " +
			"REFERENCIA=:REFERENCIA, " +
			"CODEMP=:CODEMP, " +
			"CODPARC=:CODPARC, " +
			"CODNATCOMP=:CODNATCOMP, " +
			"VLRORIGINAL=:VLRORIGINAL, " +
			"DTRECOLHIMENTO=:DTRECOLHIMENTO, " +
			"OBSERVACAO=:OBSERVACAO, " +
			"NUFIN=:NUFIN, " +
			"DTALTER=:DTALTER, " +
			"CODUSU=:CODUSU " +
			"WHERE " +
			"NUCOMPENSACAO=:NUCOMPENSACAO";
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("NUCOMPENSACAO", NUCOMPENSACAO);
			sql.setNamedParameter("REFERENCIA", REFERENCIA);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODPARC", CODPARC);
			sql.setNamedParameter("CODNATCOMP", CODNATCOMP);
			sql.setNamedParameter("VLRORIGINAL", VLRORIGINAL);
			sql.setNamedParameter("DTRECOLHIMENTO", DTRECOLHIMENTO);
			sql.setNamedParameter("OBSERVACAO", OBSERVACAO);
			sql.setNamedParameter("NUFIN", NUFIN);
			sql.setNamedParameter("DTALTER", DTALTER);
			sql.setNamedParameter("CODUSU", CODUSU);
			sql.executeUpdate();
		} catch(Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}	
		}
	}

	/**
	 * Removes at most the row with this object's key. The other fields are ignored, and a null key
	 * matches no row.
	 */
	public void deleteByPK(
		JdbcWrapper jdbc
	) throws Exception
	{
		String query = "DELETE FROM TFPCOM WHERE NUCOMPENSACAO=:NUCOMPENSACAO";
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("NUCOMPENSACAO", NUCOMPENSACAO);
			sql.executeUpdate();
		} catch(Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}	
		}
	}

	/**
	 * Like findByCriteria, this appends the caller's clause verbatim and binds params by name, but
	 * it requires at least one parameter.
	 */
	public static void deleteByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
		NativeSql sql = null;
		String query = "DELETE FROM TFPCOM WHERE " + where;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			if (params.size() > 0) {
				for (String param : params.keySet()) {
				   sql.setNamedParameter(param, params.get(param));
				}
			} else {
				// An empty params map stops the delete with PES_E01133 before executeUpdate. A
				// clause without placeholders, such as "1=1", therefore can never run through this
				// method.
				throw SKError.registry(TSLevel.ERROR, "PES_E01133", new IllegalArgumentException("Condições Inválidas!"));
			}
			sql.executeUpdate();
		} catch(Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	// Getters
	public BigDecimal getNUCOMPENSACAO() { return NUCOMPENSACAO; }
	public Timestamp getREFERENCIA() { return REFERENCIA; }
	public BigDecimal getCODEMP() { return CODEMP; }
	public BigDecimal getCODPARC() { return CODPARC; }
	public BigDecimal getCODNATCOMP() { return CODNATCOMP; }
	public BigDecimal getVLRORIGINAL() { return VLRORIGINAL; }
	public Timestamp getDTRECOLHIMENTO() { return DTRECOLHIMENTO; }
	public String getOBSERVACAO() { return OBSERVACAO; }
	public BigDecimal getNUFIN() { return NUFIN; }
	public Timestamp getDTALTER() { return DTALTER; }
	public BigDecimal getCODUSU() { return CODUSU; }

	// Setters
	public void setNUCOMPENSACAO(BigDecimal nUCOMPENSACAO) { NUCOMPENSACAO = nUCOMPENSACAO; }
	public void setREFERENCIA(Timestamp rEFERENCIA) { REFERENCIA = rEFERENCIA; }
	public void setCODEMP(BigDecimal cODEMP) { CODEMP = cODEMP; }
	public void setCODPARC(BigDecimal cODPARC) { CODPARC = cODPARC; }
	public void setCODNATCOMP(BigDecimal cODNATCOMP) { CODNATCOMP = cODNATCOMP; }
	public void setVLRORIGINAL(BigDecimal vLRORIGINAL) { VLRORIGINAL = vLRORIGINAL; }
	public void setDTRECOLHIMENTO(Timestamp dTRECOLHIMENTO) { DTRECOLHIMENTO = dTRECOLHIMENTO; }
	public void setOBSERVACAO(String oBSERVACAO) { OBSERVACAO = oBSERVACAO; }
	public void setNUFIN(BigDecimal nUFIN) { NUFIN = nUFIN; }
	public void setDTALTER(Timestamp dTALTER) { DTALTER = dTALTER; }
	public void setCODUSU(BigDecimal cODUSU) { CODUSU = cODUSU; }

}
