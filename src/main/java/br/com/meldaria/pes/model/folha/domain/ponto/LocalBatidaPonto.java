/*
 * Maps rows of TFPPONRAIO to objects of this class and back through NativeSql, on a JdbcWrapper
 * the caller supplies. findByPK reads one row by ID, findByCriteria joins TFPDEP to add each row's
 * DESCRDEP, and save, updateByPk and deleteByPK write from the object's fields. Each method opens
 * its own NativeSql, releases it in finally and rethrows failures unchanged. The write methods
 * never set ID or DTCRIACAO, and updateByPk takes the row's ID as an argument rather than from the
 * object.
 */
package br.com.meldaria.pes.model.folha.domain.ponto;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LocalBatidaPonto {
	private BigDecimal id;
	private BigDecimal codEmp;
	private BigDecimal codDep;
	private BigDecimal raio;
	private String descricao;
	private String geoLoc;
	/**
	 * Only findByCriteria fills this, from the joined TFPDEP row; no write method stores it.
	 */
	private String descrDep;
	private Timestamp dtCriacao;

	public LocalBatidaPonto() {
		super();
	}

	/**
	 * Key-only form, which is all deleteByPK needs.
	 */
	public LocalBatidaPonto(BigDecimal id) {
		super();
		this.id = id;
	}

	/**
	 * Leaves id and dtCriacao null and sets exactly the five fields that save writes.
	 */
	public LocalBatidaPonto(BigDecimal codEmp, BigDecimal codDep, BigDecimal raio, String descricao, String geoLoc) {
		super();
		this.codEmp = codEmp;
		this.codDep = codDep;
		this.raio = raio;
		this.descricao = descricao;
		this.geoLoc = geoLoc;
	}

	public LocalBatidaPonto(BigDecimal id, BigDecimal codEmp, BigDecimal codDep, String descrDep, BigDecimal raio,
			String descricao, String geoLoc,
			Timestamp dtCriacao) {
		super();
		this.id = id;
		this.codEmp = codEmp;
		this.codDep = codDep;
		this.descrDep = descrDep;
		this.raio = raio;
		this.descricao = descricao;
		this.geoLoc = geoLoc;
		this.dtCriacao = dtCriacao;
	}

	/**
	 * Same as the eight-argument form, but leaves descrDep null.
	 */
	public LocalBatidaPonto(BigDecimal id, BigDecimal codEmp, BigDecimal codDep, BigDecimal raio, String descricao,
			String geoLoc,
			Timestamp dtCriacao) {

		super();
		this.id = id;
		this.codEmp = codEmp;
		this.codDep = codDep;
		this.raio = raio;
		this.descricao = descricao;
		this.geoLoc = geoLoc;
		this.dtCriacao = dtCriacao;
	}

	/**
	 * @param jdbc
	 * @param id
	 * @throws Exception
	 */
	public static LocalBatidaPonto findByPK(JdbcWrapper jdbc, BigDecimal id) throws Exception {
		// Declaracao de variaveis.
		String query = "SELECT DESCRICAO, GEOLOC, CODDEP, CODEMP, RAIO, DTCRIACAO FROM TFPPONRAIO WHERE ID =:ID";
		NativeSql sql = null;
		ResultSet rs = null;
		LocalBatidaPonto obj = null;

		try {
			// Criacao de NativeSql
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			// Adiciona valores ao NativeSql
			sql.setNamedParameter("ID", id);

			// Execucao da query
			rs = sql.executeQuery();
			// Only the first row is used, and no match returns null. The query does not select ID,
			// so the object takes its id from the argument.
			if (rs.next()) {

				String descricao = rs.getString("DESCRICAO");
				String geoLoc = rs.getString("GEOLOC");
				BigDecimal codDep = rs.getBigDecimal("CODDEP");
				BigDecimal codEmp = rs.getBigDecimal("CODEMP");
				BigDecimal raio = rs.getBigDecimal("RAIO");
				Timestamp dtCriacao = rs.getTimestamp("DTCRIACAO");
				// Instancia o objeto.
				obj = new LocalBatidaPonto(id);

				obj.setDescricao(descricao);
				obj.setGeoLoc(geoLoc);
				obj.setCodDep(codDep);
				obj.setCodEmp(codEmp);
				obj.setRaio(raio);
				obj.setDtCriacao(dtCriacao);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Finaliza resultset.
			try {
				// Close errors are printed and swallowed so they never replace an exception from
				// the query.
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
		return obj;
	}

	/**
	 * @param jdbc
	 * @param where
	 * @param params
	 * @throws Exception
	 */
	public static List<LocalBatidaPonto> findByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params)
			throws Exception {
		// Declaracao de variaveis.
		String query = "  SELECT     \t    RAI.ID   \t\t\t,RAI.DESCRICAO   \t\t\t,RAI.CODEMP   \t\t\t,RAI.GEOLOC   \t\t\t,RAI.CODDEP  \t\t\t,RAI.RAIO   \t\t\t,DEP.DESCRDEP \t\t\t,RAI.DTCRIACAO \t\t   FROM   \t\t\t   TFPPONRAIO RAI  \t\t\t   INNER JOIN TFPDEP DEP ON RAI.CODDEP = DEP.CODDEP \t\t\tWHERE "
				+ where;
		// The where text follows the join's WHERE as is. Columns present in both tables, such as
		// CODDEP, need the RAI or DEP alias, and every :name placeholder must match a key in
		// params.
		NativeSql sql = null;
		ResultSet rs = null;
		List<LocalBatidaPonto> list = null;
		try {
			// Criacao de NativeSql
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			// Adiciona valores ao NativeSql
			if (params.size() > 0) {
				// An empty map binds nothing.
				for (String param : params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}
			}

			// Execucao da query
			rs = sql.executeQuery();
			// The list is created after the query runs, so no match gives an empty list. The inner
			// join leaves out any TFPPONRAIO row whose CODDEP has no match in TFPDEP.
			list = new ArrayList<LocalBatidaPonto>();
			while (rs.next()) {
				// Instancia o objeto.
				BigDecimal id = rs.getBigDecimal("ID");
				BigDecimal codEmp = rs.getBigDecimal("CODEMP");
				BigDecimal codDep = rs.getBigDecimal("CODDEP");
				BigDecimal raio = rs.getBigDecimal("RAIO");
				Timestamp dtCriacao = rs.getTimestamp("DTCRIACAO");
				String geoLog = rs.getString("GEOLOC");
				String descricao = rs.getString("DESCRICAO");
				String descrDep = rs.getString("DESCRDEP");
				// The eight-argument constructor is used so that descrDep is set.
				LocalBatidaPonto obj = new LocalBatidaPonto(id, codEmp, codDep, descrDep, raio, descricao, geoLog, dtCriacao);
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
	 * Insert
	 * 
	 * @param jdbc
	 * @throws Exception
	 */
	public void save(JdbcWrapper jdbc) throws Exception {
		// Declaracao de variaveis.
		String query = "INSERT INTO TFPPONRAIO (DESCRICAO, GEOLOC, CODEMP, CODDEP, RAIO) VALUES (:DESCRICAO, :GEOLOC, :CODEMP, :CODDEP, :RAIO)";
		// Inserts only the five descriptive columns and does not read back a key, so an object
		// with a null id still has a null id after save.
		NativeSql sql = null;

		try {
			// Criacao de NativeSql
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			// Adiciona valores ao NativeSql
			sql.setNamedParameter("DESCRICAO", descricao);
			sql.setNamedParameter("GEOLOC", geoLoc);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODDEP", codDep);
			sql.setNamedParameter("RAIO", raio);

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
	 * @param id
	 * @throws Exception
	 */
	public void updateByPk(JdbcWrapper jdbc, BigDecimal id) throws Exception {
		// Declaracao de variaveis.
		String query = "UPDATE TFPPONRAIO SET DESCRICAO=:DESCRICAO,GEOLOC=:GEOLOC,CODEMP=:CODEMP,CODDEP=:CODDEP,RAIO=:RAIO WHERE ID =:ID";
		// The id argument selects the row and the object's own id field is ignored, so these field
		// values can be written over any row.
		NativeSql sql = null;

		try {
			// Criacao de NativeSql
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			// Adiciona valores ao NativeSql
			sql.setNamedParameter("DESCRICAO", descricao);
			sql.setNamedParameter("GEOLOC", geoLoc);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODDEP", codDep);
			sql.setNamedParameter("RAIO", raio);
			sql.setNamedParameter("ID", id);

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
	 * @throws Exception
	 */
	public void deleteByPK(JdbcWrapper jdbc) throws Exception {
		// Declaracao de variaveis.
		String query = "DELETE FROM TFPPONRAIO WHERE ID =:ID";
		// Deletes by the id field, as set by the one-argument constructor, findByPK or setId. No
		// check is made on id before it is bound.
		NativeSql sql = null;

		try {
			// Criacao de NativeSql
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			// Adiciona valores ao NativeSql
			sql.setNamedParameter("ID", id);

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

	public BigDecimal getId() {
		return id;
	}

	/**
	 * An object built with the five-argument constructor needs this before deleteByPK can target a
	 * row.
	 */
	public void setId(BigDecimal id) {
		this.id = id;
	}

	public BigDecimal getCodEmp() {
		return codEmp;
	}

	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}

	public BigDecimal getCodDep() {
		return codDep;
	}

	public void setCodDep(BigDecimal codDep) {
		this.codDep = codDep;
	}

	public BigDecimal getRaio() {
		return raio;
	}

	public void setRaio(BigDecimal raio) {
		this.raio = raio;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public String getGeoLoc() {
		return geoLoc;
	}

	public void setGeoLoc(String geoLoc) {
		this.geoLoc = geoLoc;
	}

	public Timestamp getDtCriacao() {
		return dtCriacao;
	}

	/**
	 * findByPK and findByCriteria fill this field, and the write methods ignore it.
	 */
	public void setDtCriacao(Timestamp dtCriacao) {
		this.dtCriacao = dtCriacao;
	}

	/**
	 * @return the descrDep
	 */
	public String getDescrDep() {
		return descrDep;
	}

	/**
	 * @param descrDep
	 *            the descrDep to set
	 */
	public void setDescrDep(String descrDep) {
		this.descrDep = descrDep;
	}
}
