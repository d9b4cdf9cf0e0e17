/*
 * Maps rows of table TFPHCP, keyed by the pair NULIMITEHR and NUCOMPHR, to plain objects, and
 * reads, writes and deletes them through NativeSql on a JdbcWrapper the caller supplies. Static
 * finders rebuild instances from result sets, and instance methods write the object's current
 * fields back. saveOrUpdate is the main write path: it numbers a new NUCOMPHR when needed, checks
 * the key, then looks the row up to choose between insert and update. Every database method
 * releases its NativeSql, and closes its ResultSet where it has one, in a finally block, and
 * rethrows failures unchanged.
 */
package br.com.meldaria.pes.model.folha.domain.ponto;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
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

public class ComposicaoFaixaPonto {
	
	/**
	 * First half of the key. Every WHERE clause in this class filters on it, and NUCOMPHR is
	 * numbered per value of it.
	 */
	private BigDecimal NULIMITEHR;
	/**
	 * Second half of the key. A value of zero or less tells saveOrUpdate to generate the next
	 * number. A null value makes saveOrUpdate fail at compareTo.
	 */
	private BigDecimal NUCOMPHR;
	private String DESCRCOMPHR;
	/**
	 * The six flag columns hold "N" when built through the two-argument constructor.
	 */
	private String EXTRA;
	private String EXCEDENTE;
	private String DOMFER;
	private String EXTRANOT;
	private String EXCEDENTENOT;
	private String DOMFERNOT;
	/**
	 * CODUSU and DHALTER are written exactly as held. No save path refreshes them, so only the
	 * constructors or setters decide their values.
	 */
	private BigDecimal CODUSU;
	private Timestamp DHALTER;
	
	/**
	 * Leaves every field null, so NULIMITEHR and NUCOMPHR must be set through setters before
	 * saveOrUpdate or deleteByPK.
	 */
	public ComposicaoFaixaPonto() {
		
	}

	/**
	 * Used by the finders to rebuild a stored row with all eleven columns as read.
	 */
	public ComposicaoFaixaPonto(BigDecimal NULIMITEHR, BigDecimal NUCOMPHR, String DESCRCOMPHR, String EXTRA, String EXCEDENTE, String DOMFER, String EXTRANOT, String EXCEDENTENOT, String DOMFERNOT, BigDecimal CODUSU, Timestamp DHALTER) {
		this.NULIMITEHR		= NULIMITEHR;
		this.NUCOMPHR		= NUCOMPHR;
		this.DESCRCOMPHR	= DESCRCOMPHR;
		this.EXTRA			= EXTRA;
		this.EXCEDENTE		= EXCEDENTE;
		this.DOMFER			= DOMFER;
		this.EXTRANOT		= EXTRANOT;
		this.EXCEDENTENOT	= EXCEDENTENOT;
		this.DOMFERNOT		= DOMFERNOT;
		this.CODUSU			= CODUSU;
		this.DHALTER		= DHALTER;
	}

	/**
	 * Same as the full constructor, but stamps CODUSU as zero and DHALTER with the current time
	 * from TimeUtils.getNow.
	 */
	public ComposicaoFaixaPonto(BigDecimal NULIMITEHR, BigDecimal NUCOMPHR, String DESCRCOMPHR, String EXTRA, String EXCEDENTE, String DOMFER, String EXTRANOT, String EXCEDENTENOT, String DOMFERNOT) {
		this.NULIMITEHR		= NULIMITEHR;
		this.NUCOMPHR		= NUCOMPHR;
		this.DESCRCOMPHR	= DESCRCOMPHR;
		this.EXTRA			= EXTRA;
		this.EXCEDENTE		= EXCEDENTE;
		this.DOMFER			= DOMFER;
		this.EXTRANOT		= EXTRANOT;
		this.EXCEDENTENOT	= EXCEDENTENOT;
		this.DOMFERNOT		= DOMFERNOT;
		this.CODUSU			= BigDecimal.ZERO;
		this.DHALTER		= TimeUtils.getNow();
	}
	
