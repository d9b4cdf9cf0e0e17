/*
 * Maps rows of table TFPINTVAGAS to Vagas objects and writes them back through NativeSql, using a
 * JdbcWrapper that the caller passes in on each call and that is never stored. The static finders
 * read result-set columns by name and build objects with the full constructor. The instance
 * methods insert, update or delete the row keyed by the object's CODVAGA, binding field values as
 * named parameters. saveOrUpdate first checks that CODVAGA is set, then looks the row up to choose
 * between insert and update. Each database method opens its own NativeSql, rethrows failures
 * unchanged and releases the statement in finally.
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

/**
 * Mutable holder with one field per table column; its only state is these fields, and each
 * database call works from their current values.
 */
public class Vagas {
	
	/**
	 * Each field mirrors the column of the same name; the query strings, the rs.getX column names
	 * and the setNamedParameter keys repeat these names, so renaming a column means editing every
	 * method.
	 */
	private String INFOADICIONAIS;
	private BigDecimal NUMVAGAS;
	private BigDecimal CODDEPARTAMENTO;
	private String DEPARTAMENTO;
	private String STATUS;
	private String TIPOPUBLICACAO;
	private Timestamp DTCRIACAO;
	private Timestamp DTULTATUALIZACAO;
	private BigDecimal CODPARCEIRO;
	private BigDecimal CODINTVAGAS;
	/**
	 * Row key: findByPK and existsByPK take it as an argument, while updateByPK and deleteByPK
	 * read this field; validatePK rejects null.
	 */
	private BigDecimal CODVAGA;
	private String NOME;
	private String DESCRICAO;
	private String CIDADEVAGA;
	private String UFVAGA;
	private String RESPONSABILIDADES;
	private String PREREQUISITOS;

	
	/**
	 * Leaves every field null; callers fill it through the setters before insert or update.
	 */
	public Vagas() {

		
	}

	
	/**
	 * Argument order must match the calls in findByPK and findByCriteria; most parameters share
	 * the types String or BigDecimal, so swapping two of them still compiles and silently stores
	 * values in the wrong columns.
	 */
	public Vagas(String INFOADICIONAIS, BigDecimal NUMVAGAS, BigDecimal CODDEPARTAMENTO, String DEPARTAMENTO,
			String STATUS, String TIPOPUBLICACAO, Timestamp DTCRIACAO, Timestamp DTULTATUALIZACAO,
			BigDecimal CODPARCEIRO, BigDecimal CODINTVAGAS, BigDecimal CODVAGA, String NOME, String DESCRICAO,
			String CIDADEVAGA, String UFVAGA, String RESPONSABILIDADES, String PREREQUISITOS) {
		super();
		this.INFOADICIONAIS = INFOADICIONAIS;
		this.NUMVAGAS = NUMVAGAS;
		this.CODDEPARTAMENTO = CODDEPARTAMENTO;
		this.DEPARTAMENTO = DEPARTAMENTO;
		this.STATUS = STATUS;
		this.TIPOPUBLICACAO = TIPOPUBLICACAO;
		this.DTCRIACAO = DTCRIACAO;
		this.DTULTATUALIZACAO = DTULTATUALIZACAO;
		this.CODPARCEIRO = CODPARCEIRO;
		this.CODINTVAGAS = CODINTVAGAS;
		this.CODVAGA = CODVAGA;
		this.NOME = NOME;
		this.DESCRICAO = DESCRICAO;
		this.CIDADEVAGA = CIDADEVAGA;
		this.UFVAGA = UFVAGA;
		this.RESPONSABILIDADES = RESPONSABILIDADES;
		this.PREREQUISITOS = PREREQUISITOS;
	}

	
	
	/**
	 * Sets only the key. Calling updateByPK or saveOrUpdate on such an object writes null into
	 * every other column, because those methods bind all seventeen fields.
	 */
	public Vagas(BigDecimal CODVAGA) {

		this.INFOADICIONAIS = null;
		this.NUMVAGAS = null;
		this.CODDEPARTAMENTO = null;
		this.DEPARTAMENTO = null;
		this.STATUS = null;
		this.TIPOPUBLICACAO = null;
		this.DTCRIACAO = null;
		this.DTULTATUALIZACAO = null;
		this.CODPARCEIRO = null;
		this.CODINTVAGAS = null;
		this.CODVAGA = CODVAGA;
		this.NOME = null;
		this.DESCRICAO = null;
		this.CIDADEVAGA = null;
		this.UFVAGA = null;
		this.RESPONSABILIDADES = null;
		this.PREREQUISITOS = null;
	}

