/*
 * Stand-in for the host platform's Oracle connections: hands every call on to the H2 connection (Oracle mode) and
 * answers as Oracle's driver does where the code reads it: the product name, the column type names of results
 * (VARCHAR2, CHAR, NUMBER, DATE, CLOB, BLOB), numbers computed by a statement's arithmetic without H2's trailing zeros
 * (Oracle's NUMBER has no scale of its own there: 800 * 1.0 is 800), and the difference of two DATE columns, (A - B), as
 * Oracle's number of days (H2 gives an INTERVAL).
 */
package br.com.meldaria.jape.dao;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.expression.BinaryOperation;
import org.h2.expression.Expression;
import org.h2.jdbc.JdbcResultSet;
import org.h2.result.LocalResult;
import org.h2.result.ResultInterface;

public final class OracleConnection {

    private static final List<Class<?>> WRAPPED = Arrays.asList(Connection.class, Statement.class, PreparedStatement.class,
            CallableStatement.class, ResultSet.class, ResultSetMetaData.class, DatabaseMetaData.class);
    private static final List<String> TAKING_SQL = Arrays.asList("prepareStatement", "prepareCall", "execute", "executeQuery",
            "executeUpdate", "executeLargeUpdate", "addBatch");
    private static final List<String> PREPARING = Arrays.asList("prepareStatement", "prepareCall");
    private static final List<String> NUMBER_GETTERS = Arrays.asList("getObject", "getBigDecimal", "getString");
    /** A difference of two columns in parentheses, (A - B) or (X.A - Y.B). */
    private static final Pattern COLUMN_MINUS = Pattern.compile("\\(\\s*((?:\\w+\\.)?(\\w+))\\s*-\\s*((?:\\w+\\.)?(\\w+))\\s*\\)");

    private OracleConnection() {
    }

    public static Connection wrap(Connection conn) {
        return conn == null || Proxy.isProxyClass(conn.getClass()) ? conn : (Connection) proxy(conn, Connection.class);
    }

    private static Object proxy(Object target, Class<?> type) {
        Computed computed = new Computed();
        return Proxy.newProxyInstance(OracleConnection.class.getClassLoader(), new Class<?>[] { type },
                (self, method, args) -> answer(self, target, method, args, computed));
    }

    /** The columns of a result set that hold numbers computed by the statement's arithmetic. */
    private static final class Computed {
        boolean[] numbers;
    }

