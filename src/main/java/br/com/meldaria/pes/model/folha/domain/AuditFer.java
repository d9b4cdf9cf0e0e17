/*
 * Holds one row of the AUDITTFPFER audit table and maps it to and from the database through
 * NativeSql named parameters. The static finders read rows into instances, and the instance
 * methods write the current field values back. saveOrUpdate checks the four-part key and then
 * always inserts. fromFer fills the key from a Ferias and stores its JSON as the before or after
 * image of a change. ID is never written by insert, but update and delete match on it, so those
 * two need an ID read back by a finder or set with setID.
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

public class AuditFer{

	private BigDecimal CODEMP;
	private BigDecimal CODFUNC;
	private Timestamp DTINIAQUI;
	private BigDecimal SEQUENCIA;
	/**
	 * JSON text of a Ferias as fromFer writes it; OLD_DATA holds the before image and NEW_DATA the
	 * after image.
	 */
	private String OLD_DATA;
	private String NEW_DATA;
	private BigDecimal CODUSU;
	private Timestamp DHALTER;
	private String OPERACAO;
	/**
	 * Not part of the key that validatePK checks; only the finders and setID give it a value.
	 */
	private BigDecimal ID;
	 
	public AuditFer() {
	}

	/**
	 * Builds a full record except ID, which stays null until setID is called.
	 */
	public AuditFer(
		 BigDecimal CODEMP
		,BigDecimal CODFUNC
		,Timestamp DTINIAQUI
		,BigDecimal SEQUENCIA
		,String OLD_DATA
		,String NEW_DATA
		,BigDecimal CODUSU
		,Timestamp DHALTER
		,String OPERACAO
	){
		this.CODEMP = CODEMP;
		this.CODFUNC = CODFUNC;
		this.DTINIAQUI = DTINIAQUI;
		this.SEQUENCIA = SEQUENCIA;
		this.OLD_DATA = OLD_DATA;
		this.NEW_DATA = NEW_DATA;
		this.CODUSU = CODUSU;
		this.DHALTER = DHALTER;
		this.OPERACAO = OPERACAO;
		this.ID = null;
	}

	/**
	 * Key-only record with every other field null, for example to be filled later by fromFer.
	 */
	public AuditFer(
		 BigDecimal CODEMP
		,BigDecimal CODFUNC
		,Timestamp DTINIAQUI
		,BigDecimal SEQUENCIA
	){
		this.CODEMP = CODEMP;
		this.CODFUNC = CODFUNC;
		this.DTINIAQUI = DTINIAQUI;
		this.SEQUENCIA = SEQUENCIA;
		this.OLD_DATA = null;
		this.NEW_DATA = null;
		this.CODUSU = null;
		this.DHALTER = null;
		this.OPERACAO = null;
		this.ID = null;
	}

	/**
	 * Retorna uma instância preenchida
	 * utilizando a chave primária como critério de consulta.
	 * @throws Exception 
	 */
	public static AuditFer findByPK(JdbcWrapper jdbc, 
		 BigDecimal CODEMP
		,BigDecimal CODFUNC
		,Timestamp DTINIAQUI
		,BigDecimal SEQUENCIA
	)throws Exception{
		// Stays null when no row matches, so callers must check for null before use.
		AuditFer obj = null;
		NativeSql sql = null;
		ResultSet rs = null;
		String query = "SELECT * FROM AUDITTFPFER WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTINIAQUI=:DTINIAQUI AND SEQUENCIA=:SEQUENCIA";
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP",CODEMP);
			sql.setNamedParameter("CODFUNC",CODFUNC);
			sql.setNamedParameter("DTINIAQUI",DTINIAQUI);
			sql.setNamedParameter("SEQUENCIA",SEQUENCIA);
			rs = sql.executeQuery();
			if(rs.next()) {
				BigDecimal codemp = rs.getBigDecimal("CODEMP");
				// A row whose CODEMP reads as null is treated as not found.
				if(codemp != null) {
					String OLD_DATA = rs.getString("OLD_DATA");
					String NEW_DATA = rs.getString("NEW_DATA");
					BigDecimal CODUSU = rs.getBigDecimal("CODUSU");
					Timestamp DHALTER = rs.getTimestamp("DHALTER");
					String OPERACAO = rs.getString("OPERACAO");
					// The key comes from the method arguments, not from the row's columns; the row
					// only supplies the other columns and ID.
					obj = new AuditFer(
						 CODEMP
						,CODFUNC
						,DTINIAQUI
						,SEQUENCIA
						,OLD_DATA
						,NEW_DATA
						,CODUSU
						,DHALTER
						,OPERACAO
					);
					obj.setID(rs.getBigDecimal("ID"));
				}
			}
		}catch(Exception e) {
			throw e;
		}finally {
			// A failure to close the result set is printed and swallowed, so the NativeSql below
			// is still released and the original outcome stands.
			try {
				if(rs != null) {
					rs.close();
					rs = null;
				}
			}catch(Exception e) {
				rs = null;
				e.printStackTrace();
			}

			if(sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return obj;
	}

	/**
	 * Uses only its arguments and none of this instance's fields; it answers true only when a
	 * matching row exists and its CODEMP is not null.
	 */
	public boolean existsByPK(JdbcWrapper jdbc, 
		 BigDecimal CODEMP
		,BigDecimal CODFUNC
		,Timestamp DTINIAQUI
		,BigDecimal SEQUENCIA
	)throws Exception{
		NativeSql sql = null;
		ResultSet rs = null;
		String query = "SELECT * FROM AUDITTFPFER WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTINIAQUI=:DTINIAQUI AND SEQUENCIA=:SEQUENCIA";
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
	    	sql.setNamedParameter("CODEMP",CODEMP);
			sql.setNamedParameter("CODFUNC",CODFUNC);
			sql.setNamedParameter("DTINIAQUI",DTINIAQUI);
			sql.setNamedParameter("SEQUENCIA",SEQUENCIA);
			rs = sql.executeQuery();
			if(rs.next()) {
				BigDecimal codemp = rs.getBigDecimal("CODEMP");
				if(codemp != null) {
					return true;
				}
			}
			return false;
		}catch(Exception e) {
			throw e;
		}finally {
			try {
				if(rs != null) {
					rs.close();
					rs = null;
				}
			}catch(Exception e) {
				rs = null;
				e.printStackTrace();
			}

			if(sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Retorna uma lista de instâncias
	 * que satisfazem os parâmetros passados.
	 * @throws Exception 
	 */
	public static List<AuditFer> findByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params)throws Exception{
		NativeSql sql = null;
		ResultSet rs = null;
		List<AuditFer> list = null;
		// The where text is appended as written, so any value that varies should go in as a named
		// parameter in params rather than be joined into the string.
		String query = "SELECT * FROM AUDITTFPFER WHERE "+where;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			// params must not be null, since size() is called on it; an empty map runs the where
			// clause with nothing bound.
			if(params.size() > 0) {
				for(String param : params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}
			}
			// Created before the query runs, so a query with no rows returns an empty list rather
			// than null.
			list = new ArrayList<AuditFer>();
			rs = sql.executeQuery();
			while(rs.next()) {
				BigDecimal CODEMP = rs.getBigDecimal("CODEMP");
				BigDecimal CODFUNC = rs.getBigDecimal("CODFUNC");
				Timestamp DTINIAQUI = rs.getTimestamp("DTINIAQUI");
				BigDecimal SEQUENCIA = rs.getBigDecimal("SEQUENCIA");
				String OLD_DATA = rs.getString("OLD_DATA");
				String NEW_DATA = rs.getString("NEW_DATA");
				BigDecimal CODUSU = rs.getBigDecimal("CODUSU");
				Timestamp DHALTER = rs.getTimestamp("DHALTER");
				String OPERACAO = rs.getString("OPERACAO");
				AuditFer obj = new AuditFer(
					 CODEMP
					,CODFUNC
					,DTINIAQUI
					,SEQUENCIA
					,OLD_DATA
					,NEW_DATA
					,CODUSU
					,DHALTER
					,OPERACAO
				);
				obj.setID(rs.getBigDecimal("ID"));
				list.add(obj);
			}
		}catch(Exception e) {
			throw e;
		}finally {
			try {
				if(rs != null) {
					rs.close();
					rs = null;
				}
			}catch(Exception e) {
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
	 * Persiste a instância no banco de dados.
	 */
	public void saveOrUpdate(JdbcWrapper jdbc)throws Exception{
		try {
			validatePK();
			insert(jdbc);
		}catch(Exception e) {
			throw e;
		}
	}

	/**
	 * Valida nulidade da chave primária.
	 * @throws Exception 
	 */
	public void validatePK()throws Exception{
		// Raises registered error PES_E01551, with all four key values in the message, before any
		// SQL is sent.
		if(CODEMP == null || CODFUNC == null || DTINIAQUI == null || SEQUENCIA == null) {
			throw SKError.registry(
				TSLevel.ERROR, 
				"PES_E01551", 
				new IllegalArgumentException(
					"Erro ao realizar operação. Motivo: Elemento da PK não pode ser nulo. ["+
					"CODEMP: "+CODEMP +" | "+
					"CODFUNC: "+CODFUNC +" | "+
					"DTINIAQUI: "+DTINIAQUI +" | "+
					"SEQUENCIA: "+SEQUENCIA +"]"
				)
			);
		}
	}

	/**
	 * Insere o registro no banco de dados.
	 */
	public void insert(JdbcWrapper jdbc)throws Exception{
		NativeSql sql = null;
		// ID is left out of the column list, so its value in the new row is up to the table; this
		// instance's ID field is not changed by the insert.
		String query = "INSERT INTO AUDITTFPFER (CODEMP,CODFUNC,DTINIAQUI,SEQUENCIA,OLD_DATA,NEW_DATA,CODUSU,DHALTER,OPERACAO)"+
			"VALUES (:CODEMP,:CODFUNC,:DTINIAQUI,:SEQUENCIA,:OLD_DATA,:NEW_DATA,:CODUSU,:DHALTER,:OPERACAO)";
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP",CODEMP);
			sql.setNamedParameter("CODFUNC",CODFUNC);
			sql.setNamedParameter("DTINIAQUI",DTINIAQUI);
			sql.setNamedParameter("SEQUENCIA",SEQUENCIA);
			sql.setNamedParameter("OLD_DATA",OLD_DATA);
			sql.setNamedParameter("NEW_DATA",NEW_DATA);
			sql.setNamedParameter("CODUSU",CODUSU);
			sql.setNamedParameter("DHALTER",DHALTER);
			sql.setNamedParameter("OPERACAO",OPERACAO);
			sql.executeUpdate();
		}catch(Exception e) {
			throw e;
		}finally {
			if(sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Atualiza o registro no banco de dados utilizando
	 * a chave primária como condição para modificação.
	 */
	public void updateByPK(JdbcWrapper jdbc)throws Exception{
		NativeSql sql = null;
		// The key columns and ID are set to the same values they are matched on, so in effect only
		// OLD_DATA, NEW_DATA, CODUSU, DHALTER and OPERACAO change.
		String query = "UPDATE AUDITTFPFER SET CODEMP=:CODEMP, CODFUNC=:CODFUNC, DTINIAQUI=:DTINIAQUI, SEQUENCIA=:SEQUENCIA, OLD_DATA=:OLD_DATA, NEW_DATA=:NEW_DATA, CODUSU=:CODUSU, DHALTER=:DHALTER, OPERACAO=:OPERACAO, ID=:ID WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTINIAQUI=:DTINIAQUI AND SEQUENCIA=:SEQUENCIA AND ID=:ID";
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP",CODEMP);
			sql.setNamedParameter("CODFUNC",CODFUNC);
			sql.setNamedParameter("DTINIAQUI",DTINIAQUI);
			sql.setNamedParameter("SEQUENCIA",SEQUENCIA);
			sql.setNamedParameter("OLD_DATA",OLD_DATA);
			sql.setNamedParameter("NEW_DATA",NEW_DATA);
			sql.setNamedParameter("CODUSU",CODUSU);
			sql.setNamedParameter("DHALTER",DHALTER);
			sql.setNamedParameter("OPERACAO",OPERACAO);
			sql.setNamedParameter("ID",ID);
			sql.executeUpdate();
		}catch(Exception e) {
			throw e;
		}finally {
			if(sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Remove a instância do banco de dados utilizando
	 * a chave primária como condição de remoção.
	 */
	public void deleteByPK(JdbcWrapper jdbc)throws Exception{
		NativeSql sql = null;
		// Matches on ID as well as the four key columns, so a record built by a constructor needs
		// setID before this call.
		String query = "DELETE FROM AUDITTFPFER WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTINIAQUI=:DTINIAQUI AND SEQUENCIA=:SEQUENCIA AND ID=:ID";
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP",CODEMP);
			sql.setNamedParameter("CODFUNC",CODFUNC);
			sql.setNamedParameter("DTINIAQUI",DTINIAQUI);
			sql.setNamedParameter("SEQUENCIA",SEQUENCIA);
			sql.setNamedParameter("ID",ID);
			sql.executeUpdate();
		}catch(Exception e) {
			throw e;
		}finally {
			if(sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Remove a(s) instância do banco de dados utilizando
	 * os parâmetros passados.
	 */
	public static void deleteByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params)throws Exception{
		NativeSql sql = null;
		String query = "DELETE FROM AUDITTFPFER WHERE "+where;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			// An empty map throws PES_E01552 before anything runs, so a where clause with no named
			// parameters cannot be used here.
			if(params.size() > 0) {
				for(String param : params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}
			}else {
				throw SKError.registry(
						TSLevel.ERROR, 
						"PES_E01552", 
						new IllegalArgumentException("Condições Inválidas!") 
				);
			}
			sql.executeUpdate();
		}catch(Exception e) {
			throw e;
		}finally {
			if(sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Defaults to the before image, so it fills OLD_DATA.
	 */
	public void fromFer(Ferias ferias)
	{
		fromFer(ferias, "old");
	}

	/**
	 * Copies only the four key fields and one of the JSON images; the other fields keep their
	 * values. Calling it first with "old" and then with "new" fills both images on the same
	 * record.
	 */
	public void fromFer(Ferias ferias, String oldNew)
	{
		this.CODEMP = ferias.getCODEMP();
		this.CODFUNC = ferias.getCODFUNC();
		this.DTINIAQUI = ferias.getDTINIAQUI();
		this.SEQUENCIA = ferias.getSEQUENCIA();
		// Only the exact, case-sensitive string "new" selects NEW_DATA; any other value, null
		// included, writes OLD_DATA.
		if("new".equals(oldNew)) {
			this.NEW_DATA = ferias.toJson().toString();
		}else {
			this.OLD_DATA = ferias.toJson().toString();
		}
	}

	public BigDecimal getCODEMP(){
		return CODEMP;
	}

	public BigDecimal getCODFUNC(){
		return CODFUNC;
	}

	public Timestamp getDTINIAQUI(){
		return DTINIAQUI;
	}

	public BigDecimal getSEQUENCIA(){
		return SEQUENCIA;
	}

	public String getOLD_DATA(){
		return OLD_DATA;
	}

	public String getNEW_DATA(){
		return NEW_DATA;
	}

	public BigDecimal getCODUSU(){
		return CODUSU;
	}

	public Timestamp getDHALTER(){
		return DHALTER;
	}

	public String getOPERACAO(){
		return OPERACAO;
	}

	public BigDecimal getID(){
		return ID;
	}

	public void setCODEMP(BigDecimal codemp){
		this.CODEMP = codemp;
	}

	public void setCODFUNC(BigDecimal codfunc){
		this.CODFUNC = codfunc;
	}

	public void setDTINIAQUI(Timestamp dtiniaqui){
		this.DTINIAQUI = dtiniaqui;
	}

	public void setSEQUENCIA(BigDecimal sequencia){
		this.SEQUENCIA = sequencia;
	}

	public void setOLD_DATA(String oldData){
		this.OLD_DATA = oldData;
	}

	public void setNEW_DATA(String newData){
		this.NEW_DATA = newData;
	}

	public void setCODUSU(BigDecimal codusu){
		this.CODUSU = codusu;
	}

	public void setDHALTER(Timestamp dhalter){
		this.DHALTER = dhalter;
	}

	public void setOPERACAO(String operacao){
		this.OPERACAO = operacao;
	}

	public void setID(BigDecimal id){
		this.ID = id;
	}

}