	/**
	 * Returns null when no row matches or the matched row's CODVAGA is null; only the first row is
	 * read.
	 */
	public static Vagas findByPK(JdbcWrapper jdbc, BigDecimal CODVAGA)  throws Exception {

		Vagas obj = null;
		NativeSql sql = null;
		ResultSet rs = null;
		String query = "SELECT * FROM TFPINTVAGAS WHERE CODVAGA=:CODVAGA";

		try {

			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			// Binding by name keeps the key value out of the SQL text.
			sql.setNamedParameter("CODVAGA", CODVAGA);
			
			rs = sql.executeQuery();
			
			if (rs.next()) {
				BigDecimal codVaga = rs.getBigDecimal("CODVAGA");
				if (codVaga != null) {

				    String INFOADICIONAIS = rs.getString("INFOADICIONAIS");
				    BigDecimal NUMVAGAS = rs.getBigDecimal("NUMVAGAS");
				    BigDecimal CODDEPARTAMENTO = rs.getBigDecimal("CODDEPARTAMENTO");
				    String DEPARTAMENTO = rs.getString("DEPARTAMENTO");
				    String STATUS = rs.getString("STATUS");
				    String TIPOPUBLICACAO = rs.getString("TIPOPUBLICACAO");
				    Timestamp DTCRIACAO = rs.getTimestamp("DTCRIACAO");
				    Timestamp DTULTATUALIZACAO = rs.getTimestamp("DTULTATUALIZACAO");
				    BigDecimal CODPARCEIRO = rs.getBigDecimal("CODPARCEIRO");
				    BigDecimal CODINTVAGAS = rs.getBigDecimal("CODINTVAGAS");
				    String NOME = rs.getString("NOME");
				    String DESCRICAO = rs.getString("DESCRICAO");
				    String CIDADEVAGA = rs.getString("CIDADEVAGA");
				    String UFVAGA = rs.getString("UFVAGA");
				    String RESPONSABILIDADES = rs.getString("RESPONSABILIDADES");
				    String PREREQUISITOS = rs.getString("PREREQUISITOS");

					// Passes the method argument CODVAGA rather than the column value codVaga; the
					// row was selected by comparing against that argument.
					obj = new Vagas(INFOADICIONAIS,
									NUMVAGAS,
									CODDEPARTAMENTO,
									DEPARTAMENTO,
									STATUS,
									TIPOPUBLICACAO,
									DTCRIACAO,
									DTULTATUALIZACAO,
									CODPARCEIRO,
									CODINTVAGAS,
									CODVAGA,
									NOME,
									DESCRICAO,
									CIDADEVAGA,
									UFVAGA,
									RESPONSABILIDADES,
									PREREQUISITOS);
				}
			}
		} catch (Exception e) {
			// Rethrows unchanged; the finally block still closes the result set and releases the
			// statement.
			throw(e);
		} finally {

			 // Closes the result set before releasing the statement. A failing close is only
			 // printed, so releaseResources still runs and the original result or exception is not
			 // replaced.
			 try {
		            if (rs != null) {
		                rs.close();
		                rs = null;
		            }
		        } catch (Exception err) {
		            rs = null;
		            err.printStackTrace();
		        }
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return obj;
	}

	
	/**
	 * Checks its parameter, not this object's CODVAGA field. It returns true only for a matching
	 * row with a non-null key; the returns inside try still run the finally cleanup.
	 */
	public boolean existsByPK(JdbcWrapper jdbc, BigDecimal CODVAGA)  throws Exception {

		NativeSql sql = null;
		ResultSet rs = null;
		String query = "SELECT * FROM TFPINTVAGAS WHERE CODVAGA=:CODVAGA";

		try {

			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODVAGA", CODVAGA);
			
			rs = sql.executeQuery();
		
			if (rs.next()) {
				BigDecimal codVaga = rs.getBigDecimal("CODVAGA");
				if(codVaga == null) {
					return false;
				}
				return true;
				
			}
		} catch (Exception e) {
			throw(e);
		} finally {
			 try {
		            if (rs != null) {
		                rs.close();
		                rs = null;
		            }
		        } catch (Exception err) {
		            rs = null;
		            err.printStackTrace();
		        }
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		// Reached when the query returns no row.
		return false;
	}
	
	/**
	 * The where text is concatenated into the SQL as given, so values should go in as :name
	 * placeholders with matching params entries, e.g. where "STATUS = :STATUS" with params
	 * {STATUS: "A"}. An empty map is allowed here and runs the condition with no bindings; a null
	 * map throws NullPointerException at size().
	 */
	public static List<Vagas> findByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params)  throws Exception {

		NativeSql sql = null;
		ResultSet rs = null;
		List<Vagas> list = null;
		String query = "SELECT * FROM TFPINTVAGAS WHERE " + where;

		try {

			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			if (params.size() > 0) {
				for (String param : params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}
			}
			// Created before the query runs, so a query with no rows returns an empty list, never
			// null.
			list = new ArrayList<Vagas>();
			rs = sql.executeQuery();
			// Builds one object per row with no key check, unlike findByPK, so rows with a null
			// CODVAGA are included.
			while (rs.next()) {
            
				String INFOADICIONAIS = rs.getString("INFOADICIONAIS");
			    BigDecimal NUMVAGAS = rs.getBigDecimal("NUMVAGAS");
			    BigDecimal CODDEPARTAMENTO = rs.getBigDecimal("CODDEPARTAMENTO");
			    String DEPARTAMENTO = rs.getString("DEPARTAMENTO");
			    String STATUS = rs.getString("STATUS");
			    String TIPOPUBLICACAO = rs.getString("TIPOPUBLICACAO");
			    Timestamp DTCRIACAO = rs.getTimestamp("DTCRIACAO");
			    Timestamp DTULTATUALIZACAO = rs.getTimestamp("DTULTATUALIZACAO");
			    BigDecimal CODPARCEIRO = rs.getBigDecimal("CODPARCEIRO");
			    BigDecimal CODINTVAGAS = rs.getBigDecimal("CODINTVAGAS");
			    BigDecimal CODVAGA = rs.getBigDecimal("CODVAGA");
			    String NOME = rs.getString("NOME");
			    String DESCRICAO = rs.getString("DESCRICAO");
			    String CIDADEVAGA = rs.getString("CIDADEVAGA");
			    String UFVAGA = rs.getString("UFVAGA");
			    String RESPONSABILIDADES = rs.getString("RESPONSABILIDADES");
			    String PREREQUISITOS = rs.getString("PREREQUISITOS");
			    
				Vagas obj = new Vagas(INFOADICIONAIS,
						NUMVAGAS,
						CODDEPARTAMENTO,
						DEPARTAMENTO,
						STATUS,
						TIPOPUBLICACAO,
						DTCRIACAO,
						DTULTATUALIZACAO,
						CODPARCEIRO,
						CODINTVAGAS,
						CODVAGA,
						NOME,
						DESCRICAO,
						CIDADEVAGA,
						UFVAGA,
						RESPONSABILIDADES,
						PREREQUISITOS);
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
		        } catch (Exception err) {
		            rs = null;
		            err.printStackTrace();
		        }
			
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return list;
	}

	/**
	 * validatePK runs first, so a null key throws before any query. The full-row lookup only
	 * decides the branch: found means update, null means insert.
	 */
	public void saveOrUpdate(JdbcWrapper jdbc) throws Exception {

		try {
			validatePK();
			Vagas obj = findByPK(jdbc, CODVAGA);
			if (obj == null) {
				insert(jdbc);
			} else {
				updateByPK(jdbc);
			}
		} catch (Exception e) {
			throw e;
		}
	}
	
	
	/**
	 * Throws an IllegalArgumentException registered through SKError under code PES_E01547. When it
	 * is thrown the message always shows CODVAGA as null.
	 */
	public void validatePK()  throws Exception{

		if (CODVAGA == null)
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01547", 
						
						
				        new IllegalArgumentException(
						"Erro ao realizar operação. Motivo: Elemento da PK não pode ser nulo. [CODVAGA: " + CODVAGA + "]"));
	}

	
	/**
	 * Binds all seventeen fields, nulls included. It does not call validatePK itself, so callers
	 * going around saveOrUpdate must check the key.
	 */
	public void insert(JdbcWrapper jdbc) throws Exception {

		NativeSql sql = null;
		String query = "INSERT INTO TFPINTVAGAS (INFOADICIONAIS,NUMVAGAS,CODDEPARTAMENTO,DEPARTAMENTO,STATUS,TIPOPUBLICACAO,DTCRIACAO,DTULTATUALIZACAO,CODPARCEIRO,CODINTVAGAS,CODVAGA,NOME,DESCRICAO,CIDADEVAGA,UFVAGA,RESPONSABILIDADES,PREREQUISITOS)" +
		"VALUES (:INFOADICIONAIS,:NUMVAGAS,:CODDEPARTAMENTO,:DEPARTAMENTO,:STATUS,:TIPOPUBLICACAO,:DTCRIACAO,:DTULTATUALIZACAO,:CODPARCEIRO,:CODINTVAGAS,:CODVAGA,:NOME,:DESCRICAO,:CIDADEVAGA,:UFVAGA,:RESPONSABILIDADES,:PREREQUISITOS)";

		
		try {

			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("INFOADICIONAIS", INFOADICIONAIS);
			sql.setNamedParameter("NUMVAGAS", NUMVAGAS);
			sql.setNamedParameter("CODDEPARTAMENTO", CODDEPARTAMENTO);
			sql.setNamedParameter("DEPARTAMENTO", DEPARTAMENTO);
			sql.setNamedParameter("STATUS", STATUS);
			sql.setNamedParameter("TIPOPUBLICACAO", TIPOPUBLICACAO);
			sql.setNamedParameter("DTCRIACAO", DTCRIACAO);
			sql.setNamedParameter("DTULTATUALIZACAO", DTULTATUALIZACAO);
			sql.setNamedParameter("CODPARCEIRO", CODPARCEIRO);
			sql.setNamedParameter("CODINTVAGAS", CODINTVAGAS);
			sql.setNamedParameter("CODVAGA", CODVAGA);
			sql.setNamedParameter("NOME", NOME);
			sql.setNamedParameter("DESCRICAO", DESCRICAO);
			sql.setNamedParameter("CIDADEVAGA", CIDADEVAGA);
			sql.setNamedParameter("UFVAGA", UFVAGA);
			sql.setNamedParameter("RESPONSABILIDADES", RESPONSABILIDADES);
			sql.setNamedParameter("PREREQUISITOS", PREREQUISITOS);
			
			// The write runs through the caller's JdbcWrapper.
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
	 * Overwrites every column with the current field values and matches the row by the current
	 * CODVAGA. After setCODVAGA changes the key, this targets the row with the new key, not the
	 * one the object was loaded from.
	 */
	public void updateByPK(JdbcWrapper jdbc) throws Exception {

		NativeSql sql = null;
		String query = "UPDATE TFPINTVAGAS SET INFOADICIONAIS=:INFOADICIONAIS, NUMVAGAS=:NUMVAGAS, CODDEPARTAMENTO=:CODDEPARTAMENTO, DEPARTAMENTO=:DEPARTAMENTO, STATUS=:STATUS, TIPOPUBLICACAO=:TIPOPUBLICACAO, DTCRIACAO=:DTCRIACAO, DTULTATUALIZACAO=:DTULTATUALIZACAO, CODPARCEIRO=:CODPARCEIRO, CODINTVAGAS=:CODINTVAGAS, CODVAGA=:CODVAGA, NOME=:NOME, DESCRICAO=:DESCRICAO, CIDADEVAGA=:CIDADEVAGA, UFVAGA=:UFVAGA, RESPONSABILIDADES=:RESPONSABILIDADES, PREREQUISITOS=:PREREQUISITOS WHERE CODVAGA=:CODVAGA";
		
		try {

			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("INFOADICIONAIS", INFOADICIONAIS);
			sql.setNamedParameter("NUMVAGAS", NUMVAGAS);
			sql.setNamedParameter("CODDEPARTAMENTO", CODDEPARTAMENTO);
			sql.setNamedParameter("DEPARTAMENTO", DEPARTAMENTO);
			sql.setNamedParameter("STATUS", STATUS);
			sql.setNamedParameter("TIPOPUBLICACAO", TIPOPUBLICACAO);
			sql.setNamedParameter("DTCRIACAO", DTCRIACAO);
			sql.setNamedParameter("DTULTATUALIZACAO", DTULTATUALIZACAO);
			sql.setNamedParameter("CODPARCEIRO", CODPARCEIRO);
			sql.setNamedParameter("CODINTVAGAS", CODINTVAGAS);
			sql.setNamedParameter("CODVAGA", CODVAGA);
			sql.setNamedParameter("NOME", NOME);
			sql.setNamedParameter("DESCRICAO", DESCRICAO);
			sql.setNamedParameter("CIDADEVAGA", CIDADEVAGA);
			sql.setNamedParameter("UFVAGA", UFVAGA);
			sql.setNamedParameter("RESPONSABILIDADES", RESPONSABILIDADES);
			sql.setNamedParameter("PREREQUISITOS", PREREQUISITOS);

			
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
	 * Deletes by the CODVAGA field without validating it. A null key binds null, and CODVAGA =
	 * NULL matches no row in SQL, so nothing is deleted.
	 */
	public void deleteByPK(JdbcWrapper jdbc) throws Exception {

		NativeSql sql = null;
		
		String query = "DELETE FROM TFPINTVAGAS WHERE CODVAGA=:CODVAGA";
		
		try {

			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODVAGA", CODVAGA);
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
	 * Refuses an empty params map and throws before executing, so at least one binding is
	 * required. Only the map is checked, not the where text: "1=1" with one unused entry would
	 * still reach executeUpdate.
	 */
	public static void deleteByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params)  throws Exception {

		NativeSql sql = null;

		String query = "DELETE FROM TFPINTVAGAS WHERE " + where;
		
		try {

			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			if (params.size() > 0) {
				for (String param : params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}
			} else {
				// Thrown inside try, so the catch rethrows it and finally releases the statement
				// that was already created.
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01548", 
					new IllegalArgumentException("Condições Inválidas!"));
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
	 * Getters return field references directly; Timestamp is mutable, so changing a returned date
	 * changes this object.
	 */
	public String getINFOADICIONAIS() {
		return INFOADICIONAIS;
	}

	public BigDecimal getNUMVAGAS() {
		return NUMVAGAS;
	}

	public BigDecimal getCODDEPARTAMENTO() {
		return CODDEPARTAMENTO;
	}

	public String getDEPARTAMENTO() {
		return DEPARTAMENTO;
	}

	public String getSTATUS() {
		return STATUS;
	}

	public String getTIPOPUBLICACAO() {
		return TIPOPUBLICACAO;
	}

	public Timestamp getDTCRIACAO() {
		return DTCRIACAO;
	}

	public Timestamp getDTULTATUALIZACAO() {
		return DTULTATUALIZACAO;
	}

	public BigDecimal getCODPARCEIRO() {
		return CODPARCEIRO;
	}

	public BigDecimal getCODINTVAGAS() {
		return CODINTVAGAS;
	}

	public BigDecimal getCODVAGA() {
		return CODVAGA;
	}

	public String getNOME() {
		return NOME;
	}

	public String getDESCRICAO() {
		return DESCRICAO;
	}

	public String getCIDADEVAGA() {
		return CIDADEVAGA;
	}

	public String getUFVAGA() {
		return UFVAGA;
	}

	public String getRESPONSABILIDADES() {
		return RESPONSABILIDADES;
	}

	public String getPREREQUISITOS() {
		return PREREQUISITOS;
	}

	/**
	 * Setters store values without any check. Values are written only when insert, updateByPK or
	 * saveOrUpdate runs.
	 */
	public void setINFOADICIONAIS(String iNFOADICIONAIS) {
		INFOADICIONAIS = iNFOADICIONAIS;
	}

	public void setNUMVAGAS(BigDecimal nUMVAGAS) {
		NUMVAGAS = nUMVAGAS;
	}

	public void setCODDEPARTAMENTO(BigDecimal cODDEPARTAMENTO) {
		CODDEPARTAMENTO = cODDEPARTAMENTO;
	}

	public void setDEPARTAMENTO(String dEPARTAMENTO) {
		DEPARTAMENTO = dEPARTAMENTO;
	}

	public void setSTATUS(String sTATUS) {
		STATUS = sTATUS;
	}

	public void setTIPOPUBLICACAO(String tIPOPUBLICACAO) {
		TIPOPUBLICACAO = tIPOPUBLICACAO;
	}

	public void setDTCRIACAO(Timestamp dTCRIACAO) {
		DTCRIACAO = dTCRIACAO;
	}

	public void setDTULTATUALIZACAO(Timestamp dTULTATUALIZACAO) {
		DTULTATUALIZACAO = dTULTATUALIZACAO;
	}

	public void setCODPARCEIRO(BigDecimal cODPARCEIRO) {
		CODPARCEIRO = cODPARCEIRO;
	}

	public void setCODINTVAGAS(BigDecimal cODINTVAGAS) {
		CODINTVAGAS = cODINTVAGAS;
	}

	/**
	 * Changing the key redirects later updateByPK, deleteByPK and saveOrUpdate calls to the row
	 * with the new value.
	 */
	public void setCODVAGA(BigDecimal cODVAGA) {
		CODVAGA = cODVAGA;
	}

	public void setNOME(String nOME) {
		NOME = nOME;
	}

	public void setDESCRICAO(String dESCRICAO) {
		DESCRICAO = dESCRICAO;
	}

	public void setCIDADEVAGA(String cIDADEVAGA) {
		CIDADEVAGA = cIDADEVAGA;
	}

	public void setUFVAGA(String uFVAGA) {
		UFVAGA = uFVAGA;
	}

	public void setRESPONSABILIDADES(String rESPONSABILIDADES) {
		RESPONSABILIDADES = rESPONSABILIDADES;
	}

	public void setPREREQUISITOS(String pREREQUISITOS) {
		PREREQUISITOS = pREREQUISITOS;
	}
	
	

}
