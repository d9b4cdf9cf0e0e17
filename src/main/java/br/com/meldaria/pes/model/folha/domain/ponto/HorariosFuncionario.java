/*
 * Maps rows of table TFPFHO to objects and back, with CODEMP, CODFUNC and DHALTER together as the
 * row key. Static finders run a SELECT and build instances from the result set. Instance methods
 * write the object's own fields back with INSERT, UPDATE or DELETE. saveOrUpdate ties them
 * together: it runs validatePK, then findByPK, and uses the result to choose insert or updateByPK.
 * Each method opens its own NativeSql on the JdbcWrapper passed in and releases it in a finally
 * block, so no database state is kept between calls.
 */
package br.com.meldaria.pes.model.folha.domain.ponto;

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

public class HorariosFuncionario {
	
	/**
	 * Package-private fields, each holding one column of a row; the first three form the key that
	 * every by-PK method binds in its WHERE clause.
	 */
	BigDecimal CODEMP; 
	BigDecimal CODFUNC; 
	Timestamp DHALTER; 
	BigDecimal CODCARGAHOR; 
	String TIPCONTROLE; 
	BigDecimal CODUSU; 
	BigDecimal NUESCALA; 
	BigDecimal NUMTURMA; 
	Timestamp DTFOLGA; 
	Timestamp DTINIESCALA; 
	BigDecimal DIASEM;
	
	
	
	public HorariosFuncionario() {
		super();
	}
	/**
	 * Full constructor; findByPK and findByCriteria use it to turn a result row into an object.
	 */
	public HorariosFuncionario(BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp DHALTER, BigDecimal CODCARGAHOR,
			String TIPCONTROLE, BigDecimal CODUSU, BigDecimal NUESCALA, BigDecimal NUMTURMA, Timestamp DTFOLGA,
			Timestamp DTINIESCALA, BigDecimal DIASEM) {
		super();
		this.CODEMP = CODEMP;
		this.CODFUNC = CODFUNC;
		this.DHALTER = DHALTER;
		this.CODCARGAHOR = CODCARGAHOR;
		this.TIPCONTROLE = TIPCONTROLE;
		this.CODUSU = CODUSU;
		this.NUESCALA = NUESCALA;
		this.NUMTURMA = NUMTURMA;
		this.DTFOLGA = DTFOLGA;
		this.DTINIESCALA = DTINIESCALA;
		this.DIASEM = DIASEM;
	}
	/**
	 * Key-only constructor: TIPCONTROLE starts as "C" and every other column as null, so an insert
	 * straight after this writes those nulls.
	 */
	public HorariosFuncionario( BigDecimal CODEMP,BigDecimal CODFUNC, Timestamp DHALTER) {
		this.CODEMP = CODEMP;
		this.CODFUNC = CODFUNC;
		this.DHALTER = DHALTER;
		this.CODCARGAHOR = null;
		this.TIPCONTROLE = "C";
		this.CODUSU = null;
		this.NUESCALA = null;
		this.NUMTURMA = null;
		this.DTFOLGA = null;
		this.DTINIESCALA = null;
		this.DIASEM = null;
		
	}

