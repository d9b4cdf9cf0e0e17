/*
 * Maps rows of table TFPBSU to objects and reads, inserts, updates and deletes them through
 * NativeSql statements run on a caller-supplied JdbcWrapper. A row is identified by five key
 * columns: REFERENCIA, CODEMP, CODFUNC, TIPFOLHA and SEQFOLHA. saveOrUpdate checks that the key is
 * complete, looks the row up with findByPK, and then calls insert or updateByPK. Every query
 * method builds a NativeSql, binds named parameters, executes, and releases the statement in a
 * finally block. The two criteria methods append caller-written WHERE text and bind its
 * placeholders from a map.
 */
package br.com.meldaria.pes.model.folha.domain;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.interfaces.BaseFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One instance holds one TFPBSU row. Column names appear as literal strings in every query and in
 * every rs.get call, so adding or renaming a column means editing both constructors, findByPK,
 * findByCriteria, insert and updateByPK together.
 */
public class BaseFolhaSuplementar implements BaseFolha {

	private BigDecimal 	CODCONV;
	private String		PARAMETROS;
	private String		VALIDADO;
	/**
	 * REFERENCIA, CODEMP, CODFUNC, TIPFOLHA and SEQFOLHA form the key used in every WHERE clause
	 * here. The remaining fields are plain data columns.
	 */
	private Timestamp 	REFERENCIA;
	private BigDecimal 	CODEMP;
	private BigDecimal 	CODFUNC;
	private String	   	TIPFOLHA;
	private BigDecimal 	SEQFOLHA;
	private BigDecimal 	DIASTRAB;
	private BigDecimal 	SALBRUTO;
	private BigDecimal 	SALLIQ;
	private BigDecimal 	SALBASE;
	private Timestamp 	DTALTER;
	private String 		DIGITADO;
	private Timestamp 	DTPAGAMENTO;	
	private BigDecimal 	CODUSU;
	private BigDecimal 	NUFIN;
	private BigDecimal 	NUMRPA;
	private String 		LIBESOCIAL;
	private String 		GERARPARESCISAO;
	private BigDecimal  STATUS;
	private String  	NAORECALCULA;
	private String  	DISSIDIO;
	private String  	DSC;
	
	
	/**
	 * Leaves every field null, so validatePK rejects the object until all five key fields are set
	 * through the setters.
	 */
	public BaseFolhaSuplementar() {}


	/**
	 * Used by both find methods with positional arguments. Many neighbouring parameters share a
	 * type (for example SALBRUTO, SALLIQ and SALBASE are all BigDecimal), so swapping two of them
	 * still compiles and silently stores values in the wrong columns.
	 */
	public BaseFolhaSuplementar(BigDecimal cODCONV, String pARAMETROS, String vALIDADO, Timestamp REFERENCIA, BigDecimal cODEMP, BigDecimal cODFUNC,
			String tIPFOLHA, BigDecimal sEQFOLHA, BigDecimal dIASTRAB, BigDecimal sALBRUTO, BigDecimal sALLIQ, BigDecimal sALBASE, Timestamp dTALTER, String dIGITADO, Timestamp dTPAGAMENTO, BigDecimal cODUSU, BigDecimal nUFIN, BigDecimal nUMRPA, String lIBESOCIAL, String gERARPARESCISAO, BigDecimal sTATUS, String nAORECALCULA, String dISSIDIO, String dsc) {
		
		CODCONV 		= cODCONV;
		PARAMETROS 		= pARAMETROS;
		VALIDADO 		= vALIDADO;
		this.REFERENCIA	= REFERENCIA;
		CODEMP 			= cODEMP;
		CODFUNC 		= cODFUNC;
		TIPFOLHA 		= tIPFOLHA;
		SEQFOLHA 		= sEQFOLHA;
		DIASTRAB 		= dIASTRAB;
		SALBRUTO 		= sALBRUTO;
		SALLIQ 			= sALLIQ;
		SALBASE 		= sALBASE;
		DTALTER 		= dTALTER;
		DIGITADO 		= dIGITADO;
		DTPAGAMENTO 	= dTPAGAMENTO;
		CODUSU 			= cODUSU;
		NUFIN 			= nUFIN;
		NUMRPA 			= nUMRPA;
		LIBESOCIAL 		= lIBESOCIAL;
		GERARPARESCISAO = gERARPARESCISAO;
		STATUS 			= sTATUS;
		NAORECALCULA 	= nAORECALCULA;
		DISSIDIO 		= dISSIDIO;
		DSC 			= dsc;
		
		
	}



