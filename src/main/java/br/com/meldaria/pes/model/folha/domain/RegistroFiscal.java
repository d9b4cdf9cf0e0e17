/*
 * Maps rows of the TFPFIS table to objects of this class, one field per column, with CODREGFIS as
 * the key that every single-row query and write filters on. The static finders run a SELECT
 * through NativeSql and build instances with the full constructor from each row read. Instance
 * methods write the current field values back: saveOrUpdate calls validatePK, then findByPK, then
 * insert or updateByPK depending on whether the key already exists. Every method creates its own
 * NativeSql on the JdbcWrapper it is given, binds values as named parameters and releases the
 * NativeSql in a finally block, so no connection state is kept between calls.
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
 * Plain holder whose field names match the TFPFIS column names exactly; the query strings, the
 * setNamedParameter keys and the ResultSet getters all rely on that match, so renaming a field
 * here also means renaming it in every query and binding below.
 */
public class RegistroFiscal {

    /**
     * Each field holds one TFPFIS column of the same name: numeric columns are read with
     * getBigDecimal, text columns with getString, and the three date columns (DTISENCAOLICMAT,
     * DTALTER, DTENQUADRAMENTO) with getTimestamp. No method here fills any field on its own.
     * insert and updateByPK write whatever value each field holds, null included, so a field the
     * caller never set is stored as null.
     */
    private BigDecimal INDSUBSTPATR;

    private BigDecimal FATOR13;

    private BigDecimal FATORMES;

    private BigDecimal ISSAUTONOMO;

    private String AD_CEI;

    private BigDecimal PERFGTSCVA;

    private String BAIXAFERIASANTECIPADAS;

    private String PROVISIONAREVENTOSMEDIA;

    private String ORDEMCOMPDARF;

    private BigDecimal SALMINVIGE;

    private String ISEMPRESACONTRIBUINTE;

    private BigDecimal PERCPISFOLHA;

    private BigDecimal CODRECEITASOBFOLHA;

    private String EMPCONTPIS;

    private BigDecimal CODRECEITA;

    private Timestamp DTISENCAOLICMAT;

    /**
     * Key column: findByPK, existsByPK, updateByPK and deleteByPK filter on it, and validatePK
     * rejects null here before saveOrUpdate touches the database.
     */
    private BigDecimal CODREGFIS;

    private String DESCRICAO;

    private BigDecimal CODCID;

    private String CGCOUCEI;

    private String CGC_CEI;

    private BigDecimal CODSAT;

    private BigDecimal PERCINSS;

    private BigDecimal CODGRPS;

    private BigDecimal TAXAGRPS;

    private BigDecimal TAXASEG;

    private BigDecimal ATIVIRF;

    private BigDecimal ATIVIBGE;

    private BigDecimal ATIVINSS;

    private BigDecimal PERPAGTOFGTS;

    private BigDecimal CODPAGGPS;

    private BigDecimal PERCISEFIL;

    private String SIMPLES;

    private BigDecimal OPTSIMPLES;

    private BigDecimal PERFGTSMENOR;

    private BigDecimal CODUSU;

    /**
     * Like every other field, this is written as given. insert and updateByPK do not stamp it, so
     * a caller that wants it current must set it before writing.
     */
    private Timestamp DTALTER;

    private BigDecimal PERFGTRESCISAO;

    private String CTAEVENTOS;

    private BigDecimal RAT15;

    private BigDecimal RAT20;

    private BigDecimal RAT25;

    private BigDecimal FATORFAP;

    private BigDecimal PERENCGER;

    private BigDecimal PERCRECBRUTAINSS;

    private BigDecimal VLRINSSRECBRUTA;

    private BigDecimal CODRECOLHIMENTO;

    private BigDecimal PERCINSSPATRONAL;

    private BigDecimal PERCRECBRUTAINSS13;

    private BigDecimal VLRINSSRECBRUTA13;

    private Timestamp DTENQUADRAMENTO;

    private String CALCINSSEMPFUNC;

    private String CALCINSSEMPINDIV;

    private String TPCAEPF;

    private BigDecimal INDCONTSIMPLES;

    /**
     * Leaves all 55 fields null. A caller must at least call setCODREGFIS before saveOrUpdate, or
     * validatePK throws.
     */
    public RegistroFiscal() {
    }

    /**
     * Parameters follow the same order as the column list in insert, with CODREGFIS in 17th place,
     * not first. Many neighbouring parameters share a type (runs of BigDecimal, runs of String),
     * so swapping two of them still compiles and silently stores values in the wrong columns.
     * findByPK and findByCriteria call this constructor positionally, and their argument lists
     * must keep this order.
     */
    public RegistroFiscal(BigDecimal INDSUBSTPATR, BigDecimal FATOR13, BigDecimal FATORMES, BigDecimal ISSAUTONOMO,
            String AD_CEI, BigDecimal PERFGTSCVA, String BAIXAFERIASANTECIPADAS, String PROVISIONAREVENTOSMEDIA,
            String ORDEMCOMPDARF, BigDecimal SALMINVIGE, String ISEMPRESACONTRIBUINTE, BigDecimal PERCPISFOLHA,
            BigDecimal CODRECEITASOBFOLHA, String EMPCONTPIS, BigDecimal CODRECEITA, Timestamp DTISENCAOLICMAT,
            BigDecimal CODREGFIS, String DESCRICAO, BigDecimal CODCID, String CGCOUCEI, String CGC_CEI, BigDecimal CODSAT,
            BigDecimal PERCINSS, BigDecimal CODGRPS, BigDecimal TAXAGRPS, BigDecimal TAXASEG, BigDecimal ATIVIRF,
            BigDecimal ATIVIBGE, BigDecimal ATIVINSS, BigDecimal PERPAGTOFGTS, BigDecimal CODPAGGPS, BigDecimal PERCISEFIL,
            String SIMPLES, BigDecimal OPTSIMPLES, BigDecimal PERFGTSMENOR, BigDecimal CODUSU, Timestamp DTALTER,
            BigDecimal PERFGTRESCISAO, String CTAEVENTOS, BigDecimal RAT15, BigDecimal RAT20, BigDecimal RAT25,
            BigDecimal FATORFAP, BigDecimal PERENCGER, BigDecimal PERCRECBRUTAINSS, BigDecimal VLRINSSRECBRUTA,
            BigDecimal CODRECOLHIMENTO, BigDecimal PERCINSSPATRONAL, BigDecimal PERCRECBRUTAINSS13,
            BigDecimal VLRINSSRECBRUTA13, Timestamp DTENQUADRAMENTO, String CALCINSSEMPFUNC, String CALCINSSEMPINDIV,
            String TPCAEPF, BigDecimal INDCONTSIMPLES) {
        // References are stored as passed. A Timestamp argument is mutable, so later changes made
        // to it through another reference show up in this object.
        this.INDSUBSTPATR = INDSUBSTPATR;
        this.FATOR13 = FATOR13;
        this.FATORMES = FATORMES;
        this.ISSAUTONOMO = ISSAUTONOMO;
        this.AD_CEI = AD_CEI;
        this.PERFGTSCVA = PERFGTSCVA;
        this.BAIXAFERIASANTECIPADAS = BAIXAFERIASANTECIPADAS;
        this.PROVISIONAREVENTOSMEDIA = PROVISIONAREVENTOSMEDIA;
        this.ORDEMCOMPDARF = ORDEMCOMPDARF;
        this.SALMINVIGE = SALMINVIGE;
        this.ISEMPRESACONTRIBUINTE = ISEMPRESACONTRIBUINTE;
        this.PERCPISFOLHA = PERCPISFOLHA;
        this.CODRECEITASOBFOLHA = CODRECEITASOBFOLHA;
        this.EMPCONTPIS = EMPCONTPIS;
        this.CODRECEITA = CODRECEITA;
        this.DTISENCAOLICMAT = DTISENCAOLICMAT;
        this.CODREGFIS = CODREGFIS;
        this.DESCRICAO = DESCRICAO;
        this.CODCID = CODCID;
        this.CGCOUCEI = CGCOUCEI;
        this.CGC_CEI = CGC_CEI;
        this.CODSAT = CODSAT;
        this.PERCINSS = PERCINSS;
        this.CODGRPS = CODGRPS;
        this.TAXAGRPS = TAXAGRPS;
        this.TAXASEG = TAXASEG;
        this.ATIVIRF = ATIVIRF;
        this.ATIVIBGE = ATIVIBGE;
        this.ATIVINSS = ATIVINSS;
        this.PERPAGTOFGTS = PERPAGTOFGTS;
        this.CODPAGGPS = CODPAGGPS;
        this.PERCISEFIL = PERCISEFIL;
        this.SIMPLES = SIMPLES;
        this.OPTSIMPLES = OPTSIMPLES;
        this.PERFGTSMENOR = PERFGTSMENOR;
        this.CODUSU = CODUSU;
        this.DTALTER = DTALTER;
        this.PERFGTRESCISAO = PERFGTRESCISAO;
        this.CTAEVENTOS = CTAEVENTOS;
        this.RAT15 = RAT15;
        this.RAT20 = RAT20;
        this.RAT25 = RAT25;
        this.FATORFAP = FATORFAP;
        this.PERENCGER = PERENCGER;
        this.PERCRECBRUTAINSS = PERCRECBRUTAINSS;
        this.VLRINSSRECBRUTA = VLRINSSRECBRUTA;
        this.CODRECOLHIMENTO = CODRECOLHIMENTO;
        this.PERCINSSPATRONAL = PERCINSSPATRONAL;
        this.PERCRECBRUTAINSS13 = PERCRECBRUTAINSS13;
        this.VLRINSSRECBRUTA13 = VLRINSSRECBRUTA13;
        this.DTENQUADRAMENTO = DTENQUADRAMENTO;
        this.CALCINSSEMPFUNC = CALCINSSEMPFUNC;
        this.CALCINSSEMPINDIV = CALCINSSEMPINDIV;
        this.TPCAEPF = TPCAEPF;
        this.INDCONTSIMPLES = INDCONTSIMPLES;
    }

