/*
 * Reads and writes rows of table TFPBASTESTE, whose rows are identified by TIPFOLHA, REFERENCIA,
 * CODEMP and CODFUNC, through objects that hold one field per column. The static finders run a
 * SELECT through NativeSql and build objects with the full constructor, while the instance methods
 * bind the object's current field values as named parameters for INSERT, UPDATE or DELETE.
 * saveOrUpdate joins these steps: it checks that the four key fields are set, looks the row up
 * with findByPK, and then calls insert or updateByPK. Each database method opens its own NativeSql
 * on the JdbcWrapper it is given and releases it in a finally block, so no statement or result set
 * outlives a call. The object keeps no connection, so the caller supplies the JdbcWrapper on every
 * call.
 */
package br.com.meldaria.pes.model.folha.domain;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.interfaces.BaseFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Mutable holder for one TFPBASTESTE row. Field names match the column names and the named
 * parameters in the SQL text, so a column added here must also be added to the constructors, the
 * reads in both finders, and the column and parameter lists of insert and updateByPK.
 */
public class BaseFolhaTeste implements BaseFolha {

	/**
	 * TIPFOLHA, REFERENCIA, CODEMP and CODFUNC together form the key used in every WHERE clause
	 * built from an object's own fields, and validatePK requires all four of them.
	 */
	private String TIPFOLHA;
	private BigDecimal DIASTRAB;
	private BigDecimal SALBRUTO;
	private BigDecimal SALLIQ;
	private BigDecimal SALBASE;
	private BigDecimal CODBCO;
	private BigDecimal NUMCHEQ;
	private BigDecimal STATUS;
	/**
	 * DTALTER is written exactly as it is held. The defaults constructor fills it in, but no write
	 * method refreshes it.
	 */
	private Timestamp DTALTER;
	private String DIGITADO;
	private Timestamp DTPAGAMENTO;
	private BigDecimal CODUSU;
	private BigDecimal NUFIN;
	private String NAORECALCULA;
	private String SEFIP650;
	private BigDecimal NUFINIRRF;
	private BigDecimal NUFINFGTS;
	private BigDecimal NUFINGRCSAVA;
	private BigDecimal NUFINGRCSSIN;
	private BigDecimal NUFINGRCSAAAL;
	private BigDecimal NUFINGRCSCON;
	private BigDecimal NUFINIRRFPLR;
	private String DISSIDIO;
	private String BLOQUEIAPORTALRH;
	private BigDecimal PARCDECTERC;
	private BigDecimal CODCONV;
	private String BLOQUEIAPORTALPTO;
	private String PARAMETROS;
	private String RECALCULA;
	private String LOGCALC;
	private BigDecimal CODFUNCPRINC;
	private String RESCISAODEFINITIVA;
	private BigDecimal INDMV;
	private String PROCESSO;
	private BigDecimal CODSIND;
	private String DSC;
	private BigDecimal QTDDIASINTERM;
	private BigDecimal QMESRRA;
	private String GERARPARESCISAO;
	private String EVENTOSINC;
	private String VALIDADO;
	private Timestamp REFERENCIA;
	private BigDecimal CODEMP;
	private BigDecimal CODFUNC;

	/**
	 * Leaves every field null, so validatePK, and with it saveOrUpdate, throws until the four key
	 * fields are set through the setters.
	 */
	public BaseFolhaTeste() {
	}

	/**
	 * Assigns all 44 fields by position, and both finders use it. Many arguments are BigDecimal or
	 * String, so swapping two of the same type still compiles and silently stores values in the
	 * wrong columns. Keep the argument order in step with the calls in findByPK and
	 * findByCriteria.
	 */
	public BaseFolhaTeste(String TIPFOLHA, BigDecimal DIASTRAB, BigDecimal SALBRUTO, BigDecimal SALLIQ,
			BigDecimal SALBASE, BigDecimal CODBCO, BigDecimal NUMCHEQ, BigDecimal STATUS, Timestamp DTALTER,
			String DIGITADO, Timestamp DTPAGAMENTO, BigDecimal CODUSU, BigDecimal NUFIN, String NAORECALCULA,
			String SEFIP650, BigDecimal NUFINIRRF, BigDecimal NUFINFGTS, BigDecimal NUFINGRCSAVA,
			BigDecimal NUFINGRCSSIN, BigDecimal NUFINGRCSAAAL, BigDecimal NUFINGRCSCON, BigDecimal NUFINIRRFPLR,
			String DISSIDIO, String BLOQUEIAPORTALRH, BigDecimal PARCDECTERC, BigDecimal CODCONV,
			String BLOQUEIAPORTALPTO, String PARAMETROS, String RECALCULA, String LOGCALC, BigDecimal CODFUNCPRINC,
			String RESCISAODEFINITIVA, BigDecimal INDMV, String PROCESSO, BigDecimal CODSIND, String DSC,
			BigDecimal QTDDIASINTERM, BigDecimal QMESRRA, String GERARPARESCISAO, String EVENTOSINC, String VALIDADO,
			Timestamp REFERENCIA, BigDecimal CODEMP, BigDecimal CODFUNC) {

		this.TIPFOLHA = TIPFOLHA;
		this.DIASTRAB = DIASTRAB;
		this.SALBRUTO = SALBRUTO;
		this.SALLIQ = SALLIQ;
		this.SALBASE = SALBASE;
		this.CODBCO = CODBCO;
		this.NUMCHEQ = NUMCHEQ;
		this.STATUS = STATUS;
		this.DTALTER = DTALTER;
		this.DIGITADO = DIGITADO;
		this.DTPAGAMENTO = DTPAGAMENTO;
		this.CODUSU = CODUSU;
		this.NUFIN = NUFIN;
		this.NAORECALCULA = NAORECALCULA;
		this.SEFIP650 = SEFIP650;
		this.NUFINIRRF = NUFINIRRF;
		this.NUFINFGTS = NUFINFGTS;
		this.NUFINGRCSAVA = NUFINGRCSAVA;
		this.NUFINGRCSSIN = NUFINGRCSSIN;
		this.NUFINGRCSAAAL = NUFINGRCSAAAL;
		this.NUFINGRCSCON = NUFINGRCSCON;
		this.NUFINIRRFPLR = NUFINIRRFPLR;
		this.DISSIDIO = DISSIDIO;
		this.BLOQUEIAPORTALRH = BLOQUEIAPORTALRH;
		this.PARCDECTERC = PARCDECTERC;
		this.CODCONV = CODCONV;
		this.BLOQUEIAPORTALPTO = BLOQUEIAPORTALPTO;
		this.PARAMETROS = PARAMETROS;
		this.RECALCULA = RECALCULA;
		this.LOGCALC = LOGCALC;
		this.CODFUNCPRINC = CODFUNCPRINC;
		this.RESCISAODEFINITIVA = RESCISAODEFINITIVA;
		this.INDMV = INDMV;
		this.PROCESSO = PROCESSO;
		this.CODSIND = CODSIND;
		this.DSC = DSC;
		this.QTDDIASINTERM = QTDDIASINTERM;
		this.QMESRRA = QMESRRA;
		this.GERARPARESCISAO = GERARPARESCISAO;
		this.EVENTOSINC = EVENTOSINC;
		this.VALIDADO = VALIDADO;
		this.REFERENCIA = REFERENCIA;
		this.CODEMP = CODEMP;
		this.CODFUNC = CODFUNC;
	}

