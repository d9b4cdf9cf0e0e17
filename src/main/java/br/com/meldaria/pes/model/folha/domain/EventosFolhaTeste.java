/*
 * Reads and writes rows of table TFPFOLTESTE through NativeSql over a JdbcWrapper the caller
 * passes in, one object per row. Every key lookup uses the same seven columns: REFERENCIA, CODEMP,
 * CODFUNC, TIPFOLHA, CODEVENTO, SEQUENCIA and TIPEVENTO. Static finders build instances from query
 * results, and instance methods write the object's current field values back. saveOrUpdate runs
 * validatePK, then findByPK, then insert or updateByPK in that order. Each method opens its own
 * NativeSql and releases it in a finally block, and none of them commits or rolls back, so
 * transaction boundaries belong to whoever owns the JdbcWrapper.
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

/**
 * Holds one row as 33 fields named exactly like their columns; the finders, insert and updateByPK
 * each list those columns by hand, so adding a column means editing the field, the full
 * constructor, both finders, insert, updateByPK and a getter/setter pair.
 */
public class EventosFolhaTeste {
    /**
     * REFERENCIA through SEQUENCIA, together with TIPEVENTO further down, are the key fields bound
     * into every WHERE clause of this class.
     */
    private Timestamp REFERENCIA;
    private BigDecimal CODEMP;
    private BigDecimal CODFUNC;
    private String TIPFOLHA;
    private BigDecimal CODEVENTO;
    private BigDecimal SEQUENCIA;
    private BigDecimal VLREVENTO;
    private BigDecimal INDICE;
    private String UNIDADE;
    private BigDecimal PRAZO;
    private BigDecimal VLRCALCULO;
    private String OBS;
    private BigDecimal NUFIN;
    /**
     * Declared among the data columns but still part of the key: findByPK, existsByPK, updateByPK,
     * deleteByPK and validatePK all use it.
     */
    private BigDecimal TIPEVENTO;
    private BigDecimal NUOCOR;
    private Timestamp REFERENCIAORIG;
    private String TIPFOLHAORIG;
    private BigDecimal SEQUENCIAORIG;
    private BigDecimal CODEVENTOORIG;
    private BigDecimal VLRORIGINAL;
    private BigDecimal INDORIGINAL;
    private Timestamp DHALTER;
    private String DIGITADO;
    private BigDecimal CODUSU;
    private String PROTEGIDO;
    private String USADOESOCIAL;
    private BigDecimal CODFUNCPRINC;
    private String NRCONTR;
    private String INSCONSIG;
    private BigDecimal SEQROE;
    private BigDecimal CODFUNCORIG;
    private BigDecimal CODEMPORIG;
    /**
     * The short constructor never assigns this field, so objects built with it keep the Java
     * default of null here.
     */
    private BigDecimal CODPARCPENS;
    
    /**
     * Leaves every field null; such an object fails validatePK, and so saveOrUpdate, until all
     * seven key fields are set through the setters.
     */
    public EventosFolhaTeste(){}

    /**
     * Assigns all 33 fields positionally in table column order; since most parameters share the
     * BigDecimal type, swapping two arguments at a call site still compiles and silently stores
     * values in the wrong columns.
     */
    public EventosFolhaTeste(Timestamp REFERENCIA, BigDecimal CODEMP, BigDecimal CODFUNC, String TIPFOLHA, BigDecimal CODEVENTO, BigDecimal SEQUENCIA, BigDecimal VLREVENTO, BigDecimal INDICE, String UNIDADE, BigDecimal PRAZO, BigDecimal VLRCALCULO, String OBS, BigDecimal NUFIN, BigDecimal TIPEVENTO, BigDecimal NUOCOR, Timestamp REFERENCIAORIG, String TIPFOLHAORIG, BigDecimal SEQUENCIAORIG, BigDecimal CODEVENTOORIG, BigDecimal VLRORIGINAL, BigDecimal INDORIGINAL, Timestamp DHALTER, String DIGITADO, BigDecimal CODUSU, String PROTEGIDO, String USADOESOCIAL, BigDecimal CODFUNCPRINC, String NRCONTR, String INSCONSIG, BigDecimal SEQROE, BigDecimal CODFUNCORIG, BigDecimal CODEMPORIG,BigDecimal CODPARCPENS){
        this.REFERENCIA = REFERENCIA;
        this.CODEMP = CODEMP;
        this.CODFUNC = CODFUNC;
        this.TIPFOLHA = TIPFOLHA;
        this.CODEVENTO = CODEVENTO;
        this.SEQUENCIA = SEQUENCIA;
        this.VLREVENTO = VLREVENTO;
        this.INDICE = INDICE;
        this.UNIDADE = UNIDADE;
        this.PRAZO = PRAZO;
        this.VLRCALCULO = VLRCALCULO;
        this.OBS = OBS;
        this.NUFIN = NUFIN;
        this.TIPEVENTO = TIPEVENTO;
        this.NUOCOR = NUOCOR;
        this.REFERENCIAORIG = REFERENCIAORIG;
        this.TIPFOLHAORIG = TIPFOLHAORIG;
        this.SEQUENCIAORIG = SEQUENCIAORIG;
        this.CODEVENTOORIG = CODEVENTOORIG;
        this.VLRORIGINAL = VLRORIGINAL;
        this.INDORIGINAL = INDORIGINAL;
        this.DHALTER = DHALTER;
        this.DIGITADO = DIGITADO;
        this.CODUSU = CODUSU;
        this.PROTEGIDO = PROTEGIDO;
        this.USADOESOCIAL = USADOESOCIAL;
        this.CODFUNCPRINC = CODFUNCPRINC;
        this.NRCONTR = NRCONTR;
        this.INSCONSIG = INSCONSIG;
        this.SEQROE = SEQROE;
        this.CODFUNCORIG = CODFUNCORIG;
        this.CODEMPORIG = CODEMPORIG;
        this.CODPARCPENS = CODPARCPENS;
    }

