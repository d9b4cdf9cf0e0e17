/*
 * Maps rows of table TFPFER to plain objects, and reads, writes and deletes those rows through
 * NativeSql with named parameters. A row is keyed by four fields: CODEMP, CODFUNC, DTINIAQUI and
 * SEQUENCIA. findByPK, existsByPK, updateByPK and deleteByPK all bind these four as their WHERE
 * condition, while findByCriteria and deleteByCriteria take a condition written by the caller.
 * saveOrUpdate ties the pieces together: it checks the key, looks up the row, optionally saves an
 * AuditFer record, and then either inserts or updates. fromJson and toJson move field values to
 * and from Gson objects, and every query method releases its statement in a finally block.
 */
package br.com.meldaria.pes.model.folha.domain;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *
 * @see Tabela: <code>TFPFER</code>
 *
 */
public class Ferias {
    /**
     * Each field holds the value of the TFPFER column with the same name. Every SELECT, INSERT and
     * UPDATE below lists all 25 of them, so adding a column means touching each of those methods
     * and both constructors.
     */
    private BigDecimal NUOCORLICGEST;
    private String MODIFPRE;
    private String MODIFPERFER;
    /**
     * CODEMP, CODFUNC, DTINIAQUI and SEQUENCIA together form the key that validatePK checks and
     * that every key-based WHERE clause binds.
     */
    private BigDecimal CODEMP;
    private BigDecimal CODFUNC;
    private Timestamp DTINIAQUI;
    private BigDecimal SEQUENCIA;
    private Timestamp DTFINAQUI;
    private Timestamp DTPREVISTA;
    private Timestamp DTSAIDA;
    private BigDecimal FALTPER;
    private BigDecimal ABONOPEC;
    private BigDecimal NUMDIASFER;
    private String ADIANTA13SAL;
    private String ATUALFERGOZ;
    private String ABONOINICIO;
    /**
     * fromJson overwrites this with the current time, and insert and updateByPK write it. It is
     * the one field that toJson leaves out.
     */
    private Timestamp DTALTER;
    private BigDecimal QTDPARCELAS;
    private BigDecimal NUMDIASLICREM;
    private BigDecimal NUMDIASFERCOL;
    private BigDecimal NUOCOR;
    private Timestamp REFERENCIA;
    private String DIGITADO;
    private String APROVADO;
    private BigDecimal QTDDIASSOLFERIAS;

    /**
     * Leaves every field null, so validatePK rejects such an object until all four key fields are
     * set.
     */
    public Ferias() {
    }

    /**
     * Copies each argument into the field of the same name, with no checks. The find methods use
     * this constructor to turn a result row into an object.
     */
    public Ferias(BigDecimal NUOCORLICGEST, String MODIFPRE, String MODIFPERFER, BigDecimal CODEMP, BigDecimal CODFUNC,
                  Timestamp DTINIAQUI, BigDecimal SEQUENCIA, Timestamp DTFINAQUI, Timestamp DTPREVISTA,
                  Timestamp DTSAIDA, BigDecimal FALTPER, BigDecimal ABONOPEC, BigDecimal NUMDIASFER,
                  String ADIANTA13SAL, String ATUALFERGOZ, String ABONOINICIO, Timestamp DTALTER,
                  BigDecimal QTDPARCELAS, BigDecimal NUMDIASLICREM, BigDecimal NUMDIASFERCOL, BigDecimal NUOCOR,
                  Timestamp REFERENCIA, String DIGITADO, String APROVADO, BigDecimal QTDDIASSOLFERIAS) {
        this.NUOCORLICGEST = NUOCORLICGEST;
        this.MODIFPRE = MODIFPRE;
        this.MODIFPERFER = MODIFPERFER;
        this.CODEMP = CODEMP;
        this.CODFUNC = CODFUNC;
        this.DTINIAQUI = DTINIAQUI;
        this.SEQUENCIA = SEQUENCIA;
        this.DTFINAQUI = DTFINAQUI;
        this.DTPREVISTA = DTPREVISTA;
        this.DTSAIDA = DTSAIDA;
        this.FALTPER = FALTPER;
        this.ABONOPEC = ABONOPEC;
        this.NUMDIASFER = NUMDIASFER;
        this.ADIANTA13SAL = ADIANTA13SAL;
        this.ATUALFERGOZ = ATUALFERGOZ;
        this.ABONOINICIO = ABONOINICIO;
        this.DTALTER = DTALTER;
        this.QTDPARCELAS = QTDPARCELAS;
        this.NUMDIASLICREM = NUMDIASLICREM;
        this.NUMDIASFERCOL = NUMDIASFERCOL;
        this.NUOCOR = NUOCOR;
        this.REFERENCIA = REFERENCIA;
        this.DIGITADO = DIGITADO;
        this.APROVADO = APROVADO;
        this.QTDDIASSOLFERIAS = QTDDIASSOLFERIAS;
    }

