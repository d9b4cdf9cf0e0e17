/*
 * Maps rows of table TFPGPS to a plain object with one field per column, and reads and writes them
 * through NativeSql statements with named parameters. Rows are keyed by REFERENCIA, CODEMP,
 * CODPARC and SEQUENCIA. The static finders build instances from result sets, while the instance
 * methods write the object's current field values back. saveOrUpdate ties these together: it
 * validates the key, looks the row up with findByPK, then calls insert or updateByPK. Every method
 * opens its own NativeSql and releases it in a finally block, closing any ResultSet first.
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
 * Mutable row holder; it keeps no connection, so every database method takes the JdbcWrapper to
 * use as an argument.
 */
public class RetencaoGPS {
	
	/**
	 * Each field name equals a TFPGPS column and a named parameter, which is what lets insert and
	 * updateByPK bind fields by the same string.
	 */
	private BigDecimal DEBITODECTERC;
	private BigDecimal NUFINDECTERC;
	private BigDecimal DEBCOMPLEMENTAR;
	private BigDecimal NUFINCOMPLEMENTAR;
	/**
	 * REFERENCIA, CODEMP, CODPARC and SEQUENCIA together select one row in every key-based query
	 * below, and validatePK requires all four to be non-null.
	 */
	private Timestamp REFERENCIA;
	private BigDecimal CODEMP;
	private BigDecimal CODPARC;
	private BigDecimal CREDITO;
	private BigDecimal SALDO;
	private BigDecimal DEBITO;
	private BigDecimal VLRDIGITADO;
	private BigDecimal SEQUENCIA;
	private String OBSERVACAO;
	private BigDecimal NUFIN;
	private BigDecimal NUCOMPENSACAO;
	
	/**
	 * Leaves every field null, so validatePK rejects the object until the four key setters have
	 * been called.
	 */
	public RetencaoGPS(){
	}
	
	/**
	 * Argument order matches the column order of the INSERT statement, and the finders call it
	 * positionally, so reordering parameters silently swaps values.
	 */
	public RetencaoGPS(BigDecimal DEBITODECTERC,BigDecimal NUFINDECTERC,BigDecimal DEBCOMPLEMENTAR,BigDecimal NUFINCOMPLEMENTAR,Timestamp REFERENCIA,BigDecimal CODEMP,BigDecimal CODPARC,BigDecimal CREDITO,BigDecimal SALDO,BigDecimal DEBITO,BigDecimal VLRDIGITADO,BigDecimal SEQUENCIA,String OBSERVACAO,BigDecimal NUFIN,BigDecimal NUCOMPENSACAO){
		this.DEBITODECTERC = DEBITODECTERC;
		this.NUFINDECTERC = NUFINDECTERC;
		this.DEBCOMPLEMENTAR = DEBCOMPLEMENTAR;
		this.NUFINCOMPLEMENTAR = NUFINCOMPLEMENTAR;
		this.REFERENCIA = REFERENCIA;
		this.CODEMP = CODEMP;
		this.CODPARC = CODPARC;
		this.CREDITO = CREDITO;
		this.SALDO = SALDO;
		this.DEBITO = DEBITO;
		this.VLRDIGITADO = VLRDIGITADO;
		this.SEQUENCIA = SEQUENCIA;
		this.OBSERVACAO = OBSERVACAO;
		this.NUFIN = NUFIN;
		this.NUCOMPENSACAO = NUCOMPENSACAO;
	}
	
	/**
	 * Key-only instance with all other fields null, enough for findByPK, existsByPK or deleteByPK;
	 * calling insert or updateByPK on it writes null into every non-key column.
	 */
	public RetencaoGPS(Timestamp REFERENCIA,BigDecimal CODEMP,BigDecimal CODPARC,BigDecimal SEQUENCIA){
		this.DEBITODECTERC = null;
		this.NUFINDECTERC = null;
		this.DEBCOMPLEMENTAR = null;
		this.NUFINCOMPLEMENTAR = null;
		this.REFERENCIA = REFERENCIA;
		this.CODEMP = CODEMP;
		this.CODPARC = CODPARC;
		this.CREDITO = null;
		this.SALDO = null;
		this.DEBITO = null;
		this.VLRDIGITADO = null;
		this.SEQUENCIA = SEQUENCIA;
		this.OBSERVACAO = null;
		this.NUFIN = null;
		this.NUCOMPENSACAO = null;
	}
	
