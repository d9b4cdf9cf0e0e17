/*
 * Maps rows of table TFPPONTCF, keyed by company (CODEMP), employee (CODFUNC) and start date
 * (DTINI), to instances of this class and writes them back. Static finders read rows through
 * NativeSql, adding company, employee and workload descriptions from joined tables.
 * findByCriteriaPaginado does not read rows; it returns a configured FolhaSqlProvider for the
 * caller to run. saveOrUpdate checks the key, updates or inserts the TFPPONTCF row, and then, only
 * when TIPTROCA is 1, writes day-level rows into TFPFHO. Every database method releases its
 * NativeSql in a finally block.
 */
package br.com.meldaria.pes.model.folha.domain.ponto;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.ponto.utils.CargaHorariaUtils;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class AlteracaoCargaHoraria {

	/**
	 * Shared date-only formatter used to strip the time from TFPFHO dates. Access is synchronized on it.
	 */
	private static SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy");
	
	/**
	 * Persisted columns of TFPPONTCF; insert writes all ten of them.
	 */
	BigDecimal CODEMP;
	BigDecimal SEQUENCIA;
	BigDecimal CODFUNC;
	Timestamp DTINI;
	Timestamp DTFIM;
	BigDecimal TIPTROCA;
	BigDecimal CODCARGAHOR;
	String OBSERVACAO;
	BigDecimal CODUSU;
	Timestamp DTALTER;

	/**
	 * Display-only values filled from the joined TFPCGH, TSIEMP and TFPFUN tables; insert and
	 * updateByPK never write them.
	 */
	String DESCRCARGAHOR;
	String NOMEFANTASIA;
	String NOMEFUNC;

	
	/**
	 * Full constructor used by the finders; it also carries the joined descriptions and SEQUENCIA.
	 */
	public AlteracaoCargaHoraria(BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp DTINI, Timestamp DTFIM, BigDecimal TIPTROCA, BigDecimal CODCARGAHOR, String OBSERVACAO, BigDecimal CODUSU, Timestamp DTALTER, String DESCRCARGAHOR, String NOMEFANTASIA, String NOMEFUNC, BigDecimal SEQUENCIA) {
		this.CODEMP = CODEMP;
		this.CODFUNC = CODFUNC;
		this.DTINI = DTINI;
		this.DTFIM = DTFIM;
		this.TIPTROCA = TIPTROCA;
		this.CODCARGAHOR = CODCARGAHOR;
		this.OBSERVACAO = OBSERVACAO;
		this.CODUSU = CODUSU;
		this.DTALTER = DTALTER;
		this.DESCRCARGAHOR = DESCRCARGAHOR;
		this.NOMEFANTASIA = NOMEFANTASIA;
		this.NOMEFUNC = NOMEFUNC;
		this.SEQUENCIA = SEQUENCIA;
	}

	/**
	 * Key plus end date only; SEQUENCIA is left at its default null, like the fields cleared
	 * explicitly here.
	 */
	public AlteracaoCargaHoraria(BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp DTINI, Timestamp DTFIM) {
		this.CODEMP = CODEMP;
		this.CODFUNC = CODFUNC;
		this.DTINI = DTINI;
		this.DTFIM = DTFIM;
		this.TIPTROCA = null;
		this.CODCARGAHOR = null;
		this.OBSERVACAO = null;
		this.CODUSU = null;
		this.DTALTER = null;
		this.DESCRCARGAHOR = null;
		this.NOMEFANTASIA = null;
		this.NOMEFUNC = null;
	}
	
	/**
	 * Row values without the joined descriptions, which stay null.
	 */
	public AlteracaoCargaHoraria(BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp DTINI, Timestamp DTFIM, BigDecimal TIPTROCA, BigDecimal CODCARGAHOR, String OBSERVACAO, BigDecimal CODUSU, Timestamp DTALTER, BigDecimal SEQUENCIA) {
		this.CODEMP = CODEMP;
		this.CODFUNC = CODFUNC;
		this.DTINI = DTINI;
		this.DTFIM = DTFIM;
		this.TIPTROCA = TIPTROCA;
		this.CODCARGAHOR = CODCARGAHOR;
		this.OBSERVACAO = OBSERVACAO;
		this.CODUSU = CODUSU;
		this.DTALTER = DTALTER;
		this.SEQUENCIA = SEQUENCIA;
	}

	/**
	 * Like the previous constructor but without SEQUENCIA, so insert would write null into that
	 * column.
	 */
	public AlteracaoCargaHoraria(BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp DTINI, Timestamp DTFIM, BigDecimal TIPTROCA, BigDecimal CODCARGAHOR, String OBSERVACAO, BigDecimal CODUSU, Timestamp DTALTER) {
		this.CODEMP = CODEMP;
		this.CODFUNC = CODFUNC;
		this.DTINI = DTINI;
		this.DTFIM = DTFIM;
		this.TIPTROCA = TIPTROCA;
		this.CODCARGAHOR = CODCARGAHOR;
		this.OBSERVACAO = OBSERVACAO;
		this.CODUSU = CODUSU;
		this.DTALTER = DTALTER;
	}

	/**
	 * No-arg constructor for callers that fill the object through the setters.
	 */
	public AlteracaoCargaHoraria() {
	}
	
	/**
	 * Returns null when no row matches. The INNER JOINs on TSIEMP and TFPFUN mean a TFPPONTCF row
	 * with no matching company or employee is not returned. The LEFT JOIN on TFPCGH keeps rows
	 * without a workload and leaves DESCRCARGAHOR null.
	 */
	public static AlteracaoCargaHoraria findByPK(JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp DTINI) throws Exception {
		AlteracaoCargaHoraria obj = null;
		String query = "SELECT TCF.CODEMP, TCF.CODFUNC, TCF.DTINI, TCF.DTFIM, TCF.TIPTROCA, TCF.CODCARGAHOR, TCF.OBSERVACAO, TCF.SEQUENCIA, TCF.CODUSU, TCF.DTALTER, CGH.DESCRCARGAHOR, EMP.NOMEFANTASIA, FUN.NOMEFUNC "
				+ "FROM TFPPONTCF TCF "
				+ "INNER JOIN TSIEMP EMP ON TCF.CODEMP = EMP.CODEMP "
				+ "LEFT JOIN TFPCGH CGH ON TCF.CODCARGAHOR = CGH.CODCARGAHOR "
				+ "INNER JOIN TFPFUN FUN ON TCF.CODFUNC = FUN.CODFUNC AND TCF.CODEMP = FUN.CODEMP "
				+ "WHERE TCF.CODEMP=:CODEMP AND TCF.CODFUNC=:CODFUNC AND TCF.DTINI=:DTINI";
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("DTINI", DTINI);
			rs = sql.executeQuery();

			if (rs.next()) {
				BigDecimal codEmp = rs.getBigDecimal("CODEMP");
				if (codEmp != null) {
					Timestamp DTFIM = rs.getTimestamp("DTFIM");
					BigDecimal TIPTROCA = rs.getBigDecimal("TIPTROCA");
					BigDecimal CODCARGAHOR = rs.getBigDecimal("CODCARGAHOR");
					String OBSERVACAO = rs.getString("OBSERVACAO");
					BigDecimal SEQUENCIA= rs.getBigDecimal("SEQUENCIA");
					BigDecimal CODUSU = rs.getBigDecimal("CODUSU");
					Timestamp DTALTER = rs.getTimestamp("DTALTER");
					String DESCRCARGAHOR = rs.getString("DESCRCARGAHOR");
					String NOMEFANTASIA = rs.getString("NOMEFANTASIA");
					String NOMEFUNC = rs.getString("NOMEFUNC");
					// The key fields are taken from the arguments, not re-read from the row; the
					// WHERE clause makes them equal anyway.
					obj = new AlteracaoCargaHoraria(CODEMP, CODFUNC, DTINI, DTFIM, TIPTROCA, CODCARGAHOR, OBSERVACAO, CODUSU, DTALTER, DESCRCARGAHOR, NOMEFANTASIA, NOMEFUNC, SEQUENCIA);
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// The ResultSet is closed first and any failure there is only printed, so
			// NativeSql.releaseResources still runs afterwards.
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception ee) {
				rs = null;
				ee.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return obj;
	}
	
	/**
	 * A lighter key check than findByPK. It has no joins, so it finds a row even when the company
	 * or employee lookup would fail. It returns true only when a row exists and its CODEMP is
	 * non-null.
	 */
	public static boolean existsPK(JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp DTINI) throws Exception {

		String query = "SELECT CODEMP FROM TFPPONTCF WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTINI=:DTINI";
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("DTINI", DTINI);
			rs = sql.executeQuery();

			if (rs.next()) {
				BigDecimal codEmp = rs.getBigDecimal("CODEMP");
				return codEmp != null;
			}
			return false;
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception ee) {
				rs = null;
				ee.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * The caller's where text is appended verbatim after WHERE. Its named parameters must all be
	 * keys of params, and the text must use the TCF, EMP, FUN (and, for a null tipTroca, CGH)
	 * aliases. A null tipTroca selects the workload columns from the join; 2 or 3 builds a query
	 * that omits TFPCGH.
	 */
	public static List<AlteracaoCargaHoraria> findByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params, BigDecimal tipTroca) throws Exception {
		String query = "";
		
		if (tipTroca == null) {
			query = "SELECT TCF.CODEMP, TCF.CODFUNC, TCF.DTINI, TCF.DTFIM, TCF.TIPTROCA, TCF.CODCARGAHOR, TCF.OBSERVACAO, TCF.SEQUENCIA, TCF.CODUSU, TCF.DTALTER, CGH.DESCRCARGAHOR, EMP.NOMEFANTASIA, FUN.NOMEFUNC "
					+ "FROM TFPPONTCF TCF "
					+ "INNER JOIN TSIEMP EMP ON TCF.CODEMP = EMP.CODEMP "
					+ "LEFT JOIN TFPCGH CGH ON TCF.CODCARGAHOR = CGH.CODCARGAHOR "
					+ "INNER JOIN TFPFUN FUN ON TCF.CODFUNC = FUN.CODFUNC AND TCF.CODEMP = FUN.CODEMP "
					+ "WHERE " + where;
		} else {
			// For types 2 and 3 the workload code is not selected here; the row loop looks it up
			// per row instead.
			if(tipTroca.equals(BigDecimal.valueOf(3)) || tipTroca.equals(BigDecimal.valueOf(2))) {
				query = "SELECT TCF.CODEMP, TCF.CODFUNC, TCF.DTINI, TCF.DTFIM, TCF.TIPTROCA, TCF.OBSERVACAO, TCF.SEQUENCIA, TCF.CODUSU, TCF.DTALTER,  EMP.NOMEFANTASIA, FUN.NOMEFUNC "
					+ "FROM TFPPONTCF TCF "
					+ "INNER JOIN TSIEMP EMP ON TCF.CODEMP = EMP.CODEMP "
					+ "INNER JOIN TFPFUN FUN ON TCF.CODFUNC = FUN.CODFUNC AND TCF.CODEMP = FUN.CODEMP "
					+ "WHERE " + where;
			}
		}
		NativeSql sql = null;
		ResultSet rs = null;
		List<AlteracaoCargaHoraria> list = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			// params must not be null, because size() is called on it; an empty map binds nothing.
			if (params.size() > 0) {
				for (String param : params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}
			}

			rs = sql.executeQuery();
			list = new ArrayList<AlteracaoCargaHoraria>();
			while (rs.next()) {
				BigDecimal CODEMP = rs.getBigDecimal("CODEMP");
				BigDecimal CODFUNC = rs.getBigDecimal("CODFUNC");
				Timestamp DTINI = rs.getTimestamp("DTINI");
				Timestamp DTFIM = rs.getTimestamp("DTFIM");
				BigDecimal TIPTROCA = rs.getBigDecimal("TIPTROCA");
				String OBSERVACAO = rs.getString("OBSERVACAO");
				BigDecimal SEQUENCIA = rs.getBigDecimal("SEQUENCIA");
				BigDecimal CODUSU = rs.getBigDecimal("CODUSU");
				Timestamp DTALTER = rs.getTimestamp("DTALTER");	
				String NOMEFANTASIA = rs.getString("NOMEFANTASIA");
				String NOMEFUNC = rs.getString("NOMEFUNC");
				
				BigDecimal CODCARGAHOR = null;
				String DESCRCARGAHOR = null;
				
				// The TFPCGH columns are read only when the first query was built. The other query
				// lacks them, and JDBC rejects unknown column labels with an SQLException.
				if (tipTroca == null) {
					CODCARGAHOR = rs.getBigDecimal("CODCARGAHOR");
					DESCRCARGAHOR = rs.getString("DESCRCARGAHOR");
				} else {
					// Each row costs one extra query, plus a second one when a code is found. For
					// example, 10 rows with codes cause 20 additional queries on the same
					// connection.
					CODCARGAHOR = CargaHorariaUtils.getCodCargaHor(jdbc, CODEMP, CODFUNC, DTINI);
					if (CODCARGAHOR != null) {
						DESCRCARGAHOR = CargaHorariaUtils.getDescricaoCargaHor(jdbc, CODCARGAHOR);
					}
				}
				
				AlteracaoCargaHoraria obj = new AlteracaoCargaHoraria(CODEMP, CODFUNC, DTINI, DTFIM, TIPTROCA, CODCARGAHOR, OBSERVACAO, CODUSU, DTALTER, DESCRCARGAHOR, NOMEFANTASIA, NOMEFUNC, SEQUENCIA);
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
			} catch (Exception ee) {
				rs = null;
				ee.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return list;
	}
	
	/**
	 * Builds, but does not execute, a paged query whose selected columns depend on TIPTROCA in the
	 * request body. The jsonInfo object configures the provider and the query is wrapped as a
	 * sub-select. It returns null when TIPTROCA is none of 1, 2 or 3.
	 */
	public static FolhaSqlProvider findByCriteriaPaginado(JdbcWrapper jdbc, String where, Map<String, Object> params, JsonObject requestBody) throws Exception {
		FolhaSqlProvider sqlProvider = null;
		
		JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
		BigDecimal tipTroca = JsonUtils.getBigDecimal(requestBody, "TIPTROCA");
		
		String query = "";
		
		// Type 1 lists distinct periods per company and workload, without employee columns.
		if (tipTroca.equals(BigDecimal.ONE)) {
			query = "SELECT DISTINCT TCF.DTINI, TCF.DTFIM, TCF.TIPTROCA, TCF.CODCARGAHOR, TCF.OBSERVACAO, TCF.SEQUENCIA, CGH.DESCRCARGAHOR, EMP.CODEMP, EMP.NOMEFANTASIA "
					+ "FROM TFPPONTCF TCF "
					+ "INNER JOIN TSIEMP EMP ON TCF.CODEMP = EMP.CODEMP "
					+ "LEFT JOIN TFPCGH CGH ON TCF.CODCARGAHOR = CGH.CODCARGAHOR "
					+ "WHERE " + where;
			try {
				// The Oracle flag from the connection is passed on, so the provider can emit
				// dialect-specific paging SQL.
				sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().setOracle(jdbc.isOracle()).build();
				sqlProvider.setSqlStatement(query);
				
				if (params.size() > 0) {
					for (String param : params.keySet()) {
						sqlProvider.setNamedParameter(param, params.get(param));
					}
				}
			} catch (Exception ee) {
				throw ee;
			}
		} else { 
			// Type 3 adds CODFUNC and NOMEFUNC, so DISTINCT yields one line per employee and
			// period.
			if (tipTroca.equals(BigDecimal.valueOf(3))) {
				query = "SELECT DISTINCT TCF.DTINI, TCF.DTFIM, TCF.TIPTROCA, TCF.CODCARGAHOR, TCF.OBSERVACAO, TCF.SEQUENCIA, CGH.DESCRCARGAHOR, EMP.CODEMP, EMP.NOMEFANTASIA, TCF.CODFUNC, FUN.NOMEFUNC "
						+ "FROM TFPPONTCF TCF "
						+ "INNER JOIN TSIEMP EMP ON TCF.CODEMP = EMP.CODEMP "
						+ "LEFT JOIN TFPCGH CGH ON TCF.CODCARGAHOR = CGH.CODCARGAHOR "
						+ "INNER JOIN TFPFUN FUN ON FUN.CODFUNC = TCF.CODFUNC AND FUN.CODEMP = TCF.CODEMP "
						+ "WHERE " + where;
				try {
					sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().setOracle(jdbc.isOracle()).build();
					sqlProvider.setSqlStatement(query);
					
					if (params.size() > 0) {
						for (String param : params.keySet()) {
							sqlProvider.setNamedParameter(param, params.get(param));
						}
					}
				} catch (Exception ee) {
					throw ee;
				}
			} else {
				// Type 2 selects neither workload nor employee columns, so the TFPCGH and TFPFUN
				// joins are left out.
				if (tipTroca.equals(BigDecimal.valueOf(2))) {
					query = "SELECT DISTINCT TCF.DTINI, TCF.DTFIM, TCF.TIPTROCA, TCF.OBSERVACAO, TCF.SEQUENCIA, EMP.CODEMP, EMP.NOMEFANTASIA "
							+ "FROM TFPPONTCF TCF "
							+ "INNER JOIN TSIEMP EMP ON TCF.CODEMP = EMP.CODEMP "
							+ "WHERE " + where;
					try {
						sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().setOracle(jdbc.isOracle()).build();
						sqlProvider.setSqlStatement(query);
						
						if (params.size() > 0) {
							for (String param : params.keySet()) {
								sqlProvider.setNamedParameter(param, params.get(param));
							}
						}
					} catch (Exception ee) {
						throw ee;
					}
				}
			}
		}

		
		return sqlProvider;
	}

	/**
	 * validatePK runs first so no lookup or write happens with a null key part. The TFPPONTCF row
	 * is written before the TFPFHO rows, and TIPTROCA must be non-null here because equals is
	 * called on it.
	 */
	public void saveOrUpdate(JdbcWrapper jdbc) throws Exception {
		try {
			validatePK();

			// Existence is decided through findByPK and its joins, not through existsPK.
			AlteracaoCargaHoraria obj = findByPK(jdbc, this.CODEMP, this.CODFUNC, this.DTINI);
			if (obj != null) {
				updateByPK(jdbc);	
			} else {
				insert(jdbc);
			}
			
			if (TIPTROCA.equals(BigDecimal.ONE)) {
				insertORUpdateTipo1TFPHFO(jdbc);
			}
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Records a workload change in TFPFHO as two day-level entries. The new CODCARGAHOR is written
	 * on the start day. The code returned by CargaHorariaUtils for DTINI is written either on the
	 * day after the start (open-ended change) or on the DTFIM day. For example, with DTINI on day
	 * D and DTFIM null, the entries are D with CODCARGAHOR and D+1 with the looked-up code. Each
	 * entry is updated when a row for that day exists and inserted otherwise.
	 */
	private void insertORUpdateTipo1TFPHFO(JdbcWrapper jdbc) throws Exception {
		// Read before any TFPFHO row is touched in this method, so the DTINI write below cannot
		// affect the value carried into the closing entry.
		BigDecimal codCargHorAntiga = CargaHorariaUtils.getCodCargaHor(jdbc, CODEMP, CODFUNC, DTINI);
		// DTINI shifted by one Calendar.DATE unit; it is used only when there is no end date.
		Timestamp dtIniMaisUmDia = new Timestamp(TimeUtils.add(DTINI.getTime(), 1, Calendar.DATE));
		
		// The lookup compares DHALTER exactly, so the date is reduced to midnight, the same form
		// that updateTFPFHO and insertTFPFHO store.
		boolean existeReiniciaRegistroDataInicial = existeRegistroNaTFPFHO(jdbc, CODEMP, CODFUNC, semHora(DTINI));
		
		if (existeReiniciaRegistroDataInicial) {
			updateTFPFHO(jdbc, DTINI, CODCARGAHOR);
			
			if (DTFIM == null) {
				boolean existeReiniciaRegistroDataInicialMaisUm = existeRegistroNaTFPFHO(jdbc, CODEMP, CODFUNC, semHora(dtIniMaisUmDia));
				
				if (existeReiniciaRegistroDataInicialMaisUm) {
					updateTFPFHO(jdbc, dtIniMaisUmDia, codCargHorAntiga);
				} else {
					insertTFPFHO(jdbc, dtIniMaisUmDia, codCargHorAntiga);
				}
			} else {
				
				boolean existeReiniciaRegistroDataFinal = existeRegistroNaTFPFHO(jdbc, CODEMP, CODFUNC, semHora(DTFIM));
				
				if (existeReiniciaRegistroDataFinal) {
					updateTFPFHO(jdbc, DTFIM, codCargHorAntiga);
				} else {
					insertTFPFHO(jdbc, DTFIM, codCargHorAntiga);
				}
			}		
		} else {
			// Both outer branches differ only in this first step (insert instead of update at
			// DTINI); the closing entry is handled the same way.
			insertTFPFHO(jdbc, DTINI, CODCARGAHOR);
			
			if (DTFIM == null) {
				boolean existeReiniciaRegistroDataInicialMaisUm = existeRegistroNaTFPFHO(jdbc, CODEMP, CODFUNC, semHora(dtIniMaisUmDia));
				
				if (existeReiniciaRegistroDataInicialMaisUm) {
					updateTFPFHO(jdbc, dtIniMaisUmDia, codCargHorAntiga);
				} else {
					insertTFPFHO(jdbc, dtIniMaisUmDia, codCargHorAntiga);
				}
			} else {
				boolean existeReiniciaRegistroDataFinal = existeRegistroNaTFPFHO(jdbc, CODEMP, CODFUNC, semHora(DTFIM));
				
				if (existeReiniciaRegistroDataFinal) {
					updateTFPFHO(jdbc, DTFIM, codCargHorAntiga);
				} else {
					insertTFPFHO(jdbc, DTFIM, codCargHorAntiga);
				}
			}
		}
	}
	
	/**
	 * COUNT(*) always returns one row, so the result is true only when at least one TFPFHO row has
	 * exactly this DHALTER. Callers pass a date already passed through semHora.
	 */
	public static boolean existeRegistroNaTFPFHO(JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp DTVERIFICAR) throws Exception {
		boolean obj = false;
		String query = "SELECT COUNT(*) AS QTD FROM TFPFHO WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DHALTER=:DHALTER";
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("DHALTER", DTVERIFICAR);
			rs = sql.executeQuery();

			if (rs.next()) {
				if (rs.getInt("QTD") > 0) {
					obj = true;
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
			} catch (Exception ee) {
				rs = null;
				ee.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return obj;
	}
	
	/**
	 * Changes CODCARGAHOR and CODUSU on every TFPFHO row of the employee for that day. When no row
	 * matches, it updates nothing without raising an error.
	 */
	private void updateTFPFHO(JdbcWrapper jdbc, Timestamp DTVERIFICAR, BigDecimal codCargHor) throws Exception {
		String query = "UPDATE TFPFHO SET CODCARGAHOR=:CODCARGAHOR, CODUSU=:CODUSU  WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DHALTER=:DHALTER";
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			// The date is stripped here as well, so callers may pass a timestamp with a time of
			// day.
			sql.setNamedParameter("DHALTER", semHora(DTVERIFICAR));
			sql.setNamedParameter("CODCARGAHOR", codCargHor);
			sql.setNamedParameter("CODUSU", CODUSU);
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
	 * New TFPFHO entries always get TIPCONTROLE "C" and the CODUSU of this object.
	 */
	private void insertTFPFHO(JdbcWrapper jdbc, Timestamp DTVERIFICAR, BigDecimal codCargHor) throws Exception {
		String query = "INSERT INTO TFPFHO (CODEMP, CODFUNC, DHALTER, CODCARGAHOR, TIPCONTROLE, CODUSU) VALUES(:CODEMP, :CODFUNC, :DHALTER, :CODCARGAHOR, :TIPCONTROLE, :CODUSU)";
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("DHALTER", semHora(DTVERIFICAR));
			sql.setNamedParameter("CODCARGAHOR", codCargHor);
			sql.setNamedParameter("TIPCONTROLE", "C");
			sql.setNamedParameter("CODUSU", CODUSU);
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
	 * Formats the date and parses it back with sdfDate, which yields midnight in the JVM default
	 * time zone. If TimeUtils.formataDDMMYYYY text did not match the dd/MM/yyyy pattern, parse
	 * would throw ParseException.
	 */
	private static Timestamp semHora(Timestamp data) throws Exception {
		// SimpleDateFormat keeps mutable parsing state, and sdfDate is shared by every thread.
		synchronized (sdfDate) {
			return new Timestamp(sdfDate.parse(TimeUtils.formataDDMMYYYY(data)).getTime());
		}
	}

	/**
	 * The message shows the three key values, so a logged PES_E00526 error reveals which part was
	 * null.
	 */
	private void validatePK() {
		if (this.CODEMP == null || this.CODFUNC == null || this.DTINI == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00526", 
				      new IllegalArgumentException("Erro ao realizar operação. Motivo: Elemento da PK não pode ser nulo. [CODEMP: " + this.CODEMP + " | COIDFUNC: " + this.CODFUNC + " | DTINI: " + this.DTINI + " ]"));
		}
	}

	/**
	 * SEQUENCIA is written only on insert.
	 */
	private void insert(JdbcWrapper jdbc) throws Exception {
		String query = "INSERT INTO TFPPONTCF (CODEMP, CODFUNC, DTINI, DTFIM, TIPTROCA, CODCARGAHOR, OBSERVACAO, CODUSU, DTALTER, SEQUENCIA) VALUES(:CODEMP, :CODFUNC, :DTINI, :DTFIM, :TIPTROCA, :CODCARGAHOR, :OBSERVACAO, :CODUSU, :DTALTER, :SEQUENCIA)";
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", this.CODEMP);
			sql.setNamedParameter("CODFUNC", this.CODFUNC);
			sql.setNamedParameter("DTINI", this.DTINI);
			sql.setNamedParameter("DTFIM", this.DTFIM);
			sql.setNamedParameter("TIPTROCA", this.TIPTROCA);
			sql.setNamedParameter("CODCARGAHOR", this.CODCARGAHOR);
			sql.setNamedParameter("OBSERVACAO", this.OBSERVACAO);
			sql.setNamedParameter("CODUSU", this.CODUSU);
			sql.setNamedParameter("DTALTER", this.DTALTER);
			sql.setNamedParameter("SEQUENCIA", this.SEQUENCIA);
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
	 * The key columns are set to the same values used in the WHERE clause, so the key never
	 * changes. SEQUENCIA is not in the SET list and keeps its stored value.
	 */
	private void updateByPK(JdbcWrapper jdbc) throws Exception {
		String query = "UPDATE TFPPONTCF SET CODEMP=:CODEMP, CODFUNC=:CODFUNC, DTINI=:DTINI, DTFIM=:DTFIM, TIPTROCA=:TIPTROCA, CODCARGAHOR=:CODCARGAHOR, OBSERVACAO=:OBSERVACAO, CODUSU=:CODUSU, DTALTER=:DTALTER WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTINI=:DTINI";
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", this.CODEMP);
			sql.setNamedParameter("CODFUNC", this.CODFUNC);
			sql.setNamedParameter("DTINI", this.DTINI);
			sql.setNamedParameter("DTFIM", this.DTFIM);
			sql.setNamedParameter("TIPTROCA", this.TIPTROCA);
			sql.setNamedParameter("CODCARGAHOR", this.CODCARGAHOR);
			sql.setNamedParameter("OBSERVACAO", this.OBSERVACAO);
			sql.setNamedParameter("CODUSU", this.CODUSU);
			sql.setNamedParameter("DTALTER", this.DTALTER);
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
	 * Deleting a key that does not exist affects no rows and raises no error.
	 */
	public void deleteByPK(JdbcWrapper jdbc) throws Exception {
		validatePK();

		String query = "DELETE FROM TFPPONTCF WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTINI=:DTINI";
		NativeSql sql = null;
		try {
			validatePK();
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", this.CODEMP);
			sql.setNamedParameter("CODFUNC", this.CODFUNC);
			sql.setNamedParameter("DTINI", this.DTINI);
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
	 * Runs only when where is non-empty and params has at least one entry; otherwise it registers
	 * PES_E00527 and throws. For example, "CODFUNC = :CODFUNC" with {CODFUNC: 5} executes, while
	 * any condition with an empty map is refused. The query text is built before this check, but
	 * it is never executed in the refused case.
	 */
	public void deleteByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
		String query = "DELETE FROM TFPPONTCF WHERE " + where;
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			if (params.size() > 0 && where != null && !"".equals(where)) {
				for (String param : params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}
				sql.executeUpdate();
			}
			else {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00527", 
					      new IllegalArgumentException("Condições inválidas na exclusão pelo deleteByCriteria!"));
			}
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
	 * Accessors assign without validation. Changing CODEMP, CODFUNC or DTINI through them makes
	 * saveOrUpdate and deleteByPK target the new key.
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

	public Timestamp getDTINI() {
		return DTINI;
	}

	public void setDTINI(Timestamp dTINI) {
		DTINI = dTINI;
	}

	public Timestamp getDTFIM() {
		return DTFIM;
	}

	public void setDTFIM(Timestamp dTFIM) {
		DTFIM = dTFIM;
	}

	public BigDecimal getTIPTROCA() {
		return TIPTROCA;
	}

	public void setTIPTROCA(BigDecimal tIPTROCA) {
		TIPTROCA = tIPTROCA;
	}

	public BigDecimal getCODCARGAHOR() {
		return CODCARGAHOR;
	}

	public void setCODCARGAHOR(BigDecimal cODCARGAHOR) {
		CODCARGAHOR = cODCARGAHOR;
	}

	public String getOBSERVACAO() {
		return OBSERVACAO;
	}

	public void setOBSERVACAO(String oBSERVACAO) {
		OBSERVACAO = oBSERVACAO;
	}

	public BigDecimal getCODUSU() {
		return CODUSU;
	}

	public void setCODUSU(BigDecimal cODUSU) {
		CODUSU = cODUSU;
	}

	public Timestamp getDTALTER() {
		return DTALTER;
	}

	public void setDTALTER(Timestamp dTALTER) {
		DTALTER = dTALTER;
	}

	public String getDESCRCARGAHOR() {
		return DESCRCARGAHOR;
	}

	public void setDESCRCARGAHOR(String dESCRCARGAHOR) {
		DESCRCARGAHOR = dESCRCARGAHOR;
	}

	public String getNOMEFANTASIA() {
		return NOMEFANTASIA;
	}

	public void setNOMEFANTASIA(String nOMEFANTASIA) {
		NOMEFANTASIA = nOMEFANTASIA;
	}

	public String getNOMEFUNC() {
		return NOMEFUNC;
	}

	public void setNOMEFUNC(String nOMEFUNC) {
		NOMEFUNC = nOMEFUNC;
	}

	public BigDecimal getSEQUENCIA() {
		return SEQUENCIA;
	}

	/**
	 * A value set here reaches the database only through insert, since updateByPK leaves SEQUENCIA
	 * out.
	 */
	public void setSEQUENCIA(BigDecimal sEQUENCIA) {
		SEQUENCIA = sEQUENCIA;
	}

	
}
