/*
 * Maps one row of table TFPBAS onto a mutable object, keyed by REFERENCIA, CODEMP, CODFUNC and
 * TIPFOLHA, and runs its SQL through NativeSql over a JdbcWrapper the caller supplies. An object
 * comes from the key constructor with defaults, from the full constructor, or from the static
 * finders, which read rows and pass them to the full constructor. saveOrUpdate checks the key with
 * validatePK, calls findByPK, and then calls either insert or updateByPK; the delete methods
 * remove a row by key or by criteria the caller writes. Every SQL method binds named parameters,
 * executes, and releases the NativeSql in a finally block, and rethrows exceptions unchanged. The
 * only state is the instance's fields, and nothing is cached between calls.
 */
package br.com.meldaria.pes.model.folha.domain;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.interfaces.BaseFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BaseFolhaDomain implements BaseFolha {

    /**
     * Every field below matches, by name, a TFPBAS column that insert and updateByPK bind and the
     * finders read back. Adding a column therefore means adding the field, a default in the key
     * constructor if one is wanted, entries in both column lists and both finders, and the
     * accessors.
     */
    private String PARAMETROS;
    private String RECALCULA;
    private String LOGCALC;
    private BigDecimal QTDDIASINTERM;
    private BigDecimal CODEMPCTB;
    private BigDecimal NUMLOTECTB;
    private Timestamp REFERENCIACTB;
    private BigDecimal QMESRRA;
    private String EVENTOSINC;
    private String VALIDADO;
    private BigDecimal CODBCO;
    private BigDecimal NUMCHEQ;
    private BigDecimal STATUS;
    private Timestamp DTALTER;
    private String DIGITADO;
    private Timestamp DTPAGAMENTO;
    private BigDecimal CODUSU;
    private BigDecimal NUFIN;
    private String NAORECALCULA;
    private String SEFIP650;
    private BigDecimal NUFINIRRF;
    private BigDecimal NUFINFGTS;
    private BigDecimal NUFINGRCSAVA;
    private BigDecimal NUFINGRCSSIN;
    private BigDecimal NUFINGRCSAAAL;
    private BigDecimal NUFINGRCSCON;
    private BigDecimal NUFINIRRFPLR;
    private String DISSIDIO;
    private String BLOQUEIAPORTALRH;
    private BigDecimal PARCDECTERC;
    private BigDecimal CODCONV;
    private String BLOQUEIAPORTALPTO;
    private BigDecimal INDMV;
    private BigDecimal CODSIND;
    private String PROCESSO;
    private String DSC;
    private String LIBESOCIAL;
    private String GERARPARESCISAO;
    private String RESCISAODEFINITIVA;
    private BigDecimal CODFUNCPRINC;
    /**
     * REFERENCIA, CODEMP, CODFUNC and TIPFOLHA together select a row. findByPK, existsByPK,
     * updateByPK and deleteByPK filter on exactly these four, and validatePK rejects an instance
     * where any of them is null.
     */
    private Timestamp REFERENCIA;
    private BigDecimal CODEMP;
    private BigDecimal CODFUNC;
    private String TIPFOLHA;
    private BigDecimal DIASTRAB;
    private BigDecimal SALBRUTO;
    private BigDecimal SALLIQ;
    private BigDecimal SALBASE;
    /**
     * SEQUENCIACNV may stay null in memory, but insert and updateByPK write zero in its place. The
     * finders keep whatever the column holds.
     */
    private BigDecimal SEQUENCIACNV;

    /**
     * Leaves every field null, including the four key fields. Setters must fill at least the key
     * before saveOrUpdate, or its validatePK call throws.
     */
    public BaseFolhaDomain() {
    }

    /**
     * Assigns every field exactly as given, with no defaults and no null checks. Both finders use
     * it to turn a result row into an object and pass their values by position. Reordering these
     * parameters would silently swap columns of the same type unless both finders' argument lists
     * are changed in step.
     */
    public BaseFolhaDomain(
            String 		PARAMETROS,
            String 		RECALCULA,
            String 		LOGCALC,
            BigDecimal 	QTDDIASINTERM,
            BigDecimal 	CODEMPCTB,
            BigDecimal 	NUMLOTECTB,
            Timestamp 	REFERENCIACTB,
            BigDecimal 	QMESRRA,
            String		EVENTOSINC,
            String 		VALIDADO,
            BigDecimal 	CODBCO,
            BigDecimal 	NUMCHEQ,
            BigDecimal 	STATUS,
            Timestamp 	DTALTER,
            String 		DIGITADO,
            Timestamp 	DTPAGAMENTO,
            BigDecimal 	CODUSU,
            BigDecimal 	NUFIN,
            String		NAORECALCULA,
            String		SEFIP650,
            BigDecimal	NUFINIRRF,
            BigDecimal 	NUFINFGTS,
            BigDecimal	NUFINGRCSAVA,
            BigDecimal	NUFINGRCSSIN,
            BigDecimal	NUFINGRCSAAAL,
            BigDecimal	NUFINGRCSCON,
            BigDecimal 	NUFINIRRFPLR,
            String 		DISSIDIO,
            String		BLOQUEIAPORTALRH,
            BigDecimal	PARCDECTERC,
            BigDecimal	CODCONV,
            String 		BLOQUEIAPORTALPTO,
            BigDecimal	INDMV,
            BigDecimal 	CODSIND,
            String 		PROCESSO,
            String		DSC,
            String		LIBESOCIAL,
            String 		GERARPARESCISAO,
            String 		RESCISAODEFINITIVA,
            BigDecimal 	CODFUNCPRINC,
            Timestamp 	REFERENCIA,
            BigDecimal 	CODEMP,
            BigDecimal 	CODFUNC,
            String 		TIPFOLHA,
            BigDecimal 	DIASTRAB,
            BigDecimal 	SALBRUTO,
            BigDecimal	SALLIQ,
            BigDecimal 	SALBASE,
            BigDecimal  SEQUENCIACNV) {
        this.PARAMETROS 		= PARAMETROS;
        this.RECALCULA 			= RECALCULA;
        this.LOGCALC 			= LOGCALC;
        this.QTDDIASINTERM 		= QTDDIASINTERM;
        this.CODEMPCTB 			= CODEMPCTB;
        this.NUMLOTECTB 		= NUMLOTECTB;
        this.REFERENCIACTB 		= REFERENCIACTB;
        this.QMESRRA 			= QMESRRA;
        this.EVENTOSINC         = EVENTOSINC;
        this.VALIDADO 			= VALIDADO;
        this.CODBCO 			= CODBCO;
        this.NUMCHEQ 			= NUMCHEQ;
        this.STATUS 			= STATUS;
        this.DTALTER 			= DTALTER;
        this.DIGITADO 			= DIGITADO;
        this.DTPAGAMENTO 		= DTPAGAMENTO;
        this.CODUSU 			= CODUSU;
        this.NUFIN 				= NUFIN;
        this.NAORECALCULA 		= NAORECALCULA;
        this.SEFIP650 			= SEFIP650;
        this.NUFINIRRF 			= NUFINIRRF;
        this.NUFINFGTS 			= NUFINFGTS;
        this.NUFINGRCSAVA 		= NUFINGRCSAVA;
        this.NUFINGRCSSIN 		= NUFINGRCSSIN;
        this.NUFINGRCSAAAL 		= NUFINGRCSAAAL;
        this.NUFINGRCSCON 		= NUFINGRCSCON;
        this.NUFINIRRFPLR 		= NUFINIRRFPLR;
        this.DISSIDIO 			= DISSIDIO;
        this.BLOQUEIAPORTALRH 	= BLOQUEIAPORTALRH;
        this.PARCDECTERC 		= PARCDECTERC;
        this.CODCONV 			= CODCONV;
        this.BLOQUEIAPORTALPTO 	= BLOQUEIAPORTALPTO;
        this.INDMV 				= INDMV;
        this.CODSIND 			= CODSIND;
        this.PROCESSO 			= PROCESSO;
        this.DSC 				= DSC;
        this.LIBESOCIAL 		= LIBESOCIAL;
        this.GERARPARESCISAO = GERARPARESCISAO;
        this.RESCISAODEFINITIVA = RESCISAODEFINITIVA;
        this.CODFUNCPRINC = CODFUNCPRINC;
        this.REFERENCIA = REFERENCIA;
        this.CODEMP = CODEMP;
        this.CODFUNC = CODFUNC;
        this.TIPFOLHA = TIPFOLHA;
        this.DIASTRAB = DIASTRAB;
        this.SALBRUTO = SALBRUTO;
        this.SALLIQ = SALLIQ;
        this.SALBASE = SALBASE;
        this.SEQUENCIACNV = SEQUENCIACNV;
    }

    /**
     * Builds a new, unsaved row for the given key, filled with default values and ready for insert
     * or saveOrUpdate.
     */
    public BaseFolhaDomain(
            Timestamp 	REFERENCIA,
            BigDecimal 	CODEMP,
            BigDecimal 	CODFUNC,
            String 		TIPFOLHA) {
        super();
        this.PARAMETROS 		= null;
        // RECALCULA starts as "0", while VALIDADO, DIGITADO and several other String fields below
        // start as "N". QMESRRA and PARCDECTERC start at zero rather than null.
        this.RECALCULA 			= "0";
        this.LOGCALC 			= null;
        this.QTDDIASINTERM 		= null;
        this.CODEMPCTB 			= null;
        this.NUMLOTECTB 		= null;
        this.REFERENCIACTB 		= null;
        this.QMESRRA 			= BigDecimal.ZERO;
        this.EVENTOSINC         = null;
        this.VALIDADO 			= "N";
        this.CODBCO 			= null;
        this.NUMCHEQ 			= null;
        this.STATUS 			= null;
        // DTALTER is stamped with TimeUtils.getNow() when the object is built, not when it is
        // saved. An object built long before insert keeps that earlier time unless setDTALTER is
        // called.
        this.DTALTER 			= TimeUtils.getNow();
        this.DIGITADO 			= "N";
        this.DTPAGAMENTO 		= null;
        this.CODUSU 			= null;
        this.NUFIN 				= null;
        this.NAORECALCULA 		= "N";
        this.SEFIP650 			= "N";
        this.NUFINIRRF 			= null;
        this.NUFINFGTS 			= null;
        this.NUFINGRCSAVA 		= null;
        this.NUFINGRCSSIN 		= null;
        this.NUFINGRCSAAAL 		= null;
        this.NUFINGRCSCON 		= null;
        this.NUFINIRRFPLR 		= null;
        this.DISSIDIO 			= "N";
        this.BLOQUEIAPORTALRH 	= "N";
        this.PARCDECTERC 		= BigDecimal.ZERO;
        this.CODCONV 			= null;
        this.BLOQUEIAPORTALPTO 	= "N";
        this.INDMV 				= null;
        this.CODSIND 			= null;
        this.PROCESSO 			= null;
        this.DSC 				= null;
        this.LIBESOCIAL 		= "N";
        this.GERARPARESCISAO = "N";
        this.RESCISAODEFINITIVA = "N";
        this.CODFUNCPRINC = null;
        this.REFERENCIA 		= REFERENCIA;
        this.CODEMP 			= CODEMP;
        this.CODFUNC 			= CODFUNC;
        this.TIPFOLHA 			= TIPFOLHA;
        // DIASTRAB defaults to 30. SEQUENCIACNV is not assigned here, so it stays null, and insert
        // then writes zero for it.
        this.DIASTRAB = BigDecimal.valueOf(30);
        this.SALBRUTO = null;
        this.SALLIQ = null;
        this.SALBASE = null;
    }

    /**
     * Runs a SELECT on the four key columns and returns an instance for the first row. It returns
     * null when no row matches or when that row's REFERENCIA column is null. PARAMETROS is read
     * through StringUtils.getClobFromStream, while the other columns use the plain ResultSet
     * getters.
     */
    public static BaseFolhaDomain findByPK(
            JdbcWrapper 		jdbc,
            Timestamp 	REFERENCIA,
            BigDecimal 	CODEMP,
            BigDecimal 	CODFUNC,
            String 		TIPFOLHA) throws Exception {
        BaseFolhaDomain obj = null;
        NativeSql sql = null;
        ResultSet rs = null;
        String query = "SELECT * FROM TFPBAS WHERE REFERENCIA=:REFERENCIA AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND TIPFOLHA=:TIPFOLHA";
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("REFERENCIA", REFERENCIA);
            sql.setNamedParameter("CODEMP", CODEMP);
            sql.setNamedParameter("CODFUNC", CODFUNC);
            sql.setNamedParameter("TIPFOLHA", TIPFOLHA);
            rs = sql.executeQuery();
            // Only the first row is read; any further rows returned for the same key are ignored.
            if (rs.next()) {
                Timestamp referencia = rs.getTimestamp("REFERENCIA");
                // A row whose REFERENCIA is null is treated like no row and leaves obj null.
                // existsByPK applies the same test, so the two methods agree on what counts as
                // present.
                if (referencia != null) {
                    String 		PARAMETROS 				= StringUtils.getClobFromStream(rs,"PARAMETROS");
                    String 		RECALCULA 				= rs.getString("RECALCULA");
                    String 		LOGCALC 				= rs.getString("LOGCALC");
                    BigDecimal 	QTDDIASINTERM 			= rs.getBigDecimal("QTDDIASINTERM");
                    BigDecimal 	CODEMPCTB 				= rs.getBigDecimal("CODEMPCTB");
                    BigDecimal 	NUMLOTECTB 				= rs.getBigDecimal("NUMLOTECTB");
                    Timestamp 	REFERENCIACTB 			= rs.getTimestamp("REFERENCIACTB");
                    BigDecimal 	QMESRRA 				= rs.getBigDecimal("QMESRRA");
                    String 		EVENTOSINC				= rs.getString("EVENTOSINC");
                    String 		VALIDADO 				= rs.getString("VALIDADO");
                    BigDecimal 	CODBCO 					= rs.getBigDecimal("CODBCO");
                    BigDecimal 	NUMCHEQ 				= rs.getBigDecimal("NUMCHEQ");
                    BigDecimal 	STATUS 					= rs.getBigDecimal("STATUS");
                    Timestamp 	DTALTER 				= rs.getTimestamp("DTALTER");
                    String 		DIGITADO 				= rs.getString("DIGITADO");
                    Timestamp 	DTPAGAMENTO 			= rs.getTimestamp("DTPAGAMENTO");
                    BigDecimal 	CODUSU 					= rs.getBigDecimal("CODUSU");
                    BigDecimal 	NUFIN 					= rs.getBigDecimal("NUFIN");
                    String 		NAORECALCULA 			= rs.getString("NAORECALCULA");
                    String 		SEFIP650 				= rs.getString("SEFIP650");
                    BigDecimal 	NUFINIRRF 				= rs.getBigDecimal("NUFINIRRF");
                    BigDecimal 	NUFINFGTS 				= rs.getBigDecimal("NUFINFGTS");
                    BigDecimal	NUFINGRCSAVA 			= rs.getBigDecimal("NUFINGRCSAVA");
                    BigDecimal	NUFINGRCSSIN 			= rs.getBigDecimal("NUFINGRCSSIN");
                    BigDecimal	NUFINGRCSAAAL 			= rs.getBigDecimal("NUFINGRCSAAAL");
                    BigDecimal	NUFINGRCSCON 			= rs.getBigDecimal("NUFINGRCSCON");
                    BigDecimal 	NUFINIRRFPLR 			= rs.getBigDecimal("NUFINIRRFPLR");
                    String 		DISSIDIO 				= rs.getString("DISSIDIO");
                    String 		BLOQUEIAPORTALRH 		= rs.getString("BLOQUEIAPORTALRH");
                    BigDecimal 	PARCDECTERC 			= rs.getBigDecimal("PARCDECTERC");
                    BigDecimal 	CODCONV 				= rs.getBigDecimal("CODCONV");
                    String 		BLOQUEIAPORTALPTO 		= rs.getString("BLOQUEIAPORTALPTO");
                    BigDecimal 	INDMV 					= rs.getBigDecimal("INDMV");
                    BigDecimal 	CODSIND 				= rs.getBigDecimal("CODSIND");
                    String 		PROCESSO 				= rs.getString("PROCESSO");
                    String 		DSC 					= rs.getString("DSC");
                    String 		LIBESOCIAL 				= rs.getString("LIBESOCIAL");
                    String GERARPARESCISAO = rs.getString("GERARPARESCISAO");
                    String RESCISAODEFINITIVA = rs.getString("RESCISAODEFINITIVA");
                    BigDecimal CODFUNCPRINC = rs.getBigDecimal("CODFUNCPRINC");
                    BigDecimal DIASTRAB = rs.getBigDecimal("DIASTRAB");
                    BigDecimal SALBRUTO = rs.getBigDecimal("SALBRUTO");
                    BigDecimal SALLIQ = rs.getBigDecimal("SALLIQ");
                    BigDecimal SALBASE = rs.getBigDecimal("SALBASE");
                    BigDecimal SEQUENCIACNV = rs.getBigDecimal("SEQUENCIACNV");
                    // The REFERENCIA, CODEMP, CODFUNC and TIPFOLHA passed here are the method
                    // arguments, not values read from the row. The local referencia read above
                    // serves only the null test.
                    obj = new BaseFolhaDomain(
                            PARAMETROS, RECALCULA, LOGCALC, QTDDIASINTERM, CODEMPCTB, NUMLOTECTB,
                            REFERENCIACTB, QMESRRA, EVENTOSINC, VALIDADO, CODBCO, NUMCHEQ,
                            STATUS, DTALTER, DIGITADO, DTPAGAMENTO, CODUSU, NUFIN,
                            NAORECALCULA, SEFIP650, NUFINIRRF, NUFINFGTS, NUFINGRCSAVA, NUFINGRCSSIN,
                            NUFINGRCSAAAL, NUFINGRCSCON, NUFINIRRFPLR, DISSIDIO, BLOQUEIAPORTALRH, PARCDECTERC,
                            CODCONV, BLOQUEIAPORTALPTO, INDMV, CODSIND, PROCESSO, DSC, LIBESOCIAL, GERARPARESCISAO, RESCISAODEFINITIVA, CODFUNCPRINC,
                            REFERENCIA, CODEMP, CODFUNC, TIPFOLHA, DIASTRAB, SALBRUTO, SALLIQ, SALBASE, SEQUENCIACNV);
                }
            }
        } catch (Exception e) {
            // Rethrows the same exception unchanged, so callers see the original failure; the
            // finally block still runs before it propagates.
            throw e;
        }
        finally {
            // The ResultSet is closed in its own try, so a failure while closing is printed and
            // swallowed rather than replacing the method's outcome. releaseResources on the
            // NativeSql still runs afterwards.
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
        // Null here means not found, and saveOrUpdate relies on that to choose insert over update.
        return obj;
    }

    /**
     * Uses the same key query as findByPK but only reports whether a first row with a non-null
     * REFERENCIA exists, without building an object.
     */
    public static boolean existsByPK(
            JdbcWrapper 		jdbc,
            Timestamp 	REFERENCIA,
            BigDecimal 	CODEMP,
            BigDecimal 	CODFUNC,
            String 		TIPFOLHA) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        String query = "SELECT * FROM TFPBAS WHERE REFERENCIA=:REFERENCIA AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND TIPFOLHA=:TIPFOLHA";
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("REFERENCIA", REFERENCIA);
            sql.setNamedParameter("CODEMP", CODEMP);
            sql.setNamedParameter("CODFUNC", CODFUNC);
            sql.setNamedParameter("TIPFOLHA", TIPFOLHA);
            rs = sql.executeQuery();
            // The && short-circuits, so getTimestamp is called only when next() found a row. The
            // boolean is computed before the finally block closes the ResultSet and releases the
            // statement.
            return rs.next() && rs.getTimestamp("REFERENCIA") != null;
        } catch (Exception e) {
            throw e;
        }
        finally {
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
     * Appends the caller's where text after "SELECT * FROM TFPBAS WHERE " and binds every entry of
     * params by name, so each :name placeholder in where needs a matching key. params must not be
     * null, because size() is called on it. Returns one instance per row.
     */
    public static List<BaseFolhaDomain> findByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        List<BaseFolhaDomain> list = null;
        String query = "SELECT * FROM TFPBAS WHERE " + where;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            // With an empty map, no parameters are bound and the where text runs as written. For
            // example, where "CODEMP = 1" with an empty map still executes.
            if (params.size() > 0) {
                for (String param : params.keySet()) {
                    sql.setNamedParameter(param, params.get(param));
                }
            }
            // The list is created before the query runs, so a query that returns no rows yields an
            // empty list rather than null.
            list = new ArrayList<BaseFolhaDomain>();
            rs = sql.executeQuery();
            // Each iteration builds an independent object through the full constructor. Rows
            // arrive in whatever order the query returns them, since no ORDER BY is added here.
            while (rs.next()) {
                // Unlike findByPK, PARAMETROS is read with getString here, and rows are not
                // filtered on a null REFERENCIA, so every returned row becomes an object.
                String 		PARAMETROS 				= rs.getString("PARAMETROS");
                String 		RECALCULA 				= rs.getString("RECALCULA");
                String 		LOGCALC 				= rs.getString("LOGCALC");
                BigDecimal 	QTDDIASINTERM 			= rs.getBigDecimal("QTDDIASINTERM");
                BigDecimal 	CODEMPCTB 				= rs.getBigDecimal("CODEMPCTB");
                BigDecimal 	NUMLOTECTB 				= rs.getBigDecimal("NUMLOTECTB");
                Timestamp 	REFERENCIACTB 			= rs.getTimestamp("REFERENCIACTB");
                BigDecimal 	QMESRRA 				= rs.getBigDecimal("QMESRRA");
                String 		EVENTOSINC 				= rs.getString("EVENTOSINC");
                String 		VALIDADO 				= rs.getString("VALIDADO");
                BigDecimal 	CODBCO 					= rs.getBigDecimal("CODBCO");
                BigDecimal 	NUMCHEQ 				= rs.getBigDecimal("NUMCHEQ");
                BigDecimal 	STATUS 					= rs.getBigDecimal("STATUS");
                Timestamp 	DTALTER 				= rs.getTimestamp("DTALTER");
                String 		DIGITADO 				= rs.getString("DIGITADO");
                Timestamp 	DTPAGAMENTO 			= rs.getTimestamp("DTPAGAMENTO");
                BigDecimal 	CODUSU 					= rs.getBigDecimal("CODUSU");
                BigDecimal 	NUFIN 					= rs.getBigDecimal("NUFIN");
                String 		NAORECALCULA 			= rs.getString("NAORECALCULA");
                String 		SEFIP650 				= rs.getString("SEFIP650");
                BigDecimal 	NUFINIRRF 				= rs.getBigDecimal("NUFINIRRF");
                BigDecimal 	NUFINFGTS 				= rs.getBigDecimal("NUFINFGTS");
                BigDecimal	NUFINGRCSAVA 			= rs.getBigDecimal("NUFINGRCSAVA");
                BigDecimal	NUFINGRCSSIN 			= rs.getBigDecimal("NUFINGRCSSIN");
                BigDecimal	NUFINGRCSAAAL 			= rs.getBigDecimal("NUFINGRCSAAAL");
                BigDecimal	NUFINGRCSCON 			= rs.getBigDecimal("NUFINGRCSCON");
                BigDecimal 	NUFINIRRFPLR 			= rs.getBigDecimal("NUFINIRRFPLR");
                String 		DISSIDIO 				= rs.getString("DISSIDIO");
                String 		BLOQUEIAPORTALRH 		= rs.getString("BLOQUEIAPORTALRH");
                BigDecimal 	PARCDECTERC 			= rs.getBigDecimal("PARCDECTERC");
                BigDecimal 	CODCONV 				= rs.getBigDecimal("CODCONV");
                String 		BLOQUEIAPORTALPTO 		= rs.getString("BLOQUEIAPORTALPTO");
                BigDecimal 	INDMV 					= rs.getBigDecimal("INDMV");
                BigDecimal 	CODSIND 				= rs.getBigDecimal("CODSIND");
                String 		PROCESSO 				= rs.getString("PROCESSO");
                String 		DSC 					= rs.getString("DSC");
                String 		LIBESOCIAL 				= rs.getString("LIBESOCIAL");
                String GERARPARESCISAO = rs.getString("GERARPARESCISAO");
                String RESCISAODEFINITIVA = rs.getString("RESCISAODEFINITIVA");
                BigDecimal CODFUNCPRINC = rs.getBigDecimal("CODFUNCPRINC");
                // Here the key fields come from each row, since there are no key arguments, so
                // every object in the list carries its own row's key.
                Timestamp 	REFERENCIA 				= rs.getTimestamp("REFERENCIA");
                BigDecimal 	CODEMP 					= rs.getBigDecimal("CODEMP");
                BigDecimal 	CODFUNC 				= rs.getBigDecimal("CODFUNC");
                String 		TIPFOLHA 				= rs.getString("TIPFOLHA");
                BigDecimal 	DIASTRAB 				= rs.getBigDecimal("DIASTRAB");
                BigDecimal 	SALBRUTO 				= rs.getBigDecimal("SALBRUTO");
                BigDecimal 	SALLIQ 					= rs.getBigDecimal("SALLIQ");
                BigDecimal 	SALBASE 				= rs.getBigDecimal("SALBASE");
                BigDecimal SEQUENCIACNV = rs.getBigDecimal("SEQUENCIACNV");
                BaseFolhaDomain obj = new BaseFolhaDomain(
                        PARAMETROS, RECALCULA, LOGCALC, QTDDIASINTERM, CODEMPCTB, NUMLOTECTB,
                        REFERENCIACTB, QMESRRA, EVENTOSINC, VALIDADO, CODBCO, NUMCHEQ,
                        STATUS, DTALTER, DIGITADO, DTPAGAMENTO, CODUSU, NUFIN,
                        NAORECALCULA, SEFIP650, NUFINIRRF, NUFINFGTS, NUFINGRCSAVA, NUFINGRCSSIN,
                        NUFINGRCSAAAL, NUFINGRCSCON, NUFINIRRFPLR, DISSIDIO, BLOQUEIAPORTALRH, PARCDECTERC,
                        CODCONV, BLOQUEIAPORTALPTO, INDMV, CODSIND, PROCESSO, DSC, LIBESOCIAL, GERARPARESCISAO, RESCISAODEFINITIVA, CODFUNCPRINC,
                        REFERENCIA, CODEMP, CODFUNC, TIPFOLHA, DIASTRAB, SALBRUTO, SALLIQ, SALBASE, SEQUENCIACNV);
                list.add(obj);
            }
        } catch (Exception e) {
            throw e;
        }
        finally {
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
     * Validates the key, then looks the row up with findByPK. A null result leads to insert; a
     * found row leads to updateByPK, which overwrites all columns with this instance's values. The
     * lookup and the write run as separate statements on the same JdbcWrapper.
     */
    @Override
    public void saveOrUpdate(JdbcWrapper jdbc) throws Exception {
        try {
            // Running validatePK first means a null key field throws before any SQL is issued.
            validatePK();
            BaseFolhaDomain obj = findByPK(jdbc, this.REFERENCIA, this.CODEMP, this.CODFUNC, this.TIPFOLHA);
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
     * Throws when any of the four key fields is null. The message lists all four current values
     * through string concatenation, so a null CODFUNC appears as "CODFUNC: null". The exception
     * passes through SKError.registry with level ERROR and code PES_E00494, and the returned value
     * is cast back and thrown. insert, updateByPK and deleteByPK do not call this themselves; only
     * saveOrUpdate does.
     */
    public void validatePK() throws Exception {
        if (this.REFERENCIA == null ||
                this.CODEMP == null ||
                this.CODFUNC == null ||
                this.TIPFOLHA == null) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,"PES_E00494", new IllegalArgumentException("Erro ao realizar operação. Motivo: Elemento da PK não pode ser nulo. [REFERENCIA: " + this.REFERENCIA + " | CODEMP: " + this.CODEMP + " | CODFUNC: " + this.CODFUNC + " | TIPFOLHA: " + this.TIPFOLHA + "]"));
        }
    }

    /**
     * Writes every field as a new TFPBAS row with a single INSERT. It neither calls validatePK nor
     * checks for an existing row; saveOrUpdate does both before choosing this path.
     */
    public void insert(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        // The column list and the VALUES list must name the same columns in the same order. The
        // placeholders are bound by name below, so the order of the setNamedParameter calls does
        // not have to follow this list.
        String query = "INSERT INTO TFPBAS (" +
                "PARAMETROS," +
                "RECALCULA," +
                "LOGCALC," +
                "QTDDIASINTERM," +
                "CODEMPCTB," +
                "NUMLOTECTB," +
                "REFERENCIACTB," +
                "QMESRRA," +
                "VALIDADO," +
                "CODBCO," +
                "NUMCHEQ," +
                "EVENTOSINC," +
                "STATUS," +
                "DTALTER," +
                "DIGITADO," +
                "DTPAGAMENTO," +
                "CODUSU," +
                "NUFIN," +
                "NAORECALCULA," +
                "SEFIP650," +
                "NUFINIRRF," +
                "NUFINFGTS," +
                "NUFINGRCSAVA," +
                "NUFINGRCSSIN," +
                "NUFINGRCSAAAL," +
                "NUFINGRCSCON," +
                "NUFINIRRFPLR," +
                "DISSIDIO," +
                "BLOQUEIAPORTALRH," +
                "PARCDECTERC," +
                "CODCONV," +
                "BLOQUEIAPORTALPTO," +
                "INDMV," +
                "CODSIND," +
                "PROCESSO," +
                "DSC," +
                "LIBESOCIAL," +
                "GERARPARESCISAO," +
                "RESCISAODEFINITIVA," +
                "CODFUNCPRINC," +
                "REFERENCIA," +
                "CODEMP," +
                "CODFUNC," +
                "TIPFOLHA," +
                "DIASTRAB," +
                "SALBRUTO,SALLIQ,SALBASE," +
                "SEQUENCIACNV" +
                ")" +
                "VALUES (" +
                ":PARAMETROS," +
                ":RECALCULA," +
                ":LOGCALC," +
                ":QTDDIASINTERM," +
                ":CODEMPCTB," +
                ":NUMLOTECTB," +
                ":REFERENCIACTB," +
                ":QMESRRA," +
                ":VALIDADO," +
                ":CODBCO," +
                ":NUMCHEQ," +
                ":EVENTOSINC," +
                ":STATUS," +
                ":DTALTER," +
                ":DIGITADO," +
                ":DTPAGAMENTO," +
                ":CODUSU," +
                ":NUFIN," +
                ":NAORECALCULA," +
                ":SEFIP650," +
                ":NUFINIRRF," +
                ":NUFINFGTS," +
                ":NUFINGRCSAVA," +
                ":NUFINGRCSSIN," +
                ":NUFINGRCSAAAL," +
                ":NUFINGRCSCON," +
                ":NUFINIRRFPLR," +
                ":DISSIDIO," +
                ":BLOQUEIAPORTALRH," +
                ":PARCDECTERC," +
                ":CODCONV," +
                ":BLOQUEIAPORTALPTO," +
                ":INDMV," +
                ":CODSIND," +
                ":PROCESSO," +
                ":DSC," +
                ":LIBESOCIAL," +
                ":GERARPARESCISAO," +
                ":RESCISAODEFINITIVA," +
                ":CODFUNCPRINC," +
                ":REFERENCIA," +
                ":CODEMP," +
                ":CODFUNC," +
                ":TIPFOLHA," +
                ":DIASTRAB," +
                ":SALBRUTO,:SALLIQ,:SALBASE," +
                ":SEQUENCIACNV" +
                ")";
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            // Each placeholder is bound from the field of the same name, and every placeholder in
            // the query needs one of these calls.
            sql.setNamedParameter("PARAMETROS", this.PARAMETROS);
            sql.setNamedParameter("RECALCULA", this.RECALCULA);
            sql.setNamedParameter("LOGCALC", this.LOGCALC);
            sql.setNamedParameter("QTDDIASINTERM", this.QTDDIASINTERM);
            sql.setNamedParameter("CODEMPCTB", this.CODEMPCTB);
            sql.setNamedParameter("NUMLOTECTB", this.NUMLOTECTB);
            sql.setNamedParameter("REFERENCIACTB", this.REFERENCIACTB);
            sql.setNamedParameter("QMESRRA", this.QMESRRA);
            sql.setNamedParameter("EVENTOSINC", this.EVENTOSINC);
            sql.setNamedParameter("VALIDADO", this.VALIDADO);
            sql.setNamedParameter("CODBCO", this.CODBCO);
            sql.setNamedParameter("NUMCHEQ", this.NUMCHEQ);
            sql.setNamedParameter("STATUS", this.STATUS);
            sql.setNamedParameter("DTALTER", this.DTALTER);
            sql.setNamedParameter("DIGITADO", this.DIGITADO);
            sql.setNamedParameter("DTPAGAMENTO", this.DTPAGAMENTO);
            sql.setNamedParameter("CODUSU", this.CODUSU);
            sql.setNamedParameter("NUFIN", this.NUFIN);
            sql.setNamedParameter("NAORECALCULA", this.NAORECALCULA);
            sql.setNamedParameter("SEFIP650", this.SEFIP650);
            sql.setNamedParameter("NUFINIRRF", this.NUFINIRRF);
            sql.setNamedParameter("NUFINFGTS", this.NUFINFGTS);
            sql.setNamedParameter("NUFINGRCSAVA", this.NUFINGRCSAVA);
            sql.setNamedParameter("NUFINGRCSSIN", this.NUFINGRCSSIN);
            sql.setNamedParameter("NUFINGRCSAAAL", this.NUFINGRCSAAAL);
            sql.setNamedParameter("NUFINGRCSCON", this.NUFINGRCSCON);
            sql.setNamedParameter("NUFINIRRFPLR", this.NUFINIRRFPLR);
            sql.setNamedParameter("DISSIDIO", this.DISSIDIO);
            sql.setNamedParameter("BLOQUEIAPORTALRH", this.BLOQUEIAPORTALRH);
            sql.setNamedParameter("PARCDECTERC", this.PARCDECTERC);
            sql.setNamedParameter("CODCONV", this.CODCONV);
            sql.setNamedParameter("BLOQUEIAPORTALPTO", this.BLOQUEIAPORTALPTO);
            sql.setNamedParameter("INDMV", this.INDMV);
            sql.setNamedParameter("CODSIND", this.CODSIND);
            sql.setNamedParameter("PROCESSO", this.PROCESSO);
            sql.setNamedParameter("DSC", this.DSC);
            sql.setNamedParameter("LIBESOCIAL", this.LIBESOCIAL);
            sql.setNamedParameter("GERARPARESCISAO", this.GERARPARESCISAO);
            sql.setNamedParameter("RESCISAODEFINITIVA", this.RESCISAODEFINITIVA);
            sql.setNamedParameter("CODFUNCPRINC", this.CODFUNCPRINC);
            sql.setNamedParameter("REFERENCIA", this.REFERENCIA);
            sql.setNamedParameter("CODEMP", this.CODEMP);
            sql.setNamedParameter("CODFUNC", this.CODFUNC);
            sql.setNamedParameter("TIPFOLHA", this.TIPFOLHA);
            sql.setNamedParameter("DIASTRAB", this.DIASTRAB);
            sql.setNamedParameter("SALBRUTO", this.SALBRUTO);
            sql.setNamedParameter("SALLIQ", this.SALLIQ);
            sql.setNamedParameter("SALBASE", this.SALBASE);
            // A null SEQUENCIACNV is written as BigDecimal.ZERO. For example, an object from the
            // key constructor stores 0 in that column, while the field itself stays null.
            sql.setNamedParameter("SEQUENCIACNV", SEQUENCIACNV == null ? BigDecimal.ZERO : SEQUENCIACNV);
            sql.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            // An INSERT has no ResultSet, so only the NativeSql is released here.
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Overwrites every non-key column of the row that matches this instance's current key, and
     * writes the key columns back with the same values. The count returned by executeUpdate is not
     * checked, so a key that matches no row goes unreported here.
     */
    public void updateByPK(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        // Each key placeholder appears in both SET and WHERE with a single bound value, so the key
        // columns are set to the values they are matched on. Changing a key field through a setter
        // therefore points the update at a different row instead of moving the current row to a
        // new key.
        String query = "UPDATE TFPBAS SET " +
                "PARAMETROS=:PARAMETROS, " +
                "RECALCULA=:RECALCULA, " +
                "LOGCALC=:LOGCALC, " +
                "QTDDIASINTERM=:QTDDIASINTERM, " +
                "CODEMPCTB=:CODEMPCTB, " +
                "NUMLOTECTB=:NUMLOTECTB, " +
                "REFERENCIACTB=:REFERENCIACTB, " +
                "QMESRRA=:QMESRRA, " +
                "VALIDADO=:VALIDADO, " +
                "CODBCO=:CODBCO, " +
                "EVENTOSINC=:EVENTOSINC," +
                "NUMCHEQ=:NUMCHEQ, " +
                "STATUS=:STATUS, " +
                "DTALTER=:DTALTER, " +
                "DIGITADO=:DIGITADO, " +
                "DTPAGAMENTO=:DTPAGAMENTO, " +
                "CODUSU=:CODUSU, " +
                "NUFIN=:NUFIN, " +
                "NAORECALCULA=:NAORECALCULA, " +
                "SEFIP650=:SEFIP650, " +
                "NUFINIRRF=:NUFINIRRF, " +
                "NUFINFGTS=:NUFINFGTS, " +
                "NUFINGRCSAVA=:NUFINGRCSAVA, " +
                "NUFINGRCSSIN=:NUFINGRCSSIN, " +
                "NUFINGRCSAAAL=:NUFINGRCSAAAL, " +
                "NUFINGRCSCON=:NUFINGRCSCON, " +
                "NUFINIRRFPLR=:NUFINIRRFPLR, " +
                "DISSIDIO=:DISSIDIO, " +
                "BLOQUEIAPORTALRH=:BLOQUEIAPORTALRH, " +
                "PARCDECTERC=:PARCDECTERC, " +
                "CODCONV=:CODCONV, " +
                "BLOQUEIAPORTALPTO=:BLOQUEIAPORTALPTO, " +
                "INDMV=:INDMV, " +
                "CODSIND=:CODSIND, " +
                "PROCESSO=:PROCESSO, " +
                "DSC=:DSC, " +
                "LIBESOCIAL=:LIBESOCIAL, " +
                "GERARPARESCISAO=:GERARPARESCISAO, " +
                "RESCISAODEFINITIVA=:RESCISAODEFINITIVA, " +
                "CODFUNCPRINC=:CODFUNCPRINC, " +
                "REFERENCIA=:REFERENCIA, " +
                "CODEMP=:CODEMP, " +
                "CODFUNC=:CODFUNC, " +
                "TIPFOLHA=:TIPFOLHA, " +
                "DIASTRAB=:DIASTRAB, " +
                "SALBRUTO=:SALBRUTO, " +
                "SALLIQ=:SALLIQ, " +
                "SALBASE=:SALBASE, " +
                "SEQUENCIACNV=:SEQUENCIACNV " +
                "WHERE " +
                "REFERENCIA=:REFERENCIA " +
                "AND CODEMP=:CODEMP " +
                "AND CODFUNC=:CODFUNC " +
                "AND TIPFOLHA=:TIPFOLHA";
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("PARAMETROS", this.PARAMETROS);
            sql.setNamedParameter("RECALCULA", this.RECALCULA);
            sql.setNamedParameter("LOGCALC", this.LOGCALC);
            sql.setNamedParameter("QTDDIASINTERM", this.QTDDIASINTERM);
            sql.setNamedParameter("CODEMPCTB", this.CODEMPCTB);
            sql.setNamedParameter("NUMLOTECTB", this.NUMLOTECTB);
            sql.setNamedParameter("REFERENCIACTB", this.REFERENCIACTB);
            sql.setNamedParameter("QMESRRA", this.QMESRRA);
            sql.setNamedParameter("EVENTOSINC", this.EVENTOSINC);
            sql.setNamedParameter("VALIDADO", this.VALIDADO);
            sql.setNamedParameter("CODBCO", this.CODBCO);
            sql.setNamedParameter("NUMCHEQ", this.NUMCHEQ);
            sql.setNamedParameter("STATUS", this.STATUS);
            sql.setNamedParameter("DTALTER", this.DTALTER);
            sql.setNamedParameter("DIGITADO", this.DIGITADO);
            sql.setNamedParameter("DTPAGAMENTO", this.DTPAGAMENTO);
            sql.setNamedParameter("CODUSU", this.CODUSU);
            sql.setNamedParameter("NUFIN", this.NUFIN);
            sql.setNamedParameter("NAORECALCULA", this.NAORECALCULA);
            sql.setNamedParameter("SEFIP650", this.SEFIP650);
            sql.setNamedParameter("NUFINIRRF", this.NUFINIRRF);
            sql.setNamedParameter("NUFINFGTS", this.NUFINFGTS);
            sql.setNamedParameter("NUFINGRCSAVA", this.NUFINGRCSAVA);
            sql.setNamedParameter("NUFINGRCSSIN", this.NUFINGRCSSIN);
            sql.setNamedParameter("NUFINGRCSAAAL", this.NUFINGRCSAAAL);
            sql.setNamedParameter("NUFINGRCSCON", this.NUFINGRCSCON);
            sql.setNamedParameter("NUFINIRRFPLR", this.NUFINIRRFPLR);
            sql.setNamedParameter("DISSIDIO", this.DISSIDIO);
            sql.setNamedParameter("BLOQUEIAPORTALRH", this.BLOQUEIAPORTALRH);
            sql.setNamedParameter("PARCDECTERC", this.PARCDECTERC);
            sql.setNamedParameter("CODCONV", this.CODCONV);
            sql.setNamedParameter("BLOQUEIAPORTALPTO", this.BLOQUEIAPORTALPTO);
            sql.setNamedParameter("INDMV", this.INDMV);
            sql.setNamedParameter("CODSIND", this.CODSIND);
            sql.setNamedParameter("PROCESSO", this.PROCESSO);
            sql.setNamedParameter("DSC", this.DSC);
            sql.setNamedParameter("LIBESOCIAL", this.LIBESOCIAL);
            sql.setNamedParameter("GERARPARESCISAO", this.GERARPARESCISAO);
            sql.setNamedParameter("RESCISAODEFINITIVA", this.RESCISAODEFINITIVA);
            sql.setNamedParameter("CODFUNCPRINC", this.CODFUNCPRINC);
            sql.setNamedParameter("REFERENCIA", this.REFERENCIA);
            sql.setNamedParameter("CODEMP", this.CODEMP);
            sql.setNamedParameter("CODFUNC", this.CODFUNC);
            sql.setNamedParameter("TIPFOLHA", this.TIPFOLHA);
            sql.setNamedParameter("DIASTRAB", this.DIASTRAB);
            sql.setNamedParameter("SALBRUTO", this.SALBRUTO);
            sql.setNamedParameter("SALLIQ", this.SALLIQ);
            sql.setNamedParameter("SALBASE", this.SALBASE);
            // Applies the same zero substitution as insert. A row whose SEQUENCIACNV column is
            // null, loaded through a finder and saved again, ends up with 0.
            sql.setNamedParameter("SEQUENCIACNV", SEQUENCIACNV == null ? BigDecimal.ZERO : SEQUENCIACNV);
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
     * Deletes the row whose key equals this instance's four key fields. validatePK is not called,
     * the affected-row count is not checked, and the in-memory fields are left as they were.
     */
    public void deleteByPK(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        String query = "DELETE FROM TFPBAS WHERE REFERENCIA=:REFERENCIA AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND TIPFOLHA=:TIPFOLHA";
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("REFERENCIA", this.REFERENCIA);
            sql.setNamedParameter("CODEMP", this.CODEMP);
            sql.setNamedParameter("CODFUNC", this.CODFUNC);
            sql.setNamedParameter("TIPFOLHA", this.TIPFOLHA);
            sql.executeUpdate();
        } catch (Exception e) {
            throw e;
        }
        finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Deletes every TFPBAS row that matches the caller's where text, binding params by name as
     * findByCriteria does. params must not be null.
     */
    public static void deleteByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
        NativeSql sql = null;
        String query = "DELETE FROM TFPBAS WHERE " + where;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            // Unlike findByCriteria, an empty map is refused and the method throws before
            // executeUpdate. A where text such as "1=1" with no parameters therefore never runs,
            // and the finally block still releases the statement.
            if (params.size() > 0) {
                for (String param : params.keySet()) {
                    sql.setNamedParameter(param, params.get(param));
                }
            } else {
                // Follows the same SKError.registry pattern as validatePK, with code PES_E00495.
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,"PES_E00495", new IllegalArgumentException("Condições Inválidas!"));
            }
            sql.executeUpdate();
        } catch (Exception e) {
            throw e;
        }
        finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }


    /**
     * The getters return the stored references directly, so changing a returned Timestamp through
     * its own setters also changes this object's field.
     */
    public String 		getPARAMETROS() {    return this.PARAMETROS; }
    public String 		getRECALCULA() {    return this.RECALCULA; }
    public String 		getLOGCALC() {    return this.LOGCALC; }
    public BigDecimal 	getQTDDIASINTERM() {    return this.QTDDIASINTERM; }
    public BigDecimal 	getCODEMPCTB() {    return this.CODEMPCTB; }
    public BigDecimal 	getNUMLOTECTB() {    return this.NUMLOTECTB; }
    public Timestamp 	getREFERENCIACTB() {    return this.REFERENCIACTB; }
    public BigDecimal 	getQMESRRA() {    return this.QMESRRA; }
    public String 		getEVENTOSINC() {    return this.EVENTOSINC; }
    public String 		getVALIDADO() {    return this.VALIDADO; }
    public BigDecimal 	getCODBCO() {    return this.CODBCO; }
    public BigDecimal 	getNUMCHEQ() {    return this.NUMCHEQ; }
    public BigDecimal 	getSTATUS() {    return this.STATUS; }
    public Timestamp 	getDTALTER() {    return this.DTALTER; }
    public String 		getDIGITADO() {    return this.DIGITADO; }
    public Timestamp 	getDTPAGAMENTO() {    return this.DTPAGAMENTO; }
    public BigDecimal 	getCODUSU() {    return this.CODUSU; }
    public BigDecimal 	getNUFIN() {    return this.NUFIN; }
    public String 		getNAORECALCULA() {    return this.NAORECALCULA; }
    public String 		getSEFIP650() {    return this.SEFIP650; }
    public BigDecimal 	getNUFINIRRF() {    return this.NUFINIRRF; }
    public BigDecimal 	getNUFINFGTS() {    return this.NUFINFGTS; }
    public BigDecimal 	getNUFINGRCSAVA() {    return this.NUFINGRCSAVA; }
    public BigDecimal 	getNUFINGRCSSIN() {    return this.NUFINGRCSSIN; }
    public BigDecimal 	getNUFINGRCSAAAL() {    return this.NUFINGRCSAAAL; }
    public BigDecimal 	getNUFINGRCSCON() {    return this.NUFINGRCSCON; }
    public BigDecimal 	getNUFINIRRFPLR() {    return this.NUFINIRRFPLR; }
    public String 		getDISSIDIO() {    return this.DISSIDIO; }
    public String 		getBLOQUEIAPORTALRH() {    return this.BLOQUEIAPORTALRH; }
    public BigDecimal 	getPARCDECTERC() {    return this.PARCDECTERC; }
    public BigDecimal 	getCODCONV() {    return this.CODCONV; }
    public String 		getBLOQUEIAPORTALPTO() {    return this.BLOQUEIAPORTALPTO; }
    public BigDecimal 	getINDMV() {    return this.INDMV; }
    public BigDecimal 	getCODSIND() {    return this.CODSIND; }
    public String 		getPROCESSO() {    return this.PROCESSO; }
    public String 		getDSC() {    return this.DSC; }
    public String 		getLIBESOCIAL() {    return this.LIBESOCIAL; }
    public String 		getGERARPARESCISAO() {    return this.GERARPARESCISAO; }
    public String 		getRESCISAODEFINITIVA() {    return this.RESCISAODEFINITIVA; }
    public BigDecimal 	getCODFUNCPRINC() {    return this.CODFUNCPRINC; }
    /**
     * After findByPK, the key getters return the arguments that were passed in; after
     * findByCriteria, they return the row's own values.
     */
    public Timestamp 	getREFERENCIA() {    return this.REFERENCIA; }
    public BigDecimal 	getCODEMP() {    return this.CODEMP; }
    public BigDecimal 	getCODFUNC() {    return this.CODFUNC; }
    public String 		getTIPFOLHA() {    return this.TIPFOLHA; }
    public BigDecimal 	getDIASTRAB() {    return this.DIASTRAB; }
    public BigDecimal 	getSALBRUTO() {    return this.SALBRUTO; }
    public BigDecimal 	getSALLIQ() {    return this.SALLIQ; }
    public BigDecimal 	getSALBASE() {    return this.SALBASE; }
    public BigDecimal 	getSEQUENCIACNV() { return this.SEQUENCIACNV; }

    /**
     * Unlike the other setters, this one takes a lowercase parameter name. It is the way to give
     * SEQUENCIACNV a value after the key constructor has left it null.
     */
    public void 		setSEQUENCIACNV(BigDecimal 	sequenciacnv) {
        this.SEQUENCIACNV = sequenciacnv;
    }

    /**
     * Setters assign without validation and accept null for every field. Only the four key fields
     * are checked, and only later, when saveOrUpdate calls validatePK.
     */
    public void 		setPARAMETROS(String 		PARAMETROS) {
        this.PARAMETROS = PARAMETROS;
    }
    public void 		setRECALCULA(String 		RECALCULA) {
        this.RECALCULA = RECALCULA;
    }
    public void 		setLOGCALC(String 		LOGCALC) {
        this.LOGCALC = LOGCALC;
    }
    public void 		setQTDDIASINTERM(BigDecimal 	QTDDIASINTERM) {
        this.QTDDIASINTERM = QTDDIASINTERM;
    }
    public void 		setCODEMPCTB(BigDecimal 	CODEMPCTB) {
        this.CODEMPCTB = CODEMPCTB;
    }
    public void 		setNUMLOTECTB(BigDecimal 	NUMLOTECTB) {
        this.NUMLOTECTB = NUMLOTECTB;
    }
    public void 		setREFERENCIACTB(Timestamp 	REFERENCIACTB) {
        this.REFERENCIACTB = REFERENCIACTB;
    }
    public void 		setQMESRRA(BigDecimal 	QMESRRA) {
        this.QMESRRA = QMESRRA;
    }
    public void 		setEVENTOSINC(String 		EVENTOSINC) {
        this.EVENTOSINC = EVENTOSINC;
    }
    public void 		setVALIDADO(String 		VALIDADO) {
        this.VALIDADO = VALIDADO;
    }
    public void 		setCODBCO(BigDecimal 	CODBCO) {
        this.CODBCO = CODBCO;
    }
    public void 		setNUMCHEQ(BigDecimal 	NUMCHEQ) {
        this.NUMCHEQ = NUMCHEQ;
    }
    public void 		setSTATUS(BigDecimal 	STATUS) {
        this.STATUS = STATUS;
    }
    /**
     * Lets a caller refresh the stamp set by the key constructor before writing; insert and
     * updateByPK write whatever value is held.
     */
    public void 		setDTALTER(Timestamp 	DTALTER) {
        this.DTALTER = DTALTER;
    }
    public void 		setDIGITADO(String 		DIGITADO) {
        this.DIGITADO = DIGITADO;
    }
    public void 		setDTPAGAMENTO(Timestamp 	DTPAGAMENTO) {
        this.DTPAGAMENTO = DTPAGAMENTO;
    }
    public void 		setCODUSU(BigDecimal 	CODUSU) {
        this.CODUSU = CODUSU;
    }
    public void 		setNUFIN(BigDecimal 	NUFIN) {
        this.NUFIN = NUFIN;
    }
    public void 		setNAORECALCULA(String 		NAORECALCULA) {
        this.NAORECALCULA = NAORECALCULA;
    }
    public void 		setSEFIP650(String 		SEFIP650) {
        this.SEFIP650 = SEFIP650;
    }
    public void 		setNUFINIRRF(BigDecimal 	NUFINIRRF) {
        this.NUFINIRRF = NUFINIRRF;
    }
    public void 		setNUFINFGTS(BigDecimal 	NUFINFGTS) {
        this.NUFINFGTS = NUFINFGTS;
    }
    public void 		setNUFINGRCSAVA(BigDecimal 	NUFINGRCSAVA) {
        this.NUFINGRCSAVA = NUFINGRCSAVA;
    }
    public void 		setNUFINGRCSSIN(BigDecimal 	NUFINGRCSSIN) {
        this.NUFINGRCSSIN = NUFINGRCSSIN;
    }
    public void 		setNUFINGRCSAAAL(BigDecimal 	NUFINGRCSAAAL) {
        this.NUFINGRCSAAAL = NUFINGRCSAAAL;
    }
    public void 		setNUFINGRCSCON(BigDecimal 	NUFINGRCSCON) {
        this.NUFINGRCSCON = NUFINGRCSCON;
    }
    public void 		setNUFINIRRFPLR(BigDecimal 	NUFINIRRFPLR) {
        this.NUFINIRRFPLR = NUFINIRRFPLR;
    }
    public void 		setDISSIDIO(String 		DISSIDIO) {
        this.DISSIDIO = DISSIDIO;
    }
    public void 		setBLOQUEIAPORTALRH(String 		BLOQUEIAPORTALRH) {
        this.BLOQUEIAPORTALRH = BLOQUEIAPORTALRH;
    }
    public void 		setPARCDECTERC(BigDecimal 	PARCDECTERC) {
        this.PARCDECTERC = PARCDECTERC;
    }
    public void 		setCODCONV(BigDecimal 	CODCONV) {
        this.CODCONV = CODCONV;
    }
    public void 		setBLOQUEIAPORTALPTO(String 		BLOQUEIAPORTALPTO) {
        this.BLOQUEIAPORTALPTO = BLOQUEIAPORTALPTO;
    }
    public void 		setINDMV(BigDecimal 	INDMV) {
        this.INDMV = INDMV;
    }
    public void 		setCODSIND(BigDecimal 	CODSIND) {
        this.CODSIND = CODSIND;
    }
    public void 		setPROCESSO(String 		PROCESSO) {
        this.PROCESSO = PROCESSO;
    }
    public void 		setDSC(String 		DSC) {
        this.DSC = DSC;
    }
    public void 		setLIBESOCIAL(String 		LIBESOCIAL) {
        this.LIBESOCIAL = LIBESOCIAL;
    }
    public void 		setGERARPARESCISAO(String 		GERARPARESCISAO) {
        this.GERARPARESCISAO = GERARPARESCISAO;
    }
    public void 		setRESCISAODEFINITIVA(String 		RESCISAODEFINITIVA) {
        this.RESCISAODEFINITIVA = RESCISAODEFINITIVA;
    }
    public void 		setCODFUNCPRINC(BigDecimal 	CODFUNCPRINC) {
        this.CODFUNCPRINC = CODFUNCPRINC;
    }
    /**
     * Changing any of the four key fields changes which row updateByPK and deleteByPK target and
     * which row saveOrUpdate looks up.
     */
    public void 		setREFERENCIA(Timestamp 	REFERENCIA) {
        this.REFERENCIA = REFERENCIA;
    }
    public void 		setCODEMP(BigDecimal 	CODEMP) {
        this.CODEMP = CODEMP;
    }
    public void 		setCODFUNC(BigDecimal 	CODFUNC) {
        this.CODFUNC = CODFUNC;
    }
    public void 		setTIPFOLHA(String 		TIPFOLHA) {
        this.TIPFOLHA = TIPFOLHA;
    }
    /**
     * Replaces the default of 30 set by the key constructor; the value is written to the database
     * exactly as given.
     */
    public void 		setDIASTRAB(BigDecimal 	DIASTRAB) {
        this.DIASTRAB = DIASTRAB;
    }
    public void 		setSALBRUTO(BigDecimal 	SALBRUTO) {
        this.SALBRUTO = SALBRUTO;
    }
    public void 		setSALLIQ(BigDecimal 	SALLIQ) {
        this.SALLIQ = SALLIQ;
    }
    /**
     * SALBRUTO, SALLIQ and SALBASE start as null under the key constructor and are written as null
     * until they are set.
     */
    public void 		setSALBASE(BigDecimal 	SALBASE) {
        this.SALBASE = SALBASE;
    }

}