	/**
	 * Returns null both when no row matches and when the matching row has a null REFERENCIA
	 * column. The four key fields of the result are taken from the arguments, not read back from
	 * the row.
	 */
	public static RetencaoGPS findByPK(JdbcWrapper jdbc,Timestamp REFERENCIA,BigDecimal CODEMP,BigDecimal CODPARC,BigDecimal SEQUENCIA) throws Exception {
		RetencaoGPS obj = null;
		NativeSql sql = null;
		ResultSet rs = null;
		String query = "SELECT * FROM TFPGPS WHERE REFERENCIA=:REFERENCIA AND CODEMP=:CODEMP AND CODPARC=:CODPARC AND SEQUENCIA=:SEQUENCIA";
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("REFERENCIA",REFERENCIA);
			sql.setNamedParameter("CODEMP",CODEMP);
			sql.setNamedParameter("CODPARC",CODPARC);
			sql.setNamedParameter("SEQUENCIA",SEQUENCIA);
			rs = sql.executeQuery();
			// Only the first row is read; any further rows matching the same key are ignored.
			if(rs.next()) {
				Timestamp rEFERENCIA = rs.getTimestamp("REFERENCIA");
				// A row whose REFERENCIA column is null is treated as absent, so the method
				// returns null just as for an empty result.
				if(rEFERENCIA != null) {
					BigDecimal 	DEBITODECTERC = rs.getBigDecimal("DEBITODECTERC");
					BigDecimal 	NUFINDECTERC = rs.getBigDecimal("NUFINDECTERC");
					BigDecimal 	DEBCOMPLEMENTAR = rs.getBigDecimal("DEBCOMPLEMENTAR");
					BigDecimal 	NUFINCOMPLEMENTAR = rs.getBigDecimal("NUFINCOMPLEMENTAR");
					BigDecimal 	CREDITO = rs.getBigDecimal("CREDITO");
					BigDecimal 	SALDO = rs.getBigDecimal("SALDO");
					BigDecimal 	DEBITO = rs.getBigDecimal("DEBITO");
					BigDecimal 	VLRDIGITADO = rs.getBigDecimal("VLRDIGITADO");
					String 	OBSERVACAO = rs.getString("OBSERVACAO");
					BigDecimal 	NUFIN = rs.getBigDecimal("NUFIN");
					BigDecimal 	NUCOMPENSACAO = rs.getBigDecimal("NUCOMPENSACAO");
					obj = new RetencaoGPS(DEBITODECTERC,NUFINDECTERC,DEBCOMPLEMENTAR,NUFINCOMPLEMENTAR,REFERENCIA,CODEMP,CODPARC,CREDITO,SALDO,DEBITO,VLRDIGITADO,SEQUENCIA,OBSERVACAO,NUFIN,NUCOMPENSACAO);
				}
				
			}
		} catch(Exception e) {
			throw e;
		} finally {
			// A failure while closing the ResultSet is printed and swallowed, so it neither
			// replaces an exception from the query nor discards the found object.
			try {
				if(rs!=null) {
					rs.close();
					rs=null;
				}
			} catch (Exception e2) {
				rs = null;
				e2.printStackTrace();
			}
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return obj;
	}
	