    /**
     * Builds a new row from the key alone with fixed defaults: UNIDADE "V", VLRCALCULO zero,
     * DIGITADO "N" and DHALTER set to the current time, with all other columns null.
     */
    public EventosFolhaTeste(Timestamp REFERENCIA, BigDecimal CODEMP, BigDecimal CODFUNC, String TIPFOLHA, BigDecimal CODEVENTO, BigDecimal SEQUENCIA, BigDecimal TIPEVENTO ){
        this.REFERENCIA = REFERENCIA;
        this.CODEMP = CODEMP;
        this.CODFUNC = CODFUNC;
        this.TIPFOLHA = TIPFOLHA;
        this.CODEVENTO = CODEVENTO;
        this.SEQUENCIA = SEQUENCIA;
        this.VLREVENTO = null;
        this.INDICE = null;
        this.UNIDADE = "V";
        this.PRAZO = null;
        this.VLRCALCULO = BigDecimal.ZERO;
        this.OBS = null;
        this.NUFIN = null;
        this.TIPEVENTO = TIPEVENTO;
        this.NUOCOR = null;
        this.REFERENCIAORIG = null;
        this.TIPFOLHAORIG = null;
        this.SEQUENCIAORIG = null;
        this.CODEVENTOORIG = null;
        this.VLRORIGINAL = null;
        this.INDORIGINAL = null;
        // The timestamp is taken when the object is constructed, not when insert or updateByPK
        // later runs, so a delayed save writes the older time.
        this.DHALTER = TimeUtils.getNow();
        this.DIGITADO = "N";
        this.CODUSU = null;
        this.PROTEGIDO = null;
        this.USADOESOCIAL = null;
        this.CODFUNCPRINC = null;
        this.NRCONTR = null;
        this.INSCONSIG = null;
        this.SEQROE = null;
        this.CODFUNCORIG = null;
        this.CODEMPORIG = null;
    }

