/*
 * Maps rows of table TFPPONBATIDAS to objects and runs their SQL through NativeSql on a
 * JdbcWrapper passed in by the caller. A row is keyed by CODEMP, CODFUNC and BATIDA. The by-key
 * methods bind those three fields. The criteria methods append a caller-written WHERE (and SET)
 * fragment and bind each map entry as a named parameter. Each method opens its own NativeSql,
 * releases it in a finally block after closing any ResultSet, and rethrows failures unchanged.
 * save, updateByPK and deleteByPK read the object's current field values, so the key fields must
 * be set before they run.
 */
package br.com.meldaria.pes.model.folha.domain.ponto;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.Base64Impl;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One instance stands for one row; the finders fill it with the three-key constructor plus
 * setters.
 */
public class BatidasPonto {
	private BigDecimal codEmp;
	private BigDecimal codFunc;
	/**
	 * Third key column; it is bound as a Timestamp, so a row is matched only when BATIDA equals it
	 * exactly.
	 */
	private Timestamp batida;
	private String geoLoc;
	private String origem;
	/**
	 * Raw bytes of the FOTO column, null when that column is null. A null value also makes save
	 * leave FOTO out of its INSERT.
	 */
	private byte[] foto;
	
	public BatidasPonto() {
	}
	
	public BatidasPonto(BigDecimal codEmp, BigDecimal codFunc, Timestamp batida, String geoLoc, String origem,
			byte[] foto) {
		this.codEmp = codEmp;
		this.codFunc = codFunc;
		this.batida = batida;
		this.geoLoc = geoLoc;
		this.origem = origem;
		this.foto = foto;
	}
	
	/**
	 * Sets only the key fields; geoLoc, origem and foto stay null until their setters are called.
	 */
	public BatidasPonto(BigDecimal codEmp, BigDecimal codFunc, Timestamp batida) {
		this.codEmp = codEmp;
		this.codFunc = codFunc;
		this.batida = batida;
	}

