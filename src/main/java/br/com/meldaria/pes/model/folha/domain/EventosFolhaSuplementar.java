/*
 * Maps one row of table TFPFSU to an object whose twenty-five fields match the table's columns one
 * for one, and runs every read and write on that table through NativeSql. The eight columns
 * REFERENCIA, CODEMP, CODFUNC, TIPFOLHA, SEQFOLHA, CODEVENTO, SEQUENCIA and TIPEVENTO act as the
 * row key; findByPK, existsByPK, updateByPK and deleteByPK match on all eight together.
 * saveOrUpdate ties the pieces together: it validates the key, looks the row up with findByPK,
 * then calls insert or updateByPK. Every database method opens its own NativeSql on the caller's
 * JdbcWrapper and releases it in a finally block, so no statement outlives a call. Errors are
 * rethrown unchanged, except for the two argument checks that register a coded error through
 * SKError.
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
 * Instances are plain mutable holders; the instance methods read the current field values at call
 * time, so setters called beforehand decide which row is written or deleted.
 */
public class EventosFolhaSuplementar {

	/**
	 * The first eight fields, down to TIPEVENTO, form the key; validatePK requires all of them
	 * non-null, and toString prints only these.
	 */
	private Timestamp REFERENCIA;
	private BigDecimal CODEMP;
	private BigDecimal CODFUNC;
	private String TIPFOLHA;
	private BigDecimal SEQFOLHA;
	private BigDecimal CODEVENTO;
	private BigDecimal SEQUENCIA;
	private BigDecimal TIPEVENTO;
	/**
	 * From VLREVENTO onward the fields are non-key data, which only insert and updateByPK write
	 * and which may be null.
	 */
	private BigDecimal VLREVENTO;
	private BigDecimal INDICE;
	private String UNIDADE;
	private BigDecimal PRAZO;
	private BigDecimal VLRCALCULO;
	private String OBS;
	private BigDecimal NUFIN;
	private BigDecimal NUOCOR;
	private Timestamp REFERENCIAORIG;
	private String TIPFOLHAORIG;
	private BigDecimal SEQUENCIAORIG;
	private BigDecimal CODEVENTOORIG;
	private String INSCONSIG;
	private String NRCONTR;
	private BigDecimal CODFUNCORIG;
	private BigDecimal CODEMPORIG;
	private BigDecimal SEQROE;

	/**
	 * Leaves every field null, so validatePK and saveOrUpdate fail until all eight key setters
	 * have been called.
	 */
	public EventosFolhaSuplementar() {
		// Default
	}

	/**
	 * Full constructor used by both finders to build an object from a fetched row; the argument
	 * order must follow the field order exactly, because many neighbouring parameters share the
	 * type BigDecimal and a swap would still compile.
	 */
	public EventosFolhaSuplementar(Timestamp REFERENCIA, BigDecimal CODEMP, BigDecimal CODFUNC, String TIPFOLHA, BigDecimal SEQFOLHA,
			BigDecimal CODEVENTO, BigDecimal SEQUENCIA, BigDecimal TIPEVENTO, BigDecimal VLREVENTO,
			BigDecimal INDICE, String UNIDADE, BigDecimal PRAZO, BigDecimal VLRCALCULO, String OBS, BigDecimal NUFIN,
			BigDecimal NUOCOR, Timestamp REFERENCIAORIG, String TIPFOLHAORIG, BigDecimal SEQUENCIAORIG, BigDecimal CODEVENTOORIG,
			String INSCONSIG, String NRCONTR, BigDecimal CODFUNCORIG, BigDecimal CODEMPORIG, BigDecimal SEQROE) {
		
		this.REFERENCIA = REFERENCIA;
		this.CODEMP = CODEMP;
		this.CODFUNC = CODFUNC;
		this.TIPFOLHA = TIPFOLHA;
		this.SEQFOLHA = SEQFOLHA;
		this.CODEVENTO = CODEVENTO;
		this.SEQUENCIA = SEQUENCIA;
		this.TIPEVENTO = TIPEVENTO;
		this.VLREVENTO = VLREVENTO;
		this.INDICE = INDICE;
		this.UNIDADE = UNIDADE;
		this.PRAZO = PRAZO;
		this.VLRCALCULO = VLRCALCULO;
		this.OBS = OBS;
		this.NUFIN = NUFIN;
		this.NUOCOR = NUOCOR;
		this.REFERENCIAORIG = REFERENCIAORIG;
		this.TIPFOLHAORIG = TIPFOLHAORIG;
		this.SEQUENCIAORIG = SEQUENCIAORIG;
		this.CODEVENTOORIG = CODEVENTOORIG;
		this.INSCONSIG = INSCONSIG;
		this.NRCONTR = NRCONTR;
		this.CODFUNCORIG = CODFUNCORIG;
		this.CODEMPORIG = CODEMPORIG;
		this.SEQROE = SEQROE;
	}