    /**
     * Returns the matching row or null, with null also returned when a key argument is null,
     * because a SQL equality against NULL never matches.
     */
    public static EventosFolhaTeste findByPK(JdbcWrapper jdbc, Timestamp REFERENCIA, BigDecimal CODEMP, BigDecimal CODFUNC, String TIPFOLHA, BigDecimal CODEVENTO, BigDecimal SEQUENCIA, BigDecimal TIPEVENTO) throws Exception {
        EventosFolhaTeste obj = null;
        NativeSql sql = null;
        ResultSet rs = null;
        // Values go in as named parameters rather than being concatenated into the text, so the
        // query string stays constant for every call.
        String query = "SELECT * FROM TFPFOLTESTE WHERE REFERENCIA=:REFERENCIA AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND TIPFOLHA=:TIPFOLHA AND CODEVENTO=:CODEVENTO AND SEQUENCIA=:SEQUENCIA AND TIPEVENTO=:TIPEVENTO";
        try{
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("REFERENCIA",REFERENCIA);
            sql.setNamedParameter("CODEMP",CODEMP);
            sql.setNamedParameter("CODFUNC",CODFUNC);
            sql.setNamedParameter("TIPFOLHA",TIPFOLHA);
            sql.setNamedParameter("CODEVENTO",CODEVENTO);
            sql.setNamedParameter("SEQUENCIA",SEQUENCIA);
            sql.setNamedParameter("TIPEVENTO",TIPEVENTO);
            rs = sql.executeQuery();
            // Only the first row is read; the seven-column WHERE is expected to identify at most
            // one row.
            if(rs.next()){
                Timestamp referencia = rs.getTimestamp("REFERENCIA");
                // A row whose REFERENCIA column reads as null is treated like no row at all,
                // leaving obj null.
                if(referencia != null){        
                    BigDecimal VLREVENTO = rs.getBigDecimal("VLREVENTO");
                    BigDecimal INDICE = rs.getBigDecimal("INDICE");
                    String UNIDADE = rs.getString("UNIDADE");
                    BigDecimal PRAZO = rs.getBigDecimal("PRAZO");
                    BigDecimal VLRCALCULO = rs.getBigDecimal("VLRCALCULO");
                    String OBS = rs.getString("OBS");
                    BigDecimal NUFIN = rs.getBigDecimal("NUFIN");
                    BigDecimal NUOCOR = rs.getBigDecimal("NUOCOR");
                    Timestamp REFERENCIAORIG = rs.getTimestamp("REFERENCIAORIG");
                    String TIPFOLHAORIG = rs.getString("TIPFOLHAORIG");
                    BigDecimal SEQUENCIAORIG = rs.getBigDecimal("SEQUENCIAORIG");
                    BigDecimal CODEVENTOORIG = rs.getBigDecimal("CODEVENTOORIG");
                    BigDecimal VLRORIGINAL = rs.getBigDecimal("VLRORIGINAL");
                    BigDecimal INDORIGINAL = rs.getBigDecimal("INDORIGINAL");
                    Timestamp DHALTER = rs.getTimestamp("DHALTER");
                    String DIGITADO = rs.getString("DIGITADO");
                    BigDecimal CODUSU = rs.getBigDecimal("CODUSU");
                    String PROTEGIDO = rs.getString("PROTEGIDO");
                    String USADOESOCIAL = rs.getString("USADOESOCIAL");
                    BigDecimal CODFUNCPRINC = rs.getBigDecimal("CODFUNCPRINC");
                    String NRCONTR = rs.getString("NRCONTR");
                    String INSCONSIG = rs.getString("INSCONSIG");
                    BigDecimal SEQROE = rs.getBigDecimal("SEQROE");
                    BigDecimal CODFUNCORIG = rs.getBigDecimal("CODFUNCORIG");
                    BigDecimal CODEMPORIG = rs.getBigDecimal("CODEMPORIG");
                    BigDecimal CODPARCPENS = rs.getBigDecimal("CODPARCPENS");
            
                    // The key fields of the new object come from this method's arguments, not from
                    // the row, so the returned object carries exactly the values that were
                    // searched for.
                    obj = new EventosFolhaTeste(REFERENCIA, CODEMP, CODFUNC, TIPFOLHA, CODEVENTO, SEQUENCIA, VLREVENTO, INDICE, UNIDADE, PRAZO, VLRCALCULO, OBS, NUFIN, TIPEVENTO, NUOCOR, REFERENCIAORIG, TIPFOLHAORIG, SEQUENCIAORIG, CODEVENTOORIG, VLRORIGINAL, INDORIGINAL, DHALTER, DIGITADO, CODUSU, PROTEGIDO, USADOESOCIAL, CODFUNCPRINC, NRCONTR, INSCONSIG, SEQROE, CODFUNCORIG, CODEMPORIG,CODPARCPENS);
                }
            }
        } catch (Exception e) {
            // Rethrows the original exception unchanged; the finally block below still closes the
            // result set and releases the statement first.
            throw e;
        } finally {
            // Closing the result set sits in its own try so that a failure here is only printed
            // and does not stop the NativeSql from being released afterwards.
            try {
                if (rs != null) {
                      rs.close();
                      rs = null;
                }
      
				} catch (Exception e2) {
					rs = null;
					e2.printStackTrace();
				}
				// Released after the result set is closed, since the result set was produced by
				// this statement.
				if (sql != null) {
					NativeSql.releaseResources(sql);
					sql = null;
				}
			}
			// Reached only when no exception escaped, so the caller gets either the loaded object
			// or null for no match.
			return obj;
		}

		/**
		 * Runs the same query as findByPK and answers true only when a row exists whose REFERENCIA
		 * column is not null; all columns are fetched although only that one is read.
		 */
		public static boolean existsByPK(JdbcWrapper jdbc, Timestamp REFERENCIA, BigDecimal CODEMP, BigDecimal CODFUNC, String TIPFOLHA, BigDecimal CODEVENTO, BigDecimal SEQUENCIA, BigDecimal TIPEVENTO) throws Exception {
			NativeSql sql = null;
			ResultSet rs = null;
			String query = "SELECT * FROM TFPFOLTESTE WHERE REFERENCIA=:REFERENCIA AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND TIPFOLHA=:TIPFOLHA AND CODEVENTO=:CODEVENTO AND SEQUENCIA=:SEQUENCIA AND TIPEVENTO=:TIPEVENTO";
			try {
				sql = new NativeSql(jdbc);
				sql.appendSql(query);
				sql.setNamedParameter("REFERENCIA",REFERENCIA);
				sql.setNamedParameter("CODEMP",CODEMP);
				sql.setNamedParameter("CODFUNC",CODFUNC);
				sql.setNamedParameter("TIPFOLHA",TIPFOLHA);
				sql.setNamedParameter("CODEVENTO",CODEVENTO);
				sql.setNamedParameter("SEQUENCIA",SEQUENCIA);
				sql.setNamedParameter("TIPEVENTO",TIPEVENTO);
				rs = sql.executeQuery();
				// Both returns sit inside the try, so the finally clause closes the result set and
				// releases the statement before the boolean reaches the caller.
				if (rs.next()) { Timestamp referencia = rs.getTimestamp("REFERENCIA");
					if (referencia != null) { return true; } }  return false;
			} catch (Exception e) {throw e; } finally { try { if (rs != null) {rs.close(); rs = null; } } catch (Exception e2) {
					rs = null;  e2.printStackTrace();
				} if (sql != null) {NativeSql.releaseResources(sql); sql = null;  }
			}
		}
    