    private static Object answer(Object self, Object target, Method method, Object[] args, Computed computed) throws Throwable {
        String name = method.getName();
        if (name.equals("equals") && args != null && args.length == 1) {
            return self == args[0];
        }
        if (name.equals("hashCode") && args == null) {
            return System.identityHashCode(self);
        }
        if (target instanceof DatabaseMetaData && name.equals("getDatabaseProductName")) {
            return "Oracle";
        }
        if (target instanceof ResultSetMetaData && name.equals("getColumnTypeName")) {
            return typeName((ResultSetMetaData) target, (Integer) args[0]);
        }
        if ((target instanceof Connection || target instanceof Statement) && TAKING_SQL.contains(name) && args != null
                && args.length > 0 && args[0] instanceof String) {
            Connection conn = target instanceof Connection ? (Connection) target : ((Statement) target).getConnection();
            args[0] = dateDifferences(conn, (String) args[0]);
        }
        Object result;
        try {
            if (PREPARING.contains(name)) {
                // H2 reads its identifiers through a case cache that one thread may see half filled by another: statements
                // of the threads of one calculation are prepared one at a time
                synchronized (PREPARING) {
                    result = method.invoke(target, args);
                }
            } else {
                result = method.invoke(target, args);
            }
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        if (target instanceof ResultSet && NUMBER_GETTERS.contains(name) && args.length == 1
                && (result instanceof BigDecimal || result instanceof String)) {
            return computedNumber((ResultSet) target, args[0], result, computed);
        }
        Class<?> type = method.getReturnType();
        return result != null && WRAPPED.contains(type) ? proxy(result, type) : result;
    }

    /** A number computed by the statement as Oracle gives it: no trailing zeros of H2's scale. */
    private static Object computedNumber(ResultSet rs, Object column, Object value, Computed computed) throws SQLException {
        if (computed.numbers == null) {
            computed.numbers = arithmetic(rs);
        }
        int i = column instanceof Integer ? (Integer) column : rs.findColumn((String) column);
        // Only arithmetic columns lose their trailing zeros. A plain NUMBER column or a lone
        // function such as SUM(A) keeps H2's scale (800.00), where Oracle gives 800.
        if (!computed.numbers[i]) {
            return value;
        }
        BigDecimal number = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal((String) value);
        number = number.signum() == 0 ? BigDecimal.ZERO : number.stripTrailingZeros();
        number = number.scale() < 0 ? number.setScale(0) : number;
        return value instanceof String ? number.toPlainString() : number;
    }

    /**
     * The columns of the result that are arithmetic of the statement (A * 1.0, SUM(A) / 60): H2 gives them the scale of
     * their operands' types, Oracle none. H2 tells them only in its result's expressions (not in the metadata, which names
     * no table for an aliased column in Oracle mode); where that cannot be read, H2's values stand.
     */
    private static boolean[] arithmetic(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        boolean[] result = new boolean[md.getColumnCount() + 1];
        try {
            ResultInterface h2 = rs.unwrap(JdbcResultSet.class).getResult();
            if (h2 instanceof LocalResult) {
                Field field = LocalResult.class.getDeclaredField("expressions");
                field.setAccessible(true);
                Expression[] expressions = (Expression[]) field.get(h2);
                for (int i = 1; i < result.length && i <= expressions.length; i++) {
                    String type = md.getColumnTypeName(i);
                    result[i] = expressions[i - 1].getNonAliasExpression() instanceof BinaryOperation
                            && (type.equals("NUMERIC") || type.equals("DECFLOAT"));
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // H2's values stand
        }
        return result;
    }

    /**
     * The statement with each difference of two DATE columns in parentheses, (A - B), taken to Oracle's number of days
     * (H2 gives an INTERVAL). Only where both names are DATE columns in every table that has them.
     */
    private static String dateDifferences(Connection conn, String sql) throws SQLException {
        if (sql.indexOf('-') < 0) {
            return sql;
        }
        // Only a difference of two DATE columns written in parentheses becomes days. A - B without
        // parentheses, or SYSDATE - A, stays H2's INTERVAL, while Oracle gives days for any two
        // DATEs.
        Matcher m = COLUMN_MINUS.matcher(sql);
        StringBuilder result = new StringBuilder();
        while (m.find()) {
            boolean quoted = sql.substring(0, m.start()).chars().filter(c -> c == '\'').count() % 2 == 1;
            if (!quoted && isDateColumn(conn, m.group(2)) && isDateColumn(conn, m.group(4))) {
                m.appendReplacement(result, Matcher.quoteReplacement(
                        "(CAST(DATEDIFF(SECOND, " + m.group(3) + ", " + m.group(1) + ") AS NUMERIC(38)) / 86400)"));
            }
        }
        m.appendTail(result);
        return result.toString();
    }

    /** Whether the name is a column of some table and a DATE (H2's TIMESTAMP(0)) in each table that has it. */
    private static boolean isDateColumn(Connection conn, String column) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT DATA_TYPE, DATETIME_PRECISION FROM INFORMATION_SCHEMA.COLUMNS"
                + " WHERE COLUMN_NAME = ? AND TABLE_SCHEMA = 'PUBLIC'")) {
            ps.setString(1, column.toUpperCase());
            try (ResultSet rs = ps.executeQuery()) {
                boolean found = false;
                while (rs.next()) {
                    if (!"TIMESTAMP".equals(rs.getString(1)) || rs.getInt(2) != 0) {
                        return false;
                    }
                    found = true;
                }
                return found;
            }
        }
    }

    /** Oracle's name of the column's type. */
    private static String typeName(ResultSetMetaData md, int column) throws SQLException {
        String h2 = md.getColumnTypeName(column);
        switch (h2) {
            case "CHARACTER VARYING":
            case "VARCHAR":
            case "VARCHAR_IGNORECASE":
                return "VARCHAR2";
            case "CHARACTER":
                return "CHAR";
            case "NUMERIC":
            case "DECIMAL":
            case "DECFLOAT":
            case "INTEGER":
            case "BIGINT":
            case "SMALLINT":
            case "TINYINT":
            case "DOUBLE PRECISION":
            case "REAL":
                return "NUMBER";
            case "TIMESTAMP":
                // Any TIMESTAMP(0) column is named DATE here, while Oracle names a TIMESTAMP(0)
                // column TIMESTAMP and gives DATE only for a DATE column.
                return md.getScale(column) == 0 ? "DATE" : "TIMESTAMP";
            case "CHARACTER LARGE OBJECT":
                return "CLOB";
            case "BINARY LARGE OBJECT":
                return "BLOB";
            default:
                return h2;
        }
    }
}
