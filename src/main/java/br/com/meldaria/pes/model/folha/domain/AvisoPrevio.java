/*
 * Reads and writes rows of the TFPAVI table as AvisoPrevio objects, using NativeSql statements
 * built on a JdbcWrapper that the caller passes in. The static finders bind named parameters and
 * copy each matching row into the all-fields constructor. In a finally block they close the
 * ResultSet and release the NativeSql. The instance methods write the object's own fields back,
 * and saveOrUpdate chains validatePK, findByPK, then insert or updateByPK. Rows are keyed by
 * CODEMP, CODFUNC and SEQUENCIA, and query or update errors are rethrown unchanged after cleanup.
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

public class AvisoPrevio {
	
	/**
	 * Together with CODFUNC and SEQUENCIA this forms the row key: validatePK requires all three,
	 * and findByPK, existsByPK, updateByPK and deleteByPK match rows on them.
	 */
	private BigDecimal CODEMP;
	private BigDecimal CODFUNC;
	private Timestamp DTAVISO;
	private BigDecimal TIPAVISO;
	private BigDecimal CODTPR;
	private String INICIATIVA;
	private String TIPREDUCAO;
	private BigDecimal DIASAVISO;
	private Timestamp DTFIMAVISO;
	private Timestamp DTHOMOLOGA;
	/**
	 * getAtivo counts a row as active only when both DTCANCEL and MOTIVOCANCEL are null, so once
	 * either is set and saved, the notice drops out of that lookup.
	 */
	private Timestamp DTCANCEL;
	private BigDecimal MOTIVOCANCEL;
	private Timestamp DTALTER;
	private BigDecimal CODUSU;
	private BigDecimal CODREL;
	private Timestamp DTNOTIFICACAO;
	private BigDecimal FGTSSALDO;
	private String FGTSMESANTERIOR;
	private Timestamp DTQUITACAO;
	private String OBSERVACAODET;
	private String OBSERVACAOCANC;
	private BigDecimal INDCUMPRPARC;
	private BigDecimal DIASAVITRABIND;
	private BigDecimal SEQUENCIA;
	
	/**
	 * Leaves every field null, so validatePK rejects the object until the three key fields are
	 * set.
	 */
	public AvisoPrevio() {
		
	}

	/**
	 * Copies each argument into its field with no checks; the finders pass values in exactly this
	 * order, so reordering these parameters must be matched in each of those calls.
	 */
	public AvisoPrevio(BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp DTAVISO, BigDecimal TIPAVISO, BigDecimal CODTPR, String INICIATIVA, String TIPREDUCAO, BigDecimal DIASAVISO, Timestamp DTFIMAVISO, Timestamp DTHOMOLOGA, Timestamp DTCANCEL, BigDecimal MOTIVOCANCEL, Timestamp DTALTER, BigDecimal CODUSU, BigDecimal CODREL, Timestamp DTNOTIFICACAO, BigDecimal FGTSSALDO, String FGTSMESANTERIOR, Timestamp DTQUITACAO, String OBSERVACAODET, String OBSERVACAOCANC, BigDecimal INDCUMPRPARC, BigDecimal DIASAVITRABIND, BigDecimal SEQUENCIA) {
		super();
		this.CODEMP = CODEMP;
		this.CODFUNC = CODFUNC;
		this.DTAVISO = DTAVISO;
		this.TIPAVISO = TIPAVISO;
		this.CODTPR = CODTPR;
		this.INICIATIVA = INICIATIVA;
		this.TIPREDUCAO = TIPREDUCAO;
		this.DIASAVISO = DIASAVISO;
		this.DTFIMAVISO = DTFIMAVISO;
		this.DTHOMOLOGA = DTHOMOLOGA;
		this.DTCANCEL = DTCANCEL;
		this.MOTIVOCANCEL = MOTIVOCANCEL;
		this.DTALTER = DTALTER;
		this.CODUSU = CODUSU;
		this.CODREL = CODREL;
		this.DTNOTIFICACAO = DTNOTIFICACAO;
		this.FGTSSALDO = FGTSSALDO;
		this.FGTSMESANTERIOR = FGTSMESANTERIOR;
		this.DTQUITACAO = DTQUITACAO;
		this.OBSERVACAODET = OBSERVACAODET;
		this.OBSERVACAOCANC = OBSERVACAOCANC;
		this.INDCUMPRPARC = INDCUMPRPARC;
		this.DIASAVITRABIND = DIASAVITRABIND;
		this.SEQUENCIA = SEQUENCIA;
	}

	/**
	 * Starts a new notice for one employee and sequence: TIPAVISO and DIASAVISO start at zero,
	 * INICIATIVA at "E", TIPREDUCAO at "J", FGTSMESANTERIOR at "N", and every other field is null.
	 * Because DTCANCEL and MOTIVOCANCEL stay null, a row written from this object is picked up by
	 * getAtivo.
	 */
	public AvisoPrevio(BigDecimal CODEMP, BigDecimal CODFUNC, BigDecimal SEQUENCIA) {
		this.CODEMP = CODEMP;
		this.CODFUNC = CODFUNC;
		this.DTAVISO = null;
		this.TIPAVISO = BigDecimal.ZERO;
		this.CODTPR = null;
		this.INICIATIVA = "E";
		this.TIPREDUCAO = "J";
		this.DIASAVISO = BigDecimal.ZERO;
		this.DTFIMAVISO = null;
		this.DTHOMOLOGA = null;
		this.DTCANCEL = null;
		this.MOTIVOCANCEL = null;
		this.DTALTER = null;
		this.CODUSU = null;
		this.CODREL = null;
		this.DTNOTIFICACAO = null;
		this.FGTSSALDO = null;
		this.FGTSMESANTERIOR = "N";
		this.DTQUITACAO = null;
		this.OBSERVACAODET = null;
		this.OBSERVACAOCANC = null;
		this.INDCUMPRPARC = null;
		this.DIASAVITRABIND = null;
		this.SEQUENCIA = SEQUENCIA;
	}

	// Returns the employee's notice that has not been cancelled, or null if there is none
	public static AvisoPrevio getAtivo(JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC) throws Exception {
		AvisoPrevio obj = null;
		NativeSql sql = null;
		ResultSet rs = null;
		// The filter needs both cancellation columns empty, so a row with a cancellation date but
		// no reason, or a reason but no date, is not returned.
		String query= "SELECT * FROM TFPAVI WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTCANCEL IS NULL AND MOTIVOCANCEL IS NULL";

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);

			rs = sql.executeQuery();
			// Only the first row is read; the query has no ORDER BY, so if an employee has several
			// uncancelled rows the database decides which one comes back.
			if(rs.next()) {
				BigDecimal codEmp = rs.getBigDecimal("CODEMP");
				// A row whose CODEMP is null gives a null result, the same as finding no row.
				if(codEmp != null){
					Timestamp DTAVISO = rs.getTimestamp("DTAVISO");
					BigDecimal TIPAVISO = rs.getBigDecimal("TIPAVISO");
					BigDecimal CODTPR = rs.getBigDecimal("CODTPR");
					String INICIATIVA = rs.getString("INICIATIVA");
					String TIPREDUCAO = rs.getString("TIPREDUCAO");
					BigDecimal DIASAVISO = rs.getBigDecimal("DIASAVISO");
					Timestamp DTFIMAVISO = rs.getTimestamp("DTFIMAVISO");
					Timestamp DTHOMOLOGA = rs.getTimestamp("DTHOMOLOGA");
					Timestamp DTCANCEL = rs.getTimestamp("DTCANCEL");
					BigDecimal MOTIVOCANCEL = rs.getBigDecimal("MOTIVOCANCEL");
					Timestamp DTALTER = rs.getTimestamp("DTALTER");
					BigDecimal CODUSU = rs.getBigDecimal("CODUSU");
					BigDecimal CODREL = rs.getBigDecimal("CODREL");
					Timestamp DTNOTIFICACAO = rs.getTimestamp("DTNOTIFICACAO");
					BigDecimal FGTSSALDO = rs.getBigDecimal("FGTSSALDO");
					String FGTSMESANTERIOR = rs.getString("FGTSMESANTERIOR");
					Timestamp DTQUITACAO = rs.getTimestamp("DTQUITACAO");
					String OBSERVACAODET = rs.getString("OBSERVACAODET");
					String OBSERVACAOCANC = rs.getString("OBSERVACAOCANC");
					BigDecimal INDCUMPRPARC = rs.getBigDecimal("INDCUMPRPARC");
					BigDecimal DIASAVITRABIND = rs.getBigDecimal("DIASAVITRABIND");
					BigDecimal SEQUENCIA = rs.getBigDecimal("SEQUENCIA");
					// CODEMP and CODFUNC come from the arguments rather than the row; the WHERE
					// guarantees they are equal.
					obj = new AvisoPrevio(CODEMP, CODFUNC, DTAVISO, TIPAVISO, CODTPR, INICIATIVA, TIPREDUCAO, DIASAVISO, DTFIMAVISO, DTHOMOLOGA, DTCANCEL, MOTIVOCANCEL, DTALTER, CODUSU, CODREL, DTNOTIFICACAO, FGTSSALDO, FGTSMESANTERIOR, DTQUITACAO, OBSERVACAODET, OBSERVACAOCANC, INDCUMPRPARC, DIASAVITRABIND, SEQUENCIA);
				}
			}
		}catch (Exception e) {
			throw e;
		} finally {
			// A failure while closing the ResultSet is only printed, so the NativeSql below is
			// still released and the method's result or exception stands.
			try {
				if(rs != null) {
					rs.close();
					rs = null;
				}
			}catch (Exception e) {
				rs = null;
				e.printStackTrace();
			}
			if (sql != null) {
				// Released after the ResultSet is closed, the same order used by every finder in
				// this class.
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return obj;
	}

	/**
	 * Returns null when no row has this key, which saveOrUpdate uses to choose between insert and
	 * update.
	 */
	public static AvisoPrevio findByPK(JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC, BigDecimal SEQUENCIA) throws Exception {
		AvisoPrevio obj = null;
		NativeSql sql = null;
		ResultSet rs = null;
		String query= "SELECT * FROM TFPAVI WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND SEQUENCIA=:SEQUENCIA";

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);

			rs = sql.executeQuery();
			if(rs.next()) {
				BigDecimal codEmp = rs.getBigDecimal("CODEMP");
				if(codEmp != null){
					Timestamp DTAVISO = rs.getTimestamp("DTAVISO");
					BigDecimal TIPAVISO = rs.getBigDecimal("TIPAVISO");
					BigDecimal CODTPR = rs.getBigDecimal("CODTPR");
					String INICIATIVA = rs.getString("INICIATIVA");
					String TIPREDUCAO = rs.getString("TIPREDUCAO");
					BigDecimal DIASAVISO = rs.getBigDecimal("DIASAVISO");
					Timestamp DTFIMAVISO = rs.getTimestamp("DTFIMAVISO");
					Timestamp DTHOMOLOGA = rs.getTimestamp("DTHOMOLOGA");
					Timestamp DTCANCEL = rs.getTimestamp("DTCANCEL");
					BigDecimal MOTIVOCANCEL = rs.getBigDecimal("MOTIVOCANCEL");
					Timestamp DTALTER = rs.getTimestamp("DTALTER");
					BigDecimal CODUSU = rs.getBigDecimal("CODUSU");
					BigDecimal CODREL = rs.getBigDecimal("CODREL");
					Timestamp DTNOTIFICACAO = rs.getTimestamp("DTNOTIFICACAO");
					BigDecimal FGTSSALDO = rs.getBigDecimal("FGTSSALDO");
					String FGTSMESANTERIOR = rs.getString("FGTSMESANTERIOR");
					Timestamp DTQUITACAO = rs.getTimestamp("DTQUITACAO");
					String OBSERVACAODET = rs.getString("OBSERVACAODET");
					String OBSERVACAOCANC = rs.getString("OBSERVACAOCANC");
					BigDecimal INDCUMPRPARC = rs.getBigDecimal("INDCUMPRPARC");
					BigDecimal DIASAVITRABIND = rs.getBigDecimal("DIASAVITRABIND");
					// All three key values come from the arguments, which the WHERE makes equal to
					// the row's; SEQUENCIA is not read from the ResultSet here.
					obj = new AvisoPrevio(CODEMP, CODFUNC, DTAVISO, TIPAVISO, CODTPR, INICIATIVA, TIPREDUCAO, DIASAVISO, DTFIMAVISO, DTHOMOLOGA, DTCANCEL, MOTIVOCANCEL, DTALTER, CODUSU, CODREL, DTNOTIFICACAO, FGTSSALDO, FGTSMESANTERIOR, DTQUITACAO, OBSERVACAODET, OBSERVACAOCANC, INDCUMPRPARC, DIASAVITRABIND, SEQUENCIA);
				}
			}
		}catch (Exception e) {
			throw e;
		} finally {
			try {
				if(rs != null) {
					rs.close();
					rs = null;
				}
			}catch (Exception e) {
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

	public static boolean existsByPK(JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC, BigDecimal SEQUENCIA) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		// Every column is selected though only CODEMP is read, to tell a real row from one with a
		// null company.
		String query= "SELECT * FROM TFPAVI WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND SEQUENCIA=:SEQUENCIA";

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);

			rs = sql.executeQuery();
			if(rs.next()) {
				BigDecimal codEmp = rs.getBigDecimal("CODEMP");
				if(codEmp != null){
					// Returning from inside the try still runs the finally, so the ResultSet and
					// NativeSql are released on the true path as well.
					return true;
				}
			}
		}catch (Exception e) {
			throw e;
		} finally {
			try {
				if(rs != null) {
					rs.close();
					rs = null;
				}
			}catch (Exception e) {
				rs = null;
				e.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return false;
	}

	public static List<AvisoPrevio> findByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		List<AvisoPrevio> list = null;
		// The where text is appended as is after WHERE, so it must be a complete SQL condition
		// whose :name placeholders match the keys of params; for example "CODEMP=:CODEMP AND
		// DTCANCEL IS NULL" with {CODEMP=1} returns the notices of company 1 that have no
		// cancellation date.
		String query= "SELECT * FROM TFPAVI WHERE " + where;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			// params must not be null, since size() is called on it; an empty map skips binding,
			// which fits a condition with no placeholders.
			if(params.size() > 0) {
				for(String param : params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}
			}

			// The list is created before the query runs, so a query matching nothing returns an
			// empty list, never null.
			list = new ArrayList<AvisoPrevio>();

			rs = sql.executeQuery();
			while(rs.next()) {
				// Unlike the key-based finders, every column including the key is read from the
				// row, since the condition may match many employees.
				BigDecimal CODEMP = rs.getBigDecimal("CODEMP");
				BigDecimal CODFUNC = rs.getBigDecimal("CODFUNC");
				Timestamp DTAVISO = rs.getTimestamp("DTAVISO");
				BigDecimal TIPAVISO = rs.getBigDecimal("TIPAVISO");
				BigDecimal CODTPR = rs.getBigDecimal("CODTPR");
				String INICIATIVA = rs.getString("INICIATIVA");
				String TIPREDUCAO = rs.getString("TIPREDUCAO");
				BigDecimal DIASAVISO = rs.getBigDecimal("DIASAVISO");
				Timestamp DTFIMAVISO = rs.getTimestamp("DTFIMAVISO");
				Timestamp DTHOMOLOGA = rs.getTimestamp("DTHOMOLOGA");
				Timestamp DTCANCEL = rs.getTimestamp("DTCANCEL");
				BigDecimal MOTIVOCANCEL = rs.getBigDecimal("MOTIVOCANCEL");
				Timestamp DTALTER = rs.getTimestamp("DTALTER");
				BigDecimal CODUSU = rs.getBigDecimal("CODUSU");
				BigDecimal CODREL = rs.getBigDecimal("CODREL");
				Timestamp DTNOTIFICACAO = rs.getTimestamp("DTNOTIFICACAO");
				BigDecimal FGTSSALDO = rs.getBigDecimal("FGTSSALDO");
				String FGTSMESANTERIOR = rs.getString("FGTSMESANTERIOR");
				Timestamp DTQUITACAO = rs.getTimestamp("DTQUITACAO");
				String OBSERVACAODET = rs.getString("OBSERVACAODET");
				String OBSERVACAOCANC = rs.getString("OBSERVACAOCANC");
				BigDecimal INDCUMPRPARC = rs.getBigDecimal("INDCUMPRPARC");
				BigDecimal DIASAVITRABIND = rs.getBigDecimal("DIASAVITRABIND");
				BigDecimal SEQUENCIA = rs.getBigDecimal("SEQUENCIA");
				AvisoPrevio obj = new AvisoPrevio(CODEMP, CODFUNC, DTAVISO, TIPAVISO, CODTPR, INICIATIVA, TIPREDUCAO, DIASAVISO, DTFIMAVISO, DTHOMOLOGA, DTCANCEL, MOTIVOCANCEL, DTALTER, CODUSU, CODREL, DTNOTIFICACAO, FGTSSALDO, FGTSMESANTERIOR, DTQUITACAO, OBSERVACAODET, OBSERVACAOCANC, INDCUMPRPARC, DIASAVITRABIND, SEQUENCIA);
				list.add(obj);
			}
		}catch (Exception e) {
			throw e;
		} finally {
			try {
				if(rs != null) {
					rs.close();
					rs = null;
				}
			}catch (Exception e) {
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

	public void saveOrUpdate(JdbcWrapper jdbc) throws Exception {
		try {
			// Checking the key first makes a missing key part fail before any query is sent.
			this.validatePK();
			AvisoPrevio obj;
			obj = findByPK(jdbc, CODEMP, CODFUNC, SEQUENCIA);
			// A null from findByPK means no row has this key, so a new row is inserted; otherwise
			// every column of the existing row is overwritten with this object's fields.
			if(obj == null) {
				this.insert(jdbc);
			}else {
				this.updateByPK(jdbc);
			}
		} catch (Exception e) {
			throw e;
		}
	}

	public void validatePK() throws Exception {
		if(CODEMP == null || CODFUNC == null || SEQUENCIA == null) {
			// The message lists all three key values so the null one can be spotted; the exception
			// is registered through SKError.registry under code PES_E00852 before being thrown.
			throw (IllegalArgumentException)SKError.registry(
					TSLevel.ERROR, 
					"PES_E00852",
					new IllegalArgumentException(
							"Erro ao realizar operação. Motivo: Elemento da PK não pode ser nulo. [CODEMP: "+ CODEMP + " | " + "CODFUNC" + ": " + CODFUNC + " | " + "SEQUENCIA" + ": " + SEQUENCIA + "]"));
		}
	}

	/**
	 * Does not call validatePK itself; only saveOrUpdate checks the key before reaching here.
	 */
	public void insert(JdbcWrapper jdbc) throws Exception {
		String query= "INSERT INTO TFPAVI (CODEMP,CODFUNC,DTAVISO,TIPAVISO,\n" + 
				"CODTPR,INICIATIVA,TIPREDUCAO,DIASAVISO,\n" + 
				"DTFIMAVISO,DTHOMOLOGA,DTCANCEL,MOTIVOCANCEL,\n" + 
				"DTALTER,CODUSU,CODREL,DTNOTIFICACAO,\n" + 
				"FGTSSALDO,FGTSMESANTERIOR,DTQUITACAO,OBSERVACAODET,\n" + 
				"OBSERVACAOCANC,INDCUMPRPARC,DIASAVITRABIND,SEQUENCIA\n" + 
				")\n" + 
				"VALUES (:CODEMP,:CODFUNC,:DTAVISO,:TIPAVISO,\n" + 
				":CODTPR,:INICIATIVA,:TIPREDUCAO,:DIASAVISO,\n" + 
				":DTFIMAVISO,:DTHOMOLOGA,:DTCANCEL,:MOTIVOCANCEL,\n" + 
				":DTALTER,:CODUSU,:CODREL,:DTNOTIFICACAO,\n" + 
				":FGTSSALDO,:FGTSMESANTERIOR,:DTQUITACAO,:OBSERVACAODET,\n" + 
				":OBSERVACAOCANC,:INDCUMPRPARC,:DIASAVITRABIND,:SEQUENCIA\n" + 
				")";

		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			// Each placeholder in the statement has exactly one setNamedParameter call; adding a
			// column means adding it to the column list, the VALUES list and here.
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("DTAVISO", DTAVISO);
			sql.setNamedParameter("TIPAVISO", TIPAVISO);
			sql.setNamedParameter("CODTPR", CODTPR);
			sql.setNamedParameter("INICIATIVA", INICIATIVA);
			sql.setNamedParameter("TIPREDUCAO", TIPREDUCAO);
			sql.setNamedParameter("DIASAVISO", DIASAVISO);
			sql.setNamedParameter("DTFIMAVISO", DTFIMAVISO);
			sql.setNamedParameter("DTHOMOLOGA", DTHOMOLOGA);
			sql.setNamedParameter("DTCANCEL", DTCANCEL);
			sql.setNamedParameter("MOTIVOCANCEL", MOTIVOCANCEL);
			sql.setNamedParameter("DTALTER", DTALTER);
			sql.setNamedParameter("CODUSU", CODUSU);
			sql.setNamedParameter("CODREL", CODREL);
			sql.setNamedParameter("DTNOTIFICACAO", DTNOTIFICACAO);
			sql.setNamedParameter("FGTSSALDO", FGTSSALDO);
			sql.setNamedParameter("FGTSMESANTERIOR", FGTSMESANTERIOR);
			sql.setNamedParameter("DTQUITACAO", DTQUITACAO);
			sql.setNamedParameter("OBSERVACAODET", OBSERVACAODET);
			sql.setNamedParameter("OBSERVACAOCANC", OBSERVACAOCANC);
			sql.setNamedParameter("INDCUMPRPARC", INDCUMPRPARC);
			sql.setNamedParameter("DIASAVITRABIND", DIASAVITRABIND);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
			sql.executeUpdate();
		}catch(Exception e) {
			throw e;
		}finally {
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	public void updateByPK(JdbcWrapper jdbc) throws Exception {
		// The SET clause writes the key columns from the same parameters the WHERE uses, so they
		// keep their values; changing a key field on the object before this call makes it target
		// the row with the new key instead.
		String query= "UPDATE TFPAVI SET CODEMP=:CODEMP, CODFUNC=:CODFUNC, DTAVISO=:DTAVISO,\n" + 
				"TIPAVISO=:TIPAVISO, CODTPR=:CODTPR, INICIATIVA=:INICIATIVA, TIPREDUCAO=:TIPREDUCAO,\n" + 
				"DIASAVISO=:DIASAVISO, DTFIMAVISO=:DTFIMAVISO, DTHOMOLOGA=:DTHOMOLOGA, DTCANCEL=:DTCANCEL,\n" + 
				"MOTIVOCANCEL=:MOTIVOCANCEL, DTALTER=:DTALTER, CODUSU=:CODUSU, CODREL=:CODREL,\n" + 
				"DTNOTIFICACAO=:DTNOTIFICACAO, FGTSSALDO=:FGTSSALDO, FGTSMESANTERIOR=:FGTSMESANTERIOR, DTQUITACAO=:DTQUITACAO,\n" + 
				"OBSERVACAODET=:OBSERVACAODET, OBSERVACAOCANC=:OBSERVACAOCANC, INDCUMPRPARC=:INDCUMPRPARC, DIASAVITRABIND=:DIASAVITRABIND,\n" + 
				"SEQUENCIA=:SEQUENCIA\n" + 
				"WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND SEQUENCIA=:SEQUENCIA";

		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("DTAVISO", DTAVISO);
			sql.setNamedParameter("TIPAVISO", TIPAVISO);
			sql.setNamedParameter("CODTPR", CODTPR);
			sql.setNamedParameter("INICIATIVA", INICIATIVA);
			sql.setNamedParameter("TIPREDUCAO", TIPREDUCAO);
			sql.setNamedParameter("DIASAVISO", DIASAVISO);
			sql.setNamedParameter("DTFIMAVISO", DTFIMAVISO);
			sql.setNamedParameter("DTHOMOLOGA", DTHOMOLOGA);
			sql.setNamedParameter("DTCANCEL", DTCANCEL);
			sql.setNamedParameter("MOTIVOCANCEL", MOTIVOCANCEL);
			sql.setNamedParameter("DTALTER", DTALTER);
			sql.setNamedParameter("CODUSU", CODUSU);
			sql.setNamedParameter("CODREL", CODREL);
			sql.setNamedParameter("DTNOTIFICACAO", DTNOTIFICACAO);
			sql.setNamedParameter("FGTSSALDO", FGTSSALDO);
			sql.setNamedParameter("FGTSMESANTERIOR", FGTSMESANTERIOR);
			sql.setNamedParameter("DTQUITACAO", DTQUITACAO);
			sql.setNamedParameter("OBSERVACAODET", OBSERVACAODET);
			sql.setNamedParameter("OBSERVACAOCANC", OBSERVACAOCANC);
			sql.setNamedParameter("INDCUMPRPARC", INDCUMPRPARC);
			sql.setNamedParameter("DIASAVITRABIND", DIASAVITRABIND);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
			sql.executeUpdate();
		}catch(Exception e) {
			throw e;
		}finally {
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Like insert, this skips validatePK; in SQL an equality with a null value is never true, so a
	 * null key part matches no row.
	 */
	public void deleteByPK(JdbcWrapper jdbc) throws Exception {
		String query= "DELETE FROM TFPAVI\n" + 
				"WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND SEQUENCIA=:SEQUENCIA";

		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
			sql.executeUpdate();
		}catch(Exception e) {
			throw e;
		}finally {
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	public static void deleteByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
		NativeSql sql = null;
		String query= "DELETE FROM TFPAVI WHERE " + where;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			// Requiring a non-empty map means a where text without placeholders cannot run here;
			// for example "CODEMP=:CODEMP" with {CODEMP=1} deletes every notice of company 1,
			// while the same text with an empty map throws PES_E00853 before any statement
			// executes.
			if(params.size() > 0) {
				for(String param : params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}
			}else {
				// Thrown inside the try, so it passes through the catch unchanged and the finally
				// still releases the NativeSql.
				throw (IllegalArgumentException)SKError.registry(
						TSLevel.ERROR, 
						"PES_E00853",
						new IllegalArgumentException(
								"Condições Inválidas!"));
			}
			sql.executeUpdate();
		}catch (Exception e) {
			throw e;
		} finally {
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	//Getters
	public BigDecimal getCODEMP() {
		return CODEMP;
	}

	public BigDecimal getCODFUNC() {
		return CODFUNC;
	}

	public Timestamp getDTAVISO() {
		return DTAVISO;
	}

	public BigDecimal getTIPAVISO() {
		return TIPAVISO;
	}

	public BigDecimal getCODTPR() {
		return CODTPR;
	}

	public String getINICIATIVA() {
		return INICIATIVA;
	}

	public String getTIPREDUCAO() {
		return TIPREDUCAO;
	}

	public BigDecimal getDIASAVISO() {
		return DIASAVISO;
	}

	public Timestamp getDTFIMAVISO() {
		return DTFIMAVISO;
	}

	public Timestamp getDTHOMOLOGA() {
		return DTHOMOLOGA;
	}

	public Timestamp getDTCANCEL() {
		return DTCANCEL;
	}

	public BigDecimal getMOTIVOCANCEL() {
		return MOTIVOCANCEL;
	}

	public Timestamp getDTALTER() {
		return DTALTER;
	}

	public BigDecimal getCODUSU() {
		return CODUSU;
	}

	public BigDecimal getCODREL() {
		return CODREL;
	}

	public Timestamp getDTNOTIFICACAO() {
		return DTNOTIFICACAO;
	}

	public BigDecimal getFGTSSALDO() {
		return FGTSSALDO;
	}


	public String getFGTSMESANTERIOR() {
		return FGTSMESANTERIOR;
	}

	public Timestamp getDTQUITACAO() {
		return DTQUITACAO;
	}

	public String getOBSERVACAODET() {
		return OBSERVACAODET;
	}

	public String getOBSERVACAOCANC() {
		return OBSERVACAOCANC;
	}

	public BigDecimal getINDCUMPRPARC() {
		return INDCUMPRPARC;
	}

	public BigDecimal getDIASAVITRABIND() {
		return DIASAVITRABIND;
	}

	public BigDecimal getSEQUENCIA() {
		return SEQUENCIA;
	}


	//Setters
	public void setCODEMP(BigDecimal CODEMP) {
		this.CODEMP = CODEMP;
	}

	public void setCODFUNC(BigDecimal CODFUNC) {
		this.CODFUNC = CODFUNC;
	}

	public void setDTAVISO(Timestamp DTAVISO) {
		this.DTAVISO = DTAVISO;
	}

	public void setTIPAVISO(BigDecimal TIPAVISO) {
		this.TIPAVISO = TIPAVISO;
	}

	public void setCODTPR(BigDecimal CODTPR) {
		this.CODTPR = CODTPR;
	}

	public void setINICIATIVA(String INICIATIVA) {
		this.INICIATIVA = INICIATIVA;
	}

	public void setTIPREDUCAO(String TIPREDUCAO) {
		this.TIPREDUCAO = TIPREDUCAO;
	}

	public void setDIASAVISO(BigDecimal DIASAVISO) {
		this.DIASAVISO = DIASAVISO;
	}

	public void setDTFIMAVISO(Timestamp DTFIMAVISO) {
		this.DTFIMAVISO = DTFIMAVISO;
	}

	public void setDTHOMOLOGA(Timestamp DTHOMOLOGA) {
		this.DTHOMOLOGA = DTHOMOLOGA;
	}

	public void setDTCANCEL(Timestamp DTCANCEL) {
		this.DTCANCEL = DTCANCEL;
	}

	public void setMOTIVOCANCEL(BigDecimal MOTIVOCANCEL) {
		this.MOTIVOCANCEL = MOTIVOCANCEL;
	}

	public void setDTALTER(Timestamp DTALTER) {
		this.DTALTER = DTALTER;
	}

	public void setCODUSU(BigDecimal CODUSU) {
		this.CODUSU = CODUSU;
	}

	public void setCODREL(BigDecimal CODREL) {
		this.CODREL = CODREL;
	}

	public void setDTNOTIFICACAO(Timestamp DTNOTIFICACAO) {
		this.DTNOTIFICACAO = DTNOTIFICACAO;
	}

	public void setFGTSSALDO(BigDecimal FGTSSALDO) {
		this.FGTSSALDO = FGTSSALDO;
	}


	public void setFGTSMESANTERIOR(String FGTSMESANTERIOR) {
		this.FGTSMESANTERIOR = FGTSMESANTERIOR;
	}

	public void setDTQUITACAO(Timestamp DTQUITACAO) {
		this.DTQUITACAO = DTQUITACAO;
	}

	public void setOBSERVACAODET(String OBSERVACAODET) {
		this.OBSERVACAODET = OBSERVACAODET;
	}

	public void setOBSERVACAOCANC(String OBSERVACAOCANC) {
		this.OBSERVACAOCANC = OBSERVACAOCANC;
	}

	public void setINDCUMPRPARC(BigDecimal INDCUMPRPARC) {
		this.INDCUMPRPARC = INDCUMPRPARC;
	}

	public void setDIASAVITRABIND(BigDecimal DIASAVITRABIND) {
		this.DIASAVITRABIND = DIASAVITRABIND;
	}

	/**
	 * Setters store values unchecked; changing any key field changes which row a later
	 * saveOrUpdate, updateByPK or deleteByPK acts on.
	 */
	public void setSEQUENCIA(BigDecimal SEQUENCIA) {
		this.SEQUENCIA = SEQUENCIA;
	}

	
	
}