    /**
     * The where text is appended verbatim after "WHERE ", so it must be a full condition whose
     * :name placeholders match the map keys; for example where "CODEMP=:CODEMP AND
     * CODFUNC=:CODFUNC" with params {CODEMP=1, CODFUNC=10} returns every row of that employee.
     */
    public static List<EventosFolhaTeste> findByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception{
        NativeSql sql = null;
        ResultSet rs = null;
        List<EventosFolhaTeste> list = null;
        String query = "SELECT * FROM TFPFOLTESTE WHERE "+where;
        try{
            sql = new NativeSql(jdbc);        
            sql.appendSql(query);
            // An empty map binds nothing and the query still runs; params itself must be non-null
            // because size() is called on it.
            if(params.size() > 0){
                for(String param: params.keySet()){
                    sql.setNamedParameter(param,params.get(param));
                }
            }
            // The list is created before the query runs, so a query with no matches returns an
            // empty list, and a normal return never yields null.
            list = new ArrayList<EventosFolhaTeste>();
            rs = sql.executeQuery();
            while(rs.next()){
                // Unlike findByPK, every column including the key is read from the row itself,
                // because the caller's condition may match many keys.
                Timestamp REFERENCIA = rs.getTimestamp("REFERENCIA");
                BigDecimal CODEMP = rs.getBigDecimal("CODEMP");
                BigDecimal CODFUNC = rs.getBigDecimal("CODFUNC");
                String TIPFOLHA = rs.getString("TIPFOLHA");
                BigDecimal CODEVENTO = rs.getBigDecimal("CODEVENTO");
                BigDecimal SEQUENCIA = rs.getBigDecimal("SEQUENCIA");
                BigDecimal VLREVENTO = rs.getBigDecimal("VLREVENTO");
                BigDecimal INDICE = rs.getBigDecimal("INDICE");
                String UNIDADE = rs.getString("UNIDADE");
                BigDecimal PRAZO = rs.getBigDecimal("PRAZO");
                BigDecimal VLRCALCULO = rs.getBigDecimal("VLRCALCULO");
                String OBS = rs.getString("OBS");
                BigDecimal NUFIN = rs.getBigDecimal("NUFIN");
                BigDecimal TIPEVENTO = rs.getBigDecimal("TIPEVENTO");
                BigDecimal NUOCOR = rs.getBigDecimal("NUOCOR");
                Timestamp REFERENCIAORIG = rs.getTimestamp("REFERENCIAORIG");
                String TIPFOLHAORIG = rs.getString("TIPFOLHAORIG");
                BigDecimal SEQUENCIAORIG = rs.getBigDecimal("SEQUENCIAORIG");
                BigDecimal CODEVENTOORIG = rs.getBigDecimal("CODEVENTOORIG");
                BigDecimal VLRORIGINAL = rs.getBigDecimal("VLRORIGINAL");
                BigDecimal INDORIGINAL = rs.getBigDecimal("INDORIGINAL");
                Timestamp DHALTER = rs.getTimestamp("DHALTER");
                String DIGITADO = rs.getString("DIGITADO");
                BigDecimal CODUSU = rs.getBigDecimal("CODUSU");
                String PROTEGIDO = rs.getString("PROTEGIDO");
                String USADOESOCIAL = rs.getString("USADOESOCIAL");
                BigDecimal CODFUNCPRINC = rs.getBigDecimal("CODFUNCPRINC");
                String NRCONTR = rs.getString("NRCONTR");
                String INSCONSIG = rs.getString("INSCONSIG");
                BigDecimal SEQROE = rs.getBigDecimal("SEQROE");
                BigDecimal CODFUNCORIG = rs.getBigDecimal("CODFUNCORIG");
                BigDecimal CODEMPORIG = rs.getBigDecimal("CODEMPORIG");
                BigDecimal CODPARCPENS = rs.getBigDecimal("CODPARCPENS");
                
                EventosFolhaTeste obj = new EventosFolhaTeste(REFERENCIA, CODEMP, CODFUNC, TIPFOLHA, CODEVENTO, SEQUENCIA, VLREVENTO, INDICE, UNIDADE, PRAZO, VLRCALCULO, OBS, NUFIN, TIPEVENTO, NUOCOR, REFERENCIAORIG, TIPFOLHAORIG, SEQUENCIAORIG, CODEVENTOORIG, VLRORIGINAL, INDORIGINAL, DHALTER, DIGITADO, CODUSU, PROTEGIDO, USADOESOCIAL, CODFUNCPRINC, NRCONTR, INSCONSIG, SEQROE, CODFUNCORIG, CODEMPORIG,CODPARCPENS);
                list.add(obj);
            } 
        } catch(Exception e){
            throw e;
        } finally { 
            try {
                if (rs != null) {
				  rs.close();
                  rs = null;
				}
		        } catch (Exception e2) {
				  rs = null;  e2.printStackTrace();
				}
	    if (sql != null) {
			 NativeSql.releaseResources(sql);sql = null;
		 }
        } return list;
    }


