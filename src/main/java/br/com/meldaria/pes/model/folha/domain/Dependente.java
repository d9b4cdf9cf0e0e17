/*
 * Maps one row of table TFPDPD, keyed by CODEMP, CODFUNC and SEQUENCIA, to a plain object that
 * carries its own persistence through NativeSql over a JdbcWrapper the caller supplies. Static
 * finders read rows and build objects through the all-field constructor, while instance methods
 * insert, update or delete the row named by the object's three key fields. saveOrUpdate validates
 * the key, looks the row up and then picks insert or update. Each method that runs SQL opens its
 * own NativeSql, binds named parameters, runs one statement and releases it in a finally block,
 * rethrowing a failed query or write unchanged. toJson and toArray turn objects into Gson trees
 * and add the FILES array, which is never read from or written to the table.
 */
package br.com.meldaria.pes.model.folha.domain;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Every field except FILES is named after a TFPDPD column, and the same names are reused as SQL
 * parameter names and as JSON keys.
 */
public class Dependente {

	/**
	 * CODEMP, CODFUNC and SEQUENCIA together form the row key: every single-row query below
	 * filters on all three, and validatePK rejects the object if any of them is null.
	 */
	private BigDecimal CODEMP;
	private BigDecimal CODFUNC;
	private BigDecimal SEQUENCIA;
	private String NOMEDEPEND;
	private BigDecimal GRAUPARENTESCO;
	private String DEPENDIRF;
	private String SALFAM;
	/**
	 * Read by ehPensionista, which treats only the exact string "S" as true.
	 */
	private String PENSIONISTA;
	/**
	 * Timestamp fields are bound to SQL as they are, and toJson renders them as day/month/year
	 * text without the time of day.
	 */
	private Timestamp DTNASC;
	private BigDecimal MESDIA;
	private Timestamp DTLIMIRF;
	private Timestamp DTLIMSALFAM;
	private BigDecimal PERCPENSAO;
	private BigDecimal CODFUNCPENS;
	/**
	 * Persisted by insert and updateByPK but left out of toJson.
	 */
	private Timestamp DTALTER;
	private String CARTORIO;
	private String NROLIVROREG;
	private BigDecimal NROFOLHAREG;
	private BigDecimal CODCID;
	private String SEMATESTADO;
	private String CONVENIO;
	private String IDADEESCOLAR;
	private String SEXO;
	private String NOMEMAE;
	private Timestamp DTINICDEPEND;
	private BigDecimal MOTIVOINICIO;
	private BigDecimal MOTIVOFIM;
	private Timestamp DTFIMDEPEND;
	private String NROREG;
	private BigDecimal PERCHOMOLOGNET;
	private String CPF;
	private BigDecimal PERCHNETFGTS;
	private String ADOTIVO;
	private BigDecimal VLRPENSAO;
	/**
	 * Defaults to "N" in the key-only constructor, and insert also writes "N" when it is null;
	 * updateByPK and the full constructor keep whatever value is present, null included.
	 */
	private String DEPRPPS;
	private String INCTRAB;
	private String DNV;
	private String REPSALPENSIONISTA;
	private BigDecimal PERCREPASSEPENSIONISTA;
	private BigDecimal NACIONALIDADE;
	private String OBSDEFICIENCIA;
	private Timestamp DTLIMAUXCRE;
	private String AUXCRE;
	private String SEMATESTCRECHE;
	private BigDecimal CODPARC;
	private String TIPOPENSAO;
	/**
	 * The five CODEVEDESC fields travel together through the full constructor, both finders,
	 * insert, updateByPK and toJson; adding a column means making the same set of edits in each of
	 * those places.
	 */
	private BigDecimal CODEVEDESCM;
	private BigDecimal CODEVEDESCD;
	private BigDecimal CODEVEDESCF;
	private BigDecimal CODEVEDESCI;
	private BigDecimal CODEVEDESCU;
	/**
	 * Never read from or written to TFPDPD; of the constructors only the key-only one initialises
	 * it, objects from the finders start with it null, and toJson emits it as a JSON string.
	 */
	private JsonArray FILES;
	

	// Construtor vazio
	public Dependente() {
	}
	
	// Construtor com todos os campos da entidade
	public Dependente(BigDecimal CODEMP, BigDecimal CODFUNC, BigDecimal SEQUENCIA, String NOMEDEPEND,
			BigDecimal GRAUPARENTESCO, String DEPENDIRF, String SALFAM, String PENSIONISTA, Timestamp DTNASC,
			BigDecimal MESDIA, Timestamp DTLIMIRF, Timestamp DTLIMSALFAM, BigDecimal PERCPENSAO, BigDecimal CODFUNCPENS,
			Timestamp DTALTER, String CARTORIO, String NROLIVROREG, BigDecimal NROFOLHAREG, BigDecimal CODCID,
			String SEMATESTADO, String CONVENIO, String IDADEESCOLAR, String SEXO, String NOMEMAE,
			Timestamp DTINICDEPEND, BigDecimal MOTIVOINICIO, BigDecimal MOTIVOFIM, Timestamp DTFIMDEPEND, String NROREG,
			BigDecimal PERCHOMOLOGNET, String CPF, BigDecimal PERCHNETFGTS, String ADOTIVO, BigDecimal VLRPENSAO,
			String DEPRPPS, String INCTRAB, String DNV, String REPSALPENSIONISTA, BigDecimal PERCREPASSEPENSIONISTA,
			BigDecimal NACIONALIDADE, String OBSDEFICIENCIA, Timestamp DTLIMAUXCRE, String AUXCRE,
			String SEMATESTCRECHE, BigDecimal CODPARC, String TIPOPENSAO, BigDecimal CODEVEDESCM, BigDecimal CODEVEDESCD,
			BigDecimal CODEVEDESCF, BigDecimal CODEVEDESCI, BigDecimal CODEVEDESCU) {
		super();
		// Assigns each argument straight to its field; FILES is not a parameter and stays null, so
		// objects built here, including every finder result, report FILES as null in toJson.
		this.CODEMP = CODEMP;
		this.CODFUNC = CODFUNC;
		this.SEQUENCIA = SEQUENCIA;
		this.NOMEDEPEND = NOMEDEPEND;
		this.GRAUPARENTESCO = GRAUPARENTESCO;
		this.DEPENDIRF = DEPENDIRF;
		this.SALFAM = SALFAM;
		this.PENSIONISTA = PENSIONISTA;
		this.DTNASC = DTNASC;
		this.MESDIA = MESDIA;
		this.DTLIMIRF = DTLIMIRF;
		this.DTLIMSALFAM = DTLIMSALFAM;
		this.PERCPENSAO = PERCPENSAO;
		this.CODFUNCPENS = CODFUNCPENS;
		this.DTALTER = DTALTER;
		this.CARTORIO = CARTORIO;
		this.NROLIVROREG = NROLIVROREG;
		this.NROFOLHAREG = NROFOLHAREG;
		this.CODCID = CODCID;
		this.SEMATESTADO = SEMATESTADO;
		this.CONVENIO = CONVENIO;
		this.IDADEESCOLAR = IDADEESCOLAR;
		this.SEXO = SEXO;
		this.NOMEMAE = NOMEMAE;
		this.DTINICDEPEND = DTINICDEPEND;
		this.MOTIVOINICIO = MOTIVOINICIO;
		this.MOTIVOFIM = MOTIVOFIM;
		this.DTFIMDEPEND = DTFIMDEPEND;
		this.NROREG = NROREG;
		this.PERCHOMOLOGNET = PERCHOMOLOGNET;
		this.CPF = CPF;
		this.PERCHNETFGTS = PERCHNETFGTS;
		this.ADOTIVO = ADOTIVO;
		this.VLRPENSAO = VLRPENSAO;
		this.DEPRPPS = DEPRPPS;
		this.INCTRAB = INCTRAB;
		this.DNV = DNV;
		this.REPSALPENSIONISTA = REPSALPENSIONISTA;
		this.PERCREPASSEPENSIONISTA = PERCREPASSEPENSIONISTA;
		this.NACIONALIDADE = NACIONALIDADE;
		this.OBSDEFICIENCIA = OBSDEFICIENCIA;
		this.DTLIMAUXCRE = DTLIMAUXCRE;
		this.AUXCRE = AUXCRE;
		this.SEMATESTCRECHE = SEMATESTCRECHE;
		this.CODPARC = CODPARC;
		this.TIPOPENSAO = TIPOPENSAO;
		this.CODEVEDESCM = CODEVEDESCM;
		this.CODEVEDESCD = CODEVEDESCD;
		this.CODEVEDESCF = CODEVEDESCF;
		this.CODEVEDESCI = CODEVEDESCI;
		this.CODEVEDESCU = CODEVEDESCU;
	}
	