	/**
	 * Builds a new unsaved row for the given key with fixed defaults. DIASTRAB is 30, PARCDECTERC
	 * and QMESRRA are zero, RECALCULA is "0", the listed flags are "N", and every other non-key
	 * column is null. Later setters can override any of these before insert.
	 */
	public BaseFolhaTeste(String TIPFOLHA, Timestamp REFERENCIA, BigDecimal CODEMP, BigDecimal CODFUNC) {

		this.TIPFOLHA = TIPFOLHA;
		this.DIASTRAB = BigDecimal.valueOf(30);
		this.SALBRUTO = null;
		this.SALLIQ = null;
		this.SALBASE = null;
		this.CODBCO = null;
		this.NUMCHEQ = null;
		this.STATUS = null;
		// The timestamp is taken when the object is constructed, not when it is inserted. An
		// object held for some time before saveOrUpdate therefore stores the construction time in
		// DTALTER.
		this.DTALTER = TimeUtils.getNow();
		this.DIGITADO = "N";
		this.DTPAGAMENTO = null;
		this.CODUSU = null;
		this.NUFIN = null;
		this.NAORECALCULA = "N";
		this.SEFIP650 = "N";
		this.NUFINIRRF = null;
		this.NUFINFGTS = null;
		this.NUFINGRCSAVA = null;
		this.NUFINGRCSSIN = null;
		this.NUFINGRCSAAAL = null;
		this.NUFINGRCSCON = null;
		this.NUFINIRRFPLR = null;
		this.DISSIDIO = "N";
		this.BLOQUEIAPORTALRH = "N";
		this.PARCDECTERC = BigDecimal.ZERO;
		this.CODCONV = null;
		this.BLOQUEIAPORTALPTO = "N";
		this.PARAMETROS = null;
		this.RECALCULA = "0";
		this.LOGCALC = null;
		this.CODFUNCPRINC = null;
		this.RESCISAODEFINITIVA = "N";
		this.INDMV = null;
		this.PROCESSO = null;
		this.CODSIND = null;
		this.DSC = null;
		this.QTDDIASINTERM = null;
		this.QMESRRA = BigDecimal.ZERO;
		this.GERARPARESCISAO = "N";
		this.EVENTOSINC = null;
		this.VALIDADO = "N";
		this.REFERENCIA = REFERENCIA;
		this.CODEMP = CODEMP;
		this.CODFUNC = CODFUNC;
	}

