/*
 * Maps rows of TFPREQ to Requisicao objects and writes those objects back. Static finders turn
 * ResultSet rows into instances, and instance methods write the object's fields as INSERT, UPDATE
 * or DELETE statements. Each method that runs SQL builds a NativeSql on the given JdbcWrapper,
 * binds named parameters, runs the statement and closes it, and its ResultSet where there is one,
 * in finally through DBUtils.closeConnections. saveOrUpdate joins these steps: it needs a non-null
 * ID, looks the row up by that ID, then inserts or updates. toJson, toArray and FromJson convert
 * the same fields to and from Gson objects.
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

/*
    Classe Pojo Requisicao que representa a tabela TFPREQ no banco de dados
*/
public class Requisicao {

	private Timestamp DHALTER;

	private BigDecimal CODUSU;

	private BigDecimal PRIORIDADE;

	private BigDecimal STATUS;

	private BigDecimal ORIGEMID;

	private Timestamp DTCRIACAO;

	private String EINTEGRACAO;

	private BigDecimal IMPACTO;

	private String ORIGEMTIPO;

	private String OBSERVACAO;

    /*
        Chave primaria
     */
	private BigDecimal ID;

	private Timestamp DTLIMITE;

	private BigDecimal CODEMP;

	private BigDecimal CODFUNC;

    /*
        Construtor Vazio ou Default
     */
	public Requisicao() {
	}

    /*
        Construtor Primary Key
    */
	public Requisicao(BigDecimal ID) {
		// Every other column starts null, and insert or updateByPK on such an object writes those
		// nulls into the row.
		this.DHALTER = null;
		this.CODUSU = null;
		this.PRIORIDADE = null;
		this.STATUS = null;
		this.ORIGEMID = null;
		this.DTCRIACAO = null;
		this.EINTEGRACAO = null;
		this.IMPACTO = null;
		this.ORIGEMTIPO = null;
		this.OBSERVACAO = null;
		this.ID = ID;
		this.DTLIMITE = null;
		this.CODEMP = null;
		this.CODFUNC = null;
	}

    /*
        Construtor Completo
     */
	public Requisicao(Timestamp DHALTER, BigDecimal CODUSU, BigDecimal PRIORIDADE, BigDecimal STATUS, BigDecimal ORIGEMID,
			Timestamp DTCRIACAO, String EINTEGRACAO, BigDecimal IMPACTO, String ORIGEMTIPO, String OBSERVACAO, BigDecimal ID,
			Timestamp DTLIMITE, BigDecimal CODEMP, BigDecimal CODFUNC) {
		this.DHALTER = DHALTER;
		this.CODUSU = CODUSU;
		this.PRIORIDADE = PRIORIDADE;
		this.STATUS = STATUS;
		this.ORIGEMID = ORIGEMID;
		this.DTCRIACAO = DTCRIACAO;
		this.EINTEGRACAO = EINTEGRACAO;
		this.IMPACTO = IMPACTO;
		this.ORIGEMTIPO = ORIGEMTIPO;
		this.OBSERVACAO = OBSERVACAO;
		this.ID = ID;
		this.DTLIMITE = DTLIMITE;
		this.CODEMP = CODEMP;
		this.CODFUNC = CODFUNC;
	}