	/**
	 * Returns null when no row matches. Otherwise only the first row is read, and the key fields
	 * come from the arguments rather than from the result set.
	 */
	public static BatidasPonto findByPK(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp batida) throws Exception {
		String query = "SELECT GEOLOC,FOTO,ORIGEM FROM TFPPONBATIDAS WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND BATIDA=:BATIDA";
		NativeSql sql = null;
		ResultSet rs = null;
		BatidasPonto obj = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("BATIDA", batida);
		    rs = sql.executeQuery();
		    
		    if (rs.next()) {		    	
		    	String geoLog = rs.getString("GEOLOC");
		    	byte[] foto = rs.getBytes("FOTO");
		    	String origem = rs.getString("ORIGEM");
		    	
		    	obj = new BatidasPonto(codEmp, codFunc, batida);
		    	obj.setGeoLoc(geoLog);
		    	obj.setFoto(foto);
		    	obj.setOrigem(origem);
		    }
		    
		} catch (Exception e) {
			throw e;
		} finally {
			// A failure while closing the ResultSet is printed and swallowed, so the NativeSql
			// below is still released.
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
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
	 * The where fragment is appended verbatim after WHERE, so each :NAME it uses needs a matching
	 * key in params. params must not be null, since size() is called on it. Returns an empty list,
	 * not null, when no row matches.
	 */
	public static List<BatidasPonto> findByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
		String query = "SELECT * FROM TFPPONBATIDAS WHERE " + where;
		NativeSql sql = null;
		ResultSet rs = null;
		List<BatidasPonto> list = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			
			if (params.size() > 0) {
				for (String param : params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}
			}
			
		    rs = sql.executeQuery();
		    list = new ArrayList<BatidasPonto>();
		    
		    // Each row becomes a new object; unlike findByPK, the key values are read from the row
		    // itself.
		    while (rs.next()) {
		    	BigDecimal codEmp = rs.getBigDecimal("CODEMP");
		    	BigDecimal codFunc = rs.getBigDecimal("CODFUNC");
		    	Timestamp batida = rs.getTimestamp("BATIDA");
		    	String geoLog = rs.getString("GEOLOC");
		    	byte[] foto = rs.getBytes("FOTO");
		    	String origem = rs.getString("ORIGEM");
		    	
		    	BatidasPonto obj = new BatidasPonto(codEmp, codFunc, batida);
		    	obj.setGeoLoc(geoLog);
		    	obj.setFoto(foto);
		    	obj.setOrigem(origem);
		    	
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
			} catch (Exception e2) {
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
	
	public void save(JdbcWrapper jdbc) throws Exception {
		// When there is no photo, the FOTO column is left out of the column list, so the INSERT
		// does not name it.
		String query = (foto != null) ? "INSERT INTO TFPPONBATIDAS(CODEMP,CODFUNC,BATIDA,GEOLOC,FOTO,ORIGEM) VALUES (:CODEMP,:CODFUNC,:BATIDA,:GEOLOC,:FOTO,:ORIGEM)" :
			"INSERT INTO TFPPONBATIDAS(CODEMP,CODFUNC,BATIDA,GEOLOC,ORIGEM) VALUES (:CODEMP,:CODFUNC,:BATIDA,:GEOLOC,:ORIGEM)";
		NativeSql sql = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("BATIDA", batida);
			sql.setNamedParameter("GEOLOC", geoLoc);
			sql.setNamedParameter("FOTO", foto);
			sql.setNamedParameter("ORIGEM", origem);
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
	
	public void updateByPK(JdbcWrapper jdbc) throws Exception {
		// Overwrites all three non-key columns with the current field values, nulls included, on
		// the row matching the key fields. No row changes if none matches.
		String query = "UPDATE TFPPONBATIDAS SET GEOLOC=:GEOLOC,FOTO=:FOTO,ORIGEM=:ORIGEM WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND BATIDA=:BATIDA";
		NativeSql sql = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("GEOLOC", geoLoc);
			sql.setNamedParameter("FOTO", foto);
			sql.setNamedParameter("ORIGEM", origem);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("BATIDA", batida);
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
	 * The three checks run before any NativeSql is created, so on failure the finally block has
	 * nothing to release. Each error is registered with SKError under its own code and then
	 * thrown. An empty params map is refused here, unlike in findByCriteria and deleteByCriteria.
	 */
	public static void updateByCriteria(JdbcWrapper jdbc, String set, String where, Map<String, Object> params) throws Exception {
		String query = "UPDATE TFPPONBATIDAS SET " + set + " WHERE " + where;
		NativeSql sql = null;
		
		try {
			if (set == null || "".equals(set))
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00950", new IllegalArgumentException("É necessário passar os campos que serão atualizados."));
			
			if (params.size() == 0)
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00951", new IllegalArgumentException("É necessário passar parâmetros para atualizar o objeto."));

			if (where == null || "".equals(where))
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00952", new IllegalArgumentException("Não é permitido UPDATE sem WHERE."));

			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			
			for (String param : params.keySet())
				sql.setNamedParameter(param, params.get(param));
			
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
	 * Deletes the row whose key matches this object's key fields; the other fields play no part.
	 */
	public void deleteByPK(JdbcWrapper jdbc) throws Exception {
		String query = "DELETE FROM TFPPONBATIDAS WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND BATIDA=:BATIDA";
		NativeSql sql = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("BATIDA", batida);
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

	// Método para apagar por critérios
	public void deleteByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
		// Uses no field of this object. The where fragment goes verbatim after WHERE, and an empty
		// params map simply binds nothing.
		String query = "DELETE FROM TFPPONBATIDAS WHERE " + where;
		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			if (params.size() > 0) {
				for (String param : params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}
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
	 * Builds a data URI with a JPEG media type from the raw bytes, whatever format they hold.
	 * Returns null when there is no photo, so a caller can test for absence directly.
	 */
	public String getFotoBase64(){
		String result = null;
		
		if (foto != null){
			result = "data:image/jpeg;base64,"+ Base64Impl.encode(this.foto);
		}
				
		return result;
	}
	
	public BigDecimal getCodEmp() {
		return codEmp;
	}
	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}
	public BigDecimal getCodFunc() {
		return codFunc;
	}
	public void setCodFunc(BigDecimal codFunc) {
		this.codFunc = codFunc;
	}
	public Timestamp getBatida() {
		return batida;
	}
	public void setBatida(Timestamp batida) {
		this.batida = batida;
	}
	public String getGeoLoc() {
		return geoLoc;
	}
	public void setGeoLoc(String geoLoc) {
		this.geoLoc = geoLoc;
	}
	public String getOrigem() {
		return origem;
	}
	public void setOrigem(String origem) {
		this.origem = origem;
	}
	public byte[] getFoto() {
		return foto;
	}
	public void setFoto(byte[] foto) {
		this.foto = foto;
	}
}