    /**
     * Builds a new record from its key alone. The three-letter-style flags default to "N", the
     * counters FALTPER, ABONOPEC, QTDPARCELAS, NUMDIASLICREM and NUMDIASFERCOL default to zero,
     * and the dates and remaining numbers stay null. insert writes these defaults unless setters
     * or fromJson change them first.
     */
    public Ferias(BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp DTINIAQUI, BigDecimal SEQUENCIA) {
        this.NUOCORLICGEST = null;
        this.MODIFPRE = "N";
        this.MODIFPERFER = "N";
        this.CODEMP = CODEMP;
        this.CODFUNC = CODFUNC;
        this.DTINIAQUI = DTINIAQUI;
        this.SEQUENCIA = SEQUENCIA;
        this.DTFINAQUI = null;
        this.DTPREVISTA = null;
        this.DTSAIDA = null;
        this.FALTPER = BigDecimal.ZERO;
        this.ABONOPEC = BigDecimal.ZERO;
        this.NUMDIASFER = null;
        this.ADIANTA13SAL = "N";
        this.ATUALFERGOZ = "N";
        this.ABONOINICIO = "N";
        this.DTALTER = null;
        this.QTDPARCELAS = BigDecimal.ZERO;
        this.NUMDIASLICREM = BigDecimal.ZERO;
        this.NUMDIASFERCOL = BigDecimal.ZERO;
        this.NUOCOR = null;
        this.REFERENCIA = null;
        this.DIGITADO = "N";
        this.APROVADO = null;
        this.QTDDIASSOLFERIAS = null;
    }