	/**
	 * Key-only constructor: enough for findByPK-style lookups or deleteByPK, but insert or
	 * updateByPK on such an object writes null to all seventeen non-key columns.
	 */
	public EventosFolhaSuplementar(Timestamp REFERENCIA, BigDecimal CODEMP, BigDecimal CODFUNC, String TIPFOLHA, BigDecimal SEQFOLHA,
			BigDecimal CODEVENTO, BigDecimal SEQUENCIA, BigDecimal TIPEVENTO) {
		
		this.REFERENCIA = REFERENCIA;
		this.CODEMP = CODEMP;
		this.CODFUNC = CODFUNC;
		this.TIPFOLHA = TIPFOLHA;
		this.SEQFOLHA = SEQFOLHA;
		this.CODEVENTO = CODEVENTO;
		this.SEQUENCIA = SEQUENCIA;
		this.TIPEVENTO = TIPEVENTO;
		this.VLREVENTO = null;
		this.INDICE = null;
		this.UNIDADE = null;
		this.PRAZO = null;
		this.VLRCALCULO = null;
		this.OBS = null;
		this.NUFIN = null;
		this.NUOCOR = null;
		this.REFERENCIAORIG = null;
		this.TIPFOLHAORIG = null;
		this.SEQUENCIAORIG = null;
		this.CODEVENTOORIG = null;
		this.INSCONSIG = null;
		this.NRCONTR = null;
		this.CODFUNCORIG = null;
		this.CODEMPORIG = null;
		this.SEQROE = null;
	}