    /*
        Metodo findByPK
     */
	public static Requisicao findByPK(JdbcWrapper jdbc, BigDecimal ID) throws Exception {
		// Stays null when no row matches, and saveOrUpdate reads that null as "insert".
		Requisicao objeto = null;
		NativeSql sql = null;
		ResultSet rs = null;
		try {
            /*
                A classe "NativeSql" permite que sejam realizados comandos SQL simples no banco de dados.
             */
			sql = new NativeSql(jdbc);
			/*
				Ao contrário do comando UPDATE, os parâmetros no comando SELECT não serão os novos valores dos atributos 
				e sim os valores das chaves primárias para se realizar a busca da linha que possui estes valores
			*/
			sql.appendSql("SELECT * FROM TFPREQ WHERE ID=:ID");
			// The key is bound as a named parameter rather than joined into the SQL text.
			sql.setNamedParameter("ID", ID);
			rs = sql.executeQuery();

			// Caso o objeto seja encontrado, ele estará no primeiro resultado da consulta,
			// e o método rs.next() retorna "true"
			// Caso contrário, ele retornará "false" ao verificar a validade do primeiro resultado
			if (rs.next()) {
				Timestamp DHALTER = rs.getTimestamp("DHALTER");
				BigDecimal CODUSU = rs.getBigDecimal("CODUSU");
				BigDecimal PRIORIDADE = rs.getBigDecimal("PRIORIDADE");
				BigDecimal STATUS = rs.getBigDecimal("STATUS");
				BigDecimal ORIGEMID = rs.getBigDecimal("ORIGEMID");
				Timestamp DTCRIACAO = rs.getTimestamp("DTCRIACAO");
				String EINTEGRACAO = rs.getString("EINTEGRACAO");
				BigDecimal IMPACTO = rs.getBigDecimal("IMPACTO");
				String ORIGEMTIPO = rs.getString("ORIGEMTIPO");
				String OBSERVACAO = rs.getString("OBSERVACAO");
				Timestamp DTLIMITE = rs.getTimestamp("DTLIMITE");
				BigDecimal CODEMP = rs.getBigDecimal("CODEMP");
				BigDecimal CODFUNC = rs.getBigDecimal("CODFUNC");

				// The ID argument is reused instead of being read back from the row, since the
				// WHERE clause already fixed it.
				objeto = new Requisicao(DHALTER, CODUSU, PRIORIDADE, STATUS, ORIGEMID, DTCRIACAO, EINTEGRACAO, IMPACTO, 
						ORIGEMTIPO, OBSERVACAO, ID, DTLIMITE, CODEMP, CODFUNC);
			}
		} catch (Exception e) {
			// Rethrows the same exception; closing happens in finally whether or not this runs.
			throw e;
		} finally {
            /* 
                Sempre que for utilizado o "NativeSql", necessario fechar a conexao e liberar o espaco 
            */
			DBUtils.closeConnections(rs, sql);
		}
		// Returns null when the query produced no row.
		return objeto;
	}