    /**
     * Chooses between INSERT and UPDATE by looking the key up first; validatePK runs before the
     * lookup so a null key is reported as an error instead of simply matching no row and being
     * inserted.
     */
    public void saveOrUpdate(JdbcWrapper jdbc) throws Exception {
        try {
            validatePK();
            EventosFolhaTeste obj = findByPK(jdbc, REFERENCIA, CODEMP, CODFUNC, TIPFOLHA, CODEVENTO, SEQUENCIA, TIPEVENTO);
            if (obj == null) {
                insert(jdbc);
            } else {
                updateByPK(jdbc);
            }
        } catch (Exception ex) {
                // Rethrows as-is, so callers see the same exception from validatePK, findByPK,
                // insert or updateByPK.
                throw ex;
        }
    }

    /**
     * Fails when any of the seven key fields is null, registering an IllegalArgumentException with
     * code PES_E01296 through SKError; the message lists all seven current values so the missing
     * one can be spotted. Only saveOrUpdate calls this; insert, updateByPK and deleteByPK do not
     * check the key themselves.
     */
    public void validatePK() throws Exception {
		if (REFERENCIA == null || CODEMP == null || CODFUNC == null || TIPFOLHA == null || CODEVENTO == null || SEQUENCIA == null || TIPEVENTO == null)                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01296", new IllegalArgumentException("Erro ao realizar operação. Motivo: Elemento da PK não pode ser nulo. [REFERENCIA: "+REFERENCIA+" | "+"CODEMP"+": "+CODEMP+" | "+"CODFUNC"+": "+CODFUNC+" | "+"TIPFOLHA"+": "+TIPFOLHA+" | "+"CODEVENTO"+": "+CODEVENTO+" | "+"SEQUENCIA"+": "+SEQUENCIA+" | "+"TIPEVENTO"+": "+TIPEVENTO+"]"));                                }

    /**
     * Writes all 33 fields as a new row without checking whether the key already exists; when
     * called directly rather than through saveOrUpdate, a duplicate key is left to the database to
     * accept or reject.
     */
    public void insert(JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		// The column list and the VALUES placeholders must stay in the same order and count; a
		// name missing from either side leaves a placeholder unbound or a column unset.
		String query = "INSERT INTO TFPFOLTESTE (REFERENCIA,CODEMP,CODFUNC,TIPFOLHA,CODEVENTO,SEQUENCIA,VLREVENTO,INDICE,UNIDADE,PRAZO,VLRCALCULO,OBS,NUFIN,TIPEVENTO,NUOCOR,REFERENCIAORIG,TIPFOLHAORIG,SEQUENCIAORIG,CODEVENTOORIG,VLRORIGINAL,INDORIGINAL,DHALTER,DIGITADO,CODUSU,PROTEGIDO,USADOESOCIAL,CODFUNCPRINC,NRCONTR,INSCONSIG,SEQROE,CODFUNCORIG,CODEMPORIG,CODPARCPENS)"
        + "VALUES (:REFERENCIA,:CODEMP,:CODFUNC,:TIPFOLHA,:CODEVENTO,:SEQUENCIA,:VLREVENTO,:INDICE,:UNIDADE,:PRAZO,:VLRCALCULO,:OBS,:NUFIN,:TIPEVENTO,:NUOCOR,:REFERENCIAORIG,:TIPFOLHAORIG,:SEQUENCIAORIG,:CODEVENTOORIG,:VLRORIGINAL,:INDORIGINAL,:DHALTER,:DIGITADO,:CODUSU,:PROTEGIDO,:USADOESOCIAL,:CODFUNCPRINC,:NRCONTR,:INSCONSIG,:SEQROE,:CODFUNCORIG,:CODEMPORIG,:CODPARCPENS)";
		try {         
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("REFERENCIA",REFERENCIA);
            sql.setNamedParameter("CODEMP",CODEMP);
            sql.setNamedParameter("CODFUNC",CODFUNC);
            sql.setNamedParameter("TIPFOLHA",TIPFOLHA);
            sql.setNamedParameter("CODEVENTO",CODEVENTO);
            sql.setNamedParameter("SEQUENCIA",SEQUENCIA);
            sql.setNamedParameter("VLREVENTO",VLREVENTO);
            sql.setNamedParameter("INDICE",INDICE);
            sql.setNamedParameter("UNIDADE",UNIDADE);
            sql.setNamedParameter("PRAZO",PRAZO);
            sql.setNamedParameter("VLRCALCULO",VLRCALCULO);
            sql.setNamedParameter("OBS",OBS);
            sql.setNamedParameter("NUFIN",NUFIN);
            sql.setNamedParameter("TIPEVENTO",TIPEVENTO);
            sql.setNamedParameter("NUOCOR",NUOCOR);
            sql.setNamedParameter("REFERENCIAORIG",REFERENCIAORIG);
            sql.setNamedParameter("TIPFOLHAORIG",TIPFOLHAORIG);
            sql.setNamedParameter("SEQUENCIAORIG",SEQUENCIAORIG);
            sql.setNamedParameter("CODEVENTOORIG",CODEVENTOORIG);
            sql.setNamedParameter("VLRORIGINAL",VLRORIGINAL);
            sql.setNamedParameter("INDORIGINAL",INDORIGINAL);
            sql.setNamedParameter("DHALTER",DHALTER);
            sql.setNamedParameter("DIGITADO",DIGITADO);
            sql.setNamedParameter("CODUSU",CODUSU);
            sql.setNamedParameter("PROTEGIDO",PROTEGIDO);
            sql.setNamedParameter("USADOESOCIAL",USADOESOCIAL);
            sql.setNamedParameter("CODFUNCPRINC",CODFUNCPRINC);
            sql.setNamedParameter("NRCONTR",NRCONTR);
            sql.setNamedParameter("INSCONSIG",INSCONSIG);
            sql.setNamedParameter("SEQROE",SEQROE);
            sql.setNamedParameter("CODFUNCORIG",CODFUNCORIG);
            sql.setNamedParameter("CODEMPORIG",CODEMPORIG);
            sql.setNamedParameter("CODPARCPENS",CODPARCPENS);
            // The affected-row count is not inspected; success is judged only by the absence of an
            // exception.
            sql.executeUpdate();
            
      } catch (Exception e) { throw e; }
		finally {if (sql != null) {NativeSql.releaseResources(sql);sql = null; }
		}
	}

	/**
	 * Overwrites every column of the row matching the current key with the field values, nulls
	 * included, so a field left unset here clears the stored column.
	 */
	public void updateByPK(JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
        // Each key placeholder appears in both SET and WHERE and is bound once, so the key columns
        // are rewritten with the same values they are matched on; changing a key through the
        // setters therefore targets a different row rather than moving this one.
        String query = "UPDATE TFPFOLTESTE SET REFERENCIA=:REFERENCIA, CODEMP=:CODEMP, CODFUNC=:CODFUNC, TIPFOLHA=:TIPFOLHA, CODEVENTO=:CODEVENTO, SEQUENCIA=:SEQUENCIA, VLREVENTO=:VLREVENTO, INDICE=:INDICE, UNIDADE=:UNIDADE, PRAZO=:PRAZO, VLRCALCULO=:VLRCALCULO, OBS=:OBS, NUFIN=:NUFIN, TIPEVENTO=:TIPEVENTO, NUOCOR=:NUOCOR, REFERENCIAORIG=:REFERENCIAORIG, TIPFOLHAORIG=:TIPFOLHAORIG, SEQUENCIAORIG=:SEQUENCIAORIG, CODEVENTOORIG=:CODEVENTOORIG, VLRORIGINAL=:VLRORIGINAL, INDORIGINAL=:INDORIGINAL, DHALTER=:DHALTER, DIGITADO=:DIGITADO, CODUSU=:CODUSU, PROTEGIDO=:PROTEGIDO, USADOESOCIAL=:USADOESOCIAL, CODFUNCPRINC=:CODFUNCPRINC, NRCONTR=:NRCONTR, INSCONSIG=:INSCONSIG, SEQROE=:SEQROE, CODFUNCORIG=:CODFUNCORIG, CODEMPORIG=:CODEMPORIG, CODPARCPENS=:CODPARCPENS"
        + " WHERE REFERENCIA=:REFERENCIA AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND TIPFOLHA=:TIPFOLHA AND CODEVENTO=:CODEVENTO AND SEQUENCIA=:SEQUENCIA AND TIPEVENTO=:TIPEVENTO";
        try {         
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("REFERENCIA",REFERENCIA);
            sql.setNamedParameter("CODEMP",CODEMP);
            sql.setNamedParameter("CODFUNC",CODFUNC);
            sql.setNamedParameter("TIPFOLHA",TIPFOLHA);
            sql.setNamedParameter("CODEVENTO",CODEVENTO);
            sql.setNamedParameter("SEQUENCIA",SEQUENCIA);
            sql.setNamedParameter("VLREVENTO",VLREVENTO);
            sql.setNamedParameter("INDICE",INDICE);
            sql.setNamedParameter("UNIDADE",UNIDADE);
            sql.setNamedParameter("PRAZO",PRAZO);
            sql.setNamedParameter("VLRCALCULO",VLRCALCULO);
            sql.setNamedParameter("OBS",OBS);
            sql.setNamedParameter("NUFIN",NUFIN);
            sql.setNamedParameter("TIPEVENTO",TIPEVENTO);
            sql.setNamedParameter("NUOCOR",NUOCOR);
            sql.setNamedParameter("REFERENCIAORIG",REFERENCIAORIG);
            sql.setNamedParameter("TIPFOLHAORIG",TIPFOLHAORIG);
            sql.setNamedParameter("SEQUENCIAORIG",SEQUENCIAORIG);
            sql.setNamedParameter("CODEVENTOORIG",CODEVENTOORIG);
            sql.setNamedParameter("VLRORIGINAL",VLRORIGINAL);
            sql.setNamedParameter("INDORIGINAL",INDORIGINAL);
            sql.setNamedParameter("DHALTER",DHALTER);
            sql.setNamedParameter("DIGITADO",DIGITADO);
            sql.setNamedParameter("CODUSU",CODUSU);
            sql.setNamedParameter("PROTEGIDO",PROTEGIDO);
            sql.setNamedParameter("USADOESOCIAL",USADOESOCIAL);
            sql.setNamedParameter("CODFUNCPRINC",CODFUNCPRINC);
            sql.setNamedParameter("NRCONTR",NRCONTR);
            sql.setNamedParameter("INSCONSIG",INSCONSIG);
            sql.setNamedParameter("SEQROE",SEQROE);
            sql.setNamedParameter("CODFUNCORIG",CODFUNCORIG);
            sql.setNamedParameter("CODEMPORIG",CODEMPORIG);
            sql.setNamedParameter("CODPARCPENS",CODPARCPENS);
            // When no row matches the key, the update affects zero rows and returns normally,
            // because the count is ignored.
            sql.executeUpdate();
            
      } catch (Exception e) { throw e; }
		finally {if (sql != null) {NativeSql.releaseResources(sql);sql = null; }
		}
	}
    
    /**
     * Deletes the row matching the object's current key fields; with any key field null nothing
     * matches, since SQL equality with NULL is never true, and no error is raised.
     */
    public void deleteByPK(JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		// The literal space before REFERENCIA is required, because the first string ends right
		// after WHERE.
		String query = "DELETE FROM TFPFOLTESTE WHERE" + " REFERENCIA=:REFERENCIA AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND TIPFOLHA=:TIPFOLHA AND CODEVENTO=:CODEVENTO AND SEQUENCIA=:SEQUENCIA AND TIPEVENTO=:TIPEVENTO";
		try {         
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("REFERENCIA",REFERENCIA);
            sql.setNamedParameter("CODEMP",CODEMP);
            sql.setNamedParameter("CODFUNC",CODFUNC);
            sql.setNamedParameter("TIPFOLHA",TIPFOLHA);
            sql.setNamedParameter("CODEVENTO",CODEVENTO);
            sql.setNamedParameter("SEQUENCIA",SEQUENCIA);
            sql.setNamedParameter("TIPEVENTO",TIPEVENTO);
            sql.executeUpdate();
            
      } catch (Exception e) { throw e; }
		finally {if (sql != null) {NativeSql.releaseResources(sql);sql = null;}
		}
	}
    
    /**
     * Deletes every row matching the caller's condition, appended verbatim after "WHERE " as in
     * findByCriteria, but refuses to run with an empty parameter map.
     */
    public static void deleteByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
		NativeSql sql = null;
	     String query = "DELETE FROM TFPFOLTESTE WHERE " + where;
		 try { 
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            // With params {CODEMP=1} the placeholder is bound and the delete runs; with an empty
            // map the else branch registers PES_E01297 and throws before executeUpdate, so nothing
            // is deleted.
            if (params.size() > 0) {
				for (String param : params.keySet()) { sql.setNamedParameter(param, params.get(param));
				}
			} else { throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01297", new IllegalArgumentException("Condições Inválidas!")); 
            } 
            // Reached only after at least one parameter has been bound.
            sql.executeUpdate();
      } catch (Exception e) {throw e; } finally {if (sql != null) { NativeSql.releaseResources(sql);sql = null;
		    } }
    }

