/*
 * Maps rows of table TFPDPT to objects with eight columns and persists them with NativeSql over a
 * JdbcWrapper that the caller supplies. Static finders build instances from result sets. Instance
 * methods insert, update or delete the row whose key is ID, and saveOrUpdate picks between insert
 * and update by first looking that ID up. Each database method closes its statement, and any
 * result set, in a finally block through DBUtils.closeConnections, and rethrows any exception
 * unchanged. toJson and FromJson convert an instance to and from a flat JsonObject keyed by the
 * column names.
 */
package br.com.meldaria.pes.model.folha.domain;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AvisoTimeline {
	
	private String DESCRICAO;
	private Timestamp DHALTER;
	private String TITULO;
	private String TIPO;
	private BigDecimal CODUSU;
	/**
	 * Sole key column: every by-PK statement filters on it and validatePK checks only it.
	 */
	private BigDecimal ID;
	private String PKS;
	private Timestamp DHCRIACAO;
	
	public AvisoTimeline() {
	
	}
	
	/**
	 * Builds a key-only instance with every other field null, enough for deleteByPK, which reads
	 * only ID.
	 */
	public AvisoTimeline(BigDecimal ID) {
		this.DESCRICAO = null;
		this.DHALTER = null;
		this.TITULO = null;
		this.TIPO = null;
		this.CODUSU = null;
		this.ID = ID;
		this.PKS = null;
		this.DHCRIACAO = null;
	}
	
	public AvisoTimeline(
			String DESCRICAO, 
			Timestamp DHALTER,
			String TITULO,
			String TIPO, 
			BigDecimal CODUSU, 
			BigDecimal ID,
			String PKS, 
			Timestamp DHCRIACAO) {
		this.DESCRICAO = DESCRICAO;
		this.DHALTER = DHALTER;
		this.TITULO = TITULO;
		this.TIPO = TIPO;
		this.CODUSU = CODUSU;
		this.ID = ID;
		this.PKS = PKS;
		this.DHCRIACAO = DHCRIACAO;
	}
	
	/**
	 * Returns null when no row matches, and only the first row is read. ID is taken from the
	 * argument, not from the column.
	 */
	public static AvisoTimeline findByPK(JdbcWrapper jdbc, BigDecimal ID) throws Exception {
		AvisoTimeline obj = null;
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TFPDPT WHERE ID=:ID");
			sql.setNamedParameter("ID", ID);
			rs = sql.executeQuery();
			if (rs.next()) {
				String DESCRICAO =  rs.getString("DESCRICAO");
				Timestamp DHALTER =  rs.getTimestamp("DHALTER");
				String TITULO =  rs.getString("TITULO");
				String TIPO =  rs.getString("TIPO");
				BigDecimal CODUSU =  rs.getBigDecimal("CODUSU");
				String PKS =  rs.getString("PKS");
				Timestamp DHCRIACAO =  rs.getTimestamp("DHCRIACAO");
				obj = new AvisoTimeline(DESCRICAO, DHALTER, TITULO, TIPO, CODUSU, ID, PKS, DHCRIACAO);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Runs on both success and failure, after the catch has rethrown, so rs and sql are
			// released either way.
			DBUtils.closeConnections(rs, sql);
		}
		return obj;
	}
	
	/**
	 * Queries with the ID argument, not this object's field, and returns true as soon as one row
	 * exists.
	 */
	public boolean existsByPK(JdbcWrapper jdbc, BigDecimal ID) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ID FROM TFPDPT WHERE ID=:ID");
			sql.setNamedParameter("ID", ID);
			rs = sql.executeQuery();
			return rs.next();
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(rs, sql);
		}
	}
	
	/**
	 * where is appended verbatim after WHERE, so it must be a complete condition whose :name
	 * placeholders match the keys of params. For example, where "TIPO = :TIPO" with params {TIPO:
	 * "A"} binds one parameter. params must be non-null because size() is called on it. The list
	 * is created before the query, so a search with no matches returns an empty list, not null.
	 */
	public static List<AvisoTimeline> findByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		List<AvisoTimeline> list = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TFPDPT WHERE " + where);
			if (params.size() > 0) {
				for (String param : params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}
			}
			list = new ArrayList<AvisoTimeline>();
			rs = sql.executeQuery();
			while (rs.next()) {
				String DESCRICAO =  rs.getString("DESCRICAO");
				Timestamp DHALTER =  rs.getTimestamp("DHALTER");
				String TITULO =  rs.getString("TITULO");
				String TIPO =  rs.getString("TIPO");
				BigDecimal CODUSU =  rs.getBigDecimal("CODUSU");
				BigDecimal ID =  rs.getBigDecimal("ID");
				String PKS =  rs.getString("PKS");
				Timestamp DHCRIACAO =  rs.getTimestamp("DHCRIACAO");
				AvisoTimeline obj = new AvisoTimeline(DESCRICAO, DHALTER, TITULO, TIPO, CODUSU, ID, PKS, DHCRIACAO);
				list.add(obj);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(rs, sql);
		}
		return list;
	}
	
	/**
	 * validatePK runs first, so a null ID fails before any query. A full findByPK serves as the
	 * existence test: a found row leads to updateByPK, otherwise to insert.
	 */
	public void saveOrUpdate(JdbcWrapper jdbc) throws Exception {
		validatePK();
		AvisoTimeline obj = AvisoTimeline.findByPK(jdbc, ID);
		if(obj == null) {
			insert(jdbc);
		} else {
			updateByPK(jdbc);
		}
	}
	
	/**
	 * Passes the new IllegalArgumentException through SKError.registry with code PES_E01530 and
	 * throws the returned value cast back to that type.
	 */
	public void validatePK() throws Exception {
		if (ID == null) {
     		throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01530", new IllegalArgumentException("Erro ao realizar operação. Motivo: Elemento da PK não pode ser nulo. [ID: " + ID + "]"));
     	}
	}
	
	/**
	 * Writes all eight fields as they stand, nulls included. No key check happens here;
	 * saveOrUpdate is the path that runs validatePK first.
	 */
	public void insert(JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("INSERT INTO TFPDPT(DESCRICAO, DHALTER, TITULO, TIPO, ");
			sql.appendSql("CODUSU, ID, PKS, DHCRIACAO) VALUES(:DESCRICAO, :DHALTER, :TITULO, :TIPO, ");
			sql.appendSql(":CODUSU, :ID, :PKS, :DHCRIACAO)");
			sql.setNamedParameter("DESCRICAO", DESCRICAO);
			sql.setNamedParameter("DHALTER", DHALTER);
			sql.setNamedParameter("TITULO", TITULO);
			sql.setNamedParameter("TIPO", TIPO);
			sql.setNamedParameter("CODUSU", CODUSU);
			sql.setNamedParameter("ID", ID);
			sql.setNamedParameter("PKS", PKS);
			sql.setNamedParameter("DHCRIACAO", DHCRIACAO);
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(sql);
		}
	}
		
	/**
	 * Overwrites every column of the row matching this ID, including with nulls, so any field left
	 * unset on the object is cleared in the table. The :ID placeholder serves both the SET and the
	 * WHERE clause with one bound value. The statement changes no row when the ID is absent.
	 */
	public void updateByPK(JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TFPDPT SET DESCRICAO=:DESCRICAO, DHALTER=:DHALTER, TITULO=:TITULO, TIPO=:TIPO, ");
			sql.appendSql("CODUSU=:CODUSU, ID=:ID, PKS=:PKS, DHCRIACAO=:DHCRIACAO WHERE ID=:ID");
			sql.setNamedParameter("DESCRICAO", DESCRICAO);
			sql.setNamedParameter("DHALTER", DHALTER);
			sql.setNamedParameter("TITULO", TITULO);
			sql.setNamedParameter("TIPO", TIPO);
			sql.setNamedParameter("CODUSU", CODUSU);
			sql.setNamedParameter("ID", ID);
			sql.setNamedParameter("PKS", PKS);
			sql.setNamedParameter("DHCRIACAO", DHCRIACAO);
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(sql);
		}
	}
	
	public void deleteByPK(JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("DELETE FROM TFPDPT WHERE ID=:ID");
			sql.setNamedParameter("ID", ID);
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(sql);
		}
	}
	
	/**
	 * Follows the same where/params contract as findByCriteria: the condition text is appended as
	 * given, and each map key is bound as a named parameter.
	 */
	public static void deleteByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("DELETE FROM TFPDPT WHERE " + where);
			if (params.size() > 0) {
				for (String param : params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}
			}
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(sql);
		}
	}
	
	/**
	 * Both timestamps are formatted as dd/MM/yyyy, so their time of day is dropped. A null
	 * timestamp becomes JSON null. The formatter is created per call, so no formatter state is
	 * shared.
	 */
	public JsonObject toJson() throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		JsonObject json = new JsonObject();
		json.addProperty("DESCRICAO", DESCRICAO);
		json.addProperty("DHALTER", DHALTER != null ? sdf.format(DHALTER) : null);
		json.addProperty("TITULO", TITULO);
		json.addProperty("TIPO", TIPO);
		json.addProperty("CODUSU", CODUSU);
		json.addProperty("ID", ID);
		json.addProperty("PKS", PKS);
		json.addProperty("DHCRIACAO", DHCRIACAO != null ? sdf.format(DHCRIACAO) : null);
		return json;
	}
	
	/**
	 * Reads nothing from this instance and converts each list element with toJson, keeping list
	 * order. An empty list yields an empty array.
	 */
	public JsonArray toArray(List<AvisoTimeline> list) throws Exception {
		JsonArray array = new JsonArray();
		for (AvisoTimeline item : list) {
			array.add(item.toJson());
		}
		return array;
	}
	
	/**
	 * Overwrites all eight fields, including ID, with the JsonUtils reader for each field's type.
	 * Whatever those readers return for a missing key is stored as is.
	 */
	public void FromJson(JsonObject json) throws Exception {
		this.DESCRICAO = JsonUtils.getString(json, "DESCRICAO");
		this.DHALTER = JsonUtils.getTimestamp(json, "DHALTER");
		this.TITULO = JsonUtils.getString(json, "TITULO");
		this.TIPO = JsonUtils.getString(json, "TIPO");
		this.CODUSU = JsonUtils.getBigDecimal(json, "CODUSU");
		this.ID = JsonUtils.getBigDecimal(json, "ID");
		this.PKS = JsonUtils.getString(json, "PKS");
		this.DHCRIACAO = JsonUtils.getTimestamp(json, "DHCRIACAO");
	}
	
	public String getDESCRICAO() {
		return DESCRICAO;
	}
	
	public Timestamp getDHALTER() {
		return DHALTER;
	}
	
	public String getTITULO() {
		return TITULO;
	}
	
	public String getTIPO() {
		return TIPO;
	}
	
	public BigDecimal getCODUSU() {
		return CODUSU;
	}
	
	public BigDecimal getID() {
		return ID;
	}
	
	public String getPKS() {
		return PKS;
	}
	
	public Timestamp getDHCRIACAO() {
		return DHCRIACAO;
	}
	
	public void setDESCRICAO(String DESCRICAO) {
		this.DESCRICAO = DESCRICAO;
	}
	
	public void setDHALTER(Timestamp DHALTER) {
		this.DHALTER = DHALTER;
	}
	
	public void setTITULO(String TITULO) {
		this.TITULO = TITULO;
	}
	
	public void setTIPO(String TIPO) {
		this.TIPO = TIPO;
	}
	
	public void setCODUSU(BigDecimal CODUSU) {
		this.CODUSU = CODUSU;
	}
	
	public void setID(BigDecimal ID) {
		this.ID = ID;
	}
	
	public void setPKS(String PKS) {
		this.PKS = PKS;
	}
	
	public void setDHCRIACAO(Timestamp DHCRIACAO) {
		this.DHCRIACAO = DHCRIACAO;
	}

}