	/**
	 * Returns the row whose four key columns equal the arguments, or null when there is none. Only
	 * the first row of the result is read. The returned object's key fields are the argument
	 * references themselves, not values read back from the result set.
	 */
	public static BaseFolhaTeste findByPK(JdbcWrapper jdbc, String TIPFOLHA, Timestamp REFERENCIA, BigDecimal CODEMP, BigDecimal CODFUNC)
			throws java.lang.Exception {
		BaseFolhaTeste obj = null;
		NativeSql sql = null;
		ResultSet rs = null;
		String query = "SELECT * FROM TFPBASTESTE WHERE TIPFOLHA=:TIPFOLHA AND REFERENCIA=:REFERENCIA AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC";
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			// Parameters are bound by name, so the order of these calls does not matter, but each
			// name must match a :name in the query text exactly.
			sql.setNamedParameter("TIPFOLHA", TIPFOLHA);
			sql.setNamedParameter("REFERENCIA", REFERENCIA);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			rs = sql.executeQuery();
			// At most one row is turned into an object. If several rows match, the rest are
			// ignored.
			if (rs.next()) {
				String tIPFOLHA = rs.getString("TIPFOLHA");
				// A matching row whose TIPFOLHA column reads as null is treated like a miss, and
				// obj stays null.
				if (tIPFOLHA != null) {
					BigDecimal DIASTRAB = rs.getBigDecimal("DIASTRAB");
					BigDecimal SALBRUTO = rs.getBigDecimal("SALBRUTO");
					BigDecimal SALLIQ = rs.getBigDecimal("SALLIQ");
					BigDecimal SALBASE = rs.getBigDecimal("SALBASE");
					BigDecimal CODBCO = rs.getBigDecimal("CODBCO");
					BigDecimal NUMCHEQ = rs.getBigDecimal("NUMCHEQ");
					BigDecimal STATUS = rs.getBigDecimal("STATUS");
					Timestamp DTALTER = rs.getTimestamp("DTALTER");
					String DIGITADO = rs.getString("DIGITADO");
					Timestamp DTPAGAMENTO = rs.getTimestamp("DTPAGAMENTO");
					BigDecimal CODUSU = rs.getBigDecimal("CODUSU");
					BigDecimal NUFIN = rs.getBigDecimal("NUFIN");
					String NAORECALCULA = rs.getString("NAORECALCULA");
					String SEFIP650 = rs.getString("SEFIP650");
					BigDecimal NUFINIRRF = rs.getBigDecimal("NUFINIRRF");
					BigDecimal NUFINFGTS = rs.getBigDecimal("NUFINFGTS");
					BigDecimal NUFINGRCSAVA = rs.getBigDecimal("NUFINGRCSAVA");
					BigDecimal NUFINGRCSSIN = rs.getBigDecimal("NUFINGRCSSIN");
					BigDecimal NUFINGRCSAAAL = rs.getBigDecimal("NUFINGRCSAAAL");
					BigDecimal NUFINGRCSCON = rs.getBigDecimal("NUFINGRCSCON");
					BigDecimal NUFINIRRFPLR = rs.getBigDecimal("NUFINIRRFPLR");
					String DISSIDIO = rs.getString("DISSIDIO");
					String BLOQUEIAPORTALRH = rs.getString("BLOQUEIAPORTALRH");
					BigDecimal PARCDECTERC = rs.getBigDecimal("PARCDECTERC");
					BigDecimal CODCONV = rs.getBigDecimal("CODCONV");
					String BLOQUEIAPORTALPTO = rs.getString("BLOQUEIAPORTALPTO");
					String PARAMETROS = rs.getString("PARAMETROS");
					String RECALCULA = rs.getString("RECALCULA");
					String LOGCALC = rs.getString("LOGCALC");
					BigDecimal CODFUNCPRINC = rs.getBigDecimal("CODFUNCPRINC");
					String RESCISAODEFINITIVA = rs.getString("RESCISAODEFINITIVA");
					BigDecimal INDMV = rs.getBigDecimal("INDMV");
					String PROCESSO = rs.getString("PROCESSO");
					BigDecimal CODSIND = rs.getBigDecimal("CODSIND");
					String DSC = rs.getString("DSC");
					BigDecimal QTDDIASINTERM = rs.getBigDecimal("QTDDIASINTERM");
					BigDecimal QMESRRA = rs.getBigDecimal("QMESRRA");
					String GERARPARESCISAO = rs.getString("GERARPARESCISAO");
					String EVENTOSINC = rs.getString("EVENTOSINC");
					String VALIDADO = rs.getString("VALIDADO");
					// The last four arguments are the method's own key parameters, which is why
					// the key columns are not read in this method. findByCriteria, by contrast,
					// reads them from each row.
					obj = new BaseFolhaTeste(TIPFOLHA, DIASTRAB, SALBRUTO, SALLIQ, SALBASE, CODBCO, NUMCHEQ, STATUS,
							DTALTER, DIGITADO, DTPAGAMENTO, CODUSU, NUFIN, NAORECALCULA, SEFIP650, NUFINIRRF, NUFINFGTS,
							NUFINGRCSAVA, NUFINGRCSSIN, NUFINGRCSAAAL, NUFINGRCSCON, NUFINIRRFPLR, DISSIDIO,
							BLOQUEIAPORTALRH, PARCDECTERC, CODCONV, BLOQUEIAPORTALPTO, PARAMETROS, RECALCULA, LOGCALC,
							CODFUNCPRINC, RESCISAODEFINITIVA, INDMV, PROCESSO, CODSIND, DSC, QTDDIASINTERM, QMESRRA,
							GERARPARESCISAO, EVENTOSINC, VALIDADO, REFERENCIA, CODEMP, CODFUNC);
				}
			}
		} catch (Exception e) {
			// The exception is rethrown unchanged. The finally block still runs first, so
			// resources are released before the caller sees the error.
			throw e;
		} finally {
			// Closing the result set sits in its own try so that a failure there cannot skip
			// releasing the NativeSql below. The close error is only printed, so it never replaces
			// the method's return value or its original exception.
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
				// Releases the statement resources held by NativeSql. This runs on success, on a
				// miss and on failure.
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		// null means either that no row matched or that the first matching row had a null
		// TIPFOLHA.
		return obj;
	}

