/*
 * Stand-in for the host platform's native SQL statement: SQL text appended or loaded from
 * resources, named parameters (:NAME) and positional ones (?), run through real JDBC on the
 * stand-in database.
 */
package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.dao.H2Database;
import br.com.meldaria.jape.dao.JdbcWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeSql {

    private final JdbcWrapper jdbc;
    private StringBuffer sqlBuf = new StringBuffer();
    private final Map<String, Object> namedParameters = new HashMap<>();
    private final List<Object> parameters = new ArrayList<>();
    private final List<PreparedStatement> statements = new ArrayList<>();
    private final List<ResultSet> results = new ArrayList<>();
    private boolean fillNamedParametersWithNull;
    private boolean scrollableResult;
    private int batchUpdateSize = 100;
    private PreparedStatement batch;
    private String batchSql;
    private int batchCount;

    public NativeSql() {
        this(null);
    }

    public NativeSql(JdbcWrapper jdbc) {
        this.jdbc = jdbc;
    }

    public NativeSql(JdbcWrapper jdbc, Class<?> baseClass, String resource) throws Exception {
        this(jdbc);
        loadSql(baseClass, resource);
    }

    public NativeSql appendSql(String sql) {
        sqlBuf.append(sql);
        return this;
    }

    public StringBuffer getSqlBuf() {
        return sqlBuf;
    }

    public void resetSqlBuf() {
        sqlBuf = new StringBuffer();
    }

    public void setNamedParameter(String name, Object value) {
        namedParameters.put(name.toUpperCase(), value);
    }

    public Object getValueParameter(String name) {
        return namedParameters.get(name.toUpperCase());
    }

    public void addParameter(Object value) {
        parameters.add(value);
    }

    /** Sets the positional parameter at index (0-based), making room for it when needed. */
    public void setParameter(int index, Object value) {
        while (parameters.size() <= index) {
            parameters.add(null);
        }
        parameters.set(index, value);
    }

    public void cleanParameters() {
        namedParameters.clear();
        parameters.clear();
    }

    public void setReuseStatements(boolean reuse) {
    }

    public void setFillNamedParametersWithNull(boolean fill) {
        this.fillNamedParametersWithNull = fill;
    }

    public void setScrollableResult(boolean scrollable) {
        this.scrollableResult = scrollable;
    }

    public void setBatchUpdateSize(int size) {
        this.batchUpdateSize = size;
    }

    /** Makes the SQL of a resource that lies beside the package of baseClass the statement's text. */
    public void loadSql(Class<?> baseClass, String resource) throws Exception {
        resetSqlBuf();
        appendSql(loadSQLFromResource(baseClass, resource));
    }

    /** Puts text in place of the comment marker of NAME: slash-star NAME star-slash, or --NAME. */
    public void replaceSQLComment(String name, String text) {
        replaceAll("/*" + name + "*/", text);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("--" + java.util.regex.Pattern.quote(name) + "(?![A-Za-z0-9_])")
                .matcher(sqlBuf.toString());
        sqlBuf = new StringBuffer(m.replaceAll(java.util.regex.Matcher.quoteReplacement(text)));
    }

    /** Turns the commented part slash-star NAME text [NAME] star-slash into plain SQL text. */
    public void removeSQLComment(String name) {
        String start = "/*" + name;
        int i;
        while ((i = sqlBuf.indexOf(start)) >= 0) {
            int end = sqlBuf.indexOf("*/", i);
            if (end < 0) {
                break;
            }
            String text = sqlBuf.substring(i + start.length(), end);
            // the part may be closed by NAME star-slash: the closing name goes with the markers
            if (text.stripTrailing().endsWith(name)) {
                text = text.substring(0, text.lastIndexOf(name));
            }
            sqlBuf.replace(i, end + 2, text);
        }
    }

    /** Drops the text between two markers NAME, with the markers. */
    public void removeSQLBlock(String name) {
        int i;
        while ((i = sqlBuf.indexOf(name)) >= 0) {
            int end = sqlBuf.indexOf(name, i + name.length());
            if (end < 0) {
                break;
            }
            sqlBuf.replace(i, end + name.length(), "");
        }
    }

    private void replaceAll(String marker, String text) {
        int i;
        int from = 0;
        while ((i = sqlBuf.indexOf(marker, from)) >= 0) {
            sqlBuf.replace(i, i + marker.length(), text);
            from = i + text.length();
        }
    }

    public ResultSet executeQuery() throws Exception {
        PreparedStatement ps = prepare(sqlBuf.toString(), namedParameters, parameters);
        ResultSet rs = ps.executeQuery();
        results.add(rs);
        return rs;
    }

    public ResultSet executeQuery(String sql) throws Exception {
        resetSqlBuf();
        appendSql(sql);
        return executeQuery();
    }

    /** Runs sql with the values of params bound to its '?' marks, in order. */
    public ResultSet executeQuery(String sql, Collection<Object> params) throws Exception {
        parameters.clear();
        parameters.addAll(params);
        return executeQuery(sql);
    }

    /** Runs the current SQL; true when it wrote at least one row (callers treat false as a failure). */
    public boolean executeUpdate() throws Exception {
        if (sqlBuf.toString().trim().toUpperCase().startsWith("ALTER SESSION")) {
            // Session settings of the host's database; the stand-in's sessions need none.
            return true;
        }
        return prepare(sqlBuf.toString(), namedParameters, parameters).executeUpdate() > 0;
    }

    /** Runs the given statement on its own; the SQL being built stays as it was. */
    public boolean executeUpdate(String sql) throws Exception {
        StringBuffer building = sqlBuf;
        sqlBuf = new StringBuffer(sql);
        try {
            return executeUpdate();
        } finally {
            sqlBuf = building;
        }
    }

    /** Binds the current parameters to the statement of the current SQL and keeps them for flushBatchTail. */
    public void addBatch() throws Exception {
        String sql = sqlBuf.toString();
        if (batch == null || !sql.equals(batchSql)) {
            flushBatchTail();
            batch = prepare(sql, namedParameters, parameters);
            batchSql = sql;
        } else {
            List<String> names = new ArrayList<>();
            parse(sql, names);
            bind(batch, names, namedParameters, parameters);
        }
        batch.addBatch();
        if (++batchCount >= batchUpdateSize) {
            batch.executeBatch();
            batchCount = 0;
        }
    }

    public void flushBatchTail() throws Exception {
        if (batch != null && batchCount > 0) {
            batch.executeBatch();
        }
        batchCount = 0;
    }

    /** The JDBC wrapper this statement runs on. */
    public JdbcWrapper getConn() {
        return jdbc != null ? jdbc : new JdbcWrapper();
    }

    private Connection connection() throws SQLException {
        return jdbc != null ? jdbc.getConnection() : H2Database.connection();
    }

    private PreparedStatement prepare(String sql, Map<String, Object> named, List<Object> positional) throws SQLException {
        List<String> names = new ArrayList<>();
        String jdbcSql = parse(jdbc == null || jdbc.isTranslateMacros() ? MacroTranslator.translate(sql) : sql, names, named);
        PreparedStatement ps = scrollableResult
                ? connection().prepareStatement(jdbcSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)
                : connection().prepareStatement(jdbcSql);
        statements.add(ps);
        bind(ps, names, named, positional);
        return ps;
    }

    private void bind(PreparedStatement ps, List<String> names, Map<String, Object> named, List<Object> positional) throws SQLException {
        int next = 0;
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            Object value;
            if (name == null) {
                if (next >= positional.size()) {
                    throw new SQLException("Parâmetro posicional " + (next + 1) + " não informado.");
                }
                value = positional.get(next++);
            } else if (named.containsKey(name)) {
                value = named.get(name);
            } else if (fillNamedParametersWithNull) {
                value = null;
            } else {
                throw new SQLException("Parâmetro não informado: " + name);
            }
            ps.setObject(i + 1, jdbcValue(dateText(ps, i + 1, value)));
        }
    }

    /**
     * The database session's date format (DD/MM/YYYY): a text such as "01/03/2026" given where a
     * date is expected is read as that date, as the host database does.
     */
    public static Object dateText(PreparedStatement ps, int index, Object value) throws SQLException {
        if (value instanceof String && ((String) value).matches("\\d{2}/\\d{2}/\\d{4}")) {
            int type = ps.getParameterMetaData().getParameterType(index);
            if (type == java.sql.Types.DATE || type == java.sql.Types.TIMESTAMP) {
                String[] d = ((String) value).split("/");
                return Timestamp.valueOf(d[2] + "-" + d[1] + "-" + d[0] + " 00:00:00");
            }
        }
        return value;
    }

    static Object jdbcValue(Object value) {
        if (value instanceof java.util.Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)
                && !(value instanceof java.sql.Time)) {
            return new Timestamp(((java.util.Date) value).getTime());
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    /**
     * Turns :NAME markers into '?' and lists, for each '?', the parameter name (null for a positional
     * one). Quoted text and comments are copied as they are.
     */
    static String parse(String sql, List<String> names) {
        return parse(sql, names, null);
    }

    /**
     * As above; a date bound to a name that starts date arithmetic (":DATINI + 1") is typed as the
     * host's database types it from the value, since H2 would take the '?' for a number there; a number
     * bound beside an arithmetic operator likewise (see operando).
     */
    static String parse(String sql, List<String> names, Map<String, Object> named) {
        StringBuilder out = new StringBuilder(sql.length());
        List<String> found = names != null ? names : new ArrayList<>();
        int n = sql.length();
        for (int i = 0; i < n; i++) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"') {
                int end = sql.indexOf(c, i + 1);
                while (end >= 0 && end + 1 < n && sql.charAt(end + 1) == c) {
                    end = sql.indexOf(c, end + 2);
                }
                end = end < 0 ? n - 1 : end;
                out.append(sql, i, end + 1);
                i = end;
            } else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                int end = sql.indexOf('\n', i);
                end = end < 0 ? n : end;
                out.append(sql, i, end);
                i = end - 1;
            } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                int end = sql.indexOf("*/", i + 2);
                end = end < 0 ? n - 2 : end;
                out.append(sql, i, end + 2);
                i = end + 1;
            } else if (c == ':' && i + 1 < n && Character.isJavaIdentifierStart(sql.charAt(i + 1))
                    && (i == 0 || sql.charAt(i - 1) != ':')) {
                int end = i + 1;
                while (end < n && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '_')) {
                    end++;
                }
                String name = sql.substring(i + 1, end).toUpperCase();
                found.add(name);
                Object value = named != null ? named.get(name) : null;
                char next = seguinte(sql, end);
                out.append(value instanceof java.util.Date && "+-".indexOf(next) >= 0 ? "CAST(? AS TIMESTAMP)"
                        : value instanceof Number && ("+-*/".indexOf(next) >= 0 || operando(out)) ? "CAST(? AS DECFLOAT)" : "?");
                i = end - 1;
            } else if (c == '?') {
                found.add(null);
                out.append('?');
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** Releases each statement of the collection; null entries are skipped. */
    public static void releaseResources(java.util.Collection<NativeSql> sqls) {
        if (sqls != null) {
            for (NativeSql sql : sqls) {
                releaseResources(sql);
            }
        }
    }

    public static void releaseResources(NativeSql sql) {
        if (sql == null) {
            return;
        }
        for (ResultSet rs : sql.results) {
            try {
                rs.close();
            } catch (SQLException ignored) {
            }
        }
        for (PreparedStatement ps : sql.statements) {
            try {
                ps.close();
            } catch (SQLException ignored) {
            }
        }
        sql.results.clear();
        sql.statements.clear();
        sql.batch = null;
    }

    public static String loadSQLFromResource(Class<?> baseClass, String resource) throws Exception {
        try (InputStream in = baseClass.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("Recurso SQL não encontrado: " + resource + " (" + baseClass.getPackage().getName() + ")");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static StringBuffer getStringBufferSQLFromResource(Class<?> baseClass, String resource) throws Exception {
        return new StringBuffer(loadSQLFromResource(baseClass, resource));
    }

    /** Reads one value: SELECT expression FROM table WHERE where, with params bound in order. */
    public static BigDecimal getBigDecimal(String expression, String table, String where, Object... params) throws Exception {
        Object value = getValue(expression, table, where, params);
        if (value == null) {
            return null;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    /**
     * True when the text so far ends with an arithmetic operator (not a comment's end): a number bound there is typed
     * from its value as the host's database does, since H2 would give the '?' a type of 100000 digits and its results
     * a scale as large.
     */
    private static boolean operando(StringBuilder out) {
        int i = out.length() - 1;
        while (i >= 0 && Character.isWhitespace(out.charAt(i))) {
            i--;
        }
        return i >= 0 && ("+-*".indexOf(out.charAt(i)) >= 0 || out.charAt(i) == '/' && (i == 0 || out.charAt(i - 1) != '*'));
    }

    /** The first character from index from on that is not blank; a comment's start ("--", slash-star) counts as none (a space). */
    private static char seguinte(String sql, int from) {
        int i = from;
        while (i < sql.length() && Character.isWhitespace(sql.charAt(i))) {
            i++;
        }
        if (i >= sql.length() || i + 1 < sql.length() && (sql.startsWith("--", i) || sql.startsWith("/*", i))) {
            return ' ';
        }
        return sql.charAt(i);
    }

    public static String getString(String expression, String table, String where, Object... params) throws Exception {
        Object value = getValue(expression, table, where, params);
        return value == null ? null : value.toString();
    }

    private static Object getValue(String expression, String table, String where, Object[] params) throws Exception {
        String sql = MacroTranslator.translate("SELECT " + expression + " FROM " + table + (where == null || where.trim().isEmpty() ? "" : " WHERE " + where));
        List<String> names = new ArrayList<>();
        String jdbcSql = parse(sql, names);
        try (PreparedStatement ps = H2Database.connection().prepareStatement(jdbcSql)) {
            for (int i = 0; i < names.size(); i++) {
                ps.setObject(i + 1, jdbcValue(params != null && i < params.length ? params[i] : null));
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }
}
