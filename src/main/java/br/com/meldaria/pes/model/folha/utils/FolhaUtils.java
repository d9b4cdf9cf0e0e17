/*
 * Collects static helpers for payroll calculation: lookups of employee, company, vacation, notice,
 * fiscal and parameter rows through NativeSql, small date, number and text routines, and builders
 * of calculation parameter objects. Most methods that take a JdbcWrapper run on the caller's
 * connection and release only the statements and result sets they create. Database methods without
 * that argument get a JdbcWrapper from the DWF entity facade, mostly inside a JapeSession they
 * open and close themselves. Shared state lives outside the class: getFuncionario and getEmpresa
 * cache objects as JapeSession properties, removeCacheFuncionario drops an employee entry, and
 * getDadosRegistroFiscal can read rows from an InMemoryDataSet keyed by reference. Some helpers
 * chain, such as getPeriodoApuraPonto taking its cut-off day from the cached company through
 * getDiaApuraPonto.
 */
package br.com.meldaria.pes.model.folha.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.InMemoryDataSet;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.pes.model.folha.FeriadoUtilFolha;
import br.com.meldaria.pes.model.folha.PayrollCalcParams;
import br.com.meldaria.pes.model.folha.domain.EmpresaCalculo;
import br.com.meldaria.pes.model.folha.domain.FuncionarioCalculo;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringFormat;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Holds only static members, so callers use it without an instance; each call builds its own
 * queries.
 */
public class FolhaUtils {
    /**
     * Prefix of the InMemoryDataSet key for fiscal-register rows; getRegistroFiscalInMemory
     * appends the reference timestamp's text, so each reference gets its own cached dataset.
     */
    public static final String CACHE_KEY_DADOS_REGISTRO_FISCAL = "FolhaUtils.getDadosRegistroFiscal.codRegFis.referencia.";

    /**
     * Returns the CODUSU of the first TSIUSU row linked to the company and employee pair, or null
     * when no row matches; runs on the caller's connection.
     */
    public static BigDecimal getCodUsu(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        BigDecimal codUsu = null;
        String query = "SELECT CODUSU FROM TSIUSU WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC";
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);