	// Construtor com os campos que compõem a chave primária
	public Dependente(BigDecimal CODEMP, BigDecimal CODFUNC, BigDecimal SEQUENCIA) {
		// Only the key is set; every other column starts null except DEPRPPS, so an insert from
		// this state binds null for every non-key column but that flag.
		this.CODEMP = CODEMP;
		this.CODFUNC = CODFUNC;
		this.SEQUENCIA = SEQUENCIA;
		this.NOMEDEPEND = null;
		this.GRAUPARENTESCO = null;
		this.DEPENDIRF = null;
		this.SALFAM = null;
		this.PENSIONISTA = null;
		this.DTNASC = null;
		this.MESDIA = null;
		this.DTLIMIRF = null;
		this.DTLIMSALFAM = null;
		this.PERCPENSAO = null;
		this.CODFUNCPENS = null;
		this.DTALTER = null;
		this.CARTORIO = null;
		this.NROLIVROREG = null;
		this.NROFOLHAREG = null;
		this.CODCID = null;
		this.SEMATESTADO = null;
		this.CONVENIO = null;
		this.IDADEESCOLAR = null;
		this.SEXO = null;
		this.NOMEMAE = null;
		this.DTINICDEPEND = null;
		this.MOTIVOINICIO = null;
		this.MOTIVOFIM = null;
		this.DTFIMDEPEND = null;
		this.NROREG = null;
		this.PERCHOMOLOGNET = null;
		this.CPF = null;
		this.PERCHNETFGTS = null;
		this.ADOTIVO = null;
		this.VLRPENSAO = null;
		// Same default that insert applies to a null DEPRPPS, so both paths write "N".
		this.DEPRPPS = "N";
		this.INCTRAB = null;
		this.DNV = null;
		this.REPSALPENSIONISTA = null;
		this.PERCREPASSEPENSIONISTA = null;
		this.NACIONALIDADE = null;
		this.OBSDEFICIENCIA = null;
		this.DTLIMAUXCRE = null;
		this.AUXCRE = null;
		this.SEMATESTCRECHE = null;
		this.CODPARC = null;
		this.TIPOPENSAO = null;
		this.CODEVEDESCM = null;
		this.CODEVEDESCD = null;
		this.CODEVEDESCF = null;
		this.CODEVEDESCI = null;
		this.CODEVEDESCU = null;
		// Starts empty rather than null, so toJson reports FILES as the string "[]" for objects
		// made here until setFILES replaces it.
		this.FILES = new JsonArray();
	}
	
	
	/**
	 * Loads the row for the given key, or returns null when none matches; the key fields of the
	 * result come from the arguments rather than from the result set.
	 */
	public static Dependente findByPK(JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC, BigDecimal SEQUENCIA) throws Exception {
						
		Dependente obj =  null;		
		NativeSql sql = null;
		ResultSet rs = null;
				
		// SELECT * lets the reads below go by column name, and the key values are passed as named
		// parameters instead of being joined into the SQL text.
		String query = "SELECT * FROM TFPDPD WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND SEQUENCIA=:SEQUENCIA";
		
		try {
			
			// A new NativeSql is built from the caller's JdbcWrapper on each call; this class
			// holds no connection of its own.
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
		
			rs = sql.executeQuery();
			
			// Only the first row is examined; an empty result leaves obj null, which is the
			// not-found signal saveOrUpdate relies on.
			if( rs.next() ) {
			
				BigDecimal CODEMP_ = rs.getBigDecimal("CODEMP");
				
				// A row whose CODEMP column reads as null is treated like no row at all, so obj
				// stays null.
				if( CODEMP_ != null ) {
				
					String NOMEDEPEND = rs.getString("NOMEDEPEND");
					BigDecimal GRAUPARENTESCO = rs.getBigDecimal("GRAUPARENTESCO");
					String DEPENDIRF = rs.getString("DEPENDIRF");
					String SALFAM = rs.getString("SALFAM");
					String PENSIONISTA = rs.getString("PENSIONISTA");
					Timestamp DTNASC = rs.getTimestamp("DTNASC");
					BigDecimal MESDIA = rs.getBigDecimal("MESDIA");
					Timestamp DTLIMIRF = rs.getTimestamp("DTLIMIRF");
					Timestamp DTLIMSALFAM = rs.getTimestamp("DTLIMSALFAM");
					BigDecimal PERCPENSAO = rs.getBigDecimal("PERCPENSAO");
					BigDecimal CODFUNCPENS = rs.getBigDecimal("CODFUNCPENS");
					Timestamp DTALTER = rs.getTimestamp("DTALTER");
					String CARTORIO = rs.getString("CARTORIO");
					String NROLIVROREG = rs.getString("NROLIVROREG");
					BigDecimal NROFOLHAREG = rs.getBigDecimal("NROFOLHAREG");
					BigDecimal CODCID = rs.getBigDecimal("CODCID");
					String SEMATESTADO = rs.getString("SEMATESTADO");
					String CONVENIO = rs.getString("CONVENIO");
					String IDADEESCOLAR = rs.getString("IDADEESCOLAR");
					String SEXO = rs.getString("SEXO");
					String NOMEMAE = rs.getString("NOMEMAE");
					Timestamp DTINICDEPEND = rs.getTimestamp("DTINICDEPEND");
					BigDecimal MOTIVOINICIO = rs.getBigDecimal("MOTIVOINICIO");
					BigDecimal MOTIVOFIM = rs.getBigDecimal("MOTIVOFIM");
					Timestamp DTFIMDEPEND = rs.getTimestamp("DTFIMDEPEND");
					String NROREG = rs.getString("NROREG");
					BigDecimal PERCHOMOLOGNET = rs.getBigDecimal("PERCHOMOLOGNET");
					String CPF = rs.getString("CPF");
					BigDecimal PERCHNETFGTS = rs.getBigDecimal("PERCHNETFGTS");
					String ADOTIVO = rs.getString("ADOTIVO");
					BigDecimal VLRPENSAO = rs.getBigDecimal("VLRPENSAO");
					String DEPRPPS = rs.getString("DEPRPPS");
					String INCTRAB = rs.getString("INCTRAB");
					String DNV = rs.getString("DNV");
					String REPSALPENSIONISTA = rs.getString("REPSALPENSIONISTA");
					BigDecimal PERCREPASSEPENSIONISTA = rs.getBigDecimal("PERCREPASSEPENSIONISTA");
					BigDecimal NACIONALIDADE = rs.getBigDecimal("NACIONALIDADE");
					String OBSDEFICIENCIA = rs.getString("OBSDEFICIENCIA");
					Timestamp DTLIMAUXCRE = rs.getTimestamp("DTLIMAUXCRE");
					String AUXCRE = rs.getString("AUXCRE");
					String SEMATESTCRECHE = rs.getString("SEMATESTCRECHE");
					BigDecimal CODPARC = rs.getBigDecimal("CODPARC");
					String TIPOPENSAO = rs.getString("TIPOPENSAO");					
					
					BigDecimal CODEVEDESCM = rs.getBigDecimal("CODEVEDESCM");
					BigDecimal CODEVEDESCD = rs.getBigDecimal("CODEVEDESCD");
					BigDecimal CODEVEDESCF = rs.getBigDecimal("CODEVEDESCF");
					BigDecimal CODEVEDESCI = rs.getBigDecimal("CODEVEDESCI");
					BigDecimal CODEVEDESCU = rs.getBigDecimal("CODEVEDESCU");
					
					// Passes the method's own key arguments rather than values read back from the
					// row; FILES is not part of this constructor and stays null.
					obj  = new Dependente(CODEMP, CODFUNC, SEQUENCIA,NOMEDEPEND, GRAUPARENTESCO, DEPENDIRF, SALFAM, 
							PENSIONISTA, DTNASC, MESDIA, DTLIMIRF, DTLIMSALFAM,PERCPENSAO, CODFUNCPENS, DTALTER, 
							CARTORIO, NROLIVROREG, NROFOLHAREG, CODCID, SEMATESTADO, CONVENIO, IDADEESCOLAR, SEXO, 
							NOMEMAE, DTINICDEPEND, MOTIVOINICIO, MOTIVOFIM, DTFIMDEPEND,NROREG, PERCHOMOLOGNET, 
							CPF, PERCHNETFGTS, ADOTIVO,VLRPENSAO, DEPRPPS, INCTRAB, DNV, REPSALPENSIONISTA, 
							PERCREPASSEPENSIONISTA,NACIONALIDADE, OBSDEFICIENCIA, DTLIMAUXCRE, AUXCRE, SEMATESTCRECHE, CODPARC, TIPOPENSAO, 
							CODEVEDESCM, CODEVEDESCD, CODEVEDESCF, CODEVEDESCI, CODEVEDESCU);
				
				}
				
			}
			
		}catch (Exception e) {	
			// Rethrows the same exception object; cleanup is left to the finally block, which runs
			// on both outcomes.
			throw e;
		}finally {
			// A failure while closing the result set is printed and swallowed so that the
			// statement release below still runs and the method's own result or exception is not
			// replaced.
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}	
			}catch (Exception e) {
				rs = null;
				e.printStackTrace();
			}
			