    /**
     * CODPARCPENS stays null for objects built with the short constructor unless it is set here.
     */
    public BigDecimal getCODPARCPENS(){
        return CODPARCPENS;
    }

    public void setCODPARCPENS(BigDecimal codparcpens){
        this.CODPARCPENS = codparcpens;
    }

    /**
     * Getters return the stored references; Timestamp is mutable, so changing a returned
     * REFERENCIA, REFERENCIAORIG or DHALTER also changes this object's field.
     */
    public Timestamp getREFERENCIA(){
        return REFERENCIA;
    }
    
    public BigDecimal getCODEMP(){
        return CODEMP;
    }

    public BigDecimal getCODFUNC(){
        return CODFUNC;
    }

    public String getTIPFOLHA(){
        return TIPFOLHA;
    }

    public BigDecimal getCODEVENTO(){
        return CODEVENTO;
    }

    public BigDecimal getSEQUENCIA(){
        return SEQUENCIA;
    }

    public BigDecimal getVLREVENTO(){
        return VLREVENTO;
    }

    public BigDecimal getINDICE(){
        return INDICE;
    }

    public String getUNIDADE(){
        return UNIDADE;
    }

    public BigDecimal getPRAZO(){
        return PRAZO;
    }

    public BigDecimal getVLRCALCULO(){
        return VLRCALCULO;
    }