    /**
     * Builds an object that identifies one row and holds nothing else, which is enough for
     * deleteByPK or as a start before setters. If saveOrUpdate is called on it as is and the row
     * exists, updateByPK writes null into every other column of that row.
     */
    public RegistroFiscal(BigDecimal CODREGFIS) {
        // Setting each field to null explicitly gives the same result as the Java default, so the
        // constructor's effect is only the key assignment.
        this.INDSUBSTPATR = null;
        this.FATOR13 = null;
        this.FATORMES = null;
        this.ISSAUTONOMO = null;
        this.AD_CEI = null;
        this.PERFGTSCVA = null;
        this.BAIXAFERIASANTECIPADAS = null;
        this.PROVISIONAREVENTOSMEDIA = null;
        this.ORDEMCOMPDARF = null;
        this.SALMINVIGE = null;
        this.ISEMPRESACONTRIBUINTE = null;
        this.PERCPISFOLHA = null;
        this.CODRECEITASOBFOLHA = null;
        this.EMPCONTPIS = null;
        this.CODRECEITA = null;
        this.DTISENCAOLICMAT = null;
        this.CODREGFIS = CODREGFIS;
        this.DESCRICAO = null;
        this.CODCID = null;
        this.CGCOUCEI = null;
        this.CGC_CEI = null;
        this.CODSAT = null;
        this.PERCINSS = null;
        this.CODGRPS = null;
        this.TAXAGRPS = null;
        this.TAXASEG = null;
        this.ATIVIRF = null;
        this.ATIVIBGE = null;
        this.ATIVINSS = null;
        this.PERPAGTOFGTS = null;
        this.CODPAGGPS = null;
        this.PERCISEFIL = null;
        this.SIMPLES = null;
        this.OPTSIMPLES = null;
        this.PERFGTSMENOR = null;
        this.CODUSU = null;
        this.DTALTER = null;
        this.PERFGTRESCISAO = null;
        this.CTAEVENTOS = null;
        this.RAT15 = null;
        this.RAT20 = null;
        this.RAT25 = null;
        this.FATORFAP = null;
        this.PERENCGER = null;
        this.PERCRECBRUTAINSS = null;
        this.VLRINSSRECBRUTA = null;
        this.CODRECOLHIMENTO = null;
        this.PERCINSSPATRONAL = null;
        this.PERCRECBRUTAINSS13 = null;
        this.VLRINSSRECBRUTA13 = null;
        this.DTENQUADRAMENTO = null;
        this.CALCINSSEMPFUNC = null;
        this.CALCINSSEMPINDIV = null;
        this.TPCAEPF = null;
        this.INDCONTSIMPLES = null;
    }

    /**
     * Returns the row whose CODREGFIS equals the argument, or null when no row matches. Only the
     * first row of the result is read, so a second row with the same key would be ignored.
     * saveOrUpdate uses a null result to choose insert over updateByPK.
     */
    public static RegistroFiscal findByPK(JdbcWrapper jdbc, BigDecimal CODREGFIS) throws Exception {
        // Stays null unless a matching row with a non-null key is read, which is how "not found"
        // reaches the caller.
        RegistroFiscal obj = null;

        NativeSql sql = null;

        ResultSet rs = null;

        // The key value is never concatenated here; it goes in through the :CODREGFIS named
        // parameter bound below.
        String query = "SELECT * FROM TFPFIS WHERE CODREGFIS=:CODREGFIS";

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);

            // A null argument binds NULL, and in SQL "CODREGFIS = NULL" matches no row, so the
            // method then returns null.
            sql.setNamedParameter("CODREGFIS", CODREGFIS);

            rs = sql.executeQuery();