	/**
	 * Key-only constructor: VALIDADO starts as "N" and every other data field is null. An insert
	 * from such an object writes nulls to all other columns unless setters fill them first.
	 */
	public BaseFolhaSuplementar(Timestamp REFERENCIA, BigDecimal CODEMP, BigDecimal CODFUNC,
			String TIPFOLHA, BigDecimal SEQFOLHA) {
		
		CODCONV 		= null; 
		PARAMETROS 		= null; 
		VALIDADO 		= "N"; 
		this.REFERENCIA = REFERENCIA;
		this.CODEMP 	= CODEMP;
		this.CODFUNC 	= CODFUNC;
		this.TIPFOLHA 	= TIPFOLHA;
		this.SEQFOLHA 	= SEQFOLHA;
		DIASTRAB 		= null; 
		SALBRUTO 		= null; 
		SALLIQ 			= null; 
		SALBASE 		= null; 
		DTALTER 		= null; 
		DIGITADO 		= null; 
		DTPAGAMENTO 	= null; 
		CODUSU 			= null; 
		NUFIN 			= null; 
		NUMRPA 			= null; 
		LIBESOCIAL 		= null; 
		GERARPARESCISAO = null; 
		STATUS 			= null; 
		NAORECALCULA 	= null; 
		DISSIDIO 		= null; 
		DSC 			= null; 
		
	}