    public String getOBS(){
        return OBS;
    }

    public BigDecimal getNUFIN(){
        return NUFIN;
    }

    /**
     * Part of the seven-column key, although it is declared and read like an ordinary data column.
     */
    public BigDecimal getTIPEVENTO(){
        return TIPEVENTO;
    }

    public BigDecimal getNUOCOR(){
        return NUOCOR;
    }

    public Timestamp getREFERENCIAORIG(){
        return REFERENCIAORIG;

    }
    public String getTIPFOLHAORIG(){
        return TIPFOLHAORIG;
    }

    public BigDecimal getSEQUENCIAORIG(){
        return  SEQUENCIAORIG;
    }

    public BigDecimal getCODEVENTOORIG(){
        return CODEVENTOORIG;
    }

    public BigDecimal getVLRORIGINAL(){
        return VLRORIGINAL;
    }

    public BigDecimal getINDORIGINAL(){
        return INDORIGINAL;
    }

    public Timestamp getDHALTER(){
        return DHALTER;
    }

    public String getDIGITADO(){
        return DIGITADO;
    }

    public BigDecimal getCODUSU(){
        return CODUSU;
    }

    public String getPROTEGIDO(){
        return PROTEGIDO;
    }

    public String getUSADOESOCIAL(){
        return USADOESOCIAL;
    }