            rs = sql.executeQuery();
            // Only the first row is read; if several users share the same CODEMP and CODFUNC,
            // which one comes back is up to the database.
            if (rs.next()) {
                codUsu = rs.getBigDecimal("CODUSU");
            }
        } catch (Exception e) {
            // The stack trace is printed and the same exception is rethrown, so the caller still
            // sees the failure.
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only the statement created here is released; the caller's JdbcWrapper stays open.
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
        return codUsu;
    }

    /**
     * Reads a parameter of the "mge.pes" module through MGECoreParameter and returns it uncast, so
     * the caller picks the type.
     */
    public static Object getParameterFolha(String name) throws Exception {
        return MGECoreParameter.getParameter("mge.pes", name);
    }

    /**
     * Casts the raw value, so a parameter stored as another type raises ClassCastException here.
     */
    public static String getParameterFolhaAsString(String name) throws Exception {
        return (String) MGECoreParameter.getParameter("mge.pes", name);
    }

    /**
     * A missing parameter reads as false; otherwise the value's text goes through Boolean.valueOf.
     */
    public static boolean getParameterFolhaAsBoolean(String name) throws Exception {
        Object param = MGECoreParameter.getParameter("mge.pes", name);
        if (param == null) {
            return false;
        }
        // Boolean.valueOf is true only for the text "true" in any case, so a parameter holding "S"
        // or "1" reads as false.
        return Boolean.valueOf(param.toString());
    }

    /**
     * Expects the parameter to be a BigDecimal; any other type raises ClassCastException.
     */
    public static int getParameterFolhaAsInt(String name) throws Exception {
        BigDecimal value = (BigDecimal) MGECoreParameter.getParameter("mge.pes", name);
        // A null value becomes zero, and intValue drops any fraction, so 7.9 yields 7.
        return BigDecimalUtil.getValueOrZero(value).intValue();
    }

    /**
     * Same lookup as the two-argument form with typed results, never the string form.
     */
    public static Object getParameterByKey(String key) throws IllegalStateException, Exception {
        return getParameterByKey(key, false);
    }

    /**
     * Reads one TSIPAR row by CHAVE and converts it according to its TIPO letter; asString asks
     * for text instead of int or boolean for integer and logical types.
     */
    public static Object getParameterByKey(String key, boolean asString) throws IllegalStateException, Exception {
        // The key check runs before any session is opened and throws a registered
        // IllegalArgumentException for null or empty keys.
        if ((key == null) || (key.isEmpty())) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01510",
                    new IllegalArgumentException(
                            "Chave fornecida para recupera\u00e7\u00e3o de par\u00e2metro \u00e9 inv\u00e1lida(nula ou vazia)"));
        }

        String sql = "SELECT TIPO, TEXTO, LOGICO, INTEIRO, NUMDEC, DATA FROM TSIPAR WHERE CHAVE = :KEY";
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql nSql = null;
        ResultSet rs = null;

        Object retorno = null;

        try {
            // Opens its own JapeSession and facade connection, so it can be called from code that
            // has no JdbcWrapper at hand.
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            nSql = new NativeSql(jdbc);
            nSql.appendSql(sql);
            nSql.setNamedParameter("KEY", key);
            rs = nSql.executeQuery();
            if (rs.next()) {
                // TIPO is upper-cased before matching; a null TIPO raises NullPointerException,
                // which the catch below turns into the registered IllegalStateException.
                String tipo = rs.getString("TIPO").toUpperCase();
                if ("T".equals(tipo)) {
                    return rs.getString("TEXTO");
                }
                // Types "I" and "C" both read INTEIRO; through getInt a NULL column yields 0,
                // while the string form returns null.
                if ("I".equals(tipo) || "C".equals(tipo)) {
                    if (asString) {
                        return rs.getString("INTEIRO");
                    }
                    return rs.getInt("INTEIRO");
                }
                // Type "F" reads NUMDEC as a double, so decimal precision beyond double is lost.
                if ("F".equals(tipo)) {
                    return rs.getDouble("NUMDEC");
                }
                if ("D".equals(tipo)) {
                    return rs.getTimestamp("DATA");
                }
                // For logical parameters, the string form returns the raw LOGICO text, and the
                // boolean form is true only for exactly "S".
                if ("L".equals(tipo)) {
                    if (asString) {
                        String result = rs.getString("LOGICO");
                        // A null or empty LOGICO is reported as "N" so callers comparing strings
                        // always get a letter.
                        return (result != null) && (!"".equals(result)) ? result : "N";
                    }
                    return "S".equals(rs.getString("LOGICO"));
                }
            }
            // Reached when no row matches or TIPO is none of T, I, C, F, D, L; the result is then
            // null.
            return retorno;
        } catch (Exception e) {
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E01511",
                    new IllegalStateException("Falha ao recuperar par\u00e2metro: " + e.getMessage()));
        } finally {
            // Releases result set, statement, connection and session in one call, in that argument
            // order.
            DBUtils.closeConnections(rs, nSql, jdbc, hnd);
        }
    }

    /**
     * Returns the SHA-256 digest of the text as lowercase hex; bytes come from the platform
     * default charset, so the same text can hash differently on machines with other defaults.
     */
    public static String gerarHash(String frase) throws Exception {
        StringBuilder hash = new StringBuilder();

        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // BigInteger.toString(16) omits leading zeros, so a digest starting with a zero byte
        // yields fewer than 64 hex digits.
        hash.append(new BigInteger(1, md.digest(frase.getBytes())).toString(16));

        return hash.toString();
    }

    /**
     * Next value of column "ID" in the table under an optional filter, starting at 1 when nothing
     * matches.
     */
    public static BigDecimal getNewId(JdbcWrapper jdbc, String table, String where, Map<String, Object> wParams) throws Exception {
        return getNewId(jdbc, table, "ID", where, wParams);
    }

    /**
     * Same as the six-argument form with a default of 1 for an empty result.
     */
    public static BigDecimal getNewId(JdbcWrapper jdbc, String table, String field, String where, Map<String, Object> wParams) throws Exception {
        return getNewId(jdbc, table, field, where, wParams, BigDecimal.ONE);
    }

    /**
     * Returns MAX(field) + 1 from the table, restricted by an optional WHERE text whose named
     * parameters come from wParams; defaultValue is returned when the maximum is NULL.
     */
    public static BigDecimal getNewId(JdbcWrapper jdbc, String table, String field, String where, Map<String, Object> wParams, BigDecimal defaultValue)
            throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        BigDecimal res = null;
        try {
            sql = new NativeSql(jdbc);
            // Field and table names are placed into the SQL text as given, so they must be valid
            // identifiers for the connected database.
            sql.appendSql("SELECT MAX(" + field + ") FROM ");
            sql.appendSql(table);
            // The WHERE clause is added only when both the condition text and the parameter map
            // are non-null; a condition without a map is ignored and the whole table is scanned.
            if ((where != null) && (wParams != null)) {
                for (Map.Entry<String, Object> e : wParams.entrySet()) {
                    if (e.getValue() instanceof Timestamp) {
                        Timestamp aux = (Timestamp) e.getValue();
                        sql.setNamedParameter(e.getKey(), TimeUtils.buildTimestamp(TimeUtils.formataDDMMYYYYHHMMSS(aux)));
                    }
                    sql.setNamedParameter(e.getKey(), e.getValue());
                }
                // Every key in wParams must match a named parameter used in the where text, since
                // each entry is bound by its key.
                sql.appendSql(" WHERE ");
                sql.appendSql(where);
            }

            rs = sql.executeQuery();
            // With a maximum of 41 the result is 42; an empty table or a filter matching no rows
            // gives a NULL maximum and returns defaultValue.
            if (rs.next()) {
                res = rs.getBigDecimal(1) == null ? defaultValue : rs.getBigDecimal(1).add(BigDecimal.ONE);
            } else if (where == null) {
                res = defaultValue;
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }

        return res;
    }

    /**
     * Next "ID" value for the whole table, 1 when it is empty.
     */
    public static BigDecimal getNewId(JdbcWrapper jdbc, String table) throws Exception {
        return getNewId(jdbc, table, null, null);
    }

    /**
     * Returns MAX(field) + 1 over the whole table, or 1 when the table is empty or the maximum is
     * NULL; unlike the filtered form it never returns null.
     */
    public static BigDecimal getNewId(JdbcWrapper jdbc, String table, String field) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        BigDecimal res = BigDecimal.ONE;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT MAX(");
            sql.appendSql(field);
            sql.appendSql(") AS MAX FROM ");
            sql.appendSql(table);

            rs = sql.executeQuery();
            if (rs.next()) {
                // With values 3, 8 and 12 in the column the result is 13.
                res = rs.getBigDecimal(1) == null ? BigDecimal.ONE : rs.getBigDecimal(1).add(BigDecimal.ONE);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Any failure while closing the result set is swallowed; the statement is still
            // released below.
            try {
                rs.close();
            } catch (Exception e) {
                rs = null;
            }

            NativeSql.releaseResources(sql);
            sql = null;
        }
        return res;
    }

    /**
     * Lowest-gap lookup with 1 as the value returned when the query yields no row.
     */
    public static BigDecimal getNextAvailableId(JdbcWrapper jdbc, String table, String field) throws Exception {
        return getNextAvailableId(jdbc, table, field, BigDecimal.ONE);
    }

    /**
     * Looks for a free number just below an existing value: it takes the smallest value v (v not
     * 1) whose predecessor v - 1 is absent and returns v - 1, otherwise falls back to MAX + 1
     * through getNewId.
     */
    public static BigDecimal getNextAvailableId(JdbcWrapper jdbc, String table, String field, BigDecimal inicial) throws Exception {
        BigDecimal result = inicial;
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = new NativeSql(jdbc);
            // Template with TABLE and FIELD placeholders; for column values 1, 2, 5, 6 the only
            // row whose predecessor is missing is 5, so the query returns 4.
            String query = "SELECT MIN(TAB1.FIELD - 1) AS ID\n";
            query = query + "FROM TABLE TAB1\n";
            query = query + "WHERE TAB1.FIELD <> 1\n";
            query = query + "AND NOT EXISTS (SELECT TAB2.FIELD FROM TABLE TAB2 WHERE TAB2.FIELD = (TAB1.FIELD -1))";

            // Placeholders are replaced textually, TABLE first, then FIELD, every occurrence in
            // the template.
            query = query.replace("TABLE", table);
            query = query.replace("FIELD", field);

            sql.appendSql(query);

            rs = sql.executeQuery();
            if (rs.next()) {
                // A NULL result means the values run without gaps from their minimum, and a
                // non-positive one cannot be used as an id, so both fall back to MAX + 1; for
                // values 1, 2, 3 that gives 4.
                if ((rs.getBigDecimal("ID") == null) || (rs.getBigDecimal("ID").compareTo(BigDecimal.ZERO) <= 0)) {
                    result = getNewId(jdbc, table, field);
                } else {
                    result = rs.getBigDecimal("ID");
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
        return result;
    }

    /**
     * Returns 1 when the TFPBAS row for the company, employee, sheet type and reference has STATUS
     * 1, and 0 otherwise, including when there is no row.
     */
    public static Integer getEstadoFolhaFunc(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, String tipfolha, String ref) throws Exception {
        Integer res = Integer.valueOf(0);
        NativeSql sql = null;
        ResultSet rs = null;
        // All four keys are checked before any SQL runs, each failure with its own registered
        // error code.
        if (codEmp == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01512", new Exception("C\u00f3digo da empresa n\u00e3o pode ser nulo."));
        }
        if (codFunc == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01513", new Exception("C\u00f3digo do funcion\u00e1rio n\u00e3o pode ser nulo."));
        }
        if (tipfolha == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01637", new Exception("Tipo de folha no pode ser nulo."));
        }
        if (ref == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01515", new Exception("Referencia n\u00e3o pode ser nula."));
        }
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(
                    "SELECT STATUS FROM TFPBAS WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP AND TIPFOLHA = :TIPFOLHA AND REFERENCIA = :REFERENCIA");
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("TIPFOLHA", tipfolha);
            sql.setNamedParameter("REFERENCIA", ref);

            rs = sql.executeQuery();
            // Any STATUS other than 1, and a NULL STATUS read as 0 by getInt, leaves the result at
            // 0.
            if ((rs.next()) && (rs.getInt(1) == 1)) {
                res = Integer.valueOf(1);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            NativeSql.releaseResources(sql);
            sql = null;
            try {
                rs.close();
                rs = null;
            } catch (Exception e) {
                rs = null;
            }
        }
        return res;
    }

    /**
     * Reads one named column of the TFPFUN row for the company and employee and returns it as the
     * driver's object type, or null when the employee is absent.
     */
    public static Object getSingleInfoFuncionario(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, String column) throws Exception {
        Object res = null;
        NativeSql sql = null;
        ResultSet rs = null;
        // The column is written into the select list as text, so names containing spaces are
        // refused up front along with null.
        if ((column == null) || (column.contains(" "))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01516", new Exception("Coluna n\u00e3o pode conter espa\u00e7os nem ser nula!!"));
        }
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT ");
            sql.appendSql(column);
            sql.appendSql(" FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);

            rs = sql.executeQuery();
            if (rs.next()) {
                res = rs.getObject(1);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            NativeSql.releaseResources(sql);
            sql = null;
            try {
                rs.close();
                rs = null;
            } catch (Exception e) {
                rs = null;
            }
        }
        return res;
    }

    /**
     * Reads one named column of the TSIEMP row for the company; null when no row matches or the
     * column is NULL.
     */
    public static Object getSingleInfoEmp(JdbcWrapper jdbc, BigDecimal codEmp, String column) throws Exception {
        Object res = null;
        NativeSql sql = null;
        ResultSet rs = null;
        if ((column == null) || (column.contains(" "))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01517", new Exception("Coluna n\u00e3o pode conter espa\u00e7os nem ser nula!!"));
        }
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT ");
            sql.appendSql(column);
            sql.appendSql(" FROM TSIEMP WHERE CODEMP = :CODEMP");
            sql.setNamedParameter("CODEMP", codEmp);

            rs = sql.executeQuery();
            if (rs.next()) {
                res = rs.getObject(1);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            NativeSql.releaseResources(sql);
            sql = null;
            try {
                rs.close();
                rs = null;
            } catch (Exception e) {
                rs = null;
            }
        }
        return res;
    }

    /**
     * Reads one named column of the TFPEMP row for the company; same column rules and null result
     * as the other single-value readers.
     */
    public static Object getSingleInfoEmpFun(JdbcWrapper jdbc, BigDecimal codEmp, String column) throws Exception {
        Object res = null;
        NativeSql sql = null;
        ResultSet rs = null;
        if ((column == null) || (column.contains(" "))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01518", new Exception("Coluna n\u00e3o pode conter espa\u00e7os nem ser nula!!"));
        }
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT ");
            sql.appendSql(column);
            sql.appendSql(" FROM TFPEMP WHERE CODEMP = :CODEMP");
            sql.setNamedParameter("CODEMP", codEmp);

            rs = sql.executeQuery();
            if (rs.next()) {
                res = rs.getObject(1);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            NativeSql.releaseResources(sql);
            sql = null;
            try {
                rs.close();
                rs = null;
            } catch (Exception e) {
                rs = null;
            }
        }
        return res;
    }

    /**
     * Returns CODEMP and CODFUNC of the user CODUSU from TSIUSU, provided a TCSRUS row with that
     * CODUSU and VINCULO 'S' exists.
     */
    public static JsonObject getCodEmpCodFuncPorCodUsuLider(JdbcWrapper jdbc, BigDecimal codUsuLider) throws Exception {
        JsonObject result = new JsonObject();
        NativeSql sql = null;
        ResultSet rs = null;
        if (codUsuLider == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01519",
                    new Exception("CODUSU do lider veio nulo. \u00c9 obrigat\u00f3rio"));
        }
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(" SELECT USU.CODEMP, USU.CODFUNC ");
            sql.appendSql(" FROM TCSRUS RUS INNER JOIN TSIUSU USU ON USU.CODUSU=RUS.CODUSU ");
            sql.appendSql(" WHERE RUS.CODUSU = :CODUSU AND VINCULO = 'S' ");
            sql.setNamedParameter("CODUSU", codUsuLider);

            rs = sql.executeQuery();
            // Only the first row is used; with no match the returned JsonObject is empty, not
            // null.
            if (rs.next()) {
                result.addProperty("CODEMP", rs.getBigDecimal("CODEMP"));
                result.addProperty("CODFUNC", rs.getBigDecimal("CODFUNC"));
            }
        } catch (Exception e) {
            throw e;
        } finally {
            NativeSql.releaseResources(sql);
            sql = null;
            try {
                rs.close();
                rs = null;
            } catch (Exception e) {
                rs = null;
            }
        }
        return result;
    }

    /**
     * Returns, for every TCSRUS row whose CODUSUREL is the given user and VINCULO is 'S', the
     * CODEMP and CODFUNC of that row's CODUSU; an empty array when none match.
     */
    public static JsonArray getCodEmpCodFuncLiderPorCodUsuLiderado(JdbcWrapper jdbc, BigDecimal codUsuLiderado) throws Exception {
        JsonArray result = new JsonArray();
        NativeSql sql = null;
        ResultSet rs = null;
        if (codUsuLiderado == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01520",
                    new Exception("CODUSU do liderado veio nulo. \u00c9 obrigat\u00f3rio"));
        }
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(" SELECT USU.CODEMP, USU.CODFUNC ");
            sql.appendSql(" FROM TCSRUS RUS INNER JOIN TSIUSU USU ON USU.CODUSU=RUS.CODUSU ");
            sql.appendSql(" WHERE RUS.CODUSUREL = :CODUSU AND VINCULO = 'S' ");
            sql.setNamedParameter("CODUSU", codUsuLiderado);

            rs = sql.executeQuery();
            while (rs.next()) {
                JsonObject item = new JsonObject();
                item.addProperty("CODEMP", rs.getBigDecimal("CODEMP"));
                item.addProperty("CODFUNC", rs.getBigDecimal("CODFUNC"));
                result.add(item);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            NativeSql.releaseResources(sql);
            sql = null;
            try {
                rs.close();
                rs = null;
            } catch (Exception e) {
                rs = null;
            }
        }
        return result;
    }

    /**
     * Convenience form that also searches TFPBASTESTE and applies no sheet-type filter.
     */
    public static Boolean isFolhaCalculada(BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia) throws Exception {
        return Boolean.valueOf(isFolhaCalculada(codEmp, codFunc, referencia, true));
    }

    /**
     * Same check with no sheet-type filter; tabelasTeste decides whether TFPBASTESTE is searched
     * too.
     */
    public static Boolean isFolhaCalculada(BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, boolean tabelasTeste) throws Exception {
        return isFolhaCalculada(codEmp, codFunc, referencia, tabelasTeste, null, false);
    }

    /**
     * Returns true when TFPBAS, and TFPBASTESTE when tabelasTeste is set, holds any row for the
     * company, employee and exact reference timestamp.
     */
    public static Boolean isFolhaCalculada(BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, boolean tabelasTeste, String excludeFol, boolean reverse)
            throws Exception {
        Boolean result = Boolean.valueOf(false);
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            // Opens the session through JdbcWrapperFolha instead of calling openSession on the
            // wrapper directly.
            JdbcWrapperFolha.openSession(jdbc);

            sql = new NativeSql(jdbc);
            sql.appendSql(
                    "SELECT REFERENCIA FROM TFPBAS WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA =:REFERENCIA");
            // excludeFol is inserted as raw SQL inside IN(...), so callers pass already quoted
            // values such as 'N','F'; reverse turns the default NOT IN into IN.
            if (excludeFol != null) {
                sql.appendSql("\r\nAND TIPFOLHA " + (reverse ? "" : "NOT ") + "IN(" + excludeFol + ")");
            }
            // The UNION reuses the same three named parameters, so one binding serves both
            // SELECTs.
            if (tabelasTeste) {
                sql.appendSql("\r\nUNION");
                sql.appendSql(
                        "\r\nSELECT REFERENCIA FROM TFPBASTESTE WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA =:REFERENCIA");
                if (excludeFol != null) {
                    sql.appendSql("\r\nAND TIPFOLHA " + (reverse ? "" : "NOT ") + " IN(" + excludeFol + ")");
                }
            }
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", referencia);

            rs = sql.executeQuery();
            // Only the existence of a row matters; its content is never read.
            result = Boolean.valueOf(rs.next());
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
            if (hnd != null) {
                JapeSession.close(hnd);
                hnd = null;
            }
        }
        return result;
    }

    /**
     * Uses the attendance-period comparison and not the daily one.
     */
    public static Boolean verificaFerias(BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia) throws Exception {
        return verificaFerias(codEmp, codFunc, referencia, true);
    }

    /**
     * Monthly check; periodoPonto chooses between attendance-period start and reference
     * comparison.
     */
    public static Boolean verificaFerias(BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, boolean periodoPonto) throws Exception {
        return verificaFerias(codEmp, codFunc, referencia, periodoPonto, false);
    }

    /**
     * Decides from TFPFER whether the employee is on vacation, either on one day (diario) or for a
     * full 30-day month.
     */
    public static Boolean verificaFerias(BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, boolean periodoPonto, boolean diario)
            throws Exception {
        Boolean result = Boolean.valueOf(false);

        String query = "SELECT DTSAIDA, NUMDIASFER FROM TFPFER WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA";

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            Timestamp dtMov = null;
            Timestamp refMaisUm = null;
            // In daily mode the given date is kept as dtMov, the lookup uses the first day of its
            // month, and refMaisUm is a second reference built with TimeUtils.dataAdd for a retry
            // lookup.
            if (diario) {
                dtMov = referencia;
                referencia = TimeUtils.getMonthStart(referencia);
                refMaisUm = TimeUtils.dataAdd(referencia, 1, 2);
            }
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            // Statements are reused because the daily branch runs the same query a second time
            // with a new REFERENCIA.
            sql.setReuseStatements(true);

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", referencia);
            rs = sql.executeQuery();
            if (rs.next()) {
                Timestamp datSaida = rs.getTimestamp("DTSAIDA");
                int diasFer = rs.getInt("NUMDIASFER");
                // Daily result: the day of dtMov must equal or follow DTSAIDA and dtMov must be
                // before DTSAIDA plus NUMDIASFER days; a start on the 10th with 20 days covers the
                // 10th through the 29th.
                if (diario) {
                    Timestamp fimFerias = TimeUtils.dataAddDay(datSaida, diasFer);
                    result = Boolean.valueOf((TimeUtils.clearTime(dtMov).compareTo(TimeUtils.clearTime(datSaida)) == 0) || dtMov.after(datSaida));

                    result = Boolean.valueOf((result.booleanValue()) && (dtMov.before(fimFerias)));
                } else if (periodoPonto) {
                    JsonObject periodo = getPeriodoApuraPontoJson(codEmp, codFunc, referencia, Boolean.valueOf(false));
                    Timestamp datInicio = JsonUtils.getTimestamp(periodo, "DATINI");
                    result = Boolean.valueOf((datSaida.equals(datInicio)) && (diasFer == 30));
                } else {
                    result = Boolean.valueOf((datSaida.equals(referencia)) && (diasFer == 30));
                }
            } else if (diario) {
                rs.close();
                sql.setNamedParameter("REFERENCIA", refMaisUm);

                rs = sql.executeQuery();
                if (rs.next()) {
                    Timestamp datSaida = rs.getTimestamp("DTSAIDA");
                    int diasFer = rs.getInt("NUMDIASFER");

                    Timestamp fimFerias = TimeUtils.dataAddDay(datSaida, diasFer);
                    result = Boolean.valueOf((TimeUtils.clearTime(dtMov).compareTo(TimeUtils.clearTime(datSaida)) == 0) || dtMov.after(datSaida));

                    result = Boolean.valueOf((result.booleanValue()) && (dtMov.before(fimFerias)));
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (hnd != null) {
                JapeSession.close(hnd);
                hnd = null;
            }
        }
        return result;
    }

    /**
     * Lists TFPFUN rows of the company with DISPENSAPONTO 'N' whose TFPEMP row has ATIVO 'S',
     * joined with union, department and role descriptions; returns null, not an empty array, when
     * no row matches.
     */
    public static JsonArray getFuncsPontoPorEmpresa(BigDecimal codEmp) throws Exception {
        JsonArray result = null;
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rs = null;

        // Inner joins drop employees lacking a TFPSIN, TFPDEP or TFPCAR match.
        String query = "SELECT FUN.CODEMP, FUN.CODFUNC, FUN.CODSIND, SIN.TIPHORANOTURNA, FUN.DTADM, FUN.DTDEM, FUN.NOMEFUNC, FUN.CODDEP, DEP.DESCRDEP, CAR.DESCRCARGO FROM TFPFUN FUN INNER JOIN TFPSIN SIN ON FUN.CODSIND=SIN.CODSIND INNER JOIN TSIEMP EMP ON EMP.CODEMP=FUN.CODEMP INNER JOIN TFPDEP DEP ON DEP.CODDEP=FUN.CODDEP INNER JOIN TFPCAR CAR ON CAR.CODCARGO=FUN.CODCARGO INNER JOIN TFPEMP E ON E.CODEMP=FUN.CODEMP WHERE FUN.DISPENSAPONTO='N' AND E.ATIVO='S' AND FUN.CODEMP=:CODEMP";
        try {
            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODEMP", codEmp);

            rs = sql.executeQuery();
            while (rs.next()) {
                JsonObject obj = JsonUtils.buildJsonObjectFromResultSet(rs);
                // The array is created lazily on the first row, which is why an empty result stays
                // null.
                if (result == null) {
                    result = new JsonArray();
                }
                result.add(obj);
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
            // Session and JapeSession are closed only when a JdbcWrapper was obtained.
            if (jdbc != null) {
                JdbcWrapper.closeSession(jdbc);
                JapeSession.close(hnd);
            }
        }
        return result;
    }

    /**
     * Returns employee fields plus union and calculation-rule fields as a JsonObject built from
     * the row, or null when the employee does not exist.
     */
    public static JsonObject getDadosFunc(BigDecimal CODEMP, BigDecimal CODFUNC) throws Exception {
        JsonObject result = null;
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT FUN.CODSIND");
            sql.appendSql(", FUN.DTADM");
            sql.appendSql(", FUN.DTDEM");
            sql.appendSql(", SIN.TIPHORANOTURNA");
            sql.appendSql(", FUN.NOMEFUNC");
            sql.appendSql(", FUN.SALBASE");
            sql.appendSql(", FUN.TIPSAL");
            sql.appendSql(", FUN.CODCIDTRAB");
            sql.appendSql(", FUN.MATRICULA");
            sql.appendSql(", FUN.HORASSEM");
            sql.appendSql(", FUN.CODCATEGESOCIAL");
            sql.appendSql(", FUN.DISPENSAPONTO");
            sql.appendSql(", FUN.SITUACAO");
            sql.appendSql(", FUN.DIASFERIAS");
            sql.appendSql(", FUN.VINCULO");
            sql.appendSql(", FUN.PROVISAOFERIAS");
            sql.appendSql(", FUN.PROVISAO13");
            sql.appendSql(", PRE.ATUMOVMEN");
            sql.appendSql(", PRE.MINDIASFER");
            sql.appendSql(", PRE.QUITAFERMENORQ10");
            sql.appendSql(", PRE.MANTEMPERAQUIS ");
            sql.appendSql("FROM TFPFUN FUN ");
            // Left joins keep the employee row when union or calculation rule is missing; those
            // columns then come back null.
            sql.appendSql("LEFT JOIN TFPSIN SIN ON FUN.CODSIND=SIN.CODSIND ");
            sql.appendSql("LEFT JOIN TFPREGCALC PRE ON SIN.CODPREF = PRE.CODREGCALC ");
            sql.appendSql("WHERE FUN.CODEMP=:CODEMP AND FUN.CODFUNC=:CODFUNC ");
            sql.setNamedParameter("CODEMP", CODEMP);
            sql.setNamedParameter("CODFUNC", CODFUNC);

            rs = sql.executeQuery();
            if (rs.next()) {
                result = JsonUtils.buildJsonObjectFromResultSet(rs);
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
            if (jdbc != null) {
                JdbcWrapper.closeSession(jdbc);
                JapeSession.close(hnd);
            }
        }

        return result;
    }

    /**
     * Builds the attendance period for a reference month as a map with DATINI and DATFIM, using
     * the company's cut-off day; the month/year strings from FolhaDateUtils must parse under
     * dd/MM/yyyy once a day is prefixed.
     */
    public static Map<String, Timestamp> getPeriodoApuraPonto(BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, Boolean ateHoje)
            throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        Map<String, Timestamp> result = new HashMap();

        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(referencia);

        // Calendar months start at 0, so one is added to get the month number used in the date
        // strings.
        String mes = String.valueOf(cal.get(Calendar.MONTH) + 1);
        String ano = String.valueOf(cal.get(Calendar.YEAR));

        String referenciaSeguinte = FolhaDateUtils.getMesSeguinte(FolhaDateUtils.getMesStringAbrev(Integer.valueOf(mes)), ano);

        int mesAux = Integer.valueOf(mes).intValue();

        // Cut-off day comes from the cached company data and is never below 1.
        int diaApuraPonto = getDiaApuraPonto(codEmp, codFunc);

        String dtInicio;
        String dtFim;
        // With cut-off day 1 and a reference on the 15th of month 3, the start is parsed from
        // "1/3/" plus the year, and the end is day 1 prefixed to the string from
        // FolhaDateUtils.getMesSeguinte.
        if (diaApuraPonto == 1) {
            dtInicio = diaApuraPonto + "/" + mesAux + "/" + ano;
            dtFim = diaApuraPonto + "/" + referenciaSeguinte;
        } else {
            String mesAnterior = FolhaDateUtils.getMesAnterior(FolhaDateUtils.getMesStringAbrev(Integer.valueOf(mes)), ano);
            dtInicio = diaApuraPonto + "/" + mesAnterior;
            dtFim = diaApuraPonto + "/" + mesAux + "/" + ano;
        }
        Timestamp datIni = new Timestamp(sdf.parse(dtInicio).getTime());
        Timestamp datFim = new Timestamp(sdf.parse(dtFim).getTime());
        result.put("DATINI", datIni);
        result.put("DATFIM", datFim);

        // When ateHoje is set and the end lies after now, DATFIM is moved to today's date without
        // time; ateHoje must not be null because it is unboxed.
        if ((ateHoje.booleanValue()) && (datFim.compareTo(TimeUtils.getNow()) > 0)) {
            result.put("DATFIM", new Timestamp(sdf.parse(TimeUtils.formataDDMMYYYY(TimeUtils.getNow())).getTime()));
        }
        return result;
    }

    /**
     * Period as formatted strings without limiting the end to today.
     */
    public static JsonObject getPeriodoApuraPontoJson(BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia) throws Exception {
        return getPeriodoApuraPontoJson(codEmp, codFunc, referencia, Boolean.valueOf(false));
    }

    /**
     * Same period as getPeriodoApuraPonto with both dates formatted as dd/MM/yyyy strings.
     */
    public static JsonObject getPeriodoApuraPontoJson(BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, Boolean ateHoje) throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        JsonObject result = null;
        Map<String, Timestamp> periodo = getPeriodoApuraPonto(codEmp, codFunc, referencia, ateHoje);
        if (periodo.size() > 0) {
            result = new JsonObject();
            result.addProperty("DATINI", sdf.format(periodo.get("DATINI")));
            result.addProperty("DATFIM", sdf.format(periodo.get("DATFIM")));
        }
        return result;
    }

    /**
     * Returns the company's DIAAPURAPONTO from the cached EmpresaCalculo, defaulting to 1 when the
     * company or the value is missing.
     */
    public static int getDiaApuraPonto(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        int diaApuraPonto = 1;
        EmpresaCalculo emp = getEmpresa(codEmp);
        if ((emp != null) && (emp.getDiaApuraPonto() != null)) {
            diaApuraPonto = emp.getDiaApuraPonto().intValue();
        }
        // A stored zero is treated as day 1, so callers never build a date with day 0.
        diaApuraPonto = diaApuraPonto == 0 ? 1 : diaApuraPonto;
        return diaApuraPonto;
    }

    /**
     * Reads the FPPONTOAUTOM logical parameter directly from TSIPAR; false when the key is
     * missing.
     */
    public static boolean ehPontoAuto() throws Exception {
        String query = "SELECT LOGICO FROM TSIPAR WHERE CHAVE = 'FPPONTOAUTOM'";

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rs = null;

        String logico = "N";
        try {
            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            sql = new NativeSql(jdbc);
            sql.appendSql(query);

            rs = sql.executeQuery();
            if (rs.next()) {
                logico = rs.getString("LOGICO");
                // Only the exact text "S" yields true; null, empty, "N" and any other letter yield
                // false.
                return (logico == null) || ("".equals(logico)) || ("N".equals(logico)) ? false : !"S".equals(logico) ? false : true;
            }
            return false;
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
            if (jdbc != null) {
                JdbcWrapper.closeSession(jdbc);
                JapeSession.close(hnd);
            }
        }
    }

    /**
     * Returns LIMMINTOLATR, LIMMINHEXTRA and HREXTRAATE of the calculation rule linked to the
     * employee's union, or null when the chain finds no rule.
     */
    public static JsonObject getRegrasPonto(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        JsonObject result = null;
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT LIMMINTOLATR, LIMMINHEXTRA, HREXTRAATE");
            sql.appendSql("  FROM TFPREGCALC");
            // Nested subqueries go employee to CODSIND, union to CODPREF, then CODPREF to
            // CODREGCALC; if several rules match, only the first row is used.
            sql.appendSql(" WHERE CODREGCALC IN (SELECT CODPREF");
            sql.appendSql("                        FROM TFPSIN");
            sql.appendSql("                       WHERE CODSIND IN (");
            sql.appendSql("                                        SELECT CODSIND");
            sql.appendSql("                                          FROM TFPFUN");
            sql.appendSql("                                         WHERE CODEMP = :CODEMP");
            sql.appendSql("                                          AND CODFUNC = :CODFUNC))");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            rs = sql.executeQuery();

            if (rs.next()) {
                result = JsonUtils.buildJsonObjectFromResultSet(rs);
            }

            return result;
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                    rs = null;
                } catch (Exception e) {
                    rs = null;
                }
            }
            NativeSql.releaseResources(sql);
            sql = null;
        }
    }

    /**
     * Names the TSIPAR column that getParameterSpecificFieldByKey reads, independent of the row's
     * stored TIPO.
     */
    public static enum ParameterField {
        LOGICO, INTEIRO, NUMDEC, DATA, TEXTO;
    }

    /**
     * Reads one TSIPAR row by key and returns the column chosen by field, converted to String,
     * Integer, Double, Timestamp or Boolean.
     */
    public static Object getParameterSpecificFieldByKey(String key, ParameterField field) throws IllegalStateException, Exception {
        if ((key == null) || (key.isEmpty())) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01521",
                    new IllegalArgumentException(
                            "Chave fornecida para recupera\u00e7\u00e3o de par\u00e2metro \u00e9 inv\u00e1lida(nula ou vazia)"));
        }

        String sql = "SELECT TIPO, TEXTO, LOGICO, INTEIRO, NUMDEC, DATA FROM TSIPAR WHERE CHAVE = :KEY";
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql nSql = null;
        ResultSet rs = null;
        Object retorno = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            nSql = new NativeSql(jdbc);
            nSql.appendSql(sql);
            nSql.setNamedParameter("KEY", key);
            rs = nSql.executeQuery();
            if (rs.next()) {
                // The TIPO column is selected but not consulted; the caller's field choice alone
                // decides the conversion.
                if (field == ParameterField.TEXTO) {
                    return rs.getString("TEXTO");
                }
                if (field == ParameterField.INTEIRO) {
                    // A NULL INTEIRO comes back as 0 and a NULL NUMDEC as 0.0, as JDBC getInt and
                    // getDouble do.
                    return Integer.valueOf(rs.getInt("INTEIRO"));
                }
                if (field == ParameterField.NUMDEC) {
                    return Double.valueOf(rs.getDouble("NUMDEC"));
                }
                if (field == ParameterField.DATA) {
                    return rs.getTimestamp("DATA");
                }
                if (field == ParameterField.LOGICO) {
                    // A NULL LOGICO raises NullPointerException, which surfaces as the registered
                    // IllegalStateException below.
                    return Boolean.valueOf(rs.getString("LOGICO").equals("S"));
                }
            }

            // Null when no row matches or field is null.
            return retorno;
        } catch (Exception e) {
            // Any failure, including conversion errors, is reported as IllegalStateException with
            // the original message text.
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E01522",
                    new IllegalStateException("Falha ao recuperar par\u00e2metro: " + e.getMessage()));
        } finally {
            if (nSql != null) {
                NativeSql.releaseResources(nSql);
                nSql = null;
            }
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (hnd != null) {
                JapeSession.close(hnd);
                hnd = null;
            }
        }
    }

    /**
     * Looks up the company's CODCID in TSIEMP and asks FeriadoUtilFolha whether the date is a
     * holiday there; a company not found yields false.
     */
    public static boolean isFeriado(BigDecimal codEmp, Timestamp data) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        boolean ehFeriado = false;

        String query = "SELECT CODCID FROM TSIEMP WHERE CODEMP=:CODEMP";
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODEMP", codEmp);
            rs = sql.executeQuery();
            if (rs.next()) {
                BigDecimal codCid = rs.getBigDecimal("CODCID");
                ehFeriado = FeriadoUtilFolha.isFeriado(data, codCid);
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
            if (hnd != null) {
                JapeSession.close(hnd);
                hnd = null;
            }
        }
        return ehFeriado;
    }

    /**
     * Replaces null with BigDecimal.ZERO; other values are returned as the same instance.
     */
    public static BigDecimal getBigDecimalOrZero(BigDecimal val) {
        if (val == null) {
            return BigDecimal.ZERO;
        }
        return val;
    }

    /**
     * Returns true when the table has at least one row matching the optional conditions, whose
     * named parameters are taken from the keys of conditionValues.
     */
    public static boolean checkExistence(JdbcWrapper jdbc, String conditions, JsonObject conditionValues, String table) throws Exception {
        StringBuilder query = new StringBuilder();
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            // The table name and conditions are inserted as raw SQL text.
            query.append("SELECT 1 FROM " + table);

            sql = new NativeSql(jdbc);
            // The WHERE clause is added only when the condition text is non-empty and the values
            // object is non-null; otherwise every row of the table counts.
            if ((conditions != null) && (!"".equals(conditions)) && (conditionValues != null)) {
                query.append(" WHERE " + conditions);
                Map<String, Object> params = JsonUtils.convertJsonObjectToMap(conditionValues);
                if ((params != null) && (params.size() > 0)) {
                    for (String param : params.keySet()) {
                        sql.setNamedParameter(param, params.get(param));
                    }
                }
            }

            sql.appendSql(query.toString());

            rs = sql.executeQuery();
            // SELECT 1 always yields a non-null first column, so any returned row means true.
            if ((rs.next()) && (rs.getObject(1) != null)) {
                return true;
            }
            return false;
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                    rs = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (sql != null) {
                    NativeSql.releaseResources(sql);
                    sql = null;
                }
                query = null;
            }
        }
    }

    /**
     * Fetches and tokenises the stored variables with a statement created for this call.
     */
    public static StringTokenizer getCalculusVariables(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef, String tipFol)
            throws Exception {
        return getCalculusVariables(jdbc, codEmp, codFunc, datRef, tipFol, null);
    }

    /**
     * Reads the VARIAVEIS text of TFPVCA for the company, employee, reference and sheet type and
     * returns it as a StringTokenizer over its lines, or null when absent or empty.
     */
    public static StringTokenizer getCalculusVariables(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef, String tipFol,
            NativeSql nativeSql) throws Exception {
        StringTokenizer result = null;
        ResultSet rs = null;
        boolean closeNativeSql = false;
        try {
            // A caller may pass a prepared NativeSql to reuse across many employees; it must
            // already contain a query using CODEMP, CODFUNC, REFERENCIA and TIPFOL.
            if (nativeSql == null) {
                nativeSql = new NativeSql(jdbc);
                nativeSql.appendSql(
                        "SELECT VARIAVEIS FROM TFPVCA WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA AND TIPFOLHA=:TIPFOL");
                closeNativeSql = true;
            }
            // Parameters are cleared first so values from a previous reuse never leak into this
            // execution.
            nativeSql.cleanParameters();
            nativeSql.setNamedParameter("CODEMP", codEmp);
            nativeSql.setNamedParameter("CODFUNC", codFunc);
            nativeSql.setNamedParameter("REFERENCIA", datRef);
            nativeSql.setNamedParameter("TIPFOL", tipFol);

            rs = nativeSql.executeQuery();
            if (rs.next()) {
                String vars = rs.getString("VARIAVEIS");
                if ((vars != null) && (!"".equals(vars))) {
                    // Both carriage return and line feed are delimiters, so CRLF and LF line
                    // endings give the same tokens and no empty ones.
                    result = new StringTokenizer(vars, "\n\r");
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            DBUtils.closeConnections(rs);
            // A statement passed in by the caller is left open for further reuse; only one created
            // here is released.
            if (closeNativeSql) {
                DBUtils.closeConnections(nativeSql);
            }
        }
        return result;
    }

    /**
     * Scans the tokenizer for a line "name=value" and returns the value, or null when the name is
     * not found or vars is null.
     */
    public static String getCalculusVariable(StringTokenizer vars, String name) throws Exception {
        String result = null;
        if (vars != null) {
            // The tokenizer is consumed as it is scanned, so a second lookup on the same instance
            // only sees lines after the previous match.
            while (vars.hasMoreElements()) {
                // Splitting on "=" keeps only the text up to a second "=", and a matching line
                // with nothing after "=" raises ArrayIndexOutOfBoundsException on item[1].
                String[] item = vars.nextToken().split("=");
                if (name.equals(item[0])) {
                    result = item[1];
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Truncates toward zero at the given number of decimals, throwing a registered
     * IllegalArgumentException for null.
     */
    public static BigDecimal trunc2(BigDecimal valor, int casas) {
        if (valor == null) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01523",
                    new IllegalArgumentException("Valor n\u00e3o pode ser nulo."));
        }
        // Positive values use floor and zero or negative ones use ceiling, so 2.789 and -2.789
        // with two decimals give 2.78 and -2.78.
        if (valor.compareTo(BigDecimal.ZERO) > 0) {
            return new BigDecimal(String.valueOf(valor)).setScale(casas, BigDecimal.ROUND_FLOOR);
        }
        return new BigDecimal(String.valueOf(valor)).setScale(casas, BigDecimal.ROUND_CEILING);
    }

    /**
     * Truncates toward zero to a whole number, so 9.99 gives 9 and -9.99 gives -9.
     */
    public static BigDecimal truncInt(BigDecimal valor) throws Exception {
        return trunc2(valor, 0);
    }

    /**
     * Same truncation to the given number of decimals.
     */
    public static BigDecimal truncInt(BigDecimal valor, int precisao) throws Exception {
        return trunc2(valor, precisao);
    }

    /**
     * Reads fiscal-register data straight from the database without the shared cache.
     */
    public static JsonObject getDadosRegistroFiscal(BigDecimal codRegFis, Timestamp referencia) throws Exception {
        return getDadosRegistroFiscal(codRegFis, referencia, false);
    }

    /**
     * Returns rates and flags of the fiscal register for a reference, combining TFPFIS with the
     * TFPHFI history row of that reference, or null when the register is not found.
     */
    public static JsonObject getDadosRegistroFiscal(BigDecimal codRegFis, Timestamp referencia, boolean useCache) throws Exception {
        JsonObject result = null;
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();

            // The cache flag changes the query: cached mode selects every register for the
            // reference, direct mode filters by CODREGFIS in SQL.
            String query = getQueryRegistoFiscal(useCache, jdbc);

            // In cached mode all registers for the reference are loaded once and filtered in
            // memory, which helps when many employees share the same reference.
            if (useCache) {
                rs = getRegistroFiscalInMemory(jdbc, query, codRegFis, referencia);
            } else {
                sql = new NativeSql(jdbc);
                sql.appendSql(query.toString());

                sql.setNamedParameter("REFERENCIA", referencia);
                sql.setNamedParameter("CODREGFIS", codRegFis);

                rs = sql.executeQuery();
            }

            // Only the first matching row is turned into JSON.
            if (rs.next()) {
                result = JsonUtils.buildJsonObjectFromResultSet(rs);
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
            if (jdbc != null) {
                JdbcWrapper.closeSession(jdbc);
                JapeSession.close(hnd);
            }
        }
        return result;
    }

    /**
     * Returns the fiscal-register rows for the reference from a shared InMemoryDataSet, filtered
     * in memory to the requested CODREGFIS.
     */
    private static ResultSet getRegistroFiscalInMemory(final JdbcWrapper jdbc, final String query, final BigDecimal codRegFis,
            final Timestamp dtRerencia) throws Exception {
        // The reference's toString is part of the key, so two timestamps on the same day but with
        // different times get separate datasets.
        String cacheKey = CACHE_KEY_DADOS_REGISTRO_FISCAL + dtRerencia;

        InMemoryDataSet memoryDataSet = InMemoryDataSet.getDataSet(cacheKey, jdbc, new InMemoryDataSet.DatasetPreparer() {
            public void prepare(NativeSql nativeSql, InMemoryDataSet ds) throws Exception {
                // Datasets prepared here expire after 600000 ms, so register changes appear in
                // cached reads after at most ten minutes from the load.
                ds.setLifeSpan(600000L);
                nativeSql.appendSql(query);
                nativeSql.setNamedParameter("REFERENCIA", dtRerencia);
            }
        });
        // compareTo ignores scale, so register 1 matches stored values 1 and 1.00 alike.
        ResultSet rs = memoryDataSet.query().filter(new InMemoryDataSet.Filter() {
            public boolean aceptRow(InMemoryDataSet.Filter.Row r) {
                return r.asBigDecimal("CODREGFIS").compareTo(codRegFis) == 0;
            }
        }).exec();

        return rs;
    }

    /**
     * Builds the fiscal-register SELECT; each rate takes the history value for the reference
     * through nullvalue, with the TFPFIS value as second argument.
     */
    private static String getQueryRegistoFiscal(boolean useCache, JdbcWrapper jdbc) throws Exception {
        StringBuffer query = new StringBuffer();
        query.append(" SELECT ");
        query.append("  nullvalue(HFI.PERPAGTOFGTS, FIS.PERPAGTOFGTS) AS PERPAGTOFGTS ");
        query.append(" ,nullvalue(HFI.PERFGTSMENOR, FIS.PERFGTSMENOR) AS PERFGTSMENOR ");
        query.append(" ,nullvalue(HFI.PERCINSS, FIS.PERCINSS) AS PERCINSS ");
        query.append(" ,nullvalue(HFI.TAXASEG, FIS.TAXASEG) AS TAXASEG ");
        query.append(" ,nullvalue(HFI.TAXAGRPS, FIS.TAXAGRPS) AS TAXAGRPS ");
        query.append(" ,nullvalue(HFI.FATORFAP, FIS.FATORFAP) AS FATORFAP ");
        query.append(" ,nullvalue(HFI.VLRINSSRECBRUTA, FIS.VLRINSSRECBRUTA) AS VLRINSSRECBRUTA ");
        query.append(" ,nullvalue(HFI.PERCINSSPATRONAL, FIS.PERCINSSPATRONAL) AS PERCINSSPATRONAL ");
        query.append(" ,nullvalue(HFI.VLRINSSRECBRUTA13, FIS.VLRINSSRECBRUTA13) AS VLRINSSRECBRUTA13 ");
        // Columns from here on come only from TFPFIS, with no history override.
        query.append(" ,FIS.DTENQUADRAMENTO ");
        query.append(" ,FIS.PERCRECBRUTAINSS13 ");
        query.append(" ,FIS.CALCINSSEMPFUNC ");
        query.append(" ,FIS.CALCINSSEMPINDIV ");
        query.append(" ,FIS.PERFGTSCVA ");
        query.append(" ,FIS.CODREGFIS ");
        query.append(" FROM ");
        query.append(" TFPFIS FIS LEFT JOIN TFPHFI HFI ON HFI.CODREGFIS=FIS.CODREGFIS ");

        // The reference condition sits in the join, so a register without history for that month
        // still returns its TFPFIS values.
        query.append("                                AND HFI.REFERENCIA = :REFERENCIA ");

        // Only the direct query filters by register; cached mode leaves all registers in the
        // result for in-memory filtering.
        if (!useCache) {
            query.append(" WHERE FIS.CODREGFIS = :CODREGFIS ");
        }
        return query.toString();
    }

    /**
     * Loads a SQL file from the classpath next to BibliotecaFolha; the resource name is sqlBase +
     * file + ".sql".
     */
    public static NativeSql getNativeSql(JdbcWrapper jdbc, String sqlBase, String file) throws Exception {
        return new NativeSql(jdbc, BibliotecaFolha.class, sqlBase + file + ".sql");
    }

    /**
     * An employee counts as active only when the row exists and DTDEM is NULL; a missing employee
     * is reported inactive.
     */
    public static boolean isFuncionarioAtivo(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        boolean result = false;
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT DTDEM FROM TFPFUN WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            rs = sql.executeQuery();
            if (rs.next()) {
                result = rs.getTimestamp("DTDEM") == null;
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (jdbc != null) {
                JdbcWrapper.closeSession(jdbc);
            }
            if (hnd != null) {
                JapeSession.close(hnd);
            }
        }
        return result;
    }

    /**
     * Returns true when a TFPMOV row exists for the full key of company, employee, reference,
     * movement type, event and sequence.
     */
    public static boolean existeMovimento(BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, String tipMov, BigDecimal codEvento, int sequencia)
            throws Exception {
        boolean result = false;
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            sql = new NativeSql(jdbc);
            sql.appendSql(
                    "SELECT CODEMP FROM TFPMOV\r\nWHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA AND TIPMOV=:TIPMOV AND CODEVENTO=:CODEVENTO AND SEQUENCIA=:SEQUENCIA");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", referencia);
            sql.setNamedParameter("TIPMOV", tipMov);
            sql.setNamedParameter("CODEVENTO", codEvento);
            sql.setNamedParameter("SEQUENCIA", Integer.valueOf(sequencia));
            rs = sql.executeQuery();
            if (rs.next()) {
                result = rs.getBigDecimal("CODEMP") != null;
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (jdbc != null) {
                JdbcWrapper.closeSession(jdbc);
            }
            if (hnd != null) {
                JapeSession.close(hnd);
            }
        }
        return result;
    }

    /**
     * Returns whether every TFPFCTI record overlapping the reference month has TFPBSU rows of
     * sheet type 'N' at the month start.
     */
    public static boolean isAllConvocacoesCalculadas(BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia) throws Exception {
        boolean result = true;
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT\n");
            sql.appendSql("  SUM(BSU.QTDBSU) AS CALCULADA\n");
            sql.appendSql(" ,COUNT(*) AS QTDCONVOCACAO\n");
            // The subquery counts TFPBSU rows per convocation so the outer SUM can compare
            // calculated rows with convocation records.
            sql.appendSql("FROM TFPFCTI CTI LEFT JOIN (SELECT CODEMP, CODFUNC, CODCONV, REFERENCIA, COUNT(*) AS QTDBSU\n");
            sql.appendSql("  FROM TFPBSU\n");
            sql.appendSql("  WHERE TIPFOLHA = 'N' GROUP BY CODEMP, CODFUNC, CODCONV, REFERENCIA) BSU\n");
            // The join pins BSU.REFERENCIA to the first day of the month through DATINI.
            sql.appendSql("         ON BSU.CODEMP = CTI.CODEMP AND BSU.CODFUNC = CTI.CODFUNC AND BSU.CODCONV = CTI.CODCONV AND BSU.REFERENCIA = :DATINI\n");
            sql.appendSql("WHERE CTI.CODEMP = :CODEMP\n");
            sql.appendSql("  AND CTI.CODFUNC = :CODFUNC\n");
            // A record overlaps the month when it starts by the month end and ends on or after the
            // month start.
            sql.appendSql("  AND CTI.DTINICIO <= :DATFIM\n");
            sql.appendSql("  AND CTI.DTFIM >= :DATINI");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("DATINI", TimeUtils.getMonthStart(referencia));
            sql.setNamedParameter("DATFIM", TimeUtils.getMonthEnd(referencia));

            rs = sql.executeQuery();
            if (rs.next()) {
                // With three overlapping records and calculated rows for two of them, SUM is 2 and
                // COUNT 3, so the result is false; with no records both are 0 and the result is
                // true.
                result = rs.getInt("CALCULADA") >= rs.getInt("QTDCONVOCACAO");
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (jdbc != null) {
                JdbcWrapper.closeSession(jdbc);
            }
            if (hnd != null) {
                JapeSession.close(hnd);
            }
        }
        return result;
    }

    /**
     * Lists TFPFCTI records of the employee, with name, admission date and description, that
     * overlap the month of datRef or whose expected payment date falls inside it.
     */
    public static JsonArray getConvocacoes(BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef) throws Exception {
        JsonArray result = new JsonArray();
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            // Only the upper bound is moved to month end; datRef itself is the lower bound, as
            // given.
            Timestamp fimRef = TimeUtils.getMonthEnd(datRef);
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            sql = new NativeSql(jdbc);
            sql.appendSql(" SELECT FCTI.CODCONV, FCTI.CODFUNC ,FUN.NOMEFUNC, FUN.DTADM, ");
            sql.appendSql(" \t(SELECT DESCRCONV FROM TFPCTI WHERE CODCONV = FCTI.CODCONV) AS DESCRCONV, ");
            sql.appendSql(" \tFCTI.DTINICIO, FCTI.DTFIM, FCTI.COMPARECEU, FCTI.TIPLOCALTRAB, ");
            sql.appendSql(" \tFCTI.DTPREVPGTO, FCTI.CALCULADO, FCTI.SEQFOLHA ");
            sql.appendSql(" FROM TFPFCTI FCTI, TFPFUN FUN ");
            sql.appendSql(" \tWHERE FCTI.CODEMP = :CODEMP ");
            sql.appendSql(" \tAND FCTI.CODFUNC = :CODFUNC ");
            sql.appendSql(" \tAND ((FCTI.DTINICIO <= :DATFIMMES AND FCTI.DTFIM >= :DATINIMES) ");
            sql.appendSql("     \tOR(FCTI.DTPREVPGTO BETWEEN :DATINIMES AND :DATFIMMES)) ");
            sql.appendSql("  \tAND FUN.CODEMP = FCTI.CODEMP ");
            sql.appendSql("\t\tAND FUN.CODFUNC = FCTI.CODFUNC ");
            // Ordered by start date, then code, so callers can process records chronologically.
            sql.appendSql(" ORDER BY FCTI.DTINICIO, FCTI.CODCONV ASC ");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("DATINIMES", datRef);
            sql.setNamedParameter("DATFIMMES", fimRef);

            rs = sql.executeQuery();
            while (rs.next()) {
                result.add(JsonUtils.buildJsonObjectFromResultSet(rs));
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (jdbc != null) {
                JdbcWrapper.closeSession(jdbc);
            }
            if (hnd != null) {
                JapeSession.close(hnd);
            }
        }
        return result;
    }

    /**
     * Formats a 12-character CEI string with its mask; other lengths throw registered
     * IllegalArgumentExceptions and null raises NullPointerException.
     */
    public static String toCEI(String ceiDigits) throws IllegalArgumentException {
        if (ceiDigits.length() < 12) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01525", new IllegalArgumentException(
                    "N\u00famero de CEI inv\u00e1lido: n\u00famero de d\u00edgitos menor que 12"));
        }
        if (ceiDigits.length() > 12) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01524",
                    new IllegalArgumentException("N\u00famero de CEI inv\u00e1lido: n\u00famero de d\u00edgitos maior que 12"));
        }
        StringFormat ceiFormat = new StringFormat();
        // Each "#" takes one character, so twelve characters fill the mask, and "123456789012"
        // becomes "12.345.67890/12".
        ceiFormat.setPattern("##.###.#####/##");
        return ceiFormat.format(ceiDigits);
    }

    /**
     * Reads a classpath resource relative to baseClass into a String; a missing resource throws a
     * registered IllegalArgumentException.
     */
    public static String readStringFromFile(Class baseClass, String file) {
        InputStream inStream = baseClass.getResourceAsStream(file);
        if (inStream == null) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01526", new IllegalArgumentException(
                    "Arquivo de SQL n\u00e3o encontrado: " + baseClass.getName() + " -> " + file));
        }
        StringBuffer sqlBuf = new StringBuffer();
        try {
            byte[] buf = new byte[1024];
            int readen;
            while ((readen = inStream.read(buf)) > 0) {
                // ISO-8859-1 maps each byte to one character, so decoding in 1024-byte chunks
                // never splits a character.
                sqlBuf.append(new String(buf, 0, readen, "ISO-8859-1"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sqlBuf.toString();
    }

    /**
     * Returns the company's highest CODFUNC plus one, or 1 when it has no employees; any failure
     * is reported as a registered IllegalStateException.
     */
    public static BigDecimal generateCodFunc(JdbcWrapper jdbc, BigDecimal CODEMP) throws Exception {
        NativeSql sqlAutoCodFunc = null;
        ResultSet rsAutoCodFunc = null;

        try {
            sqlAutoCodFunc = new NativeSql(jdbc);
            sqlAutoCodFunc.appendSql("SELECT MAX(CODFUNC) FROM TFPFUN WHERE CODEMP = :CODEMP");
            sqlAutoCodFunc.setNamedParameter("CODEMP", CODEMP);
            rsAutoCodFunc = sqlAutoCodFunc.executeQuery();
            if (rsAutoCodFunc.next()) {
                BigDecimal cod = rsAutoCodFunc.getBigDecimal(1);
                // MAX on an empty set is NULL, which maps to 1; a company whose top code is 57
                // yields 58.
                return cod == null ? BigDecimal.ONE : cod.add(BigDecimal.ONE);
            }
            return BigDecimal.ONE;
        } catch (Exception e) {
            e.printStackTrace();
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E01527", new IllegalStateException(
                    "N\u00e3o foi poss\u00edvel gerar c\u00f3digo de usu\u00e1rio automaticamente"));
        } finally {
            if (sqlAutoCodFunc != null) {
                NativeSql.releaseResources(sqlAutoCodFunc);
                sqlAutoCodFunc = null;
            }
            if (rsAutoCodFunc != null) {
                rsAutoCodFunc.close();
                rsAutoCodFunc = null;
            }
        }
    }

    /**
     * Returns the highest MATRICULA over all companies plus one, or 1 when TFPFUN is empty.
     */
    public static BigDecimal generateMatricula(JdbcWrapper jdbc) throws Exception {
        NativeSql sqlAutoMatricula = null;
        ResultSet rsAutoMatricula = null;

        try {
            sqlAutoMatricula = new NativeSql(jdbc);
            sqlAutoMatricula.appendSql("SELECT MAX(MATRICULA) FROM TFPFUN");
            rsAutoMatricula = sqlAutoMatricula.executeQuery();
            if (rsAutoMatricula.next()) {
                BigDecimal cod = rsAutoMatricula.getBigDecimal(1);
                return cod == null ? BigDecimal.ONE : cod.add(BigDecimal.ONE);
            }
            return BigDecimal.ONE;
        } catch (Exception e) {
            e.printStackTrace();
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E01528", new IllegalStateException(
                    "N\u00e3o foi poss\u00edvel gerar c\u00f3digo de matr\u00edcula automaticamente"));
        } finally {
            if (sqlAutoMatricula != null) {
                NativeSql.releaseResources(sqlAutoMatricula);
                sqlAutoMatricula = null;
            }
            if (rsAutoMatricula != null) {
                rsAutoMatricula.close();
                rsAutoMatricula = null;
            }
        }
    }

    /**
     * Splits the list into consecutive copies of at most n elements; n must be positive because it
     * is used as a divisor.
     */
    public static <T> List<T>[] partition(List<T> list, int n) {
        int size = list.size();
        int m = size / n;
        // Rounds the chunk count up: 10 elements with n 4 give 3 chunks, and an empty list gives a
        // zero-length array.
        if (size % n != 0) {
            m++;
        }
        List<T>[] partition = new ArrayList[m];

        for (int i = 0; i < m; i++) {
            int fromIndex = i * n;
            // The last chunk ends at the list size, so for 10 and 4 the chunks are indexes 0-3,
            // 4-7 and 8-9.
            int toIndex = (i * n + n < size ? i * n + n : size);
            partition[i] = new ArrayList(list.subList(fromIndex, toIndex));
        }
        return partition;
    }

    /**
     * Returns the employee's DIASFERIAS from getDadosFunc, or 30 when the employee or the value is
     * missing.
     */
    public static BigDecimal getDiasFerias(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        BigDecimal result = BigDecimal.valueOf(30L);
        JsonObject dadosFunc = getDadosFunc(codEmp, codFunc);
        if (dadosFunc != null) {
            BigDecimal diasFer = JsonUtils.getBigDecimal(dadosFunc, "DIASFERIAS");
            if (diasFer != null) {
                result = diasFer;
            }
        }
        return result;
    }

    /**
     * Returns the REFERENCIA of the company's TFPEMP row, or null when not found.
     */
    public static Timestamp getReferenciaAtualEmpresa(JdbcWrapper jdbc, BigDecimal codEmp) throws Exception {
        Timestamp result = null;
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT REFERENCIA FROM TFPEMP WHERE CODEMP=:CODEMP");
            sql.setNamedParameter("CODEMP", codEmp);
            rs = sql.executeQuery();
            if (rs.next()) {
                result = rs.getTimestamp("REFERENCIA");
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            NativeSql.releaseResources(sql);
        }
        return result;
    }

    /**
     * Extracts a salary from an occurrence description and, when the text has no known marker,
     * falls back to history salaries, then TFPHFU, then salBaseQuery.
     */
    public static BigDecimal processaSalarioRelatorioVerso(String descrOcor, BigDecimal salBaseQuery, BigDecimal codEmp, BigDecimal codFunc) {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rs = null;
        Timestamp data = TimeUtils.getNow();

        // Markers are matched as literal substrings, so the wording must match exactly, including
        // the spelling "Salrio".
        boolean isReajustePadrao = (descrOcor.contains("Reajuste de Salrio de")) || (descrOcor.contains("(Anterior:"));
        boolean isReajusteLancadoUm = descrOcor.contains("SALRIO ANTERIOR");

        BigDecimal result = null;
        String auxString;
        int end;
        if (isReajustePadrao) {
            // Text "... Novo: 1.234,56/x)" keeps what follows "Novo:" minus the last character,
            // cuts at the first "/", removes thousand dots and turns the comma into a point,
            // giving 1234.56.
            int init = descrOcor.indexOf("Novo:") + 5;
            auxString = descrOcor.substring(init, descrOcor.length() - 1);
            end = auxString.indexOf("/");
            auxString = auxString.substring(0, end).replace(".", "").replace(",", ".");
            result = new BigDecimal(auxString.trim());
        } else if (isReajusteLancadoUm) {
            // Text "... ATUAL 1.100,50 - CARGO X." keeps what follows the first "ATUAL" minus the
            // last character, cuts before "- CARGO" and normalises separators, giving 1100.50.
            int init = descrOcor.indexOf("ATUAL") + 5;
            auxString = descrOcor.substring(init, descrOcor.length() - 1);
            end = auxString.indexOf("- CARGO");
            if (end == -1) {
                auxString = auxString.replace(".", "").replace(",", ".");
                result = new BigDecimal(auxString.trim());
            } else {
                auxString = auxString.substring(0, end).replace(".", "").replace(",", ".");
                result = new BigDecimal(auxString.trim());
            }
        } else {
            // History lookup first; the earlier-than-occurrence value wins over the later one.
            BigDecimal salario = getSalarioBaseHistoricoFunc(codEmp, codFunc);
            if (salario != null) {
                result = salario;
            } else {
                try {
                    hnd = JapeSession.open();
                    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                    jdbc = dwfFacade.getJdbcWrapper();
                    JdbcWrapperFolha.openSession(jdbc);

                    sql = new NativeSql(jdbc);
                    sql.appendSql(
                            "SELECT SALBASE FROM TFPHFU WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA");
                    sql.setNamedParameter("CODEMP", codEmp);
                    sql.setNamedParameter("CODFUNC", codFunc);
                    // The TFPHFU reference is the day after the end of the current month.
                    sql.setNamedParameter("REFERENCIA", TimeUtils.dataAddDay(TimeUtils.getMonthEnd(data), 1));

                    rs = sql.executeQuery();

                    if (rs.next()) {
                        result = rs.getBigDecimal(1);
                    } else {
                        // No TFPHFU row for that reference means the salary given by the caller is
                        // used.
                        result = salBaseQuery;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Query failures are printed and also fall back to salBaseQuery, so this
                    // branch never throws.
                    result = salBaseQuery;
                } finally {
                    try {
                        rs.close();
                        rs = null;
                    } catch (Exception e) {
                        rs = null;
                    }

                    NativeSql.releaseResources(sql);
                    sql = null;
                    JdbcWrapper.closeSession(jdbc);
                    JapeSession.close(hnd);
                }
            }
        }

        return result;
    }

    /**
     * Returns SALBASE of the TFPBAS row for the employee, process and SEQUENCIACNV, zero when no
     * row matches and null when the column is NULL.
     */
    public static BigDecimal getSalarioTFPBAS(BigDecimal codEmp, BigDecimal codFunc, String processo, BigDecimal sequencia) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        BigDecimal salBase = BigDecimal.ZERO;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);
            sql.appendSql(
                    "SELECT SALBASE FROM TFPBAS WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND PROCESSO = :PROCESSO AND SEQUENCIACNV = :SEQUENCIA ");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("SEQUENCIA", sequencia);
            sql.setNamedParameter("PROCESSO", processo);
            res = sql.executeQuery();
            if (res.next()) {
                salBase = res.getBigDecimal("SALBASE");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            JapeSession.close(hnd);
            jdbc.closeSession();
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                res.close();
                res = null;
            }
        }
        return salBase;
    }

    /**
     * Returns the TFPHFU salary for the reference when it exists, otherwise TFPFUN.SALBASE through
     * nullvalue; zero when the employee is not found.
     */
    public static BigDecimal getSalarioBaseHistoricoFunc(BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;

        BigDecimal salBase = BigDecimal.ZERO;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            sql = new NativeSql(jdbc);
            sql.appendSql(
                    "SELECT nullvalue(HFU.SALBASE, FUN.SALBASE) AS SALBASE FROM TFPFUN FUN ");
            // The reference condition sits in the left join, so a month without history still
            // returns the employee row.
            sql.appendSql(
                    "LEFT JOIN TFPHFU HFU ON HFU.CODEMP = FUN.CODEMP AND HFU.CODFUNC = FUN.CODFUNC AND HFU.REFERENCIA = :REFERENCIA ");
            sql.appendSql("WHERE FUN.CODEMP = :CODEMP AND FUN.CODFUNC = :CODFUNC");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", referencia);

            res = sql.executeQuery();
            if (res.next()) {
                salBase = res.getBigDecimal("SALBASE");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            JapeSession.close(hnd);
            jdbc.closeSession();
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                res.close();
                res = null;
            }
        }
        return salBase;
    }

    /**
     * Runs both history queries and returns the earlier-than-occurrence salary, or the later one
     * when the first is null.
     */
    private static BigDecimal getSalarioBaseHistoricoFunc(BigDecimal codEmp, BigDecimal codFunc) {
        BigDecimal salarioHistoricoDataAnterior = getSalarioBaseHistoricoFuncAnterior(codEmp, codFunc);
        BigDecimal salarioHistoricoDataPosterior = getSalarioBaseHistoricoFuncPosterior(codEmp, codFunc);
        if (salarioHistoricoDataAnterior != null) {
            return salarioHistoricoDataAnterior;
        }
        return salarioHistoricoDataPosterior;
    }

    /**
     * Returns SALBASE of the earliest TFPHFU row dated before the start of any TFPOCO occurrence
     * of the employee, or null when none or on failure.
     */
    private static BigDecimal getSalarioBaseHistoricoFuncAnterior(BigDecimal codEmp, BigDecimal codFunc) {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rs = null;
        BigDecimal salarioBase = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            sql = new NativeSql(jdbc);
            // Oracle has no TOP, so the ordered query is wrapped and limited with rownum; other
            // databases use TOP 1.
            if (jdbc.isOracle()) {
                sql.appendSql("SELECT * FROM ( SELECT t.SALBASE ");
            } else {
                sql.appendSql("SELECT top 1 t.SALBASE ");
            }
            sql.appendSql("FROM TFPHFU t ");
            sql.appendSql("JOIN TFPOCO o ON o.CODEMP = t.CODEMP AND o.CODFUNC = t.CODFUNC ");
            sql.appendSql("WHERE t.CODEMP = :CODEMP ");
            sql.appendSql("AND t.CODFUNC = :CODFUNC ");
            sql.appendSql("AND t.REFERENCIA < o.DTINICOCOR ");
            // Ascending order means the first row, and so the result, is the earliest qualifying
            // REFERENCIA.
            sql.appendSql("ORDER BY t.REFERENCIA ");

            if (jdbc.isOracle()) {
                sql.appendSql(") WHERE rownum = 1 ");
            }

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            rs = sql.executeQuery();
            if (rs.next()) {
                salarioBase = rs.getBigDecimal(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Errors are printed and yield null, which the caller treats as no history.
            return salarioBase;
        } finally {
            try {
                rs.close();
                rs = null;
            } catch (Exception e) {
                rs = null;
            }

            NativeSql.releaseResources(sql);
            sql = null;
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
        return salarioBase;
    }

    /**
     * Same as the earlier-than lookup but takes the earliest TFPHFU row dated after an occurrence
     * start.
     */
    private static BigDecimal getSalarioBaseHistoricoFuncPosterior(BigDecimal codEmp, BigDecimal codFunc) {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rs = null;
        BigDecimal salarioBase = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            sql = new NativeSql(jdbc);
            if (jdbc.isOracle()) {
                sql.appendSql("SELECT * FROM ( SELECT t.SALBASE ");
            } else {
                sql.appendSql("SELECT top 1 t.SALBASE ");
            }
            sql.appendSql("FROM TFPHFU t ");
            sql.appendSql("JOIN TFPOCO o ON o.CODEMP = t.CODEMP AND o.CODFUNC = t.CODFUNC ");
            sql.appendSql("WHERE t.CODEMP = :CODEMP ");
            sql.appendSql("AND t.CODFUNC = :CODFUNC ");
            sql.appendSql("AND t.REFERENCIA > o.DTINICOCOR ");
            sql.appendSql("ORDER BY t.REFERENCIA ");

            if (jdbc.isOracle()) {
                sql.appendSql(") WHERE rownum = 1 ");
            }

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);

            rs = sql.executeQuery();
            if (rs.next()) {
                salarioBase = rs.getBigDecimal(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return salarioBase;
        } finally {
            try {
                rs.close();
                rs = null;
            } catch (Exception e) {
                rs = null;
            }

            NativeSql.releaseResources(sql);
            sql = null;
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
        return salarioBase;
    }

    /**
     * Runs SELECT * on the table and reports whether the result metadata has the column; the
     * lookup's name matching follows the JDBC driver.
     */
    public static boolean temColuna(String tabela, String coluna) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        boolean temColuna = false;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT * FROM " + tabela);

            res = sql.executeQuery();
            try {
                // findColumn throws when the name is absent; that exception is read as false while
                // other failures propagate.
                res.findColumn(coluna);
                temColuna = true;
            } catch (Exception ex) {
                // coluna inexistente
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            JapeSession.close(hnd);
            jdbc.closeSession();
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                res.close();
                res = null;
            }
        }
        return temColuna;
    }

    /**
     * Sets one TFPFUN column of the employee to value, in its own session; the column name is
     * inserted as SQL text.
     */
    public static void atualizaSingleInfoFunc(BigDecimal codEmp, BigDecimal codFunc, Object value, String column) {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            sql = new NativeSql(jdbc);
            sql.appendSql("UPDATE TFPFUN SET " + column + " = :VALUE WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC ");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("VALUE", value);

            sql.executeUpdate();
        } catch (Exception e) {
            // Failures are only printed, so callers get no signal when the update does not happen.
            e.printStackTrace();
        } finally {
            JapeSession.close(hnd);
            jdbc.closeSession();
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Rebuilds the parameter object of a past calculation from TFPVCA variables, vacation and
     * notice rows; empty JsonObject when TFPVCA has no row.
     */
    public static JsonObject getVariaveisCalculoG(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, String tipoFolha)
            throws Exception {
        JsonObject result = new JsonObject();
        NativeSql sql = null;
        ResultSet rs = null;

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

        // Sheet types "F", "1" and "2" read vacation data; "R" reads notice data instead.
        List<String> ferias = new ArrayList();
        ferias.add("F");
        ferias.add("1");
        ferias.add("2");
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT * FROM TFPVCA WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA AND TIPFOLHA=:TIPFOLHA");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", referencia);
            sql.setNamedParameter("TIPFOLHA", tipoFolha);
            rs = sql.executeQuery();
            if (rs.next()) {
                JsonObject infoFerias = new JsonObject();
                JsonObject avisoPrevio = new JsonObject();
                if (ferias.contains(tipoFolha)) {
                    // "F" maps to vacation sequence 1, "1" to 2 and "2" to 3.
                    infoFerias = getInfoFerias(jdbc, codEmp, codFunc, referencia,
                            "F".equals(tipoFolha) ? 1 : "1".equals(tipoFolha) ? 2 : 3);
                } else if ("R".equals(tipoFolha)) {
                    avisoPrevio = getInfoAvisoPrevio(jdbc, codEmp, codFunc, referencia);
                }

                String value = rs.getString("VARIAVEIS");

                // VARIAVEIS is split on line feeds only, and each line must hold text on both
                // sides of "=", since entry[1] is read unconditionally.
                String[] keyValuePairs = value.split("\n");

                Map<String, String> map = new HashMap();

                for (String pair : keyValuePairs) {
                    String[] entry = pair.split("=");
                    map.put(entry[0].trim(), entry[1].trim());
                }

                result.addProperty("codEmp", codEmp);
                result.addProperty("codFunc", codFunc);
                // Variable names keep their leading "&" exactly as stored; a missing name gives
                // "".
                result.addProperty("diasTrab", getVarFromMap(map, "&DIASTRA"));
                // Fields with no stored counterpart are filled with fixed defaults so the object
                // has the full key set.
                result.addProperty("opcaoCalculoSalario", "0");
                result.addProperty("codUsu", "");
                result.addProperty("injectedSalBas", "");
                result.addProperty("geralog", Boolean.valueOf(false));
                result.addProperty("logCompleto", Boolean.valueOf(false));
                result.addProperty("logIncorpora", Boolean.valueOf(false));
                result.addProperty("recalculo", Boolean.valueOf(false));
                result.addProperty("sobrescreve", Boolean.valueOf(false));
                result.addProperty("ehSugestaoDeCalculo", Boolean.valueOf(false));
                result.addProperty("ehSugestaoDeCalculoAdiantamento", Boolean.valueOf(false));
                result.addProperty("tipoFol", tipoFolha);
                result.addProperty("nomeUsu", "");
                result.addProperty("indaut", "ind");
                result.addProperty("dataPgto", getDateFromMap(map, "&DATAPAGAMENTO"));
                result.addProperty("dataRef", sdf.format(referencia));
                result.addProperty("datRefOrig", getDateFromMap(map, "&REFEREORIGEM"));
                result.addProperty("datIniMov", getDateFromMap(map, "&DATAINIMOV"));
                result.addProperty("datFimMov", getDateFromMap(map, "&DATAFIMMOV"));
                result.addProperty("faltas", getStringFromJson(infoFerias, "FALTPER"));
                result.addProperty("diasAbono", getVarFromMap(map, "&ABONOP"));
                result.addProperty("diasFerias", getVarFromMap(map, "&DIAFER"));
                // Flags become true only when the stored variable is exactly "S".
                result.addProperty("abonoIni", Boolean.valueOf("S".equals(getVarFromMap(map, "&ABONOINI"))));
                result.addProperty("adianta13", Boolean.valueOf("S".equals(getVarFromMap(map, "&AD13FERIAS"))));
                // Collective vacation is true when NUMDIASFERCOL is above zero; without vacation
                // data the helper returns zero, so it is false.
                result.addProperty("feriasCol",
                        Boolean.valueOf(getBigDecimalFromJson(infoFerias, "NUMDIASFERCOL").compareTo(BigDecimal.ZERO) > 0));
                Timestamp iniFerias = getTimestampFromJson(infoFerias, "DTSAIDA");
                // End of vacation is DTSAIDA plus NUMDIASFER days; a start on the 1st with 30 days
                // gives the 31st.
                Timestamp fimFerias = getTimestampFromJson(infoFerias, "DTSAIDA", getBigDecimalFromJson(infoFerias, "NUMDIASFER"));
                result.addProperty("perPrevIni", iniFerias != null ? sdf.format(iniFerias) : "");
                result.addProperty("perPrevFim", fimFerias != null ? sdf.format(fimFerias) : "");
                result.addProperty("iniFerias", iniFerias != null ? sdf.format(iniFerias) : "");
                result.addProperty("mesesTrab", "");
                result.addProperty("parcelas", getVarFromMap(map, "&PAR13S"));
                result.addProperty("demitidos", "");
                // Without a notice row the helper returns zero days and empty strings for the text
                // fields.
                result.addProperty("nDiasAvisoP", getBigDecimalFromJson(avisoPrevio, "DIASAVISO"));
                result.addProperty("diasDescumprimento", getVarFromMap(map, "&DIASDESCUMPREAVISO"));
                result.addProperty("cauafa", getVarFromMap(map, "&CAUAFA"));
                result.addProperty("fgtsMesAnt", getVarFromMap(map, "&FGTSMESANT"));
                result.addProperty("dataDemis", getDateFromMap(map, "&DTDEMISSAO"));
                result.addProperty("tipoResc", getBigDecimalFromJson(avisoPrevio, "CODTPR"));
                result.addProperty("tipoAvisoPrev", getStringFromJson(avisoPrevio, "TIPAVISO"));

                Timestamp dataAviso = getTimestampFromJson(avisoPrevio, "DTAVISO");
                result.addProperty("dataAvisoPrev", dataAviso != null ? sdf.format(dataAviso) : "");

                Timestamp dataRecAviso = getTimestampFromJson(avisoPrevio, "DTNOTIFICACAO");
                result.addProperty("dataRecebimentoAvisoDesligamento", dataRecAviso != null ? sdf.format(dataRecAviso) : "");

                Timestamp dataFimAtividades = getTimestampFromJson(avisoPrevio, "DTFIMAVISO");
                result.addProperty("dataFimAtividades", dataFimAtividades != null ? sdf.format(dataFimAtividades) : "");

                Timestamp dataHomologacao = getTimestampFromJson(avisoPrevio, "DTHOMOLOGA");
                result.addProperty("dataHomologacao", dataHomologacao != null ? sdf.format(dataHomologacao) : "");

                Timestamp dataQuintacaoRescisao = getTimestampFromJson(avisoPrevio, "DTQUITACAO");
                result.addProperty("dataQuintacaoRescisao", dataQuintacaoRescisao != null ? sdf.format(dataQuintacaoRescisao) : "");

                result.addProperty("iniciativa", getStringFromJson(avisoPrevio, "INICIATIVA"));

                // The employer check runs second, so when both flags are "S" the value "EMP"
                // overwrites "E".
                if ("S".equals(getVarFromMap(map, "&DESCUMPAVIEMPREGADO"))) {
                    result.addProperty("descumpAvPrevio", "E");
                }
                if ("S".equals(getVarFromMap(map, "&DESCUMPAVIEMPREGADOR"))) {
                    result.addProperty("descumpAvPrevio", "EMP");
                }
                result.addProperty("codAfastFGTS", "");
                result.addProperty("codAfastRAIS", "");
                result.addProperty("codAfastCAGED", "");
                result.addProperty("codMotDeslEsocial", getVarFromMap(map, "&CODMOTDESLIGESOCIAL"));
                result.addProperty("saldoFgts", getVarFromMap(map, "&FGTSSALDO"));
                result.addProperty("compensaSabado", getVarFromMap(map, "&COMPENSASABADO"));
                result.addProperty("semanaIntResc", getVarFromMap(map, "&SEMANAINTRESC"));
                result.addProperty("sindc", "");
                result.addProperty("dataBase", "");
                result.addProperty("dataAss", "");
                result.addProperty("dataAssina", "");
                result.addProperty("refRescisao", "");
                result.addProperty("opcEsocialRescComp", "");
                result.addProperty("obsRescComp", "");
                result.addProperty("indReajus", "");
                result.addProperty("applyIndProv", "");
                result.addProperty("applyIndDesc", "");
                result.addProperty("calcDissid", "");
                result.addProperty("codConvocacao", "");
                result.addProperty("seqFolha", "");
                result.addProperty("inicioConvocacao", "");
                result.addProperty("fimConvocacao", "");
                result.addProperty("desistenciaConvocacao", "");
                result.addProperty("desistenciaEmpregadoEmpregador", "");
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
        return result;
    }

    /**
     * Returns the string under key, or "" when the object is null, lacks the key or holds null.
     */
    private static String getStringFromJson(JsonObject json, String key) {
        String result = "";
        if ((json != null) && (json.has(key))) {
            String text = JsonUtils.getString(json, key);
            if (text != null) {
                result = text;
            }
        }
        return result;
    }

    /**
     * Returns the BigDecimal under key, or zero when it cannot be found, so later compareTo calls
     * never see null.
     */
    private static BigDecimal getBigDecimalFromJson(JsonObject json, String key) {
        BigDecimal result = BigDecimal.ZERO;
        if ((json != null) && (json.has(key))) {
            BigDecimal text = JsonUtils.getBigDecimal(json, key);
            if (text != null) {
                result = text;
            }
        }
        return result;
    }

    /**
     * Timestamp under key with no days added, or null.
     */
    private static Timestamp getTimestampFromJson(JsonObject json, String key) {
        return getTimestampFromJson(json, key, BigDecimal.ZERO);
    }

    /**
     * Returns the timestamp under key shifted by amount days, or null when absent; amount must be
     * non-null.
     */
    private static Timestamp getTimestampFromJson(JsonObject json, String key, BigDecimal amount) {
        Timestamp result = null;
        if ((json != null) && (json.has(key))) {
            Timestamp text = JsonUtils.getTimestamp(json, key);
            if (text != null) {
                result = TimeUtils.dataAddDay(text, amount.intValue());
            }
        }
        return result;
    }

    /**
     * Returns the non-cancelled TFPAVI row (DTCANCEL NULL) for the reference as JSON, or an empty
     * object.
     */
    private static JsonObject getInfoAvisoPrevio(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia) throws Exception {
        JsonObject result = new JsonObject();
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT * FROM TFPAVI WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA AND DTCANCEL IS NULL");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", referencia);

            rs = sql.executeQuery();
            if (rs.next()) {
                result = JsonUtils.buildJsonObjectFromResultSet(rs);
            }
            return result;
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Returns absence, bonus, day count, start and collective days of the TFPFER row for reference
     * and sequence, or an empty object.
     */
    private static JsonObject getInfoFerias(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, int sequencia) throws Exception {
        JsonObject result = new JsonObject();
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT\n");
            sql.appendSql("\tFALTPER, ABONOPEC, NUMDIASFER, DTSAIDA, NUMDIASFERCOL\n");
            sql.appendSql("FROM TFPFER\n");
            sql.appendSql("WHERE CODEMP=:CODEMP\n");
            sql.appendSql("AND CODFUNC=:CODFUNC\n");
            sql.appendSql("AND REFERENCIA=:REFERENCIA\n");
            sql.appendSql("AND SEQUENCIA=:SEQUENCIA");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", referencia);
            sql.setNamedParameter("SEQUENCIA", Integer.valueOf(sequencia));

            rs = sql.executeQuery();
            if (rs.next()) {
                result = JsonUtils.buildJsonObjectFromResultSet(rs);
            }
            return result;
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Map lookup that returns "" instead of null for absent keys.
     */
    private static String getVarFromMap(Map<String, String> map, String key) throws Exception {
        String result = "";
        if (map.containsKey(key)) {
            result = map.get(key);
        }
        return result;
    }

    /**
     * Reparses a stored date with TimeUtils.buildTimestamp and reformats it as dd/MM/yyyy; a
     * missing key or unparseable text yields "".
     */
    private static String getDateFromMap(Map<String, String> map, String key) throws Exception {
        String result = "";
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        if (map.containsKey(key)) {
            result = map.get(key);
        }
        try {
            result = sdf.format(TimeUtils.buildTimestamp(result));
        } catch (Exception e) {
            result = "";
        }
        return result;
    }

    /**
     * Replaces null with "".
     */
    public static String getStringOrEmpty(String str) throws Exception {
        String result = "";
        if (str != null) {
            result = str;
        }
        return result;
    }

    /**
     * Returns TFPHFU.SALBASE for the reference on the caller's connection, or null when not found.
     */
    public static BigDecimal getSalarioHFU(JdbcWrapper jdbc, Timestamp referencia, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        BigDecimal salario = null;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        NativeSql sql = null;
        ResultSet res = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT SALBASE FROM TFPHFU ");
            sql.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            // The reference is bound as dd/MM/yyyy text, so the match depends on the database
            // converting that text to its date column.
            sql.setNamedParameter("REFERENCIA", sdf.format(referencia));

            res = sql.executeQuery();
            if (res.next()) {
                salario = res.getBigDecimal("SALBASE");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                res.close();
                res = null;
            }
        }
        return salario;
    }

    /**
     * Anticipation lookup without the promotion rules.
     */
    public static Timestamp getDataAntecipacao(JdbcWrapper jdbc, Timestamp dataBase, Timestamp dtReajuste, BigDecimal codEmp, BigDecimal codFunc)
            throws Exception {
        return getDataAntecipacao(jdbc, dataBase, dtReajuste, codEmp, codFunc, false);
    }

    /**
     * Returns the start date of a TFPOCO occurrence in [dataBase, dtReajuste), either with the
     * anticipation code or, in promotion mode, with any other adjustment code.
     */
    public static Timestamp getDataAntecipacao(JdbcWrapper jdbc, Timestamp dataBase, Timestamp dtReajuste, BigDecimal codEmp, BigDecimal codFunc,
            boolean promocao) throws Exception {
        Timestamp data = null;
        NativeSql sql = null;
        ResultSet res = null;
        try {
            // FPREAJANTECIPA must be stored as an integer type and FPCODHISREA as text, since both
            // results are cast directly.
            Integer codOcoAdiantamento = (Integer) getParameterByKey("FPREAJANTECIPA");
            String codOcoReajuste = (String) getParameterByKey("FPCODHISREA");
            // FPCODHISREA holds comma-separated occurrence codes.
            String[] aux = codOcoReajuste.split(",");

            StringBuilder builder = new StringBuilder();
            String sindicais = "";
            // Promotion mode also needs the union adjustment codes so they can be left out.
            if (promocao) {
                sindicais = getCodReajSindical(jdbc);
            }
            for (int i = 0; i < aux.length; i++) {
                // Keeps every adjustment code except the anticipation code and, in promotion mode,
                // except codes present in the union list.
                if ((!aux[i].equals(codOcoAdiantamento.toString())) && ((!promocao) || (!sindicais.contains(aux[i])))) {
                    if (builder.length() > 0) {
                        builder.append(",");
                    }
                    builder.append(aux[i]);
                }
            }
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT OCO.DTINICOCOR FROM TFPOCO OCO ");
            sql.appendSql("WHERE OCO.CODEMP = :CODEMP AND OCO.CODFUNC = :CODFUNC ");

            if (promocao) {
                // The remaining codes are inserted unquoted into IN(...), so they must be numeric
                // text.
                sql.appendSql("AND OCO.CODHISTOCOR IN(" + builder.toString() + ")");
            } else {
                sql.appendSql("AND OCO.CODHISTOCOR = :CODOCOANTECIPA ");
            }
            // The lower bound is inclusive and the upper bound exclusive.
            sql.appendSql("AND OCO.DTINICOCOR >= :DATABASE AND OCO.DTINICOCOR < :DTREAJUSTE");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            if (!promocao) {
                sql.setNamedParameter("CODOCOANTECIPA", codOcoAdiantamento);
            }
            sql.setNamedParameter("DATABASE", dataBase);
            sql.setNamedParameter("DTREAJUSTE", dtReajuste);

            res = sql.executeQuery();
            // With no ORDER BY, which matching occurrence comes first is up to the database.
            if (res.next()) {
                data = res.getTimestamp("DTINICOCOR");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                res.close();
                res = null;
            }
        }
        return data;
    }

    /**
     * Returns the CODHISTOCOR values of TFPHIS rows with REAJSALSIND 'S' joined by commas, or ""
     * when there are none.
     */
    private static String getCodReajSindical(JdbcWrapper jdbc) throws Exception {
        String result = "";
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT CODHISTOCOR FROM TFPHIS WHERE REAJSALSIND='S'");

            rs = sql.executeQuery();
            while (rs.next()) {
                if (result.length() > 0) {
                    result = result + ",";
                }
                result = result + rs.getBigDecimal("CODHISTOCOR");
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
        return result;
    }

    /**
     * Builds one attendance period per distinct cut-off day, using the same start and end rules as
     * getPeriodoApuraPonto.
     */
    public static List<Map<String, Timestamp>> getListaPeriodosApuraPonto(BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, Boolean ateHoje)
            throws Exception {
        List<Map<String, Timestamp>> result = new ArrayList();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(referencia);

        String mes = String.valueOf(cal.get(Calendar.MONTH) + 1);
        String ano = String.valueOf(cal.get(Calendar.YEAR));

        String referenciaSeguinte = FolhaDateUtils.getMesSeguinte(FolhaDateUtils.getMesStringAbrev(Integer.valueOf(mes)), ano);

        int mesAux = Integer.valueOf(mes).intValue();

        List<BigDecimal> listaDiaApuraPonto = getListaDiasApuraPonto(codEmp, codFunc);

        for (BigDecimal diaApuraPonto : listaDiaApuraPonto) {
            String dtInicio;
            String dtFim;
            if (diaApuraPonto.equals(BigDecimal.ONE)) {
                dtInicio = diaApuraPonto + "/" + mesAux + "/" + ano;
                dtFim = diaApuraPonto + "/" + referenciaSeguinte;
            } else {
                String mesAnterior = FolhaDateUtils.getMesAnterior(FolhaDateUtils.getMesStringAbrev(Integer.valueOf(mes)), ano);
                dtInicio = diaApuraPonto + "/" + mesAnterior;
                dtFim = diaApuraPonto + "/" + mesAux + "/" + ano;
            }
            Timestamp datIni = new Timestamp(sdf.parse(dtInicio).getTime());
            Timestamp datFim = new Timestamp(sdf.parse(dtFim).getTime());
            Map<String, Timestamp> periodoApuracao = new HashMap();
            // DIA carries the period start, the same timestamp as DATINI.
            periodoApuracao.put("DIA", datIni);
            periodoApuracao.put("DATINI", datIni);
            periodoApuracao.put("DATFIM", datFim);

            // When ateHoje is set, an end later than now is replaced with today's date; ateHoje
            // must not be null.
            if ((ateHoje.booleanValue()) && (datFim.compareTo(TimeUtils.getNow()) > 0)) {
                periodoApuracao.put("DATFIM", new Timestamp(sdf.parse(TimeUtils.formataDDMMYYYY(TimeUtils.getNow())).getTime()));
            }
            result.add(periodoApuracao);
        }
        return result;
    }

    /**
     * Returns the distinct attendance cut-off days, taken from the company when automatic
     * attendance is on, from the employee when codFunc is given, or from all the company's
     * employees.
     */
    public static List<BigDecimal> getListaDiasApuraPonto(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rs = null;
        List<BigDecimal> diasApuraPonto = new ArrayList();
        try {
            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            sql = new NativeSql(jdbc);

            // ehPontoAuto opens its own session, separate from the one opened above.
            boolean pontoAuto = ehPontoAuto();
            if (pontoAuto) {
                sql.appendSql("SELECT DIAAPURAPONTO FROM TFPEMP WHERE CODEMP = :CODEMP");
            } else if (codFunc != null) {
                sql.appendSql("SELECT DIAAPURAPONTO FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
                sql.setNamedParameter("CODFUNC", codFunc);
            } else {
                sql.appendSql("SELECT DISTINCT DIAAPURAPONTO FROM TFPFUN WHERE CODEMP = :CODEMP");
            }
            sql.setNamedParameter("CODEMP", codEmp);

            rs = sql.executeQuery();
            while (rs.next()) {
                BigDecimal dia = rs.getBigDecimal("DIAAPURAPONTO");

                // Null and zero days become 1, and duplicates are skipped, so stored 0, null and 1
                // collapse to one entry.
                dia = (dia == null) || (dia.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ONE : dia;
                if (!diasApuraPonto.contains(dia)) {
                    diasApuraPonto.add(dia);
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
            if (jdbc != null) {
                JdbcWrapper.closeSession(jdbc);
                JapeSession.close(hnd);
            }
        }
        return diasApuraPonto;
    }

    /**
     * Returns true when data falls within a TFPFER vacation with a reference, from DTSAIDA to
     * DTSAIDA + NUMDIASFER - 1 inclusive.
     */
    public static boolean funcionarioDeFerias(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp data) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        boolean result = false;
        try {
            // Any null argument returns false without querying.
            if ((codEmp != null) && (codFunc != null) && (data != null)) {
                sql = new NativeSql(jdbc);
                sql.appendSql("SELECT 1 AS DEFERIAS\r\n");
                sql.appendSql("FROM TFPFER\r\n");
                sql.appendSql("WHERE CODEMP=:CODEMP\r\n");
                sql.appendSql("AND CODFUNC=:CODFUNC\r\n");
                sql.appendSql("AND REFERENCIA IS NOT NULL\r\n");
                // With DTSAIDA on the 10th and 20 days, dates from the 10th to the 29th match,
                // both ends included.
                sql.appendSql("AND :DTDEM BETWEEN DTSAIDA\r\n");
                // On SQL Server the SNK_DATE_ADD function name is qualified with a schema prefix;
                // other databases call it unqualified.
                sql.appendSql("AND " + (jdbc.isSQLServer() ? "MELDARIA." : "") + "SNK_DATE_ADD(DTSAIDA, 'DD', NUMDIASFER - 1)");

                sql.setNamedParameter("CODEMP", codEmp);
                sql.setNamedParameter("CODFUNC", codFunc);
                sql.setNamedParameter("DTDEM", data);

                rs = sql.executeQuery();
                result = rs.next();
            }
            return result;
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Parses the PARAMETROS text of the TFPBAS row into a JsonObject, or returns an empty object
     * when the row is missing.
     */
    public static JsonObject getParametrosFolhaW(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, String tipoFol)
            throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        JsonObject result = new JsonObject();
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT PARAMETROS\r\n");
            sql.appendSql("FROM TFPBAS\r\n");
            sql.appendSql("WHERE CODEMP=:CODEMP\r\n");
            sql.appendSql("AND CODFUNC=:CODFUNC\r\n");
            sql.appendSql("AND REFERENCIA=:REFERENCIA\r\n");
            sql.appendSql("AND TIPFOLHA=:TIPFOLHA\r\n");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", referencia);
            sql.setNamedParameter("TIPFOLHA", tipoFol);

            rs = sql.executeQuery();
            if (rs.next()) {
                result = JsonUtils.convertStringToJsonObject(rs.getString("PARAMETROS"));
            }
            return result;
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Returns true when the employee has a TFPAVI row with both MOTIVOCANCEL and DTCANCEL NULL;
     * null keys return false.
     */
    public static boolean funcionarioTemAvi(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        boolean result = false;
        try {
            if ((codEmp != null) && (codFunc != null)) {
                sql = new NativeSql(jdbc);

                sql.appendSql(
                        " SELECT 1 AS AVICADASTRADA FROM TFPAVI AVI WHERE AVI.CODEMP = :CODEMP AND AVI.CODFUNC = :CODFUNC AND MOTIVOCANCEL IS NULL AND DTCANCEL IS null ");

                sql.setNamedParameter("CODEMP", codEmp);
                sql.setNamedParameter("CODFUNC", codFunc);

                rs = sql.executeQuery();
                result = rs.next();
            }
            return result;
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * For each employee in requestBody "funcs", reports whether a result row exists for the
     * reference and sheet type, keyed "CODEMP:CODFUNC".
     */
    public static HashMap<String, Boolean> getRecalculo(JsonObject requestBody, String tipFolha, Timestamp referencia) throws Exception {
        HashMap<String, Boolean> result = new HashMap();
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            JsonArray array = JsonUtils.getJsonArray(requestBody, "funcs");
            JsonObject params = JsonUtils.getJsonObject(requestBody, "params");
            boolean suplementar = false;
            // "params" must be present; a missing "suplementar" flag means TFPBAS is used.
            if (params.has("suplementar")) {
                suplementar = JsonUtils.getBoolean(params, "suplementar");
            }
            String tabela = "TFPBAS";
            if (suplementar) {
                tabela = "TFPBSU";
            }
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();

            String inCondition = "";
            for (JsonElement el : array) {
                JsonObject json = el.getAsJsonObject();
                BigDecimal codEmp = JsonUtils.getBigDecimal(json, "CODEMP");
                BigDecimal codFunc = JsonUtils.getBigDecimal(json, "CODFUNC");
                if (!"".equals(inCondition)) {
                    inCondition = inCondition + " OR ";
                }
                // Each employee adds an "A AND B" pair joined by OR; AND binds tighter, so pairs
                // are evaluated separately; "funcs" must hold at least one entry or the WHERE is
                // left empty.
                inCondition = inCondition + "FUN.CODEMP=" + codEmp + " AND FUN.CODFUNC=" + codFunc + "\r\n";
            }

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT ");
            sql.appendSql("FUN.CODEMP, ");
            sql.appendSql("FUN.CODFUNC, ");
            sql.appendSql("CASE WHEN (SELECT COUNT(1) FROM ");
            sql.appendSql("  " + tabela + " BAS ");
            sql.appendSql("  WHERE BAS.CODEMP=FUN.CODEMP ");
            sql.appendSql("  AND BAS.CODFUNC=FUN.CODFUNC ");
            sql.appendSql("  AND BAS.REFERENCIA=:REFERENCIA ");
            sql.appendSql("  AND BAS.TIPFOLHA=:TIPFOLHA ");
            // Any matching row counts as calculated, and yields 'S'.
            sql.appendSql(") >=1 THEN 'S' ELSE 'N' END AS CALCULADO ");
            sql.appendSql("FROM TFPFUN FUN WHERE ");
            sql.appendSql(inCondition);
            sql.setNamedParameter("REFERENCIA", referencia);
            sql.setNamedParameter("TIPFOLHA", tipFolha);

            rs = sql.executeQuery();
            while (rs.next()) {
                // Keys are the plain text of both codes, such as "1:25", so callers must build the
                // same text to look results up.
                result.put(rs.getBigDecimal("CODEMP") + ":" + rs.getBigDecimal("CODFUNC"), Boolean.valueOf("S".equals(rs.getString("CALCULADO"))));
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
        return result;
    }

    /**
     * Fills folhaParams from the employee's first TFPAVI row joined with TFPFUN and TFPTPR and
     * returns the same instance.
     */
    public static PayrollCalcParams getParamsFuncionarioAvi(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, PayrollCalcParams folhaParams)
            throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        JapeSession.SessionHandle hnd = null;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        try {
            hnd = JapeSession.open();
            // The jdbc argument is replaced by a connection from DBUtils.openConnection, so the
            // caller's wrapper is not used.
            jdbc = DBUtils.openConnection();
            if ((codEmp != null) && (codFunc != null)) {
                sql = new NativeSql(jdbc);

                sql.appendSql("SELECT AVI.FGTSMESANTERIOR, AVI.FGTSSALDO, AVI.CODTPR, AVI.TIPAVISO, AVI.DIASAVISO, AVI.INDCUMPRPARC, AVI.DTAVISO, AVI.DTFIMAVISO, AVI.DTNOTIFICACAO, AVI.INICIATIVA, AVI.DTFIMAVISO, AVI.DTHOMOLOGA, AVI.DTQUITACAO, FUN.COMPENSASABADO, AVI.SEQUENCIA, AVI.DIASAVITRABIND, FUN.NUMPROCTSVE, TPR.CODAFASTCAGED "
                        + "  , TPR.CODMOTDESLIGESOCIAL "
                        + " FROM TFPAVI AVI INNER JOIN TFPFUN FUN ON FUN.CODEMP = AVI.CODEMP AND FUN.CODFUNC = AVI.CODFUNC INNER JOIN TFPTPR TPR ON TPR.CODTPR = AVI.CODTPR WHERE AVI.CODEMP = :CODEMP AND AVI.CODFUNC = :CODFUNC ");
                sql.setNamedParameter("CODEMP", codEmp);
                sql.setNamedParameter("CODFUNC", codFunc);

                rs = sql.executeQuery();
                if (rs.next()) {
                    folhaParams.setCodMotDeslEsocial(rs.getString("CODMOTDESLIGESOCIAL"));
                    folhaParams.setMesesTrab(BigDecimal.ZERO);
                    // DTFIMAVISO and DTAVISO are formatted directly, so rows with either NULL
                    // raise NullPointerException.
                    folhaParams.setDataDemis(sdf.format(rs.getDate("DTFIMAVISO")));
                    folhaParams.setNumProcTSVE(rs.getString("NUMPROCTSVE"));
                    String tipoResc = rs.getString("CODTPR");
                    // CODTPR must be non-null; a non-empty code loads termination parameters
                    // through BibliotecaFolha.
                    if (!tipoResc.isEmpty()) {
                        EntityFacade dwfEntityFacade;
                        try {
                            dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                            // The inner block rebinds jdbc to the facade wrapper and closes its
                            // session, leaving jdbc null for the outer cleanup.
                            jdbc = dwfEntityFacade.getJdbcWrapper();
                            BibliotecaFolha.carregarParametrosRescisao(folhaParams, tipoResc);
                        } catch (Exception e) {
                            throw e;
                        } finally {
                            if (jdbc != null) {
                                jdbc.closeSession();
                                jdbc = null;
                            }
                        }
                    }
                    folhaParams.setTipoAvisoPrev(rs.getBigDecimal("TIPAVISO"));
                    folhaParams.setDataAvisoPrev(sdf.format(rs.getDate("DTAVISO")));

                    folhaParams.setnDiasAvisoP(rs.getBigDecimal("DIASAVISO"));
                    boolean auxFgtsMesAnt = rs.getString("FGTSMESANTERIOR") != null;
                    // FGTSMESANTERIOR counts as true only when the column holds exactly "true";
                    // NULL and any other text give false.
                    folhaParams.setFgtsMesAnt(auxFgtsMesAnt ? "true".equals(rs.getString("FGTSMESANTERIOR")) : false);
                    folhaParams.setSaldoFgts(rs.getBigDecimal("FGTSSALDO"));
                    folhaParams.setIniciativa(rs.getString("INICIATIVA"));
                    folhaParams.setCauAfa(rs.getBigDecimal("CODAFASTCAGED"));
                    folhaParams.setCompensaSabado(rs.getString("COMPENSASABADO"));
                    folhaParams.setSemanaIntResc("N");
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            DBUtils.closeConnections(rs, sql, jdbc, hnd);
        }
        return folhaParams;
    }

    /**
     * Builds "field IN(...)" from the keyName values of the array, opening a new "OR field IN("
     * group every 500 values.
     */
    public static String getKeyMaisDe1000(JsonArray array, String field, String keyName) {
        String result = field + " IN(";
        String part = "";
        int count = 1;
        int enter = 1;
        for (JsonElement el : array) {
            JsonObject json = el.getAsJsonObject();
            // count starts at 1 and grows once per value, so the 501st value finds it above 500
            // and starts the second group.
            if (count > 500) {
                count = 1;
                result = result + part + ") OR " + field + " IN(";
                part = "";
            }
            count++;
            enter++;
            if (!"".equals(part)) {
                part = part + ",";
            }
            // Values are inserted unquoted, so they must be numeric or already quoted text.
            part = part + JsonUtils.getString(json, keyName);
            // enter reaches 10 after every ninth value, and a space is added to break long lines.
            if (enter == 10) {
                enter = 1;
                part = part + " ";
            }
        }
        result = result + part + ")";

        return result;
    }

    /**
     * Returns DTFINAQUI of the TFPFER row whose DTINIAQUI is the latest among rows with
     * ATUALFERGOZ 'S', zero vacation days, an occurrence, and no paid-leave or collective days.
     */
    public static Timestamp getUltimaFeriasQuitada(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        Timestamp result = null;
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT DTFINAQUI ");
            sql.appendSql("FROM\tTFPFER ");
            sql.appendSql("WHERE CODEMP=:CODEMP ");
            sql.appendSql("AND CODFUNC=:CODFUNC ");
            sql.appendSql("AND DTINIAQUI=(");
            sql.appendSql("SELECT MAX(DTINIAQUI) ");
            sql.appendSql("FROM TFPFER ");
            sql.appendSql("WHERE CODEMP=:CODEMP ");
            sql.appendSql("AND CODFUNC=:CODFUNC ");
            sql.appendSql("AND ATUALFERGOZ='S' ");
            sql.appendSql("AND NUMDIASFER=0 ");
            sql.appendSql("AND NUOCOR IS NOT NULL ");
            sql.appendSql("AND (NUMDIASLICREM=0 OR NUMDIASLICREM IS NULL) ");
            sql.appendSql("AND (NUMDIASFERCOL=0 OR NUMDIASFERCOL IS NULL))");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);

            rs = sql.executeQuery();
            if (rs.next()) {
                result = rs.getTimestamp("DTFINAQUI");
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
        return result;
    }

    /**
     * Computes notice days from completed years diff, notice type and termination type: 30 plus 3
     * per year up to a 90-day cap, with overrides.
     */
    public static BigDecimal calculaDiasDeAviso(Integer diff, Integer tipoAviso, Integer tipoRescisao, Timestamp DATAAVISOPREVIO, String USAAVISOANOTRAB,
            BigDecimal COMPLETAUMANO, Date DTADM) {
        Integer diasAviso = Integer.valueOf(0);
        BigDecimal diasDeAvisoPrevio = BigDecimal.ZERO;
        // Above 20 years the cap of 90 applies; type 3 gives 0 and termination types 6 or 2 give
        // 30, and any given notice date returns 90.
        if (diff.intValue() > 20) {
            diasAviso = Integer.valueOf(90);
            if (tipoAviso.intValue() == 3) {
                diasAviso = Integer.valueOf(0);
                return BigDecimal.valueOf(diasAviso.intValue());
            }
            if ((tipoRescisao.intValue() == 6) || (tipoRescisao.intValue() == 2)) {
                if (tipoAviso.intValue() != 3) {
                    diasAviso = Integer.valueOf(30);
                    return BigDecimal.valueOf(diasAviso.intValue());
                }
            }
            if (DATAAVISOPREVIO != null) {
                return BigDecimal.valueOf(diasAviso.intValue());
            }
        }
        // Notice type 3 always yields zero days.
        if (tipoAviso.intValue() == 3) {
            diasAviso = Integer.valueOf(0);
            return BigDecimal.valueOf(diasAviso.intValue());
        }
        // Base rule, so 5 completed years give 30 + 15 = 45 days.
        diasAviso = Integer.valueOf(30 + diff.intValue() * 3);
        // When the rule uses years worked at the projected end, years are recounted up to the
        // notice date plus the base days; with 4 years and 42 days, an anniversary inside those
        // days makes it 5 years and 45 days.
        if ("S".equals(USAAVISOANOTRAB)) {
            Timestamp dtDemAux = TimeUtils.dataAddDay(DATAAVISOPREVIO, diasAviso.intValue());
            Integer anosAux = Integer.valueOf(0);
            if (DTADM != null) {
                anosAux = Integer.valueOf(getDifferenceInYears(DTADM, dtDemAux));
            }
            Integer anos = diff;
            // When COMPLETAUMANO is zero, one year is discounted, as in
            // buscaDtAdmECalculaDiasAvisoPrevio.
            if (COMPLETAUMANO.compareTo(BigDecimal.valueOf(0L)) == 0) {
                anosAux = Integer.valueOf(anosAux.intValue() - 1);
            }
            if (anosAux != anos) {
                // The recount is capped again: more than 20 years gives 90 days.
                if (anosAux.intValue() <= 20) {
                    diasAviso = Integer.valueOf(30 + anosAux.intValue() * 3);
                } else {
                    diasAviso = Integer.valueOf(90);
                }
            }
        }
        // Termination types 6 and 2 with a notice type other than 3 always end at 30 days,
        // overriding the year-based count.
        if ((tipoRescisao.intValue() == 6) || (tipoRescisao.intValue() == 2)) {
            if (tipoAviso.intValue() != 3) {
                diasAviso = Integer.valueOf(30);
            }
        }
        if (DATAAVISOPREVIO != null) {
            return BigDecimal.valueOf(diasAviso.intValue());
        }
        return BigDecimal.valueOf(diasAviso.intValue());
    }

    /**
     * Loads the admission date and the rule flags COMPLETAUMANO and USAAVISOANOTRAB for the
     * employee, then delegates to calculaDiasDeAviso.
     */
    public static BigDecimal buscaDtAdmECalculaDiasAvisoPrevio(BigDecimal codEmp, BigDecimal codFunc, Timestamp DATAAVISOPREVIO, Integer tipoAviso,
            Integer tipoRescisao) throws Exception {
        Date DTADM = null;
        // Admission date comes from the session-cached FuncionarioCalculo.
        FuncionarioCalculo func = getFuncionario(codEmp, codFunc);
        if (func != null) {
            DTADM = func.getDtADM();
        }

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        BigDecimal diasDeAvisoPrevio = BigDecimal.ZERO;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT ");
            sql.appendSql("REG.COMPLETAUMANO, ");
            sql.appendSql("REG.USAAVISOANOTRAB ");
            sql.appendSql("FROM TFPFUN FUN ");
            sql.appendSql("INNER JOIN TFPSIN S ON S.CODSIND = FUN.CODSIND ");
            sql.appendSql("INNER JOIN TFPREGCALC REG ON REG.CODREGCALC = S.CODPREF ");
            sql.appendSql("WHERE FUN.CODFUNC = :CODFUNC AND FUN.CODEMP = :CODEMP");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            res = sql.executeQuery();
            if (res.next()) {
                String USAAVISOANOTRAB = res.getString("USAAVISOANOTRAB");
                BigDecimal COMPLETAUMANO = res.getBigDecimal("COMPLETAUMANO");

                Integer anosAux = Integer.valueOf(0);
                // Full years from admission to the notice date, minus one when COMPLETAUMANO is
                // zero, never below zero; 5 years and 2 months with COMPLETAUMANO 0 give 4.
                Integer diff = Integer.valueOf(getDifferenceInYears(DTADM, DATAAVISOPREVIO));
                if (COMPLETAUMANO.compareTo(BigDecimal.valueOf(0L)) == 0) {
                    diff = Integer.valueOf(diff.intValue() - 1);
                }
                if (diff.intValue() < 0) {
                    diff = Integer.valueOf(0);
                }
                diasDeAvisoPrevio = calculaDiasDeAviso(diff, tipoAviso, tipoRescisao, DATAAVISOPREVIO, USAAVISOANOTRAB, COMPLETAUMANO, DTADM);
            } else {
                // Without a rule row the count uses zero years, so a non-type-3 notice gives 30
                // days.
                diasDeAvisoPrevio = calculaDiasDeAviso(Integer.valueOf(0), tipoAviso, tipoRescisao, DATAAVISOPREVIO, "N", BigDecimal.ZERO, null);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            JapeSession.close(hnd);
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                res.close();
                res = null;
            }
        }
        return diasDeAvisoPrevio;
    }

    /**
     * Returns whole years between the dates by calendar fields, ignoring time of day; negative
     * when last precedes first.
     */
    public static int getDifferenceInYears(Date first, Date last) {
        Calendar c1 = new GregorianCalendar();
        Calendar c2 = new GregorianCalendar();
        c1.setTime(first);
        c2.setTime(last);
        int diff = c2.get(Calendar.YEAR) - c1.get(Calendar.YEAR);
        // One year is dropped when the anniversary has not been reached in the last year; day 15
        // of month 3 to day 14 of month 3 five years later gives 4.
        if ((c1.get(Calendar.MONTH) > c2.get(Calendar.MONTH)) || ((c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)) && (c1.get(Calendar.DAY_OF_MONTH) > c2.get(Calendar.DAY_OF_MONTH)))) {
            diff--;
        }
        return diff;
    }

    /**
     * For a type-2, non-cancelled notice whose projection reaches the latest union base date while
     * dismissal is on or before it, returns projected days past dataBase and the notice days.
     */
    public static HashMap<String, BigDecimal> verificaFuncComApiProjetadoAposDtBase(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp dataBase)
            throws Exception {
        BigDecimal diasApiAposDtBase = BigDecimal.ZERO;
        HashMap<String, BigDecimal> result = new HashMap();
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            sql = new NativeSql(jdbc);

            // DTAVISO + DIASAVISO is evaluated by the database as date arithmetic, giving the
            // projected end; the filter compares the last projected day with the latest DTDATABASE
            // of TFPCNV rows with REAJSINDICAL 'S'.
            String query = " SELECT \tDIASAVISO, \t(DTAVISO + (DIASAVISO)) AS DTPROJECAOAPI " + " FROM TFPAVI AVI "
                    + " INNER JOIN TFPFUN FUN ON AVI.CODEMP = FUN.CODEMP AND AVI.CODFUNC = FUN.CODFUNC " + " WHERE AVI.CODEMP = :CODEMP AND AVI.CODFUNC = :CODFUNC"
                    + " AND AVI.TIPAVISO = 2 " + " AND AVI.DTCANCEL IS NULL AND AVI.MOTIVOCANCEL IS NULL "
                    + " AND (DTAVISO + DIASAVISO - 1) >= (SELECT MAX(DTDATABASE) AS DTDATABASE FROM TFPCNV WHERE CODSIND = FUN.CODSIND AND REAJSINDICAL = 'S') "
                    + " AND FUN.DTDEM IS NOT NULL AND FUN.DTDEM <= (SELECT MAX(DTDATABASE) AS DTDATABASE FROM TFPCNV WHERE CODSIND = FUN.CODSIND AND REAJSINDICAL = 'S') ";
            sql.appendSql(query);

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);

            rs = sql.executeQuery();

            if (rs.next()) {
                BigDecimal DIASAVISO = rs.getBigDecimal("DIASAVISO");
                Timestamp DTPROJECAOAPI = rs.getTimestamp("DTPROJECAOAPI");

                // The map stays empty unless the projected date is after dataBase, so callers test
                // for the keys.
                if (DTPROJECAOAPI.after(dataBase)) {
                    diasApiAposDtBase = BigDecimal.valueOf(TimeUtils.getDifference(DTPROJECAOAPI, dataBase));
                    result.put("diasApiAposDtBase", diasApiAposDtBase);
                    result.put("diasAviso", DIASAVISO);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
        return result;
    }

    /**
     * Converts hours worked into days for hourly employees, subtracting absences given in hours,
     * using the calculation rule's monthly weeks and the month's last day.
     */
    public static BigDecimal calculaDiasHorista(BigDecimal codEmp, BigDecimal codFunc, BigDecimal horasTrab, Timestamp datRef, BigDecimal faltas)
            throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rs = null;
        ContextoFolha ctx = null;

        BigDecimal diasTrab = horasTrab;
        try {
            // The payroll context must be made current before BibliotecaFolha.abrirTFPPRE, which
            // runs with it; finally destroys it.
            ctx = new ContextoFolha();
            ctx.makeCurrent();

            ctx.setCodEmpFolha(codEmp.intValue());
            ctx.setGloDataRef(datRef);
            ctx.setCodFunc(codFunc);

            BibliotecaFolha.abrirTFPPRE(codEmp, codFunc);

            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();

            sql = new NativeSql(jdbc);
            sql.appendSql(
                    "SELECT FUN.TIPSAL, FUN.HORASSEM, FUN.DTADM, REG.CONVSDOSALDIAHOR, FUN.DTDEM, REG.SEMANASPORMES, ");
            sql.appendSql("nullvalue(HPR.TIPMES, REG.TIPMES) AS TIPMES, ");
            sql.appendSql("nullvalue(HPR.CALCRESIDUO, REG.CALCRESIDUO) AS CALCRESIDUO, ");
            sql.appendSql("nullvalue(HPR.CALCRESIDUOADM, REG.CALCRESIDUOADM) AS CALCRESIDUOADM, ");
            sql.appendSql("nullvalue(HPR.CALCRESIDUORESC, REG.CALCRESIDUORESC) AS CALCRESIDUORESC ");
            // The rule comes from the union's CODPREF when the employee has a union, else from the
            // company's CODPREF with 0 as default.
            sql.appendSql("FROM TFPFUN FUN INNER JOIN TFPREGCALC REG ON REG.CODREGCALC = ");
            sql.appendSql(
                    "(CASE WHEN FUN.CODSIND IS NOT NULL ");
            sql.appendSql(
                    "THEN (SELECT S.CODPREF FROM TFPSIN S WHERE S.CODSIND = FUN.CODSIND) ");
            sql.appendSql(
                    "ELSE (SELECT nullvalue(CODPREF, 0) FROM TFPEMP WHERE CODEMP = FUN.CODEMP) ");
            // Rule history is joined only for the latest DHALTER inside the reference month, and
            // then overrides TIPMES and the residue flags.
            sql.appendSql("END) LEFT JOIN ( SELECT * FROM TFPREGCALCHIST HPR ");
            sql.appendSql("WHERE HPR.DHALTER = (SELECT MAX(DHALTER) FROM TFPREGCALCHIST ");
            sql.appendSql("WHERE DHALTER BETWEEN :REFERENCIA AND :FIMREFERENCIA)) HPR ");
            sql.appendSql("ON HPR.CODREGCALC = REG.CODREGCALC WHERE FUN.CODEMP = :CODEMP AND FUN.CODFUNC = :CODFUNC");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", datRef);
            sql.setNamedParameter("FIMREFERENCIA", TimeUtils.getMonthEnd(datRef));
            rs = sql.executeQuery();

            // Without a matching employee and rule the hours are returned unchanged.
            if (!rs.next()) {
                return diasTrab;
            }
            Timestamp dtAdm = rs.getTimestamp("DTADM");
            Timestamp dtDem = rs.getTimestamp("DTDEM");

            String tipMes = rs.getString("TIPMES");

            boolean calcResiduoAdm = "S".equals(rs.getString("CALCRESIDUOADM"));
            boolean calcResiduo = "S".equals(rs.getString("CALCRESIDUO"));
            boolean calcResiduoResc = "S".equals(rs.getString("CALCRESIDUORESC"));

            BigDecimal horasSem = rs.getBigDecimal("HORASSEM");
            BigDecimal semanasNoMes = rs.getBigDecimal("SEMANASPORMES");

            if (faltas == null) {
                faltas = BigDecimal.ZERO;
            }

            // Admission residue only applies when admission falls in the reference month and year;
            // dismissal residue likewise below.
            if ((calcResiduoAdm) && ((TimeUtils.getMonth(dtAdm) != TimeUtils.getMonth(datRef)) || (TimeUtils.getYear(dtAdm) != TimeUtils.getYear(datRef)))) {
                calcResiduoAdm = false;
            }

            if ((calcResiduoResc) && ((dtDem == null) || (TimeUtils.getMonth(dtDem) != TimeUtils.getMonth(datRef))
                    || (TimeUtils.getYear(dtDem) != TimeUtils.getYear(datRef)))) {
                calcResiduoResc = false;
            }

            // ultimoDia depends on the month type and whether any residue applies; a dismissal on
            // day 31 forces 31.
            int ultimoDia = BibliotecaFolha.buscaUltimoDia(tipMes, (calcResiduoAdm) || (calcResiduoResc) || (calcResiduo), TimeUtils.getMonth(datRef),
                    TimeUtils.getYear(datRef));
            if (TimeUtils.getDay(dtDem) == 31) {
                ultimoDia = 31;
            }
            // For TIPSAL other than 5, absent hours become days and are subtracted from horasTrab;
            // with integer HORASSEM 44, SEMANASPORMES 5 and 30 days, 220/30 keeps scale 0 and
            // gives 7, and 15 hours give 2 days.
            if (rs.getInt("TIPSAL") != 5) {
                faltas = faltas.divide(horasSem.multiply(semanasNoMes).divide(BigDecimal.valueOf(ultimoDia), RoundingMode.HALF_EVEN), RoundingMode.HALF_EVEN)
                        .setScale(0, RoundingMode.DOWN);
                return diasTrab.subtract(faltas);
            }
            // With CONVSDOSALDIAHOR "S", absences are converted to days the same way before use.
            if ("S".equals(rs.getString("CONVSDOSALDIAHOR"))) {
                faltas = faltas.divide(horasSem.multiply(semanasNoMes).divide(BigDecimal.valueOf(ultimoDia), RoundingMode.HALF_EVEN), RoundingMode.HALF_EVEN)
                        .setScale(0, RoundingMode.DOWN);
            }
            // Any value other than "N", including NULL, divides worked hours by daily hours and
            // rounds the day count HALF_DOWN; 154 hours at 7 per day, less 2 days, give 20.
            if (!"N".equals(rs.getString("CONVSDOSALDIAHOR"))) {
                diasTrab = horasTrab.divide(horasSem.multiply(semanasNoMes).divide(BigDecimal.valueOf(ultimoDia), RoundingMode.HALF_EVEN), RoundingMode.DOWN);
                diasTrab = diasTrab.subtract(faltas).setScale(0, RoundingMode.HALF_DOWN);
                return diasTrab;
            }
            // With "N" the hours and absences are subtracted directly and truncated.
            return diasTrab.subtract(faltas).setScale(0, RoundingMode.DOWN);
        } catch (Exception e) {
            throw e;
        } finally {
            ctx.destroyContext();
            DBUtils.closeConnections(rs, sql, jdbc, hnd);
        }
    }

    /**
     * Returns employee data cached per JapeSession under a key built from class, method name and
     * codes; loads from TFPFUN when not cached.
     */
    public static FuncionarioCalculo getFuncionario(final BigDecimal codEmp, final BigDecimal codFunc) throws Exception {
        FuncionarioCalculo result = null;
        JapeSession.SessionHandle hnd = null;
        // The key format must stay identical to the one in removeCacheFuncionario, or invalidation
        // misses the entry.
        String cacheKey = "" + FolhaUtils.class + ";getFuncionario;" + codEmp + ";" + codFunc;
        try {
            hnd = JapeSession.open();
            result = (FuncionarioCalculo) JapeSession.getProperty(cacheKey);
            // A missing employee is not cached, so it is queried again on each call; failures are
            // printed and return null.
            if (result == null) {
                result = getFuncionarioDB(codEmp, codFunc);
                if (result != null) {
                    JapeSession.putProperty(cacheKey, result);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtils.closeConnections(hnd);
        }
        return result;
    }

    /**
     * Collects the columnPk value of each array object, in order; entries without the key add
     * whatever JsonUtils returns for it.
     */
    public static List<BigDecimal> jsonSinglePksToBigDecimalList(JsonArray pks, String columnPk) {
        List<BigDecimal> pksBigDecimal = new ArrayList();
        for (JsonElement element : pks) {
            pksBigDecimal.add(JsonUtils.getBigDecimal(element.getAsJsonObject(), columnPk));
        }
        return pksBigDecimal;
    }

    /**
     * Drops the employee's cached FuncionarioCalculo so the next getFuncionario reloads it from
     * TFPFUN.
     */
    public static void removeCacheFuncionario(final BigDecimal codEmp, final BigDecimal codFunc) {
        String cacheKey = "" + FolhaUtils.class + ";getFuncionario;" + codEmp + ";" + codFunc;
        JapeSession.removeProperty(cacheKey);
    }

    /**
     * Reads employee fields from TFPFUN into a new FuncionarioCalculo; returns null when not found
     * or on any error.
     */
    private static FuncionarioCalculo getFuncionarioDB(final BigDecimal codEmp, final BigDecimal codFunc) {
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            sql = new NativeSql(jdbc);
            sql.appendSql(
                    "SELECT FUN.CODSIND, FUN.SALBASE, FUN.SALBASERED, FUN.SALBASECPU, FUN.DTINICIORED, FUN.DTFIMRED, FUN.PERREDCPU, FUN.SUSPCONTRATO, FUN.DTADM, FUN.CODCIDTRAB, FUN.DTNASC, FUN.DIASFERIAS, FUN.CODDEP ");
            // A work city code of 0 is replaced by the company's TSIEMP city in CODCIDTRAB_EMP,
            // while CODCIDTRAB keeps the stored value.
            sql.appendSql(
                    ", CASE WHEN FUN.CODCIDTRAB = 0 THEN (SELECT CODCID FROM TSIEMP E WHERE E.CODEMP = :CODEMP) ELSE FUN.CODCIDTRAB END AS CODCIDTRAB_EMP ");
            sql.appendSql(
                    "FROM TFPFUN FUN WHERE FUN.CODEMP = :CODEMP AND FUN.CODFUNC = :CODFUNC");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            rs = sql.executeQuery();
            if (!rs.next()) {
                return null;
            }
            FuncionarioCalculo result = new FuncionarioCalculo();
            result.setCodEmp(codEmp);
            result.setCodFunc(codFunc);
            result.setCodSind(rs.getBigDecimal("CODSIND"));
            result.setSalBase(rs.getBigDecimal("SALBASE"));
            result.setSalBaseRed(rs.getBigDecimal("SALBASERED"));
            result.setSalBaseCPU(rs.getBigDecimal("SALBASECPU"));
            result.setDtInicioRed(rs.getTimestamp("DTINICIORED"));
            result.setDtFimRed(rs.getTimestamp("DTFIMRED"));
            result.setPerRedCPU(rs.getBigDecimal("PERREDCPU"));
            result.setSuspContrato(rs.getString("SUSPCONTRATO"));
            result.setDtADM(rs.getTimestamp("DTADM"));
            result.setCodCidTrab(rs.getBigDecimal("CODCIDTRAB"));
            result.setCodCidTrabEmp(rs.getBigDecimal("CODCIDTRAB_EMP"));
            result.setDtNasc(rs.getTimestamp("DTNASC"));
            result.setDiasFerias(DBUtils.getInteger(rs, "DIASFERIAS"));
            result.setCodDep(rs.getBigDecimal("CODDEP"));
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            JdbcUtils.closeResultSet(rs);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
        }
        return null;
    }

    /**
     * Returns company data cached per JapeSession under a key built from class and company code; a
     * missing company is not cached.
     */
    public static EmpresaCalculo getEmpresa(final BigDecimal codEmp) throws Exception {
        EmpresaCalculo result = null;
        JapeSession.SessionHandle hnd = null;
        String cacheKey = "" + FolhaUtils.class + ";getEmpresa;" + codEmp;
        try {
            hnd = JapeSession.open();
            result = (EmpresaCalculo) JapeSession.getProperty(cacheKey);
            if (result == null) {
                result = getEmpresaDB(codEmp);
                if (result != null) {
                    JapeSession.putProperty(cacheKey, result);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtils.closeConnections(hnd);
        }
        return result;
    }

    /**
     * Month starts from referenciaIni up to the month before referenciaFim.
     */
    public static List<Timestamp> getReferenciasAnteriores(Timestamp referenciaIni, Timestamp referenciaFim) {
        return getIntervaloReferencias(referenciaIni, FolhaTimeUtils.dataAddMonth(referenciaFim, -1));
    }

    /**
     * Returns every month start from referenciaIni's month to referenciaFim's month inclusive; a
     * null bound or a start after the end gives an empty list.
     */
    public static List<Timestamp> getIntervaloReferencias(Timestamp referenciaIni, Timestamp referenciaFim) {
        List<Timestamp> allReferencias = new ArrayList();
        if ((referenciaIni == null) || (referenciaFim == null)) {
            return allReferencias;
        }
        referenciaIni = TimeUtils.getMonthStart(referenciaIni);
        referenciaFim = TimeUtils.getMonthStart(referenciaFim);
        // compareTo below 1 includes the end month, so January to March gives three entries.
        for (; referenciaIni.compareTo(referenciaFim) < 1; referenciaIni = FolhaTimeUtils.dataAddMonth(referenciaIni, 1)) {
            allReferencias.add(referenciaIni);
        }
        return allReferencias;
    }

    /**
     * Reads REGIMERETIRRFCX and DIAAPURAPONTO from TFPEMP into a new EmpresaCalculo, or returns
     * null when absent or on error.
     */
    private static EmpresaCalculo getEmpresaDB(final BigDecimal codEmp) {
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT REGIMERETIRRFCX, DIAAPURAPONTO ");
            sql.appendSql("FROM TFPEMP WHERE CODEMP = :CODEMP");
            sql.setNamedParameter("CODEMP", codEmp);
            rs = sql.executeQuery();
            if (!rs.next()) {
                return null;
            }
            EmpresaCalculo result = new EmpresaCalculo();
            result.setCodEmp(codEmp);
            result.setRegimeRetIRRFCx(rs.getString("REGIMERETIRRFCX"));
            result.setDiaApuraPonto(DBUtils.getInteger(rs, "DIAAPURAPONTO"));
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            JdbcUtils.closeResultSet(rs);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
        }
        return null;
    }

    /**
     * Returns CODEMP and CODFUNC of TFPFUN rows matching a caller-supplied WHERE text and bound
     * named parameters.
     */
    public static JsonArray getFuncionarios(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        JsonArray funcionarios = null;

        // The condition is appended as raw text and must not be empty; params must not be null.
        String query = "SELECT CODEMP, CODFUNC FROM TFPFUN WHERE " + where;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            if (params.size() > 0) {
                for (String param : params.keySet()) {
                    sql.setNamedParameter(param, params.get(param));
                }
            }
            funcionarios = new JsonArray();
            rs = sql.executeQuery();
            while (rs.next()) {
                JsonObject funcionario = JsonUtils.buildJsonObjectFromResultSet(rs);
                funcionarios.add(funcionario);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // The caller's jdbc is passed to DBUtils.closeConnections together with the result set
            // and statement.
            DBUtils.closeConnections(rs, sql, jdbc);
        }
        return funcionarios;
    }

    /**
     * Returns the logged user's id, or zero when no authentication is available.
     */
    public static BigDecimal getCodUsuLogado() {
        BigDecimal codUsu;
        try {
            codUsu = AuthenticationInfo.getCurrent().getUserID();
        } catch (Exception e) {
            codUsu = BigDecimal.ZERO;
        }
        return codUsu;
    }

    /**
     * Copies the VO's values into JSON for each field of the entity's DAO, formatting timestamps
     * with TimeUtils.formataDDMMYYYY.
     */
    public static JsonObject convertVOasJSONObject(EntityFacade dwfFacade, String entity, DynamicVO vo) throws Exception {
        EntityDAO dao = dwfFacade.getDAOInstance(entity);

        Map<String, EntityPropertyDescriptor> epds = dao.getSQLProvider().getAllFieldsByName();

        JsonObject json = new JsonObject();

        Iterator<Map.Entry<String, EntityPropertyDescriptor>> it = epds.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, EntityPropertyDescriptor> entry = (Map.Entry) it.next();
            EntityPropertyDescriptor epd = entry.getValue();
            String fieldName = epd.getField().getName();
            if (vo.containsProperty(fieldName)) {
                Object value = vo.getProperty(fieldName);
                // Timestamps become formatted strings, BigDecimals stay numeric, and char[] and
                // byte[] values are left out.
                if ((value instanceof Timestamp)) {
                    json.addProperty(fieldName, TimeUtils.formataDDMMYYYY(value));
                } else if ((value instanceof BigDecimal)) {
                    json.addProperty(fieldName, vo.asBigDecimal(fieldName));
                } else if ((!(value instanceof char[])) && (!(value instanceof byte[]))) {
                    json.addProperty(fieldName, vo.asString(fieldName));
                }
            }
        }
        return json;
    }

    /**
     * Copies JSON values into the VO for each field of the entity's data dictionary, converting by
     * user type.
     */
    public static void mapJSONasVOData(String entity, JsonObject data, DynamicVO vo) throws Exception {
        List<FieldMetadata> listFields = DataDictionaryUtils.getFieldsMetadata(entity);
        Iterator<FieldMetadata> it = listFields.iterator();
        while (it.hasNext()) {
            FieldMetadata fieldMetadata = it.next();
            String type = fieldMetadata.getUserType();
            int sqlType = fieldMetadata.getSqlType();
            String fieldName = fieldMetadata.getName();
            // User types found in "T-I-F" are read as BigDecimal and those in "D-H" as Timestamp.
            if ("T-I-F".indexOf(type) > -1) {
                vo.setProperty(fieldName, JsonUtils.getBigDecimal(data, fieldName));
            } else if ("D-H".indexOf(type) > -1) {
                vo.setProperty(fieldName, JsonUtils.getTimestamp(data, fieldName));
            } else if ((2004 != sqlType) && (2005 != sqlType)) {
                vo.setProperty(fieldName, JsonUtils.getString(data, fieldName));
            }
        }
    }

    /**
     * Copies PCODFUNC, PCODEMP, PSEQFOLHA, PREFERENCIA and PTIPFOLHA under their alias names in
     * the same object and returns it.
     */
    public static JsonObject replicaParamsRelatorio(JsonObject params) {
        BigDecimal codFunc = JsonUtils.getBigDecimal(params, "PCODFUNC");
        BigDecimal codEmp = JsonUtils.getBigDecimal(params, "PCODEMP");
        BigDecimal seqFolha = JsonUtils.getBigDecimal(params, "PSEQFOLHA");
        String referencia = JsonUtils.getString(params, "PREFERENCIA");
        String tipFolha = JsonUtils.getString(params, "PTIPFOLHA");
        params.addProperty("CODFUNC", codFunc);
        params.addProperty("P_CODFUNC", codFunc);
        params.addProperty("FUNCIONARIO", codFunc);

        params.addProperty("CODEMP", codEmp);
        params.addProperty("P_CODEMP", codEmp);
        params.addProperty("EMPRESA", codEmp);

        params.addProperty("REFERENCIA", referencia);
        params.addProperty("P_REFERENCIA", referencia);

        params.addProperty("TIPFOLHA", tipFolha);
        params.addProperty("P_TIPFOLHA", tipFolha);

        params.addProperty("SEQFOLHA", seqFolha);
        params.addProperty("P_SEQFOLHA", seqFolha);

        return params;
    }

    /**
     * Builds the offset added to or removed from a sequence for each sheet type; types not listed
     * get no offset.
     */
    private static HashMap<String, BigDecimal> getSequenciaMap() {
        HashMap<String, BigDecimal> sequenciaMap = new HashMap();
        sequenciaMap.put("F", BigDecimal.valueOf(200L));
        sequenciaMap.put("1", BigDecimal.valueOf(200L));
        sequenciaMap.put("2", BigDecimal.valueOf(200L));
        sequenciaMap.put("U", BigDecimal.valueOf(300L));
        sequenciaMap.put("D", BigDecimal.valueOf(400L));
        sequenciaMap.put("C", BigDecimal.valueOf(500L));
        sequenciaMap.put("R", BigDecimal.valueOf(600L));
        sequenciaMap.put("L", BigDecimal.valueOf(600L));
        sequenciaMap.put("O", BigDecimal.valueOf(700L));
        sequenciaMap.put("S", BigDecimal.valueOf(800L));
        sequenciaMap.put("P", BigDecimal.valueOf(1000L));
        return sequenciaMap;
    }

    /**
     * Moves a sequence between its original and shifted form by adding or subtracting the sheet
     * type's offset.
     */
    public static BigDecimal getSequenciaFol(BigDecimal sequencia, String tipFolha, boolean ehSequenciaOriginal) {
        // Sequences 997 and 998 never count as already shifted, so the original direction shifts
        // them.
        boolean ehEvePonto = (sequencia.compareTo(BigDecimal.valueOf(997L)) == 0) || (sequencia.compareTo(BigDecimal.valueOf(998L)) == 0);

        boolean temSeqModificada = (sequencia.compareTo(BigDecimal.valueOf(200L)) >= 0) && (!ehEvePonto);
        // Original direction shifts only unshifted values and the reverse only shifted ones: 5
        // with "R" becomes 605, 605 back to 5, and 997 with "R" becomes 1597.
        if (ehSequenciaOriginal ? !temSeqModificada : temSeqModificada) {
            HashMap<String, BigDecimal> sequenciaMap = getSequenciaMap();
            sequencia = ehSequenciaOriginal ? sequencia.add(BigDecimalUtil.getValueOrZero(sequenciaMap.get(tipFolha)))
                    : sequencia.subtract(BigDecimalUtil.getValueOrZero(sequenciaMap.get(tipFolha)));
        }
        return sequencia;
    }

    /**
     * Returns the code list for "INCCP" or "IRRF" and an empty list for any other value, null
     * included.
     */
    public static ArrayList<String> getCodigosNaoIncidem(String tipo) {
        ArrayList<String> codigosNaoIncidemList = new ArrayList();
        if (StringUtils.safelyEquals(tipo, "INCCP")) {
            codigosNaoIncidemList.add("31");
            codigosNaoIncidemList.add("32");
        } else if (StringUtils.safelyEquals(tipo, "IRRF")) {
            codigosNaoIncidemList.add("31");
            codigosNaoIncidemList.add("32");
            codigosNaoIncidemList.add("33");
            codigosNaoIncidemList.add("34");
            codigosNaoIncidemList.add("35");
            codigosNaoIncidemList.add("74");
            codigosNaoIncidemList.add("79");
        }
        return codigosNaoIncidemList;
    }

    /**
     * Returns true only for the three listed identifiers; the comparison is exact, so surrounding
     * spaces do not match.
     */
    public static boolean isIgnoraAvisoFolha(String identificacao) {
        ArrayList<String> eventosIgnorados = new ArrayList();
        eventosIgnorados.add("151");
        eventosIgnorados.add("176");
        eventosIgnorados.add("177");

        boolean ehEventoIgnorado = eventosIgnorados.contains(identificacao);

        return ehEventoIgnorado;
    }
}