	/**
	 * Returns null when no row matches or when the matched row has a null REFERENCIA. The five key
	 * fields of the returned object come from the arguments, not from the row.
	 */
	public static BaseFolhaSuplementar findByPK(JdbcWrapper jdbc, Timestamp REFERENCIA, BigDecimal CODEMP, BigDecimal CODFUNC,
			String TIPFOLHA, BigDecimal SEQFOLHA) throws Exception {

		BaseFolhaSuplementar obj = null;
		NativeSql sql = null;
		ResultSet rs = null;		

		final String query = "SELECT * FROM TFPBSU WHERE REFERENCIA=:REFERENCIA AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND TIPFOLHA=:TIPFOLHA AND SEQFOLHA=:SEQFOLHA";								

		try {

			sql = new NativeSql(jdbc);

			sql.appendSql(query);

			sql.setNamedParameter("REFERENCIA", REFERENCIA);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("TIPFOLHA", TIPFOLHA);
			sql.setNamedParameter("SEQFOLHA", SEQFOLHA);

			rs = sql.executeQuery();

			// Only the first row is read, since a full key is expected to match at most one row.
			if(rs.next()) {
				
				Timestamp referenciaBanco = rs.getTimestamp("REFERENCIA");
				// A row whose REFERENCIA column is null is treated as not found, and existsByPK
				// applies the same rule.
				if (referenciaBanco != null) {
					BigDecimal CODCONV = rs.getBigDecimal("CODCONV");
					String PARAMETROS = rs.getString("PARAMETROS");
					String VALIDADO = rs.getString("VALIDADO");
					BigDecimal DIASTRAB = rs.getBigDecimal("DIASTRAB");
					BigDecimal SALBRUTO = rs.getBigDecimal("SALBRUTO");
					BigDecimal SALLIQ = rs.getBigDecimal("SALLIQ");
					BigDecimal SALBASE = rs.getBigDecimal("SALBASE");
					Timestamp DTALTER = rs.getTimestamp("DTALTER");
					String DIGITADO = rs.getString("DIGITADO");
					Timestamp DTPAGAMENTO = rs.getTimestamp("DTPAGAMENTO");
					BigDecimal CODUSU = rs.getBigDecimal("CODUSU");
					BigDecimal NUFIN = rs.getBigDecimal("NUFIN");
					BigDecimal NUMRPA = rs.getBigDecimal("NUMRPA");
					String LIBESOCIAL = rs.getString("LIBESOCIAL");
					String GERARPARESCISAO = rs.getString("GERARPARESCISAO");
					BigDecimal STATUS = rs.getBigDecimal("STATUS");
					String NAORECALCULA = rs.getString("NAORECALCULA");
					String DISSIDIO = rs.getString("DISSIDIO");
					String DSC = rs.getString("DSC");
					// The key values passed here are the method arguments, so the object keeps the
					// caller's exact values (for example the caller's Timestamp) rather than the
					// database copies.
					obj = new BaseFolhaSuplementar(CODCONV, PARAMETROS, VALIDADO, REFERENCIA, CODEMP, CODFUNC, TIPFOLHA, SEQFOLHA, DIASTRAB, SALBRUTO, SALLIQ, SALBASE, DTALTER, DIGITADO, DTPAGAMENTO, CODUSU, NUFIN, NUMRPA, LIBESOCIAL, GERARPARESCISAO, STATUS, NAORECALCULA, DISSIDIO, DSC);
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			// A failure while closing the ResultSet is printed and swallowed, so
			// NativeSql.releaseResources still runs and neither the returned object nor an
			// exception already thrown is replaced.
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				rs = null;
				e2.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return obj;
	}


	/**
	 * Uses only its arguments, never the instance's own key fields, despite being an instance
	 * method. It returns true only when a row exists and its REFERENCIA is non-null. The finally
	 * block still closes resources after either return.
	 */
	public boolean existsByPK(JdbcWrapper jdbc, Timestamp REFERENCIA, BigDecimal CODEMP, BigDecimal CODFUNC,
			String TIPFOLHA, BigDecimal SEQFOLHA) throws Exception {

		NativeSql sql = null;
		ResultSet rs = null;		

		final String query = "SELECT * FROM TFPBSU WHERE REFERENCIA=:REFERENCIA AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND TIPFOLHA=:TIPFOLHA AND SEQFOLHA=:SEQFOLHA";								

		try {

			sql = new NativeSql(jdbc);

			sql.appendSql(query);

			sql.setNamedParameter("REFERENCIA", REFERENCIA);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("TIPFOLHA", TIPFOLHA);
			sql.setNamedParameter("SEQFOLHA", SEQFOLHA);

			rs = sql.executeQuery();

			if(rs.next()) {
				Timestamp referenciaBanco = rs.getTimestamp("REFERENCIA");
				if (referenciaBanco != null) {
					// The finally block runs after this return, releasing the statement before the
					// caller sees the result.
					return true;	
				}
				return false;				
			} else {
				return false;
			}

		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				rs = null;
				e2.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}


	/**
	 * CRITERIA is appended verbatim after WHERE, and each :name placeholder in it must have a
	 * matching key in params. For example, CRITERIA "CODEMP = :CODEMP AND TIPFOLHA = :TIP" with
	 * params {CODEMP=1, TIP="N"} binds two values. The method returns a list of matching rows,
	 * which is empty when nothing matches.
	 */
	public static List<BaseFolhaSuplementar> findByCriteria(JdbcWrapper jdbc, String CRITERIA, Map<String,Object> params) throws Exception {

		NativeSql sql = null;
		ResultSet rs = null;
		List<BaseFolhaSuplementar> list = null;		

		// Because the text is concatenated, an empty CRITERIA leaves a bare WHERE, which is not
		// valid SQL.
		final String query = "SELECT * FROM TFPBSU WHERE " + CRITERIA;
		

		try {

			sql = new NativeSql(jdbc);

			sql.appendSql(query);

			//Parametrização dos critérios.
			if(params.size() > 0)
				for(String param : params.keySet())
					sql.setNamedParameter(param, params.get(param));

			// The list is created before the query runs, so zero matching rows produce an empty
			// list rather than null.
			list = new ArrayList<BaseFolhaSuplementar>();			

			rs = sql.executeQuery();

			// Unlike findByPK, no row is skipped for a null REFERENCIA, and the key fields here
			// are read from the row itself.
			while(rs.next()) {
				
				BigDecimal CODCONV = rs.getBigDecimal("CODCONV");				
				String PARAMETROS = rs.getString("PARAMETROS");				
				String VALIDADO = rs.getString("VALIDADO");				
				Timestamp REFERENCIA = rs.getTimestamp("REFERENCIA");				
				BigDecimal CODEMP = rs.getBigDecimal("CODEMP");				
				BigDecimal CODFUNC = rs.getBigDecimal("CODFUNC");				
				String TIPFOLHA = rs.getString("TIPFOLHA");			
				BigDecimal SEQFOLHA = rs.getBigDecimal("SEQFOLHA");				
				BigDecimal DIASTRAB = rs.getBigDecimal("DIASTRAB");				
				BigDecimal SALBRUTO = rs.getBigDecimal("SALBRUTO");				
				BigDecimal SALLIQ = rs.getBigDecimal("SALLIQ");
				BigDecimal SALBASE = rs.getBigDecimal("SALBASE");				
				Timestamp DTALTER = rs.getTimestamp("DTALTER");				
				String DIGITADO = rs.getString("DIGITADO");				
				Timestamp DTPAGAMENTO = rs.getTimestamp("DTPAGAMENTO");				
				BigDecimal CODUSU = rs.getBigDecimal("CODUSU");				
				BigDecimal NUFIN = rs.getBigDecimal("NUFIN");				
				BigDecimal NUMRPA = rs.getBigDecimal("NUMRPA");				
				String LIBESOCIAL = rs.getString("LIBESOCIAL");				
				String GERARPARESCISAO = rs.getString("GERARPARESCISAO");				
				BigDecimal STATUS = rs.getBigDecimal("STATUS");				
				String NAORECALCULA = rs.getString("NAORECALCULA");				
				String DISSIDIO = rs.getString("DISSIDIO");				
				String DSC = rs.getString("DSC");				

				BaseFolhaSuplementar obj = new BaseFolhaSuplementar(CODCONV, PARAMETROS, VALIDADO, REFERENCIA, CODEMP, CODFUNC, TIPFOLHA, SEQFOLHA, DIASTRAB, SALBRUTO, SALLIQ, SALBASE, DTALTER, DIGITADO, DTPAGAMENTO, CODUSU, NUFIN, NUMRPA, LIBESOCIAL, GERARPARESCISAO, STATUS, NAORECALCULA, DISSIDIO, DSC);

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
			} catch (Exception e2) {
				rs = null;
				e2.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return list;
	}

	
	/**
	 * validatePK runs first, so an incomplete key fails before any query is issued. The existence
	 * check and the write are two separate statements on the same jdbc.
	 */
	@Override
	public void saveOrUpdate(JdbcWrapper jdbc) throws Exception {

		try {

			this.validatePK();

			// This lookup goes through findByPK, so a matching row with a null REFERENCIA counts
			// as absent and leads to insert rather than update.
			BaseFolhaSuplementar obj = findByPK(jdbc, REFERENCIA, CODEMP, CODFUNC, TIPFOLHA, SEQFOLHA);

			if (obj == null)
				this.insert(jdbc);
			else
				this.updateByPK(jdbc);

		} catch (Exception e) {
			throw e;
		}
	}


	/**
	 * Only null is rejected: an empty TIPFOLHA passes. The message lists all five key values, so a
	 * missing CODFUNC appears as "CODFUNC: null" among them. The exception is built by
	 * SKError.registry with code PES_E00522.
	 */
	public void validatePK() throws Exception {
		// Verifica se os elementos são nulos
		if (REFERENCIA == null || CODEMP == null || CODFUNC == null || TIPFOLHA == null || SEQFOLHA == null) {
			throw SKError.registry(TSLevel.ERROR, "PES_E00522", new IllegalArgumentException(
					"Erro ao realizar operação. Motivo: Elemento da PK não pode ser nulo. [" + 
					"REFERENCIA" + ": " + REFERENCIA + " | " + 
					"CODEMP" + ": " + CODEMP + " | " + 
					"CODFUNC" + ": " + CODFUNC + " | " + 
					"TIPFOLHA" + ": " + TIPFOLHA + " | " + 
					"SEQFOLHA" + ": " + SEQFOLHA + "]"));
		}

	}	


	/**
	 * Writes all 24 columns from the current fields and binds null fields as null. It does not
	 * call validatePK itself; saveOrUpdate does that before calling it.
	 */
	public void insert(JdbcWrapper jdbc) throws Exception {

		NativeSql sql = null;

		// Values are bound by name, so the order of the setNamedParameter calls below does not
		// need to follow this column list.
		final String query = "INSERT INTO TFPBSU (CODCONV,PARAMETROS,VALIDADO,REFERENCIA,CODEMP,CODFUNC,TIPFOLHA,SEQFOLHA,DIASTRAB,SALBRUTO,SALLIQ,SALBASE,DTALTER,DIGITADO,DTPAGAMENTO,CODUSU,NUFIN,NUMRPA,LIBESOCIAL,GERARPARESCISAO,STATUS,NAORECALCULA,DISSIDIO,DSC)"
				+ "VALUES (:CODCONV,:PARAMETROS,:VALIDADO,:REFERENCIA,:CODEMP,:CODFUNC,:TIPFOLHA,:SEQFOLHA,:DIASTRAB,:SALBRUTO,:SALLIQ,:SALBASE,:DTALTER,:DIGITADO,:DTPAGAMENTO,:CODUSU,:NUFIN,:NUMRPA,:LIBESOCIAL,:GERARPARESCISAO,:STATUS,:NAORECALCULA,:DISSIDIO,:DSC)"; 		

		try {

			sql = new NativeSql(jdbc);

			sql.appendSql(query);			

			sql.setNamedParameter("CODCONV", CODCONV);
			sql.setNamedParameter("PARAMETROS", PARAMETROS);
			sql.setNamedParameter("VALIDADO", VALIDADO);
			sql.setNamedParameter("REFERENCIA", REFERENCIA);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("TIPFOLHA", TIPFOLHA);
			sql.setNamedParameter("SEQFOLHA", SEQFOLHA);
			sql.setNamedParameter("DIASTRAB", DIASTRAB);
			sql.setNamedParameter("SALBRUTO", SALBRUTO);
			sql.setNamedParameter("SALLIQ", SALLIQ);
			sql.setNamedParameter("SALBASE", SALBASE);
			sql.setNamedParameter("DTALTER", DTALTER);
			sql.setNamedParameter("DIGITADO", DIGITADO);
			sql.setNamedParameter("DTPAGAMENTO", DTPAGAMENTO);
			sql.setNamedParameter("CODUSU", CODUSU);
			sql.setNamedParameter("NUFIN", NUFIN);
			sql.setNamedParameter("NUMRPA", NUMRPA);
			sql.setNamedParameter("LIBESOCIAL", LIBESOCIAL);
			sql.setNamedParameter("GERARPARESCISAO", GERARPARESCISAO);
			sql.setNamedParameter("STATUS", STATUS);
			sql.setNamedParameter("NAORECALCULA", NAORECALCULA);
			sql.setNamedParameter("DISSIDIO", DISSIDIO);
			sql.setNamedParameter("DSC", DSC);
			
			sql.executeUpdate();

		} catch(Exception e) {			
			throw e;
		} finally {			
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}


	/**
	 * Rewrites every column, including the key columns themselves. Each key parameter is bound
	 * once and used in both SET and WHERE, so the key values stay the same. The executeUpdate row
	 * count is ignored, so a key that matches nothing raises no error here.
	 */
	public void updateByPK(JdbcWrapper jdbc) throws Exception {

		NativeSql sql = null;

		// Key columns appear in both SET and WHERE with the same named parameter. To change a key
		// value, you need a delete followed by an insert, not a setter and this update.
		final String query = "UPDATE TFPBSU SET CODCONV=:CODCONV, PARAMETROS=:PARAMETROS, VALIDADO=:VALIDADO, REFERENCIA=:REFERENCIA, CODEMP=:CODEMP, CODFUNC=:CODFUNC, TIPFOLHA=:TIPFOLHA, SEQFOLHA=:SEQFOLHA, DIASTRAB=:DIASTRAB, SALBRUTO=:SALBRUTO, SALLIQ=:SALLIQ, SALBASE=:SALBASE, DTALTER=:DTALTER, DIGITADO=:DIGITADO, DTPAGAMENTO=:DTPAGAMENTO, "
				+ "CODUSU=:CODUSU, NUFIN=:NUFIN, NUMRPA=:NUMRPA, LIBESOCIAL=:LIBESOCIAL, GERARPARESCISAO=:GERARPARESCISAO, STATUS=:STATUS, NAORECALCULA=:NAORECALCULA, DISSIDIO=:DISSIDIO, DSC=:DSC "
				+ "WHERE REFERENCIA=:REFERENCIA AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND TIPFOLHA=:TIPFOLHA AND SEQFOLHA=:SEQFOLHA";		

		try {

			sql = new NativeSql(jdbc);

			sql.appendSql(query);					

			sql.setNamedParameter("CODCONV", CODCONV);
			sql.setNamedParameter("PARAMETROS", PARAMETROS);
			sql.setNamedParameter("VALIDADO", VALIDADO);
			sql.setNamedParameter("REFERENCIA", REFERENCIA);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);			
			sql.setNamedParameter("TIPFOLHA", TIPFOLHA);
			sql.setNamedParameter("SEQFOLHA", SEQFOLHA);
			sql.setNamedParameter("DIASTRAB", DIASTRAB);
			sql.setNamedParameter("SALBRUTO", SALBRUTO);
			sql.setNamedParameter("SALLIQ", SALLIQ);
			sql.setNamedParameter("SALBASE", SALBASE);
			sql.setNamedParameter("DTALTER", DTALTER);
			sql.setNamedParameter("DIGITADO", DIGITADO);
			sql.setNamedParameter("DTPAGAMENTO", DTPAGAMENTO);
			sql.setNamedParameter("CODUSU", CODUSU);
			sql.setNamedParameter("NUFIN", NUFIN);
			sql.setNamedParameter("NUMRPA", NUMRPA);
			sql.setNamedParameter("LIBESOCIAL", LIBESOCIAL);
			sql.setNamedParameter("GERARPARESCISAO", GERARPARESCISAO);
			sql.setNamedParameter("STATUS", STATUS);
			sql.setNamedParameter("NAORECALCULA", NAORECALCULA);
			sql.setNamedParameter("DISSIDIO", DISSIDIO);
			sql.setNamedParameter("DSC", DSC);

			sql.executeUpdate();

		} catch(Exception e) {			
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}		
	}


	/**
	 * Deletes using this instance's current key fields without calling validatePK. Under standard
	 * SQL, a comparison with a bound null is never true, so a null key field deletes nothing.
	 */
	public void deleteByPK(JdbcWrapper jdbc) throws Exception {

		NativeSql sql = null;

		final String query = "DELETE FROM TFPBSU WHERE REFERENCIA=:REFERENCIA AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND TIPFOLHA=:TIPFOLHA AND SEQFOLHA=:SEQFOLHA";								

		try {

			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			sql.setNamedParameter("REFERENCIA", REFERENCIA);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("TIPFOLHA", TIPFOLHA);
			sql.setNamedParameter("SEQFOLHA", SEQFOLHA);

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
	 * Requires at least one entry in params. An empty map throws PES_E00523 before the statement
	 * runs, so a criteria string without placeholders cannot be executed through this method.
	 */
	public static void deleteByCriteria(JdbcWrapper jdbc, String CRITERIA, Map<String,Object> params) throws Exception {

		NativeSql sql = null;

		final String query = "DELETE FROM TFPBSU WHERE " + CRITERIA;		

		try {

			sql = new NativeSql(jdbc);

			sql.appendSql(query);					

			// The else belongs to the if, not to the for loop, so it fires only when the map is
			// empty. The throw happens inside the try, so finally still releases the statement.
			if(params.size() > 0)
				for(String param : params.keySet())
					sql.setNamedParameter(param, params.get(param));
			else
				throw SKError.registry(TSLevel.ERROR, "PES_E00523", new IllegalArgumentException("Condições Inválidas!"));


			// Affects every row the criteria match. Nothing here limits the count or checks the
			// row count afterwards.
			sql.executeUpdate();

		} catch(Exception e) {			
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}		
	}

	/**
	 * The getters and setters below store and return field values as they are, with no checks or
	 * copies.
	 */
	public BigDecimal getCODCONV() {
		return CODCONV;
	}

	public String getPARAMETROS() {
		return PARAMETROS;
	}

	public String getVALIDADO() {
		return VALIDADO;
	}

	public Timestamp getREFERENCIA() {
		return REFERENCIA;
	}

	public BigDecimal getCODEMP() {
		return CODEMP;
	}

	public BigDecimal getCODFUNC() {
		return CODFUNC;
	}

	public String getTIPFOLHA() {
		return TIPFOLHA;
	}

	public BigDecimal getSEQFOLHA() {
		return SEQFOLHA;
	}

	public BigDecimal getDIASTRAB() {
		return DIASTRAB;
	}

	public BigDecimal getSALBRUTO() {
		return SALBRUTO;
	}

	public BigDecimal getSALLIQ() {
		return SALLIQ;
	}

	public BigDecimal getSALBASE() {
		return SALBASE;
	}

	public Timestamp getDTALTER() {
		return DTALTER;
	}

	public String getDIGITADO() {
		return DIGITADO;
	}

	public Timestamp getDTPAGAMENTO() {
		return DTPAGAMENTO;
	}

	public BigDecimal getCODUSU() {
		return CODUSU;
	}

	public BigDecimal getNUFIN() {
		return NUFIN;
	}

	public BigDecimal getNUMRPA() {
		return NUMRPA;
	}

	public String getLIBESOCIAL() {
		return LIBESOCIAL;
	}

	public String getGERARPARESCISAO() {
		return GERARPARESCISAO;
	}

	@Override
	public BigDecimal getSTATUS() {
		return STATUS;
	}

	public String getNAORECALCULA() {
		return NAORECALCULA;
	}

	public String getDISSIDIO() {
		return DISSIDIO;
	}

	public String getDSC() {
		return DSC;
	}

	public void setCODCONV(BigDecimal cODCONV) {
		CODCONV = cODCONV;
	}

	public void setPARAMETROS(String pARAMETROS) {
		PARAMETROS = pARAMETROS;
	}

	public void setVALIDADO(String vALIDADO) {
		VALIDADO = vALIDADO;
	}

	public void setREFERENCIA(Timestamp rEFERENCIA) {
		REFERENCIA = rEFERENCIA;
	}

	public void setCODEMP(BigDecimal cODEMP) {
		CODEMP = cODEMP;
	}

	public void setCODFUNC(BigDecimal cODFUNC) {
		CODFUNC = cODFUNC;
	}

	public void setTIPFOLHA(String tIPFOLHA) {
		TIPFOLHA = tIPFOLHA;
	}

	public void setSEQFOLHA(BigDecimal sEQFOLHA) {
		SEQFOLHA = sEQFOLHA;
	}

	public void setDIASTRAB(BigDecimal dIASTRAB) {
		DIASTRAB = dIASTRAB;
	}

	public void setSALBRUTO(BigDecimal sALBRUTO) {
		SALBRUTO = sALBRUTO;
	}

	public void setSALLIQ(BigDecimal sALLIQ) {
		SALLIQ = sALLIQ;
	}

	public void setSALBASE(BigDecimal sALBASE) {
		SALBASE = sALBASE;
	}

	public void setDTALTER(Timestamp dTALTER) {
		DTALTER = dTALTER;
	}

	public void setDIGITADO(String dIGITADO) {
		DIGITADO = dIGITADO;
	}

	public void setDTPAGAMENTO(Timestamp dTPAGAMENTO) {
		DTPAGAMENTO = dTPAGAMENTO;
	}

	public void setCODUSU(BigDecimal cODUSU) {
		CODUSU = cODUSU;
	}

	public void setNUFIN(BigDecimal nUFIN) {
		NUFIN = nUFIN;
	}

	public void setNUMRPA(BigDecimal nUMRPA) {
		NUMRPA = nUMRPA;
	}

	public void setLIBESOCIAL(String lIBESOCIAL) {
		LIBESOCIAL = lIBESOCIAL;
	}

	public void setGERARPARESCISAO(String gERARPARESCISAO) {
		GERARPARESCISAO = gERARPARESCISAO;
	}

	@Override
	public void setSTATUS(BigDecimal sTATUS) {
		STATUS = sTATUS;
	}

	public void setNAORECALCULA(String nAORECALCULA) {
		NAORECALCULA = nAORECALCULA;
	}

	public void setDISSIDIO(String dISSIDIO) {
		DISSIDIO = dISSIDIO;
	}

	public void setDSC(String dSC) {
		DSC = dSC;
	}

}