			if( sql != null ) { 
    			// Releases the statement whether the query succeeded or threw.
    			NativeSql.releaseResources(sql);
				sql = null;
    		}
		}
		
		// Null when the key matched nothing or the row's CODEMP was null.
		return obj;
		
	}
	
	// Busca uma informação pela PK
	public boolean existsByPK(JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC, BigDecimal SEQUENCIA) throws Exception {
				
		// Uses only its arguments, never this object's fields, so any instance can answer for any
		// key; the result is true only when a row exists and its CODEMP is not null.
		NativeSql sql = null;
		ResultSet rs = null;
				
		String query = "SELECT * FROM TFPDPD WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND SEQUENCIA=:SEQUENCIA";
		
		try {
			
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
		
			rs = sql.executeQuery();
			
			if( rs.next() ) {
			
				BigDecimal CODEMP_ = rs.getBigDecimal("CODEMP");
				
				if( CODEMP_ != null ) {
					
					// Returning from inside try still runs the finally block, so the result set
					// and statement are released on this path too.
					return true;
				
				}
				
			}
			
		}catch (Exception e) {	
			throw e;
		}finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}	
			}catch (Exception e) {
				rs = null;
				e.printStackTrace();
			}
			
			if( sql != null ) { 
    			NativeSql.releaseResources(sql);
				sql = null;
    		}
		}
		
		// Reached when there is no row or the first row's CODEMP is null.
		return false;
		
	}
	
	
	// Realiza uma busca pelo construtor dinamico
	public static List<Dependente> findByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
		
		// Delegates with an empty ordering part, so the query ends with the caller's WHERE text.
		return Dependente.findByCriteria(jdbc, where, params, "");
		
	}
	
	
	// Realiza uma busca pelo construtor dinamico
	public static List<Dependente> findByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params, String orderBy) throws Exception {
				
		// The caller supplies raw SQL for the condition and ordering, and the map supplies values
		// for the named parameters that text references; params must not be null because its size
		// is read.
		NativeSql sql = null;
		ResultSet rs = null;
		List<Dependente> list = null;
		
		// where and orderBy are joined with no separator, so orderBy needs its own leading space:
		// where "CODEMP = :CODEMP" and orderBy " ORDER BY SEQUENCIA" give "SELECT * FROM TFPDPD
		// WHERE CODEMP = :CODEMP ORDER BY SEQUENCIA".
		String query = "SELECT * FROM TFPDPD WHERE " + where + orderBy;
		
		try {
			
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			
			// Each map entry is bound under its key name; an empty map binds nothing, which suits
			// a condition with no placeholders.
			if( params.size() > 0 ) {
			
				for( String param : params.keySet() ) {
				
					sql.setNamedParameter(param, params.get(param));
				
				}
			
			}
		
			// Created before the query runs, so no matching rows yields an empty list; the method
			// never returns null, since any failure is rethrown instead.
			list = new ArrayList<Dependente>();
			rs = sql.executeQuery();
			
			while( rs.next() ) {
			
				// Unlike findByPK, the key columns are read from each row and no null-CODEMP check
				// is made, so every returned row becomes an object.
				BigDecimal CODEMP = rs.getBigDecimal("CODEMP");
				BigDecimal CODFUNC = rs.getBigDecimal("CODFUNC");
				BigDecimal SEQUENCIA = rs.getBigDecimal("SEQUENCIA");
				String NOMEDEPEND = rs.getString("NOMEDEPEND");
				BigDecimal GRAUPARENTESCO = rs.getBigDecimal("GRAUPARENTESCO");
				String DEPENDIRF = rs.getString("DEPENDIRF");
				String SALFAM = rs.getString("SALFAM");
				String PENSIONISTA = rs.getString("PENSIONISTA");
				Timestamp DTNASC = rs.getTimestamp("DTNASC");
				BigDecimal MESDIA = rs.getBigDecimal("MESDIA");
				Timestamp DTLIMIRF = rs.getTimestamp("DTLIMIRF");
				Timestamp DTLIMSALFAM = rs.getTimestamp("DTLIMSALFAM");
				BigDecimal PERCPENSAO = rs.getBigDecimal("PERCPENSAO");
				BigDecimal CODFUNCPENS = rs.getBigDecimal("CODFUNCPENS");
				Timestamp DTALTER = rs.getTimestamp("DTALTER");
				String CARTORIO = rs.getString("CARTORIO");
				String NROLIVROREG = rs.getString("NROLIVROREG");
				BigDecimal NROFOLHAREG = rs.getBigDecimal("NROFOLHAREG");
				BigDecimal CODCID = rs.getBigDecimal("CODCID");
				String SEMATESTADO = rs.getString("SEMATESTADO");
				String CONVENIO = rs.getString("CONVENIO");
				String IDADEESCOLAR = rs.getString("IDADEESCOLAR");
				String SEXO = rs.getString("SEXO");
				String NOMEMAE = rs.getString("NOMEMAE");
				Timestamp DTINICDEPEND = rs.getTimestamp("DTINICDEPEND");
				BigDecimal MOTIVOINICIO = rs.getBigDecimal("MOTIVOINICIO");
				BigDecimal MOTIVOFIM = rs.getBigDecimal("MOTIVOFIM");
				Timestamp DTFIMDEPEND = rs.getTimestamp("DTFIMDEPEND");
				String NROREG = rs.getString("NROREG");
				BigDecimal PERCHOMOLOGNET = rs.getBigDecimal("PERCHOMOLOGNET");
				String CPF = rs.getString("CPF");
				BigDecimal PERCHNETFGTS = rs.getBigDecimal("PERCHNETFGTS");
				String ADOTIVO = rs.getString("ADOTIVO");
				BigDecimal VLRPENSAO = rs.getBigDecimal("VLRPENSAO");
				String DEPRPPS = rs.getString("DEPRPPS");
				String INCTRAB = rs.getString("INCTRAB");
				String DNV = rs.getString("DNV");
				String REPSALPENSIONISTA = rs.getString("REPSALPENSIONISTA");
				BigDecimal PERCREPASSEPENSIONISTA = rs.getBigDecimal("PERCREPASSEPENSIONISTA");
				BigDecimal NACIONALIDADE = rs.getBigDecimal("NACIONALIDADE");
				String OBSDEFICIENCIA = rs.getString("OBSDEFICIENCIA");
				Timestamp DTLIMAUXCRE = rs.getTimestamp("DTLIMAUXCRE");
				String AUXCRE = rs.getString("AUXCRE");
				String SEMATESTCRECHE = rs.getString("SEMATESTCRECHE");
				BigDecimal CODPARC = rs.getBigDecimal("CODPARC");
				String TIPOPENSAO = rs.getString("TIPOPENSAO");

				
				BigDecimal CODEVEDESCM = rs.getBigDecimal("CODEVEDESCM");
				BigDecimal CODEVEDESCD = rs.getBigDecimal("CODEVEDESCD");
				BigDecimal CODEVEDESCF = rs.getBigDecimal("CODEVEDESCF");
				BigDecimal CODEVEDESCI = rs.getBigDecimal("CODEVEDESCI");
				BigDecimal CODEVEDESCU = rs.getBigDecimal("CODEVEDESCU");
				
				Dependente obj  = new Dependente(CODEMP, CODFUNC, SEQUENCIA,NOMEDEPEND, GRAUPARENTESCO, DEPENDIRF, SALFAM, 
						PENSIONISTA, DTNASC, MESDIA, DTLIMIRF, DTLIMSALFAM,PERCPENSAO, CODFUNCPENS, DTALTER, 
						CARTORIO, NROLIVROREG, NROFOLHAREG, CODCID, SEMATESTADO, CONVENIO, IDADEESCOLAR, SEXO, 
						NOMEMAE, DTINICDEPEND, MOTIVOINICIO, MOTIVOFIM, DTFIMDEPEND,NROREG, PERCHOMOLOGNET, 
						CPF, PERCHNETFGTS, ADOTIVO,VLRPENSAO, DEPRPPS, INCTRAB, DNV, REPSALPENSIONISTA, 
						PERCREPASSEPENSIONISTA,NACIONALIDADE, OBSDEFICIENCIA, DTLIMAUXCRE, AUXCRE, SEMATESTCRECHE, CODPARC, TIPOPENSAO,
						CODEVEDESCM, CODEVEDESCD, CODEVEDESCF, CODEVEDESCI, CODEVEDESCU);
				
				// Objects are added in result-set order, which follows orderBy when one is given.
				list.add(obj);
			
			}
			
		}catch (Exception e) {	
			throw e;
		}finally {
			// Same cleanup order as findByPK: a close error on the result set is printed, then the
			// statement is released.
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}	
			}catch (Exception e) {
				rs = null;
				e.printStackTrace();
			}
			
			if( sql != null ) { 
    			NativeSql.releaseResources(sql);
				sql = null;
    		}
		}
		
		return list;
		
	}
	
	// Atualiza a entidade atual, se não existir, será criado, baseado no findByPK
	public void saveOrUpdate(JdbcWrapper jdbc) throws Exception {
		
		// validatePK runs first so a null key fails before any query is issued; the existence
		// check then decides between insert and updateByPK, each of which writes every column from
		// this object's fields.
		try {
		
			validatePK();
			
			// A full row load serves as the existence check; a row with a null CODEMP counts as
			// missing and leads to an insert.
			Dependente obj = findByPK(jdbc, CODEMP, CODFUNC, SEQUENCIA);
			
			if( obj == null ) {
			
				insert(jdbc);
			
			}else {
			
				updateByPK(jdbc);
			
			}
			
		}catch (Exception e) {	
			// Errors from validation, lookup or the write reach the caller unchanged.
			throw e;
		}
		
	}
	
	// Valida os dados da PK
	public void validatePK() throws Exception {
		
		// All three key parts must be set; CODEMP=1, CODFUNC=20, SEQUENCIA=null fails with a
		// message ending "[CODEMP: 1 | CODFUNC: 20 | SEQUENCIA: null]".
		if( CODEMP == null || CODFUNC == null || SEQUENCIA == null ) {
			
			// The IllegalArgumentException is handed to SKError.registry with level ERROR and the
			// code PES_E01541, and whatever registry returns is what gets thrown.
			throw SKError.registry(TSLevel.ERROR, "PES_E01541", new IllegalArgumentException("Erro ao realizar operação. Motivo: Elemento da PK não pode ser nulo. [CODEMP: " + CODEMP + " | " + "CODFUNC" + ": " + CODFUNC + " | " + "SEQUENCIA" + ": " + SEQUENCIA + "]"));
			
		}
		
	}
	
	// Realiza um insert na tabela
	public void insert(JdbcWrapper jdbc) throws Exception {
				
		// Does not call validatePK itself; saveOrUpdate does, so a direct call with a null key
		// goes straight to the database.
		NativeSql sql = null;
				
		// The column list and the VALUES list must stay in the same order, because each column
		// takes the placeholder at its position even though values are bound by name; a new column
		// goes into both lists and into the bindings below.
		String query = "INSERT INTO TFPDPD ("
				+ "CODEMP,"
				+ "CODFUNC,"
				+ "SEQUENCIA,"
				+ "NOMEDEPEND,"
				+ "GRAUPARENTESCO,"
				+ "DEPENDIRF,"
				+ "SALFAM,"
				+ "PENSIONISTA,"
				+ "DTNASC,"
				+ "MESDIA,"
				+ "DTLIMIRF,"
				+ "DTLIMSALFAM,"
				+ "PERCPENSAO,"
				+ "CODFUNCPENS,"
				+ "DTALTER,"
				+ "CARTORIO,"
				+ "NROLIVROREG,"
				+ "NROFOLHAREG,"
				+ "CODCID,"
				+ "SEMATESTADO,"
				+ "CONVENIO,"
				+ "IDADEESCOLAR,"
				+ "SEXO,"
				+ "NOMEMAE,"
				+ "DTINICDEPEND,"
				+ "MOTIVOINICIO,"
				+ "MOTIVOFIM,"
				+ "DTFIMDEPEND,"
				+ "NROREG,"
				+ "PERCHOMOLOGNET,"
				+ "CPF,"
				+ "PERCHNETFGTS,"
				+ "ADOTIVO,"
				+ "VLRPENSAO,"
				+ "DEPRPPS,"
				+ "INCTRAB,"
				+ "DNV,"
				+ "REPSALPENSIONISTA,"
				+ "PERCREPASSEPENSIONISTA,"
				+ "NACIONALIDADE,"
				+ "OBSDEFICIENCIA,"
				+ "DTLIMAUXCRE,"
				+ "AUXCRE,"
				+ "SEMATESTCRECHE,"
				+ "TIPOPENSAO,"
				+ "CODPARC,"
				+ "CODEVEDESCM,"
				+ "CODEVEDESCD,"
				+ "CODEVEDESCF,"
				+ "CODEVEDESCI,"
				+ "CODEVEDESCU"
				+ ")"
				+ "VALUES (" +
				":CODEMP," +
				":CODFUNC," +
				":SEQUENCIA," +
				":NOMEDEPEND," +
				":GRAUPARENTESCO," +
				":DEPENDIRF," +
				":SALFAM," +
				":PENSIONISTA," +
				":DTNASC," +
				":MESDIA," +
				":DTLIMIRF," +
				":DTLIMSALFAM," +
				":PERCPENSAO," +
				":CODFUNCPENS," +
				":DTALTER," +
				":CARTORIO," +
				":NROLIVROREG," +
				":NROFOLHAREG," +
				":CODCID," +
				":SEMATESTADO," +
				":CONVENIO," +
				":IDADEESCOLAR," +
				":SEXO," +
				":NOMEMAE," +
				":DTINICDEPEND," +
				":MOTIVOINICIO," +
				":MOTIVOFIM," +
				":DTFIMDEPEND," +
				":NROREG," +
				":PERCHOMOLOGNET," +
				":CPF," +
				":PERCHNETFGTS," +
				":ADOTIVO," +
				":VLRPENSAO," +
				":DEPRPPS," +
				":INCTRAB," +
				":DNV," +
				":REPSALPENSIONISTA," +
				":PERCREPASSEPENSIONISTA," +
				":NACIONALIDADE," +
				":OBSDEFICIENCIA," +
				":DTLIMAUXCRE," +
				":AUXCRE," +
				":SEMATESTCRECHE," +
				":TIPOPENSAO," +
				":CODPARC," +
				":CODEVEDESCM," +
				":CODEVEDESCD," +
				":CODEVEDESCF," +
				":CODEVEDESCI," +
				":CODEVEDESCU" +
				")";
		
		try {
			
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			// Binding order need not follow the column list (CODPARC is bound before TIPOPENSAO
			// here but listed after it), since each value is matched by its parameter name.
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
			sql.setNamedParameter("NOMEDEPEND", NOMEDEPEND);
			sql.setNamedParameter("GRAUPARENTESCO", GRAUPARENTESCO);
			sql.setNamedParameter("DEPENDIRF", DEPENDIRF);
			sql.setNamedParameter("SALFAM", SALFAM);
			sql.setNamedParameter("PENSIONISTA", PENSIONISTA);
			sql.setNamedParameter("DTNASC", DTNASC);
			sql.setNamedParameter("MESDIA", MESDIA);
			sql.setNamedParameter("DTLIMIRF", DTLIMIRF);
			sql.setNamedParameter("DTLIMSALFAM", DTLIMSALFAM);
			sql.setNamedParameter("PERCPENSAO", PERCPENSAO);
			sql.setNamedParameter("CODFUNCPENS", CODFUNCPENS);
			sql.setNamedParameter("DTALTER", DTALTER);
			sql.setNamedParameter("CARTORIO", CARTORIO);
			sql.setNamedParameter("NROLIVROREG", NROLIVROREG);
			sql.setNamedParameter("NROFOLHAREG", NROFOLHAREG);
			sql.setNamedParameter("CODCID", CODCID);
			sql.setNamedParameter("SEMATESTADO", SEMATESTADO);
			sql.setNamedParameter("CONVENIO", CONVENIO);
			sql.setNamedParameter("IDADEESCOLAR", IDADEESCOLAR);
			sql.setNamedParameter("SEXO", SEXO);
			sql.setNamedParameter("NOMEMAE", NOMEMAE);
			sql.setNamedParameter("DTINICDEPEND", DTINICDEPEND);
			sql.setNamedParameter("MOTIVOINICIO", MOTIVOINICIO);
			sql.setNamedParameter("MOTIVOFIM", MOTIVOFIM);
			sql.setNamedParameter("DTFIMDEPEND", DTFIMDEPEND);
			sql.setNamedParameter("NROREG", NROREG);
			sql.setNamedParameter("PERCHOMOLOGNET", PERCHOMOLOGNET);
			sql.setNamedParameter("CPF", CPF);
			sql.setNamedParameter("PERCHNETFGTS", PERCHNETFGTS);
			sql.setNamedParameter("ADOTIVO", ADOTIVO);
			sql.setNamedParameter("VLRPENSAO", VLRPENSAO);
			// A null DEPRPPS is written as "N"; any other value, an empty string included, is
			// written as given.
			sql.setNamedParameter("DEPRPPS", (DEPRPPS == null ? "N" : DEPRPPS) );
			sql.setNamedParameter("INCTRAB", INCTRAB);
			sql.setNamedParameter("DNV", DNV);
			sql.setNamedParameter("REPSALPENSIONISTA", REPSALPENSIONISTA);
			sql.setNamedParameter("PERCREPASSEPENSIONISTA", PERCREPASSEPENSIONISTA);
			sql.setNamedParameter("NACIONALIDADE", NACIONALIDADE);
			sql.setNamedParameter("OBSDEFICIENCIA", OBSDEFICIENCIA);
			sql.setNamedParameter("DTLIMAUXCRE", DTLIMAUXCRE);
			sql.setNamedParameter("AUXCRE", AUXCRE);
			sql.setNamedParameter("SEMATESTCRECHE", SEMATESTCRECHE);
			sql.setNamedParameter("CODPARC", CODPARC);
			sql.setNamedParameter("TIPOPENSAO", TIPOPENSAO);
			
			sql.setNamedParameter("CODEVEDESCM", CODEVEDESCM);
			sql.setNamedParameter("CODEVEDESCD", CODEVEDESCD);
			sql.setNamedParameter("CODEVEDESCF", CODEVEDESCF);
			sql.setNamedParameter("CODEVEDESCI", CODEVEDESCI);
			sql.setNamedParameter("CODEVEDESCU", CODEVEDESCU);
			
			// The affected-row count is not checked; a key that already exists surfaces as
			// whatever exception the database and NativeSql raise.
			sql.executeUpdate();
			
		}catch (Exception e) {
			throw e;
		}finally {
			// Release runs on success and failure alike.
			if( sql != null ) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
	}
	
	// Realiza um update na tabela baseado na pk da entidade
	public void updateByPK(JdbcWrapper jdbc) throws Exception {
				
		// Writes every column from the current fields, so a field left null clears that column;
		// load the row with findByPK and change only what is needed to keep the other values.
		NativeSql sql = null;
				
		// The SET list reassigns the three key columns from the same named parameters used in
		// WHERE, so the row keeps its key through this statement.
		String query = "UPDATE TFPDPD SET "
				+ "CODEMP=:CODEMP, "
				+ "CODFUNC=:CODFUNC, "
				+ "SEQUENCIA=:SEQUENCIA, "
				+ "NOMEDEPEND=:NOMEDEPEND, "
				+ "GRAUPARENTESCO=:GRAUPARENTESCO, "
				+ "DEPENDIRF=:DEPENDIRF, "
				+ "SALFAM=:SALFAM, "
				+ "PENSIONISTA=:PENSIONISTA, "
				+ "DTNASC=:DTNASC, "
				+ "MESDIA=:MESDIA, "
				+ "DTLIMIRF=:DTLIMIRF, "
				+ "DTLIMSALFAM=:DTLIMSALFAM, "
				+ "PERCPENSAO=:PERCPENSAO, "
				+ "CODFUNCPENS=:CODFUNCPENS, "
				+ "DTALTER=:DTALTER, "
				+ "CARTORIO=:CARTORIO, "
				+ "NROLIVROREG=:NROLIVROREG, "
				+ "NROFOLHAREG=:NROFOLHAREG, "
				+ "CODCID=:CODCID, "
				+ "SEMATESTADO=:SEMATESTADO, "
				+ "CONVENIO=:CONVENIO, "
				+ "IDADEESCOLAR=:IDADEESCOLAR, "
				+ "SEXO=:SEXO, "
				+ "NOMEMAE=:NOMEMAE, "
				+ "DTINICDEPEND=:DTINICDEPEND, "
				+ "MOTIVOINICIO=:MOTIVOINICIO, "
				+ "MOTIVOFIM=:MOTIVOFIM, "
				+ "DTFIMDEPEND=:DTFIMDEPEND, "
				+ "NROREG=:NROREG, "
				+ "PERCHOMOLOGNET=:PERCHOMOLOGNET, "
				+ "CPF=:CPF, "
				+ "PERCHNETFGTS=:PERCHNETFGTS, "
				+ "ADOTIVO=:ADOTIVO, "
				+ "VLRPENSAO=:VLRPENSAO, "
				+ "DEPRPPS=:DEPRPPS, "
				+ "INCTRAB=:INCTRAB, "
				+ "DNV=:DNV, "
				+ "REPSALPENSIONISTA=:REPSALPENSIONISTA, "
				+ "PERCREPASSEPENSIONISTA=:PERCREPASSEPENSIONISTA, "
				+ "NACIONALIDADE=:NACIONALIDADE, "
				+ "OBSDEFICIENCIA=:OBSDEFICIENCIA, "
				+ "DTLIMAUXCRE=:DTLIMAUXCRE, "
				+ "AUXCRE=:AUXCRE, "
				+ "SEMATESTCRECHE=:SEMATESTCRECHE, "
				+ "CODPARC = :CODPARC,"
				+ "TIPOPENSAO = :TIPOPENSAO, "
				+ "CODEVEDESCM = :CODEVEDESCM, "
				+ "CODEVEDESCD = :CODEVEDESCD, "
				+ "CODEVEDESCF = :CODEVEDESCF, "
				+ "CODEVEDESCI = :CODEVEDESCI, "
				+ "CODEVEDESCU = :CODEVEDESCU "
				+ " WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND SEQUENCIA=:SEQUENCIA";
		
		try {
			
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
			sql.setNamedParameter("NOMEDEPEND", NOMEDEPEND);
			sql.setNamedParameter("GRAUPARENTESCO", GRAUPARENTESCO);
			sql.setNamedParameter("DEPENDIRF", DEPENDIRF);
			sql.setNamedParameter("SALFAM", SALFAM);
			sql.setNamedParameter("PENSIONISTA", PENSIONISTA);
			sql.setNamedParameter("DTNASC", DTNASC);
			sql.setNamedParameter("MESDIA", MESDIA);
			sql.setNamedParameter("DTLIMIRF", DTLIMIRF);
			sql.setNamedParameter("DTLIMSALFAM", DTLIMSALFAM);
			sql.setNamedParameter("PERCPENSAO", PERCPENSAO);
			sql.setNamedParameter("CODFUNCPENS", CODFUNCPENS);
			sql.setNamedParameter("DTALTER", DTALTER);
			sql.setNamedParameter("CARTORIO", CARTORIO);
			sql.setNamedParameter("NROLIVROREG", NROLIVROREG);
			sql.setNamedParameter("NROFOLHAREG", NROFOLHAREG);
			sql.setNamedParameter("CODCID", CODCID);
			sql.setNamedParameter("SEMATESTADO", SEMATESTADO);
			sql.setNamedParameter("CONVENIO", CONVENIO);
			sql.setNamedParameter("IDADEESCOLAR", IDADEESCOLAR);
			sql.setNamedParameter("SEXO", SEXO);
			sql.setNamedParameter("NOMEMAE", NOMEMAE);
			sql.setNamedParameter("DTINICDEPEND", DTINICDEPEND);
			sql.setNamedParameter("MOTIVOINICIO", MOTIVOINICIO);
			sql.setNamedParameter("MOTIVOFIM", MOTIVOFIM);
			sql.setNamedParameter("DTFIMDEPEND", DTFIMDEPEND);
			sql.setNamedParameter("NROREG", NROREG);
			sql.setNamedParameter("PERCHOMOLOGNET", PERCHOMOLOGNET);
			sql.setNamedParameter("CPF", CPF);
			sql.setNamedParameter("PERCHNETFGTS", PERCHNETFGTS);
			sql.setNamedParameter("ADOTIVO", ADOTIVO);
			sql.setNamedParameter("VLRPENSAO", VLRPENSAO);
			// Unlike insert, a null DEPRPPS is written here as null.
			sql.setNamedParameter("DEPRPPS", DEPRPPS);
			sql.setNamedParameter("INCTRAB", INCTRAB);
			sql.setNamedParameter("DNV", DNV);
			sql.setNamedParameter("REPSALPENSIONISTA", REPSALPENSIONISTA);
			sql.setNamedParameter("PERCREPASSEPENSIONISTA", PERCREPASSEPENSIONISTA);
			sql.setNamedParameter("NACIONALIDADE", NACIONALIDADE);
			sql.setNamedParameter("OBSDEFICIENCIA", OBSDEFICIENCIA);
			sql.setNamedParameter("DTLIMAUXCRE", DTLIMAUXCRE);
			sql.setNamedParameter("AUXCRE", AUXCRE);
			sql.setNamedParameter("SEMATESTCRECHE", SEMATESTCRECHE);
			sql.setNamedParameter("CODPARC", CODPARC);
			sql.setNamedParameter("TIPOPENSAO", TIPOPENSAO);
			
			sql.setNamedParameter("CODEVEDESCM", CODEVEDESCM);
			sql.setNamedParameter("CODEVEDESCD", CODEVEDESCD);
			sql.setNamedParameter("CODEVEDESCF", CODEVEDESCF);
			sql.setNamedParameter("CODEVEDESCI", CODEVEDESCI);
			sql.setNamedParameter("CODEVEDESCU", CODEVEDESCU);
			
			// If no row matches the key nothing changes, and this code raises no error because the
			// update count is ignored.
			sql.executeUpdate();
			
		}catch (Exception e) {
			throw e;
		}finally {
			if( sql != null ) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
	}
	
	// Realiza o DELETE na tabela baseado na PK da entidade
	public void deleteByPK(JdbcWrapper jdbc) throws Exception {
				
		// Removes the rows matching this object's three key fields without calling validatePK; a
		// key that matches nothing is not treated as an error.
		NativeSql sql =  null;
				
		String query = "DELETE FROM TFPDPD WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND SEQUENCIA=:SEQUENCIA";
		
		try {
			
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
			sql.executeUpdate();
			
		}catch (Exception e) {
			throw e;
		}finally {
			if( sql != null ) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
	}
	
	// Realiza a delecao pelo construtor dinamico
	public static void deleteByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
				
		// The caller's where text is placed after WHERE as it is, and the map gives values for its
		// named parameters.
		NativeSql sql = null;
				
		String query = "DELETE FROM TFPDPD WHERE " + where;
		
		try {
			
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			
			// An empty map is refused before the statement runs, so at least one value must be
			// bound; where "CODEMP = :CODEMP" with CODEMP mapped to 1 deletes every row whose
			// CODEMP is 1.
			if( params.size() > 0 ) {
			
				for( String param : params.keySet() ) {
				
					sql.setNamedParameter(param, params.get(param));
				
				}
			
			}else {
			
				// Thrown inside try, so it passes through the rethrow below and the finally block
				// still releases the statement.
				throw SKError.registry(TSLevel.ERROR, "PES_E01542", new IllegalArgumentException("Condições Inválidas!"));
			
			}
			
			sql.executeUpdate();
			
		}catch (Exception e) {
			throw e;
		}finally {
			if( sql != null ) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
	}
	
	// Converte os dados da entidade em uma JsonObject
	public JsonObject toJson() {

		// Created on each call, so no formatter state is shared between calls or threads; the
		// pattern keeps day, month and four-digit year and drops the time of day.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		
		// Keys use the column names; Gson stores null fields as JSON null, and BigDecimal values
		// stay numeric.
		JsonObject json =  new JsonObject();
		json.addProperty( "CODEMP", CODEMP );
		json.addProperty( "CODFUNC", CODFUNC );
		json.addProperty( "SEQUENCIA", SEQUENCIA );
		json.addProperty( "NOMEDEPEND", NOMEDEPEND );
		json.addProperty( "GRAUPARENTESCO", GRAUPARENTESCO );
		json.addProperty( "DEPENDIRF", DEPENDIRF );
		json.addProperty( "SALFAM", SALFAM );
		json.addProperty( "PENSIONISTA", PENSIONISTA );
		// Each date is formatted only when non-null, so null is never passed to format.
		json.addProperty( "DTNASC", ( DTNASC != null ? sdf.format( DTNASC ) : null ) );
		json.addProperty( "MESDIA", MESDIA );
		json.addProperty( "DTLIMIRF", ( DTLIMIRF != null ? sdf.format( DTLIMIRF ) : null ) );
		json.addProperty( "DTLIMSALFAM", ( DTLIMSALFAM != null ? sdf.format( DTLIMSALFAM ) : null ) );
		json.addProperty( "PERCPENSAO", PERCPENSAO );
		json.addProperty( "CODFUNCPENS", CODFUNCPENS );
		// DTALTER is skipped here, so the JSON carries every persisted column except that one.
		json.addProperty( "CARTORIO", CARTORIO );
		json.addProperty( "NROLIVROREG", NROLIVROREG );
		json.addProperty( "NROFOLHAREG", NROFOLHAREG );
		json.addProperty( "CODCID", CODCID );
		json.addProperty( "SEMATESTADO", SEMATESTADO );
		json.addProperty( "CONVENIO", CONVENIO );
		json.addProperty( "IDADEESCOLAR", IDADEESCOLAR );
		json.addProperty( "SEXO", SEXO );
		json.addProperty( "NOMEMAE", NOMEMAE );
		json.addProperty( "DTINICDEPEND", (DTINICDEPEND != null ? sdf.format( DTINICDEPEND ) : null) );
		json.addProperty( "MOTIVOINICIO", MOTIVOINICIO );
		json.addProperty( "MOTIVOFIM", MOTIVOFIM );
		json.addProperty( "DTFIMDEPEND", (DTFIMDEPEND != null ? sdf.format( DTFIMDEPEND ) : null) );
		json.addProperty( "NROREG", NROREG );
		json.addProperty( "PERCHOMOLOGNET", PERCHOMOLOGNET );
		json.addProperty( "CPF", CPF );
		json.addProperty( "PERCHNETFGTS", PERCHNETFGTS );
		json.addProperty( "ADOTIVO", ADOTIVO );
		json.addProperty( "VLRPENSAO", VLRPENSAO );
		json.addProperty( "DEPRPPS", DEPRPPS );
		json.addProperty( "INCTRAB", INCTRAB );
		json.addProperty( "DNV", DNV );
		json.addProperty( "REPSALPENSIONISTA", REPSALPENSIONISTA );
		json.addProperty( "PERCREPASSEPENSIONISTA", PERCREPASSEPENSIONISTA );
		json.addProperty( "NACIONALIDADE", NACIONALIDADE );
		json.addProperty( "OBSDEFICIENCIA", OBSDEFICIENCIA );
		json.addProperty( "DTLIMAUXCRE", (DTLIMAUXCRE != null ? sdf.format( DTLIMAUXCRE ) : null) );
		json.addProperty( "AUXCRE", AUXCRE );
		json.addProperty( "SEMATESTCRECHE", SEMATESTCRECHE );
		json.addProperty( "CODPARC", CODPARC );
		json.addProperty( "TIPOPENSAO", TIPOPENSAO );
		
		json.addProperty( "CODEVEDESCM", CODEVEDESCM );
		json.addProperty( "CODEVEDESCD", CODEVEDESCD );
		json.addProperty( "CODEVEDESCF", CODEVEDESCF );
		json.addProperty( "CODEVEDESCI", CODEVEDESCI );
		json.addProperty( "CODEVEDESCU", CODEVEDESCU );
		
		
		
		// FILES goes in as its JSON text, a string property rather than a nested array, so an
		// empty array reads back as "[]" and readers must parse it again.
		json.addProperty( "FILES", FILES != null ? FILES.toString() : null);
		
		return json;

	}
	
	// Converte uma lista de entidades para JsonArray
	public static JsonArray toArray( List<Dependente> lista ) {
		
		// A null list gives an empty array; elements are converted with toJson in list order, so a
		// null element fails on the call.
		JsonArray result = new JsonArray();
		
		if( lista != null ) {
		
			for( Dependente item : lista ) {
				
				JsonObject obj = item.toJson();
				result.add(obj);
			
			}
		
		}
		
		return result;
	}
	
	@Override
	public String toString() {
		// Lists the key and the fields through SEMATESTCRECHE, leaving out CODPARC, TIPOPENSAO,
		// the CODEVEDESC fields and FILES; Timestamps print in their own toString form, not the
		// toJson pattern.
		return "Dependente [CODEMP=" + CODEMP + ", CODFUNC=" + CODFUNC + ", SEQUENCIA=" + SEQUENCIA + ", NOMEDEPEND="
				+ NOMEDEPEND + ", GRAUPARENTESCO=" + GRAUPARENTESCO + ", DEPENDIRF=" + DEPENDIRF + ", SALFAM=" + SALFAM
				+ ", PENSIONISTA=" + PENSIONISTA + ", DTNASC=" + DTNASC + ", MESDIA=" + MESDIA + ", DTLIMIRF="
				+ DTLIMIRF + ", DTLIMSALFAM=" + DTLIMSALFAM + ", PERCPENSAO=" + PERCPENSAO + ", CODFUNCPENS="
				+ CODFUNCPENS + ", DTALTER=" + DTALTER + ", CARTORIO=" + CARTORIO + ", NROLIVROREG=" + NROLIVROREG
				+ ", NROFOLHAREG=" + NROFOLHAREG + ", CODCID=" + CODCID + ", SEMATESTADO=" + SEMATESTADO + ", CONVENIO="
				+ CONVENIO + ", IDADEESCOLAR=" + IDADEESCOLAR + ", SEXO=" + SEXO + ", NOMEMAE=" + NOMEMAE
				+ ", DTINICDEPEND=" + DTINICDEPEND + ", MOTIVOINICIO=" + MOTIVOINICIO + ", MOTIVOFIM=" + MOTIVOFIM
				+ ", DTFIMDEPEND=" + DTFIMDEPEND + ", NROREG=" + NROREG + ", PERCHOMOLOGNET=" + PERCHOMOLOGNET + ", CPF="
				+ CPF + ", PERCHNETFGTS=" + PERCHNETFGTS + ", ADOTIVO=" + ADOTIVO + ", VLRPENSAO=" + VLRPENSAO
				+ ", DEPRPPS=" + DEPRPPS + ", INCTRAB=" + INCTRAB + ", DNV=" + DNV + ", REPSALPENSIONISTA="
				+ REPSALPENSIONISTA + ", PERCREPASSEPENSIONISTA=" + PERCREPASSEPENSIONISTA + ", NACIONALIDADE="
				+ NACIONALIDADE + ", OBSDEFICIENCIA=" + OBSDEFICIENCIA + ", DTLIMAUXCRE=" + DTLIMAUXCRE + ", AUXCRE="
				+ AUXCRE + ", SEMATESTCRECHE=" + SEMATESTCRECHE + "]";
	}

	// GETTERS/SETTERS
	
	public BigDecimal getCODEMP() {
		// The key getters return the current fields, which are what updateByPK and deleteByPK put
		// in their WHERE clause.
		return CODEMP;
	}

	public BigDecimal getCODFUNC() {
		return CODFUNC;
	}

	public BigDecimal getSEQUENCIA() {
		return SEQUENCIA;
	}

	public String getNOMEDEPEND() {
		return NOMEDEPEND;
	}

	public BigDecimal getGRAUPARENTESCO() {
		return GRAUPARENTESCO;
	}

	public String getDEPENDIRF() {
		return DEPENDIRF;
	}

	public String getSALFAM() {
		return SALFAM;
	}

	public String getPENSIONISTA() {
		return PENSIONISTA;
	}

	public Timestamp getDTNASC() {
		return DTNASC;
	}

	public BigDecimal getMESDIA() {
		return MESDIA;
	}

	public Timestamp getDTLIMIRF() {
		return DTLIMIRF;
	}

	public Timestamp getDTLIMSALFAM() {
		return DTLIMSALFAM;
	}

	public BigDecimal getPERCPENSAO() {
		return PERCPENSAO;
	}

	public BigDecimal getCODFUNCPENS() {
		return CODFUNCPENS;
	}

	public Timestamp getDTALTER() {
		return DTALTER;
	}

	public String getCARTORIO() {
		return CARTORIO;
	}

	public String getNROLIVROREG() {
		return NROLIVROREG;
	}

	public BigDecimal getNROFOLHAREG() {
		return NROFOLHAREG;
	}

	public BigDecimal getCODCID() {
		return CODCID;
	}

	public String getSEMATESTADO() {
		return SEMATESTADO;
	}

	public String getCONVENIO() {
		return CONVENIO;
	}

	public String getIDADEESCOLAR() {
		return IDADEESCOLAR;
	}

	public String getSEXO() {
		return SEXO;
	}
	
	public String getNOMEMAE() {
		return NOMEMAE;
	}
	
	public Timestamp getDTINICDEPEND() {
		return DTINICDEPEND;
	}
	
	public BigDecimal getMOTIVOINICIO() {
		return MOTIVOINICIO;
	}
	
	public BigDecimal getMOTIVOFIM() {
		return MOTIVOFIM;
	}
	
	public Timestamp getDTFIMDEPEND() {
		return DTFIMDEPEND;
	}
	
	public String getNROREG() {
		return NROREG;
	}
	
	public BigDecimal getPERCHOMOLOGNET() {
		return PERCHOMOLOGNET;
	}
	
	public String getCPF() {
		return CPF;
	}
	
	public BigDecimal getPERCHNETFGTS() {
		return PERCHNETFGTS;
	}
	
	public String getADOTIVO() {
		return ADOTIVO;
	}
	
	public BigDecimal getVLRPENSAO() {
		return VLRPENSAO;
	}
	
	public String getDEPRPPS() {
		return DEPRPPS;
	}
	
	public String getINCTRAB() {
		return INCTRAB;
	}
	
	public String getDNV() {
		return DNV;
	}
	
	public String getREPSALPENSIONISTA() {
		return REPSALPENSIONISTA;
	}
	
	public BigDecimal getPERCREPASSEPENSIONISTA() {
		return PERCREPASSEPENSIONISTA;
	}
	
	public BigDecimal getNACIONALIDADE() {
		return NACIONALIDADE;
	}
	
	public String getOBSDEFICIENCIA() {
		return OBSDEFICIENCIA;
	}
	
	public Timestamp getDTLIMAUXCRE() {
		return DTLIMAUXCRE;
	}
	
	public String getAUXCRE() {
		return AUXCRE;
	}
	
	public String getSEMATESTCRECHE() {
		return SEMATESTCRECHE;
	}
	
	
	public BigDecimal getCODPARC() {
		return CODPARC;
	}
	
	public String getTIPOPENSAO() {
		return TIPOPENSAO;
	}

	public BigDecimal getCODEVEDESCM() {
		return CODEVEDESCM;
	}

	public BigDecimal getCODEVEDESCD() {
		return CODEVEDESCD;
	}

	public BigDecimal getCODEVEDESCF() {
		return CODEVEDESCF;
	}

	public BigDecimal getCODEVEDESCI() {
		return CODEVEDESCI;
	}

	public BigDecimal getCODEVEDESCU() {
		return CODEVEDESCU;
	}

	/**
	 * Returns the array held by this object, so changes the caller makes to it show up in the next
	 * toJson.
	 */
	public JsonArray getFILES() {
		return FILES;
	}
	
	/**
	 * Compares with the literal first so a null PENSIONISTA gives false; only the exact "S" is
	 * true, so "s" or "N" also give false.
	 */
	public Boolean ehPensionista() {
		return "S".equals(this.PENSIONISTA);
	};
	
	/**
	 * Changing a key setter redirects which row updateByPK and deleteByPK act on; it does not move
	 * a row already stored under the old key.
	 */
	public void setCODEMP(BigDecimal cODEMP) {
		CODEMP = cODEMP;
	}

	public void setCODFUNC(BigDecimal cODFUNC) {
		CODFUNC = cODFUNC;
	}

	public void setSEQUENCIA(BigDecimal sEQUENCIA) {
		SEQUENCIA = sEQUENCIA;
	}

	public void setNOMEDEPEND(String nOMEDEPEND) {
		NOMEDEPEND = nOMEDEPEND;
	}

	public void setGRAUPARENTESCO(BigDecimal gRAUPARENTESCO) {
		GRAUPARENTESCO = gRAUPARENTESCO;
	}

	public void setDEPENDIRF(String dEPENDIRF) {
		DEPENDIRF = dEPENDIRF;
	}

	public void setSALFAM(String sALFAM) {
		SALFAM = sALFAM;
	}

	public void setPENSIONISTA(String pENSIONISTA) {
		PENSIONISTA = pENSIONISTA;
	}

	public void setDTNASC(Timestamp dTNASC) {
		DTNASC = dTNASC;
	}

	public void setMESDIA(BigDecimal mESDIA) {
		MESDIA = mESDIA;
	}

	public void setDTLIMIRF(Timestamp dTLIMIRF) {
		DTLIMIRF = dTLIMIRF;
	}

	public void setDTLIMSALFAM(Timestamp dTLIMSALFAM) {
		DTLIMSALFAM = dTLIMSALFAM;
	}

	public void setPERCPENSAO(BigDecimal pERCPENSAO) {
		PERCPENSAO = pERCPENSAO;
	}

	public void setCODFUNCPENS(BigDecimal cODFUNCPENS) {
		CODFUNCPENS = cODFUNCPENS;
	}

	public void setDTALTER(Timestamp dTALTER) {
		DTALTER = dTALTER;
	}

	public void setCARTORIO(String cARTORIO) {
		CARTORIO = cARTORIO;
	}

	public void setNROLIVROREG(String nROLIVROREG) {
		NROLIVROREG = nROLIVROREG;
	}

	public void setNROFOLHAREG(BigDecimal nROFOLHAREG) {
		NROFOLHAREG = nROFOLHAREG;
	}

	public void setCODCID(BigDecimal cODCID) {
		CODCID = cODCID;
	}

	public void setSEMATESTADO(String sEMATESTADO) {
		SEMATESTADO = sEMATESTADO;
	}

	public void setCONVENIO(String cONVENIO) {
		CONVENIO = cONVENIO;
	}

	public void setIDADEESCOLAR(String iDADEESCOLAR) {
		IDADEESCOLAR = iDADEESCOLAR;
	}
	
	public void setSEXO(String sEXO) {
		SEXO = sEXO;
	}
	
	public void setNOMEMAE(String nOMEMAE) {
		NOMEMAE = nOMEMAE;
	}
	
	public void setDTINICDEPEND(Timestamp dTINICDEPEND) {
		DTINICDEPEND = dTINICDEPEND;
	}

	public void setMOTIVOINICIO(BigDecimal mOTIVOINICIO) {
		MOTIVOINICIO = mOTIVOINICIO;
	}
	
	public void setMOTIVOFIM(BigDecimal mOTIVOFIM) {
		MOTIVOFIM = mOTIVOFIM;
	}
	
	public void setDTFIMDEPEND(Timestamp dTFIMDEPEND) {
		DTFIMDEPEND = dTFIMDEPEND;
	}

	public void setNROREG(String nROREG) {
		NROREG = nROREG;
	}
	
	public void setPERCHOMOLOGNET(BigDecimal pERCHOMOLOGNET) {
		PERCHOMOLOGNET = pERCHOMOLOGNET;
	}

	public void setCPF(String cPF) {
		CPF = cPF;
	}
	
	public void setPERCHNETFGTS(BigDecimal pERCHNETFGTS) {
		PERCHNETFGTS = pERCHNETFGTS;
	}

	public void setADOTIVO(String aDOTIVO) {
		ADOTIVO = aDOTIVO;
	}

	public void setVLRPENSAO(BigDecimal vLRPENSAO) {
		VLRPENSAO = vLRPENSAO;
	}
	
	/**
	 * A null set here is written as "N" by insert but as null by updateByPK.
	 */
	public void setDEPRPPS(String dEPRPPS) {
		DEPRPPS = dEPRPPS;
	}
	
	public void setINCTRAB(String iNCTRAB) {
		INCTRAB = iNCTRAB;
	}
	
	public void setDNV(String dNV) {
		DNV = dNV;
	}
	
	public void setREPSALPENSIONISTA(String rEPSALPENSIONISTA) {
		REPSALPENSIONISTA = rEPSALPENSIONISTA;
	}
	
	public void setPERCREPASSEPENSIONISTA(BigDecimal pERCREPASSEPENSIONISTA) {
		PERCREPASSEPENSIONISTA = pERCREPASSEPENSIONISTA;
	}

	public void setNACIONALIDADE(BigDecimal nACIONALIDADE) {
		NACIONALIDADE = nACIONALIDADE;
	}

	public void setOBSDEFICIENCIA(String oBSDEFICIENCIA) {
		OBSDEFICIENCIA = oBSDEFICIENCIA;
	}
	
	public void setDTLIMAUXCRE(Timestamp dTLIMAUXCRE) {
		DTLIMAUXCRE = dTLIMAUXCRE;
	}
	
	public void setAUXCRE(String aUXCRE) {
		AUXCRE = aUXCRE;
	}
	
	public void setSEMATESTCRECHE(String sEMATESTCRECHE) {
		SEMATESTCRECHE = sEMATESTCRECHE;
	}
	
	public void setCODPARC(BigDecimal cODPARC) {
		CODPARC = cODPARC;
	}
	
	public void setTIPOPENSAO(String tIPOPENSAO) {
		TIPOPENSAO = tIPOPENSAO;
	}

	public void setCODEVEDESCM(BigDecimal cODEVEDESCM) {
		CODEVEDESCM = cODEVEDESCM;
	}

	public void setCODEVEDESCD(BigDecimal cODEVEDESCD) {
		CODEVEDESCD = cODEVEDESCD;
	}

	public void setCODEVEDESCF(BigDecimal cODEVEDESCF) {
		CODEVEDESCF = cODEVEDESCF;
	}

	public void setCODEVEDESCI(BigDecimal cODEVEDESCI) {
		CODEVEDESCI = cODEVEDESCI;
	}

	public void setCODEVEDESCU(BigDecimal cODEVEDESCU) {
		CODEVEDESCU = cODEVEDESCU;
	}

	/**
	 * Replaces the array toJson reports; the value lives only in memory and is never written to
	 * TFPDPD.
	 */
	public void setFILES(JsonArray fILES) {
		FILES = fILES;
	}

}
