/*
 * Maps rows of table TFPGCB, keyed by CODGRUPOCTBZ and holding a description, to objects, and
 * writes them back. The static finders build objects from query results, while the instance
 * methods insert, update or delete the row for the object's own key. saveOrUpdate ties these
 * together: validatePK, then findByPK, then insert or updateByPK depending on whether the row
 * exists. Each method opens its own NativeSql, rethrows any exception unchanged and releases the
 * statement in a finally block, closing the result set first when there is one.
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

public class GrupoContabilizacao
{
	private BigDecimal CODGRUPOCTBZ;
	private String DESCRGRUPOCTBZ;	

	
	public GrupoContabilizacao()
	{
	}

	public GrupoContabilizacao(BigDecimal CODGRUPOCTBZ,String DESCRGRUPOCTBZ)
	{
		this.CODGRUPOCTBZ=CODGRUPOCTBZ;
		this.DESCRGRUPOCTBZ=DESCRGRUPOCTBZ;
	}

	public GrupoContabilizacao(BigDecimal CODGRUPOCTBZ)
	{
		this.CODGRUPOCTBZ=CODGRUPOCTBZ;
		this.DESCRGRUPOCTBZ=null;
	}

	/**
	 * Returns null when no row matches or the stored key is null. Otherwise the object carries the
	 * key that was passed in, which equals the row's key because the row matched the WHERE clause,
	 * together with the row's description. Only the first row is read.
	 */
	public static GrupoContabilizacao findByPK(JdbcWrapper jdbc,BigDecimal CODGRUPOCTBZ)  throws Exception
	{
		GrupoContabilizacao obj = null;
		NativeSql sql=null;
		ResultSet rs = null;		
		
		// Make a query.
		String query = "SELECT * FROM TFPGCB WHERE CODGRUPOCTBZ=:CODGRUPOCTBZ";
		try {
			sql=new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODGRUPOCTBZ",CODGRUPOCTBZ);
			
			rs = sql.executeQuery();
			if (rs.next()) {
				BigDecimal codGrupo = rs.getBigDecimal("CODGRUPOCTBZ");
				if (codGrupo != null) {
					String DESCRGRUPOCTBZ = rs.getString("DESCRGRUPOCTBZ");
					obj = new GrupoContabilizacao(CODGRUPOCTBZ,DESCRGRUPOCTBZ);					
				}
			}
		} catch (Exception e) 
		{
			throw e;
		}finally
		{
			try 
			{
				if (rs != null) 
				{
					rs.close();
					rs = null;
				}
			} 
			catch (Exception e2) 
			{
				rs = null;
				e2.printStackTrace();
			}
			if (sql != null) 
			{
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return obj;
	}

	/**
	 * Runs the same query as findByPK but returns only whether a row with a non-null key exists.
	 * It tests the argument, not this object's key, so the instance's own state plays no part.
	 */
	public boolean existsByPK(JdbcWrapper jdbc,BigDecimal CODGRUPOCTBZ)  throws Exception
	{
		NativeSql sql=null;
		ResultSet rs = null;		
		
		// Make a query.
		String query = "SELECT * FROM TFPGCB WHERE CODGRUPOCTBZ=:CODGRUPOCTBZ";
		try {
			sql=new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODGRUPOCTBZ",CODGRUPOCTBZ);
			
			rs = sql.executeQuery();
			if (rs.next()) {
				BigDecimal codGrupo = rs.getBigDecimal("CODGRUPOCTBZ");
				if (codGrupo != null) {					
					return true;
				} else 
					return false;
			} else
				return false;
		} catch (Exception e) 
		{
			throw e;
		}finally
		{
			try 
			{
				if (rs != null) 
				{
					rs.close();
					rs = null;
				}
			} 
			catch (Exception e2) 
			{
				rs = null;
				e2.printStackTrace();
			}
			if (sql != null) 
			{
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * The where text is placed after WHERE verbatim, and each map entry is bound as a named
	 * parameter, so the map keys must match the placeholders in that text. Example: where
	 * "DESCRGRUPOCTBZ LIKE :D" with map {D: "A%"}. params must be non-null; an empty map binds
	 * nothing. Returns an empty list, not null, when no rows match.
	 */
	public static List<GrupoContabilizacao> findByCriteria(JdbcWrapper jdbc,String where, Map<String,Object> params)  throws Exception
	{
		NativeSql sql = null;
		ResultSet rs = null;	
		List<GrupoContabilizacao> list=null;
		
		// Make a query.
		String query = "SELECT * FROM TFPGCB WHERE " + where;
		try {
			sql=new NativeSql(jdbc);
			sql.appendSql(query);
			if (params.size()>0)
			{
				for(String param:params.keySet())
				{
					sql.setNamedParameter(param,params.get(param));
				}
			}
			
			list = new ArrayList<GrupoContabilizacao>();
			rs = sql.executeQuery();
			while (rs.next()) {
				BigDecimal codGrupo = rs.getBigDecimal("CODGRUPOCTBZ");
				String DESCRGRUPOCTBZ = rs.getString("DESCRGRUPOCTBZ");
				GrupoContabilizacao obj = new GrupoContabilizacao(codGrupo,DESCRGRUPOCTBZ);
				list.add(obj);
			}
		} catch (Exception e) 
		{
			throw e;
		}finally
		{
			try 
			{
				if (rs != null) 
				{
					rs.close();
					rs = null;
				}
			} 
			catch (Exception e2) 
			{
				rs = null;
				e2.printStackTrace();
			}
			if (sql != null) 
			{
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return list;
	}
	
	/**
	 * The key is checked first, so a null key fails before any query runs. An existing row is
	 * updated; otherwise a new row is inserted.
	 */
	public void saveOrUpdate(JdbcWrapper jdbc) throws Exception {
		GrupoContabilizacao obj = null;
		
		try {
			this.validatePK();
			obj=findByPK(jdbc,CODGRUPOCTBZ);		
			if (obj==null)
				this.insert(jdbc);
			else
				this.updateByPK(jdbc);
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * The exception is registered under PES_E01658 before it is thrown, so callers receive an
	 * IllegalArgumentException carrying that code.
	 */
	public void validatePK() throws Exception {
				if (
			CODGRUPOCTBZ==null
		) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,"PES_E01658", new IllegalArgumentException("Erro ao realizar operação. Motivo: Elemento da PK não pode ser nulo. [CODGRUPOCTBZ: " + CODGRUPOCTBZ + "]"));
		}
	}
	
	public void insert(JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;

		String query = "INSERT INTO TFPGCB (CODGRUPOCTBZ,DESCRGRUPOCTBZ)" +
		"VALUES (:CODGRUPOCTBZ,:DESCRGRUPOCTBZ)";
		try {
			sql=new NativeSql(jdbc);
			sql.appendSql(query);
			
			sql.setNamedParameter("CODGRUPOCTBZ",CODGRUPOCTBZ);
			sql.setNamedParameter("DESCRGRUPOCTBZ",DESCRGRUPOCTBZ);
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		}finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	public void updateByPK(JdbcWrapper jdbc) throws Exception {
		NativeSql sql=null;
		
		// The key is set to its own value, so in effect only the description changes.
		String query = "UPDATE TFPGCB SET CODGRUPOCTBZ=:CODGRUPOCTBZ, DESCRGRUPOCTBZ=:DESCRGRUPOCTBZ WHERE CODGRUPOCTBZ=:CODGRUPOCTBZ";
		try {
			sql=new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODGRUPOCTBZ",CODGRUPOCTBZ);
			sql.setNamedParameter("DESCRGRUPOCTBZ",DESCRGRUPOCTBZ);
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
	 * Deletes by the object's current key field, not by any argument.
	 */
	public void deleteByPK(JdbcWrapper jdbc) throws Exception {
		NativeSql sql=null;
		
		String query = "DELETE FROM TFPGCB WHERE CODGRUPOCTBZ=:CODGRUPOCTBZ";
		try {
			sql=new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODGRUPOCTBZ",CODGRUPOCTBZ);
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
	
	public static void deleteByCriteria(JdbcWrapper jdbc,String where, Map<String,Object> params)  throws Exception
	{
		NativeSql sql=null;
		
		String query = "DELETE FROM TFPGCB WHERE " + where;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			// An empty params map is rejected with error PES_E01659 before executeUpdate runs, so
			// a criteria with no bound values never deletes anything. The statement is still
			// released by the finally block.
			if (params.size() > 0)
			{
				for (String param : params.keySet())
				{
					sql.setNamedParameter(param, params.get(param));
				}
			}
			else
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,"PES_E01659", new IllegalArgumentException("Condições Inválidas!"));

			sql.executeUpdate();				
		} catch (Exception e) 
		{
			throw e;
		} finally
		{
			if (sql != null) 
			{
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	public BigDecimal getCODGRUPOCTBZ() {
		return this.CODGRUPOCTBZ;
	}

	public String getDESCRGRUPOCTBZ() {
		return this.DESCRGRUPOCTBZ;
	}

	public void setCODGRUPOCTBZ(BigDecimal codGrupo) {
		this.CODGRUPOCTBZ = codGrupo;
	}

	public void setDESCRGRUPOCTBZ(String descrGrupo) {
		this.DESCRGRUPOCTBZ = descrGrupo;
	}
}