    /*
        Metodo existsByPK
    */
	public boolean existsByPK(JdbcWrapper jdbc, BigDecimal ID) throws Exception {
		// An instance method that ignores this object's fields and checks only the ID argument;
		// selecting just the ID column keeps the result to one small value per match.
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ID FROM TFPREQ WHERE ID=:ID");
			sql.setNamedParameter("ID", ID);
			rs = sql.executeQuery();
			// True when at least one row matches; the finally block still closes rs and sql after
			// this value is computed and before it reaches the caller.
			return rs.next();
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(rs, sql);
		}
	}

    /*
        Metodo findByCriteria
    */
	public static List<Requisicao> findByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		List<Requisicao> lista = null;
		try {
			sql = new NativeSql(jdbc);
            /*
                ATENÇÃO:
                A variável where é uma Query, logo, deve ser utilizada de maneira inteligente para que não ocorra 
                sql injection
            */
			sql.appendSql("SELECT * FROM TFPREQ WHERE " + where);
			// Each key in params must match a :name placeholder inside where, and params must not
			// be null because size() is called on it. An empty map binds nothing, which suits a
			// where such as STATUS = 1 with no placeholders.
			if (params.size() > 0) {
				for (String param : params.keySet())
					sql.setNamedParameter(param, params.get(param));
			}
			// The list is created before the query runs, so a query with no matches returns an
			// empty list, not null.
			lista = new ArrayList<Requisicao>();
			rs = sql.executeQuery();
			while (rs.next()) {
				Timestamp DHALTER = rs.getTimestamp("DHALTER");
				BigDecimal CODUSU = rs.getBigDecimal("CODUSU");
				BigDecimal PRIORIDADE = rs.getBigDecimal("PRIORIDADE");
				BigDecimal STATUS = rs.getBigDecimal("STATUS");
				BigDecimal ORIGEMID = rs.getBigDecimal("ORIGEMID");
				Timestamp DTCRIACAO = rs.getTimestamp("DTCRIACAO");
				String EINTEGRACAO = rs.getString("EINTEGRACAO");
				BigDecimal IMPACTO = rs.getBigDecimal("IMPACTO");
				String ORIGEMTIPO = rs.getString("ORIGEMTIPO");
				String OBSERVACAO = rs.getString("OBSERVACAO");
				// Unlike findByPK, the ID is read from each row, because many rows with different
				// keys can match.
				BigDecimal ID = rs.getBigDecimal("ID");
				Timestamp DTLIMITE = rs.getTimestamp("DTLIMITE");
				BigDecimal CODEMP = rs.getBigDecimal("CODEMP");
				BigDecimal CODFUNC = rs.getBigDecimal("CODFUNC");

				Requisicao objeto = new Requisicao(DHALTER, CODUSU, PRIORIDADE, STATUS, ORIGEMID, DTCRIACAO, EINTEGRACAO, IMPACTO, 
						ORIGEMTIPO, OBSERVACAO, ID, DTLIMITE, CODEMP, CODFUNC);
				lista.add(objeto);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(rs, sql);
		}
		return lista;
	}

    /*
        Método saveOrUpdate(JdbcWrapper jdbc)
     */
	public void saveOrUpdate(JdbcWrapper jdbc) throws Exception {
		// Rejects a null ID before any query runs, so neither the lookup nor the write is
		// attempted with a missing key.
		validatePK();
		// The lookup and the write are separate statements. A null result means no row has this
		// ID, so the object is inserted; otherwise all of its columns overwrite the stored row.
		Requisicao obj = Requisicao.findByPK(jdbc, this.ID);
		if (obj == null) {
			insert(jdbc);
		} else {
			this.updateByPK(jdbc);
		}
	}

    /*
        Método validatePK()
     */
	public void validatePK() throws Exception {
		// The value returned by SKError.registry, which receives code PES_E01546 and the new
		// exception, is cast to IllegalArgumentException and thrown; in this branch the message
		// always shows ID: null.
		if (this.ID == null)
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01546", new IllegalArgumentException(
					"Erro ao realizar operação. Motivo: Elemento da PK não pode ser nulo. [ID: " + this.ID + "]"));
	}

    /*
        Método insert(JdbcWrapper jdbc)
     */
	public void insert(JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			// tabela
			sql.appendSql("INSERT INTO TFPREQ(DHALTER, CODUSU, PRIORIDADE, STATUS, ");
			// campos
			sql.appendSql("ORIGEMID, DTCRIACAO, EINTEGRACAO, IMPACTO, ORIGEMTIPO, ");
			// The column list and the VALUES placeholders must stay in the same order and count;
			// each placeholder is then filled by name below.
			sql.appendSql("OBSERVACAO, ID, DTLIMITE, CODEMP, CODFUNC) VALUES(:DHALTER, :CODUSU, :PRIORIDADE, :STATUS, ");
			// valores
			sql.appendSql(":ORIGEMID, :DTCRIACAO, :EINTEGRACAO, :IMPACTO, :ORIGEMTIPO, ");
			sql.appendSql(":OBSERVACAO, :ID, :DTLIMITE, :CODEMP, :CODFUNC)");
			// parametros
			sql.setNamedParameter("DHALTER", DHALTER);
			sql.setNamedParameter("CODUSU", CODUSU);
			sql.setNamedParameter("PRIORIDADE", PRIORIDADE);
			sql.setNamedParameter("STATUS", STATUS);
			sql.setNamedParameter("ORIGEMID", ORIGEMID);
			sql.setNamedParameter("DTCRIACAO", DTCRIACAO);
			sql.setNamedParameter("EINTEGRACAO", EINTEGRACAO);
			sql.setNamedParameter("IMPACTO", IMPACTO);
			sql.setNamedParameter("ORIGEMTIPO", ORIGEMTIPO);
			sql.setNamedParameter("OBSERVACAO", OBSERVACAO);
			// insert does not check the ID itself; only saveOrUpdate calls validatePK first, so a
			// direct call binds whatever ID holds, null included.
			sql.setNamedParameter("ID", ID);
			sql.setNamedParameter("DTLIMITE", DTLIMITE);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			// executa
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			// Only sql is closed because an update produces no ResultSet.
			DBUtils.closeConnections(sql);
		}
	}

    /*
        Método updateByPK(JdbcWrapper jdbc)
     */
	public void updateByPK(JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		try {
			// Writes every column from this object, so fields left null, for example after the
			// ID-only constructor, clear the stored values.
			sql = new NativeSql(jdbc);
			// tabela
			sql.appendSql("UPDATE TFPREQ SET DHALTER=:DHALTER, CODUSU=:CODUSU, PRIORIDADE=:PRIORIDADE, STATUS=:STATUS, ");
			// campos
			sql.appendSql("ORIGEMID=:ORIGEMID, DTCRIACAO=:DTCRIACAO, EINTEGRACAO=:EINTEGRACAO, IMPACTO=:IMPACTO, ORIGEMTIPO=:ORIGEMTIPO, ");
			// ID appears in both SET and WHERE and is bound to the same value, so the key never
			// changes. The code does not check how many rows were updated.
			sql.appendSql("OBSERVACAO=:OBSERVACAO, ID=:ID, DTLIMITE=:DTLIMITE, CODEMP=:CODEMP, CODFUNC=:CODFUNC WHERE ID=:ID");
			// parametros
			sql.setNamedParameter("DHALTER", DHALTER);
			sql.setNamedParameter("CODUSU", CODUSU);
			sql.setNamedParameter("PRIORIDADE", PRIORIDADE);
			sql.setNamedParameter("STATUS", STATUS);
			sql.setNamedParameter("ORIGEMID", ORIGEMID);
			sql.setNamedParameter("DTCRIACAO", DTCRIACAO);
			sql.setNamedParameter("EINTEGRACAO", EINTEGRACAO);
			sql.setNamedParameter("IMPACTO", IMPACTO);
			sql.setNamedParameter("ORIGEMTIPO", ORIGEMTIPO);
			sql.setNamedParameter("OBSERVACAO", OBSERVACAO);
			sql.setNamedParameter("ID", ID);
			sql.setNamedParameter("DTLIMITE", DTLIMITE);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			// executa
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(sql);
		}
	}

    /*
        Método deleteByPK(JdbcWrapper jdbc)
     */
	public void deleteByPK(JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		try {
			// Deletes by this object's ID field without calling validatePK; the other fields play
			// no part.
			sql = new NativeSql(jdbc);
			// tabela
			sql.appendSql("DELETE FROM TFPREQ WHERE ID=:ID");
			// parametros PK
			sql.setNamedParameter("ID", ID);
			// executa
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(sql);
		}
	}

    /*
        Método deleteByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params)
     */
	public static void deleteByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
		NativeSql sql = null;
		try {
			// where is appended as raw SQL after DELETE FROM TFPREQ WHERE, so the rows removed are
			// exactly the ones it selects.
			sql = new NativeSql(jdbc);
			// tabela
			sql.appendSql("DELETE FROM TFPREQ WHERE " + where);
			// Same binding rule as findByCriteria: each key fills the placeholder of the same name
			// in where, and a null map fails at size().
			if (params.size() > 0) {
				for (String param : params.keySet())
					sql.setNamedParameter(param, params.get(param));
			}
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(sql);
		}
	}

    /*
        Método toJson()
     */
	public JsonObject toJson() throws Exception {
		// A new formatter is made on each call and keeps only day, month and year, so two
		// timestamps at 08:00 and 17:00 on the same day produce the same string.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		JsonObject json = new JsonObject();
		// A null timestamp becomes JSON null through addProperty instead of being left out.
		json.addProperty("DHALTER", this.DHALTER != null ? sdf.format(this.DHALTER) : null);
		// Numbers and strings are added without conversion; a null field is stored as JSON null.
		json.addProperty("CODUSU", this.CODUSU);
		json.addProperty("PRIORIDADE", this.PRIORIDADE);
		json.addProperty("STATUS", this.STATUS);
		json.addProperty("ORIGEMID", this.ORIGEMID);
		json.addProperty("DTCRIACAO", this.DTCRIACAO != null ? sdf.format(this.DTCRIACAO) : null);
		json.addProperty("EINTEGRACAO", this.EINTEGRACAO);
		json.addProperty("IMPACTO", this.IMPACTO);
		json.addProperty("ORIGEMTIPO", this.ORIGEMTIPO);
		json.addProperty("OBSERVACAO", this.OBSERVACAO);
		json.addProperty("ID", this.ID);
		json.addProperty("DTLIMITE", this.DTLIMITE != null ? sdf.format(this.DTLIMITE) : null);
		json.addProperty("CODEMP", this.CODEMP);
		json.addProperty("CODFUNC", this.CODFUNC);
		return json;
	}

    /*
        Método toArray(List<Requisicao> list)
     */
	public JsonArray toArray(List<Requisicao> list) throws Exception {
		// An instance method that uses only its argument; each item's toJson result is appended in
		// list order, so an empty list yields an empty array.
		JsonArray array = new JsonArray();
		for (Requisicao item : list)
			array.add(item.toJson());
		return array;
	}

    /*
        Método FromJson(JsonObject json)
     */
	public void FromJson(JsonObject json) throws Exception {
		// Overwrites every field, ID included, from the key of the same name, with the reading
		// done by JsonUtils. toJson drops the time of day, so reading its output back cannot
		// restore that time.
		this.DHALTER = JsonUtils.getTimestamp(json, "DHALTER");
		this.CODUSU = JsonUtils.getBigDecimal(json, "CODUSU");
		this.PRIORIDADE = JsonUtils.getBigDecimal(json, "PRIORIDADE");
		this.STATUS = JsonUtils.getBigDecimal(json, "STATUS");
		this.ORIGEMID = JsonUtils.getBigDecimal(json, "ORIGEMID");
		this.DTCRIACAO = JsonUtils.getTimestamp(json, "DTCRIACAO");
		this.EINTEGRACAO = JsonUtils.getString(json, "EINTEGRACAO");
		this.IMPACTO = JsonUtils.getBigDecimal(json, "IMPACTO");
		this.ORIGEMTIPO = JsonUtils.getString(json, "ORIGEMTIPO");
		this.OBSERVACAO = JsonUtils.getString(json, "OBSERVACAO");
		this.ID = JsonUtils.getBigDecimal(json, "ID");
		this.DTLIMITE = JsonUtils.getTimestamp(json, "DTLIMITE");
		this.CODEMP = JsonUtils.getBigDecimal(json, "CODEMP");
		this.CODFUNC = JsonUtils.getBigDecimal(json, "CODFUNC");
	}

    /*
        Metodos de Leitura
     */
	public Timestamp getDHALTER() {
		return this.DHALTER;
	}

	public BigDecimal getCODUSU() {
		return this.CODUSU;
	}

	public BigDecimal getPRIORIDADE() {
		return this.PRIORIDADE;
	}

	public BigDecimal getSTATUS() {
		return this.STATUS;
	}

	public BigDecimal getORIGEMID() {
		return this.ORIGEMID;
	}

	public Timestamp getDTCRIACAO() {
		return this.DTCRIACAO;
	}

	public String getEINTEGRACAO() {
		return this.EINTEGRACAO;
	}

	public BigDecimal getIMPACTO() {
		return this.IMPACTO;
	}

	public String getORIGEMTIPO() {
		return this.ORIGEMTIPO;
	}

	public String getOBSERVACAO() {
		return this.OBSERVACAO;
	}

	/**
	 * The primary key used by every ByPK method; changing it on a loaded object points later
	 * updates and deletes at another row.
	 */
	public BigDecimal getID() {
		return this.ID;
	}

	public Timestamp getDTLIMITE() {
		return this.DTLIMITE;
	}

	public BigDecimal getCODEMP() {
		return this.CODEMP;
	}

	public BigDecimal getCODFUNC() {
		return this.CODFUNC;
	}

    /*
        Métodos de Escrita
     */
	public void setDHALTER(Timestamp DHALTER) {
		this.DHALTER = DHALTER;
	}

	public void setCODUSU(BigDecimal CODUSU) {
		this.CODUSU = CODUSU;
	}

	public void setPRIORIDADE(BigDecimal PRIORIDADE) {
		this.PRIORIDADE = PRIORIDADE;
	}

	public void setSTATUS(BigDecimal STATUS) {
		this.STATUS = STATUS;
	}

	public void setORIGEMID(BigDecimal ORIGEMID) {
		this.ORIGEMID = ORIGEMID;
	}

	public void setDTCRIACAO(Timestamp DTCRIACAO) {
		this.DTCRIACAO = DTCRIACAO;
	}

	public void setEINTEGRACAO(String EINTEGRACAO) {
		this.EINTEGRACAO = EINTEGRACAO;
	}

	public void setIMPACTO(BigDecimal IMPACTO) {
		this.IMPACTO = IMPACTO;
	}

	public void setORIGEMTIPO(String ORIGEMTIPO) {
		this.ORIGEMTIPO = ORIGEMTIPO;
	}

	public void setOBSERVACAO(String OBSERVACAO) {
		this.OBSERVACAO = OBSERVACAO;
	}

	public void setID(BigDecimal ID) {
		this.ID = ID;
	}

	public void setDTLIMITE(Timestamp DTLIMITE) {
		this.DTLIMITE = DTLIMITE;
	}

	public void setCODEMP(BigDecimal CODEMP) {
		this.CODEMP = CODEMP;
	}

	public void setCODFUNC(BigDecimal CODFUNC) {
		this.CODFUNC = CODFUNC;
	}
}