    public BigDecimal getCODFUNCPRINC(){
        return CODFUNCPRINC;
    }

    public String getNRCONTR(){
        return NRCONTR;
    }

    public String getINSCONSIG(){
        return INSCONSIG;
    }

    public BigDecimal getSEQROE(){
        return SEQROE;
    }

    public BigDecimal getCODFUNCORIG(){
        return CODFUNCORIG;
    }

    public BigDecimal getCODEMPORIG(){
        return CODEMPORIG;
    }



    /**
     * Key setters (REFERENCIA through SEQUENCIA, plus TIPEVENTO) change which row updateByPK,
     * deleteByPK and saveOrUpdate operate on; the object keeps no record of the key it was loaded
     * with.
     */
    public void setREFERENCIA(Timestamp referencia) {
        this.REFERENCIA = referencia;
    }

    public void setCODEMP(BigDecimal codemp) {
      this.CODEMP = codemp;
    }
  
    public void setCODFUNC(BigDecimal codfunc) {
      this.CODFUNC = codfunc;
    }
  
    public void setTIPFOLHA(String  tipfolha) {
      this.TIPFOLHA = tipfolha;
    }
  
    public void setCODEVENTO(BigDecimal codevento) {
      this.CODEVENTO = codevento;
    }
  
    public void setSEQUENCIA(BigDecimal sequencia) {
      this.SEQUENCIA = sequencia;
    }
  
    public void setVLREVENTO(BigDecimal vlrevento) {
      this.VLREVENTO = vlrevento;
    }
  
    public void setINDICE(BigDecimal indice) {
      this.INDICE = indice;
    }

    public void setUNIDADE(String unidade) {
        this.UNIDADE = unidade;
    }

    public void setPRAZO(BigDecimal prazo) {
      this.PRAZO = prazo;
    }

    public void setVLRCALCULO(BigDecimal vlrcalculo) {
      this.VLRCALCULO = vlrcalculo;
    }

    public void setOBS(String obs) {
      this.OBS = obs;
    }

    public void setNUFIN(BigDecimal nufin) {
      this.NUFIN = nufin;
    }

    /**
     * Changing this retargets key-based operations just like the other key setters.
     */
    public void setTIPEVENTO(BigDecimal tipevento) {
        this.TIPEVENTO = tipevento;
    }

    public void setNUOCOR(BigDecimal nuocor) {
      this.NUOCOR = nuocor;
    }

    public void setREFERENCIAORIG(Timestamp referenciaorig) {
      this.REFERENCIAORIG = referenciaorig;
    }

    public void setTIPFOLHAORIG(String tipfolhaorig) {
      this.TIPFOLHAORIG = tipfolhaorig;
    }

    public void setSEQUENCIAORIG(BigDecimal sequenciaorig) {
      this.SEQUENCIAORIG = sequenciaorig;
    }

    public void setCODEVENTOORIG(BigDecimal codeventoorig) {
      this.CODEVENTOORIG = codeventoorig;
    }

    public void setVLRORIGINAL(BigDecimal vlroriginal) {
      this.VLRORIGINAL = vlroriginal;
    }

    public void setINDORIGINAL(BigDecimal indoriginal) {
      this.INDORIGINAL = indoriginal;
    }

    /**
     * DHALTER is filled automatically only by the short constructor; insert and updateByPK write
     * whatever value is stored, so it must be refreshed here if the save time matters.
     */
    public void setDHALTER(Timestamp dhalter) {
      this.DHALTER = dhalter;
    }

    /**
     * The short constructor sets "N"; the full constructor and the finders take the value as given
     * or as stored.
     */
    public void setDIGITADO(String digitado) {
        this.DIGITADO = digitado;
    }

    public void setCODUSU(BigDecimal codusu) {
      this.CODUSU = codusu;
    }

    public void setPROTEGIDO(String protegido) {
      this.PROTEGIDO = protegido;
    }

    public void setUSADOESOCIAL(String usadoesocial) {
        this.USADOESOCIAL = usadoesocial;
    }

    public void setCODFUNCPRINC(BigDecimal codfuncprinc) {
      this.CODFUNCPRINC = codfuncprinc;
    }

    public void setNRCONTR(String nrcontr) {
      this.NRCONTR = nrcontr;
    }

    public void setINSCONSIG(String insconsig) {
      this.INSCONSIG = insconsig;
    }

    public void setSEQROE(BigDecimal seqroe) {
      this.SEQROE = seqroe;
    }

    public void setCODFUNCORIG(BigDecimal codfuncorig) {
      this.CODFUNCORIG = codfuncorig;
    }

    public void setCODEMPORIG(BigDecimal codemporig) {
      this.CODEMPORIG = codemporig;
    }
	    
}