	/**
	 * Returns null when no row matches; otherwise it returns an object filled from the first row
	 * only.
	 */
	public static HorariosFuncionario findByPK(JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp DHALTER) throws Exception{

		HorariosFuncionario obj = null;
		final String query = "SELECT * FROM TFPFHO WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DHALTER=:DHALTER";
		NativeSql sql = null;
		ResultSet rs = null;

		try{
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter( "CODEMP", CODEMP );		
			sql.setNamedParameter( "CODFUNC", CODFUNC );		
			sql.setNamedParameter( "DHALTER", DHALTER );		
			rs = sql.executeQuery();

			// The loop body runs at most once because of the break below, so it acts as an "if a
			// row exists" check.
			while(rs.next()){ 
				BigDecimal codEmp = rs.getBigDecimal("CODEMP");
				// If the row's CODEMP comes back null, obj stays null and the caller sees the same
				// result as for a missing row.
				if(codEmp != null){
					BigDecimal CODCARGAHOR = rs.getBigDecimal("CODCARGAHOR");
					String TIPCONTROLE = rs.getString("TIPCONTROLE");
					BigDecimal CODUSU = rs.getBigDecimal("CODUSU");
					BigDecimal NUESCALA = rs.getBigDecimal("NUESCALA");
					BigDecimal NUMTURMA = rs.getBigDecimal("NUMTURMA");
					Timestamp DTFOLGA = rs.getTimestamp("DTFOLGA");
					Timestamp DTINIESCALA = rs.getTimestamp("DTINIESCALA");
					BigDecimal DIASEM = rs.getBigDecimal("DIASEM");

					// The key fields come from the method arguments, not from the row; only the
					// other eight columns are read from the result set.
					obj = new HorariosFuncionario(CODEMP, CODFUNC, DHALTER, CODCARGAHOR, TIPCONTROLE, CODUSU, NUESCALA, NUMTURMA, DTFOLGA, DTINIESCALA, DIASEM);
				}

				break;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// A failure while closing the result set is printed and swallowed, so it cannot
			// replace the returned value or an exception already being thrown.
			try{
				if(rs != null) {
					rs.close();
					rs = null;
				}
			}catch(Exception e){
				rs = null;
				e.printStackTrace();
			}
			// The statement is released after the result set is closed, in that order, whether or
			// not the query failed.
			if(sql != null){ 
				NativeSql.releaseResources(sql); 
				sql = null; 
			}
		}

		return obj;
	}

	/**
	 * Reads only the CODEMP column; it returns true for the first row whose CODEMP is non-null,
	 * and the finally block still runs after that return.
	 */
	public static boolean existsPK(JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp DHALTER) throws Exception{

		final String query = "SELECT CODEMP FROM TFPFHO WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DHALTER=:DHALTER";
		NativeSql sql = null;
		ResultSet rs = null;

		try{
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter( "CODEMP", CODEMP );		
			sql.setNamedParameter( "CODFUNC", CODFUNC );		
			sql.setNamedParameter( "DHALTER", DHALTER );		
			rs = sql.executeQuery();

			if(rs.next())
			{ 
				BigDecimal codEmp = rs.getBigDecimal("CODEMP");
				return (codEmp != null);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try{
				if(rs != null) {
					rs.close();
					rs = null;
				}
			}catch(Exception e){
				rs = null;
				e.printStackTrace();
			}
			if(sql != null){ 
				NativeSql.releaseResources(sql); 
				sql = null; 
			}
		}

		// Reached when the query returns no row.
		return false;
	}

	/**
	 * The where text is placed after "WHERE" exactly as given, and its named placeholders must
	 * match the keys of params. params must not be null, because size() is called on it. A normal
	 * return always gives a list, which is empty when nothing matches.
	 */
	public static List<HorariosFuncionario> findByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception{

		final String query = "SELECT * FROM TFPFHO WHERE " + where;
		NativeSql sql = null;
		ResultSet rs = null;
		List<HorariosFuncionario> list = null;
		HorariosFuncionario obj = null;

		try{
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			// With an empty map nothing is bound, so a where clause that has no placeholders runs
			// as written.
			if(params.size() > 0){
				for(String param : params.keySet()){
					sql.setNamedParameter(param, params.get(param));
				}
			}

			rs = sql.executeQuery();
			list = new ArrayList<HorariosFuncionario>();

			// Unlike findByPK, this reads all columns from each row, including the three key
			// columns, so every returned object reflects the database row.
			while(rs.next()){ 
				BigDecimal CODEMP = rs.getBigDecimal("CODEMP");
				BigDecimal CODFUNC = rs.getBigDecimal("CODFUNC");
				Timestamp DHALTER = rs.getTimestamp("DHALTER");
				BigDecimal CODCARGAHOR = rs.getBigDecimal("CODCARGAHOR");
				String TIPCONTROLE = rs.getString("TIPCONTROLE");
				BigDecimal CODUSU = rs.getBigDecimal("CODUSU");
				BigDecimal NUESCALA = rs.getBigDecimal("NUESCALA");
				BigDecimal NUMTURMA = rs.getBigDecimal("NUMTURMA");
				Timestamp DTFOLGA = rs.getTimestamp("DTFOLGA");
				Timestamp DTINIESCALA = rs.getTimestamp("DTINIESCALA");
				BigDecimal DIASEM = rs.getBigDecimal("DIASEM");
				
				obj = new HorariosFuncionario(CODEMP, CODFUNC, DHALTER, CODCARGAHOR, TIPCONTROLE, CODUSU, NUESCALA, NUMTURMA, DTFOLGA, DTINIESCALA, DIASEM);
				list.add(obj);
			}

		} catch (Exception e) {
			throw e;
		} finally {
			try{
				if(rs != null) {
					rs.close();
					rs = null;
				}
			}catch(Exception e){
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
	 * The key is checked before any query, so a null key part fails without touching the database.
	 * The existence check and the write are two separate statements run on the same JdbcWrapper.
	 */
	public void saveOrUpdate(JdbcWrapper jdbc) throws Exception{
		try{
			validatePK();
			HorariosFuncionario obj = findByPK(jdbc, this.CODEMP, this.CODFUNC, this.DHALTER);

			if(obj == null){
				insert(jdbc);
			}else{
				updateByPK(jdbc);
			}
		}catch(Exception e){
			throw e;
		}
	}

	/**
	 * Throws when any of the three key fields is null. The message lists all three values, for
	 * example "CODEMP: 1 | CODFUNC: null | DHALTER: ...". The exception is passed to
	 * SKError.registry with code PES_E01412, and the result is cast back to
	 * IllegalArgumentException and thrown.
	 */
	public void validatePK() throws Exception {
		if(this.CODEMP == null || this.CODFUNC == null || this.DHALTER == null){
			IllegalArgumentException nested = new IllegalArgumentException("Erro ao realizar operação. Motivo: Elemento da PK não pode ser nulo. [" +  "CODEMP" + ": " + this.CODEMP + " | " + "CODFUNC" + ": " + this.CODFUNC + " | " + "DHALTER" + ": " + this.DHALTER + "]");
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01412", nested);
		}
	}

	/**
	 * Writes all eleven fields, nulls included. It does not call validatePK itself; saveOrUpdate
	 * does that before reaching here.
	 */
	public void insert(JdbcWrapper jdbc) throws Exception{
		final String query = "INSERT INTO TFPFHO(CODEMP, CODFUNC, DHALTER, CODCARGAHOR, TIPCONTROLE, CODUSU, NUESCALA, NUMTURMA, DTFOLGA, DTINIESCALA, DIASEM) VALUES(:CODEMP, :CODFUNC, :DHALTER, :CODCARGAHOR, :TIPCONTROLE, :CODUSU, :NUESCALA, :NUMTURMA, :DTFOLGA, :DTINIESCALA, :DIASEM)";
		NativeSql sql = null;

		try{
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter( "CODEMP", this.CODEMP );
			sql.setNamedParameter( "CODFUNC", this.CODFUNC );
			sql.setNamedParameter( "DHALTER", this.DHALTER );
			sql.setNamedParameter( "CODCARGAHOR", this.CODCARGAHOR );
			sql.setNamedParameter( "TIPCONTROLE", this.TIPCONTROLE );
			sql.setNamedParameter( "CODUSU", this.CODUSU );
			sql.setNamedParameter( "NUESCALA", this.NUESCALA );
			sql.setNamedParameter( "NUMTURMA", this.NUMTURMA );
			sql.setNamedParameter( "DTFOLGA", this.DTFOLGA );
			sql.setNamedParameter( "DTINIESCALA", this.DTINIESCALA );
			sql.setNamedParameter( "DIASEM", this.DIASEM );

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
	 * The key columns are set to the same values they are matched on, so the row keeps its key.
	 * All eight other columns are overwritten with the current fields, and null fields write
	 * nulls.
	 */
	public void updateByPK(JdbcWrapper jdbc) throws Exception{
		final String query = "UPDATE TFPFHO SET CODEMP=:CODEMP, CODFUNC=:CODFUNC, DHALTER=:DHALTER, CODCARGAHOR=:CODCARGAHOR,TIPCONTROLE=:TIPCONTROLE, CODUSU=:CODUSU, NUESCALA=:NUESCALA, NUMTURMA=:NUMTURMA,DTFOLGA=:DTFOLGA, DTINIESCALA=:DTINIESCALA, DIASEM=:DIASEM WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DHALTER=:DHALTER";
		NativeSql sql = null;

		try{
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter( "CODEMP", this.CODEMP );
			sql.setNamedParameter( "CODFUNC", this.CODFUNC );
			sql.setNamedParameter( "DHALTER", this.DHALTER );
			sql.setNamedParameter( "CODCARGAHOR", this.CODCARGAHOR );
			sql.setNamedParameter( "TIPCONTROLE", this.TIPCONTROLE );
			sql.setNamedParameter( "CODUSU", this.CODUSU );
			sql.setNamedParameter( "NUESCALA", this.NUESCALA );
			sql.setNamedParameter( "NUMTURMA", this.NUMTURMA );
			sql.setNamedParameter( "DTFOLGA", this.DTFOLGA );
			sql.setNamedParameter( "DTINIESCALA", this.DTINIESCALA );
			sql.setNamedParameter( "DIASEM", this.DIASEM );
			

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
	 * Deletes using the current key fields without calling validatePK first.
	 */
	public void deleteByPK(JdbcWrapper jdbc) throws Exception{
		final String query = "DELETE FROM TFPFHO WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DHALTER=:DHALTER";
		NativeSql sql = null;

		try{
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter( "CODEMP", this.CODEMP );
			sql.setNamedParameter( "CODFUNC", this.CODFUNC );
			sql.setNamedParameter( "DHALTER", this.DHALTER );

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
	 * Refuses to run when params is empty, so a delete with no bound conditions never executes. As
	 * in findByCriteria, params must not be null and where is placed as is.
	 */
	public static void deleteByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception{

		final String query = "DELETE FROM TFPFHO WHERE " + where;
		NativeSql sql = null;

		try{
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			if(params.size() > 0){
				for(String param : params.keySet()){
					sql.setNamedParameter(param, params.get(param));
				}
			}else{
				// This exception is thrown inside the try block, so the catch rethrows it and the
				// finally block still releases the statement.
				IllegalArgumentException nested = new IllegalArgumentException("Condições inválidas!");
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01413", nested);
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
	 * Plain accessors with no checks. Changing CODEMP, CODFUNC or DHALTER through a setter changes
	 * which row updateByPK, deleteByPK and saveOrUpdate act on.
	 */
	public BigDecimal getCODEMP() {
		return CODEMP;
	}
	public void setCODEMP(BigDecimal cODEMP) {
		CODEMP = cODEMP;
	}
	public BigDecimal getCODFUNC() {
		return CODFUNC;
	}
	public void setCODFUNC(BigDecimal cODFUNC) {
		CODFUNC = cODFUNC;
	}
	/**
	 * DHALTER is matched by equality in every key query, so an instance only finds its row if this
	 * Timestamp is equal to the stored value.
	 */
	public Timestamp getDHALTER() {
		return DHALTER;
	}
	public void setDHALTER(Timestamp dHALTER) {
		DHALTER = dHALTER;
	}
	public BigDecimal getCODCARGAHOR() {
		return CODCARGAHOR;
	}
	public void setCODCARGAHOR(BigDecimal cODCARGAHOR) {
		CODCARGAHOR = cODCARGAHOR;
	}
	public String getTIPCONTROLE() {
		return TIPCONTROLE;
	}
	public void setTIPCONTROLE(String tIPCONTROLE) {
		TIPCONTROLE = tIPCONTROLE;
	}
	public BigDecimal getCODUSU() {
		return CODUSU;
	}
	public void setCODUSU(BigDecimal cODUSU) {
		CODUSU = cODUSU;
	}
	public BigDecimal getNUESCALA() {
		return NUESCALA;
	}
	public void setNUESCALA(BigDecimal nUESCALA) {
		NUESCALA = nUESCALA;
	}
	public BigDecimal getNUMTURMA() {
		return NUMTURMA;
	}
	public void setNUMTURMA(BigDecimal nUMTURMA) {
		NUMTURMA = nUMTURMA;
	}
	public Timestamp getDTFOLGA() {
		return DTFOLGA;
	}
	public void setDTFOLGA(Timestamp dTFOLGA) {
		DTFOLGA = dTFOLGA;
	}
	public Timestamp getDTINIESCALA() {
		return DTINIESCALA;
	}
	public void setDTINIESCALA(Timestamp dTINIESCALA) {
		DTINIESCALA = dTINIESCALA;
	}
	public BigDecimal getDIASEM() {
		return DIASEM;
	}
	public void setDIASEM(BigDecimal dIASEM) {
		DIASEM = dIASEM;
	}
	
	

}