    /**
     * Returns the row matching all four key values, or null when none matches or when its CODEMP
     * column reads as null. Only the first row is read. The key fields of the result come from the
     * arguments, not from the row, so they are exactly the values the caller searched with.
     */
    public static Ferias findByPK(JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp DTINIAQUI,
                                  BigDecimal SEQUENCIA) throws Exception {
        Ferias obj = null;
        NativeSql sql = null;
        ResultSet rs = null;
        // The key values are bound as named parameters below rather than placed in the query text.
        String query = "SELECT * FROM TFPFER WHERE CODEMP=" + ":CODEMP" + " AND CODFUNC=" + ":CODFUNC"
                + " AND DTINIAQUI=" + ":DTINIAQUI" + " AND SEQUENCIA=" + ":SEQUENCIA";
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODEMP", CODEMP);
            sql.setNamedParameter("CODFUNC", CODFUNC);
            sql.setNamedParameter("DTINIAQUI", DTINIAQUI);
            sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
            rs = sql.executeQuery();
            if (rs.next()) {
                BigDecimal codEmp = rs.getBigDecimal("CODEMP");
                // A row counts as found only when CODEMP is non-null; otherwise obj stays null and
                // null is returned.
                if (codEmp != null) {
                    BigDecimal NUOCORLICGEST = rs.getBigDecimal("NUOCORLICGEST");
                    String MODIFPRE = rs.getString("MODIFPRE");
                    String MODIFPERFER = rs.getString("MODIFPERFER");
                    Timestamp DTFINAQUI = rs.getTimestamp("DTFINAQUI");
                    Timestamp DTPREVISTA = rs.getTimestamp("DTPREVISTA");
                    Timestamp DTSAIDA = rs.getTimestamp("DTSAIDA");
                    BigDecimal FALTPER = rs.getBigDecimal("FALTPER");
                    BigDecimal ABONOPEC = rs.getBigDecimal("ABONOPEC");
                    BigDecimal NUMDIASFER = rs.getBigDecimal("NUMDIASFER");
                    String ADIANTA13SAL = rs.getString("ADIANTA13SAL");
                    String ATUALFERGOZ = rs.getString("ATUALFERGOZ");
                    String ABONOINICIO = rs.getString("ABONOINICIO");
                    Timestamp DTALTER = rs.getTimestamp("DTALTER");
                    BigDecimal QTDPARCELAS = rs.getBigDecimal("QTDPARCELAS");
                    BigDecimal NUMDIASLICREM = rs.getBigDecimal("NUMDIASLICREM");
                    BigDecimal NUMDIASFERCOL = rs.getBigDecimal("NUMDIASFERCOL");
                    BigDecimal NUOCOR = rs.getBigDecimal("NUOCOR");
                    Timestamp REFERENCIA = rs.getTimestamp("REFERENCIA");
                    String DIGITADO = rs.getString("DIGITADO");
                    String APROVADO = rs.getString("APROVADO");
                    BigDecimal QTDDIASSOLFERIAS = rs.getBigDecimal("QTDDIASSOLFERIAS");
                    obj = new Ferias(NUOCORLICGEST, MODIFPRE, MODIFPERFER, CODEMP, CODFUNC, DTINIAQUI, SEQUENCIA,
                            DTFINAQUI, DTPREVISTA, DTSAIDA, FALTPER, ABONOPEC, NUMDIASFER, ADIANTA13SAL, ATUALFERGOZ,
                            ABONOINICIO, DTALTER, QTDPARCELAS, NUMDIASLICREM, NUMDIASFERCOL, NUOCOR, REFERENCIA,
                            DIGITADO, APROVADO, QTDDIASSOLFERIAS);
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // A failure while closing the ResultSet is printed and swallowed. This lets
            // releaseResources still run, and it means any exception from the query itself is the
            // one that propagates.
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
     * Runs the same query as findByPK but only reports whether a matching row with a non-null
     * CODEMP exists. It is an instance method, yet it uses only its arguments and never reads this
     * object's fields.
     */
    public boolean existsByPK(JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp DTINIAQUI,
                              BigDecimal SEQUENCIA) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        String query = "SELECT * FROM TFPFER WHERE CODEMP=" + ":CODEMP" + " AND CODFUNC=" + ":CODFUNC"
                + " AND DTINIAQUI=" + ":DTINIAQUI" + " AND SEQUENCIA=" + ":SEQUENCIA";
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODEMP", CODEMP);
            sql.setNamedParameter("CODFUNC", CODFUNC);
            sql.setNamedParameter("DTINIAQUI", DTINIAQUI);
            sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
            rs = sql.executeQuery();
            if (rs.next()) {
                // This assigns the CODEMP parameter, which shadows the field, so the object's own
                // key is left unchanged.
                CODEMP = rs.getBigDecimal("CODEMP");
                if (CODEMP != null) {
                    // Returning from inside try still runs the finally block, so the ResultSet and
                    // statement are released before true reaches the caller.
                    return true;
                }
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
        return false;
    }

    /**
     * Appends the caller's text verbatim after "SELECT * FROM TFPFER WHERE " and binds each map
     * entry as a named parameter. For example, where "CODEMP = :CODEMP AND CODFUNC = :CODFUNC"
     * with the map {CODEMP=1, CODFUNC=25} runs that condition with both values bound. Every
     * returned row becomes one object, in the order the database returns them.
     */
    public static List<Ferias> findByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params)
            throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        List<Ferias> list = null;
        String query = "SELECT * FROM TFPFER WHERE " + where;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            // The size check only skips binding. params must be non-null, because a null map
            // throws NullPointerException on size().
            if (params.size() > 0) {
                for (String param : params.keySet()) {
                    sql.setNamedParameter(param, params.get(param));
                }
            }
            // The list is created before the query runs, so a successful call returns an empty
            // list rather than null when no row matches.
            list = new ArrayList<Ferias>();
            rs = sql.executeQuery();
            while (rs.next()) {
                // Unlike findByPK, every field, including the four key columns, is read from the
                // row itself, because the condition may match rows with any key.
                BigDecimal NUOCORLICGEST = rs.getBigDecimal("NUOCORLICGEST");
                String MODIFPRE = rs.getString("MODIFPRE");
                String MODIFPERFER = rs.getString("MODIFPERFER");
                BigDecimal CODEMP = rs.getBigDecimal("CODEMP");
                BigDecimal CODFUNC = rs.getBigDecimal("CODFUNC");
                Timestamp DTINIAQUI = rs.getTimestamp("DTINIAQUI");
                BigDecimal SEQUENCIA = rs.getBigDecimal("SEQUENCIA");
                Timestamp DTFINAQUI = rs.getTimestamp("DTFINAQUI");
                Timestamp DTPREVISTA = rs.getTimestamp("DTPREVISTA");
                Timestamp DTSAIDA = rs.getTimestamp("DTSAIDA");
                BigDecimal FALTPER = rs.getBigDecimal("FALTPER");
                BigDecimal ABONOPEC = rs.getBigDecimal("ABONOPEC");
                BigDecimal NUMDIASFER = rs.getBigDecimal("NUMDIASFER");
                String ADIANTA13SAL = rs.getString("ADIANTA13SAL");
                String ATUALFERGOZ = rs.getString("ATUALFERGOZ");
                String ABONOINICIO = rs.getString("ABONOINICIO");
                Timestamp DTALTER = rs.getTimestamp("DTALTER");
                BigDecimal QTDPARCELAS = rs.getBigDecimal("QTDPARCELAS");
                BigDecimal NUMDIASLICREM = rs.getBigDecimal("NUMDIASLICREM");
                BigDecimal NUMDIASFERCOL = rs.getBigDecimal("NUMDIASFERCOL");
                BigDecimal NUOCOR = rs.getBigDecimal("NUOCOR");
                Timestamp REFERENCIA = rs.getTimestamp("REFERENCIA");
                String DIGITADO = rs.getString("DIGITADO");
                String APROVADO = rs.getString("APROVADO");
                BigDecimal QTDDIASSOLFERIAS = rs.getBigDecimal("QTDDIASSOLFERIAS");
                Ferias obj = new Ferias(NUOCORLICGEST, MODIFPRE, MODIFPERFER, CODEMP, CODFUNC, DTINIAQUI, SEQUENCIA,
                        DTFINAQUI, DTPREVISTA, DTSAIDA, FALTPER, ABONOPEC, NUMDIASFER, ADIANTA13SAL, ATUALFERGOZ,
                        ABONOINICIO, DTALTER, QTDPARCELAS, NUMDIASLICREM, NUMDIASFERCOL, NUOCOR, REFERENCIA, DIGITADO,
                        APROVADO, QTDDIASSOLFERIAS);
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
     * Looks a record up by its NUOCOR column, taking the value as a String. Like findByPK, it
     * yields null when no row matches or when CODEMP reads as null.
     */
    public static Ferias findByNuocor(JdbcWrapper jdbc, String nuoCor) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        Ferias obj = null;
        String query = "SELECT * FROM TFPFER WHERE NUOCOR = :NUOCOR";
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("NUOCOR", nuoCor);
            rs = sql.executeQuery();
            // When several rows share the NUOCOR value, only the first one returned is used and
            // the rest are ignored.
            if (rs.next()) {
                BigDecimal CODEMP = rs.getBigDecimal("CODEMP");
                if (CODEMP != null) {
                    BigDecimal NUOCORLICGEST = rs.getBigDecimal("NUOCORLICGEST");
                    String MODIFPRE = rs.getString("MODIFPRE");
                    String MODIFPERFER = rs.getString("MODIFPERFER");
                    Timestamp DTFINAQUI = rs.getTimestamp("DTFINAQUI");
                    Timestamp DTPREVISTA = rs.getTimestamp("DTPREVISTA");
                    Timestamp DTSAIDA = rs.getTimestamp("DTSAIDA");
                    BigDecimal FALTPER = rs.getBigDecimal("FALTPER");
                    BigDecimal ABONOPEC = rs.getBigDecimal("ABONOPEC");
                    BigDecimal NUMDIASFER = rs.getBigDecimal("NUMDIASFER");
                    String ADIANTA13SAL = rs.getString("ADIANTA13SAL");
                    String ATUALFERGOZ = rs.getString("ATUALFERGOZ");
                    String ABONOINICIO = rs.getString("ABONOINICIO");
                    Timestamp DTALTER = rs.getTimestamp("DTALTER");
                    BigDecimal QTDPARCELAS = rs.getBigDecimal("QTDPARCELAS");
                    BigDecimal NUMDIASLICREM = rs.getBigDecimal("NUMDIASLICREM");
                    BigDecimal NUMDIASFERCOL = rs.getBigDecimal("NUMDIASFERCOL");
                    BigDecimal NUOCOR = rs.getBigDecimal("NUOCOR");
                    Timestamp REFERENCIA = rs.getTimestamp("REFERENCIA");
                    String DIGITADO = rs.getString("DIGITADO");
                    String APROVADO = rs.getString("APROVADO");
                    // The key columns are read from the row here, since the lookup value says
                    // nothing about the key.
                    BigDecimal CODFUNC = rs.getBigDecimal("CODFUNC");
                    BigDecimal SEQUENCIA = rs.getBigDecimal("SEQUENCIA");
                    Timestamp DTINIAQUI = rs.getTimestamp("DTINIAQUI");
                    BigDecimal QTDDIASSOLFERIAS = rs.getBigDecimal("QTDDIASSOLFERIAS");
                    obj = new Ferias(NUOCORLICGEST, MODIFPRE, MODIFPERFER, CODEMP, CODFUNC, DTINIAQUI, SEQUENCIA,
                            DTFINAQUI, DTPREVISTA, DTSAIDA, FALTPER, ABONOPEC, NUMDIASFER, ADIANTA13SAL, ATUALFERGOZ,
                            ABONOINICIO, DTALTER, QTDPARCELAS, NUMDIASLICREM, NUMDIASFERCOL, NUOCOR, REFERENCIA,
                            DIGITADO, APROVADO, QTDDIASSOLFERIAS);
                }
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

        return obj;
    }

    /**
     * Same as saveOrUpdate(jdbc, false): it inserts or updates without writing an audit record.
     */
    public void saveOrUpdate(JdbcWrapper jdbc) throws Exception {
        saveOrUpdate(jdbc, false);
    }

    /**
     * The key is validated first, so a null key part fails with PES_E01088 before any query runs.
     * findByPK then decides between insert and update. With auditoria true, an AuditFer record is
     * saved before the main write, stamped with the current time and the current user's ID, with
     * operation "I" for insert or "A" for update. If saving that record throws, the insert or
     * update never runs.
     */
    public void saveOrUpdate(JdbcWrapper jdbc, boolean auditoria) throws Exception {
        try {
            validatePK();
            Ferias obj = findByPK(jdbc, CODEMP, CODFUNC, DTINIAQUI, SEQUENCIA);
            if (obj == null) {
                if (auditoria) {
                    AuditFer audit = new AuditFer();
                    audit.fromFer(this, "new");
                    audit.setOPERACAO("I");
                    audit.setDHALTER(TimeUtils.getNow());
                    audit.setCODUSU(AuthenticationInfo.getCurrent().getUserID());
                    audit.saveOrUpdate(jdbc);
                }
                insert(jdbc);
            } else {
                if (auditoria) {
                    AuditFer audit = new AuditFer();
                    // For an update, the audit record is filled first from the row as stored and
                    // then from this object with the "new" tag.
                    audit.fromFer(obj);
                    audit.fromFer(this, "new");
                    audit.setOPERACAO("A");
                    audit.setDHALTER(TimeUtils.getNow());
                    audit.setCODUSU(AuthenticationInfo.getCurrent().getUserID());
                    audit.saveOrUpdate(jdbc);
                }
                updateByPK(jdbc);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Throws the SKError built from code PES_E01088 when any key field is null. Its message lists
     * all four values; for example, with CODFUNC and DTINIAQUI unset it ends "[CODEMP: 1 |
     * CODFUNC: null | DTINIAQUI: null | SEQUENCIA: 2]".
     */
    public void validatePK() throws Exception {
        if ((CODEMP == null) || (CODFUNC == null) || (DTINIAQUI == null) || (SEQUENCIA == null)) {
            throw SKError.registry(TSLevel.ERROR, "PES_E01088",
                    new IllegalArgumentException(
                            "Erro ao realizar operação. Motivo: Elemento da PK não pode ser nulo." + " [" + "CODEMP"
                                    + ": " + CODEMP + " | " + "CODFUNC" + ": " + CODFUNC + " | " + "DTINIAQUI" + ": "
                                    + DTINIAQUI + " | " + "SEQUENCIA" + ": " + SEQUENCIA + "]"));
        }
    }

    /**
     * Inserts one row, binding all 25 columns from the fields, nulls included. It neither
     * validates the key nor checks for an existing row; saveOrUpdate does both before it calls
     * insert.
     */
    public void insert(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        // The column list and the VALUES list must stay in the same order, and each :name needs a
        // matching setNamedParameter call below. Splits such as "DTF" + "INAQUI" only wrap the
        // literal and join back into one column name.
        String query = "INSERT INTO TFPFER (NUOCORLICGEST,MODIFPRE,MODIFPERFER,CODEMP,CODFUNC,DTINIAQUI,SEQUENCIA,DTF"
                + "INAQUI,DTPREVISTA,DTSAIDA,FALTPER,ABONOPEC,NUMDIASFER,ADIANTA13SAL,ATUALFERGOZ,ABONOINICIO,DTALTER,Q"
                + "TDPARCELAS,NUMDIASLICREM,NUMDIASFERCOL,NUOCOR,REFERENCIA,DIGITADO,APROVADO,QTDDIASSOLFERIAS)" + "V"
                + "ALUES (" + ":NUOCORLICGEST" + "," + ":MODIFPRE" + "," + ":MODIFPERFER" + "," + ":CODEMP" + ","
                + ":CODFUNC" + "," + ":DTINIAQUI" + "," + ":SEQUENCIA" + "," + ":DTFINAQUI" + "," + ":DTPREVISTA" + ","
                + ":DTSAIDA" + "," + ":FALTPER" + "," + ":ABONOPEC" + "," + ":NUMDIASFER" + "," + ":ADIANTA13SAL" + ","
                + ":ATUALFERGOZ" + "," + ":ABONOINICIO" + "," + ":DTALTER" + "," + ":QTDPARCELAS" + ","
                + ":NUMDIASLICREM" + "," + ":NUMDIASFERCOL" + "," + ":NUOCOR" + "," + ":REFERENCIA" + ","
                + ":DIGITADO" + "," + ":APROVADO" + "," + ":QTDDIASSOLFERIAS" + ")";
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("NUOCORLICGEST", NUOCORLICGEST);
            sql.setNamedParameter("MODIFPRE", MODIFPRE);
            sql.setNamedParameter("MODIFPERFER", MODIFPERFER);
            sql.setNamedParameter("CODEMP", CODEMP);
            sql.setNamedParameter("CODFUNC", CODFUNC);
            sql.setNamedParameter("DTINIAQUI", DTINIAQUI);
            sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
            sql.setNamedParameter("DTFINAQUI", DTFINAQUI);
            sql.setNamedParameter("DTPREVISTA", DTPREVISTA);
            sql.setNamedParameter("DTSAIDA", DTSAIDA);
            sql.setNamedParameter("FALTPER", FALTPER);
            sql.setNamedParameter("ABONOPEC", ABONOPEC);
            sql.setNamedParameter("NUMDIASFER", NUMDIASFER);
            sql.setNamedParameter("ADIANTA13SAL", ADIANTA13SAL);
            sql.setNamedParameter("ATUALFERGOZ", ATUALFERGOZ);
            sql.setNamedParameter("ABONOINICIO", ABONOINICIO);
            sql.setNamedParameter("DTALTER", DTALTER);
            sql.setNamedParameter("QTDPARCELAS", QTDPARCELAS);
            sql.setNamedParameter("NUMDIASLICREM", NUMDIASLICREM);
            sql.setNamedParameter("NUMDIASFERCOL", NUMDIASFERCOL);
            sql.setNamedParameter("NUOCOR", NUOCOR);
            sql.setNamedParameter("REFERENCIA", REFERENCIA);
            sql.setNamedParameter("DIGITADO", DIGITADO);
            sql.setNamedParameter("APROVADO", APROVADO);
            sql.setNamedParameter("QTDDIASSOLFERIAS", QTDDIASSOLFERIAS);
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
     * Overwrites every column of the row that matches the current key with this object's field
     * values. The key columns also appear in SET, bound to the same values as the WHERE clause, so
     * they keep their values. If no row matches, nothing changes, and the update count is
     * discarded.
     */
    public void updateByPK(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        String query = "UPDATE TFPFER SET NUOCORLICGEST=" + ":NUOCORLICGEST" + ", MODIFPRE=" + ":MODIFPRE"
                + ", MODIFPERFER=" + ":MODIFPERFER" + ", CODEMP=" + ":CODEMP" + ", CODFUNC=" + ":CODFUNC"
                + ", DTINIAQUI=" + ":DTINIAQUI" + ", SEQUENCIA=" + ":SEQUENCIA" + ", DTFINAQUI=" + ":DTFINAQUI"
                + ", DTPREVISTA=" + ":DTPREVISTA" + ", DTSAIDA=" + ":DTSAIDA" + ", FALTPER=" + ":FALTPER"
                + ", ABONOPEC=" + ":ABONOPEC" + ", NUMDIASFER=" + ":NUMDIASFER" + ", ADIANTA13SAL=" + ":ADIANTA13SAL"
                + ", ATUALFERGOZ=" + ":ATUALFERGOZ" + ", ABONOINICIO=" + ":ABONOINICIO" + ", DTALTER=" + ":DTALTER"
                + ", QTDPARCELAS=" + ":QTDPARCELAS" + ", NUMDIASLICREM=" + ":NUMDIASLICREM" + ", NUMDIASFERCOL="
                + ":NUMDIASFERCOL" + ", NUOCOR=" + ":NUOCOR" + ", REFERENCIA=" + ":REFERENCIA" + ", DIGITADO="
                + ":DIGITADO" + ", APROVADO=" + ":APROVADO" + ", QTDDIASSOLFERIAS=" + ":QTDDIASSOLFERIAS"
                + " WHERE CODEMP=" + ":CODEMP" + " AND CODFUNC=" + ":CODFUNC" + " AND DTINIAQUI=" + ":DTINIAQUI"
                + " AND SEQUENCIA=" + ":SEQUENCIA";
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("NUOCORLICGEST", NUOCORLICGEST);
            sql.setNamedParameter("MODIFPRE", MODIFPRE);
            sql.setNamedParameter("MODIFPERFER", MODIFPERFER);
            sql.setNamedParameter("CODEMP", CODEMP);
            sql.setNamedParameter("CODFUNC", CODFUNC);
            sql.setNamedParameter("DTINIAQUI", DTINIAQUI);
            sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
            sql.setNamedParameter("DTFINAQUI", DTFINAQUI);
            sql.setNamedParameter("DTPREVISTA", DTPREVISTA);
            sql.setNamedParameter("DTSAIDA", DTSAIDA);
            sql.setNamedParameter("FALTPER", FALTPER);
            sql.setNamedParameter("ABONOPEC", ABONOPEC);
            sql.setNamedParameter("NUMDIASFER", NUMDIASFER);
            sql.setNamedParameter("ADIANTA13SAL", ADIANTA13SAL);
            sql.setNamedParameter("ATUALFERGOZ", ATUALFERGOZ);
            sql.setNamedParameter("ABONOINICIO", ABONOINICIO);
            sql.setNamedParameter("DTALTER", DTALTER);
            sql.setNamedParameter("QTDPARCELAS", QTDPARCELAS);
            sql.setNamedParameter("NUMDIASLICREM", NUMDIASLICREM);
            sql.setNamedParameter("NUMDIASFERCOL", NUMDIASFERCOL);
            sql.setNamedParameter("NUOCOR", NUOCOR);
            sql.setNamedParameter("REFERENCIA", REFERENCIA);
            sql.setNamedParameter("DIGITADO", DIGITADO);
            sql.setNamedParameter("APROVADO", APROVADO);
            sql.setNamedParameter("QTDDIASSOLFERIAS", QTDDIASSOLFERIAS);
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
     * Same as deleteByPK(jdbc, false): it deletes the row without an audit record.
     */
    public void deleteByPK(JdbcWrapper jdbc) throws Exception {
        deleteByPK(jdbc, false);
    }

    /**
     * Deletes the row that matches this object's four key fields; validatePK is not called. With
     * auditoria true, an AuditFer record built from this object, with operation "D", the current
     * time and the current user's ID, is saved before the delete. If saving it throws, the delete
     * is skipped.
     */
    public void deleteByPK(JdbcWrapper jdbc, boolean auditoria) throws Exception {
        NativeSql sql = null;
        String query = "DELETE FROM TFPFER WHERE CODEMP=" + ":CODEMP" + " AND CODFUNC=" + ":CODFUNC"
                + " AND DTINIAQUI=" + ":DTINIAQUI" + " AND SEQUENCIA=" + ":SEQUENCIA";
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODEMP", CODEMP);
            sql.setNamedParameter("CODFUNC", CODFUNC);
            sql.setNamedParameter("DTINIAQUI", DTINIAQUI);
            sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
            // The audit record is written after the parameters are bound but before executeUpdate,
            // so it describes the row as this object holds it at the moment of deletion.
            if (auditoria) {
                AuditFer audit = new AuditFer();
                audit.fromFer(this);
                audit.setOPERACAO("D");
                audit.setDHALTER(TimeUtils.getNow());
                audit.setCODUSU(AuthenticationInfo.getCurrent().getUserID());
                audit.saveOrUpdate(jdbc);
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
     * Deletes every row that matches the caller's WHERE text, with parameters bound from the map.
     * An empty map is refused with PES_E01089 before executeUpdate; the where text itself is not
     * checked. params must be non-null.
     */
    public static void deleteByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
        NativeSql sql = null;
        String query = "DELETE FROM TFPFER WHERE " + where;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            if (params.size() > 0) {
                for (String param : params.keySet()) {
                    sql.setNamedParameter(param, params.get(param));
                }
            } else {
                // This error passes through the catch below unchanged, and the finally block still
                // releases the statement.
                throw SKError.registry(TSLevel.ERROR, "PES_E01089",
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
     * Copies the non-key fields from the JSON object and leaves CODEMP, CODFUNC, DTINIAQUI and
     * SEQUENCIA untouched, so the key must come from a constructor or from setters. Every field
     * except DIGITADO and DTALTER is assigned whatever JsonUtils returns for its key.
     */
    public void fromJson(JsonObject json) {
        ABONOINICIO = JsonUtils.getString(json, "ABONOINICIO");
        ABONOPEC = JsonUtils.getBigDecimal(json, "ABONOPEC");
        ADIANTA13SAL = JsonUtils.getString(json, "ADIANTA13SAL");
        APROVADO = JsonUtils.getString(json, "APROVADO");
        ATUALFERGOZ = JsonUtils.getString(json, "ATUALFERGOZ");
        // DIGITADO is replaced only when the JSON yields a non-null value, so a missing key keeps
        // the current value, such as the "N" from the key constructor.
        String digitado = JsonUtils.getString(json, "DIGITADO");
        if (digitado != null) {
            DIGITADO = digitado;
        }
        DTFINAQUI = JsonUtils.getTimestamp(json, "DTFINAQUI");
        // DTALTER is always stamped with the current time and is never read from the JSON.
        DTALTER = TimeUtils.getNow();
        DTPREVISTA = JsonUtils.getTimestamp(json, "DTPREVISTA");
        DTSAIDA = JsonUtils.getTimestamp(json, "DTSAIDA");
        FALTPER = JsonUtils.getBigDecimal(json, "FALTPER");
        MODIFPERFER = JsonUtils.getString(json, "MODIFPERFER");
        MODIFPRE = JsonUtils.getString(json, "MODIFPRE");
        NUMDIASFER = JsonUtils.getBigDecimal(json, "NUMDIASFER");
        NUMDIASFERCOL = JsonUtils.getBigDecimal(json, "NUMDIASFERCOL");
        NUMDIASLICREM = JsonUtils.getBigDecimal(json, "NUMDIASLICREM");
        NUOCOR = JsonUtils.getBigDecimal(json, "NUOCOR");
        NUOCORLICGEST = JsonUtils.getBigDecimal(json, "NUOCORLICGEST");
        QTDDIASSOLFERIAS = JsonUtils.getBigDecimal(json, "QTDDIASSOLFERIAS");
        QTDPARCELAS = JsonUtils.getBigDecimal(json, "QTDPARCELAS");
        REFERENCIA = JsonUtils.getTimestamp(json, "REFERENCIA");
    }

    /**
     * Builds a JSON object with every field except DTALTER. Numbers and strings are added as
     * stored. The four Timestamp fields become dd/MM/yyyy text, which drops the time of day, and a
     * null date becomes a JSON null.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();

        // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
        // calls or threads.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

        json.addProperty("NUOCORLICGEST", NUOCORLICGEST);
        json.addProperty("MODIFPRE", MODIFPRE);
        json.addProperty("MODIFPERFER", MODIFPERFER);
        json.addProperty("CODEMP", CODEMP);
        json.addProperty("CODFUNC", CODFUNC);
        json.addProperty("DTINIAQUI", DTINIAQUI != null ? sdf.format(DTINIAQUI) : null);
        json.addProperty("SEQUENCIA", SEQUENCIA);
        json.addProperty("DTFINAQUI", DTFINAQUI != null ? sdf.format(DTFINAQUI) : null);
        json.addProperty("DTPREVISTA", DTPREVISTA != null ? sdf.format(DTPREVISTA) : null);
        json.addProperty("DTSAIDA", DTSAIDA != null ? sdf.format(DTSAIDA) : null);
        json.addProperty("FALTPER", FALTPER);
        json.addProperty("ABONOPEC", ABONOPEC);
        json.addProperty("NUMDIASFER", NUMDIASFER);
        json.addProperty("ADIANTA13SAL", ADIANTA13SAL);
        json.addProperty("ATUALFERGOZ", ATUALFERGOZ);
        json.addProperty("ABONOINICIO", ABONOINICIO);
        json.addProperty("QTDPARCELAS", QTDPARCELAS);
        json.addProperty("NUMDIASLICREM", NUMDIASLICREM);
        json.addProperty("NUMDIASFERCOL", NUMDIASFERCOL);
        json.addProperty("NUOCOR", NUOCOR);
        json.addProperty("REFERENCIA", REFERENCIA != null ? sdf.format(REFERENCIA) : null);
        json.addProperty("DIGITADO", DIGITADO);
        json.addProperty("APROVADO", APROVADO);
        json.addProperty("QTDDIASSOLFERIAS", QTDDIASSOLFERIAS);
        return json;
    }

    /**
     * Produces one toJson object per list element, in list order. A null list gives an empty
     * array, and each element must be non-null.
     */
    public static JsonArray toArray(List<Ferias> lista) {
        JsonArray result = new JsonArray();
        if (lista != null) {
            for (Ferias item : lista) {
                JsonObject obj = item.toJson();
                result.add(obj);
            }
        }
        return result;
    }

    /**
     * Lists all 25 fields, DTALTER included, using each value's own toString, so Timestamps keep
     * their full time here, unlike in toJson.
     */
    @Override
    public String toString() {
        return "Ferias [NUOCORLICGEST=" + NUOCORLICGEST + ", MODIFPRE=" + MODIFPRE + ", MODIFPERFER=" + MODIFPERFER
                + ", CODEMP=" + CODEMP + ", CODFUNC=" + CODFUNC + ", DTINIAQUI=" + DTINIAQUI + ", SEQUENCIA="
                + SEQUENCIA + ", DTFINAQUI=" + DTFINAQUI + ", DTPREVISTA=" + DTPREVISTA + ", DTSAIDA=" + DTSAIDA
                + ", FALTPER=" + FALTPER + ", ABONOPEC=" + ABONOPEC + ", NUMDIASFER=" + NUMDIASFER + ", ADIANTA13SAL="
                + ADIANTA13SAL + ", ATUALFERGOZ=" + ATUALFERGOZ + ", ABONOINICIO=" + ABONOINICIO + ", DTALTER="
                + DTALTER + ", QTDPARCELAS=" + QTDPARCELAS + ", NUMDIASLICREM=" + NUMDIASLICREM + ", NUMDIASFERCOL="
                + NUMDIASFERCOL + ", NUOCOR=" + NUOCOR + ", REFERENCIA=" + REFERENCIA + ", DIGITADO=" + DIGITADO
                + ", APROVADO=" + APROVADO + ", QTDDIASSOLFERIAS=" + QTDDIASSOLFERIAS + "]";
    }

    /**
     * The getters return the stored field directly. A Timestamp returned here is the same object
     * the record holds.
     */
    public BigDecimal getNUOCORLICGEST() {
        return NUOCORLICGEST;
    }

    public String getMODIFPRE() {
        return MODIFPRE;
    }

    public String getMODIFPERFER() {
        return MODIFPERFER;
    }

    public BigDecimal getCODEMP() {
        return CODEMP;
    }

    public BigDecimal getCODFUNC() {
        return CODFUNC;
    }

    public Timestamp getDTINIAQUI() {
        return DTINIAQUI;
    }

    public BigDecimal getSEQUENCIA() {
        return SEQUENCIA;
    }

    public Timestamp getDTFINAQUI() {
        return DTFINAQUI;
    }

    public Timestamp getDTPREVISTA() {
        return DTPREVISTA;
    }

    public Timestamp getDTSAIDA() {
        return DTSAIDA;
    }

    public BigDecimal getFALTPER() {
        return FALTPER;
    }

    public BigDecimal getABONOPEC() {
        return ABONOPEC;
    }

    public BigDecimal getNUMDIASFER() {
        return NUMDIASFER;
    }

    public String getADIANTA13SAL() {
        return ADIANTA13SAL;
    }

    public String getATUALFERGOZ() {
        return ATUALFERGOZ;
    }

    public String getABONOINICIO() {
        return ABONOINICIO;
    }

    public Timestamp getDTALTER() {
        return DTALTER;
    }

    public BigDecimal getQTDPARCELAS() {
        return QTDPARCELAS;
    }

    public BigDecimal getNUMDIASLICREM() {
        return NUMDIASLICREM;
    }

    public BigDecimal getNUMDIASFERCOL() {
        return NUMDIASFERCOL;
    }

    public BigDecimal getNUOCOR() {
        return NUOCOR;
    }

    public Timestamp getREFERENCIA() {
        return REFERENCIA;
    }

    public String getDIGITADO() {
        return DIGITADO;
    }

    public String getAPROVADO() {
        return APROVADO;
    }

    public BigDecimal getQTDDIASSOLFERIAS() {
        return QTDDIASSOLFERIAS;
    }

    /**
     * The setters assign without validation. A null key part is caught only when saveOrUpdate
     * calls validatePK.
     */
    public void setNUOCORLICGEST(BigDecimal nUOCORLICGEST) {
        NUOCORLICGEST = nUOCORLICGEST;
    }

    public void setMODIFPRE(String mODIFPRE) {
        MODIFPRE = mODIFPRE;
    }

    public void setMODIFPERFER(String mODIFPERFER) {
        MODIFPERFER = mODIFPERFER;
    }

    /**
     * Changing any of the four key fields changes which row updateByPK, deleteByPK and the lookup
     * inside saveOrUpdate will target.
     */
    public void setCODEMP(BigDecimal cODEMP) {
        CODEMP = cODEMP;
    }

    public void setCODFUNC(BigDecimal cODFUNC) {
        CODFUNC = cODFUNC;
    }

    public void setDTINIAQUI(Timestamp dTINIAQUI) {
        DTINIAQUI = dTINIAQUI;
    }

    public void setSEQUENCIA(BigDecimal sEQUENCIA) {
        SEQUENCIA = sEQUENCIA;
    }

    public void setDTFINAQUI(Timestamp dTFINAQUI) {
        DTFINAQUI = dTFINAQUI;
    }

    public void setDTPREVISTA(Timestamp dTPREVISTA) {
        DTPREVISTA = dTPREVISTA;
    }

    public void setDTSAIDA(Timestamp dTSAIDA) {
        DTSAIDA = dTSAIDA;
    }

    public void setFALTPER(BigDecimal fALTPER) {
        FALTPER = fALTPER;
    }

    public void setABONOPEC(BigDecimal aBONOPEC) {
        ABONOPEC = aBONOPEC;
    }

    public void setNUMDIASFER(BigDecimal nUMDIASFER) {
        NUMDIASFER = nUMDIASFER;
    }

    public void setADIANTA13SAL(String aDIANTA13SAL) {
        ADIANTA13SAL = aDIANTA13SAL;
    }

    public void setATUALFERGOZ(String aTUALFERGOZ) {
        ATUALFERGOZ = aTUALFERGOZ;
    }

    public void setABONOINICIO(String aBONOINICIO) {
        ABONOINICIO = aBONOINICIO;
    }

    public void setDTALTER(Timestamp dTALTER) {
        DTALTER = dTALTER;
    }

    public void setQTDPARCELAS(BigDecimal qTDPARCELAS) {
        QTDPARCELAS = qTDPARCELAS;
    }

    public void setNUMDIASLICREM(BigDecimal nUMDIASLICREM) {
        NUMDIASLICREM = nUMDIASLICREM;
    }

    public void setNUMDIASFERCOL(BigDecimal nUMDIASFERCOL) {
        NUMDIASFERCOL = nUMDIASFERCOL;
    }

    /**
     * NUOCOR is the column findByNuocor searches on, so a new value here makes the record
     * reachable by that lookup only after insert or updateByPK writes it.
     */
    public void setNUOCOR(BigDecimal nUOCOR) {
        NUOCOR = nUOCOR;
    }

    public void setREFERENCIA(Timestamp rEFERENCIA) {
        REFERENCIA = rEFERENCIA;
    }

    public void setDIGITADO(String dIGITADO) {
        DIGITADO = dIGITADO;
    }

    public void setAPROVADO(String aPROVADO) {
        APROVADO = aPROVADO;
    }

    /**
     * QTDDIASSOLFERIAS starts null in the key constructor, and insert and updateByPK write it
     * exactly as set here.
     */
    public void setQTDDIASSOLFERIAS(BigDecimal qTDDIASSOLFERIAS) {
        QTDDIASSOLFERIAS = qTDDIASSOLFERIAS;
    }

}
