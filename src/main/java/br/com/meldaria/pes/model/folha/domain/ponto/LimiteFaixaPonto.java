/*
 * Maps rows of table TFPHLM to objects of this class and back, using NativeSql over a JdbcWrapper
 * that the caller passes to each method. The static finders read rows by key or by a WHERE clause
 * the caller builds. saveOrUpdate first settles the key, taking it from pegaProxCodigo when the
 * current value is zero or negative, then checks it with validatePK, then asks findByPK whether to
 * call insert or updateByPK. Every database method opens its own NativeSql and releases it in a
 * finally block, closing the ResultSet first where there is one, and rethrows any failure
 * unchanged.
 */
package br.com.meldaria.pes.model.folha.domain.ponto;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LimiteFaixaPonto {

	/**
	 * Key value for the row; a value of zero or less makes saveOrUpdate replace it with the next
	 * number from pegaProxCodigo.
	 */
	private BigDecimal NULIMITEHR;
	private String DESCRLIMITEHR;
	private BigDecimal TIPOLIMITE;
	private String USAHORADIARIA;
	private String USALIMITEMENSAL;
	private String SOMAACRESCLIMITE;

	public LimiteFaixaPonto() {
		super();
	}

	public LimiteFaixaPonto(BigDecimal NULIMITEHR, String DESCRLIMITEHR, BigDecimal TIPOLIMITE, String USAHORADIARIA,
			String USALIMITEMENSAL, String SOMAACRESCLIMITE) {
		super();
		this.NULIMITEHR = NULIMITEHR;
		this.DESCRLIMITEHR = DESCRLIMITEHR;
		this.TIPOLIMITE = TIPOLIMITE;
		this.USAHORADIARIA = USAHORADIARIA;
		this.USALIMITEMENSAL = USALIMITEMENSAL;
		this.SOMAACRESCLIMITE = SOMAACRESCLIMITE;
	}

    /**
     * Fills the three flag strings with "N", so a record built this way stores "N" in each flag
     * unless a setter changes it.
     */
    public LimiteFaixaPonto(BigDecimal NULIMITEHR, String DESCRLIMITEHR, BigDecimal TIPOLIMITE) {
        super();
        this.NULIMITEHR = NULIMITEHR;
        this.DESCRLIMITEHR = DESCRLIMITEHR;
        this.TIPOLIMITE = TIPOLIMITE;
        this.USAHORADIARIA = "N";
        this.USALIMITEMENSAL = "N";
        this.SOMAACRESCLIMITE = "N";
    }

	/**
	 * Key-only form: description and type are null and the flags are "N", which is enough for
	 * deleteByPK, or for saveOrUpdate to write a row that carries little more than its key.
	 */
	public LimiteFaixaPonto(BigDecimal NULIMITEHR) {
		super();
		this.NULIMITEHR = NULIMITEHR;
		this.DESCRLIMITEHR = null;
		this.TIPOLIMITE = null;
		this.USAHORADIARIA = "N";
		this.USALIMITEMENSAL = "N";
		this.SOMAACRESCLIMITE = "N";
	}

	/**
	 * Computes the next key as one more than the largest NULIMITEHR in TFPHLM: with keys 3 and 7
	 * it returns 8. It returns null only if the query yields no row at all.
	 */
	private static BigDecimal pegaProxCodigo(JdbcWrapper jdbc) throws Exception {

		BigDecimal max = null;
		// Declaracao de variaveis.
		String query = "SELECT MAX(NULIMITEHR) AS NULIMITEHR FROM TFPHLM";
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			// Criacao de NativeSql
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			// Execucao da query
			rs = sql.executeQuery();
			if (rs.next()) {
				max = rs.getBigDecimal("NULIMITEHR");
				// MAX over an empty table comes back as SQL NULL, which getBigDecimal turns into
				// null, so numbering starts at 1 in that case.
				if (max == null) {
					max = BigDecimal.ONE;
				} else {
					max = max.add(BigDecimal.ONE);
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Finaliza resultset.
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				rs = null;
				e.printStackTrace();
			}
			// Libera o nativeSql.
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return max;
	}

	/**
	 * FindByPK
	 * 
	 * @param jdbc
	 * 
	 * @throws Exception
	 */
	public static LimiteFaixaPonto findByPK(JdbcWrapper jdbc, BigDecimal NULIMITEHR) throws Exception {
		LimiteFaixaPonto obj = null;

		// Declaracao de variaveis.
		String query = "SELECT * FROM TFPHLM WHERE NULIMITEHR=:NULIMITEHR";
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			// Criacao de NativeSql
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			// Adiciona valores ao NativeSql
			sql.setNamedParameter("NULIMITEHR", NULIMITEHR);

			// Execucao da query
			rs = sql.executeQuery();
			// Only the first matching row is read.
			if (rs.next()) {

				BigDecimal nuLimiteHR = rs.getBigDecimal("NULIMITEHR");
				// A row whose NULIMITEHR is null leaves obj null, which the caller cannot tell
				// apart from a missing row. The object takes its key from the argument, not from
				// the column; the WHERE clause makes the two equal.
				if (nuLimiteHR != null) {
					String DESCRLIMITEHR = rs.getString("DESCRLIMITEHR");
					BigDecimal TIPOLIMITE = rs.getBigDecimal("TIPOLIMITE");
					String USAHORADIARIA = rs.getString("USAHORADIARIA");
					String USALIMITEMENSAL = rs.getString("USALIMITEMENSAL");
					String SOMAACRESCLIMITE = rs.getString("SOMAACRESCLIMITE");

					// Instancia o objeto.
					obj = new LimiteFaixaPonto(NULIMITEHR, DESCRLIMITEHR, TIPOLIMITE, USAHORADIARIA, USALIMITEMENSAL,
							SOMAACRESCLIMITE);
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Finaliza resultset.
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				rs = null;
				e.printStackTrace();
			}
			// Libera o nativeSql.
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		// Null means no usable row, and saveOrUpdate relies on that to choose insert.
		return obj;
	}

	/**
	 * ExistsPK
	 * 
	 * @param jdbc
	 * 
	 * @throws Exception
	 */
	public static boolean existsPK(JdbcWrapper jdbc, BigDecimal NULIMITEHR) throws Exception {
		// Declaracao de variaveis.
		String query = "SELECT NULIMITEHR FROM TFPHLM WHERE NULIMITEHR=:NULIMITEHR";
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			// Criacao de NativeSql
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			// Adiciona valores ao NativeSql
			sql.setNamedParameter("NULIMITEHR", NULIMITEHR);

			// Execucao da query
			rs = sql.executeQuery();
			// Returns true only when a row exists and its key is non-null. Returning from inside
			// the try still runs the finally block, so resources are released on this path too.
			if (rs.next()) {
				NULIMITEHR = rs.getBigDecimal("NULIMITEHR");
				if (NULIMITEHR != null) {
					return true;
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Finaliza resultset.
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				rs = null;
				e.printStackTrace();
			}
			// Libera o nativeSql.
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return false;
	}

	/**
	 * FindByCriteria
	 * 
	 * @param where
	 * @param params
	 * 
	 * @throws Exception
	 */
	public static List<LimiteFaixaPonto> findByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params)
			throws Exception {
		// Declaracao de variaveis.
		String query = "SELECT * FROM TFPHLM WHERE " + where;
		// The where text goes after WHERE exactly as given. It must be a complete condition whose
		// :name placeholders match the keys of params; an empty where leaves the statement ending
		// in WHERE, which is not valid SQL.
		NativeSql sql = null;
		ResultSet rs = null;
		List<LimiteFaixaPonto> list = null;
		try {
			// Criacao de NativeSql
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			// Adiciona valores ao NativeSql
			if (params.size() > 0) {
				// Each map entry binds one named parameter; an empty map binds none, which suits
				// conditions without placeholders.
				for (String param : params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}
			}

			// Execucao da query
			rs = sql.executeQuery();
			// The list is created only after the query succeeds, so no matches give an empty list,
			// not null.
			list = new ArrayList<LimiteFaixaPonto>();
			while (rs.next()) {
				// Unlike findByPK, each object is built from the column values, key included, with
				// no null check.
				BigDecimal NULIMITEHR = rs.getBigDecimal("NULIMITEHR");
				String DESCRLIMITEHR = rs.getString("DESCRLIMITEHR");
				BigDecimal TIPOLIMITE = rs.getBigDecimal("TIPOLIMITE");
				String USAHORADIARIA = rs.getString("USAHORADIARIA");
				String USALIMITEMENSAL = rs.getString("USALIMITEMENSAL");
				String SOMAACRESCLIMITE = rs.getString("SOMAACRESCLIMITE");

				// Instancia o objeto.
				LimiteFaixaPonto obj = new LimiteFaixaPonto(NULIMITEHR, DESCRLIMITEHR, TIPOLIMITE, USAHORADIARIA,
						USALIMITEMENSAL, SOMAACRESCLIMITE);
				list.add(obj);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Finaliza resultset.
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				rs = null;
				e.printStackTrace();
			}
			// Libera o nativeSql.
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return list;
	}

	/**
	 * SaveOrUpdate
	 * 
	 * @param jdbc
	 * 
	 * @throws Exception
	 */
	public void saveOrUpdate(JdbcWrapper jdbc) throws Exception {
		try {
			System.out.println("saveOrUpdate");
			// A key of zero or less marks a new record: with the table's largest key at 7, a key
			// of 0 becomes 8, and the object keeps that key afterwards.
			if (NULIMITEHR.compareTo(BigDecimal.ZERO) <= 0) {
				NULIMITEHR = LimiteFaixaPonto.pegaProxCodigo(jdbc);
			}

			// The key is checked only after any renumbering, so a null returned by pegaProxCodigo
			// is caught here.
			validatePK();
			System.out.println("[NULIMITEHR: " + NULIMITEHR + " ]");
			// A row with this key leads to updateByPK, and no row leads to insert, so a positive
			// key that is not yet in the table is inserted with exactly that value.
			LimiteFaixaPonto obj = LimiteFaixaPonto.findByPK(jdbc, NULIMITEHR);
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
	 * When the key is null, registers error PES_E00812 through SKError and throws the result as an
	 * IllegalArgumentException. Any non-null key passes, zero and negatives included.
	 */
	private void validatePK() {
		if ((NULIMITEHR == null)) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00812",
					new IllegalArgumentException(
							"Erro ao realizar operação. Motivo: Elemento da PK não pode ser nulo. [NULIMITEHR: "
									+ NULIMITEHR + " ]"));
		}
	}

	/**
	 * Insert
	 * 
	 * @param jdbc
	 * 
	 * @throws Exception
	 */
	private void insert(JdbcWrapper jdbc) throws Exception {
		// Declaracao de variaveis.
		String query = "INSERT INTO TFPHLM (NULIMITEHR, DESCRLIMITEHR, TIPOLIMITE, USAHORADIARIA, USALIMITEMENSAL, SOMAACRESCLIMITE) VALUES (:NULIMITEHR, :DESCRLIMITEHR, :TIPOLIMITE, :USAHORADIARIA, :USALIMITEMENSAL, :SOMAACRESCLIMITE)";
		// Writes all six fields under the current key, null values included. In the code shown it
		// is reached only through saveOrUpdate, after the key has been set and checked.
		NativeSql sql = null;
		try {
			// Criacao de NativeSql
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			// Adiciona valores ao NativeSql
			sql.setNamedParameter("NULIMITEHR", NULIMITEHR);
			sql.setNamedParameter("DESCRLIMITEHR", DESCRLIMITEHR);
			sql.setNamedParameter("TIPOLIMITE", TIPOLIMITE);
			sql.setNamedParameter("USAHORADIARIA", USAHORADIARIA);
			sql.setNamedParameter("USALIMITEMENSAL", USALIMITEMENSAL);
			sql.setNamedParameter("SOMAACRESCLIMITE", SOMAACRESCLIMITE);

			// Execucao da query
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {

			// Libera o nativeSql.
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * UpdateByPK
	 * 
	 * @param jdbc
	 * 
	 * @throws Exception
	 */
	private void updateByPK(JdbcWrapper jdbc) throws Exception {
		// Declaracao de variaveis.
		String query = "UPDATE TFPHLM SET NULIMITEHR=:NULIMITEHR, DESCRLIMITEHR=:DESCRLIMITEHR, TIPOLIMITE=:TIPOLIMITE, USAHORADIARIA=:USAHORADIARIA, USALIMITEMENSAL=:USALIMITEMENSAL, SOMAACRESCLIMITE=:SOMAACRESCLIMITE WHERE NULIMITEHR=:NULIMITEHR";
		// Rewrites every column of the row whose NULIMITEHR equals the current key. The key is set
		// to its own value, so this method never moves a row to another key.
		NativeSql sql = null;

		try {
			// Criacao de NativeSql
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			// Adiciona valores ao NativeSql
			sql.setNamedParameter("NULIMITEHR", NULIMITEHR);
			sql.setNamedParameter("DESCRLIMITEHR", DESCRLIMITEHR);
			sql.setNamedParameter("TIPOLIMITE", TIPOLIMITE);
			sql.setNamedParameter("USAHORADIARIA", USAHORADIARIA);
			sql.setNamedParameter("USALIMITEMENSAL", USALIMITEMENSAL);
			sql.setNamedParameter("SOMAACRESCLIMITE", SOMAACRESCLIMITE);

			// Execucao da query
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {

			// Libera o nativeSql.
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * @param jdbc
	 * 
	 * @throws Exception
	 */
	public void deleteByPK(JdbcWrapper jdbc) throws Exception {
		// Checks the key before any SQL is built, so a null key throws without touching the
		// database.
		validatePK();
		// Declaracao de variaveis.
		String query = "DELETE FROM TFPHLM WHERE NULIMITEHR=:NULIMITEHR";
		NativeSql sql = null;

		try {
			validatePK();
			// Criacao de NativeSql
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			// Adiciona valores ao NativeSql
			sql.setNamedParameter("NULIMITEHR", NULIMITEHR);

			// Execucao da query
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {

			// Libera o nativeSql.
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * @param jdbc
	 * @param where
	 * @param params
	 * 
	 * @throws Exception
	 */
	public static void deleteByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
		String query = "DELETE FROM TFPHLM WHERE " + where;
		NativeSql sql = null;

		// Deletes only when params has at least one entry and where is non-null and non-empty;
		// otherwise it throws error PES_E00813, so the statement never runs without bound
		// conditions. The NativeSql created before that check is still released in finally.
		try {
			// Criacao de NativeSql
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			// Adiciona valores ao NativeSql
			if ((params.size() > 0) && (where != null) && !"".equals(where)) {
				for (String param : params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}
			} else {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00813",
						new IllegalArgumentException("Condições inválidas!"));
			}

			// Execucao da query
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			// Libera o nativeSql.
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * @return the nULIMITEHR
	 */
	public BigDecimal getNULIMITEHR() {
		return NULIMITEHR;
	}

	/**
	 * @param nULIMITEHR
	 *            the nULIMITEHR to set
	 */
	public void setNULIMITEHR(BigDecimal nULIMITEHR) {
		// Setting zero or a negative value here makes the next saveOrUpdate give the record a new
		// key.
		NULIMITEHR = nULIMITEHR;
	}

	/**
	 * @return the dESCRLIMITEHR
	 */
	public String getDESCRLIMITEHR() {
		return DESCRLIMITEHR;
	}

	/**
	 * @param dESCRLIMITEHR
	 *            the dESCRLIMITEHR to set
	 */
	public void setDESCRLIMITEHR(String dESCRLIMITEHR) {
		DESCRLIMITEHR = dESCRLIMITEHR;
	}

	/**
	 * @return the tIPOLIMITE
	 */
	public BigDecimal getTIPOLIMITE() {
		return TIPOLIMITE;
	}

	/**
	 * @param tIPOLIMITE
	 *            the tIPOLIMITE to set
	 */
	public void setTIPOLIMITE(BigDecimal tIPOLIMITE) {
		TIPOLIMITE = tIPOLIMITE;
	}

	/**
	 * @return the uSAHORADIARIA
	 */
	public String getUSAHORADIARIA() {
		return USAHORADIARIA;
	}

	/**
	 * @param uSAHORADIARIA
	 *            the uSAHORADIARIA to set
	 */
	public void setUSAHORADIARIA(String uSAHORADIARIA) {
		USAHORADIARIA = uSAHORADIARIA;
	}

	/**
	 * @return the uSALIMITEMENSAL
	 */
	public String getUSALIMITEMENSAL() {
		return USALIMITEMENSAL;
	}

	/**
	 * @param uSALIMITEMENSAL
	 *            the uSALIMITEMENSAL to set
	 */
	public void setUSALIMITEMENSAL(String uSALIMITEMENSAL) {
		USALIMITEMENSAL = uSALIMITEMENSAL;
	}

	/**
	 * @return the sOMAACRESCLIMITE
	 */
	public String getSOMAACRESCLIMITE() {
		return SOMAACRESCLIMITE;
	}

	/**
	 * @param sOMAACRESCLIMITE the sOMAACRESCLIMITE to set
	 */
	public void setSOMAACRESCLIMITE(String sOMAACRESCLIMITE) {
		SOMAACRESCLIMITE = sOMAACRESCLIMITE;
	}

}
