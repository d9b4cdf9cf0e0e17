/*
 * Persists error records in TFPPONERROS, each with a numeric ID, company and employee codes, an
 * error date, an origin string and a JSON payload. findByPK and findByCriteria read rows back, and
 * each row goes through the String constructor that parses the JSON text. saveOrUpdate inserts
 * when the ID is null or not found and updates otherwise, and insert draws a fresh ID when none is
 * set. Both writes validate the fields and truncate oversized JSON, and updateByPK also stamps
 * DTERRO with the current time.
 */
package br.com.meldaria.pes.model.folha.domain.ponto;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ErrosPonto {
	/**
	 * This is null until assigned. insert fills it from FolhaUtils.getNewId and keeps it on the
	 * object, so a later saveOrUpdate on the same instance updates that row instead of inserting
	 * again.
	 */
	private BigDecimal id;
	private BigDecimal codEmp;
	private BigDecimal codFunc;
	private Timestamp dtErro;
	private String origem;
	/**
	 * This may be null when a String constructor or the String setter fails to parse its input.
	 */
	private JsonObject jsonErro;

	public ErrosPonto() {
	}

	public ErrosPonto(BigDecimal id, BigDecimal codEmp, BigDecimal codFunc, Timestamp dtErro, String origem,
			JsonObject jsonErro) {
		this.id = id;
		this.codEmp = codEmp;
		this.codFunc = codFunc;
		this.dtErro = dtErro;
		this.origem = origem;
		this.jsonErro = jsonErro;
	}

	/**
	 * A parse failure is swallowed and leaves jsonErro null instead of propagating, so a row whose
	 * JSONERRO text is malformed still loads.
	 */
	public ErrosPonto(BigDecimal id, BigDecimal codEmp, BigDecimal codFunc, Timestamp dtErro, String origem,
			String jsonErro) {
		this.id = id;
		this.codEmp = codEmp;
		this.codFunc = codFunc;
		this.dtErro = dtErro;
		this.origem = origem;
		try {
			this.jsonErro = JsonUtils.convertStringToJsonObject(jsonErro);
		} catch (Exception e) {
			this.jsonErro = null;
		}

	}

	/**
	 * The id starts as null, so the first insert generates one.
	 */
	public ErrosPonto(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtErro, String origem, JsonObject jsonErro) {
		this.id = null;
		this.codEmp = codEmp;
		this.codFunc = codFunc;
		this.dtErro = dtErro;
		this.origem = origem;
		this.jsonErro = jsonErro;
	}

	public ErrosPonto(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtErro, String origem, String jsonErro) {
		this.id = null;
		this.codEmp = codEmp;
		this.codFunc = codFunc;
		this.dtErro = dtErro;
		this.origem = origem;
		try {
			this.jsonErro = JsonUtils.convertStringToJsonObject(jsonErro);
		} catch (Exception e) {
			this.jsonErro = null;
		}

	}

	// ------------------METODOS ESTATICOS------------------------------

	public static ErrosPonto findByPK(JdbcWrapper jdbc, BigDecimal id) throws Exception {
		String query = "SELECT * FROM TFPPONERROS WHERE ID=:ID";

		NativeSql sql = null;
		ResultSet rs = null;
		ErrosPonto obj = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("ID", id);
			rs = sql.executeQuery();
			// At most one row is read, and no match returns null, which saveOrUpdate turns into an
			// insert.
			if (rs.next()) {
				BigDecimal codEmp = rs.getBigDecimal("CODEMP");
				BigDecimal codFunc = rs.getBigDecimal("CODFUNC");
				Timestamp dtErro = rs.getTimestamp("DTERRO");
				String origem = rs.getString("ORIGEM");
				String jsonErro = rs.getString("JSONERRO");
				obj = new ErrosPonto(id, codEmp, codFunc, dtErro, origem, jsonErro);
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

	public static List<ErrosPonto> findByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params)
			throws Exception {
		// The where text is appended after WHERE exactly as given, and every key of params is
		// bound as a named parameter. For example, where "CODEMP=:CODEMP" with params {CODEMP=1}
		// selects that company's errors.
		String query = "SELECT * FROM TFPPONERROS WHERE " + where;

		NativeSql sql = null;
		ResultSet rs = null;
		List<ErrosPonto> list = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			// An empty map binds nothing, so the where text must then contain no named parameters.
			if (params.size() > 0) {
				for (String param : params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}
			}
			rs = sql.executeQuery();
			// The list is built only after the query succeeds, and with no matching rows it stays
			// empty rather than null.
			list = new ArrayList<ErrosPonto>();
			while (rs.next()) {
				BigDecimal id = rs.getBigDecimal("ID");
				BigDecimal codEmp = rs.getBigDecimal("CODEMP");
				BigDecimal codFunc = rs.getBigDecimal("CODFUNC");
				Timestamp dtErro = rs.getTimestamp("DTERRO");
				String origem = rs.getString("ORIGEM");
				String jsonErro = rs.getString("JSONERRO");
				ErrosPonto obj = new ErrosPonto(id, codEmp, codFunc, dtErro, origem, jsonErro);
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

	// ------------------METODOS PUBLICOS------------------------------

	public void saveOrUpdate(JdbcWrapper jdbc) throws Exception {
		try {
			// A null id skips the lookup and goes straight to insert, which assigns the id.
			if (id == null) {
				insert(jdbc);
			} else {
				// An id that is set but absent from the table is inserted with that same id.
				ErrosPonto obj = findByPK(jdbc, id);
				if (obj == null) {
					insert(jdbc);
				} else {
					updateByPK(jdbc);
				}
			}

		} catch (Exception e) {
			throw e;
		}
	}

	public void insert(JdbcWrapper jdbc) throws Exception {
		// DTERRO is not among the inserted columns.
		String query = "INSERT INTO TFPPONERROS(ID,CODEMP,CODFUNC,ORIGEM,JSONERRO) "
				+ "VALUES (:ID,:CODEMP,:CODFUNC,:ORIGEM,:JSONERRO)";

		NativeSql sql = null;
		try {
			// The id is assigned before validateUpdate runs, because that check rejects a null id.
			if (id == null) {
				id = FolhaUtils.getNewId(jdbc, "TFPPONERROS");
			}
			validateUpdate();
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			String jsonStr = jsonErro.toString();
			// JSONERRO is cut to 3990 characters plus " ..." (4 characters), so a 5000-character
			// payload is stored as exactly 3994 characters. updateByPK applies the same cut.
			if (jsonStr.length() > 4000) {
				jsonStr = jsonStr.substring(0, 3990);
				jsonStr = jsonStr.concat(" ...");
			}
			sql.setNamedParameter("ID", id);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("ORIGEM", origem);
			sql.setNamedParameter("JSONERRO", jsonStr);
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
		String query = "UPDATE TFPPONERROS SET CODEMP=:CODEMP,CODFUNC=:CODFUNC,"
				+ "ORIGEM=:ORIGEM,JSONERRO=:JSONERRO,DTERRO=:DTERRO WHERE ID=:ID";

		NativeSql sql = null;
		try {
			validateUpdate();
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("ORIGEM", origem);
			String jsonStr = jsonErro.toString();
			// At the boundary, a payload of exactly 4000 characters is kept whole, while 4001 or
			// more is cut down to 3994.
			if (jsonStr.length() > 4000) {
				jsonStr = jsonStr.substring(0, 3990);
				jsonStr = jsonStr.concat(" ...");
			}
			sql.setNamedParameter("JSONERRO", jsonStr);
			// Each update overwrites DTERRO with TimeUtils.getNow() and not with the dtErro field,
			// so a value set through setDtErro is not written.
			sql.setNamedParameter("DTERRO", TimeUtils.getNow());
			sql.setNamedParameter("ID", id);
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
		// A null id fails with PES_E00827 before any statement is built.
		validatePK();
		String query = "DELETE FROM TFPPONERROS WHERE ID=:ID";

		NativeSql sql = null;
		try {
			validatePK();
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("ID", id);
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

	private void validateUpdate() throws Exception {
		// origem must be non-null and non-empty, but codEmp and codFunc are not checked and may be
		// written as null.
		if (id == null || "".equals(origem) || origem == null || jsonErro.isJsonNull()) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00826",
					new IllegalStateException("Erro ao realizar operação. Motivo: Dados inválidos."));
		}
	}

	private void validatePK() throws Exception {
		if (id == null) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00827",
					new IllegalStateException("Erro ao realizar operação. Motivo: Elemento da PK não pode ser nulo."));
		}
	}

	public BigDecimal getId() {
		return id;
	}

	public void setId(BigDecimal id) {
		this.id = id;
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

	public Timestamp getDtErro() {
		return dtErro;
	}

	public void setDtErro(Timestamp dtErro) {
		this.dtErro = dtErro;
	}

	public String getOrigem() {
		return origem;
	}

	public void setOrigem(String origem) {
		this.origem = origem;
	}

	public JsonObject getJsonErro() {
		return jsonErro;
	}

	public void setJsonErro(JsonObject jsonErro) {
		this.jsonErro = jsonErro;
	}

	/**
	 * This follows the same parse-or-null rule as the String constructors, so bad text clears the
	 * field instead of throwing.
	 */
	public void setJsonErro(String jsonErro) {
		try {
			this.jsonErro = JsonUtils.convertStringToJsonObject(jsonErro);
		} catch (Exception e) {
			this.jsonErro = null;
		}

	}

}
