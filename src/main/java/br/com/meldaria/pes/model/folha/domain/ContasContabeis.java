/*
 * Maps rows of the TFPCTB table to ContasContabeis objects and writes them back, one object per
 * row and one field per column. The static finders run a SELECT and build objects from the result,
 * while insert, updateByPK and deleteByPK send the object's current field values. saveOrUpdate
 * ties these together: it calls validatePK, then findByPK on the same key, then insert when
 * nothing is found or updateByPK otherwise. Each database method creates a NativeSql on the
 * caller's JdbcWrapper, binds named parameters and executes. It rethrows any failure as is and
 * releases the NativeSql in a finally block.
 */
package br.com.meldaria.pes.model.folha.domain;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContasContabeis {

	/**
	 * CODREGFIS, SEQUENCIA, TIPCONTABIL and CODGRUPOCTBZ together form the key that every by-key
	 * query matches and that validatePK requires to be non-null; the other eight fields are plain
	 * column values and may be null.
	 */
	private BigDecimal CODREGFIS;
	private BigDecimal SEQUENCIA;
	private String TIPCONTABIL;
	private BigDecimal CODEVENTO;
	private BigDecimal CONTACREDITO;
	private BigDecimal HISTORICOCREDITO;
	private BigDecimal CONTADEBITO;
	private BigDecimal HISTORICODEBITO;
	private String FORMULA;
	private BigDecimal CODGRUPOCTBZ;
	private BigDecimal FORMULAID;
	private String MANTERSALDOMP927;
 
	/**
	 * Leaves every field null, so the four key fields must be set through the setters before
	 * saveOrUpdate, or validatePK throws.
	 */
	public ContasContabeis() {
	}

	/**
	 * Stores each argument as given, without checks; the finders use it to turn one result row
	 * into an object.
	 */
	public ContasContabeis(BigDecimal CODREGFIS,BigDecimal SEQUENCIA,String TIPCONTABIL,BigDecimal CODEVENTO,BigDecimal CONTACREDITO,BigDecimal HISTORICOCREDITO,BigDecimal CONTADEBITO,BigDecimal HISTORICODEBITO,String FORMULA,BigDecimal CODGRUPOCTBZ,BigDecimal FORMULAID,String MANTERSALDOMP927) {
		this.CODREGFIS = CODREGFIS;
		this.SEQUENCIA = SEQUENCIA;
		this.TIPCONTABIL = TIPCONTABIL;
		this.CODEVENTO = CODEVENTO;
		this.CONTACREDITO = CONTACREDITO;
		this.HISTORICOCREDITO = HISTORICOCREDITO;
		this.CONTADEBITO = CONTADEBITO;
		this.HISTORICODEBITO = HISTORICODEBITO;
		this.FORMULA = FORMULA;
		this.CODGRUPOCTBZ = CODGRUPOCTBZ;
		this.FORMULAID = FORMULAID;
		this.MANTERSALDOMP927 = MANTERSALDOMP927;
	}

	/**
	 * Fills only the key and leaves the eight other fields null, which is enough for deleteByPK;
	 * calling insert or updateByPK on such an object would write null into those eight columns.
	 */
	public ContasContabeis(BigDecimal CODREGFIS,BigDecimal SEQUENCIA,String TIPCONTABIL,BigDecimal CODGRUPOCTBZ) {
		this.CODREGFIS = CODREGFIS;
		this.SEQUENCIA = SEQUENCIA;
		this.TIPCONTABIL = TIPCONTABIL;
		this.CODEVENTO = null;
		this.CONTACREDITO = null;
		this.HISTORICOCREDITO = null;
		this.CONTADEBITO = null;
		this.HISTORICODEBITO = null;
		this.FORMULA = null;
		this.CODGRUPOCTBZ = CODGRUPOCTBZ;
		this.FORMULAID = null;
		this.MANTERSALDOMP927 = null;
	}
 
	/**
	 * Obtem objeto através da PK informada.
	 */
	public static ContasContabeis findByPK(JdbcWrapper jdbc,BigDecimal CODREGFIS,BigDecimal SEQUENCIA,String TIPCONTABIL,BigDecimal CODGRUPOCTBZ) throws Exception {
		// Remains null when no usable row is found, and saveOrUpdate reads that null as the signal
		// to insert.
		ContasContabeis obj = null;
		NativeSql sql = null;
		ResultSet rs = null;
		String query = "SELECT * FROM TFPCTB WHERE CODREGFIS=:CODREGFIS AND SEQUENCIA=:SEQUENCIA AND TIPCONTABIL=:TIPCONTABIL AND CODGRUPOCTBZ=:CODGRUPOCTBZ";

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			sql.setNamedParameter("CODREGFIS", CODREGFIS);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
			sql.setNamedParameter("TIPCONTABIL", TIPCONTABIL);
			sql.setNamedParameter("CODGRUPOCTBZ", CODGRUPOCTBZ);

			rs = sql.executeQuery();

			// Only the first returned row is read; an empty result leaves obj null.
			if(rs.next()){
				BigDecimal codRegFisEncontrado = rs.getBigDecimal("CODREGFIS");
				// A row whose CODREGFIS comes back null is handled like no row at all, the same
				// rule existsByPK applies.
				if(codRegFisEncontrado != null){
					BigDecimal CODEVENTO = rs.getBigDecimal("CODEVENTO");
					BigDecimal CONTACREDITO = rs.getBigDecimal("CONTACREDITO");
					BigDecimal HISTORICOCREDITO = rs.getBigDecimal("HISTORICOCREDITO");
					BigDecimal CONTADEBITO = rs.getBigDecimal("CONTADEBITO");
					BigDecimal HISTORICODEBITO = rs.getBigDecimal("HISTORICODEBITO");
					String FORMULA = rs.getString("FORMULA");
					BigDecimal FORMULAID = rs.getBigDecimal("FORMULAID");
					String MANTERSALDOMP927 = rs.getString("MANTERSALDOMP927");
					// The four key values come from the method's arguments, not from the row,
					// while the other eight come from the row.
					obj = new ContasContabeis(CODREGFIS,SEQUENCIA,TIPCONTABIL,CODEVENTO,CONTACREDITO,HISTORICOCREDITO,CONTADEBITO,HISTORICODEBITO,FORMULA,CODGRUPOCTBZ,FORMULAID,MANTERSALDOMP927);
				}
			} 
		} catch (Exception e) {
			// Rethrown unchanged, so the caller gets the original exception once the finally block
			// has run.
			throw e;
		} finally {
			// The result set is closed before the NativeSql is released; a failure while closing
			// is printed and swallowed, so the release below still happens and the method's own
			// result or exception is not replaced.
			try {
				if(rs != null){
					rs.close();
					rs = null;
				}
			} catch (Exception e2){
				rs = null;
				e2.printStackTrace();
			}

			if(sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return obj;
	}

	/**
	 * Verifica se existe um determinado objeto através da PK informada.
	 *
	 * @return true: caso o objeto exista no banco ou false: caso o objeto não exista.
	 */
	public boolean existsByPK(JdbcWrapper jdbc,BigDecimal CODREGFIS,BigDecimal SEQUENCIA,String TIPCONTABIL,BigDecimal CODGRUPOCTBZ) throws Exception {
		// Runs the same query as findByPK but reads only its arguments and never this object's
		// fields, so any instance can answer for any key.
		NativeSql sql = null;
		ResultSet rs = null;
		String query = "SELECT * FROM TFPCTB WHERE CODREGFIS=:CODREGFIS AND SEQUENCIA=:SEQUENCIA AND TIPCONTABIL=:TIPCONTABIL AND CODGRUPOCTBZ=:CODGRUPOCTBZ";

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			sql.setNamedParameter("CODREGFIS", CODREGFIS);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
			sql.setNamedParameter("TIPCONTABIL", TIPCONTABIL);
			sql.setNamedParameter("CODGRUPOCTBZ", CODGRUPOCTBZ);

			rs = sql.executeQuery();
			if(rs.next()) {
				// Reuses the parameter to hold the row's value; true needs both a row and a
				// non-null CODREGFIS in it, so this answer always agrees with whether findByPK
				// would return an object.
				CODREGFIS = rs.getBigDecimal("CODREGFIS");
				if(CODREGFIS != null){
					// Returning from inside try still runs the finally block, so the result set
					// and NativeSql are released on every path.
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if(rs != null){
					rs.close();
					rs = null;
				}
			} catch (Exception e2){
				rs = null;
				e2.printStackTrace();
			}

			if(sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Obtem uma lista de objetos com base nas as condições do parâmetro where e com a possibilidade de inserção de parâmetros do tipo NamedParameter.<br />
	 * Será adicionado ao comando sql a instrução "SELECT * FROM TABLENAME WHERE " + where.<br />
	 * Exemplo de utilização:<br />
	 * Map<String,Object> params = new HashMap<String,Object>();
	 * params.put("PARAMETRO1","VALOR1");<br />
	 * List<ContasContabeis> list = ContasContabeis.findByCriteria(jdbc, "CAMPO1 = :PARAMETRO1", params);
	 */
	public static List<ContasContabeis> findByCriteria(JdbcWrapper jdbc, String where,Map<String,Object> params) throws Exception {
        // The where text is appended verbatim after WHERE, so its named placeholders must match
        // the map keys; for example, where "SEQUENCIA = :S" with params {S=2} selects every row
        // whose SEQUENCIA is 2.
        NativeSql sql = null;
        ResultSet rs = null;
        String query = "SELECT * FROM TFPCTB WHERE " + where;
        List<ContasContabeis> list = null;

        try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			// The map must not be null; an empty map binds nothing and the where text then runs
			// with no placeholders, which deleteByCriteria rejects instead.
			if(params.size() > 0) {
				for(String param : params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}
			}
			// Created before the query, so a query with no matching rows returns an empty list
			// rather than null.
			list = new ArrayList<ContasContabeis>();
			rs = sql.executeQuery();
			// Each row becomes one object with all twelve columns read from the row itself, kept
			// in the order the database returns them.
			while(rs.next()) {
				BigDecimal CODREGFIS = rs.getBigDecimal("CODREGFIS");
				BigDecimal SEQUENCIA = rs.getBigDecimal("SEQUENCIA");
				String TIPCONTABIL = rs.getString("TIPCONTABIL");
				BigDecimal CODEVENTO = rs.getBigDecimal("CODEVENTO");
				BigDecimal CONTACREDITO = rs.getBigDecimal("CONTACREDITO");
				BigDecimal HISTORICOCREDITO = rs.getBigDecimal("HISTORICOCREDITO");
				BigDecimal CONTADEBITO = rs.getBigDecimal("CONTADEBITO");
				BigDecimal HISTORICODEBITO = rs.getBigDecimal("HISTORICODEBITO");
				String FORMULA = rs.getString("FORMULA");
				BigDecimal CODGRUPOCTBZ = rs.getBigDecimal("CODGRUPOCTBZ");
				BigDecimal FORMULAID = rs.getBigDecimal("FORMULAID");
				String MANTERSALDOMP927 = rs.getString("MANTERSALDOMP927");
				ContasContabeis obj = new ContasContabeis(CODREGFIS, SEQUENCIA, TIPCONTABIL,CODEVENTO,CONTACREDITO,HISTORICOCREDITO,CONTADEBITO,HISTORICODEBITO,FORMULA,CODGRUPOCTBZ,FORMULAID,MANTERSALDOMP927); 
				list.add(obj);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if(rs != null){
					rs.close();
					rs = null;
				}
			} catch (Exception e){
				rs = null;
				e.printStackTrace();
			}

			if(sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return list;
    }

	/**
	 * Salva ou atualiza um objeto no banco de dados TFPCTB.
	 */
	public void saveOrUpdate(JdbcWrapper jdbc) throws Exception {
		try {
			// Runs first so that a null key part fails before any query is sent.
			validatePK();
			ContasContabeis obj = findByPK(jdbc,this.CODREGFIS,this.SEQUENCIA,this.TIPCONTABIL,this.CODGRUPOCTBZ);
			// A null result, meaning no row or a row with a null CODREGFIS, leads to insert; any
			// found object leads to updateByPK, and the found object itself is discarded.
			if(obj == null) {
				this.insert(jdbc);
			} else {
				this.updateByPK(jdbc);
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Obrigação de cada elemento da chave primária estar preenchido.
	 */
	public void validatePK() throws Exception {
		// Only the four key fields are checked; the eight other fields may be null for every
		// write.
		if(this.CODREGFIS == null || this.SEQUENCIA == null || this.TIPCONTABIL == null || this.CODGRUPOCTBZ == null) {
			// String concatenation prints a missing part as null, so the message shows which of
			// the four was absent, for example CODREGFIS: 5 | SEQUENCIA: null. What
			// SKError.registry returns for code PES_E01670 at ERROR level is what gets thrown.
			throw SKError.registry(TSLevel.ERROR, "PES_E01670", new IllegalArgumentException("Erro ao realizar opera\u00e7\u00e3o. Motivo: Elemento da PK n\u00e3o pode ser nulo. [CODREGFIS: " + this.CODREGFIS + " | SEQUENCIA: " + this.SEQUENCIA + " | TIPCONTABIL: " + this.TIPCONTABIL + " | CODGRUPOCTBZ: " + this.CODGRUPOCTBZ + "]"));
		}
	}

	/**
	 * Realiza a inserção de um novo objeto no banco de dados TFPCTB.
	 */
	public void insert(JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		// The column list and placeholders follow the same order and all twelve fields are bound,
		// nulls included; insert does not call validatePK itself, only saveOrUpdate does.
		String query = "INSERT INTO TFPCTB (CODREGFIS,SEQUENCIA,TIPCONTABIL,CODEVENTO,CONTACREDITO,HISTORICOCREDITO,CONTADEBITO,HISTORICODEBITO,FORMULA,CODGRUPOCTBZ,FORMULAID,MANTERSALDOMP927)VALUES (:CODREGFIS,:SEQUENCIA,:TIPCONTABIL,:CODEVENTO,:CONTACREDITO,:HISTORICOCREDITO,:CONTADEBITO,:HISTORICODEBITO,:FORMULA,:CODGRUPOCTBZ,:FORMULAID,:MANTERSALDOMP927)";

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			sql.setNamedParameter("CODREGFIS", CODREGFIS);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
			sql.setNamedParameter("TIPCONTABIL", TIPCONTABIL);
			sql.setNamedParameter("CODEVENTO", CODEVENTO);
			sql.setNamedParameter("CONTACREDITO", CONTACREDITO);
			sql.setNamedParameter("HISTORICOCREDITO", HISTORICOCREDITO);
			sql.setNamedParameter("CONTADEBITO", CONTADEBITO);
			sql.setNamedParameter("HISTORICODEBITO", HISTORICODEBITO);
			sql.setNamedParameter("FORMULA", FORMULA);
			sql.setNamedParameter("CODGRUPOCTBZ", CODGRUPOCTBZ);
			sql.setNamedParameter("FORMULAID", FORMULAID);
			sql.setNamedParameter("MANTERSALDOMP927", MANTERSALDOMP927);

			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if(sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Atualiza todos os dados de um determinado objeto no banco de dados TFPCTB.
	 */
	public void updateByPK(JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		// Each key placeholder appears in both the SET and WHERE clauses but is bound once, so the
		// key columns are set to the values they are matched on and only the eight other columns
		// can change. Changing a key field with a setter makes this target a different row rather
		// than rename the current one.
		String query = "UPDATE TFPCTB SET CODREGFIS=:CODREGFIS, SEQUENCIA=:SEQUENCIA, TIPCONTABIL=:TIPCONTABIL, CODEVENTO=:CODEVENTO, CONTACREDITO=:CONTACREDITO, HISTORICOCREDITO=:HISTORICOCREDITO, CONTADEBITO=:CONTADEBITO, HISTORICODEBITO=:HISTORICODEBITO, FORMULA=:FORMULA, CODGRUPOCTBZ=:CODGRUPOCTBZ, FORMULAID=:FORMULAID, MANTERSALDOMP927=:MANTERSALDOMP927 WHERE CODREGFIS=:CODREGFIS AND SEQUENCIA=:SEQUENCIA AND TIPCONTABIL=:TIPCONTABIL AND CODGRUPOCTBZ=:CODGRUPOCTBZ";

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			sql.setNamedParameter("CODREGFIS", CODREGFIS);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
			sql.setNamedParameter("TIPCONTABIL", TIPCONTABIL);
			sql.setNamedParameter("CODEVENTO", CODEVENTO);
			sql.setNamedParameter("CONTACREDITO", CONTACREDITO);
			sql.setNamedParameter("HISTORICOCREDITO", HISTORICOCREDITO);
			sql.setNamedParameter("CONTADEBITO", CONTADEBITO);
			sql.setNamedParameter("HISTORICODEBITO", HISTORICODEBITO);
			sql.setNamedParameter("FORMULA", FORMULA);
			sql.setNamedParameter("CODGRUPOCTBZ", CODGRUPOCTBZ);
			sql.setNamedParameter("FORMULAID", FORMULAID);
			sql.setNamedParameter("MANTERSALDOMP927", MANTERSALDOMP927);

			// The affected row count is not read, so a key that matches no row returns normally.
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if(sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Exclui um objeto com base na PK no banco de dados TFPCTB.
	 */
	public void deleteByPK(JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		// Matches on the object's current key fields; unlike saveOrUpdate, this method does not
		// run validatePK first.
		String query = "DELETE FROM TFPCTB WHERE CODREGFIS=:CODREGFIS AND SEQUENCIA=:SEQUENCIA AND TIPCONTABIL=:TIPCONTABIL AND CODGRUPOCTBZ=:CODGRUPOCTBZ";

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			sql.setNamedParameter("CODREGFIS", CODREGFIS);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
			sql.setNamedParameter("TIPCONTABIL", TIPCONTABIL);
			sql.setNamedParameter("CODGRUPOCTBZ", CODGRUPOCTBZ);

			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if(sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
    }

	/**
	 * Exclui um objeto com base nas as condições do parâmetro where e com a possibilidade de inserção de parâmetros do tipo NamedParameter.<br />
	 * Será inserido na String do comando sql a String "DELETE FROM TABLENAME WHERE " antes da String where.<br />
	 * Exemplo de utilização:<br />
	 * Map<String,Object> params = new HashMap<String,Object>();
	 * params.put("PARAMETRO1","VALOR1"); <br />
	 * ContasContabeis.deleteByCriteria(jdbc, "CAMPO1 = :PARAMETRO1", params);
	 */
	public static void deleteByCriteria(JdbcWrapper jdbc, String where,Map<String,Object> params) throws Exception {
		NativeSql sql = null;

		// The where text is appended verbatim after WHERE, just as in findByCriteria.
		String query = "DELETE FROM TFPCTB WHERE " + where;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			// An empty map throws PES_E01671 before anything runs, so for example where "1=1" with
			// no parameters deletes nothing and fails instead.
			if(params.size() > 0) {
				for(String param : params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}
			} else {
				// Thrown inside try, so the catch rethrows it and the finally block still releases
				// the NativeSql.
				throw SKError.registry(TSLevel.ERROR, "PES_E01671", new IllegalArgumentException("Condi\u00e7\u00f5es Inv\u00e1lidas!"));
			}
			sql.executeUpdate();

		} catch (Exception e) {
			throw e;
		} finally {
			if(sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Getters return the stored references as they are, with no copy and no default for null.
	 */
	public BigDecimal getCODREGFIS(){
		return CODREGFIS;
	}

	public BigDecimal getSEQUENCIA(){
		return SEQUENCIA;
	}

	public String getTIPCONTABIL(){
		return TIPCONTABIL;
	}

	public BigDecimal getCODEVENTO(){
		return CODEVENTO;
	}

	public BigDecimal getCONTACREDITO(){
		return CONTACREDITO;
	}

	public BigDecimal getHISTORICOCREDITO(){
		return HISTORICOCREDITO;
	}

	public BigDecimal getCONTADEBITO(){
		return CONTADEBITO;
	}

	public BigDecimal getHISTORICODEBITO(){
		return HISTORICODEBITO;
	}

	public String getFORMULA(){
		return FORMULA;
	}

	public BigDecimal getCODGRUPOCTBZ(){
		return CODGRUPOCTBZ;
	}

	public BigDecimal getFORMULAID(){
		return FORMULAID;
	}

	public String getMANTERSALDOMP927(){
		return MANTERSALDOMP927;
	}

	/**
	 * Setters do no validation; setting a key field changes which row later calls to updateByPK,
	 * deleteByPK and saveOrUpdate match.
	 */
	public void setCODREGFIS(BigDecimal CODREGFIS){
		this.CODREGFIS = CODREGFIS;
	}

	public void setSEQUENCIA(BigDecimal SEQUENCIA){
		this.SEQUENCIA = SEQUENCIA;
	}

	public void setTIPCONTABIL(String TIPCONTABIL){
		this.TIPCONTABIL = TIPCONTABIL;
	}

	public void setCODEVENTO(BigDecimal CODEVENTO){
		this.CODEVENTO = CODEVENTO;
	}

	public void setCONTACREDITO(BigDecimal CONTACREDITO){
		this.CONTACREDITO = CONTACREDITO;
	}

	public void setHISTORICOCREDITO(BigDecimal HISTORICOCREDITO){
		this.HISTORICOCREDITO = HISTORICOCREDITO;
	}

	public void setCONTADEBITO(BigDecimal CONTADEBITO){
		this.CONTADEBITO = CONTADEBITO;
	}

	public void setHISTORICODEBITO(BigDecimal HISTORICODEBITO){
		this.HISTORICODEBITO = HISTORICODEBITO;
	}

	public void setFORMULA(String FORMULA){
		this.FORMULA = FORMULA;
	}

	public void setCODGRUPOCTBZ(BigDecimal CODGRUPOCTBZ){
		this.CODGRUPOCTBZ = CODGRUPOCTBZ;
	}

	public void setFORMULAID(BigDecimal FORMULAID){
		this.FORMULAID = FORMULAID;
	}

	public void setMANTERSALDOMP927(String MANTERSALDOMP927){
		this.MANTERSALDOMP927 = MANTERSALDOMP927;
	}
}
