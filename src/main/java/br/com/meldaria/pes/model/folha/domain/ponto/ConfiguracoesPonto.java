/*
 * Maps rows of TFPPONCONFIG, keyed by the string CHAVE, to objects that hold a parsed JSON
 * configuration, a description and the DHALTER timestamp. The static finders run NativeSql queries
 * over a JdbcWrapper and parse the JSON column into a Gson JsonObject. findByPK returns one object
 * or null, and findAll returns a list. saveOrUpdate looks the key up first and then calls insert
 * or updateByPK. Each write checks its fields through validate or validatePK, and every method
 * frees its ResultSet and NativeSql in finally blocks.
 */
package br.com.meldaria.pes.model.folha.domain.ponto;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class ConfiguracoesPonto {
	private String chave;
	private String descricao;
	/**
	 * This is the parsed form of the JSON column, and insert and updateByPK write it back through
	 * toString().
	 */
	private JsonObject json;
	/**
	 * This is filled only from the DHALTER column by the finders, or through a constructor or the
	 * setter, because no write statement here sends it.
	 */
	private Timestamp dhAlter;

	
	public ConfiguracoesPonto() {
	}

	public ConfiguracoesPonto(String chave) {
		this.chave = chave;
	}

	public ConfiguracoesPonto(String chave, JsonObject json) {
		this.chave = chave;
		this.json = json;
	}
	
	public ConfiguracoesPonto(String chave, JsonObject json, Timestamp dhAlter) {
		this.chave = chave;
		this.json = json;
		this.dhAlter = dhAlter;
	}
	
	public ConfiguracoesPonto(String chave, JsonObject json, Timestamp dhAlter, String descricao) {
		this.chave = chave;
		this.json = json;
		this.dhAlter = dhAlter;
		this.descricao = descricao;
	}
	
	// ------------------METODOS ESTATICOS------------------------------

	public static ConfiguracoesPonto findByPK(JdbcWrapper jdbc, String chave) throws Exception {
		// Only JSON, DHALTER and DESCRICAO are selected, so the key in the returned object comes
		// from the argument and not from the row.
		String query = "SELECT JSON,DHALTER,DESCRICAO FROM TFPPONCONFIG WHERE CHAVE=:CHAVE";

		NativeSql sql = null;
		ResultSet rs = null;
		ConfiguracoesPonto obj = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CHAVE", chave);
			rs = sql.executeQuery();
			// At most one row is read, and when nothing matches obj stays null, which saveOrUpdate
			// takes as the signal to insert.
			if (rs.next()) {
				Timestamp dhAlter = rs.getTimestamp("DHALTER");

				String config = rs.getString("JSON");
				String descricao = rs.getString("DESCRICAO");
				JsonObject json = JsonUtils.convertStringToJsonObject(config);

				obj = new ConfiguracoesPonto(chave,json,dhAlter,descricao);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// A failure while closing the ResultSet is printed and swallowed, so the NativeSql is
			// still released and the caller still gets the found object or the original exception.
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

	public static List<ConfiguracoesPonto> findAll(JdbcWrapper jdbc) throws Exception {
		String query = "SELECT * FROM TFPPONCONFIG";

		NativeSql sql = null;
		ResultSet rs = null;
		List<ConfiguracoesPonto> lista = null;
		ConfiguracoesPonto obj = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			// The list exists before the query runs, so a table with no rows yields an empty list
			// rather than null.
			lista = new ArrayList<ConfiguracoesPonto>();

			rs = sql.executeQuery();
			while (rs.next()) {
				Timestamp dhAlter = rs.getTimestamp("DHALTER");
				String chave = rs.getString("CHAVE");

				String config = rs.getString("JSON");
				String descricao = rs.getString("DESCRICAO");
				JsonObject json = JsonUtils.convertStringToJsonObject(config);

				obj = new ConfiguracoesPonto(chave, json, dhAlter,descricao);
				lista.add(obj);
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
		return lista;
	}





	// ------------------METODOS PUBLICOS------------------------------
	

	public void saveOrUpdate(JdbcWrapper jdbc) throws Exception {
		try {
			// The key is checked first, so a null or empty CHAVE fails with PES_E00819 before any
			// database access.
			validatePK();

			// The existence check and the following write are two separate statements on the same
			// JdbcWrapper.
			ConfiguracoesPonto obj = findByPK(jdbc, chave);
			if (obj == null) {
				insert(jdbc);
			} else {
				updateByPK(jdbc);
			}
		} catch (Exception e) {
			throw e;
		}
	}

	public void insert(JdbcWrapper jdbc) throws Exception {
		// DHALTER is not among the inserted columns.
		String query = "INSERT INTO TFPPONCONFIG(CHAVE,JSON,DESCRICAO) " + "VALUES (:CHAVE,:JSON,:DESCRICAO)";

		NativeSql sql = null;
		try {
			validate();
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CHAVE", chave);
			sql.setNamedParameter("JSON", json.toString());
			sql.setNamedParameter("DESCRICAO", descricao);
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
		String query = "UPDATE TFPPONCONFIG SET JSON=:JSON, DESCRICAO=:DESCRICAO " + "WHERE CHAVE=:CHAVE";

		NativeSql sql = null;
		try {
			validate();
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("JSON", json.toString());
			sql.setNamedParameter("CHAVE", chave);
			sql.setNamedParameter("DESCRICAO", descricao);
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

	public void deleteByPK(JdbcWrapper jdbc) throws Exception {
		validatePK();
		String query = "DELETE FROM TFPPONCONFIG WHERE " + "CHAVE=:CHAVE";

		NativeSql sql = null;
		try {
			validatePK();
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CHAVE", chave);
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
	

	private void validate() throws Exception {
		// An empty key is rejected the same way as null, so chave "" raises PES_E00818 just like a
		// missing one.
		if (chave == null || "".equals(chave) || json.isJsonNull()) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00818",
					new IllegalStateException("Erro ao realizar operação. Motivo: Configuração inválida."));
		}
	}

	private void validatePK() throws Exception {
		if (chave == null || "".equals(chave)) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00819",
					new IllegalStateException("Erro ao realizar operação. Motivo: Elemento da PK não pode ser nulo."));
		}
	}

	public String getChave() {
		return chave;
	}

	public void setChave(String chave) {
		this.chave = chave;
	}

	public JsonObject getJson() {
		return json;
	}

	public void setJson(JsonObject json) {
		this.json = json;
	}

	public Timestamp getDhAlter() {
		return dhAlter;
	}

	public void setDhAlter(Timestamp dhAlter) {
		this.dhAlter = dhAlter;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}
	

}