	/**
	 * Returns the row with the given key, or null when no row matches; only the first row of the
	 * result is read.
	 */
	public static EventosFolhaSuplementar findByPK(JdbcWrapper jdbc, Timestamp REFERENCIA, BigDecimal CODEMP, BigDecimal CODFUNC, String TIPFOLHA,
			BigDecimal SEQFOLHA, BigDecimal CODEVENTO, BigDecimal SEQUENCIA, BigDecimal TIPEVENTO) throws Exception {
		
		EventosFolhaSuplementar obj = null;
		NativeSql sql = null;
		ResultSet rs = null;
		
		// All eight key columns are compared with equality, so a null argument binds a null that
		// matches no row and the method returns null.
		final String query = "" +
			" SELECT * " +
			" FROM TFPFSU " + 
			" WHERE REFERENCIA=:REFERENCIA " +
			" AND CODEMP=:CODEMP " +
			" AND CODFUNC=:CODFUNC " +
			" AND TIPFOLHA=:TIPFOLHA " +
			" AND SEQFOLHA=:SEQFOLHA " +
			" AND CODEVENTO=:CODEVENTO " +
			" AND SEQUENCIA=:SEQUENCIA " +
			" AND TIPEVENTO=:TIPEVENTO " +
		"";
		
		try {
			
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("REFERENCIA", REFERENCIA);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("TIPFOLHA", TIPFOLHA);
			sql.setNamedParameter("SEQFOLHA", SEQFOLHA);
			sql.setNamedParameter("CODEVENTO", CODEVENTO);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
			sql.setNamedParameter("TIPEVENTO", TIPEVENTO);
			rs = sql.executeQuery();
			
			// An empty result skips the block and leaves obj null, which saveOrUpdate reads as
			// "insert".
			if (rs.next()) {
				Timestamp referenciaLida = rs.getTimestamp("REFERENCIA");
				
				// A row whose REFERENCIA column reads back as null is treated the same as no row.
				if (referenciaLida != null) {
					BigDecimal VLREVENTO  = rs.getBigDecimal("VLREVENTO");
					BigDecimal INDICE  = rs.getBigDecimal("INDICE");
					String UNIDADE  = rs.getString("UNIDADE");
					BigDecimal PRAZO  = rs.getBigDecimal("PRAZO");
					BigDecimal VLRCALCULO  = rs.getBigDecimal("VLRCALCULO");
					String OBS  = rs.getString("OBS");
					BigDecimal NUFIN  = rs.getBigDecimal("NUFIN");
					BigDecimal NUOCOR  = rs.getBigDecimal("NUOCOR");
					Timestamp REFERENCIAORIG = rs.getTimestamp("REFERENCIAORIG");
					String TIPFOLHAORIG  = rs.getString("TIPFOLHAORIG");
					BigDecimal SEQUENCIAORIG  = rs.getBigDecimal("SEQUENCIAORIG");
					BigDecimal CODEVENTOORIG = rs.getBigDecimal("CODEVENTOORIG");
					String INSCONSIG  = rs.getString("INSCONSIG");
					String NRCONTR  = rs.getString("NRCONTR");
					BigDecimal CODFUNCORIG  = rs.getBigDecimal("CODFUNCORIG");
					BigDecimal CODEMPORIG  = rs.getBigDecimal("CODEMPORIG");
					BigDecimal SEQROE  = rs.getBigDecimal("SEQROE");
					
					// The key fields come from the caller's arguments, not from the row; only the
					// seventeen non-key columns are taken from the result set.
					obj = new EventosFolhaSuplementar(REFERENCIA, CODEMP, CODFUNC, TIPFOLHA, SEQFOLHA, CODEVENTO, SEQUENCIA,
							TIPEVENTO, VLREVENTO, INDICE, UNIDADE, PRAZO, VLRCALCULO, OBS, NUFIN, NUOCOR, REFERENCIAORIG,
							TIPFOLHAORIG, SEQUENCIAORIG, CODEVENTOORIG, INSCONSIG, NRCONTR, CODFUNCORIG, CODEMPORIG, SEQROE);
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// The result set is closed before the statement is released; a failure while closing
			// is printed and swallowed so releaseResources below still runs and the original
			// outcome of the try block is kept.
			try {

				if(rs != null) {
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

		// Reached both after a match and after an empty result; any query failure has already been
		// rethrown from the catch.
		return obj;
	}

	/**
	 * Same query and key rule as findByPK, but only answers true or false; it reads none of the
	 * object's own fields, so the receiver can be any instance.
	 */
	public boolean existsByPK(JdbcWrapper jdbc, Timestamp REFERENCIA, BigDecimal CODEMP, BigDecimal CODFUNC, String TIPFOLHA, BigDecimal SEQFOLHA,
			BigDecimal CODEVENTO, BigDecimal SEQUENCIA, BigDecimal TIPEVENTO) throws Exception {
		
		NativeSql sql = null;
		ResultSet rs = null;
		
		final String query = "" +
			" SELECT * " +
			" FROM TFPFSU " + 
			" WHERE REFERENCIA=:REFERENCIA " +
			" AND CODEMP=:CODEMP " +
			" AND CODFUNC=:CODFUNC " +
			" AND TIPFOLHA=:TIPFOLHA " +
			" AND SEQFOLHA=:SEQFOLHA " +
			" AND CODEVENTO=:CODEVENTO " +
			" AND SEQUENCIA=:SEQUENCIA " +
			" AND TIPEVENTO=:TIPEVENTO " +
		"";
		
		try {
			
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("REFERENCIA", REFERENCIA);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("TIPFOLHA", TIPFOLHA);
			sql.setNamedParameter("SEQFOLHA", SEQFOLHA);
			sql.setNamedParameter("CODEVENTO", CODEVENTO);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
			sql.setNamedParameter("TIPEVENTO", TIPEVENTO);
			rs = sql.executeQuery();
			
			if (rs.next()) {
				// This assignment changes the parameter REFERENCIA, which shadows the field, so
				// the object's own REFERENCIA is left as it was.
				REFERENCIA = rs.getTimestamp("REFERENCIA");
				// Returning inside try still runs the finally block, so the result set and
				// statement are released on this path too.
				return REFERENCIA != null;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {

				if(rs != null) {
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

		// Reached when the query returns no rows.
		return false;
	}

	/**
	 * Runs a select whose filter is the caller's text; each map entry binds the named parameter
	 * with the same key, so the text and the map must agree on names.
	 */
	public static List<EventosFolhaSuplementar> findByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
		
		NativeSql sql = null;
		ResultSet rs = null;
		List<EventosFolhaSuplementar> list = null;
		
		// The where text is placed after WHERE exactly as given; for example, where
		// "CODEMP=:CODEMP AND CODFUNC=:CODFUNC" with a map holding CODEMP=1 and CODFUNC=10 selects
		// that employee's rows in company 1. An empty where leaves a bare WHERE and the query
		// fails.
		final String query = "" +
			" SELECT * " +
			" FROM TFPFSU " + 
			" WHERE " + where +
		"";
		
		try {
			
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			
			// An empty map binds nothing, which suits a where text with no placeholders; a null
			// map throws NullPointerException here, before any query runs.
			if (params.size() > 0) {
				
				for(String param : params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}
			}

			// The list is created before the query, so a query with no rows returns an empty list
			// rather than null.
			list = new ArrayList<EventosFolhaSuplementar>();
			rs = sql.executeQuery();

			while (rs.next()) {
				
				// Unlike findByPK, every column including the key is read from the row, since the
				// caller passed no key values.
				Timestamp REFERENCIA = rs.getTimestamp("REFERENCIA");
				BigDecimal CODEMP = rs.getBigDecimal("CODEMP");
				BigDecimal CODFUNC = rs.getBigDecimal("CODFUNC");
				String TIPFOLHA = rs.getString("TIPFOLHA");
				BigDecimal SEQFOLHA = rs.getBigDecimal("SEQFOLHA");
				BigDecimal CODEVENTO = rs.getBigDecimal("CODEVENTO");
				BigDecimal SEQUENCIA = rs.getBigDecimal("SEQUENCIA");
				BigDecimal TIPEVENTO = rs.getBigDecimal("TIPEVENTO");
				BigDecimal VLREVENTO  = rs.getBigDecimal("VLREVENTO");
				BigDecimal INDICE  = rs.getBigDecimal("INDICE");
				String UNIDADE  = rs.getString("UNIDADE");
				BigDecimal PRAZO  = rs.getBigDecimal("PRAZO");
				BigDecimal VLRCALCULO  = rs.getBigDecimal("VLRCALCULO");
				String OBS  = rs.getString("OBS");
				BigDecimal NUFIN  = rs.getBigDecimal("NUFIN");
				BigDecimal NUOCOR  = rs.getBigDecimal("NUOCOR");
				Timestamp REFERENCIAORIG = rs.getTimestamp("REFERENCIAORIG");
				String TIPFOLHAORIG  = rs.getString("TIPFOLHAORIG");
				BigDecimal SEQUENCIAORIG  = rs.getBigDecimal("SEQUENCIAORIG");
				BigDecimal CODEVENTOORIG = rs.getBigDecimal("CODEVENTOORIG");
				String INSCONSIG  = rs.getString("INSCONSIG");
				String NRCONTR  = rs.getString("NRCONTR");
				BigDecimal CODFUNCORIG  = rs.getBigDecimal("CODFUNCORIG");
				BigDecimal CODEMPORIG  = rs.getBigDecimal("CODEMPORIG");
				BigDecimal SEQROE  = rs.getBigDecimal("SEQROE");

				EventosFolhaSuplementar obj = new EventosFolhaSuplementar(REFERENCIA, CODEMP, CODFUNC, TIPFOLHA, SEQFOLHA, CODEVENTO, SEQUENCIA,
						TIPEVENTO, VLREVENTO, INDICE, UNIDADE, PRAZO, VLRCALCULO, OBS, NUFIN, NUOCOR, REFERENCIAORIG,
						TIPFOLHAORIG, SEQUENCIAORIG, CODEVENTOORIG, INSCONSIG, NRCONTR, CODFUNCORIG, CODEMPORIG, SEQROE);

				list.add(obj);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {

				if(rs != null) {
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

		// If the query throws, the exception propagates and this return is never reached.
		return list;
	}

	/**
	 * Writes this object's current state: insert when no row has its key, otherwise a full update
	 * of that row.
	 */
	public void saveOrUpdate(JdbcWrapper jdbc) throws Exception {
		
		try {

			// Running the key check first means a null key part fails with the PES_E00492 error
			// before any query is sent; for example, SEQUENCIA set to null stops here even if the
			// other seven parts name an existing row.
			validatePK();

			EventosFolhaSuplementar obj = findByPK(jdbc, REFERENCIA, CODEMP, CODFUNC,
					TIPFOLHA, SEQFOLHA, CODEVENTO, SEQUENCIA, TIPEVENTO);

			// findByPK returning null, which includes a matching row whose REFERENCIA column is
			// null, takes the insert branch.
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
	 * Throws when any of the eight key fields is null and returns silently otherwise; empty
	 * strings or zero values pass.
	 */
	public void validatePK() throws Exception {
		
		if (REFERENCIA == null ||
			CODEMP == null ||
			CODFUNC == null ||
			TIPFOLHA == null ||
			SEQFOLHA == null ||
			CODEVENTO == null ||
			SEQUENCIA == null ||
			TIPEVENTO == null) {

			// The built exception, whose message lists all eight key values for diagnosis, is
			// handed to SKError.registry under code PES_E00492, and the returned value is cast
			// back to IllegalArgumentException and thrown.
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00492", new IllegalArgumentException("Erro ao realizar opera\u00e7\u00e3o. Motivo: Elemento da PK n\u00e3o pode ser nulo. [REFERENCIA: "+REFERENCIA + " | " + "CODEMP: "+CODEMP + " | " + "CODFUNC: "+CODFUNC + " | " + "TIPFOLHA: "+TIPFOLHA + " | " + "SEQFOLHA: "+SEQFOLHA + " | " + "CODEVENTO: "+CODEVENTO + " | " + "SEQUENCIA: "+SEQUENCIA + " | " + "TIPEVENTO: "+TIPEVENTO+"]"));
		}
	}

	/**
	 * Inserts a new row from all twenty-five fields; it does not call validatePK itself, so direct
	 * callers must ensure the key is complete, as saveOrUpdate does.
	 */
	public void insert(JdbcWrapper jdbc) throws Exception {
		
		NativeSql sql = null;

		final String query = "" +
			" INSERT INTO TFPFSU " +	
			" (REFERENCIA,CODEMP,CODFUNC,TIPFOLHA,SEQFOLHA,CODEVENTO,SEQUENCIA,TIPEVENTO,VLREVENTO,INDICE,UNIDADE,PRAZO,VLRCALCULO,OBS,NUFIN,NUOCOR,REFERENCIAORIG,TIPFOLHAORIG,SEQUENCIAORIG,CODEVENTOORIG,INSCONSIG,NRCONTR,CODFUNCORIG,CODEMPORIG,SEQROE)" +
			" VALUES " +
			" (:REFERENCIA,:CODEMP,:CODFUNC,:TIPFOLHA,:SEQFOLHA,:CODEVENTO,:SEQUENCIA,:TIPEVENTO,:VLREVENTO,:INDICE,:UNIDADE,:PRAZO,:VLRCALCULO,:OBS,:NUFIN,:NUOCOR,:REFERENCIAORIG,:TIPFOLHAORIG,:SEQUENCIAORIG,:CODEVENTOORIG,:INSCONSIG,:NRCONTR,:CODFUNCORIG,:CODEMPORIG,:SEQROE)" +
		"";

		try {
			
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("REFERENCIA", REFERENCIA);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("TIPFOLHA", TIPFOLHA);
			sql.setNamedParameter("SEQFOLHA", SEQFOLHA);
			sql.setNamedParameter("CODEVENTO", CODEVENTO);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
			sql.setNamedParameter("TIPEVENTO", TIPEVENTO);
			sql.setNamedParameter("VLREVENTO", VLREVENTO);
			sql.setNamedParameter("INDICE", INDICE);
			sql.setNamedParameter("UNIDADE", UNIDADE);
			sql.setNamedParameter("PRAZO", PRAZO);
			sql.setNamedParameter("VLRCALCULO", VLRCALCULO);
			sql.setNamedParameter("OBS", OBS);
			sql.setNamedParameter("NUFIN", NUFIN);
			sql.setNamedParameter("NUOCOR", NUOCOR);
			sql.setNamedParameter("REFERENCIAORIG", REFERENCIAORIG);
			sql.setNamedParameter("TIPFOLHAORIG", TIPFOLHAORIG);
			sql.setNamedParameter("SEQUENCIAORIG", SEQUENCIAORIG);
			sql.setNamedParameter("CODEVENTOORIG", CODEVENTOORIG);
			sql.setNamedParameter("INSCONSIG", INSCONSIG);
			sql.setNamedParameter("NRCONTR", NRCONTR);
			sql.setNamedParameter("CODFUNCORIG", CODFUNCORIG);
			sql.setNamedParameter("CODEMPORIG", CODEMPORIG);
			sql.setNamedParameter("SEQROE", SEQROE);
			// The result of executeUpdate is not checked; a duplicate key or constraint failure
			// surfaces only as an exception from the driver.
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
	 * Overwrites every column of the row whose key equals the current key fields, so null non-key
	 * fields clear the stored values.
	 */
	public void updateByPK(JdbcWrapper jdbc) throws Exception {
		
		NativeSql sql = null;
		
		// The key columns appear in SET with the same parameters as in WHERE, so they are
		// rewritten with their own values and the key never changes; to move a row to a new key,
		// delete and insert instead.
		final String query = "" +
			" UPDATE TFPFSU SET " +
				" REFERENCIA=:REFERENCIA," +
				" CODEMP=:CODEMP," +
				" CODFUNC=:CODFUNC," +
				" TIPFOLHA=:TIPFOLHA," +
				" SEQFOLHA=:SEQFOLHA," +
				" CODEVENTO=:CODEVENTO," +
				" SEQUENCIA=:SEQUENCIA," +
				" TIPEVENTO=:TIPEVENTO," +
				" VLREVENTO=:VLREVENTO," +
				" INDICE=:INDICE," +
				" UNIDADE=:UNIDADE," +
				" PRAZO=:PRAZO," +
				" VLRCALCULO=:VLRCALCULO," +
				" OBS=:OBS," +
				" NUFIN=:NUFIN," +
				" NUOCOR=:NUOCOR," +
				" REFERENCIAORIG=:REFERENCIAORIG," +
				" TIPFOLHAORIG=:TIPFOLHAORIG," +
				" SEQUENCIAORIG=:SEQUENCIAORIG," +
				" CODEVENTOORIG=:CODEVENTOORIG," +
				" INSCONSIG=:INSCONSIG," +
				" NRCONTR=:NRCONTR," +
				" CODFUNCORIG=:CODFUNCORIG," +
				" CODEMPORIG=:CODEMPORIG," +
				" SEQROE=:SEQROE " +
			" WHERE REFERENCIA=:REFERENCIA " +
			" AND CODEMP=:CODEMP " +
			" AND CODFUNC=:CODFUNC " +
			" AND TIPFOLHA=:TIPFOLHA " +
			" AND SEQFOLHA=:SEQFOLHA " +
			" AND CODEVENTO=:CODEVENTO " +
			" AND SEQUENCIA=:SEQUENCIA " +
			" AND TIPEVENTO=:TIPEVENTO " +
		"";

		try {

			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("REFERENCIA", REFERENCIA);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("TIPFOLHA", TIPFOLHA);
			sql.setNamedParameter("SEQFOLHA", SEQFOLHA);
			sql.setNamedParameter("CODEVENTO", CODEVENTO);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
			sql.setNamedParameter("TIPEVENTO", TIPEVENTO);
			sql.setNamedParameter("VLREVENTO", VLREVENTO);
			sql.setNamedParameter("INDICE", INDICE);
			sql.setNamedParameter("UNIDADE", UNIDADE);
			sql.setNamedParameter("PRAZO", PRAZO);
			sql.setNamedParameter("VLRCALCULO", VLRCALCULO);
			sql.setNamedParameter("OBS", OBS);
			sql.setNamedParameter("NUFIN", NUFIN);
			sql.setNamedParameter("NUOCOR", NUOCOR);
			sql.setNamedParameter("REFERENCIAORIG", REFERENCIAORIG);
			sql.setNamedParameter("TIPFOLHAORIG", TIPFOLHAORIG);
			sql.setNamedParameter("SEQUENCIAORIG", SEQUENCIAORIG);
			sql.setNamedParameter("CODEVENTOORIG", CODEVENTOORIG);
			sql.setNamedParameter("INSCONSIG", INSCONSIG);
			sql.setNamedParameter("NRCONTR", NRCONTR);
			sql.setNamedParameter("CODFUNCORIG", CODFUNCORIG);
			sql.setNamedParameter("CODEMPORIG", CODEMPORIG);
			sql.setNamedParameter("SEQROE", SEQROE);
			// The updated-row count is ignored, so when no row matches the key this call changes
			// nothing and raises no error.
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
	 * Deletes the row matching the current key fields; with a null key part nothing matches, and
	 * the ignored row count means no error is reported either way.
	 */
	public void deleteByPK(JdbcWrapper jdbc) throws Exception {
		
		NativeSql sql = null;
		final String query = "" +
			" DELETE FROM TFPFSU " +
			" WHERE REFERENCIA=:REFERENCIA " +
			" AND CODEMP=:CODEMP " +
			" AND CODFUNC=:CODFUNC " +
			" AND TIPFOLHA=:TIPFOLHA " +
			" AND SEQFOLHA=:SEQFOLHA " +
			" AND CODEVENTO=:CODEVENTO " +
			" AND SEQUENCIA=:SEQUENCIA " +
			" AND TIPEVENTO=:TIPEVENTO " +
		"";

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("REFERENCIA", REFERENCIA);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("TIPFOLHA", TIPFOLHA);
			sql.setNamedParameter("SEQFOLHA", SEQFOLHA);
			sql.setNamedParameter("CODEVENTO", CODEVENTO);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
			sql.setNamedParameter("TIPEVENTO", TIPEVENTO);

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
	 * Deletes every row matching the caller's where text, with map entries bound by name in the
	 * same way as findByCriteria.
	 */
	public static void deleteByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
		
		NativeSql sql = null;
		final String query = "" +
			" DELETE FROM TFPFSU " +
			" WHERE " + where +
		"";

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			// At least one parameter is required, which prevents running a delete whose condition
			// binds no values; a null map throws NullPointerException instead.
			if (params.size() > 0) {
				for(String param : params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}
			} else {
				// The empty-map error is thrown inside try, so the finally block still releases
				// the NativeSql that was already created.
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00493", new IllegalArgumentException("Condi\u00e7\u00f5es Inv\u00e1lidas!"));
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
	 * Getters return the stored references as they are, with no defaults applied to null values.
	 */
	public Timestamp getREFERENCIA() {
		return REFERENCIA;
	}

	public BigDecimal getCODEMP() {
		return CODEMP;
	}

	public BigDecimal getCODFUNC() {
		return CODFUNC;
	}

	public String getTIPFOLHA() {
		return TIPFOLHA;
	}

	public BigDecimal getSEQFOLHA() {
		return SEQFOLHA;
	}

	public BigDecimal getCODEVENTO() {
		return CODEVENTO;
	}

	public BigDecimal getSEQUENCIA() {
		return SEQUENCIA;
	}

	public BigDecimal getTIPEVENTO() {
		return TIPEVENTO;
	}

	public BigDecimal getVLREVENTO() {
		return VLREVENTO;
	}

	public BigDecimal getINDICE() {
		return INDICE;
	}

	public String getUNIDADE() {
		return UNIDADE;
	}

	public BigDecimal getPRAZO() {
		return PRAZO;
	}

	public BigDecimal getVLRCALCULO() {
		return VLRCALCULO;
	}

	public String getOBS() {
		return OBS;
	}

	public BigDecimal getNUFIN() {
		return NUFIN;
	}

	public BigDecimal getNUOCOR() {
		return NUOCOR;
	}

	public Timestamp getREFERENCIAORIG() {
		return REFERENCIAORIG;
	}

	public String getTIPFOLHAORIG() {
		return TIPFOLHAORIG;
	}

	public BigDecimal getSEQUENCIAORIG() {
		return SEQUENCIAORIG;
	}

	public BigDecimal getCODEVENTOORIG() {
		return CODEVENTOORIG;
	}

	public String getINSCONSIG() {
		return INSCONSIG;
	}

	public String getNRCONTR() {
		return NRCONTR;
	}

	public BigDecimal getCODFUNCORIG() {
		return CODFUNCORIG;
	}

	public BigDecimal getCODEMPORIG() {
		return CODEMPORIG;
	}

	public BigDecimal getSEQROE() {
		return SEQROE;
	}

	/**
	 * Changing any of the eight key fields through these setters retargets which row updateByPK,
	 * deleteByPK and saveOrUpdate act on.
	 */
	public void setREFERENCIA(Timestamp rEFERENCIA) {
		REFERENCIA = rEFERENCIA;
	}

	public void setCODEMP(BigDecimal cODEMP) {
		CODEMP = cODEMP;
	}

	public void setCODFUNC(BigDecimal cODFUNC) {
		CODFUNC = cODFUNC;
	}

	public void setTIPFOLHA(String tIPFOLHA) {
		TIPFOLHA = tIPFOLHA;
	}

	public void setSEQFOLHA(BigDecimal sEQFOLHA) {
		SEQFOLHA = sEQFOLHA;
	}

	public void setCODEVENTO(BigDecimal cODEVENTO) {
		CODEVENTO = cODEVENTO;
	}

	public void setSEQUENCIA(BigDecimal sEQUENCIA) {
		SEQUENCIA = sEQUENCIA;
	}

	public void setTIPEVENTO(BigDecimal tIPEVENTO) {
		TIPEVENTO = tIPEVENTO;
	}

	public void setVLREVENTO(BigDecimal vLREVENTO) {
		VLREVENTO = vLREVENTO;
	}

	public void setINDICE(BigDecimal iNDICE) {
		INDICE = iNDICE;
	}

	public void setUNIDADE(String uNIDADE) {
		UNIDADE = uNIDADE;
	}

	public void setPRAZO(BigDecimal pRAZO) {
		PRAZO = pRAZO;
	}

	public void setVLRCALCULO(BigDecimal vLRCALCULO) {
		VLRCALCULO = vLRCALCULO;
	}

	public void setOBS(String oBS) {
		OBS = oBS;
	}

	public void setNUFIN(BigDecimal nUFIN) {
		NUFIN = nUFIN;
	}

	public void setNUOCOR(BigDecimal nUOCOR) {
		NUOCOR = nUOCOR;
	}

	public void setREFERENCIAORIG(Timestamp rEFERENCIAORIG) {
		REFERENCIAORIG = rEFERENCIAORIG;
	}

	public void setTIPFOLHAORIG(String tIPFOLHAORIG) {
		TIPFOLHAORIG = tIPFOLHAORIG;
	}

	public void setSEQUENCIAORIG(BigDecimal sEQUENCIAORIG) {
		SEQUENCIAORIG = sEQUENCIAORIG;
	}

	public void setCODEVENTOORIG(BigDecimal cODEVENTOORIG) {
		CODEVENTOORIG = cODEVENTOORIG;
	}

	public void setINSCONSIG(String iNSCONSIG) {
		INSCONSIG = iNSCONSIG;
	}

	public void setNRCONTR(String nRCONTR) {
		NRCONTR = nRCONTR;
	}

	public void setCODFUNCORIG(BigDecimal cODFUNCORIG) {
		CODFUNCORIG = cODFUNCORIG;
	}

	public void setCODEMPORIG(BigDecimal cODEMPORIG) {
		CODEMPORIG = cODEMPORIG;
	}

	public void setSEQROE(BigDecimal sEQROE) {
		SEQROE = sEQROE;
	}

	/**
	 * Prints only the key fields, which is enough to identify the row in logs; the non-key values
	 * are left out.
	 */
	@Override
	public String toString() {

		return "EventosFolhaSuplementar [REFERENCIA=" + REFERENCIA +
				", CODEMP=" + CODEMP +
				", CODFUNC=" + CODFUNC +
				", TIPFOLHA=" + TIPFOLHA +
				", SEQFOLHA=" + SEQFOLHA +
				", CODEVENTO=" + CODEVENTO +
				", SEQUENCIA=" + SEQUENCIA +
				", TIPEVENTO=" + TIPEVENTO + "]";
	}
}