	/**
	 * Runs the same query as findByPK but only checks the first row: false for no row or a null
	 * REFERENCIA, true otherwise. The finally block still runs after these returns.
	 */
	public static boolean existsByPK(JdbcWrapper jdbc,Timestamp REFERENCIA,BigDecimal CODEMP,BigDecimal CODPARC,BigDecimal SEQUENCIA) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		String query = "SELECT * FROM TFPGPS WHERE REFERENCIA=:REFERENCIA AND CODEMP=:CODEMP AND CODPARC=:CODPARC AND SEQUENCIA=:SEQUENCIA";
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("REFERENCIA",REFERENCIA);
			sql.setNamedParameter("CODEMP",CODEMP);
			sql.setNamedParameter("CODPARC",CODPARC);
			sql.setNamedParameter("SEQUENCIA",SEQUENCIA);
			rs = sql.executeQuery();
			if(!rs.next()) {
				return false;
			} else {
				Timestamp rEFERENCIA = rs.getTimestamp("REFERENCIA");
				if(rEFERENCIA == null) {
					return false;
				} else {
					return true;
				}
				
			}
		} catch(Exception e) {
			throw e;
		} finally {
			try {
				if(rs!=null) {
					rs.close();
					rs=null;
				}
			} catch (Exception e2) {
				rs = null;
				e2.printStackTrace();
			}
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * The where text is appended after "WHERE " exactly as given, and each map entry is bound as a
	 * named parameter. For example, where "CODEMP = :CODEMP" with params {CODEMP=1} returns every
	 * row of company 1. params must not be null because size() is called on it.
	 */
	public static List<RetencaoGPS> findByCriteria(JdbcWrapper jdbc,String where,Map<String,Object> params) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		List<RetencaoGPS> list = null;
		String query = "SELECT * FROM TFPGPS WHERE "+where;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			// With an empty map no parameters are bound and the query runs as written.
			if(params.size()>0) {
				for(String param:params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}
			}
			// The list is created before the query runs, so a successful call with no matching
			// rows returns an empty list rather than null.
			list = new ArrayList<RetencaoGPS>();
			rs = sql.executeQuery();
			// Unlike findByPK, every column including the key is read from the row, and rows with
			// a null REFERENCIA are kept.
			while(rs.next()) {
				BigDecimal 	DEBITODECTERC = rs.getBigDecimal("DEBITODECTERC");
				BigDecimal 	NUFINDECTERC = rs.getBigDecimal("NUFINDECTERC");
				BigDecimal 	DEBCOMPLEMENTAR = rs.getBigDecimal("DEBCOMPLEMENTAR");
				BigDecimal 	NUFINCOMPLEMENTAR = rs.getBigDecimal("NUFINCOMPLEMENTAR");
				Timestamp REFERENCIA = rs.getTimestamp("REFERENCIA");
				BigDecimal 	CODEMP = rs.getBigDecimal("CODEMP");
				BigDecimal 	CODPARC = rs.getBigDecimal("CODPARC");
				BigDecimal 	CREDITO = rs.getBigDecimal("CREDITO");
				BigDecimal 	SALDO = rs.getBigDecimal("SALDO");
				BigDecimal 	DEBITO = rs.getBigDecimal("DEBITO");
				BigDecimal 	VLRDIGITADO = rs.getBigDecimal("VLRDIGITADO");
				BigDecimal 	SEQUENCIA = rs.getBigDecimal("SEQUENCIA");
				String 	OBSERVACAO = rs.getString("OBSERVACAO");
				BigDecimal 	NUFIN = rs.getBigDecimal("NUFIN");
				BigDecimal 	NUCOMPENSACAO = rs.getBigDecimal("NUCOMPENSACAO");
				RetencaoGPS obj = new RetencaoGPS(DEBITODECTERC,NUFINDECTERC,DEBCOMPLEMENTAR,NUFINCOMPLEMENTAR,REFERENCIA,CODEMP,CODPARC,CREDITO,SALDO,DEBITO,VLRDIGITADO,SEQUENCIA,OBSERVACAO,NUFIN,NUCOMPENSACAO);
				list.add(obj);
			}
		} catch(Exception e) {
			throw e;
		} finally {
			try {
				if(rs!=null) {
					rs.close();
					rs=null;
				}
			} catch (Exception e2) {
				rs = null;
				e2.printStackTrace();
			}
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return list;
	}
	
	/**
	 * validatePK runs first, so a null key part raises PES_E00759 before any query. Because
	 * findByPK also returns null for a row with a null REFERENCIA, that case goes to insert. The
	 * lookup and the write are two separate statements on the same jdbc.
	 */
	public void saveOrUpdate(JdbcWrapper jdbc) throws Exception {
		try {
			validatePK();
			RetencaoGPS obj = RetencaoGPS.findByPK(jdbc,REFERENCIA,CODEMP,CODPARC,SEQUENCIA);
			if (obj==null) {
				insert(jdbc);
			} else {
				updateByPK(jdbc);
			}
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * The message lists the four key values, e.g. "[REFERENCIA: null | CODEMP: 1 | CODPARC: 5 |
	 * SEQUENCIA: 2]", so the log shows which part was missing.
	 */
	public void validatePK() throws Exception {
		if(REFERENCIA==null||CODEMP==null||CODPARC==null||SEQUENCIA==null) {
			throw SKError.registry(TSLevel.ERROR,"PES_E00759",new IllegalArgumentException("Erro ao realizar operação. Motivo: Elemento da PK não pode ser nulo. [REFERENCIA"+": "+ REFERENCIA+" | "+"CODEMP"+": "+ CODEMP+" | "+"CODPARC"+": "+ CODPARC+" | "+"SEQUENCIA"+": "+ SEQUENCIA+"]" ));
		}
	}
	
	/**
	 * Binds all fifteen fields, nulls included, and does not call validatePK itself; only
	 * saveOrUpdate checks the key before inserting.
	 */
	public void insert(JdbcWrapper jdbc) throws Exception {
		String query = "INSERT INTO TFPGPS (DEBITODECTERC,NUFINDECTERC,DEBCOMPLEMENTAR,NUFINCOMPLEMENTAR,REFERENCIA,CODEMP,CODPARC,CREDITO,SALDO,DEBITO,VLRDIGITADO,SEQUENCIA,OBSERVACAO,NUFIN,NUCOMPENSACAO)VALUES (:DEBITODECTERC,:NUFINDECTERC,:DEBCOMPLEMENTAR,:NUFINCOMPLEMENTAR,:REFERENCIA,:CODEMP,:CODPARC,:CREDITO,:SALDO,:DEBITO,:VLRDIGITADO,:SEQUENCIA,:OBSERVACAO,:NUFIN,:NUCOMPENSACAO)";
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("DEBITODECTERC",DEBITODECTERC);
			sql.setNamedParameter("NUFINDECTERC",NUFINDECTERC);
			sql.setNamedParameter("DEBCOMPLEMENTAR",DEBCOMPLEMENTAR);
			sql.setNamedParameter("NUFINCOMPLEMENTAR",NUFINCOMPLEMENTAR);
			sql.setNamedParameter("REFERENCIA",REFERENCIA);
			sql.setNamedParameter("CODEMP",CODEMP);
			sql.setNamedParameter("CODPARC",CODPARC);
			sql.setNamedParameter("CREDITO",CREDITO);
			sql.setNamedParameter("SALDO",SALDO);
			sql.setNamedParameter("DEBITO",DEBITO);
			sql.setNamedParameter("VLRDIGITADO",VLRDIGITADO);
			sql.setNamedParameter("SEQUENCIA",SEQUENCIA);
			sql.setNamedParameter("OBSERVACAO",OBSERVACAO);
			sql.setNamedParameter("NUFIN",NUFIN);
			sql.setNamedParameter("NUCOMPENSACAO",NUCOMPENSACAO);
			sql.executeUpdate();
		} catch(Exception e) {
			throw e;
		} finally {
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * The SET list also assigns the key columns, but it uses the same parameters as the WHERE
	 * clause, so the key of the row never changes. The count returned by executeUpdate is not
	 * checked, so a key that matches no row updates nothing and raises no error here.
	 */
	public void updateByPK(JdbcWrapper jdbc) throws Exception {
		String query = "UPDATE TFPGPS SET DEBITODECTERC=:DEBITODECTERC, NUFINDECTERC=:NUFINDECTERC, DEBCOMPLEMENTAR=:DEBCOMPLEMENTAR, NUFINCOMPLEMENTAR=:NUFINCOMPLEMENTAR, REFERENCIA=:REFERENCIA, CODEMP=:CODEMP, CODPARC=:CODPARC, CREDITO=:CREDITO, SALDO=:SALDO, DEBITO=:DEBITO, VLRDIGITADO=:VLRDIGITADO, SEQUENCIA=:SEQUENCIA, OBSERVACAO=:OBSERVACAO, NUFIN=:NUFIN, NUCOMPENSACAO=:NUCOMPENSACAO WHERE REFERENCIA=:REFERENCIA AND CODEMP=:CODEMP AND CODPARC=:CODPARC AND SEQUENCIA=:SEQUENCIA";
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("DEBITODECTERC",DEBITODECTERC);
			sql.setNamedParameter("NUFINDECTERC",NUFINDECTERC);
			sql.setNamedParameter("DEBCOMPLEMENTAR",DEBCOMPLEMENTAR);
			sql.setNamedParameter("NUFINCOMPLEMENTAR",NUFINCOMPLEMENTAR);
			sql.setNamedParameter("REFERENCIA",REFERENCIA);
			sql.setNamedParameter("CODEMP",CODEMP);
			sql.setNamedParameter("CODPARC",CODPARC);
			sql.setNamedParameter("CREDITO",CREDITO);
			sql.setNamedParameter("SALDO",SALDO);
			sql.setNamedParameter("DEBITO",DEBITO);
			sql.setNamedParameter("VLRDIGITADO",VLRDIGITADO);
			sql.setNamedParameter("SEQUENCIA",SEQUENCIA);
			sql.setNamedParameter("OBSERVACAO",OBSERVACAO);
			sql.setNamedParameter("NUFIN",NUFIN);
			sql.setNamedParameter("NUCOMPENSACAO",NUCOMPENSACAO);
			sql.executeUpdate();
		} catch(Exception e) {
			throw e;
		} finally {
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * Does not call validatePK; the current key fields are bound as they are, nulls included.
	 */
	public void deleteByPK(JdbcWrapper jdbc) throws Exception {
		String query = "DELETE FROM TFPGPS WHERE REFERENCIA=:REFERENCIA AND CODEMP=:CODEMP AND CODPARC=:CODPARC AND SEQUENCIA=:SEQUENCIA";
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("REFERENCIA",REFERENCIA);
			sql.setNamedParameter("CODEMP",CODEMP);
			sql.setNamedParameter("CODPARC",CODPARC);
			sql.setNamedParameter("SEQUENCIA",SEQUENCIA);
			sql.executeUpdate();
		} catch(Exception e) {
			throw e;
		} finally {
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * Named parameters are required: an empty map raises PES_E00760, and the statement is only
	 * executed inside the non-empty branch. That error passes through the catch block, and the
	 * finally block still releases sql.
	 */
	public static void deleteByCriteria(JdbcWrapper jdbc,String where,Map<String,Object> params) throws Exception {
		NativeSql sql = null;
		String query = "DELETE FROM TFPGPS WHERE "+where;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			if(params.size()>0) {
				for(String param:params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}
				sql.executeUpdate();
			} else {
				throw SKError.registry(TSLevel.ERROR,"PES_E00760",new IllegalArgumentException("Condições Inválidas!" ));
			}
		} catch(Exception e) {
			throw e;
		} finally {
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * The getters return the stored references directly, with no copying or null defaults.
	 */
	public BigDecimal getDEBITODECTERC() {
		return this.DEBITODECTERC;
	}
	
	public BigDecimal getNUFINDECTERC() {
		return this.NUFINDECTERC;
	}
	
	public BigDecimal getDEBCOMPLEMENTAR() {
		return this.DEBCOMPLEMENTAR;
	}
	
	public BigDecimal getNUFINCOMPLEMENTAR() {
		return this.NUFINCOMPLEMENTAR;
	}
	
	public Timestamp getREFERENCIA() {
		return this.REFERENCIA;
	}
	
	public BigDecimal getCODEMP() {
		return this.CODEMP;
	}
	
	public BigDecimal getCODPARC() {
		return this.CODPARC;
	}
	
	public BigDecimal getCREDITO() {
		return this.CREDITO;
	}
	
	public BigDecimal getSALDO() {
		return this.SALDO;
	}
	
	public BigDecimal getDEBITO() {
		return this.DEBITO;
	}
	
	public BigDecimal getVLRDIGITADO() {
		return this.VLRDIGITADO;
	}
	
	public BigDecimal getSEQUENCIA() {
		return this.SEQUENCIA;
	}
	
	public String getOBSERVACAO() {
		return this.OBSERVACAO;
	}
	
	public BigDecimal getNUFIN() {
		return this.NUFIN;
	}
	
	public BigDecimal getNUCOMPENSACAO() {
		return this.NUCOMPENSACAO;
	}
	
	/**
	 * The setters perform no validation. Changing a key field changes which row updateByPK,
	 * deleteByPK and saveOrUpdate target.
	 */
	public void setDEBITODECTERC(BigDecimal s) {
		this.DEBITODECTERC = s;
	}
	
	public void setNUFINDECTERC(BigDecimal s) {
		this.NUFINDECTERC = s;
	}
	
	public void setDEBCOMPLEMENTAR(BigDecimal s) {
		this.DEBCOMPLEMENTAR = s;
	}
	
	public void setNUFINCOMPLEMENTAR(BigDecimal s) {
		this.NUFINCOMPLEMENTAR = s;
	}
	
	public void setREFERENCIA(Timestamp s) {
		this.REFERENCIA = s;
	}
	
	public void setCODEMP(BigDecimal s) {
		this.CODEMP = s;
	}
	
	public void setCODPARC(BigDecimal s) {
		this.CODPARC = s;
	}
	
	public void setCREDITO(BigDecimal s) {
		this.CREDITO = s;
	}
	
	public void setSALDO(BigDecimal s) {
		this.SALDO = s;
	}
	
	public void setDEBITO(BigDecimal s) {
		this.DEBITO = s;
	}
	
	public void setVLRDIGITADO(BigDecimal s) {
		this.VLRDIGITADO = s;
	}
	
	public void setSEQUENCIA(BigDecimal s) {
		this.SEQUENCIA = s;
	}
	
	public void setOBSERVACAO(String s) {
		this.OBSERVACAO = s;
	}
	
	public void setNUFIN(BigDecimal s) {
		this.NUFIN = s;
	}
	
	public void setNUCOMPENSACAO(BigDecimal s) {
		this.NUCOMPENSACAO = s;
	}
	
}