	/**
	 * Runs the same lookup as findByPK but builds no object. The answer depends only on the
	 * arguments: this object's fields play no part even though the method is an instance method.
	 * It returns true only when the first matching row has a non-null TIPFOLHA.
	 */
	public boolean existsByPK(JdbcWrapper jdbc, String TIPFOLHA, Timestamp REFERENCIA, BigDecimal CODEMP, BigDecimal CODFUNC)
			throws java.lang.Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		String query = "SELECT * FROM TFPBASTESTE WHERE TIPFOLHA=:TIPFOLHA AND REFERENCIA=:REFERENCIA AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC";
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("TIPFOLHA", TIPFOLHA);
			sql.setNamedParameter("REFERENCIA", REFERENCIA);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			rs = sql.executeQuery();
			if (rs.next()) {
				String tIPFOLHA = rs.getString("TIPFOLHA");
				if (tIPFOLHA != null) {
					// Returning from inside try still runs the finally block, so the result set
					// and statement are released before true reaches the caller.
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
			} catch (Exception e) {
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

	/**
	 * Appends where to "SELECT * FROM TFPBASTESTE WHERE " unchanged, so it must be a non-empty SQL
	 * condition. Every :name in it needs a key in params, and params must not be null because
	 * size() is called on it. For example, a where of "CODEMP = :EMP AND TIPFOLHA = :TIP" with
	 * params {EMP: 1, TIP: "M"} selects all rows for that company and type.
	 */
	public static List<BaseFolhaTeste> findByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params)
			throws java.lang.Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		List<BaseFolhaTeste> list = null;
		// The condition text is concatenated, not bound, so only the values passed through params
		// are bound as parameters.
		String query = "SELECT * FROM TFPBASTESTE" + " WHERE " + where;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			// An empty map skips binding. The query then runs with where as written, which works
			// only if it contains no :name placeholders.
			if (params.size() > 0) {
				for (String param : params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}
			}
			// The list is created before the query runs, so a successful call with no matching
			// rows returns an empty list rather than null.
			list = new ArrayList<BaseFolhaTeste>();
			rs = sql.executeQuery();
			while (rs.next()) {
				String TIPFOLHA = rs.getString("TIPFOLHA");
				BigDecimal DIASTRAB = rs.getBigDecimal("DIASTRAB");
				BigDecimal SALBRUTO = rs.getBigDecimal("SALBRUTO");
				BigDecimal SALLIQ = rs.getBigDecimal("SALLIQ");
				BigDecimal SALBASE = rs.getBigDecimal("SALBASE");
				BigDecimal CODBCO = rs.getBigDecimal("CODBCO");
				BigDecimal NUMCHEQ = rs.getBigDecimal("NUMCHEQ");
				BigDecimal STATUS = rs.getBigDecimal("STATUS");
				Timestamp DTALTER = rs.getTimestamp("DTALTER");
				String DIGITADO = rs.getString("DIGITADO");
				Timestamp DTPAGAMENTO = rs.getTimestamp("DTPAGAMENTO");
				BigDecimal CODUSU = rs.getBigDecimal("CODUSU");
				BigDecimal NUFIN = rs.getBigDecimal("NUFIN");
				String NAORECALCULA = rs.getString("NAORECALCULA");
				String SEFIP650 = rs.getString("SEFIP650");
				BigDecimal NUFINIRRF = rs.getBigDecimal("NUFINIRRF");
				BigDecimal NUFINFGTS = rs.getBigDecimal("NUFINFGTS");
				BigDecimal NUFINGRCSAVA = rs.getBigDecimal("NUFINGRCSAVA");
				BigDecimal NUFINGRCSSIN = rs.getBigDecimal("NUFINGRCSSIN");
				BigDecimal NUFINGRCSAAAL = rs.getBigDecimal("NUFINGRCSAAAL");
				BigDecimal NUFINGRCSCON = rs.getBigDecimal("NUFINGRCSCON");
				BigDecimal NUFINIRRFPLR = rs.getBigDecimal("NUFINIRRFPLR");
				String DISSIDIO = rs.getString("DISSIDIO");
				String BLOQUEIAPORTALRH = rs.getString("BLOQUEIAPORTALRH");
				BigDecimal PARCDECTERC = rs.getBigDecimal("PARCDECTERC");
				BigDecimal CODCONV = rs.getBigDecimal("CODCONV");
				String BLOQUEIAPORTALPTO = rs.getString("BLOQUEIAPORTALPTO");
				String PARAMETROS = rs.getString("PARAMETROS");
				String RECALCULA = rs.getString("RECALCULA");
				String LOGCALC = rs.getString("LOGCALC");
				BigDecimal CODFUNCPRINC = rs.getBigDecimal("CODFUNCPRINC");
				String RESCISAODEFINITIVA = rs.getString("RESCISAODEFINITIVA");
				BigDecimal INDMV = rs.getBigDecimal("INDMV");
				String PROCESSO = rs.getString("PROCESSO");
				BigDecimal CODSIND = rs.getBigDecimal("CODSIND");
				String DSC = rs.getString("DSC");
				BigDecimal QTDDIASINTERM = rs.getBigDecimal("QTDDIASINTERM");
				BigDecimal QMESRRA = rs.getBigDecimal("QMESRRA");
				String GERARPARESCISAO = rs.getString("GERARPARESCISAO");
				String EVENTOSINC = rs.getString("EVENTOSINC");
				String VALIDADO = rs.getString("VALIDADO");
				// Here the key columns are read from each row, because the rows can differ in any
				// of the four key values.
				Timestamp REFERENCIA = rs.getTimestamp("REFERENCIA");
				BigDecimal CODEMP = rs.getBigDecimal("CODEMP");
				BigDecimal CODFUNC = rs.getBigDecimal("CODFUNC");
				BaseFolhaTeste obj = new BaseFolhaTeste(TIPFOLHA, DIASTRAB, SALBRUTO, SALLIQ, SALBASE, CODBCO, NUMCHEQ,
						STATUS, DTALTER, DIGITADO, DTPAGAMENTO, CODUSU, NUFIN, NAORECALCULA, SEFIP650, NUFINIRRF,
						NUFINFGTS, NUFINGRCSAVA, NUFINGRCSSIN, NUFINGRCSAAAL, NUFINGRCSCON, NUFINIRRFPLR, DISSIDIO,
						BLOQUEIAPORTALRH, PARCDECTERC, CODCONV, BLOQUEIAPORTALPTO, PARAMETROS, RECALCULA, LOGCALC,
						CODFUNCPRINC, RESCISAODEFINITIVA, INDMV, PROCESSO, CODSIND, DSC, QTDDIASINTERM, QMESRRA,
						GERARPARESCISAO, EVENTOSINC, VALIDADO, REFERENCIA, CODEMP, CODFUNC);
				// Rows are appended in the order the result set returns them. The query has no
				// ORDER BY, so that order is whatever the database produces.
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
	 * validatePK runs first, so a null key field throws before any SQL is sent. findByPK then
	 * decides the branch: a null result leads to insert and a found row leads to updateByPK. The
	 * lookup and the write are separate statements on the same JdbcWrapper, and any atomicity
	 * between them comes from the caller's transaction handling.
	 */
	public void saveOrUpdate(JdbcWrapper jdbc) throws java.lang.Exception {
		try {
			validatePK();
			BaseFolhaTeste obj = findByPK(jdbc, this.TIPFOLHA, this.REFERENCIA, this.CODEMP, this.CODFUNC);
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
	 * Throws when any of the four key fields is null, and does nothing otherwise. The exception is
	 * passed through SKError.registry under code PES_E01374. The message lists all four values;
	 * for example, with only CODEMP missing it contains "CODEMP: null" next to the other three.
	 * The cast requires registry to hand back an IllegalArgumentException; otherwise a
	 * ClassCastException is thrown in its place.
	 */
	public void validatePK() throws java.lang.Exception {
		if (this.TIPFOLHA == null || this.REFERENCIA == null || this.CODEMP == null || this.CODFUNC == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01374",
					new IllegalArgumentException("Erro ao realizar operação. Motivo: Elemento da PK não pode ser nulo. [TIPFOLHA: " + this.TIPFOLHA
							+ " | " + "REFERENCIA" + ": " + this.REFERENCIA + " | " + "CODEMP" + ": "
							+ this.CODEMP + " | " + "CODFUNC" + ": " + this.CODFUNC + "]"));
		}
	}

	/**
	 * Inserts all 44 columns from the current fields, binding null fields as nulls. This method
	 * does not call validatePK, so key checks before a direct insert are the caller's job;
	 * saveOrUpdate performs them.
	 */
	public void insert(JdbcWrapper jdbc) throws java.lang.Exception {
		NativeSql sql = null;
		// The column list and the VALUES list must keep the same order and length. Every :name
		// here also needs a matching setNamedParameter call below.
		String query = "INSERT INTO TFPBASTESTE (TIPFOLHA,DIASTRAB,SALBRUTO,SALLIQ,SALBASE,CODBCO,NUMCHEQ,STATUS,DTALTER,DIGITADO,DTPAGAMENTO,CODUSU,NUFIN,NAORECALCULA,SEFIP650,NUFINIRRF,NUFINFGTS,NUFINGRCSAVA,NUFINGRCSSIN,NUFINGRCSAAAL,NUFINGRCSCON,NUFINIRRFPLR,DISSIDIO,BLOQUEIAPORTALRH,PARCDECTERC,CODCONV,BLOQUEIAPORTALPTO,PARAMETROS,RECALCULA,LOGCALC,CODFUNCPRINC,RESCISAODEFINITIVA,INDMV,PROCESSO,CODSIND,DSC,QTDDIASINTERM,QMESRRA,GERARPARESCISAO,EVENTOSINC,VALIDADO,REFERENCIA,CODEMP,CODFUNC)VALUES (:TIPFOLHA,:DIASTRAB,:SALBRUTO,:SALLIQ,:SALBASE,:CODBCO,:NUMCHEQ,:STATUS,:DTALTER,:DIGITADO,:DTPAGAMENTO,:CODUSU,:NUFIN,:NAORECALCULA,:SEFIP650,:NUFINIRRF,:NUFINFGTS,:NUFINGRCSAVA,:NUFINGRCSSIN,:NUFINGRCSAAAL,:NUFINGRCSCON,:NUFINIRRFPLR,:DISSIDIO,:BLOQUEIAPORTALRH,:PARCDECTERC,:CODCONV,:BLOQUEIAPORTALPTO,:PARAMETROS,:RECALCULA,:LOGCALC,:CODFUNCPRINC,:RESCISAODEFINITIVA,:INDMV,:PROCESSO,:CODSIND,:DSC,:QTDDIASINTERM,:QMESRRA,:GERARPARESCISAO,:EVENTOSINC,:VALIDADO,:REFERENCIA,:CODEMP,:CODFUNC)";
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("TIPFOLHA", this.TIPFOLHA);
			sql.setNamedParameter("DIASTRAB", this.DIASTRAB);
			sql.setNamedParameter("SALBRUTO", this.SALBRUTO);
			sql.setNamedParameter("SALLIQ", this.SALLIQ);
			sql.setNamedParameter("SALBASE", this.SALBASE);
			sql.setNamedParameter("CODBCO", this.CODBCO);
			sql.setNamedParameter("NUMCHEQ", this.NUMCHEQ);
			sql.setNamedParameter("STATUS", this.STATUS);
			sql.setNamedParameter("DTALTER", this.DTALTER);
			sql.setNamedParameter("DIGITADO", this.DIGITADO);
			sql.setNamedParameter("DTPAGAMENTO", this.DTPAGAMENTO);
			sql.setNamedParameter("CODUSU", this.CODUSU);
			sql.setNamedParameter("NUFIN", this.NUFIN);
			sql.setNamedParameter("NAORECALCULA", this.NAORECALCULA);
			sql.setNamedParameter("SEFIP650", this.SEFIP650);
			sql.setNamedParameter("NUFINIRRF", this.NUFINIRRF);
			sql.setNamedParameter("NUFINFGTS", this.NUFINFGTS);
			sql.setNamedParameter("NUFINGRCSAVA", this.NUFINGRCSAVA);
			sql.setNamedParameter("NUFINGRCSSIN", this.NUFINGRCSSIN);
			sql.setNamedParameter("NUFINGRCSAAAL", this.NUFINGRCSAAAL);
			sql.setNamedParameter("NUFINGRCSCON", this.NUFINGRCSCON);
			sql.setNamedParameter("NUFINIRRFPLR", this.NUFINIRRFPLR);
			sql.setNamedParameter("DISSIDIO", this.DISSIDIO);
			sql.setNamedParameter("BLOQUEIAPORTALRH", this.BLOQUEIAPORTALRH);
			sql.setNamedParameter("PARCDECTERC", this.PARCDECTERC);
			sql.setNamedParameter("CODCONV", this.CODCONV);
			sql.setNamedParameter("BLOQUEIAPORTALPTO", this.BLOQUEIAPORTALPTO);
			sql.setNamedParameter("PARAMETROS", this.PARAMETROS);
			sql.setNamedParameter("RECALCULA", this.RECALCULA);
			sql.setNamedParameter("LOGCALC", this.LOGCALC);
			sql.setNamedParameter("CODFUNCPRINC", this.CODFUNCPRINC);
			sql.setNamedParameter("RESCISAODEFINITIVA", this.RESCISAODEFINITIVA);
			sql.setNamedParameter("INDMV", this.INDMV);
			sql.setNamedParameter("PROCESSO", this.PROCESSO);
			sql.setNamedParameter("CODSIND", this.CODSIND);
			sql.setNamedParameter("DSC", this.DSC);
			sql.setNamedParameter("QTDDIASINTERM", this.QTDDIASINTERM);
			sql.setNamedParameter("QMESRRA", this.QMESRRA);
			sql.setNamedParameter("GERARPARESCISAO", this.GERARPARESCISAO);
			sql.setNamedParameter("EVENTOSINC", this.EVENTOSINC);
			sql.setNamedParameter("VALIDADO", this.VALIDADO);
			sql.setNamedParameter("REFERENCIA", this.REFERENCIA);
			sql.setNamedParameter("CODEMP", this.CODEMP);
			sql.setNamedParameter("CODFUNC", this.CODFUNC);
			// The update count is not inspected. A failed insert shows up only as the exception
			// from executeUpdate.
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
	 * Overwrites every column of the row that matches the object's current key with the object's
	 * current field values, nulls included. A field that was never loaded or set is therefore
	 * written as null.
	 */
	public void updateByPK(JdbcWrapper jdbc) throws java.lang.Exception {
		NativeSql sql = null;
		// Each key name appears twice, once in SET and once in WHERE, and a single binding serves
		// both places. The key columns are thus set to the same values they are matched on, and
		// this method can never change a row's key. Setting a key field first makes the UPDATE
		// target a different row, and if no row has that key, zero rows change without any error
		// here.
		String query = "UPDATE TFPBASTESTE SET TIPFOLHA=:TIPFOLHA, DIASTRAB=:DIASTRAB, SALBRUTO=:SALBRUTO, SALLIQ=:SALLIQ, SALBASE=:SALBASE, CODBCO=:CODBCO, NUMCHEQ=:NUMCHEQ, STATUS=:STATUS, DTALTER=:DTALTER, DIGITADO=:DIGITADO, DTPAGAMENTO=:DTPAGAMENTO, CODUSU=:CODUSU, NUFIN=:NUFIN, NAORECALCULA=:NAORECALCULA, SEFIP650=:SEFIP650, NUFINIRRF=:NUFINIRRF, NUFINFGTS=:NUFINFGTS, NUFINGRCSAVA=:NUFINGRCSAVA, NUFINGRCSSIN=:NUFINGRCSSIN, NUFINGRCSAAAL=:NUFINGRCSAAAL, NUFINGRCSCON=:NUFINGRCSCON, NUFINIRRFPLR=:NUFINIRRFPLR, DISSIDIO=:DISSIDIO, BLOQUEIAPORTALRH=:BLOQUEIAPORTALRH, PARCDECTERC=:PARCDECTERC, CODCONV=:CODCONV, BLOQUEIAPORTALPTO=:BLOQUEIAPORTALPTO, PARAMETROS=:PARAMETROS, RECALCULA=:RECALCULA, LOGCALC=:LOGCALC, CODFUNCPRINC=:CODFUNCPRINC, RESCISAODEFINITIVA=:RESCISAODEFINITIVA, INDMV=:INDMV, PROCESSO=:PROCESSO, CODSIND=:CODSIND, DSC=:DSC, QTDDIASINTERM=:QTDDIASINTERM, QMESRRA=:QMESRRA, GERARPARESCISAO=:GERARPARESCISAO, EVENTOSINC=:EVENTOSINC, VALIDADO=:VALIDADO, REFERENCIA=:REFERENCIA, CODEMP=:CODEMP, CODFUNC=:CODFUNC WHERE TIPFOLHA=:TIPFOLHA AND REFERENCIA=:REFERENCIA AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC";
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("TIPFOLHA", this.TIPFOLHA);
			sql.setNamedParameter("DIASTRAB", this.DIASTRAB);
			sql.setNamedParameter("SALBRUTO", this.SALBRUTO);
			sql.setNamedParameter("SALLIQ", this.SALLIQ);
			sql.setNamedParameter("SALBASE", this.SALBASE);
			sql.setNamedParameter("CODBCO", this.CODBCO);
			sql.setNamedParameter("NUMCHEQ", this.NUMCHEQ);
			sql.setNamedParameter("STATUS", this.STATUS);
			sql.setNamedParameter("DTALTER", this.DTALTER);
			sql.setNamedParameter("DIGITADO", this.DIGITADO);
			sql.setNamedParameter("DTPAGAMENTO", this.DTPAGAMENTO);
			sql.setNamedParameter("CODUSU", this.CODUSU);
			sql.setNamedParameter("NUFIN", this.NUFIN);
			sql.setNamedParameter("NAORECALCULA", this.NAORECALCULA);
			sql.setNamedParameter("SEFIP650", this.SEFIP650);
			sql.setNamedParameter("NUFINIRRF", this.NUFINIRRF);
			sql.setNamedParameter("NUFINFGTS", this.NUFINFGTS);
			sql.setNamedParameter("NUFINGRCSAVA", this.NUFINGRCSAVA);
			sql.setNamedParameter("NUFINGRCSSIN", this.NUFINGRCSSIN);
			sql.setNamedParameter("NUFINGRCSAAAL", this.NUFINGRCSAAAL);
			sql.setNamedParameter("NUFINGRCSCON", this.NUFINGRCSCON);
			sql.setNamedParameter("NUFINIRRFPLR", this.NUFINIRRFPLR);
			sql.setNamedParameter("DISSIDIO", this.DISSIDIO);
			sql.setNamedParameter("BLOQUEIAPORTALRH", this.BLOQUEIAPORTALRH);
			sql.setNamedParameter("PARCDECTERC", this.PARCDECTERC);
			sql.setNamedParameter("CODCONV", this.CODCONV);
			sql.setNamedParameter("BLOQUEIAPORTALPTO", this.BLOQUEIAPORTALPTO);
			sql.setNamedParameter("PARAMETROS", this.PARAMETROS);
			sql.setNamedParameter("RECALCULA", this.RECALCULA);
			sql.setNamedParameter("LOGCALC", this.LOGCALC);
			sql.setNamedParameter("CODFUNCPRINC", this.CODFUNCPRINC);
			sql.setNamedParameter("RESCISAODEFINITIVA", this.RESCISAODEFINITIVA);
			sql.setNamedParameter("INDMV", this.INDMV);
			sql.setNamedParameter("PROCESSO", this.PROCESSO);
			sql.setNamedParameter("CODSIND", this.CODSIND);
			sql.setNamedParameter("DSC", this.DSC);
			sql.setNamedParameter("QTDDIASINTERM", this.QTDDIASINTERM);
			sql.setNamedParameter("QMESRRA", this.QMESRRA);
			sql.setNamedParameter("GERARPARESCISAO", this.GERARPARESCISAO);
			sql.setNamedParameter("EVENTOSINC", this.EVENTOSINC);
			sql.setNamedParameter("VALIDADO", this.VALIDADO);
			sql.setNamedParameter("REFERENCIA", this.REFERENCIA);
			sql.setNamedParameter("CODEMP", this.CODEMP);
			sql.setNamedParameter("CODFUNC", this.CODFUNC);
			// The number of rows updated is ignored, so an update that matches nothing completes
			// normally.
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
	 * Deletes by the object's current key fields without calling validatePK. Under standard SQL a
	 * null bound into a "=" comparison matches no row, so a null key field results in nothing
	 * being deleted and no error.
	 */
	public void deleteByPK(JdbcWrapper jdbc) throws java.lang.Exception {
		NativeSql sql = null;
		String query = "DELETE FROM TFPBASTESTE WHERE TIPFOLHA=:TIPFOLHA AND REFERENCIA=:REFERENCIA AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC";
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("TIPFOLHA", this.TIPFOLHA);
			sql.setNamedParameter("REFERENCIA", this.REFERENCIA);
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
	 * Deletes the rows matching where, which is appended to "DELETE FROM TFPBASTESTE WHERE "
	 * unchanged. The method refuses an empty params map, so a condition with no bound parameters
	 * cannot be run through it. For example, a where of "CODEMP = :EMP" with params {EMP: 1}
	 * removes every row for that company.
	 */
	public static void deleteByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params)
			throws java.lang.Exception {
		NativeSql sql = null;
		String query = "DELETE FROM TFPBASTESTE WHERE " + where;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			if (params.size() > 0) {
				for (String param : params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}
			} else {
				// The exception is thrown inside try, so it passes through the catch, which
				// rethrows it unchanged, and the finally block still releases the NativeSql.
				// executeUpdate is never reached.
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01375", new IllegalArgumentException(
						"Condições Inválidas!"));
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
	 * The getters return the stored references without copying. Timestamp is mutable, so changing
	 * a returned REFERENCIA or DTALTER changes this object's state and, for REFERENCIA, the row
	 * later targeted by updateByPK or deleteByPK.
	 */
	public String getTIPFOLHA() {
		return this.TIPFOLHA;
	}

	public BigDecimal getDIASTRAB() {
		return this.DIASTRAB;
	}

	public BigDecimal getSALBRUTO() {
		return this.SALBRUTO;
	}

	public BigDecimal getSALLIQ() {
		return this.SALLIQ;
	}

	public BigDecimal getSALBASE() {
		return this.SALBASE;
	}

	public BigDecimal getCODBCO() {
		return this.CODBCO;
	}

	public BigDecimal getNUMCHEQ() {
		return this.NUMCHEQ;
	}

	public BigDecimal getSTATUS() {
		return this.STATUS;
	}

	public Timestamp getDTALTER() {
		return this.DTALTER;
	}

	public String getDIGITADO() {
		return this.DIGITADO;
	}

	public Timestamp getDTPAGAMENTO() {
		return this.DTPAGAMENTO;
	}

	public BigDecimal getCODUSU() {
		return this.CODUSU;
	}

	public BigDecimal getNUFIN() {
		return this.NUFIN;
	}

	public String getNAORECALCULA() {
		return this.NAORECALCULA;
	}

	public String getSEFIP650() {
		return this.SEFIP650;
	}

	public BigDecimal getNUFINIRRF() {
		return this.NUFINIRRF;
	}

	public BigDecimal getNUFINFGTS() {
		return this.NUFINFGTS;
	}

	public BigDecimal getNUFINGRCSAVA() {
		return this.NUFINGRCSAVA;
	}

	public BigDecimal getNUFINGRCSSIN() {
		return this.NUFINGRCSSIN;
	}

	public BigDecimal getNUFINGRCSAAAL() {
		return this.NUFINGRCSAAAL;
	}

	public BigDecimal getNUFINGRCSCON() {
		return this.NUFINGRCSCON;
	}

	public BigDecimal getNUFINIRRFPLR() {
		return this.NUFINIRRFPLR;
	}

	public String getDISSIDIO() {
		return this.DISSIDIO;
	}

	public String getBLOQUEIAPORTALRH() {
		return this.BLOQUEIAPORTALRH;
	}

	public BigDecimal getPARCDECTERC() {
		return this.PARCDECTERC;
	}

	public BigDecimal getCODCONV() {
		return this.CODCONV;
	}

	public String getBLOQUEIAPORTALPTO() {
		return this.BLOQUEIAPORTALPTO;
	}

	public String getPARAMETROS() {
		return this.PARAMETROS;
	}

	public String getRECALCULA() {
		return this.RECALCULA;
	}

	public String getLOGCALC() {
		return this.LOGCALC;
	}

	public BigDecimal getCODFUNCPRINC() {
		return this.CODFUNCPRINC;
	}

	public String getRESCISAODEFINITIVA() {
		return this.RESCISAODEFINITIVA;
	}

	public BigDecimal getINDMV() {
		return this.INDMV;
	}

	public String getPROCESSO() {
		return this.PROCESSO;
	}

	public BigDecimal getCODSIND() {
		return this.CODSIND;
	}

	public String getDSC() {
		return this.DSC;
	}

	public BigDecimal getQTDDIASINTERM() {
		return this.QTDDIASINTERM;
	}

	public BigDecimal getQMESRRA() {
		return this.QMESRRA;
	}

	public String getGERARPARESCISAO() {
		return this.GERARPARESCISAO;
	}

	public String getEVENTOSINC() {
		return this.EVENTOSINC;
	}

	public String getVALIDADO() {
		return this.VALIDADO;
	}

	public Timestamp getREFERENCIA() {
		return this.REFERENCIA;
	}

	public BigDecimal getCODEMP() {
		return this.CODEMP;
	}

	public BigDecimal getCODFUNC() {
		return this.CODFUNC;
	}

	/**
	 * The setters assign without any checks. Changing TIPFOLHA, REFERENCIA, CODEMP or CODFUNC
	 * changes which row saveOrUpdate, updateByPK and deleteByPK work on.
	 */
	public void setTIPFOLHA(String tIPFOLHA) {
		this.TIPFOLHA = tIPFOLHA;
	}

	public void setDIASTRAB(BigDecimal dIASTRAB) {
		this.DIASTRAB = dIASTRAB;
	}

	public void setSALBRUTO(BigDecimal sALBRUTO) {
		this.SALBRUTO = sALBRUTO;
	}

	public void setSALLIQ(BigDecimal sALLIQ) {
		this.SALLIQ = sALLIQ;
	}

	public void setSALBASE(BigDecimal sALBASE) {
		this.SALBASE = sALBASE;
	}

	public void setCODBCO(BigDecimal cODBCO) {
		this.CODBCO = cODBCO;
	}

	public void setNUMCHEQ(BigDecimal nUMCHEQ) {
		this.NUMCHEQ = nUMCHEQ;
	}

	public void setSTATUS(BigDecimal sTATUS) {
		this.STATUS = sTATUS;
	}

	public void setDTALTER(Timestamp dTALTER) {
		this.DTALTER = dTALTER;
	}

	public void setDIGITADO(String dIGITADO) {
		this.DIGITADO = dIGITADO;
	}

	public void setDTPAGAMENTO(Timestamp dTPAGAMENTO) {
		this.DTPAGAMENTO = dTPAGAMENTO;
	}

	public void setCODUSU(BigDecimal cODUSU) {
		this.CODUSU = cODUSU;
	}

	public void setNUFIN(BigDecimal nUFIN) {
		this.NUFIN = nUFIN;
	}

	public void setNAORECALCULA(String nAORECALCULA) {
		this.NAORECALCULA = nAORECALCULA;
	}

	public void setSEFIP650(String sEFIP650) {
		this.SEFIP650 = sEFIP650;
	}

	public void setNUFINIRRF(BigDecimal nUFINIRRF) {
		this.NUFINIRRF = nUFINIRRF;
	}

	public void setNUFINFGTS(BigDecimal nUFINFGTS) {
		this.NUFINFGTS = nUFINFGTS;
	}

	public void setNUFINGRCSAVA(BigDecimal nUFINGRCSAVA) {
		this.NUFINGRCSAVA = nUFINGRCSAVA;
	}

	public void setNUFINGRCSSIN(BigDecimal nUFINGRCSSIN) {
		this.NUFINGRCSSIN = nUFINGRCSSIN;
	}

	public void setNUFINGRCSAAAL(BigDecimal nUFINGRCSAAAL) {
		this.NUFINGRCSAAAL = nUFINGRCSAAAL;
	}

	public void setNUFINGRCSCON(BigDecimal nUFINGRCSCON) {
		this.NUFINGRCSCON = nUFINGRCSCON;
	}

	public void setNUFINIRRFPLR(BigDecimal nUFINIRRFPLR) {
		this.NUFINIRRFPLR = nUFINIRRFPLR;
	}

	public void setDISSIDIO(String dISSIDIO) {
		this.DISSIDIO = dISSIDIO;
	}

	public void setBLOQUEIAPORTALRH(String bLOQUEIAPORTALRH) {
		this.BLOQUEIAPORTALRH = bLOQUEIAPORTALRH;
	}

	public void setPARCDECTERC(BigDecimal pARCDECTERC) {
		this.PARCDECTERC = pARCDECTERC;
	}

	public void setCODCONV(BigDecimal cODCONV) {
		this.CODCONV = cODCONV;
	}

	public void setBLOQUEIAPORTALPTO(String bLOQUEIAPORTALPTO) {
		this.BLOQUEIAPORTALPTO = bLOQUEIAPORTALPTO;
	}

	public void setPARAMETROS(String pARAMETROS) {
		this.PARAMETROS = pARAMETROS;
	}

	public void setRECALCULA(String rECALCULA) {
		this.RECALCULA = rECALCULA;
	}

	public void setLOGCALC(String lOGCALC) {
		this.LOGCALC = lOGCALC;
	}

	public void setCODFUNCPRINC(BigDecimal cODFUNCPRINC) {
		this.CODFUNCPRINC = cODFUNCPRINC;
	}

	public void setRESCISAODEFINITIVA(String rESCISAODEFINITIVA) {
		this.RESCISAODEFINITIVA = rESCISAODEFINITIVA;
	}

	public void setINDMV(BigDecimal iNDMV) {
		this.INDMV = iNDMV;
	}

	public void setPROCESSO(String pROCESSO) {
		this.PROCESSO = pROCESSO;
	}

	public void setCODSIND(BigDecimal cODSIND) {
		this.CODSIND = cODSIND;
	}

	public void setDSC(String dSC) {
		this.DSC = dSC;
	}

	public void setQTDDIASINTERM(BigDecimal qTDDIASINTERM) {
		this.QTDDIASINTERM = qTDDIASINTERM;
	}

	public void setQMESRRA(BigDecimal qMESRRA) {
		this.QMESRRA = qMESRRA;
	}

	public void setGERARPARESCISAO(String gERARPARESCISAO) {
		this.GERARPARESCISAO = gERARPARESCISAO;
	}

	public void setEVENTOSINC(String eVENTOSINC) {
		this.EVENTOSINC = eVENTOSINC;
	}

	public void setVALIDADO(String vALIDADO) {
		this.VALIDADO = vALIDADO;
	}

	/**
	 * A null set here makes validatePK fail, and with it saveOrUpdate, until a value is set again.
	 */
	public void setREFERENCIA(Timestamp rEFERENCIA) {
		this.REFERENCIA = rEFERENCIA;
	}

	public void setCODEMP(BigDecimal cODEMP) {
		this.CODEMP = cODEMP;
	}

	/**
	 * As with the other key setters, this value is used both to find the row and as the value
	 * written into it, so after a change the object refers to a different row.
	 */
	public void setCODFUNC(BigDecimal cODFUNC) {
		this.CODFUNC = cODFUNC;
	}
}
