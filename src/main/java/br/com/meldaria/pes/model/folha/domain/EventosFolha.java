/*
 * Maps rows of the TFPFOL table to objects with one field per column, and reads and writes those
 * rows with named-parameter SQL built through NativeSql over a JdbcWrapper the caller supplies.
 * Seven columns (CODEVENTO, SEQUENCIA, TIPEVENTO, REFERENCIA, CODEMP, CODFUNC, TIPFOLHA) form the
 * key that the by-PK queries match on and that validatePK requires to be non-null. saveOrUpdate
 * runs validatePK, then findByPK, then either insert or updateByPK, all from the instance fields.
 * The static finders rebuild objects through the full constructor, and findLastSeq returns the
 * highest SEQUENCIA among rows that share the other six key values. Each method opens its own
 * NativeSql and releases it in a finally block, and caught exceptions are rethrown unchanged.
 */
package br.com.meldaria.pes.model.folha.domain;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EventosFolha {

    /**
     * Each field holds the column of the same name. insert, updateByPK and the finders bind or
     * read all 33 of them by that exact name, so renaming a field means changing the SQL text and
     * every setNamedParameter and rs.get call as well.
     */
    private java.math.BigDecimal VLRORIGINAL;
    private java.math.BigDecimal INDORIGINAL;
    private java.sql.Timestamp DHALTER;
    private java.lang.String DIGITADO;
    private java.math.BigDecimal CODUSU;
    private java.lang.String PROTEGIDO;
    private java.lang.String USADOESOCIAL;
    /**
     * CODEVENTO is the first of the seven key fields. The key fields are declared apart here
     * (CODEVENTO, SEQUENCIA, TIPEVENTO, then REFERENCIA, CODEMP, CODFUNC, TIPFOLHA further down),
     * but every by-PK method binds all of them together.
     */
    private java.math.BigDecimal CODEVENTO;
    private java.math.BigDecimal SEQUENCIA;
    private java.math.BigDecimal VLREVENTO;
    private java.math.BigDecimal INDICE;
    private java.lang.String UNIDADE;
    private java.math.BigDecimal PRAZO;
    private java.math.BigDecimal VLRCALCULO;
    private java.lang.String OBS;
    private java.math.BigDecimal NUFIN;
    /**
     * TIPEVENTO is part of the key even though it sits among the non-key fields. It is a
     * BigDecimal, while TIPFOLHA, the other type-like key part, is a String.
     */
    private java.math.BigDecimal TIPEVENTO;
    private java.math.BigDecimal NUOCOR;
    private java.sql.Timestamp REFERENCIAORIG;
    private java.lang.String TIPFOLHAORIG;
    private java.math.BigDecimal SEQUENCIAORIG;
    private java.math.BigDecimal CODEVENTOORIG;
    private java.math.BigDecimal SEQROE;
    private java.lang.String INSCONSIG;
    private java.lang.String NRCONTR;
    private java.math.BigDecimal CODFUNCORIG;
    private java.math.BigDecimal CODEMPORIG;
    private java.math.BigDecimal CODFUNCPRINC;
    /**
     * REFERENCIA and the three fields after it are the rest of the key, so a null in any of them
     * makes validatePK throw before saveOrUpdate touches the database.
     */
    private java.sql.Timestamp REFERENCIA;
    private java.math.BigDecimal CODEMP;
    private java.math.BigDecimal CODFUNC;
    private java.lang.String TIPFOLHA;
    /**
     * CODPARCPENS is the last insert and update parameter and the last argument of the full
     * constructor. The seven-argument constructor never assigns it, so there it keeps Java's
     * default of null.
     */
    private java.math.BigDecimal CODPARCPENS;

    /**
     * Leaves every field null, key fields included, so the setters must fill all seven key parts
     * before saveOrUpdate will pass validatePK.
     */
    public EventosFolha() {
    }



	/**
	 * The arguments are positional and follow the field declaration order exactly, and findByPK
	 * and findByCriteria call it with 33 arguments in that order. Many neighbouring parameters
	 * share the type BigDecimal or String, so swapping two of them still compiles and silently
	 * stores a value in the wrong column.
	 */
	public EventosFolha(BigDecimal vLRORIGINAL, BigDecimal iNDORIGINAL,
			Timestamp dHALTER, String dIGITADO, BigDecimal cODUSU,
			String pROTEGIDO, String uSADOESOCIAL, BigDecimal cODEVENTO,
			BigDecimal sEQUENCIA, BigDecimal vLREVENTO, BigDecimal iNDICE,
			String uNIDADE, BigDecimal pRAZO, BigDecimal vLRCALCULO,
			String oBS, BigDecimal nUFIN, BigDecimal tIPEVENTO,
			BigDecimal nUOCOR, Timestamp rEFERENCIAORIG, String tIPFOLHAORIG,
			BigDecimal sEQUENCIAORIG, BigDecimal cODEVENTOORIG,
			BigDecimal sEQROE, String iNSCONSIG, String nRCONTR,
			BigDecimal cODFUNCORIG, BigDecimal cODEMPORIG,
			BigDecimal cODFUNCPRINC, Timestamp rEFERENCIA, BigDecimal cODEMP,
			BigDecimal cODFUNC, String tIPFOLHA, BigDecimal cODPARCPENS) {
		super();
		this.VLRORIGINAL = vLRORIGINAL;
		this.INDORIGINAL = iNDORIGINAL;
		this.DHALTER = dHALTER;
		this.DIGITADO = dIGITADO;
		this.CODUSU = cODUSU;
		this.PROTEGIDO = pROTEGIDO;
		this.USADOESOCIAL = uSADOESOCIAL;
		this.CODEVENTO = cODEVENTO;
		this.SEQUENCIA = sEQUENCIA;
		this.VLREVENTO = vLREVENTO;
		this.INDICE = iNDICE;
		this.UNIDADE = uNIDADE;
		this.PRAZO = pRAZO;
		this.VLRCALCULO = vLRCALCULO;
		this.OBS = oBS;
		this.NUFIN = nUFIN;
		this.TIPEVENTO = tIPEVENTO;
		this.NUOCOR = nUOCOR;
		this.REFERENCIAORIG = rEFERENCIAORIG;
		this.TIPFOLHAORIG = tIPFOLHAORIG;
		this.SEQUENCIAORIG = sEQUENCIAORIG;
		this.CODEVENTOORIG = cODEVENTOORIG;
		this.SEQROE = sEQROE;
		this.INSCONSIG = iNSCONSIG;
		this.NRCONTR = nRCONTR;
		this.CODFUNCORIG = cODFUNCORIG;
		this.CODEMPORIG = cODEMPORIG;
		this.CODFUNCPRINC = cODFUNCPRINC;
		this.REFERENCIA = rEFERENCIA;
		this.CODEMP = cODEMP;
		this.CODFUNC = cODFUNC;
		this.TIPFOLHA = tIPFOLHA;
		this.CODPARCPENS = cODPARCPENS;
	}

	/**
	 * Builds an object for a row that is not yet stored, from its seven key values, and fills the
	 * remaining columns with fixed defaults. The parameter names match the field names, so the
	 * seven key assignments need "this."; the other assignments have no parameter of the same name
	 * and reach the fields directly.
	 */
	public EventosFolha(BigDecimal CODEVENTO, BigDecimal SEQUENCIA, BigDecimal TIPEVENTO, Timestamp REFERENCIA, BigDecimal CODEMP, BigDecimal CODFUNC, String TIPFOLHA) {
	VLRORIGINAL = null;
	INDORIGINAL = null;
	// DHALTER takes the value of TimeUtils.getNow() at construction, not at insert, so an object
	// kept for a while before saving carries the earlier time.
	DHALTER = TimeUtils.getNow();
	DIGITADO = "N";
	CODUSU = null;
	PROTEGIDO = null;
	USADOESOCIAL = null;
	this.CODEVENTO = CODEVENTO;
	this.SEQUENCIA = SEQUENCIA;
	VLREVENTO = null;

	INDICE = null;
	// The defaults are DIGITADO "N", UNIDADE "V" and VLRCALCULO zero. Every other non-key column
	// assigned here is null.
	UNIDADE = "V";
	PRAZO = null;
	// VLRCALCULO starts as BigDecimal.ZERO rather than null, so an insert from this constructor
	// binds 0 for that column.
	VLRCALCULO = BigDecimal.ZERO;
	OBS = null;
	NUFIN = null;
	this.TIPEVENTO = TIPEVENTO;
	NUOCOR = null;
	REFERENCIAORIG = null;
	TIPFOLHAORIG = null;
	SEQUENCIAORIG = null;
	CODEVENTOORIG = null;
	SEQROE = null;
	INSCONSIG = null;
	NRCONTR = null;
	CODFUNCORIG = null;
	CODEMPORIG = null;
	CODFUNCPRINC = null;
	this.REFERENCIA = REFERENCIA;
	this.CODEMP = CODEMP;
	this.CODFUNC = CODFUNC;
	// No assignment to CODPARCPENS appears here, so it stays null until setCODPARCPENS is called.
	this.TIPFOLHA = TIPFOLHA;
	}
	
    /**
     * Retorna a última sequência 
     */
    public static java.math.BigDecimal findLastSeq(JdbcWrapper jdbc,java.math.BigDecimal CODEVENTO, java.math.BigDecimal TIPEVENTO, java.sql.Timestamp REFERENCIA, java.math.BigDecimal CODEMP, java.math.BigDecimal CODFUNC, java.lang.String TIPFOLHA) throws Exception {
        // Binds six of the seven key parts (all except SEQUENCIA) and asks for the largest
        // SEQUENCIA among the matching rows.
        java.math.BigDecimal sequencia = null;
		NativeSql sql = null;
        ResultSet rs = null;
        String query = "SELECT MAX(SEQUENCIA) SEQUENCIA FROM TFPFOL WHERE CODEVENTO=:CODEVENTO AND TIPEVENTO=:TIPEVENTO AND REFERENCIA=:REFERENCIA AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND TIPFOLHA=:TIPFOLHA";
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
           
            sql.setNamedParameter("CODEVENTO", CODEVENTO);
            sql.setNamedParameter("TIPEVENTO", TIPEVENTO);
            sql.setNamedParameter("REFERENCIA", REFERENCIA);
            sql.setNamedParameter("CODEMP", CODEMP);
            sql.setNamedParameter("CODFUNC", CODFUNC);
            sql.setNamedParameter("TIPFOLHA", TIPFOLHA);
            rs = sql.executeQuery();
            // An aggregate without GROUP BY yields one row even when nothing matches, and MAX over
            // no rows is SQL NULL. For example, with no rows for the given employee and event,
            // getBigDecimal returns null and the method returns null rather than zero.
            if(rs.next()) {
                sequencia = rs.getBigDecimal("SEQUENCIA");
            }
        } catch (Exception e) {
            // Rethrows the caught exception unchanged, so callers see the original failure from
            // NativeSql or the driver.
            throw e;
        } finally {
			// Releases the NativeSql in every case. This method closes no ResultSet itself, unlike
			// findByPK.
			NativeSql.releaseResources (sql);
        }
        return sequencia;
    }

    /**
     * Retorna a entidade baseado nas chaves primárias
     */
    public static EventosFolha findByPK(JdbcWrapper jdbc,java.math.BigDecimal CODEVENTO, java.math.BigDecimal SEQUENCIA, java.math.BigDecimal TIPEVENTO, java.sql.Timestamp REFERENCIA, java.math.BigDecimal CODEMP, java.math.BigDecimal CODFUNC, java.lang.String TIPFOLHA) throws Exception {
        // Returns null when no row matches. Otherwise it returns a new object whose non-key fields
        // come from the row and whose seven key fields come from this method's own arguments.
        EventosFolha obj = null;
		NativeSql sql = null;
        ResultSet rs = null;
        // Every key column is compared with "=", so a null argument binds SQL NULL, which matches
        // no row, and the method then returns null.
        String query = "SELECT * FROM TFPFOL WHERE CODEVENTO=:CODEVENTO AND SEQUENCIA=:SEQUENCIA AND TIPEVENTO=:TIPEVENTO AND REFERENCIA=:REFERENCIA AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND TIPFOLHA=:TIPFOLHA";
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            
            sql.setNamedParameter("CODEVENTO", CODEVENTO);
            sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
            sql.setNamedParameter("TIPEVENTO", TIPEVENTO);
            sql.setNamedParameter("REFERENCIA", REFERENCIA);
            sql.setNamedParameter("CODEMP", CODEMP);
            sql.setNamedParameter("CODFUNC", CODFUNC);
            sql.setNamedParameter("TIPFOLHA", TIPFOLHA);
            rs = sql.executeQuery();
            if(rs.next()) {
                java.math.BigDecimal cODEVENTO = rs.getBigDecimal("CODEVENTO");
                // Only the CODEVENTO column is checked. If a fetched row had it null, obj would
                // stay null and the row would be treated as absent.
                if(cODEVENTO != null) {
                    // Reads the 26 non-key columns by name. TIPEVENTO, REFERENCIA, CODEMP, CODFUNC
                    // and TIPFOLHA are not read, because the arguments supply them.
                    java.math.BigDecimal VLRORIGINAL = rs.getBigDecimal("VLRORIGINAL");
                    java.math.BigDecimal INDORIGINAL = rs.getBigDecimal("INDORIGINAL");
                    java.sql.Timestamp DHALTER = rs.getTimestamp("DHALTER");
                    java.lang.String DIGITADO = rs.getString("DIGITADO");
                    java.math.BigDecimal CODUSU = rs.getBigDecimal("CODUSU");
                    java.lang.String PROTEGIDO = rs.getString("PROTEGIDO");
                    java.lang.String USADOESOCIAL = rs.getString("USADOESOCIAL");
                    java.math.BigDecimal VLREVENTO = rs.getBigDecimal("VLREVENTO");
                    java.math.BigDecimal INDICE = rs.getBigDecimal("INDICE");
                    java.lang.String UNIDADE = rs.getString("UNIDADE");
                    java.math.BigDecimal PRAZO = rs.getBigDecimal("PRAZO");
                    java.math.BigDecimal VLRCALCULO = rs.getBigDecimal("VLRCALCULO");
                    java.lang.String OBS = rs.getString("OBS");
                    java.math.BigDecimal NUFIN = rs.getBigDecimal("NUFIN");
                    java.math.BigDecimal NUOCOR = rs.getBigDecimal("NUOCOR");
                    java.sql.Timestamp REFERENCIAORIG = rs.getTimestamp("REFERENCIAORIG");
                    java.lang.String TIPFOLHAORIG = rs.getString("TIPFOLHAORIG");
                    java.math.BigDecimal SEQUENCIAORIG = rs.getBigDecimal("SEQUENCIAORIG");
                    java.math.BigDecimal CODEVENTOORIG = rs.getBigDecimal("CODEVENTOORIG");
                    java.math.BigDecimal SEQROE = rs.getBigDecimal("SEQROE");
                    java.lang.String INSCONSIG = rs.getString("INSCONSIG");
                    java.lang.String NRCONTR = rs.getString("NRCONTR");
                    java.math.BigDecimal CODFUNCORIG = rs.getBigDecimal("CODFUNCORIG");
                    java.math.BigDecimal CODEMPORIG = rs.getBigDecimal("CODEMPORIG");
                    java.math.BigDecimal CODFUNCPRINC = rs.getBigDecimal("CODFUNCPRINC");
                    java.math.BigDecimal CODPARCPENS = rs.getBigDecimal("CODPARCPENS");
                    
                    // CODEVENTO and SEQUENCIA here resolve to the method parameters, not to the
                    // lower-case cODEVENTO read from the row, so the key of the returned object is
                    // exactly what the caller passed.
                    obj = new EventosFolha(VLRORIGINAL, INDORIGINAL, DHALTER, DIGITADO, CODUSU, PROTEGIDO, USADOESOCIAL, CODEVENTO, SEQUENCIA, VLREVENTO, INDICE, UNIDADE, PRAZO, VLRCALCULO, OBS, NUFIN, TIPEVENTO, NUOCOR, REFERENCIAORIG, TIPFOLHAORIG, SEQUENCIAORIG, CODEVENTOORIG, SEQROE, INSCONSIG, NRCONTR, CODFUNCORIG, CODEMPORIG, CODFUNCPRINC, REFERENCIA, CODEMP, CODFUNC, TIPFOLHA, CODPARCPENS);
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Closes the ResultSet first and then releases the NativeSql. A failure while closing
            // is printed and swallowed, so it neither hides an exception from the try block nor
            // stops the release below.
            try	 {
				if (rs != null) {
					rs.close();
					rs = null;
				}
            } catch (Exception e) {
				rs = null;
				e.printStackTrace();
            }
			// Releases the NativeSql after the ResultSet close whether or not that close failed.
			// Setting the local to null has no effect outside this method.
			if (sql != null) {
				NativeSql.releaseResources (sql);
				sql = null;
			}
        }
		return obj;
    }

    /**
     * Verifica se existe a entidade baseado nas chaves primárias
     */
    public static boolean existsByPK(JdbcWrapper jdbc, java.math.BigDecimal CODEVENTO, java.math.BigDecimal SEQUENCIA, java.math.BigDecimal TIPEVENTO, java.sql.Timestamp REFERENCIA, java.math.BigDecimal CODEMP, java.math.BigDecimal CODFUNC, java.lang.String TIPFOLHA) throws Exception {
       
		// Runs the same query as findByPK but builds no object. It is true only when a row is
		// found and its CODEVENTO is non-null.
		NativeSql sql = null;
        ResultSet rs = null;
        String query = "SELECT * FROM TFPFOL WHERE CODEVENTO=:CODEVENTO AND SEQUENCIA=:SEQUENCIA AND TIPEVENTO=:TIPEVENTO AND REFERENCIA=:REFERENCIA AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND TIPFOLHA=:TIPFOLHA";
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
           
            sql.setNamedParameter("CODEVENTO", CODEVENTO);
            sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
            sql.setNamedParameter("TIPEVENTO", TIPEVENTO);
            sql.setNamedParameter("REFERENCIA", REFERENCIA);
            sql.setNamedParameter("CODEMP", CODEMP);
            sql.setNamedParameter("CODFUNC", CODFUNC);
            sql.setNamedParameter("TIPFOLHA", TIPFOLHA);
            rs = sql.executeQuery();
            if(rs.next()) {
                java.math.BigDecimal cODEVENTO = rs.getBigDecimal("CODEVENTO");
                // Returning from inside the try still runs the finally block, so the ResultSet and
                // NativeSql are released before true reaches the caller.
                if(cODEVENTO != null) return true;
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try	 {
				if (rs != null) {
					rs.close();
					rs = null;
				}
            } catch (Exception e) {
				rs = null;
				e.printStackTrace();
            }
			if (sql != null) {
				NativeSql.releaseResources (sql);
				sql = null;
			}
        }
		// Reached when no row matched or when the CODEVENTO column was null.
		return false;
    }

    /**
     * Retorna a pesquisa baseada em critérios dinâmicos
     */
    public static List<EventosFolha> findByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
        // Runs a caller-built condition over TFPFOL and maps every returned row through the full
        // constructor, reading all 33 columns, the key columns included.
        NativeSql sql = null;
        ResultSet rs = null;
        List<EventosFolha> list = null;
        // The where text is appended after "WHERE " as given, so it must be a complete condition
        // with named markers. For example, where "CODEMP = :CODEMP AND CODFUNC = :CODFUNC" with
        // params {CODEMP=1, CODFUNC=20} returns that employee's rows. An empty where leaves a
        // dangling WHERE.
        String query = "SELECT * FROM TFPFOL WHERE " + where;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
           
            // params must not be null, since size() is called on it. An empty map binds nothing,
            // so the where text must then contain no markers. Each key is bound as a named
            // parameter with its map value.
            if (params.size() > 0) {
                for(String param : params.keySet()) {
                    sql.setNamedParameter(param, params.get(param));
                }
            }
            // The list is created before the query runs, so a query that matches no rows returns
            // an empty list, never null. Any failure is rethrown instead of returning.
            list = new ArrayList<EventosFolha>();
            rs = sql.executeQuery();
            // Rows are added in the order the ResultSet returns them. Without an ORDER BY in the
            // where text, that order is up to the database.
            while(rs.next()) {
				java.math.BigDecimal VLRORIGINAL = rs.getBigDecimal("VLRORIGINAL");
				java.math.BigDecimal INDORIGINAL = rs.getBigDecimal("INDORIGINAL");
				java.sql.Timestamp DHALTER = rs.getTimestamp("DHALTER");
				java.lang.String DIGITADO = rs.getString("DIGITADO");
				java.math.BigDecimal CODUSU = rs.getBigDecimal("CODUSU");
				java.lang.String PROTEGIDO = rs.getString("PROTEGIDO");
				java.lang.String USADOESOCIAL = rs.getString("USADOESOCIAL");
				java.math.BigDecimal CODEVENTO = rs.getBigDecimal("CODEVENTO");
				java.math.BigDecimal SEQUENCIA = rs.getBigDecimal("SEQUENCIA");
				java.math.BigDecimal VLREVENTO = rs.getBigDecimal("VLREVENTO");
				java.math.BigDecimal INDICE = rs.getBigDecimal("INDICE");
				java.lang.String UNIDADE = rs.getString("UNIDADE");
				java.math.BigDecimal PRAZO = rs.getBigDecimal("PRAZO");
				java.math.BigDecimal VLRCALCULO = rs.getBigDecimal("VLRCALCULO");
				java.lang.String OBS = rs.getString("OBS");
				java.math.BigDecimal NUFIN = rs.getBigDecimal("NUFIN");
				java.math.BigDecimal TIPEVENTO = rs.getBigDecimal("TIPEVENTO");
				java.math.BigDecimal NUOCOR = rs.getBigDecimal("NUOCOR");
				java.sql.Timestamp REFERENCIAORIG = rs.getTimestamp("REFERENCIAORIG");
				java.lang.String TIPFOLHAORIG = rs.getString("TIPFOLHAORIG");
				java.math.BigDecimal SEQUENCIAORIG = rs.getBigDecimal("SEQUENCIAORIG");
				java.math.BigDecimal CODEVENTOORIG = rs.getBigDecimal("CODEVENTOORIG");
				java.math.BigDecimal SEQROE = rs.getBigDecimal("SEQROE");
				java.lang.String INSCONSIG = rs.getString("INSCONSIG");
				java.lang.String NRCONTR = rs.getString("NRCONTR");
				java.math.BigDecimal CODFUNCORIG = rs.getBigDecimal("CODFUNCORIG");
				java.math.BigDecimal CODEMPORIG = rs.getBigDecimal("CODEMPORIG");
				java.math.BigDecimal CODFUNCPRINC = rs.getBigDecimal("CODFUNCPRINC");
				java.sql.Timestamp REFERENCIA = rs.getTimestamp("REFERENCIA");
				java.math.BigDecimal CODEMP = rs.getBigDecimal("CODEMP");
				java.math.BigDecimal CODFUNC = rs.getBigDecimal("CODFUNC");
				java.lang.String TIPFOLHA = rs.getString("TIPFOLHA");
				java.math.BigDecimal CODPARCPENS = rs.getBigDecimal("CODPARCPENS");
				
				// Uses the same positional argument order as the full constructor, so a column
				// added to the table has to go into this call, findByPK, insert and updateByPK at
				// the same position.
				EventosFolha obj = new EventosFolha(VLRORIGINAL, INDORIGINAL, DHALTER, DIGITADO, CODUSU, PROTEGIDO, USADOESOCIAL, CODEVENTO, SEQUENCIA, VLREVENTO, INDICE, UNIDADE, PRAZO, VLRCALCULO, OBS, NUFIN, TIPEVENTO, NUOCOR, REFERENCIAORIG, TIPFOLHAORIG, SEQUENCIAORIG, CODEVENTOORIG, SEQROE, INSCONSIG, NRCONTR, CODFUNCORIG, CODEMPORIG, CODFUNCPRINC, REFERENCIA, CODEMP, CODFUNC, TIPFOLHA, CODPARCPENS);
				
                list.add(obj);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try	 {
				if (rs != null) {
					rs.close();
					rs = null;
				}
            } catch (Exception e) {
				rs = null;
				e.printStackTrace();
            }
			if (sql != null) {
				NativeSql.releaseResources (sql);
				sql = null;
			}
        }
        return list;
    }

    /**
     * Salva uma entidade baseado se encontra ou não na base, caso exista será realizado update caso contrário, será inserido a entidade
     */
    public void saveOrUpdate(JdbcWrapper jdbc) throws Exception{
        // Decides between insert and update by reading the row first, which costs one extra query
        // per save. A missing key part fails in validatePK before any SQL runs.
        try {
			validatePK();
			// Looks up the row by the object's current key fields. Changing a key field with a
			// setter therefore aims this lookup, and the update after it, at a different row.
			EventosFolha obj = findByPK(jdbc, CODEVENTO, SEQUENCIA, TIPEVENTO, REFERENCIA, CODEMP, CODFUNC, TIPFOLHA);
			if(obj == null) {
				// No matching row was found, so all 33 current field values are inserted as a new
				// row.
				insert(jdbc);
			} else {
				// A row exists, so every column of that row is overwritten with the current field
				// values, nulls included. Fields left null on this object clear the stored values.
				updateByPK(jdbc);
			}
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Valida as PK dessa entidade antes do insert e update
     */
    public void validatePK() throws Exception {
        // Checks only for null. Values such as zero or an empty String pass, and the message lists
        // all seven key parts with their current values, for example "CODEVENTO: null", so the
        // failing part can be seen.
        if(CODEVENTO == null || SEQUENCIA == null || TIPEVENTO == null || REFERENCIA == null || CODEMP == null || CODFUNC == null || TIPFOLHA == null) {
            // The IllegalArgumentException is wrapped through SKError.registry with level ERROR
            // and an error code, and the returned object is thrown.
            throw SKError.registry(TSLevel.ERROR, "PES_E00761", new IllegalArgumentException("Erro ao realizar operação. Motivo: Elemento da PK não pode ser nulo. ["+"CODEVENTO"+": "+CODEVENTO+" | "+"SEQUENCIA"+": "+SEQUENCIA+" | "+"TIPEVENTO"+": "+TIPEVENTO+" | "+"REFERENCIA"+": "+REFERENCIA+" | "+"CODEMP"+": "+CODEMP+" | "+"CODFUNC"+": "+CODFUNC+" | "+"TIPFOLHA"+": "+TIPFOLHA+"]"));
        }
    }

    /**
     * Insere a entidade na base
     */
    public void insert(JdbcWrapper jdbc) throws Exception {
		// Inserts all 33 fields as they stand. It does not call validatePK itself, so a direct
		// call with a null key part reaches the database unchecked.
		NativeSql sql = null;
        // The column list and the VALUES markers follow the same order as the field declarations,
        // and each marker is bound by name below, so the binding order does not affect the result.
        String query = "INSERT INTO TFPFOL (VLRORIGINAL,INDORIGINAL,DHALTER,DIGITADO,CODUSU,PROTEGIDO,USADOESOCIAL,CODEVENTO,SEQUENCIA,VLREVENTO,INDICE,UNIDADE,PRAZO,VLRCALCULO,OBS,NUFIN,TIPEVENTO,NUOCOR,REFERENCIAORIG,TIPFOLHAORIG,SEQUENCIAORIG,CODEVENTOORIG,SEQROE,INSCONSIG,NRCONTR,CODFUNCORIG,CODEMPORIG,CODFUNCPRINC,REFERENCIA,CODEMP,CODFUNC,TIPFOLHA,CODPARCPENS)VALUES (:VLRORIGINAL,:INDORIGINAL,:DHALTER,:DIGITADO,:CODUSU,:PROTEGIDO,:USADOESOCIAL,:CODEVENTO,:SEQUENCIA,:VLREVENTO,:INDICE,:UNIDADE,:PRAZO,:VLRCALCULO,:OBS,:NUFIN,:TIPEVENTO,:NUOCOR,:REFERENCIAORIG,:TIPFOLHAORIG,:SEQUENCIAORIG,:CODEVENTOORIG,:SEQROE,:INSCONSIG,:NRCONTR,:CODFUNCORIG,:CODEMPORIG,:CODFUNCPRINC,:REFERENCIA,:CODEMP,:CODFUNC,:TIPFOLHA,:CODPARCPENS)";
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
           
            sql.setNamedParameter("VLRORIGINAL", VLRORIGINAL);
            sql.setNamedParameter("INDORIGINAL", INDORIGINAL);
            sql.setNamedParameter("DHALTER", DHALTER);
            sql.setNamedParameter("DIGITADO", DIGITADO);
            sql.setNamedParameter("CODUSU", CODUSU);
            sql.setNamedParameter("PROTEGIDO", PROTEGIDO);
            sql.setNamedParameter("USADOESOCIAL", USADOESOCIAL);
            sql.setNamedParameter("CODEVENTO", CODEVENTO);
            sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
            sql.setNamedParameter("VLREVENTO", VLREVENTO);
            sql.setNamedParameter("INDICE", INDICE);
            sql.setNamedParameter("UNIDADE", UNIDADE);
            sql.setNamedParameter("PRAZO", PRAZO);
            sql.setNamedParameter("VLRCALCULO", VLRCALCULO);
            sql.setNamedParameter("OBS", OBS);
            sql.setNamedParameter("NUFIN", NUFIN);
            sql.setNamedParameter("TIPEVENTO", TIPEVENTO);
            sql.setNamedParameter("NUOCOR", NUOCOR);
            sql.setNamedParameter("REFERENCIAORIG", REFERENCIAORIG);
            sql.setNamedParameter("TIPFOLHAORIG", TIPFOLHAORIG);
            sql.setNamedParameter("SEQUENCIAORIG", SEQUENCIAORIG);
            sql.setNamedParameter("CODEVENTOORIG", CODEVENTOORIG);
            sql.setNamedParameter("SEQROE", SEQROE);
            sql.setNamedParameter("INSCONSIG", INSCONSIG);
            sql.setNamedParameter("NRCONTR", NRCONTR);
            sql.setNamedParameter("CODFUNCORIG", CODFUNCORIG);
            sql.setNamedParameter("CODEMPORIG", CODEMPORIG);
            sql.setNamedParameter("CODFUNCPRINC", CODFUNCPRINC);
            sql.setNamedParameter("REFERENCIA", REFERENCIA);
            sql.setNamedParameter("CODEMP", CODEMP);
            sql.setNamedParameter("CODFUNC", CODFUNC);
            sql.setNamedParameter("TIPFOLHA", TIPFOLHA);
            sql.setNamedParameter("CODPARCPENS", CODPARCPENS);
            // Executes the insert. A duplicate key or constraint failure surfaces as the rethrown
            // exception, and nothing is retried.
            sql.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
			if (sql != null) {
				NativeSql.releaseResources (sql);
				sql = null;
			}
        }
    }

    /**
     * Altera a entidade baseado na PK
     */
    public void updateByPK(JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
        // The WHERE clause reuses the same named parameters as SET, so the statement matches the
        // row whose key equals this object's current key fields and writes those same key values
        // back. It cannot move a row to a new key; a changed key simply matches a different row or
        // none.
        String query = "UPDATE TFPFOL SET VLRORIGINAL=:VLRORIGINAL, INDORIGINAL=:INDORIGINAL, DHALTER=:DHALTER, DIGITADO=:DIGITADO, CODUSU=:CODUSU, PROTEGIDO=:PROTEGIDO, USADOESOCIAL=:USADOESOCIAL, CODEVENTO=:CODEVENTO, SEQUENCIA=:SEQUENCIA, VLREVENTO=:VLREVENTO, INDICE=:INDICE, UNIDADE=:UNIDADE, PRAZO=:PRAZO, VLRCALCULO=:VLRCALCULO, OBS=:OBS, NUFIN=:NUFIN, TIPEVENTO=:TIPEVENTO, NUOCOR=:NUOCOR, REFERENCIAORIG=:REFERENCIAORIG, TIPFOLHAORIG=:TIPFOLHAORIG, SEQUENCIAORIG=:SEQUENCIAORIG, CODEVENTOORIG=:CODEVENTOORIG, SEQROE=:SEQROE, INSCONSIG=:INSCONSIG, NRCONTR=:NRCONTR, CODFUNCORIG=:CODFUNCORIG, CODEMPORIG=:CODEMPORIG, CODFUNCPRINC=:CODFUNCPRINC, REFERENCIA=:REFERENCIA, CODEMP=:CODEMP, CODFUNC=:CODFUNC, TIPFOLHA=:TIPFOLHA, CODPARCPENS=:CODPARCPENS WHERE CODEVENTO=:CODEVENTO AND SEQUENCIA=:SEQUENCIA AND TIPEVENTO=:TIPEVENTO AND REFERENCIA=:REFERENCIA AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND TIPFOLHA=:TIPFOLHA";
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
           
            sql.setNamedParameter("VLRORIGINAL", VLRORIGINAL);
            sql.setNamedParameter("INDORIGINAL", INDORIGINAL);
            sql.setNamedParameter("DHALTER", DHALTER);
            sql.setNamedParameter("DIGITADO", DIGITADO);
            sql.setNamedParameter("CODUSU", CODUSU);
            sql.setNamedParameter("PROTEGIDO", PROTEGIDO);
            sql.setNamedParameter("USADOESOCIAL", USADOESOCIAL);
            // Binding each key name once serves both the SET and the WHERE occurrences of that
            // name in the statement.
            sql.setNamedParameter("CODEVENTO", CODEVENTO);
            sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
            sql.setNamedParameter("VLREVENTO", VLREVENTO);
            sql.setNamedParameter("INDICE", INDICE);
            sql.setNamedParameter("UNIDADE", UNIDADE);
            sql.setNamedParameter("PRAZO", PRAZO);
            sql.setNamedParameter("VLRCALCULO", VLRCALCULO);
            sql.setNamedParameter("OBS", OBS);
            sql.setNamedParameter("NUFIN", NUFIN);
            sql.setNamedParameter("TIPEVENTO", TIPEVENTO);
            sql.setNamedParameter("NUOCOR", NUOCOR);
            sql.setNamedParameter("REFERENCIAORIG", REFERENCIAORIG);
            sql.setNamedParameter("TIPFOLHAORIG", TIPFOLHAORIG);
            sql.setNamedParameter("SEQUENCIAORIG", SEQUENCIAORIG);
            sql.setNamedParameter("CODEVENTOORIG", CODEVENTOORIG);
            sql.setNamedParameter("SEQROE", SEQROE);
            sql.setNamedParameter("INSCONSIG", INSCONSIG);
            sql.setNamedParameter("NRCONTR", NRCONTR);
            sql.setNamedParameter("CODFUNCORIG", CODFUNCORIG);
            sql.setNamedParameter("CODEMPORIG", CODEMPORIG);
            sql.setNamedParameter("CODFUNCPRINC", CODFUNCPRINC);
            sql.setNamedParameter("REFERENCIA", REFERENCIA);
            sql.setNamedParameter("CODEMP", CODEMP);
            sql.setNamedParameter("CODFUNC", CODFUNC);
            sql.setNamedParameter("TIPFOLHA", TIPFOLHA);
            sql.setNamedParameter("CODPARCPENS", CODPARCPENS);
            // If no row matches the key, the update changes nothing, and this method neither
            // checks the count nor reports it.
            sql.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
			if (sql != null) {
				NativeSql.releaseResources (sql);
				sql = null;
			}
        }
    }

    /**
     * Deleta a entidade baseado na PK
     */
    public void deleteByPK(JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
        // Deletes by the object's current seven key fields. A null key part binds SQL NULL, which
        // matches no row, so nothing is deleted and no error is raised.
        String query = "DELETE FROM TFPFOL WHERE CODEVENTO=:CODEVENTO AND SEQUENCIA=:SEQUENCIA AND TIPEVENTO=:TIPEVENTO AND REFERENCIA=:REFERENCIA AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND TIPFOLHA=:TIPFOLHA";
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            
            sql.setNamedParameter("CODEVENTO", CODEVENTO);
            sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
            sql.setNamedParameter("TIPEVENTO", TIPEVENTO);
            sql.setNamedParameter("REFERENCIA", REFERENCIA);
            sql.setNamedParameter("CODEMP", CODEMP);
            sql.setNamedParameter("CODFUNC", CODFUNC);
            sql.setNamedParameter("TIPFOLHA", TIPFOLHA);
            // The number of deleted rows is not returned or checked, so deleting a row that does
            // not exist completes normally.
            sql.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
			if (sql != null) {
				NativeSql.releaseResources (sql);
				sql = null;
			}
        }
    }

    /**
     * Deleta as entidades baseado em critérios dinâmicos
     */
    public static void deleteByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
		NativeSql sql = null;
        // As in findByCriteria, the where text is appended directly after "WHERE " and its markers
        // are filled from params, but here it removes every matching row.
        String query = "DELETE FROM TFPFOL WHERE " + where;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
           
            // An empty params map is refused, so this method never runs a delete condition without
            // bound values. A null map fails at size() before anything runs.
            if (params.size() > 0) {
                for(String param : params.keySet()) {
                    sql.setNamedParameter(param, params.get(param));
                }
            } else {
                // Thrown inside the try, so it passes through the catch and the finally, and the
                // NativeSql built above is released before the error reaches the caller.
                throw SKError.registry(TSLevel.ERROR, "PES_E00762", new IllegalArgumentException("Condições Inválidas!"));
            }
            // Runs only when at least one parameter was bound. All rows that satisfy the condition
            // are deleted in one statement.
            sql.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
			if (sql != null) {
				NativeSql.releaseResources (sql);
				sql = null;
			}
        }
    }

	/**
	 * Plain accessors follow. They only read or assign their field and touch no database.
	 */
	public java.math.BigDecimal getCODPARCPENS() {
		return CODPARCPENS;
	}

	public void setCODPARCPENS(java.math.BigDecimal CODPARCPENS) {
		this.CODPARCPENS = CODPARCPENS;
	}

	public java.math.BigDecimal getVLRORIGINAL() {
		return VLRORIGINAL;
	}

	public java.math.BigDecimal getINDORIGINAL() {
		return INDORIGINAL;
	}

	public java.sql.Timestamp getDHALTER() {
		return DHALTER;
	}

	public java.lang.String getDIGITADO() {
		return DIGITADO;
	}

	public java.math.BigDecimal getCODUSU() {
		return CODUSU;
	}

	public java.lang.String getPROTEGIDO() {
		return PROTEGIDO;
	}

	public java.lang.String getUSADOESOCIAL() {
		return USADOESOCIAL;
	}

	public java.math.BigDecimal getCODEVENTO() {
		return CODEVENTO;
	}

	public java.math.BigDecimal getSEQUENCIA() {
		return SEQUENCIA;
	}

	public java.math.BigDecimal getVLREVENTO() {
		return VLREVENTO;
	}

	public java.math.BigDecimal getINDICE() {
		return INDICE;
	}

	public java.lang.String getUNIDADE() {
		return UNIDADE;
	}

	public java.math.BigDecimal getPRAZO() {
		return PRAZO;
	}

	public java.math.BigDecimal getVLRCALCULO() {
		return VLRCALCULO;
	}

	public java.lang.String getOBS() {
		return OBS;
	}

	public java.math.BigDecimal getNUFIN() {
		return NUFIN;
	}

	public java.math.BigDecimal getTIPEVENTO() {
		return TIPEVENTO;
	}

	public java.math.BigDecimal getNUOCOR() {
		return NUOCOR;
	}

	public java.sql.Timestamp getREFERENCIAORIG() {
		return REFERENCIAORIG;
	}

	public java.lang.String getTIPFOLHAORIG() {
		return TIPFOLHAORIG;
	}

	public java.math.BigDecimal getSEQUENCIAORIG() {
		return SEQUENCIAORIG;
	}

	public java.math.BigDecimal getCODEVENTOORIG() {
		return CODEVENTOORIG;
	}

	public java.math.BigDecimal getSEQROE() {
		return SEQROE;
	}

	public java.lang.String getINSCONSIG() {
		return INSCONSIG;
	}

	public java.lang.String getNRCONTR() {
		return NRCONTR;
	}

	public java.math.BigDecimal getCODFUNCORIG() {
		return CODFUNCORIG;
	}

	public java.math.BigDecimal getCODEMPORIG() {
		return CODEMPORIG;
	}

	public java.math.BigDecimal getCODFUNCPRINC() {
		return CODFUNCPRINC;
	}

	public java.sql.Timestamp getREFERENCIA() {
		return REFERENCIA;
	}

	public java.math.BigDecimal getCODEMP() {
		return CODEMP;
	}

	public java.math.BigDecimal getCODFUNC() {
		return CODFUNC;
	}

	public java.lang.String getTIPFOLHA() {
		return TIPFOLHA;
	}

	/**
	 * Setters assign without any check. Validation happens only in validatePK, which saveOrUpdate
	 * calls and the other write methods do not.
	 */
	public void setVLRORIGINAL(java.math.BigDecimal VLRORIGINAL) {
		this.VLRORIGINAL = VLRORIGINAL;
	}

	public void setINDORIGINAL(java.math.BigDecimal INDORIGINAL) {
		this.INDORIGINAL = INDORIGINAL;
	}

	public void setDHALTER(java.sql.Timestamp DHALTER) {
		this.DHALTER = DHALTER;
	}

	public void setDIGITADO(java.lang.String DIGITADO) {
		this.DIGITADO = DIGITADO;
	}

	public void setCODUSU(java.math.BigDecimal CODUSU) {
		this.CODUSU = CODUSU;
	}

	public void setPROTEGIDO(java.lang.String PROTEGIDO) {
		this.PROTEGIDO = PROTEGIDO;
	}

	public void setUSADOESOCIAL(java.lang.String USADOESOCIAL) {
		this.USADOESOCIAL = USADOESOCIAL;
	}

	/**
	 * Assigning a key field changes which row saveOrUpdate, updateByPK and deleteByPK target,
	 * because those methods read the key from the fields at call time.
	 */
	public void setCODEVENTO(java.math.BigDecimal CODEVENTO) {
		this.CODEVENTO = CODEVENTO;
	}

	public void setSEQUENCIA(java.math.BigDecimal SEQUENCIA) {
		this.SEQUENCIA = SEQUENCIA;
	}

	public void setVLREVENTO(java.math.BigDecimal VLREVENTO) {
		this.VLREVENTO = VLREVENTO;
	}

	public void setINDICE(java.math.BigDecimal INDICE) {
		this.INDICE = INDICE;
	}

	public void setUNIDADE(java.lang.String UNIDADE) {
		this.UNIDADE = UNIDADE;
	}

	public void setPRAZO(java.math.BigDecimal PRAZO) {
		this.PRAZO = PRAZO;
	}

	public void setVLRCALCULO(java.math.BigDecimal VLRCALCULO) {
		this.VLRCALCULO = VLRCALCULO;
	}

	public void setOBS(java.lang.String OBS) {
		this.OBS = OBS;
	}

	public void setNUFIN(java.math.BigDecimal NUFIN) {
		this.NUFIN = NUFIN;
	}

	public void setTIPEVENTO(java.math.BigDecimal TIPEVENTO) {
		this.TIPEVENTO = TIPEVENTO;
	}

	public void setNUOCOR(java.math.BigDecimal NUOCOR) {
		this.NUOCOR = NUOCOR;
	}

	public void setREFERENCIAORIG(java.sql.Timestamp REFERENCIAORIG) {
		this.REFERENCIAORIG = REFERENCIAORIG;
	}

	public void setTIPFOLHAORIG(java.lang.String TIPFOLHAORIG) {
		this.TIPFOLHAORIG = TIPFOLHAORIG;
	}

	public void setSEQUENCIAORIG(java.math.BigDecimal SEQUENCIAORIG) {
		this.SEQUENCIAORIG = SEQUENCIAORIG;
	}

	public void setCODEVENTOORIG(java.math.BigDecimal CODEVENTOORIG) {
		this.CODEVENTOORIG = CODEVENTOORIG;
	}

	public void setSEQROE(java.math.BigDecimal SEQROE) {
		this.SEQROE = SEQROE;
	}

	public void setINSCONSIG(java.lang.String INSCONSIG) {
		this.INSCONSIG = INSCONSIG;
	}

	public void setNRCONTR(java.lang.String NRCONTR) {
		this.NRCONTR = NRCONTR;
	}

	public void setCODFUNCORIG(java.math.BigDecimal CODFUNCORIG) {
		this.CODFUNCORIG = CODFUNCORIG;
	}

	public void setCODEMPORIG(java.math.BigDecimal CODEMPORIG) {
		this.CODEMPORIG = CODEMPORIG;
	}

	public void setCODFUNCPRINC(java.math.BigDecimal CODFUNCPRINC) {
		this.CODFUNCPRINC = CODFUNCPRINC;
	}

	/**
	 * REFERENCIA is part of the key and is compared with "=", so the exact Timestamp, including
	 * its time part, must match the stored value for a by-PK method to find the row.
	 */
	public void setREFERENCIA(java.sql.Timestamp REFERENCIA) {
		this.REFERENCIA = REFERENCIA;
	}

	public void setCODEMP(java.math.BigDecimal CODEMP) {
		this.CODEMP = CODEMP;
	}

	public void setCODFUNC(java.math.BigDecimal CODFUNC) {
		this.CODFUNC = CODFUNC;
	}

	/**
	 * TIPFOLHA is the only String among the key parts, and validatePK rejects it only when it is
	 * null.
	 */
	public void setTIPFOLHA(java.lang.String TIPFOLHA) {
		this.TIPFOLHA = TIPFOLHA;
	}
}