	/**
	 * Key-only form for a new composition: null description and all flags "N". For example,
	 * passing NULIMITEHR 3 and NUCOMPHR ZERO and then calling saveOrUpdate inserts the next free
	 * number under 3.
	 */
	public ComposicaoFaixaPonto(BigDecimal NULIMITEHR, BigDecimal NUCOMPHR) {
		this.NULIMITEHR		= NULIMITEHR;
		this.NUCOMPHR		= NUCOMPHR;
		this.DESCRCOMPHR	= null;
		this.EXTRA			= "N";
		this.EXCEDENTE		= "N";
		this.DOMFER			= "N";
		this.EXTRANOT		= "N";
		this.EXCEDENTENOT	= "N";
		this.DOMFERNOT		= "N";
		this.CODUSU			= BigDecimal.ZERO;
		this.DHALTER		= TimeUtils.getNow();
	}
	
	/**
	 * Returns one more than the highest NUCOMPHR stored under the given NULIMITEHR, or 1 when none
	 * exists. Existing codes 1, 2 and 5 give MAX 5, so the result is 6.
	 */
	private static BigDecimal pegaProxCodigo(JdbcWrapper jdbc, BigDecimal NULIMITEHR) throws Exception {
		BigDecimal max = null;
		String query = "SELECT MAX(NUCOMPHR) AS NUCOMPHR FROM TFPHCP WHERE NULIMITEHR=:NULIMITEHR";
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("NULIMITEHR", NULIMITEHR);
					
			rs = sql.executeQuery();
	
			if (rs.next()) {
				max = rs.getBigDecimal("NUCOMPHR");
				
				// MAX over zero matching rows still returns one row, holding SQL NULL, which is
				// why the empty case is detected here and not by rs.next().
				if (max == null) {
					max = BigDecimal.ONE;
				} else {
					max = max.add(BigDecimal.ONE);
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Close failures are only printed, so they cannot replace the query's result or the
			// exception already being thrown.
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
		
		return max;
	}
	
	/**
	 * Returns null when no row matches the key pair.
	 */
	public static ComposicaoFaixaPonto findByPK(JdbcWrapper jdbc, BigDecimal NULIMITEHR, BigDecimal NUCOMPHR) throws Exception {
		ComposicaoFaixaPonto obj = null;
		String query = "SELECT * FROM TFPHCP WHERE NULIMITEHR=:NULIMITEHR AND NUCOMPHR=:NUCOMPHR";
		NativeSql sql = null;	
		ResultSet rs = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("NULIMITEHR", NULIMITEHR);
			sql.setNamedParameter("NUCOMPHR", NUCOMPHR);
			rs = sql.executeQuery();
		
			if (rs.next()) {
				BigDecimal nuLimiteHR	= rs.getBigDecimal("NULIMITEHR");
				
				// Guards against a row whose key column reads as null, which also yields null.
				if (nuLimiteHR != null) {
					String	DESCRCOMPHR	= rs.getString("DESCRCOMPHR");
					String	EXTRA		= rs.getString("EXTRA");
					String	EXCEDENTE	= rs.getString("EXCEDENTE");
					String	DOMFER		= rs.getString("DOMFER");
					String	EXTRANOT	= rs.getString("EXTRANOT");
					String	EXCEDENTENOT= rs.getString("EXCEDENTENOT");
					String	DOMFERNOT	= rs.getString("DOMFERNOT");
					BigDecimal	CODUSU		= rs.getBigDecimal("CODUSU");
					Timestamp	DHALTER		= rs.getTimestamp("DHALTER");
							
					// Uses the method's key arguments rather than the column values; the WHERE
					// clause makes them equal.
					obj = new ComposicaoFaixaPonto(NULIMITEHR, NUCOMPHR, DESCRCOMPHR, EXTRA, EXCEDENTE, DOMFER, EXTRANOT, EXCEDENTENOT, DOMFERNOT, CODUSU, DHALTER);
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
		
		return obj;
	}
	
	/**
	 * Reads only the key column and answers true when a row with this key pair exists.
	 */
	public static boolean existsPK(JdbcWrapper jdbc, BigDecimal NULIMITEHR, BigDecimal NUCOMPHR) throws Exception {
		String query 	= "SELECT NULIMITEHR FROM TFPHCP WHERE NULIMITEHR=:NULIMITEHR AND NUCOMPHR=:NUCOMPHR";
		NativeSql sql 	= null;
		ResultSet rs 	= null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("NULIMITEHR", NULIMITEHR);
			sql.setNamedParameter("NUCOMPHR", NUCOMPHR);
			rs = sql.executeQuery();
			
			if (rs.next()) {
				// Reassigns the local parameter only; the caller's value is untouched.
				NULIMITEHR		= rs.getBigDecimal("NULIMITEHR");
				
				return (NULIMITEHR != null);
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
			} catch (Exception e) {
				rs = null;
				e.printStackTrace();
			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;		
			} 
		}
	}
		
	/**
	 * Appends where verbatim after WHERE. Its :name placeholders must match the keys of params,
	 * which must not be null. For example, where "NULIMITEHR = :LIM" with params {LIM: 3} lists
	 * every composition under 3. No match gives an empty list.
	 */
	public static List<ComposicaoFaixaPonto> findByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
		String query = "SELECT * FROM TFPHCP WHERE " + where;
		NativeSql sql = null;
		ResultSet rs = null;
		List<ComposicaoFaixaPonto> list = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			// With an empty map nothing is bound, so where must then carry no placeholders.
			if (params.size() > 0) {
				Iterator<String> it = params.keySet().iterator();
				
				while (it.hasNext()) {
					String param = it.next();
					sql.setNamedParameter(param, params.get(param));
				}
			}
				
			rs = sql.executeQuery();
			list = new ArrayList<ComposicaoFaixaPonto>();
			
			// Rows come in database order unless where itself ends with an ORDER BY.
			while (rs.next()) {
				BigDecimal	NULIMITEHR		= rs.getBigDecimal("NULIMITEHR");
				BigDecimal	NUCOMPHR		= rs.getBigDecimal("NUCOMPHR");
				String	DESCRCOMPHR	= rs.getString("DESCRCOMPHR");
				String	EXTRA		= rs.getString("EXTRA");
				String	EXCEDENTE	= rs.getString("EXCEDENTE");
				String	DOMFER		= rs.getString("DOMFER");
				String	EXTRANOT	= rs.getString("EXTRANOT");
				String	EXCEDENTENOT= rs.getString("EXCEDENTENOT");
				String	DOMFERNOT	= rs.getString("DOMFERNOT");
				BigDecimal	CODUSU		= rs.getBigDecimal("CODUSU");
				Timestamp	DHALTER		= rs.getTimestamp("DHALTER");
					
				ComposicaoFaixaPonto obj = new ComposicaoFaixaPonto(NULIMITEHR, NUCOMPHR, DESCRCOMPHR, EXTRA, EXCEDENTE, DOMFER, EXTRANOT, EXCEDENTENOT, DOMFERNOT, CODUSU, DHALTER);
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
	
	public void saveOrUpdate(JdbcWrapper jdbc) throws Exception { 
		try {
			System.out.println("saveOrUpdate");
			// Zero or negative means "not yet numbered", so a fresh number is taken from the
			// current maximum. NULIMITEHR must already be set, since the numbering is per
			// NULIMITEHR.
			if (this.NUCOMPHR.compareTo(BigDecimal.ZERO) <= 0) {
				NUCOMPHR = pegaProxCodigo(jdbc, NULIMITEHR);
			}
			
			// Runs after numbering, so a null NULIMITEHR has already been sent to the MAX query
			// before this check throws.
			validatePK();
			System.out.println("[NULIMITEHR: " + this.NULIMITEHR + " | NUCOMPHR: " + this.NUCOMPHR + " ]");
			// An existing row is overwritten in every column; only a missing one is inserted.
			ComposicaoFaixaPonto obj = findByPK(jdbc, this.NULIMITEHR, this.NUCOMPHR);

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
	 * Inserts with the NUCOMPHR as held, without numbering it and without checking whether the key
	 * already exists. The database decides what a repeated key does.
	 */
	public void insertDefaultValue(JdbcWrapper jdbc) throws Exception {
		try {
			System.out.println("[NULIMITEHR: " + this.NULIMITEHR + " ]");
			
			validatePK();
			System.out.println("[NULIMITEHR: " + this.NULIMITEHR + " ]");
			insert(jdbc);
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Checks only NULIMITEHR. The exception is registered through SKError under code PES_E00687,
	 * and the returned object is cast and thrown.
	 */
	private void validatePK() {
		if (this.NULIMITEHR == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00687",
					new IllegalArgumentException("Erro ao realizar operação. Motivo: Elemento da PK não pode ser nulo. [NULIMITEHR: " + this.NULIMITEHR + " | NUCOMPHR: " + this.NUCOMPHR + " ]"));
		}
	}
	
	private void insert(JdbcWrapper jdbc) throws Exception {
		// Binds all eleven fields as held, nulls included. The column order matches the getters'
		// field order.
		String query 	= "INSERT INTO TFPHCP (NULIMITEHR, NUCOMPHR, DESCRCOMPHR, EXTRA, EXCEDENTE, DOMFER, EXTRANOT, EXCEDENTENOT, DOMFERNOT, CODUSU, DHALTER) VALUES (:NULIMITEHR, :NUCOMPHR, :DESCRCOMPHR, :EXTRA, :EXCEDENTE, :DOMFER, :EXTRANOT, :EXCEDENTENOT, :DOMFERNOT, :CODUSU, :DHALTER)";
		NativeSql sql 	= null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("NULIMITEHR", this.NULIMITEHR);
			sql.setNamedParameter("NUCOMPHR", this.NUCOMPHR);
			sql.setNamedParameter("DESCRCOMPHR", this.DESCRCOMPHR);
			sql.setNamedParameter("EXTRA", this.EXTRA);
			sql.setNamedParameter("EXCEDENTE", this.EXCEDENTE);
			sql.setNamedParameter("DOMFER", this.DOMFER);
			sql.setNamedParameter("EXTRANOT", this.EXTRANOT);
			sql.setNamedParameter("EXCEDENTENOT", this.EXCEDENTENOT);
			sql.setNamedParameter("DOMFERNOT", this.DOMFERNOT);
			sql.setNamedParameter("CODUSU", this.CODUSU);
			sql.setNamedParameter("DHALTER", this.DHALTER);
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
	
	private void updateByPK(JdbcWrapper jdbc) throws Exception {
		// Matches on the current key fields and sets the key columns to those same values, so an
		// update never moves a row to another key.
		String query 	= "UPDATE TFPHCP SET NULIMITEHR=:NULIMITEHR, NUCOMPHR=:NUCOMPHR, DESCRCOMPHR=:DESCRCOMPHR, EXTRA=:EXTRA, EXCEDENTE=:EXCEDENTE, DOMFER=:DOMFER, EXTRANOT=:EXTRANOT, EXCEDENTENOT=:EXCEDENTENOT, DOMFERNOT=:DOMFERNOT, CODUSU=:CODUSU, DHALTER=:DHALTER WHERE NULIMITEHR=:NULIMITEHR AND NUCOMPHR=:NUCOMPHR";
		NativeSql sql 	= null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("NULIMITEHR", this.NULIMITEHR);
			sql.setNamedParameter("NUCOMPHR", this.NUCOMPHR);
			sql.setNamedParameter("DESCRCOMPHR", this.DESCRCOMPHR);
			sql.setNamedParameter("EXTRA", this.EXTRA);
			sql.setNamedParameter("EXCEDENTE", this.EXCEDENTE);
			sql.setNamedParameter("DOMFER", this.DOMFER);
			sql.setNamedParameter("EXTRANOT", this.EXTRANOT);
			sql.setNamedParameter("EXCEDENTENOT", this.EXCEDENTENOT);
			sql.setNamedParameter("DOMFERNOT", this.DOMFERNOT);
			sql.setNamedParameter("CODUSU", this.CODUSU);
			sql.setNamedParameter("DHALTER", this.DHALTER);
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
	 * Checks the key before building the statement. A key pair with no row deletes nothing.
	 */
	public void deleteByPK(JdbcWrapper jdbc) throws Exception {
		validatePK();
		String query = "DELETE FROM TFPHCP WHERE NULIMITEHR=:NULIMITEHR AND NUCOMPHR=:NUCOMPHR";
		NativeSql sql = null;

		try {
			validatePK();
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			
			sql.setNamedParameter("NULIMITEHR", this.NULIMITEHR);
			sql.setNamedParameter("NUCOMPHR", this.NUCOMPHR);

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
	 * Deletes every row matching where, with the same placeholder rules as findByCriteria. For
	 * example, where "NULIMITEHR = :LIM" with params {LIM: 3} removes all compositions under 3.
	 */
	public static void deleteByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
		String query = "DELETE FROM TFPHCP WHERE " + where;
		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			// Refuses to run with a blank or null where or an empty map, and throws the registered
			// PES_E00688 error. This keeps the delete from being sent without a condition. A null
			// params map fails earlier, at size().
			if (params.size() > 0 && where != null && !"".equals(where)) {
				Iterator<String> it = params.keySet().iterator();
				
				while (it.hasNext()) {
					String param = it.next();
					sql.setNamedParameter(param, params.get(param));
				}
			} else {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00688",
						new IllegalArgumentException("Condições inválidas!"));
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
	
	public BigDecimal getNULIMITEHR() {
		return NULIMITEHR;
	}

	public void setNULIMITEHR(BigDecimal NULIMITEHR) {
		this.NULIMITEHR = NULIMITEHR;
	}

	public BigDecimal getNUCOMPHR() {
		return NUCOMPHR;
	}

	/**
	 * Setting zero or less here makes the next saveOrUpdate assign a generated number.
	 */
	public void setNUCOMPHR(BigDecimal NUCOMPHR) {
		this.NUCOMPHR = NUCOMPHR;
	}

	public String getDESCRCOMPHR() {
		return DESCRCOMPHR;
	}

	public void setDESCRCOMPHR(String DESCRCOMPHR) {
		this.DESCRCOMPHR = DESCRCOMPHR;
	}

	public String getEXTRA() {
		return EXTRA;
	}

	public void setEXTRA(String EXTRA) {
		this.EXTRA = EXTRA;
	}

	public String getEXCEDENTE() {
		return EXCEDENTE;
	}

	public void setEXCEDENTE(String EXCEDENTE) {
		this.EXCEDENTE = EXCEDENTE;
	}

	public String getDOMFER() {
		return DOMFER;
	}

	public void setDOMFER(String DOMFER) {
		this.DOMFER = DOMFER;
	}

	public String getEXTRANOT() {
		return EXTRANOT;
	}

	public void setEXTRANOT(String EXTRANOT) {
		this.EXTRANOT = EXTRANOT;
	}

	public String getEXCEDENTENOT() {
		return EXCEDENTENOT;
	}

	public void setEXCEDENTENOT(String EXCEDENTENOT) {
		this.EXCEDENTENOT = EXCEDENTENOT;
	}

	public String getDOMFERNOT() {
		return DOMFERNOT;
	}

	public void setDOMFERNOT(String DOMFERNOT) {
		this.DOMFERNOT = DOMFERNOT;
	}

	public BigDecimal getCODUSU() {
		return CODUSU;
	}

	public void setCODUSU(BigDecimal CODUSU) {
		this.CODUSU = CODUSU;
	}

	public Timestamp getDHALTER() {
		return DHALTER;
	}

	public void setDHALTER(Timestamp DHALTER) {
		this.DHALTER = DHALTER;
	}
	
}