            // if rather than while: at most one row is turned into an object.
            if (rs.next()) {
                BigDecimal cODREGFIS = rs.getBigDecimal("CODREGFIS");

                // A row read with a null key column produces no object, so obj stays null and the
                // caller sees the same result as for a missing row.
                if (cODREGFIS != null) {
                    BigDecimal INDSUBSTPATR = rs.getBigDecimal("INDSUBSTPATR");

                    BigDecimal FATOR13 = rs.getBigDecimal("FATOR13");

                    BigDecimal FATORMES = rs.getBigDecimal("FATORMES");

                    BigDecimal ISSAUTONOMO = rs.getBigDecimal("ISSAUTONOMO");

                    String AD_CEI = rs.getString("AD_CEI");

                    BigDecimal PERFGTSCVA = rs.getBigDecimal("PERFGTSCVA");

                    String BAIXAFERIASANTECIPADAS = rs.getString("BAIXAFERIASANTECIPADAS");

                    String PROVISIONAREVENTOSMEDIA = rs.getString("PROVISIONAREVENTOSMEDIA");

                    String ORDEMCOMPDARF = rs.getString("ORDEMCOMPDARF");

                    BigDecimal SALMINVIGE = rs.getBigDecimal("SALMINVIGE");

                    String ISEMPRESACONTRIBUINTE = rs.getString("ISEMPRESACONTRIBUINTE");

                    BigDecimal PERCPISFOLHA = rs.getBigDecimal("PERCPISFOLHA");

                    BigDecimal CODRECEITASOBFOLHA = rs.getBigDecimal("CODRECEITASOBFOLHA");

                    String EMPCONTPIS = rs.getString("EMPCONTPIS");

                    BigDecimal CODRECEITA = rs.getBigDecimal("CODRECEITA");

                    Timestamp DTISENCAOLICMAT = rs.getTimestamp("DTISENCAOLICMAT");

                    String DESCRICAO = rs.getString("DESCRICAO");

                    BigDecimal CODCID = rs.getBigDecimal("CODCID");

                    String CGCOUCEI = rs.getString("CGCOUCEI");

                    String CGC_CEI = rs.getString("CGC_CEI");

                    BigDecimal CODSAT = rs.getBigDecimal("CODSAT");

                    BigDecimal PERCINSS = rs.getBigDecimal("PERCINSS");

                    BigDecimal CODGRPS = rs.getBigDecimal("CODGRPS");

                    BigDecimal TAXAGRPS = rs.getBigDecimal("TAXAGRPS");

                    BigDecimal TAXASEG = rs.getBigDecimal("TAXASEG");

                    BigDecimal ATIVIRF = rs.getBigDecimal("ATIVIRF");

                    BigDecimal ATIVIBGE = rs.getBigDecimal("ATIVIBGE");

                    BigDecimal ATIVINSS = rs.getBigDecimal("ATIVINSS");

                    BigDecimal PERPAGTOFGTS = rs.getBigDecimal("PERPAGTOFGTS");

                    BigDecimal CODPAGGPS = rs.getBigDecimal("CODPAGGPS");

                    BigDecimal PERCISEFIL = rs.getBigDecimal("PERCISEFIL");

                    String SIMPLES = rs.getString("SIMPLES");

                    BigDecimal OPTSIMPLES = rs.getBigDecimal("OPTSIMPLES");

                    BigDecimal PERFGTSMENOR = rs.getBigDecimal("PERFGTSMENOR");

                    BigDecimal CODUSU = rs.getBigDecimal("CODUSU");

                    Timestamp DTALTER = rs.getTimestamp("DTALTER");

                    BigDecimal PERFGTRESCISAO = rs.getBigDecimal("PERFGTRESCISAO");

                    String CTAEVENTOS = rs.getString("CTAEVENTOS");

                    BigDecimal RAT15 = rs.getBigDecimal("RAT15");

                    BigDecimal RAT20 = rs.getBigDecimal("RAT20");

                    BigDecimal RAT25 = rs.getBigDecimal("RAT25");

                    BigDecimal FATORFAP = rs.getBigDecimal("FATORFAP");

                    BigDecimal PERENCGER = rs.getBigDecimal("PERENCGER");

                    BigDecimal PERCRECBRUTAINSS = rs.getBigDecimal("PERCRECBRUTAINSS");

                    BigDecimal VLRINSSRECBRUTA = rs.getBigDecimal("VLRINSSRECBRUTA");

                    BigDecimal CODRECOLHIMENTO = rs.getBigDecimal("CODRECOLHIMENTO");

                    BigDecimal PERCINSSPATRONAL = rs.getBigDecimal("PERCINSSPATRONAL");

                    BigDecimal PERCRECBRUTAINSS13 = rs.getBigDecimal("PERCRECBRUTAINSS13");

                    BigDecimal VLRINSSRECBRUTA13 = rs.getBigDecimal("VLRINSSRECBRUTA13");

                    Timestamp DTENQUADRAMENTO = rs.getTimestamp("DTENQUADRAMENTO");

                    String CALCINSSEMPFUNC = rs.getString("CALCINSSEMPFUNC");

                    String CALCINSSEMPINDIV = rs.getString("CALCINSSEMPINDIV");

                    String TPCAEPF = rs.getString("TPCAEPF");

                    BigDecimal INDCONTSIMPLES = rs.getBigDecimal("INDCONTSIMPLES");

                    // The method argument CODREGFIS is passed, not the value read from the row.
                    // The WHERE clause made the two equal, so the object carries the key the
                    // caller asked for. The argument order must match the full constructor's
                    // parameter order.
                    obj = new RegistroFiscal(INDSUBSTPATR, FATOR13, FATORMES, ISSAUTONOMO, AD_CEI, PERFGTSCVA,
                            BAIXAFERIASANTECIPADAS, PROVISIONAREVENTOSMEDIA, ORDEMCOMPDARF, SALMINVIGE,
                            ISEMPRESACONTRIBUINTE, PERCPISFOLHA, CODRECEITASOBFOLHA, EMPCONTPIS, CODRECEITA,
                            DTISENCAOLICMAT, CODREGFIS, DESCRICAO, CODCID, CGCOUCEI, CGC_CEI, CODSAT, PERCINSS,
                            CODGRPS, TAXAGRPS, TAXASEG, ATIVIRF, ATIVIBGE, ATIVINSS, PERPAGTOFGTS, CODPAGGPS,
                            PERCISEFIL, SIMPLES, OPTSIMPLES, PERFGTSMENOR, CODUSU, DTALTER, PERFGTRESCISAO,
                            CTAEVENTOS, RAT15, RAT20, RAT25, FATORFAP, PERENCGER, PERCRECBRUTAINSS, VLRINSSRECBRUTA,
                            CODRECOLHIMENTO, PERCINSSPATRONAL, PERCRECBRUTAINSS13, VLRINSSRECBRUTA13, DTENQUADRAMENTO,
                            CALCINSSEMPFUNC, CALCINSSEMPINDIV, TPCAEPF, INDCONTSIMPLES);
                }
            }

        } catch (Exception e) {
            // Rethrows unchanged; the catch adds nothing, but the finally block below still runs
            // before the exception leaves.
            throw e;
        } finally {
            // The ResultSet is closed before the NativeSql is released. A failure while closing is
            // printed and swallowed, so releaseResources still runs and an exception already on
            // its way out is not replaced.
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e) {
                rs = null;
                e.printStackTrace();
            }
            // The release is guarded by a null check because the NativeSql constructor itself may
            // have thrown, leaving sql null.
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }

        // Either a fully populated object or null. No exception is raised for a missing row.
        return obj;
    }

    /**
     * Reports whether a row with the given key exists. The check uses the argument, not this
     * object's own CODREGFIS, so the method is independent of the instance it is called on.
     */
    public boolean existsByPK(JdbcWrapper jdbc, BigDecimal CODREGFIS) throws Exception {
        NativeSql sql = null;

        ResultSet rs = null;

        // Same query as findByPK; all columns are fetched, though only CODREGFIS is inspected.
        String query = "SELECT * FROM TFPFIS WHERE CODREGFIS=:CODREGFIS";

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);

            sql.setNamedParameter("CODREGFIS", CODREGFIS);

            rs = sql.executeQuery();

            // The loop body runs at most once because both branches return. A return inside try
            // still passes through the finally block, so the result set and statement are released
            // on every path.
            while (rs.next()) {
                BigDecimal cODREGFIS = rs.getBigDecimal("CODREGFIS");

                // A first row with a null key column counts as absent, matching findByPK's rule.
                if (cODREGFIS != null) {
                    return true;
                } else {
                    return false;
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
            } catch (Exception e) {
                rs = null;
                e.printStackTrace();
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }

        // Reached only when the query returns no rows.
        return false;
    }

    // "where" is appended verbatim to the query; values must be passed through params
    public static List<RegistroFiscal> findByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params)
            throws Exception {
        // Unlike findByPK, this builds one object per returned row, and the result list is never
        // null on success.
        NativeSql sql = null;

        ResultSet rs = null;

        List<RegistroFiscal> list = null;

        // where follows WHERE directly with one space, so it must be a complete condition. For
        // example, where "CODCID = :cid" gives "SELECT * FROM TFPFIS WHERE CODCID = :cid".
        String query = "SELECT * FROM TFPFIS WHERE " + where;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);

            // params must not be null, since size() is called on it. An empty map binds nothing
            // and the query runs as written. Each key must name a :parameter that appears in
            // where, for example key "cid" with value 10 for the condition above.
            if (params.size() > 0) {
                for (String param : params.keySet()) {
                    // Values are looked up per key in the map's own iteration order; the binding
                    // order does not matter because parameters are matched by name.
                    sql.setNamedParameter(param, params.get(param));
                }
            }

            // Created before the query runs, so a query that matches no rows returns an empty
            // list, not null.
            list = new ArrayList<RegistroFiscal>();

            rs = sql.executeQuery();
            // No null-key check here, unlike findByPK and existsByPK: every row returned becomes
            // an object, in the order the database returns them, since no ORDER BY is added.
            while (rs.next()) {
                BigDecimal INDSUBSTPATR = rs.getBigDecimal("INDSUBSTPATR");

                BigDecimal FATOR13 = rs.getBigDecimal("FATOR13");

                BigDecimal FATORMES = rs.getBigDecimal("FATORMES");

                BigDecimal ISSAUTONOMO = rs.getBigDecimal("ISSAUTONOMO");

                String AD_CEI = rs.getString("AD_CEI");

                BigDecimal PERFGTSCVA = rs.getBigDecimal("PERFGTSCVA");

                String BAIXAFERIASANTECIPADAS = rs.getString("BAIXAFERIASANTECIPADAS");

                String PROVISIONAREVENTOSMEDIA = rs.getString("PROVISIONAREVENTOSMEDIA");

                String ORDEMCOMPDARF = rs.getString("ORDEMCOMPDARF");

                BigDecimal SALMINVIGE = rs.getBigDecimal("SALMINVIGE");

                String ISEMPRESACONTRIBUINTE = rs.getString("ISEMPRESACONTRIBUINTE");

                BigDecimal PERCPISFOLHA = rs.getBigDecimal("PERCPISFOLHA");

                BigDecimal CODRECEITASOBFOLHA = rs.getBigDecimal("CODRECEITASOBFOLHA");

                String EMPCONTPIS = rs.getString("EMPCONTPIS");

                BigDecimal CODRECEITA = rs.getBigDecimal("CODRECEITA");

                Timestamp DTISENCAOLICMAT = rs.getTimestamp("DTISENCAOLICMAT");

                BigDecimal CODREGFIS = rs.getBigDecimal("CODREGFIS");

                String DESCRICAO = rs.getString("DESCRICAO");

                BigDecimal CODCID = rs.getBigDecimal("CODCID");

                String CGCOUCEI = rs.getString("CGCOUCEI");

                String CGC_CEI = rs.getString("CGC_CEI");

                BigDecimal CODSAT = rs.getBigDecimal("CODSAT");

                BigDecimal PERCINSS = rs.getBigDecimal("PERCINSS");

                BigDecimal CODGRPS = rs.getBigDecimal("CODGRPS");

                BigDecimal TAXAGRPS = rs.getBigDecimal("TAXAGRPS");

                BigDecimal TAXASEG = rs.getBigDecimal("TAXASEG");

                BigDecimal ATIVIRF = rs.getBigDecimal("ATIVIRF");

                BigDecimal ATIVIBGE = rs.getBigDecimal("ATIVIBGE");

                BigDecimal ATIVINSS = rs.getBigDecimal("ATIVINSS");

                BigDecimal PERPAGTOFGTS = rs.getBigDecimal("PERPAGTOFGTS");

                BigDecimal CODPAGGPS = rs.getBigDecimal("CODPAGGPS");

                BigDecimal PERCISEFIL = rs.getBigDecimal("PERCISEFIL");

                String SIMPLES = rs.getString("SIMPLES");

                BigDecimal OPTSIMPLES = rs.getBigDecimal("OPTSIMPLES");

                BigDecimal PERFGTSMENOR = rs.getBigDecimal("PERFGTSMENOR");

                BigDecimal CODUSU = rs.getBigDecimal("CODUSU");

                Timestamp DTALTER = rs.getTimestamp("DTALTER");

                BigDecimal PERFGTRESCISAO = rs.getBigDecimal("PERFGTRESCISAO");

                String CTAEVENTOS = rs.getString("CTAEVENTOS");

                BigDecimal RAT15 = rs.getBigDecimal("RAT15");

                BigDecimal RAT20 = rs.getBigDecimal("RAT20");

                BigDecimal RAT25 = rs.getBigDecimal("RAT25");

                BigDecimal FATORFAP = rs.getBigDecimal("FATORFAP");

                BigDecimal PERENCGER = rs.getBigDecimal("PERENCGER");

                BigDecimal PERCRECBRUTAINSS = rs.getBigDecimal("PERCRECBRUTAINSS");

                BigDecimal VLRINSSRECBRUTA = rs.getBigDecimal("VLRINSSRECBRUTA");

                BigDecimal CODRECOLHIMENTO = rs.getBigDecimal("CODRECOLHIMENTO");

                BigDecimal PERCINSSPATRONAL = rs.getBigDecimal("PERCINSSPATRONAL");

                BigDecimal PERCRECBRUTAINSS13 = rs.getBigDecimal("PERCRECBRUTAINSS13");

                BigDecimal VLRINSSRECBRUTA13 = rs.getBigDecimal("VLRINSSRECBRUTA13");

                Timestamp DTENQUADRAMENTO = rs.getTimestamp("DTENQUADRAMENTO");

                String CALCINSSEMPFUNC = rs.getString("CALCINSSEMPFUNC");

                String CALCINSSEMPINDIV = rs.getString("CALCINSSEMPINDIV");

                String TPCAEPF = rs.getString("TPCAEPF");

                BigDecimal INDCONTSIMPLES = rs.getBigDecimal("INDCONTSIMPLES");

                // Same positional call as in findByPK; the argument order must follow the full
                // constructor's parameter order. Here CODREGFIS is the value read from the row.
                RegistroFiscal obj = new RegistroFiscal(INDSUBSTPATR, FATOR13, FATORMES, ISSAUTONOMO, AD_CEI,
                        PERFGTSCVA, BAIXAFERIASANTECIPADAS, PROVISIONAREVENTOSMEDIA, ORDEMCOMPDARF, SALMINVIGE,
                        ISEMPRESACONTRIBUINTE, PERCPISFOLHA, CODRECEITASOBFOLHA, EMPCONTPIS, CODRECEITA,
                        DTISENCAOLICMAT, CODREGFIS, DESCRICAO, CODCID, CGCOUCEI, CGC_CEI, CODSAT, PERCINSS, CODGRPS,
                        TAXAGRPS, TAXASEG, ATIVIRF, ATIVIBGE, ATIVINSS, PERPAGTOFGTS, CODPAGGPS, PERCISEFIL, SIMPLES,
                        OPTSIMPLES, PERFGTSMENOR, CODUSU, DTALTER, PERFGTRESCISAO, CTAEVENTOS, RAT15, RAT20, RAT25,
                        FATORFAP, PERENCGER, PERCRECBRUTAINSS, VLRINSSRECBRUTA, CODRECOLHIMENTO, PERCINSSPATRONAL,
                        PERCRECBRUTAINSS13, VLRINSSRECBRUTA13, DTENQUADRAMENTO, CALCINSSEMPFUNC, CALCINSSEMPINDIV,
                        TPCAEPF, INDCONTSIMPLES);

                list.add(obj);
            }

        } catch (Exception e) {
            // Rethrown as is. A failure partway through the rows loses the list built so far,
            // because the return below is never reached.
            throw e;
        } finally {
            // Same cleanup order as findByPK: result set first, with close errors printed and
            // ignored, then the NativeSql.
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e) {
                rs = null;
                e.printStackTrace();
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }

        return list;
    }

    /**
     * Writes this object as a row, choosing the statement by a prior lookup. If the key is found,
     * every column is overwritten with this object's fields; if not, a new row is inserted. The
     * lookup and the write are separate statements on the same JdbcWrapper.
     */
    public void saveOrUpdate(JdbcWrapper jdbc) throws Exception {
        try {
            // Runs first so that a null key fails with the registered error before any SQL is
            // sent.
            validatePK();

            // findByPK returns null both when no row exists and when the matching row's key column
            // reads null; either case leads to insert.
            RegistroFiscal obj = findByPK(jdbc, this.CODREGFIS);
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
     * Throws only when CODREGFIS is null; any non-null value, zero or negative included, passes.
     */
    public void validatePK() throws Exception {
        if (this.CODREGFIS == null) {
            // The value returned by SKError.registry for code PES_E01654 is cast to
            // IllegalArgumentException and thrown. The message's key part always prints as null
            // because this branch runs only for a null key.
            throw (IllegalArgumentException) SKError
                    .registry(TSLevel.ERROR,
                            "PES_E01654",
                            new IllegalArgumentException(
                                    "Erro ao realizar operação. Motivo: Elemento da PK não pode ser nulo. [CODREGFIS: "
                                            + this.CODREGFIS + "]"));
        }
    }

    /**
     * Inserts one row from all 55 fields, nulls included. No key check or existence test happens
     * here; when called directly rather than through saveOrUpdate, a duplicate or null key is left
     * to the database to accept or reject.
     */
    public void insert(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;

        // The column list and the :name list follow the field declaration order. A column added to
        // one list needs a matching :name in the other and a setNamedParameter call below, or the
        // statement fails.
        String query = "INSERT INTO TFPFIS (INDSUBSTPATR,FATOR13,FATORMES,ISSAUTONOMO,AD_CEI,PERFGTSCVA,BAIXAFERIASANTECIPADAS,PROVISIONAREVENTOSMEDIA,ORDEMCOMPDARF,SALMINVIGE,ISEMPRESACONTRIBUINTE,PERCPISFOLHA,CODRECEITASOBFOLHA,EMPCONTPIS,CODRECEITA,DTISENCAOLICMAT,CODREGFIS,DESCRICAO,CODCID,CGCOUCEI,CGC_CEI,CODSAT,PERCINSS,CODGRPS,TAXAGRPS,TAXASEG,ATIVIRF,ATIVIBGE,ATIVINSS,PERPAGTOFGTS,CODPAGGPS,PERCISEFIL,SIMPLES,OPTSIMPLES,PERFGTSMENOR,CODUSU,DTALTER,PERFGTRESCISAO,CTAEVENTOS,RAT15,RAT20,RAT25,FATORFAP,PERENCGER,PERCRECBRUTAINSS,VLRINSSRECBRUTA,CODRECOLHIMENTO,PERCINSSPATRONAL,PERCRECBRUTAINSS13,VLRINSSRECBRUTA13,DTENQUADRAMENTO,CALCINSSEMPFUNC,CALCINSSEMPINDIV,TPCAEPF,INDCONTSIMPLES)"
                + "VALUES (:INDSUBSTPATR,:FATOR13,:FATORMES,:ISSAUTONOMO,:AD_CEI,:PERFGTSCVA,:BAIXAFERIASANTECIPADAS,:PROVISIONAREVENTOSMEDIA,:ORDEMCOMPDARF,:SALMINVIGE,:ISEMPRESACONTRIBUINTE,:PERCPISFOLHA,:CODRECEITASOBFOLHA,:EMPCONTPIS,:CODRECEITA,:DTISENCAOLICMAT,:CODREGFIS,:DESCRICAO,:CODCID,:CGCOUCEI,:CGC_CEI,:CODSAT,:PERCINSS,:CODGRPS,:TAXAGRPS,:TAXASEG,:ATIVIRF,:ATIVIBGE,:ATIVINSS,:PERPAGTOFGTS,:CODPAGGPS,:PERCISEFIL,:SIMPLES,:OPTSIMPLES,:PERFGTSMENOR,:CODUSU,:DTALTER,:PERFGTRESCISAO,:CTAEVENTOS,:RAT15,:RAT20,:RAT25,:FATORFAP,:PERENCGER,:PERCRECBRUTAINSS,:VLRINSSRECBRUTA,:CODRECOLHIMENTO,:PERCINSSPATRONAL,:PERCRECBRUTAINSS13,:VLRINSSRECBRUTA13,:DTENQUADRAMENTO,:CALCINSSEMPFUNC,:CALCINSSEMPINDIV,:TPCAEPF,:INDCONTSIMPLES)";

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);

            // Each bound value is the field's current content; parameters are matched by name, so
            // the order of these calls does not affect the statement.
            sql.setNamedParameter("INDSUBSTPATR", this.INDSUBSTPATR);

            sql.setNamedParameter("FATOR13", this.FATOR13);

            sql.setNamedParameter("FATORMES", this.FATORMES);

            sql.setNamedParameter("ISSAUTONOMO", this.ISSAUTONOMO);

            sql.setNamedParameter("AD_CEI", this.AD_CEI);

            sql.setNamedParameter("PERFGTSCVA", this.PERFGTSCVA);

            sql.setNamedParameter("BAIXAFERIASANTECIPADAS", this.BAIXAFERIASANTECIPADAS);

            sql.setNamedParameter("PROVISIONAREVENTOSMEDIA", this.PROVISIONAREVENTOSMEDIA);

            sql.setNamedParameter("ORDEMCOMPDARF", this.ORDEMCOMPDARF);

            sql.setNamedParameter("SALMINVIGE", this.SALMINVIGE);

            sql.setNamedParameter("ISEMPRESACONTRIBUINTE", this.ISEMPRESACONTRIBUINTE);

            sql.setNamedParameter("PERCPISFOLHA", this.PERCPISFOLHA);

            sql.setNamedParameter("CODRECEITASOBFOLHA", this.CODRECEITASOBFOLHA);

            sql.setNamedParameter("EMPCONTPIS", this.EMPCONTPIS);

            sql.setNamedParameter("CODRECEITA", this.CODRECEITA);

            sql.setNamedParameter("DTISENCAOLICMAT", this.DTISENCAOLICMAT);

            // The key is bound like any other column. Outside saveOrUpdate nothing checks it for
            // null first.
            sql.setNamedParameter("CODREGFIS", this.CODREGFIS);

            sql.setNamedParameter("DESCRICAO", this.DESCRICAO);

            sql.setNamedParameter("CODCID", this.CODCID);

            sql.setNamedParameter("CGCOUCEI", this.CGCOUCEI);

            sql.setNamedParameter("CGC_CEI", this.CGC_CEI);

            sql.setNamedParameter("CODSAT", this.CODSAT);

            sql.setNamedParameter("PERCINSS", this.PERCINSS);

            sql.setNamedParameter("CODGRPS", this.CODGRPS);

            sql.setNamedParameter("TAXAGRPS", this.TAXAGRPS);

            sql.setNamedParameter("TAXASEG", this.TAXASEG);

            sql.setNamedParameter("ATIVIRF", this.ATIVIRF);

            sql.setNamedParameter("ATIVIBGE", this.ATIVIBGE);

            sql.setNamedParameter("ATIVINSS", this.ATIVINSS);

            sql.setNamedParameter("PERPAGTOFGTS", this.PERPAGTOFGTS);

            sql.setNamedParameter("CODPAGGPS", this.CODPAGGPS);

            sql.setNamedParameter("PERCISEFIL", this.PERCISEFIL);

            sql.setNamedParameter("SIMPLES", this.SIMPLES);

            sql.setNamedParameter("OPTSIMPLES", this.OPTSIMPLES);

            sql.setNamedParameter("PERFGTSMENOR", this.PERFGTSMENOR);

            sql.setNamedParameter("CODUSU", this.CODUSU);

            sql.setNamedParameter("DTALTER", this.DTALTER);

            sql.setNamedParameter("PERFGTRESCISAO", this.PERFGTRESCISAO);

            sql.setNamedParameter("CTAEVENTOS", this.CTAEVENTOS);

            sql.setNamedParameter("RAT15", this.RAT15);

            sql.setNamedParameter("RAT20", this.RAT20);

            sql.setNamedParameter("RAT25", this.RAT25);

            sql.setNamedParameter("FATORFAP", this.FATORFAP);

            sql.setNamedParameter("PERENCGER", this.PERENCGER);

            sql.setNamedParameter("PERCRECBRUTAINSS", this.PERCRECBRUTAINSS);

            sql.setNamedParameter("VLRINSSRECBRUTA", this.VLRINSSRECBRUTA);

            sql.setNamedParameter("CODRECOLHIMENTO", this.CODRECOLHIMENTO);

            sql.setNamedParameter("PERCINSSPATRONAL", this.PERCINSSPATRONAL);

            sql.setNamedParameter("PERCRECBRUTAINSS13", this.PERCRECBRUTAINSS13);

            sql.setNamedParameter("VLRINSSRECBRUTA13", this.VLRINSSRECBRUTA13);

            sql.setNamedParameter("DTENQUADRAMENTO", this.DTENQUADRAMENTO);

            sql.setNamedParameter("CALCINSSEMPFUNC", this.CALCINSSEMPFUNC);

            sql.setNamedParameter("CALCINSSEMPINDIV", this.CALCINSSEMPINDIV);

            sql.setNamedParameter("TPCAEPF", this.TPCAEPF);

            sql.setNamedParameter("INDCONTSIMPLES", this.INDCONTSIMPLES);

            // The affected-row count is not read; success is assumed unless an exception is
            // thrown.
            sql.executeUpdate();

        } catch (Exception e) {
            // Rethrown unchanged after the finally block releases the NativeSql. There is no
            // ResultSet to close in a write.
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Overwrites every column of the row whose CODREGFIS matches this object's key, so fields left
     * null become null in the table. If no row matches, the statement changes nothing and no error
     * is raised, because the update count is ignored.
     */
    public void updateByPK(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;

        // CODREGFIS appears both in SET and in WHERE under the same :CODREGFIS name. Both take the
        // one value bound below, so the key is rewritten to itself and cannot be changed through
        // this method.
        String query = "UPDATE TFPFIS SET INDSUBSTPATR=:INDSUBSTPATR, FATOR13=:FATOR13, FATORMES=:FATORMES, ISSAUTONOMO=:ISSAUTONOMO, AD_CEI=:AD_CEI, PERFGTSCVA=:PERFGTSCVA, BAIXAFERIASANTECIPADAS=:BAIXAFERIASANTECIPADAS, PROVISIONAREVENTOSMEDIA=:PROVISIONAREVENTOSMEDIA, ORDEMCOMPDARF=:ORDEMCOMPDARF, SALMINVIGE=:SALMINVIGE, ISEMPRESACONTRIBUINTE=:ISEMPRESACONTRIBUINTE, PERCPISFOLHA=:PERCPISFOLHA, CODRECEITASOBFOLHA=:CODRECEITASOBFOLHA, EMPCONTPIS=:EMPCONTPIS, CODRECEITA=:CODRECEITA, DTISENCAOLICMAT=:DTISENCAOLICMAT, CODREGFIS=:CODREGFIS, DESCRICAO=:DESCRICAO, CODCID=:CODCID, CGCOUCEI=:CGCOUCEI, CGC_CEI=:CGC_CEI, CODSAT=:CODSAT, PERCINSS=:PERCINSS, CODGRPS=:CODGRPS, TAXAGRPS=:TAXAGRPS, TAXASEG=:TAXASEG, ATIVIRF=:ATIVIRF, ATIVIBGE=:ATIVIBGE, ATIVINSS=:ATIVINSS, PERPAGTOFGTS=:PERPAGTOFGTS, CODPAGGPS=:CODPAGGPS, PERCISEFIL=:PERCISEFIL, SIMPLES=:SIMPLES, OPTSIMPLES=:OPTSIMPLES, PERFGTSMENOR=:PERFGTSMENOR, CODUSU=:CODUSU, DTALTER=:DTALTER, PERFGTRESCISAO=:PERFGTRESCISAO, CTAEVENTOS=:CTAEVENTOS, RAT15=:RAT15, RAT20=:RAT20, RAT25=:RAT25, FATORFAP=:FATORFAP, PERENCGER=:PERENCGER, PERCRECBRUTAINSS=:PERCRECBRUTAINSS, VLRINSSRECBRUTA=:VLRINSSRECBRUTA, CODRECOLHIMENTO=:CODRECOLHIMENTO, PERCINSSPATRONAL=:PERCINSSPATRONAL, PERCRECBRUTAINSS13=:PERCRECBRUTAINSS13, VLRINSSRECBRUTA13=:VLRINSSRECBRUTA13, DTENQUADRAMENTO=:DTENQUADRAMENTO, CALCINSSEMPFUNC=:CALCINSSEMPFUNC, CALCINSSEMPINDIV=:CALCINSSEMPINDIV, TPCAEPF=:TPCAEPF, INDCONTSIMPLES=:INDCONTSIMPLES WHERE CODREGFIS=:CODREGFIS";

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);

            sql.setNamedParameter("INDSUBSTPATR", this.INDSUBSTPATR);

            sql.setNamedParameter("FATOR13", this.FATOR13);

            sql.setNamedParameter("FATORMES", this.FATORMES);

            sql.setNamedParameter("ISSAUTONOMO", this.ISSAUTONOMO);

            sql.setNamedParameter("AD_CEI", this.AD_CEI);

            sql.setNamedParameter("PERFGTSCVA", this.PERFGTSCVA);

            sql.setNamedParameter("BAIXAFERIASANTECIPADAS", this.BAIXAFERIASANTECIPADAS);

            sql.setNamedParameter("PROVISIONAREVENTOSMEDIA", this.PROVISIONAREVENTOSMEDIA);

            sql.setNamedParameter("ORDEMCOMPDARF", this.ORDEMCOMPDARF);

            sql.setNamedParameter("SALMINVIGE", this.SALMINVIGE);

            sql.setNamedParameter("ISEMPRESACONTRIBUINTE", this.ISEMPRESACONTRIBUINTE);

            sql.setNamedParameter("PERCPISFOLHA", this.PERCPISFOLHA);

            sql.setNamedParameter("CODRECEITASOBFOLHA", this.CODRECEITASOBFOLHA);

            sql.setNamedParameter("EMPCONTPIS", this.EMPCONTPIS);

            sql.setNamedParameter("CODRECEITA", this.CODRECEITA);

            sql.setNamedParameter("DTISENCAOLICMAT", this.DTISENCAOLICMAT);

            // This single binding serves both occurrences of :CODREGFIS in the statement.
            sql.setNamedParameter("CODREGFIS", this.CODREGFIS);

            sql.setNamedParameter("DESCRICAO", this.DESCRICAO);

            sql.setNamedParameter("CODCID", this.CODCID);

            sql.setNamedParameter("CGCOUCEI", this.CGCOUCEI);

            sql.setNamedParameter("CGC_CEI", this.CGC_CEI);

            sql.setNamedParameter("CODSAT", this.CODSAT);

            sql.setNamedParameter("PERCINSS", this.PERCINSS);

            sql.setNamedParameter("CODGRPS", this.CODGRPS);

            sql.setNamedParameter("TAXAGRPS", this.TAXAGRPS);

            sql.setNamedParameter("TAXASEG", this.TAXASEG);

            sql.setNamedParameter("ATIVIRF", this.ATIVIRF);

            sql.setNamedParameter("ATIVIBGE", this.ATIVIBGE);

            sql.setNamedParameter("ATIVINSS", this.ATIVINSS);

            sql.setNamedParameter("PERPAGTOFGTS", this.PERPAGTOFGTS);

            sql.setNamedParameter("CODPAGGPS", this.CODPAGGPS);

            sql.setNamedParameter("PERCISEFIL", this.PERCISEFIL);

            sql.setNamedParameter("SIMPLES", this.SIMPLES);

            sql.setNamedParameter("OPTSIMPLES", this.OPTSIMPLES);

            sql.setNamedParameter("PERFGTSMENOR", this.PERFGTSMENOR);

            sql.setNamedParameter("CODUSU", this.CODUSU);

            sql.setNamedParameter("DTALTER", this.DTALTER);

            sql.setNamedParameter("PERFGTRESCISAO", this.PERFGTRESCISAO);

            sql.setNamedParameter("CTAEVENTOS", this.CTAEVENTOS);

            sql.setNamedParameter("RAT15", this.RAT15);

            sql.setNamedParameter("RAT20", this.RAT20);

            sql.setNamedParameter("RAT25", this.RAT25);

            sql.setNamedParameter("FATORFAP", this.FATORFAP);

            sql.setNamedParameter("PERENCGER", this.PERENCGER);

            sql.setNamedParameter("PERCRECBRUTAINSS", this.PERCRECBRUTAINSS);

            sql.setNamedParameter("VLRINSSRECBRUTA", this.VLRINSSRECBRUTA);

            sql.setNamedParameter("CODRECOLHIMENTO", this.CODRECOLHIMENTO);

            sql.setNamedParameter("PERCINSSPATRONAL", this.PERCINSSPATRONAL);

            sql.setNamedParameter("PERCRECBRUTAINSS13", this.PERCRECBRUTAINSS13);

            sql.setNamedParameter("VLRINSSRECBRUTA13", this.VLRINSSRECBRUTA13);

            sql.setNamedParameter("DTENQUADRAMENTO", this.DTENQUADRAMENTO);

            sql.setNamedParameter("CALCINSSEMPFUNC", this.CALCINSSEMPFUNC);

            sql.setNamedParameter("CALCINSSEMPINDIV", this.CALCINSSEMPINDIV);

            sql.setNamedParameter("TPCAEPF", this.TPCAEPF);

            sql.setNamedParameter("INDCONTSIMPLES", this.INDCONTSIMPLES);

            // With a null key, "WHERE CODREGFIS = NULL" matches no row and the update silently
            // does nothing; updateByPK does not call validatePK itself.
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
     * Deletes the row matching this object's CODREGFIS. No validatePK call is made, so a null key
     * binds NULL, matches no row, and nothing is deleted and nothing is reported.
     */
    public void deleteByPK(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;

        String query = "DELETE FROM TFPFIS WHERE CODREGFIS=:CODREGFIS";
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);

            sql.setNamedParameter("CODREGFIS", this.CODREGFIS);

            // The number of rows removed is not returned, so callers cannot tell a delete that
            // found its row from one that matched nothing.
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
     * Deletes every row matching a caller-supplied condition and refuses to run when no parameters
     * are supplied. The check looks only at the map's size, not at the where text, so a condition
     * that binds one parameter but matches many rows still deletes them all.
     */
    public static void deleteByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
        NativeSql sql = null;

        // Built exactly as in findByCriteria: where is appended after "WHERE " and must be a
        // complete condition whose :names match the keys in params.
        String query = "DELETE FROM TFPFIS WHERE " + where;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);

            // a delete without bound parameters is refused
            if (params.size() > 0) {
                for (String param : params.keySet()) {
                    sql.setNamedParameter(param, params.get(param));
                }
            } else {
                // Thrown inside the try, so the catch rethrows it and the finally block still
                // releases the NativeSql even though no SQL ran. The error is registered under
                // code PES_E01655.
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01655",
                        new IllegalArgumentException("Condições Inválidas!"));
            }

            // Runs only after at least one parameter has been bound. Any row count the database
            // reports is not read.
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
     * Getters return the stored reference. BigDecimal and String cannot change, but the three
     * Timestamp fields are mutable objects shared with the caller, so changing a returned
     * Timestamp changes what a later insert or updateByPK writes.
     */
    public BigDecimal getINDSUBSTPATR() {
        return this.INDSUBSTPATR;
    }

    public BigDecimal getFATOR13() {
        return this.FATOR13;
    }

    public BigDecimal getFATORMES() {
        return this.FATORMES;
    }

    public BigDecimal getISSAUTONOMO() {
        return this.ISSAUTONOMO;
    }

    public String getAD_CEI() {
        return this.AD_CEI;
    }

    public BigDecimal getPERFGTSCVA() {
        return this.PERFGTSCVA;
    }

    public String getBAIXAFERIASANTECIPADAS() {
        return this.BAIXAFERIASANTECIPADAS;
    }

    public String getPROVISIONAREVENTOSMEDIA() {
        return this.PROVISIONAREVENTOSMEDIA;
    }

    public String getORDEMCOMPDARF() {
        return this.ORDEMCOMPDARF;
    }

    public BigDecimal getSALMINVIGE() {
        return this.SALMINVIGE;
    }

    public String getISEMPRESACONTRIBUINTE() {
        return this.ISEMPRESACONTRIBUINTE;
    }

    public BigDecimal getPERCPISFOLHA() {
        return this.PERCPISFOLHA;
    }

    public BigDecimal getCODRECEITASOBFOLHA() {
        return this.CODRECEITASOBFOLHA;
    }

    public String getEMPCONTPIS() {
        return this.EMPCONTPIS;
    }

    public BigDecimal getCODRECEITA() {
        return this.CODRECEITA;
    }

    public Timestamp getDTISENCAOLICMAT() {
        return this.DTISENCAOLICMAT;
    }

    public BigDecimal getCODREGFIS() {
        return this.CODREGFIS;
    }

    public String getDESCRICAO() {
        return this.DESCRICAO;
    }

    public BigDecimal getCODCID() {
        return this.CODCID;
    }

    public String getCGCOUCEI() {
        return this.CGCOUCEI;
    }

    public String getCGC_CEI() {
        return this.CGC_CEI;
    }

    public BigDecimal getCODSAT() {
        return this.CODSAT;
    }

    public BigDecimal getPERCINSS() {
        return this.PERCINSS;
    }

    public BigDecimal getCODGRPS() {
        return this.CODGRPS;
    }

    public BigDecimal getTAXAGRPS() {
        return this.TAXAGRPS;
    }

    public BigDecimal getTAXASEG() {
        return this.TAXASEG;
    }

    public BigDecimal getATIVIRF() {
        return this.ATIVIRF;
    }

    public BigDecimal getATIVIBGE() {
        return this.ATIVIBGE;
    }

    public BigDecimal getATIVINSS() {
        return this.ATIVINSS;
    }

    public BigDecimal getPERPAGTOFGTS() {
        return this.PERPAGTOFGTS;
    }

    public BigDecimal getCODPAGGPS() {
        return this.CODPAGGPS;
    }

    public BigDecimal getPERCISEFIL() {
        return this.PERCISEFIL;
    }

    public String getSIMPLES() {
        return this.SIMPLES;
    }

    public BigDecimal getOPTSIMPLES() {
        return this.OPTSIMPLES;
    }

    public BigDecimal getPERFGTSMENOR() {
        return this.PERFGTSMENOR;
    }

    public BigDecimal getCODUSU() {
        return this.CODUSU;
    }

    public Timestamp getDTALTER() {
        return this.DTALTER;
    }

    public BigDecimal getPERFGTRESCISAO() {
        return this.PERFGTRESCISAO;
    }

    public String getCTAEVENTOS() {
        return this.CTAEVENTOS;
    }

    public BigDecimal getRAT15() {
        return this.RAT15;
    }

    public BigDecimal getRAT20() {
        return this.RAT20;
    }

    public BigDecimal getRAT25() {
        return this.RAT25;
    }

    public BigDecimal getFATORFAP() {
        return this.FATORFAP;
    }

    public BigDecimal getPERENCGER() {
        return this.PERENCGER;
    }

    public BigDecimal getPERCRECBRUTAINSS() {
        return this.PERCRECBRUTAINSS;
    }

    public BigDecimal getVLRINSSRECBRUTA() {
        return this.VLRINSSRECBRUTA;
    }

    public BigDecimal getCODRECOLHIMENTO() {
        return this.CODRECOLHIMENTO;
    }

    public BigDecimal getPERCINSSPATRONAL() {
        return this.PERCINSSPATRONAL;
    }

    public BigDecimal getPERCRECBRUTAINSS13() {
        return this.PERCRECBRUTAINSS13;
    }

    public BigDecimal getVLRINSSRECBRUTA13() {
        return this.VLRINSSRECBRUTA13;
    }

    public Timestamp getDTENQUADRAMENTO() {
        return this.DTENQUADRAMENTO;
    }

    public String getCALCINSSEMPFUNC() {
        return this.CALCINSSEMPFUNC;
    }

    public String getCALCINSSEMPINDIV() {
        return this.CALCINSSEMPINDIV;
    }

    public String getTPCAEPF() {
        return this.TPCAEPF;
    }

    public BigDecimal getINDCONTSIMPLES() {
        return this.INDCONTSIMPLES;
    }

    /**
     * Setters assign without checks or copying. A value takes effect in the database only on the
     * next insert, updateByPK or saveOrUpdate call.
     */
    public void setINDSUBSTPATR(BigDecimal iNDSUBSTPATR) {
        this.INDSUBSTPATR = iNDSUBSTPATR;
    }

    public void setFATOR13(BigDecimal fATOR13) {
        this.FATOR13 = fATOR13;
    }

    public void setFATORMES(BigDecimal fATORMES) {
        this.FATORMES = fATORMES;
    }

    public void setISSAUTONOMO(BigDecimal iSSAUTONOMO) {
        this.ISSAUTONOMO = iSSAUTONOMO;
    }

    public void setAD_CEI(String aD_CEI) {
        this.AD_CEI = aD_CEI;
    }

    public void setPERFGTSCVA(BigDecimal pERFGTSCVA) {
        this.PERFGTSCVA = pERFGTSCVA;
    }

    public void setBAIXAFERIASANTECIPADAS(String bAIXAFERIASANTECIPADAS) {
        this.BAIXAFERIASANTECIPADAS = bAIXAFERIASANTECIPADAS;
    }

    public void setPROVISIONAREVENTOSMEDIA(String pROVISIONAREVENTOSMEDIA) {
        this.PROVISIONAREVENTOSMEDIA = pROVISIONAREVENTOSMEDIA;
    }

    public void setORDEMCOMPDARF(String oRDEMCOMPDARF) {
        this.ORDEMCOMPDARF = oRDEMCOMPDARF;
    }

    public void setSALMINVIGE(BigDecimal sALMINVIGE) {
        this.SALMINVIGE = sALMINVIGE;
    }

    public void setISEMPRESACONTRIBUINTE(String iSEMPRESACONTRIBUINTE) {
        this.ISEMPRESACONTRIBUINTE = iSEMPRESACONTRIBUINTE;
    }

    public void setPERCPISFOLHA(BigDecimal pERCPISFOLHA) {
        this.PERCPISFOLHA = pERCPISFOLHA;
    }

    public void setCODRECEITASOBFOLHA(BigDecimal cODRECEITASOBFOLHA) {
        this.CODRECEITASOBFOLHA = cODRECEITASOBFOLHA;
    }

    public void setEMPCONTPIS(String eMPCONTPIS) {
        this.EMPCONTPIS = eMPCONTPIS;
    }

    public void setCODRECEITA(BigDecimal cODRECEITA) {
        this.CODRECEITA = cODRECEITA;
    }

    public void setDTISENCAOLICMAT(Timestamp dTISENCAOLICMAT) {
        this.DTISENCAOLICMAT = dTISENCAOLICMAT;
    }

    /**
     * Changing the key retargets every later key-based call: updateByPK and deleteByPK will act on
     * the row with the new value, and saveOrUpdate may insert a new row instead of updating the
     * one this object was loaded from.
     */
    public void setCODREGFIS(BigDecimal cODREGFIS) {
        this.CODREGFIS = cODREGFIS;
    }

    public void setDESCRICAO(String dESCRICAO) {
        this.DESCRICAO = dESCRICAO;
    }

    public void setCODCID(BigDecimal cODCID) {
        this.CODCID = cODCID;
    }

    public void setCGCOUCEI(String cGCOUCEI) {
        this.CGCOUCEI = cGCOUCEI;
    }

    public void setCGC_CEI(String cGC_CEI) {
        this.CGC_CEI = cGC_CEI;
    }

    public void setCODSAT(BigDecimal cODSAT) {
        this.CODSAT = cODSAT;
    }

    public void setPERCINSS(BigDecimal pERCINSS) {
        this.PERCINSS = pERCINSS;
    }

    public void setCODGRPS(BigDecimal cODGRPS) {
        this.CODGRPS = cODGRPS;
    }

    public void setTAXAGRPS(BigDecimal tAXAGRPS) {
        this.TAXAGRPS = tAXAGRPS;
    }

    public void setTAXASEG(BigDecimal tAXASEG) {
        this.TAXASEG = tAXASEG;
    }

    public void setATIVIRF(BigDecimal aTIVIRF) {
        this.ATIVIRF = aTIVIRF;
    }

    public void setATIVIBGE(BigDecimal aTIVIBGE) {
        this.ATIVIBGE = aTIVIBGE;
    }

    public void setATIVINSS(BigDecimal aTIVINSS) {
        this.ATIVINSS = aTIVINSS;
    }

    public void setPERPAGTOFGTS(BigDecimal pERPAGTOFGTS) {
        this.PERPAGTOFGTS = pERPAGTOFGTS;
    }

    public void setCODPAGGPS(BigDecimal cODPAGGPS) {
        this.CODPAGGPS = cODPAGGPS;
    }

    public void setPERCISEFIL(BigDecimal pERCISEFIL) {
        this.PERCISEFIL = pERCISEFIL;
    }

    public void setSIMPLES(String sIMPLES) {
        this.SIMPLES = sIMPLES;
    }

    public void setOPTSIMPLES(BigDecimal oPTSIMPLES) {
        this.OPTSIMPLES = oPTSIMPLES;
    }

    public void setPERFGTSMENOR(BigDecimal pERFGTSMENOR) {
        this.PERFGTSMENOR = pERFGTSMENOR;
    }

    public void setCODUSU(BigDecimal cODUSU) {
        this.CODUSU = cODUSU;
    }

    public void setDTALTER(Timestamp dTALTER) {
        this.DTALTER = dTALTER;
    }

    public void setPERFGTRESCISAO(BigDecimal pERFGTRESCISAO) {
        this.PERFGTRESCISAO = pERFGTRESCISAO;
    }

    public void setCTAEVENTOS(String cTAEVENTOS) {
        this.CTAEVENTOS = cTAEVENTOS;
    }

    public void setRAT15(BigDecimal rAT15) {
        this.RAT15 = rAT15;
    }

    public void setRAT20(BigDecimal rAT20) {
        this.RAT20 = rAT20;
    }

    public void setRAT25(BigDecimal rAT25) {
        this.RAT25 = rAT25;
    }

    public void setFATORFAP(BigDecimal fATORFAP) {
        this.FATORFAP = fATORFAP;
    }

    public void setPERENCGER(BigDecimal pERENCGER) {
        this.PERENCGER = pERENCGER;
    }

    public void setPERCRECBRUTAINSS(BigDecimal pERCRECBRUTAINSS) {
        this.PERCRECBRUTAINSS = pERCRECBRUTAINSS;
    }

    public void setVLRINSSRECBRUTA(BigDecimal vLRINSSRECBRUTA) {
        this.VLRINSSRECBRUTA = vLRINSSRECBRUTA;
    }

    public void setCODRECOLHIMENTO(BigDecimal cODRECOLHIMENTO) {
        this.CODRECOLHIMENTO = cODRECOLHIMENTO;
    }

    public void setPERCINSSPATRONAL(BigDecimal pERCINSSPATRONAL) {
        this.PERCINSSPATRONAL = pERCINSSPATRONAL;
    }

    public void setPERCRECBRUTAINSS13(BigDecimal pERCRECBRUTAINSS13) {
        this.PERCRECBRUTAINSS13 = pERCRECBRUTAINSS13;
    }

    public void setVLRINSSRECBRUTA13(BigDecimal vLRINSSRECBRUTA13) {
        this.VLRINSSRECBRUTA13 = vLRINSSRECBRUTA13;
    }

    public void setDTENQUADRAMENTO(Timestamp dTENQUADRAMENTO) {
        this.DTENQUADRAMENTO = dTENQUADRAMENTO;
    }

    public void setCALCINSSEMPFUNC(String cALCINSSEMPFUNC) {
        this.CALCINSSEMPFUNC = cALCINSSEMPFUNC;
    }

    public void setCALCINSSEMPINDIV(String cALCINSSEMPINDIV) {
        this.CALCINSSEMPINDIV = cALCINSSEMPINDIV;
    }

    public void setTPCAEPF(String tPCAEPF) {
        this.TPCAEPF = tPCAEPF;
    }

    public void setINDCONTSIMPLES(BigDecimal iNDCONTSIMPLES) {
        this.INDCONTSIMPLES = iNDCONTSIMPLES;
    }

}
